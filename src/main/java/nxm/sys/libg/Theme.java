package nxm.sys.libg;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.SystemColor;

import nxm.sys.inc.Installation;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;

/**
 * The colours used to draw windows and widgets, and the global graphics options.
 * <p>
 * Each Theme instance holds one set of colours. A theme is chosen by name (see {@link #themeList}),
 * built from a Table of THEME_ entries (see {@link #createTheme(Table)}), or copied from another.
 * The static part holds the one global theme shared by default ({@link #global()}) and the global
 * options ({@link #optionsList}), which decide between AWT and Swing panels, the real time plot
 * drawing mode and how a headless system is treated.
 * <p>
 * Colour fields (public, read directly by the drawing code):
 * <pre>
 *   cbg   Background              window background
 *   cfg   Foreground              window foreground (lines, text on the window)
 *   cwbg  WidgetBackground        widget background
 *   cwfg  WidgetForeground        widget text
 *   cwfh  WidgetHighlight         highlighted widget text and active marks
 *   cwti  WidgetTitle             widget titles and prompts
 *   cwts  WidgetTopShade          light edge of a raised box
 *   cwbs  WidgetBottomShade       dark edge of a raised box
 *   cwbh  WidgetBorderHighlight   highlight of etched borders
 *   cwms  WidgetMark              marked (selected) text background, scroll marks
 * </pre>
 */
public class Theme {

  // ---- global options ---------------------------------------------------------------------

  /** Allows graphics on a headless system (see {@link #getHeadlessInitStatus()}) */
  public static final int HEADLESS   = 0x001;
  /** New themes start with inline (flat) drawing */
  public static final int INLINE     = 0x002;
  /** Swing may be used; the window kind (SWINGWINDOWS or SWINGPOPUPS) must also be set */
  public static final int SWING      = 0x004;
  /** Plots draw in real time mode, directly as the data arrives */
  public static final int REALTIME   = 0x008;
  /** Swing is used for every window, whatever the other SWING options say */
  public static final int SWINGALL   = 0x010;
  /** Swing text components clear their background before they paint */
  public static final int OPAQUE     = 0x020;
  /** Swing is used for windows and widgets (with SWING) */
  public static final int SWINGWINDOWS = 0x040;
  /** Swing is used for pop up windows, dialogs and menus (with SWING) */
  public static final int SWINGPOPUPS  = 0x080;
  /** Windows are laid out for a small (mobile) screen */
  public static final int MOBILE     = 0x100;

  /** Names of the global option bits, lowest bit first */
  public static final String optionsList =
      "Headless,Inline,Swing,RealTime,SwingAll,Opaque,SwingWindows,SwingPopups,Mobile";

  /** Names of the predefined themes */
  public static final String themeList = "DeskTop,Default,WoB,GoB,BoW,MnM,Browser,Gear1,Gear2,Gear3,Nak";

  /** Names of the colour components, in the order of {@link #getColor(String)} */
  private static final String[] COMPONENTS = {
    "Background", "Foreground", "WidgetBackground", "WidgetForeground", "WidgetHighlight",
    "WidgetTitle", "WidgetTopShade", "WidgetBottomShade", "WidgetBorderHighlight", "WidgetMark" };

  /** Short (field) names of the colour components, in the same order */
  private static final String[] FIELDS = {
    "CBG", "CFG", "CWBG", "CWFG", "CWFH", "CWTI", "CWTS", "CWBS", "CWBH", "CWMS" };

  // ---- Table keys for createTheme ---------------------------------------------------------
  public static final String THEME_BACKGROUND            = "THEME_BACKGROUND";
  public static final String THEME_FOREGROUND            = "THEME_FOREGROUND";
  public static final String THEME_WIDGETBACKGROUND      = "THEME_WIDGETBACKGROUND";
  public static final String THEME_WIDGETFOREGROUND      = "THEME_WIDGETFOREGROUND";
  public static final String THEME_WIDGETHIGHLIGHT       = "THEME_WIDGETHIGHLIGHT";
  public static final String THEME_WIDGETTITLE           = "THEME_WIDGETTITLE";
  public static final String THEME_WIDGETTOPSHADE        = "THEME_WIDGETTOPSHADE";
  public static final String THEME_WIDGETBOTTOMSHADE     = "THEME_WIDGETBOTTOMSHADE";
  public static final String THEME_WIDGETBORDERHIGHLIGHT = "THEME_WIDGETBORDERHIGHLIGHT";
  public static final String THEME_WIDGETMARK            = "THEME_WIDGETMARK";

