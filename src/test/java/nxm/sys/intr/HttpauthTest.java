/*
 * Checks that the HTTPAUTH command supplies Basic credentials only to a server that demands them.
 * Before each test, a small data file is written and served from a loopback HttpServer under
 * /secure/, behind a BasicAuthenticator that records every user:password pair it is offered. Each
 * test drives the launcher through KernelTest and then looks at the output of STATUS and at the
 * recorded pairs. After each test, the server is stopped and the process-wide HttpAuthenticator is
 * disabled and emptied so that entries cannot leak into later tests.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.KernelTest;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.net.HttpAuthenticator;

/** HTTPAUTH answering a loopback web server that asks for a user and password. */
public class HttpauthTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Port and address of the server are only known once it has been created, so base is filled in
   * by startServer.
   */
  private HttpServer server;
  private String base;
  /** The user:password pairs the server was sent. */
  private final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

  /** A server whose /secure/ pages (a data file) need bob's password. */
  @Before
  public void startServer() throws Exception {
    File f = new File(tmp.getRoot(), "d.tmp");
    // A data buffer of 10 elements is written, which is why STATUS later reports a size of 10.
    DataFile df = new DataFile(new NeXtMidas(new String[0]).getMidas(), f.getPath(), "1000", "SB", DataFile.OUTPUT);
    df.open();
    Data d = df.getDataBuffer(10);
    df.write(d);
    df.close();
    // The whole file is read into memory once and sent as the body of every GET.
    byte[] body = Files.readAllBytes(f.toPath());
    // Port 0 lets the system pick a free port, which is read back into base below.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/secure/", ex -> {
      boolean head = ex.getRequestMethod().equals("HEAD");
      // A length of -1 tells HttpServer that no body follows, as a HEAD response requires.
      ex.sendResponseHeaders(200, head ? -1 : body.length);
      if (!head) try (OutputStream os = ex.getResponseBody()) {
        os.write(body);
      }
      ex.close();
    }).setAuthenticator(new BasicAuthenticator("nxm") {
      public boolean checkCredentials(String user, String pass) {
        // Every attempt is recorded before it is judged, so a wrong password still shows up in
        // sent.
        sent.add(user + ":" + pass);
        return user.equals("bob") && pass.equals("secret");
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
    // HttpAuthenticator.getInstance is shared by the whole process, so both calls undo whatever a
    // test enabled.
    HttpAuthenticator.getInstance().enable(false);
    HttpAuthenticator.getInstance().clear();
  }

  @Test
  public void credentialsGoToServerThatAsks() {
    // the entry with the longest matching URL answers
    String out = KernelTest.start("-command=httpauth add " + base + "/ bob wrong",
        "-command=httpauth add " + base + "/secure bob secret", "-command=httpauth enable",
        "-command=status " + base + "/secure/d.tmp");
    assertTrue(out, out.contains("Size        :  10.0"));
    assertTrue(sent.toString(), sent.contains("bob:secret"));
    // No bob:wrong pair proves that the shorter base/ entry was never tried for the /secure path.
    assertFalse(sent.toString(), sent.contains("bob:wrong"));
  }

  @Test
  public void nothingIsSentWhileDisabled() {
    String out = KernelTest.start("-command=httpauth add " + base + "/secure bob secret", "-command=httpauth disable",
        "-command=status " + base + "/secure/d.tmp");
    // While the authenticator is disabled, no credentials go out, the server refuses the request,
    // and STATUS prints no size.
    assertFalse(out, out.contains("Size"));
    assertEquals(0, sent.size());
  }
}
