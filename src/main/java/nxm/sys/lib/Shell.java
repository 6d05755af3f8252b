package nxm.sys.lib;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nxm.sys.inc.Commandable;
import nxm.sys.inc.IDable;
import nxm.sys.inc.MidasReference;
import nxm.sys.inc.ShellParent;
import nxm.sys.intr.Configure;
import nxm.sys.libg.MidasBean;
import nxm.sys.libg.MidasDisplay;

/**
 * The command shell: it owns a Midas context, loads the command dictionary of its option trees,
 * parses, loads and runs commands and reads command lines from the terminal.
 * <p>
 * A command line is parsed into Args (the command is looked up in the dictionary), the Command
 * is loaded by its support letter (I intrinsic nxm.OPT.intr.Name, P primitive nxm.OPT.prim.name,
 * M or % macro, O or $ foreign) and then run: in the current thread, on a thread of its own with
 * /BG, or as a step of the running macro's pipe.
 */
public class Shell implements MidasReference, IDable {

  /** The Midas context of this shell. */
  public Midas M;
  /** The environment that started this shell (null if none). */
  public ShellParent parent;

  /** Name of the operating system, e.g. "Linux". */
  public static String osname = System.getProperty("os.name", "");
  /** Type of the operating system: UNIX, DOS or VMS. */
  public static String ostype = osType(osname);
  /** Short tag of the operating system and architecture, e.g. "linx86_64". */
  public static String ostag = osTag(osname);
  /** Privileges of the shell (see {@link Privileges}), none until set. */
  public static int privs = Privileges.PRIV_NONE;
  /** Native binary representation: 'I' (IEEE, big endian) or 'E' (EEEI, little endian). */
  public static byte rep = (byte) (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? 'I' : 'E');

  /** The prompt of the text shell. */
  private static final String PROMPT = "nM> ";
  /** Number of command lines kept in the history. */
  private static final int HISTORY_SIZE = 64;

  /**
   * The shell opened last; getNmRoot and getSharedMidasContext go through it, so it stays set
   * after that shell is closed or replaced.
   */
  private static Shell current;
  private static Midas sharedContext;
  private static boolean interactive;
  /**
   * Class path roots in search order; this list is also the lock that guards optLoader.
   */
  private static final List<URL> optClassUrls = new ArrayList<URL>();
  /**
   * Null until the first root is added; until then classes load through Class.forName with this
   * class's loader.
   */
  private static ClassLoader optLoader;
  private static final Set<String> loadedLibraries = new HashSet<String>();

  private final Stack history = new Stack(HISTORY_SIZE);

  /**
   * Builds a shell without a context of its own; the caller sets M (e.g. a macro suspending
   * into an interactive shell).
   */
  public Shell() {
  }

  /**
   * Builds a shell for the given environment with a new Midas context. Call open() before use.
   */
  public Shell(ShellParent parent) {
    this.parent = parent;
    M = new Midas();
  }

  //   ============================ Open ==============================

  /**
   * Opens the shell: builds the results tables ENV, AUX, OPT, RAM and REG of the context,
   * registers the shell as SHELL and loads the command dictionary of each option tree (SYS
   * first), as CONFIGURE +C OPT does. A startup command line given by the parent is run last.
   */
  public void open() {
    // The no-argument constructor leaves M to the caller; a context is made here only when none
    // was set.
    if (M == null) M = new Midas();
    // Set before anything else so getNmRoot and the shared-context lookups already see this shell
    // while it opens.
    current = this;
    Native.initUse();
    if (parent != null && parent.getTerminal() != null) M.terminal = parent.getTerminal();
    else if (parent != null) M.terminal = consoleTerminal(M.terminal);
    // A terminal made before its context gets this one, so what it prints goes to this shell.
    if (M.terminal.M == null) M.terminal.M = M;
    M.terminal.setShell(this);

    Results MR = M.results;
    MR.put("ENV", buildEnv());
    MR.put("AUX", buildAux(MR.getTable("AUX")));
    Table opt = MR.getTable("OPT");
    // An OPT table is made only when none exists; its empty CLASSPATH table is where
    // addOptToClasspath records roots.
    if (opt == null) {
      opt = new Table();
      opt.put("PATH", "");
      opt.put("CLASSPATH", new Table());
      MR.put("OPT", opt);
    }
    if (opt.get("SYS") == null) {
      String sys = OptionTree.getOptionPath(M, "SYS", "");
      if (sys != null) opt.put("SYS", sys);
    }
    MR.put("RAM", M.pipes);
    MR.put("REG", M.registry.table);
    M.registry.put("SHELL", this);

    String opts = (parent != null) ? parent.getOpts() : null;
    // The parent's option list is split on commas, bars, semicolons or spaces; an empty or blank
    // list means SYS only.
    if (opts == null || opts.trim().length() == 0) opts = "SYS";
    // SYS always comes first because +KC clears the dictionary; a SYS in the list is skipped so
    // the other trees' entries are not cleared again.
    configure("SYS", true);
    for (String o : opts.toUpperCase().split("[,|; ]+")) {
      if (o.length() > 0 && !o.equals("SYS")) configure(o, false);
    }

    // The startup line runs last, once the commands of every option tree are in the dictionary.
    String startup = (parent != null) ? parent.getNMS() : null;
    if (startup != null && startup.trim().length() > 0) runCommand(M, startup);
  }

