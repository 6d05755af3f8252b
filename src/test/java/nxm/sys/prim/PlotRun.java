package nxm.sys.prim;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Shell;
import nxm.sys.libg.Gui;
import nxm.sys.libg.Layer;
import nxm.sys.libg.MPlot;

/**
 * A shell in which the plot tests run PLOT and XGEOPLOT as a user does (commands, SENDTO
 * messages), waiting for the plots to show their data; and the data files they plot.
 */
public final class PlotRun implements AutoCloseable {
  public final Shell sh;
  public final Midas M;
  /**
   * The ids started, so that close() can end their plots.
   */
  private final List<String> ids = new ArrayList<String>();

  public PlotRun () {
    sh = new NeXtMidas(new String[0]).getShell();
    M = sh.M;
  }

  /** Runs a command. */
  public void run (String cmd) {
    sh.runCommand(cmd);
  }

  /** The plot of an id, or null. */
  public plot plot (String id) {
    Object o = M.registry.get(id);
    // Null when the id is not registered or names something other than a plot.
    return (o instanceof plot) ? (plot)o : null;
  }

  /**
   * Starts a plot in the background ("plot/bg/id=ID ..." or "xgeoplot/bg/id=ID ...") and waits
   * until it shows: opened, and with files, until their layers hold data.
   */
  public plot start (String id, String cmd, boolean withData) {
    // The id is recorded before the command runs, so close() ends the plot even if the wait below
    // fails.
    ids.add(id);
    run(cmd);
    return shown(id, withData);
  }

  /** Waits until a plot shows, as {@link #start} does. */
  public plot shown (String id, boolean withData) {
    assertTrue("plot " + id + " opened", Gui.waitFor(() -> {
      plot p = plot(id);
      return p != null && p.MP != null && p.MP.status == 1;
    }, 10000));
    plot p = plot(id);
    if (withData) {
      assertTrue("plot " + id + " has data", Gui.waitFor(() -> {
        // Layer 0 is the grid, so the file's data is in layer 1.
        if (p.MP.layers.size() < 2) return false;
        Layer l = p.MP.layers.get(1);
        return l.ndata > 0 && !p.MP.needRefresh();
      }, 10000));
    }
    Gui.sleep(200);
    return p;
  }

  /** Sends a message with SENDTO and waits until the plot has handled it (its queue is empty). */
  public void send (String id, String nameInfoData) {
    run("sendto " + id + " " + nameInfoData);
    plot p = plot(id);
    // The wait's result is not checked: after 5 s the send returns anyway.
    Gui.waitFor(() -> p.MQ.avail() == 0, 5000);
    Gui.sleep(150);
  }

  /** Exports the plot to a PNG file with the EXPORTIMAGE message and reads it back. */
  public BufferedImage export (String id, File f) throws IOException {
    run("sendto " + id + " EXPORTIMAGE 0 \"" + f.getPath() + "\"");
    // A length above zero can mean a file still being written, so the image must also decode.
    assertTrue("exported " + f, Gui.waitFor(() -> f.length() > 0 && readable(f), 10000));
    return ImageIO.read(f);
  }

  private static boolean readable (File f) {
    try {
      return ImageIO.read(f) != null;
    }
    catch (IOException e) {
      return false;
    }
  }

  /** Ends the plots started. */
  @Override
  public void close () {
    for (String id : ids) {
      if (plot(id) != null) run("sendto " + id + " EXIT");
    }
    // Each plot gets up to 5 s to leave the registry. A plot still there is not reported.
    for (String id : ids) Gui.waitFor(() -> plot(id) == null, 5000);
  }

  // ---------------------------------------------------------------- colours of an image

  /** True if a pixel differs from the background colour of the plot. */
  public static boolean lit (BufferedImage img, MPlot mp, int x, int y) {
    // Alpha is masked off, so only the RGB parts are compared.
    return (img.getRGB(x, y) & 0xffffff) != (mp.theme.cbg.getRGB() & 0xffffff);
  }

  /** The rows of the lit pixels of a column inside the plot area. */
  public static List<Integer> litRows (BufferedImage img, MPlot mp, int x) {
    List<Integer> rows = new ArrayList<Integer>();
    // Rows iy1 + 2 through iy2 - 2, which keeps off the edges of the plot area.
    for (int y = mp.iy1 + 2; y < mp.iy2 - 1; y++) if (lit(img, mp, x, y)) rows.add(y);
    return rows;
  }

  // ---------------------------------------------------------------- data files

  /** A type 1000 file of floats. */
  public static String file1000 (File dir, String root, double xstart, double xdelta, float[] v) {
    String name = new File(dir, root).getPath();
    DataFile df = new DataFile(PrimFiles.midas(), name, "1000", "SF", 0);
    df.setXStart(xstart);
    df.setXDelta(xdelta);
    df.setXUnits(1);
    df.open(BaseFile.OUTPUT);
    df.write(new Data(v));
    df.close();
    return name;
  }

