/*
 * Writes small SF files with the PrimFiles helpers, runs several FCALCULATOR expressions in one
 * call and reads back each output's values. Each expression works element by element. Files and
 * constants are pushed, operators act on the top of the stack, and the one value left goes to the
 * output. The second test collects the messages printed for expressions that are refused.
 */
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

/** FCALCULATOR: a stack calculator over the elements of files. */
public class FcalculatorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void stackOperationsOverFiles() {
    // After the format come the abscissa start 3 and delta 0.25, then the values, and the checks
    // at the end find that start and delta in the output.
    String a = write(tmp.getRoot(), "a", "SF", 3, 0.25, 1, 2, 3, 4);
    String b = write(tmp.getRoot(), "b", "SF", 0, 1, 10, 20, 30, 40);
    String dbl = name(tmp.getRoot(), "dbl"), sum = name(tmp.getRoot(), "sum"), sq = name(tmp.getRoot(), "sq");
    String rev = name(tmp.getRoot(), "rev"), pop = name(tmp.getRoot(), "pop"), rt = name(tmp.getRoot(), "rt");
    run("fcalculator " + dbl + " " + a + " 2 MUL",                // output first, a constant
        "fcalculator <" + a + " <" + b + " + >" + sum,             // <in and >out
        "fcalculator " + sq + " " + a + " PUSH * 1 +",             // PUSH copies the top
        "fcalculator " + rev + " " + a + " 10 <> -",               // <> swaps the top two
        "fcalculator " + pop + " " + a + " " + b + " POP",         // POP drops the top
        "fcalculator " + rt + " " + a + " SQRT");
    assertArrayEquals(new double[]{2, 4, 6, 8}, values(dbl), 0);
    assertArrayEquals(new double[]{11, 22, 33, 44}, values(sum), 0);
    // For the element 2, PUSH makes 2 2, * gives 4, and 1 + gives 5.
    assertArrayEquals(new double[]{2, 5, 10, 17}, values(sq), 0);
    // 10 <> puts the file above the constant, so - computes 10 minus the element: 10 - 1 = 9.
    assertArrayEquals(new double[]{9, 8, 7, 6}, values(rev), 0);
    // POP drops b, the top, leaving a alone for the output.
    assertArrayEquals(new double[]{1, 2, 3, 4}, values(pop), 0);
    assertArrayEquals(new double[]{1, Math.sqrt(2), Math.sqrt(3), 2}, values(rt), 1e-6);
    // outputs take the header of the input
    DataFile df = open(dbl);
    assertEquals(0.25, df.getXDelta(), 0);
    assertEquals(3.0, df.getXStart(), 0);
    df.close();
  }

  @Test
  public void expressionsWithoutFileOrLeftOverAreRefused() {
    String a = write(tmp.getRoot(), "a", "SF", 0, 1, 1, 2);
    // The first expression names no file. The second leaves two files on the stack with no
    // operator, one more than the output takes.
    String said = run("fcalculator " + name(tmp.getRoot(), "c") + " 2 3 +",
        "fcalculator " + name(tmp.getRoot(), "d") + " " + a + " " + a);
    assertTrue(said, said.contains("Need at least one input file"));
    assertTrue(said, said.contains("Invalid number of arguments parsed, 1 left on stack"));
  }
}
