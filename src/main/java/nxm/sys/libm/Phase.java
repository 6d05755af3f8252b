package nxm.sys.libm;

import nxm.sys.inc.Constants;

//===============================================================================
/**
 * Operator object for computing phase. The input and output is organized as
 * follows:
 * <ul>
 * <li><i>input</i> : interleaved real/imaginary input pairs.
 * <li><i>phase</i> : phase output.
 * </ul>
 * The input/output may refer to the same data array.
 */
public final class Phase extends Operator implements Constants

{
// ==================================================================== public --


/** Instantiate an {@code Phase} operator.
*/
//-------------------------------------------------------------------------------
public Phase()

{
    super();
}


/** Instantiate an {@code Phase} operator.

    @param flags operator flags.
*/
//-------------------------------------------------------------------------------
public Phase( int flags )

{
    super(flags);
}


/** Instantiate an {@code Phase} operator with a units scale. Straight phase
    data is in Radians.  Applying a scale value of {@code 180/PI}
    converts the phase data output to Degrees.

    @param scale conversion scale for results.
*/
//-------------------------------------------------------------------------------
public Phase( double scale )

{
    super(scale);
}


/** Instantiate an {@code Phase} operator with a units scale. Straight phase
    data is in Radians.  Applying a scale value of {@code 180/PI}
    converts the phase data output to Degrees.

    @param flags        operator flags.
    @param scale        conversion scale for results.
*/
//-------------------------------------------------------------------------------
public Phase( int flags, double scale )

{
    super(flags,scale);
}


/** {@inheritDoc}
*/
//-------------------------------------------------------------------------------
@Override
public final int validate( char mode, int range, int polarity )

{
    int rc;

    switch (polarity)
    {
        // Phase accepts only polarity 18. Any other polarity returns -1, the same failure code
        // that process returns.
        case 18:
            rc = range;
            break;

        default:
            rc = -1;
    }

    return (rc);
}


/** {@inheritDoc}
*/
//-------------------------------------------------------------------------------
@Override
public final int process( double[][] op, int range, int polarity )

{
    int rc;

    switch (polarity)
    {
        case 18:
            // The overloads without a scale argument use the scale field set by the constructor;
            // the default constructor leaves that scale to the parent class.
            CS(op[0],op[1],range,scale);
            rc = range;
            break;

        default:
            rc = -1;
    }

    return (rc);
}


/** {@inheritDoc}
*/
//-------------------------------------------------------------------------------
@Override
public final int process( double[][] op, int range, int polarity,
                          double scale )

{
    int rc;

    switch (polarity)
    {
        case 18:
            CS(op[0],op[1],range,scale);
            rc = range;
            break;

        default:
            rc = -1;
    }

    return (rc);
}


/** Computes the scaled phase of each interleaved complex input pair.
*/
//-------------------------------------------------------------------------------
static public final void CS( double[] input, double[] phase,
                             int range, double scale )

{
    // j steps two per output, so input must hold at least 2*range values and phase at least range
    // values.
    int j = 0;

    for (int i = 0; i < range; i++)
    {
        // Output i reads input 2i and 2i+1, which are never behind i. This is why one array can
        // serve as both input and output: no pair is overwritten before it is read.
        phase[i] = scale*Math.atan2(input[j + 1],input[j]);
        j += 2;
    }
}


/** {@inheritDoc}
*/
//-------------------------------------------------------------------------------
@Override
public final int process( float[][] op, int range, int polarity )

{
    int rc;

    switch (polarity)
    {
        case 18:
            CS(op[0],op[1],range,scale);
            rc = range;
            break;

        default:
            rc = -1;
    }

    return (rc);
}


/** {@inheritDoc}
*/
//-------------------------------------------------------------------------------
@Override
public final int process( float[][] op, int range, int polarity, double scale )

{
    int rc;

    switch (polarity)
    {
        case 18:
            CS(op[0],op[1],range,scale);
            rc = range;
            break;

        default:
            rc = -1;
    }

    return (rc);
}


/** Computes the scaled phase of each interleaved complex input pair.
*/
//-------------------------------------------------------------------------------
static public final void CS( float[] input, float[] phase,
                             int range, double scale )

{
    int j = 0;

    for (int i = 0; i < range; i++)
    {
        // The product is computed in double and narrowed to float only once per sample, on the
        // store.
        phase[i] = (float)(scale*Math.atan2(input[j + 1],input[j]));
        j += 2;
    }
}


/** {@inheritDoc}
*/
//-------------------------------------------------------------------------------
@Override
public final int process( int[][] op, int range, int polarity )

{
    int rc;

    switch (polarity)
    {
        case 18:
            CS(op[0],op[1],range,scale);
            rc = range;
            break;

        default:
            rc = -1;
    }

    return (rc);
}


/** {@inheritDoc}
*/
//-------------------------------------------------------------------------------
@Override
public final int process( int[][] op, int range, int polarity, double scale )

{
    int rc;

    switch (polarity)
    {
        case 18:
            CS(op[0],op[1],range,scale);
            rc = range;
            break;

        default:
            rc = -1;
    }

    return (rc);
}


/** Computes the scaled phase of each interleaved complex input pair.
*/
//-------------------------------------------------------------------------------
static public final void CS( int[] input, int[] phase,
                             int range, double scale )

{
    int j = 0;

    for (int i = 0; i < range; i++)
    {
        // The cast truncates toward zero, so with scale 1 a phase of 2.9 radians stores 2. A
        // larger scale, such as 180/PI for degrees, keeps more resolution.
        phase[i] = (int)(scale*Math.atan2(input[j + 1],input[j]));
        j += 2;
    }
}


//-------------------------------------------------------------------------------
@Override
public int getInputs()

{
    // Both input and output count as one interleaved buffer.
    return (1);
}


//-------------------------------------------------------------------------------
@Override
public int getOutputs()

{
    return (1);
}


//===============================================================================
}
