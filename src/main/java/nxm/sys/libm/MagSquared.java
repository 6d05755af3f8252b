package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * <code>MagSquared</code> - Vector or complex magnitude squared operator.
 */
public final class MagSquared extends Operator implements Constants
{
  /**
   * Constructor
   */
  public MagSquared()
  {
    super();
  }

  /**
   * Constructor
   *
   * @param  samplesize  The default number of samples that the operator
   *                     should accept on each invocation.
   */
  public MagSquared(int samplesize)
  {
    super(samplesize);
  }

  /**
   * Constructor
   *
   * @param  frequency  The sample frequency that the operator should
   *                    accept on each invocation.
   */
  public MagSquared(double frequency)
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
  public MagSquared(int samplesize, double frequency)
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
    // The codes accepted here must be exactly the codes the process methods handle. Any other code
    // returns -1, and an accepted code passes the requested sample size back unchanged.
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
    // reads two and 17 reads one, so data[0] must hold that many times length values. The return
    // is length itself, and codes outside these three return -1 without touching either array.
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
    // Same dispatch and the same array sizes as the form without a rate.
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
   *   output =  input ^ 2
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void SS(double[] in, double[] out, int count)
  {
    // A count of zero or less writes nothing. in and out may be the same array, since each slot is
    // read before it is written.
    for (int it=0; it < count; it++)
    {
      out[it] =  in[it] * in[it];
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  (input1 ^ 2) + (input2 ^ 2)
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void CS(double[] in, double[] out, int count)
  {
    // ii steps through the input two at a time while it steps through the output one at a time.
    // Output it therefore comes from in[2*it] and in[2*it+1]. For count 3 the input must hold at
    // least 6 values, and in[4] and in[5] feed out[2].
    for (int ii=0, it=0; it < count; it++, ii+=2)
    {
      // The right side is read before out[it] is stored, and input slot k is read at step k/2,
      // never after step k. This lets the output overwrite the input array in place.
      out[it] =  (in[ii] * in[ii]) + (in[ii+1] * in[ii+1]);
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  (input1 ^ 2) + (input2 ^ 2) + (input3 ^ 2)
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void VS(double[] in, double[] out, int count)
  {
    // Output it comes from in[3*it] through in[3*it+2]. With count 2, out[1] sums the squares of
    // in[3], in[4] and in[5], so the input needs 3*count values.
    for (int ii=0, it=0; it < count; it++, ii+=3)
    {
      // Input slot k is read at step k/3, no later than step k, so passing the same array as in
      // and out still gives correct results.
      out[it] =  (in[ii] * in[ii]) + (in[ii+1] * in[ii+1]) + (in[ii+2] * in[ii+2]);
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
   *   output =  input ^ 2
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void SS(float[] in, float[] out, int count)
  {
    // Products are formed in float, so any value larger in size than about 1.8e19 squares to
    // Infinity.
    for (int it=0; it < count; it++)
    {
      out[it] =  in[it] * in[it];
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  (input1 ^ 2) + (input2 ^ 2)
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void CS(float[] in, float[] out, int count)
  {
    // Same stride-2 layout and in-place rule as the double version.
    for (int ii=0, it=0; it < count; it++, ii+=2)
    {
      out[it] =  (in[ii] * in[ii]) + (in[ii+1] * in[ii+1]);
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  (input1 ^ 2) + (input2 ^ 2) + (input3 ^ 2)
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void VS(float[] in, float[] out, int count)
  {
    // Same stride-3 layout and in-place rule as the double version.
    for (int ii=0, it=0; it < count; it++, ii+=3)
    {
      out[it] =  (in[ii] * in[ii]) + (in[ii+1] * in[ii+1]) + (in[ii+2] * in[ii+2]);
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
   *   output =  input ^ 2
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void SS(int[] in, int[] out, int count)
  {
    // int squares wrap on overflow. 46341 * 46341 exceeds Integer.MAX_VALUE and stores a negative
    // number.
    for (int it=0; it < count; it++)
    {
      out[it] =  in[it] * in[it];
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  (input1 ^ 2) + (input2 ^ 2)
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void CS(int[] in, int[] out, int count)
  {
    // Each square and the sum wrap independently. With both components at 40000 each square fits,
    // but the sum 3200000000 does not fit in an int.
    for (int ii=0, it=0; it < count; it++, ii+=2)
    {
      out[it] =  (in[ii] * in[ii]) + (in[ii+1] * in[ii+1]);
    }
  }

  /**
   * Perform the processing on the data.
   *   output =  (input1 ^ 2) + (input2 ^ 2) + (input3 ^ 2)
   *
   * @param  in     Input data.
   * @param  out    Output data.
   * @param  count  The number of samples to process.
   */
  public static final void VS(int[] in, int[] out, int count)
  {
    for (int ii=0, it=0; it < count; it++, ii+=3)
    {
      out[it] =  (in[ii] * in[ii]) + (in[ii+1] * in[ii+1]) + (in[ii+2] * in[ii+2]);
    }
  }

  /**
   * Get the number of input arguments for processing.
   *
   * @return  The number of input arguments required for the operation.
   */
  public int getInputs()
  {
    // One input array per call, even though each output may draw on two or three interleaved
    // values from it.
    return 1;
  }

  /**
   * Get the number of output results from the operation.
   *
   * @return  The number of output results created by the operation.
   */
  public int getOutputs()
  {
    // One output array per call, holding one value per sample or group.
    return 1;
  }
}
