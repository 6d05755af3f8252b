package nxm.sys.lib;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import nxm.sys.inc.MidasReference;
import nxm.sys.inc.PlotFile;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerShape;

/**
 * A shape file (.shp): points, lines or polygons in X,Y (longitude, latitude for maps), plotted by
 * {@link LayerShape}. The attributes of the shapes, one record a shape, are in the dBASE file of
 * the same name with extension .dbf ({@link #dbf}), if there is one.
 * <p>
 * The file is a 100 byte header (file code 9994 and the length in 16-bit words big-endian; version
 * 1000, the shape type and the bounding box Xmin, Ymin, Xmax, Ymax little-endian) and then records:
 * a record number and a content length (big-endian), then the content (little-endian): its shape
 * type and
 * <pre>
 *   0 Null        nothing
 *   1 Point       X, Y
 *   3 PolyLine    box (4 doubles), number of parts, number of points, the index of the first point
 *   5 Polygon       of each part, the points (X,Y doubles)
 *   8 MultiPoint  box, number of points, the points
 * </pre>
 * The types with Z (11, 13, 15, 18) or M (21, 23, 25, 28) values have the same X,Y part first and
 * are read as their plain types.
 */
public class ShapeFile extends BaseFile implements PlotFile {

  /** the file code at the start of a shape file */
  public static final int FILE_CODE = 9994;

  /** the shape type of the file: 0 null, 1 points, 3 lines, 5 polygons, 8 multipoints */
  public int shapeType;
  /** the bounding box of the shapes */
  public double x1, x2, y1, y2;
  /** the attributes of the shapes (not open if the file has no .dbf beside it) */
  public DbfFile dbf;

  /**
   * Read once by getShapes; cleared on each open.
   */
  private Shape[] shapes;

  /** One shape of the file. */
  public static class Shape {
    /** the shape type (0 null, 1 point, 3 line, 5 polygon, 8 multipoint) */
    public int shapeType;
    /** the bounding box (for a point, x1,y1 is the point) */
    public double x1, x2, y1, y2;
    /** the number of parts (lines or rings) */
    public int numParts;
    /** the index of the first point of each part */
    public int[] parts = new int[0];
    /** the number of points */
    public int numPoints;
    /** the points, X,Y a point */
    public double[] points = new double[0];
    /** the number of points of the longest part */
    public int maxPartLength;
    /** the label (an attribute of the shape) to show with it, or null */
    public String label;
    private Color color;

    /** @return the colour to draw the shape with, or null for none */
    public Color getColor () { return color; }
    /** @param c the colour to draw the shape with */
    public void setColor (Color c) { color = c; }

    @Override
    public String toString () {
      return "Shape{type=" + shapeType + ",parts=" + numParts + ",points=" + numPoints + ",box="
           + x1 + ":" + x2 + "," + y1 + ":" + y2 + "}";
    }
  }

  /** Makes a file to be named with init. */
  public ShapeFile () {
    super();
  }

  /**
   * Makes a file for a name.
   *@param ref the command it belongs to.
   *@param name the file name.
   */
  public ShapeFile (MidasReference ref, Object name) {
    super(ref, name);
  }

// ------------------------------------------------------------
/**
 * Opens the file and reads its header; opens the .dbf of the same name when there is one.
 *@return true if open.
 */
  @Override
  public boolean open () {
    super.open();
    // The header is read only on input; an output file returns as opened.
    if (!isOpen || !isInput) return isOpen;
    // A reopened file must read its shapes again.
    shapes = null;
    byte[] head = new byte[100];
    // A short file is closed before the error, so it is not left open.
    if (readFully(head, 0, 100) < 100) {
      close();
      throw new MidasException("ShapeFile: " + getName() + " is too short for a shape file");
    }
    // Only the file code and file length are big-endian.
    ByteBuffer bb = ByteBuffer.wrap(head).order(ByteOrder.BIG_ENDIAN);
    if (bb.getInt(0) != FILE_CODE) {
      close();
      throw new MidasException("ShapeFile: " + getName() + " is not a shape file (file code "
                               + bb.getInt(0) + ", not " + FILE_CODE + ")");
    }
    // Offsets: 32 shape type, 36 Xmin, 44 Ymin, 52 Xmax, 60 Ymax, as 8-byte doubles.
    bb.order(ByteOrder.LITTLE_ENDIAN);
    shapeType = plainType(bb.getInt(32));
    x1 = bb.getDouble(36);
    y1 = bb.getDouble(44);
    x2 = bb.getDouble(52);
    y2 = bb.getDouble(60);
    // E.g. roads.shp gives roads.dbf beside it.
    FileName dn = new FileName(getName().getFullName());
    dn.setExt("dbf");
    dbf = new DbfFile(M, dn.getFullName());
    // dbf is set either way, but opened only when find reports it.
    if (dbf.find(-1)) dbf.open();
    return isOpen;
  }

  @Override
  public void close () {
    // The attributes are closed with the shapes.
    if (dbf != null) dbf.close();
    super.close();
  }

  /** Reads up to n bytes, as many reads as it takes; returns the number read. */
  private int readFully (byte[] b, int off, int n) {
    int got = 0;
    while (got < n) {
      int k = read(b, off + got, n - got);
      // A read of 0 or less ends the loop, so a truncated file gives fewer bytes than asked.
      if (k <= 0) break;
      got += k;
    }
    return got;
  }

