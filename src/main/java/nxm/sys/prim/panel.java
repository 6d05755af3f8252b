/*
 * Builds and runs a configurable panel window that dividing lines split into panes, with control
 * widgets stacked in the border areas or placed at relative positions in the central box. open
 * reads the switches, picks a theme and creates the MWindow. It then builds a line and pane layout
 * (default, from a text setup file or from a setup table), or reflectively instantiates a
 * container class named by /JSETUP and wraps its fields as controls. process is called repeatedly
 * to fire timers, poll widgets, redo layout and compression, and refresh the title, while
 * processMessage dispatches paint, mouse, menu, configuration and window messages. Lines and panes
 * sit in fixed arrays used from index 1, where indices 1 to 4 are the left, right, top and bottom
 * border lines, and the layout can be saved back as text records or as a table.
 */
package nxm.sys.prim;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import nxm.sys.inc.Filter;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.Widget;
import nxm.sys.inc.WidgetPanel;
import nxm.sys.lib.Command;
import nxm.sys.lib.Convert;
import nxm.sys.lib.GPrimitive;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Macro;
import nxm.sys.lib.Message;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Time;
import nxm.sys.lib.Util;
import nxm.sys.libg.GAlert;
import nxm.sys.libg.GLabel;
import nxm.sys.libg.GMenu;
import nxm.sys.libg.GPanel;
import nxm.sys.libg.GPrompt;
import nxm.sys.libg.GQuery;
import nxm.sys.libg.GText;
import nxm.sys.libg.GWidget;
import nxm.sys.libg.MBox;
import nxm.sys.libg.MPanel;
import nxm.sys.libg.MWindow;
import nxm.sys.libg.MidasControls;
import nxm.sys.libg.MidasDisplay;
import nxm.sys.libg.PushPopPanel;
import nxm.sys.libg.Theme;
import nxm.sys.libg.WidgetWrapper;
import nxm.sys.net.Rmif;

/**
 * Acts as the WidgetPanel its widgets report to (addWidget, layoutWidget) and as the Filter that
 * accept applies when the Command and Remote menus list registry keys.
 */
public class panel extends GPrimitive implements WidgetPanel, Filter {

    /**
     * Width of the scroll slider strip; it widens the left edge of a fixed border line and sets
     * the gap below the slider in paintScroll and movScroll.
     */
    private static final int sbw = 4;
    /**
     * Half thickness of a dividing line: interior lines span their computed pixel position plus
     * and minus bw, and getix/getiy widen the central box by bw on each side.
     */
    private static final int bw = 3;
    /**
     * Array capacities for lines, panes and widgets; the loops over these arrays start at index 1,
     * so slot 0 is never drawn, hit-tested or saved by save.
     */
    private final int maxLine = 69;
    private final int maxPane = 65;
    private final int maxWidget = 256;

    /**
     * Bit mask of EXIT_* values saying which events may end the panel; open replaces the -1 before
     * any message is handled.
     */
    private int exit = -1;
    /**
     * Set to 1 just before the Command menu is built and to 2 before the Remote menu, so accept
     * keeps only the matching registry entries.
     */
    private int filterMode = 0;
    /**
     * Highest used index in line, pane and widget; loops run from 1 to these counts inclusive.
     */
    private int nline = 0;
    private int npane = 0;
    private int nwidget = 0;
    /**
     * Index of the last widget placed in the centre group stack, the left column and the right
     * column during the current layout pass; layout resets all three to 0 so the first widget of
     * each starts at the top of its box.
     */
    private int lastWidgetIdx = 0;
    private int lastLeftIdx = 0;
    private int lastRightIdx = 0;

    /**
     * Fixed height given to the bottom border after a setup load when the logger is on and the
     * setup left that border without a fixed position.
     */
    private int dlh = 50;
    /**
     * Pointer position saved when a configure menu opens, so the later CFG.ADD or ADDTAB reply
     * adds the line or pane at the clicked spot.
     */
    private int cfgx, cfgy;

    /**
     * configure is 1 while the layout is being modified, which shows handles and makes every line
     * selectable; dragline holds the line being dragged, -1 for the scroll slider and 0 for none.
     */
    private int configure, options, eventFilter, dragline;
    private Line line[] = new Line[maxLine];
    private Pane pane[] = new Pane[maxPane];
    private GWidget widget[] = new GWidget[maxWidget];
    private String cfgfile, regname, titlebar;
    /**
     * Time of the last title refresh, used by process to refresh the title at most about three
     * times a second.
     */
    private double lastPollTime;

    /**
     * timer[i] holds the period in seconds, positive for repeating and negative for one shot, and
     * timerinit[i] the time it was last armed.
     */
    private int nTimers = 0;
    private double[] timer = null;  // Timer + or - value (sec)
    private double[] timerinit = null;  // Time last timer was inited
    /**
     * Widget boxes read from CPOS setup records, keyed by widget label and applied when addWidget
     * registers a widget with that label.
     */
    private Table cpos = new Table();
    private boolean inline;
    /**
     * Stays true until the first process pass outside pipe mode 1; layout does nothing while it is
     * set, so widgets added during startup are placed once all are known.
     */
    private boolean init = true;
    /**
     * needLayout is set by layoutWidget and consumed by the next process call; headless skips all
     * drawing and shows no widget.
     */
    private boolean needLayout, headless;
    private int gnx, gny;
    /**
     * Optional message handler named by /WMSGID; WINDOW messages are forwarded to it instead of
     * ending the macro on close.
     */
    private Object wmsgid;

    /**
     * curGLabel is the label that newly added widgets join as their group; the other two record,
     * during a layout pass, the group labels that COLLAPSE acts on.
     */
    private GLabel curGLabel, lastCollapsableGLabel, lastOpenedGLabel;
    /**
     * Index 0 is the central box and 1 to 4 the left, right, top and bottom border areas;
     * setBorderBoxes fills them and widget relative positions refer to them.
     */
    private MBox bbox[] = new MBox[5];
    /**
     * logger starts the message logger; addNewLoggerPane says whether a LOGGER pane still has to
     * be added after setup loading.
     */
    private boolean logger, addNewLoggerPane;
    /**
     * Per-pass left column state (count, bottom y, bottom limit) plus the scroll state: widgets
     * with index up to iScroll are hidden, oScroll is the last painted value and vScroll the
     * slider height.
     */
    private int nleft, yleft, ybott, iScroll, oScroll, vScroll;
    /**
     * Direction of the line last found under the pointer, so the cursor is only changed when it
     * moves onto or off a line.
     */
    private int cursorDir;
    /**
     * needCompress is the pending step (+1, -1 or 0), prevCompress the step of the previous pass
     * and curCompress the applied level, capped by maxCompress.
     */
    private int needCompress, prevCompress, curCompress, maxCompress = 10;
    /**
     * Cursor saved while a resize cursor is shown over a line, restored when the pointer leaves
     * it.
     */
    private String userCursor = null;

    /**
     * XmDisplay fields named XSn found by loadDisplays; process hands each its number once and
     * then drops the table.
     */
    private Table xmCanvasTbl = null;
    private String altTitle, currentTitle;
    /**
     * 0 for a normal panel; -1 while the built-in MnM setup loads and +1 afterwards, which makes
     * later PANE records share one area and pins pane sizes to mpad.
     */
    private int mobile;
    /**
     * Pane width and height used in mobile mode so pane contents can be scrolled.
     */
    private int mpad = 640;
    /**
     * Generates mouse and key events for handleMobileRequest; created only for the MnM theme.
     */
    private Robot robot;

    /**
     * tsetup and setupTable come from /TSETUP; parentResult and localResult record which results
     * table held it, and saveResult writes back there.
     */
    private boolean tsetup = false;
    private Table setupTable = null;
    private boolean parentResult = false;
    private boolean localResult = false;
    /**
     * holdLayout suspends layout while set; hideWidget comes from /HIDEWIDGET and feeds
     * isHideWidgets.
     */
    private boolean holdLayout = false;
    private boolean hideWidget = false;

    /**
     * Name to pane table registered under regname; PANE0 maps to the main MWindow and other
     * entries are Pane objects, displays or GPanel widgets.
     */
    private Table panes = new Table();
    /**
     * Control table shared with the macro when one exists, so controls registered here are visible
     * to it.
     */
    private Table cntrls;

    /**
     * EXIT_* bits follow the order of the names in exitList; EXIT_ALL is the sum of the four.
     */
    private final static int EXIT_RETURN = 1;
    private final static int EXIT_MENU = 2;
    private final static int EXIT_MESSAGE = 4;
    private final static int EXIT_WINDOW = 8;
    private final static int EXIT_ALL = 15;
    private final static String exitList = "RETURN,MENU,MESSAGE,WINDOW";

    /**
     * Option bits follow the order of the names in optionsList.
     */
    private final static int ROTATETABS = 0x01;
    private final static int PUSHPOPX = 0x02;
    private final static int COMPRESS = 0x04;
    private final static int COLLAPSE = 0x08;
    private final static int LOCKSETUP = 0x10;
    private final static int LOCKCONTROLS = 0x20;
    private final static int MINIDRAGZONE = 0x40;
    private final static int ADVPUSHPOPX = 0x80;
    private final static int HIDECONTROLS = 0x100;

    /**
     * Default options are PushPopX, CompressControls and AdvPushPopX (0x86); the MnM theme instead
     * starts with setup and controls locked.
     */
    private int optionsDefault = (PUSHPOPX + COMPRESS + ADVPUSHPOPX);
    private int optionsDefaultMnM = (LOCKSETUP + LOCKCONTROLS);

    public static String optionsList = "RotateTabs,PushPopX,CompressControls,CollapseControls," +
            "LockSetup,LockControls,MiniDragZone,AdvPushPopX,HideControls";

    /**
     * Only bit of the legacy /TABS mask; clearing it in open removes RotateTabs from the default
     * options.
     */
    private final static int TABS_ROTATE = 0x01;
    private final static String tabOptionsList = "ROTATE";

    private int tabOptions = TABS_ROTATE;

    public String bordersList = "Left,Right,Top,Bottom,TopLeft,TopRight,BottomLeft,BottomRight";

    private final static int BORD_LEFT = 0x01;
    private final static int BORD_RIGHT = 0x02;
    private final static int BORD_TOP = 0x04;
    private final static int BORD_BOTTOM = 0x08;
    private final static int BORD_TOPLEFT = 0x10;
    private final static int BORD_TOPRIGHT = 0x20;
    private final static int BORD_BOTTOMLEFT = 0x40;
    private final static int BORD_BOTTOMRIGHT = 0x80;
    /**
     * Four sides on and no corners gives 15; save and getSetupTable write a BORDERS record only
     * when the mask differs from 15.
     */
    private int borders = BORD_LEFT + BORD_RIGHT + BORD_BOTTOM + BORD_TOP;

    private final static int VLINE = 1;
    private final static int HLINE = 2;
    private final static int VLINEX = -1;
    private final static int HLINEX = -2;

    /**
     * Modes for setConfigFileName: SETUP builds a text setup name, TSETUP a .tbl name.
     */
    private final static int SETUP = 1;
    private final static int TSETUP = 2;

    /**
     * ctlPane is the PANE0 field of a /JSETUP class and container its top level object; when
     * container is set, graphics and hiding follow it.
     */
    private MidasControls ctlPane = null;
    private Container container = null;
    /**
     * Filled by getSubPanels when an attached macro registers several panels, then read back when
     * the SubPanels menu reply arrives.
     */
    private Table subPanels;
    private String subPanelName;
    private boolean shareTheme;
    private Theme theme;

