package nxm.sys.lib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import tools.BuildProps;

/**
 * Builds the code of an option tree for the BUILD intrinsic (nxm.sys.intr.Build). The Java sources
 * are compiled by the Java compiler of the running JDK with the options and class path that the
 * tree's build properties give; the classes are written beside their sources (under the folder that
 * holds the tree's nxm/ folder), where the shell loads the tree's commands from.
 * <p>
 * The build properties of a tree are its cfg/build.props, read through {@link BuildProps}: a key
 * that the tree does not set is taken from the SYS tree's cfg/build.props. Keys used here:
 * <ul>
 * <li>build.codeareas.libs, build.codeareas.other: the areas built by BUILD * (libraries first).
 * <li>build.java.flags: options for the Java compiler.
 * <li>build.java.classpath: the class path compiled against (the trees on OPT.CLASSPATH and the
 * tree itself are added).
 * </ul>
 * Native (C, C++, Fortran) and host sources are not compiled: there is no native compiler set up
 * for the build, and such files are reported as not built.
 */
public class Build {

  /** The extensions of the source files that BUILD looks for. */
  private static final String[] SOURCE_EXTENSIONS = {".java", ".c", ".cc", ".for", ".flib", ".clib", ".cpplib"};

  /** Accepts the names of source files (any directory, which may be null). */
  public static final FilenameFilter ALL_SOURCE_FILTER = new FilenameFilter() {
    @Override
    public boolean accept(File dir, String name) {
      if (name == null) return false;
      for (String e : SOURCE_EXTENSIONS) {
        if (name.endsWith(e)) return true;
      }
      return false;
    }
  };

  /** Folders holding copies of the build.props of trees that are inside a jar. */
  private static File extracted;

  private final Midas M;
  private final boolean verbose;
  private final boolean debug;
  private final boolean keepFiles;
  private final Table bldFlags;

  private Build(Midas M, boolean verbose, boolean debug, boolean keepFiles, Table bldFlags) {
    // A null context falls back to the shell's, as getPropertyStatic relies on.
    this.M = (M != null) ? M : Shell.getMidasContext();
    this.verbose = verbose;
    this.debug = debug;
    this.keepFiles = keepFiles;
    this.bldFlags = bldFlags;
  }

  /**
   * Returns a builder. The build properties are read anew for it, since trees may have been
   * defined at other paths since the last build.
   * @param M the context
   * @param verbose report each compile
   * @param debug show the compiler's arguments
   * @param keepFiles keep the compiler's argument file (its path is shown)
   * @param bldFlags extra compiler options by type: JAVA=options for the Java compiler (may be null)
   */
  public static Build newInstance(Midas M, boolean verbose, boolean debug, boolean keepFiles, Table bldFlags) {
    BuildProps.clearCache();
    return new Build(M, verbose, debug, keepFiles, bldFlags);
  }

  /**
   * Returns a build property of an option tree (see the class description).
   * @return the value with its variables expanded, or null if neither the tree nor SYS sets it
   */
  public static String getPropertyStatic(String opt, String name) {
    // Unlike newInstance, this does not clear the BuildProps cache, so cached values may be
    // returned.
    return new Build(null, false, false, false, null).getProps(opt).getProperty(name);
  }

  /** The build properties of a tree; those of SYS are read first, so that the tree inherits them. */
  private BuildProps getProps(String opt) {
    // BuildProps stops the program without NMROOT; the shell knows it.
    if (System.getProperty("NMROOT") == null) {
      String root = Shell.getNmRoot();
      // An empty value still counts as set, which keeps BuildProps running when the shell has no
      // root.
      System.setProperty("NMROOT", (root != null) ? root : "");
    }
    // The tree's own properties are read after SYS, so any key the tree lacks falls back to SYS.
    BuildProps.getPropsFor("SYS", this);
    return BuildProps.getPropsFor(opt, this);
  }

