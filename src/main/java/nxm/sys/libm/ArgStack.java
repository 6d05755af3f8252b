/*
 * Compiles a postfix list of operators and operands into a sequence of vectorized steps over
 * buffers of one data type ('D', 'F' or 'L'), then runs them. Tokens go through parseNext or the
 * specific parse methods, which push and pop Stack entries and append Argument records. Each
 * operator takes its inputs from the top of the stack and pushes newly allocated outputs, with the
 * actual arrays bound at parse time. parseDone must then find the stack empty. After that, process
 * runs the operator records in order while callers fill STACKIN buffers and read STACKOUT buffers.
 */
package nxm.sys.libm;

import nxm.sys.inc.DataTypes;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;

/**
 *
 * Parses a list of operators and operands onto a stack and processes them.
 */

public class ArgStack implements DataTypes
{
    /**
     * Parsed records in order; only the first nArgs are run by process.
     */
    public Argument[] args;
    public int nArgs;
    /**
     * While parsing, argIndex is the next free record slot; inside process it is the running
     * cursor. stackDepth counts the live entries in stacks.
     */
    private int argIndex, stackDepth;
    private Stack[] stacks;
    public char type;
    /**
     * Element count used as the size of operators that take no inputs.
     */
    public int xfer;
    /**
     * Comma-joined token text, used only in badArg's error message.
     */
    private String    rawArgs;
    private int flags, maxArgs, maxStack;

    public ArgStack(int myMaxArgs, int myMaxStack, char myType, int myXfer, int myFlags)
    {
        maxArgs = myMaxArgs;
        maxStack = myMaxStack;
        type=myType;
        xfer = myXfer;
        flags = myFlags;
        args = new Argument[myMaxArgs];
        stacks = new Stack[myMaxStack];
        clear();
    }

    /**
     * Resets the parse position and depth without touching nArgs, so a new list overwrites earlier
     * records starting at slot 0.
     */
    public void clear()
    {
        argIndex = stackDepth = 0;
        rawArgs = null;
    }

    public void setXfer(int myXfer){ xfer = myXfer; }
    public int getStackValues(){ return stackDepth; }

    /**
     * Operator names are looked up first, so a name that Operators.get resolves takes precedence
     * over PUSH, POP and <>. A token starting with "=" pops the top entry into an output record,
     * and anything else is converted as a constant, which throws if the conversion fails.
     */
    public boolean parseNext(String arg, Object model)
    {
        boolean rc = false;
        Operator op;

        if((op = Operators.get(arg)) != null) /* Found and instanced operator */
            rc = parseOperator(arg, op);
        else if(arg.equals("PUSH"))
            rc = parsePush();
        else if(arg.equals("POP"))
            rc = parsePop();
        else if(arg.equals("<>"))
            rc = parseSwap();
        else if(arg.startsWith("="))
            parseStackOut(arg.substring(1));
        else rc = parseConstant(arg, model);
        return rc;
    }

    /**
     * Duplicates the top entry by reference, so both entries share one buffer; at least one entry
     * must already be on the stack.
     */
    public boolean parsePush()
    {
        addArg("PUSH"); // Record raw argument string for debugging
        stacks[stackDepth] = stacks[stackDepth-1];
        ++stackDepth;
        return true;
    }


    /**
     * Discards the top entry, or returns false when the stack is already empty; the token is
     * recorded either way.
     */
    public boolean parsePop()
    {
        addArg("POP");
        if(stackDepth <= 0)
            return false;
        --stackDepth;
        return true;
    }


    /**
     * Exchanges the top two entries; with fewer than two entries it changes nothing and returns
     * false.
     */
    public boolean parseSwap()
    {
        addArg("<>");
        if(stackDepth < 2)
            return false;
        Stack temp = stacks[stackDepth-1];
        stacks[stackDepth-1] = stacks[stackDepth-2];
        stacks[stackDepth-2] = temp;
        return true;
    }

    /* Parse an operator

       The operator's inputs are taken from the stack and its outputs are
       pushed; the operator is added to the list that process() runs.
    */

