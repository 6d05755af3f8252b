package tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Util that reads the 'build.props' file for a given option tree.
 *
 * <p>These property files are organized in a 'key/value' approach.</p>
 *
 * <p>The properties loaded in will "inherit" all the properties loaded
 * from the SYS opt tree.</p>
 *
 * <p>This class also provides some static methods to ease access of these
 * bits of info, and a 'cache' of BuildProps per option tree so they are not
 * loaded multiple times.</p>
 *
 * <b>Key Terms</b>: <ul>
 *   <li>'cache': We use a hashtable to hold references to instances of
 *       BuildProps per opt tree.</li>
 * </ul>
 */
public final class BuildProps extends Properties {
	// 'build.prop' properties are organized as follows:
	// { 'propertyName' : 'propertyValue' }
	private static final long serialVersionUID = 2011051700292L; // for Properties derived class
	private static final int MAX_NESTED_LEVEL = 10;
	private static Hashtable<String,BuildProps> allBuildProps;
	//
	private long lastModified;
	private File propertyFile;
	//
	static {
		allBuildProps = new Hashtable<String,BuildProps>();
	}
	/**
	 * Constructor. Loads properties for given opt.
	 */
	private BuildProps(String opt, Object opts) {
		// SYS falls back to the JVM system properties. Every other tree falls back to the SYS
		// instance, which is built and cached first from the NMROOT path, since no opts are passed
		// for it.
		super(opt.equalsIgnoreCase("SYS")? System.getProperties() : getPropsFor("SYS"));
		this.lastModified = 0;
		try {
			String bpPath = getNmRoot() + File.separator + "nxm" + File.separator + opt.toLowerCase() + File.separator + "cfg" + File.separator + "build.props";
			if (opts != null) {
				Method get = opts.getClass().getMethod("getOptPath", new Class<?>[] {String.class, String.class });
				// The returned path is joined to "build.props" with no separator, so it must
				// already end with one.
				bpPath = ""+get.invoke(opts, new Object[] {opt, "cfg"})+"build.props";
			}
			this.propertyFile = new File(bpPath);
			// A missing file is not an error: the instance holds only defaults and the added keys.
			// lastModified stays 0, so a file created later is loaded by checkForChanges.
			if (this.propertyFile.exists()) {
				this.lastModified = this.propertyFile.lastModified();
				this.load(new FileInputStream(this.propertyFile));
			}
		} catch(Exception e) {
			// Any failure, including in the reflective call, aborts construction, so nothing is
			// cached for this tree.
			throw new RuntimeException("Unable to load properties file for the [" + opt.toUpperCase() + "] option tree.", e);
		}

		// load some additional props
		this.put("nmroot", getNmRoot());
		// These keys are set after loading, so they override the same keys from the file. A later
		// reload puts the file's values back.
		this.put("nmlibpath", getNmLibPath());

		// cache
		allBuildProps.put(opt.toUpperCase(), this);
	}
	/**
	 * Clear props cache.
	 */
	public static void clearCache() {
		// Instances already held by callers keep pointing at the SYS instance they were built
		// with.
		allBuildProps.clear();
	}
	/**
	 * Returns the NMROOT system property, exiting if it is undefined.
	 */
	private static String getNmRoot() {
		String nmRoot = System.getProperty("NMROOT");
		if (nmRoot == null) {
			String errMsg = "ERROR: The value of NMROOT is undefined. Try running this application again with '-DNMROOT=???' specified (where ??? is the path to your NMROOT).";
			System.err.println(errMsg);
			try { Thread.sleep(3000); } catch(InterruptedException ie) {}
			System.exit(-1);
			throw new RuntimeException(errMsg);
		}
		return nmRoot;
	}
	@Deprecated
	private static String getNmLibPath() {
		File[] nmLibs = getNmLibs();
		StringBuffer buf = new StringBuffer();
		if (nmLibs.length > 0) {
			buf.append(nmLibs[0]);
			for(int i=1; i < nmLibs.length; i++)
				buf.append(File.pathSeparator).append(nmLibs[i]);
		}
		// Yields an empty string when no jars are found.
		return buf.toString();
	}
	@Deprecated
	private static File[] getNmLibs() {
		final File[] opts = new File(getNmRoot() + File.separator + "nxm").listFiles();
		final ArrayList<String> jarLocs = new ArrayList<String>();
		final Hashtable<String,File> jars = new Hashtable<String,File>();
		// accept jar files that are not nxm-* jars
		final FilenameFilter jarFilter = new FilenameFilter() {
			public boolean accept(File f, String name) {
				return name.endsWith(".jar") && !name.startsWith("nxm-");
			}
		};
		// compile the paths to the jars directories that we want to scan
		// look in root jars first
		jarLocs.add(getNmRoot() + File.separator + "jars");
		if (opts != null) { // scan the opts
			for(int i=0; i < opts.length; i++)
				jarLocs.add(opts[i].getAbsolutePath() + File.separator + "jars");
		}
		jarLocs.add(System.getProperty("javahome") + File.separator + "lib"); // scan jdk
		// now do the scanning
		for(String dirName : jarLocs) {
			File dir = new File(dirName);
			if (dir.exists() && dir.isDirectory()) {
				File[] theJars = dir.listFiles(jarFilter);
				for(File file : theJars) {
					jars.put(file.getName(), file); // later locations replace duplicates
				}
			}
		}
		// Hashtable order is not scan order, so the order of entries in the path is unspecified.
		File[] jarFiles = jars.values().toArray(new File[0]);
		return jarFiles;
	}
	/**
	 * Check if file has been updated, if so reload.
	 */
	private void checkForChanges() {
		// did the file change?
		try {
			// lastModified() is 0 for a missing file, so deleting the file never triggers a reload
			// and the loaded values stay.
			if (this.propertyFile.lastModified() > this.lastModified && this.propertyFile.exists()) {
				this.lastModified = this.propertyFile.lastModified();
				this.load(new FileInputStream(this.propertyFile));
			}
		} catch(Exception e) {
			warn("BuildProps.checkForChanges: unable to check for changes to properties file: " + this.propertyFile);
			e.printStackTrace(System.err);
		}
	}
	/**
	 * Shortcut for getting {@link #getPropFor(String,String) getPropFor("SYS",propName)}.
	 */
	public static final String getSysProp(String propName) { return getPropFor("SYS", propName); }
	/**
	 * Shortcut for getting {@link #getPathFor(String,String) getPathFor("SYS",propName)}.
	 */
	public static final String getSysPath(String propName) { return getPathFor("SYS", propName); }
	/**
	 * Shortcut for getting {@link #getPropsFor(String) getPropsFor(optName).getProperty(propName)}.
	 */
	public static final String getPropFor(String optName, String propName) { return getPropFor(optName, propName, null); }
	/**
	 * Shortcut for getting {@link #getPropsFor(String) getPropsFor(optName).getProperty(propName)}.
	 */
	public static final String getPropFor(String optName, String propName, Object opts) { return getPropsFor(optName, opts).getProperty(propName); }
	/**
	 * Shortcut for getting {@link #getPropsFor(String,Object) getPathFor(optName,propName,null)}.
	 */
	public static final String getPathFor(String optName, String propName) { return getPathFor(optName, propName, null); }
	/**
	 * Shortcut for getting {@link #getPropsFor(String) getPropsFor(optName).getPath(propName)}.
	 */
	public static final String getPathFor(String optName, String propName, Object opt) { return getPropsFor(optName, opt).getPath(propName); }
	/**
	 * Shortcut for getting {@link #getPropsFor(String,Object) getPropsFor(optName,null)}.
	 */
	public static final BuildProps getPropsFor(String optName) { return getPropsFor(optName, null); }

