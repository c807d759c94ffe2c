/*
 * Runs a NeedProgress job on a background thread while an internal frame shows a progress bar, the
 * shared ExceptionMessage line and a Cancel button. The constructor resets the static cancel and
 * endless flags, so each job starts clean. The job advances the bar through the static incCurrent,
 * which updates the most recently created bar. After the job returns, the frame closes, unless the
 * job set endlessDone; then the frame stays open on its message with the button renamed Close.
 */
package common;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressBar {
  static JProgressBar bar;
  JInternalFrame frame;
  JButton cancel = new JButton("Cancel");

  public ProgressBar(final NeedProgress job) {
    ExceptionMessage.canceled = false;
    ExceptionMessage.endlessDone = false;
    ExceptionMessage.clearmsg();
    // progressLenght sets the maximum; a job calling incCurrent(1) that many times fills the bar.
    bar = new JProgressBar(0, job.progressLenght());
    bar.setStringPainted(true);
    cancel.addActionListener(new ProgressBar_cancel_actionAdapter(this));
    JPanel p = new JPanel(new BorderLayout(5, 5));
    p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    p.add(bar, BorderLayout.NORTH);
    p.add(ExceptionMessage.line, BorderLayout.CENTER);
    JPanel south = new JPanel();
    south.add(cancel);
    p.add(south, BorderLayout.SOUTH);
    frame = new JInternalFrame(job.titleName());
    frame.getContentPane().add(p);
    frame.pack();
    frame.setSize(460, frame.getHeight());
    frame.setLocation((Mux.desktopPane.getWidth() - frame.getWidth()) / 2,
                      (Mux.desktopPane.getHeight() - frame.getHeight()) / 2);
    Mux.desktopPane.add(frame);
    Mux.desktopPane.setLayer(frame, JDesktopPane.DEFAULT_LAYER.intValue() + 1);
    frame.setVisible(true);
    new Thread() {
      public void run() {
        job.start();
        // stays open on the message when endlessDone
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            if (ExceptionMessage.endlessDone) cancel.setText("Close");
            else frame.dispose();
          }
        });
      }
    }.start();
  }

  public static void incCurrent(int n) {
    if (bar != null) bar.setValue(bar.getValue() + n);
  }

  void cancel_actionPerformed(ActionEvent e) {
    // canceled is set only while the button still reads "Cancel", so closing a finished or failed
    // job does not count as a cancel.
    if (cancel.getText().equals("Cancel")) ExceptionMessage.canceled = true;
    frame.dispose();
  }
}

class ProgressBar_cancel_actionAdapter implements ActionListener {
  ProgressBar adaptee;

  ProgressBar_cancel_actionAdapter(ProgressBar adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.cancel_actionPerformed(e);
  }
}
