package nxm.sys.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import nxm.sys.lib.ICEPacket;

/** The RTP rules of the datagram reader: sequence gaps, skipped packets, CSRCs and header
 * extensions (ICE and SDDS). Packets are sent on the loopback address. */
public class DatagramDataTest {

  private DatagramData dd;
  private DatagramSocket tx;
  private int port;

  @Before
  public void open() throws Exception {
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    dd = new DatagramData("127.0.0.1", port);
    dd.setTimeOut(2000);
    assertTrue(dd.open());
    tx = new DatagramSocket();
  }

  @After
  public void close() {
    dd.close();
    tx.close();
  }

  /** An RTP packet: version 2, the CSRC count, payload type, sequence number, and an optional
   * extension of the given profile type. */
  private static byte[] rtp(int pt, int seq, int ncsrc, int extType, byte[] ext, byte[] payload) {
    int extLen = (ext == null) ? 0 : 4 + ext.length;
    ByteBuffer b = ByteBuffer.allocate(12 + 4 * ncsrc + extLen + payload.length);
    b.put((byte) (0x80 | (ext != null ? 0x10 : 0) | ncsrc)).put((byte) pt).putShort((short) seq);
    b.putInt(1000).putInt(0x1234);
    for (int i = 0; i < ncsrc; i++) b.putInt(i);
    if (ext != null) b.putShort((short) extType).putShort((short) (ext.length / 4)).put(ext);
    return b.put(payload).array();
  }

