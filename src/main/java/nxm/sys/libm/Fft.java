package nxm.sys.libm;

import nxm.sys.inc.Constants;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;

/**
 * Fast Fourier transform.
 * <p>
 * The transform is a mixed-radix, self-sorting (Stockham) Cooley-Tukey FFT: the size is split
 * into factors of 4, 2, 3, 5, ... and any size of at least 1 is accepted, though sizes with large
 * prime factors are slower (a prime factor p costs p*p operations per group).
 * <p>
 * The mode bits given to {@link #Fft(int,int)} select the transform:
 * <pre>
 *   REAL     0x01  nfft real values in, nfft/2 (or nfft/2+1) complex bins out (nfft even)
 *   COMPLEX  0x02  nfft complex values in, nfft complex bins out (the default)
 *   INVERSE  0x04  inverse transform, exp(+2 pi i jk/nfft)
 *   FORWARD  0x08  forward transform, exp(-2 pi i jk/nfft) (the default)
 *   PACKED   0x20  real forward output (real inverse input) is nfft/2 complex bins, with the
 *                  real Nyquist bin stored in the imaginary slot of bin 0 (the default)
 *   UNPACKED 0x40  real forward output (real inverse input) is nfft/2+1 complex bins, bin 0
 *                  and bin nfft/2 having zero imaginary parts
 * </pre>
 * No scaling is applied in either direction, so an inverse of a forward transform returns nfft
 * times the original data. The real inverse takes the bins of the real forward transform and
 * returns nfft real values.
 * <p>
 * As an {@link Operator} (the FFT operator) it takes one complex input (opcode CC, 0x22) or one
 * scalar input (opcode SC, 0x21, imaginary parts zero) of n elements and writes the n complex bins
 * of an n-point complex transform to its output.
 */
public class Fft extends Operator implements Constants
{
	/**
	 * Mode bits may be ORed together. REAL counts only when COMPLEX is not also set.
	 */
	public final static int REAL     = 0x01;
	public final static int COMPLEX  = 0x02;
	public final static int INVERSE  = 0x04;
	public final static int FORWARD  = 0x08;
	public final static int PACKED   = 0x20;
	public final static int UNPACKED = 0x40;

	/** Transform size and mode bits. */
	private int nfft, mode;
	/** Derived from the mode: real data, inverse direction, unpacked real spectrum. */
	private boolean real, inverse, unpacked;
	/** Length of the complex transform done by the passes: nfft, or nfft/2 for real data. */
	private int ncore;
	/** The factors of ncore, in the order the passes use them. */
	private int[] factors;
	/** cos(2 pi k/nfft) and sin(2 pi k/nfft) for k = 0..nfft-1. */
	private double[] cosTab, sinTab;
	/** Work arrays of ncore values each: the data and its ping-pong partner. */
	private double[] ar, ai, br, bi;
	/** Interleaved double copy of float data. */
	private double[] dwork;

	/** Cached transform for the static {@link #process(byte[],int,int)}. */
	private static Fft cached;

	/**
	 * Constructs the FFT operator. The size is taken from each process call, and the transform is
	 * a forward complex one.
	 */
	public Fft()
	{
		super();
	}

	/**
	 * Constructs a transform of a given size and mode.
	 *
	 * @param nfft number of points, at least 1 (and even for a real transform).
	 * @param mode OR of the mode bits in the class comment; 0 gives a forward complex transform.
	 */
	public Fft(int nfft, int mode)
	{
		super();
		setup(nfft, mode);
	}

