package nxm.sys.inc;

import java.awt.Component;
import java.util.EventListener;
import java.util.EventObject;

/*
 * NXM Interface, base for widgets
 */

public interface Widget
{
  // Get/Set the value
  public void setWidgetValue(Object obj);
  /**
   * This returns whatever object the widget holds, so callers must cast it to the type the widget
   * works with.
   */
  public Object getWidgetValue();

  // Set widget's action
  public void setWidgetAction(Object action);

  // set/get the descriptive title (name) of widget
  public void setWidgetTitle(Object obj);

  /**
   * This returns the object given to setWidgetTitle, which is typed Object and need not be a
   * String.
   */
  public Object getWidgetTitle();

  /*
   * Return the widget's Component
   */

  public Component getWidgetComponent();

  /*
   * Return widget's listener class
   */

  public Class <? extends EventListener>getWidgetEventListener();

  /**
   * This is the listener type a widget may return from getWidgetEventListener.
   */
  public interface WidgetListener extends EventListener
  {
    /**
     * This is called with the event that reports a change to the widget.
     */
    void widgetUpdated(EventObject ev);
  }

} // End of Widget interface
