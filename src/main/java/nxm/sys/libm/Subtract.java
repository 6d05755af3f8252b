/*
 * Subtracts a second input array from a first, element by element, into one output array, for
 * double, float and int data. validate and each process overload recognise six array type codes:
 * they return the element count for those and -1 otherwise. process passes arrays[0], arrays[1]
 * and arrays[2] as first operand, second operand and output to one kernel per code. Each kernel
 * picks its loop from the operand array lengths: a second operand holding a single element is
 * reused for every element; failing that, a first operand holding a single element is reused;
 * otherwise both are walked in step. The two-slot and three-slot kernels advance an offset y by 2
 * or 3 per element while x counts elements, so length is an element count, not a slot count.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class Subtract extends Operator
	implements Constants
{

public Subtract 			()						{ super(); }

public Subtract 			(int mode)					{ super(mode); }

public Subtract			(double parameter)				{ super(parameter); }

public Subtract			(int mode, double parameter)			{ super(mode, parameter); }

/**
 * Mirrors the switch in process, so a caller can check a type code and learn the count that
 * process will report; the code lists here and in every process overload must be kept in step.
 */
public final int validate		(char opcode, int components, int arrayType)
{
	switch(arrayType)
	{
	case 273:	return components;
	case 530:	return components;
	case 546:	return components;
	case 674:	return components;
	case 787:	return components;
	case 819:	return components;
	default: 	return -1;
	}
}

/**
 * Only arrayType chooses the kernel. An unlisted code returns -1 before any array is touched.
 */
public final int process			(double[][] arrays, int components, int arrayType)
{
	switch(arrayType)
	{
	case 273:	SSS(arrays[0], arrays[1], arrays[2], components); return components;
	case 530:	CSC(arrays[0], arrays[1], arrays[2], components); return components;
	case 546:	CCC(arrays[0], arrays[1], arrays[2], components); return components;
	case 674:	CGC(arrays[0], arrays[1], arrays[2], components); return components;
	case 787:	VSV(arrays[0], arrays[1], arrays[2], components); return components;
	case 819:	VVV(arrays[0], arrays[1], arrays[2], components); return components;
	default:	return -1;
	}
}

/**
 * Sends the same six codes to the same kernels as the three-argument overload.
 */
public final int process			(double[][] arrays, int components, int arrayType, double parameter)
{
	switch(arrayType)
	{
	case 273:	SSS(arrays[0], arrays[1], arrays[2], components); return components;
	case 530:	CSC(arrays[0], arrays[1], arrays[2], components); return components;
	case 546:	CCC(arrays[0], arrays[1], arrays[2], components); return components;
	case 674:	CGC(arrays[0], arrays[1], arrays[2], components); return components;
	case 787:	VSV(arrays[0], arrays[1], arrays[2], components); return components;
	case 819:	VVV(arrays[0], arrays[1], arrays[2], components); return components;
	default:	return -1;
	}
}

/**
 * Example: i0={5,7,9}, i1={2}, length 3 gives o={3,5,7}. With i0={10} and i1={1,2}, length 2 gives
 * o={9,8}. i1 is tested first, so when both operands hold one value, the first branch runs. Any
 * operand that is not reused needs at least length entries.
 */
public static final void SSS		(double[] i0, double[] i1, double[] o, int length)
{
	if(i1.length == 1)		for(int x = 0; x < length; x++) o[x] = i0[x] - i1[0];
	else if(i0.length == 1)	for(int x = 0; x < length; x++) o[x] = i0[0] - i1[x];
	else 					for(int x = 0; x < length; x++) o[x] = i0[x] - i1[x];
}

/**
 * Indexes i0 and o at offset y=2x but i1 at x. Example: i0={4,0,6,0}, i1={1,2}, length 2 takes the
 * last branch: o[0]=4-1=3 and o[2]=6-2=4. The second branch runs when i0 holds exactly two slots,
 * and then reuses i0[0] for every element.
 */
public static final void CSC		(double[] i0, double[] i1, double[] o, int length)
{
	if(i1.length == 1)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y] 	 = i0[y] 	- i1[0];
		}
	}
	else if(i0.length == 2)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y]	= i0[0] 	- i1[x];
		}
	}
	else
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y] 	 = i0[y] 	- i1[x];
		}
	}
}

