/*
 * Draws the shapes of a ShapeFile as a plot layer and returns the label of the shape under a
 * readout position. setFile picks a coloring mode from the table and the shape type, and getData
 * loads all shapes once and copies a DBF label column onto them. draw then projects each part to
 * pixels in chunks, filling polygons, stroking lines or marking points. Colors are assigned
 * lazily: any change to the mode, color map or selection sets needsColorUpdate, and the next draw
 * recolors every shape and rebuilds the adjusted colors. With labels on, draw and getReadOut
 * rebuild a ShapePix quadrant index whenever the view range or geographic center changes.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.ShapeFile;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

/***
 * This layer class handles ShapeFiles.
 */
public class LayerShape extends Layer {

    public static final int COLORS_MONOCHROME = 1;
    public static final int COLORS_MOD_5 = 2;
    public static final int COLORS_MOD_N = 3;
    public static final int COLORS_MIN_ADJ = 4;
    public static final int COLORS_ON_SELECT = 5;
    public static final int COLORS_DEFAULT = COLORS_MIN_ADJ;
    /**
     * The names are listed in the same order as the constants 1 to 5, so a position in this list
     * maps directly to a coloring mode.
     */
    public static final String coloringModes = "Mono,Mod5,ModN,MinAdj,OnSelect";
    public static final Color DEFAULT_BORDER_COLOR = Color.lightGray;
    public static final Color DEFAULT_POINT_COLOR = MColor.getColor(0, 75, 0);

    private Color colorBorder = DEFAULT_BORDER_COLOR;
    /**
     * Set by every change to the shapes, coloring mode, color map or selection; the next draw
     * consumes it through updateColors.
     */
    private boolean needsColorUpdate = true;

    private int coloringMode = COLORS_DEFAULT;
    private int contrast = 50;
    private int brightness = 50;
    private int alpha = 255;
    private int selectedIndex = -1;
    /**
     * One entry per shape, parallel to shapes: each shape's color with contrast, brightness and
     * alpha applied. Allocated on the first recolor and used by draw in place of the raw shape
     * color.
     */
    private Color[] adjustedColors = null;
    public float[] fbuf;
    public int dim = 2;            // number of values per point

    private ShapeFile.Shape[] shapes;
    /**
     * Scratch buffer for corner and point coordinates passed to the viewer's rwc2pix.
     */
    private double[] dtmp = new double[6];
    private ShapeFile sf;
    private Pix pix;
    private ShapePix spix;
    /**
     * Largest part length over all shapes; sizes the Pix buffer so one conversion call can hold a
     * whole part.
     */
    private int maxPixels;
    private String label;
    /**
     * Last view range and geographic center seen by draw or getReadOut; a mismatch with the plot
     * means the ShapePix index is stale.
     */
    private double xmin, ymin, xmax, ymax, lat, lon;
    /**
     * Label threshold: labels of point shapes are drawn only when the smaller view span is at or
     * below this value.
     */
    private double tlreg = 10.0;
    private int debug = 0;

    //-----------------------------------------------------------------------
    // Constructors 
    //-----------------------------------------------------------------------

    public LayerShape() {
    this(8);
    }

    public LayerShape(int map) {
    super("SHAPE");
    setColorMap(map);
    }

    protected void init(plot MP, String name, int index, Layer par) {
    super.init(MP, name, index, par);
    this.MP.setOptions("+BS");
    }
       

    //-----------------------------------------------------------------------
    // begin overrides
    //-----------------------------------------------------------------------

