/*
 * Interprets a macro text file as a small program. checkin clones the caller's context into a
 * private one, and open loads and parses the text with loadText, binds the caller's arguments to
 * results, and runs the main branch with execBranch. loadText links every block line to its
 * partner through the Intrinsic nextIndex fields and records labels, procedures and subroutines in
 * jumps, so execBranch simply follows nextIndex from line to line. Nested branches push frames
 * onto returns, results and traps, indexed by level. While a pipe is active, process runs the
 * primitives added by addCommand, fires timers, and resumes the main branch once pipe mode drops
 * back to 0.
 */
package nxm.sys.lib;

import java.util.Map;

import nxm.sys.inc.InternalUseOnly;

/**
 * Runs a macro file of commands in its own context of results, registry and pipes.
 */

public class Macro extends Command implements Cloneable {

	/**
	 * Maps upper-case LABEL, PROCEDURE and SUBROUTINE names, plus INITIALENTRY for txt macros, to
	 * their line index. lookupIndex returns -1 for a name that is not here.
	 */
	@InternalUseOnly
	public Table jumps;
	/**
	 * Slot 0 holds the invoking args, and slots 1 to lastIndex-1 hold the parsed macro lines.
	 * loadText doubles the array as the text grows.
	 */
	@InternalUseOnly
	public Args lines[];
	/**
	 * One past the last stored line. It stays 0 until loadText succeeds, which is how open knows
	 * whether to load the text.
	 */
	@InternalUseOnly
	public int lastIndex = 0;
	/**
	 * The line execBranch runs next. Intrinsic commands, processTrap and setPipeMode overwrite it
	 * to jump elsewhere.
	 */
	@InternalUseOnly
	public int nextIndex;
	/**
	 * When set, process ends the pipe as soon as this name is missing from the registry.
	 */
	@InternalUseOnly
	public String waitFor = null;
	protected String filename;
	@InternalUseOnly
	public int level;
	@InternalUseOnly
	public int[] returns;
	/**
	 * Line index of the trap handler label for each level. 0 means none, and -1 means the name was
	 * not resolved, so only positive values cause a jump.
	 */
	private int[] traps;
	/**
	 * An ERROR that arrived while a message handler was running. execBranch handles it after the
	 * current line finishes.
	 */
	private Message trapMsg;
	private boolean trapQuiet;
	@InternalUseOnly
	public Results[] results;
	@InternalUseOnly
	public Table controls;
	/**
	 * The frame pushed when the main branch stopped for pipe mode 4. setPipeMode(5) returns to it.
	 */
	private int closeLevel;
	private int maxIndex = 1024;
	private int maxLevel = 64;
	private int processMessageIndex;
	private int processExceptionIndex;
	/**
	 * Text left over from a split line, returned by the next readFiltered call before the file is
	 * read again.
	 */
	private String textNext = null;
	/**
	 * midas1 is the caller's context; midas2 is the cloned context the macro lines run in.
	 */
	private Midas midas1;
	private Midas midas2;
	/**
	 * Commands added by addCommand, keyed by their ID. process runs them while a pipe is active.
	 */
	private KeyVector primitives = new KeyVector(16);
	private boolean hasMessageProcedures;
	private Shell suspendShell;
	/**
	 * Nonzero makes execBranch open a listing shell after each line. A negative value skips the
	 * notice once and is flipped positive, so the next line prints it.
	 */
	@InternalUseOnly
	public int suspend;
	private boolean txt;
	/**
	 * process ends the pipe when the registry holds no more than this many entries. The default of
	 * 1 covers a single entry, such as the one loadText registers for the macro itself.
	 */
	private int staticCount = 1;
	private Table sysctags;
	private int nTimers = 0; // number (0,1,2,...) of timers
	private double[] timer;	 // timer periods, negative for a single shot
	private double[] timerinit; // timer start (or reset) times
	private boolean processingMessage = false;
	private boolean processingException = false;
	private boolean msgDebug;
	private String debugLevel = "DEFAULT";
	/**
	 * Option names for /SHAREMASK. They line up with the bits SHARE_PIPES (1) and SHARE_RESULTS
	 * (2), so both together give 3.
	 */
	public static final String shareList = "PIPES,RESULTS";
	public static final int SHARE_DEFAULT = 0;
	public static final int SHARE_PIPES = 1;
	@InternalUseOnly
	public static final int SHARE_RESULTS = 2;
	private int shareMask = 0;

	/**
	 * Control widget contents keyed "ID-n". It is created only for txt macros.
	 */
	KeyVector cwidgets;

	public int checkin(Midas midas1) {
		super.checkin(midas1);
		// The mask is read before cloning because it decides whether pipes and results are shared
		// with the caller.
		shareMask = MA.getOptionMask("/SHAREMASK", shareList, SHARE_DEFAULT);
		this.midas1 = midas1;
		// Passing false gives the macro its own registry table and pipe mode 0. The table still
		// chains to the root of the caller's registry.
		midas2 = cloneContext(this.midas1, false, shareMask);
		midas2.macro = this;
		midas2.results.put("THIS", this);
		// All frames and tables are reset here, so a checked-in macro starts with no loaded text
		// (lastIndex 0).
		lines = new Args[maxIndex];
		returns = new int[maxLevel];
		traps = new int[maxLevel];
		results = new Results[maxLevel];
		jumps = new Table();
		controls = new Table();
		lastIndex = 0;
		// An explicit /MFN file name wins over the name derived from the command name and option.
		if (MA.find("/MFN")) {
			filename = args.getCS("/MFN");
			args.remove("/MFN");
		}
		else {
			filename = getFileName(M, name, option);
		}
		// A single timer starts with period 0, which leaves processTimers idle until setTimer
		// gives it a period.
		setTimers(1);
		return 0;
	}