  /** Two colours closer than this (see MColor.colorDifference) are taken as hard to tell apart */
  private static final double MIN_DIFFERENCE = 0.15;

  private static int options;
  private static Theme globalTheme;
  private static boolean initialized = false;
  private static int headlessInitStatus = -1;

  // ---- colours ----------------------------------------------------------------------------
  public Color cbg, cfg;
  public Color cwbg, cwfg, cwfh, cwti;
  public Color cwts, cwbs, cwbh, cwms;

  /** name of the theme this one was set from */
  private String name;
  /** flat (inline) drawing of window boxes */
  private boolean inline;

// ------------------------------------------------------------
/**
 * Creates a theme with the Default colours.
 */
  public Theme () {
    // Calls initialize() through getOption(), so the first Theme ever made sets up the global
    // state. While initialize() is building the global theme, this call comes back at once.
    inline = getOption(INLINE);
    setByName("Default");
  }

// ------------------------------------------------------------
/**
 * Makes an independent copy of this theme.
 *@return the copy.
 */
  public Theme copy () {
    // Starts from the Default colours and overwrites every field. The Color objects are shared
    // with the source, which is fine because java.awt.Color is immutable.
    Theme t = new Theme();
    t.name = name;
    t.inline = inline;
    t.cbg = cbg;   t.cfg = cfg;
    t.cwbg = cwbg; t.cwfg = cwfg; t.cwfh = cwfh; t.cwti = cwti;
    t.cwts = cwts; t.cwbs = cwbs; t.cwbh = cwbh; t.cwms = cwms;
    return t;
  }

// ------------------------------------------------------------
/**
 * Sets all colours from a predefined theme. Names are matched without case, abbreviations
 * are not allowed. An unknown name warns and leaves the colours unchanged.
 *@param themeName one of {@link #themeList}.
 */
  public void setByName (String themeName) {
    if (themeName == null) return;
    // Matching ignores case and surrounding blanks, so " wob " selects WoB.
    String n = themeName.trim().toUpperCase();
    if (n.length() == 0) return;
    // The desktop colours come from the window system; without one the Default set is used.
    if (n.equals("DESKTOP") && headlessSystem()) n = "DEFAULT";
    // SystemColor values follow the desktop settings, so these colours can differ from one system
    // to the next.
    if (n.equals("DESKTOP")) {
      setColors(SystemColor.window, SystemColor.windowText, SystemColor.control, SystemColor.controlText,
                SystemColor.textHighlight, SystemColor.activeCaption, SystemColor.controlLtHighlight,
                SystemColor.controlShadow, SystemColor.controlHighlight, SystemColor.textHighlight);
    }
    else if (n.equals("DEFAULT")) setColors(0x000000,0xFFFFFF, 0xC8C8C8,0x000000,0x0000C0,0x000080, 0xFFFFFF,0x808080,0xE8E8E8,0xA8C8FF);
    else if (n.equals("WOB"))     setColors(0x000000,0xFFFFFF, 0x000000,0xFFFFFF,0xFFFF00,0x00FFFF, 0x909090,0x404040,0xB0B0B0,0x404080);
    else if (n.equals("GOB"))     setColors(0x000000,0x00FF00, 0x000000,0x00FF00,0xFFFF00,0x00C000, 0x00A000,0x004000,0x00D000,0x005000);
    else if (n.equals("BOW"))     setColors(0xFFFFFF,0x000000, 0xFFFFFF,0x000000,0x0000FF,0x000080, 0xE0E0E0,0x808080,0xF0F0F0,0xC0D8FF);
    else if (n.equals("MNM"))     setColors(0x202020,0xFFFFFF, 0x303030,0xFFFFFF,0xFF8000,0xFFC040, 0x606060,0x101010,0x808080,0x805000);
    else if (n.equals("BROWSER")) setColors(0xF0F0F0,0x000000, 0xFFFFFF,0x000000,0x0000EE,0x551A8B, 0xD8D8D8,0x909090,0xF4F4F4,0xB4D5FF);
    else if (n.equals("GEAR1"))   setColors(0x303840,0xE0E8F0, 0x9CA8B8,0x101820,0x002080,0x203050, 0xD0D8E4,0x5C6878,0xE4ECF4,0x7888B8);
    else if (n.equals("GEAR2"))   setColors(0x302818,0xF0E8D8, 0xB8A07C,0x201808,0x802000,0x402810, 0xE4D4B8,0x6C5838,0xF0E4CC,0xD8B870);
    else if (n.equals("GEAR3"))   setColors(0x181C20,0xD0D8E0, 0x505A64,0xE8F0F8,0xFFD040,0xA0D0FF, 0x78848E,0x282E34,0x8C98A2,0x304860);
    else if (n.equals("NAK"))     setColors(0xFFFFFF,0x000000, 0xFFFFFF,0x000000,0x000000,0x000000, 0xFFFFFF,0xFFFFFF,0xFFFFFF,0xD0D0D0);
    else {
      // Returns before name is set, so both the colours and the recorded name stay as they were.
      Shell.warning("Unknown theme name " + themeName + ", must be one of " + themeList);
      return;
    }
    name = n;
  }

