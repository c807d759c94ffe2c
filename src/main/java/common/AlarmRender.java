/*
 * Table cell renderer that centres alarm marks and colours each cell's background by the mark it
 * shows.
 */
package common;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Alarm cells: "!" and "X" red, "?" yellow */
public class AlarmRender extends DefaultTableCellRenderer {
  public AlarmRender(JTable table) {
    setHorizontalAlignment(CENTER);
  }

  public Component getTableCellRendererComponent(JTable t, Object value,
      boolean sel, boolean focus, int row, int col) {
    // The colour is set before calling super, so it becomes the unselected background. Selected
    // cells keep the selection colour, and null falls back to the table's own background.
    setBackground("?".equals(value) ? Color.yellow :
        "!".equals(value) || "X".equals(value) ? Color.red : null);
    return super.getTableCellRendererComponent(t, value, sel, focus, row, col);
  }
}
