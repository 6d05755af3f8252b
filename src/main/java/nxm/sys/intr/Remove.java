/*
 * Deletes named entries from a results table, the local one by default or the parent or root with
 * /PARENT or /GLOBAL, skipping the protected names held in the table below; names with wildcards
 * are matched against every key.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Table.Iterator;

public class Remove extends Intrinsic
{
    public static final Table Protected_Results_Table = new Table("{1=OPT,2=REG,3=AUX,4=ENV,5=RAM}");

	public int process()
	{
		boolean force = MA.getState("/FORCE");
		int disMask = 0;
		if (force) disMask = 16;
		verbose = MA.getState("/VERBOSE", false);

		Table opt = MR;
		if (MA.getState("/PARENT")) opt = MR.getPrevious();
		// Checked second, so /GLOBAL wins when both switches are set.
		if (MA.getState("/GLOBAL")) opt = MR.getRoot();

		for (int k = 1; k <= MA.numberOf(); ++k) {
			String name = MA.getU(k);
			if (StringUtil.isWildcardString(name)) {
				Iterator it = opt.iterator();
				while (it.getNext()) {
					String var = it.key;
					if (StringUtil.isWildcardMatch(name, var)) {
						if (isProtected(var)) {
							if (verbose) M.terminal.writeln(var + " is protected ");
							continue;
						}
						if (verbose) M.terminal.writeln("removing " + var);
						opt.remove(var);
					}
				}
			} else {
				if (isProtected(name)) {
					if (verbose) M.terminal.writeln(name + " is protected ");
					continue;
				}
				if (verbose) M.terminal.writeln("removing " + name);
				// The /FORCE flag 16 reaches only this exact-name removal; wildcard matches use
				// the plain remove.
				opt.remove(name, disMask);
			}
	    }

		return 9;
	}

//Check to see if the passed variable is in the protected list
private static boolean isProtected(String var)
{
	Iterator it = Protected_Results_Table.iterator();
	boolean found = false;

	while (it.getNext()) {
		 // Compares against the table's values, not its keys 1 to 5, and exactly, which relies on
		 // names having been uppercased by getU.
		 if (it.value.toString().equals(var))
			{found = true;  break;}
	}

	return found;
}

} // end class Remove
