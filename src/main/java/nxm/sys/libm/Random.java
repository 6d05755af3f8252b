/*
 * Generates pseudo-random fractions multiplied by a scale, using the recurrence p ← fractional
 * part of (p·A + BI). The state is one static int seed. Each get call turns it into p = seed/2^26,
 * steps once per value, and stores the final p back as an int. Mode op fills op·sz values of y[0].
 * The scale comes from the lk argument or from the scale field.
 */
package nxm.sys.libm;

// 2^26 = 67108864
/**
 * <p> pseudo random number generator (0 to 1) </p>
 */
public class Random extends Operator {

  /**
   * A and BI drive each step; T26 converts between the int seed and the fraction p.
   */
  private static final double A  =  67081293.0;
  private static final double B  =  14181771.0;
  private static final double T26= 67108864.0;

  private static final double BI =        0.21132485568523407;

  /**
   * Static, so every instance and both get overloads draw from one stream.
   */
  private static int seed = 123456789; // generator state


  public Random() {
  }

  public Random(int type) {
    super(type);
  }

  public Random(double scale) {
    super(scale);
  }

  public Random(int type, double scale) {
    super(type, scale);
  }

  @Override
  public int getInputs()
  { return 0;
  }

  @Override
  public int getOutputs()
  { return 1;
  }

  /**
   * Modes 1 to 3 return sz unchanged; any other op returns -1.
   */
  @Override
  public int validate(char h, int sz, int op)
  { switch (op) {
    case 1: {
    } break;
    case 2: {
    } break;
    case 3: {
    } break;
    default: {
      sz = -1;
    }
    }
    return sz;
  }

  /**
   * op multiplies the count written, so op 3 with sz 4 fills 12 slots scaled by lk, yet sz is
   * returned.
   */
  @Override
  public int process(double[][] y, int sz, int op, double lk)
  { switch (op) {
    case 1: {
      get(y[0], sz, lk);
    } break;
    case 2: {
      get(y[0], 2*sz, lk);
    } break;
    case 3: {
      get(y[0], 3*sz, lk);
    } break;
    default: {
    return -1;
    }
    }
    return sz;
  }

  /**
   * Same as the four-argument overload, but takes the scale from the scale field.
   */
  @Override
  public int process(double[][] y, int sz, int op)
  { switch (op) {
    case 1: {
        get(y[0], sz, scale);
    } break;
    case 2: {
        get(y[0], 2*sz, scale);
    } break;
    case 3: {
        get(y[0], 3*sz, scale);
    } break;
    default: {
    return -1;
    }
    }
    return sz;
  }

  /**
   * Subtracting (int) s keeps only the fractional part, so p stays in [0, 1) while s is
   * non-negative.
   */
  @SuppressWarnings("cast")
  public static void get(double[] y, int sz, double scale) {
    int i = 0;
    double p = seed/T26;
    double s;

    while (i<sz) {
      s = p*A + BI;
      p = s - (int) s; // generate
      y[i++] = p * scale;
    }
    // Truncating p·2^26 rounds p down to a multiple of 2^-26, so two calls of 5 values need not
    // match one call of 10.
    seed = (int) (p * T26);
  }

  @Override
  public int process(float[][] y, int sz, int op, double lk)
  { switch (op) {
    case 1: {
      get(y[0], sz, lk);
    } break;
    case 2: {
      get(y[0], 2*sz, lk);
    } break;
    case 3: {
      get(y[0], 3*sz, lk);
    } break;
    default: {
    return -1;
    }
    }
    return sz;
  }

  @Override
  public int process(float[][] y, int sz, int op)
  { switch (op) {
    case 1: {
        get(y[0], sz, scale);
    } break;
    case 2: {
        get(y[0], 2*sz, scale);
    } break;
    case 3: {
        get(y[0], 3*sz, scale);
    } break;
    default: {
    return -1;
    }
    }
    return sz;
  }

  /**
   * Same recurrence and seed update as the double version, with each value narrowed to float.
   */
  @SuppressWarnings("cast")
  public static void get(float[] y, int sz, double scale) {
    int i = 0;
    double p = seed/T26;
    double s;

    while (i<sz) {
      s = p*A + BI;
      p = s - (int) s; // generate
      y[i++] = (float) (p * scale);
    }
    seed = (int) (p * T26);
  }

  public static int getSeed() {
    return seed;
  }

  /**
   * Seeds of 2^26 or more throw IllegalArgumentException and leave the current seed in place.
   */
  public static void setSeed(int s) {
    if (s>=T26) {
      throw new IllegalArgumentException("new seed [" + s + "] must be less than 2^26");
    }
    seed = s;
  }
}
