package nxm.sys.lib;

import nxm.sys.inc.Constants;

public class Intrinsic extends Command implements Constants {
  public int nextIndex;
  public Command messageHandler;
  
	/** Returns the message queue for this command, that of the enclosing
	 * macro if there is one, and records which command handles messages. */
	protected MessageQueue getQueue() { 
	  // Without an enclosing macro the command uses its own context queue and handles its own
	  // messages.
	  if (M.macro==null) {
	    messageHandler=this;
	    return M.queue;
	  }
	  messageHandler=M.macro;
	  return M.macro.queue;
	}
  
	/** The main processing step, finishes immediately by default */
	public int process() { 
	  return 9; 
	}

	/** Implementation of the intrinsic behavior and runtime evaluation */
	public void run() {
		runEnter();
		// Main processing is between setup and cleanup steps.
		if(getInterrupt()==false) try {
			int action;
			state=1;
			action=open();
			// Main processing loop, terminates on interrupt or a status of 9 or 10
			while (getInterrupt()==false && action!=9 && action!=10) {
				state=2;
				action=process();
				// -1: nothing done, wait a poll interval
				if(action==-1) {
					// -1 means no work was done, so the loop sleeps for the poll interval before
					// trying again.
					Time.sleep(pollTime);
					continue;
				}
				// 8: pause briefly before the next step
				if(action==8) Time.sleep(0.1);
			}
			state=3; close();
		} catch(Exception e) { processException(e); }
		runExit();
		// Only a command running outside a macro checks itself out.
		if(M.macro==null) checkout();
	}
}
