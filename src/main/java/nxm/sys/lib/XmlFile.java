package nxm.sys.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A file holding XML, and the fast reading of XML text into tables.
 * <p>
 * The reading ({@link #parseXmlFast}) is a plain scan of the text, without validation: the
 * declaration, processing instructions, comments and the DOCTYPE are skipped, CDATA sections are
 * text, and the entities &amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; and &amp;#N; (&amp;#xN;)
 * are decoded. An {@link XmlToTableHandler} builds the table: the content of the root element
 * becomes the table, each attribute and child element a key of the table of its element. An
 * element without attributes and children is stored as its text; otherwise it is a table that
 * keeps its text under the text key. For example
 * <pre>
 *   &lt;jnlp spec="1.0+"&gt;&lt;title&gt;A&lt;/title&gt;&lt;jar href="a.jar"/&gt;&lt;jar href="b.jar"/&gt;&lt;/jnlp&gt;
 * </pre>
 * gives <code>{SPEC=1.0+,TITLE=A,JAR={HREF=a.jar},JAR#0={HREF=b.jar}}</code>.
 */
public class XmlFile extends BaseFile {

  /** The separator before the number of a repeated name, when none is given. */
  private static final String DEF_SEPARATOR = "#";
  /** The key of the text of an element that is a table, when none is given. */
  private static final String DEF_TEXT_KEY = "#CDATA#";

  /**
   * Reads a whole XML file into a table (see {@link #fastXmlToTable}), repeated names numbered
   * NAME#0, NAME#1, ... and keys in upper case.
   */
  public static Table fastXmlFileToTable(TextFile file) {
    if (!file.open(BaseFile.INPUT)) throw new MidasException("Unable to open XML file " + file.getURL());
    String text;
    try {
      text = file.readAll();
    }
    finally {
      file.close();
    }
    return fastXmlToTable(text, null, null, 0, true);
  }

  /**
   * Reads XML text into a table.
   * @param xml       the text
   * @param separator put between a repeated name and its number (null for "#")
   * @param textKey   the key of the text of an element that is a table (null for "#CDATA#")
   * @param first     the number of the second element of a name (see {@link XmlToTableHandler})
   * @param upcase    keys in upper case; when false the tables are case sensitive and keep the
   *                  names as written
   * @return the table of the root element
   * @throws MidasException if the text is not well formed
   */
  public static Table fastXmlToTable(String xml, String separator, String textKey, int first, boolean upcase) {
    XmlToTableHandler handler = new XmlToTableHandler(separator, textKey, first, upcase, -1);
    parseXmlFast(xml, handler);
    return handler.getTable();
  }

  /**
   * Scans XML text and tells the handler of each element, its attributes, its text and its end.
   * @throws MidasException if the text is not well formed
   */
  public static void parseXmlFast(String xml, XmlToTableHandler handler) {
    List<String> open = new ArrayList<String>();
    // Runs parallel to open: for each open element, the offset just past its start tag. Its raw
    // content is passed to endElement.
    List<Integer> contentStart = new ArrayList<Integer>();
    int n = xml.length();
    int i = 0;
    boolean rootSeen = false;
    while (i < n) {
      int lt = xml.indexOf('<', i);
      // Text runs up to the next '<', or to the end of the input when there is none.
      int end = (lt < 0) ? n : lt;
      if (end > i) {
        String text = xml.substring(i, end);
        if (open.isEmpty()) {
          // Only whitespace may stand before or after the root element.
          if (text.trim().length() > 0) throw malformed("text outside the root element", i);
        }
        else handler.text(decode(text));
      }
      if (lt < 0) break;
      // "<!--" and "<![CDATA[" must be tested before the general "<!" branch, since both start
      // with it.
      if (xml.startsWith("<!--", lt)) {
        i = skipPast(xml, lt, "-->");
      }
      else if (xml.startsWith("<![CDATA[", lt)) {
        // 9 is the length of "<![CDATA[". CDATA text is passed on without entity decoding.
        int close = xml.indexOf("]]>", lt + 9);
        if (close < 0) throw malformed("unterminated CDATA section", lt);
        if (open.isEmpty()) throw malformed("CDATA outside the root element", lt);
        handler.text(xml.substring(lt + 9, close));
        i = close + 3;
      }
      else if (xml.startsWith("<?", lt)) {
        i = skipPast(xml, lt, "?>");
      }
      else if (xml.startsWith("<!", lt)) {
        i = skipDeclaration(xml, lt);
      }
      else if (xml.startsWith("</", lt)) {
        int gt = xml.indexOf('>', lt);
        if (gt < 0) throw malformed("unterminated end tag", lt);
        // The name is trimmed, so "</a >" closes <a>.
        String name = xml.substring(lt + 2, gt).trim();
        if (open.isEmpty() || !open.get(open.size() - 1).equals(name))
          throw malformed("end tag </" + name + "> does not match", lt);
        open.remove(open.size() - 1);
        int start = contentStart.remove(contentStart.size() - 1);
        handler.endElement(name, xml.substring(start, lt));
        i = gt + 1;
      }
      else {
        // A start tag after the root has closed is an error. Comments and other skipped parts may
        // still follow the root.
        if (open.isEmpty() && rootSeen) throw malformed("second root element", lt);
        int j = lt + 1;
        while (j < n && !Character.isWhitespace(xml.charAt(j)) && xml.charAt(j) != '>' && xml.charAt(j) != '/') j++;
        // The name ends at whitespace, '>' or '/', so "<a/>" gives "a".
        String name = xml.substring(lt + 1, j);
        if (name.length() == 0) throw malformed("tag without a name", lt);
        List<String[]> attributes = new ArrayList<String[]>();
        boolean empty = false;
        while (true) {
          while (j < n && Character.isWhitespace(xml.charAt(j))) j++;
          if (j >= n) throw malformed("unterminated tag <" + name, lt);
          char c = xml.charAt(j);
          if (c == '>') {
            j++;
            break;
          }
          if (c == '/') {
            // A '/' is accepted only right before '>', as in an empty element tag.
            if (j + 1 >= n || xml.charAt(j + 1) != '>') throw malformed("bad '/' in tag <" + name, j);
            empty = true;
            j += 2;
            break;
          }
          int a = j;
          while (j < n && xml.charAt(j) != '=' && xml.charAt(j) != '>' && xml.charAt(j) != '/' && !Character.isWhitespace(xml.charAt(j))) j++;
          String key = xml.substring(a, j);
          while (j < n && Character.isWhitespace(xml.charAt(j))) j++;
          if (j >= n || xml.charAt(j) != '=') throw malformed("attribute " + key + " without a value", a);
          j++;
          while (j < n && Character.isWhitespace(xml.charAt(j))) j++;
          if (j >= n || (xml.charAt(j) != '"' && xml.charAt(j) != '\'')) throw malformed("attribute " + key + " without quotes", j);
          // The value ends at the same quote it opened with, so the other kind of quote may appear
          // inside.
          int q = xml.indexOf(xml.charAt(j), j + 1);
          if (q < 0) throw malformed("unterminated value of attribute " + key, j);
          attributes.add(new String[] { key, decode(xml.substring(j + 1, q)) });
          j = q + 1;
        }
        rootSeen = true;
        handler.startElement(name, attributes);
        // An empty element tag is reported as a start followed by an end with empty content, and
        // is never pushed.
        if (empty) handler.endElement(name, "");
        else {
          open.add(name);
          // j is just past the '>', where this element's content starts.
          contentStart.add(j);
        }
        i = j;
      }
    }
    if (!open.isEmpty()) throw malformed("element <" + open.get(open.size() - 1) + "> is not closed", n);
    if (!rootSeen) throw malformed("no root element", 0);
  }

  private static MidasException malformed(String what, int at) {
    return new MidasException("Malformed XML: " + what + " at offset " + at);
  }

  private static int skipPast(String xml, int from, String close) {
    // The search starts after "<!" or "<?", so the close is looked for after the opening sign.
    int k = xml.indexOf(close, from + 2);
    if (k < 0) throw malformed("missing '" + close + "'", from);
    return k + close.length();
  }

  /** Skips a declaration such as a DOCTYPE, with its internal subset in brackets. */
  private static int skipDeclaration(String xml, int from) {
    // Brackets are counted so that a '>' inside a DOCTYPE internal subset does not end the
    // declaration.
    int depth = 0;
    for (int k = from + 2; k < xml.length(); k++) {
      char c = xml.charAt(k);
      if (c == '[') depth++;
      else if (c == ']') depth--;
      else if (c == '>' && depth <= 0) return k + 1;
    }
    throw malformed("unterminated declaration", from);
  }

  /** Decodes the character and entity references of a text. */
  private static String decode(String s) {
    int amp = s.indexOf('&');
    if (amp < 0) return s;
    StringBuilder sb = new StringBuilder(s.length());
    int i = 0;
    while (amp >= 0) {
      sb.append(s, i, amp);
      int semi = s.indexOf(';', amp);
      // With no ';' the entity is empty and matches nothing, so the '&' is kept as written.
      String ent = (semi < 0) ? "" : s.substring(amp + 1, semi);
      String rep = null;
      if (ent.equals("lt")) rep = "<";
      else if (ent.equals("gt")) rep = ">";
      else if (ent.equals("amp")) rep = "&";
      else if (ent.equals("quot")) rep = "\"";
      else if (ent.equals("apos")) rep = "'";
      else if (ent.startsWith("#")) {
        try {
          // For example, "&#65;" and "&#x41;" both give "A". A bad number or a code point out of
          // range throws an IllegalArgumentException, and the text is kept as written.
          int code = (ent.startsWith("#x") || ent.startsWith("#X")) ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1));
          rep = new String(Character.toChars(code));
        }
        catch (IllegalArgumentException e) {
          rep = null;
        }
      }
      if (rep == null) {
        sb.append('&');
        // Only the '&' is written here. The entity name is then copied as plain text by the next
        // append.
        i = amp + 1;
      }
      else {
        sb.append(rep);
        i = semi + 1;
      }
      amp = s.indexOf('&', i);
    }
    sb.append(s, i, s.length());
    return sb.toString();
  }

  /**
   * Writes an opening tag on a line of its own: the indent, then &lt;tag name='value' ...&gt;.
   * @param attributes pairs of attribute name and value; a pair whose value is null is left out
   * @return the builder
   */
  public static StringBuilder appendOpenTag(StringBuilder b, String indent, String tag, Object... attributes) {
    return appendTag(b, indent, tag, attributes).append(">\n");
  }

  /** As {@link #appendOpenTag}, for an element without content: &lt;tag name='value' .../&gt;. */
  public static StringBuilder appendOpenCloseTag(StringBuilder b, String indent, String tag, Object... attributes) {
    return appendTag(b, indent, tag, attributes).append("/>\n");
  }

  /**
   * Writes an element (or any text around a value) when there is a value: before, the value as
   * XML text, after.
   * @return the builder
   */
  public static StringBuilder appendElement(StringBuilder b, String before, Object value, String after) {
    if (value != null) b.append(before).append(encode(value.toString())).append(after);
    return b;
  }

  private static StringBuilder appendTag(StringBuilder b, String indent, String tag, Object[] attributes) {
    b.append(indent).append('<').append(tag);
    // Names and values come in pairs. A last name without a value is ignored, as is any pair whose
    // value is null.
    for (int i = 0; i + 1 < attributes.length; i += 2) {
      if (attributes[i + 1] == null) continue;
      // Values are quoted with ', which encode escapes.
      b.append(' ').append(attributes[i]).append("='").append(encode(attributes[i + 1].toString())).append('\'');
    }
    return b;
  }

  /** Encodes the characters that can not stand as they are in XML text or a quoted value. */
  private static String encode(String s) {
    StringBuilder sb = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '\'': sb.append("&apos;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Builds a table from the elements {@link XmlFile#parseXmlFast} reports. The content of the
   * root element is the table. The first element (or attribute) of a name in a table is stored
   * under the name, the next ones under the name, the separator and a number counting up from
   * <code>first</code> (NAME#0, NAME#1, ... for "#" and 0); with a negative <code>first</code> a
   * later element of a name replaces the earlier one.
   */
  public static class XmlToTableHandler {
    private final String separator;
    private final String textKey;
    private final int first;
    private final boolean upcase;
    private final int depth;
    private final List<Element> stack = new ArrayList<Element>();
    private Table table;

    /**
     * @param separator put between a repeated name and its number (null for "#")
     * @param textKey   the key of the text of an element that is a table (null for "#CDATA#")
     * @param first     the number of the second element of a name; negative to keep the last
     * @param upcase    keys in upper case; when false the tables are case sensitive and keep
     *                  the names as written
     * @param depth     the levels of elements below the root that become keys (negative for
     *                  all); an element on the last level that has child elements keeps its
     *                  content as XML text
     */
    public XmlToTableHandler(String separator, String textKey, int first, boolean upcase, int depth) {
      this.separator = (separator == null) ? DEF_SEPARATOR : separator;
      this.textKey = (textKey == null) ? DEF_TEXT_KEY : textKey;
      this.first = first;
      this.upcase = upcase;
      // A negative depth means every level.
      this.depth = (depth < 0) ? Integer.MAX_VALUE : depth;
    }

    /** The table of the root element, null before a document was read. */
    public Table getTable() {
      return table;
    }

    /** One open element: its attributes and children so far, and its text. */
    private final class Element {
      final Table entries;
      final StringBuilder text = new StringBuilder();
      final Map<String,Integer> count = new HashMap<String,Integer>();
      boolean hasEntries;

      Element() {
        // Without upcase, names differing only in case must stay separate keys, hence a
        // case-sensitive table.
        entries = upcase ? new Table() : new Table(0, Table.getDefaultFlagsInt() | Table.CASE_SENSITIVE);
      }

      void add(String name, Object value) {
        String key = upcase ? name.toUpperCase() : name;
        Integer seen = count.get(key);
        // Counting is done on the key after case folding, so with upcase "a" and "A" count as the
        // same name.
        count.put(key, (seen == null) ? 1 : seen + 1);
        // seen is the number of earlier entries of this name. For example, with first 0 the keys
        // are NAME, NAME#0 and NAME#1. A negative first reuses NAME.
        if (seen != null && first >= 0) key = key + separator + (first + seen - 1);
        entries.putx(key, value);
        hasEntries = true;
      }
    }

    /** An element starts; its level is the number of elements open around it. */
    void startElement(String name, List<String[]> attributes) {
      Element e = new Element();
      // stack.size() is this element's level, so attributes are kept only down to the depth limit.
      if (stack.size() <= depth) for (String[] a : attributes) e.add(a[0], a[1]);
      stack.add(e);
    }

    void text(String text) {
      if (!stack.isEmpty()) stack.get(stack.size() - 1).text.append(text);
    }

    /** An element ends; content is its XML text between the start and end tags. */
    void endElement(String name, String content) {
      Element e = stack.remove(stack.size() - 1);
      // After the removal, the stack size is this element's level; the root is 0.
      int level = stack.size();
      // Elements below the depth limit are dropped. Their parent on the last level keeps them as
      // raw XML.
      if (level > depth) return;
      // On the last level, content holding markup is kept as XML text. Otherwise the text is only
      // what was collected directly in this element, not in its children.
      String text = ((level == depth && content.indexOf('<') >= 0) ? content : e.text.toString()).trim();
      // The text goes under textKey only for a table, or for the root, which is always a table.
      if (text.length() > 0 && (e.hasEntries || level == 0)) e.entries.putx(textKey, text);
      if (level == 0) table = e.entries;
      else stack.get(level - 1).add(name, e.hasEntries ? e.entries : text);
    }
  }
}
