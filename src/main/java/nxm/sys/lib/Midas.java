package nxm.sys.lib;

import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;

import nxm.sys.inc.IDable;
import nxm.sys.inc.MidasReference;

/**
Midas super-object base.
*/
public class Midas implements Cloneable, MidasReference
{
/**
 * A source listing shows 4 lines before and 2 after the failing line. Only the first 16 frames are
 * searched.
 */
private static final int CONTEXT_PRE = 4;
private static final int CONTEXT_POST = 2;
private static final int CODE_LIMIT = 16;
/**
 * JAVA_FILE matches a bare name such as "Midas.java". NXM_CLASS matches a four-part name such as
 * "nxm.sys.lib.Midas".
 */
private static final Pattern JAVA_FILE = Pattern.compile("[A-Za-z0-9_$]+[.]java");
private static final Pattern NXM_CLASS = Pattern.compile("nxm[.][^.]+[.][^.]+[.][^.]+");

public static final int INFO = 0;
public static final int WARNING = 1;
public static final int ERROR = 2;
public static final int DEPRECATE = 3;

/**
 * isPiped counts every mode except POFF and PSTOP as piped.
 */
public static final int POFF = 0;	// Piping OFF
public static final int PINIT = 1;	// Piping Initialized
public static final int PRUN = 2;	// Pipe(s) Running
public static final int PPAUSE = 3;	// Pipe(s) Paused
public static final int PWAIT = 4;	// Main thread waiting for pipe threads to finish
public static final int PSTOP = 5;	// Kill all threads

public Registry registry;		// Global registry
public Dictionary dictionary;
public Results	results;
public Table	pipes;
public MessageQueue queue;
public Macro macro;
public int pipeMode;
public Terminal	terminal;
public Logger logger;			// LOG Message Destination
public String msglog;			// Message Log
public BrowserIF browserIF;
public CoreIO	io;
public int	verify;
public int	debug;
public long	timer = 0;
public long	elapse = 0;
public int	status;
public double pause = 0.0125;		// Main loop pause

/** Parent midas (if cloned) */
public Midas parent;

/** Timestamp status */
private int timeStamp;

public String lastMessageString;

/** Constructor */
public Midas()
{
browserIF = new BrowserIF();
registry = new Registry();
dictionary = new Dictionary();
pipes = new Table();
results = new Results(this);
io = new CoreIO(this);
queue = new MessageQueue(this, null);
terminal = new Terminal(this);
verify = 0;
debug = 0;
status = -1;
pipeMode = POFF;
timeStamp = 0;
}

//   ============================ CloneOf =============================
public Midas cloneOf()
{
// This is a shallow copy. The clone shares dictionary, pipes, results, terminal, browserIF, macro
// and msglog with this object. It gets its own io, queue and registry and starts with no logger.
try {
    Midas M = (Midas)clone();
    M.io = new CoreIO(M);
    M.queue = new MessageQueue(M, null);
    M.registry = new Registry();
    M.pause = pause;
    M.parent = this;
    M.logger = null;
    M.lastMessageString = null;
    return M;
    }
catch (CloneNotSupportedException e)
    {
    info("Clone not supported");
    // If cloning fails, the caller gets this same object and nothing is separated.
    return this;
    }
}


//   ============================ Detach ==============================
public void detach()
{
// Clears piping, macro and message log, which a clone otherwise shares with its parent.
pipeMode = POFF;
macro = null;
msglog = null;
}

//   =============================  Message  ===============================

/**
 * This method will e handled by terminal instead of messaging system
 * This type method is useful to avoid messages being processed by pipes system
 */
public void type(CharSequence msg)
{
 terminal.writeln(msg);
}

/**
Deprecation messages.
@param	msg		Message.
*/
public void deprecate(CharSequence msg)
{
	// 0x200 is the Deprecate bit, between Trace (256) and SuperTrace (1024) in the debug list.
	// Deprecations are therefore silent unless that bit is set.
	if(debug(0x200) )
		message(msg, DEPRECATE);
}


/**
Information messages.
@param	msg		Message.
*/
public void info(CharSequence msg)
{
message(msg, INFO);
}

public void info(Throwable t)
{
info(t.toString());
}

/**
Warning messages.
@param	msg		Message.
*/
public void warning(CharSequence msg)
{
message(msg, WARNING);
}

public void warning(Throwable t)
{
   warning(t.toString());
}

/**
Fatal error. This method does not return.
@param	msg		Message.
*/
public void error(String m)
{
// Never returns; always throws MidasException.
throwMidasException(m, null);
}

public void error(Throwable e)
{
throwMidasException(e.getMessage(), e);
   
}

public void error(CharSequence m, Throwable e)
{
   String msg =  null;
   if(null != m){
      msg = m.toString();
   }
	 
throwMidasException(msg, e);
}

/**
 * Throw a MidasException with the given message.
 * @param msg
 */
public void except(String msg)
{
throwMidasException(msg, null);
}

/**
 * Wrap the given Throwable in a MidasException and throw it.
 * @param t
 */
public void except(Throwable t)
{
throwMidasException(t.getMessage(), t);
}


private void throwMidasException(String m, Throwable e)
{
MidasException t = new MidasException(m, e);

// Remove clutter from the stack trace
StackTraceElement[] a = t.getStackTrace();
// Drops the frames of this method and of the public error/except wrapper, so the trace starts at
// the caller. Another call level in between would need a larger cut.
if( a.length > 2)
  {
  StackTraceElement[] s = new StackTraceElement[a.length - 2];
  System.arraycopy(a, 2, s, 0, s.length);
  t.setStackTrace(s);
  }
  
throw t;
}

/**
Send a message.
@param	msg		Message.
@param	type		Message type.
*/
public void message(CharSequence msg, int type)
{
message(msg, type, registry.getThreadOwner());
}

public void message(CharSequence msg, int type, Object owner)
{
String msgType;
switch(type)
  {
  case INFO:	msgType = "INFO"; break;
  case WARNING:	msgType = "WARN"; break;
  case ERROR:	msgType = "ERROR"; break;
  case DEPRECATE:	msgType = "DEPRECATE"; break;
  default:	msgType = "TEXT"; break;
  }
// The line format is "TYPE: text [id]", with a timestamp prefix when timeStamp > 0. Unknown types
// print as TEXT.
lastMessageString = msgType + ": " + msg;
String ids = null;
if(owner == null) ids = null;
else if(owner instanceof IDable)
  {
  ids = ((IDable)owner).getID();
  // A Command with an empty ID is shown by its command name instead.
  if(ids.length() == 0 && owner instanceof Command) ids = ((Command)owner).name;
  }
else
  {
  ids = owner.toString();
  // Other owners are shown by their toString, cut to 20 characters.
  if(ids.length() > 20) ids = ids.substring(0, 20);
  }
if(ids != null) lastMessageString += " [" + ids + "]";
if(timeStamp > 0)
  {
  String ts = Time.toString(Time.current(), timeStamp);
  lastMessageString = ts + " " + lastMessageString;
  }
// A logger replaces terminal output. The LOG queue entry is sent in addition whenever msglog is
// set.
if(logger != null) logger.processMessage(msgType, msg, ids);
else terminal.writeln(lastMessageString);
if(msglog != null) queue.put("LOG", type, msg, msglog, owner);
}
   

//   =============================  Debug  ===============================
public String getDebug()
{
// Each name's position sets its bit: IO 1, Macro 2, and so on up to SuperTrace 1024. setDebug
// repeats the list, and debug(0x200), debug(256) and debug(1024) depend on this order.
return Parser.mask2s("IO,Macro,Pipes,Graphics,Results,Primitive,Shell,Args,Trace,Deprecate,SuperTrace", debug);
}

public void setDebug(String m)
{
debug = Parser.mask("IO,Macro,Pipes,Graphics,Results,Primitive,Shell,Args,Trace,Deprecate,SuperTrace", m, debug);
}

public void setDebug(int mask)
{
debug = mask;
}

public boolean debug(int mask)
{
return (mask & debug) != 0;
}

//   =============================  Verify  ===============================
public String getVerify()
{
return Parser.mask2s("Commands,Switches,Qualifiers,Controls,Beep,Break", verify);
}

public void setVerify(String m)
{
verify = Parser.mask("Commands,Switches,Qualifiers,Controls,Beep,Break", m, verify);
}

public boolean verify(int mask)
{
return (mask & verify) != 0;
}

//   ===============================  Pipes  =============================
public boolean isPiped()
{
return pipeMode != POFF && pipeMode != PSTOP;
}

/**
Pause loop.
*/
public void pause()
{
Time.sleep(pause);
}

//   =============================  Gets ===============================
/**
Get global dictionary.
@return		Dictionary;
*/
public Dictionary getDictionary()
{
return dictionary;
}

/**
Get terminal.
@return		<code>Terminal</code>.
*/
public Terminal getTerminal()
{
return terminal;
}

/**
Get Midas parent. Not necessarily owner!
@return		Parent Midas.
*/
public Midas getParent()
{
return parent;
}

/**
Get server of the parent of the registered shell.
@return		Server string or <code>null</code>.
*/
public String getServer()
{
// Look for shell
Shell shell = (Shell)registry.get("SHELL");
return shell == null || shell.parent == null ? null : shell.parent.getServer();
}


/**
Get pipes object.
@return		Table of current pipes.
*/
public Table getPipes()
{
return pipes;
}

/**
Get Results object.
@return		Table of results.
*/
public Table getResults()
{
return results;
}

/**
Get Registry object.
@return		Registry of current process.
*/
public Registry getRegistry()
{
return registry;
}

/**
Get macro object.
@return		Macro or <code>null</code>.
*/
public Macro getMacro()
{
return macro;
}

/**
	Print stack trace.
	@param	t		<code>Throwable</code>.
*/
public final void printStackTrace(Throwable t)
{
   printStackTrace(null, t, false);
}

/**
	Print stack trace.
	@param	t			<code>Throwable</code>.
	@param	verboseDebug	<code>true</code> if debug messages would like the stacktrace. NOTE: &lt;throwable&gt;.printstacktrace(&lt;verboseDebug&gt;) will manually cause DEBUG_TRACE to be ignored.
*/
public final void printStackTrace(Throwable t, boolean verboseDebug)
{
   printStackTrace(null,t,verboseDebug);
}

/**
	Print stack trace.
	@param	tMsg		If <code>null</code> or empty, the stacktrace message will be kicked out.
	@param	t			<code>Throwable</code>.
*/
public final void printStackTrace(CharSequence tMsg, Throwable t)
{
   printStackTrace(tMsg, t, false);
}

/**
	Print stack trace.
	@param	tMsg		If <code>null</code> or empty, the stacktrace message will be kicked out.
	@param	t			<code>Throwable</code>.
	@param	verboseDebug	<code>true</code> if debug messages would like the stacktrace. NOTE: &lt;throwable&gt;.printstacktrace(&lt;verboseDebug&gt;) will manually cause DEBUG_TRACE to be ignored.
*/
public final void printStackTrace(CharSequence tMsg, Throwable t, boolean verboseDebug) {
	printStackTrace(tMsg, t, verboseDebug, ERROR);
}

/**
	Print stack trace.
	@param	tMsg		If <code>null</code> or empty, the stacktrace message will be kicked out.
	@param	t			<code>Throwable</code>.
	@param	verboseDebug	<code>true</code> if debug messages would like the stacktrace. NOTE: &lt;throwable&gt;.printstacktrace(&lt;verboseDebug&gt;) will manually cause DEBUG_TRACE to be ignored.
	@param	msgType		Type of message (uses Midas message types).
*/
public final void printStackTrace(CharSequence tMsg, Throwable t, boolean verboseDebug, int msgType) {
	// At least one of tMsg and t is required.
	if ((tMsg == null) && (t == null)) {
		throw new IllegalArgumentException("Provided msg AND error/exception cannot BOTH be null.");
	}

	// 256 = Trace, 1024 = SuperTrace debug flags
	final boolean showStack = (debug(256) || verboseDebug);
	// Source is listed only with SuperTrace, and only when the stack is shown at all.
	final boolean showSource = showStack && debug(1024);
	int idx;

	final StringBuilder sb = new StringBuilder(256);

	if (tMsg != null) {
		if (tMsg.length() > 0) {
			sb.append(tMsg);
		}
	}
	if (t != null) {
		final String delimiter = ": ";
		// With no tMsg, the line starts with ": ".
		sb.append(delimiter);
		// The details of a MidasException appear only when the stack is shown.
		final String details = (showStack && (t instanceof MidasException) ? ((MidasException) t).getDetails() :  null);
		if (!(t instanceof MidasException)) {
			sb.append(Util.getClassName(t)).append(delimiter);
		}
		sb.append(t.getMessage());
		if (details != null) {
			if (details.length() > 0) {
				sb.append(" (").append(details).append(')');
			}
		}
		if (t.getCause() != null) {
			sb.append(" Cause=" + t.getCause());
		}
	}

	message(sb, msgType);

	if (showStack) {
		boolean doneSource;
		while (t != null) {
			final StackTraceElement[] ste = t.getStackTrace();

			doneSource = false;
			// For each throwable, source is searched only in the first CODE_LIMIT frames, and only
			// until printSourceCodeFor returns true.
			for (idx = 0; idx < ste.length; idx++) {
				if (!showSource) {
					type("        at " + ste[idx]);
				} else if (!doneSource && (idx < Midas.CODE_LIMIT)) {
					type("======== " + ste[idx]);
					doneSource = printSourceCodeFor(idx, ste[idx]);
				} else {
					type("======== " + ste[idx]);
				}
			}

			// Show stack trace for original cause(s) as well.
			t = t.getCause();
			// Each cause in the chain gets its own header and frames.
			if (t != null) {
				type("    Caused by " + t);
			}
		}
	}
}

/**
 * Returns true to end the source search for this throwable and false to try later frames. Below
 * the top frame, Command frames and their direct subclasses end it without a listing. KeyObject
 * frames are passed over. Any exception also ends it. A printed listing returns false, so later
 * frames may be listed too.
 */
private final boolean printSourceCodeFor(final int stackIndex, final StackTraceElement s) {
	try {
		final String className = s.getClassName();
		final String fName = s.getFileName();
		final int flineno = s.getLineNumber();
		final int tlineno = flineno - Midas.CONTEXT_PRE;
		final int dlineno = flineno + Midas.CONTEXT_POST;
		final Class cls = Class.forName(className);
		final Class scls = cls.getSuperclass();

		if (stackIndex > 0) {
			// Do NOT show source for Command (simply clutter).
			if (cls == Command.class) {
				return true;
			}
			// Do NOT show source for SUBCommands (simply clutter).
			if (scls == Command.class) {
				return true;
			}
			// Do NOT show source for KeyObjects (simply clutter).
			if (cls == KeyObject.class) {
				return false;
			}
		}

		// Just get the .java filename from the nxm.

		TextFile tfile = null;

		// Only nxm classes with a line number and a plain .java file name are looked up.
		if ((flineno > 0) && Midas.JAVA_FILE.matcher(fName).matches() && Midas.NXM_CLASS.matcher(className).matches()) {

			final String fPath;
			int dIdx = className.lastIndexOf('.');

			// Example: class nxm.sys.lib.Midas with file Midas.java gives
			// "nxm.sys.lib.Midas.java".
			fPath = className.substring(0, dIdx);

			tfile = new TextFile(this, new FileName(fPath + "." + fName, true));
		}

		if (tfile == null) {
			return false;
		} else if (!tfile.open(32)) {
			return false;
		}

		String line;
		// Reading stops after the last context line. Example: a failure at line 100 prints lines
		// 96 to 102, with 100 marked "-->".
		for (int i = 1; i <= dlineno; i++) {
			line = tfile.read();
			if (line == null) {
				break;
			} else {
				if (i == flineno) {
					type("--> " + i + ":" + line);
				} else if (i >= tlineno && i <= dlineno) {
					type("    " + i + ":" + line);
				}
			}
		}

		tfile.close();
	} catch (Exception e) {
		return true;
	}

	return false;
}

@Override
public Midas getMidas() {
	return this;
}


