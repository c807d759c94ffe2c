/*
 * Alarms panel. Receive alarms starts a worker thread running GetAlarms with this panel, unless
 * one is still alive; Reset counters sets GetAlarms.resetAlarm; and Stop raises the shared cancel
 * flag. Showing and hiding alarms fan out to every rack slot button that holds a board, so one
 * request for the whole alarm memory updates all board panels.
 */
package common;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ReceiveAlarms extends JPanel implements AlarmInterface {
  public JButton jButton1 = new JButton("Receive alarms");
  JButton reset = new JButton("Reset counters");
  JButton stop = new JButton("Stop");
  Thread thread;

  public ReceiveAlarms() {
    setLayout(new BorderLayout());
    JPanel p = new JPanel();
    jButton1.addActionListener(new ReceiveAlarms_jButton1_actionAdapter(this));
    reset.addActionListener(new ReceiveAlarms_reset_actionAdapter());
    stop.addActionListener(new ReceiveAlarms_stop_actionAdapter());
    p.add(jButton1);
    p.add(reset);
    p.add(stop);
    add(p, BorderLayout.CENTER);
  }

  void jButton1_actionPerformed(ActionEvent e) {
    // A press while the worker is alive is ignored, whereas a board's Alarms button cancels in
    // that case.
    if (thread != null && thread.isAlive()) return;
    // The flags are reset before the thread starts, so a Stop from an earlier run cannot end the
    // new one.
    ExceptionMessage.canceled = false;
    ExceptionMessage.endlessDone = false;
    ExceptionMessage.clearmsg();
    // This moves the shared message line under this panel.
    add(ExceptionMessage.line, BorderLayout.SOUTH);
    revalidate();
    thread = new Thread(new ReceiveAlarms_thread());
    thread.start();
  }

  // all alarm memory
  public short[] getParam() {
    // Asks for 128 blocks from offset 0, where a single board asks for its own 8.
    return new short[] {128, 0, 0};
  }

  public void processAlarms() {
    // Slot buttons without a board are skipped.
    for (int i = 0; i < Rack.sButton.length; i++)
      if (Rack.sButton[i].anyBoard != null) Rack.sButton[i].anyBoard.processAlarms();
  }

  public void hideAlarms() {
    for (int i = 0; i < Rack.sButton.length; i++)
      if (Rack.sButton[i].anyBoard != null) Rack.sButton[i].anyBoard.hideAlarms();
  }

  class ReceiveAlarms_thread implements Runnable {
    public void run() {
      new GetAlarms(ReceiveAlarms.this);
    }
  }

  class ReceiveAlarms_reset_actionAdapter implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      GetAlarms.resetAlarm = true;
    }
  }

  class ReceiveAlarms_stop_actionAdapter implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      ExceptionMessage.canceled = true;
    }
  }
}

/**
 * Top-level listener that forwards the Receive press to the panel's package-private handler.
 */
class ReceiveAlarms_jButton1_actionAdapter implements ActionListener {
  private ReceiveAlarms adaptee;

  ReceiveAlarms_jButton1_actionAdapter(ReceiveAlarms adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.jButton1_actionPerformed(e);
  }
}
