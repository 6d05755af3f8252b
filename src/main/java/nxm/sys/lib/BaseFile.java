package nxm.sys.lib;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import nxm.sys.inc.AsciiMap;
import nxm.sys.inc.DataTypes;
import nxm.sys.inc.InternalUseOnly;
import nxm.sys.inc.MidasReference;
import nxm.sys.libm.Tolerance;

/**
 *      Base class for input/output via NXM's I/O subsystem.
 *
 * <PRE>
 * Flags and defs (<B>WARNING: Not all flags/defs are meaningful for
 *      all file-types</B>):
 *      Flags:  Input,Output,Wrap,Append,Flush,NoAbort,Optional,Native,ReOpen,Wait,
 *      HeaderOnly,Truncate,MkDir,ForceAbort,AlwaysReOpen,NoOpen,PktHdr,WarnEmpty
 *
 *              Flag      Description
 *              -------   ------------------------------------------------
 *              INPUT     file is an input file
 *              OUTPUT    file is an output file
 *              WRAP      file size should be twice it's maximum extent
 *              APPEND    file should be appended to, add EOF to end
 *              FLUSH     file buffer is always flushed to disk
 *              NOABORT   caller will handle any errors, not abort
 *              OPTIONAL  allow for failure on open, without abort
 *              NATIVE    use native file formats (i.e., no custom headers)
 *              REOPEN    closes and reopens between each chunk (read/write)
 *              WAIT      waits for the file to be available when piped
 *              HEADERONLY only open the header, NOT the data
 *              TRUNCATE  truncates the file upon open if it exists
 *              MKDIR     permits parent directories to be created
 *              FORCEABORT force a MIDAS execution error/abort on open
 *              PKTHDR    prepend the command packet header to the file
 *              WARNEMPTY Warn (or error) if the file is empty
 *              --------------------------------------------------------
 *              INOUT     : INPUT | OUTPUT
 *              DEF_FLAGS : TRUNCATE
 *
 *      Defs:   EQ_BIN        : Byte (binary) compare
 *              EQ_SIZE       : Check file size
 *              EQ_HDR        : Check 'header(s)'
 *              EQ_DATA       : Check some data (includes some hdr)
 *              EQ_KEY        : Check 'key' data (comments)
 *              EQ_TOL        : use tolerance in checks
 *              EQ_DEF        : default compare (binary and size)
 * </PRE>
 */
public class BaseFile implements AsciiMap, DataTypes {

    public static int BUFFER_SIZE = 32 * 1024;

    @InternalUseOnly
    public double size = 0;         // Size (bytes)
    protected double offset = 0;    // Offset from BOF
    @InternalUseOnly
    public String filename;         // the /FULL path
    @InternalUseOnly
    public String tag;              // psuedo name of a file
    @InternalUseOnly
    public String aux;              // AUX search area of the file
    @InternalUseOnly
    public String comment;          // Comment for file
    @InternalUseOnly
    public boolean isOpen = false;  // 'true' if open
    @InternalUseOnly
    public boolean isFound = false; // 'true' if already found
    @InternalUseOnly
    public boolean isInput = false;
    @InternalUseOnly
    public boolean isOutput = false;
    @InternalUseOnly
    public int flags = TRUNCATE;
    
    @InternalUseOnly
    public Midas M;
    
    @InternalUseOnly
    public Command cmd;
    @InternalUseOnly
    public FileName fn;
    @InternalUseOnly
    public IOResource io;
    
    @Deprecated
    public double tolerance=0;

    public BaseFile() {}

    public BaseFile(String fn) {
        this(null, fn);
    }

    /**
     * @deprecated Since NeXtMidas 3.5.0
     * @see BaseFile(MidasReference, Object)
     * @see #init(MidasReference, Object)
     */
    @InternalUseOnly("deprecated Since NeXtMidas 3.5.0 use BaseFile(MidasReference, Object)")
    public BaseFile(Object ref, Object fn) {
        this();
        if (ref instanceof MidasReference) {
            init((MidasReference) ref, fn);
        } else {
            init(Convert.ref2Midas(ref), fn);
        }
    }
    
    public BaseFile(MidasReference ref, Object fn) {
        this();
        init(ref, fn);
    }

