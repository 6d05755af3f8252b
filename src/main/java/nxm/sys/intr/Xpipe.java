package nxm.sys.intr;

/**
 * XPIPE is PIPE with its control panel: XPIPE ON (or INIT) turns the pipe on as PIPE ON /PANEL
 * does, passing on /SETUP and /CONTROLS. Without a display it turns the pipe on without a panel.
 * All other functions are those of PIPE.
 *
 * @see Pipe
 */
public class Xpipe extends Pipe
{

  @Override
  public int process()
  {
    String func = MA.getU("FUNC");
    // A /PANEL already on the line is left as it is.
    if ((func.equals("ON") || func.equals("INIT")) && !MA.find("/PANEL")) {
      // Without a display the switch is not added, since a panel cannot be shown.
      if (nxm.sys.lib.Shell.isHeadless())
        M.warning("No display for the pipe control panel, turning the pipe on without it");
      else
        MA.put("/PANEL", "");
    }
    return super.process();
  }
}
