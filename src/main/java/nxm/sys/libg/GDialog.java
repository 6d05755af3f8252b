package nxm.sys.libg;

import java.util.Arrays;

import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.WidgetPanel;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Message;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

/**
 * A dialog: a window with a title, widgets stacked one under another and a row of buttons at the
 * bottom. Widgets are put in with {@link #addWidget(GWidget)} (or by giving the dialog as their
 * parent); in a dialog they are always Permanent, Fixed and InLine.
 * <p>
 * A button sends a message named after the dialog title with the button number as info and a
 * table of the widget values (by widget label) as data; the message qualifiers hold the button
 * name as BUTTON. Then the dialog closes, unless it is Permanent or the button is in the list of
 * buttons that keep it open. A button named Cancel only closes the dialog, without a message.
 * The buttons themselves come to the dialog as messages named DIALOG (with the button name as
 * data), which subclasses may handle in their own way.
 * <p>
 * Sizes given to the constructors are in pixels, or in characters when negative; 0 fits the
 * contents. The dialog grows to fit its widgets.
 */
public class GDialog extends GWidget implements WidgetPanel {

  /** Flags that can be parsed by a script. */
  public static final String flagsList = GWidget.flagsList;

  /**
   * Room for 64 widgets by default; addWidget refuses more until setMaxWidgets enlarges the array.
   */
  private GWidget[] widgets = new GWidget[64];
  private int nwidgets;
  private GMenu buttons;
  /** buttons that keep the dialog open (comma separated, may be null) */
  private String clist;
  /** the size asked for (inner size in pixels, 0 to fit) */
  private int reqw, reqh;
  /**
   * laying stops setup from running again while it is placing widgets. opened stays false until
   * init, so widgets added earlier are not laid out before the size and buttons are known.
   */
  private boolean laying, opened;

  /**
   * Opens a message dialog: the text as title and an OK button.
   * @param parent : Parent of the dialog (the window it shows over)
   * @param text : The message text
   * @param width : Width (pixels, or characters when negative; 0 to fit)
   * @param height : Height (pixels, or lines when negative; 0 to fit)
   * @param flags : Status flags
   * @param handler : Message handler (may be null)
   */
  public GDialog (Object parent, String text, int width, int height, int flags, MessageHandler handler) {
    // No keep-open list, so OK closes the dialog unless it is Permanent.
    this(parent, text, width, height, "OK", null, flags, handler);
  }

  /**
   * Opens a dialog.
   * @param parent : Parent of the dialog (the window it shows over, null to add it later)
   * @param title : Dialog title, also the name of its messages
   * @param width : Width (pixels, or characters when negative; 0 to fit)
   * @param height : Height (pixels, or lines when negative; 0 to fit)
   * @param mlist : The buttons, separated by commas (none if empty)
   * @param clist : The buttons that keep the dialog open (may be null)
   * @param flags : Status flags
   * @param handler : Message handler (may be null)
   */
  public GDialog (Object parent, String title, int width, int height, String mlist, String clist, int flags, MessageHandler handler) {
    super("GDialog", parent, title, flags, handler);
    // init runs before addTo, so the size that addTo centres with is already the fitted one.
    open();
    init(mlist, clist, width, height, flags);
    addTo(parent);
  }

  /**
   * Opens a dialog to edit the entries of a table, with Submit and Cancel buttons. A number gets
   * a value widget, a boolean or an entry with a list of choices a menu, anything else a prompt.
   * @param parent : Parent of the dialog
   * @param title : Dialog title, also the name of its messages
   * @param table : The entries (name and start value)
   * @param table2 : For some entries the choices: a comma separated list, or a table with MIN,
   *                 MAX and INC for a number (may be null)
   * @param flags : Status flags
   * @param handler : Message handler (may be null)
   */
  public GDialog (Object parent, String title, Table table, Table table2, int flags, MessageHandler handler) {
    super("GDialog", parent, title, flags, handler);
    open();
    init("Submit,Cancel", null, 0, 0, flags);
    // Table widgets are added after init but before addTo, so the centring uses the size that
    // includes them.
    if (table != null) addTableWidgets(table, table2);
    addTo(parent);
  }