    /**
     * @deprecated Since NeXtMidas 3.5.0
     * @see init(MidasReference, Object)  
     */
    @InternalUseOnly("deprecated Since NeXtMidas 3.5.0 use init(MidasReference, Object)")
    public void init(Object ref, Object fn) {
        if (ref instanceof MidasReference) {
            init((MidasReference) ref, fn);
        } else {
            init(Convert.ref2Midas(ref), fn);
        }

    }
    
    public void init(MidasReference ref, Object fn) {
        M = Convert.ref2Midas(ref);
        cmd = (ref instanceof Command) ? (Command)ref : null;
        //first look for aux from /aux 
        if (cmd!=null && cmd.args.find("/AUX")) {
            aux = cmd.args.getS("/AUX");
        }
        setName(fn);
    }

    /**
     * Looks up the resource for this file on the auxiliary search paths.
     * @return true if the resource was found and is not a container
     */
    public boolean find(int accessFlag) {
        // replaces the current resource, closing the old one
        IOResource ioOld = io;
        io = findResource(accessFlag);
        if (ioOld!=null) {
            ioOld.close();
        }
        return io.exists() && !io.isContainer();
    }

    IOResource findResource(int accessFlag) {
        return M.io.findResource(fn, accessFlag,"", aux);
    }

    public final boolean exists() {
        // Direction -1 is a lookup that only reads.
        return find(-1);
    }

    public boolean open(int fl) {
        setFlags(fl);
        return open();
    }

    int getDir(boolean input, boolean output, boolean found) {
        // Direction 0 (read and write) applies only when the file is both input and output and
        // already exists. The first lookup in open() passes found=false, so that lookup never asks
        // for 0.
        if (input && output && found) {
            return 0;
        } else if (input) {
            // Opening an input without TRUNCATE gives direction -1 and with it -2; an output gives
            // 1 or 2 the same way. Since TRUNCATE is on in the default flags, a plain input opens
            // as -2 and a plain output as 2.
            return (flags & TRUNCATE) != 0 ? -2 : -1;
        } else {
            return (flags & TRUNCATE) != 0 ? 2 : 1;
        }
    }

    public boolean open() {
        isOpen = false;
        // A file opened with neither INPUT nor OUTPUT is treated as input.
        if ((flags & INOUT) == 0) {
            flags |= INPUT;
        }
        // Both tag and filename must be non-null here. setName always sets filename, but tag comes
        // from the FileName.
        if (tag.length() == 0 && filename.length() == 0) {
            if ((flags & OPTIONAL) != 0) {
                return isOpen;
            }
            throw new MidasException("BaseFile: No FileName specified");
        }

        if ((flags & APPEND) != 0) {
            // In append mode an existing file is also opened for input, so its current contents
            // stay readable. Output is always on in append mode.
            isInput = (flags & INPUT) != 0 || exists();
            isOutput = true;
        } else {
            isInput = (flags & INPUT) != 0;
            isOutput = (flags & OUTPUT) != 0;
        }
        // We have to try and find the file!
        isFound = find(getDir(isInput, isOutput, false));

        if ((M.debug & 1) != 0) {
            M.info("OpenBF tag=" + tag + " Path=" + getURL());
        }
        // Waiting happens only for a missing input file of a piped command that has WAIT set.
        // After the wait, a file that is still missing closes this file and returns false unless
        // NOABORT is set or PIPE OFF waits for the pipe. Then the code falls through to the
        // not-found check below.
        if (isInput && !isFound && cmd!=null && cmd.isPiped && (flags & WAIT) != 0) {
            waitForFile();
            if (!isFound && (flags & NOABORT) == 0 && M.pipeMode != Midas.PWAIT) {
                close();
                return isOpen;
            }
        }
        
        // The direction is computed again now that isFound is known, so an existing input/output
        // file opens as direction 0.
        int dir = getDir(isInput, isOutput, isFound);
        try {
            if (isInput && !isFound) {
                // With NOABORT a missing input returns false without an exception and without
                // touching io.
                if ((flags & NOABORT) != 0) {
                    return isOpen;
                }
                throw new CouldNotFindException();
            }
            isOpen = io.open(dir);
            if (!isOpen) {
                throw new MidasException("Could not open");
            }
            setInternals();
            // Filename qualifiers may change keys that setInternals depends on, so setInternals
            // runs a second time whenever any key was applied.
            if (KeyObject.setKeys(this, fn.getQualifierTable(), M, 1)>0) {
                setInternals();
            }
            // Append positions at the current end. Size comes from setInternals, so this must run
            // after it.
            if ((flags & APPEND) != 0) {
                // WRITES to END ONLY
                seek(getSize());
            }
        } catch (MidasException e) {
            // Any open failure closes the resource and clears isOpen before the error is rethrown
            // or, with NOABORT, only logged when debug is on.
            io.close();
            isOpen = false;
            if ((flags & NOABORT) == 0) {
                throw new MidasException("Could not open " + getName() + ": "
                        + e.getMessage(), "flags=" + getFlagsString(), e);
            } else {
                if ((M.debug & 1) != 0) {
                    M.printStackTrace(e);
                }
            }
        }
        return isOpen;
    }
    
