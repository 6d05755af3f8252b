/*
 * Interleaves two scalar streams into one output buffer of pairs, putting each value from a in an
 * even slot and the matching value from b in the following odd slot. The only accepted opcode is
 * SSC, whose packing marks the first two buffers as scalar and the third as complex, and validate
 * and all process overloads return NOSUPPORT otherwise. Each process overload forwards buffers[0]
 * and buffers[1] as the two sources and buffers[2] as the destination to the static SSC kernel for
 * its element type. Because every input element yields two output slots, the output must hold at
 * least 2*length values.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Mux extends Operator implements Constants
{
	public Mux() {super();}
	public Mux(int flags) {super(flags);}
	public Mux(double scale) {super(scale);}
	public Mux(int flags, double scale) {super(flags, scale);}
 	/**
 	 * For SSC the count returned is length, measured in output pairs rather than array slots.
 	 */
 	public final int validate(char accuracy, int length, int opcode)
	{
	    switch (opcode)
	    {
			case SSC: return length; 
  			default: return NOSUPPORT; 
		}
 	}
	public final int process(double[][] buffers, int length, int opcode)
	{
	    switch (opcode)
	    {
			case SSC: 
					SSC(buffers[0], buffers[1], buffers[2], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
	public final int process(double[][] buffers, int length, int opcode, double scale)
	{
	    switch (opcode)
	    {
			case SSC: 
					SSC(buffers[0], buffers[1], buffers[2], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}

	/**
	 * i_d indexes the sources and i_s=2*i_d the destination, so element i_d fills c[2*i_d] and
	 * c[2*i_d+1]. A length-1 operand is repeated: a={1,2}, b={9}, len=2 gives c={1,9,2,9}.
	 */
	public final static void SSC(double a[], double b[], double c[], int len)
    {
		int len_b = b.length;
		int len_a = a.length;
		int i_d, i_s;
    	// b is tested first, so if both arrays have length 1 this branch still reads a[i_d] for
    	// every i_d below len.
    	if (len_b == 1)
    		for (i_d = 0, i_s = 0; i_d < len; i_d += 1, i_s += 2)
    		{
	    		c[i_s + 0] = a[i_d];
	    		c[i_s + 1] = b[0];
    		}
    	else if (len_a == 1)
    		for (i_d = 0, i_s = 0; i_d < len; i_d += 1, i_s += 2)
    		{
	    		c[i_s + 0] = a[0];
	    		c[i_s + 1] = b[i_d];
    		}
    	else
    		for (i_d = 0, i_s = 0; i_d < len; i_d += 1, i_s += 2)
    		{
	    		c[i_s + 0] = a[i_d];
	    		c[i_s + 1] = b[i_d];
    		}
    }
	public final int process(float[][] buffers, int length, int opcode)
	{
	    switch (opcode)
	    {
			case SSC: 
					SSC(buffers[0], buffers[1], buffers[2], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
	public final int process(float[][] buffers, int length, int opcode, double scale)
	{
	    switch (opcode)
	    {
			case SSC: 
					SSC(buffers[0], buffers[1], buffers[2], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}

	/**
	 * Float form of the interleave with identical indexing and broadcasting.
	 */
	public final static void SSC(float a[], float b[], float c[], int len)
    {
		int len_b = b.length;
		int len_a = a.length;
		int i_d, i_s;
    	if (len_b == 1)
    		for (i_d = 0, i_s = 0; i_d < len; i_d += 1, i_s += 2)
    		{
	    		c[i_s + 0] = a[i_d];
	    		c[i_s + 1] = b[0];
    		}
    	else if (len_a == 1)
    		for (i_d = 0, i_s = 0; i_d < len; i_d += 1, i_s += 2)
    		{
	    		c[i_s + 0] = a[0];
	    		c[i_s + 1] = b[i_d];
    		}
    	else
    		for (i_d = 0, i_s = 0; i_d < len; i_d += 1, i_s += 2)
    		{
	    		c[i_s + 0] = a[i_d];
	    		c[i_s + 1] = b[i_d];
    		}
    }
	public final int process(int[][] buffers, int length, int opcode)
	{
	    switch (opcode)
	    {
			case SSC: 
					SSC(buffers[0], buffers[1], buffers[2], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
	public final int process(int[][] buffers, int length, int opcode, double scale)
	{
	    switch (opcode)
	    {
			case SSC: 
					SSC(buffers[0], buffers[1], buffers[2], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}

	/**
	 * Int form of the interleave with identical indexing and broadcasting.
	 */
	public final static void SSC(int a[], int b[], int c[], int len)
    {
		int len_b = b.length;
		int len_a = a.length;
		int i_d, i_s;
    	if (len_b == 1)
    		for (i_d = 0, i_s = 0; i_d < len; i_d += 1, i_s += 2)
    		{
	    		c[i_s + 0] = a[i_d];
	    		c[i_s + 1] = b[0];
    		}
    	else if (len_a == 1)
    		for (i_d = 0, i_s = 0; i_d < len; i_d += 1, i_s += 2)
    		{
	    		c[i_s + 0] = a[0];
	    		c[i_s + 1] = b[i_d];
    		}
    	else
    		for (i_d = 0, i_s = 0; i_d < len; i_d += 1, i_s += 2)
    		{
	    		c[i_s + 0] = a[i_d];
	    		c[i_s + 1] = b[i_d];
    		}
    }
	/**
	 * Two source buffers feed one interleaved output buffer.
	 */
	public int getInputs() { return 2; }
	public int getOutputs() { return 1; }
}
