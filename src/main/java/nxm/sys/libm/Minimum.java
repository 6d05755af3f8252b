package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * <code>Minimum</code> - Vector or scalar minimum operator.
 */
public final class Minimum extends Operator implements Constants
{
  /**
   * Constructor
   */
  public Minimum()
  {
    super();
  }

  /**
   * Constructor
   *
   * @param  samplesize  The default number of samples that the operator
   *                     should accept on each invocation.
   */
  public Minimum(int samplesize)
  {
    super(samplesize);
  }

  /**
   * Constructor
   *
   * @param  frequency  The sample frequency that the operator should
   *                    accept on each invocation.
   */
  public Minimum(double frequency)
  {
    super(frequency);
  }

  /**
   * Constructor
   *
   * @param  samplesize  The default number of samples that the operator
   *                     should accept on each invocation.
   * @param  frequency   The sample frequency that the operator should
   *                     accept on each invocation.
   */
  public Minimum(int samplesize, double frequency)
  {
    super(samplesize, frequency);
  }

  /**
   * Validate that the operator can perform the requested processing
   * and return the number of samples to be processed per invocation.
   *
   * @param  precision  The precision that the operation should be
   *                    performed with.
   * @param  samplesize The default number of samples that should be
   *                    processed.
   * @param  operation  The type of processing to be performed.
   *
   * @return  The actual sample size or a negative result if the
   *          requested validation is not possible.
   */
  public final int validate(char precision, int samplesize, int operation)
  {
    // Only code 273 is accepted, matching the process switches. Anything else returns -1, and code
    // 273 passes the requested sample size back unchanged.
    switch (operation)
    {
      case 273:  return samplesize;
      default:   return -1;
    }
  }

  /**
   * Perform the operation on the requested samples.
   *
   * @param   data    Array of references to the data to be processed.
   * @param   length  The number of samples to process
   * @param   type    The type of processing required.
   *
   * @return  The number of samples actually processed, or a negative
   *          result if the requested processing is not performed.
   */
  public final int process(double[][] data, int length, int type)
  {
    // data[0] and data[1] are the two inputs and data[2] the output. The return is length itself,
    // or -1 with nothing written.
    switch (type)
    {
      case 273:  SSS(data[0], data[1], data[2], length);   return length;
      default:   return -1;
    }
  }

