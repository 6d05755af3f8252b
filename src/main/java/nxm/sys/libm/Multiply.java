package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Element-wise multiplication of two inputs into one output.
 * <p>
 * Supported opcodes (first argument in the lowest 4-bit field, see {@link Operator}):
 * <pre>
 *   SSS  scalar  * scalar  -> scalar
 *   CSC  complex * scalar  -> complex
 *   SCC  scalar  * complex -> complex
 *   CCC  complex * complex -> complex
 *   CGC  complex * conj(complex) -> complex        (the MULC form, flag CNJB)
 *   GCC  conj(complex) * complex -> complex        (cross products, opcode 0xA22)
 *   VSV  vector  * scalar  -> vector (every component scaled)
 *   SVV  scalar  * vector  -> vector (every component scaled)
 *   VVV  vector  * vector  -> vector (component by component)
 * </pre>
 * An input holding exactly one element (1, 2 or 3 values for scalar, complex or vector) is
 * broadcast against every element of the other input.
 */
public final class Multiply extends Operator implements Constants
{
	/** Scalar times vector into vector: 0x331. */
	private final static int SVV = S | (V << 4) | (V << 8);

	public Multiply() { super(); }
	public Multiply(int flags) { super(flags); }
	public Multiply(double scale) { super(scale); }
	public Multiply(int flags, double scale) { super(flags, scale); }

	public int getInputs() { return 2; }
	public int getOutputs() { return 1; }

	/**
	 * Returns the length unchanged for the opcodes listed in the class comment and
	 * NOSUPPORT (-1) for any other.
	 */
	public final int validate(char accuracy, int length, int opcode)
	{
		// accuracy is not looked at: the same opcodes pass for every accuracy, and the output
		// length always equals the input length.
		switch (opcode)
		{
			case SSS: case CSC: case SCC: case CCC: case CGC: case GCC:
			case VSV: case SVV: case VVV:
				return length;
			default:
				return NOSUPPORT;
		}
	}

	/**
	 * buffers[0] and buffers[1] are the inputs, buffers[2] the output. Returns length, or
	 * NOSUPPORT with nothing written for an unknown opcode.
	 */
	public final int process(double[][] buffers, int length, int opcode)
	{
		// Each kernel counts elements, not values, so n complex elements fill 2n output values and
		// n vectors fill 3n.
		switch (opcode)
		{
			case SSS: SSS(buffers[0], buffers[1], buffers[2], length); return length;
			case CSC: CSC(buffers[0], buffers[1], buffers[2], length); return length;
			case SCC: SCC(buffers[0], buffers[1], buffers[2], length); return length;
			case CCC: CCC(buffers[0], buffers[1], buffers[2], length); return length;
			case CGC: CGC(buffers[0], buffers[1], buffers[2], length); return length;
			case GCC: GCC(buffers[0], buffers[1], buffers[2], length); return length;
			case VSV: VSV(buffers[0], buffers[1], buffers[2], length); return length;
			// SVV reuses VSV with the inputs swapped, so the vector (buffers[1]) goes in as a and
			// the scalar as b. The product is the same because multiplication commutes.
			case SVV: VSV(buffers[1], buffers[0], buffers[2], length); return length;
			case VVV: VVV(buffers[0], buffers[1], buffers[2], length); return length;
			default:  return NOSUPPORT;
		}
	}

	/**
	 * The scale argument is ignored; the product takes no scale.
	 */
	public final int process(double[][] buffers, int length, int opcode, double scale)
	{
		return process(buffers, length, opcode);
	}

