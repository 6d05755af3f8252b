package nxm.sys.prim;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nxm.sys.lib.Convert;
import nxm.sys.lib.GPrimitive;
import nxm.sys.lib.Message;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;
import nxm.sys.libg.MWindow;
import nxm.sys.libg.Theme;

/**
 * LIST shows a table in a window as a grid: one row per entry, the entry name in the first
 * column. An entry holding a table is spread over columns named by its keys; any other entry
 * shows in the VALUE column. The table is read again every /POLL seconds (default 1), so the
 * window follows the changes of a table held in the results.
 * <p>
 * A click on a cell selects it and sends the message SELECT (to the /MSGID handler) with the row
 * number as info and a table of the row (NAME and the cells by column name) as data. The keys
 * Up, Down, Page Up, Page Down, Home and End scroll the rows. The window closing or the message
 * EXIT end the command.
 * <pre>
 *   LIST TABLE [/POLL=sec] [/TITLE=text]
 * </pre>
 * TABLE is a result holding a table, a "{...}" table or a table file.
 */
public class list extends GPrimitive {

  /** The grid shown in the window. */
  public Grid gs;

  private Table table;
  private double poll, tlast;

  @Override
  public int open() {
    table = MA.getTable("TABLE");
    if (table == null) throw new MidasException("LIST: no table given");
    poll = MA.getD("/POLL", 1.0);
    String title = MA.getS("/TITLE", "List " + MA.getS("TABLE"));
    gs = new Grid();
    gs.load(table);
    tlast = Time.current();
    MW = new MWindow(title, this);
    MW.open();
    gs.sizeWindow(MW);
    MW.addTo(this);
    return NORMAL;
  }

  @Override
  public int process() {
    double t = Time.current();
    // Until /POLL seconds have passed since the last read, nothing is done.
    if (t - tlast < poll) return NOOP;
    tlast = t;
    // An unchanged table is not repainted.
    if (!gs.load(table)) return NOOP;
    MW.refresh();
    return NORMAL;
  }

  @Override
  public int processMessage(Message msg) {
    if (msg.name.equals("PAINT")) {
      gs.paint(MW);
    }
    else if (msg.name.equals("RESIZE") || msg.name.equals("REFRESH")) {
      MW.refresh();
    }
    else if (msg.name.equals("BUTTON")) {
      int row = gs.select(MW.px, MW.py);
      MW.refresh();
      // Row 0 is the header and -1 is outside the grid, so only entry rows send SELECT.
      if (row > 0) sendMessage(new Message("SELECT", row, gs.getRow(row), null, this));
    }
    else if (msg.name.equals("KEYPRESS")) {
      if (gs.scroll(msg.info, MW)) MW.refresh();
    }
    else if (msg.name.equals("EXIT") || (msg.name.equals("WINDOW") && "CLOSING".equals(msg.data))) {
      setState(FINISH);
    }
    else if (msg.name.equals("POINTER") || msg.name.equals("FOCUS") || msg.name.equals("KEYRELEASE")
             || msg.name.equals("DRAG") || msg.name.equals("DRAGBOX") || msg.name.equals("WINDOW")) {
      // nothing to do
    }
    else {
      return super.processMessage(msg);
    }
    // The messages handled here return 0, and the others go to the superclass.
    return 0;
  }

  /**
   * The grid of a LIST: row 0 holds the column names and column 0 the entry names, so the cells
   * of the entries start at row 1 and column 1.
   */
  public static class Grid {
    /** widest column in characters */
    private static final int MAXCHARS = 40;

    private String[] columns = { "NAME", "VALUE" };
    private Object[][] cells = new Object[0][];
    private int selRow = -1, selCol = -1;
    /** the first entry row shown (scrolling), and the pixel layout of the last paint */
    private int top;
    private int rowh = 16;
    private int[] colx = new int[0];

