package nxm.sys.libg;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.BitSet;
import java.util.Collections;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import nxm.sys.lib.Parser;

/**
 * The LargeJTable is meant to allow a programmer to easily edit a table that will be too large to 
 * fit in memory (thus requiring the usage of a row offset).  A large table will be a table with 
 * greater than Integer.MAX_VALUE number of cells in a table column.  If your table is not this 
 * large then use the standard JTable.
 */
public abstract class LargeJTable extends JTable {
    private static final boolean DEBUG_SCROLL_BAR = false;

    protected static final int CELL_ACTION_SELECT = 1;
    protected static final int CELL_ACTION_ROW    = 2;
    protected static final int CELL_ACTION_COL    = 3;
    protected static final int CELL_ACTION_NONE   = 4;

    protected static final int ROW_ACTION_SELECT = 1;
    protected static final int ROW_ACTION_NONE   = 2;

    protected static final int COL_ACTION_SELECT = 1;
    protected static final int COL_ACTION_SORT   = 2;
    protected static final int COL_ACTION_NONE   = 3;

    protected static final String cellClickActionList = "Select,Row,Col,None";
    protected static final String rowClickActionList  = "Select,None";
    protected static final String colClickActionList  = "Select,Sort,None";

    protected static final String CELL_ACTION_DEFAULT_STR = "SELECT";
    protected static final String ROW_ACTION_DEFAULT_STR  = "SELECT";
    protected static final String COL_ACTION_DEFAULT_STR  = "SORT";

    protected int cellAction = CELL_ACTION_SELECT;
    protected int rowAction  = ROW_ACTION_SELECT;
    protected int colAction  = COL_ACTION_SORT;

    private boolean autoSelect = true;

    private RowHeader rowHeader;
    private LargeTableSelectionModel tableSelModel;
    private long topRow = 0;
    private VertScrollBar vertScrollBar;

    /**
     * Constructs a default <code>JTable</code> that is initialized with a default data model, a
     * default column model, and a default selection model.
     */
    public LargeJTable() {
        this((TableModel)null);
    }

    /**
     * Constructs a <code>JTable</code> that is initialized with <code>dm</code> as the data model,
     * a default column model, and a default selection model.
     *
     * @param dm the data model for the table
     */
    public LargeJTable(TableModel dm) { this(dm, null); }

    /**
     * Constructs a <code>JTable</code> that is initialized with <code>dm</code> as the data model,
     * <code>cm</code> as the column model, and a default selection model.
     *
     * @param dm the data model for the table
     * @param cm the column model for the table
     */
    public LargeJTable(TableModel dm, TableColumnModel cm) { this(dm, cm, null); }

    /**
     * Constructs a <code>JTable</code> that is initialized with <code>dm</code> as the data model
     * and <code>cm</code> as the column model.  If <code>dm</code> or <code>cm</code> is
     * <code>null</code> the table is initialized with the corresponding default model.  The
     * <code>autoCreateColumnsFromModel</code> flag is set to false if <code>cm</code> is
     * non-<code>null</code>, otherwise it is set to true and the column model is populated with
     * suitable <code>TableColumns</code> for the columns in <code>dm</code>.
     *
     * @param dm the data model for the table
     * @param cm the column model for the table
     * @param sm the row selection model for the table; when <code>null</code> the row model of
     *           this table's LargeTableSelectionModel is installed
     */
    public LargeJTable(TableModel dm, TableColumnModel cm, LargeListSelectionModel sm) {
        // A null selection model is passed up because tableSelModel does not exist yet during the
        // super constructor. createDefaultSelectionModel builds it on demand for that case.
        super(dm, cm, null);

        this.tableSelModel = new LargeTableSelectionModel(this);
        this.vertScrollBar = new VertScrollBar(this);

        if(sm == null) {
            // Replaces the model created during super construction with the row model of the
            // tableSelModel assigned just above, so both refer to the same selection state.
            setSelectionModel(tableSelModel.getRowSelModel());
        } else {
            setSelectionModel(sm);
        }

        this.rowHeader = new RowHeader(this);
    }

    public boolean getAutoSelect() {
        return autoSelect;
    }

    /**
     * Sets whether or not clicking on this table will automatically change the selection.  The
     * default is true.
     *
     * @param autoSelect tells whether or not this table will automatically change the selection.
     */
    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    /**
     * Sets the action that will occur when a cell is left-clicked on.  Default is "SELECT".
     *
     * @param action The new action.  The possible actions are:
     *               <ul>
     *                 <li>SELECT: Selects the cell that was clicked on.
     *                 <li>ROW: Selects the row that was clicked on.
     *                 <li>COL: Selects the column that was clicked on.
     *                 <li>NONE: No action will occur.
     *               </ul>
     * @see #getCellClickAction
     */
    public void setCellClickAction(String action) {
        // A null action restores the default, and COLUMN is accepted as an alias for COL. An
        // unknown name keeps the current action.
        if(action == null) {
            action = CELL_ACTION_DEFAULT_STR;
        } else if(action.equalsIgnoreCase("COLUMN")) {
            action = "COL";
        }

        this.cellAction = Parser.find(cellClickActionList, action, cellAction, 0, 1);
    }

    /**
     * Sets the action that will occur when a row is left-clicked on.  Default is "SELECT".
     *
     * @param action The new action.  This can be either SELECT, or NONE.
     * @see #getRowClickAction
     */
    public void setRowClickAction(String action) {
        if(action == null) {
            action = ROW_ACTION_DEFAULT_STR;
        }
        this.rowAction = Parser.find(rowClickActionList, action, rowAction, 0, 1);
    }

    /**
     * Sets the action that will occur when a column is left-clicked on.  Default is "SORT".
     *
     * @param action The new action.  This can be either SELECT, SORT, or NONE.
     * @see #getColClickAction
     */
    public void setColClickAction(String action) {
        if(action == null) {
            action = COL_ACTION_DEFAULT_STR;
        }
        this.colAction = Parser.find(colClickActionList, action, colAction, 0, 1);
    }

    /**
     * Returns the current action that will occur when a cell is left-clicked on.
     * @see #setCellClickAction(String)
     */
    public String getCellClickAction() {
        return Parser.get(cellClickActionList, cellAction);
    }

    /**
     * Reads the same state as getCellSelectionAllowed, namely whether the cell action is SELECT.
     */
    public final boolean isCellClickActionSelect() {
        return getCellSelectionAllowed();
    }

    public boolean isCellClickActionRow() {
        return (cellAction == CELL_ACTION_ROW);
    }

    public boolean isCellClickActionCol() {
        return (cellAction == CELL_ACTION_COL);
    }

    /**
     * Returns the current action that will occur when a row is left-clicked on.
     * @see #setRowClickAction(String)
     */
    public String getRowClickAction() {
        return Parser.get(rowClickActionList, rowAction);
    }

    /**
     * Returns the current action that will occur when a column is left-clicked on.
     * @see #setColClickAction(String)
     */
    public String getColClickAction() {
        return Parser.get(colClickActionList, colAction);
    }

    /**
     * Turning cell selection on or off also toggles autoSelect.
     */
    public void setCellSelectionAllowed(boolean allowed) {
        if(allowed) {
            setCellClickAction("SELECT");
        } else {
            setCellClickAction("NONE");
        }

        //when cell selection is changed, automatically change auto select
        setAutoSelect(allowed);
    }

    public boolean getCellSelectionAllowed() {
        return (cellAction == CELL_ACTION_SELECT);
    }

    public void setRowSelectionAllowed(boolean allowed) {
        if(allowed) {
            setRowClickAction("SELECT");
        } else {
            setRowClickAction("NONE");
        }
    }

