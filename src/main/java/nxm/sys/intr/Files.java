/*
 * Lists the files that match a name and extension, either in an explicit path, in every auxiliary
 * directory named in AUX.READ, or in a single AUX. process turns the command options into instance
 * fields and then drives the listFiles overloads, which read those fields to pick one output. That
 * output is a comma-separated string stored in the results (/LIST=), a text or data file (/F),
 * erasure (/E), or a paged terminal listing, which may be plain, show each full header (/V) or
 * show one summary row per file (/H). The /R option makes listFiles descend into subdirectories.
 * Names may be pipe-separated lists: with /STRICT and no EXT each piece is listed on its own;
 * otherwise parseComplexName splits every piece into roots and extensions.
 */
package nxm.sys.intr;

import java.util.Arrays;
import java.util.HashSet;

import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.FileName;
import nxm.sys.lib.Intrinsic;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.TextFile;

public class Files extends Intrinsic
{

    /**
     * path is the directory part of NAME. When it is non-empty, it replaces the auxiliary search.
     */
    private String path;
    private String name;
    private String ext;
    private String aux;
    private String uid;
    private boolean erase;    
    private boolean toFile;
    /**
     * listRes is the result name given by /LIST=; when it is set, matches build up in listVal
     * instead of being printed.
     */
    private String listRes;
    private StringBuilder listVal;
    private boolean verboseListing, headerOnly;
    /**
     * recurse holds an R_ value. It is shared by all listFiles calls, so a FirstFind hit at any
     * depth switches recursion off for the rest of the run.
     */
    private int recurse;
    private boolean debug;
    private boolean nameOnly;
    private boolean outputToText;

    /**
     * The selection names map by position to R_FULL, R_LEVELFIND and R_FIRSTFIND, and R_NONE is
     * the default when /R is absent.
     */
    public String recurseList = "Full,LevelFind,FirstFind";
    private static final int R_NONE=0, R_FULL=1, R_LEVELFIND=2, R_FIRSTFIND=3;
    /**
     * These are the modes of parseComplexName: ROOT picks the name roots and EXT picks the
     * extensions.
     */
    public static final int ROOT=1, EXT=2;

    /**
     * These are the targets for /F output: tf for a .txt name, or df with the reusable record
     * buffer db for any other name.
     */
    private DataFile df;
    private TextFile tf;
    private Data db;

