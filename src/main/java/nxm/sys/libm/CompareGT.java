/*
 * Compares two inputs element by element and writes 1 where the first is strictly greater than the
 * second and 0 elsewhere, for double, float and int buffers. Each process overload passes buf[0]
 * and buf[1] as inputs and buf[2] as the output to the matching SSS. A one-element input is
 * compared against every sample of the other. Only code 0x111 is accepted; any other code gives
 * -1.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final
class CompareGT extends Operator implements Constants
{
public
	CompareGT() { super(); }

public
	CompareGT( int flags ) { super(flags); }

public
	CompareGT( double sc ) { super(sc); }

public
	CompareGT( int flags , double sc ) { super(flags,sc); }

/**
 * Returns n for code 0x111 and -1 for any other code, which are the same codes process accepts.
 */
public final int validate( char rep , int n , int code )
{
	switch (code)
	{
	case 0x111: return n;
	default   : return -1;
	}
}
	public int getInputs() { return 2; }

	public int getOutputs() { return 1; }

public final int process( double[][] buf , int n , int code )
{
	switch (code)
	{
	case 0x111:       SSS(buf[0],buf[1],buf[2],n);  return n;
	default:   return -1;
	}
}

/**
 * The sc argument is not passed on, so the result is the same as the three-argument overload.
 */
public final int process( double[][] buf , int n , int code , double sc )
{
	switch (code)
	{
	case 0x111:       SSS(buf[0],buf[1],buf[2],n);  return n;
	default:   return -1;
	}
}

/**
 * A one-element p2 wins over a one-element p1, so when both have length 1, n must be at most 1.
 * Example: p1={3}, p2={1,5,3}, n=3 takes the second branch and gives p0={1,0,0}; equal values give
 * 0. NaN on either side gives 0.
 */
public static final void SSS
(
	double[] p1 , double[] p2 , double[] p0 , int n
)
{
int i;

	if (p2.length==1)
	{
		for (i=0;i<n;i++) p0[i] = (p1[i] > p2[0]) ? 1.0 : 0.0;

		return;
	}

	if (p1.length==1)
	{
		for (i=0;i<n;i++) p0[i] = (p1[0] > p2[i]) ? 1.0 : 0.0;

		return;
	}

	// Both inputs are read at i before p0[i] is written, so p0 may be an input array here.
	for (i=0;i<n;i++) p0[i] = (p1[i] > p2[i]) ? 1.0 : 0.0;
}

public final int process( float[][] buf , int n , int code )
{
	switch (code)
	{
	case 0x111:       SSS(buf[0],buf[1],buf[2],n);  return n;
	default:   return -1;
	}
}

public final int process( float[][] buf , int n , int code , double sc )
{
	switch (code)
	{
	case 0x111:       SSS(buf[0],buf[1],buf[2],n);  return n;
	default:   return -1;
	}
}

/**
 * Takes the same branches as the double form and stores 1.f or 0.f.
 */
public static final void SSS
(
	float[] p1 , float[] p2 , float[] p0 , int n
)
{
int i;

	if (p2.length==1)
	{
		for (i=0;i<n;i++) p0[i] = (p1[i] > p2[0]) ? 1.f : 0.f;

		return;
	}

	if (p1.length==1)
	{
		for (i=0;i<n;i++) p0[i] = (p1[0] > p2[i]) ? 1.f : 0.f;

		return;
	}

	for (i=0;i<n;i++) p0[i] = (p1[i] > p2[i]) ? 1.f : 0.f;
}

public final int process( int[][] buf , int n , int code )
{
	switch (code)
	{
	case 0x111:       SSS(buf[0],buf[1],buf[2],n);  return n;
	default:   return -1;
	}
}

public final int process( int[][] buf , int n , int code , double sc )
{
	switch (code)
	{
	case 0x111:       SSS(buf[0],buf[1],buf[2],n);  return n;
	default:   return -1;
	}
}

/**
 * There is no NaN for int, so every pair yields exactly 0 or 1.
 */
public static final void SSS
(
	int[] p1 , int[] p2 , int[] p0 , int n
)
{
int i;

	if (p2.length==1)
	{
		for (i=0;i<n;i++) p0[i] = (p1[i] > p2[0]) ? 1 : 0;

		return;
	}

	if (p1.length==1)
	{
		for (i=0;i<n;i++) p0[i] = (p1[0] > p2[i]) ? 1 : 0;

		return;
	}

	for (i=0;i<n;i++) p0[i] = (p1[i] > p2[i]) ? 1 : 0;
}

}
