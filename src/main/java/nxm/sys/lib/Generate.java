package nxm.sys.lib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes explain files from the source of a command, for EXPLAIN /GEN (nxm.sys.intr.Explain).
 * <p>
 * The explain file (area EXP of the command's option tree, e.g. exp/hello.exp) is made of:
 * <ul>
 * <li>"NAME - " and the first sentence of the class comment (the Javadoc comment before the class),
 * then the rest of that comment;
 * <li>PARAMETERS: a line "&lt;NAME&gt;" for each parameter the code reads (MA.getX("NAME")...);
 * <li>SWITCHES: a line "/NAME" for each switch it reads (MA.getX("/NAME")...);
 * <li>MESSAGES: a line for each message it receives (msg.name.equals("NAME")) or sends
 * (MQ.put("NAME"...)).
 * </ul>
 * Each item is described by the comment at the end of the line where the code first uses it, else
 * by the // comment lines just above that line. These are the lines EXPLAIN /CHECK looks for.
 */
public class Generate {

  /** Status of genExplainFromSource: the explain file exists (and overwriting was not asked). */
  private static final int EXISTS = -2;
  /** Status of genExplainFromSource: the explain file could not be written. */
  private static final int NOT_WRITTEN = -1;
  /** Status of genExplainFromSource: the source could not be read. */
  private static final int NO_SOURCE = -3;

  private static final String[] PARAM_MARKS = {"MA."};
  private static final String[] RX_MARKS = {"msg.name.equals(", "msg.name.equals (", "msg.name.startsWith(", "msg.name.startsWith ("};
  private static final String[] TX_MARKS = {"MQ.put(", "MQ.put ("};

  private Generate() {
  }

  /**
   * Returns the name that a call names first: the text of a string literal that is the first
   * argument, e.g. "/DEBUG" for <code>MA.getState("/DEBUG", false)</code> or "EXIT" for
   * <code>msg.name.equals("EXIT")</code>.
   * @param s the text, starting at the call
   * @return the name in upper case, or null if the first argument is no string literal
   */
  public static String getTagNameFromString(String s) {
    if (s == null) return null;
    int open = s.indexOf('(');
    if (open < 0) return null;
    int i = open + 1;
    while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    if (i >= s.length() || s.charAt(i) != '"') return null;
    int end = s.indexOf('"', i + 1);
    if (end < 0) return null;
    String tag = s.substring(i + 1, end).trim();
    return (tag.length() == 0) ? null : tag.toUpperCase();
  }

  /**
   * Makes the explain file of a command from its source (see the class description).
   * @param sourceFile the source of the command (local file)
   * @param name the command name, e.g. "HELLO"
   * @param explainFile the explain file to write
   * @param overwrite replace an existing explain file
   * @param warn warn when the source can not be read and about items without a comment
   * @return the number of lines written; -2 if the explain file exists and overwrite is false, -1
   *         if it could not be written (or is no local file), -3 if the source could not be read
   */
  public static int genExplainFromSource(String sourceFile, String name, String explainFile, boolean overwrite, boolean warn) {
    File out = (explainFile != null && FileUtil.isLocalFileName(explainFile)) ? new File(FileUtil.toLocalFileName(explainFile)) : null;
    if (out != null && out.exists() && !overwrite) return EXISTS;
    if (out == null) return NOT_WRITTEN;
    List<String> source;
    try {
      if (sourceFile == null || !FileUtil.isLocalFileName(sourceFile)) throw new IOException("not a local file");
      source = Files.readAllLines(new File(FileUtil.toLocalFileName(sourceFile)).toPath(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      if (warn) Shell.warning("Unable to read the source " + sourceFile + " of " + name + ": " + e.getMessage());
      return NO_SOURCE;
    }
    List<String> text = makeExplain(name.toUpperCase(), source, warn);
    try {
      File dir = out.getAbsoluteFile().getParentFile();
      if (dir != null) dir.mkdirs();
      Files.write(out.toPath(), text, StandardCharsets.UTF_8);
    } catch (IOException e) {
      return NOT_WRITTEN;
    }
    return text.size();
  }

  private static List<String> makeExplain(String name, List<String> source, boolean warn) {
    Map<String, String> params = new LinkedHashMap<String, String>();
    Map<String, String> switches = new LinkedHashMap<String, String>();
    Map<String, String> messages = new LinkedHashMap<String, String>();
    for (int n = 0; n < source.size(); n++) {
      String line = source.get(n);
      String t = line.trim();
      if (t.startsWith("//") || t.startsWith("/*")) continue;
      for (String mark : PARAM_MARKS) {
        for (String tag : tags(line, mark)) {
          Map<String, String> m = tag.startsWith("/") ? switches : params;
          if (!m.containsKey(tag)) m.put(tag, describe(source, n));
        }
      }
      for (String mark : RX_MARKS) {
        for (String tag : tags(line, mark)) {
          if (!messages.containsKey(tag)) messages.put(tag, "received: " + describe(source, n));
        }
      }
      for (String mark : TX_MARKS) {
        for (String tag : tags(line, mark)) {
          if (!messages.containsKey(tag)) messages.put(tag, "sent: " + describe(source, n));
        }
      }
    }

    List<String> out = new ArrayList<String>();
    List<String> about = classComment(source);
    String first = about.isEmpty() ? "" : about.remove(0);
    out.add(first.length() > 0 ? name + " - " + first : name);
    while (!about.isEmpty() && about.get(0).length() == 0) about.remove(0);
    if (!about.isEmpty()) {
      out.add("");
      for (String s : about) out.add(s.length() > 0 ? "  " + s : "");
    }
    section(out, "PARAMETERS:", params, "<", ">", warn);
    section(out, "SWITCHES:", switches, "", "", warn);
    section(out, "MESSAGES:", messages, "", "", warn);
    return out;
  }

  private static void section(List<String> out, String title, Map<String, String> items, String pre, String post, boolean warn) {
    if (items.isEmpty()) return;
    int width = 0;
    for (String k : items.keySet()) width = Math.max(width, k.length() + pre.length() + post.length());
    out.add("");
    out.add(title);
    for (Map.Entry<String, String> e : items.entrySet()) {
      String d = e.getValue();
      if (warn && (d.length() == 0 || d.endsWith(": "))) Shell.warning("No comment describes " + e.getKey() + " in the source");
      out.add(("  " + StringUtil.padRight(pre + e.getKey() + post, width) + "  " + d).replaceAll("\\s+$", ""));
    }
  }

  /** The names of the calls that start with mark on a line, in order. */
  private static List<String> tags(String line, String mark) {
    List<String> list = new ArrayList<String>();
    for (int i = line.indexOf(mark); i >= 0; i = line.indexOf(mark, i + 1)) {
      if (inString(line, i)) continue;
      String tag = getTagNameFromString(line.substring(i));
      if (tag != null) list.add(tag);
    }
    return list;
  }

  /** Is the position inside a string literal of the line (an odd number of quotes before it). */
  private static boolean inString(String line, int pos) {
    int quotes = 0;
    for (int i = 0; i < pos; i++) {
      char c = line.charAt(i);
      if (c == '\\') i++;
      else if (c == '"') quotes++;
    }
    return (quotes % 2) != 0;
  }

  /** The comment at the end of line n, else the // lines just above it, else "". */
  private static String describe(List<String> source, int n) {
    String line = source.get(n);
    for (int i = line.indexOf("//"); i >= 0; i = line.indexOf("//", i + 2)) {
      if (!inString(line, i)) return line.substring(i + 2).trim();
    }
    StringBuilder sb = new StringBuilder();
    for (int k = n - 1; k >= 0 && source.get(k).trim().startsWith("//"); k--) {
      String c = source.get(k).trim().substring(2).trim();
      sb.insert(0, (sb.length() > 0 && c.length() > 0) ? c + " " : c);
    }
    return sb.toString().trim();
  }

  private static final Pattern TAG = Pattern.compile("<[^>]*>");
  private static final Pattern INLINE = Pattern.compile("\\{@\\w+\\s+([^}]*)\\}");

  /**
   * The text of the Javadoc comment before the class declaration: its first sentence, then the
   * rest as lines (HTML tags removed, {@code x} as x). Empty if there is none.
   */
  private static List<String> classComment(List<String> source) {
    List<String> out = new ArrayList<String>();
    Pattern decl = Pattern.compile("\\b(class|interface)\\s+\\w+");
    int classLine = -1;
    for (int n = 0; n < source.size() && classLine < 0; n++) {
      String t = source.get(n).trim();
      if (!t.startsWith("*") && !t.startsWith("/") && decl.matcher(t).find()) classLine = n;
    }
    if (classLine < 0) return out;
    int end = -1;
    for (int n = classLine - 1; n >= 0; n--) {
      String t = source.get(n).trim();
      if (t.endsWith("*/")) {
        end = n;
        break;
      }
      if (t.length() > 0 && !t.startsWith("@")) return out;
    }
    if (end < 0) return out;
    int start = end;
    while (start >= 0 && !source.get(start).contains("/**")) start--;
    if (start < 0) return out;
    List<String> lines = new ArrayList<String>();
    for (int n = start; n <= end; n++) {
      String t = source.get(n).trim();
      if (n == start) t = t.substring(t.indexOf("/**") + 3);
      if (n == end && t.endsWith("*/")) t = t.substring(0, t.length() - 2);
      t = t.trim();
      if (t.startsWith("*")) t = t.substring(1).trim();
      Matcher m = INLINE.matcher(t);
      t = m.replaceAll("$1");
      t = TAG.matcher(t).replaceAll("").trim();
      t = t.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
      if (t.startsWith("@")) break;
      lines.add(t);
    }
    while (!lines.isEmpty() && lines.get(0).length() == 0) lines.remove(0);
    while (!lines.isEmpty() && lines.get(lines.size() - 1).length() == 0) lines.remove(lines.size() - 1);
    if (lines.isEmpty()) return out;
    // the first sentence: up to the first ". " or the end of the first paragraph
    StringBuilder first = new StringBuilder();
    int n = 0;
    String rest = null;
    while (n < lines.size() && lines.get(n).length() > 0) {
      String l = lines.get(n++);
      int dot = (l + " ").indexOf(". ");
      if (dot >= 0) {
        first.append(first.length() > 0 ? " " : "").append(l, 0, Math.min(dot + 1, l.length()));
        rest = l.substring(Math.min(dot + 1, l.length())).trim();
        break;
      }
      first.append(first.length() > 0 ? " " : "").append(l);
    }
    out.add(first.toString());
    if (rest != null && rest.length() > 0) out.add(rest);
    for (; n < lines.size(); n++) out.add(lines.get(n));
    return out;
  }
}
