package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;
import nxm.sys.lib.XmUtil;

/**
 * A layer of points on the earth, each set and changed by row as the T5REC and T5TEXT messages
 * of {@link nxm.sys.prim.xgeoplot} give them (see {@link #setPoint(int, Table)}). A point is drawn
 * at its longitude and latitude with its symbol and colour, its name beside it and its note under
 * the name. A point with a range gets a line along its bearing (POSP ANGLEA, degrees from north)
 * as long as the range (metres); with its CONE flag set, a wedge of the width POSP ANGLEB
 * (degrees) around that line.
 * <p>
 * A row is a table of what changed:
 * <pre>
 *   POS={LAT=,LON=,ALT=}                   the position (degrees, metres)
 *   NAME=  NOTE=                           the texts
 *   POSP={RANGE=,ANGLEA=,ANGLEB=}          the pointing (or AZIM=,ELEV=,ROLL= kept as given)
 *   FLAG={COLOR=,SYMBOLID=,SYMBOLSIZE=,CONE=,INVERT=}
 * </pre>
 * COLOR is a colour number (see {@link MColor#getColorByIndex(int)}), SYMBOLID an X-Midas symbol
 * number (see {@link XmUtil#getXmSymbolName(int)}) and INVERT non-zero draws the point in the
 * inverse of its colour.
 */
public class LayerT5 extends Layer {

  /** Earth radius (metres) used to turn ranges into arcs */
  private static final double EARTH_R = 6378137.0;

  /** One point of the layer. */
  private static final class Point {
    double lat, lon, alt;
    boolean located;
    String name = "", note = "";
    double range = 0, angleA = 0, angleB = 0;
    Table posp;
    Color color;
    String symbol = "Circle";
    int size = Symbol.DEFAULT_SIZE;
    boolean cone, invert;
  }

  private final ArrayList<Point> points = new ArrayList<Point>();

  /** Makes an empty layer named T5. */
  public LayerT5 () {
    super("T5");
  }

  @Override
  public int getDefaultView () {
    return 11;
  }

// ------------------------------------------------------------
/**
 * Sets or changes a point; a point past the last adds points up to it (not drawn until they get
 * a position).
 *@param index the point (from 0).
 *@param row what changed (see the class description).
 */
  public synchronized void setPoint (int index, Table row) {
    // A negative index is refused. An index past the end grows the list with blank points, which
    // stay out of drawing, range and read out until they get a POS.
    if (index < 0) throw new IllegalArgumentException("LayerT5: point index " + index + " is below 0");
    while (points.size() <= index) points.add(new Point());
    Point p = points.get(index);
    if (row != null) {
      Table pos = row.getTable("POS");
      if (pos != null) {
        if (pos.containsKey("LAT")) p.lat = pos.getD("LAT");
        if (pos.containsKey("LON")) p.lon = pos.getD("LON");
        if (pos.containsKey("ALT")) p.alt = pos.getD("ALT");
        // Any POS table places the point, even one with none of the three keys; missing keys keep
        // their old values, which start at 0.
        p.located = true;
      }
      if (row.containsKey("NAME")) p.name = Convert.o2s(row.get("NAME"));
      if (row.containsKey("NOTE")) p.note = Convert.o2s(row.get("NOTE"));
      Table posp = row.getTable("POSP");
      if (posp != null) {
        if (posp.containsKey("RANGE")) p.range = posp.getD("RANGE");
        if (posp.containsKey("ANGLEA")) p.angleA = posp.getD("ANGLEA");
        if (posp.containsKey("ANGLEB")) p.angleB = posp.getD("ANGLEB");
        // The POSP table itself is kept, so keys other than these three stay with the point; only
        // RANGE, ANGLEA and ANGLEB are read here.
        p.posp = posp;
      }
      Table flag = row.getTable("FLAG");
      if (flag != null) {
        if (flag.containsKey("COLOR")) p.color = MColor.getColorByIndex(flag.getL("COLOR"));
        if (flag.containsKey("SYMBOLID")) p.symbol = symbolName(flag.getL("SYMBOLID"));
        // Sizes of 0 or less become 1, so the symbol and the read out hit box never shrink to
        // nothing.
        if (flag.containsKey("SYMBOLSIZE")) p.size = Math.max(1, flag.getL("SYMBOLSIZE"));
        if (flag.containsKey("CONE")) p.cone = flag.getL("CONE") != 0;
        if (flag.containsKey("INVERT")) p.invert = flag.getL("INVERT") != 0;
      }
    }
    // A null row still marks the layer as not blank and refreshes it.
    isBlank = false;
    refresh();
  }

