/*
 * Tests JnlpFile on a JNLP document written to the temporary folder. First, the kernel's status
 * and datalist commands read it by its extension and print it back as XML with single-quoted
 * attributes. Then the document is read directly, its title is changed, and it is moved through
 * toTable and fromTable into a second JnlpFile, which is written out and checked as text.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A JNLP file opened by its extension: read into its elements, listed and written back as XML. */
public class JnlpFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsListsAndWritesBack() throws Exception {
    File f = new File(tmp.getRoot(), "a.jnlp");
    // Joining with "\n" and a final empty string ends the file with a line break. The "&amp;" in
    // the title has to be decoded on reading and encoded again on output.
    Files.write(f.toPath(), String.join("\n", "<?xml version=\"1.0\" encoding=\"utf-8\"?>",
        "<jnlp spec=\"1.0+\" codebase=\"http://127.0.0.1/app\" href=\"a.jnlp\">",
        "  <information><title>Test &amp; App</title><vendor>Me</vendor><homepage href=\"http://127.0.0.1/\"/></information>",
        "  <resources><j2se version=\"1.6+\"/><jar href=\"main.jar\" main=\"true\"/></resources>",
        "  <application-desc main-class=\"a.Main\"/>", "</jnlp>", "").getBytes());
    String out = KernelTest.start("-command=status " + f.getPath(), "-command=datalist " + f.getPath()).replace("\r", "");
    assertTrue(out, out.contains("JnlpFile    : file:" + f.getPath()));
    // The printed codebase gains a trailing "/" that the input does not have.
    assertTrue(out, out.contains("<jnlp spec='1.0+' codebase='http://127.0.0.1/app/' href='a.jnlp'>\n"));
    assertTrue(out, out.contains("    <title>Test &amp; App</title>\n"));
    assertTrue(out, out.contains("    <jar href='main.jar' main='true'/>\n"));
    // Splitting on the declaration yields one more piece than there are declarations, so 2 pieces
    // means both commands together printed the document once.
    assertEquals(1, out.split("<\\?xml").length - 1);                   // the document once

    Midas M = new NeXtMidas(new String[0]).getMidas();
    JnlpFile in = (JnlpFile) BaseFile.getInstanceFor(M, f.getPath());
    assertTrue(in.open(BaseFile.INPUT));
    in.close();
    // getInfo and toTable are used after close, so the parsed elements are still available after
    // the file is closed. The "<" and ">" in the new title must come out as "&lt;" and "&gt;".
    in.getInfo().setTitle("Other <title>");
    JnlpFile copy = (JnlpFile) BaseFile.getInstanceFor(M, new File(tmp.getRoot(), "b.jnlp").getPath());
    copy.fromTable(in.toTable());
    assertTrue(copy.open(BaseFile.OUTPUT));
    copy.close();
    String text = new String(Files.readAllBytes(new File(tmp.getRoot(), "b.jnlp").toPath()));
    assertTrue(text, text.contains("<title>Other &lt;title&gt;</title>"));
    // The input's self-closing application-desc is written back with an opening tag.
    assertTrue(text, text.contains("<application-desc main-class='a.Main'>"));
  }
}
