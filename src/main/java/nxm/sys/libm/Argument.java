/*
 * Records how one parsed token was understood: its kind, its text and, for operators, the
 * operator, the packed mode and the element count. ArgStack fills whichever of dv, fv or lv
 * matches its data type with the same arrays its stacks hold, so one operator's output array is
 * the input array of the next.
 */
package nxm.sys.libm;

import nxm.sys.inc.InternalUseOnly;

/**
 *
 * Record how we understood each argument.
 */


public class Argument
{
    public static final int OPERATOR=1;
    public static final int CONSTANT=2;
    public static final int VARIABLE=3;
    public static final int STACKIN=11;
    public static final int STACKOUT=12;

    @InternalUseOnly public int             kind, mode, size, info;
    @InternalUseOnly public String          name;
    @InternalUseOnly public Object          ref;
    @InternalUseOnly public double[][]      dv;  // References to appropriate operator buffers
    @InternalUseOnly public float[][]       fv;
    @InternalUseOnly public int[][]         lv;
    @InternalUseOnly public Operator        op;


    public Argument(int kind, String name)
    {
        this.kind=kind;
        this.name=name;
    }

    public String toString()
    {
        return"Name "+this.name + " info " + this.info + " kind " + getKind () +  " op " +this.op + " mode " +this.mode + " size " +this.size;

    }

    /**
     * Returns null for any kind other than the five constants.
     */
    public String getKind() {
        if (kind==OPERATOR) return "OPERATOR";
        if (kind==CONSTANT) return "CONSTANT";
        if (kind==VARIABLE) return "VARIABLE";
        if (kind==STACKIN) return "STACKIN";
        if (kind==STACKOUT) return "STACKOUT";
        return null;
    }
}
