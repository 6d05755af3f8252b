/*
 * Takes the sine of each value times a factor, for double, float and int arrays, under mode 17
 * only. process without r uses the scale field as the factor, and the overload with r uses r. Both
 * write d[1] from d[0] and return n, or -1 for other modes.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Sine extends Operator implements Constants {

	public Sine() {
	}

	public Sine(int m) {
		super(m);
	}

	public Sine(double r) {
		super(r);
	}

	public Sine(int m, double r) {
		super(m, r);
	}

	final public int validate(char t, int n, int m) {
		switch (m) {
		case 17:
			return n;
		}
		return -1;
	}

	final public int process(double[][] d, int n, int m) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n, scale);
			return n;
		}
		return -1;
	}

	final public int process(double[][] d, int n, int m, double r) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n, r);
			return n;
		}
		return -1;
	}

	/**
	 * Computes sin(r * x) in radians for each element: with r π/2, an input of 1 gives 1 and an
	 * input of 2 gives about 0. The same index is read and then written, so in and out may be one
	 * array.
	 */
	public static final void SS(double[] in, double[] out, int N, double r) {
		int i;
		double transform = r;
		for (i = 0; i < N; i++) {
			out[i] = Math.sin(transform * in[i]);
		}
	}

	final public int process(float[][] d, int n, int m) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n, scale);
			return n;
		}
		return -1;
	}

	final public int process(float[][] d, int n, int m, double r) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n, r);
			return n;
		}
		return -1;
	}

	/**
	 * The product and the sine are computed in double, and only the result is narrowed to float.
	 */
	public static final void SS(float[] in, float[] out, int N, double r) {
		int i;
		for (i = 0; i < N; i++) {
			out[i] = (float) Math.sin(r * in[i]);
		}
	}

	final public int process(int[][] d, int n, int m) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n, scale);
			return n;
		}
		return -1;
	}

	final public int process(int[][] d, int n, int m, double r) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n, r);
			return n;
		}
		return -1;
	}

	/**
	 * The cast truncates toward zero, so any result strictly between -1 and 1 becomes 0.
	 */
	public static final void SS(int[] in, int[] out, int N, double r) {
		int i;
		for (i = 0; i < N; i++) {
			out[i] = (int) Math.sin(r * in[i]);
		}
	}

	public int getInputs() {
		return 1;
	}

	public int getOutputs() {
		return 1;
	}
}