  /** Sets all colours from RGB values in the order of the colour fields. */
  private void setColors (int bg, int fg, int wbg, int wfg, int wfh, int wti, int wts, int wbs, int wbh, int wms) {
    // Color(int) ignores the top byte, so every predefined colour is opaque: 0xA8C8FF gives red
    // 168, green 200, blue 255.
    setColors(new Color(bg), new Color(fg), new Color(wbg), new Color(wfg), new Color(wfh),
              new Color(wti), new Color(wts), new Color(wbs), new Color(wbh), new Color(wms));
  }

  /** Sets all colours in the order of the colour fields. */
  private void setColors (Color bg, Color fg, Color wbg, Color wfg, Color wfh, Color wti, Color wts, Color wbs, Color wbh, Color wms) {
    cbg = bg;   cfg = fg;
    cwbg = wbg; cwfg = wfg; cwfh = wfh; cwti = wti;
    cwts = wts; cwbs = wbs; cwbh = wbh; cwms = wms;
  }

// ------------------------------------------------------------
/**
 * Changes colours from a Table. Each key names a colour component, either as a THEME_ constant
 * (e.g. THEME_WIDGETBACKGROUND), a component name from {@link #getComponentList()} or a field
 * name (e.g. CWBG), all without case; the value is any colour MColor.getColor understands
 * (a Color, an RGB number, "#RRGGBB", a colour name). The key NAME (or THEME) first sets the
 * colours of a predefined theme, so a table may start from a named theme and change a few.
 * Keys that name no component are warned about and skipped.
 *@param table the colour settings.
 */
  public void createTheme (Table table) {
    if (table == null) return;
    // The first pass applies NAME or THEME before any single component, whatever order the keys
    // come in. The single components then override the named set. If both keys are present, the
    // last one in key order wins.
    String[] keys = table.getKeys();
    for (String key : keys) {
      String k = key.toUpperCase();
      if (k.equals("NAME") || k.equals("THEME")) setByName(String.valueOf(table.get(key)));
    }
    for (String key : keys) {
      String k = key.toUpperCase();
      if (k.equals("NAME") || k.equals("THEME")) continue;
      // Strips the six letter prefix, so THEME_WIDGETMARK is looked up as WIDGETMARK and matches
      // WidgetMark. A bare THEME_ becomes empty and matches nothing.
      int i = componentIndex(k.startsWith("THEME_") ? k.substring(6) : k);
      if (i < 0) {
        Shell.warning("Invalid Theme component " + key + ". Name must be in: " + getComponentList());
        continue;
      }
      // A value MColor cannot turn into a colour is skipped without a warning.
      Color c = MColor.getColor(table.get(key));
      if (c != null) setColor(i, c);
    }
  }

  /** Index of a colour component, by component or field name (without case), or -1. */
  private static int componentIndex (String component) {
    String c = component.trim();
    for (int i = 0; i < COMPONENTS.length; i++) {
      // COMPONENTS and FIELDS share indices, and the switches in setColor and getColor use the
      // same order. All four must change together.
      if (c.equalsIgnoreCase(COMPONENTS[i]) || c.equalsIgnoreCase(FIELDS[i])) return i;
    }
    return -1;
  }

  /** Sets a colour component by index. */
  private void setColor (int i, Color c) {
    switch (i) {
      case 0: cbg = c;  break;
      case 1: cfg = c;  break;
      case 2: cwbg = c; break;
      case 3: cwfg = c; break;
      case 4: cwfh = c; break;
      case 5: cwti = c; break;
      case 6: cwts = c; break;
      case 7: cwbs = c; break;
      case 8: cwbh = c; break;
      // Index 9 lands here. Only componentIndex supplies indices, so values outside 0..9 do not
      // reach this method.
      default: cwms = c; break;
    }
  }

// ------------------------------------------------------------
/**
 * Gets a colour component by name.
 *@param component a name from {@link #getComponentList()} or a field name (e.g. CWFG), without case.
 *@return the colour.
 *@throws IllegalArgumentException if the name is not a colour component.
 */
  public Color getColor (String component) {
    // A null name goes to the default case and throws, like an unknown name.
    int i = (component == null) ? -1 : componentIndex(component);
    switch (i) {
      case 0: return cbg;
      case 1: return cfg;
      case 2: return cwbg;
      case 3: return cwfg;
      case 4: return cwfh;
      case 5: return cwti;
      case 6: return cwts;
      case 7: return cwbs;
      case 8: return cwbh;
      case 9: return cwms;
      default:
        throw new IllegalArgumentException("Invalid Theme component " + component);
    }
  }

// ------------------------------------------------------------
/**
 * Lists the names of the colour components.
 *@return the comma separated names.
 */
  public static String getComponentList () {
    return StringUtil.join(COMPONENTS, ",");
  }

