/*
 * Runs a command line, given directly, in quotes, or as the name of a stored result, through
 * Shell.runCommand. /GLOBAL or /PARENT run it on a clone of the session whose results are the root
 * or the previous table.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

public class Run extends Intrinsic
{
   // Process
   
   @Override
public int process()
   {
      Midas nmidas = M;

      if (MA.getState("/GLOBAL"))
      {
         nmidas = M.cloneOf();
         nmidas.results = (nxm.sys.lib.Results)MR.getRoot();
      }
      else if (MA.getState("/PARENT"))
      {
         nmidas = M.cloneOf();
         nmidas.results = (nxm.sys.lib.Results)MR.getPrevious();
         // A missing parent falls back to the root table.
         if (nmidas.results == null)
            nmidas.results = (nxm.sys.lib.Results)MR.getRoot();
      }
      
      String command = MA.getRawArgs().trim();
      
      // can be quoted
      
      int len = command.length();
      // A command wrapped in double quotes is run with only the outer pair removed.
      if (len >= 2 && command.charAt(0) == '"' && command.charAt(len-1) == '"')
      {
         command = command.substring(1,len-1);
      }
      
      // or a results name
      
      else if (nxm.sys.lib.Results.validNameLength(command, 0) == len)
      {
         // When the whole text is a valid result name, the string stored under its upper-cased
         // form in MR is run instead; an unknown name runs the text itself.
         String s = MR.getS(command.toUpperCase());
         if (s != null)
            command = s;
      }
      
      if (command.length() == 0)
      {
         M.warning("RUN command given no arguments");
      }
      else
      {
         Shell.runCommand(nmidas, command);
      }
      
      return 9;
   }
}
