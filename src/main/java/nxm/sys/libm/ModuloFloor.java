/*
 * Applies MMath.ModuloFloor element by element to two input buffers and stores the results in a
 * third, for double, float and int data. Only the SSS opcode (all three buffers scalar) is
 * handled; validate and every process overload return NOSUPPORT for anything else. Each process
 * overload hands buffers[0] and buffers[1] in as operands and buffers[2] as the destination to the
 * static SSS kernel of the same element type and returns length.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class ModuloFloor extends Operator implements Constants
{
	public ModuloFloor() {super();}
	public ModuloFloor(int flags) {super(flags);}
	public ModuloFloor(double scale) {super(scale);}
	public ModuloFloor(int flags, double scale) {super(flags, scale);}
 	/**
 	 * Reports the full length as processable when the opcode is SSS.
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
     * A length-1 operand is reused for every element: a={8}, b={3,5} gives c[0]=ModuloFloor(8,3)
     * and c[1]=ModuloFloor(8,5). With no length-1 operand, a and b are read pairwise and each
     * needs at least len entries.
     */
    public final static void SSS(double a[], double b[], double c[], int len)
    {
		int len_b = b.length;
		int len_a = a.length;
		int i;
    	// Checking b first means two length-1 arrays take this branch, which indexes a[i] for each
    	// i below len.
    	if (len_b == 1)
    		for (i = 0; i < len; i ++)
	    		c[i] = MMath.ModuloFloor(a[i], b[0]);

		else if (len_a == 1)
    		for (i = 0; i < len; i ++)
	    		c[i] = MMath.ModuloFloor(a[0], b[i]);

		else
    		for (i = 0; i < len; i ++)
	    		c[i] = MMath.ModuloFloor(a[i], b[i]);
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
     * Float version with the same single-value broadcasting; results are cast to float on the way
     * into c.
     */
    public final static void SSS(float a[], float b[], float c[], int len)
    {
		int len_b = b.length;
		int len_a = a.length;
		int i;
    	if (len_b == 1)
    		for (i = 0; i < len; i ++)
	    		c[i] = (float) MMath.ModuloFloor(a[i], b[0]);

		else if (len_a == 1)
    		for (i = 0; i < len; i ++)
	    		c[i] = (float) MMath.ModuloFloor(a[0], b[i]);

		else
    		for (i = 0; i < len; i ++)
	    		c[i] = (float) MMath.ModuloFloor(a[i], b[i]);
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
     * Int version with the same broadcasting; each result is cast to int before it lands in c.
     */
    public final static void SSS(int a[], int b[], int c[], int len)
    {
		int len_b = b.length;
		int len_a = a.length;
		int i;
    	if (len_b == 1)
    		for (i = 0; i < len; i ++)
	    		c[i] = (int) MMath.ModuloFloor(a[i], b[0]);

		else if (len_a == 1)
    		for (i = 0; i < len; i ++)
	    		c[i] = (int) MMath.ModuloFloor(a[0], b[i]);

		else
    		for (i = 0; i < len; i ++)
	    		c[i] = (int) MMath.ModuloFloor(a[i], b[i]);
    }
	/**
	 * Counts agree with SSS: operands come from buffers[0] and buffers[1], the result goes to
	 * buffers[2].
	 */
	public int getInputs() { return 2; }
	public int getOutputs() { return 1; }
}
