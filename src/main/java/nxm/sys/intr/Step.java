/*
 * Moves a suspended macro's next index by STEP and sets its suspend flag to -1, or errors when no
 * macro is suspended.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * Changes the index of a paused macro.
 *
 */
public class Step extends Intrinsic
{

  @Override
  public int process()
  {
    if (M.macro != null && M.macro.suspend != 0)
    {
      int step = MA.getL("STEP");
      M.macro.nextIndex = M.macro.nextIndex + step;
      M.macro.suspend = -1;
    }
    else
    {
      M.error("No macro suspended ...");
    }

    return (9);
  }
}
