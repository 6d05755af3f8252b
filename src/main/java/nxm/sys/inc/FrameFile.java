package nxm.sys.inc;

import nxm.sys.lib.Data;
import nxm.sys.lib.FileName;

/** This is for an abstract, generic view on a block formatted data file. */
interface FrameFile
  {
  public String   getURL();
  public FileName getName();
  public double   getSize();
  /**
   * The rwa argument selects the access mode for opening.
   */
  public boolean  open(int rwa);
  public boolean  isOpen();
  public void     close();
  public String   getFormat();
  /**
   * The buffer holds at most maxX elements and is passed to read.
   */
  public Data     getDataBuffer(int maxX);                                    // used to allocate temp buffer for reads
  public int      read(Data in, int inpos);                                   // used for reading data
  /**
   * seek(double) moves the position; seek() with no argument reports it. Offsets are doubles so
   * large files are not limited to the int range.
   */
  public int      seek(double offset);
  public double   seek();
  public double   avail();
  };