	/**
	 * Loads the macro text if needed and runs the main branch. Returns 10 if no macro text was loaded.
	 */
	public int open() {
		// From here M, MR and MQ refer to the macro's own context, so the text loads and runs
		// inside it.
		super.checkin(midas2);
		// Verbose is on by default only when the parent context is not itself running a macro.
		verbose = MA.getState("/VERBOSE", verbose || M.parent.macro == null);
		msgDebug = MA.isPresent("/MSGDEBUG");
		if (msgDebug) {
			String s = MA.getS("/MSGDEBUG", debugLevel);
			if (!s.equals("")) debugLevel = s;
		}
		level = 0;
		// Frame 0 has return index -1, so jumping back out of the main branch ends execution.
		returns[0] = -1;
		results[0] = MR;
		if (lastIndex == 0) loadText();
		// lastIndex holds the number of stored lines. Slot 0 is the invoking args, so a value of 1
		// or less means nothing was loaded.
		if (lastIndex <= 1) return 10;
		primitives.clear();
		// lines[1] is the STARTMACRO line: its arguments declare the parameters, filled from the
		// invoking args.
		argsToResults(M, args, lines[1], 0);
		processMessageIndex = lookupIndex("PROCESSMESSAGE");
		processExceptionIndex = lookupIndex("PROCESSEXCEPTION");
		// A PROCESS<name>MESSAGE label other than PROCESSMESSAGE turns on the per-message lookup
		// in processMessage. Without one, that lookup is skipped.
		Table.Iterator iterator = jumps.iterator();
		while (iterator.getNext()) {
			hasMessageProcedures |= (iterator.key.startsWith("PROCESS") && iterator.key.endsWith("MESSAGE") && !iterator.key.equals("PROCESSMESSAGE"));
		}
		nextIndex = 1;
		// A negative result means the main branch ran to its end, giving 9. A result of 0 means it
		// stopped to start a pipe, which process later resumes.
		if (execBranch(nextIndex, 0) < 0) return 9;
		return 0;
	}

	public int process() {
		int ranCount = 0;
		for (int index = 0; index < primitives.size(); index++) {
			Command command = (Command) primitives.get(index);
			// State 4 or -3 marks a primitive that is already finished, so it is skipped.
			if (command.state == 4 || command.state == -3) continue;
			if (command.runSingle() == 0) ranCount++;
			// Outside a pipe, each primitive runs only once and is closed at once (one that failed
			// closed itself).
			if (M.pipeMode == 0 && command.state != 4 && command.state != -3) {
				command.close();
				command.state = 4;
			}
			if (command.state == 4 || command.state == -3) {
				command.runExit();
				command.checkout();
			}
		}
		// Pipe mode 0 means the pipe has ended, so the main branch continues from where it
		// stopped.
		if (M.pipeMode == 0) {
			if (execBranch(nextIndex, 0) < 0) return 9;
			return 0;
		}
		if (waitFor != null && M.registry.get(waitFor) == null) setPipeMode(5);
		// Without waitFor, the pipe ends once the registry has shrunk back to the static commands.
		if (waitFor == null && M.registry.table.size() <= staticCount) setPipeMode(5);

		// The default single timer with period 0 is skipped without reading the clock.
		if (nTimers > 0 && (nTimers > 1 || timer[0] != 0)) processTimers();

		// -1 reports that no primitive completed a run this pass.
		return ranCount > 0 ? 0 : -1;
	}

	private void processTimers() {
		double currentTime = Time.current();
		for (int i = 0; i < nTimers; i++) {
			// A timer fires once its elapsed time exceeds |period|. A positive period re-arms from
			// now. A negative one fires once and is cleared, so period -2.5 set at t=10 fires at
			// about t=12.5 and then stays 0.
			if (timer[i] != 0 && currentTime - timerinit[i] > Math.abs(timer[i])) {
				MQ.put("TIMER", i, Double.valueOf(currentTime), this, this);
				if (timer[i] > 0) timerinit[i] = currentTime;
				else timer[i] = 0;
			}
		}
	}

