/*
 * Builds one output by choosing, element by element, between two inputs under a third that acts as
 * a selector, for double, float and int arrays. Mode 4369 is the only mode accepted. d[0] and d[1]
 * are the choices, d[2] is the selector and d[3] is the output, which matches three inputs and one
 * output. r is never used, and each process returns n, or -1 for another mode.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Select extends Operator implements Constants {

	public Select() {
	}

	public Select(int m) {
		super(m);
	}

	public Select(double r) {
		super(r);
	}

	public Select(int m, double r) {
		super(m, r);
	}

	final public int validate(char t, int n, int m) {
		switch (m) {
		case 4369:
			return n;
		}
		return -1;
	}

	final public int process(double[][] d, int n, int m) {
		switch (m) {
		case 4369:
			SSSS(d[0], d[1], d[2], d[3], n);
			return n;
		}
		return -1;
	}

	final public int process(double[][] d, int n, int m, double r) {
		switch (m) {
		case 4369:
			SSSS(d[0], d[1], d[2], d[3], n);
			return n;
		}
		return -1;
	}

	/**
	 * A selector value above zero takes in0; zero, a negative value or, in double, NaN takes in1.
	 * A one-element array is reused at every position, and the checks run in the order selector,
	 * in1, in0, so only one array is ever broadcast. With a scalar selector, in0 and in1 are both
	 * indexed up to N-1. Example: in2 {1, 0, -3}, in0 {5, 6, 7} and in1 {9} give {5, 9, 9}.
	 */
	final public static void SSSS(double[] in0, double[] in1, double[] in2,
			double[] out, int N) {

		int i;

		// scalar selector
		if (in2.length == 1) {
			for (i = 0; i < N; i++) {
				out[i] = (in2[0] > 0.0) ? in0[i] : in1[i];
			}
		}

		// scalar value for a false selector
		else if (in1.length == 1) {
			for (i = 0; i < N; i++) {
				out[i] = (in2[i] > 0.0) ? in0[i] : in1[0];
			}
		}

		// scalar value for a true selector
		else if (in0.length == 1) {
			for (i = 0; i < N; i++) {
				out[i] = (in2[i] > 0.0) ? in0[0] : in1[i];
			}
		}

		// all vectors
		else {
			for (i = 0; i < N; i++) {
				out[i] = (in2[i] > 0.0) ? in0[i] : in1[i];
			}
		}
	}

	final public int process(float[][] d, int n, int m) {
		switch (m) {
		case 4369:
			SSSS(d[0], d[1], d[2], d[3], n);
			return n;
		}
		return -1;
	}

	final public int process(float[][] d, int n, int m, double r) {
		switch (m) {
		case 4369:
			SSSS(d[0], d[1], d[2], d[3], n);
			return n;
		}
		return -1;
	}

	/**
	 * The selector is compared with the double constant 0.0, so each float is widened before the
	 * test; the branches match the double version.
	 */
	final public static void SSSS(float[] in0, float[] in1, float[] in2,
			float[] out, int N) {

		int i;

		// scalar selector
		if (in2.length == 1) {
			for (i = 0; i < N; i++) {
				out[i] = (in2[0] > 0.0) ? in0[i] : in1[i];
			}
		}

		// scalar value for a false selector
		else if (in1.length == 1) {
			for (i = 0; i < N; i++) {
				out[i] = (in2[i] > 0.0) ? in0[i] : in1[0];
			}
		}

		// scalar value for a true selector
		else if (in0.length == 1) {
			for (i = 0; i < N; i++) {
				out[i] = (in2[i] > 0.0) ? in0[0] : in1[i];
			}
		}

		// all vectors
		else {
			for (i = 0; i < N; i++) {
				out[i] = (in2[i] > 0.0) ? in0[i] : in1[i];
			}
		}
	}

	final public int process(int[][] d, int n, int m) {
		switch (m) {
		case 4369:
			SSSS(d[0], d[1], d[2], d[3], n);
			return n;
		}
		return -1;
	}

	final public int process(int[][] d, int n, int m, double r) {
		switch (m) {
		case 4369:
			SSSS(d[0], d[1], d[2], d[3], n);
			return n;
		}
		return -1;
	}

	/**
	 * In the int version the selector must be 1 or more to take in0; 0 and negative values take
	 * in1.
	 */
	final public static void SSSS(int[] in0, int[] in1, int[] in2, int[] out,
			int N) {

		int i;

		// scalar selector
		if (in2.length == 1) {
			for (i = 0; i < N; i++) {
				out[i] = (in2[0] > 0) ? in0[i] : in1[i];
			}
		}

		// scalar value for a false selector
		else if (in1.length == 1) {
			for (i = 0; i < N; i++) {
				out[i] = (in2[i] > 0) ? in0[i] : in1[0];
			}
		}

		// scalar value for a true selector
		else if (in0.length == 1) {
			for (i = 0; i < N; i++) {
				out[i] = (in2[i] > 0) ? in0[0] : in1[i];
			}
		}

		// all vectors
		else {
			for (i = 0; i < N; i++) {
				out[i] = (in2[i] > 0) ? in0[i] : in1[i];
			}
		}
	}

	public int getInputs() {
		return 3;
	}

	public int getOutputs() {
		return 1;
	}
}