    public int getDefaultView() {
    return 11;
    }

 
    public boolean setFile(PlotFile file, Table tab, Args args) {
    if (tab != null) {
        label = tab.getS("LABEL");
        // A COLOR entry in the table selects monochrome; without one the default mode is used.
        coloringMode = COLORS_MONOCHROME;
        if (tab.get("COLOR") == null) {
        coloringMode = COLORS_DEFAULT;
        }
        if (label != null) {
        // The LABEL entry names the DBF column whose values become shape labels, and it is taken
        // out of the table once read.
        tab.remove("LABEL");
        } else {
        label = "";
        }
        if (tab.get("DEBUG") != null) {
        debug = tab.getL("DEBUG", -1);
        tab.remove("DEBUG");
        }
    } else {
        label = "";
        coloringMode = COLORS_DEFAULT;
    }
    // The cast below needs a ShapeFile; any other PlotFile type throws ClassCastException.
    super.setFile(file);
    sf = (ShapeFile)file;
    // Point shapes (type 1) are drawn as small crosses in a dark green, or red in monochrome, and
    // default to ModN so each point gets a color from the cycle.
    if (sf.shapeType == 1) {
        line.setRadius(3);
        line.setSymbol("CROSS");
        line.getSymbol().setSize(4);
        line.setType(33);
        line.setColor(DEFAULT_POINT_COLOR);
        if (coloringMode == COLORS_MONOCHROME) {
        line.setColor(Color.RED);
        }
        if (coloringMode == COLORS_DEFAULT) {
        coloringMode = COLORS_MOD_N;
        }
    } else if (sf.shapeType == 3) {
        // default coloring mode for lines should be unique
        if (coloringMode == LayerShape.COLORS_DEFAULT) {
        coloringMode = LayerShape.COLORS_MOD_N;
        }
    }
    // Resetting the cached range and center makes the next draw with labels see a change and build
    // a new ShapePix.
    xmin = ymin = xmax = ymax = 0.0;
    lat = lon = -1.0;
    needsColorUpdate = true;
    return true;
    }
    

    public int getData(int n) {
        // Loads at most once: ndata > 0 means the shapes are already read, and a closed or missing
        // file yields 0.
        if (pf == null || !pf.isOpen() || ndata > 0) return 0;
        shapes = sf.getShapes();
        ndata = shapes.length;
        for (int i = 0; i < ndata; i++) {
            if (shapes[i].maxPartLength > maxPixels)
                maxPixels = shapes[i].maxPartLength;
        }
        pix = new Pix(maxPixels, 0);

        // Transfer LABEL field
        if (label.length() > 0) {
            // Label values are copied only when the DBF column has one entry per shape; on a
            // mismatch or a missing column the label is cleared, which turns off label drawing and
            // readout.
            String[] field = sf.dbf.getElementArray(label);
            if (field != null) {
                if (field.length != ndata) {
                    sf.M.warning("Number of DBF fields "+field.length+
                                 " does not match shapes "+ ndata);
                    label = "";
                } else {
                    for (int i = 0; i < ndata; i++)
                        shapes[i].label = field[i];
                }
            } else {
                sf.M.warning("Could not find label field: " + label);
                label = "";
            }
        }
        needsColorUpdate = true;
        return 1;
    }

    /**
     * Shapes are read in getData; nothing to process here.
     */
    public void process() {
    }

    public void findRange() {
    x1 = sf.x1;
    x2 = sf.x2;
    y1 = sf.y1;
    y2 = sf.y2;
    }

