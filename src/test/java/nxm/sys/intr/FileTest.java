/*
 * Exercises the FILE intrinsic on files in a temporary folder, using HeadermodTest.run so each
 * line becomes one command of a single session. HEADERMOD/create makes the data files first. FILE
 * then opens them under a label, reads and writes through that label and closes them, or works on
 * them by name (protect, copy, rename, save, name, detach). The checks cover both the terminal
 * output and the bytes left on disk.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FILE: open, read, write and close files by label, and the functions that work on files on disk. */
public class FileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String path(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  @Test
  public void opensWritesReadsAndCloses() throws Exception {
    String f = path("d"), t = path("t.txt");
    // The text after "!" on the first line is a comment, so reading that line gives just "first".
    Files.write(new File(t).toPath(), "first ! comment\nsecond\n".getBytes());
    // The first read stores 1.25 in A. The second read has no result name, so it prints -2.0,
    // which shows that it went on from where the first read stopped. NEXT and READ on the text
    // file give its two lines in turn.
    String out = HeadermodTest.run("headermod/create " + f + " format=SD size=3",
        "file open/d/w F " + f, "file write F 1.25", "file write F -2", "file close F",
        "file open/d F " + f, "file read F A", "file read F", "file close F", "say \"A=^A\"",
        "file open/t T " + t, "file next T L1", "file read T L2", "file close T", "say \"^L1|^L2\"",
        "file open/t/w W " + path("w.txt"), "file write W hello", "file close W", "file read W");
    assertTrue(out, out.contains("A=1.25\n"));
    assertTrue(out, out.contains("-2.0\n"));                 // read on from where the first read ended
    assertTrue(out, out.contains("first|second\n"));
    // The text file holds the word in capitals, followed by a newline.
    assertEquals("HELLO\n", new String(Files.readAllBytes(new File(path("w.txt")).toPath())));
    // After W is closed, the label no longer refers to an open file, so reading it fails with a
    // type message.
    assertTrue(out, out.contains("File W must be a Text|Data|BaseFile object"));
  }

  @Test
  public void protectsSavesRenamesCopiesNamesAndDetaches() throws Exception {
    String a = path("a"), b = path("b"), c = path("c");
    // The first keyword put is refused while the file is protected; after unprotect, K becomes 2.
    // The second copy to b is refused because b.tmp now exists. /f/m writes into sub/deep, which
    // does not exist yet. Renaming b to c succeeds, but renaming a onto c is refused. SAVE then
    // moves c.tmp to c.prm.
    String out = HeadermodTest.run("headermod/create " + a + " format=SL size=4",
        "file open/d/w F " + a, "file write F 11", "file write F 22", "file close F",
        "file protect " + a, "keyword put " + a + " K 1", "file unprotect " + a, "keyword put " + a + " K 2",
        "file copy " + a + " " + b + ".tmp", "file copy " + a + " " + b + ".tmp", "file copy/f/m " + a + " " + path("sub/deep/b.tmp"),
        "file rename " + b + " " + c, "file rename " + a + " " + c, "file save " + c,
        "file name N (" + tmp.getRoot().getPath() + ",x) y tmp", "say \"N=^N\"");
    // Only the put made while the file was protected gives this message.
    assertTrue(out, out.contains("File " + a + " is protected"));
    assertTrue(out, out.contains("Use COPY/F to overwrite existing file: " + b + ".tmp"));
    // The rename message shows the target as a file: URL, unlike the copy message.
    assertTrue(out, out.contains("Use RENAME/F to overwrite existing file: file:" + c + ".tmp"));
    // FILE NAME joins the area (root,x), the name y and the extension tmp into one path.
    assertTrue(out, out.contains("N=" + path("x/y.tmp")));
    assertFalse(new File(b + ".tmp").exists());
    assertFalse(new File(c + ".tmp").exists());
    byte[] orig = Files.readAllBytes(new File(a + ".tmp").toPath());
    // Copying keeps the bytes exactly: c.prm and the nested copy both match a.tmp.
    assertArrayEquals(orig, Files.readAllBytes(new File(c + ".prm").toPath()));
    assertArrayEquals(orig, Files.readAllBytes(new File(path("sub/deep/b.tmp")).toPath()));
    // A new session: copy a to b again, detach a, and detach b with /d, then try to detach b a
    // second time. STATUS, DATALIST and KEYWORD LIST then read both files back.
    out = HeadermodTest.run("keyword get " + c + ".prm K KV", "say \"KV=^KV\"",
        "file copy " + a + " " + b + ".tmp", "file detach " + a, "file detach/d " + b, "file detach " + b,
        "status " + a, "datalist " + a, "keyword list " + a, "status " + b, "datalist " + b);
    assertTrue(out, out.contains("KV=2\n"));
    assertTrue(out, out.contains("Header is already detached for file:" + b + ".tmp"));
    assertTrue(out, out.contains("Detached    :  " + a + ".det"));
    assertTrue(out, out.contains("Detached    :  " + b + ".det"));
    // Counting the pieces of a split gives the number of matches: both detached files list 11 and
    // 22, followed by two zeros for the unwritten part of size 4.
    assertEquals(2, out.split("0: \\(11,22,0,0\\)").length - 1);   // both read their data back
    assertTrue(out, out.contains("K                        D = 2.0"));
    assertArrayEquals(orig, Files.readAllBytes(new File(a + ".det").toPath()));   // renamed as it was
    // SL size 4 is 4 longs of 4 bytes, so /d copied only the 16 data bytes into b.det.
    assertEquals(16, new File(b + ".det").length());                             // only the data copied
  }

  @Test
  public void copiesToMatFilesAndToNamesWithoutExtension() throws Exception {
    // /l copies into a .mat file whose STATUS still reports size 2. A target without an extension
    // gets .tmp, so the last copy is refused.
    String w = path("w1"), m = path("out.mat"), t = path("t2c");
    String out = HeadermodTest.run("headermod/create " + w + " format=SD size=2",
        "file open/d/w F " + w, "file write F 1.5", "file write F -2.5", "file close F",
        "file copy/l " + w + " " + m, "status " + m + " SIZE=S", "say \"S=^S\"", "datalist " + m,
        "file copy " + w + " " + t, "datalist " + t, "file copy " + w + " " + t);
    assertTrue(out, out.contains("S=2.0\n"));
    assertEquals(out, 2, out.split("0: \\(1.5,-2.5\\)").length - 1);
    // The refusal names t2c.tmp, which shows that the copy added the extension.
    assertTrue(out, out.contains("Use COPY/F to overwrite existing file: " + t + ".tmp"));
  }
}
