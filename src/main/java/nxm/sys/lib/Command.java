package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.Commandable;
import nxm.sys.inc.IDable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.MidasReference;

/**
 * Base of every command (Intrinsic, Primitive, Macro, NPrimitive, Foreign).
 * <p>
 * A command is loaded by the Shell from a parsed command line (setArgs), checked in to a Midas
 * context (checkin) and then run. The run goes through the states of {@link Commandable}:
 * INIT(0), OPEN(1) while open() runs, PROCESS(2) while process() is called, CLOSE(3) while
 * close() runs and DONE(4) at the end. open() and process() return 9 (FINISH) or 10 (ABORT)
 * when the command is done, -1 (NOOP) when nothing was done in this step, and any other value
 * (normally 0) to go on.
 * <p>
 * Primitives, and macros started with /BG, register themselves in the registry of their context
 * while checked in, under their /ID= switch or, without one, under a free key built from the
 * command name (which then becomes their ID). A macro running a pipe stops it once only its static
 * entries are left in its registry.
 */
public class Command implements Commandable, IDable, MessageHandler, MidasReference, Runnable {

  /** The Midas context this command is checked in to. */
  public Midas M;
  /** The arguments of this command. */
  public Args MA;
  /** The arguments of this command (the same object as MA). */
  public Args args;
  /** The results of the context. */
  public Results MR;
  /** The terminal of the context. */
  public Terminal MT;
  /** The message queue of this command (the same object as queue), used to send messages. */
  public MessageQueue MQ;
  /**
   * The own message queue of this command, holding messages sent to it; an intrinsic has none of
   * its own and takes that of its macro, or of its context outside a macro (Intrinsic.getQueue).
   */
  public MessageQueue queue;
  /** The ID (/ID= switch, or the registry key of a registered primitive). */
  public String id = "";
  /** The command name, e.g. "SAY". */
  public String name = "";
  /** The option tree of the command, e.g. "SYS". */
  public String option = "";
  /** The support letter (I intrinsic, P primitive, M macro, O foreign). */
  public char support = ' ';
  /** The current state (see {@link Commandable}). */
  public volatile int state = NORMAL;
  /** Verbose output (/VERBOSE switch). */
  public boolean verbose;
  /** Seconds to sleep after a step in which nothing was done. */
  public double pollTime = 0.0125;
  /** True when the command was started while the pipe mode of its context was on. */
  public boolean isPiped;
  /** The thread that runs this command. */
  public Thread thread;

  /** The macro that runs the steps of this command in a pipe, if any (it gets its errors). */
  private Macro cmdProcEngine;
  /** The registry this command is registered in, and its key there. */
  private Registry regIn;
  private String regKey;
  /** A requested FINISH or ABORT, 0 for none. */
  private volatile int request;
  /** True once a state change was asked for (setState) and not yet taken up by a step. */
  private volatile boolean stateChanged;
  /** True once open() has run. */
  private boolean opened;
  /** True once the command line was verified in this run. */
  private boolean verified;
  /** Data files whose position tells how far the command got. */
  private List<DataFile> progressFeeds;

  public Command() {
    queue = new MessageQueue(this);
  }

  //   ============================ Setup ==============================

  /**
   * Sets the arguments: name, option and support come from the parsed line, the ID from the
   * /ID= switch and verbose from /VERBOSE.
   */
  public void setArgs(Args a) {
    MA = a;
    args = a;
    // Null arguments clear MA and args but keep the previous name, option, support and ID.
    if (a == null) return;
    if (a.name != null) name = a.name;
    if (a.option != null) option = a.option;
    support = a.support;
    // The ID is set again on every call, to "" without /ID=, so register() then picks a key.
    id = a.getU("/ID", "");
    verbose = a.getState("/VERBOSE", verbose);
  }

