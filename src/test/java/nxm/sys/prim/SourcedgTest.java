/*
 * Tests SOURCEDG by starting it in the background under registry ID DG, sending datagrams to it on
 * loopback from a dgnetsend, ending it with EXITNET and reading its output file back. start polls
 * the registry until the primitive is processing with its socket open, and stop waits for DONE, so
 * each test calls start, sends, then calls stop before reading. The cases are plain RTP, an ICE
 * header extension carrying time and abscissa, /FILL of lost packets, /ULAW widening into a pipe
 * or a file, XML datagrams passed to a macro, and a port already in use.
 */
package nxm.sys.prim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.inc.Commandable;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.ICEPacket;
import nxm.sys.lib.Midas;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Time;
import nxm.sys.net.dgnetsend;

/** SOURCEDG receiving what dgnetsend sends, on the loopback address. */
public class SourcedgTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final NeXtMidas nm = new NeXtMidas(new String[0]);
  private final Shell sh = nm.getShell();
  private final Midas M = nm.getMidas();

  /**
   * The probe socket is closed on return, so the port is free only as of this call.
   */
  static int freeUdpPort() throws Exception {
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  /** Starts SOURCEDG (ID DG) in the background and waits until its socket is open. */
  private sourcedg start(String args) {
    sh.runCommand("sourcedg " + args + " /on /bg /id=DG");
    // Polls every 10 ms for up to 5 s. DG can be in the registry before its socket opens, which is
    // why getDgState must also be true. The null return after fail only satisfies the compiler.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Time.sleep(0.01)) {
      Object o = M.registry.get("DG");
      if (o instanceof sourcedg && ((sourcedg) o).state == Commandable.PROCESS && ((sourcedg) o).getDgState()) {
        return (sourcedg) o;
      }
    }
    fail("SOURCEDG did not open its socket");
    return null;
  }

  /** Lets SOURCEDG take what was sent, then ends it with EXITNET and waits for it. */
  private void stop(sourcedg dg) {
    // The 0.3 s pause gives datagrams still in flight time to be read before EXITNET arrives.
    Time.sleep(0.3);
    sh.runCommand("sendto DG EXITNET");
    // Waits for DONE so the output file is closed before the test reads it; fails after 5 s.
    for (long end = System.currentTimeMillis() + 5000; dg.state != Commandable.DONE; Time.sleep(0.01)) {
      if (System.currentTimeMillis() > end) fail("SOURCEDG did not end on EXITNET");
    }
  }

  private byte[] readBytes(String name) {
    DataFile df = new DataFile(M, name, "1000", "SB", DataFile.INPUT);
    df.open();
    Data d = df.getDataBuffer((int) df.getSize());
    int n = df.read(d);
    df.close();
    // Trims the buffer to the n bytes actually read; n of 0 or less gives an empty array.
    return Arrays.copyOf(d.buf, Math.max(n, 0));
  }

  private static byte[] fill(int n, int value) {
    byte[] b = new byte[n];
    Arrays.fill(b, (byte) value);
    return b;
  }

  @Test
  public void rtpStreamFromDgnetsendLandsInFile() throws Exception {
    int port = freeUdpPort();
    String out = new File(tmp.getRoot(), "dg").getPath();
    sourcedg dg = start("127.0.0.1:" + port + " " + out);
    dgnetsend s = new dgnetsend();
    assertTrue(s.open("127.0.0.1", port));
    byte[] sent = new byte[500];
    for (int k = 0; k < 5; k++) {
      byte[] b = new byte[100];
      // (k*100+i) as a byte wraps past 127, so the 500 values repeat modulo 256.
      for (int i = 0; i < 100; i++) b[i] = sent[k * 100 + i] = (byte) (k * 100 + i);
      assertTrue(s.writeRTP(b, 100));
    }
    s.close();
    stop(dg);
    // The five 100-byte payloads must be stored back to back with no header bytes.
    assertArrayEquals(sent, readBytes(out));
  }

  /** The ICE header in the RTP extension gives the time of the data and, with it, X start and
   * delta (the first header with new ones restarts the output). */
  @Test
  public void iceHeaderExtensionGivesTimeAndAbscissa() throws Exception {
    int port = freeUdpPort();
    String out = new File(tmp.getRoot(), "ice").getPath();
    sourcedg dg = start("127.0.0.1:" + port + " " + out + " /timecode");
    dgnetsend s = new dgnetsend();
    s.open("127.0.0.1", port);
    double t0 = new Time("2020:01:02::03:04:05").getSec();
    // user data 0 is the X delta, 1 the X start
    s.writeRTPICE(fill(100, 1), 100, t0, 0.5, 10.0);
    // Waits until SOURCEDG has restarted with the header's X start of 10 and is processing again.
    for (long end = System.currentTimeMillis() + 5000; dg.getXStart() != 10.0 || dg.state != Commandable.PROCESS; Time.sleep(0.01)) {
      if (System.currentTimeMillis() > end) fail("no restart with the header's X start");
    }
    // Three more packets carry times t0+1 to t0+3. Only these 300 bytes are expected in the
    // output, since the packet that caused the restart is not kept.
    for (int k = 1; k <= 3; k++) s.writeRTPICE(fill(100, k + 1), 100, t0 + k, 0.5, 10.0);
    s.close();
    stop(dg);
    DataFile df = new DataFile(M, out, "1000", "SB", DataFile.INPUT);
    df.open();
    assertEquals(300, df.getSize(), 0);
    assertEquals(10.0, df.getXStart(), 0);
    assertEquals(0.5, df.getXDelta(), 0);
    // The first stored byte carries the second packet's time, and the time at 100 is one second
    // later, the third packet's.
    assertEquals(t0 + 1, df.getTimeAt(0.0), 1e-6);
    assertEquals(t0 + 2, df.getTimeAt(100.0), 1e-6);
    df.close();
  }

  /** With /FILL a frame (its size from the ICE header) lost packets are filled in, and the last
   * frame is filled out at the end. */
  @Test
  public void fillReplacesMissingPacketsOfAFrame() throws Exception {
    int port = freeUdpPort();
    String out = new File(tmp.getRoot(), "fill").getPath();
    sourcedg dg = start("127.0.0.1:" + port + " " + out + " /fill /fillvalue=7 /noxsxd");
    dgnetsend s = new dgnetsend();
    s.open("127.0.0.1", port);
    // A 400-byte frame makes four 100-byte packets per frame. The ICE header is sent on the first
    // packet of each frame.
    ICEPacket frame = new ICEPacket("SB", 400, 0);
    frame.setUserData(1.0, 0);
    s.writeRTPICE(fill(100, 1), frame.buf, 100, (short) 0, 0, 0);
    s.writeRTP(fill(100, 2), 100);
    // Skipping one sequence number makes the third packet of the first frame count as lost.
    s.setSeqNum(s.getSeqNum() + 1);   // one packet lost
    s.writeRTP(fill(100, 4), 100);
    // The second frame starts here. Its other three packets never arrive, so the end of input must
    // fill them out with 7.
    s.writeRTPICE(fill(100, 5), frame.buf, 100, (short) 0, 0, 0);
    s.close();
    stop(dg);
    byte[] want = new byte[800];
    int[] v = { 1, 2, 7, 4, 5, 7, 7, 7 };
    // v lists the expected value of each 100-byte block: 1, 2, then fill, then 4 for frame one; 5
    // and three fills for frame two.
    for (int i = 0; i < 800; i++) want[i] = (byte) v[i / 100];
    assertArrayEquals(want, readBytes(out));
  }

  /** With /ULAW the bytes go to OUT as they came and, widened to 16 bits, to the CONVOUT pipe
   * (or file). */
  @Test
  public void ulawIsWidenedIntoConvoutPipe() throws Exception {
    // Runs once with CONVOUT written to pipe _conv, copied into the conv file by SOURCEFILE, and
    // once with CONVOUT written straight to the file.
    for (boolean piped : new boolean[] { true, false }) {
      int port = freeUdpPort();
      String raw = new File(tmp.getRoot(), "raw" + piped).getPath();
      String conv = new File(tmp.getRoot(), "conv" + piped).getPath();
      if (piped) sh.runCommand("pipe on");
      sourcedg dg = start("127.0.0.1:" + port + " " + raw + " " + (piped ? "_conv" : conv) + " /ulaw");
      if (piped) {
        sh.runCommand("sourcefile _conv " + conv + " /replay=file /rt=false");
        sh.runCommand("pipe run");
      }
      dgnetsend s = new dgnetsend();
      s.open("127.0.0.1", port);
      byte[] u = { 0x00, (byte) 0x80, (byte) 0xff, 0x7f, 0x70, (byte) 0xf0 };
      s.writeRTP(u, u.length);
      s.close();
      stop(dg);
      // The pipe is turned off only after SOURCEDG is done, so the copy into conv is complete
      // before the file is read.
      if (piped) sh.runCommand("pipe off");
      assertArrayEquals(u, readBytes(raw));
      DataFile df = new DataFile(M, conv, "1000", "SI", DataFile.INPUT);
      df.open();
      Data d = df.getDataBuffer(6);
      assertEquals(6, df.read(d));
      df.close();
      // RAW keeps the six bytes unchanged, while CONVOUT, read as SI, must hold one 16-bit value
      // for each byte.
      assertArrayEquals(new short[] { 32767, -32767, 0, 0, 122, -122 }, d.castI(true));
    }
  }

  /** /MSGONLY parses each (here raw) datagram as XML and sends it as a table to the /MSGID handler. */
  @Test
  public void xmlDatagramReachesMacroAsMessage() throws Exception {
    int port = freeUdpPort();
    File mm = tmp.newFile("xmlrx.mm");
    // The macro runs SOURCEDG in the foreground of a pipe section. Its processmessage procedure
    // prints the message name and fields, then sends EXITNET to DG, which ends the pipe and the
    // macro.
    Files.write(mm.toPath(), String.join("\n", "startmacro", "  pipe on",
        "    sourcedg 127.0.0.1:" + port + " /nortp /msgonly /msgid=main /on /id=DG", "  pipe off", "endmacro",
        "procedure processmessage", "  say \"^msg.name A=^msg.data.a B=^msg.data.b\"",
        "  sendto DG EXITNET", "return", "").getBytes());
    PrintStream so = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // stdout is captured for SAY's output and restored in finally.
    System.setOut(new PrintStream(buf, true));
    try {
      NeXtMidas n2 = new NeXtMidas(new String[0]);
      // The macro runs on its own thread with a separate NeXtMidas, because runCommand blocks
      // until the pipe ends.
      Thread t = new Thread(() -> n2.getShell().runCommand("%xmlrx /MFN=" + mm.getPath()));
      t.start();
      dgnetsend s = new dgnetsend();
      s.open("127.0.0.1", port);
      // sent until the macro has it and ends (the first ones may come before the socket opens)
      for (long end = System.currentTimeMillis() + 5000; t.isAlive() && System.currentTimeMillis() < end; ) {
        s.write("<msg><a>5</a><b>hello</b></msg>");
        t.join(100);
      }
      s.close();
      assertTrue("the macro did not end: " + buf, !t.isAlive());
    } finally {
      System.setOut(so);
    }
    // The message arrives under the name XMLMSGS, carrying the XML elements as fields.
    assertTrue(buf.toString(), buf.toString().contains("XMLMSGS A=5 B=hello"));
  }

  @Test
  public void portInUseIsReported() throws Exception {
    PrintStream se = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Holding this loopback port makes the bind of SOURCEDG fail.
    try (DatagramSocket busy = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      System.setErr(new PrintStream(buf, true));
      sh.runCommand("sourcedg 127.0.0.1:" + busy.getLocalPort() + " " + new File(tmp.getRoot(), "busy") + " /on /bg /id=DG");
      sourcedg dg = null;
      // Polls until "Open Error" appears in stderr or 5 s pass, meanwhile picking up DG from the
      // registry.
      for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !buf.toString().contains("Open Error"); Time.sleep(0.01)) {
        if (M.registry.get("DG") instanceof sourcedg) dg = (sourcedg) M.registry.get("DG");
      }
      // The primitive exists but reports its socket as not open.
      assertTrue(dg != null && !dg.getDgState());
      // FINISH ends the background DG before stderr is restored.
      sh.runCommand("sendto DG FINISH");
    } finally {
      System.setErr(se);
    }
    assertTrue(buf.toString(), buf.toString().contains("DatagramData: Open Error: java.net.BindException"));
  }
}
