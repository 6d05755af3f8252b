package nxm.sys.intr;

import nxm.sys.lib.Args;
import nxm.sys.lib.Command;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Macro;
import nxm.sys.lib.Midas;

public class Call extends Intrinsic
{
  int index;
  Midas target;

  public int open()
  {
    if (M.macro == null)
    {	M.error("No macro executing ...");
        // CALL needs a running macro, because the target line index and the return stack belong to
        // it.
        return 9; // subroutines can only be called from a macro
    }
  	boolean bg = MA.getState("/BG");

    String name = MA.getU("NAME");
    index = M.macro.lookupIndex(name);
    // An index of zero or less means the name was not found in the macro.
    if (index <= 0)
      M.error("Subroutine/Procedure name "+name+" not found");
    Args branch = M.macro.lines[index];
    // set up the target context
    if ( branch.name.equals("PROCEDURE") )
      target = M;
    else if ( branch.name.equals("SUBROUTINE") )
    { // subroutine runs in a cloned context
      // A background subroutine is refused when its definition line still points to a context
      // running its own copy of the lines, meaning an earlier background call is still running.
      if ( bg && branch.cmd.M != null && branch.cmd.M.macro != M.macro )
        M.error("Subroutine already in use");
      // A procedure shares the caller's context; a subroutine gets a cloned one, plus its own copy
      // of the lines when run in background.
      target = Macro.cloneContext(M, true);
      // we need a local copy of branch instructions to run in
      if ( bg)
        target.macro = M.macro.cloneOf();
      M.macro.prepBranch(index,target);

      // get the SDEF context of subroutine
      Midas subr = branch.cmd.M;
      subr.results.put("THIS",branch.cmd.args);
    }
    else M.error("Call target is not a PROCEDURE/SUBROUTINE: "+branch);
    Macro.argsToResults(target,args,branch.cmd.args,1);
	// A background call returns before the return stack is pushed, so the caller keeps running its
	// own lines.
	if (bg){ return 0; } 
    // Saving the results and return index at the new level lets the matching return restore the
    // caller.
    M.macro.level++;
    M.macro.results[M.macro.level] = M.results;
    M.macro.returns[M.macro.level] = M.macro.nextIndex;
    M.macro.nextIndex = index + 1;
    return 9;
  }

  public int process()
  {
    // execution
    target.macro.execBranch(index + 1,1);
    // The definition line is pointed back at the caller, which marks the subroutine as free again.
    M.macro.lines[index].cmd.M = M;
    return 9;
  }

} // end Call
