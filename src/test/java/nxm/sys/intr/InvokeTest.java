/*
 * Runs NEW and INVOKE through the launcher and checks what SAY prints for the objects they build.
 * NEW constructs Java objects, with optional constructor arguments or a {field=value} table, as
 * well as primitive arrays. INVOKE calls instance or static methods and stores the return value in
 * a result when one is named. The last test confirms that bad names, a bad syntax for initial
 * values and unknown methods are reported without stopping the remaining commands.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nxm.sys.lib.KernelTest;

/** NEW and INVOKE, run from the launcher as a user runs them. */
public class InvokeTest {

  /**
   * Each command becomes a -command= option, and carriage returns are stripped so the assertions
   * can match "\n" on any platform.
   */
  private static String run(String... commands) {
    String[] opts = new String[commands.length];
    for (int i = 0; i < commands.length; i++) opts[i] = "-command=" + commands[i];
    return KernelTest.start(opts).replace("\r", "");
  }

  @Test
  public void newBuildsObjectsAndArraysThatInvokeCalls() {
    String out = run("new java.lang.StringBuilder(abc) SB", "invoke SB.append(\"def\")", "invoke L SB.length()",
        "new java.util.ArrayList AL", "invoke AL.add(\"x\")", "invoke N AL.size()",
        "new java.awt.Point P {X=3,Y=4}", "invoke D P.distance(0,0)", "set S hello",
        "invoke U=S.toUpperCase() V=S.length()", "invoke M java.lang.Math.abs(\"-2.5\")",
        "say \"^SB ^L ^N ^D ^U ^V ^M\"", "new int[] IA {1,2,3}", "new double[2][3] DA",
        "say \"^IA.2 ^DA.length ^DA.0.length\"", "new java.lang.StringBuilder(ab) SQ",
        "invoke Q \"SQ.append(cd)\"", "say \"quoted ^Q\"");
    // Traced: SB grows from abc to abcdef (length 6), AL holds one item, Point(3,4) lies 5.0 from
    // the origin, "hello" upper-cased is HELLO with length 5, and abs(-2.5) is 2.5.
    assertTrue(out, out.contains("abcdef 6 1 5.0 HELLO 5 2.5"));
    assertTrue(out, out.contains("quoted abcd"));
    // IA.2 is the third element of {1,2,3}, DA.length is the outer size 2, and DA.0.length is the
    // inner size 3.
    assertTrue(out, out.contains("3 2 3"));
  }

  @Test
  public void newBuildsCharArrays() {
    String out = run("new char[] CA {1,2}", "say \"c=^CA.1 n=^CA.length\"");
    // CA.1 is the second element, 2, and the array holds two elements.
    assertTrue(out, out.contains("c=2 n=2"));
  }

  @Test
  public void mistakesAreReported() {
    String out = run("new java.lang.NoSuchClass X", "new int[] IB", "new int[2] IC {1,2}", "set S hello",
        "invoke Q NOSUCH.foo()", "invoke Q S.nosuch()", "invoke Q S.length(", "say after");
    assertTrue(out, out.contains("NEW: Could not find Object named: java.lang.NoSuchClass"));
    assertTrue(out, out.contains("Illegal syntax for initial value. Must start with '{'"));
    assertTrue(out, out.contains("Cannot include both array size and an initial value"));
    assertTrue(out, out.contains("INVOKE: Could not find Object named: NOSUCH"));
    assertTrue(out, out.contains("No method nosuch with 0 arguments in java.lang.String"));
    assertTrue(out, out.contains("Missing closing right parenthesis"));
    // The final SAY still prints, which shows that each earlier error was reported and the run
    // went on.
    assertTrue(out, out.contains("after"));
  }
}
