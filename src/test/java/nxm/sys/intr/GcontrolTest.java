/*
 * Drives GCONTROL widgets. The windowed tests are skipped when there is no display. In the
 * windowed tests, a widget command blocks until the user answers, so it runs on its own thread
 * while the test thread waits for the widget with Gui.waitFor and clicks or types into it. Each
 * such test then joins with a timeout, checks that the command finished, and reads the answer from
 * the results. The headless and bad-type tests go through KernelTest and look only at the printed
 * text.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;

import org.junit.Assume;
import org.junit.Test;

import nxm.sys.lib.KernelTest;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.libg.GDialog;
import nxm.sys.libg.GMenu;
import nxm.sys.libg.GPrompt;
import nxm.sys.libg.Gui;

/** GCONTROL: widgets as pop ups that store the answer, in a dialog, and without a display. */
public class GcontrolTest {

  private static void assumeDisplay () {
    // Assume marks the test as skipped, not failed, when either AWT or the shell runs headless.
    Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless() || Shell.isHeadless());
  }

  /** Runs a command in the foreground of its own thread, as typed at the prompt. */
  private static Thread start (Shell sh, String cmd) {
    // runCommand does not return until the widget is answered, so it cannot run on the test thread
    // that has to answer it.
    Thread t = new Thread(() -> sh.runCommand(cmd));
    t.start();
    return t;
  }

  @Test
  public void popupsStoreTheClickedOrTypedAnswer () throws Exception {
    assumeDisplay();
    Shell sh = new NeXtMidas(new String[0]).getShell();
    // The test clicks the second item, Green, but the stored answer is in capitals.
    Thread t = start(sh, "gcontrol menu M1 Pick \"Red,Green,Blue\"");
    assertTrue(Gui.waitFor(() -> Gui.first(GMenu.class, "M1") != null, 10000));
    // Click only once the menu exists, since waitFor returned true only after it appeared.
    Gui.clickItem(Gui.first(GMenu.class, "M1"), 2, 3, false);
    t.join(5000);
    assertFalse("answered", t.isAlive());
    // The thread ending within the timeout shows that the click answered the command.
    assertEquals("GREEN", sh.M.results.getS("M1"));
    assertNull("menu closed", Gui.first(GMenu.class, "M1"));

    t = start(sh, "gcontrol prompt P1 Name bob 12");
    assertTrue(Gui.waitFor(() -> Gui.first(GPrompt.class, "P1") != null, 10000));
    Gui.typeLine(Gui.first(GPrompt.class, "P1"), "alice");
    t.join(5000);
    assertFalse("answered", t.isAlive());
    // A typed answer keeps its case, unlike the menu item.
    assertEquals("alice", sh.M.results.getS("P1"));
    assertNull("prompt closed", Gui.first(GPrompt.class, "P1"));
  }

  @Test
  public void widgetsGoIntoADialogThatSubmitsTheirValues () throws Exception {
    assumeDisplay();
    Shell sh = new NeXtMidas(new String[0]).getShell();
    // The dialog command blocks until submit. /handle=DLG registers the dialog so that later
    // commands can add widgets to it with /panel=DLG.
    Thread t = start(sh, "gcontrol/handle=DLG dialog D1 Settings");
    assertTrue(Gui.waitFor(() -> sh.M.registry.get("DLG") instanceof GDialog, 10000));
    // Widgets added to a panel return at once, so these run on the test thread.
    sh.runCommand("gcontrol/panel=DLG prompt P2 Name bob 12");
    sh.runCommand("gcontrol/panel=DLG choice C2 Mode \"Fast,Slow\" Slow");
    GDialog d = (GDialog)sh.M.registry.get("DLG");
    // Before any input, the dialog's values are the defaults, in the order the widgets were added.
    assertEquals("{P2=bob,C2=Slow}", d.getValues().toString());
    Gui.typeLine(Gui.first(GPrompt.class, "P2"), "alice");
    assertTrue(Gui.waitFor(() -> Gui.first(GMenu.class, "DIALOG") != null, 5000));
    Gui.clickItem(Gui.first(GMenu.class, "DIALOG"), 1, 2, true);
    t.join(5000);
    assertFalse("submitted", t.isAlive());
    // The submitted values are stored as a table under the dialog's name, D1.
    Table answer = sh.M.results.getTable("D1");
    assertEquals("alice", answer.getS("P2"));
    assertEquals("Slow", answer.getS("C2"));
  }

  @Test
  public void headlessWidgetsFinishWithoutAWindow () {
    // With /headless, each widget finishes without a window and prints nothing, so only the last
    // SAY shows.
    String out = KernelTest.start("-command=gcontrol/headless menu M1 Pick \"Red,Green\"",
        "-command=gcontrol/headless prompt P1 Name bob", "-command=gcontrol/headless alert A1 Note Hi",
        "-command=say done");
    assertEquals("done\n", out);
  }

  @Test
  public void unknownTypeWarnsAndMakesNoWidget () {
    // No widget is made for GAUGE, so H1 is never set and ^H1 leads to an error.
    String out = KernelTest.start("-command=gcontrol/handle=H1 gauge G1", "-command=say ^H1");
    assertTrue(out, out.startsWith("WARN: Unknown widget type: GAUGE"));
    assertTrue(out, out.contains("ERROR"));
  }
}
