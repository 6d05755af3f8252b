package nxm.sys.libg;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Message;
import nxm.sys.lib.MessageQueue;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StateVector;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Time;
import nxm.sys.prim.plot;

/**
 * The plot window: an {@link MWindow} that draws a stack of {@link Layer layers} (the data of
 * the plotted files) and {@link Feature features} (markers) over axes, and turns the user's mouse
 * and key actions into zoom, pan, readout and menu messages for its plot command.
 * <p>
 * <b>Coordinates.</b> The plot area is the pixel box {@link #ix1}..{@link #ix2} by
 * {@link #iy1}..{@link #iy2} ({@link #ix21}, {@link #iy21} its size). The real-world area shown is
 * {@link #rx1}..{@link #rx2} by {@link #ry1}..{@link #ry2} (and {@link #rz1}..{@link #rz2} for the
 * Z or colour axis), inside the outer limits {@link #orx1}..{@link #orz2} that cover all the data.
 * The linear scales give pixels from real values:
 * <pre>
 *   pixel along the axis of X = x*mxx + mxb        pixel along the axis of Y = y*myy + myb
 * </pre>
 * In the views with X vertical ({@link #xvy}) X maps to the pixel row and Y to the pixel column.
 * Other views ({@link #viewer}) project through the same scales: the 3D view maps its normalized
 * cube, the polar view the radius, the globe its unit sphere.
 * <p>
 * <b>Views</b> ({@link #viewList}, numbered from 1; 0 means none chosen yet and acts as 1):
 * <pre>
 *   1 XY        X right, Y up           5 XvY        X up, Y right
 *   2 XYDown    X right, Y down         6 XvYDown    X down, Y right
 *   3 XLeft     X left, Y up            7 XvYLeft    X up, Y left
 *   4 XLeftDown X left, Y down          8 XvYLeftDown X down, Y left
 *   9 3D        rotated 3D surface     10 Polar      X the angle (degrees), Y the radius
 *  11 LatLon    longitude, latitude    12 Mercator   as LatLon with Mercator latitudes
 *  13 Geodetic  the globe seen from an observer over the centre of the view
 * </pre>
 * <b>Layers.</b> Layer 0 is the plot's own grid; the file layers follow from index 1. The first
 * file layer is the base layer (unless another is marked so): it gives the readout its time and
 * the time values of the zoom boxes.
 * <p>
 * <b>Drawing.</b> A paint draws the whole plot into an image that is then shown. With the BS
 * option the layers that use the backing store (enable bit BStore) are kept in a second image that
 * is drawn again only when their data or the scales change; with the All option as well, new
 * data is drawn over the old instead of replacing it. While painting, {@link #gc} is the graphics
 * the layers draw with (clipped to the plot area) and the draw methods of this class use it.
 * With the REALTIME theme option a refresh paints at once on the calling thread, else it asks
 * the panel to repaint.
 * <p>
 * <b>User actions</b> (mouse on the plot): a left drag zooms to the dragged box (with the
 * DragZoom option; in the 3D view it turns the view and on the globe it moves the observer); a
 * drag that starts under the plot zooms X only, one left of it Y only; a middle drag pans; a
 * right click unzooms; a middle click opens the menu; with double-click zoom a left double click
 * zooms in around the pointer and a right double click unzooms fully; the mouse wheel zooms in
 * and out around the pointer. The keys of the key map (or the arrows, Page Up/Down and Home) pan,
 * zoom and unzoom. These become messages (ZOOM, ZOOMX, ZOOMY, UNZOOM, PANXY, PANTW, PANOBS,
 * ZOOMIN, ZOOMOUT, MENU, DBLCLICKZOOM, DBLCLICKUNZOOM) that the plot command handles and passes
 * on to its listeners.
 * <p>
 * In headless mode nothing is shown, but the plot still reads and scales its data and
 * {@link #exportImage()} draws it.
 */
public class MPlot extends MWindow implements ImageObserver {

  /** the views, see the class description */
  public static final String viewList =
    "XY,XYDown,XLeft,XLeftDown,XvY,XvYDown,XvYLeft,XvYLeftDown,3D,Polar,LatLon,Mercator,Geodetic";
  /** the complex modes: how complex (and 3 element) data is turned into values to draw */
  public static final String modeList = "Mag,Phase,Real,Imag,RnI,RvI,10Log,20Log,X,Y,Z";
  /** the scaling flags: which ends scale with the data, range limits and averaging */
  public static final String scaleList = "AutoMin,AutoMax,MinRange,MaxRange,MinZRange,MaxZRange,NoAverage,ExpandOnly";
  /**
   * the options: BS a backing store for the layers that use it; All keep drawing new data over
   * the old (with BS); DragZoom a left drag zooms; DragPan a left drag pans
   */
  public static final String optionsList = "BS,All,DragZoom,DragPan";
  /** the axis flags: Grid lines, no X axis, no Y axis, no tick labels */
  public static final String axisList = "Grid,NoXAxis,NoYAxis,NoLabels";
  /**
   * the readout flags: OnAxis shows the readout over the plot area, OnTitle in the title of the
   * frame, Index gives element numbers of the base layer instead of values, CrossHair draws lines
   * through the pointer
   */
  public static final String readoutList = "OnAxis,OnTitle,Index,CrossHair";
  /**
   * what a held refresh stops: All every redraw, Data the redraws for new data (full redraws, as
   * after a zoom, still happen), Canvas the overlay of a {@link PlotCanvas}
   */
  public static final String holdList = "All,Data,Canvas";
  /** the units of the dynamic range (RANGE, MINRANGE, MAXRANGE): data values or dB */
  public static final String dRangeUnitsList = "Data,dB";
  /** the key map actions, see {@link #setKeyMapTable(Table)} */
  public static final String actionList = "ZoomIn,ZoomOut,Unzoom,PanLeft,PanRight,PanUp,PanDown,Menu,Refresh";

  /**
   * The bit values follow the order of optionsList (1 BS, 2 All, 4 DragZoom, 8 DragPan), as the
   * menus pass masks in that order.
   */
  public static final int O_BS = 1, O_ALL = 2, O_DRAGZOOM = 4, O_DRAGPAN = 8;
  /**
   * Bits in the order of axisList.
   */
  private static final int A_GRID = 1, A_NOX = 2, A_NOY = 4, A_NOLABELS = 8;
  /**
   * Bits in the order of readoutList.
   */
  private static final int R_ONAXIS = 1, R_ONTITLE = 2, R_INDEX = 4, R_CROSSHAIR = 8;
  /**
   * The Canvas hold (4) has no constant and is not checked in this class.
   */
  private static final int H_ALL = 1, H_DATA = 2;

  /** Earth radius (metres) of the spherical earth used for the geographic drawing */
  private static final double EARTH_R = 6378137.0;
  /** pixel coordinates are kept within this, so far off points do not overflow */
  private static final double PIX_LIMIT = 1.0e6;

  // ---- contents ----
  /** the layers by name; 0 is the grid, the file layers follow */
  public KeyVector<Layer> layers = new KeyVector<Layer>();
  /** the features by name, drawn over the layers */
  public KeyVector<Feature> features = new KeyVector<Feature>();

  // ---- geometry ----
  /** the plot area in pixels, and its size (ix2-ix1, iy2-iy1) */
  public int ix1, ix2, iy1, iy2, ix21, iy21;
  /** the real-world area shown */
  public double rx1 = 0, rx2 = 1, ry1 = 0, ry2 = 1, rz1 = 0, rz2 = 1;
  /** the outer (unzoomed) limits */
  public double orx1 = 0, orx2 = 1, ory1 = 0, ory2 = 1, orz1 = 0, orz2 = 1;
  /** the scales, see the class description */
  public double mxx = 1, mxb = 0, myy = -1, myb = 0;
  /** the view (see {@link #viewList}; 0 none chosen yet) */
  public int view = 0;
  /** true when X is along the vertical */
  public boolean xvy;
  /** true for the flat views with real-world X and Y bounds (1 to 8, LatLon, Mercator) */
  public boolean is2D = true;
  /** the projection of the current view */
  public View viewer;
  /** the globe projection (used by the Geodetic view) */
  public ViewGeo viewGeo;
  /** a small pixel buffer for single point projections */
  public Pix tpix = new Pix(16, 0);

  // ---- settings ----
  /** the complex mode (see {@link #modeList}; 0 none chosen yet) and the one before */
  public int mode, modeLast;
  /** the scaling flags (see {@link #scaleList}) */
  public int scale = 3;
  /** the number of frames averaged by the automatic scaling (0 no automatic scaling) */
  public int scaleAvg;
  /** the options (see {@link #optionsList}) */
  public int options;
  /** the view limits (X1, X2, Y1, Y2, Z1, Z2) applied by applyUserBounds("VIEW") */
  public Table viewLimits = new Table();
  /** the smallest drag, in pixels, taken as a zoom box */
  public float zoomAdjust = 4f;
  /** the fraction of the view that a zoom in or out step takes away or adds */
  public float zoomMult = 0.5f;
  /** true if a double click zooms */
  public boolean dblClickZoom;
  /** true if the mouse wheel zooms */
  public boolean mouseWheelZoom = true;
  /** what a held refresh stops (see {@link #holdList}) */
  public int holdRefresh;

  // ---- drawing ----
  /** the graphics the layers draw with while the plot paints (null otherwise) */
  public Graphics gc;
  /** set to stop the drawing loops of the layers */
  public volatile boolean cancel;

  private final plot owner;
  private Layer baseLayer;
  private final Layer gridLayer;
  private GLegend legend;
  private int axis;
  private int readout;
  /**
   * -1 means automatic, which formNumber takes as 6 digits.
   */
  private int precision = -1;
  private String dateFormat;
  /**
   * 1 Data, 2 dB, as positions in dRangeUnitsList.
   */
  private int dRangeUnits = 1;
  private double range, minRange, maxRange, axisBuffer;
  private double xmult, ymult;
  private int xunits, yunits, zunits;
  private String xlabel, ylabel;
  private boolean axisIndex;
  private String userCursor;
  private Table keymap;
  private final Table userLimits = new Table();
  private final Table outerLimits = new Table();
  /**
   * Each entry is the view {x1,x2,y1,y2} before a zoom or first pan, so the stack size is the zoom
   * level. unzoom(0) shows the outer limits rather than entry 0, so a rescale while zoomed still
   * takes effect.
   */
  private final ArrayList<double[]> zoomStack = new ArrayList<double[]>();
  private double time;

  private BufferedImage offscreen, bsImage;
  /**
   * bsValid: the backing store matches the current scales. bsDirty: new data waits to be drawn
   * into it. layoutDirty: the plot area must be computed again. dirty: something is not drawn yet.
   */
  private boolean bsValid, bsDirty = true, layoutDirty = true, dirty;
  /**
   * The size and text height the layout was made for. A change of any of them lays the plot out
   * again.
   */
  private int lastW, lastH, layoutCh;
  private volatile String readoutText = "";
  /**
   * Where the XOR cross hair is now on screen (-1 for none). Drawing it again at the same place
   * removes it.
   */
  private int chx = -1, chy = -1;
  private MBox dragStart = new MBox();
  private int dragW, dragH;
  private boolean dragMoving;
  /**
   * Shared by all the line drawing. Only used while holding the lock on this plot.
   */
  private Pix dpix = new Pix(1024, 0);
  private DropTarget dropTarget;
  private View flatView, polarView, mercView;
  private View3D view3D;

// ------------------------------------------------------------
/**
 * Creates a plot window.
 *@param name the window name (and title).
 *@param p the plot command that handles its messages.
 */
  public MPlot (String name, plot p) {
    super(name, p);
    owner = p;
    gridLayer = new GridLayer(this);
    // The grid starts off. setAxisMask turns its enable bit on with the Grid flag.
    gridLayer.enable &= ~1;
    // Put first, so the grid is index 0 and the loops over file layers start at 1.
    layers.put(gridLayer.getName(), gridLayer);
    flatView = new View(this);
    // The flat view serves views 1 to 8 and LatLon.
    viewer = flatView;
  }

