/*
 * Only reports an error when run, then returns 9.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

public class Include extends Intrinsic {

	@Override
	public int process() {
		M.error("This command should be intercepted by the macro parser");
		return 9;
	}
}
