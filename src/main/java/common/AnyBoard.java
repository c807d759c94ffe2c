/*
 * Common base for the panel of every slot board. It takes its slot number from Rack at
 * construction, derives the slot's 128-byte configuration window, and wires the Send and Alarms
 * buttons, the Fill popup, table selection tracking and focus tracking. Subclasses supply table
 * contents, stream connections and board identity through the abstract methods, and may override
 * the empty hooks. Selection changes update selectedMinRow, selectedMaxRow and selectedCol, which
 * maybeShowPopup and the hooks read. The Alarms button runs GetAlarms for this board on its own
 * thread.
 */
package common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** Panel of a board in a slot: what every board has */
public abstract class AnyBoard extends JPanel implements AlarmInterface {
  public int slotNum, cfgBase, selectedStrm;
  public JComboBox selectStreams = new JComboBox();
  public JPanel northButtonPane = new JPanel();
  public JPanel southButtonPane = new JPanel(new BorderLayout());
  public JPanel tableContainer = new JPanel(new BorderLayout());
  public JPanel alarmNorthButtonPane = new JPanel(new BorderLayout());
  public JButton sendButton = new JButton("Send");
  public JButton alarmButton = new JButton("Alarms");
  public JTable table = new JTable();
  public JTable alarmTable = new JTable();
  public int colDescription = 1, colChan = 0;
  /**
   * Written only by the selection adapter, and only for a settled, non-empty selection.
   */
  public int selectedMinRow, selectedMaxRow, selectedCol;
  /**
   * The focus adapter reads this: when it is true, the next focus gain clears it and refreshes the
   * cross-table descriptions once.
   */
  public boolean needTrack;
  public JPopupMenu popupFill = new JPopupMenu();
  JPanel buttonPane = new JPanel();
  /**
   * The last alarm thread is kept so that a second press while it is alive cancels it instead of
   * starting another.
   */
  Thread alarmThread;

  public AnyBoard() {
    // Rack.newSlot must be set before a board is built. Slot 1 gives cfgBase 0x800, slot 2 gives
    // 0x880, and so on, 128 bytes each.
    slotNum = Rack.newSlot;
    cfgBase = 0x800 + (slotNum - 1) * 0x80;
    // The alarm area stays hidden until processAlarms shows it.
    alarmNorthButtonPane.setVisible(false);
    sendButton.addActionListener(new AnyBoard_sendButton_actionAdapter());
    alarmButton.addActionListener(new AnyBoard_alarmButton_actionAdapter());
    buttonPane.add(sendButton);
    buttonPane.add(alarmButton);
    southButtonPane.add(alarmNorthButtonPane, BorderLayout.NORTH);
    southButtonPane.add(buttonPane, BorderLayout.SOUTH);
    JMenuItem fill = new JMenuItem("Fill");
    fill.addActionListener(new AnyBoard_fill_actionAdapter());
    popupFill.add(fill);
  }

  /**
   * This attaches to the table object held at call time, so call it after the subclass has set up
   * its table.
   */
  public void setMouseListener() {
    table.addMouseListener(new AnyBoard_table_mouseAdapter());
  }

  /**
   * One listener serves both the row and the column selection models, so a change along either
   * axis updates the tracked cell.
   */
  public void setSelection() {
    table.setCellSelectionEnabled(true);
    ListSelectionListener l = new AnyBoard_table_selectionAdapter();
    table.getSelectionModel().addListSelectionListener(l);
    table.getColumnModel().getSelectionModel().addListSelectionListener(l);
  }

  /** descriptions are sent to the cross table when the focus comes back */
  public void setComponentsListener(Component[] c) {
    // Recursion reaches components nested at any depth inside containers.
    for (int i = 0; i < c.length; i++) {
      c[i].addFocusListener(new AnyBoard_focusAdapter());
      if (c[i] instanceof Container) setComponentsListener(((Container)c[i]).getComponents());
    }
  }

  public void alarmInit() {
    // The header is added by hand because a JTable shows its header on its own only inside a
    // scroll pane.
    alarmNorthButtonPane.add(alarmTable.getTableHeader(), BorderLayout.PAGE_START);
    alarmNorthButtonPane.add(alarmTable, BorderLayout.CENTER);
  }

