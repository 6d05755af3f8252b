package nxm.sys.libg;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Table;

/**
 * A widget that can be made with its no-argument constructor (as a bean, e.g. by GCONTROL BEAN)
 * and set up afterwards.
 */
public interface BeanWidget {

  /**
   * Sets up a widget made with its no-argument constructor.
   *@param name the widget name.
   *@param parent what the widget belongs to (may be null).
   *@param prompt the title shown on the widget.
   *@param flags the widget flags.
   *@param mh the handler of the widget's messages.
   *@param theme settings for the widget (may be null).
   */
  public void setupBean (String name, Object parent, String prompt, int flags, MessageHandler mh, Table theme);
}
