/*
 * Factory with a single CPU variant whose long-returning alloc is native.
 */
package nxm.ice.core;

import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class Smooth extends CoreFactory {

	public static class CPU extends CoreNative {@Override public native long alloc();}

}
