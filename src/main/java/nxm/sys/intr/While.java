package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * The WHILE command runs the lines up to its ENDWHILE as long as its test is true:
 * <pre>
 *   WHILE A TEST B [AND|OR|XOR C TEST D ...]
 * </pre>
 * The tests are those of IF. The macro parser sets nextIndex to the line of the ENDWHILE, which
 * goes back to this line to test again.
 */
public class While extends Intrinsic {

	@Override
	public int process() {
		if (M.macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		// A false test leaves the loop: continue after the ENDWHILE line.
		if (!MA.logicalTest()) M.macro.nextIndex = nextIndex + 1;
		return 9;
	}
}
