/*
 * Base panel for a two-channel analog board. The constructor builds one titled panel per channel
 * under a stream selector, and subclasses fill the signaling combos and react to a signaling
 * choice through setSignaling. Each channel owns a 20-byte block of the slot's configuration
 * window, beginning 40 bytes past the slot base. The setCfg methods and getCfgCAS address each
 * register as start + register + 20 × channel. Choosing a stream clears this slot's old
 * cross-table entries, then points timeslots 1 and 2 of the new stream at this slot and refreshes
 * the cross table.
 */
package common;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

/** Analog board with fixed channels: channel p sits on timeslot p+1 */
public abstract class AnalogBoardFix extends AnyBoard {
  /**
   * Every array below is sized from chNum when the field initializers run, so each is created with
   * two entries.
   */
  public int chNum = 2;
  public int colTxLev = 0, colRxLev = 1, start;
  public JPanel[] upperNorthPanel = new JPanel[chNum], upperWestPanel = new JPanel[chNum],
      upperEastPanel = new JPanel[chNum], tableContainerCh = new JPanel[chNum];
  public JTable[] analogTable = new JTable[chNum];
  public JComboBox[] signalingType = new JComboBox[chNum], bitATx = new JComboBox[chNum],
      bitBTx = new JComboBox[chNum], bitCTx = new JComboBox[chNum], bitDTx = new JComboBox[chNum],
      bit1Rx = new JComboBox[chNum], activ1bitTx = new JComboBox[chNum], activ1bitRx = new JComboBox[chNum];
  public JPanel[] gnd2M = new JPanel[chNum], gnd2E = new JPanel[chNum], casBitsTx = new JPanel[chNum],
      casBitsRx = new JPanel[chNum], casType = new JPanel[chNum];

  /**
   * AnyBoard's constructor has already run, so cfgBase is set. For slot 3, cfgBase is 0x900 and
   * start becomes 0x928.
   */
  public AnalogBoardFix() {
    // Here the description sits in column 2 of each channel table, not in column 1 as in AnyBoard.
    colDescription = 2;
    start = cfgBase + 40;
    // Items are added before the listener, so the first selection that addItem makes does not
    // clear any connections.
    for (int i = 0; i < Mux.maxStreams; i++) selectStreams.addItem("Stream " + (i + 1));
    selectStreams.addActionListener(new AnalogBoardFix_selectStreams_actionAdapter());
    northButtonPane.setLayout(new BoxLayout(northButtonPane, BoxLayout.Y_AXIS));
    JPanel row = new JPanel();
    row.add(new JLabel("Stream"));
    row.add(selectStreams);
    northButtonPane.add(row);
    for (int p = 0; p < chNum; p++) {
      upperNorthPanel[p] = new JPanel();
      upperWestPanel[p] = new JPanel(new GridLayout(2, 1));
      upperEastPanel[p] = new JPanel(new GridLayout(2, 1));
      analogTable[p] = new JTable();
      tableContainerCh[p] = new JPanel(new BorderLayout());
      signalingType[p] = new JComboBox();
      bitATx[p] = new JComboBox();
      bitBTx[p] = new JComboBox();
      bitCTx[p] = new JComboBox();
      bitDTx[p] = new JComboBox();
      bit1Rx[p] = new JComboBox();
      activ1bitTx[p] = new JComboBox();
      activ1bitRx[p] = new JComboBox();
      for (int i = 0; i < 2; i++) {
        bitCTx[p].addItem("" + i);
        bitDTx[p].addItem("" + i);
        activ1bitTx[p].addItem("" + i);
        activ1bitRx[p].addItem("" + i);
      }
      gnd2M[p] = new JPanel();
      gnd2E[p] = new JPanel();
      casBitsTx[p] = new JPanel();
      casBitsRx[p] = new JPanel();
      casType[p] = new JPanel();
      casType[p].add(signalingType[p]);
      upperNorthPanel[p].add(casType[p]);
      upperWestPanel[p].add(casBitsTx[p]);
      upperWestPanel[p].add(gnd2M[p]);
      upperEastPanel[p].add(casBitsRx[p]);
      upperEastPanel[p].add(gnd2E[p]);
      JPanel ch = new JPanel(new BorderLayout());
      ch.setBorder(BorderFactory.createTitledBorder("Channel " + (p + 1)));
      ch.add(upperNorthPanel[p], BorderLayout.NORTH);
      ch.add(upperWestPanel[p], BorderLayout.WEST);
      ch.add(upperEastPanel[p], BorderLayout.EAST);
      ch.add(tableContainerCh[p], BorderLayout.CENTER);
      northButtonPane.add(ch);
    }
    // This abstract call runs inside the constructor, before any subclass field initializers have
    // run.
    fillSignaling();
    // only now: adding items to empty combos would fire it
    for (int p = 0; p < chNum; p++)
      signalingType[p].addActionListener(new AnalogBoardFix_signalingType_actionAdapter(p));
  }

