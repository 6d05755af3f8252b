package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * The ELSEIF of an IF block. IF tests it while it looks for the branch to take, and then goes on
 * after this line, so this command itself only runs when the branch before it was taken. It then
 * skips the rest of the block.
 */
public class Elseif extends Intrinsic {

	@Override
	public int process() {
		if (M.macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		// The macro parser links each ELSEIF to the next ELSEIF, ELSE or ENDIF of the same block
		// through nextIndex; the chain ends at the ENDIF.
		int n = nextIndex;
		// Every line on the chain must hold an Intrinsic, or the cast fails; a nextIndex of 0 or
		// less stops the walk.
		while (n > 0 && !(M.macro.lines[n].cmd instanceof Endif)) {
			n = ((Intrinsic) M.macro.lines[n].cmd).nextIndex;
		}
		// continue after the ENDIF line
		M.macro.nextIndex = n + 1;
		return 9;
	}
}