  public void processAlarms() {
    alarmNorthButtonPane.setVisible(true);
    revalidate();
  }

  public void hideAlarms() {
    alarmNorthButtonPane.setVisible(false);
  }

  /** 8 alarm blocks of this slot */
  public short[] getParam() {
    // The second value moves 8 blocks per slot, so slot 3 asks for 8 blocks starting at 16.
    return new short[] {8, (short)((slotNum - 1) * 8), 0};
  }

  public abstract void connectIF(int i);

  public void clearConnections() {
    // Scans all 16 streams × 32 timeslots and frees every entry that names this slot, clearing its
    // description while the entry still points here.
    for (int s = 0; s < Mux.maxStreams; s++) {
      for (int ts = 0; ts < 32; ts++) {
        if (Mux.crossTable.slots[s][ts] == slotNum) {
          Mux.crossTable.clearIFdescription(s, ts);
          Mux.crossTable.slots[s][ts] = 0;
          Mux.crossTable.chans[s][ts] = 0;
        }
      }
    }
  }

  public void displayStrmsInCrossTable() {
    // Even streams go to view 0 and odd ones to view 1: stream 5 shows in view 1.
    Mux.crossTable.displayStream(selectedStrm % 2, selectedStrm);
  }

  public void maybeShowPopup(MouseEvent e) {
    // Both the press and the release handlers call this, because Swing's popup trigger arrives on
    // either one depending on the platform. The popup appears only when the description column is
    // the selected column.
    if (e.isPopupTrigger() && selectedCol == colDescription)
      popupFill.show(e.getComponent(), e.getX(), e.getY());
  }

  public void showConnection() {}

  public void changeSelection(int row) {}

  public void fillSelected() {}

  public void setCasInCross() {}

  public abstract String getFrameName();

  public abstract void applyFunction(int fromSlot);

  public abstract void reloadFunction();

  public abstract void addDescriptions();

  public abstract String getIFDescription(int ch);

  public abstract int getBoardId();

  public abstract ImageIcon getIcon();

  class AnyBoard_sendButton_actionAdapter implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      Rack.sendAll(slotNum);
    }
  }

  class AnyBoard_alarmButton_actionAdapter implements ActionListener, Runnable {
    public void actionPerformed(ActionEvent e) {
      // A press while the worker is alive only raises the cancel flag, which makes the button a
      // stop button.
      if (alarmThread != null && alarmThread.isAlive()) {
        ExceptionMessage.canceled = true;
        return;
      }
      ExceptionMessage.canceled = false;
      ExceptionMessage.endlessDone = false;
      // Adding the shared message line here moves it from any panel that held it before, since a
      // component has only one parent.
      buttonPane.add(ExceptionMessage.line);
      buttonPane.revalidate();
      alarmThread = new Thread(this);
      alarmThread.start();
    }

    public void run() {
      // GetAlarms runs on this worker thread and gets the board as the AlarmInterface it works on.
      new GetAlarms(AnyBoard.this);
    }
  }

  class AnyBoard_fill_actionAdapter implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      fillSelected();
    }
  }

  class AnyBoard_table_mouseAdapter extends MouseAdapter {
    public void mousePressed(MouseEvent e) {
      maybeShowPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
      maybeShowPopup(e);
    }
  }

  class AnyBoard_table_selectionAdapter implements ListSelectionListener {
    public void valueChanged(ListSelectionEvent e) {
      ListSelectionModel rows = table.getSelectionModel();
      ListSelectionModel cols = table.getColumnModel().getSelectionModel();
      // Adjusting events and empty row or column selections are ignored, so the fields keep the
      // last valid cell.
      if (e.getValueIsAdjusting() || rows.getMinSelectionIndex() < 0 || cols.getLeadSelectionIndex() < 0) return;
      selectedMinRow = rows.getMinSelectionIndex();
      selectedMaxRow = rows.getMaxSelectionIndex();
      selectedCol = cols.getLeadSelectionIndex();
      showConnection();
    }
  }

  class AnyBoard_focusAdapter extends FocusAdapter {
    public void focusGained(FocusEvent e) {
      if (needTrack) {
        needTrack = false;
        Mux.crossTable.updateIFDescriptions();
      }
    }
  }
}
