package nxm.sys.libg;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Parser;
import nxm.sys.lib.StringUtil;

/**
 * A menu: a grid of items of which one is chosen with the mouse. Over another window (a pop up
 * menu) it appears at the pointer and closes after a choice; in a panel or dialog (Permanent or
 * Sticky) it stays.
 * <p>
 * A choice with the left button sends a message named after the menu title (upper case) with the
 * item number (1 for the first) as info and the item text in upper case as data, e.g. "PANEL",
 * 1, "CONFIGURE". The right button cancels a pop up menu; the middle button calls
 * {@link #selectAlt(int,int)} (as does the left button on the alternate area before an item, see
 * {@link #setAltSize(int,int)}).
 * <p>
 * With Mask each item is a switch for one bit of the value (item 1 bit 0): a choice flips the
 * bit and the message carries the new mask as info (and, with MaskString, the set items as data,
 * e.g. "|Left|Top|"). Items ending in '&gt;' are actions (e.g. "Colors&gt;" opening a sub menu): they
 * are sent but flip no bit. With Choice the chosen item stays marked as the value; Buttons draws
 * the items as buttons. The items are laid out in {@link #setColumns(int) columns}, filled row by
 * row (one column by default, one row with Row).
 */
public class GMenu extends GWidget {

  /** Flags that can be parsed by a script. */
  public static final String flagsList = GWidget.flagsList + ",Choice,Buttons,Mask";

  /** The chosen item stays marked (as a set of radio buttons). */
  public static final int CHOICE     = 0x00000100;
  /** The items are drawn as buttons. */
  public static final int BUTTONS    = 0x00000200;
  /** Each item switches a bit of the value, see the class description. */
  public static final int MASK       = 0x00000400;
  /** No title strip. */
  public static final int NOTITLE    = 0x00010000;
  /** All items in one row when no column count is set. */
  public static final int ROW        = 0x00020000;
  /** A check box before each item shows whether it is set. */
  public static final int CHECK      = 0x00040000;
  /** With Mask the message data is the list of set items, e.g. "|A|C|". */
  public static final int MASKSTRING = 0x00100000;
  /** No item is marked as the value (buttons and plain menus). */
  public static final int MOMENT     = 0x04000000;

  private String[] text = new String[0];
  private int nitems;
  /** the chosen item (1..nitems, 0 for none), or with Mask the mask */
  private int value;
  /** the columns asked for (0 for the default) and the columns and rows in use */
  private int ncolumns, ncol = 1, nrow = 1;
  /** the alternate area before each item */
  private int altw, alth;
  /** row height, width of the check box column */
  private int rh, markw;
  /** the item under the pointer (0 for none) */
  private int hover;
  private boolean opened;

  /**
   * Opens a menu and puts it over its parent.
   * @param parent : Parent of the menu (a window for a pop up menu, null to add it later)
   * @param title : Menu title, also the name of its messages
   * @param list : The items, separated by commas
   * @param value : The item marked at start (1 for the first, 0 for none), or with Mask the mask
   * @param flags : Status flags (see the constants)
   * @param handler : Message handler
   */
  public GMenu (Object parent, String title, String list, int value, int flags, MessageHandler handler) {
    super("GMenu", parent, title, flags, handler);
    this.value = value;
    // open runs setup before any items are set; setItems runs it again because opened is then
    // true.
    open(title);
    setItems(split(list), -1);
    addTo(parent);
  }

  /**
   * Creates a menu without opening it: a subclass opens it with {@link #open(String)}, gives its
   * items with {@link #setItems(Object[],int)} and adds it to its parent.
   * @param name : Widget name
   * @param parent : Parent of the menu
   * @param title : Menu title, also the name of its messages
   * @param flags : Status flags
   * @param handler : Message handler
   */
  protected GMenu (String name, Object parent, String title, int flags, MessageHandler handler) {
    super(name, parent, title, flags, handler);
  }

  /** The items of a comma separated list (none for null or empty). */
  private static String[] split (String list) {
    if (list == null || list.trim().length() == 0) return new String[0];
    // The limit -1 keeps empty trailing items: "a,b," gives three items, the last one "".
    String[] s = list.split(",", -1);
    for (int i = 0; i < s.length; i++) s[i] = s[i].trim();
    return s;
  }

  /**
   * Opens the menu window and, for a pop up menu, places it at the pointer.
   * @param title : Menu title
   */
  public void open (String title) {
    open();
    setTitle(title);
    opened = true;
    placeAtPointer();
    setup();
  }

  /** Tells if the menu is (to be) a widget of a dialog rather than a pop up over it. */
  private boolean inDialog () {
    // A dialog parent whose label ends in ".CFG" still gets a pop up menu.
    return parent instanceof GDialog && !label.endsWith(".CFG");
  }

