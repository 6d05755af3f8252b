/*
 * Maps each value of in[0] through MMath.power2GE and stores the result in in[1], under the single
 * mode code 17. validate and the process overloads return n for that code and -1 for any other, in
 * which case nothing is written. Double and float values are truncated to int before the call, and
 * the int result is widened back on store.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Power2GE extends Operator implements Constants {
  public Power2GE() {
  }
  public Power2GE(int type) {
    super(type);
  }
  public Power2GE(double scale) {
    super(scale);
  }
  public Power2GE(int type, double scale) {
    super(type, scale);
  }

  /**
   * Only mode 17 is accepted; n comes back unchanged.
   */
  @Override
  public final int validate(char t, int n, int h) {
    switch (h) {
      case 17: return n;
      default: return -1;
    }
  }

  /**
   * Returns n after filling in[1]; any other mode returns -1 and leaves in[1] as it was.
   */
  @Override
  public final int process(double[][] in, int n, int h) {
    switch (h) {
      case 17: {
        SS(in[0], in[1], n);
        return n;
      }

      default: {
        return -1;
      }
    }
  }

  @Override
  public final int process(double[][] in, int n, int h, double t) {
    switch (h) {
      case 17: {
        SS(in[0], in[1], n);
        return n;
      }

      default: {
        return -1;
      }
    }
  }

  /**
   * The (int) cast drops the fraction toward zero, so 5.9 is passed as 5 and -2.7 as -2, and NaN
   * is passed as 0.
   */
  public final static void SS(double[] in, double[] out, int n) {
    for (int i=0; i<n; i++) {
      out[i] = MMath.power2GE((int) in[i]);
    }
  }

  @Override
  public final int process(float[][] in, int n, int h) {
    switch (h) {
      case 17: {
        SS(in[0], in[1], n);
        return n;
      }

      default: {
        return -1;
      }
    }
  }

  @Override
  public final int process(float[][] in, int n, int h, double t) {
    switch (h) {
      case 17: {
        SS(in[0], in[1], n);
        return n;
      }

      default: {
        return -1;
      }
    }
  }

  /**
   * Same truncation as the double version, with the int result widened to float on store.
   */
  public final static void SS(float[] in, float[] out, int n) {
    for (int i=0; i<n; i++) {
      out[i] = MMath.power2GE((int) in[i]);
    }
  }

  @Override
  public final int process(int[][] in, int n, int h) {
    switch (h) {
      case 17: {
        SS(in[0], in[1], n);
        return n;
      }

      default: {
        return -1;
      }
    }
  }

  @Override
  public final int process(int[][] in, int n, int h, double t) {
    switch (h) {
      case 17: {
        SS(in[0], in[1], n);
        return n;
      }

      default: {
        return -1;
      }
    }
  }

  /**
   * Int values go to MMath.power2GE without conversion.
   */
  public final static void SS(int[] in, int[] out, int n) {
    for (int i=0; i<n; i++) {
      out[i] = MMath.power2GE(in[i]);
    }
  }

  /**
   * One input array, so the output buffer arrives as in[1].
   */
  @Override
  public int getInputs() {
    return 1;
  }

  @Override
  public int getOutputs() {
    return 1;
  }
}