    public void draw(int mode) {
    super.draw(mode);
    if (MP.gc == null) return;

        // Did colormap change?
    if (needsColorUpdate) updateColors();
    
    boolean checkPolys = false;
    // Works on a copy because the line type and colors are changed per shape below; the layer's
    // own line keeps its settings.
    Line line = this.line.copy();
    // Starts at colors[1] and keeps the last assigned color for any later shape whose own color is
    // null.
    Color color = colors[1];
                
    if (ndata <= 0) return;

    // See if we need to rebuild the ShapePix object
    if (label.length() > 0) {
        // Geographic view 13 also depends on the globe center, so a change in lat/lon invalidates
        // the pixel index just like a change in range does.
        if (MP.view == 13 &&
        (lat != MP.viewGeo.lat || lon != MP.viewGeo.lon)) {
        lat = MP.viewGeo.lat;
        lon = MP.viewGeo.lon;
        checkPolys = true;
        }
        if (xmin != MP.rx1 || xmax != MP.rx2 ||
        ymin != MP.ry1 || ymax != MP.ry2) {
        xmin = MP.rx1;
        xmax = MP.rx2;
        ymin = MP.ry1;
        ymax = MP.ry2;
        checkPolys = true;
        }
        if (checkPolys) {
        if (debug > 0)
            System.out.println("Creating new ShapePix, must recalc polys");
        // Bounds are collected again for every shape in the loop below and added to this fresh
        // index.
        spix = new ShapePix(MP.ix1, MP.iy1, MP.ix2, MP.iy2, ndata, debug);
        }
    }

        for (int n = 0; n < ndata && !MP.cancel; n++) {
        ShapeFile.Shape s = shapes[n];
        if (s.shapeType == 1) {
            MP.gc.setColor(getColor());
            if (MP.is2D) {
                int x = MP.getix(s.x1);
                int y = MP.getiy(s.y1);
                line.getSymbol().draw(x, y, MP.gc);
                if (label.length() > 0 && s.label != null &&
                Math.min(MP.rx2-MP.rx1, MP.ry2-MP.ry1) <= tlreg) {
                int ls = line.getRadius();
                MP.gc.drawString(s.label, x+2+ls, y+ls);
                }
            }
            // In views 13 and 9 the point goes through the viewer projection; the label threshold
            // there is 50 times stricter, e.g. tlreg 10 needs a span of 0.2 or less.
            if (MP.view == 13 ||
            MP.view == 9)  {
            dtmp[0] = s.x1;
            dtmp[1] = s.y1;
            MP.viewer.rwc2pix(dtmp, 0, 3, 1, pix);
                line.getSymbol().draw(pix.x[0], pix.y[0], MP.gc);
                if (label.length() > 0 && s.label != null &&
                50.*Math.min(MP.rx2-MP.rx1, MP.ry2-MP.ry1) <= tlreg) {
                    int ls = line.getRadius();
                    MP.gc.drawString(s.label, pix.x[0]+2+ls, pix.y[0]+ls);
                }
            }
        } else if (s.shapeType != 0) {
        // Collects the pixel bounds of every part of this shape, read by ShapePix.addPoly as x1,
        // y1, x2, y2.
        int[] b = {0, 0, 0, 0};
        for (int j = 0, ix, np, off; j < s.numParts; j++) {
            ix = s.parts[j];
            // A part runs from its start index to the next part's start, or to numPoints for the
            // last part; e.g. parts {0,5,12} with 20 points give lengths 5, 7 and 8.
            np = (j < s.numParts - 1) ? s.parts[j+1] - ix : s.numPoints - ix;
            // is part in view? If not, continue
            if (MP.is2D) {
            // Uses the whole shape's bounding box, so in 2D every part of a shape is kept or
            // skipped together.
            if (s.x1 >= MP.rx2 || s.y1  >= MP.ry2 ||
                s.x2 <= MP.rx1 || s.y2 <= MP.ry1) continue;
            } else if (MP.view == 13 ||
                   MP.view == 9)  {
            dtmp[0] = s.x1;
            dtmp[1] = s.y1;
            dtmp[2] = s.x2;
            dtmp[3] = s.y2;
            // did any pix values get set? If not, continue
            int nt = MP.viewer.rwc2pix(dtmp, 0, dim, 2, MP.tpix);
            // If not visible, check again with the other diagonal
            if (nt == 0 && dim == 2) {
                dtmp[0] = s.x1;
                dtmp[1] = s.y2;
                dtmp[2] = s.x2;
                dtmp[3] = s.y1;
                nt = MP.viewer.rwc2pix(dtmp, 0, dim, 2, MP.tpix);
            }
            if (nt == 0) continue;
            }
            // adjustedColors is indexed by shape number and holds the color with contrast,
            // brightness and alpha applied.
            if (s.getColor() != null)
            color = adjustedColors[n];
            // Polygons (type 5) are outlined in the border color and, unless transparent, filled
            // with the shape color through line type 9; other shapes are stroked in the shape
            // color.
            if (s.shapeType == 5) {
            line.setType(1);
            line.setColor(colorBorder);
            if (color != null && alpha != 0) {
                line.setType(9);
                line.setFillColor(color);
            }
            } else {
            line.setType(1);
            line.setColor(color);
            }
            // Converts a point index into a float offset: point 5 with dim 2 starts at
            // s.points[10].
            ix *= dim;
            while (np > 0) {
            // The viewer may convert fewer than np points per call; pix.off tells how many were
            // consumed, so the loop advances ix and np by that amount until the part is done.
            off = MP.viewer.rwc2pix(s.points, ix, dim, np, pix);
            b = pix.getXYMinMax(b, off);
            // With xvy set the axes are swapped by passing y as x.
            if (MP.xvy) {
                MP.drawPixels(pix.y, pix.x, off, line);
            } else {
                MP.drawPixels(pix.x, pix.y, off, line);
            }
            np -= pix.off;
            ix += dim*pix.off;
            }
        }
        // Only done on the draw that built a new index, so each shape's bounds are added exactly
        // once.
        if (checkPolys) {
            if (spix.addPoly(b, n)) {
            if (debug > 0)
            System.out.println("Added: " + s.label);
            }
        }
        }
    }
    }


