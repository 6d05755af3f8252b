/*
 * Checks the login dialog that HTTPAUTH /GUI installs. A background thread asks the default
 * Authenticator for credentials, the test waits for a dialog with the configured title, then fills
 * and clicks it on the event thread and reads what the request returned. The first round clicks OK
 * and expects the default user plus the typed password; the second clicks Cancel and expects null.
 * After each test a kernel command turns the GUI authenticator off again, so later tests get no
 * dialog.
 */
package nxm.sys.libg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import nxm.sys.lib.KernelTest;
import nxm.sys.lib.Shell;

/** The login pop up that HTTPAUTH /GUI shows when a server asks for credentials. */
public class MJPopupTest {

  @After
  public void turnOff () {
    KernelTest.start("-command=httpauth/gui=false disable");
  }

  /**
   * The request runs on its own thread because it blocks until the dialog is answered; the
   * returned task yields that answer.
   */
  private static FutureTask<PasswordAuthentication> ask () throws Exception {
    URL url = new URL("http://127.0.0.1:8080/secure/a.tmp");
    FutureTask<PasswordAuthentication> f = new FutureTask<PasswordAuthentication>(() ->
        Authenticator.requestPasswordAuthentication("127.0.0.1", InetAddress.getLoopbackAddress(), 8080,
            "http", "lab", "basic", url, Authenticator.RequestorType.SERVER));
    new Thread(f).start();
    return f;
  }

  /** The login window with that title once shown (and set up: showing resets its answer). */
  private static Dialog shown (String title) {
    // Waits up to ten seconds for the dialog, then pauses and flushes so its setup is done before
    // fields are touched; a value set earlier could be reset when it shows.
    assertTrue(Gui.waitFor(() -> dialog(title) != null, 10000));
    Gui.sleep(300);
    Gui.flush();
    return dialog(title);
  }

  private static Dialog dialog (String title) {
    for (Window w : Window.getWindows()) {
      if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog)w).getTitle())) return (Dialog)w;
    }
    return null;
  }

  private static <T extends Component> T child (Container c, Class<T> kind, String text) {
    for (Component k : c.getComponents()) {
      // A non-null text is compared through a JButton cast, so callers pass text only when kind is
      // JButton and null otherwise.
      if (kind.isInstance(k) && (text == null || text.equals(((JButton)k).getText()))) return kind.cast(k);
      // Searches nested containers depth first and returns the first match.
      if (k instanceof Container) {
        T t = child((Container)k, kind, text);
        if (t != null) return t;
      }
    }
    return null;
  }

  @Test
  public void loginPopupAnswersTheServerOrCancels () throws Exception {
    // Skipped when either Java or the Shell reports no display.
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless() || Shell.isHeadless());
    // The default user and title set here are what the assertions below look for.
    KernelTest.start("-command=httpauth/gui/defaultuser=ann/title=\"Lab login\"");

    FutureTask<PasswordAuthentication> f = ask();
    Dialog d = shown("Lab login");
    Gui.onEdt(() -> {
      assertEquals("ann", child(d, JTextField.class, null).getText());
      child(d, JPasswordField.class, null).setText("secret");
      child(d, JButton.class, "OK").doClick();
    });
    // Waits at most five seconds for the request thread to finish.
    PasswordAuthentication pa = f.get(5, TimeUnit.SECONDS);
    assertEquals("ann", pa.getUserName());
    assertEquals("secret", new String(pa.getPassword()));

    f = ask();
    Dialog d2 = shown("Lab login");
    Gui.onEdt(() -> child(d2, JButton.class, "Cancel").doClick());
    // Cancel makes the request return no credentials.
    assertNull(f.get(5, TimeUnit.SECONDS));
  }
}
