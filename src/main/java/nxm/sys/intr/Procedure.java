/*
 * Takes no action other than reporting an error when no macro is running.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

public class Procedure extends Intrinsic
{
//-----------------
public int process()
//-----------------
{
if (M.macro==null)
{
  M.error("No macro executing ...");
  return 9;
}

return 9;
}
}