    private void updateAdjustedColors() {
    // Before shapes are loaded or the array is allocated, nothing can be adjusted, so the update
    // is postponed to the next recolor.
    if (shapes == null || adjustedColors == null) {
        needsColorUpdate = true;
        return;
    }
    for (int n = 0; n < shapes.length; n++) {
        int rgb = shapes[n].getColor().getRGB();
        // The last argument and the rgb layout follow MColor.adjustColor; the result keeps its
        // alpha because Color is built with hasalpha true.
        rgb = MColor.adjustColor(rgb, contrast, brightness, alpha, false);
        adjustedColors[n] = new Color(rgb, true);
    }
    }


    public double getTLReg() { return tlreg; }
    public void setTLReg(double theta) { tlreg = theta; }

    /**
     * Used to return the Readout String.
     */
    public String getReadOut(Position p) {
    boolean checkPolys = false;
    // Returns null until labels were loaded and a draw built the ShapePix index.
    if (label.length() == 0 || spix == null || ndata <= 0) return null;

    if (MP.view == 13 &&
        (lat != MP.viewGeo.lat || lon != MP.viewGeo.lon)) {
        lat = MP.viewGeo.lat;
        lon = MP.viewGeo.lon;
        checkPolys = true;
    }
    if (xmin != MP.rx1 || xmax != MP.rx2 ||
        ymin != MP.ry1 || ymax != MP.ry2) {
        xmin = MP.rx1;
        xmax = MP.rx2;
        ymin = MP.ry1;
        ymax = MP.ry2;
        checkPolys = true;
    }
    if (checkPolys) {
        if (debug > 0) System.out.println("getReadOut: Creating new ShapePix,"+
                           " must recalc polys");
        // The index is rebuilt here without drawing, by projecting each non-point shape and
        // collecting its pixel bounds just as draw does.
        spix = new ShapePix(MP.ix1, MP.iy1, MP.ix2, MP.iy2, ndata, debug);
        for (int n = 0; n < ndata; n++) {
        ShapeFile.Shape s = shapes[n];
        if (s.shapeType == 1 || 
            s.shapeType == 0) continue;
        int[] b = {0, 0, 0, 0};
        for (int j = 0, ix, np; j < s.numParts; j++) {
            ix = s.parts[j];
            np = (j < s.numParts - 1) ? s.parts[j+1] - ix : s.numPoints - ix;
            // is part in view? If not, continue
            if (MP.is2D) {
            if (s.x1 >= MP.rx2 || s.y1  >= MP.ry2 ||
                s.x2 <= MP.rx1 || s.y2 <= MP.ry1) continue;
            } else if (MP.view == 13 ||
                       MP.view == 9)  {
            dtmp[0] = s.x1;
            dtmp[1] = s.y2;
            dtmp[2] = s.x2;
            dtmp[3] = s.y1;
            // did any pix values get set? If not, continue
            int nt = MP.viewer.rwc2pix(dtmp, 0, dim, 2, MP.tpix);
            // If not visible, check again
            if (nt == 0 && dim == 2) {
                dtmp[0] = s.x1;
                dtmp[1] = s.y2;
                dtmp[2] = s.x2;
                dtmp[3] = s.y1;
                nt = MP.viewer.rwc2pix(dtmp, 0, dim, 2, MP.tpix);
            }
            if (nt == 0) continue;
            }
            ix *= dim;
            while (np > 0) {
            int off = MP.viewer.rwc2pix(s.points, ix, dim, np, pix);
            b = pix.getXYMinMax(b, off);
            np -= pix.off;
            ix += dim*pix.off;
            }
        }
        if (spix.addPoly(b, n)) {
            if (debug > 0) System.out.println("Added: " + s.label);
        }
        }
    }
    // In geographic view 13 the readout point is given by lon/lat; in other views by x/y.
    if (MP.view == 13)  {
        dtmp[0] = p.lon;
        dtmp[1] = p.lat;
    } else {
        dtmp[0] = p.x;
        dtmp[1] = p.y;
    }
    MPoint mp = new MPoint();
    MP.viewer.rwc2pix(dtmp, mp);
    if (debug > 2) {
        System.out.println("GetReadOut Point  [ " + p + " ] = [" +
                   mp.x +"," + mp.y +"]");
    }
    // Shapes are tested in order and the first part whose projected polygon contains the pixel
    // wins, so for overlaps the lowest index is returned.
    for (int n = 0; n < shapes.length; n++) {
        ShapeFile.Shape s = shapes[n];
        if (debug > 2) System.out.println("checking : " + s.label);

        for (int j = 0, ix, off, np; j < s.numParts; j++) {
        ix = s.parts[j];
        np = (j < s.numParts - 1) ? s.parts[j+1] - ix : s.numPoints - ix;
        // Direct Test.
        ix *= dim;
        off = MP.viewer.rwc2pix(s.points, ix, dim, np, pix);
        if ((new Polygon(pix.x, pix.y, off)).contains(mp.x, mp.y))
            return s.label;
        }
    }
    return null;
    }

