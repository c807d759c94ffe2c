package common;

/** A board whose channels the cross table joins one by one */
public interface Board4M {
  void setFromCross(int ch, int stm, int ts);
  int getSelectedRange();
  int getIfBoardChannel(int i);
}
