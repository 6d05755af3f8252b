/*
 * Skips ahead in the running macro to the end of an enclosing DO, WHILE or FOREACH loop, LEVELS
 * loops out, by counting loop openers up and closers down from the next line.
 */
package nxm.sys.intr;

import nxm.sys.lib.Command;
import nxm.sys.lib.Intrinsic;

public class Continue extends Intrinsic
{
  int index;
  int level;	

  public int process()
  {
    level = MA.getL("LEVELS");
    for (index = M.macro.nextIndex; (index < M.macro.lastIndex) && (level>0); )
    {
      Command cmd = M.macro.lines[index++].cmd;
      if ( cmd instanceof Do )
        level++;
      else if ( cmd instanceof Enddo )
        level--;
      else if ( cmd instanceof While )
        level++;
      else if ( cmd instanceof Endwhile )
        level--;
      else if ( cmd instanceof Foreach )
        level++;
      else if ( cmd instanceof Endfor )
        level--;
    }
    // Steps back one line so the closer that brought the count to zero is the next line executed.
    M.macro.nextIndex = --index;
    return 9;
  }

}
