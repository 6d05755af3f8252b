/*
 * Computes an elementwise arctangent multiplied by a factor, for double, float and int buffers.
 * ArgStack first calls validate to accept a packed mode, then calls process with buffer 0 as the
 * input and buffer 1 as the output. The three-argument process uses the inherited scale and the
 * four-argument form uses the given factor; both pass the element count on to SS.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 *
 * Return the arctan of the operand.
 *
 * @number X1 (...,xi,...)
 * @output X1 (...,arctan X1,...)
 */
public final class ArcTan extends Operator implements Constants
{
    public ArcTan(){}
    public ArcTan(int n){ super(n); }
    public ArcTan(double c){ super(c); }
    public ArcTan(int n, double c){ super(n, c); }

    /**
     * Mode 17 is the only mode accepted. ArgStack packs the input stack mode into bits 0-3 and the
     * output mode into bits 4-7, so 17 means input mode 1 and output mode 1 with no operator
     * flags. The output then has as many elements as the input.
     */
    public final int validate(char dtype, int stackLen, int mode)
    {
        switch(mode)
        {
          case 17: return stackLen;
          default: return -1;
        }
    }

    /**
     * Returns the element count on success, or -1 for any other mode, which makes ArgStack.process
     * stop at this operator.
     */
    public final int process(double[][]stacks, int start, int mode)
    {
        switch(mode)
        {
        case 17:
            SS(stacks[0], stacks[1], start, scale);
            break;
        default:
            return -1;
        }
        return start;
    }

    public final int process(double[][]stacks, int start, int mode, double z)
    {
        switch(mode)
        {
        case 17:
            SS(stacks[0], stacks[1], start, z);
            break;
        default:
            return -1;
        }
        return start;
    }

    /**
     * Writes z*atan(x1[i]) for the first n elements, so both arrays need at least n entries; with
     * z=2 and x1[0]=1 the output is about 1.5708.
     */
    public static final void SS(final double[]x1, final double[] output, int n, double z)
    {
        for(int i=0; i<n; i++)
            output[i] = z*Math.atan(x1[i]);
    }

    public final int process(float[][]stacks, int start, int mode)
    {
        switch(mode)
        {
        case 17:
            SS(stacks[0], stacks[1], start, scale);
            break;
        default:
            return -1;
        }
        return start;
    }

    public final int process(float[][]stacks, int start, int mode, double z)
    {
        switch(mode)
        {
        case 17:
            SS(stacks[0], stacks[1], start, z);
            break;
        default:
            return -1;
        }
        return start;
    }

    public static final void SS(final float[]x1, final float[] output, int n, double z)
    {
        for(int i=0; i<n; i++)
            output[i] = (float)(z*Math.atan(x1[i]));
    }

    public final int process(int[][]iStacks, int start, int mode)
    {
        switch(mode)
        {
        case 17:
            SS(iStacks[0], iStacks[1], start, scale);
            break;
        default:
            return -1;
        }
        return start;
    }

    public final int process(int[][]iStacks, int start, int mode, double z)
    {
        switch(mode)
        {
        case 17:
            SS(iStacks[0], iStacks[1], start, z);
            break;
        default:
            return -1;
        }
        return start;
    }

    /**
     * The scaled angle is truncated toward zero, so with z=1 an input of 1 gives (int)0.785 = 0
     * and an input of 1000 gives 1.
     */
    public static final void SS(final int[]x1, final int[] output, int n, double z)
    {
        for(int i=0; i<n; i++)
            output[i] = (int)(z*Math.atan(x1[i]));
    }

    public int getInputs(){ return 1; } /* Number inputs per result */
    public int getOutputs(){ return 1; } /* Number outputs per result */
}
