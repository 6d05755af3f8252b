package nxm.sys.prim;

import static nxm.sys.prim.PrimFiles.name;
import static nxm.sys.prim.PrimFiles.open;
import static nxm.sys.prim.PrimFiles.run;
import static nxm.sys.prim.PrimFiles.runMacro;
import static nxm.sys.prim.PrimFiles.values;
import static nxm.sys.prim.PrimFiles.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import nxm.sys.lib.DataFile;

/** SOURCEFILE: segments of a file, reduced, replayed and paced, to a file or a pipe. */
public class SourcefileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * A replay or pacing that never ended would otherwise hang the build.
   */
  @Rule
  public Timeout timeout = Timeout.seconds(30);

  /** A ramp 0, 1, ... n-1 of X delta 0.5. */
  private String ramp(String root, int n) {
    double[] v = new double[n];
    for (int i = 0; i < n; i++) v[i] = i;
    // X start 10, so the values also equal their element offsets.
    return write(tmp.getRoot(), root, "SF", 10, 0.5, v);
  }

  private static double[] range(double from, double to) {
    // Both ends are included: range(10, 33) has 24 values.
    double[] v = new double[(int)(to - from) + 1];
    for (int i = 0; i < v.length; i++) v[i] = from + i;
    return v;
  }

  private static double[] concat(double[]... parts) {
    int n = 0;
    for (double[] p : parts) n += p.length;
    double[] v = new double[n];
    n = 0;
    for (double[] p : parts) {
      System.arraycopy(p, 0, v, n, p.length);
      n += p.length;
    }
    return v;
  }

  @Test
  public void copiesSegmentInWholeTransfers() {
    String in = ramp("ramp", 100), out = name(tmp.getRoot(), "out");
    // START and STOP count elements. The ramp's X start is 10, yet the output begins at value 10.
    run("sourcefile " + in + " " + out + " 10 30 /TL=8 /REPLAY=FILE /RT=FALSE");
    // transfers of 8 from START until one passes STOP: 10-17, 18-25, 26-33
    assertArrayEquals(range(10, 33), values(out), 0);
  }

  /** REDUCTION keeps one transfer of every REDUCTION and multiplies the delta by it. */
  @Test
  public void reductionSkipsTransfersAndScalesDelta() {
    String in = ramp("ramp", 100), out = name(tmp.getRoot(), "red");
    // START 0, STOP 40, REDUCTION 2. Of the transfers 0-7, 8-15 and so on, every second one is
    // kept. The delta becomes 0.5 * 2 = 1.0.
    run("sourcefile " + in + " " + out + " 0 40 0 2 /TL=8 /REPLAY=FILE /RT=FALSE");
    assertArrayEquals(concat(range(0, 7), range(16, 23), range(32, 39)), values(out), 0);
    DataFile df = open(out);
    assertEquals(1.0, df.getXDelta(), 0);
    df.close();
  }

  /** A negative REPLAY plays the file that many times, then it ends. */
  @Test
  public void nShotReplaysTheSegment() {
    String in = ramp("ramp", 100), out = name(tmp.getRoot(), "shots");
    // From 90 to the end is 10 elements. That is a transfer of 8 and one of 2, played three times.
    run("sourcefile " + in + " " + out + " 90 /TL=8 /REPLAY=-3 /RT=FALSE");
    assertArrayEquals(concat(range(90, 99), range(90, 99), range(90, 99)), values(out), 0);
  }

  /** /RT paces each transfer to the time it spans in the file (TL times delta times reduction). */
  @Test
  public void realTimePacesTransfers() {
    double[] v = new double[40];
    // 40 samples 0.01 apart, in transfers of 10, are four transfers of 0.1 s.
    String in = write(tmp.getRoot(), "fast", "SF", 0, 0.01, v), out = name(tmp.getRoot(), "rt");
    long t0 = System.nanoTime();
    run("sourcefile " + in + " " + out + " /TL=10 /REPLAY=FILE /RT=TRUE");
    double secs = (System.nanoTime() - t0) / 1e9;
    // four transfers of 0.1 s: the last three wait for the one before
    assertTrue("took " + secs, secs >= 0.29);
    assertEquals(40, values(out).length);
  }

  /** OPENFILE switches the input; CLOSEFILE closes it, so the passes find no data. */
  @Test
  public void openAndCloseFileMessages() throws Exception {
    // "first" holds only zeros, so a maximum of 99 proves the data came from "other".
    String other = ramp("other", 100), first = write(tmp.getRoot(), "first", "SF", 0, 1, new double[100]);
    String out = runMacro(tmp.getRoot(), "pipe on",
        "sourcefile " + first + " _p 90 /TL=8 /REPLAY=-2 /RT=FALSE /ID=SF",
        "message send SF OPENFILE 0 \"" + other + "\"",
        "statistics _p ELEM=n MAX=mx MIN=mn",
        "pipe off",
        "say \"n=^n max=^mx min=^mn\"",
        "pipe on",
        "sourcefile " + first + " _q /TL=8 /REPLAY=-2 /RT=FALSE /ID=SF",
        "message send SF CLOSEFILE",
        "statistics _q ELEM=m",
        "pipe off",
        "say \"m=^m\"");
    // Two passes of elements 90-99 of "other" make 20 elements.
    assertTrue(out, out.contains("n=20.0 max=99.0 min=90.0"));
    assertTrue(out, out.contains("m=0.0"));
  }
}
