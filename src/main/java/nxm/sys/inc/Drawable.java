package nxm.sys.inc;

/** Define the Graphics independent auto-refresh mechanism for
 *  updating common graphical objects.
 */
public interface Drawable
  {
  /**
   * DONE is -1 and lies outside the 0 to 3 draw signals.
   */
  static final public int DONE = -1;
  static final public int FULL = 0;             // always draw the full layer

  static final public int DATA = 1;             // redraw only data layer

  static final public int DATAX = 2;            // redraw only data layer from cached data

  static final public int FAST = 3;             // always draw the full layer, but fast as possible

// -----------------------------------------------------------------
  abstract public void draw(int signal);
  abstract public void refresh();
  abstract public boolean reset();

// control and manipulate the flag of the object //
  abstract public boolean getNeedRefresh();     // read  the needRefresh flag
  abstract public void    clearNeedRefresh();   // clear the needRefresh flag
  abstract public String  getName();
  /**
   * Two forms of the same setting; getEnableString returns the text form of getEnable.
   */
  abstract public void    setEnable(int enable);
  abstract public void    setEnable(String enable);
  abstract public int     getEnable();
  abstract public String  getEnableString();
  @InternalUseOnly
  abstract public boolean isEnabled(int condition);
  };