  public abstract void fillSignaling();

  public abstract void setSignaling(int type, int p);

  public void setCfgNumberOfChans(int n) {
    Mux.cfgMem[cfgBase + 3] = (byte)n;
  }

  /** stream index, keeping the lock bit 7 */
  public void setCfgControlRegister() {
    // Only the low bits change: an old value of 0x85 with stream 3 becomes 0x83.
    for (int p = 0; p < chNum; p++)
      Mux.cfgMem[start + 20 * p] = (byte)((Mux.cfgMem[start + 20 * p] & 0x80) | selectedStrm);
  }

  public void setCfgDirectionRegister(byte b) {
    // Both channels get the same direction byte at offset 1 of their blocks.
    for (int p = 0; p < chNum; p++) Mux.cfgMem[start + 1 + 20 * p] = b;
  }

  public void setCfgReceiveTSRegister(byte[] b) {
    setCfg(2, b);
  }

  public void setCfgTransmitTSRegister(byte[] b) {
    setCfg(3, b);
  }

  public void setCfgTransmitGainRegister(byte[] b) {
    setCfg(5, b);
  }

  public void setCfgReceiveGainRegister(byte[] b) {
    setCfg(6, b);
  }

  /**
   * b needs one entry per channel. For slot 3 and register 2, b[0] goes to 0x92A and b[1] to
   * 0x93E, 20 bytes later.
   */
  void setCfg(int reg, byte[] b) {
    for (int p = 0; p < chNum; p++) Mux.cfgMem[start + reg + 20 * p] = b[p];
  }

  /**
   * Each value is stored little-endian: 0x1234 puts 0x34 at offset 10 and 0x12 at offset 11.
   */
  public void setCfgCAS(int[] n) {
    for (int p = 0; p < chNum; p++) {
      Mux.cfgMem[start + 10 + 20 * p] = (byte)n[p];
      Mux.cfgMem[start + 11 + 20 * p] = (byte)(n[p] >> 8);
    }
  }

  /**
   * B2I stops sign extension, so stored bytes 0x34 and 0xF2 read back as 0xF234 and not as a
   * negative number.
   */
  public int[] getCfgCAS() {
    int[] n = new int[chNum];
    for (int p = 0; p < chNum; p++)
      n[p] = Mux.B2I(Mux.cfgMem[start + 10 + 20 * p]) | Mux.B2I(Mux.cfgMem[start + 11 + 20 * p]) << 8;
    return n;
  }

  /**
   * For each channel, both cross-table maps are filled before the description is pushed for that
   * timeslot.
   */
  public void connectIF(int i) {
    for (int p = 0; p < chNum; p++) {
      Mux.crossTable.slots[selectedStrm][p + 1] = slotNum;
      Mux.crossTable.chans[selectedStrm][p + 1] = p + 1;
      Mux.crossTable.putIFdescription(selectedStrm, p + 1);
    }
  }

  /**
   * The board id goes at index slotNum-1. Only non-blank, trimmed row-0 descriptions are added.
   */
  public void addDescriptions() {
    Mux.descriptions.boardId[slotNum - 1] = getBoardId();
    for (int p = 0; p < chNum; p++) {
      String st = analogTable[p].getValueAt(0, colDescription).toString().trim();
      if (st.length() > 0) Mux.descriptions.add(slotNum - 1, p, st);
    }
  }

  class AnalogBoardFix_selectStreams_actionAdapter implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The old timeslots must be freed before selectedStrm changes, because clearConnections
      // matches entries by slot and not by stream.
      clearConnections();
      selectedStrm = selectStreams.getSelectedIndex();
      connectIF(0);
      Mux.crossTable.updateIFDescriptions();
      displayStrmsInCrossTable();
    }
  }

  /**
   * Each listener keeps its own channel index, so each combo drives only its own channel.
   */
  class AnalogBoardFix_signalingType_actionAdapter implements ActionListener {
    int p;

    AnalogBoardFix_signalingType_actionAdapter(int p) {
      this.p = p;
    }

    public void actionPerformed(ActionEvent e) {
      setSignaling(signalingType[p].getSelectedIndex(), p);
    }
  }
}
