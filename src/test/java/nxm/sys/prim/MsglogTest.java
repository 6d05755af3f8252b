/*
 * Opens MSGLOG in the background of a shell and sends it one info, one warning and one error,
 * checking the lines, counts and banner. It then clears the log from its menu and ends it by
 * message. Last it checks that Midas no longer holds msglog and that the registry entry is gone.
 */
package nxm.sys.prim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Assume;
import org.junit.Test;

import nxm.sys.lib.Midas;
import nxm.sys.lib.NeXtMidas;
import nxm.sys.lib.Shell;
import nxm.sys.libg.GMenu;
import nxm.sys.libg.Gui;

/** MSGLOG: the message log window, its counts and its menu. */
public class MsglogTest {

  @Test
  public void logShowsMessagesWithCountsAndClearsFromItsMenu() throws Exception {
    Assume.assumeFalse("no display", PanelTest.noDisplay());
    Shell sh = new NeXtMidas(new String[0]).getShell();
    Midas M = sh.M;
    sh.runCommand("msglog/bg");
    assertTrue(Gui.waitFor(() -> M.msglog != null && ((msglog)M.registry.get("MSGLOG")).MWT.panel.isShowing(), 10000));
    msglog log = (msglog)M.registry.get("MSGLOG");
    sh.runCommand("info \"disk ok\"");
    M.warning("disk low");
    M.message("disk gone", Midas.ERROR);
    // The error is sent last, so seeing it means all three messages have arrived.
    assertTrue(Gui.waitFor(() -> "ERROR: disk gone".equals(log.getLast()), 5000));
    assertEquals("{INFO=1,WARN=1,ERR=1,OTHER=0}", log.getStats().toString());
    assertEquals("WARN: disk low", log.MWT.mtext.getLine(2));
    assertEquals("MsgLog: Info=1 Warn=1 Err=1 Other=0", log.MWT.mtext.getBanner());

    // The middle button opens the log's menu; Clear empties it and resets the counts.
    Gui.click(log.MWT.mtext, 50, 60, 2);
    assertTrue(Gui.waitFor(() -> Gui.first(GMenu.class, "MSGLOG") != null, 5000));
    Gui.clickItem(Gui.first(GMenu.class, "MSGLOG"), 1, 3, false);
    assertTrue(Gui.waitFor(() -> log.MWT.mtext.getLine(1) == null, 5000));
    assertEquals("MsgLog: Info=0 Warn=0 Err=0 Other=0", log.MWT.mtext.getBanner());

    sh.runCommand("message send MSGLOG EXIT");
    assertTrue(Gui.waitFor(() -> M.registry.get("MSGLOG") == null, 5000));
    // Ending the log also clears Midas's msglog field, not only the registry entry.
    assertNull(M.msglog);
    assertTrue(log.MWT.status == -3);
  }
}