	/**
	 * Messages for this macro are handled here; all others are passed on to the message queue.
	 */
	public int processMessage(Message trapMsg) {
		MessageQueue queue = MQ;
		// ERROR messages are dispatched by state. During an exception handler the stack is
		// printed. During a message handler the message is deferred to trapMsg. Otherwise this
		// macro traps it itself, or the message is queued.
		if (trapMsg.name.equals("ERROR")) {
			if (processingException)
				M.printStackTrace((Exception) trapMsg.getData());
			else if (processingMessage)
				this.trapMsg = trapMsg;
			else if (thisIsMe())
				processTrap(trapMsg);
			else if (queue != null)
				queue.put(trapMsg);
			else
				System.out.println("WARN: Macro.processMessage(ERROR msg) - MQ is null, cannot queue/process " + trapMsg);
			return 0;
		}
		if (thisIsMe() && !processingMessage) {
			if (msgDebug) M.info(getName() + " received " + trapMsg.toString(debugLevel));
			// Each message name has its own label; for example a message FOO looks up
			// PROCESSFOOMESSAGE. A lookup failure gives -1, which like 0 skips that branch.
			int msgIndex = hasMessageProcedures ? lookupIndex("PROCESS" + trapMsg.name + "MESSAGE") : 0;
			// While this flag is set, new messages fail the test above and are queued instead of
			// nesting handlers.
			processingMessage = true;
			if (trapMsg.name.equals("EXEC")) {
				// EXEC carries the line index to run in its info field. Label handlers start at
				// the line after the label.
				execBranch(trapMsg.info, 1);
			}
			else if (msgIndex > 0) {
				M.results.put("MSG", trapMsg);
				execBranch(msgIndex + 1, 1);
			}
			else if (trapMsg.name.equals("EXIT"))
				setPipeMode(5);
			else if (processMessageIndex > 0) {
				M.results.put("MSG", trapMsg);
				execBranch(processMessageIndex + 1, 1);
			}
			else if (trapMsg.name.equals("MACRO")) {
				// MACRO messages set pipe mode directly: INIT 1, RUN 2, PAUSE 3, STOP 5, EXIT 0.
				String data = (String) trapMsg.data;
				if (data.equals("INIT"))
					M.pipeMode = 1;
				else if (data.equals("RUN"))
					M.pipeMode = 2;
				else if (data.equals("PAUSE"))
					M.pipeMode = 3;
				else if (data.equals("STOP"))
					M.pipeMode = 5;
				else if (data.equals("EXIT"))
					M.pipeMode = 0;
			}
			processingMessage = false;
		}
		else if (queue != null)
			queue.put(trapMsg);
		else
			System.out.println("WARN: Macro.processMessage() - MQ is null, cannot queue/process " + trapMsg);
		return 0;
	}

	public void setTrapHandler(String name, boolean quietFlag) {
		// "OFF" stores 0, which disables trapping at this level. A handler that cannot be resolved
		// stores -1 with a warning.
		int index = name.equals("OFF") ? 0 : lookupIndex(name);
		if (index < 0) M.warning("Unresolved trap handler: " + name);
		traps[level] = index;
		this.trapQuiet = quietFlag;
	}

	private void processTrap(Message trapMsg) {
		// EMSG lets a PROCESSEXCEPTION handler read the failing message.
		M.results.put("EMSG", trapMsg);
		if (processExceptionIndex > 0) {
			processingException = true;
			execBranch(processExceptionIndex + 1, 1);
			processingException = false;
			// When the handler has set the message name to CAUGHT, the trap jump below is skipped.
			if (trapMsg.name.equals("CAUGHT")) return;
		}
		else
			M.printStackTrace((Exception) trapMsg.getData());
		// With a trap handler set at this level, the macro goes on at the line after its label.
		if (traps[level] > 0) {
			if (!trapQuiet) M.terminal.writeln("Trapped ERROR to line: " + traps[level]);
			nextIndex = traps[level] + 1;
		}
	}

	public void processException(Exception exception) {
		processingMessage = false;
		// Inside a calling macro, the error is posted to that macro's queue and this macro closes.
		// Failures while closing are ignored, so the error still reaches the caller.
		if (midas1.macro != null) {
			midas1.macro.MQ.put("ERROR", 0, exception, midas1.macro, this);
			try {
				close();
			}
			catch (Exception e) {
			}
		}
		else
			super.processException(exception);
	}

	public int close() {
		// Reverting to midas1 hands the command back to the caller's context after the macro's own
		// context is dropped.
		if (M.logger != null) M.logger.close();
		M.macro = null;
		super.checkin(midas1);
		return 0;
	}

	public void setState(int state) {
		// Maps command states to the pipe modes used by processMessage: run (2), pause (3), stop
		// (5). Any other state is ignored.
		switch (state) {
			case 5:
			case 12:
				M.pipeMode = 2;
				break;
			case 6:
			case 11:
				M.pipeMode = 3;
				break;
			case 9:
			case 10:
				M.pipeMode = 5;
				break;
		}
	}

	public void checkout() {
		for (int i = 1; i < lastIndex; i++) {
			// Only intrinsic command objects live as long as the text. Those in state 2 are not
			// checked out here.
			if (lines[i].support == 'I' && lines[i].cmd.state != 2) lines[i].cmd.checkout();
		}
		lines = null;
		super.checkout();
	}

	public void setPipeMode(int pipeMode) {
		// Modes 1, 4 and 5 run the INIT, OPEN and CLOSE label branches when present. Mode 2 runs
		// none.
		if (pipeMode == 1) {
			int i = lookupIndex("INIT");
			if (i > 0) execBranch(i, 1);
		}
		else if (pipeMode != 2) {
			if (pipeMode == 4) {
				int i = lookupIndex("OPEN");
				if (i > 0) execBranch(i, 1);
			}
			else if (pipeMode == 5) {
				int i = lookupIndex("CLOSE");
				if (i > 0) execBranch(i, 1);
				// After CLOSE, the frame pushed at the OPEN stop is popped. Mode 0 then lets
				// process resume the main branch at the saved line.
				nextIndex = returns[closeLevel];
				level = closeLevel - 1;
				pipeMode = 0;
			}
		}
		M.pipeMode = pipeMode;
	}

	/**
	 * Clones context for nested MACRO/PROCEDURE call.
	 * Sets up Results context for called procedure.
	 * Clones or inherits registry and queue context.
	 */
	public static Midas cloneContext(Midas midas, boolean parent) {
		// Shares neither pipes nor results with the caller.
		return cloneContext(midas, parent, false);
	}

	/**
	 * Clones context for nested MACRO/PROCEDURE call, optionally sharing the pipes.
	 */
	@Deprecated
	@InternalUseOnly
	public static Midas cloneContext(Midas midas, boolean parent, boolean shared) {
		return cloneContext(midas, parent, shared ? SHARE_PIPES : SHARE_DEFAULT);
	}

