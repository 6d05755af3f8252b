package nxm.sys.libm;

import nxm.sys.inc.Constants;

/** Generic methods for creating common waveforms
*/

public class Waveform implements Constants
	{
	/**
	 * The generator state is a fraction in [0,1), advanced by x0 = frac(x0*A + BI).
	 */
	private static final double A =   6.7081293E7;	// Linear congruential generator
	private static final double B =   1.4181771E7;
	private static final double T26 = 6.7108864E7;
	private static final double BI =  0.21132485568523407;

	/**
	 * The seed is static, so every caller shares one noise stream.
	 */
	private static int seed = 123456789;

	public static void setSeed (int value)
		{
		// Zero and negative values are ignored and keep the current seed.
		if (value > 0) seed = value;
		}

/**
		Generate a white-noise signal
	! @param scale Required standard deviation
	! @param size Required number of samples
	*/

	public static float[] whitenoise (double scale, int size)
		{
		float[] data = new float[size];
		whitenoise (data, scale, size, 1);
		return data;
		}

	/**
	 * Writes size*channels values; the channels are filled from one stream, with no difference
	 * between them.
	 */
	public static void whitenoise (float[] out, double scale, int size, int channels)
		{
		float sc = (float)scale;
		float x1, x2;
		double x0 = (seed / T26);
		int i = 0;
		// Polar method: pairs of uniforms in [-1,1) are drawn until they fall inside the unit
		// circle, then both are scaled to Gaussian values.
		for (;;)
			{
			x0  = (x0 * A + BI);
			x0 -= (int)x0;
			x1  = (float)x0; 
			x1  = x1 + x1 - 1f;
			x0  = (x0 * A + BI);
			x0 -= (int)x0;
			x2  = (float)x0; 
			x2  = x2 + x2 - 1f;
			float sq = (x1 * x1) + (x2 * x2);
			if (sq < 1f) 
				{
				sq  = sc * (float)Math.sqrt(-2f * Math.log(sq) / sq);
				out[i++] = sq * x1;
				// Checked after each value, so an odd total ends mid-pair.
				if (i == size * channels) break;
				out[i++] = sq * x2;
				if (i == size * channels) break;
				}
			}
		// The final state is stored so the next call continues the sequence.
		seed = (int)(x0 * T26);
		}

	public static void whitenoise (double[] out, double scale, int size, int channels)
		{
		double sc = scale;
		double x1, x2;
		double x0 = (seed / T26);
		int i = 0;
		for (;;)
			{
			x0  = (x0 * A + BI);
			x0 -= (int)x0;
			x1  = x0; 
			x1  = x1 + x1 - 1.0;
			x0  = (x0 * A + BI);
			x0 -= (int)x0;
			x2  = x0; 
			x2  = x2 + x2 - 1.0;
			double sq = (x1 * x1) + (x2 * x2);
			if (sq < 1.0)
				{
				sq  = sc * Math.sqrt(-2.0 * Math.log(sq) / sq);
				out[i++] = sq * x1;
				if (i == size * channels) break;
				out[i++] = sq * x2;
				if (i == size * channels) break;
				}
			}
		seed = (int)(x0 * T26);
		}

/**
		Generate a sin/cos signal by quadrature method
	! @param size Required number of samples
	! @param amp Amplitude
	! @param phase Starting phase (cycles)
	! @param freq Frequency (in cycles)
	! @param channels Required interleaving
	*/

	public static void sincos (float[] out, double amp, double phase, double freq, int size, int channels)
		{
		float a = (float)(amp * Math.cos (phase * TWOPI));
		float b = (float)(amp * Math.sin (phase * TWOPI));
		float cs = (float)Math.cos (freq * TWOPI);
		float sn = (float)Math.sin (freq * TWOPI);
	
		// out must hold 2*size values, interleaved cos,sin.
		if (channels == 2)		// Cos and sin
			{
			for (int i = 0; i < 2 * size; )
				{
				out[i++] = a;
				out[i++] = b;
				// phase is reused as a temporary so the new a is computed from the old b.
				phase = cs * a - sn * b;
				b = sn * a + cs * b;
				a = (float)phase;
				}
			}
		else
		if (channels == 1)		// Sin only
			{
			for (int i = 0; i < size; )
				{
				out[i++] = b;
				phase = cs * a - sn * b;
				b = sn * a + cs * b;
				a = (float)phase;
				}
			}
		else
		if (channels == -1)	// Sin only, calculate sines
			{
			for (int i = 0; i < size; )
				{
				out[i++] = (float)(amp * Math.sin (phase * TWOPI));
				phase += freq;
				}
			}
		else
		if (channels == -2)		// Cos and sin, calculate sines
			{
			for (int i = 0; i < 2 * size; )
				{
				out[i++] = (float)(amp * Math.cos (phase * TWOPI));
				out[i++] = (float)(amp * Math.sin (phase * TWOPI));
				phase += freq;
				}
			}
		}

	public static void sincos (double[] out, double amp, double phase, double freq, int size, int channels)
		{
		double a = 0, b = 0;
		double cs = 0, sn = 0;

		// The rotation is only set up for the recurrence modes.
		if (channels > 0)
			{
			a = (amp * Math.cos (phase * TWOPI));
			b = (amp * Math.sin (phase * TWOPI));
			cs = Math.cos (freq * TWOPI);
			sn = Math.sin (freq * TWOPI);
			}
	
		if (channels == 2)
			{
			for (int i = 0; i < 2 * size; )
				{
				out[i++] = a;
				out[i++] = b;
				phase = cs * a - sn * b;
				b = sn * a + cs * b;
				a = phase;
				}
			}
		else
		if (channels == 1)
			{
			for (int i = 0; i < size; )
				{
				out[i++] = b;
				phase = cs * a - sn * b;
				b = sn * a + cs * b;
				a = phase;
				}
			}
		else
		if (channels == -1)	// Sin only, calculate sines
			{
			for (int i = 0; i < size; )
				{
				out[i++] = amp * Math.sin (phase * TWOPI);
				phase += freq;
				}
			}
		else
		if (channels == -2)		// Cos and sin, calculate sines
			{
			for (int i = 0; i < 2 * size; )
				{
				out[i++] = amp * Math.cos (phase * TWOPI);
				out[i++] = amp * Math.sin (phase * TWOPI);
				phase += freq;
				}
			}
		}

/**
		Generate a square wave
	! @param size Required number of samples
	! @param amp Amplitude
	! @param phase Starting phase (cycles)
	! @param freq Frequency (in cycles)
	! @param channels Required interleaving
	*/

	public static void square (float[] out, double amp, double phase, double freq, int size, int channels)
		{
		float a = (float)amp;
		float b = -a;
		int   i = 0;
		while (i < size * channels)
			{
			float val = b;
			// Wraps by one cycle at most, so freq should stay below 1. The wrapping sample is
			// always low.
			if (phase >= 1.0)
				{
				phase -= 1.0;
				}
			else
			if (phase >= 0.5f)
				{
				val = a;
				}
			out[i++] = val;
			// With two channels each value is written twice, and the loop bound counts both.
			if (channels == 2) out[i++] = val; 
			phase += freq;
			}
		}

	public static void square (double[] out, double amp, double phase, double freq, int size, int channels)
		{
		double a = amp;
		double b = -a;
		int    i = 0;
		while (i < size * channels)
			{
			double val = b;
			if (phase >= 1.0)
				{
				phase -= 1.0;
				}
			else
			if (phase >= 0.5)
				{
				val = a;
				}
			out[i++] = val;
			if (channels == 2) out[i++] = val; 
			phase += freq;
			}
		}

/**
		Generate a triangle wave
	! @param size Required number of samples
	! @param amp Amplitude
	! @param start Starting phase (cycles)
	! @param freq Frequency (in cycles)
	! @param channels Required interleaving
	*/

	public static void triangle (float[] out, double amp, double start, double freq, int size, int channels)
		{
		float a = (float)amp;
		float b = 4.0f * a;
		int   i = 0;
		double v;
		// The half-cycle shift makes phase 0 give -amp and phase 0.5 give +amp, so the
		// peak-to-peak span is 2*amp.
		start -= 0.5;
		while (i < size * channels)
			{
			if (start >= 0.5) start -= 1.0;
			if (start > 0.0)
				v = a - b * start;
			else
				v = a + b * start;
			out[i++] = (float)v;
			if (channels == 2) out[i++] = (float)v; 
			start += freq;
			}
		}

	public static void triangle (double[] out, double amp, double start, double freq, int size, int channels)
		{
		double a = amp;
		double b = 4.0 * a;
		int   i = 0;
		double v;
		start -= 0.5;
		while (i < size * channels)
			{
			if (start >= 0.5) start -= 1.0;
			if (start > 0.0)
				v = a - b * start;
			else
				v = a + b * start;
			out[i++] = v;
			if (channels == 2) out[i++] = v; 
			start += freq;
			}
		}

/**
	Generate a sawtooth wave
	! @param size Required number of samples
	! @param amp Amplitude
	! @param start Starting phase (cycles)
	! @param freq Frequency (in cycles)
	! @param channels Required interleaving
*/

	public static void sawtooth (float[] out, double amp, double start, double freq, int size, int channels)
		{
		float a = 2.0f * (float)amp;
		int   i = 0;
		// Phase 0 gives -amp, then the output rises linearly to just under +amp before wrapping.
		start -= 0.5;
		while (i < size * channels)
			{
			if (start >= 0.5) start -= 1.0;
			out[i++] = (float)start * a;
			if (channels == 2) out[i++] = (float)start * a;
			start += freq;
			}
		}

	public static void sawtooth (double[] out, double amp, double start, double freq, int size, int channels)
		{
		double a = 2.0 * amp;
		int    i = 0;
		start -= 0.5;
		while (i < size * channels)
			{
			if (start >= 0.5) start -= 1.0;
			out[i++] = start * a;
			if (channels == 2) out[i++] = start * a;
			start += freq;
			}
		}

/**
	Generate a pulse train 
	! @param size Required number of samples
	! @param amp Amplitude
	! @param phase Starting phase (cycles)
	! @param freq Frequency (in cycles)
	! @param channels Required interleaving
*/

	public static void pulse (float[] out, double amp, double phase, double freq, int size, int channels)
		{
		float x = (float)amp;
		int   i = 0;
		while (i < size * channels)
			{
			float v = 0f;
			if (phase >= 1.0)
				{
				v = x;
				phase -= 1.0;
				}
			out[i++] = v;
			if (channels == 2) out[i++] = v; 
			phase += freq;
			}
		}

	public static void pulse (double[] out, double amp, double phase, double freq, int size, int channels)
		{
		double x = amp;
		int    i = 0;
		while (i < size * channels)
			{
			double v = 0.0;
			if (phase >= 1.0)
				{
				v = x;
				phase -= 1.0;
				}
			out[i++] = v;
			if (channels == 2) out[i++] = v; 
			phase += freq;
			}
		}

/**
	Generate a DC signal
	! @param size Required number of samples
	! @param amp Amplitude
	! @param channels Required interleaving
*/

	public static void constant (float[] out, double amp, int size, int channels)
		{
		float val = (float)amp;
		int   i = 0;
		while (i < size * channels)
			{
			out[i++] = val;
			}
		}

	public static void constant (double[] out, double amp, int size, int channels)
		{
		int i = 0;
		while (i < size * channels)
			{
			out[i++] = amp;
			}
		}

/**
 	Generate a Linear Random Sequence
	! @param size Required number of samples
	! @param amp Amplitude
	! @param channels Required interleaving
*/

   public static int lrs (float[] out, double amp, int size, int channels, int seed)
		{
		float a = (float)(amp / 2.0 / 1073741824.0);
      int b = seed;
		for (int i = 0; i < size * channels; i++)
			{
			float v = a * b;
			// Shift left and feed back the inverted XOR of taps 0, 1, 5 and 25.
			b = (b << 1) | (~(b ^ (b >> 1) ^ (b >> 5) ^ (b >> 25)) & 1);
			if (channels == 2) out[i++] = v;
			out[i] = v;
			}
		// The returned state is the seed for the next call, so blocks continue without a break.
		return b;
		}

   public static int lrs (double[] out, double amp, int size, int channels, int seed)
		{
		double a = amp / 2.0 / 1073741824.0;
      int b = seed;
		for (int i = 0; i < size * channels; i++)
			{
			double v = a * b;
			b = (b << 1) | (~(b ^ (b >> 1) ^ (b >> 5) ^ (b >> 25)) & 1);
			if (channels == 2) out[i++] = v;
			out[i] = v;
			}
		return b;
		}


/**
 	Generate a Ramp Sequence
	! @param size Required number of samples
	! @param period Required period
	! @param channels Required interleaving
*/

   public static int ramp (float[] out, double period, int size, int channels, int seed)
		{
      int b = seed;
		for (int i = 0; i < size * channels; i++)
			{
			if (channels == 2) out[i++] = (float)b;
			out[i] = (float)b++;
			if (b >= period) b = (int)-period;
			}
		return b;
		}

   public static int ramp (double[] out, double period, int size, int channels, int seed)
		{
      int b = seed;
		for (int i = 0; i < size * channels; i++)
			{
			if (channels == 2) out[i++] = b;
			out[i] = (double)b++;
			if (b >= period) b = (int)-period;
			}
		return b;
		}

	}
