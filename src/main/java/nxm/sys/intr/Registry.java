/*
 * Runs the registry operation chosen by FUNC: SHOW lists registry results, the state functions
 * drive a registered command and may wait for it, WAIT polls until a command leaves states 0 and
 * 1, and COPY stores a registry entry under a second name.
 */
package nxm.sys.intr;

import nxm.sys.lib.Command;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Macro;
import nxm.sys.lib.Time;

public class Registry extends Intrinsic
{
	String func, p1, p2;
	boolean all;

	public int process()
	{
		func = MA.getU("FUNC");
		p1 = MA.getU("P1");
		p2 = MA.getU("P2");
		all = MA.getState("/ALL");
		if (func.equals("SHOW")) {
			// An empty P1 lists the whole REG table; a Macro entry instead has its own registry
			// listed in full, with /ALL ignored.
			if (p1.length() == 0)
				Results.listSingleResult(M, M.results, "REG", 0, all);
			else {
				Object o = M.results.get("REG." + p1);
				if (o == null)
					M.warning("REGISTRY: " + p1 + " not found.");
				else if (o instanceof Macro) {
					Results.listMultipleResult(M, ((Macro)o).getRegistry(), "*", 0, true);
				} else
					Results.listSingleResult(M, M.results, "REG." + p1, 0, all);
			}
		}

		else if (func.equals("SET")) {
            M.warning(func + " function: not yet CODED");
		}

		else if (func.equals("GET")) {
			 M.warning(func + " function: not yet CODED");
		}


		else if (func.equals("START") || func.equals("STOP") || func.equals("RUN") ||
					func.equals("PAUSE") || func.equals("FINISH") ||func.equals("ABORT")) {
			Command command = M.registry.getCommand(p1, 0);
			if (command == null)
				M.error("Command " + p1 + " not found in registry");

			// Send command to desired state
			command.setState(func);

			// The timeout applies to how long the command takes to reach the requested state
			double timeout = MA.getD("/TIMEOUT", MA.getD("P2", 5d));
			
			// Only FINISH/ABORT and START/RUN poll, while STOP and PAUSE return right after
			// setState; each poll sleeps 0.1 and subtracts 0.1, so the default of 5 allows about
			// 50 polls for the state to reach 4, or 2 below.
			if (func.equals("FINISH") || func.equals("ABORT")) {
		        while (timeout >= 0 && command.state != 4) {
		        	Time.sleep(0.100);
		            timeout -= 0.100;
		        }
		    }
			if (func.equals("START") || func.equals("RUN")) {
		        while (timeout >= 0 && command.state != 2) {
		        	Time.sleep(0.100);
		            timeout -= 0.100;
		        }
			}
			
			// The timeout drops below zero only once polling has used it all up.
			if (timeout < 0)
				M.warning("Command " + p1 + " to " + func + " timed out");
		}

		else if (func.equals("WAIT")) {
			Command command = M.registry.getCommand(p1, 0);
			if (command == null)
				M.error("Command " + p1 + " not found in registry");

			double timeout = MA.getD("/TIMEOUT", MA.getD("P2", 5d));
			while (timeout >= 0 && (command.state == 0 || command.state == 1)) {
				Time.sleep(0.100);
				timeout -= 0.100;
			}
			if (timeout < 0)
				M.warning("Command " + p1 + " to " + func + " timed out");
		}

		else if (func.startsWith("COPY")) {
			// A missing source reports an error; P2 is read uppercased like P1, so the copy is
			// stored under the uppercase name.
			Object o = M.registry.get(p1);
			if (o == null)
				M.error("Object not in registry");
			else
				M.registry.put(p2, o);
		}

		else 
			M.warning("Unsupported function: " + func);
		
		return 9;
	}
}
