package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The Web Start launch: main runs its arguments as one command through Shell.runNew. */
public class WebstartTest {

  /**
   * main ends with System.exit, so it runs in a JVM of its own. There is no javax.jnlp (no
   * codebase) and no console given, and native code is allowed: the console's native terminal and
   * the native library do not load and the plain ones are used.
   */
  @Test(timeout = 60000)
  public void mainRunsItsCommand() throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    ProcessBuilder pb = new ProcessBuilder(java, "-DNONATIVE=false", "-Djava.awt.headless=true",
        "-cp", System.getProperty("java.class.path"), Webstart.class.getName(), "calc", "Y", "6", "7", "*");
    // The error output is dropped so that it cannot fill a pipe the test never reads.
    pb.redirectError(ProcessBuilder.Redirect.DISCARD);
    Process p = pb.start();
    // All output is read before waiting, so a child that fills its pipe cannot block and never
    // exit; the read ends when the child closes its output.
    String out = new String(p.getInputStream().readAllBytes());
    assertTrue(p.waitFor(30, TimeUnit.SECONDS));
    // The captured output is the failure message, to show what the command printed.
    assertEquals(out, 0, p.exitValue());
    assertTrue(out, out.contains("Y = 42"));
  }
}
