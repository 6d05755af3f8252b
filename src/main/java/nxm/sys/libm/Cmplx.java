package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Complex representation operation.
 *
 */
public final class Cmplx extends Operator implements Constants
{
	/** Constructs a <code>Cmplx</code> object.  
	 */
	public Cmplx()
	{
	}
	/** Constructs a <code>Cmplx</code> object with a specified stream repeat count.
	 */
	public Cmplx(int repeats)
	{
		super(repeats);
	}
	/** Constructs a <code>Cmplx</code> object with a specified multiplier.
	 */
	public Cmplx(double multiplier)
	{
		super(multiplier);
	}
	/** Constructs a <code>Cmplx</code> object with a specified stream repeat count and multiplier.
	 */
	public Cmplx(int repeats, double multiplier)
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
			case 33:
			// Opcode 33 is the only form this operator accepts. Any other opcode returns -1.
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
			case 33:
			// buffer[1] must hold 2*size values, yet the returned count is size.
			SC(buffer[0], buffer[1], size);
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
			case 33:
			SC(buffer[0], buffer[1], size);
			return size;
						
			default:
			return -1;
		}
	}
	/** Converts a (double-precision floating-point) to a (double-precision floating-point) complex vector.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[2n] = x[n], y[2n+1] = 0
	 * </pre>
	 */
	public final static void SC(double x[], double y[], int n)
	{
		// The loop walks from the last element down so that y may share storage with x. Writing
		// y[2i] and y[2i+1] only touches slots at or above i, and those have already been read.
		// For example n=2 with x={a,b} gives y={a,0,b,0}. When n is 0 nothing is written.
		for(int i = n-1, j = i+i; j >= 0; j -= 2)
		{
			y[j] = x[i--];
			y[j+1] = 0.0;
		}
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(float[][] buffer, int size, int opcode)
	{
		switch(opcode)
		{
			case 33:
			SC(buffer[0], buffer[1], size);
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
			case 33:
			SC(buffer[0], buffer[1], size);
			return size;
						
			default:
			return -1;
		}
	}
	/** Converts a (single-precision floating-point) to a (single-precision floating-point) complex vector.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[2n] = x[n], y[2n+1] = 0
	 * </pre>
	 */
	public final static void SC(float x[], float y[], int n)
	{
		// The backward walk keeps the expansion correct when y shares storage with x. The output
		// needs 2n floats.
		for(int i = n-1, j = i+i; j >= 0; j -= 2)
		{
			y[j] = x[i--];
			y[j+1] = 0.0F;
		}
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(int[][] buffer, int size, int opcode)
	{
		switch(opcode)
		{
			case 33:
			SC(buffer[0], buffer[1], size);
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
			case 33:
			SC(buffer[0], buffer[1], size);
			return size;
						
			default:
			return -1;
		}
	}
	/** Converts a (signed 32-bit integer) to a (signed 32-bit integer) complex vector.
	 *
	 * @param x data vector.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[2n] = x[n], y[2n+1] = 0
	 * </pre>
	 */
	public final static void SC(int x[], int y[], int n)
	{
		// The backward walk keeps the expansion correct when y shares storage with x. The output
		// needs 2n ints.
		for(int i = n-1, j = i+i; j >= 0; j -= 2)
		{
			y[j] = x[i--];
			y[j+1] = 0;
		}
	}
	/** {@inheritDoc}
	 */
	@Override
	public int getInputs()
	{
		// One real input and one interleaved complex output.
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
