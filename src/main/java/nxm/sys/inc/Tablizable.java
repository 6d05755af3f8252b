package nxm.sys.inc;

import nxm.sys.lib.Table;

/** An object that can convert itself into a {@link Table}. The object is free to
 *  design its own Table representation.
 */
public interface Tablizable
  {
  public Table toTable();
  };
