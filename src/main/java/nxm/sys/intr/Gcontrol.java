/*
 * Builds one graphical control widget of the type given in TYPE and attaches it to a parent. open
 * looks up the parent through the /PANEL registry entry and decides whether the command itself
 * owns the widget (one-shot) or the macro owns it. It builds a flag mask through getFlags, creates
 * the widget with type-specific defaults, and applies common switches. It then stores the widget
 * in the results under /HANDLE and attaches it, on the event dispatch thread for macro-owned
 * widget panels. process keeps a one-shot, non-headless command running until the widget status
 * reaches -3. processMessage copies the widget's value message into the results under the widget
 * name.
 */
package nxm.sys.intr;

import java.awt.Color;
import java.awt.EventQueue;

import nxm.sys.inc.Installation;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.WidgetPanel;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.libg.GAlert;
import nxm.sys.libg.GCalendar;
import nxm.sys.libg.GDialog;
import nxm.sys.libg.GFiles;
import nxm.sys.libg.GLabel;
import nxm.sys.libg.GLine;
import nxm.sys.libg.GList;
import nxm.sys.libg.GMenu;
import nxm.sys.libg.GPanel;
import nxm.sys.libg.GPipeMonitor;
import nxm.sys.libg.GProgress;
import nxm.sys.libg.GPrompt;
import nxm.sys.libg.GQuery;
import nxm.sys.libg.GSText;
import nxm.sys.libg.GText;
import nxm.sys.libg.GValue;
import nxm.sys.libg.GWidget;
import nxm.sys.libg.MColor;
import nxm.sys.prim.list;
import nxm.sys.prim.panel;

/**
 * Intrinsic to handle graphical control elements. The GCONTROL statement
 * has the following syntax:
 * <p>
 * GCONTROL &lt;type&gt; &lt;name&gt; &lt;p1&gt;,... [switches]
 * <p>
 * The following types are supported:
 * <p>
 * MENU, CHOICE, BUTTONS, xVAL, PROMPT, TEXT, LIST, FILE, PROGRESS, LABEL,
 * LINE, ALERT, PANEL, DIALOG, TABLE, PIPE, QUERY, CALENDAR, STEXT, BEAN
 */
public class Gcontrol extends Intrinsic {
  private String type;
  private String name;
  private String handle;
  private GWidget widget;
  /**
   * Target the widget attaches to: a registry entry, the MW window of a panel or list, or this
   * command.
   */
  private Object parent;
  private MessageHandler owner;
  /**
   * True when no registry parent was found or /WAIT is set; process then waits on the widget.
   */
  private boolean oneshot;
  private boolean defMsg;
  private boolean headless;
  /**
   * Bit mask handed to the widget constructor, built up in open and getFlags.
   */
  private int flags;
  /**
   * Set only for MENU, CHOICE and BUTTONS, and copied into widget after the type branches.
   */
  private GMenu menu;
  /**
   * The TABLE argument, passed to BEAN setup and applied to the widget's keys at the end of open.
   */
  private nxm.sys.lib.Table setTable = null;

