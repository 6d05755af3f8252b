package nxm.sys.prim;

import static nxm.sys.prim.PrimFiles.run;
import static nxm.sys.prim.PrimFiles.write;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** STATISTICS: mean, deviation, extremes and their places, to results or the terminal. */
public class StatisticsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void statisticsToResults() {
    // mean 5, deviation sqrt(32/8) = 2
    String in = write(tmp.getRoot(), "in", "SF", 100, 0.5, 2, 4, 4, 4, 5, 5, 7, 9);
    String out = run("statistics " + in + " MEAN=m SDEV=s MAX=mx OMAX=om AMAX=am MIN=mn ELEM=n SUM=t",
        "say \"^m ^s ^mx ^om ^am ^mn ^n ^t\"");
    assertTrue(out, out.contains("5 2.0 9.0 7.0 103.5 2.0 8.0 40"));
  }

  /** Keys may sit after switches; TERMINAL lists a key, /ONEBASE counts offsets from 1. */
  @Test
  public void terminalAndOneBase() {
    // The maximum 3 is at offset 0 and the minimum 1 at offset 1. Counted from 1, these become 1
    // and 2.
    String in = write(tmp.getRoot(), "in", "SF", 0, 1, 3, 1, 2);
    String out = run("statistics " + in + " /ONEBASE OMAX=terminal OMIN=terminal");
    assertTrue(out, out.contains("Key=OMAX Value=1.0"));
    assertTrue(out, out.contains("Key=OMIN Value=2.0"));
  }

  /** /PIECEWISE gives the statistics of each transfer; without keys they go to the terminal. */
  @Test
  public void piecewise() {
    String in = write(tmp.getRoot(), "in", "SF", 0, 1, 1, 3, 10, 20);
    // Transfers of 2 are [1,3], with mean 2, and [10,20], with mean 15 and deviation 5.
    String out = run("statistics " + in + " /PIECEWISE /TL=2");
    assertTrue(out, out.contains("Mean Value           : 2.0"));
    assertTrue(out, out.contains("Mean Value           : 15.0"));
    assertTrue(out, out.contains("Standard deviation   : 5.0"));
  }

  /** A complex input: a complex mean and sum, extremes of the magnitude; TABLE takes them all. */
  @Test
  public void complexInputToTable() {
    // The points are (3,4), (1,0) and (-1,2). The sum is (3,6) and the mean (1,2). Magnitudes 5, 1
    // and sqrt 5 give MAX 5 and OMIN 1.
    String in = write(tmp.getRoot(), "cx", "CF", 0, 1, 3, 4, 1, 0, -1, 2);
    String out = run("statistics " + in + " TABLE=st", "say \"^st.MEAN ^st.MAX ^st.OMIN ^st.SUM\"");
    assertTrue(out, out.contains("(1.0,2.0) 5.0 1.0 (3.0,6.0)"));
  }

  @Test
  public void wrongTypeIsRefused() {
    String out = run("statistics " + PrimFiles.writeRecords(tmp.getRoot(), "r", new String[]{"A|SF"},
        PrimFiles.record("A", 1.0)));
    assertTrue(out, out.contains("has type 3000, expected 1000,2000"));
  }
}
