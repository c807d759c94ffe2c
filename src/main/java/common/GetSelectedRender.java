package common;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/** E1 channel column in coupled mode: the channels a Connect will take */
public class GetSelectedRender extends DefaultTableCellRenderer {
  public Component getTableCellRendererComponent(JTable t, Object value,
      boolean sel, boolean focus, int row, int col) {
    setBackground(null);
    super.getTableCellRendererComponent(t, value, sel, focus, row, col);
    if (sel) setBackground(Color.yellow);
    return this;
  }
}
