/*
 * Runs NeXtMidas macros from temporary .mm files through the launcher and compares the trimmed
 * text they print. The tests cover typed parameters with defaults and switches, IF/ELSEIF/ELSE
 * including the one-line THEN form, caret substitution evaluated each time a line runs,
 * DO/LOOP/WHILE/FOREACH with BREAK, multi-level BREAK and CONTINUE, CALL into subroutines with
 * their own results, background calls, script lookup through HOMEPATH, TRAP, and the reports for
 * malformed macros.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.KernelTest;

/** Macros and their control flow, run from the launcher as a user runs them. */
public class MacroTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Writes a macro and runs it with -command=%name args /MFN=file; returns what it printed. */
  private String run(String name, String args, String... lines) throws IOException {
    // newFile fails if the name already exists, so each macro name may be used only once per test.
    File f = tmp.newFile(name + ".mm");
    Files.write(f.toPath(), String.join("\n", lines).concat("\n").getBytes());
    // The macro is looked up by the %name command and loaded from the file given with /MFN.
    return KernelTest.start("-command=%" + name + " " + args + " /MFN=" + f.getPath());
  }

  private static String said(String out) {
    return out.replace("\r", "").trim();
  }

  @Test
  public void macroTakesTypedParametersAndSwitches() throws IOException {
    String out = run("params", "4", "startmacro D:GAIN[2.5] S:NAME[bob] /SW=def",
        "  switch get SW S none", "  say \"^GAIN ^NAME ^S\"", "endmacro");
    // The argument 4 overrides GAIN's default of 2.5, while NAME keeps its default bob (shown
    // upper-cased) and SW its default def.
    assertEquals("4 BOB def", said(out));
  }

  @Test
  public void conditionalsTakeOneBranch() throws IOException {
    String out = run("cond", "", "startmacro", "  results A 2", "  results B 5",
        "  if A eq 1", "    say one", "  elseif A eq 2", "    if B gt 4", "      say two-big",
        "    else", "      say two-small", "    endif", "  else", "    say other", "  endif",
        "  if A eq 9 then say wrong", "  if A eq 2 then say oneline", "endmacro");
    // With A=2 and B=5, only the nested two-big branch runs. Of the one-line forms, only A eq 2
    // prints, and it prints as ONELINE.
    assertEquals("two-big\nONELINE", said(out));
  }

  @Test
  public void testsOnResultsAndParametersTakeTheirValueWhenTheLineRuns() throws IOException {
    String out = run("carets", "", "startmacro D:GAIN[2.5]", "  set X 1", "  if ^X eq 1", "    say one",
        "  else", "    say other", "  endif", "  if ^GAIN gt 3", "    say big", "  elseif ^GAIN gt 2",
        "    say mid", "  endif", "  while ^X lt 3", "    calc X X 1 +", "  endwhile", "  say w^X", "endmacro");
    // ^X is substituted on every pass through the WHILE line, so the loop sees 1, then 2, and
    // stops at 3.
    assertEquals("one\nmid\nw3", said(out));
  }

  @Test
  public void loopsWithBreakAndContinue() throws IOException {
    String out = run("loops", "", "startmacro",
        "  do i 1 3", "    if i eq 2", "      continue", "    endif", "    say d^i", "  enddo",
        "  loop 2 k", "    say l^k", "  endloop",
        "  results N 0", "  while N lt 5", "    calc N N 1 +", "    if N eq 3", "      break",
        "    endif", "  endwhile", "  say w^N",
        "  foreach it inlist \"a,b\"", "    say f^it", "  endfor",
        "  do i 1 2", "    do j 1 2", "      if j eq 2", "        break 2", "      endif",
        "      say n^i^j", "    enddo", "  enddo", "endmacro");
    // Traced: DO skips i=2 (d1, d3); LOOP runs k=1,2; WHILE breaks at N=3; FOREACH visits a and b;
    // "break 2" at j=2 leaves both loops after n11.
    assertEquals("d1\nd3\nl1\nl2\nw3\nfa\nfb\nn11", said(out));
  }

  @Test
  public void callReturnsFromSubroutineThatKeepsItsOwnResults() throws IOException {
    String out = run("calls", "", "startmacro", "  set A 1", "  call square 7 SQ", "  say \"sq=^SQ A=^A\"",
        "  goto done", "  say skipped", "  label done", "endmacro",
        "subroutine square D:V S:OUT", "  calc T V V *", "  set A 99", "  results/parent ^OUT ^T", "return");
    // The subroutine computes 7*7=49 and writes it into the caller's SQ through /parent. Its "set
    // A 99" stays in its own results, so A is still 1, and GOTO skips "say skipped".
    assertEquals("sq=49 A=1", said(out));
  }

  @Test
  public void subroutineArgumentsLeaveTheCallersResultsAlone() throws IOException {
    String out = run("subargs", "", "startmacro", "  set V 5", "  call sq 7", "  say \"V=^V\"", "endmacro",
        "subroutine sq D:V", "  say \"in=^V\"", "return");
    // The subroutine parameter V is 7 inside it, while the caller's V stays 5.
    assertEquals("in=7\nV=5", said(out));
  }

  @Test
  public void callInBackgroundRunsSubroutineBesideTheMacroAgainOnceItEnded() throws IOException {
    String out = run("bgcalls", "", "startmacro", "  call/bg w 3", "  pause 0.5", "  call w 4", "  call/bg w 5",
        "  pause 0.5", "endmacro", "subroutine w L:N", "  say bg-^N", "return");
    // Each PAUSE gives the background call time to finish, which fixes the order of the three
    // lines.
    assertEquals("bg-3\nbg-4\nbg-5", said(out));
  }

  @Test
  public void scriptOptionFindsRelativeNameInHomepath() throws IOException {
    Files.write(tmp.newFile("rel.mm").toPath(), "startmacro\n  say rel-ran\nendmacro\n".getBytes());
    // The relative script name rel.mm is found in the directory that HOMEPATH sets.
    assertEquals("rel-ran", said(KernelTest.start("-command=homepath " + tmp.getRoot(), "-script=rel.mm")));
  }

  @Test
  public void trapCatchesErrorsAndBadMacrosAreReported() throws IOException {
    String out = run("traps", "", "startmacro", "  trap error caught", "  say ^no_such_result",
        "  say missed", "  label caught", "  say caught", "endmacro");
    // Only the last line is compared, because the trapped error may print a report above it.
    assertEquals("caught", said(out).substring(said(out).lastIndexOf('\n') + 1));
    assertTrue(out.indexOf("missed") < 0);
    assertTrue(run("bad1", "", "say hi", "endmacro").contains("Macro must begin with STARTMACRO"));
    assertTrue(run("bad2", "", "startmacro", "  goto nowhere", "endmacro")
        .contains("Label name NOWHERE not found"));
  }
}
