package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Floor operation: rounds each value down, toward negative infinity.
 *
 */
public final class Floor extends Operator implements Constants
{
	/** Constructs a <code>Floor</code> object.  
	 */
	public Floor()
	{
	}
	/** Constructs a <code>Floor</code> object with a specified stream repeat count.
	 */
	public Floor(int repeats)
	{
		super(repeats);
	}
	/** Constructs a <code>Floor</code> object with a specified multiplier.
	 */
	public Floor(double multiplier)
	{
		super(multiplier);
	}
	/** Constructs a <code>Floor</code> object with a specified stream repeat count and multiplier.
	 */
	public Floor(int repeats, double multiplier)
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
			// Math.floor keeps the sign of zero, so -0.0 comes back as -0.0, while -0.0001 gives
			// -1.0.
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
	/** Computes the floor for a (double-precision floating-point) vector.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = Math.floor(x[n])
	 * </pre>
	 */
	public final static void SS(double x[], double y[], int n)
	{
		// -0.5 gives -1.0 and 0.5 gives 0.0. NaN and the infinities come back unchanged.
		for(int i = 0; i < n; i++)
		y[i] = Math.floor(x[i]);
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(float[][] buffer, int size, int opcode)
	{
		switch(opcode)
		{
			// Each value goes through double and is narrowed back to float. The result is exact
			// because floor of a float is itself a float.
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
	/** Computes the floor for a (single-precision floating-point) vector.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = (float)Math.floor(x[n])
	 * </pre>
	 */
	public final static void SS(float x[], float y[], int n)
	{
		// Each value is widened to double, rounded down and narrowed back. Floats of magnitude 2^23
		// or more are already whole, so they come back equal to the input.
		for(int i = 0; i < n; i++)
		y[i] = (float)Math.floor(x[i]);
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(int[][] buffer, int size, int opcode)
	{
		switch(opcode)
		{
			case 17:
			// For int data the output always equals the input, even though the call routes through
			// Math.floor.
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
	/** Computes the floor for a (signed 32-bit integer) vector.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = (int)Math.floor(x[n])
	 * </pre>
	 */
	public final static void SS(int x[], int y[], int n)
	{
		// The floor of a whole number is itself, and every int survives the round trip through
		// double. So y[i] always equals x[i].
		for(int i = 0; i < n; i++)
		y[i] = (int)Math.floor(x[i]);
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
