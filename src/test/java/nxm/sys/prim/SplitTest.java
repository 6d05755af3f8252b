/*
 * Checks that SPLIT turns a type 3000 file of three subrecords (a short integer, a complex float
 * and a 3-D double) into one type 1000 file per subrecord, named by the root plus the lower-case
 * subrecord name, with the subrecord's values and format.
 */
package nxm.sys.prim;

import static nxm.sys.prim.PrimFiles.name;
import static nxm.sys.prim.PrimFiles.open;
import static nxm.sys.prim.PrimFiles.record;
import static nxm.sys.prim.PrimFiles.run;
import static nxm.sys.prim.PrimFiles.values;
import static nxm.sys.prim.PrimFiles.writeRecords;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nxm.sys.lib.DataFile;

/** SPLIT: each subrecord of a type 3000 file to a file of its own, ROOT plus its name. */
public class SplitTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void subrecordsGoToFiles() {
    // Two records, so each output holds two elements: ID 7 and 8, two complex POS values, two VEC
    // triples.
    String in = writeRecords(tmp.getRoot(), "recs", new String[]{"ID|SI", "POS|CF", "VEC|3D"},
        record("ID", 7, "POS", "(1.0,2.0)", "VEC", "(1.0,2.0,3.0)"),
        record("ID", 8, "POS", "(3.0,4.0)", "VEC", "(4.0,5.0,6.0)"));
    String root = name(tmp.getRoot(), "s_");
    run("split " + in + " " + root);
    assertArrayEquals(new double[]{7, 8}, values(root + "id"), 0);
    // Complex values read back flattened, real part then imaginary, so two CF elements give four
    // numbers.
    assertArrayEquals(new double[]{1, 2, 3, 4}, values(root + "pos"), 0);
    DataFile id = open(root + "id"), pos = open(root + "pos"), vec = open(root + "vec");
    assertEquals(1000, id.getType());
    assertEquals("SI", id.getFormat());
    assertEquals(1000, pos.getType());
    assertEquals("CF", pos.getFormat());
    // The size counts the two complex elements, while the values above gave four parts.
    assertEquals(2.0, pos.getSize(), 0);
    assertEquals(1000, vec.getType());
    assertEquals("3D", vec.getFormat());
    id.close();
    pos.close();
    vec.close();
    assertArrayEquals(new double[]{1, 2, 3, 4, 5, 6}, values(root + "vec"), 0);
  }
}
