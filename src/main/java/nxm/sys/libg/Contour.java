package nxm.sys.libg;

import java.util.HashMap;

/**
 * Finds the contour lines of a grid of values: the lines along which the values equal a level.
 * The grid has nx values a row along X and ny rows along Y (value i of row j at index j*nx+i),
 * at X = xstart + i*xdelta and Y = ystart + j*ydelta.
 * <p>
 * {@link #process(float[])} leaves the lines in {@link #out}, {@link #nout} floats in all, as
 * records of:
 * <pre>
 *   n, closed, xmin, ymin, xmax, ymax, x1, y1, x2, y2, ... xn, yn
 * </pre>
 * with n the number of points, closed 1 for a closed line (its last point is its first) or 0, and
 * the bounding box of the points. The lines of all levels follow one another, the lowest level
 * first.
 * <p>
 * The lines are traced cell by cell (four neighbouring values), with the crossing points on the
 * cell edges interpolated linearly; a cell whose diagonal corners are on opposite sides is split
 * by the mean of its corners. Cells with a NaN corner are left out.
 */
public class Contour {

  /** the contour lines, see the class description */
  public float[] out = new float[1024];
  /** the number of floats used in out */
  public int nout;

  private double xstart = 0, xdelta = 1, ystart = 0, ydelta = 1;
  private int nx = 1, ny = 1;
  private double z1 = 0, z2 = 0;
  private int nz = 1;
  /**
   * Integer.MAX_VALUE means no bound; process() limits the ends to the grid.
   */
  private int ix1 = 0, iy1 = 0, ix2 = Integer.MAX_VALUE, iy2 = Integer.MAX_VALUE;

// ------------------------------------------------------------
/**
 * Sets the X axis of the grid.
 *@param start the X of column 0.
 *@param delta the X step between columns.
 *@param n the number of columns.
 */
  public void setXAxis (double start, double delta, int n) {
    xstart = start;
    xdelta = delta;
    // At least one column, so data.length / nx in process() never divides by zero.
    nx = Math.max(1, n);
  }

// ------------------------------------------------------------
/**
 * Sets the Y axis of the grid.
 *@param start the Y of row 0.
 *@param delta the Y step between rows.
 *@param n the number of rows.
 */
  public void setYAxis (double start, double delta, int n) {
    ystart = start;
    ydelta = delta;
    ny = Math.max(1, n);
  }

// ------------------------------------------------------------
/**
 * Sets the levels: n levels evenly spaced from z1 to z2 (one level, z1, when n is 1 or less).
 *@param z1 the first level.
 *@param z2 the last level.
 *@param n the number of levels.
 */
  public void setZAxis (double z1, double z2, int n) {
    this.z1 = z1;
    this.z2 = z2;
    nz = Math.max(1, n);
  }

// ------------------------------------------------------------
/**
 * Limits the tracing to a part of the grid: columns ix1 up to (not including) ix2 and rows iy1 up
 * to iy2.
 *@param ix1 the first column.
 *@param iy1 the first row.
 *@param ix2 the end column.
 *@param iy2 the end row.
 */
  public void setBounds (int ix1, int iy1, int ix2, int iy2) {
    // The bounds are put in order: setBounds(5, 0, 2, 0) gives columns 2 up to 5.
    this.ix1 = Math.max(0, Math.min(ix1, ix2));
    this.iy1 = Math.max(0, Math.min(iy1, iy2));
    this.ix2 = Math.max(ix1, ix2);
    this.iy2 = Math.max(iy1, iy2);
  }

// ------------------------------------------------------------
/**
 * Traces the contour lines of a grid (see the class description for the result).
 *@param data the values, nx a row (rows beyond the data are left out).
 */
  public void process (float[] data) {
    nout = 0;
    if (data == null) return;
    // An incomplete last row is left out: 25 values with nx 10 give 2 rows.
    int rows = Math.min(ny, data.length / nx);
    int i2 = Math.min(ix2, nx), j2 = Math.min(iy2, rows);
    // A cell needs two columns and two rows, so a smaller area gives no lines.
    if (i2 - ix1 < 2 || j2 - iy1 < 2) return;
    for (int k = 0; k < nz; k++) {
      // For example z1 0, z2 10 and nz 3 give the levels 0, 5 and 10.
      double level = (nz == 1) ? z1 : z1 + (z2 - z1) * k / (nz - 1);
      trace(data, level, i2, j2);
    }
  }

