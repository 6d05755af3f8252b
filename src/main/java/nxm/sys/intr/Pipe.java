/*
 * Implements the PIPE command, which moves the pipe mode through init, run, pause, wait, stop and
 * off. setPipeMode keeps M.pipeMode and the running macro's mode in step. OFF waits for commands
 * to end, clears idle registry entries, allows about two seconds for the registry to shrink to its
 * MAIN entry, and removes pipe objects unless there is no macro or the macro reports itself
 * shared.
 */
package nxm.sys.intr;

import nxm.sys.lib.Command;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

public class Pipe extends Intrinsic
{
  String func;
  String controls;

//-----------------
public int process()
//-----------------
{
func=MA.getU("FUNC");

// pipe modes: 0=off, 1=init, 2=run, 3=pause, 4=wait, 5=stop
if (func.equals("INIT") || func.equals("ON")) {
	setPipeMode(1);
	// /PANEL also starts a PANEL command with message id MAIN, the /SETUP value and, if given,
	// /CONTROLS.
	if (MA.find("/PANEL")) {
		String cmd = "/MSGID=MAIN/SETUP="+MA.getS("/SETUP");
		if (MA.find("/CONTROLS")) {
		   cmd += "/CONTROLS="+MA.getS("/CONTROLS");
		}
		Shell.runCommand(M, "PANEL"+cmd);
	}
}
else if (func.equals("RUN")) 
	{ 
	setPipeMode(2);
	}
else if (func.equals("PAUSE"))
	{
	  setPipeMode(3);
	}
else if (func.equals("WAIT")) 
	{
		setPipeMode(4);
	}
else if (func.equals("WAITFOR"))
	{
	setPipeMode(4);
	// The second argument names a registered command that the macro will wait for.
	String waitFor = MA.getU(2);

	if (M.macro==null)
	  M.warning("No macro running");
	else if (M.registry.get(waitFor)==null)
	  M.warning("WaitFor command " + waitFor + " not found in registry");
	else
	  M.macro.waitFor = waitFor;
	}
else if (func.equals("STOP")) 
  {  
  setPipeMode(5);
  }
else if (func.equals("OFF")) 
	{ 
	Table r = M.registry.table;
	int i;
	Table.Iterator iter;
	    
	if (M.macro==null) {
	  // a STOP given just before stays, the commands' threads may not have seen it yet
	  if (M.pipeMode!=5) setPipeMode(4);
      // Outside a macro this blocks, polling every 0.1 s, until only one registry entry is left.
      while (r.size()>1) {
		Time.sleep(.1);
	  }
    } else {
      // During init or run, OFF first switches to wait and steps the macro's next index back, so
      // this same OFF runs again later.
      if (M.pipeMode==1 || M.pipeMode==2) {
	      setPipeMode(4);
          M.macro.nextIndex--;
		  return 9;
      }
	}
	
	setPipeMode(0);
	M.status = -3;
	
	if (M.macro!=null && M.macro.getRegistry()!= null) {
		r=M.macro.getRegistry();
	    iter = r.iterator();
		while (iter.getNext()) {
	        if (iter.value instanceof Command) {
	          // Commands with a non-zero state are kept; every other entry is removed.
	          if (((Command)iter.value).state != 0)  {
	            continue;
			  }
		    }
			r.remove(iter.key);
		}
	}
	
	if (r != null) {
		// Gives the registry up to 20 polls of 0.1 s, about two seconds, to shrink to one entry
		// before the timeouts are reported.
		for (i=0; i<20; i++) {
		    if (r.size() <= 1) {
		 	   break;
		    }
			Time.sleep(.1);
	    }
   }
    
	if (r.size()>1)  {
        iter = r.iterator();
	    while (iter.getNext()) {
		   if (!iter.key.equals("MAIN")) {
			   M.warning("Timeout closing " + iter.value);
		   }
		}
	}

	if (M.macro == null || M.macro.isShared(1)) {
   	} else {
		removePipes();
	}    
	
	M.status = 0;
}
else 
	{
	M.error("Unsupported pipe function: " + func);
	}
return 9;
}

/**
 * Removes from M.pipes only the values that are nxm.sys.lib.Pipe objects, working from a key array
 * taken before any removal.
 */
private void removePipes() {
    String[] pipeNames = M.pipes.getKeys();
	for (int i=0; i<pipeNames.length; i++) {
	    if (M.pipes.get(pipeNames[i]) instanceof nxm.sys.lib.Pipe) {
   	        M.pipes.remove( pipeNames[i] );					    		
	    }
	}
}

private void setPipeMode(int mode) {
  if (M.macro!=null)
    M.macro.setPipeMode(mode);

  M.pipeMode = mode;
}

}
