/*
 * Round-trip tests of the two board types against the test rig. Settings changed on a board must
 * survive applyAll and reloadBoards. An E1 port's stream choice must show up in the cross table,
 * and a coupled cross Connect must survive a send and receive with both sides in agreement.
 */
package common;

import static org.junit.Assert.*;

import interfaces.AnalogUni;
import interfaces.E1x4Prt;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.Before;
import org.junit.Test;

public class BoardsTest {
  @Before
  public void up() throws Exception {
    Rig.up();
  }

  @Test
  public void voice() throws Exception {
    Rig.receive();
    AnalogUni v = Rig.voice();
    v.channelType[0].setSelectedIndex(3);
    v.analogTable[0].setValueAt(-5f, 0, v.colTxLev);
    v.filter_tx[0].setValue(33);
    Rack.applyAll(0);
    // reloadBoards replaces the board objects, so the test fetches the voice board again before
    // checking.
    Rack.reloadBoards();
    v = Rig.voice();
    assertEquals(3, v.channelType[0].getSelectedIndex());
    assertEquals(-5, ((Number)v.analogTable[0].getValueAt(0, v.colTxLev)).doubleValue(), 0.05);
    assertEquals(33, ((Number)v.filter_tx[0].getValue()).intValue());
    final int reg = Integer.parseInt(v.bal_reg1[0].getText(), 16) + 1;
    ((JButton[][])Rig.get(v, "plus"))[0][0].doClick();
    // The click must raise codec register 0x32 to one above the value shown; until polls because
    // the command is sent asynchronously.
    assertTrue(Rig.until(() -> Rig.dev.codec[2][1][0x32] == reg));
  }

  @Test
  public void e1Single() throws Exception {
    Rig.receive();
    E1x4Prt e = Rig.e1();
    ((JComboBox[])Rig.get(e, "selectStreamsSingle"))[1].setSelectedIndex(5);
    ((JCheckBox[])Rig.get(e, "portOn"))[1].doClick();
    Rack.applyAll(0);
    Rack.reloadBoards();
    e = Rig.e1();
    assertEquals(5, ((JComboBox[])Rig.get(e, "selectStreamsSingle"))[1].getSelectedIndex());
    assertTrue(((JCheckBox[])Rig.get(e, "portOn"))[1].isSelected());
    assertEquals(1, Mux.crossTable.slots[9][1]);
    assertEquals(31, Mux.crossTable.chans[9][1]);
    // switched off, the port leaves its stream to the voice board
    ((JCheckBox[])Rig.get(e, "portOn"))[1].doClick();
    Rig.voice().selectStreams.setSelectedIndex(9);
    e.clearConnections();
    // After port 1 is switched off and the voice board takes stream index 9, clearing the E1
    // connections hands timeslot 1 to slot 2.
    assertEquals(2, Mux.crossTable.slots[9][1]);
  }

  @Test
  public void e1Coupled() throws Exception {
    Rig.receive();
    // Rows 3-4 of column 4 on the E1 board become the channel selection that connect reads from
    // slot 1.
    Rig.e1().table.setRowSelectionInterval(3, 4);
    Rig.e1().table.setColumnSelectionInterval(4, 4);
    Rack.slotWhereMadeSelection = 1;
    CrossTable c = Mux.crossTable;
    c.displayStream(0, 4);
    c.tables[0].setRowSelectionInterval(5, 6);
    c.popTable = 0;
    c.connect();
    Rig.send();
    Rig.receive();
    int[][] strm = (int[][])Rig.get(Rig.e1(), "tableStrm"), ts = (int[][])Rig.get(Rig.e1(), "tableTS");
    for (int i = 0; i < 2; i++) {
      assertEquals(1, c.slots[4][5 + i]);
      assertEquals(65 + i, c.chans[4][5 + i]);
      // The board records the stream 1-based (5 for cross stream index 4) and the cross timeslots
      // 5 and 6.
      assertEquals(5, strm[2][3 + i]);
      assertEquals(5 + i, ts[2][3 + i]);
    }
  }
}
