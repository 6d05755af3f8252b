/*
 * Checks that 2.5 s past an origin, at 0.001 s a tick, gives 2500 ticks, both by the instance call
 * and by the static call given the origin's seconds.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Tick counts between two times. */
public class TimeTest {
  @Test
  public void ticksCountFromTheOrigin() {
    Time origin = new Time("2024:03:15::00:00:00");
    Time later = new Time("2024:03:15::00:00:02.5");
    assertEquals(2500, later.toTimeTicks(origin, 0.001));
    assertEquals(2500, Time.toTimeTicks(origin.getSec(), later, 0.001));
  }
}