  /**
   * The console of a shell whose parent gives no terminal: the native console when its library
   * loads, else (native code off or not found) the plain terminal given.
   */
  private Terminal consoleTerminal(Terminal plain) {
    // A missing or disabled native console shows as IllegalArgumentException; any other exception
    // is not caught here.
    try {
      return new NTerminal(M);
    } catch (IllegalArgumentException e) {
      return plain;
    }
  }

  private Table buildEnv() {
    Table env = M.results.getTable("ENV");
    if (env == null) env = new Table();
    putIfSet(env, "NMROOT", getNmRoot());
    env.put("OSNAME", osname);
    env.put("OSTYPE", ostype);
    env.put("OSTAG", ostag);
    env.put("OSREP", rep == 'I' ? "IEEE" : "EEEI");
    env.put("JAVA", getJavaVersion());
    // A DEBUG already in ENV is kept over the context's value.
    if (env.get("DEBUG") == null) env.put("DEBUG", M.getDebug());
    String user = System.getProperty("user.name");
    if (user != null) env.put("USER", user);
    if (parent != null) {
      putIfSet(env, "THEME", parent.getTheme());
      putIfSet(env, "STYLE", parent.getStyle());
      putIfSet(env, "SERVER", parent.getServer());
    }
    // Windows (e.g. PANEL) take their theme name from here; without one it is the global default.
    if (env.get("THEME") == null) env.put("THEME", "Default");
    return env;
  }

  private static void putIfSet(Table t, String key, String value) {
    if (value != null && value.length() > 0) t.put(key, value);
  }

  /**
   * Fills the AUX table: CWD, HOME, RAM, DAT (the SYS data area) and HOMEPATH, plus the WRITE
   * and READ lists, each only when not set already.
   */
  private Table buildAux(Table aux) {
    if (aux == null) aux = new Table();
    String cwd = (parent != null) ? parent.getCWD() : null;
    if (cwd == null) cwd = FileName.terminatePath(System.getProperty("user.dir"));
    String home = (parent != null) ? parent.getHome() : null;
    if (home == null) home = FileName.terminatePath(System.getProperty("user.home"));
    if (aux.get("CWD") == null) aux.put("CWD", cwd);
    if (aux.get("HOME") == null && home != null) aux.put("HOME", home);
    if (aux.get("RAM") == null) aux.put("RAM", "ram:");
    if (aux.get("DAT") == null) {
      String dat = OptionTree.getOptionPath(M, "SYS", "dat");
      if (dat != null) aux.put("DAT", dat);
    }
    // HOMEPATH defaults to the working directory, not to HOME.
    if (aux.get("HOMEPATH") == null) aux.put("HOMEPATH", cwd);
    // The parent's AUX text is "write read", e.g. "HOME|DAT HOME|RAM|DAT". Fewer than two words,
    // or a literal null in either word, keeps both defaults.
    if (aux.get("WRITE") == null || aux.get("READ") == null) {
      String w = "HOME", r = "HOME|RAM|DAT";
      String pa = (parent != null) ? parent.getAux() : null;
      if (pa != null) {
        String[] s = pa.trim().split("\\s+");
        if (s.length >= 2 && !s[0].equals("null") && !s[1].equals("null")) {
          w = s[0];
          r = s[1];
        }
      }
      if (aux.get("WRITE") == null) aux.put("WRITE", w);
      if (aux.get("READ") == null) aux.put("READ", r);
    }
    return aux;
  }

