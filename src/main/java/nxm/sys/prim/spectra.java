/*
 * Declares nothing beyond fft, so it inherits all of fft's behaviour unchanged.
 */
package nxm.sys.prim;

public class spectra extends fft{

}
