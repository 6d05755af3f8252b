/*
 * Applies a scaled natural log to each element of a double, float or int buffer, reading xy[0] and
 * writing xy[1]. Operator codes 17, 18 and 19 select one value, one interleaved pair or one triple
 * of input for each output element. validate accepts only those codes, and each process overload
 * routes them to SS, CS or VS and returns n, or -1 otherwise. The three-argument overloads use the
 * class-level scale and the four-argument ones the caller's. A tiny constant is added inside each
 * log, so a zero input gives a large negative finite value instead of negative infinity.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Scaled natural logarithm of abs(input) for scalar input, or of the
 * squared magnitude for complex and vector input.
 *
 */
public final class Logarithm extends Operator implements Constants {

    /**
     * Adding Double.MIN_VALUE leaves any normal nonzero argument unchanged but turns log(0) into
     * about -744.44, so a zero input at scale 1 yields that value.
     */
    static final double EPS_DOUBLE = Double.MIN_VALUE;
    /**
     * Float.MIN_VALUE held as a double; added in double arithmetic, a zero input gives the log of
     * about 1.4e-45, roughly -103.28.
     */
    static final double EPS_FLOAT = Float.MIN_VALUE;
    /**
     * The int kernels use the same float-sized epsilon, so a zero input maps to about -103.28
     * times scale before truncation.
     */
    static final double EPS_INT = Float.MIN_VALUE;

    public Logarithm() {
        super();
    }

    public Logarithm(int n) {
        super(n);
    }

    public Logarithm(double ampl) {
        super(ampl);
    }

    public Logarithm(int n, double ampl) {
        super(n, ampl);
    }

    public final int validate(char kind, int inputs, int operator) {
        switch (operator) {
            case 17: // scalar
            case 18: // complex
            case 19: // vector
                return inputs;
        }
        return -1;
    }

    /**
     * Passes the class-level scale rather than an argument; the dispatch is otherwise the same as
     * in the four-argument overload.
     */
    public final int process(double[][] xy, int n, int operator) {
        switch (operator) {
            case 17:
                SS(xy[0], xy[1], n, scale);
                break;
            case 18:
                CS(xy[0], xy[1], n, scale);
                break;
            case 19:
                VS(xy[0], xy[1], n, scale);
                break;
            default:
                n = -1;
                break;
        }
        return n;
    }

    public final int process(double[][] xy, int n, int operator, double scale) {
        switch (operator) {
            case 17:
                SS(xy[0], xy[1], n, scale);
                break;
            case 18:
                CS(xy[0], xy[1], n, scale);
                break;
            case 19:
                VS(xy[0], xy[1], n, scale);
                break;
            default:
                n = -1;
                break;
        }
        return n;
    }

    /**
     * A negative input is handled through its absolute value, so x = -2 at scale 1 gives ln 2 ≈
     * 0.693.
     */
    public final void SS(double[] x, double[] y, int n, double scale) {
        for (int i = 0; i < n; i++)
            y[i] = scale * Math.log(Math.abs(x[i]) + EPS_DOUBLE);
    }

    /**
     * Uses the squared magnitude, so the result equals 2·scale·ln|z|; for the pair (3, 4) the sum
     * is 25 and scale 1 gives ln 25 ≈ 3.219. x needs 2n elements.
     */
    public final void CS(double[] x, double[] y, int n, double scale) {
        for (int i = 0, j = 0; i < n; i++, j += 2)
            y[i] = scale * Math.log(x[j] * x[j] + x[j + 1] * x[j + 1] + EPS_DOUBLE);
    }

    /**
     * Steps three elements per output, so x needs 3n values; (1, 2, 2) sums to 9, giving ln 9 ≈
     * 2.197 at scale 1.
     */
    public final void VS(double[] x, double[] y, int n, double scale) {
        for (int i = 0, j = 0; i < n; i++, j += 3)
            y[i] = scale * Math.log(x[j] * x[j] + x[j + 1] * x[j + 1] + x[j + 2] * x[j + 2] + EPS_DOUBLE);
    }

