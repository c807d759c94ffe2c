/*
 * Drives the Swing panel for a four-port E1 board in one rack slot of a multiplexer. Each port
 * either maps its 31 channels onto one whole stream chosen in its own combo box, or, with "Couple
 * streams" chosen, enters 4M mode, where single channels are tied to stream/timeslot pairs held in
 * tableStrm and tableTS. User actions write straight into the shared Mux.crossTable arrays (slots,
 * chans, cas, rmtCtrl), which other boards also read and write. applyFunction packs the settings
 * into the Mux.cfgMem block at cfgBase, and reloadFunction reads that block back. processCas and
 * processRmtCtrl keep CAS timeslot 16 and remote-control ownership of the coupled stream pair
 * consistent after each change.
 */
package interfaces;

import common.AlarmRender;
import common.AnyBoard;
import common.AnyBoardTableModelListener;
import common.Board4M;
import common.BoardBox;
import common.BoardRender1;
import common.Digital4MBoard;
import common.GetSelectedRender;
import common.IntStringClass;
import common.InterfaceTableModel;
import common.Mux;
import common.NFASconnect;
import common.Rack;
import common.StreamChoice;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.MaskFormatter;

public class E1x4Prt extends Digital4MBoard implements NFASconnect {

  public static final String boardName = "4xE1";
  /**
   * Written to cfgMem[cfgBase] by applyFunction and compared with Mux.descriptions.boardId before
   * saved descriptions are loaded back into this panel.
   */
  public static final int boardId = 0x88;
  public static final int version = 0;
  final static String frameName = "Mux control + 4xE1";
  /**
   * Port index 0..3 last acted on, shared by the listeners, displayStrmsInCrossTable and
   * showConnection.
   */
  int selectedPort = 0;
  /**
   * Remembers which cross-table view showConnection last installed (1 = single stream, 2 = coupled
   * pair), so the view is rebuilt only when it changes.
   */
  int dsplvar = 0;
  /**
   * Zero-based stream per port, equal to the combo index plus 4: indices 0..11 give 4..15, and
   * "Couple streams" (index 12) gives 16. The shown label is this value plus one.
   */
  int[] selectedStream = {4, 5, 6, 7};
  /**
   * True while the port's combo box is on "Couple streams", i.e. index above 11.
   */
  boolean[] mode4M = new boolean[4];
  /**
   * Copies of the checkbox and line-code states taken at the last connect or reload. disconnectIF
   * tests portOnCfg, not the live checkbox.
   */
  boolean[] frameOnCfg = {true, true, true, true};
  boolean[] casOnCfg = {true, true, true, true};
  boolean[] rmtCtrlOnCfg = {true, true, true, true};
  boolean[] portOnCfg = new boolean[4];
  int[] lineCodeCfg = new int[4];
  /**
   * For 4M ports, indexed [port][channel]: tableStrm holds a one-based stream number (0 = channel
   * not connected) and tableTS the timeslot in that stream.
   */
  int[][] tableStrm = new int[4][31];
  int[][] tableTS = new int[4][31];

  JPanel northPane = new JPanel();
  JPanel couplePane = new JPanel();
  JPanel[] e1BankPane = new JPanel[4];
  JPanel[] frameCasPane = new JPanel[4];
  JPanel[] nfasPane = new JPanel[4];
  JTextField[] portName = new JTextField[4];
  BoardBox[] selectStreamsSingle = new BoardBox[4];
  JCheckBox[] portOn = new JCheckBox[4];
  JComboBox[] hdb3AMI = new JComboBox[4];
  JCheckBox[] casOn = new JCheckBox[4];
  JCheckBox[] rmtCtrlOn = new JCheckBox[4];
  JFormattedTextField[] nfas = new JFormattedTextField[4];
  JCheckBox[] nfasCheck = new JCheckBox[4];
  TableCellRenderer descrCellRenderer;
  /**
   * Stream each port was last connected to in single mode; disconnectIF clears that stream, not
   * the one now chosen.
   */
  int[] prevSelectedStream = new int[4];


  /**
   * adapter1 handles the shared couple-stream box, the other handles the four per-port boxes;
   * adapter1 is also called directly when a port switches to couple mode.
   */
  ActionListener el4xe1_selectStreams_actionAdapter1 = new El4xe1_selectStreams_actionAdapter1();
  ActionListener el4xe1_selectStreams_actionAdapter = new El4xe1_selectStreams_actionAdapter();

