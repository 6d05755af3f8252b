package nxm.sys.libg;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import nxm.sys.inc.MidasFrame;

/**
 * A Swing frame holding the panel of an {@link MWindow} (the Swing twin of {@link MFrame}).
 * The window is attached with {@link MWindow#addTo(Object)}; the frame then tells it when it is
 * shown (SHOWN 1), iconified (SHOWN -1) or closed by the user (EXIT).
 */
public class MJFrame extends JFrame implements MidasFrame {
  private static final long serialVersionUID = 2012021080314L;

  /** The window shown in this frame (null until one is attached). */
  public MWindow MW;

// ------------------------------------------------------------
/**
 * Creates a frame.
 *@param title the frame title.
 */
  public MJFrame (String title) {
    // A null title becomes an empty one.
    super(title == null ? "" : title);
    // The layout is set on the content pane, where the panel goes.
    getContentPane().setLayout(new BorderLayout());
    // Closing is left to the window, which gets EXIT.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    // The frame listens to itself, so the handlers below pass its window events on to the attached
    // window.
    addWindowListener(this);
    addComponentListener(this);
  }

// ------------------------------------------------------------
/**
 * Sets position and size of the frame from a box.
 *@param b the box.
 */
  public void setBounds (MBox b) {
    setBounds(b.x, b.y, b.w, b.h);
  }

// ------------------------------------------------------------
/**
 * Sizes the frame so the panel of the window gets the size of the window's box.
 */
  @Override
  public void resizePanel () {
    if (MW == null || MW.panel == null) return;
    // A box of zero or negative size leaves the panel's preferred size as it is; pack sizes the
    // frame around the panel either way.
    if (MW.pos.w > 0 && MW.pos.h > 0) MW.panel.setPreferredSize(new Dimension(MW.pos.w, MW.pos.h));
    pack();
  }

// ------------------------------------------------------------
/**
 * Shows or hides the frame.
 *@param level 1 show, 2 or more also bring to front, 0 redraw, -1 iconify, -2 or less hide.
 */
  @Override
  public void display (int level) {
    if (level == 0) {
      repaint();
    }
    else if (level > 0) {
      // The ICONIFIED bit is cleared first so that showing an iconified frame also restores it;
      // other state bits, such as maximized, are kept.
      if ((getExtendedState() & ICONIFIED) != 0) setExtendedState(getExtendedState() & ~ICONIFIED);
      setVisible(true);
      if (level > 1) toFront();
    }
    else if (level == -1) {
      // Only the ICONIFIED bit is added; the other state bits stay.
      setExtendedState(getExtendedState() | ICONIFIED);
    }
    else {
      setVisible(false);
    }
  }

  @Override
  public MWindow getMWindow () {
    return MW;
  }

  /** Attaches a window to this frame; its panel is added with add(), which puts it in the content pane. */
  @Override
  public void setMWindow (MWindow window) {
    // This only stores the reference; the panel is not added here.
    MW = window;
  }

  // WindowListener: the frame tells the window.
  @Override public void windowOpened (WindowEvent e) { if (MW != null) MW.process("SHOWN", 1); }
  /**
   * With DO_NOTHING_ON_CLOSE the frame stays open, so the window decides what EXIT does.
   */
  @Override public void windowClosing (WindowEvent e) { if (MW != null) MW.process("EXIT", 0); }
  @Override public void windowClosed (WindowEvent e) { }
  @Override public void windowIconified (WindowEvent e) { if (MW != null) MW.process("SHOWN", -1); }
  /**
   * Deiconifying is reported like opening, as SHOWN 1.
   */
  @Override public void windowDeiconified (WindowEvent e) { if (MW != null) MW.process("SHOWN", 1); }
  @Override public void windowActivated (WindowEvent e) { }
  @Override public void windowDeactivated (WindowEvent e) { }

  // ComponentListener: the window follows the panel itself, so the frame has nothing to do.
  @Override public void componentResized (ComponentEvent e) { }
  @Override public void componentMoved (ComponentEvent e) { }
  @Override public void componentShown (ComponentEvent e) { }
  @Override public void componentHidden (ComponentEvent e) { }
}
