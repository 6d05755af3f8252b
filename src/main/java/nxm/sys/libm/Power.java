/*
 * Raises base values to exponents element by element, reading the bases from in[0] and the
 * exponents from in[1] and writing the results to in[2]. The mode code h picks the layout. 273
 * runs SSS on plain real values, and 530 runs CSC on interleaved complex bases with real
 * exponents. validate and every process overload accept only these two codes, returning n, or -1
 * for any other. The double, float and int variants branch the same way, and an operand holding a
 * single value (one real, or one complex pair) is reused for all n elements.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Power extends Operator implements Constants {
  public Power() {
  }
  public Power(int type) {
    super(type);
  }
  public Power(double scale) {
    super(scale);
  }
  public Power(int type, double scale) {
    super(type, scale);
  }

  /**
   * Returns n unchanged for 273 and 530 so the caller keeps its element count, and -1 for any
   * other mode.
   */
  @Override
  public final int validate(char t, int n, int h) {
    switch (h) {
      case 273: return n;
      case 530: return n;
      default : return -1;
    }
  }

  /**
   * Dispatches on h alone and returns n, the number of results written (complex results take two
   * slots each), or -1 with in[2] untouched.
   */
  @Override
  public final int process(double[][] in, int n, int h) {
    switch (h) {
      case 273: {
        SSS(in[0], in[1], in[2], n);
        return n;
      }

      case 530: {
        CSC(in[0], in[1], in[2], n);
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
      case 273: {
        SSS(in[0], in[1], in[2], n);
        return n;
      }

      case 530: {
        CSC(in[0], in[1], in[2], n);
        return n;
      }

      default: {
      return -1;
      }
    }
  }

  /**
   * Checks p first. With one exponent, each in[i] is raised to p[0]. Otherwise a one-element in is
   * raised to each p[i]. Otherwise the arrays pair up by index. Example: in={2,3} with p={3} gives
   * o={8,27}, and in={2} with p={1,2,3} gives o={2,4,8}. If both have length one the p branch
   * wins, so in must still hold n values.
   */
  public final static void SSS(double[] in, double[] p, double[] o, int n) {
    if (p.length==1) {
      for (int i=0; i<n; i++) {
        o[i] = Math.pow(in[i], p[0]);
      }
    } else {
      if (in.length==1) {
        for (int i=0; i<n; i++) {
          o[i] = Math.pow(in[0], p[i]);
        }
      } else {
        for (int i=0; i<n; i++) {
          o[i] = Math.pow(in[i], p[i]);
        }
      }
    }
  }

  /**
   * Raises complex values stored as (re, im) pairs to real exponents in polar form: the magnitude
   * is (re²+im²)^(p/2) and the angle is p·atan2(im, re), converted back to cartesian. oo steps by
   * two, so in and o span 2n slots while p holds one exponent per element. Example: (0,1) with p=2
   * gives magnitude 1 and angle π, so the result is (-1, about 1.2e-16).
   */
  public final static void CSC(double[] in, double[] p, double[] o, int n) {
    if (p.length==1) {
      // Halving the exponent lets the squared magnitude be raised directly, giving |z|^p without a
      // square root.
      double p0 = p[0] * 0.5;
      for (int i=0, oo=0; i<n; i++, oo+=2) {
        double t = Math.pow(in[oo] * in[oo] + in[oo+1] * in[oo+1], p0);
        double a = p[0] * Math.atan2(in[oo+1], in[oo]);
        o[oo]   = t * Math.cos(a);
        o[oo+1] = t * Math.sin(a);
      }
    } else {
      // A two-slot in is a single complex base reused for every exponent: base (0,1) with p={1,2}
      // gives about (0,1) and (-1,0).
      if (in.length==2) {
        for (int i=0, oo=0; i<n; i++, oo+=2) {
          double t = Math.pow(in[0] * in[0] + in[1] * in[1], p[i] * 0.5);
          double a = p[i] * Math.atan2(in[1], in[0]);
          o[oo]   = t * Math.cos(a);
          o[oo+1] = t * Math.sin(a);
        }
      } else {
        for (int i=0, oo=0; i<n; i++, oo+=2) {
          double t = Math.pow(in[oo] * in[oo] + in[oo+1] * in[oo+1], p[i] * 0.5);
          double a = p[i] * Math.atan2(in[oo+1], in[oo]);
          o[oo]   = t * Math.cos(a);
          o[oo+1] = t * Math.sin(a);
        }
      }
    }
  }

  @Override
  public final int process(float[][] in, int n, int h) {
    switch (h) {
      case 273: {
        SSS(in[0], in[1], in[2], n);
        return n;
      }

      case 530: {
        CSC(in[0], in[1], in[2], n);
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
      case 273: {
        SSS(in[0], in[1], in[2], n);
        return n;
      }

      case 530: {
        CSC(in[0], in[1], in[2], n);
        return n;
      }

      default: {
      return -1;
      }
    }
  }

  /**
   * Math.pow runs in double and each result is narrowed to float on store.
   */
  public final static void SSS(float[] in, float[] p, float[] o, int n) {
    if (p.length==1) {
      for (int i=0; i<n; i++) {
        o[i] = (float) Math.pow(in[i], p[0]);
      }
    } else {
      if (in.length==1) {
        for (int i=0; i<n; i++) {
          o[i] = (float) Math.pow(in[0], p[i]);
        }
      } else {
        for (int i=0; i<n; i++) {
          o[i] = (float) Math.pow(in[i], p[i]);
        }
      }
    }
  }

  /**
   * Magnitude, angle and halved exponent stay in double; only the final components are narrowed to
   * float.
   */
  public final static void CSC(float[] in, float[] p, float[] o, int n) {
    if (p.length==1) {
      double p0 = p[0] * 0.5;
      for (int i=0, oo=0; i<n; i++, oo+=2) {
        double t = Math.pow(in[oo] * in[oo] + in[oo+1] * in[oo+1], p0);
        double a = p[0] * Math.atan2(in[oo+1], in[oo]);
        o[oo]   = (float) (t * Math.cos(a));
        o[oo+1] = (float) (t * Math.sin(a));
      }
    } else {
      if (in.length==2) {
        for (int i=0, oo=0; i<n; i++, oo+=2) {
          double t = Math.pow(in[0] * in[0] + in[1] * in[1], p[i] * 0.5);
          double a = p[i] * Math.atan2(in[1], in[0]);
          o[oo]   = (float) (t * Math.cos(a));
          o[oo+1] = (float) (t * Math.sin(a));
        }
      } else {
        for (int i=0, oo=0; i<n; i++, oo+=2) {
          double t = Math.pow(in[oo] * in[oo] + in[oo+1] * in[oo+1], p[i] * 0.5);
          double a = p[i] * Math.atan2(in[oo+1], in[oo]);
          o[oo]   = (float) (t * Math.cos(a));
          o[oo+1] = (float) (t * Math.sin(a));
        }
      }
    }
  }

  @Override
  public final int process(int[][] in, int n, int h) {
    switch (h) {
      case 273: {
        SSS(in[0], in[1], in[2], n);
        return n;
      }

      case 530: {
        CSC(in[0], in[1], in[2], n);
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
      case 273: {
        SSS(in[0], in[1], in[2], n);
        return n;
      }

      case 530: {
        CSC(in[0], in[1], in[2], n);
        return n;
      }

      default: {
      return -1;
      }
    }
  }

  /**
   * The cast to int truncates toward zero and clamps to the int range: 2 to the -1 is 0.5 and
   * stores 0, and 3 to the 30 exceeds the range and stores Integer.MAX_VALUE.
   */
  public final static void SSS(int[] in, int[] p, int[] o, int n) {
    if (p.length==1) {
      for (int i=0; i<n; i++) {
        o[i] = (int) Math.pow(in[i], p[0]);
      }
    } else {
      if (in.length==1) {
        for (int i=0; i<n; i++) {
          o[i] = (int) Math.pow(in[0], p[i]);
        }
      } else {
        for (int i=0; i<n; i++) {
          o[i] = (int) Math.pow(in[i], p[i]);
        }
      }
    }
  }

  /**
   * Each component is truncated separately, so (0,1) squared stores (-1, 0) because the tiny sine
   * residue truncates to 0.
   */
  public final static void CSC(int[] in, int[] p, int[] o, int n) {
    if (p.length==1) {
      double p0 = p[0] * 0.5;
      for (int i=0, oo=0; i<n; i++, oo+=2) {
        double t = Math.pow(in[oo] * in[oo] + in[oo+1] * in[oo+1], p0);
        double a = p[0] * Math.atan2(in[oo+1], in[oo]);
        o[oo]   = (int) (t * Math.cos(a));
        o[oo+1] = (int) (t * Math.sin(a));
      }
    } else {
      if (in.length==2) {
        for (int i=0, oo=0; i<n; i++, oo+=2) {
          double t = Math.pow(in[0] * in[0] + in[1] * in[1], p[i] * 0.5);
          double a = p[i] * Math.atan2(in[1], in[0]);
          o[oo]   = (int) (t * Math.cos(a));
          o[oo+1] = (int) (t * Math.sin(a));
        }
      } else {
        for (int i=0, oo=0; i<n; i++, oo+=2) {
          double t = Math.pow(in[oo] * in[oo] + in[oo+1] * in[oo+1], p[i] * 0.5);
          double a = p[i] * Math.atan2(in[oo+1], in[oo]);
          o[oo]   = (int) (t * Math.cos(a));
          o[oo+1] = (int) (t * Math.sin(a));
        }
      }
    }
  }

  /**
   * Two inputs, base and exponent, so the output buffer arrives as in[2].
   */
  @Override
  public int getInputs() {
    return 2;
  }

  @Override
  public int getOutputs() {
    return 1;
  }
}
