/*
 * Builds and drives the configuration panel for a two-channel analog voice interface board, on top
 * of the shared analog board panel. For each channel the user picks a line type, transmit and
 * receive levels in dB, CAS bit handling, three hex balance registers and two CAS filter values.
 * applyFunction packs these into the shared Mux.cfgMem image (20 bytes per channel from cfgBase +
 * 40, plus registers set through inherited helpers), and reloadFunction reads the same bytes back
 * into the widgets. The balance +/- buttons talk to the board directly through a background
 * Send2Codec thread that reuses or opens the session held in Mux.crossTable. The combo-box item
 * orders are the codes that apply and reload write and read, so they must stay in step.
 */
package interfaces;

import common.AlarmRender;
import common.AnalogBoardFix;
import common.BoardRender;
import common.CommonDeviceCommands;
import common.DecimalEditor;
import common.InterfaceTableModel;
import common.LocalSession;
import common.Mux;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;
import javax.swing.text.NumberFormatter;

/**
*  Board filling software support.<BR>
*  This module describes specific regions of board filling<BR>
*
*/
public class AnalogUni extends AnalogBoardFix
{
	/** Board name */
    public static final String boardName = "Voice I/F";
	
	/** Board identification number */
    public static final int boardId = 168;
	
	/** Board version */
    public static final int version = 0;
	
    /**
     * Per-channel two-digit hex fields for the three balance registers; applyFunction stores them
     * at offsets 7, 8 and 9 of the channel's 20-byte block.
     */
    public JFormattedTextField[] bal_reg1 = new JFormattedTextField[chNum];
    public JFormattedTextField[] bal_reg2 = new JFormattedTextField[chNum];
    public JFormattedTextField[] bal_reg3 = new JFormattedTextField[chNum];
    public JPanel[] balancePane = new JPanel[chNum];

    /**
     * Per-channel decimal fields for the two CAS filter values, limited by the constructor's
     * formatter to 0..255 and stored at offsets 15 (tx) and 16 (rx).
     */
    public JPanel[] filterPane = new JPanel[chNum];
    public JFormattedTextField[] filter_tx = new JFormattedTextField[chNum];
    public JFormattedTextField[] filter_rx = new JFormattedTextField[chNum];

    /**
     * Per-channel line type; its selected index is the type code stored at offset 14 and used by
     * every type switch in this class.
     */
    public JComboBox[] channelType = new JComboBox[chNum];

    /**
     * Indexed [register][channel]: row 0 steps bal_reg1, row 1 bal_reg2, row 2 bal_reg3.
     */
    JButton[][] plus = new JButton[3][chNum];
    JButton[][] minus = new JButton[3][chNum];

