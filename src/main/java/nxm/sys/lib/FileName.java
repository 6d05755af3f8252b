package nxm.sys.lib;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * A parsed file name. A name has the form
 * <pre>
 *   [path][root][.ext][{qualifiers}]
 * </pre>
 * where the path runs up to and including the last '/' or '\' (or, with
 * no such delimiter, up to the last ':' as in "ram:name" or "C:name"),
 * the extension follows the last '.' of the base name, and the qualifiers
 * are a list of KEY=VALUE pairs in braces, e.g. "out.tmp{AUX=1,FLAGS=MKDIR}".
 * A parenthesised list that holds a '=' or ':' is taken as qualifiers too,
 * e.g. "TAG(AUX=1)". Several qualifier groups are merged, later ones win.
 * Qualifier keys are kept in upper case.
 * <p>
 * A name in double quotes is taken as it is, apart from any qualifiers
 * that follow the closing quote.
 * <p>
 * The tag is the pseudo name of the file; it defaults to the root.
 */
public class FileName {

  /** The path delimiter of local file names. */
  public static final String LOCAL_PATH_DELIM = File.separator;

  /** The letter case given to built file names (see {@link #getFileName}). */
  public enum FNCase {
    /** Keep the case of the given parts. */
    ASIS,
    /** Use lower case. */
    LOWER,
    /** Use upper case. */
    UPPER;

    /** Returns the string in this case. */
    public String apply(String s) {
      if (s == null) return null;
      switch (this) {
        case LOWER: return s.toLowerCase();
        case UPPER: return s.toUpperCase();
        default:    return s;
      }
    }
  }

  /** The default letter case for built file names. */
  private static final FNCase DEFAULT_FNCASE = FNCase.ASIS;

  private String path = "";
  private String root = "";
  private String ext = "";
  private String tag = null;
  private Table quals = null;

  /** Creates a file name from its string form, parsing any qualifiers.
   * @param name the name, e.g. "/data/sig.tmp{AUX=1}"
   */
  public FileName(String name) {
    this(name, false);
  }

  /** Creates a file name from its string form.
   * @param name the name
   * @param literal true to take the name exactly as it is (e.g. a name found
   *        in a directory listing), without looking for qualifiers
   */
  public FileName(String name, boolean literal) {
    parse(name, literal);
  }

  /** Creates a file name from its parts.
   * @param path the path (a delimiter is added at its end as needed), may be empty
   * @param root the root name
   * @param ext the extension (without '.'), may be empty
   */
  public FileName(String path, String root, String ext) {
    setPath(path);
    setRoot(root);
    setExt(ext);
  }

  /** Creates a file name from path elements, a root and an extension.
   * @param items the directories of the path, outermost first
   * @param root the root name
   * @param ext the extension (without '.'), may be empty
   */
  public FileName(String[] items, String root, String ext) {
    String delim = LOCAL_PATH_DELIM;
    // The delimiter follows the first directory's own style and falls back to the local one.
    if (items.length > 0 && items[0] != null) {
      if (items[0].indexOf('/') >= 0) delim = "/";
      else if (items[0].indexOf('\\') >= 0) delim = "\\";
    }
    StringBuilder sb = new StringBuilder();
    for (String item : items) {
      if (item == null || item.length() == 0) continue;
      sb.append(item);
      // An item that already ends in a delimiter does not get a second one.
      if (!isDelim(item.charAt(item.length() - 1))) sb.append(delim);
    }
    path = sb.toString();
    setRoot(root);
    setExt(ext);
  }

  /** Returns a copy of this file name (qualifiers included). */
  public FileName cloneOf() {
    FileName f = new FileName("", "", "");
    f.path = path;
    f.root = root;
    f.ext = ext;
    f.tag = tag;
    if (quals != null) {
      f.quals = new Table();
      for (String k : quals.getKeys()) f.quals.put(k, quals.get(k));
    }
    return f;
  }

  /** Converts an object to a file name: a FileName is returned as it is,
   * anything else is converted through its string form.
   * @param obj the object, null gives null
   */
  public static FileName toFileName(Object obj) {
    if (obj == null) return null;
    if (obj instanceof FileName) return (FileName) obj;
    return new FileName(obj.toString());
  }

  /** Returns the default letter case for {@link #getFileName}. */
  public static FNCase getDefaultFNCase() {
    return DEFAULT_FNCASE;
  }

