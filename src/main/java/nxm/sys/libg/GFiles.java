package nxm.sys.libg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.CoreIO;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;

/**
 * A file chooser dialog. It lists a directory (shown first, in brackets): at first that of the
 * first AUX of its AUX list (see the AUXILIARY command), with the other AUXes of the list (as &lt;NAME&gt;) to go to theirs,
 * the sub directories (ending in /) to go into, and the files that match the filter. The AUX
 * list and the filter can be edited in the prompts above the list (unless HideOpts).
 * <p>
 * A file clicked in the list goes to the File prompt; OK, or Enter in the File prompt, chooses
 * the name in the prompt. The dialog then sends a message named after
 * its title with the file name as data, and closes unless Permanent. The name is given as follows:
 * <ul>
 * <li>a file in an AUX directory by its name alone (it is found through the AUX lists), any
 *     other with its full path; with Path always with the full path;
 * <li>without Ext an extension that is one of the filter's is dropped (as the default extension);
 * <li>qualifiers ("{...}" after the name) are kept only with Qual.
 * </ul>
 * The filter is a name pattern (* and ?) with extensions separated by '|', e.g. "*.tmp|prm".
 */
public class GFiles extends GDialog {

  /** Flags that can be parsed by a script. */
  public static final String flagsList = GWidget.flagsList + ",Path,Ext,Qual,SingleAux,HideOpts";

  /** The chosen name always has its full path. */
  public static final int PATH      = 0x0100;
  /** The chosen name keeps its extension. */
  public static final int EXT       = 0x0200;
  /** Qualifiers typed after the name are kept. */
  public static final int QUAL      = 0x0400;
  /** Only the first AUX of the list is used. */
  public static final int SINGLEAUX = 0x0800;
  /** No prompts for the AUX list and the filter. */
  public static final int HIDEOPTS  = 0x1000;

  /**
   * Never null or empty after the constructor; "*" stands for all files.
   */
  private String filter;
  private String auxList;
  /** the directory listed, and the directory of the AUX chosen last */
  private File dir, auxDir;
  private GPrompt pAux, pFilter, pName;
  private GList files;
  /** what the lines of the list stand for: a File, or an AUX name */
  private final List<Object> entries = new ArrayList<Object>();

  /**
   * Opens a file chooser.
   * @param parent : Parent of the dialog (null to add it later)
   * @param title : Dialog title, also the name of its message
   * @param value : The file name to start with (may be null)
   * @param filter : The file filter, e.g. "*.tmp|prm" (null for all files)
   * @param auxList : The AUXes to look in, separated by '|' (null for the AUX.READ list); a
   *                  directory path may be given for an AUX
   * @param midas : The Midas context (for the AUX table)
   * @param ncols : Width of the list in characters (0 for 40)
   * @param nlines : Height of the list in lines (0 for 10)
   * @param flags : Status flags
   * @param handler : Message handler
   */
  public GFiles (Object parent, String title, String value, String filter, String auxList, Midas midas, int ncols, int nlines, int flags, MessageHandler handler) {
    super(parent, title, handler);
    setMidas(midas);
    if (ncols <= 0) ncols = 40;
    if (nlines <= 0) nlines = 10;
    this.filter = (filter == null || filter.trim().length() == 0) ? "*" : filter.trim();
    // With no list given, the AUX.READ list is joined with '|'.
    this.auxList = (auxList == null || auxList.trim().length() == 0) ? String.join("|", io().getReadAux()) : auxList.trim();
    init("OK,Up,Cancel", "Up", 0, 0, flags);

    int wflags = headless ? HEADLESS : 0;
    // The prompts are ncols-8 characters wide but at least 10.
    int digits = Math.max(10, ncols - 8);
    if (!is(HIDEOPTS)) {
      if (!is(SINGLEAUX)) pAux = new GPrompt(this, "Aux", this.auxList, digits, wflags, this);
      pFilter = new GPrompt(this, "Filter", this.filter, digits, wflags, this);
    }
    // Without a list, fillList still builds entries and only skips the display.
    if (!headless) files = new GList(this, "Files", (String)null, ncols, nlines, 0, this);
    pName = new GPrompt(this, "File", (value == null) ? "" : value, digits, wflags, this);
    goAux(firstAux());
    addTo(parent);
  }

  /** The I/O helper for AUX paths. */
  private CoreIO io () {
    // Without a context I/O helper, a new CoreIO is made on each call.
    return (M != null && M.io != null) ? M.io : new CoreIO(M);
  }

