/*
 * Runs IMPORT through HeadermodTest.run in two ways: copying environment variables into results,
 * and wrapping a raw file of floats with a header (/F). Both raw files hold four native-order
 * floats. The first keeps its name and is referenced as the header's detached data. The second is
 * renamed to sit beside its new header. Importing a file that is already a header is rejected.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** IMPORT of environment variables into results, and of a raw file into a data file (/F). */
public class ImportTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void importsEnvironmentAndWrapsRawFiles() throws Exception {
    File raw = new File(tmp.getRoot(), "raw.dat");
    // 16 bytes hold four 4-byte floats, which STATUS reports as size 4 once the file is read as
    // SF.
    ByteBuffer bb = ByteBuffer.allocate(16).order(ByteOrder.nativeOrder());
    bb.putFloat(1.5f).putFloat(-2f).putFloat(3.25f).putFloat(8f);
    Files.write(raw.toPath(), bb.array());
    File raw2 = new File(tmp.getRoot(), "raw2.bin");
    Files.write(raw2.toPath(), bb.array());
    // With the output name left empty (",,"), the header takes the raw file's name without its
    // extension, so this is the path STATUS and DATALIST are given.
    String hdr = new File(tmp.getRoot(), "raw").getPath();
    String out = HeadermodTest.run("import HOME H", "say \"H=^H\"", "import NO_SUCH_VARIABLE_NX NV DEFV", "say \"NV=^NV\"",
        "import/f " + raw.getPath() + ",,format=SF", "status " + hdr, "datalist " + hdr,
        "import/f " + raw2.getPath() + ",moved,format=SF", "datalist " + new File(tmp.getRoot(), "moved").getPath() + " 2 1",
        "import/f " + hdr + ".tmp");
    assertTrue(out, out.contains("H=" + System.getenv("HOME") + "\n"));
    // The variable is not set, so IMPORT falls back to the default DEFV.
    assertTrue(out, out.contains("NV=DEFV"));
    assertTrue(out, out.contains("Size        :  4.0"));
    assertTrue(out, out.contains("Detached    :  " + raw.getPath()));
    assertTrue(out, out.contains("0: (1.5,-2.0,3.25,8.0)"));
    assertArrayEquals(bb.array(), Files.readAllBytes(raw.toPath()));      // the raw file is kept as it is
    // Naming an output (moved) moves the raw bytes to moved.det, so the original raw2.bin no
    // longer exists.
    assertFalse(raw2.exists());                                             // renamed beside the new header
    assertArrayEquals(bb.array(), Files.readAllBytes(new File(tmp.getRoot(), "moved.det").toPath()));
    // DATALIST moved 2 1 prints one element starting at index 2, counting from 0, which is 3.25.
    assertTrue(out, out.contains("2: 3.25\n"));
    assertTrue(out, out.contains("is already a Midas file"));
  }
}
