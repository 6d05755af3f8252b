package nxm.sys.lib;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds files and option tree resources for a Midas context.
 * <p>
 * Names are found as follows:
 * <ul>
 * <li>"nxm.OPT.AREA.NAME.EXT" (dot syntax) is the file AREA/NAME.EXT of option tree OPT.
 * <li>URLs (e.g. "http:", "jar:", "ram:", "file:") are used as they are, pipes ("_name") in RAM
 * ("ram:_name").
 * <li>Absolute paths and names starting with "./" or "../" are used as they are.
 * <li>Other names are looked up on the AUX search paths: in the given AUX only, if any; for input
 * in the AUX.READ list (the first that has the file, else the first of the list); for output in
 * the AUX.READ list where the file exists already, else in AUX.WRITE (with a leading '-' on
 * AUX.WRITE output always goes to AUX.WRITE).
 * </ul>
 * An AUX is named by its key in the AUX results table (e.g. HOME, DAT, RAM, CWD) or by its
 * number: n (1, 2 ...) is the n-th AUX of the AUX.READ list and 0 is AUX.WRITE.
 */
public class CoreIO {

  /**
   * Null when the helper was made without a context. ctx() then asks Shell for the shared context
   * on every call, so a later change of that context is seen here.
   */
  private Midas M;

  /** An I/O helper without a context of its own (the shared context is used). */
  public CoreIO() {
  }

  /** An I/O helper for a context. */
  public CoreIO(Midas M) {
    this.M = M;
  }

  private Midas ctx() {
    // Every lookup below goes through this, so a helper without a context behaves exactly like one
    // made for the shared context.
    return (M != null) ? M : Shell.getSharedMidasContext();
  }

  //   ============================ Names ==============================

  /**
   * Builds the name of a file in an area of an option tree, or in an AUX when opt is "AUX".
   * Area and extension are taken in lower case, the name too when it is all upper case; e.g.
   * ("CFG","COMMANDS","CNF","SYS") gives ".../nxm/sys/cfg/commands.cnf" and
   * ("HOMEPATH","FOO","MM","AUX") gives the HOMEPATH path followed by "foo.mm". An empty name
   * gives the path of the area itself.
   * @param area the area of the option tree (e.g. "CFG", "MCR"), or the AUX name
   * @param name the file root
   * @param ext the file extension (may be empty)
   * @param opt the option tree (e.g. "SYS"; null or empty for SYS) or "AUX"
   * @return the name; a local path, a URL for option trees in a jar, or in dot syntax when the
   *         option tree is unknown
   */
  public String name(String area, String name, String ext, String opt) {
    // An all upper-case name is lowered, a mixed-case one is kept. For example, ("FOO","MM") gives
    // "foo.mm" and ("Foo","MM") gives "Foo.mm". A null or empty name gives "", which leaves only
    // the area path.
    String file = fileName(name, ext);
    if (area == null) area = "";
    if (opt != null && opt.equalsIgnoreCase("AUX")) {
      String base = getAuxPath(area);
      // An unknown AUX falls back to CWD instead of failing, so this method never throws for a bad
      // AUX name.
      if (base == null) base = getAuxPath("CWD");
      return base + file;
    }
    String o = (opt == null || opt.trim().length() == 0) ? "SYS" : opt.trim();
    String base = OptionTree.getOptionPath(ctx(), o, area);
    // An option tree with no path on disk stays in dot syntax, so resolve() can still find it
    // later on the class path. For example, ("CFG","COMMANDS","CNF","FOO") gives
    // "nxm.foo.cfg.commands.cnf".
    if (base == null) {
      return "nxm." + o.toLowerCase() + (area.length() > 0 ? "." + area.toLowerCase() : "")
          + (file.length() > 0 ? "." + file : "");
    }
    return base + file;
  }

  /**
   * Same as {@link #name(String, String, String, String)} with the option tree first.
   */
  public String getName(String opt, String area, String name, String ext) {
    return name(area, name, ext, opt);
  }

