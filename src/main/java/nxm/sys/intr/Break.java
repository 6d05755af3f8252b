package nxm.sys.intr;

import nxm.sys.lib.Command;
import nxm.sys.lib.Intrinsic;

/**
 * Break out of DO loops, WHILE loops and FOREACH loops.
 */
public class Break extends Intrinsic {

	int level;
	int index;
	Command cmd;

	public int process() {
		level = MA.getL("LEVELS");

		// Search to the end of the macro or until the level counter reaches
		// zero.
		index = M.macro.nextIndex;
		// Each nested DO, WHILE or FOREACH adds a level and each end removes one, so only
		// enclosing loops count; LEVELS zero or less leaves execution unchanged.
		while (index < M.macro.lastIndex && level > 0) {
			cmd = M.macro.lines[index++].cmd;
			if (cmd instanceof Do) {
				++level;
			} else if (cmd instanceof Enddo) {
				--level;
			} else if (cmd instanceof While) {
				++level;
			} else if (cmd instanceof Endwhile) {
				--level;
			} else if (cmd instanceof Foreach) {
				++level;
			} else if (cmd instanceof Endfor) {
				--level;
			}
		}
		// Execution resumes after the matching end line, or at the macro end if none is found.
		M.macro.nextIndex = index;
		return 9;
	}
}
