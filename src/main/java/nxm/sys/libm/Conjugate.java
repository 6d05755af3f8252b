/*
 * Writes the complex conjugate of a buffer of interleaved real and imaginary pairs, for double,
 * float and int data. Each process overload passes buf[0] as the input and buf[1] as the output to
 * the matching CC, which copies each real part and negates each imaginary part. Only code 0x22 is
 * accepted; any other code gives -1, and the sc argument is not used.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final
class Conjugate extends Operator implements Constants
{
public
	Conjugate() { super(); }

public
	Conjugate( int flags ) { super(flags); }

public
	Conjugate( double sc ) { super(sc); }

public
	Conjugate( int flags , double sc ) { super(flags,sc); }

/**
 * Accepts only code 0x22 and returns n for it, matching what process handles.
 */
public final int validate( char rep , int n , int code )
{
	switch (code)
	{
	case 0x22: return n;
	default  : return -1;
	}
}
	public int getInputs() { return 1; }

	public int getOutputs() { return 1; }

public final int process( double[][] buf , int n , int code )
{
	switch (code)
	{
	case 0x22:          CC(buf[0],buf[1],n);  return n;
	default:    return -1;
	}
}

public final int process( double[][] buf , int n , int code , double sc )
{
	switch (code)
	{
	case 0x22:          CC(buf[0],buf[1],n);  return n;
	default:    return -1;
	}
}

/**
 * Here p2 is the input and p1 the output. Because n counts pairs, both arrays need at least 2n
 * entries. Example: (3,4),(1,-2) becomes (3,-4),(1,2). Each pair is read before it is written at
 * the same index, so input and output may be the same array.
 */
public static final void CC
(
	double[] p2 , double[] p1 , int n
)
{
int i2 = 0;
int i1 = 0;

	while (n-- > 0)
	{
		p1[i1]   =  p2[i2];
		p1[i1+1] = -p2[i2+1];

		i1 += 2;
		i2 += 2;
	}
}

public final int process( float[][] buf , int n , int code )
{
	switch (code)
	{
	case 0x22:          CC(buf[0],buf[1],n);  return n;
	default:    return -1;
	}
}

public final int process( float[][] buf , int n , int code , double sc )
{
	switch (code)
	{
	case 0x22:          CC(buf[0],buf[1],n);  return n;
	default:    return -1;
	}
}

/**
 * Works like the double form on float pairs.
 */
public static final void CC
(
	float[] p2 , float[] p1 , int n
)
{
int i2 = 0;
int i1 = 0;

	while (n-- > 0)
	{
		p1[i1]   =  p2[i2];
		p1[i1+1] = -p2[i2+1];

		i1 += 2;
		i2 += 2;
	}
}

public final int process( int[][] buf , int n , int code )
{
	switch (code)
	{
	case 0x22:          CC(buf[0],buf[1],n);  return n;
	default:    return -1;
	}
}

public final int process( int[][] buf , int n , int code , double sc )
{
	switch (code)
	{
	case 0x22:          CC(buf[0],buf[1],n);  return n;
	default:    return -1;
	}
}

/**
 * Negating Integer.MIN_VALUE overflows back to Integer.MIN_VALUE, so that imaginary part keeps its
 * sign.
 */
public static final void CC
(
	int[] p2 , int[] p1 , int n
)
{
int i2 = 0;
int i1 = 0;

	while (n-- > 0)
	{
		p1[i1]   =  p2[i2];
		p1[i1+1] = -p2[i2+1];

		i1 += 2;
		i2 += 2;
	}
}

}