    protected void waitForFile() {
        // Sleep for .1 seconds till file is found. Check for interrupts
        if ((M.debug & 1) != 0) {
            M.info("Waiting for file: " + tag);
        }
        // While waiting, the command state is set to -1. It is restored only if the file shows up.
        // If the wait ends because of an interrupt, finishing, or the pipe stopping, the state
        // stays at -1.
        int savedState=0;
        if (cmd != null) {
            savedState = cmd.state;
            cmd.state = -1;
        }
        // Once PIPE OFF waits for the pipe, no writer is typed any more: one still opening has
        // 10 polls to make the file.
        int polls = 10;
        while (!cmd.getInterrupt() && !cmd.finishing() && M.isPiped()
                && !isFound && (M.pipeMode != Midas.PWAIT || polls-- > 0)) {
            // Polls every 0.1 second, calling find each time.
            Time.sleep(.1);
            isFound = find(-1);
        }
        if (isFound) {
        // reset the state
            if (cmd != null) {
                cmd.state = savedState;
            }
        }
    }
    
    public void setFlags(String s) {
        setFlags(Parser.mask(flagsList, s, 0));
    }

    public void setFlags(int f) {
        // Flags are only ever ORed in. A flag that is already set cannot be cleared through this
        // method.
        flags |= f;

        // NATIVE and MKDIR are also recorded as filename qualifiers so the I/O layer sees them.
        if ((flags & NATIVE) != 0) {
            setQualifier("USENATIVE", "Y");
        }
        if ((flags & MKDIR) != 0) {
            setQualifier("MKDIR", "Y");
        }
    }

    /**
     * @return the flags
     */
    public int getFlags() {
        return flags;
    }
    
    public String getFlagsString() {
        return Parser.mask2s(flagsList, getFlags());
    }

    public void update() {
        // hook for subclasses to write back their internals before close
    }

    public void flush() {}

    public void close() {
        if (!isOpen) {
            return;
        }
        if ((M.debug & 1) != 0) {
            M.info("CloseBF tag=" + tag);
        }
        // Only output files let subclasses write back their internals through update before the
        // resource closes.
        if (isOutput) {
            update();
        }
        if (io != null) {
            io.close();
        }
        isOpen = false;
    }

    public int erase(boolean all) {
        // Returns 0 when the file is not there, -1 when delete fails, and 1 when it succeeds.
        if (!find(-1)) {
            return 0;
        }
        if (!io.delete()) {
            return -1;
        }
        return 1;
    }

    public void setName(Object fn) {
        if (fn instanceof FileName) {
            this.fn = (FileName) fn;
        } else {
            this.fn = BaseFile.getFileNameFor(M, Convert.o2s(fn));
        }
        // AUX, TAG and FLAGS qualifiers on the name override the current values. The current value
        // is passed as the default for each one. setAux throws for an unknown AUX path.
        if (this.fn.hasQualifiers()) {
            setAux(Convert.o2s(this.fn.getQualifier("AUX", aux),M));
            setTag(Convert.o2s(this.fn.getQualifier("TAG", tag),M));
            setFlags(Convert.o2s(this.fn.getQualifier("FLAGS", getFlagsString()),M));
        }

        // A tag set explicitly or by qualifier wins over the tag carried by the FileName.
        if (tag == null || tag.length() == 0) {
            tag = this.fn.getTag();
        }
        filename = this.fn.getFullName();
    }

    public FileName getName() {
        return fn;
    }

    public FileName getFileName() {
        return fn;
    }

    public String getMimeType() {
        return "application/octet-stream";
    }


    public static String getMimeType(Object parent, Object fn) {
        BaseFile b = getInstanceFor(parent, fn);
        return b.getMimeType();
    }

