/*
 * Builds an option tree in a temporary folder with TreeSession, gives it macro files and command
 * lines, loads it with CONFIGURE, and then checks the shell output, the command dictionary and the
 * OPT results. One TreeSession keeps its session across run calls, so the dictionary and path left
 * by one configure are what the next commands see. Command lines have the form NAME with a * after
 * the letters that must be typed, then a type, a count and parameter defaults.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.Args;
import nxm.sys.lib.Shell;

/** CONFIGURE: loading an option tree's commands, and the dictionary rules it rests on. */
public class ConfigureTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void createdTreeIsLoadedAndItsCommandRuns() throws IOException {
    TreeSession s = new TreeSession();
    // The tree's name is given in capitals here, but configure below names it in lower case, so
    // the test also shows that tree names are matched without regard to case.
    File tree = s.create(tmp.getRoot(), "MINE");
    TreeSession.write(tree, "mcr/greet.mm", "startmacro s:name[World]", "  say \"Hello ^name\"", "endmacro");
    // "gre Bob" later works, so the letters before the * are enough to call this command.
    TreeSession.addCommands(tree, "GRE*ET,M,1,NAME=");
    // The first greet runs before the tree is loaded, so it must fail. After loading, the default
    // World and the argument Bob both come out in capitals.
    String out = s.run("greet", "configure +C mine", "greet", "gre Bob");
    assertTrue(out, out.startsWith("ERROR: Command not found: greet"));
    assertTrue(out, out.contains("Hello WORLD\nHello BOB"));
    assertEquals("MINE,SYS", s.M().results.getS("OPT.PATH"));
    // The classpath result for the tree is its folder with a trailing slash.
    assertEquals(tree.getPath() + "/", s.M().results.getS("OPT.CLASSPATH.MINE"));
  }

  @Test
  public void kClearsTheDictionaryAndThePath() throws IOException {
    TreeSession s = new TreeSession();
    File tree = s.create(tmp.getRoot(), "MINE");
    TreeSession.write(tree, "mcr/greet.mm", "startmacro", "  say hi", "endmacro");
    TreeSession.addCommands(tree, "GRE*ET,M,0");
    // Load MINE first so the +K runs below have tree commands to remove.
    s.run("configure +C mine");
    // +KC clears the dictionary and then loads only SYS, so greet is gone but say still works and
    // the path is just SYS.
    String out = s.run("configure +KC sys", "greet", "say back");
    assertTrue(out, out.contains("Command not found: greet"));
    assertTrue(out, out.contains("back"));
    assertEquals("SYS", s.M().results.getS("OPT.PATH"));
    // +K on its own leaves the dictionary empty, so even SAY is not found and the path is blank.
    out = s.run("configure +K", "say gone");
    assertTrue(out, out.contains("Command not found: say"));
    assertEquals("", s.M().results.getS("OPT.PATH"));
  }

  @Test
  public void treeCommandsAreSortedInAndTakeAbbreviationsByOrder() throws IOException {
    TreeSession s = new TreeSession();
    File tree = s.create(tmp.getRoot(), "MINE");
    // AAB*C is listed after ZZ*TOP, out of name order, and SE*AL and SETU*PX sit among SYS names
    // such as SET.
    TreeSession.addCommands(tree, "SA*Y,M,1,TEXT=", "SE*AL,M,0", "SETU*PX,M,0", "ZZ*TOP,M,0", "AAB*C,M,0");
    String out = s.run("configure +C mine");
    // The out-of-order entry is reported but still loaded, since "aab" later resolves to AABC.
    assertTrue(out, out.contains("'AABC;MINE:3,M,0' appears out-of-order in MINE"));
    // Record the dictionary size now so the reload below can be shown not to add duplicates.
    int size = s.M().dictionary.getSize();
    // a tree command of a SYS name comes before the SYS one
    assertEquals("MINE", parse(s, "sa x").option);
    // the first entry in name order that the text abbreviates wins: SEAL before SEDIT ... SET
    assertEquals("SEAL", parse(s, "se").name);
    assertEquals("SET", parse(s, "set").name);
    // "sets" is not a prefix of SETUPX, so the lookup falls through to a SYS command.
    assertEquals("SYS", parse(s, "sets").option);
    assertEquals("SETUPX", parse(s, "setu").name);
    assertEquals("AABC", parse(s, "aab").name);
    // "AA" is shorter than the AAB that AABC requires, and no other entry matches it.
    assertFalse(s.M().dictionary.findMatch("AA") >= 0);
    // loading the tree again replaces its entries
    s.run("configure +C mine");
    // Reloading MINE must replace its entries rather than add to them: the size and the path stay
    // the same.
    assertEquals(size, s.M().dictionary.getSize());
    assertEquals("MINE,SYS", s.M().results.getS("OPT.PATH"));
  }

  private static Args parse(TreeSession s, String line) {
    return Shell.parseCommand(s.M(), line);
  }
}