	/**
	 * Builds the tables for a size and mode.
	 */
	private void setup(int nfft, int mode)
	{
		// REAL|COMPLEX gives a complex transform, so COMPLEX wins.
		this.real = (mode & REAL) != 0 && (mode & COMPLEX) == 0;
		this.inverse = (mode & INVERSE) != 0;
		this.unpacked = (mode & UNPACKED) != 0;
		if (nfft < 1) throw new MidasException("Invalid FFT size: " + nfft);
		if (real && (nfft & 1) != 0) throw new MidasException("Invalid real FFT size (must be even): " + nfft);
		this.nfft = nfft;
		this.mode = mode;
		// A real transform of nfft points runs as a complex transform of nfft/2 points, with a
		// split step before or after it.
		this.ncore = real ? nfft / 2 : nfft;
		this.factors = factor(ncore);
		// The tables span the full nfft even for real data. The real split needs W^k = exp(-2 pi i
		// k/nfft), and the passes step through the tables by tstep.
		cosTab = new double[nfft];
		sinTab = new double[nfft];
		double dp = 2.0 * Math.PI / nfft;
		for (int k = 0; k < nfft; k++)
		{
			cosTab[k] = Math.cos(dp * k);
			sinTab[k] = Math.sin(dp * k);
		}
		ar = new double[ncore];
		ai = new double[ncore];
		br = new double[ncore];
		bi = new double[ncore];
		// Dropped here so that a float work call after a re-plan allocates it at the new size.
		dwork = null;
	}

	/**
	 * Splits n into factors: all 4s first, then a 2 if one is left, then odd factors rising.
	 */
	private static int[] factor(int n)
	{
		// 32 slots are enough for the factors of any int: 2^30 gives only 15 fours, and any other
		// int has at most 30 prime factors.
		int[] f = new int[32];
		int nf = 0;
		// 4s come first so most passes run the radix-4 kernel. Example: 24 gives [4, 2, 3].
		while (n % 4 == 0) { f[nf++] = 4; n /= 4; }
		while (n % 2 == 0) { f[nf++] = 2; n /= 2; }
		// Trial division only up to sqrt(n). Whatever is left above 1 is a prime and becomes the
		// last factor.
		for (int p = 3; p * p <= n; p += 2)
			while (n % p == 0) { f[nf++] = p; n /= p; }
		if (n > 1) f[nf++] = n;
		int[] out = new int[nf];
		System.arraycopy(f, 0, out, 0, nf);
		return out;
	}

	/** Makes sure the tables exist, rebuilding them after {@link #free()}. */
	private void ready()
	{
		// nfft is still 0 after the no-argument constructor until plan() sets a size.
		if (nfft < 1) throw new MidasException("FFT size not set");
		// ar is null only after free(). The tables are rebuilt from the saved size and mode.
		if (ar == null) setup(nfft, mode);
	}

	/** Number of scalars the transform reads from the data array. */
	private int inputLength()
	{
		if (!real) return 2 * nfft;
		// An unpacked real inverse reads nfft/2+1 bins, which is nfft+2 scalars.
		return (inverse && unpacked) ? nfft + 2 : nfft;
	}

	/** Number of scalars the transform writes to the data array. */
	private int outputLength()
	{
		if (!real) return 2 * nfft;
		return (!inverse && unpacked) ? nfft + 2 : nfft;
	}

	/**
	 * Releases the tables and work arrays. A later {@link #work} builds them again.
	 */
	public void free()
	{
		factors = null;
		cosTab = sinTab = null;
		ar = ai = br = bi = null;
		dwork = null;
	}

	/**
	 * Transforms a data buffer in place. Data of type F is transformed in float, any other type
	 * through a double copy. The buffer must hold the input and output values of the mode (see the
	 * class comment): 2*nfft scalars for complex data, nfft (or nfft+2 unpacked) for real data.
	 *
	 * @param data buffer to transform.
	 */
	public void work(Data data)
	{
		if (data.type == 'F')
		{
			float[] f = data.castF(true);
			work(f);
			data.uncast(f, true);
		}
		else
		{
			double[] d = data.castD(true);
			work(d);
			data.uncast(d, true);
		}
	}

