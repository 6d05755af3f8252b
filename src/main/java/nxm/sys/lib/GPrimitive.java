package nxm.sys.lib;

import java.awt.Container;

import nxm.sys.libg.MWindow;

/**
 * Base of the primitives that show a window (e.g. DISPLAY, MSGLOG, PANEL, PLOT).
 * <p>
 * A graphic primitive keeps its window in {@link #MW}. It makes the window in open(), with itself
 * as the window's message handler, so the window's events (PAINT, RESIZE, BUTTON, KEYPRESS,
 * WINDOW "CLOSING", EXIT ...) arrive at the primitive's processMessage. A subclass handles the
 * messages it knows and may pass the others on to this class, which handles the default window
 * messages:
 * <pre>
 *   SHOW    info the display level (see MWindow.display)
 *   SHOWN   info 1 shown, -1 hidden or iconified: kept as the window status
 *   POP     info 1 pop out, 0 push back, -1 toggle
 *   TITLE   data the new window title
 *   CURSOR  data the name of the pointer shape
 * </pre>
 * and, as any command, the state messages (FINISH, ABORT, PAUSE, RESUME ...). EXIT and WINDOW
 * are left to the subclass: it decides (usually by its /EXIT switch) whether they end it.
 */
public class GPrimitive extends Primitive {

  /** The window of this primitive (null until it is made in open()). */
  public MWindow MW;

  /**
   * Gets the container the window of this primitive draws on.
   * @return the panel of the window, null if there is no window or no panel (e.g. headless)
   */
  public Container getGraphicsContainer() {
    return (MW != null) ? MW.panel : null;
  }

  /**
   * Handles the default window messages (see the class description) and the state messages.
   * @return 0 if handled, -1 if not
   */
  @Override
  public int processMessage(Message msg) {
    if (msg == null || msg.name == null) return -1;
    String n = msg.name;
    // EXIT and WINDOW are not passed to the superclass, so they never end the primitive here; the
    // subclass decides.
    if (n.equals("EXIT") || n.equals("WINDOW")) return -1;
    if (MW != null) {
      if (n.equals("SHOW")) {
        MW.display(msg.info);
        return 0;
      }
      if (n.equals("SHOWN")) {
        // -2 (waiting for the first paint) is kept until the window has painted.
        if (MW.status != -2) MW.status = msg.info;
        return 0;
      }
      if (n.equals("POP")) {
        MW.pop(msg.info);
        return 0;
      }
      if (n.equals("TITLE")) {
        MW.setTitle(Convert.o2s(msg.data));
        return 0;
      }
      if (n.equals("CURSOR")) {
        MW.setCursor(Convert.o2s(msg.data));
        return 0;
      }
    }
    // Without a window, the window messages go to the superclass like any other message.
    return super.processMessage(msg);
  }

  /**
   * Closes the window of this primitive.
   * @return 0
   */
  @Override
  public int close() {
    if (MW != null) MW.close();
    // NORMAL is returned even when there is no window.
    return NORMAL;
  }
}
