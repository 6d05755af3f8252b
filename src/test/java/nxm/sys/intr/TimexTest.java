/*
 * Runs TIMEX, TIMER and SETSEED through one launcher session per test and checks the printed text.
 * It covers parsing and formatting times, named parts, rounding, time zones and negative times,
 * measuring elapsed time, and repeating random numbers from a seed.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nxm.sys.lib.KernelTest;

/** TIMEX, TIMER and SETSEED, run from the launcher as a user runs them. */
public class TimexTest {

  /**
   * Every command gets the "-command=" prefix, so all of them run in order in one session and
   * share results.
   */
  private static String run(String... commands) {
    String[] opts = new String[commands.length];
    for (int i = 0; i < commands.length; i++) opts[i] = "-command=" + commands[i];
    return KernelTest.start(opts).replace("\r", "");
  }

  @Test
  public void timexConvertsTimesGivenAsText() {
    // Named outputs split one time into parts: Y gives 2020, FN gives 20200102_030405 and HOUR
    // gives 3. DAY cuts the time to midnight, SSM keeps only the clock, and ROUND=1 takes 05.7 up
    // to 06.
    String out = run("timex 2020:01:02::03:04:05 T1", "say ^T1", "timex 2020:01:02::03:04:05 Y=YR FN=FNM HOUR=H",
        "say \"^YR ^FNM ^H\"", "timex 2020-01-02T03:04:05.5 TERM", "timex 2020:01:02::03:04:05 DAY TERM",
        "timex 2020:01:02::03:04:05 SSM TERM", "timex 2020:01:02::03:04:05.7 ROUND=1 TERM",
        "timex/fmt=\"yyyy-MM-dd HH:mm\" 2020:01:02::03:04:05 OUT", "say ^OUT",
        "timex/infmt=\"dd/MM/yyyy\" \"25/12/2021\" TERM", "timex 1950:01:01::00:01:00 SEC=S", "say ^S",
        "timex NOW NOSUCH=X", "timex FILE=x");
    assertTrue(out, out.contains("2020:01:02::03:04:05.000\n"));
    assertTrue(out, out.contains("2020 20200102_030405 3"));
    assertTrue(out, out.contains("Time = 2020:01:02::03:04:05.500"));
    assertTrue(out, out.contains("Time = 2020:01:02::00:00:00.000"));
    assertTrue(out, out.contains("Time = 03:04:05.000"));
    assertTrue(out, out.contains("Time = 2020:01:02::03:04:06.000"));
    assertTrue(out, out.contains("2020-01-02 03:04\n"));
    assertTrue(out, out.contains("Time = 2021:12:25::00:00:00.000"));
    // 1950:01:01::00:01:00 is one minute past 1950:01:01, so SEC prints 60.0.
    assertTrue(out, out.contains("\n60.0\n"));
    assertTrue(out, out.contains("Illegal time key: NOSUCH=X"));
    // FILE= only writes a time, so with nothing in the first slot to read, TIMEX asks for an
    // input.
    assertTrue(out, out.contains("Need an input parameter in 1st slot - Try INFILE"));
  }

  @Test
  public void timerMeasuresAndSetseedRepeats() {
    // After a 0.2 s pause, elapsed time must be over 0.15. The ON/OFF pair times only the 0.1 s
    // pause, not the pause after OFF. Setting seed 5 twice must repeat the same random number, and
    // 99999999 is above the seed limit.
    String out = run("timer set", "pause 0.2", "timer elapsed EL", "calculator OK EL 0.15 GT", "timer on",
        "pause 0.1", "timer off", "pause 0.1", "timer bogus", "setseed 5", "calculator R1 RANDOM", "setseed 5",
        "calculator R2 RANDOM", "calculator SAME R1 R2 SUB", "setseed 99999999", "setseed/verbose 7");
    assertTrue(out, out.contains("Calc: OK = 1.0"));
    assertTrue(out, out.contains("Bad argument to timer: BOGUS"));
    // Splitting with limit -1 gives two pieces exactly when "Command time = " appears once.
    assertEquals(out, 2, out.split("Command time = ", -1).length);
    // The timed 0.1 s pause must print as 0.1 up to 0.99... seconds.
    assertTrue(out, out.matches("(?s).*\nCommand time = 0\\.[1-9]\\d* seconds\n.*"));
    assertTrue(out, out.contains("Calc: SAME = 0.0"));
    // 2**26 - 1 is 67108863, so 99999999 is refused.
    assertTrue(out, out.contains("Seed value [99999999] exceeds 2**26 - 1"));
    assertTrue(out, out.contains("Seed is 7"));
    // The two random values are cut from their "Calc:" lines; the label is 11 characters long.
    String r1 = out.substring(out.indexOf("Calc: R1 = ") + 11, out.indexOf("\n", out.indexOf("Calc: R1 = ")));
    String r2 = out.substring(out.indexOf("Calc: R2 = ") + 11, out.indexOf("\n", out.indexOf("Calc: R2 = ")));
    assertEquals(r1, r2);
  }

  @Test
  public void timexTakesZoneOffsetsAndNegativeFractions() {
    // A +01:00 offset is taken off to give 02:04:05. "-00:00:01.25" is a negative time of -1.25
    // seconds.
    String out = run("timex 2020-01-02T03:04:05+01:00 TERM", "timex -00:00:01.25 SEC=S", "say ^S");
    assertTrue(out, out.contains("Time = 2020:01:02::02:04:05.000"));
    assertTrue(out, out.contains("\n-1.25\n"));
  }
}