  /**
   * Perform the operation on the requested samples.
   *
   * @param   data    Array of references to the data to be processed.
   * @param   length  The number of samples to process
   * @param   type    The type of processing required.
   * @param   fps     The samples per second to be processed.
   *
   * @return  The number of samples actually processed, or a negative
   *          result if the requested processing is not performed.
   */
  public final int process(double[][] data, int length, int type, double fps)
  {
    // Same dispatch and array roles as the form without a rate.
    switch (type)
    {
      case 273:  SSS(data[0], data[1], data[2], length);   return length;
      default:   return -1;
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  Min(input1, input2)
   *
   * @param  ain    Input data.
   * @param  bin    Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void SSS(double[] ain, double[] bin, double[] out, int count)
  {
    // The mode is chosen by array length, not by count. An input of length 1 acts as a scalar
    // applied to every output sample. bin is tested first, so when both inputs have length 1 this
    // branch runs.
    if ( bin.length == 1 )
    {
      for (int it = 0; it < count; it++)
      {
        // For doubles, Math.min returns NaN if either value is NaN, and it ranks -0.0 below 0.0.
        out[it] =  Math.min(ain[it], bin[0 ] );
      }
    }
    else if ( ain.length == 1 )
    {
      // Here ain is the scalar. ain = {5} with bin = {1, 7, 3} gives 1, 5, 1.
      for (int it = 0; it < count; it++)
      {
        out[it] =  Math.min(ain[0 ], bin[it] );
      }
    }
    else
    {
      // In element-wise mode both inputs need at least count values. The result goes to a third
      // array, so neither input changes unless it is also passed as the output.
      for (int it = 0; it < count; it++)
      {
        out[it] =  Math.min(ain[it], bin[it] );
      }
    }
  }

  /**
   * Perform the operation on the requested samples.
   *
   * @param   data    Array of references to the data to be processed.
   * @param   length  The number of samples to process
   * @param   type    The type of processing required.
   *
   * @return  The number of samples actually processed, or a negative
   *          result if the requested processing is not performed.
   */
  public final int process(float[][] data, int length, int type)
  {
    switch (type)
    {
      case 273:  SSS(data[0], data[1], data[2], length);   return length;
      default:   return -1;
    }
  }

  /**
   * Perform the operation on the requested samples.
   *
   * @param   data    Array of references to the data to be processed.
   * @param   length  The number of samples to process
   * @param   type    The type of processing required.
   * @param   fps     The samples per second to be processed.
   *
   * @return  The number of samples actually processed, or a negative
   *          result if the requested processing is not performed.
   */
  public final int process(float[][] data, int length, int type, double fps)
  {
    switch (type)
    {
      case 273:  SSS(data[0], data[1], data[2], length);   return length;
      default:   return -1;
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  Min(input1, input2)
   *
   * @param  ain    Input data.
   * @param  bin    Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void SSS(float[] ain, float[] bin, float[] out, int count)
  {
    if ( bin.length == 1 )
    {
      for (int it = 0; it < count; it++)
      {
        // Same scalar rules as the double version. Math.min on float also propagates NaN and ranks
        // -0.0f below 0.0f.
        out[it] =  Math.min(ain[it], bin[0 ] );
      }
    }
    else if ( ain.length == 1 )
    {
      for (int it = 0; it < count; it++)
      {
        out[it] =  Math.min(ain[0 ], bin[it] );
      }
    }
    else
    {
      for (int it = 0; it < count; it++)
      {
        out[it] =  Math.min(ain[it], bin[it] );
      }
    }
  }

  /**
   * Perform the operation on the requested samples.
   *
   * @param   data    Array of references to the data to be processed.
   * @param   length  The number of samples to process
   * @param   type    The type of processing required.
   *
   * @return  The number of samples actually processed, or a negative
   *          result if the requested processing is not performed.
   */
  public final int process(int[][] data, int length, int type)
  {
    switch (type)
    {
      case 273:  SSS(data[0], data[1], data[2], length);   return length;
      default:   return -1;
    }
  }

  /**
   * Perform the operation on the requested samples.
   *
   * @param   data    Array of references to the data to be processed.
   * @param   length  The number of samples to process
   * @param   type    The type of processing required.
   * @param   fps     The samples per second to be processed.
   *
   * @return  The number of samples actually processed, or a negative
   *          result if the requested processing is not performed.
   */
  public final int process(int[][] data, int length, int type, double fps)
  {
    switch (type)
    {
      case 273:  SSS(data[0], data[1], data[2], length);   return length;
      default:   return -1;
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  Min(input1, input2)
   *
   * @param  ain    Input data.
   * @param  bin    Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void SSS(int[] ain, int[] bin, int[] out, int count)
  {
    if ( bin.length == 1 )
    {
      for (int it = 0; it < count; it++)
      {
        // int comparison is exact, so no value can overflow or round here.
        out[it] =  Math.min(ain[it], bin[0 ] );
      }
    }
    else if ( ain.length == 1 )
    {
      for (int it = 0; it < count; it++)
      {
        out[it] =  Math.min(ain[0 ], bin[it] );
      }
    }
    else
    {
      for (int it = 0; it < count; it++)
      {
        out[it] =  Math.min(ain[it], bin[it] );
      }
    }
  }

  /**
   * Get the number of input arguments for processing.
   *
   * @return  The number of input arguments required for the operation.
   */
  public int getInputs()
  {
    // Two input arrays, either of which may be a length-1 scalar.
    return 2;
  }

  /**
   * Get the number of output results from the operation.
   *
   * @return  The number of output results created by the operation.
   */
  public int getOutputs()
  {
    // One output array per call.
    return 1;
  }
}
