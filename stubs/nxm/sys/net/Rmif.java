package nxm.sys.net;

import nxm.sys.inc.RmifProtocol;

/**
 * Stands in for the remote interface (RMIF) protocol handler, which can't be
 * had here. It keeps only what its callers use: the names of the protocol's
 * function codes, and the types of a remote and of a remote's data channel
 * (none are made here, as there is no remote).
 */
public class Rmif implements RmifProtocol {

  private Rmif() {}

  /** Returns the name of a function code, e.g. "DBUF" for 0x70. */
  public static String functionName(byte func) {
    if (func == DROPPED) return FUNCTION_NAMES[0];
    if (func == MFTP) return "MFTP";
    int i = func - 0x64;
    if (i > 0 && i < FUNCTION_NAMES.length) return FUNCTION_NAMES[i];
    return "<UNKNOWN:" + func + ">";
  }

  /** A remote peer. */
  public static class Remote {
  }

  /** A data channel of a remote: the remote it belongs to and its name there. */
  public static class Channel {
    /** The remote this channel belongs to. */
    public Remote r;
    /** The name of the channel on the remote. */
    public String rname;
  }
}
