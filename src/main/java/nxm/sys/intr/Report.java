/*
 * Sets up and manages the session's logging according to FUNC: ON opens a fresh Logger on FILE,
 * FLUSH and OFF flush or close it, AUTOSAVE sets a static flag, and SAVEOFF closes the logger and
 * calls saveOff. Every path returns 9.
 */
package nxm.sys.intr;

import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Logger;

public class Report extends Intrinsic
{

   @Override
public int process()
   {
      String function = MA.getU("FUNC");

      if (function.equals("ON"))
      {
         FileName file = MA.getFileName("FILE");

         // Any logger already open is closed first, so M.logger only ever holds the newest one.
         if (M.logger != null)
            M.logger.close();

         M.logger = new Logger(M);
         M.logger.open(file);
      }
      else if (function.equals("FLUSH"))
      {
         // Functions that need an open logger do nothing when none exists.
         if (M.logger == null) return 9;
         M.logger.flush();
      }
      else if (function.equals("OFF"))
      {
         if (M.logger == null) return 9;
         M.logger.close();
         M.logger = null;
      }
      else if (function.equals("AUTOSAVE"))
      {
         Logger.setAutoSave(MA.getState("FILE", true));
      }
      else if (function.equals("SAVEOFF"))
      {
         if (M.logger == null) return 9;

         M.logger.close();
         M.logger.saveOff();

         M.logger = null;
      }
      else
      {
         M.error("Unsupported LOGGER function: " + function);
      }

      return 9;
   }
}