    /**
    * Class constructor.
    */
    public AnalogUni()
    {
    	// The column indices must match the column order of AnalogUniModel (TxLev, RxLev,
    	// Description), and the loop below builds widgets for exactly chNum channels.
    	super();
    	colDescription = 2;
    	colTxLev = 0;
    	colRxLev = 1;
    	chNum = 2;
		MaskFormatter hexFormat = null;
		try
		{
			// Two hex characters per balance field; the valid set also admits space, '-' and 'h'.
			hexFormat = new MaskFormatter("HH");
			hexFormat.setValidCharacters("0123456789abcdefABCDEF -h");
		}
		catch (ParseException exc){};
		NumberFormat decFormat = NumberFormat.getNumberInstance();
		NumberFormatter decFormatter = new NumberFormatter(decFormat);
		// Overwrite mode plus the 0..255 bounds let the filter fields accept only values that fit
		// the single byte written by applyFunction.
		decFormatter.setOverwriteMode(true);
		decFormatter.setFormat(decFormat);
		decFormatter.setMinimum(0);
		decFormatter.setMaximum(255);

    	// Builds each channel's type selector, balance row (+, field, - for each of the three
    	// registers) and filter row inside that channel's upper north panel.
    	for(int p=0; p < chNum; p++)
    	{
        	plus[0][p] = new JButton("+");
	       	plus[0][p].setMargin(new Insets(0, 0, 0, 0));
        	plus[1][p] = new JButton("+");
	       	plus[1][p].setMargin(new Insets(0, 0, 0, 0));
        	plus[2][p] = new JButton("+");
	       	plus[2][p].setMargin(new Insets(0, 0, 0, 0));
        	minus[0][p] = new JButton("- ");
	       	minus[0][p].setMargin(new Insets(0, 0, 0, 0));
        	minus[1][p] = new JButton("- ");
	       	minus[1][p].setMargin(new Insets(0, 0, 0, 0));
        	minus[2][p] = new JButton("- ");
	       	minus[2][p].setMargin(new Insets(0, 0, 0, 0));

	        // Item order is the stored type code: 0 off, 1 E&M 4W, 2 E&M 2W, 3 FXO, 4 FXS, 5 LB, 6
	        // dispatcher 2W, 7 dispatcher 4W.
	        channelType[p] = new JComboBox();
	        channelType[p].addItem("CHANNEL OFF");
	        channelType[p].addItem("E&M 4W");
	        channelType[p].addItem("E&M 2W");
	        channelType[p].addItem("FXO");
	        channelType[p].addItem("FXS");
	        channelType[p].addItem("LB");
	        channelType[p].addItem("DISPATCHER 2W");
	        channelType[p].addItem("DISPATCHER 4W");
	        channelType[p].addActionListener(new AnalogUni_ChannelType_actionAdapter(p));
	        upperNorthPanel[p].add(channelType[p]);

	        balancePane[p] = new JPanel();
	        balancePane[p].add(new JLabel("Balance reg:"));
			bal_reg1[p] = new JFormattedTextField(hexFormat);
			bal_reg1[p].setValue("DD");
			// Arguments are (channel, step, register number); register 1..3 selects the codec
			// command in the Send2Codec adapter.
			plus[0][p].addActionListener(new AnalogUni_Send2Codec_actionAdapter(p, 1, 1));
			balancePane[p].add(plus[0][p]);
			balancePane[p].add(bal_reg1[p]);
			minus[0][p].addActionListener(new AnalogUni_Send2Codec_actionAdapter(p, -1, 1));
			balancePane[p].add(minus[0][p]);
			plus[1][p].addActionListener(new AnalogUni_Send2Codec_actionAdapter(p, 1, 2));
			balancePane[p].add(plus[1][p]);
			bal_reg2[p] = new JFormattedTextField(hexFormat);
			bal_reg2[p].setValue("DD");
			balancePane[p].add(bal_reg2[p]);
			minus[1][p].addActionListener(new AnalogUni_Send2Codec_actionAdapter(p, -1, 2));
			balancePane[p].add(minus[1][p]);
			plus[2][p].addActionListener(new AnalogUni_Send2Codec_actionAdapter(p, 1, 3));
			balancePane[p].add(plus[2][p]);
			bal_reg3[p] = new JFormattedTextField(hexFormat);
			bal_reg3[p].setValue("DD");
			balancePane[p].add(bal_reg3[p]);
			minus[2][p].addActionListener(new AnalogUni_Send2Codec_actionAdapter(p, -1, 3));
			balancePane[p].add(minus[2][p]);
	        upperNorthPanel[p].add(balancePane[p]);

	        filterPane[p] = new JPanel();
	        filterPane[p].add(new JLabel("A-D CAS filter:"));
			filter_rx[p] = new JFormattedTextField(decFormat);
			filter_rx[p].setValue(0);
			filter_rx[p].setColumns(3);
			// The formatter factory replaces the plain number format given above, so the 0..255
			// limits apply while editing.
			filter_rx[p].setFormatterFactory(new DefaultFormatterFactory(decFormatter));
			filterPane[p].add(filter_rx[p]);
	        filterPane[p].add(new JLabel("  D-A CAS filter:"));
			filter_tx[p] = new JFormattedTextField(decFormat);
			filter_tx[p].setValue(0);
			filter_tx[p].setColumns(3);
			filter_tx[p].setFormatterFactory(new DefaultFormatterFactory(decFormatter));
			filterPane[p].add(filter_tx[p]);
	        upperNorthPanel[p].add(filterPane[p]);
    	}

		setMouseListener();
		setSelection();
		setLayout(new BorderLayout());
		add(northButtonPane, BorderLayout.NORTH);
		add(southButtonPane, BorderLayout.SOUTH);

		// Starts with every component of both channels' west and east panels disabled.
		Mux.setEnDisabledAll(upperWestPanel[0].getComponents(), false);
		Mux.setEnDisabledAll(upperEastPanel[0].getComponents(), false);
		Mux.setEnDisabledAll(upperWestPanel[1].getComponents(), false);
		Mux.setEnDisabledAll(upperEastPanel[1].getComponents(), false);
		setComponentsListener(getComponents());
    }

