/*
 * The constructor opens a local or remote command sequence and checks the device id against
 * Upload.muxId. It then polls alarms forever, leaving only on cancel, on an id mismatch, or after
 * 20 consecutive communication failures. Each poll sends higher layer command 3 with the
 * parameters from alarmInterface, copies the reply into Mux.alarmMem and calls processAlarms. When
 * the static resetAlarm flag is set and write access is granted, the poll first sends command 4
 * with 14. Mux.lock is held per command, not across the loop.
 */
package common;

public class GetAlarms {

  AlarmInterface alarmInterface;
  /**
   * Cleared before command 4 is sent, so one request produces at most one reset attempt even if
   * the send fails.
   */
  static boolean resetAlarm = false;

  int selfStationNumber;

  public GetAlarms(AlarmInterface _alarmInterface) {
    alarmInterface = _alarmInterface;
    Mux.crossTable.lcl = new LocalSession();
    int tries = 0;
    CommonDeviceCommands cmd = new CommonDeviceCommands(Mux.crossTable.lcl);
    if (Mux.calledStationNum == 0) try {
      selfStationNumber = cmd.startLocalCommandSequence(true);
      ExceptionMessage.clearmsg();
    }
    catch (CommunicationError ex) {
      if (ExceptionMessage.canceled) return;
      ExceptionMessage.msg(ex.toString());
      return;
    }
    else try {
      selfStationNumber = cmd.startRemoteCommandSequence(Mux.calledStationNum, Mux.txrxHDLC - 1, true);
      ExceptionMessage.clearmsg();
    }
    catch (CommunicationError ex) {
      if (ExceptionMessage.canceled) return;
      ExceptionMessage.msg(ex.toString());
      return;
    }
    tries = 20;
    do{
      try{
        short ans[] = Mux.crossTable.lcl.downloadCheck();
        // The id is stored in Download.muxId, so a later Download sees the value from this check.
        Download.muxId = (ans[4]^Mux.xorId) + 256*ans[5];
        ExceptionMessage.clearmsg();
        tries = 0;
        if (!(Download.muxId == Upload.muxId) & !Mux.ignorePass){
          ExceptionMessage.endlessDone = true;
          if ((Download.muxId^255) != Upload.muxId)ExceptionMessage.msg("Receive configuration before view alarms!");
          else {
            if (Mux.backupCfg) ExceptionMessage.msg("Configuration was changed to MAIN. Upload MAIN configuration at first!");
            else ExceptionMessage.msg("Configuration was changed to BACKUP. Upload BACKUP configuration at first!");
          }

          return;
        }
      }
      catch (CommunicationError ex2) {
        tries--;
        if (tries==0){
          ExceptionMessage.endlessDone = true;
          ExceptionMessage.msg("Communication error");
          return;
        }
        ExceptionMessage.msg(ex2.toString() + " (Remain " + tries + " tries)");
      }
     }
    while(tries!=0);
    // Now - main cyclic loop
    short[] params = alarmInterface.getParam();
    do{
      tries = 20;
      do{
        if (ExceptionMessage.canceled) return;
        try {
            if (resetAlarm) {
              resetAlarm = false;
              if (Mux.writeAccess) {
                synchronized(Mux.lock){
                  Mux.crossTable.lcl.higherLayer((short)4, new short[] {14});
                }
              }
            }
          short ans[];
          synchronized(Mux.lock){
            ans = Mux.crossTable.lcl.higherLayer((short)3, params);
          }
          // Copies params[0]*8 reply values from ans[4] onward to alarmMem at offset params[1]*8:
          // params {2,3} fills alarmMem[24..39] from ans[4..19], each short truncated to a byte.
          for(int j = 0; j < params[0]*8; j++){
            Mux.alarmMem[j + params[1]*8] = (byte)ans[j + 4];
          }
          ExceptionMessage.clearmsg();
          tries = 0;
          alarmInterface.processAlarms();
        }
        catch (CommunicationError ex2) {
          tries--;
          if (tries == 0) {
            ExceptionMessage.msg("Communication error");
            return;
          }
          // Alarms are hidden after each failed poll, before the next retry.
          alarmInterface.hideAlarms();
          ExceptionMessage.msg(ex2.toString() + " (Remain " + tries + " tries)");
        }
      }
      while (tries != 0);
    }
    while (true);

  }
}