	/**
	 * Check any cached props first, if not create new one and cache it.
	 *
	 * Note: This method may take an option parameter whose class provides
	 * a method getOptPath(optName,subPath); it is invoked by reflection to
	 * compute the property file path.
	 */
	public static final BuildProps getPropsFor(String optName, Object opts) {
		// Cache keys are upper-cased, so "sys" and "SYS" share one instance. opts is used only
		// when the instance is first built; later calls ignore it.
		BuildProps props = allBuildProps.get(optName.toUpperCase());
		if (props != null) {
			// !!!: We check for changes on the modified timestamp but a
			// reload does not drop properties deleted from the file.
			props.checkForChanges();
		} else
			props = new BuildProps(optName, opts);
		return props;
	}
	/**
	 * Expands ${name} variables, scanning from the end of the value backwards.
	 */
	private String expandVariables(String val, int depth) {
		if (val == null)
			return val;
		int len, varStart, endVar;
		// Scanning right to left resolves inner variables before outer ones. With b=x, "${a${b}}"
		// first becomes "${ax}", and then "ax" is looked up. Substituted text lies right of the
		// next search start, so it is never rescanned.
		for (int searchFrom = len = val.length(); (varStart = val.lastIndexOf('$', searchFrom)) >= 0; searchFrom = varStart - 1) {
			String replaceVar = null;
			// A '$' at the very end, or one not followed by '{', is left in place.
			if (varStart + 1 < len && val.charAt(varStart + 1) == '{') {
				endVar = val.indexOf('}', varStart);
				if (endVar < varStart + 1) {
					throw new RuntimeException("Error loading property. Syntax Error: Can not evaluate variable: Missing '}' character in ( "+val+" ).");
				}
				String varName = val.substring(varStart + 2, endVar);
				// Each nested lookup adds one level. A property that refers to itself therefore
				// fails here at depth 10 instead of recursing without end.
				if (depth < MAX_NESTED_LEVEL) {
					replaceVar = getProperty(varName, depth+1);
				} else {
					throw new RuntimeException("Error loading property. Too many nested levels ["+depth+"] trying to expand variable(s) in property ["+varName+"] from value ["+val+"]. Check for any recursive property variables to expand.");
				}
				if (replaceVar == null) {
					throw new RuntimeException("Error loading property. Unknown variable '${"+varName+"}'.");
				}
				endVar += 1; // set the end var marker past the matching '}'
			} else {
				if (searchFrom < 1)
					continue;
				endVar = varStart + searchFrom + 1;
			}
			// replace the variable with its value, keeping the rest of the string
			if (replaceVar != null) {
				if (endVar < len)
					replaceVar = replaceVar + val.substring(endVar);
				// replaceVar already carries the rest of the string, so a variable at index 0
				// makes up the whole result.
				if (varStart == 0) {
					return replaceVar;
				}
				val = val.substring(0, varStart) + replaceVar;
				len = val.length();
			}
		}
		return val;
	}
	/**
	 * Get property.  Makes a call for each property requested.
	 */
	public final String getProperty(String propName) {
		return getProperty(propName, 0);
	}
	/**
	 * Get property.  Makes a call for each property requested.
	 */
	private final String getProperty(String propName, int depth) {
		String propVal = null;
		String envVar = null;
		try {
			// "env." names read Java system properties, not the OS environment, and skip the
			// reload check. The value is still expanded.
			if (propName.startsWith("env.")) {
				envVar = propName.substring(4);
				propVal = System.getProperty(envVar);
			} else {
				checkForChanges();
				// Keys missing here fall through to the defaults instance, which is SYS for other
				// trees. An exception raised while that instance expands its value is caught below
				// and becomes a warning and a null.
				propVal = super.getProperty(propName);
			}
		} catch(RuntimeException re) {
			warn("Unable to get '" + propName + "' property. " + re.getMessage());
		}
		return expandVariables(propVal, depth);
	}
	private String expandVariablesLegacy(String val) {
		if (val == null)
			return val;
		int varStart, endVar;
		while ((varStart = val.indexOf("${", 0)) > -1) {
			endVar = val.indexOf('}', varStart);
			String varName = val.substring(varStart + 2, endVar);
			String replaceVar = getProperty(varName);
			if (replaceVar == null) {
				throw new RuntimeException("Error loading property. Unknown variable '${"+varName+"}'.");
			}
			val = val.substring(0, varStart) + replaceVar + val.substring(endVar + 1);
		}
		return val;
	}
	private final String getPropertyLegacy(String prop) {
		String propVal = null;
		String envVar = null;
		try {
			if (prop.startsWith("env.")) {
				envVar = prop.substring(4);
				propVal = System.getProperty(envVar);
			} else {
				checkForChanges();
				propVal = super.getProperty(prop);
			}
		} catch(RuntimeException re) {}
		return expandVariablesLegacy(propVal);
	}
	/**
	 * Get property using other options.  String array arguments should
	 * begin with '.'s or other separating characters.
	 * @param propName property to get
	 * @param prependOpts suffix(es) to prepend the property.
	 * @param appendOpts suffix(es) to append the property.
	 */
	public final String getProperty(String propName, String[] prependOpts, String[] appendOpts) {
		// Example: cflags=-O2, cflags.pre=-g, cflags.x=-Wall, prependOpts {".pre"}, appendOpts
		// {".x"} gives "-g -O2 -Wall". Missing or empty parts are skipped. If the base is missing,
		// "-g " keeps its trailing space.
		String propValue = getProperty(propName), acc;
		StringBuilder buf = new StringBuilder();
		if (prependOpts != null) {
			for(String s : prependOpts) {
				acc = getProperty(propName + s);
				if (acc != null && acc.length() > 0)
					buf.append(acc).append(" ");
			}
		}
		if (propValue != null && propValue.length() > 0)
			buf.append(propValue);
		if (appendOpts != null) {
			for(String s : appendOpts) {
				acc = getProperty(propName + s);
				if (acc != null && acc.length() > 0)
					buf.append(" ").append(acc);
			}
		}
		// Returns null rather than an empty string when every part is missing or empty.
		propValue = (buf.length() == 0)? null : buf.toString();
		return propValue;
	}
	/**
	 * Convenience API to get this property and translate its filesystem
	 * path types to the OS value.
	 * @see #getPath(String,String)
	 */
	public final String getPath(String propName) {
		return getPath(propName, null);
	}
	/**
	 * Convenience API to get this property and translate its filesystem
	 * path types to the OS value.
	 * @see #getProperty(String,String)
	 */
	public final String getPath(String propName, String defVal) {
		String pathValue = null;
		// Properties.getProperty(String,String) calls back into getProperty(String), so the value
		// is expanded. defVal is returned unexpanded when the property is missing.
		String tmpValue = getProperty(propName, defVal);
		if (tmpValue != null) {
			if (!File.separator.equals("\\")) {
				pathValue = tmpValue.replaceAll("[\\\\/]", File.separator);
			} else {
				// The replacement is a single backslash. replaceAll treats a lone backslash in the
				// replacement as an escape, so it must be doubled.
				pathValue = tmpValue.replaceAll("[\\\\/]", "\\\\");
			}
		} else
			pathValue = tmpValue;
		return pathValue;
	}
	private static final void warn(CharSequence msg) {
		System.err.println("WARN: " + msg);
	}
	/**
	 * Utility main entry point.
	 */
	public static void main(String[] args) {
		boolean translatePaths = false;
		int exitVal = 0;
		String propName = null;
		String optName = null;
		// Check args length:
		if (args == null || args.length == 0) {
			System.err.println("ERROR: No property specified.");
			exitVal = 1;
		} else if (args.length == 1) { // property
			propName = args[0];
			// Lower-case "sys" works because both the cache key and the SYS check ignore case.
			optName = "sys";
		} else if (args.length == 2) { // option + property OR (-p) + property
			if (args[0].equals("-p")) {
				propName = args[1];
				optName = "sys";
				translatePaths = true;
			} else {
				propName = args[0];
				optName = args[1];
			}
		} else if (args.length == 3) { // (option + property + variable) OR (-p + property + option)
			if (args[0].equals("-p")) {
				propName = args[1];
				optName = args[2];
				translatePaths = true;
			} else {
				propName = args[0];
				optName = args[1];
				// Printed without a newline so the value lands on the same line as "set VNAME=".
				System.out.print("set " + args[2] + "=");
			}
		} else if (args.length == 4 && args[0].equals("-p")) { // -p + property + opt + variable
			propName = args[1];
			optName = args[2];
			translatePaths = true;
			System.out.print("set " + args[3] + "=");
		} else {
			System.err.println("ERROR: Invalid number of arguments.");
			exitVal = 1;
		}
		if (exitVal == 0) {
			if (translatePaths)
				System.out.println(getPathFor(optName, propName));
			else
				System.out.println(getPropFor(optName, propName));
		} else {
			System.err.println();
			System.err.println("BuildProps usage: BuildProps [-p] PROPERTY [OPT [VNAME]]");
			System.err.println("  Gets the property PROPERTY from the build.props");
			System.err.println("  file of the OPT option tree (default is SYS).");
			System.err.println();
			System.err.println("  -p  Translates any path separators in the prop to");
			System.err.println("      that of the current system.");
			System.err.println("");
			System.err.println("      If VNAME is specified it will print out the");
			System.err.println("      property in a 'set VNAME=' syntax (used by");
			System.err.println("      the Windows shell scripts).");
			System.exit(-1);
		}
	}
}
