package nxm.sys.libg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.MidasFrame;
import nxm.sys.lib.Command;
import nxm.sys.lib.Message;
import nxm.sys.lib.Registry;
import nxm.sys.lib.Table;

/**
 * A window of the graphics system: the owner of a drawing panel (an {@link MPanel} for AWT or
 * an {@link MJPanel} for Swing, as the {@link Theme} options say) and of everything needed to use
 * it: its life (open, addTo, display, pop, close), its geometry ({@link #pos}), the drawing
 * helpers used while it paints (shadow boxes, arrows, sliders, strings), its theme, and the
 * translation of mouse, key and window events into messages.
 * <p>
 * An MWindow is not itself a Component. Its panel calls {@link #process(String,int,Object)} to
 * paint ("PAINT" with the Graphics), and the window's listeners turn user input into calls of
 * process() with these names:
 * <pre>
 *   PAINT    info 0, data the Graphics           the panel needs painting
 *   REFRESH  info 0                              the contents should be redrawn
 *   RESIZE   info 0                              the panel changed size
 *   SHOWN    info 1 shown, -1 hidden or iconified
 *   EXIT     info 0                              the window's frame is being closed
 *   POINTER  info 0 moved, 9 entered, -9 exited, data the MouseEvent (px,py hold the position)
 *   BUTTON   info the button 1 (left), 2 (middle), 3 (right), data the MouseEvent
 *   DRAG     info the button, data the box: x,y where the drag started, w,h the offset so far
 *   DRAGBOX  info 1, data the box, when a drag ends
 *   KEYPRESS info the key code, data the key text (e.g. "M", "Enter")
 *   KEYRELEASE info the key code, data the key text
 *   FOCUS    info 1 gained, -1 lost
 * </pre>
 * The base version draws nothing of its own: it passes each of these on, as a Message, to its
 * MessageHandler {@link #mh} (PAINT after clearing the area to paint). Subclasses such as the
 * widgets override {@link #process(String,int,Object)} and {@link #paint()} instead.
 * When the window's frame closes, the handler gets "WINDOW" with data "CLOSING" and then "EXIT".
 * <p>
 * In headless mode (system property HEADLESS or java.awt.headless, or {@link #setHeadless(boolean)})
 * the panel is made (callers use it straight after open) but never shown, and no frame or
 * listener is made: geometry and state are kept, drawing and display calls do nothing.
 */