  /** Puts a pop up menu where the pointer is over the parent window. */
  private void placeAtPointer () {
    // The menu starts at the last pointer position known to the parent window. The screen pointer
    // refines it only when the panel is showing, since getLocationOnScreen throws for a component
    // that is not shown.
    if (MW == null || inDialog()) return;
    pos.x = MW.px;
    pos.y = MW.py;
    if (headless || MW.panel == null || !MW.panel.isShowing()) return;
    try {
      PointerInfo pi = MouseInfo.getPointerInfo();
      if (pi == null) return;
      Point p = pi.getLocation();
      Point o = MW.panel.getLocationOnScreen();
      // The pointer lands tw right of the menu's left edge and half a text height below its top.
      pos.x = p.x - o.x - tw;
      pos.y = p.y - o.y - th/2;
    }
    catch (RuntimeException e) {
      // The pointer can not be found (e.g. on another screen): the last pointer position is used.
    }
  }

  /**
   * Sets the items; their text is what toString() gives.
   * @param items : The items
   * @param n : The number of items to take (negative for all)
   */
  public void setItems (Object[] items, int n) {
    if (items == null) items = new Object[0];
    if (n < 0 || n > items.length) n = items.length;
    nitems = n;
    text = new String[n];
    for (int i = 0; i < n; i++) text[i] = String.valueOf(items[i]);
    // Keeps hover within 0..nitems after the list shrinks.
    if (hover > n) hover = 0;
    if (opened) setup();
  }

  /**
   * Sets the number of columns of items (0 for one column, or one row with Row).
   * @param n : The columns
   */
  public void setColumns (int n) {
    ncolumns = Math.max(0, n);
    if (opened) setup();
  }

  /**
   * Sets the size of the alternate area drawn before each item by
   * {@link #refreshItemAlt(int,MBox)} (e.g. a line sample in a legend).
   * @param w : Width in pixels (0 for none)
   * @param h : Height in pixels
   */
  public void setAltSize (int w, int h) {
    altw = Math.max(0, w);
    alth = Math.max(0, h);
    if (opened) setup();
  }

  @Override
  public void setup () {
    bw = is(INLINE) ? 0 : DEFBW;
    titleh = (is(NOTITLE) || title == null || title.length() == 0) ? 0 : th + ta;
    // With th 14, Buttons and no compression a row is 14 + 2 + 6 = 22 px; compression never brings
    // it below th.
    rh = Math.max(th, th + 2 + (is(BUTTONS) ? 6 : 0) - compression);
    rh = Math.max(rh, alth + 2);
    markw = (is(CHECK) || is(MASK)) ? th : 0;
    int maxw = 0;
    for (int i = 1; i <= nitems; i++) {
      maxw = Math.max(maxw, stringWidth(text[i-1]) + getIndent(i)*tw);
    }
    // Cell width example: tw 8, th 14, Check on, no alternate area, widest item 60 px, no Buttons
    // gives 14 + 60 + 8 = 82 px.
    int cw = markw + (altw > 0 ? altw + tw/2 : 0) + maxw + tw + (is(BUTTONS) ? tw : 0);

    // Columns: as set, else one row with Row, else one column; a pop up menu too tall for its
    // parent gets more columns.
    int n = Math.max(1, nitems);
    // The column count is kept at most the item count. n is at least 1, so an empty menu still has
    // one row and one column.
    if (ncolumns > 0) ncol = Math.min(ncolumns, n);
    else if (is(ROW)) ncol = n;
    else {
      ncol = 1;
      // Only a pop up menu wraps. E.g. parent height 300, title 20, borders 2, rows 16:
      // (300-20-4)/16 = 17 rows, so 40 items take 3 columns.
      if (MW != null && MW.pos.h > 0 && !is(PERM) && !inDialog()) {
        int maxRows = Math.max(1, (MW.pos.h - titleh - 2*bw) / rh);
        ncol = (n + maxRows - 1) / maxRows;
      }
    }
    // nrow = ceil(n/ncol), e.g. 40 items in 3 columns is 14 rows; the last row can be partly
    // empty, and itemAt gives 0 there.
    nrow = (n + ncol - 1) / ncol;

    // The menu is as wide as its columns or its title plus a tw margin on each side, whichever is
    // wider. fixWidth counts only when wider than the two borders.
    pw = Math.max(ncol * cw, titleh > 0 ? titlew + 2*tw : 0);
    if (fixWidth > 2*bw) pw = Math.max(pw, fixWidth - 2*bw);
    ph = nrow * rh;
    pos.w = bw + pw + bw;
    pos.h = bw + titleh + ph + bw;
    layout();
  }

