package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * The end of a WHILE loop. The macro parser sets nextIndex to the line of the WHILE, which is run
 * again to test whether the loop goes on.
 */
public class Endwhile extends Intrinsic {

	@Override
	public int process() {
		if (M.macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		// Back to the WHILE itself, not past it, so its test is made again.
		M.macro.nextIndex = nextIndex;
		return 9;
	}
}