    public boolean getRowSelectionAllowed() {
        return (rowAction == ROW_ACTION_SELECT);
    }

    public void setColumnSelectionAllowed(boolean allowed) {
        if(allowed) {
            setColClickAction("SELECT");
        } else {
            setColClickAction("NONE");
        }
    }

    public boolean getColumnSelectionAllowed() {
        return (colAction == COL_ACTION_SELECT);
    }

    protected ListSelectionModel createDefaultSelectionModel() {
        // JTable's constructor calls this before the field initializers of this class have run, so
        // the model is created lazily here.
        if(tableSelModel == null) {
            tableSelModel = new LargeTableSelectionModel(this);
        }

        return tableSelModel.getRowSelModel();
    }

    /**
     * Sets the selection model to be used by this LargeJTable.
     *
     * @see LargeTableSelectionModel
     */
    public void setTableSelectionModel(LargeTableSelectionModel tsm) {
        this.tableSelModel = tsm;
        setSelectionModel(tsm.getRowSelModel());
    }

    /**
     * @return The table selection model that is being used.
     * @see LargeTableSelectionModel
     */
    public LargeTableSelectionModel getTableSelectionModel() {
        return tableSelModel;
    }

    /**
     * {@inheritDoc}
     * <p>This override repaints the row and column headers.</p>
     *
     */
    public void resizeAndRepaint() {
        super.resizeAndRepaint();
        if(rowHeader != null) {
            rowHeader.repaint();
        }
        if(tableHeader != null) {
            tableHeader.repaint();
        }
    }

    public int getModelRowIndex(int viewIndex) {
        return viewIndex;
    }

    /**
     * A view row is relative to topRow. For example, with topRow 1,000,000, view row 3 is real row
     * 1,000,003.
     */
    public long getRealRowIndex(int viewIndex) {
        return viewIndex + getTopRowIndex();
    }

    /**
     * The inverse of getRealRowIndex. Real rows outside the visible window give negative or
     * out-of-range int results, which the caller must not pass to JTable.
     */
    public int getModelRowIndex(long realIndex) {
        return (int)(realIndex - getTopRowIndex());
    }

    public int getViewRowIndex(int modelIndex) {
        return modelIndex;
    }

    public int getModelColIndex(int viewIndex) {
        return convertColumnIndexToModel(viewIndex);
    }

    public long getRealColIndex(int viewIndex) {
        return viewIndex;
    }

    public int getModelColIndex(long realIndex) {
        return (int)realIndex;
    }

    public int getViewColIndex(int modelIndex) {
        return convertColumnIndexToView(modelIndex);
    }

    /**
     * @return The row number that is currently the top row.
     */
    public long getTopRowIndex() {
        return topRow;
    }

    /**
     * Sets which row will be the top row that is displayed (and redraws the table.)
     * @param row The row number that will be the new top row.
     */
    public void setTopRowIndex(long row) {
        // Clamps to 0..rows-visible, so the last page stays full. When there are fewer rows than
        // fit, the max with 0 pins the top row at 0. The + 0L forces long arithmetic before the
        // comparison.
        long newTopRow = Math.max(0,
                Math.min(getNumberOfRows() - getNumberOfVisibleRows() + 0L, row));
        // Redraws only when the offset actually changes. This stops a repeated scroll from
        // triggering needless layout passes.
        if(topRow != newTopRow) {
            topRow = newTopRow;
            revalidate();
            repaint();
            rowHeader.repaint();
            vertScrollBar.revalidate();
        }
    }

    protected abstract long getNumberOfRows();

    /**
     * @return The number of rows that are currently being displayed.
     */
    protected int getNumberOfVisibleRows() {
        // Uses the viewport's extent when the table sits in a scroll pane, because the table's own
        // size may exceed what is visible. The result is integer division, so a partial row at the
        // bottom is not counted.
        Dimension viewDim = null;
        if(getScrollPane() != null && getScrollPane().getViewport() != null) {
            viewDim = getScrollPane().getViewport().getExtentSize();
        } else {
            viewDim = getSize();
        }
        return viewDim.height / getRowHeight();
    }

    /**
     * Shows the passed in row and column.
     *
     * @param row The row to show.
     * @param col The column to show.
     */
    public void showCell(long row, long col) {
        int modelCol = getModelColIndex(col);
        int viewCol = getViewColIndex(modelCol);

        setTopRowIndex(row);
        // Row 0 is used because setTopRowIndex has made the target the top row, unless clamped
        // near the end; only horizontal scrolling is still needed.
        scrollRectToVisible(getCellRect(0, viewCol, true));
    }

    /**
     * A negative row requests the label for the row count, which the header uses for sizing.
     */
    protected String getRowID(long row) {
        if(row < 0) {
            row = getNumberOfRows();
        }

        return String.valueOf(row);
    }

    protected String getColID(long col) {
        int i;
        String result = null;

        // A negative column returns the longest column name, for width calculations. It returns
        // null when there are no columns.
        if(col < 0) {
            // a negative column asks for the longest column name
            for(i=0; i<getColumnCount(); i++) {
                final String temp = getColumnName(i);
                if(result == null || temp.length() > result.length()) {
                    result = temp;
                }
            }

        } else {
            result = getColumnName(getModelColIndex(col));
        }

        return result;
    }

    public boolean isCellSelected(long row, long col) {
        return tableSelModel.isCellSelected(row, col);
    }

    public void setRowSelectionInterval(long index0, long index1) {
        tableSelModel.getRowSelModel().setSelectionInterval(index0, index1);
    }

    public void addRowSelectionInterval(long index0, long index1) {
        tableSelModel.getRowSelModel().addSelectionInterval(index0, index1);
    }

    public void changeSelection(long rowIndex, long colIndex, boolean toggle, boolean extend) {
        tableSelModel.changeSelection(rowIndex, colIndex, toggle, extend);
    }

    public boolean editCellAt(int row, int column) {
        return super.editCellAt(row, column);
    }

    public boolean editCellAt(int row, int column, EventObject e) {
        return super.editCellAt(row, column, e);
    }

    /**
     * @see #editCellAt(int, int)
     */
    public boolean editCellAt(long row, long column) {
        // Scrolls the row into view first, so the view-relative index computed from the long row
        // is on screen.
        showCell(row, column);
        return super.editCellAt(getModelRowIndex(row), getModelColIndex(column));
    }

    /**
     * @see #editCellAt(int, int, EventObject)
     */
    public boolean editCellAt(long row, long column, EventObject e) {
        showCell(row, column);
        return editCellAt(getModelRowIndex(row), getModelColIndex(column), e);
    }

    protected LargeListSelectionModel getLargeSelectionModel() {
        ListSelectionModel model = super.getSelectionModel();

        if(!(model instanceof LargeListSelectionModel)) {
            throw new RuntimeException(getClass().getName() + ": invalid selection model found.");
        }

        return (LargeListSelectionModel)model;
    }

