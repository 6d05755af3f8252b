package nxm.sys.libg;

import java.awt.Rectangle;

/**
 * A plain box (position and size) used for window and widget geometry.
 * Unlike an AWT Rectangle it has no AWT dependencies beyond the conversions, so it can be
 * used in headless mode, and its fields are the short names x, y, w and h.
 */
public class MBox {

  /** left edge */
  public int x;
  /** top edge */
  public int y;
  /** width */
  public int w;
  /** height */
  public int h;

// ------------------------------------------------------------
/**
 * Creates an empty box at 0,0.
 */
  public MBox () { }

// ------------------------------------------------------------
/**
 * Creates a box.
 *@param x the left edge.
 *@param y the top edge.
 *@param w the width.
 *@param h the height.
 */
  public MBox (int x, int y, int w, int h) {
    // Goes through setBounds, so both constructors and the setter fill the fields the same way.
    setBounds(x, y, w, h);
  }

// ------------------------------------------------------------
/**
 * Sets position and size.
 *@param x the left edge.
 *@param y the top edge.
 *@param w the width.
 *@param h the height.
 */
  public void setBounds (int x, int y, int w, int h) {
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
  }

// ------------------------------------------------------------
/**
 * Copies position and size from another box; a null box clears this one to 0,0,0,0.
 *@param b the box to copy.
 */
  public void setBounds (MBox b) {
    // A null box clears this one rather than throwing.
    if (b == null) setBounds(0, 0, 0, 0);
    else setBounds(b.x, b.y, b.w, b.h);
  }

// ------------------------------------------------------------
/**
 * Tests if a point lies inside this box. The left and top edges are inside, the right and
 * bottom edges (x+w, y+h) are outside, so a 10 by 10 box at 0,0 holds 0..9 in each direction.
 *@param px the x coordinate.
 *@param py the y coordinate.
 *@return true if the point is inside.
 */
  public boolean within (int px, int py) {
    // A box with zero or negative width or height holds no point.
    return px >= x && px < x + w && py >= y && py < y + h;
  }

// ------------------------------------------------------------
/**
 * Compares position and size with another MBox or an AWT Rectangle.
 *@param o the object to compare with.
 *@return true if o is a box or rectangle with the same x, y, width and height.
 */
  @Override
  public boolean equals (Object o) {
    if (o == this) return true;
    if (o instanceof MBox) {
      MBox b = (MBox)o;
      return b.x == x && b.y == y && b.w == w && b.h == h;
    }
    if (o instanceof Rectangle) {
      Rectangle r = (Rectangle)o;
      // A Rectangle counts as equal when its four fields match this box's fields.
      return r.x == x && r.y == y && r.width == w && r.height == h;
    }
    return false;
  }

  @Override
  public int hashCode () {
    // Mixes the same four fields that equals compares. For example, the box 1,2,3,4 gives
    // ((1*31+2)*31+3)*31+4 = 31810.
    return ((x * 31 + y) * 31 + w) * 31 + h;
  }

  @Override
  public String toString () {
    return "MBox[x=" + x + ",y=" + y + ",w=" + w + ",h=" + h + "]";
  }
}
