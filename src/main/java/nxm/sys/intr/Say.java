/*
 * Writes TEXT to the terminal, ending the line unless /L is turned off; /L defaults to on.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

public class Say extends Intrinsic
{
   // Process

   @Override
public int process()
   {
      String text = MA.getCS("TEXT");

      if (MA.getState("/L", true))
         M.getTerminal().writeln(text);
      else
         M.getTerminal().write(text);

      return 9;
   }
}
