package nxm.sys.inc;

import nxm.sys.lib.Message;

/** General intermediate callback for userland message passing. */
public interface MessageHandler
  {
  /**
   * The returned int is a status code from the handler.
   */
  public int processMessage(Message msg);
  };
