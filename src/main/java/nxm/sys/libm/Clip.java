package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Clipping operation.
 *
 */
public final class Clip extends Operator implements Constants
{
	/** Constructs a <code>Clip</code> object.  
	 */
	public Clip()
	{
	}
	/** Constructs a <code>Clip</code> object with a specified stream repeat count.
	 */
	public Clip(int repeats)
	{
		super(repeats);
	}
	/** Constructs a <code>Clip</code> object with a specified multiplier.
	 */
	public Clip(double multiplier)
	{
		super(multiplier);
	}
	/** Constructs a <code>Clip</code> object with a specified stream repeat count and multiplier.
	 */
	public Clip(int repeats, double multiplier)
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
			// Opcode 4369 is the only form this operator accepts. Any other opcode returns -1.
			case 4369:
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
			case 4369:
			// Buffers are taken in the order x, h, l, y, so the upper bound comes before the lower
			// bound, matching the SSSS parameter order.
			SSSS(buffer[0], buffer[1], buffer[2], buffer[3], size);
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
			case 4369:
			SSSS(buffer[0], buffer[1], buffer[2], buffer[3], size);
			return size;
						
			default:
			return -1;
		}
	}
	/** Clips a (double-precision floating-point) vector.
	 *
	 * @param x data vector.
	 * @param h data vector for upper bound.
	 * @param l data vector for lower bound.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = MIN(h[n], MAX(x[n], l[n]))
	 *
	 *          | l[n],    x[n] &lt;= l[n]
	 * y[n] =   | h[n],    x[n] &gt;= h[n]
	 *          | x[n],    otherwise
	 * </pre>
	 */
	public final static void SSSS(double x[], double h[], double l[], double y[], int n)
	{
		// At most one operand is broadcast: l is tested first, then h, then x. If l has one
		// element, h is still indexed per element and needs n values. The lower bound is applied
		// before the upper, so when l > h the result is h. For example x=5, l=4, h=3 gives 3, and
		// x=-2, l=0, h=3 gives 0. A NaN in any operand yields NaN.
		int i; if(l.length == 1) for(i = 0; i < n; i++)
		y[i] = Math.min(h[i], Math.max(l[0], x[i]));
		else if(h.length == 1) for(i = 0; i < n; i++)
		y[i] = Math.min(h[0], Math.max(l[i], x[i]));
		else if(x.length == 1) for(i = 0; i < n; i++)
		y[i] = Math.min(h[i], Math.max(l[i], x[0]));
		else for(i = 0; i < n; i++)
		y[i] = Math.min(h[i], Math.max(l[i], x[i]));
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(float[][] buffer, int size, int opcode)
	{
		switch(opcode)
		{
			case 4369:
			SSSS(buffer[0], buffer[1], buffer[2], buffer[3], size);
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
			case 4369:
			SSSS(buffer[0], buffer[1], buffer[2], buffer[3], size);
			return size;
						
			default:
			return -1;
		}
	}
	/** Clips a (single-precision floating-point) vector.
	 *
	 * @param x data vector.
	 * @param h data vector for upper bound.
	 * @param l data vector for lower bound.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = MIN(h[n], MAX(x[n], l[n]))
	 *
	 *          | l[n],    x[n] &lt;= l[n]
	 * y[n] =   | h[n],    x[n] &gt;= h[n]
	 *          | x[n],    otherwise
	 * </pre>
	 */
	public final static void SSSS(float x[], float h[], float l[], float y[], int n)
	{
		// Same branch order and bound order as the double version. Math.min and Math.max return
		// NaN if either float argument is NaN.
		int i; if(l.length == 1) for(i = 0; i < n; i++)
		y[i] = Math.min(h[i], Math.max(l[0], x[i]));
		else if(h.length == 1) for(i = 0; i < n; i++)
		y[i] = Math.min(h[0], Math.max(l[i], x[i]));
		else if(x.length == 1) for(i = 0; i < n; i++)
		y[i] = Math.min(h[i], Math.max(l[i], x[0]));
		else for(i = 0; i < n; i++)
		y[i] = Math.min(h[i], Math.max(l[i], x[i]));
	}
	/** {@inheritDoc}
	 */
	@Override
	public final int process(int[][] buffer, int size, int opcode)
	{
		switch(opcode)
		{
			case 4369:
			SSSS(buffer[0], buffer[1], buffer[2], buffer[3], size);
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
			case 4369:
			SSSS(buffer[0], buffer[1], buffer[2], buffer[3], size);
			return size;
						
			default:
			return -1;
		}
	}
	/** Clips a (signed 32-bit integer) vector.
	 *
	 * @param x data vector.
	 * @param h data vector for upper bound.
	 * @param l data vector for lower bound.
	 * @param y data vector for result.
	 * @param n length of data.
	 *
	 * <pre>
	 * y[n] = MIN(h[n], MAX(x[n], l[n]))
	 *
	 *          | l[n],    x[n] &lt;= l[n]
	 * y[n] =   | h[n],    x[n] &gt;= h[n]
	 *          | x[n],    otherwise
	 * </pre>
	 */
	public final static void SSSS(int x[], int h[], int l[], int y[], int n)
	{
		// The integer version has no NaN case. The same branch order applies, so only the first
		// one-element operand found is broadcast.
		int i; if(l.length == 1) for(i = 0; i < n; i++)
		y[i] = Math.min(h[i], Math.max(l[0], x[i]));
		else if(h.length == 1) for(i = 0; i < n; i++)
		y[i] = Math.min(h[0], Math.max(l[i], x[i]));
		else if(x.length == 1) for(i = 0; i < n; i++)
		y[i] = Math.min(h[i], Math.max(l[i], x[0]));
		else for(i = 0; i < n; i++)
		y[i] = Math.min(h[i], Math.max(l[i], x[i]));
	}
	/** {@inheritDoc}
	 */
	@Override
	public int getInputs()
	{
		// The three inputs are x, h and l, and there is one output, y.
		return 3;
	}
	/** {@inheritDoc}
	 */
	@Override
	public int getOutputs()
	{
		return 1;
	}
}
