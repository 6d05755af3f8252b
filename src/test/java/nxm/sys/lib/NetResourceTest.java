/*
 * Tests the IOResource kinds that reach other hosts, all on the loopback address: stp: sockets,
 * udp: datagrams, ftp: against an Apache FtpServer with one user, and mftp: against an MftpServer
 * started in the test. Helpers pick free ports, write a 500-byte data file, and take a file's last
 * bytes so copies are compared by their data. Some tests drive resources directly; others run
 * kernel commands through KernelTest.start.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.net.MftpServer;

/** The resources that reach other hosts (stp:, udp:, ftp:, mftp:), on the loopback address. */
public class NetResourceTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Midas M = new NeXtMidas(new String[0]).getMidas();

  /**
   * Opens a server socket on port 0 so the system picks a port, returns that port, and closes the
   * socket.
   */
  private static int freeTcpPort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  private static int freeUdpPort() throws Exception {
    // The UDP version of the same lookup, bound to the loopback address.
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  /** A data file of 500 bytes 0,1,2,.. in a folder. */
  private File dataFile(File dir, String name) {
    File f = new File(dir, name);
    DataFile df = new DataFile(M, f.getPath(), "1000", "SB", DataFile.OUTPUT);
    df.open();
    Data d = df.getDataBuffer(500);
    // SB is one byte per element, so the buffer holds 500 bytes. (byte) i wraps past 127, so, for
    // example, byte 200 holds -56.
    for (int i = 0; i < 500; i++) d.buf[i] = (byte) i;
    df.write(d);
    df.close();
    return f;
  }

  /**
   * The data follows the header, so the last n bytes are the data when n is its size. The tests
   * use 500 to compare data regardless of header.
   */
  private static byte[] tail(File f, int n) throws Exception {
    byte[] b = Files.readAllBytes(f.toPath());
    byte[] t = new byte[n];
    System.arraycopy(b, b.length - n, t, 0, n);
    return t;
  }

  /** An stp: output listens and serves the input that connects; the port may carry the
   * extension a file name gets. A second listener on the port is refused with the reason. */
  @Test
  public void socketCarriesBytesAndReportsPortInUse() throws Exception {
    int port = freeTcpPort();
    IOResource out = IOResource.getInstance(M, 0, "stp:127.0.0.1:" + port + ".tmp", IOResource.DIR_OUTPUT, null);
    IOResource in = IOResource.getInstance(M, 0, "stp:127.0.0.1:" + port, IOResource.DIR_INPUT, null);
    assertTrue(out instanceof SocketResource);
    // out opens first so it is already listening when in connects.
    assertTrue(out.open());
    PrintStream so = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      assertTrue(in.open());
      byte[] sent = "over the socket".getBytes();
      assertEquals(sent.length, out.write(sent, 0, sent.length));
      byte[] got = new byte[sent.length];
      assertEquals(sent.length, in.read(got, 0, got.length));
      assertArrayEquals(sent, got);
      out.close();
      // Once the output side closes, the next read returns -1.
      assertEquals(-1, in.read(got, 0, got.length));   // end of stream
      // busy holds the port, so the stp output cannot listen on it. Its open returns false and
      // prints a message that is checked at the end, once System.out is restored.
      try (ServerSocket busy = new ServerSocket(freeTcpPort())) {
        System.setOut(new PrintStream(buf, true));
        Midas m2 = new NeXtMidas(new String[0]).getMidas();
        assertFalse(IOResource.getInstance(m2, 0, "stp:" + busy.getLocalPort(), IOResource.DIR_OUTPUT, null).open());
      }
    } finally {
      System.setOut(so);
      in.close();
      out.close();
    }
    assertTrue(buf.toString(), buf.toString().contains("SocketResource: can not open") && buf.toString().contains("in use"));
  }

  /** A data file written to stp: reaches the reader of the port, which names its format (a
   * stream carries no header). */
  @Test(timeout = 60000)
  public void dataFileGoesOverSocket() throws Exception {
    File pv = dataFile(tmp.getRoot(), "pv.tmp");
    int port = freeTcpPort();
    String got = new File(tmp.getRoot(), "got").getPath();
    // The /bg sourcefile writes pv to the port in the background while the second sourcefile
    // connects and reads into got. The timeout fails the test if either side never finishes.
    KernelTest.start("-command=sourcefile/bg " + pv.getPath() + " stp:" + port + " /replay=file /rt=false",
        "-command=sourcefile stp:127.0.0.1:" + port + "{FORMAT=SB,TIMEOUT=5} " + got + " /replay=file /rt=false");
    assertArrayEquals(tail(pv, 500), tail(new File(got + ".tmp"), 500));
  }

  /** A udp: input hands out the datagrams in order, a large one over several reads, and 0 when
   * none came within its TIMEOUT. */
  @Test
  public void udpCarriesDatagrams() throws Exception {
    int port = freeUdpPort();
    Table q = new Table();
    // The TIMEOUT entry is passed to getInstance for the input only.
    q.put("TIMEOUT", 0.2);
    IOResource in = IOResource.getInstance(M, 0, "udp:127.0.0.1:" + port + ".tmp", IOResource.DIR_INPUT, q);
    IOResource out = IOResource.getInstance(M, 0, "udp:127.0.0.1:" + port, IOResource.DIR_OUTPUT, null);
    assertTrue(in.open());
    assertTrue(out.open());
    try {
      out.write(new byte[] { 1, 2, 3, 4, 5 }, 0, 5);
      out.write(new byte[] { 6 }, 0, 1);
      byte[] b = new byte[3];
      // The 5-byte datagram comes out as 3 bytes and then 2. The next read returns only the 1-byte
      // datagram, although 3 are asked for, so a read never joins two datagrams.
      assertEquals(3, in.read(b, 0, 3));
      assertArrayEquals(new byte[] { 1, 2, 3 }, b);
      assertEquals(2, in.read(b, 0, 3));
      assertEquals(1, in.read(b, 0, 3));
      assertEquals(6, b[0]);
      // Nothing more was sent, so the read returns 0 once its timeout has passed.
      assertEquals(0, in.read(b, 0, 3));
    } finally {
      in.close();
      out.close();
    }
  }

  /** ftp: reads and writes a file on an FTP server; a file the server doesn't have is an error,
   * not an endless wait. */
  @Test
  public void ftpReadsAndWritesThroughServer() throws Exception {
    File root = tmp.newFolder("ftp");
    File src = dataFile(root, "d.tmp");
    int port = freeTcpPort();
    FtpServerFactory sf = new FtpServerFactory();
    ListenerFactory lf = new ListenerFactory();
    // The listener is on loopback at a free port. User bob, with password pw, has the ftp folder
    // as home and write permission.
    lf.setServerAddress("127.0.0.1");
    lf.setPort(port);
    sf.addListener("default", lf.createListener());
    BaseUser u = new BaseUser();
    u.setName("bob");
    u.setPassword("pw");
    u.setHomeDirectory(root.getPath());
    u.setAuthorities(Collections.singletonList(new WritePermission()));
    sf.getUserManager().save(u);
    FtpServer server = sf.createServer();
    server.start();
    try {
      String url = "ftp:127.0.0.1:" + port + "/";
      String copy = new File(tmp.getRoot(), "copy").getPath();
      // Only the first URL carries USER and PASS in braces.
      String out = KernelTest.start("-command=status " + url + "d.tmp{USER=bob,PASS=pw}",
          "-command=sourcefile " + url + "d.tmp " + copy + " /replay=file",
          "-command=status " + url + "nosuch.tmp", "-command=say done");
      // The size is 500.0 from the 500 elements of one byte each.
      assertTrue(out, out.contains("Size        :  500.0"));
      assertArrayEquals(tail(src, 500), tail(new File(copy + ".tmp"), 500));
      // "done" is printed after the failed status, which shows the shell went on.
      assertTrue(out, out.contains("Could not open " + url + "nosuch.tmp") && out.contains("done"));
      IOResource w = IOResource.getInstance(M, 0, url + "up.bin", IOResource.DIR_OUTPUT, null);
      assertTrue(w.open());
      assertEquals(4, w.write(new byte[] { 9, 8, 7, 6 }, 0, 4));
      w.close();
      // After close, the written bytes are in the server's folder as up.bin.
      assertArrayEquals(new byte[] { 9, 8, 7, 6 }, Files.readAllBytes(new File(root, "up.bin").toPath()));
      // A second kernel run copies src to back.tmp on the server, and status stores its size in
      // result S, which say prints.
      out = KernelTest.start("-command=file copy/l/f " + src.getPath() + " " + url + "back.tmp",
          "-command=status " + url + "back.tmp SIZE=S", "-command=say \"S=^S\"");
      assertTrue(out, out.contains("S=500.0"));
      // The uploaded copy matches the source byte for byte, header included.
      assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(new File(root, "back.tmp").toPath()));
    } finally {
      server.stop();
    }
  }

  /** mftp: reads a file from the remote interface's file service (its stand-in here). */
  @Test
  public void mftpReadsThroughRemoteFileService() throws Exception {
    File root = tmp.newFolder("mftp");
    File src = dataFile(root, "d.tmp");
    // Two ports: rport is the server's, and lport is the local port named first in the mftp URL.
    int rport = freeUdpPort();
    int lport = freeUdpPort();
    MftpServer server = new MftpServer(rport, root.getPath());
    try {
      String url = "mftp:" + lport + "/127.0.0.1:" + rport + "/";
      String copy = new File(tmp.getRoot(), "copy").getPath();
      String out = KernelTest.start("-command=status " + url + "d.tmp",
          "-command=sourcefile " + url + "d.tmp " + copy + " /replay=file", "-command=status " + url + "nosuch.tmp");
      assertTrue(out, out.contains("Size        :  500.0"));
      assertArrayEquals(tail(src, 500), tail(new File(copy + ".tmp"), 500));
      assertTrue(out, out.contains("Could not open " + url + "nosuch.tmp"));
    } finally {
      // Closed in finally so the server's port is freed even when an assertion fails.
      server.close();
    }
  }

  /** FILE COPY of an mftp: file asks for more than is left, and still ends with all the bytes. */
  @Test(timeout = 60000)
  public void mftpFileCopyEnds() throws Exception {
    File root = tmp.newFolder("mftp");
    File src = dataFile(root, "d.tmp");
    int rport = freeUdpPort();
    MftpServer server = new MftpServer(rport, root.getPath());
    try {
      File copy = new File(tmp.getRoot(), "c.tmp");
      // A fresh local port is passed for the copy. The test's timeout fails it if the copy never
      // ends, and the next line checks the whole file arrived.
      KernelTest.start("-command=file copy mftp:" + freeUdpPort() + "/127.0.0.1:" + rport + "/d.tmp " + copy.getPath());
      assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(copy.toPath()));
    } finally {
      server.close();
    }
  }
}
