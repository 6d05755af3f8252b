package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
	The DotProduct operator forms dot (inner) products of two inputs.
	<p>
	The DotProduct operator has several constructors:
	<ul><pre><code>
	public DotProduct();
	public DotProduct(int state);
	public DotProduct(double scaleFactor);
	public DotProduct(int state, double scaleFactor);
	</code></pre></ul>
	<p>
	Example to form the dot product of each pair of 3-vectors from "avec" and "bvec"
	into the scalar vector "cvec":
	<p>
	<pre><code>
	DotProduct dop 	= new DotProduct();
	int n 		= avec.length / 3;
	dop.VVS(avec, bvec, cvec, n); 
	</code></pre>
	<p>
	This class has methods to operate on double arrays, float arrays, and int arrays.
	<p>
	The set of operators supported:
	<ul><pre><code>
	SSS	two scalar vectors to their inner product, one scalar in output[0]
	CCS	complex elements, each treated as a 2-vector, to one scalar per element
	VVS	3-vector elements to one scalar per element
	</code></pre></ul>
	<p>
	For CCS and VVS an input holding exactly one element is used for every element of the
	other input.
	@see Operator
	@see Constants
*/
public final class DotProduct extends Operator implements Constants {
	/**
	Constructor to create a DotProduct operator. See "validate".
	*/
	public DotProduct(){
		super();
		}
	/**
	Constructor to create a DotProduct operator. See "validate".
	@param state specify a state.
	*/
	public DotProduct(int state){
		super(state);
		}
	/**
	Constructor to create a DotProduct operator. See "validate".
	@param scale specify a scale.
	*/
	public DotProduct(double  scale){
		super(scale);
		}
	/**
	Constructor to create a DotProduct operator. See "validate".
	@param state specify a state.
	@param scale specify a scale.
	*/
	public DotProduct(int state, double scale){
		super(state, scale);
		}
	/**
	Method to validate the arguements for subsequent processing. 
	@param cods The operator arguement as a char string.
	@param state The number of input elements.
	@param cod The operator arguement as an integer.
	@return the number of output elements: 1 for SSS, the passed state for CCS and VVS,
		and -1 if the request is not supported.
	*/
	public final int validate(char cods, int state, int cod) {
		switch (cod) {
			// SSS reduces everything to a single sum, so one output element is reported whatever
			// state is passed.
			case SSS : return 1;
			case CCS : return state;
			case VVS : return state;
			}
		return -1; 
		}
	/**
	Method to process request out of place for double precision data.
	@param in The two input double arrays followed by the output double array.
	@param n The number of input elements to process.
	@param request The operator command.
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(double[][] in, int n, int request) {
		switch (request) {
			// in[2] receives one value for SSS and n values for CCS and VVS.
			case SSS : SSS(in[0], in[1], in[2], n); return n;
			case CCS : CCS(in[0], in[1], in[2], n); return n;
			case VVS : VVS(in[0], in[1], in[2], n); return n;
			}
		return -1; 
		} 
	/**
	Method to process request out of place for double precision data.
	@param in The two input double arrays followed by the output double array.
	@param n The number of input elements to process.
	@param request The operator command.
	@param sf scale factor for processing (not used).
	@return return the number of elements processed, or -1 if the request is not supported.
	*/
	public final int process(double[][] in, int n, int request, double sf) {
		return process(in, n, request);
		} 
	/**
	double SSS method: output[0] = sum of a[i]*b[i] over n elements. A one-element input
	is used for every element of the other.
	@param a The first input array.
	@param b The second input array.
	@param output The output array; only output[0] is written.
	@param n The number of elements to process.
	*/
	public static final void SSS(double[] a, double[] b, double[] output, int n) {
		// A one-element input is reused, so a={1,2,3}, b={2}, n 3 gives 2+4+6 = 12. With n 0 the
		// sum stays zero and output[0] is still written.
		int da = (a.length == 1) ? 0 : 1, db = (b.length == 1) ? 0 : 1;
		double sum = 0.0d;
		for (int i=0, ia=0, ib=0; i<n; i++, ia+=da, ib+=db) sum += a[ia] * b[ib];
		output[0] = sum;
		} 
	/**
	double CCS method: output[i] = ar*br + ai*bi, the real part of a[i]*conj(b[i]).
	@param a The first complex input array.
	@param b The second complex input array.
	@param output The scalar output array.
	@param n The number of complex elements to process.
	*/
	public static final void CCS(double[] a, double[] b, double[] output, int n) {
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		// The output holds one scalar per complex pair, n entries in all. Example: a=(1,2),
		// b=(3,4) gives 3+8 = 11. An input of length exactly 2 is reused for every pair.
		for (int i=0, ia=0, ib=0; i<n; i++, ia+=da, ib+=db)
			output[i] = a[ia] * b[ib] + a[ia+1] * b[ib+1];
		} 
	/**
	double VVS method: output[i] = ax*bx + ay*by + az*bz.
	@param a The first vector input array.
	@param b The second vector input array.
	@param output The scalar output array.
	@param n The number of vector elements to process.
	*/
	public static final void VVS(double[] a, double[] b, double[] output, int n) {
		// Example: (1,2,3)·(4,5,6) = 4+10+18 = 32. An input of length exactly 3 is one vector
		// reused for all n.
		int da = (a.length == 3) ? 0 : 3, db = (b.length == 3) ? 0 : 3;
		for (int i=0, ia=0, ib=0; i<n; i++, ia+=da, ib+=db)
			output[i] = a[ia] * b[ib] + a[ia+1] * b[ib+1] + a[ia+2] * b[ib+2];
		} 
	/**
	Method to process request out of place for float data.
	@param in The two input float arrays followed by the output float array.
	@param n The number of input elements to process.
	@param request The operator command.
	@return return the number of elements processed, or -1 if the request is not supported.
	*/
	public final int process(float[][] in, int n, int request) {
		switch (request) {
			case SSS : SSS(in[0], in[1], in[2], n); return n;
			case CCS : CCS(in[0], in[1], in[2], n); return n;
			case VVS : VVS(in[0], in[1], in[2], n); return n;
			}
		return -1; 
		} 
	/**
	Method to process request out of place for float data.
	@param sf scale factor for processing (not used).
	*/
	public final int process(float[][] in, int n, int request, double sf) {
		return process(in, n, request);
		} 
	/**
	float SSS method; the sum is accumulated in double and rounded once.
	*/
	public static final void SSS(float[] a, float[] b, float[] output, int n) {
		int da = (a.length == 1) ? 0 : 1, db = (b.length == 1) ? 0 : 1;
		double sum = 0.0d;
		// The (double) cast makes each float product exact in double before it is added. Without
		// it, the product would be rounded to float first.
		for (int i=0, ia=0, ib=0; i<n; i++, ia+=da, ib+=db) sum += (double) a[ia] * b[ib];
		output[0] = (float) sum;
		} 
	public static final void CCS(float[] a, float[] b, float[] output, int n) {
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		// Unlike float SSS, these products and sums stay in float arithmetic and round after each
		// operation.
		for (int i=0, ia=0, ib=0; i<n; i++, ia+=da, ib+=db)
			output[i] = a[ia] * b[ib] + a[ia+1] * b[ib+1];
		} 
	public static final void VVS(float[] a, float[] b, float[] output, int n) {
		int da = (a.length == 3) ? 0 : 3, db = (b.length == 3) ? 0 : 3;
		for (int i=0, ia=0, ib=0; i<n; i++, ia+=da, ib+=db)
			output[i] = a[ia] * b[ib] + a[ia+1] * b[ib+1] + a[ia+2] * b[ib+2];
		} 
	/**
	Method to process request out of place for int data.
	@param in The two input int arrays followed by the output int array.
	@param n The number of input elements to process.
	@param request The operator command.
	@return return the number of elements processed, or -1 if the request is not supported.
	*/
	public final int process(int[][] in, int n, int request) {
		switch (request) {
			case SSS : SSS(in[0], in[1], in[2], n); return n;
			case CCS : CCS(in[0], in[1], in[2], n); return n;
			case VVS : VVS(in[0], in[1], in[2], n); return n;
			}
		return -1; 
		} 
	/**
	Method to process request out of place for int data.
	@param sf scale factor for processing (not used).
	*/
	public final int process(int[][] in, int n, int request, double sf) {
		return process(in, n, request);
		} 
	/**
	int SSS method; products and the running sum wrap silently on overflow, as int
	arithmetic does.
	*/
	public static final void SSS(int[] a, int[] b, int[] output, int n) {
		int da = (a.length == 1) ? 0 : 1, db = (b.length == 1) ? 0 : 1;
		int sum = 0;
		for (int i=0, ia=0, ib=0; i<n; i++, ia+=da, ib+=db) sum += a[ia] * b[ib];
		output[0] = sum;
		} 
	public static final void CCS(int[] a, int[] b, int[] output, int n) {
		int da = (a.length == 2) ? 0 : 2, db = (b.length == 2) ? 0 : 2;
		// Products wrap here as in int SSS; for example, 50000 * 50000 gives -1794967296.
		for (int i=0, ia=0, ib=0; i<n; i++, ia+=da, ib+=db)
			output[i] = a[ia] * b[ib] + a[ia+1] * b[ib+1];
		} 
	public static final void VVS(int[] a, int[] b, int[] output, int n) {
		int da = (a.length == 3) ? 0 : 3, db = (b.length == 3) ? 0 : 3;
		// The three products are summed in int, so the sum can wrap even when each product fits.
		for (int i=0, ia=0, ib=0; i<n; i++, ia+=da, ib+=db)
			output[i] = a[ia] * b[ib] + a[ia+1] * b[ib+1] + a[ia+2] * b[ib+2];
		} 
	/**
	Method to get number of input arrays required for this operator.
	@return return 2 which is number of input arrays.
	*/
	public int getInputs() { return 2; }
	/**
	Method to get number of output arrays required for this operator.
	@return return 1 which is number of output arrays. 
	*/
	public int getOutputs() { return 1; }
	}
