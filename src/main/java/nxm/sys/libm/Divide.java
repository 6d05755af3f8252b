/*
 * Divides one input buffer by another, element by element, for double, float and int data. Each
 * process overload switches on the opcode and hands buffers[0], buffers[1] and buffers[2] to the
 * static kernel of the same name. validate accepts the same nine opcodes. Every kernel walks n
 * elements with a separate stride for each input; the stride is 0 when that input holds exactly
 * one element, so that element is reused. The output is written densely. The four-argument process
 * overloads drop their scale, so a quotient depends only on the two inputs.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Element-wise division of the first input by the second into one output.
 * <p>
 * Supported opcodes (first argument in the lowest 4-bit field, see {@link Operator}):
 * <pre>
 *   SSS  scalar  / scalar  -> scalar
 *   CSC  complex / scalar  -> complex
 *   SCC  scalar  / complex -> complex
 *   CCC  complex / complex -> complex
 *   CGC  complex / conj(complex) -> complex        (the DIVC form, flag CNJB)
 *   GCC  conj(complex) / complex -> complex        (opcode 0xA22)
 *   VSV  vector  / scalar  -> vector (every component divided)
 *   SVV  scalar  / vector  -> vector (the scalar divided by every component)
 *   VVV  vector  / vector  -> vector (component by component)
 * </pre>
 * An input holding exactly one element (1, 2 or 3 values for scalar, complex or vector) is
 * broadcast against every element of the other input. Floating division by zero gives the
 * IEEE results (Infinity or NaN); see the int kernels for integer data.
 */
public final class Divide extends Operator implements Constants
{
	/** Scalar divided by vector into vector: 0x331. */
	private final static int SVV = S | (V << 4) | (V << 8);

	/**
	 * Flags and scale are only passed on to Operator; the scale never reaches a kernel, because
	 * every scaled process overload discards it.
	 */
	public Divide() { super(); }
	public Divide(int flags) { super(flags); }
	public Divide(double scale) { super(scale); }
	public Divide(int flags, double scale) { super(flags, scale); }

	/**
	 * These counts match the buffer layout that process relies on: index 0 is the dividend, index
	 * 1 the divisor and index 2 the single output.
	 */
	public int getInputs() { return 2; }
	public int getOutputs() { return 1; }

	/**
	 * Returns the length unchanged for the opcodes listed in the class comment and
	 * NOSUPPORT (-1) for any other.
	 */
	public final int validate(char accuracy, int length, int opcode)
	{
		// Neither accuracy nor length is inspected, so the answer is the same for double, float
		// and int buffers and for any length, including 0.
		switch (opcode)
		{
			// All opcode values except SVV come from Constants; SVV is built in this class, so
			// adding a layout means adding it here and in all three process switches.
			case SSS: case CSC: case SCC: case CCC: case CGC: case GCC:
			case VSV: case SVV: case VVV:
				return length;
			default:
				return NOSUPPORT;
		}
	}

	/**
	 * buffers[0] is the dividend, buffers[1] the divisor and buffers[2] the output. Returns
	 * length, or NOSUPPORT with nothing written for an unknown opcode.
	 */
	public final int process(double[][] buffers, int length, int opcode)
	{
		// The output buffer must hold length elements of the output width (1, 2 or 3 values); for
		// example, CCC with length 4 writes c[0] through c[7].
		switch (opcode)
		{
			case SSS: SSS(buffers[0], buffers[1], buffers[2], length); return length;
			case CSC: CSC(buffers[0], buffers[1], buffers[2], length); return length;
			case SCC: SCC(buffers[0], buffers[1], buffers[2], length); return length;
			case CCC: CCC(buffers[0], buffers[1], buffers[2], length); return length;
			case CGC: CGC(buffers[0], buffers[1], buffers[2], length); return length;
			case GCC: GCC(buffers[0], buffers[1], buffers[2], length); return length;
			case VSV: VSV(buffers[0], buffers[1], buffers[2], length); return length;
			case SVV: SVV(buffers[0], buffers[1], buffers[2], length); return length;
			case VVV: VVV(buffers[0], buffers[1], buffers[2], length); return length;
			default:  return NOSUPPORT;
		}
	}

	/**
	 * The scale argument is ignored; the quotient takes no scale.
	 */
	public final int process(double[][] buffers, int length, int opcode, double scale)
	{
		return process(buffers, length, opcode);
	}

