/*
 * Runs data files with ram: names through the command kernel and through IOResource directly. One
 * test creates, writes, tags and copies a file between memory and disk. The other writes past a
 * RAM file's initial allocation in one call and reads it back.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Data files kept in memory (ram:), written, read back and copied to and from disk. */
public class RamResourceTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesAndReadsInMemory() {
    String disk = new File(tmp.getRoot(), "fromram").getPath();
    String out = KernelTest.start("-command=headermod/create ram:r1 format=SD size=3",
        "-command=file open/d/w F ram:r1", "-command=file write F 7.5", "-command=file close F",
        "-command=keyword put ram:r1 K 3", "-command=status ram:r1", "-command=datalist ram:r1",
        "-command=file copy ram:r1 " + disk + ".tmp", "-command=datalist " + disk, "-command=keyword list " + disk,
        "-command=file copy " + disk + " ram:back.tmp", "-command=datalist ram:back",
        "-command=results RAM").replace("\r", "");
    // The name was given without an extension, and status shows the RAM file stored as ram:r1.tmp.
    assertTrue(out, out.contains("FileName    :  ram:r1.tmp"));
    // The split gives 4 parts only if the row occurs three times.
    assertTrue(out, out.split("0: \\(7.5,0.0,0.0\\)").length == 4);      // in RAM, on disk, back in RAM
    assertTrue(out, out.contains("K                        D = 3.0"));
    // The RAM results must name both files in upper case.
    assertTrue(out, out.contains("R1.TMP") && out.contains("BACK.TMP"));
  }

  @Test
  public void firstWriteLargerThanInitialSizeFits() {
    Midas M = new NeXtMidas(new String[0]).getMidas();
    IOResource io = IOResource.getInstance(M, IOResource.RAM, "ram:bigfirst", IOResource.DIR_OUTPUT, null);
    // The write is 4096 bytes larger than MAX_INITIAL, and the last byte is set to 5 so the
    // read-back shows that the tail past the first allocation was kept.
    byte[] data = new byte[RamResource.RamFile.MAX_INITIAL + 4096];
    data[data.length-1] = 5;
    assertTrue(io.open());
    assertEquals(data.length, io.write(data, 0, data.length));
    assertEquals(data.length, io.getLength());
    byte[] back = new byte[data.length];
    io.seek(0);
    assertEquals(data.length, io.read(back, 0, back.length));
    assertEquals(5, back[back.length-1]);
    io.delete();
  }
}