  /** The segments of one level, and how they join. */
  private float[] seg = new float[256];
  /**
   * Two edge keys for each segment, next to four floats (two points) in seg; end e of segment s is
   * index 2*s+e in both.
   */
  private long[] segKey = new long[128];
  private int nseg;

  /** Traces one level over the cells of columns ix1..i2-1 and rows iy1..j2-1. */
  private void trace (float[] d, double level, int i2, int j2) {
    nseg = 0;
    for (int j = iy1; j < j2 - 1; j++) {
      for (int i = ix1; i < i2 - 1; i++) {
        double v00 = d[j * nx + i], v10 = d[j * nx + i + 1];
        double v01 = d[(j + 1) * nx + i], v11 = d[(j + 1) * nx + i + 1];
        if (Double.isNaN(v00) || Double.isNaN(v10) || Double.isNaN(v01) || Double.isNaN(v11)) continue;
        // Each bit marks a corner at or above the level; 0 and 15 mean the level does not cross
        // the cell.
        int c = (v00 >= level ? 1 : 0) | (v10 >= level ? 2 : 0) | (v11 >= level ? 4 : 0) | (v01 >= level ? 8 : 0);
        if (c == 0 || c == 15) continue;
        // Edges: 0 bottom (v00-v10), 1 right (v10-v11), 2 top (v01-v11), 3 left (v00-v01).
        switch (c) {
          // The cases come in complementary pairs, since swapping the corners above and below the
          // level leaves the crossed edges the same.
          case 1: case 14: segment(i, j, 3, 0, level, v00, v10, v01, v11); break;
          case 2: case 13: segment(i, j, 0, 1, level, v00, v10, v01, v11); break;
          case 3: case 12: segment(i, j, 3, 1, level, v00, v10, v01, v11); break;
          case 4: case 11: segment(i, j, 1, 2, level, v00, v10, v01, v11); break;
          case 6: case 9:  segment(i, j, 0, 2, level, v00, v10, v01, v11); break;
          case 7: case 8:  segment(i, j, 3, 2, level, v00, v10, v01, v11); break;
          case 5: case 10: {
            // A saddle: the mean of the corners tells which corners the level joins.
            boolean high = (v00 + v10 + v01 + v11) / 4 >= level;
            // With a high mean the high corners join through the centre, so the segments cut off
            // the two low corners; with a low mean, the two high ones.
            if ((c == 5) == high) {
              segment(i, j, 3, 2, level, v00, v10, v01, v11);
              segment(i, j, 0, 1, level, v00, v10, v01, v11);
            }
            else {
              segment(i, j, 3, 0, level, v00, v10, v01, v11);
              segment(i, j, 1, 2, level, v00, v10, v01, v11);
            }
            break;
          }
          default: break;
        }
      }
    }
    join();
  }

  /** Adds the segment of cell i,j between two of its edges. */
  private void segment (int i, int j, int ea, int eb, double level, double v00, double v10, double v01, double v11) {
    // seg and segKey grow together, so segment n always has room in both.
    if (4 * (nseg + 1) > seg.length) {
      float[] s = new float[seg.length * 2];
      System.arraycopy(seg, 0, s, 0, seg.length);
      seg = s;
      long[] k = new long[segKey.length * 2];
      System.arraycopy(segKey, 0, k, 0, segKey.length);
      segKey = k;
    }
    int n = nseg++;
    edgePoint(i, j, ea, level, v00, v10, v01, v11, seg, 4 * n);
    edgePoint(i, j, eb, level, v00, v10, v01, v11, seg, 4 * n + 2);
    segKey[2 * n] = edgeKey(i, j, ea);
    segKey[2 * n + 1] = edgeKey(i, j, eb);
  }

  /** A key for a cell edge that is the same from both cells sharing it. */
  private long edgeKey (int i, int j, int e) {
    // Horizontal edges get even keys and vertical ones odd. With nx 10 the top of cell 2,3 and the
    // bottom of cell 2,4 both give (4*10+2)*2 = 84.
    switch (e) {
      case 0: return ((long)j * nx + i) * 2;
      case 2: return ((long)(j + 1) * nx + i) * 2;
      case 3: return ((long)j * nx + i) * 2 + 1;
      default: return ((long)j * nx + i + 1) * 2 + 1;
    }
  }