    /**
     * Gives each channel a one-row level/description table and fills the CAS selectors; the
     * signaling type selector and its pane are then taken off the screen again.
     */
    public void fillSignaling(){
        for(int p=0; p < chNum; p++){
        	analogTable[p].setModel(new AnalogUniModel(this));
			tableContainerCh[p].add(analogTable[p].getTableHeader(), BorderLayout.PAGE_START);
			tableContainerCh[p].add(analogTable[p], BorderLayout.CENTER);

            analogTable[p].getColumnModel().getColumn(colDescription).setPreferredWidth(180);
            analogTable[p].getColumnModel().getColumn(colTxLev).setPreferredWidth(45);
            analogTable[p].getColumnModel().getColumn(colRxLev).setPreferredWidth(45);
            // Initial level limits only; setLimits swaps these editors for per-type ranges once a
            // type is chosen or reloaded.
            analogTable[p].getColumnModel().getColumn(colTxLev).setCellEditor(new DecimalEditor(-18.4f, 9.2f));
            analogTable[p].getColumnModel().getColumn(colRxLev).setCellEditor(new DecimalEditor(-23.6f, 9.1f));
            analogTable[p].getColumnModel().getColumn(colDescription).setCellRenderer(new BoardRender(analogTable[p], 0, false, false));
            analogTable[p].getColumnModel().getColumn(colTxLev).setCellRenderer(new BoardRender(analogTable[p], 0, true, true));
            analogTable[p].getColumnModel().getColumn(colRxLev).setCellRenderer(new BoardRender(analogTable[p], 0, true, true));

	        // Index order matches the cases of setSignaling: 0 E&M, 1 exchange, 2 subscriber.
	        signalingType[p].addItem("CAS - E&M");
	        signalingType[p].addItem("CAS - Exchange");
	        signalingType[p].addItem("CAS - Subscriber");
	        signalingType[p].addItem("CAS - Other");

	        // Index order is the code applyFunction maps to CAS bits: a-bit 0 M, 1 "0", 2 "1", 3
	        // "d".
	        bitATx[p].addItem("M");
	        bitATx[p].addItem("0");
	        bitATx[p].addItem("1");
	        bitATx[p].addItem("d");
	        // b-bit order differs from the a-bit: 0 "1", 1 M, 2 "0", 3 "d"; applyFunction and
	        // reloadFunction rely on this order.
	        bitBTx[p].addItem("1");
	        bitBTx[p].addItem("M");
	        bitBTx[p].addItem("0");
	        bitBTx[p].addItem("d");
	        // Index 0 routes the a-bit to E, index 1 the b-bit; index 1 sets bit 0x4000 in the
	        // channel's CAS word.
	        bit1Rx[p].addItem("a-bit > E");
	        bit1Rx[p].addItem("b-bit > E");

            gnd2M[p].add(new JLabel("GND from M"));
            gnd2M[p].add(activ1bitTx[p]);
            gnd2E[p].add(new JLabel("GND to E"));
            gnd2E[p].add(activ1bitRx[p]);

            casBitsTx[p].add(new JLabel("a"));
            casBitsTx[p].add(bitATx[p]);
            casBitsTx[p].add(new JSeparator(JSeparator.VERTICAL));
            casBitsTx[p].add(new JLabel("   b"));
            casBitsTx[p].add(bitBTx[p]);
            casBitsTx[p].add(new JSeparator(JSeparator.VERTICAL));
            casBitsTx[p].add(new JLabel("   c"));
            casBitsTx[p].add(bitCTx[p]);
            casBitsTx[p].add(new JSeparator(JSeparator.VERTICAL));
            casBitsTx[p].add(new JLabel("   d"));
            casBitsTx[p].add(bitDTx[p]);
            casBitsRx[p].add(bit1Rx[p]);

            // The signaling type selector is filled above but removed from view here for this
            // board.
            casType[p].remove(signalingType[p]);
            upperNorthPanel[p].remove(casType[p]);
        }
    }

    /**
     * Presets the CAS selectors of channel p for a signaling type: 0 and 1 differ only in which
     * received bit drives E, 2 sends fixed a = "1" and b = M; any other type leaves the selectors
     * as they are.
     */
    public void setSignaling(int type, int p){
        switch(type){
            case 0: // E&M
                activ1bitTx[p].setSelectedIndex(0);
                activ1bitRx[p].setSelectedIndex(0);
                bitATx[p].setSelectedIndex(0);
                bitBTx[p].setSelectedIndex(0);
                bitCTx[p].setSelectedIndex(0);
                bitDTx[p].setSelectedIndex(0);
                bit1Rx[p].setSelectedIndex(0); // a-bit > E
                break;
            case 1: // Exchange
                activ1bitTx[p].setSelectedIndex(0);
                activ1bitRx[p].setSelectedIndex(0);
                bitATx[p].setSelectedIndex(0);
                bitBTx[p].setSelectedIndex(0);
                bitCTx[p].setSelectedIndex(0);
                bitDTx[p].setSelectedIndex(0);
                bit1Rx[p].setSelectedIndex(1); // b-bit > E
                break;
            case 2: // Subscriber
                activ1bitTx[p].setSelectedIndex(0);
                activ1bitRx[p].setSelectedIndex(0);
                bitATx[p].setSelectedIndex(2);
                bitBTx[p].setSelectedIndex(1);
                bitCTx[p].setSelectedIndex(0);
                bitDTx[p].setSelectedIndex(0);
                bit1Rx[p].setSelectedIndex(0); // a-bit > E
                break;
        }
    }

    /** Get board name
    *
    * @return board name
    */
    public String toString()
    {
        return boardName;
    }

    /** Get frame name with version
    *
    * @return frame name with version
    */
    public String getFrameName()
    {
    	String st;
        // Byte 0x21 of the board block holds a version number; zero gives plain "Voice I/F in", 3
        // gives "Voice I/F (ver. 3) in".
        if(Mux.cfgMem[cfgBase + 0x21] == 0){
            st = boardName + " in";
        }
        else {
            st = boardName + " (ver. " + Integer.toString(Mux.cfgMem[cfgBase + 0x21]) + ") in";
        }
    	return st;
    }

    /** Get form for system data. <BR>
    * Interface name = <i>User description</i>
    *
    * @param ch logical channel number
    *
    * @return system info string
    */
    public String getIFDescription(int ch)
    {
    	// ch is 1-based. The name is type, slot and either the user description or "Ch<n>" when
    	// the description is empty or starts with a backtick; for example FXS in slot 3, channel
    	// 2, empty description gives "FXS-S3-Ch2", description "Office" gives "FXS-S3-Office".
    	String st = channelType[ch-1].getSelectedItem()+"-S" + Integer.toString(slotNum);
    	String str = analogTable[ch-1].getValueAt(0, colDescription).toString();
    	if(str.length() <= 0 || str.substring(0, 1).equalsIgnoreCase("`"))
    		st = st.concat("-Ch"+Integer.toString(ch));
    	else
    		st += "-"+str;
        return st;
    }

    /** Get form for system data
    *
    * @return system info string
    */
    public String getBoardName()
    {
        return boardName;
    }