  /**
   * Checks the command in to a context: M, MR and MT refer to the given context from then on.
   * A primitive is registered in the registry of the context, and so is a macro started with /BG
   * (in the context it was started from, so it can be controlled and sent messages there).
   * @return 0
   */
  public int checkin(Midas m) {
    M = m;
    MR = m.results;
    MT = m.terminal;
    // An intrinsic takes over the queue of its macro or context; other commands keep their own
    // queue and point it at the new context.
    if (this instanceof Intrinsic) queue = ((Intrinsic) this).getQueue();
    else queue.M = m;
    MQ = queue;
    if (this instanceof Primitive || this instanceof NPrimitive) {
      // The pipe mode is read only at checkin; a later change of the context's pipe mode does not
      // change isPiped.
      isPiped = m.isPiped();
      register();
    } else if (this instanceof Macro && regIn == null && MA != null && MA.getState("/BG", false)) {
      register();
    }
    return 0;
  }

  /**
   * Checks the command out: it is removed from the registry it was registered in.
   */
  public void checkout() {
    unregister();
  }

  private void unregister() {
    // The entry is removed only while it still maps to this command; if another command has since
    // been put under the same key, that command stays registered.
    if (regIn != null && regKey != null && regIn.get(regKey) == this) {
      regIn.remove(regKey);
    }
    regIn = null;
    regKey = null;
  }

  private void register() {
    Registry r = M.registry;
    // If this command is already registered here under a key that still holds it, the key is kept,
    // so putInstance never hands out a second one.
    if (r == regIn && regKey != null && r.get(regKey) == this) return;
    unregister();
    if (id.length() > 0) {
      r.put(id, this);
      regKey = id;
    } else {
      // Without an ID, the free key from putInstance becomes the ID, which getID and toString then
      // show.
      regKey = r.putInstance(name.toUpperCase(), this);
      id = regKey;
    }
    regIn = r;
  }

  /**
   * Sets the thread that runs this command; a registered command is put again so the registry
   * knows it as the owner of that thread.
   */
  void setThread(Thread t) {
    thread = t;
    // The command is put again only while it still holds its key.
    if (regIn != null && regKey != null && regIn.get(regKey) == this) regIn.put(regKey, this);
  }

  /**
   * Lets a macro run the steps of this command on the given thread (used for the commands of a
   * pipe).
   */
  public void setCmdProcEngine(Macro engine, Thread t) {
    cmdProcEngine = engine;
    setThread(t);
  }

  //   ============================ Lifecycle ==============================

  /** Opens the command; by default there is nothing to open. */
  public int open() {
    return NORMAL;
  }

  /** One processing step; by default the command is done at once. */
  public int process() {
    return FINISH;
  }

  /** Closes the command; by default there is nothing to close. */
  public int close() {
    return NORMAL;
  }

  /**
   * Restarts the command: it is closed and opened again. open() sees the state RESTART(7)
   * while it runs, so it can keep the current parameters.
   * @return the value returned by open()
   */
  public int restart() {
    // close() runs with the state RESTART; the state is set again after it because close() may
    // change it.
    state = RESTART;
    if (opened) close();
    state = RESTART;
    // opened is set before open(), so a restart whose open() returns FINISH or ABORT is still
    // closed by closeNow.
    opened = true;
    int r = open();
    if (r == FINISH || r == ABORT) closeNow();
    else state = PROCESS;
    return r;
  }

  /**
   * Called once before the first step of a run: the state starts over, the thread is taken over
   * and the command line is verified when the context asks for it.
   */
  public void runEnter() {
    if (thread == null) thread = Thread.currentThread();
    state = NORMAL;
    request = 0;
    stateChanged = false;
    opened = false;
    // Reset here so that verify() runs again in every run.
    verified = false;
    if (M.verify != 0) verify();
    if (M.debug(64)) M.info("Run " + (MA != null ? MA.cmdline : name));
  }

  /**
   * Called once after the last step of a run: the command is DONE.
   */
  public void runExit() {
    state = DONE;
    // Once this is cleared, exceptions go to the macro of the context.
    cmdProcEngine = null;
    if (M.debug(64)) M.info("Done " + (MA != null ? MA.cmdline : name));
  }

