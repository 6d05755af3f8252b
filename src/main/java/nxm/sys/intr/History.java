/*
 * Prints shell history entries that begin with the CMD prefix, ignoring case unless /CS is set,
 * then walks the history pointer back to the newest entry.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Stack;

public class History extends Intrinsic
 {

	private int maxCommands = 64;
	private Shell shell;
	private Stack history;

	private boolean caseSensitive = false;


	@Override
	public int process() {
		caseSensitive = MA.getState("/CS", caseSensitive);
		String command = MA.getCS("CMD");
		short numberCommands = MA.getI("NUM");
		// Uses the registry's SHELL entry when the terminal has no shell.
		shell = M.terminal.getShell();
		if (shell == null) {
			shell = (Shell) M.registry.get("SHELL");
		}
		history = shell.getHistory();
		matchCommands(command, numberCommands);
		rewind();
		return 9;
	}


	/**
	 * Scans back through at most 64 entries with peek(-1). A num of 0 keeps every match; otherwise
	 * only the first num matches found are pushed.
	 */
	private void matchCommands(String command, int num) {
		Stack stack = new Stack(maxCommands);
		Object o = history.peek(-1);
		int i = 1;
		int n = 0;

		String upperCommand = command;
		if(!caseSensitive) {
			upperCommand = upperCommand.toUpperCase();
		}

		while (o != null && i <= maxCommands) {
			String str = (String) o;

			String upperStr = str;
			if(!caseSensitive) {
				upperStr = upperStr.toUpperCase();
			}

			if (upperStr.startsWith(upperCommand)) {
				n++;
			    if (num == 0 || n <= num) {
			    	stack.push(" "+str);
			    }
			}
			o = history.peek(-1);
			i++;
		}
		o = stack.pop();

		while (o != null) {
			M.terminal.writeln(o.toString());
			o = stack.pop();
		}
	}


	// moves the history pointer back to the newest entry
	private void rewind() {
		for (Object o = history.peek(1); o != null; o = history.peek(1)) { }
	}



}
