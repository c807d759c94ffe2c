/*
 * A JButton holding a slot index, with 1-pixel margins and its text centred below any icon.
 */
package common;

import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.SwingConstants;

// One slot of the rack
public class SlotButton extends JButton {
  /**
   * The constructor leaves this null until it is assigned.
   */
  public AnyBoard anyBoard;
  public int slot;

  public SlotButton(int _slot) {
    slot = _slot;
    setMargin(new Insets(1, 1, 1, 1));
    setVerticalTextPosition(SwingConstants.BOTTOM);
    setHorizontalTextPosition(SwingConstants.CENTER);
  }
}