    public boolean parseOperator(String arg, Operator op)
    {
        addArg(arg); // Record raw argument string for debugging
        Argument argument = new Argument(Argument.OPERATOR, arg);
        argument.op = op;
        int ninputs = argument.op.getInputs();
        int noutputs = argument.op.getOutputs();

        int size=0;

        // badArg always throws, so an operator never runs with fewer stack entries than it has
        // inputs.
        if(stackDepth < ninputs)
            badArg("Insufficient parameters on stack for operator "+argument.name);
        /* Try output modes 1 to 3 until the operator accepts one */

        int sa = 0;
        // Every output of the operator shares the spa being tried, and the first spa that validate
        // accepts wins.
        for(int spa=1; spa <= 3; spa++)
        {
            int instack = 0;
            int outstack = 0;

            if (ninputs == 0)
            {
                size = xfer; // No inputs - we take it from the transfer length
            }
            else size = stacks[stackDepth-ninputs].size; // Otherwise we take it from the first stack

            // When the first input holds one element and there are further inputs, the size comes
            // from the second input, so a constant followed by a 100-element vector gives size 100
            // and the operator broadcasts the constant.
            if(size == 1 && ninputs > 1)
                size = stacks[stackDepth-ninputs+1].size;

             /* Generate the mode: one 4-bit field per input stack mode,
              * followed by one 4-bit field per output mode.
              */
            for(int i=0; i<ninputs; i++)
                 instack |= (stacks[stackDepth-ninputs+i].mode << (i*4));

            for(int i=0; i<noutputs; i++)
                 outstack |= (spa << ((ninputs+i)*4));

            // Example: two mode-1 inputs with spa 1 give 1 | (1<<4) | (1<<8) = 273, the only mode
            // ArcTan2 and BitAnd accept; the operator's flags are then ORed in on top.
            int mode = instack | outstack;
            mode |= argument.op.flags;

            // Check the mode and determine the output size
            sa = argument.op.validate(type, size, mode);
            // validate returns the output element count, or -1 to reject this mode so the next spa
            // is tried.
            if(sa == -1)
                continue;

            int stacksNeeded = ninputs + noutputs;

            // If we actually get to this point it's valid - reserve
            // storage and process the stack
            argument.mode = mode;

            // Adjust our stack to reflect the fact that
            // we're loading things from it
            stackDepth -= ninputs;

            /* Store the pointers to all the input stacks and push the outputs */
            if(type == 'D')
            {
                // Input arrays are read from the slots just above the lowered depth before the
                // output loop overwrites those same slots, so this order must be kept.
                argument.dv = new double[stacksNeeded][];
                for(int i=0; i<ninputs; i++)
                    argument.dv[i] = stacks[stackDepth+i].d;

                for(int i=0; i<noutputs; i++)
                {
                    // Each output gets a new buffer of sa*spa elements and takes the slot of a
                    // consumed input.
                    Stack oStack = getStack(spa, sa, null);
                    stacks[stackDepth++] = oStack;
                    argument.dv[ninputs+i] = oStack.d;
                }
            }
            else if(type == 'F')
            {
                argument.fv = new float[stacksNeeded][];
                for(int i=0; i<ninputs; i++)
                    argument.fv[i] = stacks[stackDepth+i].f;

                for(int i=0; i<noutputs; i++)
                {
                    Stack oStack = getStack(spa, sa, null);
                    stacks[stackDepth++] = oStack;
                    argument.fv[ninputs+i] = oStack.f;
                }
            }
            else if(type == 'L')
            {
                argument.lv = new int[stacksNeeded][];
                for(int i=0; i<ninputs; i++)
                    argument.lv[i] = stacks[stackDepth+i].l;

                for(int i=0; i<noutputs; i++)
                {
                    Stack oStack = getStack(spa, sa, null);
                    stacks[stackDepth++] = oStack;
                    argument.lv[ninputs+i] = oStack.l;
                }
            }

            // The operator runs over this element count, which can differ from the validated
            // output count sa.
            argument.size = size;

            args[argIndex++] = argument;
            return true;
        }

        // Reached only when none of the three output modes validates; badArg throws here.
        badArg("Invalid parameters on stack for operator "+argument.name);
        return false;
    }

    public boolean parseConstant(String arg, Object model)
    {
        return parseConstant(arg, model, false);
    }

    public boolean parseConstant(String arg, Object model, boolean quiet)
    {
        return parseConstant(arg, model, quiet, false);
    }

