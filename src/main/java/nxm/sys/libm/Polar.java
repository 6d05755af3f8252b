package nxm.sys.libm;

import nxm.sys.inc.Constants;

//===============================================================================
/**
 * Operator object for computing the polar form of a complex number. The input
 * and output is organized as follows:
 * <ul>
 * <li><i>input</i> : interleaved real/imaginary input pairs.
 * <li><i>output</i> : interleaved magnitude/phase output pairs.
 * </ul>
 * The input/output may refer to the same data array.
 */
public final class Polar extends Operator implements Constants

{
// ==================================================================== public --


/** Instantiate an {@code Polar} operator.
*/
//-------------------------------------------------------------------------------
public Polar()

{
    super();
}


/** Instantiate an {@code Polar} operator.

    @param flags operator flags.
*/
//-------------------------------------------------------------------------------
public Polar( int flags )

{
    super(flags);
}


/** Instantiate an {@code Polar} operator with a units scale. Straight phase
    data is in Radians.  Applying a scale value of {@code 180/PI}
    converts the phase data output to Degrees.

    @param scale conversion scale for phase results.
*/
//-------------------------------------------------------------------------------
public Polar( double scale )

{
    super(scale);
}


/** Instantiate an {@code Polar} operator with a units scale. Straight phase
    data is in Radians.  Applying a scale value of {@code 180/PI}
    converts the phase data output to Degrees.

    @param flags        operator flags.
    @param scale        conversion scale for phase results.
*/
//-------------------------------------------------------------------------------
public Polar( int flags, double scale )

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
        // Polar accepts only polarity 34. Any other polarity returns -1.
        case 34:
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
        case 34:
            CC(op[0],op[1],range,scale);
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
public final int process( double[][] op, int range, int polarity, double scale )

{
    int rc;

    switch (polarity)
    {
        case 34:
            CC(op[0],op[1],range,scale);
            rc = range;
            break;

        default:
            rc = -1;
    }

    return (rc);
}


/** Converts interleaved complex pairs to magnitude and scaled phase pairs.
*/
//-------------------------------------------------------------------------------
static public final void CC( double[] input, double[] output, int range,
                             double scale )

{
    // Input and output both hold 2*range values, and each pair is rewritten in place of its own
    // slot.
    int j = 0;

    for (int i = 0; i < range; i++)
    {
        // The magnitude is held in a local variable because output[j] may be input[j]. Writing it
        // first would corrupt the atan2 that follows when the arrays are the same.
        double mag = Math.sqrt(input[j]*input[j] + input[j + 1]*input[j + 1]);

        // The phase slot is written before the magnitude slot. Both input values have already been
        // read at this point, so in-place use stays correct.
        output[j + 1] = scale*Math.atan2(input[j + 1],input[j]);
        output[j] = mag;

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
        case 34:
            CC(op[0],op[1],range,scale);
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
        case 34:
            CC(op[0],op[1],range,scale);
            rc = range;
            break;

        default:
            rc = -1;
    }

    return (rc);
}


/** Converts interleaved complex pairs to magnitude and scaled phase pairs.
*/
//-------------------------------------------------------------------------------
static public final void CC( float[] input, float[] output, int range,
                             double scale )

{
    int j = 0;

    for (int i = 0; i < range; i++)
    {
        // The float products are squared in float before the sqrt, so very large components can
        // overflow to infinity.
        float mag = (float)Math.sqrt(input[j]*input[j] + input[j + 1]*input[j + 1]);

        output[j + 1] = (float)(scale*Math.atan2(input[j + 1],input[j]));
        output[j] = mag;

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
        case 34:
            CC(op[0],op[1],range,scale);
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
        case 34:
            CC(op[0],op[1],range,scale);
            rc = range;
            break;

        default:
            rc = -1;
    }

    return (rc);
}


/** Converts interleaved complex pairs to magnitude and scaled phase pairs.
*/
//-------------------------------------------------------------------------------
static public final void CC( int[] input, int[] output, int range,
                             double scale )

{
    int j = 0;

    for (int i = 0; i < range; i++)
    {
        // The squares are formed in int arithmetic before the widening to double for sqrt, and the
        // result is truncated. For 3+4i this gives 5.
        int mag = (int)Math.sqrt(input[j]*input[j] + input[j + 1]*input[j + 1]);

        // Truncation applies here too, so the unscaled phase takes only the integer values -3 to
        // 3.
        output[j + 1] = (int)(scale*Math.atan2(input[j + 1],input[j]));
        output[j] = mag;

        j += 2;
    }
}


//-------------------------------------------------------------------------------
@Override
public int getInputs()

{
    // One interleaved complex buffer goes in and one interleaved magnitude/phase buffer comes out.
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
