/*
 * Opens a host window and adds a second window onto the host's panel on the event thread. Each
 * panel must still report its own MWindow, and the inner panel's Swing parent and the inner
 * window's parent field must both be the host panel. Closing the inner window must detach its
 * panel and set status to -3.
 */
package nxm.sys.libg;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;

import org.junit.Assume;
import org.junit.Test;

import nxm.sys.inc.MidasFrame;
import nxm.sys.lib.Shell;

/** MWindow: where a window goes when put somewhere, and what closing it undoes. */
public class MWindowTest {

  @Test
  public void windowPutOnAnotherWindowsPanelLeavesThatWindowInCharge() {
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless() || Shell.isHeadless());
    MWindow host = new MWindow("Host", null);
    host.open();
    MWindow w = new MWindow("Inner", null);
    w.setBounds(10, 10, 50, 40);
    Gui.onEdt(() -> w.addTo(host.panel));
    assertSame(host, ((MidasFrame)host.panel).getMWindow());
    assertSame(w, ((MidasFrame)w.panel).getMWindow());
    assertSame(host.panel, w.panel.getParent());
    assertSame(host.panel, w.parent);

    Gui.onEdt(() -> w.close());
    assertNull(w.panel.getParent());
    assertTrue(w.status == -3);
  }
}
