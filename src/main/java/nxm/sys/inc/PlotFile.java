/*
 * Extends the block-file view of FrameFile with plot queries: a setup call, qualifier and time
 * lookups, type and mode, a layer, streaming flags, and the start, delta and units values.
 */
package nxm.sys.inc;

import nxm.sys.libg.Layer;

/** Read-only handle to plot data. An object implementing 
 *  {@code PlotFile} is intended to allow plot data in various formats.
 */

public interface PlotFile extends FrameFile
  {
  public void init(Object parent, Object name);
  public Object getQualifier(String key);
  public double getTimeAt(double x);
  abstract public boolean find(int type);
  abstract public void connect(int data);
  abstract public int getType();
  abstract public int getMode();
  abstract public String getTag();
  abstract public Layer getLayer();
  abstract public boolean isStream();
  abstract public boolean isStreaming();
  abstract public double getStart();
  abstract public double getDelta();
  abstract public int getUnits();
  /**
   * The X and Y groups repeat the start, delta and units pattern of getStart, getDelta and
   * getUnits for each axis, and each adds a frame value.
   */
  abstract public double getXStart();
  abstract public double getXDelta();
  abstract public int getXUnits();
  abstract public int getXFrame();
  abstract public double getYStart();
  abstract public double getYDelta();
  abstract public int getYUnits();
  abstract public int getYFrame();
  };