  /** Builds a file name from an option tree, an area, a root and an extension.
   * @param opt the option tree (e.g. "SYS"); when given, the path is the
   *        option tree's sub directory named by area
   * @param area the option tree area (e.g. "CFG"), or a directory path when
   *        no option tree is given; may be empty
   * @param name the root name
   * @param ext the extension, may be empty
   * @param fnCase the letter case for the root and extension (null for the default)
   */
  public static FileName getFileName(String opt, String area, String name, String ext,
      FNCase fnCase) {
    if (fnCase == null) fnCase = getDefaultFNCase();
    String p = "";
    if (opt != null && opt.length() > 0) {
      // A null area is passed as "". A null path from Shell means the tree or area is unknown.
      p = Shell.getOptPath(opt, (area == null) ? "" : area);
      if (p == null) throw new MidasException("Unknown option tree " + opt
          + " or area " + area + " for file name " + name);
    } else if (area != null) {
      p = area;
    }
    return new FileName(p, fnCase.apply(name), fnCase.apply(ext));
  }

  /** Returns the root of the given name, e.g. "abc" for "dir/abc.mm". */
  public static String getRoot(String name) {
    return new FileName(name).getRoot();
  }

  /** Adds a path delimiter to the end of a path that has none. An empty
   * or null path is returned as it is. URLs get '/', other paths the
   * delimiter they already use, or the local one.
   */
  public static String terminatePath(String path) {
    if (path == null || path.length() == 0) return path;
    char c = path.charAt(path.length() - 1);
    if (isDelim(c)) return path;
    String delim;
    // Any '/' selects '/', even in a path that also holds '\'.
    if (hasProtocol(path) || path.indexOf('/') >= 0) delim = "/";
    else if (path.indexOf('\\') >= 0) delim = "\\";
    else delim = LOCAL_PATH_DELIM;
    return path + delim;
  }

  /** Joins a path, a root and an extension into a name, e.g.
   * ("/a/b", "commands", "cfg") gives "/a/b/commands.cfg".
   */
  public static String addPathRootExt(String path, String root, String ext) {
    String p = (path == null) ? "" : terminatePath(path);
    String s = p + ((root == null) ? "" : root);
    if (ext != null && ext.length() > 0) s += "." + ext;
    return s;
  }

  /** Adds a directory to a path, giving a path that ends in a delimiter,
   * e.g. ("/a/b/", "c") gives "/a/b/c/".
   */
  public static String addPathDir(String path, String dir) {
    String p = (path == null || path.length() == 0) ? "" : terminatePath(path);
    // An empty path gives just the directory with a delimiter, e.g. (null, "c") gives "c" plus the
    // local delimiter.
    return terminatePath(p + dir);
  }

  // ---------------------------------------------------------------- parsing

  private static boolean isDelim(char c) {
    return c == '/' || c == '\\';
  }

  /** True if the string starts with a URL protocol of two or more letters. */
  private static boolean hasProtocol(String s) {
    int i = s.indexOf(':');
    // A protocol needs at least two characters before the ':', so a drive such as "C:\x" is not a
    // URL. It must also start with a letter.
    if (i < 2) return false;
    for (int j = 0; j < i; j++) {
      char c = s.charAt(j);
      if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') return false;
    }
    return Character.isLetter(s.charAt(0));
  }

  private void parse(String s, boolean literal) {
    path = "";
    root = "";
    ext = "";
    quals = null;
    if (s == null) return;
    s = s.trim();
    // With an unclosed quote, q is -1 and the name is parsed normally, quote character included.
    // Otherwise only qualifiers are taken from after the closing quote. The quoted text is then
    // parsed as literal, so braces inside the quotes stay in the name.
    if (s.length() > 1 && s.charAt(0) == '"') {
      int q = s.indexOf('"', 1);
      if (q > 0) {
        String rest = s.substring(q + 1);
        if (!literal) rest = stripQualifiers(rest);
        s = s.substring(1, q);
        literal = true;
      }
    }
    if (!literal) s = stripQualifiers(s);
    setFullName(s);
  }

  /** Removes the trailing qualifier groups of a name, merging them into
   * the qualifier table, and returns what is left. */
  private String stripQualifiers(String s) {
    ArrayList<String> groups = new ArrayList<String>();
    while (s.length() > 0) {
      char close = s.charAt(s.length() - 1);
      char open;
      if (close == '}') open = '{';
      else if (close == ')') open = '(';
      else break;
      int depth = 0;
      int start = -1;
      // This scans back from the closing brace and counts nesting, so "a{X={1,2}}" takes "X={1,2}"
      // as one group. An unmatched closing brace leaves start at -1, which ends the loop and keeps
      // the text in the name.
      for (int i = s.length() - 1; i >= 0; i--) {
        char c = s.charAt(i);
        if (c == close) depth++;
        else if (c == open) {
          depth--;
          if (depth == 0) { start = i; break; }
        }
      }
      if (start < 0) break;
      String body = s.substring(start + 1, s.length() - 1);
      // A parenthesised group is only a qualifier list when it has a '=' or ':'.
      if (open == '(' && body.indexOf('=') < 0 && body.indexOf(':') < 0) break;
      // "(a:b)" of numbers is a section of the data (see DataFile.setSection).
      if (open == '(' && body.matches("\\s*[-+.0-9eE]*\\s*:\\s*[-+.0-9eE]*\\s*")) body = "SECTION=\"" + body.trim() + "\"";
      // Groups are found right to left but are inserted at the front, so they merge left to right
      // and later groups win: "a{X=1}{X=2}" gives X=2.
      groups.add(0, body);
      s = s.substring(0, start);
    }
    for (String body : groups) addQualifiers(body);
    return s;
  }