  /** The AUXes of the list (only the first with SingleAux). */
  private String[] auxes () {
    List<String> a = new ArrayList<String>();
    // Both '|' and ',' separate AUXes, and a leading - or + is dropped, so "-TMP" gives TMP.
    for (String s : auxList.split("[|,]")) {
      s = s.trim();
      if (s.startsWith("-") || s.startsWith("+")) s = s.substring(1);
      if (s.length() > 0) a.add(s);
      // With SingleAux, only the first non-empty AUX is taken.
      if (is(SINGLEAUX) && a.size() > 0) break;
    }
    return a.toArray(new String[a.size()]);
  }

  /** The first AUX of the list (null if none). */
  private String firstAux () {
    String[] a = auxes();
    return (a.length > 0) ? a[0] : null;
  }

  /** The directory of an AUX (or of a path given for one); null if there is none. */
  private File auxPath (String aux) {
    if (aux == null) return null;
    String p = io().getAuxPath(aux);
    // A name that is not an AUX is tried as a directory path.
    File f = (p != null) ? new File(p) : new File(aux);
    return f.isDirectory() ? f : null;
  }

  /** Lists the directory of an AUX (the current directory if the AUX has none). */
  private void goAux (String aux) {
    File f = auxPath(aux);
    if (f == null) f = new File(System.getProperty("user.dir"));
    // choose sends names of files directly in this directory without their path.
    auxDir = f;
    goDir(f);
  }

  /** Lists a directory. */
  private void goDir (File d) {
    // Made absolute so that getParentFile, and with it Up and "../", works for relative paths.
    dir = d.getAbsoluteFile();
    fillList();
  }

  /** Goes to the directory above. */
  private void goUp () {
    File p = (dir != null) ? dir.getParentFile() : null;
    if (p != null) goDir(p);
  }

  /**
   * Fills the list: the directory listed (as [path], a click lists it again), the other AUXes,
   * the directory above, the sub directories and the files.
   */
  private void fillList () {
    entries.clear();
    List<String> lines = new ArrayList<String>();
    entries.add(dir);
    lines.add("[" + dir.getPath() + "]");
    String[] a = auxes();
    // AUX lines appear only when there is more than one to switch between.
    if (a.length > 1) {
      for (String s : a) {
        entries.add(s);
        lines.add("<" + s.toUpperCase() + ">");
      }
    }
    if (dir.getParentFile() != null) {
      entries.add(dir.getParentFile());
      lines.add("../");
    }
    File[] all = dir.listFiles();
    // listFiles gives null for a directory that cannot be read; the list then has no files.
    if (all == null) all = new File[0];
    // Sorted without regard to case; directories are listed first and files second, in two passes.
    Arrays.sort(all, (f1, f2) -> f1.getName().compareToIgnoreCase(f2.getName()));
    Pattern[] match = filterPatterns();
    for (File f : all) {
      if (f.isDirectory() && !f.isHidden()) {
        entries.add(f);
        lines.add(f.getName() + "/");
      }
    }
    for (File f : all) {
      // The filter applies to files only, so every visible sub directory is listed.
      if (f.isFile() && !f.isHidden() && matches(f.getName(), match)) {
        entries.add(f);
        lines.add(f.getName());
      }
    }
    if (files == null) return;
    files.removeItems();
    for (String s : lines) files.addItem(s);
    files.refresh();
  }

  /** The patterns of the filter: one for the name part, one for the extensions (or null). */
  private Pattern[] filterPatterns () {
    String f = filter;
    int dot = f.lastIndexOf('.');
    // Without a dot the whole name is matched, so "*" matches every file.
    if (dot < 0) return new Pattern[] { glob(f), null };
    String exts = f.substring(dot + 1);
    StringBuilder sb = new StringBuilder();
    for (String e : exts.split("\\|")) {
      if (e.trim().length() == 0) continue;
      if (sb.length() > 0) sb.append('|');
      sb.append(globText(e.trim()));
    }
    // For example, "*.tmp|prm" gives ".*" for the name and "(tmp|prm)" for the extension, which
    // matches "a.TMP".
    return new Pattern[] { glob(f.substring(0, dot)), Pattern.compile("(" + sb + ")", Pattern.CASE_INSENSITIVE) };
  }

  /** The extensions of the filter (empty if it has none or only wild ones). */
  private String[] filterExts () {
    int dot = filter.lastIndexOf('.');
    if (dot < 0) return new String[0];
    return filter.substring(dot + 1).split("\\|");
  }

  private static Pattern glob (String g) {
    // An empty name part means any name, so ".tmp" matches every file with that extension.
    return Pattern.compile(globText(g.length() == 0 ? "*" : g), Pattern.CASE_INSENSITIVE);
  }

