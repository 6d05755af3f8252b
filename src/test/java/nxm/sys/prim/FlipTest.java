package nxm.sys.prim;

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

import nxm.sys.lib.DataFile;

/** FLIP: a file backwards, its abscissa running down from the end of the input. */
public class FlipTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void reversesTheElements() {
    // The input starts at 2 with a delta of 0.5, so its last abscissa is 2 + 4 * 0.5 = 4.5.
    String in = write(tmp.getRoot(), "in", "SF", 2, 0.5, 1, 2, 3, 4, 5), out = name(tmp.getRoot(), "out");
    run("flip " + in + " " + out);
    assertArrayEquals(new double[]{5, 4, 3, 2, 1}, values(out), 0);
    DataFile df = open(out);
    // The output steps down by the input's delta and starts at the input's last abscissa, 4.5.
    assertEquals(-0.5, df.getXDelta(), 0);
    assertEquals(4.5, df.getXStart(), 0);
    df.close();
  }

  /** A transfer length that does not divide the size still takes the first elements. */
  @Test
  public void shortLeadingTransferIsKept() {
    String in = write(tmp.getRoot(), "in", "SF", 0, 1, 1, 2, 3, 4, 5), out = name(tmp.getRoot(), "out");
    // With /TL=2 the five elements go as 2 + 2 + 1, and the odd last element still arrives.
    run("flip " + in + " " + out + " /TL=2");
    assertEquals(5, values(out).length);
  }

  /** The input is refused as output, and left as it was. */
  @Test
  public void fileOntoItselfIsRefused() {
    String in = write(tmp.getRoot(), "in", "SF", 0, 1, 1, 2, 3);
    String out = run("flip " + in + " " + in);
    assertTrue(out, out.contains("Cannot flip file onto itself"));
    // The refusal comes before anything is written, so the input keeps its values.
    assertArrayEquals(new double[]{1, 2, 3}, values(in), 0);
  }
}
