package nxm.sys.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import nxm.sys.inc.MidasReference;
import nxm.sys.inc.ShellParent;
import nxm.sys.libg.MidasDisplay;

/**
 * A parser for command line and programmatic options to allow a system ENVironment to be
 * created. It can start the Shell executing commands with
 * -command=MiDAS_command option or opening a shell gui with -shell, or a text shell
 * window with -prompt.
 */
public class NeXtMidas implements ShellParent, MidasReference {
    private boolean DEBUG = false;

    private static final String DEF_WRITE_AUX = "HOME";
    private static final String DEF_READ_AUX = "HOME|RAM|DAT";

    /**
     * Shared instance built eagerly at class load with a plain Terminal and no arguments, so it
     * opens a shell and parses no options.
     */
    private static final NeXtMidas INSTANCE = new NeXtMidas(new Terminal(), null);

    private boolean noNative = true;
    private String path = "SYS";


    private Shell shell = null;

    private boolean runInteractiveTextTerminal = false;
    private List<String> executeList = Collections.synchronizedList(new ArrayList<String>());

    private MidasDisplay panel;

    private boolean haltOptionsCheck = false;

    private enum EscapeCharMode {
        Percent  // %HH where HH is the hex number
    }

    EscapeCharMode escapeCharMode = null;

    Map<String, String> auxEntries = new LinkedHashMap<>();

    private Terminal terminal = null;

    /**
     * Constructs a new NeXtMidas object. Does not call parseOptions.
     */
    public NeXtMidas() {
        this(null);
    }

    public NeXtMidas(String[] args) {
        this(new Terminal(), args);
    }

    private NeXtMidas(Terminal terminal, String[] args) {
        DEBUG = Convert.o2z(System.getProperty("nextmidas.debug"));

        //Set System NONATIVE option to true if not set
        noNative = Convert.o2z(System.getProperty("NONATIVE", "TRUE"));
        setNoNative(noNative);

        //Do not allow loading of external classes.
        System.setProperty("NOEXTERNAL", "TRUE");
        
        shell = new Shell(this);

        // Needs the shell built above, because updateAuxList writes into shell.M.results.
        setWriteAux(DEF_WRITE_AUX);
        setReadAux(DEF_READ_AUX);

        // Assigned after parsing, so options do not see the terminal; main passes null here,
        // leaving getTerminal null for that instance.
        this.terminal = terminal;

        if(args != null) {
            parseOptions(args);
        }

        // Opening runs here, so callers of the public constructors get an open shell and only need
        // run().
        openShell();
    }

    public static NeXtMidas getGlobalInstance() {
        return INSTANCE;
    }

    /**
     * Creates an instance from the command line arguments and runs it. If no commands
     * or scripts were given, an interactive shell is opened.
     *
     * @param args Array of command line arguments (see {@link #getUsage()}).
     */
    public static void main(String[] args) {
        NeXtMidas nxm = new NeXtMidas(null, args);

        // With no command or script, an interactive shell is queued so the program does not exit
        // at once.
        if (nxm.executeList.isEmpty()) {
            nxm.determineInteractiveShell(false);
        }

        nxm.run();
    }

    /**
     * Runs the commands and interactive shells started from the command line argument list.
     * In order for the commands to run, the openShell method needs to be called first.
     */
    public void run() {
        for (String cmd : executeList) {
            runCommand(cmd);
        }

        if (runInteractiveTextTerminal) {
            // Runs only after every queued command, which is why -prompt takes effect after
            // scripts whatever its place on the command line.
            shell.process();
        }
    }

    /**
     * Opens the shell with methods and properties originally called.
     */
    public void openShell() {
        Shell.setPriv(-1);

        shell.open();

        // Pushes -aux.<name> entries gathered during parsing, since they do not update the list
        // themselves the way READ and WRITE do.
        if (auxEntries.size() > 0) {
            updateAuxList();
        }
    }

    /**
     * Runs a command based on one panel of gui.
     *
     * @param cmd Command to run.
     */
    public Command runCommand(String cmd) {
        return runCommand(cmd, panel);
    }

    /**
     * Runs a command based on one panel of gui.
     *
     * @param cmd   Command to run.
     * @param panel gui to execute command on.
     */
    public Command runCommand(String cmd, MidasDisplay panel) {
        if (DEBUG) {
            debug("running command: [[" + cmd + "]]" + (panel == null ? "" : " on panel = " + panel));
        }

        return shell.runCommand(cmd, panel);

    }

