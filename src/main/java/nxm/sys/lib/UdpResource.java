package nxm.sys.lib;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

/**
 * IO resource backed by UDP datagrams, addressed by a udp: URL of the form
 * udp:host:port (also udp:/host:port, udp://host:port, or udp:port for the
 * local host).
 * <p>
 * An output resource sends each write as one datagram (writes larger than
 * the largest datagram are split) to host:port. An input resource listens
 * on the port (joining the group when host is a multicast address) and
 * hands the received datagrams out in order; a datagram larger than a read
 * is handed out over several reads.
 * <p>
 * Qualifiers: TIMEOUT=seconds is how long a read waits for a datagram
 * before returning 0 (no data yet), default 0.1; TTL sets the multicast
 * time-to-live of an output resource.
 */
public class UdpResource extends IOResource {

  /** The largest UDP payload. */
  public static final int MAX_PACKET = 65507;

  private String host = "";
  private int port = -1;
  private InetAddress address;
  private DatagramSocket sock;
  private DatagramPacket packet;
  private byte[] pbuf;
  /** The received bytes not yet handed out: pbuf[pnext..pend). */
  private int pnext = 0, pend = 0;

  public UdpResource() {
  }

  /** An input socket can always be listened on, an output one is made. */
  @Override
  public boolean exists() {
    return dir < 0;
  }

  @Override
  public boolean isStream() {
    return true;
  }

  /** Sets the URL; its host and port are parsed from udp:host:port (see SocketResource.hostAndPort). */
  @Override
  public void setURL(String url) {
    super.setURL(url);
    String[] hp = SocketResource.hostAndPort(url, "udp:");
    host = hp[0];
    port = SocketResource.portOf(hp[1]);
  }

  @Override
  public boolean open() {
    isOpen = false;
    offset = 0;
    // Bytes left from an earlier open are dropped.
    pnext = pend = 0;
    double tmo = 0.1;
    int ttl = -1;
    if (qualTable != null) {
      tmo = qualTable.getD("TIMEOUT", tmo);
      ttl = qualTable.getL("TTL", ttl);
    }
    try {
      address = InetAddress.getByName(host.length() == 0 ? "localhost" : host);
      if (dir > 0) {
        if (address.isMulticastAddress()) {
          MulticastSocket ms = new MulticastSocket();
          if (ttl >= 0) ms.setTimeToLive(ttl);
          sock = ms;
        } else {
          sock = new DatagramSocket();
        }
      } else {
        if (address.isMulticastAddress()) {
          MulticastSocket ms = new MulticastSocket(port);
          ms.joinGroup(new InetSocketAddress(address, port), null);
          sock = ms;
        } else {
          // The socket is created unbound because SO_REUSEADDR must be set before bind to apply.
          // That lets several listeners share the port.
          sock = new DatagramSocket(null);
          sock.setReuseAddress(true);
          sock.bind(new InetSocketAddress(port));
        }
        // The timeout is in milliseconds and at least 1, since 0 would make receive wait forever.
        // For example, 0.1 s gives 100 ms and 0.0004 s gives 1 ms.
        sock.setSoTimeout(Math.max(1, (int) (tmo * 1000)));
        sock.setReceiveBufferSize(1024 * 1024);
        pbuf = new byte[MAX_PACKET + 1];
        packet = new DatagramPacket(pbuf, pbuf.length);
      }
      isOpen = true;
    } catch (IOException e) {
      if (M != null) M.warning("UdpResource: can not open " + urlstr + ": " + e.getMessage());
      close();
    }
    return isOpen;
  }

  @Override
  public boolean close() {
    if (sock != null) {
      // Only an input multicast socket joined the group, so only that one leaves it.
      if (sock instanceof MulticastSocket && dir <= 0) {
        try {
          ((MulticastSocket) sock).leaveGroup(new InetSocketAddress(address, port), null);
        } catch (IOException e) {
          // closing anyway
        }
      }
      sock.close();
    }
    // open also calls this after a failure, so sock may already be null here.
    sock = null;
    isOpen = false;
    return true;
  }

  /** The bytes of the current datagram not yet read. */
  @Override
  public long avail() {
    return pend - pnext;
  }

  /** A stream is ready if data is waiting; datagrams are only seen when read. */
  @Override
  public boolean isReady(int items) {
    return isOpen;
  }

  /** Reads up to len bytes of the received datagrams. Returns the count
   * read, 0 if no datagram came within the timeout, or -1 if not open. */
  @Override
  public int read(byte[] buf, int off, int len) {
    if (sock == null || packet == null) return -1;
    // A new datagram is received only when the current one is used up. That is how a datagram
    // larger than len is handed out over several reads.
    if (pnext >= pend) {
      try {
        // receive shrinks the packet length to the size of the datagram it got; restore it so the
        // next datagram can fill the whole buffer.
        packet.setLength(pbuf.length);
        sock.receive(packet);
        pnext = 0;
        pend = packet.getLength();
      } catch (SocketTimeoutException e) {
        return 0;
      } catch (IOException e) {
        return -1;
      }
    }
    int n = Math.min(len, pend - pnext);
    System.arraycopy(pbuf, pnext, buf, off, n);
    pnext += n;
    offset += n;
    return n;
  }

  /** Sends len bytes as one datagram (or several for more than MAX_PACKET).
   * Returns len, or -1 on failure. */
  @Override
  public int write(byte[] buf, int off, int len) {
    if (sock == null) return -1;
    try {
      for (int n = 0; n < len; ) {
        // For example, 150000 bytes go out as datagrams of 65507, 65507 and 18986 bytes.
        int k = Math.min(MAX_PACKET, len - n);
        sock.send(new DatagramPacket(buf, off + n, k, address, port));
        n += k;
      }
    } catch (IOException e) {
      return -1;
    }
    // offset moves only when every part was sent. A failure after some parts went out returns -1
    // and leaves offset unchanged.
    offset += len;
    return len;
  }

  public String toString() {
    return "UdpResource : " + getURL();
  }
}
