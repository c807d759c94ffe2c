package common;

/** A number shown as a text in a combo box */
public class IntStringClass {
  int data;
  String text;

  public IntStringClass(int data, String text) {
    this.data = data;
    this.text = text;
  }

  public int getData() {return data;}

  public String toString() {return text;}
}
