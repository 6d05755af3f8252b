package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * The ELSE of an IF block. It only runs when the branch before it was taken, so it skips its own
 * branch: its nextIndex (set by the macro parser) is the line of the ENDIF.
 */
public class Else extends Intrinsic {

	@Override
	public int process() {
		// Outside a macro there is no line to jump to, so nothing moves.
		if (M.macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		// continue after the ENDIF line
		M.macro.nextIndex = nextIndex + 1;
		return 9;
	}
}
