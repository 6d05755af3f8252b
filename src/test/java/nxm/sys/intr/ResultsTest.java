/*
 * Runs RESULTS, GET, SET and REMOVE through the launcher. The tests cover listing in several
 * radixes, counting by wildcard, saving to and loading from text and data files, protected AUX
 * results and wildcard removal, and the /global, /parent and /force options reaching other tables
 * or a read-only one.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.KernelTest;

/** RESULTS, GET, SET and REMOVE, run from the launcher as a user runs them. */
public class ResultsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each command becomes a -command= option, and carriage returns are stripped so the assertions
   * can match "\n".
   */
  private static String run(String... commands) {
    String[] opts = new String[commands.length];
    for (int i = 0; i < commands.length; i++) opts[i] = "-command=" + commands[i];
    return KernelTest.start(opts).replace("\r", "");
  }

  @Test
  public void resultsSetsListsInRadixAndCounts() {
    String out = run("results L:N 255", "results B \"Two words\"", "results/hex N", "results/bin N",
        "results/radix=8 N", "results B", "results/res=Z B", "say [^Z]", "results/count=C N*",
        "say \"count=^C\"", "results NOPE", "new \"double[]\" DA {1.5,2.5,3}", "say ^DA", "results DA");
    // 255 is listed as 0x000000FF in hex, as 32 binary digits, and as 0o377 in octal.
    assertTrue(out, out.contains("N               = 0x000000FF"));
    assertTrue(out, out.contains("= 0b00000000000000000000000011111111"));
    assertTrue(out, out.contains("= 0o377"));
    // The prefix 9S matches the 9 characters of "Two words", just as 3d later marks the three
    // doubles of DA.
    assertTrue(out, out.contains(" 9S: B               = Two words"));
    assertTrue(out, out.contains("[Two words]"));
    // Of the results set here, only N matches N*.
    assertTrue(out, out.contains("count=1"));
    assertTrue(out, out.contains("Result [NOPE] not found"));
    assertTrue(out, out.contains("\n(1.5,2.5,3.0)\n 3d: DA              = (1.5,2.5,3.0)\n"));
  }

  @Test
  public void saveAndLoadRoundTripAsTextAndDataFile() {
    String txt = new File(tmp.getRoot(), "one.txt").getPath();
    String all = new File(tmp.getRoot(), "all.txt").getPath();
    String prm = new File(tmp.getRoot(), "all.tmp").getPath();
    String out = run("set C \"Two words\" D 7 E {X=1,Y=\"abc\"} F \"wow!\"", "results C /save=" + txt,
        "results /save=" + all, "results /save=" + prm, "remove C D E F",
        "results /load=" + txt, "say \"C=^C\"", "remove C",
        "results /load=" + all, "say \"^C|^D|^E.Y|^F\"", "remove C D E F",
        "results /load=" + prm, "say \"^C|^D|^E.Y|^F\"");
    assertTrue(out, out.contains("C=Two words\n"));
    // The pattern must appear exactly twice: once after the text load and once after the data-file
    // load.
    assertEquals(out, 2, out.split("Two words\\|7\\|abc\\|wow!", -1).length - 1);
    // One of the full-dump loads reports that AUX cannot be overwritten, yet nothing is reported
    // as an ERROR.
    assertTrue(out, out.contains("Forbidden to overwrite AUX"));
    assertFalse(out, out.contains("ERROR"));
  }

  @Test
  public void protectedTablesStayAndWildcardsRemove() {
    String out = run("results AUX 5", "set AB1 1 AB2 2 AC 3 Z 4", "remove/verbose A* Z",
        "get AUX.HOME Z AC", "set/force S 1");
    assertTrue(out, out.contains("Forbidden to overwrite result: AUX"));
    assertTrue(out, out.contains("AUX is protected"));
    // AUX matches A* but is protected, so only AB1, AB2, AC and Z are removed.
    assertTrue(out, out.contains("removing AB1\nremoving AB2\nremoving AC\nremoving Z"));
    assertTrue(out, out.contains("AUX.HOME"));
    assertTrue(out, out.contains("Result [Z] not found\nResult [AC] not found"));
  }

  @Test
  public void parentGlobalAndForceReachTheirTables() throws IOException {
    File mm = tmp.newFile("scope.mm");
    // Inside the macro, G goes to the global table, P to the caller's table and L to the macro's
    // own table. GET /parent reads P back as 2, and the global count finds 1 match for G.
    Files.write(mm.toPath(), String.join("\n", "startmacro", "  results/global G 1", "  results/parent P 2",
        "  results L 3", "  get/parent/res=PR P", "  results/global/count=NG G", "  say \"in=^PR,^NG\"",
        "  remove/global G", "endmacro", "").getBytes());
    String out = run("%scope /MFN=" + mm.getPath(), "say \"out=^P\"", "results L", "results G",
        "table T CREATE {A=1}", "table T SETFLAGS ReadOnly", "results T.A 5", "results/force T.A 6",
        "say T.A=^T.A");
    assertTrue(out, out.contains("in=2,1"));
    assertFalse(out, out.contains("Result [NG] not found"));
    assertTrue(out, out.contains("out=2"));
    // L ended with the macro and G was removed globally, so neither exists for the caller.
    assertTrue(out, out.contains("Result [L] not found\nResult [G] not found"));
    assertTrue(out, out.contains("Table is read-only, can not change key A"));
    // The read-only table refuses 5, but /force writes 6.
    assertTrue(out, out.contains("T.A=6"));
  }
}
