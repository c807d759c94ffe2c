/*
 * Holds program-wide state as statics: the 4096-byte configuration image, the alarm memory, the
 * cross table, access flags and desktop handles. It also has byte helpers and the entry point.
 * main reads HOST:PORT, the password and an optional station and HDLC number, builds a frame with
 * a toolbar over a desktop pane, then creates the cross table and alarm panel before opening the
 * Rack panel. showPanel shows panels in internal frames, reusing the frame a panel already sits
 * in.
 */
package common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class Mux {
  public static byte[] cfgMem = new byte[4096], alarmMem = new byte[1024];
  public static CrossTable crossTable;
  public static ReceiveAlarms receiveAlarms;
  public static Descriptions descriptions = new Descriptions();
  public static final Object lock = new Object();
  public static int version = 0x0105;
  public static final int maxStreams = 16;
  public static boolean writeAccess, ignorePass, backupCfg, uploaded, oldBoardsAction;
  public static boolean peakMode = true, defaultSize = true;
  public static short xorId = 0;
  public static int calledStationNum, txrxHDLC;
  public static MuxImage muxImage = new MuxImage();
  public static Desktop desktop;
  public static JDesktopPane desktopPane;
  public static Dimension desktopFrameSize, screenSize;
  public static int fontHeight;
  public static Robot rb;

  private static About about;

  /**
   * The minor part always has two digits: 0x0105 gives "1.05" and 0x010C gives "1.12".
   */
  public static String versionToString(int v) {
    int lo = v & 0xff;
    return (v >> 8) + "." + (lo < 10 ? "0" : "") + lo;
  }

  /**
   * This undoes Java's signed bytes: (byte)0xF0, which is -16, gives 240.
   */
  public static int B2I(byte b) {
    return b & 0xff;
  }

  public static short B2S(byte b) {
    return (short) (b & 0xff);
  }

  // unit id as 8 hex digits; the last 4 name the .dsc file
  public static String getMuxId(short x) {
    // The bytes are taken in the order 3900, 3901, 3903, 3902, and only the last is XORed with x.
    int[] v = {cfgMem[3900], cfgMem[3901], cfgMem[3903], cfgMem[3902] ^ x};
    String s = "";
    for (int i = 0; i < 4; i++) {
      // OR-ing 0x100 and dropping the first character keeps a leading zero: 0x05 gives "05" and
      // not "5".
      s += Integer.toHexString(0x100 | (v[i] & 0xff)).substring(1);
    }
    return s;
  }

  public static String getStringFromCfg(int addr) {
    String s = "";
    // The text ends at the first zero byte or at the end of the image.
    for (int i = addr; i < 4096 && cfgMem[i] != 0; i++) {
      s += (char) B2I(cfgMem[i]);
    }
    return s;
  }

  public static void putChecksum() {
    int sum = 0;
    // All bytes except the last two are summed, and the sum is stored low byte first. A sum of
    // 0x1A2B puts 0x2B at 4094 and 0x1A at 4095.
    for (int i = 0; i < 4094; i++) {
      sum += B2I(cfgMem[i]);
    }
    cfgMem[4094] = (byte) sum;
    cfgMem[4095] = (byte) (sum >> 8);
  }

  public static void setEnDisabledAll(Component[] c, boolean on) {
    for (int i = 0; i < c.length; i++) {
      c[i].setEnabled(on);
      if (c[i] instanceof Container) {
        setEnDisabledAll(((Container) c[i]).getComponents(), on);
      }
    }
  }

  // shows the panel in its frame, making the frame the first time
  public static void showPanel(String title, JComponent panel) {
    // A panel already placed in a frame by an earlier call finds that frame here, so no new frame
    // is built.
    JInternalFrame f = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, panel);
    if (f == null) {
      f = new JInternalFrame(title, true, true);
      // Hiding instead of disposing keeps the frame, so the next call reuses it.
      f.setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
      f.getContentPane().add(panel);
      desktopPane.add(f);
      f.pack();
      // no bigger than the desktop
      f.setSize(Math.min(f.getWidth(), desktopPane.getWidth()),
                Math.min(f.getHeight(), desktopPane.getHeight()));
    }
    f.setVisible(true);
    try {
      f.setSelected(true);
    }
    catch (PropertyVetoException e) {
    }
    f.toFront();
    // A ConfigurationStart panel is restarted every time it is shown, not only the first time.
    if (panel instanceof ConfigurationStart) {
      ((ConfigurationStart) panel).start();
    }
  }

  private static void addButton(JToolBar bar, String name) {
    JButton b = new JButton(name);
    b.addActionListener(new Mux_toolBar_actionAdapter());
    bar.add(b);
  }

  public static void main(String[] args) {
    if (args.length < 2) {
      System.out.println("Usage: java -jar ecomux-configurator-1.0.jar HOST:PORT PASSWORD [STATION HDLC]");
      return;
    }
    // The split is at the last colon: "box:5000" gives host "box" and port 5000.
    int i = args[0].lastIndexOf(':');
    LocalSession.host = args[0].substring(0, i);
    LocalSession.port = Integer.parseInt(args[0].substring(i + 1));
    CommonDeviceCommands.password = args[1];
    // Station and HDLC are read only when both are given.
    if (args.length > 3) {
      calledStationNum = Integer.parseInt(args[2]);
      txrxHDLC = Integer.parseInt(args[3]);
    }
    screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    JLabel l = new JLabel();
    fontHeight = l.getFontMetrics(l.getFont()).getHeight();
    try {
      // If no Robot can be made, rb stays null.
      rb = new Robot();
    }
    catch (Exception e) {
      rb = null;
    }
    if (Desktop.isDesktopSupported()) desktop = Desktop.getDesktop();
    about = new About();

    JFrame frame = new JFrame("EcoMux");
    desktopPane = new JDesktopPane();
    JToolBar bar = new JToolBar();
    bar.setFloatable(false);
    addButton(bar, "Receive");
    addButton(bar, "Send");
    addButton(bar, "Alarms");
    addButton(bar, "Cross table");
    addButton(bar, "About");
    frame.getContentPane().add(bar, BorderLayout.NORTH);
    frame.getContentPane().add(desktopPane, BorderLayout.CENTER);
    frame.setSize(Math.min(1000, screenSize.width), Math.min(700, screenSize.height));
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setVisible(true);
    // The size is read after the frame is shown, when the pane has been laid out.
    desktopFrameSize = desktopPane.getSize();

    crossTable = new CrossTable();
    receiveAlarms = new ReceiveAlarms();
    showPanel("Rack", new Rack());
  }

  static class Mux_toolBar_actionAdapter implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      String st = e.getActionCommand();
      // Any command not matched below opens About.
      if (st.equals("Receive")) new ProgressBar(new Upload());
      else if (st.equals("Send")) Rack.sendAll(0);
      else if (st.equals("Alarms")) showPanel("Alarms", receiveAlarms);
      else if (st.equals("Cross table")) showPanel("Cross table", crossTable);
      else showPanel("About", about);
    }
  }
}