  /** The box of item i (1 for the first), from the current size. */
  private MBox cellBox (int i) {
    // Cells divide the current inner width, not the width worked out in setup, so a stretched menu
    // widens its cells. itemAt must use the same formula, or clicks would not match what is drawn.
    // The max(1, ...) avoids a division by zero on a menu not yet sized.
    int cw = Math.max(1, (pos.w - 2*bw) / ncol);
    int c = (i - 1) % ncol;
    int r = (i - 1) / ncol;
    return new MBox(bw + c*cw, bw + titleh + r*rh, cw, rh);
  }

  /** The item at a point of the menu, 0 if none. */
  private int itemAt (int x, int y) {
    int cw = Math.max(1, (pos.w - 2*bw) / ncol);
    if (x < bw || y < bw + titleh) return 0;
    int c = (x - bw) / cw;
    int r = (y - bw - titleh) / rh;
    if (c >= ncol || r >= nrow) return 0;
    int i = r*ncol + c + 1;
    return (i <= nitems) ? i : 0;
  }

  /** Tells if a point of item i lies in its alternate area. */
  private boolean inAlt (int i, int x) {
    if (altw <= 0) return false;
    MBox b = cellBox(i);
    // This must follow the x steps of paintItem: indent, then check box, then the alternate area.
    int ax = b.x + tw/2 + getIndent(i)*tw + markw;
    return x >= ax && x < ax + altw;
  }

  @Override
  public void paint () {
    if (g == null) return;
    shadowbox(0, 0, pos.w, pos.h, is(INLINE) ? -6 : 0);
    if (titleh > 0) {
      shadowbox(bw, bw, pos.w - 2*bw, titleh, -5);
      setColor(theme.cwfh);
      g.drawString(title, pos.w/2 - titlew/2, bw + titleh/2 + ta/2 - 1);
    }
    for (int i = 1; i <= nitems; i++) paintItem(i);
    setColor(theme.cwfg);
  }

  /** Draws item i. */
  private void paintItem (int i) {
    MBox b = cellBox(i);
    boolean on = isToggled(i);
    boolean hot = (i == hover) && pactive && !is(NOEDIT);
    if (is(BUTTONS)) {
      shadowbox(b.x + 1, b.y + 1, b.w - 2, b.h - 2, on ? -2 : 0);
    }
    if (hot) {
      setColor(theme.cwts);
      g.drawRect(b.x + 1, b.y + 1, b.w - 3, b.h - 3);
    }
    int x = b.x + tw/2 + getIndent(i)*tw;
    int yc = b.y + b.h/2;
    if (markw > 0) {
      int s = Math.max(4, th/2);
      setColor(theme.cwfg);
      g.drawRect(x, yc - s/2, s, s);
      if (on) {
        setColor(theme.cwfh);
        g.fillRect(x + 2, yc - s/2 + 2, s - 3, s - 3);
      }
      x += markw;
    }
    if (altw > 0) {
      refreshItemAlt(i, new MBox(x, yc - alth/2, altw, alth));
      x += altw + tw/2;
    }
    // Without check boxes a set item shows in the highlight colour.
    setColor((hot || (on && markw == 0)) ? theme.cwfh : theme.cwfg);
    g.drawString(text[i-1], x, yc + ta/2 - 1);
  }

  /**
   * Draws the alternate area of item i; the base menu draws nothing there.
   * @param i : The item (1 for the first)
   * @param box : The area
   */
  protected void refreshItemAlt (int i, MBox box) {
  }

  /**
   * Tells if item i is shown as set: with Mask its bit, else whether it is the value (never with
   * Momentary).
   * @param i : The item (1 for the first)
   */
  boolean isToggled (int i) {
    // Java shifts an int by the count mod 32, so 1 << 32 equals 1; without the i <= 32 guard item
    // 33 would show the state of bit 0.
    if (is(MASK)) return i <= 32 && (value & (1 << (i-1))) != 0;
    return !is(MOMENT) && i == value;
  }

  /**
   * Gets the indent of item i in characters; the base menu has none.
   * @param i : The item (1 for the first)
   */
  int getIndent (int i) {
    return 0;
  }

  @Override
  protected int processEventMessage (String name, int info, Object data) {
    if (name.equals("POINTER")) {
      // A POINTER message with info -9 clears the hover. The menu is redrawn only when the hovered
      // item changes, not on every move.
      int h = (info == -9) ? 0 : itemAt(px, py);
      if (h != hover) {
        hover = h;
        refresh();
      }
      formatReadOut(info);
      return 1;
    }
    if (name.equals("EXIT")) {
      // The frame of a menu shown on its own was closed: the menu is cancelled.
      if (!is(PERM)) close();
      return 1;
    }
    if (!name.equals("BUTTON")) return -1;
    int ib = itemAt(px, py);
    // A click outside the items (title, border, empty cells) opens configure with the middle
    // button and cancels with the right one; the left button does nothing.
    if (ib == 0) {
      if (info == 2) configure();
      else if (info == 3) select(0, 3);
    }
    else if (info == 2 || inAlt(ib, px)) selectAlt(ib, info);
    else select(ib, info);
    return 1;
  }

