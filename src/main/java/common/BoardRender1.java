/*
 * Renderer for an E1 description column: the port's row in tableStrm marks which channels are
 * joined.
 */
package common;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** E1 description column: channels joined to a timeslot get a light background */
public class BoardRender1 extends DefaultTableCellRenderer {
  int[][] tableStrm;
  int port;

  public BoardRender1(int[][] tableStrm, int port) {
    this.tableStrm = tableStrm;
    this.port = port;
  }

  public Component getTableCellRendererComponent(JTable t, Object value,
      boolean sel, boolean focus, int row, int col) {
    // The background is set before super, so it is the unselected colour: a joined row shows light
    // green unless selected, and null restores the table's background.
    setBackground(tableStrm[port][row] != 0 ? new Color(0xd8, 0xf0, 0xd8) : null);
    super.getTableCellRendererComponent(t, value, sel, focus, row, col);
    String st = getText();
    // Empty cells get no tool tip.
    setToolTipText(st.length() > 0 ? st : null);
    return this;
  }
}