  private void addQualifiers(String body) {
    // An empty group such as "{}" adds nothing and does not create the table.
    if (body.trim().length() == 0) return;
    Table t;
    try {
      // The braces are put back so that Table parses the body as a list. A parse failure is
      // reported with the body text.
      t = new Table("{" + body + "}");
    } catch (RuntimeException e) {
      throw new MidasException("Bad qualifiers {" + body + "} in file name", e);
    }
    if (quals == null) quals = new Table();
    // Keys are stored in upper case, so lookups must upper-case their key too. A null key throws
    // NullPointerException.
    for (String k : t.getKeys()) quals.put(k.toUpperCase(), t.get(k));
  }

  /** Sets path, root and extension from a name without qualifiers. */
  private void setFullName(String s) {
    // Only the last '/' or '\' ends the path, so "C:\d\x.y" has path "C:\d\". A ':' counts only
    // when there is no slash, as in "ram:abc.tmp", which has path "ram:" and root "abc".
    int i = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
    if (i < 0) i = s.lastIndexOf(':');
    path = s.substring(0, i + 1);
    String base = s.substring(i + 1);
    int d = base.lastIndexOf('.');
    // Requiring d > 0 keeps a leading dot in the root, so ".cshrc" has no extension. Only the last
    // dot splits, so "a.b.c" has root "a.b" and extension "c".
    if (d > 0) {
      root = base.substring(0, d);
      ext = base.substring(d + 1);
    } else {
      root = base;
      ext = "";
    }
  }

  // ---------------------------------------------------------------- access

  /** Appends text (e.g. more qualifiers such as "{AUX=2}") to this name and
   * parses the result again. The tag is kept. */
  public void append(String s) {
    if (s == null || s.length() == 0) return;
    Table old = quals;
    String t = tag;
    // parse() clears the qualifiers and getFullName() leaves them out, so the old table is saved
    // here. The newly parsed qualifiers are then laid over it, and new keys win.
    parse(getFullName() + s, false);
    if (old != null) {
      Table now = quals;
      quals = old;
      if (now != null) for (String k : now.getKeys()) quals.put(k, now.get(k));
    }
    tag = t;
  }

  /** Returns the path, ending in its delimiter, or "" for none. */
  public String getPath() {
    return path;
  }

  /** Sets the path; a delimiter is added to its end as needed. */
  public void setPath(String p) {
    if (p == null || p.length() == 0) {
      path = "";
      return;
    }
    char c = p.charAt(p.length() - 1);
    // A path ending in ':' such as "ram:" is kept as it is, because terminatePath would append a
    // delimiter to it.
    path = (isDelim(c) || c == ':') ? p : terminatePath(p);
  }

  /** Returns the root, i.e. the base name without extension. */
  public String getRoot() {
    return root;
  }

  /** Sets the root. */
  public void setRoot(String r) {
    root = (r == null) ? "" : r;
  }

  /** Returns the extension (without '.'), or "" for none. */
  public String getExt() {
    return ext;
  }

  /** Sets the extension; a leading '.' is dropped. */
  public void setExt(String e) {
    if (e == null) e = "";
    if (e.startsWith(".")) e = e.substring(1);
    ext = e;
  }

  /** Returns the base name, i.e. root and extension. */
  public String getBasename() {
    return (ext.length() > 0) ? root + "." + ext : root;
  }

  /** Returns the full name, i.e. path, root and extension, without qualifiers. */
  public String getFullName() {
    return path + getBasename();
  }

  /** Returns the elements of the full name, i.e. the directories of the path
   * followed by the base name (empty elements are left out). */
  public String[] getPathElements() {
    String s = getFullName();
    ArrayList<String> list = new ArrayList<String>();
    int b = 0;
    // Running to i == length flushes the last element. Runs of delimiters give empty elements,
    // which are skipped, so "/a//b.c" gives ["a", "b.c"].
    for (int i = 0; i <= s.length(); i++) {
      if (i == s.length() || isDelim(s.charAt(i))) {
        if (i > b) list.add(s.substring(b, i));
        b = i + 1;
      }
    }
    return list.toArray(new String[list.size()]);
  }

