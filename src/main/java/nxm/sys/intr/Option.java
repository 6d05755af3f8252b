/*
 * Implements the OPTION command, which creates, links, defines, deletes, finds, describes and
 * lists option trees. process() reads NAME, PATH and the switches, then picks one action in a
 * fixed order: /CREATE, a non-empty /LINK, /DELETE, an explicit PATH, the '*' warning, /FIND,
 * /INFO, a one-tree listing when a name is given, /GET, and otherwise a full listing. Creation
 * runs through createOptionTree, which may first make a symbolic link with makeLink and then
 * builds the directory skeleton and a commands file. The IsALink and InNmRoot fields are reset on
 * each call and carry the link decision from process() into createOptionTree. When an action
 * reports a changed mapping, the shell is restarted or the user is told to exit.
 */
package nxm.sys.intr;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import nxm.sys.lib.FileName;
import nxm.sys.lib.FileUtil;
import nxm.sys.lib.Foreign;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.OptionTree;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;

//=============================================================================

public class Option extends Intrinsic 
{
/**
 * Name of the commands file kept in each tree's cfg subdirectory; createOptionTree copies
 * commands.template from the SYS option's CFG path into it when it is missing.
 */
public static final String COMMAND_FILE_NAME = "commands.cnf";

private boolean debug = false;

/**
 * Set by process() when a non-empty /LINK is given, and when that link is NXM; createOptionTree
 * reads IsALink to decide whether to link first, and process() reads InNmRoot to skip registering
 * trees under the NM root.
 */
private boolean IsALink, InNmRoot;

//-------------------
@Override
public int process()
//-------------------
{
String	optName, linkPath, physPath, defaultPath;
boolean	create, redefined = false;

IsALink	= false;
InNmRoot = false;

// The current field value is the default, so an absent /DEBUG switch leaves tracing as it was.
debug = MA.getState("/DEBUG", debug);

optName	 = MA.getU("NAME");
// Default physical location taken from the OPT.<NAME> result; it is used only when creating with
// no PATH.
defaultPath = MR.getString("OPT."+optName.toUpperCase());
physPath = MA.getCS("PATH", null);

create = MA.getState("/CREATE", false);

linkPath = MA.getCS("/LINK", null);

debug("OPTION: INPUTS - optName = ["+optName+"]  /create="+create);
debug("                 phys path '" + physPath + "'");
debug("                 link path '" + linkPath + "'");
		
// /CREATE wins because the create branch below is tested before the /DELETE branch.
if ((create) && (MA.getState("/DELETE", false)))	{
	M.warning("/CREATE and /DELETE switches both present. Using /CREATE.");
}

   // If link is provided and not empty then
if ((linkPath != null) && (!linkPath.equals("")))	
	{
	IsALink = true;
	
	// NXM places the tree in the nxm directory under the NM root, for example FOO maps to
	// <nmroot>nxm/foo.
	if (linkPath.equalsIgnoreCase("NXM")) {
		InNmRoot = true;
		linkPath = getNMRootNxmDir(optName.toLowerCase());
	} else if (linkPath.equalsIgnoreCase("BACK"))	{
		M.warning( "Back link is TBD" );
		// BACK links are not handled; the command returns at once without acting.
		return 9;
	} else {
		// Other link paths must end in the lower-cased option name, checked case-insensitively;
		// for example /opt/trees with NAME=FOO is extended by foo.
		String lowerPath = FileName.terminatePath(linkPath).toLowerCase();
		if (!lowerPath.endsWith(optName.toLowerCase()+File.separator)) {
			M.info("Link '"+linkPath+"' does not end with option tree name, adding");
			linkPath = FileName.terminatePath(linkPath) + optName.toLowerCase();
		}
	}
} else {
	IsALink	= false;
	if (create) {
		// A plain create needs a PATH that contains a file separator; when nxm/<name>/ is not
		// already in it, that sub-path is appended, so /data/ with FOO becomes /data/nxm/foo/.
		if (isValidPath(physPath)) {
			physPath = FileUtil.terminatePath(physPath);
			String nxmPath = addNxmOpt(physPath, optName); 
			if (nxmPath != null) {
				M.warning("Option tree path entered '"+physPath+"' is not valid. Modified to '"+nxmPath+"'");
				physPath = nxmPath;
			}
		} else {
			M.error("Option path '"+physPath+"' not defined, or invalid");
		}
	}
}

// Create new option tree and define the mapping.
		
if (create) 
	{
	// Falls back to the OPT.<NAME> default when no PATH was given.
	if (physPath==null)
		physPath = defaultPath;
	debug("createOptionTree: optName " + optName + " physPath " + physPath + " linkPath " + linkPath);
	// Only a successful creation registers a mapping: a link registers the link path, unless it
	// lies under the NM root, and a plain tree registers its physical path.
	if (createOptionTree(optName, physPath, linkPath))
		{
		if (IsALink) {
			if (!InNmRoot)
				redefined = OptionTree.defineOptionTree(M, optName, linkPath);
		}
		else
			redefined = OptionTree.defineOptionTree(M, optName, physPath);
		}
	else
		M.warning( "Unable to create option tree ["+optName+"] at path " + physPath);
	}
else if (linkPath != null && !linkPath.equals("")) {
	// Without /CREATE, a /LINK only makes the symbolic link from the link path to PATH and changes
	// no mapping.
	makeLink(M, verbose, linkPath, physPath);
} else if (MA.getState("/DELETE", false)) {
	if (optName.length() <= 0) {
		M.warning("No option specified to delete.");
	} else if (OptionTree.removeOptionTree(M, optName)) {
		M.info("Deleted option tree [" + optName + "] from mappings.");
	}
} else if (physPath != null && physPath.length() > 0) {
    // '*' defines every subdirectory of PATH as a tree; PATH=CLASSPATH looks the tree up on the
    // class path and treats a miss as an error.
    if ("*".equals(optName)) {
	     redefined = defineAllOptsUnder( physPath );
	} else if ("CLASSPATH".equals(physPath)) {
	    String found = find(optName, MA.getU("/FIND"), true);
		redefined = OptionTree.defineOptionTree(M, optName, found);
    } else {
		redefined = OptionTree.defineOptionTree(M, optName, physPath);
    }
} else if ("*".equals(optName)) {
	M.warning("Path not provided for definining all option tree via '*' (star syntax)");
} else if (MA.isPresent("/FIND")) {
    find(optName, MA.getU("/FIND"), false);
} else if (MA.isPresent("/INFO")) {
	info(optName, MA.getU("/INFO"));
} else if (optName.length() > 0) {
	listOpt(optName);
} else if (MA.isPresent("/GET")) {
    getDefinedOptsList(MA.getU("/GET"));
} else {
	listAllOpts();
}
	
if (redefined)
	{
	// A restart needs all three: /NOEXIT off (its default is on inside a macro), a terminal that
	// supports external commands, and a shell that is not one-shot.
	if (!MA.getState("/NOEXIT", M.macro != null) && M.terminal.isExtCmdSupported() && !Shell.isOneShot())
		{
		if (verbose)
			M.info ("Restarting shell to reload redefined [" +optName+ "] option tree");
		Foreign.runExternal(M,"");
		}
	else
		M.warning( "You must exit the shell to reload [" + optName + "] option tree");
	}

return(9);
}

/**
 * Collects the keys of all defined trees into one list string, stores it under the /GET name when
 * that name is non-empty, and prints it only in verbose mode.
 */
private void getDefinedOptsList(String resultKey) 
{
	Table options = OptionTree.getAllOptions(M);
	String optList = options.getKeyList();
	if (resultKey != null && resultKey.length() > 0) {
		MR.put(resultKey, optList);
	}
	if (verbose) {
		M.getTerminal().writeln("All defined option trees: "+optList);
	}
}

/**
 * Looks up the tree's root on the class path with OptionTree.findOptRoot and returns it, or null
 * on a miss. A miss is an error when isError is set, as for PATH=CLASSPATH, and a warning
 * otherwise, as for /FIND.
 */
private String find(String optName, String resultKey, boolean isError) 
{
	String root = null;
	if (optName != null && optName.length() > 0) {
		root = OptionTree.findOptRoot(optName);
		if (root == null) {
			if (isError) {
				M.error("Unable to find option tree ["+optName+"] in CLASSPATH.");
			} else {
				M.warning("Unable to find option tree ["+optName+"] in CLASSPATH.");
			}
		} else if (verbose) {
			M.getTerminal().writeln("Found option tree ["+optName+"] at "+root);
		}
		// The result is stored even after a miss, in which case root is null.
		if (resultKey != null && resultKey.length() > 0) {
			MR.put(resultKey, root);
		}
	} else {
		if (isError) {
			M.error("No option tree specified.");
		} else {
			M.warning("No option tree specified.");
		}
	}
	return root;
}

/**
 * Fetches the tree's info table. In verbose mode it is printed through Results.doMultiple under
 * infoKey, or under <NAME>_OPT_INFO when infoKey is empty; a non-empty infoKey also receives the
 * table as a result.
 */
private void info(String optName, String infoKey) 
{
	if (optName != null && optName.length() > 0) {
		Table info = OptionTree.getInfo(optName, M, verbose, true);
		if (info == null) {
			M.warning("Unable to get info for option tree ["+optName+"].");
		} else if (verbose) {
			String key = infoKey;
			if (key == null || key.length() <= 0) {
				key = optName+"_OPT_INFO";
			}
			Results.doMultiple(M, key, info, null, 0, 
            true, 0, -1, false, verbose);
		}
		if (infoKey != null && infoKey.length() > 0) {
			MR.put(infoKey, info);
		}
	} else {
		M.warning("No option tree to get information on.");
	}
}

/**
 * Returns the path with nxm/<name>/ appended, or null when that sub-path is already present, so
 * the caller can tell whether anything changed.
 */
private String addNxmOpt(String path, String optName) {
	String result = null;
	String nxmSubPath = "nxm"+File.separator+optName.toLowerCase()+File.separator;
	if (path.indexOf(nxmSubPath) < 0) {
		result = FileName.terminatePath(path)+nxmSubPath;
	}
	return result;
}

/**
 * A null name gives the nxm directory itself, ending in a separator; otherwise the lower-cased
 * name is appended with no trailing separator.
 */
private static String getNMRootNxmDir(String optName) {
	if (optName == null) {
		return Shell.getNmRoot() +
			"nxm"+File.separator;
	} else {
		return Shell.getNmRoot() +
			"nxm"+File.separator+optName;
	}
}

/**
 * Accepts any non-empty path that contains the file.separator property, so a bare name such as foo
 * is rejected; whether the path exists is not checked.
 */
public static boolean isValidPath(String path) {
	if (path==null || path.length()==0 || 
		 path.indexOf(Shell.getProperty("file.separator"))<0)
		return false;
	return true;
}

/**
 * Short form that uses the shared Midas context and prints no message on success.
 */
public static boolean makeLink(String linkPath, String targetPath) {
	return makeLink(Shell.getSharedMidasContext(), false, linkPath, targetPath);
}

/**
 * On systems whose ENV.OSTYPE contains UNIX, creates any missing parent directories and then runs
 * ln -s -n -f, where -f replaces an existing link and -n keeps an existing link to a directory
 * from being followed. Returns true only when the command exits with 0; a failing command, a
 * thrown exception or another OS type gives false with a warning.
 */
public static boolean makeLink(Midas midas,
	    boolean showInfo, String linkPath, String targetPath)
	{
	File linkFile = new File(linkPath);
	String osType = (String)midas.results.get("ENV.OSTYPE");
	
	if (osType.indexOf("UNIX") >= 0 )
		{
	    File parentFile = new File(linkFile.getParent());
	    if (!parentFile.exists() && !parentFile.mkdirs()) {
            midas.warning("Unable to create parent directory: "+parentFile);
	    }
		parentFile = linkFile.getParentFile();
		// Checked again so that a parent that could not be created skips the ln attempt and falls
		// through to false.
		if (parentFile.exists())	{				
			try	{
				String command = "ln -s -n -f " + targetPath + " " + linkFile.getPath();
				if (Foreign.runInternal(midas,command, true) == 0) {
					if (showInfo) {
						midas.info("Created link " + linkFile.getPath() + " to " + targetPath);
					}
					return true;
			    }
				midas.warning("Link command '"+command+"' FAILED");
				return false;
			}
			catch (Exception e) 
				{
				midas.warning("Could not create link '" + linkFile.getPath() +" to '" + targetPath + "'");
				}
			}
		}
	else
		Shell.warning ("Links not supported in os type " + osType);

	return false;
	}

/**
 * Creates each standard subdirectory (cfg, mcr, inc, prim, exp, dat, host, docs, test) that does
 * not yet exist under treeRoot, using lower-case names.
 */
public boolean createOptionSubDirs (File treeRoot )
	{
	String		list = "CFG,MCR,INC,PRIM,EXP,DAT,HOST,DOCS,TEST";
	File			dir;
	Parser		p;
	boolean		answer=true;

	p = new Parser (list.toLowerCase());

	// Parser elements are numbered from 1, so the loop runs from 1 through elements().
	for (int i=1; i<=p.elements(); i++)
		{
		dir=new File(treeRoot, p.get(i));
		if (!dir.exists())
			answer = dir.mkdir();
		}

	return answer;
	}

private void debug(String s) {
	if (debug) {
		M.type(s);
	}
}

/**
 * Returns the first standard subdirectory File whose full path string contains the lower-cased
 * name, or null when none does; for example CFG yields <root>/cfg.
 */
public File getOptionSubDirFile (File treeRoot, String name)
{
	String		list = "CFG,MCR,INC,PRIM,EXP,DAT,HOST,DOCS,TEST";
	File			f, dir=null;
	Parser		p;
	name = name.toLowerCase();

	p = new Parser (list.toLowerCase());

	for (int i=1; i<=p.elements(); i++) {
		f=new File(treeRoot, p.get(i));
		if (f.toString().indexOf(name) >= 0) {
		    dir = f;
		    break;
	    }
	}
	return dir;
}

/**
 * Builds a tree at physPath. When IsALink, makeLink from linkPath to physPath is tried first, and
 * a failure ends with false. Otherwise the root is made if needed, the standard subdirectories are
 * added, and cfg/commands.cnf is seeded from the SYS template when absent. The local create flag
 * marks failure here: once it is true, the later steps are skipped.
 */
public boolean createOptionTree(String optName, String physPath, String linkPath)
	{
	File		treeRoot, optionSubDirFile;
	File		commandsFile,         commandsTemplateFile;
	boolean	create = false, answer = false;
	String	optSysPath;
	
	debug("createOptionTree: Option physical path name " + physPath);
	debug("createOptionTree: Option link path name " + linkPath);
	debug("createOptionTree: IsALink? " + IsALink);

	if (IsALink)
		{
		if ( makeLink(M, verbose, linkPath, physPath) == false )
			create = true;
		}

	if (!create)
		{
		treeRoot	= new File (physPath);
		if (treeRoot.exists() )
			{
			// An existing root only causes a warning; the steps below still fill in whatever is
			// missing.
			M.warning("Tree root " + treeRoot + " already exists" );
			}
		else
			{
			if (treeRoot.mkdirs())
				debug("Created tree root " + treeRoot);
			else
			    M.warning("Unable to create option tree root "+treeRoot);
			}

		debug("Option tree root " + treeRoot);
		if (treeRoot.exists())
			{
			// The subdirectory step decides success; the commands-file copy below cannot turn the
			// answer false.
			create = !createOptionSubDirs(treeRoot); 
			
			if (!create)
				{
				optionSubDirFile = getOptionSubDirFile(treeRoot, "CFG");
				commandsFile = new File( optionSubDirFile, COMMAND_FILE_NAME );
				if (commandsFile.exists()) 	{
					M.info( COMMAND_FILE_NAME + " already exists in " + optionSubDirFile);
				}
				else {
					optSysPath = Shell.getOptPath("SYS", "CFG");
					commandsTemplateFile = new File(optSysPath, "commands.template");
					try
						{
						FileUtil.copyBaseFile(M, commandsTemplateFile, commandsFile);
						}	
					catch (Exception e) 
						{
						// A failed copy is logged with its stack trace, and the success message
						// below still follows.
						M.printStackTrace( "Problem copying " + commandsTemplateFile + " to " + commandsFile, e );
						}				
					M.info( "Created option tree [" + optName + "] in path " + physPath );
					}
				
				answer =true;
				}
			}
		}

	return answer;
	}


private void listOpt (String optName)
{
	listAllOpts(optName);
}

private void listAllOpts ()
{
	listAllOpts(null);	
}

/**
 * Prints one line per defined tree, sorted by name: every tree when opt is null, otherwise only
 * the one matching opt case-insensitively. The shown location depends on TYPE: cfgRoot for
 * UNDER_NMROOT, nxmRoot for JAR_FILE, and otherwise cfgRoot, preceded by 'PATH -> ' for links,
 * with a back-link note. A second pass warns about trees whose TYPE is null or ERROR.
 */
private void listAllOpts (String opt)
{
	Table		o;
	String	pathList;
	boolean	isLink;
	String	key, physPath, path="", star=" ";
	String	cfgRoot, nxmRoot, type;
	
	o = OptionTree.getAllOptions(M);
	pathList = MR.getS("OPT.PATH");

	String[] keys = o.getKeys();
	Arrays.sort(keys);

	if (opt == null)
		M.getTerminal().writeln ("Available Option Trees (<n> = index on path):");
	else if (!o.containsKey(opt.toUpperCase()))
		M.warning("Option tree ["+opt+"] not found.");
	
	int sysIndex = Parser.findIndex(pathList, "SYS");

	for (int i=0; i<keys.length; i++) {
		key = keys[i];
		int index = Parser.findIndex(pathList, key);
		// Keeps the <index> marker at a fixed width. Two-digit indices fill it; a one-digit index
		// gets a space inside the brackets when SYS itself is at 10 or more, and outside
		// otherwise. For example index 3 prints ' <3>', or '< 3>' when SYS is at 12; a tree
		// missing from OPT.PATH gets four spaces.
		if (index >= 10) {
			star = "<" + index + ">";
		} else if (index >= 0 && sysIndex >= 10) {
			star = "< " + index + ">";
		} else if (index >= 0) {
			star = " <" + index + ">";
		} else {
			star = "    ";
		}
		if (opt == null) {
			// The marker column appears only in the full listing.
			star = "  " + star + " ";
		} else {
			star = "";
		}
		Table defn = o.getTable(key);
		// The key is padded to 12 columns for alignment, which is why the name match below uses
		// keys[i].
		key = StringUtil.padRight(key, 12);
		physPath = defn.getS("PATH");
		cfgRoot = defn.getS("CFGROOT");
		nxmRoot = defn.getS("NXMROOT");
		type = defn.getS("TYPE");
		isLink = defn.getState("LINK");

 	   if (type.equals("UNDER_NMROOT"))	   {
   	   path = cfgRoot;
	   } else if (type.equals("JAR_FILE")) {
       	path = nxmRoot;
     } else {
 		  	if (isLink) {
 		  		path = physPath + " -> " + cfgRoot;
	 		  	if (type.equals("BACK_LINK")) {
	 		  		path = path + " <UnusedBackLink>";
	 		  	}
			  } else {
	 		  	path = cfgRoot;
	 		  	if (type.equals("BACK_LINK")) {
	 		  		path = path + " <UsesBackLink>";
	 		  	}
			  }
 		  }
        if (opt == null || opt.equalsIgnoreCase(keys[i])) {
        	M.terminal.writeln(star + key + " = " + path);
    	}
    }
    // A second pass, so all warnings appear after the listing lines.
    for (int i=0; i<keys.length; i++) {
	    key = keys[i];
	    Table defn = o.getTable(key);
	    physPath = defn.getS("PATH");
	    type = defn.getS("TYPE");
	    if (type == null || type.equals("ERROR")) {
	    	if (opt == null || opt.equalsIgnoreCase(key)) {
	    		M.warning("OPTION: The path "+physPath+" may not be a valid option tree path for ["+key+
	    		"]. Could not find "+physPath+"nxm"+File.separator+key.toLowerCase()+File.separator+"cfg.");
	    	}
	    }
	}

}

/**
 * Accepts only directories whose name has no dot, which leaves out hidden directories such as .git
 * and names with extensions.
 */
private static class DirectoryFilter implements FileFilter	{
    @Override
	public boolean accept(File file) {
    	return (file.isDirectory() && (file.getName().indexOf('.') == -1));
    }
}

static final DirectoryFilter DIR_FILTER = new DirectoryFilter();
/**
 * Registers each dot-free subdirectory of path as a tree named by its upper-cased directory name,
 * so path/foo becomes FOO at path/foo/. listFiles returns null when the path is not a readable
 * directory, and that case is thrown as a MidasException.
 */
private boolean defineAllOptsUnder(String path) {
	String dirPath;
	File[] dirs;
	File dir;
	boolean fileChanged = false;
	String name;
	dirPath = FileUtil.terminatePath(path);
	File rootDir = new File(dirPath);
	dirs = rootDir.listFiles(DIR_FILTER);
	if (dirs != null) {
		for (int i=0; i<dirs.length; i++) {
            dir = dirs[i];
            name = dir.getName().toUpperCase();
            path = dir.getPath()+File.separator;
			// The OR keeps a single changed mapping from being lost among later unchanged ones, so
			// the restart check in process() still sees it.
			fileChanged |= OptionTree.defineOptionTree(M, name, path);
			if (verbose) {
				M.info("Defined option ["+name+"] under path "+path);
			}
		}
		return fileChanged;
	} else {
		throw new MidasException("OPTION: No files found for ["+dirPath+"].");
	}
}



}  // End Option class
