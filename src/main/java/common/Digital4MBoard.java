/*
 * Base for boards that serve a coupled pair of streams. The selector lists six pairs, the cross
 * table shows both streams of the chosen pair side by side, and the Clear popup item calls the
 * subclass's clearSelected. It also resets the slot's configuration window and reads the version
 * byte that decides whether the pair may be changed.
 */
package common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** A board whose ports can take a couple of streams, channel by channel */
public abstract class Digital4MBoard extends AnyBoard implements Board4M {
  public boolean ver1, ver2;
  public JPopupMenu popupConnect = new JPopupMenu();

  public Digital4MBoard() {
    JMenuItem clear = new JMenuItem("Clear");
    clear.addActionListener(new Digital4MBoard_clear_actionAdapter());
    popupConnect.add(clear);
  }

  /** couple pair k = streams 4+2k and 5+2k */
  public void streamsToAttachBoard() {
    // The labels are one-based: k=0 reads "Streams 5-6" and k=5 reads "Streams 15-16".
    for (int k = 0; k < 6; k++)
      selectStreams.addItem("Streams " + (5 + 2 * k) + "-" + (6 + 2 * k));
  }

  public void clearMuxCfg(int fromSlot) {
    // The byte at offset 5 is incremented only when the reset comes from this slot itself.
    if (fromSlot == slotNum) Mux.cfgMem[cfgBase + 5]++;
    // Bytes 0 and 1, including the one getRequiredVersion reads, and bytes 5 and 0x21 survive the
    // reset.
    for (int i = 2; i < 0x80; i++)
      if (i != 5 && i != 0x21) Mux.cfgMem[cfgBase + i] = 0;
  }

  public int getRequiredVersion() {
    return Mux.B2I(Mux.cfgMem[cfgBase + 1]);
  }

  /** old boards keep their pair; returns the pair index */
  public int oldBoardActions(byte pair) {
    // A value of 1 or 2 at offset 0x21, or the global oldBoardsAction flag, locks the stream
    // selector.
    int v = Mux.B2I(Mux.cfgMem[cfgBase + 0x21]);
    ver1 = v == 1;
    ver2 = v == 2;
    if (ver1 || ver2 || Mux.oldBoardsAction) selectStreams.setEnabled(false);
    // Pairs outside 0..5, such as 7 or -1, fall back to pair 0.
    return pair >= 0 && pair <= 5 ? pair : 0;
  }

  public void displayStrmsInCrossTable() {
    int k = selectStreams.getSelectedIndex();
    Mux.crossTable.displayStream(0, 4 + 2 * k);
    Mux.crossTable.displayStream(1, 5 + 2 * k);
  }

  public abstract void clearSelected();

  class Digital4MBoard_clear_actionAdapter implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      clearSelected();
    }
  }
}