  /**
   * Creates an open dialog without buttons or size; a subclass sets them with
   * {@link #init(String,String,int,int,int)}.
   * @param parent : Parent of the dialog
   * @param title : Dialog title, also the name of its messages
   * @param handler : Message handler (may be null)
   */
  public GDialog (Object parent, String title, MessageHandler handler) {
    // init is not called here, so opened stays false and setup does nothing until a subclass calls
    // init.
    super("GDialog", parent, title, 0, handler);
    open();
  }

  /**
   * Sets the buttons, the size and the flags of the dialog.
   * @param mlist : The buttons, separated by commas (none if empty)
   * @param clist : The buttons that keep the dialog open (may be null)
   * @param width : Width (pixels, or characters when negative; 0 to fit)
   * @param height : Height (pixels, or lines when negative; 0 to fit)
   * @param flags : Status flags
   */
  public void init (String mlist, String clist, int width, int height, int flags) {
    this.flags = flags;
    setHeadless(is(HEADLESS));
    this.clist = clist;
    // A negative size counts in units of tw/th, e.g. width -30 with tw 8 gives 240 pixels; 0
    // leaves the width to the contents.
    reqw = (width < 0) ? -width*tw : width;
    reqh = (height < 0) ? -height*th : height;
    // A second init replaces the button row rather than adding another one.
    if (buttons != null) {
      buttons.close();
      buttons = null;
    }
    if (mlist != null && mlist.trim().length() > 0) {
      int bflags = PERM|FIX|INLINE|GMenu.BUTTONS|GMenu.ROW|GMenu.NOTITLE|GMenu.MOMENT|(headless ? HEADLESS : 0);
      // The dialog is the row's handler, so each button comes back to processMessage as a DIALOG
      // message.
      buttons = new GMenu(null, "Dialog", mlist, 0, bflags, this);
      buttons.setTheme(theme);
      buttons.addTo(this, false);
    }
    // Only from here on does setup lay the dialog out.
    opened = true;
    setup();
  }

  /** Makes the widgets for the entries of a table (see the table constructor). */
  private void addTableWidgets (Table table, Table table2) {
    int wflags = NOMSG | (headless ? HEADLESS : 0);
    for (Table.Iterator it = table.iterator(); it.getNext(); ) {
      String key = it.key;
      Object v = it.value;
      Object opt = (table2 != null) ? table2.get(key) : null;
      // A choice list wins over the value's type, so a number with a String in table2 gets a menu;
      // a Boolean without one gets True,False.
      if (opt instanceof String || v instanceof Boolean) {
        String list = (opt instanceof String) ? (String)opt : "True,False";
        GMenu m = new GMenu(this, key, list, 0, wflags|GMenu.CHOICE|GMenu.ROW, this);
        if (v != null) m.setValue(v.toString());
      }
      else if (v instanceof Number) {
        double d = ((Number)v).doubleValue();
        boolean integral = (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte);
        Table range = (opt instanceof Table) ? (Table)opt : null;
        double min = (range != null) ? range.getD("MIN", d) : d;
        double max = (range != null) ? range.getD("MAX", d) : d;
        // Without a range, an integer steps by 1 and a double by a tenth of its size, e.g. 2.5
        // steps by 0.25. The 1e-6 floor keeps a start value of 0.0 from giving a zero step.
        double inc = (range != null) ? range.getD("INC", 1.0) : (integral ? 1.0 : Math.max(Math.abs(d)*0.1, 1e-6));
        new GValue(this, key, d, min, max, inc, integral ? 'L' : 'D', wflags, this);
      }
      else {
        String s = (v == null) ? "" : Convert.o2s(v);
        // The prompt is at least 20 characters wide, wider when the start text is longer.
        new GPrompt(this, key, s, Math.max(20, s.length()), wflags, this);
      }
    }
  }

  /**
   * Sets how many widgets the dialog can hold (64 by default); widgets already in it are kept.
   * @param n : The number of widgets
   */
  public void setMaxWidgets (int n) {
    // Never shrinks below the widgets already held, so none are dropped.
    widgets = Arrays.copyOf(widgets, Math.max(n, nwidgets));
  }

