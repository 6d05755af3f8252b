package nxm.sys.lib;

import nxm.sys.inc.MidasReference;
import nxm.sys.inc.PlotFile;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerKML;

/**
 * A KML file (placemarks, lines, polygons and overlays on the earth), plotted by {@link LayerKML},
 * which reads the XML from {@link #getResource()}. The file has no frames of data: its X axis is
 * the longitude and its Y axis the latitude (both in degrees), and it spans the whole earth.
 */
public class KmlFile extends BaseFile implements PlotFile {

  /** Makes a file to be named with init. */
  public KmlFile () {
    super();
  }

  /**
   * Makes a file for a name or URL (as a network link of a KML file gives it).
   *@param name the file name or URL.
   */
  public KmlFile (String name) {
    super(name);
  }

  /**
   * Makes a file for a name.
   *@param ref the command it belongs to.
   *@param name the file name.
   */
  public KmlFile (MidasReference ref, Object name) {
    super(ref, name);
  }

  @Override
  public String getMimeType () {
    return "application/vnd.google-earth.kml+xml";
  }

  /** Nothing to connect: the file is read whole by its layer. */
  @Override
  public void connect (int data) { }

  /** A KML file has no data buffer. */
  @Override
  public Data getDataBuffer (int max) {
    // Callers get no buffer to fill, since the file has no frames.
    return null;
  }

  /** A KML file has no frames to read: its layer parses it. */
  @Override
  public int read (Data d, int n) {
    // -1 tells callers that no frames were read; the layer reads the XML itself.
    return -1;
  }

  /** @return 0, a KML file is not of a numbered data type */
  @Override
  public int getType () { return 0; }
  /** @return 2, points of longitude and latitude */
  @Override
  public int getMode () { return 2; }
  @Override
  public String getFormat () { return "KML"; }
  @Override
  public double getStart () { return 0; }
  @Override
  public double getDelta () { return 1; }
  @Override
  public int getUnits () { return 0; }
  /**
   * Together with getXDelta, a file of 361 points steps 1 degree from -180 to 180. Sizes of 0 or 1
   * use a step of 360 rather than dividing by zero or a negative count.
   */
  @Override
  public double getXStart () { return -180; }
  /** @return the step that makes the file span the longitudes -180 to 180 over its size */
  @Override
  public double getXDelta () { return 360.0 / Math.max(1, getSize() - 1); }
  /** @return 0, the X axis is the longitude in degrees */
  @Override
  public int getXUnits () { return 0; }
  @Override
  public int getXFrame () { return 1; }
  /**
   * Latitude starts at the south pole, one degree a step.
   */
  @Override
  public double getYStart () { return -90; }
  @Override
  public double getYDelta () { return 1; }
  /** @return 0, the Y axis is the latitude in degrees */
  @Override
  public int getYUnits () { return 0; }
  @Override
  public int getYFrame () { return 1; }
  /** @return 0, the file carries no time axis */
  @Override
  public double getTimeAt (double x) { return 0; }

  /** @return a new {@link LayerKML} */
  @Override
  public Layer getLayer () {
    return new LayerKML();
  }
}
