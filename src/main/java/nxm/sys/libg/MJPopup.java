package nxm.sys.libg;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.io.Console;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

/**
 * Pop up messages and questions: an OK message ({@link #createOk}), an OK/Cancel question
 * ({@link #showOkCancel}) and a user name and password login ({@link #showLogin}).
 * <p>
 * The message types are those of JOptionPane (0 error, 1 information, 2 warning, 3 question,
 * -1 plain). On a headless system no dialog is made: messages go to the terminal, a question is
 * answered OK, and a login is read from the console (if there is one).
 */
public class MJPopup {

  /**
   * Contents of a pop up that give a result: a name, a value and a number.
   */
  public interface HasValue {
    /** Gets the name of the contents. */
    public String getName ();
    /** Gets the value the contents hold. */
    public Object getValue ();
    /** Gets a number telling about the value. */
    public int getInfo ();
  }

  private final Component parent;
  private final String title;
  private final int messageType;
  private final int optionType;
  private final Object message;

  private MJPopup (Component parent, String title, int messageType, int optionType, Object message) {
    this.parent = parent;
    this.title = (title == null) ? "" : title;
    this.messageType = messageType;
    this.optionType = optionType;
    this.message = message;
  }

// ------------------------------------------------------------
/**
 * Creates a message with an OK button; it shows with {@link #display(int)}.
 *@param parent the component the message is shown over (null for the screen centre).
 *@param title the title of the message window.
 *@param messageType the JOptionPane message type (0 error, 1 information, 2 warning ...).
 *@param msg the message text (lines separated by '\n').
 *@return the pop up.
 */
  public static MJPopup createOk (Component parent, String title, int messageType, String msg) {
    return new MJPopup(parent, title, messageType, JOptionPane.DEFAULT_OPTION, msg);
  }

// ------------------------------------------------------------
/**
 * Shows the pop up.
 *@param mode 0 to show it and go on at once, 1 (or more) to wait until it is answered.
 *@return the JOptionPane option chosen (an Integer) when waiting, else null; null when the
 *        window was closed without an answer.
 */
  public Object display (int mode) {
    if (Shell.isHeadless()) {
      report();
      // Headless, a waiting caller gets OK, and mode 0 gets null just as it does with a screen.
      return (mode > 0) ? Integer.valueOf(JOptionPane.OK_OPTION) : null;
    }
    final JOptionPane pane = new JOptionPane(message, messageType, optionType);
    final JDialog dialog = pane.createDialog(parent, title);
    if (mode <= 0) {
      // createDialog makes a modal dialog, so it is made non-modal here to let the caller go on at
      // once.
      dialog.setModal(false);
      // The pane hides its dialog when answered; a dialog nobody waits for is then let go.
      pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> dialog.dispose());
      // The dialog is shown later on the event thread, so this call returns before it is visible.
      EventQueue.invokeLater(() -> dialog.setVisible(true));
      return null;
    }
    showAndWait(dialog);
    dialog.dispose();
    Object value = pane.getValue();
    // A button press leaves an Integer; closing the window leaves something else, which is
    // returned as null.
    return (value instanceof Integer) ? value : null;
  }

  /** Writes the message to the terminal (headless). */
  private void report () {
    String text = title + ": " + plainText(String.valueOf(message));
    // Errors and warnings go out as warnings, and every other type goes out as information.
    if (messageType == JOptionPane.ERROR_MESSAGE || messageType == JOptionPane.WARNING_MESSAGE) Shell.warning(text);
    else Shell.info(text);
  }

// ------------------------------------------------------------
/**
 * Asks a question with OK and Cancel buttons and waits for the answer. On a headless system the
 * message goes to the terminal and the answer is OK.
 *@param parent the component the question is shown over (null for the screen centre).
 *@param title the title of the question window.
 *@param optionType the JOptionPane option type (e.g. OK_CANCEL_OPTION).
 *@param msg the question text.
 *@return the option chosen (an Integer: OK_OPTION or YES_OPTION), null for Cancel, No or a
 *        closed window.
 */
  public static Object showOkCancel (Component parent, String title, int optionType, String msg) {
    MJPopup p = new MJPopup(parent, title, JOptionPane.QUESTION_MESSAGE, optionType, msg);
    Object value = p.display(1);
    if (value == null) return null;
    // display only returns an Integer or null, so the cast holds.
    int v = ((Integer)value).intValue();
    // YES_OPTION and OK_OPTION are both 0, so Yes counts as OK.
    return (v == JOptionPane.OK_OPTION) ? value : null;
  }

