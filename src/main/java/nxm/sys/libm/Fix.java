package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Fix operation: truncates each value toward zero, dropping its fraction.
 *
 */
public final class Fix extends Operator implements Constants
{
	/** Constructs a <code>Fix</code> object.  
	 */
	public Fix()
	{
	}
	/** Constructs a <code>Fix</code> object with a specified stream repeat count.
	 */
	public Fix(int repeats)
	{
		super(repeats);
	}
	/** Constructs a <code>Fix</code> object with a specified multiplier.
	 */
	public Fix(double multiplier)
	{
		super(multiplier);
	}
	/** Constructs a <code>Fix</code> object with a specified stream repeat count and multiplier.
	 */
	public Fix(int repeats, double multiplier)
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
			// Opcode 17 is the only form this operator accepts. Any other opcode returns -1.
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
			// Negative inputs use ceil, so values in (-1, 0) give -0.0 and keep their sign.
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
		switch(opcode)
		{
			case 17:
			SS(buffer[0], buffer[1], size);
			return size;
						
			default:
			return -1;
		}
	}
	/** Truncates a (double-precision floating-point) vector toward zero.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = (x[n] &lt; 0) ? Math.ceil(x[n]) : Math.floor(x[n])
	 * </pre>
	 */
	public final static void SS(double x[], double y[], int n)
	{
		// -1.5 gives -1.0 and 1.5 gives 1.0. NaN and the infinities come back unchanged.
		for(int i = 0; i < n; i++)
		y[i] = (x[i] < 0) ? Math.ceil(x[i]) : Math.floor(x[i]);
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(float[][] buffer, int size, int opcode)
	{
		switch(opcode)
		{
			// Each value goes through double and is narrowed back to float.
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
	public final int process(float[][] buffer, int size, int opcode, double normalize)
	{
		// normalize is not used, so this gives the same result as the three-argument form.
		switch(opcode)
		{
			case 17:
			SS(buffer[0], buffer[1], size);
			return size;
						
			default:
			return -1;
		}
	}
	/** Truncates a (single-precision floating-point) vector toward zero.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = (float)((x[n] &lt; 0) ? Math.ceil(x[n]) : Math.floor(x[n]))
	 * </pre>
	 */
	public final static void SS(float x[], float y[], int n)
	{
		// Each value is widened to double, truncated and narrowed back. Floats of magnitude 2^23
		// or more are already whole, so they come back equal to the input.
		for(int i = 0; i < n; i++)
		y[i] = (float)((x[i] < 0) ? Math.ceil(x[i]) : Math.floor(x[i]));
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(int[][] buffer, int size, int opcode)
	{
		switch(opcode)
		{
			case 17:
			// Int data is already whole, so the input is copied to the output. Nothing is copied
			// when both are the same array.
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
		switch(opcode)
		{
			case 17:
			SS(buffer[0], buffer[1], size);
			return size;
						
			default:
			return -1;
		}
	}
	/** Truncates a (signed 32-bit integer) vector toward zero.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = x[n]
	 * </pre>
	 */
	public final static void SS(int x[], int y[], int n)
	{
		// A whole number has no fraction to drop, so the input is copied.
		if(x != y) System.arraycopy(x, 0, y, 0, n);
	}
	/** {@inheritDoc}
	 */
	@Override
	public int getInputs()
	{
		// One input stream, read from buffer[0]. The result goes to buffer[1].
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
