/*
 * Checks the Fft class against a direct DFT written here. Complex transforms of sizes 1, prime and
 * composite are compared with the DFT, and the inverse is expected to return the input scaled by
 * n, since no 1/n is applied. Real transforms are checked in unpacked form, n+2 values holding
 * bins 0 through n/2, and in packed form, where slot 1 holds the Nyquist real part in place of bin
 * 0's zero imaginary part. The operator form and the refusal of bad sizes and short buffers are
 * checked last.
 */
package nxm.sys.libm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import nxm.sys.lib.MidasException;

/** The FFT: complex and real, forward and inverse, packed and unpacked, and its operator form. */
public class FftTest {

  /** The plain DFT of n interleaved complex values, sign -1 forward and +1 inverse. */
  private static double[] dft(double[] x, int n, double sign) {
    // Each output bin sums every input rotated by sign·2πjk/n; for input 1,2,3,4 and sign -1, bin
    // 1 is 1 - 2i - 3 + 4i = -2+2i.
    double[] y = new double[2 * n];
    for (int k = 0; k < n; k++) {
      for (int j = 0; j < n; j++) {
        double a = sign * 2 * Math.PI * j * k / n;
        y[2 * k] += x[2 * j] * Math.cos(a) - x[2 * j + 1] * Math.sin(a);
        y[2 * k + 1] += x[2 * j] * Math.sin(a) + x[2 * j + 1] * Math.cos(a);
      }
    }
    return y;
  }

  private static double[] data(int n) {
    double[] x = new double[2 * n];
    for (int i = 0; i < x.length; i++) x[i] = Math.sin(0.7 * i) + 0.1 * i;
    return x;
  }

  @Test
  public void complexTransformsOfMixedSizesMatchTheDft() {
    for (int n : new int[] { 1, 2, 8, 12, 15, 7, 50 }) {
      double[] x = data(n);
      double[] y = x.clone();
      new Fft(n, Fft.COMPLEX | Fft.FORWARD).work(y);
      // The tolerance grows with n because rounding error grows with the number of terms summed.
      assertArrayEquals("n=" + n, dft(x, n, -1), y, 1e-9 * n);
      new Fft(n, Fft.COMPLEX | Fft.INVERSE).work(y);
      for (int i = 0; i < x.length; i++) x[i] *= n;
      assertArrayEquals("inverse n=" + n, x, y, 1e-9 * n);
    }
  }

  @Test
  public void realTransformsPackedAndUnpacked() {
    int n = 12;
    double[] x = new double[n];
    double[] c = new double[2 * n];
    for (int i = 0; i < n; i++) c[2 * i] = x[i] = Math.cos(0.3 * i) + i % 3;
    double[] full = dft(c, n, -1);

    // n+2 slots: the real input fills the first n, and the transform writes bins 0 through n/2 as
    // real and imaginary pairs.
    double[] u = new double[n + 2];
    System.arraycopy(x, 0, u, 0, n);
    new Fft(n, Fft.REAL | Fft.UNPACKED).work(u);
    double[] want = new double[n + 2];
    System.arraycopy(full, 0, want, 0, n + 2);
    assertArrayEquals(want, u, 1e-9);

    double[] p = x.clone();
    new Fft(n, Fft.REAL).work(p);
    // Bin 0 and the Nyquist bin have no imaginary part for real input, so the packed form puts the
    // Nyquist real part in slot 1.
    assertEquals(full[0], p[0], 1e-9);
    assertEquals(full[n], p[1], 1e-9);
    for (int i = 2; i < n; i++) assertEquals(full[i], p[i], 1e-9);

    new Fft(n, Fft.REAL | Fft.INVERSE).work(p);
    for (int i = 0; i < n; i++) assertEquals(n * x[i], p[i], 1e-9);
    new Fft(n, Fft.REAL | Fft.INVERSE | Fft.UNPACKED).work(u);
    for (int i = 0; i < n; i++) assertEquals(n * x[i], u[i], 1e-9);
  }

  @Test
  public void operatorFormTakesScalarOrComplexInput() {
    Fft op = (Fft) Operators.get("FFT");
    // Scalar in and complex out is accepted for 4 points, while scalar in and scalar out gives -1.
    assertEquals(4, op.validate('D', 4, Operator.SC));
    assertEquals(-1, op.validate('D', 4, Operator.SS));
    double[] re = { 1, 2, 3, 4 };
    double[][] b = { re, new double[8] };
    assertEquals(4, op.process(b, 4, Operator.SC));
    // The real input is transformed as complex values with zero imaginary parts.
    assertArrayEquals(dft(new double[] { 1, 0, 2, 0, 3, 0, 4, 0 }, 4, -1), b[1], 1e-12);
    double[] z = { 1, 2, 3, 4, 5, 6 };
    double[][] c = { z, z };
    // The same array is given as input and output, so the transform runs in place.
    op.process(c, 3, Operator.CC);
    assertArrayEquals(dft(new double[] { 1, 2, 3, 4, 5, 6 }, 3, -1), z, 1e-12);
    float[][] f = { { 1, 0, 0, 0 }, new float[4] };
    op.process(f, 2, Operator.CC);
    // A unit impulse transforms to all ones, here 1,0,1,0 for two complex points in float.
    assertArrayEquals(new float[] { 1, 0, 1, 0 }, f[1], 1e-6f);
  }

  @Test
  public void badSizesAndShortBuffersAreRefused() {
    try {
      // An even real size runs, and an odd real size must be refused when the Fft is built.
      new Fft(6, Fft.REAL).work(new double[6]);
      new Fft(5, Fft.REAL);
      fail("odd real size taken");
    } catch (MidasException expected) {
    }
    try {
      // 8 complex points need 16 doubles, so an 8-long buffer must be refused.
      new Fft(8, Fft.COMPLEX).work(new double[8]);
      fail("short buffer taken");
    } catch (MidasException expected) {
    }
  }
}