    protected void setInternals() {
        size = io.getLength();
    }
    
    public int write(byte[] buf, int offset, int len) {
        
        if ((M.debug & 1) != 0) {
            M.info("WriteBF " + tag + " bytes=" + len);
        }
        int n = io.write(buf, offset, len);
        // Only a positive count moves the tracked offset. Zero and negative results leave it
        // unchanged.
        if (n > 0) {
            this.offset += n;
        }
        return n;
    }

    public int read(byte[] buf, int offset, int len) {
        if ((M.debug & 1) != 0) {
            M.info("ReadBF " + tag + " bytes=" + len);
        }

        int n = io.read(buf, offset, len);
        if (n > 0) {
            this.offset += n;
        } else if (n==-2 && cmd!=null) {
            cmd.setState(7);
        }
        return n;
    }

    public void setFeqTolerance() {
        if (cmd!=null && cmd.args.find("/TOL")) {
            tolerance = cmd.args.getD("/TOL");
        } else {
            tolerance = Tolerance.getTolerance();
        }
    }

    public void setFeqTolerance(double tol) {
        tolerance = tol;
    }

    public double getFeqTolerance() {
        return tolerance;
    }
    

    /**
     * Reads one byte
     */
    public byte readByte() {
        byte[] bb = new byte[1];
        // The return value of read is ignored. If nothing is read, the result is 0.
        read(bb, 0, 1);
        return bb[0];
    }

    public int seek(double off) {
        // The offset is recorded even when no resource is attached yet. The cast to long drops any
        // fraction.
        offset = off;

        if (io != null) {
            io.seek((long)off);
        }
        return 0;
    }

    public double seek() {
        return io.seek();
    }

    public double avail() {
        return io.avail();
    }
    
    public boolean isReady(double n) {
        // Rounds up, so asking for 2.1 bytes checks for 3. Counts above the int range do not fit
        // the cast.
        int avail = (int) Math.ceil(n);
        return io.isReady(avail);
    }

    public String status() {
        return toString() + "\n" + listHeader();
    }

    public String toString() {
        return "Basic Resource=" + (io!=null ? io.getTypeString() : " ") 
             + " Name=" + (fn!=null ? fn.getBasename() : "");
    }

    public String listHeader() {
        return new StringBuilder(80)
             .append("FileName    :  ").append(getURL()).append("\n")
             .append("Size        :  ").append(getSize()).append("\n")
             .append("Comment     :  ").append(getComment()).append("\n")
             .toString();
    }

    public String listKeywords() {
        return "No keywords defined for " + Util.getClassName(this) + " class\n";
    }
    
    public String listElements(double index, int nelem, String format, int listFlags) {
        if (format != null) {
            int radix = flagsToRadix(listFlags);
            Data db = new Data(format, nelem);
            // Elements are fixed-size, so element index i begins at byte i*bpe. For example, index
            // 3 of a 4-byte format seeks to byte 12.
            this.seek(index * db.bpe);
            int n = this.read(db.buf, 0, nelem * db.bpe) / db.bpe;
            
            if (n<=0) {
                return null;
            }
            // spa scales the element count to the number of values to print.
            return db.toString(0, n * db.spa, radix) + "\n";
        }
        
        // Raw mode prints at most 16 bytes per line as a hex dump with a printable-text column.
        // Longer requests recurse on the rest.
        int count = (nelem>16) ? 16 : nelem;
        Data db = new Data("SB",count);
        this.seek(index*db.bpe);
        int n = read(db.buf,0,count);
        if (n<=0) {
            return null;
        }
        StringBuilder byt = new StringBuilder(80);
        StringBuilder asc = new StringBuilder(16);
        StringBuilder extra = new StringBuilder(16);
        for (int j=0; j<16; j++) {
            if (j==8) {
                byt.append(' '); // an extra space in middle to better format output
            }
            byt.append(' ');
            if (j<n) {
                byte b = db.buf[j];
                // Masking each nibble keeps negative bytes as two hex digits. For example, -1
                // prints as "ff", not a sign-extended value.
                byt.append(Integer.toHexString((b>>4) & 0xF));
                byt.append(Integer.toHexString(b & 0xF));
                // Bytes below 0x20 (including all negative bytes) and DEL are shown as '.'.
                if (b<0x20) {
                    asc.append('.');
                } else if (b==0x7F) {
                    asc.append('.');
                } else {
                    asc.append((char) b);
                }
            } else {
                byt.append("  ");
                // Pads the text column of a short last line so the closing bar is followed by
                // spaces to full width.
                extra.append(" ");
            }
        }
        byt.append("  |").append(asc).append("|").append(extra).append('\n');
        if (nelem>16) {
            // The next line continues at index+n, because SB elements are one byte each.
            String more = listElements(index+n, nelem-n, format, listFlags);
            if (more!=null) {
                byt.append(more);
            }
        }
        return byt.toString();
    }

