/*
 * Computes a scaled arc cosine of each element of vector[0] into vector[1], for double, float and
 * int arrays. validate accepts only flag 17 and returns dim. Every process overload handles that
 * one flag and returns len, or -1 otherwise. The three-argument overloads multiply by the
 * inherited scale field, while the four-argument ones use the alpha passed in.
 */
package nxm.sys.libm;

import nxm.sys.inc.Constants;

/**
 * Scaled arc cosine of one input into one output.
 */
public final class ArcCosine extends Operator implements Constants {
    public ArcCosine(){}
    public ArcCosine(int index){super(index);}
    public ArcCosine(double intensity){super(intensity);}
    public ArcCosine(int index, double intensity){super(index, intensity);}
    public int getInputs() { return 1; }
    public int getOutputs() { return 1; }
    public final int validate(final char format, final int dim, final int flag) {
        
        switch (flag) {
            case 17: break; // SS
            default:  return -1;
        }

        return dim;
    }
    /**
     * Uses the inherited scale as the multiplier, so the value it holds at call time sets the
     * output scaling.
     */
    public final int process(double[][] vector, final int len, final int flag) {
        
            switch (flag) {
                case (17): SS(vector[0], vector[1], len, scale);  break;
                default: return -1;
            }
          
          return len;
    }
    public final int process(double[][] vector, final int len, final int flag, final double alpha) {
        
            switch (flag) {
                case (17): SS(vector[0], vector[1], len, alpha);  break;
                default: return -1;
            }
          
          return len;
    }
    /**
     * Math.acos returns values in [0, pi] and NaN for inputs outside [-1, 1], so out-of-range
     * samples come out as NaN. Example: a[i]=0 with alpha=2 gives pi, about 3.1416.
     */
    public static final void SS (final double[] a, double[] b,final int len, final double alpha) { for (int i=0;i < len;i++) b[i] = alpha*Math.acos(a[i]); }
    public final int process(float[][] vector, final int len, final int flag) { 
        
            switch (flag) {
                case (17): SS(vector[0], vector[1], len, scale);  break;
                default: return -1;
            }
          
          return len;
    }
    public final int process(float[][] vector, final int len, final int flag, final double alpha) { 
        
            switch (flag) {
                case (17): SS(vector[0], vector[1], len, alpha);  break;
                default: return -1;
            }
          
          return len;
    }
    /**
     * acos and the scaling run in double, and only the product is narrowed to float.
     */
    public static final void SS (final float[] a, float[] b,final int len, final double alpha) { for (int i=0;i < len;i++) b[i] = (float) (alpha*Math.acos(a[i])); }
    public final int process(int[][] vector, final int len, final int flag) {
        
            switch (flag) {
                case (17): SS(vector[0], vector[1], len, scale);  break;
                default: return -1;
            }
          
          return len;
    }
    public final int process(int[][] vector, final int len, final int flag, final double alpha) {
        
            switch (flag) {
                case (17): SS(vector[0], vector[1], len, alpha);  break;
                default: return -1;
            }
          
          return len;
    }
    /**
     * Only -1, 0 and 1 are valid int inputs. The cast truncates toward zero and turns NaN into 0.
     * Example: a[i]=0 with alpha=2 gives (int)3.14159, which is 3, and a[i]=2 gives 0.
     */
    public static final void SS (final int[] a, int[] b,final int len, final double alpha) { for (int i=0;i < len;i++) b[i] = (int) (alpha*Math.acos(a[i])); }

}
