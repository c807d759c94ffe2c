/*
 * MuxDevice: a stand-in for the EcoMux multiplexer, not the device. It answers
 * the configurator's link protocol from its own memory (4096 bytes of
 * configuration, 1024 of alarms) so the program can be tried without a mux.
 * Run: java stubs/MuxDevice.java PORT PASSWORD CFGFILE [ALARMFILE]
 * (a missing file gives zeros; only PASSWORD gives write access).
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

public class MuxDevice {
  public final byte[] mem = new byte[4096];
  public final byte[] alarm = new byte[1024];
  public final int[][][] codec = new int[15][3][256]; // slot, codec, register
  String password, alarmFile;
  ServerSocket server;
  boolean access; // from the last login, as on the one serial line it stands for
  Vector<Socket> conns = new Vector<Socket>();

  public MuxDevice(int port, String password, String cfgFile, String alarmFile) throws IOException {
    this.password = password;
    this.alarmFile = alarmFile;
    load(cfgFile, mem);
    load(alarmFile, alarm);
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  public int getPort() {
    return server.getLocalPort();
  }

  public void start() {
    Thread t = new Thread() {
      public void run() {
        accept();
      }
    };
    t.setDaemon(true);
    t.start();
  }

  public void stop() {
    close(server);
    Object[] a = conns.toArray();
    for (int i = 0; i < a.length; i++) close((Socket)a[i]);
  }

  void accept() {
    try {
      while (true) {
        final Socket s = server.accept();
        conns.add(s);
        Thread t = new Thread() {
          public void run() {
            serve(s);
          }
        };
        t.setDaemon(true);
        t.start();
      }
    }
    catch (IOException ex) {
    }
  }

  // One connection: request code, n, n shorts; reply status, n, n shorts
  void serve(Socket s) {
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
      while (true) {
        int code = in.readShort();
        short[] d = new short[in.readUnsignedShort()];
        for (int i = 0; i < d.length; i++) d[i] = in.readShort();
        short[] r = answer(code, d);
        out.writeShort(r[0]);
        out.writeShort(r.length - 1);
        for (int i = 1; i < r.length; i++) out.writeShort(r[i]);
        out.flush();
      }
    }
    catch (IOException ex) {
    }
    close(s);
    conns.remove(s);
  }

  // The reply to one request: [0] status, then its shorts
  synchronized short[] answer(int code, short[] d) {
    try {
      if (code == 1) {
        need(d.length >= 2);
        String p = "";
        for (int i = 2; i < d.length; i++) p += (char)d[i];
        access = p.equals(password);
        short own = (short)((u(mem[3902]) | u(mem[3903]) << 8) & 0x1ff);
        return new short[] {0, d[0] != 0 ? d[0] : own, (short)(access ? 1 : 0)};
      }
      if (code == 2) return new short[] {0, 0, 0, 0, 0, u(mem[3902]), u(mem[3903]), u(mem[3905]), u(mem[3906])};
      if (code == 3) {
        if (!access) return new short[] {1};
        int a = d[0], n = d[1] + 1;
        need(d.length == n + 2 && a >= 0 && n > 0 && a + n <= mem.length);
        for (int i = 0; i < n; i++) mem[a + i] = (byte)d[i + 2];
        return new short[] {0};
      }
      if (code == 4) return bytes(1, mem, d[0], d[1] + 1);
      need(code == 5);
      short[] r = new short[5];
      int c = d[0];
      if (c == 3) r = bytes(5, alarm, d[2] * 8, d[1] * 8);
      else if (c == 4) {
        need(d[1] == 14);
        load(alarmFile, alarm);
      }
      else if (c == 8) codec[d[1]][d[2]][d[3]] = d[4];
      else need(c == 1 || c == 5);
      r[1] = (short)c;
      r[2] = (short)(r.length - 5);
      return r;
    }
    catch (Exception ex) {
      return new short[] {2};
    }
  }

  // skip shorts, then n unsigned bytes of m from a
  static short[] bytes(int skip, byte[] m, int a, int n) {
    need(a >= 0 && n >= 0 && a + n <= m.length);
    short[] r = new short[skip + n];
    for (int i = 0; i < n; i++) r[skip + i] = u(m[a + i]);
    return r;
  }

  static void need(boolean ok) {
    if (!ok) throw new IllegalArgumentException();
  }

  static short u(byte b) {
    return (short)(b & 0xff);
  }

  static void load(String f, byte[] b) throws IOException {
    Arrays.fill(b, (byte)0);
    if (f == null || !new File(f).exists()) return;
    byte[] x = Files.readAllBytes(new File(f).toPath());
    System.arraycopy(x, 0, b, 0, Math.min(x.length, b.length));
  }

  static void close(java.io.Closeable c) {
    try {
      c.close();
    }
    catch (IOException ex) {
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 3) {
      System.out.println("usage: java stubs/MuxDevice.java PORT PASSWORD CFGFILE [ALARMFILE]");
      return;
    }
    MuxDevice m = new MuxDevice(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : null);
    System.out.println("MuxDevice stand-in on port " + m.getPort());
    m.accept();
  }
}