	/**
	 * Transforms interleaved float data in place (see {@link #work(Data)}).
	 */
	public void work(float[] data)
	{
		ready();
		int nin = inputLength(), nout = outputLength();
		// The buffer is read and written in place, so it must hold the larger of the two lengths.
		check(data.length, Math.max(nin, nout));
		// Kept between calls. setup() and free() clear it, so its size always matches the current
		// plan.
		if (dwork == null) dwork = new double[Math.max(nin, nout)];
		for (int i = 0; i < nin; i++) dwork[i] = data[i];
		transform(dwork);
		// The double result is narrowed back to float.
		for (int i = 0; i < nout; i++) data[i] = (float) dwork[i];
	}

	/**
	 * Transforms interleaved double data in place (see {@link #work(Data)}).
	 */
	public void work(double[] data)
	{
		ready();
		check(data.length, Math.max(inputLength(), outputLength()));
		transform(data);
	}

	private void check(int have, int need)
	{
		if (have < need)
			throw new MidasException("FFT buffer of " + have + " values is too short; " + nfft
					+ " points need " + need);
	}

	/**
	 * Rotates the first nfft atoms of a buffer so that bin 0 moves to atom nfft/2-1. The atoms
	 * then run from frequency -(nfft/2-1) up to nfft/2 bins, zero frequency near the middle. Atoms
	 * may be complex bins or, after a magnitude, scalars; a buffer holding fewer than nfft atoms is
	 * rotated over the atoms it holds.
	 *
	 * @param data buffer to rotate in place.
	 */
	public void rotate(Data data)
	{
		// ab is the number of bytes in one atom.
		int ab = data.spa * data.bps;
		int n = Math.min(nfft, data.size * data.ape);
		if (n < 2 || ab < 1) return;
		// Example: nfft = 8 and n = 8 give nrot = 3. Bin 0 lands at atom 3, bin 5 (-3) at atom 0
		// and bin 4 at atom 7. The mod keeps a short buffer's shift within n.
		int nrot = (nfft / 2 - 1) % n;
		// nfft of 2 or 3 gives a shift of 0, so the buffer is left as it is.
		if (nrot <= 0) return;
		int j = data.boff;
		// The wrapped part needs the original atoms, so the whole span is copied out first.
		byte[] tmp = new byte[n * ab];
		System.arraycopy(data.buf, j, tmp, 0, n * ab);
		// in[i] goes to out[(i+nrot) mod n]: the first n-nrot atoms move up by nrot, the rest wrap
		// around to the front.
		System.arraycopy(tmp, 0, data.buf, j + nrot * ab, (n - nrot) * ab);
		System.arraycopy(tmp, (n - nrot) * ab, data.buf, j, nrot * ab);
	}

	/**
	 * Transforms float data held in a byte buffer, in place from byte 0, with the byte order of
	 * {@link Convert#unpackF(byte[],int)}. This is the form DataOp.fft calls.
	 *
	 * @param buf  buffer of float values, laid out as for {@link #work(float[])}.
	 * @param n    number of points.
	 * @param mode mode bits; 0 gives a forward complex transform.
	 */
	public static synchronized void process(byte[] buf, int n, int mode)
	{
		// Synchronized because every caller shares this one cached object and its work arrays. The
		// object is rebuilt only when n or mode changes.
		if (cached == null || cached.nfft != n || cached.mode != mode) cached = new Fft(n, mode);
		Fft f = cached;
		int nin = f.inputLength(), nout = f.outputLength();
		float[] d = new float[Math.max(nin, nout)];
		// Each float takes 4 bytes, so buf.length/4 is the number of floats the buffer holds.
		f.check(buf.length / 4, d.length);
		for (int i = 0; i < nin; i++) d[i] = Convert.unpackF(buf, 4 * i);
		f.work(d);
		for (int i = 0; i < nout; i++) Convert.packF(buf, 4 * i, d[i]);
	}