    /**
     * Writes the panel state into this board's block of Mux.cfgMem: board id, channel count,
     * per-channel gains, CAS word, balance, type and filter bytes, then the control, direction,
     * gain, time-slot and CAS registers through inherited setters.
     */
    public void applyFunction(int fromSlot)
    {
    	// The byte at offset 5 is incremented only when the request comes from this board's own
    	// slot; as a Java byte it wraps from 127 to -128.
    	if(fromSlot == slotNum)
    		Mux.cfgMem[cfgBase + 5]++;
    	Mux.cfgMem[cfgBase] = (byte)boardId;
    	Mux.cfgMem[cfgBase + 2] = 0;
		setCfgNumberOfChans(chNum);
    	int[] n = new int[chNum];
    	byte[] rx = new byte[chNum];
    	byte[] tx = new byte[chNum];
    	// start is kept in a field and reused by reloadFunction to locate the same per-channel
    	// blocks.
    	start = 40 + cfgBase;
		for(int p=0; p < chNum; p++)
		{
			Double dr = Double.valueOf(analogTable[p].getValueAt(0, colRxLev).toString());
			Double dt = Double.valueOf(analogTable[p].getValueAt(0, colTxLev).toString());
			// Each type subtracts its lowest level and counts 0.1 dB steps, adding 0.5 so the
			// truncation in byteValue rounds. E&M 4W Tx at 0 dB gives (0 + 14.9) / 0.1 + 0.5 =
			// 149.5, stored as step 149; the setLimits ranges span 25.4 dB, so every allowed level
			// gives steps 0..254.
			switch(channelType[p].getSelectedIndex()) // The table gives values in dB
			{
				case 1: // "E&M 4W"
					// Types 1, 6, 7 and off set bit 0x0100; reloadFunction hides the balance row
					// when this bit is set.
					n[p] |= 0x0100;
					dt = (dt + 14.9) / 0.1 + 0.5; 
					dr = (dr + 18.6) / 0.1 + 0.5;
					break;
				case 2: // "E&M 2W"
					dt = (dt + 16.1) / 0.1 + 0.5; 
					dr = (dr + 25.8) / 0.1 + 0.5;
					break;
				case 3: // "FXO"
					dt = (dt + 12.0) / 0.1 + 0.5; 
					dr = (dr + 29.9) / 0.1 + 0.5;
					break;
				case 4: // "FXS"
					dt = (dt + 14.0) / 0.1 + 0.5; 
					dr = (dr + 28.0) / 0.1 + 0.5;
					break;
				case 5: // "LB"
					dt = (dt + 16.1) / 0.1 + 0.5; 
					dr = (dr + 25.8) / 0.1 + 0.5;
					break;
				case 6: // "DISPATCHER 2W"
					n[p] |= 0x0100;
					dt = (dt + 20.1) / 0.1 + 0.5; 
					dr = (dr + 18.6) / 0.1 + 0.5;
					break;
				case 7: // "DISPATCHER 4W"
					n[p] |= 0x0100;
					dt = (dt + 14.9) / 0.1 + 0.5; 
					dr = (dr + 18.6) / 0.1 + 0.5;
					break;
				// For an off channel the dB values are not converted; the receive gain is zeroed
				// after the loop, the transmit value is stored as its raw truncation.
				default: // "CHANNEL OFF" 
					n[p] |= 0x0100;
					break;
			}
			rx[p] = dr.byteValue();
			tx[p] = dt.byteValue();
            // CAS word bits set below: 0x10 C, 0x20 D, 0x40 and 0x04 for a fixed a-bit, 0x80 and
            // 0x08 for the b-bit, 0x0400 for the "d" and b-bit M choices.
            int casP = 0; // CAS_Tx bits
			casP |= (bitCTx[p].getSelectedIndex() << 4); // C bit
			casP |= (bitDTx[p].getSelectedIndex() << 5); // D bit
			// a-bit "0" sets replace plus inverse (0x44), "1" sets replace only, "d" sets 0x0400;
			// M leaves both bits clear.
			switch(bitATx[p].getSelectedIndex())
			{
				case 1:
					casP |= 0x44; // replace + inverse
					break;
				case 2:
					casP |= 0x40; // replace
					casP &= 0xFB; // not inverse
					break;
				case 3:
		            n[p] |= 0x0400;
					casP &= 0xBB; // not replace + not inverse
					break;
				default:
					casP &= 0xBB; // not replace + not inverse
					break;
			}
			// b-bit "1" clears 0x08 and 0x80, "0" sets 0x08 with 0x80 clear, "d" sets 0x80, and M
			// sets 0x80 plus 0x0400.
			switch(bitBTx[p].getSelectedIndex())
			{
				case 0:
					casP &= 0x77;
					break;
				case 2:
					casP &= 0x7F;
					casP |= 0x08;
					break;
				case 3:
					casP |= 0x80;
					break;
				default:
					casP |= 0x80;
		            n[p] |= 0x0400;
					break;
			}
            if(activ1bitTx[p].getSelectedIndex() == 1)
				n[p] |= 0x02000; // GND from M
			// With the b-bit routed to E, the GND-to-E choice goes into bit 0 of the CAS word;
			// otherwise it sets bit 0x0800.
			if(bit1Rx[p].getSelectedIndex() == 1)
			{ // 2nd logic
				n[p] |= 0x04000;
				casP |= activ1bitRx[p].getSelectedIndex(); // GND to E
			}
			else
			{ // 1st logic
				if(activ1bitRx[p].getSelectedIndex() == 1)
		            n[p] |= 0x0800;
			}
			n[p] |= casP;

			// Balance fields are parsed as hex, so a field showing "eb" is stored as 0xEB.
			Mux.cfgMem[start + 7 + 20*p] = (byte)(Integer.parseInt(bal_reg1[p].getText(), 16) & 0xFF);
			Mux.cfgMem[start + 8 + 20*p] = (byte)(Integer.parseInt(bal_reg2[p].getText(), 16) & 0xFF);
			Mux.cfgMem[start + 9 + 20*p] = (byte)(Integer.parseInt(bal_reg3[p].getText(), 16) & 0xFF);
    	   	
        	Mux.cfgMem[start + 14 + 20*p] = (byte)channelType[p].getSelectedIndex();
			// Filter text is trimmed before parsing; the formatter keeps it within 0..255, and the
			// mask keeps the stored byte in range.
			Mux.cfgMem[start + 15 + 20*p] = (byte)(Integer.parseInt(filter_tx[p].getText().trim()) & 0xFF);
			Mux.cfgMem[start + 16 + 20*p] = (byte)(Integer.parseInt(filter_rx[p].getText().trim()) & 0xFF);
		}
    	// Clears the unconverted receive value of an off channel for both channels before it
    	// reaches the gain register.
    	rx[0] = channelType[0].getSelectedIndex() != 0 ? rx[0] : 0;
    	rx[1] = channelType[1].getSelectedIndex() != 0 ? rx[1] : 0;

		setCfgControlRegister();
    	setCfgDirectionRegister((byte)0x70);
		setCfgReceiveGainRegister(rx);
		setCfgTransmitGainRegister(tx);
		// Both directions use the same two time-slot bytes, one per channel.
		byte[] b = {(byte)0x80, (byte)0x81};
		setCfgReceiveTSRegister(b);
		setCfgTransmitTSRegister(b);
		setCfgCAS(n);
    }