    /**
     * Reads the switches, builds the window and layout, registers the panes and returns 0.
     */
    public int open() {

        //check for reflected class
        String panelClass = MA.getCS("/JSETUP", null, "");

        titlebar = "Panel";
        cfgfile = MA.getS("FILE");
        // The /TSETUP table is read first because configTSetup may set cfgfile, and the later file
        // load is skipped when tsetup is on.
        tsetup = MA.find("/TSETUP");
        if (tsetup)
            setupTable = configTSetup();
        if (MA.find("/SETUP"))
            setConfigFileName(SETUP);

        // Three timers unless /NTIMERS gives another count.
        setTimers(MA.getL("/NTIMERS", 3));
        regname = MA.getU("/PANES", "WIN");
        String wmsgName = MA.getU("/WMSGID");
        // The handler is looked up now and kept; WINDOW messages go to it from then on.
        if (wmsgName.length() > 0)
            wmsgid = M.registry.getCommand(wmsgName, 5);
        // Without a macro the panel keeps its own control table; otherwise it adds to the macro's.
        if (M.macro == null) cntrls = new Table();
        else cntrls = M.macro.getControls();

        //register the controls with GC if given
        if (MA.find("/CONTROLS"))
            MR.put(MA.getS("/CONTROLS", "GC"), cntrls);

        //set exit options
        if (M.pipeMode == 1) exit = EXIT_WINDOW;
        else exit = EXIT_ALL;
        exit = MA.getOptionMask("/EXIT", exitList, exit);

        if (MA.find("/TABS"))
            M.deprecate("The /TABS= list is now in the /OPTIONS= list");

        //set tab options
        tabOptions = MA.getOptionMask("/TABS", tabOptionsList, tabOptions);
        // Clearing ROTATE in /TABS removes RotateTabs from the defaults before /OPTIONS is read,
        // so /OPTIONS can still turn it back on.
        if ((tabOptions & TABS_ROTATE) == 0) this.optionsDefault &= ~ROTATETABS;

        // /HEADLESS defaults to the system state; asking for a display on a headless system is an
        // error.
        boolean fd = Shell.isHeadless();
        headless = MA.getState("/HEADLESS", fd);
        if (!headless && Shell.isHeadless())
            M.error("PANEL: Can not set '/HEADLESS=" + MA.getS("/HEADLESS") + "' on a headless system.");

        inline = MA.getState("/INLINE", true);
        logger = MA.getState("/LOGGER");

        // Get theme
        String themeName = MR.getS("ENV.THEME");
        Object themeObj = MA.getO("/THEME", themeName);
        shareTheme = MA.getState("/SHARETHEME");

        // Share or copy the global theme
        theme = shareTheme ? Theme.global() : Theme.global().copy();
        if (themeObj != null && themeObj instanceof Theme)
            theme = (Theme) themeObj;

        // The MnM theme name switches the default options and, below, the mobile setup.
        boolean mnm = themeObj.toString().equals("MNM");
        options = MA.getOptionMask("/OPTIONS", optionsList, mnm ? optionsDefaultMnM : optionsDefault);

        // MW must exist before any Pane is created, because Pane copies its owner's MW in its
        // constructor.
        MW = new MWindow(titlebar, this);
        hideWidget = MA.getState("/HIDEWIDGET", false);

        panes.put("PANE0", MW);

        if (panelClass == null) {
            if (!headless) MW.open();
            useDefaultSetup();
            addNewLoggerPane = logger;
            // mobile is -1 while the built-in MnM setup loads, so its PANE records keep their own
            // bounds; setting it to +1 afterwards makes later user setups share one pane area.
            if (mnm) {
                Theme.setOptions("+MOBILE");
                mobile = -1;
                load("nxm.sys.mcr.mnm.mmp");
                mobile = +1;
                try {
                    robot = new Robot();
                }
                catch (Exception e) {
                    M.printStackTrace("Unable to instantiate Robot class for event generation ", e);
                }
            }

            // A /TSETUP table takes precedence over a setup file; if loading either fails the
            // default layout is rebuilt so the panel still opens.
            if (setupTable != null) {
                try {
                    setSetupTable(setupTable);
                } catch (Exception e) {
                    M.printStackTrace("Error loading setup from table " + setupTable, e);
                    useDefaultSetup();
                }
            } else if (cfgfile.length() > 0 && !tsetup) {
                try {
                    load(cfgfile);
                } catch (Exception e) {
                    M.printStackTrace("Error loading setup from mmp file " + cfgfile, e);
                    useDefaultSetup();
                }
            }
            // Stays true only if no loaded setup contained a pane named LOGGER.
            addNewLoggerPane = logger && addNewLoggerPane;
        } else {
            // Path for /JSETUP classes: the left border is fixed at the width of the PANE0
            // controls, or 150 pixels without them.
            int sbWidth = 150;
            loadPanelClass(panelClass);
            if (ctlPane != null) {
                sbWidth = ctlPane.getWidth();
                if (!headless) MW.open();
            }

            //set line parameters
            for (int i = 0; i <= 4; i++)
                bbox[i] = new MBox();

            nline = 4;
            for (int i = 0; i <= 4; i++)
                line[i] = new Line();

            setLine(0, HLINE, 0, 0, 0, 0, 0);
            setLine(1, VLINE, sbWidth, 0, 1, 0, 0);

            pane[0] = new Pane(this, "PANE0");
        }

        // Add logger
        if (addNewLoggerPane && logger)
            addPane(-1, "LOGGER", "Message Logger", "LOGGER", 12, VLINE, VLINE + 1, HLINE + 2, 0, 0);

        // Handle grid
        Table gt = MA.getTable("/GRID");
        if (gt != null)
            autoGrid(gt);

        // Headless panels are ready at once since there is nothing to lay out; otherwise the
        // window is attached according to what kind of container /JSETUP produced.
        if (headless) {
            init = false;
        } else {
            if (container == null)
                MW.addTo(this);
            else if ((container instanceof Frame)) {
                if (ctlPane != null)
                    MW.addTo(this);
            } else {
                // A non-frame container is moved into the window's parent and made to fill it, and
                // the parent is packed when it is a Window.
                MW.addTo(this);
                if (MW.parent instanceof Container) {
                    Container userFrame = (Container) MW.parent;
                    userFrame.remove(container);
                    userFrame.setLayout(new BorderLayout());
                    userFrame.add(container, BorderLayout.CENTER);
                    if (userFrame instanceof Window)//last hope, pack it up :)
                        ((Window) userFrame).pack();
                }
            }

            // Setting the theme precedes resize so line and widget sizes use the final theme.
            MW.setTheme(themeObj, inline);
            theme = MW.theme;
            resize();
            refresh();
        }

        M.registry.put(regname, panes);

        //start message logger
        if (logger)
            Shell.runCommand(M, "MSGLOG/ID=LOGGER/BANNER=PANE/WRAP=" + mnm);

        return 0;
    }

    /**
     * Runs on each pass of the command loop; every path returns -1.
     */
    public int process() {
        try {
            // Hand the XmCanvas displays their /XS= number
            if (xmCanvasTbl != null) {
                // Each key has the form XSn, so substring(2) gives n; for XS3 the display gets
                // XS=3.
                String[] keys = xmCanvasTbl.getKeys();
                for (int i = 0; i < keys.length; i++)
                    KeyObject.setKey(xmCanvasTbl.get(keys[i]), "XS", keys[i].substring(2));
                xmCanvasTbl = null;
            }
            // The first pass outside pipe mode 1 ends startup: the compression limit becomes a
            // quarter of the last group label's height (a 40 pixel label allows 10 steps), group
            // ends are marked and layout is enabled.
            if (init && M.pipeMode != 1) {
                if (curGLabel != null) maxCompress = curGLabel.pos.h / 4;
                curGLabel = null;
                updateLastWidget();
                init = false;
            }
            // In pipe mode 1 init never clears, so process does no further work.
            if (init) return -1;

            double current = Time.current();
            // Example: timer 2.0 queues a TIMER message with its index more than 2 s after arming
            // and is re-armed; -2.0 fires once and is set to 0, which disables it.
            for (int i = 0; i < nTimers; i++) {
                if (timer[i] != 0.0 && current - timerinit[i] > Math.abs(timer[i])) {
                    MQ.put("TIMER", i, current, "MAIN", this);
                    // Positive timers repeat, negative ones fire once
                    if (timer[i] > 0.0) timerinit[i] = current;
                    else timer[i] = 0.0;
                }
            }
            for (int i = 1; i <= nwidget; i++) {
                if (widget[i] != null) widget[i].poll();
            }
            if (needLayout) layout();
            // With no compression step pending, COLLAPSE acts on the group label that layout last
            // saw opened; otherwise the pending step is applied and layout decides whether another
            // is needed, so compression converges over several calls.
            if (needCompress == 0 && prevCompress == 0) {
                if (is(COLLAPSE) && lastOpenedGLabel != null) {
                    lastOpenedGLabel.setActive(3);
                    lastOpenedGLabel = null;
                }
            } else {
                curCompress += needCompress;
                layout();
            }
            if (current - lastPollTime > 0.3) {
                lastPollTime = current;
                refreshTitle();
            }
        } catch (Exception e) {
            M.printStackTrace(Thread.currentThread().toString(), e);
        }
        return -1;
    }

    /**
     * Waits for the panes to leave the registry, restores shared settings, closes the window and
     * returns 0.
     */
    public int close() {
        // Wait for open panes to leave the registry
        int nclose = 10;   // number of waits
        Table.Iterator iter = panes.iterator();
        while (iter.getNext()) {
            while (nclose > 0 && M.registry.get(iter.key) != null) {
                nclose--;
                Time.sleep(0.1);
            }
        }
        // Undoes the +MOBILE option set by open for the MnM theme.
        if (mobile != 0) Theme.setOptions("-MOBILE");

        if (MW != null) {
            MW.theme.setInline(false);
            MW.close();
        }
        M.registry.remove(regname);   // remove registry entry
        if (container != null)
            container.setVisible(false);
        return 0;
    }

    private void useDefaultSetup() {
        //set line parameters
        for (int i = 0; i <= 4; i++)
            bbox[i] = new MBox();

        nline = 4;
        for (int i = 0; i <= 4; i++)
            line[i] = new Line();

        setLine(0, HLINE, 0, 0, 0, 0, 0);
        setLine(1, VLINE, 150, 0, 0.5f, 0, 0);
        setLine(2, VLINE, 50, 1, 0.5f, 0, 0);
        setLine(3, HLINE, 50, 0.5f, 0, VLINE, VLINE + 1);
        setLine(4, HLINE, 50, 0.5f, 1, VLINE, VLINE + 1);
        pane[0] = new Pane(this, "PANE0");
    }

    /**
     * Returns the /JSETUP container when there is one, so drawing goes into the user's component.
     */
    public Container getGraphicsContainer() {
        return container != null ? container : super.getGraphicsContainer();
    }

    /**
     * Closes every widget slot, then lets the base class check out.
     */
    public void checkout() {
        for (int i = 0; i < widget.length; i++) {
            if (widget[i] != null) {
                widget[i].close();
            }
        }
        super.checkout();
    }

    // Convenience way to test an option value against the options mask
    private boolean is(int option) {
        return (options & option) != 0;
    }

    /**
     * Drops any queued REFRESH so repeated requests coalesce into this repaint.
     */
    public void refresh() {
        if (MQ != null) MQ.remove("REFRESH");
        if (MW != null && MW.panel != null) MW.panel.repaint();
    }

    /**
     * Repaints each widget and pane component and reapplies each text widget's attributes, unless
     * widgets are hidden.
     */
    public void refreshAll() {
        if (!isHideWidgets()) {
            for (int i = 0; i < widget.length; i++) {
                if (widget[i] != null && widget[i].panel != null)
                    widget[i].panel.repaint();
                if (widget[i] instanceof GText) {
                    ((GText) widget[i]).getMJTextArea().setAttributesGW(((GText) widget[i]));
                }
            }
            for (int i = 0; i < pane.length; i++) {
                if (pane[i] != null && pane[i].panelComponent != null)
                    pane[i].panelComponent.repaint();
            }
        }
        refresh();
    }

    //
    // Draw line segments and text
    //
    private void paint(Graphics g) {
        if (headless) return;
        MW.setGraphics(g);
        int i;
        Line line;
        Pane pane;

        // First toss it to the individual panes for paint
        // can paint thes independent
        boolean toss = false;
        for (i = 1; i <= npane; i++) {
            pane = this.pane[i];

            // Pane.refresh asks for a repaint of exactly its pos box, so a matching clip means
            // only that pane needs painting.
            if (pane != null && pane.pos.equals(MW.getClipBounds())) {
                pane.paint();
                toss = true;
            }
        }
        if (toss) return;

        // Clear the rest of the panel area
        MW.clear();

        // Draw lines now
        for (i = 1; i <= nline; i++) {

            line = this.line[i];

            // Skip enabled borders that have no fixed position
            if (i <= 4 && line.fp == 0 && (borders & (1 << (i - 1))) != 0)
                continue;

            // Do the shadow box
            MW.shadowbox(line.x1, line.y1, line.x2 - line.x1, line.y2 - line.y1, 0);

            // Locate draggable handles
            int hdlx = 0, hdly = 0;
            hdlx = (line.x1 + line.x2) / 2;
            hdly = (line.y1 + line.y2) / 2;

            g.setColor(MW.theme.cwts);

            // Draw move tab for borders
            if (i == 1 || i == 2) {
                g.drawLine(line.x1 + bw, line.y1 + 4, line.x2 - bw, line.y1 + 8);
                g.drawLine(line.x2 - bw, line.y1 + 8, line.x1 + bw, line.y1 + 12);
                g.drawLine(line.x1 + bw, line.y1 + 12, line.x2 - bw, line.y1 + 16);
            } else if (i == 3 || i == 4) {
                g.drawLine(line.x1 + 4, line.y1 + bw, line.x1 + 8, line.y2 - bw);
                g.drawLine(line.x1 + 8, line.y2 - bw, line.x1 + 12, line.y1 + bw);
                g.drawLine(line.x1 + 12, line.y1 + bw, line.x1 + 16, line.y2 - bw);
            } else if (!is(MINIDRAGZONE) || is(LOCKSETUP)) {
            } else if (line.dir == HLINE)
                g.drawLine(hdlx - 4, hdly, hdlx + 4, hdly);
            else if (line.dir == VLINE)
                g.drawLine(hdlx, hdly - 4, hdlx, hdly + 4);

            // Draw handle for configure
            if (configure > 0)
                MW.shadowbox(line.x1, line.y1, line.x2 - line.x1, line.y2 - line.y1, 3);
        }

        // Draw the panes, even if they are not displayed
        for (i = 1; i <= npane; i++) {
            if (this.pane[i] != null)
                this.pane[i].paint();
        }

        paintScroll(g);// Draw the scroll slider
    }

    private void paintScroll(Graphics g) {
        Line line = this.line[1];
        if (line == null) return;
        // Example: a 600 pixel tall line gives min(200, 568) = 200; a 30 pixel line gives max(10,
        // -2) = 10.
        vScroll = Math.max(10, Math.min(200, line.y2 - line.y1 - 32));
        int ccX = (line.x1 + line.x2) / 2;
        int ccY = line.y2 - 2 * sbw - vScroll;
        MWindow.drawVSlider(ccX, ccY, 0, vScroll, (double) iScroll / (double) nwidget, 0, g, MW.theme);
    }

    // Calculate boundaries of lines and panes
    //
    private void resize() {
        if (headless || isHideWidgets()) return;
        for (int i = 1; i <= 4; i++)
            fixLine(i);
        for (int i = 1; i <= nline; i++)
            fixLine(i);
        for (int i = 1; i <= npane; i++)
            fixPane(i);
        setBorderBoxes();// Set up borders
        layout();
    }

    public void setHoldLayout(boolean b) {
        holdLayout = b;
    }


    public boolean getHoldLayout() {
        return holdLayout;
    }

    //
    // Resize and move around registered widgets
    //
    private void layout() {
        // If in init stage, or hold layout return
        if (init || holdLayout) return;
        if (isHideWidgets()) return;
        Graphics g = MW.panel.getGraphics();
        if (g == null)
            return;

        // Reset variables
        yleft = 0;
        nleft = 0;
        // The left column may extend down to the bottom of the left border box.
        ybott = bbox[1].y + bbox[1].h;
        // Without COMPRESS any earlier compression is dropped on this pass.
        if (!is(COMPRESS)) curCompress = 0;
        lastRightIdx = lastLeftIdx = lastWidgetIdx = 0;

        if (headless) return;
        int compress = needCompress;
        int prev = prevCompress;
        lastOpenedGLabel = lastCollapsableGLabel = null;
        for (int i = 1; i <= nwidget; i++)
            fixWidget(i, 1);
        needLayout = false;
        prevCompress = compress;
        needCompress = 0;

        // Let the previous compression step settle
        if (compress == 0 && prev != 0) return;

        // Handle compress
        if (yleft > ybott && curCompress < maxCompress) needCompress = 1;
        if (curCompress > 0 && ybott - yleft > nleft && prevCompress <= 0) needCompress = -1;
        // With COLLAPSE, growing is handled by collapsing the last collapsible group instead of
        // compressing further.
        if (is(COLLAPSE) && needCompress > 0 && lastCollapsableGLabel != null) {
            lastCollapsableGLabel.setActive(-3);
            needCompress = 0;// Do this after action
        }

        // Check again, that might have changed
        if (!is(COMPRESS)) needCompress = 0;

        // These just to keep the display sane
        if (yleft > ybott && iScroll < 0) iScroll = 0;
        if (yleft < ybott && iScroll == 0) iScroll = -1;

        // Check if scroller value changed
        if (iScroll != oScroll) {
            paintScroll(g);
            oScroll = iScroll;
        }
    }

