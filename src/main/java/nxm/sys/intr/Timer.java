package nxm.sys.intr;

import nxm.sys.lib.Data;
import nxm.sys.lib.Intrinsic;

public class Timer extends Intrinsic
{
	String func, label;
	
	public int process()
	{
		func = MA.getU("FUNC");
		label = MA.getU("LABEL");
		
		// TIMER ON - Start timing
		if (func.equals("ON")) 
		{
			// ON and OFF control M.timer; SET and ELAPSED use the separate M.elapse.
			M.timer = System.currentTimeMillis();
		}

		// TIMER OFF - Stop and reset timing
		else if (func.equals("OFF")) 
		{
			M.timer = 0;
		}

		// TIMER SET - Start elapsed timer
		else if (func.equals("SET")) 
		{
			M.elapse = System.currentTimeMillis();
		}

		// TIMER ELAPSED - Read elapsed time and store it under the label or write to terminal
		else if (func.startsWith("ELAPSE")) 
		{
			// Milliseconds to seconds: 2500 ms gives 2.5. With no SET first, M.elapse may still be
			// its initial value.
			double seconds = 	0.001 * (System.currentTimeMillis() - M.elapse);
			// An empty LABEL prints the time to the terminal instead of saving it.
			if (label.length() > 0) {
				M.results.put(label, new Data(seconds));
			} else {
				M.terminal.writeln("Elapsed time = "+seconds+" seconds");
			}
		}

		else 
		{   
			M.warning("Bad argument to timer: "+func);
		}
		return 9;
	}
}