	/**
	 * Clones context for nested MACRO/PROCEDURE call.
	 * Sets up Results context for called procedure.
	 * Clones or inherits registry and queue context; the share mask selects shared pipes and results.
	 */
	@InternalUseOnly
	public static Midas cloneContext(Midas midas, boolean parent, int shared) {
		// Results chain to the caller's through setPrevious. SHARE_RESULTS makes the child use the
		// caller's Results object directly instead.
		Results parentResults = midas.results;
		Midas child = midas.cloneOf();

		Results childResults = new Results(child);
		childResults.setPrevious(parentResults);

		if ((shared & SHARE_RESULTS) != 0)
			child.results = midas.results;
		else
			child.results = childResults;

		if (parent) {
			// A parent-style clone shares the caller's registry table and queue, for example for a
			// procedure call.
			child.registry.table = midas.registry.table;
			child.queue = midas.queue;
		}
		else {
			child.pipeMode = 0;
			child.registry.table = new Table();
			// New registry and pipe tables chain to the caller's, so lookups can fall through
			// while new entries stay local.
			child.registry.table.setPrevious(midas.registry.table.getRoot());
			if ((shared & SHARE_PIPES) != 0) {
				child.pipes = midas.pipes;
			}
			else {
				child.pipes = new Table();
				child.pipes.setPrevious(midas.pipes);
				child.pipes.setFlags(0);
			}
			childResults.setFlags(0);
		}
		// ENV, AUX and OPT carry over from the caller. RAM and REG point to the child's own pipes
		// and registry.
		childResults.put("ENV", parentResults.get("ENV"));
		childResults.put("AUX", parentResults.get("AUX"));
		childResults.put("OPT", parentResults.get("OPT"));
		childResults.put("RAM", child.pipes);
		childResults.put("REG", child.registry.table);
		return child;
	}

	public int execBranch(int index, int mode) {
		int level = this.level;
		// Mode 1 pushes a frame and returns once level falls back to the entry level. Mode 0 runs
		// at the current level until the text ends or a pipe starts.
		if (mode == 1) {
			this.level++;
			results[this.level] = M.results;
			returns[this.level] = nextIndex;
			traps[this.level] = 0;
		}
		while (index > 0 && index < lastIndex) {
			// Set before the line runs, so a jump command can override it.
			nextIndex = index + 1;
			Args args = lines[index];
			char support = args.support;
			// Intrinsic commands keep the command object loaded with the text. All other commands
			// are loaded fresh on every execution. Each line runs in the context of its line: the
			// macro's, or the one prepBranch gave a subroutine's lines.
			if (support == 'I')
				Shell.execCommand(args.M, args.cmd);
			else {
				// Lines with carets, or with support 'U', are re-parsed each time from their
				// evaluated text, so the values can differ per run.
				if (support == 'U' || args.cmdline.indexOf('^') >= 0) {
					String cmdline = args.evaluateCarets(args.cmdline);
					args = Shell.parseCommand(args.M, cmdline);
				}
				args.cmd = Shell.loadCommand(args.M, args);
				Shell.execCommand(args.M, args.cmd);
			}
			if (suspend != 0) {
				if (suspend > 0)
					M.info("Entering macro suspend mode at line=" + index);
				else
					suspend = -suspend;
				if (suspendShell == null) suspendShell = new Shell();
				suspendShell.M = M;
				suspendShell.runCommand("MACROFUNC,,LIST,5");
				suspendShell.process();
			}
			// Deferred errors are trapped only between lines, and never while the exception
			// handler itself runs.
			if (trapMsg != null && !processingException) {
				processTrap(trapMsg);
				trapMsg = null;
			}
			index = nextIndex;
			if (mode == 1 && this.level == level) break;
			// A line switching to pipe mode 4 stops the main branch. The pushed frame saves the
			// line to resume at for setPipeMode(5).
			if (mode == 0 && M.pipeMode == 4) {
				closeLevel = ++this.level;
				results[this.level] = M.results;
				returns[this.level] = nextIndex;
				break;
			}
		}
		// Going past the last line (e.g. a BREAK outside any loop) ends the branch.
		return (index < lastIndex) ? index : -1;
	}

	void addCommand(Command command) {
		// The command is bound to this macro and thread and gets one step at once. process runs
		// the rest.
		command.setCmdProcEngine(M.macro, Thread.currentThread());
		command.runEnter();
		command.runSingle();
		primitives.add(command.getID(), command);
	}

	public int prepBranch(int index, Midas context) {
		// Rebinds the lines from index up to the next SUBROUTINE or PROCEDURE line to the given
		// context. The starting line itself may be such a header. The index is returned unchanged.
		for (int i = index; i < lastIndex; i++) {
			Args args = lines[i];
			args.M = context;
			if (args.support == 'I') args.cmd.checkin(context);
			if (i != index && (args.name.equals("SUBROUTINE") || args.name.equals("PROCEDURE"))) break;
		}
		return index;
	}

