/*
 * Computes a scaled four-quadrant arctangent, atan2(X2, X1), element by element, with X2 as the y
 * argument and X1 as the x argument, for double, float and int buffers. validate accepts one
 * packed mode. Each process overload passes buffers 0, 1 and 2 (x, y, output) to SSS, using either
 * the inherited scale or a given factor. SSS broadcasts an operand whose buffer holds one element;
 * this matches ArgStack taking the operation size from the second input when the first has size 1.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 *
 * Return the arctan2 of the two operands.
 *
 * @number X1 (...,xi,...)
 * @number X2 (...,yi,...)
 * @output X1 (...,arctan2(X2,X1),...)
 */
public final class ArcTan2 extends Operator implements Constants
{
    public ArcTan2(){}
    public ArcTan2(int n){ super(n); }
    public ArcTan2(double c){ super(c); }
    public ArcTan2(int n, double c){ super(n, c); }

    /**
     * Mode 273 packs input modes 1 and 1 into bits 0-3 and 4-7 and output mode 1 into bits 8-11 (1
     * + 16 + 256); the output length equals the size that ArgStack passes in.
     */
    public final int validate(char dtype, int stackLen, int mode)
    {
        switch(mode)
        {
          case 273: return stackLen;
          default: return -1;
        }
    }

    /**
     * Returns the count processed, or -1 for any other mode.
     */
    public final int process(double[][]stacks, int start, int mode)
    {
        switch(mode)
        {
        case 273:
            SSS(stacks[0], stacks[1], stacks[2], start, scale);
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
        case 273:
            SSS(stacks[0], stacks[1], stacks[2], start, z);
            break;
        default:
            return -1;
        }
        return start;
    }

    /**
     * The one-element check on x2 comes first, so when both buffers hold a single element, x2[0]
     * is paired with x1[i], which for n=1 gives the same result as the last branch. Example: x1 =
     * {1, 0}, x2 = {1}, z = 1, n = 2 gives {atan2(1,1), atan2(1,0)} = {0.785..., 1.570...}.
     */
    public static final void SSS(final double[]x1, final double[] x2, final double[] output, int n, double z)
    {
        if(x2.length == 1)
        {
            for(int i=0; i<n; i++)
                output[i] = (z*Math.atan2(x2[0], x1[i]));
        }
        else if(x1.length == 1)
        {
            for(int i=0; i<n; i++)
                output[i] = (z*Math.atan2(x2[i], x1[0]));
        }
        else
        {
            for(int i=0; i<n; i++)
                output[i] = (z*Math.atan2(x2[i], x1[i]));
        }
    }

    public final int process(float[][]stacks, int start, int mode)
    {
        switch(mode)
        {
        case 273:
            SSS(stacks[0], stacks[1], stacks[2], start, scale);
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
        case 273:
            SSS(stacks[0], stacks[1], stacks[2], start, z);
            break;
        default:
            return -1;
        }
        return start;
    }

    /**
     * Same broadcasting as the double form, computed in double and narrowed to float on each
     * store.
     */
    public static final void SSS(final float[]x1, final float[] x2, final float[] output, int n, double z)
    {
        if(x2.length == 1)
        {
            for(int i=0; i<n; i++)
                output[i] = (float)(z*Math.atan2(x2[0], x1[i]));
        }
        else if(x1.length == 1)
        {
            for(int i=0; i<n; i++)
                output[i] = (float)(z*Math.atan2(x2[i], x1[0]));
        }
        else
        {
            for(int i=0; i<n; i++)
                output[i] = (float)(z*Math.atan2(x2[i], x1[i]));
        }
    }

    public final int process(int[][]iStacks, int start, int mode)
    {
        switch(mode)
        {
        case 273:
            SSS(iStacks[0], iStacks[1], iStacks[2], start, scale);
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
        case 273:
            SSS(iStacks[0], iStacks[1], iStacks[2], start, z);
            break;
        default:
            return -1;
        }
        return start;
    }

    /**
     * Same broadcasting as the double form, but the scaled angle is truncated toward zero, so with
     * z=1 every result lies in -3..3; a larger z, such as 180/pi, keeps whole degrees.
     */
    public static final void SSS(final int[]x1, final int[] x2, final int[] output, int n, double z)
    {
        if(x2.length == 1)
        {
            for(int i=0; i<n; i++)
                output[i] = (int)(z*Math.atan2(x2[0], x1[i]));
        }
        else if(x1.length == 1)
        {
            for(int i=0; i<n; i++)
                output[i] = (int)(z*Math.atan2(x2[i], x1[0]));
        }
        else
        {
            for(int i=0; i<n; i++)
                output[i] = (int)(z*Math.atan2(x2[i], x1[i]));
        }
    }

    public int getInputs(){ return 2; } /* Number inputs per result */
    public int getOutputs(){ return 1; } /* Number outputs per result */
}
