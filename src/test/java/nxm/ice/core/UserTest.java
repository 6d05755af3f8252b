/*
 * Tests the Java User core as a decimator. open builds a core of any name with a decimation and
 * one sample format for both ends. run feeds it shorts and returns only what the core reports
 * writing. The tests check that the kept samples follow one count across calls however the buffers
 * are cut, and that byte and int formats keep whole values.
 */
package nxm.ice.core;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import nxm.ice.lib.Core;
import nxm.sys.lib.Data;

/** The Java decimator: every dec-th sample, the phase carried from buffer to buffer. */
public class UserTest {

  static Core open(String name, int dec, String format) {
    Core c = DemodTest.core(name, "JVM");
    c.set("DECIMATION", dec);
    c.setFormats(format, format);
    c.open();
    return c;
  }

  static int[] run(Core c, int... in) {
    // The output has at least one element, so an empty input still gets a valid output Data.
    Data out = new Data(new short[Math.max(in.length, 1)]);
    short[] s = new short[in.length];
    for (int i = 0; i < in.length; i++) s[i] = (short)in[i];
    int n = c.process(new Data(s), s.length, out, out.size);
    int[] r = new int[n];
    for (int i = 0; i < n; i++) r[i] = out.getI(i);
    return r;
  }

  @Test
  public void keepsEveryThirdSampleAcrossBuffers() {
    Core user = open("User", 3, "SI");
    assertArrayEquals(new int[]{0, 3, 6}, run(user, 0, 1, 2, 3, 4, 5, 6));
    assertArrayEquals(new int[]{9}, run(user, 7, 8, 9, 10));
  }

  @Test
  public void buffersShorterThanTheFactorAndEmptyOnesKeepThePhase() {
    Core user = open("User", 5, "SI");
    assertArrayEquals(new int[]{0}, run(user, 0, 1, 2));
    assertArrayEquals(new int[]{5}, run(user, 3, 4, 5));
    // With a factor of 5, samples 6 to 8 fall between the kept 5 and 10, and an empty buffer
    // leaves the count where it was.
    assertArrayEquals(new int[]{}, run(user, 6, 7, 8));
    assertArrayEquals(new int[]{}, run(user));
    assertArrayEquals(new int[]{10}, run(user, 9, 10, 11));
  }

  @Test
  public void byteAndIntSamplesKeepTheirWidth() {
    Core b = open("User", 2, "SB");
    Data bo = new Data(new byte[3]);
    assertArrayEquals(new int[]{3}, new int[]{b.process(new Data(new byte[]{-1, 7, 2, 9, -128}), 5, bo, 3)});
    assertArrayEquals(new byte[]{-1, 2, -128}, new byte[]{bo.getB(0), bo.getB(1), bo.getB(2)});
    Core l = open("User", 2, "SL");
    Data lo = new Data(new int[2]);
    assertArrayEquals(new int[]{2}, new int[]{l.process(new Data(new int[]{70000, 1, -70000, 2}), 4, lo, 2)});
    assertArrayEquals(new int[]{70000, -70000}, new int[]{lo.getL(0), lo.getL(1)});
  }
}