  /**
   * Returns the local folder of an area of an option tree, ending in a separator; called by
   * BuildProps to find cfg/build.props. For a tree inside a jar, its build.props is copied to a
   * local folder, which is returned.
   * @throws IllegalArgumentException if the tree is unknown
   */
  public String getOptPath(String opt, String area) throws IOException {
    String path = OptionTree.getOptionPath(M, opt, area);
    if (path == null) throw new IllegalArgumentException("Option tree [" + opt + "] not found");
    if (FileUtil.isLocalFileName(path)) return FileName.terminatePath(FileUtil.toLocalFileName(path));
    // The lock lets every thread share one temporary folder.
    synchronized (Build.class) {
      if (extracted == null) {
        extracted = Files.createTempDirectory("nxm-build").toFile();
        extracted.deleteOnExit();
      }
    }
    // Names are lowercased, so trees or areas differing only in case share one folder.
    File optDir = new File(extracted, opt.toLowerCase());
    File dir = new File(optDir, area.toLowerCase());
    dir.mkdirs();
    // removed at exit, the file before its folders
    optDir.deleteOnExit();
    dir.deleteOnExit();
    File props = new File(dir, "build.props");
    try (InputStream in = new URL(path + "build.props").openStream()) {
      Files.copy(in, props.toPath(), StandardCopyOption.REPLACE_EXISTING);
      props.deleteOnExit();
    } catch (IOException e) {
      // no build.props in the tree: it has only the keys of SYS
    }
    return dir.getPath() + File.separator;
  }

  /**
   * Checks a macro of an option tree: its text is loaded as running it would load it, which
   * reports unknown commands and unbalanced blocks (IF/ENDIF, DO/ENDDO ...) as errors.
   * @param opt the option tree
   * @param name the macro file name, e.g. "mymac.mm"
   * @throws MidasException for an error in the macro
   */
  public static void compileMacro(String opt, String name) {
    Midas M = Shell.getMidasContext();
    // "mymac.mm" gives the root "mymac". A name without .mm is used as it is.
    String root = name.endsWith(".mm") ? name.substring(0, name.length() - 3) : name;
    String file = M.io.name("MCR", root, "MM", opt);
    // in a context of its own, so that the loaded macro is not registered in the shell
    Midas ctx = Macro.cloneContext(M, false);
    Args args = Shell.parseCommand(ctx, "%" + root + " /MFN=" + file);
    Macro macro = (Macro) Shell.loadCommand(ctx, args);
    macro.checkin(ctx);
    // A negative result only warns; errors in the text are thrown by the loading.
    if (macro.loadText() < 0) M.warning("Unable to open macro " + file);
  }

  /**
   * Builds areas of an option tree.
   * @param opt the option tree
   * @param areas the areas, separated by ',' (e.g. "intr,prim")
   * @param types what to build: 1 Java, 2 native, 4 host (host means the files of the host area)
   * @return the number of files compiled, 0 if none was found, negative if the build failed
   */
  public int compile(String opt, String areas, int types) {
    List<File> files = new ArrayList<File>();
    for (String area : areas.split(",")) {
      area = area.trim();
      if (area.length() == 0) continue;
      String dir = M.io.name(area, "", "", opt);
      // Areas that are not local folders, such as those in a jar, are skipped.
      if (!FileUtil.isLocalFileName(dir)) continue;
      File[] list = new File(FileUtil.toLocalFileName(dir)).listFiles(ALL_SOURCE_FILTER);
      // listFiles returns null when the folder is missing or unreadable.
      if (list == null) continue;
      // Files are sorted within each area. The areas keep the order in which they were given.
      Arrays.sort(list);
      for (File f : list) {
        // Every file of the host area counts as host (4), even a .java file. With types=1, such a
        // file is not built.
        int type = area.equalsIgnoreCase("host") ? 4 : f.getName().endsWith(".java") ? 1 : 2;
        if ((types & type) != 0) files.add(f);
      }
    }
    return compile(files.toArray(new File[files.size()]), opt, areas);
  }

  /**
   * Builds one source file of an option tree.
   * @return the number of files compiled, negative if the build failed
   */
  public int compile(File file, String opt) {
    // The parent folder's name serves as the area in messages. It is empty when the file has no
    // parent.
    return compile(new File[] {file}, opt, file.getParentFile() != null ? file.getParentFile().getName() : "");
  }

