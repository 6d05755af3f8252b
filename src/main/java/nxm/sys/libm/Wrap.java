/*
 * Unwraps a signal by counting jumps between consecutive input samples that exceed a threshold,
 * then adding twice the threshold for each counted wrap. The three-argument process uses the
 * inherited scale as the threshold and the four-argument one uses the value passed in; both accept
 * only format 17. The last raw input and the wrap count are kept in fields, so successive blocks
 * continue without a break.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/** Unwrap a signal by tracking jumps larger than the given threshold
*/

public final class Wrap extends Operator implements Constants
	{
	/**
	 * Holds the net wrap count carried between calls. It and vlast both start at 0, so the first
	 * sample of the first block is compared with 0.
	 */
	int klast;
 	double vlast;	// last input

   public Wrap () {super();}
   public Wrap (int value) {super(value);}
   public Wrap (double value) {super(value);}
   public Wrap (int width, double value) {super(width, value);}

	public final int validate (char type, int size, int format)
		{
		switch (format)
			{
			case 17:
				return size;
			}
		return -1;
		}

	public final int process (double[][] data, int size, int format)
		{
		switch (format)
			{
			case 17:
				SS (data[0], data[1], size, scale);
				return size;
			}
		return -1;
		}

	public final int process (double[][] data, int size, int format, double two)
		{
		switch (format)
			{
			case 17:
				SS (data[0], data[1], size, two);
				return size;
			}
		return -1;
		}

	/**
	 * Example with threshold 0.5: previous input 0.4 and input -0.4 give d=-0.8, so p becomes 1
	 * and the output is -0.4+1.0=0.6. A rise above the threshold decrements p instead.
	 */
	public final void SS (double[] u, double[] v, int size, double two)
		{
		double t = vlast;
		double x = two;
		double y = x + x;
		int p = klast;

		for (int i = 0; i < size; i++)
			{
			double w = t;
			t = u[i];
			double d = t - w;
			if 		(d < -x) p ++;
			else if (d > x)  p --;
			v[i] = t + y * p;
			}

		// Storing the raw input rather than the unwrapped output keeps the next block's first
		// difference measured on the original signal.
		vlast = t;
		klast = p;
		}

	public final int process (float[][] data, int size, int format)
		{
		switch (format)
			{
			case 17:
				SS (data[0], data[1], size, scale);
				return size;
			}
		return -1;
		}

	public final int process (float[][] data, int size, int format, double two)
		{
		switch (format)
			{
			case 17:
				SS (data[0], data[1], size, two);
				return size;
			}
		return -1;
		}

	public final void SS (float[] u, float[] v, int size, double two)
		{
		float t = (float)vlast;
		float x = (float)two;
		float y = x + x;
		int p = klast;

		for (int i = 0; i < size; i++)
			{
			float w = t;
			t = u[i];
			float d = t - w;
			if 		(d < -x) p ++;
			else if (d > x)  p --;
			v[i] = t + y * p;
			}

		vlast = t;
		klast = p;
		}

	public final int process (int[][] data, int size, int format)
		{
		switch (format)
			{
			case 17:
				SS (data[0], data[1], size, scale);
				return size;
			}
		return -1;
		}

	public final int process (int[][] data, int size, int format, double two)
		{
		switch (format)
			{
			case 17:
				SS (data[0], data[1], size, two);
				return size;
			}
		return -1;
		}

	public final void SS (int[] u, int[] v, int size, double two)
		{
		int t = (int)vlast;
		// The threshold and the restored last input are both truncated to int here.
		int x = (int)two;
		int y = x + x;
		int p = klast;

		for (int i = 0; i < size; i++)
			{
			int w = t;
			t = u[i];
			int d = t - w;
			if 		(d < -x) p ++;
			else if (d > x)  p --;
			v[i] = t + y * p;
			}

		vlast = t;
		klast = p;
		}

	public int getInputs () {return 1;}
	public int getOutputs () {return 1;}
	}
