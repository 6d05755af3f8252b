/*
 * Runs ASSERT and ASK through KernelTest.start, one -command option per command, and checks the
 * printed text. run drops carriage returns so the expected lines match on any platform. The ASSERT
 * test covers passing, failing, skipped, missing and expected-exception results, a totals table, a
 * group summary and two usage errors. The ASK test swaps System.in for canned answers and puts it
 * back afterwards.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

import nxm.sys.lib.KernelTest;

/** ASSERT and ASK, run from the launcher as a user runs them. */
public class AssertTest {

  private static String run(String... commands) {
    String[] opts = new String[commands.length];
    for (int i = 0; i < commands.length; i++) opts[i] = "-command=" + commands[i];
    return KernelTest.start(opts).replace("\r", "");
  }

  @Test
  public void assertCountsTestsAndSummarisesGroups() {
    String out = run("assert/init=ST", "assert 1 eq 1", "assert/text=\"numbers\" 1 eq 2",
        "assert/stat=S1 \"abc\" eqs \"abc\"", "assert/noop", "assert/noop=MISS",
        "assert/except/text=\"throws\" ^UNDEF eq 1", "assert/test=false 1 eq 2", "assert/total=TEST/label=TT",
        "say \"^S1 ^TT.TEST_COUNT ^TT.PASS_COUNT ^TT.FAIL_COUNT ^TT.MISS_COUNT ^TT.NOOP_COUNT ^TT.MSG\"",
        "table G CREATE {TEXT=Group1}", "assert/group=G 1 eq 1", "assert/group=G 2 eq 3",
        "assert/group=G/summary", "assert/total=BAD", "assert/summary 1 eq 1");
    assertTrue(out, out.contains("TEST..................................................................PASS"));
    assertTrue(out, out.contains("numbers...............................................................FAIL <--"));
    assertTrue(out, out.contains("TEST..................................................................N/A <--"));
    assertTrue(out, out.contains("TEST..................................................................MISS <--"));
    assertTrue(out, out.contains("throws................................................................PASS"));
    assertTrue(out, out.contains("ASSERT: 1 eq 2 fails..................................................PASS"));
    // S1 holds PASS, and table TT counts seven tests: four passing, and one each failing, missing
    // and no-op, with a message because one failed.
    assertTrue(out, out.contains("PASS 7 4 1 1 1 FAILED SOME TESTS"));
    assertTrue(out, out.contains("Group1................................................[PASS=1 FAIL=1].FAIL <--"));
    assertTrue(out, out.contains("Illegal value for /TOTAL= given 'BAD'"));
    assertTrue(out, out.contains("Can not use /SUMMARY without /GROUP="));
  }

  @Test
  public void askStoresTheAnswerOrTheDefault() {
    InputStream in = System.in;
    // The first answer is empty, so A takes the bracketed default 10. The same line goes to B and
    // to Q:C: B ends as FOO, while C keeps foo bar as typed.
    System.setIn(new ByteArrayInputStream("\nfoo bar\nfoo bar\n".getBytes()));
    String out;
    try {
      out = run("ask A \"Size [10]\"", "ask B \"Name\"", "ask Q:C \"Name\"", "say \"^A|^B|^C\"");
    } finally {
      System.setIn(in);
    }
    assertTrue(out, out.contains("Size [10]Name"));
    assertTrue(out, out.contains("10|FOO|foo bar"));
  }
}
