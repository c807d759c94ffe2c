package common;

import javax.swing.JLabel;

public class ExceptionMessage {
  public static boolean endlessDone, canceled;
  // the one message line; the frame that runs a job adds it to itself
  public static JLabel line = new JLabel(" ");

  public static void msg(String s) {
    line.setText(s);
  }

  public static void clearmsg() {
    line.setText(" ");
  }
}
