/*
 * Copies one buffer into another without changing any values, for double, float and int data. The
 * opcode sets the element width: SS copies len single values, CC copies len pairs (2*len array
 * slots) and VV copies len triples (3*len slots); validate and all process overloads return
 * NOSUPPORT for any other opcode. Each process overload uses buffers[0] as source and buffers[1]
 * as destination, calls the static kernel for the opcode and returns length. length therefore
 * counts elements of the chosen width, and both arrays must be large enough for that many slots.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Noop extends Operator implements Constants
{
	public Noop() {super();}
	public Noop(int flags) {super(flags);}
	public Noop(double scale) {super(scale);}
	public Noop(int flags, double scale) {super(flags, scale);}
 	/**
 	 * Accepts the three plain copy shapes, scalar, pair and triple, and returns length for each.
 	 */
 	public final int validate(char accuracy, int length, int opcode)
	{
	    switch (opcode)
	    {
			case SS: return length; 
			case CC: return length; 
			case VV: return length; 
  			default: return NOSUPPORT; 
		}
 	}
	/**
	 * buffers[0] is read and buffers[1] written; the scale overload below dispatches exactly the
	 * same way.
	 */
	public final int process(double[][] buffers, int length, int opcode)
	{
	    switch (opcode)
	    {
			case SS: 
					SS(buffers[0], buffers[1], length); 
					return length;
			case CC: 
					CC(buffers[0], buffers[1], length); 
					return length;
			case VV: 
					VV(buffers[0], buffers[1], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
	public final int process(double[][] buffers, int length, int opcode, double scale)
	{
	    switch (opcode)
	    {
			case SS: 
					SS(buffers[0], buffers[1], length); 
					return length;
			case CC: 
					CC(buffers[0], buffers[1], length); 
					return length;
			case VV: 
					VV(buffers[0], buffers[1], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
    /**
     * Copies a[0..len-1] into b[0..len-1] one value at a time.
     */
    public final static void SS(double a[], double b[], int len)
    {
		for (int i = 0; i < len; i++)
    		b[i] = a[i];
    }
    /**
     * i counts pairs and i_s=2*i is the slot index, so len=2 copies slots 0 through 3.
     */
    public final static void CC(double a[], double b[], int len)
    {
		for (int i = 0, i_s = 0; i < len; i++, i_s += 2)
    	{
    		b[i_s + 0] = a[i_s + 0];
    		b[i_s + 1] = a[i_s + 1];
    	}
    }
    /**
     * i counts triples and i_s=3*i is the slot index, so len=2 copies slots 0 through 5.
     */
    public final static void VV(double a[], double b[], int len)
    {
		for (int i = 0, i_s = 0; i < len; i++, i_s += 3)
    	{
    		b[i_s + 0] = a[i_s + 0];
    		b[i_s + 1] = a[i_s + 1];
    		b[i_s + 2] = a[i_s + 2];
    	}
    }
	/**
	 * Float dispatch, identical to the double case.
	 */
	public final int process(float[][] buffers, int length, int opcode)
	{
	    switch (opcode)
	    {
			case SS: 
					SS(buffers[0], buffers[1], length); 
					return length;
			case CC: 
					CC(buffers[0], buffers[1], length); 
					return length;
			case VV: 
					VV(buffers[0], buffers[1], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
	public final int process(float[][] buffers, int length, int opcode, double scale)
	{
	    switch (opcode)
	    {
			case SS: 
					SS(buffers[0], buffers[1], length); 
					return length;
			case CC: 
					CC(buffers[0], buffers[1], length); 
					return length;
			case VV: 
					VV(buffers[0], buffers[1], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
    /**
     * Float scalar copy of len values.
     */
    public final static void SS(float a[], float b[], int len)
    {
		for (int i = 0; i < len; i++)
    		b[i] = a[i];
    }
    /**
     * Float pair copy touching 2*len slots.
     */
    public final static void CC(float a[], float b[], int len)
    {
		for (int i = 0, i_s = 0; i < len; i++, i_s += 2)
    	{
    		b[i_s + 0] = a[i_s + 0];
    		b[i_s + 1] = a[i_s + 1];
    	}
    }
    /**
     * Float triple copy touching 3*len slots.
     */
    public final static void VV(float a[], float b[], int len)
    {
		for (int i = 0, i_s = 0; i < len; i++, i_s += 3)
    	{
    		b[i_s + 0] = a[i_s + 0];
    		b[i_s + 1] = a[i_s + 1];
    		b[i_s + 2] = a[i_s + 2];
    	}
    }
	/**
	 * Int dispatch, identical to the double case.
	 */
	public final int process(int[][] buffers, int length, int opcode)
	{
	    switch (opcode)
	    {
			case SS: 
					SS(buffers[0], buffers[1], length); 
					return length;
			case CC: 
					CC(buffers[0], buffers[1], length); 
					return length;
			case VV: 
					VV(buffers[0], buffers[1], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
	public final int process(int[][] buffers, int length, int opcode, double scale)
	{
	    switch (opcode)
	    {
			case SS: 
					SS(buffers[0], buffers[1], length); 
					return length;
			case CC: 
					CC(buffers[0], buffers[1], length); 
					return length;
			case VV: 
					VV(buffers[0], buffers[1], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
    public final static void SS(int a[], int b[], int len)
    {
		for (int i = 0; i < len; i++)
    		b[i] = a[i];
    }
    /**
     * Int pair copy touching 2*len slots.
     */
    public final static void CC(int a[], int b[], int len)
    {
		for (int i = 0, i_s = 0; i < len; i++, i_s += 2)
    	{
    		b[i_s + 0] = a[i_s + 0];
    		b[i_s + 1] = a[i_s + 1];
    	}
    }
    /**
     * Int triple copy touching 3*len slots.
     */
    public final static void VV(int a[], int b[], int len)
    {
		for (int i = 0, i_s = 0; i < len; i++, i_s += 3)
    	{
    		b[i_s + 0] = a[i_s + 0];
    		b[i_s + 1] = a[i_s + 1];
    		b[i_s + 2] = a[i_s + 2];
    	}
    }
	/**
	 * One source buffer and one destination buffer, matching buffers[0] and buffers[1] above.
	 */
	public int getInputs() { return 1; }
	public int getOutputs() { return 1; }
}