  /** The grid of the plot: layer 0, drawing grid lines at the ticks of the axes. */
  private static final class GridLayer extends Layer {
    GridLayer (MPlot mp) {
      super("GRID");
      setMPlot(mp);
    }
    @Override
    public void draw (int mode) {
      super.draw(mode);
      if (MP != null) MP.drawGrid(getLine());
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Life
  //////////////////////////////////////////////////////////////////////////////

// ------------------------------------------------------------
/**
 * Opens the window (see {@link MWindow#open()}), adds the mouse wheel to its panel and lays the
 * plot out. A headless plot counts as shown, so its command reads and scales its data.
 */
  @Override
  public void open () {
    super.open();
    // A headless plot counts as shown, so dataMode gives 1 and refreshes are not skipped.
    if (headless) status = 1;
    // Without a panel there are no font metrics from it, but exported images still need a font.
    if (font == null) font = new Font(Font.DIALOG, Font.PLAIN, 12);
    if (!headless && panel != null) {
      panel.addMouseWheelListener(new MouseWheelListener() {
        @Override public void mouseWheelMoved (MouseWheelEvent e) { wheel(e); }
      });
    }
    layoutDirty = true;
    // Before any paint there may be no font metrics, so layout uses fm or a 7 by 14 pixel
    // character.
    layout(null);
  }

  /** Turns a wheel step into a ZOOMIN or ZOOMOUT message around the pointer. */
  private void wheel (MouseWheelEvent e) {
    // Event filter bit 1 turns the wheel off, as does the lack of a message handler.
    if (!mouseWheelZoom || (eventFilter & 1) != 0 || mh == null) return;
    // The pointer is kept, so the -1 step below zooms around it.
    px = e.getX();
    py = e.getY();
    if (!isInRange(px, py)) return;
    // Turning the wheel away from the user (negative rotation) zooms in.
    String name = (e.getWheelRotation() < 0) ? "ZOOMIN" : "ZOOMOUT";
    mh.processMessage(new Message(name, 0, Float.valueOf(-1f), mh, this));
  }

// ------------------------------------------------------------
/**
 * Closes the window: closes the legend, stops drawing and drops the layers and features (the
 * plot command closes their files).
 */
  @Override
  public void close () {
    // Stops any layer drawing loop still running.
    cancel = true;
    if (legend != null) {
      legend.close();
      legend = null;
    }
    if (dropTarget != null) dropTarget.setActive(false);
    features.clear();
    layers.clear();
    // The grid goes back in, so index 0 is always the grid after a close.
    layers.put(gridLayer.getName(), gridLayer);
    baseLayer = null;
    // Under the lock, so a paint or export in progress does not lose its images halfway.
    synchronized (this) {
      offscreen = null;
      bsImage = null;
      gc = null;
    }
    super.close();
  }

// ------------------------------------------------------------
/**
 * Takes the size of the panel and lays the plot out again.
 */
  public void resize () {
    // resize(0) takes the panel size into the window box, and the layout then follows it.
    resize(0);
    layoutDirty = true;
    bsValid = false;
    layout(null);
  }

// ------------------------------------------------------------
/**
 * Asks for the keyboard focus.
 *@return true if the focus was asked for with success, or there is nothing to focus (headless).
 */
  public boolean getFocus () {
    if (headless || panel == null) return true;
    if (!panel.isShowing()) return false;
    return panel.requestFocusInWindow();
  }

// ------------------------------------------------------------
/**
 * Gets the panel of the window (null in headless mode).
 *@return the panel.
 */
  public Container getPanel () {
    return panel;
  }

// ------------------------------------------------------------
/**
 * Moves the window into another container, window or display.
 *@param newParent where to put it.
 */
  public void reParent (Object newParent) {
    if (newParent == null) return;
    pushParent = newParent;
    // pop(0) shows the window again in the new parent.
    pop(0);
    layoutDirty = true;
    bsValid = false;
  }

// ------------------------------------------------------------
/**
 * Sets the theme and draws everything again with it.
 *@param t the theme.
 */
  @Override
  public void setTheme (Theme t) {
    bsValid = false;
    dirty = true;
    super.setTheme(t);
  }

// ------------------------------------------------------------
/**
 * Sets the pointer shape over the panel.
 *@param name the cursor name (see {@link MWindow#setCursor(String)}).
 *@param user true if this is the user's choice, which {@link #getUserCursor()} then returns.
 */
  public void setCursor (String name, boolean user) {
    if (user) userCursor = name;
    setCursor(name);
  }

// ------------------------------------------------------------
/**
 * Gets the cursor the user chose.
 *@return its name, or null if none was chosen.
 */
  public String getUserCursor () {
    return userCursor;
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Layers and features
  //////////////////////////////////////////////////////////////////////////////

// ------------------------------------------------------------
/**
 * Adds a layer under its name (a layer with no name gets LAYERn). A layer already there with
 * that name is replaced in place.
 *@param layer the layer.
 */
  public void addLayer (Layer layer) {
    if (layer == null) return;
    String key = layer.getName();
    // The size counts the grid, so the first unnamed file layer becomes LAYER1. A layer already
    // under that name is replaced.
    if (key == null || key.length() == 0) key = "LAYER" + layers.size();
    addLayer(key, layer);
  }

// ------------------------------------------------------------
/**
 * Adds a layer under a name, which the layer takes as its name. A layer already there with that
 * name is replaced in place; the name of the grid, GRID, is taken as GRID_.
 *@param key the name.
 *@param layer the layer.
 */
  public void addLayer (String key, Layer layer) {
    if (layer == null) return;
    if (key == null || key.length() == 0) {
      addLayer(layer);
      return;
    }
    // A layer named as the grid (a file grid.tmp) joins as GRID_, and the grid keeps its name.
    if (layers.get(key.toUpperCase()) == gridLayer) key += "_";
    // The layer takes the name before it joins this plot, so no other layer of the plot is renamed.
    layer.MP = null;
    layer.setName(key);
    layer.setMPlot(this);
    // The old layer is looked up before it is replaced, so a replaced base layer can be let go.
    Layer old = layers.get(layer.getName());
    layers.put(layer.getName(), layer);
    // Replacing the base layer with another one drops the mark. getBaseLayer then falls back to
    // index 1.
    if (old != null && old == baseLayer && old != layer) baseLayer = null;
    if (layer.isBaseLayer()) setBaseLayer(layer);
    // A legend with status -3 is closed and is not updated.
    if (legend != null && legend.status != -3) legend.update();
    reset(-1);
    dirty = true;
  }

// ------------------------------------------------------------
/**
 * Removes a layer (not its file). The grid can not be removed.
 *@param key the layer name.
 */
  public void removeLayer (String key) {
    if (key == null) return;
    int i = layers.find(key);
    // The exact name is tried first, then the name in upper case.
    if (i < 0) i = layers.find(key.toUpperCase());
    // Index 0, the grid, can not be removed, and an unknown name does nothing.
    if (i <= 0) return;
    Layer l = layers.remove(layers.getKey(i));
    if (l == baseLayer) baseLayer = null;
    if (legend != null && legend.status != -3) legend.update();
    reset(-1);
    dirty = true;
  }

// ------------------------------------------------------------
/**
 * Gets the layers (0 the grid, then the file layers).
 *@return the layers by name.
 */
  public KeyVector<Layer> getLayers () {
    return layers;
  }

// ------------------------------------------------------------
/**
 * Marks a layer as the base layer, the one the readout times and zoom times come from.
 *@param layer the layer (null to go back to the first file layer).
 */
  public void setBaseLayer (Layer layer) {
    if (layer == baseLayer) return;
    Layer old = baseLayer;
    // baseLayer is set before the flags of the layers change.
    baseLayer = layer;
    if (old != null && old.isBaseLayer()) old.setBaseLayer(false);
    if (layer != null && !layer.isBaseLayer()) layer.setBaseLayer(true);
  }

// ------------------------------------------------------------
/**
 * Gets the base layer: the one marked so, else the first file layer.
 *@return the layer, or null if the plot has no file layers.
 */
  public Layer getBaseLayer () {
    // A marked base layer that has since been removed is ignored.
    if (baseLayer != null && layers.find(baseLayer.getName()) > 0) return baseLayer;
    return layers.get(1);
  }

// ------------------------------------------------------------
/**
 * Adds a feature under its name (made unique with a number if another feature has it).
 *@param f the feature.
 */
  public void addFeature (Feature f) {
    if (f == null) return;
    String key = f.getName();
    if (key == null || key.length() == 0) key = "FEATURE";
    Feature other = features.get(key.toUpperCase());
    if (other != null && other != f) {
      // Numbers start past the count and climb until free. For example, with 3 features and TRACK
      // taken, TRACK4 is tried first.
      int n = features.size() + 1;
      while (features.get(key.toUpperCase() + n) != null) n++;
      key = key + n;
    }
    addFeature(key, f);
  }

// ------------------------------------------------------------
/**
 * Adds a feature under a name, which the feature takes as its name; one already there with that
 * name is replaced.
 *@param key the name.
 *@param f the feature.
 */
  public void addFeature (String key, Feature f) {
    if (f == null) return;
    if (key == null || key.length() == 0) {
      addFeature(f);
      return;
    }
    f.setMPlot(this);
    f.setName(key);
    features.put(f.getName(), f);
    dirty = true;
  }

// ------------------------------------------------------------
/**
 * Removes a feature.
 *@param key the feature name.
 */
  public void removeFeature (String key) {
    if (key == null) return;
    // The exact name first, then the name in upper case.
    if (features.remove(key) == null) features.remove(key.toUpperCase());
    dirty = true;
  }

// ------------------------------------------------------------
/**
 * Removes all features.
 */
  public void removeAllFeatures () {
    features.clear();
    dirty = true;
  }

// ------------------------------------------------------------
/**
 * Gets the features.
 *@return the features by name.
 */
  public KeyVector<Feature> getFeatures () {
    return features;
  }

// ------------------------------------------------------------
/**
 * Adds features from a table: each entry a feature name and a table of its settings (TYPE, X, Y,
 * Z, DX, TEXT, COLOR, ENABLE, as {@link #saveFeatures(String)} writes them).
 *@param table the table.
 */
  public void loadFeatures (Table table) {
    if (table == null) return;
    for (String key : table.getKeys()) {
      Object v = table.get(key);
      // Entries that are neither tables nor convertible to one are skipped.
      Table ft = (v instanceof Table) ? (Table)v : Convert.o2t(v);
      if (ft == null) continue;
      Feature f = new Feature();
      KeyObject.setKeys(f, ft);
      addFeature(key, f);
    }
  }

// ------------------------------------------------------------
/**
 * Adds the features of a table file (see {@link #loadFeatures(Table)}).
 *@param fileName the file name.
 */
  public void loadFeatures (String fileName) {
    Table t = Convert.o2t(fileName, owner != null ? owner.M : null);
    if (t == null) Shell.warning("PLOT: can not read features from " + fileName);
    else loadFeatures(t);
  }

// ------------------------------------------------------------
/**
 * Writes the features to a table file, which {@link #loadFeatures(String)} reads back.
 *@param fileName the file name.
 */
  public void saveFeatures (String fileName) {
    Table t = new Table();
    for (int i = 0; i < features.size(); i++) {
      Feature f = features.get(i);
      if (f != null) t.put(features.getKey(i), f.toTable());
    }
    t.toTextFile(new TextFile(owner != null ? owner.M : null, fileName));
  }

// ------------------------------------------------------------
/**
 * Shows the legend of the layers (made when first asked for).
 *@return the legend.
 */
  public GWidget createLegend () {
    // A new legend is made when there is none or the old one is closed (status -3).
    if (legend == null || legend.status == -3) legend = new GLegend(this, "Legend", this, 0, this);
    return legend;
  }

// ------------------------------------------------------------
/**
 * Gets the legend, making it if there is none.
 *@return the legend.
 */
  public GLegend getLegend () {
    createLegend();
    return legend;
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Settings
  //////////////////////////////////////////////////////////////////////////////

// ------------------------------------------------------------
/**
 * Sets the view (see {@link #viewList}).
 *@param v the view number.
 */
  public void setView (int v) {
    setView(v, false, false);
  }

// ------------------------------------------------------------
/**
 * Sets the view by name or number (see {@link #viewList}).
 *@param name the view.
 */
  public void setView (String name) {
    if (name == null || name.trim().length() == 0) return;
    setView(Parser.find(viewList, name.trim(), view), false, false);
  }

// ------------------------------------------------------------
/**
 * Sets the view.
 *@param v the view number (see {@link #viewList}).
 *@param rescale true to unzoom and take the ranges from the data again.
 *@param force true to set the view up again even if it is the current one.
 */
  public void setView (int v, boolean rescale, boolean force) {
    // Only views 1 to 13 exist. 0 warns only once a view was chosen, so first-time setup can pass
    // 0 without a warning.
    if (v < 1 || v > 13) {
      if (v != 0 || view != 0) Shell.warning("PLOT: unknown view " + v);
      return;
    }
    // The same view is a no-op unless forced or rescaled.
    if (v == view && !force && !rescale) return;
    Layer base = getBaseLayer();
    if (base != null && !base.isViewSupported(v)) {
      Shell.warning("PLOT: view " + Parser.get(viewList, v) + " is not supported by " + base);
      return;
    }
    // Taken before the view changes, to tell a first switch into a map view.
    boolean wasMap = isMapView();
    view = v;
    xvy = (v >= 5 && v <= 8);
    // Only these views draw axes and frame. 3D, Polar and Geodetic return early in drawAxes.
    is2D = (v <= 8 || v == 11 || v == 12);
    switch (v) {
      case 9:
        // Made once, so the 3D view keeps its angles across changes of view.
        if (view3D == null) {
          view3D = new View3D(this);
          // Seen from the front and above: X to the right, Y going back, Z up.
          view3D.azim = 0;
          view3D.elev = 30;
          view3D.roll = -60;
          view3D.setObserver(new double[] { view3D.azim, view3D.elev, view3D.roll, view3D.pdis });
        }
        viewer = view3D;
        break;
      case 10:
        if (polarView == null) polarView = new ViewPolar(this);
        viewer = polarView;
        break;
      case 12:
        if (mercView == null) mercView = new ViewMercader(this);
        viewer = mercView;
        break;
      case 13:
        if (viewGeo == null) viewGeo = new ViewGeo(this);
        viewer = viewGeo;
        break;
      default:
        viewer = flatView;
        break;
    }
    // The first switch into a map view of a plot with no file layers shows the whole earth and
    // drops all zooms.
    if (isMapView() && !wasMap && layers.size() <= 1) {
      orx1 = -180; orx2 = 180; ory1 = -90; ory2 = 90;
      zoomStack.clear();
      rx1 = orx1; rx2 = orx2; ry1 = ory1; ry2 = ory2;
    }
    // The layers take the new view before any rescale reads their ranges.
    for (int i = 1; i < layers.size(); i++) {
      Layer l = layers.get(i);
      if (l != null) l.update();
    }
    if (rescale) rescale(true);
    layoutDirty = true;
    setScales();
    reset(0);
    dirty = true;
  }

// ------------------------------------------------------------
/**
 * Gets the name of the view (see {@link #viewList}).
 *@return the name, e.g. "XY" or "LatLon".
 */
  public String getView () {
    // View 0 reports itself as XY.
    return Parser.get(viewList, Math.max(1, view));
  }

// ------------------------------------------------------------
/**
 * Tells if the view is a map (LatLon, Mercator or Geodetic), where X and Y are longitude and
 * latitude.
 *@return true for a map view.
 */
  public boolean isMapView () {
    return view == 11 || view == 12 || view == 13;
  }

// ------------------------------------------------------------
/**
 * Sets the complex mode by name (see {@link #modeList}); an empty name changes nothing.
 *@param name the mode.
 */
  public void setMode (String name) {
    if (name == null || name.trim().length() == 0) return;
    setMode(Parser.find(modeList, name.trim(), mode), true);
  }

// ------------------------------------------------------------
/**
 * Sets the complex mode and scales the plot to the data again.
 *@param m the mode (see {@link #modeList}).
 */
  public void setMode (int m) {
    setMode(m, true);
  }

// ------------------------------------------------------------
/**
 * Sets the complex mode: the layers process their data again with it.
 *@param m the mode (1 to 11, see {@link #modeList}).
 *@param rescale true to take the ranges from the data again.
 */
  public void setMode (int m, boolean rescale) {
    // 0 (none chosen) is accepted. The same mode again does nothing.
    if (m < 0 || m > 11 || m == mode) return;
    // Only during the layer updates does modeLast hold the previous mode. Afterwards it equals
    // mode.
    modeLast = mode;
    mode = m;
    for (int i = 1; i < layers.size(); i++) {
      Layer l = layers.get(i);
      if (l != null) l.update();
    }
    modeLast = mode;
    if (rescale) {
      // Data ranges first, then the user limits over them, then the view follows.
      findRange();
      applyUserBounds("OUTER");
      useRange();
    }
    dirty = true;
  }

// ------------------------------------------------------------
/**
 * Sets the scaling flags (see {@link #scaleList}), e.g. "-AutoMin" or "AutoMin|AutoMax".
 *@param spec the flags.
 */
  public void setScale (String spec) {
    scale = Parser.mask(scaleList, spec, scale);
  }

// ------------------------------------------------------------
/**
 * Sets the number of frames averaged by the automatic scaling (0 turns it off).
 *@param n the number.
 */
  public void setScaleAvg (int n) {
    scaleAvg = Math.max(0, n);
  }

  public int getScaleAvg () {
    return scaleAvg;
  }

// ------------------------------------------------------------
/**
 * Sets the dynamic range: the Y range reaches this far below its top (0 for no limit).
 *@param r the range (in the units of {@link #setDRangeUnits(String)}).
 */
  public void setRange (double r) {
    range = Math.max(0, r);
  }

// ------------------------------------------------------------
/**
 * Sets the smallest Y range (0 for no limit); turns on the MinRange scaling flag.
 *@param r the range.
 */
  public void setMinRange (double r) {
    minRange = Math.max(0, r);
    // Bit 4 is MinRange, and bit 8 (below) MaxRange. A range of 0 leaves the flag as it was.
    if (minRange > 0) scale |= 4;
  }

// ------------------------------------------------------------
/**
 * Sets the largest Y range (0 for no limit); turns on the MaxRange scaling flag.
 *@param r the range.
 */
  public void setMaxRange (double r) {
    maxRange = Math.max(0, r);
    if (maxRange > 0) scale |= 8;
  }

// ------------------------------------------------------------
/**
 * Sets the units of the dynamic ranges (see {@link #dRangeUnitsList}): Data subtracts the range
 * from the top of the Y range; dB takes it as a ratio in decibels for linear data (20 dB from a
 * top of 1 gives 0.1), and subtracts it for data shown in 10Log or 20Log.
 *@param units the units.
 */
  public void setDRangeUnits (String units) {
    dRangeUnits = Parser.find(dRangeUnitsList, units, dRangeUnits);
  }

// ------------------------------------------------------------
/**
 * Sets the space added around the data when scaling to it.
 *@param buffer a fraction of the data range (values above 1 are percents).
 */
  public void setAxisBuffer (double buffer) {
    // Values above 1 are percents: 5 gives 0.05 and 1 stays 1 (a full range each side). Negatives
    // give 0.
    axisBuffer = (buffer > 1) ? buffer / 100 : Math.max(0, buffer);
  }

// ------------------------------------------------------------
/**
 * Sets the options (see {@link #optionsList}), e.g. "+BS" or "-DragZoom".
 *@param spec the options.
 */
  public void setOptions (String spec) {
    setOptionsMask(Parser.mask(optionsList, spec, options));
  }

  private void setOptionsMask (int o) {
    // An unchanged mask keeps the backing store.
    if (o == options) return;
    options = o;
    bsValid = false;
    dirty = true;
  }

// ------------------------------------------------------------
/**
 * Tells if an option is on.
 *@param bit the option bit (1 BS, 2 All, 4 DragZoom, 8 DragPan).
 *@return true if on.
 */
  public boolean getOption (int bit) {
    return (options & bit) != 0;
  }

// ------------------------------------------------------------
/**
 * Sets the axis flags (see {@link #axisList}), e.g. "+Grid".
 *@param spec the flags.
 */
  public void setAxis (String spec) {
    setAxisMask(Parser.mask(axisList, spec, axis));
  }

  private void setAxisMask (int mask) {
    axis = mask;
    int e = gridLayer.getEnable();
    // The Grid flag drives enable bit 1 of the grid layer. Its other bits are kept.
    gridLayer.setEnable((axis & A_GRID) != 0 ? (e | 1) : (e & ~1));
    layoutDirty = true;
    bsValid = false;
    dirty = true;
  }

// ------------------------------------------------------------
/**
 * Sets the readout flags (see {@link #readoutList}), e.g. "+OnAxis" or "~Index".
 *@param spec the flags.
 */
  public void setReadout (String spec) {
    setReadoutMask(Parser.mask(readoutList, spec, readout));
  }

  private void setReadoutMask (int r) {
    // Turning OnTitle off gives the title back, and turning CrossHair off erases the one drawn.
    // Otherwise they would stay stale on screen.
    if ((readout & R_ONTITLE) != 0 && (r & R_ONTITLE) == 0) setAltTitle(null);
    if ((readout & R_CROSSHAIR) != 0 && (r & R_CROSSHAIR) == 0) eraseCrossHair();
    readout = r;
    dirty = true;
  }

// ------------------------------------------------------------
/**
 * Sets the number of significant digits of the readout (-1 automatic).
 *@param p the digits.
 */
  public void setPrecision (int p) {
    precision = p;
    dirty = true;
  }

  public int getPrecision () {
    return precision;
  }

// ------------------------------------------------------------
/**
 * Sets the time format of the labels of a time axis (one of {@link Time#formatList}, e.g. "HMS");
 * null or empty labels time axes with seconds.
 *@param format the format.
 */
  public void setDateFormat (String format) {
    dateFormat = (format == null || format.trim().length() == 0) ? null : format.trim();
    dirty = true;
  }

// ------------------------------------------------------------
/**
 * Sets the multiplier of the tick labels of an axis.
 *@param mult a number, a prefix name (Kilo, Mega, milli ... or K, M, G, T), or 0, "" or "AUTO"
 *            for an automatic one.
 *@param xy 'X' or 'Y'.
 */
  public void setMult (Object mult, char xy) {
    double m;
    if (mult instanceof String) m = parseMult((String)mult);
    else if (mult == null) m = 0;
    else m = Convert.o2d(mult);
    // NaN, 0 and negatives all mean automatic.
    if (!(m > 0)) m = 0;
    // Anything but X or x sets Y.
    if (Character.toUpperCase(xy) == 'X') xmult = m;
    else ymult = m;
    dirty = true;
  }

  public void setMult (String mult, char xy) {
    setMult((Object)mult, xy);
  }

  public void setMult (int mult, char xy) {
    setMult(Integer.valueOf(mult), xy);
  }

  private static double parseMult (String s) {
    s = s.trim();
    if (s.length() == 0 || s.equalsIgnoreCase("AUTO")) return 0;
    // Names match ignoring case. Single letters are always the upper prefixes, so "m" means Mega,
    // not milli.
    String[] names = { "pico", "nano", "micro", "milli", "Kilo", "Mega", "Giga", "Tera" };
    double[] values = { 1e-12, 1e-9, 1e-6, 1e-3, 1e3, 1e6, 1e9, 1e12 };
    for (int i = 0; i < names.length; i++) if (names[i].equalsIgnoreCase(s)) return values[i];
    if (s.length() == 1) {
      int i = "KMGT".indexOf(Character.toUpperCase(s.charAt(0)));
      // For example, "G" gives 1000^3 = 1e9.
      if (i >= 0) return Math.pow(1000, i + 1);
    }
    // Other text is read as a number.
    return Convert.o2d(s);
  }

  public void setXUnits (int u) { xunits = u; dirty = true; }
  public void setYUnits (int u) { yunits = u; dirty = true; }
  public void setZUnits (int u) { zunits = u; dirty = true; }
  /** Sets the X units by name or number (see {@link DataFile#getUnitsID(String)}). */
  public void setXUnits (String u) { setXUnits(DataFile.getUnitsID(u)); }
  public void setYUnits (String u) { setYUnits(DataFile.getUnitsID(u)); }
  public void setZUnits (String u) { setZUnits(DataFile.getUnitsID(u)); }
  public int getYUnits () { return yunits; }

  /** Sets the title of the X axis (null or empty for the name of the units). */
  public void setXAxisLabel (String label) { xlabel = label; dirty = true; }
  /** Sets the title of the Y axis (null or empty for the name of the units). */
  public void setYAxisLabel (String label) { ylabel = label; dirty = true; }

// ------------------------------------------------------------
/**
 * Sets the axis index mode, in which layers put their data at element numbers (start 0, delta 1)
 * rather than at the values of their files' axes.
 *@param index true for index mode.
 */
  public void setAxisIndex (boolean index) {
    axisIndex = index;
  }

  public boolean isAxisIndex () {
    return axisIndex;
  }

  public void setDblClickZoom (boolean on) { dblClickZoom = on; }
  public void setMouseWheelZoom (boolean on) { mouseWheelZoom = on; }
  /** Sets the smallest drag (pixels) taken as a zoom box. */
  public void setZoomAdjust (float pixels) { zoomAdjust = Math.max(0, pixels); }
  /** Sets the step of zoomIn() and zoomOut(), a fraction of the view (values above 1 are percents). */
  public void setZoomMult (float mult) { if (mult > 0) zoomMult = mult; }

// ------------------------------------------------------------
/**
 * Holds refreshes (see {@link #holdList}), e.g. "+All", "-All", or TRUE / FALSE for all of them.
 * Releasing a hold redraws the plot.
 *@param spec the flags.
 */
  public void setHoldRefresh (String spec) {
    if (spec == null) return;
    int h;
    // TRUE or ON holds All only.
    if (spec.equalsIgnoreCase("TRUE") || spec.equalsIgnoreCase("ON")) h = H_ALL;
    else if (spec.equalsIgnoreCase("FALSE") || spec.equalsIgnoreCase("OFF")) h = 0;
    else h = Parser.mask(holdList, spec, holdRefresh);
    // A redraw follows when any bit held before is now clear. For example, going from All|Data (3)
    // to Data (2) leaves 3 & ~2 = 1, so the plot redraws.
    boolean released = (holdRefresh & ~h) != 0;
    holdRefresh = h;
    if (released) refresh(0);
  }

// ------------------------------------------------------------
/**
 * Sets the key map: each entry a key (as Java names it, e.g. LEFT, PAGE UP, Z) and the action
 * to take (see {@link #actionList}). Keys not in the map keep their default action: the arrows
 * pan, Page Up and Page Down zoom, Home unzooms.
 *@param table the key map (null for the defaults only).
 */
  public void setKeyMapTable (Table table) {
    keymap = table;
  }

// ------------------------------------------------------------
/**
 * Sets the time of the layers (as the animation does) and redraws.
 *@param t the time.
 */
  public void setTime (double t) {
    time = t;
    for (int i = 1; i < layers.size(); i++) {
      Layer l = layers.get(i);
      if (l != null) l.setTime(t);
    }
    dirty = true;
    bsValid = false;
    // Only a shown window redraws now. Otherwise the dirty flags wait for the next paint.
    if (status == 1) refresh(0);
  }

// ------------------------------------------------------------
/**
 * Lets files be dropped on the plot: their names (separated by '|') go to a queue as a DROPDATA
 * message.
 *@param on true to accept drops.
 *@param queue the queue to put the messages on.
 */
  public void setDragAndDrop (boolean on, final MessageQueue queue) {
    if (headless || panel == null) return;
    if (!on) {
      if (dropTarget != null) dropTarget.setActive(false);
      return;
    }
    // An existing target is switched back on rather than adding a second one.
    if (dropTarget != null) {
      dropTarget.setActive(true);
      return;
    }
    dropTarget = new DropTarget(panel, new DropTargetAdapter() {
      @Override
      public void drop (DropTargetDropEvent e) {
        try {
          // The drop is accepted before the data is read, as drag and drop requires.
          e.acceptDrop(DnDConstants.ACTION_COPY);
          Transferable t = e.getTransferable();
          String names = null;
          // Files are joined with '|'. For example, a.tmp and b.tmp give "a.tmp|b.tmp".
          if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (List<?>)t.getTransferData(DataFlavor.javaFileListFlavor)) {
              if (sb.length() > 0) sb.append('|');
              sb.append((o instanceof File) ? ((File)o).getPath() : String.valueOf(o));
            }
            names = sb.toString();
          }
          else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            names = String.valueOf(t.getTransferData(DataFlavor.stringFlavor)).trim();
          }
          // A drop in neither flavour is reported as failed and sends nothing.
          e.dropComplete(names != null);
          if (names != null && queue != null) queue.put("DROPDATA", 0, names);
        }
        catch (Exception ex) {
          e.dropComplete(false);
          Shell.warning("PLOT: drop failed: " + ex);
        }
      }
    });
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Ranges, zoom and pan
  //////////////////////////////////////////////////////////////////////////////

// ------------------------------------------------------------
/**
 * Finds the outer limits from the data of the file layers (and the Z range from those with a Z
 * axis), with the axis buffer and dynamic range limits applied.
 */
  public void findRange () {
    double x1 = Double.NaN, x2 = Double.NaN, y1 = Double.NaN, y2 = Double.NaN;
    double z1 = Double.NaN, z2 = Double.NaN;
    for (int i = 1; i < layers.size(); i++) {
      Layer l = layers.get(i);
      if (l == null) continue;
      try {
        l.findRange();
        l.findFullRange();
      }
      catch (RuntimeException e) {
        Shell.warning("PLOT: can not find the range of " + l + ": " + e);
        continue;
      }
      x1 = min(x1, Math.min(l.fx1, l.fx2));
      x2 = max(x2, Math.max(l.fx1, l.fx2));
      y1 = min(y1, Math.min(l.y1, l.y2));
      y2 = max(y2, Math.max(l.y1, l.y2));
      if (l.zaxis) {
        z1 = min(z1, Math.min(l.z1, l.z2));
        z2 = max(z2, Math.max(l.z1, l.z2));
      }
    }
    // With no usable file layer the outer limits stay as they were.
    if (Double.isNaN(x1)) return;
    double[] x = spread(x1, x2);
    // Only Y gets the axis buffer. For example, Y 0..10 with a buffer of 0.05 gives outer limits
    // -0.5..10.5.
    double[] y = limitRange(spread(y1, y2), false);
    double by = axisBuffer * (y[1] - y[0]);
    orx1 = x[0]; orx2 = x[1];
    ory1 = y[0] - by; ory2 = y[1] + by;
    // Z changes only when a layer has a Z axis.
    if (!Double.isNaN(z1)) {
      double[] z = limitRange(spread(z1, z2), true);
      orz1 = z[0]; orz2 = z[1];
    }
    dirty = true;
  }

  /**
   * A NaN a means no value yet, so b is taken. A NaN b never replaces a value.
   */
  private static double min (double a, double b) { return (Double.isNaN(a) || b < a) ? b : a; }
  private static double max (double a, double b) { return (Double.isNaN(a) || b > a) ? b : a; }

  /** Makes a range of zero or infinite size usable. */
  private static double[] spread (double a, double b) {
    // A range with a NaN or infinite end becomes 0..1. A range of one value is widened: 0 gives
    // -0.5..0.5 and 20 gives 18..22.
    if (Double.isNaN(a) || Double.isNaN(b) || Double.isInfinite(a) || Double.isInfinite(b)) return new double[] { 0, 1 };
    if (a == b) {
      double d = (a == 0) ? 0.5 : Math.abs(a) * 0.1;
      return new double[] { a - d, b + d };
    }
    return new double[] { Math.min(a, b), Math.max(a, b) };
  }

  /** Applies the dynamic range and the smallest and largest ranges to a Y (or Z) range. */
  private double[] limitRange (double[] r, boolean z) {
    double lo = r[0], hi = r[1];
    // Only Y takes the dynamic range. For example, a top of 10 with a range of 30 keeps the bottom
    // at -20 or above.
    if (!z && range > 0) lo = Math.max(lo, below(hi, range));
    // Z uses the MinZRange and MaxZRange bits (16, 32) but the same minRange and maxRange values
    // as Y.
    boolean useMin = z ? (scale & 16) != 0 : (scale & 4) != 0;
    boolean useMax = z ? (scale & 32) != 0 : (scale & 8) != 0;
    // The smallest range lowers the bottom until the span is at least minRange. The largest range
    // then raises it until the span is at most maxRange.
    if (useMin && minRange > 0 && below(hi, minRange) < lo) lo = below(hi, minRange);
    if (useMax && maxRange > 0 && below(hi, maxRange) > lo) lo = below(hi, maxRange);
    if (!(hi > lo)) return spread(lo, hi);
    return new double[] { lo, hi };
  }

  /** The value a dynamic range below a top, in the units of the dynamic range. */
  private double below (double top, double r) {
    // dB units divide linear data by a ratio. Data already in 10Log (7) or 20Log (8) has the range
    // subtracted. Mag, or no mode yet, uses 20 dB a decade, the others 10.
    if (dRangeUnits == 2 && mode != 7 && mode != 8) {
      double f = Math.pow(10, -r / ((mode == 1 || mode == 0) ? 20 : 10));
      // For example, a top of 1 with 20 dB in Mag gives 0.1. A top of -2 gives -2 - 2*9 = -20. A
      // top of 0 gives 0, and limitRange then spreads the range.
      return (top > 0) ? top * f : top - Math.abs(top) * (1 / f - 1);
    }
    return top - r;
  }

// ------------------------------------------------------------
/**
 * Applies the user's limits.
 *@param which "OUTER": the user limits (X1, X2, Y1, Y2, Z1, Z2 of setUserLimits and
 *             setOuterLimits) replace the outer limits; "VIEW": the view limits zoom the plot.
 */
  public void applyUserBounds (String which) {
    if (which == null) return;
    if (which.equalsIgnoreCase("OUTER")) {
      double[] o = { orx1, orx2, ory1, ory2, orz1, orz2 };
      // The outer limits are applied after the user limits, so they win where both are set.
      applyLimits(userLimits, o);
      applyLimits(outerLimits, o);
      orx1 = o[0]; orx2 = o[1]; ory1 = o[2]; ory2 = o[3]; orz1 = o[4]; orz2 = o[5];
      // A zoomed view keeps its bounds. Z always follows the outer limits.
      if (getZoomLevel() == 0) { rx1 = orx1; rx2 = orx2; ry1 = ory1; ry2 = ory2; }
      rz1 = orz1; rz2 = orz2;
    }
    else if (which.equalsIgnoreCase("VIEW")) {
      if (viewLimits == null || viewLimits.size() == 0) return;
      double[] v = { rx1, rx2, ry1, ry2, rz1, rz2 };
      applyLimits(viewLimits, v);
      rz1 = v[4]; rz2 = v[5];
      // The view limits zoom through zoomTo, so they are pushed on the stack like any zoom.
      zoomTo(v[0], v[1], v[2], v[3], 3);
    }
    dirty = true;
  }

  private static final String[] LIMIT_KEYS = { "X1", "X2", "Y1", "Y2", "Z1", "Z2" };

  private static void applyLimits (Table t, double[] v) {
    for (int i = 0; i < LIMIT_KEYS.length; i++) {
      Object o = t.get(LIMIT_KEYS[i]);
      // Only keys present replace a value.
      if (o != null) v[i] = Convert.o2d(o);
    }
  }

  /** Turns XMIN, XMAX ... into X1, X2 ... */
  private static String limitKey (String key) {
    String k = key.trim().toUpperCase();
    // For example, "XMIN" gives X1 and "ymax" gives Y2. Any key ending in MIN or MAX takes only
    // its first letter. Other keys are just upper-cased.
    if (k.endsWith("MIN")) k = k.charAt(0) + "1";
    else if (k.endsWith("MAX")) k = k.charAt(0) + "2";
    return k;
  }

// ------------------------------------------------------------
/**
 * Sets (or drops) a user limit, which replaces the limit found from the data.
 *@param key X1, X2, Y1, Y2, Z1 or Z2 (or XMIN, XMAX ...).
 *@param value the limit.
 *@param on true to set it, false to drop it.
 */
  public void setUserLimits (String key, double value, boolean on) {
    if (key == null) return;
    String k = limitKey(key);
    if (on) userLimits.put(k, value);
    else userLimits.remove(k);
  }

// ------------------------------------------------------------
/**
 * Sets an outer limit that replaces the one found from the data.
 *@param key X1, X2, Y1, Y2, Z1 or Z2 (or XMIN, XMAX ...).
 *@param value the limit.
 */
  public void setOuterLimits (String key, double value) {
    if (key == null) return;
    outerLimits.put(limitKey(key), value);
  }

// ------------------------------------------------------------
/**
 * Sets a view limit, applied by applyUserBounds("VIEW").
 *@param key X1, X2, Y1, Y2, Z1 or Z2 (or XMIN, XMAX ...).
 *@param value the limit.
 */
  public void setViewLimits (String key, double value) {
    if (key == null) return;
    if (viewLimits == null) viewLimits = new Table();
    viewLimits.put(limitKey(key), value);
  }

// ------------------------------------------------------------
/**
 * Shows the outer limits (the view keeps its zoom, if zoomed, but takes the new Z range).
 */
  public void useRange () {
    if (getZoomLevel() == 0) {
      rx1 = orx1; rx2 = orx2; ry1 = ory1; ry2 = ory2;
    }
    rz1 = orz1; rz2 = orz2;
    setScales();
    reset(-1);
    dirty = true;
  }

// ------------------------------------------------------------
/**
 * Scales the plot to its data again.
 *@param full true to also unzoom.
 */
  public void rescale (boolean full) {
    findRange();
    applyUserBounds("OUTER");
    // A full rescale empties the stack first, so useRange shows the outer limits.
    if (full) zoomStack.clear();
    useRange();
  }

// ------------------------------------------------------------
/**
 * Scales the unzoomed plot to the latest data, averaged over the frames given by
 * {@link #setScaleAvg(int)} (see the scaling flags for the ends that follow the data).
 *@param mask the axes to scale: 1 X, 2 Y, 4 Z (-1 all).
 *@param force true to scale a zoomed plot too.
 *@return true if the limits changed.
 */
  public boolean autoScale (int mask, boolean force) {
    // A zoomed plot keeps its view unless forced.
    if (getZoomLevel() > 0 && !force) return false;
    double x1 = Double.NaN, x2 = Double.NaN, y1 = Double.NaN, y2 = Double.NaN, z1 = Double.NaN, z2 = Double.NaN;
    for (int i = 1; i < layers.size(); i++) {
      Layer l = layers.get(i);
      if (l == null || !l.isVisible()) continue;
      double a1 = l.a1, a2 = l.a2;
      // Skips layers without a valid latest range, including NaN.
      if (!(a2 >= a1)) continue;
      // Layers with a Z axis scale Z, the others Y. All of them scale X.
      if (l.zaxis) {
        z1 = min(z1, a1); z2 = max(z2, a2);
      }
      else {
        y1 = min(y1, a1); y2 = max(y2, a2);
      }
      x1 = min(x1, Math.min(l.x1, l.x2));
      x2 = max(x2, Math.max(l.x1, l.x2));
    }
    boolean changed = false;
    if ((mask & 1) != 0 && !Double.isNaN(x1)) {
      double[] x = spread(x1, x2);
      // The X ends follow the data whatever AutoMin and AutoMax say. Only a user limit pins them.
      if (!userLimits.containsKey("X1") && x[0] != orx1) { orx1 = x[0]; changed = true; }
      if (!userLimits.containsKey("X2") && x[1] != orx2) { orx2 = x[1]; changed = true; }
    }
    if ((mask & 2) != 0 && !Double.isNaN(y1)) {
      double[] y = limitRange(spread(y1, y2), false);
      double by = axisBuffer * (y[1] - y[0]);
      // Bit 1 (AutoMin) lets the bottom follow and bit 2 (AutoMax) the top, for Y and Z alike.
      if ((scale & 1) != 0 && !userLimits.containsKey("Y1") && y[0] - by != ory1) { ory1 = y[0] - by; changed = true; }
      if ((scale & 2) != 0 && !userLimits.containsKey("Y2") && y[1] + by != ory2) { ory2 = y[1] + by; changed = true; }
    }
    if ((mask & 4) != 0 && !Double.isNaN(z1)) {
      double[] z = limitRange(spread(z1, z2), true);
      if ((scale & 1) != 0 && !userLimits.containsKey("Z1") && z[0] != orz1) { orz1 = z[0]; changed = true; }
      if ((scale & 2) != 0 && !userLimits.containsKey("Z2") && z[1] != orz2) { orz2 = z[1]; changed = true; }
    }
    // One end may have moved past a fixed other end, so an inverted Y range is spread again.
    if (!(ory2 > ory1)) { double[] y = spread(ory1, ory2); ory1 = y[0]; ory2 = y[1]; }
    // Without a change nothing is redrawn.
    if (!changed) return false;
    if (getZoomLevel() == 0) { rx1 = orx1; rx2 = orx2; ry1 = ory1; ry2 = ory2; }
    rz1 = orz1; rz2 = orz2;
    setScales();
    reset(-1);
    return true;
  }

// ------------------------------------------------------------
/**
 * Gets the number of zooms that unzoom would undo.
 *@return the zoom level (0 unzoomed).
 */
  public int getZoomLevel () {
    return zoomStack.size();
  }

// ------------------------------------------------------------
/**
 * Zooms to a box.
 *@param data the box in real-world values: a DragBox, a double[] {x1,x2,y1,y2} (or {x1,x2}), a
 *            Table with X1, X2, Y1, Y2 (or XMIN, XMAX, YMIN, YMAX; missing ones keep the view),
 *            or its text; or in pixels: an MBox (x,y a corner, w,h the size), as a drag gives it,
 *            ignored when smaller than the zoom adjust.
 *@param flags the axes: 1 X only, 2 Y only, 0 or 3 both.
 *@return true if the plot zoomed.
 */
  public boolean zoom (Object data, int flags) {
    if (data instanceof double[]) return zoom((double[])data, flags);
    if (data instanceof Table) return zoom((Table)data, flags);
    if (data instanceof DragBox) {
      DragBox b = (DragBox)data;
      return zoomTo(b.x1, b.x2, b.y1, b.y2, flags);
    }
    if (data instanceof MBox) {
      MBox b = (MBox)data;
      // A drag under zoomAdjust both ways is a click. At the default 4, a 3 by 3 drag does not
      // zoom.
      if (Math.abs(b.w) < zoomAdjust && Math.abs(b.h) < zoomAdjust) return false;
      double[] r = pixelBox(b);
      return zoomTo(r[0], r[1], r[2], r[3], flags);
    }
    // Text is read as a table.
    if (data instanceof String) return zoom(Convert.o2t(data), flags);
    return false;
  }

// ------------------------------------------------------------
/**
 * Zooms to a box, see {@link #zoom(Object, int)}.
 *@param b {x1,x2,y1,y2} or {x1,x2}.
 *@param flags the axes: 1 X only, 2 Y only, 0 or 3 both.
 *@return true if the plot zoomed.
 */
  public boolean zoom (double[] b, int flags) {
    if (b == null || b.length < 2) return false;
    // Two values zoom X only, whatever the flags.
    if (b.length < 4) return zoomTo(b[0], b[1], ry1, ry2, 1);
    return zoomTo(b[0], b[1], b[2], b[3], flags);
  }

// ------------------------------------------------------------
/**
 * Zooms to a box, see {@link #zoom(Object, int)}.
 *@param t a table with X1, X2, Y1, Y2 (or XMIN, XMAX, YMIN, YMAX).
 *@param flags the axes: 1 X only, 2 Y only, 0 or 3 both.
 *@return true if the plot zoomed.
 */
  public boolean zoom (Table t, int flags) {
    if (t == null || t.size() == 0) return false;
    Table n = new Table();
    // Keys are normalized. Limits that are missing keep the current view.
    for (String k : t.getKeys()) n.put(limitKey(k), t.get(k));
    double[] v = { rx1, rx2, ry1, ry2, rz1, rz2 };
    applyLimits(n, v);
    return zoomTo(v[0], v[1], v[2], v[3], flags);
  }

  /** The real-world box of a pixel box, {x1,x2,y1,y2}. */
  private double[] pixelBox (MBox b) {
    int xa = b.x, ya = b.y, xb = b.x + b.w, yb = b.y + b.h;
    // Ordering the corners takes drags in any direction and flipped views alike.
    double[] p = rwcAt(xa, ya), q = rwcAt(xb, yb);
    return new double[] { Math.min(p[0], q[0]), Math.max(p[0], q[0]), Math.min(p[1], q[1]), Math.max(p[1], q[1]) };
  }

  /** Zooms to a real-world box, keeping the old view on the zoom stack. */
  private boolean zoomTo (double x1, double x2, double y1, double y2, int flags) {
    // Flag 1 keeps the current Y and flag 2 the current X. 0 and 3 take both.
    if ((flags & 3) == 1) { y1 = ry1; y2 = ry2; }
    else if ((flags & 3) == 2) { x1 = rx1; x2 = rx2; }
    if (Double.isNaN(x1) || Double.isNaN(x2) || Double.isNaN(y1) || Double.isNaN(y2)) return false;
    double nx1 = Math.min(x1, x2), nx2 = Math.max(x1, x2), ny1 = Math.min(y1, y2), ny2 = Math.max(y1, y2);
    // A box with no width or height is refused.
    if (nx2 - nx1 <= 0 || ny2 - ny1 <= 0) return false;
    // The same box again is not pushed.
    if (nx1 == rx1 && nx2 == rx2 && ny1 == ry1 && ny2 == ry2) return false;
    zoomStack.add(new double[] { rx1, rx2, ry1, ry2 });
    showArea(nx1, nx2, ny1, ny2);
    return true;
  }

  /** Sets the view bounds and everything that depends on them. */
  private void showArea (double x1, double x2, double y1, double y2) {
    rx1 = x1; rx2 = x2; ry1 = y1; ry2 = y2;
    // On the globe the observer moves over the centre of the new bounds and keeps its altitude.
    if (view == 13 && viewGeo != null) viewGeo.setObserver(new double[] { (rx1 + rx2) / 2, (ry1 + ry2) / 2, viewGeo.alt });
    setScales();
    reset(0);
    dirty = true;
  }

// ------------------------------------------------------------
/**
 * Undoes the last zoom.
 *@return true if there was one.
 */
  public boolean unzoom () {
    return unzoom(getZoomLevel() - 1);
  }

// ------------------------------------------------------------
/**
 * Undoes zooms down to a level.
 *@param level the zoom level to go back to (0 unzoomed).
 *@return true if there was something to undo.
 */
  public boolean unzoom (int level) {
    // Only a level below the current one can be gone back to.
    if (level < 0 || level >= getZoomLevel()) return false;
    // The entry at a level is the view from before the zoom that left that level. For example, at
    // level 3, unzoom(1) shows entry 1 and keeps one entry.
    double[] v = zoomStack.get(level);
    while (zoomStack.size() > level) zoomStack.remove(zoomStack.size() - 1);
    // Going back to level 0 shows the outer limits as they are now, not the saved entry, so a
    // rescale made while zoomed shows.
    if (level == 0) showArea(orx1, orx2, ory1, ory2);
    else showArea(v[0], v[1], v[2], v[3]);
    return true;
  }

// ------------------------------------------------------------
/**
 * Zooms in by the zoom step around the centre of the view.
 *@return true if the plot zoomed.
 */
  public boolean zoomIn () {
    return zoomIn(zoomMult);
  }

// ------------------------------------------------------------
/**
 * Zooms in around the centre of the view.
 *@param percent the part of the view taken away (0.5 or 50 halves it); -1 the zoom step around
 *               the pointer.
 *@return true if the plot zoomed.
 */
  public boolean zoomIn (float percent) {
    return zoomBy(percent, true);
  }

// ------------------------------------------------------------
/**
 * Zooms out by the zoom step around the centre of the view.
 *@return true if the view changed.
 */
  public boolean zoomOut () {
    return zoomOut(zoomMult);
  }

// ------------------------------------------------------------
/**
 * Zooms out around the centre of the view; a view that then covers the outer limits is unzoomed.
 *@param percent the part of the new view that is added (0.5 or 50 doubles it); -1 the zoom
 *               step around the pointer.
 *@return true if the view changed.
 */
  public boolean zoomOut (float percent) {
    return zoomBy(percent, false);
  }

  private boolean zoomBy (float percent, boolean in) {
    double p = percent;
    double cx = (rx1 + rx2) / 2, cy = (ry1 + ry2) / 2;
    // -1 comes from the wheel and double click, and centres on the pointer when it is inside the
    // plot.
    if (p == -1) {
      p = zoomMult;
      if (isInRange(px, py)) {
        double[] r = rwcAt(px, py);
        if (!Double.isNaN(r[0]) && !Double.isNaN(r[1])) { cx = r[0]; cy = r[1]; }
      }
    }
    // Above 1 counts as percent: 50 gives 0.5.
    if (p > 1) p /= 100;
    if (!(p > 0)) return false;
    // Capped at 0.95, so a zoom out grows the view at most 20 times (1/(1-0.95)).
    p = Math.min(p, 0.95);
    // For example, 0.5 halves the view going in and doubles it going out.
    double f = in ? (1 - p) : 1 / (1 - p);
    // The point under the centre (or the pointer) stays where it is.
    double x1 = cx - (cx - rx1) * f, x2 = cx + (rx2 - cx) * f;
    double y1 = cy - (cy - ry1) * f, y2 = cy + (ry2 - cy) * f;
    // A zoom out that reaches past the outer limits on every side unzooms fully, rather than
    // showing more than the data.
    if (!in && getZoomLevel() > 0 && x1 <= orx1 && x2 >= orx2 && y1 <= ory1 && y2 >= ory2) return unzoom(0);
    // A zoom out while zoomed changes the current view without pushing, so a later unzoom skips
    // it.
    if (!in && getZoomLevel() > 0) {
      showArea(x1, x2, y1, y2);
      return true;
    }
    // A zoom in, or a zoom out from the unzoomed view, pushes the old view.
    return zoomTo(x1, x2, y1, y2, 3);
  }

// ------------------------------------------------------------
/**
 * Gets the view bounds.
 *@return the bounds (the times are for the plot command to fill).
 */
  public DragBox getZoomBounds () {
    return new DragBox(rx1, rx2, ry1, ry2);
  }

// ------------------------------------------------------------
/**
 * Pans the view. The first pan of an unzoomed plot puts the unzoomed view on the zoom stack.
 *@param data the new bounds: a DragBox, a double[] {x1,x2,y1,y2} or a Table (see zoom); or the
 *            shift: a double[] {dx,dy} in real-world values, or an MBox whose w,h are the drag in
 *            pixels (the view moves with the pointer).
 *@param flags the axes: 1 X only, 2 Y only, 3 both.
 *@return true if the view moved.
 */
  public boolean panxy (Object data, int flags) {
    // 0 means both axes.
    if ((flags & 3) == 0) flags = 3;
    double x1 = rx1, x2 = rx2, y1 = ry1, y2 = ry2;
    if (data instanceof DragBox) {
      DragBox b = (DragBox)data;
      x1 = b.x1; x2 = b.x2; y1 = b.y1; y2 = b.y2;
    }
    else if (data instanceof double[] && ((double[])data).length >= 4) {
      double[] b = (double[])data;
      x1 = b[0]; x2 = b[1]; y1 = b[2]; y2 = b[3];
    }
    else if (data instanceof double[] && ((double[])data).length == 2) {
      double[] d = (double[])data;
      x1 += d[0]; x2 += d[0]; y1 += d[1]; y2 += d[1];
    }
    else if (data instanceof MBox) {
      MBox b = (MBox)data;
      double[] p = rwcAt(b.x, b.y), q = rwcAt(b.x + b.w, b.y + b.h);
      // Start minus end makes the content follow the pointer. Dragging right lowers the X shown.
      double dx = p[0] - q[0], dy = p[1] - q[1];
      if (Double.isNaN(dx) || Double.isNaN(dy)) return false;
      x1 += dx; x2 += dx; y1 += dy; y2 += dy;
    }
    else if (data instanceof Table || data instanceof String) {
      Table t = Convert.o2t(data);
      if (t == null) return false;
      Table n = new Table();
      for (String k : t.getKeys()) n.put(limitKey(k), t.get(k));
      double[] v = { rx1, rx2, ry1, ry2, rz1, rz2 };
      applyLimits(n, v);
      x1 = v[0]; x2 = v[1]; y1 = v[2]; y2 = v[3];
    }
    else return false;
    // An axis left out keeps its bounds.
    if ((flags & 1) == 0) { x1 = rx1; x2 = rx2; }
    if ((flags & 2) == 0) { y1 = ry1; y2 = ry2; }
    if (!(x2 > x1) || !(y2 > y1)) return false;
    if (x1 == rx1 && x2 == rx2 && y1 == ry1 && y2 == ry2) return false;
    // Only the first pan from the unzoomed view is pushed. Later pans replace the view, so one
    // unzoom after any number of pans returns to the outer limits.
    if (getZoomLevel() == 0) zoomStack.add(new double[] { rx1, rx2, ry1, ry2 });
    showArea(x1, x2, y1, y2);
    return true;
  }

// ------------------------------------------------------------
/**
 * Turns the 3D view.
 *@param data the turn: a double[] {azimuth, elevation, roll} of degrees to add, or an MBox
 *            whose w,h are a drag in pixels (half a degree a pixel).
 *@param info not used.
 *@return true if the view turned (only the 3D view turns).
 */
  public boolean pantw (Object data, int info) {
    if (view != 9 || view3D == null) return false;
    double da = 0, de = 0, dr = 0;
    if (data instanceof double[]) {
      double[] d = (double[])data;
      if (d.length > 0) da = d[0];
      if (d.length > 1) de = d[1];
      if (d.length > 2) dr = d[2];
    }
    else if (data instanceof MBox) {
      // Half a degree a pixel: a 20 pixel drag turns 10 degrees.
      da = ((MBox)data).w * 0.5;
      de = ((MBox)data).h * 0.5;
    }
    else return false;
    if (da == 0 && de == 0 && dr == 0) return false;
    view3D.azim = wrap(view3D.azim + da);
    view3D.elev = wrap(view3D.elev + de);
    view3D.roll = wrap(view3D.roll + dr);
    view3D.setObserver(new double[] { view3D.azim, view3D.elev, view3D.roll, view3D.pdis });
    reset(-1);
    dirty = true;
    return true;
  }

  /**
   * Angles come back in -180..180. For example, 190 gives -170.
   */
  private static double wrap (double a) {
    while (a > 180) a -= 360;
    while (a < -180) a += 360;
    return a;
  }

// ------------------------------------------------------------
/**
 * Moves the observer: of the globe (the view is centred under it) or, in the 3D view, turns to
 * its angles.
 *@param data the observer: a double[] {lon, lat} or {lon, lat, alt} (alt in earth radii from the
 *            centre), a Position, a Table with LON, LAT (ALT), or an MBox whose w,h are a drag in
 *            pixels (the globe turns with the pointer).
 *@return true if the observer moved.
 */
  public boolean panobs (Object data) {
    // In 3D a double[] sets azimuth and elevation outright. Other data turns the view by an amount
    // through pantw.
    if (view == 9) {
      if (data instanceof double[] && view3D != null) {
        double[] d = (double[])data;
        view3D.azim = d.length > 0 ? d[0] : view3D.azim;
        view3D.elev = d.length > 1 ? d[1] : view3D.elev;
        view3D.setObserver(new double[] { view3D.azim, view3D.elev, view3D.roll, view3D.pdis });
        reset(-1);
        dirty = true;
        return true;
      }
      return pantw(data, 0);
    }
    if (view != 13 || viewGeo == null) return false;
    double lon = viewGeo.lon, lat = viewGeo.lat, alt = viewGeo.alt;
    if (data instanceof double[]) {
      double[] d = (double[])data;
      if (d.length < 2) return false;
      lon = d[0]; lat = d[1];
      // Altitudes are in earth radii from the centre. Values of 1 or less are ignored, so the
      // observer stays above the surface.
      if (d.length > 2 && d[2] > 1) alt = d[2];
    }
    else if (data instanceof Position) {
      double[] g = geoOf((Position)data);
      lon = g[0]; lat = g[1];
    }
    else if (data instanceof Table) {
      Table t = (Table)data;
      lon = t.getD("LON", lon);
      lat = t.getD("LAT", lat);
      double a = t.getD("ALT", alt);
      if (a > 1) alt = a;
    }
    else if (data instanceof MBox) {
      MBox b = (MBox)data;
      // 1/mxx is radians a pixel. For example, mxx 200 gives about 0.29 degrees a pixel.
      double deg = Math.toDegrees(1 / Math.max(1e-9, Math.abs(mxx)));
      lon -= b.w * deg;
      lat += b.h * deg;
      lat = Math.max(-90, Math.min(90, lat));
    }
    else return false;
    lon = wrap(lon);
    if (lon == viewGeo.lon && lat == viewGeo.lat && alt == viewGeo.alt) return false;
    viewGeo.setObserver(new double[] { lon, lat, alt });
    double hx = (rx2 - rx1) / 2, hy = (ry2 - ry1) / 2;
    if (getZoomLevel() == 0) zoomStack.add(new double[] { rx1, rx2, ry1, ry2 });
    // The view bounds keep their size and are centred on the observer.
    rx1 = lon - hx; rx2 = lon + hx; ry1 = lat - hy; ry2 = lat + hy;
    setScales();
    reset(0);
    dirty = true;
    return true;
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Coordinates
  //////////////////////////////////////////////////////////////////////////////

  /** Lays the plot area out from the window size; sizes of 0 are taken from the window. */
  private void layout (FontMetrics m) {
    int w = width(), h = height();
    if (m == null && fm != null) m = fm;
    int cw = (m != null) ? Math.max(1, m.charWidth('0')) : 7;
    int ch = (m != null) ? Math.max(1, m.getHeight()) : 14;
    // Nothing to do unless the size, the text height or the flags changed.
    if (!layoutDirty && w == lastW && h == lastH && ch == layoutCh) return;
    lastW = w;
    lastH = h;
    layoutCh = ch;
    layoutDirty = false;
    boolean showX = is2D && (axis & A_NOX) == 0;
    boolean showY = is2D && (axis & A_NOY) == 0;
    // The left margin holds ten digits of labels, the rotated title (one text height) and 8
    // pixels. A character 7 pixels wide and a height of 14 give 92.
    int left = showY ? cw * 10 + ch + 8 : 8;
    int right = cw * 2 + 4;
    int top = ch + 6;
    // The bottom holds a row of tick labels, the axis title and 10 pixels, for example 38 at a
    // text height of 14.
    int bottom = showX ? ch * 2 + 10 : 8;
    // When the margins would not fit, they shrink to a quarter of the width (an eighth on the
    // right) and a quarter of the height.
    if (left + right + 10 > w) { left = Math.min(left, w / 4); right = Math.min(right, w / 8); }
    if (top + bottom + 10 > h) { top = Math.min(top, h / 4); bottom = Math.min(bottom, h / 4); }
    ix1 = left;
    // The plot area is at least 1 pixel in each direction.
    ix2 = Math.max(ix1 + 1, w - right);
    iy1 = top;
    iy2 = Math.max(iy1 + 1, h - bottom);
    ix21 = ix2 - ix1;
    iy21 = iy2 - iy1;
    bsValid = false;
    setScales();
  }

  private int width () {
    // A headless plot, or one without a size yet, uses its box, else 600 by 400.
    if (panel != null && !headless && panel.getWidth() > 0) return panel.getWidth();
    return (pos.w > 0) ? pos.w : 600;
  }

  private int height () {
    if (panel != null && !headless && panel.getHeight() > 0) return panel.getHeight();
    return (pos.h > 0) ? pos.h : 400;
  }

  /** Sets the scales for the view, the plot area and the view bounds. */
  private void setScales () {
    double dx = rx2 - rx1, dy = ry2 - ry1;
    // !(dx != 0) also catches NaN. Both it and an infinite span fall back to 1, so the scales stay
    // finite.
    if (!(dx != 0) || Double.isInfinite(dx)) dx = 1;
    if (!(dy != 0) || Double.isInfinite(dy)) dy = 1;
    double cx = (ix1 + ix2) / 2.0, cy = (iy1 + iy2) / 2.0;
    double half = Math.max(1, Math.min(ix21, iy21)) / 2.0;
    int v = Math.max(1, view);
    switch (v) {
      case 9: {
        // In 3D the scale grows with the ratio of outer to view bounds, and is never below 1.
        // Dividing by 1.8 leaves a margin around the normalized cube.
        double zoom = Math.max(1, Math.min((orx2 - orx1) / dx, (ory2 - ory1) / dy));
        double s = half / 1.8 * (Double.isNaN(zoom) ? 1 : zoom);
        mxx = s; mxb = cx; myy = -s; myb = cy;
        viewer.setup();
        break;
      }
      case 10: {
        // The largest radius fits half the smaller side. For example, Y 0..10 in a 400 by 300 area
        // gives 15 pixels a unit.
        double rmax = Math.max(Math.abs(ry1), Math.abs(ry2));
        if (!(rmax > 0)) rmax = 1;
        mxx = half / rmax; mxb = cx; myy = -mxx; myb = cy;
        break;
      }
      case 13: {
        double span = Math.max(dx, dy);
        // A span of 180 degrees or more shows the whole globe. Smaller spans magnify, so 45
        // degrees gives 4 times. The 1.02 leaves a small margin.
        double zoom = (span > 0) ? Math.max(1, 180 / span) : 1;
        mxx = half / 1.02 * zoom; mxb = cx; myy = -mxx; myb = cy;
        break;
      }
      default: {
        boolean flipX = (v == 3 || v == 4 || v == 6 || v == 8);
        boolean flipY = (v == 2 || v == 4 || v == 7 || v == 8);
        if (!xvy) {
          // For example, plot columns 100..600 and X 0..10 give mxx 50 and mxb 100, so X 10 lands
          // on column 600. Flipped, mxx is -50 and mxb 600.
          mxx = (flipX ? -ix21 : ix21) / dx;
          mxb = (flipX ? ix2 : ix1) - rx1 * mxx;
          // Pixel rows grow downward, so Y up needs a negative scale.
          myy = (flipY ? iy21 : -iy21) / dy;
          myb = (flipY ? iy1 : iy2) - ry1 * myy;
        }
        else {
          // With X vertical, X maps to rows and runs up unless flipped. Y maps to columns.
          mxx = (flipX ? iy21 : -iy21) / dx;
          mxb = (flipX ? iy1 : iy2) - rx1 * mxx;
          myy = (flipY ? -ix21 : ix21) / dy;
          myb = (flipY ? ix2 : ix1) - ry1 * myy;
        }
        break;
      }
    }
  }

// ------------------------------------------------------------
/**
 * Gets the real-world X at a pixel (in the polar view the angle, in map views the longitude).
 *@param ix the pixel column.
 *@param iy the pixel row.
 *@return the value (NaN where the view has none, as in 3D or off the globe).
 */
  public double getrx (int ix, int iy) {
    return rwcAt(ix, iy)[0];
  }

// ------------------------------------------------------------
/**
 * Gets the real-world Y at a pixel (in the polar view the radius, in map views the latitude).
 *@param ix the pixel column.
 *@param iy the pixel row.
 *@return the value (NaN where the view has none).
 */
  public double getry (int ix, int iy) {
    return rwcAt(ix, iy)[1];
  }

  /** The real-world x,y,z at a pixel. */
  private double[] rwcAt (int ix, int iy) {
    double[] r = new double[3];
    int v = Math.max(1, view);
    if (v == 9) {
      // 3D has no way back from pixels.
      r[0] = r[1] = r[2] = Double.NaN;
    }
    else if (v == 10) {
      // Polar inverse: the angle from atan2 in degrees, the radius from the distance to the
      // centre.
      double u = (ix - mxb) / mxx, w = (iy - myb) / myy;
      r[0] = Math.toDegrees(Math.atan2(w, u));
      r[1] = Math.hypot(u, w);
    }
    else if (v == 13) {
      double u = (ix - mxb) / mxx, w = (iy - myb) / myy;
      // Pixels farther than q sphere radii from the centre are off the globe. For example, alt 2
      // gives about 1.155. panobs only takes altitudes above 1, which keeps the root positive.
      double a = viewGeo.alt, q = a / Math.sqrt(a * a - 1);
      if (u * u + w * w > q * q) { r[0] = r[1] = Double.NaN; }
      else viewer.pix2rwc(new MPoint(ix, iy), r);
    }
    else {
      viewer.pix2rwc(new MPoint(ix, iy), r);
    }
    return r;
  }

// ------------------------------------------------------------
/**
 * Gets the pixel along the axis of X for a real-world X (the column, or the row with X vertical).
 *@param x the value.
 *@return the pixel.
 */
  public int getix (double x) {
    return pix(x * mxx + mxb);
  }

// ------------------------------------------------------------
/**
 * Gets the pixel along the axis of Y for a real-world Y (the row, or the column with X vertical).
 *@param y the value.
 *@return the pixel.
 */
  public int getiy (double y) {
    // Mercator latitudes are not linear, so its own mapping is used.
    if (view == 12 && mercView != null) return ((ViewMercader)mercView).ry2iy(y);
    return pix(y * myy + myb);
  }

  private static int pix (double p) {
    // Far points are held at plus or minus 1e6, so drawing code never sees values near the int
    // limits. A NaN casts to 0.
    if (p > PIX_LIMIT) return (int)PIX_LIMIT;
    if (p < -PIX_LIMIT) return (int)-PIX_LIMIT;
    return (int)p;
  }

// ------------------------------------------------------------
/**
 * Tells if a pixel lies in the plot area.
 *@param x the column.
 *@param y the row.
 *@return true if inside.
 */
  public boolean isInRange (int x, int y) {
    // The frame pixels count as inside.
    return x >= ix1 && x <= ix2 && y >= iy1 && y <= iy2;
  }

// ------------------------------------------------------------
/**
 * Gets the part of a box that lies in the view.
 *@param x1 the box.
 *@param x2 the box.
 *@param y1 the box.
 *@param y2 the box.
 *@return {x1,x2,y1,y2} of the part shown (x2 &lt;= x1 or y2 &lt;= y1 when none is).
 */
  public double[] getXYGrid (double x1, double x2, double y1, double y2) {
    // On the globe the box is clipped to the earth, not the view.
    if (view == 13) return new double[] { Math.max(Math.min(x1, x2), -180), Math.min(Math.max(x1, x2), 180),
                                          Math.max(Math.min(y1, y2), -90), Math.min(Math.max(y1, y2), 90) };
    return new double[] { Math.max(Math.min(x1, x2), rx1), Math.min(Math.max(x1, x2), rx2),
                          Math.max(Math.min(y1, y2), ry1), Math.min(Math.max(y1, y2), ry2) };
  }

  public double getXMin () { return rx1; }
  public double getXMax () { return rx2; }
  public double getYMin () { return ry1; }
  public double getYMax () { return ry2; }
  public double getZMin () { return rz1; }
  public double getZMax () { return rz2; }

// ------------------------------------------------------------
/**
 * Gets the position under the pointer.
 *@return the position (see {@link #getPosition(int, int)}).
 */
  public Position getPosition () {
    return getPosition(px, py);
  }

// ------------------------------------------------------------
/**
 * Gets the position at a pixel: X and Y (in map views also as longitude and latitude), with the
 * time and Z the base layer gives there.
 *@param ix the pixel column.
 *@param iy the pixel row.
 *@return the position.
 */
  public Position getPosition (int ix, int iy) {
    Position p = new Position();
    double[] r = rwcAt(ix, iy);
    p.x = r[0];
    p.y = r[1];
    if (isMapView()) {
      p.lon = r[0];
      p.lat = r[1];
    }
    Layer b = getBaseLayer();
    if (b != null) {
      try {
        // The base layer adds the time and Z. A failure leaves them at 0.
        b.getPositionMPlot(ix, iy, p);
      }
      catch (RuntimeException e) {
        // A layer that can not tell the time here leaves it at 0.
      }
    }
    return p;
  }

  /** The time the base layer gives at a pixel (0 if none). */
  private double timeAt (int ix, int iy) {
    Layer b = getBaseLayer();
    if (b == null) return 0;
    // Pixels outside the plot are pulled to its edge, so corners still get a time.
    ix = Math.max(ix1, Math.min(ix2, ix));
    iy = Math.max(iy1, Math.min(iy2, iy));
    try {
      double t = b.getTime(ix, iy);
      return Double.isNaN(t) ? 0 : t;
    }
    catch (RuntimeException e) {
      return 0;
    }
  }

  private double timeAtRwc (double x, double y) {
    MPoint p = new MPoint();
    getPoint(x, y, 0, p);
    return timeAt(p.x, p.y);
  }

  /** Gets the time at the corner (X1,Y1) of the view. */
  public double getT1 () { return timeAtRwc(rx1, ry1); }
  /** Gets the time at the corner (X2,Y2) of the view. */
  public double getT2 () { return timeAtRwc(rx2, ry2); }
  /** Gets the smallest time at the corners of the view. */
  public double getTMin () {
    // All four corners are tried, since flipped views may put the earliest time at any of them.
    return Math.min(Math.min(timeAtRwc(rx1, ry1), timeAtRwc(rx2, ry1)), Math.min(timeAtRwc(rx1, ry2), timeAtRwc(rx2, ry2)));
  }
  /** Gets the largest time at the corners of the view. */
  public double getTMax () {
    return Math.max(Math.max(timeAtRwc(rx1, ry1), timeAtRwc(rx2, ry1)), Math.max(timeAtRwc(rx1, ry2), timeAtRwc(rx2, ry2)));
  }

// ------------------------------------------------------------
/**
 * Gets the pixel of a position (longitude, latitude, altitude in map views, else x, y, z).
 *@param p the position.
 *@return the pixel.
 */
  public MPoint getPoint (Position p) {
    MPoint m = new MPoint();
    getPoint(p, m);
    return m;
  }

// ------------------------------------------------------------
/**
 * Gets the pixel of a position (longitude, latitude, altitude in map views, else x, y, z).
 *@param p the position (a state vector gives its position).
 *@param m the pixel found.
 *@return the number of points visible (0 when hidden, as behind the globe).
 */
  public int getPoint (Position p, MPoint m) {
    if (p == null) return 0;
    if (isMapView()) {
      double[] g = geoOf(p);
      return getPoint(g[0], g[1], g[2], m);
    }
    return getPoint(p.x, p.y, p.z, m);
  }

// ------------------------------------------------------------
/**
 * Gets the pixel of a real-world point.
 *@param x X (the longitude in map views).
 *@param y Y (the latitude in map views).
 *@param z Z (the altitude in metres on the globe).
 *@param m the pixel found.
 *@return the number of points visible (0 when hidden, as behind the globe).
 */
  public int getPoint (double x, double y, double z, MPoint m) {
    if (m == null) return 0;
    int v = Math.max(1, view);
    // Polar points are computed here, not by the viewer.
    if (v == 10) {
      double t = Math.toRadians(x);
      m.x = pix(y * Math.cos(t) * mxx + mxb);
      m.y = pix(y * Math.sin(t) * myy + myb);
      return 1;
    }
    double[] r = { x, y, z };
    // One projection at a time for single points.
    synchronized (tpix) {
      int n = viewer.rwc2pix(r, m);
      // Only 3D and the globe can hide points. Other views always count them visible.
      return (v == 13 || v == 9) ? n : 1;
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Refresh and paint
  //////////////////////////////////////////////////////////////////////////////

// ------------------------------------------------------------
/**
 * Tells how the plot command should handle data now.
 *@return 1 read and draw, -1 read but do not draw (hidden), 0 neither (closed).
 */
  public int dataMode () {
    // -3 closed, -1 hidden.
    if (status == -3) return 0;
    if (status == -1) return -1;
    return 1;
  }

// ------------------------------------------------------------
/**
 * Tells if something changed that is not drawn yet.
 *@return true if a redraw is needed.
 */
  public boolean needRefresh () {
    if (dirty) return true;
    for (int i = 0; i < features.size(); i++) {
      Feature f = features.get(i);
      if (f != null && f.getNeedRefresh()) return true;
    }
    return needLayerRefresh();
  }

// ------------------------------------------------------------
/**
 * Tells if a layer changed in a way that needs a full redraw.
 *@return true if so.
 */
  public boolean needLayerRefresh () {
    for (int i = 0; i < layers.size(); i++) {
      Layer l = layers.get(i);
      if (l != null && l.getNeedRefresh()) return true;
    }
    return false;
  }

// ------------------------------------------------------------
/**
 * Tells if the cross hair must be drawn again at the pointer.
 *@return true if so.
 */
  public boolean needCrossHairRefresh () {
    // Even with the cross hair off, one still on screen needs erasing.
    if ((readout & R_CROSSHAIR) == 0) return chx >= 0;
    boolean in = pactive && isInRange(px, py);
    return in ? (chx != px || chy != py) : chx >= 0;
  }

// ------------------------------------------------------------
/**
 * Draws the cross hair at the pointer (or removes it when the pointer left or it is off).
 */
  public void updateCursor () {
    if (panel == null || headless) return;
    Graphics g = panel.getGraphics();
    if (g == null) return;
    try {
      g.setXORMode(theme.cbg);
      // In XOR mode a second draw at the same place restores the pixels, which is how the old
      // cross hair is removed.
      g.setColor(theme.cfg);
      if (chx >= 0) crossHair(g, chx, chy);
      chx = chy = -1;
      if ((readout & R_CROSSHAIR) != 0 && pactive && isInRange(px, py)) {
        chx = px;
        chy = py;
        crossHair(g, chx, chy);
      }
    }
    finally {
      g.dispose();
    }
  }

  private void eraseCrossHair () {
    if (chx < 0 || panel == null || headless) return;
    Graphics g = panel.getGraphics();
    if (g == null) return;
    try {
      g.setXORMode(theme.cbg);
      g.setColor(theme.cfg);
      crossHair(g, chx, chy);
      chx = chy = -1;
    }
    finally {
      g.dispose();
    }
  }

  private void crossHair (Graphics g, int x, int y) {
    // Drawn one pixel inside the frame, so the frame is not XORed away.
    g.drawLine(ix1 + 1, y, ix2 - 1, y);
    g.drawLine(x, iy1 + 1, x, iy2 - 1);
  }

// ------------------------------------------------------------
/**
 * Marks the backing store as stale and, for a mode of 0 or more, has the layers go back to the
 * view (paged layers read the part now shown).
 *@param mode -1 the backing store only, 0 the layers as well.
 */
  public void reset (int mode) {
    bsValid = false;
    dirty = true;
    // -1 leaves the layers where they are.
    if (mode < 0) return;
    for (int i = 1; i < layers.size(); i++) {
      Layer l = layers.get(i);
      if (l != null) {
        try {
          l.reset();
        }
        catch (RuntimeException e) {
          Shell.warning("PLOT: can not reset " + l + ": " + e);
        }
      }
    }
  }

// ------------------------------------------------------------
/**
 * Prepares a full redraw: the layout, the backing store and the pixels are made again.
 */
  public void resetForRefresh () {
    layoutDirty = true;
    bsValid = false;
    dirty = true;
  }

// ------------------------------------------------------------
/**
 * Redraws the whole plot.
 */
  @Override
  public void refresh () {
    refresh(0);
  }

// ------------------------------------------------------------
/**
 * Redraws the plot.
 *@param mode 0 everything, 1 new data, 2 data from what the layers hold, 3 fast after a pan
 *            (see {@link nxm.sys.inc.Drawable}); anything but 0 keeps a valid backing store
 *            unless its layers have new data.
 */
  public void refresh (int mode) {
    if (status == -3) return;
    // Holding All blocks every refresh. Holding Data blocks all but a full one (mode 0).
    if ((holdRefresh & H_ALL) != 0 || ((holdRefresh & H_DATA) != 0 && mode != 0)) return;
    // A fast refresh after a pan does not count as new data for the backing store.
    if (mode != 3) bsDirty = true;
    if (mode == 0) bsValid = false;
    if (headless || panel == null) {
      // Nothing is shown, so the changes count as drawn.
      dirty = false;
      // Grid and layers alike.
      for (int i = 0; i < layers.size(); i++) {
        Layer l = layers.get(i);
        if (l != null) l.clearNeedRefresh();
      }
      for (int i = 0; i < features.size(); i++) {
        Feature f = features.get(i);
        if (f != null) f.clearNeedRefresh();
      }
      return;
    }
    // REALTIME paints now on the calling thread. Otherwise the panel repaints later on the event
    // thread.
    if (Theme.getOption(Theme.REALTIME)) {
      Graphics g = panel.getGraphics();
      if (g == null) return;
      try {
        paint(g);
      }
      finally {
        g.dispose();
      }
    }
    else {
      panel.repaint();
    }
  }

// ------------------------------------------------------------
/**
 * Paints the plot: axes, layers, features and readout, drawn into an image that is then shown.
 *@param g the graphics of the panel.
 */
  public void paint (Graphics g) {
    if (g == null || status == -3) return;
    int w = width(), h = height();
    if (w <= 0 || h <= 0) return;
    BufferedImage img;
    // Under the lock, so exportImage and close can not change the images halfway.
    synchronized (this) {
      // While All is held, the last image is shown again unchanged, and drawn only if there is
      // none.
      if ((holdRefresh & H_ALL) == 0 || offscreen == null) {
        if (offscreen == null || offscreen.getWidth() != w || offscreen.getHeight() != h) {
          // A new image only when the size changed.
          offscreen = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        }
        Graphics2D og = offscreen.createGraphics();
        try {
          drawPlot(og, w, h);
        }
        finally {
          og.dispose();
        }
      }
      img = offscreen;
    }
    g.drawImage(img, 0, 0, this);
    // The image just drawn covered any old cross hair, so the position is forgotten before it is
    // drawn again.
    chx = chy = -1;
    if ((readout & R_CROSSHAIR) != 0 && pactive && isInRange(px, py)) {
      Graphics c = g.create();
      try {
        c.setXORMode(theme.cbg);
        c.setColor(theme.cfg);
        chx = px;
        chy = py;
        crossHair(c, chx, chy);
      }
      finally {
        c.dispose();
      }
    }
  }

// ------------------------------------------------------------
/**
 * Draws the plot into an image of the size of the window (or 600 by 400 without one).
 *@return the image, for example to write to a file.
 */
  public ExportImage exportImage () {
    int w = width(), h = height();
    ExportImage img = new ExportImage(w, h);
    Graphics g = img.getGraphics();
    try {
      synchronized (this) {
        drawPlot((Graphics2D)g, w, h);
        // The store drawn for the export is not trusted for the next paint.
        bsValid = false;
      }
    }
    finally {
      g.dispose();
    }
    return img;
  }

  /** Draws the whole plot. */
  private void drawPlot (Graphics2D g, int w, int h) {
    if (font != null) g.setFont(font);
    FontMetrics m = g.getFontMetrics();
    // A new size forces a layout even when the flags say clean.
    if (w != lastW || h != lastH) layoutDirty = true;
    layout(m);
    // Cleared before drawing, so a change made while drawing marks the plot dirty again.
    dirty = false;
    g.setColor(theme.cbg);
    g.fillRect(0, 0, w, h);
    drawAxes(g, m);
    Graphics2D dg = (Graphics2D)g.create();
    try {
      // Clipped one pixel inside the frame, so data never covers it.
      dg.clipRect(ix1 + 1, iy1 + 1, Math.max(0, ix21 - 1), Math.max(0, iy21 - 1));
      if ((options & O_BS) != 0) {
        if (bsImage == null || bsImage.getWidth() != w || bsImage.getHeight() != h) {
          // ARGB, so the cleared pixels stay transparent and the axes and the other layers show
          // through.
          bsImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
          bsValid = false;
        }
        if (!bsValid || bsDirty) {
          Graphics2D bg = bsImage.createGraphics();
          try {
            // With the All option a valid store keeps its old contents, and new data is drawn over
            // them. A store that is not valid is always cleared first.
            if (!bsValid || (options & O_ALL) == 0) {
              Composite c = bg.getComposite();
              bg.setComposite(AlphaComposite.Clear);
              bg.fillRect(0, 0, w, h);
              bg.setComposite(c);
            }
            if (font != null) bg.setFont(font);
            bg.clipRect(ix1 + 1, iy1 + 1, Math.max(0, ix21 - 1), Math.max(0, iy21 - 1));
            // Only the layers that use the store (dir -1).
            drawLayers(bg, -1);
          }
          finally {
            bg.dispose();
          }
          bsValid = true;
          bsDirty = false;
        }
        dg.drawImage(bsImage, 0, 0, this);
        // Layers outside the store are drawn over it on every paint.
        drawLayers(dg, 1);
      }
      else {
        drawLayers(dg, 0);
      }
      gc = dg;
      for (int i = 0; i < features.size(); i++) {
        Feature f = features.get(i);
        if (f == null) continue;
        if (!f.isVisible()) {
          // Flags of hidden features are cleared, so needRefresh does not stay true.
          f.clearNeedRefresh();
          continue;
        }
        try {
          f.draw(0);
        }
        catch (RuntimeException e) {
          Shell.warning("PLOT: can not draw feature " + f.getName() + ": " + e);
        }
      }
    }
    finally {
      gc = null;
      dg.dispose();
    }
    // The readout comes last and outside the clip, over the top margin.
    drawReadout(g, m);
  }

  /** Draws the layers that use the backing store (dir -1), those that do not (1), or all (0). */
  private void drawLayers (Graphics2D g, int dir) {
    gc = g;
    try {
      for (int i = 0; i < layers.size(); i++) {
        Layer l = layers.get(i);
        if (l == null) continue;
        if (!l.isEnabled(dir)) {
          // A layer off for every pass has its flag cleared. One on only for the other pass keeps
          // it for that pass.
          if (!l.isEnabled(0)) l.clearNeedRefresh();
          continue;
        }
        // A close stops drawing between layers.
        if (cancel) break;
        try {
          l.draw(0);
        }
        catch (RuntimeException e) {
          Shell.warning("PLOT: can not draw " + l + ": " + e);
        }
      }
    }
    finally {
      gc = null;
    }
  }

  @Override
  public boolean imageUpdate (Image img, int flags, int x, int y, int w, int h) {
    // Returns false once the image is complete or failed, which ends further updates.
    return (flags & (ALLBITS | ABORT | ERROR)) == 0;
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Axes and readout
  //////////////////////////////////////////////////////////////////////////////

  /** Ticks for the range lo..hi over n pixels, at least minpix apart. */
  private static double[] ticks (double lo, double hi, int n, int minpix) {
    if (Double.isNaN(lo) || Double.isNaN(hi) || Double.isInfinite(lo) || Double.isInfinite(hi)) return new double[0];
    double a = Math.min(lo, hi), b = Math.max(lo, hi);
    if (!(b > a) || n <= 0) return new double[0];
    double step = tickStep(a, b, n, minpix);
    // The 1e-9 slack keeps rounding from dropping a tick that falls on an end.
    double first = Math.ceil(a / step - 1e-9) * step;
    int count = (int)Math.floor((b - first) / step + 1e-9) + 1;
    // More than 1000 ticks gives none rather than a crowded axis.
    if (count <= 0 || count > 1000) return new double[0];
    double[] t = new double[count];
    for (int i = 0; i < count; i++) {
      double v = first + i * step;
      // Values within rounding of 0 become 0, so no label reads -0.000.
      t[i] = (Math.abs(v) < step * 1e-9) ? 0 : v;
    }
    return t;
  }

  private static double tickStep (double a, double b, int n, int minpix) {
    // For example, 500 pixels at 60 a tick allow 8 ticks. Then 0..10 gives a raw step of 1.25,
    // rounded up to the 1, 2, 5 series as 2, so the ticks are 0, 2 ... 10.
    int max = Math.max(1, n / Math.max(1, minpix));
    double raw = (b - a) / max;
    double mag = Math.pow(10, Math.floor(Math.log10(raw)));
    double norm = raw / mag;
    double s = (norm <= 1) ? 1 : (norm <= 2) ? 2 : (norm <= 5) ? 5 : 10;
    return s * mag;
  }

  /** The multiplier used for the labels of a range (a set one, or an automatic power of 1000). */
  private static double labelMult (double set, double lo, double hi) {
    if (set > 0) return set;
    double m = Math.max(Math.abs(lo), Math.abs(hi));
    if (!(m > 0) || Double.isInfinite(m)) return 1;
    // The automatic multiplier is a power of 1000. For example, 2.5e6 gives 1e6 and 5e-4 gives
    // 1e-6. Values from 1e-3 up to 1e5 keep 1.
    if (m >= 1e5 || m < 1e-3) return Math.pow(1000, Math.floor(Math.log10(m) / 3));
    return 1;
  }

  /** The label of a tick. */
  private String tickLabel (double v, double step, double mult, boolean time, boolean isX) {
    if (time) {
      double t = absTime(v, isX);
      if (!Double.isNaN(t)) {
        try {
          return Time.toString(t, dateFormat, -1);
        }
        catch (RuntimeException e) {
          // An unknown format falls back to the value.
        }
      }
    }
    double x = v / mult, s = step / mult;
    // Decimals follow the step: a step of 0.01 gives 2 and a step of 1 or more gives 0.
    int dec = (s >= 1) ? 0 : (int)Math.ceil(-Math.log10(s) - 1e-9);
    String str;
    // Large values, or more than 8 decimals, switch to 4 significant digits.
    if (Math.abs(x) >= 1e7 || dec > 8) str = String.format(Locale.ROOT, "%.4g", x);
    else str = String.format(Locale.ROOT, "%." + dec + "f", x);
    // A value that rounds to zero loses its minus sign.
    if (str.startsWith("-") && Convert.o2d(str) == 0) str = str.substring(1);
    return str;
  }

  /** The absolute time of a value on a time axis of the base layer (NaN if there is none). */
  private double absTime (double v, boolean isX) {
    Layer b = getBaseLayer();
    PlotFile f = (b != null) ? b.getFile() : null;
    if (f == null) return Double.NaN;
    try {
      // For a raster (type 2000 to 2999) Y is the second dimension, so it uses the file's start
      // and delta. X and other types use the X axis.
      boolean raster = f.getType() / 1000 == 2;
      double start = (isX || !raster) ? f.getXStart() : f.getStart();
      double delta = (isX || !raster) ? f.getXDelta() : f.getDelta();
      if (delta == 0) return Double.NaN;
      return f.getTimeAt((v - start) / delta);
    }
    catch (RuntimeException e) {
      return Double.NaN;
    }
  }

  private String axisTitle (boolean isX, double mult) {
    String label = isX ? xlabel : ylabel;
    int units = isX ? xunits : yunits;
    String s;
    if (label != null && label.length() > 0) s = label;
    else if (isMapView()) s = isX ? "Longitude" : "Latitude";
    else s = (units != 0) ? DataFile.getUnitsName(units) : "";
    // For example, a multiplier of 1000 titles an axis "Hz x1e+03", since formNumber gives 1000 at
    // 3 digits in exponent form.
    if (mult != 1) s = s + (s.length() > 0 ? " " : "") + "x" + formNumber(mult, 3, 0);
    return s;
  }

  private boolean isTimeAxis (boolean isX) {
    // Units 1 counts as a time axis, but only while a date format is set.
    return dateFormat != null && (isX ? xunits : yunits) == 1;
  }

  /** Draws the frame, ticks, labels and titles of the axes. */
  private void drawAxes (Graphics2D g, FontMetrics m) {
    g.setColor(theme.cfg);
    if (!is2D) return;
    g.drawRect(ix1, iy1, ix21, iy21);
    boolean labels = (axis & A_NOLABELS) == 0;
    int ch = m.getHeight(), asc = m.getAscent();
    // The horizontal axis carries X, or Y when X is vertical.
    if ((axis & A_NOX) == 0) {
      boolean isX = !xvy;
      double lo = isX ? rx1 : ry1, hi = isX ? rx2 : ry2;
      double mult = labelMult(isX ? xmult : ymult, lo, hi);
      // Ticks are at least 60 pixels apart, or wider when the font needs more room for a label
      // like -0.000000.
      double[] t = ticks(lo, hi, ix21, Math.max(60, m.stringWidth("-0.000000") + 8));
      double step = (t.length > 1) ? t[1] - t[0] : (hi - lo);
      boolean time = isTimeAxis(isX);
      int lastRight = Integer.MIN_VALUE;
      for (double v : t) {
        int x = isX ? getix(v) : getiy(v);
        if (x < ix1 || x > ix2) continue;
        g.drawLine(x, iy2, x, iy2 + 4);
        g.drawLine(x, iy1, x, iy1 + 3);
        if (!labels) continue;
        String s = tickLabel(v, step, mult, time, isX);
        int sw = m.stringWidth(s);
        int sx = Math.max(0, x - sw / 2);
        // A label that would come within 4 pixels of the previous one is skipped. Its tick mark is
        // still drawn.
        if (sx <= lastRight + 4) continue;
        g.drawString(s, sx, iy2 + 5 + asc);
        lastRight = sx + sw;
      }
      // Time labels are absolute times, so the title takes no multiplier.
      String title = axisTitle(isX, time ? 1 : mult);
      if (title.length() > 0) g.drawString(title, ix1 + (ix21 - m.stringWidth(title)) / 2, iy2 + 7 + ch + asc);
    }
    // The vertical axis carries Y, or X when X is vertical.
    if ((axis & A_NOY) == 0) {
      boolean isX = xvy;
      double lo = isX ? rx1 : ry1, hi = isX ? rx2 : ry2;
      double mult = labelMult(isX ? xmult : ymult, lo, hi);
      double[] t = ticks(lo, hi, iy21, Math.max(25, ch * 2));
      double step = (t.length > 1) ? t[1] - t[0] : (hi - lo);
      boolean time = isTimeAxis(isX);
      for (double v : t) {
        int y = isX ? getix(v) : getiy(v);
        if (y < iy1 || y > iy2) continue;
        g.drawLine(ix1 - 4, y, ix1, y);
        g.drawLine(ix2 - 3, y, ix2, y);
        if (!labels) continue;
        String s = tickLabel(v, step, mult, time, isX);
        int sw = m.stringWidth(s);
        // Labels are right-aligned against the axis, but never run into the column of the rotated
        // title.
        g.drawString(s, Math.max(ch + 2, ix1 - 6 - sw), y + asc / 2 - 1);
      }
      String title = axisTitle(isX, time ? 1 : mult);
      if (title.length() > 0) {
        AffineTransform at = g.getTransform();
        // The title is turned a quarter left, so it reads upward, centred on the plot height.
        g.translate(asc, iy1 + (iy21 + m.stringWidth(title)) / 2);
        g.rotate(-Math.PI / 2);
        g.drawString(title, 0, 0);
        g.setTransform(at);
      }
    }
  }

  /** Draws the grid lines at the ticks (for the grid layer), or a graticule on the globe. */
  void drawGrid (Line line) {
    Graphics g = gc;
    if (g == null) return;
    Line gl = line.copy();
    gl.setType(Line.SOLID);
    // The grid colour lies between foreground and background.
    gl.setColor(MColor.blend(theme.cfg, theme.cbg));
    if (view == 13) {
      // The globe grid has 12 meridians 30 degrees apart, each 37 points 5 degrees apart from pole
      // to pole, and parallels at -60 to 60.
      double[] pts = new double[2 * 37];
      for (int lon = -180; lon < 180; lon += 30) {
        for (int k = 0; k <= 36; k++) { pts[2 * k] = lon; pts[2 * k + 1] = -90 + 5 * k; }
        drawLineLonLat(pts, 0, 2, 37, gl);
      }
      double[] ring = new double[2 * 73];
      for (int lat = -60; lat <= 60; lat += 30) {
        for (int k = 0; k <= 72; k++) { ring[2 * k] = -180 + 5 * k; ring[2 * k + 1] = lat; }
        drawLineLonLat(ring, 0, 2, 73, gl);
      }
      return;
    }
    if (!is2D) return;
    gl.updateGraphics(g);
    FontMetrics m = g.getFontMetrics();
    // The same spacing as drawAxes keeps the grid lines on the ticks.
    double[] tx = ticks(xvy ? ry1 : rx1, xvy ? ry2 : rx2, ix21, Math.max(60, m.stringWidth("-0.000000") + 8));
    for (double v : tx) {
      // With X vertical, the vertical lines mark Y.
      int x = xvy ? getiy(v) : getix(v);
      if (x > ix1 && x < ix2) g.drawLine(x, iy1, x, iy2);
    }
    double[] ty = ticks(xvy ? rx1 : ry1, xvy ? rx2 : ry2, iy21, Math.max(25, m.getHeight() * 2));
    for (double v : ty) {
      int y = xvy ? getix(v) : getiy(v);
      if (y > iy1 && y < iy2) g.drawLine(ix1, y, ix2, y);
    }
  }

  /** Draws the readout text over the plot area (with the OnAxis readout). */
  private void drawReadout (Graphics g, FontMetrics m) {
    if ((readout & R_ONAXIS) == 0) return;
    String s = readoutText;
    // Only the strip over the plot area is cleared: the top tick label of the Y axis reaches up
    // beside it.
    g.setColor(theme.cbg);
    g.fillRect(ix1, 0, Math.max(0, width() - ix1), Math.max(0, iy1 - 1));
    if (s == null || s.length() == 0) return;
    g.setColor(theme.cfg);
    // The baseline sits above the frame, but never so high that the text is cut off at the top.
    g.drawString(s, ix1, Math.max(m.getAscent(), iy1 - 4 - m.getDescent()));
  }

// ------------------------------------------------------------
/**
 * Makes the readout for the pointer: its position (or element numbers with the Index readout),
 * the time, and what the layers tell there; shows it over the plot area or in the title.
 *@param info the pointer event: 0 moved, 9 entered, -9 left; or the button of a drag, which
 *            adds the size of the drag.
 */
  public void formatReadout (int info) {
    String s = "";
    // -9 is the pointer leaving, which blanks the readout.
    if (info != -9 && isInRange(px, py)) {
      Position p = getPosition(px, py);
      StringBuilder sb = new StringBuilder();
      Layer b = getBaseLayer();
      // Index readout gives element numbers. For example, xstart 0 and xdelta 0.5 at x 3.2 give
      // i=6.4.
      if ((readout & R_INDEX) != 0 && b != null && b.xdelta != 0) {
        sb.append("i=").append(formNumber((p.x - b.xstart) / b.xdelta, 0, 1));
        if (b.ydelta != 0) sb.append(" j=").append(formNumber((p.y - b.ystart) / b.ydelta, 0, 1));
      }
      else {
        sb.append(isMapView() ? "lon=" : "x=").append(formNumber(p.x, 0, 0));
        sb.append(isMapView() ? " lat=" : " y=").append(formNumber(p.y, 0, 0));
      }
      // A time of 0 counts as none and is not shown.
      if (p.t != 0) {
        try {
          sb.append(" t=").append(dateFormat != null ? Time.toString(p.t, dateFormat, precision) : Time.toString(p.t));
        }
        catch (RuntimeException e) {
          sb.append(" t=").append(formNumber(p.t, 0, 0));
        }
      }
      // Only drags report a size. dx and dy are from the drag start at box.x, box.y to the
      // pointer.
      if (info > 0 && info < 9 && (box.w != 0 || box.h != 0)) {
        double[] a = rwcAt(box.x, box.y);
        sb.append(" dx=").append(formNumber(p.x - a[0], 0, 0)).append(" dy=").append(formNumber(p.y - a[1], 0, 0));
      }
      for (int i = 1; i < layers.size(); i++) {
        Layer l = layers.get(i);
        if (l == null || !l.isVisible()) continue;
        try {
          String r = l.getReadOut(p);
          if (r != null && r.length() > 0) sb.append("  ").append(r);
        }
        catch (RuntimeException e) {
          // A layer that can not read out here adds nothing.
        }
      }
      s = sb.toString();
    }
    // The field is volatile because paint reads it on the painting thread.
    readoutText = s;
    if ((readout & R_ONTITLE) != 0) setAltTitle(s.length() > 0 ? s : null);
    if ((readout & R_ONAXIS) != 0 && panel != null && !headless) {
      Graphics g = panel.getGraphics();
      if (g != null) {
        try {
          if (font != null) g.setFont(font);
          drawReadout(g, g.getFontMetrics());
        }
        finally {
          g.dispose();
        }
      }
    }
  }

// ------------------------------------------------------------
/**
 * Formats a number.
 *@param value the number.
 *@param digits the digits (0 for the plot's precision, or 6 when automatic).
 *@param flags 0 significant digits, 1 digits after the decimal point.
 *@return the text, without trailing zeros.
 */
  public String formNumber (double value, int digits, int flags) {
    if (Double.isNaN(value)) return "NaN";
    if (Double.isInfinite(value)) return (value > 0) ? "Inf" : "-Inf";
    // Digits of 0 take the plot precision, or 6 when that is automatic.
    int n = (digits > 0) ? digits : (precision > 0 ? precision : 6);
    String s;
    if ((flags & 1) != 0) s = String.format(Locale.ROOT, "%." + Math.min(n, 15) + "f", value);
    else {
      double a = Math.abs(value);
      // Sizes outside 1e-4 up to 1e9 use exponent form. For example, 1234567 at 6 digits stays
      // "1.23457e+06".
      if (a != 0 && (a >= 1e9 || a < 1e-4)) s = String.format(Locale.ROOT, "%." + Math.max(0, Math.min(n, 17) - 1) + "e", value);
      else s = String.format(Locale.ROOT, "%." + Math.min(n, 17) + "g", value);
    }
    int e = s.indexOf('e');
    String mant = (e >= 0) ? s.substring(0, e) : s, exp = (e >= 0) ? s.substring(e) : "";
    if (mant.indexOf('.') >= 0) {
      // Trailing zeros of the mantissa go: "1.500000" becomes "1.5" and "2.000000" becomes "2".
      int k = mant.length();
      while (k > 0 && mant.charAt(k - 1) == '0') k--;
      if (k > 0 && mant.charAt(k - 1) == '.') k--;
      mant = mant.substring(0, k);
    }
    // Removes the sign of a negative zero.
    if (mant.equals("-0")) mant = "0";
    return mant + exp;
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Drawing for the layers
  //////////////////////////////////////////////////////////////////////////////

// ------------------------------------------------------------
/**
 * Sets the colour of the graphics the layers draw with.
 *@param c the colour.
 */
  public void setColor (Color c) {
    Graphics g = gc;
    // Only works while painting, when gc is set.
    if (g != null && c != null) g.setColor(c);
  }

  /** A pixel buffer of at least n points. */
  private Pix pixFor (int n, int flags) {
    Pix p = dpix;
    // The buffer grows to n+16 only when too small, then is reused. Callers hold the lock on this
    // plot while using it.
    if (p.max <= n) {
      p = new Pix(n + 16, flags);
      dpix = p;
    }
    p.setFlags(flags);
    p.off = 0;
    p.save = false;
    return p;
  }

  /** The Pix flags for lines in the current view: breaking lines at the map edge, or none. */
  private int lineFlags () {
    // Only LatLon and Mercator break lines at the map edge.
    return (view == 11 || view == 12) ? 2 : 0;
  }

// ------------------------------------------------------------
/**
 * Draws a line of values at evenly spaced X (Y values at even X with X vertical).
 *@param buf the values.
 *@param off the index of the first value.
 *@param stride the step between values.
 *@param n the number of values.
 *@param line how to draw.
 *@param x0 the X of element 0 of buf.
 *@param dx the step of X between elements.
 */
  public void drawLine (float[] buf, int off, int stride, int n, Line line, double x0, double dx) {
    Graphics g = gc;
    if (g == null || buf == null || n <= 0 || line == null || stride <= 0) return;
    // n is cut to the values in buf. For example, length 10, off 1 and stride 3 give 3 values, at
    // 1, 4 and 7.
    n = Math.min(n, (buf.length - off + stride - 1) / stride);
    if (n <= 0) return;
    // The shared pixel buffer needs the lock.
    synchronized (this) {
      Pix p = pixFor(n, 0);
      int np = viewer.rwc2pix(buf, off, stride, n, p, x0, dx);
      drawPix(p, np, line, g);
    }
  }

// ------------------------------------------------------------
/**
 * Draws a line of values at evenly spaced X, see {@link #drawLine(float[],int,int,int,Line,double,double)}.
 */
  public void drawLine (double[] buf, int off, int stride, int n, Line line, double x0, double dx) {
    Graphics g = gc;
    if (g == null || buf == null || n <= 0 || line == null || stride <= 0) return;
    n = Math.min(n, (buf.length - off + stride - 1) / stride);
    if (n <= 0) return;
    synchronized (this) {
      Pix p = pixFor(n, 0);
      int np = viewer.rwc2pix(buf, off, stride, n, p, x0, dx);
      drawPix(p, np, line, g);
    }
  }

// ------------------------------------------------------------
/**
 * Draws a line through x,y pairs.
 *@param buf the pairs (x at index off, y at off+1, the next pair stride further on).
 *@param off the index of the first pair.
 *@param stride the step between pairs.
 *@param n the number of pairs.
 *@param line how to draw.
 */
  public void drawLine (float[] buf, int off, int stride, int n, Line line) {
    Graphics g = gc;
    if (g == null || buf == null || line == null) return;
    // The pairs are copied to doubles, counted as (length - off) / stride.
    double[] d = new double[Math.max(0, Math.min(n, (buf.length - off) / Math.max(1, stride))) * 2];
    for (int i = 0, j = off; i < d.length; i += 2, j += stride) {
      d[i] = buf[j];
      d[i + 1] = buf[j + 1];
    }
    drawPairs(d, 0, 2, d.length / 2, line, lineFlags(), g);
  }

// ------------------------------------------------------------
/**
 * Draws a line through x,y pairs, see {@link #drawLine(float[],int,int,int,Line)}.
 */
  public void drawLine (double[] buf, int off, int stride, int n, Line line) {
    drawPairs(buf, off, stride, n, line, lineFlags(), gc);
  }

// ------------------------------------------------------------
/**
 * Draws a line through x,y pairs with other graphics (e.g. an overlay).
 *@param buf the pairs.
 *@param off the index of the first pair.
 *@param stride the step between pairs.
 *@param n the number of pairs.
 *@param line how to draw.
 *@param flags the projection flags: 2 the pairs are longitude,latitude to be broken at the map
 *             edge (see {@link Pix}).
 *@param g the graphics to draw with.
 */
  public void drawLine (double[] buf, int off, int stride, int n, Line line, int flags, Graphics g) {
    // The edge-breaking flag 2 is kept only in LatLon and Mercator.
    drawPairs(buf, off, stride, n, line, (view == 11 || view == 12) ? flags : (flags & ~2), g);
  }

// ------------------------------------------------------------
/**
 * Draws a line through longitude,latitude (and altitude) points in the current view.
 *@param buf the points (longitude at off, latitude at off+1, altitude in metres at off+2 when the
 *           stride is 3 or more).
 *@param off the index of the first point.
 *@param stride the step between points.
 *@param n the number of points.
 *@param line how to draw.
 */
  public void drawLineLonLat (double[] buf, int off, int stride, int n, Line line) {
    drawLonLat(buf, off, stride, n, line, gc);
  }

  private void drawLonLat (double[] buf, int off, int stride, int n, Line line, Graphics g) {
    if (g == null || buf == null || line == null || n <= 0) return;
    // On the globe a stride of 3 or more carries altitude. Others draw on the surface.
    if (view == 13) {
      if (stride >= 3) drawPairs3(buf, off, stride, n, line, g);
      else drawPairs(buf, off, stride, n, line, 0, g);
    }
    else drawPairs(buf, off, stride, n, line, lineFlags(), g);
  }

  /** Draws lon,lat,alt points on the globe (the projection reads three values a point). */
  private void drawPairs3 (double[] buf, int off, int stride, int n, Line line, Graphics g) {
    double[] d = new double[n * 3];
    // Copying stops at the end of buf.
    for (int i = 0, j = off; i < n && j + 2 < buf.length; i++, j += stride) {
      d[3 * i] = buf[j];
      d[3 * i + 1] = buf[j + 1];
      d[3 * i + 2] = buf[j + 2];
    }
    drawPairs(d, 0, 3, n, line, 0, g);
  }

  /** Projects and draws a line of points, in pieces where the projection breaks it. */
  private void drawPairs (double[] buf, int off, int stride, int n, Line line, int flags, Graphics g) {
    if (g == null || buf == null || line == null || n <= 0 || stride <= 0) return;
    // The y of the last pair must exist. For example, length 9, off 0 and stride 2 give 4 pairs.
    n = Math.min(n, (buf.length - off - 1 + stride - 1) / stride);
    synchronized (this) {
      int done = 0;
      while (done < n) {
        Pix p = pixFor(n - done, flags);
        int np = viewer.rwc2pix(buf, off + done * stride, stride, n - done, p);
        // p.off is the number of input points the projection used. When it stops early, the rest
        // is projected in the next round.
        int used = p.off;
        drawPix(p, np, line, g);
        // A two-point segment kept by the projection (p.save) is drawn on its own.
        if (p.save) {
          p.save = false;
          drawPixels(new int[] { p.sx[0], p.sx[1] }, new int[] { p.sy[0], p.sy[1] }, 2, line, g);
        }
        // Each round takes at least one point, so the loop always ends.
        if (used <= 0) used = Math.max(1, np);
        if (used >= n - done) break;
        done += used;
      }
    }
  }

  /** Draws the pixels of a projection (swapping the axes when X is vertical). */
  private void drawPix (Pix p, int np, Line line, Graphics g) {
    if (np <= 0) return;
    np = Math.min(np, Math.min(p.x.length, p.y.length));
    for (int i = 0; i < np; i++) {
      // Held within the pixel limit, as in pix.
      if (p.x[i] > PIX_LIMIT) p.x[i] = (int)PIX_LIMIT; else if (p.x[i] < -PIX_LIMIT) p.x[i] = (int)-PIX_LIMIT;
      if (p.y[i] > PIX_LIMIT) p.y[i] = (int)PIX_LIMIT; else if (p.y[i] < -PIX_LIMIT) p.y[i] = (int)-PIX_LIMIT;
    }
    // The flat view gives pixels along the X and Y axes, so with X vertical the arrays are swapped
    // to columns and rows.
    if (xvy && viewer == flatView) drawPixels(p.y, p.x, np, line, g);
    else drawPixels(p.x, p.y, np, line, g);
  }

// ------------------------------------------------------------
/**
 * Draws pixels in the styles of a line: a polyline (Solid), dots (Point), circles (Dot), a filled
 * polygon (Fill), bars to the bottom of the plot (Bar) and symbols (Symbol).
 *@param x the columns.
 *@param y the rows.
 *@param n the number of pixels.
 *@param line how to draw.
 */
  public void drawPixels (int[] x, int[] y, int n, Line line) {
    drawPixels(x, y, n, line, gc);
  }

  private void drawPixels (int[] x, int[] y, int n, Line line, Graphics g) {
    if (g == null || x == null || y == null || line == null) return;
    n = Math.min(n, Math.min(x.length, y.length));
    if (n <= 0) return;
    line.updateGraphics(g);
    int t = line.getTypeInt();
    // The fill is drawn first, so the outline and marks of the same line stay on top.
    if ((t & Line.FILL) != 0 && n > 2) {
      Color c = g.getColor();
      g.setColor(line.getFillColor());
      g.fillPolygon(x, y, n);
      g.setColor(c);
    }
    if ((t & Line.SOLID) != 0) {
      // A single point is drawn as a zero-length line, since a polyline of one point may draw
      // nothing.
      if (n == 1) g.drawLine(x[0], y[0], x[0], y[0]);
      else g.drawPolyline(x, y, n);
    }
    if ((t & Line.POINT) != 0) {
      for (int i = 0; i < n; i++) g.drawLine(x[i], y[i], x[i], y[i]);
    }
    if ((t & Line.DOT) != 0) {
      int r = line.getRadius(), d = 2 * r;
      for (int i = 0; i < n; i++) g.drawOval(x[i] - r, y[i] - r, d, d);
    }
    if ((t & Line.BAR) != 0) {
      for (int i = 0; i < n; i++) {
        // Bars reach the left edge of the plot when X is vertical, else the bottom.
        if (xvy) g.drawLine(x[i], y[i], ix1, y[i]);
        else g.drawLine(x[i], y[i], x[i], iy2);
      }
    }
    if ((t & Line.SYMBOL) != 0 && line.getSymbol() != null) {
      Symbol s = line.getSymbol();
      for (int i = 0; i < n; i++) s.draw(x[i], y[i], g);
    }
  }

// ------------------------------------------------------------
/**
 * Draws a horizontal line across the plot area, at a Y (at an X when X is vertical).
 *@param v the value.
 */
  public void drawHorizontal (double v) {
    Graphics g = gc;
    if (g == null) return;
    // With X vertical, a horizontal line marks an X.
    int y = xvy ? getix(v) : getiy(v);
    g.drawLine(ix1, y, ix2, y);
  }

// ------------------------------------------------------------
/**
 * Draws a vertical line across the plot area, at an X (at a Y when X is vertical).
 *@param v the value.
 */
  public void drawVertical (double v) {
    Graphics g = gc;
    if (g == null) return;
    int x = xvy ? getiy(v) : getix(v);
    g.drawLine(x, iy1, x, iy2);
  }

// ------------------------------------------------------------
/**
 * Draws an image over a longitude,latitude box (in other views an X,Y box): row 0 of the image at
 * the north, column 0 at the west. In the Mercator view it is drawn in strips and on the globe in
 * tiles, each placed by its corners.
 *@param img the image.
 *@param north the top.
 *@param south the bottom.
 *@param east the right.
 *@param west the left.
 */
  public void drawImage (BufferedImage img, double north, double south, double east, double west) {
    Graphics g = gc;
    if (g == null || img == null) return;
    int w = img.getWidth(), h = img.getHeight();
    if (w <= 0 || h <= 0) return;
    MPoint a = new MPoint(), b = new MPoint();
    if (view == 12 || view == 13) {
      // The globe gets up to 16 by 16 tiles. Mercator gets up to 64 full-width strips, since its
      // latitude scale is not linear. Smaller images get fewer.
      int nx = (view == 13) ? Math.min(16, w) : 1;
      int ny = Math.min(view == 13 ? 16 : 64, h);
      for (int j = 0; j < ny; j++) {
        double n1 = north + (south - north) * j / ny, n2 = north + (south - north) * (j + 1) / ny;
        int sy1 = h * j / ny, sy2 = h * (j + 1) / ny;
        for (int i = 0; i < nx; i++) {
          double w1 = west + (east - west) * i / nx, w2 = west + (east - west) * (i + 1) / nx;
          int sx1 = w * i / nx, sx2 = w * (i + 1) / nx;
          // A tile with a corner hidden behind the globe is skipped whole.
          if (getPoint(w1, n1, 0, a) <= 0 || getPoint(w2, n2, 0, b) <= 0) continue;
          g.drawImage(img, a.x, a.y, b.x, b.y, sx1, sy1, sx2, sy2, this);
        }
      }
      return;
    }
    getPoint(west, north, 0, a);
    getPoint(east, south, 0, b);
    // In the flat view with X vertical, the projected corners are swapped to columns and rows.
    if (xvy && viewer == flatView) {
      int t = a.x; a.x = a.y; a.y = t;
      t = b.x; b.x = b.y; b.y = t;
    }
    g.drawImage(img, a.x, a.y, b.x, b.y, 0, 0, w, h, this);
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Geographic drawing
  //////////////////////////////////////////////////////////////////////////////

  /** The longitude, latitude and altitude of a position (converted from Cartesian if needed). */
  private static double[] geoOf (Position p) {
    // Taken as geodetic when the frame says so, when any of lon, lat or alt is set, or when x, y
    // and z are all 0. Otherwise a copy is converted, leaving the caller's position untouched.
    if (p.referenceFrame == Position.GEODETIC || p.lat != 0 || p.lon != 0 || p.alt != 0
        || (p.x == 0 && p.y == 0 && p.z == 0)) {
      return new double[] { p.lon, p.lat, p.alt };
    }
    Position c = p.copy();
    c.car2geo();
    return new double[] { c.lon, c.lat, c.alt };
  }

  private static double[] ecef (double lon, double lat, double alt) {
    // The earth here is a sphere of EARTH_R, with the altitude added to the radius.
    double r = EARTH_R + alt, la = Math.toRadians(lat), lo = Math.toRadians(lon);
    return new double[] { r * Math.cos(la) * Math.cos(lo), r * Math.cos(la) * Math.sin(lo), r * Math.sin(la) };
  }

  private static double[] toGeo (double[] v) {
    double r = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    // The centre of the earth has no direction, so it gives 0,0 at a depth of one radius.
    if (r == 0) return new double[] { 0, 0, -EARTH_R };
    return new double[] { Math.toDegrees(Math.atan2(v[1], v[0])), Math.toDegrees(Math.asin(v[2] / r)), r - EARTH_R };
  }

  /** The point at an angular distance and bearing (degrees from north) from a point. */
  private static double[] destination (double lon, double lat, double dist, double bearing) {
    double la = Math.toRadians(lat), lo = Math.toRadians(lon), b = Math.toRadians(bearing);
    double sla = Math.sin(la) * Math.cos(dist) + Math.cos(la) * Math.sin(dist) * Math.cos(b);
    // The sine is clamped to plus or minus 1, so rounding can not make asin give NaN.
    double la2 = Math.asin(Math.max(-1, Math.min(1, sla)));
    double lo2 = lo + Math.atan2(Math.sin(b) * Math.sin(dist) * Math.cos(la), Math.cos(dist) - Math.sin(la) * sla);
    return new double[] { wrap(Math.toDegrees(lo2)), Math.toDegrees(la2) };
  }

// ------------------------------------------------------------
/**
 * Draws a circle on the earth.
 *@param lon the longitude of the centre.
 *@param lat the latitude of the centre.
 *@param radius the radius, in degrees of arc.
 *@param div the number of sides (0 or less for 90).
 *@param line how to draw.
 */
  public void drawCircleLonLat (double lon, double lat, double radius, int div, Line line) {
    drawCircleLonLat(lon, lat, radius, div, line, gc);
  }

// ------------------------------------------------------------
/**
 * Draws a circle on the earth with other graphics, see {@link #drawCircleLonLat(double,double,double,int,Line)}.
 *@param g the graphics.
 */
  public void drawCircleLonLat (double lon, double lat, double radius, int div, Line line, Graphics g) {
    if (g == null || line == null || !(radius > 0)) return;
    if (div <= 0) div = 90;
    // The radius is turned into radians of arc. The div+1 points close the circle on its start.
    double d = Math.toRadians(radius);
    double[] pts = new double[(div + 1) * 2];
    for (int k = 0; k <= div; k++) {
      double[] p = destination(lon, lat, d, 360.0 * k / div);
      pts[2 * k] = p[0];
      pts[2 * k + 1] = p[1];
    }
    drawLonLat(pts, 0, 2, div + 1, line, g);
  }

// ------------------------------------------------------------
/**
 * Draws an ellipse on the earth.
 *@param lon the longitude of the centre.
 *@param lat the latitude of the centre.
 *@param alt the altitude (metres) it is drawn at on the globe.
 *@param semiMajor the semi major axis (metres).
 *@param semiMinor the semi minor axis (metres).
 *@param tilt the direction of the major axis, in degrees clockwise from north.
 *@param div the number of sides (0 or less for 72).
 *@param line how to draw.
 */
  public void drawEllipse (double lon, double lat, double alt, double semiMajor, double semiMinor,
                           double tilt, int div, Line line) {
    drawEllipseOnMap(lon, lat, alt, semiMajor, semiMinor, tilt, div, line, gc);
  }

// ------------------------------------------------------------
/**
 * Draws an ellipse on the earth with other graphics, see {@link #drawEllipse}.
 *@param g the graphics.
 */
  public void drawEllipseOnMap (double lon, double lat, double alt, double semiMajor, double semiMinor,
                                double tilt, int div, Line line, Graphics2D g) {
    // The cast chooses the private overload that takes a Graphics.
    drawEllipseOnMap(lon, lat, alt, semiMajor, semiMinor, tilt, div, line, (Graphics)g);
  }

  private void drawEllipseOnMap (double lon, double lat, double alt, double a, double b,
                                 double tilt, int div, Line line, Graphics g) {
    if (g == null || line == null || !(a > 0 || b > 0)) return;
    if (div <= 0) div = 72;
    double[] pts = new double[(div + 1) * 3];
    for (int k = 0; k <= div; k++) {
      double th = 2 * Math.PI * k / div;
      double u = a * Math.cos(th), v = b * Math.sin(th);
      // Each point is the ellipse point at angle th, walked along the earth. For example, a=1000,
      // b=500 at 90 degrees gives 500 metres at the bearing tilt+90.
      double[] p = destination(lon, lat, Math.hypot(u, v) / EARTH_R, tilt + Math.toDegrees(Math.atan2(v, u)));
      pts[3 * k] = p[0];
      pts[3 * k + 1] = p[1];
      pts[3 * k + 2] = alt;
    }
    drawLonLat(pts, 0, 3, div + 1, line, g);
  }

// ------------------------------------------------------------
/**
 * Draws the cone of a sensor aimed from a state vector at a target.
 *@param target where the cone points.
 *@param sv the position of the sensor (the apex).
 *@param conic the profile (see {@link #drawCone(Position,Position,int,int,double,double,Line,int)}).
 *@param div the number of rays.
 *@param angle the opening angle (degrees).
 *@param range the length of the rays (metres), 0 to end them on the earth.
 *@param line how to draw.
 */
  public void drawCone (Position target, StateVector sv, int conic, int div, double angle, double range, Line line) {
    // The state vector is the apex, so it is passed first. Mode 1 draws sides and base.
    drawCone((Position)sv, target, conic, div, angle, range, line, 1);
  }

// ------------------------------------------------------------
/**
 * Draws the cone of a sensor: rays from the apex around the line to the target, ending where
 * they meet the earth (or at the range, or at the distance of the target when they miss it).
 *@param apex the position of the sensor.
 *@param target where the cone points.
 *@param conic the profile of the cross section: 2 square, anything else above 0 circular
 *             (0 or less draws nothing).
 *@param div the number of rays (0 or less for 60).
 *@param angle the opening angle (degrees, the full angle).
 *@param range the length of the rays (metres), 0 to end them on the earth.
 *@param line how to draw.
 *@param coneMode 1 sides and base, 2 the sides only, 3 the base (the footprint) only.
 */
  public void drawCone (Position apex, Position target, int conic, int div, double angle, double range,
                        Line line, int coneMode) {
    if (gc == null || apex == null || target == null || line == null || conic <= 0 || !(angle > 0)) return;
    if (div <= 0) div = 60;
    double[] ga = geoOf(apex), gt = geoOf(target);
    double[] a = ecef(ga[0], ga[1], ga[2]), t = ecef(gt[0], gt[1], gt[2]);
    // The cone axis points from apex to target in earth-centred metres, and is normalized below.
    double[] ax = { t[0] - a[0], t[1] - a[1], t[2] - a[2] };
    double dist = norm(ax);
    if (dist == 0) return;
    for (int i = 0; i < 3; i++) ax[i] /= dist;
    // The helper direction is the pole, or X when the axis is near the pole, so the cross product
    // does not vanish.
    double[] u = cross(ax, Math.abs(ax[2]) < 0.9 ? new double[] { 0, 0, 1 } : new double[] { 1, 0, 0 });
    double un = norm(u);
    for (int i = 0; i < 3; i++) u[i] /= un;
    double[] v = cross(ax, u);
    double half = Math.toRadians(angle / 2);
    double[] pts = new double[(div + 1) * 3];
    for (int k = 0; k <= div; k++) {
      double phi = 2 * Math.PI * k / div;
      double h = half;
      // A square section widens the angle away from the sides. At 45 degrees the ray opens to
      // atan(tan(half)*sqrt(2)).
      if (conic == 2) h = Math.atan(Math.tan(half) / Math.max(Math.abs(Math.cos(phi)), Math.abs(Math.sin(phi))));
      double c = Math.cos(h), s = Math.sin(h);
      double[] d = new double[3];
      for (int i = 0; i < 3; i++) d[i] = c * ax[i] + s * (Math.cos(phi) * u[i] + Math.sin(phi) * v[i]);
      double len = hitEarth(a, d);
      // A range cuts rays that hit farther or miss. Without one, rays that miss end at the
      // distance of the target.
      if (range > 0 && (!(len > 0) || len > range)) len = range;
      else if (!(len > 0)) len = dist;
      double[] p = toGeo(new double[] { a[0] + len * d[0], a[1] + len * d[1], a[2] + len * d[2] });
      pts[3 * k] = p[0];
      pts[3 * k + 1] = p[1];
      pts[3 * k + 2] = p[2];
    }
    if (coneMode != 2) drawLineLonLat(pts, 0, 3, div + 1, line);
    if (coneMode != 3) {
      Line side = line.copy();
      side.setType(Line.SOLID);
      for (int q = 0; q < 4; q++) {
        // The sides are four rays at the quarters of the base.
        int k = q * div / 4;
        double[] seg = { ga[0], ga[1], ga[2], pts[3 * k], pts[3 * k + 1], pts[3 * k + 2] };
        drawLineLonLat(seg, 0, 3, 2, side);
      }
    }
  }

  private static double norm (double[] v) {
    return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
  }

  private static double[] cross (double[] a, double[] b) {
    return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
  }

  /** The distance along a ray from a point to the earth, or NaN if it misses. */
  private static double hitEarth (double[] a, double[] d) {
    double b = a[0] * d[0] + a[1] * d[1] + a[2] * d[2];
    double c = a[0] * a[0] + a[1] * a[1] + a[2] * a[2] - EARTH_R * EARTH_R;
    double disc = b * b - c;
    if (disc < 0) return Double.NaN;
    // The nearer crossing comes first. An apex inside the earth takes the far one, and a sphere
    // wholly behind gives NaN.
    double s = -b - Math.sqrt(disc);
    if (s < 0) s = -b + Math.sqrt(disc);
    return (s > 0) ? s : Double.NaN;
  }

  //////////////////////////////////////////////////////////////////////////////
  ///// Menus and messages
  //////////////////////////////////////////////////////////////////////////////

// ------------------------------------------------------------
/**
 * Shows the menu of a part of the plot: LAYERS, VIEW, MODE, SCALE, AXIS, READOUT, OPTIONS, or
 * LEGEND (shows or hides the legend). The answers go to the plot command, which passes them to
 * {@link #processMessage(Message, Object, plot)}.
 *@param item the part, as the items of the plot menu name it.
 */
  public void configure (String item) {
    if (item == null) return;
    String s = item.toUpperCase();
    // The flag menus get the current mask with 1024. The choice menus get the current number.
    if (s.equals("LAYERS")) new GMenu(this, "Layer", layers.getKeyList(), 0, 0, mh);
    else if (s.equals("VIEW")) new GMenu(this, "View", viewList, Math.max(1, view), 0, mh);
    else if (s.equals("MODE")) new GMenu(this, "Mode", modeList, mode, 0, mh);
    else if (s.equals("SCALE")) new GMenu(this, "Scale", scaleList, scale, 1024, mh);
    else if (s.equals("AXIS")) new GMenu(this, "Axis", axisList, axis, 1024, mh);
    else if (s.equals("READOUT")) new GMenu(this, "Readout", readoutList, readout, 1024, mh);
    else if (s.equals("OPTIONS")) new GMenu(this, "Options", optionsList, options, 1024, mh);
    else if (s.equals("LEGEND")) {
      // LEGEND toggles: an open legend is closed, else one is made.
      if (legend != null && legend.status != -3) {
        legend.close();
        legend = null;
      }
      else createLegend();
    }
    else Shell.warning("PLOT: nothing to configure for " + item);
  }

// ------------------------------------------------------------
/**
 * Handles a message for the plot command: the answers of the plot's menus, and the mouse events
 * that become zoom, pan, unzoom and menu messages. Those are renamed in place (with new data) and
 * left for the command, so it handles and passes them on as if they came that way.
 *@param m the message.
 *@param handler the message handler of the command.
 *@param p the command.
 *@return 1 if handled here, 0 if the command should go on with the (maybe renamed) message.
 */
  public int processMessage (Message m, Object handler, plot p) {
    if (m == null || m.name == null) return 0;
    String name = m.name;
    // A positive info is the number. Otherwise the name comes in the data.
    if (name.equals("VIEW")) { setView(m.info > 0 ? m.info : Parser.find(viewList, Convert.o2s(m.data), view), false, false); return menuDone(); }
    if (name.equals("MODE")) { setMode(m.info > 0 ? m.info : Parser.find(modeList, Convert.o2s(m.data), mode), true); return menuDone(); }
    // The menu mask replaces the scaling flags, and the plot rescales without unzooming.
    if (name.equals("SCALE")) { scale = m.info; rescale(false); return menuDone(); }
    if (name.equals("AXIS")) { setAxisMask(m.info); return menuDone(); }
    if (name.equals("READOUT")) { setReadoutMask(m.info); return menuDone(); }
    if (name.equals("OPTIONS")) { setOptionsMask(m.info); return menuDone(); }
    if (name.equals("DRAG")) return drag(m);
    if (name.equals("DRAGBOX")) return dragBox(m);
    if (name.equals("BUTTON")) return button(m);
    return 0;
  }

  private int menuDone () {
    bsValid = false;
    dirty = true;
    refresh(0);
    return 1;
  }

  /** A drag: a pan, a turn of the 3D view or a move of the observer, or left for the rubber box. */
  private int drag (Message m) {
    if (!(m.data instanceof MBox)) return 0;
    MBox b = (MBox)m.data;
    // A new drag starts when the start point changes or the last one ended. dragW and dragH keep
    // the size already handled, so dw and dh are only the step since the last message.
    if (b.x != dragStart.x || b.y != dragStart.y || !dragMoving) {
      dragStart.setBounds(b.x, b.y, 0, 0);
      dragW = dragH = 0;
      dragMoving = true;
    }
    int dw = b.w - dragW, dh = b.h - dragH;
    int button = m.info;
    // A middle drag always pans. A left drag pans only with DragPan.
    boolean pan = button == 2 || (button == 1 && (options & O_DRAGPAN) != 0);
    if (button == 1 && view == 9) {
      dragW = b.w; dragH = b.h;
      m.name = "PANTW";
      // Half a degree a pixel for each step.
      m.data = new double[] { dw * 0.5, dh * 0.5, 0 };
      return 0;
    }
    if (button == 1 && view == 13) {
      dragW = b.w; dragH = b.h;
      double deg = Math.toDegrees(1 / Math.max(1e-9, Math.abs(mxx)));
      double lat = Math.max(-90, Math.min(90, viewGeo.lat + dh * deg));
      m.name = "PANOBS";
      m.data = new double[] { wrap(viewGeo.lon - dw * deg), lat, viewGeo.alt };
      return 0;
    }
    if (pan && is2D) {
      dragW = b.w; dragH = b.h;
      // p is the pointer at the previous message and q the pointer now. Their difference moves the
      // view so the content follows the pointer.
      double[] p = rwcAt(dragStart.x + b.w - dw, dragStart.y + b.h - dh), q = rwcAt(dragStart.x + b.w, dragStart.y + b.h);
      double dx = p[0] - q[0], dy = p[1] - q[1];
      // Returning 1 swallows a step whose pointer has no real-world value.
      if (Double.isNaN(dx) || Double.isNaN(dy)) return 1;
      m.name = "PANXY";
      m.info = 0;
      m.data = new DragBox(rx1 + dx, rx2 + dx, ry1 + dy, ry2 + dy);
      return 0;
    }
    // Other drags, such as a zoom box, are left for the rubber box.
    return 0;
  }

  /** The end of a drag: a zoom box (with DragZoom), the end of a pan, or left for the listeners. */
  private int dragBox (Message m) {
    boolean wasMoving = dragMoving;
    dragMoving = false;
    int button = m.info;
    if (!(m.data instanceof MBox)) return 0;
    MBox b = (MBox)m.data;
    boolean pan = button == 2 || (button == 1 && (options & O_DRAGPAN) != 0);
    // && binds before ||: this is a left drag in the 3D or globe view, or a pan drag in a flat
    // view, that moved.
    if (wasMoving && (button == 1 && (view == 9 || view == 13) || pan && is2D)) {
      rubberbox(-1);
      // The user's cursor comes back, else the default one.
      setCursor(userCursor != null ? userCursor : "Default");
      return 1;
    }
    if (button != 1 || (options & O_DRAGZOOM) == 0 || !is2D) return 0;
    if (Math.abs(b.w) < zoomAdjust && Math.abs(b.h) < zoomAdjust) return 0;
    // A drag that starts under the plot zooms the horizontal axis only, one left of it the
    // vertical one.
    int axes = 0;
    // A drag that starts below the plot zooms the horizontal axis, and one left of it the vertical
    // axis. With X vertical these are Y and X.
    if (b.y > iy2 && b.x >= ix1) axes = xvy ? 2 : 1;
    else if (b.x < ix1 && b.y <= iy2) axes = xvy ? 1 : 2;
    MBox c = new MBox(b.x, b.y, b.w, b.h);
    if (axes == 1 || axes == 2) {
      // The box spans the full height for the horizontal axis, or the full width for the vertical
      // one.
      boolean horizontal = (axes == 1) != xvy;
      if (horizontal) { c.y = iy1; c.h = iy21; }
      else { c.x = ix1; c.w = ix21; }
    }
    double[] r = pixelBox(c);
    m.name = (axes == 1) ? "ZOOMX" : (axes == 2) ? "ZOOMY" : "ZOOM";
    m.info = 0;
    m.data = new DragBox(r[0], r[1], r[2], r[3]);
    return 0;
  }

  /** A click: a middle click opens the menu, a right click unzooms; double clicks zoom. */
  private int button (Message m) {
    // The clicks come as 100 per extra click. For example, 201 is button 1 clicked three times and
    // 3 is a single right click.
    int b = m.info % 100, clicks = m.info / 100 + 1;
    if (clicks >= 2 && dblClickZoom && b == 1 && isInRange(px, py)) {
      // The zoom happens here. The renamed message only reports the new bounds.
      if (zoomBy(-1, true)) refresh(0);
      m.name = "DBLCLICKZOOM";
      m.data = getZoomBounds();
      return 0;
    }
    if (clicks >= 2 && dblClickZoom && b == 3) {
      if (unzoom(0)) refresh(0);
      m.name = "DBLCLICKUNZOOM";
      m.data = getZoomBounds();
      return 0;
    }
    // Only a single middle click opens the menu.
    if (b == 2 && clicks == 1) {
      m.name = "MENU";
      return 0;
    }
    if (b == 3) {
      m.name = "UNZOOM";
      return 0;
    }
    return 0;
  }

// ------------------------------------------------------------
/**
 * Handles an event of the window before the plot command gets it: keeps the button of a finished
 * drag and the clicks of a button (100 a click more), carries out the keys of the key map, and
 * marks the layout for a new size.
 *@param name the event name.
 *@param info the event number.
 *@param data the event data.
 *@return what the window's handling returned (1 for a key carried out here).
 */
  @Override
  public int process (String name, int info, Object data) {
    if (name.equals("DRAGBOX") && data instanceof MBox) {
      MBox b = (MBox)data;
      // A finished drag reports the button held during it rather than the event number, and passes
      // on a copy of the box.
      return super.process(name, (button > 0) ? button : info, new MBox(b.x, b.y, b.w, b.h));
    }
    if (name.equals("BUTTON") && data instanceof MouseEvent) {
      int clicks = ((MouseEvent)data).getClickCount();
      // One extra click adds 100.
      if (clicks > 1) info += 100 * (clicks - 1);
    }
    else if (name.equals("KEYPRESS") && data instanceof String && keyAction((String)data)) {
      return 1;
    }
    else if (name.equals("RESIZE")) {
      layoutDirty = true;
      bsValid = false;
    }
    return super.process(name, info, data);
  }

  /** Carries out the action of a key; false if the key has none. */
  private boolean keyAction (String key) {
    if (mh == null) return false;
    String k = key.toUpperCase();
    String action = null;
    // The key map is looked up with the key in upper case, and wins over the default keys.
    if (keymap != null && keymap.containsKey(k)) action = Convert.o2s(keymap.get(k));
    else if (k.equals("LEFT")) action = "PANLEFT";
    else if (k.equals("RIGHT")) action = "PANRIGHT";
    else if (k.equals("UP")) action = "PANUP";
    else if (k.equals("DOWN")) action = "PANDOWN";
    else if (k.equals("PAGE UP")) action = "ZOOMIN";
    else if (k.equals("PAGE DOWN")) action = "ZOOMOUT";
    else if (k.equals("HOME")) action = "UNZOOM";
    if (action == null) return false;
    // 0 for an unknown action name.
    int a = Parser.find(actionList, action.trim(), 0);
    // Pans move a tenth of the view. For example, X 0..100 moves 10. Up and Down move Y in its
    // values, not on screen.
    double sx = (rx2 - rx1) / 10, sy = (ry2 - ry1) / 10;
    Message m;
    switch (a) {
      case 1: m = new Message("ZOOMIN", 0, Float.valueOf(zoomMult)); break;
      case 2: m = new Message("ZOOMOUT", 0, Float.valueOf(zoomMult)); break;
      case 3: m = new Message("UNZOOM", 0, null); break;
      case 4: m = new Message("PANXY", 0, new DragBox(rx1 - sx, rx2 - sx, ry1, ry2)); break;
      case 5: m = new Message("PANXY", 0, new DragBox(rx1 + sx, rx2 + sx, ry1, ry2)); break;
      case 6: m = new Message("PANXY", 0, new DragBox(rx1, rx2, ry1 + sy, ry2 + sy)); break;
      case 7: m = new Message("PANXY", 0, new DragBox(rx1, rx2, ry1 - sy, ry2 - sy)); break;
      case 8: m = new Message("MENU", 0, null); break;
      case 9: m = new Message("REFRESH", 0, null); break;
      default:
        Shell.warning("PLOT: unknown key action " + action + " for key " + key);
        // Returns true, so a key with an unknown action still goes no further.
        return true;
    }
    m.from = this;
    mh.processMessage(m);
    return true;
  }
}
