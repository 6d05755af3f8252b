/*
 * Creates an option tree with TreeSession, then checks how OPTION lists it, reports it with /info,
 * finds trees with /find, and returns the list of mappings with /get. It also checks that /create
 * refuses to overwrite an existing tree, and that /delete removes only the mapping, after which a
 * /create without a path is reported.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.Table;

/** OPTION: making, listing, finding and removing option trees. */
public class OptionTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void optionCreatesListsFindsAndDeletesTrees() throws IOException {
    TreeSession s = new TreeSession();
    // The new tree gets the cfg, mcr, prim, exp and dat folders plus a commands.cnf, which are
    // checked below.
    File tree = s.create(tmp.getRoot(), "MINE");
    for (String area : new String[] {"cfg", "mcr", "prim", "exp", "dat"}) {
      assertTrue(area, new File(tree, area).isDirectory());
    }
    String cnf = new String(Files.readAllBytes(new File(tree, "cfg/commands.cnf").toPath()));
    assertTrue(cnf, cnf.startsWith("! commands.cnf - command dictionary of an option tree"));

    String out = s.run("option", "option mine /info=I", "option sys /find=F", "option nosuch /find=G", "option/get=L");
    assertTrue(out, out.contains("MINE         = " + tree.getPath() + "/"));
    Table info = s.M().results.getTable("I");
    // The /info table gives the path of the command dictionary and marks the tree as a DIRECTORY.
    assertEquals(tree.getPath() + "/cfg/commands.cnf", info.getS("COMMANDS"));
    assertEquals("DIRECTORY", info.getS("TYPE"));
    assertNotNull(s.M().results.getS("F"));
    // An unknown tree only warns, and the run continues to /get.
    assertTrue(out, out.contains("WARN: Unable to find option tree [NOSUCH] in CLASSPATH."));
    assertTrue(s.M().results.getS("L").contains("MINE"));

    out = s.run("option mine " + tmp.getRoot().getPath() + "/ /create");
    // Creating over the existing tree stops at the commands.cnf already present.
    assertTrue(out, out.contains("commands.cnf already exists"));

    out = s.run("option mine /delete", "option");
    assertTrue(out, out.contains("Deleted option tree [MINE] from mappings."));
    assertFalse(out, out.contains("MINE         ="));
    out = s.run("option mine /create");
    // Once the mapping is gone, the tree has no path, which /create reports as 'null'.
    assertTrue(out, out.contains("Option path 'null' not defined, or invalid"));
  }
}
