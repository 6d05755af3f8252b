package nxm.sys.intr;

import java.lang.reflect.Method;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;

/**
 * <p>
 * Debug command: sets, saves, loads and displays the debug mode.
 * </p>
 *
 * @see nxm.sys.inc.Debug
 */

public class Debug extends Intrinsic implements nxm.sys.inc.Debug
{


	/**
	 * Set, save, load or display the debug mode
	 */
	public int open()
	{
		String rslt="OLDDEBUGMODE";
		int len;
		// A length of zero or more means the switch was given; an empty value falls back to
		// OLDDEBUGMODE.
		if ((len = MA.getLength("/SAVE"))>=0)
		{
			if  (len > 0) rslt= MA.getU("/SAVE");
			MR.put(rslt,M.getDebug());
			if (verbose) M.info("Saved DEBUG mode to '"	+rslt+"'");
			return 9;
		}

		if ((len = MA.getLength("/LOAD"))>=0)
		{
			if  ( len > 0) rslt= MA.getU("/LOAD");
			M.setDebug(MR.getS(rslt));
			// A loaded mode is also copied to the shared context and to ENV.DEBUG, the same as a
			// state change.
			saveGlobalDebugSettings(M.debug);
			if(verbose) { 
			M.info("Loaded DEBUG mode from '"+rslt+"'");
			displayCurrentSettings();
			}
			
			return 9;
		}
		
		if (!MA.find("STATE"))
		{
			displayCurrentSettings();
			return 9;
		}
		
		boolean state = MA.getZ("STATE");
		String func = MA.getS("FUNC");


		// A FUNC with a dot is taken as a class name, whose static setDebug is called instead of
		// changing the mode flags.
		if (func.indexOf(".") > -1)
		{
			M.info("Turning on debug for "+MA.getQ("FUNC"));
			setStaticDebug(MA.getQ("FUNC"),state);
			return 9;
		} 
		
		if (state)
			M.setDebug("+" + func);
		else 
			M.setDebug("-" + func);

		// Global Debug Settings remember whats always enabled!
		saveGlobalDebugSettings(M.debug);

		if (verbose) displayCurrentSettings();

		return 0;
	}

	private final void saveGlobalDebugSettings(int flag)
	{
		Shell.getSharedMidasContext().setDebug(flag);
		// The names are listed in bit order of the flag mask, so their order must match the debug
		// bits.
		MR.put("ENV.DEBUG", 
		          Parser.mask2s("IO,Macro,Pipes,Graphics,Results,Primitive,Shell,Args,Trace,Deprecate,SuperTrace",flag)
		             ,16);
	} 

	private final void displayCurrentSettings()
	{
		Results.listSingleResult(M, M.results, "ENV.DEBUG", 0, false);
	} 
	
	
	/**
	  * calls the static setDebug(boolean) method of the given class.
	  * returns false if the call fails.
	  * e.g. setStaticDebug("nxm.sys.lib.Terminal", true); 
	  */
	public boolean setStaticDebug(String remoteClassName, boolean state)
	{
		Method miDebug;
		try{
			// A missing class or method, or an exception from the call, is reported as a warning
			// and gives false.
			miDebug = Class.forName(remoteClassName).getMethod("setDebug", Boolean.TYPE);
			if (miDebug != null)
				miDebug.invoke(null, state);
		}catch (Exception e )
		{
			M.warning( e.toString() );
			return false;
		}
		return true;
	} // end setStaticDebug method
	
	

}
