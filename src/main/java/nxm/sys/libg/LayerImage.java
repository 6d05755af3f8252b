package nxm.sys.libg;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.ImageFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;
import nxm.sys.prim.plot;

/**
 * A layer that shows a picture (GIF, PNG, JPEG ... an {@link ImageFile}) in a plot. The picture
 * covers the area its file gives: column i at X = XStart + i*XDelta, row j at Y = YStart +
 * j*YDelta (by default 0..1 across, with the rows running down from 0 to -1). In the map views
 * the area is in longitude and latitude, so a picture with the right start and delta values lies
 * over a map.
 * <p>
 * A picture has no data to read: the layer reads it once when its file is set, and tells the
 * plot (through its image flag) to scale to it.
 */
public class LayerImage extends Layer {

  private BufferedImage image;
  private int width, height;

// ------------------------------------------------------------
/**
 * Creates an image layer with no picture yet.
 */
  public LayerImage () {
    super("IMAGE");
  }

  /** Tells the plot to scale to the picture, which never comes as data. */
  @Override
  protected void init (plot p, String lname, int index, Layer prev) {
    super.init(p, lname, index, prev);
    p.setImageFlag(true);
  }

// ------------------------------------------------------------
/**
 * Sets the file and reads its picture.
 *@param pf the file (an open ImageFile).
 *@param t the layer settings (not used).
 *@param args the command arguments (not used).
 *@return true if the picture was read.
 */
  @Override
  public boolean setFile (PlotFile pf, Table t, Args args) {
    setFile(pf);
    if (!(pf instanceof ImageFile)) throw new MidasException("LayerImage: " + pf + " is not an image file");
    setImage(((ImageFile)pf).readImage());
    setXAxis(pf.getXStart(), pf.getXDelta());
    setYAxis(pf.getYStart(), pf.getYDelta());
    setFrame(width);
    setSize(height);
    needRefresh = true;
    // Returns false when the file gives no picture; the layer is then blank.
    return image != null;
  }

  /** Keeps a picture and its size. */
  private void setImage (BufferedImage img) {
    image = img;
    width = (img == null) ? 0 : img.getWidth();
    height = (img == null) ? 0 : img.getHeight();
    isBlank = (img == null);
  }

// ------------------------------------------------------------
/**
 * Gets the picture.
 *@return the picture as read (null if none).
 */
  public BufferedImage getImage () {
    return image;
  }

// ------------------------------------------------------------
/**
 * Finds the area covered by the picture: each pixel is a cell of XDelta by YDelta around its
 * position.
 */
  @Override
  public void findRange () {
    if (image == null) {
      super.findRange();
      return;
    }
    // Pixels are cells centred on their positions: XStart 0, XDelta 0.01, width 100 spans -0.005
    // to 0.995. Taking min and max makes negative deltas work too.
    double xa = xstart - xdelta / 2, xb = xstart + (width - 0.5) * xdelta;
    double ya = ystart - ydelta / 2, yb = ystart + (height - 0.5) * ydelta;
    x1 = Math.min(xa, xb);
    x2 = Math.max(xa, xb);
    y1 = Math.min(ya, yb);
    y2 = Math.max(ya, yb);
    z1 = 0;
    z2 = 1;
    a1 = y1;
    a2 = y2;
  }

  @Override
  public void findFullRange () {
    // The full range is the picture area found by findRange.
    fx1 = x1;
    fx2 = x2;
    fy1 = y1;
    fy2 = y2;
    fz1 = z1;
    fz2 = z2;
  }

// ------------------------------------------------------------
/**
 * Draws the picture over its area.
 *@param mode the draw mode (see {@link nxm.sys.inc.Drawable}).
 */
  @Override
  public void draw (int mode) {
    super.draw(mode);
    if (image == null || MP == null || MP.gc == null) return;
    BufferedImage img = image;
    // The plot draws row 0 at the north and column 0 at the west, so a picture whose rows run
    // up (YDelta > 0) or columns run left (XDelta < 0) is mirrored first.
    if (ydelta > 0 || xdelta < 0) {
      AffineTransform at = new AffineTransform();
      at.scale(xdelta < 0 ? -1 : 1, ydelta > 0 ? -1 : 1);
      // The translate applies before the scale, so x becomes width - x, keeping the mirrored
      // picture inside 0..width. Nearest neighbour leaves pixel colours unchanged.
      at.translate(xdelta < 0 ? -width : 0, ydelta > 0 ? -height : 0);
      img = new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(image, null);
    }
    // The range is worked out again so it follows the current start and delta.
    findRange();
    // The arguments are north, south, east, west, the same order as in LayerMap.drawImage.
    MP.drawImage(img, y2, y1, x2, x1);
  }

// ------------------------------------------------------------
/**
 * Gives the colour of the pixel under a position.
 *@param pos the position.
 *@return the layer name and the pixel colour as hex RGB, or null outside the picture.
 */
  @Override
  public String getReadOut (Position pos) {
    // A zero delta would divide by zero below.
    if (image == null || xdelta == 0 || ydelta == 0) return null;
    // Rounds to the nearest pixel centre: XStart 0, XDelta 0.01, X 0.014 gives column 1.
    int i = (int)Math.round((pos.x - xstart) / xdelta);
    int j = (int)Math.round((pos.y - ystart) / ydelta);
    if (i < 0 || i >= width || j < 0 || j >= height) return null;
    // The alpha byte is masked off to give six hex digits.
    return name + " (rgb=" + String.format("%06X", image.getRGB(i, j) & 0xFFFFFF) + ")";
  }
}
