package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Natural exponential of the scaled input, y = exp(scale * x), for scalar or complex input.
 * With the default scale of 1 this is e^x; a scale of ln(10)/10 = 0.2302585092994046 gives
 * 10^(x/10), which undoes the DB form of {@link Logarithm}.
 *
 */
public final class Exponent extends Operator implements Constants {

    public Exponent() {
        super();
    }

    public Exponent(int n) {
        super(n);
    }

    public Exponent(double ampl) {
        super(ampl);
    }

    public Exponent(int n, double ampl) {
        super(n, ampl);
    }

    /**
     * Scalar (17) and complex (34) input are accepted, each giving output of the same kind, and
     * the input count is returned unchanged. Every other operator gets -1.
     */
    public final int validate(char kind, int inputs, int operator) {
        switch (operator) {
            case 17: // scalar
            case 34: // complex
                return inputs;
        }
        return -1;
    }

    /**
     * Without a scale argument, the scale field inherited from Operator is used.
     */
    public final int process(double[][] xy, int n, int operator) {
        // The factor comes from the inherited scale field, so the scale given at construction
        // applies.
        return process(xy, n, operator, scale);
    }

    /**
     * Here the scale argument shadows the inherited field.
     */
    public final int process(double[][] xy, int n, int operator, double scale) {
        switch (operator) {
            case 17:
                SS(xy[0], xy[1], n, scale);
                break;
            case 34:
                CC(xy[0], xy[1], n, scale);
                break;
            default:
                // An unknown operator returns -1 and leaves y untouched.
                n = -1;
                break;
        }
        return n;
    }

    /**
     * Computes y[i] = exp(scale * x[i]). For example, with scale 1 and x = 1, y is e.
     */
    public final void SS(double[] x, double[] y, int n, double scale) {
        // Large arguments overflow to Infinity and large negative ones underflow to 0. With n 0
        // nothing is written.
        for (int i = 0; i < n; i++)
            y[i] = Math.exp(scale * x[i]);
    }

    /**
     * x and y hold n (re, im) pairs. exp(a + ib) = exp(a) * (cos b + i sin b), after both parts
     * are scaled. For example, with scale 1 and input (0, pi), the result is (-1, 0) to rounding.
     */
    public final void CC(double[] x, double[] y, int n, double scale) {
        // n counts complex pairs, so the loop covers 2*n values. Both parts of x are read before y
        // is written, so y may be the same array as x.
        for (int j = 0, k = 2 * n; j < k; j += 2) {
            double m = Math.exp(scale * x[j]);
            // The scale multiplies the phase as well as the exponent of the magnitude.
            double p = scale * x[j + 1];
            y[j] = m * Math.cos(p);
            y[j + 1] = m * Math.sin(p);
        }
    }

    public final int process(float[][] xy, int n, int operator) {
        return process(xy, n, operator, scale);
    }

    public final int process(float[][] xy, int n, int operator, double scale) {
        switch (operator) {
            case 17:
                SS(xy[0], xy[1], n, scale);
                break;
            case 34:
                CC(xy[0], xy[1], n, scale);
                break;
            default:
                n = -1;
                break;
        }
        return n;
    }

    /**
     * The float forms compute in double and round each result to float.
     */
    public final void SS(float[] x, float[] y, int n, double scale) {
        // A double result past Float.MAX_VALUE becomes Infinity when cast to float.
        for (int i = 0; i < n; i++)
            y[i] = (float) Math.exp(scale * x[i]);
    }

    public final void CC(float[] x, float[] y, int n, double scale) {
        for (int j = 0, k = 2 * n; j < k; j += 2) {
            double m = Math.exp(scale * x[j]);
            double p = scale * x[j + 1];
            y[j] = (float) (m * Math.cos(p));
            y[j + 1] = (float) (m * Math.sin(p));
        }
    }

    public final int process(int[][] xy, int n, int operator) {
        return process(xy, n, operator, scale);
    }

    public final int process(int[][] xy, int n, int operator, double scale) {
        switch (operator) {
            case 17:
                SS(xy[0], xy[1], n, scale);
                break;
            case 34:
                CC(xy[0], xy[1], n, scale);
                break;
            default:
                n = -1;
                break;
        }
        return n;
    }

    /**
     * The result is truncated toward zero by the int cast, and values past the int range clamp to
     * Integer.MAX_VALUE. For example, with scale 1 and x = 2, e^2 = 7.39 becomes 7.
     */
    public final void SS(int[] x, int[] y, int n, double scale) {
        for (int i = 0; i < n; i++)
            y[i] = (int) Math.exp(scale * x[i]);
    }

    public final void CC(int[] x, int[] y, int n, double scale) {
        for (int j = 0, k = 2 * n; j < k; j += 2) {
            double m = Math.exp(scale * x[j]);
            double p = scale * x[j + 1];
            // Each part truncates toward zero separately. With scale 1 and x=(0,3), cos 3 = -0.99
            // and sin 3 = 0.14, and both are stored as 0.
            y[j] = (int) (m * Math.cos(p));
            y[j + 1] = (int) (m * Math.sin(p));
        }
    }

    public int getInputs() {
        return 1;
    }

    public int getOutputs() {
        return 1;
    }

}
