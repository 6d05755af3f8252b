/*
 * Tests reading and writing files over HTTP against a com.sun HttpServer bound to loopback, which
 * serves the JUnit temporary folder. serve starts the server and sets base before each test, and
 * stop shuts it down after. The first test drives an HttpResource from getInstance, which reads at
 * positions and uploads, and then a UrlResource set up through setters. The second runs kernel
 * commands on a data file fetched through the server.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Files read and written over HTTP (http:), and through a plain URL connection, from a server on loopback. */
public class HttpResourceTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Midas M = new NeXtMidas(new String[0]).getMidas();
  private HttpServer server;
  /**
   * Root URL ending in "/", built from the port the server was given; the tests append file names
   * to it.
   */
  private String base;

  /** Serves the temporary folder: GET (with a byte range), HEAD and PUT. */
  @Before
  public void serve() throws Exception {
    // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /**
   * Maps the request path, without its leading "/", to a file in the temporary folder. PUT stores
   * the body and answers 201 with no body. Any other method on a missing file gets 404.
   */
  private void handle(HttpExchange x) throws java.io.IOException {
    File f = new File(tmp.getRoot(), x.getRequestURI().getPath().substring(1));
    String m = x.getRequestMethod();
    if (m.equals("PUT")) {
      try (InputStream in = x.getRequestBody()) {
        Files.write(f.toPath(), in.readAllBytes());
      }
      x.sendResponseHeaders(201, -1);
    } else if (!f.isFile()) {
      x.sendResponseHeaders(404, -1);
    } else {
      byte[] b = Files.readAllBytes(f.toPath());
      String range = x.getRequestHeaders().getFirst("Range");
      // Only the open-ended form "bytes=N-" is parsed: substring(6) skips "bytes=" and the length
      // minus 1 drops the trailing "-". For example, "bytes=10-" gives from = 10.
      int from = (range == null) ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
      // For a 16-byte file read from 10, this sends "bytes 10-15/16".
      if (range != null) x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
      // A response length of -1 means no body is sent, so the size a HEAD reply reports must be
      // set here; getLength reads it as 16.
      if (m.equals("HEAD")) x.getResponseHeaders().set("Content-Length", Integer.toString(b.length));
      // Status 206 answers a range request, and the body is the bytes from the offset to the end.
      x.sendResponseHeaders(range == null ? 200 : 206, m.equals("HEAD") ? -1 : b.length - from);
      if (!m.equals("HEAD")) {
        try (OutputStream o = x.getResponseBody()) {
          o.write(b, from, b.length - from);
        }
      }
    }
    x.close();
  }

  @Test
  public void readsSeeksAndWritesOverHttp() throws Exception {
    byte[] text = "0123456789abcdef".getBytes();
    Files.write(new File(tmp.getRoot(), "t.txt").toPath(), text);
    // getInstance picks the resource class from the URL's scheme; http: yields an HttpResource.
    IOResource io = IOResource.getInstance(M, 0, base + "t.txt", IOResource.DIR_INPUT, null);
    assertTrue(io instanceof HttpResource);
    assertTrue(io.exists());
    assertEquals(16, io.getLength());
    assertTrue(io.open());
    byte[] b = new byte[4];
    // The last argument is the position in the resource: 4 bytes from 10 of "0123456789abcdef" are
    // "abcd". The next read goes back to 2 and gets "2345".
    assertEquals(4, io.read(b, 0, 4, 10));                            // a range request
    assertArrayEquals("abcd".getBytes(), b);
    assertEquals(4, io.read(b, 0, 4, 2));
    assertArrayEquals("2345".getBytes(), b);
    io.close();
    // The handler's 404 for a missing file shows up as exists() being false.
    assertFalse(IOResource.getInstance(M, 0, base + "none.txt", IOResource.DIR_INPUT, null).exists());
    IOResource out = IOResource.getInstance(M, 0, base + "up.bin", IOResource.DIR_OUTPUT, null);
    assertTrue(out.open());
    assertEquals(3, out.write(new byte[] { 7, 8, 9 }, 0, 3));
    // The uploaded bytes are checked on disk only after close returns true.
    assertTrue(out.close());
    assertArrayEquals(new byte[] { 7, 8, 9 }, Files.readAllBytes(new File(tmp.getRoot(), "up.bin").toPath()));

    UrlResource url = new UrlResource();                               // any URL: sequential, seeks by reopening
    url.setContext(M);
    url.setDir(IOResource.DIR_INPUT);
    url.setURL(base + "t.txt");
    assertTrue(url.open());
    // Reading from 12 gives "cdef". The read after it goes back to position 0 and gets "0123".
    assertEquals(4, url.read(b, 0, 4, 12));
    assertArrayEquals("cdef".getBytes(), b);
    assertEquals(4, url.read(b, 0, 4, 0));
    assertArrayEquals("0123".getBytes(), b);
    url.close();
  }

  @Test
  public void dataFileReadsOverHttp() throws Exception {
    String d = new File(tmp.getRoot(), "d").getPath();
    // The commands create a float file with xdelta 2 and size 3, write 2.5, and add keyword K.
    // They then run status, datalist, keyword list and file copy through the server, plus status
    // on a missing file. Carriage returns are removed so the checks can match "\n".
    String out = KernelTest.start("-command=headermod/create " + d + " format=SF xdelta=2 size=3",
        "-command=file open/d/w F " + d, "-command=file write F 2.5", "-command=file close F",
        "-command=keyword put " + d + " K 9", "-command=status " + base + "d.tmp",
        "-command=datalist " + base + "d.tmp", "-command=keyword list " + base + "d.tmp",
        "-command=file copy " + base + "d.tmp " + d + "2.tmp", "-command=status " + base + "missing.tmp").replace("\r", "");
    assertTrue(out, out.contains("FileName    :  " + base + "d.tmp\n"));
    assertTrue(out, out.contains("X delta     :  2.0"));
    assertTrue(out, out.contains("       0: (2.5,0.0,0.0)\n"));
    assertTrue(out, out.contains("K                        D = 9.0"));
    // A missing file is reported in the output and the shell goes on; no exception reaches the
    // test.
    assertTrue(out, out.contains("Could not open " + base + "missing.tmp: Could not find"));
    // The copy made through HTTP is byte for byte the file written locally, header included.
    assertArrayEquals(Files.readAllBytes(new File(d + ".tmp").toPath()), Files.readAllBytes(new File(d + "2.tmp").toPath()));
  }
}