  /**
   * Loads the commands of an option tree into the dictionary through the CONFIGURE intrinsic.
   * For SYS the dictionary is cleared first (CONFIGURE +KC SYS); the CONFIGURE entry needed to
   * parse that line is put in the dictionary for the time of the parse. The handlers of the tree
   * are registered too (see OptionTree.loadHandlers).
   */
  private void configure(String opt, boolean first) {
    try {
      // parseCommand below must find CONFIGURE in the dictionary. For SYS it is always added; for
      // other trees only when it is missing.
      if (first || M.dictionary.findMatch("CONFIGURE") < 0) {
        M.dictionary.append("CONFIGURE;SYS:4,I,2,FUNC=,OPT=SYS");
        M.dictionary.genAlpha();
      }
      // For example "CONFIGURE,+KC,SYS" for the first tree and "CONFIGURE,+C,OPT" for each of the
      // others.
      Args a = parseCommand(M, "CONFIGURE," + (first ? "+KC" : "+C") + "," + opt);
      Configure cmd = new Configure();
      cmd.setArgs(a);
      a.cmd = cmd;
      execCommand(M, cmd);
      OptionTree.loadHandlers(M, opt);
    } catch (Exception e) {
      M.printStackTrace("Unable to configure option tree " + opt, e);
    }
  }

  //   ============================ Commands ==============================

  /**
   * Parses a command line in a context.
   * @see Args#parseCommand(Midas, String)
   */
  public static Args parseCommand(Midas M, String cmdline) {
    return Args.parseCommand(M, cmdline);
  }

  /**
   * Loads the command for parsed arguments by their support letter and gives it the arguments.
   * @throws MidasException if the command is not in the dictionary or can not be loaded
   */
  public static Command loadCommand(Midas M, Args a) {
    // A command with no option tree is taken from SYS; in the package name the tree is lower case.
    String opt = (a.option == null || a.option.length() == 0) ? "sys" : a.option.toLowerCase();
    String nm = (a.name == null || a.name.length() == 0) ? a.getName() : a.name;
    String cls;
    switch (a.support) {
      case 'I':
        // Intrinsic class names are capitalized: "FILE" in SYS gives nxm.sys.intr.File.
        cls = "nxm." + opt + ".intr." + nm.substring(0, 1).toUpperCase() + nm.substring(1).toLowerCase();
        break;
      case 'P':
      // N is loaded like P, from the prim package with a lower-case name.
      case 'N':
        cls = "nxm." + opt + ".prim." + nm.toLowerCase();
        break;
      case 'M':
      case '%':
        // All macros share the Macro class and all foreign commands share Foreign; the Args set
        // below tell them which one to run.
        cls = "nxm.sys.lib.Macro";
        break;
      case 'O':
      case '$':
        cls = "nxm.sys.lib.Foreign";
        break;
      default:
        throw new MidasException("Command not found: " + nm);
    }
    Object o;
    try {
      o = getInstanceForClassName(cls);
    } catch (MidasException e) {
      throw new MidasException("Unable to load command " + nm + " (" + cls + ")", e);
    }
    // This check makes a class of the right name but the wrong kind give a MidasException, not a
    // ClassCastException.
    if (!(o instanceof Command)) throw new MidasException("Class " + cls + " of command " + nm + " is not a Command");
    Command cmd = (Command) o;
    cmd.setArgs(a);
    a.cmd = cmd;
    return cmd;
  }

