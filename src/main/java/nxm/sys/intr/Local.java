package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

/**
 * The LOCAL command; its processing does nothing.
 */
public class Local extends Intrinsic {

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public int process() {
		// There is no processing work; this returns the same code as the other commands on
		// completion.
		return 9;
	}
}
