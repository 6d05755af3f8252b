package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * The end of a LOOP. The macro parser sets nextIndex to the line of the LOOP; while passes are
 * left, the macro goes back to the first line of the loop.
 */
public class Endloop extends Intrinsic {

	@Override
	public int process() {
		if (M.macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		// Without another pass the macro goes on at the line after this one.
		if (((Loop) M.macro.lines[nextIndex].cmd).doNext()) M.macro.nextIndex = nextIndex + 1;
		return 9;
	}
}
