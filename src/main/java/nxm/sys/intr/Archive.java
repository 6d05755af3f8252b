package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.TextFile;

/**
 * Set the archive function for the terminal.
 */
public class Archive extends Intrinsic {
	
	/**
	 * Any earlier archive file is closed and the messager dropped before the verb is checked, so
	 * every call, including OFF, ends the previous session.
	 */
	public int process() {
		String verb = MA.getU("FUNC");
		String objectName = MA.getU("FILE");
		boolean echo = MA.getState("/ECHO", true);
		
		// Release any previous resources.
		if (M.terminal.archiver != null) {
			// close the archive file from previous archive session.
			M.terminal.archiver.close();
			M.terminal.archiver = null;
		}
		if (M.terminal.messager != null) {
			// drop the messager from previous archive session.
			M.terminal.messager = null;
		}

		// Set echo flag.
		M.terminal.echo = echo;

		if (verb.equals("ON")) {
			TextFile file = MA.getTextFile("FILE");
			if (!file.open(34)) {
				M.warning("ARCHIVE: Unable to open " + file.getName());
			} else {
				M.terminal.archiver = file;
			}
		} else if (verb.equals("TO")) {
			// A missing command is reported as an error after the messager has been set, so the
			// terminal is left with a null messager.
			M.terminal.messager = M.registry.getCommand(objectName, 5);
			if (M.terminal.messager == null) {
				M.error("Messager " + objectName + " not found");
			}
		}
		return 9;
	}
}
