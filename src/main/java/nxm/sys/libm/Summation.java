package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
	The Summation operator adds data elements in vectors.
	<p>
	The Summation operator has several constructors:
	<ul><pre><code>
	public Summation();
	public Summation(int state);
	public Summation(double scaleFactor);
	public Summation(int state, double scaleFactor);
	</code></pre></ul>
	<p>
	Example to add scalars from double vector named "avec"
	and place the sum into "bvec":
	<p>
	<pre><code>
	Summation sop 	= new Summation();
	int n 		= avec.length;
	sop.SS(avec, bvec, n); 
	</code></pre>
	<p>
	Example to add the elements of complex vector "avec"
	placing the complex sum into "bvec":
	<p>
	<pre><code>
	Summation sop 	= new Summation();
	int n 		= avec.length / 2;
	sop.CC(avec, bvec, n); 
	</code></pre>
	<p>
	This class has methods to operate on double arrays, float arrays, and int arrays.
	<p>
	Summation is used for both scalar and complex vectors.
	<p>
	The set of operators supported:
	<ul><pre><code>
	SS	from vector to vector (scalar)
	CC	from vector to vector (complex)
	</code></pre></ul>
	<p>
	This class implements the Constants interface so users of this class can
	conveniently use its nomenclature. The Constants interface is a Lisp-like
	colon package method of storing nominal constants.
	@see Operator
	@see Constants
*/
public final class Summation extends Operator implements Constants {
	/**
	Constructor to create a Summation operator. See "validate".
	*/
	public Summation(){
		super();
		}
	/**
	Constructor to create a Summation operator. See "validate".
	@param state specify a state.
	*/
	public Summation(int state){
		super(state);
		}
	/**
	Constructor to create a Summation operator. See "validate".
	@param scale specify a scale.
	*/
	public Summation(double  scale){
		super(scale);
		}
	/**
	Constructor to create a Summation operator. See "validate".
	@param state specify a state.
	@param scale specify a scale.
	*/
	public Summation(int state, double scale){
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
		// Only SS and CC are accepted; the state is handed back unchanged, and -1 marks any other
		// code.
		switch (cod) {
			case SS : return state;
			case CC : return state;
			}
		return -1; 
		}
	/**
	Method to process request out of place for double precision data.
	@param in Input and output double arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(double[][] in, int n, int request) {
		// Input comes from in[0] and the sum goes to in[1]; the returned count is n even for CC,
		// where n pairs were read.
		switch (request) {
			case SS : SS(in[0], in[1], n); return n;
			case CC : CC(in[0], in[1], n); return n;
			}
		return -1; 
		} 
	/**
	Method to process request out of place for double precision data.
	@param in Input and output double arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@param sf scale factor for processing (not used).
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(double[][] in, int n, int request, double sf) {
		// The scale factor sf is accepted for interface uniformity but ignored; a sum is never
		// scaled here.
		switch (request) {
			case SS : SS(in[0], in[1], n); return n;
			case CC : CC(in[0], in[1], n); return n;
			}
		return -1; 
		} 
	/**
	double SS method to sum the elements of an array into output[0].
	@param input The input array.
	@param output The output array.
	@param n The number of elements to process = limit + 1.
	*/
	public static final void SS(double[] input, double[] output, int n) {
		int count;
		// The sum is reset before accumulating, so whatever output[0] held is discarded; with n of
		// 0 the result is 0.
		output[0] = 0.0d;
		// For the int overload the running total wraps silently on overflow, since it is kept in
		// an int; the float overload accumulates in float precision.
		for (count=0; count<n; count++) {
			// Only output[0] is written; output needs a length of at least 1 whatever n is, and
			// input at least n.
			output[0] += (input[count]) ;
			}
		} 
	/**
	double CC method to sum the elements of a complex array into output[0] and output[1].
	@param input The complex input array.
	@param output The complex output array.
	@param n The full number of elements to process = limit + 1.
	*/
	public static final void CC(double[] input, double[] output, int n) {
		int ix, count;
		// Both halves are cleared first, so output must hold at least 2 elements, and an n of 0
		// leaves {0,0}.
		output[1] = 0.0d;
		output[0] = 0.0d;
		// Here n counts complex pairs, not array slots: input is read as interleaved real,
		// imaginary values, so 2*n elements are consumed. For n = 2 and input {1,2,3,4}, output
		// becomes {4,6}.
		for (ix=0, count=0; count<n;) {
			// The two post-increments run left to right, so the real part always comes from the
			// even index and the imaginary part from the odd one that follows it.
			output[0] += (input[ix++]) ; output[1] += (input[ix++]);
			count++;
			}
		} 
	/**
	Method to process request out of place for float data.
	@param in Input and output float arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(float[][] in, int n, int request) {
		switch (request) {
			case SS : SS(in[0], in[1], n); return n;
			case CC : CC(in[0], in[1], n); return n;
			}
		return -1; 
		} 
	/**
	Method to process request out of place for float data.
	@param in Input and output float arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@param sf scale factor for processing (not used).
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(float[][] in, int n, int request, double sf) {
		switch (request) {
			case SS : SS(in[0], in[1], n); return n;
			case CC : CC(in[0], in[1], n); return n;
			}
		return -1; 
		} 
	/**
	float SS method to sum the elements of an array into output[0].
	@param input The input array.
	@param output The output array.
	@param n The number of elements to process = limit + 1.
	*/
	public static final void SS(float[] input, float[] output, int n) {
		int count;
		// Both complex halves and scalar sums start from zero so repeated calls do not accumulate
		// across calls.
		output[0] = 0;
		for (count=0; count<n; count++) {
			output[0] += (input[count]) ;
			}
		} 
	/**
	float CC method to sum the elements of a complex array into output[0] and output[1].
	@param input The complex input array.
	@param output The complex output array.
	@param n The full number of elements to process = limit + 1.
	*/
	public static final void CC(float[] input, float[] output, int n) {
		int ix, count;
		output[1] = 0;
		output[0] = 0;
		// As in the double version, 2*n input elements are read for n complex values.
		for (ix=0, count=0; count<n;) {
			output[0] += (input[ix++]) ; output[1] += (input[ix++]);
			count++;
			}
		} 
	/**
	Method to process request out of place for int data.
	@param in Input and output int arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(int[][] in, int n, int request) {
		switch (request) {
			case SS : SS(in[0], in[1], n); return n;
			case CC : CC(in[0], in[1], n); return n;
			}
		return -1; 
		} 
	/**
	Method to process request out of place for int data.
	@param in Input and output int arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@param sf scale factor for processing (not used).
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(int[][] in, int n, int request, double sf) {
		switch (request) {
			case SS : SS(in[0], in[1], n); return n;
			case CC : CC(in[0], in[1], n); return n;
			}
		return -1; 
		} 
	/**
	int SS method to sum the elements of an array into output[0].
	@param input The input array.
	@param output The output array.
	@param n The number of elements to process = limit + 1.
	*/
	public static final void SS(int[] input, int[] output, int n) {
		int count;
		output[0] = 0;
		for (count=0; count<n; count++) {
			output[0] += (input[count]) ;
			}
		} 
	/**
	int CC method to sum the elements of a complex array into output[0] and output[1].
	@param input The complex input array.
	@param output The complex output array.
	@param n The full number of elements to process = limit + 1.
	*/
	public static final void CC(int[] input, int[] output, int n) {
		int ix, count;
		output[1] = 0;
		output[0] = 0;
		// Each component is summed in int and can overflow without any error.
		for (ix=0, count=0; count<n;) {
			output[0] += (input[ix++]) ; output[1] += (input[ix++]);
			count++;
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
