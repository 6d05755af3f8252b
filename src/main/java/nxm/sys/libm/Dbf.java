/*
 * Replaces each sample with a value derived from the upper 16 bits of its float bit pattern, for
 * float, double, int and packed byte buffers. The instance process overloads copy buf[0] into
 * buf[1] when they are different arrays, then transform buf[1] in place, passing the inherited
 * flags as the code. The float instance overload and the static Object overload call Native.dbf
 * when Native.useMath is set and call work otherwise. Double buffers always go through work.
 */
package nxm.sys.libm;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Native;
import nxm.sys.lib.Shell;

public
class Dbf extends Operator
{
public int validate( char rep , int n , int code )
{
	switch (code)
	{
	case 0x11: return n;
	default  : return -1;
	}
}
	public int getInputs() { return 1; }

	public int getOutputs() { return 1; }

public final int process( float[][] buf , int n , int code )
{
	// Copying first lets the rest of the method work in place on buf[1], whichever array the
	// caller passed as input.
	if (buf[0] != buf[1]) System.arraycopy(buf[0],0,buf[1],0,n);

	if (Native.useMath)
	{
		Native.dbf(buf[1],n,flags);
	}
	else
	{
		work(buf[1],n,flags);
	}

	return n;
}

public final int process( double[][] buf , int n , int code )
{
	if (buf[0] != buf[1]) System.arraycopy(buf[0],0,buf[1],0,n);

	work(buf[1],n,flags);

	return n;
}

public final int process( int[][] buf , int n , int code )
{
	if (buf[0] != buf[1]) System.arraycopy(buf[0],0,buf[1],0,n);

	work(buf[1],n,flags);

	return n;
}

// static

public static void process( Object buf , int n , int code )
{
	// A double array is tested before Native.useMath, so it never reaches Native.dbf. When useMath
	// is false, an int[] or any other unlisted type matches no branch and is left unchanged.
	if      (buf instanceof double[]) work(   (double[]) buf , n , code );
	else if (Native.useMath)
	{
		Native.dbf(buf,n,code);
	}
	else if (buf instanceof float[] ) work(   (float[]  ) buf , n , code );
	else if (buf instanceof byte[]  ) work(   (byte[]   ) buf , n , code );
}

/**
 * Takes the upper 16 bits of each value's float bit pattern, subtracts
 * those of 1.0 (0x3F80) and scales the difference by 0.0234375.
 */

public static void work( double[] buf , int n , int code )
{
int i;

	double ps = 0.0234375;
	int    pc = 0x3F80;

	for (i=0;i<n;i++)
	{
		// Each value is narrowed to float before its bits are taken. Example: 2.0 has bits
		// 0x40000000, so p1 is 0x4000, and the result is 0.0234375*(0x4000-0x3F80) = 0.0234375*128
		// = 3.0, while 1.0 gives 0.
		short  p1 = (short) (Float.floatToIntBits((float) buf[i]) >> 16);
		buf[i] = ps * (p1 - pc);
	}
}

public static void work( float[] buf , int n , int code )
{
int i;

	float  ps = 0.0234375f;
	int    pc = 0x3F80;

	for (i=0;i<n;i++)
	{
		// The short cast keeps the sign bit. For example, -1.0 has upper bits 0xBF80, which gives
		// p1=-16512, and then 0.0234375*(-16512-16256) = -768.
		short  p1 = (short) (Float.floatToIntBits(buf[i]) >> 16);
		buf[i] = ps * (p1 - pc);
	}
}

public static void work( int[] buf , int n , int code )
{
int i;

	float  ps = 0.0234375f;
	int    pc = 0x3F80;

	for (i=0;i<n;i++)
	{
		// Each int is converted to float before its bits are taken, and the (int) cast truncates
		// the result. For example, 2 gives 3.
		short p1 = (short) (Float.floatToIntBits(buf[i]) >> 16);
		buf[i] = (int) (ps * (p1 - pc));
	}
}

public static void work( byte[] buf , int n , int code )
{
int i;

	// Because pi steps by 2 and is doubled into a byte offset, sample i is read at byte 4i when
	// Shell.rep is 'I' and at 4i+2 otherwise.
	int    pi = Shell.rep=='I' ? 0 : 1;

	float    pf= 0.0234375f;
	int      pc= 0x3F80;

	for (i=0;i<n;i++,pi+=2)
	{
		int    p1 = Convert.unpackI(buf,pi*2);
		// The float result is written into the same 4-byte slot the value was read from, after the
		// read, so the buffer is converted in place.
		Convert.packF(buf,i*4 , pf * (p1 - pc));
	}
}

}