	/**
	 * Runs the transform of the mode on interleaved double data, in place.
	 */
	private void transform(double[] d)
	{
		int n = ncore;
		if (!real)
		{
			for (int k = 0, j = 0; k < n; k++, j += 2) { ar[k] = d[j]; ai[k] = d[j + 1]; }
			passes(inverse);
			for (int k = 0, j = 0; k < n; k++, j += 2) { d[j] = ar[k]; d[j + 1] = ai[k]; }
		}
		else if (!inverse)
		{
			// Even samples as real parts and odd samples as imaginary parts: z = x[2k] + i x[2k+1].
			// Its transform Z gives the even and odd half-spectra E = (Z[k] + conj Z[n-k])/2 and
			// O = (Z[k] - conj Z[n-k])/(2i), and X[k] = E + W^k O with W = exp(-2 pi i/nfft).
			for (int k = 0, j = 0; k < n; k++, j += 2) { ar[k] = d[j]; ai[k] = d[j + 1]; }
			passes(false);
			// X[0] = E[0] + O[0] and X[nfft/2] = E[0] - O[0], which reduce to Re Z[0] + Im Z[0]
			// and Re Z[0] - Im Z[0]. Both are real.
			double x0 = ar[0] + ai[0];
			double xn = ar[0] - ai[0];
			for (int k = 1; k < n; k++)
			{
				// k starts at 1 so n-k stays within 1..n-1. k = 0 is handled through x0 and xn.
				double zr = ar[k], zi = ai[k], cr = ar[n - k], ci = -ai[n - k];
				double er = 0.5 * (zr + cr), ei = 0.5 * (zi + ci);
				double or = 0.5 * (zi - ci), oi = -0.5 * (zr - cr);
				// The minus sign makes this the forward W^k.
				double wr = cosTab[k], wi = -sinTab[k];
				d[2 * k]     = er + or * wr - oi * wi;
				d[2 * k + 1] = ei + or * wi + oi * wr;
			}
			d[0] = x0;
			// The unpacked form writes the Nyquist bin at d[2n], which uses the two extra scalars
			// counted by outputLength().
			if (unpacked) { d[1] = 0.0; d[2 * n] = xn; d[2 * n + 1] = 0.0; }
			else d[1] = xn;
		}
		else
		{
			// The reverse of the split above, left unhalved so the result is nfft times the data:
			// E' = X[k] + conj X[n-k], O' = (X[k] - conj X[n-k]) conj(W^k), Z = E' + i O'.
			double x0 = d[0];
			// The Nyquist bin is read from wherever the forward transform put it for this mode.
			double xn = unpacked ? d[2 * n] : d[1];
			// Z[0] = E'[0] + i O'[0], with E'[0] = X0 + Xn and O'[0] = X0 - Xn.
			ar[0] = x0 + xn;
			ai[0] = x0 - xn;
			for (int k = 1; k < n; k++)
			{
				double xr = d[2 * k], xi = d[2 * k + 1], cr = d[2 * (n - k)], ci = -d[2 * (n - k) + 1];
				double er = xr + cr, ei = xi + ci;
				double dr = xr - cr, di = xi - ci;
				// Using +sin gives conj(W^k), which undoes the forward twiddle.
				double c = cosTab[k], s = sinTab[k];
				double or = dr * c - di * s, oi = dr * s + di * c;
				ar[k] = er - oi;
				ai[k] = ei + or;
			}
			passes(true);
			for (int k = 0, j = 0; k < n; k++, j += 2) { d[j] = ar[k]; d[j + 1] = ai[k]; }
		}
	}

