/*
 * Shows and edits the mux cross-connect between streams and board channels. Two side-by-side
 * tables each show the 32 timeslots of the stream picked in their combo box, reading live from
 * shared arrays indexed by stream and timeslot. The popup's Connect fills timeslots with channels
 * selected on a Board4M board, and Clear frees them; both keep the board in step through
 * setFromCross. Description text comes from the owning boards. Measure sends every nonzero test
 * code to the mux through a LocalSession that is created once and then kept.
 */
package common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class CrossTable extends JPanel {
  public LocalSession lcl;
  /**
   * All indexed [stream][timeslot]: slots holds the 1-based slot number of the owning board (0
   * means free), chans the channel on that board, and tests the per-timeslot test code that
   * checkForMeasure sends.
   */
  public int[][] slots = new int[Mux.maxStreams][32], chans = new int[Mux.maxStreams][32], tests = new int[Mux.maxStreams][32];
  /**
   * cas marks streams whose timeslot 16 is reserved: connect skips it, and column 2 shows "CAS"
   * there while it is free.
   */
  public boolean[] cas = new boolean[Mux.maxStreams], frame = new boolean[Mux.maxStreams];
  public int[] rmtCtrl = new int[Mux.maxStreams];
  public JTable[] tables = new JTable[2];
  public JButton meas = new JButton("Measure"), peak = new JButton("Voice peak");
  public Color measColor = Color.orange;
  public boolean sended;

  /**
   * Filled with "" in the constructor so getValueAt never returns null before a board has given a
   * description.
   */
  private String[][] desc = new String[Mux.maxStreams][32];
  JComboBox[] boxes = new JComboBox[2];
  JPopupMenu popup = new JPopupMenu();
  /**
   * The table whose popup was opened last; Connect and Clear act on it rather than on the focused
   * table.
   */
  int popTable;

  public CrossTable() {
    setLayout(new BorderLayout());
    JPanel center = new JPanel(new GridLayout(1, 2));
    for (int t = 0; t < 2; t++) {
      boxes[t] = new JComboBox();
      for (int i = 0; i < Mux.maxStreams; i++) boxes[t].addItem("Stream " + (i + 1));
      boxes[t].addActionListener(new CrossTable_boxes_actionAdapter(t));
      tables[t] = new JTable(new CrossTableModel(t));
      tables[t].getColumnModel().getColumn(2).setPreferredWidth(200);
      tables[t].getSelectionModel().addListSelectionListener(new CrossTable_selection_listener(t));
      tables[t].addMouseListener(new CrossTable_popup_mouseAdapter(t));
      JPanel p = new JPanel(new BorderLayout());
      p.add(boxes[t], BorderLayout.NORTH);
      p.add(new JScrollPane(tables[t]), BorderLayout.CENTER);
      center.add(p);
    }
    for (int j = 0; j < Mux.maxStreams; j++)
      for (int i = 0; i < 32; i++) desc[j][i] = "";
    add(center, BorderLayout.CENTER);
    JMenuItem connect = new JMenuItem("Connect");
    JMenuItem clear = new JMenuItem("Clear");
    connect.addActionListener(new CrossTable_connect_actionAdapter());
    clear.addActionListener(new CrossTable_clear_actionAdapter());
    popup.add(connect);
    popup.add(clear);
    JPanel south = new JPanel();
    meas.addActionListener(new CrossTable_meas_actionAdapter());
    peak.addActionListener(new CrossTable_peak_actionAdapter());
    peak.setVisible(false);
    south.add(meas);
    south.add(peak);
    add(south, BorderLayout.SOUTH);
  }

  // the stream shown in table t
  int strm(int t) {
    return boxes[t].getSelectedIndex();
  }

  AnyBoard board(int strm, int ts) {
    // Slot numbers are 1-based, so slots value 3 maps to sButton[2]; 0 yields null for a free
    // timeslot.
    return slots[strm][ts] == 0 ? null : Rack.sButton[slots[strm][ts] - 1].anyBoard;
  }

  public void displayStream(int table, int strm) {
    boxes[table].setSelectedIndex(strm);
  }

  public void clearSel(int table) {
    tables[table].clearSelection();
  }

  public void showConnectionFromIF(int table, int ts) {
    tables[table].changeSelection(ts, 0, false, false);
  }

  public void putIFdescription(int strm, int ts) {
    AnyBoard b = board(strm, ts);
    // A free timeslot gets "" rather than a description from a null board.
    desc[strm][ts] = b == null ? "" : b.getIFDescription(chans[strm][ts]);
    repaint();
  }

  public void clearIFdescription(int strm, int ts) {
    desc[strm][ts] = "";
    repaint();
  }

  public void updateIFDescriptions() {
    for (int j = 0; j < Mux.maxStreams; j++)
      for (int i = 0; i < 32; i++) putIFdescription(j, i);
  }

  public void clearTimeslots(int table, boolean withTests) {
    // Acts on the stream the table currently shows, so rows selected before a stream switch are
    // cleared in the new stream.
    int s = strm(table);
    int[] rows = tables[table].getSelectedRows();
    for (int i = 0; i < rows.length; i++) {
      int ts = rows[i];
      AnyBoard b = board(s, ts);
      // Stream 0 and timeslot 0 tell a 4M board that its channel is no longer joined; this happens
      // before slots is zeroed, while board() can still find the owner.
      if (b instanceof Board4M) ((Board4M)b).setFromCross(chans[s][ts], 0, 0);
      slots[s][ts] = 0;
      chans[s][ts] = 0;
      desc[s][ts] = "";
      // The popup Clear passes true and also drops the test codes.
      if (withTests) tests[s][ts] = 0;
    }
    repaint();
  }

  // joins the selected timeslots to the channels selected on the 4M board
  void connect() {
    // slotWhereMadeSelection is 1-based; below 1 means no board selection exists.
    if (Rack.slotWhereMadeSelection < 1) return;
    AnyBoard b = Rack.sButton[Rack.slotWhereMadeSelection - 1].anyBoard;
    if (!(b instanceof Board4M)) return;
    Board4M b4 = (Board4M)b;
    int r = b4.getSelectedRange();
    int s = strm(popTable);
    int ts0 = tables[popTable].getSelectedRow();
    // Proceeds only when a cross row is selected and the shown stream index halved equals the
    // board's selectedStrm plus 2, e.g. stream index 4 needs selectedStrm 0.
    if (ts0 < 0 || s / 2 != b.selectedStrm + 2) return;
    // Takes range+1 positions from the first selected row, stopping at timeslot 31. With range 1
    // and row 5, timeslots 5 and 6 get the board's channels 0 and 1.
    for (int i = 0; i <= r && ts0 + i < 32; i++) {
      int ts = ts0 + i;
      // Skipped positions still use up i, so the board channel at that position is skipped along
      // with its timeslot.
      if (ts == 0 || (ts == 16 && cas[s]) || slots[s][ts] != 0) continue;
      int ch = b4.getIfBoardChannel(i);
      slots[s][ts] = b.slotNum;
      chans[s][ts] = ch;
      // The stream is passed 1-based (s+1), so the board records index 4 as stream 5.
      b4.setFromCross(ch, s + 1, ts);
      putIFdescription(s, ts);
    }
    b.repaint();
  }

  /**
   * Returns false without contacting the mux when no test code is set.
   */
  public boolean checkForMeasure() {
    int n = 0;
    for (int j = 0; j < Mux.maxStreams; j++)
      for (int i = 0; i < 32; i++) if (tests[j][i] != 0) n++;
    if (n == 0) return false;
    // Three shorts per active timeslot: stream, timeslot, code. Only tests[6][1]=1 set gives {6,
    // 1, 1}.
    short[] p = new short[n * 3];
    n = 0;
    for (int j = 0; j < Mux.maxStreams; j++)
      for (int i = 0; i < 32; i++)
        if (tests[j][i] != 0) {
          p[n++] = (short)j;
          p[n++] = (short)i;
          p[n++] = (short)tests[j][i];
        }
    try {
      // lcl is assigned only after the command sequence starts without error, so a failed login
      // leaves it null and the next call tries again.
      if (lcl == null) {
        LocalSession l = new LocalSession();
        CommonDeviceCommands cmd = new CommonDeviceCommands(l);
        if (Mux.calledStationNum == 0) cmd.startLocalCommandSequence(true);
        else cmd.startRemoteCommandSequence(Mux.calledStationNum, Mux.txrxHDLC - 1, true);
        lcl = l; // kept once started
      }
      // Mux.lock keeps this command from interleaving with other exchanges on the link, such as an
      // upload.
      synchronized(Mux.lock){
        lcl.higherLayer((short)5, p);
      }
      return true;
    }
    catch (CommunicationError ex) {
      ExceptionMessage.msg(ex.toString());
      return false;
    }
  }

  // the small OK/Cancel dialog of Measure
  void meas_actionPerformed() {
    JInternalFrame f = new JInternalFrame("Measure");
    ActionListener close = new CrossTable_close_actionAdapter(f);
    JButton ok = new JButton("OK");
    JButton cancel = new JButton("Cancel");
    // OK and Cancel both reach MeasPRBS_Adapter, which tells them apart by the action command, the
    // button text.
    ok.addActionListener(new MeasPRBS_Adapter());
    ok.addActionListener(close);
    cancel.addActionListener(new MeasPRBS_Adapter());
    cancel.addActionListener(close);
    JPanel p = new JPanel();
    p.add(new JLabel("Start measurements?"));
    p.add(ok);
    p.add(cancel);
    f.getContentPane().add(p);
    f.pack();
    // The dialog is centred only under the default desktop size; otherwise it stays at the origin.
    if (Mux.defaultSize)
      f.setLocation((Mux.desktopFrameSize.width - f.getWidth()) / 2,
                    (Mux.desktopFrameSize.height - f.getHeight()) / 2);
    Mux.desktopPane.add(f);
    // One layer above the default, so the dialog shows over board frames.
    Mux.desktopPane.setLayer(f, JDesktopPane.DEFAULT_LAYER.intValue() + 1);
    f.setVisible(true);
  }

  class CrossTableModel extends AbstractTableModel {
    int t;
    String[] names = {"TS", "Slot", "Description", "Test"};

    CrossTableModel(int t) {
      this.t = t;
    }
    public int getRowCount() {
      return 32;
    }
    public int getColumnCount() {
      return 4;
    }
    public String getColumnName(int c) {
      return names[c];
    }
    public Class getColumnClass(int c) {
      // The Integer class for column 3 lets JTable parse and edit test codes as numbers.
      return c == 3 ? Integer.class : Object.class;
    }
    public boolean isCellEditable(int r, int c) {
      return c == 3;
    }
    public Object getValueAt(int r, int c) {
      int s = strm(t);
      if (c == 0) return new Integer(r);
      if (c == 1) return slots[s][r] == 0 ? "" : Integer.toString(slots[s][r]);
      if (c == 3) return new Integer(tests[s][r]);
      // "CAS" shows only while the reserved timeslot has no board; an owned timeslot 16 shows its
      // description.
      if (r == 16 && cas[s] && slots[s][r] == 0) return "CAS";
      return desc[s][r];
    }
    public void setValueAt(Object v, int r, int c) {
      // Only column 3 is editable, so every edit is a test code; a null value, such as an emptied
      // cell, stores 0.
      tests[strm(t)][r] = v == null ? 0 : ((Integer)v).intValue();
    }
  }

  class CrossTable_boxes_actionAdapter implements ActionListener {
    int t;
    CrossTable_boxes_actionAdapter(int t) {
      this.t = t;
    }
    public void actionPerformed(ActionEvent e) {
      // The model reads strm(t) on every call, so a repaint is enough to show another stream.
      tables[t].repaint();
    }
  }

  // a row picked by the user shows its channel on the owner board
  class CrossTable_selection_listener implements ListSelectionListener {
    int t;
    CrossTable_selection_listener(int t) {
      this.t = t;
    }
    public void valueChanged(ListSelectionEvent e) {
      int ts = tables[t].getSelectedRow();
      // The focus check ignores selections that the table does not own, such as one placed by
      // showConnectionFromIF while a board has focus, so they are not sent back to that board.
      if (e.getValueIsAdjusting() || !tables[t].isFocusOwner() || ts < 0) return;
      AnyBoard b = board(strm(t), ts);
      if (b != null) b.changeSelection(chans[strm(t)][ts]);
    }
  }

  class CrossTable_popup_mouseAdapter extends MouseAdapter {
    int t;
    CrossTable_popup_mouseAdapter(int t) {
      this.t = t;
    }
    public void mousePressed(MouseEvent e) {
      // Swing raises the popup trigger on press on some platforms and on release on others, so
      // both are checked.
      mouseReleased(e);
    }
    public void mouseReleased(MouseEvent e) {
      if (e.isPopupTrigger()) {
        popTable = t;
        popup.show(e.getComponent(), e.getX(), e.getY());
      }
    }
  }

  class CrossTable_connect_actionAdapter implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      connect();
    }
  }

  class CrossTable_clear_actionAdapter implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      clearTimeslots(popTable, true);
    }
  }

  class CrossTable_meas_actionAdapter implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      meas_actionPerformed();
    }
  }

  class CrossTable_peak_actionAdapter implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The measurement runs on its own thread, so the Swing thread stays free while it polls.
      new Thread(new MeasThread(CrossTable.this)).start();
    }
  }

  class CrossTable_close_actionAdapter implements ActionListener {
    JInternalFrame f;
    CrossTable_close_actionAdapter(JInternalFrame f) {
      this.f = f;
    }
    public void actionPerformed(ActionEvent e) {
      f.dispose();
    }
  }
}
