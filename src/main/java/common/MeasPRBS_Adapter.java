/*
 * Handles an action whose command is "OK" by restoring the measure control's colour, showing the
 * peak indicator when some test code calls for it, and, if the cross table accepts the
 * measurement, marking it sent and forwarding an "OK" to the alarm-receive adapter. Any other
 * outcome clears the sent flag.
 */
package common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MeasPRBS_Adapter implements ActionListener {

  public void actionPerformed(ActionEvent e) {
    ActionListener postAction = new ReceiveAlarms_jButton1_actionAdapter(Mux.
        receiveAlarms);
    String st = e.getActionCommand();
    if(st == "OK"){
      Mux.crossTable.meas.setBackground(Mux.crossTable.measColor);
      Mux.crossTable.peak.setVisible(false);
      // The labeled break leaves both loops at the first stream/slot whose test code is 2 or 9.
      // Visibility then follows Mux.peakMode; without a match the indicator stays hidden.
      measure:{
        for(int j = 0; j < Mux.maxStreams; j++) {
          for(int i = 0; i < 32 ; i++) {
            if (Mux.crossTable.tests[j][i] == 2 || Mux.crossTable.tests[j][i] == 9) {
              Mux.crossTable.peak.setVisible(Mux.peakMode);
              break measure;
            }
          }
        }
      }
    }
    // Mux.rb.delay(50) is called before the alarm adapter receives a synthetic "OK" event.
    if(st == "OK" && Mux.crossTable.checkForMeasure()){
      Mux.crossTable.sended = true;
         GetAlarms.resetAlarm = true;
         Mux.rb.delay(50);
         postAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
    }
    else{
      Mux.crossTable.sended = false;
    }
  }
}