    @Override
    public int process()
    {
        name = MA.getCS( "NAME" );
        // nm keeps the path of the original NAME, because name is overwritten with roots just
        // below.
        FileName nm = new FileName( name );
        ext = MA.getCS( "EXT" );
        boolean simpleList = false;
        // /STRICT without EXT leaves the name whole so that listFiles can split it later.
        if ((ext == null || ext.isEmpty()) && MA.getState( "/STRICT"))
        {
            simpleList = true;
        }
        else
        { // parse and set name and ext
            // For example, a.prm|b.tmp gives ext prm|tmp and name a|b. An EXT that was given
            // explicitly is kept.
            if (ext == null || ext.isEmpty())
                ext = parseComplexName( name, EXT );
            name = parseComplexName( name, ROOT );
        }
        path = nm.getPath();
        aux = MA.getS( "AUX" );
        uid = MA.getS( "UID" );
        debug = MA.getState( "/DEBUG", false );
        if(debug) M.info("Name '"+ name +"', ext '"+ ext +"', aux '"+ aux +"'" );
        // Both * and ALL mean every auxiliary in AUX.READ.
        if ( aux.equals( "*" ))
            aux = "";
        if ( aux.equals( "ALL" ))
            aux = "";
        listRes = MA.getU( "/LIST", null );
        toFile = MA.find( "/F" );
        verboseListing = MA.getState( "/V", false );
        // /V overrides /H, so the two listing styles never combine.
        headerOnly = verboseListing? false : MA.getState( "/H", false );
        erase = MA.find( "/E" );
        recurse = MA.getSelectionIndex( "/R", recurseList, R_NONE );
        nameOnly = MA.getState( "/NAMEONLY" );
        // /LIST= and /F exclude each other. With neither, the listing goes to the paged terminal,
        // opened by more(1) here and ended by more(9) below.
        if ( listRes != null )
        {
            if ( toFile )
                M.error( "Cannot combine /F and /LIST=" );
            listVal = new StringBuilder();
        }
        else if ( toFile )
        { // toFile, not listRes
            FileName fname = MA.getFileName( "/F", "files.tmp", "files.tmp" );
            String form = MA.getS( "/FORM", "XA" );
            // A .txt output name gives one text line per file. Any other name gives a DataFile
            // with form /FORM (default XA), where each name is one record.
            if ( fname.getExt().equalsIgnoreCase( "txt" ) )
            {
                tf = new TextFile( M, fname );
                tf.open( 2 );
                outputToText = true;
                if ( verbose ) M.info( " ... writing to TextFile '" + tf.filename + "'" );
            }
            else
            {
                df = new DataFile();
                df.init( M, fname, "1000", form, 0 );
                df.open( 2 );
                db = df.getDataBuffer(1);
                if ( verbose ) M.info( " ... writing to DataFile '" + df.filename + "'" );
            }
        }
        else {
            M.terminal.more( 1 );
        }
        if ( path.length() > 0 )
        { // list specified path
            listFiles( "NOT", path, name, ext, simpleList );
        }
        else if ( aux.isEmpty() )
        {
            String exclude = MA.getS( "/EXCLUDE" );
            HashSet<String> excludes = null;   // if no /EXCLUDE=
            // The /EXCLUDE names are upper-cased into a set. When that set is present, it replaces
            // the shell's own list of excluded auxiliaries.
            if (( exclude != null ) && !exclude.isEmpty() )
            { // parse and save as usual list
                String tmp = exclude.toUpperCase();
                Parser excl = new Parser( "|" + tmp + "|", '|' );
                excludes = new HashSet<String>();
                String[] auxArray = excl.getArray(0);
                for ( String ex : auxArray ) {
                    excludes.add(ex); }
            }

            String auxList = MR.getString( "AUX.READ" );
            Parser auxes = new Parser( auxList, '|' );
            int last = auxes.elements();
            for ( int i=1; i<=last; i++ )
            {
                String p = auxes.get( i );
                if ( excludes != null)
                {
                    if (excludes.contains(p) )
                        continue;
                } else if (Shell.getCurrent().isExcludedAux( p ))
                    continue;
                String tmp = M.io.getAuxPath( p );
                String already = null;
                // An auxiliary whose path matches an earlier one is skipped, so no directory is
                // listed twice. The skip is reported only on the terminal.
                for ( int j=1; j<i; j++ )
                {
                    String q = auxes.get( j );
                    if ( M.io.getAuxPath( q ).equals( tmp ))
                    {
                        already = q;
                        break;
                    }
                }
                if ( already == null )
                    listFiles( p, tmp, name, ext, simpleList );
                else if ( !toFile && ( listRes == null ))
                {
                    M.terminal.more( "Auxiliary [" + p + "] = " + tmp + " matches " +
                                     "Auxiliary [" + already + "] (skipping)" );
                }
            }
        }
        else
        {
            // An AUX value that is not a known auxiliary is treated as a directory path and
            // labelled NOT.
            String path = M.io.getAuxPath( aux );
            if ( path != null )
                listFiles( aux, path, name, ext, simpleList );
            else
                listFiles( "NOT", aux, name, ext, simpleList );
        }

        // The collected string is stored, the output files are closed, or the terminal listing is
        // ended.
        if ( listRes != null )
            MR.put( listRes, listVal.toString() );
        else if ( toFile )
        {
            if (( df != null ) && df.isOpen ) {
                df.close(); }
            if (( tf != null ) && tf.isOpen ) {
              tf.close(); }
        }
        else {
            M.terminal.more( 9 );
        }
        return 9;
    }
    
    /**
     * Returns true when item matches some entry exactly, with case counting.
     */
    private boolean checkForExcludedAux(String item, String[] excludes)
    {
        for (String s: excludes)
            if (item.equals(s)) return true;
        return false;
    }

