/*
 * Adds two input arrays element by element into a third output array, for double, float and int
 * data. validate checks that a flag is one of six supported layouts and echoes dim back. Each
 * process overload switches on the same flag to a static kernel, which reads inputs from vector[0]
 * and vector[1] and writes vector[2]. The kernels treat data as plain scalars, interleaved complex
 * pairs or packed three-component vectors, and each one broadcasts an input holding a single
 * element against the other. process returns len when a kernel ran, and -1 with nothing written
 * for any other flag.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Element-wise addition of two inputs into one output.
 */
public final class Add extends Operator implements Constants {
    public Add(){}
    public Add(int index){super(index);}
    public Add(double intensity){super(intensity);}
    public Add(int index, double intensity){super(index, intensity);}
    /**
     * Two inputs and one output, matching process reading vector[0] and vector[1] and writing
     * vector[2].
     */
    public int getInputs() { return 2; }
    public int getOutputs() { return 1; }
    /**
     * Accepts only the six flag values that process handles, returning dim unchanged for them and
     * -1 for any other.
     */
    public final int validate(final char format, final int dim, final int flag) {
        
        // Keep these cases in step with the switches in every process overload, or validate will
        // approve a flag that process then rejects with -1.
        switch (flag) {
            case 273: break; // SSS
            case 530: break; // CSC
            case 546: break; // CCC
            case 674: break; // CGC
            case 787: break; // VSV
            case 819: break; // VVV
            default:  return -1;
        }

        return dim;
    }
    /**
     * Runs the kernel picked by flag over len elements. vector[2] must already be allocated and
     * large enough, because the kernels write into it and never resize it. Returns len, or -1 with
     * no writes when flag is not one of the six cases.
     */
    public final int process(double[][] vector, final int len, final int flag) {

            switch (flag) {
                case (273): SSS(vector[0], vector[1], vector[2], len);  break;
                case (530): CSC(vector[0], vector[1], vector[2], len);  break;
                case (546): CCC(vector[0], vector[1], vector[2], len);  break;
                case (674): CGC(vector[0], vector[1], vector[2], len);  break;
                case (787): VSV(vector[0], vector[1], vector[2], len);  break;
                case (819): VVV(vector[0], vector[1], vector[2], len);  break;
                default: return -1;
            }

          return len;
    }
    /**
     * Dispatches the same six flags to the same kernels as the three-argument form, with identical
     * results and return value.
     */
    public final int process(double[][] vector, final int len, final int flag, final double alpha) {

            switch (flag) {
                case (273): SSS(vector[0], vector[1], vector[2], len);  break;
                case (530): CSC(vector[0], vector[1], vector[2], len);  break;
                case (546): CCC(vector[0], vector[1], vector[2], len);  break;
                case (674): CGC(vector[0], vector[1], vector[2], len);  break;
                case (787): VSV(vector[0], vector[1], vector[2], len);  break;
                case (819): VVV(vector[0], vector[1], vector[2], len);  break;
                default: return -1;
            }

          return len;
    }
    /**
     * Scalar add with broadcasting chosen by array length. A one-element b is added to every a[i];
     * otherwise a one-element a is added to every b[i]; otherwise pairs are summed. b is tested
     * first, so when both have length one, b[0] is the value broadcast. Example: a={1,2,3},
     * b={10}, len=3 gives c={11,12,13}.
     */
    public static final void SSS (final double[] a,final double[] b,double[]  c,final int len) { if (b.length == 1) { for (int i=0;i < len;i++) c[i] = (a[i] + b[0]);
                                                                   } else if (a.length == 1) { for (int i=0;i < len;i++) c[i] = (a[0] + b[i]);
                                                                   } else { for (int i=0;i < len;i++) c[i] = (a[i] + b[i]);
                                                                   } }
    /**
     * Complex a plus real b. j steps over interleaved real/imaginary pairs while i indexes b, so a
     * and c are touched up to index 2*(len-1) and a non-broadcast b needs len entries. Only the
     * real slot c[j] is written, so imaginary slots of c keep whatever they held. A two-entry a
     * counts as one complex value, and its real part a[0] is what gets broadcast. Example:
     * a={1,5,2,6}, b={10,20}, len=2 gives c[0]=11 and c[2]=22.
     */
    public static final void CSC (final double[] a,final double[] b, double[] c,final int len) { if (b.length == 1) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +    b[0]; }
                                                                   } else if (a.length == 2) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] =    a[0] + b[i]; }
                                                                   } else { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +       b[i]; }}}
    /**
     * Complex plus complex on interleaved pairs. A two-entry b, or failing that a two-entry a, is
     * one complex value added to every pair of the other. Example: a={1,2,3,4}, b={10,20}, len=2
     * gives c={11,22,13,24}.
     */
    public static final void CCC (final double[] a,final double[] b, double[] c,final int len) { if (b.length == 2) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +     b[0]; c[j+1] = a[j+1] +   b[1]; }
                                                                   } else if (a.length == 2) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] =    a[0] +   b[j]; c[j+1] =    a[1] + b[j+1]; }
                                                                   } else { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +       b[j]; c[j+1] = a[j+1] +    b[j+1]; }}}
    // adds the complex conjugate of b to a
    public static final void CGC (final double[] a,final double[] b, double[] c,final int len) { if (b.length == 2) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +     b[0]; c[j+1] = a[j+1] -   b[1]; }
                                                                   } else if (a.length == 2) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] =    a[0] +   b[j]; c[j+1] =    a[1] - b[j+1]; }
                                                                   } else { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +       b[j]; c[j+1] = a[j+1] -    b[j+1]; }}}
    /**
     * Three-component vectors plus a real value, with j advancing by three per element. Only the
     * first component c[j] of each triple is written; the other two slots in c are left untouched.
     * A one-entry b is broadcast. A three-entry a is treated as a single vector, and only its
     * first component a[0] is added to each b[i].
     */
    public static final void VSV (final double[] a,final double[] b, double[] c,final int len) { if (b.length == 1) { for (int i=0,j=0;i < len;i++,j+=3) c[j] = a[j] + b[0];
                                                                   } else if (a.length == 3) { for (int i=0,j=0;i < len;i++,j+=3) c[j] = a[0] + b[i];
                                                                   } else { for (int i=0,j=0;i < len;i++,j+=3) c[j] = a[j] + b[i]; }}
    /**
     * Adds packed triples component by component. A three-entry b, or failing that a three-entry
     * a, is one vector added to every triple of the other. Example: a={1,2,3,4,5,6}, b={10,20,30},
     * len=2 gives c={11,22,33,14,25,36}.
     */
    public static final void VVV (final double[] a,final double[] b, double[] c,final int len) { if (b.length == 3) { for (int i=0,j=0;i < len;i++,j+=3) { c[j] = a[j] +     b[0]; c[j+1] = a[j+1] +   b[1];c[j+2] = a[j+2] + b[2]; }
                                                                   } else if (a.length == 3) { for (int i=0,j=0;i < len;i++,j+=3) { c[j] =    a[0] +   b[j]; c[j+1] =    a[1] + b[j+1];c[j+2] =    a[2] + b[j+2]; }
                                                                   } else { for (int i=0,j=0;i < len;i++,j+=3) { c[j] = a[j] +       b[j]; c[j+1] = a[j+1] +    b[j+1];c[j+2] = a[j+2] +   b[j+2]; }}}
    /**
     * Float twin of the double dispatcher, with the same flags, the same array roles and the same
     * return of len or -1.
     */
    public final int process(float[][] vector, final int len, final int flag) {

            switch (flag) {
                case (273): SSS(vector[0], vector[1], vector[2], len);  break;
                case (530): CSC(vector[0], vector[1], vector[2], len);  break;
                case (546): CCC(vector[0], vector[1], vector[2], len);  break;
                case (674): CGC(vector[0], vector[1], vector[2], len);  break;
                case (787): VSV(vector[0], vector[1], vector[2], len);  break;
                case (819): VVV(vector[0], vector[1], vector[2], len);  break;
                default: return -1;
            }

          return len;
    }
    /**
     * Same flag table and kernels as the three-argument float form, with the same results.
     */
    public final int process(float[][] vector, final int len, final int flag, final double alpha) {

            switch (flag) {
                case (273): SSS(vector[0], vector[1], vector[2], len);  break;
                case (530): CSC(vector[0], vector[1], vector[2], len);  break;
                case (546): CCC(vector[0], vector[1], vector[2], len);  break;
                case (674): CGC(vector[0], vector[1], vector[2], len);  break;
                case (787): VSV(vector[0], vector[1], vector[2], len);  break;
                case (819): VVV(vector[0], vector[1], vector[2], len);  break;
                default: return -1;
            }

          return len;
    }
    /**
     * The float kernels follow the double ones branch for branch. Sums are done in float
     * precision, so results may round differently from the double path for the same inputs.
     */
    public static final void SSS (final float[] a,final float[] b,float[]  c,final int len) { if (b.length == 1) { for (int i=0;i < len;i++) c[i] = a[i] + b[0];
                                                                   } else if (a.length == 1) { for (int i=0;i < len;i++) c[i] = a[0] + b[i];
                                                                   } else { for (int i=0;i < len;i++) c[i] = a[i] + b[i];
                                                                   } }
    public static final void CSC (final float[] a,final float[] b, float[] c,final int len) { if (b.length == 1) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +    b[0]; }
                                                                   } else if (a.length == 2) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] =    a[0] + b[i]; }
                                                                   } else { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +       b[i]; }}}
    public static final void CCC (final float[] a,final float[] b, float[] c,final int len) { if (b.length == 2) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +     b[0]; c[j+1] = a[j+1] +   b[1]; }
                                                                   } else if (a.length == 2) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] =    a[0] +   b[j]; c[j+1] =    a[1] + b[j+1]; }
                                                                   } else { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +       b[j]; c[j+1] = a[j+1] +    b[j+1]; }}}
    // adds the complex conjugate of b to a
    public static final void CGC (final float[] a,final float[] b, float[] c,final int len) { if (b.length == 2) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +     b[0]; c[j+1] = a[j+1] -   b[1]; }
                                                                   } else if (a.length == 2) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] =    a[0] +   b[j]; c[j+1] =    a[1] - b[j+1]; }
                                                                   } else { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +       b[j]; c[j+1] = a[j+1] -    b[j+1]; }}}
    /**
     * Float form of the vector-plus-real kernel, with the same single-component write per triple
     * and the same order of broadcast tests.
     */
    public static final void VSV (final float[] a,final float[] b, float[] c,final int len) { if (b.length == 1) { for (int i=0,j=0;i < len;i++,j+=3) c[j] = a[j] + b[0];
                                                                   } else if (a.length == 3) { for (int i=0,j=0;i < len;i++,j+=3) c[j] = a[0] + b[i];
                                                                   } else { for (int i=0,j=0;i < len;i++,j+=3) c[j] = a[j] + b[i]; }}
    public static final void VVV (final float[] a,final float[] b, float[] c,final int len) { if (b.length == 3) { for (int i=0,j=0;i < len;i++,j+=3) { c[j] = a[j] +     b[0]; c[j+1] = a[j+1] +   b[1];c[j+2] = a[j+2] + b[2]; }
                                                                   } else if (a.length == 3) { for (int i=0,j=0;i < len;i++,j+=3) { c[j] =    a[0] +   b[j]; c[j+1] =    a[1] + b[j+1];c[j+2] =    a[2] + b[j+2]; }
                                                                   } else { for (int i=0,j=0;i < len;i++,j+=3) { c[j] = a[j] +       b[j]; c[j+1] = a[j+1] +    b[j+1];c[j+2] = a[j+2] +   b[j+2]; }}}
    /**
     * Int dispatcher with the same flag table as the double and float forms; vector[2] must be an
     * int array sized like the inputs.
     */
    public final int process(int[][] vector, final int len, final int flag) {

            switch (flag) {
                case (273): SSS(vector[0], vector[1], vector[2], len);  break;
                case (530): CSC(vector[0], vector[1], vector[2], len);  break;
                case (546): CCC(vector[0], vector[1], vector[2], len);  break;
                case (674): CGC(vector[0], vector[1], vector[2], len);  break;
                case (787): VSV(vector[0], vector[1], vector[2], len);  break;
                case (819): VVV(vector[0], vector[1], vector[2], len);  break;
                default: return -1;
            }

          return len;
    }
    /**
     * Same table again for int arrays, giving the same results as its three-argument sibling.
     */
    public final int process(int[][] vector, final int len, final int flag, final double alpha) {

            switch (flag) {
                case (273): SSS(vector[0], vector[1], vector[2], len);  break;
                case (530): CSC(vector[0], vector[1], vector[2], len);  break;
                case (546): CCC(vector[0], vector[1], vector[2], len);  break;
                case (674): CGC(vector[0], vector[1], vector[2], len);  break;
                case (787): VSV(vector[0], vector[1], vector[2], len);  break;
                case (819): VVV(vector[0], vector[1], vector[2], len);  break;
                default: return -1;
            }

          return len;
    }
    /**
     * Int sums use Java int arithmetic, so a total past Integer.MAX_VALUE wraps around instead of
     * saturating. For example, 2147483647 + 1 gives -2147483648.
     */
    public static final void SSS ( final int[] a,final int[] b,int[]  c,final int len) { if (b.length == 1) { for (int i=0;i < len;i++) c[i] = a[i] + b[0];
                                                                   } else if (a.length == 1) { for (int i=0;i < len;i++) c[i] = a[0] + b[i];
                                                                   } else { for (int i=0;i < len;i++) c[i] = a[i] + b[i];
                                                                   } }
    /**
     * As in the double version, only the even slots of c are written, and a two-entry a
     * contributes just a[0]. Each sum can wrap on int overflow.
     */
    public static final void CSC ( final int[] a,final int[] b, int[] c,final int len) { if (b.length == 1) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +    b[0]; }
                                                                   } else if (a.length == 2) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] =    a[0] + b[i]; }
                                                                   } else { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +       b[i]; }}}
    public static final void CCC ( final int[] a,final int[] b, int[] c,final int len) { if (b.length == 2) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +     b[0]; c[j+1] = a[j+1] +   b[1]; }
                                                                   } else if (a.length == 2) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] =    a[0] +   b[j]; c[j+1] =    a[1] + b[j+1]; }
                                                                   } else { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +       b[j]; c[j+1] = a[j+1] +    b[j+1]; }}}
    // adds the complex conjugate of b to a
    public static final void CGC ( final int[] a,final int[] b, int[] c,final int len) { if (b.length == 2) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +     b[0]; c[j+1] = a[j+1] -   b[1]; }
                                                                   } else if (a.length == 2) { for (int i=0,j=0;i < len;i++,j+=2) { c[j] =    a[0] +   b[j]; c[j+1] =    a[1] - b[j+1]; }
                                                                   } else { for (int i=0,j=0;i < len;i++,j+=2) { c[j] = a[j] +       b[j]; c[j+1] = a[j+1] -    b[j+1]; }}}
    /**
     * Writes one int per triple at offsets 0, 3, 6 and so on, so c must reach index 3*(len-1) even
     * though only a third of its slots are set.
     */
    public static final void VSV ( final int[] a,final int[] b, int[] c,final int len) { if (b.length == 1) { for (int i=0,j=0;i < len;i++,j+=3) c[j] = a[j] + b[0];
                                                                   } else if (a.length == 3) { for (int i=0,j=0;i < len;i++,j+=3) c[j] = a[0] + b[i];
                                                                   } else { for (int i=0,j=0;i < len;i++,j+=3) c[j] = a[j] + b[i]; }}
    /**
     * Tests b's length before a's, as the other VVV kernels do, so a three-entry b is always the
     * one broadcast.
     */
    public static final void VVV ( final int[] a,final int[] b, int[] c,final int len) { if (b.length == 3) { for (int i=0,j=0;i < len;i++,j+=3) { c[j] = a[j] +     b[0]; c[j+1] = a[j+1] +   b[1];c[j+2] = a[j+2] + b[2]; }
                                                                   } else if (a.length == 3) { for (int i=0,j=0;i < len;i++,j+=3) { c[j] =    a[0] +   b[j]; c[j+1] =    a[1] + b[j+1];c[j+2] =    a[2] + b[j+2]; }
                                                                   } else { for (int i=0,j=0;i < len;i++,j+=3) { c[j] = a[j] +       b[j]; c[j+1] = a[j+1] +    b[j+1];c[j+2] = a[j+2] +   b[j+2]; }}}          
}
