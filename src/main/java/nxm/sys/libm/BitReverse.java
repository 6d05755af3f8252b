package nxm.sys.libm;

import nxm.sys.inc.Constants;
import nxm.sys.lib.Convert;

/**
 * Bit Reverse operation.
 *
 */
public final class BitReverse extends Operator implements Constants
{
	/** Constructs a <code>BitReverse</code> object.  
	 */
	public BitReverse()
	{
	}
	/** Constructs a <code>BitReverse</code> object with a specified stream repeat count.
	 */
	public BitReverse(int repeats)
	{
		super(repeats);
	}
	/** Constructs a <code>BitReverse</code> object with a specified multiplier.
	 */
	public BitReverse(double multiplier)
	{
		super(multiplier);
	}
	/** Constructs a <code>BitReverse</code> object with a specified stream repeat count and multiplier.
	 */
	public BitReverse(int repeats, double multiplier)
	{
		super(repeats, multiplier);
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int validate(char type, int size, int opcode)
	{
		// Opcode 17 is the only form this operator accepts. Any other opcode returns -1.
		switch(opcode)
		{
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
			// buffer[0] is the input and buffer[1] receives the result. The returned count equals
			// size.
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
		switch(opcode)
		{
			case 17:
			// The normalize argument is not used. This overload behaves exactly like the one
			// without it.
			SS(buffer[0], buffer[1], size);
			return size;

			default:
			return -1;
		}
	}
	/** Bit reverses a (double-precision floating-point) vector.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = (double)bitrev((int)x[n])
	 * </pre>
	 */
	public final static void SS(double x[], double y[], int n)
	{
		// Each value is truncated toward zero before the call, so 2.9 becomes 2, NaN becomes 0 and
		// out-of-range values saturate. The int result converts back to double exactly.
		for(int i = 0; i < n; i++)
		y[i] = (double)Convert.bitrev((int)x[i]);
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(float[][] buffer, int size, int opcode)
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
	public final int process(float[][] buffer, int size, int opcode, double normalize)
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
	/** Bit reverses a (single-precision floating-point) vector.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = (float)bitrev((int)x[n])
	 * </pre>
	 */
	public final static void SS(float x[], float y[], int n)
	{
		// The int result may exceed 2^24 in magnitude, in which case storing it as float can round
		// away its low bits.
		for(int i = 0; i < n; i++)
		y[i] = (float)Convert.bitrev((int)x[i]);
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
		switch(opcode)
		{
			case 17:
			SS(buffer[0], buffer[1], size);
			return size;

			default:
			return -1;
		}
	}
	/** Bit reverses a (signed 32-bit integer) vector.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = bitrev(x[n])
	 * </pre>
	 */
	public final static void SS(int x[], int y[], int n)
	{
		// Values pass to Convert.bitrev unchanged. When n is zero or negative nothing is written.
		for(int i = 0; i < n; i++)
		y[i] = Convert.bitrev(x[i]);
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
