package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

public class If extends Intrinsic {

	@Override
	public int process() {

		boolean test = MA.logicalTest();

		if (M.macro == null) {
			M.info("Logical test = "+test);
		}
		
		int n = nextIndex;
		// While the test is false, this walks the chain of Elif, Else and Endif lines through
		// nextIndex; it stops at the first true branch or when an index is 0 or less.
		while (n > 0 && !test) {
			// continue after the Elif, Else, Endif line
			M.macro.nextIndex = n+1;

			test = M.macro.lines[n].logicalTest();
			if (test) {
				// true condition: verify the command on that line
				M.macro.lines[n].cmd.verify();
			}
			n = ((Intrinsic) M.macro.lines[n].cmd).nextIndex;
		}
		return 9;
	}
}
