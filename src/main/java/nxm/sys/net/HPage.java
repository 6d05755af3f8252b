package nxm.sys.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;

import nxm.sys.lib.Table;

/**
 * One request to an {@link HServer} and the page that answers it. The text written to the page
 * is sent when the page is closed, as an HTML page unless a file or an error was sent instead.
 */
public class HPage {

  /** The exchange with the client. */
  private final HttpExchange ex;
  /** The request parameters: those of the query and, for a form POST, of the body. */
  private final Table parameters = new Table();
  /** The text written so far. */
  private final ByteArrayOutputStream text = new ByteArrayOutputStream();
  /** True once the answer was sent. */
  private volatile boolean closed;

  /** Reads the request of an exchange: its method, path and parameters. */
  HPage(HttpExchange ex) {
    this.ex = ex;
    // The raw query is split on '&' and '=' before decoding, so an encoded '&' or '=' inside a
    // value does not split it.
    addParameters(ex.getRequestURI().getRawQuery());
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    // Only the body of a form POST is read for parameters; other bodies are not read here.
    if (getMethod().equals("POST") && type != null
        && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
      try {
        addParameters(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      } catch (IOException e) {
        // no parameters from the body
      }
    }
  }

  /** Adds the name=value pairs of a URL-encoded list. */
  private void addParameters(String list) {
    if (list == null || list.length() == 0) return;
    for (String pair : list.split("&")) {
      if (pair.length() == 0) continue;
      int i = pair.indexOf('=');
      String k = (i < 0) ? pair : pair.substring(0, i);
      String v = (i < 0) ? "" : pair.substring(i + 1);
      // URLDecoder also turns '+' into a space. Pairs whose decoded name is empty are dropped.
      k = URLDecoder.decode(k, StandardCharsets.UTF_8);
      if (k.length() > 0) parameters.put(k, URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
  }

  /** Returns the request method, e.g. "GET" or "POST". */
  public String getMethod() {
    // Upper-cased so a method sent as "get" compares equal to "GET".
    return ex.getRequestMethod().toUpperCase();
  }

  /** Returns the path of the request, e.g. "/dat/a.txt". */
  public String getPath() {
    return ex.getRequestURI().getPath();
  }

  /** Returns the request parameters by name. */
  public Table getParameters() {
    return parameters;
  }

  /** Adds text to the page. */
  public synchronized void write(String s) {
    if (closed || s == null) return;
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    text.write(b, 0, b.length);
  }

  /** Sends the page, with the text written to it, and ends the request. */
  public void close() {
    byte[] b;
    // The text is taken under the lock, but send runs outside it. send checks closed again, so
    // only one answer goes out.
    synchronized (this) {
      if (closed) return;
      b = text.toByteArray();
    }
    send(200, "text/html; charset=UTF-8", b);
  }

  /** True once the answer was sent. */
  public boolean isClosed() {
    return closed;
  }

  /** Sends an answer and ends the request (once; later answers are ignored). */
  void send(int status, String contentType, byte[] body) {
    // closed is set before anything is sent. A concurrent close, sendError or second send then
    // returns at once, and the first caller's answer wins.
    synchronized (this) {
      if (closed) return;
      closed = true;
    }
    try {
      if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
      boolean head = getMethod().equals("HEAD");
      // -1 tells HttpExchange there is no body; 0 would ask for a chunked body of unknown length.
      // HEAD always gets -1.
      ex.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));
      if (!head && body.length > 0) {
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
      }
    } catch (IOException e) {
      // the client went away
    } finally {
      // The exchange is closed even when writing failed, so the request always ends here.
      ex.close();
    }
  }

  /** Sends a file (streamed, so it may be large) and ends the request. */
  void sendFile(java.io.File f, String contentType) {
    synchronized (this) {
      if (closed) return;
      closed = true;
    }
    try (InputStream in = new java.io.FileInputStream(f)) {
      if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
      boolean head = getMethod().equals("HEAD");
      long n = f.length();
      ex.sendResponseHeaders(200, (head || n == 0) ? -1 : n);
      if (!head && n > 0) {
        OutputStream os = ex.getResponseBody();
        in.transferTo(os);
        os.close();
      }
    } catch (IOException e) {
      // the client went away, or the file can not be read any more
    } finally {
      ex.close();
    }
  }

  /** Sends an error page and ends the request. */
  void sendError(int status, String message) {
    String s = "<html><body><h1>" + status + " " + message + "</h1></body></html>";
    send(status, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
  }

  /** Sends a redirection to another path and ends the request. */
  void sendRedirect(String location) {
    // The header is set before send. The null content type leaves Content-Type unset.
    ex.getResponseHeaders().set("Location", location);
    send(302, null, new byte[0]);
  }

  public String toString() {
    return "HPage " + getMethod() + " " + ex.getRequestURI();
  }
}