	public int loadText() {
		int ndotif = 0;
		int ndoenddo = 0;
		int ndoloop = 0;
		int ndoforeach = 0;
		int ndowhile = 0;
		int nstartmacro = 0;
		// Stacks of open block lines, one per block kind, filled from slot 1. Each holds up to 99
		// levels of nesting.
		int[] stifs = new int[100];
		int[] sdoenddo = new int[100];
		int[] sdoloop = new int[100];
		int[] sforeach = new int[100];
		int[] swhile = new int[100];
		int index = 0;
		lines[index++] = args;
		Args lastargs = args;
		boolean widgets = false; // inside a block of XCONTROL definitions
		TextFile input = new TextFile(M, filename);
		// Tries the name as given, then with the txt extension, then with mm. Only a txt file
		// turns on control widget handling.
		if (!input.exists()) {
			input.setExt("txt");
			txt = input.exists();
			if (!txt) input.setExt("mm");
		}
		if (txt) {
			cwidgets = new KeyVector();
			TextFile tctags = new TextFile(this, "nxm.sys.cfg.ctags.tbl"); // cTags
			sysctags = new Table(tctags);
		}
		// A failed open leaves lastIndex at 0, so open returns 10.
		if (!input.open(8193)) return -1; // Unable to open macro file
		input.setIncludeString("include");
		try {
			String string;
			while ((string = readFiltered(input)) != null) {
				if ((M.debug & 2) != 0) M.info("" + index + " " + string);
				Args nextargs = Shell.parseCommand(M, string);
				int linenumber = input.getReadProperCount();
				nextargs.setLineNumber(linenumber);
				// Intrinsic commands are loaded once here. execBranch loads other commands fresh
				// on every run.
				if (nextargs.support == 'I') nextargs.cmd = Shell.loadCommand(M, nextargs);
				if (index == 1) {
					if (!nextargs.name.equals("STARTMACRO")) M.error("Macro must begin with STARTMACRO command");
					// The STARTMACRO id, or MAIN when it is empty, registers the macro in its own
					// registry.
					if (nextargs.cmd.id.length() <= 0) nextargs.cmd.id = "MAIN";
					M.registry.put(nextargs.cmd.id, this); // Register macro
				}
				if (nextargs.name.equals("IF")) {
					if (noTestCase(nextargs))
						M.error("No test condition specified for IF statement around line " + linenumber);
					// Each IF, ELSEIF and ELSE line gets the index of the next line in its chain.
					// For IF at 5, ELSE at 8 and ENDIF at 11, lines[5] jumps to 8 and lines[8]
					// jumps to 11.
					stifs[++ndotif] = index; // remember this lines[index] for <next>
				}
				else if (nextargs.name.equals("ELSEIF")) {
					if (noTestCase(nextargs))
						M.error("No test condition specified for ELSEIF statement around line " + linenumber);
					checkElseifStruct(nextargs);
					if (ndotif < 1) M.error("Unexpected ELSEIF around line " + linenumber + " text: " + string);
					((Intrinsic) lines[stifs[ndotif]].cmd).nextIndex = index; // index of "<next>"
					stifs[ndotif] = index; //  remember lines[index] for <next>
				}
				else if (nextargs.name.equals("ELSE")) {
					if (ndotif < 1) M.error("Unexpected ELSE around line " + linenumber);
					((Intrinsic) lines[stifs[ndotif]].cmd).nextIndex = index; // index of "<next>"
					stifs[ndotif] = index; // remember lines[index] for <next>
				}
				else if (nextargs.name.equals("ENDIF")) {
					if (ndotif < 1) M.error("Unexpected ENDIF around line " + linenumber);
					((Intrinsic) lines[stifs[ndotif]].cmd).nextIndex = index; // when jump from an IF ends or skips ELSE
					ndotif--;
				}
				else if (nextargs.name.equals("DO")) {
					sdoenddo[++ndoenddo] = index;
				}
				else if (nextargs.name.equals("ENDDO")) {
					if (ndoenddo < 1) M.error("Unexpected ENDDO around line " + linenumber);
					((Intrinsic) lines[sdoenddo[ndoenddo]].cmd).nextIndex = index; // The DO <next>
					((Intrinsic) nextargs.cmd).nextIndex = sdoenddo[ndoenddo]; // jump back to the DO
					ndoenddo--;
				}
				else if (nextargs.name.equals("LOOP")) {
					sdoloop[++ndoloop] = index;
				}
				else if (nextargs.name.equals("ENDLOOP")) {
					if (ndoloop < 1) M.error("Unexpected ENDLOOP around line " + linenumber);
					((Intrinsic) lines[sdoloop[ndoloop]].cmd).nextIndex = index; // The LOOP <next>
					((Intrinsic) nextargs.cmd).nextIndex = sdoloop[ndoloop]; // jump back to the LOOP
					ndoloop--;
				}
				else if (nextargs.name.equals("FOREACH")) {
					sforeach[++ndoforeach] = index;
				}
				else if (nextargs.name.equals("ENDFOR")) {
					if (ndoforeach < 1) M.error("Unexpected ENDFOR around line " + linenumber);
					((Intrinsic) lines[sforeach[ndoforeach]].cmd).nextIndex = index; // The FOREACH <next>
					((Intrinsic) nextargs.cmd).nextIndex = sforeach[ndoforeach]; // jump back to the FOREACH
					ndoforeach--;
				}
				else if (nextargs.name.equals("WHILE")) {
					if (noTestCase(nextargs))
						M.error("No test condition specified for WHILE statement around line " + linenumber);
					swhile[++ndowhile] = index;
				}
				else if (nextargs.name.equals("ENDWHILE")) {
					if (ndowhile < 1) M.error("Unexpected ENDWHILE around line " + linenumber);
					((Intrinsic) lines[swhile[ndowhile]].cmd).nextIndex = index;
					((Intrinsic) nextargs.cmd).nextIndex = swhile[ndowhile]; // jump back to the WHILE
					ndowhile--;
				}
				else if (nextargs.name.equals("LABEL")) {
					// Names are stored in upper case by getU, which matches the upper-case lookups
					// in processMessage and open.
					jumps.put(nextargs.getU(1), Integer.valueOf(index));
				}
				else if (nextargs.name.equals("PROCEDURE")) {
					// nstartmacro is nonzero between STARTMACRO and ENDMACRO, so procedures and
					// subroutines must sit outside the main body.
					if (nstartmacro != 0)
						M.error("PROCEDURE definition found inside STARTMACRO/ENDMACRO around line " + linenumber + " text: " + string);
					jumps.put(nextargs.getU(1), Integer.valueOf(index));
				}
				else if (nextargs.name.equals("SUBROUTINE")) {
					if (nstartmacro != 0)
						M.error("SUBROUTINE definition found inside STARTMACRO/ENDMACRO around line " + linenumber + " text: " + string);
					jumps.put(nextargs.getU(1), Integer.valueOf(index));
				}
				else if (nextargs.name.equals("STARTMACRO")) {
					if (nstartmacro != 0)
						M.error("Duplicate STARTMACRO found before ENDMACRO around line " + linenumber + " text: " + string);
					nstartmacro++;
				}
				else if (nextargs.name.equals("ENDMACRO")) {
					nstartmacro--;
				}
				if (txt) {
					//  First XCONTROL after STARTCONTROLS marks the entry of the control definitions.
					if (nextargs.name.equals("XCONTROL") && lastargs.name.equals("STARTCONTROLS")) {
						widgets = true;
						jumps.put("INITIALENTRY", Integer.valueOf(index));
					}
					//  Insert a RETURN statement after the last control definition.
					if (widgets && !nextargs.name.equals("XCONTROL")) {
						widgets = false;
						// The RETURN takes the current slot, and the pending line moves up one
						// slot.
						Args returnargs = Shell.parseCommand(M, "RETURN");
						returnargs.cmd = Shell.loadCommand(M, returnargs);
						lines[index++] = returnargs;
					}
				}
				// Doubles the capacity when only one slot is left, for example from 1024 to 2048,
				// so this line and a RETURN inserted on the next pass both fit.
				if (index >= maxIndex - 1) { // need more space
					maxIndex *= 2;
					Args[] temp = lines;
					lines = new Args[maxIndex];
					for (int i = 0; i < temp.length; i++) { // copy to new (longer now) array
						lines[i] = temp[i];
					}
				}
				lines[index++] = nextargs;
				lastargs = nextargs;
			}
		}
		finally {
			input.close();
		}
		// Unbalanced blocks are reported only after the whole file has been read.
		lastIndex = index;
		if (ndotif != 0) M.error("Unclosed IF/ELSEIF/ELSE/ENDIF block");
		if (ndoenddo != 0) M.error("Unclosed DO/ENDDO block");
		if (ndoloop != 0) M.error("Unclosed LOOP/ENDLOOP block");
		if (ndoforeach != 0) M.error("Unclosed FOREACH/ENDFOR block");
		if (ndowhile != 0) M.error("Unclosed WHILE/ENDWHILE block");
		if (nstartmacro != 0)
			M.error("Unbalanced STARTMACRO/ENDMACRO block");
		if ((M.debug & 2) != 0) jumps.dump(System.out);
		return index;
	}

