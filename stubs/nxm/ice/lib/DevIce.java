package nxm.ice.lib;

import nxm.sys.lib.MidasException;

/**
 * Stands in for the driver of the ICE acquisition card, which can't be had here: there is no card
 * on this machine. It keeps only what its callers use, the card's DMA map; every call that would
 * reach the card throws a MidasException that says so.
 */
public class DevIce {

  /** The device config the card was named by, e.g. "ICEPIC,DEVNO=0". */
  protected String config;

  public DevIce(String config) {
    this.config = config;
  }

  /** The error for a call that needs the card. */
  protected MidasException absent(String what) {
    return new MidasException("No ICE card here (stand-in for "+config+"): cannot "+what);
  }

  /** A mapping of card or RAM memory into this process. */
  public class DmaMap {
    /** How the memory is mapped (2: physical RAM). */
    public int mode;
    /** Length of the mapped memory in bytes. */
    public long bytes;
    /** Physical address of the memory. */
    public long paddr;
    /** The device the memory belongs to. */
    public DevIce dev;
    /** The device name, null for the device's own memory. */
    public String devn;

    public void setPaged(boolean paged) { throw absent("page a DMA map"); }
    public long getVirtualAddress(long offset, int bytes) { throw absent("map memory"); }
    public void close(int flags) { throw absent("unmap memory"); }
  }
}