  public Color getBackground () { return cbg; }
  public Color getForeground () { return cfg; }
  public Color getWidgetBackground () { return cwbg; }
  public Color getWidgetForeground () { return cwfg; }
  public Color getWidgetTitle () { return cwti; }
  public Color getWidgetTopShade () { return cwts; }

// ------------------------------------------------------------
/**
 * Sets inline (flat) drawing: raised boxes of windows using this theme are drawn flat.
 *@param inline true for flat drawing.
 */
  public void setInline (boolean inline) {
    this.inline = inline;
  }

  /** Tells if raised boxes are drawn flat, see {@link #setInline(boolean)}. */
  boolean isInline () {
    return inline;
  }

// ------------------------------------------------------------
/**
 * Makes sure text can be read on its background: any text colour (foreground, widget foreground,
 * highlight and title) that is too close to its background is replaced by black or white,
 * whichever differs more from the background.
 *@param M the Midas context for warnings (may be null).
 *@param warn true to warn about each colour changed.
 */
  public void adjustThemeColorVisibilityIssues (Midas M, boolean warn) {
    // Foreground is checked against the window background. The three widget text colours are
    // checked against the widget background.
    cfg  = visible(M, warn, "Foreground", cfg, cbg);
    cwfg = visible(M, warn, "WidgetForeground", cwfg, cwbg);
    cwfh = visible(M, warn, "WidgetHighlight", cwfh, cwbg);
    cwti = visible(M, warn, "WidgetTitle", cwti, cwbg);
  }

  /** Returns fg, or black/white if fg is too close to bg. */
  private static Color visible (Midas M, boolean warn, String component, Color fg, Color bg) {
    // A missing colour is left as it is and is not replaced.
    if (fg == null || bg == null) return fg;
    // MIN_DIFFERENCE is 0.15. Any pair at least that far apart is kept unchanged.
    if (MColor.colorDifference(fg, bg) >= MIN_DIFFERENCE) return fg;
    // On a tie, white is chosen, because the test is strict.
    Color c = (MColor.colorDifference(Color.black, bg) > MColor.colorDifference(Color.white, bg)) ? Color.black : Color.white;
    // Without a Midas context nothing is reported, even when warn is true.
    if (warn && M != null) {
      M.warning("Theme " + component + " " + MColor.toString(fg) + " is hard to see on "
                + MColor.toString(bg) + ", using " + MColor.toString(c));
    }
    return c;
  }

  @Override
  public String toString () {
    return (name == null) ? "Theme" : name;
  }

  // ---- static part ------------------------------------------------------------------------

// ------------------------------------------------------------
/**
 * Sets up the global options and the global theme, once; later calls do nothing.
 * The options start with Swing for every kind of window (when the installation has Swing) and
 * opaque text components; the property ENV.STYLE may then change them, as a list like
 * "+RealTime|-SwingPopups" (names not in {@link #optionsList} are ignored there). The global
 * theme is taken from the property ENV.THEME, else Default. On a headless system (system
 * property HEADLESS or java.awt.headless true) AWT is set up for headless use without opening a
 * display, see {@link #getHeadlessInitStatus()}.
 */
  public static synchronized void initialize () {
    if (initialized) return;
    // Must be set before new Theme() below. The constructor calls getOption(), which re-enters
    // initialize() on the same thread; because the lock is reentrant, only this flag stops the
    // recursion.
    initialized = true;
    options = OPAQUE;
    // With no Swing in the installation, only OPAQUE is on at this point.
    if (Installation.SWING) options |= SWING | SWINGWINDOWS | SWINGPOPUPS;
    // Runs before ENV.STYLE is read, so the headless status does not depend on the style options.
    headlessInitStatus = initHeadless();
    String style = Shell.getProperty("ENV.STYLE");
    // Options are final before the theme is built, so the global theme's inline flag reflects
    // ENV.STYLE.
    if (style != null) options = maskKnown(style, options);
    Theme t = new Theme();
    String themeName = Shell.getProperty("ENV.THEME");
    // An ENV.THEME value not in themeList is ignored without a warning, and the global theme stays
    // Default.
    if (themeName != null && inList(themeList, themeName)) {
      t.setByName(themeName);
    }
    // Assigned last. The nested initialize() call from the constructor returns before this line,
    // so it never sees globalTheme set.
    globalTheme = t;
  }