	/**
	 * The complex transform of ar/ai (ncore points), result back in ar/ai. Each pass of radix p
	 * turns one transform of length len = m*p, repeated over s interleaved sequences, into p
	 * transforms of length m over s*p sequences:
	 * y[q + s(pt+u)] = W_len^(tu) * sum_r x[q + s(t+rm)] W_p^(ru).
	 */
	private void passes(boolean inv)
	{
		// sg is the sign of the exponent: -1 forward, +1 inverse.
		double sg = inv ? 1.0 : -1.0;
		// tstep is 2 for real data and 1 for complex data. Table index k*tstep then gives powers
		// of exp(2 pi i/ncore).
		int tstep = nfft / ncore;
		int len = ncore, s = 1;
		double[] xr = ar, xi = ai, yr = br, yi = bi, t;
		for (int f = 0; f < factors.length; f++)
		{
			int p = factors[f];
			int m = len / p;
			if (p == 2) pass2(m, s, tstep, sg, xr, xi, yr, yi);
			else if (p == 4) pass4(m, s, tstep, sg, xr, xi, yr, yi);
			else passN(p, m, s, tstep, sg, xr, xi, yr, yi);
			// The ping-pong swap: this pass's output becomes the next pass's input.
			t = xr; xr = yr; yr = t;
			t = xi; xi = yi; yi = t;
			len = m;
			s *= p;
		}
		// After an odd number of passes the result sits in br/bi and is copied back.
		if (xr != ar)
		{
			System.arraycopy(xr, 0, ar, 0, ncore);
			System.arraycopy(xi, 0, ai, 0, ncore);
		}
	}

	private void pass2(int m, int s, int tstep, double sg, double[] xr, double[] xi, double[] yr, double[] yi)
	{
		int sm = s * m;
		for (int t = 0; t < m; t++)
		{
			// len*s stays equal to ncore across passes, so k = t*nfft/len indexes W_len^t. It
			// stays below nfft because t < m.
			int k = t * s * tstep;
			double wr = cosTab[k], wi = sg * sinTab[k];
			for (int q = 0, i = s * t, o = 2 * s * t; q < s; q++, i++, o++)
			{
				double r0 = xr[i], i0 = xi[i], r1 = xr[i + sm], i1 = xi[i + sm];
				yr[o] = r0 + r1;
				yi[o] = i0 + i1;
				double dr = r0 - r1, di = i0 - i1;
				yr[o + s] = dr * wr - di * wi;
				yi[o + s] = dr * wi + di * wr;
			}
		}
	}

	private void pass4(int m, int s, int tstep, double sg, double[] xr, double[] xi, double[] yr, double[] yi)
	{
		int sm = s * m;
		for (int t = 0; t < m; t++)
		{
			// k3 <= 3*(m-1)*s*tstep, which is less than 3*nfft/4, so all three indices stay inside
			// the tables.
			int k1 = t * s * tstep, k2 = 2 * k1, k3 = 3 * k1;
			double w1r = cosTab[k1], w1i = sg * sinTab[k1];
			double w2r = cosTab[k2], w2i = sg * sinTab[k2];
			double w3r = cosTab[k3], w3i = sg * sinTab[k3];
			for (int q = 0, i = s * t, o = 4 * s * t; q < s; q++, i++, o++)
			{
				double a0r = xr[i],          a0i = xi[i];
				double a1r = xr[i + sm],     a1i = xi[i + sm];
				double a2r = xr[i + 2 * sm], a2i = xi[i + 2 * sm];
				double a3r = xr[i + 3 * sm], a3i = xi[i + 3 * sm];
				double b0r = a0r + a2r, b0i = a0i + a2i;
				double b1r = a0r - a2r, b1i = a0i - a2i;
				double b2r = a1r + a3r, b2i = a1i + a3i;
				// (a1 - a3) times W_4 = sg*i.
				double b3r = -sg * (a1i - a3i), b3i = sg * (a1r - a3r);
				yr[o] = b0r + b2r;
				yi[o] = b0i + b2i;
				double cr = b1r + b3r, ci = b1i + b3i;
				yr[o + s] = cr * w1r - ci * w1i;
				yi[o + s] = cr * w1i + ci * w1r;
				cr = b0r - b2r; ci = b0i - b2i;
				yr[o + 2 * s] = cr * w2r - ci * w2i;
				yi[o + 2 * s] = cr * w2i + ci * w2r;
				cr = b1r - b3r; ci = b1i - b3i;
				yr[o + 3 * s] = cr * w3r - ci * w3i;
				yi[o + 3 * s] = cr * w3i + ci * w3r;
			}
		}
	}

