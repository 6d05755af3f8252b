package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
	The Tangent operator takes the tangent of vectors.
	<p>
	The Tangent operator has several constructors:
	<ul><pre><code>
	public Tangent();
	public Tangent(int);
	public Tangent(double);
	public Tangent(int, double);
	</code></pre></ul>
	<p>
	Example to do scalar tangent from double vector named "avec"
	and place them into into "bvec":
	<p>
	<pre><code>
	Tangent sop 	= new Tangent();
	int n 			= avec.length;
	sop.SS(avec, bvec, n, 1.0); 
	</code></pre>
	<p>
	This class has methods to operate on double arrays, float arrays, and int arrays.
	<p>
	The set of operators supported:
	<ul><pre><code>
	SS	from vector to vector (scalar)
	</code></pre></ul>
	<p>
	This class implements the Constants interface so users of this class can
	conveniently use its nomenclature. The Constants interface is a Lisp-like
	colon package method of storing nominal constants.
	@see Operator
	@see Constants
*/
public final class Tangent extends Operator implements Constants {
	/**
	Constructor to create a new Tangent operator. See "validate".
	*/
	public Tangent(){
		super();
		}
	/**
	Constructor to create a new Tangent operator. See "validate".
	@param state specify a state.
	*/
	public Tangent(int state){
		super(state);
		}
	/**
	Constructor to create a new Tangent operator. See "validate".
	@param scale specify a scale.
	*/
	public Tangent(double  scale){
		super(scale);
		}
	/**
	Constructor to create a new Tangent operator. See "validate".
	@param state specify a state.
	@param scale specify a scale.
	*/
	public Tangent(int state, double scale){
		super(state, scale);
		}
	/**
	Method to validate the arguements for subsequent processing. 
	This should be called before any of the operators are invoked,
	to insure the arguments specifying the operator are ok.
	@param cods The operator arguement as a char string.
	@param state The operator state.
	@param cod The operator arguement as an integer.
	@return the passed state if ok and -1 if the request is not supported.
	*/
	public final int validate(char cods, int state, int cod) {
		// SS is the only supported code; anything else yields -1.
		switch (cod) {
			case SS : return state;
			}
		return -1; 
		}
	/**
	Method to process request out of place for double precision data, using the operator's scale.
	@param in Input and output double arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(double[][] in, int n, int request) {
		switch (request) {
			// This overload uses the scale held by the operator instance, while the four-argument
			// one uses the caller's sf instead.
			case SS : SS(in[0], in[1], n, scale); return n;
			}
		return -1; 
		} 
	/**
	Method to process request out of place for double precision data.
	@param in Input and output double arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@param sf scale factor for processing.
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(double[][] in, int n, int request, double sf) {
		switch (request) {
			case SS : SS(in[0], in[1], n, sf); return n;
			}
		return -1; 
		} 
	/**
	Method to take the tangent of the scaled elements of a double array.
	@param input The input double array.
	@param output The output double array.
	@param n The full number of elements to process (limit + 1).
	@param scale The scale factor to operate on the data.
	*/
	public static final void SS(double[] input, double[] output, int n, double scale) {
		int count;
		// Output is written element for element and may be the same array as input, since each
		// slot is read before it is written.
		for  (count=0; count<n; count++) {
			// The scale multiplies the input before the tangent, so inputs in degrees can be
			// converted by passing the degrees-to-radians factor; with scale 1.0 the input is
			// taken as radians.
			output[count] = Math.tan(input[count] * scale);
			}
		} 
	/**
	Method to process request out of place for float data, using the operator's scale.
	@param in Input and output float arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(float[][] in, int n, int request) {
		switch (request) {
			case SS : SS(in[0], in[1], n, scale); return n;
			}
		return -1; 
		} 
	/**
	Method to process request out of place for float data.
	@param in Input and output float arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@param sf scale factor for processing.
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(float[][] in, int n, int request, double sf) {
		switch (request) {
			case SS : SS(in[0], in[1], n, sf); return n;
			}
		return -1; 
		} 
	/**
	Method to take the tangent of the scaled elements of a float array.
	@param input The input float array.
	@param output The output float array.
	@param n The full number of elements to process (limit + 1).
	@param scale The scale factor to operate on the data.
	*/
	public static final void SS(float[] input, float[] output, int n, double scale) {
		int count;
		for  (count=0; count<n; count++) {
			// The tangent is computed in double and only narrowed to float when stored, so large
			// results near odd multiples of pi/2 may become infinite in float.
			output[count] = (float)Math.tan((double)(input[count]) * scale);
			}
		} 
	/**
	Method to process request out of place for int data, using the operator's scale.
	@param in Input and output int arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(int[][] in, int n, int request) {
		switch (request) {
			case SS : SS(in[0], in[1], n, scale); return n;
			}
		return -1; 
		} 
	/**
	Method to process request out of place for int data.
	@param in Input and output int arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@param sf scale factor for processing.
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(int[][] in, int n, int request, double sf) {
		switch (request) {
			case SS : SS(in[0], in[1], n, sf); return n;
			}
		return -1; 
		} 
	/**
	Method to take the tangent of the scaled elements of an int array.
	@param input The input int array.
	@param output The output int array.
	@param n The full number of elements to process (limit + 1).
	@param scale The scale factor to operate on the data.
	*/
	public static final void SS(int[] input, int[] output, int n, double scale) {
		int count;
		for  (count=0; count<n; count++) {
			// The double result is truncated toward zero by the cast; values beyond the int range
			// saturate at its limits and NaN becomes 0.
			output[count] = (int)Math.tan((double)(input[count]) * scale);
			}
		} 
	/**
	Method to get number of input arrays required for this operator.
	@return return 1 which is number of input arrays.
	*/
	public int getInputs() { return 1; }
	/**
	Method to get number of output arrays required for this operator.
	@return return 1 which is number of output arrays. 
	*/
	public int getOutputs() { return 1; }
}
