/*
 * Extracts the imaginary part of interleaved complex data into a real array, for double, float and
 * int buffers, with xy[0] as input and xy[1] as output. validate accepts only operator code 18 and
 * echoes the input count. Each process overload sends that code to the matching CS and returns n,
 * or -1 for any other code. The scale argument of the four-argument overloads does not change the
 * result.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Imag extends Operator implements Constants {

    public Imag() {
        super();
    }

    public Imag(int n) {
        super(n);
    }

    public Imag(double ampl) {
        super(ampl);
    }

    public Imag(int n, double ampl) {
        super(n, ampl);
    }

    /**
     * Returns the caller's input count unchanged when operator is 18 and -1 otherwise; kind is not
     * consulted.
     */
    public final int validate(char kind, int inputs, int operator) {
        switch (operator) {
            case 18: // complex input
                return inputs;
        }
        return -1;
    }

    public final int process(double[][] xy, int n, int operator) {
        switch (operator) {
            case 18:
                CS(xy[0], xy[1], n);
                break;
            default:
                n = -1;
                break;
        }
        return n;
    }

    public final int process(double[][] xy, int n, int operator, double scale) {
        switch (operator) {
            case 18:
                CS(xy[0], xy[1], n);
                break;
            default:
                n = -1;
                break;
        }
        return n;
    }

    /**
     * Reads element 2i+1 of x, the imaginary half of the i-th (real, imaginary) pair, so x needs
     * 2n elements and y needs n; for x = {1, 2, 3, 4} and n = 2, y becomes {2, 4}. When x and y
     * are the same array, each read index lies past every earlier write, so no input is
     * overwritten before it is read.
     */
    public static final void CS(double[] x, double[] y, int n) {
        for (int i = 0, j = 0; i < n; i++, j += 2)
            y[i] = x[j + 1];
    }

    public final int process(float[][] xy, int n, int operator) {
        switch (operator) {
            case 18:
                CS(xy[0], xy[1], n);
                break;
            default:
                n = -1;
                break;
        }
        return n;
    }

    public final int process(float[][] xy, int n, int operator, double scale) {
        switch (operator) {
            case 18:
                CS(xy[0], xy[1], n);
                break;
            default:
                n = -1;
                break;
        }
        return n;
    }

    public static final void CS(float[] x, float[] y, int n) {
        for (int i = 0, j = 0; i < n; i++, j += 2)
            y[i] = x[j + 1];
    }

    public final int process(int[][] xy, int n, int operator) {
        switch (operator) {
            case 18:
                CS(xy[0], xy[1], n);
                break;
            default:
                n = -1;
                break;
        }
        return n;
    }

    public final int process(int[][] xy, int n, int operator, double scale) {
        switch (operator) {
            case 18:
                CS(xy[0], xy[1], n);
                break;
            default:
                n = -1;
                break;
        }
        return n;
    }

    public static final void CS(int[] x, int[] y, int n) {
        for (int i = 0, j = 0; i < n; i++, j += 2)
            y[i] = x[j + 1];
    }

    public int getInputs() {
        return 1;
    }

    public int getOutputs() {
        return 1;
    }

}
