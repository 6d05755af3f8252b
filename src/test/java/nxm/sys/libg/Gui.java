package nxm.sys.libg;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JTextField;

/**
 * What the window tests do as a user would: wait for windows, find widgets on the screen, click
 * them and type into them (events are posted as the system would, on the event thread).
 */
public final class Gui {

  private Gui () { }

  /** Waits until the condition holds; false after the time-out (milliseconds). */
  public static boolean waitFor (BooleanSupplier cond, long ms) {
    // A fixed deadline, polled every 20 ms.
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      try {
        // A condition that throws counts as not met yet.
        if (cond.getAsBoolean()) return true;
      }
      catch (RuntimeException e) {
        // not there yet
      }
      sleep(20);
    }
    // One last check after the deadline. It is not guarded, so an exception here reaches the
    // caller.
    return cond.getAsBoolean();
  }

  public static void sleep (long ms) {
    try {
      Thread.sleep(ms);
    }
    catch (InterruptedException e) {
      // The interrupt flag is set again so callers still see it.
      Thread.currentThread().interrupt();
    }
  }

  /** Lets the event thread handle what is queued so far. */
  public static void flush () {
    // invokeAndWait returns only after the events queued before it have been handled.
    onEdt(() -> { });
  }

  public static void onEdt (Runnable r) {
    try {
      // On the event thread, invokeAndWait cannot be used, so r runs directly.
      if (EventQueue.isDispatchThread()) r.run();
      else EventQueue.invokeAndWait(r);
    }
    catch (Exception e) {
      // Checked exceptions and anything r throws come back unchecked.
      throw new RuntimeException(e);
    }
  }

  /** The widgets of the given kind (and label, if not null) on the windows that are showing. */
  public static <T extends MWindow> List<T> find (Class<T> kind, String label) {
    List<T> out = new ArrayList<T>();
    for (Window w : Window.getWindows()) {
      if (w.isShowing()) collect(w, kind, label, out);
    }
    return out;
  }

  /** The first widget of that kind and label on a showing window, or null. */
  public static <T extends MWindow> T first (Class<T> kind, String label) {
    List<T> l = find(kind, label);
    return l.isEmpty() ? null : l.get(0);
  }

  private static <T extends MWindow> void collect (Component c, Class<T> kind, String label, List<T> out) {
    MWindow mw = null;
    // Only MJPanel and MPanel carry an MWindow; other components are just searched through.
    if (c instanceof MJPanel) mw = ((MJPanel)c).getMWindow();
    else if (c instanceof MPanel) mw = ((MPanel)c).getMWindow();
    // A window reached through several panels is listed once.
    if (kind.isInstance(mw) && !out.contains(mw)) {
      // Widgets match by label, other windows by name, ignoring case.
      String l = (mw instanceof GWidget) ? ((GWidget)mw).label : mw.name;
      if (label == null || label.equalsIgnoreCase(l)) out.add(kind.cast(mw));
    }
    if (c instanceof Container) {
      for (Component k : ((Container)c).getComponents()) collect(k, kind, label, out);
    }
  }

  /** Clicks a point of a window's panel with a mouse button (1 left, 2 middle, 3 right). */
  public static void click (MWindow w, int x, int y, int button) {
    click(w.panel, x, y, button);
  }

  /** Clicks a point of a component with a mouse button (1 left, 2 middle, 3 right). */
  public static void click (Component c, int x, int y, int button) {
    // Any button other than 1 or 2 is taken as the right button.
    int b = (button == 1) ? MouseEvent.BUTTON1 : (button == 2) ? MouseEvent.BUTTON2 : MouseEvent.BUTTON3;
    int mask = (button == 1) ? InputEvent.BUTTON1_DOWN_MASK : (button == 2) ? InputEvent.BUTTON2_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
    long t = System.currentTimeMillis();
    onEdt(() -> {
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, mask, x, y, 1, false, b));
      // Release and click carry no button-down mask, since the button is up by then.
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, x, y, 1, false, b));
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, t, 0, x, y, 1, false, b));
    });
  }

  /**
   * Clicks item i (1 for the first) of n of a menu laid out in one column, or in one row.
   */
  public static void clickItem (GMenu m, int i, int n, boolean row) {
    // cw is the width inside the borders. For pos.w=100, bw=2, n=4 in a row: cw=96, slots of 24,
    // item 2 at x = 2 + 24 + 12 = 38.
    int cw = m.pos.w - 2*m.bw, rh = m.ph / (row ? 1 : n);
    int x = row ? m.bw + (i-1)*(cw/n) + cw/n/2 : m.pos.w/2;
    int y = m.bw + m.titleh + (row ? 0 : (i-1)*rh) + rh/2;
    click(m, x, y, 1);
  }

  /**
   * Types a line into the text field of a widget and presses Enter; a widget that shows its text
   * field only while edited is clicked on its text first.
   */
  public static void typeLine (MWindow w, String text) {
    // If no field shows within 200 ms, the widget is clicked at three quarters of its width to
    // start editing.
    if (!waitFor(() -> textField(w) != null, 200)) click(w, w.pos.w*3/4, w.pos.h/2, 1);
    waitFor(() -> textField(w) != null, 2000);
    onEdt(() -> {
      for (Component c : w.panel.getComponents()) {
        if (c instanceof JTextField) {
          JTextField f = (JTextField)c;
          f.setText(text);
          // The action event is what pressing Enter in the field sends.
          f.postActionEvent();
          return;
        }
      }
      throw new IllegalStateException("no text field on " + w.name);
    });
  }

  private static JTextField textField (MWindow w) {
    for (Component c : w.panel.getComponents()) {
      if (c instanceof JTextField) return (JTextField)c;
    }
    return null;
  }
}
