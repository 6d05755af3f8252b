package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * <code>Magnitude</code> - Vector or complex magnitude operator.
 */
public final class Magnitude extends Operator implements Constants
{
  /**
   * Constructor
   */
  public Magnitude()
  {
    super();
  }

  /**
   * Constructor
   *
   * @param  samplesize  The default number of samples that the operator
   *                     should accept on each invocation.
   */
  public Magnitude(int samplesize)
  {
    super(samplesize);
  }

  /**
   * Constructor
   *
   * @param  frequency  The sample frequency that the operator should
   *                    accept on each invocation.
   */
  public Magnitude(double frequency)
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
  public Magnitude(int samplesize, double frequency)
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
    // The accepted codes must match the process switches. Anything else returns -1, and an
    // accepted code passes the requested sample size back unchanged.
    switch (operation)
    {
      case 19:  return samplesize;
      case 18:  return samplesize;
      case 17:  return samplesize;
      default:  return -1;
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
    // data[0] is the input and data[1] the output. Code 19 reads three input values per output, 18
    // reads two and 17 one, so data[0] needs that multiple of length values. The return is length
    // itself, or -1 with no data touched.
    switch (type)
    {
      case 19:  VS(data[0], data[1], length);   return length;
      case 18:  CS(data[0], data[1], length);   return length;
      case 17:  SS(data[0], data[1], length);   return length;
      default:  return -1;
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
    // Same dispatch and array sizes as the form without a rate.
    switch (type)
    {
      case 19:  VS(data[0], data[1], length);   return length;
      case 18:  CS(data[0], data[1], length);   return length;
      case 17:  SS(data[0], data[1], length);   return length;
      default:  return -1;
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  |input|
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void SS(double[] in, double[] out, int count)
  {
    // Math.abs keeps NaN as NaN and turns -0.0 into 0.0. A count of zero or less writes nothing.
    for (int it=0; it < count; it++)
    {
      out[it] =  Math.abs(in[it]);
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  sqrt((input1 ^ 2) + (input2 ^ 2))
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void CS(double[] in, double[] out, int count)
  {
    // Output it is the root of in[2*it] squared plus in[2*it+1] squared. For the pair 3, 4 the
    // result is 5. Input slot k is read at step k/2, never after it is overwritten, so in and out
    // may be the same array.
    for (int ii=0, it=0; it < count; it++, ii+=2)
    {
      out[it] =  Math.sqrt((in[ii] * in[ii]) + (in[ii+1] * in[ii+1]));
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  sqrt((input1 ^ 2) + (input2 ^ 2) + (input3 ^ 2))
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void VS(double[] in, double[] out, int count)
  {
    // Output it uses in[3*it] through in[3*it+2]. For the triple 1, 2, 2 the result is sqrt(9) =
    // 3. The input needs 3*count values, and in-place use is allowed as in the pair case.
    for (int ii=0, it=0; it < count; it++, ii+=3)
    {
      out[it] =  Math.sqrt((in[ii] * in[ii]) + (in[ii+1] * in[ii+1]) + (in[ii+2] * in[ii+2]));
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
      case 19:  VS(data[0], data[1], length);   return length;
      case 18:  CS(data[0], data[1], length);   return length;
      case 17:  SS(data[0], data[1], length);   return length;
      default:  return -1;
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
      case 19:  VS(data[0], data[1], length);   return length;
      case 18:  CS(data[0], data[1], length);   return length;
      case 17:  SS(data[0], data[1], length);   return length;
      default:  return -1;
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  |input|
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void SS(float[] in, float[] out, int count)
  {
    for (int it=0; it < count; it++)
    {
      // Math.abs on float keeps NaN and clears the sign of -0.0f.
      out[it] =  Math.abs(in[it]);
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  sqrt((input1 ^ 2) + (input2 ^ 2))
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void CS(float[] in, float[] out, int count)
  {
    for (int ii=0, it=0; it < count; it++, ii+=2)
    {
      // Squares and their sum are formed in float and are widened to double only for Math.sqrt,
      // then narrowed back. Precision already lost in the float sum is not regained.
      out[it] =  (float)Math.sqrt((in[ii] * in[ii]) + (in[ii+1] * in[ii+1]));
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  sqrt((input1 ^ 2) + (input2 ^ 2) + (input3 ^ 2))
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void VS(float[] in, float[] out, int count)
  {
    for (int ii=0, it=0; it < count; it++, ii+=3)
    {
      // As in the pair case, the sum is a float before the square root, so values larger in size
      // than about 1.8e19 give Infinity.
      out[it] =  (float)Math.sqrt((in[ii] * in[ii]) + (in[ii+1] * in[ii+1]) + (in[ii+2] * in[ii+2]));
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
      case 19:  VS(data[0], data[1], length);   return length;
      case 18:  CS(data[0], data[1], length);   return length;
      case 17:  SS(data[0], data[1], length);   return length;
      default:  return -1;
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
      case 19:  VS(data[0], data[1], length);   return length;
      case 18:  CS(data[0], data[1], length);   return length;
      case 17:  SS(data[0], data[1], length);   return length;
      default:  return -1;
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  |input|
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void SS(int[] in, int[] out, int count)
  {
    for (int it=0; it < count; it++)
    {
      // Math.abs(Integer.MIN_VALUE) returns Integer.MIN_VALUE itself, because +2147483648 does not
      // fit in an int.
      out[it] =  Math.abs(in[it]);
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  sqrt((input1 ^ 2) + (input2 ^ 2))
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void CS(int[] in, int[] out, int count)
  {
    for (int ii=0, it=0; it < count; it++, ii+=2)
    {
      // The int sum is widened to double for Math.sqrt, and the cast truncates toward zero. The
      // pair 2, 3 gives sqrt(13) = 3.605 and stores 3, while 3, 4 gives exactly 5. The int sum
      // wraps on overflow before it is widened.
      out[it] =  (int)Math.sqrt((in[ii] * in[ii]) + (in[ii+1] * in[ii+1]));
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  sqrt((input1 ^ 2) + (input2 ^ 2) + (input3 ^ 2))
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void VS(int[] in, int[] out, int count)
  {
    for (int ii=0, it=0; it < count; it++, ii+=3)
    {
      // The triple 1, 1, 1 gives sqrt(3) = 1.73 and stores 1. Each square and the sum are int and
      // wrap on overflow before widening.
      out[it] =  (int)Math.sqrt((in[ii] * in[ii]) + (in[ii+1] * in[ii+1]) + (in[ii+2] * in[ii+2]));
    }
  }

  /**
   * Get the number of input arguments for processing.
   *
   * @return  The number of input arguments required for the operation.
   */
  public int getInputs()
  {
    // One input array per call, even when each output draws on several interleaved values.
    return 1;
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
