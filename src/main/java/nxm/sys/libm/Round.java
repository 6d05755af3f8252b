/*
 * Rounds each element to a whole number for double, float and int arrays, under mode 17 only. Both
 * process overloads ignore r, apply SS from d[0] into d[1] and return n, or -1 for any other mode.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Round extends Operator implements Constants {

	public Round() {
	}

	public Round(int m) {
		super(m);
	}

	public Round(double r) {
		super(r);
	}

	public Round(int m, double r) {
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
			SS(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	final public int process(double[][] d, int n, int m, double r) {
		switch (m) {
		case 17:
			SS(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	/**
	 * Adds 0.5 and then takes the floor, so halves round upward: 2.5 gives 3, -2.5 gives -2 and
	 * -2.6 gives -3. Index i is read and written in the same step, so in and out may be the same
	 * array.
	 */
	public static final void SS(double[] in, double[] out, int N) {
		int i;
		for (i = 0; i < N; i++) {
			out[i] = Math.floor(0.5 + in[i]);
		}
	}

	final public int process(float[][] d, int n, int m) {
		switch (m) {
		case 17:
			SS(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	final public int process(float[][] d, int n, int m, double r) {
		switch (m) {
		case 17:
			SS(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	/**
	 * The sum and the floor are computed in double, and only the result is cast back to float.
	 */
	public static final void SS(float[] in, float[] out, int N) {
		int i;
		for (i = 0; i < N; i++) {
			out[i] = (float) Math.floor(0.5 + in[i]);
		}
	}

	final public int process(int[][] d, int n, int m) {
		switch (m) {
		case 17:
			SS(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	final public int process(int[][] d, int n, int m, double r) {
		switch (m) {
		case 17:
			SS(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	/**
	 * Int input comes back unchanged, because floor(0.5 + k) is k for any int k.
	 */
	public static final void SS(int[] in, int[] out, int N) {
		int i;
		for (i = 0; i < N; i++) {
			out[i] = (int) Math.floor(0.5 + in[i]);
		}
	}

	public int getInputs() {
		return 1;
	}

	public int getOutputs() {
		return 1;
	}
}
