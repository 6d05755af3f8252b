/*
 * Drops any running macro and sets pipe mode back to zero; FUNC is read but its value is not used.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

public class Reset extends Intrinsic
{
   // Process

   @Override
public int process()
   {
      MA.getU("FUNC");

      if (M.macro != null)
         M.macro = null;

      if (M.pipeMode != 0)
         M.pipeMode = 0;

      return 9;
   }
}