  //   =========================== Nested Classes ========================

private static final int LOG_ERROR = Level.SEVERE.intValue();
private static final int LOG_WARNING = Level.WARNING.intValue();
private static final int LOG_INFO = Level.INFO.intValue();


public Handler createLogHandler()
{
   return new LogHandler();
}

private class LogHandler extends Handler
{
   private boolean closed;
   
   public LogHandler()
   {
      closed = false;
      setFormatter(new Formatter()
      {
         @Override
         public String format(final LogRecord record)
         {
            // Milliseconds are cut to whole seconds before the fixed offset is added for
            // Time.toString.
            final String logDate = Time.toString(record.getMillis() / 1000L + 631152000L);
            String tgroup = record.getLoggerName() == null ? "Anonymous Logger" : record.getLoggerName();
            final String msg = tgroup + ": " + formatMessage(record) + " [" + logDate + "] ";
            return msg;
         }
      }) ;
   }
   
   @Override
   public synchronized void close()
   {
      // close is idempotent. A closed handler drops all later records.
      if (closed) return;
      flush();
      closed = true;
   }
   
   @Override
   public synchronized void flush()
   {
      // Nothing is buffered, since publish writes each record at once.
      if (closed) return;
   }
   
   @Override
   public boolean isLoggable(final LogRecord record)
   {
      if (closed) return false;
      return super.isLoggable(record);
   }
   
   @Override
   public synchronized void publish(final LogRecord record)
   {
      if (closed) return;
      if (!isLoggable(record)) return;
      final int level = record.getLevel().intValue();
      String message = null;
      try
      {
         message = getFormatter().format(record);
      }
      catch (Exception e)
      {
         reportError(null, e, ErrorManager.FORMAT_FAILURE);
         return;
      }
      // SEVERE maps to ERROR, WARNING to WARNING, and every lower level, including CONFIG and
      // FINE, to INFO. A null owner means no ID suffix. The ERROR type only prints; it does not
      // throw.
      if (level >= LOG_ERROR) Midas.this.message(message, Midas.ERROR, null);
      else if (level >= LOG_WARNING) Midas.this.message(message, Midas.WARNING, null);
      else if (level >= LOG_INFO) Midas.this.message(message, Midas.INFO, null);
      else Midas.this.message(message, Midas.INFO, null);
   }
}

}