  private static String fileName(String name, String ext) {
    if (name == null || name.length() == 0) return "";
    // A name without letters also equals its upper case, so it passes through unchanged.
    String n = name.equals(name.toUpperCase()) ? name.toLowerCase() : name;
    if (ext == null || ext.length() == 0) return n;
    return n + "." + ext.toLowerCase();
  }

  //   ============================ AUX ==============================

  private Table getAuxTable() {
    Midas m = ctx();
    if (m == null || m.results == null) return null;
    Object o = m.results.get("AUX");
    return (o instanceof Table) ? (Table) o : null;
  }

  /**
   * Returns the names in the AUX.READ list (separated by '|'), CWD when there is none.
   */
  public String[] getReadAux() {
    Table t = getAuxTable();
    Object r = (t != null) ? t.get("READ") : null;
    List<String> list = new ArrayList<String>();
    if (r != null) {
      // Entries may be separated by '|', ',' or ';', and a leading '+' is dropped. For example,
      // "home|+dat, ram" gives HOME, DAT, RAM.
      for (String s : r.toString().split("[|,;]")) {
        s = s.trim().toUpperCase();
        if (s.startsWith("+")) s = s.substring(1);
        if (s.length() > 0) list.add(s);
      }
    }
    // The list is never empty. Numbered AUX lookups and the search loop in resolve() therefore
    // always have at least CWD.
    if (list.isEmpty()) list.add("CWD");
    return list.toArray(new String[list.size()]);
  }

  /** Returns the AUX.WRITE name (with any leading '-'), CWD when there is none. */
  private String getWriteAux() {
    Table t = getAuxTable();
    Object w = (t != null) ? t.get("WRITE") : null;
    // A leading '-' is kept here on purpose: resolve() reads it as "output always goes to
    // AUX.WRITE".
    String s = (w != null) ? w.toString().trim().toUpperCase() : "";
    return (s.length() == 0) ? "CWD" : s;
  }

  /**
   * Returns the path of an AUX, ending in a delimiter (an AUX like "ram:" ends in its ':').
   * @param aux the AUX name or number
   * @return the path, or null if the AUX is unknown
   */
  public String getAuxPath(String aux) {
    String a = resolveAuxName(aux);
    if (a == null) return null;
    Table t = getAuxTable();
    Object v = (t != null) ? t.get(a) : null;
    // When the table's _TRACKCWD_ entry is true, HOMEPATH follows the CWD entry instead of its own
    // value.
    if (a.equals("HOMEPATH") && t != null && t.get("_TRACKCWD_") != null
        && Convert.o2z(t.get("_TRACKCWD_"))) {
      v = t.get("CWD");
    }
    // A CWD missing from the table is the JVM working directory, so CWD resolves even without an
    // AUX table.
    if (v == null && a.equals("CWD")) v = System.getProperty("user.dir");
    if (v == null) return null;
    String p = (v instanceof FileName) ? ((FileName) v).getFullName() : v.toString().trim();
    if (p.length() == 0) return null;
    // A path already ending in ':' or a delimiter is kept as it is, so a file name can be appended
    // directly. For example, "ram:" + "x.tmp" gives "ram:x.tmp".
    if (p.endsWith(":") || p.endsWith("/") || p.endsWith("\\")) return p;
    return FileName.terminatePath(p);
  }

  /**
   * Returns the path of an AUX.
   * @param aux the AUX name or number
   * @param raw true for the entry of the AUX table as it is, false for the path (see
   *        {@link #getAuxPath(String)})
   * @return the path or entry, or null if the AUX is unknown
   */
  public String getAuxPath(String aux, boolean raw) {
    if (!raw) return getAuxPath(aux);
    String a = resolveAuxName(aux);
    Table t = getAuxTable();
    // Raw mode skips the CWD fallback, the HOMEPATH tracking and the terminating delimiter; only
    // the table entry's text is returned.
    Object v = (a != null && t != null) ? t.get(a) : null;
    return (v != null) ? v.toString() : null;
  }

