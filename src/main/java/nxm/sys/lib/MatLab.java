package nxm.sys.lib;

import java.io.File;
import java.util.HashMap;

import javax.swing.JComponent;

import nxm.sys.inc.ShellParent;
import nxm.sys.libg.MidasDisplay;

/**
 * Class to provide limited MATLAB hook-ins to Shell and NMSpace.
 * The class currently gives access to the command interpreter and provides access
 * to MEM elements in Shell memory.
 */

public class MatLab implements ShellParent {	
	private Shell shell;
	private boolean opened;
	private Terminal terminal;
		
	/**
	 * Creates the interface and sets the NOEXTERNAL property.
	 */
	public MatLab() {
		// Must run before any Shell is created, because it sets process-wide state.
		Shell.setPriv(-1);
		System.setProperty("NOEXTERNAL", "TRUE");
	}
	
	public MatLab(final String nmRoot, final String home, final String noNative) {
		this();
		// A trailing slash is appended, so callers pass directories without one.
		System.setProperty("NMROOT", nmRoot+"/");
		System.setProperty("HOME", home+"/");
		System.setProperty("NONATIVE", noNative);
		opened = false;
	}
	
	/**
	 * Opens the MATLAB interface
	 */
	public void open() {		
		// The terminal must exist before the Shell, which takes its parent (this) and can query
		// getTerminal.
		terminal = new MatLabTerminal();
		shell = new Shell(this);
		shell.open();
		
		String startupFile = shell.M.io.getName("SYS", "CFG", "nmstartup", "mm");
		// The system startup file runs first and the home one second, so home settings are applied
		// last. A missing file is skipped.
		if(new File(startupFile).exists()) this.runCommand("%nmstartup,/MFN="+startupFile);
		startupFile = shell.M.io.getName("AUX", "HOME", "nmstartup", "mm");
		if(new File(startupFile).exists()) this.runCommand("%nmstartup,/MFN="+startupFile);
		
		opened = true;
	}
	
	public boolean isOpen() { return opened; }
		
	/**
	 * Returns the nm options - i.e., the NMSpace command directories
	 * 
	 * @return String array of directories containing addtional nm commands
	 */
	public String[] getNmOpts() {
		// Assumes OPT.PATH is present as a comma-separated string.
		String[] nmOpts = ((String)shell.M.results.get("OPT.PATH")).split(",");
		for(int i=0; i<nmOpts.length; i++) {
			String nmOpt = shell.M.io.name("","","",nmOpts[i]);
			int pos = nmOpt.indexOf("/nxm/");
			// The path is cut before "/nxm/" to give the option's root directory. If the path does
			// not contain "/nxm/" or starts with it, the path is kept whole.
			nmOpts[i] = pos > 0 ? nmOpt.substring(0, pos) : nmOpt;
		}
		return nmOpts;
	}
	
	/**
	 * Gets a result from the Shell results as a map of strings
	 * 
	 */
	public HashMap<String, String> getResult(String name) {
	    Object target = shell.M.results.get(name); 
	    HashMap<String, String> resultMap = new HashMap<String, String>();
	    
	    // A Table is flattened into one entry per key. Any other value becomes a single entry
	    // keyed by name.
	    if (target instanceof Table) {
	        Table table = (Table) target;
	        String[] subFieldArray = table.getKeys();
	        for (int i=0; i<subFieldArray.length; i++) {
	            resultMap.put(subFieldArray[i], table.get(subFieldArray[i]).toString());
	        }
	    } else if (target != null) {
	        resultMap.put(name,target.toString());
	    }
	        
	    return resultMap;
	}

	
	/**
	 * Runs a command in the Shell and returns its status
	 */
	public String runCommand(final String command) {
		return Shell.runCommand(shell.M, command, null, null).getStatus();
	}
	
	/** 
	 * Closes the MATLAB interface
	 */
	public void close() {
		// Only clears the flag. The Shell is not closed here.
		opened = false;
	}
	
	public String getNmRoot() { return Shell.getProperty("NMROOT"); }
	public String getHome() { return Shell.getProperty("HOME"); }
	public Terminal getTerminal() { return terminal; }
	public Shell getShell() { return shell; }
	public String getNMS() { return null; }
	public String getAux() { return null; }
	public String getOpts() { return null; }
	public String getCWD() { return null; }
	public String getServer() { return null; }
	public String getTheme() { return null; }
	public String getStyle() { return null; }
	public JComponent getPanel() { return null; }
	
	@Deprecated
	public void setWinID(String id) {}
	
	@Deprecated
	public void setPanel(MidasDisplay panel) {}
	
	@Deprecated
	public void clearPanel() {}
		
	/**
	 * Non-interactive terminal for MATLAB that never blocks waiting for user input.
	 */
	public class MatLabTerminal extends Terminal {	
		/** 
		 * Returns the given default reply without prompting the user.
		 * @return String The default reply, or an empty string if there is none.
		 **/
		public String getInput(final String message, final String reply, final int option) {
			return reply != null ? reply : "";
		}
	}

	
}
