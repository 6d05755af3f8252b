/*
 * Looks up FILE and gives its full name: the URL when /URL is set, and the canonical path
 * otherwise. The name is stored in the FULLNAME result when one is named and printed when verbose
 * is on.
 */
package nxm.sys.intr;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.FileUtil;

public class Find extends nxm.sys.lib.Intrinsic
{
	/**
	 * This stays empty when the file is not found, so an empty string is what gets stored or
	 * printed.
	 */
	String fullName = "";

	public Find() {}

	public int process()
	{
		BaseFile base = MA.getFile("FILE");
		String var = MA.getU("FULLNAME", null);
		boolean url = MA.getState("/URL", false);
			
		if (base.find(-1) )
		{
			fullName = base.getURL();
			if (!url)
				fullName = FileUtil.getCanonicalPath(fullName);
		}
		
		if (var != null)
		{
			MR.put(var, fullName);
			// Naming a result variable turns printing off by default, but an explicit /VERBOSE on
			// the next line still turns it back on.
			verbose = false;				// don't print if specified var is result
		}
		verbose = MA.getState("/VERBOSE", verbose);
		if (verbose)
			M.terminal.writeln(fullName);

		return 9;
    }
}
