/*
 * Tests JarResource on a jar built in the test, with a text entry and a kernel-written data file,
 * both under dir/. The test reads at positions, lists the directory entry as a container, and
 * checks that an output open fails. It then runs kernel commands on the entries through the jar:
 * URL and checks their printed output.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Entries of an archive (jar:) read as files, listed as directories, and never written. */
public class JarResourceTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Midas M = new NeXtMidas(new String[0]).getMidas();

  @Test
  public void readsSeeksAndListsEntries() throws Exception {
    String data = new File(tmp.getRoot(), "d").getPath();
    // Makes an SL data file and writes 41 and 42, which datalist later prints as the single
    // element (41,42).
    KernelTest.start("-command=headermod/create " + data + " format=SL size=2", "-command=file open/d/w F " + data,
        "-command=file write F 41", "-command=file write F 42", "-command=file close F");
    File jar = new File(tmp.getRoot(), "x.jar");
    byte[] text = "line one\nline two\n".getBytes();
    try (JarOutputStream j = new JarOutputStream(new FileOutputStream(jar))) {
      j.putNextEntry(new JarEntry("dir/t.txt"));
      j.write(text);
      j.putNextEntry(new JarEntry("dir/d.tmp"));
      j.write(Files.readAllBytes(new File(data + ".tmp").toPath()));
    }
    // The trailing "/" makes this URL name the dir/ entry itself; entry names are appended to it.
    String url = "jar:file:" + jar.getPath() + "!/dir/";
    IOResource io = IOResource.getInstance(M, 0, url + "t.txt", IOResource.DIR_INPUT, null);
    assertTrue(io instanceof JarResource);
    assertTrue(io.exists());
    assertEquals(text.length, io.getLength());
    assertTrue(io.open());
    byte[] b = new byte[8];
    // Position 5 of "line one\n" is the "o" of "one", so 3 bytes read "one".
    assertEquals(3, io.read(b, 0, 3, 5));
    assertArrayEquals("one".getBytes(), Arrays.copyOf(b, 3));
    assertEquals(4, io.read(b, 0, 4, 0));                            // back to the start
    assertArrayEquals("line".getBytes(), Arrays.copyOf(b, 4));
    io.close();
    IOResource dir = IOResource.getInstance(M, 0, url, IOResource.DIR_INPUT, null);
    assertTrue(dir.isContainer());
    // Names come back without the dir/ prefix, in the order they were added to the jar.
    assertEquals("[t.txt, d.tmp]", Arrays.toString(dir.getEntryList(null)));
    assertNull(dir.getEntry("none"));
    // Opening an entry for output returns false rather than throwing.
    assertFalse(IOResource.getInstance(M, 0, url + "t.txt", IOResource.DIR_OUTPUT, null).open());
    String out = KernelTest.start("-command=datalist " + url + "t.txt", "-command=datalist " + url + "d.tmp",
        "-command=status " + url + "nope.tmp").replace("\r", "");
    assertTrue(out, out.contains("       1: line two\n"));
    assertTrue(out, out.contains("       0: (41,42)\n"));
    assertTrue(out, out.contains("Could not open " + url + "nope.tmp: Could not find"));
  }
}
