/*
 * Runs built operators, looked up from Operators by name or number, through validate and then
 * process, with buffers laid out as inputs followed by outputs. A mode packs the shape of each
 * operand into 4-bit fields, first input lowest. validate returns how many output points a call
 * will write, or -1 when the mode is refused, and process returns the count processed. The helpers
 * build modes and run a double case end to end, while float and int cases call process directly to
 * reach their own paths, including what integer overflow and division by zero give.
 */
package nxm.sys.libm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The modes of the operators MUL, DIV, DOT, EXP, FACTORIAL, FILL, FIX, FLOOR and DEMUX, real and
 * complex, in double, float and int, as the calculator's argument stack runs them.
 */
public class OperatorsTest {
  private static final double E = 1e-12;

  /** Mode of two inputs and one output, each 1 scalar, 2 complex, 3 vector. */
  private static int mode(int a, int b, int c) {
    // For example mode(2,1,2) = 0x212: complex first input, scalar second, complex output;
    // one-input operators below use 0x11 and 0x22 directly.
    return a | (b << 4) | (c << 8);
  }

  /** Validates the mode, then runs the operator on double buffers; returns the output buffer. */
  private static double[] run(Operator op, int mode, int n, int outLen, double[]... in) {
    // validate must accept n before process runs; the output buffer goes after the inputs, so
    // b[in.length] is the result.
    assertEquals(n, op.validate('D', n, mode));
    double[][] b = new double[in.length + 1][];
    System.arraycopy(in, 0, b, 0, in.length);
    b[in.length] = new double[outLen];
    assertEquals(n, op.process(b, n, mode));
    return b[in.length];
  }

  private static double[] d(double... v) {
    return v;
  }

  @Test
  public void multiplyRealComplexAndVector() {
    Operator mul = Operators.get("MUL");
    // A one-element scalar second input applies to every point: 1·4, 2·4, 3·4.
    assertArrayEquals(d(4, 8, 12), run(mul, mode(1, 1, 1), 3, 3, d(1, 2, 3), d(4)), E);
    assertArrayEquals(d(4, 10, 18), run(mul, mode(1, 1, 1), 3, 3, d(1, 2, 3), d(4, 5, 6)), E);
    // Mode 0x212 with n=2 multiplies each of 1+2i and 3+4i by the real 2.
    assertArrayEquals(d(2, 4, 6, 8), run(mul, mode(2, 1, 2), 2, 4, d(1, 2, 3, 4), d(2)), E);
    assertArrayEquals(d(2, 4), run(mul, mode(1, 2, 2), 1, 2, d(2), d(1, 2)), E);
    // (1+2i)(3+4i) = 3+4i+6i-8 = -5+10i.
    assertArrayEquals(d(-5, 10), run(mul, mode(2, 2, 2), 1, 2, d(1, 2), d(3, 4)), E);
    // MULC with CNJB conjugates the second input: (1+2i)(3-4i) = 11+2i.
    assertArrayEquals(d(11, 2), run(Operators.get("MULC"), mode(2, 2, 2) | Operator.CNJB, 1, 2, d(1, 2), d(3, 4)), E);
    // GCC gives the first input conjugated: (1-2i)(3+4i) = 11-2i.
    assertArrayEquals(d(11, -2), run(mul, Operator.GCC, 1, 2, d(1, 2), d(3, 4)), E);
    // In vector modes n counts vectors, so n=1 covers all three elements.
    assertArrayEquals(d(2, 4, 6), run(mul, mode(3, 1, 3), 1, 3, d(1, 2, 3), d(2)), E);
    assertArrayEquals(d(2, 4, 6), run(mul, mode(1, 3, 3), 1, 3, d(2), d(1, 2, 3)), E);
    assertArrayEquals(d(4, 10, 18), run(mul, mode(3, 3, 3), 1, 3, d(1, 2, 3), d(4, 5, 6)), E);
    // A vector times a complex value is refused.
    assertEquals(-1, mul.validate('D', 1, mode(3, 2, 3)));
    float[][] f = { { 1, 2 }, { 3, 4 }, new float[2] };
    mul.process(f, 1, mode(2, 2, 2));
    assertArrayEquals(new float[] { -5, 10 }, f[2], 0f);
    int[][] l = { { 1, 2 }, { 3, 4 }, new int[2] };
    mul.process(l, 1, mode(2, 2, 2));
    assertArrayEquals(new int[] { -5, 10 }, l[2]);
  }

