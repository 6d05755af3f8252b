/*
 * Builds data files with HEADERMOD, KEYWORD and FILE commands in one session (via
 * HeadermodTest.run), then checks STATUS. STATUS puts header values into positional or named
 * results, lists keywords, data and subrecords, and reports bad keys and missing files.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** STATUS of a data file: its header, keys into results (P2..P11 or by name), keywords and data. */
public class StatusTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void givesKeysKeywordsAndData() {
    String f = new File(tmp.getRoot(), "st").getPath();
    // The header values are chosen to be distinct (xdelta 0.5, ystart 2, ydelta 3, subsize 2, size
    // 3) so each positional result shows which field it came from. One frame of (4,5) is then
    // written.
    String out = HeadermodTest.run("headermod/create " + f + " type=2000 format=SL xdelta=0.5 ystart=2 ydelta=3 yunits=1 subsize=2 size=3",
        "keyword put " + f + " GAIN 7", "file open/d/w F " + f, "file write F (4,5)", "file close F",
        "status " + f + " R2 R3 R4 R5 R6 R7 R8 R9 R10 R11",
        "say \"^R2 ^R3 ^R4 ^R5 ^R6 ^R7 ^R8 ^R9 ^R10 ^R11\"",
        "status " + f + " DS=D XSTART=X NOSUCHKEY=N", "say \"D=^D X=^X\"",
        "status/k " + f, "status/d=2 " + f, "status/t " + f, "status " + f + ".nope");
    // The ten positional results R2..R11 print in order as these header values, ending with type
    // 2000 and format SL.
    assertTrue(out, out.contains("3.0 2.0 0.5 0 2 3.0 3.0 1 2000 SL"));
    // XSTART was never set, so it reads back as 0.0.
    assertTrue(out, out.contains("D=512.0 X=0.0"));
    // An unknown key name is rejected as a syntax error.
    assertTrue(out, out.contains("Bad parameter syntax: NOSUCHKEY=N"));
    assertTrue(out, out.contains("GAIN                     D = 7.0"));
    // /d=2 lists two elements. Element 0 is the written frame (4,5), and element 1, never written,
    // lists as (0,0).
    assertTrue(out, out.contains("       0: (4,5)\n       1: (0,0)\n"));
    assertTrue(out, out.contains("There are no TIMELINE keywords in"));
    assertTrue(out, out.contains("Could not open " + f + ".nope: Could not find"));
  }

  @Test
  public void givesSubrecordDefinitionsAndBadResultNamesAreErrors() {
    String f = new File(tmp.getRoot(), "r3").getPath();
    // Makes a record file (type 3000) with two subrecords, X as SD and Y as SF.
    String out = HeadermodTest.run("headermod/create " + f + " TYPE=3000 SUBRECORDS=\"X|SD,Y|SF\" SIZE=1",
        "status " + f + " SR(2)=S C(X)=T", "say \"^S.NAME ^S.FORMAT ^T.NAME ^T.FORMAT\"", "set A)B 5", "say after");
    assertTrue(out, out.contains("Y SF X SD"));
    // The session goes on after the bad name, so the later "say after" still prints.
    assertTrue(out, out.contains("Bad result name A)B"));
    assertTrue(out, out.contains("after"));
  }
}
