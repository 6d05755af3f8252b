/*
 * Drives PLOT as a user would, through a PlotRun shell: each test writes its data files to a
 * temporary folder, starts plots in the background and acts on them with messages, intrinsics or
 * synthetic mouse events. Results are checked against the plot's own coordinate mapping, where
 * getix and getiy turn data values into pixel columns and rows and getrx and getry turn pixels
 * back into data. Most checks read an image exported with EXPORTIMAGE and test whether pixels
 * differ from the plot's background. Tests that need a visible window skip when
 * PanelTest.noDisplay() is true. Each try-with-resources block lets PlotRun.close end the plots it
 * started.
 */
package nxm.sys.prim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.KernelTest;
import nxm.sys.lib.Table;
import nxm.sys.libg.GLegend;
import nxm.sys.libg.GMenu;
import nxm.sys.libg.GQuery;
import nxm.sys.libg.Gui;
import nxm.sys.libg.Layer;
import nxm.sys.libg.Line;
import nxm.sys.libg.MPlot;
import nxm.sys.net.MapServer;

/** PLOT of type 1000 and 2000 files: the picture, zoom and pan, the menus, cuts and mimics. */
public class PlotTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Every 17th column of the plot area has a lit pixel within tol rows of the sine over the
   * pixels beside it (where the curve is steep a column spans many rows).
   */
  private static void assertCurve (BufferedImage img, MPlot mp, double tol) {
    // Counts the columns actually tested, so a curve that was skipped everywhere cannot pass.
    int checked = 0;
    // Steps 17 pixels at a time and keeps 4 pixels clear of the left and right edges of the area.
    for (int x = mp.ix1 + 4; x < mp.ix2 - 4; x += 17) {
      // The data x of the columns on either side, put through the sine and back to rows, bound the
      // rows the curve crosses in column x.
      int ia = mp.getiy(Math.sin(Math.PI * mp.getrx(x - 1, mp.iy1)));
      int ib = mp.getiy(Math.sin(Math.PI * mp.getrx(x + 1, mp.iy1)));
      int lo = Math.min(ia, ib), hi = Math.max(ia, ib);
      // Only columns whose expected rows lie at least 4 pixels inside the area are tested.
      if (lo < mp.iy1 + 4 || hi > mp.iy2 - 4) continue;
      List<Integer> rows = PlotRun.litRows(img, mp, x);
      boolean near = false;
      // The tolerance widens the span on both sides; callers drawing dots add the dot radius to
      // it.
      for (int r : rows) near |= r >= lo - tol && r <= hi + tol;
      assertTrue("column " + x + " rows " + lo + ".." + hi + " lit " + rows, near);
      checked++;
    }
    // More than 10 columns must have been tested.
    assertTrue(checked > 10);
  }

  @Test
  public void sineIsALineThatZoomsToTheBoxGivenAndUnzooms () throws Exception {
    File dir = tmp.getRoot();
    try (PlotRun r = new PlotRun()) {
      // The sine is 1000 points starting at 0 and spaced 0.01, so x spans 0 to 9.99 and y spans -1
      // to 1.
      plot p = r.start("P", "plot/bg/id=P " + PlotRun.sine(dir), true);
      MPlot mp = p.MP;
      assertEquals(0, mp.rx1, 1e-9);
      assertEquals(9.99, mp.rx2, 1e-9);
      assertEquals(-1, mp.ry1, 1e-3);
      assertEquals(1, mp.ry2, 1e-3);
      assertCurve(r.export("P", new File(dir, "all.png")), mp, 2);

      // A ZOOM box gives one zoom level with exactly the limits asked, even though Y2 lies past
      // the data's maximum of 1.
      r.send("P", "ZOOM 0 {X1=2,X2=4,Y1=-0.5,Y2=1.5}");
      assertEquals(1, mp.getZoomLevel());
      assertEquals(2, mp.rx1, 1e-9);
      assertEquals(4, mp.rx2, 1e-9);
      assertEquals(-0.5, mp.ry1, 1e-9);
      assertEquals(1.5, mp.ry2, 1e-9);
      BufferedImage img = r.export("P", new File(dir, "zoom.png"));
      // After the zoom x=4 is the right edge: the area's first column ix1 plus its width ix21.
      assertEquals(mp.ix21 + mp.ix1, mp.getix(4));
      assertCurve(img, mp, 2);

      // UNZOOM goes back to level 0 and the full x range.
      r.send("P", "UNZOOM");
      assertEquals(0, mp.getZoomLevel());
      assertEquals(9.99, mp.rx2, 1e-9);
    }
  }

  @Test
  public void exportedImageMatchesTheWindow () throws Exception {
    // Needs a real window, since the panel is painted as shown on screen.
    Assume.assumeFalse("no display", PanelTest.noDisplay());
    File dir = tmp.getRoot();
    try (PlotRun r = new PlotRun()) {
      plot p = r.start("P", "plot/bg/id=P " + PlotRun.sine(dir), true);
      MPlot mp = p.MP;
      // Waits until the panel is laid out on screen; painting an unsized panel gives nothing to
      // compare.
      assertTrue(Gui.waitFor(() -> mp.panel.isShowing() && mp.panel.getWidth() > 100, 5000));
      BufferedImage img = r.export("P", new File(dir, "p.png"));
      // An RGB image of the panel's size, into which the panel paints itself on the event thread.
      BufferedImage win = new BufferedImage(mp.panel.getWidth(), mp.panel.getHeight(), BufferedImage.TYPE_INT_RGB);
      Gui.onEdt(() -> {
        Graphics2D g = win.createGraphics();
        mp.panel.paint(g);
        g.dispose();
      });
      assertEquals(win.getWidth(), img.getWidth());
      assertEquals(win.getHeight(), img.getHeight());
      int differ = 0;
      for (int y = 0; y < img.getHeight(); y++) {
        // The XOR, shifted left 8 bits, drops the alpha byte, so only differences in colour count;
        // not one pixel may differ.
        for (int x = 0; x < img.getWidth(); x++) if ((img.getRGB(x, y) ^ win.getRGB(x, y)) << 8 != 0) differ++;
      }
      assertEquals(0, differ);
    }
  }

  @Test
  public void rasterColoursFollowTheValues () throws Exception {
    File dir = tmp.getRoot();
    float[] v = new float[64 * 48];
    // The value i + j grows along both axes; at cell (k, k) it is 2k.
    for (int j = 0; j < 48; j++) for (int i = 0; i < 64; i++) v[j * 64 + i] = i + j;
    // 64 values a row, with x and y both starting at 0 and spaced 1.
    String ras = PlotRun.file2000(dir, "ramp", 64, 0, 1, 0, 1, v);
    try (PlotRun r = new PlotRun()) {
      plot p = r.start("P", "plot/bg/id=P " + ras, true);
      MPlot mp = p.MP;
      Layer l = mp.layers.get(1);
      // A type 2000 file is drawn by a Layer2D raster layer.
      assertEquals("Layer2D", l.getClass().getSimpleName());
      BufferedImage img = r.export("P", new File(dir, "ramp.png"));
      // Along the diagonal the value grows, and so does the index of the colour in the map.
      int last = -1, first = -1;
      for (int k = 2; k < 46; k += 4) {
        // k + 0.5 is the centre of cell k in both x and y.
        int c = img.getRGB(mp.getix(k + 0.5), mp.getiy(k + 0.5)) & 0xffffff;
        int index = -1;
        // Map entries from index 1 on are searched and the last match wins; with no match index
        // stays -1 and the next assertion fails.
        for (int i = 1; i < l.colors.length; i++) if ((l.colors[i].getRGB() & 0xffffff) == c) index = i;
        assertTrue("colour " + Integer.toHexString(c) + " of value " + 2 * k + " is in the map", index > 0);
        // The colour index never falls as the value rises along the diagonal.
        assertTrue("index " + index + " after " + last, index >= last);
        if (first < 0) first = index;
        last = index;
      }
      // k runs 2 to 42, values 4 to 84 out of 0 to 110, so the indices used must span more than
      // half the map.
      assertTrue(last > first + l.colors.length / 2);
    }
  }

  @Test
  public void contourMeshPointAndDotTypes () throws Exception {
    File dir = tmp.getRoot();
    float[] v = new float[80 * 60];
    for (int j = 0; j < 60; j++) for (int i = 0; i < 80; i++) {
      // A hill of height 10 centred at (0, 0), with x from -4 to 3.9 and y from -3 to 2.9.
      double x = -4 + 0.1 * i, y = -3 + 0.1 * j;
      v[j * 80 + i] = (float)(10 * Math.exp(-(x * x + y * y) / 2));
    }
    String bump = PlotRun.file2000(dir, "bump", 80, -4, 0.1, -3, 0.1, v);
    String sine = PlotRun.sine(dir);
    try (PlotRun r = new PlotRun()) {
      // Contours of a round hill are rings around its top: as many crossings left of it as right.
      plot p = r.start("C", "plot/bg/id=C " + bump + " TYPE=CONTOUR", true);
      MPlot mp = p.MP;
      BufferedImage img = r.export("C", new File(dir, "c.png"));
      // The row of y=0 and the column of x=0 pass through the top of the hill.
      int cy = mp.getiy(0), cx = mp.getix(0), left = 0, right = 0;
      for (int x = mp.ix1 + 2; x < mp.ix2 - 1; x++) {
        // A crossing is a lit pixel whose left neighbour is unlit, the start of a run.
        boolean on = PlotRun.lit(img, mp, x, cy) && !PlotRun.lit(img, mp, x - 1, cy);
        // Crossings within 2 pixels of the centre column count on neither side.
        if (on && x < cx - 2) left++;
        if (on && x > cx + 2) right++;
      }
      // More than five crossings on the left and within two of the count on the right.
      assertTrue(left + " crossings left, " + right + " right", left > 5 && Math.abs(left - right) <= 2);
      // Just inside the area's top-left corner, far from the hill, the plot stays background.
      assertFalse(PlotRun.lit(img, mp, mp.ix1 + 3, mp.iy1 + 3));

      // A mesh in 3D: the top of the surface is the hill, in the middle.
      p = r.start("M", "plot/bg/id=M " + bump + " TYPE=MESH VIEW=3D", true);
      mp = p.MP;
      assertEquals("3D", mp.getView());
      img = r.export("M", new File(dir, "m.png"));
      // Scans the whole image for the highest lit pixel and for the leftmost and rightmost lit
      // columns.
      int top = Integer.MAX_VALUE, topx = 0, xa = Integer.MAX_VALUE, xb = 0;
      for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) {
        if (!PlotRun.lit(img, mp, x, y)) continue;
        if (y < top) { top = y; topx = x; }
        xa = Math.min(xa, x);
        xb = Math.max(xb, x);
      }
      // The topmost lit pixel must sit in the middle half of the lit width.
      assertTrue("top at " + topx + " of " + xa + ".." + xb, topx > xa + (xb - xa) / 4 && topx < xb - (xb - xa) / 4);

      p = r.start("PT", "plot/bg/id=PT " + sine + " TYPE=POINT", true);
      // The line type is a bit mask; the POINT bit must be set.
      assertTrue((p.MP.layers.get(1).getLine().getTypeInt() & Line.POINT) != 0);
      assertCurve(r.export("PT", new File(dir, "pt.png")), p.MP, 2);
      p = r.start("D", "plot/bg/id=D " + sine + " TYPE=DOT", true);
      assertTrue((p.MP.layers.get(1).getLine().getTypeInt() & Line.DOT) != 0);
      // The tolerance grows by the dot radius, since each dot spreads over that many pixels around
      // its point.
      assertCurve(r.export("D", new File(dir, "d.png")), p.MP, 2 + p.MP.layers.get(1).getLine().getRadius());
    }
  }

  @Test
  public void viewsAndUserLimits () throws Exception {
    File dir = tmp.getRoot();
    try (PlotRun r = new PlotRun()) {
      // VIEW=XvY swaps the axes, and the user limits Y1 and Y2 replace the data's -1 to 1.
      plot p = r.start("P", "plot/bg/id=P " + PlotRun.sine(dir) + " Y1=-2 Y2=2 VIEW=XvY", true);
      MPlot mp = p.MP;
      assertEquals("XvY", mp.getView());
      assertEquals(-2, mp.ry1, 1e-9);
      assertEquals(2, mp.ry2, 1e-9);
      BufferedImage img = r.export("P", new File(dir, "xvy.png"));
      // X runs up the rows, Y along the columns.
      for (int row = mp.iy1 + 5; row < mp.iy2 - 5; row += 23) {
        // In this view a row stands for an x value; getrx reads it from a column and row.
        double x = mp.getrx(mp.ix1 + 1, row);
        // getiy still maps y values, which in this view gives a column.
        int col = mp.getiy(Math.sin(Math.PI * x));
        boolean near = false;
        for (int c = col - 3; c <= col + 3; c++) near |= PlotRun.lit(img, mp, c, row);
        assertTrue("row " + row + " x=" + x, near);
      }
      // The first x sits on the bottom row of the area, to within a pixel.
      assertEquals(mp.iy2, mp.getix(mp.rx1), 1);
      // VIEW 2 selects XYDown, where ry1 is on the top row.
      r.send("P", "VIEW 2");
      assertEquals("XYDown", mp.getView());
      assertEquals(mp.iy1, mp.getiy(mp.ry1), 1);
    }
  }

  /** Presses, drags and releases a mouse button over a component, as a user does. */
  private static void drag (Component c, int button, int x1, int y1, int x2, int y2) {
    // Any button other than 1 or 2 is sent as button 3.
    int b = (button == 1) ? MouseEvent.BUTTON1 : (button == 2) ? MouseEvent.BUTTON2 : MouseEvent.BUTTON3;
    int mask = (button == 1) ? InputEvent.BUTTON1_DOWN_MASK : (button == 2) ? InputEvent.BUTTON2_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
    // One timestamp serves every event of the drag.
    long t = System.currentTimeMillis();
    // Events go straight to the component on the event thread; the press carries the button's down
    // mask and a click count of 1.
    Gui.onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, mask, x1, y1, 1, false, b)));
    for (int k = 1; k <= 5; k++) {
      // Five equal steps toward the end point; from x=300 to 200 that is 280, 260, 240, 220, 200.
      int x = x1 + (x2 - x1) * k / 5, y = y1 + (y2 - y1) * k / 5;
      Gui.onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t, mask, x, y, 0, false, b)));
      Gui.sleep(30);
    }
    // The release carries no down mask, since no button is held after it.
    Gui.onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, x2, y2, 1, false, b)));
  }

  @Test
  public void mouseZoomsPansUnzoomsAndReadsOut () throws Exception {
    Assume.assumeFalse("no display", PanelTest.noDisplay());
    File dir = tmp.getRoot();
    try (PlotRun r = new PlotRun()) {
      // /MTAG stores the readout's X and Y in the results MX and MY.
      plot p = r.start("P", "plot/bg/id=P /MTAG={X=MX,Y=MY} " + PlotRun.sine(dir), true);
      MPlot mp = p.MP;
      assertTrue(Gui.waitFor(() -> mp.panel.isShowing(), 5000));
      // A left drag from (2, 0.5) to (4, -0.5) zooms to that box (to a pixel or two).
      double px0 = (mp.rx2 - mp.rx1) / mp.ix21, py0 = (mp.ry2 - mp.ry1) / mp.iy21;
      drag(mp.panel, 1, mp.getix(2), mp.getiy(0.5), mp.getix(4), mp.getiy(-0.5));
      assertTrue(Gui.waitFor(() -> mp.getZoomLevel() == 1, 5000));
      assertEquals(2, mp.rx1, 2 * px0);
      assertEquals(4, mp.rx2, 2 * px0);
      assertEquals(-0.5, mp.ry1, 2 * py0);
      assertEquals(0.5, mp.ry2, 2 * py0);
      // Units per pixel after the zoom, to turn the 100-pixel pan into data units.
      double px = (mp.rx2 - mp.rx1) / mp.ix21;
      // A middle drag 100 pixels to the left moves the view right by that much.
      double x1 = mp.rx1;
      // If the 2-unit zoom spans 500 pixels, px is 0.004 and rx1 moves from about 2 to about 2.4.
      drag(mp.panel, 2, 300, 150, 200, 150);
      assertTrue(Gui.waitFor(() -> Math.abs(mp.rx1 - (x1 + 100 * px)) < 2 * px, 5000));
      // A left click reads out where it is: the MTAG results get X and Y.
      int cx = mp.ix1 + 50, cy = mp.iy1 + 60;
      Gui.click(mp.panel, cx, cy, 1);
      assertTrue(Gui.waitFor(() -> r.M.results.get("MX") != null, 5000));
      // The readout equals the plot's own mapping of the clicked pixel.
      assertEquals(mp.getrx(cx, cy), r.M.results.getD("MX"), 1e-9);
      assertEquals(mp.getry(cx, cy), r.M.results.getD("MY"), 1e-9);
      // A right click unzooms.
      Gui.click(mp.panel, 300, 150, 3);
      assertTrue(Gui.waitFor(() -> mp.getZoomLevel() == 0, 5000));
      assertEquals(9.99, mp.rx2, 1e-9);
    }
  }

  @Test
  public void menusOpenAndTheirItemsAct () throws Exception {
    Assume.assumeFalse("no display", PanelTest.noDisplay());
    File dir = tmp.getRoot();
    try (PlotRun r = new PlotRun()) {
      plot p = r.start("P", "plot/bg/id=P " + PlotRun.sine(dir), true);
      MPlot mp = p.MP;
      assertTrue(Gui.waitFor(() -> mp.panel.isShowing(), 5000));
      // A middle click in the plot opens its Plot menu.
      Gui.click(mp.panel, 300, 150, 2);
      assertTrue("plot menu", Gui.waitFor(() -> Gui.first(GMenu.class, "Plot") != null, 5000));
      // Each pair is a PLOT message argument and the name under which Gui.first finds the menu it
      // opens.
      String[][] menus = { { "FILES", "File" }, { "FEATURES", "Feature" }, { "MORE", "More" }, { "TYPE", "Type" },
                           { "VIEW", "View" }, { "MODE", "Mode" }, { "SCALE", "Scale" }, { "AXIS", "Axis" },
                           { "READOUT", "Readout" }, { "OPTIONS", "Options" }, { "LAYERS", "Layer" } };
      for (String[] m : menus) {
        r.send("P", "PLOT 0 " + m[0]);
        assertTrue(m[0], Gui.waitFor(() -> Gui.first(GMenu.class, m[1]) != null, 5000));
      }
      r.send("P", "PLOT 0 QUERY");
      assertTrue(Gui.waitFor(() -> Gui.first(GQuery.class, null) != null, 5000));
      // The fifth item of the view menu is XvY.
      Gui.clickItem(Gui.first(GMenu.class, "View"), 5, 13, false);
      assertTrue(Gui.waitFor(() -> "XvY".equals(mp.getView()), 5000));
      // The grid item of the axis menu turns the grid layer on.
      Gui.clickItem(Gui.first(GMenu.class, "Axis"), 1, 4, false);
      // Layer 0 is the grid layer.
      assertTrue(Gui.waitFor(() -> mp.layers.get(0).isVisible(), 5000));
    }
  }

  @Test
  public void legendListsTheLayersAsTheyComeAndGo () throws Exception {
    Assume.assumeFalse("no display", PanelTest.noDisplay());
    File dir = tmp.getRoot();
    String sine = PlotRun.sine(dir);
    float[] ramp = new float[100];
    // The ramp runs from -1 to 0.98 in steps of 0.02, over x from 0 to 9.9.
    for (int i = 0; i < ramp.length; i++) ramp[i] = i / 50f - 1;
    String line = PlotRun.file1000(dir, "ramp", 0, 0.1, ramp);
    try (PlotRun r = new PlotRun()) {
      plot p = r.start("P", "plot/bg/id=P " + sine, true);
      r.send("P", "PLOT 0 LEGEND");
      assertTrue(Gui.waitFor(() -> Gui.first(GLegend.class, "Legend") != null, 5000));
      GLegend legend = Gui.first(GLegend.class, "Legend");
      // A row a layer: the grid and the sine, then one more.
      int h2 = legend.pos.h;
      r.send("P", "OPENFILE 0 \"" + line + "\"");
      assertTrue(Gui.waitFor(() -> legend.pos.h > h2, 5000));
      // Closing the sine's layer by its key brings the height back, and the ramp moves up to layer
      // index 1.
      r.send("P", "CLOSEFILE 0 SINE");
      assertTrue(Gui.waitFor(() -> legend.pos.h == h2, 5000));
      assertEquals("RAMP", p.MP.layers.getKey(1));
      // A second LEGEND closes the legend again.
      r.send("P", "PLOT 0 LEGEND");
      assertTrue(Gui.waitFor(() -> Gui.first(GLegend.class, "Legend") == null, 5000));
    }
  }

  @Test
  public void mimicPlotFollowsTheZoomInX () throws Exception {
    File dir = tmp.getRoot();
    String sine = PlotRun.sine(dir);
    try (PlotRun r = new PlotRun()) {
      plot a = r.start("A", "plot/bg/id=A " + sine, true);
      // SETUP={MIMIC=A} ties B's view to A's, so a zoom in B reaches A as well.
      plot b = r.start("B", "plot/bg/id=B " + sine + " SETUP={MIMIC=A}", true);
      r.send("B", "ZOOM 0 {X1=2,X2=4,Y1=-0.5,Y2=0.5}");
      assertTrue(Gui.waitFor(() -> a.MP.getZoomLevel() == 1, 5000));
      assertEquals(2, a.MP.rx1, 1e-9);
      assertEquals(4, a.MP.rx2, 1e-9);
      // B's own x range follows the box as well.
      assertEquals(2, b.MP.rx1, 1e-9);
      r.send("B", "UNZOOM");
      assertTrue(Gui.waitFor(() -> a.MP.getZoomLevel() == 0, 5000));
    }
  }

  @Test
  public void fileOfTheWrongTypeIsReported () throws Exception {
    File txt = PlotRun.text(tmp.getRoot(), "notes.txt", "just text");
    // Runs in a kernel of its own and returns its output; the pause gives PLOT time to report
    // before EXIT ends it.
    String out = KernelTest.start("-command=plot/bg/id=W " + txt.getPath(), "-command=pause 0.5", "-command=sendto W EXIT");
    assertTrue(out, out.contains("File " + txt.getPath() + " is not a PlotFile"));
  }

  @Test
  public void fileNamedAsTheGridPlots () throws Exception {
    try (PlotRun r = new PlotRun()) {
      // The file is named like the grid layer.
      String grid = PlotRun.file1000(tmp.getRoot(), "grid", 0, 1, new float[] {1, 3, 2});
      plot p = r.start("P", "plot/bg/id=P " + grid, true);
      // The grid layer keeps the key GRID and the file's layer gets GRID_.
      assertEquals("GRID,GRID_", p.MP.layers.getKeyList());
    }
  }

  @Test
  public void csvImageShapeAndKmlFilesPlotThroughTheirLayers () throws Exception {
    File dir = tmp.getRoot();
    String[] rows = new String[40];
    // Each row holds x, sin(x) and -1, for x from 0 to 9.75 in steps of 0.25.
    for (int i = 0; i < rows.length; i++) rows[i] = (i * 0.25) + "," + Math.sin(i * 0.25) + ",-1";
    File csv = PlotRun.text(dir, "waves.csv", rows);
    BufferedImage quads = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = quads.createGraphics();
    g.setColor(Color.RED); g.fillRect(0, 0, 20, 10);
    g.setColor(Color.GREEN); g.fillRect(20, 0, 20, 10);
    g.setColor(Color.BLUE); g.fillRect(0, 10, 20, 10);
    g.setColor(Color.YELLOW); g.fillRect(20, 10, 20, 10);
    g.dispose();
    File png = new File(dir, "quads.png");
    javax.imageio.ImageIO.write(quads, "png", png);
    File shp = PlotRun.shapes(dir, "areas", new String[] { "Tri", "Box" },
        new double[] { -100, 30, -80, 30, -90, 45, -100, 30 }, new double[] { 0, 0, 20, 0, 20, 20, 0, 20, 0, 0 });
    File kml = PlotRun.text(dir, "places.kml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
        "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Places</name>",
        "<Placemark><name>Zone</name><Polygon><outerBoundaryIs><LinearRing>"
        + "<coordinates>-20,10,0 10,10,0 10,30,0 -20,30,0 -20,10,0</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>",
        "</Document></kml>");
    try (PlotRun r = new PlotRun()) {
      // CSV: each column a trace over the rows.
      plot p = r.start("CSV", "plot/bg/id=CSV " + csv.getPath(), true);
      // A CSV file of several columns is drawn by a LayerMulti layer.
      assertEquals("LayerMulti", p.MP.layers.get(1).getClass().getSimpleName());
      // Every column is a trace, the first included, so y spans the constant -1 up to the first
      // column's 9.75.
      assertEquals(-1, p.MP.ry1, 0.05);
      assertEquals(9.75, p.MP.ry2, 0.05);
      BufferedImage img = r.export("CSV", new File(dir, "csv.png"));
      // The constant third column lights the row of -1 at x=20.
      assertTrue(PlotRun.lit(img, p.MP, p.MP.getix(20), p.MP.getiy(-1)));

      // Image: its four colours in their quarters.
      p = r.start("IMG", "plot/bg/id=IMG " + png.getPath(), false);
      assertTrue(Gui.waitFor(() -> !r.plot("IMG").MP.needRefresh(), 5000));
      img = r.export("IMG", new File(dir, "img.png"));
      MPlot mp = p.MP;
      // The image spans 0 to 1 in x and -1 to 0 in y, so the centre of each quarter holds its
      // colour, red at top left.
      assertEquals(Color.RED.getRGB(), img.getRGB(mp.getix(0.25), mp.getiy(-0.25)));
      assertEquals(Color.GREEN.getRGB(), img.getRGB(mp.getix(0.75), mp.getiy(-0.25)));
      assertEquals(Color.BLUE.getRGB(), img.getRGB(mp.getix(0.25), mp.getiy(-0.75)));
      assertEquals(Color.YELLOW.getRGB(), img.getRGB(mp.getix(0.75), mp.getiy(-0.75)));

      // Shapes: a map of the two polygons, filled; the readout names the one under the pointer.
      p = r.start("SHP", "plot/bg/id=SHP/LAYER={LABEL=NAME} " + shp.getPath(), true);
      mp = p.MP;
      // A shape file puts the plot in the LatLon view.
      assertEquals("LatLon", mp.getView());
      img = r.export("SHP", new File(dir, "shp.png"));
      // Points inside Box and inside Tri are lit; the empty point at (-40, 10) between them is
      // not.
      assertTrue(PlotRun.lit(img, mp, mp.getix(10), mp.getiy(10)));
      assertTrue(PlotRun.lit(img, mp, mp.getix(-90), mp.getiy(33)));
      assertFalse(PlotRun.lit(img, mp, mp.getix(-40), mp.getiy(10)));
      // The readout over Box gives its name, padded to 10 characters in the .dbf file and trimmed
      // here.
      assertEquals("Box", mp.layers.get(1).getReadOut(mp.getPosition(mp.getix(10), mp.getiy(10))).trim());

      // KML: the outline of the zone.
      p = r.start("KML", "plot/bg/id=KML " + kml.getPath() + " VIEW=LatLon", false);
      assertTrue(Gui.waitFor(() -> !r.plot("KML").MP.needRefresh(), 5000));
      mp = p.MP;
      // In the LatLon view x spans the whole -180 to 180.
      assertEquals(-180, mp.rx1, 1e-9);
      assertEquals(180, mp.rx2, 1e-9);
      img = r.export("KML", new File(dir, "kml.png"));
      // The zone's bottom edge at latitude 10 may land on the mapped row or the row above it.
      assertTrue(PlotRun.lit(img, mp, mp.getix(-5), mp.getiy(10)) || PlotRun.lit(img, mp, mp.getix(-5), mp.getiy(10) - 1));
      // The zone's inside at latitude 20 stays unlit: only the outline is drawn.
      assertFalse(PlotRun.lit(img, mp, mp.getix(-5), mp.getiy(20)));
    }
  }

  /** The number of pixels of a colour inside the plot area. */
  private static int count (BufferedImage img, MPlot mp, int rgb) {
    int n = 0;
    // Counts only pixels strictly inside the frame and ignores alpha.
    for (int y = mp.iy1 + 1; y < mp.iy2; y++) for (int x = mp.ix1 + 1; x < mp.ix2; x++) if ((img.getRGB(x, y) & 0xffffff) == rgb) n++;
    return n;
  }

  @Test
  public void layerAndFeatureIntrinsicsJoinARunningPlot () throws Exception {
    File dir = tmp.getRoot();
    // A local map server started with port 0; its URL feeds the MAP layer below.
    MapServer maps = MapServer.start(0);
    try (PlotRun r = new PlotRun()) {
      plot p = r.start("P", "plot/bg/id=P " + PlotRun.sine(dir), true);
      MPlot mp = p.MP;
      // A vertical line feature at X=3 crosses the whole plot area.
      r.run("feature \"\" F1 plot=P {TYPE=VLINE,X=3}");
      assertTrue(r.M.results.get("F1") instanceof nxm.sys.libg.Feature);
      assertEquals(1, mp.getFeatures().size());
      BufferedImage img = r.export("P", new File(dir, "f.png"));
      // Every row inside the area is lit in the column of x=3.
      for (int y = mp.iy1 + 2; y < mp.iy2 - 1; y++) assertTrue("row " + y, PlotRun.lit(img, mp, mp.getix(3), y));
      // A map layer asks its server for tiles and draws them: the sea fills most of the plot.
      r.run("layer NMS MAP plot=P {URL=\"" + maps.getURL() + "\"}");
      // The map is the third layer, after the grid and the sine.
      assertTrue(Gui.waitFor(() -> mp.layers.size() == 3, 5000));
      // A counter that gives each export attempt its own file name.
      int[] n = { 0 };
      assertTrue(Gui.waitFor(() -> {
        try {
          // Exports again until more than a quarter of the area's pixels have this colour or 15
          // seconds pass, since the tiles arrive over time.
          return count(r.export("P", new File(dir, "map" + n[0]++ + ".png")), mp, 0x1d3f6e) > mp.ix21 * mp.iy21 / 4;
        }
        catch (java.io.IOException e) {
          return false;
        }
      }, 15000));
    }
    finally {
      // Stops the server whether or not the test passed.
      maps.stop();
    }
  }

  @Test
  public void plotShowsInsideAPanelPane () throws Exception {
    Assume.assumeFalse("no display", PanelTest.noDisplay());
    String sine = PlotRun.sine(tmp.getRoot());
    try (PlotRun r = new PlotRun()) {
      // A panel with one grid cell; its pane shows up as GP1 in the WIN table of the registry.
      r.run("panel/bg/id=PAN/grid={NX=1,NY=1}");
      assertTrue(Gui.waitFor(() -> r.M.registry.get("WIN") instanceof Table && ((Table)r.M.registry.get("WIN")).get("GP1") != null, 5000));
      panel.Pane pane = (panel.Pane)((Table)r.M.registry.get("WIN")).get("GP1");
      // A plot whose id matches the pane's name is drawn inside that pane.
      plot p = r.start("GP1", "plot/bg/id=GP1 " + sine, true);
      MPlot mp = p.MP;
      assertTrue(Gui.waitFor(() -> pane.panelComponent == mp.panel && mp.panel.isShowing(), 5000));
      // The plot's panel takes the pane's exact bounds.
      assertEquals(new java.awt.Rectangle(pane.x, pane.y, pane.w, pane.h), mp.panel.getBounds());
      // On the screen the pane shows the sine (tried again if a window of another test was over it).
      java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(mp.panel);
      // Up to three tries; the third failure is rethrown.
      for (int k = 0; ; k++) {
        Gui.onEdt(w::toFront);
        Gui.sleep(500);
        java.awt.Point at = mp.panel.getLocationOnScreen();
        try {
          // Captures the screen at the panel's location, so the capture's pixels line up with the
          // plot's own mapping.
          assertCurve(new java.awt.Robot().createScreenCapture(new java.awt.Rectangle(at.x, at.y, mp.panel.getWidth(), mp.panel.getHeight())), mp, 2);
          break;
        }
        catch (AssertionError e) {
          if (k == 2) throw e;
        }
      }
      // The panel was not started through PlotRun.start, so close would not end it; EXIT is sent
      // here.
      r.run("sendto PAN EXIT");
    }
  }

  /** A column of a line plot has a lit pixel within 2 rows of a value. */
  private static void assertLineAt (BufferedImage img, MPlot mp, double x, double value) {
    // Passes if any lit pixel in the column of x lies within 2 rows of the row of the value.
    int want = mp.getiy(value);
    boolean near = false;
    for (int r : PlotRun.litRows(img, mp, mp.getix(x))) near |= Math.abs(r - want) <= 2;
    assertTrue("x=" + x + " y=" + value, near);
  }

  @Test
  public void xAndYCutsPlotTheRowAndColumnUnderThePointer () throws Exception {
    File dir = tmp.getRoot();
    float[] v = new float[64 * 48];
    // The value i + 100 j makes frame j the line i + 100 j over i.
    for (int j = 0; j < 48; j++) for (int i = 0; i < 64; i++) v[j * 64 + i] = i + 100 * j;
    String ras = PlotRun.file2000(dir, "ramp", 64, 0, 1, 0, 1, v);
    try (PlotRun r = new PlotRun()) {
      plot p = r.start("P", "plot/bg/id=P " + ras, true);
      // The pixel of cell x=10, y=7, passed as IX and IY.
      String at = "{IX=" + p.MP.getix(10) + ",IY=" + p.MP.getiy(7) + "}";
      // X cut: frame 7 as a line, i + 700 over i.
      r.send("P", "XCUT 0 " + at);
      // The cut opens as a new plot with id XCUT_RAMP; shown waits until it holds data.
      MPlot x = r.shown("XCUT_RAMP", true).MP;
      assertEquals("Layer1D", x.layers.get(1).getClass().getSimpleName());
      BufferedImage img = r.export("XCUT_RAMP", new File(dir, "x.png"));
      // Checks i = 5, 14, …, 59 on the line i + 700.
      for (int i = 5; i < 60; i += 9) assertLineAt(img, x, i, i + 700);
      // Y cut: column 10 through THIN, 10 + 100 j over j.
      r.send("P", "YCUT 0 " + at);
      MPlot y = r.shown("YCUT_RAMP", true).MP;
      img = r.export("YCUT_RAMP", new File(dir, "y.png"));
      for (int j = 3; j < 45; j += 7) assertLineAt(img, y, j, 10 + 100 * j);
      // The cut plots were not started through PlotRun.start, so close would not end them.
      r.run("sendto XCUT_RAMP EXIT");
      r.run("sendto YCUT_RAMP EXIT");
    }
  }
}
