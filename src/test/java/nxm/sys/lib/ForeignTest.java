/*
 * Tests running host programs in two ways. In the first, a command table in an option tree gives
 * EXPR the foreign support letter, and the kernel runs it. In the second, Foreign.runInternal is
 * called directly: it returns the exit status and stores standard output and standard error in the
 * named results. The second test also clears the shell's execute privilege, which is a static
 * field, and puts it back in finally.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Foreign commands (support letter O, or a line starting with '$'): host programs run by the shell. */
public class ForeignTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void foreignCommandOfAnOptionTreeRunsHostProgram() throws Exception {
    File tree = new File(tmp.getRoot(), "nxm/host");
    new File(tree, "cfg").mkdirs();
    // The tree is added as option host and configured before expr runs, so the kernel finds EXPR
    // in this commands.cnf.
    Files.write(new File(tree, "cfg/commands.cnf").toPath(), "! host programs\nEXP*R,O,0+\n".getBytes());
    String out = KernelTest.start("-command=option host " + tree.getPath() + "/",
        "-command=configure +C host", "-command=expr 6 * 7");
    assertTrue(out, out.contains("42"));
  }

  @Test
  public void hostCommandNeedsPrivilegeAndReportsFailures() {
    Midas M = new NeXtMidas(new String[0]).getMidas();
    // Exit status 0; OUT holds the program's output, trimmed of its line end.
    assertEquals(0, Foreign.runInternal(M, "expr 6 * 7", true, "OUT", "ERR"));
    assertEquals("42", M.results.getString("OUT").trim());
    // Division by zero makes expr exit non-zero and write to standard error, which lands in ERR.
    assertTrue(Foreign.runInternal(M, "expr 1 / 0", true, "OUT", "ERR") != 0);
    assertTrue(M.results.getString("ERR").length() > 0);
    try {
      // A program that cannot be started throws MidasException naming it, rather than returning a
      // status.
      Foreign.runInternal(M, "no-such-program-here", true, "OUT", "ERR");
      fail("ran a missing program");
    } catch (MidasException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("no-such-program-here"));
    }
    // Shell.privs is read and set statically, so every context shares it. The finally block
    // restores it so later tests keep the execute privilege.
    int privs = Shell.privs;
    Shell.setPriv(privs & ~Privileges.PRIV_EXECUTE);
    try {
      Foreign.runInternal(M, "expr 6 * 7", true, "OUT", "ERR");
      fail("ran without the privilege");
    } catch (MidasException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("No privilege"));
    } finally {
      Shell.setPriv(privs);
    }
  }
}
