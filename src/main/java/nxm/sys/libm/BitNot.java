/*
 * Computes the elementwise bitwise complement for double, float and int buffers, truncating
 * non-integer values to int first and storing the result in the buffer's own type. validate
 * accepts only mode 17 (input mode 1 in bits 0-3, output mode 1 in bits 4-7). Each process
 * overload passes buffer 0 as the input and buffer 1 as the output to SS, and the factor z is
 * ignored.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 *
 * Return the bitwise complement of the operand.
 *
 * @number X1 (...,xi,...)
 * @output X1 (...,~X1,...)
 */
public final class BitNot extends Operator implements Constants
{
    public BitNot(){}
    public BitNot(int n){ super(n); }
    public BitNot(double c){ super(c); }
    public BitNot(int n, double c){ super(n, c); }

    public final int validate(char dtype, int stackLen, int mode)
    {
        switch(mode)
        {
          case 17: return stackLen;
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
        case 17:
            SS(stacks[0], stacks[1], start);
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
            SS(stacks[0], stacks[1], start);
            break;
        default:
            return -1;
        }
        return start;
    }

    /**
     * For an int x, ~x equals -x-1, so 5.9 truncates to 5 and becomes -6, and -0.5 truncates to 0
     * and becomes -1.
     */
    public static final void SS(final double[]x1, final double[] output, int n)
    {
        for(int i=0; i<n; i++)
            output[i] = ~((int)x1[i]);
    }

    public final int process(float[][]stacks, int start, int mode)
    {
        switch(mode)
        {
        case 17:
            SS(stacks[0], stacks[1], start);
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
            SS(stacks[0], stacks[1], start);
            break;
        default:
            return -1;
        }
        return start;
    }

    /**
     * Same truncation as the double form, with the int result widened to float.
     */
    public static final void SS(final float[]x1, final float[] output, int n)
    {
        for(int i=0; i<n; i++)
            output[i] = ~((int)x1[i]);
    }

    public final int process(int[][]iStacks, int start, int mode)
    {
        switch(mode)
        {
        case 17:
            SS(iStacks[0], iStacks[1], start);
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
            SS(iStacks[0], iStacks[1], start);
            break;
        default:
            return -1;
        }
        return start;
    }

    /**
     * For int buffers the complement is exact, so applying it twice gives back the input.
     */
    public static final void SS(final int[]x1, final int[] output, int n)
    {
        for(int i=0; i<n; i++)
            output[i] = ~x1[i];
    }

    public int getInputs(){ return 1; } /* Number inputs per result */
    public int getOutputs(){ return 1; } /* Number outputs per result */
}
