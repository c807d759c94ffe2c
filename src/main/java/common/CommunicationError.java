/*
 * Checked error for a failed exchange; toString shows only the message, without the class name.
 */
package common;

public class CommunicationError extends Exception {
  public CommunicationError(String msg) {
    super(msg);
  }

  public String toString() {
    return getMessage();
  }
}