	/** c[i] = a[i] * b[i]. */
	public static final void SSS(double[] a, double[] b, double[] c, int n)
	{
		// A stride of 0 makes an input of exactly one element be read at the same index for every
		// i; this is the broadcast. For a = {2}, b = {1, 2, 3}, n = 3 the output is {2, 4, 6}. The
		// choice rests on the array length alone, so an input of any other length must hold at
		// least n values. With n = 0 nothing is read or written.
		int da = (a.length == 1) ? 0 : 1, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0; i < n; i++, ia += da, ib += db)
			c[i] = a[ia] * b[ib];
	}

	/** Complex a times scalar b: both parts of a are scaled by b. */
	public static final void CSC(double[] a, double[] b, double[] c, int n)
	{
		// A complex input broadcasts when its array holds exactly 2 values. Otherwise it advances
		// 2 values per element.
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			double s = b[ib];
			c[j]   = a[ia]   * s;
			c[j+1] = a[ia+1] * s;
		}
	}

	/** Scalar a times complex b. */
	public static final void SCC(double[] a, double[] b, double[] c, int n)
	{
		// The inputs are swapped so the complex one comes first; the product is the same.
		CSC(b, a, c, n);
	}

	/** (ar + i ai) * (br + i bi) = (ar br - ai bi) + i (ar bi + ai br). */
	public static final void CCC(double[] a, double[] b, double[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			// All four parts are read before either store. This lets c be the same array as a or b
			// when that input is not broadcast; storing c[j] first would otherwise change ai or bi
			// before they are used.
			double ar = a[ia], ai = a[ia+1], br = b[ib], bi = b[ib+1];
			c[j]   = ar * br - ai * bi;
			c[j+1] = ar * bi + ai * br;
		}
	}

	/** a times the complex conjugate of b. */
	public static final void CGC(double[] a, double[] b, double[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			// As in CCC, all parts are read before the stores, so c may share an array with an
			// input that is not broadcast.
			double ar = a[ia], ai = a[ia+1], br = b[ib], bi = b[ib+1];
			// a * conj(b) = (ar br + ai bi) + i (ai br - ar bi). For a = 1+2i and b = 3+4i this
			// gives 11 + 2i.
			c[j]   = ar * br + ai * bi;
			c[j+1] = ai * br - ar * bi;
		}
	}

	/** The complex conjugate of a times b. */
	public static final void GCC(double[] a, double[] b, double[] c, int n)
	{
		// conj(a) * b equals b * conj(a), so CGC with the inputs swapped gives it.
		CGC(b, a, c, n);
	}

	/** Every component of vector a times scalar b. */
	public static final void VSV(double[] a, double[] b, double[] c, int n)
	{
		// A vector input broadcasts when its array holds exactly 3 values. Otherwise it advances 3
		// values per element.
		int da = (a.length == 3) ? 0 : 3, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 3)
		{
			double s = b[ib];
			c[j]   = a[ia]   * s;
			c[j+1] = a[ia+1] * s;
			c[j+2] = a[ia+2] * s;
		}
	}

	/** Component-by-component product of two vectors. */
	public static final void VVV(double[] a, double[] b, double[] c, int n)
	{
		int da = (a.length == 3) ? 0 : 3, db = (b.length == 3) ? 0 : 3;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 3)
		{
			c[j]   = a[ia]   * b[ib];
			c[j+1] = a[ia+1] * b[ib+1];
			c[j+2] = a[ia+2] * b[ib+2];
		}
	}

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
			case SVV: VSV(buffers[1], buffers[0], buffers[2], length); return length;
			case VVV: VVV(buffers[0], buffers[1], buffers[2], length); return length;
			default:  return NOSUPPORT;
		}
	}

	public final int process(float[][] buffers, int length, int opcode, double scale)
	{
		return process(buffers, length, opcode);
	}

	/**
	 * The float kernels mirror the double kernels, rounding to float on each store.
	 */
	public static final void SSS(float[] a, float[] b, float[] c, int n)
	{
		int da = (a.length == 1) ? 0 : 1, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0; i < n; i++, ia += da, ib += db)
			c[i] = a[ia] * b[ib];
	}

	public static final void CSC(float[] a, float[] b, float[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			float s = b[ib];
			c[j]   = a[ia]   * s;
			c[j+1] = a[ia+1] * s;
		}
	}

	public static final void SCC(float[] a, float[] b, float[] c, int n)
	{
		CSC(b, a, c, n);
	}

	public static final void CCC(float[] a, float[] b, float[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			float ar = a[ia], ai = a[ia+1], br = b[ib], bi = b[ib+1];
			c[j]   = ar * br - ai * bi;
			c[j+1] = ar * bi + ai * br;
		}
	}

	public static final void CGC(float[] a, float[] b, float[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			float ar = a[ia], ai = a[ia+1], br = b[ib], bi = b[ib+1];
			c[j]   = ar * br + ai * bi;
			c[j+1] = ai * br - ar * bi;
		}
	}

	public static final void GCC(float[] a, float[] b, float[] c, int n)
	{
		CGC(b, a, c, n);
	}

	public static final void VSV(float[] a, float[] b, float[] c, int n)
	{
		int da = (a.length == 3) ? 0 : 3, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 3)
		{
			float s = b[ib];
			c[j]   = a[ia]   * s;
			c[j+1] = a[ia+1] * s;
			c[j+2] = a[ia+2] * s;
		}
	}

	public static final void VVV(float[] a, float[] b, float[] c, int n)
	{
		int da = (a.length == 3) ? 0 : 3, db = (b.length == 3) ? 0 : 3;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 3)
		{
			c[j]   = a[ia]   * b[ib];
			c[j+1] = a[ia+1] * b[ib+1];
			c[j+2] = a[ia+2] * b[ib+2];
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
			case SVV: VSV(buffers[1], buffers[0], buffers[2], length); return length;
			case VVV: VVV(buffers[0], buffers[1], buffers[2], length); return length;
			default:  return NOSUPPORT;
		}
	}

	public final int process(int[][] buffers, int length, int opcode, double scale)
	{
		return process(buffers, length, opcode);
	}

	/**
	 * Int products wrap on overflow with no check, as for Add.
	 */
	public static final void SSS(int[] a, int[] b, int[] c, int n)
	{
		int da = (a.length == 1) ? 0 : 1, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0; i < n; i++, ia += da, ib += db)
			c[i] = a[ia] * b[ib];
	}

	public static final void CSC(int[] a, int[] b, int[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			int s = b[ib];
			c[j]   = a[ia]   * s;
			c[j+1] = a[ia+1] * s;
		}
	}

	public static final void SCC(int[] a, int[] b, int[] c, int n)
	{
		CSC(b, a, c, n);
	}

	public static final void CCC(int[] a, int[] b, int[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			int ar = a[ia], ai = a[ia+1], br = b[ib], bi = b[ib+1];
			// Each product and the sum or difference wrap in 32 bits; 65536 * 65536 already gives
			// 0.
			c[j]   = ar * br - ai * bi;
			c[j+1] = ar * bi + ai * br;
		}
	}

	public static final void CGC(int[] a, int[] b, int[] c, int n)
	{
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 2)
		{
			int ar = a[ia], ai = a[ia+1], br = b[ib], bi = b[ib+1];
			c[j]   = ar * br + ai * bi;
			c[j+1] = ai * br - ar * bi;
		}
	}

	public static final void GCC(int[] a, int[] b, int[] c, int n)
	{
		CGC(b, a, c, n);
	}

	public static final void VSV(int[] a, int[] b, int[] c, int n)
	{
		int da = (a.length == 3) ? 0 : 3, db = (b.length == 1) ? 0 : 1;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 3)
		{
			int s = b[ib];
			c[j]   = a[ia]   * s;
			c[j+1] = a[ia+1] * s;
			c[j+2] = a[ia+2] * s;
		}
	}

	public static final void VVV(int[] a, int[] b, int[] c, int n)
	{
		int da = (a.length == 3) ? 0 : 3, db = (b.length == 3) ? 0 : 3;
		for (int i = 0, ia = 0, ib = 0, j = 0; i < n; i++, ia += da, ib += db, j += 3)
		{
			c[j]   = a[ia]   * b[ib];
			c[j+1] = a[ia+1] * b[ib+1];
			c[j+2] = a[ia+2] * b[ib+2];
		}
	}
}