    public final int process(float[][] xy, int n, int operator) {
        switch (operator) {
            case 17:
                SS(xy[0], xy[1], n, scale);
                break;
            case 18:
                CS(xy[0], xy[1], n, scale);
                break;
            case 19:
                VS(xy[0], xy[1], n, scale);
                break;
            default:
                n = -1;
                break;
        }
        return n;
    }

    public final int process(float[][] xy, int n, int operator, double scale) {
        switch (operator) {
            case 17:
                SS(xy[0], xy[1], n, scale);
                break;
            case 18:
                CS(xy[0], xy[1], n, scale);
                break;
            case 19:
                VS(xy[0], xy[1], n, scale);
                break;
            default:
                n = -1;
                break;
        }
        return n;
    }

    /**
     * The log is taken in double and narrowed to float only when stored.
     */
    public final void SS(float[] x, float[] y, int n, double scale) {
        for (int i = 0; i < n; i++)
            y[i] = (float) (scale * Math.log(Math.abs(x[i]) + EPS_FLOAT));
    }

    /**
     * The float products are summed in float, and only then does the double epsilon promote the
     * sum to double.
     */
    public final void CS(float[] x, float[] y, int n, double scale) {
        for (int i = 0, j = 0; i < n; i++, j += 2)
            y[i] = (float) (scale * Math.log(x[j] * x[j] + x[j + 1] * x[j + 1] + EPS_FLOAT));
    }

    public final void VS(float[] x, float[] y, int n, double scale) {
        for (int i = 0, j = 0; i < n; i++, j += 3)
            y[i] = (float) (scale * Math.log(x[j] * x[j] + x[j + 1] * x[j + 1] + x[j + 2] * x[j + 2] + EPS_FLOAT));
    }

    public final int process(int[][] xy, int n, int operator) {
        switch (operator) {
            case 17:
                SS(xy[0], xy[1], n, scale);
                break;
            case 18:
                CS(xy[0], xy[1], n, scale);
                break;
            case 19:
                VS(xy[0], xy[1], n, scale);
                break;
            default:
                n = -1;
                break;
        }
        return n;
    }

    public final int process(int[][] xy, int n, int operator, double scale) {
        switch (operator) {
            case 17:
                SS(xy[0], xy[1], n, scale);
                break;
            case 18:
                CS(xy[0], xy[1], n, scale);
                break;
            case 19:
                VS(xy[0], xy[1], n, scale);
                break;
            default:
                n = -1;
                break;
        }
        return n;
    }

    /**
     * The cast to int truncates toward zero: with scale 10, x = 0 gives (int) -1032.79 = -1032,
     * and x = 1 gives 0 because 1 + EPS_INT rounds to exactly 1.
     */
    public final void SS(int[] x, int[] y, int n, double scale) {
        for (int i = 0; i < n; i++)
            y[i] = (int) (scale * Math.log(Math.abs(x[i]) + EPS_INT));
    }

    /**
     * The squares and their sum are formed in int arithmetic; only the addition of EPS_INT moves
     * the value to double.
     */
    public final void CS(int[] x, int[] y, int n, double scale) {
        for (int i = 0, j = 0; i < n; i++, j += 2)
            y[i] = (int) (scale * Math.log(x[j] * x[j] + x[j + 1] * x[j + 1] + EPS_INT));
    }

    public final void VS(int[] x, int[] y, int n, double scale) {
        for (int i = 0, j = 0; i < n; i++, j += 3)
            y[i] = (int) (scale * Math.log(x[j] * x[j] + x[j + 1] * x[j + 1] + x[j + 2] * x[j + 2] + EPS_INT));
    }

    public int getInputs() {
        return 1;
    }

    public int getOutputs() {
        return 1;
    }

}
