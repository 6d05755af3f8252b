/*
 * Factory with three variants, CPU, VHS and ICE, each a CoreNative whose long-returning alloc is
 * native.
 */
package nxm.ice.core;

import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class Conv extends CoreFactory {

	public static class CPU extends CoreNative {@Override public native long alloc();}
	public static class VHS extends CoreNative {@Override public native long alloc();}
	public static class ICE extends CoreNative {@Override public native long alloc();}

}
