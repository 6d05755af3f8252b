/*
 * Converts interleaved pairs of magnitude and angle into x and y pairs, for double, float and int
 * arrays. Mode 34 is the only mode accepted. process without r takes the angle multiplier from the
 * scale field, and the overload with r uses r instead. Both write d[1] from d[0] and return n, or
 * -1 otherwise.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Rectangular extends Operator implements Constants {

	public Rectangular() {
	}

	public Rectangular(int m) {
		super(m);
	}

	public Rectangular(double r) {
		super(r);
	}

	public Rectangular(int m, double r) {
		super(m, r);
	}

	final public int validate(char t, int n, int m) {
		switch (m) {
		case 34:
			return n;
		}
		return -1;
	}

	final public int process(double[][] d, int n, int m) {
		switch (m) {
		case 34:
			CC(d[0], d[1], n, scale);
			return n;
		}
		return -1;
	}

	final public int process(double[][] d, int n, int m, double r) {
		switch (m) {
		case 34:
			CC(d[0], d[1], n, r);
			return n;
		}
		return -1;
	}

	/**
	 * For a pair (m, a), writes (m cos(scale*a), m sin(scale*a)); with scale 0.5 and the pair (2,
	 * π), the angle is π/2, giving about (0, 2). The x value waits in a1 until y is stored, so
	 * both inputs are read before either output is written, and in and out may be one array.
	 */
	public static final void CC(double[] in, double[] out, int N, double scale) {
		int i, j = 0;
		double a1;
		for (i = 0; i < N; i++) {
			a1 = in[j] * Math.cos(scale * in[j + 1]);
			out[j + 1] = in[j] * Math.sin(scale * in[j + 1]);
			out[j] = a1;
			j += 2;
		}
	}

	final public int process(float[][] d, int n, int m) {
		switch (m) {
		case 34:
			CC(d[0], d[1], n, scale);
			return n;
		}
		return -1;
	}

	final public int process(float[][] d, int n, int m, double r) {
		switch (m) {
		case 34:
			CC(d[0], d[1], n, r);
			return n;
		}
		return -1;
	}

	/**
	 * Cosine and sine are computed in double and cast to float before they multiply the magnitude.
	 */
	public static final void CC(float[] in, float[] out, int N, double scale) {
		int i, j = 0;
		float a1;
		for (i = 0; i < N; i++) {
			a1 = in[j] * (float) Math.cos(scale * in[j + 1]);
			out[j + 1] = in[j] * (float) Math.sin(scale * in[j + 1]);
			out[j] = a1;
			j += 2;
		}
	}

	final public int process(int[][] d, int n, int m) {
		switch (m) {
		case 34:
			CC(d[0], d[1], n, scale);
			return n;
		}
		return -1;
	}

	final public int process(int[][] d, int n, int m, double r) {
		switch (m) {
		case 34:
			CC(d[0], d[1], n, r);
			return n;
		}
		return -1;
	}

	/**
	 * Each cosine and sine is truncated to int before it multiplies the magnitude.
	 */
	public static final void CC(int[] in, int[] out, int N, double scale) {
		int i, j = 0;
		int a1;
		for (i = 0; i < N; i++) {
			a1 = in[j] * (int) Math.cos(scale * in[j + 1]);
			out[j + 1] = in[j] * (int) Math.sin(scale * in[j + 1]);
			out[j] = a1;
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
