package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Equality comparison (&#61;&#61;) functionnal block.
 *
 */
public final class CompareEQ extends Operator implements Constants
{
	/** Constructs a <code>CompareEQ</code> object.  
	 */
	public CompareEQ()
	{
	}
	/** Constructs a <code>CompareEQ</code> object with a specified stream repeat count.
	 */
	public CompareEQ(int repeats)
	{
		super(repeats);
	}
	/** Constructs a <code>CompareEQ</code> object with a specified multiplier.
	 */
	public CompareEQ(double multiplier)
	{
		super(multiplier);
	}
	/** Constructs a <code>CompareEQ</code> object with a specified stream repeat count and multiplier.
	 */
	public CompareEQ(int repeats, double multiplier)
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
			// Opcode 273 is the only form this operator accepts. Any other opcode returns -1.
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
			// buffer[0] and buffer[1] are compared and buffer[2] receives 1 or 0 in the same
			// element type. The returned count equals size.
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
	/** Equality comparison (&#61;&#61;) calculation for (double-precision floating-point) vectors.
	 *
	 * @param x first data vector.
	 * @param y second data vector.
	 * @param z result vector (0/1).
	 * @param n length of data.
	 *
	 * <pre>
	 * z[n] = y[n] == x[n]
	 *
	 *           | 1,   if y[n] == x[n]
	 * z[n] =    |
	 *           | 0,   if y[n] != x[n]
	 *
	 * </pre>
	 */
	public final static void SSS(double x[], double y[], double z[], int n)
	{
		// A one-element y is tested first, so when both have length one x must still hold n
		// values. NaN never equals anything, itself included, so it yields 0. Meanwhile -0.0 and
		// 0.0 compare equal and yield 1.
		int i; if(y.length == 1) for(i = 0; i < n; i++)
		z[i] = y[0] == x[i] ? 1.0 : 0.0;
		else if(x.length == 1) for(i = 0; i < n; i++)
		z[i] = y[i] == x[0] ? 1.0 : 0.0;
		else for(i = 0; i < n; i++)
		z[i] = y[i] == x[i] ? 1.0 : 0.0;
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
	/** Equality comparison (&#61;&#61;) calculation for (single-precision floating-point) vectors.
	 *
	 * @param x first data vector.
	 * @param y second data vector.
	 * @param z result vector (0/1).
	 * @param n length of data.
	 *
	 * <pre>
	 * z[n] = y[n] == x[n]
	 *
	 *           | 1,   if y[n] == x[n]
	 * z[n] =    |
	 *           | 0,   if y[n] != x[n]
	 *
	 * </pre>
	 */
	public final static void SSS(float x[], float y[], float z[], int n)
	{
		// The comparison is exact, with the same NaN and signed-zero results as the double
		// version. A value computed with a different rounding may therefore compare unequal.
		int i; if(y.length == 1) for(i = 0; i < n; i++)
		z[i] = y[0] == x[i] ? 1.0F : 0.0F;
		else if(x.length == 1) for(i = 0; i < n; i++)
		z[i] = y[i] == x[0] ? 1.0F : 0.0F;
		else for(i = 0; i < n; i++)
		z[i] = y[i] == x[i] ? 1.0F : 0.0F;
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
	/** Equality comparison (&#61;&#61;) calculation for (signed 32-bit integer) vectors.
	 *
	 * @param x first data vector.
	 * @param y second data vector.
	 * @param z result vector (0/1).
	 * @param n length of data.
	 *
	 * <pre>
	 * z[n] = y[n] == x[n]
	 *
	 *           | 1,   if y[n] == x[n]
	 * z[n] =    |
	 *           | 0,   if y[n] != x[n]
	 *
	 * </pre>
	 */
	public final static void SSS(int x[], int y[], int z[], int n)
	{
		// Integers compare exactly. The broadcast order is the same: a one-element y is checked
		// before a one-element x.
		int i; if(y.length == 1) for(i = 0; i < n; i++)
		z[i] = y[0] == x[i] ? 1 : 0;
		else if(x.length == 1) for(i = 0; i < n; i++)
		z[i] = y[i] == x[0] ? 1 : 0;
		else for(i = 0; i < n; i++)
		z[i] = y[i] == x[i] ? 1 : 0;
	}
	/** {@inheritDoc}
	 */
	@Override
	public int getInputs()
	{
		// Two inputs are compared and one flag vector is produced.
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