    protected int flagsToRadix(int listFlags) {
        int radix = 10;
        // Checks run in the order 16, 8, 2, so a later flag wins when several are set.
        if ((listFlags & RADIX_16) != 0) {
            radix = 16;
        }
        if ((listFlags & RADIX_8) != 0) {
            radix = 8;
        }
        if ((listFlags & RADIX_2) != 0) {
            // The RADIX_2 flag gives a radix value of 1.
            radix = 1;
        }
        return radix;
    }
    
    public int listElementsPerLine(int nelem, String format, int listFlags) {
        return (format!=null) ? nelem/4 : 16;
    }

    public double getSize() {
        return size;
    }

    public double getOffset() {
        return offset;
    }

    public String getAux() {
        return aux;
    }

    public String getTag() {
        return tag;
    }

    public String getComment() {
        return comment;
    }

    public String getURL() {
        if (io==null) {
            return fn.getFullName();
        }
        return io.getURL();
    }

    /** 
     * @return the qualifier table of the file name
     * @see FileName#getQualifierTable()
     */
    public Table getQualifiers(){
    	return fn.getQualifierTable();
    }

    /**
     * @param name the qualifier
     * @return the qualifier value.
     */
    public Object getQualifier(String name){
        return fn.getQualifier(name);
    }

    /**
     * Sets the value and name pair for the given qualifier
     * @param name
     * @param value
     */
    public void setQualifier(String name, Object value) {
        fn.setQualifier(name, value);
    }

    public boolean setDefaultQualifier(String k, Object v) {
        return getQualifiers().addIfNotPresent(k,v);
    }
    
    public boolean setDefaultQualifiers(Map<String,Object> q) {
        return getQualifiers().addIfNotPresent(q);
    }