  /**
   * Checks a command in to a context and runs it: on a thread of its own with /BG (or when the
   * context's pipe is on outside a macro), as a step of the macro's pipe when the macro's pipe is
   * on, or else in the current thread.
   */
  public static void execCommand(Midas M, Command cmd) {
    // /BG is read from the command's own switches; with MA null the command runs in the
    // foreground.
    boolean bg = cmd.MA != null && cmd.MA.getState("/BG", false);
    boolean pipe = M.isPiped() && isPipable(cmd);
    // Inside a macro whose pipe is on, the command is only queued; the macro starts it together
    // with the rest of its pipe.
    if (!bg && pipe && M.macro != null) {
      cmd.checkin(M);
      M.macro.addCommand(cmd);
    } else if (bg || pipe) {
      // The command is checked in before its thread starts, so it is in the context before it
      // runs.
      cmd.checkin(M);
      Thread t = new MidasThread(M, cmd);
      cmd.setThread(t);
      t.start();
      // A piped command typed at the prompt is open before the next line, in order, as in a macro's pipe.
      while (pipe && !bg && (cmd.state == Commandable.NORMAL || cmd.state == Commandable.OPEN)) Time.sleep(0.01);
    } else {
      cmd.setThread(Thread.currentThread());
      cmd.checkin(M);
      cmd.run();
    }
  }

  private static boolean isPipable(Command cmd) {
    // A Primitive decides for itself; among other commands only an NPrimitive is pipable.
    if (cmd instanceof Primitive) return ((Primitive) cmd).isPipable();
    return cmd instanceof NPrimitive;
  }

  /**
   * Parses, loads and runs a command line in a context. Errors are reported, not thrown. While
   * TIMER is ON, the time the command took is written after it.
   * @return the command, or null if the line is empty or the command could not be loaded
   */
  public static Command runCommand(Midas M, String cmdline) {
    if (cmdline == null || cmdline.trim().length() == 0) return null;
    Args a;
    try {
      a = parseCommand(M, cmdline.trim());
    } catch (Exception e) {
      reportError(M, cmdline, e);
      return null;
    }
    if (a == null) return null;
    // Both letters mean the dictionary did not resolve the name, so nothing is loaded.
    if (a.support == '?' || a.support == 'U') {
      String nm = (a.name != null && a.name.length() > 0) ? a.name : a.getName();
      M.message("Command not found: " + nm, Midas.ERROR, null);
      return null;
    }
    try {
      // start stays 0 with TIMER off, which also skips the timing line. TIMER is tested again
      // because the command may have turned it off. For example, 1534 ms prints "Command time =
      // 1.534 seconds".
      long start = (M.timer != 0) ? System.currentTimeMillis() : 0;
      Command cmd = loadCommand(M, a);
      execCommand(M, cmd);
      if (start != 0 && M.timer != 0) {
        M.terminal.writeln("Command time = " + (System.currentTimeMillis() - start) / 1000.0 + " seconds");
      }
      return cmd;
    } catch (Exception e) {
      reportError(M, cmdline, e);
      return null;
    }
  }

  private static void reportError(Midas M, String cmdline, Exception e) {
    // A MidasException shows only its message unless debug flag 256 is set; any other exception
    // always gets a stack trace.
    if (e instanceof MidasException && !M.debug(256)) M.message(e.getMessage(), Midas.ERROR, null);
    else M.printStackTrace("Error in command '" + cmdline.trim() + "'", e);
  }

  /**
   * Runs a command line in the context of this shell.
   */
  public Command runCommand(String cmdline) {
    return runCommand(M, cmdline);
  }

  /**
   * Runs a command line in the context of this shell; with a display the command runs in the
   * background as a bean that shows its window in that display.
   */
  public Command runCommand(String cmdline, MidasDisplay panel) {
    return runCommand(M, cmdline, panel, null);
  }

  /**
   * Runs a command line in a context; with a display the command runs in the background as a
   * bean that shows its window in that display, under the given ID (by default the name of the
   * display, else a new PANELn).
   * @return the command, or null if it could not be loaded
   */
  public static Command runCommand(Midas M, String cmdline, MidasDisplay panel, String id) {
    if (panel == null) return runCommand(M, cmdline);
    if (cmdline == null || cmdline.trim().length() == 0) return null;
    String pid = id;
    // The ID comes from the given id, then the display's name, then PANEL plus the next thread
    // number, e.g. PANEL3.
    if (pid == null || pid.length() == 0) pid = panel.getName();
    if (pid == null || pid.length() == 0) pid = "PANEL" + MidasThread.nextThreadNum();
    MidasBean bean = MidasBean.createBean(M, cmdline.trim(), panel, pid);
    return bean.getCommand();
  }

