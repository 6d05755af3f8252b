/*
 * Tests the Java Noop core through UserTest's helpers. With a decimation of 4 it keeps every
 * fourth sample, counted across calls. Without one it passes each sample, and it fails with an
 * overflow when the output is too small.
 */
package nxm.ice.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import nxm.ice.lib.Core;
import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;

/** The Java pass-through core, decimating through its input -> decimate -> output stream chain. */
public class NoopTest {

  @Test
  public void decimatesThroughTheStreamChainAcrossBuffers() {
    Core noop = UserTest.open("Noop", 4, "SI");
    assertArrayEquals(new int[]{0, 4}, UserTest.run(noop, 0, 1, 2, 3, 4, 5, 6));
    assertArrayEquals(new int[]{8}, UserTest.run(noop, 7, 8));
    // 9 and 10 fall between the kept samples 8 and 12, so nothing comes out, yet the count still
    // moves on.
    assertArrayEquals(new int[]{}, UserTest.run(noop, 9, 10));
    assertArrayEquals(new int[]{12}, UserTest.run(noop, 11, 12, 13));
  }

  @Test
  public void withoutDecimationEverySamplePassesUntilTheOutputIsFull() {
    Core noop = DemodTest.core("Noop", "JVM");
    noop.setFormats("SI", "SI");
    noop.open();
    assertArrayEquals(new int[]{5, -6, 7}, UserTest.run(noop, 5, -6, 7));
    try {
      // There is room for two samples and three go in, so process must throw rather than return a
      // short count.
      noop.process(new Data(new short[]{1, 2, 3}), 3, new Data(new short[2]), 2);
      fail("three samples went into room for two");
    } catch (MidasException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("overflow"));
    }
  }
}
