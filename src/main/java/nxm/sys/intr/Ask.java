package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Parser;

/**
 * Ask for an operator response and store the result in LABEL.
 */
public class Ask extends Intrinsic {
	String label, prompt, answer;
	
	public int process() {
		label = MA.getU("LABEL");		// LABEL
		prompt = MA.getU("PROMPT");		// PROMPT
		do {
			// Get the operator input.
			answer = M.terminal.getInput(prompt, "", 0);
			// An empty reply takes the text between the first '[' and the last ']' of the prompt
			// as the default, e.g. "Size [10]" gives "10".
			if (answer.length() == 0) {
				// Use the default shown in brackets in the prompt.
				int a = prompt.indexOf('[');
				int b = prompt.lastIndexOf(']');
				if (a >= 0 && b > 0) {
					answer = prompt.substring(a + 1, b);
				}
			}
			// Labels starting with "Q:" keep the whole reply; others keep only the first cleaned
			// token.
			if (!label.startsWith("Q:")) {
 				Parser p = new Parser(answer);
				p.clean();
				answer = p.get(1);
			}
		} while (answer.length() == 0 && !MA.find("/ONCE"));
		// Save the answer.
		MR.put(label, answer);
		return 9;
	}
}