  /** The symbol of an X-Midas symbol number. */
  private static String symbolName (int id) {
    String xm = XmUtil.getXmSymbolName(id);
    // Drops the six-character prefix, so "ASCII:A" becomes "ASCII-A".
    if (xm.startsWith("ASCII:")) return "ASCII-" + xm.substring(6);
    if (xm.equals("CIRCLES")) return "Circle";
    if (xm.equals("SQUARES")) return "Square";
    if (xm.equals("+")) return "Plus";
    if (xm.equals("X")) return "Cross";
    if (xm.equals("TRIANGLES")) return "Triangle";
    if (xm.equals("ITRIANGLES")) return "DTri";
    if (xm.equals("PIXELS")) return "Dot";
    // Any other name draws no symbol, but the name and note are still drawn.
    return "None";
  }

// ------------------------------------------------------------
/**
 * Gets a point.
 *@param index the point (from 0).
 *@return its position (LAT, LON, ALT), NAME, NOTE, RANGE, ANGLEA, ANGLEB, SYMBOL and SIZE, or
 *        null if there is no such point.
 */
  public synchronized Table getPoint (int index) {
    if (index < 0 || index >= points.size()) return null;
    Point p = points.get(index);
    Table t = new Table();
    t.put("LAT", p.lat);
    t.put("LON", p.lon);
    t.put("ALT", p.alt);
    t.put("NAME", p.name);
    t.put("NOTE", p.note);
    t.put("RANGE", p.range);
    t.put("ANGLEA", p.angleA);
    t.put("ANGLEB", p.angleB);
    t.put("SYMBOL", p.symbol);
    t.put("SIZE", p.size);
    return t;
  }

  /** @return the number of points */
  public synchronized int getNumPoints () {
    return points.size();
  }

  /** The range of the points with a position (the whole earth when there are none). */
  @Override
  public synchronized void findRange () {
    // NaN means no located point has been seen yet; the first one seeds both ends of each span.
    double xa = Double.NaN, xb = Double.NaN, ya = Double.NaN, yb = Double.NaN;
    for (Point p : points) {
      if (!p.located) continue;
      if (Double.isNaN(xa)) { xa = xb = p.lon; ya = yb = p.lat; }
      xa = Math.min(xa, p.lon); xb = Math.max(xb, p.lon);
      ya = Math.min(ya, p.lat); yb = Math.max(yb, p.lat);
    }
    // With no located point, the range is the whole earth.
    if (Double.isNaN(xa)) { xa = -180; xb = 180; ya = -90; yb = 90; }
    x1 = xa; x2 = xb; y1 = ya; y2 = yb;
    z1 = 0; z2 = 1;
    a1 = y1; a2 = y2;
  }

