package nxm.sys.lib;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import nxm.sys.inc.ShellParent;

/**
 * Finds and keeps track of option trees. An option tree is a folder nxm/NAME/ (NAME in lower
 * case) with the areas cfg/, mcr/, dat/ ... of an option, e.g. the SYS tree holding
 * cfg/commands.cnf. A tree is found on the class path (a folder or a jar), or is defined by the
 * OPT.NAME result (the path of the tree folder).
 */
public class OptionTree {

  /** Entries of the OPT results table that are no option trees. */
  private static final String SPECIAL = ",PATH,CLASSPATH,";

  /**
   * Static helpers only; no instances.
   */
  private OptionTree() {
  }

  /**
   * Finds an option tree on the class path.
   * @param opt the option name, e.g. "SYS"
   * @return the URL of the tree folder ending in '/', e.g. "file:/opt/nm/nxm/sys/" or
   *         "jar:file:/opt/nm.jar!/nxm/sys/", or null if not found
   */
  public static String findOptRoot(String opt) {
    if (opt == null || opt.trim().length() == 0) return null;
    String rel = "nxm/" + opt.trim().toLowerCase() + "/";
    ClassLoader cl = OptionTree.class.getClassLoader();
    if (cl == null) cl = ClassLoader.getSystemClassLoader();
    // commands.cnf is looked up first. The tail is cut off again below, so the result ends at the
    // tree folder.
    String tail = "cfg/commands.cnf";
    URL u = cl.getResource(rel + tail);
    if (u == null) {
      tail = "";
      u = cl.getResource(rel);
    }
    // As a last resort, SYS is found through this class's own file under nxm/sys/lib/. That works
    // wherever this class was loaded from.
    if (u == null && rel.equals("nxm/sys/")) {
      tail = "lib/OptionTree.class";
      u = cl.getResource(rel + tail);
    }
    if (u == null) return null;
    String s;
    if ("file".equals(u.getProtocol())) {
      s = FileUtil.toLocalFileName(u.toString());
      // Backslashes of a local name become '/' so the tail can be cut off as a URL path.
      s = "file:" + s.replace('\\', '/');
    } else {
      s = u.toString();
    }
    // E.g. "jar:file:/opt/nm.jar!/nxm/sys/cfg/commands.cnf" less "cfg/commands.cnf" gives
    // "jar:file:/opt/nm.jar!/nxm/sys/".
    s = s.substring(0, s.length() - tail.length());
    return s.endsWith("/") ? s : s + "/";
  }

  /**
   * Returns the option trees to load for a shell: the given list (names separated by ',', '|',
   * ';' or blanks) with SYS first. Unless for webstart, trees that can not be found are left out
   * with a warning.
   * @param path the option list, e.g. "SYS,XYZ" (null or empty for SYS only)
   * @param parent the environment of the shell
   * @param webstart true when the trees are delivered by webstart (not checked)
   * @return the option list, e.g. "SYS,XYZ"
   */
  public static String getOptsHelper(String path, ShellParent parent, boolean webstart) {
    // SYS is always first, even for a null or empty list.
    StringBuilder sb = new StringBuilder("SYS");
    if (path == null) return sb.toString();
    // Names are upper-cased and split on runs of separators. E.g. "sys, xyz;xyz" gives "SYS,XYZ".
    for (String o : path.toUpperCase().split("[,|; ]+")) {
      // Commas are put around the list so that "XY" does not match inside "XYZ". A leading
      // separator gives an empty name, which is skipped.
      if (o.length() == 0 || o.equals("SYS") || (",".concat(sb.toString()).concat(",")).contains("," + o + ",")) continue;
      // For webstart, trees are kept without looking them up.
      if (!webstart && findOptRoot(o) == null) {
        Shell.warning("Option tree [" + o + "] not found in CLASSPATH, left out.");
        continue;
      }
      sb.append(',').append(o);
    }
    return sb.toString();
  }

  /**
   * Returns the local path (or URL in a jar) of an area of an option tree, ending in a
   * delimiter, e.g. ".../nxm/sys/cfg/" for ("SYS","cfg"). The tree is the one defined by the
   * OPT.NAME result, else the one found on the class path.
   * @param M the context (may be null)
   * @param opt the option tree, e.g. "SYS"
   * @param sub the area, e.g. "cfg" (null or empty for the tree itself)
   * @return the path, or null if the option tree is unknown
   */
  public static String getOptionPath(Midas M, String opt, String sub) {
    if (opt == null || opt.trim().length() == 0) return null;
    String key = opt.trim().toUpperCase();
    String root = null;
    Table opts = getOptTable(M);
    // PATH and CLASSPATH hold lists, not tree folders, so they are never taken as a root.
    if (opts != null && SPECIAL.indexOf("," + key + ",") < 0) {
      Object o = opts.get(key);
      // An empty OPT entry falls through to the class path search.
      if (o != null && o.toString().length() > 0) root = o.toString();
    }
    if (root == null) {
      root = findOptRoot(key);
      // A file: URL becomes a local path; a jar: URL is kept as a URL.
      if (root != null && root.startsWith("file:")) root = FileUtil.toLocalFileName(root);
    }
    if (root == null) return null;
    // The root must end in a delimiter before an area is added.
    root = FileName.terminatePath(root);
    // Areas are lower case on disk, so e.g. ("SYS","CFG") gives ".../nxm/sys/cfg/".
    if (sub != null && sub.length() > 0) root = FileName.addPathDir(root, sub.toLowerCase());
    return root;
  }

