/*
 * Receives the mux configuration and rebuilds the boards, as a job run under ProgressBar. Under
 * Mux.lock it opens a new command session for the cross table and reads the mux id. It then reads
 * 32 blocks of configuration memory, each retried up to 20 times, and loads the matching
 * description file when one exists. Board rebuilding then runs on the Swing thread. Failures set
 * endlessDone and a message, so the progress frame stays open on the error.
 */
package common;

import java.io.File;

import javax.swing.SwingUtilities;

public class Upload implements NeedProgress {

  /**
   * Stays 0 until a receive completes; 0 marks "not received".
   */
  public static int muxId = 0;

  public Upload() {
  }

  public int progressLenght() {
    return 32;
  }

  public String titleName() {
    return ("Receiving from Mux");
  }

  public void start() {
    int tries;
    int id = 0;
    Mux.crossTable.lcl = new LocalSession();
    synchronized(Mux.lock){
      CommonDeviceCommands cmd = new CommonDeviceCommands(Mux.crossTable.lcl);
      try {
        if (Mux.calledStationNum == 0) cmd.startLocalCommandSequence(true);
        else cmd.startRemoteCommandSequence(Mux.calledStationNum, Mux.txrxHDLC - 1, true);
        ExceptionMessage.clearmsg();
      }
      catch (CommunicationError ex) {
        ExceptionMessage.endlessDone = true;
        ExceptionMessage.msg(ex.toString());
        return;
      }
      tries = 20;
      do{
        try{
          short ans[] = Mux.crossTable.lcl.downloadCheck();
          // The byte at ans[4], XORed with Mux.xorId, is the low part and ans[5] is the high part:
          // 3 and 1 give (3^xorId)+256.
          id = (ans[4]^Mux.xorId) + 256*ans[5];
          ExceptionMessage.clearmsg();
          // Setting tries to 0 ends the retry loop after success.
          tries = 0;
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
      for (int i = 0; i < 32; i++) {
        if (ExceptionMessage.canceled) return;
        tries = 20;
        do{
          try{
            // Block i starts at i*128, e.g. block 3 at 384; the 32 blocks match progressLenght,
            // with one increment each.
            Mux.crossTable.lcl.ReadCfgMem(i*128, (short)127);
            tries=0;
            ExceptionMessage.clearmsg();
          }
          catch (CommunicationError ex2) {
            tries--;
            // A cancel during retries also ends the job, but it shows the error message.
            if ((tries==0)|(ExceptionMessage.canceled)){
              ExceptionMessage.endlessDone = true;
              ExceptionMessage.msg("Communication error");
              return;
            }
            ExceptionMessage.msg(ex2.toString() + " (Remain " + tries + " tries)");
          }
        }
        while(tries!=0);
        ProgressBar.incCurrent(1);
      }
      muxId = id;
      Mux.uploaded = true;
      Mux.descriptions = new Descriptions();
      // The description file is named from the mux id text with its first four characters dropped,
      // plus ".dsc".
      String filePathDescr = Mux.getMuxId(Mux.xorId).substring(4) + ".dsc";
      if (new File(filePathDescr).exists()) Mux.descriptions.readFromFile(filePathDescr);
    }
    // the boards are Swing panels: build them on the Swing thread
    try {
      // invokeAndWait lets the job finish only after the boards exist, so the progress frame
      // closes on a built rack.
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          Rack.reloadBoards();
        }
      });
    }
    catch (Exception ex) {
      ex.printStackTrace();
      muxId = 0; // the boards were not built: not received
      ExceptionMessage.endlessDone = true;
      ExceptionMessage.msg("Can not build the boards: " + ex.getCause());
    }
  }
}