  @Test
  public void divideRealComplexVectorAndIntegerLimits() {
    Operator div = Operators.get("DIV");
    // In double, 1/0 gives positive infinity rather than an error.
    assertArrayEquals(d(3.5, Double.POSITIVE_INFINITY), run(div, mode(1, 1, 1), 2, 2, d(7, 1), d(2, 0)), E);
    assertArrayEquals(d(1, 2), run(div, mode(2, 1, 2), 1, 2, d(2, 4), d(2)), E);
    // 1/i = -i.
    assertArrayEquals(d(0, -1), run(div, mode(1, 2, 2), 1, 2, d(1), d(0, 1)), E);
    // (1+2i)/(3+4i) = (1+2i)(3-4i)/25 = (11+2i)/25 = 0.44+0.08i.
    assertArrayEquals(d(0.44, 0.08), run(div, mode(2, 2, 2), 1, 2, d(1, 2), d(3, 4)), E);
    // DIVC with CNJB divides by the conjugate: (1+2i)/(3-4i) = (-5+10i)/25.
    assertArrayEquals(d(-0.2, 0.4), run(Operators.get("DIVC"), mode(2, 2, 2) | Operator.CNJB, 1, 2, d(1, 2), d(3, 4)), E);
    // GCC conjugates the first input: (1-2i)/(3+4i) = (-5-10i)/25.
    assertArrayEquals(d(-0.2, -0.4), run(div, Operator.GCC, 1, 2, d(1, 2), d(3, 4)), E);
    assertArrayEquals(d(3, 2, 1.5), run(div, mode(3, 1, 3), 1, 3, d(6, 4, 3), d(2)), E);
    // A scalar over a vector divides 6 by each element.
    assertArrayEquals(d(6, 3, 2), run(div, mode(1, 3, 3), 1, 3, d(6), d(1, 2, 3)), E);
    assertArrayEquals(d(2, 3, 4), run(div, mode(3, 3, 3), 1, 3, d(8, 9, 8), d(4, 3, 2)), E);
    int[][] l = { { 7, -7, 5, 0 }, { 2, 2, 0, 0 }, new int[4] };
    div.process(l, 4, mode(1, 1, 1));
    // Int division truncates toward zero (7/2=3, -7/2=-3); 5/0 gives Integer.MAX_VALUE and 0/0
    // gives 0.
    assertArrayEquals(new int[] { 3, -3, Integer.MAX_VALUE, 0 }, l[2]);
    float[][] f = { { 1, 2 }, { 3, 4 }, new float[2] };
    div.process(f, 1, mode(2, 2, 2));
    assertArrayEquals(new float[] { 0.44f, 0.08f }, f[2], 1e-6f);
  }

  @Test
  public void dotProductOfScalarsComplexAndVectors() {
    Operator dot = Operators.get("DOT");
    // Three scalar points reduce to one output, so validate returns 1, not n.
    assertEquals(1, dot.validate('D', 3, mode(1, 1, 1)));
    double[][] b = { d(1, 2, 3), d(4, 5, 6), new double[1] };
    dot.process(b, 3, mode(1, 1, 1));
    // 1·4 + 2·5 + 3·6 = 32.
    assertEquals(32, b[2][0], E);
    // With two complex inputs each point gives one real, re·re + im·im: 1·3+2·4 = 11 and 3·1+2·2 =
    // 7.
    assertArrayEquals(d(11, 7), run(dot, mode(2, 2, 1), 2, 2, d(1, 2, 3, 2), d(3, 4, 1, 2)), E);
    assertArrayEquals(d(32), run(dot, mode(3, 3, 1), 1, 1, d(1, 2, 3), d(4, 5, 6)), E);
    int[][] l = { { 1, 2 }, { 3, 4 }, new int[1] };
    dot.process(l, 1, mode(2, 2, 1));
    assertEquals(11, l[2][0]);
  }

  @Test
  public void exponentRealComplexAndScaled() {
    Operator exp = Operators.get("EXP");
    // Mode 0x11 is scalar in and out: exp(1) = e and exp(0) = 1.
    assertArrayEquals(d(Math.E, 1), run(exp, 0x11, 2, 2, d(1, 0)), E);
    // e^(iπ) = -1.
    assertArrayEquals(d(-1, 0), run(exp, 0x22, 1, 2, d(0, Math.PI)), E);
    double[][] b = { d(10), new double[1] };
    // The expected 10 equals exp(10 · ln10/10) with the scale passed to the constructor.
    new Exponent(Math.log(10) / 10).process(b, 1, 0x11);
    assertEquals(10, b[1][0], 1e-9);
    int[][] l = { { 2 }, new int[1] };
    exp.process(l, 1, 0x11);
    // exp(2) = 7.389 is stored as 7 in the int buffer.
    assertEquals(7, l[1][0]);
    assertEquals(-1, exp.validate('D', 1, 0x33));
  }