  private static Table getOptTable(Midas M) {
    // With no context or results, callers fall back to the class path only.
    if (M == null || M.results == null) return null;
    Object o = M.results.get("OPT");
    return (o instanceof Table) ? (Table) o : null;
  }

  /**
   * Defines an option tree: OPT.NAME is set to the tree folder. A path to the folder holding
   * nxm/name/ is taken as that tree folder.
   * @return true if the definition changed (the shell must be restarted to load it)
   */
  public static boolean defineOptionTree(Midas M, String opt, String path) {
    if (opt == null || opt.length() == 0 || path == null || path.length() == 0) {
      M.warning("Option tree name and path are needed to define an option tree.");
      return false;
    }
    String key = opt.toUpperCase();
    // These names are reserved for the PATH and CLASSPATH lists.
    if (SPECIAL.indexOf("," + key + ",") >= 0) {
      M.warning("Can not define an option tree named " + key);
      return false;
    }
    String p = FileName.terminatePath(path);
    String sub = "nxm/" + key.toLowerCase() + "/";
    String q = p.replace('\\', '/');
    // A path that already ends in nxm/name/ or name/ is taken as the tree folder, compared without
    // case and with '\' as '/'. E.g. "/opt/tools" for XYZ becomes "/opt/tools/nxm/xyz/".
    if (!q.toLowerCase().endsWith(sub) && !q.toLowerCase().endsWith(key.toLowerCase() + "/")) {
      String cand = FileName.addPathDir(FileName.addPathDir(p, "nxm"), key.toLowerCase());
      // A local candidate is used only if that folder exists, else the path is kept as given. A
      // non-local candidate is used unchecked.
      if (!FileUtil.isLocalFileName(cand) || new File(FileUtil.toLocalFileName(cand)).isDirectory()) p = cand;
    }
    Table opts = getOptTable(M);
    if (opts == null) {
      opts = new Table();
      M.results.put("OPT", opts);
    }
    Object old = opts.get(key);
    // The same value is no change, so no restart is needed.
    if (old != null && old.toString().equals(p)) return false;
    opts.put(key, p);
    return true;
  }

  /**
   * Removes the definition of an option tree (SYS can not be removed).
   * @return true if it was defined and is removed
   */
  public static boolean removeOptionTree(Midas M, String opt) {
    if (opt == null) return false;
    String key = opt.toUpperCase();
    if (key.equals("SYS")) {
      M.warning("The SYS option tree can not be removed.");
      return false;
    }
    Table opts = getOptTable(M);
    // Reserved names are reported as not defined rather than removed.
    if (opts == null || SPECIAL.indexOf("," + key + ",") >= 0 || opts.get(key) == null) {
      M.warning("Option tree [" + key + "] is not defined.");
      return false;
    }
    opts.remove(key);
    return true;
  }

  /**
   * Returns all known option trees: those defined in the OPT table and those on the search
   * path OPT.PATH. Each entry is a table as from {@link #getInfo}.
   */
  public static Table getAllOptions(Midas M) {
    Table all = new Table();
    Table opts = getOptTable(M);
    if (opts != null) {
      for (String k : opts.getKeys()) {
        // PATH and CLASSPATH are lists, not trees.
        if (SPECIAL.indexOf("," + k.toUpperCase() + ",") >= 0) continue;
        Table t = getInfo(k, M, false, false);
        if (t != null) all.put(k.toUpperCase(), t);
      }
      Object path = opts.get("PATH");
      if (path != null) {
        for (String k : path.toString().toUpperCase().split("[,|; ]+")) {
          // Trees already listed from the table are not looked up again.
          if (k.length() == 0 || all.get(k) != null) continue;
          Table t = getInfo(k, M, false, false);
          if (t != null) all.put(k, t);
        }
      }
    }
    // SYS is always included when it can be found.
    if (all.get("SYS") == null) {
      Table t = getInfo("SYS", M, false, false);
      if (t != null) all.put("SYS", t);
    }
    return all;
  }

