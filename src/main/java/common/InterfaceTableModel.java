package common;

import javax.swing.table.AbstractTableModel;

/** Table model of the boards: subclasses fill data and columnNames */
public class InterfaceTableModel extends AbstractTableModel {
  public Object[][] data;
  public String[] columnNames;

  public int getRowCount() {return data.length;}

  public int getColumnCount() {return columnNames.length;}

  public String getColumnName(int col) {return columnNames[col];}

  public Object getValueAt(int row, int col) {return data[row][col];}

  public void setValueAt(Object value, int row, int col) {
    data[row][col] = value;
    fireTableCellUpdated(row, col);
  }

  public boolean isCellEditable(int row, int col) {return false;}

  /** true when the column's cells show their text as tool tip */
  public boolean isReturnToolTip(int col) {return false;}
}