    /**
     * Enable/disable native code use.
     *
     * @param noNative true to disable native code, false to enable it.
     */
    public void setNoNative(final boolean noNative) {
        this.noNative = noNative;
        System.setProperty("NONATIVE", Boolean.toString(this.noNative));
    }

    /**
     * Gets the if native code is to be disabled.
     *
     * @return boolean denoting if native code is disabled.
     */
    public boolean getNoNative() {
        return noNative;
    }

    // Replaces each of the separators | , : ; with the given char.
    // Used to provide consistency in auxiliary file list naming.
    private static String replaceSeparators(String str, char sep) {
        return str.replace('|', sep).replace(',', sep).replace(':', sep).replace(';', sep);
    }

    /**
     * Parses command line arguments.
     *
     * @param args Array of command line arguments.
     */
    public void parseOptions(String[] args) {
        int i = 0;
        for (String arg : args) {

            // "--" is itself passed to parseOption, which then returns; every later argument is
            // ignored.
            if ("--".equals(arg)) {
                haltOptionsCheck = true;
            }

            if (DEBUG) {
                debug("  parseOptions() checking arg " + (i++) + ": [[" + arg + "]]");
            }

            parseOption(arg);
        }
        // Flip this back
        haltOptionsCheck = false;
        escapeCharMode = null;  // reset it just in case

        if (DEBUG) {
            debug("  Commands to execute list: " + executeList);
        }
    }


    public void parseOptions(Table table) {
        final String[] keys = table.getKeys();
        final String[] args = new String[keys.length];
        int i = 0;
        for (final String k : keys) {
            final Object obj = table.get(k);

            // A null value becomes a bare flag, e.g. key SHELL gives "-SHELL", not "-SHELL=null".
            if (obj == null) {
                args[i++] = "-" + k;
            } else {
                args[i++] = "-" + k + "=" + obj;
            }
        }
        parseOptions(args);
    }

    /**
     * Parses command line argument.
     *
     * @param arg String of the command line argument.
     */
    public void parseOption(String arg) {
        if (haltOptionsCheck) { // Check the global on/off switch
            return;
        }

        String optName = arg;
        String optVal = null;

        // Check if the option is a key/value
        int equalsPos = arg.indexOf('=');
        // A '=' at index 0 is not a split point, so "=x" keeps the whole text as the name.
        if (equalsPos > 0) {
            optName = arg.substring(0, equalsPos).trim();
            optVal = arg.substring(equalsPos + 1).trim();
        }

        setOption(optName, optVal);
    }



    /**
     * Interprets command line options for system initialization.
     *
     * @param optName String that will denote a command initialization action.
     *                See {@link #getUsage()} for the supported options.
     * @param optVal  String value for the option to be initialized.
     */
    public void setOption(String optName, String optVal) {
        // Names without a leading dash are accepted; an empty name throws here from charAt(0).
        if (optName.charAt(0) != '-') {
            optName = '-' + optName;
        }

        // Decoding happens only for options after -encoding=Percent, since that mode is set while
        // parsing.
        if (escapeCharMode == EscapeCharMode.Percent) {
            optVal = StringUtil.decodePercentEncoding(optVal);
        }

        if ("-aux.read".equalsIgnoreCase(optName)) {
            setReadAux(optVal);
        } else if ("-aux.write".equalsIgnoreCase(optName)) {
            setWriteAux(optVal);
        } else if (optName.length() > 5 && "-aux.".equalsIgnoreCase(optName.substring(0, 5))) {
            final String key = optName.substring(5).toUpperCase();

            auxEntries.put(key, optVal);
        } else if ("-nonative".equalsIgnoreCase(optName)) {
            // A bare -nonative means true, as with -headless.
            setNoNative(optVal == null || Convert.o2z(optVal));
        } else if ("-headless".equalsIgnoreCase(optName)) {
            final Boolean headless = optVal == null || Convert.o2z(optVal);
            try {
                System.setProperty("HEADLESS", headless.toString());
            } catch (Exception ex) {
                throw new RuntimeException("Cannot set HEADLESS value", ex);
            }
        } else if ("-path".equalsIgnoreCase(optName)) {
            this.path = optVal;
        } else if ("-command".equalsIgnoreCase(optName) || "-cmd".equalsIgnoreCase(optName)) {
            executeList.add(optVal);
        } else if ("-shell".equalsIgnoreCase(optName)) {
            determineInteractiveShell(false);
        } else if ("-prompt".equalsIgnoreCase(optName)) {
            determineInteractiveShell(true);
        } else if ("-script".equalsIgnoreCase(optName)) {
            if (optVal != null) {
                executeList.add(getMacroCmd(optVal));
            }
        } else if ("-debug".equalsIgnoreCase(optName)) {
            // Debug is first turned off for everything so only the requested flags remain on.
            executeList.add("debug/quiet off all");

            String cmd = null;
            if (optVal == null) {
                cmd = "debug on deprecate";
            } else {
                cmd = "debug/quiet on " + optVal;
            }

            executeList.add(cmd);
        } else if ("-encoding".equalsIgnoreCase(optName)) {
            if (optVal == null || optVal.length() == 0) {
                escapeCharMode = null;
            } else if (optVal.equalsIgnoreCase("None")) {
                escapeCharMode = null;
            } else if (optVal.equalsIgnoreCase("Percent")) {
                escapeCharMode = EscapeCharMode.Percent;
            } else if (optVal.equalsIgnoreCase("%")) {
                escapeCharMode = EscapeCharMode.Percent;
            } else {
                throw new IllegalArgumentException("Illegal parameter " + optName + "=" + optVal);
            }
        } else if ("-version".equalsIgnoreCase(optName) || "-v".equalsIgnoreCase(optName)) {
            // Exits the JVM at once, skipping any queued commands.
            System.out.println("NeXtMidas version 3.5.2");
            System.exit(0);
        } else if ("-help".equalsIgnoreCase(optName) || "-h".equalsIgnoreCase(optName) || "-?".equals(optName)) {
            System.out.println(getUsage());
            System.exit(0);
        } else {
            throw new IllegalArgumentException("Illegal parameter " + optName + "=" + optVal);
        }
    }

