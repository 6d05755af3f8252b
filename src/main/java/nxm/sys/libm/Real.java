/*
 * Takes the first value of each interleaved pair in one input and packs those values into the
 * output, for double, float and int arrays. Mode 18 is the only mode accepted. Each process
 * overload sends d[0] to CS as input and d[1] as output, ignores r, and returns n, or -1 for any
 * other mode.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Real extends Operator implements Constants {

	public Real() {
	}

	public Real(int m) {
		super(m);
	}

	public Real(double r) {
		super(r);
	}

	public Real(int m, double r) {
		super(m, r);
	}

	/**
	 * Accepts only mode 18 and returns the count n unchanged; t is not read, and every other mode
	 * gives -1.
	 */
	final public int validate(char t, int n, int m) {
		switch (m) {
		case 18:
			return n;
		}
		return -1;
	}

	final public int process(double[][] d, int n, int m) {
		switch (m) {
		case 18:
			CS(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	final public int process(double[][] d, int n, int m, double r) {
		switch (m) {
		case 18:
			CS(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	/**
	 * Reads in at even indexes 0, 2, 4 and so on, so in must hold at least 2N-1 values; for in {1,
	 * 2, 3, 4} and N 2, out becomes {1, 3}. Each write index i is at or below its read index 2i,
	 * so in and out may be the same array.
	 */
	public static final void CS(double[] in, double[] out, int N) {
		int i, j = 0;
		for (i = 0; i < N; i++) {
			out[i] = in[j];
			j += 2;
		}
	}

	final public int process(float[][] d, int n, int m) {
		switch (m) {
		case 18:
			CS(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	final public int process(float[][] d, int n, int m, double r) {
		switch (m) {
		case 18:
			CS(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	public static final void CS(float[] in, float[] out, int N) {
		int i, j = 0;
		for (i = 0; i < N; i++) {
			out[i] = in[j];
			j += 2;
		}
	}

	final public int process(int[][] d, int n, int m) {
		switch (m) {
		case 18:
			CS(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	final public int process(int[][] d, int n, int m, double r) {
		switch (m) {
		case 18:
			CS(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	public static final void CS(int[] in, int[] out, int N) {
		int i, j = 0;
		for (i = 0; i < N; i++) {
			out[i] = in[j];
			j += 2;
		}
	}

	public int getInputs() {
		return 1;
	}

	public int getOutputs() {
		return 1;
	}
}
