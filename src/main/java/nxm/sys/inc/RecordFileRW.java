package nxm.sys.inc;

import nxm.sys.lib.Table;

/** Read-write handle to {@link Table} data structures.  An object implementing 
 *  {@code RecordFileRW} is intended to allow primary access to table data
 *  and associated information located in a file, including methods for
 *  inserting, editing and updating the data.
 */

interface RecordFileRW extends RecordFile
  {
  /**
   * The loc argument follows the double row locations of RecordFile.
   */
  public int setData(double loc, Table dataTable);
  public void setData(double loc, String recordDef, Object data);
  public void insertData(double loc, Object dataTable);
  public void removeData(double loc);
  /**
   * Removes count records starting at loc.
   */
  public void removeData(double loc, long count);
  public void setRecordDefs(Table updRecordDefs);
  
  /**
   * Applies pending changes to the underlying file.
   */
  public void update();
  };