  public E1x4Prt() {
    MaskFormatter nfasFormat = null;
    try {
        // The five-digit mask accepts only 0 and 1, giving the NFAS bit pattern that applyFunction
        // packs into a number.
        nfasFormat = new MaskFormatter("#####");
    } catch (ParseException e) {
    }
    nfasFormat.setValidCharacters("01");

    super.streamsToAttachBoard();

    couplePane.add(new JLabel("Couple streams"));
    couplePane.add(selectStreams);

    northPane.setLayout(new BoxLayout(northPane, BoxLayout.Y_AXIS));
    northPane.add(couplePane);

    // Inherited index of the coupled stream pair; the pair is streams selectedStrm*2+4 and +5.
    selectedStrm = 0;
    for (int i = 0; i < 4; i++) {
      e1BankPane[i] = new JPanel();
      frameCasPane[i] = new JPanel();
      nfasPane[i] = new JPanel();
      e1BankPane[i].setLayout(new BoxLayout(e1BankPane[i], BoxLayout.Y_AXIS));
      portName[i] = new JTextField(8);
      portName[i].addFocusListener(new El4xe1_portName (i));
      e1BankPane[i].add(portName[i]);
      e1BankPane[i].add(Box.createVerticalStrut(0));
      selectStreamsSingle[i] = new BoardBox(i);
      // Items 0..11 are labelled "Stream 5".."Stream 16" and item 12 is "Couple streams", so item
      // index + 4 is the zero-based stream.
      for (int j = 0; j < 12; j++) {
        selectStreamsSingle[i].addItem("Stream " + (j + 5));
      }
      selectStreamsSingle[i].addItem("Couple streams");
      // Subtraction binds tighter than &, so this is (selectedStream - 4) & 0x7f; the initial 4..7
      // select items 0..3, so port 1 starts on Stream 5.
      selectStreamsSingle[i].setSelectedIndex(selectedStream[i] - 4 & 0x7f);
      selectStreamsSingle[i].addActionListener(el4xe1_selectStreams_actionAdapter);
      selectStreams.addActionListener(el4xe1_selectStreams_actionAdapter1);
      e1BankPane[i].add(selectStreamsSingle[i]);
      e1BankPane[i].add(Box.createVerticalStrut(0));

      // Starts equal to the chosen stream so the first disconnectIF clears the right stream.
      prevSelectedStream[i] = selectedStream[i];

      portOn[i] = new JCheckBox("Port On");
      portOn[i].addActionListener(new PortOn_actionAdapter(i));
      e1BankPane[i].add(portOn[i]);
      e1BankPane[i].add(Box.createVerticalStrut(0));

      hdb3AMI[i] = new JComboBox();
      hdb3AMI[i].addItem("HDB3");
      hdb3AMI[i].addItem("AMI");
      e1BankPane[i].add(hdb3AMI[i]);
      e1BankPane[i].add(Box.createVerticalStrut(0));

      casOn[i] = new JCheckBox("CAS");
      casOn[i].addActionListener(new CasOn_actionAdapter(i));
      frameCasPane[i].add(casOn[i]);
      rmtCtrlOn[i] = new JCheckBox("Rmt Ctrl");
      rmtCtrlOn[i].addActionListener(new RmtCtrlOn_actionAdapter (i));
      rmtCtrlOn[i].setSelected(rmtCtrlOnCfg[i]);
      frameCasPane[i].add(rmtCtrlOn[i]);
      e1BankPane[i].add(frameCasPane[i]);
      e1BankPane[i].add(Box.createVerticalStrut(-5));

      // All four fields share one formatter and start at "11111".
      nfas[i] = new JFormattedTextField(nfasFormat);
      nfas[i].setValue("11111");
      nfasCheck[i] = new JCheckBox("NFAS");
      nfasPane[i].add(nfas[i]);
      nfasPane[i].add(nfasCheck[i]);
      e1BankPane[i].add(nfasPane[i]);
      northButtonPane.add(e1BankPane[i]);
      northButtonPane.add(new JSeparator (SwingConstants.VERTICAL));
    }

    northPane.add(northButtonPane);
    table.setModel(new E1x4PrtModel (this));
    table.getModel().addTableModelListener(new AnyBoardTableModelListener());

    // On screens under 1024 pixels high, rows, buttons and borders are tightened.
    if (Mux.screenSize.height < 1024) {
        table.setRowHeight(Mux.fontHeight + 2);
        sendButton.setMargin(new Insets(0, 10, 0, 10));
        alarmButton.setMargin(new Insets(0, 10, 0, 10));
        southButtonPane.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    }

    tableContainer.add(table.getTableHeader(), BorderLayout.PAGE_START);
    tableContainer.add(table, BorderLayout.CENTER);
    // Even columns hold the fixed channel number (narrow) and odd columns the description for
    // ports 0..3; the description renderer gets tableStrm to show 4M connections.
    for (int i = 0; i < 4; i++) {
      table.getColumnModel().getColumn(i * 2).setPreferredWidth(25);
      table.getColumnModel().getColumn(i * 2 + 1).setPreferredWidth(100);
      table.getColumnModel().getColumn(colDescription + i * 2).setCellRenderer(new BoardRender1 (tableStrm, i));
    }
    // Saved so a port leaving couple mode can get back the default renderer in place of
    // GetSelectedRender.
    descrCellRenderer = table.getColumnModel().getColumn(colChan).getCellRenderer();

    this.setMouseListener();
    super.setSelection();

    this.setLayout(new BorderLayout());
    this.add(northPane, BorderLayout.NORTH);
    this.add(tableContainer, BorderLayout.CENTER);
    this.add(southButtonPane, BorderLayout.SOUTH);
    // Saved descriptions use indices 128..131 for port names (see addDescriptions); smaller
    // indices are channel texts and are loaded by the table model instead.
    if (Mux.descriptions.boardId[super.slotNum - 1] == boardId) {
      for (int i = 0; i < Mux.descriptions.list[super.slotNum - 1].size(); i++) {
        int j = Mux.descriptions.getIndex(super.slotNum - 1, i);
        if ((j > 127) & (j < 132)) {
          portName[j - 128].setText(Mux.descriptions.getName(super.slotNum - 1, i));
        }
      }
    }
    setComponentsListener(getComponents());
  }

  /**
   * Releases the single-mode stream the port held: timeslots 1..31 lose their slot, channel and
   * description, and the stream's remote-control owner is reset. A previous stream above 15
   * (couple mode or a masked value) is left alone.
   */
  void disconnectIF(int i) {
    if (prevSelectedStream[i] > 15) return;
    rmtCtrlOn[i].setSelected(false);
    for (int j = 1; j < 32; j++) {
      // Tests the state saved at the last connect, so a port whose checkbox was just cleared still
      // has its old stream released.
      if (portOnCfg[i]) {
        Mux.crossTable.rmtCtrl[prevSelectedStream[i]] = 0;
        Mux.crossTable.clearIFdescription(prevSelectedStream[i], j);
        Mux.crossTable.slots[prevSelectedStream[i]][j] = 0;
        Mux.crossTable.chans[prevSelectedStream[i]][j] = 0;
      }
    }
  }

  /**
   * Connects port i in single mode. Checkbox states are copied into the cfg arrays; then, if the
   * port is on, each timeslot j+1 of the chosen stream points to this slot and board channel
   * i*31+j. Example: port 2, j = 0 gives channel 62 on timeslot 1. With CAS on, timeslot 16 (j ==
   * 15) is set to 0 so it stays free for signalling.
   */
  public void connectIFSingle(int i) {
    int selStrm;
    frameOnCfg[i] = true;
    casOnCfg[i] = casOn[i].isSelected();
    portOnCfg[i] = portOn[i].isSelected();
    lineCodeCfg[i] = hdb3AMI[i].getSelectedIndex();
    // A value of 128 or more is kept as is and only masked to seven bits below; otherwise the
    // stream is re-read from the combo box.
    if (selectedStream[i] < 128) {selectedStream[i] = selectStreamsSingle[i].getSelectedIndex() + 4;}
    selStrm = selectedStream[i] & 0x7f;
    Mux.crossTable.cas[selStrm] = casOnCfg[i];
    Mux.crossTable.frame[selStrm] = frameOnCfg[i];
    for (int j = 0; j < 31; j++) {
      if (portOnCfg[i]) {
        Mux.crossTable.slots[selStrm][j + 1] = super.slotNum;
        Mux.crossTable.chans[selStrm][j + 1] = i * 31 + j;
        if (casOnCfg[i] && j == 15) {
          Mux.crossTable.slots[selStrm][j + 1] = 0;
          Mux.crossTable.chans[selStrm][j + 1] = 0;
        }
      }
    }
    // Recorded so the next disconnectIF releases this stream.
    prevSelectedStream[i] = selectedStream[i];
    trackDescriptions();
  }

  /**
   * Replays a 4M port's saved channel map into the cross-table. tableStrm is one-based, hence strm
   * - 1, and the board channel is j + i*31. reloadFunction uses it after rebuilding the tables.
   */
  public void connectIF(int i) {
    rmtCtrlOnCfg[i] = rmtCtrlOn[i].isSelected();
    casOnCfg[i] = casOn[i].isSelected();
    portOnCfg[i] = portOn[i].isSelected();
    lineCodeCfg[i] = hdb3AMI[i].getSelectedIndex();
    for (int j = 0; j < 31; j++) {
      int strm = tableStrm[i][j];
      int ts = tableTS[i][j];
      if (strm != 0) {
        Mux.crossTable.cas[strm-1] = casOnCfg[i];
        Mux.crossTable.slots[strm - 1][ts] = super.slotNum;
        Mux.crossTable.chans[strm - 1][ts] = j + i * 31;
      }
    }
  }

