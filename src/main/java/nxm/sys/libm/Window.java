/*
 * Builds a symmetric window of the named type as a float array multiplied by scale, computing only
 * the first half and mirroring it into the rest. Names are matched by upper-cased prefix against
 * the types listed in nameList, and an unrecognized name yields null.
 */
package nxm.sys.libm;

/** Generate a raised-cosine window
*/

public class Window 
	{
	/**
	 * All methods are static, so no instance is needed.
	 */
	@ Deprecated
	public Window () {}

	public static String nameList =
		"None,Hanning,Hamming,Bartlett,Blackman,BH61,BH67,BH74,BH92";


	/** 
		Calculate a raised-cosine window
	! @param window Window name
	! @param size Number of points; negative adds a closing point equal to the first
	*/

	public static float[] get (String window, int size, double scale)
		{
		return (size < 0 ? get (window, -size, scale, true) : get (window, size, scale, false));
		}

	public static float[] get (String window, int size, double scale, boolean extra)
		{
		float[] dst = new float[size];
		double ang;
		// With extra, the window is computed over size-1 points and the last slot is then set to
		// dst[0]. For size -9 the array holds 9 values built over 8 points, with dst[8] equal to
		// dst[0].
		if (extra) size -= 1;
		// Indices 0 through hs are computed directly. For size 8, hs is 4, so indices 5 to 7 are
		// mirrored from 3 down to 1.
		int hs = size / 2;
		// Dividing by size rather than size-1 makes dst[0] the lowest point and, for an even size,
		// dst[hs] the peak.
		ang = 6.283185307179586 / size;
		window = window.toUpperCase ();
	
		if (window.startsWith ("NONE"))
			{
			float ad = (float)scale;
			for (int i = 0; i <= hs; i++) dst[i] = ad;
			}
		else
		if (window.startsWith ("BART"))
			{
			float ad = (float)scale;
			float sc = (float)hs;
			// Rises linearly from 0 at i=0 to scale at i=hs.
			for (int i = 0; i <= hs; i++) dst[i] = i / sc * ad;
			}
		else
		if (window.startsWith ("HANN"))
			{
			for (int i = 0; i <= hs; i++) 
				dst[i] = (float)(scale * (0.5 - 0.5 * Math.cos (ang*i)));
			}
		else
		if (window.startsWith ("HAMM"))
			{
			for (int i = 0; i <= hs; i++) 
				dst[i] = (float)(scale * (0.54 - 0.46 * Math.cos (ang*i)));
			}
		else
		if (window.startsWith ("BLAC"))
			{
			for (int i = 0; i <= hs; i++)
				{
				ang = 6.283185307179586 / size * i;
				dst[i] = (float)
					(scale * (0.42 - 0.5 * Math.cos (ang) + 0.08 * Math.cos (2.0 * ang)));
				}
			}
		else
		if (window.startsWith ("BH61"))
			{
			for (int i = 0; i <= hs; i++)
				{
				ang = 6.283185307179586 / size * i;
				dst[i] = (float)(scale *
					(0.44959 - 0.49364 * Math.cos (ang) + 0.05677 * Math.cos (2.0 * ang)));
				}
			}
		else
		if (window.startsWith ("BH67"))
			{
			for (int i = 0; i <= hs; i++)
				{
				ang = 6.283185307179586 / size * i;
				dst[i] = (float)(scale *
					(0.42323 - 0.49755 * Math.cos (ang) + 0.07922 * Math.cos (2.0 * ang)));
				}
			}
		else
		if (window.startsWith ("BH74"))
			{
			for (int i = 0; i <= hs; i++)
				{
				ang = 6.283185307179586 / size * i;
				dst[i] = (float)(scale *
					(0.40217 - 0.49703 * Math.cos (ang) 
					+ 0.09897 * Math.cos (2.0 * ang) - 0.00183 * Math.cos (3.0 * ang)));
				}
			}
		else
		if (window.startsWith ("BH92"))
			{
			for (int i = 0; i <= hs; i++)
				{
				ang = 6.283185307179586 / size * i;
				dst[i] = (float)(scale *
					(0.35875 - 0.48829 * Math.cos (ang) 
					+ 0.14128 * Math.cos (2.0 * ang) - 0.01168 * Math.cos (3.0 * ang)));
				}
			}
		else return null;
		// Mirror the first half into the second half
		for (int i = hs + 1; i < size; i++) dst[i] = dst[size - i];
		if (extra) dst[size] = dst[0];
		return dst;
		}

	}
