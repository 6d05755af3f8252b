/*
 * Tests FileUtil's two copy helpers on files in a JUnit temporary folder. copyListFile copies a
 * list file's records and returns the record count. With PROPAGATE it also carries the input's
 * header settings, and with "KEYWORDS" it also carries the keywords. copyBaseFile copies a whole
 * file and returns a byte count. Each test writes the input through DataFile, copies it, and then
 * reopens each output with DataFile to check its fields.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Copies of list files (with or without the header of the input) and of whole files. */
public class FileUtilTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * One context, built from no arguments, shared by every DataFile and FileUtil call in this
   * class.
   */
  private final Midas M = new NeXtMidas(new String[0]).getMidas();

  /**
   * Resolves a bare name inside the temporary folder, so every file the tests make is removed
   * after each test.
   */
  private FileName name(String n) {
    return new FileName(new File(tmp.getRoot(), n).getPath());
  }

  @Test
  public void listCopyPropagatesTheHeaderWhenAsked() {
    DataFile in = new DataFile(M, name("in.tmp"), "", "", DataFile.OUTPUT);
    in.setSubRecords("A|SD,B|SL");
    in.setXDelta(0.25);
    in.setXUnits(1);
    in.open();
    Table t = new Table();
    t.put("A", 1.5);
    t.put("B", 9);
    in.setData(0, t);
    t.put("A", -2.5);
    in.setData(1, t);
    in.getKeywordsObject().put("NOTE", "kept");
    in.close();

    // Each call returns 2, the number of records written above. p gets the header but not the
    // keywords, pk gets the header and the keywords, and r gets neither because it is passed null.
    assertEquals(2, FileUtil.copyListFile(M, name("in.tmp"), name("p.tmp"), FileUtil.PROPAGATE, "NONE"));
    assertEquals(2, FileUtil.copyListFile(M, name("in.tmp"), name("pk.tmp"), FileUtil.PROPAGATE, "KEYWORDS"));
    assertEquals(2, FileUtil.copyListFile(M, name("in.tmp"), name("r.tmp"), null, "NONE"));
    DataFile p = new DataFile(M, name("p.tmp"));
    p.open();
    assertEquals(0.25, p.getXDelta(), 0);
    assertEquals(1, p.getXUnits());
    assertEquals(-2.5, p.getDataTable(1).getD("A"), 0);
    assertEquals(null, p.getKeywordsObject().get("NOTE"));
    p.close();
    DataFile pk = new DataFile(M, name("pk.tmp"));
    pk.open();
    assertEquals("kept", pk.getKeywordsObject().get("NOTE"));
    pk.close();
    DataFile r = new DataFile(M, name("r.tmp"));
    r.open();
    // The 0.25 set on the input is not carried here, so the copy reads back a delta of 1.0.
    assertEquals(1.0, r.getXDelta(), 0);                      // only the record layout
    assertEquals(9, r.getDataTable(0).getL("B"));
    r.close();
  }

  @Test
  public void copyOfANameWithoutExtensionTakesTheDataFile() throws Exception {
    DataFile in = new DataFile(M, name("src"), "1000", "SB", DataFile.OUTPUT);
    in.open();
    in.write(new byte[] { 4, 5, 6 }, 0, 3);
    in.close();
    // "src" has no extension, yet the file DataFile wrote is src.tmp. The returned count equals
    // that file's length on disk, header included, as the next line checks.
    long n = FileUtil.copyBaseFile(M, name("src"), name("dst.tmp"), 100);
    assertEquals(new File(tmp.getRoot(), "src.tmp").length(), n);
    DataFile out = new DataFile(M, name("dst"));
    out.open();
    // The reopened copy holds the 3 elements written above.
    assertEquals(3, out.getSize(), 0);
    out.close();
  }
}
