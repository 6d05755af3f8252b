package nxm.sys.intr;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.OptionTree;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.TextFile;

/**
 * <p>
 * This class provides support for re-configuring some of the NeXtMidas internals. The
 * current subset of dynamic features are:
 * <ul>
 * <li>remove and add an available optional package to an running NeXtMidas
 * <li>reload commands.cnf, necessary if commands.cnf files have been modified
 * </ul>
 * The FUNC parameter to the command is a string concatenation of the desired
 * action to take. The current supported actions are for FUNC are:
 * <ul>
 * <li>K=remove all commands and clear the search path.
 * <li>C=load the commands of OPT and add it to the search path.
 * </ul>
 * </p>
 * <p>
 * <b>Examples</b><br>
 * Dynamically install xaa option, make its commands available and add it to the dynamic
 * search path<br>
 * <code>> configure +C xaa</code>
 * </p>
 */
public class Configure extends Intrinsic
{


	private final int MIN_CMD_ABBREV = 2;
	private boolean warn = true;

	/**
	 * The configure method. No parameters required
	 */
	@Override
	public int process()
	{
		// Description of the command parameters
		String func = MA.getU("FUNC");
		String opt    = MA.getU("OPT","SYS");
		warn = MA.getState("/WARN", true);
		// check if we are removing everything first
		if ( func.indexOf("K") >= 0)
			clear_commands();
		if (!opt.equals(""))
		{
			if( func.indexOf("C") >= 0)
			   add_commands(opt);
		} // end if C specified
	   
		return 9;

	} // end process


	private void clear_commands()
	{
		M.dictionary.clear(); 
		MR.put("OPT.PATH", "", 16);
		// remove all opts from OPT.CLASSPATH
		OptionTree.removeFromOptClasspath(MR.getTable("OPT.CLASSPATH"),"*");
	}

	private  void add_commands(String opt  )
	{
		String prevCmd=null;
		// Append entries from the commands.cnf file 
		String fname = M.io.name("CFG", "COMMANDS", "CNF",opt);
		TextFile input = new TextFile(M, fname);
		// If the file cannot be opened, the only aim is to pick a message: X-Midas-only commands
		// or a raw jar.
		boolean ok = input.open(33);
		if (!ok) {
			String sfName = M.io.name("CFG", "COMMANDS", "CFG",opt);
			boolean sfExists = new BaseFile(this, sfName).exists();
			if (sfExists) {
				M.info("No NeXtMidas commands found for opt="+opt+", only X-Midas commands were found.");
			}else {
				sfName = OptionTree.getOptionPath(M,opt,"cfg");
				if(sfName == null) {
					if (warn) M.warning("No commands.cnf found for opt="+opt+". Assuming raw jar. ");
				}else {
					String cfgName=FileName.addPathRootExt(sfName, "commands", "cfg");
					sfExists = new BaseFile(this, cfgName).exists();
					
					if (sfExists) {
						M.info("No NeXtMidas commands found; only X-Midas commands were found for opt="+opt);
					}else {
						if (warn) M.warning("No commands.cnf found for opt="+opt+" at path=["+sfName+"]. Assuming raw jar.");

					}
				}
			}
		}

		String line_raw = null;
		while (ok && (line_raw = input.readProper()) != null)
		{
			Parser ps = new Parser(line_raw);
			// clean-up string
			ps.clean();

			String cmd = ps.get(1);
			int cmd_len = cmd.length();
			int dot_pos = cmd.indexOf('*');
			// A "*" in the name marks the end of the shortest abbreviation; without one the
			// default minimum of two is used.
			if (dot_pos > 0)
				cmd = cmd.substring(0, dot_pos) + cmd.substring(dot_pos + 1);
			else if (cmd.length() > MIN_CMD_ABBREV)
				M.deprecate("Two character default command abbreviations have been deprecated since 2.5.0.\n"
						+ "Run the UPDATE command on '"+cmd+"' to remove this warning");

			// The first field becomes "name;opt:abbrev", for example "BUILD;XAA:2" when there is
			// no star.
			String opt_sup = cmd + ";" + opt + ":" + (dot_pos > 0 ? dot_pos : Math.min(cmd.length(), MIN_CMD_ABBREV));
			String rest_line = ps.getAll().substring(cmd_len);
			String build_line = opt_sup + rest_line;
			if(prevCmd != null) {
				// Only the first letters of adjacent lines are compared to warn about ordering.
				if (build_line.charAt(0) < prevCmd.charAt(0)){
					M.warning("Command '"+build_line+"'"+" appears out-of-order in "+ opt);
				}
			}
			prevCmd=build_line;
			String filtered = checkArgCount(build_line);
			   // SYS commands are appended and other options inserted, which gives non-SYS
			   // commands precedence in the dictionary.
			   if (opt.equals("SYS")){
				   M.dictionary.append(filtered);
			   }else{
				   M.dictionary.insert(filtered);
			   }
			
		} // while read lines
		input.close();

		// go ahead and gen an alpha-ordered list for use in this context
		M.dictionary.genAlpha();
		// Removing the option first stops it being listed twice when it is moved to the front of
		// the path.
		removeFromPath(opt);
		addToPath(opt);
	}