  /** A regular expression for a name pattern with * and ?. */
  private static String globText (String g) {
    StringBuilder sb = new StringBuilder();
    for (char c : g.toCharArray()) {
      if (c == '*') sb.append(".*");
      else if (c == '?') sb.append('.');
      else sb.append(Pattern.quote(String.valueOf(c)));
    }
    return sb.toString();
  }

  /** Tells if a file name matches the filter patterns. */
  private static boolean matches (String name, Pattern[] p) {
    if (p[1] == null) return p[0].matcher(name).matches();
    int dot = name.lastIndexOf('.');
    // When the filter has extensions, a name without a dot never matches.
    if (dot < 0) return false;
    // The split is at the last dot, so "a.b.tmp" gives name "a.b" and extension "tmp".
    return p[0].matcher(name.substring(0, dot)).matches() && p[1].matcher(name.substring(dot + 1)).matches();
  }

  /** Acts on line i of the list (1 for the first). */
  private void pick (int i) {
    // i counts from 1; lines outside the list are ignored.
    if (i < 1 || i > entries.size()) return;
    Object e = entries.get(i - 1);
    if (e instanceof String) {
      goAux((String)e);
      return;
    }
    File f = (File)e;
    if (f.isDirectory()) {
      goDir(f);
      return;
    }
    // Only the name goes to the prompt; choose resolves it against the listed directory.
    pName.setValue(f.getName());
  }

  /** Sends the name in the File prompt (see the class description). */
  private void choose () {
    String name = String.valueOf(pName.getValue()).trim();
    if (name.length() == 0) return;
    String quals = "";
    // Qualifiers start at the first '{', e.g. "data.tmp{CL=2}" gives "{CL=2}"; without Qual they
    // are dropped.
    int q = name.indexOf('{');
    if (q >= 0) {
      quals = is(QUAL) ? name.substring(q) : "";
      name = name.substring(0, q).trim();
    }
    File f = new File(name);
    // Relative names are taken from the listed directory, not from the working directory.
    if (!f.isAbsolute()) f = new File(dir, name);
    // Only files directly in the AUX directory count; a file in a sub directory of it keeps its
    // full path.
    boolean inAux = auxDir != null && f.getAbsoluteFile().getParentFile() != null
                    && f.getAbsoluteFile().getParentFile().equals(auxDir.getAbsoluteFile());
    String result = (is(PATH) || !inAux) ? f.getPath() : f.getName();
    if (!is(EXT)) {
      int dot = result.lastIndexOf('.');
      // The dot must come after the last separator, so a dot in a directory name is not taken as
      // an extension.
      if (dot > result.lastIndexOf(File.separatorChar)) {
        String ext = result.substring(dot + 1);
        // For example, filter "*.tmp|prm" turns "x.prm" into "x".
        for (String e : filterExts()) {
          if (e.trim().equalsIgnoreCase(ext)) {
            result = result.substring(0, dot);
            break;
          }
        }
      }
    }
    // Qualifiers go back on after the extension is dropped.
    result += quals;
    if (mh != null) sendWidgetMessage(label, 0, result);
    if (!is(PERM)) close();
  }

  /**
   * Handles the buttons (OK, Up, Cancel) and the messages of the prompts and the list.
   */
  @Override
  public int processMessage (Message msg) {
    if (status == -3) return -1;
    String n = msg.name;
    String s = (msg.data == null) ? "" : msg.data.toString();
    if (n.equals("DIALOG")) {
      s = s.toUpperCase();
      if (s.equals("OK")) choose();
      else if (s.equals("UP")) goUp();
      else if (s.equals("CANCEL") && !is(PERM)) close();
    }
    else if (n.equals("AUX")) {
      // A new AUX list lists its first AUX, or the working directory when the list is empty.
      auxList = s.trim();
      goAux(firstAux());
    }
    else if (n.equals("FILTER")) {
      filter = (s.trim().length() == 0) ? "*" : s.trim();
      fillList();
    }
    else if (n.equals("FILES")) pick(msg.info);
    else if (n.equals("FILE")) choose();
    // Every message is taken here and none goes on to the handler.
    return 1;
  }

  /**
   * Gets the filter as last set.
   * @return the filter, e.g. "*.tmp|prm"
   */
  public String getFilter () {
    return filter;
  }

  /**
   * Gets the AUX list as last set.
   * @return the AUXes separated by '|'
   */
  public String getAuxList () {
    return auxList;
  }

  /**
   * Gets the file name in the File prompt.
   * @return the name
   */
  @Override
  public Object getValue () {
    return (pName != null) ? pName.getValue() : "";
  }

  /**
   * Sets the file name in the File prompt.
   * @param v the name
   */
  @Override
  public void setValue (String v) {
    if (pName != null) pName.setValue((v == null) ? "" : v);
  }
}