    private void updateColors() {
        int i, j;
        // Leaves needsColorUpdate set when there are no shapes or the layer is fully transparent,
        // so the recolor happens on a later draw.
        if (shapes == null || !needsColorUpdate || alpha == 0) return;
        switch (coloringMode) {
            case COLORS_MONOCHROME:
                for (i = 0; i < shapes.length; i++)
                    shapes[i].setColor(colors[1]);
                break;
            case COLORS_MOD_5:
                for (i = 0; i < shapes.length; i++)
                    shapes[i].setColor(colors[1 + (i % 5)]);
                break;
            case COLORS_MOD_N:
                // Cycles through every color after index 0: with 8 colors j is 7 and shape 9 gets
                // colors[1 + 9 % 7] = colors[3].
                j = colors.length - 1;
                for (i = 0; i < shapes.length; i++)
                    shapes[i].setColor(colors[1 + (i % j)]);
                break;
            case COLORS_MIN_ADJ:
                updateAdjColors();
                break;
            case COLORS_ON_SELECT:
                // All shapes get colors[0] and only a selected index within range gets colors[1];
                // -1 leaves none highlighted.
                for (i = 0; i < shapes.length; i++)
                    shapes[i].setColor(colors[0]);
                if (selectedIndex >= 0 && selectedIndex < shapes.length)
                    shapes[selectedIndex].setColor(colors[1]);
                break;
            default:
                Shell.warning("LayerShape: Unknown coloring mode given (" +
                          coloringMode + "), using default.");
                // Falls back to the default mode and recolors once through the recursive call,
                // which still sees needsColorUpdate set.
                coloringMode = LayerShape.COLORS_DEFAULT;
                updateColors();
                break;
        }
        if (adjustedColors == null) 
            adjustedColors = new Color[shapes.length];
        updateAdjustedColors();
        needsColorUpdate = false;
    }