// ------------------------------------------------------------
/**
 * Asks for a user name and password and waits for the answer.
 *@param parent the component the login is shown over (null for the screen centre).
 *@param title the title of the login window.
 *@param messageType the JOptionPane message type (e.g. 3 question).
 *@param msg the text shown above the fields (may be HTML).
 *@param defaultUser the user name to start with (may be null).
 *@return a table with USER and PASS, or null if cancelled (or, headless, with no console).
 */
  public static Table showLogin (Component parent, String title, int messageType, String msg, String defaultUser) {
    String user0 = (defaultUser == null) ? "" : defaultUser;
    if (Shell.isHeadless()) return readLogin(title, msg, user0);

    JTextField user = new JTextField(user0, 20);
    JPasswordField pass = new JPasswordField(20);
    JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
    fields.add(new JLabel("User:"));
    fields.add(user);
    fields.add(new JLabel("Password:"));
    fields.add(pass);
    // A null or empty message shows only the fields.
    Object[] contents = (msg == null || msg.length() == 0) ? new Object[] { fields } : new Object[] { msg, fields };

    JOptionPane pane = new JOptionPane(contents, messageType, JOptionPane.OK_CANCEL_OPTION);
    JDialog dialog = pane.createDialog(parent, (title == null) ? "" : title);
    // The name field gets the focus unless a name is given already.
    dialog.addWindowFocusListener(new WindowAdapter() {
      @Override public void windowGainedFocus (WindowEvent e) {
        // This runs on every focus gain, not just the first.
        if (user.getText().length() == 0) user.requestFocusInWindow();
        else pass.requestFocusInWindow();
      }
    });
    showAndWait(dialog);
    dialog.dispose();
    Object value = pane.getValue();
    // Cancel, a closed window or any other value gives null.
    if (!(value instanceof Integer) || ((Integer)value).intValue() != JOptionPane.OK_OPTION) return null;
    Table t = new Table();
    t.put("USER", user.getText());
    t.put("PASS", new String(pass.getPassword()));
    return t;
  }

  /** Reads a login from the console (headless); null without a console. */
  private static Table readLogin (String title, String msg, String user0) {
    Console con = System.console();
    // No console is treated like a cancel.
    if (con == null) {
      Shell.warning("No console to log in on: " + title);
      return null;
    }
    con.printf("%s%n", (title == null) ? "" : title);
    if (msg != null && msg.length() > 0) con.printf("%s%n", plainText(msg));
    // The default name is shown in brackets, and a blank answer takes it.
    String user = con.readLine("User [%s]: ", user0);
    // End of input cancels the login.
    if (user == null) return null;
    if (user.trim().length() == 0) user = user0;
    char[] pass = con.readPassword("Password: ");
    if (pass == null) return null;
    Table t = new Table();
    // The name is trimmed, but the password is kept exactly as typed.
    t.put("USER", user.trim());
    t.put("PASS", new String(pass));
    return t;
  }

  /** Shows a modal dialog and returns once it is closed (on the event thread if called off it). */
  private static void showAndWait (final JDialog dialog) {
    dialog.setModal(true);
    // On the event thread, a modal setVisible blocks until the dialog closes. Off it,
    // invokeAndWait blocks the caller the same way.
    if (EventQueue.isDispatchThread()) {
      dialog.setVisible(true);
      return;
    }
    try {
      EventQueue.invokeAndWait(() -> dialog.setVisible(true));
    }
    catch (InterruptedException e) {
      // The interrupt flag is restored and the dialog hidden. The caller then reads whatever value
      // the pane holds at that point.
      Thread.currentThread().interrupt();
      dialog.setVisible(false);
    }
    catch (InvocationTargetException e) {
      // An exception thrown while showing is rethrown unchecked, carrying its cause.
      throw new RuntimeException(e.getCause());
    }
  }

  /** Text without HTML tags, with line breaks for br and p. */
  private static String plainText (String s) {
    if (s == null) return "";
    // br, br/, br / and </p> become line breaks in any case, and all other tags are dropped. For
    // example, "<b>A</b><br>B" becomes "A\nB".
    return s.replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]*>", "").trim();
  }
}
