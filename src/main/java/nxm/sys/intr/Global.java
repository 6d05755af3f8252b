package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * Implements the GLOBAL command. Each named variable is linked to the root
 * results table, or to the previous table when /PARENT is given.
 */
public class Global extends Intrinsic {

  public int process() {
    nxm.sys.lib.Table root = MR.getRoot();

    if (MA.getState("/PARENT"))
      root = MR.getPrevious();

    // A type prefix such as "L:NAME" is dropped with a warning, and only the name after the colon
    // is linked.
    for (int i = 1; i <= MA.nargs; ++i) {
      String n = MA.getU(i);

      int col;
      if ((col = n.indexOf(':')) >= 0) {
        M.warning("Ignored typing of global variable " + n);
        n = n.substring(col + 1);
      }

      MR.put(n, root);
    }
    // /READALL sets flag 1 on the current results table.
    if (MA.getState("/READALL"))
      MR.setFlags(1);
    return 9;
  }
}
