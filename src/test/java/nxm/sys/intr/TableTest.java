/*
 * Drives the TABLE command through one launcher session per test and checks the printed text. It
 * covers creating and editing tables, sort modes and flags, merges, listing and errors, then
 * saving and loading tables as text, config, XML and the brace-and-key format.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.KernelTest;

/** The TABLE command, run from the launcher as a user runs it. */
public class TableTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Every command gets the "-command=" prefix, so all of them run in order in the same session and
   * share results and tables.
   */
  private static String run(String... commands) {
    String[] opts = new String[commands.length];
    for (int i = 0; i < commands.length; i++) opts[i] = "-command=" + commands[i];
    return KernelTest.start(opts).replace("\r", "");
  }

  /**
   * Lines are joined with newlines plus a final newline and written in the platform's default
   * charset.
   */
  private File write(String name, String... lines) throws IOException {
    File f = tmp.newFile(name);
    Files.write(f.toPath(), String.join("\n", lines).concat("\n").getBytes());
    return f;
  }

  @Test
  public void functionsReadAndChangeATable() {
    // Trace: after SETKEY F the table has A, B, C and F, so GETSIZE gives 4 and GETKEYS/R/S lists
    // them sorted and reversed as F,C,B,A. COPY makes T2 equal to T (true); changing F in T2
    // afterwards makes them differ (false).
    String out = run("table T CREATE {A=1,B=hello,C={D=2}}", "table T GETKEY B KB", "table T SETKEY F 42",
        "table T GETSIZE N", "table T GETKEYS/R/S KS", "table T COPY T2", "table T EQUALS T2 EQ1",
        "table T2 SETKEY F 43", "table T EQUALS T2 EQ2", "say \"^KB ^N ^KS ^EQ1 ^EQ2\"",
        "table T SETMODE Sorted", "table T GETMODE MO", "table T SORT/K/R", "table T GETKEYS/S KS",
        "say \"^MO ^KS\"", "table T SETFLAGS ReadOnly", "table T SETKEY G 1", "table T GETFLAGS FL",
        "say ^FL", "table M MERGE {A=1,B=2} {B=3,C=4}", "table MR MERGE/R {A=1,B=2} {B=3,C=4}",
        "say \"^M ^MR\"", "table T LIST", "table T SORT", "table T NOSUCH", "table NOTHERE LIST");
    assertTrue(out, out.contains("hello 4 F,C,B,A true false"));
    assertTrue(out, out.contains("Sorted F,C,B,A"));
    // Once ReadOnly is set, SETKEY G is refused with this message.
    assertTrue(out, out.contains("Table is read-only, can not change key G"));
    assertTrue(out, out.contains("|ReadOnly|"));
    // Without /R a key already present keeps its first value (B=2); with /R the later table
    // replaces it (B=3).
    assertTrue(out, out.contains("{A=1,B=2,C=4} {A=1,B=3,C=4}"));
    // LIST shows a nested table as a line with its entry count, followed by its own keys indented
    // one step further.
    assertTrue(out, out.contains("  T: C               = Table of 1 entries\n 1S:  D              = 2"));
    // A bare SORT is rejected, because it needs /K (by key) or /V (by value).
    assertTrue(out, out.contains("SORT function requires either the /K or /V modifier"));
    assertTrue(out, out.contains("Unsupported table function: NOSUCH"));
    // Listing a table that was never made fails with this message.
    assertTrue(out, out.contains("TAB= is required for FUNC=LIST"));
  }

  @Test
  public void saveAndLoadTextConfigXmlAndOpalTables() throws IOException {
    String tbl = new File(tmp.getRoot(), "t.tbl").getPath();
    String cfg = new File(tmp.getRoot(), "t.cfg").getPath();
    // The XML holds a comment, an attribute, an entity, two items with the same tag, one of them
    // empty, and an empty element.
    File xml = write("t.xml", "<?xml version=\"1.0\"?>", "<!-- a comment -->", "<config name=\"demo\">",
        "  <title>A &amp; B</title>", "  <item id=\"1\">first</item>", "  <item id=\"2\"/>", "  <empty/>",
        "</config>");
    // The brace-and-key file mixes a line comment, a typed value "L:5", a nested table and an
    // alias "@Name" to another key.
    File opal = write("o.tbl", "{", "  Name = \"Widget\"  // comment", "  Count = L:5", "  Sub = {",
        "    Inner = 7", "  }", "  Alias = @Name", "}");
    // The same table goes through SAVE and LOAD/T, and through SAVECFG and LOADCFG; each copy is
    // compared with EQUALS. In the XML table the second <item> is reached as ITEM#0, while ITEM
    // holds the first, whose text is under #CDATA#.
    String out = run("table T CREATE {A=1,B=\"x, y!\",C={D=2,E=3}}", "table T SAVE " + tbl,
        "table T2 LOAD/T " + tbl, "table T EQUALS T2 EQT", "table T SAVECFG " + cfg,
        "table T3 LOADCFG " + cfg, "table T EQUALS T3 EQC", "say \"^EQT ^EQC ^T2.B\"",
        "table X LOAD/X " + xml.getPath(), "results/res=CD X.ITEM.#CDATA#", "table X GETKEY ITEM#0 I2",
        "say \"^X.NAME|^X.TITLE|^X.ITEM.ID|^CD|^I2.ID|[^X.EMPTY]\"",
        "table O LOAD/O " + opal.getPath(), "say \"^O.NAME ^O.COUNT ^O.SUB.INNER ^O.ALIAS\"",
        "table/flags=ReadOnly R LOAD/T " + tbl, "table R GETFLAGS RF", "say ^RF");
    // The value "x, y!" comes back whole, so the comma and the bang survive the text round trip.
    assertTrue(out, out.contains("true true x, y!"));
    // Attributes become keys (NAME=demo and ID), the &amp; entity is decoded, and an empty element
    // gives an empty value.
    assertTrue(out, out.contains("demo|A & B|1|first|2|[]"));
    // Both the // comment and the L: prefix are dropped from the values, and ALIAS resolves to the
    // value of Name.
    assertTrue(out, out.contains("Widget 5 7 Widget"));
    assertTrue(out, out.contains("|ReadOnly|"));
    // None of the loads or saves may print an error.
    assertFalse(out, out.contains("ERROR"));
  }
}