    /**
     * Reads the entries of a table.
     * @param t the table
     * @return true if anything changed since the last read
     */
    public synchronized boolean load(Table t) {
      // The columns are the keys of all sub-tables together, in the order first seen, after NAME.
      List<String> cols = new ArrayList<String>();
      cols.add("NAME");
      String[] keys = t.getKeys();
      boolean plain = false;
      for (String k : keys) {
        Object v = t.get(k);
        if (v instanceof Table) {
          for (String c : ((Table)v).getKeys()) if (!cols.contains(c)) cols.add(c);
        }
        else plain = true;
      }
      // VALUE goes in column 1 if any entry is not a table, or if no sub-table gave a column (an
      // empty table, or only empty sub-tables).
      if (plain || cols.size() == 1) cols.add(1, "VALUE");
      Object[][] c = new Object[keys.length][cols.size()];
      for (int r = 0; r < keys.length; r++) {
        Object v = t.get(keys[r]);
        c[r][0] = keys[r];
        if (v instanceof Table) {
          Table sub = (Table)v;
          // A key missing from a sub-table leaves a null cell, shown empty. With VALUE present, a
          // sub-table's own VALUE key fills it.
          for (int j = 1; j < cols.size(); j++) c[r][j] = sub.get(cols.get(j));
        }
        else c[r][cols.indexOf("VALUE")] = v;
      }
      String[] newCols = cols.toArray(new String[cols.size()]);
      // Cells compare by their shown text, so values that differ only after the 39th character
      // count as unchanged.
      boolean changed = !Arrays.equals(newCols, columns) || !sameText(c, cells);
      columns = newCols;
      cells = c;
      // Rows count from 1, so selRow equal to cells.length is still the last entry. Only a
      // selection past the shrunken table is dropped.
      if (selRow > cells.length) selRow = selCol = -1;
      return changed;
    }

    /** Tells if two sets of cells show the same text. */
    private static boolean sameText(Object[][] a, Object[][] b) {
      if (a.length != b.length) return false;
      for (int r = 0; r < a.length; r++) {
        if (a[r].length != b[r].length) return false;
        for (int j = 0; j < a[r].length; j++) {
          if (!text(a[r][j]).equals(text(b[r][j]))) return false;
        }
      }
      return true;
    }

    private static String text(Object o) {
      if (o == null) return "";
      String s = Convert.o2s(o);
      // A 45-character value shows as its first 39 characters plus "~", 40 in all.
      return (s.length() > MAXCHARS) ? s.substring(0, MAXCHARS - 1) + "~" : s;
    }

    /** Gets the number of rows (the header row included). */
    public synchronized int getRowCount() {
      return cells.length + 1;
    }

    /** Gets the number of columns (the name column included). */
    public synchronized int getColumnCount() {
      return columns.length;
    }

    /** Gets the row selected last (0 the header, -1 none). */
    public synchronized int getSelectedRow() {
      return selRow;
    }

    /** Gets the column selected last (0 the names, -1 none). */
    public synchronized int getSelectedColumn() {
      return selCol;
    }

    /**
     * Gets a cell: row 0 gives the column names, column 0 the entry names.
     * @param r the row
     * @param c the column
     * @return the value (null outside the grid or for an empty cell)
     */
    public synchronized Object getCell(int r, int c) {
      // r may equal cells.length, since row 0 is the header and entries take rows 1 to
      // cells.length.
      if (c < 0 || c >= columns.length || r < 0 || r > cells.length) return null;
      return (r == 0) ? columns[c] : cells[r-1][c];
    }

    /**
     * Gets an entry row as a table of its cells by column name.
     * @param r the row (1 for the first entry)
     * @return the table, null outside the grid
     */
    public synchronized Table getRow(int r) {
      if (r < 1 || r > cells.length) return null;
      Table t = new Table();
      for (int c = 0; c < columns.length; c++) {
        // Empty cells are left out of the row table.
        if (cells[r-1][c] != null) t.put(columns[c], cells[r-1][c]);
      }
      return t;
    }

