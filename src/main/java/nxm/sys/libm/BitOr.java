package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Bitwise OR operation.
 *
 */
public final class BitOr extends Operator implements Constants
{
	/** Constructs a <code>BitOr</code> object.  
	 */
	public BitOr()
	{
	}
	/** Constructs a <code>BitOr</code> object with a specified stream repeat count.
	 */
	public BitOr(int repeats)
	{
		super(repeats);
	}
	/** Constructs a <code>BitOr</code> object with a specified multiplier.
	 */
	public BitOr(double multiplier)
	{
		super(multiplier);
	}
	/** Constructs a <code>BitOr</code> object with a specified stream repeat count and multiplier.
	 */
	public BitOr(int repeats, double multiplier)
	{
		super(repeats, multiplier);
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int validate(char type, int size, int opcode)
	{
		// Opcode 273 is the only form this operator accepts. Any other opcode returns -1, so
		// callers can reject it before calling process.
		switch(opcode)
		{
			case 273:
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
			case 273:
			// buffer[0] and buffer[1] are the operands and buffer[2] receives the result. The
			// returned count equals size.
			SSS(buffer[0], buffer[1], buffer[2], size);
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
		switch(opcode)
		{
			case 273:
			// The normalize argument is not used. This overload behaves exactly like the one
			// without it.
			SSS(buffer[0], buffer[1], buffer[2], size);
			return size;

			default:
			return -1;
		}
	}
	/** Logically ORs a pair of (double-precision floating-point) vectors.
	 *
	 * @param x data/coefficient vector for first operand.
	 * @param w data/coefficient vector for second operand.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = (int)x[n] | (int)w[n]
	 * </pre>
	 */
	public final static void SSS(double x[], double w[], double y[], int n)
	{
		// A one-element w is applied to every x, and w is tested first. So when both have length
		// one, x must still hold n values. The int cast truncates toward zero, turns NaN into 0
		// and saturates out-of-range values. For example 3.7 | 4.2 becomes 3 | 4 = 7.
		int i; if(w.length == 1) for(i = 0; i < n; i++)
		y[i] = (int)x[i] | (int)w[0];
		else if(x.length == 1) for(i = 0; i < n; i++)
		y[i] = (int)x[0] | (int)w[i];
		else for(i = 0; i < n; i++)
		y[i] = (int)x[i] | (int)w[i];
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(float[][] buffer, int size, int opcode)
	{
		switch(opcode)
		{
			case 273:
			SSS(buffer[0], buffer[1], buffer[2], size);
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
		switch(opcode)
		{
			case 273:
			SSS(buffer[0], buffer[1], buffer[2], size);
			return size;

			default:
			return -1;
		}
	}
	/** Logically ORs a pair of (single-precision floating-point) vectors.
	 *
	 * @param x data/coefficient vector for first operand.
	 * @param w data/coefficient vector for second operand.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = (int)x[n] | (int)w[n]
	 * </pre>
	 */
	public final static void SSS(float x[], float w[], float y[], int n)
	{
		// Same broadcast and truncation rules as the double version. A result above 2^24 in
		// magnitude may not be exactly representable when stored back as float.
		int i; if(w.length == 1) for(i = 0; i < n; i++)
		y[i] = (int)x[i] | (int)w[0];
		else if(x.length == 1) for(i = 0; i < n; i++)
		y[i] = (int)x[0] | (int)w[i];
		else for(i = 0; i < n; i++)
		y[i] = (int)x[i] | (int)w[i];
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(int[][] buffer, int size, int opcode)
	{
		switch(opcode)
		{
			case 273:
			SSS(buffer[0], buffer[1], buffer[2], size);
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
		switch(opcode)
		{
			case 273:
			SSS(buffer[0], buffer[1], buffer[2], size);
			return size;

			default:
			return -1;
		}
	}
	/** Logically ORs a pair of (signed 32-bit integer) vectors.
	 *
	 * @param x data/coefficient vector for first operand.
	 * @param w data/coefficient vector for second operand.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = x[n] | w[n]
	 * </pre>
	 */
	public final static void SSS(int x[], int w[], int y[], int n)
	{
		// No conversion is needed here. The broadcast order is the same: a one-element w is
		// checked before a one-element x.
		int i; if(w.length == 1) for(i = 0; i < n; i++)
		y[i] = x[i] | w[0];
		else if(x.length == 1) for(i = 0; i < n; i++)
		y[i] = x[0] | w[i];
		else for(i = 0; i < n; i++)
		y[i] = x[i] | w[i];
	}
	/** {@inheritDoc}
	 */
	@Override
	public int getInputs()
	{
		// Two inputs and one output, matching the three buffers SSS reads and writes.
		return 2;
	}
	/** {@inheritDoc}
	 */
	@Override
	public int getOutputs()
	{
		return 1;
	}
}
