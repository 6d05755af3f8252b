/*
 * Tests SINKRTP by running it through a shell on files written to a temporary folder and receiving
 * its UDP datagrams on loopback sockets. RTP header fields and payload are then checked with
 * ByteBuffer, which reads big-endian (network order) by default. Each run gets a local port for
 * /port= from freePort. The cases are 16-bit samples split into packets with a closing RTCP BYE,
 * mu-law input expansion, and the message printed when the local port is taken.
 */
package nxm.sys.prim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Shell;

/** SINKRTP sending a file as RTP packets to a listener on the loopback address. */
public class SinkrtpTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final NeXtMidas nm = new NeXtMidas(new String[0]);
  private final Shell sh = nm.getShell();
  private final Midas M = nm.getMidas();

  /** Writes a file of samples (fast X delta, so the self pacing hardly waits). */
  private String file(String name, String format, Object samples, int n) {
    String path = new File(tmp.getRoot(), name).getPath();
    DataFile df = new DataFile(M, path, "1000", format, DataFile.OUTPUT);
    // A delta of 1e-6 makes 1024 samples span about 1 ms of paced sending.
    df.setXDelta(1e-6);
    df.open();
    Data d = df.getDataBuffer(n);
    d.fromArray(samples);
    df.write(d);
    df.close();
    return path;
  }

  private static DatagramSocket listener() throws Exception {
    // Port 0 takes any free loopback port. The 3 s timeout makes a missing packet fail receive
    // with SocketTimeoutException instead of hanging the test.
    DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    s.setSoTimeout(3000);
    return s;
  }

  /**
   * The socket is closed on return, so the port is known to be free only at the moment of the
   * probe.
   */
  private static int freePort() throws Exception {
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  private static ByteBuffer receive(DatagramSocket s) throws Exception {
    byte[] b = new byte[4096];
    DatagramPacket p = new DatagramPacket(b, b.length);
    s.receive(p);
    // slice makes index 0 the first byte of the datagram and the limit its length.
    return ByteBuffer.wrap(b, 0, p.getLength()).slice();
  }

  @Test
  public void packetsReachListenerWithRtpHeaders() throws Exception {
    short[] s = new short[1024];
    // i*31-16000 runs from -16000 to 15713 for i up to 1023, so every value fits a short and each
    // one is distinct.
    for (int i = 0; i < s.length; i++) s[i] = (short) (i * 31 - 16000);
    String in = file("in", "SI", s, s.length);
    String out = new File(tmp.getRoot(), "out").getPath();
    // The BYE listener is bound to the data port plus one, the port the RTCP BYE is expected on.
    try (DatagramSocket rx = listener(); DatagramSocket bye = new DatagramSocket(rx.getLocalPort() + 1, InetAddress.getLoopbackAddress())) {
      bye.setSoTimeout(3000);
      // /tl=256 splits the 1024 samples into exactly four packets of 256.
      sh.runCommand("sinkrtp " + in + " 127.0.0.1 " + rx.getLocalPort() + " " + out + " /tl=256 /port=" + freePort());
      int seq0 = 0, ts0 = 0, ssrc = 0;
      for (int k = 0; k < 4; k++) {
        ByteBuffer p = receive(rx);
        // A 12-byte RTP header plus one 4-byte CSRC gives 16 bytes, followed by 256 samples of 2
        // bytes.
        assertEquals(16 + 2 * 256, p.limit());
        assertEquals((byte) 0x81, p.get(0));                   // version 2, one CSRC
        assertEquals(13, p.get(1));                            // LIN16, no marker
        // The sequence number is masked to read as unsigned 16 bits.
        int seq = p.getShort(2) & 0xffff, ts = p.getInt(4);
        if (k == 0) {
          seq0 = seq;
          ts0 = ts;
          ssrc = p.getInt(8);
        }
        // The mask lets a wrap from 65535 to 0 still match. The timestamp steps by 256, the
        // samples per packet, so packet 2 has ts0+512.
        assertEquals((seq0 + k) & 0xffff, seq);
        assertEquals(ts0 + 256 * k, ts);
        assertEquals(ssrc, p.getInt(8));
        assertEquals(3, p.getInt(12));                          // channels: both
        // Packet k carries source samples 256k to 256k+255 in network order.
        for (int i = 0; i < 256; i++) assertEquals(s[256 * k + i], p.getShort(16 + 2 * i));
      }
      ByteBuffer b = receive(bye);
      // The BYE is 8 bytes, with packet type 203 in byte 1 and the same SSRC as the data packets
      // in bytes 4 to 7.
      assertEquals(8, b.limit());
      assertEquals(203 & 0xff, b.get(1) & 0xff);                // RTCP BYE
      assertEquals(ssrc, b.getInt(4));
    }
    // The output file named on the command line must also receive all 1024 samples.
    DataFile df = new DataFile(M, out, "1000", "SI", DataFile.INPUT);
    df.open();
    assertEquals(1024, df.getSize(), 0);
    df.close();
  }

  /** Mu-law bytes are expanded to 16 bits: both zeros give 0, the two extremes full scale. */
  @Test
  public void mulawInputIsExpanded() throws Exception {
    byte[] u = { (byte) 0xff, 0x7f, 0x00, (byte) 0x80 };
    String in = file("mu", "SB", u, u.length);
    try (DatagramSocket rx = listener()) {
      sh.runCommand("sinkrtp " + in + " 127.0.0.1 " + rx.getLocalPort() + " /tl=4 /type=mulaw /port=" + freePort());
      ByteBuffer p = receive(rx);
      assertEquals(0, p.getShort(16));
      assertEquals(0, p.getShort(18));
      assertEquals(32767, Math.abs(p.getShort(20)));
      // The two extremes must come out with opposite signs.
      assertEquals(-p.getShort(20), p.getShort(22));
    }
  }

  @Test
  public void localPortInUseIsReported() throws Exception {
    String in = file("in2", "SI", new short[16], 16);
    // stdout is captured because the socket error is printed there; it is restored in finally.
    PrintStream so = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // The busy socket holds the port passed as /port= with /prange=1. The run must report the bind
    // failure and print no close error.
    try (DatagramSocket busy = new DatagramSocket(freePort())) {
      System.setOut(new PrintStream(buf, true));
      new NeXtMidas(new String[0]).getShell().runCommand("sinkrtp " + in + " 127.0.0.1 " + freePort()
          + " /port=" + busy.getLocalPort() + " /prange=1");
    } finally {
      System.setOut(so);
    }
    assertTrue(buf.toString(), buf.toString().contains("Opening socket: Address already in use"));
    assertFalse(buf.toString(), buf.toString().contains("Close error"));
  }
}
