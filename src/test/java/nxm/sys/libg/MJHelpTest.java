/*
 * Builds a help index from two small .exp files in a temporary folder, then drives an MJHelp panel
 * on the Swing event thread, typing four search strings and recording the status label and list
 * size after each. The recordings go into arrays filled inside the lambda and are checked
 * afterwards, since invokeAndWait returns only once the lambda has run. The test is skipped when
 * there is no display.
 */
package nxm.sys.libg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.intr.Help;

/** The help panel: what it lists and says while a search is typed (needs a display). */
public class MJHelpTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void panelListsHitsAsTheSearchIsTyped() throws Exception {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
    File exp = tmp.newFolder("exp");
    // "verse" occurs only in greet.exp while "greeting" occurs in both files, which is what makes
    // the expected hit counts one and two.
    Files.write(new File(exp, "greet.exp").toPath(), "GREET - Writes a greeting card.\n\n  It holds a verse.\n".getBytes());
    Files.write(new File(exp, "hello.exp").toPath(), "HELLO - Says hello.\n\n  The greeting goes to the terminal.\n".getBytes());
    String index = new File(tmp.getRoot(), "index").getPath();
    // Help.main takes the index path first and the folder of .exp files second; the panel below
    // reads the index back from the same path.
    Help.main(new String[] {index, exp.getPath()});

    // One-slot and fixed-size arrays let the lambda hand its results out, because locals captured
    // by a lambda must be effectively final.
    final MJHelp[] help = new MJHelp[1];
    final String[] said = new String[4];
    final int[] listed = new int[4];
    SwingUtilities.invokeAndWait(() -> {
      help[0] = new MJHelp();
      help[0].setIndexPath(index);
      String[] typed = {"verse", "greeting", "greeting AND", "verse)"};
      for (int i = 0; i < typed.length; i++) {
        // Setting the text is expected to run the search at once, since the status and list are
        // read right after with no wait.
        help[0].queryInput.setText(typed[i]);
        said[i] = help[0].statusLabel.getText();
        listed[i] = help[0].results.getModel().getSize();
      }
    });
    assertEquals("1 result found for: verse", said[0]);
    assertEquals(1, listed[0]);
    assertEquals("2 results found for: greeting", said[1]);
    assertEquals(2, listed[1]);
    // A trailing AND counts as an unfinished query, so no search runs and the list is empty.
    assertEquals("Waiting for additional search terms...", said[2]);
    assertEquals(0, listed[2]);
    // The unmatched parenthesis of "verse)" sits at zero-based index 5; only the start of the
    // message is checked, and the whole message is the failure text.
    assertTrue(said[3], said[3].startsWith("Invalid search string at column 5 - "));
  }
}
