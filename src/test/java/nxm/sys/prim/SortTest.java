/*
 * Tests SORT on a six-record type 3000 file with a long ID, a double VAL and a 4-character NAME.
 * Each output is read back through PrimFiles, and its IDs are joined in file order into one string
 * for comparison. The cases are one ascending key, a descending key with a tie-breaking second
 * key, a text key, and an unknown key.
 */
package nxm.sys.prim;

import static nxm.sys.prim.PrimFiles.name;
import static nxm.sys.prim.PrimFiles.record;
import static nxm.sys.prim.PrimFiles.records;
import static nxm.sys.prim.PrimFiles.run;
import static nxm.sys.prim.PrimFiles.writeRecords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.Table;

/** SORT: the records of a type 3000 file in the order of its KEYS. */
public class SortTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String input() {
    // VAL ties only for IDs 0 and 5 (both 0.5), which gives the second key something to decide.
    // The NAMEs run opposite to the IDs.
    return writeRecords(tmp.getRoot(), "recs", new String[]{"ID|SL", "VAL|SD", "NAME|4A"},
        record("ID", 0, "VAL", 0.5, "NAME", "N5"), record("ID", 1, "VAL", 2.5, "NAME", "N4"),
        record("ID", 2, "VAL", 4.5, "NAME", "N3"), record("ID", 3, "VAL", 1.5, "NAME", "N2"),
        record("ID", 4, "VAL", 3.5, "NAME", "N1"), record("ID", 5, "VAL", 0.5, "NAME", "N0"));
  }

  private static String ids(List<Table> recs) {
    StringBuilder b = new StringBuilder();
    for (Table t : recs) b.append(t.getL("ID"));
    return b.toString();
  }

  @Test
  public void sortsRecordsByKey() {
    String in = input(), out = name(tmp.getRoot(), "byval");
    run("sort " + in + " " + out + " VAL");
    List<Table> recs = records(out);
    // Ascending VAL gives 0.5(0), 0.5(5), 1.5(3), 2.5(1), 3.5(4), 4.5(2), so "053142"; the tie
    // keeps ID 0 ahead of ID 5.
    assertEquals("053142", ids(recs));
    assertEquals(4.5, recs.get(5).getD("VAL"), 0);
    // NAME is a fixed 4-character field, so it is trimmed before comparing.
    assertEquals("N3", recs.get(5).getS("NAME").trim());
  }

  /** A '-' sorts that key from high to low; a later key orders the records the first finds equal. */
  @Test
  public void descendingKeyAndSecondKey() {
    String in = input(), down = name(tmp.getRoot(), "down"), names = name(tmp.getRoot(), "names");
    // With -VAL|ID, descending VAL gives 2, 4, 1, 3, and the 0.5 tie is then ordered by ascending
    // ID as 0, 5. Sorting by NAME puts N0 through N5 first, which are IDs 5 down to 0.
    run("sort " + in + " " + down + " -VAL|ID", "sort " + in + " " + names + " NAME");
    assertEquals("241305", ids(records(down)));
    assertEquals("543210", ids(records(names)));
  }

  @Test
  public void unknownKeyIsReported() {
    String out = run("sort " + input() + " " + name(tmp.getRoot(), "x") + " COLOR");
    // An unknown key is reported in the printed output; no exception is expected.
    assertTrue(out, out.contains("Could not find record COLOR in file"));
  }
}
