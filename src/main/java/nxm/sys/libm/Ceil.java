package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Ceil operation.
 *
 */
public final class Ceil extends Operator implements Constants
{
	/** Constructs a <code>Ceil</code> object.  
	 */
	public Ceil()
	{
	}
	/** Constructs a <code>Ceil</code> object with a specified stream repeat count.
	 */
	public Ceil(int repeats)
	{
		super(repeats);
	}
	/** Constructs a <code>Ceil</code> object with a specified multiplier.
	 */
	public Ceil(double multiplier)
	{
		super(multiplier);
	}
	/** Constructs a <code>Ceil</code> object with a specified stream repeat count and multiplier.
	 */
	public Ceil(int repeats, double multiplier)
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
		switch(opcode)
		{
			case 17:
			SS(buffer[0], buffer[1], size);
			return size;
						
			default:
			return -1;
		}
	}
	/** Computes the ceiling for a (double-precision floating-point) vector.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = Math.ceil(x[n])
	 * </pre>
	 */
	public final static void SS(double x[], double y[], int n)
	{
		// Negative fractions keep their sign, so -0.5 gives -0.0. NaN and the infinities come back
		// unchanged.
		for(int i = 0; i < n; i++)
		y[i] = Math.ceil(x[i]);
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
	/** Computes the ceiling for a (single-precision floating-point) vector.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = (float)Math.ceil(x[n])
	 * </pre>
	 */
	public final static void SS(float x[], float y[], int n)
	{
		// Each value is widened to double, rounded up and narrowed back. Floats of magnitude 2^23
		// or more are already whole, so they come back equal to the input.
		for(int i = 0; i < n; i++)
		y[i] = (float)Math.ceil(x[i]);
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
	/** Computes the ceiling for a (signed 32-bit integer) vector.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = (int)Math.ceil(x[n])
	 * </pre>
	 */
	public final static void SS(int x[], int y[], int n)
	{
		// The ceiling of a whole number is itself, and every int survives the round trip through
		// double. So y[i] always equals x[i].
		for(int i = 0; i < n; i++)
		y[i] = (int)Math.ceil(x[i]);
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
