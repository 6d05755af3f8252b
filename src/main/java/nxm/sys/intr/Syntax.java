/*
 * Prints the dictionary's syntax text for the command given in NAME.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;

public class Syntax extends Intrinsic
{
	public int open()
	{
		String origName = MA.getS("NAME");
		String syntax = M.dictionary.getSyntax(origName);
		M.info(syntax);
		return 9;
	}
}
