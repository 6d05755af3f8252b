package nxm.sys.libg;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;

import nxm.sys.inc.MidasFrame;

/**
 * An AWT Panel class intended to be used with an MWindow
 * object for drawing to the screen (the AWT twin of {@link MJPanel}).
 */

// ------------------------------------------------------------
public class MPanel extends Panel implements MidasFrame {
	private static final long serialVersionUID = 2012021080312L;
/**
   * The MWindow which is to display its contents on this object.
   */
  public MWindow MW;

  private String title;
  /**
   * True once the placeholder was drawn and no window has taken the panel since.
   */
  private boolean needrefresh = false;

// ------------------------------------------------------------
/**
 * Creates a Panel with no title.
 */

  public MPanel ()
  {
    // The cast picks the String constructor.
    this((String)null);
  }
// ------------------------------------------------------------
/**
 * Creates a Panel with a title.
 *@param title the title for the panel.
 */

  public MPanel (String title)
  { super();
    // Null layout lets MWindow place and size the contents without a layout manager moving them.
    setLayout(null);
    setTitle(title);
  }

// ------------------------------------------------------------
/**
 * Sets the title for this panel.
 *@param title the title for this panel.
 */

  void setTitle (String title)
  { this.title = title;  }


// ------------------------------------------------------------
/**
 * Obtains the title for this panel.
 *@return The title for this panel.
 */

  String getTitle ()
  { return (title); }


// ------------------------------------------------------------
/**
 * Sets the bounds of this panel from a box.
 *@param b the box giving position and size.
 */

  public void setBounds (MBox b)
  { setBounds(b.x, b.y, b.w, b.h); }


// ------------------------------------------------------------
/**
 * Attaches an MWindow object to this panel for display of the contents.
 *@param MW the MWindow to take over this panel.
 */

  public void setMWindow (MWindow MW) {
    this.MW = MW;
    // If the panel was already drawn with the basic view before a window was attached, the new
    // window is asked to refresh once so real contents replace it.
    if (needrefresh) MW.process("REFRESH", 0, null);
    // Cleared in every case, so at most one REFRESH is sent for each placeholder paint.
    needrefresh = false;
  }

// ------------------------------------------------------------
/**
 * Obtains the MWindow attached to this MPanel for display.
 *@return the MWindow attached to this panel.
 */

  public MWindow getMWindow()
  { return(MW); }

// ------------------------------------------------------------
/**
 * Updates the contents of this panel without clearing it first (the window paints its own
 * background).
 *@param g a graphics context for drawing.
 */

  public void update (Graphics g)
  { paint(g); }


// ------------------------------------------------------------
/**
 * Draws the contents of this panel, then the components on it.
 *@param g a graphics context for drawing.
 */

  public void paint (Graphics g)
  { if (MW == null)
      paintBasic(g, title);
    else
      MW.process("PAINT", 0, g);
    // Child components are painted after the window's contents, so they stay on top of them.
    super.paint(g);
  }


// ------------------------------------------------------------
/**
 * Draws the contents of this panel ***ONLY FOR INITIALIZATION***.
 * (This is used when an MWindow is not yet attached for display).
 *@param g a graphics context for drawing.
 *@param title the title to display on the panel.
 */

  void paintBasic (Graphics g, String title)
  { Dimension mysize = getSize();
    // The clip is widened to the whole panel, so the clear and the frame reach every edge whatever
    // clip the caller set.
    g.setClip(0, 0, mysize.width, mysize.height);
    g.clearRect(0, 0, mysize.width, mysize.height);
    // Frame inset 4 pixels on every side; for a 100 by 60 panel it spans 4,4 to 96,56.
    g.drawRect(4, 4, mysize.width-8, mysize.height-8);
    // The title baseline sits at 10,20, inside the frame.
    if (title != null) g.drawString(title, 10, 20);
    // Marks that only the placeholder was drawn, so the next setMWindow triggers a REFRESH.
    needrefresh = true;
  }

// ------------------------------------------------------------
/**
 * Display the contents: shows (level &gt; 0) or hides (level &lt; 0) the attached window,
 * or this panel when none is attached.
 *@param level how to show the contents.
 */

  public void display (int level)
  { if (MW != null) MW.display(level);
    else setVisible(level >= 0);
  }

// ------------------------------------------------------------
/**
 * Sizes this panel to the box of the attached window.
 */
  @Override
  public void resizePanel() {
    // A window box of size 0 or less leaves the panel size unchanged.
    if (MW != null && MW.pos.w > 0 && MW.pos.h > 0) setSize(MW.pos.w, MW.pos.h);
  }


// ------------------------------------------------------------

  public void componentMoved(ComponentEvent e) { }
  public void componentResized(ComponentEvent e) { }
  public void componentShown(ComponentEvent e) { }
  public void componentHidden(ComponentEvent e) { }

  /**
   * SHOWN is sent with 1 when the window appears or is restored and with -1 when it is iconified
   * or closed.
   */
  public void windowOpened(WindowEvent e) { if (MW != null) MW.process("SHOWN", 1); }
  public void windowActivated(WindowEvent e) { }
  public void windowDeactivated(WindowEvent e) { }

  public void windowIconified(WindowEvent e) { if (MW != null) MW.process("SHOWN", -1); }
  /**
   * The panel is repainted before the window is told it shows again.
   */
  public void windowDeiconified(WindowEvent e) { repaint(); if (MW != null) MW.process("SHOWN", 1); }

  /**
   * Closing only asks the window to exit. The SHOWN -1 messages follow in windowClosed.
   */
  public void windowClosing(WindowEvent e) { if (MW != null) MW.process("EXIT", 0); }
  public void windowClosed(WindowEvent e) {
    if (MW != null) {
      // Closing hides every nested MPanel's window too, so each one is sent SHOWN -1.
      for (int i=0; i < MW.panel.getComponentCount(); i++) {
        // Only the direct children of the window's panel are visited, not panels nested deeper.
        Component o = MW.panel.getComponent(i);
        if (o instanceof MPanel) {
          MWindow W = ((MPanel)o).MW;
          if (W != null) W.process("SHOWN", -1);
        }
      }
    }
  }

  public Graphics getGraphics() {
    // super.getGraphics gives null for a panel that is not displayable yet. The instanceof test
    // lets that null through unchanged.
    Graphics g = super.getGraphics();
    // The background is copied onto the graphics so clearRect fills with the panel's colour
    // rather than a default.
    if (g instanceof Graphics2D) ((Graphics2D)g).setBackground(getBackground());
    return (g);
  }
}
