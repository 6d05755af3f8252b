/*
 * Runs FIND, which looks up a data file on the AUX search paths, and FNAME, which parses a file
 * name into parts or builds a name from parts, all in one session in a temporary folder.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FIND looking up a file on the search paths, FNAME building and parsing file names. */
public class FindTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void findsFilesAndBuildsNames() throws Exception {
    File dir = tmp.newFolder("area");
    String root = tmp.getRoot().getPath();
    // AUX.FT points at the folder and AUX FT makes it a search path, so FIND resolves the bare
    // name fnd to fnd.tmp there.
    String out = HeadermodTest.run("headermod/create " + dir.getPath() + "/fnd size=1",
        "results AUX.FT \"" + dir.getPath() + "/\"", "aux FT FT", "find fnd FN", "say \"FN=^FN\"", "find/url fnd FU", "say \"FU=^FU\"",
        "find nothere NF", "say \"NF=[^NF]\"",
        "fname/parse X AR RT EX " + root + "/x/name.ext", "say \"^AR|^RT|^EX\"",
        "fname \"\" \"" + root + "/\" abc tmp OUT", "say \"OUT=^OUT\"", "fname SYS CFG commands cnf");
    // Plain FIND stores the canonical path, while /url stores a file: URL built from the path as
    // given. A missing file stores an empty result.
    assertTrue(out, out.contains("FN=" + new File(dir, "fnd.tmp").getCanonicalPath() + "\n"));
    assertTrue(out, out.contains("FU=file:" + dir.getPath() + "/fnd.tmp\n"));
    assertTrue(out, out.contains("NF=[]"));
    // /parse splits the path into its area (with the trailing slash), its root name and its
    // extension.
    assertTrue(out, out.contains(root + "/x/|name|ext\n"));
    assertTrue(out, out.contains("OUT=" + root + "/abc.tmp"));
    // With no result name, FNAME prints the name it built from the SYS tree, the CFG area and
    // commands.cnf.
    assertTrue(out, out.contains("Filename := ") && out.contains("nxm/sys/cfg/commands.cnf"));
  }
}
