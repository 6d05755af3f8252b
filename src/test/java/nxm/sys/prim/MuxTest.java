/*
 * Runs MUX through the shell on small files in a temporary folder, then checks the interleaved
 * complex output, its format and the error on mismatched sampling. Each test writes its real
 * inputs with PrimFiles.write, names the outputs, runs the commands and reads the outputs back as
 * doubles, real and imaginary parts in turn.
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

/** MUX: two real inputs, or one and a constant, into a complex output. */
public class MuxTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void modesPlaceTheInputs() {
    String a = write(tmp.getRoot(), "a", "SF", 0, 1, 1, 2, 3);
    // b holds four samples against a's three, so each output has three complex pairs.
    String b = write(tmp.getRoot(), "b", "SI", 0, 1, 10, 20, 30, 40);
    String ri = name(tmp.getRoot(), "ri"), ir = name(tmp.getRoot(), "ir");
    String rr = name(tmp.getRoot(), "rr"), ii = name(tmp.getRoot(), "ii");
    // Without /MODE the first input fills the real part and the second the imaginary part; IR
    // swaps them, and RR and II put one input in both parts.
    run("mux " + a + " " + b + " " + ri, "mux " + a + " " + b + " " + ir + " /MODE=IR",
        "mux " + a + " " + b + " " + rr + " /MODE=RR", "mux " + a + " " + b + " " + ii + " /MODE=II");
    // the shorter input sets the length
    assertArrayEquals(new double[]{1, 10, 2, 20, 3, 30}, values(ri), 0);
    assertArrayEquals(new double[]{10, 1, 20, 2, 30, 3}, values(ir), 0);
    assertArrayEquals(new double[]{1, 1, 2, 2, 3, 3}, values(rr), 0);
    assertArrayEquals(new double[]{10, 10, 20, 20, 30, 30}, values(ii), 0);
    DataFile df = open(ri);
    // Two real float inputs give a complex float output, "CF".
    assertEquals("CF", df.getFormat());
    df.close();
  }

  /** With /CONST the IMAG parameter is a number that fills the imaginary part. */
  @Test
  public void constantFillsImaginaryPart() {
    // One double input and a constant: each sample pairs with 2.5, giving 1+2.5i, 2+2.5i, 3+2.5i.
    String a = write(tmp.getRoot(), "a", "SD", 0, 1, 1, 2, 3), out = name(tmp.getRoot(), "c");
    run("mux " + a + " 2.5 " + out + " /CONST");
    assertArrayEquals(new double[]{1, 2.5, 2, 2.5, 3, 2.5}, values(out), 0);
  }

  @Test
  public void differentDeltasAreRefused() {
    String a = write(tmp.getRoot(), "a", "SF", 0, 1, 1, 2);
    // b's spacing of 0.5 against a's 1 makes MUX refuse, and its message shows in the text the run
    // returns.
    String b = write(tmp.getRoot(), "b", "SF", 0, 0.5, 1, 2);
    String out = run("mux " + a + " " + b + " " + name(tmp.getRoot(), "o"));
    assertTrue(out, out.contains("File xdeltas do not match"));
  }
}
