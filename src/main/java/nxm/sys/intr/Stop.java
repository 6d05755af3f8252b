/*
 * Ends the running macro by clearing its next line index, warning with any TEXT and setting its
 * state; in pipe mode it only changes pipeMode.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

public class Stop extends Intrinsic 
{
	public int process()
	{
		if (M.macro == null) M.warning("No macro executing ...");
		else if (M.pipeMode != 0) M.pipeMode=5;
		else {
			M.macro.nextIndex = -1;
			String text = MA.getU("TEXT");
			if ( text.length() > 0) M.warning(text);
			M.macro.setState(9);
		}
		return 9;
	}
}
