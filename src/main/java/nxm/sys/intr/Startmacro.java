package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Macro;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

/**
 * STARTMACRO prepares the currently executing root-level macro: switches of the parent context's macro are propagated to it,
 * the message log is reset from /MSGLOG, and /PIPE and /XPIPE can be forced on.
 *
 * @see Shell, Midas
 *
 */
public class Startmacro extends Intrinsic
{

  @Override
  public int process()
  {
    if (M.macro == null)
      M.error("No macro executing ...");
    else if (M.macro.level != 0)
      M.error("Macro not at root level - structural error ...");

    // M.error is expected not to return; otherwise a null macro fails here.
    Midas midasMaster = M.macro.getParentContext();

    if (midasMaster != null && midasMaster.macro != null && midasMaster.macro.args != null)
    {
      // propagate the /SWITCHES of the parent context's macro to the args of the current macro
      midasMaster.macro.args.propagateSwitchesTo(M.macro.args);
    }

    // Reset the -msglog file (if any)
    String msglog = MA.getS("/MSGLOG", null);
    // A missing /MSGLOG clears the log rather than keeping the previous one.
    M.msglog = msglog;

    if (MA.getState("/PIPE"))
      Shell.runCommand(M, "PIPE,ON");

    if (MA.getState("/XPIPE"))
      Shell.runCommand(M, "XPIPE,ON");

    return (9);
  }
}