	/**
	 * IF, ELSEIF and WHILE macro commands without a conditional test will generate an exception. This
	 * method detects commands without these and then returns true.
	 */
	private boolean noTestCase(Args command) {
		String zeroth = typedU(command, 1);
		// Argument 1 is the first word after IF, ELSEIF or WHILE. A line that starts with THEN, or
		// has no arguments at all, lacks a test.
		if (zeroth.equals("THEN") || (command.getNArgs() <= 1 && zeroth.equals(""))) return true;
		return false;
	}

	/** Argument i of a line as typed, in upper case: its carets are evaluated when the line runs. */
	private static String typedU(Args line, int i) {
		String s = line.get(line.getKey(i));
		return s == null ? "" : s.toUpperCase();
	}

	public int lookupIndex(String label) {
		Object object = jumps.get(label);
		// Returns -1 when the label is missing or maps to something other than an Integer.
		if (object instanceof Integer) return ((Integer) object).intValue();
		return -1;
	}

	public static String getFileName(Midas M, String name, String option) {
		String filename;
		// An empty name gives null. A leading % resolves the rest under HOMEPATH with the AUX
		// path, and anything else under MCR with the option. Both use the default extension MM.
		if (name == null || name.length() == 0)
			filename = null;
		else if (name.charAt(0) == '%')
			filename = M.io.name("HOMEPATH", name.substring(1), "MM", "AUX");
		else
			filename = M.io.name("MCR", name, "MM", option);
		return filename;
	}