public class MWindow implements MessageHandler, MouseListener, MouseMotionListener, KeyListener,
                                FocusListener, ComponentListener {

  /** default size of a window given no size before it gets a frame of its own */
  private static final int DEF_WIDTH = 600, DEF_HEIGHT = 400;
  /** pixels the pointer must move with a button down before a drag starts */
  private static final int DRAG_START = 3;

  /** names of the cursors, indexed by the java.awt.Cursor type */
  private static final String[] CURSORS = { "Default", "Crosshair", "Text", "Wait",
    "SWResize", "SEResize", "NWResize", "NEResize", "NResize", "SResize", "WResize", "EResize",
    "Hand", "Move" };

  // ---- relations ----
  /** The window this one lies in (null for a window with a frame of its own) */
  public MWindow MW;
  /** The panel this window draws on (an MPanel, an MJPanel, or a user container) */
  public Container panel;
  /** What the window was put in: the parent window, a frame, a container, a pane ... */
  public Object parent;
  /** Where pop(0) pushes the window back into (a container, display or pane), if set */
  public Object pushParent;
  /** The handler that gets this window's messages */
  public MessageHandler mh;
  /** The colours used to draw */
  public Theme theme = Theme.global();

  // ---- state ----
  /** -2 waiting for the first paint, 1 shown, -1 hidden or iconified, -3 closed */
  public int status = -2;
  public String name;
  public String title;
  /** true if the window lies over another window (a dialog, menu or message) */
  public boolean isPopup;
  /** true if the panel is a Swing panel */
  public boolean useSwing;
  /** an extra key listener added to the panel with the others (e.g. for help keys) */
  public KeyListener hkl;
  /**
   * Events to ignore, a mask of: 1 mouse, 2 keyboard, 4 iconify, 8 move, 16 refresh and resize,
   * 32 push/pop, 64 middle mouse button.
   */
  public int eventFilter;

  // ---- geometry ----
  /** position and size: in the parent container, or on the screen for a window with its own frame */
  public MBox pos = new MBox();
  /** the current drag: x,y where it started, w,h the offset from there */
  public MBox box = new MBox();
  /** the drag box as last drawn by rubberbox() */
  public MBox rbox = new MBox();
  /** the area being painted */
  public MBox clip = new MBox();
  /** last pointer position in the panel */
  public int px, py;
  /** true while the pointer is over the panel */
  public boolean pactive;
  /** the button held down (1-3), 0 if none */
  public int button;
  /** 1 while the pointer is dragged with a button down, else 0 */
  public int dragging;

  // ---- drawing ----
  /** graphics for the paint in progress (see setGraphics) */
  public Graphics g;
  public Font font;
  public FontMetrics fm;

  /**
   * Read from the system setting when the window is made. setHeadless can turn it on, but cannot
   * turn it off on a headless system.
   */
  protected boolean headless = Theme.headlessSystem();

  /** the frame of a window that is not in any other window or container */
  private Frame frame;
  /** the frame of a popped window, and where it came from */
  private Frame popFrame;
  /**
   * Where a popped panel came from, and its bounds there, so pushIn can put it back. While popped,
   * setBounds writes to homeBounds.
   */
  private Container homeContainer;
  private MBox homeBounds;
  /**
   * Passes a frame close on to process when the panel is not a WindowListener itself. It is kept
   * so close() can remove it.
   */
  private WindowListener frameCloser;

  /** true once the pointer moved with a button down since the press */
  private boolean moved;
  /**
   * Counts clicks, so a click made up in mouseReleased is dropped if a real click came in first.
   */
  private int clickSerial;
  private boolean noAltTitle;
  private String toolTip;
  private String cursorName = CURSORS[0];
  /**
   * Raised by every setCursor and by close(). A restore thread acts only while the count still
   * equals its own.
   */
  private int cursorSerial;

// ------------------------------------------------------------
/**
 * Creates a window with no name, handler or parent; for subclasses that set these up themselves.
 */
  public MWindow () { }

// ------------------------------------------------------------
/**
 * Creates a window.
 *@param title the window title (also its name).
 *@param mh the handler of the window's messages.
 */
  public MWindow (String title, MessageHandler mh) {
    this(title, mh, null);
  }

// ------------------------------------------------------------
/**
 * Creates a window. A parent that is an MWindow makes this a pop up window over it, using its theme.
 *@param name the window name (also its title).
 *@param mh the handler of the window's messages.
 *@param parent what the window belongs to (may be null).
 */
  public MWindow (String name, MessageHandler mh, Object parent) {
    this.name = name;
    this.title = name;
    this.mh = mh;
    this.parent = parent;
    // A parent MWindow makes this a popup, so createPanel reads SWINGPOPUPS instead of
    // SWINGWINDOWS.
    if (parent instanceof MWindow) {
      MW = (MWindow)parent;
      isPopup = true;
      // The parent's theme object is shared, not copied.
      if (MW.theme != null) theme = MW.theme;
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Life
  //////////////////////////////////////////////////////////////////////////////

// ------------------------------------------------------------
/**
 * Opens the window: makes its panel (unless one was set already), sets font and colours and adds
 * the listeners. The window shows once it is put somewhere with {@link #addTo(Object)}.
 * In headless mode only the state is reset and the panel made (never shown).
 */
  public void open () {
    // Opening again sets the status back to waiting, even after close(), so the next PAINT marks
    // the window shown.
    status = -2;
    // A panel set before open(), as MWText sets one, is kept.
    if (panel == null) panel = createPanel();
    // Headless stops after making the panel: no font, metrics, colours or listeners are set.
    if (headless) return;
    if (ownPanel()) {
      if (font == null) font = new Font(Font.DIALOG, Font.PLAIN, 12);
      panel.setFont(font);
    }
    else {
      // A user container keeps its own font.
      if (panel.getFont() != null) font = panel.getFont();
      else if (font == null) font = new Font(Font.DIALOG, Font.PLAIN, 12);
    }
    // fm stays null until a non-headless open(), and addTo uses that to tell whether the window
    // was opened.
    fm = panel.getFontMetrics(font);
    applyTheme();
    addListeners();
  }

  /** Tells if the panel is one made for a window (not a user container). */
  private boolean ownPanel () {
    return panel instanceof MJPanel || panel instanceof MPanel;
  }

  /** Makes the panel: Swing if the options allow it for this kind of window, else AWT. */
  private Container createPanel () {
    // Swing needs SWING plus the option for this kind of window. SWINGALL alone is enough.
    useSwing = (Theme.getOption(Theme.SWING) && Theme.getOption(isPopup ? Theme.SWINGPOPUPS : Theme.SWINGWINDOWS))
               || Theme.getOption(Theme.SWINGALL);
    if (useSwing) {
      MJPanel p = new MJPanel(title);
      p.setMWindow(this);
      return p;
    }
    MPanel p = new MPanel(title);
    p.setMWindow(this);
    return p;
  }

// ------------------------------------------------------------
/**
 * Adds this window (and {@link #hkl}, if set) as listener of mouse, key, focus and size events
 * of the panel. Calling it again does not add the listeners twice.
 */
  public void addListeners () {
    if (panel == null || headless) return;
    // Removing first means a second call does not deliver each event twice.
    removeListeners();
    if (hkl != null) panel.addKeyListener(hkl);
    panel.addMouseListener(this);
    panel.addMouseMotionListener(this);
    panel.addKeyListener(this);
    panel.addFocusListener(this);
    panel.addComponentListener(this);
    // Focusable so the panel can get key events. mousePressed asks for the focus.
    panel.setFocusable(true);
  }

  /**
   * Expects a non-null panel, which every caller checks first.
   */
  private void removeListeners () {
    if (hkl != null) panel.removeKeyListener(hkl);
    panel.removeMouseListener(this);
    panel.removeMouseMotionListener(this);
    panel.removeKeyListener(this);
    panel.removeFocusListener(this);
    panel.removeComponentListener(this);
  }

// ------------------------------------------------------------
/**
 * Puts this window somewhere to be shown.
 * <ul>
 * <li>an MWindow: the panel goes on top of that window's panel, at {@link #pos};
 * <li>a MidasDisplay: the display holds the window (see MidasDisplay);
 * <li>a MidasFrame that is a window (MFrame, MJFrame): the frame is attached to this window and
 *     holds its panel (the panels MPanel and MJPanel are containers, below);
 * <li>a Container: the panel is added to it;
 * <li>a Command: if a panel's pane table in the command's registry (a Table with an MWindow
 *     under PANE0) has an entry under the command's ID, the window goes there (handed to its
 *     public add(MWindow) or addWindow(MWindow) method if it has one, else as above), else it
 *     gets a frame of its own; a window without a handler takes the command as its handler;
 * <li>any other object with a public method add(MWindow) or addWindow(MWindow) (e.g. a pane)
 *     is handed the window;
 * <li>null or anything else: the window gets a frame of its own.
 * </ul>
 * The window is opened first if needed. In headless mode only the relation to a parent window is kept.
 *@param container where to put the window.
 */
  public void addTo (Object container) {
    // The parent window is kept even in headless mode, so setAltTitle and close still reach it.
    if (container instanceof MWindow && container != this) MW = (MWindow)container;
    if (headless) return;
    // A window given a panel but never opened is opened here.
    if (panel == null || fm == null) open();
    if (panel == null) return;

    // Adding a window to itself skips every case below and ends in openFrame.
    if (container instanceof MWindow && container != this) {
      MWindow w = (MWindow)container;
      // An earlier parent is kept; only a missing one is filled in.
      if (parent == null) parent = w;
      // A parent not yet opened has no panel. This window is then not placed, though MW is already
      // set.
      if (w.panel == null) return;
      // pos is moved to fit the parent's size. For example, x 500 and width 200 in a parent 600
      // wide move to x 400.
      place(pos, w.pos);
      setBounds(pos);
      w.addOn(panel);
    }
    else if (container instanceof MidasDisplay) {
      parent = container;
      ((MidasDisplay)container).add(this);
    }
    else if (container instanceof MidasFrame && container instanceof Window) {
      MidasFrame f = (MidasFrame)container;
      parent = container;
      // The frame learns of the window before it gets the panel, and resizePanel runs only once
      // the panel is in.
      f.setMWindow(this);
      f.add(panel);
      f.resizePanel();
    }
    else if (container instanceof Container) {
      parent = container;
      ((Container)container).add(panel, 0);
      // Bounds apply only when a size is set; otherwise the container's layout decides.
      if (pos.w > 0 && pos.h > 0) panel.setBounds(pos.x, pos.y, pos.w, pos.h);
      ((Container)container).validate();
      panel.repaint();
    }
    else if (container instanceof Command) {
      // The command gets the window's messages unless a handler was given.
      if (mh == null) mh = (Command)container;
      Object host = findHost((Command)container);
      // No pane is registered under the command's ID, so the window gets a frame of its own.
      if (host == null) openFrame();
      else if (addByMethod(host)) {
        parent = host;
        if (host instanceof MWindow) MW = (MWindow)host;
      }
      else addTo(host);
    }
    else if (container != null && container != this && addByMethod(container)) {
      parent = container;
    }
    else {
      openFrame();
    }
  }

  /**
   * Looks for the place of a command's window: a pane table (a Table holding an MWindow under
   * PANE0, as a panel registers) with an entry under the command's ID.
   */
  private Object findHost (Command cmd) {
    String id = cmd.getID();
    // Without an ID or a registry there is nowhere to look.
    if (id == null || cmd.M == null || cmd.M.registry == null) return null;
    Registry reg = cmd.M.registry;
    // The first pane table found, in the order of getKeys, wins.
    String[] keys = reg.table.getKeys();
    for (String key : keys) {
      Object o = reg.table.get(key);
      if (!(o instanceof Table)) continue;
      Table panes = (Table)o;
      Object main = panes.get("PANE0");
      // Only a table whose PANE0 is an MWindow other than this one counts as a pane table.
      if (!(main instanceof MWindow) || main == this) continue;
      Object host = panes.get(id);
      if (host != null && host != this && host != cmd) return host;
    }
    return null;
  }

  /**
   * Hands this window to an object with a public add(MWindow) or addWindow(MWindow) method;
   * false if it has neither.
   */
  private boolean addByMethod (Object host) {
    Method m = null;
    // add is tried before addWindow, and the first one found is used.
    for (String method : new String[] { "add", "addWindow" }) {
      try {
        // getMethod finds only public methods whose parameter type is exactly MWindow.
        m = host.getClass().getMethod(method, MWindow.class);
        break;
      }
      catch (NoSuchMethodException e) {
        m = null;
      }
    }
    if (m == null) return false;
    try {
      m.invoke(host, this);
      refresh();
      return true;
    }
    catch (Exception e) {
      // A method that exists but fails is an error. It does not fall back to a frame.
      throw new RuntimeException("Can not add window " + name + " to " + host, e);
    }
  }

  /** Gives the window a frame of its own, at pos (or a default size at a place the system picks). */
  private void openFrame () {
    // There is at most one own frame; a second call does nothing.
    if (panel == null || headless || frame != null) return;
    Container old = panel.getParent();
    // The panel leaves the container it was in before it goes into the frame.
    if (old != null) old.remove(panel);
    // A window with its own frame lies in no other window, so setAltTitle stops at this window.
    MW = null;
    frame = createFrame(null);
    // A panel that is a WindowListener gets the frame's events itself.
    if (panel instanceof WindowListener) {
      frame.addWindowListener((WindowListener)panel);
    }
    else {
      // A user container is not a frame listener, so the closing is passed on here.
      frameCloser = new WindowAdapter() {
        @Override public void windowClosing (WindowEvent e) { process("EXIT", 0); }
      };
      frame.addWindowListener(frameCloser);
    }
    // This lets componentMoved keep pos at the frame's screen position.
    frame.addComponentListener(this);
    parent = frame;
    // 0,0 counts as no position, so a window placed at 0,0 is placed by the platform instead.
    if (pos.x != 0 || pos.y != 0) frame.setLocation(pos.x, pos.y);
    else frame.setLocationByPlatform(true);
    frame.setVisible(true);
  }

  /** Makes a frame holding the panel, sized to pos (or the default size). */
  private Frame createFrame (GraphicsConfiguration gc) {
    String t = (title == null) ? "" : title;
    Frame f;
    // A Swing panel needs a JFrame with its content pane.
    if (useSwing || panel instanceof JComponent) {
      JFrame jf = (gc == null) ? new JFrame(t) : new JFrame(t, gc);
      // Closing does nothing by itself. The window listeners decide, through EXIT or pop(0).
      jf.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      jf.getContentPane().setLayout(new BorderLayout());
      jf.getContentPane().add(panel, BorderLayout.CENTER);
      f = jf;
    }
    else {
      f = (gc == null) ? new Frame(t) : new Frame(t, gc);
      f.setLayout(new BorderLayout());
      f.add(panel, BorderLayout.CENTER);
    }
    // A zero or negative size gives the default of 600 by 400.
    int w = (pos.w > 0) ? pos.w : DEF_WIDTH;
    int h = (pos.h > 0) ? pos.h : DEF_HEIGHT;
    // The preferred size and pack() make the inner area the size asked for; the frame is larger by
    // its borders.
    panel.setPreferredSize(new Dimension(w, h));
    f.pack();
    // pos holds the panel size, not the frame size.
    pos.w = w;
    pos.h = h;
    return f;
  }

// ------------------------------------------------------------
/**
 * Adds a component on top of this window's panel and shows it.
 *@param c the component (usually the panel of another window).
 */
  public void addOn (Container c) {
    addOn(c, 0);
  }

// ------------------------------------------------------------
/**
 * Adds a component on top of this window's panel.
 *@param c the component (usually the panel of another window).
 *@param mode 0 (or more) to also show and repaint it, -1 (or less) to add it without display.
 */
  public void addOn (Container c, int mode) {
    if (c == null || panel == null || headless) return;
    // A child already in the panel is only raised to the front, not added twice.
    if (c.getParent() != panel) panel.add(c, 0);
    else panel.setComponentZOrder(c, 0);
    if (mode >= 0) {
      c.setVisible(true);
      c.validate();
      c.repaint();
    }
  }

// ------------------------------------------------------------
/**
 * Shows or hides the window.
 *@param level 1 show (restoring an iconified frame), 2 or more also bring the frame to front,
 *             0 redraw only, -1 iconify a frame (hide a window inside another), -2 or less hide.
 *             Iconify and hide of a frame are skipped if the event filter has 4 (NoIconify).
 */
  public void display (int level) {
    // A closed window is never shown again here.
    if (headless || panel == null || status == -3) return;
    if (level == 0) {
      refresh();
      return;
    }
    // A popped window is shown through its pop frame.
    Frame f = (popFrame != null) ? popFrame : frame;
    if (f == null) {
      // Inside a container, any negative level hides the panel, -1 included.
      panel.setVisible(level > 0);
      if (level > 0) refresh();
      return;
    }
    if (level > 0) {
      f.setVisible(true);
      // Only the iconified bit is cleared, so a maximized state stays.
      if ((f.getExtendedState() & Frame.ICONIFIED) != 0) f.setExtendedState(f.getExtendedState() & ~Frame.ICONIFIED);
      if (level > 1) f.toFront();
    }
    else if ((eventFilter & 4) == 0) {
      if (level == -1) f.setExtendedState(f.getExtendedState() | Frame.ICONIFIED);
      else f.setVisible(false);
    }
  }

// ------------------------------------------------------------
/**
 * Pops the window out into a frame of its own, or pushes it back.
 *@param mode 1 pop out, 0 push back, -1 toggle.
 */
  public void pop (int mode) {
    pop(mode, null, false);
  }

// ------------------------------------------------------------
/**
 * Pops the window out onto a screen, or pushes it back.
 *@param mode 1 pop out, 0 push back, -1 toggle.
 *@param device the screen to pop onto (null for the default).
 */
  public void pop (int mode, GraphicsDevice device) {
    pop(mode, device, false);
  }

// ------------------------------------------------------------
/**
 * Pops the window out, or pushes it back.
 *@param mode 1 pop out, 0 push back, -1 toggle.
 *@param zoom true to pop out to a maximized frame.
 */
  public void pop (int mode, boolean zoom) {
    pop(mode, null, zoom);
  }

  private void pop (int mode, GraphicsDevice device, boolean zoom) {
    // Filter 32 blocks both pop and push.
    if (headless || panel == null || status == -3 || (eventFilter & 32) != 0) return;
    // Any negative mode toggles.
    if (mode < 0) mode = isPopped() ? 0 : 1;
    if (mode > 0) popOut(device, zoom);
    else pushIn();
  }

  /** Moves the panel from where it lies into a frame of its own; closing that frame pushes it back. */
  private void popOut (GraphicsDevice device, boolean zoom) {
    // Popping a window that is already popped only brings its frame to the front.
    if (popFrame != null) {
      popFrame.toFront();
      return;
    }
    Container home = panel.getParent();
    // A window with a frame of its own, or one not shown anywhere, has nothing to pop out of.
    if (home == null || frame != null) {
      display(2);
      return;
    }
    homeContainer = home;
    // Saved for pushIn. While popped, setBounds and setLocation write here instead of to pos.
    homeBounds = new MBox(panel.getX(), panel.getY(), panel.getWidth(), panel.getHeight());
    home.remove(panel);
    // The area the panel left is repainted in the old container.
    home.repaint(homeBounds.x, homeBounds.y, homeBounds.w, homeBounds.h);
    // The pop frame gets the size the panel had where it was.
    pos.w = homeBounds.w;
    pos.h = homeBounds.h;
    GraphicsConfiguration gc = (device == null) ? null : device.getDefaultConfiguration();
    popFrame = createFrame(gc);
    // Closing the pop frame pushes the panel back; it does not close the window.
    popFrame.addWindowListener(new WindowAdapter() {
      @Override public void windowClosing (WindowEvent e) { pop(0); }
    });
    popFrame.addComponentListener(this);
    if (gc != null) {
      Rectangle r = gc.getBounds();
      // Placed 50 pixels in from the screen's top left; for example, a screen at 1920,0 gives
      // 1970,50.
      popFrame.setLocation(r.x + 50, r.y + 50);
    }
    else {
      popFrame.setLocationByPlatform(true);
    }
    if (zoom) popFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
    panel.setVisible(true);
    popFrame.setVisible(true);
    process("SHOWN", 1);
    refresh();
  }

  /** Moves the panel back from its pop frame, or into the push parent if one is set. */
  private void pushIn () {
    // Nothing to do when the window is neither popped nor given a push parent.
    if (pushParent == null && popFrame == null) return;
    Frame pf = popFrame;
    // popFrame is cleared first, so setBounds, resize and isPopped no longer treat the window as
    // popped.
    popFrame = null;
    if (pf != null) {
      pf.removeComponentListener(this);
      pf.remove(panel);     // a JFrame removes it from its content pane
      pf.dispose();
    }
    else if (frame != null) {
      // A window with a frame of its own moves into the push parent, and the frame goes.
      Frame f = frame;
      frame = null;
      f.removeComponentListener(this);
      f.setVisible(false);
      f.remove(panel);
      f.dispose();
    }
    else if (panel.getParent() != null && pushParent != null) {
      panel.getParent().remove(panel);
    }

    // A push parent wins over the home the panel was popped from.
    if (pushParent != null) {
      Object target = pushParent;
      if (target instanceof MWindow) MW = (MWindow)target;
      if (target instanceof MidasDisplay) ((MidasDisplay)target).add(this);
      else if (target instanceof MWindow) ((MWindow)target).addOn(panel);
      else if (target instanceof Container) {
        ((Container)target).add(panel, 0);
        ((Container)target).validate();
      }
      else addByMethod(target);
      parent = target;
    }
    else if (homeContainer != null) {
      homeContainer.add(panel, 0);
      // setPanelBounds updates pos too, so pos matches the place again.
      if (homeBounds != null) setPanelBounds(homeBounds.x, homeBounds.y, homeBounds.w, homeBounds.h);
      panel.setVisible(true);
      homeContainer.validate();
    }
    // resize(0) takes pos from where the panel lies now, without setting it back.
    resize(0);
    process("SHOWN", 1);
    refresh();
  }

  private void setPanelBounds (int x, int y, int w, int h) {
    pos.setBounds(x, y, w, h);
    panel.setBounds(x, y, w, h);
  }

// ------------------------------------------------------------
/**
 * Tells if the window is popped out of where it was into a frame of its own.
 *@return true if popped.
 */
  public boolean isPopped () {
    return popFrame != null;
  }

// ------------------------------------------------------------
/**
 * Tells if the panel is shown where it was put (not popped out, not hidden).
 *@return true if shown in place.
 */
  public boolean isPanelVisible () {
    return panel != null && !headless && popFrame == null && panel.isVisible();
  }

// ------------------------------------------------------------
/**
 * Closes the window: removes the panel from where it lies (disposing any frame of its own),
 * and marks the window closed (status -3). Closing twice does nothing.
 */
  public void close () {
    if (status == -3) return;
    // The status is set first, so events raised while closing are dropped by process (all but
    // PAINT).
    status = -3;
    // Cancels any pending cursor restore.
    cursorSerial++;
    if (panel != null && !headless) {
      removeListeners();
      Frame pf = popFrame;
      popFrame = null;
      if (pf != null) {
        pf.removeComponentListener(this);
        // A pop frame is disposed with the panel; the panel does not go back home.
        pf.dispose();
      }
      if (frame != null) {
        frame.removeComponentListener(this);
        if (panel instanceof WindowListener) frame.removeWindowListener((WindowListener)panel);
        if (frameCloser != null) frame.removeWindowListener(frameCloser);
        frame.dispose();
        frame = null;
      }
      else {
        Container p = panel.getParent();
        if (p != null) {
          p.remove(panel);
          // Repaints the area left behind, using pos as coordinates in the parent.
          p.repaint(pos.x, pos.y, pos.w, pos.h);
        }
      }
    }
    // The parent window redraws the part this window covered. A closed parent is left alone.
    if (MW != null && MW != this && MW.status != -3) MW.refresh(pos);
    g = null;
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Geometry
  //////////////////////////////////////////////////////////////////////////////

// ------------------------------------------------------------
/**
 * Sets position and size from a box.
 *@param b the box.
 */
  public void setBounds (MBox b) {
    setBounds(b.x, b.y, b.w, b.h);
  }

// ------------------------------------------------------------
/**
 * Sets position and size: in the parent, or of the frame on the screen (the size being the
 * inner size) for a window with a frame of its own. A popped window keeps its frame; the
 * bounds then apply when it is pushed back.
 *@param x the left edge.
 *@param y the top edge.
 *@param w the width.
 *@param h the height.
 */
  public void setBounds (int x, int y, int w, int h) {
    if (popFrame != null) {
      // While popped only the home bounds change; pos and the pop frame stay as they are.
      homeBounds = new MBox(x, y, w, h);
      return;
    }
    pos.setBounds(x, y, w, h);
    if (panel == null || headless) return;
    if (frame != null) {
      frame.setLocation(x, y);
      // For an own frame, w and h are the panel size inside it; the frame grows by its borders.
      setFrameSize(frame, w, h);
    }
    else {
      panel.setBounds(x, y, w, h);
    }
  }

// ------------------------------------------------------------
/**
 * Sets the position, see {@link #setBounds(int,int,int,int)}.
 *@param x the left edge.
 *@param y the top edge.
 */
  public void setLocation (int x, int y) {
    if (popFrame != null) {
      if (homeBounds != null) { homeBounds.x = x; homeBounds.y = y; }
      return;
    }
    pos.x = x;
    pos.y = y;
    if (panel == null || headless) return;
    if (frame != null) frame.setLocation(x, y);
    else panel.setLocation(x, y);
  }

// ------------------------------------------------------------
/**
 * Sets the size, see {@link #setBounds(int,int,int,int)}.
 *@param w the width.
 *@param h the height.
 */
  public void setSize (int w, int h) {
    // Unlike setBounds, this resizes a popped window's frame and changes pos.
    pos.w = w;
    pos.h = h;
    if (panel == null || headless) return;
    Frame f = (popFrame != null) ? popFrame : frame;
    if (f != null) setFrameSize(f, w, h);
    else panel.setSize(w, h);
  }

  /** Sizes a frame so its panel gets the given size. */
  private void setFrameSize (Frame f, int w, int h) {
    // pack() sizes from the preferred size, so setSize alone would be undone.
    panel.setPreferredSize(new Dimension(w, h));
    panel.setSize(w, h);
    f.pack();
  }

// ------------------------------------------------------------
/**
 * Takes position and size from the panel as it is now, and optionally applies them again.
 *@param doPass 1 (or more) to also set the panel bounds from the box (not while popped).
 */
  public void resize (int doPass) {
    if (panel != null && !headless) {
      // In a frame the panel's x,y are relative to the frame, so pos keeps the frame's screen
      // position.
      if (frame == null && popFrame == null) {
        pos.x = panel.getX();
        pos.y = panel.getY();
      }
      // A panel not laid out yet (size 0) leaves the size in pos.
      if (panel.getWidth() > 0 && panel.getHeight() > 0) {
        pos.w = panel.getWidth();
        pos.h = panel.getHeight();
      }
    }
    // A popped window's box is that of its frame, which is no place to go back to.
    if (doPass > 0 && popFrame == null) setBounds(pos);
  }

// ------------------------------------------------------------
/**
 * Moves a box so it lies inside an area of the given size (area.w by area.h from 0,0); a box
 * larger than the area is put at its left or top edge.
 *@param b the box to move.
 *@param area the area (only its size is used).
 */
  public void place (MBox b, MBox area) {
    // An area with no size yet leaves the box as it is.
    if (b == null || area == null || area.w <= 0 || area.h <= 0) return;
    // For example, an area 600 wide and a box at x 500, width 200 give x 400. A box 700 wide gives
    // -100, then 0.
    if (b.x + b.w > area.w) b.x = area.w - b.w;
    if (b.y + b.h > area.h) b.y = area.h - b.h;
    // Checked after the right and bottom edges, so an oversized box ends at the left or top edge.
    if (b.x < 0) b.x = 0;
    if (b.y < 0) b.y = 0;
  }

// ------------------------------------------------------------
/**
 * Lays the window out again after a change of size or font, and redraws it.
 */
  public void setup () {
    resize(0);
    refresh();
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Drawing
  //////////////////////////////////////////////////////////////////////////////

// ------------------------------------------------------------
/**
 * Asks for the whole window to be repainted.
 */
  public void refresh () {
    if (panel != null && !headless) panel.repaint();
  }

// ------------------------------------------------------------
/**
 * Asks for part of the window to be repainted; the paint then gets this box as its clip.
 *@param b the part to repaint (null for all).
 */
  public void refresh (MBox b) {
    if (b == null) refresh();
    else if (panel != null && !headless) panel.repaint(b.x, b.y, b.w, b.h);
  }

// ------------------------------------------------------------
/**
 * Paints the window with the given graphics: sets the graphics, then calls {@link #paint()}.
 *@param gr the graphics of the panel.
 */
  public void paintComponent (Graphics gr) {
    setGraphics(gr);
    paint();
  }

// ------------------------------------------------------------
/**
 * Paints the window contents. The base version clears the area to paint and passes PAINT with
 * the graphics on to the handler.
 */
  public void paint () {
    // g is set only while a paint is in progress.
    if (g == null) return;
    clear();
    send("PAINT", 0, g);
  }

// ------------------------------------------------------------
/**
 * Sets the graphics to draw with (and the window font on it); the clip box is taken from it.
 *@param gr the graphics (null when not painting).
 */
  public void setGraphics (Graphics gr) {
    g = gr;
    if (gr == null) return;
    if (font != null) gr.setFont(font);
    // A null clip from the Graphics gives the whole panel.
    setClipBounds(gr.getClipBounds());
  }

// ------------------------------------------------------------
/**
 * Sets the clip box of the paint in progress.
 *@param r the area being painted (null for all of the window).
 */
  public void setClipBounds (Rectangle r) {
    if (r != null) clip.setBounds(r.x, r.y, r.width, r.height);
    else if (panel != null && !headless) clip.setBounds(0, 0, panel.getWidth(), panel.getHeight());
    else clip.setBounds(0, 0, pos.w, pos.h);
  }

// ------------------------------------------------------------
/**
 * Gets the clip box of the paint in progress.
 *@return the area being painted.
 */
  public MBox getClipBounds () {
    return clip;
  }

// ------------------------------------------------------------
/**
 * Fills the area being painted with the window background.
 */
  public void clear () {
    if (g == null) return;
    Color c = g.getColor();
    // This is the panel's background, which applyTheme sets from the theme unless the panel is a
    // user container.
    g.setColor((panel != null) ? panel.getBackground() : theme.cbg);
    g.fillRect(clip.x, clip.y, clip.w, clip.h);
    g.setColor(c);
  }

// ------------------------------------------------------------
/**
 * Draws a box with shaded edges in the theme's widget colours. The current colour is kept.
 *@param x the left edge.
 *@param y the top edge.
 *@param w the width.
 *@param h the height.
 *@param mode the kind of box:<br>
 *   0 raised and filled with the widget background (flat with an inline theme)<br>
 *   &gt;0 raised edges of that thickness only, no fill (e.g. marks over a box)<br>
 *   -2 filled, with a sunken edge of 1 pixel (inline widgets)<br>
 *   -5 title strip: filled, raised edge of 1 pixel<br>
 *   -6 filled only (inline frames)<br>
 *   -7 title strip as -5 with a push/pop mark (a small crossed box) in its last 15 pixels<br>
 *   other negative: filled with a sunken edge of -mode pixels
 */
  public void shadowbox (int x, int y, int w, int h, int mode) {
    // Empty or negative sizes draw nothing.
    if (g == null || w <= 0 || h <= 0) return;
    Color c = g.getColor();
    Color top = theme.cwts, bot = theme.cwbs;
    if (mode > 0) {
      // An inline theme draws a flat 1 pixel outline instead of bevels.
      if (theme.isInline()) outline(g, x, y, w, h, bot);
      else bevel(g, x, y, w, h, top, bot, mode);
    }
    else {
      g.setColor(theme.cwbg);
      g.fillRect(x, y, w, h);
      if (mode == 0) {
        if (theme.isInline()) outline(g, x, y, w, h, bot);
        else bevel(g, x, y, w, h, top, bot, 2);
      }
      else if (mode == -2) bevel(g, x, y, w, h, bot, top, 1);
      else if (mode == -5 || mode == -7) {
        bevel(g, x, y, w, h, top, bot, 1);
        // The mark needs a strip more than 20 pixels wide.
        if (mode == -7 && w > 20) {
          // The mark side is at most 9: h 16 gives 9, h 10 gives 6, and under 3 the mark is
          // skipped.
          int s = Math.min(9, h - 4);
          // The mark starts 12 pixels in from the right edge and is centred vertically.
          int bx = x + w - 12, by = y + (h - s) / 2;
          if (s > 2) {
            g.setColor(theme.cwfg);
            g.drawRect(bx, by, s, s);
            g.drawLine(bx, by, bx + s, by + s);
            g.drawLine(bx, by + s, bx + s, by);
          }
        }
      }
      else if (mode != -6) bevel(g, x, y, w, h, bot, top, -mode);
    }
    g.setColor(c);
  }

  /** Draws edges of the given thickness: top and left in one colour, bottom and right in the other. */
  private static void bevel (Graphics g, int x, int y, int w, int h, Color top, Color bot, int thick) {
    // The thickness is capped at half the smaller side so the edges never cross: w 10, h 3, thick
    // 2 gives 1.
    int n = Math.min(thick, Math.min(w, h) / 2);
    for (int i = 0; i < n; i++) {
      // Each pass is one pixel further in; x2,y2 are the last pixels inside the box.
      int x1 = x + i, y1 = y + i, x2 = x + w - 1 - i, y2 = y + h - 1 - i;
      g.setColor(top);
      g.drawLine(x1, y1, x2, y1);
      g.drawLine(x1, y1, x1, y2);
      g.setColor(bot);
      g.drawLine(x1, y2, x2, y2);
      g.drawLine(x2, y1, x2, y2);
    }
  }

  /** Draws a 1 pixel outline. */
  private static void outline (Graphics g, int x, int y, int w, int h, Color c) {
    g.setColor(c);
    // drawRect covers w+1 by h+1 pixels, hence the -1.
    g.drawRect(x, y, w - 1, h - 1);
  }

// ------------------------------------------------------------
/**
 * Draws a part of a diamond of arrows centred at x,y, whose corners lie th pixels from the
 * centre. The current colour is kept.
 *@param x the centre.
 *@param y the centre.
 *@param th the half size.
 *@param dir what to draw:<br>
 *   'b' the diamond outline with shaded edges, filled with the widget background<br>
 *   'B' a solid diamond (widget foreground) with shaded edges<br>
 *   'u','d','l','r' the top, bottom, left or right corner filled as an arrow (highlight colour)<br>
 *   'm' the right corner as a menu mark: the arrow with a bar before it
 */
  public void shadowarrow (int x, int y, int th, char dir) {
    if (g == null || th <= 0) return;
    Color c = g.getColor();
    // Arrows fill the outer half, from the corner at th to a base at th/2. For example, th 8 gives
    // a base 8 wide, 4 from the centre.
    int h2 = th / 2;
    switch (dir) {
      case 'b':
      case 'B': {
        int[] xs = { x, x + th, x, x - th };
        int[] ys = { y - th, y, y + th, y };
        g.setColor(dir == 'B' ? theme.cwfg : theme.cwbg);
        g.fillPolygon(xs, ys, 4);
        g.setColor(theme.cwts);
        g.drawLine(x - th, y, x, y - th);
        g.drawLine(x, y - th, x + th, y);
        g.setColor(theme.cwbs);
        g.drawLine(x + th, y, x, y + th);
        g.drawLine(x, y + th, x - th, y);
        break;
      }
      case 'u':
        fillTriangle(x, y - th, x - h2, y - h2, x + h2, y - h2, theme.cwfh);
        break;
      case 'd':
        fillTriangle(x, y + th, x - h2, y + h2, x + h2, y + h2, theme.cwfh);
        break;
      case 'l':
        fillTriangle(x - th, y, x - h2, y - h2, x - h2, y + h2, theme.cwfh);
        break;
      case 'r':
        fillTriangle(x + th, y, x + h2, y - h2, x + h2, y + h2, theme.cwfh);
        break;
      case 'm':
        fillTriangle(x + th, y, x + h2, y - h2, x + h2, y + h2, theme.cwfh);
        // The bar lies 2 pixels before the arrow base, in the highlight colour fillTriangle left
        // set.
        g.drawLine(x + h2 - 2, y - h2, x + h2 - 2, y + h2);
        break;
      // Any other character draws nothing.
      default:
        break;
    }
    g.setColor(c);
  }

  private void fillTriangle (int x1, int y1, int x2, int y2, int x3, int y3, Color col) {
    g.setColor(col);
    g.fillPolygon(new int[] { x1, x2, x3 }, new int[] { y1, y2, y3 }, 3);
  }

// ------------------------------------------------------------
/**
 * Draws a horizontal slider: a sunken track from x to x+w and a raised knob on it. The current
 * colour is kept.
 *@param x the left end of the track.
 *@param y the middle of the track (h=0) or its top (h&gt;0).
 *@param w the track length.
 *@param h the track height; 0 for a thin track line.
 *@param frac the knob position, 0 (left end) to 1 (right end).
 *@param mode 1 to draw the knob highlighted (while dragged), else 0.
 */
  public void sliderbox (int x, int y, int w, int h, double frac, int mode) {
    if (g == null || w <= 0) return;
    Color c = g.getColor();
    // !(frac >= 0) also catches NaN, which becomes 0.
    if (!(frac >= 0)) frac = 0;
    if (frac > 1) frac = 1;
    int yc;
    if (h > 0) {
      g.setColor(theme.cwbg);
      g.fillRect(x, y, w, h);
      // The track is sunken: dark top and left.
      bevel(g, x, y, w, h, theme.cwbs, theme.cwts, 1);
      yc = y + h / 2;
    }
    else {
      g.setColor(theme.cwbs);
      g.drawLine(x, y - 1, x + w, y - 1);
      g.setColor(theme.cwts);
      g.drawLine(x, y, x + w, y);
      yc = y;
    }
    // The knob is 6 wide, and at least 10 high or 4 more than the track: h 12 gives 16.
    int kw = 6, kh = Math.max(10, h + 4);
    // The knob is centred at frac along the track: x 10, w 100, frac 0.5 give kx 57.
    int kx = x + (int)(frac * w) - kw / 2;
    // Only bit 1 of mode counts.
    g.setColor((mode & 1) != 0 ? theme.cwfh : theme.cwbg);
    g.fillRect(kx, yc - kh / 2, kw, kh);
    bevel(g, kx, yc - kh / 2, kw, kh, theme.cwts, theme.cwbs, 1);
    g.setColor(c);
  }

// ------------------------------------------------------------
/**
 * Draws a vertical slider (scroll bar) with a theme's colours. The current colour is kept.
 *@param x the centre line of the slider.
 *@param y the top of the track.
 *@param w the width of the slider, which is also the knob height (0 for the default of 8).
 *@param h the height of the track.
 *@param frac the knob position, 0 (top) to 1 (bottom); values outside are taken as the nearest end.
 *@param flags 1 knob highlighted (while dragged), 2 fill the track with the widget background,
 *             4 draw the track as a sunken box with a 2 pixel margin for the knob
 *             (otherwise the track is a centre line).
 *@param g the graphics to draw with.
 *@param t the theme for the colours.
 */
  public static void drawVSlider (int x, int y, int w, int h, double frac, int flags, Graphics g, Theme t) {
    if (g == null || t == null || h <= 0) return;
    Color c = g.getColor();
    if (!(frac >= 0)) frac = 0;
    if (frac > 1) frac = 1;
    // The knob is square, kw by kw; w 0 gives 8 by 8.
    int kw = (w > 0) ? w : 8;
    int kh = kw;
    int x0 = x - kw / 2;
    if ((flags & 2) != 0) {
      g.setColor(t.cwbg);
      g.fillRect(x0, y, kw, h);
    }
    // travel is how far the knob top can move: h 100 and kw 8 give 92.
    int top = y, travel = h - kh;
    if ((flags & 4) != 0) {
      bevel(g, x0, y, kw, h, t.cwbs, t.cwts, 1);
      top = y + 2;
      // With a box the knob keeps 2 pixels from each end: h 100 and kw 8 give top y+2 and travel
      // 88.
      travel = h - kh - 4;
    }
    else {
      g.setColor(t.cwbs);
      g.drawLine(x, y, x, y + h - 1);
    }
    // A track shorter than the knob pins the knob at the top.
    if (travel < 0) travel = 0;
    int ky = top + (int)(frac * travel);
    g.setColor((flags & 1) != 0 ? t.cwfh : t.cwbg);
    // The knob is 1 pixel narrower than the slider on each side.
    g.fillRect(x0 + 1, ky, kw - 2, kh);
    bevel(g, x0 + 1, ky, kw - 2, kh, t.cwts, t.cwbs, 1);
    g.setColor(c);
  }

// ------------------------------------------------------------
/**
 * Draws a string centred on x.
 *@param s the text.
 *@param x the centre.
 *@param y the baseline (flags 1) or the vertical centre of the text.
 *@param size the font size (0 or less for the window font).
 *@param flags 1 y is the baseline, 8 title colour, 16 dimmed colour (both for text on a widget
 *             box), else the window foreground (text on the window background, e.g. the name of
 *             an empty pane).
 */
  public void drawString (String s, int x, int y, int size, int flags) {
    if (g == null || s == null) return;
    Color c = g.getColor();
    Font f0 = g.getFont();
    if (size > 0) {
      Font base = (font != null) ? font : f0;
      // deriveFont keeps the face and style and changes only the size.
      g.setFont(base.deriveFont((float)size));
    }
    FontMetrics m = g.getFontMetrics();
    int sx = x - m.stringWidth(s) / 2;
    // To centre on y, the baseline goes half of ascent minus descent lower: ascent 12, descent 3
    // give y+4.
    int sy = ((flags & 1) != 0) ? y : y + (m.getAscent() - m.getDescent()) / 2;
    // 16 wins over 8 when both are set.
    if ((flags & 16) != 0) g.setColor(MColor.blend(theme.cwfg, theme.cwbg));
    else if ((flags & 8) != 0) g.setColor(theme.cwti);
    else g.setColor(theme.cfg);
    g.drawString(s, sx, sy);
    // Font and colour are put back, so the caller's Graphics is unchanged.
    g.setFont(f0);
    g.setColor(c);
  }

// ------------------------------------------------------------
/**
 * Draws or removes the drag box: a rectangle from where the drag started (box.x, box.y) to
 * where the pointer is now (offset box.w, box.h), drawn in XOR so drawing it twice removes it.
 *@param mode 0 remove the last box and draw at box, 1 draw at box and hold, -1 remove and clear.
 */
  public void rubberbox (int mode) {
    if (panel == null || headless) return;
    // Draws on the panel outside a paint, with a Graphics of its own that is disposed below.
    Graphics gr = panel.getGraphics();
    if (gr == null) return;
    try {
      // Drawing the old box again in XOR erases it. An rbox with no width and no height was never
      // drawn.
      if (mode <= 0 && (rbox.w != 0 || rbox.h != 0)) xorBox(gr, rbox);
      if (mode >= 0) {
        rbox.setBounds(box);
        xorBox(gr, rbox);
      }
      if (mode < 0) rbox.setBounds(0, 0, 0, 0);
    }
    finally {
      gr.dispose();
    }
  }

  private void xorBox (Graphics gr, MBox b) {
    // A drag up or left has a negative w or h, which is made positive: x 50, w -20 give x 30,
    // width 20.
    int x = Math.min(b.x, b.x + b.w), y = Math.min(b.y, b.y + b.h);
    gr.setColor(theme.cfg);
    // XOR with the background swaps the two colours, so a second draw restores the pixels.
    gr.setXORMode(theme.cbg);
    gr.drawRect(x, y, Math.abs(b.w), Math.abs(b.h));
    // Paint mode is restored so the Graphics draws normally afterwards.
    gr.setPaintMode();
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Theme, title, cursor, font
  //////////////////////////////////////////////////////////////////////////////

// ------------------------------------------------------------
/**
 * Sets the theme and redraws.
 *@param t the theme to use (shared, not copied).
 */
  public void setTheme (Theme t) {
    if (t == null) return;
    theme = t;
    applyTheme();
    refresh();
  }

// ------------------------------------------------------------
/**
 * Sets the theme from a Theme, a Table of theme colours (applied to a copy of the current theme)
 * or a theme name. Null changes nothing.
 *@param t the theme.
 */
  public void setTheme (Object t) {
    if (t instanceof Theme) setTheme((Theme)t);
    else if (t instanceof Table) {
      // A Table changes a copy, so a shared or global theme is left unchanged.
      Theme nt = theme.copy();
      nt.createTheme((Table)t);
      setTheme(nt);
    }
    else if (t != null) setTheme(t.toString());
  }

// ------------------------------------------------------------
/**
 * Sets the theme (see {@link #setTheme(Object)}) and its inline (flat) drawing. The global theme
 * is copied first rather than changed.
 *@param t the theme.
 *@param inline true for flat boxes.
 */
  public void setTheme (Object t, boolean inline) {
    setTheme(t);
    setInline(inline);
  }

// ------------------------------------------------------------
/**
 * Sets the theme to a copy of the current one with the colours of a predefined theme.
 *@param themeName the name, see {@link Theme#themeList}; null or empty changes nothing.
 */
  public void setTheme (String themeName) {
    if (themeName == null || themeName.trim().length() == 0) return;
    Theme nt = theme.copy();
    nt.setByName(themeName);
    setTheme(nt);
  }

// ------------------------------------------------------------
/**
 * Sets the theme by name (see {@link #setTheme(String)}) and its inline (flat) drawing.
 *@param themeName the name.
 *@param inline true for flat boxes.
 */
  public void setTheme (String themeName, boolean inline) {
    setTheme(themeName);
    setInline(inline);
  }

  private void setInline (boolean inline) {
    // Only the global theme is copied. A theme of this window's own, or one shared with a parent,
    // is changed in place.
    if (theme == Theme.global()) theme = theme.copy();
    theme.setInline(inline);
    refresh();
  }

  /** Gives the panel the theme's colours (a user container keeps its own). */
  private void applyTheme () {
    // A user container keeps its own colours.
    if (!ownPanel() || headless || theme == null) return;
    panel.setBackground(theme.cbg);
    panel.setForeground(theme.cfg);
  }

// ------------------------------------------------------------
/**
 * Sets the title, shown on the window's frame if it has one.
 *@param title the title.
 */
  public void setTitle (String title) {
    this.title = title;
    if (headless) return;
    if (panel instanceof MJPanel) ((MJPanel)panel).setTitle(title);
    else if (panel instanceof MPanel) ((MPanel)panel).setTitle(title);
    Frame f = (popFrame != null) ? popFrame : frame;
    if (f != null) f.setTitle(title == null ? "" : title);
  }

// ------------------------------------------------------------
/**
 * Shows another text in place of the title of the frame the window lies in, e.g. a readout.
 * Windows inside others pass it up to the outermost one.
 *@param text the text (null to show the title again).
 */
  public void setAltTitle (String text) {
    if (noAltTitle || headless) return;
    // The text passes up to the outermost window, and only that window's frame shows it.
    if (MW != null && MW != this) {
      MW.setAltTitle(text);
      return;
    }
    Frame f = (popFrame != null) ? popFrame : frame;
    // null shows the title again.
    if (f != null) f.setTitle(text != null ? text : (title == null ? "" : title));
  }

// ------------------------------------------------------------
/**
 * Turns off (or on again) the alternate titles of {@link #setAltTitle(String)} sent by this window.
 *@param state true to turn them off.
 */
  public void setNoAltTitle (boolean state) {
    noAltTitle = state;
  }

// ------------------------------------------------------------
/**
 * Sets the tool tip of the panel. Only Swing panels have tool tips.
 *@param text the tool tip text.
 *@return true if set, false if the panel can not show tool tips.
 */
  public boolean setToolTipText (String text) {
    // Kept even when the panel cannot show it, so getToolTipText still returns it.
    toolTip = text;
    if (panel instanceof JComponent && !headless) {
      ((JComponent)panel).setToolTipText((text == null || text.length() == 0) ? null : text);
      return true;
    }
    return false;
  }

// ------------------------------------------------------------
/**
 * Gets the tool tip text last set.
 *@return the text (may be null).
 */
  public String getToolTipText () {
    return toolTip;
  }

// ------------------------------------------------------------
/**
 * Sets the pointer shape over the panel.
 *@param cursorName one of Default, Crosshair, Text, Wait, SWResize, SEResize, NWResize,
 *                  NEResize, NResize, SResize, WResize, EResize, Hand, Move (without case);
 *                  any other name gives Default.
 */
  public void setCursor (String cursorName) {
    setCursor(cursorName, 0.0);
  }

// ------------------------------------------------------------
/**
 * Sets the pointer shape over the panel for a time.
 *@param cursorName the cursor name, see {@link #setCursor(String)}.
 *@param t seconds after which the cursor before is set again (0 or less to keep this one).
 */
  public void setCursor (String cursorName, double t) {
    int type = 0;
    for (int i = 0; i < CURSORS.length; i++) {
      // No break is needed since the names differ. A null name matches none and gives Default.
      if (CURSORS[i].equalsIgnoreCase(cursorName)) type = i;
    }
    final String previous = this.cursorName;
    this.cursorName = CURSORS[type];
    final int serial = ++cursorSerial;
    // The index into CURSORS is the java.awt.Cursor type; for example, Hand is 12 and Move is 13.
    if (panel != null && !headless) panel.setCursor(Cursor.getPredefinedCursor(type));
    if (t > 0) {
      // For example, t 1.5 waits 1500 ms.
      final long ms = (long)(t * 1000);
      Thread restore = new Thread("MWindow cursor") {
        @Override public void run () {
          try {
            Thread.sleep(ms);
          }
          catch (InterruptedException e) {
            return;
          }
          // Only the latest cursor change is undone; a newer one (or a close) cancels this.
          if (cursorSerial == serial) setCursor(previous);
        }
      };
      // A daemon thread, so a pending restore never keeps the program running.
      restore.setDaemon(true);
      restore.start();
    }
  }

// ------------------------------------------------------------
/**
 * Gets the name of the pointer shape over the panel.
 *@return the cursor name, see {@link #setCursor(String)}.
 */
  public String getCursor () {
    return cursorName;
  }

// ------------------------------------------------------------
/**
 * Sets the font size of the window, then lays it out again.
 *@param size the size in points (0 or less changes nothing).
 */
  public void setFontSize (int size) {
    if (size <= 0 || headless) return;
    font = (font == null) ? new Font(Font.DIALOG, Font.PLAIN, size) : font.deriveFont((float)size);
    if (panel != null) {
      panel.setFont(font);
      fm = panel.getFontMetrics(font);
    }
    // setup() takes the size again and redraws for the new font.
    setup();
  }

// ------------------------------------------------------------
/**
 * Sets headless mode for this window: no panel is made and AWT is not used. A headless system
 * keeps every window headless.
 *@param headless true for headless.
 */
  public void setHeadless (boolean headless) {
    // A headless system overrides false.
    this.headless = headless || Theme.headlessSystem();
  }

// ------------------------------------------------------------
/**
 * Sets the events to ignore, see {@link #eventFilter}.
 *@param filter the mask.
 */
  public void setEventFilter (int filter) {
    eventFilter = filter;
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Messages
  //////////////////////////////////////////////////////////////////////////////

// ------------------------------------------------------------
/**
 * Handles an event of the window, see the class description for the names. PAINT paints; REFRESH
 * and RESIZE redraw or take the new size (unless filtered with 16); SHOWN sets the status; then
 * every event but PAINT is passed on to the handler (EXIT after a WINDOW "CLOSING").
 *@param name the event name.
 *@param info the event number.
 *@param data the event data.
 *@return what the handler returned, 1 for PAINT, 0 if not passed on.
 */
  public int process (String name, int info, Object data) {
    // PAINT is handled even after close and is not passed on here; paint() sends it to the
    // handler.
    if (name.equals("PAINT")) {
      // The first paint marks the window shown.
      if (status == -2) status = 1;
      if (data instanceof Graphics) paintComponent((Graphics)data);
      return 1;
    }
    // Every other event is dropped once the window is closed.
    if (status == -3) return 0;
    if (name.equals("REFRESH")) {
      if ((eventFilter & 16) != 0) return 0;
      refresh();
    }
    else if (name.equals("RESIZE")) {
      if ((eventFilter & 16) != 0) return 0;
      resize(0);
    }
    else if (name.equals("SHOWN")) {
      // SHOWN is ignored until the first paint, so the status stays -2 until PAINT.
      if (status != -2) status = info;
    }
    else if (name.equals("EXIT")) {
      // Without a handler nothing else would close the window.
      if (mh == null) {
        close();
        return 0;
      }
      // The handler gets WINDOW CLOSING before EXIT, in that order.
      send("WINDOW", 0, "CLOSING");
    }
    return send(name, info, data);
  }

// ------------------------------------------------------------
/**
 * Handles an event with no data, see {@link #process(String,int,Object)}.
 *@param name the event name.
 *@param info the event number.
 *@return what process returned.
 */
  public int process (String name, int info) {
    return process(name, info, null);
  }

  /** Passes a message to the handler. */
  private int send (String name, int info, Object data) {
    if (mh == null) return 0;
    return mh.processMessage(new Message(name, info, data, mh, this));
  }

// ------------------------------------------------------------
/**
 * Handles messages sent to the window: SHOW (display with info), REFRESH, RESIZE (resize with
 * info), POP (pop with info), THEME (data a theme, table or name), TITLE and CURSOR (data the text).
 *@param msg the message.
 *@return 1 if handled, 0 if not.
 */
  public int processMessage (Message msg) {
    if (msg == null || msg.name == null) return 0;
    // Names match without case.
    String n = msg.name.toUpperCase();
    if (n.equals("SHOW")) display(msg.info);
    else if (n.equals("REFRESH")) refresh();
    else if (n.equals("RESIZE")) resize(msg.info);
    else if (n.equals("POP")) pop(msg.info);
    else if (n.equals("THEME")) setTheme(msg.data);
    else if (n.equals("TITLE")) setTitle(msg.data == null ? null : msg.data.toString());
    else if (n.equals("CURSOR")) setCursor(msg.data == null ? null : msg.data.toString());
    else return 0;
    return 1;
  }

// ------------------------------------------------------------
/**
 * Sets a property by name: TITLE, POS (an MBox) or THEME.
 *@param key the name (without case).
 *@param value the value.
 *@return the value, or null if the key is not known.
 */
  public Object setKey (String key, Object value) {
    // key must not be null.
    String k = key.toUpperCase();
    if (k.equals("TITLE")) setTitle(value == null ? null : value.toString());
    else if (k.equals("POS") && value instanceof MBox) setBounds((MBox)value);
    else if (k.equals("THEME")) setTheme(value);
    else return null;
    return value;
  }

// ------------------------------------------------------------
/**
 * Gets a property by name: TITLE, POS or THEME.
 *@param key the name (without case).
 *@return the value, or null if the key is not known.
 */
  public Object getKey (String key) {
    String k = key.toUpperCase();
    if (k.equals("TITLE")) return title;
    // The live box is returned. Changing it moves nothing until setBounds or resize(1).
    if (k.equals("POS")) return pos;
    if (k.equals("THEME")) return theme;
    return null;
  }

// ------------------------------------------------------------
/**
 * Gets what the HELP message (F1 key) tells about this window.
 *@return a table with NAME and TITLE.
 */
  protected Table getHelpData () {
    Table t = new Table();
    t.put("NAME", name);
    t.put("TITLE", title);
    return t;
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Events
  //////////////////////////////////////////////////////////////////////////////

  /** Tells if a mouse event is filtered out (eventFilter 1, or 64 for the middle button). */
  private boolean ignoreMouse (MouseEvent e) {
    if ((eventFilter & 1) != 0) return true;
    // Filter 64 drops only events of the middle button.
    return (eventFilter & 64) != 0 && buttonOf(e) == 2;
  }

  /** The button of a mouse event: 1 left, 2 middle, 3 right, 0 none. */
  private static int buttonOf (MouseEvent e) {
    switch (e.getButton()) {
      case MouseEvent.BUTTON1: return 1;
      case MouseEvent.BUTTON2: return 2;
      case MouseEvent.BUTTON3: return 3;
      default:
        // getButton can give no button, for example while moving with a button down. The held
        // buttons then decide, left first.
        int m = e.getModifiersEx();
        if ((m & InputEvent.BUTTON1_DOWN_MASK) != 0) return 1;
        if ((m & InputEvent.BUTTON2_DOWN_MASK) != 0) return 2;
        if ((m & InputEvent.BUTTON3_DOWN_MASK) != 0) return 3;
        return 0;
    }
  }

  /** Takes the pointer position in panel coordinates. */
  private void setPointer (MouseEvent e) {
    int x = e.getX(), y = e.getY();
    // An event on a child comes in the child's coordinates, so the offsets up to the panel are
    // added: a child at 10,20 and an event at 5,5 give 15,25.
    for (Component c = e.getComponent(); c != null && c != panel; c = c.getParent()) {
      x += c.getX();
      y += c.getY();
    }
    px = x;
    py = y;
  }

  @Override
  public void mouseClicked (MouseEvent e) {
    // Counted before the filter, so a filtered click still cancels a pending made-up one.
    clickSerial++;
    if (ignoreMouse(e)) return;
    setPointer(e);
    process("BUTTON", buttonOf(e), e);
  }

  @Override
  public void mousePressed (MouseEvent e) {
    if (ignoreMouse(e)) return;
    setPointer(e);
    button = buttonOf(e);
    // A zero box at the press point. DRAG and DRAGBOX measure from here.
    box.setBounds(px, py, 0, 0);
    dragging = 0;
    moved = false;
    // Keyboard filter 2 also leaves the focus where it is.
    if (panel != null && (eventFilter & 2) == 0) panel.requestFocusInWindow();
  }

  @Override
  public void mouseReleased (MouseEvent e) {
    if (ignoreMouse(e)) return;
    setPointer(e);
    if (dragging != 0) {
      dragging = 0;
      box.w = px - box.x;
      box.h = py - box.y;
      process("DRAGBOX", 1, box);
    }
    else if (moved) {
      // A press and release with a small move between may get no click from AWT. The click is
      // then made here, after any click already queued (which cancels this one).
      final MouseEvent release = e;
      // The made-up click runs only if no other click has been counted since.
      final int serial = ++clickSerial;
      EventQueue.invokeLater(new Runnable() {
        @Override public void run () { if (clickSerial == serial) mouseClicked(release); }
      });
    }
    moved = false;
    button = 0;
  }

  @Override
  public void mouseEntered (MouseEvent e) {
    // Enter, exit and move honour only filter 1, not 64.
    if ((eventFilter & 1) != 0) return;
    setPointer(e);
    pactive = true;
    process("POINTER", 9, e);
  }

  @Override
  public void mouseExited (MouseEvent e) {
    if ((eventFilter & 1) != 0) return;
    setPointer(e);
    pactive = false;
    process("POINTER", -9, e);
  }

  @Override
  public void mouseMoved (MouseEvent e) {
    if ((eventFilter & 1) != 0) return;
    setPointer(e);
    process("POINTER", 0, e);
  }

  @Override
  public void mouseDragged (MouseEvent e) {
    // Drag events without a recorded press, such as after a filtered press, are ignored.
    if ((eventFilter & 1) != 0 || button == 0) return;
    if ((eventFilter & 64) != 0 && button == 2) return;
    setPointer(e);
    moved = true;
    // A drag starts only after the pointer moved a few pixels, so a shaky click stays a click.
    if (dragging == 0 && Math.abs(px - box.x) < DRAG_START && Math.abs(py - box.y) < DRAG_START) return;
    // Once started, the drag goes on even if the pointer comes back within 3 pixels; a move of 2,2
    // stays a click, while 3,0 starts a drag.
    dragging = 1;
    box.w = px - box.x;
    box.h = py - box.y;
    process("DRAG", button, box);
  }

  @Override
  public void keyPressed (KeyEvent e) {
    // A key already consumed by another listener is skipped.
    if ((eventFilter & 2) != 0 || e.isConsumed()) return;
    int code = e.getKeyCode();
    // F1 goes to the handler as HELP and is consumed, so no KEYPRESS follows. Without a handler it
    // is an ordinary key.
    if (code == KeyEvent.VK_F1 && mh != null) {
      send("HELP", 0, getHelpData());
      e.consume();
      return;
    }
    process("KEYPRESS", code, KeyEvent.getKeyText(code));
  }

  @Override
  public void keyReleased (KeyEvent e) {
    if ((eventFilter & 2) != 0 || e.isConsumed()) return;
    int code = e.getKeyCode();
    process("KEYRELEASE", code, KeyEvent.getKeyText(code));
  }

  /** Typed characters are not reported on their own: KEYPRESS carries every key. */
  @Override
  public void keyTyped (KeyEvent e) { }

  @Override
  public void focusGained (FocusEvent e) {
    process("FOCUS", 1, e);
  }

  @Override
  public void focusLost (FocusEvent e) {
    process("FOCUS", -1, e);
  }

  @Override
  public void componentResized (ComponentEvent e) {
    // Frames report here too; only the panel's own size changes count.
    if (e.getComponent() != panel) return;
    // A zero size, for example while hidden, keeps the last size.
    if (panel.getWidth() <= 0 || panel.getHeight() <= 0) return;
    pos.w = panel.getWidth();
    pos.h = panel.getHeight();
    process("RESIZE", 0);
  }

  @Override
  public void componentMoved (ComponentEvent e) {
    Component c = e.getComponent();
    if (c == panel) {
      // Inside a frame the panel's x,y are relative to the frame; a move of the frame sets pos
      // instead.
      if (frame == null && popFrame == null) {
        pos.x = panel.getX();
        pos.y = panel.getY();
      }
    }
    else if (c != null && (c == frame || c == popFrame)) {
      pos.x = c.getX();
      pos.y = c.getY();
    }
  }

  @Override
  public void componentShown (ComponentEvent e) {
    // Only the panel's own visibility counts, not a frame's.
    if (e.getComponent() == panel) process("SHOWN", 1);
  }

  @Override
  public void componentHidden (ComponentEvent e) {
    if (e.getComponent() == panel) process("SHOWN", -1);
  }
}
