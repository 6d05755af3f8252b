package nxm.ice.lib;

import nxm.sys.lib.Args;
import nxm.sys.lib.Midas;

/**
 * Stands in for the ICE acquisition card as a shell device, which can't be had here: there is no
 * card on this machine. A device's config is the name it was asked for (there is no card table to
 * look it up in); opening the card, reading its keys or mapping its memory throws a MidasException
 * that says there is no card.
 */
public class MDevIce extends DevIce {

  protected Midas M;

  public MDevIce(Midas M, String config) {
    super(config);
    this.M = M;
  }

  /** The device config of the card named alias (e.g. "PIC1AUTO"): here the name itself. */
  public static String getConfig(Args args, String alias) {
    return alias;
  }

  public int open() { throw absent("open the card"); }

  /** Nothing is ever open, so there is nothing to close. */
  public int close() { return 0; }

  public int getKeyL(int node, int key) { throw absent("read key "+key); }

  public long phys2long(int paddr) { throw absent("read a physical address"); }

  public DmaMap getMap() { throw absent("map memory"); }
}
