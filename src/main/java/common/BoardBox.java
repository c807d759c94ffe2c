package common;

import javax.swing.JComboBox;

/** Combo box that knows which port it serves */
public class BoardBox extends JComboBox {
  int id;

  public BoardBox(int id) {
    this.id = id;
  }

  public int getId() {return id;}
}
