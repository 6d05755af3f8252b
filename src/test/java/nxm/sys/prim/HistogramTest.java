package nxm.sys.prim;

import static nxm.sys.prim.PrimFiles.midas;
import static nxm.sys.prim.PrimFiles.name;
import static nxm.sys.prim.PrimFiles.open;
import static nxm.sys.prim.PrimFiles.run;
import static nxm.sys.prim.PrimFiles.values;
import static nxm.sys.prim.PrimFiles.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;

/** HISTOGRAM: counts of the input values in bins from START to END, written as an SL file. */
public class HistogramTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void countsValuesInNearestBin() {
    // 0.4 and 0.6 lie either side of the middle between the bins at 0 and 1
    String in = write(tmp.getRoot(), "in", "SF", 0, 1, 0, 0.4, 0.6, 1, 2, 2.2, -3, 7);
    String out = name(tmp.getRoot(), "h");
    // With bins 0 to 3 one apart, 0 and 0.4 count at 0, 0.6 and 1 at 1, and 2 and 2.2 at 2. The
    // values -3 and 7 lie outside and are not counted, so bin 3 stays 0.
    run("histogram " + in + " " + out + " 0 3 0 4");
    assertArrayEquals(new double[]{2, 2, 2, 0}, values(out), 0);
    DataFile df = open(out);
    assertEquals("SL", df.getFormat());
    assertEquals(0.0, df.getXStart(), 0);
    assertEquals(1.0, df.getXDelta(), 0);
    df.close();
  }

  /** CXMODE picks what of a complex value is counted: magnitude (the default), real, imaginary, phase. */
  @Test
  public void complexModes() {
    String in = write(tmp.getRoot(), "cx", "CF", 0, 1, 3, 4, 0, -1, -2, 0);
    String mag = name(tmp.getRoot(), "mag"), re = name(tmp.getRoot(), "re");
    String im = name(tmp.getRoot(), "im"), ph = name(tmp.getRoot(), "ph");
    run("histogram " + in + " " + mag + " 0 5 0 6", "histogram " + in + " " + re + " -2 3 0 6 REAL",
        "histogram " + in + " " + im + " -1 4 0 6 IMAG", "histogram " + in + " " + ph + " -2 3 0 6 PHASE");
    // The magnitudes are 5, 1 and 2, which fall in the bins at 5, 1 and 2.
    assertArrayEquals(new double[]{0, 1, 1, 0, 0, 1}, values(mag), 0);
    // Real parts 3, 0 and -2 fall at indexes 5, 2 and 0 of bins -2 to 3. Imaginary parts 4, -1 and
    // 0 fall at indexes 5, 0 and 1 of bins -1 to 4.
    assertArrayEquals(new double[]{1, 0, 1, 0, 0, 1}, values(re), 0);
    assertArrayEquals(new double[]{1, 1, 0, 0, 0, 1}, values(im), 0);
    // phases 0.93, -1.57 and 3.14
    assertArrayEquals(new double[]{1, 0, 0, 1, 0, 1}, values(ph), 0);
  }

  /** /BITS counts the zero and one bits of the input's bytes. */
  @Test
  public void bitsAreCounted() {
    String in = name(tmp.getRoot(), "bytes"), out = name(tmp.getRoot(), "bits");
    DataFile df = new DataFile();
    df.init(midas(), in, "1000", "SB", 0);
    df.open(DataFile.OUTPUT);
    Data d = new Data("SB", 3);
    // Bytes 1, 3 and -1 hold 1, 2 and 8 one bits out of 24 bits, which gives 13 zeros and 11 ones.
    d.buf[0] = 1;
    d.buf[1] = 3;
    d.buf[2] = -1;
    df.write(d);
    df.close();
    String said = run("histogram " + in + " " + out + " /BITS /VERBOSE");
    assertArrayEquals(new double[]{13, 11}, values(out), 0);
    // /BITS makes two bins, zeros first and then ones.
    assertTrue(said, said.contains("Bins                  : 2"));
  }
}