    /**
     * Colors shapes so that shapes sharing a vertex get different colors where the map allows it.
     */
    private void updateAdjColors() {
        double mult = 10.;
        int i, j = 0;
        // Every color is cleared first; null marks a shape still to be colored in colorAdj.
        for (i = 0; i < shapes.length; i++)
            shapes[i].setColor(null);
        Map<Point, ArrayList<Object>> hm =
                            new HashMap<Point, ArrayList<Object>>();
        ArrayList<Object>[] adjList = (ArrayList<Object>[]) new ArrayList[shapes.length];
        for (i = 0; i < shapes.length; i++) {
            // Steps through the points two floats at a time, taking each even offset as x and the
            // next as y.
            for (j = 0; shapes[i].points != null &&
                 j < shapes[i].points.length; j+=2) {
                // Snaps vertices to a grid of 0.1 units by scaling by 10 and truncating, so
                // (12.34, 5.67) becomes cell (123, 56) and near-equal vertices match.
                int px = (int)(mult*shapes[i].points[j+0]);
                int py = (int)(mult*shapes[i].points[j+1]);
                Point pnt = new Point(px, py);
                ArrayList<Object> items = hm.get(pnt);
                Integer o = new Integer(i);
                if (items == null) {
                    items = new ArrayList<Object>();
                    hm.put(pnt, items);
                } else {
                    // A cell already seen means shape i touches every shape listed there; since
                    // shapes are scanned in order, adjList[i] only ever holds lower indices, and i
                    // itself is skipped.
                    if (adjList[i] == null)
                        adjList[i] = new ArrayList<Object>();
                    ListIterator<Object> it = items.listIterator();
                    while (it.hasNext()) {
                        Object oit = it.next();
                        if (!oit.equals(o) && !adjList[i].contains(oit))
                            adjList[i].add(oit);
                    }
                }
                items.add(o);
            }
        }
        // Colors from the highest index down; colorAdj recurses into uncolored neighbors, so most
        // lower shapes are already colored when the loop reaches them.
        for (i = shapes.length-1; i >= 0 ; i--) {
            if (shapes[i].getColor() == null)
                colorAdj(adjList, i, null);
        }
    }

    /**
     * Tries colors 1 onward and picks the first that differs from prevColor and from each
     * neighbor; uncolored neighbors are colored recursively with the candidate passed as the color
     * they must avoid. Colors are compared by reference. If no color fits, the last color of the
     * map is used and false is returned.
     */
    private boolean colorAdj(ArrayList<Object>[] adjList, int n,Color prevColor) {
        for (int i = 1; i < colors.length; i++) {
            if (colors[i] == prevColor) continue;
            boolean ok = true;
            if (adjList[n] != null) {
                for (int j = 0; j < adjList[n].size() && ok; j++) {
                    int k = ((Integer)adjList[n].get(j)).intValue();
                    if (shapes[k].getColor() == null)
                        ok = colorAdj(adjList, k, colors[i]);
                    else
                        ok = (shapes[k].getColor() != colors[i]);
                }
            }
            if (ok) {
                shapes[n].setColor(colors[i]);
                return true;
            }
        }
        shapes[n].setColor(colors[colors.length - 1]);
        return false;
    }


    //-----------------------------------------------------------------------
    // Class methods
    //-----------------------------------------------------------------------

    /** 
     * Explicitly sets the coloringmode.
     * @param mode to set coloring mode to.
     */
    public void setColoringMode(int mode) {
        if (coloringMode != mode) {
            coloringMode = mode;
            needsColorUpdate = true;
            refresh();
        }
    }


    /** 
     * Set the coloring mode by name.
     * @param mode to set coloring mode to.
     */
    public void setColoringMode(String mode) {
    int m = LayerShape.COLORS_DEFAULT;
    // Any name beginning with DEF, in any case, selects the default mode without a lookup.
    if (!mode.toUpperCase().startsWith("DEF"))
        m = Parser.find(coloringModes, mode, m);
    // A lookup result of zero or less is treated as unknown and replaced by the default after two
    // warnings.
    if (m <= 0) {
        Shell.warning("LayerShape: Unknown coloring mode ("+mode+
                  "), using default.");
        Shell.warning("LayerShape: Valid coloring modes are "+
                  coloringModes+".");
        m = LayerShape.COLORS_DEFAULT;
    }
    setColoringMode(m);
    }


    /**
     * Gets the current coloring mode.
     */
    public int getColoringMode() {
        return coloringMode;
    }


    /**
     * Sets the current colormap. Overrides setColormap in Layer class
     * just to set "needsColorUpdate".
     */
    public void setColorMap(Color[] map) {
    super.setColorMap(map);
    needsColorUpdate = true;
    refresh();
    }



