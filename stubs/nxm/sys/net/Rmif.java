package nxm.sys.net;

import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.RmifProtocol;
import nxm.sys.lib.Message;
import nxm.sys.lib.Shell;

/**
 * Stands in for the remote interface (RMIF) protocol handler, which can't be
 * had here. It keeps only what its callers use: the names of the protocol's
 * function codes, and plain remote and channel holders. There is no link to
 * any remote, so messages sent to a remote are reported and dropped.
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

  /** A remote peer, known by name. */
  public static class Remote implements MessageHandler {
    /** The name of the remote. */
    public String name;

    public Remote(String name) {
      this.name = name;
    }

    /** There is no link to the remote here: the message is reported and dropped.
     * @return -1 (not delivered) */
    public int processMessage(Message msg) {
      Shell.warning("No remote interface link to " + name + ", message " + msg.name + " dropped");
      return -1;
    }

    public String toString() {
      return "Rmif.Remote " + name;
    }
  }

  /** A data channel of a remote: the remote it belongs to and its name there. */
  public static class Channel {
    /** The remote this channel belongs to. */
    public Remote r;
    /** The name of the channel on the remote. */
    public String rname;

    public Channel(Remote r, String rname) {
      this.r = r;
      this.rname = rname;
    }

    public String toString() {
      return "Rmif.Channel " + rname + " of " + r;
    }
  }
}
