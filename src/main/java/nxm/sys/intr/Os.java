/*
 * Runs the command's raw argument text as an OS command, putting stdout and stderr into the
 * results named by /STDOUT and /STDERR and the exit status under /EXITSTATUS.
 */
package nxm.sys.intr;

import nxm.sys.lib.Foreign;
import nxm.sys.lib.Intrinsic;

public class Os extends Intrinsic
{
//-----------------
public int process()
//-----------------
	{
	String cmd = MA.getRawArgs();
	String outKey = MA.getU("/STDOUT", null);
	String errKey = MA.getU("/STDERR", null);
	String exitStatusKey = MA.getU("/EXITSTATUS", null);
	
	int exitStatus = Foreign.runInternal(M, cmd, false, outKey, errKey);
	
	if (exitStatusKey != null) {
		M.results.put(exitStatusKey, exitStatus);
	}
	
	return 9;
	}
}