    /**
     * Handles one message: key and button messages may first be renamed, then each name runs its
     * action; returns 1 when a configure click was taken, 9 for an allowed EXIT, else 0.
     */
    public int processMessage(Message msg) {

        if (msg.name.equals("KEYPRESS")) {
            String key = msg.getS();
            // M opens the menu; Enter ends the panel only when EXIT_RETURN is allowed.
            if (key.equalsIgnoreCase("M")) msg.name = "MENU";
            if (key.equalsIgnoreCase("Enter") && (exit & EXIT_RETURN) != 0)
                msg.name = "EXIT";
        }

        // Button 2 opens a configure menu when cfgClick takes it and the main menu otherwise.
        if (msg.name.equals("BUTTON") && msg.info == 2) {
            if (cfgClick(MW.px, MW.py)) return 1;
            msg.name = "MENU";
        }

        //
        // Direct methods and actions
        //
        if (msg.name.equals("PAINT")) {
            paint((Graphics) msg.data);
        } else if (msg.name.equals("RESIZE")) {
            resize();// with tricky attributes, can resize partial, this is for complete

        } else if (msg.name.equals("POINTER")) {
            // An info of -9 is treated as no line under the pointer, restoring the user cursor.
            int index = selLine(MW.px, MW.py);
            int dir = (index > 0 && msg.info != -9) ? line[index].dir : 0;
            if (dir != cursorDir) setResizeCursor(dir);
            cursorDir = dir;

        } else if (msg.name.equals("DRAG")) {
            MBox pp = (MBox) msg.data;
            // The first DRAG event chooses the line under the drag start; later events move it to
            // start plus offset, or move the slider when the start was on it.
            if (dragline == 0) dragline = selLine(pp.x, pp.y);
            if (dragline > 0) movLine(dragline, pp.x + pp.w, pp.y + pp.h);
            if (dragline == -1) movScroll(pp.y + pp.h);
        } else if (msg.name.equals("DRAGBOX")) {
            MBox pp = (MBox) msg.data;
            // The final drag box commits the move only when info is 1; dragline is cleared either
            // way so the next drag selects again.
            if (msg.info == 1 && dragline > 0) movLine(dragline, pp.x + pp.w, pp.y + pp.h);
            dragline = 0;

        } else if (msg.name.equals("BUTTON")) {
            // A click off the lines selects a pane: a positive index brings its tab to the front
            // and a negative one, from the push/pop zone, pops it out, zoomed when Ctrl is held.
            int index = selLine(MW.px, MW.py);
            if (index == 0) {
                index = selPane(MW.px, MW.py);
                if (index != 0) {
                    if (msg.data instanceof MouseEvent) {
                        MouseEvent me = (MouseEvent) msg.data;
                        hitPane(index, (me.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0);
                    } else
                        hitPane(index);
                }
            } else if (index == -1)
                movScroll(MW.py);
            else if (index <= 2 && MW.py > (line[index].y1) && MW.py < (line[index].y1 + 20)) {
                borders = borders ^ (1 << (index - 1));
                resize();// Need a total redo
                refresh();
            } else if (index > 2 && index <= 4 && MW.px > (line[index].x1) && MW.px < (line[index].x1 + 20)) {
                borders = borders ^ (1 << (index - 1));
                resize();
                refresh();
            }

        } else if (msg.name.equals("SHOW")) {
            // Do this locally
            MW.display(msg.info);

        } else if (msg.name.equals("SHOWN")) {
            // The status is copied unless it is -2, and the message is passed on.
            if (MW.status != -2) MW.status = msg.info;
            sendMessage(msg);

        } else if (msg.name.equals("REFRESH")) {
            refresh();

        } else if (msg.name.equals("RESIZE")) {
            resize();

        } else if (msg.name.equals("MENU")) {
            // Its selections come back as PANEL messages with the item in upper case, handled in
            // the next branch.
            new GMenu(MW, "Panel", "Configure,Controls,Borders,Options,Theme,Query,Macro,Debug,Exit", 0, 0, this);

        } else if (msg.name.equals("PANEL")) {
            String s = msg.getS();
            if (s.equals("CONFIGURE")) {
                String mod = configure > 0 ? "NoModify" : "Modify";
                new GMenu(MW, "Panel.cfg", "Setup,Clear,Load,SaveResult,Save," + mod, 0, 0, this);
            } else if (s.equals("CONTROLS"))
                new GMenu(MW, "Controls", "Display,Events", 0, 0, this);
            else if (s.equals("BORDERS"))
                new GMenu(MW, "Borders", bordersList, borders, 0x400, this);
            else if (s.equals("OPTIONS"))
                new GMenu(MW, "Options", optionsList, options, 0x400, this);
            else if (s.equals("THEME"))
                new GMenu(MW, "Theme", "DeskTop,Default,WoB,GoB,BoW,MnM,Browser,Gear1,Gear2,Gear3,Nak", 0, 0, this);
            else if (s.equals("QUERY"))
                new GQuery(MW, "Query Results", MR, 0, this);
            else if (s.equals("MACRO"))
                new GMenu(MW, "Macro", "Run,Pause,End,Registry,Results,Pipes,Commands,Remotes", 0, 0, this);
            else if (s.equals("DEBUG"))
                new GMenu(MW, "Debug", "Results,PipeMon,MsgMon,Terminal", 0, 0, this);
            else if (s.equals("EXIT")) {
                msg.name = "EXIT";
                // Renamed to EXIT and queued only when EXIT_MENU is allowed, so it then reaches
                // the EXIT branch.
                if ((exit & EXIT_MENU) != 0) MQ.put(msg);
            }

        } else if (msg.name.equals("MACRO")) {
            String s = msg.getS();
            if (M.macro != null) {
                // RUN, PAUSE and END map to pipe modes 4, 3 and 5 of the macro; nothing happens
                // without a macro.
                if (s.equals("RUN")) M.macro.setPipeMode(4);
                else if (s.equals("PAUSE")) M.macro.setPipeMode(3);
                else if (s.equals("END")) M.macro.setPipeMode(5);

                else if (s.equals("REGISTRY"))
                    new GQuery(MW, "Query Registry", M.registry.table, 0, this);
                else if (s.equals("RESULTS"))
                    new GQuery(MW, "Query Results", MR, 0, this);

                else if (s.equals("PIPES")) {
                    Table pipes = (Table) MR.get("RAM");
                    new GMenu(MW, "Pipe", pipes.getKeyList(), 0, 2, this);
                } else if (s.equals("COMMANDS")) {
                    Table pipes = (Table) MR.get("REG");
                    // filterMode must be set before getKeyList(this), which calls accept for each
                    // registry entry.
                    filterMode = 1;
                    new GMenu(MW, "Command", pipes.getKeyList(this), 0, 2, this);
                } else if (s.equals("REMOTES")) {
                    Table pipes = (Table) MR.get("REG");
                    filterMode = 2;
                    new GMenu(MW, "Remote", pipes.getKeyList(this), 0, 2, this);
                }
            }

        } else if (msg.name.equals("DEBUG")) {
            String s = msg.getS();
            if (s.equals("RESULTS"))
                new GQuery(MW, "Query Results", MR, 0, this);
            else if (s.equals("PIPEMON"))
                Shell.runCommand(M, "GCONTROL,PIPEMON");
            else if (s.equals("MSGMON"))
                Shell.runCommand(M, "GCONTROL,MSGMON");
            else if (s.equals("TERMINAL"))
                Shell.runCommand(M, "SHELLGUI/ATTACH/BG/DISPLAY=FRONT");

        } else if (msg.name.equals("PIPE")) {
            String s = msg.getS();
            new GQuery(MW, "Query " + s, M.pipes.get(s), 8, this);

        } else if (msg.name.equals("COMMAND") || msg.name.equals("REMOTE")) {
            String s = msg.getS();
            new GQuery(MW, "Query " + s, M.registry.get(s), 0, this);

        } else if (msg.name.equals("PANEL.CFG")) {
            String s = msg.getS();
            if (s.equals("MODIFY")) {
                // With LockSetup the modify mode is refused and an alert shown instead.
                if (is(LOCKSETUP))
                    new GAlert(MW, "Setup", "Setup is locked, can not modify.", "OK", 1, 0, this, 4);
                else {
                    configure = 1;
                    refresh();
                }

            } else if (s.equals("NOMODIFY")) {
                configure = 0;
                refresh();

            } else if (s.equals("CLEAR")) {
                // Panes are deleted from the highest index down, so delPane's shifting never moves
                // one not yet visited; nline 4 keeps only the border lines.
                for (int i = npane; i > 0; i--) delPane(i);
                npane = 0;
                nline = 4;
                refresh();

            } else if (s.equals("SETUP")) {
                int n = getPromptNumChars(80);
                if (M.macro != null)
                    new GPrompt(MW, "LoadSetup", "", n, 0, this);
                else
                    new GAlert(MW, "Setup", "No macro available for setup", "OK", 1, 0, this);

            } else if (s.equals("LOAD")) {
                int n = this.getPromptNumChars(this.cfgfile.length());
                new GPrompt(MW, "LoadFile", this.cfgfile, n, 0, this);
            } else if (s.equals("SAVERESULT")) {
                // A name that looks like a setup file is replaced by setupTable, since the result
                // is stored under this name in a results table.
                if (cfgfile.contains(".mmp") || cfgfile.contains(".tbl"))
                    cfgfile = "setupTable";
                int n = this.getPromptNumChars(this.cfgfile.length());
                n = Math.max(n, 25);
                new GPrompt(MW, "SaveTableResult", this.cfgfile, n, 0, this);
            } else if (s.equals("SAVE")) {
                // In table mode the name gets the .tbl form unless it has it already; otherwise
                // the text setup name is rebuilt.
                if (tsetup) {
                    if (!cfgfile.endsWith(".tbl"))
                        setConfigFileName(TSETUP);
                } else
                    setConfigFileName(SETUP);
                int n = this.getPromptNumChars(this.cfgfile.length());
                n = Math.max(n, 25);
                new GPrompt(MW, "SaveFile", this.cfgfile, n, 0, this);
            }

        } else if (msg.name.equals("CFG.ADD")) {
            String s = msg.getS();
            if (s.equals("HLINE"))
                addLine(HLINE, cfgx, cfgy);
            else if (s.equals("VLINE"))
                addLine(VLINE, cfgx, cfgy);
            else if (s.equals("HLINEX"))
                addLine(-HLINE, cfgx, cfgy);
            else if (s.equals("VLINEX"))
                addLine(-VLINE, cfgx, cfgy);
            else if (s.equals("PANE"))
                addPane(0, cfgx, cfgy);
            // Stays in modify mode so further lines and panes can be added.
            configure = 1;

        } else if (msg.name.equals("THEME")) {
            String name = msg.getS();
            MW.setTheme(name, inline);
            theme = MW.theme;
            // Widgets with their own theme keep it; a full resize follows since the theme can
            // change sizes.
            for (int i = 1; i <= nwidget; i++) {
                if (!widget[i].hasLocalTheme()) widget[i].setTheme(MW.theme);
            }
            for (int i = 1; i <= npane; i++) {
                pane[i].setTheme(MW.theme);
            }
            resize();
            refreshAll();

        } else if (msg.name.equals("CONTROLS")) {
            String s = msg.getS();
            if (s.equals("DISPLAY")) {
                // Toggles bit 1, BORD_LEFT, which shows or hides the left control column.
                borders ^= 1;
                resize();// These need a full reset
                refresh();
            } else if (s.equals("EVENTS"))
                new GMenu(MW, "Events", eventFilterList, eventFilter, 0x400, this);

        } else if (msg.name.equals("EVENTS")) {
            eventFilter = msg.info;
            for (int i = 1; i <= nwidget; i++)
                widget[i].setEventFilter(eventFilter);

        } else if (msg.name.equals("BORDERS")) {
            setBorders(msg.info);

        } else if (msg.name.equals("OPTIONS")) {
            options = msg.info;
            refresh();

        } else if (msg.name.equals("LOADSETUP")) {
            // Builds the setup name like setConfigFileName(SETUP): the macro file name, p and the
            // setup name.
            this.load(this.M.macro.getFileName() + "p" + msg.getS());
            this.resize();
            this.refresh();
        } else if (msg.name.equals("LOADSETUPTABLE")) {
            setSetupTable(Convert.o2t(msg.data));
            this.resize();
            this.refresh();
        } else if (msg.name.equals("LOADFILE")) {
            load(msg.getS());
            resize();
            refresh();
        } else if (msg.name.equals("SAVEFILE")) {
            save(msg.getS());
        } else if (msg.name.equals("SAVETABLERESULT")) {
            saveResult(msg.getS());
        } else if (msg.name.equals("SAVETABLEFILE")) {
            saveSetupTable(msg.getS());

        } else if (msg.name.equals("WINDOW")) {
            // Keeps MW's status in step with the native iconify and deiconify events.
            if (this.MW.status != 1 && "DEICONIFIED".equals(msg.data))
                this.MW.display(1);
            else if (this.MW.status != -1 && "ICON".equals(msg.data))
                this.MW.display(-1);
            // Without a /WMSGID handler a window close ends the macro only when EXIT_WINDOW is
            // allowed and a macro exists.
            if (wmsgid == null) {
                if ((exit & EXIT_WINDOW) != 0 && "CLOSING".equals(msg.data) && M.macro != null)
                    M.macro.setPipeMode(5);
            } else
                sendWMessage(msg);
        } else if (msg.name.equals("EXIT")) {
            // When EXIT_MESSAGE is not allowed an EXIT message is ignored and 0 returned.
            if ((exit & EXIT_MESSAGE) != 0) return 9;
        } else if (msg.name.equals("CURSOR")) {
            setCursor(msg.data.toString());
        }
        return 0;
    }

    //get width of prompts as relative of the panel width
    private int getPromptNumChars(int stringLength) {
        return Math.min(stringLength, Math.max(10, MW.panel.getWidth() / MW.fm.charWidth('W') - 17));
    }

    /**
     * Opens a configure menu for what is under the point when modify mode is on; false lets the
     * caller show the main menu.
     */
    private boolean cfgClick(int px, int py) {

        // Menu items for lines
        if (configure != 1) return false;
        int ln = selLine(px, py);
        // Only interior lines get the line menu; its replies go straight to that Line object.
        if (ln > 4) {
            Line line = this.line[ln];
            new GMenu(MW, "Cfg.Line", "Cancel,Extend,Shrink,Fix,UnFix,Delete", 1, 0, line);
            return true;
        }

        // Menu items for panes
        int pn = selPane(px, py);
        if (pn > 0) {
            Pane pane = this.pane[pn];
            this.cfgx = px;
            this.cfgy = py;
            new GMenu(MW, "Cfg.Pane", "Cancel,TitleText,TitleColor,TitleSize,Attach,Delete,AddTab", 1, 0, pane);
            return true;
        }

        // Menu items for blank areas
        // Must be outside lox line
        if (px < line[1].x2) return false;
        this.cfgx = px;
        this.cfgy = py;
        new GMenu(MW, "Cfg.Add", "Cancel,Vline,HLine,VLineX,HLineX,Pane", 1, 0, this);
        return true;
    }

    //
    // Event filter
    //
    public static String eventFilterList = "NoMouse,NoKeyBoard,NoIconify,NoMove,NoRefresh,NoPushPop,NoMiddleMouse";

    /**
     * ENABLE clears every event filter bit and DISABLE sets all of them; any other list is parsed
     * as names from eventFilterList against the current mask.
     */
    public void setEventFilter(String list) {
        int mask;
        if (list.equals("ENABLE")) mask = 0;
        else if (list.equals("DISABLE")) mask = -1;
        else mask = Parser.mask(eventFilterList, list, eventFilter);

        for (int i = 1; i <= nwidget; i++) {
            widget[i].setEventFilter(mask);
        }
        eventFilter = mask;
    }

    public String getEventFilter() {
        return Parser.mask2s(eventFilterList, this.eventFilter);
    }


    /**
     * Options change line handles and widget placement, so a full resize follows.
     */
    public void setOptions(String list) {
        options = Parser.mask(optionsList, list, options);
        resize();
        refresh();
    }

    /**
     * Forwards a message to the /WMSGID handler, rewriting to and from; a message that came from
     * that handler is not sent back.
     */
    private void sendWMessage(Message msg) {
        if (wmsgid instanceof MessageHandler) {
            if (wmsgid == msg.from) return;
            msg.to = wmsgid;
            msg.from = this;
            ((MessageHandler) wmsgid).processMessage(msg);
        }
    }

    private int getix(float rx) {
        int bx = line[1].x2 - bw;
        int ex = line[2].x1 + bw;
        return (int) (rx * (ex - bx)) + bx;
    }

    private int getiy(float ry) {
        int by = line[3].y2 - bw;
        int ey = line[4].y1 + bw;
        return (int) (ry * (ey - by)) + by;
    }

    /**
     * Inverse of getix; the max(1, ...) keeps the division defined when the box has no width.
     */
    private float getrx(int x) {
        int bx = line[1].x2 - bw;
        int ex = line[2].x1 + bw;
        return (float) (x - bx) / Math.max(1, ex - bx);
    }

    private float getry(int y) {
        int by = line[3].y2 - bw;
        int ey = line[4].y1 + bw;
        return (float) (y - by) / Math.max(1, ey - by);
    }

    //
    // Add line to configuration
    //
    private void addLine(int dir, int x, int y) {
        int ln = nline + 1;
        boolean exclude = false;

        if (dir < 0) {
            dir = -dir;
            exclude = true;
        }

        // The point must be strictly inside the central box in both directions, since border lines
        // cannot be added.
        if (getrx(x) <= 0 || getrx(x) >= 1 ||
                getry(y) <= 0 || getry(y) >= 1) {
            new GAlert(MW, "AddLine", "Must be inside the four fixable walls", "OK", 1, 0, this);
            return;
        }

        line[ln] = new Line();
        line[ln].dir = dir;
        line[ln].rx = getrx(x);
        line[ln].ry = getry(y);

        // Need reference box
        if (dir == VLINE) {
            line[ln].x1 = x - bw;
            line[ln].x2 = x + bw;

            int lnmin = HLINE + 1, lnmax = HLINE + 2;
            if (!exclude) {
                for (int j = HLINE + 3; j <= nline; j++) {
                    int i2 = line[j].ref1;
                    int i3 = line[j].ref2;
                    if (line[j].dir == HLINE && line[i2].rx < line[ln].rx
                            && line[i3].rx > line[ln].rx
                            && line[j].ry < line[ln].ry && line[j].ry > line[lnmin].ry)
                        lnmin = j;

                    if (line[j].dir == HLINE && line[i2].rx < line[ln].rx
                            && line[i3].rx > line[ln].rx
                            && line[j].ry > line[ln].ry && line[j].ry < line[lnmax].ry)
                        lnmax = j;
                }
            }
            line[ln].ref1 = lnmin;
            line[ln].ref2 = lnmax;
        }

        if (dir == HLINE) {
            line[ln].y1 = y - bw;
            line[ln].y2 = y + bw;

            int lnmin = VLINE, lnmax = VLINE + 1;
            if (!exclude) {
                for (int j = VLINE + 4; j <= nline; j++) {
                    int i2 = line[j].ref1;
                    int i3 = line[j].ref2;
                    if (line[j].dir == VLINE && line[i2].ry < line[ln].ry
                            && line[i3].ry > line[ln].ry
                            && line[j].rx < line[ln].rx && line[j].rx > line[lnmin].rx)
                        lnmin = j;

                    if (line[j].dir == VLINE && line[i2].ry < line[ln].ry
                            && line[i3].ry > line[ln].ry
                            && line[j].rx > line[ln].rx && line[j].rx < line[lnmax].rx)
                        lnmax = j;
                }
            }
            line[ln].ref1 = lnmin;
            line[ln].ref2 = lnmax;
        }
        fixLine(ln);
        // nline is raised only after fixLine so the new line is complete before loops can reach
        // it.
        this.nline = ln;
        refresh();
    }

    //
    // Add pane to the layout
    //
    private void addPane(int pn, int x, int y) {

        Pane pane = new Pane(this);

        if (pn == 0) {// Find first open pane
            // Stops at the first null slot up to npane, or at npane + 1 when all are filled.
            for (pn = 1; pn <= npane && this.pane[pn] != null; pn++) ;
        }
        this.pane[pn] = pane;

        pane.iy2 = 0;
        pane.iy1 = 0;
        pane.ix2 = 0;
        pane.ix1 = 0;


        // Each side keeps the closest qualifying line; an index of 0 means none has been found
        // yet.
        for (int i = 1; i <= nline; i++) {
            if (line[i].dir == VLINE) {
                if (line[i].y1 < y && line[i].y2 > y) {
                    if (line[i].x2 < x && (pane.ix1 == 0 || line[i].x2 > line[pane.ix1].x2))
                        pane.ix1 = i;

                    if (line[i].x1 > x && (pane.ix2 == 0 || line[i].x1 < line[pane.ix2].x1))
                        pane.ix2 = i;
                }
            } else {
                if (line[i].x1 < x && line[i].x2 > x) {
                    if (line[i].y2 < y && (pane.iy1 == 0 || line[i].y2 > line[pane.iy1].y2))
                        pane.iy1 = i;

                    if (line[i].y1 > y && (pane.iy2 == 0 || line[i].y1 < line[pane.iy2].y1))
                        pane.iy2 = i;
                }
            }
        }

        pane.name = "PANE" + pn;
        pane.title = "Pane " + pn;
        pane.ts = 12;
        fixPane(pn);
        panes.put(pane.name, pane);
        npane = Math.max(pn, npane);
        refresh();
    }


    /**
     * Deletes the given pane by looking up its index.
     */
    private void delPane(Pane pane) {
        for (int i = 1; i <= npane; i++) {
            if (pane == this.pane[i]) delPane(i);
        }
    }

    /**
     * Removes one pane, shifting the later ones down so slots stay contiguous, and drops its name
     * from the pane table.
     */
    private void delPane(int pn) {
        if (pn == 0) return;
        Pane pane = this.pane[pn];

        if (pane.panelComponent != null) MW.panel.remove(pane.panelComponent);
        npane--;
        for (; pn <= npane; pn++)
            this.pane[pn] = this.pane[pn + 1];

        this.pane[npane + 1] = null;
        getPanes().remove(pane.name);
        refresh();
    }


    /**
     * Computes a pane's pixel box from its bounding lines and sets its component's visibility and
     * bounds.
     */
    private void fixPane(int pn) {
        Pane pane = this.pane[pn];
        if (pane == null) return;
        int x, y;
        x = 0;
        int w = MW.pos.w;
        y = 0;
        int h = MW.pos.h;
        // ix2 == VLINE marks a pane in the left border area, and likewise for right, top and
        // bottom; a corner bit gives that corner to the top or bottom border, which changes how
        // far the side panes extend.
        if (pane.ix2 == VLINE) {
            w = line[VLINE].x1;
            if ((borders & BORD_TOPLEFT) != 0) y = line[HLINE + 1].y2;
            if ((borders & BORD_BOTTOMLEFT) != 0) h = line[HLINE + 2].y1;
        } else if (pane.ix1 == VLINE + 1) {
            x = line[VLINE + 1].x2;
            if ((borders & BORD_TOPRIGHT) != 0) y = line[HLINE + 1].y2;
            if ((borders & BORD_BOTTOMRIGHT) != 0) h = line[HLINE + 2].y1;
        } else if (pane.iy2 == HLINE + 1) {
            h = line[HLINE + 1].y1;
            if ((borders & BORD_TOPLEFT) == 0) x = line[VLINE].x2;
            if ((borders & BORD_TOPRIGHT) == 0) w = line[VLINE + 1].x1;
        } else if (pane.iy1 == HLINE + 2) {
            y = line[HLINE + 2].y2;
            if ((borders & BORD_BOTTOMLEFT) == 0) x = line[VLINE].x2;
            if ((borders & BORD_BOTTOMRIGHT) == 0) w = line[VLINE + 1].x1;
        } else {
            x = line[pane.ix1].x2;
            w = line[pane.ix2].x1;
            y = line[pane.iy1].y2;
            h = line[pane.iy2].y1;
        }

        pane.x = x;
        // The title band sits above the content: a title size of 12 moves the content down 18
        // pixels.
        pane.y = y + 3 * pane.ts / 2;
        pane.w = w - pane.x;
        pane.h = h - pane.y;

        //for mobile pane size set to max for scroll
        if (pn > 0 && mobile != 0) {
            pane.w = mpad;
            pane.h = mpad;
        }

        // Check visible
        pane.hidden = false;
        if (pane.ix2 == VLINE)
            pane.hidden = (borders & BORD_LEFT) == 0;
        if (pane.ix1 == VLINE + 1)
            pane.hidden = (borders & BORD_RIGHT) == 0;
        if (pane.iy2 == HLINE + 1)
            pane.hidden = (borders & BORD_TOP) == 0;
        if (pane.iy1 == HLINE + 2)
            pane.hidden = (borders & BORD_BOTTOM) == 0;

        //This is how we find the other panes, see tab feature


        for (int i = 1; i < pn; i++) {
            Pane pane2 = this.pane[i];
            if (pane2 == null) continue;
            if (pane2.ix1 == pane.ix1 && pane2.iy1 == pane.iy1 && pane.getTabManager() == null) {
                if (pane2.getTabManager() == null) pane2.setTabManager(new TabManager());
                pane.setTabManager(pane2.getTabManager());
            }
        }

        if (pane.panelComponent == null) return;
        // A pane whose window has been pushed into another parent is left alone here.
        if (pane.mw != null && pane.mw.pushParent != null) return;
        //
        boolean visible = (!pane.hidden) && (pane.getTabManager() == null || pane.getTabManager().isVisibleTab(pane));

        pane.panelComponent.setVisible(visible);
        if (visible) pane.panelComponent.setBounds(pane.x, pane.y, pane.w, pane.h);
    }


    private void hitPane(int pn) {
        hitPane(pn, false);
    }

    /**
     * Negative indices come from the push/pop zone and pop the pane out, zoomed only with
     * AdvPushPopX; positive ones bring a tab to the front, or just redraw for untabbed panes.
     */
    private void hitPane(int pn, boolean zoom) {
        if (pn < 0) {
            //undock pane
            Pane pane = this.pane[-pn];
            if (pane != null && pane.panelComponent != null)
                pane.panelComponent.setVisible(true);
            if (pane != null && pane.mw != null && pane.mw.status != -3)
                pane.mw.pop(-1, zoom && ((options & ADVPUSHPOPX) != 0));
        } else {
            Pane pane = this.pane[pn];

            if (pane.getTabManager() != null)
                pane.makeVisibleTab();
            else {
                resize(); //refresh to be sure representation of the active pane(tab) is correct
                refresh();
            }
        }
    }

    private void updateTabs() {
        resize(); //refresh to be sure representation of the active pane(tab) is correct
        refresh();
    }

    /**
     * Maps the pointer within the slider to a widget index: y2 592 and vScroll 200 give y1 392, so
     * y 492 with 40 widgets hides widgets 1 to 20.
     */
    private void movScroll(int my) {
        final int y2 = line[1].y2 - 2 * sbw;
        final int y1 = y2 - vScroll;
        final int is = (int) ((double) (my - y1) / (y2 - y1) * nwidget);
        if (setScroll(is)) layout();
    }

    /**
     * Returns whether the value changed, so movScroll lays out only on a change.
     */
    private boolean setScroll(int is) {
        if (is == iScroll) return false;
        iScroll = is;
        return true;
    }

    /**
     * Sets a line's direction, fixed position, relative position and references; the pixel extents
     * set here are provisional, since resize recomputes them through fixLine.
     */
    private void setLine(int ln, int dir, int fp, float x, float y, int ref1, int ref2) {
        this.line[ln].dir = dir;
        this.line[ln].fp = fp;
        this.line[ln].rx = x;
        this.line[ln].ry = y;
        this.line[ln].ref1 = ref1;
        this.line[ln].ref2 = ref2;

        if (dir == VLINE) {
            this.line[ln].y1 = 0;
            this.line[ln].y2 = MW != null ? MW.pos.h : 0;
            this.line[ln].x1 = getix(x);
            this.line[ln].x2 = getix(x);
        } else {
            this.line[ln].x1 = 0;
            this.line[ln].x2 = MW != null ? MW.pos.w : 0;
            this.line[ln].y1 = getiy(y);
            this.line[ln].y2 = getix(y);
        }
    }


    /**
     * Deletes the given line by looking up its index.
     */
    private void delLine(Line line) {
        for (int i = 1; i <= nline; i++) {
            if (line == this.line[i]) delLine(i);
        }
    }

    /**
     * Removes a line and shifts later ones down; references above the removed index keep pointing
     * at the same line, and a reference to the removed line moves to the one before it.
     */
    private int delLine(int ln) {
        for (int j = HLINE + 3; j <= nline; j++) {
            if (line[j].ref1 >= ln) line[j].ref1--;
            if (line[j].ref2 >= ln) line[j].ref2--;
        }
        // Shift all the guys down, spaces are not allowed
        for (int i = ln; i < nline; i++)
            line[i] = line[i + 1];
        nline--;
        resize();
        refresh();
        return 0;
    }

    //
    // Compute physical position of a line
    //
    private void fixLine(int ln) {
        Line line = this.line[ln];
        if (ln <= 4) {
            int lo, hi;
            // A border that is off keeps a 10 pixel strip so its tab can still be clicked to turn
            // it back on.
            if ((borders & 1 << (ln - 1)) == 0) {
                lo = 0;
                hi = 10;
            } else if (line.fp == 0) {
                hi = 0;
                lo = 0;
            } else {
                lo = line.fp - sbw - bw;
                hi = line.fp + bw;
            }
            if (ln == 1) {
                // HideControls collapses the left border so the control column takes no width.
                if (is(HIDECONTROLS)) {
                    hi = 0;
                    lo = 0;
                }
                line.x1 = lo;
                line.x2 = hi;
                if ((borders & BORD_TOPLEFT) != 0) line.y1 = this.line[3].y2;
                else line.y1 = 0;
                if ((borders & BORD_BOTTOMLEFT) != 0) line.y2 = this.line[4].y1;
                else line.y2 = MW.pos.h;
            }
            if (ln == 2) {
                line.x1 = MW.pos.w - hi;
                line.x2 = MW.pos.w - lo;
                if ((borders & BORD_TOPRIGHT) != 0) line.y1 = this.line[3].y2;
                else line.y1 = 0;
                if ((borders & BORD_BOTTOMRIGHT) != 0) line.y2 = this.line[4].y1;
                else line.y2 = MW.pos.h;
            }
            if (ln == 3) {
                line.y1 = lo;
                line.y2 = hi;
                if ((borders & BORD_TOPLEFT) != 0) line.x1 = 0;
                else line.x1 = this.line[1].x2;
                if ((borders & BORD_TOPRIGHT) != 0) line.x2 = MW.pos.w;
                else line.x2 = this.line[2].x1;
            }
            if (ln == 4) {
                line.y1 = MW.pos.h - hi;
                line.y2 = MW.pos.h - lo;
                if ((borders & BORD_BOTTOMLEFT) != 0) line.x1 = 0;
                else line.x1 = this.line[1].x2;
                if ((borders & BORD_BOTTOMRIGHT) != 0) line.x2 = MW.pos.w;
                else line.x2 = this.line[2].x1;
            }
        } else if (line.dir == HLINE) {
            line.x1 = getix(this.line[line.ref1].rx) + bw;
            line.x2 = getix(this.line[line.ref2].rx) - bw;
            line.y1 = getiy(line.ry) - bw;
            line.y2 = getiy(line.ry) + bw;
        } else if (line.dir == VLINE) {
            line.y1 = getiy(this.line[line.ref1].ry) + bw;
            line.y2 = getiy(this.line[line.ref2].ry) - bw;
            line.x1 = getix(line.rx) - bw;
            line.x2 = getix(line.rx) + bw;
        }
    }

    //
    // Move a line to a new physical position
    //
    private void movLine(int ln, int px, int py) {
        if (is(LOCKSETUP)) return;
        Line line = this.line[ln];
        int x = Math.max(0, Math.min(MW.pos.w, px));
        int y = Math.max(0, Math.min(MW.pos.h, py));
        if (ln == 1) line.fp = x;
        else if (ln == 2) line.fp = MW.pos.w - x;
        else if (ln == 3) line.fp = y;
        else if (ln == 4) line.fp = MW.pos.h - y;
        else if (line.dir == HLINE) {
            line.ry = getry(y);
            // An interior line with a fixed position follows the pointer in pixels too.
            if (line.fp != 0) line.fp = y;
        } else if (line.dir == VLINE) {
            line.rx = getrx(x);
            if (line.fp != 0) line.fp = x;
        }
        // Moving a border turns it on
        if (ln >= 1 && ln <= 4) borders |= 1 << (ln - 1);
        // Moving the left border while compressed first lays out twice with compression off, which
        // resets curCompress to 0, then turns compression back on so widgets recompress to the new
        // width.
        if (ln == 1 && curCompress != 0) {
            options &= ~COMPRESS;
            resize();
            refresh();
            resize();
            refresh();
            options |= COMPRESS;
        }
        resize();
        refresh();
    }

    //
    // Find the line under a point, -1 for the scroll slider, 0 for none
    //
    private int selLine(int px, int py) {
        for (int ln = 1; ln <= nline; ln++) {
            Line line = this.line[ln];
            if (line != null && px >= line.x1 && px <= line.x2 && py >= line.y1 && py <= line.y2) {
                if (ln == 1 && py > line.y2 - 16 - vScroll) return -1;
                // Outside modify mode LockSetup excludes interior lines, and MiniDragZone limits
                // borders 1 and 2 to their top 16 pixels, 3 and 4 to their left 16 and interior
                // lines to 8 pixels around their middle.
                if ((configure > 0 || ln <= 4 || !is(LOCKSETUP))
                        && (configure > 0 || !is(MINIDRAGZONE)
                        || (ln != 1 && ln != 2 || py <= line.y1 + 16)
                        && (ln != 3 && ln != 4 || px <= line.x1 + 16)
                        && (ln <= 4 || line.dir != HLINE || Math.abs(px - (line.x1 + line.x2) / 2) <= 8)
                        && (ln <= 4 || line.dir != VLINE || Math.abs(py - (line.y1 + line.y2) / 2) <= 8)))
                    return ln;
            }
        }
        return 0;
    }

    //
    // Find the pane under a point, negative when on its push/pop zone
    //
    private int selPane(int px, int py) {
        // Returns pn for a hit on a pane or its tab, -pn for its push/pop zone, 0 for none.
        for (int pn = 1; pn <= npane; pn++) {
            Pane pane = this.pane[pn];
            if (pane != null) {
                int hit = pane.clickHit(px, py);
                if (hit != 0) return pn * hit;
            }
        }
        return 0;
    }

    //
    // Position and show or hide a widget
    //
    private void fixWidget(int index, int mode) {
        GWidget widget = this.widget[index];
        GLabel group = widget.pGroup;
        boolean isLabel = widget instanceof GLabel;
        boolean show = widget.isShow() && (group == null || group.isShow());
        if (headless) {
            widget.display(-1);
            return;
        }
        // Take over a position the user dragged the widget to
        if (widget.rMoved && !is(LOCKCONTROLS)) {
            setPos2RXY(widget);
            if (!isLabel && group != null && !(group.rx > 0.0)) {
                if (widget.rx > 0.0) {
                    widget.pDetach = true;
                    widget.setFlag(32, false);
                } else if (widget.rx < 0.0) {
                    widget.pDetach = false;
                    widget.setFlag(32, true);
                }
            }
            widget.rMoved = false;
        }
        if (group != null) {
            // A group label stays visible unless its group is inactive; attached members need an
            // active group and take the group's column.
            if (isLabel) {
                show &= group.getActive() != -1;
            } else if (!widget.pDetach) {
                show &= group.getActive() > 0;
                widget.rx = group.rx;
            }
        }
        // A left column widget whose width differs from the column is reset to that width without
        // compression.
        if (widget.rx < 0.0 && widget.pos.w != line[1].x1) {
            widget.setCompression(0);
            widget.setBounds(0, widget.pos.y, line[1].x1, widget.pos.h);
        }
        // Widgets scrolled past are hidden before any placement.
        if (index <= iScroll) show = false;
        if (!show && mode > 0) {
            widget.display(-1);
            return;
        }
        // A widget in a border area is shown only while that border is on.
        if (widget.rx < 0.0) show = (borders & BORD_LEFT) != 0;
        else if (widget.rx > 1.0) show = (borders & BORD_RIGHT) != 0;
        else if (widget.ry < 0.0) show = (borders & BORD_TOP) != 0;
        else if (widget.ry > 1.0) show = (borders & BORD_BOTTOM) != 0;
        if (!show && mode > 0) {
            widget.display(-1);
            return;
        }
        // Members of a group in the central box stack under the previous placed widget and take
        // its width.
        if (group != null && group != widget && group.rx > 0.0 && group.rx < 1.0 && !widget.pDetach) {
            // Stack below the previous widget of the group
            int x = this.widget[lastWidgetIdx].pos.x;
            int y = this.widget[lastWidgetIdx].pos.y + this.widget[lastWidgetIdx].pos.h;
            int w = this.widget[lastWidgetIdx].pos.w;
            int h = widget.pos.h;
            widget.fixWidth(w);
            widget.setBounds(x, y, w, h);
            lastWidgetIdx = index;
        } else if (widget.rx < 0.0) {
            int x = 0;
            int y = bbox[1].y;
            int w = line[1].x1;
            widget.fixWidth(w);
            // While a compression step is pending this event filter bit is set on each left widget
            // and cleared again afterwards.
            if (needCompress != 0) widget.eventFilter |= 0x10;
            else widget.eventFilter &= ~0x10;
            widget.setCompression(curCompress);
            int h = widget.pos.h;
            if (lastLeftIdx > 0) y = this.widget[lastLeftIdx].pos.y + this.widget[lastLeftIdx].pos.h;
            widget.setBounds(x, y, w, h);
            // The widget shows only if it ends above the column bottom; when the bottom-left
            // corner belongs to the bottom border it must fit completely, otherwise only its first
            // 5 pixels.
            if ((borders & BORD_BOTTOMLEFT) != 0) show = y + h < ybott;
            else show = y + 5 < ybott;
            // Once a compression step has settled, visible widgets redraw at their new size.
            if (show && needCompress == 0 && prevCompress != 0) widget.refresh();
            yleft = y + h;
            nleft++;
            lastLeftIdx = index;
            if (isLabel && group.getActive() == 1) lastOpenedGLabel = group;
            if (isLabel && group.getActive() == 3) lastCollapsableGLabel = group;
        } else if (widget.rx > 1.0) {
            int x = line[2].x2;
            int y = bbox[2].y;
            int w = MW.pos.w - line[2].x2;
            int h = widget.pos.h;
            if (lastRightIdx > 0) y = this.widget[lastRightIdx].pos.y + this.widget[lastRightIdx].pos.h;
            widget.fixWidth(w);
            widget.setBounds(x, y, w, h);
            // Right column widgets show only while they fit completely inside the right box.
            show = y + h < bbox[2].y + bbox[2].h;
            lastRightIdx = index;
        } else {
            // Anything else is placed from its relative position in the central box.
            setRXY2Pos(widget);
            widget.setBounds(widget.pos);
            if (isLabel) lastWidgetIdx = index;
        }
        if (mode >= 0) {
            if (show) widget.display(1);
            else widget.display(-1);
        }
    }

    //
    // Set the center box and the four border boxes
    //
    private void setBorderBoxes() {
        int cx1 = line[1].x2;
        int cx2 = line[2].x1;
        int cy1 = line[3].y2;
        int cy2 = line[4].y1;
        bbox[0].setBounds(cx1, cy1, cx2 - cx1, cy2 - cy1);

        // Left
        int lx = 0;
        int lx2 = line[1].x2;
        int ly = 0;
        if ((borders & BORD_TOPLEFT) != 0) ly = line[3].y2;
        int ly2 = MW.pos.h;
        if ((borders & BORD_BOTTOMLEFT) != 0) ly2 = line[4].y1;
        bbox[1].setBounds(lx, ly, lx2 - lx, ly2 - ly);

        // Right
        int rx = line[2].x1;
        int rx2 = MW.pos.w;
        int ry = 0;
        if ((borders & BORD_TOPRIGHT) != 0) ry = line[3].y2;
        int ry2 = MW.pos.h;
        if ((borders & BORD_BOTTOMRIGHT) != 0) ry2 = line[4].y1;
        bbox[2].setBounds(rx, ry, rx2 - rx, ry2 - ry);

        // Top
        int tx = 0;
        if ((borders & BORD_TOPLEFT) == 0) tx = line[1].x2;
        int tx2 = MW.pos.w;
        if ((borders & BORD_TOPRIGHT) == 0) tx2 = line[2].x1;
        int ty = 0;
        int ty2 = line[3].y2;
        bbox[3].setBounds(tx, ty, tx2 - tx, ty2 - ty);

        // Bottom
        int bx = 0;
        if ((borders & BORD_BOTTOMLEFT) == 0) bx = line[1].x2;
        int bx2 = MW.pos.w;
        if ((borders & BORD_BOTTOMRIGHT) == 0) bx2 = line[2].x1;
        int by = line[4].y1;
        int by2 = MW.pos.h;
        bbox[4].setBounds(bx, by, bx2 - bx, by2 - by);
    }

    //
    // Convert physical position to relative position, offset by one for border boxes
    //
    private void setPos2RXY(GWidget widget) {
        int cx = widget.pos.x + widget.pos.w / 2;
        int cy = widget.pos.y + widget.pos.h / 2;
        int ib;
        for (ib = 0; ib < 5 && !bbox[ib].within(cx, cy); ib++) ;
        // A centre outside every box is measured against the central box.
        if (ib == 5) ib = 0;
        widget.rx = (double) (cx - bbox[ib].x) / bbox[ib].w;
        widget.ry = (double) (cy - bbox[ib].y) / bbox[ib].h;
        if (ib == 1) widget.rx -= 1.0;
        if (ib == 2) widget.rx += 1.0;
        if (ib == 3) widget.ry -= 1.0;
        if (ib == 4) widget.ry += 1.0;
    }

    //
    // Convert relative position back to physical position
    //
    private void setRXY2Pos(GWidget widget) {
        int ib = 0;
        double rx = widget.rx;
        double ry = widget.ry;
        if (rx < 0.0) {
            ib = 1;
            rx += 1.0;
        } else if (rx > 1.0) {
            ib = 2;
            rx -= 1.0;
        } else if (ry < 0.0) {
            ib = 3;
            ry += 1.0;
        } else if (ry > 1.0) {
            ib = 4;
            ry -= 1.0;
        }
        widget.pos.x = (int) (rx * bbox[ib].w) + bbox[ib].x - widget.pos.w / 2;
        widget.pos.y = (int) (ry * bbox[ib].h) + bbox[ib].y - widget.pos.h / 2;
    }

    /**
     * Returns the /TSETUP table, looking first at the switch, then at the parent results, and
     * finally converting the setup file name; also sets cfgfile.
     */
    private Table configTSetup() {
        Table table = MA.getTable("/TSETUP", null, 32);
        // Finding it in the local results means saveResult writes back there.
        if (M.results.getTable(MA.getS("/TSETUP")) != null) localResult = true;
        if (table == null) {
            try {
                table = M.results.getPrevious().getTable(MA.getS("/TSETUP"));
                if (table != null) parentResult = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String name = MA.getS("/TSETUP", null);
        if (name != null && !name.equals("")) cfgfile = name.toLowerCase();
        else setConfigFileName(TSETUP);
        // Last resort: treat the setup file name as the table source.
        if (table == null) table = Convert.o2t(cfgfile, M);
        return table;
    }

    /**
     * With a macro, starts from its file name and takes its name as title; otherwise resolves
     * cfgfile through the command's area.
     */
    private void setConfigFileName(int mode) {
        if (M.macro != null) {
            cfgfile = M.macro.getFileName();
            titlebar = M.macro.name;
        } else {
            String area = Shell.parseCommand(M, cfgfile).option.toLowerCase();
            cfgfile = Macro.getFileName(M, cfgfile, area);
        }
        // TSETUP swaps the extension, so abc.txt becomes abc.tbl; SETUP appends p and the lower
        // case /SETUP name.
        if (mode == TSETUP) cfgfile = cfgfile.substring(0, cfgfile.lastIndexOf('.')) + ".tbl";
        if (mode == SETUP) cfgfile = cfgfile + "p" + MA.getS("/SETUP").toLowerCase();
    }

    /**
     * Writes the layout as one brace record per line; names ending in .tbl are written as a table
     * instead.
     */
    private void save(String fileName) {
        if (fileName.toLowerCase().endsWith(".tbl")) {
            saveSetupTable(fileName);
            return;
        }
        TextFile tf = new TextFile(M, fileName);
        if (!tf.open(34)) {
            M.info("Could not open setup file: " + tf.getURL());
            return;
        }
        if (MW != null)
            tf.writeln("{TYPE=POS,X=" + MW.pos.x + ",Y=" + MW.pos.y + ",W=" + MW.pos.w + ",H=" + MW.pos.h + "}");
        if (borders != 15)
            tf.writeln("{TYPE=BORDERS,MASK=" + Convert.l2x(borders) + "}");
        for (int i = 1; i <= nline; i++) {
            Line line = this.line[i];
            tf.writeln("{TYPE=LINE,INDEX=" + i + ",DIR=" + line.dir + ",X=" + line.rx + ",Y=" + line.ry + ",I1="
                    + line.ref1 + ",I2=" + line.ref2 + ",FP=" + line.fp + "}");
        }
        for (int i = 1; i <= npane; i++) {
            Pane pane = this.pane[i];
            if (pane != null)
                tf.writeln("{TYPE=PANE,INDEX=" + i + ",NAME=" + pane.name + ",TITLE=" + pane.title + ",TH=" + pane.ts
                        + ",IX1=" + pane.ix1 + ",IX2=" + pane.ix2 + ",IY1=" + pane.iy1 + ",IY2=" + pane.iy2 + "}");
        }
        for (int i = 1; i <= nwidget; i++) {
            GWidget widget = this.widget[i];
            // Only widgets placed away from x 0 that are ungrouped, group labels or detached are
            // saved, since addWidget derives the other members from their group.
            if (widget != null && widget.pos.x != 0
                    && (widget.pGroup == null || widget.pGroup == widget || widget.pDetach))
                tf.writeln("{TYPE=CPOS,NAME=" + widget.label + ",X=" + widget.pos.x + ",Y=" + widget.pos.y + ",W="
                        + widget.pos.w + ",H=" + widget.pos.h + "}");
        }
        M.info("Saved file to: " + tf.getURL());
        tf.close();
    }

    /**
     * Reads the setup records one at a time; a file that cannot be opened leaves the layout
     * unchanged.
     */
    private void load(String fileName) {
        TextFile tf = new TextFile(M, fileName);
        tf.open(33);
        if (!tf.isOpen) {
            M.info("Could not open setup file: " + tf.getURL());
            return;
        }
        String entry;
        while ((entry = tf.readProper()) != null)
            loadSetupLine(new Table(entry));
        tf.close();
        if (logger && line[4].fp == 0) line[4].fp = dlh;
    }

    /**
     * Applies one setup record; PANE and LINE records store data only, and the next resize
     * computes their positions.
     */
    private void loadSetupLine(Table t) {
        String type = t.getS("TYPE");
        String name = t.getS("NAME");
        // A loaded pane named LOGGER stops open from adding another logger pane.
        if (name != null && name.equals("LOGGER")) addNewLoggerPane = false;
        int index = t.getL("INDEX", 0);
        // In mobile mode every pane is put on bounds 1, 2, 3, 4 with title size 10, so panes from
        // one setup share an area and become tabs.
        if (mobile > 0) {
            if (type.equals("PANE"))
                addPane(index, t.getS("NAME"), t.getS("TITLE"), t.getS("ID"), 10, 1, 2, 3, 4, 0);
        } else if (type.equals("PANE")) {
            addPane(index, t.getS("NAME"), t.getS("TITLE"), t.getS("ID"), t.getL("TH"), t.getL("IX1"),
                    t.getL("IX2"), t.getL("IY1"), t.getL("IY2"), t.getL("FLAG", 0));
        } else if (type.equals("GRID")) {
            autoGrid(t);
        } else if (type.equals("LINE")) {
            addLine(index, t.getL("DIR"), t.getF("X"), t.getF("Y"), t.getL("I1"), t.getL("I2"),
                    t.getL("FP"), t.getL("FLAG", 0));
        } else if (type.equals("POS")) {
            int x = t.getL("X");
            int y = t.getL("Y");
            int w = t.getL("W");
            int h = t.getL("H");
            if (!headless) {
                // Keep the window on the screen
                Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                        .getDefaultConfiguration().getBounds();
                int xmax = screen.x + screen.width;
                int ymax = screen.y + screen.height;
                if (w > xmax) w = xmax;
                if (h > ymax) h = ymax;
                if (x + w > xmax) x = xmax - w;
                if (y + h > ymax) y = ymax - h;
                MW.setBounds(x, y, w, h);
            }
        } else if (type.equals("CPOS")) {
            MBox box = new MBox(t.getL("X"), t.getL("Y"), t.getL("W"), t.getL("H"));
            cpos.put(name, box);
        } else if (type.equals("BORDERS")) {
            borders = t.getL("MASK");
        } else {
            M.warning("Unknown table type " + type + " in setup file");
        }
    }

    /**
     * Applies each entry of a setup table as a record, then gives the bottom border its logger
     * height if needed.
     */
    public void setSetupTable(Table table) {
        Table.Iterator iter = table.iterator();
        while (iter.hasNext())
            loadSetupLine(table.getTable(iter.next().toString(), true));
        if (logger && line[4].fp == 0) line[4].fp = dlh;
    }

    /**
     * Builds the same records as save, keyed by type and index; panes start from slot 0 here.
     */
    public Table getSetupTable() {
        Table table = new Table();
        if (MW != null)
            table.put("POS", "{TYPE=POS,X=" + MW.pos.x + ",Y=" + MW.pos.y + ",W=" + MW.pos.w + ",H=" + MW.pos.h + "}");
        if (borders != 15)
            table.put("BORDERS", "{TYPE=BORDERS,MASK=" + Convert.l2x(borders) + "}");
        for (int i = 1; i <= nline; i++) {
            Line line = this.line[i];
            table.put("LINE_" + i,
                    "{TYPE=LINE,INDEX=" + i + ",DIR=" + line.dir + ",X=" + line.rx + ",Y=" + line.ry + ",I1=" + line.ref1
                    + ",I2=" + line.ref2 + ",FP=" + line.fp + "}");
        }
        for (int i = 0; i <= npane; i++) {
            Pane pane = this.pane[i];
            if (pane != null)
                table.put("PANE_" + i,
                        "{TYPE=PANE,INDEX=" + i + ",NAME=" + pane.name + ",TITLE=" + pane.title + ",TH=" + pane.ts
                        + ",IX1=" + pane.ix1 + ",IX2=" + pane.ix2 + ",IY1=" + pane.iy1 + ",IY2=" + pane.iy2 + "}");
        }
        for (int i = 1; i <= nwidget; i++) {
            GWidget widget = this.widget[i];
            if (widget != null && widget.pos.x != 0
                    && (widget.pGroup == null || widget.pGroup == widget || widget.pDetach))
                table.put("WIDGET_" + i,
                        "{TYPE=CPOS,NAME=" + widget.label + ",X=" + widget.pos.x + ",Y=" + widget.pos.y + ",W="
                        + widget.pos.w + ",H=" + widget.pos.h + "}");
        }
        return table;
    }

    /**
     * Stores the setup table in the parent results when it came from there or from neither place,
     * and in the local results when it came from there.
     */
    public void saveResult(String name) {
        String where = "";
        if (parentResult || !parentResult && !localResult) {
            M.results.getPrevious().put(name.toUpperCase(), getSetupTable());
            where = "parent";
        }
        if (localResult) {
            M.results.put(name.toUpperCase(), getSetupTable());
            where = "local";
        }
        M.info("Saved result " + name + " to " + where + " results table.");
    }

    /**
     * Writes the setup table as a text table file.
     */
    public void saveSetupTable(String fileName) {
        TextFile tf = new TextFile(M, fileName);
        tf.open(8194);
        Table.toTextFile(tf, getSetupTable(), "");
        tf.close();
        M.info("Saved setup table to: " + tf.getURL());
    }

    //
    // Build a regular grid of lines and panes
    //
    private void autoGrid(Table t) {
        int nx = t.getL("NX", 4);
        int ny = t.getL("NY", 4);
        int nx2 = t.getL("NX2", nx);
        String name = t.getS("NAME", "GP");
        String title = t.getS("TITLE", "Pane");
        int th = t.getL("TH", 10);
        String fill = t.getS("FILL", "LRTB");
        nline = 4;
        // With equal rows, vertical lines come first (indices 5 to 3 + nx) and run full height;
        // horizontal lines follow and run full width.
        if (nx2 == nx) {
            for (int i = 1; i < nx; i++) addLine(-1, VLINE, (float) i / nx, 0.5f, 3, 4, 0, 0);
            for (int i = 1; i < ny; i++) addLine(-1, HLINE, 0.5f, (float) i / ny, 1, 2, 0, 0);
        } else {
            for (int i = 1; i < ny; i++) addLine(-1, HLINE, 0.5f, (float) i / ny, 1, 2, 0, 0);
            for (int i = 1; i < nx; i++) addLine(-1, VLINE, (float) i / nx, 0.5f, 3, 3 + ny, 0, 0);
            for (int i = 1; i < nx2; i++) addLine(-1, VLINE, (float) i / nx2, 0.5f, 3 + ny, 4, 0, 0);
        }
        int pn = 0;
        if (mobile == 0) {
            if (nx2 != nx) {
                // Last row has its own column count
                for (int iy = 1; iy <= ny; iy++) {
                    int iy1 = 3;
                    if (iy > 1) iy1 = 4 + iy - 1;
                    int iy2 = 4;
                    if (iy < ny) iy2 = 4 + iy;
                    int ncol = iy == ny ? nx2 : nx;
                    for (int ix = 1; ix <= ncol; ix++) {
                        int ix1 = 1;
                        // Example: nx 2, ny 2, nx2 3: the last row's second cell gets ix1 = 4 + 1
                        // + 1 + 1 = 7 and ix2 = 8, the two lower vertical lines.
                        if (ix > 1) ix1 = 4 + ny - 1 + ix - 1 + (iy == ny ? nx - 1 : 0);
                        int ix2 = 2;
                        if (ix < ncol) ix2 = 4 + ny - 1 + ix + (iy == ny ? nx - 1 : 0);
                        pn++;
                        addPane(pn, name + pn, title + pn, id + pn, th, ix1, ix2, iy1, iy2, 0);
                    }
                }
            } else if (fill.equals("TBLR")) {
                for (int ix = 1; ix <= nx; ix++) {
                    int ix1 = 1;
                    if (ix > 1) ix1 = 4 + ix - 1;
                    int ix2 = 2;
                    if (ix < nx) ix2 = 4 + ix;
                    for (int iy = 1; iy <= ny; iy++) {
                        int iy1 = 3;
                        if (iy > 1) iy1 = 4 + nx - 1 + iy - 1;
                        int iy2 = 4;
                        if (iy < ny) iy2 = 4 + nx - 1 + iy;
                        pn++;
                        addPane(pn, name + pn, title + pn, id + pn, th, ix1, ix2, iy1, iy2, 0);
                    }
                }
            } else if (fill.equals("LRTB")) {
                for (int iy = 1; iy <= ny; iy++) {
                    int iy1 = 3;
                    // Example: nx 3, ny 2: the cell at column 2, row 2 gets ix1 5, ix2 6 and iy1 =
                    // 4 + 2 + 1 = 7, the one horizontal line.
                    if (iy > 1) iy1 = 4 + nx - 1 + iy - 1;
                    int iy2 = 4;
                    if (iy < ny) iy2 = 4 + nx - 1 + iy;
                    for (int ix = 1; ix <= nx; ix++) {
                        int ix1 = 1;
                        if (ix > 1) ix1 = 4 + ix - 1;
                        int ix2 = 2;
                        if (ix < nx) ix2 = 4 + ix;
                        pn++;
                        addPane(pn, name + pn, title + pn, id + pn, th, ix1, ix2, iy1, iy2, 0);
                    }
                }
            }
        }
        gnx = nx;
        gny = ny;
    }

    // Mark the last widget of each group
    private void updateLastWidget() {
        for (int i = 1; i <= nwidget; i++) {
            GWidget widget = this.widget[i];
            if (widget != null && widget.pGroup != null && (i == nwidget || this.widget[i + 1] instanceof GLabel)) {
                widget.pGroup.lastWidget = widget;
                widget.refresh();
            }
        }
    }

    /**
     * Registers a widget, places it in the widget array next to its group and attaches it to the
     * window; returns the widget, or null when widgets are hidden.
     */
    public Object addWidget(GWidget widget) {
        if (widget == null) return null;
        if (isHideWidgets()) return null;
        // The first widget registered under a label keeps the control entry.
        if (!cntrls.containsKey(widget.label)) cntrls.put(widget.label, widget);
        // A GLabel starts a new group that following widgets join.
        if (widget instanceof GLabel) this.curGLabel = (GLabel) widget;
        GLabel group = this.curGLabel;
        int index = ++nwidget;
        // A widget naming a group is inserted after the run of members of that group, and the
        // first member found becomes its group label.
        if (widget.group != null) {
            // Insert after the other members of the named group
            for (index = 1; index < nwidget
                    && (this.widget[index].group == null || !this.widget[index].group.equals(widget.group)); index++) ;
            group = (GLabel) this.widget[index];
            for (; index < nwidget && this.widget[index].group.equals(widget.group); index++) ;
            for (int i = nwidget; i > index; i--)
                this.widget[i] = this.widget[i - 1];
        }
        if (group != null) {
            widget.pGroup = group;
            widget.setGroup(group.label);
        }
        this.widget[index] = widget;
        if (!this.widget[index].hasLocalTheme()) widget.setTheme(theme);
        widget.setFlag(32, inline);
        widget.setWidgetPanel(this);
        MBox box = (MBox) cpos.get(widget.label);
        // A saved CPOS box wins; members of left column groups restored this way are marked
        // detached.
        if (box != null) {
            widget.pos.setBounds(box);
            setPos2RXY(widget);
            if (group != null && group.rx < 0.0) widget.pDetach = true;
        } else if (group != null && widget != group) {
            widget.rx = group.rx;
        } else {
            // Ungrouped widgets start in the left column.
            widget.rx = -1.0;
        }
        widget.parent = widget.MW = MW;
        if (headless) return widget;
        widget.resize(1);
        // Mode -1 sizes and positions the widget without showing or hiding it.
        fixWidget(index, -1);
        MW.addOn(widget.panel);
        if (widget instanceof GPanel) panes.put(widget.label, widget);
        return widget;
    }

    /**
     * Only flags a layout; the next process call performs it.
     */
    public void layoutWidget(GWidget widget) {
        needLayout = true;
    }

    /**
     * Accepts Command objects in mode 1 and the two remote types in mode 2; everything else is
     * rejected.
     */
    public boolean accept(Object obj) {
        boolean isRmif = obj instanceof rmif;
        boolean isRemote = obj instanceof Rmif.Remote;
        boolean isCommand = obj instanceof Command;
        if (filterMode == 1 && isCommand) return true;
        if (filterMode == 2 && isRmif) return true;
        if (filterMode == 2 && isRemote) return true;
        return false;
    }

    ///////////////////////////////////////
    ///////////////////////////////////////
    public class Line implements MessageHandler {
        float rx, ry;   // Relative position in box
        int ref1, ref2;  // Index of reference lines, box
        int x1, x2, y1, y2, w, dir; // VLINE or HLINE

        /**
         * Border lines use fp as their distance in pixels from their window edge; 0 there means no
         * width.
         */
        int fp = 0;   // 0% is relative between reference lines, nz is fixed physical position
        int flags = 0;

        /**
         * Handles the line's configure menu and returns 1; FIX pins fp to the current centre pixel
         * and UNFIX clears it.
         */
        public int processMessage(Message msg) {
            if (msg.name.equals("CFG.LINE")) {
                String s = msg.getS();
                if (s.equals("DELETE"))
                    delLine(this);
                else if (s.equals("FIX")) {
                    if (this.dir == VLINE) fp = (this.x1 + this.x2) / 2;
                    else fp = (this.y1 + this.y2) / 2;
                } else if (s.equals("UNFIX"))
                    fp = 0;
            }
            return 1;
        }
    }

    //////////////////////////////////
    //////////////////////////////////
    public class Pane implements MessageHandler {
        private final panel pan;
        public String name;
        public String title;
        public String tag;
        public MWindow MW, mw;
        public Container panelComponent;
        /**
         * The defaults bound the central box; setting ix2 to VLINE or one of the other border
         * indices puts the pane in that border area.
         */
        public int ix1 = VLINE, ix2 = VLINE + 1;
        public int iy1 = HLINE + 1, iy2 = HLINE + 2;
        public int x, y, w, h;
        /**
         * Title height; 0 means no title band.
         */
        public int ts = 0;
        public int flags = 0;
        public boolean hidden = false;
        public TabManager tabManager = null;
        /**
         * Full box including the title band, set by paint and used by refresh and clickHit.
         */
        public MBox pos = new MBox();

        @Deprecated
        public Pane(MWindow MW) {
            this.MW = MW;
            pan = null;
        }

        Pane(panel pan, String title) {
            this(pan);
            this.title = title;
        }

        Pane(panel pan) {
            this.pan = pan;
            this.MW = this.pan.MW;
        }

        private void setTabManager(TabManager tabManager) {
            this.tabManager = tabManager;
            tabManager.addTab(this);
        }

        private TabManager getTabManager() {
            return this.tabManager;
        }

        public boolean isInTab() {
            return getTabManager() != null;
        }

        public boolean isVisibleTab() {
            return isInTab() && getTabManager().isVisibleTab(this);
        }

        /**
         * Makes this pane the front tab and redoes the layout; untabbed or already front panes are
         * left alone.
         */
        public void makeVisibleTab() {
            if (isInTab() && !isVisibleTab()) {
                getTabManager().setVisibleTab(this);
                updateTabs();
            }
        }

        public void makeNonVisibleTab() {
            Shell.warning("Pane.makeNonVisibleTab() does not work for all pane types.");
            if (isInTab() && isVisibleTab()) {
                getTabManager().setNonVisibleTab(this);
                updateTabs();
            }
        }

        public void setTitle(String title) {
            this.title = title;
            refresh();
        }

        public void setTS(int ts) {
            // Mobile panes keep their title size.
            if (mobile == 0) this.ts = ts; //do not set title size for mobile
            refresh();
        }

        public void setTheme(String name) {
            if (mw != null) {
                mw.setTheme(name);
            }
        }

        public void setTheme(Object name) {
            if (mw != null) {
                mw.setTheme(name);
            }
        }

        /**
         * Keeps the window so later push/pop calls can reach it, then shows its panel.
         */
        public void add(MWindow mw2) {
            this.mw = mw2;
            this.add(this.mw.panel);
        }

        /**
         * Places the component at the pane's current box and shows it unless the pane is hidden.
         */
        public void add(Container panel) {
            this.panelComponent = panel;
            if (panel != null) {
                this.panelComponent.setBounds(this.x, this.y, this.w, this.h);
                MW.addOn(panel, -1);// Add without display
                this.panelComponent.setVisible(!this.hidden);
            }
        }

        public void remove(Component panel) {
            if (MW != null && MW.panel != null) MW.panel.remove(panel);
            pan.refresh();
        }

        public void refresh() {
            MW.refresh(pos);
        }

        /**
         * Draws the title tab and, for an empty pane, a placeholder outline with its name.
         */
        public void paint() {

            int bx = this.x, bw1 = this.w, bh = this.ts;
            int by = this.y, bh1 = this.h;
            // Example: a title size of 12 moves the box up 18 pixels and makes it 18 pixels
            // taller.
            if (bh > 0) {
                by -= 3 * bh / 2;
                bh1 += 3 * bh / 2;
            }
            pos.setBounds(bx, by, bw1, bh1);

            // Print title centered in tabs
            if (this.tabManager != null) {
                // Tabs share the width: 600 pixels with 3 tabs gives each 200, and the tab at
                // index 2 starts 400 pixels in.
                int tabs = this.tabManager.getTabCount();
                // Calculate relative tab location
                bw1 /= tabs;
                bx += bw1 * this.tabManager.getTabIndex(this);
            }

            // Title box and title
            if (bh > 0 && !hidden) {
                int adj = 8;
                if (tabManager != null && !tabManager.isVisibleTab(this)) adj = 16;
                this.MW.shadowbox(bx, by, bw1, 3 * bh / 2, is(PUSHPOPX) ? -7 : -5);
                this.MW.drawString(tag != null ? tag : this.title, bx + bw1 / 2, this.y - 4, bh, 1 | adj);
            }

            if (panelComponent == null) {
                this.MW.g.drawRect(bx + 2, this.y + 2, bw1 - 4, this.h - 4);
                this.MW.drawString(name, bx + bw1 / 2, this.y + this.h / 2, 12, 0);
            }
        }

        /**
         * Returns 0 for a miss, -1 for the right 15 pixels of the tab when PushPopX is on, else
         * +1.
         */
        private int clickHit(int px, int py) {
            int bx = this.pos.x, rw = this.pos.w, bh = 3 * this.ts / 2;

            if (this.tabManager != null) {
                int nt = this.tabManager.getTabCount();
                rw /= nt;
                bx += rw * this.tabManager.getTabIndex(this);
            }
            if (px < bx || px > (bx + rw) || py < (this.y - bh) || py > (this.y + this.h)) return 0;
            if (is(PUSHPOPX) && px > bx + rw - 15) return -1;
            else return +1;
        }

        /**
         * FRONT brings the pane forward like a click; POP shows the component and pops the window
         * out; PUSH puts it back.
         */
        public void setDisplay(String key) {
            if (key.equals("FRONT")) {
                hitPane(myIndex());
            } else if (key.equals("POP")) {
                panelComponent.setVisible(true);
                mw.pop(1);
            } else if (key.equals("PUSH")) {
                mw.pop(0);
            }

        }

        private int myIndex() {
            for (int pn = 1; pn <= npane; pn++) {
                if (pane[pn] == this) return pn;
            }
            return 0;
        }

        /**
         * Handles the pane's configure menu and the prompt replies it starts.
         */
        public int processMessage(Message msg) {
            String txt;
            if (msg.name.equals("CFG.PANE")) {
                txt = msg.getS();
                if (txt.equals("TITLETEXT"))
                    new GPrompt(MW, "TitleText", this.title, this.title.length(), 0, this);
                else if (txt.equals("TITLESIZE"))
                    new GMenu(MW, "TitleSize", "0,8,10,12,14,16,20,24", 0, 0, this);
                else if (txt.equals("TITLECOLOR"))
                    new GPrompt(MW, "TitleColor", "ForeGround", 0, this);
                else if (txt.equals("ATTACH"))
                    new GMenu(MW, "Attach", M.registry.table.getKeyList(), 0, 0, this);
                else if (txt.equals("ADDTAB"))
                    addPane(0, cfgx, cfgy);
                else if (txt.equals("DELETE"))
                    delPane(this);
                else
                    M.warning("Unrecognized message " + msg.name + " text " + txt);
                // Any configure item keeps modify mode on.
                configure = 1;
            } else if (msg.name.equals("TITLETEXT")) {
                setTitle(msg.getS());
            } else if (msg.name.equals("TITLESIZE")) {
                this.setTS(Convert.o2l(msg.data));
                // The title size shifts the content box, so the layout is recomputed.
                resize();
            } else if (msg.name.equals("TITLECOLOR")) {
                M.warning("Setting color is TBD");
            } else if (msg.name.equals("ATTACH")) {
                txt = msg.getS();
                attach(txt);
            } else if (msg.name.equals("SUBPANELS")) {
                txt = msg.getS();
                attachSubPanel(txt);
            }
            return 0;
        }

        /**
         * A macro is searched for its panels; any other object is attached directly.
         */
        private void attach(String regName) {
            Object obj = M.registry.get(regName);
            if (obj instanceof Macro)
                getSubPanels((Macro) obj, regName);
            else
                attach(obj, regName);
        }

        /**
         * Takes over the GPrimitive's window, makes this pane its push parent and pushes it in,
         * naming the pane after the registry key.
         */
        private void attach(Object obj, String regName) {
            if (obj instanceof GPrimitive) {
                this.mw = ((GPrimitive) obj).MW;
                mw.pushParent = this;
                mw.pop(0);
                this.name = regName;
            } else
                M.info("Attach Object must be an instanceof GPrimitive: " + regName);
        }

        public void attachSubPanel(String subName) {
            attach(subPanels.get(subName), subPanelName);
        }

        /**
         * Uses a panel registered as PANEL in the macro when there is one; otherwise collects
         * every panel there, attaching a single one at once and offering a menu for several.
         */
        private void getSubPanels(Macro m, String regName) {
            panel subPan = (panel) m.M.registry.get("PANEL");
            if (subPan != null) {// Find panel registered from macro
                attach(subPan, regName);
            } else {
                subPanels = new Table();
                subPanelName = regName;
                Table reg = m.M.registry.table;
                String[] keys = reg.getKeys();
                for (int i = 0; i < keys.length; i++) {
                    Object obj = reg.getO(keys[i]);
                    if (obj instanceof panel) {
                        subPanels.put(keys[i], obj);
                    }
                }
                if (subPanels.getSize() > 0) {
                    if (subPanels.getSize() == 1) {
                        String key = subPanels.getKeys()[0];
                        attach(subPanels.getO(key), subPanelName);
                    } else {
                        new GMenu(MW, "SubPanels", subPanels.getKeyList(), 0, 0, this);
                    }
                }
            }
        }

        public String toString() {
            return "Pane " + name + " x=" + x + " y=" + y + " w=" + w + " h=" + h;
        }


    }// Pane

    ///
    ///
    ///
    //Loading other panel classes
    private void loadPanelClass(String name) {

        // An empty name falls back to the macro's name.
        if (name.trim().length() == 0 && this.M.macro != null)
            name = this.M.macro.name.toLowerCase();

        String pack = "";
        if (this.M.macro != null)
            pack = "nxm." + this.M.macro.option.toLowerCase() + ".mcr.";

        String lower = name.toLowerCase();
        String proper = name.substring(0, 1).toUpperCase() + lower.substring(1);
        // Tried in order; with name MyPanel and macro option ABC the first is nxm.abc.mcr.MyPanel,
        // followed by the lower case and capitalised forms, then the same without package.
        String[] names = {pack + name, pack + lower, pack + proper, name, lower, proper};
        Class cls = null;
        for (int m = 0; m < names.length && cls == null; m++) {
            try {
                cls = Class.forName(names[m]);
            } catch (Exception e) {
                /* ignore */
            }
        }
        if (cls == null) {
            this.M.warning("Unable to load panel class '" + name + "': Class not found.");
        } else {
            try {
                final Macro macroHandler = this.M.macro;
                Object obj = cls.newInstance();
                final WindowAdapter windowListener;

                // Closing the frame sends the macro a WINDOW CLOSING message.
                final Message panelClosingMsg = new Message("WINDOW", 0, "CLOSING", obj, this);
                windowListener = new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        macroHandler.processMessage(panelClosingMsg);
                    }
                };

                //Initialise and load this
                loadDisplays(cls.getDeclaredFields(), obj, true);

                if (obj instanceof Frame) {
                    Frame frame = (Frame) obj;
                    this.container = frame;
                    frame.addWindowListener(windowListener);
                    frame.setVisible(true);
                    // The frame becomes MW's parent; a plain container instead replaces MW's
                    // panel.
                    MW.parent = frame;
                } else if (obj instanceof Container) {
                    this.container = (Container) obj;
                    this.container.setVisible(true);
                    MW.panel = (Container) obj;
                } else {
                    this.M.warning("Class loaded with /JSETUP is a " + Util.getClassName(obj) + ", " +
                            "expected a AWT/Swing container");
                    if (obj instanceof Component)
                        ((Component) obj).setVisible(true);
                }
            } catch (Exception e) {
                this.M.printStackTrace("Unable to load panel class '" + name + "'", e);
            }
        }
    }


    @SuppressWarnings("unchecked")
    private void loadDisplays(Field fields[], final Object obj, boolean isController) throws Exception {

        AccessibleObject.setAccessible(fields, true);
        Macro macroHandler = this.M.macro;
        Object automethod = null;
        panel pan = this;
        //
        final Map<Object, String> widgetNameMap = new HashMap<Object, String>();
        final Map<String, Object> buttonGroups = new HashMap<String, Object>();
        //
        for (int i = 0; i < fields.length; i++) {
            String fieldNameUC = fields[i].getName().toUpperCase();
            Object fieldObj = fields[i].get(obj);
            //
            if (fieldNameUC.equals("PANE0")) {
                if (fieldObj instanceof MidasControls) {
                    ctlPane = (MidasControls) fieldObj;
                    ctlPane.setMWindow(this.MW);
                } else
                    this.M.error("PANE0 must be an instance of MidasControls.");
            } else if (fieldObj instanceof PushPopPanel) {
                PushPopPanel pushPopPanel = (PushPopPanel) fieldObj;
                getPanes().put(fieldNameUC, pushPopPanel.getMidasDisplay());
                //
            } else if (fieldObj instanceof MidasDisplay) {
                ((MidasDisplay) fieldObj).setMWindow(this.MW);
                getPanes().put(fieldNameUC, fieldObj);

            } else if (fieldObj != null && fieldObj.getClass().getName().equals("nxm.sys.libxm.XmDisplay")) {
                if (xmCanvasTbl == null) xmCanvasTbl = new Table();
                // Names must be XS followed by an integer, such as xs3 for /XS=3; process later
                // hands each display its number.
                if (fieldNameUC.toUpperCase().startsWith("XS") && StringUtil.isInteger(fieldNameUC.substring(2))) {
                    xmCanvasTbl.put(fieldNameUC, fieldObj);
                } else
                    this.M.error("Illegal name for an XmCanvas, given '" + fieldNameUC + "'. Must use name in the form xsN " +
                            "where N is the value of /XS=. For example use the name xs3 for /XS=3.");
            } else if (fieldObj instanceof ButtonGroup) {
                buttonGroups.put(fieldNameUC, fieldObj);
            } else if (fieldObj instanceof JPanel) {
                JPanel jp = (JPanel) fieldObj;
                jp.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        if (e.getButton() == MouseEvent.BUTTON2)
                            processMessage("BUTTON", 2, e);
                    }
                });
            } else if (fieldObj instanceof Widget) {
                widgetNameMap.put(fieldObj, fieldNameUC);
            } else if (fieldObj instanceof Component) {
                widgetNameMap.put(fieldObj, fieldNameUC);
            }
        }
        //
        // Wrap widgets
        for (Map.Entry<String, Object> buttonGroup : buttonGroups.entrySet()) {
            String buttonGroupName = buttonGroup.getKey();
            Object buttonGroupObj = buttonGroup.getValue();

            if (buttonGroupObj instanceof ButtonGroup) {
                Enumeration<AbstractButton> buttons = ((ButtonGroup) buttonGroupObj).getElements();
                while (buttons.hasMoreElements()) {
                    AbstractButton radioButton = buttons.nextElement();
                    String buttonName = widgetNameMap.remove(radioButton);
                    cntrls.put(buttonGroupName, new WidgetWrapper(radioButton, macroHandler, buttonGroupName, buttonName, automethod, pan));
                }
            }
        }
        //
        //
        for (Map.Entry<Object, String> widgetEntry : widgetNameMap.entrySet()) {
            Object widgetObj = widgetEntry.getKey();
            String widgetname = widgetEntry.getValue();
            WidgetWrapper wrap;
            if (widgetObj instanceof Widget) {
                wrap = new WidgetWrapper((Widget) widgetObj, macroHandler, widgetname, null, automethod, pan);
            } else// general purpose Swing components
                wrap = new WidgetWrapper((Component) widgetObj, macroHandler, widgetname, null, automethod, pan);
            cntrls.put(widgetname, wrap);
        }
    }

    public MidasControls getMidasControls() {
        return this.ctlPane;
    }

    /**
     * True only for a /JSETUP container without PANE0 controls when /HIDEWIDGET is set.
     */
    private boolean isHideWidgets() {
        return container != null && ctlPane == null && hideWidget;
    }

    public boolean isHeadless() {
        return headless;
    }

    /**
     * Keeps the panes that share one area; list order is tab order and visiblePane indexes the
     * front tab.
     */
    public class TabManager {
        private List<Object> panes = new LinkedList<Object>();
        private int visiblePane = 0;//Default is first tab

        private TabManager() {
        }

        public synchronized void addTab(Pane pane) {
            this.panes.add(pane);
        }

        /**
         * With RotateTabs the chosen tab moves to the front of the list: picking C in [A, B, C]
         * gives [C, A, B] with index 0 in front.
         */
        public synchronized void setVisibleTab(int idx) {
            if (is(ROTATETABS)) {
                Object obj = this.panes.get(idx);
                this.panes.remove(idx);
                this.panes.add(0, obj);
                this.visiblePane = 0;
            } else {
                this.visiblePane = idx;
            }
        }

        public synchronized void setVisibleTab(Pane pane) {
            int idx = getTabIndex(pane);
            setVisibleTab(idx);
        }

        /**
         * With RotateTabs the second tab comes forward; otherwise the next one, wrapping to the
         * first.
         */
        public synchronized void setNonVisibleTab(Pane pane) {
            if (isVisibleTab(pane)) {
                if (is(ROTATETABS))
                    setVisibleTab(1);//Set second active, when first one is not longer visible
                else {
                    int nextIndex = getTabIndex(pane) + 1;
                    if (nextIndex < getTabCount())
                        setVisibleTab(nextIndex);
                    else
                        setVisibleTab(0);//Set first active, when last one is not longer visible
                }
            }
        }

        public synchronized Pane getVisibleTab() {
            return (Pane) this.panes.get(this.visiblePane);
        }

        public synchronized boolean isVisibleTab(Pane pane) {
            return pane == getVisibleTab();
        }

        public synchronized int getTabIndex(Pane pane) {
            return this.panes.indexOf(pane);
        }

        public synchronized int getTabCount() {
            return this.panes.size();
        }
    }

    /// Export Display to mobile
    ///

    private int lbu = 0, lbm = 0, ldp = -1; // Last button up/down and mask

    /**
     * Replays input sent with a request and returns a PNG of the named pane with its widgets, or
     * null.
     */
    public ByteArrayOutputStream handleMobileRequest(String key) {
        int n = key.indexOf('?');
        if (n > 0) {// Try to move mouse
            // The text after ? is parsed as a table: TYPE, X and Y within pane IP, plus B for
            // buttons or K for keys.
            Table t = new Table("{" + key.substring(n + 1) + "}");
            String typ = t.getS("TYPE");
            int x = t.getL("X"), y = t.getL("Y"), pn = t.getL("IP");
            // Get base of pane
            Container c = pn == 0 ? MW.panel : pane[pn].panelComponent;
            // Adds every parent's location to turn pane coordinates into screen coordinates for
            // the Robot.
            while (c != null) {
                x += c.getLocation().x;
                y += c.getLocation().y;
                c = c.getParent();
            }

            if (typ.equals("MOVE"))
                robot.mouseMove(x, y);
            else if (typ.equals("PRESS")) {
                robot.mouseMove(x, y);
                int b = t.getL("B");
                int a = Math.abs(b);
                // B 3 and 2 select those buttons, anything else button 1; a negative B means
                // release.
                int m = a == 3 ? InputEvent.BUTTON3_MASK : a == 2 ? InputEvent.BUTTON2_MASK : InputEvent.BUTTON1_MASK;
                // A different button held from the last request is released first; B 1 then -1
                // presses button 1 and releases it.
                if (m != lbm && lbu > 0) robot.mouseRelease(lbm);
                if (b > 0 || lbu <= 0) robot.mousePress(m);
                if (b < 0) robot.mouseRelease(m);
                lbu = b;
                lbm = m;
            } else if (typ.equals("KEY")) {
                // The first key for a different pane clicks it once to give it focus.
                if (ldp != pn) {
                    // Set focus to this with a dummy click and button up
                    robot.mouseMove(x, y);
                    robot.mousePress(InputEvent.BUTTON3_MASK);
                    robot.mouseRelease(InputEvent.BUTTON3_MASK);
                    ldp = pn;
                }
                String s = t.getS("K");
                while (s.length() > 0) {
                    char ch = s.charAt(0);
                    int ach = ch;
                    // Lower case letters are sent as the upper case key codes, and Enter follows
                    // the text.
                    if (ch >= 'a' && ch <= 'z') ach += 'A' - 'a';
                    robot.keyPress(ach);
                    robot.keyRelease(ach);
                    s = s.substring(1);
                }
                robot.keyPress('\n');
                robot.keyRelease('\n');
            }
            key = key.substring(0, n);
        }
        if (key.startsWith("DisplayPane")) {
            // The character after DisplayPane is read as a single digit, so panes 0 to 9 can be
            // exported.
            int pn = key.charAt(11) - '0';
            Container c = pn == 0 ? MW.panel : pane[pn].panelComponent;
            Rectangle w = c.getBounds();
            int x1 = c.getX();
            int y1 = c.getY();
            int w1 = c.getWidth();
            int h1 = c.getHeight();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                BufferedImage bi = new BufferedImage(w1, h1, BufferedImage.TYPE_INT_RGB);
                Graphics g2d = bi.getGraphics();
                c.paint(g2d);
                // Widget panels whose top left corner lies inside the pane are drawn over the pane
                // image.
                for (int i = 0; i < this.MW.panel.getComponentCount(); i++) {
                    Component cc = this.MW.panel.getComponent(i);
                    if (cc instanceof MPanel) {
                        MPanel m = (MPanel) cc;
                        Rectangle r2 = m.getBounds();
                        if (m.MW instanceof GWidget) {
                            if (w.contains(r2.getX(), r2.getY())) {
                                g2d.translate(((int) r2.getX()) - x1, ((int) r2.getY()) - y1);
                                m.paint(g2d);
                            }
                        }
                    }
                }
                ImageIO.write(bi, "png", out);
                return out;
            } catch (Exception e) {
                M.printStackTrace("Unable to export image: ", e);
            }
        }
        return null;
    }

    /**
     * While a resize cursor is shown the new cursor is saved so it comes back when the pointer
     * leaves the line.
     */
    public void setCursor(String code, double t) {
        if (MW != null) {
            MW.setCursor(code, t);
            if (userCursor != null) userCursor = getCursor();
        } else M.warning("PANEL: Can not set cursor, MW is null");
    }

    public void setAltTitle(String text) {
        altTitle = text;
    }

    /**
     * Updates the frame title only when the alternate title changed since last time.
     */
    private void refreshTitle() {
        if (altTitle == null && currentTitle == null) return;
        if (altTitle != null && currentTitle != null && altTitle.equals(currentTitle)) return;
        currentTitle = altTitle;
        ((Frame) MW.parent).setTitle(currentTitle);
    }

    public void setCursor(String code) {
        if (MW != null) {
            MW.setCursor(code);
            if (userCursor != null) userCursor = getCursor();
        } else M.warning("PANEL: Can not set cursor, MW is null");
    }

    /**
     * Shows a resize cursor over lines, saving the current one first, and restores it when off a
     * line.
     */
    private void setResizeCursor(int dir) {
        if (dir > 0) {
            if (userCursor == null) userCursor = getCursor();
            MW.setCursor(dir == VLINE ? "WResize" : "SResize");
        } else if (userCursor != null) {
            MW.setCursor(userCursor);
            userCursor = null;
        }
    }

    public String getCursor() {
        return (MW != null) ? MW.getCursor() : "Default";
    }

    /**
     * Positive dt repeats, negative fires once and 0 turns the timer off; the timer is armed from
     * now.
     */
    public void setTimer(int timerIndex, double dt) {
        if (timerIndex < 0)
            M.error("Invalid timer index = " + timerIndex);
        else {
            this.timer[timerIndex] = dt;
            this.timerinit[timerIndex] = Time.current();
        }
    }

    public double getTimer(int timerIndex) {
        if (timerIndex < 0 || timerIndex >= nTimers)
            throw new MidasException("Invalid timer index = " + timerIndex);
        else return timer[timerIndex];
    }

    /**
     * Replaces both arrays, so existing timers are cleared.
     */
    public void setTimers(int nTimers) {
        if (nTimers < 0) M.error("Invalid number of timers = " + nTimers);
        else {
            this.nTimers = nTimers;
            if (this.nTimers == 0) {
                this.timer = null;
                this.timerinit = null;
            } else {
                this.timer = new double[this.nTimers];
                this.timerinit = new double[this.nTimers];
            }
        }
    }

    /**
     * Puts a window into a new pane that fills the central box, titled with its index.
     */
    public void addWindow(MWindow MW) {
        int pn = ++npane;
        MW.MW = this.MW;

        if (this.pane[pn] == null)
            addPane(pn, "" + pn, "" + pn, "" + pn, 10,
                    VLINE, VLINE + 1, HLINE + 1, HLINE + 2, 0);
        this.pane[pn].add(MW);
    }

    public void setBorders(String list) {
        setBorders(Parser.mask(bordersList, list, borders));
    }

    public String getBordersString() {
        return Parser.mask2s(bordersList, borders);
    }

    /**
     * Returns the border mask as a double.
     */
    public double getBorders() {
        return borders;
    }

    public void setBorders(int val) {
        borders = val;
        resize();
        refresh();
    }

    /**
     * Flips the given border bits and redoes the full layout.
     */
    public void setToggleBorders(int val) {
        borders ^= val;
        resize();// These need a full reset
        refresh();
    }


    public Table getControls() {

        return cntrls;
    }

    public Table getPanes() {
        return panes;
    }

    /**
     * Copies slots 0 to npane; empty slots stay null.
     */
    public Pane[] getPanesArray() {
        Pane panes[] = new Pane[npane + 1];
        for (int i = 0; i <= npane; i++) panes[i] = pane[i];
        return panes;
    }

    /**
     * Stores pane data only; a negative index appends and an existing slot is reused, and its
     * position is computed on the next resize.
     */
    public void addPane(int pn, String name, String title, String id, int ts, int ix1, int ix2, int iy1, int iy2, int flags) {
        if (pn < 0) pn = npane + 1;
        Pane pane = this.pane[pn];
        if (pane == null) pane = this.pane[pn] = new Pane(this);
        pane.name = name;
        pane.title = title;
        // In mobile mode a pane with all four bounds set shows its index as the title text.
        if (mobile != 0 && ix1 != 0 && ix2 != 0 && iy1 != 0 && iy2 != 0)
            pane.tag = "" + pn;
        pane.ts = ts;
        pane.ix1 = ix1;
        pane.ix2 = ix2;
        pane.iy1 = iy1;
        pane.iy2 = iy2;
        pane.flags = flags;
        this.panes.put(pane.name, pane);
        npane = Math.max(npane, pn);
    }

    /**
     * Stores line data only; a negative index appends and the pixel extents come from the next
     * resize.
     */
    public void addLine(int ln, int dir, float rx, float ry, int ref1, int ref2, int fp, int flags) {
        if (ln < 0) ln = nline + 1;
        Line line = this.line[ln];
        if (line == null) line = new Line();
        line.dir = dir;
        line.rx = rx;
        line.ry = ry;
        line.ref1 = ref1;
        line.ref2 = ref2;
        line.fp = fp;
        line.flags = flags;
        this.line[ln] = line;
        nline = Math.max(nline, ln);

    }
}
