/*
 * Text-field cell editor that refuses unparsable input and clamps the parsed number into min..max.
 */
package common;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/** Cell editor for a number kept within min..max */
public class DecimalEditor extends DefaultCellEditor {
  float min, max;

  public DecimalEditor(float min, float max) {
    super(new JTextField());
    this.min = min;
    this.max = max;
  }

  /**
   * Returning false keeps the editor open while the text is not a number.
   */
  public boolean stopCellEditing() {
    try {
      Float.parseFloat(super.getCellEditorValue().toString().trim());
    }
    catch (NumberFormatException ex) {
      return false;
    }
    return super.stopCellEditing();
  }

  public Object getCellEditorValue() {
    float f = Float.parseFloat(super.getCellEditorValue().toString().trim());
    // With min 0 and max 10, an input of "12.5" becomes 10.0 and "-3" becomes 0.0.
    return new Float(Math.max(min, Math.min(max, f)));
  }
}
