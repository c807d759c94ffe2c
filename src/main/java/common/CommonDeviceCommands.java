/*
 * Builds the session-start request (station, HDLC number, then the password one character per
 * short) and sets Mux.writeAccess from the reply.
 */
package common;

// Login to the local or a remote mux
public class CommonDeviceCommands {
  public static String password = "";
  LocalSession lcl;

  public CommonDeviceCommands(LocalSession lcl) {
    this.lcl = lcl;
  }

  public int startLocalCommandSequence(boolean fullAccess) throws CommunicationError {
    return startRemoteCommandSequence(0, 0, fullAccess);
  }

  public int startRemoteCommandSequence(int station, int hdlc, boolean fullAccess) throws CommunicationError {
    // Without full access the password is left out, so d holds only the two header shorts. A
    // two-letter password makes it four.
    int n = fullAccess ? password.length() : 0;
    short[] d = new short[n + 2];
    d[0] = (short)station;
    d[1] = (short)hdlc;
    for (int i = 0; i < n; i++) d[i + 2] = (short)password.charAt(i);
    short[] ans = LocalSession.request((short)1, d);
    // Write access is granted only when the second reply short is 1. The first reply short is
    // returned to the caller.
    Mux.writeAccess = ans[1] == 1;
    return ans[0];
  }
}
