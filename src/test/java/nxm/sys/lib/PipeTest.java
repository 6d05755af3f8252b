package nxm.sys.lib;

import static nxm.sys.prim.PrimFiles.name;
import static nxm.sys.prim.PrimFiles.open;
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

/**
 * Pipes between primitives in a macro (PIPE ON ... PIPE OFF): what goes through a pipe is what
 * the same primitives make file by file, whatever the lengths the writer and readers transfer.
 */
public class PipeTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  @Rule
  public Timeout timeout = Timeout.seconds(30);

  private String sine(int n) {
    double[] v = new double[n];
    // 100 cycles in 1024 samples plus a ramp of 0.001 a sample, so no two FFT frames hold the same
    // values.
    for (int i = 0; i < n; i++) v[i] = Math.sin(2 * Math.PI * 100 * i / 1024.0) + 0.001 * i;
    return write(tmp.getRoot(), "sine", "SF", 0, 0.001, v);
  }

  private void assertSameFile(String expected, String actual) {
    DataFile e = open(expected), a = open(actual);
    assertEquals(e.getType(), a.getType());
    assertEquals(e.getFormat(), a.getFormat());
    // Delta 0: the header values must match exactly.
    assertEquals(e.getSize(), a.getSize(), 0);
    assertEquals(e.getXDelta(), a.getXDelta(), 0);
    assertEquals(e.getYDelta(), a.getYDelta(), 0);
    e.close();
    a.close();
    // Values are compared with no tolerance: a pipe must give the same numbers as the file.
    assertArrayEquals(values(expected), values(actual), 0);
  }

  @Test
  public void sourcefileIntoFftAsFiles() throws Exception {
    File d = tmp.getRoot();
    String in = sine(8192), piped = name(d, "piped"), direct = name(d, "direct");
    // _a is a pipe. The writer's transfer length 3000 differs from the 1024-point FFT reader, so
    // transfers don't line up.
    String said = runMacro(d, "pipe on",
        "sourcefile " + in + " _a /REPLAY=FILE /RT=FALSE /TL=3000",
        "fft _a " + piped + " 1024 2 0.5 HANNING /MAG",
        "pipe off",
        "fft " + in + " " + direct + " 1024 2 0.5 HANNING /MAG");
    // The macro printed nothing, so neither side reported an error.
    assertEquals("", said.trim());
    assertSameFile(direct, piped);
  }

  /** At the prompt each piped command runs on a thread of its own, opened before the next line. */
  @Test
  public void pipeTypedAtThePrompt() throws Exception {
    File d = tmp.getRoot();
    String in = sine(8192), piped = name(d, "piped"), direct = name(d, "direct");
    // Each -command is one prompt line, so the pipe commands run on their own threads here, not in
    // a macro.
    KernelTest.start("-command=pipe on", "-command=sourcefile " + in + " _a /REPLAY=FILE /RT=FALSE /TL=3000",
        "-command=fft _a " + piped + " 1024 /MAG", "-command=pipe off", "-command=fft " + in + " " + direct + " 1024 /MAG");
    assertSameFile(direct, piped);
  }

  /**
   * A reader waiting for its pipe lets the others of the macro's pipe take their steps, but not
   * one that would wait in turn for it: here FCALCULATOR waits on SOURCEFILE while FFT, MUX and
   * STATISTICS wait on it. Two readers of one pipe each get all of it.
   */
  @Test
  public void chainsAndTwoReaders() throws Exception {
    File d = tmp.getRoot();
    String in = sine(8192), spec = name(d, "spec"), mux = name(d, "mux");
    // Transfer lengths 700, 3000 and 1024 all differ. _a has two readers (FCALCULATOR, MUX), and
    // _b has three (FFT, MUX, STATISTICS).
    String said = runMacro(d, "pipe on",
        "sourcefile " + in + " _a /REPLAY=FILE /RT=FALSE /TL=700",
        "fcalculator _b _a 2 * /TL=3000",
        "fft _b " + spec + " 1024 /MAG",
        "mux _a _b " + mux,
        "statistics _b ELEM=n SUM=s",
        "pipe off",
        "say \"n=^n\"",
        "fcalculator " + name(d, "twice") + " " + in + " 2 *",
        "fft " + name(d, "twice") + " " + name(d, "spec2") + " 1024 /MAG",
        "mux " + in + " " + name(d, "twice") + " " + name(d, "mux2"));
    // STATISTICS saw all 8192 elements of _b through the pipe.
    assertTrue(said, said.contains("n=8192.0"));
    assertSameFile(name(d, "spec2"), spec);
    assertSameFile(name(d, "mux2"), mux);
  }

  /**
   * A reader before its writer finds no pipe (on the macro's thread none can come while it waits):
   * it fails with its message, leaves the pipe, and the others and the macro go on.
   */
  @Test
  public void readerWithoutWriterFailsAndPipeEnds() throws Exception {
    File d = tmp.getRoot();
    String in = sine(2048);
    // The FFT reader comes before its writer and must fail. SOURCEFILE and STATISTICS still share
    // _z.
    String said = runMacro(d, "pipe on",
        "fft _z " + name(d, "spec") + " 1024",
        "sourcefile " + in + " _z /REPLAY=FILE /RT=FALSE",
        "statistics _z ELEM=n",
        "pipe off",
        "say \"n=^n\"");
    assertTrue(said, said.contains("Could not open _z: Could not find"));
    assertTrue(said, said.contains("n=2048.0"));
  }

  /**
   * At the prompt, a command that fails closes what it opened: the reader of a writer that failed
   * while it ran ends, and so does one whose writer failed to open (at PIPE OFF), with its error.
   */
  @Test
  public void readerOfAFailedWriterEnds() throws Exception {
    File d = tmp.getRoot();
    // CONTINUOUS replay keeps the writer running until OPENFILE on a missing file makes it fail.
    // In the second block, "nofile" fails at open.
    String said = KernelTest.start("-command=pipe on", "-command=sourcefile " + sine(2048) + " _s /REPLAY=CONTINUOUS /ID=SF",
        "-command=fft _s " + name(d, "x") + " 256", "-command=sendto SF OPENFILE 0 nosuch", "-command=pipe off",
        "-command=pipe on", "-command=sourcefile nofile _s /REPLAY=FILE", "-command=fft _s " + name(d, "y") + " 1024",
        "-command=pipe off", "-command=say after");
    // Both readers end with their errors instead of waiting.
    assertTrue(said, said.contains("Could not open NOSUCH") && said.contains("FFT: Could not open _s"));
    assertTrue(said, said.contains("after"));
  }

  /** THIN keeps of a pipe what it keeps of the file, across its transfers. */
  @Test
  public void thinOfAPipe() throws Exception {
    File d = tmp.getRoot();
    String in = sine(8192), piped = name(d, "piped"), direct = name(d, "direct");
    // Only the file-by-file THIN gets the same arguments; the piped THIN reads transfers of
    // whatever length SOURCEFILE writes.
    runMacro(d, "pipe on", "sourcefile " + in + " _p /REPLAY=FILE /RT=FALSE", "thin _p " + piped + " 1000 3000", "pipe off",
        "thin " + in + " " + direct + " 1000 3000");
    assertSameFile(direct, piped);
  }
}
