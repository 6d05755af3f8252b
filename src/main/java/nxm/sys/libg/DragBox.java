package nxm.sys.libg;

/**
 * A box in the real-world coordinates of a plot, as sent with the zoom, unzoom and pan messages of
 * a plot: the X and Y bounds of the area, plus the times the area covers.
 * <p>
 * The bounds are ordered (x1 &lt;= x2, y1 &lt;= y2). T1 and T2 are the times at the corners
 * (X1,Y1) and (X2,Y2) of the box, which may run backwards; TMin and TMax are the smallest and
 * largest time in the box. Times are absolute seconds as the plotted files give them, 0 when the
 * plot has no time axis.
 * <p>
 * The public fields can be read by name (for example DATA.X1 in a macro).
 */
public class DragBox {

  /** the real-world bounds of the box */
  public double x1, x2, y1, y2;
  /** the times at the corners (X1,Y1) and (X2,Y2) */
  public double t1, t2;
  /** the smallest and largest times in the box */
  public double tmin, tmax;

// ------------------------------------------------------------
/**
 * Creates an empty box at 0,0.
 */
  public DragBox () { }

// ------------------------------------------------------------
/**
 * Creates a box; the bounds are put in order.
 *@param x1 one X bound.
 *@param x2 the other X bound.
 *@param y1 one Y bound.
 *@param y2 the other Y bound.
 */
  public DragBox (double x1, double x2, double y1, double y2) {
    // The bounds are put in order whichever way the box was dragged; the times are not reordered
    // and stay with their corners.
    this.x1 = Math.min(x1, x2);
    this.x2 = Math.max(x1, x2);
    this.y1 = Math.min(y1, y2);
    this.y2 = Math.max(y1, y2);
  }

// ------------------------------------------------------------
/**
 * Sets the time at the corner (X1,Y1).
 *@param t the time in seconds.
 */
  public void setT1 (double t) {
    t1 = t;
  }

// ------------------------------------------------------------
/**
 * Sets the time at the corner (X2,Y2).
 *@param t the time in seconds.
 */
  public void setT2 (double t) {
    t2 = t;
  }

// ------------------------------------------------------------
/**
 * Sets the smallest time in the box.
 *@param t the time in seconds.
 */
  public void setTMin (double t) {
    tmin = t;
  }

// ------------------------------------------------------------
/**
 * Sets the largest time in the box.
 *@param t the time in seconds.
 */
  public void setTMax (double t) {
    tmax = t;
  }

// ------------------------------------------------------------
/**
 * Gives the box as a table literal, e.g. "{X1=0.0,X2=1.0,Y1=-2.0,Y2=2.0,T1=0.0,T2=0.0,TMIN=0.0,TMAX=0.0}".
 *@return the text.
 */
  @Override
  public String toString () {
    // The names are upper case, as they are read as table keys, and the numbers use the default
    // double text form.
    return "{X1=" + x1 + ",X2=" + x2 + ",Y1=" + y1 + ",Y2=" + y2
         + ",T1=" + t1 + ",T2=" + t2 + ",TMIN=" + tmin + ",TMAX=" + tmax + "}";
  }
}