    /**
     * With quiet set, a failed conversion returns false instead of throwing, and the token is
     * recorded only when conversion succeeds. With isFile set, the token becomes a VARIABLE record
     * only if it converts with the model but fails without it.
     */
    public boolean parseConstant(String arg, Object model, boolean quiet, boolean isFile)
    {
        if(!quiet)
            addArg(arg); // Record raw argument string for debugging purposes

        // badArg throws here once the stack is full.
        if(stackDepth >= maxStack)
            badArg("Stack too small for constant "+arg);

        Object obj = s2o(arg, model);
        if(isFile && obj != null) // Only a variable if it does not convert without the model
        {
            Object tester = s2o(arg, null);
            isFile = (tester == null);
        }

        if(!(obj instanceof Data))
        {
            if(quiet) return false;
            badArg("Could not convert argument "+arg+" to constant");
        }
        else if(quiet)
            addArg(arg);

        Data value = (Data)obj;
        // A constant becomes a one-element entry whose mode is the value's spa, so its buffer
        // holds spa values, copied in by toArray.
        Stack nStack = getStack(value.spa, 1, value);
        stacks[stackDepth++] = nStack;
        // A plain constant adds no record to args; its buffer is reached only through the
        // operators that consume it.
        if(isFile)
        {
            Argument argument = new Argument(Argument.VARIABLE, arg);
            if(type == 'D')
            {
                argument.dv = new double[1][];
                argument.dv[0] = nStack.d;
            }
            else if(type == 'F')
            {
                argument.fv = new float[1][];
                argument.fv[0] = nStack.f;
            }
            else if(type == 'L')
            {
                argument.lv = new int[1][];
                argument.lv[0] = nStack.l;
            }
            args[argIndex++] = argument;
        }
        return true;
    }

    /**
     * Converts the token into the stack's data type and maps a MidasException to null.
     */
    private Object s2o(String arg, Object model)
    {
        Object obj = null;
        try
        {
            obj = Convert.s2o(arg, type, model);
        }
        catch(MidasException me)
        {
            obj = null;
        }
        return obj;
    }

    @Deprecated
    public boolean parseVariable(String arg, Object model)
    {
        addArg(arg); // Record raw argument string for debugging purposes

        Argument argument = new Argument(Argument.VARIABLE, arg);
        if(stackDepth >= maxStack)
            badArg("Stack too small for constant "+argument.name);


        Data value = (Data) Convert.s2o(arg, type, model);

        Stack nStack = getStack(value.spa, 1, value);

        if(type == 'D')
        {
            argument.dv = new double[1][];
            argument.dv[0] = nStack.d;
        }
        else if(type == 'F')
        {
            argument.fv = new float[1][];
            argument.fv[0] = nStack.f;
        }
        else if(type == 'L')
        {
            argument.lv = new int[1][];
            argument.lv[0] = nStack.l;
        }

        stacks[stackDepth++] = nStack;
        args[argIndex++] = argument;
        return true;
    }

    /**
     * Pushes an entry of m elements, with the data's spa as its mode, filled from the data.
     * Returns the STACKIN record so the caller can reach its buffer; process does no work for this
     * record.
     */
    public Argument parseStackIn(String arg, Data data, int m)
    {
        addArg(arg); // Record raw argument string for debugging purposes

        Argument argument = new Argument(Argument.STACKIN, arg);
        if(stackDepth >= maxStack)
            badArg("Stack too small for argument "+argument.name);

        Stack nStack = getStack(data.spa, m, data);

        if(type == 'D')
        {
            argument.dv = new double[1][];
            argument.dv[0] = nStack.d;
        }
        else if(type == 'F')
        {
            argument.fv = new float[1][];
            argument.fv[0] = nStack.f;
        }
        else if(type == 'L')
        {
            argument.lv = new int[1][];
            argument.lv[0] = nStack.l;
        }

        stacks[stackDepth++] = nStack;
        args[argIndex++] = argument;
        return argument;
    }

