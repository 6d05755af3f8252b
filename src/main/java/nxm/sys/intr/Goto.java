/*
 * Moves the running macro to the named label's line; it reports an error when no macro is running
 * or the lookup gives no positive index.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

public class Goto extends Intrinsic {
    @Override
    public int process() {
    	if (M.macro == null) {
    		M.error("No macro executing ...");
    		return 9;
    	}
    	String label = MA.getU("NAME");
    	int index = M.macro.lookupIndex(label);
    	if (index > 0) {
    		M.macro.nextIndex = index;
    	} else {
    		M.error("Label name "+label+" not found");
    	}
    	return 9;
    }
}