  @Test
  public void factorialTruncatesAndLimits() {
    Operator fact = Operators.get("FACTORIAL");
    // The input is truncated first, so 4.9 gives 4! = 24; a negative gives NaN, and 171! (about
    // 1.2e309) is beyond the double range, giving infinity.
    assertArrayEquals(d(1, 120, 24, Double.NaN, Double.POSITIVE_INFINITY),
        run(fact, 0x11, 5, 5, d(0, 5, 4.9, -1, 171)), E);
    float[][] f = { { 10, 35 }, new float[2] };
    fact.process(f, 2, 0x11);
    // 10! = 3628800 is exact in float, while 35! (about 1.0e40) is beyond the float range.
    assertArrayEquals(new float[] { 3628800f, Float.POSITIVE_INFINITY }, f[1], 0f);
    int[][] l = { { 12, 13, -1 }, new int[3] };
    fact.process(l, 3, 0x11);
    // 12! = 479001600 fits an int; 13! = 6227020800 does not and gives Integer.MAX_VALUE, and -1
    // gives 0.
    assertArrayEquals(new int[] { 479001600, Integer.MAX_VALUE, 0 }, l[1]);
    assertEquals(-1, fact.validate('D', 1, 0x22));
  }

  @Test
  public void fillWritesEveryScalarOfItsMode() {
    // Looked up by number; it takes no inputs and only writes its output.
    Operator fill = Operators.get(2);
    assertEquals(0, fill.getInputs());
    assertEquals(2, fill.validate('D', 2, 2));
    double[][] b = { new double[5] };
    // The trailing argument is the fill value; mode 2 is complex, so n=2 writes four doubles and
    // leaves the fifth alone.
    fill.process(b, 2, 2, 7.5);
    assertArrayEquals(d(7.5, 7.5, 7.5, 7.5, 0), b[0], E);
    double[][] c = { new double[3] };
    // A Fill given its value at construction needs no trailing argument; mode 3 fills all three
    // elements for n=1.
    new Fill(3.0).process(c, 1, 3);
    assertArrayEquals(d(3, 3, 3), c[0], E);
    int[][] l = { new int[2] };
    fill.process(l, 2, 1, -2.7);
    // In int, -2.7 becomes -2, truncated toward zero.
    assertArrayEquals(new int[] { -2, -2 }, l[0]);
    assertEquals(-1, fill.validate('D', 1, 4));
  }

  @Test
  public void fixAndFloorRoundTowardZeroAndDown() {
    // FIX rounds toward zero, so -0.3 gives -0.0, while FLOOR below rounds down, giving -1.
    assertArrayEquals(d(-2, 2, -0.0), run(Operators.get("FIX"), 0x11, 3, 3, d(-2.5, 2.5, -0.3)), E);
    assertArrayEquals(d(-3, 2, -1), run(Operators.get("FLOOR"), 0x11, 3, 3, d(-2.5, 2.5, -0.3)), E);
    float[][] f = { { -2.5f, 2.5f }, new float[2] };
    Operators.get("FIX").process(f, 2, 0x11);
    assertArrayEquals(new float[] { -2f, 2f }, f[1], 0f);
    // FIX left f[0] unchanged, so FLOOR reads the original -2.5 and 2.5.
    Operators.get("FLOOR").process(f, 2, 0x11);
    assertArrayEquals(new float[] { -3f, 2f }, f[1], 0f);
    assertEquals(-1, Operators.get("FLOOR").validate('D', 1, 0x22));
    assertEquals(-1, Operators.get("FIX").validate('D', 1, 0x22));
  }

  @Test
  public void moduloOfAnExactMultipleIsZero() {
    // Both operators must give 0 for -6 by 3 and 2 for -7 by 3, a remainder with the sign of the
    // divisor.
    assertArrayEquals(d(0, 2), run(Operators.get(26), mode(1, 1, 1), 2, 2, d(-6, -7), d(3)), E);
    assertArrayEquals(d(0, 2), run(Operators.get(27), mode(1, 1, 1), 2, 2, d(-6, -7), d(3)), E);
  }

  @Test
  public void demuxSplitsComplexIntoParts() {
    Operator demux = Operators.get("DEMUX");
    assertEquals(2, demux.getOutputs());
    // Complex in with two scalar outputs: each point's real part goes to the first output and its
    // imaginary part to the second.
    int m = Operator.CSS;
    assertEquals(2, demux.validate('D', 2, m));
    // Interleaved 1+5i and 2+6i split into reals 1,2 and imaginaries 5,6.
    double[][] b = { d(1, 5, 2, 6), new double[2], new double[2] };
    demux.process(b, 2, m);
    assertArrayEquals(d(1, 2), b[1], E);
    assertArrayEquals(d(5, 6), b[2], E);
    int[][] l = { { 3, 4 }, new int[1], new int[1] };
    demux.process(l, 1, m);
    assertEquals(3, l[1][0]);
    assertEquals(4, l[2][0]);
    // Mode 0x311 is refused.
    assertEquals(-1, demux.validate('D', 1, 0x311));
  }
}
