/*
 * Runs the CALCULATOR intrinsic through KernelTest.start and checks the terminal text it prints,
 * along with the results that later SAY commands read back with ^NAME. Each test passes its whole
 * command list in one start call, so results stored by earlier commands are still there for later
 * ones. Carriage returns are stripped so the expected strings can use plain newlines on any host.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nxm.sys.lib.KernelTest;

/** The stack calculator, run from the launcher as a user runs it. */
public class CalculatorTest {

  /**
   * Turns each command into its own "-command=" option, keeping their order, so the session runs
   * them one after another exactly as listed.
   */
  private static String run(String... commands) {
    String[] opts = new String[commands.length];
    for (int i = 0; i < commands.length; i++) opts[i] = "-command=" + commands[i];
    return KernelTest.start(opts).replace("\r", "");
  }

  @Test
  public void calculatorStoresItsLabelAndStackOutputs() {
    // Worked values: X is 3*4/2 = 6. PUSH repeats the 3, so MUL gives 9 into SQ. <> swaps 3 and 4,
    // so SUB gives 4-3 = 1 into Q. R1 gets 1+2 = 3 and R2 gets 4. C is (1+2i)(3+4i) = -5+10i, and
    // MULC conjugates the second operand: (1+2i)(3-4i) = 11+2i.
    String out = run("calculator X 3 4 MUL 2 DIV", "say ^X", "calculator 3 PUSH MUL =SQ",
        "calculator Q 3 4 <> SUB", "calculator 1 2 ADD =R1 4 =R2", "say \"^SQ ^Q ^R1 ^R2\"",
        "calculator P 5 PUSH POP", "calculator C (1,2) (3,4) MUL", "calculator CC (1,2) (3,4) MULC");
    // The labelled line shows the double 6.0, while "say ^X" prints the stored result as 6 on the
    // next line.
    assertTrue(out, out.contains("Calc: X = 6.0\n6\n"));
    assertTrue(out, out.contains("9 1 3 4"));
    assertTrue(out, out.contains("Calc: P = 5.0"));
    assertTrue(out, out.contains("Calc: C = (-5.0,10.0)"));
    assertTrue(out, out.contains("Calc: CC = (11.0,2.0)"));
  }

  @Test
  public void switchesChooseTypeAndFormat() {
    // /type=L makes 7/2 an integer division, so W is 3. /type=F keeps 1/3 in single precision,
    // printed as 0.33333334. N is sqrt(2) cut to three decimals by the F6.3 form.
    String out = run("calculator/type=L W 7 2 DIV", "calculator/hex H 255", "calculator/bin B 5",
        "calculator/hex/type=D HD 1", "calculator/nform=(F6.3) N 2 SQRT", "calculator/type=F F 1 3 DIV",
        "say ^H");
    assertTrue(out, out.contains("Calc: W = 3\n"));
    assertTrue(out, out.contains("Calc: H = 0x000000FF"));
    // Hex and binary output is padded to 32 bits for the default type, so 5 shows as 29 zeros
    // followed by 101.
    assertTrue(out, out.contains("Calc: B = 0b00000000000000000000000000000101"));
    // With /type=D, the hex form shows the IEEE 754 bits of the double 1.0.
    assertTrue(out, out.contains("Calc: HD = 0x3FF0000000000000"));
    assertTrue(out, out.contains("Calc: N = 1.414"));
    assertTrue(out, out.contains("Calc: F = 0.33333334"));
    // The stored result H keeps its hex text, so SAY prints the same padded form on a line of its
    // own.
    assertTrue(out, out.contains("\n0x000000FF\n"));
  }

  @Test
  public void mistakesAreReported() {
    // Each bad command only prints an error, and the session goes on: the final SAY proves that
    // later commands still run.
    String out = run("calculator V 2 NOSUCH", "calculator 1X 2", "calculator Y ADD", "calculator Y 1 2",
        "say after");
    assertTrue(out, out.contains("Could not convert argument NOSUCH to constant in (2,NOSUCH,...)"));
    assertTrue(out, out.contains("Calculator results label must start with a letter"));
    assertTrue(out, out.contains("Insufficient parameters on stack for operator ADD"));
    // "Y 1 2" leaves one value beyond the stored result, so the stack check fails.
    assertTrue(out, out.contains("Invalid number of arguments parsed, 1 left on stack"));
    assertTrue(out, out.contains("after"));
  }
}
