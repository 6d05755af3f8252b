package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The bridge MATLAB's Java interface loads, used as a MATLAB session does. */
public class MatLabTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Properties saved;

  /** The bridge sets process-wide properties (HOME, NMROOT, NONATIVE, NOEXTERNAL); they are put back. */
  @Before
  public void saveProperties() {
    // Cloned, so the properties the bridge sets after this are not written into the copy that gets
    // restored.
    saved = (Properties) System.getProperties().clone();
  }

  @After
  public void restoreProperties() {
    System.setProperties(saved);
  }

  @Test
  public void opensRunsCommandAndReadsResultBack() throws Exception {
    File home = tmp.newFolder("home");
    Files.write(new File(home, "nmstartup.mm").toPath(),
        "startmacro\n  results/global STARTED yes\nendmacro\n".getBytes());
    String root = Shell.getNmRoot();
    MatLab ml = new MatLab(root, home.getPath(), "true");
    ml.open();
    assertTrue(ml.isOpen());
    // The global result set by the startup macro in HOME is readable; the text value comes back
    // upper-cased as "YES".
    assertEquals("YES", ml.getResult("STARTED").get("STARTED"));      // HOME's nmstartup.mm ran
    // CALC works in postfix order, 6 7 * is 42, and the result reads back as "42.0".
    assertEquals("Done", ml.runCommand("calc Y 6 7 *"));
    assertEquals("42.0", ml.getResult("Y").get("Y"));
    Map<String, String> aux = ml.getResult("AUX");                      // a table, one entry a key
    // HOME is stored with a trailing separator.
    assertEquals(home.getPath() + "/", aux.get("HOME"));
    String[] opts = ml.getNmOpts();
    // The first option is a root holding the command configuration.
    assertTrue(new File(opts[0], "nxm/sys/cfg/commands.cnf").isFile());
    ml.close();
    assertFalse(ml.isOpen());
  }
}
