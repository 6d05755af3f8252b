/*
 * Writes input files, runs GROUP on them, then checks the output header and reads the records back
 * as tables. Each input becomes one field of the record, named SR01, SR02 and so on by its
 * position. When the first input is a 5000 file, its own component keeps its name. In both tests
 * the record count is the length of the shortest input: 3 of 3, 4 and 3, then 2 of 2 and 3.
 */
package nxm.sys.prim;

import static nxm.sys.prim.PrimFiles.midas;
import static nxm.sys.prim.PrimFiles.name;
import static nxm.sys.prim.PrimFiles.open;
import static nxm.sys.prim.PrimFiles.record;
import static nxm.sys.prim.PrimFiles.records;
import static nxm.sys.prim.PrimFiles.run;
import static nxm.sys.prim.PrimFiles.write;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Table;

/** GROUP: the elements of its inputs side by side in the records of one file. */
public class GroupTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void inputsBecomeSubrecordsOfA3000File() {
    String a = write(tmp.getRoot(), "a", "SF", 0, 1, 1, 2, 3);
    String b = write(tmp.getRoot(), "b", "SI", 0, 1, 10, 20, 30, 40);
    String c = write(tmp.getRoot(), "c", "CD", 0, 1, 1, -1, 2, -2, 3, -3);
    String out = name(tmp.getRoot(), "g");
    run("group " + out + " " + a + " " + b + " " + c);
    DataFile df = open(out);
    assertEquals(3000, df.getType());
    assertEquals("CD", df.getRecFormat(2));
    // One element of each input: SF is 4 bytes, SI 2 and CD 16.
    assertEquals(4 + 2 + 16, df.getRecLength());
    df.close();
    List<Table> r = records(out);
    assertEquals(3, r.size());
    // Record 2 holds the third element of each input: 3.0 from a and 30 from b.
    assertEquals(3.0, r.get(2).getD("SR01"), 0);
    assertEquals(30, r.get(2).getL("SR02"));
    assertEquals("(2.0,-2.0)", r.get(1).getS("SR03"));
  }

  /** A first input of type 5000 keeps the output a 5000 file, the others adding components. */
  @Test
  public void componentsOfA5000File() {
    String pos = name(tmp.getRoot(), "pos");
    // Builds a two-record 5000 file with one SD component X straight through DataFile. Here init,
    // addComp and open are called in that order, before setData and close.
    DataFile df = new DataFile();
    df.init(midas(), pos, "5000", "NH", 0);
    df.addComp("X", "SD", 1, 0);
    df.open(DataFile.OUTPUT);
    df.setData(0, record("X", 1.5));
    df.setData(1, record("X", 2.5));
    df.close();
    String a = write(tmp.getRoot(), "a", "SF", 0, 1, 7, 8, 9), out = name(tmp.getRoot(), "g5");
    run("group " + out + " " + pos + " " + a);
    df = open(out);
    assertEquals(5000, df.getType());
    // X plus one component added for the SF input.
    assertEquals(2, df.getSubSize());
    df.close();
    List<Table> r = records(out);
    assertEquals(2, r.size());
    assertEquals(2.5, r.get(1).getD("X"), 0);
    // The added input is named SR02 because X takes the first position.
    assertEquals(8.0, r.get(1).getD("SR02"), 0);
  }
}
