/*
 * Error-path tests: each checks the message line after a refused or failed operation. A send is
 * refused before any receive, on a wrong password and on corrupted configuration, and it fails
 * when the file cannot be written. An E1 port cannot take an occupied stream. Alarms need a prior
 * receive. A refused link leaves no session behind and leaves the voice board's buttons usable.
 */
package common;

import static org.junit.Assert.*;

import interfaces.E1x4Prt;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.Before;
import org.junit.Test;

public class ErrorsTest {
  @Before
  public void up() throws Exception {
    Rig.up();
  }

  @Test
  public void sendRefused() throws Exception {
    Rig.load(Rig.CFG, Mux.cfgMem);
    Upload.muxId = 0;
    new Download(0, 32, 128).start();
    assertEquals("Receive old configuration before Send new configuration!", Rig.msg());
    Rig.receive();
    CommonDeviceCommands.password = "wrong";
    Rig.send();
    assertEquals("This function requires full access password", Rig.msg());
    CommonDeviceCommands.password = "secret";
    // The byte is restored right after the send, so only the device memory check shows whether the
    // invalid image was accepted.
    Mux.cfgMem[3906]++;
    Rig.send();
    Mux.cfgMem[3906]--;
    assertEquals("Trying to send invalid configuration!", Rig.msg());
    assertArrayEquals(Files.readAllBytes(Paths.get(Rig.CFG)), Rig.dev.mem);
    // A directory named like the configuration file makes writeCfgFile fail after an otherwise
    // valid send.
    new File("18.mcf").mkdir();
    Rig.send();
    assertEquals("Can not write 18.mcf", Rig.msg());
  }

  @Test(timeout = 20000)
  public void portOnOccupied() throws Exception {
    Rig.receive();
    E1x4Prt e = Rig.e1();
    ((JComboBox[])Rig.get(e, "selectStreamsSingle"))[1].setSelectedIndex(2);
    JCheckBox on = ((JCheckBox[])Rig.get(e, "portOn"))[1];
    // clickAnswered reports that the click was answered; the port stays off and takes no channel.
    assertTrue(Rig.clickAnswered(on));
    assertFalse(on.isSelected());
    assertEquals(0, Mux.crossTable.chans[6][1]);
  }

  @Test
  public void alarmsBeforeReceive() {
    Upload.muxId = 0;
    new GetAlarms(Mux.receiveAlarms);
    assertEquals("Receive configuration before view alarms!", Rig.msg());
  }

  @Test(timeout = 30000)
  public void linkDown() throws Exception {
    Rig.receive();
    // Binding port 0 and closing the socket yields a port on which connections are refused.
    ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    LocalSession.port = s.getLocalPort();
    s.close();
    LocalSession.close();
    new Upload().start();
    assertTrue(Rig.msg(), Rig.msg().startsWith("Communication error"));
    // a login that failed keeps no session
    CrossTable c = Mux.crossTable;
    c.lcl = null;
    c.tests[6][1] = 1;
    assertFalse(c.checkForMeasure());
    assertNull(c.lcl);
    JButton plus = ((JButton[][])Rig.get(Rig.voice(), "plus"))[0][0];
    assertTrue(Rig.clickAnswered(plus));
    assertNull(c.lcl);
    assertTrue(plus.isEnabled());
    // the codec command fails three times
    c.lcl = new LocalSession();
    assertTrue(Rig.clickAnswered(plus));
    assertTrue(plus.isEnabled());
    // The rig's port is restored so later tests reach the simulated device again.
    LocalSession.port = Rig.dev.getPort();
  }
}
