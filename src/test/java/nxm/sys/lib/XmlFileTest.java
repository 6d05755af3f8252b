/*
 * Runs XmlFile's fast parser with an XmlToTableHandler and checks the Table it builds. Nested
 * elements and attributes become keys joined by dots, repeated elements get a separator and a
 * number, and text sits under the element's own key or, beside attributes, under the text key.
 * read takes the separator, text key, number of the first repeat, upper-casing flag and depth.
 */
package nxm.sys.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The fast reading of XML into tables. */
public class XmlFileTest {

  private static final String DOC = "<?xml version=\"1.0\"?>\n<!DOCTYPE jnlp [<!ENTITY x \"y\">]>\n"
      + "<!-- top -->\n<jnlp spec=\"1.0+\" href='a.jnlp'>\n"
      + "  <information><title>Tom &amp; &#74;erry &lt;3</title><offline-allowed/>\n"
      + "    <description kind=\"short\">Short one</description></information>\n"
      + "  <resources><jar href=\"a.jar\"/><jar href=\"b.jar\"/><jar href=\"c.jar\"/></resources>\n"
      + "  <notes><![CDATA[ if a<b ]]></notes>\n"
      + "</jnlp>\n";

  private static Table read(String xml, String sep, String text, int first, boolean upcase, int depth) {
    XmlFile.XmlToTableHandler h = new XmlFile.XmlToTableHandler(sep, text, first, upcase, depth);
    XmlFile.parseXmlFast(xml, h);
    return h.getTable();
  }

  @Test
  public void elementsAttributesTextAndRepeatsAsJnlpFileReadsThem() {
    // The prolog, DOCTYPE and comment add no keys; entity and character references are replaced in
    // text, and CDATA text is trimmed.
    Table t = read(DOC, "#", "#CDATA#", 0, true, 5);
    assertEquals("1.0+", t.getS("SPEC"));
    assertEquals("a.jnlp", t.getS("HREF"));
    assertEquals("Tom & Jerry <3", t.getS("INFORMATION.TITLE"));
    assertEquals("", t.getS("INFORMATION.OFFLINE-ALLOWED"));
    assertEquals("short", t.getS("INFORMATION.DESCRIPTION.KIND"));
    assertEquals("Short one", t.getS("INFORMATION.DESCRIPTION.#CDATA#"));
    assertEquals("a.jar", t.getS("RESOURCES.JAR.HREF"));
    // With first set to 0 the second JAR is JAR#0 and the third JAR#1.
    assertEquals("b.jar", t.getS("RESOURCES.JAR#0.HREF"));
    assertEquals("c.jar", t.getS("RESOURCES.JAR#1.HREF"));
    assertEquals("if a<b", t.getS("NOTES"));
    assertEquals("SPEC,HREF,INFORMATION,RESOURCES,NOTES", t.getKeyList());
  }

  @Test
  public void separatorFirstNumberCaseAndDepthOptions() {
    String xml = "<Root><Item>a</Item><Item>b</Item><Deep><In x=\"1\"><Leaf>z</Leaf></In></Deep></Root>";
    // With separator _ and first 1 the second Item becomes ITEM_1; depth -1 puts no limit on
    // nesting.
    Table t = read(xml, "_", "TEXT", 1, true, -1);
    assertEquals("a", t.getS("ITEM"));
    assertEquals("b", t.getS("ITEM_1"));
    assertEquals("z", t.getS("DEEP.IN.LEAF"));
    Table last = XmlFile.fastXmlToTable(xml, null, null, -1, true);
    // With these arguments a repeat replaces the earlier element, so ITEM holds b and only two
    // keys remain.
    assertEquals("b", last.getS("ITEM"));
    assertEquals("ITEM,DEEP", last.getKeyList());
    Table cs = read(xml, null, null, 0, false, -1);
    // A null separator still numbers repeats with #; without upper-casing, names keep their case
    // and ITEM is not found.
    assertEquals("Item,Item#0,Deep", cs.getKeyList());
    assertNull(cs.get("ITEM"));
    Table shallow = read(xml, "#", "#CDATA#", 0, true, 1);
    // At depth 1 an element below that level is kept as its raw markup.
    assertEquals("<In x=\"1\"><Leaf>z</Leaf></In>", shallow.getS("DEEP"));
    assertEquals("a,A", read("<r><a>1</a><A>2</A></r>", null, null, 0, false, -1).getKeyList());
    assertEquals("A,A#0", read("<r><a>1</a><A>2</A></r>", null, null, 0, true, -1).getKeyList());
    Table top = read("<a>just text</a>", "#", "#CDATA#", 0, true, 5);
    assertEquals("just text", top.getS("#CDATA#"));
  }

  @Test
  public void malformedTextIsRefused() {
    String[] bad = { "<a><b></a></b>", "<a>", "text<a/>", "<a x=1/>", "<a/><b/>", "<a><!-- x</a>", "",
        "<a x=\"1\"", "<a><![CDATA[x</a>" };
    // Each sample, with crossed or unclosed tags, text outside the root, an unquoted attribute,
    // two roots, an unclosed comment or CDATA, or no text at all, must raise a MidasException
    // starting with Malformed XML.
    for (String xml : bad) {
      try {
        XmlFile.fastXmlToTable(xml, null, null, 0, true);
        fail("took " + xml);
      } catch (MidasException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith("Malformed XML"));
      }
    }
  }
}
