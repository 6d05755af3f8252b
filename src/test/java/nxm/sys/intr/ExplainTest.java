/*
 * Tests EXPLAIN against a tree EXT that holds one intrinsic, HELLO, whose Java source
 * TreeSession.hello writes. With /gen, EXPLAIN builds nxm/ext/exp/hello.exp from that source. A
 * plain EXPLAIN prints the file, and a section name prints just that part. With /check, EXPLAIN
 * compares the file with the source, prints warnings, and stores their count in the result named
 * by /out.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** EXPLAIN: explain files made from a command's source, shown and checked. */
public class ExplainTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A session with tree EXT loaded, holding the source of its command HELLO. */
  private TreeSession session() throws IOException {
    TreeSession s = new TreeSession();
    File tree = s.create(tmp.getRoot(), "EXT");
    // The source must be in place before explain /gen reads it to build the file.
    TreeSession.write(tree, "intr/Hello.java", TreeSession.hello("EXT"));
    TreeSession.addCommands(tree, "HEL*LO,I,1,NAME=World");
    // Loading the tree after its files are written puts HELLO in the dictionary, so EXPLAIN can
    // find it.
    s.run("configure +C ext");
    return s;
  }

  @Test
  public void generatedExplainFileIsShown() throws IOException {
    TreeSession s = session();
    // The first command writes the file; the second prints it, ending with the syntax line built
    // from the dictionary entry.
    String out = s.run("explain hello /gen", "explain hello");
    assertTrue(new File(tmp.getRoot(), "nxm/ext/exp/hello.exp").isFile());
    assertTrue(out, out.startsWith("HELLO - Says hello to a name.\n\n"
        + "  The greeting is written to the terminal,\n  in capitals with /LOUD.\n\n"
        + "PARAMETERS:\n  <NAME>  who to greet\n\nSWITCHES:\n  /LOUD  say it in capitals\n\n"
        + "Syntax: \n  HELLO;EXT <NAME>\n"));
  }

  @Test
  public void sectionsChecksAndExistingFiles() throws IOException {
    TreeSession s = session();
    s.run("explain hello /gen");
    // A section name limits the output to that heading and its entries.
    String out = s.run("explain hello switches");
    assertEquals("SWITCHES:\n  /LOUD  say it in capitals\n\n", out);
    // A freshly generated file agrees with the source, so the check prints nothing and stores 0.
    out = s.run("explain hello /check /out=N");
    assertEquals("", out);
    assertEquals(0, s.M().results.getL("N"));

    File exp = new File(tmp.getRoot(), "nxm/ext/exp/hello.exp");
    List<String> lines = Files.readAllLines(exp.toPath());
    // Dropping the /LOUD line makes the file miss one switch that the source declares.
    lines.removeIf(l -> l.contains("/LOUD  "));
    Files.write(exp.toPath(), lines);
    // Exactly one warning is expected, so N becomes 1.
    out = s.run("explain hello /check /out=N");
    assertTrue(out, out.contains("WARN: Did not find reference to switch /LOUD"));
    assertEquals(1, s.M().results.getL("N"));

    // /gen refuses to overwrite an existing file unless /new is given.
    out = s.run("explain hello /gen");
    assertTrue(out, out.contains("hello.exp already exists, use /NEW to overwrite"));
    // Regenerating with /new restores the /LOUD entry, so the next check is clean again.
    s.run("explain hello /gen /new");
    assertEquals(0, s.run("explain hello /check /out=N").length());
    assertEquals(0, s.M().results.getL("N"));
  }

  @Test
  public void namesWithoutDictionaryEntryOrFile() throws IOException {
    TreeSession s = new TreeSession();
    // NOSUCHCMD fails at the dictionary lookup, while SAY is in the dictionary but this session
    // has no explain file for it. Neither case reaches the syntax line.
    String out = s.run("explain nosuchcmd", "explain say");
    assertTrue(out, out.contains("WARN: 'NOSUCHCMD' is not in the command dictionary. No explain file is available."));
    assertTrue(out, out.contains("No Explain file found for command: 'SAY'"));
    assertFalse(out, out.contains("Syntax"));
  }
}
