/*
 * Applies MMath.ModuloEuclid element by element to two input buffers and writes the results to a
 * third, for double, float and int data. validate and each process overload accept only the SSS
 * opcode (three scalar buffers) and return NOSUPPORT for any other opcode. process passes
 * buffers[0] and buffers[1] as operands and buffers[2] as output to the matching static SSS
 * kernel, then reports length as the count processed.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class ModuloEuclid extends Operator implements Constants
{
	public ModuloEuclid() {super();}
	public ModuloEuclid(int flags) {super(flags);}
	public ModuloEuclid(double scale) {super(scale);}
	public ModuloEuclid(int flags, double scale) {super(flags, scale);}
 	/**
 	 * Returns length unchanged for SSS, so a caller can process the whole requested length in one
 	 * process call.
 	 */
 	public final int validate(char accuracy, int length, int opcode)
	{
	    switch (opcode)
	    {
			case SSS: return length; 
  			default: return NOSUPPORT; 
		}
 	}
	public final int process(double[][] buffers, int length, int opcode)
	{
	    switch (opcode)
	    {
			case SSS: 
					SSS(buffers[0], buffers[1], buffers[2], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
	public final int process(double[][] buffers, int length, int opcode, double scale)
	{
	    switch (opcode)
	    {
			case SSS: 
					SSS(buffers[0], buffers[1], buffers[2], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
    /**
     * An operand array of length 1 is broadcast against the other: a={5,-7}, b={3} gives
     * c[0]=ModuloEuclid(5,3) and c[1]=ModuloEuclid(-7,3). Otherwise both arrays must hold at least
     * len values, and c must hold len.
     */
    public final static void SSS(double a[], double b[], double c[], int len)
    {
		int len_b = b.length;
		int len_a = a.length;
		int i;
    	// b is tested before a, so when both have length 1 this branch runs and reads a[i] for
    	// every i up to len.
    	if (len_b == 1)
    		for (i = 0; i < len; i ++)
	    		c[i] = MMath.ModuloEuclid(a[i], b[0]);

		else if (len_a == 1)
    		for (i = 0; i < len; i ++)
	    		c[i] = MMath.ModuloEuclid(a[0], b[i]);

		else
    		for (i = 0; i < len; i ++)
	    		c[i] = MMath.ModuloEuclid(a[i], b[i]);
    }
	public final int process(float[][] buffers, int length, int opcode)
	{
	    switch (opcode)
	    {
			case SSS: 
					SSS(buffers[0], buffers[1], buffers[2], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
	public final int process(float[][] buffers, int length, int opcode, double scale)
	{
	    switch (opcode)
	    {
			case SSS: 
					SSS(buffers[0], buffers[1], buffers[2], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
    /**
     * Same broadcast rules as the double kernel; each result is cast to float before it is stored.
     */
    public final static void SSS(float a[], float b[], float c[], int len)
    {
		int len_b = b.length;
		int len_a = a.length;
		int i;
    	if (len_b == 1)
    		for (i = 0; i < len; i ++)
	    		c[i] = (float) MMath.ModuloEuclid(a[i], b[0]);

		else if (len_a == 1)
    		for (i = 0; i < len; i ++)
	    		c[i] = (float) MMath.ModuloEuclid(a[0], b[i]);

		else
    		for (i = 0; i < len; i ++)
	    		c[i] = (float) MMath.ModuloEuclid(a[i], b[i]);
    }
	public final int process(int[][] buffers, int length, int opcode)
	{
	    switch (opcode)
	    {
			case SSS: 
					SSS(buffers[0], buffers[1], buffers[2], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
	public final int process(int[][] buffers, int length, int opcode, double scale)
	{
	    switch (opcode)
	    {
			case SSS: 
					SSS(buffers[0], buffers[1], buffers[2], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
    /**
     * Same broadcast rules as the double kernel; each result is cast to int to fit the int output.
     */
    public final static void SSS(int a[], int b[], int c[], int len)
    {
		int len_b = b.length;
		int len_a = a.length;
		int i;
    	if (len_b == 1)
    		for (i = 0; i < len; i ++)
	    		c[i] = (int) MMath.ModuloEuclid(a[i], b[0]);

		else if (len_a == 1)
    		for (i = 0; i < len; i ++)
	    		c[i] = (int) MMath.ModuloEuclid(a[0], b[i]);

		else
    		for (i = 0; i < len; i ++)
	    		c[i] = (int) MMath.ModuloEuclid(a[i], b[i]);
    }
	/**
	 * Two inputs and one output match buffers[0] and buffers[1] read and buffers[2] written by
	 * SSS.
	 */
	public int getInputs() { return 2; }
	public int getOutputs() { return 1; }
}
