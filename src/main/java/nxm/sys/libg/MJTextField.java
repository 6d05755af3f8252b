package nxm.sys.libg;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

/** A text entry field for the widgets (the echoed twin of {@link MJPasswordField}).
 */

// ------------------------------------------------------------
// ------------------------------------------------------------
public class MJTextField extends JTextField {
  private static final long serialVersionUID = 2012021100312L;

  /** Creates a new text field.
   *@param text the default text.
   *@param size the number of columns.
   */
  public MJTextField (String text, int size) {
    super(text, size);

    // Mouse events are enabled so processEvent receives them even when no listener is registered.
    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    // Key events are enabled as well, so processEvent sees them too.
    enableEvents(AWTEvent.KEY_EVENT_MASK);

    // The theme colours are read once, here, so a later change of the global theme leaves this
    // border as it is.
    super.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createEtchedBorder(Theme.global().cwbh, Theme.global().cwbs),
      BorderFactory.createEtchedBorder(Theme.global().cwbh, Theme.global().cwbs)));
    super.setEditable(true);
  }

// ------------------------------------------------------------
  /** A right-button release ends the entry: the listener gets the action "EXIT" (as for Enter,
   *  the text is taken), then the release is handled as usual. */
  @Override
  protected void processEvent (AWTEvent e) {
    if (e.getID() == MouseEvent.MOUSE_RELEASED) {
      // The EXIT action reaches the owner before the release is handled as usual.
      if (((MouseEvent)e).getButton() == MouseEvent.BUTTON3) processActionEvent(new ActionEvent(this, 0, "EXIT"));
    }
    super.processEvent(e);
  }

// ------------------------------------------------------------
  /** Passes an action to the first listener only (the widget that owns the field). */
  protected void processActionEvent (ActionEvent e) {
    ActionListener[] acts = getActionListeners();
    // Only the first registered listener hears actions. With no listener the action is dropped.
    if (acts.length > 0) acts[0].actionPerformed(e);
  }
}
