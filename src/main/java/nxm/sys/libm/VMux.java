/*
 * Interleaves three input sample streams into one output stream that holds three elements per
 * sample, acting as an Operator with three inputs and one output. validate accepts only format
 * code 12561. Each process overload handles the same code and hands data[0], data[1] and data[2]
 * as inputs, and data[3] as output, to the SSSV for double, float or int arrays. Any other format
 * returns -1.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/** Multiplex 3 scalar signals into one vector signal
*/

public final class VMux extends Operator implements Constants
	{
	public VMux () {super();}
	public VMux (int value) {super(value);}
	public VMux (double value) {super(value);}
	public VMux (int width, double value) {super(width, value);}

	public final int validate (char type, int size, int format)
		{
		switch (format)
			{
			case 12561:
				return size;
			}
		return -1;
		}

	/**
	 * Returns size as the count of samples processed, or -1 for any format other than 12561.
	 */
	public final int process (double[][] data, int size, int format)
		{
		switch (format)
			{
			case 12561:
				SSSV (data[0], data[1], data[2], data[3], size);
				return size;
			}
		return -1;
		}

	public final int process (double[][] data, int size, int format, double two)
		{
		switch (format)
			{
			case 12561:
				SSSV (data[0], data[1], data[2], data[3], size);
				return size;
			}
		return -1;
		}

	/**
	 * Writes u[i], v[i] and w[i] to x[3i], x[3i+1] and x[3i+2], so x must hold 3*size values. An
	 * input of length 1 is held constant for every sample, but only one input is held: w is tested
	 * first, then v, then u. Example: u={1,2}, v={3,4}, w={9} with size 2 gives x={1,3,9,2,4,9}.
	 */
	public static final void SSSV (double[] u, double[] v, double[] w, double[] x, int size)
		{
		int j = 0;

		if (w.length == 1) 
			{
			for (int i = 0; i < size; i++)
				{
				x[j++] = u[i];
				x[j++] = v[i];
				x[j++] = w[0];
				}
			}
		else
		if (v.length == 1) 
			{
			for (int i = 0; i < size; i++)
				{
				x[j++] = u[i];
				x[j++] = v[0];
				x[j++] = w[i];
				}
			}
		else
		if (u.length == 1) 
			{
			for (int i = 0; i < size; i++)
				{
				x[j++] = u[0];
				x[j++] = v[i];
				x[j++] = w[i];
				}
			}
		else
			{
			for (int i = 0; i < size; i++)
				{
				x[j++] = u[i];
				x[j++] = v[i];
				x[j++] = w[i];
				}
			}
		}

	public final int process (float[][] data, int size, int format)
		{
		switch (format)
			{
			case 12561:
				SSSV (data[0], data[1], data[2], data[3], size);
				return size;
			}
		return -1;
		}

	public final int process (float[][] data, int size, int format, double two)
		{
		switch (format)
			{
			case 12561:
				SSSV (data[0], data[1], data[2], data[3], size);
				return size;
			}
		return -1;
		}

	/**
	 * Uses the same three-per-sample layout and the same single-held-input rule as the double
	 * version.
	 */
	public static final void SSSV (float[] u, float[] v, float[] w, float[] x, int size)
		{
		int j = 0;

		if (w.length == 1) 
			{
			for (int i = 0; i < size; i++)
				{
				x[j++] = u[i];
				x[j++] = v[i];
				x[j++] = w[0];
				}
			}
		else
		if (v.length == 1) 
			{
			for (int i = 0; i < size; i++)
				{
				x[j++] = u[i];
				x[j++] = v[0];
				x[j++] = w[i];
				}
			}
		else
		if (u.length == 1) 
			{
			for (int i = 0; i < size; i++)
				{
				x[j++] = u[0];
				x[j++] = v[i];
				x[j++] = w[i];
				}
			}
		else
			{
			for (int i = 0; i < size; i++)
				{
				x[j++] = u[i];
				x[j++] = v[i];
				x[j++] = w[i];
				}
			}
		}

	public final int process (int[][] data, int size, int format)
		{
		switch (format)
			{
			case 12561:
				SSSV (data[0], data[1], data[2], data[3], size);
				return size;
			}
		return -1;
		}

	public final int process (int[][] data, int size, int format, double two)
		{
		switch (format)
			{
			case 12561:
				SSSV (data[0], data[1], data[2], data[3], size);
				return size;
			}
		return -1;
		}

	/**
	 * Uses the same layout and held-input rule as the double version, copying int values with no
	 * conversion.
	 */
	public static final void SSSV (int[] u, int[] v, int[] w, int[] x, int size)
		{
		int j = 0;

		if (w.length == 1) 
			{
			for (int i = 0; i < size; i++)
				{
				x[j++] = u[i];
				x[j++] = v[i];
				x[j++] = w[0];
				}
			}
		else
		if (v.length == 1) 
			{
			for (int i = 0; i < size; i++)
				{
				x[j++] = u[i];
				x[j++] = v[0];
				x[j++] = w[i];
				}
			}
		else
		if (u.length == 1) 
			{
			for (int i = 0; i < size; i++)
				{
				x[j++] = u[0];
				x[j++] = v[i];
				x[j++] = w[i];
				}
			}
		else
			{
			for (int i = 0; i < size; i++)
				{
				x[j++] = u[i];
				x[j++] = v[i];
				x[j++] = w[i];
				}
			}
		}

	/**
	 * Three inputs and one output match the data[0..2] input slots and data[3] output slot used by
	 * process.
	 */
	public int getInputs () {return 3;}
	public int getOutputs () {return 1;}
	}