  /**
   * Puts a widget in the dialog, under the others.
   * @param widget : The widget
   * @return the widget, null if the dialog is full
   */
  @Override
  public Object addWidget (GWidget widget) {
    if (widget == null) return null;
    // Adding a widget already in the dialog changes nothing and returns it.
    for (int i = 0; i < nwidgets; i++) if (widgets[i] == widget) return widget;
    // When full, the widget is not attached and the caller gets null.
    if (nwidgets >= widgets.length) {
      Shell.warning("GDialog " + title + ": no room for " + widget.label + " (at most " + widgets.length + " widgets)");
      return null;
    }
    widgets[nwidgets++] = widget;
    widget.parent = this;
    widget.MW = this;
    widget.setFlags(widget.flags | PERM | FIX | INLINE);
    // A widget with its own theme keeps it.
    if (!widget.hasLocalTheme()) widget.setTheme(theme);
    widget.setWidgetPanel(this);
    widget.addTo(this, false);
    setup();
    return widget;
  }

  /**
   * Lays the dialog out again after a widget changed its size or was shown or hidden.
   * @param widget : The widget
   */
  @Override
  public void layoutWidget (GWidget widget) {
    // Changes reported while setup is placing widgets are ignored, since that setup already
    // accounts for them.
    if (!laying) setup();
  }

  @Override
  public void setup () {
    // Before init, or while a layout is under way, there is nothing to do.
    if (!opened || laying) return;
    laying = true;
    try {
      bw = is(INLINE) ? 0 : DEFBW;
      titleh = th + ta;
      // The body is as wide as the widest of: the requested width, the title plus 2*tw, the fixed
      // width minus borders, each shown widget and the button row. For example, reqw 0, titlew 100
      // and tw 8 give 116.
      int bodyw = Math.max(reqw, titlew + 2*tw);
      if (fixWidth > 2*bw) bodyw = Math.max(bodyw, fixWidth - 2*bw);
      for (int i = 0; i < nwidgets; i++) {
        if (widgets[i].isShow()) bodyw = Math.max(bodyw, widgets[i].pos.w);
      }
      if (buttons != null) bodyw = Math.max(bodyw, buttons.pos.w);
      int bodyh = placeWidgets(bodyw);
      int barh = (buttons != null) ? buttons.pos.h : 0;
      pw = bodyw;
      // reqh includes the button row. With reqh 200 and barh 30, widgets 120 high give ph 200,
      // while widgets 250 high give ph 280.
      ph = Math.max(bodyh, reqh - barh) + barh;
      pos.w = bw + pw + bw;
      pos.h = bw + titleh + ph + bw;
      // Must follow the pos.h update, since the buttons are placed from the bottom edge.
      placeButtons();
    }
    finally {
      // Cleared in finally so an exception cannot block every later layout.
      laying = false;
    }
    layout();
  }

  /** Stacks the widgets at the given width under the title; returns their height. */
  private int placeWidgets (int bodyw) {
    int y = bw + titleh;
    for (int i = 0; i < nwidgets; i++) {
      GWidget w = widgets[i];
      if (!w.isShow()) {
        // Hidden widgets take no height in the stack.
        w.display(-1);
        continue;
      }
      // pos.h is read after fixWidth, so the height used is the one at this width.
      w.fixWidth(bodyw);
      w.setBounds(bw, y, bodyw, w.pos.h);
      y += w.pos.h;
    }
    // Height of the stack alone, without the border and title above it.
    return y - bw - titleh;
  }

  /** Puts the buttons at the bottom. */
  private void placeButtons () {
    if (buttons == null) return;
    int bodyw = pos.w - 2*bw;
    buttons.fixWidth(bodyw);
    buttons.setBounds(bw, pos.h - bw - buttons.pos.h, bodyw, buttons.pos.h);
  }

