/*
 * Base class for the buffer operators: it defines the opcode encoding constants, holds the flags
 * and scale state, and supplies default methods that return NOSUPPORT until a subclass overrides
 * them. An opcode packs one element kind per 4-bit nibble, with the first buffer in the lowest
 * nibble. Callers can check an opcode with validate, then call the process overload for their
 * array type and test the result against NOSUPPORT.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public class Operator implements Constants
{
	/**
	 * Element kinds stored in a nibble: S=1 single value, C=2 pair, V=3 triple; G=10 is 0xA and
	 * still fits in four bits.
	 */
	public final static int S = 1;
	public final static int C = 2;
	public final static int V = 3;
	public final static int G = 10;
	/**
	 * Worked values: SS=0x11, CC=0x22, SSS=0x111, CG=0xA2.
	 */
	public final static int SS  =  S | (S << 4);
	public final static int CS  =  C | (S << 4);
	public final static int SC  =  S | (C << 4);
	public final static int CC  =  C | (C << 4);
	public final static int CG  =  C | (G << 4);
	/**
	 * Written in hex but packed the same way: VS=0x13 is V in nibble 0 and S in nibble 1, and
	 * VV=0x33.
	 */
	public final static int VS = 0x13;
	public final static int VV = 0x33;
	public final static int SSS = S | (S << 4) | (S << 8);
	public final static int CSC = C | (S << 4) | (C << 8);
	public final static int SCC = S | (C << 4) | (C << 8);
	public final static int CCC = C | (C << 4) | (C << 8);
	public final static int GCC = C | (C << 4) | (G << 8);
	public final static int CGC = C | (G << 4) | (C << 8);
	public final static int VSV = V | (S << 4) | (V << 8);
	public final static int VVV = V | (V << 4) | (V << 8);
	/**
	 * These are written high nibble first but use the same packing, so CCS=0x122 and SSC=0x211
	 * (third buffer complex).
	 */
	public final static int CCS = (S << 8) | (C << 4) | C;
	public final static int VVS = (S << 8) | (V << 4) | V;
	public final static int SSC = (C << 8) | (S << 4) | S;
	public final static int CSS = (S << 8) | (S << 4) | C;
	/**
	 * Four-buffer codes use nibble 3 as well: SSSS=0x1111 and SSSV=0x3111.
	 */
	public final static int SSSS = S | (S << 4) | (S << 8) | (S << 12);
	public final static int SSSV = S | (S << 4) | (S << 8) | (V << 12);
	public final static int VSSS = V | (S << 4) | (S << 8) | (S << 12);
	/**
	 * CNJ and SNG use bits 3 and 2 within nibbles 0, 1 and 2, one nibble per buffer; the kinds S,
	 * C and V only occupy bits 0 and 1.
	 */
	public final static int CNJA = 0x8;
	public final static int CNJB = 0x80;
	public final static int CNJC = 0x800;
	public final static int SNGA = 0x4;
	public final static int SNGB = 0x40;
	public final static int SNGC = 0x400;
	/**
	 * -1 is returned by validate, process, getInputs and getOutputs when an opcode or query is not
	 * handled.
	 */
	public final static int NOSUPPORT = -1;
	protected int flags;
	protected double scale;
	/**
	 * Flags default to 0 and scale to 1.0; every constructor goes through the two-argument form.
	 */
	public Operator() { this(0, 1.0); }
	public Operator(int flags) { this(flags, 1.0); }
	public Operator(double scale) { this(0, scale); }
	/**
	 * Sets state through setFlags and setScale, so a subclass override of either setter also runs
	 * during construction.
	 */
	public Operator(int flags, double scale)
	{
		setFlags(flags);
		setScale(scale);
	}
	/**
	 * The default rejects every opcode, so a subclass must override validate to accept any.
	 */
	public int validate(char accuracy, int length, int opcode) { return NOSUPPORT; }
	/**
	 * Every process overload defaults to NOSUPPORT, so a subclass need only override the array
	 * types it handles.
	 */
	public int process(double[][] buffers, int length, int opcode) { return NOSUPPORT; }
	public int process(double[][] buffers, int length, int opcode, double options) { return NOSUPPORT; }
	public int process(float[][] buffers, int length, int opcode) { return NOSUPPORT; }
	public int process(float[][] buffers, int length, int opcode, double options) { return NOSUPPORT; }
	public int process(int[][] buffers, int length, int opcode) { return NOSUPPORT; }
	public int process(int[][] buffers, int length, int opcode, double options) { return NOSUPPORT; }
	/**
	 * NOSUPPORT here means the subclass has not declared its buffer counts.
	 */
	public int getInputs() { return NOSUPPORT; }
	public int getOutputs() { return NOSUPPORT; }
	public void setFlags(int flags) { this.flags =  flags; }
	public void setScale(double scale) { this.scale = scale; }
}