    /**
     * Restores the widgets from the cfgMem image and the CAS words that applyFunction wrote,
     * decoding each field with the inverse of its encoding, then reapplies level limits and stored
     * descriptions.
     */
    public void reloadFunction()
    {
    	int[] n = getCfgCAS();

    	// The low seven bits of the first byte select the stream; a set top bit locks the
    	// selector.
    	selectStreams.setSelectedIndex(Mux.cfgMem[start]&0x7F);
	    if((Mux.cfgMem[start]&0xFF) > 127) selectStreams.setEnabled(false);

		boolean[] w4 = new boolean[chNum];
		for(int p=0; p < chNum; p++)
		{
	    	{
				// C and D come straight from bits 4 and 5.
				bitCTx[p].setSelectedIndex((n[p] >> 4) & 0x01);
				bitDTx[p].setSelectedIndex((n[p] >> 5) & 0x01);
				// With replace set, a clear inverse bit gives index 2 ("1") and a set one index 1
				// ("0"); without replace, 0x0400 picks "d", else M.
				if((n[p] & 0x0040) != 0) // replace
					bitATx[p].setSelectedIndex(2-((n[p] >> 2) & 0x01));
				else
				{
					if((n[p] & 0x0400) != 0)
                        bitATx[p].setSelectedIndex(3);
					else
						bitATx[p].setSelectedIndex(0);
				}
				// With 0x80 clear, bit 3 gives index 0 ("1") or 2 ("0"); with 0x80 set, a clear
				// 0x0400 picks "d", a set one picks M.
				if((n[p] & 0x0080) == 0)
					bitBTx[p].setSelectedIndex(2*((n[p] >> 3) & 0x01));
				else
				{
					if((n[p] & 0x0400) == 0)
						bitBTx[p].setSelectedIndex(3);
					else
						bitBTx[p].setSelectedIndex(1);
				}
				activ1bitTx[p].setSelectedIndex((n[p] >> 13) & 0x01);
				bit1Rx[p].setSelectedIndex((n[p] >> 14) & 0x01);
				// Mirrors applyFunction: in second-bit mode GND to E is bit 0, otherwise bit
				// 0x0800.
				if((n[p] & 0x4000) != 0) // second receive bit
					activ1bitRx[p].setSelectedIndex(n[p] & 0x01);
				else
					activ1bitRx[p].setSelectedIndex((n[p] >> 11) & 0x01);
			}
			int sig = 3;
			switch(sig)
			{
				case 0:
					signalingType[p].setSelectedIndex(0);
					break;
				case 0x0040:
					signalingType[p].setSelectedIndex(1);
					break;
				case 0xC004:
					signalingType[p].setSelectedIndex(2);
					break;
				default:
					signalingType[p].setSelectedIndex(3);
					break;
			}
			// 0x0100 marks the types that show no balance row, matching the channel-type
			// listener's rule of showing it only for types 2..5.
			w4[p] = (n[p] & 0x0100) == 0x0100;
			balancePane[p].setVisible(!w4[p]);
	    	String st = Integer.toHexString(Mux.cfgMem[start + 7 + 20*p] & 0xFF).trim();
	    	if(st.length() == 1) st = '0' + st;
	    	// A stored zero means unset, so each register falls back to its own default (EB, 24,
	    	// 3F); a one-digit value such as 0xA is shown as "0a".
	    	if(st.equals("00")) st = "EB";
			bal_reg1[p].setValue(st);
	    	st = Integer.toHexString(Mux.cfgMem[start + 8 + 20*p] & 0xFF).trim();
	    	if(st.length() == 1) st = '0' + st;
	    	if(st.equals("00")) st = "24";
			bal_reg2[p].setValue(st);
	    	st = Integer.toHexString(Mux.cfgMem[start + 9 + 20*p] & 0xFF).trim();
	    	if(st.length() == 1) st = '0' + st;
	    	if(st.equals("00")) st = "3F";
			bal_reg3[p].setValue(st);

			filter_tx[p].setValue(Mux.cfgMem[start + 15 + 20*p] & 0xFF);
			filter_rx[p].setValue(Mux.cfgMem[start + 16 + 20*p] & 0xFF);

			int type = Mux.cfgMem[start + 14 + 20*p];
			channelType[p].setSelectedIndex(type);
			// Offsets 5 and 6 hold the transmit and receive step counts; dividing by ten and
			// adding the type's lowest level gives dB again, so step 149 on E&M 4W Tx shows about
			// 0.0 dB.
			float ft = 0.00001f + Mux.B2I(Mux.cfgMem[start + 5 + 20*p]) / 10.0f; // Tx gain, in dB
			float fr = 0.00001f + Mux.B2I(Mux.cfgMem[start + 6 + 20*p]) / 10.0f; // Rx gain, in dB
			switch(type) // The table gives values in dB
			{
				case 1: // "E&M 4W"
					analogTable[p].setValueAt(-14.9 + ft, 0, colTxLev); 
					analogTable[p].setValueAt(-18.6 + fr, 0, colRxLev); 
					break;
				case 2: // "E&M 2W"
					analogTable[p].setValueAt(-16.1 + ft, 0, colTxLev); 
					analogTable[p].setValueAt(-25.8 + fr, 0, colRxLev); 
					break;
				case 3: // "FXO"
					analogTable[p].setValueAt(-12.0f + ft, 0, colTxLev); 
					analogTable[p].setValueAt(-29.9 + fr, 0, colRxLev); 
					break;
				case 4: // "FXS"
					analogTable[p].setValueAt(-14.0f + ft, 0, colTxLev); 
					analogTable[p].setValueAt(-28.0f + fr, 0, colRxLev); 
					break;
				case 5: // "LB"
					analogTable[p].setValueAt(-16.1 + ft, 0, colTxLev); 
					analogTable[p].setValueAt(-25.8 + fr, 0, colRxLev); 
					break;
				case 6: // "DISPATCHER 2W"
					analogTable[p].setValueAt(-20.1 + ft, 0, colTxLev); 
					analogTable[p].setValueAt(-18.6 + fr, 0, colRxLev); 
					break;
				case 7: // "DISPATCHER 4W"
					analogTable[p].setValueAt(-14.9 + ft, 0, colTxLev); 
					analogTable[p].setValueAt(-18.6 + fr, 0, colRxLev); 
					break;
				default: // "CHANNEL OFF" 
					analogTable[p].setValueAt(0, 0, colTxLev); 
					analogTable[p].setValueAt(0, 0, colRxLev); 
					break;
			}
			// Applies the type's editor ranges so later edits stay within what the stored byte can
			// encode.
			setLimits(p, type);
		}
		selectedStrm = Mux.cfgMem[start] & 0x7F;
    	connectIF(0);

		// Stored interface names are applied only when the description list for this slot belongs
		// to this board id, and only for channel indices below chNum.
		if(Mux.descriptions.boardId[slotNum-1] == boardId)
		{
			for(int i=0; i<Mux.descriptions.list[slotNum-1].size(); i++)
			{
				int p = Mux.descriptions.getIndex(slotNum-1, i);
				if(p < chNum)
					analogTable[p].setValueAt(Mux.descriptions.getName(slotNum-1, i), 0, colDescription);
			}
		}
    }

