/*
 * Blocks use inside the shell: open always throws, so NM can never run as a shell command.
 */
package nxm.sys.intr;

import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.MidasException;

public class Nm extends Intrinsic
{
    private static final boolean FORCE_ERROR = true;

    public Nm()
    {
        // All done in superclass.
    }

    public int open()
    {
        throw new MidasException("NM: Can not run NM from inside the shell.");
    }
}