  /**
   * Returns true, after a message and unchecking Port On, when the target stream has a timeslot
   * 1..31 held by anything other than this board's matching channel. Timeslots already mapped to
   * this port do not count, so reconnecting the same stream passes. Returns false when the port is
   * off.
   */
  boolean checkForOcupiedPort(int i) {
    if (portOn[i].isSelected()) {
      for (int j = 0; j < 31; j++) {
        boolean sameCh = Mux.crossTable.slots[selectedStream[i]][j + 1] == super.slotNum &&
                         Mux.crossTable.chans[selectedStream[i]][j + 1] == (i * 31 + j);
        if (Mux.crossTable.slots[selectedStream[i]][j + 1] != 0 && !sameCh) {
          // The stream index is zero-based, so one is added to match the combo labels.
          JOptionPane.showMessageDialog(this,
            "Stream " + (selectedStream[i] + 1) + " is already occupied");
          portOn[i].setSelected(false);
          return true;
        }
      }
      return false;
    }
    return false;
  }

  public String toString() {return boardName;}

  public String getFrameName() {
    // Byte 0x21 of the board block holds a version; 0 gives the plain title.
    return (Mux.cfgMem[cfgBase + 0x21] == 0 ? "4 Ports E1 in" :
        ("4 Ports E1 (ver. " + Integer.toString(Mux.cfgMem[cfgBase + 0x21]) + ") in "));
  }

  public String getBoardName() {return boardName;}

  public ImageIcon getIcon() {
    return new ImageIcon("resources/E1x4Prt.jpg");
  }

  /**
   * Splits a board channel into port = ch/31 and chan = ch%31. Example: slot 3, ch 40, no names
   * gives "E1-S3-P2-TS10". A description starting with a backtick is an automatic marker such as
   * "`CAS" and is treated as absent.
   */
  public String getIFDescription(int ch) {
    int port = ch / 31;
    int chan = ch % 31;
    String st = "E1-";
    st += ("S" + Integer.toString(super.slotNum));
    if (portName[port].getText().length() > 0) st += ("-" + portName[port].getText());
    else st += ("-P" + Integer.toString(port + 1));
    String str = table.getValueAt(chan, port * 2 + 1).toString();
    if (str.length() > 0 && !str.substring(0, 1).equalsIgnoreCase("`")) st += ("-" + str);
    else st = st.concat ("-TS" + Integer.toString(chan + 1));
    return st;
  }

  public void changeSelection(int row) {
    // Takes a board channel and selects its row and its port's description column.
    table.changeSelection(row % 31, row / 31 * 2 + 1, false, false);
  }

