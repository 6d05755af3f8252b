package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Factorial operation, y = n! where n is the input truncated toward zero.
 *
 */
public final class Factorial extends Operator implements Constants
{
	/** Largest n whose factorial is finite in a double: 170! is about 7.26e306. */
	private final static int NMAX = 170;
	/** FACT[n] = n! for n = 0..NMAX, built once by repeated multiplication. */
	private final static double[] FACT = new double[NMAX+1];
	/**
	 * Built once at class load, so factorial() is a single lookup. Each entry is one multiply from
	 * the previous one, so entries up to 22! are exact and later ones carry rounding.
	 */
	static
	{
		FACT[0] = 1.0;
		for(int i = 1; i <= NMAX; i++) FACT[i] = FACT[i-1] * i;
	}
	/** Constructs a <code>Factorial</code> object.  
	 */
	public Factorial()
	{
	}
	/** Constructs a <code>Factorial</code> object with a specified stream repeat count.
	 */
	public Factorial(int repeats)
	{
		super(repeats);
	}
	/** Constructs a <code>Factorial</code> object with a specified multiplier.
	 */
	public Factorial(double multiplier)
	{
		super(multiplier);
	}
	/** Constructs a <code>Factorial</code> object with a specified stream repeat count and multiplier.
	 */
	public Factorial(int repeats, double multiplier)
	{
		super(repeats, multiplier);
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int validate(char type, int size, int opcode)
	{
		switch(opcode)
		{
			// Opcode 17 (scalar in, scalar out) is the only form this operator accepts. Any other
			// opcode returns -1.
			case 17:
			return size;

			default:
			return -1;
		}
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(double[][] buffer, int size, int opcode)
	{
		switch(opcode)
		{
			case 17:
			// buffer[0] is the input and buffer[1] receives the result. The overload taking
			// normalize ignores that argument.
			SS(buffer[0], buffer[1], size);
			return size;
						
			default:
			return -1;
		}
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(double[][] buffer, int size, int opcode, double normalize)
	{
		// normalize is not used, so this gives the same result as the three-argument form.
		return process(buffer, size, opcode);
	}
	/** Returns n! for one value: NaN for a negative or NaN input, Infinity past 170, and
	 * otherwise the factorial of the value truncated toward zero (so 4.9 gives 24).
	 *
	 * @param x input value.
	 * @return factorial of x.
	 */
	public final static double factorial(double x)
	{
		// Written as !(x >= 0) so that NaN is caught here too, because every comparison with NaN
		// is false. With x < 0 instead, NaN would reach the cast, become index 0 and give 1.
		if(!(x >= 0)) return Double.NaN;
		// Any x above 170 gives Infinity, even 170.5 whose truncation is 170. This test also keeps
		// the index below FACT.length.
		if(x > NMAX) return Double.POSITIVE_INFINITY;
		// x is in [0, 170] here, so the truncating cast always gives a valid index.
		return FACT[(int)x];
	}
	/** Computes the factorial for a (double-precision floating-point) vector.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = factorial(x[n])
	 * </pre>
	 */
	public final static void SS(double x[], double y[], int n)
	{
		for(int i = 0; i < n; i++)
		y[i] = factorial(x[i]);
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(float[][] buffer, int size, int opcode)
	{
		switch(opcode)
		{
			case 17:
			// Each value goes through the double lookup and is then narrowed to float.
			SS(buffer[0], buffer[1], size);
			return size;
						
			default:
			return -1;
		}
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(float[][] buffer, int size, int opcode, double normalize)
	{
		// normalize is not used, so this gives the same result as the three-argument form.
		return process(buffer, size, opcode);
	}
	/** Computes the factorial for a (single-precision floating-point) vector.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = (float)factorial(x[n])
	 * </pre>
	 */
	public final static void SS(float x[], float y[], int n)
	{
		// Results past Float.MAX_VALUE, from 35! on, round to Infinity.
		for(int i = 0; i < n; i++)
		y[i] = (float)factorial(x[i]);
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(int[][] buffer, int size, int opcode)
	{
		switch(opcode)
		{
			case 17:
			SS(buffer[0], buffer[1], size);
			return size;
						
			default:
			return -1;
		}
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(int[][] buffer, int size, int opcode, double normalize)
	{
		// normalize is not used here either.
		return process(buffer, size, opcode);
	}
	/** Computes the factorial for a (signed 32-bit integer) vector.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = (int)factorial(x[n])
	 * </pre>
	 */
	public final static void SS(int x[], int y[], int n)
	{
		// 12! = 479001600 is the largest that fits; larger results clamp to Integer.MAX_VALUE,
		// and a negative input (NaN) gives 0.
		for(int i = 0; i < n; i++)
		y[i] = (int)factorial(x[i]);
	}
	/** {@inheritDoc}
	 */
	@Override
	public int getInputs()
	{
		return 1;
	}
	/** {@inheritDoc}
	 */
	@Override
	public int getOutputs()
	{
		return 1;
	}
}