  /** A type 2000 file of floats, nx values a row, row j of v starting at j*nx. */
  public static String file2000 (File dir, String root, int nx, double xstart, double xdelta,
                          double ystart, double ydelta, float[] v) {
    String name = new File(dir, root).getPath();
    DataFile df = new DataFile(PrimFiles.midas(), name, "2000", "SF", 0);
    // The subsize is the row length, so the number of rows is v.length / nx.
    df.setSubSize(nx);
    df.setXStart(xstart);
    df.setXDelta(xdelta);
    df.setYStart(ystart);
    df.setYDelta(ydelta);
    df.open(BaseFile.OUTPUT);
    df.write(new Data(v));
    df.close();
    return name;
  }

  /** A sine of 1000 points, 0.01 apart, period 2 (5 periods). */
  public static String sine (File dir) {
    float[] v = new float[1000];
    // x = i * 0.01, so sin(pi x) has period 2, and the points run from 0 to 9.99.
    for (int i = 0; i < v.length; i++) v[i] = (float)Math.sin(Math.PI * i / 100.0);
    return file1000(dir, "sine", 0, 0.01, v);
  }

  /** A text file of lines. */
  public static File text (File dir, String name, String... lines) throws IOException {
    File f = new File(dir, name);
    try (PrintWriter w = new PrintWriter(f)) {
      for (String l : lines) w.println(l);
    }
    return f;
  }

  /**
   * A shape file of polygons (each given as x,y pairs, closed) with a .dbf of their names (field
   * NAME, 10 characters).
   */
  public static File shapes (File dir, String root, String[] names, double[]... polys) throws IOException {
    java.io.ByteArrayOutputStream recs = new java.io.ByteArrayOutputStream();
    // The bounds start at ±1e9, so only coordinates inside that range give a right box.
    double bx1 = 1e9, bx2 = -1e9, by1 = 1e9, by2 = -1e9;
    for (int r = 0; r < polys.length; r++) {
      double[] p = polys[r];
      // Points are x,y pairs. The caller closes each polygon by repeating its first point.
      int np = p.length / 2;
      double x1 = 1e9, x2 = -1e9, y1 = 1e9, y2 = -1e9;
      for (int i = 0; i < p.length; i += 2) {
        x1 = Math.min(x1, p[i]); x2 = Math.max(x2, p[i]); y1 = Math.min(y1, p[i + 1]); y2 = Math.max(y2, p[i + 1]);
      }
      bx1 = Math.min(bx1, x1); bx2 = Math.max(bx2, x2); by1 = Math.min(by1, y1); by2 = Math.max(by2, y2);
      // Record content: shape type, box (4 doubles), one part, the point count, the part's start
      // index 0, then 16 bytes a point. That is 4 + 32 + 4 + 4 = 44 bytes, plus 4 and 16 * np.
      ByteBuffer c = ByteBuffer.allocate(44 + 4 + 16 * np).order(ByteOrder.LITTLE_ENDIAN);
      c.putInt(5).putDouble(x1).putDouble(y1).putDouble(x2).putDouble(y2).putInt(1).putInt(np).putInt(0);
      for (double v : p) c.putDouble(v);
      // The record header is big-endian: record number from 1, and content length in 16-bit words.
      ByteBuffer h = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putInt(r + 1).putInt(c.capacity() / 2);
      recs.write(h.array());
      recs.write(c.array());
    }
    ByteBuffer hd = ByteBuffer.allocate(100);
    // The file code and file length (in 16-bit words) are big-endian. Version, shape type and the
    // overall box are little-endian, as the shapefile header lays them out.
    hd.order(ByteOrder.BIG_ENDIAN).putInt(0, 9994).putInt(24, (100 + recs.size()) / 2);
    hd.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 5)
      .putDouble(36, bx1).putDouble(44, by1).putDouble(52, bx2).putDouble(60, by2);
    File shp = new File(dir, root + ".shp");
    try (FileOutputStream o = new FileOutputStream(shp)) {
      o.write(hd.array());
      o.write(recs.toByteArray());
    }
    // A record is a deletion flag byte plus the 10-character NAME field. The header is 32 bytes,
    // one 32-byte field descriptor, and the 0x0D terminator at 64.
    int reclen = 11, hlen = 65;
    ByteBuffer d = ByteBuffer.allocate(hlen + reclen * names.length + 1).order(ByteOrder.LITTLE_ENDIAN);
    d.put(0, (byte)3).putInt(4, names.length).putShort(8, (short)hlen).putShort(10, (short)reclen);
    byte[] fn = "NAME".getBytes();
    for (int i = 0; i < fn.length; i++) d.put(32 + i, fn[i]);
    // Field type C (characters), length 10.
    d.put(43, (byte)'C').put(48, (byte)10).put(64, (byte)0x0D);
    for (int r = 0; r < names.length; r++) {
      int o = hlen + r * reclen;
      // A blank flag marks the record as not deleted.
      d.put(o, (byte)' ');
      byte[] b = String.format("%-10s", names[r]).getBytes();
      // Names are padded with blanks to 10, and only the first 10 bytes are kept.
      for (int i = 0; i < 10; i++) d.put(o + 1 + i, b[i]);
    }
    // 0x1A ends the .dbf file.
    d.put(hlen + reclen * names.length, (byte)0x1A);
    try (FileOutputStream o = new FileOutputStream(new File(dir, root + ".dbf"))) {
      o.write(d.array());
    }
    return shp;
  }
}