  /**
   * Runs one step of the command, after handling the messages queued for it (a message whose
   * handling returns 9 or 10 finishes or aborts the command, see setState).
   * <ul>
   * <li>INIT: open() runs; a return of 9 or 10 closes the command at once.
   * <li>PROCESS: process() runs, unless a piped command waits for its pipe (pipe initialising or
   * paused); a return of 9 or 10 closes the command.
   * <li>RESTART: the command is restarted.
   * <li>STOP, PAUSE: nothing is done.
   * <li>START, RESUME: processing goes on.
   * <li>CLOSE, FINISH, ABORT (or a requested FINISH/ABORT, or a stopped pipe): the command is
   * closed and becomes DONE.
   * </ul>
   * An exception is passed to processException, closes the command and ends it (state EXIT).
   * @return 0 if something was done, -1 if not
   */
  public int runSingle() {
    int ret = -1;
    stateChanged = false;
    try {
      // Messages are taken only between open and the end; until open() has run, they stay queued.
      if (opened && state != DONE && state != EXIT) {
        for (Message m = queue.get(); m != null; m = queue.get()) {
          int r = processMessage(m);
          // setState records the request, so the switch below closes the command in this same
          // step.
          if (r == FINISH || r == ABORT) setState(r);
          ret = 0;
        }
      }
      // The state is read once, so a setState from another thread during this step cannot switch
      // the branch halfway.
      int s = state;
      if (s == DONE || s == EXIT) return -1;
      // A requested FINISH or ABORT, or a stopped pipe, wins over any state, so even a command in
      // STOP or PAUSE is closed at its next step.
      if (request != 0 || (isPiped && M.pipeMode == Midas.PSTOP)) s = FINISH;
      switch (s) {
        case NORMAL:
        case OPEN:
          state = OPEN;
          opened = true;
          int r = open();
          if (r == FINISH || r == ABORT) closeNow();
          else if (state == OPEN) state = PROCESS;
          ret = 0;
          break;
        case PROCESS:
          // A piped command waiting for its pipe leaves ret at -1, so run() sleeps pollTime
          // instead of spinning.
          if (isPiped && (M.pipeMode == Midas.PINIT || M.pipeMode == Midas.PPAUSE)) break;
          r = process();
          if (r == FINISH || r == ABORT) {
            closeNow();
            ret = 0;
          } else if (r != NOOP && r != SLEEP) {
            ret = 0;
          }
          break;
        case RESTART:
          restart();
          ret = 0;
          break;
        case START:
        case RESUME:
          state = opened ? PROCESS : NORMAL;
          ret = 0;
          break;
        case CLOSE:
        case FINISH:
        case ABORT:
          closeNow();
          ret = 0;
          break;
        default:
          // STOP, PAUSE and WAIT do nothing
          break;
      }
    } catch (Exception e) {
      processException(e);
      // a failed command closes what it opened (its pipes, its window), so their other ends go on;
      // the close of a half-done open may fail in turn, which tells nothing more
      try { closeNow(); } catch (Exception x) { }
      state = EXIT;
      // a step of a macro's pipe leaves the registry now (the macro skips ended commands)
      if (cmdProcEngine != null) checkout();
      ret = 0;
    }
    return ret;
  }

  private void closeNow() {
    state = CLOSE;
    if (opened) close();
    // Once close() has returned, opened is false, so a later closeNow does not close again.
    opened = false;
    state = DONE;
  }

  /**
   * Runs the command in the current thread until it is DONE (or ended by an exception), sleeping
   * pollTime after every step in which nothing was done. The command is checked out at the end.
   */
  public void run() {
    if (thread == null) thread = Thread.currentThread();
    runEnter();
    while (state != DONE && state != EXIT) {
      // pollTime is in seconds; the default of 0.0125 sleeps 12.5 ms.
      if (runSingle() < 0 && state != DONE && state != EXIT) Time.sleep(pollTime);
    }
    runExit();
    checkout();
  }

  /**
   * Reports an exception. Inside a macro (the macro running this command's steps, else the macro
   * of its context) the macro gets an ERROR message with the exception, so it can trap it;
   * otherwise the error is printed.
   */
  public void processException(Exception e) {
    Macro macro = (cmdProcEngine != null) ? cmdProcEngine : (M != null) ? M.macro : null;
    // A macro's own exception is never sent to itself; it is printed instead.
    if (macro != null && macro != this) {
      Message msg = new Message("ERROR", 0, e, macro, this);
      // On the macro's thread, the ERROR message is handled at once; from another thread, it is
      // queued for the macro to take up.
      if (macro.thisIsMe()) macro.processMessage(msg);
      else macro.queue.put(msg);
    } else if (M != null) {
      M.printStackTrace(name, e);
    } else {
      Shell.printStackTrace(name, e);
    }
  }