  /**
   * Builds source files of an option tree: the Java files are compiled together, other files are
   * reported as not built.
   * @param files the source files
   * @param opt the option tree
   * @param area the area(s) of the files (for messages)
   * @return the number of Java files compiled, 0 if there were none, -1 if the build failed
   */
  public int compile(File[] files, String opt, String area) {
    List<String> sources = new ArrayList<String>();
    for (File f : files) {
      if (f.getName().endsWith(".java")) sources.add(f.getPath());
      else M.warning("BUILD: " + f + " not built: no native compiler is set up.");
    }
    // This also returns 0 when only non-Java files were given, after each of them has been
    // reported.
    if (sources.isEmpty()) return 0;
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    if (javac == null) {
      M.warning("BUILD: this Java runtime has no Java compiler (a JDK is needed).");
      return -1;
    }
    String classes = getClassRoot(opt);
    if (classes == null) {
      M.warning("BUILD: option tree [" + opt + "] is not in a local folder.");
      return -1;
    }
    BuildProps props = getProps(opt);
    List<String> args = new ArrayList<String>();
    addOptions(args, props.getProperty("build.java.flags"));
    // These options are added after those from build.props.
    if (bldFlags != null) addOptions(args, bldFlags.getS("JAVA"));
    args.add("-d");
    args.add(classes);
    args.add("-classpath");
    // Classes are searched in this order: the build.props class path, the OPT.CLASSPATH trees,
    // then the tree's own class folder.
    args.add(getClassPath(props.getProperty("build.java.classpath"), classes));
    args.addAll(sources);

    File argFile = null;
    int status;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      argFile = File.createTempFile("nxm-build-", ".args");
      try (PrintWriter pw = new PrintWriter(argFile, "UTF-8")) {
        for (String a : args) pw.println(quote(a));
      }
      if (debug) M.info("BUILD: javac " + String.join(" ", args));
      if (verbose) M.info("BUILD: compiling " + sources.size() + " Java files of opt=" + opt + " area=" + area);
      // The compiler reads every option and source from the argument file. Its messages and errors
      // both go to out, which is shown after the run.
      status = javac.run(null, out, out, "@" + argFile.getPath());
    } catch (IOException e) {
      M.warning("BUILD: unable to write the compiler's arguments: " + e);
      return -1;
    } finally {
      // This also runs after the early return on an IOException. argFile is still null if the
      // temporary file could not be created.
      if (argFile != null) {
        if (keepFiles) M.info("BUILD: kept the compiler's argument file " + argFile);
        else argFile.delete();
      }
    }
    String text = out.toString().trim();
    if (text.length() > 0) M.terminal.writeln(text);
    // A nonzero status gives -1 even if some classes were written.
    return (status == 0) ? sources.size() : -1;
  }

  /** The folder that classes of the tree go to: the one holding nxm/OPT/ (as the shell loads them). */
  private String getClassRoot(String opt) {
    String root = OptionTree.getOptionPath(M, opt, "");
    if (root == null || !FileUtil.isLocalFileName(root)) return null;
    String base = FileUtil.toLocalFileName(root).replace('\\', '/');
    String sub = "nxm/" + opt.toLowerCase() + "/";
    // Backslashes are turned into slashes first so that this suffix test also matches Windows
    // paths. For example, /home/u/nxm/mytree/ for tree MYTREE gives /home/u.
    if (base.endsWith(sub)) base = base.substring(0, base.length() - sub.length());
    // getPath drops the trailing separator.
    return new File(base).getPath();
  }

  /** The class path: the given one, the local folders of the trees on OPT.CLASSPATH, the classes. */
  private String getClassPath(String classPath, String classes) {
    StringBuilder sb = new StringBuilder();
    if (classPath != null && classPath.length() > 0) sb.append(classPath);
    Table cp = M.results.getTable("OPT.CLASSPATH");
    if (cp != null) {
      for (String key : cp.getKeys()) {
        String root = getClassRoot(key);
        if (root != null) sb.append(File.pathSeparator).append(root);
      }
    }
    sb.append(File.pathSeparator).append(classes);
    return sb.toString();
  }

  private static void addOptions(List<String> args, String options) {
    if (options == null) return;
    // The trim keeps leading space from producing an empty first token. Input that is empty or all
    // blanks adds nothing.
    for (String o : options.trim().split("\\s+")) {
      if (o.length() > 0) args.add(o);
    }
  }

  /** An argument as the Java compiler reads it from an argument file. */
  private static String quote(String arg) {
    // Backslashes are doubled and quotes escaped inside the quotes, so a path such as C:\my
    // dir\A.java is written as "C:\\my dir\\A.java" and reads back unchanged.
    return "\"" + arg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
