/*
 * Splits the CMD string with Shell.parseCommand and stores its command name, support value (as a
 * string) and option into the results named by NAME, SUP and OPT.
 */
package nxm.sys.intr;

import nxm.sys.lib.Args;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Shell;

public class Parse extends Intrinsic
{
  String cmd;
  String label;
  Args targs;
//--------------------
 public int process()
//--------------------
{
  cmd = MA.getU("CMD");

  targs = Shell.parseCommand(M, cmd); 

  label = MA.getU("NAME");
  MR.put(label, targs.name);

  label = MA.getU("SUP");
  MR.put(label, targs.support+"");

  label = MA.getU("OPT");
  MR.put(label, targs.option);

  return 9;
}
}