  /** The plain type of a type with Z or M values. */
  private static int plainType (int t) {
    // Z types add 10 and M types add 20 to the plain type, e.g. 15 → 5 and 28 → 8. The larger
    // offset must be tested first.
    if (t > 20) return t - 20;
    if (t > 10) return t - 10;
    return t;
  }

// ------------------------------------------------------------
/**
 * Reads the shapes (once; later calls give the same array).
 *@return the shapes, in the order of the file (and of the records of the .dbf).
 */
  public Shape[] getShapes () {
    // Later calls give the same array without reading again.
    if (shapes != null) return shapes;
    if (!isOpen) throw new MidasException("ShapeFile: " + getName() + " is not open");
    seek(100);
    // All the data past the 100-byte header is read at once. left is then reset to the bytes
    // actually read.
    int left = (int)Math.max(0, getSize() - 100);
    byte[] all = new byte[left];
    left = readFully(all, 0, left);
    ByteBuffer bb = ByteBuffer.wrap(all, 0, left);
    ArrayList<Shape> list = new ArrayList<Shape>();
    // Each record starts with an 8-byte header: number and length.
    while (bb.remaining() >= 8) {
      bb.order(ByteOrder.BIG_ENDIAN);
      bb.getInt();                                 // the record number
      // Lengths are in 16-bit words. E.g. a point's 10 words are 20 bytes: type 4 plus X,Y 16.
      int len = bb.getInt() * 2;                   // the content length in bytes
      // A content without room for its type, or running past the data, ends the list. The shapes
      // read so far are kept.
      if (len < 4 || len > bb.remaining()) break;
      int end = bb.position() + len;
      bb.order(ByteOrder.LITTLE_ENDIAN);
      list.add(readShape(bb));
      // Jumping to the record end skips the Z or M values that readShape leaves unread.
      bb.position(end);
    }
    shapes = list.toArray(new Shape[list.size()]);
    return shapes;
  }

  /** Reads the content of one record. */
  private static Shape readShape (ByteBuffer bb) {
    Shape s = new Shape();
    s.shapeType = plainType(bb.getInt());
    switch (s.shapeType) {
      case 1:
        // A point's box is the point itself.
        s.x1 = s.x2 = bb.getDouble();
        s.y1 = s.y2 = bb.getDouble();
        s.numParts = 1;
        s.parts = new int[] { 0 };
        s.numPoints = 1;
        s.points = new double[] { s.x1, s.y1 };
        s.maxPartLength = 1;
        break;
      case 3: case 5: case 8:
        s.x1 = bb.getDouble();
        s.y1 = bb.getDouble();
        s.x2 = bb.getDouble();
        s.y2 = bb.getDouble();
        // A multipoint has no part index; all its points form one part from 0.
        if (s.shapeType == 8) {
          s.numParts = 1;
          s.numPoints = bb.getInt();
          s.parts = new int[] { 0 };
        }
        else {
          s.numParts = bb.getInt();
          s.numPoints = bb.getInt();
          s.parts = new int[s.numParts];
          for (int i = 0; i < s.numParts; i++) s.parts[i] = bb.getInt();
        }
        // Two doubles per point, X then Y.
        s.points = new double[2 * s.numPoints];
        for (int i = 0; i < s.points.length; i++) s.points[i] = bb.getDouble();
        for (int j = 0; j < s.numParts; j++) {
          // A part runs to the next part's start, the last part to numPoints. E.g. parts {0,5} of
          // 12 points give 5 and 7, so maxPartLength is 7.
          int n = ((j < s.numParts - 1) ? s.parts[j + 1] : s.numPoints) - s.parts[j];
          s.maxPartLength = Math.max(s.maxPartLength, n);
        }
        break;
      default:
        // Other types become null shapes. The caller skips their bytes by the record length.
        s.shapeType = 0;
        break;
    }
    return s;
  }

  @Override
  public String listHeader () {
    return "ShapeFile   :  " + getURL() + "\n"
         + "ShapeType   :  " + shapeType + "\n"
         + "Box         :  " + x1 + " " + y1 + " " + x2 + " " + y2 + "\n"
         + "Size        :  " + getSize() + "\n";
  }

  /** Nothing to connect: the layer reads all the shapes at once. */
  @Override
  public void connect (int data) { }
  /** A shape file has no data buffer. */
  @Override
  public Data getDataBuffer (int max) { return null; }
  /** A shape file has no frames to read: see {@link #getShapes()}. */
  @Override
  public int read (Data d, int n) { return -1; }
  /** @return 0, a shape file is not of a numbered data type */
  @Override
  public int getType () { return 0; }
  /** @return 2, X,Y points */
  @Override
  public int getMode () { return 2; }
  @Override
  public String getFormat () { return "SHP"; }
  @Override
  public double getStart () { return y1; }
  @Override
  public double getDelta () { return 1; }
  @Override
  public int getUnits () { return 0; }
  @Override
  public double getXStart () { return x1; }
  @Override
  public double getXDelta () { return 1; }
  @Override
  public int getXUnits () { return 0; }
  @Override
  public int getXFrame () { return 1; }
  @Override
  public double getYStart () { return y1; }
  @Override
  public double getYDelta () { return 1; }
  @Override
  public int getYUnits () { return 0; }
  @Override
  public int getYFrame () { return 1; }
  /** @return 0, the file carries no time axis */
  @Override
  public double getTimeAt (double x) { return 0; }

  /** @return a new {@link LayerShape} */
  @Override
  public Layer getLayer () {
    return new LayerShape();
  }
}
