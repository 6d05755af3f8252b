package nxm.sys.intr;

import nxm.sys.inc.DataTypes;
import nxm.sys.lib.Data;
import nxm.sys.lib.Intrinsic;
import nxm.sys.libm.ArgStack;
import nxm.sys.libm.Argument;
import nxm.sys.libm.Operator;
import nxm.sys.libm.Operators;

/**
 * Evaluates a stack expression from the command arguments, storing each "=name" result and the
 * label result in the results table.
 */
public class Calculator extends Intrinsic implements DataTypes
{
  private ArgStack calc;
  private boolean useLabel,
                  toScreen;
  private  int radix=10;
  private String formatString = null;
  
  public int open()
  {
    int nargs = MA.numberOf();
    int ttype = 'D';// default to double
    radix= 10; // default to base 10
    if ( MA.getState("/HEX") )
    { radix = 16;
      ttype = 'L';
    }
    if ( MA.getState("/BIN") )
    { radix = 1;
      ttype = 'L';
    }
    // Both /HEX and /BIN switch the default type to long, and /BIN wins when both are given; /TYPE
    // overrides either.
    char type = MA.getU("/TYPE","" + (char)ttype).charAt(0);

    //Result precision
    formatString = MA.getCS("/NFORM",formatString);

    // The stack is reused only when the type is unchanged and /REUSE allows it; the label check
    // runs only when a new stack is built.
    if ( calc != null && type == calc.type
         && MA.getState("/REUSE",true) )
    { // reuse the existing argument stack
      calc.clear();
    }
    else
    { // create a new argument stack of the correct type
      // and initialize it to check for errors
      calc = new ArgStack(nargs,nargs,type,1,0);
      toScreen = verbose || M.macro == null;
      useLabel = true;
      for (int i=1; i<=nargs; i++)
        if ( MA.getU(i).startsWith("=") ) useLabel = false;
      // When the label is used, argument 1 must start with a letter.
      if (useLabel && !Character.isLetter( MA.getU(1).charAt(0) ) )
        M.error("Calculator results label must start with a letter");
    }

    // Tokens are tried in order: operator, PUSH, POP, swap, "=name" output, and finally a
    // constant.
    for (int i=1;i<=nargs;i++)
    { if (useLabel && i==1) continue; // skip label.. we do that last
      String arg = MA.getU(i);
      Operator op = Operators.get(arg);
      if (op != null)
        calc.parseOperator(arg,op);
      else if (arg.equals("PUSH"))
       
        calc.parsePush();
      else if (arg.equals("POP"))
 
        calc.parsePop();
      else if (arg.equals("<>"))
  
        calc.parseSwap();
      else if (arg.startsWith("="))
        calc.parseStackOut( arg.substring(1) );
      else calc.parseConstant( arg, this );
    }

// this must be done last so we can override with the last OutToStack spec
    if (useLabel)
      calc.parseStackOut( MA.getU(1) );
    // final processing on the stack
    calc.parseDone();
  
    return 0;
  }

 
  
  public int process()
  {
    // Each type walks the same compiled argument list, but over its own value arrays; other types
    // do nothing.
    char type = calc.type;

    switch (type)
    { case 'D':
      for (int i=0;i<calc.nArgs;i++)
      { // see if its the "=foo" main results out argument (kind 12)
        Argument argument = calc.args[i];
        if (argument.kind == 12)
          output(argument.name, new Data( argument.dv[0]) );
        else // otherwise its an operator
          argument.op.process(argument.dv,argument.size,argument.mode);
      } // next i
      break;
    case 'L':
      for (int i=0;i<calc.nArgs;i++)
      { // see if its the "=foo" main results out argument (kind 12)
        Argument argument = calc.args[i];
        if (argument.kind == 12)
          output(argument.name, new Data( argument.lv[0]) );
        else // otherwise its an operator
          argument.op.process(argument.lv,argument.size,argument.mode);
      } // next i
      break;
    case 'F':
    { // see if its the "=foo" main results out argument (kind 12)
      for (int i=0;i<calc.nArgs;i++)
      {
        Argument argument = calc.args[i];
        if (argument.kind == 12)
          output(argument.name, new Data( argument.fv[0]) );
        else // otherwise its an operator
          argument.op.process(argument.fv,argument.size,argument.mode);
      } // next i 
      break;
    }
    default:
      break;
    } // end switch

    return 9;
  }

  private void output(String arg, Data data)
  {
    data.resetMode();
    Object value = data;
    // radix's of something other than base10 can't be formatted
    if (radix != 10) {
      value = data.toString(0, 1, radix);
    }
    // others can be given a format
    else if (formatString != null) {
      value = data.toString(formatString);
    }
    // The value shown on screen is the one the results table returns after storing it.
    Object aValue = M.results.setKey(arg, value);

    if (toScreen)
      M.terminal.writeln("Calc: "+arg+" = "+aValue);
  }

}
