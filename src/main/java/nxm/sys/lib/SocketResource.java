package nxm.sys.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * IO resource backed by a TCP stream socket, addressed by an stp: URL of
 * the form stp:host:port (also stp:/host:port or stp://host:port).
 * <p>
 * As with {@link TcpResource}, an output resource (dir&gt;0) listens on the
 * port and serves the first peer that connects, while an input resource
 * connects to host:port as a client. The peer connection is made on first
 * use (see {@link #getInputStream(boolean)} and {@link #getOutputStream(boolean)}),
 * so a writer can be opened before its reader and a reader before its writer.
 * <p>
 * Qualifiers: TIMEOUT=seconds bounds the wait for the peer (default: wait
 * as long as it takes, or until the owning command is asked to stop).
 * Subclasses (e.g. {@link FtpResource}) supply other streams by overriding
 * the two stream getters.
 */
public class SocketResource extends IOResource {

  /** The remote host (client side), "" for the local host. */
  protected String host = "";
  /** The port number, -1 if none given. */
  protected int port = -1;
  /** The time in ms to wait for a peer, 0 for no limit. */
  protected int timeout = 0;
  /** The stream reading from the peer, null until connected. */
  protected InputStream sis;
  /** The stream writing to the peer, null until connected. */
  protected OutputStream sos;
  /** The connection to the peer, null until connected. */
  protected Socket socket;
  /** The listening socket of an output resource. */
  protected ServerSocket server;

  /** The time in ms between connection attempts while waiting. */
  private static final int POLL_MS = 100;

  public SocketResource() {
  }

  /** An input socket can always be looked for, an output one is made. */
  @Override
  public boolean exists() {
    // dir < 0 means input; an output resource reports false because its port is only made at open.
    return dir < 0;
  }

  /** A socket is a stream: a data file on it carries its data only, no header (as udp:). */
  @Override
  public boolean isStream() {
    return true;
  }

  /** Sets the URL; its host and port are parsed from stp:host:port. */
  @Override
  public void setURL(String url) {
    super.setURL(url);
    String[] hp = hostAndPort(url, "stp:");
    host = hp[0];
    port = portOf(hp[1]);
  }

  /**
   * Splits a name such as stp:host:port (also stp:/host:port, stp://host:port, or stp:port for
   * the local host, whose host is "") into its host and the text of its port.
   */
  static String[] hostAndPort(String url, String prefix) {
    String s = url;
    if (s.startsWith(prefix + "//")) s = s.substring(prefix.length() + 2);
    else if (s.startsWith(prefix + "/")) s = s.substring(prefix.length() + 1);
    else if (s.startsWith(prefix)) s = s.substring(prefix.length());
    // Anything after a slash is dropped: stp:h:5000/x gives h and 5000.
    int slash = s.indexOf('/');
    if (slash >= 0) s = s.substring(0, slash);
    // lastIndexOf keeps earlier colons in the host; with no colon the whole text is the port and
    // the host is "" (local).
    int colon = s.lastIndexOf(':');
    return (colon < 0) ? new String[] { "", s } : new String[] { s.substring(0, colon), s.substring(colon + 1) };
  }

  /** The port number at the start of a text, e.g. 5000 of "5000.tmp" (a file name's extension). */
  static int portOf(String s) {
    int i = 0;
    while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
    // Leading digits give the port, so "5000.tmp" gives 5000; with no leading digit the whole text
    // goes to Convert.s2l.
    return (i == 0) ? Convert.s2l(s) : Integer.parseInt(s.substring(0, i));
  }

  /** Returns the host name used to connect, "localhost" when none is given. */
  protected String getHostName() {
    return (host == null || host.length() == 0) ? "localhost" : host;
  }

  @Override
  public boolean open() {
    isOpen = false;
    offset = 0;
    if (qualTable != null) {
      double tmo = qualTable.getD("TIMEOUT", timeout / 1000.0);
      timeout = (int) (tmo * 1000);
      // TIMEOUT is in seconds. A positive value under 1 ms, e.g. 0.0004, would truncate to 0 ("no
      // limit"), so it becomes 1.
      if (tmo > 0 && timeout <= 0) timeout = 1;
    }
    try {
      if (dir > 0) {
        server = new ServerSocket();
        // Address reuse must be set before bind to take effect; it lets a port just released be
        // bound again.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
      }
      // isOpen must be true before the first connect, which returns false while the resource is
      // closed.
      isOpen = true;
      // Connects now if the peer is already there, otherwise on first use.
      if (dir > 0) getOutputStream(false);
      else getInputStream(false);
    } catch (IOException e) {
      if (M != null) M.warning("SocketResource: can not open " + urlstr + ": " + e.getMessage());
      close();
      isOpen = false;
    }
    return isOpen;
  }

  /** Makes the connection to the peer, if not yet made.
   * @param wait true to wait for the peer (up to the timeout)
   * @return true if connected
   */
  protected boolean connect(boolean wait) throws IOException {
    if (socket != null) return true;
    if (!isOpen) return false;
    // With no timeout, waiting ends only on a connection or an interrupt.
    long limit = (timeout > 0) ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
    while (true) {
      if (server != null) {
        // Server side: accept the first peer
        long left = limit - System.currentTimeMillis();
        // accept is polled in steps of at most 100 ms, so the limit and interrupts are checked
        // between steps; without waiting it tries for 1 ms.
        server.setSoTimeout(wait ? (int) Math.max(1, Math.min(POLL_MS, left)) : 1);
        try {
          socket = server.accept();
        } catch (SocketTimeoutException e) {
          socket = null;
        }
      } else {
        Socket s = new Socket();
        try {
          // Without waiting, an unreachable host is given at most a second.
          int ct = (timeout > 0) ? timeout : 0;
          if (!wait) ct = (ct > 0) ? Math.min(ct, 1000) : 1000;
          s.connect(new InetSocketAddress(getHostName(), port), ct);
          socket = s;
        } catch (IOException e) {
          closeIO(s);
          if (!wait || System.currentTimeMillis() >= limit || isStopping()) {
            // Only a waiting caller sees the failure; a non-waiting one gets false and the
            // connection is tried again on later use.
            if (wait) throw e;
            return false;
          }
          Time.sleep(POLL_MS / 1000.0);
          continue;
        }
      }
      if (socket != null) {
        socket.setTcpNoDelay(true);
        return true;
      }
      // On the server side, a timed-out accept loops back here until a peer comes, the limit
      // passes or the thread is interrupted.
      if (!wait || System.currentTimeMillis() >= limit || isStopping()) return false;
    }
  }

  /** True if the waiting thread was interrupted, so waiting should end. */
  private static boolean isStopping() {
    // The flag is only read, not cleared, so the owning command still sees the interrupt.
    return Thread.currentThread().isInterrupted();
  }

  /** Returns the stream reading from the peer, connecting first.
   * @param wait true to wait for the peer
   * @return the input stream, or null if there is none (yet)
   */
  protected InputStream getInputStream(boolean wait) {
    if (sis != null) return sis;
    try {
      if (connect(wait)) sis = socket.getInputStream();
    } catch (IOException e) {
      if (M != null) M.warning("SocketResource: no connection to " + urlstr + ": " + e.getMessage());
    }
    return sis;
  }

  /** Returns the stream writing to the peer, connecting first.
   * @param wait true to wait for the peer
   * @return the output stream, or null if there is none (yet)
   */
  protected OutputStream getOutputStream(boolean wait) {
    if (sos != null) return sos;
    try {
      if (connect(wait)) sos = socket.getOutputStream();
    } catch (IOException e) {
      if (M != null) M.warning("SocketResource: no connection to " + urlstr + ": " + e.getMessage());
    }
    return sos;
  }

  @Override
  public InputStream getInputStream() {
    return getInputStream(true);
  }

  @Override
  public OutputStream getOutputStream() {
    return getOutputStream(true);
  }

  @Override
  public boolean close() {
    boolean ok = true;
    // Every close is tried even after an earlier one fails; the result is false if any failed.
    if (sis != null) ok &= closeIO(sis);
    if (sos != null) ok &= closeIO(sos);
    if (socket != null) ok &= closeIO(socket);
    if (server != null) ok &= closeIO(server);
    sis = null;
    sos = null;
    socket = null;
    server = null;
    isOpen = false;
    return ok;
  }

  /** The bytes that can be read without blocking. */
  @Override
  public long avail() {
    // avail never waits for a peer; it returns 0 until one is connected.
    InputStream in = getInputStream(false);
    if (in == null) return 0;
    try {
      return in.available();
    } catch (IOException e) {
      return 0;
    }
  }

  /** Reads up to len bytes, waiting for them; returns the count read, or -1
   * at the end of the stream (or if no peer came) with nothing read. */
  @Override
  public int read(byte[] buf, int off, int len) {
    InputStream in = getInputStream(true);
    if (in == null) return -1;
    int n = readFully(in, buf, off, len);
    if (n < 0) return -1;
    offset += n;
    return n;
  }

  /** Writes len bytes; returns len, or -1 on failure. */
  @Override
  public int write(byte[] buf, int off, int len) {
    OutputStream out = getOutputStream(true);
    if (out == null) return -1;
    try {
      out.write(buf, off, len);
      // Flushed on each write so that buffered streams of subclasses pass the data on at once.
      out.flush();
    } catch (IOException e) {
      return -1;
    }
    offset += len;
    return len;
  }

  public String toString() {
    return "SocketResource : " + getURL();
  }
}
