package nxm.sys.inc;

import java.awt.Graphics;

/** This interface is for an object that tells how to draw itself into a graphics context.
 * It returns its preferred width and height in order to allow it to be automatically scaled.
 */
public interface ExportsImage
  {
  /**
   * Callers scale the context from getExportWidth and getExportHeight before drawing.
   */
  public void exportTo(Graphics context);
  public int getExportWidth();
  public int getExportHeight();
  };
