/*
 * Sends the configuration in Mux.cfgMem to the device block by block while holding Mux.lock. It
 * opens a local or remote command sequence and confirms write access. It then compares the
 * device's answer with two config bytes and with Upload's id, stamps the checksum and version, and
 * sends each block with retries, advancing ProgressBar once per block. Finally it issues higher
 * layer command 1 and may save the cfg and description files. Each failure sets
 * ExceptionMessage.endlessDone, posts a message and returns.
 */
package common;

public class Download implements NeedProgress {
  int startAddr;
  int numBlocks;
  int blockLenght;
  int selfStationNumber;

  public static int muxId = 0;

  public Download(int _startAddr, int _numBlocks, int _blockLenght) {
    startAddr = _startAddr;
    numBlocks = _numBlocks;
    blockLenght = _blockLenght;
  }

  public int progressLenght() {
    return numBlocks;
  }

  public String titleName() {
    return ("Sending to Mux");
  }

  public void start() {
    int tries;
    Mux.crossTable.lcl = new LocalSession();
    synchronized(Mux.lock){
      CommonDeviceCommands cmd = new CommonDeviceCommands(Mux.crossTable.lcl);
      if (Mux.calledStationNum == 0) try {
        selfStationNumber = cmd.startLocalCommandSequence(true);
        ExceptionMessage.clearmsg();
        tries=0;
      }
      catch (CommunicationError ex) {
        ExceptionMessage.endlessDone = true;
        ExceptionMessage.msg(ex.toString());
        return;
      }
      else try {
        selfStationNumber = cmd.startRemoteCommandSequence(Mux.calledStationNum, Mux.txrxHDLC - 1, true);
        ExceptionMessage.clearmsg();
        tries=0;
      }
      catch (CommunicationError ex) {
        ExceptionMessage.endlessDone = true;
        ExceptionMessage.msg(ex.toString());
        return;
      }
      if (!Mux.writeAccess){
        ExceptionMessage.endlessDone = true;
        ExceptionMessage.msg("This function requires full access password");
        return;
      }
      // Each retry loop allows 20 attempts: success sets tries to 0 to leave, each
      // CommunicationError counts down, and the run aborts at 0.
      tries = 20;
      do{
        try{
          short ans[] = Mux.crossTable.lcl.downloadCheck();
          ExceptionMessage.clearmsg();
          // Non-short-circuit operators evaluate both comparisons; the send is refused when either
          // byte differs unless ignorePass is set.
          if ((
              (ans[6] != Mux.B2S(Mux.cfgMem[3905])) |
              (ans[7] != Mux.B2S(Mux.cfgMem[3906]))
              ) &
              !Mux.ignorePass){
            ExceptionMessage.endlessDone = true;
            ExceptionMessage.msg("Trying to send invalid configuration!");
            return;
          }
          // The low byte is unmasked by xorId and the high byte is taken as is: ans[4]=0x12,
          // xorId=0x10, ans[5]=1 gives 2 + 256 = 258.
          muxId = (ans[4]^Mux.xorId) + 256*ans[5];
          if (!(muxId == Upload.muxId) & !Mux.ignorePass){
            ExceptionMessage.endlessDone = true;
            // XOR with 255 flips only the low byte, so 258 becomes 509; a match there is reported
            // as a main/backup switch, not a stale upload.
            if ((muxId^255) == Upload.muxId){
              if (Mux.backupCfg) ExceptionMessage.msg("Configuration was changed to MAIN. Upload MAIN configuration at first!");
              else ExceptionMessage.msg("Configuration was changed to BACKUP. Upload BACKUP configuration at first!");
            }
            else{
              ExceptionMessage.msg("Receive old configuration before Send new configuration!");
            }
            return;
          }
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
      Mux.putChecksum();
      Mux.cfgMem[3908] = (byte)(Mux.version & 0xff);
      Mux.cfgMem[3909] = (byte)((Mux.version >> 8) & 0xff);
      for (int i = 0; i < numBlocks; i++) {
        if (ExceptionMessage.canceled) return;
        // Blocks are contiguous: start 0, length 128 and i=3 give address 384, and the length is
        // passed minus one, 127 here.
        int addr = startAddr + i * blockLenght;
        tries = 20;
        do{
          try{
            Mux.crossTable.lcl.SendCfgMem(addr,(short)(blockLenght-1));
            tries=0;
            ExceptionMessage.clearmsg();
          }
          catch (CommunicationError ex2) {
            tries--;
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
      tries = 20;
      do{
        try{
          // The static timeout is set to 3000 before command 1 and is not restored, so later
          // LocalSession calls keep it.
          LocalSession.timeoutDelay = 3000;
          Mux.crossTable.lcl.higherLayer((short)1,null);
          ExceptionMessage.clearmsg();
          tries=0;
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
      Rack.makeNewDevice = false;
      String s;
      if(Mux.backupCfg) s = "b";
      else s = "";
      // Files are written only after a full send from address 0 of more than 30 blocks of 128, or
      // when Mux.uploaded is set.
      if ((startAddr == 0 & numBlocks > 30 & blockLenght == 128) || Mux.uploaded){
        String filePathDescr = Mux.getMuxId(Mux.xorId).substring(4) + ".dsc";
        // Masking keeps the low nine bits of the station number, so 0x305 becomes 261 and a backup
        // config is saved as 261b.mcf.
        String filePathCfg = Integer.toString(selfStationNumber & 0x1ff) + s + ".mcf";
        Mux.putChecksum();
        Mux.descriptions.writeCfgFile(filePathCfg);
        Mux.descriptions.writeToFile(filePathDescr,false);
      }
    }
  }
}
