/*
 * Tests of the main jobs against the test rig. Receiving must build the two boards and the cross
 * table. Sending must write the device memory, the configuration file and the description file,
 * and edits must survive a receive. Enabling the About panel depends on a received mux id. Alarm
 * polling must fill both boards' alarm tables, and measurements must start only with set test
 * codes and after OK. A peak measurement must read its value.
 */
package common;

import static org.junit.Assert.*;

import interfaces.AnalogUni;
import interfaces.E1x4Prt;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JInternalFrame;

import org.junit.Before;
import org.junit.Test;

public class JobsTest {
  @Before
  public void up() throws Exception {
    Rig.up();
  }

  @Test
  public void receive() {
    Rig.receive();
    assertTrue(Rig.e1() instanceof E1x4Prt);
    assertTrue(Rig.voice() instanceof AnalogUni);
    assertNull(Rack.sButton[2].anyBoard);
    Mux.crossTable.displayStream(0, 6);
    assertEquals("1", Mux.crossTable.tables[0].getValueAt(1, 1));
    // Stream index 6 has CAS set and timeslot 16 free, so the description column shows "CAS".
    assertEquals("CAS", Mux.crossTable.tables[0].getValueAt(16, 2));
  }

  @Test
  public void send() throws Exception {
    Rig.receive();
    Rig.voice().channelType[1].setSelectedIndex(2);
    Rig.e1().table.setValueAt("Line A", 0, 1);
    Rig.send();
    assertEquals(" ", Rig.msg());
    assertEquals(2, Rig.dev.mem[0x8a8 + 20 + 14]);
    // The saved configuration file must equal the device memory byte for byte.
    assertArrayEquals(Rig.dev.mem, Files.readAllBytes(Paths.get("18.mcf")));
    assertTrue(new File("3412.dsc").exists());
    Rig.receive();
    // A description typed into the E1 table comes back through the description file on the next
    // receive.
    assertEquals("Line A", Rig.e1().table.getValueAt(0, 1));
  }

  @Test
  public void about() {
    Upload.muxId = 0;
    assertFalse(aboutPanel().lb6.isEnabled());
    Rig.receive();
    assertTrue(aboutPanel().lb6.isEnabled());
  }

  /** the About panel as the tool bar shows it */
  static About aboutPanel() {
    new Mux.Mux_toolBar_actionAdapter().actionPerformed(new ActionEvent(Mux.desktopPane, 0, "About"));
    for (JInternalFrame f : Mux.desktopPane.getAllFrames())
      for (Component c : f.getContentPane().getComponents())
        if (c instanceof About) return (About)c;
    return null;
  }

  @Test
  public void alarms() throws Exception {
    Rig.receive();
    final E1x4Prt e = Rig.e1();
    final AnalogUni v = Rig.voice();
    Thread t = Rig.run(() -> new GetAlarms(e));
    // Polling runs until an expected alarm value appears, then the thread is stopped before the
    // other values are checked.
    boolean ok = Rig.until(() -> "?".equals(e.alarmTable.getValueAt(1, 0)));
    Rig.stop(t);
    assertTrue(ok);
    assertEquals(5, e.alarmTable.getValueAt(7, 0));
    assertEquals(1, e.alarmTable.getValueAt(10, 0));
    t = Rig.run(() -> new GetAlarms(v));
    ok = Rig.until(() -> "X".equals(v.alarmTable.getValueAt(1, 1)));
    Rig.stop(t);
    assertTrue(ok);
    assertEquals("X", v.alarmTable.getValueAt(0, 0));
    assertEquals("", v.alarmTable.getValueAt(0, 1));
  }

  @Test
  public void measure() throws Exception {
    Rig.receive();
    CrossTable c = Mux.crossTable;
    c.tests[6][1] = 1;
    c.meas.setBackground(null);
    new MeasPRBS_Adapter().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
    Thread t = Mux.receiveAlarms.thread;
    boolean alive = t != null && t.isAlive();
    Rig.stop(t);
    assertEquals(c.measColor, c.meas.getBackground());
    assertTrue(c.sended);
    // An accepted measurement colours the Measure button, marks it sent and starts the
    // alarm-polling thread.
    assertTrue(alive);
  }

  @Test
  public void measureNot() {
    CrossTable c = Mux.crossTable;
    Mux.receiveAlarms.thread = null;
    c.tests[6][1] = 1;
    c.sended = true;
    new MeasPRBS_Adapter().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Cancel"));
    // Cancel clears sended even with test codes set.
    assertFalse(c.sended);
    c.tests[6][1] = 0;
    c.sended = true;
    new MeasPRBS_Adapter().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
    // OK with no test codes also leaves nothing sent and starts no polling thread.
    assertFalse(c.sended);
    assertNull(Mux.receiveAlarms.thread);
  }

  @Test
  public void peak() throws Exception {
    Rig.receive();
    final MeasThread m = new MeasThread(Mux.crossTable);
    Thread t = Rig.run(m);
    // m.val is read only once it exists; the loop waits until the measured value "42" is shown.
    boolean ok = Rig.until(() -> m.val != null && "42".equals(m.val.getText()));
    m.stop();
    t.join(5000);
    assertTrue(ok);
  }
}