/**
 * Works on pairs in all three arrays. The reuse test looks for exactly two slots, meaning one
 * pair. Example: i0={1,2,3,4}, i1={10,20}, length 2 takes the first branch: o={-9,-18,-7,-16}.
 */
public static final void CCC		(double[] i0, double[] i1, double[] o, int length)
{
	if(i1.length == 2)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			// Each slot of the reused pair is taken from its own fixed index, 0 or 1, matching the
			// slot being written.
			o[y  ] 	= i0[y  ] 	- i1[0];
			o[y+1] 	= i0[y+1] 	- i1[1];
		}
	}
	else if(i0.length == 2)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[0] 	- i1[y  ];
			o[y+1] 	= i0[1] 	- i1[y+1];
		}
	}
	else
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[y  ] 	- i1[y  ];
			o[y+1] 	= i0[y+1] 	- i1[y+1];
		}
	}
}

/**
 * Subtracts the first slot of each pair and adds the second slot. Example: i0={3,4}, i1={1,2},
 * length 1 gives o={2,6}. The same length tests as in CCC choose which operand is reused.
 */
public static final void CGC		(double[] i0, double[] i1, double[] o, int length)
{
	if(i1.length == 2)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[y  ] 	- i1[0];
			o[y+1] 	= i0[y+1] 	+ i1[1];
		}
	}
	else if(i0.length == 2)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[0] 	- i1[y  ];
			o[y+1] 	= i0[1] 	+ i1[y+1];
		}
	}
	else
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[y  ] 	- i1[y  ];
			o[y+1] 	= i0[y+1] 	+ i1[y+1];
		}
	}
}

/**
 * Indexes i0 and o at offset y=3x but i1 at x. Example: i0={9,0,0,7,0,0}, i1={2,3}, length 2 gives
 * o[0]=7 and o[3]=4. The second branch runs when i0 holds exactly three slots.
 */
public static final void VSV		(double[] i0, double[] i1, double[] o, int length)
{
	if(i1.length == 1)
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	 = i0[y  ] 	- i1[0];
		}
	}
	else if(i0.length == 3)
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	= i0[0] 	- i1[x];
		}
	}
	else
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	 = i0[y  ] 	- i1[x];
		}
	}
}

/**
 * Works on triples in all three arrays. A three-slot operand is reused. Example: i0={1,2,3,4,5,6},
 * i1={1,1,1}, length 2 gives o={0,1,2,3,4,5}. Otherwise both operands need at least 3*length
 * slots.
 */
public static final void VVV		(double[] i0, double[] i1, double[] o, int length)
{
	if(i1.length == 3)
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	= i0[y  ] 	- i1[0];
			o[y+1] 	= i0[y+1] 	- i1[1];
			o[y+2] 	= i0[y+2] 	- i1[2];
		}
	}
	else if(i0.length == 3)
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	= i0[0] 	- i1[y  ];
			o[y+1] 	= i0[1] 	- i1[y+1];
			o[y+2] 	= i0[2] 	- i1[y+2];
		}
	}
	else
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	= i0[y  ] 	- i1[y  ];
			o[y+1] 	= i0[y+1] 	- i1[y+1];
			o[y+2] 	= i0[y+2] 	- i1[y+2];
		}
	}
}

/**
 * Float version of the dispatch, with the same six codes and the same return values as the double
 * overloads.
 */
public final int process			(float[][] arrays, int components, int arrayType)
{
	switch(arrayType)
	{
	case 273:	SSS(arrays[0], arrays[1], arrays[2], components); return components;
	case 530:	CSC(arrays[0], arrays[1], arrays[2], components); return components;
	case 546:	CCC(arrays[0], arrays[1], arrays[2], components); return components;
	case 674:	CGC(arrays[0], arrays[1], arrays[2], components); return components;
	case 787:	VSV(arrays[0], arrays[1], arrays[2], components); return components;
	case 819:	VVV(arrays[0], arrays[1], arrays[2], components); return components;	
	default:	return -1;
	}
}

/**
 * Same routing as the three-argument float overload.
 */
