/*
 * Merges RecordFile and PlotFile, adding a read into a caller's Table.
 */
package nxm.sys.inc;

import nxm.sys.lib.Table;

public interface PlotFileNH extends RecordFile, PlotFile
  {
  abstract public int readDataTable(Table dataTable);
  };
