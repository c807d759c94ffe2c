/*
 * Builds a vertically stacked information panel with two icon labels, a years label and three
 * buttons: one opens the system browser, one opens the mail client, and one shows a dialog of
 * device details read from Mux.cfgMem. The browser and mail buttons are enabled once, in the
 * constructor, depending on what Mux.desktop supports. The device button is re-evaluated on each
 * start() call from Upload.muxId. The button listeners are inner classes, so they reach the
 * panel's fields and the shared Mux state directly.
 */
package common;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class About extends JPanel implements ConfigurationStart {

  /**
   * Kept as fields, unlike the labels, so the constructor and start() can toggle their enabled
   * state after creation.
   */
  JButton lb4;
  JButton lb5;
  JButton lb6;

  /**
   * Static, so every new About instance overwrites it with this class's loader.
   */
  static ClassLoader cl;

  public About() {
    cl = this.getClass().getClassLoader();

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(Box.createVerticalStrut(3));

    JLabel lb1 = new JLabel("Example Devices Ltd.",
                            Mux.muxImage.loadResources("resources/res2.r"),
                            SwingConstants.CENTER);
    lb1.setFont(new Font(null, Font.BOLD, 18));
    lb1.setAlignmentX(Component.CENTER_ALIGNMENT);
    add(lb1);

    add(Box.createVerticalStrut(20));

    JLabel lb2 = new JLabel("EcoMux ver. " + Mux.versionToString(Mux.version),
                            Mux.muxImage.loadResources("resources/res1.r"),
                            SwingConstants.CENTER);
    lb2.setFont(new Font(null, Font.PLAIN, 14));
    lb2.setAlignmentX(Component.CENTER_ALIGNMENT);
    add(lb2);

    add(Box.createVerticalStrut(3));

    JLabel lb3 = new JLabel("2006-2015");
    lb3.setFont(new Font(null, Font.PLAIN, 12));
    lb3.setAlignmentX(Component.CENTER_ALIGNMENT);
    add(Box.createVerticalStrut(3));
    add(lb3);

    lb4 = new JButton("www.vendor.example");
    lb4.addActionListener(new About_URL_actionAdapter());
    lb4.setMargin(new Insets(1, 1, 1, 1));
    lb4.setFont(new Font(null, Font.PLAIN, 12));
    lb4.setAlignmentX(Component.CENTER_ALIGNMENT);
    add(Box.createVerticalStrut(10));
    // Starts disabled; it is re-enabled further down only when Mux.desktop is non-null and
    // supports BROWSE, so the listener's call on Mux.desktop is reachable only in that case.
    lb4.setEnabled(false);
    add(lb4);

    lb5 = new JButton("support@vendor.example");
    lb5.addActionListener(new About_Mail_actionAdapter());
    lb5.setMargin(new Insets(1, 1, 1, 1));
    lb5.setFont(new Font(null, Font.PLAIN, 12));
    lb5.setAlignmentX(Component.CENTER_ALIGNMENT);
    add(Box.createVerticalStrut(5));
    lb5.setEnabled(false);
    add(lb5);

    lb6 = new JButton("Device Info");
    lb6.addActionListener(new About_Device_actionAdapter());
    lb6.setMargin(new Insets(1, 1, 1, 1));
    lb6.setFont(new Font(null, Font.PLAIN, 12));
    lb6.setAlignmentX(Component.CENTER_ALIGNMENT);
    add(Box.createVerticalStrut(5));
    add(lb6);

    // A null Mux.desktop leaves both link buttons disabled.
    if (Mux.desktop != null) {
      if (Mux.desktop.isSupported(Desktop.Action.BROWSE)) {
        lb4.setEnabled(true);
      }
      if (Mux.desktop.isSupported(Desktop.Action.MAIL)) {
        lb5.setEnabled(true);
      }
    }
  }

  /**
   * Zero in Upload.muxId disables the device-info button; any other value enables it.
   */
  public void start(){
    if (Upload.muxId == 0) lb6.setEnabled(false);
    else lb6.setEnabled(true);
  }


  class About_URL_actionAdapter
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      URI uri = null;
      try {
        // A malformed URI or a browser launch failure is only printed to the error stream; the
        // user sees nothing.
        uri = new URI("http://www.vendor.example");
        Mux.desktop.browse(uri);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
      catch (URISyntaxException use) {
        use.printStackTrace();
      }
    }
  }

  class About_Mail_actionAdapter
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      String mailTo = "support@vendor.example";
      URI uriMailTo = null;
      try {
        // The three-argument URI constructor takes scheme, scheme-specific part and fragment, and
        // quotes illegal characters. An empty address would take the else branch and open a blank
        // compose window instead.
        if (mailTo.length() > 0) {
          uriMailTo = new URI("mailto", mailTo, null);
          Mux.desktop.mail(uriMailTo);
        }
        else {
          Mux.desktop.mail();
        }
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
      catch (URISyntaxException use) {
        use.printStackTrace();
      }
    }
  }

  class About_Device_actionAdapter
      implements ActionListener {

    /**
     * Reads six bytes downward from cfgMem[4064] to cfgMem[4059]. Each byte goes through Mux.B2I
     * and is rendered as lowercase hex, left-padded to two digits, giving 12 characters. For
     * example, a value of 10 gives "a", padded to "0a".
     */
    String getMuxActivation() {
      String st = "";
      for(int i = 0; i < 6; i++){
        String tmp = Integer.toHexString(Mux.B2I(Mux.cfgMem[4064-i]));
        if (tmp.length() == 1) tmp = "0".concat(tmp);
        st += tmp;
      }
      return st;
    }

    public void actionPerformed(ActionEvent e) {
      String st = Mux.getMuxId((short) 0);
      // The unit ID is uppercased, but the activation code stays lowercase. The type ID prints
      // cfgMem[3906] and cfgMem[3907] without B2I. The version is a little-endian 16-bit value:
      // low byte 5 at 3908 and high byte 1 at 3909 give 5 + 256 * 1 = 261, which is passed to
      // versionToString.
      JOptionPane.showMessageDialog(new JFrame(),
                                    "Device type: "+ Mux.getStringFromCfg(3913) + "\r\n"+
                                    "Type ID: " + Integer.toString(Mux.cfgMem[3906]) + "." + Integer.toString(Mux.cfgMem[3907]) + "\r\n"+
                                    "Unit ID: " + st.toUpperCase() + "\r\n"+
                                    "Func. activation code: " + getMuxActivation() + "\r\n"+
                                    "Firmware date: " + Mux.getStringFromCfg(4028) +"\r\n"+
                                    "Number of streams: " + Integer.toString(Mux.cfgMem[3912]) + "\r\n"+
                                    "Configuration created with SW ver. " + Mux.versionToString(Mux.B2I(Mux.cfgMem[3908]) + 256 * Mux.B2I(Mux.cfgMem[3909]))
                                    );
    }
  }


}