  /**
   * Acts on a click on an item: the right button (mods 3) closes a pop up menu, any other
   * chooses the item (see the class description) and closes a pop up menu.
   * @param ib : The item (1 for the first)
   * @param mods : The mouse button
   */
  public void select (int ib, int mods) {
    if (mods == 3) {
      if (!is(PERM)) close();
      return;
    }
    if (ib < 1 || ib > nitems) return;
    String item = text[ib-1];
    int info;
    Object data = item.toUpperCase();
    if (is(MASK)) {
      // Actions and items past 32 flip no bit, but a message is still sent with the current mask
      // as info.
      if (!isAction(ib) && ib <= 32) value ^= (1 << (ib-1));
      info = value;
      // For an action the data stays the item text in upper case, even with MaskString.
      if (is(MASKSTRING) && !isAction(ib)) data = Parser.mask2s(getList(), value);
    }
    else {
      if (!is(MOMENT)) value = ib;
      info = ib;
    }
    // The message goes out before a pop up menu closes. A Permanent or Sticky menu stays and is
    // redrawn to show its new value.
    if (mh != null) sendWidgetMessage(label, info, data);
    if (!is(PERM) && !is(STICKY)) close();
    else refresh();
  }

  /**
   * Acts on a click with the middle button, or on the alternate area of an item; the base menu
   * takes it as {@link #select(int,int)}.
   * @param ib : The item (1 for the first)
   * @param mods : The mouse button
   */
  public void selectAlt (int ib, int mods) {
    select(ib, mods);
  }

  /** Tells if item i is an action (ends in '&gt;'). */
  private boolean isAction (int i) {
    return text[i-1].endsWith(">");
  }

  /** The items as a comma separated list. */
  private String getList () {
    return StringUtil.join(text, ",");
  }

  /** The item whose text is s (ignoring case, or the first it begins), else a number; 0 if none. */
  private int find (String s) {
    String u = s.trim().toUpperCase();
    // An exact match wins over an earlier prefix match: in "Configure,Con", "con" finds item 2. A
    // number given as text is tried last, and "0" gives 0, the same as not found.
    for (int i = 1; i <= nitems; i++) if (text[i-1].toUpperCase().equals(u)) return i;
    for (int i = 1; i <= nitems; i++) if (text[i-1].toUpperCase().startsWith(u)) return i;
    if (StringUtil.isInteger(u)) {
      int i = Integer.parseInt(u);
      if (i >= 0 && i <= nitems) return i;
    }
    return 0;
  }

  /**
   * Sets the value: the item marked (1 for the first, 0 for none), with Mask the mask. No message
   * is sent.
   * @param v : The value
   */
  public void setValue (int v) {
    // Any int is kept as it is. A value outside 1..nitems marks no item, and getValue then gives
    // "".
    value = v;
    refresh();
  }

  /**
   * Sets the value by item text (or number); with Mask by a list of items such as "Left|Top"
   * (see Parser.mask). An empty text changes nothing. No message is sent.
   * @param v : The text
   */
  @Override
  public void setValue (String v) {
    if (v == null || v.trim().length() == 0) return;
    if (is(MASK)) value = Parser.mask(getList(), v.trim(), value);
    else {
      int i = find(v);
      // Text that matches no item leaves the value unchanged.
      if (i > 0) value = i;
    }
    refresh();
  }

  /**
   * Chooses an item as if clicked (sending its message), by text or number.
   * @param action : The item
   */
  @Override
  public void setAction (String action) {
    setActionType();
    if (action == null) return;
    int i = find(action);
    // Mods 1 acts as a left click: the message is sent and a pop up menu closes.
    if (i > 0) select(i, 1);
  }

  /**
   * Gets the value: the text of the marked item ("" if none); with Mask the set items joined by
   * '|', e.g. "Left|Top".
   * @return the value
   */
  @Override
  public Object getValue () {
    if (is(MASK)) {
      StringBuilder sb = new StringBuilder();
      // Items past 32 have no bit and never show in the list.
      for (int i = 1; i <= nitems && i <= 32; i++) {
        if ((value & (1 << (i-1))) == 0) continue;
        if (sb.length() > 0) sb.append('|');
        sb.append(text[i-1]);
      }
      return sb.toString();
    }
    return (value >= 1 && value <= nitems) ? text[value-1] : "";
  }

  @Override
  public String toString () {
    return toList(String.valueOf(getValue()), getList());
  }
}