  //   ============================ State ==============================

  /**
   * Asks the command to change its state.
   * <ul>
   * <li>FINISH, ABORT: the command is closed at its next step (an intrinsic stops its loop).
   * <li>STOP, PAUSE: processing is paused.
   * <li>START, RESUME: a paused command goes on.
   * <li>RESTART and others: the state is set.
   * </ul>
   */
  public void setState(int newState) {
    stateChanged = true;
    switch (newState) {
      case FINISH:
      case ABORT:
        // The request is stored even after the end, while the state changes only for a command
        // that is still running.
        request = newState;
        if (state != DONE && state != EXIT) state = newState;
        break;
      case STOP:
      case PAUSE:
        // A command that is already in CLOSE, DONE or EXIT cannot be paused, so its close goes on.
        if (state != DONE && state != EXIT && state != CLOSE) state = newState;
        break;
      case START:
      case RESUME:
        // Only a paused command is resumed; one that was never opened goes back to NORMAL and
        // opens at its next step.
        if (state == STOP || state == PAUSE) state = opened ? PROCESS : NORMAL;
        break;
      default:
        state = newState;
        break;
    }
  }

  /**
   * Asks the command to change its state, given by name (any abbreviation of a name in
   * {@link Commandable#stateList}, ignoring case; RUN is taken as START).
   */
  public void setState(String stateName) {
    int s = stateOf(stateName);
    if (s == Integer.MIN_VALUE) throw new MidasException("Unknown command state: " + stateName);
    setState(s);
  }

  /** Returns the state value for a state name, or Integer.MIN_VALUE if there is none. */
  static int stateOf(String stateName) {
    if (stateName == null) return Integer.MIN_VALUE;
    String s = stateName.trim().toUpperCase();
    if (s.length() == 0) return Integer.MIN_VALUE;
    // RUN is checked before the list, so it is never read as an abbreviation of another name.
    if (s.equals("RUN")) return START;
    String[] names = stateList.split(",");
    for (int i = 0; i < names.length; i++) {
      // The first name in stateList that starts with the text wins, so an ambiguous abbreviation
      // picks the earliest one; getState undoes the same index mapping.
      if (names[i].toUpperCase().startsWith(s)) return i + 1 + stateListOffset;
    }
    return Integer.MIN_VALUE;
  }

  /**
   * Was a state change asked for (see setState) that the command has not taken up yet? A command
   * waiting for data checks this so it can stop waiting.
   */
  public boolean isStateChanged() {
    return stateChanged || (isPiped && M != null && M.pipeMode == Midas.PSTOP);
  }

  /** Returns the status of the command, by default the name of its state. */
  public String getStatus() {
    return getState();
  }

  /** Returns the name of the current state, e.g. "Process". */
  public String getState() {
    String[] names = stateList.split(",");
    int i = state - stateListOffset - 1;
    // A state outside stateList is shown as its number.
    return (i >= 0 && i < names.length) ? names[i] : Integer.toString(state);
  }

  /**
   * Has the command been told to stop (FINISH or ABORT requested, or its pipe stopped)?
   */
  public boolean getInterrupt() {
    return request != 0 || (isPiped && M != null && M.pipeMode == Midas.PSTOP);
  }

  /**
   * Is the command finishing, i.e. asked to finish or closing or done.
   */
  public boolean finishing() {
    int s = state;
    return request != 0 || s == CLOSE || s == DONE || s == FINISH || s == ABORT || s == EXIT;
  }

  /**
   * Verifies the command line when the verify flags of the context ask for it: Commands shows
   * the line, Beep beeps and Break waits for RETURN. Done once per run.
   */
  public void verify() {
    if (verified || M == null) return;
    verified = true;
    if (M.verify(1)) M.terminal.writeln("VERIFY: " + (MA != null ? MA.cmdline : name));
    if (M.verify(16)) Shell.beep();
    if (M.verify(32)) M.terminal.getInput("Press RETURN to run " + name + ": ", "");
  }

