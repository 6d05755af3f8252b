/*
 * Runs one macro that builds a panel from GCONTROL widgets, first with a display and then
 * headless. With a display the kernel runs the macro on its own thread while the test thread
 * drives the widgets through Gui helpers and waits for the macro to end. The macro's
 * processmessage procedure stores each widget message's data in a result named after the widget
 * and stops the pipe on STOP, so the final say line reports every choice made. Headless, a
 * separate JVM runs the same macro, whose REG.PANEL.HEADLESS branch stops the pipe at once.
 */
package nxm.sys.prim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.KernelTest;
import nxm.sys.lib.Shell;
import nxm.sys.libg.GMenu;
import nxm.sys.libg.GPrompt;
import nxm.sys.libg.GValue;
import nxm.sys.libg.Gui;
import nxm.sys.libg.MWText;

/** PANEL run from a macro: widgets made by GCONTROL, their answers in the macro's results. */
public class PanelTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A panel with a menu, a value, a prompt and buttons, a logger pane and a warning raised. */
  static final String MACRO =
      "startmacro\n"
    + "  pipe on\n"
    + "    panel/logger\n"
    + "    gcontrol menu M1 \"Color\" \"Red,Green,Blue\"\n"
    + "    gcontrol dval V1 \"Gain\" 0.5 0 1\n"
    + "    gcontrol prompt P1 \"Name\" \"bob\" 12\n"
    + "    gcontrol buttons B1 \"\" \"Go,Stop\"\n"
    + "    message send NOSUCH HELLO\n"
    + "    if REG.PANEL.HEADLESS\n"
    + "      say \"no display\"\n"
    + "      pipe stop\n"
    + "    endif\n"
    + "  pipe off\n"
    + "  say \"M1=^M1 P1=^P1 B1=^B1\"\n"
    + "endmacro\n"
    + "procedure processmessage\n"
    + "  set ^MSG.NAME ^MSG.DATA\n"
    + "  if MSG.DATA eqs \"STOP\"\n"
    + "    pipe stop\n"
    + "  endif\n"
    + "return\n";

  /**
   * Either a headless JVM or a headless shell counts as no display; the tests that need a window
   * skip on it.
   */
  static boolean noDisplay() {
    return GraphicsEnvironment.isHeadless() || Shell.isHeadless();
  }

  private File macro() throws Exception {
    // A new file per test, since the TemporaryFolder rule gives each test its own folder.
    File mm = tmp.newFile("gui.mm");
    Files.write(mm.toPath(), MACRO.getBytes());
    return mm;
  }

  @Test
  public void clicksAndTypedValuesReachTheMacro() throws Exception {
    Assume.assumeFalse("no display", noDisplay());
    File mm = macro();
    // A one-element array lets the lambda hand the kernel's output back to the test thread.
    final String[] out = new String[1];
    Thread run = new Thread(() -> out[0] = KernelTest.start("-script=" + mm.getPath()));
    run.start();
    try {
      // B1 is made by the last GCONTROL line, so once it exists the earlier widgets do too.
      assertTrue("widgets shown", Gui.waitFor(() -> Gui.first(GMenu.class, "B1") != null, 10000));
      assertNotNull(Gui.first(GValue.class, "V1"));
      MWText log = Gui.first(MWText.class, "MsgLog");
      assertNotNull("logger pane", log);
      // The macro's send to NOSUCH fails, and the warning is the logger's second line (index 1).
      assertTrue(Gui.waitFor(() -> String.valueOf(log.mtext.getLine(1)).startsWith("WARN: Unable to send Msg=HELLO"), 5000));
      // The pane title counts the messages by kind: just the one warning.
      assertEquals("MsgLog: Info=0 Warn=1 Err=0 Other=0", ((panel.Pane)log.parent).title);

      // Picks Green, the second of Red,Green,Blue; the final M1=GREEN shows it reached the macro.
      Gui.clickItem(Gui.first(GMenu.class, "M1"), 2, 3, false);
      Gui.typeLine(Gui.first(GPrompt.class, "P1"), "alice");
      // Gives the typed name time to be handled before Stop ends the pipe.
      Gui.sleep(300);
      // Stop makes processmessage stop the pipe, after which the macro says its results and ends.
      Gui.clickItem(Gui.first(GMenu.class, "B1"), 2, 2, true);
      // Bounded wait, so a macro that never ends fails the test below rather than hanging it.
      run.join(20000);
    }
    finally {
      // An interrupt keeps a stuck kernel thread from outliving the test.
      if (run.isAlive()) run.interrupt();
    }
    assertFalse("macro ended", run.isAlive());
    // Compared upper-cased, so the case in which the values come back does not matter.
    assertTrue(out[0], out[0].toUpperCase().contains("M1=GREEN P1=ALICE B1=STOP"));
  }

  @Test
  public void headlessTheSameMacroEndsWithoutAWindow() throws Exception {
    File mm = macro();
    // Same classpath in a new JVM, headless both by system property and by the -headless flag.
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "nxm.sys.lib.NeXtMidas",
        "-headless", "-script=" + mm.getPath());
    // Merges stderr into stdout, so any exception trace is in the text checked below.
    pb.redirectErrorStream(true);
    Process p = pb.start();
    // The process must end within 20 seconds: the headless branch stops the pipe without anyone
    // clicking.
    assertTrue("ended", p.waitFor(20, TimeUnit.SECONDS));
    String out = new String(p.getInputStream().readAllBytes());
    assertTrue(out, out.contains("no display"));
    assertTrue(out, out.contains("WARN: Unable to send Msg=HELLO"));
    // Headless panel and widget creation must not throw.
    assertFalse(out, out.contains("Exception"));
  }
}
