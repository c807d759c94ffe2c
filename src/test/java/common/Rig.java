package common;

import static org.junit.Assert.assertEquals;

import interfaces.AnalogUni;
import interfaces.E1x4Prt;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import stubs.MuxDevice;

/** The stand-in and the program, started once per JVM */
class Rig {
  static final String CFG = "../stubs/example.mcf", ALM = "../stubs/example.alm";
  static MuxDevice dev;

  /** starts once; then puts the device, the files and the shared state back */
  static void up() throws Exception {
    // dev doubles as the started flag. Mux.main connects to the device port on loopback with the
    // password.
    if (dev == null) {
      dev = new MuxDevice(0, "secret", CFG, ALM);
      dev.start();
      Mux.main(new String[] {InetAddress.getLoopbackAddress().getHostAddress() + ":" + dev.getPort(), "secret"});
    }
    // Every test starts from the example memory and alarms, with no output files, the right
    // password and port, and no tests set in the cross table.
    load(CFG, dev.mem);
    load(ALM, dev.alarm);
    new File("18.mcf").delete();
    new File("3412.dsc").delete();
    CommonDeviceCommands.password = "secret";
    LocalSession.port = dev.getPort();
    ExceptionMessage.canceled = false;
    Arrays.fill(Mux.alarmMem, (byte)0);
    for (int[] t : Mux.crossTable.tests) Arrays.fill(t, 0);
  }

  static byte[] load(String f, byte[] to) throws Exception {
    byte[] b = Files.readAllBytes(Paths.get(f));
    // Copies into the existing array, so every holder of it sees the new content; a file longer
    // than the array throws.
    System.arraycopy(b, 0, to, 0, b.length);
    return b;
  }

  /** Receive, from empty memory and no boards */
  static void receive() {
    // cfgMem, the boards and muxId are cleared first, so everything checked afterwards must come
    // from the device.
    Arrays.fill(Mux.cfgMem, (byte)0);
    Rack.reloadBoards();
    Upload.muxId = 0;
    new Upload().start();
    assertEquals("Receive", " ", msg());
  }

  static void send() {
    Rack.applyAll(0);
    new Download(0, 32, 128).start();
  }

  static String msg() {
    return ExceptionMessage.line.getText();
  }

  static E1x4Prt e1() {
    return (E1x4Prt)Rack.sButton[0].anyBoard;
  }

  static AnalogUni voice() {
    return (AnalogUni)Rack.sButton[1].anyBoard;
  }

  /** a package field of a board (package interfaces) */
  static Object get(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** waits up to 5 s for c */
  static boolean until(Callable<Boolean> c) throws Exception {
    // Polls 100 times, 50 ms apart. The final call gives the result, so a late success still
    // counts.
    for (int i = 0; i < 100 && !c.call(); i++) Thread.sleep(50);
    return c.call();
  }

  static Thread run(Runnable r) {
    Thread t = new Thread(r);
    t.start();
    return t;
  }

  /** stops a looping alarm thread */
  static void stop(Thread t) throws Exception {
    // canceled is the stop signal the loops poll; it is reset afterwards for the next test.
    ExceptionMessage.canceled = true;
    if (t != null) t.join(5000);
    ExceptionMessage.canceled = false;
  }

  /** clicks b as the user does, on the Swing thread, and closes the dialog it opens (up to 5 s) */
  static boolean clickAnswered(final AbstractButton b) throws Exception {
    // The click runs on the Swing thread, so a modal dialog it opens does not block this thread.
    SwingUtilities.invokeLater(() -> b.doClick());
    // Checks up to 100 times, 50 ms apart, for a showing dialog.
    for (int i = 0; i < 100; i++, Thread.sleep(50))
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing()) {
          w.dispose();
          SwingUtilities.invokeAndWait(() -> {}); // the click is over
          return true;
        }
    return false;
  }
}
