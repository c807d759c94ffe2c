/*
 * Holds the names of board channels and ports by slot. Each of the 14 slots keeps a board id and a
 * list of index/name entries. writeToFile and readFromFile store them as tab-separated UTF-8
 * lines. writeCfgFile saves the raw configuration memory.
 */
package common;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JOptionPane;

// Names of the boards' channels and ports, kept in <id>.dsc
public class Descriptions {
  public int[] boardId = new int[14];
  public Vector[] list = new Vector[14];

  /**
   * One named item of a board; index is the board's own numbering, not a list position.
   */
  static class Entry {
    int index;
    String name;
  }

  public Descriptions() {
    for (int i = 0; i < 14; i++) list[i] = new Vector();
  }

  /**
   * Appends without checking, so adding the same index twice keeps both entries, and reading into
   * a filled object duplicates lines.
   */
  public void add(int slot0, int index, String name) {
    Entry e = new Entry();
    e.index = index;
    e.name = name;
    list[slot0].add(e);
  }

  public int getIndex(int slot0, int i) {
    return ((Entry)list[slot0].get(i)).index;
  }

  public String getName(int slot0, int i) {
    return ((Entry)list[slot0].get(i)).name;
  }

  public void writeCfgFile(String path) {
    try (FileOutputStream out = new FileOutputStream(path)) {
      out.write(Mux.cfgMem);
    }
    catch (IOException ex) {
      ex.printStackTrace();
      // endlessDone keeps the progress frame open on this message instead of closing it.
      ExceptionMessage.endlessDone = true;
      ExceptionMessage.msg("Can not write " + path);
    }
  }

  // one line per entry: slot0 TAB boardId TAB index TAB name
  public void writeToFile(String path, boolean showError) {
    try {
      PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
      for (int s = 0; s < 14; s++)
        for (int i = 0; i < list[s].size(); i++)
          out.print(s + "\t" + boardId[s] + "\t" + getIndex(s, i) + "\t" + getName(s, i) + "\n");
      out.close();
      // PrintWriter does not throw on write errors, so checkError after close brings them to the
      // catch.
      if (out.checkError()) throw new IOException("Can not write " + path);
    }
    catch (IOException ex) {
      if (showError) JOptionPane.showMessageDialog(null, ex.toString());
      else ex.printStackTrace();
    }
  }

  public void readFromFile(String path) {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
      String line;
      while ((line = in.readLine()) != null) {
        // The limit of 4 lets a name contain tabs. "2\t7\t5\tLine A" gives slot 2, board id 7,
        // index 5, name "Line A".
        String[] f = line.split("\t", 4);
        int s = Integer.parseInt(f[0]);
        boardId[s] = Integer.parseInt(f[1]);
        add(s, Integer.parseInt(f[2]), f[3]);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
