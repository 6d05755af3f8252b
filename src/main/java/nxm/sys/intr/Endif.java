package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * The end of an IF block. The jumps of IF, ELSEIF and ELSE lead to the line after it, so it only
 * marks the end of the block; IF counts it as a branch whose test is always true.
 */
public class Endif extends Intrinsic {

	@Override
	public int process() {
		if (M.macro == null) {
			M.error("No macro executing ...");
		}
		// The jumps of the block already land after this line, so there is nothing more to do.
		return 9;
	}
}