    public IOResource getResource() {
        return io;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isStream() {
        return io.isStream();
    }

    public boolean isStreaming() {
        return io.isStreaming();
    }

    public boolean isDir() {
        if (!FileUtil.isLocalFileName(filename)) {
            find(-1);
            return io.exists() && io.isContainer();
        }
        return (M != null ? M.io : new CoreIO()).dexists(fn.getFullName());
    }
    
    public void setSize(double sz) {
        size = sz;
    }

    public void setAux(String aux) {
        // A non-null AUX must name a known search path. Null clears it.
        if (aux !=null && Shell.getAuxPath(aux)==null) {
            throw new MidasException("Can not set AUX to '" + aux + "' for "
                    + getName() + " unknown AUX.");
        }
        this.aux = aux;
    }

    public void setTag(String t) {
        tag = t;
    }

    public void setComment(String c) {
        comment = c;
    }

    public void setExt(String s) {
        fn.setExt(s);
    }

    public void setExtDefault(String s) {
        if (fn.getExt().length() == 0) {
            fn.setExt(s);
        }
    }

    public void setAux(int aux) {
        setAux(Integer.toString(aux));
    }

    public boolean setOutput(boolean f) {
        // Output is turned on only if the OUTPUT flag is set, so this can never enable output that
        // was not requested.
        if (f && (flags & OUTPUT) != 0) {
            isOutput = true;
        } else {
            isOutput = false;
        }
        return isOutput;
    }

    public int rename(String newName) {
        if(!find(-1)) {
            return 0;
        }
        boolean b = CoreIO.rename(getURL(), newName);
        return b ? 1 : -1;
    }
    
    
    /**
     * Generates FileName object from string representation of a file.
     * 
     * @deprecated use {@link #getFileNameFor(MidasReference, String)}
     * @see BaseFile#getFileNameFor(MidasReference, String)
     * @param ref
     * @param fn
     * @return an instance for the file name
     */
    @Deprecated
    public static FileName getFileNameFor(Object ref, String fn) {
        if (ref instanceof MidasReference) {
            return getFileNameFor((MidasReference)ref, fn);
        }
        return getFileNameFor(Convert.ref2Midas(ref), fn);
    }
    
    /**
     * Generates FileName object from string representation of a file.
     * 
     * @param ref
     * @param fn
     * @return an instance for the file name
     */
    public static FileName getFileNameFor(MidasReference ref, String fn) {
        if (fn == null || fn.length() == 0) {
            return new FileName("");
        }
        // A name that starts with a quote is taken literally and skips tag lookup.
        if (fn.charAt(0)=='\"') {
            return new FileName(fn);
        }
        String tagN = null;
        int fncl=fn.length();
        int j = Results.validNameLength(fn, 0);
        if (j>0) {
            char cc = fn.charAt(j-1);
            // When the valid name ends in ')' and a ':' or '=' follows the '(', the parenthesised
            // part is treated as qualifiers. The tag then ends at the '('.
            if (cc==')') {
                int pp = fn.indexOf('(');
                int cln = fn.indexOf(':',pp);
                if (cln >0) {
                    j=pp;
                }
                cln = fn.indexOf('=',pp);
                if (cln>0) {
                    j=pp;
                }
            }

        }
        // A tag is taken only when the valid name covers the whole string or is followed by '{' or
        // '('.
        if (j != 0) {
            if (j==fncl) {
                tagN = fn;
            } else if (fn.charAt(j)=='{') {
                tagN = fn.substring(0, j);
            } else if (fn.charAt(j)=='(') {
                tagN = fn.substring(0, j);
            }
        }
        Results aux = Convert.ref2Results(ref);
        if (tagN != null && aux != null) {
            tagN = tagN.toUpperCase();
            Object obj = aux.get(tagN);
            // A string result, or Data of type 65, replaces the tag text and keeps any suffix. A
            // FileName result is cloned so the stored result is not changed by the appended
            // suffix.
            if (obj instanceof String || obj instanceof Data && ((Data)obj).type==65) {
                if (j == fncl) {
                    fn = obj.toString();
                } else {
                    fn = obj.toString() + fn.substring(j);
                }
            } else if (obj instanceof FileName) {
                FileName fo = ((FileName) obj).cloneOf();
                if (j < fncl) {
                    fo.append(fn.substring(j));
                }
                return fo;
            } else {
                // A tag that matches no usable result is dropped, and the text is used as a plain
                // name.
                tagN = null;
            }
        }
        FileName f = new FileName(fn);
        if (tagN != null)
            f.setTag(tagN);
        return f;
    }

    /**
     * Creates a BaseFile of the proper type (as advised by Registry) based on
     * the filename extension.
     * 
     * @deprecated use {@link #getInstanceFor(MidasReference, Object)}
     * @see BaseFile#getInstanceFor(MidasReference, Object)
     *              
     * @param ref
     *            the parent command (i.e. might be null)
     * @param fn
     *            the file name
     */
    @Deprecated
    public static BaseFile getInstanceFor(Object ref, Object fn) {
        if (ref instanceof MidasReference) {
            return getInstanceFor((MidasReference)ref,fn);
        }
        return getInstanceFor(Convert.ref2Midas(ref), fn);
    }
    
    /**
     * Creates a BaseFile of the proper type (as advised by Registry) based on the filename extension,
     * or on the FG qualifier if present.
     * @param ref the parent command (i.e. might be null)
     * @param name the file name
     * @return the base file
     */
    public static BaseFile getInstanceFor(MidasReference ref, Object name) {
    	BaseFile b;
        String fg = null, ext;
        FileName fn;
        if (name instanceof FileName) {
            fn = (FileName)name;
        } else {
            fn = getFileNameFor(ref, Convert.o2s(name));
        }
        if ((fg=Convert.o2s(fn.getQualifier("FG")))==null) {
            ext = fn.getExt();
        } else {
            ext = fg;
        }
        
        // A name with a root but no extension (and no FG qualifier) always becomes a DataFile.
        if (ext.length()==0 && fn.getRoot().length()>0) {
            return new DataFile(ref, name);
        }
        String hdl;
        // An FG value that contains a dot is used directly as a handler class name and skips the
        // registry.
        if (fg != null && fg.indexOf('.')>0) {
            hdl=fg;
        } else {
            hdl = Registry.getHandlerName("FILE."+ext.toUpperCase());
        }
        if (hdl == null) {
            b = new BaseFile(ref, name);
        } else {
            b = (BaseFile)Shell.getInstanceForClassName(hdl);
            b.init(ref, name);
        }
        if (b instanceof TextFile) {
            // Every TextFile gets flag 8192, which is FORCEABORT.
            b.setFlags(8192);
        }
        return b;
    }

    public Object[] getEntries() {
        return null;
    }

    
    /* ============== Statics =================== */

    public static final String propertyList = "Name,Size,Comment,Qualifiers";
    
    public static final int BASE=0;
    public static final int DATA=1;
    public static final int TEXT=2;
    public static final int IMAGE=3;
    public static final int SHAPE=4;
    public static final int DBF=5;
    public static final int ZIP=6;
    public static final int TAR=7;
    public static final int JAR=8;
    
    public static final String flagsList =
        "Input,Output,Wrap,Append,Flush,NoAbort,Optional,Native,ReOpen,Wait,"+
        "HeaderOnly,Truncate,MkDir,ForceAbort,AlwaysReOpen,NoOpen,PktHdr,WarnEmpty";
    public static final int INPUT      = 0x1;   // file is input
    public static final int OUTPUT     = 0x2;   // file is output
    public static final int WRAP       = 0x4;   // file size should be twice max size
    public static final int APPEND     = 0x8;   // append to EOF, add EOF
    public static final int FLUSH      = 0x10;  // this file is always flushed to disk
    public static final int NOABORT    = 0x20;  // caller will handle any errors
    public static final int OPTIONAL   = 0x40;  // allow for operation to fail
    public static final int NATIVE     = 0x80;  // use native format, skip header
    public static final int REOPEN     = 0x100; // closes and reopens between each chunk (read/write)
    public static final int WAIT       = 0x200; // wait for the file to appear when piped
    public static final int HEADERONLY = 0x400; // only open the header, not the data
    public static final int TRUNCATE   = 0x800; // trucates files upon open if they exist
    public static final int MKDIR      = 0x1000; // permits parents to be created.
    public static final int FORCEABORT = 0x2000; // will force an abort no matter what
    public static final int ALWAYSREOPEN= 0x4000; // always opens and closes parts of a file without keeping the resource open in between
    public static final int NOOPEN     = 0x8000; // do not open the file (override open)
    public static final int PKTHDR     = 0x10000;
    public static final int WARNEMPTY  = 0x20000;
    
    public static final int INOUT=INPUT|OUTPUT;
    
    public static final int DEF_FLAGS = TRUNCATE;
    
    public static final int EQ_BIN       = 1;
    public static final int EQ_SIZE      = 2;
    public static final int EQ_HDR       = 4;
    public static final int EQ_DATA      = 8;
    public static final int EQ_KEY       = 0x10;
    public static final int EQ_TOL       = 0x20;
    static final int EQ_MAG       = 0x40;
    static final int EQ_CS        = 0x80;
    static final int EQ_VEQ       = 0x100;
    static final int EQ_ABSTOL    = 0x200; 

    public static final int EQ_DEF=0x8000;
    
    // radix flags for listElements
    public static final int RADIX_10  =0;
    public static final int RADIX_16 = 1;
    public static final int RADIX_2 = 1<<1;
    public static final int RADIX_8 = 1<<2;

    
    static class CouldNotFindException extends MidasException {
        private static final long serialVersionUID = 100271L;

        public CouldNotFindException() {            
            super("Could not find");
        }
        
    }
    
    /**
     * Parses the compare flags following the first '/' of the given string.
     * <br>B=binary (EQ_BIN)
     * <br>S=size (EQ_SIZE)
     * <br>H=header (EQ_HDR)
     * <br>D=data (EQ_DATA)
     * <br>K=keys (EQ_KEY)
     * <br>T=tolerance (EQ_TOL)
     * @return the flag mask, or EQ_DEF if no '/' is present
     */
    public static int parseFileTestFlag(String s) {
        int k = s.indexOf("/");
        if (k < 0) return BaseFile.EQ_DEF;
        // Letter positions map to bits in order: B=1, S=2, H=4, D=8, K=0x10, T=0x20. Each '/' is
        // turned into '|' so "x/B/S" gives EQ_BIN|EQ_SIZE.
        String il = "B,S,H,D,K,T,,,";
        return Parser.mask(il, s.substring(k + 1).replace('/', '|'), 0);
    }

    /// ==== new Object based  equals
    
    public int hashCode() {
        //well its better then nothing...
        return (int)getSize();
    }
    
    public boolean equals(Object o) {
        return equals(o, EQ_DEF);
    }
    
    public boolean equals(Object o, int mask) {
        return equalsBF(o, mask);
    }
    
    public boolean equalsBF(Object o, int mask) {
        if (this==o) {
            return true;
        }
        if (o==null) {
            return false;
        }
        boolean rt = false;
        if (o.getClass()==getClass()) {
            final BaseFile F = this;
            final BaseFile OF = (BaseFile) o;
            // Both files are opened with their current flags and closed afterwards, so any earlier
            // position is lost.
            F.open();
            OF.open();

            if (mask == EQ_DEF) {
                mask = EQ_BIN | EQ_SIZE;
            }
            boolean a = false, b = false;
            if ((mask & EQ_SIZE) != 0) {
                a = (F.getSize() == OF.getSize());
            } else {
                a = true;
            }

            if ((mask & EQ_BIN) != 0) {
                // The byte check covers only the shorter length. Without EQ_SIZE, a file that is a
                // prefix of another compares equal.
                double len = Math.min(F.getSize(), OF.getSize());
                b = compare(F, OF, 0, len) == 0;
            } else {
                b = true;
            }
            rt = a&&b;
            F.close();
            OF.close();
        }
        return rt;
    }

    /**
     * Compares n bytes of two files starting at the given offset.
     * @return 0 if equal, 1 otherwise
     */
    public static int compare(BaseFile F, BaseFile OF, double ofs, double n) {
        
        // Buffers are sized to the smaller of BUFFER_SIZE and n. A zero-length compare allocates
        // empty buffers and returns 0.
        int buf_sz = (int)Math.min(BUFFER_SIZE,n); 
        final byte[] buf1 = new byte[buf_sz];
        final byte[] buf2 = new byte[buf_sz];
        F.seek(ofs);
        OF.seek(ofs);
        for (double tot_read = 0; tot_read<n; ) {
            int np = (int) Math.min(buf_sz, n - tot_read);
        
            int read1 = readBytes(buf1,F, np);
            // End of file in either file before np bytes, even a partial block, counts as a
            // difference.
            if (read1 < 0) {
                return 1;
            }
            int read2 = readBytes(buf2,OF,np);
            if (read2 < 0) {
                return 1;
            }
            // np can be smaller than the buffer on the last chunk. The whole buffers are compared,
            // so the tails left from the previous chunk must match too.
            if (!Arrays.equals(buf1, buf2)) {
                return 1;
            }
            tot_read+=np;
        }

        return 0;
    }


    private static int readBytes(byte[] buf, BaseFile F, int n) {
        boolean eof = false;
        int nread = 0;
        // A read of zero bytes means no data yet, so the loop pauses and retries instead of giving
        // up.
        while (nread < n && !eof) {
            int r = F.read(buf,nread, n - nread);
            if (r < 0) {
                eof = true;
            } else if (r == 0) {
                Time.sleep(Shell.getSharedMidasContext().pause);
            } else {
                nread += r;
            }
        }
        // End of file is reported as a negated count, so the caller can tell it apart from a full
        // read. A partial read of n>0 bytes that hits end of file returns -n.
        return eof ? -nread : nread;
    }

    @Deprecated
    public static int copy(BaseFile file, BaseFile ofile) {
        final byte[] buf = new byte[BUFFER_SIZE];
        boolean eof = false;

        while (!eof) {
            int read = file.read(buf,0,buf.length);
            if (read == 0) {
                Time.sleep(Shell.getSharedMidasContext().pause);
            } else if (read < 0) {
                eof = true;
            } else {
                ofile.write(buf,0,read);
            }
        }
        return 0;
    }

    /**
     * Recursively deletes a file or directory.
     * @return count of files and directories deleted
     */
    public static int delete(String filename) {
        int cnt = 0;
        File file = new File(filename);
        if (file.isDirectory()) {
            String[] children = file.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    // Children are deleted first, since a directory must be empty before it can be
                    // deleted. Each item that is actually removed adds 1.
                    cnt += delete("" + new File(filename, children[i]));
                }
            }

            if (file.delete()) {
                cnt++;
            }
        } else {
            if (file.delete()) {
                cnt++;
            }
        }
        return cnt;
    }

}
