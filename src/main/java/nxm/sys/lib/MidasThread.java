/*
 * A Thread that runs a wrapped Runnable and picks a name for it: the given name, a command's name
 * and id, or a numbered default.
 */
package nxm.sys.lib;

import java.util.concurrent.atomic.AtomicInteger;

/**
	Midas-savvy thread.
*/
public class MidasThread extends Thread implements Runnable
{
private static final AtomicInteger threadCounter = new AtomicInteger();

public static int nextThreadNum()
{
    // The counter is shared by all instances and starts the numbering at 1; it is atomic, so
    // concurrent constructors get distinct numbers.
    return threadCounter.incrementAndGet();
}

private Midas M;
private Runnable obj;

public MidasThread(final Midas m, final Runnable runnable)
{
this(m, runnable, null);
}

public MidasThread(final Midas m, final Runnable runnable, final String name)
{
super(name != null ? name : "MidasThread-" + nextThreadNum());
obj = runnable;
M = m;
}

public MidasThread(final Midas m, final Command command)
{
// Example: command "PLOT" with id "A" gives "PLOT-A", and an empty id gives "PLOT". A null command
// falls back to a numbered name.
this(m, command, command == null ? null : command.name + (command.id.length() > 0 ? "-" + command.id : ""));
}

/**
Run the wrapped runnable.
*/
@Override
public void run()
{
if(M == null || M.browserIF == null) {}
obj.run();
}
}
