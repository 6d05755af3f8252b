package nxm.sys.inc;

import nxm.sys.lib.Midas;

/** MIDAS reference wrapper.<br>
 */
public interface MidasReference
  {
  /**
   * Gives access to the owning Midas context.
   */
  abstract public Midas getMidas();
  };
