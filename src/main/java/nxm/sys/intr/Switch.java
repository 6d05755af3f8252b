/*
 * Reads, collects, sets or deletes command switches, as chosen by FUNC. GET stores one switch
 * value in the results under the key named by VALUE. GETALL builds a table of every switch. SET
 * writes a value into the macro's first line table. DEL stores the old value, then removes the
 * switch from the arguments and from the macro's first two line tables. getSwitchValue applies /CS
 * and the DEF/SDEF defaults to each lookup.
 */
package nxm.sys.intr;

import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Intrinsic;

public class Switch extends Intrinsic
{
	public int process()
	{
		String func = MA.getU("FUNC");
		String name = MA.getU("NAME");
		String value = MA.getU("VALUE");
		Object def = (MA.find("DEF")) ? MA.getO("DEF") : null;
		Object sdef = (MA.find("SDEF")) ? MA.getO("SDEF") : null;
		
		// Switches are kept with a leading slash, so NAME=FOO looks up /FOO.
		String switchName = '/'+name;
		// The default passed here is !verbose, so an absent /QUIET leaves verbose unchanged.
		verbose = !MA.getZ("/QUIET",!verbose);
		
		if (func.equals("GET"))
		{ 
			// Save switch value to designated key
			MR.put(value, getSwitchValue(switchName, def, sdef));
		} 
		else if (func.equals("GETALL")) 
		{
			nxm.sys.lib.Table tab = Convert.o2t(value, this);
			if (tab == null) tab = new nxm.sys.lib.Table();
			// Get all switches from argument table
			String[] names = MA.getAllSwitchNames();
			// substring(1) drops the slash, so /FOO becomes table key FOO; if VALUE converts to a
			// table, that table is extended.
			for (String s : names) tab.put(s.substring(1), getSwitchValue(s, def, sdef));
			MR.put(value, tab);
		}
		else if (func.equals("SET")) 
		{ 
			// Set a /Switch to a value on the first line of switch table
			if (value != null && M.macro != null) {
				if (M.macro.lines != null && M.macro.lines[0] != null) {
					M.macro.lines[0].put(switchName, value);
				}
			}
		} 
		else if (func.equals("DEL")) 
		{ 
			// Remove the switch
			Object o = getSwitchValue(switchName, def, sdef);
			MR.put(value, o);
			if (MA.find(switchName)) {
				if (verbose && MT != null) {
					MT.writeln("Removing "+name+" from Args table");
				}
				MA.remove(switchName);
			}
			
			if (M.macro != null && M.macro.lines != null) {
				if (M.macro.lines[0] != null && M.macro.lines[0].find(switchName)) {
					if (verbose && MT != null) {
						MT.writeln("INFO: Removing "+switchName+" from parent macro line switches");
					}
					M.macro.lines[0].remove(switchName);
				}
				
				if (M.macro.lines[1] != null && M.macro.lines[1].find(switchName)) {
					if (verbose && MT != null) {
						MT.writeln("INFO: Removing "+switchName+" from macro line switches");
					}
					M.macro.lines[1].remove(switchName);
				}
			}
		} 
		else {
			M.warning("Switch func "+func+" not implemented yet");
		}
		
		return 9;
	}
	
	private Object getSwitchValue(String switchName, Object def, Object sdef) 
	{
		boolean cs = MA.getNoState("/CS", true);
		Object o = MA.getO(switchName, null, cs);
		if (o == null)                   return def;
		// A switch given without a value returns the state marker, which SDEF replaces first and
		// DEF second; if neither is set, the marker itself comes back.
		if (o == Args.STATE_SWITCH_VAL) {
			if          (sdef != null)   return sdef;
			if (def != null)             return def;
		}
		return o;
	}
}
