/*
 * Tests HEADERMOD, which creates data files with or without detached data, changes header fields
 * and dumps a header. STATUS reads the fields back, and file lengths on disk confirm how much data
 * was allocated. The run helper here is also used by the FILE, FILES and FIND tests.
 */
package nxm.sys.intr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.KernelTest;

/** HEADERMOD making, detaching and showing data file headers, run as a user runs it. */
public class HeadermodTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each command becomes one "-command=" option of a single session, and carriage returns are
   * removed from the output.
   */
  static String run(String... commands) {
    String[] opts = new String[commands.length];
    for (int i = 0; i < commands.length; i++) opts[i] = "-command=" + commands[i];
    return KernelTest.start(opts).replace("\r", "");
  }

  @Test
  public void createsDetachesAndViewsHeaders() {
    String f = new File(tmp.getRoot(), "fr").getPath();
    String d = new File(tmp.getRoot(), "dt").getPath();
    // xunits=3 is shown as frequency in hertz, and ystart changed on an existing file reads back
    // as 5.0.
    String out = run("headermod/create " + f + " type=2000 format=CI xdelta=0.25 xunits=3 subsize=4 size=3",
        "status " + f, "headermod " + f + " ystart=5", "status " + f + " YSTART=Y", "say \"Y=^Y\"",
        "headermod/create/detach " + d + " type=1000 format=SI size=5", "status " + d,
        "headermod/view " + f);
    assertTrue(out, out.contains("Type        :  2000\nFormat      :  CI\nSize        :  3.0"));
    assertTrue(out, out.contains("Frame size  :  4"));
    assertTrue(out, out.contains("X units     :  Frequency (Hz)"));
    assertTrue(out, out.contains("Y=5.0"));
    // Worked size: the 512-byte header plus 3 frames of 4 CI elements at 4 bytes each, 3*16 = 48
    // bytes.
    assertEquals(512 + 3 * 16, new File(f + ".tmp").length());     // the data the size asks for
    assertTrue(out, out.contains("Detached    :  " + d + ".det"));
    // With /detach the .tmp file holds only the 512-byte header.
    assertEquals(512, new File(d + ".tmp").length());
    // The data goes to .det: SI size 5 is 5 shorts of 2 bytes, 10 bytes.
    assertEquals(10, new File(d + ".det").length());
    assertTrue(out, out.contains("Using Type:   2000"));
    assertTrue(out, out.contains("TYPE 2000 ADJUNCT"));
    // /view dumps the raw header, including the type 2000 adjunct and its frame-size field in hex.
    assertTrue(out, out.contains("Frame Size            |  0400 0000"));
  }
}
