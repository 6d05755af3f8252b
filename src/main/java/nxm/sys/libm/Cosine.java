/*
 * Computes the cosine of each input sample multiplied by a scale factor, for double, float and int
 * buffers, reading buf[0] and writing buf[1]. The three-argument process overloads use the
 * inherited scale field, and the four-argument ones use the sc passed in. Both then call the
 * matching SS. Only code 0x11 is accepted; any other code gives -1.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final
class Cosine extends Operator implements Constants
{
public
	Cosine() { super(); }

public
	Cosine( int flags ) { super(flags); }

public
	Cosine( double sc ) { super(sc); }

public
	Cosine( int flags , double sc ) { super(flags,sc); }

/**
 * Returns n for code 0x11 and -1 for anything else.
 */
public final int validate( char rep , int n , int code )
{
	switch (code)
	{
	case 0x11: return n;
	default  : return -1;
	}
}
	public int getInputs() { return 1; }

	public int getOutputs() { return 1; }

public final int process( double[][] buf , int n , int code )
{
	switch (code)
	{
	case 0x11:           SS(buf[0],buf[1],n,scale);  return n;
	default   : return -1;
	}
}

public final int process( double[][] buf , int n , int code , double sc )
{
	switch (code)
	{
	case 0x11:           SS(buf[0],buf[1],n,sc);  return n;
	default   : return -1;
	}
}

/**
 * Each output is cos(sc*p1[i]) with the angle in radians. For example, sc=2 and p1[i]=π/4 gives
 * cos(π/2), which is about 0. Index i is read before it is written, so p0 may equal p1.
 */
public static final void SS
(
	double[] p1 , double[] p0 , int n , double sc
)
{
int i;

	for (i=0;i<n;i++) p0[i] = Math.cos(sc*p1[i]);
}

public final int process( float[][] buf , int n , int code )
{
	switch (code)
	{
	case 0x11:           SS(buf[0],buf[1],n,scale);  return n;
	default   : return -1;
	}
}

public final int process( float[][] buf , int n , int code , double sc )
{
	switch (code)
	{
	case 0x11:           SS(buf[0],buf[1],n,sc);  return n;
	default   : return -1;
	}
}

/**
 * The product and the cosine are computed in double and narrowed to float only when stored.
 */
public static final void SS
(
	float[] p1 , float[] p0 , int n , double sc
)
{
int i;

	for (i=0;i<n;i++) p0[i] = (float) Math.cos(sc*p1[i]);
}

public final int process( int[][] buf , int n , int code )
{
	switch (code)
	{
	case 0x11:           SS(buf[0],buf[1],n,scale);  return n;
	default   : return -1;
	}
}

public final int process( int[][] buf , int n , int code , double sc )
{
	switch (code)
	{
	case 0x11:           SS(buf[0],buf[1],n,sc);  return n;
	default   : return -1;
	}
}

/**
 * The (int) cast truncates toward zero, so any cosine strictly between -1 and 1 becomes 0. For
 * example, p1[i]=0 gives 1, and sc=1 with p1[i]=3 gives 0.
 */
public static final void SS
(
	int[] p1 , int[] p0 , int n , double sc
)
{
int i;

	for (i=0;i<n;i++) p0[i] = (int) Math.cos(sc*p1[i]);
}

}
