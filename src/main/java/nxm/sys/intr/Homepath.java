/*
 * Sets, restores or prints the AUX.HOMEPATH result, saving the prior value in OLDHOMEPATH for a
 * later RESTORE. It warns when the resulting path does not exist, unless /NOWARN is given.
 */
package nxm.sys.intr;

import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;

public class Homepath extends Intrinsic {

	@Override
	public int process() {

		String dir = MA.getS("PATH");
		String opt = MA.getS("OPT");
		boolean cwd = MA.getState("/CWD", false);

		String homePath = dir;

		// /CWD sets the home path to AUX.CWD, but a PATH argument below overrides it.
		if (cwd) {
			MR.put("AUX._TRACKCWD_", Boolean.valueOf(cwd), 16, this);
			MR.put("AUX.HOMEPATH", MR.getS("AUX.CWD")); // set explicitly to the current working directory
		} else {
			MR.remove("AUX._TRACKCWD_");
		}

		if (dir.equals("RESTORE") || MA.getState("/RESTORE")) {
			// restore the value saved by /STORE
	 		Object o =  MR.getS("OLDHOMEPATH");
			if (o != null) {
	 			MR.put("AUX.HOMEPATH", o.toString());
	 			homePath = o.toString();
	 		} else {
	 			M.warning("Result OLDHOMEPATH not found");
	 		}
	 		MR.remove("OLDHOMEPATH");

		} else if (dir.length() > 0) {
			if (MA.getState("/STORE", true)) {
				String o =  MR.getS("AUX.HOMEPATH");
		 		MR.put("OLDHOMEPATH", o);
			}

			// An OPT argument resolves PATH through M.io.name, TEST maps to test under SYS, and
			// any other value becomes the full path passed through FileName.terminatePath.
			if (opt.length() > 0) {
				homePath = M.io.name(dir,"","",opt);
			} else if (dir.equals("TEST")) {
				homePath = M.io.name("test","","","SYS");
			} else {
				homePath = FileName.terminatePath(MA.getFileName("PATH").getFullName());
			}
			MR.put("AUX.HOMEPATH", homePath);

		} else {
			// no argument, print value of homepath
			homePath = MR.getS("AUX.HOMEPATH");
			verbose = true;
		}

		if (verbose) {
			M.terminal.writeln("HomePath = "+homePath);
		}

		if (! MA.getState("/NOWARN", false)) {
			if (! M.io.exists(homePath)) {
				M.warning("Specified HomePath does not exist: "+homePath);
			}
		}

		return 9;
	}
}
