package nxm.ice.lib;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.DataFile;
import nxm.sys.prim.PrimFiles;

/** The extract of a file as one stream of header, data and keywords. */
public class ICEExtractTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** From x1 256 to x2 512 of a 512-element SI ramp (256 elements to a block), the second block is kept. */
  @Test
  public void extractStartsAtX1() {
    double[] v = new double[512];
    for (int i = 0; i < v.length; i++) v[i] = i;
    String in = PrimFiles.write(tmp.getRoot(), "ramp", "SI", 0, 1, v);
    String out = new File(tmp.getRoot(), "part.tmp").getPath();
    assertEquals(0, ICEExtract.toFile(PrimFiles.midas(), in, 256, 512, out));
    DataFile df = PrimFiles.open(out);
    assertEquals(256, df.getSize(), 0);
    assertEquals(256, df.getXStart(), 0);
    df.close();
    double[] got = PrimFiles.values(out);
    assertEquals(256, got[0], 0);
    assertEquals(511, got[255], 0);
  }
}