    public static String getUsage() {
        return "Usage: [-options]*\n" +
                "\n" +
                "where options include:\n" +
                "  -aux.<auxname>=<value>  Define a disk AUX entry to a path or URL\n" +
                "  -aux.read=<auxlist>     Set the read AUX list\n" +
                "  -aux.write=<aux>        Set the write AUX\n" +
                "  -cmd=<command>          Alias for -command\n" +
                "  -command=<command>      A command with any necessary arguments to execute.\n" +
                "  -debug=<value>          Set debug to masked value (deprecate, trace, etc.)\n" +
                "  -encoding=<type>        Set the type of escape char enocding (\"NONE\", \n" +
                "                          \"Percent\", or \"%\")\n" +
                "  -headless=[true|false]  Set HEADLESS mode\n" +
                "  -help, -h, -?           Print this usage help message and exit\n" +
                "  -nonative=[true|false]  Disable(true)/enable(false) native code\n" +
                "  -path=<path>            Set the PATH\n" +
                "  -prompt                 Enter the NeXtMidas 'nM>' terminal shell prompt\n" +
                "                          (executed after all commands and/or scripts)\n" +
                "  -script=<macro>         Run a NeXtMidas macro from HOMEPATH, unless using an\n" +
                "                          absolute path, \"nxm\" dot syntax, or a URL\n" +
                "  -shell                  Open a NeXtMidas SHELLGUI (or -prompt if\n" +
                "                          graphics is not available)\n" +
                "  -version, -v            Print out the NeXtMidas version and exit\n" +
                "\n" +
                "Note: Multiple -command and -script options can be specified to run a series of\n" +
                "      commands. They will be executed in the order specified (left to right).\n";
    }

    private void determineInteractiveShell(boolean prompt) {
        // Falls back to the text prompt when no display is available; the empty command is still
        // queued.
        if (prompt || Shell.isHeadless()) {
            runInteractiveTextTerminal = true;
            executeList.add("");
        } else {
            executeList.add("SHELLGUI;SYS");
        }
    }

    /**
     * Sets the AUX $READ variable.
     *
     * @param readAux Path of the AUX $READ.
     */
    public void setReadAux(final String readAux) {
        // Any of | , : ; become '|', so "HOME,RAM" and "HOME|RAM" give the same list.
        auxEntries.put("READ", replaceSeparators(readAux, '|'));
        updateAuxList();
    }


    /**
     * Sets the AUX $WRITE variable.
     *
     * @param writeAux Path of the AUX $WRITE.
     */
    public void setWriteAux(final String writeAux) {
        auxEntries.put("WRITE", writeAux);
        updateAuxList();
    }