  @Override
  public void setBounds (int x, int y, int w, int h) {
    super.setBounds(x, y, w, h);
    // Widgets are only re-placed for size changes coming from outside setup.
    if (!opened || laying) return;
    // A dialog made wider or taller by its container stretches its widgets and keeps the
    // buttons at the bottom.
    laying = true;
    try {
      // Clamped at 0 so a container narrower than the borders cannot give a negative width.
      placeWidgets(Math.max(0, pos.w - 2*bw));
      placeButtons();
    }
    finally {
      laying = false;
    }
  }

  /**
   * Puts the dialog somewhere (see GWidget); over a window it is centred.
   */
  @Override
  public void addTo (Object container, boolean useDialog) {
    // Centred over a window, but not when put into another dialog with useDialog. For example, a
    // window 800 wide and a dialog 300 wide give x 250; a dialog wider than the window gets x 0.
    if (container instanceof MWindow && !(useDialog && container instanceof GDialog)) {
      MWindow w = (MWindow)container;
      pos.x = Math.max(0, (w.pos.w - pos.w)/2);
      pos.y = Math.max(0, (w.pos.h - pos.h)/2);
    }
    super.addTo(container, useDialog);
  }

  @Override
  public void paint () {
    if (g == null) return;
    shadowbox(0, 0, pos.w, pos.h, is(INLINE) ? -6 : 0);
    shadowbox(bw, bw, pos.w - 2*bw, titleh, -5);
    setColor(theme.cwfh);
    g.drawString(title, pos.w/2 - titlew/2, bw + titleh/2 + ta/2 - 1);
    setColor(theme.cwfg);
  }

  @Override
  protected int processEventMessage (String name, int info, Object data) {
    // A right click, or closing the frame of a dialog shown on its own, cancels the dialog.
    if ((name.equals("BUTTON") && info == 3) || name.equals("EXIT")) {
      // A Permanent dialog stays open, yet the event still counts as handled.
      if (!is(PERM)) close();
      return 1;
    }
    return -1;
  }

  /**
   * Gets the values of the widgets, by widget label (widgets without a label are left out).
   * @return the table
   */
  public Table getValues () {
    Table t = new Table();
    for (int i = 0; i < nwidgets; i++) {
      GWidget w = widgets[i];
      if (w.label != null && w.label.length() > 0) t.put(w.label, w.getValue());
    }
    return t;
  }

  /**
   * Handles the buttons (messages named DIALOG, see the class description); messages of widgets
   * that report to the dialog go on to its handler.
   */
  @Override
  public int processMessage (Message msg) {
    if (status == -3) return -1;
    if (msg.name.equals("DIALOG")) {
      // Upper-cased, so the CANCEL test and the BUTTON qualifier do not depend on how the button
      // was written.
      String b = (msg.data == null) ? "" : msg.data.toString().toUpperCase();
      // Permanent keeps the dialog open even for Cancel.
      boolean keep = is(PERM) || inList(clist, b);
      // Cancel sends nothing. Without a handler no message is sent, but the dialog still closes.
      if (!b.equals("CANCEL") && mh != null) {
        Table quals = new Table();
        quals.put("BUTTON", b);
        // msg.info carries the button number as the message info.
        sendWidgetMessage(label, msg.info, getValues(), quals);
      }
      if (!keep) close();
      return 1;
    }
    // The mh != this check stops a dialog that is its own handler from passing messages to itself
    // without end.
    if (mh != null && mh != this) return mh.processMessage(msg);
    return 0;
  }

  /** Tells if a name is in a comma separated list (ignoring case). */
  private static boolean inList (String list, String name) {
    if (list == null) return false;
    // Entries are trimmed, so "Up, Apply" matches APPLY.
    for (String s : list.split(",")) if (s.trim().equalsIgnoreCase(name)) return true;
    return false;
  }

  /** Closes the dialog with its widgets and buttons. */
  @Override
  public void close () {
    // Widgets and buttons are closed before the dialog itself.
    for (int i = 0; i < nwidgets; i++) widgets[i].close();
    if (buttons != null) buttons.close();
    super.close();
  }

  @Override
  public String toString () {
    return toList(title, "");
  }
}
