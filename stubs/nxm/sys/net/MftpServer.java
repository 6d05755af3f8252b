package nxm.sys.net;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import nxm.sys.inc.RmifProtocol;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

/**
 * Stands in for the file service of a remote interface (RMIF) peer, which can't be had here: it
 * answers the MFTP requests of {@link nxm.sys.lib.MftpResource} (mftp: URLs) from the files of a
 * folder, on a UDP port of the loopback address.
 * <p>
 * A request is a datagram of an 8-byte header (function MFTP) and a table, e.g.
 * "{FUNC=READ,NAME=a.tmp,OFFSET=0,LENGTH=100,PKTLEN=8192}". EXIST is answered with {EXISTS=Y|N},
 * OPEN with {LENGTH=bytes} (-1 when the file can't be read), READ with {LENGTH=bytes} followed by
 * the bytes in data datagrams: a 16-byte header (function DBUF, the file offset as a double at
 * byte 8) and up to PKTLEN bytes. CLOSE and WRITE get no answer.
 */
public class MftpServer implements Runnable {

  /** The largest datagram. */
  private static final int MAXPKT = 65536;

  private final DatagramSocket sock;
  private final File dir;
  private final Thread thread;

  /**
   * Starts serving a folder.
   * @param port the UDP port (of the loopback address) to answer on
   * @param dir the folder whose files are served
   */
  public MftpServer(int port, String dir) throws SocketException {
    this.dir = new File(dir);
    sock = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    thread = new Thread(this, "MftpServer " + port);
    thread.setDaemon(true);
    thread.start();
  }

  /** Stops serving. */
  public void close() {
    sock.close();
    try {
      thread.join(2000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public void run() {
    byte[] buf = new byte[MAXPKT];
    DatagramPacket p = new DatagramPacket(buf, buf.length);
    while (!sock.isClosed()) {
      try {
        p.setLength(buf.length);
        sock.receive(p);
        if (p.getLength() < 8 || buf[0] != RmifProtocol.MFTP) continue;
        String text = new String(buf, 8, p.getLength() - 8);
        // A second table (e.g. {RATE=n}) may follow the request
        String rate = null;
        int end = text.indexOf('}');
        if (end > 0 && end + 1 < text.length()) {
          rate = new Table(text.substring(end + 1)).getS("RATE");
          text = text.substring(0, end + 1);
        }
        answer(new Table(text), rate, p.getSocketAddress());
      } catch (IOException e) {
        // closed, or a request that can't be answered
      } catch (RuntimeException e) {
        Shell.warning("MftpServer: bad request: " + e.getMessage());
      }
    }
  }

  /** The file of a request, null if it lies outside the folder. */
  private File fileOf(String name) throws IOException {
    File root = dir.getCanonicalFile();
    File f = new File(root, name).getCanonicalFile();
    return f.getPath().startsWith(root.getPath() + File.separator) ? f : null;
  }

  private void answer(Table req, String rate, SocketAddress to) throws IOException {
    String func = req.getS("FUNC", "");
    File f = fileOf(req.getS("NAME", ""));
    boolean ok = f != null && f.isFile() && f.canRead();
    if (func.equals("EXIST")) {
      reply("{EXISTS=" + (ok ? "Y" : "N") + "}", to);
    } else if (func.equals("OPEN")) {
      reply("{LENGTH=" + (ok ? f.length() : -1) + "}", to);
    } else if (func.equals("READ")) {
      long off = (long) req.getD("OFFSET", 0);
      long len = ok ? Math.max(0, Math.min((long) req.getD("LENGTH", 0), f.length() - off)) : 0;
      int pktlen = Math.max(1, Math.min(MAXPKT - 16, req.getL("PKTLEN", 8192)));
      double pause = (rate != null && Convert.s2d(rate) > 0) ? 1.0 / Convert.s2d(rate) : 0;
      reply("{LENGTH=" + len + "}", to);
      if (len == 0) return;
      try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
        byte[] b = new byte[16 + pktlen];
        b[0] = RmifProtocol.DBUF;
        b[3] = Shell.rep;
        b[7] = 8;
        for (long o = off; o < off + len; o += pktlen) {
          int n = (int) Math.min(pktlen, off + len - o);
          in.seek(o);
          in.readFully(b, 16, n);
          Convert.packD(b, 8, (double) o);
          sock.send(new DatagramPacket(b, 16 + n, to));
          if (pause > 0) nxm.sys.lib.Time.sleep(pause);
        }
      }
    }
  }

  /** Sends an answer: the 8-byte MFTP header and a table. */
  private void reply(String table, SocketAddress to) throws IOException {
    byte[] t = table.getBytes();
    byte[] b = new byte[8 + t.length];
    b[0] = RmifProtocol.MFTP;
    b[3] = Shell.rep;
    b[4] = -1;
    System.arraycopy(t, 0, b, 8, t.length);
    sock.send(new DatagramPacket(b, b.length, to));
  }
}