    /**
     * With simpleList, each pipe-separated piece is listed on its own with its own root and
     * extension, and the counts are added up. A -1 from a path that is not a directory counts as
     * 0.
     */
    private int listFiles( String aux, String path, String name, String ext, boolean simpleList )
    {
        if ( simpleList )
        {
            if (name.indexOf('|') == 0)
                name = name.substring(1);
            int pipe = name.indexOf('|');
            int nFound = 0;
            if (pipe > 0)
            {
                // A pipe is added to the remainder after each piece so that the last piece is also
                // handled. For a.x|b.y: the first piece is a.x, name becomes b.y| with the pipe at
                // 3, the second piece is b.y, and name becomes | with the pipe at 0, so the loop
                // stops.
                while (pipe > 0)
                {
                    FileName tmp = new FileName(name.substring(0,pipe));
                    String ext2 = tmp.getExt();
                    nFound += Math.max(0,listFiles(aux, path, tmp.getRoot(), ext2));
                    name = name.substring(pipe+1)+"|";
                    pipe = name.indexOf('|');
                }
            }
            else
            {
                FileName tmp = new FileName(pipe < 0 ? name : name.substring(0,pipe));
                String ext2 = tmp.getExt();
                nFound += Math.max(0,listFiles(aux, path, tmp.getRoot(), ext2));
            }
            return nFound;
        }
        return listFiles( aux, path, name, ext );
    }

    /**
     * Returns "" for an unknown mode or an empty name. Otherwise leading and trailing pipes are
     * stripped and the root or extension of each piece is taken, recursing past each pipe. For
     * example, a.x|b.y|c.z in ROOT mode gives a|b|c.
     */
    private static String parseComplexName(String name, int mode)
    {
        if ((mode != ROOT && mode != EXT) || (name == null || name.isEmpty()))
            return "";

        StringBuilder outStr = new StringBuilder();
        int len = name.length();
        while (name.indexOf('|') == 0)
            name = name.substring(1);
        while (name.lastIndexOf('|') == len-1)
            name = name.substring(0,len-1);
        int pipe = name.indexOf('|');
        if (pipe >= 0)
        {
            outStr.append(parseComplexName( name.substring(0,pipe), mode));
            outStr.append("|");
            name = name.substring(pipe+1);
            // With only one piece left, the recursion is skipped and the FileName code below
            // handles that last piece.
            if (name.indexOf('|') > 0)
                return outStr.append(parseComplexName( name, mode)).toString();
        }
        FileName tmp = new FileName(name);
        if (mode == ROOT)
            outStr.append( tmp.getRoot() );
        else if (mode == EXT)
            outStr.append( tmp.getExt() );
        return outStr.toString();
    }