  /**
   * The text shell: reads command lines from the terminal and runs them until the end of input
   * (or EXIT/QUIT when no command of that name is known). Lines are kept in the history. A shell
   * of a suspended macro returns once the macro goes on.
   */
  public void process() {
    interactive = true;
    while (true) {
      String line = M.terminal.getInputTabComplete(PROMPT, "");
      if (line == null) break;
      line = line.trim();
      if (line.length() == 0) continue;
      // The first word ends at a space, comma or slash, so "exit/x" and "quit,1" are matched too.
      String word = line.split("[\\s,/]", 2)[0].toUpperCase();
      // EXIT and QUIT end the shell only when no command of that name is in the dictionary; such a
      // command takes precedence.
      if ((word.equals("EXIT") || word.equals("QUIT")) && M.dictionary.findMatch(word) < 0) break;
      history.push(line);
      runCommand(M, line);
      // A shell opened for a suspended macro returns once suspend drops to zero or below, so the
      // macro can go on.
      if (M.macro != null && M.macro.suspend <= 0) break;
    }
  }

  /** Returns the command history (newest last). */
  public Stack getHistory() {
    return history;
  }

  /**
   * Is the AUX not to be searched when listing files: special entries (_NAME_), unknown ones and
   * those that are no local directories (e.g. RAM).
   */
  public boolean isExcludedAux(String aux) {
    if (aux == null || aux.length() == 0) return true;
    // Names of the form _NAME_ are special entries and are never searched.
    if (aux.startsWith("_") && aux.endsWith("_")) return true;
    String path = M.io.getAuxPath(aux);
    return path == null || !FileUtil.isLocalFileName(path);
  }

  /**
   * Starts a new shell for the given environment, runs a command line and, if asked, the text
   * shell.
   */
  public static Shell runNew(ShellParent parent, String cmdline, boolean prompt) {
    // privs is static, so this grants all privileges to every shell in the JVM, not only to this
    // one.
    setPriv(Privileges.PRIV_ALL);
    Shell shell = new Shell(parent);
    shell.open();
    if (cmdline != null && cmdline.trim().length() > 0) shell.runCommand(cmdline);
    if (prompt) shell.process();
    return shell;
  }

  //   ============================ Context ==============================

  /** Returns the shell opened last, or null. */
  public static Shell getCurrent() {
    return current;
  }

  /** Returns the context of the current shell (a context of its own when no shell is open). */
  public static synchronized Midas getSharedMidasContext() {
    // An open shell's context takes precedence. The fallback is made once and kept, and is no
    // longer returned once a shell is current.
    if (current != null && current.M != null) return current.M;
    if (sharedContext == null) sharedContext = new Midas();
    return sharedContext;
  }

  /** Returns the context of the command running in the current thread, else the shared one. */
  public static Midas getMidasContext() {
    Midas shared = getSharedMidasContext();
    // When a command owns this thread, its context is returned instead of the shared one.
    Command owner = shared.registry.getThreadOwner();
    return (owner != null && owner.M != null) ? owner.M : shared;
  }

  @Override
  public Midas getMidas() {
    return M;
  }

  @Override
  public String getID() {
    return "SHELL";
  }

  /** Was no text shell started (commands only run from the command line)? */
  public static boolean isOneShot() {
    return !interactive;
  }

  //   ============================ Privileges ==============================

  /** Has the shell all privileges of the mask (see {@link Privileges})? */
  public static boolean getPriv(int mask) {
    // Every bit of the mask must be set: with privs 0b101, mask 0b100 gives true and 0b110 gives
    // false.
    return (privs & mask) == mask;
  }

  /** Sets the privileges of the shell (see {@link Privileges}). */
  public static void setPriv(int p) {
    privs = p;
  }

  //   ============================ Environment ==============================

  /**
   * Returns a property: a Java system property, else an environment variable of that name (or
   * with '.' as '_'), else null.
   */
  public static String getProperty(String key) {
    if (key == null) return null;
    String v = System.getProperty(key);
    // System properties take precedence over environment variables; for "nm.root" the variable
    // nm_root is also tried.
    if (v == null) v = System.getenv(key);
    if (v == null && key.indexOf('.') >= 0) v = System.getenv(key.replace('.', '_'));
    return v;
  }

  /** Is there no display: the HEADLESS property when set true, else the graphics environment. */
  public static boolean isHeadless() {
    String h = getProperty("HEADLESS");
    // HEADLESS can only force headless mode; a false value defers to the graphics environment.
    if (h != null && Convert.o2z(h)) return true;
    return GraphicsEnvironment.isHeadless();
  }

