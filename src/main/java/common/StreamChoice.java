/*
 * Pairs an int value with display text by passing both to IntStringClass.
 */
package common;

public class StreamChoice extends IntStringClass {
  public StreamChoice(int data, String text) {
    super(data, text);
  }
}