    /** Sizes a window to show the grid (at most 30 rows). */
    synchronized void sizeWindow(MWindow w) {
      FontMetrics fm = w.fm;
      int cw = (fm != null) ? fm.charWidth('0') : 8;
      // Without font metrics, 8-pixel characters and 16-pixel rows are assumed.
      rowh = (fm != null) ? fm.getHeight() + 4 : 16;
      int width = 0;
      // Each column is its widest text plus 2 characters: a widest of 6 with 8-pixel characters
      // gives 64 pixels.
      for (int c = 0; c < columns.length; c++) width += (widthOf(c) + 2) * cw;
      // At most 30 entry rows plus the header, and 4 pixels of margin below.
      int rows = Math.min(cells.length, 30) + 1;
      w.setSize(Math.max(200, width), rows * rowh + 4);
    }

    /** Width of a column in characters. */
    private int widthOf(int c) {
      int n = columns[c].length();
      for (Object[] row : cells) n = Math.max(n, text(row[c]).length());
      return n;
    }

    /** Selects the cell at a point of the window; returns its row (-1 if none). */
    synchronized int select(int x, int y) {
      // The header row never scrolls, so only entry rows are offset by top. With rowh 16, y 40 and
      // top 5, this gives row 7.
      int r = y / rowh;
      if (r > 0) r += top;
      if (r > cells.length) {
        selRow = selCol = -1;
        return -1;
      }
      int c = -1;
      // The column is the last one starting at or left of x. Before the first paint colx is empty,
      // so c stays -1.
      for (int j = 0; j < colx.length; j++) if (x >= colx[j]) c = j;
      selRow = r;
      selCol = c;
      return r;
    }

    /** Scrolls for a key code; returns true if the rows shown changed. */
    synchronized boolean scroll(int key, MWindow w) {
      // A page is the rows that fit under the header, at least 1: a height of 200 with rowh 16
      // gives 11.
      int page = Math.max(1, w.pos.h / rowh - 1);
      int t = top;
      if (key == KeyEvent.VK_UP) t--;
      else if (key == KeyEvent.VK_DOWN) t++;
      else if (key == KeyEvent.VK_PAGE_UP) t -= page;
      else if (key == KeyEvent.VK_PAGE_DOWN) t += page;
      else if (key == KeyEvent.VK_HOME) t = 0;
      else if (key == KeyEvent.VK_END) t = cells.length - page;
      // top stays within 0 to cells.length-1; an empty table keeps it at 0.
      t = Math.max(0, Math.min(t, cells.length - 1));
      if (t == top) return false;
      top = t;
      return true;
    }

    /** Draws the grid on a window. */
    synchronized void paint(MWindow w) {
      Graphics g = w.g;
      if (g == null) return;
      Theme th = w.theme;
      FontMetrics fm = g.getFontMetrics();
      int cw = fm.charWidth('0');
      // rowh and colx are set again on every paint, so select works on the layout last drawn.
      rowh = fm.getHeight() + 4;
      colx = new int[columns.length];
      int x = 2;
      for (int c = 0; c < columns.length; c++) {
        colx[c] = x;
        x += (widthOf(c) + 2) * cw;
      }
      int asc = fm.getAscent() + 2;
      // The header row: title strips with the column names.
      for (int c = 0; c < columns.length; c++) {
        int cx = colx[c];
        // The last column's strip runs to the right edge of the window.
        int cwid = ((c + 1 < columns.length) ? colx[c + 1] : w.pos.w) - cx;
        w.shadowbox(cx, 0, cwid, rowh, -5);
        g.setColor(th.cwti);
        g.drawString(columns[c], cx + cw/2, asc);
      }
      int y = rowh;
      // Rows stop at the bottom of the window.
      for (int r = top; r < cells.length && y < w.pos.h; r++, y += rowh) {
        // selRow counts the header row, and r counts cells from 0, hence r + 1.
        boolean sel = (r + 1 == selRow);
        if (sel) {
          g.setColor(th.cwms);
          g.fillRect(0, y, w.pos.w, rowh);
        }
        for (int c = 0; c < columns.length; c++) {
          g.setColor((sel && c == selCol) ? th.cwfh : th.cfg);
          g.drawString(text(cells[r][c]), colx[c] + cw/2, y + asc);
        }
      }
    }
  }
}
