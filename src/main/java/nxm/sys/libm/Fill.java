package nxm.sys.libm;

import java.util.Arrays;

/**
 * <p> Fills its one output with a constant value. It takes no inputs, like {@link Random}, so the
 * number of elements comes from the caller. </p>
 * <p> The value is the scale given at construction (1.0 by default) for the three-argument
 * process, or the value passed to the four-argument process. Every scalar of every element is set,
 * so mode 2 (complex) writes 2*sz values and mode 3 (vector) 3*sz. </p>
 */
public class Fill extends Operator {

  public Fill() {
  }

  public Fill(int type) {
    super(type);
  }

  public Fill(double value) {
    super(value);
  }

  public Fill(int type, double value) {
    super(type, value);
  }

  @Override
  public int getInputs()
  { return 0;
  }

  @Override
  public int getOutputs()
  { return 1;
  }

  @Override
  public int validate(char h, int sz, int op)
  { switch (op) {
    // Ops 1, 2 and 3 mean 1, 2 and 3 scalars per element. The element count is returned unchanged.
    case 1:
    case 2:
    case 3:
      return sz;
    default:
      return -1;
    }
  }

  @Override
  public int process(double[][] y, int sz, int op, double value)
  { if (op < 1 || op > 3) return -1;
    // op is also the number of scalars per element: 1, 2 or 3.
    Arrays.fill(y[0], 0, op*sz, value);
    return sz;
  }

  @Override
  public int process(double[][] y, int sz, int op)
  { return process(y, sz, op, scale);
  }

  @Override
  public int process(float[][] y, int sz, int op, double value)
  { if (op < 1 || op > 3) return -1;
    // The value is narrowed to float, so doubles beyond the float range become Infinity.
    Arrays.fill(y[0], 0, op*sz, (float) value);
    return sz;
  }

  @Override
  public int process(float[][] y, int sz, int op)
  { return process(y, sz, op, scale);
  }

  /**
   * The value is truncated toward zero by the int cast, and clamps at the int limits.
   */
  @Override
  public int process(int[][] y, int sz, int op, double value)
  { if (op < 1 || op > 3) return -1;
    Arrays.fill(y[0], 0, op*sz, (int) value);
    return sz;
  }

  @Override
  public int process(int[][] y, int sz, int op)
  { return process(y, sz, op, scale);
  }
}
