/*
 * Wraps XMValueJava backends in XMValue through the value helper and checks format types, 1-based
 * element access, conversions, appending, copying, and keyed lists with their table form. A
 * wrapper reads the live backend, so changes made to a backend after wrapping show through it.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** XMValue over its Java backend: types, 1-based elements, copies and keyed lists. */
public class XMValueTest {

  private static XMValue value(XMValueJava b) {
    return new XMValue(b);
  }

  @Test
  public void scalarsAndVectorsKeepTheirTypeAndCountFromOne() {
    XMValueJava d = new XMValueJava();
    d.setValue(2.75);
    XMValue v = value(d);
    assertEquals('D', v.getFormatType());
    assertEquals(1, v.getSize());
    // toL truncates: 2.75 gives 2, not 3.
    assertEquals(2, v.toL());
    assertTrue(XMValue.isNumericType(v.getFormatType()));
    assertFalse(XMValue.isNumericType('A'));
    assertFalse(XMValue.isNumericType('C'));

    XMValueJava l = new XMValueJava();
    l.setValue(new int[] { 5, 6, 7 });
    XMValue lv = value(l);
    assertEquals('L', lv.getFormatType());
    assertEquals(3, lv.getSize());
    assertEquals(5, lv.get(1).toL());
    assertEquals(7.0, lv.get(3).toD(), 0);
    assertFalse(l.isScalar());
    // Appending to the backend grows the wrapped value too: lv goes from 3 to 4 elements, and
    // element 4 is the double truncated to 2.
    l.add(value(d));
    assertEquals(4, lv.getSize());
    assertEquals(2, lv.get(4).toL());

    XMValueJava s = new XMValueJava();
    s.setValue("text");
    // A string counts as one element: get(5) on four characters still gives the whole text.
    assertEquals("text", value(s).get(5).toA());
    try {
      s.add(value(d));
      fail("added a number to a string");
    } catch (AssertionError expected) {
    }
  }

  @Test
  public void filledValuesNarrowInTwoStepsAndCopiesAreIndependent() {
    XMValueJava b = new XMValueJava();
    b.setValue('B', 2, 300.7);
    // Filled values narrow to an integer first, then wrap to the type's width: 300.7 gives 300,
    // and 300 - 256 = 44 as a byte; 70000 - 65536 = 4464 as a short.
    assertEquals(44, value(b).get(2).toB());
    XMValueJava i = new XMValueJava();
    i.setValue('I', 1, 70000.0);
    assertEquals(4464, value(i).toI());
    XMValueJava c = new XMValueJava();
    c.setValue('C', 3, 1.5);
    // A filled value shares one element object, so positions 1 and 3 are the same instance even
    // through two wrappers.
    assertSame(value(c).get(1), value(c).get(3));

    XMValueJava f = new XMValueJava();
    f.setValue(new float[] { 1, 2 });
    XMValueJava copy = new XMValueJava();
    // setValue from an XMValue copies it: setting element 1 of the copy to 9 leaves f's first
    // element at 1, and the copy keeps format 'F'.
    copy.setValue(value(f));
    XMValueJava nine = new XMValueJava();
    nine.setValue(9.0f);
    copy.set(1, value(nine));
    assertEquals(9f, value(copy).get(1).toF(), 0f);
    assertEquals(1f, value(f).get(1).toF(), 0f);
    assertEquals('F', value(copy).getFormatType());
    assertTrue(value(f).getBackend() instanceof XMValueJava);
  }

  @Test
  public void keyedListsAndTablesByKeyAndPair() {
    XMValueJava one = new XMValueJava();
    one.setValue(1);
    XMValueJava two = new XMValueJava();
    two.setValue("two");
    XMValueJava k = new XMValueJava();
    k.setValue('K');
    k.add("A", value(one));
    k.add("B", value(two));
    k.add("A", value(two));
    XMValue kv = value(k);
    // Duplicate keys are kept in order, so A appears twice and the size is 3.
    assertEquals(3, kv.getSize());
    XMValue.KVPair p = k.getPair(2);
    assertEquals("B", p.getKey());
    assertEquals("two", p.getValue().toA());
    XMValue first = kv.get(1);
    assertEquals('K', first.getFormatType());
    assertEquals(1, first.getSize());
    // Lookup by key gives the first pair with that key, here the integer 1.
    assertEquals(1, k.get("A").toL());
    assertTrue(k.containsKey("B"));

    // tablize collapses duplicate keys into an 'H' table of 2 entries, the later value of A
    // replacing the earlier.
    XMValue h = k.tablize();
    assertEquals('H', h.getFormatType());
    assertEquals(2, h.getSize());
    assertEquals("two", ((XMValueJava) h.getBackend()).get("A").toA());
    XMValue keys = ((XMValueJava) h.getBackend()).keys();
    assertEquals('C', keys.getFormatType());
    assertEquals("A", keys.get(1).toA());
    XMValue back = ((XMValueJava) h.getBackend()).items();
    assertEquals('K', back.getFormatType());
    assertEquals(2, back.getSize());

    XMValueJava copy = new XMValueJava();
    // The copy's keys are its own: renaming its first pair to Z leaves k's first key as A.
    copy.setValue(kv);
    copy.set(1, "Z", value(one));
    assertEquals("A", k.getPair(1).getKey());
    assertEquals("Z", copy.getPair(1).getKey());
  }
}
