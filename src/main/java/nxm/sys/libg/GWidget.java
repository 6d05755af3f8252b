package nxm.sys.libg;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;

import nxm.sys.inc.IDable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.WidgetPanel;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;

/**
 * Base GWidget to put in a DP.
 */
public class GWidget
  extends MWindow
  implements BeanWidget,MessageHandler,IDable {

  // ACTION TYPES ---

  /**
   * actions initiated by user input
   * eg. click, key press
   */
  public static final int CHANGED_BY_USER_INPUT = 0;

  @Deprecated
  public static final int CHANGED_BY_CLICK = CHANGED_BY_USER_INPUT;

  /**
   * actions initiated by timers
   * eg. poller, process scheduler
   */
  public static final int CHANGED_BY_POLL  = -1;
  /** actions initiated by messages */
  public static final int CHANGED_BY_MSG   = -2;

  /**
   * default action type
   */
  public static final int DEF_ACTION_TYPE  = CHANGED_BY_MSG;

  /**
   * Action type of the most recent action. <br>
   * See CHANGED_BY_XXX. <br>
   * This is set by setActionType(). <br>
   * This is reset to DEF_ACTION_TYPE after sendWidgetMessage() sends a message. <br>
   * When sendWidgetMessage() is called the Table sent with the Message will contain  <br>
   * "ACTIONTYPE" - int  (matches one of the CHANGED_BY_XXX values) <br>
   * "ACTIONTYPESTRING" - String
   */
  public int actionType = DEF_ACTION_TYPE;

  /**
   * Set to true when there is user interaction with the widget,
   * eg mouse clicks, key presses.
   * Is used by setActionType() when determining the actionType.
   */
  public boolean userAction = false;

  /**
   * Whether to enable double buffering or not if it's not enabled by default.
   */
  public boolean doubleBuffer = false;

  // ... END ACTION TYPES


  /** names of the flag bits, lowest bit first */
  public static String flagsList = "Permanent,Sticky,Fixed,NoEdit,NoMsg,InLine,VBox,VBoxMO";  

  // flags present in all GWidgets
  public static final int PERM  = 1;
  public static final int STICKY= 2;
  public static final int FIX   = 4;
  public static final int NOEDIT= 8; 
  public static final int NOMSG = 16;
  public static final int INLINE= 32;
  public static final int VBOX  = 64; // use vlue box always
  public static final int VBOXMO= 128; // use vlue box on Mouse over

  public static final int TITLE     = 0x10000000; // draw a title bar
  public static final int MONITOR   = 0x20000000; // allow key_monitoring
  public static final int CONCAT    = 0x40000000; // concat to last line
  public static final int HEADLESS  = 0x80000000; // headless widget

  // Flags whose change requires a new setup and refresh.
  // If changes are made to the above widget flags, this should likely change:
  public static final int flagsRequiringRefresh = 0xDFFFFFE0;

  public static final int DEFBW=4;

  public int zone;

  // set fixed widths, if they are used  (else leave 0)
  public int fixWidth;         // total width<br>
  public int fixHeight;        // total height<br>
  public int fixLineHeight;    // line spacing

  public int compression;  // the size to compress. ie RMB or <

  // following depend on local fm.
  public int  tw, th,  ta;      // fm.stringWidth("0"),getHeight(),getAscent();
  public int  bw;               // see DEFBW

  // following may be changed by drag -- only those needing mouse|mon check
  public double rx, ry;     // from TOP|LEFT and BOTTOM|RIGHT
  public boolean rMoved = false;  // true when dragged by DragBox

  public boolean  pDetach = false;

  public GLabel pGroup;

  // panel that lays out this widget
  public WidgetPanel wp;

  // Following for correct cascade layout -- inner w,h w/o bw's
  protected int pw,  ph,  titlew,titleh;

  // BASICS, may vary by size
  public String label;
  public String group;
  public String units;      // *units
  protected String monitorName;

  protected Midas M;
  private boolean show=true;

  public int flags=0;
  public MBox bbox;         // value box geometry
  public int callback;      // api entry

  private Object from;  // used as the message source handler in sendWidgetMessage().

  private String tipText;

  /**
   * Whether the widget is enabled or disabled.
   */
  protected boolean enabled = true;

  protected final int SB_BORDER = 2;
  public static final Color DEF_DISABLED_COLOR = Color.gray;
  /**
   * Color to use when the widget is disabled.
   */
  protected Color disabledColor   = DEF_DISABLED_COLOR;  // Grey value when disabled.

  /**
   * The list of GWidget types that can be disabled with the 'enabled' property.
   */
  public static final String DISABLE_LIST = "gvalue, glabel, gmenu, gprompt";

  /**
   * When set, the widget theme should not be updated from a parent window's widget theme. This will allow
   * other widgets to adapt to a parent widget theme change, but this one specifically will not.
   *
   * This is set internally when setWidgetTheme() is setup externally. This field should not be set manually,
   * only ever read.
   */
  private boolean haveLocalTheme = false;


  /**
   * Default no-arg constructor, do not use unless you really know what you are doing.
   * Only for BeanShell scripts that need to instantiate w/o args.
   */
  public GWidget() {
  }

  /**
   * Open a window and begin setup
   */
  public GWidget(String name, Object parent, String prompt, int flags, MessageHandler mh) {

    super(name, mh, parent);

    doSetup(parent,prompt,flags);

  }

  /**
   * Setup with swing, utilized by the Bean wrappers of the Legacy widgets.
   * @param name
   * @param parent
   * @param prompt
   * @param flags
   * @param mh
   * @param theme
   */
  @Override
  public void setupBean(String name, Object parent, String prompt, int flags, MessageHandler mh, Table theme) {

    // Swing is used only if option 4 is on and the popup- or window-specific option (128 or 64) is
    // also on. Option 16 forces Swing regardless.
    isPopup = (parent instanceof MWindow);  // dialog box, toast, context menu
    useSwing = Theme.getOption(4);

    useSwing &= Theme.getOption(isPopup? 128:64);
    useSwing |= Theme.getOption(16);
    // -2 marks the widget as not yet painted. The first PAINT message moves it to 1, and layout()
    // only applies bounds once it is 1.
    status = -2;     // waiting for paint

    this.hkl = new HelpKeyListener(this);
    if(useSwing) {
      MJPanel p = new MJPanel();
      p.setMWindow(this);
      this.panel = p;
    }
    else {
      MPanel p = new MPanel();
      p.setMWindow(this);
      this.panel = p;
    }

    this.title = name;
    this.name = name;
    // note that the mh is not passed to the parent constructor since it is usually null,
    // this is in case it is passed in here.
    this.mh = mh;

    doSetup(parent,prompt,flags);
  }

  /**
   * Actual internal implementation of the setup process used for regular and swing.
   * @param parent
   * @param prompt
   * @param flags
   */
  private void doSetup(Object parent, String prompt, int flags) {

    this.parent = parent;
    this.title = prompt;
    this.label = prompt.toUpperCase().trim();

    if(parent instanceof MWindow) {
      MW = (MWindow)parent;
    }

    if(parent instanceof GDialog) {
      // Configuration menus, whose labels end in .CFG, are exempt. Other widgets in a dialog are
      // always permanent, fixed and inline.
      if(!label.endsWith(".CFG")) {
        flags |= (PERM|FIX|INLINE);
      }
    }

    // OVERWRITE flags
    this.flags = flags;
    setHeadless(is(HEADLESS));

    this.tipText = "";
  }

  public Theme getWidgetTheme() { return theme; }

  /**
   * Sets the widget theme.
   *
   * @param theme This may be one of the following:<br>
   *              - a Theme  <br>
   *              - a Table with THEME_ values <br>
   *              - a String theme name, to use a predefined theme <br>
   */
  private void JEFF_setWidgetTheme(Object theme) {
    if(theme == null) {  return; }

    if(!haveLocalTheme) {
      if(theme instanceof Theme) {
        this.theme = new Theme();
        this.theme = (Theme) theme;
      }
      else if(theme instanceof Table) {
        this.theme = this.theme.copy();
        Table t = (Table) theme;
        if(t != null) {
          this.theme.createTheme(t);
        }
      }
      else if(theme instanceof String) {
        String themeName = (String) theme;
        if(themeName != null && themeName.length() > 0) {
          this.theme.setByName(themeName);
        }
        else {
          Shell.warning("Invalid widget theme name given " + theme);
          return;    // Don't set haveLocalTheme if an invalid theme name was given.
        }
      }
      haveLocalTheme = true;
    }

    refresh();
  }

  /**
   * Sets the widget theme.
   *
   * @param theme This may be one of the following:<br>
   *              - a Theme  <br>
   *              - a Table with THEME_ values <br>
   *              - a String theme name, to use a predefined theme <br>
   */
  public void setWidgetTheme(Object theme) {
    if(theme == null) {  return; }

    boolean refresh = true;

    // The local copy is made once. Later calls change this widget's own theme rather than the one
    // it started from.
    if(!haveLocalTheme) {    // Create a new theme copy if the local one isn't already set.
      this.theme = this.theme.copy();
      haveLocalTheme = true;
    }

    if(theme instanceof Theme) {
      this.theme = (Theme) theme;
    }
    else if(theme instanceof Table) {
      setWidgetThemeFromTable((Table) theme);
      // setWidgetThemeFromTable() already calls refresh(). It still runs before the colour
      // adjustment below, so the adjustment takes effect only on the next repaint.
      refresh = false;  // handled by setWidgetThemeFromTable.
    }
    else if(theme instanceof String) {
      String themeName = (String) theme;
      if(themeName != null && themeName.length() > 0) {
        this.theme.setByName(themeName);
      }
      else {
        Shell.warning("Invalid widget theme name given " + theme);
        return;    // early return on an invalid theme name.
      }
    }

    this.theme.adjustThemeColorVisibilityIssues(this.M, true);

    if(refresh) {
      refresh();
    }
  }

  /**
   * Sets the widget theme from a Table that includes THEME_ values, see Theme.java constants
   * for a list of all possible values. This table can also include values that point to
   * a named color of the current theme using value _THEME_xxx (where the xxx is the name of
   * the theme color component); such values are replaced by that color.
   *    
   * @param theme
   */
  public void setWidgetThemeFromTable(Table theme) {
    if(theme != null && theme.getSize() > 0) {
      for(Table.Iterator iter = theme.iterator(); (iter.getNext());) {
        Object value = iter.value;
        if(value instanceof String) {
          String strVal = (String) value;
          if(strVal.startsWith("_THEME_")) {
            // 7 is the length of "_THEME_". The rest is the theme colour component name.
            String colorComponentToUse = strVal.substring(7);
            try {
              int colorInt = this.theme.getColor(colorComponentToUse).getRGB();
              // The entry is replaced in the caller's table, so the table passed in is changed.
              theme.put(iter.key, colorInt);
            }
            catch(Exception ex) {
              Shell.warning("Invalid Theme component name. Name must be in: " + Theme.getComponentList());
            }
          }
        }
      }
      this.theme.createTheme(theme);
    }
    else {
      Shell.warning("Invalid widget theme table given " + theme);
    }

    refresh();
  }

  @Override
  public void open() {
    super.open();

    // check for null fm -- eg a derived class
    if(fm == null) {
      tw = 10;
      th = 20;
      ta = 10;
    }
    else {
      tw = fm.stringWidth("0");
      th = fm.getHeight();
      ta = fm.getAscent();
    }
    setTitle(title);
    // below: to avoid desperately large sizes
    th = Math.min(th, 2*tw+2);
    ta = Math.min(ta, 2*tw-2);

    // open() sets the border to 2, but setup() later replaces it with DEFBW unless INLINE. A TITLE
    // always forces DEFBW.
    bw = is(INLINE)? 0:2;
    addListeners();
  }

  public void open(String name, int width, int height) {
    open();
    this.name = name;
    this.pw = width;
    this.ph = height;
    setup();
  }

  protected int stringWidth(String s) {
    if(fm==null) return tw*s.length();
    else return fm.stringWidth(s);
  }

  @Override
  public void setup() {

    bw = is(INLINE)? 0:DEFBW;
    titleh = is(TITLE)? th+ta:0;
    if(is(TITLE)) bw = DEFBW;     // for better separation

    // Outer size is the inner size plus a border on each side plus the title bar. For example,
    // bw=4, pw=100 gives pos.w=108.
    pos.w = bw+pw+bw;
    pos.h = bw+titleh+ph+bw;

    layout();
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Sets the enabled status of the widget. When disabled the widget will be toggled to grey or a
   * similar color (if set) and it will ignore user interactions.
   * Note: A disabled widget behaves as if the NOEDIT and NOMSG flags were set.
   * Only works for widgets of the type listed in DISABLE_LIST, currently only gvalues, glabels, gmenus and gprompts.
   */
  public void setEnabled(boolean enabled) {
    String className = this.getClass().getSimpleName().toLowerCase();
    // A substring test against the comma list. Any class whose lower-cased simple name appears in
    // DISABLE_LIST passes.
    if(!(DISABLE_LIST.indexOf(className) >= 0)) {
      M.warning("Cannot disable widget of type " + this.getClass().getSimpleName() + ". " +
                "Can only disable widgets in list [" + DISABLE_LIST + "]");
      return;
    }

    if(this.enabled != enabled) {

      this.enabled = enabled;
      refresh();
    }
  }

  public void toggleEnabled() {
    setEnabled(!this.enabled);
  }

  /**
   * The color to use when the widget is disabled, defaults to Color.gray
   */
  public void setDisabledColor(Color disabledColor) {
    if(disabledColor == null) {
      return;
    }
    this.disabledColor = disabledColor;
  }

  /**
   * The color to use when the widget is disabled, defaults to Color.gray.
   * This is a named color from MColor.getColor()
   */
  public void setDisabledColor(String disabledColorString) {
    if(disabledColorString == null) {
      return;
    }
    this.setDisabledColor(MColor.getColor(disabledColorString));
  }

  /**
   * Given the current size, place the widget, then map to BOUNDS
   */
  @Override
  public void resize(int doPass) {
    if(MW != null) place(this.pos, MW.pos);
    if(doPass > 0) setBounds(this.pos);

    // Inverse of setup(): the inner size is recovered from the outer size. This keeps pw/ph
    // consistent after an external resize.
    pw = this.pos.w - bw - bw;
    ph = this.pos.h - bw - bw - titleh;

  }

  protected void setTextClip(Graphics g, Container co,String text, int compress) {

    int cw = stringWidth(text)+compress;
    int w = co.getLocation().x+co.getWidth();
    if(cw > w) g.setClip(0,0,w-6,co.getHeight());
  }

  /**
   * Implements PAINT
   */
  @Override
  public void paint() {

    int y;

    if(g == null || bw == 0) {
      return;    
    }

    shadowbox(0,0,pos.w,pos.h, (is(INLINE)? (-6):0));
    if(titleh > 0) {
      y = bw+titleh;
      shadowbox(0,0,pos.w,y,-5);
      g.setColor(isEnabled()?theme.cwfh:disabledColor);
      g.drawString(title, pos.w/2-titlew/2, titleh/2+ta/2);
    }
    g.setColor(isEnabled()?theme.cfg:disabledColor);
  }

  protected void setColor(Color col) {
    g.setColor(enabled ? col : disabledColor);
  }

  /**
   * When set, the widget theme should not be updated from a parent window's widget theme. This will allow
   * other widgets to adapt to a parent widget theme change, but this one specifically will not.<br>
   * This value is set internally when setWidgetTheme() is setup externally. This field should not be set,
   * manually, only read.
   *
   * @return haveLocalTheme
   */
  public boolean hasLocalTheme() {
    return haveLocalTheme;
  }

  /**
   * Swing Paint Component
   */
  @Override
  public void paintComponent(Graphics gr) {
    Rectangle clip = gr.getClipBounds();
    Image img = null;
    if(doubleBuffer) {
      img = panel.createImage(clip.width, clip.height);
    }
    if(img != null) {
      Graphics ig = img.getGraphics();
      ig.setColor(panel.getBackground());
      ig.fillRect(0,0,clip.width, clip.height);
      ig.setColor(panel.getForeground());

      // Shifts drawing so that widget coordinates inside the clip land at the image origin. The
      // image is then blitted back at clip.x, clip.y.
      ig.translate(-clip.x, -clip.y);    // paint back to the image

      setGraphics(ig);
      setClipBounds(clip);
      paint();
      gr.drawImage(img, clip.x, clip.y, panel);
      // The component graphics are restored because other paths draw through the shared g field.
      setGraphics(gr);     // and set back for other tasks
    }
    else {
      super.paintComponent(gr);
    }
  }

  /**
   * Draw a diamond shaped set of shadow arrows.
   * @param x
   * @param y
   * @param th
   * @param whichWay bit mask: 1=up, 2=down, 4=left, 8=right
   */
  protected void drawDiamond(int x, int y, int th, int whichWay) {

    if (th <= 0) {
      th = tw*2/3;
    }
    shadowarrow(x,y,th, 'b');
    if((whichWay&1)!=0) {
      shadowarrow(x,y,th,'u');
    }
    if((whichWay&2)!=0) {
      shadowarrow(x,y,th, 'd');
    }
    if((whichWay&4)!=0)  {
      shadowarrow(x,y,th, 'l');
    }
    if((whichWay&8)!=0)  {
      shadowarrow(x,y,th,  (this instanceof GMenu) ? 'm' : 'r');
    }
  }

  private void oldDrawDiamond(int x, int y, int th, int whichWay) {

    if (th <= 0) {
      th = tw*2/3;
    }
    shadowarrow(x,y,th, 'B');
    if((whichWay&1)!=0) {
      shadowarrow(x,y,th,'u');
    }
    if((whichWay&2)!=0) {
      shadowarrow(x,y,th, 'd');
    }
    if((whichWay&4)!=0)  {
      shadowarrow(x,y,th, 'l');
    }
    if((whichWay&8)!=0)  {
      shadowarrow(x,y,th,'r');
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  /////////   GWidgets Handle events slightly differently    ////////////////
  ////////////////////////////////////////////////////////////////////////////

  @Override
  public void mouseEntered(MouseEvent e) {
    if(is(NOEDIT)) return;
    super.mouseEntered(e);
  }

  @Override
  public void mouseMoved(MouseEvent e) {
    if(is(NOEDIT)) return;
    super.mouseMoved(e);
  }

  @Override
  public void mouseClicked(MouseEvent e) {

    // eventFilter bit 1 blocks mouse clicks. Bit 2 blocks key events, bit 8 blocks drag moves, and
    // bit 0x10 blocks REFRESH/RESIZE handling.
    if((eventFilter&1)!=0) return;
    // While NOEDIT, only button 2 still gets through. It is not counted until after this check.
    if(is(NOEDIT) && e.getButton()!=2) return;

    userAction = true;  // user input for actionType
    super.mouseClicked(e);
  }

  @Override
  public void keyPressed(KeyEvent e) {
    if((eventFilter&2)!=0) return;

    if (is(NOEDIT)) {
      return;
    }

    userAction = true;
    super.keyPressed(e);
  }

  @Override
  public void keyReleased(KeyEvent e) {

    if((eventFilter&2)!=0) return;

    if (is(NOEDIT)) {
      return;
    }

    userAction = true;
    super.keyReleased(e);
  }

  /**
   * Open a menu for this widget on me and set flags
   */
  public void configure() {
    String mn;
    if(this.title.equals("GMenu.cfg")) {
      System.out.println("Configure of configure menu not allowed");
      return;
    }
    mn = (this.name == null)? "GWidget.cfg" : this.name+".cfg";
    new GMenu(parent, mn, flagsList(), this.flags, 1024, this);
  }



  @Override
  public void addTo(Object container) {
    addTo(container, true);
  }

  public void addTo(Object container, boolean useDialog) {
    // only GDialog handles the strange way widgets are added.
    if(useDialog && (container instanceof GDialog) && !label.endsWith(".CFG")) {
      ((GDialog)container).addWidget(this);
      return;
    }
    else if(container != null) {
      super.addTo(container);
    }
  }

  /**
   * Set top label
   */
  public void setLabel(String value) {this.label = value;}
  public String getLabel() {return this.label;}

  /**
   * Sets the flags from a list of flag names, see flagsList().
   */
  public void setFlags(String value) {
    setFlags(Parser.mask(flagsList(), value, flags));
  }

  public void setFlag(int flag, boolean bool) {    
    setFlags(bool ? this.flags | flag : this.flags & ~flag);
  }

  public void setFlags(int value) {
    // XOR leaves set exactly the bits that differ. For example, 0x21 ^ 0x01 = 0x20, which is
    // INLINE, so a refresh follows.
    int changed=this.flags^value;
    this.flags= value;

    if((changed & flagsRequiringRefresh) != 0) {  // don't refresh all flags when changes are made
      setup();
      refresh();
    }
  }

  public boolean getFlag(int flag) {
    return is(flag);
  }

  public String getFlags() {return Parser.mask2s(flagsList(), flags);}

  String flagslist = null;

  /**
   * @return the list of possible flags, looked up as key "flagsList" of this widget,
   * else the default flagsList.
   */
  protected String flagsList() {
    if (flagslist == null) {
      flagslist = KeyObject.getKey(this, "flagsList").toString();
    }
    // The default list is used only when the key lookup yields null. The result is cached after
    // the first call.
    if(flagslist == null)	{  // use default
      flagslist = flagsList;
    }
    return flagslist;
  } 

  public void setGroup(String group) {
    if (group == null || group.length() == 0) {
      this.group = null;
    }
    else {
      this.group = group.toUpperCase();
    }
  }
  public String getGroup() {
    return this.group;
  }

  public void setUnits(String units) {
    this.units = units;
  }
  public String getUnits() {
    return this.units;
  }

  // Things overridden by particular GWidget

  public void setValue(String v) {
  }

  public Object getValue() {
    return null;
  }
  public void setAction(String action) {
    setActionType();  // set action type
    setValue(action);
  }

  /**
   * Set the actionType flag based on where this action was initiated from.
   * If the 'userAction' flag is set, it was originated from a real user
   * action otherwise it was from a message.
   * Sets 'userAction' flag back to false after determining the action type.
   * This must be called in order for the actionType flag to be adjusted when the
   * action occurs and prior to sending out the action.
   */
  public void setActionType() {
    // userAction is consumed here. A later call without new input reports CHANGED_BY_MSG.
    if(userAction) {
      actionType = GWidget.CHANGED_BY_USER_INPUT;
      userAction=false;
    }
    else actionType = GWidget.CHANGED_BY_MSG;
  }

  /**
   * To be used if for some reason the action type has to be manually set.
   * @param actionType may only be CHANGED_BY_USER_INPUT, CHANGED_BY_MSG or CHANGED_BY_POLL
   */
  public void setActionType(int actionType) {
    // Only the three CHANGED_BY_ constants are accepted. Anything else leaves actionType as it was
    // and warns.
    if(actionType == GWidget.CHANGED_BY_USER_INPUT
        || actionType == GWidget.CHANGED_BY_POLL
        || actionType == GWidget.CHANGED_BY_MSG) {
      this.actionType = actionType;
    }
    else {
      Shell.warning("Invalid action type = " + actionType);
    }
  }

  /**
   * Get the current actionType.
   * @return the actionType as an int.
   */
  public int getActionType() {
    return actionType;
  }

  /**
   * Get the current actionType as a String which more meaningfully represents the actionType
   * int, for example CHANGED_BY_USER_INPUT
   * @return the actionType as a String;
   */
  public String getActionTypeString() {
    return getActionTypeString(this.actionType);
  }


  /**
   * Get the actionType String which more meaningfully represents the actionType int, for example
   * turns CHANGED_BY_USER_INPUT int value (0) into the String "CHANGED_BY_USER_INPUT".
   * @return the String actionType or null if the actionType is invalid.
   */
  public String getActionTypeString(int actionType) {
    switch(actionType) {
      case GWidget.CHANGED_BY_USER_INPUT:
        return "CHANGED_BY_USER_INPUT";
      case GWidget.CHANGED_BY_POLL:
        return "CHANGED_BY_POLL";
      case GWidget.CHANGED_BY_MSG:
        return "CHANGED_BY_MSG";
      default:
        return null;
    }
  }

  @Override
  public String toString() {
    return "GWidget";
  }

  public String toList(String value, String list) {

    // Matching is case-insensitive and whole-item, because both sides are padded with commas.
    // Example: value "b" in list "a,b,c" finds ",B," in ",A,B,C," at pos 2, which is also the
    // offset of "b" in the unpadded list.
    String key = "," + value.toUpperCase() + ",";
    int pos = ("," + list.toUpperCase() + ",").indexOf(key);
    int vlgth = value.length();
    String begin;
    if(title != null && title.length() > 0) {
      begin = title + "=[";
    }
    else if(label != null && label.length() > 0) {
      begin = label + "=[";
    }
    else {
      begin = "[";
    }

    if (list.length() == 0) {
      list = begin + value;
    }
    else if (pos < 0) {
      // A value not in the list is shown first, marked with angle brackets.
      list = begin+"<"+value+">,"+list;
    }
    else if (pos == 0) {
      // At pos 0 the value is the first item. "a,b" with value "a" gives "<a>" + ",b".
      list = begin+"<"+value+">"+list.substring(vlgth);
    }
    else {
      // Example: "a," + "<b>" + ",c" gives "[a,<b>,c]" with the title or label prefix. The
      // surrounding text is taken from the original list, so its case is kept.
      list = begin+list.substring(0,pos)+"<"+value+">"+list.substring(pos+vlgth);
    }
    if(units!=null)  {
      list += "] "+units;
    }
    else {
      list += "]";
    }
    return list;
  }

  public String getReadOut() {
    String cls = this.getClass().getName();
    cls = cls.substring(cls.lastIndexOf('.') + 1);
    String rtnVal = cls + " " + label + "=" + getValueString();

    if(units != null) {
      rtnVal += " " + units;
    }

    String legend = getLegend();

    if(legend != null) {
      rtnVal += " " + legend;
    }

    return rtnVal;
  }

  private String setReadOut(String readout) {
    readout = getReadOut() + " " + readout;

    return readout;
  }

  public String getValueString() {
    if(getValue() == null) {
      return "";
    }
    else {
      return getValue().toString();
    }
  }

  public String getLegend() {
    return null;
  }

  @Override
  public boolean setToolTipText(String text) {

    tipText = text;
    boolean t = super.setToolTipText(text);
    // If the tooltip cannot be set, the text is shown as a readout in the alternate title instead.
    if(!t) {
      formatReadOut(1);
    }
    return t;
  }

  @Override
  public String getToolTipText() {
    return tipText;
  }

  public void formatReadOut(int set) {
    // set > 0 shows the readout, set < 0 clears it, and 0 does nothing.
    if(set > 0) {
      setAltTitle(setReadOut(tipText));
    }
    if(set < 0) {
      setAltTitle(null);
    }
  }

  @Deprecated
  public void setShow(int t) {
    setShow(t>0);
  }

  /**
   * Set the WidgetPanel behavior. If it is set to true the widget is shown to the user when
   * layed out on a dialog panel, else it is not shown to the user.
   */
  public void setShow(boolean t) {
    // Unchanged values return early, so no relayout is triggered.
    if(t == show) {
      return;
    }
    show = t;
    if(wp != null) {
      wp.layoutWidget(this);
    }
  }

  public boolean isShow() {
    return show;
  }


  /**
   * Each fix setter reruns setup() only on an actual change.
   */
  public void fixHeight(int pRows) {
    if(fixHeight==pRows) return;
    fixHeight=pRows; setup();
  }

  public void fixLineHeight(int pHeight) {
    if(fixLineHeight==pHeight) return;
    fixLineHeight=pHeight; setup();
  }

  public void fixWidth(int pCols) {
    if(fixWidth==pCols) return;
    fixWidth=pCols; setup();
  }

  public void setCompression(int c){
    if(compression == c) return;
    compression=c; setup();
  }

  public void setMonitor(String name) {

    if (name!=null && name.length()>0)  {
      monitorName = name;
      // 0x20000000 is MONITOR. Monitoring also turns on double buffering, and clearing the monitor
      // leaves it on.
      flags |= 0x20000000;
      doubleBuffer=true;
    }
    else {
      // 0xDFFFFFFF clears only the MONITOR bit and keeps every other flag.
      flags &= 0xDFFFFFFF;
      monitorName=null;
    }
  }

  public void setWidgetPanel(WidgetPanel wp) {
    this.wp=wp;
  }

  public WidgetPanel getWidgetPanel() {
    return this.wp;
  }

  public void layout() {

    // Bounds are applied only after the first paint (status 1). Before that only the panel layout
    // and refresh run.
    if(status == 1) {
      setBounds(pos);  // eg GTextField
    }
    if(wp != null) {
      wp.layoutWidget(this);
    }
    refresh();
  }

  public void setMidas(Midas m) {
    M = m;
  }

  /**
   * Return true if it will refresh. <br>
   * Override!
   * @return
   */
  public boolean poll() {
    return false;
  }

  protected boolean is(int i) {
    // While disabled, a query for exactly NOMSG or NOEDIT answers true whatever the flags hold. A
    // combined mask such as NOMSG|NOEDIT still goes to the plain bit test.
    if(!enabled && (i == NOMSG || i == NOEDIT)) { return true; }  // All events should be ignored on a disabled widget

    return (this.flags&i)!=0;
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// MessageHandler impl
  //////////////////////////////////////////////////////////////////////////////
  @Override
  public int process(String name, int subID, Object subOB) {
    int g;

    if(name.equals("PAINT")) {
      // Only the first PAINT on a top-level frame requests focus. Later paints skip this.
      if(status == -2) {
        if(parent instanceof MFrame) {
          panel.requestFocus();
        }
        status = 1;
      }
      paintComponent((Graphics) subOB);
    }

    // Status -3 swallows every message after the PAINT handling.
    if(status == -3) return 1;

    g = processEventMessage(name,subID,subOB);
    if(g > 0) return 1;
    else if (name.equals("REFRESH")) {
      if((eventFilter&0x10)==0) refresh();
    }
    else if (name.equals("RESIZE")) {
      if((eventFilter&0x10)==0) resize(0);
    }
    else if (name.equals("POINTER") ||
        name.equals("BUTTON") ||
        name.equals("FOCUS")
        ) {
    }
    else if (name.equals("DRAG")) {
      rubberbox(0);
    }
    else if (name.equals("DRAGBOX")) {
      rubberbox(-1);
      if (!is(FIX)&&
          (eventFilter&8)==0) {

        // During a drag, box.w/box.h hold the pointer offset, not a size. The widget is moved by
        // that amount unless FIX is set.
        pos.x += box.w;
        pos.y += box.h;
        setBounds(pos);
        rMoved = true;
        layout();
      }
      button=0;
    }
    else {
      return -1;
    }
    return 1;
  }

  protected int sendWidgetMessage(String key, int data, Object subOb) {
    return sendWidgetMessage(key, data, subOb, null);
  }

  /**
   * A BIG convenience, just called with key and subOb, if it wants to send.<br>
   * Nothing is sent if the NOMSG flag is set.<br>
   *
   * The Table sent with the Message contains the entries of the given table, if any, plus:
   * "ACTIONTYPE" = actionType as an Integer    (one of the CHANGED_BY_xxx constants)
   * "ACTIONTYPESTRING" = actionTypeString as a String
   *
   * @param key
   * @param data
   * @param subOb
   * @return
   */
  protected int sendWidgetMessage(String key, int data, Object subOb, Table timeObject) {

    if(is(NOMSG)) {
      return 0;
    }

    // A pending user interaction is turned into CHANGED_BY_USER_INPUT here. Otherwise whatever
    // actionType was last set is sent.
    if(userAction ) {
      setActionType();
    }

    // Source handler priority: an explicit setFrom() object first, then the parent window's
    // handler, else this widget. A from object that is not a MessageHandler fails the cast.
    MessageHandler reSend = this;
    if(from != null)
      reSend = (MessageHandler) from;
    else if(MW != null)
      reSend = MW.mh;

    Table dest = new Table();
    if(timeObject != null) {    // if user included a table then add it here.
      dest.putAll(timeObject);
    }

    // These keys are written after the caller's table is copied, so they override any ACTIONTYPE
    // entries the caller supplied.
    dest.put("ACTIONTYPE",actionType);
    dest.put("ACTIONTYPESTRING",getActionTypeString(actionType));

    // Switch back to the default when sending a message.
    actionType = DEF_ACTION_TYPE;

    return mh.processMessage(new Message(key, data, subOb, this.mh, reSend, dest));
  }

  ////////////////////////////////////////////////////////////////////////////
  ///// DUMMIES for post-private as subclass overrides hook
  ////////////////////////////////////////////////////////////////////////////
  protected int processEventMessage(String msg, int subID, Object subOB)  {
    return -1;
  }

  /**
   * Do special drawing on the rubber band.<br>
   * The offset is taken from the w,h of box and rbox.<br>
   * <br>
   * mode = 0, undraw the last box, then draw at box<br>
   *        1, draw at box and hold<br>
   *       -1, unDraw and clear<br>
   */
  @Override
  public void rubberbox(int mode)  {

    // Mode 0 first erases the previous outline by redrawing it. XOR drawing the same rectangle
    // twice restores the pixels.
    if(mode == 0) {
      rubberbox(-1);
    }
    if(mode >= 0) {
      rbox.setBounds(box);    // first time =0,0,0,0
    }
    int nx = rbox.w;
    int ny = rbox.h;
    int nw = pos.w - 1;
    int nh = pos.h - 1;

    Graphics gr=g;
    if(MW != null && MW.g !=null) {
      // When the parent has graphics, the outline is drawn in parent coordinates so it can extend
      // beyond this widget.
      nx += pos.x;
      ny += pos.y;
      gr = MW.g;
    }
    gr.setXORMode(theme.getBackground());
    gr.drawRect(nx,ny,nw,nh);
    gr.setXORMode(theme.getForeground());
    gr.drawRect(nx+1,ny+1,nw-2,nh-2);

    gr.setPaintMode();
    if(mode < 0) {
      // Clearing rbox makes the next undraw a draw at the origin offset.
      rbox.setBounds(0,0,0,0);
    }
  }

  @Override
  public Object setKey(String key,Object ob) {
    // Unknown keys return null so callers can tell the key was not handled.
    if(key.equals("V"))           setValue(Convert.o2s(ob));
    else if(key.equals("VALUE"))  setValue(Convert.o2s(ob));
    else if(key.equals("ACTION")) setAction(Convert.o2s(ob));
    else if(key.equals("POS"))    setBounds((MBox)ob);
    else if(key.equals("PARENT")) addTo(ob);
    else if(key.equals("TITLE"))  setTitle(Convert.o2s(ob));
    else if(key.equals("SHOW"))   setShow(Convert.o2z(ob));
    else if(key.equals("REFRESH")) process("REFRESH",0);
    else return null;
    return ob;
  }

  @Override
  public Object getKey(String key) {
    if(key.equals("V"))           return getValue();
    else if(key.equals("VALUE"))  return getValue();
    else if(key.equals("POS"))    return pos;
    else if(key.equals("PARENT")) return parent;
    else if(key.equals("THEME"))  return theme;
    else if(key.equals("TITLE"))  return title;
    else return null;
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// MessageHandler impl
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Ignores the message and does not pass it on to the MWindow version of this method.
   */
  @Override
  public int processMessage(Message msg) {
    // Messages sent to this widget are deliberately dropped and not passed to MWindow.
    return 0;
  }
  @Override
  public String getID()  { return "MAIN"; }

  /**
   * Clears the readout, then closes.
   */
  @Override
  public void close() {
    // The readout is cleared first so no stale alternate title outlives the widget.
    formatReadOut(-1);
    super.close();
  }

  @Override
  public void setTitle(String title) {
    this.title = title;
    titlew = stringWidth(title);
    refresh();
  }

  @Override
  public void setBounds(int x, int y, int w, int h) {

    // With compression set, only the size is stored and the widget is relocated. The component's
    // own size is not changed.
    if(compression != 0) {
      pos.w=w; pos.h=h;
      setLocation(x,y);
    }
    else {
      super.setBounds(x,y,w,h);
    }
  }

  protected void setValueBox(int x, int y, int w, int h) {
    if(bbox == null) bbox = new MBox();

    // One pixel is added here because drawValueBox() draws w-1 by h-1. The outline then matches
    // the requested w by h.
    bbox.setBounds(x,y,w+1,h+1);
  }

  /**
   * Affected by VBOX and VBOXMO flags.<br>
   * VBOX:   draws the box when key is 1
   * VBOXMO: draws the box when key is 1 and pactive, XORs it when key is +-9
   */
  protected void drawValueBox(int key) {

    int c=0;
    if(bbox==null || is(NOEDIT)) return;
    if(is(VBOX)) {
      if(key==1) c=1;
    }
    else if(is(VBOXMO)) {
      if(key==1 && pactive) c=1;
      // For VBOXMO, key 9 or -9 XOR-draws the box. Drawing it twice removes it again.
      if(Math.abs(key)==9)       c=-1;
    }
    // XOR against the widget background is needed for the erase to work. Paint mode is restored
    // right after.
    if(c<0) g.setXORMode(theme.getWidgetBackground());
    if(c!=0) {
    	g.setColor(theme.getWidgetTopShade());
    	g.drawRect(bbox.x,bbox.y,bbox.w-1,bbox.h-1);
    }
    if(c<0) g.setPaintMode();
    if(c!=0)g.setColor(theme.getWidgetForeground());
  }

  /**
   * This will paint <b>only</b> the value field, for high speed feedback.
   */
  public void refreshValue() {
    refresh(bbox);
  }

  public void placeTextInput(MBox box, JTextField tf) {
	  if((box == null) || (tf == null)) {  return; }

	  boolean isInline = is(INLINE);
	  // Inline widgets get a 2-pixel inset on all sides. Others are indented 3 pixels and use the
	  // full height.
	  tf.setBounds(box.x+(isInline?2:3), (isInline?2:0), pos.w-box.x-(isInline?6:6), pos.h-(isInline?4:0));
  }
  
  public boolean isStretchable() {
	  return false;
  }
  
  @Override
  protected Table getHelpData() {
    Table help = new Table();
    help.put("NAME", label);
    help.put("VALUE", getValue());

    return help;
  }
  
  public void setCorner(String corner) {
      if(StringUtil.isNull(corner) || MW == null) {
          return;
      }
      setCorner(MW, corner);
  }
  
  protected void setCorner(MWindow w, String corner) {
      MBox mb = new MBox(w.pos.x, w.pos.y, pos.w, pos.h);
      
      if(w.MW == null) {
          // A parent without its own parent is a frame, so positions are taken relative to its
          // origin rather than its screen location.
          mb.x = 0;    // Set the parent location if it's a frame.
          mb.y = 0;
      }
      
      corner = corner.trim().toUpperCase();
      
      // Top-left keeps the parent's origin unchanged.
      if(corner.equals("TL") || corner.equals("TOPLEFT")) {
          
      }
      else if(corner.equals("TR") || corner.equals("TOPRIGHT")) {
          mb.x += (w.pos.w - pos.w);
      }
      else if(corner.equals("BL") || corner.equals("BOTTOMLEFT")) {
          mb.y += (w.pos.h - pos.h);
      }
      else if(corner.equals("BR") || corner.equals("BOTTOMRIGHT")) {
          mb.x += (w.pos.w - pos.w);
          mb.y += (w.pos.h - pos.h);
      }
      else {
          Shell.warning("GWidget: Unknown corner (" + corner + ")");
      }
      setBounds(mb);
  }
  
  /**
   * Sets the Object used as the source handler of messages sent by sendWidgetMessage().
   * 
   * @param from
   */
  public void setFrom(Object from) {
    this.from = from;
  }

}
