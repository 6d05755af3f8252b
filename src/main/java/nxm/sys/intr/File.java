/*
 * Runs the FILE command, choosing an action from the upper-cased FUNC argument and its trailing
 * switches. OPEN opens a file and stores the open object in the results table under LABEL. READ,
 * NEXT, WRITE and CLOSE later fetch that object by the same label, and CLOSE also removes it. The
 * other functions act at once on the files they name: PROTECT/UNPROTECT, SAVE, RENAME, COPY, NAME
 * (builds a file name string) and DETACH, which hands off to detachBLUE. When process reaches its
 * end it returns 9.
 */
package nxm.sys.intr;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.FileUtil;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Parser;
import nxm.sys.lib.TextFile;

public class File extends Intrinsic
{

// FILE <file-name> /OPEN/A/N/W/D/T or /CLOSE
// FILE <file-name> /SAVE

    public int process()
    {
        // FUNC holds the function name followed by its switches, such as OPEN/A/W. Each switch
        // test uses indexOf > 0, so a match at position 0 (the function name itself) never counts.
        String fn = MA.getU( "FUNC" );
        String lab = MA.getU( "LABEL" );
        if ( fn.startsWith( "OPEN" ))
        {
            // The switch bits are ORed together: /A adds 8, /N adds 2 and /W adds 3. For example,
            // /N/W gives 3 and /A/W gives 11.
            int flag = 0;
            if ( fn.indexOf( "/A" ) > 0 ) flag |= 8;
            if ( fn.indexOf( "/N" ) > 0 ) flag |= 2;
            if ( fn.indexOf( "/W" ) > 0 ) flag |= 3;
            BaseFile file;
            // If both /D and /T are given, /D wins. With neither switch, the generic getFile
            // object is used.
            if ( fn.indexOf( "/D" ) > 0 ) file = MA.getDataFile( "P1" );
            else if ( fn.indexOf( "/T" ) > 0 ) file = MA.getTextFile( "P1" );
            else file = MA.getFile( "P1" );
            file.open( flag );
            // The open object is stored under LABEL so that the READ, WRITE and CLOSE calls below
            // can look it up.
            MR.put( lab, file );
        }
        else if ( fn.equals( "PROTECT" ) || fn.equals( "UNPROTECT" ))
        { // PROTECT file-name (prot=1)
            // The name comes from LABEL with the {PROT=0} qualifier appended, and the file is
            // opened with mode 3. The protected state is set to true only for PROTECT.
            String fname = MA.getFileName( "LABEL" ) + "{PROT=0}";
            DataFile dfile = new DataFile( this, fname );
            dfile.open( 3 );
            dfile.setProtected( fn.equals( "PROTECT" ));
            dfile.close();
        }
        else if ( fn.startsWith( "SAVE" ))
        {
            // The file must be found, or an error is raised. The file is then renamed in place to
            // the same URL with its extension replaced by prm, so run.tmp becomes run.prm.
            BaseFile file = MA.getBaseFile( "LABEL" );
            if (!file.find(-1) ) M.error( "File " + file.getURL() + " not found for save" );
            FileName nm = new FileName( file.getURL() );
            nm.setExt( "prm" );
            file.rename( nm.getFullName() );
        }
        else if ( fn.startsWith( "RENAME" ))
        {
            BaseFile f1 = MA.getFile( "LABEL" );
            if ( !f1.find( -1 ))
                M.error( "File " + f1.getURL() + " not found for rename" );
            BaseFile f2 = MA.getFile( "P1" );
            // The force flag may come from RENAME/F or from a separate /F command switch. The
            // separate switch is still accepted, but only with a deprecation warning.
            boolean fflag = fn.indexOf( "/F" ) > 0;
            if (( fflag == false) && (MA.getState( "/F" ) == true ))
            {
                M.deprecate( "FILE: /F command switch is deprecated use RENAME/F." );
                fflag = true;
            }
            // The target is looked up before the rename, and an existing target stops the command
            // unless force is set.
            if ( f2.find( 1 ) )
            {
                if (( fflag == false) ) M.error( "Use RENAME/F to overwrite existing file: " + f2.getURL() );
            }
            f1.rename( f2.getURL() );
        }
        else if ( fn.startsWith( "COPY" ))
        {
            FileName f1 = MA.getFileName( "LABEL" );
            // The destination passes through FileUtil.dataFileName. The /TL buffer size, which
            // defaults to BaseFile.BUFFER_SIZE, is used only by the non-list copy.
            FileName f2 = FileUtil.dataFileName( M, MA.getFileName( "P1" ));
            int bufsize = MA.getL( "/TL", BaseFile.BUFFER_SIZE );
            
            // Without /F, an existing destination raises an error before any copying starts.
            if ((fn.indexOf( "/F" ) < 0) && exists( f2 ))
                M.error( "Use COPY/F to overwrite existing file: " + f2 );
            
            if ( fn.indexOf( "/M" ) > 0 )
            { // make directory path if needed
                // /M adds MKDIR to the destination's FLAGS qualifier and keeps any flags already
                // there; an existing value X becomes X|MKDIR.
                Object flags = f2.getQualifier( "FLAGS" );
                if ( flags == null )
                    f2.setQualifier( "FLAGS", "MKDIR" );
                else
                    f2.setQualifier( "FLAGS", flags.toString() + "|MKDIR" );
            }
                
            // /L copies a list file. Propagation is on unless /PROPAGATE is turned off, and the
            // /PROPMASK mask defaults to NONE.
            if ( fn.indexOf( "/L" ) > 0 )
            {
                String mask = MA.getS( "/PROPMASK", "NONE" );
                if ( MA.getState( "/PROPAGATE", true ) ) {
                    FileUtil.copyListFile( M, f1, f2, FileUtil.PROPAGATE, mask ); }
                else {
                    FileUtil.copyListFile( M, f1, f2, null, mask ); }
            }
            else
                FileUtil.copyBaseFile( M, f1, f2, bufsize );
        }
        else if ( fn.startsWith( "NAME" ))
        {
            // P1 becomes directory items through parseList. A null or empty result gives an empty
            // path.
            String[] items = parseList(MA.getCS( "P1" ));
            String nm = MA.getCS( "P2" );
            String ext = MA.getCS( "P3" );
            FileName fname;
            if ((items == null) || (items.length == 0) )
                fname = new FileName( "", nm, ext );
            else
            {
                // A first item that neither starts at a root directory nor has a colon after its
                // first character gets LOCAL_PATH_DELIM put in front of it. The full name that
                // results is stored under LABEL.
                if ( !FileUtil.startsWithRootDir(items[0]) && items[0].indexOf(':') <= 0)
                    items[0] = FileName.LOCAL_PATH_DELIM + items[0];
                fname = new FileName( items, nm, ext );
            }
            MR.put( lab, fname.getFullName() );
        }
        else if ( fn.startsWith( "DETACH" ) )
        {
            // LABEL is opened as a DataFile with mode 3, and P1 gives the detach ID, which
            // defaults to "1". /F allows an existing data file to be overwritten, and /D copies
            // the data instead of renaming the file.
            DataFile blue = MA.getDataFile( "LABEL", "", "", 3 );
            String detachID = MA.getCS("P1","1");
            boolean forceDetach = (fn.indexOf("/F") > 0);
            boolean copy = (fn.indexOf("/D") > 0);
            detachBLUE( blue, detachID, forceDetach, copy );
        }
        else
        {
            // Every remaining function works on the object that OPEN stored under LABEL. The type
            // checks run in order and the first match wins, so exactly one of the three references
            // is set. If none matches, an error is raised.
            Object obj = MR.get( lab );
            TextFile text = null;
            DataFile dfile = null;
            BaseFile opfile = null;
            if ( obj instanceof TextFile )
                text = (TextFile) obj;
            else if ( obj instanceof DataFile )
                dfile = (DataFile) obj;
            else if ( obj instanceof BaseFile )
                opfile = (BaseFile) obj;
            else
                M.error( "File " + lab + " must be a Text|Data|BaseFile object" );

            // A text file gives its next line, and a data file gives the element at its current
            // seek position. The value goes to the P1 result when P1 is given, and to the terminal
            // otherwise.
            if ( fn.equals( "READ" ))
            {
                Object data = null;
                if (( text != null ) && ( text.isOpen ))
                    data = text.read();
                if (( dfile != null ) && ( dfile.isOpen ))
                    data = dfile.getData( dfile.seek() );
                String out = MA.getU( "P1" );
                if ( out.length() > 0 )
                    MR.put( out, data );
                else
                    M.terminal.writeln( data.toString() );
            }
            else if ( fn.equals( "NEXT" ))
            {
                // NEXT reads through readProper and only works on text files.
                String res = null;
                if (( text != null ) && ( text.isOpen ))
                    res = text.readProper();
                String out = MA.getU( "P1" );
                if ( out.length() > 0 )
                    MR.put( out, res );
                else
                    M.terminal.writeln( res.toString() );
            }
            else if ( fn.equals( "WRITE" ))
            {
                // Text files get P1 as a line of text. Data files store the P1 object at the
                // current seek position.
                if (( text != null ) && ( text.isOpen ))
                    text.writeln( MA.getS( "P1" ) );
                if (( dfile != null ) && ( dfile.isOpen ))
                    dfile.setData( dfile.seek(), MA.getO( "P1" ) );
            }
            else if ( fn.equals( "CLOSE" ))
            {
                // Each file is closed only if it is still open. The label is removed from the
                // results either way.
                if (( text != null ) && ( text.isOpen ))
                    text.close();
                if (( dfile != null ) && ( dfile.isOpen ))
                    dfile.close();
                if (( opfile != null ) && ( opfile.isOpen ))
                    opfile.close();
                MR.remove( lab );
            }
            else
                M.warning( "Unsupported function: " + fn );
        }
        return 9;
    }
    