public final int process			(float[][] arrays, int components, int arrayType, double parameter)
{
	switch(arrayType)
	{
	case 273:	SSS(arrays[0], arrays[1], arrays[2], components); return components;
	case 530:	CSC(arrays[0], arrays[1], arrays[2], components); return components;
	case 546:	CCC(arrays[0], arrays[1], arrays[2], components); return components;
	case 674:	CGC(arrays[0], arrays[1], arrays[2], components); return components;
	case 787:	VSV(arrays[0], arrays[1], arrays[2], components); return components;
	case 819:	VVV(arrays[0], arrays[1], arrays[2], components); return components;	
	default:	return -1;
	}
}

/**
 * Float kernels repeat the double kernels slot for slot, with float arithmetic in place of double.
 */
public static final void SSS		(float[] i0, float[] i1, float[] o, int length)
{
	if(i1.length == 1)		for(int x = 0; x < length; x++) o[x] = i0[x] - i1[0];
	else if(i0.length == 1)	for(int x = 0; x < length; x++) o[x] = i0[0] - i1[x];
	else 					for(int x = 0; x < length; x++) o[x] = i0[x] - i1[x];
}

public static final void CSC		(float[] i0, float[] i1, float[] o, int length)
{
	if(i1.length == 1)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y] 	 = i0[y] 	- i1[0];
		}
	}
	else if(i0.length == 2)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y]	= i0[0] 	- i1[x];
		}
	}
	else
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y] 	 = i0[y] 	- i1[x];
		}
	}
}

public static final void CCC		(float[] i0, float[] i1, float[] o, int length)
{
	if(i1.length == 2)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[y  ] 	- i1[0];
			o[y+1] 	= i0[y+1] 	- i1[1];
		}
	}
	else if(i0.length == 2)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[0] 	- i1[y  ];
			o[y+1] 	= i0[1] 	- i1[y+1];
		}
	}
	else
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[y  ] 	- i1[y  ];
			o[y+1] 	= i0[y+1] 	- i1[y+1];
		}
	}
}

/**
 * As in the double version, the first slot of each pair is subtracted and the second slot is
 * added.
 */
public static final void CGC		(float[] i0, float[] i1, float[] o, int length)
{
	if(i1.length == 2)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[y  ] 	- i1[0];
			o[y+1] 	= i0[y+1] 	+ i1[1];
		}
	}
	else if(i0.length == 2)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[0] 	- i1[y  ];
			o[y+1] 	= i0[1] 	+ i1[y+1];
		}
	}
	else
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[y  ] 	- i1[y  ];
			o[y+1] 	= i0[y+1] 	+ i1[y+1];
		}
	}
}

public static final void VSV		(float[] i0, float[] i1, float[] o, int length)
{
	if(i1.length == 1)
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	 = i0[y  ] 	- i1[0];
		}
	}
	else if(i0.length == 3)
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	= i0[0] 	- i1[x];
		}
	}
	else
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	 = i0[y  ] 	- i1[x];
		}
	}
}

public static final void VVV		(float[] i0, float[] i1, float[] o, int length)
{
	if(i1.length == 3)
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	= i0[y  ] 	- i1[0];
			o[y+1] 	= i0[y+1] 	- i1[1];
			o[y+2] 	= i0[y+2] 	- i1[2];
		}
	}
	else if(i0.length == 3)
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	= i0[0] 	- i1[y  ];
			o[y+1] 	= i0[1] 	- i1[y+1];
			o[y+2] 	= i0[2] 	- i1[y+2];
		}
	}
	else
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	= i0[y  ] 	- i1[y  ];
			o[y+1] 	= i0[y+1] 	- i1[y+1];
			o[y+2] 	= i0[y+2] 	- i1[y+2];
		}
	}
}

/**
 * Int version of the dispatch. Results follow Java int arithmetic rather than floating point.
 */
public final int process			(int[][] arrays, int components, int arrayType)
{
	switch(arrayType)
	{
	case 273:	SSS(arrays[0], arrays[1], arrays[2], components); return components;
	case 530:	CSC(arrays[0], arrays[1], arrays[2], components); return components;
	case 546:	CCC(arrays[0], arrays[1], arrays[2], components); return components;
	case 674:	CGC(arrays[0], arrays[1], arrays[2], components); return components;
	case 787:	VSV(arrays[0], arrays[1], arrays[2], components); return components;
	case 819:	VVV(arrays[0], arrays[1], arrays[2], components); return components;	
	default:	return -1;
	}
}

/**
 * Same routing as the three-argument int overload.
 */
