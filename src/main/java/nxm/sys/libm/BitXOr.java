package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Bitwise exclusive-OR operation.
 *
 */
public final class BitXOr extends Operator implements Constants
{
	/** Constructs a <code>BitXOr</code> object.  
	 */
	public BitXOr()
	{
	}
	/** Constructs a <code>BitXOr</code> object with a specified stream repeat count.
	 */
	public BitXOr(int repeats)
	{
		super(repeats);
	}
	/** Constructs a <code>BitXOr</code> object with a specified multiplier.
	 */
	public BitXOr(double multiplier)
	{
		super(multiplier);
	}
	/** Constructs a <code>BitXOr</code> object with a specified stream repeat count and multiplier.
	 */
	public BitXOr(int repeats, double multiplier)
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
			SSS(buffer[0], buffer[1], buffer[2], size);
			return size;
						
			default:
			return -1;
		}
	}
	/** Exclusive-ORs a pair of (double-precision floating-point) vectors.
	 *
	 * @param x data/coefficient vector for first operand.
	 * @param w data/coefficient vector for second operand.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = (int)x[n] ^ (int)w[n]
	 * </pre>
	 */
	public final static void SSS(double x[], double w[], double y[], int n)
	{
		int i; if(w.length == 1) for(i = 0; i < n; i++)
		y[i] = (int)x[i] ^ (int)w[0];
		else if(x.length == 1) for(i = 0; i < n; i++)
		y[i] = (int)x[0] ^ (int)w[i];
		else for(i = 0; i < n; i++)
		y[i] = (int)x[i] ^ (int)w[i];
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
	/** Exclusive-ORs a pair of (single-precision floating-point) vectors.
	 *
	 * @param x data/coefficient vector for first operand.
	 * @param w data/coefficient vector for second operand.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = (int)x[n] ^ (int)w[n]
	 * </pre>
	 */
	public final static void SSS(float x[], float w[], float y[], int n)
	{
		int i; if(w.length == 1) for(i = 0; i < n; i++)
		y[i] = (int)x[i] ^ (int)w[0];
		else if(x.length == 1) for(i = 0; i < n; i++)
		y[i] = (int)x[0] ^ (int)w[i];
		else for(i = 0; i < n; i++)
		y[i] = (int)x[i] ^ (int)w[i];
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
	/** Exclusive-ORs a pair of (signed 32-bit integer) vectors.
	 *
	 * @param x data/coefficient vector for first operand.
	 * @param w data/coefficient vector for second operand.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = x[n] ^ w[n]
	 * </pre>
	 */
	public final static void SSS(int x[], int w[], int y[], int n)
	{
		int i; if(w.length == 1) for(i = 0; i < n; i++)
		y[i] = x[i] ^ w[0];
		else if(x.length == 1) for(i = 0; i < n; i++)
		y[i] = x[0] ^ w[i];
		else for(i = 0; i < n; i++)
		y[i] = x[i] ^ w[i];
	}
	/** {@inheritDoc}
	 */
	@Override
	public int getInputs()
	{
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