	public static void argsToResults(Midas midas, Args params, Args theArgs, int macrofuncindex) {
		// Each declared parameter i, after macrofuncindex, takes the caller's i-th argument key.
		// The key is UNDEFINED when the caller gave fewer arguments, so the bracketed literal
		// becomes the default. For "D:GAIN[2.5]", the literal is 2.5, the type is D, and the value
		// is stored as GAIN.
		for (int i = macrofuncindex + 1; i <= theArgs.nargs; i++) {
			Object value;
			String label = theArgs.getU(i);
			String literal;
			int dimension = label.indexOf('[');
			// A position of 0 means the label itself starts with '[', which is not treated as a
			// default.
			if (dimension > 0) {
				literal = label.substring(dimension + 1, label.length() - 1);
				label = label.substring(0, dimension);
			}
			else
				literal = "";
			String key = i <= params.nargs ? params.getKey(i) : "UNDEFINED"; // parameter name or match
			value = literal;
			int type = label.indexOf(':');
			if (type <= 0) {
				value = params.getU(key, literal);
			}
			else if (type == 1) {
				switch (label.charAt(0)) {
					case 'B': // data
						value = new Data(params.getB(key, (byte) Convert.s2d(literal)));
						break;
					case 'A': // string (or table)
						value = params.getS(key, literal);
						if (midas.macro == null || !midas.macro.isTxt()) {
							midas.warning("Replacing A: with S: in macro/procedure command line arg = " + label);
						}
						break;
					case 'S': // string
						value = params.getS(key, literal);

						break;
					case 'F': // data
						value = new Data(params.getF(key, (float) Convert.s2d(literal)));

						break;
					case 'D': // data
						value = new Data(params.getD(key, Convert.s2d(literal)));

						break;
					case 'Q': // String (raw)
						// When Q: is the only declared parameter, it receives the whole raw
						// argument text.
						if (theArgs.nargs == 1)
							value = params.getRawArgs();
						else
							value = params.getQ(key, literal);
						break;
					case 'N': // numeric
						value = new Data(params.getD(key, Convert.s2d(literal)));
						break;
					case 'O': // object
						value = params.getO(key);
						break;
					case 'T': // Table
						value = params.getTable(key, null, 32);
						break;
					case 'U': // String (uppercase)
						value = params.getU(key, literal);
						break;
					case 'Z': // complex
						value = params.getZ(key, Convert.o2z(literal));
						break;
					case 'I': // integer
						value = new Data(params.getI(key, (short) Convert.s2d(literal)));

						break;
					case 'L': // data
						value = new Data(params.getL(key, (int) Convert.s2d(literal)));
						break;
					default:
						midas.error("Unsupported argument type in " + label);
						break;
				}
			}
			else if (label.startsWith("CS:")) {
				value = params.getCS(key, literal);
			}
			else if (label.startsWith("FN:")) {
				value = params.getFileName(key, literal);
			}
			else {
				midas.error("Unsupported argument type in " + label);
			}
			// Strips the type prefix. With no colon, type is -1 and the label stays whole.
			if (type >= 0) label = label.substring(type + 1);
			midas.results.put(label, value);
		}
	}

	private String readFiltered(TextFile input) {
		String string = textNext;
		textNext = null;
		if (string == null) string = input.readProper();
		if (string == null) return string;
		int newline = string.indexOf('\n');
		// A newline inside the text means an earlier split. The rest is held for the next call.
		if (newline > 0) {
			textNext = string.substring(newline + 1);
			string = string.substring(0, newline);
			return string;
		}
		// Anything that does not start with "if" plus a space or comma, in either case, is passed
		// through unchanged.
		if (string.length() < 3 || (string.charAt(0) != 'i' && string.charAt(0) != 'I') || (string.charAt(1) != 'f' && string.charAt(1) != 'F')
				|| (string.charAt(2) != ' ' && string.charAt(2) != ',')) return string;
		// Single-line IF: split off the statement after the test and close it with ENDIF
		Parser parser = new Parser(string);
		parser.clean();
		String element;
		int index = 3;
		// Walks the test. A leading N is stripped. A unary test moves ahead one element and other
		// tests move ahead two. The walk continues while a compound test element follows.
		while (true) {
			element = parser.get(index);
			if (element.length() == 0) break;
			if (element.charAt(0) == 'N') element = element.substring(1);
			if (Args.isUnaryTest(element)) {
				index++;
			}
			else if (Args.isCompoundTest(element) || element.equals("THEN")) {
			}
			else {
				index += 2;
			}
			element = parser.get(index);
			if (element.length() == 0 || !Args.isCompoundTest(element)) break;
			index += 2;
		}
		if (element.equals("THEN")) {
			element = parser.get(++index);
		}
		// Statement text after the test becomes two queued lines, the statement and ENDIF. The IF
		// and its test are returned now, so one-line IFs parse as ordinary blocks.
		if (element.length() > 0) {
			int offset = parser.curoffset;
			textNext = new String(parser.buffer, offset, parser.length - offset);
			if (!textNext.endsWith("\nENDIF")) textNext += "\nENDIF";
			string = new String(parser.buffer, 0, offset - 1);
		}
		return string;
	}

	private void checkElseifStruct(Args arg) {
		// Starts at argument 2, just past the ELSEIF test's first word.
		int i = 2;
		while (true) {
			String elem = typedU(arg, i);
			if (elem.length() == 0)
				return;
			elem = elem.toUpperCase();
			// A THEN followed by more words triggers a warning that lists them. A bare trailing
			// THEN ends the check quietly.
			if (elem.equals("THEN")) {
				if (typedU(arg, ++i).length() == 0)
					return; // structure is THEN..
				StringBuilder str = new StringBuilder();
				while (typedU(arg, i).length() != 0) {
					str.append(typedU(arg, i) + " ");
					i++;
				}
				str.deleteCharAt(str.lastIndexOf(" "));
				M.warning("The following text beyond 'THEN' in ELSEIF statement will be ignored: [" + str + "]");
			}
			i++;
		}
	}

	public void setTimers(int nTimers) {
		// Reallocates zeroed arrays, so all earlier periods are discarded.
		this.nTimers = nTimers;
		this.timer = new double[nTimers];
		this.timerinit = new double[nTimers];
	}