  /**
   * Applies the known option names of a "|" list to a mask; +, - and ~ set, clear and toggle,
   * a list without them replaces the mask. Unknown names are skipped.
   */
  private static int maskKnown (String list, int mask) {
    StringBuilder sb = new StringBuilder();
    // Accepts both "|" and "," as separators.
    for (String item : list.split("[|,]")) {
      String it = item.trim();
      // The prefix is removed only for the lookup. The item keeps its +, - or ~ when passed to
      // Parser.mask.
      String nm = (it.startsWith("+") || it.startsWith("-") || it.startsWith("~")) ? it.substring(1) : it;
      if (inList(optionsList, nm)) {
        if (sb.length() > 0) sb.append('|');
        sb.append(it);
      }
    }
    // Only the known items reach Parser.mask: "+RealTime|-Foo" is passed as "+RealTime". If no
    // item is known, the mask is returned unchanged rather than replaced.
    return (sb.length() == 0) ? mask : Parser.mask(optionsList, sb.toString(), mask);
  }

  /** Tells if a name is one of a comma list (without case, no abbreviations). */
  private static boolean inList (String list, String name) {
    String n = name.trim();
    // An empty name never matches, even if the list had an empty item.
    if (n.length() == 0) return false;
    for (String item : list.split(",")) {
      // List items are not trimmed, so the lists must not contain blanks after the commas.
      if (item.equalsIgnoreCase(n)) return true;
    }
    return false;
  }

  /**
   * Prepares AWT for headless use on a headless system and returns the status code,
   * see {@link #getHeadlessInitStatus()}.
   */
  private static int initHeadless () {
    // A system with a display always reports status 0 and leaves AWT alone.
    if (!headlessSystem()) return 0;
    String awt = System.getProperty("java.awt.headless");
    if (awt == null) {
      // The property is set only when unset. A value already given is never overwritten.
      try {
        System.setProperty("java.awt.headless", "true");
      }
      catch (SecurityException e) {
        return 1;
      }
    }
    else if (!StringUtil.isTrue(awt)) {
      // An explicit false is respected: AWT is not touched and status 2 is reported.
      return 2;
    }
    // The property only counts if AWT has not yet started with a display.
    return GraphicsEnvironment.isHeadless() ? 0 : 3;
  }

// ------------------------------------------------------------
/**
 * Tells if this is a headless system (see Shell.isHeadless): the property HEADLESS (set by the
 * launcher's -headless option) is true, or java.awt.headless is true, or there is no display.
 * Windows must not touch AWT or Swing then.
 *@return true if headless.
 */
  static boolean headlessSystem () {
    return Shell.isHeadless();
  }

// ------------------------------------------------------------
/**
 * Gets the result of preparing AWT for a headless system.
 *@return 0 if the system is not headless or AWT was set up headless without error,
 *        1 if java.awt.headless could not be set (security),
 *        2 if java.awt.headless is set to false on a headless system,
 *        3 if AWT had already started with a display.
 */
  public static int getHeadlessInitStatus () {
    // headlessInitStatus stays -1 until initialize() has run, and this call makes sure it has.
    initialize();
    return headlessInitStatus;
  }

// ------------------------------------------------------------
/**
 * Gets the global theme, shared by all windows that do not set their own.
 *@return the global theme.
 */
  public static Theme global () {
    initialize();
    return globalTheme;
  }

// ------------------------------------------------------------
/**
 * Tests global options.
 *@param option one or more of the option bits (HEADLESS, SWING, ...).
 *@return true if any of the given bits is set.
 */
  public static boolean getOption (int option) {
    initialize();
    return (options & option) != 0;
  }

// ------------------------------------------------------------
/**
 * Changes the global options.
 *@param list a "|" list of names from {@link #optionsList}; items with +, - or ~ set, clear or
 *            toggle that option, a list without them replaces all options.
 */
  public static void setOptions (String list) {
    initialize();
    // Uses the same lock as initialize(), so the read-modify-write of options cannot interleave
    // with another setOptions call or with the setup.
    synchronized (Theme.class) {
      options = Parser.mask(optionsList, list, options);
    }
  }
}
