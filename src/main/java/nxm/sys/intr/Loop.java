package nxm.sys.intr;

import nxm.sys.lib.Data;
import nxm.sys.lib.Intrinsic;

/**
 * The LOOP command repeats the lines up to its ENDLOOP a number of times:
 * <pre>
 *   LOOP COUNT [NAME]
 * </pre>
 * The result NAME, if given, holds the number of the pass, from 1 to COUNT. A COUNT of 0 or less
 * skips the loop. The macro parser sets nextIndex to the line of the ENDLOOP, which calls
 * {@link #doNext()}. BREAK and CONTINUE count only DO, WHILE and FOREACH loops; GOTO leaves a
 * LOOP early.
 */
public class Loop extends Intrinsic {
	private String item = null;
	private int count = 0;
	private int pass = 0;

	@Override
	public int process() {
		if (M.macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		// A COUNT of 0 or less makes the first doNext return false, which skips the loop.
		count = MA.getL("COUNT");
		item = MA.getU("NAME");
		pass = 0;
		// With no pass to make, the macro continues at the line after the ENDLOOP.
		if (!doNext()) M.macro.nextIndex = nextIndex + 1;
		return 9;
	}

	/**
	 * Starts the next pass. Returns true if there is one, otherwise false.
	 */
	public boolean doNext() {
		// pass counts the passes started, so the loop ends after COUNT of them.
		if (pass >= count) return false;
		pass++;
		// With COUNT 3, NAME holds 1, 2 and 3 on the three passes; an empty NAME stores nothing.
		if (item.length() > 0) MR.put(item, new Data(pass));
		return true;
	}
}
