package nxm.sys.lib;

import nxm.sys.inc.Constants;

/**
	MIDAS primitive base.

	Subclasses override open(), process(), processMessage() and close();
	the defaults here do no work.
*/
public class NPrimitive extends Command implements Constants
{

@Override
public int checkin(Midas m)
{
return super.checkin(m);
}

/**
Set arguments.

@param	a	Arguments
*/
@Override
public void setArgs(Args a)
{
super.setArgs(a);
}

/**
 * open, processMessage and close return -1 and process returns 9 unless a subclass overrides them.
 * None of them changes state.
 */
@Override
public int open()
{
return -1;
}

@Override
public int process()
{
return 9;
}

@Override
public int processMessage(Message msg)
{
return -1;
}

@Override
public int close()
{
return -1;
}

}
