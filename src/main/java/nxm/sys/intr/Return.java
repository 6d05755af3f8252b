/*
 * Leaves a macro subroutine level by restoring its saved resume index and results, then popping
 * one level; with no level left it warns instead.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

public class Return extends Intrinsic
{

   @Override
public int process()
   {
      if (M.macro == null)
         M.warning("No macro executing ...");
      else if (M.macro.level <= 0)
      {
         M.warning("No level to return from ...");
         M.macro.nextIndex = -1;
      }
      else
      {
         M.macro.nextIndex = M.macro.returns[M.macro.level];
         M.results = M.macro.results[M.macro.level];
         M.macro.level--;
      }
      return 9;
   }
}
