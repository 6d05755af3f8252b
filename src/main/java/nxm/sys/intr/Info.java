/*
 * Prints the TEXT argument as an informational message and returns 9.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

public class Info extends Intrinsic {


	@Override
	public int process() {

		M.info(MA.getCS("TEXT"));

		return 9;

	}
}
