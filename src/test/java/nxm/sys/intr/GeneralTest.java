/*
 * Runs the shell's general intrinsics either in a launched session through KernelTest.start, which
 * returns all terminal output, or in a TreeSession, whose Midas state (results, debug, pipeMode)
 * can be inspected between commands. Tests that touch global state (the HEADLESS property,
 * System.in) restore it in a finally block so that later tests see the JVM as it was. Files go to
 * a temporary folder.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.KernelTest;
import nxm.sys.lib.Midas;

/**
 * The shell's general intrinsics (SAY, INFO, BEEP, OS, HISTORY, DEBUG, DEFAULTS, SYNTAX, NM, RESET,
 * ARCHIVE, REPORT, HOMEPATH, AUXILIARY), run as a user runs them.
 */
public class GeneralTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Uses forward slashes so the paths match the slash-separated text that the shell stores and
   * prints on every host.
   */
  private static String path(File f) {
    return f.getPath().replace('\\', '/');
  }

  @Test
  public void sayAndInfoWriteTheirText() {
    // /l=false leaves off the newline, so "a" runs straight into "b c".
    String out = KernelTest.start("-command=say/l=false a", "-command=say \"b c\"",
        "-command=info \"an Info\"");
    assertEquals("ab c\nINFO: an Info\n", out.replace("\r", ""));
  }

  @Test
  public void beepRingsCountTimesAndBeforeEachCommandWhenOn() {
    // Save the HEADLESS property so that -headless cannot leak into other tests.
    String old = System.getProperty("HEADLESS");
    String out;
    try {
      out = KernelTest.start("-headless", "-command=beep 2 0", "-command=beep on", "-command=say x");
    } finally {
      if (old == null) System.clearProperty("HEADLESS");
      else System.setProperty("HEADLESS", old);
    }
    // Three BEL characters: two from beep 2 0, and one more before "say x" once beep is on.
    assertEquals("\007\007\007x\n", out.replace("\r", ""));
  }

  @Test
  public void osRunsAHostCommandAndKeepsItsOutputAndStatus() {
    // Relies on the host's echo and false commands. Without /stdout, output goes to the terminal.
    // With /stdout, it is stored with its trailing newline. false exits with 1.
    String out = KernelTest.start("-command=os echo to terminal",
        "-command=os/stdout=OUT/exitstatus=S echo kept", "-command=say \"[^OUT] ^S\"",
        "-command=os/exitstatus=S false", "-command=say \"status ^S\"");
    assertTrue(out, out.startsWith("to terminal"));
    // The brackets show the newline kept inside OUT, and 0 is echo's exit status.
    assertTrue(out, out.contains("[kept\n] 0"));
    assertTrue(out, out.contains("status 1"));
  }

  @Test
  public void historyListsMatchingLinesOldestFirst() {
    InputStream in = System.in;
    // Feeds lines to the -prompt session as if typed, with System.in restored afterwards.
    System.setIn(new ByteArrayInputStream("say one\ninfo two\nsay three\nhistory sa\nhistory s 1\n".getBytes()));
    String out;
    try {
      out = KernelTest.start("-prompt");
    } finally {
      System.setIn(in);
    }
    // "history sa" lists only the lines that begin with sa, oldest first, and leaves out the info
    // line.
    assertTrue(out, out.contains(" say one\n say three\nnM> "));
    // A count of 1 keeps only the latest match.
    assertTrue(out, out.contains("nM>  say three\nnM> "));
    assertFalse(out, out.contains(" info two"));
  }

  @Test
  public void debugSetsShowsSavesAndLoadsTheMode() {
    TreeSession s = new TreeSession();
    // A fresh session shows an empty debug mask.
    assertTrue(s.run("debug").contains("ENV.DEBUG       = |\n"));
    assertTrue(s.run("debug on macro", "debug").contains("= |Macro|"));
    assertEquals(2, s.M().debug);
    s.run("debug/save=KEPT", "debug on pipes", "debug off macro");
    // Macro sets the value 2 and pipes sets 4. Saving, then turning pipes on and macro off, leaves
    // 4.
    assertEquals(4, s.M().debug);
    s.run("debug/load=KEPT");
    // Loading the saved result brings back 2.
    assertEquals(2, s.M().debug);
    assertTrue(s.run("debug on bogus").contains("WARN: Illegal mask value: BOGUS"));
  }

  @Test
  public void defaultsListDictionaryEntries() {
    // Each entry prints with its tree, type, count and parameter defaults.
    String out = KernelTest.start("-command=defaults say;sys", "-command=defaults beep");
    assertEquals("INFO: SA*Y;SYS            I,1     ,TEXT=,\n"
        + "INFO: BE*EP;SYS           I,2     ,FUNC=1,DELAY=0.5,\n", out.replace("\r", ""));
  }

  @Test
  public void syntaxShowsTheParameters() {
    String out = KernelTest.start("-command=syntax say", "-command=syntax pipe");
    // Parameters are shown in their dictionary order, in angle brackets.
    assertEquals("INFO: SAY;SYS <TEXT>\nINFO: PIPE;SYS <FUNC> <ID>\n", out.replace("\r", ""));
  }

  @Test
  public void nmRefusesToRunInsideTheShell() {
    // NM is refused, and the session still reaches the next command.
    String out = KernelTest.start("-command=nm", "-command=say after");
    assertTrue(out, out.contains("Can not run NM from inside the shell"));
    assertTrue(out, out.endsWith("after\n"));
  }

  @Test
  public void resetTurnsThePipeOff() {
    TreeSession s = new TreeSession();
    s.run("pipe on");
    // PIPE ON puts the shell in PINIT, and RESET moves it back to POFF.
    assertEquals(Midas.PINIT, s.M().pipeMode);
    s.run("reset");
    assertEquals(Midas.POFF, s.M().pipeMode);
  }

  @Test
  public void archiveCopiesTerminalOutputToAFile() throws IOException {
    File f = new File(tmp.getRoot(), "arch.txt");
    // Output is copied to the file only between on and off, while the terminal shows everything. A
    // path in a folder that does not exist gives a warning.
    String out = KernelTest.start("-command=archive on " + path(f), "-command=say kept",
        "-command=info noted", "-command=archive off", "-command=say after",
        "-command=archive on " + path(tmp.getRoot()) + "/no/such/dir/x.txt");
    assertEquals("kept\nINFO: noted\n", new String(Files.readAllBytes(f.toPath())).replace("\r", ""));
    assertTrue(out, out.contains("kept\nINFO: noted\nafter\n"));
    // The failed open warns instead of stopping the session.
    assertTrue(out, out.contains("WARN: ARCHIVE: Unable to open"));
  }

  @Test
  public void reportSendsMessagesToALogFileAndSavesTheOldOneOff() throws IOException {
    File f = new File(tmp.getRoot(), "run.log");
    // While REPORT is on, INFO messages go to the log instead of the terminal, but SAY text still
    // reaches the terminal. Turning it on again with the same file moves the old log aside.
    String out = KernelTest.start("-command=report on " + path(f), "-command=info first",
        "-command=say plain", "-command=report off", "-command=info back",
        "-command=report on " + path(f), "-command=info second",
        "-command=report off", "-command=report bogus");
    assertEquals("INFO: second\n", new String(Files.readAllBytes(f.toPath())).replace("\r", ""));
    // The moved log gets a name with a block of eight digits and a block of six digits before
    // .log; exactly one such file is expected.
    File[] saved = tmp.getRoot().listFiles((d, n) -> n.matches("run_\\d{8}_\\d{6}\\.log"));
    assertEquals(1, saved.length);
    assertEquals("INFO: first\n", new String(Files.readAllBytes(saved[0].toPath())).replace("\r", ""));
    assertFalse(out, out.contains("first"));
    assertTrue(out, out.contains("plain\nINFO: back\n"));
    assertTrue(out, out.contains("Unsupported LOGGER function: BOGUS"));
  }

  @Test
  public void homepathSetsStoresAndRestores() throws IOException {
    TreeSession s = new TreeSession();
    // Keep the starting value so the restore can be checked against it.
    String before = s.M().results.getS("AUX.HOMEPATH");
    File dir = tmp.newFolder("home");
    s.run("homepath \"" + path(dir) + "\"");
    assertEquals(path(dir) + "/", s.M().results.getS("AUX.HOMEPATH"));
    // Setting a home path adds a trailing slash and keeps the previous value in OLDHOMEPATH.
    assertEquals(before, s.M().results.getS("OLDHOMEPATH"));
    assertEquals("HomePath = " + path(dir) + "/\n", s.run("homepath"));
    s.run("homepath restore");
    assertEquals(before, s.M().results.getS("AUX.HOMEPATH"));
    // RESTORE uses up OLDHOMEPATH, so a second restore finds nothing, and a folder that does not
    // exist is refused.
    assertTrue(s.run("homepath restore").contains("WARN: Result OLDHOMEPATH not found"));
    assertTrue(s.run("homepath \"" + path(dir) + "/none\"").contains("does not exist"));
  }

  @Test
  public void auxiliarySetsSavesAndLoadsTheSearchPaths() {
    TreeSession s = new TreeSession();
    // /save stores the write path and the read list as one "write,read" string, and /store keeps a
    // copy for /restore.
    s.run("auxiliary/save=KEPT", "auxiliary/store");
    assertEquals("HOME,HOME|RAM|DAT", s.M().results.getS("KEPT"));
    // Worked case: the write path becomes RAM, and "dat|+cwd|ram+" makes the read list
    // RAM|DAT|CWD.
    s.run("auxiliary ram dat|+cwd|ram+");
    assertEquals("RAM", s.M().results.getS("AUX.WRITE"));
    assertEquals("RAM|DAT|CWD", s.M().results.getS("AUX.READ"));
    assertTrue(s.run("auxiliary/list").contains("CWD           = "));
    s.run("auxiliary/load=KEPT");
    assertEquals("HOME", s.M().results.getS("AUX.WRITE"));
    assertEquals("HOME|RAM|DAT", s.M().results.getS("AUX.READ"));
    // Whatever "1 -ram" changes, /restore brings back the list kept by /store.
    s.run("auxiliary 1 -ram", "auxiliary/restore");
    assertEquals("HOME|RAM|DAT", s.M().results.getS("AUX.READ"));
    // READ is a reserved AUX name and cannot be set as an entry.
    assertTrue(s.run("auxiliary home read").contains("AUX table entry READ is reserved"));
    // Loading from a missing result warns and creates no result.
    assertTrue(s.run("auxiliary/load=NOTSAVED").contains("Unable to load aux data from result NOTSAVED"));
    assertNull(s.M().results.get("NOTSAVED"));
  }
}
