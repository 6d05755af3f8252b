package nxm.sys.intr;

import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;

public class Fname extends Intrinsic
{

/***
 FNAME /PARSE name area root ext   splits a file name into path, root and extension
 FNAME opt area name ext label     builds a file name from its parts
***/
    public int process()
    {
    
        if ( MA.getState( "/PARSE" ))
        {
            // The name to parse comes from the LABEL slot, and the three parts are stored in the
            // variables named by AREA, NAME and EXT.
            String fname = MA.getCS( "LABEL" );
            String area1 = MA.getU( "AREA" );
            String area2 = MA.getU( "NAME" );
            String area3 = MA.getU( "EXT" );
            FileName nm = new FileName( fname );
            MR.put( area1, nm.getPath() );
            MR.put( area2, nm.getRoot() );
            MR.put( area3, nm.getExt() );
        }
        else
        {
            FileName.FNCase defCase = FileName.getDefaultFNCase();
            // Letter case follows /FNCASE, or the FileName default when it is not given.
            FileName.FNCase fnCase = MA.getSelection( "/FNCASE", defCase );
            String out = MA.getU( "LABEL" );
            String pdef = MA.getS("OPT");
            // OPT is passed along with area, name and extension to build the name; with no LABEL
            // the result is printed rather than stored.
            FileName fname = FileName.getFileName( pdef,
            	MA.getS( "AREA" ), MA.getCS( "NAME" ), MA.getCS( "EXT" ), fnCase );
            if (out.isEmpty() )
                M.terminal.writeln( "Filename := " + fname );
            else
                MR.put( out, fname.toString() );
        }
        
    	return 9;
    }
	
}
