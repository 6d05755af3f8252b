package nxm.sys.intr;

import nxm.sys.lib.Args;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Macro;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.TextFile;

/**
 * The MACROFUNC command works on macros:
 * <pre>
 *   MACROFUNC [NAME] LIST [LINES]
 * </pre>
 * LIST without a NAME lists the lines of the running macro around the line it runs next (marked
 * with '&gt;'), LINES lines before and after it (all of them for 0 or less); a suspended macro
 * shows its place this way. With a NAME it lists the text of that macro's file.
 * <p>
 * {@link #enterMacroText(Midas, String, String, String)} writes a macro from lines typed at the
 * terminal, which is how FOREACH runs at the prompt.
 */
public class Macrofunc extends Intrinsic {

	@Override
	public int process() {
		String name = MA.getU("NAME");
		String func = MA.getU("FUNC");

		if (func.equals("LIST")) {
			// LINES defaults to 5 lines before and after the next line.
			if (name.length() == 0)
				listLines(MA.getL("LINES", 5));
			else
				listFile(name);
		}
		else {
			M.error("Unsupported MACROFUNC function: " + func);
		}
		return 9;
	}

	/**
	 * Lists the lines of the running macro, n before and n after the next line to run.
	 */
	private void listLines(int n) {
		Macro macro = M.macro;
		if (macro == null) {
			M.error("No macro executing ...");
			return;
		}
		int next = macro.nextIndex;
		// Slot 0 holds the invoking line and lastIndex is one past the last line, so the macro
		// text is lines 1 to lastIndex-1.
		int first = (n > 0) ? Math.max(1, next - n) : 1;
		int last = (n > 0) ? Math.min(macro.lastIndex - 1, next + n) : macro.lastIndex - 1;
		for (int i = first; i <= last; i++) {
			// Each line is shown as its number in four columns, '>' for the next line to run, then
			// its text.
			MT.writeln(String.format("%4d%s %s", i, (i == next) ? ">" : " ", macro.lines[i].cmdline));
		}
	}

	/**
	 * Lists the text of the file of the macro name, with line numbers.
	 */
	private void listFile(String name) {
		// The dictionary gives the option tree of a named macro; a %NAME macro is in HOMEPATH.
		Args a = Shell.parseCommand(M, name);
		// A name not in the dictionary has an empty a.name, so the name as typed is used.
		String root = (a.name.length() > 0) ? a.name : name;
		TextFile tf = new TextFile(M, Macro.getFileName(M, root, a.option));
		// The file must exist and open; either failure gives the same error.
		if (!tf.exists() || !tf.open()) {
			M.error("Macro " + name + " not found");
			return;
		}
		try {
			String line;
			int i = 0;
			while ((line = tf.read()) != null) {
				MT.writeln(String.format("%4d  %s", ++i, line));
			}
		}
		finally {
			// The file is closed even when a read fails.
			tf.close();
		}
	}

	/**
	 * Writes the file of the macro name (e.g. "%foreach", in HOMEPATH) from the first line and the
	 * lines then read from the terminal, up to and including the line whose command is end; a
	 * block that the command of the first line opens inside it needs its own end line. The text
	 * is put between STARTMACRO and ENDMACRO.
	 *
	 * @param M     the context, whose terminal is read
	 * @param name  the macro name
	 * @param first the first line of the macro body, e.g. "FOREACH X INLIST (A,B)"
	 * @param end   the command that ends the body, e.g. "endfor"
	 */
	public static void enterMacroText(Midas M, String name, String first, String end) {
		String open = commandOf(M, first);
		String close = commandOf(M, end);
		StringBuilder text = new StringBuilder("STARTMACRO\n");
		text.append(first.trim()).append('\n');
		// depth counts the blocks of the first line's command still open: a nested line with the
		// same command raises it, so only the matching end line ends the body.
		int depth = 1;
		while (depth > 0) {
			// The prompt is the opening command, e.g. "FOREACH> ".
			String line = M.terminal.getInput(open + "> ", "");
			if (line == null) {
				M.error("End of input before " + close);
				// At the end of input nothing is written, and an earlier macro of that name stays
				// as it was.
				return;
			}
			String command = commandOf(M, line);
			if (command.equals(open))
				depth++;
			else if (command.equals(close))
				depth--;
			// The end line is kept as the last line of the body.
			text.append(line.trim()).append('\n');
		}
		text.append("ENDMACRO\n");

		TextFile tf = new TextFile(M, Macro.getFileName(M, name, null));
		// TRUNCATE replaces an earlier macro of the same name.
		if (!tf.open(BaseFile.OUTPUT | BaseFile.TRUNCATE)) {
			M.error("Unable to write macro " + name);
			return;
		}
		try {
			tf.write(text.toString());
		}
		finally {
			tf.close();
		}
	}

	/**
	 * The dictionary name of the command of a line (the word as typed, upper case, when it is
	 * not in the dictionary).
	 */
	private static String commandOf(Midas M, String line) {
		// The first word ends at white space, a comma or '/', e.g. "endfor" gives "ENDFOR" and
		// "foreach/x" gives "FOREACH".
		String word = line.trim().split("[\\s,/]", 2)[0].toUpperCase();
		// Comparing dictionary names lets opening and closing lines match however the typed word
		// is resolved; without a dictionary the typed word is used.
		String found = (word.length() > 0 && M.dictionary != null) ? M.dictionary.findName(word) : null;
		return (found != null) ? found : word;
	}
}
