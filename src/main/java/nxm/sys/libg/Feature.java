package nxm.sys.libg;

import java.awt.Color;
import java.awt.Graphics;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Table;

/**
 * A feature is a marker drawn over the data of a plot: a horizontal or vertical line, a band, a
 * symbol or a text at a real-world position. A plot keeps its features in {@link MPlot#features}
 * and draws them over its layers; a layer may also own one feature, its highlight (see
 * {@link Layer#getFeature()}), which the layer draws itself.
 * <p>
 * The kind of marker is a mask of the types in {@link #typeList}:
 * <pre>
 *   HLine    a horizontal line at Y over the whole plot
 *   VLine    a vertical line at X over the whole plot
 *   Text     the text at X,Y
 *   XBand    a shaded band from X to X+DX over the whole plot
 *   OSymbol  the line's symbol (a cross if it has none) at X,Y
 * </pre>
 * In the map views of a plot X and Y are longitude and latitude. A feature is drawn with its
 * {@link #getLine() line}: colour, thickness, font and symbol.
 * <p>
 * Like a layer, a feature has a name, an enable mask (bit 1 shows it) and a line, and it is
 * configured through its menu ({@link #configure()}).
 */
public class Feature extends Layer {

  /** The types of marker, see the class description. */
  public static final String typeList = "HLine,VLine,Text,XBand,OSymbol";
  /**
   * The types are single bits so they can be combined, each at the position of its name in
   * typeList.
   */
  public static final int HLINE   = 1;
  public static final int VLINE   = 2;
  public static final int TEXT    = 4;
  public static final int XBAND   = 8;
  public static final int OSYMBOL = 16;

  private static final String configureList = "Type>,Line,Enable,X,Y,DX,Text,Delete";

  private int type = VLINE;
  private double x, y, z, dx;
  private String text = "";
  /** the layer whose highlight this is, or null for a feature of the plot */
  private Layer owner;

// ------------------------------------------------------------
/**
 * Creates a feature of type VLine at 0,0, named FEATURE.
 */
  public Feature () {
    super("FEATURE");
  }

// ------------------------------------------------------------
/**
 * Creates the highlight feature of a layer, drawn in the layer's plot.
 *@param layer the layer.
 */
  public Feature (Layer layer) {
    this();
    owner = layer;
    setMPlot(layer.MP);
  }

// ------------------------------------------------------------
/**
 * Sets the name. A feature of a plot is renamed in the plot's feature list as well.
 *@param val the name (kept upper case; null or empty changes nothing).
 */
  @Override
  public void setName (String val) {
    if (val == null || val.length() == 0) return;
    val = val.toUpperCase();
    // Only a plot feature listed under its old name is renamed there; a highlight is not in the
    // plot's feature list.
    if (MP != null && name != null && owner == null && MP.features.get(name) == this) MP.features.rename(name, val);
    name = val;
  }

  /** Marks the feature for redrawing (and the backing store of its plot as stale). */
  @Override
  public void refresh () {
    needRefresh = true;
    if (MP != null) MP.reset(-1);
  }

// ------------------------------------------------------------
/**
 * Sets the type.
 *@param mask a mask of the types in {@link #typeList}.
 */
  public void setType (int mask) {
    // Setting the same mask again does not trigger a redraw.
    if (mask == type) return;
    type = mask;
    refresh();
  }

// ------------------------------------------------------------
/**
 * Sets the type by names, e.g. "TEXT|OSYMBOL" or "+HLINE" (see {@link Parser#mask}).
 *@param s the type names.
 */
  public void setType (String s) {
    setType(Parser.mask(typeList, s, type));
  }

// ------------------------------------------------------------
/**
 * Gets the type names.
 *@return the names, e.g. "|TEXT|OSYMBOL|".
 */
  public String getType () {
    return Parser.mask2s(typeList, type);
  }

  public void setX (double x) { this.x = x; refresh(); }
  public double getX () { return x; }
  public void setY (double y) { this.y = y; refresh(); }
  public double getY () { return y; }
  /** Sets Z (the altitude in the map views, in metres). */
  public void setZ (double z) { this.z = z; refresh(); }
  public double getZ () { return z; }
  /** Sets the width of the X band (may be negative). */
  public void setDX (double dx) { this.dx = dx; refresh(); }
  public double getDX () { return dx; }

// ------------------------------------------------------------
/**
 * Sets the text shown with the Text type.
 *@param text the text (null for none).
 */
  public void setText (String text) {
    this.text = (text == null) ? "" : text;
    refresh();
  }

