package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Splits one complex input into two scalar outputs, the undoing of {@link Mux}. Opcode CSS means
 * the input a is complex and the two outputs, b and c, are scalar: b receives the real parts and
 * c the imaginary parts.
 */
public final class Demux extends Operator implements Constants
{
	public Demux() {super();}
	public Demux(int flags) {super(flags);}
	public Demux(double scale) {super(scale);}
	public Demux(int flags, double scale) {super(flags, scale);}
 	/**
 	 * CSS is the only supported layout; validate returns the length for it.
 	 */
 	public final int validate(char accuracy, int length, int opcode)
	{
	    switch (opcode)
	    {
			case CSS: return length; 
  			default: return NOSUPPORT; 
		}
 	}
	public final int process(double[][] buffers, int length, int opcode)
	{
	    switch (opcode)
	    {
			// buffers[0] is the complex input a, and buffers[1] and buffers[2] receive the real
			// and imaginary outputs. This matches the one input and two outputs reported below.
			case CSS: 
					CSS(buffers[0], buffers[1], buffers[2], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
	/**
	 * scale is ignored here as well.
	 */
	public final int process(double[][] buffers, int length, int opcode, double scale)
	{
		return process(buffers, length, opcode);
 	}

	/**
	 * len counts input pairs, so a needs 2*len entries while b and c need len entries. Example:
	 * a={1,5,2,6}, len 2 gives b={1,2} and c={5,6}. The input is not modified.
	 */
	public final static void CSS(double a[], double b[], double c[], int len)
    {
		// len counts pairs, and a is never broadcast, so a must hold at least 2*len values or the
		// loop throws ArrayIndexOutOfBoundsException. With len 0 nothing is written.
		for (int i_d = 0, i_s = 0; i_d < len; i_d += 1, i_s += 2)
		{
			// Even slots go to b and odd slots to c.
			b[i_d] = a[i_s + 0];
			c[i_d] = a[i_s + 1];
		}
    }
	public final int process(float[][] buffers, int length, int opcode)
	{
	    switch (opcode)
	    {
			case CSS: 
					CSS(buffers[0], buffers[1], buffers[2], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
	public final int process(float[][] buffers, int length, int opcode, double scale)
	{
		return process(buffers, length, opcode);
 	}

	/**
	 * The float and int forms copy values unchanged, so they are exact for any input.
	 */
	public final static void CSS(float a[], float b[], float c[], int len)
    {
		for (int i_d = 0, i_s = 0; i_d < len; i_d += 1, i_s += 2)
		{
			b[i_d] = a[i_s + 0];
			c[i_d] = a[i_s + 1];
		}
    }
	public final int process(int[][] buffers, int length, int opcode)
	{
	    switch (opcode)
	    {
			case CSS: 
					CSS(buffers[0], buffers[1], buffers[2], length); 
					return length;
  			default: return NOSUPPORT; 
		}
 	}
	public final int process(int[][] buffers, int length, int opcode, double scale)
	{
		return process(buffers, length, opcode);
 	}

	public final static void CSS(int a[], int b[], int c[], int len)
    {
		for (int i_d = 0, i_s = 0; i_d < len; i_d += 1, i_s += 2)
		{
			b[i_d] = a[i_s + 0];
			c[i_d] = a[i_s + 1];
		}
    }
	public int getInputs() { return 1; }
	public int getOutputs() { return 2; }
}
