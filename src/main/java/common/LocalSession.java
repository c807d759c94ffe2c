/*
 * Sends framed requests over one lazily opened TCP socket shared by all callers. request writes a
 * code, a count and that many shorts, then reads a status, a count and the reply shorts. On I/O
 * errors, timeouts and a nonzero status it closes the socket, so the next request reconnects. The
 * instance methods wrap request with codes 2 to 5 for a download check, writing and reading
 * configuration memory, and higher-layer commands.
 */
package common;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

// The link to the mux: one TCP connection for the whole program
public class LocalSession {
  public static String host;
  public static int port;
  public static int timeoutDelay = 1000;
  static Socket socket;
  static DataInputStream in;
  static DataOutputStream out;

  public LocalSession() {
  }

  // One request/reply pair; returns the reply's shorts
  static synchronized short[] request(short code, short[] data) throws CommunicationError {
    try {
      if (socket == null) {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeoutDelay);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      }
      // The timeout is applied on every call, so a changed timeoutDelay also takes effect on an
      // already open socket.
      socket.setSoTimeout(timeoutDelay);
      out.writeShort(code);
      out.writeShort(data.length);
      for (int i = 0; i < data.length; i++) out.writeShort(data[i]);
      // The flush is needed because output goes through a buffer.
      out.flush();
      short status = in.readShort();
      short[] ans = new short[in.readShort()];
      for (int i = 0; i < ans.length; i++) ans[i] = in.readShort();
      // The reply body is read fully before the status is checked.
      if (status != 0) {
        close();
        throw new CommunicationError("Communication error: status " + status);
      }
      return ans;
    }
    catch (SocketTimeoutException ex) {
      close();
      throw new CommunicationError("Communication error: timeout");
    }
    catch (IOException ex) {
      close();
      throw new CommunicationError("Communication error: " + ex.getMessage());
    }
  }

  static void close() {
    try {
      if (socket != null) socket.close();
    }
    catch (IOException ex) {
    }
    socket = null;
  }

  public short[] downloadCheck() throws CommunicationError {
    return request((short)2, new short[0]);
  }

  public void SendCfgMem(int addr, short len) throws CommunicationError {
    // d holds addr, len and len+1 data bytes. With addr 0x800 and len 3, bytes 0x800 to 0x803 are
    // sent and d has 6 entries.
    short[] d = new short[len + 3];
    d[0] = (short)addr;
    d[1] = len;
    for (int i = 0; i <= len; i++) d[i + 2] = Mux.B2S(Mux.cfgMem[addr + i]);
    request((short)3, d);
  }

  public void ReadCfgMem(int addr, short len) throws CommunicationError {
    short[] ans = request((short)4, new short[] {(short)addr, len});
    // The low 8 bits of each of the first len+1 reply shorts are stored back from addr on.
    for (int i = 0; i <= len; i++) Mux.cfgMem[addr + i] = (byte)ans[i];
  }

  public short[] higherLayer(short cmd, short[] params) throws CommunicationError {
    // A null params sends only the command short.
    int n = params == null ? 0 : params.length;
    short[] d = new short[n + 1];
    d[0] = cmd;
    for (int i = 0; i < n; i++) d[i + 1] = params[i];
    return request((short)5, d);
  }
}