  /** Upper case AUX name without a leading '-' or '+'; numbers give names from READ/WRITE. */
  private String resolveAuxName(String aux) {
    if (aux == null) return null;
    String a = aux.trim().toUpperCase();
    if (a.startsWith("-") || a.startsWith("+")) a = a.substring(1);
    if (a.length() == 0) return null;
    // An all-digit name is an index. "0" is AUX.WRITE without its '-', "2" is the second AUX.READ
    // entry. A digit string beyond int range makes parseInt throw NumberFormatException.
    if (a.chars().allMatch(Character::isDigit)) {
      int n = Integer.parseInt(a);
      if (n == 0) {
        a = getWriteAux();
        if (a.startsWith("-")) a = a.substring(1);
      } else {
        String[] read = getReadAux();
        // An index past the end of the READ list counts as an unknown AUX, so callers get null.
        if (n > read.length) return null;
        a = read[n - 1];
      }
    }
    return a;
  }

  //   ============================ Resources ==============================

  /**
   * Finds the resource for a name (see the class description), e.g. for input (dir -1).
   */
  public IOResource findResource(String name, int dir) {
    return findResource(new FileName(name), dir, "", null);
  }

  /**
   * Finds the resource for a file name (see the class description).
   */
  public IOResource findResource(FileName fn, int dir) {
    return findResource(fn, dir, "", null);
  }

  /**
   * Finds the resource for a file name.
   * @param fn the file name; its qualifiers go to the resource
   * @param dir the direction (see IOResource DIR_*: negative input, 0 both, positive output)
   * @param ext the extension to use when the name has none (may be empty)
   * @param aux the only AUX to look in (null or empty for the AUX search lists)
   * @return the resource (it may not exist)
   * @throws MidasException if the AUX is unknown or no resource handles the name
   */
  public IOResource findResource(FileName fn, int dir, String ext, String aux) {
    String full = fn.getFullName();
    // The default extension is added only to a name that has a root and no extension of its own.
    // For example, "foo" with "tmp" gives "foo.tmp", while "foo.dat" is kept.
    if (ext != null && ext.length() > 0 && fn.getExt().length() == 0 && fn.getRoot().length() > 0) {
      full = full + "." + ext;
    }
    String url = resolve(full, dir, aux);
    Table quals = fn.hasQualifiers() ? fn.getQualifierTable() : null;
    IOResource io = IOResource.getInstance(ctx(), IOResource.UNKNOWN, url, dir, quals);
    if (io == null) throw new MidasException("No I/O resource handler for " + url);
    return io;
  }

  private String resolve(String full, int dir, String aux) {
    // Dot syntax is checked first, so "nxm.sys.cfg.commands.cnf" is not taken as a relative file
    // named with dots.
    if (isDotName(full)) return resolveDotName(full);
    if (full.length() == 0) return full;
    // A leading '_' names a pipe, which always lives in RAM.
    if (full.startsWith("_")) return "ram:" + full;
    // URL schemes and explicit "file:" URLs pass through untouched; only plain relative names go
    // on to the AUX search.
    if (IOResource.getType(full) != IOResource.FILE || full.regionMatches(true, 0, "file:", 0, 5)) {
      return full;
    }
    // Absolute and explicitly relative names bypass the AUX search, in both '/' and '\\' forms.
    if (FileUtil.startsWithRootDir(full) || full.startsWith("./") || full.startsWith("../")
        || full.startsWith(".\\") || full.startsWith("..\\") || full.equals(".")) {
      return full;
    }
    // A given AUX replaces the search lists entirely. An AUX that does not resolve is an error
    // here, not a fallback.
    if (aux != null && aux.trim().length() > 0) {
      String p = getAuxPath(aux);
      if (p == null) throw new MidasException("Unknown AUX '" + aux + "' for file " + full);
      return p + full;
    }
    String write = getWriteAux();
    boolean force = write.startsWith("-");
    String writePath = getAuxPath(write);
    if (writePath == null) writePath = getAuxPath("CWD");
    // With '-' on AUX.WRITE, output goes there even when a READ entry already holds a file of that
    // name.
    if (dir > 0 && force) return writePath + full;
    String first = null;
    for (String a : getReadAux()) {
      String p = getAuxPath(a);
      if (p == null) continue;
      if (first == null) first = p;
      // The check uses exists(..., false), so it does not call back into resolve() through
      // findResource.
      if (exists(p + full, false)) return p + full;
    }
    // Input that is found nowhere names the first READ path, so the later error names a searched
    // place. Output and both-way access fall back to AUX.WRITE.
    if (dir < 0) return ((first != null) ? first : writePath) + full;
    return writePath + full;
  }

