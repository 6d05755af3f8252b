package nxm.sys.libg;

import java.awt.Component;
import java.awt.EventQueue;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.EventListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.Widget;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Macro;
import nxm.sys.lib.Message;
import nxm.sys.prim.panel;

/**
 * Makes a component of a user panel class (loaded by PANEL /JSETUP) act as a control of the
 * macro: its user actions are sent to the macro as messages, and its value can be read and set
 * through {@link #getValue()} and {@link #setValue(Object)} (e.g. as key VALUE of the control).
 * <p>
 * The message is named after the control (the field name, or for radio buttons the name of their
 * button group), with the value as data:
 * <ul>
 * <li>a {@link Widget}: on each event of its listener type, its widget value;
 * <li>a radio button of a group: when it is chosen, its name (its field name);
 * <li>a check box or toggle button: its state (info 1 set, 0 clear);
 * <li>another button: its action command;
 * <li>a text field: its text when Enter is pressed;
 * <li>a combo box: the item chosen (info its index);
 * <li>a list: the item chosen (info its index);
 * <li>a slider (once released) or spinner: its value.
 * </ul>
 * Other components are only wrapped for their value.
 */
public class WidgetWrapper {

  /** Client property of a grouped button holding its name. */
  private static final String NAME_PROPERTY = "nxm.WidgetWrapper.name";

  private final Component component;
  private final Widget widget;
  private final Macro macro;
  private final String name;
  private final String buttonName;
  private final Object automethod;
  private final panel pan;
  /** True while a value is set from {@link #setValue(Object)} (no message is sent then). */
  private boolean applying;

  /**
   * Wraps a widget of a panel class.
   * @param widget : The widget
   * @param macro : The macro that gets the messages
   * @param name : The name of the control (the message name)
   * @param buttonName : The name of a grouped button (null if none)
   * @param automethod : A MessageHandler that gets the messages in place of the macro (null for none)
   * @param pan : The panel the control belongs to (the sender of the messages)
   */
  public WidgetWrapper (Widget widget, Macro macro, String name, String buttonName, Object automethod, panel pan) {
    this.widget = widget;
    // Messages and values go through the widget. The component is kept for getComponent() and as a
    // second place to look for an add method.
    this.component = widget.getWidgetComponent();
    this.macro = macro;
    this.name = name;
    this.buttonName = buttonName;
    this.automethod = automethod;
    this.pan = pan;
    listenToWidget();
  }

  /**
   * Wraps a component of a panel class.
   * @param component : The component
   * @param macro : The macro that gets the messages
   * @param name : The name of the control (the message name; the group name for a grouped button)
   * @param buttonName : The name of a grouped button (null if none)
   * @param automethod : A MessageHandler that gets the messages in place of the macro (null for none)
   * @param pan : The panel the control belongs to (the sender of the messages)
   */
  public WidgetWrapper (Component component, Macro macro, String name, String buttonName, Object automethod, panel pan) {
    this.widget = null;
    this.component = component;
    this.macro = macro;
    this.name = name;
    this.buttonName = buttonName;
    this.automethod = automethod;
    this.pan = pan;
    // The name is stored on the button itself, so nameOf can find it later when any wrapper of the
    // same group walks the group's buttons.
    if (buttonName != null && component instanceof JComponent) {
      ((JComponent)component).putClientProperty(NAME_PROPERTY, buttonName);
    }
    listenToComponent();
  }

  /** Sends a message about the control to the macro (or the automethod handler). */
  private void send (int info, Object data) {
    // Drops messages caused by applyQuietly(). This works because Swing calls listeners
    // synchronously on the thread that changed the value.
    if (applying) return;
    // automethod replaces the macro only when it is a MessageHandler. Any other object is ignored.
    MessageHandler mh = (automethod instanceof MessageHandler) ? (MessageHandler)automethod : macro;
    if (mh == null) return;
    mh.processMessage(new Message(name, info, data, mh, pan));
  }

