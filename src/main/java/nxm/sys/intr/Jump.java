/*
 * Warns that JUMP is deprecated, then opens exactly as CALL does.
 */
package nxm.sys.intr;

public class Jump extends Call {
	@Override
	public int open() {
		M.deprecate("Use of JUMP to call a procedure is deprecated, please use CALL");
		return super.open();
	}
}
