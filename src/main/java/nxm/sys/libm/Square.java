/*
 * Squares each element, either as plain values under mode 17 or as interleaved complex pairs under
 * mode 34, for double, float and int arrays. Every process overload ignores r, reads d[0], writes
 * d[1] and returns n, or -1 for other modes.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Square extends Operator implements Constants {

	public Square() {
	}

	public Square(int m) {
		super(m);
	}

	public Square(double r) {
		super(r);
	}

	public Square(int m, double r) {
		super(m, r);
	}

	final public int validate(char t, int n, int m) {
		switch (m) {
		case 17:
			return n;
		case 34:
			return n;
		}
		return -1;
	}

	final public int process(double[][] d, int n, int m) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n);
			return n;
		case 34:
			CC(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	final public int process(double[][] d, int n, int m, double r) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n);
			return n;
		case 34:
			CC(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	/**
	 * Each index is read before it is written, so in and out may be one array; {-3, 0.5} becomes
	 * {9, 0.25}.
	 */
	public static final void SS(double[] in, double[] out, int N) {
		int i;
		for (i = 0; i < N; i++) {
			out[i] = in[i] * in[i];
		}
	}

	/**
	 * Treats each pair (a, b) as a + bi and stores (a² - b², 2ab), so (3, 4) gives (-7, 24). The
	 * real part waits in a1 until the imaginary part is written, because both outputs need the
	 * original a and b and in and out may be the same array.
	 */
	public static final void CC(double[] in, double[] out, int N) {
		int i, j = 0;
		double a1;
		for (i = 0; i < N; i++) {
			a1 = (in[j] * in[j]) - (in[j + 1] * in[j + 1]);
			out[j + 1] = 2.0 * in[j + 1] * in[j];
			out[j] = a1;
			j += 2;
		}
	}

	final public int process(float[][] d, int n, int m) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n);
			return n;
		case 34:
			CC(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	final public int process(float[][] d, int n, int m, double r) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n);
			return n;
		case 34:
			CC(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	public static final void SS(float[] in, float[] out, int N) {
		int i;
		for (i = 0; i < N; i++) {
			out[i] = in[i] * in[i];
		}
	}

	/**
	 * Uses float arithmetic throughout, including the constant 2.0f, so nothing is widened to
	 * double.
	 */
	public static final void CC(float[] in, float[] out, int N) {
		int i, j = 0;
		float a1;
		for (i = 0; i < N; i++) {
			a1 = (in[j] * in[j]) - (in[j + 1] * in[j + 1]);
			out[j + 1] = 2.0f * in[j + 1] * in[j];
			out[j] = a1;
			j += 2;
		}
	}

	final public int process(int[][] d, int n, int m) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n);
			return n;
		case 34:
			CC(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	final public int process(int[][] d, int n, int m, double r) {

		switch (m) {
		case 17:
			SS(d[0], d[1], n);
			return n;
		case 34:
			CC(d[0], d[1], n);
			return n;
		}
		return -1;
	}

	/**
	 * Int products wrap on overflow: 46341 squared exceeds the int range and comes back negative.
	 */
	public static final void SS(int[] in, int[] out, int N) {
		int i;
		for (i = 0; i < N; i++) {
			out[i] = in[i] * in[i];
		}
	}

	/**
	 * Uses the same formula in int arithmetic, so a², b² and 2ab can each wrap once a or b exceeds
	 * about 46340 in size.
	 */
	public static final void CC(int[] in, int[] out, int N) {
		int i, j = 0;
		int a1;
		for (i = 0; i < N; i++) {
			a1 = (in[j] * in[j]) - (in[j + 1] * in[j + 1]);
			out[j + 1] = 2 * in[j + 1] * in[j];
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