  /** Is the name in dot syntax "nxm.OPT.AREA.NAME.EXT"? */
  private static boolean isDotName(String s) {
    // Names with a path delimiter or ':' are paths or URLs. Three dots is the least for
    // OPT.AREA.NAME or OPT.NAME.EXT after "nxm".
    if (!s.startsWith("nxm.") || s.indexOf('/') >= 0 || s.indexOf('\\') >= 0 || s.indexOf(':') >= 0) {
      return false;
    }
    int dots = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '.') dots++;
    }
    return dots >= 3;
  }

  /** Turns "nxm.OPT.AREA.NAME.EXT" into the path (or URL) of that file in option tree OPT. */
  private String resolveDotName(String s) {
    String body = s.substring(4);
    int last = body.lastIndexOf('.');
    // Only the last dot stays as the extension dot. For example, "nxm.sys.cfg.commands.cnf" gives
    // rel "sys/cfg/commands.cnf", opt "sys" and rest "cfg/commands.cnf".
    String rel = body.substring(0, last).replace('.', '/') + body.substring(last);
    int i = rel.indexOf('/');
    String opt = rel.substring(0, i);
    String rest = rel.substring(i + 1);
    // The option tree path is tried first, then a class path resource. If neither is found, the
    // plain "nxm/..." text is returned and the resource handler decides.
    String root = OptionTree.getOptionPath(ctx(), opt, "");
    if (root != null) return root + rest;
    ClassLoader cl = CoreIO.class.getClassLoader();
    URL u = (cl != null) ? cl.getResource("nxm/" + rel) : null;
    return (u != null) ? u.toString() : "nxm/" + rel;
  }

  //   ============================ Files ==============================

  /**
   * Lists the entries of a directory (a local path, a "file:" or "jar:" URL, or another resource
   * that is a container) whose root matches the name pattern and whose extension matches the
   * extension pattern ('*' any text, '?' any character). The extension "dir" lists
   * the sub directories (without delimiter) instead.
   * @return the sorted entries (root.ext), or null if the path is not a directory
   */
  public String[] listFiles(String path, String name, String ext) {
    if (path == null) return null;
    String n = (name == null || name.length() == 0) ? "*" : name;
    String e = (ext == null) ? "" : ext;
    // The extension "dir" switches the listing to sub directories. Files and directories are never
    // mixed in one list.
    boolean dirs = e.equalsIgnoreCase("dir");
    List<String> out = new ArrayList<String>();
    if (FileUtil.isLocalFileName(path)) {
      File d = new File(FileUtil.toLocalFileName(path));
      File[] files = d.listFiles();
      if (files == null) return null;
      for (File f : files) {
        // Comparing isDirectory() with dirs keeps directories out of a file listing, and files out
        // of a "dir" listing.
        if (f.isDirectory() == dirs && matches(f.getName(), n, e, dirs)) out.add(f.getName());
      }
    } else if (path.startsWith("jar:")) {
      // False from listJar means no entry lies under the prefix, which is reported as "not a
      // directory".
      if (!listJar(path, n, e, dirs, out)) return null;
    } else {
      IOResource io;
      try {
        io = IOResource.getInstance(ctx(), IOResource.UNKNOWN, path, IOResource.DIR_INPUT, null);
      } catch (RuntimeException ex) {
        // A path no handler accepts is treated as "not a directory" instead of an error.
        return null;
      }
      if (io == null) return null;
      String[] entries = io.getEntryList(null);
      if (entries == null) return null;
      for (String s : entries) {
        // Generic containers give no sub directories, so a "dir" listing of them is always empty.
        if (!dirs && matches(s, n, e, false)) out.add(s);
      }
    }
    String[] list = out.toArray(new String[out.size()]);
    // The sort is String order, which is case sensitive.
    Arrays.sort(list);
    return list;
  }

  /**
   * Lists the entries of the directory named by a file name (see
   * {@link #listFiles(String, String, String)}); a relative name is looked up on the AUX paths.
   */
  public String[] listFiles(FileName fn, String name, String ext) {
    String[] list = listFiles(fn.getFullName(), name, ext);
    // The name as given is tried first. Only when that is not a directory is it looked up on the
    // AUX paths.
    if (list != null) return list;
    try {
      IOResource io = findResource(fn, IOResource.DIR_INPUT, "", null);
      return io.exists() ? listFiles(io.getURL(), name, ext) : null;
    } catch (RuntimeException e) {
      return null;
    }
  }

  private boolean listJar(String path, String n, String e, boolean dirs, List<String> out) {
    try {
      // The trailing '/' makes the jar entry name a directory prefix, so "x" does not also match
      // "xy/...".
      String p = path.endsWith("/") ? path : path + "/";
      JarURLConnection c = (JarURLConnection) new URL(p).openConnection();
      // With caching off, the JarFile belongs to this connection alone. Closing it below then
      // cannot close a cached one that other jar: URLs share.
      c.setUseCaches(false);
      String prefix = c.getEntryName();
      if (prefix == null) prefix = "";
      try (JarFile jar = c.getJarFile()) {
        // The jar root always counts as a directory. A prefix counts only once some entry lies
        // beneath it.
        boolean found = prefix.length() == 0;
        for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
          String s = en.nextElement().getName();
          // The directory entry itself (rest empty) is not listed.
          if (!s.startsWith(prefix) || s.length() == prefix.length()) continue;
          found = true;
          String rest = s.substring(prefix.length());
          int slash = rest.indexOf('/');
          boolean isDir = slash >= 0;
          // A deeper entry is cut to its first path component, and out.contains drops repeats. For
          // example, prefix "nxm/sys/" with entry "nxm/sys/cfg/a.cnf" gives "cfg".
          if (isDir) rest = rest.substring(0, slash);
          if (isDir == dirs && !out.contains(rest) && matches(rest, n, e, dirs)) out.add(rest);
        }
        return found;
      }
    } catch (Exception ex) {
      return false;
    }
  }

  private static boolean matches(String entry, String name, String ext, boolean dir) {
    if (dir || ext.length() == 0) {
      // With no extension pattern, a pattern without a dot is matched against the root only, so
      // "foo" matches "foo.txt". "*" and dotted patterns match the whole name.
      if (ext.length() == 0 && !dir && name.indexOf('.') < 0 && !name.equals("*")) {
        int d = entry.lastIndexOf('.');
        return glob(d > 0 ? entry.substring(0, d) : entry, name);
      }
      return glob(entry, name);
    }
    int d = entry.lastIndexOf('.');
    // d > 0 treats a name starting with a dot, like ".profile", as all root with no extension.
    String root = (d > 0) ? entry.substring(0, d) : entry;
    String x = (d > 0) ? entry.substring(d + 1) : "";
    return glob(root, name) && glob(x, ext);
  }

  /**
   * Matches text against a pattern with '*' and '?'; case is ignored where the file system
   * ignores it (DOS).
   */
  static boolean glob(String text, String pattern) {
    // Case is ignored only when Shell.ostype is "DOS"; elsewhere matching is case sensitive.
    boolean ignoreCase = "DOS".equals(Shell.ostype);
    String t = ignoreCase ? text.toLowerCase() : text;
    String p = ignoreCase ? pattern.toLowerCase() : pattern;
    int ti = 0, pi = 0, star = -1, mark = 0;
    while (ti < t.length()) {
      if (pi < p.length() && (p.charAt(pi) == '?' || p.charAt(pi) == t.charAt(ti))) {
        ti++;
        pi++;
      } else if (pi < p.length() && p.charAt(pi) == '*') {
        star = pi++;
        mark = ti;
      } else if (star >= 0) {
        pi = star + 1;
        // Backtracking retries the last '*' with one more character eaten. For example, "a*c"
        // against "abbc" fails at the first 'b', then at the second, then matches.
        ti = ++mark;
      } else {
        return false;
      }
    }
    while (pi < p.length() && p.charAt(pi) == '*') pi++;
    // Trailing '*' in the pattern have been skipped above, so "abc*" matches "abc".
    return pi == p.length();
  }

  /**
   * Does the file (or directory) exist; a relative name is looked up on the AUX.READ paths.
   */
  public boolean exists(String name) {
    return exists(name, true);
  }

  private boolean exists(String name, boolean search) {
    if (name == null || name.length() == 0) return false;
    try {
      // Local names are checked on the file system directly, without building a resource.
      if (!search && FileUtil.isLocalFileName(name)) return new File(FileUtil.toLocalFileName(name)).exists();
      IOResource io = search ? findResource(new FileName(name), IOResource.DIR_INPUT, "", null)
          : IOResource.getInstance(ctx(), IOResource.UNKNOWN, name, IOResource.DIR_INPUT, null);
      return io != null && io.exists();
    } catch (RuntimeException e) {
      return false;
    }
  }

  /** Is the name a local directory that exists. */
  public boolean dexists(String name) {
    if (name == null || !FileUtil.isLocalFileName(name)) return false;
    return new File(FileUtil.toLocalFileName(name)).isDirectory();
  }

  /**
   * Does the local file exist.
   * @param name a local path or "file:" URL
   * @param isFile true if it must be a file (not a directory)
   */
  public static boolean fexists(String name, boolean isFile) {
    if (name == null || !FileUtil.isLocalFileName(name)) return false;
    File f = new File(FileUtil.toLocalFileName(name));
    return isFile ? f.isFile() : f.exists();
  }

  /**
   * Renames a local file. A new name without a directory stays in the directory of the file.
   * @param url the file (local path or "file:" URL)
   * @param newName the new name
   * @return true if renamed
   */
  public static boolean rename(String url, String newName) {
    if (url == null || newName == null || !FileUtil.isLocalFileName(url) || !FileUtil.isLocalFileName(newName)) {
      return false;
    }
    File from = new File(FileUtil.toLocalFileName(url));
    File to = new File(FileUtil.toLocalFileName(newName));
    // A bare new name stays in the source's directory. For example, ("/d/a.tmp", "b.tmp") renames
    // to "/d/b.tmp".
    if (!to.isAbsolute() && to.getParent() == null) to = new File(from.getParentFile(), to.getName());
    return from.renameTo(to);
  }

  /** Does the name end in a path delimiter or name a local directory. */
  public static boolean isDirectoryName(String name) {
    if (name == null || name.length() == 0) return false;
    // A trailing delimiter is enough; the directory need not exist.
    if (name.endsWith("/") || name.endsWith("\\")) return true;
    return FileUtil.isLocalFileName(name) && new File(FileUtil.toLocalFileName(name)).isDirectory();
  }
}