    //-----------------------------------------------------------------------
    // begin Color Methods
    //-----------------------------------------------------------------------

    /**
     * Sets the point and border colors from a Table using the keys
     * POINT and BORDER.
     * @param map table of color values. 
     */
    public void setColorTable(Table map) {
    Table.Iterator ti = map.iterator();
    // Each key is handled separately, so a bad value only warns and the remaining keys are still
    // applied.
    while (ti.getNext()) {
        String key = ti.getKey();
        Object val = ti.getValue();
        try {
        if (key.equals("POINT")) {
            line.setColor(MColor.getColor(val));
        } else if (key.equals("BORDER")) {
            colorBorder = MColor.getColor(val);
        } else {
            Shell.warning(" "+this+" setColorTable: Invalid color key "+key);
        }
        // Runs after every key, even an unknown one, so the plot redraws once per entry.
        refresh();
        } catch(Exception e) {
        Shell.warning("Could not convert "+val+" to a color");
        }
    }
    }


    public Table getColorTable() {
    return getColorTable(false);
    }


    public Table getColorTable(boolean asColors) {
    Table ct = new Table();
    // asColors returns Color objects; otherwise the colors are stored as strings from
    // MColor.toString.
    if (asColors) {
        ct.put("POINT", getColor());
        ct.put("BORDER", colorBorder);
    } else {
        ct.put("POINT", MColor.toString(getColor()));
        ct.put("BORDER", MColor.toString(colorBorder));
    }
    return ct;
    }


    /**
     * Sets the current contrast level (0 to 100).
     */
    public void setContrast(int c) {
    if (c != contrast) {
        // The change test runs on the raw value, so a request of 150 when contrast is 100 still
        // recomputes with the clamped 100.
        contrast = Math.max(0, Math.min(100, c));
        updateAdjustedColors();
        refresh();
    }
    }


    /**
     * Returns the current contrast level.
     */
    public float getContrast() {
    return (float) contrast;
    }


    /**
     * Sets the current brightness.
     */
    public void setBrightness(int b) {
    if (b != brightness) {
        brightness = Math.max(0, Math.min(100, b));
        updateAdjustedColors();
        refresh();
    }
    }


    /**
     * Returns the current brightness
     */
    public float getBrightness() {
    return (float) brightness;
    }


    /**
     * Sets the opaqueness percentage.
     */
    public void setOpaqueness(int o) {
    setAlpha(MColor.pct2alpha(o));
    }


    /**
     * Gets the opaqueness percentage.
     */
    public int getOpaqueness() {
    return MColor.alpha2pct(alpha);
    }


    /**
     * Sets the opacity value: valid values, 0 to 255.
     */
    public void setAlpha(int a) {
    if (a != alpha) {
        // Clamped to 0..255; at 0 updateColors skips recoloring and draw stops filling polygons.
        alpha = Math.max(0, Math.min(255, a));
        updateAdjustedColors();
        refresh();
    }
    }


    /**
     * Gets the opacity alpha value (0 to 255)
     */
    public int getAlpha() {
    return alpha; 
    }


    // Selected item methods

    /**
     * Explicitly set selected index of shape. -1 == none selected.
     */
    public void setSelectedIndex(int index) {
    if (selectedIndex != index) {
        selectedIndex = index;
        // Only the OnSelect mode uses the selection, but any change forces a full recolor.
        needsColorUpdate = true;
        refresh();
    }
    }

    public int getSelectedIndex() { return selectedIndex; }

    /** 
     * find which shape it is and set the index to it
     * 'ignoreCase' string compare.
     */
    public void setSelectedValue(String s) {
    setSelectedValue(label, s, true);
    }

