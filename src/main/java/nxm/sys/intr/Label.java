package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * The LABEL command defines a label that can be used for program branching in macros.
 * A label starting with END inside a nested level of a text macro returns from that level.
 */
public class Label extends Intrinsic {
	/**
	 * Returns from the current macro level when the label starts with END.
	 */
	@Override
	public int process() {
			
			if (M.macro!=null && M.macro.isTxt()) {
				String arg1=MA.getU(1);
				// END only acts at a nested level. At level 0 the label does nothing.
				if (M.macro.level>0) 
					if (arg1.startsWith("END")) {
						// The saved return index and results for this level must be restored
						// before the level is popped.
						M.macro.nextIndex=M.macro.returns[M.macro.level]; //pop the procedure return
						M.results=M.macro.results[M.macro.level]; //use the results from the procedure
						M.macro.level--;
					}
			}
			return 9;
	}
}