    /**
     * Replaces the level editors of channel p with the type's range, each 25.4 dB wide starting at
     * the offset used by applyFunction; for off and unknown types the previous editors stay.
     */
    void setLimits(int p, int type)
    {
		switch(type)
		{
			case 1: // "E&M 4W"
                analogTable[p].getColumnModel().getColumn(colTxLev).setCellEditor(new DecimalEditor(-14.9f, 10.5f));
                analogTable[p].getColumnModel().getColumn(colRxLev).setCellEditor(new DecimalEditor(-18.6f, 6.8f));
				break;
			case 2: // "E&M 2W"
                analogTable[p].getColumnModel().getColumn(colTxLev).setCellEditor(new DecimalEditor(-16.1f, 9.3f));
                analogTable[p].getColumnModel().getColumn(colRxLev).setCellEditor(new DecimalEditor(-25.8f, -0.4f));
				break;
			case 3: // "FXO"
                analogTable[p].getColumnModel().getColumn(colTxLev).setCellEditor(new DecimalEditor(-12.0f, 13.4f));
                analogTable[p].getColumnModel().getColumn(colRxLev).setCellEditor(new DecimalEditor(-29.9f, -4.5f));
				break;
			case 4: // "FXS"
                analogTable[p].getColumnModel().getColumn(colTxLev).setCellEditor(new DecimalEditor(-14.0f, 11.4f));
                analogTable[p].getColumnModel().getColumn(colRxLev).setCellEditor(new DecimalEditor(-28.0f, -2.6f));
				break;
			case 5: // "LB"
                analogTable[p].getColumnModel().getColumn(colTxLev).setCellEditor(new DecimalEditor(-16.1f, 9.3f));
                analogTable[p].getColumnModel().getColumn(colRxLev).setCellEditor(new DecimalEditor(-25.8f, -0.4f));
				break;
			case 6: // "DISPATCHER 2W"
                analogTable[p].getColumnModel().getColumn(colTxLev).setCellEditor(new DecimalEditor(-20.1f, 5.3f));
                analogTable[p].getColumnModel().getColumn(colRxLev).setCellEditor(new DecimalEditor(-18.6f, 6.8f));
				break;
			case 7: // "DISPATCHER 4W"
                analogTable[p].getColumnModel().getColumn(colTxLev).setCellEditor(new DecimalEditor(-14.9f, 10.5f));
                analogTable[p].getColumnModel().getColumn(colRxLev).setCellEditor(new DecimalEditor(-18.6f, 6.8f));
				break;
		}
    }

