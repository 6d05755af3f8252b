package nxm.sys.libg;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPasswordField;

/** A class for fields that should not be echoed.
 */

// ------------------------------------------------------------
// ------------------------------------------------------------
public class MJPasswordField extends JPasswordField {
	private static final long serialVersionUID = 2012021100311L;

  /** Creates a new PasswordField (same parameters as for TextField).
	 *@param text the default text.
	 *@param size the number of columns.
 	 */
  
  public MJPasswordField (String text, int size) {
    super(text, size);

    // Mouse and key events are enabled so processEvent receives them even when no listener is
    // registered.
    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    enableEvents(AWTEvent.KEY_EVENT_MASK);

    super.setBorder(BorderFactory.createCompoundBorder(
    BorderFactory.createEtchedBorder(Theme.global().cwbh, Theme.global().cwbs),
    BorderFactory.createEtchedBorder(Theme.global().cwbh, Theme.global().cwbs)));
    super.setEditable(true);
    }


// ------------------------------------------------------------
  // a right-button release requests an exit:

  public void processEvent (AWTEvent e) {
    // A right-button release sends an EXIT action before normal handling, so the field still
    // processes the release after that.
    if (e.getID() == MouseEvent.MOUSE_RELEASED) {
      int mods = ((InputEvent)e).getModifiers();
      if ((mods & InputEvent.BUTTON3_MASK) != 0) processActionEvent(new ActionEvent(this, 0, "EXIT"));
    }
    // next do our regular task.
    super.processEvent(e);
  }

// ------------------------------------------------------------

  protected void processActionEvent (final ActionEvent e)
  { final ActionListener[] acts = super.getActionListeners();
  // Only the first registered listener receives actions; any others are never called.
  final ActionListener act = (acts.length > 0) ? acts[0] : null;
  if (act != null) act.actionPerformed(e);
  }
}