    /**
     * Tells the table to show/hide the row labels (a header showing the row numbers.)
     *
     * @param visible Whether or not to show the lables.
     */
    public void setRowLabelsVisible(final boolean visible) {
        // Deferred to the event thread, because the scroll pane may not be the parent yet when
        // this is called.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JScrollPane pane = getScrollPane();
                if(pane != null) {
                    if(visible) {
                        pane.setRowHeaderView(getRowHeader());
                    } else {
                        pane.setRowHeaderView(null);
                    }
                }
            }
        });
    }

    /**
     * Tells the table to show/hide the column labels (a header showing the Column names.)
     *
     * @param visible Whether or not to show the lables.
     */
    public void setColLabelsVisible(final boolean visible) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JScrollPane pane = getScrollPane();
                if(pane != null) {
                    if(visible) {
                        pane.setColumnHeaderView(getTableHeader());
                    } else {
                        pane.setColumnHeaderView(null);
                    }
                }
            }
        });

    }

    /**
     * The table may sit directly in a viewport inside a scroll pane. The result is null when it is
     * not embedded that way.
     */
    protected JScrollPane getScrollPane() {
        Component parent = getParent();

        if(parent != null && parent instanceof JViewport) {
            parent = parent.getParent();
        }

        return (parent instanceof JScrollPane) ? (JScrollPane)parent : null;
    }

    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);

        if(rowHeader != null) {
            rowHeader.setRowHeight(rowHeight);
        }
    }

    protected RowHeader getRowHeader() {
        return rowHeader;
    }

    protected VertScrollBar getVertScrollBar() {
        return vertScrollBar;
    }

    protected int getTextWidth() {
        return getFontMetrics(getFont()).charWidth('0');
    }

    /**
     * The int arguments are view-relative and are converted to real rows before selecting.
     */
    public final void setRowSelectionInterval(int index0, int index1) {
        setRowSelectionInterval(getRealRowIndex(index0), getRealRowIndex(index1));
    }

    public final void addRowSelectionInterval(int index0, int index1) {
        addRowSelectionInterval(getRealRowIndex(index0), getRealRowIndex(index1));
    }

    public final void changeSelection(int rowIndex, int colIndex, boolean toggle, boolean extend) {
        changeSelection(getRealRowIndex(rowIndex), getRealColIndex(colIndex), toggle, extend);
    }

    public boolean isCellSelected(int row, int column) {
        return tableSelModel.isCellSelected(getRealRowIndex(row), getRealColIndex(column));
    }

    public final ListSelectionModel getSelectionModel() {
        return getLargeSelectionModel();
    }

    public void clearSelection() {
        tableSelModel.clearSelection(false);
    }

    /**
     * Only LargeListSelectionModel is accepted, because getSelectionModel and the long selection
     * API cast to it.
     */
    public void setSelectionModel(ListSelectionModel newModel) {
        if(newModel instanceof LargeListSelectionModel) {
            super.setSelectionModel(newModel);
        } else {
            throw new IllegalArgumentException(getClass().getName()
                    + ": invalid selection model found.");
        }
    }

    public LargeTableModel getLargeTableModel() {
        TableModel model = super.getModel();
        return (model instanceof LargeTableModel) ? (LargeTableModel)model : null;
    }

    /**
     * Negative bounds mean open ends. The result is null when the range misses the visible window;
     * otherwise it is the overlap in real rows.
     */
    protected long[] getRowsVisible(long firstRow, long lastRow) {
        if(firstRow < 0) {
            firstRow = 0;
        }
        if(lastRow < 0) {
            lastRow = getNumberOfRows();
        }

        long topIndex = getTopRowIndex();
        // This is the row just past the last visible row, so the overlap may include one row below
        // the view.
        long numRows = topIndex + getNumberOfVisibleRows();
        long[] result = null;

        if(firstRow <= numRows && lastRow >= topIndex) {
            result = new long[] { Math.max(firstRow, topIndex), Math.min(lastRow, numRows) };
        }

        return result;
    }

    protected int[] getModelRowsVisible(long firstRow, long lastRow) {
        long[] result = getRowsVisible(firstRow, lastRow);
        int[] modelRows = null;

        if(result != null) {
            modelRows = new int[] { getModelRowIndex(result[0]), getModelRowIndex(result[1]) };
        }

        return modelRows;
    }

    //**********************************************************************
    // Abstract Methods
    //**********************************************************************

    /**
     * Returns an index in the columns for the specified column name.
     */
    abstract long getColumnIndex(String columnName);

    //**********************************************************************
    // Static Inner Classes
    //**********************************************************************

    protected static class RowSelection implements Comparable<Object> {
        private long index;
        private BitSet set;

        public RowSelection(long index) {
            this(index, null);
        }

        public RowSelection(long index, BitSet set) {
            this.index = index;
            this.set = set;
        }

        public long getIndex() {
            return index;
        }

        public BitSet getColSet() {
            return set;
        }

        public void setIndex(long index) {
            this.index = index;
        }

        public void setColSet(BitSet set) {
            this.set = set;
        }

        /**
         * Hashes both the row and its cell set, matching equals. Two selections of the same row
         * with different cells are therefore unequal.
         */
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (index ^ (index >>> 32));
            result = prime * result + ((set == null) ? 0 : set.hashCode());
            return result;
        }

        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            } else if(obj == null) {
                return false;
            } else if(getClass() != obj.getClass()) {
                return false;
            }

            RowSelection other = (RowSelection)obj;
            if(index != other.index) {
                return false;
            } else if(set == null) {
                if(other.set != null) {
                    return false;
                }
            } else if(!set.equals(other.set)) {
                return false;
            }

            return true;
        }

        public int compareTo(Object o) {
            long diff = 0;

            // Comparing against a Number lets a plain row index be searched for among sorted
            // selections.
            if(o instanceof Number) {
                diff = getIndex() - ((Number)o).longValue();
            } else {
                diff = getIndex() - ((RowSelection)o).getIndex();
            }

            // Clamps the long difference into int range so the sign is preserved. A plain cast
            // could overflow and flip the sign for rows more than about 2^31 apart.
            return (int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, diff));
        }

        public String toString() {
            String result = null;

            if(getColSet() == null) {
                result = "SelectRow(row=" + getIndex() + ", cells=ALL)";
            } else {
                result = "SelectRow(row=" + getIndex() + ", cells=" + getColSet() + ")";
            }

            return result;
        }
    }

    public static class SelectionListener {
    }

    private static class TableRowSelectionModel extends DefaultListSelectionModel
            implements LargeListSelectionModel {

        protected final LargeTableSelectionModel tsm;
        protected final LargeJTable table;

        public TableRowSelectionModel(LargeTableSelectionModel tsm, LargeJTable table) {
            this.tsm = tsm;
            this.table = table;

            setSelectionMode(MULTIPLE_INTERVAL_SELECTION);
        }


        public void setSelectionInterval(long index0, long index1) {
            tsm.changeRowSelection(index0, index1, LargeTableSelectionModel.SET, true);
        }

        public void addSelectionInterval(long index0, long index1) {
            tsm.changeRowSelection(index0, index1, LargeTableSelectionModel.ADD, true);
        }

        public void removeSelectionInterval(long index0, long index1) {
            tsm.changeRowSelection(index0, index1, LargeTableSelectionModel.REMOVE, true);
        }

        public void clearSelection() {
            tsm.changeRowSelection(-1, -1, LargeTableSelectionModel.DESELECT, true);
        }

        public boolean isSelectionEmpty() {
            return tsm.isRowSelectionEmpty();
        }

        public boolean isSelectedIndex(long index) {
            return tsm.isRowSelected(index);
        }

        public long getFirstSelectionIndex() {
            return tsm.getFirstRowSelected();
        }

        public long getLastSelectionIndex() {
            return tsm.getLastRowSelected();
        }

        public long getSelectionAnchor() {
            return tsm.getRowAnchor();
        }

        public long getSelectionLead() {
            return tsm.getRowLead();
        }

        public void setSelectionAnchor(long index) {
            tsm.setRowAnchor(index);
        }

        public void setSelectionLead(long index) {
            tsm.setRowLead(index);
        }

        public void insertIndexInterval(long index, long length, boolean before) {
            // do nothing
        }

        public void removeIndexInterval(long index0, long index1) {
            // do nothing
        }

        protected long getOffset() {
            return table.getTopRowIndex();
        }


        /**
         * The int overloads are view-relative and shift by the table's current top row before
         * delegating to the long versions. For columns the offset is 0.
         */
        public final boolean isSelectedIndex(int index) {
            long realIndex = getOffset() + index;
            return isSelectedIndex(realIndex);
        }

        public final int getAnchorSelectionIndex() {
            return (int)(getSelectionAnchor() - getOffset());
        }


        public final int getLeadSelectionIndex() {
            return (int)(getSelectionLead() - getOffset());
        }


        public final void setLeadSelectionIndex(int leadIndex) {
            setSelectionLead(getOffset() + leadIndex);
        }


        public final void setAnchorSelectionIndex(int leadIndex) {
            setSelectionAnchor(getOffset() + leadIndex);
        }


        public final void insertIndexInterval(int index, int length, boolean before) {
            insertIndexInterval(getOffset() + index, length, before);
        }


        public final void setSelectionInterval(int index0, int index1) {
            setSelectionInterval(getOffset() + index0, getOffset() + index1);
        }


        public final void addSelectionInterval(int anchor, int lead) {
            addSelectionInterval(anchor + getOffset(), lead + getOffset());
        }


        public final void removeIndexInterval(int index0, int index1) {
            removeIndexInterval(index0 + getOffset(), index1 + getOffset());
        }


        public final void removeSelectionInterval(int index0, int index1) {
            removeSelectionInterval(index0 + getOffset(), index1 + getOffset());
        }

        /**
         * Clamps to int so a selection beyond Integer.MAX_VALUE still returns a positive int.
         */
        public final int getMaxSelectionIndex() {
            return (int)Math.min(Integer.MAX_VALUE, getLastSelectionIndex());
        }

        public final int getMinSelectionIndex() {
            return (int)Math.min(Integer.MAX_VALUE, getFirstSelectionIndex());
        }

        public void fireSelectionChange(long firstCol, long lastCol, boolean isAdjusting) {
            // The listeners are plain JTable code, so real indices are shifted back into
            // view-relative ints before firing. Off-screen rows give negative or overflowed
            // values.
            fireValueChanged((int)(firstCol - getOffset()), (int)(lastCol - getOffset()), isAdjusting);
        }
    }

    private static class TableColSelectionModel extends TableRowSelectionModel {
        public TableColSelectionModel(LargeTableSelectionModel tsm, LargeJTable table) {
            super(tsm, table);
        }

        public void setSelectionInterval(long index0, long index1) {
            tsm.changeColSelection(index0, index1, LargeTableSelectionModel.SET, true);
        }

        public void addSelectionInterval(long index0, long index1) {
            tsm.changeColSelection(index0, index1, LargeTableSelectionModel.ADD, true);
        }

        public void removeSelectionInterval(long index0, long index1) {
            tsm.changeColSelection(index0, index1, LargeTableSelectionModel.REMOVE, true);
        }

        public void clearSelection() {
            tsm.changeColSelection(-1, -1, LargeTableSelectionModel.DESELECT, true);
        }

        public boolean isSelectionEmpty() {
            return tsm.isColSelectionEmpty();
        }

        public boolean isSelectedIndex(long index) {
            return tsm.isColSelected(index);
        }

        public long getFirstSelectionIndex() {
            return tsm.getFirstColSelected();
        }

        public long getLastSelectionIndex() {
            return tsm.getLastColSelected();
        }

        public long getSelectionAnchor() {
            return tsm.getColAnchor();
        }

        public long getSelectionLead() {
            return tsm.getColLead();
        }

        public void setSelectionAnchor(long index) {
            tsm.setColAnchor(index);
        }

        public void setSelectionLead(long index) {
            tsm.setColLead(index);
        }

        public void insertIndexInterval(long index, long length, boolean before) {
            // do nothing
        }

        public void removeIndexInterval(long index0, long index1) {
            // do nothing
        }

        protected long getOffset() {
            return 0;
        }
    }

    /**
     * This interface controls table selection using long indices.
     * <p>Implementations work in tandem with the LargeTableSelectionModel.  Any changes done
     * with this list selection model will be performed using the associated LargeTableSelectionModel.</p>
     *
     * @see LargeTableSelectionModel
     */
    public static interface LargeListSelectionModel extends ListSelectionModel {
        public void setSelectionInterval(long index0, long index1);
        public void addSelectionInterval(long index0, long index1);
        public void removeSelectionInterval(long index0, long index1);

        /**
         * Gets the first index of what is selected.
         *
         * @see ListSelectionModel#getMinSelectionIndex()
         */
        public long getFirstSelectionIndex();

        /**
         * Gets the last index of what is selected.
         *
         * @see ListSelectionModel#getMaxSelectionIndex()
         */
        public long getLastSelectionIndex();

        /**
         * Gets the anchor index of what is selected.
         *
         * @see ListSelectionModel#getAnchorSelectionIndex()
         */
        public long getSelectionAnchor();

        /**
         * Gets the lead index of what is selected.
         *
         * @see ListSelectionModel#getLeadSelectionIndex()
         */
        public long getSelectionLead();

        public void setSelectionAnchor(long index);

        public void setSelectionLead(long index);

        /**
         * @see ListSelectionModel#isSelectedIndex(int)
         */
        public boolean isSelectedIndex(long index);

        public void insertIndexInterval(long index, long length, boolean before);

        public void removeIndexInterval(long index0, long index1);
    }

    /**
     * This class will control all table selections.  It uses a row model to keep track of
     * selections of all whole rows, and uses a helper set to keep track of rows that have had just
     * certain cells selected.
     *
     * @see LargeListSelectionModel
     */
    public static class LargeTableSelectionModel {
        private long rowAnchor = -1;
        private long rowLead   = -1;
        private long colAnchor = -1;
        private long colLead   = -1;

        private final Vector<RowSelection> rowSet = new Vector<RowSelection>();
        private final BitSet colSet = new BitSet();
        private final TableRowSelectionModel rowSelModel;
        private final TableColSelectionModel colSelModel;

        private final LargeJTable table;

        protected static final int ANCHOR = 1;
        protected static final int CLICK = 2;
        protected static final int CTRL_CLICK = 3;
        protected static final int SHIFT_CLICK = 4;
        protected static final int DESELECT = 5;

        protected static final int SET = -1;
        protected static final int ADD = -2;
        protected static final int REMOVE = -3;

        public static final String selectionList = "Anchor,Click,ShiftClick,CtrlClick,Deselect";

        protected LargeTableSelectionModel(LargeJTable table) {
            this.table = table;

            rowSelModel = new TableRowSelectionModel(this, table);
            colSelModel = new TableColSelectionModel(this, table);
        }

        public LargeListSelectionModel getRowSelModel() {
            return rowSelModel;
        }

        public LargeListSelectionModel getColSelModel() {
            return colSelModel;
        }


        protected LargeJTable getTable() {
            return table;
        }

        protected LargeTableModel getLargeTableModel() {
            return getTable().getLargeTableModel();
        }

        public String toString() {
            StringBuilder result = new StringBuilder(128);
            result.append(getClass().getName());
            result.append(": SelectColumns(");
            result.append(colSet);
            result.append("),");

            for(RowSelection rowSel : rowSet) {
                result.append(" ");
                result.append(rowSel);
            }

            return result.toString();
        }


        //**********************************************************************************
        // Various Getters & Selection Querying Methods
        //**********************************************************************************

        protected RowSelection[] getCurrentSelection() {
            return rowSet.toArray(new RowSelection[0]);
        }

        /**
         * Tells whether or not the passed in row is selected as a whole.
         */
        public final boolean isRowSelected(long row) {
            return isCellSelected(row, -1);
        }

        /**
         * Tells whether or not the column has been selected.
         */
        public final boolean isColSelected(long col) {
            return isCellSelected(-1, col);
        }


        /**
         * Gets whether or not the passed in cell is selected or not.
         *
         * @param row The cell's row index.
         * @param col The cell's column index.
         * @return True if the cell is selected; false otherwise.
         */
        public boolean isCellSelected(long row, long col) {
            boolean result = false;

            // A negative row queries the column selection only. A row with a null cell set means
            // the whole row is selected.
            if(row < 0) {
                result = colSet.get((int)col);
            } else {
                // look up the row's selection
                RowSelection rowSel = getRowSel(row);

                if(rowSel != null) {
                    result = rowSel.getColSet() == null;

                    // A partial row counts a cell as selected if its column is selected as a whole
                    // or the row's own cell set contains it. A negative column asks only about the
                    // whole row.
                    if(!result && col >= 0) {
                        // only check specific cells if the user specified to do so
                        result = colSet.get((int)col) || rowSel.getColSet().get((int)col);
                    }
                } else if(col >= 0) {
                    // a row without an entry of its own still has the selected columns' cells
                    result = colSet.get((int)col);
                }
            }

            return result;
        }

        //**********************************************************************************
        // Notification Methods
        //**********************************************************************************

        protected void fireCellSelectionChange(long row, long col) {
            fireRowSelectionChange(row, row, col);
        }

        protected final void fireRowSelectionChange(long row) {
            fireRowSelectionChange(row, row, -1);
        }

        protected final void fireRowSelectionChange(long firstRow, long lastRow) {
            fireRowSelectionChange(firstRow, lastRow, -1);
        }

        protected void fireRowSelectionChange(long firstRow, long lastRow, long col) {
            rowSelModel.fireSelectionChange(firstRow, lastRow, false);
        }

        protected final void fireRowSelectionChange(long firstRow, long lastRow, BitSet selCols) {
            if(selCols == null) {
                fireRowSelectionChange(firstRow, lastRow);
            } else {
                for(int i = selCols.nextSetBit(0); i >= 0; i = selCols.nextSetBit(i+1)) {
                    fireRowSelectionChange(firstRow, lastRow, i);
                }
            }
        }

        protected final void fireColSelectionChange(long col) {
            colSelModel.fireSelectionChange(col, col, false);
        }

        protected void fireColSelectionChange(long firstCol, long lastCol) {
            colSelModel.fireSelectionChange(firstCol, lastCol, false);
            // the table does not listen to the column model, so its cells are repainted here
            getTable().repaint();
        }


        //**********************************************************************************
        // Changing Selection
        //**********************************************************************************

        /**
         * Clears all selection.
         */
        public final void clearSelection(boolean isAdjusting) {
            changeCellSelection(-1, -1, DESELECT, isAdjusting);
        }

        protected void doClearSelection(boolean isAdjusting) {
            doClearRowSelection(isAdjusting);
            doClearColSelection(isAdjusting);
        }

        protected void doClearRowSelection(boolean isAdjusting) {
            if(!rowSet.isEmpty()) {
                // Reads the bounds before clearing so listeners are told which range changed.
                // After the clear, both would return -1.
                long firstRow = getFirstRowSelected();
                long lastRow  = getLastRowSelected();

                rowSet.clear();
                fireRowSelectionChange(firstRow, lastRow);
            }
        }

        protected void doClearColSelection(boolean isAdjusting) {
            if(!colSet.isEmpty()) {
                long firstCol = getFirstColSelected();
                long lastCol  = getLastColSelected();

                colSet.clear();
                fireColSelectionChange(firstCol, lastCol);
            }
        }


        /**
         * Maps the JTable toggle and extend flags onto click actions. The single-selection modes
         * ignore toggling. In multiple-interval mode, toggle plus extend only moves the anchor.
         */
        public final void changeSelection(long row, long col, boolean leadIndex, boolean extend) {
            int selectionMode = rowSelModel.getSelectionMode();
            int action = 0;

            if(selectionMode == ListSelectionModel.SINGLE_SELECTION) {
                action = CLICK;
            } else if(selectionMode == ListSelectionModel.SINGLE_INTERVAL_SELECTION) {
                action = extend ? SHIFT_CLICK : CLICK;
            } else if(leadIndex) {
                if(extend) {
                    action = ANCHOR;
                } else {
                    action = CTRL_CLICK;
                }
            } else if(extend) {
                action = SHIFT_CLICK;
            } else {
                action = CLICK;
            }

            changeCellSelection(row, col, action, true);
        }

        protected void changeCellSelection(long row, long col, int action, boolean isAdjusting) {
            // When autoSelect is off, interactive (adjusting) clicks change nothing. Programmatic
            // calls with isAdjusting false still apply.
            if(getTable().getAutoSelect() || !isAdjusting) {
                switch(action) {
                    case CLICK:
                        doClearSelection(isAdjusting);
                        doAddCellSelection(row, row, col, col, isAdjusting);
                        break;
                    case CTRL_CLICK:
                        doToggleCellSelection(row, col, isAdjusting);
                        break;
                    case SHIFT_CLICK:
                        doExtendCellSelection(row, col, isAdjusting);
                        break;
                }
            }

            // Deselect is applied even when autoSelect is off, so clearSelection always works.
            if(action == DESELECT) {
                doClearSelection(isAdjusting);
            }

            //extending and deselecting keep the current anchor & lead
            if(action != SHIFT_CLICK && action != DESELECT) {
                setRowAnchor(row);
                setRowLead(row);
                setColAnchor(col);
                setColLead(col);
            }
        }


        /**
         * Row and column operations both clear the whole table selection on SET and DESELECT, not
         * only their own axis.
         */
        protected void changeRowSelection(long firstRow, long lastRow, int op, boolean isAdjusting) {
            switch(op) {
                case SET:
                    doClearSelection(isAdjusting);
                    //SET falls through to ADD after clearing
                case ADD:
                    doAddRowSelection(firstRow, lastRow, null, isAdjusting);
                    break;
                case REMOVE:
                    doRemoveRowSelection(firstRow, lastRow, null, isAdjusting);
                    break;
                case DESELECT:
                    doClearSelection(isAdjusting);
                    break;
            }
        }

        protected void changeColSelection(long firstCol, long lastCol, int op, boolean isAdjusting) {
            switch(op) {
                case SET:
                    doClearSelection(isAdjusting);
                    //SET falls through to ADD after clearing
                case ADD:
                    doAddColSelection(firstCol, lastCol, isAdjusting);
                    break;
                case REMOVE:
                    doRemoveColSelection(firstCol, lastCol, isAdjusting);
                    break;
                case DESELECT:
                    doClearSelection(isAdjusting);
                    break;
            }
        }


        protected void doExtendCellSelection(long row, long col, boolean isAdjusting) {
            // With no anchor yet, the clicked cell becomes the anchor, so the first shift-click
            // selects a single cell.
            if(getRowAnchor() < 0) {
                setRowAnchor(row);
            }

            if(getColAnchor() < 0) {
                setColAnchor(col);
            }

            long firstRow = Math.min(getRowAnchor(), row);
            long lastRow  = Math.max(getRowAnchor(), row);
            long firstCol = Math.min(getColAnchor(), col);
            long lastCol  = Math.max(getColAnchor(), col);

            // Extending replaces the selection with the anchor-to-click rectangle; it does not add
            // to the earlier blocks.
            doClearSelection(isAdjusting);
            doAddCellSelection(firstRow, lastRow, firstCol, lastCol, isAdjusting);
        }

        protected void doToggleCellSelection(long row, long col, boolean isAdjusting) {
            if(isCellSelected(row, col)) {
                doRemoveCellSelection(row, row, col, col, isAdjusting);
            } else {
                doAddCellSelection(row, row, col, col, isAdjusting);
            }
        }


        /**
         * Adds a block of cells to the selection, honoring the table's cell, row and column
         * click actions.
         *
         * @param firstRow The first row; negative for a column selection.
         * @param lastRow  The last row.
         * @param firstCol The first column; negative for a full row selection.
         * @param lastCol  The last column.
         */
        public void doAddCellSelection(long firstRow, long lastRow, long firstCol, long lastCol,
                boolean isAdjusting) {
            boolean cancelSelction = false;

            // Negative firstRow means a column selection and negative firstCol means a row
            // selection. Each is vetoed unless the matching click action is SELECT. For cell
            // clicks, the cell action may widen the selection to the whole row or column.
            if(firstRow < 0) {
                cancelSelction = table.colAction != COL_ACTION_SELECT;

            } else if(firstCol < 0) {
                cancelSelction = table.rowAction != ROW_ACTION_SELECT;

            } else if(table.cellAction == CELL_ACTION_ROW) {
                // select the whole row
                firstCol = -1;
                lastCol  = -1;

            } else if(table.cellAction == CELL_ACTION_COL) {
                firstRow = -1;
                lastRow  = -1;

            } else if(table.cellAction != CELL_ACTION_SELECT) {
                cancelSelction = true;
            }

            if(!cancelSelction) {
                BitSet temp = null;

                // A null cell set means the whole row. Only a valid column range builds a set of
                // cells firstCol..lastCol inclusive.
                if(firstCol >= 0 && lastCol >= firstCol) {
                    temp = new BitSet((int)lastCol);
                    temp.set((int)firstCol, (int)lastCol + 1);
                }

                // A column selection is kept in the column set, not as an entry for every row.
                if(firstRow == -1 && lastRow == -1) {
                    doAddColSelection(firstCol, lastCol, isAdjusting);
                } else {
                    doAddRowSelection(firstRow, lastRow, temp, isAdjusting);
                }
            }
        }

        protected void doAddRowSelection(long firstRow, long lastRow, BitSet set,
                boolean isAdjusting) {


            // Merging rules: an absent row gets a new entry. If either side is a whole row, the
            // result is a whole row. Otherwise the cell sets are combined.
            for(long row=firstRow; row<=lastRow; row++) {
                RowSelection rowSel = getRowSel(row);

                if(rowSel == null) {
                    // Inserts at the binary-search insertion point to keep rowSet sorted.
                    rowSet.add(getRowSelIndex(row), new RowSelection(row, set));

                } else if(set == null || rowSel.getColSet() == null) {
                    // remove any cells that were set if user wants to select full row
                    rowSel.setColSet(null);
                    
                } else {
                    //update the existing cell selection with the new selection
                    rowSel.getColSet().or(set);
                }
            }

            fireRowSelectionChange(firstRow, lastRow, set);
        }


        public void doAddColSelection(long firstCol, long lastCol, boolean isAdjusting) {
            // The column BitSet is int-indexed, so columns are limited to int range even though
            // the API takes longs.
            colSet.set((int)firstCol, (int)lastCol + 1);
            fireColSelectionChange(firstCol, lastCol);
        }


        public void doRemoveCellSelection(long firstRow, long lastRow, long firstCol, long lastCol,
                boolean isAdjusting) {
            if(firstCol < 0) {
                doRemoveRowSelection(firstRow, lastRow, null, isAdjusting);
            } else {
                BitSet set = new BitSet();
                set.set((int)firstCol, (int)lastCol + 1);

                doRemoveRowSelection(firstRow, lastRow, set, isAdjusting);
            }
        }


        public void doRemoveRowSelection(long firstRow, long lastRow, BitSet set,
                boolean isAdjusting) {

            // Removing with a null set drops the whole entry. An exact match of cells also drops
            // the entry, so empty partial rows are not left behind. Otherwise only those cells are
            // cleared. A whole-row entry is left untouched by a cell removal.
            for(long row=firstRow; row<=lastRow; row++) {
                RowSelection rowSel = getRowSel(row);

                if(rowSel != null) {
                    if(set == null) {
                        // Re-searches after getRowSel because the index is needed for removal, and
                        // it is still valid since nothing has changed in between.
                        rowSet.remove(getRowSelIndex(row));
                    } else if(rowSel.getColSet() != null) {
                        if(set.equals(rowSel.getColSet())) {
                            rowSet.remove(getRowSelIndex(row));
                        } else {
                            rowSel.getColSet().andNot(set);
                        }
                    }
                }
            }

            fireRowSelectionChange(firstRow, lastRow, set);
        }

        public void doRemoveColSelection(long firstCol, long lastCol, boolean isAdjusting) {
            colSet.clear((int)firstCol, (int)lastCol + 1);
            fireColSelectionChange(firstCol, lastCol);
        }

        //**********************************************************************************
        // Getting Selection
        //**********************************************************************************

        public long getFirstRowSelected() {
            // The row set is sorted, so its first and last entries hold the lowest and highest
            // selected rows.
            return rowSet.isEmpty() ? -1 : rowSet.get(0).getIndex();
        }

        public long getFirstColSelected() {
            return colSet.nextSetBit(0);
        }

        public long getLastRowSelected() {
            return rowSet.isEmpty() ? -1 : rowSet.get(rowSet.size()-1).getIndex();
        }

        public long getLastColSelected() {
            // Walks every set bit to find the highest one; the result is -1 when no column is
            // selected.
            int result = -1;

            if(!colSet.isEmpty()) {
                for(int i = colSet.nextSetBit(0); i >= 0; i = colSet.nextSetBit(i+1)) {
                    result = i;
                }
            }

            return result;
        }

        public boolean isRowSelectionEmpty() {
            return rowSet.isEmpty();
        }

        public boolean isColSelectionEmpty() {
            return colSet.isEmpty();
        }


        //**********************************************************************************
        // Private Helper Methods & Classes
        //**********************************************************************************

        private RowSelection getRowSel(long row) {
            int index = getRowSelIndex(row);
            RowSelection result = null;

            if(index < rowSet.size()) {
                result = rowSet.get(index);

                if(result.getIndex() != row) {
                    // verify that this is the row -- the previous method call returns a value
                    //    even when it can't find the row!
                    result = null;
                }
            }

            return result;
        }

        /**
         * Gets the RowSelection index for the row.  The row may not actually be in the row set at
         * this index; this method can be used for inserting a row that does not exist into the set.
         *
         * @param row The row to search for.
         * @return The position that the row value should be found in the row set.  The value in this
         *         position may or may not correspond to the row.
         */
        private int getRowSelIndex(long row) {
            // The row set is kept sorted by index so that binary search can find a row. Each add
            // inserts at the insertion point, which preserves that order.
            int result = 0;

            // A negative row, or an empty set, maps to position 0. getRowSel then still checks the
            // index there, so no false match is returned.
            if(rowSet.size() > 0 && row >= 0) {
                // RowSelection.compareTo accepts a Number, so a boxed Long can be searched for
                // directly against the RowSelection elements.
                result = Collections.binarySearch(rowSet, row);

                if(result < 0) {
                    result = -result-1; // convert to the insertion point
                }
            }

            return result;
        }

        private final void setAnchor(long row, long col) {
            setRowAnchor(row);
            setColAnchor(col);
        }

        private final void setLead(long row, long col) {
            setRowLead(row);
            setColLead(col);
        }

        public long getRowAnchor()         { return rowAnchor;   }
        public long getRowLead()           { return rowLead;     }
        public long getColAnchor()         { return colAnchor;   }
        public long getColLead()           { return colLead;     }

        public void setRowAnchor(long rowAnchor) { this.rowAnchor = rowAnchor; }
        public void setRowLead(long rowLead)     { this.rowLead   = rowLead;   }
        public void setColAnchor(long colAnchor) { this.colAnchor = colAnchor; }
        public void setColLead(long colLead)     { this.colLead   = colLead;   }
    }


    /**
     * A list selection event that also carries the rows as long indices.
     */
    public static class LargeListSelectionEvent extends ListSelectionEvent {
        private final long firstRow;
        private final long lastRow;

        public LargeListSelectionEvent(Object source, long firstRow, long lastRow, boolean changing) {
            // The int fields of the base event saturate at Integer.MAX_VALUE. Use getFirstRow and
            // getLastRow for the exact long rows.
            super(source, (int)Math.min(Integer.MAX_VALUE, firstRow),
                    (int)Math.min(Integer.MAX_VALUE, lastRow), changing);

            this.firstRow = firstRow;
            this.lastRow  = lastRow;
        }

        public long getFirstRow() {
            return firstRow;
        }

        public long getLastRow() {
            return lastRow;
        }

        public int getFirstIndex() {
            return super.getFirstIndex();
        }

        public int getLastIndex() {
            return super.getLastIndex();
        }
    }

    /**
     * The table model interface extends the TableModel with extra methods that allow
     * the LargeJTable to do special things.
     */
    public static interface LargeTableModel extends TableModel {
        boolean isCellEditable(long row, long col);
        Object getValueAt(long row, long col);
        void setValueAt(Object value, long row, long col);
        void fireNeedsRedraw(long firstRow, long lastRow);
        void fireRowsInserted(long firstRow, long lastRow);
        void fireRowsDeleted(long firstRow, long lastRow);
        void fireStructureChanged();
    }

    /**
     * The large table cell renderer is an interface that you can extend to create a cell renderer
     * for a table that is large (aka requires a row offset to be used.)
     */
    public static interface LargeTableCellRenderer extends TableCellRenderer {
        /**
         * It is best if you call table.isCellSelected(long, long) and pass this value in as
         * isSelected.
         */
        Component getTableCellRendererComponent(LargeJTable table, Object value, boolean isSelected,
                boolean hasFocus, long row, long column);
    }

    /**
     * The large table cell editor is an interface that you can extend to create a cell editor for a
     * table that is large (aka requires a row offset to be used.)
     */
    public static interface LargeTableCellEditor extends TableCellEditor {
        /**
         * It is best if you call table.isCellSelected(long, long) and pass this value in as
         * isSelected.
         */
        Component getTableCellEditorComponent(LargeJTable table, Object value, boolean isSelected,
                long row, long column);
    }

    //**********************************************************************
    //
    // Row Header Labels
    //
    //**********************************************************************

    public static class RowHeader extends JTable {
        private final LargeJTable table;
        private long lastRow = -1;
        private int cellWidth = -1;

        private RowHeader(LargeJTable table) {
            this.table = table;

            final RowHeaderModel model = new RowHeaderModel(table, this);
            setModel(model);
            // Shares the table's row selection model so that highlighting in the header follows
            // the table.
            setSelectionModel(table.getSelectionModel());

            // Force the renderer to be the same as the table header
            setDefaultRenderer(String.class, model);
        }

        /**
         * {@inheritDoc}
         * <p> This is overridden so that we can make sure the row header is using the selection
         * from the table.</p>
         */
        public boolean isRowSelected(int row) {
            return table.isRowSelected(row);
        }

        /**
         * {@inheritDoc}
         * <p> This is overridden so that the header rows line up with the table rows.
         */
        public int getRowHeight(int row) {
            return table.getRowHeight(row);
        }

        public Dimension getPreferredScrollableViewportSize() {
            return new Dimension(getCellWidth(true), table.getHeight());
        }

        /**
         * Clicking a header row passes column -1, which selects the whole row subject to the row
         * click action.
         */
        public void changeSelection(int rowIndex, int colIndex, boolean toggle, boolean extend) {
            // Row header clicks are delegated so that the selection lives only in the table's
            // model.
            table.changeSelection(rowIndex, -1, toggle, extend);
        }

        public void processMouseEvent(MouseEvent e) {
            if(e.getButton() == MouseEvent.BUTTON3) {
                // a right-click on the row header clears the table's selection
                table.clearSelection();
            }
            //do the default behavior after clearing the selection
            super.processMouseEvent(e);
        }

        /**
         * Overrides the super method and just passes through to the table's key event listener.
         */
        public void processKeyEvent(KeyEvent e) {
            table.processKeyEvent(e);
        }

        private int getCellWidth(boolean force) {
            if(force || cellWidth < 0) {
                int charWidth = table.getTextWidth();
                // Sized for the widest row label, the label of the last row, plus two characters
                // of padding. A change fires a structure change on the table model.
                int result = (table.getRowID(table.getNumberOfRows() - 1).length() + 2) * charWidth;

                // getLargeTableModel returns null when the model is not a LargeTableModel, so this
                // path needs one.
                if(result != cellWidth) {
                    // the width changed, fire an update
                    table.getLargeTableModel().fireStructureChanged();
                    cellWidth = result;
                }
            }

            return cellWidth;
        }

        public RowHeaderModel getRowHeaderModel() {
            return (RowHeaderModel)getModel();
        }

        protected static class RowHeaderModel extends AbstractTableModel
                implements TableCellRenderer, TableModelListener {

            private final RowHeader rowHeader;
            private final LargeJTable table;

            public RowHeaderModel(LargeJTable table, RowHeader rowHeader) {
                this.table = table;
                this.rowHeader = rowHeader;
            }

            public void fireTableRowsUpdated(int firstRow, int lastRow) {
                super.fireTableRowsUpdated(firstRow, lastRow);
            }

            public void fireTableRowsInserted(int firstRow, int lastRow) {
                super.fireTableRowsInserted(firstRow, lastRow);
            }

            public void fireTableRowsDeleted(int firstRow, int lastRow) {
                super.fireTableRowsDeleted(firstRow, lastRow);
            }

            public void fireTableStructureChanged() {
                super.fireTableStructureChanged();
            }

            public int getColumnCount() {
                return 1;
            }

            public int getRowCount() {
                return table.getRowCount();
            }

            public Class<?> getColumnClass(int columnIndex) {
                return String.class;
            }

            public Object getValueAt(int rowIndex, int columnIndex) {
                // Labels show real row numbers, so they follow topRow instead of the view index.
                return table.getRowID(table.getRealRowIndex(rowIndex));
            }

            public void tableChanged(TableModelEvent e) {
                fireTableChanged(e);
            }

            /**
             * Set-up the cell renderer to look like a regular table header.
             * @see TableCellRenderer#getTableCellRendererComponent(JTable, Object, boolean, boolean, int, int)
             */
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean selected, boolean focused, int row, int col) {

                // Use the renderer of the table header
                TableCellRenderer renderer = table.getTableHeader().getDefaultRenderer();
                int height = this.table.getRowHeight(row);
                int width = rowHeader.getCellWidth(false);

                // Pass in the value (text) to be painted for the cell
                Component th = renderer.getTableCellRendererComponent(
                    table, value, selected, focused, row, col);

                ((JComponent)th).setPreferredSize(new Dimension(width, height));

                return th;
            }
        }
    }

    /**
     * The value is not a position but a command that the model decodes into a top-row change.
     */
    protected static class VertScrollBar extends JScrollBar {
        public VertScrollBar(LargeJTable table) {
            super(JScrollBar.VERTICAL);
            setModel(new VertScrollBarModel(this, table));
            setUnitIncrement(0);
            setBlockIncrement(0);
        }

        public int getUnitIncrement() {
            return VertScrollBarModel.UNIT_INC;
        }

        public int getBlockIncrement() {
            return VertScrollBarModel.BLOCK_INC;
        }

        /**
         * Whatever is passed in is discarded. The increments are always forced to the model's
         * sentinel constants so that arrow and track clicks produce values updateValue can decode.
         */
        public void setUnitIncrement(int unitIncrement) {
            super.setUnitIncrement(getUnitIncrement());
        }

        public void setBlockIncrement(int blockIncrement) {
            super.setBlockIncrement(getBlockIncrement());
        }

        /**
         * Revalidates after each set because the model may have moved the table's top row, which
         * changes the thumb.
         */
        public void setValue(int value) {
            super.setValue(value);
            revalidate();
            repaint();
        }
    }

    private static class VertScrollBarModel extends DefaultBoundedRangeModel {
        /**
         * The scroll bar works in a fixed 1..10001 range, whatever the row count, because row
         * counts can exceed int.
         */
        private static final int MIN_VALUE = 1;
        private static final int MAX_VALUE = 10001;
        
        /**
         * The increments are far above MAX_VALUE, so a unit or block step lands in its own value
         * band that updateValue can recognise. They are not real distances.
         */
        private static final int UNIT_INC  = 10000000;
        private static final int BLOCK_INC = 100000000;
        
        private static final double BLOCK_OVERLAP = 0.8;
        
        private static final int MIN_EXTENT = 0;
        private static final int MAX_EXTENT = MAX_VALUE - MIN_VALUE;
        
        private final VertScrollBar scrollBar;
        private final LargeJTable table;
        
        public VertScrollBarModel(VertScrollBar scrollBar, LargeJTable table) {
            super(MIN_VALUE, MIN_EXTENT, MIN_VALUE, MAX_VALUE);
            this.scrollBar = scrollBar;
            this.table = table;
        }


        /**
         * The extent and the value are always derived from the table's visible rows and top row,
         * never from stored state. This keeps the thumb tied to the table's offset.
         */
        public int getExtent() {
            return getRelativePos(table.getNumberOfVisibleRows(), MIN_EXTENT + 0);
        }


        public int getValue() {
            return getRelativePos(table.getTopRowIndex(), MIN_VALUE);
        }


        /**
         * Minimum, maximum and extent stay fixed at the constants. Outside setters only log, so
         * Swing layout cannot rescale the model.
         */
        public void setMinimum(int newMinimum) {
            if (DEBUG_SCROLL_BAR) { System.err.println(getClass().getSimpleName()
                    + ".setMinimum(" + newMinimum + ")"); }
        }


        public void setMaximum(int newMaximum) {
            if (DEBUG_SCROLL_BAR) { System.err.println(getClass().getSimpleName()
                    + ".setMaximum(" + newMaximum + ")"); }
        }


        public void setExtent(int newExtent) {
            if (DEBUG_SCROLL_BAR) { System.err.println(getClass().getSimpleName()
                    + ".setExtent(" + newExtent + ")"); }
        }


        public void setValue(int newValue) {
            setRangeProperties(newValue, getExtent(), MIN_VALUE, MAX_VALUE, getValueIsAdjusting());
        }


        /**
         * The incoming value is acted on first, moving the top row. The stored properties are then
         * recomputed from the table rather than taken from the arguments.
         */
        public void setRangeProperties(int newValue, int extent, int min, int max, boolean adjusting) {
            updateValue(newValue);

            super.setRangeProperties(getValue(), getExtent(), MIN_VALUE, MAX_VALUE, adjusting);

            scrollBar.revalidate();
            scrollBar.repaint();
        }


        /**
         * Re-publishes the range derived from the table so listeners see the adjusting flag change
         * without the value moving.
         */
        public void setValueIsAdjusting(boolean b) {
            super.setRangeProperties(getValue(), getExtent(), MIN_VALUE, MAX_VALUE, b);
            scrollBar.revalidate();
            scrollBar.repaint();
        }
        
        /**
         * Moves the table's top row according to the scroll bar value: values at or above the
         * increments step forward, zero is ignored, negative values step back, and anything else
         * is a track position.
         */
        private void updateValue(int val) {
            // Maps the scroll bar value onto the table's top row. Values at or above BLOCK_INC
            // step forward by 80% of a page, values at or above UNIT_INC step forward one row, and
            // 1..UNIT_INC-1 is a track position. Zero changes nothing, -UNIT_INC..-1 steps back
            // one row, and anything lower steps back 80% of a page.
            double numRows = table.getNumberOfRows();
            double topRow = table.getTopRowIndex();
            double block = table.getNumberOfVisibleRows() * BLOCK_OVERLAP;
            // Track fraction over the MIN_VALUE..MAX_VALUE range. For example, with 1,000,000 rows
            // a value of 5001 gives perc 0.5, which proposes row 500,000.
            double perc = ((val - MIN_VALUE)
                    / ((double)MAX_VALUE - (double)MIN_VALUE));
            double rowsPerRange = numRows * perc;
            boolean ignore = false;
            double proposed = 0;

            // first figure out whether it was a block/unit dec/inc
            Object extraCond = null;
            
            // Checks run from the largest threshold down, because BLOCK_INC is also at or above
            // UNIT_INC. Reversing the order would turn every block step into a unit step.
            if(val >= BLOCK_INC) {
                extraCond = "BLOCK_INC";
                proposed = topRow + block;
            } else if(val >= UNIT_INC) {
                extraCond = "UNIT_INC";
                proposed = topRow + 1;
            } else if(val >= MIN_VALUE) {
                extraCond = "TRACK";
                proposed = rowsPerRange;
            } else if(val == 0) {
                extraCond = "IGNORE";
                proposed = topRow;
                ignore = true;
            } else if(val >= -UNIT_INC) {
                extraCond = "UNIT_DEC";
                proposed = topRow - 1;
            } else {
                extraCond = "BLOCK_DEC";
                proposed = topRow - block;
            }
            
            // Rounds to the nearest row. setTopRowIndex then clamps the result into
            // 0..rows-visible, so stepping past either end stops at the boundary.
            if(!ignore) {
                proposed = Math.round(proposed);
            }
            
            if(extraCond != null) {
                if(!ignore) {
                    table.setTopRowIndex((long)proposed);
                }

                if(DEBUG_SCROLL_BAR) {
                    System.err.println(getClass().getSimpleName() + ".updateValue(" + val
                            + ", topRow=" + table.getTopRowIndex()
                            + ", inExt=" + getExtent()
                            + ", inMin=" + getMinimum()
                            + ", inMax=" + getMaximum()
                            + ", proposed=" + proposed
                            + ", switchPath=" + extraCond + ")");
                }
            }
        }

        /**
         * Converts a value into an absolute value over the total range of the scroll bar.
         *
         * @param value The current set value (the top-most visible row value.)
         * @param setDefault The value to use when the table has no rows.
         * @return the position of the scroll bar where <code>value</code> should be placed on the
         *         bar, scaled to MAX_VALUE
         */
        private int getRelativePos(long value, int setDefault) {
            // Scales a row count onto 0..MAX_VALUE. For example, top row 250 of 1000 gives 2500.
            // With no rows, setDefault is returned instead, so the division never runs with a zero
            // total.
            double totalRows = (double)table.getNumberOfRows();
            int result = setDefault;

            if(totalRows > 0) {
                result = (int)(((double)value / totalRows)
                        * (double)(MAX_VALUE));
            }

            return result;
        }
    }
}