	private String checkArgCount(String in) {
		Parser ps = new Parser(in);
		boolean extra_flag = false;
		String num_args = ps.get(3);
		if(num_args.endsWith("+")) {
			num_args=num_args.substring(0,num_args.length()-1);
			extra_flag = true;
		}
		// An unparsable count stays at -1, so any default at all triggers the rewrite unless "+"
		// was given.
		int num_arr = -1;
		try {
			num_arr = Integer.parseInt(num_args);
		}catch(Exception n) {
			n.printStackTrace();
		}
		int defaults = 0;
		// Fields from the fourth onward are defaults; switches starting with "/" are not counted.
		for(int i = 1,proper = i+3;proper <=ps.elements();i++,proper++) {
			String item = ps.get(proper);
			if(!item.startsWith("/")) {
				defaults++;
			}

		}
		if(!extra_flag && defaults > num_arr) {
			String name[] =ps.get(1).split("[:;]");
			Shell.warning(String.format("The %s command takes in %d parameters"+
					", but %d defaults given. Please run 'UPDATE %s;%s' to correct this.",name[0],num_arr,defaults,name[0],name[1]));
			String ret = "";
			// The rewritten line puts the counted defaults in place of the declared count and
			// keeps every field from the fourth on.
			ret += ps.get(1)+","+ps.get(2)+","+defaults+",";
			int loc = 4;
			while(loc <= ps.elements()) {
				ret+=ps.get(loc)+",";
				loc++;
			}
			return ret;
		}
		return in;
	}

	private void addToPath(String opt) {
		// add opt to the front of the search path
		String path = MR.getS("OPT.PATH");
		if (path == null || path.length() == 0)
			path = opt;
		else path = (opt + "," + path);
		MR.put("OPT.PATH", path, 16);
		Shell.addOptToClasspath(opt,true);
	}

	private void removeFromPath(String opt) {
		String path = MR.getS("OPT.PATH");
		if (path == null || path.length() == 0)
			return; // no path ... nothing to remove
		String newPath = "";
		// Surrounding commas let the search match whole entries; for example removing B from
		// "A,B,C" gives "A,C".
		path = "," + path + ",";
		int loc = path.indexOf("," + opt + ",");
		if (loc < 0)
			return; // opt not on the path list, ignore call
		else if (loc == 0)
			newPath = path.substring(opt.length() + 1);
		else newPath = path.substring(0, loc) + path.substring(loc + opt.length() + 1);
		// Removing the only entry leaves a single comma, which becomes an empty path.
		if (newPath.equals(","))
			newPath = "";
		else newPath = newPath.substring(1, newPath.length() - 1);
		MR.put("OPT.PATH", newPath, 16);

	}
	
}
