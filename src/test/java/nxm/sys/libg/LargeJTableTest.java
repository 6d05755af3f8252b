/*
 * Checks the COL cell-click action of LargeJTable on a table that reports 100000 rows while its
 * model holds only 10. A click selects its column alone and leaves the row selection empty. Every
 * row of that column, down to the last, then reads as selected until another click moves the
 * selection.
 */
package nxm.sys.libg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.table.DefaultTableModel;
import org.junit.Test;

/** LargeJTable: a cell click with the COL action selects the column as a whole. */
public class LargeJTableTest {

  private static LargeJTable table(final long rows) {
    return new LargeJTable(new DefaultTableModel(10, 4)) {
      // Overriding getNumberOfRows lets the table report a row count far beyond its 10-row model.
      @Override protected long getNumberOfRows() { return rows; }
      @Override long getColumnIndex(String columnName) { return -1; }
    };
  }

  @Test
  public void colClickKeepsColumnNotEveryRow() {
    LargeJTable t = table(100000);
    t.setCellClickAction("COL");
    t.changeSelection(5L, 2L, false, false);
    LargeJTable.LargeTableSelectionModel sel = t.getTableSelectionModel();
    assertTrue(sel.isRowSelectionEmpty());
    assertTrue(sel.isColSelected(2));
    assertTrue(t.isCellSelected(99999L, 2L));
    assertTrue(t.isCellSelected(5L, 2L));
    assertFalse(t.isCellSelected(5L, 1L));
    assertFalse(t.isRowSelected(5));
    t.changeSelection(7L, 3L, false, false);
    assertFalse(t.isCellSelected(5L, 2L));
    assertTrue(t.isCellSelected(0L, 3L));
  }
}
