package nxm.sys.prim;

import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;

/**
 * Stands in for the remote interface (RMIF) primitive, which can't be had here. Its callers only
 * test for the type and read its data channels, of which it has none.
 */
public class rmif extends Primitive {

  /** The data channels of the remote (Rmif.Channel by layer name); always empty here. */
  private final Table chans = new Table();

  /** Gets the data channels of the remote, by name. */
  public Table getChans() {
    return chans;
  }
}
