/*
 * Runs on its own thread: it opens a "Voice Peak Value" internal frame, starts a local or remote
 * session if the CrossTable has none, then polls the device every 500 ms and shows the reply in a
 * label until stop() clears loop. The frame's Close button calls stop(). Once the loop ends the
 * frame is disposed.
 */
package common;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/*
 * This class implement a runnable thread for updating measures perfomed by a specific instance of CrossTable on the GUI 
 */
class MeasThread implements Runnable {
  /**
   * Volatile, so a stop() issued from the event thread is seen by the polling loop.
   */
  volatile boolean loop = true;
  short[] ans;
  private CrossTable adaptee;
  JInternalFrame frame;
  JLabel val;


  MeasThread(CrossTable adaptee) {
    this.adaptee = adaptee;
  }
  
  void stop() {
    loop = false;
  }
  
  public void run() {
    // Open New frame
    frame = new JInternalFrame("Voice Peak Value");
    // Closing from the title bar does nothing, so the frame goes away only after the loop ends.
    frame.setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
    ActionListener actionListener = new PeakActionListener(frame);
    JPanel jp = new JPanel();
    jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
    val = new JLabel("0");
    val.setAlignmentX(JLabel.CENTER_ALIGNMENT);
    JButton close = new JButton("Close");
    close.addActionListener(actionListener);
    close.setAlignmentX(JLabel.CENTER_ALIGNMENT);
    jp.add(val);
    jp.add(new JSeparator(JSeparator.HORIZONTAL));
    jp.add(close);
    frame.add(jp);
    frame.setSize(300, 75);
    frame.setFrameIcon(null);

    int stationFrameX = 1;
    int stationFrameY = 1;
    // Centres the frame: on an 800x600 desktop a 300x75 frame lands at (400-150, 300-37) = (250,
    // 263). Otherwise it sits at (1, 1).
    if(Mux.defaultSize){
      stationFrameX = Mux.desktopFrameSize.width / 2 - frame.getSize().width / 2;
      stationFrameY = Mux.desktopFrameSize.height / 2 - frame.getSize().height / 2;
    }
    frame.setLocation(stationFrameX, stationFrameY);

    Mux.desktopPane.add(frame);
    // One layer above the default, so it stays over ordinary frames.
    Mux.desktopPane.setLayer(frame, JDesktopPane.DEFAULT_LAYER.intValue() + 1);
    frame.setVisible(true);
    // Connect
    if (adaptee.lcl == null) {
      LocalSession lcl = new LocalSession();
      CommonDeviceCommands cmd = new CommonDeviceCommands(lcl);
      if (Mux.calledStationNum == 0) {
        try {
          cmd.startLocalCommandSequence(true);
        } catch (Throwable ex) {
          System.out.println(ex);
          frame.dispose();
          return;
        }
      } else {
        try {
          cmd.startRemoteCommandSequence(Mux.calledStationNum, Mux.txrxHDLC - 1, true);
        } catch (Throwable ex) {
          System.out.println(ex);
          frame.dispose();
          return;
        }
      }
      adaptee.lcl = lcl; // kept once started
    }
    while (loop) {
      try {
        // Holding Mux.lock serialises this request with other users of the shared session.
        synchronized(Mux.lock){
          ans = adaptee.lcl.higherLayer((short)3, new short[]{2, 125, 0});
          // Only the low 7 bits of reply element 12 are shown (0 to 127). For example, 0xC5 gives
          // 0x45, which displays as 69.
          val.setText(Integer.toString(ans[12]& 0x7f));
        }
        Thread.sleep(500);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
    frame.dispose();
  }

  class PeakActionListener implements ActionListener {
    private Component component;

    PeakActionListener(Component component) {
      this.component = component;
    }

    public synchronized void actionPerformed(ActionEvent actionEvent) {
      stop(); 
    }
  }
}
