/*
 * Defines a callback run when a named property value is viewed, and the event passed to it. The
 * event is immutable and carries the source object, the property name and one value.
 */
package nxm.sys.inc;

import java.util.EventObject;

/**
 * Listener for the viewing of a named property value.
 */
public interface PropertyViewedListener
  {
  abstract public void propertyView(PropertyViewEvent ev);

//****************************************************************************** 
  public static class PropertyViewEvent extends EventObject 
    {
    private static final long serialVersionUID = 2010080300290L;
    private final String name;
    private final Object value;

    public PropertyViewEvent(Object obj, String newName, Object newValue)
      { 
      super(obj);

      name = newName;
      value = newValue;
      }

    public String getPropertyName() { return (name); }
    /**
     * This returns the single value given to the constructor, because the event holds no separate
     * new value.
     */
    public Object getOldValue() { return (value); }
    }
  };
