/*
 * Moves bytes over a TCP socket whose host and port are parsed by setURL, which must run before
 * open. When dir is positive, open listens on the port and accepts one connection for writing;
 * otherwise it connects out and uses both streams. read and write advance offset. connectSockets
 * opens several outgoing sockets, collecting each from the shared socketToMe field that run fills.
 */
package nxm.sys.lib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * IO resource backed by a TCP socket, addressed by an stp: or http: URL of
 * the form host:port.
 */
public class TcpResource extends IOResource implements Runnable {

  public static final int UNTANGLE = 1;

  public static final int CLOSED  = -1;
  public static final int REOPEN  = -2;

  private DataInputStream sis;
  private DataOutputStream sos;
  private Socket socketToMe;
  private String host;
  private int port;

  public TcpResource() {
  }

  @Override
  public boolean exists() {
    return dir < 0;
  }

  @Override
  public void setURL(String url) {
    super.setURL(url);
    if(url.startsWith("stp://"))
      url = url.substring(6);
    else if(url.startsWith("stp:/"))
      url = url.substring(5);
    else if(url.startsWith("stp:"))
      url = url.substring(4);
    else if(url.startsWith("http://"))
      url = url.substring(7);
    int colon = url.indexOf(":");
    host = url.substring(0, colon);
    port = Convert.s2l(url.substring(colon + 1));
  }

  @Override
  public boolean open() {
    ServerSocket ss;
    Socket s;
    isOpen = false;

    try {
      if(dir > 0) {
        // The listening socket closes once one client is accepted, and only an output stream is
        // set here, so avail can report 0.
        ss = new ServerSocket(port);
        try {
          s = ss.accept();
        } finally {
          ss.close();
        }
        sos = new DataOutputStream(s.getOutputStream());
      } else if(dir <= 0) {
        s = new Socket(host, port);
        sis = new DataInputStream(s.getInputStream());
        sos = new DataOutputStream(s.getOutputStream());
      }
      isOpen = true;
    } catch(Exception e) {
      e.printStackTrace();
    }

    return isOpen;
  }

  @Override
  public boolean close() {
    try {
      if(sis != null)
        sis.close();
      if(sos != null)
        sos.close();
      return true;
    } catch(IOException ie) {
      return false;
    }
  }

  @Override
  public boolean seek(long offset) {
    // The socket cannot reposition, so a seek succeeds only to the current offset.
    if(offset != this.offset)
      return false;
    else
      return true;
  }

  @Override
  public long avail() {
    if(sis == null) return 0;
    try {
      return((long)sis.available());
    } catch(IOException ie) {
      return 0;
    }
  }


  @Override
  public int read(byte[] ba, int start, int len) {
    int i = 0;
    int n = len;
    int n1;
    n1 = start;
    // Reads repeat until len bytes arrive or a read returns 0 or less; with len 10, reads of 6
    // then -1 return 6, while -1 first returns -1.
    while(n > 0) {
      try { i = sis.read(ba, n1, n); } catch(IOException ie) { i = -1; }
      if(i <= 0) break;
      n -= i;
      n1 += i;
    }
    n = n1 - start;
    if(i < 0 && n == 0)
      return i;
    offset += n;
    return n;
  }

  @Override
  public int write(byte[] ba, int start, int len) {
    try {
      sos.write(ba, start, len);
    } catch(IOException ie) {
      return -1;
    }
    offset += len;
    return len;
  }

  public Socket[] connectSockets(String h, int p, int sockets, int timeout, int flags) {
    host = h;
    port = p;
    Socket[] socks = new Socket[sockets];

    try {
      Thread[] threads = new Thread[2];
      for (int i = 0; i < sockets ; i++ ) {
        socketToMe = null;
        threads[0] = new MidasThread(M, this);
        threads[0].start();
        // A connect that outlives timeout milliseconds is interrupted, and null is returned after
        // a half-second pause.
        threads[0].join(timeout);
        if(threads[0].isAlive()) {
          threads[0].interrupt();
          Thread.sleep(1000/2);
          return null;
        }
        if(socketToMe == null)
          throw new IOException("Socket connect failed");
        socks[i] = socketToMe;
      }
      // With two sockets and UNTANGLE, up to 16 bytes are read from each, and the pair is swapped
      // unless the first socket's first byte is 'S'.
      if (sockets == 2 && (flags & UNTANGLE) != 0) {
        byte[] ba = new byte[16];
        byte[] bb =  new byte[16];
        socks[0].getInputStream().read(ba);
        socks[1].getInputStream().read(bb);
        if ((char) ba[0] == 'S') {
        } else {
          Socket sT;
          sT = socks[0];
          socks[0] = socks[1];
          socks[1] = sT;
        }
      }
      return socks;
    } catch (Exception e) {
      throw new MidasException("Connect Sockets", e);
    }
  }

  public void run() {
    try {
      // An exception thrown here does not reach connectSockets directly; it sees socketToMe still
      // null.
      socketToMe = new Socket(host, port);
    } catch (Exception e) {
      throw new MidasException("Socket connect", e);
    }
  }
}