  public String getText () {
    return text;
  }

// ------------------------------------------------------------
/**
 * Gives the settings of the feature as a table, as {@link MPlot#saveFeatures(String)} writes them
 * and {@link MPlot#loadFeatures(Table)} reads them back.
 *@return a table with TYPE, X, Y, Z, DX, TEXT, COLOR and ENABLE.
 */
  public Table toTable () {
    Table t = new Table();
    t.put("TYPE", getType());
    t.put("X", x);
    t.put("Y", y);
    t.put("Z", z);
    t.put("DX", dx);
    t.put("TEXT", text);
    t.put("COLOR", MColor.toString(getLine().getColor()));
    t.put("ENABLE", getEnableString());
    return t;
  }

// ------------------------------------------------------------
/**
 * Draws the feature with the graphics of its plot (nothing when the plot is not painting or the
 * feature is disabled).
 *@param mode the draw mode (see {@link nxm.sys.inc.Drawable}).
 */
  @Override
  public void draw (int mode) {
    super.draw(mode);
    if (MP == null || MP.gc == null || !isVisible()) return;
    // Copies keep the feature's own line unchanged by the solid and fill types set for drawing.
    Line solid = line.copy();
    solid.setType(Line.SOLID);
    if ((type & XBAND) != 0) {
      Line band = solid.copy();
      band.setType(Line.FILL);
      Color c = line.getColor();
      // Alpha 64 of 255 leaves the data under the band visible.
      band.setFillColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 64));
      // Five points close the band back on its first corner; it covers the whole Y range of the
      // plot, and a negative DX puts it to the left of X.
      double[] xy = { x, MP.ry1, x + dx, MP.ry1, x + dx, MP.ry2, x, MP.ry2, x, MP.ry1 };
      MP.drawLine(xy, 0, 2, 5, band);
    }
    if ((type & HLINE) != 0) MP.drawLine(new double[] { MP.rx1, y, MP.rx2, y }, 0, 2, 2, solid);
    if ((type & VLINE) != 0) MP.drawLine(new double[] { x, MP.ry1, x, MP.ry2 }, 0, 2, 2, solid);
    if ((type & (TEXT | OSYMBOL)) != 0) {
      MPoint p = new MPoint();
      // Without a point on the plot the symbol and text are skipped; bands and lines are already
      // drawn.
      if (MP.getPoint(x, y, z, p) <= 0) return;
      Graphics g = MP.gc;
      line.updateGraphics(g);
      Symbol sym = line.getSymbol();
      if ((type & OSYMBOL) != 0) {
        if (sym == null) sym = Symbol.get("CROSS", line.getSymbolSize());
        sym.draw(p.x, p.y, g);
      }
      if ((type & TEXT) != 0 && text.length() > 0) {
        // The text is moved right and up past the symbol: a symbol of size 10 gives an offset of 7
        // pixels.
        int off = (sym != null && (type & OSYMBOL) != 0) ? sym.getSize() / 2 + 2 : 2;
        g.drawString(text, p.x + off, p.y - off);
      }
    }
  }

// ------------------------------------------------------------
/**
 * Shows the menu of the feature: its type, line, enable, position and text, or delete it.
 */
  @Override
  public void configure () {
    new GMenu(MP, "Feature.cfg", configureList, 0, 0, this);
  }

// ------------------------------------------------------------
/**
 * Shows a dialog to edit the position and text of the feature.
 */
  public void dialog () {
    GDialog d = new GDialog(null, "FeatureDialog", 200, 75, "Submit,Cancel,Apply", "Apply", 0, this);
    d.addTo(MP);
    d.addWidget(new GValue(null, "X", x, -1e37, 1e37, 1, 16, this));
    d.addWidget(new GValue(null, "Y", y, -1e37, 1e37, 1, 16, this));
    d.addWidget(new GPrompt(null, "Text", text, 0, this));
    d.resize(1);
  }

// ------------------------------------------------------------
/**
 * Handles the messages of the menus and dialogs of the feature.
 *@param msg the message.
 *@return 1 if handled, else what the layer handling returns.
 */
  @Override
  public int processMessage (Message msg) {
    String s = Convert.o2s(msg.data);
    if (msg.name.equals("FEATURE.CFG")) {
      if (s.equals("TYPE>")) new GMenu(MP, "FType", typeList, type, 1024, this);
      else if (s.equals("LINE")) line.configure();
      else if (s.equals("ENABLE")) setEnable(getEnable() ^ 1);
      else if (s.equals("X")) new GValue(MP, "X", x, -1e37, 1e37, 1, 0, this);
      else if (s.equals("Y")) new GValue(MP, "Y", y, -1e37, 1e37, 1, 0, this);
      else if (s.equals("DX")) new GValue(MP, "DX", dx, -1e37, 1e37, 1, 0, this);
      else if (s.equals("TEXT")) new GPrompt(MP, "Text", text, 0, this);
      else if (s.equals("DELETE")) {
        // A highlight belongs to its layer, so it is only hidden; a plot feature is taken out of
        // the plot.
        if (owner != null) setEnable(0);
        else if (MP != null) MP.removeFeature(name);
      }
    }
    else if (msg.name.equals("FTYPE")) setType(msg.info);
    else if (msg.name.equals("X")) setX(Convert.o2d(msg.data));
    else if (msg.name.equals("Y")) setY(Convert.o2d(msg.data));
    else if (msg.name.equals("DX")) setDX(Convert.o2d(msg.data));
    else if (msg.name.equals("TEXT")) setText(s);
    else if (msg.name.equals("FEATUREDIALOG")) {
      if (msg.data instanceof Table) {
        Table t = (Table)msg.data;
        // Dialog entries may come as widgets or as plain values, so each is read through valueOf.
        if (t.containsKey("X")) setX(Convert.o2d(valueOf(t.get("X"))));
        if (t.containsKey("Y")) setY(Convert.o2d(valueOf(t.get("Y"))));
        if (t.containsKey("TEXT")) setText(Convert.o2s(valueOf(t.get("TEXT"))));
      }
    }
    else return super.processMessage(msg);
    // Every branch above handled the message.
    return 1;
  }

  /** The value of a dialog entry: a widget's value, or the entry itself. */
  private static Object valueOf (Object o) {
    return (o instanceof GWidget) ? ((GWidget)o).getValue() : o;
  }
}