    /**
     * Pops the top entry and returns a STACKOUT record holding its buffer, from which the caller
     * reads results after process; process does no work for this record either.
     */
    public Argument parseStackOut(String arg)
    {
        addArg("="+arg); // Record raw argument string for debugging purposes
        Argument argument = new Argument(Argument.STACKOUT, arg);

        if(stackDepth <= 0)
            badArg("Nothing on Stack for argument "+argument.name);

        Stack nStack = stacks[--stackDepth];

        if(type == 'D')
        {
            argument.dv = new double[1][];
            argument.dv[0] = nStack.d;
        }
        else if(type == 'F')
        {
            argument.fv = new float[1][];
            argument.fv[0] = nStack.f;
        }
        else if(type == 'L')
        {
            argument.lv = new int[1][];
            argument.lv[0] = nStack.l;
        }

        args[argIndex++] = argument;
        return argument;
    }

    /**
     * Allocates only the array matching type, sized sa*mode, so 50 elements of mode 2 take 100
     * slots; when data is given, its values are copied in.
     */
    private Stack getStack(int mode, int sa, Data data)
    {
        Stack stack = new Stack();
        stack.mode = mode;
        stack.size = sa;

        if(type == 'D')
        {
            stack.d = new double[sa*mode];
            if(data != null) data.toArray(stack.d);
        }

        else if(type == 'F')
        {
            stack.f = new float[sa*mode];
            if(data != null) data.toArray(stack.f);
        }

        else if(type == 'L')
        {
            stack.l = new int[sa*mode];
            if(data != null) data.toArray(stack.l);
        }

        return stack;
    }

    /**
     * Commits the parsed count. A non-empty stack throws through badArg, so this method returns 0
     * whenever it returns at all.
     */
    public int parseDone()
    {
        nArgs = argIndex;
        if(stackDepth != 0)
            badArg("Invalid number of arguments parsed, "+stackDepth+" left on stack");
        return stackDepth;
    }


    /**
     * Reads the top entry, so at least one entry must be on the stack. Mode 2 gives the prefix C,
     * mode 3 gives V and any other mode gives S, followed by the type letter; for example, mode 2
     * with type 'D' gives "CD".
     */
    public String getFormat()
    {
        int mode = stacks[stackDepth-1].mode;
        String pfx = "S";
        if(mode == 2) pfx = "C";
        if(mode == 3) pfx = "V";
        return pfx + type;
    }


    /**
     * Runs each operator record in parse order against its bound arrays, while STACKIN, STACKOUT
     * and VARIABLE records leave stat at 0. Returns nArgs when every step succeeds; otherwise it
     * stops and returns the first negative status.
     */
    public int process()
    {
        int rc = nArgs;
        argIndex = 0;

        while(argIndex<nArgs)
        {
            int stat = 0;
            Argument argument = args[argIndex];
            if((argument.kind != Argument.STACKIN) && (argument.kind != Argument.STACKOUT) && (argument.kind != Argument.VARIABLE))
            {
                if(type == 'D')
                    stat = argument.op.process (argument.dv, argument.size, argument.mode);
                else if(type == 'F')
                    stat = argument.op.process (argument.fv, argument.size, argument.mode);
                else if(type == 'L')
                    stat = argument.op.process (argument.lv, argument.size, argument.mode);
            }
            if((stat) < 0)
            {
                rc = stat;
                break;
            }
            argIndex++;
        }
        return rc;
    }

    // Output buffer of the last argument.

    public double[] result()
    {
        // Returns the first double buffer of the last record; for a list ending in "=name" this is
        // the popped output buffer. dv is filled only when type is 'D'.
        return args[nArgs-1].dv[0];
    }

    /**
     * One stack entry: mode is the number of values per element and size is the element count.
     * Only the array for the current type is allocated, holding size*mode values.
     */
    private class Stack
    {
        int mode, size;
        double[] d;
        float[] f;
        int[] l;
    }


    /**
     * Joins tokens with commas to build the text shown by badArg.
     */
    private void addArg(String arg)
    {
        if(rawArgs == null)
            rawArgs = arg;
        else
            rawArgs = rawArgs +","+ arg;
    }

    /**
     * Always throws. While nArgs is 0, as before the first parseDone, ",..." is appended to the
     * text to show that the list was cut short.
     */
    public void badArg(String msg)
    {
       if(nArgs == 0)
           rawArgs = rawArgs + ",...";

       throw new MidasException(msg+" in ("+rawArgs+")");
    }
}