    /**
     * Shows the balance row only for E&M 2W, FXO, FXS and LB, and resets the level limits whenever
     * channel p's type changes.
     */
    class AnalogUni_ChannelType_actionAdapter implements ActionListener
	{
    	private int p;
        AnalogUni_ChannelType_actionAdapter(int p)
		{
    		this.p = p;
        }
        public void actionPerformed(ActionEvent e)
		{
        	int type = channelType[p].getSelectedIndex();
        	balancePane[p].setVisible(type > 1 && type < 6); 
			setLimits(p, type);
        }
    }

    /**
     * Steps one balance register of one channel by delta, shows the new value and sends it to the
     * codec on a background thread.
     */
    class AnalogUni_Send2Codec_actionAdapter implements ActionListener
	{
    	int codec;
    	int delta;
    	int reg;
        AnalogUni_Send2Codec_actionAdapter(int codec, int delta, int reg)
		{
    		this.codec = codec;
    		this.delta = delta;
    		this.reg = reg;
        }
        public void actionPerformed(ActionEvent e)
		{
        	short cmd;
        	short param;
        	int parami;
        	String st;
        	if(reg == 1)
			{
        		cmd = 0x32;
        		parami = Integer.parseInt(bal_reg1[codec].getText(), 16);
				parami += delta;
				// Wraps within one byte: "ff" + 1 becomes "00", "00" - 1 becomes "ff".
				parami = parami & 0xFF;
				st = Integer.toHexString(parami).trim();
		    	if(st.length() == 1) st = '0' + st;
				bal_reg1[codec].setValue(st);
				param = (short)(parami & 0xff); // Bal
        	}
        	else if(reg == 2)
			{
        		cmd = 0x3A;
        		parami = Integer.parseInt(bal_reg2[codec].getText(), 16);
				parami += delta;
				parami = parami & 0xFF;
				st = Integer.toHexString(parami).trim();
		    	if(st.length() == 1) st = '0' + st;
				bal_reg2[codec].setValue(st);
				param = (short)(parami & 0xff); // Bal
        	}
        	else if(reg == 3)
			{
        		cmd = 0x42;
        		parami = Integer.parseInt(bal_reg3[codec].getText(), 16);
				parami += delta;
				parami = parami & 0xFF;
				st = Integer.toHexString(parami).trim();
		    	if(st.length() == 1) st = '0' + st;
				bal_reg3[codec].setValue(st);
				param = (short)(parami & 0xff); // Bal
        	}
			else return;

			// Locks this channel's fields and every +/- button so only one codec write runs at a
			// time; Send2Codec unlocks them when it ends.
			bal_reg1[codec].setEditable(false);
			bal_reg2[codec].setEditable(false);
			bal_reg3[codec].setEditable(false);
    		for(int p=0; p<chNum; p++)
			{
    			for(int j=0; j<3; j++)
				{
					plus[j][p].setEnabled(false);
					minus[j][p].setEnabled(false);
				}
			}

            // The codec number sent is 1-based; Send2Codec subtracts one to find the fields again.
            Runnable o = new Send2Codec((short)slotNum, (short)(codec+1), cmd, param);
            Thread t = new Thread(o, "Send2Codec");
            t.start();
        }
    }

    /**
     * Sends one register write to a codec over the shared session, opening a local or remote
     * command sequence first if none exists, then restores the controls on the Swing thread.
     */
    class Send2Codec implements Runnable
    {
        short slot, codec;
        short cmd, param;
        short[] ans;
        int tries;
        int i;

        Send2Codec(short slot, short codec, short cmd, short param)
        {
            this.slot = slot;
            this.codec = codec;
            this.cmd = cmd;
            this.param = param;
        }

