/*
 * Saves results into a data file as keywords, removes them, and loads them back, checking both the
 * keyword listing and the restored values.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** RESULTS /SAVE and /LOAD with a data file: the results kept as its keywords. */
public class ResultsFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void savesAndLoadsResultsAsDataFileKeywords() {
    String f = new File(tmp.getRoot(), "res.tmp").getPath();
    String out = HeadermodTest.run("set A 5", "set S \"two words\"", "set T {X=1,Y=abc}",
        "results/save=\"" + f + "\" S", "keyword list " + f,
        "results/save=\"" + f + "\"", "remove A", "remove S", "remove T",
        "results/load=\"" + f + "\"", "say \"^A|^S|^T.Y\"");
    // Saving only S writes it between RESULTS_DUMP START and END markers.
    assertTrue(out, out.contains("RESULTS_DUMP               = START\nS                          = two words\n"
        + "RESULTS_DUMP               = END\n"));
    // The later save of all results lets A, S and the table T all come back, and T.Y reads ABC.
    assertTrue(out, out.contains("5|two words|ABC\n"));
  }
}
