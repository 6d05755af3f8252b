/*
 * Takes the square root of each element of one input array and writes it into one output array,
 * for double, float and int data. validate and every process overload accept only array type 17:
 * they return the element count for it and -1 for anything else. For that type, process passes
 * arrays[0] as the input and arrays[1] as the output to the matching SS loop.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

public final class SquareRoot extends Operator implements Constants
{

public SquareRoot	 	()	{ super(); }

public SquareRoot		(int mode)					{ super(mode); }

public SquareRoot		(double parameter)				{ super(parameter); }

public SquareRoot		(int mode, double parameter)			{ super(mode, parameter); }

/**
 * Returns components for type 17, so a caller learns the same count that process would report
 * before handing over any data.
 */
public final int validate		(char opcode, int components, int arrayType)
{
	switch(arrayType)
	{
	case 17: return components;
	default: return -1;
	}
}

public final int process			(double[][] arrays, int components, int arrayType)
{
	switch(arrayType)
	{
	case 17:	SS(arrays[0], arrays[1], components); return components;
	default:		return -1;
	}
}

public final int process			(double[][] arrays, int components, int arrayType, double parameter)
{
	switch(arrayType)
	{
	case 17:	SS(arrays[0], arrays[1], components); return components;
	default:		return -1;
	}
}

/**
 * Writes o[x] for x from 0 to length-1, so both arrays need at least length entries. A negative
 * input yields NaN, as Math.sqrt does.
 */
public static final void SS			(double[] i, double[] o, int length)
{
	for(int x = 0; x < length; x++) o[x] = Math.sqrt(i[x]);

}

public final int process			(float[][] arrays, int components, int arrayType)
{
	switch(arrayType)
	{
	case 17:	SS(arrays[0], arrays[1], components); return components;
	default:		return -1;
	}
}

public final int process			(float[][] arrays, int components, int arrayType, double parameter)
{
	switch(arrayType)
	{
	case 17:	SS(arrays[0], arrays[1], components); return components;
	default:		return -1;
	}
}

public static final void SS			(float[] i, float[] o, int length)
{
	for(int x = 0; x < length; x++) o[x] = (float)(Math.sqrt(i[x]));

}

public final int process			(int[][] arrays, int components, int arrayType)
{
	switch(arrayType)
	{
	case 17:	SS(arrays[0], arrays[1], components); return components;
	default:		return -1;
	}
}

public final int process			(int[][] arrays, int components, int arrayType, double parameter)
{
	switch(arrayType)
	{
	case 17:	SS(arrays[0], arrays[1], components); return components;
	default:		return -1;
	}
}

/**
 * The cast truncates toward zero, so an input of 10 gives sqrt 3.162 and stores 3. A negative
 * input gives NaN, which the cast turns into 0.
 */
public static final void SS			(int[] i, int[] o, int length)
{
	for(int x = 0; x < length; x++) o[x] = (int)(Math.sqrt(i[x]));

}

public int getInputs					() { return	1; }

public int getOutputs				()	{ return	1; }

}
