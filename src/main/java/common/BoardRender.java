/*
 * Renderer for board tables: it shows numbers with one decimal and gives a tool tip in the columns
 * the model marks.
 */
package common;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** Board table cells: numbers with one decimal, tool tip where the model asks */
public class BoardRender extends DefaultTableCellRenderer {
  boolean number;

  public BoardRender(JTable table, int row, boolean number, boolean centred) {
    this.number = number;
    if (centred) setHorizontalAlignment(CENTER);
  }

  public Component getTableCellRendererComponent(JTable t, Object value,
      boolean sel, boolean focus, int row, int col) {
    // For example, 3.14159 is shown as "3.1"; non-numbers pass through as they are.
    if (number && value instanceof Number)
      value = String.format("%.1f", ((Number)value).doubleValue());
    super.getTableCellRendererComponent(t, value, sel, focus, row, col);
    String st = getText();
    // The cast requires an InterfaceTableModel. Empty text gets no tool tip.
    setToolTipText(((InterfaceTableModel)t.getModel()).isReturnToolTip(col) && st.length() > 0 ? st : null);
    return this;
  }
}
