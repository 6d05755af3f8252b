package nxm.ice.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import nxm.ice.lib.Core;
import nxm.sys.lib.Args;
import nxm.sys.lib.Data;

/** The Java demodulator: AM, FM and PM on complex floats, and the LUT mode on 16-bit I/Q. */
public class DemodTest {

  static Core core(String name, String type) {
    // Builds the core the way the command line does, with the variant taken from /CORE.
    return Core.forName(name, Args.parseCommand(null, "CORE/COREOPT=ICE/CORE=" + type));
  }

  private static Core demod(int mode, double fullScale) {
    Core c = core("Demod", "JVM");
    c.set("MODULATION", mode);
    c.set("FULLSCALE", fullScale);
    return c;
  }

  /** Unit vectors at the given angles in degrees, as I/Q pairs. */
  private static float[] turns(double... deg) {
    float[] iq = new float[2 * deg.length];
    for (int i = 0; i < deg.length; i++) {
      iq[2*i] = (float)Math.cos(Math.toRadians(deg[i]));
      iq[2*i+1] = (float)Math.sin(Math.toRadians(deg[i]));
    }
    return iq;
  }

  private static float[] run(Core c, float[] iq) {
    // One output sample for each I/Q pair.
    Data out = new Data(new float[iq.length / 2]);
    int n = c.process(new Data(iq), iq.length, out, out.size);
    float[] r = new float[n];
    for (int i = 0; i < n; i++) r[i] = out.getF(i);
    return r;
  }

  private static short[] run(Core c, short[] iq) {
    Data out = new Data(new short[iq.length / 2]);
    int n = c.process(new Data(iq), iq.length, out, out.size);
    short[] r = new short[n];
    for (int i = 0; i < n; i++) r[i] = out.getI(i);
    return r;
  }

  @Test
  public void amCarrierDemodulatesToItsEnvelope() {
    int n = 32;
    float[] iq = new float[2 * n];
    double[] envelope = new double[n];
    for (int i = 0; i < n; i++) {
      // The envelope is 1 ± 0.5 over 16 samples, on a carrier of 3/16 cycle a sample. The I/Q
      // magnitude is the envelope.
      envelope[i] = 1 + 0.5 * Math.cos(2 * Math.PI * i / 16);
      double carrier = 2 * Math.PI * 3 * i / 16;
      iq[2*i] = (float)(envelope[i] * Math.cos(carrier));
      iq[2*i+1] = (float)(envelope[i] * Math.sin(carrier));
    }
    float[] out = run(demod(1, 1), iq);
    assertEquals(n, out.length);
    for (int i = 0; i < n; i++) assertEquals("sample " + i, envelope[i], out[i], 1e-5);
  }

  @Test
  public void fmGivesPhaseStepsWrappedAtTheBranchCutAcrossBuffers() {
    Core fm = demod(2, 360);  // 360/(2 pi) a radian: output in degrees
    // 170 -> -170 crosses the branch cut: +20, not -340; the first output copies the second.
    float[] a = run(fm, turns(170, -170, -150));
    assertEquals(20, a[0], 1e-3);
    assertEquals(20, a[1], 1e-3);
    assertEquals(20, a[2], 1e-3);
    // The next buffer starts from the last phase, and its first output is its own.
    float[] b = run(fm, turns(160, 0));
    // 160 - (-150) is 310, wrapped to -50. Then 0 - 160 is -160.
    assertEquals(-50, b[0], 1e-3);
    assertEquals(-160, b[1], 1e-3);
  }

  @Test
  public void pmGivesPhaseScaledByFullScaleAndOtherModesNoOutput() {
    // A full scale of 360 gives the phase in degrees.
    float[] out = run(demod(3, 360), turns(30, 120, -60, -135));
    assertEquals(30, out[0], 1e-3);
    assertEquals(120, out[1], 1e-3);
    assertEquals(-60, out[2], 1e-3);
    assertEquals(-135, out[3], 1e-3);
    // LSB is named but not made in Java: the core reports -1.
    Data o = new Data(new float[2]);
    // Mode 4 gives -1 rather than output.
    assertEquals(-1, demod(4, 1).process(new Data(turns(0, 90)), 4, o, 2));
  }

  /** The FPGA tables a Java core builds for mode (3 PM, 2 FM), loaded into a LUT core. */
  private static Core lutCore(int mode, int flags) {
    Demod.JVM tables = (Demod.JVM)core("Demod", "JVM");
    tables.set("MODULATION", mode);
    short[] lut = new short[4 * 1024];
    // Four tables of 1024 entries: entry i is entry i % 1024 of table i / 1024.
    for (int i = 0; i < lut.length; i++) lut[i] = tables.getLUTentry(i / 1024, i % 1024);
    Core c = core("Demod", "JVM");
    // Mode 9 is the LUT mode, which uses the tables given.
    c.set("MODULATION", 9);
    c.set("LUT.DATA", lut);
    c.set("LUT.FLAGS", flags);
    return c;
  }

  @Test
  public void lutModeGivesPhaseAndItsStepsAsSixteenBitTurns() {
    int n = 16;
    short[] iq = new short[2 * n];
    for (int i = 0; i < n; i++) {  // a sixteenth of a turn a sample, through all four quadrants
      iq[2*i] = (short)Math.round(16000 * Math.cos(2 * Math.PI * i / n));
      iq[2*i+1] = (short)Math.round(16000 * Math.sin(2 * Math.PI * i / n));
    }
    short[] pm = run(lutCore(3, 2), iq);
    // 65536 / 16 is 4096 a step. The cast wraps step 8 (32768) to -32768. The tolerance is 8.
    for (int i = 0; i < n; i++) assertEquals("PM " + i, (short)(4096 * i), pm[i], 8);
    short[] fm = run(lutCore(2, 3), iq);
    // A steady turn gives the same 4096 step every sample.
    for (int i = 0; i < n; i++) assertEquals("FM " + i, 4096, fm[i], 8);
  }

  @Test
  public void lutModeTakesFullScaleNegativeSamples() {
    // -32768 is the most negative short, and its negation doesn't fit in 16 bits.
    short[] pm = run(lutCore(3, 2), new short[] { -32768, -32768, 0, -32768 });
    assertEquals((short)(4096 * 10), pm[0], 8);  // -135 degrees
    assertEquals((short)(4096 * 12), pm[1], 8);  // -90 degrees
  }
}
