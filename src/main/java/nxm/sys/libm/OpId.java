/*
 * Assigns a distinct integer identifier to each named operation, numbered consecutively from 1 to
 * 68 with no gaps or repeats among the operation names. MAXOPS repeats the largest identifier, so
 * it marks the top of the range rather than one past it.
 */
package nxm.sys.libm;

/**
 * Declares only constants, so a class that implements it can use these names without
 * qualification.
 */
public interface OpId
{
	/**
	 * Numbering starts at 1, so 0 matches no operation.
	 */
	public final static int NOOP = 1;
	public final static int FILL = 2;
	public final static int SCALE = 3;
	public final static int ADD = 4;
	public final static int SUB = 5;
	public final static int MUL = 6;
	public final static int DIV = 7;
	public final static int SUM = 8;
	public final static int POW = 9;
	public final static int MIN = 10;
	public final static int MINIMUM = 11;
	public final static int MAX = 12;
	public final static int MAXIMUM = 13;
	public final static int CLIP = 14;
	public final static int MUX = 15;
	public final static int VMUX = 16;
	public final static int DEMUX = 17;
	public final static int VDEMUX = 18;
	public final static int REAL = 19;
	public final static int IMAG = 20;
	public final static int CMPLX = 21;
	public final static int CONJ = 22;
	/**
	 * MOD, MODULO, MODULOT, MODULOF and MODULOE each have their own identifier even though their
	 * names are close, so they are never equal to one another.
	 */
	public final static int MOD = 23;
	public final static int MODULO = 24;
	public final static int MODULOT = 25;
	public final static int MODULOF = 26;
	public final static int MODULOE = 27;
	public final static int DOT = 28;
	public final static int ROUND = 29;
	public final static int CEIL = 30;
	public final static int FLOOR = 31;
	public final static int FIX = 32;
	public final static int MAG = 33;
	public final static int MAG2 = 34;
	public final static int PHASE = 35;
	public final static int WRAP = 36;
	public final static int POLAR = 37;
	public final static int RECT = 38;
	public final static int LN = 39;
	public final static int LNB = 40;
	public final static int EXP = 41;
	public final static int SQUARE = 42;
	public final static int SQRT = 43;
	public final static int SIN = 44;
	public final static int COS = 45;
	public final static int TAN = 46;
	public final static int ASIN = 47;
	public final static int ACOS = 48;
	public final static int ATAN = 49;
	public final static int ATAN2 = 50;
	public final static int BOR = 51;
	public final static int BXOR = 52;
	public final static int BAND = 53;
	public final static int BNOT = 54;
	public final static int BREV = 55;
	public final static int LT = 56;
	public final static int GT = 57;
	public final static int LE = 58;
	public final static int GE = 59;
	public final static int EQ = 60;
	public final static int SEL = 61;
	public final static int POWER2 = 62;
	public final static int FFT = 63;
	public final static int RANDOM = 64;
	public final static int RANDOMP = 65;
	public final static int RANDOMS = 66;
	public final static int DBF = 67;
	public final static int FACTORIAL = 68;
	/**
	 * Equal to FACTORIAL, the last identifier, so a table indexed directly by identifier needs
	 * MAXOPS+1 entries to reach index MAXOPS.
	 */
	public final static int MAXOPS = 68;
}
