/*
 * Runs a macro on a kernel thread whose message log is a MESSAGELOG window that also writes to a
 * file. It then checks that the window appears, that the file holds the expected lines, and that
 * the window closes. The macro logs an info and a send to an unknown id, then sends EXIT to the
 * log. Its pauses leave time for the window to open and to record before it closes.
 */
package nxm.sys.prim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.KernelTest;
import nxm.sys.libg.Gui;
import nxm.sys.libg.MWindow;

/** MESSAGELOG: the message log window a macro names with STARTMACRO/MSGLOG=, and its file. */
public class MessagelogTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void macroMessagesGoToTheWindowAndItsFile() throws Exception {
    Assume.assumeFalse("no display", PanelTest.noDisplay());
    File log = new File(tmp.getRoot(), "msgs.txt");
    File mm = tmp.newFile("log.mm");
    Files.write(mm.toPath(), ("startmacro/msglog=MESSAGELOG\n"
        + "  messagelog/bg/buffer=false/file=\"" + log.getPath() + "\"\n"
        + "  pause 0.5\n"
        + "  info \"disk ok\"\n"
        + "  message send NOSUCH HELLO\n"
        + "  pause 0.5\n"
        + "  message send MESSAGELOG EXIT\n"
        + "  pause 0.3\n"
        + "endmacro\n").getBytes());
    final String[] out = new String[1];
    // A separate thread lets the test watch for the window while the macro runs. out is an array
    // so the lambda can store the result.
    Thread run = new Thread(() -> out[0] = KernelTest.start("-script=" + mm.getPath()));
    run.start();
    assertTrue("window", Gui.waitFor(() -> Gui.first(MWindow.class, "NeXt Midas Message Log") != null, 10000));
    run.join(10000);
    assertFalse(run.isAlive());
    String text = new String(Files.readAllBytes(log.toPath()));
    // (?s) lets .* cross line breaks. The file must hold, in order, the start line, the INF line,
    // the WRN line for the failed send and the stop line.
    assertTrue(text, text.matches("(?s)Message log started at .*\nINF  .* disk ok\nWRN  .* Unable to send Msg=HELLO to Id=NOSUCH.*\nMessage log stopped at .*"));
    // EXIT closes the window, so the search for it turns up nothing within 2 s.
    assertTrue(Gui.waitFor(() -> Gui.first(MWindow.class, "NeXt Midas Message Log") == null, 2000));
  }
}
