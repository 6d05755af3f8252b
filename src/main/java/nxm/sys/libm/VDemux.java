package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
	The VDemux operator demultiplexes vectors.
	<p>
	The VDemux operator has several constructors:
	<ul><pre><code>
	public VDemux();
	public VDemux(int);
	public VDemux(double);
	public VDemux(int, double);
	</code></pre></ul>
	<p>
	Example to demultiplex an interleaved vector of 3 scalars into separate vectors:
	<p>
	<pre><code>
	VDemux mop 	= new VDemux();
	int n 		= avec.length / 3;
	mop.VSSS(avec, bvec, cvec, dvec, n); 
	</code></pre>
	<p>
	This class has methods to operate on double arrays, float arrays, and int arrays.
	<p>
	The set of operators supported:
	<ul><pre><code>
	VSSS	from vector to 3 scalar vectors
	</code></pre></ul>
	<p>
	This class implements the Constants interface so users of this class can
	conveniently use its nomenclature. The Constants interface is a Lisp-like
	colon package method of storing nominal constants.
	@see Operator
	@see Constants
*/
public final class VDemux extends Operator implements Constants {
	/**
	Constructor to create a VDemux operator. See "validate".
	*/
	public VDemux(){
		super();
		}
	/**
	Constructor to create a VDemux operator. See "validate".
	@param state specify a state.
	*/
	public VDemux(int state){
		super(state);
		}
	/**
	Constructor to create a VDemux operator. See "validate".
	@param scale specify a scale.
	*/
	public VDemux(double  scale){
		super(scale);
		}
	/**
	Constructor to create a VDemux operator. See "validate".
	@param state specify a state.
	@param scale specify a scale.
	*/
	public VDemux(int state, double scale){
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
		// VSSS is the only accepted code; others return -1.
		switch (cod) {
			case VSSS : return state;
			}
		return -1; 
		}
	/**
	Method to process request out of place for double precision data.
	@param in Input double array followed by the 3 output double arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(double[][] in, int n, int request) {
		switch (request) {
			// in[0] is the interleaved source and in[1] to in[3] receive the three streams, so the
			// array of arrays must hold four entries.
			case VSSS : VSSS(in[0], in[1], in[2], in[3], n); return n;
			}
		return -1; 
		} 
	/**
	Method to process request out of place for double precision data.
	@param in Input double array followed by the 3 output double arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@param sf scale factor for processing (not used).
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(double[][] in, int n, int request, double sf) {
		switch (request) {
			// The scale factor sf is not applied; the data is only rearranged.
			case VSSS : VSSS(in[0], in[1], in[2], in[3], n); return n;
			}
		return -1; 
		} 
	/**
	double VSSS method to undo a multiplex operation and generate 3 vectors.
	@param input The data array to demux.
	@param output0 The first data array to place de-muxed elements.
	@param output1 The second data array to place de-muxed elements.
	@param output2 The third data array to place de-muxed elements.
	@param n The number of elements in each of the output arrays.
	*/
	public static final void VSSS(double[] input,
						double[] output0, double[] output1, double[] output2,
						int n
						){
		// Input is read as interleaved triples, so 3*n elements are consumed; each output needs at
		// least n elements. For input {1,2,3,4,5,6} and n = 2 the outputs become {1,4}, {2,5} and
		// {3,6}.
		for  (int i1=0, i2=0; i1<n;) {
			// The three post-increments run in statement order, so slot 0 of each triple goes to
			// output0, slot 1 to output1 and slot 2 to output2.
			output0[i1] = input[i2++];
			output1[i1] = input[i2++];
			output2[i1] = input[i2++];
			i1++;
			}
		} 
	/**
	Method to process request out of place for float data.
	@param in Input float array followed by the 3 output float arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(float[][] in, int n, int request) {
		switch (request) {
			case VSSS : VSSS(in[0], in[1], in[2], in[3], n); return n;
			}
		return -1; 
		} 
	/**
	Method to process request out of place for float data.
	@param in Input float array followed by the 3 output float arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@param sf scale factor for processing (not used).
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(float[][] in, int n, int request, double sf) {
		switch (request) {
			case VSSS : VSSS(in[0], in[1], in[2], in[3], n); return n;
			}
		return -1; 
		} 
	/**
	Float VSSS method to undo a multiplex operation and generate 3 vectors.
	@param input The data array to demux.
	@param output0 The first data array to place de-muxed elements.
	@param output1 The second data array to place de-muxed elements.
	@param output2 The third data array to place de-muxed elements.
	@param n The number of elements in each of the output arrays.
	*/
	public static final void VSSS(float[] input,
						float[] output0, float[] output1, float[] output2,
						int n
						){
		// Elements are copied without conversion; n counts output elements, not input elements.
		for  (int i1=0, i2=0; i1<n;) {
			output0[i1] = (input[i2++]);
			output1[i1] = (input[i2++]);
			output2[i1] = (input[i2++]);
			i1++;
			}
		} 
	/**
	Method to process request out of place for int data.
	@param in Input int array followed by the 3 output int arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(int[][] in, int n, int request) {
		switch (request) {
			// The returned n is the per-output count; the input consumed is three times that.
			case VSSS : VSSS(in[0], in[1], in[2], in[3], n); return n;
			}
		return -1; 
		} 
	/**
	Method to process request out of place for int data.
	@param in Input int array followed by the 3 output int arrays.
	@param n The number elements in the array to process (limit + 1).
	@param request The operator command.
	@param sf scale factor for processing (not used).
	@return return the number of elements processed: this equals the passed "n".  
		If the request is not supported then -1 is returned.
	*/
	public final int process(int[][] in, int n, int request, double sf) {
		switch (request) {
			case VSSS : VSSS(in[0], in[1], in[2], in[3], n); return n;
			}
		return -1; 
		} 
	/**
	Int VSSS method to undo a multiplex operation and generate 3 vectors.
	@param input The data array to demux.
	@param output0 The first data array to place de-muxed elements.
	@param output1 The second data array to place de-muxed elements.
	@param output2 The third data array to place de-muxed elements.
	@param n The number of elements in each of the output arrays.
	*/
	public static final void VSSS(int[] input,
						int[] output0, int[] output1, int[] output2,
						int n
						){
		// As for the other types, input must hold 3*n ints and is not modified.
		for  (int i1=0, i2=0; i1<n;) {
			output0[i1] = (input[i2++]);
			output1[i1] = (input[i2++]);
			output2[i1] = (input[i2++]);
			i1++;
			}
		} 
	/**
	Method to get number of input arrays required for this operator.
	@return return 1 which is number of input arrays.
	*/
	public int getInputs() { return 1; }
	/**
	Method to get number of output arrays required for this operator.
	@return return 3 which is number of output arrays. 
	*/
	public int getOutputs() { return 3; }
	}