	private void passN(int p, int m, int s, int tstep, double sg, double[] xr, double[] xi, double[] yr, double[] yi)
	{
		int sm = s * m;
		// p divides ncore, which divides nfft, so nfft/p is exact and pstep indexes W_p.
		int pstep = nfft / p;
		for (int t = 0; t < m; t++)
		{
			for (int q = 0, i = s * t, o = p * s * t; q < s; q++, i++, o++)
			{
				for (int u = 0; u < p; u++)
				{
					double sr = 0.0, si = 0.0;
					for (int r = 0, ru = 0; r < p; r++, ru += u)
					{
						// Reducing ru mod p keeps the index below nfft. ru itself grows up to
						// (p-1)*u.
						int e = (ru % p) * pstep;
						double wr = cosTab[e], wi = sg * sinTab[e];
						double vr = xr[i + r * sm], vi = xi[i + r * sm];
						sr += vr * wr - vi * wi;
						si += vr * wi + vi * wr;
					}
					// t*u*s*tstep < m*p*s*tstep = nfft, so the index stays inside the tables.
					int k = t * u * s * tstep;
					double wr = cosTab[k], wi = sg * sinTab[k];
					yr[o + u * s] = sr * wr - si * wi;
					yi[o + u * s] = sr * wi + si * wr;
				}
			}
		}
	}

	// Operator form

	/**
	 * Opcodes CC (34, complex in) and SC (33, scalar in) give complex output of the same number of
	 * elements; any other opcode returns -1.
	 */
	public int validate(char type, int size, int opcode)
	{
		switch (opcode)
		{
			case CC:
			case SC:
				return size;
			default:
				return NOSUPPORT;
		}
	}

	public int getInputs() { return 1; }
	public int getOutputs() { return 1; }

	/** Sets up an n-point complex transform in this object's direction, unless it is set. */
	private void plan(int n)
	{
		// Only the INVERSE bit is kept, so REAL, PACKED and UNPACKED from the constructor are
		// dropped. The plan is rebuilt after a size change, for a real plan, or after free().
		if (n != nfft || real || ar == null) setup(n, (mode & INVERSE) | COMPLEX);
	}

	/**
	 * buffers[0] is the input and buffers[1], which must hold 2*length values, the output. The two
	 * may be the same array.
	 */
	public int process(double[][] buffers, int length, int opcode)
	{
		double[] x = buffers[0], y = buffers[1];
		switch (opcode)
		{
			case CC:
				// The transform runs in place on y, so the input is first copied into y.
				if (x != y) System.arraycopy(x, 0, y, 0, 2 * length);
				break;
			case SC:
				// Backwards, so the widening also works in place.
				for (int i = length - 1; i >= 0; i--) { y[2 * i + 1] = 0.0; y[2 * i] = x[i]; }
				break;
			default:
				return NOSUPPORT;
		}
		// Length 0 returns before planning, because setup() rejects sizes below 1.
		if (length < 1) return length;
		plan(length);
		work(y);
		return length;
	}

	/** The option argument is not used. */
	public int process(double[][] buffers, int length, int opcode, double option)
	{
		return process(buffers, length, opcode);
	}

	public int process(float[][] buffers, int length, int opcode)
	{
		float[] x = buffers[0], y = buffers[1];
		switch (opcode)
		{
			case CC:
				if (x != y) System.arraycopy(x, 0, y, 0, 2 * length);
				break;
			case SC:
				// The loop runs backwards for the same reason as in the double form.
				for (int i = length - 1; i >= 0; i--) { y[2 * i + 1] = 0.0f; y[2 * i] = x[i]; }
				break;
			default:
				return NOSUPPORT;
		}
		if (length < 1) return length;
		plan(length);
		work(y);
		return length;
	}

	public int process(float[][] buffers, int length, int opcode, double option)
	{
		return process(buffers, length, opcode);
	}
}
