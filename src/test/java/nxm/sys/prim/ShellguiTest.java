/*
 * Tests the launcher's -shell option in two ways. In a window, each typed line goes to the shell
 * window's text input as key events on the event thread, and the output lines are polled until the
 * expected text appears. Without a display, a child JVM is started with -headless and fed lines on
 * its standard input. The windowed test runs the launcher on a thread of its own, is skipped when
 * there is no display, and ends that thread by typing EXIT.
 */
package nxm.sys.prim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

import nxm.sys.lib.KernelTest;
import nxm.sys.libg.Gui;
import nxm.sys.libg.MText;
import nxm.sys.libg.MWText;

/** SHELLGUI: the shell window of the launcher's -shell. */
public class ShellguiTest {

  /** Types a line into the input of a text window, as the keyboard would, and presses Enter. */
  static void type (MText t, String line) {
    // All events of one line share one timestamp. Each character goes as KEY_PRESSED with
    // VK_UNDEFINED and the character itself, and the Enter event comes last so that the whole line
    // is submitted at once.
    Gui.onEdt(() -> {
      long now = System.currentTimeMillis();
      for (char c : line.toCharArray()) press(t, new KeyEvent(t, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_UNDEFINED, c));
      press(t, new KeyEvent(t, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_ENTER, '\n'));
    });
  }

  /**
   * Calls keyPressed on each registered listener directly instead of posting to the event queue,
   * so the window handles every key inside the onEdt task before the next one.
   */
  private static void press (MText t, KeyEvent e) {
    for (KeyListener l : t.getKeyListeners()) l.keyPressed(e);
  }

  private static boolean shows (MText t, String text) {
    for (int i = 1; t.getLine(i) != null; i++) if (t.getLine(i).equals(text)) return true;
    return false;
  }

  @Test
  public void shellOptionOpensAWindowThatRunsTypedLines() throws Exception {
    Assume.assumeFalse("no display", PanelTest.noDisplay());
    final String[] out = new String[1];
    // A one-slot array lets the lambda hand back what start printed; it is read only after the
    // thread has ended.
    Thread run = new Thread(() -> out[0] = KernelTest.start("-shell"));
    run.start();
    try {
      assertTrue("window", Gui.waitFor(() -> Gui.first(MWText.class, "Shell") != null, 10000));
      MText text = Gui.first(MWText.class, "Shell").mtext;
      type(text, "say hello");
      assertTrue(Gui.waitFor(() -> shows(text, "hello"), 5000));
      // The typed command is echoed into the output after the "nM> " prompt.
      assertTrue(shows(text, "nM> say hello"));
      type(text, "nosuch");
      assertTrue(Gui.waitFor(() -> shows(text, "ERROR: Command not found: nosuch"), 5000));
      // A command that asks reads the lines typed in the window, its prompt on the input line.
      type(text, "ask SZ \"Size [10]\"");
      assertTrue(Gui.waitFor(() -> "Size [10]".equals(text.getLine(0)), 5000));
      type(text, "7");
      type(text, "ask SY \"Again [10]\"");
      // An empty answer leaves SY at the bracketed default, so the next line prints "sizes 7 10".
      type(text, "");
      type(text, "say \"sizes ^SZ ^SY\"");
      assertTrue(Gui.waitFor(() -> shows(text, "sizes 7 10"), 5000));
      // An answered prompt stays in the output as the prompt followed directly by the typed
      // answer, with no space between them.
      assertTrue(shows(text, "Size [10]7"));
      type(text, "exit");
      run.join(10000);
    }
    finally {
      // A launcher thread still alive after the 10 s join is interrupted so it does not outlive
      // the test; the assertion below then fails.
      if (run.isAlive()) run.interrupt();
    }
    assertFalse("ended by EXIT", run.isAlive());
    assertTrue(out[0], out[0].contains("hello"));
  }

  @Test
  public void headlessShellOptionFallsBackToTheTextPrompt() throws Exception {
    // Uses the same java binary and classpath, with both the headless property and the launcher's
    // -headless flag.
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "nxm.sys.lib.NeXtMidas",
        "-headless", "-shell");
    pb.redirectErrorStream(true);
    Process p = pb.start();
    // Closing stdin after one line gives the shell end of input, which ends it; that is why the
    // output is a prompt, hello, then one last prompt.
    try (OutputStream in = p.getOutputStream()) {
      in.write("say hello\n".getBytes());
    }
    assertTrue("ended", p.waitFor(20, TimeUnit.SECONDS));
    // stderr is merged into stdout, so any error text would also break this exact comparison.
    assertEquals("nM> hello\nnM> ", new String(p.getInputStream().readAllBytes()));
  }
}
