/*
 * A display titled "MidasControls" that exposes its attached MWindow.
 */
package nxm.sys.libg;

public class MidasControls extends MidasDisplay {
	private static final long serialVersionUID = 2012020920311L;

	public MidasControls() {
		super("MidasControls");
	}

	public MWindow getMWindow() {
		return MW;
	}

}
