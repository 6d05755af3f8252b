package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * <code>Modulo</code> - Vector or scalar modulo operator.
 */
public final class Modulo extends Operator implements Constants
{
  /**
   * Constructor
   */
  public Modulo()
  {
    super();
  }

  /**
   * Constructor
   *
   * @param  samplesize  The default number of samples that the operator
   *                     should accept on each invocation.
   */
  public Modulo(int samplesize)
  {
    super(samplesize);
  }

  /**
   * Constructor
   *
   * @param  frequency  The sample frequency that the operator should
   *                    accept on each invocation.
   */
  public Modulo(double frequency)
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
  public Modulo(int samplesize, double frequency)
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
    // data[0] holds the dividends, data[1] the divisors and data[2] the output. The return is
    // length itself, or -1 with nothing written.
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
   *   out =  ain % bin
   *
   * @param  ain    Input data.
   * @param  bin    Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void SSS(double[] ain, double[] bin, double[] out, int count)
  {
    // A length-1 input acts as a scalar for every sample, and bin is tested first. With bin = {3}
    // and ain = {7, -7, 8} the output is 1, -1, 2.
    if ( bin.length == 1 )
    {
      for (int it = 0; it < count; it++)
      {
        // Java % on doubles keeps the sign of the dividend, so -7.5 % 2 = -1.5. A zero divisor
        // yields NaN rather than an exception.
        out[it] = ain[it] % bin[0 ];
      }
    }
    else if ( ain.length == 1 )
    {
      for (int it = 0; it < count; it++)
      {
        // Here ain is the scalar. ain = {10} with bin = {3, 4, 6} gives 1, 2, 4.
        out[it] = ain[0 ] % bin[it];
      }
    }
    else
    {
      // In element-wise mode both inputs need at least count values.
      for (int it = 0; it < count; it++)
      {
        out[it] = ain[it] % bin[it];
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
   *   out =  ain % bin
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
        // For floats, a zero divisor or an infinite dividend yields NaN. An infinite divisor
        // returns the dividend unchanged, so 5 % Infinity = 5.
        out[it] = ain[it] % bin[0 ];
      }
    }
    else if ( ain.length == 1 )
    {
      for (int it = 0; it < count; it++)
      {
        out[it] = ain[0 ] % bin[it];
      }
    }
    else
    {
      for (int it = 0; it < count; it++)
      {
        out[it] = ain[it] % bin[it];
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
   *   out =  ain % bin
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
        // Integer % throws ArithmeticException when the divisor is 0. Samples before the failing
        // one have already been written.
        out[it] = ain[it] % bin[0 ];
      }
    }
    else if ( ain.length == 1 )
    {
      for (int it = 0; it < count; it++)
      {
        out[it] = ain[0 ] % bin[it];
      }
    }
    else
    {
      for (int it = 0; it < count; it++)
      {
        // The sign of an int result follows the dividend, so -7 % 3 = -1 and 7 % -3 = 1.
        // Integer.MIN_VALUE % -1 gives 0 without overflow.
        out[it] = ain[it] % bin[it];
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
    // Two input arrays, dividend first and divisor second. Either may be a length-1 scalar.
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
