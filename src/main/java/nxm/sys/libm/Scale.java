/*
 * Multiplies every value of a buffer by one factor, for double, float and int arrays. Modes 17, 34
 * and 51 handle one, two and three values per element. N counts elements, so the arrays hold N, 2N
 * or 3N values. process without r takes the factor from the scale field, and the overload with r
 * takes it from r. Both read d[0], write d[1] and return n, or -1 for an unknown mode.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Scale extends Operator implements Constants {

	public Scale() {
	}

	public Scale(int m) {
		super(m);
	}

	public Scale(double r) {
		super(r);
	}

	public Scale(int m, double r) {
		super(m, r);
	}

	/**
	 * Mode 17, 34 or 51 returns n; t is ignored, and any other mode gives -1.
	 */
	final public int validate(char t, int n, int m) {

		switch (m) {
		case 17:
			return n;
		case 34:
			return n;
		case 51:
			return n;
		}
		return -1;
	}

	final public int process(double[][] d, int n, int m) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n, scale);
			return n;
		case 34:
			CC(d[0], d[1], n, scale);
			return n;
		case 51:
			VV(d[0], d[1], n, scale);
			return n;
		}
		return -1;
	}

	final public int process(double[][] d, int n, int m, double r) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n, r);
			return n;
		case 34:
			CC(d[0], d[1], n, r);
			return n;
		case 51:
			VV(d[0], d[1], n, r);
			return n;
		}
		return -1;
	}

	/**
	 * Each output index reads only the same input index, so in and out may be one array; with r 2,
	 * {1, -3} becomes {2, -6}.
	 */
	public static final void SS(double[] in, double[] out, int N, double r) {
		int i;
		double transform = r;
		for (i = 0; i < N; i++) {
			out[i] = transform * in[i];
		}
	}

	/**
	 * Both members of a pair get the same factor, so the pair (1, 2) with r 3 becomes (3, 6); j
	 * steps by 2 and touches 2N values.
	 */
	public static final void CC(double[] in, double[] out, int N, double r) {
		int i, j = 0;
		double transform = r;
		for (i = 0; i < N; i++) {
			out[j] = transform * in[j];
			out[j + 1] = transform * in[j + 1];
			j += 2;
		}
	}

	/**
	 * Works like CC but with a stride of 3, so N 2 touches indexes 0 to 5.
	 */
	public static final void VV(double[] in, double[] out, int N, double r) {
		int i, j = 0;
		double transform = r;
		for (i = 0; i < N; i++) {
			out[j] = transform * in[j];
			out[j + 1] = transform * in[j + 1];
			out[j + 2] = transform * in[j + 2];
			j += 3;
		}
	}

	final public int process(float[][] d, int n, int m) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n, scale);
			return n;
		case 34:
			CC(d[0], d[1], n, scale);
			return n;
		case 51:
			VV(d[0], d[1], n, scale);
			return n;
		}
		return -1;
	}

	final public int process(float[][] d, int n, int m, double r) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n, r);
			return n;
		case 34:
			CC(d[0], d[1], n, r);
			return n;
		case 51:
			VV(d[0], d[1], n, r);
			return n;
		}
		return -1;
	}

	public static final void SS(float[] in, float[] out, int N, double r) {
		int i;
		// The factor is narrowed to float once, before the loop, so each product is computed in
		// float precision.
		float transform = (float) r;
		for (i = 0; i < N; i++) {
			out[i] = transform * in[i];
		}
	}

	public static final void CC(float[] in, float[] out, int N, double r) {
		int i, j = 0;
		float transform = (float) r;
		for (i = 0; i < N; i++) {
			out[j] = transform * in[j];
			out[j + 1] = transform * in[j + 1];
			j += 2;
		}
	}

	public static final void VV(float[] in, float[] out, int N, double r) {
		int i, j = 0;
		float transform = (float) r;
		for (i = 0; i < N; i++) {
			out[j] = transform * in[j];
			out[j + 1] = transform * in[j + 1];
			out[j + 2] = transform * in[j + 2];
			j += 3;
		}
	}

	final public int process(int[][] d, int n, int m) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n, scale);
			return n;
		case 34:
			CC(d[0], d[1], n, scale);
			return n;
		case 51:
			VV(d[0], d[1], n, scale);
			return n;
		}
		return -1;
	}

	final public int process(int[][] d, int n, int m, double r) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n, r);
			return n;
		case 34:
			CC(d[0], d[1], n, r);
			return n;
		case 51:
			VV(d[0], d[1], n, r);
			return n;
		}
		return -1;
	}

	public static final void SS(int[] in, int[] out, int N, double r) {
		int i;
		// The cast truncates the factor toward zero before the loop, so r 2.7 multiplies by 2 and
		// r -0.5 multiplies by 0. Products beyond the int range wrap.
		int transform = (int) r;
		for (i = 0; i < N; i++) {
			out[i] = transform * in[i];
		}
	}

	public static final void CC(int[] in, int[] out, int N, double r) {
		int i, j = 0;
		int transform = (int) r;
		for (i = 0; i < N; i++) {
			out[j] = transform * in[j];
			out[j + 1] = transform * in[j + 1];
			j += 2;
		}
	}

	public static final void VV(int[] in, int[] out, int N, double r) {
		int i, j = 0;
		int transform = (int) r;
		for (i = 0; i < N; i++) {
			out[j] = transform * in[j];
			out[j + 1] = transform * in[j + 1];
			out[j + 2] = transform * in[j + 2];
			j += 3;
		}
	}

	public int getInputs() {
		return 1;
	}

	public int getOutputs() {
		return 1;
	}
}