public final int process			(int[][] arrays, int components, int arrayType, double parameter)
{
	switch(arrayType)
	{
	case 273:	SSS(arrays[0], arrays[1], arrays[2], components); return components;
	case 530:	CSC(arrays[0], arrays[1], arrays[2], components); return components;
	case 546:	CCC(arrays[0], arrays[1], arrays[2], components); return components;
	case 674:	CGC(arrays[0], arrays[1], arrays[2], components); return components;
	case 787:	VSV(arrays[0], arrays[1], arrays[2], components); return components;
	case 819:	VVV(arrays[0], arrays[1], arrays[2], components); return components;	
	default:	return -1;
	}
}

/**
 * Int subtraction wraps on overflow without any error: Integer.MIN_VALUE - 1 stores
 * Integer.MAX_VALUE. This holds in every int kernel below.
 */
public static final void SSS		(int[] i0, int[] i1, int[] o, int length)
{
	if(i1.length == 1)		for(int x = 0; x < length; x++) o[x] = i0[x] - i1[0];
	else if(i0.length == 1)	for(int x = 0; x < length; x++) o[x] = i0[0] - i1[x];
	else 					for(int x = 0; x < length; x++) o[x] = i0[x] - i1[x];
}

public static final void CSC		(int[] i0, int[] i1, int[] o, int length)
{
	if(i1.length == 1)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y] 	 = i0[y] 	- i1[0];
		}
	}
	else if(i0.length == 2)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y]	= i0[0] 	- i1[x];
		}
	}
	else
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y] 	 = i0[y] 	- i1[x];
		}
	}
}

public static final void CCC		(int[] i0, int[] i1, int[] o, int length)
{
	if(i1.length == 2)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[y  ] 	- i1[0];
			o[y+1] 	= i0[y+1] 	- i1[1];
		}
	}
	else if(i0.length == 2)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[0] 	- i1[y  ];
			o[y+1] 	= i0[1] 	- i1[y+1];
		}
	}
	else
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[y  ] 	- i1[y  ];
			o[y+1] 	= i0[y+1] 	- i1[y+1];
		}
	}
}

/**
 * Int form of CGC: the first slot is subtracted and the second slot is added, each wrapping on
 * overflow.
 */
public static final void CGC		(int[] i0, int[] i1, int[] o, int length)
{
	if(i1.length == 2)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[y  ] 	- i1[0];
			o[y+1] 	= i0[y+1] 	+ i1[1];
		}
	}
	else if(i0.length == 2)
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[0] 	- i1[y  ];
			o[y+1] 	= i0[1] 	+ i1[y+1];
		}
	}
	else
	{
		for(int x = 0, y = 0; x < length; x++, y+=2)
		{
			o[y  ] 	= i0[y  ] 	- i1[y  ];
			o[y+1] 	= i0[y+1] 	+ i1[y+1];
		}
	}
}

public static final void VSV		(int[] i0, int[] i1, int[] o, int length)
{
	if(i1.length == 1)
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	 = i0[y  ] 	- i1[0];
		}
	}
	else if(i0.length == 3)
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	= i0[0] 	- i1[x];
		}
	}
	else
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	 = i0[y  ] 	- i1[x];
		}
	}
}

/**
 * Int triples, with the same reuse tests on exactly three slots as in the double VVV.
 */
public static final void VVV		(int[] i0, int[] i1, int[] o, int length)
{
	if(i1.length == 3)
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	= i0[y  ] 	- i1[0];
			o[y+1] 	= i0[y+1] 	- i1[1];
			o[y+2] 	= i0[y+2] 	- i1[2];
		}
	}
	else if(i0.length == 3)
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	= i0[0] 	- i1[y  ];
			o[y+1] 	= i0[1] 	- i1[y+1];
			o[y+2] 	= i0[2] 	- i1[y+2];
		}
	}
	else
	{
		for(int x = 0, y = 0; x < length; x++, y+=3)
		{
			o[y  ] 	= i0[y  ] 	- i1[y  ];
			o[y+1] 	= i0[y+1] 	- i1[y+1];
			o[y+2] 	= i0[y+2] 	- i1[y+2];
		}
	}
}

/**
 * Two inputs and one output, matching the two arrays each process overload reads and the third
 * array it writes.
 */
public int getInputs		()	{ return	2; }

public int getOutputs		()	{ return	1; }

}