	/**
	 * The double kernels. Complex quotients use a / b = a * conj(b) / |b|^2.
	 */
	public static final void SSS(double[] a, double[] b, double[] c, int n)
	{
		// The stride test uses the array length, not n. For a={6}, b={1,2,3} and n=3, da=0 and
		// db=1, giving c={6,3,2}. An input of length 1 is reused even when the other input is also
		// of length 1.
		int da = (a.length == 1) ? 0 : 1, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0; i < n; i++, ia += da, ib += db)
			c[i] = a[ia] / b[ib];
	}

	public static final void CSC(double[] a, double[] b, double[] c, int n)
	{
		// A complex input counts as single when it holds one pair (length 2). For a={2,4}, b={1,2}
		// and n=2, the same pair is divided by 1 and then by 2, giving c={2,4,1,2}.
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			double s = b[ib];
			c[j]   = a[ia]   / s;
			c[j+1] = a[ia+1] / s;
		}
	}

	public static final void SCC(double[] a, double[] b, double[] c, int n)
	{
		int da = (a.length == 1) ? 0 : 1, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			// A real s over br+i*bi equals s*(br-i*bi)/d. For s=2 and b=1+1i, d=2, so c={1,-1}.
			// When b is 0+0i, d is 0 and both parts become Infinity or NaN.
			double s = a[ia], br = b[ib], bi = b[ib+1];
			double d = br * br + bi * bi;
			c[j]   =  s * br / d;
			c[j+1] = -s * bi / d;
		}
	}

	public static final void CCC(double[] a, double[] b, double[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			// Worked case: (1+2i)/(1+1i) gives d=2, real (1*1+2*1)/2=1.5 and imaginary
			// (2*1-1*1)/2=0.5; multiplying 1.5+0.5i by 1+1i gives back 1+2i.
			double ar = a[ia], ai = a[ia+1], br = b[ib], bi = b[ib+1];
			double d = br * br + bi * bi;
			c[j]   = (ar * br + ai * bi) / d;
			c[j+1] = (ai * br - ar * bi) / d;
		}
	}

	public static final void CGC(double[] a, double[] b, double[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			// Dividing by conj(b) is multiplying by b over |b|^2, so the signs are the reverse of
			// CCC. Worked case: (1+2i) with b=1+1i gives real (1-2)/2=-0.5 and imaginary
			// (2+1)/2=1.5.
			double ar = a[ia], ai = a[ia+1], br = b[ib], bi = b[ib+1];
			double d = br * br + bi * bi;
			c[j]   = (ar * br - ai * bi) / d;
			c[j+1] = (ai * br + ar * bi) / d;
		}
	}

	public static final void GCC(double[] a, double[] b, double[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			// conj(a)/b equals conj(a*b)/|b|^2, which is the conjugate of the CGC result. The same
			// inputs, a=1+2i and b=1+1i, give -0.5 and -1.5.
			double ar = a[ia], ai = a[ia+1], br = b[ib], bi = b[ib+1];
			double d = br * br + bi * bi;
			c[j]   =  (ar * br - ai * bi) / d;
			c[j+1] = -(ai * br + ar * bi) / d;
		}
	}

	public static final void VSV(double[] a, double[] b, double[] c, int n)
	{
		// A vector input counts as single when it holds exactly three values. All three components
		// of one output vector share the divisor read once into s.
		int da = (a.length == 3) ? 0 : 3, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 3)
		{
			double s = b[ib];
			c[j]   = a[ia]   / s;
			c[j+1] = a[ia+1] / s;
			c[j+2] = a[ia+2] / s;
		}
	}

	public static final void SVV(double[] a, double[] b, double[] c, int n)
	{
		// Here the scalar is the dividend, so each component of b is a separate divisor; a zero
		// component affects only its own output slot.
		int da = (a.length == 1) ? 0 : 1, db = (b.length == 3) ? 0 : 3;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 3)
		{
			double s = a[ia];
			c[j]   = s / b[ib];
			c[j+1] = s / b[ib+1];
			c[j+2] = s / b[ib+2];
		}
	}

	public static final void VVV(double[] a, double[] b, double[] c, int n)
	{
		// Both inputs advance three values per element unless they hold a single vector. The j
		// index always advances by 3, so c needs 3*n values.
		int da = (a.length == 3) ? 0 : 3, db = (b.length == 3) ? 0 : 3;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 3)
		{
			c[j]   = a[ia]   / b[ib];
			c[j+1] = a[ia+1] / b[ib+1];
			c[j+2] = a[ia+2] / b[ib+2];
		}
	}

	/**
	 * Java picks this overload by buffer element type; its switch must be kept the same as the
	 * double and int switches and validate.
	 */
	public final int process(float[][] buffers, int length, int opcode)
	{
		switch (opcode)
		{
			case SSS: SSS(buffers[0], buffers[1], buffers[2], length); return length;
			case CSC: CSC(buffers[0], buffers[1], buffers[2], length); return length;
			case SCC: SCC(buffers[0], buffers[1], buffers[2], length); return length;
			case CCC: CCC(buffers[0], buffers[1], buffers[2], length); return length;
			case CGC: CGC(buffers[0], buffers[1], buffers[2], length); return length;
			case GCC: GCC(buffers[0], buffers[1], buffers[2], length); return length;
			case VSV: VSV(buffers[0], buffers[1], buffers[2], length); return length;
			case SVV: SVV(buffers[0], buffers[1], buffers[2], length); return length;
			case VVV: VVV(buffers[0], buffers[1], buffers[2], length); return length;
			default:  return NOSUPPORT;
		}
	}

	public final int process(float[][] buffers, int length, int opcode, double scale)
	{
		return process(buffers, length, opcode);
	}

	/**
	 * The float kernels work in double and round to float on each store.
	 */
	public static final void SSS(float[] a, float[] b, float[] c, int n)
	{
		// The cast of a[ia] to double forces b[ib] to widen as well, so the quotient is rounded to
		// float only once, when it is stored.
		int da = (a.length == 1) ? 0 : 1, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0; i < n; i++, ia += da, ib += db)
			c[i] = (float) ((double) a[ia] / b[ib]);
	}

	public static final void CSC(float[] a, float[] b, float[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			// Because s is a double, a[ia]/s is computed in double even though a holds floats.
			double s = b[ib];
			c[j]   = (float) (a[ia]   / s);
			c[j+1] = (float) (a[ia+1] / s);
		}
	}

	public static final void SCC(float[] a, float[] b, float[] c, int n)
	{
		int da = (a.length == 1) ? 0 : 1, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			double s = a[ia], br = b[ib], bi = b[ib+1];
			double d = br * br + bi * bi;
			c[j]   = (float) ( s * br / d);
			c[j+1] = (float) (-s * bi / d);
		}
	}

	public static final void CCC(float[] a, float[] b, float[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			double ar = a[ia], ai = a[ia+1], br = b[ib], bi = b[ib+1];
			double d = br * br + bi * bi;
			c[j]   = (float) ((ar * br + ai * bi) / d);
			c[j+1] = (float) ((ai * br - ar * bi) / d);
		}
	}

	public static final void CGC(float[] a, float[] b, float[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			double ar = a[ia], ai = a[ia+1], br = b[ib], bi = b[ib+1];
			double d = br * br + bi * bi;
			c[j]   = (float) ((ar * br - ai * bi) / d);
			c[j+1] = (float) ((ai * br + ar * bi) / d);
		}
	}

	public static final void GCC(float[] a, float[] b, float[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			double ar = a[ia], ai = a[ia+1], br = b[ib], bi = b[ib+1];
			double d = br * br + bi * bi;
			c[j]   = (float) ( (ar * br - ai * bi) / d);
			c[j+1] = (float) (-(ai * br + ar * bi) / d);
		}
	}

	public static final void VSV(float[] a, float[] b, float[] c, int n)
	{
		int da = (a.length == 3) ? 0 : 3, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 3)
		{
			double s = b[ib];
			c[j]   = (float) (a[ia]   / s);
			c[j+1] = (float) (a[ia+1] / s);
			c[j+2] = (float) (a[ia+2] / s);
		}
	}

	public static final void SVV(float[] a, float[] b, float[] c, int n)
	{
		int da = (a.length == 1) ? 0 : 1, db = (b.length == 3) ? 0 : 3;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 3)
		{
			double s = a[ia];
			c[j]   = (float) (s / b[ib]);
			c[j+1] = (float) (s / b[ib+1]);
			c[j+2] = (float) (s / b[ib+2]);
		}
	}

	public static final void VVV(float[] a, float[] b, float[] c, int n)
	{
		int da = (a.length == 3) ? 0 : 3, db = (b.length == 3) ? 0 : 3;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 3)
		{
			c[j]   = (float) ((double) a[ia]   / b[ib]);
			c[j+1] = (float) ((double) a[ia+1] / b[ib+1]);
			c[j+2] = (float) ((double) a[ia+2] / b[ib+2]);
		}
	}

	public final int process(int[][] buffers, int length, int opcode)
	{
		switch (opcode)
		{
			case SSS: SSS(buffers[0], buffers[1], buffers[2], length); return length;
			case CSC: CSC(buffers[0], buffers[1], buffers[2], length); return length;
			case SCC: SCC(buffers[0], buffers[1], buffers[2], length); return length;
			case CCC: CCC(buffers[0], buffers[1], buffers[2], length); return length;
			case CGC: CGC(buffers[0], buffers[1], buffers[2], length); return length;
			case GCC: GCC(buffers[0], buffers[1], buffers[2], length); return length;
			case VSV: VSV(buffers[0], buffers[1], buffers[2], length); return length;
			case SVV: SVV(buffers[0], buffers[1], buffers[2], length); return length;
			case VVV: VVV(buffers[0], buffers[1], buffers[2], length); return length;
			default:  return NOSUPPORT;
		}
	}

	public final int process(int[][] buffers, int length, int opcode, double scale)
	{
		return process(buffers, length, opcode);
	}

	/**
	 * The int kernels work in double and truncate toward zero on each store, so a zero divisor
	 * does not throw: x/0 stores Integer.MAX_VALUE for x &gt; 0, Integer.MIN_VALUE for x &lt; 0
	 * and 0 for 0/0.
	 */
	public static final void SSS(int[] a, int[] b, int[] c, int n)
	{
		// Dividing in double also changes one overflow case: Integer.MIN_VALUE / -1 gives
		// 2147483648.0, which the cast clamps to Integer.MAX_VALUE rather than wrapping. Ordinary
		// cases truncate as int division does, so -7/2 gives -3.
		int da = (a.length == 1) ? 0 : 1, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0; i < n; i++, ia += da, ib += db)
			c[i] = (int) ((double) a[ia] / b[ib]);
	}

	public static final void CSC(int[] a, int[] b, int[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			// Reading the divisor into a double is what sends both parts through floating
			// division; a zero divisor therefore gives the clamped values rather than an
			// exception.
			double s = b[ib];
			c[j]   = (int) (a[ia]   / s);
			c[j+1] = (int) (a[ia+1] / s);
		}
	}

	public static final void SCC(int[] a, int[] b, int[] c, int n)
	{
		int da = (a.length == 1) ? 0 : 1, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			double s = a[ia], br = b[ib], bi = b[ib+1];
			// Truncation can zero small complex results: s=1 over b=1+1i gives 0.5 and -0.5, and
			// both are stored as 0.
			double d = br * br + bi * bi;
			c[j]   = (int) ( s * br / d);
			c[j+1] = (int) (-s * bi / d);
		}
	}

	public static final void CCC(int[] a, int[] b, int[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			double ar = a[ia], ai = a[ia+1], br = b[ib], bi = b[ib+1];
			// The int parts are widened before multiplying, so br*br+bi*bi cannot overflow int.
			// For example, 50000*50000 is 2.5e9 and is kept exactly in double.
			double d = br * br + bi * bi;
			c[j]   = (int) ((ar * br + ai * bi) / d);
			c[j+1] = (int) ((ai * br - ar * bi) / d);
		}
	}

	public static final void CGC(int[] a, int[] b, int[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			double ar = a[ia], ai = a[ia+1], br = b[ib], bi = b[ib+1];
			// As in CCC, a complex divisor of 0+0i makes d zero; the int casts then store the
			// clamped limits or 0 instead of throwing.
			double d = br * br + bi * bi;
			c[j]   = (int) ((ar * br - ai * bi) / d);
			c[j+1] = (int) ((ai * br + ar * bi) / d);
		}
	}

	public static final void GCC(int[] a, int[] b, int[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			double ar = a[ia], ai = a[ia+1], br = b[ib], bi = b[ib+1];
			// Negating before the cast and truncating toward zero keep the imaginary part equal to
			// the negated CGC imaginary part, so -1.5 stores -1 here where CGC stores 1.
			double d = br * br + bi * bi;
			c[j]   = (int) ( (ar * br - ai * bi) / d);
			c[j+1] = (int) (-(ai * br + ar * bi) / d);
		}
	}

	public static final void VSV(int[] a, int[] b, int[] c, int n)
	{
		// Each of the three components is truncated on its own, so a vector {5,-5,1} over 2 gives
		// {2,-2,0}.
		int da = (a.length == 3) ? 0 : 3, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 3)
		{
			double s = b[ib];
			c[j]   = (int) (a[ia]   / s);
			c[j+1] = (int) (a[ia+1] / s);
			c[j+2] = (int) (a[ia+2] / s);
		}
	}

	public static final void SVV(int[] a, int[] b, int[] c, int n)
	{
		// A zero component of b gives Integer.MAX_VALUE, Integer.MIN_VALUE or 0 in that slot only,
		// depending on the sign of s.
		int da = (a.length == 1) ? 0 : 1, db = (b.length == 3) ? 0 : 3;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 3)
		{
			double s = a[ia];
			c[j]   = (int) (s / b[ib]);
			c[j+1] = (int) (s / b[ib+1]);
			c[j+2] = (int) (s / b[ib+2]);
		}
	}

	public static final void VVV(int[] a, int[] b, int[] c, int n)
	{
		// The double cast on the dividend carries each component division into floating point, as
		// in the scalar int kernel.
		int da = (a.length == 3) ? 0 : 3, db = (b.length == 3) ? 0 : 3;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 3)
		{
			c[j]   = (int) ((double) a[ia]   / b[ib]);
			c[j+1] = (int) ((double) a[ia+1] / b[ib+1]);
			c[j+2] = (int) ((double) a[ia+2] / b[ib+2]);
		}
	}
}