	public double getTimer(int timerID) {
		if (timerID >= 0 && timerID < nTimers) {
			return timer[timerID];
		}
		else
			throw new MidasException("Invalid timer index = " + timerID);
	}

	public void setTimer(int timerID, double value) {
		if (timerID >= 0 && timerID < nTimers) {
			timer[timerID] = value;
			// The start time is reset on every set, so a running timer restarts its period.
			timerinit[timerID] = Time.current();
		}
		else
			throw new MidasException("Invalid timer index = " + timerID + " to set value = " + value);
	}

	public void setControls(Table controls) {
		this.controls = controls;
	}

	public Table getControls() {
		return controls;
	}

	public Macro cloneOf() {
		try {
			// Object.clone is shallow: lines, jumps, traps and primitives stay shared. Only the
			// return and results frames are new, with frame 0 on the macro's results.
			Macro clone = (Macro) this.clone();
			clone.returns = new int[maxLevel];
			clone.results = new Results[maxLevel];
			clone.level = 0;
			clone.returns[0] = -1;
			clone.results[0] = midas2.results;
			clone.nextIndex = -1;
			return clone;
		}
		catch (CloneNotSupportedException e) {
			throw new MidasException("Clone of Macro not supported", e);
		}
	}

	public Args[] getLines() {
		return lines;
	}

	public int getNextIndex() {
		return nextIndex;
	}

	public Midas getParentContext() {
		return midas1;
	}

	public Table getRegistry() {
		return midas2.registry.table;
	}

	public Results getResults() {
		return midas2.results;
	}

	public KeyVector getPrimitives() {
		return primitives;
	}

	public String getFileName() {
		return filename;
	}

	public boolean isShared(int shareBit) {
		return (shareMask & shareBit) != 0;
	}

	public synchronized String getMsgID() {
		String msgID = super.getMsgID();
		// IDs that are empty, global or unknown are kept as they are. All others are addressed
		// relative to the parent.
		if (!msgID.isEmpty() && !msgID.startsWith("GLOBAL.") && !msgID.equals("<unknown>")) {
			msgID = "PARENT." + msgID;
		}
		return msgID;
	}

	public boolean isTxt() {
		return txt;
	}

	public void prepTxtCommand(Command command) {
		// For support 'P' commands, sysctags lists widget names by command name. Widget i becomes
		// W_n with n = /WB*1000+i, so /WB 2 and i 3 give W_2003. Only positive n is registered.
		if (command.support == 'P') { // register the control tags of this command's widgets
			String cname = sysctags.getS(command.name);
			if (cname != null) {
				Parser parser = new Parser(cname);
				parseControlTagSwitch(command, parser);
				for (int i = 1; i <= parser.elements(); i++) {
					cwidgets.add(command.getID() + "-" + i, parser.get(i));
					int widgetNumber = command.args.getL("/WB") * 1000 + i;
					if (widgetNumber > 0) MR.addFunction("W_" + widgetNumber, new ControlTag("REG." + command.getID() + "." + parser.get(i)));
				}
			}
		}
	}

	/**
	 * Adjusts the number of static commands that keep the macro running.
	 * 
	 * @param adjust change in the number of static commands
	 */
	public synchronized void adjustStaticCount(int adjust) {
		staticCount += adjust;
	}

	/**
	 * Registers a control widget of a command and its control tag. Ignored unless the macro is a txt
	 * file.
	 */
	public void addControlWidget(Command command, int number, String contentString) {
		if (!txt) return;
		// The /CTAG tags are parsed once per command, at its first widget.
		if (number == 1) {
			parseControlTagSwitch(command, null);
		}
		cwidgets.add(command.getID() + "-" + number, contentString);
		int widgetNumber = command.args.getL("/WB") * 1000 + number;
		// Same numbering as prepTxtCommand, but the widget is named W_ plus its number.
		if (widgetNumber > 0) MR.addFunction("W_" + widgetNumber, new ControlTag("REG." + command.getID() + ".W_" + number));
	}

	private void parseControlTagSwitch(Command command, Parser parser) {
		String tags = command.args.getS("/CTAG");
		if (tags==null || tags.length() == 0) return;
		// tag list of the form (n:name,...)
		if (tags.charAt(0) == '(') tags = tags.substring(1, tags.length() - 1);
		Parser parser3 = new Parser(tags);
		for (int i = 1; i <= parser3.elements(); i++) {
			String pair = parser3.get(i);
			int colon = pair.indexOf(':');
			int n = Convert.s2l(pair.substring(0, colon));
			String tag = pair.substring(colon + 1);
			String widget = parser != null ? parser.get(n) : "W_" + n;
			MR.addFunction(tag, new ControlTag("REG." + command.getID() + "." + widget));
		}
	}

	public KeyVector getControlWidgets() {
		return cwidgets;
	}

	public Map<String, Results.Function> getControlTags() {
		return MR.getFunctions();
	}

	/**
	 * A result function whose get and set read and write the registry path in expression through
	 * the macro's results. Both do nothing when those results are unset.
	 */
	public class ControlTag implements Results.Function {

		private String expression;

		public ControlTag(String expression) {
			this.expression = expression;
		}

		public Object exec(Object self) {
			return null;
		}

		public void set(Object argument) {
			if (MR != null) MR.put(expression, argument);
		}

		public Object get() {
			return MR != null ? MR.get(expression) : null;
		}

		public String toString() {
			return expression;
		}

	}

	public String getStatus() {
		// A STATUS result at frame 0 overrides the command state.
		Object status = results[0].get("STATUS");
		return status == null ? getState() : status.toString();
	}

}
