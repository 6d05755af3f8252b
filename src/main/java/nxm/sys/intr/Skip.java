package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * Skip a command<br>
 * Not yet implemented; only issues a warning.
 * 
 */
public class Skip extends Intrinsic
{
  @Override
  public int process()
  {
    M.warning("This doesnt do anything yet");
    // Returning 9 finishes the command after the warning.
    return (9);
  }
}
