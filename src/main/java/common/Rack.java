/*
 * Shows the mux's 14 slots as a 2×7 grid of SlotButtons and owns the board in each slot.
 * reloadBoards rebuilds every board from the board ids in configuration memory. It then refreshes
 * the cross table's CAS marks and descriptions. applyAll writes every board's settings back and
 * rebuilds the description list, and sendAll then starts a download. Slot numbers are 1-based, and
 * sButton[i] serves slot i+1.
 */
package common;

import interfaces.AnalogUni;
import interfaces.E1x4Prt;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

// The 14 slots of the mux
public class Rack extends JPanel {
  public static SlotButton[] sButton = new SlotButton[14];
  public static boolean makeNewDevice;
  /**
   * 1-based slot of the board whose channels are selected for a cross Connect; below 1 means none.
   */
  public static int slotWhereMadeSelection;
  static int newSlot;

  public Rack() {
    setLayout(new GridLayout(2, 7));
    for (int i = 0; i < 14; i++) {
      sButton[i] = new SlotButton(i + 1);
      sButton[i].addActionListener(new Rack_sButton_actionAdapter());
      showBoard(sButton[i]);
      add(sButton[i]);
    }
  }

  static void showBoard(SlotButton b) {
    if (b.anyBoard == null) {
      b.setText(b.slot + " Empty");
      b.setIcon(null);
    }
    else {
      b.setText(b.slot + " " + b.anyBoard.toString());
      b.setIcon(b.anyBoard.getIcon());
    }
  }

  public static void setCasInCross() {
    Arrays.fill(Mux.crossTable.cas, false);
    for (int i = 0; i < 14; i++)
      if (sButton[i].anyBoard != null) sButton[i].anyBoard.setCasInCross();
  }

  // makes the boards from the ids in cfgMem
  public static void reloadBoards() {
    for (int i = 0; i < 14; i++) {
      AnyBoard b = sButton[i].anyBoard;
      if (b != null) {
        // Old connections are cleared and old frames disposed before the new boards are built, so
        // nothing refers to a replaced board.
        b.clearConnections();
        JInternalFrame f = (JInternalFrame)SwingUtilities.getAncestorOfClass(JInternalFrame.class, b);
        if (f != null) f.dispose();
        sButton[i].anyBoard = null;
      }
    }
    for (int s = 1; s <= 14; s++) {
      // Each slot's board id sits at the start of a 0x80-byte block from 0x800: slot 3 reads
      // 0x900. Ids matching neither board type leave the slot empty.
      int id = Mux.B2I(Mux.cfgMem[0x800 + (s - 1) * 0x80]);
      AnyBoard b = null;
      // newSlot holds the slot being built while its board's constructor runs.
      newSlot = s;
      if (id == AnalogUni.boardId) b = new AnalogUni();
      else if (id == E1x4Prt.boardId) b = new E1x4Prt();
      sButton[s - 1].anyBoard = b;
      showBoard(sButton[s - 1]);
      if (b != null) {
        b.alarmInit();
        b.reloadFunction();
      }
    }
    // Done after all slots are filled, since CAS marks and descriptions come from the owning
    // boards through the cross table's slots.
    setCasInCross();
    Mux.crossTable.updateIFDescriptions();
    // the buttons grew with the boards' icons
    JInternalFrame f = (JInternalFrame)SwingUtilities.getAncestorOfClass(JInternalFrame.class, sButton[0]);
    if (f != null) f.pack();
  }

  public static void applyAll(int fromSlot) {
    for (int i = 0; i < 14; i++)
      if (sButton[i].anyBoard != null) sButton[i].anyBoard.applyFunction(fromSlot);
    // A fresh Descriptions holds only what the current boards add, so entries of removed boards do
    // not survive.
    Mux.descriptions = new Descriptions();
    for (int i = 0; i < 14; i++)
      if (sButton[i].anyBoard != null) sButton[i].anyBoard.addDescriptions();
  }

  public static void sendAll(int fromSlot) {
    applyAll(fromSlot);
    new ProgressBar(new Download(0, 32, 128));
  }

  class Rack_sButton_actionAdapter implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      SlotButton b = (SlotButton)e.getSource();
      if (b.anyBoard != null) Mux.showPanel(b.anyBoard.getFrameName() + " slot " + b.slot, b.anyBoard);
    }
  }
}
