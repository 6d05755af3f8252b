package nxm.sys.inc;

import nxm.sys.lib.Args;
import nxm.sys.lib.Command;

/** Interface class to pass off the generic system-independent tasks of
 *  initializing arguments, running commands and processing messages to
 *  the system invoking a Command.
 */
public interface CommandParent
  {
  /**
   * The invoking system may return different Args than it was given, so callers use the returned
   * value.
   */
  public Args    setArgs(Command who, Args args);
  public void    runEnter(Command who);
  public void    runExit(Command who);
  /**
   * Returns one of the Commandable state codes after a single processing step at the given nesting
   * depth.
   */
  public int     runSingle(Command who, int stamp, int depth);
  public int     processMessages(Command who, int depth);
  };
