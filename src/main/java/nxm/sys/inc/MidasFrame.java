/*
 * Describes a window- and component-listening frame that holds an MWindow and can size itself from
 * an MBox, resize its panel, display at a level and add components.
 */
package nxm.sys.inc;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;

import nxm.sys.libg.MBox;
import nxm.sys.libg.MWindow;

/** A frame that holds an {@link MWindow}.
 */
public interface MidasFrame extends WindowListener, ComponentListener
  {
  abstract public void setBounds(MBox box);
  abstract public void resizePanel();
  abstract public Dimension getSize();
  abstract public void display(int level);

  abstract public MWindow getMWindow();
  abstract public void setMWindow(MWindow window);
  abstract public Component add(Component comp);
  };
