package nxm.sys.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * IO resource for a URL of any protocol that java.net.URL handles, read
 * (and, where the protocol allows it, written) through a URLConnection.
 * <p>
 * Reading is sequential: a seek forward skips bytes, a seek backward
 * opens the connection again and skips to the offset.
 */
public class UrlResource extends IOResource {

  /** The open connection, null if none. */
  protected URLConnection conn;
  /** The stream reading the resource, null if not open for input. */
  protected InputStream in;
  /** The stream writing the resource, null if not open for output. */
  protected OutputStream out;
  /** The byte position of the input stream. */
  protected long pos = 0;
  /** The length from the connection, -1 if unknown. */
  protected long len = -1;
  /** The last modified time from the connection, 0 if unknown. */
  protected long modified = 0;

  public UrlResource() {
  }

  /** Returns the URL as a java.net.URL. */
  protected URL toURL() throws IOException {
    return new URL(getURL());
  }

  /** Opens a new connection (not yet connected). */
  protected URLConnection newConnection() throws IOException {
    URLConnection c = toURL().openConnection();
    // Caches are off, so each reopen (a backward seek or read) fetches the resource again.
    c.setUseCaches(false);
    return c;
  }

  /** Opens the input stream so that it is positioned at the given byte offset.
   * Sets conn, in, pos, len and modified. */
  protected void openInput(long off) throws IOException {
    closeInput();
    conn = newConnection();
    in = conn.getInputStream();
    // This is -1 when the connection gives no length.
    len = conn.getContentLengthLong();
    modified = conn.getLastModified();
    pos = 0;
    skipTo(off);
  }

  /** Skips the input stream forward to the given offset. */
  protected void skipTo(long off) throws IOException {
    byte[] tmp = null;
    while (pos < off) {
      long k = in.skip(off - pos);
      // skip may return 0 before the end. Read instead; at the end of the stream the loop stops
      // with pos short of off, and seek then returns false.
      if (k <= 0) {
        // skip may refuse: read instead, stopping at the end
        if (tmp == null) tmp = new byte[8192];
        // The cast cannot overflow, since the count is at most tmp.length.
        int n = in.read(tmp, 0, (int) Math.min(tmp.length, off - pos));
        if (n < 0) break;
        k = n;
      }
      pos += k;
    }
  }

  /** Closes the input stream, if any. */
  protected void closeInput() {
    if (in != null) closeIO(in);
    in = null;
  }

  /** Does the resource exist, i.e. can it be connected to. */
  @Override
  public boolean exists() {
    if (in != null || out != null) return true;
    try {
      URLConnection c = newConnection();
      InputStream s = c.getInputStream();
      len = c.getContentLengthLong();
      modified = c.getLastModified();
      closeIO(s);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public boolean open() {
    isOpen = false;
    offset = 0;
    try {
      if (dir > 0) {
        conn = newConnection();
        conn.setDoOutput(true);
        out = conn.getOutputStream();
      } else {
        openInput(0);
      }
      isOpen = true;
    } catch (IOException e) {
      if (M != null && M.debug(256)) M.warning(getClass().getSimpleName() + ": can not open "
          + urlstr + ": " + e);
      close();
    }
    return isOpen;
  }

  @Override
  public boolean close() {
    boolean ok = true;
    closeInput();
    if (out != null) {
      ok = closeIO(out);
      out = null;
      // Called only after the output stream is closed. Its result is combined with the result of
      // closing.
      ok &= finishOutput();
    }
    conn = null;
    isOpen = false;
    return ok;
  }

  /** Called after the output stream is closed, e.g. to collect a reply. */
  protected boolean finishOutput() {
    return true;
  }

  /** The length in bytes, from the connection (0 if unknown). For an output
   * resource it is the number of bytes written. */
  @Override
  public long getLength() {
    // While writing, the length is the number of bytes written so far.
    if (dir > 0 && out != null) return offset;
    // The length is unknown and nothing is open: exists() opens and closes a probe connection,
    // which fills in len and modified.
    if (len < 0 && in == null) exists();
    return Math.max(len, 0);
  }

  @Override
  public long lastModified() {
    if (modified == 0 && in == null) exists();
    return modified;
  }

  @Override
  public boolean seek(long off) {
    // Already at the offset, so there is no reconnect and no skipping.
    if (off == offset && (in == null || pos == off)) return true;
    // An output stream only goes forward, so it cannot seek.
    if (out != null) return false;
    try {
      // An input stream only goes forward, so a backward seek has to open the connection again.
      if (in == null || off < pos) openInput(off);
      else skipTo(off);
    } catch (IOException e) {
      return false;
    }
    offset = off;
    // offset is set even when the stream ended early. The result tells whether off was really
    // reached.
    return pos == off;
  }

  /** The bytes left to read: what the stream says, or the length less the offset. */
  @Override
  public long avail() {
    // A known length wins over in.available(), which may report only what is buffered.
    if (len >= 0) return len - offset;
    if (in == null) return 0;
    try {
      return in.available();
    } catch (IOException e) {
      return 0;
    }
  }

  @Override
  public int read(byte[] buf, int off, int n) {
    if (in == null) {
      if (out != null) return -1;
      try {
        // Opens lazily at the current offset, e.g. after close or after seek failed to open.
        openInput(offset);
      } catch (IOException e) {
        return -1;
      }
    }
    int cnt = readFully(in, buf, off, n);
    if (cnt < 0) return -1;
    pos += cnt;
    offset += cnt;
    return cnt;
  }

  @Override
  public int write(byte[] buf, int off, int n) {
    if (out == null) return -1;
    try {
      out.write(buf, off, n);
    } catch (IOException e) {
      return -1;
    }
    offset += n;
    return n;
  }

  public String toString() {
    return getClass().getSimpleName() + " : " + getURL();
  }
}
