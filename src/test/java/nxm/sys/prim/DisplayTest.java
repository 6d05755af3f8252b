/*
 * Starts DISPLAY in the background over two results, checks that its window text follows a change
 * to one of them, then ends it by message. Each check polls with Gui.waitFor, since the window
 * fills and updates on its own.
 */
package nxm.sys.prim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Assume;
import org.junit.Test;

import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Shell;
import nxm.sys.libg.Gui;

/** DISPLAY: a window with the live values of results. */
public class DisplayTest {

  @Test
  public void showsResultsAsTheyChange() throws Exception {
    Assume.assumeFalse("no display", PanelTest.noDisplay());
    Shell sh = new NeXtMidas(new String[0]).getShell();
    sh.runCommand("set A 1");
    sh.runCommand("set B \"text\"");
    // For B, the label Bee and the separator " is " replace the "name ==> " form that A keeps,
    // giving "Bee is text".
    sh.runCommand("display/bg/pause=0.05 A B/\"Bee\"//\" is \"");
    assertTrue(Gui.waitFor(() -> ((display)sh.M.registry.get("DISPLAY")).MWT.panel.isShowing()
        && ((display)sh.M.registry.get("DISPLAY")).MWT.mtext.getLine(2) != null, 10000));
    display d = (display)sh.M.registry.get("DISPLAY");
    // A numeric result shows as a double, so 1 prints as 1.0.
    assertEquals("A ==> 1.0", d.MWT.mtext.getLine(1));
    assertEquals("Bee is text", d.MWT.mtext.getLine(2));
    sh.runCommand("set A 42");
    assertTrue(Gui.waitFor(() -> "A ==> 42.0".equals(d.MWT.mtext.getLine(1)), 5000));
    // Both lines show in the window.
    d.MWT.mtext.paint(null);
    assertTrue(d.MWT.mtext.getRows() >= 2);

    // Once EXIT is handled the command leaves the registry, which the last wait checks.
    sh.runCommand("message send DISPLAY EXIT");
    assertTrue(Gui.waitFor(() -> sh.M.registry.get("DISPLAY") == null, 5000));
  }
}