  private int send(byte[] p, byte[] into) throws Exception {
    tx.send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), port));
    return dd.read(into);
  }

  @Test
  public void sequenceGapsGiveFillCounts() throws Exception {
    dd.setFill(true);
    byte[] in = new byte[100];
    byte[] pay = { 1, 2, 3, 4 };
    assertEquals(4, send(rtp(0, 65533, 0, 0, null, pay), in));
    assertEquals(4, send(rtp(0, 65534, 0, 0, null, pay), in));
    assertEquals(0, dd.getFillNum());
    // 65535 and 0 lost across the wrap
    assertEquals(4, send(rtp(0, 1, 0, 0, null, pay), in));
    assertEquals(2, dd.getFillNum());
    assertEquals(4, send(rtp(0, 5, 0, 0, null, pay), in));
    assertEquals(3, dd.getFillNum());
    // late or repeated packets are dropped
    assertEquals(0, send(rtp(0, 4, 0, 0, null, pay), in));
    assertEquals(0, send(rtp(0, 5, 0, 0, null, pay), in));
    assertEquals(4, send(rtp(0, 6, 0, 0, null, pay), in));
    assertEquals(0, dd.getFillNum());
    assertEquals(5, dd.getLastSeq());
  }

  @Test
  public void controlPacketsAndOtherPayloadTypesAreSkipped() throws Exception {
    byte[] in = new byte[100];
    byte[] pay = { 9, 8, 7 };
    assertEquals(0, send(rtp(200, 1, 0, 0, null, pay), in));   // RTCP sender report
    dd.setRTPFilter(13);
    assertEquals(0, send(rtp(0, 2, 0, 0, null, pay), in));
    assertEquals(3, send(rtp(13, 3, 0, 0, null, pay), in));
    assertArrayEquals(pay, Arrays.copyOf(in, 3));
  }

  @Test
  public void payloadFollowsCsrcsAndIceHeaderExtension() throws Exception {
    ICEPacket ice = new ICEPacket("SB", 4, 0);
    ice.setTC(0, 0, 0.0, 1000.0, 0.25);
    ice.setUserData(0.5, 0);
    ice.setUserData(10.0, 1);
    byte[] pay = { 5, 6, 7, 8 };
    dd.setIceData(true);
    byte[] in = new byte[200];
    assertEquals(4, send(rtp(0, 7, 2, 16, Arrays.copyOf(ice.buf, 64), pay), in));
    assertArrayEquals(pay, Arrays.copyOf(in, 4));
    assertEquals(7, dd.getCurHdrSeq());
    assertEquals(1000.25, dd.getICETime(), 1e-9);
    assertEquals(0.5, dd.getDU1(), 0);
    assertEquals(10.0, dd.getDU2(), 0);
    assertEquals(4, dd.getBytes());
    // with the ICE header in the pipe it comes first
    dd.setIceHdrInPipe(true);
    assertEquals(68, send(rtp(0, 8, 0, 16, Arrays.copyOf(ice.buf, 64), pay), in));
    assertTrue(ICEPacket.hasSync(in, 0));
    assertArrayEquals(pay, Arrays.copyOfRange(in, 64, 68));
    // an extension that claims more than was received gives nothing
    byte[] bad = rtp(0, 9, 0, 16, Arrays.copyOf(ice.buf, 64), pay);
    bad[15] = 40;
    assertEquals(0, send(bad, in));
  }

  /** dgnetsend's ICE packets from an offset of the caller's buffer, plain and deflated. */
  @Test
  public void iceHeaderSentFromAnOffsetOfTheBuffer() throws Exception {
    dd.setIceData(true);
    dgnetsend s = new dgnetsend();
    assertTrue(s.open("127.0.0.1", port));
    byte[] buf = new byte[403];
    for (int i = 3; i < buf.length; i++) buf[i] = (byte) (i % 5);
    byte[] want = Arrays.copyOfRange(buf, 3, 403);
    byte[] in = new byte[1000];
    assertTrue(s.writeRTPICE(buf, 400, 1234.5, 0.5, 10.0, 3));
    assertEquals(400, dd.read(in));
    assertArrayEquals(want, Arrays.copyOf(in, 400));
    assertEquals(1234.5, dd.getICETime(), 1e-6);
    assertEquals(10.0, dd.getDU2(), 0);
    s.setCompress(true);
    assertTrue(s.writeRTPICE(buf, 400, 1234.5, 0.5, 10.0, 3));
    int n = dd.read(in);
    java.util.zip.Inflater inf = new java.util.zip.Inflater();
    inf.setInput(in, 0, n);
    byte[] out = new byte[400];
    assertEquals(400, inf.inflate(out));
    assertArrayEquals(want, out);
    s.close();
  }

  /** The SSRC given to an ICE write is the one its RTP header carries. */
  @Test
  public void iceWriteSendsTheSsrcItIsGiven() throws Exception {
    try (DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      rx.setSoTimeout(2000);
      dgnetsend s = new dgnetsend();
      assertTrue(s.open("127.0.0.1", rx.getLocalPort()));
      assertTrue(s.writeRTPICE(new byte[100], 100, 1234.5, 0.5, 10.0, (short) 0, 0x5151));
      DatagramPacket p = new DatagramPacket(new byte[1000], 1000);
      rx.receive(p);
      assertEquals(0x5151, ByteBuffer.wrap(p.getData()).getInt(8));
      s.close();
    }
  }

  @Test
  public void sddsTimeCodeFromCompoundExtension() throws Exception {
    double[] got = { -1 };
    dd.registerSDDSTimeDataCB(t -> got[0] = t);
    // a compound extension: an XSTREAM entry of one word, then a 64-byte SDDS header
    ByteBuffer ext = ByteBuffer.allocate(4 + 4 + 4 + 64);
    ext.putShort((short) 4).putShort((short) 1).putInt(0);
    ext.putShort((short) 17).putShort((short) 16);
    byte[] sdds = new byte[64];
    sdds[12] = 0x40;   // time code valid
    ByteBuffer.wrap(sdds, 16, 8).putLong(10_000_000_001L);   // 250 ps tics
    ext.put(sdds);
    byte[] in = new byte[200];
    assertEquals(3, send(rtp(0, 1, 0, 255, ext.array(), new byte[] { 1, 2, 3 }), in));
    assertEquals(2.50000000025, got[0], 1e-12);
    // without a valid time code there is no time
    got[0] = -1;
    ext.put(12 + 12, (byte) 0);
    send(rtp(0, 2, 0, 255, ext.array(), new byte[] { 1, 2, 3 }), in);
    assertEquals(-1, got[0], 0);
  }
}
