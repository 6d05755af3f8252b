package nxm.sys.prim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.inc.Commandable;
import nxm.sys.lib.Command;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Time;

/** HTTPSERV serving a folder and passing requests to a macro, on the loopback address. */
public class HttpservTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Binding port 0 lets the system pick a port, which is closed again and returned. Another
   * process can take it before HTTPSERV binds.
   */
  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** GETs a URL: the reply code and the text of the reply. */
  private static String get(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(3000);
    c.setReadTimeout(3000);
    int code = c.getResponseCode();
    // For codes of 400 and above the body comes from the error stream, since getInputStream throws
    // for them. The result is the code, a space and the body, as in "200 hello file".
    try (InputStream in = (code < 400) ? c.getInputStream() : c.getErrorStream()) {
      return code + " " + new String(in.readAllBytes());
    }
  }

  /** Waits for a command to be registered in the running state. */
  private static Command await(NeXtMidas nm, String id) {
    // Polls every 10 ms for up to 5 s. A command that is registered but not yet in PROCESS is not
    // returned.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Time.sleep(0.01)) {
      Object o = nm.getMidas().registry.get(id);
      if (o instanceof Command && ((Command) o).state == Commandable.PROCESS) return (Command) o;
    }
    throw new AssertionError(id + " did not start");
  }

  @Test
  public void servesFilesOfItsFolder() throws Exception {
    File dir = tmp.newFolder("www");
    Files.write(new File(dir, "a.txt").toPath(), "hello file".getBytes());
    // secret.txt sits in the parent of www, so the request that climbs out with ../ has a real
    // file to reach.
    Files.write(tmp.newFile("secret.txt").toPath(), "not served".getBytes());
    int port = freePort();
    NeXtMidas nm = new NeXtMidas(new String[0]);
    nm.getShell().runCommand("httpserv " + port + " web " + dir.getPath() + " /bg /id=HS");
    Command hs = await(nm, "HS");
    try {
      String base = "http://127.0.0.1:" + port;
      assertEquals("200 hello file", get(base + "/web/a.txt"));
      assertTrue(get(base + "/web/").contains("a.txt"));
      assertTrue(get(base + "/web/nosuch.txt").startsWith("404"));
      // A path leading out of the served folder gets 403, not the file.
      assertTrue(get(base + "/web/../secret.txt").startsWith("403"));
      assertTrue(get(base + "/other/a.txt").startsWith("404"));
    } finally {
      // Placed in finally so the server is told to stop even when a check fails.
      nm.getShell().runCommand("sendto HS FINISH");
    }
    // Waits up to 5 s for the command to reach DONE after FINISH.
    for (long end = System.currentTimeMillis() + 5000; hs.state != Commandable.DONE; Time.sleep(0.01)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("HTTPSERV did not end");
    }
  }

  /** A request for the /MNAME source comes to the macro as an HTTPGET message holding the
   * parameters and the page, and the macro's answer goes back to the client. */
  @Test
  public void requestReachesMacroAsMessage() throws Exception {
    int port = freePort();
    File mm = tmp.newFile("web.mm");
    // The macro starts the server in a pipe with /msgid=main, so requests under app come to it as
    // messages. Its processmessage prints the message name and x, writes the reply to the socket,
    // closes it and finishes HS, which lets the macro end.
    Files.write(mm.toPath(), String.join("\n", "startmacro", "  pipe on",
        "    httpserv " + port + " web " + tmp.getRoot() + " /mname=app /msgid=main /id=HS", "  pipe off", "endmacro",
        "procedure processmessage", "  say \"^msg.name x=^msg.data.parameters.x\"",
        "  invoke r msg.data.socket.write(\"reply ^msg.data.parameters.x\")",
        "  invoke r msg.data.socket.close()", "  sendto HS FINISH", "return", "").getBytes());
    PrintStream so = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Captures System.out to read what the macro's say prints. The original stream is put back in
    // finally.
    System.setOut(new PrintStream(buf, true));
    String reply = null;
    try {
      NeXtMidas nm = new NeXtMidas(new String[0]);
      // The macro runs on its own thread because runCommand returns only when the macro ends.
      Thread t = new Thread(() -> nm.getShell().runCommand("%web /MFN=" + mm.getPath()));
      t.start();
      // Retries the GET for up to 5 s until the server accepts connections.
      for (long end = System.currentTimeMillis() + 5000; reply == null && System.currentTimeMillis() < end; ) {
        try {
          reply = get("http://127.0.0.1:" + port + "/app/page?x=3");
        } catch (java.net.ConnectException e) {
          Time.sleep(0.05);   // not listening yet
        }
      }
      // FINISH from the macro should end it; a thread still alive after 5 s fails the test.
      t.join(5000);
      assertTrue("the macro did not end", !t.isAlive());
    } finally {
      System.setOut(so);
    }
    assertEquals("200 reply 3", reply);
    assertTrue(buf.toString(), buf.toString().contains("HTTPGET x=3"));
  }

  @Test
  public void portInUseIsReported() throws Exception {
    try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("0.0.0.0"))) {
      String out = nxm.sys.lib.KernelTest.start("-command=httpserv " + busy.getLocalPort() + " web " + tmp.getRoot());
      assertTrue(out, out.contains("port " + busy.getLocalPort() + ": Address already in use"));
    }
  }
}
