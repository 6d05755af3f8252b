/*
 * Waits TIME seconds, suspends the running macro for -1, waits for Enter for -2, and warns about
 * any other value.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Time;

public class Pause extends Intrinsic {
public int process() {
  double time = MA.getD("TIME");

  verbose = verbose || M.macro == null;

  if (time > 0) {
  	if (verbose) {
		MT.write("Pausing "+time+" seconds ");
		// Verbose mode, always on outside a macro, prints a dot per whole second and then sleeps
		// the remainder, so 2.5 prints two dots and then sleeps 0.5.
		while (time >= 1) {
			Time.pause(1);
			MT.write(".");
			time--;
		}
		if (time > 0) {
			Time.sleep(time);
		}
		MT.write(" done\n");
  	} else {
  		Time.pause(time);
  	}
  } else if (time == -1) {
	  if (M.macro==null)
	     M.error("Indefinite PAUSE only functions in a macro");

	  // suspend the macro until resumed
	  M.macro.suspend = 1;
  } else if (time == -2) {
	  	MT.getInput("Press return to continue...", "", -3);
  } else {
		M.warning("Unsupport sleep value: "+time);
  }
  return 9;
  }
}
