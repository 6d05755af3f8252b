/*
 * Checks how Convert prints numbers as text, how result names of the form CALC(...) and TEST(...)
 * are evaluated against stored results, and that a date and clock separated by a space parse as
 * one time.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Text forms of numbers and the expressions a result name may hold. */
public class ConvertTest {

  @Test
  public void singleRealNumbersPrintWithoutAWholeFraction() {
    // A single real number in a Data prints without ".0" when it is whole, but a plain Double
    // (last line) keeps it. 1e20 keeps its exponent form, and a two-element double array prints as
    // one complex pair.
    assertEquals("6", Convert.o2s(new Data(6.0)));
    assertEquals("-2.5", Convert.o2s(new Data(-2.5)));
    assertEquals("3", Convert.o2s(new Data(3f)));
    assertEquals("0.1", Convert.o2s(new Data(0.1f)));
    assertEquals("1.0E20", Convert.o2s(new Data(1e20)));
    assertEquals("7", Convert.o2s(new Data(7)));
    assertEquals("(1.0,2.0)", Convert.o2s(new Data(new double[] { 1, 2 })));
    assertEquals("2.0", Convert.o2s(Double.valueOf(2)));
  }

  @Test
  public void calcAndTestNamesAreEvaluated() {
    Midas M = new NeXtMidas(new String[0]).getMidas();
    M.results.put("X", new Data(6.0));
    // The operands are in postfix order: 6 2 * gives 12. TEST gives 1.0 for true (6 > 5) and 0.0
    // for false.
    assertEquals(12.0, Convert.o2d(M.results.get("CALC(X,2,*)")), 0);
    assertEquals(1.0, Convert.o2d(M.results.get("TEST(X,GT,5)")), 0);
    assertEquals(0.0, Convert.o2d(M.results.get("TEST(X,LT,5)")), 0);
    // Spaces separate operands as commas do: 6 1 ADD gives 7.
    assertEquals(7.0, Convert.s2d("CALC(X 1 ADD)", M.results), 0);
    try {
      // An unknown operator throws rather than giving a number.
      M.results.get("CALC(X,NOSUCH,*)");
      fail("unknown operand taken");
    } catch (MidasException expected) {
    }
  }

  @Test
  public void dateAndClockWithASpaceAreOneTime() {
    // The space must not split the text into two values, so the array holds one time, equal to the
    // ISO "T" form.
    double[] v = Convert.o2da("2020-01-02 03:04:05");
    assertEquals(1, v.length);
    assertEquals(Convert.s2d("2020-01-02T03:04:05", null), v[0], 0);
  }
}
