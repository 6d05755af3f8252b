package nxm.sys.inc;

import nxm.sys.libg.GWidget;

/**
 * Widget panel's interface definition
 */

public interface WidgetPanel
{
  /**
   * This returns an Object whose meaning is left to the implementing panel.
   */
  Object addWidget(final GWidget widget);
  void layoutWidget(final GWidget widget);
}

/** end of WidgetPanel interface */
