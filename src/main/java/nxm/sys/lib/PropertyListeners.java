/*
 * Keeps three listener lists for one event source and delivers change, vetoable-change and
 * property-view events to each list in registration order. The fire methods that take a name and
 * values wrap them in an event whose source is the object given to the constructor, then pass it
 * to the overloads that take an event. Vetoable delivery first asks every veto listener. Only when
 * none objects does the same event go on to the change listeners; a veto instead starts a revert
 * pass and is rethrown. The nested holder class gives any object the add, remove and get listener
 * methods by delegating to an instance that names the holder as its source.
 */
package nxm.sys.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.List;
import java.util.Vector;

import nxm.sys.inc.PropertyViewedListener;

/**
 * Container for listeners of property changes, with convenience methods for firing property events.
 * <br>
 * For supporting CommandBeans, see also PropertyListeners.HasPropertyListeners class
 * @see HasPropertyListeners
 */
public final class PropertyListeners  {
 /**
  * Stamped as the source of every event built by the name-and-value fire methods; events passed in
  * whole keep their own source.
  */
 private final Object source;
 private final List<PropertyChangeListener> changeListeners;
 private final List<VetoableChangeListener> vetoListeners;
 private final List<PropertyViewedListener> viewedListeners;

public PropertyListeners(Object src) {
  source  = src; 
  // Vector is a synchronized List, so single add or remove calls from different threads do not
  // interleave; duplicates are kept, so a listener added twice is called twice per event.
  changeListeners = new Vector<PropertyChangeListener>();
  vetoListeners   = new Vector<VetoableChangeListener>();
  viewedListeners = new Vector<PropertyViewedListener>();
}

public void addPropertyChangeListener(PropertyChangeListener listener) {
  changeListeners.add(listener);
}
public void addVetoableChangeListener(VetoableChangeListener listener) {
  vetoListeners.add(listener);
}
public void addPropertyViewedListener(PropertyViewedListener listener) {
  viewedListeners.add(listener);
}
public void removePropertyChangeListener (PropertyChangeListener listener) {
  // Removes only the first matching registration, so a listener that was added twice stays
  // registered once.
  changeListeners.remove(listener);
}
public void removeVetoableChangeListener (VetoableChangeListener listener) {
  vetoListeners.remove(listener);
}
public void removePropertyViewedListener (PropertyViewedListener listener) {
  viewedListeners.remove(listener);
}

public PropertyChangeListener[] getPropertyChangeListeners() {
  // Returns a new array, so callers can loop over it while listeners are added or removed.
  return this.changeListeners.toArray(new PropertyChangeListener[0]); 
}
public VetoableChangeListener[] getVetoableChangeListeners()  {
  return this.vetoListeners.toArray(new VetoableChangeListener[0]); 
}
public PropertyViewedListener[] getPropertyViewedListeners() {
  return this.viewedListeners.toArray(new PropertyViewedListener[0]); 
}


// Delivery methods
// ------------------------

public final void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
  this.firePropertyChange(new PropertyChangeEvent(source, propertyName, oldValue, newValue));
}

/** fire PropertyChange event to change listeners */
public void firePropertyChange(PropertyChangeEvent evt) {
  for(PropertyChangeListener l : changeListeners) {
    l.propertyChange(evt);
  }
}

public final void fireVetoableChange(String propertyName, Object oldValue, Object newValue)
                                                                    throws PropertyVetoException {
  this.fireVetoableChange(new PropertyChangeEvent(source, propertyName, oldValue, newValue));
}

/** fire VetoableChange event to veto listeners and, if there are no vetos, PropertyChange events to change listeners. */
public void fireVetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
  // Declared outside the loop so the catch block knows the index of the listener that vetoed.
  int i = 0;
  try {   
    for(i = 0; i < vetoListeners.size(); i++) {      
      vetoListeners.get(i).vetoableChange(evt);
    }
  } catch(PropertyVetoException pve) {
    // The revert event carries the original old value as its new value, so listeners that already
    // accepted the change can go back to it; a veto at index 2 sends it to listeners 2, 1 and 0,
    // in that order.
    evt = new PropertyChangeEvent(evt.getSource(), evt.getPropertyName(), null, evt.getOldValue());
    while(i >= 0) {
      // Vetoes raised during the revert are caught and ignored so every earlier listener still
      // receives it.
      try {
        vetoListeners.get(i).vetoableChange(evt);
      } catch(PropertyVetoException pve2) {
      } // ignore
      i--;
    }
    // The first veto is rethrown, and the change listeners never see the change.
    throw pve;
  }
  // Reached only when no veto listener threw; the original event goes to the change listeners.
  firePropertyChange(evt);
}

public final void firePropertyView(String propertyName, Object value) {
  this.firePropertyView(new PropertyViewedListener.PropertyViewEvent(source, propertyName, value));
}

/** fire PropertyView event to viewedListeners of that property */
public void firePropertyView(PropertyViewedListener.PropertyViewEvent evt) {
  for(PropertyViewedListener l : viewedListeners) {
    l.propertyView(evt);
  }
}

/** simple container for custom add/remove/getListeners methods that delegates each to listeners */
public static class HasPropertyListeners {
 /**
  * The holder passes itself as the source, so events fired through this field name the holder
  * object, or the subclass instance, as their source.
  */
 protected final PropertyListeners listeners = new PropertyListeners(this);
 public void addPropertyChangeListener(PropertyChangeListener listener)        { listeners.addPropertyChangeListener(listener); }
 public void addVetoableChangeListener(VetoableChangeListener listener)        { listeners.addVetoableChangeListener(listener); }
 public void addPropertyViewedListener(PropertyViewedListener listener)        { listeners.addPropertyViewedListener(listener); }
 public void removePropertyChangeListener (PropertyChangeListener listener)    { listeners.removePropertyChangeListener(listener); }
 public void removeVetoableChangeListener (VetoableChangeListener listener)    { listeners.removeVetoableChangeListener(listener); }
 public void removePropertyViewedListener (PropertyViewedListener listener)    { listeners.removePropertyViewedListener(listener); }
 public PropertyChangeListener[]  getPropertyChangeListeners()                 { return listeners.getPropertyChangeListeners(); }
 public VetoableChangeListener[]  getVetoableChangeListeners()                 { return listeners.getVetoableChangeListeners(); }
 public PropertyViewedListener[]  getPropertyViewedListeners()                 { return listeners.getPropertyViewedListeners(); }
}

} // PropertyListeners
