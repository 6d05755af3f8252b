/*
 * Computes the same kind of scaled logs over double, float or int buffers, from xy[0] into xy[1],
 * but clamps each log argument from below with Math.max instead of adding an epsilon. Codes 17, 18
 * and 19 select one value, an interleaved pair or a triple per output. validate accepts only these
 * codes, and each process overload routes them to the static SS, CS or VS kernels and returns n,
 * or -1 for other codes. The three-argument overloads use the class-level scale and the
 * four-argument ones the caller's.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Scaled natural logarithm of abs(input) for scalar input, or of the
 * squared magnitude for complex and vector input, with the argument
 * bounded below by EPS_DOUBLE.
 *
 */
public final class LogarithmBounded extends Operator implements Constants {

    /**
     * Floor for the log argument: any argument at or below 1e-12, zero included, yields ln(1e-12)
     * ≈ -27.631 times scale, which keeps every non-NaN result finite.
     */
    private final static double EPS_DOUBLE = 1e-12;

    public LogarithmBounded() {
        super();
    }

    public LogarithmBounded(int n) {
        super(n);
    }

    public LogarithmBounded(double ampl) {
        super(ampl);
    }

    public LogarithmBounded(int n, double ampl) {
        super(n, ampl);
    }

    /**
     * Echoes the input count for the three accepted codes and returns -1 for any other; kind is
     * ignored.
     */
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
     * Passes the class-level scale; the four-argument overload below differs only in taking scale
     * from the caller.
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
     * Arguments above the floor are used exactly, so x = 0.5 gives ln 0.5 ≈ -0.693 and x = 0 gives
     * -27.631 at scale 1. Math.max returns NaN when given NaN, so a NaN input stays NaN.
     */
    public final static void SS(double[] x, double[] y, int n, double scale) {
        for (int i = 0; i < n; i++)
            y[i] = scale * Math.log(Math.max(EPS_DOUBLE, Math.abs(x[i])));
    }

    /**
     * The floor applies to the squared magnitude, so every pair with |z| at or below 1e-6 gives
     * the same floor value; (3, 4) gives ln 25 ≈ 3.219.
     */
    public final static void CS(double[] x, double[] y, int n, double scale) {
        for (int i = 0, j = 0; i < n; i++, j += 2)
            y[i] = scale * Math.log(Math.max(EPS_DOUBLE, x[j] * x[j] + x[j + 1] * x[j + 1]));
    }

    /**
     * Three elements per output, so x needs 3n values; (0, 0, 0) hits the floor and (1, 2, 2)
     * gives ln 9 ≈ 2.197.
     */
    public final static void VS(double[] x, double[] y, int n, double scale) {
        for (int i = 0, j = 0; i < n; i++, j += 3)
            y[i] = scale * Math.log(Math.max(EPS_DOUBLE, x[j] * x[j] + x[j + 1] * x[j + 1] + x[j + 2] * x[j + 2]));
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
     * Math.max widens the float input to double, so the same 1e-12 floor applies; the result is
     * narrowed to float only when stored.
     */
    public final static void SS(float[] x, float[] y, int n, double scale) {
        for (int i = 0; i < n; i++)
            y[i] = (float) (scale * Math.log(Math.max(EPS_DOUBLE, Math.abs(x[i]))));
    }

    /**
     * The squares are summed in float before Math.max widens the sum to double and applies the
     * floor.
     */
    public final static void CS(float[] x, float[] y, int n, double scale) {
        for (int i = 0, j = 0; i < n; i++, j += 2)
            y[i] = (float) (scale * Math.log(Math.max(EPS_DOUBLE, x[j] * x[j] + x[j + 1] * x[j + 1])));
    }

    public final static void VS(float[] x, float[] y, int n, double scale) {
        for (int i = 0, j = 0; i < n; i++, j += 3)
            y[i] = (float) (scale * Math.log(Math.max(EPS_DOUBLE, x[j] * x[j] + x[j + 1] * x[j + 1] + x[j + 2] * x[j + 2])));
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
     * The cast truncates toward zero, so with scale 10, x = 0 gives (int) -276.31 = -276.
     */
    public final static void SS(int[] x, int[] y, int n, double scale) {
        for (int i = 0; i < n; i++)
            y[i] = (int) (scale * Math.log(Math.max(EPS_DOUBLE, Math.abs(x[i]))));
    }

    /**
     * The squares and their sum are formed in int arithmetic before Math.max widens the sum to
     * double; a pair of zeros gives the floor value.
     */
    public final static void CS(int[] x, int[] y, int n, double scale) {
        for (int i = 0, j = 0; i < n; i++, j += 2)
            y[i] = (int) (scale * Math.log(Math.max(EPS_DOUBLE, x[j] * x[j] + x[j + 1] * x[j + 1])));
    }

    /**
     * Three int elements per output; the sum of squares is formed in int before the floor is
     * applied.
     */
    public final static void VS(int[] x, int[] y, int n, double scale) {
        for (int i = 0, j = 0; i < n; i++, j += 3)
            y[i] = (int) (scale * Math.log(Math.max(EPS_DOUBLE, x[j] * x[j] + x[j + 1] * x[j + 1] + x[j + 2] * x[j + 2])));
    }

    public int getInputs() {
        return 1;
    }

    public int getOutputs() {
        return 1;
    }

}