    private void updateAuxList() {
        for (Map.Entry<String, String> auxEntry : auxEntries.entrySet()) {
            // Writes every entry again on each call, so one aux change rewrites them all.
            shell.M.results.put("AUX." + auxEntry.getKey(), auxEntry.getValue(), 32);
        }
    }


    /**
     * Constructs a command to run a MiDAS macro.
     *
     * @param mac Macro to run.
     * @return Command to run the macro.
     */
    private String getMacroCmd(final String mac) {
        final String root = FileName.getRoot(mac);
        // For example "dir/abc.mm" gives "%" plus the root from FileName.getRoot, then "
        // /MFN=dir/abc.mm{AUX=HOMEPATH}": a name that is no absolute path, URL or nxm dot name
        // is looked for in HOMEPATH.
        final boolean relative = !FileUtil.startsWithRootDir(mac) && mac.indexOf(':') < 0 && !mac.startsWith("nxm.");
        return "%" + root + " /MFN=" + mac + (relative ? "{AUX=HOMEPATH}" : "");
    }

    /**
     * Gets the Root of the ENVironment
     *
     * @return String with Root of ENVironment.
     */
    @Override
    public String getNmRoot() {
        String r = OptionTree.findOptRoot("SYS");
        // Only a file: URL not inside a jar is cut to a plain path; jar URLs keep the prefix.
        if (r.startsWith("file:") && !r.contains(".jar")) {
            r = r.substring(5, r.length());
        }
        return r;
    }

    /**
     * Gets the AUX paths of the interface and variables.
     *
     * @return String of AUX paths of the interface and variables.
     */
    @Override
    public String getAux() {
        String w = Convert.o2s(shell.M.results.get("AUX.WRITE"));
        String r = Convert.o2s(shell.M.results.get("AUX.READ"));
        return w + " " + r;
    }

    /**
     * Gets the command paths of the interface.
     *
     * @return String command paths of the interface.
     */
    @Override
    public String getOpts() {
        return OptionTree.getOptsHelper(path, this, false);
    }

    /**
     * Gets the current working directory of the computer.
     *
     * @return String it's path.
     */
    @Override
    public String getCWD() {
        String dir = System.getProperty("user.dir");
        if (dir != null) {
            dir = FileUtil.terminatePath(dir);
        }
        return dir;
    }

    /**
     * Gets NeXt Midas Startup.
     *
     * @return String with NeXt Midas Startup.
     */
    @Override
    public String getNMS() {
        return Shell.getProperty("NMSTARTUP.USER");
    }

    /**
     * Gets the home directory.
     *
     * @return String with home directory.
     */
    @Override
    public String getHome() {
        String home = System.getenv("HOME");
        if (home != null) {
            home = FileUtil.terminatePath(home);
        }
        return home;
    }

    /**
     * Not supported; always returns null.
     */
    @Override
    public String getServer() {
        return null;
    }

    /**
     * Gets the Theme of the interface.
     *
     * @return String with Theme of the interface.
     */
    @Override
    public String getTheme() {
        return Shell.getProperty("ENV.THEME");
    }

    /**
     * Gets the Style of the interface.
     *
     * @return String with Style of the interface.
     */
    @Override
    public String getStyle() {
        return Shell.getProperty("ENV.STYLE");
    }

    @Override
    public Terminal getTerminal() {
        return terminal;
    }

    private final void debug(final String str) {
        System.out.println("DEBUG: " + str);
    }

    /**
     * Does nothing.
     */
    @Deprecated
    public void setWinID(final String winID) {}

    /**
     * Sets the Panel to operate a Shell on.
     *
     * @param panel Panel used by {@link #runCommand(String)}.
     */
    @Deprecated
    public void setPanel(MidasDisplay panel) {
        this.panel = panel;
    }

    /**
     * Clears the Panel set for use.
     */
    @Deprecated
    public void clearPanel() {
        this.panel = null;
    }

    /**
     * Gets the current Panel set for use.
     *
     * @return MidasDisplay panel.
     */
    public JComponent getPanel() {
        return panel;
    }

    /**
     * Gets the current shell being run.
     *
     * @return the shell.
     */
    public Shell getShell() {
        return shell;
    }

    /**
     * Gets a Reference of the Midas Context source for this Shell.
     *
     * @return the Midas context.
     */
    public Midas getMidasContext() {
        return shell.M;
    }

    @Override
    public Midas getMidas() {
        return shell.M;
    }
}
