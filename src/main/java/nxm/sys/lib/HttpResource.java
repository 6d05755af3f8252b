package nxm.sys.lib;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * IO resource for http: and https: URLs.
 * <p>
 * Input uses GET; a seek asks the server for the rest of the resource from
 * the new offset with a Range request (when the server ignores the range,
 * the bytes before the offset are skipped). Existence, length and time of
 * last change come from a HEAD request. Output sends the written bytes with
 * a PUT request, which is completed when the resource is closed.
 */
public class HttpResource extends UrlResource {

  /** The reply code of the last request, -1 if none. */
  private int status = -1;

  public HttpResource() {
  }

  @Override
  protected URLConnection newConnection() throws IOException {
    URLConnection c = super.newConnection();
    // Follow redirects on this connection whatever the global HttpURLConnection default is, so a
    // moved resource is still reached.
    if (c instanceof HttpURLConnection) ((HttpURLConnection) c).setInstanceFollowRedirects(true);
    return c;
  }

  /** Sends a HEAD request; true for a 2xx reply. Sets len and modified. */
  @Override
  public boolean exists() {
    // While a stream is open, the resource counts as existing without a request.
    if (in != null || out != null) return true;
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) newConnection();
      c.setRequestMethod("HEAD");
      status = c.getResponseCode();
      if (status / 100 != 2) return false;
      len = c.getContentLengthLong();
      modified = c.getLastModified();
      return true;
    } catch (IOException e) {
      return false;
    } finally {
      if (c != null) c.disconnect();
    }
  }

  @Override
  protected void openInput(long off) throws IOException {
    closeInput();
    HttpURLConnection c = (HttpURLConnection) newConnection();
    // The Range header is sent only for a nonzero offset, so reading from the start is a plain
    // GET.
    if (off > 0) c.setRequestProperty("Range", "bytes=" + off + "-");
    status = c.getResponseCode();
    // 416 is the reply for a range that starts at or beyond the end of the resource.
    if (status == 416) {
      // Range past the end: nothing left to read
      c.disconnect();
      throw new IOException("Offset " + off + " is past the end of " + urlstr);
    }
    if (status / 100 != 2) {
      c.disconnect();
      throw new IOException("HTTP " + status + " " + c.getResponseMessage() + " for " + urlstr);
    }
    conn = c;
    in = c.getInputStream();
    modified = c.getLastModified();
    // With 206 the server honoured the range, so the body starts at off.
    if (status == 206) {
      pos = off;
      // Content-Range: bytes first-last/total
      String cr = c.getHeaderField("Content-Range");
      // A total of "*" means the server does not know it, and len stays -1.
      int k = (cr == null) ? -1 : cr.lastIndexOf('/');
      len = -1;
      if (k > 0 && !cr.endsWith("*")) {
        try {
          len = Long.parseLong(cr.substring(k + 1).trim());
        } catch (NumberFormatException e) {
          len = -1;
        }
      }
      // Without a usable total, the length is the offset plus the partial body length; e.g. off
      // 100 and Content-Length 900 give 1000.
      if (len < 0 && c.getContentLengthLong() >= 0) len = off + c.getContentLengthLong();
    } else {
      // The server ignored the range and sent the whole body, so the bytes up to off are read and
      // dropped.
      pos = 0;
      len = c.getContentLengthLong();
      skipTo(off);
    }
  }

  @Override
  public boolean open() {
    if (dir <= 0) return super.open();
    isOpen = false;
    offset = 0;
    try {
      HttpURLConnection c = (HttpURLConnection) newConnection();
      c.setRequestMethod("PUT");
      c.setDoOutput(true);
      // Chunk length 0 picks the default chunk size, so the body is streamed and its length need
      // not be known.
      c.setChunkedStreamingMode(0);
      c.setRequestProperty("Content-Type", "application/octet-stream");
      conn = c;
      out = c.getOutputStream();
      isOpen = true;
    } catch (IOException e) {
      if (M != null && M.debug(256)) M.warning("HttpResource: can not open " + urlstr + ": " + e);
      close();
    }
    return isOpen;
  }

  /** Completes a PUT; true for a 2xx reply. */
  @Override
  protected boolean finishOutput() {
    // Without an HTTP connection there is no reply to wait for.
    if (!(conn instanceof HttpURLConnection)) return true;
    HttpURLConnection c = (HttpURLConnection) conn;
    try {
      // Asking for the reply code ends the request body and waits for the server.
      status = c.getResponseCode();
      if (status / 100 != 2 && M != null) {
        M.warning("HttpResource: HTTP " + status + " " + c.getResponseMessage() + " writing " + urlstr);
      }
      return status / 100 == 2;
    } catch (IOException e) {
      if (M != null) M.warning("HttpResource: error writing " + urlstr + ": " + e.getMessage());
      return false;
    } finally {
      c.disconnect();
    }
  }

  @Override
  protected void closeInput() {
    super.closeInput();
    // With output pending, the connection is kept because finishOutput still reads the PUT reply
    // from it.
    if (conn instanceof HttpURLConnection && out == null) ((HttpURLConnection) conn).disconnect();
  }
}
