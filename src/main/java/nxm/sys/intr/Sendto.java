package nxm.sys.intr;

import nxm.sys.lib.Command;

/**
 * SENDTO is a command that will send a Midas command to all NeXtMidas windows listening<br>
 *
 * @see Message, Midas, Puts
 */
public class Sendto extends Message
{

  /**
   * Process Sendto
   */
  @Override
  public int process()
  {
    // send the running macro rather than this command when a macro is running
    Command command = (M.macro != null ? M.macro : this);

    // /SYNC defaults to /W; the message is not replaced unless /REPLACE is given.
    send(MA.getState("/SYNC", MA.getState("/W")), // wait for processing to be broadcast around
        false,
        MA.getState("/REPLACE", false), // force replace of message not acked
        command);

    return (9);
  }
}
