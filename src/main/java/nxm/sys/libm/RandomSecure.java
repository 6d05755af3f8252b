/*
 * Fills the output buffer in[0] with uniform values in [0, 1) drawn from one static SecureRandom,
 * created when the class loads and shared by every instance. Mode h chooses one value, a pair or a
 * triple per element, written through S, C or V. validate and the process overloads return n for
 * modes 1 to 3 and -1 otherwise. S, C and V are instance methods, so they need an object even
 * though they use only the static generator.
 */
package nxm.sys.libm;

import java.security.SecureRandom;

import nxm.sys.inc.Constants;

/**
 * <p> RandomSecure generator operator generator </p>
 */
public final class RandomSecure extends Operator implements Constants {
  /**
   * <p> the (cryptographically strong) random number generator in  Java </p>
   */
  private final static SecureRandom prng = new SecureRandom();


  public RandomSecure() {
  }
  public RandomSecure(int type) {
    super(type);
  }
  public RandomSecure(double scale) {
    super(scale);
  }
  public RandomSecure(int type, double scale) {
    super(type, scale);
  }

  /**
   * Modes 1, 2 and 3 return n; any other mode returns -1.
   */
  @Override
  public final int validate(char t, int n, int h) {
    switch (h) {
      case 1 : return n;
      case 2 : return n;
      case 3 : return n;
      default: return -1;
    }
  }

  /**
   * n counts elements: mode 2 writes 2n slots and mode 3 writes 3n, but n is returned either way.
   */
  @Override
  public final int process(double[][] in, int n, int h) {
    switch (h) {
      case 1 : {
        S(in[0], n);
        return n;
      }

      case 2 : {
        C(in[0], n);
        return n;
      }

      case 3 : {
        V(in[0], n);
        return n;
      }

      default: {
        return -1;
      }
    }
  }

  /**
   * Same dispatch and return values as the three-argument overload.
   */
  @Override
  public final int process(double[][] in, int n, int h, double t) {
    switch (h) {
      case 1 : {
        S(in[0], n);
        return n;
      }

      case 2 : {
        C(in[0], n);
        return n;
      }

      case 3 : {
        V(in[0], n);
        return n;
      }

      default: {
        return -1;
      }
    }
  }

  /**
   * Each of the first sz slots gets one nextDouble draw in [0, 1).
   */
  public final void S(double[] y, int sz) {
    for (int i=0; i<sz; i++) {
      y[i] = prng.nextDouble();
    }
  }

  /**
   * var advances by two per element, so sz = 3 fills y[0] through y[5].
   */
  public final void C(double[] y, int sz) {
    for (int i=0, var=0; i<sz; i++) {
      y[var] = prng.nextDouble();
      y[var+1] = prng.nextDouble();
      var += 2;
    }
  }

  /**
   * var advances by three per element, so y needs 3·sz slots.
   */
  public final void V(double[] y, int sz) {
    for (int i=0, var=0; i<sz; i++) {
      y[var] = prng.nextDouble();
      y[var+1] = prng.nextDouble();
      y[var+2] = prng.nextDouble();
      var += 3;
    }
  }

  /**
   * Float buffers route to the float S, C and V, with the same return values.
   */
  @Override
  public final int process(float[][] in, int n, int h) {
    switch (h) {
      case 1 : {
        S(in[0], n);
        return n;
      }

      case 2 : {
        C(in[0], n);
        return n;
      }

      case 3 : {
        V(in[0], n);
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
      case 1 : {
        S(in[0], n);
        return n;
      }

      case 2 : {
        C(in[0], n);
        return n;
      }

      case 3 : {
        V(in[0], n);
        return n;
      }

      default: {
        return -1;
      }
    }
  }

  /**
   * The double draw is narrowed to float, so a value just below 1.0 can round to 1.0f.
   */
  public final void S(float[] y, int sz) {
    for (int i=0; i<sz; i++) {
      y[i] = (float) prng.nextDouble();
    }
  }

  /**
   * Pairs are interleaved as in the double version, with each draw narrowed separately.
   */
  public final void C(float[] y, int sz) {
    for (int i=0, var=0; i<sz; i++) {
      y[var] = (float) prng.nextDouble();
      y[var+1] = (float) prng.nextDouble();
      var += 2;
    }
  }

  public final void V(float[] y, int sz) {
    for (int i=0, var=0; i<sz; i++) {
      y[var] = (float) prng.nextDouble();
      y[var+1] = (float) prng.nextDouble();
      y[var+2] = (float) prng.nextDouble();
      var += 3;
    }
  }

  /**
   * Int buffers route to the int S, C and V, with the same return values.
   */
  @Override
  public final int process(int[][] in, int n, int h) {
    switch (h) {
      case 1 : {
        S(in[0], n);
        return n;
      }

      case 2 : {
        C(in[0], n);
        return n;
      }

      case 3 : {
        V(in[0], n);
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
      case 1 : {
        S(in[0], n);
        return n;
      }

      case 2 : {
        C(in[0], n);
        return n;
      }

      case 3 : {
        V(in[0], n);
        return n;
      }

      default: {
        return -1;
      }
    }
  }

  public final void S(int[] y, int sz) {
    for (int i=0; i<sz; i++) {
      y[i] = (int) prng.nextDouble();
    }
  }

  public final void C(int[] y, int sz) {
    for (int i=0, var=0; i<sz; i++) {
      y[var] = (int) prng.nextDouble();
      y[var+1] = (int) prng.nextDouble();
      var += 2;
    }
  }

  public final void V(int[] y, int sz) {
    for (int i=0, var=0; i<sz; i++) {
      y[var] = (int) prng.nextDouble();
      y[var+1] = (int) prng.nextDouble();
      y[var+2] = (int) prng.nextDouble();
      var += 3;
    }
  }

  /**
   * No inputs, so in[0] is the output buffer.
   */
  @Override
  public int getInputs() {
    return 0;
  }

  @Override
  public int getOutputs() {
    return 1;
  }
}
