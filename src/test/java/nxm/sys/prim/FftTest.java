package nxm.sys.prim;

import static nxm.sys.prim.PrimFiles.name;
import static nxm.sys.prim.PrimFiles.open;
import static nxm.sys.prim.PrimFiles.run;
import static nxm.sys.prim.PrimFiles.values;
import static nxm.sys.prim.PrimFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.DataFile;

/** FFT and SPECTRA: spectra of frames of a file, windowed, averaged and scaled. */
public class FftTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A sine of the given cycles per 1024 samples, sampled every millisecond. */
  private String sine(String root, int n, double cycles) {
    double[] v = new double[n];
    // 100 cycles per 1024 samples at 1 ms each puts the peak in bin 100 of a 1024-point FFT.
    for (int i = 0; i < n; i++) v[i] = Math.sin(2 * Math.PI * cycles * i / 1024.0);
    return write(tmp.getRoot(), root, "SF", 0, 0.001, v);
  }

  /** Index of the largest value in frame f of frames of length fs. */
  private static int peak(double[] v, int f, int fs) {
    int p = f * fs;
    for (int i = f * fs; i < (f + 1) * fs; i++) if (v[i] > v[p]) p = i;
    return p - f * fs;
  }

  @Test
  public void sineHasItsPeakInItsBin() {
    String in = sine("sine", 4096, 100), out = name(tmp.getRoot(), "spec");
    run("fft " + in + " " + out + " 1024 /MAG");
    DataFile df = open(out);
    assertEquals(2000, df.getType());
    assertEquals("SF", df.getFormat());
    // A real input of NFFT 1024 gives 512 bins, and 4096/1024 = 4 frames.
    assertEquals(512, df.getFrameSize());
    assertEquals(4.0, df.getSize(), 0);
    // The bin width is 1/(1024 * 0.001 s) and the frames are 1.024 s apart.
    assertEquals(1 / 1.024, df.getXDelta(), 1e-9);
    assertEquals(1.024, df.getYDelta(), 1e-9);
    df.close();
    double[] v = values(out);
    for (int f = 0; f < 4; f++) assertEquals(100, peak(v, f, 512));
    // scaled by 1/(2 NFFT): a unit sine gives 1/4, squared by /MAG
    assertEquals(1 / 16.0, v[100], 1e-5);
  }

  /** OVER sets the step between frames, NAVG averages frames, WIN weights each frame. */
  @Test
  public void overlapAveragingAndWindow() {
    String in = sine("sine", 8192, 100), out = name(tmp.getRoot(), "avg"), db = name(tmp.getRoot(), "db");
    // The arguments are NFFT 1024, NAVG 2, OVER 0.5 and the window. NAVG -1 averages all frames
    // into one spectrum; /LOG gives 10 log10(1/16) = -12.04 dB.
    run("fft " + in + " " + out + " 1024 2 0.5 HANNING /MAG", "fft " + in + " " + db + " 1024 -1 /LOG");
    DataFile df = open(out);
    // 15 frames 512 apart, two to an output
    assertEquals(7.0, df.getSize(), 0);
    assertEquals(1.024, df.getYDelta(), 1e-9);
    df.close();
    double[] v = values(out);
    // the Hanning window halves the amplitude: (1/8) squared
    assertEquals(1 / 64.0, v[3 * 512 + 100], 1e-5);
    // A whole number of cycles per frame leaves bin 110 almost empty.
    assertTrue(v[3 * 512 + 110] < 1e-8);
    double[] l = values(db);
    assertEquals(512, l.length);
    assertEquals(-12.0412, l[100], 1e-3);
  }

  /** A complex input gives NFFT bins, turned so that zero frequency is in the middle. */
  @Test
  public void complexInputIsRotated() {
    double[] v = new double[2048];
    for (int i = 0; i < 1024; i++) {
      // The tone is at -50 cycles per 256 samples.
      double p = -2 * Math.PI * 50 * i / 256.0;
      v[2 * i] = Math.cos(p);
      v[2 * i + 1] = Math.sin(p);
    }
    String in = write(tmp.getRoot(), "cx", "CF", 0, 1, v), out = name(tmp.getRoot(), "spec");
    run("fft " + in + " " + out + " 256 /MAG");
    DataFile df = open(out);
    assertEquals(256, df.getFrameSize());
    // Bins are 1/256 wide and start at -127/256, so -50/256 falls at index 127 - 50 = 77.
    assertEquals(-127 / 256.0, df.getXStart(), 1e-12);
    df.close();
    double[] s = values(out);
    assertEquals(127 - 50, peak(s, 0, 256));
    assertEquals(1.0, s[77], 1e-5);
  }

  /** /NEXP averages from the first spectrum on: a steady sine keeps its level in every output. */
  @Test
  public void exponentialAverageStartsFromFirstSpectrum() {
    String in = sine("sine", 4096, 100), out = name(tmp.getRoot(), "exp");
    run("fft " + in + " " + out + " 1024 /MAG /NEXP=4");
    double[] v = values(out);
    assertEquals(1 / 16.0, v[100], 1e-5);
    assertEquals(1 / 16.0, v[3 * 512 + 100], 1e-5);
  }

  /** With a second input: its spectrum to OUT2 and the cross spectrum conj(X1) X2 to CROSS. */
  @Test
  public void crossSpectrum() {
    String in = sine("sine", 1024, 64), o1 = name(tmp.getRoot(), "o1"), o2 = name(tmp.getRoot(), "o2");
    String x = name(tmp.getRoot(), "x");
    // The same file is fed to both inputs with no window, so conj(X) X is |X|^2: real, 1/16 at bin
    // 64, and OUT2 equals OUT.
    String said = run("fft " + in + " " + o1 + " 1024 1 0 NONE " + in + " " + o2 + " " + x,
        "fft " + in + " " + name(tmp.getRoot(), "y") + " 1024 CROSS=" + name(tmp.getRoot(), "z"));
    DataFile df = open(x);
    assertEquals("CF", df.getFormat());
    df.close();
    double[] c = values(x), a = values(o1);
    assertEquals(1 / 16.0, c[2 * 64], 1e-6);
    assertEquals(0.0, c[2 * 64 + 1], 1e-6);
    assertEquals(a[2 * 64], values(o2)[2 * 64], 0);
    assertTrue(said, said.contains("CROSS parameter is invalid when only one input file supplied"));
  }

  /** SPECTRA is FFT; /1D makes one spectrum of NFFT/2+1 bins, the Nyquist bin unpacked at the end. */
  @Test
  public void spectraOneDimensional() {
    double[] alt = new double[2048];
    // Alternating ±1 puts all its power in the Nyquist bin, the last of the 513.
    for (int i = 0; i < alt.length; i++) alt[i] = (i % 2 == 0) ? 1 : -1;
    String in = write(tmp.getRoot(), "alt", "SF", 0, 0.001, alt), out = name(tmp.getRoot(), "one");
    run("spectra/1D/MAG " + in + " " + out + " 1024");
    double[] v = values(out);
    assertEquals(513, v.length);
    assertEquals(0.25, v[512], 1e-6);
  }

  /** A real transform needs an even NFFT; any other size is taken, /PSD scales to a bin of 1 Hz. */
  @Test
  public void sizesAndPsd() {
    String in = sine("sine", 1000, 102.4), odd = name(tmp.getRoot(), "odd");
    String psd = name(tmp.getRoot(), "psd"), ten = name(tmp.getRoot(), "ten");
    // 999 is odd and refused; 1000 is taken even though it is not a power of two.
    String said = run("fft " + in + " " + odd + " 999", "fft " + in + " " + ten + " 1000 /MAG",
        "fft " + in + " " + psd + " 1000 /PSD");
    assertTrue(said, said.contains("Invalid FFT size parameter: 999"));
    double[] v = values(ten);
    assertEquals(500, v.length);
    // 102.4 cycles per 1024 ms is 100 Hz, bin 100 of 1 Hz
    assertEquals(100, peak(v, 0, 500));
    assertEquals(1 / 16.0, v[100], 1e-5);
    DataFile df = open(psd);
    // With NFFT 1000 at 1 ms, the bin width is 1 Hz.
    assertEquals(1.0, df.getXDelta(), 1e-9);
    df.close();
  }
}