  /**
   * Per-port combo handler. The old single-mode stream is always released first. A single stream
   * swaps back the default renderer and connects only if the stream is free. Couple mode installs
   * GetSelectedRender and runs the pair-level handler to recompute CAS and the view.
   */
  class El4xe1_selectStreams_actionAdapter implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      BoardBox boardBox = (BoardBox)e.getSource();
      selectedPort = boardBox.getId();
      mode4M[selectedPort] = boardBox.getSelectedIndex() > 11;
      disconnectIF(selectedPort);
      if (!mode4M[selectedPort]) {
        table.getColumnModel().getColumn(colChan + selectedPort * 2).setCellRenderer(descrCellRenderer);
        selectedStream[selectedPort] = boardBox.getSelectedIndex() + 4;
        if (!checkForOcupiedPort(selectedPort)) {connectIFSingle(selectedPort);}
        Mux.crossTable.updateIFDescriptions();
        displayStrmsInCrossTable();
      } else {
        table.getColumnModel().getColumn(colChan + selectedPort * 2).setCellRenderer(new GetSelectedRender ());
        el4xe1_selectStreams_actionAdapter1.actionPerformed (new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
      }
    }

  }

  @Override
  public void clearConnections() {
    int h;
    for (int i = 0; i < 4; i++) {
      if (mode4M[i]) {
        for (int j = 0; j < 31; j++) {
          int stm = tableStrm[i][j] - 1;
          int ts = tableTS[i][j];
          if (stm > 0) {
            Mux.crossTable.clearIFdescription(stm, ts);
            Mux.crossTable.slots[stm][ts] = 0;
            Mux.crossTable.chans[stm][ts] = 0;
            tableStrm[i][j] = 0;
            tableTS[i][j] = 0;
          }
        }
        // Ports 0 and 2 use the even stream of the pair and ports 1 and 3 the odd one. Example:
        // couple index 1 gives stream 6 for ports 0/2 and 7 for ports 1/3.
        h = (selectStreams.getSelectedIndex() * 2 + 4) + i % 2;
        if (rmtCtrlOn[i].isSelected()) {
          Mux.crossTable.rmtCtrl[h] = 0;
        }
      } else if (portOn[i].isSelected()) { // a port switched off owns no stream
        rmtCtrlOn[i].setSelected(false);
        Mux.crossTable.rmtCtrl[selectedStream[i]] = 0;
        for (int j = 1; j < 32; j++) {
          Mux.crossTable.clearIFdescription(selectedStream[i], j);
          Mux.crossTable.slots[selectedStream[i]][j] = 0;
          Mux.crossTable.chans[selectedStream[i]][j] = 0;
        }
      }
    }
    Mux.crossTable.updateIFDescriptions();
  }

  /**
   * Turns an offset within the selection into a board channel. Example: column 5 (port 2), first
   * row 3, offset 2 gives 2 + 3 + 62 = 67.
   */
  public int getIfBoardChannel (int i) {
     return i + super.selectedMinRow + ((super.selectedCol / 2) * 31);
  }

  public void displayStrmsInCrossTable() {
    // Combo index + 4 below 16 means a single stream: it is shown in cross-table half port % 2.
    // Otherwise the inherited pair view is used.
    if (selectStreamsSingle[selectedPort].getSelectedIndex() + 4 < 16) {
      Mux.crossTable.displayStream(selectedPort % 2,selectedStream[selectedPort]);
    } else {
      super.displayStrmsInCrossTable();
    }
  }

  public void displayStrmsInCrossTableSuper() {
      super.displayStrmsInCrossTable();
  }

  /**
   * Runs only while the channel table has focus. In single mode, row r is timeslot r+1 of the
   * port's stream. In 4M mode, the selected channel's own stream and timeslot are shown.
   */
  public void showConnection() {
    int ts;
    int tabl;
    if (!table.isFocusOwner()) {return;}
    Mux.crossTable.clearSel(0);
    Mux.crossTable.clearSel(1);
    selectedPort = selectedCol / 2;
    selectedStream[selectedPort] = selectStreamsSingle[selectedPort].getSelectedIndex() + 4;
    if (selectedStream[selectedPort] < 16) {
      if (dsplvar != 1) {displayStrmsInCrossTable();dsplvar = 1;}
      Mux.crossTable.displayStream(selectedPort % 2, selectedStream[selectedPort]);
      if (portOn[selectedPort].isSelected()) {
        Mux.crossTable.showConnectionFromIF(selectedPort % 2, selectedMinRow + 1);
      }
    } else {
      if (dsplvar != 2) {displayStrmsInCrossTableSuper();dsplvar = 2;}
      Rack.slotWhereMadeSelection = this.slotNum;
      if (selectedCol % 2 == colChan) {
        int stm = tableStrm[selectedPort][selectedMinRow];
        if (stm != 0) {
          ts = tableTS[selectedPort][selectedMinRow];
          // tableStrm is one-based, so an odd value (the even zero-based stream of the pair) goes
          // to half 0. Example: stm 5 gives 1^1 = 0, stm 6 gives 0^1 = 1.
          tabl = (stm % 2) ^ 1;
          Mux.crossTable.displayStream(tabl, stm - 1);
          Mux.crossTable.showConnectionFromIF(tabl, ts);
        }
      }
    }
  }

  /**
   * Writes this board's settings into its cfgMem block after clearMuxCfg: id, required version,
   * couple index at 0x30, constant bytes, one byte pair per port, NFAS data in the shared area
   * from 0xf58, the 4M timeslot map at 0x40..0x7f and a sync mask at 0x2c. reloadFunction decodes
   * the same layout.
   */
  public void applyFunction (int fromSlot) {
    String st;
    int sh, bit;
    int ts;
    int setStrm;
    int k;

    IntStringClass[] syncChoiceArr;
    clearMuxCfg (fromSlot);
    Mux.cfgMem[cfgBase] = (byte)boardId;
    Mux.cfgMem[cfgBase + 1] = (byte)getRequiredVersion();
    Mux.cfgMem[cfgBase + 2] = (byte)0;
    Mux.cfgMem[cfgBase + 0x22] = (byte)0x7c;
    Mux.cfgMem[cfgBase + 0x30] = (byte)selectStreams.getSelectedIndex();
    Mux.cfgMem[cfgBase + 0x26] = (byte)4;
    Mux.cfgMem[cfgBase + 0x27] = (byte)4;
    Mux.cfgMem[cfgBase + 0x28] = (byte)2;
    Mux.cfgMem[cfgBase + 0x29] = (byte)0x55;
    Mux.cfgMem[cfgBase + 0x2a] = (byte)0x2a;
    Mux.cfgMem[cfgBase + 0x2b] = (byte)0x7;
    // All 64 map entries are zeroed because only 4M channels write them below, and reloadFunction
    // treats nonzero entries as connections.
    for (ts = 0; ts < 64; ts++) {
        Mux.cfgMem[cfgBase + 0x40 + ts] = 0;
    }
    for (int i = 0; i < 4; i++) {
      // First byte: stream minus 2, plus 0x10 for remote control. Example: stream 5 (value 4) with
      // remote control gives 0x12. Couple mode (16) gives 14, which reloadFunction turns back into
      // 16 and mode4M.
      Mux.cfgMem[cfgBase + 0x35 + i * 2] = (byte)
          ((selectedStream[i] - 2) | (rmtCtrlOn[i].isSelected() ? 0x10 : 0));
      // Second byte: line code index (0 HDB3, 1 AMI), 0x04 Port On, 0x08 CAS.
      Mux.cfgMem[cfgBase + 0x36 + i * 2] = (byte)
          (hdb3AMI[i].getSelectedIndex() |
           (portOn[i].isSelected() ? 0x04 : 0) |
           (casOn[i].isSelected() ? 0x08 : 0));

      int nfasBits = 0;
      st = nfas[i].getValue().toString();
      // Digits are shifted in first to last, so "10110" becomes 22.
      for (int j = 0; j < st.length(); j++) {
          String digit = st.substring (j, j + 1);
          bit = Integer.parseInt(digit);
          nfasBits <<= 1;
          nfasBits |= bit;
      }
      // Couple-mode ports use their pair stream chosen by port parity, as in clearConnections.
      setStrm = selectedStream[i];
      if (setStrm > 15) {
        setStrm = (selectStreams.getSelectedIndex() * 2 + 4) + i % 2;
      }
      if (portOn[i].isSelected()) {
        if (rmtCtrlOn[i].isSelected()) {
          // The NFAS pattern is stored inverted: 22 ^ 0x1f = 9.
          Mux.cfgMem[0xf58 + setStrm] = (byte)(nfasBits ^ 0x1f);
          // 0xf70/0xf71 form a 16-bit mask with one bit per stream. A checked NFAS box clears the
          // bit, an unchecked one sets it. Example: stream 6 gives k = 0x40, and checked gives
          // 0xffbf, so only bit 6 of the low byte is cleared.
          k = 1 << setStrm;
          if (nfasCheck[i].isSelected()) {k ^= 0xffff;
            Mux.cfgMem[0xf70] &= (byte)k;
            Mux.cfgMem[0xf71] &= (byte)(k >> 8);
          } else {
            Mux.cfgMem[0xf70] |= (byte)k;
            Mux.cfgMem[0xf71] |= (byte)(k >> 8);
          }
        }
      }

      if (mode4M[i]) {
        for (int j = 0; j < 31; j++) {
          int s = tableStrm[i][j];
          int t = tableTS[i][j];
          if (t != 0) {
            // the stream's parity selects the lower or upper half of the 64 timeslot entries
            ts = (t % 32) + (((s ^ 1) & 1) * 32);
            // The entry packs port into bits 5-6 and channel+1 into bits 0-4. Example: port 2,
            // channel j = 4 gives 5 + 64 = 69, which reloadFunction splits into 69>>5 = 2 and
            // (69&31)-1 = 4.
            Mux.cfgMem[cfgBase + 0x40 + ts] = (byte)(j + 1 + i * 32);
          }
        }
      }
    }

    syncChoiceArr = getSync();
    sh = 0;
    if (syncChoiceArr != null) {
      // The loop runs from the last getSync entry to the first while shifting left, so entry 0
      // lands in bit 0. Entries exist only for enabled ports, so the bit is the index among
      // enabled ports. Example: ports 0 and 2 on, port 2 matching gives bit 1.
      for (int s = 0; s < syncChoiceArr.length; s++) {
        sh <<= 1;
        if (syncChoiceArr[syncChoiceArr.length-s-1].getData() ==
            (Mux.B2I(Mux.cfgMem[0xf68]) + 256 * Mux.B2I(Mux.cfgMem[0xf6b]))) {sh |= 1;}
      }
    }
    Mux.cfgMem[cfgBase + 0x2c] = (byte)sh;
  }

  /**
   * Rebuilds the panel from the cfgMem block written by applyFunction. It clears the 4M tables,
   * decodes the timeslot map, then restores each port's checkboxes, stream, NFAS fields and
   * cross-table connections.
   */
  public void reloadFunction () {
    int prt, ch, ts, crossstrm;
    String st, ss;
    int setStrm;
    int k;

    // Cleared first because only nonzero map entries are decoded below.
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 31; j++) {
        tableStrm[i][j] = 0;
        tableTS[i][j] = 0;
      }
    }

    crossstrm = oldBoardActions (Mux.cfgMem[cfgBase + 0x30]);
    selectedStrm = crossstrm;
    selectStreams.setSelectedIndex(crossstrm);

    for (ts = 0; ts < 64; ts++) {
      if (Mux.cfgMem[cfgBase + 0x40 + ts] != 0) {
        // Entries are at most 3*32 + 31 = 127, so the signed byte shifts as a plain positive
        // value.
        prt = Mux.cfgMem[cfgBase + 0x40 + ts] >> 5;
        ch = (Mux.cfgMem[cfgBase + 0x40 + ts] & 31) - 1;
        // Entries 0..31 go to the pair's even stream and 32..63 to the odd one, one-based.
        // Example: couple index 0, ts 35 gives stream 6, timeslot 3.
        tableStrm[prt][ch] = ((ts >> 5) + (crossstrm * 2) + 5);
        tableTS[prt][ch] = ts & 31;
      }
    }

    for (int i = 0; i < 4; i++) {
        rmtCtrlOnCfg[i] = ((Mux.cfgMem[cfgBase + 0x35 + i * 2] & 0x10) != 0);
        casOnCfg[i] = ((Mux.cfgMem[cfgBase + 0x36 + i * 2] & 0x08) != 0);
        lineCodeCfg[i] = Mux.cfgMem[cfgBase + 0x36 + i * 2] & 0x01;
        portOnCfg[i] = ((Mux.cfgMem[cfgBase + 0x36 + i * 2] & 0x04) != 0);
        rmtCtrlOn[i].setSelected(rmtCtrlOnCfg[i]);
        casOn[i].setSelected(casOnCfg[i]);
        hdb3AMI[i].setSelectedIndex(lineCodeCfg[i]);
        portOn[i].setSelected(portOnCfg[i]);

        // Inverse of applyFunction's stream byte; values under 4 (e.g. an empty block, 0 + 2) are
        // raised to 4 so the combo index is never negative.
        selectedStream[i] = (Mux.B2I(Mux.cfgMem[cfgBase + 0x35 + i * 2]) & 0xf) + 2;
        if (selectedStream[i] < 4) selectedStream[i] = 4;
        mode4M[i] = selectedStream[i] - 4 > 11;
        prevSelectedStream[i] = selectedStream[i];
        selectStreamsSingle[i].setSelectedIndex(selectedStream[i] - 4);
        rmtCtrlOn[i].setSelected(rmtCtrlOnCfg[i]);

        st = "11111";
        if (portOn[i].isSelected() && rmtCtrlOn[i].isSelected()) {
          if (mode4M[i]) {
            processRmtCtrl(i);
          } else {
            Mux.crossTable.rmtCtrl[selectedStream[i]] = slotNum * 16 + i;
          }
          setStrm = selectedStream[i];
          if (setStrm > 15) {
            setStrm = (selectStreams.getSelectedIndex() * 2 + 4) + i % 2;
          }

          // & binds before ^, so the stored byte is masked to five bits and re-inverted.
          // toBinaryString drops leading zeros, hence the padding. Example: stored 0x1c gives 3,
          // "11", then "00011".
          st = Integer.toBinaryString(Mux.cfgMem[0xf58 + setStrm] & 0x1f ^ 0x1f);
          if (st.length() < 5) {
            ss = "00000".substring(st.length());
            st = ss.concat(st);
          }

          k = (Mux.B2I(Mux.cfgMem[0xf70]) +
               256 * Mux.B2I(Mux.cfgMem[0xf71])) >> setStrm;
          // A clear mask bit means NFAS is on, the inverse of the encoding in applyFunction.
          nfasCheck[i].setSelected ((k & 1) == 0);
        } else {
          nfasCheck[i].setSelected(false);
        }
        nfas[i].setValue(st);
        nfasCheck[i].setEnabled(rmtCtrlOn[i].isSelected());
        nfas[i].setEnabled(rmtCtrlOn[i].isSelected());
        // Row 15 is timeslot 16; the backtick marks the text as automatic.
        if (casOnCfg[i]) table.setValueAt("`CAS", 15, colDescription + i * 2);
        if (mode4M[i]) connectIF(i);
    }
  }

  public void alarmInit() {
    alarmTable.setModel(new AlarmE1x4PrtModel());
    for (int i = 0; i < 4; i++) {
      alarmTable.getColumnModel().getColumn(i).setPreferredWidth(35);
      alarmTable.getColumnModel().getColumn(i).setCellRenderer(new AlarmRender (alarmTable));
    }
    alarmTable.getColumnModel().getColumn(4).setPreferredWidth(185);
    super.alarmInit();
  }

  public void processAlarms() {
    int base;
    super.processAlarms();
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 10; j++) {
          alarmTable.setValueAt("", j, i);
      }
    }
    for (int i = 0; i < 4; i++) {
      // Each slot has 64 alarm bytes and each port 16. Example: slot 2, port 3 gives base 64 + 48
      // = 112.
      base = ((slotNum - 1) * 64) + i * 16;
      if (portOn[i].isSelected()) {
        // Bit 0 (no signal) suppresses every other row. AIS (bit 1) and no-frame (bit 2) suppress
        // slips, CRC and multiframe rows but keep code errors.
        if ((Mux.alarmMem[base] & 1) != 0) {
          alarmTable.setValueAt("!", 0, i);
        } else {
          alarmTable.setValueAt(Mux.B2I(Mux.alarmMem[base + 2]), 7, i);
          if ((Mux.alarmMem[base] & 2) != 0) {
            alarmTable.setValueAt("?", 1, i);
          } else if ((Mux.alarmMem[base] & 4) != 0) {
            alarmTable.setValueAt("!", 2, i);
          } else {
            alarmTable.setValueAt(Mux.B2I(Mux.alarmMem[base + 1]), 6, i);
            // Without multiframe (0x40), the CRC row shows "No MFAS" and the far-CRC row stays
            // blank. Otherwise both are 16-bit counters, low byte first.
            if ((Mux.alarmMem[base] & 0x40) != 0) {
              alarmTable.setValueAt("No MFAS", 8, i);
            } else {
              alarmTable.setValueAt(
                  Mux.B2I(Mux.alarmMem[base + 3]) +
                  256 * Mux.B2I(Mux.alarmMem[base + 4]), 8, i);
              alarmTable.setValueAt(
                  Mux.B2I(Mux.alarmMem[base + 11]) +
                  256 * Mux.B2I(Mux.alarmMem[base + 12]), 9, i);
            }
            if ((Mux.alarmMem[base] & 8) != 0) {
              alarmTable.setValueAt("?", 3, i);
            }
            // Multiframe alarms apply only with CAS; the remote multiframe alarm is hidden while
            // the remote alarm bit (8) is set.
            if (casOn[i].isSelected()) {
              if ((Mux.alarmMem[base] & 0x10) != 0) {
                alarmTable.setValueAt("!", 4, i);
              } else {
                if ((Mux.alarmMem[base] & 0x20) != 0 && (Mux.alarmMem[base] & 8) == 0) {
                  alarmTable.setValueAt("?", 5, i);
                }
              }
            }
          }
        }
      } else {
        alarmTable.setValueAt("Off", 0, i);
      }
      // The SES counters are written for every port, including ports that are off.
      alarmTable.setValueAt(Mux.B2I(Mux.alarmMem[base + 14]), 10, i);
      alarmTable.setValueAt(Mux.B2I(Mux.alarmMem[base + 15]), 11, i);
    }
  }

  /**
   * Saves non-blank descriptions under board channel index port*31 + row, read from description
   * columns 1, 3, 5 and 7. Port names go under 128 + port, matching what the constructor and table
   * model read back.
   */
  public void addDescriptions() {
    String st;
    Mux.descriptions.boardId[super.slotNum - 1] = E1x4Prt.boardId;
    for (int i = 0; i < 31; i++) {
      st = table.getValueAt(i, 1).toString().trim();
      if (st.length() > 0) Mux.descriptions.add(super.slotNum - 1, i + 0 * 31, st);

      st = table.getValueAt(i, 3).toString().trim();
      if (st.length() > 0) Mux.descriptions.add(super.slotNum - 1, i + 1 * 31, st);

      st = table.getValueAt(i, 5).toString().trim();
      if (st.length() > 0) Mux.descriptions.add(super.slotNum - 1, i + 2 * 31, st);

      st = table.getValueAt(i, 7).toString().trim();
      if (st.length() > 0) Mux.descriptions.add(super.slotNum - 1, i + 3 * 31, st);
    }
    for (int i = 0; i < 4; i++) {
      st = portName[i].getText().trim();
      if (st.length() > 0) Mux.descriptions.add(super.slotNum - 1, i + 128, st);
    }
  }

  public void maybeShowPopup(MouseEvent e) {
    if (e.isPopupTrigger()) {
      // The connect popup is offered only on a 4M port's channel column; description columns get
      // the fill popup.
      if (selectedCol % 2 == colChan & mode4M[selectedCol / 2]) {
        popupConnect.show(e.getComponent(), e.getX(), e.getY());
      } else if (selectedCol % 2 == 1) {
        popupFill.show(e.getComponent(), e.getX(), e.getY());
      }
    }
  }

  class PortOn_actionAdapter implements ActionListener {
     private int i;

     PortOn_actionAdapter(int _i) {i = _i;}

     /**
      * 4M ports: switching off also clears remote control and CAS and releases the remote-control
      * entry, then processCas recomputes pair CAS. Single ports connect after the occupancy check,
      * or release their stream.
      */
     public void actionPerformed (ActionEvent e) {
       if (mode4M[i]) {
         if (!portOn[i].isSelected()) {
           rmtCtrlOn[i].setSelected(false);
           casOn[i].setSelected(false);
           processRmtCtrl(i);
         }
         processCas();
       } else {
         if (portOn[i].isSelected()) {
           selectedPort = i;
           selectedStream[selectedPort] = selectStreamsSingle[selectedPort].getSelectedIndex() + 4;
           // On a conflict checkForOcupiedPort has already unchecked the port, so the refresh
           // below is skipped.
           if (checkForOcupiedPort(selectedPort)) return;
           connectIFSingle(selectedPort);
         } else disconnectIF(i);
       }
       Mux.crossTable.updateIFDescriptions();
       if (mode4M[i]) displayStrmsInCrossTableSuper();
       else displayStrmsInCrossTable();
    }
  }

  class RmtCtrlOn_actionAdapter implements ActionListener {
     private int i;

     RmtCtrlOn_actionAdapter(int _i) {i = _i;}

     /**
      * Single mode writes owner code slotNum*16 + port straight into the stream's rmtCtrl entry
      * (slot 3, port 1 gives 49). 4M mode goes through processRmtCtrl, which will not overwrite
      * another owner.
      */
     public void actionPerformed (ActionEvent e) {
       if (mode4M[i]) processRmtCtrl(i);
       else {
         nfasCheck[i].setEnabled(rmtCtrlOn[i].isSelected());
         nfas[i].setEnabled(rmtCtrlOn[i].isSelected());
         if (rmtCtrlOn[i].isSelected()) {
           Mux.crossTable.rmtCtrl[selectedStream[i]] = slotNum * 16 + i;
         } else {
           Mux.crossTable.rmtCtrl[selectedStream[i]] = 0;
         }
       }
    }
  }


  class CasOn_actionAdapter implements ActionListener {
     private int i;

     CasOn_actionAdapter(int _i) {i = _i;}
     public void actionPerformed (ActionEvent e) {
       // Timeslot 16 gets the "`CAS" marker when CAS is on. In single mode, reconnecting frees or
       // reclaims timeslot 16 through connectIFSingle. Changes on a port that is off are ignored.
       if (mode4M[i]) {
         processCas();
         if (casOn[i].isSelected()) {
           table.setValueAt("`CAS", 15, colDescription + i * 2);
         } else {
           table.setValueAt("", 15, colDescription + i * 2);
         }
       } else {
         selectedPort = i;
         if (portOn[i].isSelected()) {
           casOnCfg[i] = casOn[i].isSelected();
           if (casOnCfg[i]) table.setValueAt("`CAS", 15, colDescription + i * 2);
           else table.setValueAt("", 15, colDescription + i * 2);
           selectedStream[i] = selectStreamsSingle[i].getSelectedIndex() + 4;
           connectIFSingle(selectedPort);
           Mux.crossTable.updateIFDescriptions();
         }
       }
    }
  }

  class El4xe1_portName implements FocusListener {
      int id;
      El4xe1_portName (int _id) {id = _id;}
      public void focusGained(FocusEvent e) {}
      public void focusLost(FocusEvent e) {
        // Losing focus only flags that descriptions need tracking; the name is read later when
        // descriptions are built.
        needTrack = true;
      }
  }

  class El4xe1_selectStreams_actionAdapter1 implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      // On a change of coupled pair, each 4M port drops CAS and re-checks remote-control ownership
      // against the new pair before CAS is recomputed.
      if (selectedStrm != selectStreams.getSelectedIndex()) {
        for (int i = 0; i < 4; i++) {
          if (mode4M[i]) {
            casOn[i].setSelected(false);
            processRmtCtrl(i);
          }
        }
      }
      selectedStrm = selectStreams.getSelectedIndex();
      processCas();
      displayStrmsInCrossTableSuper();
      for (int i = 0; i < 4; i++) {
        if (mode4M[i]) {
          if (casOn[i].isSelected()) {
             table.setValueAt("`CAS", 15, colDescription + i * 2);
          } else {
             table.setValueAt("", 15, colDescription + i * 2);
          }
        }
      }
    }
  }


  /**
   * 31 rows, one per E1 channel, with a number and description column per port. A saved index j
   * below 128 goes to row j%31, column (j/31)*2+1; example: 70 gives row 8, column 5.
   */
  class E1x4PrtModel extends InterfaceTableModel {
    E1x4Prt parent;

    E1x4PrtModel(E1x4Prt _parent) {
      super();
      parent = _parent;
      columnNames = new String[]{"Ch", "Description", "Ch", "Description", "Ch", "Description", "Ch", "Description"};
      data = new Object[31][8];
      for (int i = 0; i < 31; i++) {
        data[i][0] = i + 1;
        data[i][1] = "";
        data[i][2] = i + 1;
        data[i][3] = "";
        data[i][4] = i + 1;
        data[i][5] = "";
        data[i][6] = i + 1;
        data[i][7] = "";
      }
      if (Mux.descriptions.boardId[parent.slotNum - 1] == E1x4Prt.boardId) {
        for (int i = 0; i < Mux.descriptions.list[parent.slotNum - 1].size(); i++) {
          int j = Mux.descriptions.getIndex(parent.slotNum - 1, i);
          if (j < 128) {
              data[j % 31][(j / 31) * 2 + 1] = Mux.descriptions.getName(parent.slotNum - 1, i);
          }
        }
      }
    }

    public boolean isReturnToolTip(int col) {
      if (col % 2 == parent.colDescription) {
        return true;
      } else {
        return false;
      }
    }

    /**
     * Only the odd description columns can be edited.
     */
    public boolean isCellEditable(int row, int col) {
      if (col % 2 == 0) {
        return false;
      }
      return true;
    }
  }

  class AlarmE1x4PrtModel extends InterfaceTableModel {
    AlarmE1x4PrtModel() {
      super();
      // Twelve alarm rows, four port columns and a label column; processAlarms fills the port
      // columns.
      data = new Object[12][5];
      columnNames = new String[]{"P1", "P2", "P3", "P4", "Description"};
      for (int i = 0; i < 12; i++) {
        data[i][0] = "";
        data[i][1] = "";
        data[i][2] = "";
        data[i][3] = "";
      }
      data[0][4] = "No Signal";
      data[1][4] = "AIS";
      data[2][4] = "No Frame";
      data[3][4] = "Remote Alarm Indication";
      data[4][4] = "No MultiFrame";
      data[5][4] = "Remote MultiFrame Alarm Indication";
      data[6][4] = "Slips";
      data[7][4] = "Code Errors";
      data[8][4] = "CRC Errors";
      data[9][4] = "Far CRC Errors";
      data[10][4] = "Local SES";
      data[11][4] = "Remote SES";
    }
  }

  /**
   * After channels are cleared, each 4M port with no connections gets its combo box back. The
   * couple box is re-enabled only if no 4M port has a connection and the inherited version flags
   * are all false.
   */
  private void checkStreamBoxes() {
    boolean fa;

    fa = true;
    for (int i = 0; i < 4; i++) {
      if (mode4M[i]) {
        boolean f = true;
        for (int j = 0; j < 31; j++) {
          if (tableStrm[i][j] != 0) {f = false; fa = false;}
        }
        if (f) selectStreamsSingle[i].setEnabled(true);
      }
    }
    if (fa && !Mux.oldBoardsAction && !ver2 && !ver1) selectStreams.setEnabled (true);
  }

  /**
   * Clears the selected rows of a 4M port from the cross-table and both tables, then recomputes
   * CAS and which combo boxes may be used again. Single-mode ports are ignored.
   */
  public void clearSelected () {
    int stm, ts;
    int port = selectedCol / 2;
    if (!mode4M[port]) return;
    for (int i = selectedMinRow; i <= selectedMaxRow; i++) {
      stm = tableStrm[port][i] - 1;
      ts = tableTS[port][i];
      if (stm > 0) {
        Mux.crossTable.clearIFdescription(stm, ts);
        Mux.crossTable.slots[stm][ts] = 0;
        Mux.crossTable.chans[stm][ts] = 0;
        tableStrm[port][i] = 0;
        tableTS[port][i] = 0;
      }
    }
    processCas();
    checkStreamBoxes();
  }

  public int getSelectedRange () {
    int port = selectedCol / 2;
    // -1 means the selection is not a 4M channel column; otherwise the number of selected rows
    // minus one.
    if (!mode4M[port]) return -1;
    if (selectedCol % 2 != colChan) return -1;
    return selectedMaxRow - selectedMinRow;
  }

  /**
   * ch is a board channel; processCas passes 0, 0 to drop a mapping another board took over.
   */
  public void setFromCross(int ch, int stm, int ts) {
    tableStrm[ch / 31][ch % 31] = stm;
    tableTS[ch / 31][ch % 31] = ts;
  }

  /**
   * Copies the first selected description into every selected row of the same column.
   */
  public void fillSelected () {
    Object o;
    if (selectedCol % 2 == 1) {
      o = table.getValueAt(selectedMinRow, selectedCol);
      for (int i = selectedMinRow; i <= selectedMaxRow; i++) {
          table.setValueAt(o, i, selectedCol);
      }
    }
  }

  public int getBoardId() {return boardId;}

  /**
   * Returns one sync source per enabled port, in port order, or null when none is on. Example
   * data: slot 2, port 0 gives (32 + 1)*256 + 0x18 = 8472; applyFunction compares it with the
   * value at 0xf68/0xf6b.
   */
  public IntStringClass[] getSync() {
    IntStringClass[] sb;
    int prt;
    int p = 0;

    for (int i = 0; i < 4; i++) if (portOn[i].isSelected()) p ++;
    if (p == 0) return null;
    sb = new IntStringClass[p];
    p = 0;
    for (int i = 0; i < 4; i++) {
      if (portOn[i].isSelected()) {
        prt = ((super.slotNum * 16) + (1 + i)) * 256 + 0x18;
        sb[p] = new IntStringClass(prt, "Slot " + Integer.toString (super.slotNum) + " P" + Integer.toString (i + 1));
        p++;
      }
    }
    return sb;
  }

  /**
   * Always four entries; port 3 on slot 2 gets id 16 + 3 = 19.
   */
  public IntStringClass[] getAlarmTypes() {
    IntStringClass[] sb = new IntStringClass[4];
    int prt;
    for (int i = 0; i < 4; i++) {
      prt = (super.slotNum - 1) * 16 + i;
      sb[i] = new IntStringClass (prt, "Slot " + Integer.toString (super.slotNum) + " P" + Integer.toString (i + 1));
    }
    return sb;
  }

  /**
   * Only sets cas flags, never clears them. 4M ports mark the pair streams their channels use, and
   * single ports with CAS mark their own stream.
   */
  public void setCasInCross() {
    boolean[] needed = new boolean[2];
    for (int i = 0; i < 4; i++) {
      if (mode4M[i]) {
        needed = isCASneeded(i, casOn[i].isSelected(), needed);
      }
    }
    for (int i = 0; i < 4; i++) {
      if (!mode4M[i] & casOn[i].isSelected()) {
        Mux.crossTable.cas[selectedStream[i] & 127] = true;
      }
    }
    for (int i = 0; i < 2; i++) if (needed[i]) Mux.crossTable.cas[selectedStrm * 2 + 4 + i] = true;
  }

  public void changeDescription (int ch, String des) {
    // Only empty or backtick-prefixed descriptions are replaced, so text typed by the user is
    // kept.
    String str = table.getValueAt(ch % 31, (ch / 31) * 2 + 1).toString().trim();
    if (str.length() == 0 || str.substring(0, 1).equalsIgnoreCase("`")) {
        table.setValueAt(des, ch % 31, (ch / 31) * 2 + 1);
    }
  }

  /**
   * Republishes this board's descriptions to the cross-table. Single ports publish all timeslots
   * of their stream (combo index + 5 is one-based, hence strm - 1). A 4M port publishes only
   * mapped channels, and any mapping locks its combo box and the couple box.
   */
  public void trackDescriptions() {
    boolean f;
    int strm, ts;
    for (int i = 0; i < 4; i++) {
      if (!mode4M[i]) {
        strm = selectStreamsSingle[i].getSelectedIndex() + 5;
        for (int j = 1; j < 32; j++) Mux.crossTable.putIFdescription (strm - 1, j);
      } else {
        f = false;
        for (int j = 0; j < 31; j++) {
          strm = tableStrm[i][j];
          ts = tableTS[i][j];
          if (strm != 0) {
            f = true;
            Mux.crossTable.putIFdescription (strm - 1, ts);
          }
        }
        if (f) {
          selectStreams.setEnabled(false);
          selectStreamsSingle[i].setEnabled(false);
        }
        processCas();
      }
    }
  }


  /**
   * Indexed by port with null for none. Single ports report their one-based stream when on; 4M
   * ports report their pair stream when remote control is on. Example: couple index 1, port 3
   * gives 2 + 5 + 1 = 8.
   */
  public StreamChoice[] getNFASstreams() {
    int strm;
    StreamChoice[] sb = new StreamChoice[4];

    for (int i = 0; i < 4; i++) {
      if (!mode4M[i]) {
        if (portOn[i].isSelected()) {
          strm = selectStreamsSingle[i].getSelectedIndex() + 5;
          sb[i] = new StreamChoice (strm, "Slot " + Integer.toString (super.slotNum) + " P" + Integer.toString (i + 1));
        } else {
          sb[i] = null;
        }
      } else {
        if (rmtCtrlOn[i].isSelected()) {
          strm = (selectStreams.getSelectedIndex() * 2) + 5 + (i % 2);
          sb[i] = new StreamChoice (strm, "Slot " + Integer.toString (super.slotNum) + " P" + Integer.toString (i + 1));
        } else {
          sb[i] = null;
        }
      }
    }
    return sb;
  }

  public String[] getIFParams (int ch) {
    String st;
    String[] param = new String[4];
    // Port is one-based but the channel is the zero-based row; automatic backtick descriptions
    // give an empty text.
    param[0] = Integer.toString (ch / 31 + 1);
    param[1] = Integer.toString (ch % 31);
    param[2] = portName[ch / 31].getText();
    param[3] = "";
    st = table.getValueAt(ch % 31, (ch / 31) * 2 + 1).toString();
    if (st.length() > 0 && !st.substring(0, 1).equalsIgnoreCase("`")) param[3] = st;
    return param;
  }

  void processRmtCtrl(int i) {
    int sl;
    // For 4M ports h is the pair stream matching the port's parity; otherwise it is the pair base
    // plus the port index.
    int h = selectStreams.getSelectedIndex() * 2 + 4;
    if (mode4M[i]) h += i % 2;
    else h += i;

    // A checked box is unchecked whenever the stream already has any nonzero owner, this port's
    // own code included. The entry is rewritten only when free or held by this port (slotNum*16 +
    // i, e.g. 50 for slot 3 port 2), so another port's claim is kept.
    if (rmtCtrlOn[i].isSelected() && Mux.crossTable.rmtCtrl[h] != 0) {
      rmtCtrlOn[i].setSelected(false);
    }

    sl = slotNum * 16 + i;
    if (Mux.crossTable.rmtCtrl[h] == 0 || Mux.crossTable.rmtCtrl[h] == sl) {
      Mux.crossTable.rmtCtrl[h] = (rmtCtrlOn[i].isSelected() ? sl : 0);
    }
    nfasCheck[i].setEnabled(rmtCtrlOn[i].isSelected());
    nfas[i].setEnabled(rmtCtrlOn[i].isSelected());
  }

  /**
   * Marks which stream of the pair a CAS-enabled, switched-on port uses. (stm % 2) ^ 1 maps
   * one-based odd streams to 0 and even to 1. The array is updated in place and returned.
   */
  boolean[] isCASneeded (int prt, boolean prtCAS, boolean[] needed) {
    int stm;
    if (prtCAS && portOn[prt].isSelected()) {
        for (int i = 0; i < 31; i++) {
            stm = tableStrm[prt][i];
            if (stm != 0) needed[(stm % 2) ^ 1] = true;
        }
        return needed;
    }
    return needed;
  }

  /**
   * Returns the port's own CAS choice OR'd with the cas flags of the pair streams its channels
   * use, so a port on a stream that already has CAS shows CAS checked. A port that is off returns
   * its own choice.
   */
  boolean isCASneededBack (int prt, boolean prtCAS) {
      int stm;
      boolean needed = prtCAS;
      if (portOn[prt].isSelected()) {
          for (int i = 0; i < 31; i++) {
              stm = tableStrm[prt][i];
              if (stm != 0) {
                needed |= Mux.crossTable.cas[selectedStrm * 2 + 4 + ((stm % 2) ^ 1)];
              }
          }
          return needed;
      }
      return needed;
  }


  /**
   * Recomputes CAS for the coupled pair. For each pair stream that needs it, timeslot 16 is
   * cleared in the cross-table, and a board holding that timeslot is told through setFromCross to
   * drop its mapping. Then the cas flags are rebuilt rack-wide and each 4M port's CAS box is
   * synchronised.
   */
  void processCas() {
    int strm;
    boolean[] needed = new boolean [2];

    selectedStrm = selectStreams.getSelectedIndex();
    displayStrmsInCrossTableSuper();
    strm = selectedStrm * 2 + 4;

    for (int i = 0; i < 4; i++) {
        if (mode4M[i]) {
            needed = isCASneeded(i, casOn[i].isSelected(), needed);
        }
    }

    for (int i = 0; i < 2; i++) {
        if (needed[i]) {
            Mux.crossTable.tables[i].changeSelection(16, 1, false, false);
            Mux.crossTable.clearTimeslots(i, true);
            if (Mux.crossTable.slots[strm + i][16] > 0) {
                // Slot numbers are one-based, so the rack button is at slot - 1; only Board4M
                // boards keep a channel map to clear.
                AnyBoard anyBoard = Rack.sButton[Mux.crossTable.slots[strm + i][16] - 1].anyBoard;
                if (anyBoard instanceof Board4M) {
                  ((Board4M)anyBoard).setFromCross(Mux.crossTable.chans[strm + i][16], 0, 0);
                }
                Mux.crossTable.slots[strm + i][16] = 0;
            }
        }
    }

    // Runs before the loop below, which reads Mux.crossTable.cas through isCASneededBack.
    Rack.setCasInCross();

    for (int i = 0; i < 4; i++) {
        if (mode4M[i]) {
            casOn[i].setSelected(isCASneededBack(i, casOn[i].isSelected()));
        }
    }

    Mux.crossTable.updateIFDescriptions();
  }
}
