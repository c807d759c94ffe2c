package common;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/** A changed description reaches the cross table */
public class AnyBoardTableModelListener implements TableModelListener {
  public void tableChanged(TableModelEvent e) {
    Mux.crossTable.updateIFDescriptions();
  }
}