    /**
     * The name is resolved through M.io.findResource with mode -1, and the resource is asked
     * whether it exists. COPY uses this before overwriting.
     */
    private boolean exists(FileName file)
    {
        return M.io.findResource( file, -1 ).exists();    
    }
    
    /**
     * A null or empty argument gives null. A string containing both '(' and ')' has its first and
     * last characters dropped and is split by Parser. Any other non-empty string becomes a
     * one-item array.
     */
    public String[] parseList(String args)
    {
        String[] items = null;
        if (( args != null ) && !args.isEmpty() )
        {
            if ( args.indexOf('(') >= 0 ) {
                if ( args.indexOf(')') >= 0 ) {
                    args = args.substring( 1, args.length()-1 );
                    Parser p = new Parser(args);
                    items = new String[p.elements()];
                    // Parser elements are numbered from 1, hence get(i) goes into slot i-1.
                    for ( int i=1; p.more(); i++ )
                        items[i-1] = p.get(i);
                } else
                    M.warning( "invalid parentheses" );
            } else {
                items = new String[1];
                items[0] = args; }
        }
        return items;    
    }

    /**
     * A header that is already detached only draws a warning. Otherwise the data is moved to the
     * detach name, by rename or by copy, and a new header is written at the original URL through
     * the temp DataFile. The temp file gets the same detach ID and size as blue.
     */
    private void detachBLUE( DataFile blue, String detachID, boolean forceDetach, boolean copy )
    {
        blue.open();
        if ( blue.getDetached() != 0)
        {
            M.warning( "Header is already detached for " + blue.getURL() );
        }
        else
        {
            blue.setDetached( detachID );
            String dataName = blue.getDetachName();
            if ( !forceDetach && M.io.exists( dataName ) )
            {
                // setOutput(false) is called before the error so that closing does not write the
                // changed header back over the file.
                blue.setOutput( false );
                blue.close();
                M.error( "Use DETACH/F modifier to overwrite existing file: " + dataName );
            }

            String fileNm = blue.getURL();
            // temp is built from the original URL and from blue before blue is renamed, so the
            // header it writes lands at the old name.
            DataFile temp = new DataFile( M, fileNm, blue, 1024 );
            if ( copy )
            { // create a copy of the data side and set dataStart to 0 for the header
                BaseFile out = new BaseFile( M, dataName );
                FileUtil.copyBaseFile(M, blue, out);
                // A copied data section begins at offset 0 of its own file, so the new header's
                // data start is reset to 0.
                temp.setDataStart(0d);
                out.close();
                if (verbose) M.info( "Data section copied to: " + dataName );
            }
            else
            {
                int status = blue.rename( dataName );
                // Rename statuses 1 and 16 both count as success. Any other status aborts the
                // detach with an error.
                if ( status == 1 || status == 16)
                {
                   if (verbose) M.info( "Data renamed to: " + dataName  + " dataStart=" + blue.getDataStart());
                }
                else M.error( "Renaming " + fileNm + " to " + dataName + " - Deatch aborted" );
            }
            temp.open();
            temp.setDetached( detachID );
            temp.setSize( blue.getSize() );
            temp.close();
            if ( verbose ) M.info( "Header detached to: " + fileNm );
            // The new header is written; the old one must not be written over it on close.
            blue.setOutput( false );
        }
        // blue is closed on both paths, including after the already-detached warning.
        blue.close();
    }

}
