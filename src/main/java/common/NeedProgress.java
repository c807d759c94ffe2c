/*
 * A job a progress display can run: its length, title and start.
 */
package common;

public interface NeedProgress {
  int progressLenght();
  String titleName();
  void start();
}
