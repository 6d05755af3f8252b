/*
 * Writes times into the headers of two data files with TIMEX (FILE= for the time code, QUAD= for a
 * type 5000 file) and reads them back with INFILE and INQUAD. The results are checked in the
 * printed text, in STATUS and in a result.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TIMEX reading and writing the times of data files: time code and quadwords. */
public class TimexFileTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsAndWritesFileTimes() {
    String f = new File(tmp.getRoot(), "tc").getPath(), q = new File(tmp.getRoot(), "qw").getPath();
    // The second write carries 12 fractional digits, and /prec=12 prints them back in full.
    String out = HeadermodTest.run("headermod/create " + f + " size=1", "headermod/create " + q + " type=5000 size=1",
        "timex 2020:01:02::03:04:05.25 FILE=" + f, "timex INFILE=" + f, "status " + f,
        "timex 2021:06:07::08:09:10.123456789012 FILE=" + f, "timex/prec=12 INFILE=" + f,
        "timex 2019:12:31::23:00:00 QUAD=" + q, "timex INQUAD=" + q, "timex INFILE=" + f + " T", "say \"T=^T\"");
    // A fraction of .25 prints with three decimals by default.
    assertTrue(out, out.contains("Time = 2020:01:02::03:04:05.250\n"));
    assertTrue(out, out.contains("Time code   :  2020:01:02::03:04:05.250"));
    assertTrue(out, out.contains("Time = 2021:06:07::08:09:10.123456789012\n"));   // TC_PREC keeps the precision
    assertTrue(out, out.contains("Time = 2019:12:31::23:00:00.000\n"));
    // Stored in result T, the 12-digit time is shown with three decimals.
    assertTrue(out, out.contains("T=2021:06:07::08:09:10.123"));
  }
}