    /** 
     * find which shape it is and set the index to it,
     * optionally with an 'ignoreCase' string compare.
     */
    public void setSelectedValue(String l, String s, boolean ignoreCase) {
    String[] field;
    int si = -1;
    if (l.length() <= 0) {
            sf.M.warning("Can not select value '" + s +
                         "', no tag/label specified.");
    } else {
            field = sf.dbf.getElementArray(l);
            if (field != null) {
            if (field.length != ndata) {
                sf.M.warning("Number of DBF fields "+field.length+
                     " does not match shapes "+ ndata);
            } else {
                // Returns the first matching shape; a case-insensitive match is accepted only when
                // ignoreCase is set.
                for (int i = 0; i < ndata && si == -1; i++) {
                    if (field[i].equals(s) ||
                    (ignoreCase && field[i].equalsIgnoreCase(s))) si = i;
                }
            }
            } else {
            sf.M.warning("Could not find label field: " + l);
            }
    }
    // Applied even when no match was found, so a failed lookup clears the selection with -1.
    setSelectedIndex(si);
    }


    //------------------------------------------------------------------
    // Local polygon collision detection 
    //------------------------------------------------------------------
    private static class ShapePix {

        /**
         * Splits the plot's pixel area into four equal quadrants and records which polygons
         * overlap each.
         */
        int npoly, xmin, xmax, ymin, ymax;
        /**
         * Each row has npoly + 1 slots, enough for every polygon once; v[k][0] starts at 1, so the
         * row holds v[k][0] - 1 indices.
         */
        int[][] v; // v[k][0] = next free slot, v[k][1...] = poly indices
        Rectangle[] r;
        private int debug = 0;

        public ShapePix(int x1, int y1, int x2, int y2, int npolys, int debug) {
            this.debug = debug;
            int x = x2 - x1 + 1;
            int y = y2 - y1 + 1; 
            xmin = x1;
            xmax = x2;
            ymin = y1;
            ymax = y2;
            npoly = npolys;
            
            v = new int[4][npoly + 1];
            r = new Rectangle[4];
            // Quadrants are half the width and height: for 0..799 by 0..599 they are 400x300
            // rectangles at (0,0), (400,0), (0,300) and (400,300).
            int xx = x/2;
            int yy = y/2;
            x1 = xmin;
            y1 = ymin;
            for (int i = 0, k = 0; i < 2; i++) {
                x1 = xmin;
                for (int j = 0; j < 2 && k < r.length && k < v.length; j++, k++) {
                    r[k] = new Rectangle(x1, y1, xx, yy);
                    if (this.debug > 0)
                        System.out.println("Creating rectangle: " + k +
                             " = [ " + x1 + "," + y1 + "] " +
                             "width = " + xx + ", height = " + yy);
                    v[k][0] = 1;
                    x1 += xx;
                }
                y1 += yy;
            }
        }

        public boolean addPoly(int[] b, int n) {
            int x1 = b[0];
            int y1 = b[1];
            int x2 = b[2];
            int y2 = b[3];

            boolean added = false;
            // Width and height include both end pixels: b = {10,20,50,40} gives a 41x21 rectangle
            // at (10,20).
            int y = Math.abs(y2 - y1 + 1);
            int x = Math.abs(x2 - x1 + 1); 
            Rectangle t = new Rectangle(x1, y1, x, y);
            if (debug > 0)
                System.out.println("poly "+n+
                           " x1 = "+x1 + ", y1 = " + y1+", x2 = " + x2  +", " +
                           "y2 = " + y2);

            // A polygon spanning several quadrants is recorded in each of them; the result is true
            // if it touched any.
            for (int k = 0; k < 4 && k < v.length && k < r.length; k++) {
                if (t.intersects(r[k])) {
                    v[k][v[k][0]] = n;
                    v[k][0]++;
                    if (debug > 0)
                        System.out.println("adding poly " + n + " to " + k  +
                                   ", total = " + v[k][0] + " max = " + npoly);
                    added = true;
                }
            }
            return added;
        }

        public int[] getIndexArray(int x, int y) {
            if (x >= xmin && x <= xmax && y >= ymin && y <= ymax) {
                for (int k = 0; k < 4 && k < r.length && k < v.length; k++) {
                    // Returns the whole row of the first quadrant containing the point; callers
                    // read v[k][0] - 1 indices from slot 1 on.
                    if (r[k].contains(x, y)) return v[k];
                }
            }
            return null;
        }
        
        public void setDebug(int d) { debug = d; }
    }

}
