/*
 * Builds a small SP3 orbit file, writes it with an .sp3 extension, then runs STATUS and DATALIST
 * on it and checks the header summary and the first epoch listed. The shared helper takes the file
 * type, 'P' for positions only or 'V' for positions plus velocities, and returns the printed
 * output so the velocity test can add its own checks.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** An SP3 orbit file opened by its extension, its header and epochs listed. */
public class Sp3FileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Pads with spaces on the right to at least 60 characters, so each header record has a fixed
   * width.
   */
  private static String pad(String s) {
    return String.format("%-60s", s);
  }

  @Test
  public void opensAndListsEpochs() throws Exception {
    opensAndListsEpochs('P');
  }

  /** Velocity records: dm/s, and a clock rate in 1e-4 microseconds a second. */
  @Test
  public void velocityFileGivesClockRateInSecondsPerSecond() throws Exception {
    String out = opensAndListsEpochs('V');
    // 1000.0 dm/s lists as 100.0 m/s, and a clock rate of 5.0 in units of 1e-4 microseconds a
    // second is 5.0E-10 seconds per second.
    assertTrue(out, out.contains("VEL=\"(100.0,-200.0,300.0)\"") && out.contains(",CROC=5.0E-10}"));
  }

  private String opensAndListsEpochs(char type) throws Exception {
    StringBuilder sb = new StringBuilder();
    sb.append(pad("#a" + type + "2020  1  2  3  4  5.00000000       2 ORBIT IGS08 HLM  IGS")).append('\n');
    sb.append(pad("## 2086 270245.00000000   900.00000000 58850 0.1278356481481")).append('\n');
    sb.append(pad("+    1     1" + "  0".repeat(16))).append('\n');
    for (int i = 0; i < 4; i++) sb.append(pad("+        " + "  0".repeat(17))).append('\n');
    for (int i = 0; i < 5; i++) sb.append(pad("++       " + "  2".repeat(17))).append('\n');
    for (String c : new String[] { "%c", "%c", "%f", "%f", "%i", "%i" }) sb.append(pad(c + " x")).append('\n');
    for (int i = 0; i < 4; i++) sb.append("/* comment ").append(i).append('\n');
    for (int e = 0; e < 2; e++) {
      // Epochs are 15 minutes apart, matching the 900-second interval of the second header line:
      // epoch 1 falls at minute 4 + 15 = 19.
      sb.append(String.format("*  2020  1  2  3 %2d  5.00000000", 4 + 15 * e)).append('\n');
      // Positions are in kilometres: epoch 1 gives 1000.5 + 1 = 1001.5 km, listed as 1001500.0 m.
      sb.append(String.format("P  1%14.6f%14.6f%14.6f%14.6f", 1000.5 + e, -2000.25, 3000.125, 12.5)).append('\n');
      if (type == 'V') sb.append(String.format("V  1%14.6f%14.6f%14.6f%14.6f", 1000.0, -2000.0, 3000.0, 5.0)).append('\n');
    }
    File f = new File(tmp.getRoot(), "o.sp3");
    Files.write(f.toPath(), sb.toString().getBytes());
    // Carriage returns are dropped so the contains checks hold whatever line ending the output
    // uses.
    String out = KernelTest.start("-command=status " + f.getPath(), "-command=datalist " + f.getPath()).replace("\r", "");
    assertTrue(out, out.contains("Number Epochs   : 2"));
    assertTrue(out, out.contains("Epoch Interval  : 900.0 sec"));
    assertTrue(out, out.contains("       1: {ID=1,TIME=2020:01:02::03:19:05.000,POS=\"(1001500.0,-2000250.0,3000125.0)\""));
    return out;
  }
}