  @Override
  public void draw (int mode) {
    super.draw(mode);
    Graphics g = (MP != null) ? MP.gc : null;
    if (g == null) return;
    Point[] pts;
    // The list is copied under the lock so that setPoint can add points while the drawing below
    // runs without the lock.
    synchronized (this) {
      pts = points.toArray(new Point[points.size()]);
    }
    MPoint m = new MPoint();
    // A copy of the layer line is used, so making it solid and colouring it per point leaves the
    // layer's own line unchanged.
    Line l = line.copy();
    l.setType(Line.SOLID);
    for (Point p : pts) {
      if (MP.cancel) break;
      if (!p.located) continue;
      if (MP.getPoint(p.lon, p.lat, p.alt, m) <= 0) continue;
      Color c = (p.color != null) ? p.color : line.getColor();
      if (p.invert) c = MColor.invert(c);
      l.setColor(c);
      g.setColor(c);
      if (p.range > 0) drawPointing(p, l);
      // The colour is set again before the symbol, so it does not depend on what the pointing line
      // left in g.
      g.setColor(c);
      Symbol s = Symbol.getSymbol(p.symbol, p.size);
      if (s != null) s.draw(m.x, m.y, g);
      // Text starts size+2 pixels right of the symbol centre and 2 above it, and the note goes one
      // font line lower. For example, size 4 at 100,50 puts the name at 106,48.
      int tx = m.x + p.size + 2, ty = m.y - 2;
      if (p.name.length() > 0) g.drawString(p.name, tx, ty);
      if (p.note.length() > 0) g.drawString(p.note, tx, ty + g.getFontMetrics().getHeight());
    }
  }

  /** Draws the line (and with CONE the wedge) along the bearing of a point for its range. */
  private void drawPointing (Point p, Line l) {
    // Range in metres over the earth radius gives the arc in radians. For example, 6378137 m is 1
    // radian (about 57.3 degrees), and 10 km is about 0.00157.
    double d = p.range / EARTH_R;
    double[] tip = destination(p.lon, p.lat, d, p.angleA);
    MP.drawLineLonLat(new double[] { p.lon, p.lat, tip[0], tip[1] }, 0, 2, 2, l);
    // Written as !(angleB > 0), the test also skips the wedge for a NaN width.
    if (!p.cone || !(p.angleB > 0)) return;
    // The wedge is the point, n+1 = 13 edge points at even bearings across the width, then the
    // point again: 15 points in 30 values. For example, ANGLEA 90 and ANGLEB 60 give bearings 60,
    // 65 ... 120.
    int n = 12;
    double[] w = new double[2 * (n + 3)];
    w[0] = p.lon;
    w[1] = p.lat;
    for (int k = 0; k <= n; k++) {
      double[] e = destination(p.lon, p.lat, d, p.angleA - p.angleB / 2 + p.angleB * k / n);
      w[2 * k + 2] = e[0];
      w[2 * k + 3] = e[1];
    }
    w[2 * n + 4] = p.lon;
    w[2 * n + 5] = p.lat;
    MP.drawLineLonLat(w, 0, 2, n + 3, l);
  }

  /** The point at an angular distance (radians) and bearing (degrees from north) from a point. */
  private static double[] destination (double lon, double lat, double dist, double bearing) {
    double la = Math.toRadians(lat), lo = Math.toRadians(lon), b = Math.toRadians(bearing);
    double sla = Math.sin(la) * Math.cos(dist) + Math.cos(la) * Math.sin(dist) * Math.cos(b);
    // Clamped because rounding can push the sine just past ±1, where asin gives NaN.
    double la2 = Math.asin(Math.max(-1, Math.min(1, sla)));
    double lo2 = lo + Math.atan2(Math.sin(b) * Math.sin(dist) * Math.cos(la), Math.cos(dist) - Math.sin(la) * sla);
    // The longitude is not wrapped, so it can come out past ±180.
    return new double[] { Math.toDegrees(lo2), Math.toDegrees(la2) };
  }

  /** The name and note of the point nearest the pointer (within its symbol), or null. */
  @Override
  public synchronized String getReadOut (Position pos) {
    if (MP == null || points.isEmpty()) return null;
    MPoint at = new MPoint(MP.px, MP.py), m = new MPoint();
    for (Point p : points) {
      if (!p.located || MP.getPoint(p.lon, p.lat, p.alt, m) <= 0) continue;
      // The hit box is ±size pixels around the symbol centre, and the first point in list order
      // that hits wins.
      if (Math.abs(m.x - at.x) <= p.size && Math.abs(m.y - at.y) <= p.size) {
        // The name is returned alone when there is no note.
        return (p.note.length() > 0) ? p.name + " " + p.note : p.name;
      }
    }
    return null;
  }
}
