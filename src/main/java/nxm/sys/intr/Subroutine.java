/*
 * Only reports an error when no macro is running; otherwise it does nothing.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

public class Subroutine extends Intrinsic
{
	public int process()
	{
		if (M.macro == null) {
			M.error("No macro executing ...");
			return 9;
		}
		
		return 9;
	}
}