        public void run()
        {
          try
          {
    		System.out.println(("slot: " + slot + " codec: " + codec + " cmd: " + Integer.toHexString(cmd) + " data: " + Integer.toHexString(param)));
			// The session is created once and kept in Mux.crossTable.lcl; if starting the sequence
			// throws, the method returns before storing it, so the next press tries again.
			if(Mux.crossTable.lcl == null)
			{
				LocalSession lcl = new LocalSession();
				// This local shadows the cmd field only inside this block; the request below uses
				// the field.
				CommonDeviceCommands cmd = new CommonDeviceCommands(lcl);
				if(Mux.calledStationNum == 0)
				{ // local
					try
					{
						cmd.startLocalCommandSequence(true);
						tries = 0;
					}
					catch(Throwable ex)
					{
						System.out.println(ex);
						return;
					}
				}
				else
				{ // remote
					try
					{
						cmd.startRemoteCommandSequence(Mux.calledStationNum, Mux.txrxHDLC - 1, true);
						tries = 0;
					}
					catch(Throwable ex)
					{
						System.out.println(ex);
						return;
					}
				}
				Mux.crossTable.lcl = lcl; // kept once started
			}

			// Up to three attempts: each failure decrements tries and the third returns with ans
			// still null.
			tries = 3;
            do
            {
                try
				{
					// Requests on the shared session are serialized on Mux.lock.
					synchronized (Mux.lock)
					{
						ans = Mux.crossTable.lcl.higherLayer((short)8, new short[]{slot, codec, cmd, param});
					}
                	tries = 0;
                }
                catch(Throwable ex){
                    tries--;
                    if(tries == 0) return;
                }
            }while(tries != 0);
          }
          finally
          { // on the Swing thread, also when the codec was not reached
            // Runs for success, failure and early return alike, so the buttons and fields are
            // always re-enabled; a null answer shows the communication error.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
			bal_reg1[codec-1].setEditable(true);
			bal_reg2[codec-1].setEditable(true);
			bal_reg3[codec-1].setEditable(true);
    		for(int p=0; p<chNum; p++){
    			for(int j=0; j<3; j++){
					plus[j][p].setEnabled(true);
					minus[j][p].setEnabled(true);
				}
			}
			if(ans == null) JOptionPane.showMessageDialog(AnalogUni.this, "Communication error");
              }
            });
          }
        }
    }

    /**
     * The alarm model has four columns, so all four get the alarm renderer.
     */
    public void alarmInit()
	{
		alarmTable.setModel(new AlarmModel());
		for(int i = 0; i < 4; i++)
            alarmTable.getColumnModel().getColumn(i).setCellRenderer(new AlarmRender(alarmTable));
		alarmNorthButtonPane.add(alarmTable.getTableHeader(), BorderLayout.PAGE_START);
		alarmNorthButtonPane.add(alarmTable, BorderLayout.CENTER);
    }

    /**
     * Clears the three alarm columns for every channel, then sets "X" from this slot's 64-byte
     * block of Mux.alarmMem.
     */
    public void processAlarms()
	{
		if(!alarmNorthButtonPane.isVisible())
			alarmNorthButtonPane.setVisible(true);

		for(int i=0; i<3; i++) for(int j=0; j<chNum; j++) alarmTable.setValueAt("", j, i);

// M,E,(Data)
		int b = (slotNum-1)*64;
		// Channel 1 uses byte b, channel 2 byte b+1: bit 7 sets the A-D (M) column and bit 6 the
		// Detect column; for slot 2, b = 64.
		if(((Mux.alarmMem[b] >> 7) & 0x01) == 1)
		{ alarmTable.setValueAt("X", 0, 0); }
		if(((Mux.alarmMem[b+1] >> 7) & 0x01) == 1)
		{ alarmTable.setValueAt("X", 1, 0); }
		if(((Mux.alarmMem[b] >> 6) & 0x01) == 1)
		{ alarmTable.setValueAt("X", 0, 1); }
		if(((Mux.alarmMem[b+1] >> 6) & 0x01) == 1)
		{ alarmTable.setValueAt("X", 1, 1); }
		// The D-A (E) column for both channels comes from byte b+2: bit 7 for channel 1, bit 3 for
		// channel 2.
		if(((Mux.alarmMem[b+2] >> 7) & 0x01) == 1)
		{ alarmTable.setValueAt("X", 0, 2); }
		if(((Mux.alarmMem[b+2] >> 3) & 0x01) == 1)
		{ alarmTable.setValueAt("X", 1, 2); }
	}
	
    /** Get board Id
    *
    * @return board Id
    */
    public int getBoardId()
    {
        return boardId;
    }

    /** Get Board image
    *
    * @return board image
    */
    public ImageIcon getIcon()
    {
        return new ImageIcon("resources/AnalogUni.jpg");
    }
	
    /**
     * One row per channel: three alarm columns starting empty and the 1-based channel number.
     */
    class AlarmModel extends InterfaceTableModel
    {
        AlarmModel()
        {
            data = new Object[chNum][4];
            columnNames = new String[]{"A-D (M)", "Detect (d)", "D-A (E)", "Channels"};
			for(int i=0; i<chNum; i++)
			{
				data[i][0] = "";
				data[i][1] = "";
				data[i][2] = "";
				data[i][3] = i+1;
			}
        }
    }
    
    /**
     * Single-row table whose column order must match colTxLev = 0, colRxLev = 1 and colDescription
     * = 2 set in the constructor.
     */
    class AnalogUniModel extends InterfaceTableModel
    {
		AnalogUni parent;
        AnalogUniModel(AnalogUni _parent)
		{
			parent = _parent;
            columnNames = new String[]{"TxLev", "RxLev", "Description"};
            data = new Object [1][3];
            data[0][0] = new Float(0.0f);
            data[0][1] = new Float(0.0f);
            data[0][2] = "";
        }
        public boolean isReturnToolTip(int col)
        {
        	// Only the description column returns a tool tip.
        	if(col == parent.colDescription)
        		return true;
        	else
        		return false;
        }
        public boolean isCellEditable(int row, int col)
        { return true; }
    }
}
