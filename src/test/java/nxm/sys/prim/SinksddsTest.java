package nxm.sys.prim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.KernelTest;
import nxm.sys.lib.Midas;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Time;

/** SINKSDDS writing 1 KB SDDS packets and SOURCESDDS taking them apart again. */
public class SinksddsTest {
  /**
   * Each test gets its own folder, so the fixed names "in", "mid" and "out" never meet across
   * tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Midas M = new NeXtMidas(new String[0]).getMidas();
  /**
   * input() fills this array, and the tests compare what comes back against it.
   */
  private final short[] samples = new short[2048];
  private static final String T0 = "2021:03:04::05:06:07";

  private String path(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  /** An SI file of 2048 samples, 1 us apart, starting at T0. */
  private String input() {
    // The values run from -7000 to 2047 * 7 - 7000 = 7329. That fits a short, and the negative
    // values show both sign and byte order.
    for (int i = 0; i < samples.length; i++) samples[i] = (short) (i * 7 - 7000);
    DataFile df = new DataFile(M, path("in"), "1000", "SI", DataFile.OUTPUT);
    df.setXDelta(1e-6);
    df.setTime(new Time(T0));
    df.open();
    Data d = df.getDataBuffer(samples.length);
    d.fromArray(samples);
    df.write(d);
    df.close();
    return path("in");
  }

  private short[] read(String name) {
    DataFile df = new DataFile(M, name, "1000", "SI", DataFile.INPUT);
    df.open();
    Data d = df.getDataBuffer((int) df.getSize());
    df.read(d);
    df.close();
    return d.castI(true).clone();
  }

  @Test
  public void fileRoundTripKeepsSamples() {
    String in = input();
    // The two commands run one after the other, so sourcesdds reads a finished "mid".
    KernelTest.start("-command=sinksdds " + in + " " + path("mid"), "-command=sourcesdds " + path("mid") + " " + path("out"));
    assertArrayEquals(samples, read(path("out")));
    DataFile df = new DataFile(M, path("out"), "1000", "SI", DataFile.INPUT);
    df.open();
    assertEquals(new Time(T0).getSec(), df.getTime().getSec(), 1e-6);
    df.close();
  }

  @Test
  public void pipeRoundTripKeepsSamples() throws Exception {
    String in = input();
    File mm = tmp.newFile("sdds.mm");
    Files.write(mm.toPath(), String.join("\n", "startmacro", "  pipe on", "    sinksdds " + in + " _sdds",
        "    sourcesdds _sdds " + path("pout"), "  pipe off", "endmacro", "").getBytes());
    KernelTest.start("-command=%sdds /MFN=" + mm.getPath());
    assertArrayEquals(samples, read(path("pout")));
  }

  /** Over udp: a stream has no file header, so its name's qualifiers give the format and packets. */
  @Test
  public void udpRoundTripKeepsSamples() throws Exception {
    String in = input();
    int port;
    // Binding port 0 gets a free loopback port. The socket closes again so sourcesdds can bind
    // that port.
    try (java.net.DatagramSocket s = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    String udp = "udp:127.0.0.1:" + port;
    File mm = tmp.newFile("udp.mm");
    // The receiver runs in the background and gets half a second to open its socket before
    // anything is sent. REGISTRY FINISH ends it so "uout" is closed before it is read.
    Files.write(mm.toPath(), String.join("\n", "startmacro",
        "  sourcesdds/bg/id=RX " + udp + "{FORMAT=SI,PACKET=SDDS} " + path("uout"), "  pause 0.5",
        "  sinksdds " + in + " " + udp, "  pause 0.5", "  registry finish RX", "endmacro", "").getBytes());
    KernelTest.start("-script=" + mm.getPath());
    assertArrayEquals(samples, read(path("uout")));
  }

  /** Each packet: a 56-byte header (16-bit data, its count, a valid time code in 250 ps tics from
   * the start of the year) and 1024 bytes of samples in network order. */
  @Test
  public void packetHeadersCarryCountAndTimeCode() throws Exception {
    KernelTest.start("-command=sinksdds " + input() + " " + path("mid"));
    // The packets themselves are in "mid" plus ".tmp".
    byte[] b = Files.readAllBytes(new File(path("mid") + ".tmp").toPath());
    // 2048 samples of 2 bytes are 4096 bytes, or four packets of 1024. Each packet is 56 + 1024 =
    // 1080 bytes, after the 512-byte header.
    assertEquals(512 + 4 * (56 + 1024), b.length);
    double start = new Time(T0).getSec() - new Time(T0).getYiS();   // seconds into the year
    for (int k = 0; k < 4; k++) {
      // The slice makes offsets count from the start of the packet.
      ByteBuffer p = ByteBuffer.wrap(b, 512 + k * 1080, 1080).slice();
      assertEquals((byte) 0x82, p.get(0));         // standard format, 16-bit samples
      assertEquals(16, p.get(1));
      assertEquals(k, p.getShort(2));
      assertTrue((p.get(4) & 0x40) != 0);            // time code valid
      // 4e9 tics of 250 ps make one second. Each packet of 512 samples at 1 us lies 512 us after
      // the one before.
      double t = p.getLong(8) / 4e9;
      assertEquals(start + k * 512e-6, t, 1e-9);
      // ByteBuffer reads big-endian. Sample 511 sits at 56 + 511 * 2 = 56 + 1022.
      assertEquals(samples[512 * k], p.getShort(56));
      assertEquals(samples[512 * k + 511], p.getShort(56 + 1022));
    }
  }

  /** A gap in the packet counts is reported when the input is closed. */
  @Test
  public void missedPacketsAreReported() throws Exception {
    KernelTest.start("-command=sinksdds " + input() + " " + path("mid"));
    try (RandomAccessFile f = new RandomAccessFile(path("mid") + ".tmp", "rw")) {
      // Byte 3 is the low byte of the big-endian count at 2 and 3. Counts then read 0, 1, 3, 3, so
      // one packet is missed.
      f.seek(512 + 2 * 1080 + 3);
      f.write(3);   // the third packet claims count 3
    }
    String out = KernelTest.start("-command=sourcesdds " + path("mid") + " " + path("out"));
    assertTrue(out, out.contains("missed 1 packets"));
  }
}
