package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Shell;

/**
 * The last line of a macro's main branch. A pipe that is still on is turned off first (as by
 * PIPE OFF), so the macro runs its pipe to the end; then the main branch stops, which keeps it
 * from running on into the SUBROUTINE and PROCEDURE definitions that follow.
 */
public class Endmacro extends Intrinsic {
	/**
	 * True while a PIPE OFF that stepped back to this line waits for its pipe, so the next run
	 * calls PIPE OFF again.
	 */
	private boolean piped = false;

	@Override
	public int process() {
		if (M.macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		// PIPE OFF runs twice for an open pipe: first it steps the macro back to this line and
		// lets the pipe run, then, once the pipe has stopped, it clears the commands left.
		if (M.pipeMode != 0 || piped) {
			piped = (M.pipeMode != 0);
			int index = M.macro.nextIndex;
			Shell.runCommand(M, "PIPE,OFF");
			// A changed next line means PIPE OFF stepped back to this line: leave now and finish
			// on the next run.
			if (M.macro.nextIndex != index) return 9;
			piped = false;
		}
		// end of the main branch
		M.macro.nextIndex = -1;
		return 9;
	}
}
