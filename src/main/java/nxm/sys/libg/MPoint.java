package nxm.sys.libg;

/**
 * A point on a window in pixels, e.g. the screen position of a plot coordinate.
 */
public class MPoint {

  /** The horizontal position in pixels. */
  public int x;
  /** The vertical position in pixels. */
  public int y;

  /**
   * Creates a point at 0,0.
   */
  public MPoint () { }

  /**
   * Creates a point.
   *@param x the horizontal position.
   *@param y the vertical position.
   */
  public MPoint (int x, int y) {
    // No range check: a point may lie left of or above the window, with negative x or y.
    this.x = x;
    this.y = y;
  }

  @Override
  public String toString () {
    return "MPoint[" + x + "," + y + "]";
  }
}