  /** Returns the Java version, e.g. "17.0.2". */
  public static String getJavaVersion() {
    return System.getProperty("java.version");
  }

  /**
   * Returns the root directory holding the option trees (the folder that holds nxm/), ending in
   * a delimiter; a URL when the trees are in a jar.
   */
  public static String getNmRoot() {
    String r = null;
    // The parent's root takes precedence over a search for the SYS tree.
    if (current != null && current.parent != null) r = current.parent.getNmRoot();
    if (r == null) {
      r = OptionTree.findOptRoot("SYS");
      // A file: URL becomes a local path; any other URL, such as a jar, is kept as it is.
      if (r != null && r.startsWith("file:")) r = FileUtil.toLocalFileName(r);
    }
    if (r == null) return null;
    r = FileName.terminatePath(r.replace('\\', '/'));
    // Strips "nxm/sys/" (8 characters): "/opt/nm/nxm/sys/" gives "/opt/nm/".
    if (r.endsWith("nxm/sys/")) r = r.substring(0, r.length() - 8);
    return r;
  }

  /** Returns the path of an area of an option tree, e.g. ("SYS","CFG"); null if unknown. */
  public static String getOptPath(String opt, String area) {
    return OptionTree.getOptionPath(getSharedMidasContext(), opt, area);
  }

  /** Returns the path of an AUX of the shared context, or null if unknown. */
  public static String getAuxPath(String aux) {
    return getSharedMidasContext().io.getAuxPath(aux);
  }

  /**
   * Adds the root of an option tree to the OPT.CLASSPATH table and, unless external classes are
   * not allowed (NOEXTERNAL), to the class path used to load commands.
   * @param opt the option tree
   * @param first true to search it before the option trees added so far
   * @return true if the option tree was found
   */
  public static boolean addOptToClasspath(String opt, boolean first) {
    String root = OptionTree.findOptRoot(opt);
    Midas m = getSharedMidasContext();
    if (root == null) {
      String p = OptionTree.getOptionPath(m, opt, "");
      if (p == null) return false;
      root = p;
    }
    Table cp = m.results.getTable("OPT.CLASSPATH");
    if (cp != null) cp.put(opt.toUpperCase(), root);
    // With NOEXTERNAL the root is recorded in OPT.CLASSPATH but is never added to the loader.
    if (Convert.o2z(getProperty("NOEXTERNAL"))) return true;
    String base = root.replace('\\', '/');
    String sub = "nxm/" + opt.toLowerCase() + "/";
    // The loader needs the folder above nxm/: with opt abc, "/opt/x/nxm/abc/" gives "/opt/x/".
    if (base.endsWith(sub)) base = base.substring(0, base.length() - sub.length());
    try {
      // A colon after the first character marks a URL; a colon at index 1 is a drive letter, as in
      // C:/nm, and is read as a file.
      URL u = base.indexOf(':') > 1 ? new URL(base) : new File(base).toURI().toURL();
      if (base.startsWith("jar:")) {
        String s = base.substring(4);
        int i = s.indexOf("!/");
        // For jar:file:/a/b.jar!/ the class path gets the jar's own URL, file:/a/b.jar.
        u = new URL(i > 0 ? s.substring(0, i) : s);
      }
      synchronized (optClassUrls) {
        // A root already in the list keeps its place, even when first is true.
        if (!optClassUrls.contains(u)) {
          if (first) optClassUrls.add(0, u);
          else optClassUrls.add(u);
          // A new loader is built over the whole list, since a URLClassLoader can't take URLs at
          // the front. Classes already loaded stay with the old loader.
          optLoader = new URLClassLoader(optClassUrls.toArray(new URL[0]), Shell.class.getClassLoader());
        }
      }
    } catch (Exception e) {
      m.warning("Unable to add option tree " + opt + " to the class path: " + e);
    }
    return true;
  }