  /** Returns the tag (pseudo name) of this file, by default its root. */
  public String getTag() {
    // An unset tag follows the current root, so a later setRoot also changes the tag.
    return (tag != null) ? tag : root;
  }

  /** Sets the tag (pseudo name) of this file. */
  public void setTag(String t) {
    tag = t;
  }

  /** Does this name have any qualifiers. */
  public boolean hasQualifiers() {
    return quals != null && quals.size() > 0;
  }

  /** Returns the table of qualifiers; it is created empty when there are
   * none, so changes to it apply to this name. */
  public Table getQualifierTable() {
    // The table is created here rather than a temporary one, so edits made by the caller stay with
    // this name.
    if (quals == null) quals = new Table();
    return quals;
  }

  /** Same as {@link #getQualifierTable()}. */
  public Table getQualifiers() {
    return getQualifierTable();
  }

  /** Replaces the qualifiers by a copy of the given table (keys in upper case). */
  public void setQualifiers(Table t) {
    quals = null;
    if (t == null) return;
    quals = new Table();
    for (String k : t.getKeys()) quals.put(k.toUpperCase(), t.get(k));
  }

  /** Returns a qualifier, or null if not present.
   * @param key the qualifier name, e.g. "AUX"
   */
  public Object getQualifier(String key) {
    if (quals == null) return null;
    return quals.get(key.toUpperCase());
  }

  /** Returns a qualifier, or the default if not present. */
  public Object getQualifier(String key, Object def) {
    Object o = getQualifier(key);
    return (o != null) ? o : def;
  }

  /** Sets a qualifier; a null value removes it. */
  public void setQualifier(String key, Object value) {
    key = key.toUpperCase();
    if (value == null) {
      if (quals != null) quals.remove(key);
      return;
    }
    if (quals == null) quals = new Table();
    quals.put(key, value);
  }

  /** Resolves a name relative to the location of this file. Absolute names
   * and URLs are returned as they are.
   * @param name the name, e.g. "sub/other.txt"
   * @throws MalformedURLException if this file's path is a URL that can not
   *         be combined with the name
   */
  public FileName relativeTo(String name) throws MalformedURLException {
    FileName f = new FileName(name);
    String p = f.getPath();
    // Absolute names, names with a protocol, and any name when this file has no path are all
    // returned unchanged.
    if (FileUtil.startsWithRootDir(p) || hasProtocol(p) || path.length() == 0) return f;
    if (hasProtocol(path) && !path.startsWith("file:")) {
      Table q = f.quals;
      f = new FileName(new URL(new URL(path), f.getFullName()).toString(), true);
      f.quals = q;
      return f;
    }
    // This file's path already ends in a delimiter, so a plain concatenation works. A "../" prefix
    // is kept and not collapsed.
    f.path = path + p;
    return f;
  }

  /** Returns the URL of this file name; local names become "file:" URLs. */
  public URL toURL() throws MalformedURLException {
    String s = getFullName();
    if (hasProtocol(s)) return new URL(s);
    return new File(FileUtil.toLocalFileName(s)).toURI().toURL();
  }

  /** Returns the URL of the resource this name refers to, looked up through
   * the shared Midas context's I/O search (auxiliaries) for the given direction.
   * Falls back to {@link #toURL()} when no resource is found.
   * @param dir the I/O direction, e.g. IOResource.DIR_INPUT (-1)
   */
  public URL toURL(int dir) throws MalformedURLException {
    Midas M = Shell.getSharedMidasContext();
    if (M != null && M.io != null) {
      try {
        // A failure in the search is ignored, and the plain name is used instead.
        IOResource io = M.io.findResource(this, dir);
        if (io != null && io.getURL() != null) return new URL(io.getURL());
      } catch (RuntimeException e) {
        // not found through the search, use the name itself
      }
    }
    return toURL();
  }

  /** Returns the name as a local file system name (a "file:" URL is converted). */
  public String toLocalFileName() {
    return FileUtil.toLocalFileName(getFullName());
  }

  /** Returns the full name followed by any qualifiers in braces. */
  public String toString() {
    if (!hasQualifiers()) return getFullName();
    StringBuilder sb = new StringBuilder(getFullName()).append('{');
    String[] keys = quals.getKeys();
    for (int i = 0; i < keys.length; i++) {
      if (i > 0) sb.append(',');
      sb.append(keys[i]).append('=').append(quals.get(keys[i]));
    }
    return sb.append('}').toString();
  }
}
