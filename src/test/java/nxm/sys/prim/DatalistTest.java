/*
 * Drives one kernel run that builds files and then checks the lines DATALIST prints for each kind
 * of input. The run makes an SL file with HEADERMOD and fills it through FILE commands. It also
 * creates a record file with two subrecords, and lists a text file and a binary file. Everything
 * printed comes back as one string with carriage returns removed, so the checks match on any line
 * ending.
 */
package nxm.sys.prim;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.KernelTest;

/** DATALIST listing the elements of a file, each line led by the index of its first element. */
public class DatalistTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void listsValuesRecordsLinesAndBytes() throws Exception {
    String d = new File(tmp.getRoot(), "v").getPath(), r = new File(tmp.getRoot(), "r").getPath();
    File t = new File(tmp.getRoot(), "t.txt");
    Files.write(t.toPath(), "alpha\nbeta\ngamma\n".getBytes());
    File b = new File(tmp.getRoot(), "b.bin");
    Files.write(b.toPath(), "0123456789abcdefXYZ".getBytes());
    String out = KernelTest.start("-command=headermod/create " + d + " format=SL size=9",
        "-command=file open/d/w F " + d, "-command=file write F 7", "-command=file write F -8", "-command=file close F",
        "-command=datalist " + d, "-command=datalist " + d + " 1 2",
        "-command=headermod/create " + r + " subrecords=(A|SD,B|SL) size=2",
        "-command=datalist " + r,
        "-command=datalist " + t.getPath() + " 1", "-command=datalist " + b.getPath()).replace("\r", "");
    assertTrue(out, out.contains("       0: (7,-8,0,0,0,0)\n       6: (0,0,0)\n"));
    assertTrue(out, out.contains("       1: (-8,0)\n"));
    assertTrue(out, out.contains("       0: {A=0.0,B=0}\n       1: {A=0.0,B=0}\n"));
    assertTrue(out, out.contains("       1: beta\n       2: gamma\n"));
    // The binary file lists 16 bytes a line in hex, with the text between bars, so its 19 bytes
    // end on a line at index 16 holding three bytes.
    assertTrue(out, out.contains("       0:  30 31 32 33 34 35 36 37  38 39 61 62 63 64 65 66  |0123456789abcdef|\n"
        + "      16:  58 59 5a"));
  }
}
