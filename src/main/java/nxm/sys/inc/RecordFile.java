package nxm.sys.inc;

import nxm.sys.lib.FileName;
import nxm.sys.lib.Table;

/** Read-only handle to {@link Table} data structures.  An object implementing 
 *  {@code RecordFile} is intended to allow primary access to table data
 *  and associated information located in a file.
 */

interface RecordFile
  {
  public String getURL();
  public FileName getName();
  /**
   * The rwa argument selects the access mode.
   */
  public boolean open(int rwa);
  public boolean isOpen();
  public void close();
  public double getNumberOfRows();
  public boolean getProtected();
  /**
   * Locations are doubles so row counts beyond the int range can be addressed.
   */
  public Table getDataTable(double loc);
  public int getRecordDefCount();
  public Table getRecordDefs();
  public Table getRecordDef(int seqNum);
  };
