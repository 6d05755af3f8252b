/*
 * Exercises REGISTRY, MESSAGE, SENDTO and PIPE through TreeSession and the launcher. Macros are
 * written to temporary files and started with /BG under an ID. startInBackground polls until the
 * registry holds the macro and it has reached the expected state, and each test then drives it by
 * messages or registry functions. Tests that start a pipe macro set it to FINISH in a finally
 * block so it cannot outlive a failing test.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.inc.Commandable;
import nxm.sys.lib.Command;
import nxm.sys.lib.KernelTest;
import nxm.sys.lib.Macro;
import nxm.sys.lib.Midas;

/**
 * REGISTRY, MESSAGE, SENDTO and PIPE: commands in the background, the messages between them and the
 * pipe mode, run as a user runs them.
 */
public class MessagingTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A macro that waits for a message and replies to its sender with PONG. */
  private static final String[] ECHO = { "startmacro", "  message getw msg=M /wait=5",
      "  say \"echo got ^M.NAME ^M.INFO ^M.DATA\"", "  message send REPLY name=PONG msg=M", "endmacro" };

  /** A macro running a pipe of one SYSTEM primitive; it reports messages and when it is done. */
  private static final String[] MONITOR = { "startmacro", "  pipe on", "  system load T /pause=0.05",
      "  pipe off", "  say \"mon done\"", "  goto fin", "  label processmessage",
      "    say \"got ^MSG.NAME ^MSG.INFO\"", "  return", "  label fin", "endmacro" };

  private String macro(String name, String... lines) throws IOException {
    File f = new File(tmp.getRoot(), name + ".mm");
    Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes());
    // Backslashes become forward slashes so the path can sit in a command line on Windows too.
    return f.getPath().replace('\\', '/');
  }

  /** Waits up to 5 seconds for the condition. */
  private static boolean await(BooleanSupplier c) {
    // 500 polls 10 ms apart make the 5-second limit. An interrupt ends the wait early, and the
    // condition is then checked once more.
    for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        break;
      }
    }
    return c.getAsBoolean();
  }

  /** Starts a macro with /BG under the given ID and returns it once it runs its pipe or lines. */
  private Macro startInBackground(TreeSession s, String id, int state, String... lines) throws IOException {
    // The macro file name is the lower-cased ID, and the registry key is the ID itself.
    s.run("%" + id.toLowerCase() + "/bg/id=" + id + " /MFN=" + macro(id.toLowerCase(), lines));
    Object o = s.M().registry.get(id);
    assertTrue("not registered: " + o, o instanceof Macro);
    Macro m = (Macro) o;
    // PROCESS means the pipe is running. OPEN means the macro is waiting in MESSAGE GETW.
    assertTrue(await(() -> m.state == state));
    return m;
  }

  @Test
  public void registryShowsAndControlsACommandRunningInTheBackground() throws IOException {
    TreeSession s = new TreeSession();
    Macro mon = startInBackground(s, "MON", Commandable.PROCESS, MONITOR);
    try {
      assertTrue(s.run("registry show").contains("MON            = Command %MON ID=MON State=Process"));
      assertTrue(s.run("registry show MON").contains("SYSTEM          = Command SYSTEM"));
      // Here both PAUSE and STOP leave the pipe in PPAUSE, while START sets PRUN.
      s.run("registry wait MON 1", "registry pause MON");
      assertEquals(Midas.PPAUSE, mon.getMidas().pipeMode);
      s.run("registry start MON");
      assertEquals(Midas.PRUN, mon.getMidas().pipeMode);
      s.run("registry stop MON");
      assertEquals(Midas.PPAUSE, mon.getMidas().pipeMode);
      s.run("registry copy MON MON2");
      // COPY registers the same object under a second name rather than a new command.
      assertSame(mon, s.M().registry.get("MON2"));
      String out = s.run("registry finish MON");
      assertEquals(Commandable.DONE, mon.state);
      assertTrue(out, out.contains("mon done"));
      // FINISH runs the macro to its end and unregisters MON, but MON2 remains and is removed in
      // the finally block.
      assertNull(s.M().registry.get("MON"));
      assertTrue(s.run("registry finish NOPE").contains("Command NOPE not found in registry"));
    } finally {
      s.M().registry.remove("MON2");
      mon.setState(Commandable.FINISH);
    }
  }

  @Test
  public void messageReachesABackgroundMacroAndItsReplyIsRead() throws IOException {
    TreeSession s = new TreeSession();
    Macro echo = startInBackground(s, "ECHO", Commandable.OPEN, ECHO);
    // PING carries info 7 and data "some data". The reply names its sender ECHO in R.FID.
    String out = s.run("message send ECHO PING 7 \"some data\"", "message getw msg=R /wait=5",
        "say \"reply ^R.NAME ^R.INFO ^R.DATA from ^R.FID\"");
    assertTrue(out, out.contains("echo got PING 7 some data\n"));
    assertTrue(out, out.endsWith("reply PONG 7 some data from ECHO\n"));
    assertTrue(await(() -> echo.state == Commandable.DONE));
    // Once it has replied, ECHO runs to the end of its lines and drops out of the registry.
    assertNull(s.M().registry.get("ECHO"));
    out = s.run("message send NOBODY X", "message bogus");
    assertTrue(out, out.contains("WARN: Unable to send Msg=X to Id=NOBODY"));
    assertTrue(out, out.contains("Unsupported function: BOGUS"));
  }

  @Test
  public void messageQueueFunctionsOfAMacro() throws IOException {
    // Sending to MAIN fills the macro's own queue. Traced: REPLACE swaps A 1 for A 3 in place
    // (returned in OLD), leaving A3, A2, B5. GETN takes B5 and GET takes A3. After C and D are
    // added, PRUNE hands back A2, GETNF picks D ahead of C, the first GETW gets C, and the second
    // finds the queue empty.
    String out = KernelTest.start("-command=%queue /MFN=" + macro("queue", "startmacro",
        "  message send MAIN A 1", "  message send MAIN A 2", "  message send MAIN B 5",
        "  message replace MAIN A 3 msg=OLD", "  say \"replaced ^OLD.NAME ^OLD.INFO\"", "  message query",
        "  message getn msg=X name=B", "  say \"getn ^X.NAME ^X.INFO\"",
        "  message get msg=Y", "  say \"get ^Y.NAME ^Y.INFO\"",
        "  message send MAIN C 1", "  message send MAIN D 1", "  message prune msg=Y",
        "  say \"pruned ^Y.NAME ^Y.INFO\"", "  message getnf msg=W name=D from=MAIN",
        "  say \"getnf ^W.NAME\"", "  message getw msg=V /wait=0.1", "  say \"get ^V.NAME\"",
        "  message getw msg=V /wait=0.1", "  say \"empty ^V.NAME\"", "  message pass NOBODY msg=V",
        "endmacro"));
    out = out.replace("\r", "");
    assertTrue(out, out.startsWith("replaced A 1\nMQ owner = Command %QUEUE State=Open\nMQ avail = 3\n"
        + "getn B 5\nget A 3\npruned A 2\ngetnf D\nget C\nempty NULL\n"));
    // PASS to an unknown ID warns, and the warning names the sending macro.
    assertTrue(out, out.endsWith("WARN: Command NOBODY not found in registry [%QUEUE]\n"));
  }

  @Test
  public void sendtoSendsToABackgroundMacro() throws IOException {
    TreeSession s = new TreeSession();
    Macro echo = startInBackground(s, "ECHO", Commandable.OPEN, ECHO);
    String out = s.run("sendto ECHO HELLO 3 there", "message getw msg=R /wait=5", "say \"^R.NAME ^R.INFO\"");
    // SENDTO's unquoted data is upper-cased, so "there" arrives as THERE.
    assertTrue(out, out.contains("echo got HELLO 3 THERE\n"));
    assertTrue(out, out.endsWith("PONG 3\n"));
    assertTrue(await(() -> echo.state == Commandable.DONE));
  }

  @Test
  public void aMacroHandlesMessagesSentWhileItRunsItsPipe() throws IOException {
    TreeSession s = new TreeSession();
    Macro mon = startInBackground(s, "MON", Commandable.PROCESS, MONITOR);
    try {
      // direct (from this thread) and queued messages both reach the macro's own thread, in order
      StringBuilder out = new StringBuilder(s.run("message sendx MON HELLO 4", "message send MON HI 5"));
      // Each poll appends any newly printed output to out, until the queued message has been
      // handled.
      assertTrue(await(() -> out.append(s.printed()).indexOf("got HI 5") >= 0));
      assertTrue(out.toString(), out.toString().startsWith("got HELLO 4\ngot HI 5\n"));
      // After EXIT, the macro finishes its pipe and prints "mon done".
      out.append(s.run("message send MON EXIT"));
      assertTrue(await(() -> mon.state == Commandable.DONE));
      assertTrue(out.append(s.printed()).toString().endsWith("mon done\n"));
    } finally {
      mon.setState(Commandable.FINISH);
    }
  }

  @Test
  public void pipeSetsTheModeAndRunsTheMacrosPipeBranches() throws IOException {
    String out = KernelTest.start("-command=%pipes /MFN=" + macro("pipes", "startmacro", "  pipe on",
        "  say \"after on\"", "  pipe off", "  say \"after off\"", "  goto fin",
        "  label init", "    say init", "  return", "  label open", "    say open", "  return",
        "  label close", "    say close", "  return", "  label fin", "endmacro"));
    // PIPE ON runs the init branch before the next line. PIPE OFF runs open and then close before
    // continuing.
    assertEquals("init\nafter on\nopen\nclose\nafter off\n", out.replace("\r", ""));

    TreeSession s = new TreeSession();
    int[] modes = new int[5];
    String[] funcs = { "on", "run", "pause", "wait", "stop" };
    for (int i = 0; i < funcs.length; i++) {
      s.run("pipe " + funcs[i]);
      modes[i] = s.M().pipeMode;
    }
    // The functions on, run, pause, wait and stop set pipeMode to 1 through 5 in that order.
    assertEquals("[1, 2, 3, 4, 5]", java.util.Arrays.toString(modes));
    assertTrue(s.run("pipe waitfor X").contains("WARN: No macro running"));
    assertTrue(s.run("pipe bogus").contains("Unsupported pipe function: BOGUS"));
    // Resets the session so that the pipe mode set above does not stay set.
    s.run("reset");
  }
}
