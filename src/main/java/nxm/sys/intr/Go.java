package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * This command will resume a suspended macro, advancing it by the given
 * number of macro steps.
 * <p/>
 * Syntax:<p/> <pre> GO [step]</pre><p/>
 */
public class Go extends Intrinsic {

  public int process() {
    // Only a suspended macro can be resumed; the step count is added to the next index before the
    // suspension is cleared.
    if (M.macro != null && M.macro.suspend != 0) {
      int nstep = MA.getL("STEP");
      M.macro.nextIndex += nstep;
      M.macro.suspend = 0;
    } else {
      M.error("No macro suspended ...");
    }

    return 9;
  }

}