  /** The point where the level crosses an edge of a cell. */
  private void edgePoint (int i, int j, int e, double level, double v00, double v10, double v01, double v11,
                          float[] to, int at) {
    double x, y;
    switch (e) {
      case 0: x = i + frac(level, v00, v10); y = j; break;
      case 1: x = i + 1; y = j + frac(level, v10, v11); break;
      case 2: x = i + frac(level, v01, v11); y = j + 1; break;
      default: x = i; y = j + frac(level, v00, v01); break;
    }
    to[at] = (float)(xstart + x * xdelta);
    to[at + 1] = (float)(ystart + y * ydelta);
  }

  private static double frac (double level, double a, double b) {
    // Equal corners give the middle of the edge instead of dividing by zero; the fraction is kept
    // within the edge.
    return (b == a) ? 0.5 : Math.max(0, Math.min(1, (level - a) / (b - a)));
  }

  /** Joins the segments of a level into lines and adds them to out. */
  private void join () {
    if (nseg == 0) return;
    // An edge is shared by at most two cells, so each key has at most two ends; -1 marks a free
    // end at the border, a NaN cell or the bounds.
    HashMap<Long, int[]> ends = new HashMap<Long, int[]>();
    for (int s = 0; s < nseg; s++) {
      for (int e = 0; e < 2; e++) {
        Long key = Long.valueOf(segKey[2 * s + e]);
        int[] at = ends.get(key);
        if (at == null) ends.put(key, new int[] { 2 * s + e, -1 });
        else at[1] = 2 * s + e;
      }
    }
    boolean[] used = new boolean[nseg];
    float[] line = new float[64];
    // Open lines are traced from their free ends first, then what is left are closed lines.
    for (int pass = 0; pass < 2; pass++) {
      for (int s = 0; s < nseg; s++) {
        if (used[s]) continue;
        int start = -1;
        // Whatever is left after the first pass has no free end, so it is a closed loop and any
        // segment can start it.
        if (pass == 1) start = 2 * s;
        else {
          for (int e = 0; e < 2 && start < 0; e++) {
            int[] at = ends.get(Long.valueOf(segKey[2 * s + e]));
            if (at[1] < 0) start = 2 * s + e;
          }
          if (start < 0) continue;
        }
        int n = 0;
        int end = start;
        line = put(line, n++, seg[2 * end], seg[2 * end + 1]);
        while (true) {
          int sg = end / 2;
          used[sg] = true;
          int other = (end % 2 == 0) ? end + 1 : end - 1;
          line = put(line, n++, seg[2 * other], seg[2 * other + 1]);
          int[] at = ends.get(Long.valueOf(segKey[other]));
          int next = (at[0] == other) ? at[1] : at[0];
          // The walk stops at a free end or on coming back to a used segment, which closes a loop.
          if (next < 0 || used[next / 2]) break;
          end = next;
        }
        // Both cells compute the point of a shared edge from the same two values, so a closed loop
        // ends on its first point exactly.
        boolean closed = (pass == 1) || (n > 2 && line[0] == line[2 * n - 2] && line[1] == line[2 * n - 1]);
        record(line, n, closed);
      }
    }
  }

  private static float[] put (float[] line, int n, float x, float y) {
    if (2 * n + 2 > line.length) {
      float[] l = new float[line.length * 2];
      System.arraycopy(line, 0, l, 0, line.length);
      line = l;
    }
    line[2 * n] = x;
    line[2 * n + 1] = y;
    return line;
  }

  /** Adds one line to out. */
  private void record (float[] line, int n, boolean closed) {
    // Each line takes six floats of header plus two per point.
    int need = nout + 6 + 2 * n;
    if (need > out.length) {
      float[] o = new float[Math.max(need, out.length * 2)];
      System.arraycopy(out, 0, o, 0, nout);
      out = o;
    }
    float xmin = line[0], xmax = line[0], ymin = line[1], ymax = line[1];
    for (int k = 1; k < n; k++) {
      xmin = Math.min(xmin, line[2 * k]);
      xmax = Math.max(xmax, line[2 * k]);
      ymin = Math.min(ymin, line[2 * k + 1]);
      ymax = Math.max(ymax, line[2 * k + 1]);
    }
    out[nout++] = n;
    out[nout++] = closed ? 1 : 0;
    out[nout++] = xmin;
    out[nout++] = ymin;
    out[nout++] = xmax;
    out[nout++] = ymax;
    System.arraycopy(line, 0, out, nout, 2 * n);
    nout += 2 * n;
  }
}