  /**
   * Creates an instance of a class through its no-argument constructor.
   * @throws MidasException if that fails
   */
  public static Object getInstanceForClassName(String className) {
    try {
      Class<?> c;
      ClassLoader l;
      // The loader is read under the same lock it is replaced under.
      synchronized (optClassUrls) {
        l = optLoader;
      }
      if (l != null) c = Class.forName(className, true, l);
      else c = Class.forName(className);
      return c.getDeclaredConstructor().newInstance();
    } catch (Exception | LinkageError e) {
      throw new MidasException("Unable to create an instance of class " + className, e);
    }
  }

  /**
   * Loads a native library, given by name or as "nxm.OPT.AREA.Name".
   * @return true if loaded
   */
  public static boolean loadLibrary(String name) {
    if (name != null && name.startsWith("nxm.")) {
      String[] p = name.split("\\.");
      // "nxm.sys.lib.Native" gives tree sys, area lib and name Native; any further middle parts
      // are ignored.
      if (p.length >= 4) return loadLibrary(p[1], p[2], p[p.length - 1]);
    }
    return loadLibrary(null, null, name);
  }

  /**
   * Loads a native library from an area of an option tree, else from the library path. Nothing is
   * loaded without the NATIVE privilege or with the NONATIVE property set.
   * @param opt the option tree (e.g. "sys"), may be null
   * @param area the area (e.g. "lib"), may be null
   * @param name the library name (e.g. "Native")
   * @return true if loaded
   */
  public static boolean loadLibrary(String opt, String area, String name) {
    if (name == null || name.length() == 0) return false;
    if (!getPriv(Privileges.PRIV_NATIVE) || Convert.o2z(getProperty("NONATIVE"))) return false;
    synchronized (loadedLibraries) {
      // The key holds the tree and area ("NULL" when absent), so the same name from another area
      // is loaded again.
      String key = (opt + "." + area + "." + name).toUpperCase();
      if (loadedLibraries.contains(key)) return true;
      try {
        String dir = (opt != null) ? getOptPath(opt, area == null ? "" : area) : null;
        File f = (dir != null && FileUtil.isLocalFileName(dir))
            ? new File(FileUtil.toLocalFileName(dir), System.mapLibraryName(name)) : null;
        // A library found in the tree's area is loaded by its full path; otherwise the library
        // path is searched by name.
        if (f != null && f.isFile()) System.load(f.getAbsolutePath());
        else System.loadLibrary(name);
        loadedLibraries.add(key);
        return true;
      } catch (Exception | LinkageError e) {
        // On any failure, including UnsatisfiedLinkError, the key is not recorded, so a later call
        // tries again.
        return false;
      }
    }
  }

  //   ============================ Messages ==============================

  /** Sounds the bell. */
  public static void beep() {
    if (!isHeadless()) {
      try {
        Toolkit.getDefaultToolkit().beep();
        return;
      } catch (Exception | Error e) {
        // no toolkit, fall through to the terminal bell
      }
    }
    // Without a toolkit the BEL character goes to the shared context's terminal instead.
    getSharedMidasContext().terminal.print("\007");
  }

  /** Warning message in the shared context. */
  public static void warning(CharSequence msg) {
    getSharedMidasContext().warning(msg);
  }

  /** Information message in the shared context. */
  public static void info(CharSequence msg) {
    getSharedMidasContext().info(msg);
  }

  /** Deprecation message in the shared context (shown with debug Deprecate). */
  public static void deprecate(CharSequence msg) {
    getSharedMidasContext().deprecate(msg);
  }

  /** Prints an error with its stack trace (when tracing) in the shared context. */
  public static void printStackTrace(Throwable t) {
    getSharedMidasContext().printStackTrace(t);
  }

  /** Prints an error message and exception (stack trace when tracing) in the shared context. */
  public static void printStackTrace(String msg, Throwable t) {
    getSharedMidasContext().printStackTrace(msg, t);
  }

  //   ============================ OS ==============================

  private static String osType(String os) {
    String o = os.toLowerCase();
    if (o.startsWith("windows")) return "DOS";
    if (o.startsWith("openvms")) return "VMS";
    // Anything other than Windows or OpenVMS counts as UNIX.
    return "UNIX";
  }

  private static String osTag(String os) {
    String o = os.toLowerCase().replace(" ", "");
    // The first three letters of the OS name, with spaces removed, plus os.arch: Linux on amd64
    // gives "linamd64".
    String t = o.length() > 3 ? o.substring(0, 3) : o;
    return t + System.getProperty("os.arch", "").toLowerCase();
  }
}
