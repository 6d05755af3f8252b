package nxm.sys.libg;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Parser;

/**
 * A section title in a panel. The widgets added after it form its group (see
 * {@link GWidget#pGroup}): a click on the label opens or closes the group, and the panel shows
 * the group's widgets only while the label is open.
 * <p>
 * The state of the label ({@link #getActive()}):
 * <pre>
 *    1  open (opened by the user or at start); the panel makes it 3 once its layout has settled
 *    3  open, and may be collapsed by the panel to make room
 *    0  closed by the user
 *   -3  collapsed by the panel
 *   -1  hidden: neither the label nor its group is shown
 * </pre>
 * A click sends a message with the label's name, the new state as info and OPEN or CLOSED as data.
 */
public class GLabel extends GWidget {

  /** Flags that can be parsed by a script. */
  public static final String flagsList = GWidget.flagsList;

  /** Names of the states as given to the constructor or {@link #setValue(String)}. */
  public static final String stateList = "Hidden,Closed,Open";

  /** The last widget of the group, which ends the section (set by the panel). */
  public GWidget lastWidget;

  /**
   * Open until a state is given.
   */
  private int active = 1;

  /**
   * Constructor
   * @param parent : Parent of this GLabel
   * @param title : Section title shown on the label
   * @param state : Start state, one of {@link #stateList} (default Open)
   * @param flags : Status flags
   * @param handler : Message handler
   */
  public GLabel (Object parent, String title, String state, int flags, MessageHandler handler) {
    super("GLabel", parent, title, flags, handler);
    open(title, state);
    addTo(parent);
  }

  /**
   * Opens the label.
   * @param title : Section title
   * @param state : Start state (see {@link #stateList})
   */
  public void open (String title, String state) {
    open();
    // A missing or unknown state name gives Open.
    active = stateOf(state, 1);
    super.open(title, stringWidth(title) + 4*tw, th + ta/2);
  }

  /** The state for a name of {@link #stateList}: -1, 0 or 1; def if not a state name. */
  private static int stateOf (String state, int def) {
    // With positions 1 to 3 in stateList, Hidden gives -1, Closed 0 and Open 1; null gives
    // position 0 and so def.
    int i = (state == null) ? 0 : Parser.find(stateList, state.trim(), 0);
    return (i >= 1 && i <= 3) ? i - 2 : def;
  }

  /**
   * Gets the state (see the class description).
   * @return the state
   */
  public int getActive () {
    return active;
  }

  /**
   * Sets the state (see the class description) and has the panel lay out the group again.
   * @param active the state
   */
  public void setActive (int active) {
    // An unchanged state causes no new layout, which also ends loops with the panel.
    if (this.active == active) return;
    this.active = active;
    // A label that is not in a panel just repaints.
    if (wp != null) wp.layoutWidget(this);
    refresh();
  }

  /** Tells if the group is open. */
  private boolean isOpen () {
    // States 1 and 3 are open; a collapsed label (-3) counts as closed.
    return active > 0;
  }

  /**
   * Sets the state by name: Open, Closed or Hidden.
   * @param v the state name
   */
  @Override
  public void setValue (String v) {
    // An unknown name keeps the current state.
    setActive(stateOf(v, active));
  }

  /**
   * Gets the state name: OPEN, CLOSED (also when collapsed) or HIDDEN.
   * @return the name
   */
  @Override
  public Object getValue () {
    // State 3 also reports OPEN, and -3 reports CLOSED.
    if (active > 0) return "OPEN";
    if (active == -1) return "HIDDEN";
    return "CLOSED";
  }

  @Override
  public void paint () {
    if (g == null) return;
    shadowbox(0, 0, pos.w, pos.h, is(INLINE) ? -5 : 0);
    int yc = pos.h/2;
    // An arrow down marks an open group, an arrow right a closed one.
    drawDiamond(bw + tw, yc, 2*tw/3, isOpen() ? 2 : 8);
    setColor(theme.cwti);
    g.drawString(title, bw + 2*tw + tw/2, yc + ta/2 - 1);
  }

  @Override
  protected int processEventMessage (String name, int info, Object data) {
    if (!name.equals("BUTTON")) return -1;
    // Button 2 configures and button 1 toggles; other buttons are taken without effect.
    if (info == 2) {
      configure();
    }
    else if (info == 1) {
      setActionType();
      // A hidden label shows nothing to click on; any other state toggles.
      setActive(isOpen() ? 0 : 1);
      // The info is the state after the toggle.
      if (mh != null) sendWidgetMessage(label, active, getValue());
    }
    return 1;
  }

  @Override
  public String toString () {
    return toList((String)getValue(), "OPEN,CLOSED,HIDDEN");
  }
}
