package nxm.sys.inc;

import java.util.List;

import nxm.sys.lib.Table;

/** Core specification of a list object backed by a {@link ListFile}. */
public interface ListInterface
  {
  /**
   * The order of these names matches the integer values used by setSelectionMode.
   */
  static public final String selectModeList = "Single,SingleInterval,MultipleInterval";
  /**
   * Option words accepted in the options string of selectRowByColVal.
   */
  static public final String selectList = "MSG,CLEAR,IGNORECASE";

  abstract public void setMessageHandler(MessageHandler messageHandler); 
  abstract public MessageHandler getMessageHandler(); 

/** Get the currently set column order for row data. */
  abstract public String getColumnOrder();

/** Gets a list of column names. */
  abstract public String[] getColumnNames();

  /**
   * Offsets between the list's indices and the indices used in the view.
   */
  abstract public long getRowOffset();
  abstract public long getColOffset();

/** Adds the supplied {@code newRow} data to the list. */
  abstract public void addRow(Table newRow);

/** Like {@link #addRow(Table)} except places the new row at the
 *  given index.
 */
  abstract public void addRow(long loc, Table newRow);

/** Adds each {@code Table} in {@code rows} as a row at the given index. */
  abstract public void addRows(long loc, Table[] rows);

/** Adds each {@code Table} in {@code rows} as a row. */
  abstract public void addRows(Table[] rows);

/** Adds the rows in {@code rows} to the list. */
  abstract public void addRows(Table rows);

/** Returns all of the rows data in a {@code Table}. */
  abstract public Table getAllRows();

/** Returns all of the selected rows in a {@code Table}. */
  abstract public Table getAllSelectedRows();

  abstract public ListFile getListFile(); 

/** Return the total number of rows. */
  abstract public long getNumberOfRows();

/** Returns a {@code Table} of the row data at the given index. */
  abstract public Table getRow(long loc);
  /**
   * Looks up the row that matches the index fields of forIndex.
   */
  abstract public Table getRow(Table forIndex);

/** This method returns the template structure for the underlying {@code Table} data. */
  abstract public Table getTemplate();

  /**
   * The clear flag controls whether polled state is reset.
   */
  abstract public double pollData(boolean clear);

/** Removes all rows from the list. */
  abstract public void removeAllRows();

/** Removes the row at the given row index. */
  abstract public void removeRow(long loc);

  abstract public void removeRow(Table row);

  abstract public void removeRows(List<?> selModel);

  /**
   * Removes the rows that match the given where expression.
   */
  abstract public void removeRows(String where);

/** Given a range ({@code loc} to {@code loc+len}) the rows are removed. */
  abstract public void removeRows(long loc, long len);

/** Sets an individual cell at the given row and column. */
  abstract public void setCell(long row, String col, Object v);

  abstract public void setCell(Table t);

  /**
   * Refresh controls whether the view is redrawn after the list file is replaced.
   */
  abstract public void setListFile(ListFile listFile, boolean refresh);
  abstract public void setListFile(ListFile listFile); 
  abstract public void setSortingEnabled(boolean enable); 
  abstract public boolean getSortingEnabled(); 
  abstract public void setSort(String columns);
  abstract public void sortData(String column);
  abstract public void sortData(String[] columns);
  abstract public void setTemplate(Table newTemplate);
  abstract public void redraw(long row);
  abstract public void redraw(long from, long to);

/** Sets (or replaces) the row which corresponds to the specified index. */
  abstract public void setRow(long loc, Table row);

/** Sets (or replaces) the row which corresponds to the specified {@code Table}. */
  abstract public void setRow(Table forIndex);

/** Updates the row at the given {@code index} with the {@code forUpdate} information. */
  abstract public void updateRow(long index, Table forUpdate);

/** The {@code forUpdate} table shall be used to find a matching row to update. */
  abstract public void updateRow(Table forUpdate);

  abstract public void updateRows(Table[] forUpdate);

  abstract public void updateTemplate(Table newColumns);

/** The name of the primary key column. */
  abstract public void setPrimaryKey(String primKey);

  abstract public String getPrimaryKey();

/** Selects the row at the given index. */
  abstract public void selectRow(long index) throws IllegalArgumentException;

  abstract public void selectRow(long index, boolean clear) throws IllegalArgumentException;

/** Selects the row with the value 'value' in the specified column. */
  abstract public void selectRow(String column, String value, boolean clear);

/** Selects the row by value in column with options on selection. */
  abstract public void selectRowByColVal(String column, String value, String options);

  /**
   * Selects a row and names the column to focus.
   */
  abstract public void selectRow(long row, String column) throws IllegalArgumentException; 
  abstract public void showCell(long row, long column);
  abstract public void clearSelection();
  abstract public void setSelectionMode(int mode);
  abstract public int getSelectionMode(); 

/** Alternate encoding to the integer selection mode (see {@link #selectModeList}). */
  abstract public void setSelectMode(String modeString);
  abstract public String getSelectMode();

  /**
   * The index mapping methods translate between the real row and column indices of the data, the
   * model and view indices of the display, and the macro indices.
   */
  abstract public long getRealRowIndex(int loc);

  abstract public int getModelRowIndex(long idx);
  abstract public int getModelColIndex(int idx);
  abstract public long getRealColIndex(int idx);

  abstract public int getModelColIndex(long idx);
  abstract public int getViewColIndex(int idx);
  abstract public long getMacroRowIndex(long idx);
  abstract public long getRealRowIndex(long idx);
  abstract public long getMacroColIndex(long idx);
  abstract public long getRealColIndex(long idx);
  };