  public int open() {
    type = MA.getU("TYPE");
    name = MA.getU("NAME");

    String u = MA.getU("/PANEL", "PANEL");
    String u1 = MA.getU("/HANDLE");

    // /PANEL defaults to PANEL; if the registry has no entry under that name, this command becomes
    // the parent.
    parent = M.registry.get(u);
    if (parent == null)
      parent = this;

    // oneshot is decided before the /WIN check, so an empty /WIN sets the parent to this command
    // without making the command one-shot.
    oneshot = (parent == this);

    if (MA.find("/WIN")) {
      String s = MA.getS("/WIN");
      if (s == null || s.equals(""))
        parent = this;
    }

    if (MA.getState("/WAIT")) {
      oneshot = true;
    }

    setTable = MA.getTable("TABLE");

    // Checked after the /WIN override but before panel and list parents are swapped for their MW,
    // so only a GDialog parent counts.
    GDialog dialog = (parent instanceof GDialog)
    ? (GDialog) parent
      : null;

    // Flag that we want a default window message
    defMsg = (dialog == null);

    // The widget needs a MessageHandler as its owner. For one-shot
    // commands this is the command itself, otherwise it is the macro.

    flags = 0;

    // Macro-owned widgets get bit 1 unless /TEMP is given; the panel check below also tests this
    // bit.
    if (oneshot) {
      // For one-shot commands - the owner is the command itself
      owner = this;
    } else {
      owner = M.macro;

      if (!MA.getState("/TEMP"))
        flags |= 1;
    }
    // /HEADLESS defaults to the shell's headless state, and when set raises bit 0x80000000.
    headless = MA.getState("/HEADLESS", Shell.isHeadless());
    if (headless)
      flags |= 0x80000000;

    // A panel parent is swapped for its MW only when bit 1 is clear (one-shot or /TEMP), while a
    // list parent is always swapped.
    if ((parent instanceof panel) && (flags & 1) == 0) {
      parent = ((panel) parent).MW;
    }

    if ((parent instanceof list)) {
      parent = ((list) parent).MW;
    }

    // Each branch reads its arguments with defaults, merges flags through getFlags with that
    // widget class's flag list, and builds the widget with no container.
    if (type.startsWith("MENU")) {
      String u2 = MA.getU("TITLE", "Menu");
      String cs = MA.getCS("P1", "Item 1,Item 2,Item 3,Item 4");
      flags = getFlags(GMenu.flagsList, flags | 0x4000000);
      menu = new GMenu(null, u2, cs, 0, flags, owner);

      // Set NColumn as late as possible so that flags are known before menu
      // is positioned
      menu.setColumns(MA.getL("/NC", 0));
    } else if (type.startsWith("CHOICE")) {
      String u2 = MA.getU("TITLE", "Choice");
      String cs = MA.getCS("P1", "Item 1,Item 2,Item 3,Item 4");
      // With /NC absent or zero, 0x20000 is added, and an empty title adds 0x10000.
      flags = getFlags(GMenu.flagsList, flags | 0x100);
      int nCol = MA.getL("/NC", 0);
      if (nCol == 0)
        flags |= 0x20000;

      if (u2.length() == 0)
        flags |= 0x10000;
      menu = new GMenu(null, u2, cs, 0, flags, owner);

      // Set NColumn as late as possible so that flags are known before menu
      // is positioned
      menu.setColumns(nCol);
    } else if (type.startsWith("BUTT")) {
      String u2 = MA.getU("TITLE", "");
      String cs = MA.getCS("P1", "Button 1,Button 2,Button 3");
      flags = getFlags(GMenu.flagsList, flags | 0x200 | 0x4000000);
      int nCol = MA.getL("/NC", 0);
      if (nCol == 0)
        flags |= 0x20000;
      if (u2.length() == 0)
        flags |= 0x10000;
      menu = new GMenu(null, u2, cs, 0, flags, owner);

      // Set NColumn as late as possible so that flags are known before menu
      // is positioned
      menu.setColumns(nCol);
    } else if (type.indexOf("VAL") == 1) {
      // The first letter of the type, such as T in TVAL, is passed to GValue as the value kind.
      char charAt = type.charAt(0);

      String u2 = MA.getU("TITLE", "Value");

      double min = 0;
      double max = 1.0;
      double def = 0.5;

      // For T the defaults become min 0, max -1 and def 0.
      if (charAt == 'T') {
        // No 'default' values for TRANS
        min = max = def = 0;
        max = -1;
      }

      // Each value takes its positional argument first, then its keyword, then the default: P1 or
      // DEF, P2 or MIN, P3 or MAX.
      double value = MA.getD("P1", MA.getD("DEF", def));
      double minval = MA.getD("P2", MA.getD("MIN", min));
      double maxval = MA.getD("P3", MA.getD("MAX", max));
      // The default step is a twentieth of the range: min 0 and max 1 give 0.05. T uses 1 instead,
      // and P4 or INC can override either.
      double pltinc = (maxval - minval) / 20;
      if (charAt == 'T') {
        // Increments for TRANS will be whole numbers
        pltinc = 1;
      }
      pltinc = MA.getD("P4", MA.getD("INC", pltinc));

      // Don't report values while being dragged unless asked for
      if (!MA.find("/MSGONDRAG") && !MA.find("/NOMSGONDRAG"))
        flags |= 0x20000;

      // The 0x20000 bit set just above is added only when neither drag switch appears.
      flags = getFlags(GValue.flagsList, flags);
      widget = new GValue(null, u2, value, minval, maxval, pltinc, charAt,
        flags, owner);

      ((GValue) widget).setFormat(MA.getU("/FMT"), MA.getO("/MULT", null));
    } else if (type.startsWith("PROMPT")) {
      String u2 = MA.getU("TITLE", "Input");
      String cs = MA.getCS("P1", MA.getCS("DEF", "default"));
      int length = MA.getL("P2", MA.getL("LEN", 10));
      flags = getFlags(GPrompt.flagsList, flags);
      widget = new GPrompt(null, u2, cs, length, flags, owner);
    } else if (type.startsWith("TEXT")) {
      String u2 = MA.getU("TITLE", "Message");
      String cs = MA.getCS("P1", "");
      int ncols = MA.getL("P2", 24);
      int nlins = MA.getL("P3", 1);
      flags = getFlags(GText.flagsList, flags);
      widget = new GText(null, u2, cs, ncols, nlins, flags, owner);
    } else if (type.startsWith("LIST")) {
      String u2 = MA.getU("TITLE", "Title");
      String cs = MA.getCS("P1", "");
      int ncols = MA.getL("P2", 24);
      int nlins = MA.getL("P3", 1);
      flags = getFlags(GList.flagsList, flags);
      widget = new GList(null, u2, cs, ncols, nlins, flags, owner);
    } else if (type.startsWith("FILE")) {
      String u2 = MA.getU("TITLE", "FileName");
      String cs = MA.getCS("P1", "");
      String suffix = MA.getCS("P2", "*.tmp|prm");
      // P3 defaults to the AUX.WRITE result.
      String dFile = MA.getCS("P3", MR.getS("AUX.WRITE"));
      int ncols = MA.getL("P4", 50);
      int nlins = MA.getL("P5", 15);
      flags = getFlags(GFiles.flagsList, flags);
      // Use GPrompt if GFile not selected
      if ((flags & 1) != 0)
        widget = new GPrompt(null, u2, cs, suffix, dFile, M, ncols, nlins,
          flags, owner);
      else
        widget = new GFiles(null, u2, cs, suffix, dFile, M, ncols, nlins,
          flags, owner);

    } else if (type.startsWith("PROG")) {
      String u2 = MA.getU("TITLE", "Message");
      String cs = MA.getCS("P1", "Run,Pause,Exit");
      String msg = MA.getCS("P2", "Job Completion Status");
      int width = MA.getL("P3", 0);
      int height = MA.getL("P4", 0);
      flags = getFlags(GProgress.flagsList, flags);
      widget = new GProgress(null, u2, cs, msg, width, height, flags, owner);
    } else if (type.startsWith("LABEL")) {
      // Turning off defMsg here makes getFlags add 0x10 unless /MSG is given.
      defMsg = false;
      String cs = MA.getCS("TITLE", "Section Title");
      String msg = MA.getS("P1", "Open");

      flags = getFlags(GLabel.flagsList, flags);
      widget = new GLabel(null, cs, msg, flags, owner);
    } else if (type.startsWith("LINE")) {
      Color color = MColor.getColor(MA.getS("P1", MColor
        .toString(GLine.DEF_COLOR)));
      int value = MA.getL("P2", 4);
      int width = MA.getL("P3", 100);
      int lengthPercent = GLine.getLinePosValue(MA.getS("P4", "LEFT"));

      flags = getFlags(GLine.flagsList, flags);
      // LINE passes the widget name where other types pass a title.
      widget = new GLine(null, name, color, value, width, lengthPercent, flags,
        owner);
    } else if (type.startsWith("ALERT")) {
      String u2 = MA.getU("TITLE", "Alert");
      String cs = MA.getCS("P1", "Message Text");
      String cs1 = MA.getCS("P2", "OK");
      int n = MA.getL("P3", 1);
      // With no /TIMEOUT given, -1 is passed to GAlert.
      int timeout = MA.getL("/TIMEOUT", -1);
      flags = getFlags(GAlert.flagsList, flags);
      widget = new GAlert(null, u2, cs, cs1, n, flags, owner, timeout);
    } else if (type.startsWith("PANEL")) {
      String cs = MA.getCS("TITLE", "Panel");
      int iwidth = MA.getL("P1", MA.getL("WIDTH", 200));
      int iheight = MA.getL("P2", MA.getL("HEIGHT", 200));
      flags = getFlags(GPanel.flagsList, flags);
      widget = new GPanel(null, cs, iwidth, iheight, flags, owner);
    } else if (type.startsWith("DIALOG")) {
      String cs = MA.getCS("TITLE", "Dialog");
      int iwidth = MA.getL("P1", 200);
      int iheight = MA.getL("P2", 200);
      flags = getFlags(GDialog.flagsList, flags);
      String mlist = MA.getCS("P3", "Submit,Cancel");
      String clist = MA.getCS("P4", null);

      widget = new GDialog(null, cs, iwidth, iheight, mlist, clist, flags,
        owner);

      // The dialog is stored in the registry under /HANDLE, so a later GCONTROL with /PANEL set to
      // that handle finds it as its parent.
      if (u1.length() > 0)
        M.registry.put(u1, widget);
      else
        M.error("The use of DIALOG without the /HANDLE switch is "
          + "no longer supported");
    } else if (type.startsWith("TABLE")) {
      String cs = MA.getCS("TITLE", "Table");
      nxm.sys.lib.Table table = MA.getTable("P1");
      nxm.sys.lib.Table table2 = MA.getTable("P2");
      // TABLE builds a GDialog from two tables and uses the GDialog flag list.
      flags = getFlags(GDialog.flagsList, flags);
      widget = new GDialog(null, cs, table, table2, flags, owner);
    } else if (type.startsWith("PIPE")) {
      String u2 = MA.getU("TITLE", "NOPIPE");
      flags = getFlags(GPipeMonitor.flagsList, flags | 0x100);
      widget = new GPipeMonitor(null, u2, M, flags, owner);
      ((GPipeMonitor) widget).setFormat(MA.getU("/FMT"));
    } else if (type.startsWith("QUERY")) {
      String u2 = MA.getU("TITLE", "QUERY");
      // Without P1, the query reads the command's own results table.
      Object table = MA.getO("P1", MR);
      String klist = MA.getS("P2");
      flags = getFlags(GQuery.flagsList, flags);
      widget = new GQuery(null, u2, table, klist, flags, owner);
    } else if (type.startsWith("CALENDAR")) {
      flags = getFlags(GCalendar.flagsList, flags);
      widget = new GCalendar(null, name, flags, owner);
    } else if (type.startsWith("STEXT")) {
      String u2 = MA.getU("TITLE", "Message");
      String cs = MA.getCS("P1", "");
      int ncols = MA.getL("P2", 24);
      int nlins = MA.getL("P3", 1);
      flags = getFlags(GSText.flagsList, flags);
      widget = new GSText(null, u2, cs, ncols, nlins, flags, owner);
    } else if (type.equals("BEAN")) {

      flags = getFlags(GWidget.flagsList, flags);
      // P1 is a class name loaded by reflection. The class needs an accessible no-argument
      // constructor and must extend GWidget, and each failure is reported through M.error.
      final String use = MA.getCS("P1");

      try {
        Class options = Class.forName(use);
        Object opt = options.newInstance();
        if (opt instanceof GWidget) {
          String cs = MA.getCS("TITLE", "Bean");
          widget = (GWidget) opt;
          widget.setupBean(name, null, cs, flags, owner, setTable);
        } else {
          M.error("The class " + use + " must extend GWidget.");
        }
      } catch (ClassNotFoundException cf) {
        M.error("The class for " + use + " could not be found.", cf);
      } catch (InstantiationException ie) {
        M.error("Check that the class " + use + " has an empty constructor.",
          ie);
      } catch (IllegalAccessException iae) {
        // Thrown if the constructor is not public
        M.error("Check that the class " + use + " is public.", iae);
      }

    } else {
      // An unknown type returns before any common setup, so widget stays null.
      M.warning("Unknown widget type: " + type);
      return 9;
    }

    // For menus, /IDEF above zero picks the entry by index; otherwise P2 picks it by value.
    if (menu != null) {
      menu.setMidas(M);
      int idef = MA.getL("/IDEF");
      String pdef = MA.getCS("P2");

      if (idef > 0)
        menu.setValue(idef);
      else
        menu.setValue(pdef);
      widget = menu;
    }

    // The label is the widget name, and the /GC lookup below uses it.
    widget.setLabel(name);

    // Installation.ApplyBugFix.GCONTROL_WTHEME_OVERRIDES_THEME sets the order: when false, /WTHEME
    // is applied before /THEME; when true, it is applied after /THEME.
    if (!Installation.ApplyBugFix.GCONTROL_WTHEME_OVERRIDES_THEME)
      widget.setWidgetTheme(MA.getO("/WTHEME"));
    Object theme = MA.getO("/THEME");

    if (theme != null)
      widget.setTheme(theme);

    if (Installation.ApplyBugFix.GCONTROL_WTHEME_OVERRIDES_THEME)
      widget.setWidgetTheme(MA.getO("/WTHEME"));

    widget.setMonitor(MA.getU("/MON"));
    widget.setGroup(MA.getU("/GRP"));
    widget.setUnits(MA.getCS("/UNITS"));

    // Absent size switches pass 0 to these setters.
    widget.fixLineHeight(MA.getL("/LH", 0));

    widget.fixHeight(MA.getL("/WH", 0));
    widget.fixWidth(MA.getL("/WW", 0));
    widget.setFontSize(MA.getL("/WFS", 0));
    widget.setMidas(M);

    if (MA.isPresent("/TOOLTIP")) {
      String s = MA.getS("/TOOLTIP");
      widget.setToolTipText(s);
    }
    if (MA.isPresent("/NOALTTITLE")) {
      boolean state = MA.getState("/NOALTTITLE");
      widget.setNoAltTitle(state);
    }

    // With /EVENTFILTER, the named options form the mask, and the widget's current filter is the
    // default.
    if (MA.isPresent("/EVENTFILTER"))
      widget.eventFilter = MA.getOptionMask("/EVENTFILTER",
        "NoMouse,NoKeyBoard,NoIconify,NoMove,NoRefresh,NoPushPop,NoMiddleMouse",
        widget.eventFilter);

    // A /GC table can preset the widget's value by looking up its label.
    nxm.sys.lib.Table gcTable = MA.getTable("/GC");
    if (gcTable != null) {
      String label = gcTable.getS(widget.label);
      if (label != null)
        widget.setValue(label);
    }

    // Register the handle
    MR.put(u1, widget);

    // One-shot widgets are added straight to their parent, whatever its type.
    if (oneshot) {
      // We need to add the widget after it has been created
      widget.addTo(parent);
    } else {
      // Add the widget to the panel on the event dispatch thread
      if (parent instanceof WidgetPanel) {

        // A widget in a dialog takes the dialog's widget theme unless /WTHEME was given.
        if (dialog != null && !MA.isPresent("/WTHEME"))
          widget.setWidgetTheme(dialog.getWidgetTheme());

        // In a headless shell the widget is never added to a WidgetPanel.
        if (!Shell.isHeadless()) {
          // addWidget runs on the AWT event dispatch thread. invokeAndWait blocks until it is
          // done, so the widget is in the panel before open continues.
          if (EventQueue.isDispatchThread()) {
            ((WidgetPanel) parent).addWidget(widget);
          } else {
            try {

              EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                  ((WidgetPanel) parent).addWidget(widget);
                }
              });
            } catch (Exception ex) {
              // A failed add is only printed, and open still returns 0.
              ex.printStackTrace();
            }
          }
        }
      } else {
        widget.addTo(parent);
      }
    }

    // For BEAN's with Table support
    if (setTable != null && widget != null) {
      // Uses the command's args to set widget keys from the TABLE argument.
      KeyObject.setKeys(widget, setTable, args, 0);
    }

    return 0;
  }

  public int process() {
    // A one-shot command keeps running until its widget status becomes -3; a headless one has
    // no window to wait for.
    if (oneshot && !headless && widget.status != -3)
      return -1;

    return 9;
  }

  /**
   * A message named after the widget stores its data in the results under that name, so macros can
   * read the current value.
   */
  public int processMessage(nxm.sys.lib.Message ma) {
    if (ma.name.equals(name)) {
      MR.put(name, ma.data);
    } else if (ma.name.equals("EXIT")) {
      return 9;
    } else if (ma.name.equals("REFRESH")) {
      widget.refresh();
    } else if (ma.name.equals("SHOWN")) {
      widget.refresh();
    } else {
      M.info("Unhandled message: " + ma.name);
    }
    return 0;
  }

  // Gets the display flags.
  private int getFlags(String fList, int retInt) {
    // /MSG defaults to defMsg; when it is off, 0x10 is set.
    if (!MA.getState("/MSG", defMsg)) {
      retInt |= 0x10;
    }

    // /INPUTBORDER falls back to /VBOX; PERM sets 0x40 and MO sets 0x80.
    String g = MA.getU("/INPUTBORDER", MA.getU("/VBOX"));
    if (g.equalsIgnoreCase("PERM")) {
      retInt |= 0x40;
    } else if (g.equalsIgnoreCase("MO")) {
      retInt |= 0x80;
    }

    // Switches after the arguments are matched against the flag list.
    int end = MA.nargs + 1;
    KeyVector kv = MA.getKV();
    // Key vector entries from index end onward are the switches that follow the arguments. If
    // there are none, the mask is returned without reading /FLAGS.
    if (end >= kv.size()) {
      return retInt;
    }
    retInt |= MA.getOptionMask("/FLAGS", fList, 0);

    // Each flag list name owns one bit by position: first 1, second 2, third 4. A switch /X sets
    // X's bit when true. An entry NOX sets its bit when /X is false, so the list "A,NOB" with /B
    // false sets 2.
    String[] parsed = new Parser(fList.toUpperCase()).getArray(0);

    for (int i = end; i < kv.size(); i++) {
      String s = kv.getKey(i);
      if (s.charAt(0) == '/') {
        s = s.substring(1);
        String negS = "NO" + s;
        int bit = 1;
        for (int j = 0; j < parsed.length; j++) {
          if (s.equals(parsed[j]) && MA.getState("/" + s))
            retInt |= bit;
          if (negS.equals(parsed[j]) && !MA.getState("/" + s))
            retInt |= bit;
          bit = bit << 1;
        }
      }
    }

    // /TITLE adds 0x10000000 after the list-matched bits.
    if (MA.getState("/TITLE"))
      retInt |= 0x10000000;
    return retInt;
  }

}