  /** Is the current thread the thread of this command (true while it has none). */
  public boolean thisIsMe() {
    Thread t = thread;
    // A command that has no thread yet counts as running on the current one.
    return t == null || t == Thread.currentThread();
  }

  /** Is verbose output on. */
  public boolean getVerbose() {
    return verbose;
  }

  /** Turns verbose output on or off. */
  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  /** Sets the seconds to sleep after a step in which nothing was done. */
  public void setPollTime(double seconds) {
    pollTime = seconds;
  }

  //   ============================ Messages ==============================

  /** The control states a message may ask for by name. */
  private static final String CONTROL_MESSAGES = ",START,STOP,RESTART,FINISH,ABORT,PAUSE,RESUME,";

  /**
   * Handles a message. The control states START, STOP, RESTART, FINISH, ABORT, PAUSE and RESUME
   * given as message name change the state (see setState) and NULL (sent to wait for the queue
   * to empty) is taken; other messages are not handled by default.
   * @return 0 if handled, -1 if not
   */
  public int processMessage(Message msg) {
    if (msg == null || msg.name == null) return -1;
    String n = msg.name.toUpperCase();
    if (n.equals("NULL")) return 0;
    // The commas around the name let only whole names match, so "STO" is not taken for STOP here,
    // unlike in setState(String).
    if (CONTROL_MESSAGES.indexOf("," + n + ",") < 0) return -1;
    setState(n);
    return 0;
  }

  /**
   * Handles a message built from name, info and data, with this command as its target.
   */
  public int processMessage(String msgName, int info, Object data) {
    return processMessage(new Message(msgName, info, data, this, null));
  }

  /**
   * Sends a message to the message handler of this command (the /MSGID= switch); it is dropped
   * when there is none.
   */
  protected void sendMessage(Message m) {
    MessageHandler mh = getMessageHandler();
    if (mh == null) return;
    // A message without a sender is marked as coming from this command.
    if (m.from == null) m.from = this;
    MQ.put(m, mh, m.from);
  }

  /**
   * Sends a message with the given name, info and data to the message handler of this command.
   */
  public void sendMessage(String msgName, int info, Object data) {
    sendMessage(new Message(msgName, info, data, null, this));
  }

  /**
   * Returns the handler for messages from this command, named by the /MSGID= switch and looked up
   * in the registry; null if none is named or found.
   */
  public MessageHandler getMessageHandler() {
    String msgId = getMsgID();
    if (msgId.length() == 0 || msgId.equals("<unknown>") || M == null) return null;
    return M.registry.getMessageHandler(msgId);
  }

  /** Returns the /MSGID= switch ("" if none, "&lt;unknown&gt;" without arguments). */
  public String getMsgID() {
    if (MA == null) return "<unknown>";
    return MA.getU("/MSGID", "");
  }

  //   ============================ Gets ==============================

  public String getID() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Args getArgs() {
    return MA;
  }

  public Midas getContext() {
    return M;
  }

  @Override
  public Midas getMidas() {
    return M;
  }

  /**
   * Adds a data file whose read position tells how far the command got (see getProgress).
   */
  public void addProgressFeed(DataFile df) {
    if (df == null) return;
    if (progressFeeds == null) progressFeeds = new ArrayList<DataFile>();
    progressFeeds.add(df);
  }

  /**
   * Returns the part (0 to 1) of its progress feeds the command has read, or -1 without feeds.
   */
  public double getProgress() {
    if (progressFeeds == null) return -1;
    double done = 0, total = 0;
    for (DataFile df : progressFeeds) {
      if (!df.isOpen) continue;
      double size = df.getSize();
      if (size <= 0) continue;
      // A position past the end counts as the full size, so the result never passes 1: feeds of
      // 100 and 300 bytes at positions 50 and 300 give 350/400 = 0.875.
      done += Math.min(size, df.seek());
      total += size;
    }
    // The result is -1 also when every feed is closed or empty.
    return (total > 0) ? done / total : -1;
  }

  @Override
  public String toString() {
    return "Command " + name + (id.length() > 0 ? " ID=" + id : "") + " State=" + getState();
  }
}