    /**
     * Lists one directory and sends its matches to the chosen output, then recurses if asked. It
     * returns the number of matches at this level, or -1 when path cannot be listed even after
     * retrying with a FileName.
     */
    private int listFiles( String aux, String path, String name, String ext )
    {
        String list[] = M.io.listFiles( path, name, ext );
        FileName fname = null;
        if ( list == null )
        {
            fname = new FileName( path, true );
            list = M.io.listFiles( fname, name, ext );
        }
        if ( list == null ) {
            // Silent modes (/F, /E and /LIST=) skip the not-a-directory message.
            if ( !toFile && !erase && ( listRes == null ))
                M.terminal.more( "Auxiliary [" + aux + "] = " + path + " (not a directory)" );
            return -1;
        }
        int last = list.length;
        // FirstFind keeps only the first match and sets recurse to R_NONE, which ends the search
        // everywhere.
        if (( recurse == R_FIRSTFIND ) && ( last > 0 )) {
            recurse = R_NONE;
            last = 1;
            list = Arrays.copyOf( list, last );
        }
        if ( listRes != null )
        {
            // Path and name are joined with nothing between them unless /NAMEONLY is set, so path
            // /d/ with entries a and b gives /d/a,/d/b.
            for ( String e : list ) {
                if ( listVal.length() > 0 ) listVal.append( ',' );
                if ( !nameOnly ) listVal.append( path );
                listVal.append( e );
            }
        }
        else if ( toFile )
        {
            for ( String e : list ) {
                String newEl = nameOnly? e : path + e;
                if ( outputToText )
                    tf.writeln( newEl );
                else {
                    // The shared buffer db is refilled from each name and written as one record.
                    db.fromString( newEl );
                    df.write( db ); }
            }
        }
        else if ( erase )
        {
            for ( String e : list )
            {
                BaseFile file = BaseFile.getInstanceFor( this, path + e );
                Erase.eraseFile( M, file, verbose, true, false );
            }
        }
        else
        {
            // The count printed here is the match count after any FirstFind truncation.
            M.terminal.more( "Auxiliary [" + aux + "] = " + path + "   (" + last + " files)" );
            if ( headerOnly && ( last > 0 ))
            {
                M.terminal.more( " Type  Form   Elements   Data Bytes  Filename" );
                M.terminal.more( " ------------------------------------------------------" );
            }
            for ( String e : list )
            {
                fname = new FileName( path + e, true );
                if ( verboseListing )
                { // /verbose
                    BaseFile file = BaseFile.getInstanceFor( this, fname );
                    // A file that fails to open makes the method return 0 at once. That ends this
                    // directory's listing and skips its recursion.
                    if ( !file.open() )
                        return 0;
                    M.terminal.write( file.listHeader() );
                    file.close();
                    M.terminal.more( "" );
                }
                else if ( headerOnly )
                { // /h
                    BaseFile file = null;
                    try {
                      file = BaseFile.getInstanceFor( this, fname );
                    }
                    catch(Exception x) {
                      M.warning( "Exception when getting Instance for file " + e +" \nException: "+ x.getMessage() +"\n");
                      continue; }
                  
                    String type="", els="", bytes="";
                    boolean failed = false;
                    if ( file instanceof DataFile )
                    {
                        try { 
                          DataFile dfile = (DataFile) file;
                          if ( !dfile.open() ) return 0;
                          type += dfile.getType() + "  " + dfile.getFormat();
                          els += dfile.size;
                          bytes += (long) dfile.getDataSize();
                          dfile.close();
                        }
                        catch(Exception x) {
                          // If reading the DataFile header throws, the file is reopened as a plain
                          // BaseFile so its size can still be shown, and its type column reads
                          // ERROR.
                          failed = true;
                          file = new BaseFile(this, fname); }
                    }
                    if ( !(file instanceof DataFile) )
                    {
                        try { 
                          if ( !file.open() ) return 0;
                        }
                        catch(Exception x) {
                          M.warning("Exception when attempting to open file "+ file.filename +" \nException: "+ x.getMessage() +"\n");
                        }
                        // The type is the simple class name, cut after the last '.' or '$', with
                        // any File suffix dropped and the rest upper-cased. A class named
                        // ...TextFile shows as TEXT.
                        String ftyp = file.getClass().getName();
                        int ndx = Math.max(ftyp.lastIndexOf('.'), ftyp.lastIndexOf('$'));
                        if (ndx > 0) ftyp = ftyp.substring(ndx+1);
                        if ( ftyp.endsWith( "File" )) ftyp = ftyp.substring(0,ftyp.length()-4);
                        type += ftyp.toUpperCase();
                        bytes += (long) file.getSize();
                        file.close();
                    }
                    if ( failed ) type = "ERROR";
                    while ( type.length() < 10 ) type += " ";
                    while ( els.length() < 10 ) els = " " + els;
                    while ( bytes.length() < 10) bytes = " " + bytes;
                    M.terminal.more( " " + type + "  " + els + "  " + bytes + "  " + e );
                }
                else M.terminal.more( "  " + e, 20 );
            }
            if ( headerOnly && ( last > 0 )) M.terminal.more("");
            M.terminal.more( 2 );
        }
        // Every recursive mode descends into subdirectories, except LevelFind, which descends only
        // when this level found nothing.
        if (( recurse != R_NONE ) && ( recurse != R_LEVELFIND || last <= 0))
        {
            // The retry with a FileName happens only when fname is non-null, meaning a FileName
            // fallback or a terminal listing created one earlier in this call.
            String[] list2 = M.io.listFiles( path, "*", "dir" );
            if (( list2 == null ) && ( fname != null ))
            {
                fname = new FileName( path, true );
                list2 = M.io.listFiles( fname, "*", "dir" );
            }
            for ( int i=0; i < list2.length; i++ )
            {
                // recurse is checked again on each pass because a FirstFind hit in a deeper call
                // sets it to R_NONE, which stops the remaining sibling directories. A dot is
                // appended to the auxiliary label for each level.
                if ( recurse != R_NONE )
                    listFiles( aux + ".", FileName.addPathDir( path, list2[i] ), name, ext );
            }
        }
        // Matches found in subdirectories are not included in the returned count.
        return last;
    }

}