  /**
   * Returns information on an option tree: NAME, PATH (the tree folder as defined), CFGROOT (the
   * tree folder), NXMROOT (the folder holding nxm/), TYPE (UNDER_NMROOT, JAR_FILE, DIRECTORY or
   * ERROR when it has no cfg area), LINK (is the tree folder a symbolic link) and INDEX (place on
   * the search path OPT.PATH, -1 if not on it).
   * @param opt the option tree
   * @param M the context
   * @param verbose warn when the tree is not found or not valid
   * @param checkCommands also give COMMANDS, the commands.cnf file of the tree (left out if none)
   * @return the table, or null if the tree is unknown
   */
  public static Table getInfo(String opt, Midas M, boolean verbose, boolean checkCommands) {
    String path = getOptionPath(M, opt, "");
    if (path == null) {
      if (verbose && M != null) M.warning("Option tree [" + opt + "] not found.");
      return null;
    }
    String key = opt.toUpperCase();
    Table t = new Table();
    t.put("NAME", key);
    Table opts = getOptTable(M);
    Object defined = (opts != null) ? opts.get(key) : null;
    t.put("PATH", defined != null ? defined.toString() : path);
    t.put("CFGROOT", path);
    String unix = path.replace('\\', '/');
    String sub = "nxm/" + key.toLowerCase() + "/";
    // replace keeps the length, so the suffix length fits both forms. E.g. "/opt/nm/nxm/sys/"
    // gives "/opt/nm/".
    String nxmRoot = unix.toLowerCase().endsWith(sub) ? path.substring(0, path.length() - sub.length()) : path;
    t.put("NXMROOT", nxmRoot);
    boolean local = FileUtil.isLocalFileName(path);
    File dir = local ? new File(FileUtil.toLocalFileName(path)) : null;
    String type;
    if (path.startsWith("jar:")) type = "JAR_FILE";
    else if (dir != null && !new File(dir, "cfg").isDirectory()) type = "ERROR";
    else if (nxmRoot.equals(Shell.getNmRoot())) type = "UNDER_NMROOT";
    else type = "DIRECTORY";
    // Order matters: a jar is never ERROR, and a missing cfg area is ERROR even under NMROOT.
    t.put("TYPE", type);
    t.put("LINK", Boolean.valueOf(dir != null && Files.isSymbolicLink(dir.toPath())));
    int index = -1;
    Object p = (opts != null) ? opts.get("PATH") : null;
    if (p != null) {
      String[] list = p.toString().toUpperCase().split("[,|; ]+");
      for (int i = 0; i < list.length; i++) {
        // Places count from 1 (in "SYS,XYZ", XYZ is 2). If a name is listed twice, the last place
        // wins.
        if (list[i].equals(key)) index = i + 1;
      }
    }
    t.put("INDEX", Integer.valueOf(index));
    if (verbose && type.equals("ERROR") && M != null) {
      M.warning("Option tree [" + key + "] at " + path + " has no cfg area.");
    }
    if (checkCommands) {
      String cnf = path + "cfg/commands.cnf";
      // A jar tree is checked as a class path resource instead of a file.
      boolean found = local ? new File(FileUtil.toLocalFileName(cnf)).isFile()
          : OptionTree.class.getClassLoader().getResource(sub + "cfg/commands.cnf") != null;
      if (found) t.put("COMMANDS", cnf);
    }
    return t;
  }

  /**
   * Registers the handler classes of an option tree, read from its cfg/handlers.cnf: one
   * KEY=CLASS a line, the key naming what is handled, e.g. FILE.CSV=nxm.sys.lib.CsvFile for the
   * files of extension csv (see BaseFile.getInstanceFor), RESOURCE.X for the URLs "x:..." and
   * PACKET.X for a packet type. A tree without that file registers nothing.
   */
  public static void loadHandlers(Midas M, String opt) {
    TextFile tf = new TextFile(M, M.io.name("CFG", "HANDLERS", "CNF", opt));
    // NOABORT: a tree without handlers.cnf just returns.
    if (!tf.open(BaseFile.INPUT | BaseFile.NOABORT)) return;
    try {
      for (String line; (line = tf.readProper()) != null; ) {
        int i = line.indexOf('=');
        // Lines with no '=', or with '=' first, are skipped. Keys are upper-cased.
        if (i > 0) Registry.handlers.put(line.substring(0, i).trim().toUpperCase(), line.substring(i + 1).trim());
      }
    } finally {
      // The file is closed even when a line fails.
      tf.close();
    }
  }

  /**
   * Removes an option tree (or all with "*") from a class path table such as OPT.CLASSPATH.
   */
  public static void removeFromOptClasspath(Table classpath, String opt) {
    if (classpath == null || opt == null) return;
    if (opt.equals("*")) {
      for (String k : classpath.getKeys()) classpath.remove(k);
    } else {
      classpath.remove(opt.toUpperCase());
    }
  }
}