  /** Listens to a widget with a listener of the type it names. */
  private void listenToWidget () {
    final Class<? extends EventListener> type = widget.getWidgetEventListener();
    // Proxy can only implement interfaces, so a class type or null leaves the widget without a
    // listener.
    if (type == null || !type.isInterface()) return;
    InvocationHandler ih = new InvocationHandler() {
      @Override
      public Object invoke (Object proxy, Method m, Object[] args) {
        // Object methods are answered by identity, so the proxy can be found and removed from
        // listener lists.
        if (m.getDeclaringClass() == Object.class) {
          if (m.getName().equals("equals")) return proxy == args[0];
          if (m.getName().equals("hashCode")) return System.identityHashCode(proxy);
          return "WidgetWrapper listener of " + name;
        }
        send(0, widget.getWidgetValue());
        return null;
      }
    };
    // Uses the listener type's class loader so the proxy can implement that interface.
    Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, ih);
    // The listener is added through the widget's add method for its type (e.g. addWidgetListener).
    for (Object target : new Object[] { widget, component }) {
      if (target == null) continue;
      for (Method m : target.getClass().getMethods()) {
        Class<?>[] p = m.getParameterTypes();
        // Takes any single argument addXxxListener whose parameter type accepts the listener type.
        if (p.length == 1 && p[0].isAssignableFrom(type) && m.getName().startsWith("add") && m.getName().endsWith("Listener")) {
          try {
            m.invoke(target, listener);
            return;
          }
          catch (Exception e) {
            // Any reflection failure is fatal to the wrapper.
            throw new RuntimeException("Can not listen to widget " + name, e);
          }
        }
      }
    }
  }

  /** Listens to the user actions of a Swing component. */
  private void listenToComponent () {
    if (component instanceof AbstractButton) {
      final AbstractButton b = (AbstractButton)component;
      b.addActionListener(e -> {
        if (buttonName != null) {
          // Grouped buttons report only when they become chosen, with info 1 and the button's
          // name.
          if (b.isSelected()) send(1, buttonName);
        }
        else if (b instanceof JToggleButton) send(b.isSelected() ? 1 : 0, Boolean.valueOf(b.isSelected()));
        else send(0, b.getActionCommand());
      });
    }
    else if (component instanceof JTextField) {
      final JTextField t = (JTextField)component;
      // A JTextField fires its action when Enter is pressed, not on each keystroke.
      t.addActionListener(e -> send(0, t.getText()));
    }
    else if (component instanceof JComboBox) {
      final JComboBox<?> c = (JComboBox<?>)component;
      // The info is -1 when nothing is chosen.
      c.addActionListener(e -> send(c.getSelectedIndex(), c.getSelectedItem()));
    }
    else if (component instanceof JList) {
      final JList<?> l = (JList<?>)component;
      l.addListSelectionListener(e -> {
        // Intermediate events during a drag or extended selection are skipped. A cleared selection
        // sends info -1 with null data.
        if (!e.getValueIsAdjusting()) send(l.getSelectedIndex(), l.getSelectedValue());
      });
    }
    else if (component instanceof JSlider) {
      final JSlider s = (JSlider)component;
      s.addChangeListener(e -> {
        // Only the final value after release is sent. Here the info carries the value too.
        if (!s.getValueIsAdjusting()) send(s.getValue(), Integer.valueOf(s.getValue()));
      });
    }
    else if (component instanceof JSpinner) {
      final JSpinner s = (JSpinner)component;
      // Sends on every change, including each arrow click.
      s.addChangeListener(e -> send(0, s.getValue()));
    }
  }

  /** The button group of a grouped button, null if none. */
  private ButtonGroup group () {
    if (buttonName == null || !(component instanceof AbstractButton)) return null;
    ButtonModel m = ((AbstractButton)component).getModel();
    // The group is reachable only through a DefaultButtonModel. A button with another model is
    // treated as ungrouped.
    return (m instanceof DefaultButtonModel) ? ((DefaultButtonModel)m).getGroup() : null;
  }

  /** The name of a grouped button: its field name, else its action command. */
  private static String nameOf (AbstractButton b) {
    Object n = b.getClientProperty(NAME_PROPERTY);
    // Falls back to the action command for buttons not wrapped with a button name.
    return (n != null) ? n.toString() : b.getActionCommand();
  }

  /**
   * Gets the name of the control (the message name).
   * @return the name
   */
  public String getName () {
    return name;
  }

  /**
   * Gets the wrapped component.
   * @return the component
   */
  public Component getComponent () {
    return component;
  }

  /**
   * Gets the value of the control: the widget value, the name of the chosen button of a group,
   * the state of a toggle button, the text of a button or text component, the chosen item of a
   * combo box or list, the value of a slider or spinner; null for other components.
   * @return the value
   */
  public Object getValue () {
    if (widget != null) return widget.getWidgetValue();
    ButtonGroup g = group();
    if (g != null) {
      // Returns the first chosen button in group order, or null if none is chosen.
      for (Enumeration<AbstractButton> e = g.getElements(); e.hasMoreElements(); ) {
        AbstractButton b = e.nextElement();
        if (b.isSelected()) return nameOf(b);
      }
      return null;
    }
    // The group test comes first because radio buttons are toggle buttons. This test in turn must
    // come before AbstractButton, since a toggle button is also an AbstractButton.
    if (component instanceof JToggleButton) return Boolean.valueOf(((JToggleButton)component).isSelected());
    if (component instanceof AbstractButton) return ((AbstractButton)component).getText();
    if (component instanceof JTextComponent) return ((JTextComponent)component).getText();
    if (component instanceof JComboBox) return ((JComboBox<?>)component).getSelectedItem();
    if (component instanceof JList) return ((JList<?>)component).getSelectedValue();
    if (component instanceof JSlider) return Integer.valueOf(((JSlider)component).getValue());
    if (component instanceof JSpinner) return ((JSpinner)component).getValue();
    return null;
  }

  /**
   * Sets the value of the control (see {@link #getValue()}); for a group the button of that
   * name is chosen. The change is made on the event thread; no message is sent for it.
   * @param value the value
   */
  public void setValue (final Object value) {
    // Off the event thread, the change happens later, so a getValue() right after may still return
    // the old value.
    if (EventQueue.isDispatchThread()) applyQuietly(value);
    else EventQueue.invokeLater(() -> applyQuietly(value));
  }

  /** Applies a value with the messages of the listeners held back. */
  private void applyQuietly (Object value) {
    // Set on the same thread that applies the value, so only the events this change triggers are
    // silenced.
    applying = true;
    try {
      apply(value);
    }
    finally {
      applying = false;
    }
  }

  @SuppressWarnings("unchecked")
  private void apply (Object value) {
    if (widget != null) {
      widget.setWidgetValue(value);
      return;
    }
    ButtonGroup g = group();
    String s = Convert.o2s(value);
    if (g != null) {
      for (Enumeration<AbstractButton> e = g.getElements(); e.hasMoreElements(); ) {
        AbstractButton b = e.nextElement();
        // Matches without case. With no match, the selection is left unchanged.
        if (nameOf(b).equalsIgnoreCase(s)) g.setSelected(b.getModel(), true);
      }
    }
    else if (component instanceof JToggleButton) ((JToggleButton)component).setSelected(Convert.o2z(value));
    else if (component instanceof AbstractButton) ((AbstractButton)component).setText(s);
    else if (component instanceof JTextComponent) ((JTextComponent)component).setText(s);
    else if (component instanceof JComboBox) ((JComboBox<Object>)component).setSelectedItem(value);
    else if (component instanceof JList) ((JList<Object>)component).setSelectedValue(value, true);
    else if (component instanceof JSlider) ((JSlider)component).setValue(Convert.o2l(value));
    else if (component instanceof JSpinner) ((JSpinner)component).setValue(value);
  }

  @Override
  public String toString () {
    return "WidgetWrapper " + name + "=" + getValue();
  }
}
