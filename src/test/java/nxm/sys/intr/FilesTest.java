/*
 * Tests FILES, which lists the files that match a pattern, an extension and a path, or a pattern
 * on an AUX search path, and ERASE, which removes files by name. Data files come from
 * HEADERMOD/create in a temporary folder, so each listing line can be checked for its type,
 * format, size and byte count.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FILES listing the files of a path or of the AUX search paths, and ERASE removing files. */
public class FilesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void listsAndErasesFiles() throws Exception {
    String dir = tmp.getRoot().getPath() + "/";
    // A plain file with no data header, so it appears only when all extensions are listed.
    new File(dir + "notes.txt").createNewFile();
    // In the listing commands, the three quoted values are the pattern, the extension and the
    // path. An empty extension lists every kind of file, and /list stores the names in a result
    // instead of printing them.
    String out = HeadermodTest.run("headermod/create " + dir + "one format=SI size=3",
        "headermod/create/detach " + dir + "two format=SD size=2",
        "files \"*\",\"tmp\",\"" + dir + "\"", "files/h \"*\",\"tmp\",\"" + dir + "\"",
        "files/list=L \"*\",\"\",\"" + dir + "\"", "say \"L=^L\"",
        "results AUX.FT \"" + dir + "\"", "aux FT FT", "files \"o*\",\"tmp\"",
        "files/e/verbose \"two\",\"tmp\",\"" + dir + "\"",
        "erase/verbose " + dir + "one " + dir + "notes.txt", "erase " + dir + "one");
    assertTrue(out, out.contains("Auxiliary [NOT] = " + dir + "   (2 files)"));
    // SI size 3 is 3 shorts of 2 bytes, or 6 bytes. SD size 2 is 2 doubles, or 16 bytes.
    assertTrue(out, out.contains(" 1000  SI           3.0           6  one.tmp"));
    assertTrue(out, out.contains("Auxiliary [FT] = " + dir + "   (1 files)"));
    assertTrue(out, out.contains(" 1000  SD           2.0          16  two.tmp"));
    // The stored list is comma-separated and in name order, and includes the .det and .txt files.
    assertTrue(out, out.contains("L=" + dir + "notes.txt," + dir + "one.tmp," + dir + "two.det," + dir + "two.tmp\n"));
    // /e erases what the listing matches; removing two.tmp also removes two.det.
    assertTrue(out, out.contains("Erased file:" + dir + "two.tmp"));
    assertTrue(out, out.contains("Erased file:" + dir + "one.tmp"));
    // one.tmp is already gone, so the second erase reports that nothing was found.
    assertTrue(out, out.contains("File " + dir + "one not found to erase"));
    assertFalse(new File(dir + "two.det").exists());         // detached data goes with its header
    assertFalse(new File(dir + "notes.txt").exists());
    // Every file made by the test must be gone at the end.
    assertTrue(tmp.getRoot().list().length == 0);
  }

  @Test
  public void unquotedPatternsFindTheirFiles() throws Exception {
    String dir = tmp.getRoot().getPath() + "/";
    new File(dir + "tone.tmp").createNewFile();
    new File(dir + "tone.det").createNewFile();
    // An unquoted word is a pattern. Without a path it searches AUX FT, and a second word sets the
    // extension. A and C match both files, but B matches only the .det file.
    String out = HeadermodTest.run("results AUX.FT \"" + dir + "\"", "aux FT FT", "files/list=A t*", "files/list=B * det",
        "files/list=C " + dir + "t*", "say \"^A|^B|^C\"");
    String both = dir + "tone.det," + dir + "tone.tmp";
    assertTrue(out, out.contains(both + "|" + dir + "tone.det|" + both + "\n"));
  }
}
