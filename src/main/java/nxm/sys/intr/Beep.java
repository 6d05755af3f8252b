package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Time;

/**
 * Turn console beep ON or OFF or perform a beep FUNC number of times
 * separated by DELAY seconds.
 */
public class Beep extends Intrinsic {

	public int process() {
		String func = MA.getU("FUNC");
		if (func.equals("ON")) {
			// Bit 0x10 of M.verify holds the console-beep setting; other bits are unchanged.
			M.verify = M.verify | 0x10;
		} else if (func.equals("OFF")) {
			M.verify = M.verify & ~0x10;
		} else {
			int count = MA.getL("FUNC");
			double delay = MA.getD("DELAY");
			int i = 0;
			while (i < count) {
				Shell.beep();
				// The delay is only between beeps, so count 3 sleeps twice; count zero or less
				// does nothing.
				if (++i < count) {
					Time.sleep(delay);
				}
			}
		}
		return 9;
	}
}
