package nxm.sys.lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nxm.sys.inc.ListFile;
import nxm.sys.inc.MidasReference;
import nxm.sys.inc.PacketHandler;
import nxm.sys.inc.PlotFile;
import nxm.sys.inc.Units;
import nxm.sys.libg.Layer;

/**
 * The typed binary data file of the system: a 512-byte header, the data, and an extended header
 * of keywords. The data may be kept in a separate (detached) file, may flow through a pipe, and
 * may be wrapped in packets by a {@link PacketHandler}.
 *
 * <h3>Header layout</h3>
 * All numbers of the header are in the header representation (bytes 4-7). Offsets in bytes:
 * <pre>
 *   0  4S version ("BLUE")
 *   4  4S header representation ("IEEE" big endian, "EEEI" little endian)
 *   8  4S data representation
 *  12  L  detached: 0 attached, 1 data in NAME.det, 2 data in NAME.ext (ext in main keyword DETEXT)
 *  16  L  protected
 *  20  L  pipe (1 for a pipe)
 *  24  L  extended header start (512-byte blocks)
 *  28  L  extended header size (bytes)
 *  32  D  data start (bytes)
 *  40  D  data size (bytes)
 *  48  L  type (1000, 2000, 3000, 5000 ...)
 *  52  2S format (mode S,C,V,Q,M,T,X,1-9,N; type D,F,X,L,I,B,N,P,A,H)
 *  54  I  flag mask
 *  56  D  time code (seconds since 1950, extra precision in main keyword TC_PREC)
 *  64  I  inlet
 *  66  I  outlets
 *  68  L  outlet mask
 *  72  L  pipe location
 *  76  L  pipe size
 *  80  D  next in byte
 *  88  D  next out byte
 *  96  8D next out byte of outlets 1..8
 * 160  L  length of the main keywords
 * 164  92 main keywords "NAME=VALUE\0..."
 * 256     adjunct header, by type class
 * </pre>
 * Adjunct of type 1000 (vectors) and 2000 (frames):
 * <pre>
 * 256 D xstart  264 D xdelta  272 L xunits  276 L frame size (subsize)
 * 280 D ystart  288 D ydelta  296 L yunits  300 L buffer id
 * </pre>
 * Adjunct of type 3000 (records): 256-300 as above with 276 = number of subrecords and
 * 300 = record length; 304 holds 26 subrecords of 8 bytes (4S name, 2S format, I offset).
 * Adjunct of type 5000 (state vectors): 256-300 as for 3000 (276 = number of components);
 * 304 holds 14 components of 8 bytes (4S name, 2S format, B type, B units), 416 the reference
 * frame (8S, "quadword 0") and 424-504 the quadwords 1..11 (D).
 * Subrecord names longer than 4 characters, or more subrecords than fit, are kept in full in the
 * extended keyword SUBRECORDS ("NAME|FORMAT|OFFSET|TYPE|UNITS,...").
 *
 * <h3>Positions</h3>
 * Positions and sizes given to the data methods ({@link #seek(double)}, {@link #getSize()},
 * {@link #read(Data,int)} ...) count elements: a sample of a type 1000 file, a frame of a type
 * 2000 file, a record of a type 3000/5000 file. The header fields data start and data size count
 * bytes.
 */
public class DataFile extends BaseFile implements ListFile, PlotFile, Cloneable {

    public static final String propertyList =
        "Name,Type,Format,Size,Qualifiers,XStart,XDelta,XUnits,YStart,YDelta,YUnits,DataStart,DataSize";

    /** Length of the main header in bytes. */
    public static final int HEADER_SIZE = 512;
    /** Maximum number of subrecords held in a type 3000 adjunct. */
    public static final int MAX_SUBRECORDS = 26;
    /** Maximum number of components held in a type 5000 adjunct. */
    public static final int MAX_COMPONENTS = 14;

    /** The main header buffer (in the header representation). */
    public byte[] hb = new byte[HEADER_SIZE];
    /** The resource holding the header (the same as {@link #io} unless the data is detached). */
    public IOResource ioh;
    /** The detached packet header file, if any (see {@link PacketHandler#setFileName}). */
    public DataFile hp;
    /** The keywords of the file. */
    public Keywords keywords = new Keywords();
    /** The time line of the file, or null. */
    public TimeLine timeLine;
    /** A data buffer kept for the user of the file. */
    public Data buffer;
    /** The type class (type / 1000). */
    public int typeClass = 1;
    /** Scalars per atom of the format. */
    public int spa = 1;
    /** Atoms per element (the frame size of a type 2000 file, else 1). */
    public int ape = 1;
    /** Bytes per atom (the record length for record files). */
    public int bpa = 1;
    /** Bytes per scalar of the format type (negative: bits of a packed type). */
    public int bps = 1;
    /** Bytes per element. */
    public double dbpe = 1;

    /** The packet handler, or null. */
    protected PacketHandler pkh;

    /**
     * Representation bytes: 'I' and 'C' are big endian, any other value little endian (see isBig).
     */
    private byte headRep = nativeRep();
    private byte dataRep = nativeRep();
    private String typeList = "";
    private String formatList = "";
    private List<SubRec> recs = new ArrayList<SubRec>();
    /**
     * Kept in bytes so fractional element sizes (packed bit types) add up exactly. seek() converts
     * it to elements through dbpe.
     */
    private double pos = 0;                 // data bytes from the data start
    private boolean dataStartSet = false;   // data start given by the user (or a pipe)
    private boolean headerLoaded = false;   // header read or created by open
    /**
     * While true, setTimeAtIndex stores the time in pendingIndex/pendingTime, because the header
     * is not loaded yet.
     */
    private boolean loading = false;        // inside open, before the header is loaded
    private double pendingIndex;            // time set while loading
    private Time pendingTime;
    private int timeLineLength = 0;
    private int xferLength = 0;
    private int consLength = 0;
    /**
     * Only the first ovlLen bytes of ovl are valid. rawRead shifts them down without shrinking the
     * array.
     */
    private byte[] ovl = new byte[0];       // bytes read from a stream but not consumed
    private int ovlLen = 0;
    private DataFile nextDF, prevDF;
    private int pipeSize = 0;
    private boolean protOverride = false;

    /** One subrecord (type 3000) or component (type 5000). */
    private static final class SubRec {
        String name, format;
        int offset, type, units;

        SubRec(String name, String format, int offset, int type, int units) {
            this.name = name;
            this.format = format;
            this.offset = offset;
            this.type = type;
            this.units = units;
        }

        SubRec copy() {
            return new SubRec(name, format, offset, type, units);
        }

        int bytes() {
            // The size of one subrecord comes from its format through Data.getBPA.
            return Data.getBPA(format);
        }
    }

    // ======================== construction ========================

    public DataFile() {
        super();
        initMain();
    }

    public DataFile(String name) {
        this();
        init((Object)null, name);
    }

    public DataFile(Object ref, Object name) {
        this();
        init(ref, name);
    }

    public DataFile(MidasReference ref, Object name) {
        this();
        init(ref, name);
    }

    /**
     * Creates an output file modelled on another file.
     * @see #init(Object, Object, DataFile, int)
     */
    public DataFile(Object ref, Object name, DataFile template, int flags) {
        this();
        init(ref, name, template, flags);
    }

    /**
     * Creates a file of the given type and format.
     * @see #init(Object, Object, String, String, int)
     */
    public DataFile(Object ref, Object name, String types, String formats, int flags) {
        this();
        init(ref, name, types, formats, flags);
    }

    private void initRef(Object ref, Object name) {
        if (ref instanceof MidasReference) init((MidasReference)ref, name);
        else init(Convert.ref2Midas(ref), name);
    }

    /**
     * Sets up a file of given type and format. For an output file the first type of the list
     * and the first format of the list are used; for an input file the lists give the types and
     * formats accepted when it is opened. A type ending in 000 accepts its whole type class; in a
     * format '#' stands for any numeric type or any mode, '*' (or '?') for anything. Empty lists
     * accept everything.
     * @param ref the parent (command or Midas context)
     * @param name the file name
     * @param types comma separated list of types, e.g. "1000,2000"
     * @param formats comma separated list of formats, e.g. "S#,C#"
     * @param flags open flags (see {@link BaseFile})
     */
    public void init(Object ref, Object name, String types, String formats, int flags) {
        initRef(ref, name);
        typeList = (types == null) ? "" : types.trim().toUpperCase();
        formatList = (formats == null) ? "" : formats.trim().toUpperCase();
        if (typeList.length() > 0) {
            // Only the first entry sets the type of a new file. The whole list is checked by
            // checkTypes() when an input is opened.
            String t = typeList.split(",")[0].trim();
            if (StringUtil.isNumber(t)) setType((int)Convert.s2d(t));
        }
        if (formatList.length() > 0) {
            String f = formatList.split(",")[0].trim();
            // A single letter is a type in mode S. Wildcards become S and F, so "#F" gives "SF",
            // "C#" gives "CF" and "*" gives "SF".
            if (f.length() == 1) f = "S" + f;
            if (f.length() >= 2) {
                char m = f.charAt(0), t = f.charAt(1);
                if (m == '#' || m == '*' || m == '?') m = 'S';
                if (t == '#' || t == '*' || t == '?') t = 'F';
                setFormat("" + m + t);
            }
        }
        // Flags of 0 leave the current flags as they are.
        if (flags != 0) setFlags(flags);
    }

    /**
     * Sets up an output file modelled on another file: its header (type, format, axes,
     * subrecords, time code, packet handler), keywords and time line are copied; its size starts
     * at zero. The OUTPUT flag is added to the given flags.
     * @param ref the parent (command or Midas context)
     * @param name the file name
     * @param template the file to copy (may be null)
     * @param flags open flags
     */
    public void init(Object ref, Object name, DataFile template, int flags) {
        initRef(ref, name);
        if (template != null) copyHeaderFrom(template);
        setFlags(flags | OUTPUT);
    }

    private void copyHeaderFrom(DataFile t) {
        // The template's in-memory keywords, subrecords and pipe state must reach its header
        // buffer before the raw copy.
        t.syncHeader();
        System.arraycopy(t.hb, 0, hb, 0, HEADER_SIZE);
        headRep = t.headRep;
        dataRep = t.dataRep;
        recs = copyRecs(t.recs);
        keywords = t.keywords.copy();
        keywords.setScope("");
        timeLine = (t.timeLine == null) ? null : t.timeLine.copy();
        timeLineLength = t.timeLineLength;
        pkh = (t.pkh == null) ? null : t.pkh.cloneOf();
        // For a stream template the data start is not kept. Otherwise createNew() keeps the
        // template's data start, because dataStartSet is true.
        boolean stream = (t.io != null && t.io.isStream());
        dataStartSet = !stream;
        // the copy is a new file in the native representation, with no data yet
        convertHeaderRep(Data.getRepName(nativeRep()));
        // The header conversion above only reorders header numbers. The new file writes its data
        // natively, so the data representation is reset as well.
        dataRep = nativeRep();
        putHS(8, 4, Data.getRepName(dataRep));
        putHS(0, 4, getClassVersion());
        putHL(16, 0);
        putHL(20, 0);
        putHL(24, 0);
        putHL(28, 0);
        // A stream template's data start is reset to 512, or 0 for detached data, which has no
        // header in front.
        if (stream) putHD(32, getDetached() != 0 ? 0 : HEADER_SIZE);
        putHD(40, 0);
        // Bytes 64 to 159 hold the pipe fields (inlet to the per-outlet out bytes). A new file
        // starts with none.
        Arrays.fill(hb, 64, 160, (byte)0);
        updateInternals();
    }

    private static List<SubRec> copyRecs(List<SubRec> l) {
        List<SubRec> c = new ArrayList<SubRec>(l.size());
        for (SubRec r : l) c.add(r.copy());
        return c;
    }

    /**
     * Sets the main header to its defaults (version, native representations, type 1000, format
     * SF, data start 512, no data, unit deltas) and clears the keywords and subrecords.
     */
    protected void initMain() {
        // All fields not set below, including pipe fields and the adjunct, start at zero.
        Arrays.fill(hb, 0, HEADER_SIZE, (byte)0);
        headRep = nativeRep();
        dataRep = nativeRep();
        putHS(0, 4, getClassVersion());
        putHS(4, 4, Data.getRepName(headRep));
        putHS(8, 4, Data.getRepName(dataRep));
        putHD(32, HEADER_SIZE);
        putHL(48, 1000);
        putHS(52, 2, "SF");
        putHD(264, 1.0);
        putHD(288, 1.0);
        recs.clear();
        keywords = new Keywords();
        updateInternals();
    }

    /** @return a copy of this file object with its own header, keywords and time line */
    public DataFile copy() {
        DataFile c;
        try {
            c = (DataFile)clone();
        } catch (CloneNotSupportedException e) {
            throw new MidasException("DataFile: copy failed", e);
        }
        syncHeader();
        c.hb = hb.clone();
        c.recs = copyRecs(recs);
        c.keywords = keywords.copy();
        c.timeLine = (timeLine == null) ? null : timeLine.copy();
        c.ovl = ovl.clone();
        c.nextDF = null;
        return c;
    }

    // ======================== header access ========================

    private static byte nativeRep() {
        byte r = Shell.rep;
        // A nonzero Shell.rep overrides the byte order of the machine.
        if (r == 0) r = (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) ? (byte)'I' : (byte)'E';
        return r;
    }

    private static boolean isBig(byte rep) {
        return rep == 'I' || rep == 'C';
    }

    private static ByteOrder order(byte rep) {
        return isBig(rep) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }

    private ByteBuffer hbb() {
        // A fresh wrapper each call, so a change of headRep takes effect at once. Only absolute
        // get and put are used, so the buffer position does not matter.
        return ByteBuffer.wrap(hb).order(order(headRep));
    }

    private int getHL(int off) { return hbb().getInt(off); }
    private short getHI(int off) { return hbb().getShort(off); }
    private double getHD(int off) { return hbb().getDouble(off); }
    private void putHL(int off, int v) { hbb().putInt(off, v); }
    private void putHI(int off, short v) { hbb().putShort(off, v); }
    private void putHD(int off, double v) { hbb().putDouble(off, v); }

    private String getHS(int off, int len) {
        return new String(hb, off, len, StandardCharsets.ISO_8859_1);
    }

    private void putHS(int off, int len, String s) {
        if (s == null) s = "";
        // Text is cut or space-padded to len. Each char keeps its low 8 bits only.
        for (int i = 0; i < len; i++) hb[off+i] = (byte)((i < s.length()) ? s.charAt(i) : ' ');
    }

    /** Takes the header and data representations from the header buffer. */
    private void parseReps() {
        byte r = Data.getRep(getHS(4, 4));
        headRep = (r != 0) ? r : nativeRep();
        r = Data.getRep(getHS(8, 4));
        // An unreadable data representation is taken to be the same as the header's.
        dataRep = (r != 0) ? r : headRep;
    }

    /** @return the version of the header, e.g. "BLUE" */
    public String getVersion() {
        return getHS(0, 4).trim();
    }

    /** @return the version of header this class reads and writes */
    public String getClassVersion() {
        return "BLUE";
    }

    /**
     * Converts the numeric fields of the header buffer to another representation.
     * @param rep the representation name, e.g. "IEEE" or "EEEI"
     */
    public void convertHeaderRep(String rep) {
        byte nr = Data.getRep(rep);
        if (nr == 0) nr = nativeRep();
        // Only byte order matters. Converting between two names of the same order just relabels
        // the header.
        if (isBig(nr) != isBig(headRep)) {
            // Type and subrecord count are read before any swap, while getHL still decodes in the
            // old order.
            int tc = getHL(48) / 1000;
            int nsub = getHL(276);
            // Pairs of offset and length of every numeric field. Text fields (0-11, 52-53) and the
            // main keywords (164-255) are never swapped.
            int[] common = {12,4, 16,4, 20,4, 24,4, 28,4, 32,8, 40,8, 48,4, 54,2, 56,8, 64,2, 66,2,
                            68,4, 72,4, 76,4, 80,8, 88,8, 96,8, 104,8, 112,8, 120,8, 128,8, 136,8,
                            144,8, 152,8, 160,4};
            for (int i = 0; i < common.length; i += 2) swapHeader(common[i], common[i+1]);
            // Classes 1 to 5 share the axis block from 256 to 303.
            if (tc >= 1 && tc <= 5) {
                int[] adj = {256,8, 264,8, 272,4, 276,4, 280,8, 288,8, 296,4, 300,4};
                for (int i = 0; i < adj.length; i += 2) swapHeader(adj[i], adj[i+1]);
            }
            if (tc == 3) {
                // For type 3000 only the 2-byte offset of each subrecord is numeric; names and
                // formats are text.
                for (int i = 0; i < Math.min(Math.max(nsub, 0), MAX_SUBRECORDS); i++) swapHeader(310 + 8*i, 2);
            } else if (tc == 5) {
                // For type 5000, quadwords 1 to 11 lie at 424 to 504. Component type and units are
                // single bytes, and the frame text at 416 needs no swap.
                for (int q = 1; q <= 11; q++) swapHeader(416 + 8*q, 8);
            }
        }
        // headRep changes only after the swaps, so the swaps read the fields in their old order.
        headRep = nr;
        putHS(4, 4, Data.getRepName(nr));
    }

    private void swapHeader(int off, int len) {
        for (int i = 0, j = len - 1; i < j; i++, j--) {
            byte b = hb[off+i];
            hb[off+i] = hb[off+j];
            hb[off+j] = b;
        }
    }

    /** Puts the main keywords, subrecords and pipe state into the header buffer. */
    private void syncHeader() {
        // The PACKET keyword is refreshed from the handler, so loadExisting() can rebuild the same
        // handler from the header.
        if (pkh != null) keywords.putMain("PACKET", pkh.getConfiguration(this), true);
        byte[] mk = keywords.packMain();
        // Bytes 160 to 255 are cleared first, so a shorter keyword block leaves no stale bytes.
        // Keywords beyond Keywords.MAIN_SIZE are cut.
        Arrays.fill(hb, 160, 256, (byte)0);
        int n = Math.min(mk.length, Keywords.MAIN_SIZE);
        System.arraycopy(mk, 0, hb, 164, n);
        putHL(160, n);
        packRecs();
        Pipe p = getPipe();
        // Pipe fields are written only while the file is on a pipe; otherwise the values already
        // in the header stay.
        if (p != null) {
            putHL(20, 1);
            putHI(64, p.getInlet());
            putHI(66, p.getOutlets());
            putHL(68, p.outMask);
            putHL(76, p.getSize());
            putHD(80, p.getInByte());
            putHD(88, p.getOutByte(0));
            // The header has room for outlets 1 to 8 only; further outlets are not recorded.
            for (int i = 1; i <= 8 && i <= p.getMaxOutlets(); i++) putHD(96 + 8*(i-1), p.getOutByte(i));
        }
    }

    /** Derives the element geometry and size from the header. */
    private void updateInternals() {
        String f = getFormat();
        char m = f.charAt(0), t = f.charAt(1);
        typeClass = getHL(48) / 1000;
        bps = Data.getBPS((byte)t);
        // Mode N counts one scalar per atom.
        spa = (m == 'N') ? 1 : Data.getSPA((byte)m);
        // A negative bps is a bit count. For example, bps -4 gives 0.5 bytes per scalar.
        double bytesPerScalar = (bps > 0) ? bps : -bps / 8.0;
        if (isRecordType()) {
            int rl = getHL(300);
            // A record length of zero in the header is computed from the subrecords. With no
            // subrecords either, one atom of the format is used.
            if (rl <= 0) rl = recsLength();
            ape = 1;
            dbpe = (rl > 0) ? rl : spa * bytesPerScalar;
            bpa = (int)Math.max(1, dbpe);
        } else {
            int fs = getHL(276);
            // Only type 2000 uses the frame size as atoms per element. For example, CF with frame
            // size 1024 gives spa 2, 4 bytes per scalar and dbpe 1024*2*4 = 8192.
            ape = (typeClass == 2 && fs > 0) ? fs : 1;
            bpa = (int)Math.max(1, Math.round(spa * bytesPerScalar));
            dbpe = ape * spa * bytesPerScalar;
        }
        // This catches 0 and NaN, so divisions by dbpe below stay finite.
        if (!(dbpe > 0)) dbpe = 1;
        computeSize();
    }

    /** Number of data bytes (without packet headers) described by the data size. */
    private double dataBytes() {
        double ds = getDataSize();
        if (pkh != null) {
            try {
                // The handler turns a raw byte count that includes packet headers into data bytes.
                // Results that are not positive, or are infinite, are ignored.
                double d = pkh.packetToDataOffset(this, ds);
                if (d > 0 && !Double.isInfinite(d)) ds = d;
            } catch (RuntimeException e) {
                // unknown packet size: use the raw size
            }
        }
        return ds;
    }

    private void computeSize() {
        // A partial trailing element is not counted; for example, 10 bytes with dbpe 4 give size
        // 2. The 1e-9 keeps 2.9999999999 from flooring to 2.
        size = Math.floor(dataBytes() / dbpe + 1e-9);
    }

    private boolean isRecordType() {
        return typeClass == 3 || typeClass == 5;
    }

    // ======================== header fields ========================

    /** @return the detached mode: 0 attached, 1 data in NAME.det, 2 data in NAME.&lt;DETEXT&gt; */
    public int getDetached() {
        return getHL(12);
    }

    /**
     * Sets the detached mode: a number is the mode (0 attached, 1 data in a file of extension
     * "det"), a text that is no number the extension of the detached data file (mode 2).
     */
    public void setDetached(Object detached) {
        if (detached instanceof Number) {
            setDetachedMode(((Number)detached).intValue());
            return;
        }
        // Null or empty means mode 1. A number text is a mode. Other text is an extension, so
        // ".dat" gives mode 2 with DETEXT "dat".
        String det = (detached == null) ? "" : Convert.o2s(detached).trim();
        if (det.length() == 0) det = "1";
        if (StringUtil.isNumber(det)) {
            setDetachedMode((int)Convert.s2d(det));
        } else {
            if (det.startsWith(".")) det = det.substring(1);
            keywords.putMain("DETEXT", det, true);
            putHL(12, 2);
        }
    }

    private void setDetachedMode(int det) {
        putHL(12, det);
        // DETEXT only applies to mode 2, so it is dropped for the other modes.
        if (det != 2) keywords.deleteMain("DETEXT");
    }

    private String getDetachExt() {
        String e = (getDetached() == 2) ? keywords.getMain("DETEXT") : null;
        return (e == null || e.length() == 0) ? "det" : e;
    }

    /** @return the name of the detached data file (the header name with its extension) */
    public String getDetachName() {
        String ext = getDetachExt();
        String u = (ioh != null) ? ioh.getURL() : null;
        // For a local header, the detached name is the header path with its extension replaced.
        // For example, "file:/d/x.tmp" in mode 1 gives "/d/x.det", without "file:".
        if (u != null && u.startsWith("file:")) {
            String p = u.substring(5);
            int s = Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\'));
            int d = p.lastIndexOf('.');
            // Only a dot after the last delimiter is an extension dot, so "/a.b/x" keeps its full
            // name.
            if (d > s) p = p.substring(0, d);
            return p + "." + ext;
        }
        FileName f = fn.cloneOf();
        f.setExt(ext);
        return f.getFullName();
    }

    public boolean getProtected() {
        return getHL(16) != 0;
    }

    public void setProtected(boolean p) {
        putHL(16, p ? 1 : 0);
    }

    /** Protection override: 0 lets a protected file be opened for writing. */
    public void setProt(int p) {
        // Only 0 sets the override; any other value clears it again.
        protOverride = (p == 0);
    }

    public int getExtStart() {
        return getHL(24);
    }

    /** Sets the start of the extended header in 512-byte blocks. */
    public void setExtStart(int blocks) {
        putHL(24, blocks);
    }

    public int getExtSize() {
        return getHL(28);
    }

    /** Sets the size of the extended header in bytes. */
    public void setExtSize(int bytes) {
        putHL(28, bytes);
    }

    /** @return the byte offset of the data */
    public double getDataStart() {
        return getHD(32);
    }

    public void setDataStart(double start) {
        putHD(32, start);
        dataStartSet = true;
        // Once open, the resource moves at once so the next read or write uses the new start.
        if (isOpen && headerLoaded) seekIO();
    }

    public void setDataStart(long start) {
        setDataStart((double)start);
    }

    /** @return the number of data bytes */
    public double getDataSize() {
        return getHD(40);
    }

    public void setDataSize(double bytes) {
        putHD(40, bytes);
        computeSize();
    }

    /** @return the byte offset just past the data */
    public double getDataStop() {
        return getDataStart() + getDataSize();
    }

    public int getType() {
        return getHL(48);
    }

    public void setType(int type) {
        boolean wasRecord = isRecordType();
        putHL(48, type);
        typeClass = type / 1000;
        // A file that just became a record type gets its record length from the subrecords it
        // already has.
        if (isRecordType() && !wasRecord) putHL(300, recsLength());
        if (isRecordType()) {
            // A record file with subrecords always has format NH.
            if (!recs.isEmpty() && !getFormat().equals("NH")) putHS(52, 2, "NH");
            packRecs();
        }
        updateInternals();
    }

    /** @return the type class (type / 1000) */
    public int getTypeCodeClass() {
        return typeClass;
    }

    /** @return the 2-character format, e.g. "SF" */
    public String getFormat() {
        String f = getHS(52, 2);
        // A blank or control character in either place gives "SB".
        if (f.charAt(0) <= ' ' || f.charAt(1) <= ' ') return "SB";
        return f;
    }

    /** Sets the format, e.g. "CF" ("F" alone means "SF"). */
    public void setFormat(String f) {
        if (f == null || f.trim().length() == 0) return;
        f = f.trim().toUpperCase();
        if (f.length() == 1) f = "S" + f;
        // Only the first two characters are kept; "CFX" becomes "CF".
        putHS(52, 2, f.substring(0, 2));
        updateInternals();
    }

    public byte getFormatMode() {
        return (byte)getFormat().charAt(0);
    }

    public byte getFormatType() {
        return (byte)getFormat().charAt(1);
    }

    public void setFormatMode(byte mode) {
        setFormat("" + (char)mode + getFormat().charAt(1));
    }

    public void setFormatType(byte type) {
        setFormat("" + getFormat().charAt(0) + (char)type);
    }

    /** Sets the data representation, e.g. "IEEE" or "EEEI". */
    public void setDataRep(String rep) {
        byte r = Data.getRep(rep);
        if (r == 0) throw new MidasException("DataFile: unknown representation '" + rep + "'");
        dataRep = r;
        putHS(8, 4, Data.getRepName(r));
    }

    /** @return the data representation name */
    public String getDataRep() {
        return Data.getRepName(dataRep);
    }

    // ---------- time code ----------

    /** @return the time code: the time of abscissa 0 */
    public Time getTime() {
        double tc = getHD(56);
        double prec = 0;
        String p = keywords.getMain("TC_PREC");
        if (p != null) {
            try {
                prec = Double.parseDouble(p.trim());
            } catch (NumberFormatException e) {
                prec = 0;
            }
        }
        // The header double holds whole and fractional seconds together. TC_PREC adds back the
        // fraction it could not hold.
        double whole = Math.floor(tc);
        return new Time(whole, (tc - whole) + prec);
    }

    public void setTime(Time t) {
        setTime(t.getWSec(), t.getFSec());
    }

    /** Sets the time code from whole and fractional seconds since 1950. */
    public void setTime(double wsec, double fsec) {
        double tc = wsec + fsec;
        // prec is the part of fsec lost when adding it to wsec. For example, wsec 2e9 and fsec
        // 1e-12 store tc 2e9 and TC_PREC 1e-12. Below 1e-15 the keyword is dropped.
        double prec = (wsec - tc) + fsec;
        putHD(56, tc);
        if (Math.abs(prec) > 1e-15) keywords.putMain("TC_PREC", Double.toString(prec), false);
        else keywords.deleteMain("TC_PREC");
    }

    // ---------- adjunct ----------

    public double getXStart() { return getHD(256); }
    public double getXDelta() { return getHD(264); }
    public int getXUnits() { return getHL(272); }
    public double getYStart() { return getHD(280); }
    public double getYDelta() { return getHD(288); }
    public int getYUnits() { return getHL(296); }

    public void setXStart(double v) { putHD(256, v); }
    public void setXDelta(double v) { putHD(264, v); }
    /** Sets the X units: a units number or a units name (see {@link #getUnitsID(String)}). */
    public void setXUnits(Object u) { putHL(272, unitsOf(u)); }
    public void setYStart(double v) { putHD(280, v); }
    public void setYDelta(double v) { putHD(288, v); }
    /** Sets the Y units: a units number or a units name (see {@link #getUnitsID(String)}). */
    public void setYUnits(Object u) { putHL(296, unitsOf(u)); }

    private static int unitsOf(Object u) {
        if (u instanceof Number) return ((Number)u).intValue();
        // A numeric Data gives its first value, while an ASCII Data is read as a units name.
        if (u instanceof Data && ((Data)u).type != 'A') return ((Data)u).getNumber(0).intValue();
        return getUnitsID(Convert.o2s(u));
    }

    // Short keys of the STATUS command: points and delta along X, frame size, points and delta
    // along Y.

    /** @return the number of points along X (the frame size of a type 2000 file, else the size) */
    public double getXS() { return (typeClass == 2) ? getFrameSize() : size; }
    public double getXD() { return getXDelta(); }
    public int getFS() { return getFrameSize(); }
    /** @return the number of points along Y (the number of frames of a type 2000 file, else 1) */
    public double getYS() { return (typeClass == 2) ? size : 1; }
    public double getYD() { return getYDelta(); }

    /** @return the start of the primary axis (Y for type 2000 frames, else X) */
    public double getStart() { return (typeClass == 2) ? getYStart() : getXStart(); }
    /** @return the spacing of the elements along the primary axis */
    public double getDelta() { return (typeClass == 2) ? getYDelta() : getXDelta(); }
    /** @return the units of the primary axis */
    public int getUnits() { return (typeClass == 2) ? getYUnits() : getXUnits(); }

    public void setStart(double v) { if (typeClass == 2) setYStart(v); else setXStart(v); }
    public void setDelta(double v) { if (typeClass == 2) setYDelta(v); else setXDelta(v); }
    public void setUnits(int u) { if (typeClass == 2) setYUnits(u); else setXUnits(u); }

    /** @return the frame size of a type 1000/2000 file (at least 1), 1 for record files */
    public int getFrameSize() {
        if (isRecordType()) return 1;
        return Math.max(1, getHL(276));
    }

    /** Sets the frame size (0 for none) of a type 1000/2000 file. */
    public void setFrameSize(int fs) {
        setSubSize(fs);
    }

    /** Sets the frame size; 0 makes each element of a type 2000 file a single atom. */
    public void setFS(int fs) {
        setSubSize(fs);
    }

    /** @return the frame size (type 1000/2000) or number of subrecords (type 3000/5000) */
    public int getSubSize() {
        // For record files this counts the subrecord list, not header field 276.
        return isRecordType() ? recs.size() : getHL(276);
    }

    /**
     * Sets the frame size (type 1000/2000) or cuts the subrecords down to the given number
     * (type 3000/5000).
     */
    public void setSubSize(int n) {
        if (isRecordType()) {
            // For record files this can only cut the list down; it never adds subrecords.
            n = Math.max(0, n);
            while (recs.size() > n) recs.remove(recs.size() - 1);
            packRecs();
        } else {
            putHL(276, n);
        }
        updateInternals();
    }

    /** @return the record length (type 3000/5000) or bytes per element */
    public int getRecLength() {
        if (isRecordType()) {
            int rl = getHL(300);
            return (rl > 0) ? rl : recsLength();
        }
        return (int)Math.round(dbpe);
    }

    public void setRecLength(int len) {
        if (isRecordType()) putHL(300, len);
        updateInternals();
    }

    /** @return bytes per element */
    public double getBPE() {
        return dbpe;
    }

    /** @return bytes per scalar of the format type (negative for bit packed types) */
    public int getBPS() {
        return bps;
    }

    /** @return scalars per atom */
    public int getSPA() {
        return spa;
    }

    // ---------- type 5000 ----------

    /** @return quadword n (1..11) of a type 5000 file, or 0 */
    public double getQuadword(int n) {
        if (typeClass != 5 || n < 1 || n > 11) return 0;
        // Quadword 1 lies at 424 and quadword 11 at 504. Field 416 holds the reference frame.
        return getHD(416 + 8*n);
    }

    public void setQuadword(int n, double v) {
        // A bad number throws even when the file is not type 5000, where valid numbers are simply
        // ignored.
        if (n < 1 || n > 11) throw new MidasException("DataFile: invalid quadword " + n);
        if (typeClass == 5) putHD(416 + 8*n, v);
    }

    public void setQuadword(int n, int v) {
        setQuadword(n, (double)v);
    }

    /** @return the reference frame of a type 5000 file (e.g. "ECR"), or "" */
    public String getReferenceFrame() {
        return (typeClass == 5) ? getHS(416, 8).trim() : "";
    }

    public void setReferenceFrame(String frame) {
        if (typeClass == 5) putHS(416, 8, (frame == null) ? "" : frame.toUpperCase());
    }

    // ---------- pipe fields ----------

    private Pipe getPipe() {
        // The header resource comes first: with detached data, io holds the data file, not the
        // pipe.
        IOResource r = (ioh != null) ? ioh : io;
        if (r instanceof PipeResource) return ((PipeResource)r).pipe;
        return null;
    }

    public short getInlet() {
        Pipe p = getPipe();
        return (p != null) ? p.getInlet() : getHI(64);
    }

    public short getOutlets() {
        Pipe p = getPipe();
        return (p != null) ? p.getOutlets() : getHI(66);
    }

    public int getOutMask() {
        Pipe p = getPipe();
        return (p != null) ? p.outMask : getHL(68);
    }

    /** @return the size of the pipe buffer in bytes */
    public int getPipeSize() {
        Pipe p = getPipe();
        if (p != null) return p.getSize();
        return (pipeSize > 0) ? pipeSize : getHL(76);
    }

    /** Sets the size of the pipe buffer used when this file creates a pipe. */
    public void setPipeSize(int bytes) {
        pipeSize = bytes;
        putHL(76, bytes);
    }

    public double getInByte() {
        Pipe p = getPipe();
        return (p != null) ? p.getInByte() : getHD(80);
    }

    /** @return the next out byte of an outlet (0 gives the slowest outlet) */
    public double getOutByte(int n) {
        Pipe p = getPipe();
        // Outlets beyond the pipe's maximum give 0.
        if (p != null) return (n <= p.getMaxOutlets()) ? p.getOutByte(n) : 0;
        if (n == 0) return getHD(88);
        return (n >= 1 && n <= 8) ? getHD(96 + 8*(n-1)) : 0;
    }

    /** @return the rate (bytes per second) at which data goes through the pipe */
    public double getRate() {
        Pipe p = getPipe();
        return (p != null) ? p.getRate() : 0;
    }

    private int autoPipeSize() {
        if (pipeSize > 0) return pipeSize;
        int s = getHL(76);
        if (s > 0) return s;
        // The default is 131072 bytes, or 8 elements when those are larger. For example, dbpe
        // 65536 gives 524288.
        return (int)Math.max(131072, Math.ceil(8 * dbpe));
    }

    // ======================== subrecords ========================

    private int recsLength() {
        int n = 0;
        // Record length is the furthest end of any subrecord, not the sum, so gaps and overlaps
        // are allowed.
        for (SubRec r : recs) n = Math.max(n, r.offset + r.bytes());
        return n;
    }

    private boolean recsNeedKeyword() {
        // Header slots hold 4-character names and at most 26 subrecords or 14 components. Anything
        // beyond that needs the SUBRECORDS keyword.
        int max = (typeClass == 5) ? MAX_COMPONENTS : MAX_SUBRECORDS;
        if (recs.size() > max) return true;
        for (SubRec r : recs) if (r.name.length() > 4) return true;
        return false;
    }

    /** Writes the subrecords into the adjunct of a record file. */
    private void packRecs() {
        if (!isRecordType()) return;
        putHL(276, recs.size());
        // The record length only grows here. A larger length set by the user is kept.
        if (getHL(300) < recsLength()) putHL(300, recsLength());
        if (typeClass == 3) {
            // All slots are cleared first, so removed subrecords leave nothing behind. Names are
            // cut to 4 characters, and the keyword keeps them in full.
            Arrays.fill(hb, 304, 304 + 8*MAX_SUBRECORDS, (byte)0);
            for (int i = 0; i < recs.size() && i < MAX_SUBRECORDS; i++) {
                SubRec r = recs.get(i);
                putHS(304 + 8*i, 4, r.name);
                putHS(308 + 8*i, 2, r.format);
                // Stored as 16 bits and read back unsigned, so offsets up to 65535 survive a round
                // trip.
                putHI(310 + 8*i, (short)r.offset);
            }
        } else {
            Arrays.fill(hb, 304, 304 + 8*MAX_COMPONENTS, (byte)0);
            for (int i = 0; i < recs.size() && i < MAX_COMPONENTS; i++) {
                SubRec r = recs.get(i);
                putHS(304 + 8*i, 4, r.name);
                putHS(308 + 8*i, 2, r.format);
                // Type 5000 slots have no offset field. parseRecs() rebuilds the offsets by
                // packing the components in order.
                hb[310 + 8*i] = (byte)r.type;
                hb[311 + 8*i] = (byte)r.units;
            }
        }
    }

    /** Reads the subrecords from the adjunct (and the SUBRECORDS keyword, when present). */
    private void parseRecs() {
        recs.clear();
        int tc = getHL(48) / 1000;
        if (tc == 3) {
            int n = Math.min(Math.max(getHL(276), 0), MAX_SUBRECORDS);
            for (int i = 0; i < n; i++) {
                recs.add(new SubRec(getHS(304 + 8*i, 4).trim(), getHS(308 + 8*i, 2),
                                    getHI(310 + 8*i) & 0xFFFF, 0, 0));
            }
        } else if (tc == 5) {
            int n = Math.min(Math.max(getHL(276), 0), MAX_COMPONENTS);
            // Component offsets add up in order. For example, SD then SF gives offsets 0 and 8.
            int off = 0;
            for (int i = 0; i < n; i++) {
                SubRec r = new SubRec(getHS(304 + 8*i, 4).trim(), getHS(308 + 8*i, 2), off,
                                      hb[310 + 8*i] & 0xFF, hb[311 + 8*i] & 0xFF);
                recs.add(r);
                off += r.bytes();
            }
        }
        Object o = keywords.getExt("SUBRECORDS");
        // A usable SUBRECORDS keyword replaces the adjunct list entirely. Items with fewer than
        // two fields are skipped.
        if (o != null && (tc == 3 || tc == 5)) {
            List<SubRec> l = new ArrayList<SubRec>();
            for (String item : Keywords.valueString(o).split(",")) {
                String[] f = item.trim().split("\\|");
                if (f.length < 2) continue;
                // A missing offset follows the furthest subrecord so far. For example, "A|SD,B|SL"
                // places A at 0 and B at 8.
                int off = (f.length > 2 && StringUtil.isNumber(f[2])) ? (int)Convert.s2d(f[2]) : recsEnd(l);
                int type = (f.length > 3 && StringUtil.isNumber(f[3])) ? (int)Convert.s2d(f[3]) : 0;
                int units = (f.length > 4 && StringUtil.isNumber(f[4])) ? (int)Convert.s2d(f[4]) : 0;
                l.add(new SubRec(f[0].trim(), f[1].trim().toUpperCase(), off, type, units));
            }
            if (!l.isEmpty()) recs = l;
        }
    }

    private static int recsEnd(List<SubRec> l) {
        int n = 0;
        for (SubRec r : l) n = Math.max(n, r.offset + r.bytes());
        return n;
    }

    private void recsToKeyword() {
        // Without a need, the keyword is deleted, so a stale one cannot override the adjunct when
        // the file is read.
        if (!isRecordType() || !recsNeedKeyword()) {
            keywords.deleteExt("SUBRECORDS");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (SubRec r : recs) {
            if (sb.length() > 0) sb.append(',');
            sb.append(r.name).append('|').append(r.format).append('|').append(r.offset);
            if (typeClass == 5) sb.append('|').append(r.type).append('|').append(r.units);
        }
        keywords.putExt("SUBRECORDS", sb.toString());
    }

    private void addRec(String name, String format, int offset, int type, int units) {
        if (format == null || format.trim().length() == 0) format = "SD";
        format = format.trim().toUpperCase();
        if (format.length() == 1) format = "S" + format;
        // A negative offset appends after the record length or the furthest subrecord, whichever
        // is larger.
        if (offset < 0) offset = Math.max(getHL(300), recsLength());
        if (!getFormat().equals("NH")) putHS(52, 2, "NH");
        recs.add(new SubRec(name.trim(), format, offset, type, units));
        // The record length grows to cover the new subrecord. For example, length 8 plus "SL" at 8
        // gives 12.
        putHL(300, Math.max(getHL(300), offset + Data.getBPA(format)));
        packRecs();
        updateInternals();
    }

    /** Adds a subrecord at the end of the record of a type 3000 file. */
    public void addSubRec(String name, String format) {
        if (!isRecordType()) setType(3000);
        addRec(name, format, -1, 0, 0);
    }

    /**
     * Adds a component at the end of the record of a type 5000 file.
     * @param type the composition type (see {@link Units#COMP_TYPE_INFO})
     * @param units the units (see {@link Units#UNITS_INFO})
     */
    public void addComp(String name, String format, int type, int units) {
        if (typeClass != 5) setType(5000);
        addRec(name, format, -1, type, units);
    }

    /**
     * Sets all subrecords from a list "NAME|FORMAT,NAME|FORMAT..." (optionally in parentheses,
     * a third field giving the byte offset). The file becomes a record file if it is not one.
     */
    public void setSubRecords(String list) {
        if (list == null) list = "";
        list = list.trim();
        if (list.startsWith("(") && list.endsWith(")")) list = list.substring(1, list.length()-1);
        if (!isRecordType()) setType(3000);
        recs.clear();
        // The record length is reset, so appended offsets start again at 0.
        putHL(300, 0);
        for (String item : list.split(",")) {
            item = item.trim();
            if (item.length() == 0) continue;
            String[] f = item.split("\\|");
            String name = f[0].trim();
            String form = (f.length > 1) ? f[1].trim() : "SD";
            // For example, "(A|SD,B|SF|16)" places A at 0 and B at 16, giving a record length of
            // 20.
            int off = (f.length > 2 && StringUtil.isNumber(f[2].trim())) ? (int)Convert.s2d(f[2].trim()) : -1;
            addRec(name, form, off, 0, 0);
        }
        packRecs();
        updateInternals();
    }

    /** @return the index of the subrecord (or component) of the given name, or -1 */
    public int findRec(String name) {
        if (name == null) return -1;
        name = name.trim();
        for (int i = 0; i < recs.size(); i++) {
            if (recs.get(i).name.equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    private SubRec rec(int i) {
        if (i < 0 || i >= recs.size()) {
            throw new MidasException("DataFile: no subrecord " + i + " in " + getName());
        }
        return recs.get(i);
    }

    public String getRecName(int i) { return rec(i).name; }
    public String getRecFormat(int i) { return rec(i).format; }
    public char getRecFormatType(int i) { return rec(i).format.charAt(1); }
    public int getRecOffset(int i) { return rec(i).offset; }
    public int getCompOffset(int i) { return rec(i).offset; }
    public String getCompFormat(int i) { return rec(i).format; }
    /** @return the composition type of a component (see {@link Units#COMP_TYPE_INFO}) */
    public int getCompType(int i) { return rec(i).type; }
    /** @return the units of a component */
    public int getCompUnits(int i) { return rec(i).units; }

    /**
     * Gives a subrecord name not yet used in this file.
     * @param prefix pattern for made up names; its trailing characters are replaced by a number,
     *        e.g. "SR00" with 3 gives "SR03"
     * @param n the number to use for a made up name
     * @param name the wanted name, or null to make one up
     * @param warn warn when the wanted name is taken
     * @return the name
     */
    public String getUniqueRecName(String prefix, int n, String name, boolean warn) {
        if (name != null && name.trim().length() > 0 && findRec(name) < 0) return name.trim();
        String made;
        int k = n;
        do {
            String s = Integer.toString(k++);
            // The number replaces the trailing characters of the prefix. For example, "SR00" with
            // 3 gives "SR03", with 12 "SR12", with 123 "S123". The loop counts up until a name is
            // free.
            made = prefix.substring(0, Math.max(0, prefix.length() - s.length())) + s;
        } while (findRec(made) >= 0);
        if (name != null && warn) warn("Subrecord " + name.trim() + " already exists in " + getName() + ", renamed to " + made);
        return made;
    }

    // ======================== open / close ========================

    /** Finds the resource of the file, a name without extension taking "tmp". */
    @Override
    IOResource findResource(int accessFlag) {
        // Non-pipe names go through the context's I/O lookup with "tmp" as the default extension,
        // so "foo" opens "foo.tmp".
        IOResource r = isPipeName() ? super.findResource(accessFlag) : M.io.findResource(fn, accessFlag, "tmp", aux);
        if (r instanceof PipeResource) {
            PipeResource pr = (PipeResource)r;
            pr.df = this;
            // The pipe resource gets this file and the buffer size to use if it has to create the
            // pipe.
            pr.pipeSize = autoPipeSize();
        }
        return r;
    }

    private boolean isPipeName() {
        String n = (filename != null) ? filename : (fn != null ? fn.getFullName() : "");
        return n.startsWith("_") || IOResource.getType(n) == IOResource.PIPE;
    }

    @Override
    public boolean open() {
        // With NOOPEN, open() changes nothing and reports the current state.
        if ((flags & NOOPEN) != 0) return isOpen;
        if (isOpen) close();
        // With neither a file name nor a tag, only the base open runs, and no header is read or
        // written.
        if ((filename == null || filename.length() == 0) && (tag == null || tag.length() == 0)) {
            if (tag == null) tag = "";
            return super.open();
        }
        pos = 0;
        offset = 0;
        ovlLen = 0;
        headerLoaded = false;
        pendingTime = null;
        if (fn != null) {
            Object q = fn.getQualifier("PROT");
            if (q != null && q.toString().trim().equals("0")) protOverride = true;
        }
        // The protection check is skipped for pipes and when PROT=0 or setProt(0) overrides it.
        if ((flags & OUTPUT) != 0 && !protOverride && !isPipeName()) checkNotProtected();
        // (not on the thread of a macro's pipe, where no writer can come while this one waits)
        if ((flags & OUTPUT) == 0 && isPipeName() && cmd != null
                && !(M != null && M.macro != null && M.macro.thisIsMe())) flags |= WAIT;
        // Time set by qualifiers during the base open is held until the header has loaded. The
        // finally block clears the flag even when the open throws.
        loading = true;
        try {
            super.open();
        } finally {
            loading = false;
        }
        return isOpen;
    }

    /** Refuses to open a protected file for writing. */
    private void checkNotProtected() {
        if (fn == null || M == null) return;
        DataFile t = new DataFile();
        try {
            t.init((MidasReference)M, fn.cloneOf());
            t.flags = INPUT | HEADERONLY | NOABORT | OPTIONAL;
            // No existing file, or a stream, has no header that could be protected.
            if (!t.find(-1) || t.io.isStream()) return;
            if (t.open() && t.getProtected()) {
                t.close();
                throw new MidasException("File " + getName() + " is protected");
            }
            t.close();
        } catch (MidasException e) {
            // Only the protection failure is passed on. Other errors mean the file is not a
            // readable data file, so there is nothing to protect.
            if (e.getMessage() != null && e.getMessage().endsWith("is protected")) throw e;
        } catch (RuntimeException e) {
            // not readable as a data file: nothing to protect
        }
    }

    @Override
    protected void setInternals() {
        // A second call after name qualifiers were applied. A pure output writes its header again
        // so the qualifier changes reach the file.
        if (headerLoaded) {
            // keys from the file name qualifiers were applied
            updateInternals();
            if (isOutput && !isInput) {
                writeHeader();
                seekIO();
            }
            return;
        }
        // ioh keeps the header resource even after openDetached() moves io to the detached data.
        ioh = io;
        if (isInput && isFound) loadExisting();
        else createNew();
        headerLoaded = true;
        // The pending time is applied only now, so reading the header cannot overwrite it.
        if (pendingTime != null) {
            Time t = pendingTime;
            pendingTime = null;
            setTimeAtIndex(pendingIndex, t);
        }
    }

    /** Reads the header of an existing file (or pipe) and makes its data ready. */
    private void loadExisting() {
        // Files and pipes start from fresh keywords and subrecords. A stream reads no header, so
        // what was set before open (for example, from qualifiers) is kept.
        if (ioh instanceof PipeResource || !ioh.isStream()) {
            keywords = new Keywords();
            recs.clear();
        }
        readHeader();
        parseReps();
        updateInternals();
        String pk = keywords.getMain("PACKET");
        // The PACKET keyword builds a handler only when none was set before open.
        if (pkh == null && pk != null && pk.trim().length() > 0) setPacket(pk);
        if (ioh != null && !ioh.isStream()) {
            Object tl = keywords.getExt(TimeLine.KEYWORD);
            if (tl instanceof Data) timeLine = TimeLine.fromData((Data)tl, timeLineLength);
        }
        // Type and format are checked after the header is read and before the detached data or
        // packet handler is opened.
        checkTypes();
        if (typeClass == 5 && M != null) Time.checkQuadwords(M, this);
        openDetached();
        // The size is recomputed after the packet handler may have been set, since dataBytes()
        // depends on it.
        computeSize();
        if (pkh != null) pkh.open(this);
        seekIO();
    }

    /**
     * Starts a new output file (or pipe). It has no data yet; a size set before opening is kept
     * as the size until data is written (so seeking to it makes the data that long).
     */
    private void createNew() {
        // updateInternals() recomputes size from the zero data size, so a size set before opening
        // is saved here and restored after.
        double hint = Math.max(0, size);
        // Unless the user or a template set it, data starts at 512, or at 0 when detached, because
        // the data file has no header.
        if (!dataStartSet) putHD(32, (getDetached() != 0) ? 0 : HEADER_SIZE);
        putHS(0, 4, getClassVersion());
        putHL(24, 0);
        putHL(28, 0);
        putHD(40, 0);
        if (io != null && io.isPipe()) putHL(20, 1);
        updateInternals();
        size = hint;
        openDetached();
        writeHeader();
        if (pkh != null) pkh.open(this);
        seekIO();
    }

    /**
     * Reads the header: from the pipe for a pipe, else the 512-byte header (checking the
     * version), the main keywords, the subrecords and the extended header keywords.
     */
    protected void readHeader() {
        if (ioh instanceof PipeResource) {
            PipeResource pr = (PipeResource)ioh;
            pr.readHeader(hb);
            parseReps();
            keywords.unpackMain(hb, 164, getHL(160));
            DataFile src = (pr.pipe != null) ? pr.pipe.getDataFile(pr.outlet) : null;
            if (src != null && src != this) {
                keywords = src.keywords.copy();
                keywords.setScope("");
            }
            parseRecs();
            if (src != null && src != this && src.recs.size() >= recs.size()) recs = copyRecs(src.recs);
            return;
        }
        // A stream (udp:) carries no header, as writeHeader sends none: the file keeps the type
        // and format it was made with, and its name's qualifiers (e.g. {FORMAT=SI,PACKET=SDDS}).
        if (ioh.isStream()) return;
        int n = ioh.read(hb, 0, HEADER_SIZE, 0L);
        // A short header is an error. A negative read count is reported as 0 bytes.
        if (n < HEADER_SIZE) {
            throw new MidasException("Invalid data file header (" + Math.max(n, 0) + " bytes) in " + getURL());
        }
        String v = getVersion();
        if (!v.equals(getClassVersion())) {
            throw new MidasException("File " + getURL() + " is not a " + getClassVersion() + " file (version '" + v + "')");
        }
        parseReps();
        keywords.unpackMain(hb, 164, getHL(160));
        int es = getExtSize();
        if (es > 0) {
            byte[] b = new byte[es];
            // The extended header starts at a block number times 512; for example, block 3 is byte
            // 1536.
            int m = ioh.read(b, 0, es, (long)getExtStart() * HEADER_SIZE);
            // A partial read is unpacked as far as it got.
            if (m > 0) keywords.unpack(b, 0, m, headRep);
        }
        parseRecs();
    }

    /** Checks the type and format of an input file against those given to init. */
    private void checkTypes() {
        if (typeList.length() > 0) {
            int type = getType();
            boolean ok = false;
            for (String t : typeList.split(",")) {
                t = t.trim();
                if (t.length() == 0 || t.equals("*")) { ok = true; break; }
                if (!StringUtil.isNumber(t)) continue;
                int v = (int)Convert.s2d(t);
                // A type ending in 000 accepts its whole class, so "2000" accepts 2001. "1001"
                // accepts only 1001.
                if (v == type || (v % 1000 == 0 && v / 1000 == type / 1000)) { ok = true; break; }
            }
            if (!ok) throw new MidasException("File " + getName() + " has type " + type + ", expected " + typeList);
        }
        if (formatList.length() > 0) {
            String f = getFormat();
            boolean ok = false;
            for (String p : formatList.split(",")) {
                p = p.trim();
                if (p.length() == 1) p = "S" + p;
                // A pattern that is still shorter than two characters here was empty, and accepts
                // any format.
                if (p.length() < 2) { ok = true; break; }
                if (formatMatch(p.charAt(0), f.charAt(0), false) && formatMatch(p.charAt(1), f.charAt(1), true)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) throw new MidasException("File " + getName() + " has format " + f + ", expected " + formatList);
        }
    }

    private static boolean formatMatch(char p, char c, boolean isType) {
        if (p == '*' || p == '?' || p == c) return true;
        // '#' accepts any mode, but as a type only the numeric types.
        if (p == '#') return !isType || NUMERIC_DATA_TYPE_LIST.indexOf(c) >= 0;
        return false;
    }

    /** Opens the detached data resource (unless only the header is wanted). */
    private void openDetached() {
        if (getDetached() == 0 || (flags & HEADERONLY) != 0 || ioh == null || ioh.isStream()) return;
        FileName dfn = new FileName(getDetachName());
        IOResource probe = M.io.findResource(dfn, -1, "", aux);
        boolean exists = probe != null && probe.exists();
        int dir;
        // Pure output: 2 with TRUNCATE, else 1. Input and output: 0 when the data exists, else 1.
        // Input only: -1.
        if (isOutput && !isInput) dir = ((flags & TRUNCATE) != 0) ? 2 : 1;
        else if (isOutput) dir = exists ? 0 : 1;
        else dir = -1;
        if (dir < 0 && !exists) throw new MidasException("Detached data " + dfn.getFullName() + " not found");
        // Input reuses the probe resource instead of looking the name up twice.
        IOResource r = (dir == -1 && probe != null) ? probe : M.io.findResource(dfn, dir, "", aux);
        if (r == null || !r.open(dir)) {
            throw new MidasException("Could not open detached data " + dfn.getFullName());
        }
        // From here io is the detached data, while ioh stays on the header.
        io = r;
    }

    /** Puts the data resource at the current position. */
    private void seekIO() {
        if (io == null || io.isStream()) return;
        // The packet handler positions past its own packet headers; without one, the position is
        // data start plus pos.
        if (pkh != null) pkh.seek(this, pos);
        else io.seek((long)(getDataStart() + pos));
    }

    /** Writes the header buffer to the header resource (or passes it to the pipe). */
    public void writeHeader() {
        syncHeader();
        if (ioh == null) return;
        if (ioh instanceof PipeResource) {
            ((PipeResource)ioh).writeHeader(hb);
            return;
        }
        if (ioh.isStream()) return;
        ioh.write(hb, 0, HEADER_SIZE, 0L);
    }

    /**
     * Writes the extended header keywords (with the time line) after the data, or after the
     * header when the data is detached. The data is made as long as the data size says (a size
     * set before the data is written).
     * @return the number of bytes written
     */
    protected int writeKeywords() {
        if (ioh == null || ioh.isStream()) return 0;
        if (timeLine != null && timeLine.getCount() > 0) keywords.putExt("D:" + TimeLine.KEYWORD, timeLine.toData());
        recsToKeyword();
        // Keywords are packed in the header representation, matching readHeader().
        int n = keywords.pack(headRep);
        long start;
        if (getDetached() != 0) {
            start = HEADER_SIZE;
        } else {
            double end = getDataStart() + getDataSize();
            // Keywords start at the first 512-byte boundary at or after the data end. For example,
            // start 512 and size 1000 end at 1512, so keywords go at 1536 (block 3).
            start = (long)Math.ceil(end / HEADER_SIZE) * HEADER_SIZE;
            if (start < HEADER_SIZE) start = HEADER_SIZE;
        }
        if (n > 0) ioh.write(keywords.buf, 0, n, start);
        // With detached data, only a data resource separate from the header file is extended.
        IOResource data = (getDetached() != 0) ? ((io != ioh) ? io : null) : ioh;
        long end = (long)Math.ceil(getDataStart() + getDataSize());
        // A data size set larger than what was written is made real by writing one byte at end-1.
        // This is skipped with packets and streams.
        if (data != null && pkh == null && !data.isStream() && data.getLength() < end) {
            data.write(new byte[1], 0, 1, end - 1);
        }
        // The block number and size go into the header, which update() writes after this, so the
        // order of the two calls matters.
        putHL(24, (n > 0) ? (int)(start / HEADER_SIZE) : 0);
        putHL(28, n);
        return n;
    }

    /** Writes the header and keywords of an output file. */
    @Override
    public void update() {
        if (!isOpen || !isOutput) return;
        // Pure outputs were checked in open(). Files opened both ways are checked here, before
        // anything is written.
        if (getProtected() && !protOverride && isInput) {
            throw new MidasException("File " + getName() + " is protected");
        }
        // grow() first, so the keywords land after the final data end; writeHeader() then records
        // where they went.
        grow();
        writeKeywords();
        writeHeader();
        seekIO();
    }

    @Override
    public void flush() {
        if (!isOpen || !isOutput) return;
        update();
        if (hp != null) hp.flush();
    }

    @Override
    public void close() {
        if (!isOpen) return;
        if (M != null && (M.debug & 1) != 0) M.info("CloseDF tag=" + tag);
        // The resources are closed and isOpen cleared even when the final update throws. io is
        // closed separately only when it is a detached data file.
        try {
            if (isOutput) update();
        } finally {
            if (pkh != null) pkh.close(this);
            if (io != null && io != ioh) io.close();
            if (ioh != null) ioh.close();
            isOpen = false;
            ovlLen = 0;
        }
    }

    /**
     * Closes and opens the file again (to see data added since), keeping the position.
     * @return the file to use from now on (this file)
     */
    public DataFile reOpen() {
        if (!isOpen || isStream()) return this;
        // The position is in elements, and it is clipped to the size after reopening.
        double p = seek();
        close();
        open();
        if (isOpen) seek(Math.min(p, size));
        return this;
    }

    /**
     * Deletes the file. With all set, the detached data file is deleted too.
     * @return 1 when deleted, 0 when not found, -1 when the delete failed
     */
    @Override
    public int erase(boolean all) {
        // The header must be read to learn the detached name. Any failure leaves the detached file
        // alone.
        if (all && find(-1)) {
            String dn = null;
            try {
                DataFile h = new DataFile();
                h.init((MidasReference)M, fn.cloneOf());
                h.flags = INPUT | HEADERONLY | NOABORT | OPTIONAL;
                if (h.open()) {
                    if (h.getDetached() != 0) dn = h.getDetachName();
                    h.close();
                }
            } catch (RuntimeException e) {
                dn = null;
            }
            if (dn != null) deleteByName(dn);
        }
        return super.erase(all);
    }

    /**
     * Deletes the file of this name without reading it. With all set, the data file of the
     * default detached name is deleted too.
     * @return as {@link #erase(boolean)}
     */
    public int eraseFileName(boolean all) {
        // The default detached name comes from the URL or file name without reading the header, so
        // a DETEXT extension is not seen.
        if (all) deleteByName(getDetachName());
        return super.erase(false);
    }

    private void deleteByName(String name) {
        IOResource r = M.io.findResource(new FileName(name), -1, "", aux);
        if (r != null && r.exists()) r.delete();
    }

    @Override
    public String getURL() {
        return (ioh != null) ? ioh.getURL() : super.getURL();
    }

    @Override
    public boolean isStream() {
        return io != null && io.isStream();
    }

    @Override
    public boolean isStreaming() {
        return io != null && io.isStreaming();
    }

    /** @return true when the file is a pipe */
    public boolean isPipe() {
        if (io != null) return io.isPipe();
        return isPipeName();
    }

    /** @return true when the file is a discrete file (not a pipe or other stream) */
    public boolean isFile() {
        if (io != null) return io.isFile();
        return !isPipeName();
    }

    // ======================== packets ========================

    /**
     * Sets the packet handling from its configuration, e.g. "ICE", "ICE/FS=1024/MODE=ABSC/DET",
     * "SDDS/UDP" or "NONE". Other names are looked up in the registry as PACKET.&lt;NAME&gt;.
     * With /DET (or /DET=aux) the packet headers go to a detached file of extension "pkt".
     */
    public void setPacket(String config) {
        if (config == null || config.trim().length() == 0 || config.trim().equalsIgnoreCase("NONE")) {
            setPacketHandler(null);
            return;
        }
        String[] parts = config.trim().split("/");
        String name = parts[0].trim().toUpperCase();
        int fs = 0;
        boolean absc = false, det = false, ice = false, udp = false;
        String detAux = null;
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            String k = p, v = null;
            int j = p.indexOf('=');
            if (j >= 0) {
                k = p.substring(0, j).trim();
                v = p.substring(j+1).trim();
            }
            k = k.toUpperCase();
            if (k.equals("FS") && v != null) fs = (int)Convert.s2d(v);
            else if (k.equals("MODE")) absc = "ABSC".equalsIgnoreCase(v);
            else if (k.equals("DET")) { det = true; detAux = v; }
            else if (k.equals("ICE")) ice = true;
            else if (k.equals("UDP")) udp = true;
        }
        PacketHandler p;
        if (name.equals("ICE")) {
            // FS>0 gives fixed packets of that size. For example, "ICE/FS=2048/MODE=ABSC" gives
            // size 2048 with FIXED|ABSC, and plain "ICE" gives 1024 with mode 0.
            int mode = (fs > 0 ? ICEPacket.FIXED : 0) | (absc ? ICEPacket.ABSC : 0);
            p = new ICEPacket(getFormat(), (fs > 0) ? fs : 1024, mode);
        } else if (name.equals("SDDS")) {
            p = new SDDSPacket(getFormat(), (ice ? SDDSPacket.ICE : 0) | (udp ? SDDSPacket.UDP : 0));
        } else {
            String h = Registry.getHandlerName("PACKET." + name);
            if (h == null) throw new MidasException("DataFile: unknown packet type '" + name + "'");
            p = (PacketHandler)Shell.getInstanceForClassName(h);
        }
        pkh = p;
        // hp is cleared here. Only setFileName for /DET may set a new one.
        hp = null;
        if (det) {
            FileName pf = fn.cloneOf();
            pf.setExt("pkt");
            // "/DET=aux" puts the "pkt" file in that AUX.
            if (detAux != null && detAux.length() > 0) pf.setQualifier("AUX", detAux);
            pkh.setFileName(this, pf);
        }
        // A handler set on an open file is opened at once, and the size and position are
        // recomputed through it.
        if (isOpen && headerLoaded) {
            pkh.open(this);
            computeSize();
            seekIO();
        }
    }

    public PacketHandler getPacketHandler() {
        return pkh;
    }

    /** Sets (or with null removes) the packet handler. */
    public void setPacketHandler(PacketHandler p) {
        pkh = p;
        if (p == null) {
            hp = null;
            keywords.deleteMain("PACKET");
        }
        if (isOpen && headerLoaded) {
            if (p != null) p.open(this);
            computeSize();
            seekIO();
        }
    }

    /** @return the open flags a detached packet header file is to use */
    public int getPacketHandlerFlags() {
        return flags & (INPUT | OUTPUT | NOABORT | OPTIONAL | WAIT | MKDIR | TRUNCATE);
    }

    // ======================== keywords and time ========================

    /** @return the keywords, with the extended header packed (see {@link Keywords#buf}) */
    public Keywords getKeywordsObject() {
        syncHeader();
        // The extended header is packed so Keywords.buf is current for the caller.
        keywords.pack(headRep);
        return keywords;
    }

    /**
     * Copies information from another file.
     * @param src the file (nothing is done when it is null or not open)
     * @param what '|' separated list of TIMECODE (time code and time line), KEYWORDS, HEADER
     *        (type, format, axes and record layout) or ALL; NONE copies nothing
     */
    public void propagate(DataFile src, String what) {
        if (src == null || !src.isOpen) return;
        // The surrounding '|' make whole-token matches, so "KEYWORDS|HEADER" becomes
        // "|KEYWORDS|HEADER|". Null means ALL, and NONE matches nothing.
        String w = "|" + ((what == null) ? "ALL" : what.toUpperCase()) + "|";
        boolean all = w.indexOf("|ALL|") >= 0;
        if (all || w.indexOf("|HEADER|") >= 0) {
            src.syncHeader();
            // convert a copy of the header of src to our representation, then take its type,
            // format and adjunct
            byte[] mine = hb;
            byte rep = headRep;
            // convertHeaderRep() works on this.hb and headRep, so src's header is swapped in
            // briefly and ours restored after.
            hb = src.hb.clone();
            headRep = src.headRep;
            convertHeaderRep(Data.getRepName(rep));
            byte[] theirs = hb;
            hb = mine;
            headRep = rep;
            // Only type and format (48-53) and the adjunct (256-511) are taken. Data start, size,
            // representations and keywords stay ours.
            System.arraycopy(theirs, 48, hb, 48, 6);
            System.arraycopy(theirs, 256, hb, 256, HEADER_SIZE - 256);
            recs = copyRecs(src.recs);
            updateInternals();
        }
        if (all || w.indexOf("|TIMECODE|") >= 0) {
            setTime(src.getTime());
            timeLine = (src.timeLine == null) ? null : src.timeLine.copy();
        }
        if (all || w.indexOf("|KEYWORDS|") >= 0) {
            // Keywords tied to this file's own packets, detached data and time code are not taken.
            // SUBRECORDS and the time line are rebuilt from recs and timeLine on writing.
            keywords.merge(src.keywords, "PACKET,DETEXT,TC_PREC");
            keywords.deleteExt("SUBRECORDS");
            keywords.deleteExt(TimeLine.KEYWORD);
        }
    }

    /** @return the time line, or null when the file has none */
    public TimeLine getTimeLineHandler() {
        return timeLine;
    }

    /** Sets the number of entries a time line keeps (0 keeps no time line). */
    public void setTimeLineLength(int n) {
        timeLineLength = Math.max(0, n);
        if (timeLine != null && n > 0) timeLine.setLength(n);
    }

    /** Starts a time line as a copy of the time line of another file (none when it has none). */
    public void newTimeLineFromDF(DataFile src) {
        timeLine = (src != null && src.timeLine != null) ? src.timeLine.copy() : null;
    }

    /**
     * Gets the time of an element.
     * @param index element index (a negative index counts back from the current position)
     * @param out the Time to fill, or null for a new one
     * @return the time
     */
    public Time getTimeAt(double index, Time out) {
        // A negative index counts back from the position; at element 10, -2 gives 8.
        if (index < 0) index = seek() + index;
        Time t = null;
        if (timeLine != null && timeLine.getCount() > 0) t = timeLine.getTimeAt(index, getDelta(), out);
        if (t == null) {
            // The time is the time code plus start plus index times delta. For example, start 0
            // and delta 0.001 put index 500 at the time code + 0.5 s.
            t = getTime().addSec(getStart() + index * getDelta());
            if (out != null) t = out.fromTime(t);
        }
        return t;
    }

    /** @return the time of an element in seconds since 1950 */
    public double getTimeAt(double index) {
        return getTimeAt(index, null).getSec();
    }

    /** @return the time of an element */
    public Time getTimeAt(int index) {
        return getTimeAt((double)index, null);
    }

    /** @return the (fractional) index of the element at the given time (seconds since 1950) */
    public double getIndexAt(double time) {
        double d = getDelta();
        if (timeLine != null && timeLine.getCount() > 0) {
            double i = timeLine.getIndexAt(new Time(time), d);
            if (!Double.isNaN(i)) return i;
        }
        if (d == 0) return 0;
        Time t0 = getTime();
        // Whole and fractional seconds are subtracted separately to keep the precision of the time
        // code.
        return ((time - t0.getWSec()) - t0.getFSec() - getStart()) / d;
    }

    /**
     * Gets the index for a value.
     * @param value the value
     * @param axis 1: value is a time (seconds since 1950); 2: value is on the primary axis;
     *        5: value is on the X axis within a frame; otherwise value is an index
     * @param mode 1 rounds down, 2 rounds to the nearest index (both kept within the data),
     *        otherwise the fractional index is given
     * @return the index
     */
    public double getIndex(double value, int axis, int mode) {
        double idx;
        int limit;
        switch (axis) {
            case 1:
                idx = getIndexAt(value);
                // Limits are capped to int for very large files.
                limit = (int)Math.min(size, Integer.MAX_VALUE);
                break;
            case 2:
                idx = (getDelta() != 0) ? (value - getStart()) / getDelta() : 0;
                limit = (int)Math.min(size, Integer.MAX_VALUE);
                break;
            case 5:
                idx = (getXDelta() != 0) ? (value - getXStart()) / getXDelta() : 0;
                limit = (typeClass == 2) ? getFrameSize() : (int)Math.min(size, Integer.MAX_VALUE);
                break;
            default:
                idx = value;
                limit = (int)Math.min(size, Integer.MAX_VALUE);
        }
        if (mode == 1 || mode == 2) {
            // Mode 1 floors with a 1e-9 tolerance, so 2.9999999999 gives 3. Mode 2 uses rint,
            // which rounds half to even, so 2.5 gives 2.
            idx = (mode == 1) ? Math.floor(idx + 1e-9) : Math.rint(idx);
            // The last element is the upper bound except for streams and empty files; 0 is always
            // the lower bound.
            if (limit > 0 && !isStream()) idx = Math.min(idx, limit - 1);
            idx = Math.max(idx, 0);
        }
        return idx;
    }

    /** Records the time of the current element. */
    public void setTimeAt(Time t) {
        setTimeAtIndex(seek(), t);
    }

    /** Records the time (seconds since 1950) of the current element. */
    public void setTimeAt(double time) {
        setTimeAtIndex(seek(), new Time(time));
    }

    /** Records the time of an element. */
    public void setTimeAt(int index, Time t) {
        setTimeAtIndex(index, t);
    }

    /**
     * Records the time of an element: in the time line when the file keeps one (see
     * {@link #setTimeLineLength(int)}), else by moving the time code.
     */
    private void setTimeAtIndex(double index, Time t) {
        if (t == null) return;
        // During open, the time is held and applied by setInternals() once the header has loaded.
        if (loading && !headerLoaded) {
            pendingIndex = index;
            pendingTime = new Time(t);
            return;
        }
        // A time line is made on first use once a length was set.
        if (timeLine == null && timeLineLength > 0) timeLine = new TimeLine(timeLineLength);
        if (timeLine != null) {
            timeLine.setTimeAt(index, t);
        } else {
            // Without a time line, the time code moves so that this element gets time t: tc = t -
            // (start + index*delta).
            Time tc = new Time(t).addSec(-(getStart() + index * getDelta()));
            setTime(tc);
        }
    }

    // ======================== linked files (pipes) ========================

    public DataFile getNextDataFile() { return nextDF; }
    public void setNextDataFile(DataFile df) { nextDF = df; }
    public DataFile getPreviousDataFile() { return prevDF; }
    public void setPreviousDataFile(DataFile df) { prevDF = df; }

    // ======================== positions ========================

    /** Moves to an element (streams can only move forward, by skipping input). */
    @Override
    public int seek(double off) {
        if (off < 0) off = 0;
        if (isStream()) {
            double cur = seek();
            // A stream moves only forward, and only when input alone, by reading and dropping
            // data. The return is always 0.
            if (isInput && !isOutput && off > cur) skip((int)Math.min(off - cur, Integer.MAX_VALUE));
            return 0;
        }
        // A seek drops any bytes given back by unread().
        ovlLen = 0;
        pos = off * dbpe;
        offset = pos;
        if (isOpen && headerLoaded) {
            // Seeking an output past its end extends the data size. For example, element 100 of an
            // SF file gives 400 bytes.
            if (isOutput && pkh == null && pos > getDataSize()) {
                putHD(40, pos);
                computeSize();
            }
            seekIO();
        }
        return 0;
    }

    /** @return the current element position */
    @Override
    public double seek() {
        return (dbpe > 0 && pos != 0) ? pos / dbpe : 0;
    }

    /** @return the number of elements left to read (negative codes from a pipe are passed on) */
    @Override
    public double avail() {
        if (!isOpen) return 0;
        if (isStream()) {
            double a = io.avail();
            // With nothing buffered, negative codes from the resource pass through unchanged.
            if (a < 0) return (ovlLen > 0) ? Math.floor(ovlLen / dbpe) : a;
            // For example, 10 available bytes plus 2 overlap bytes with dbpe 4 give 3 elements.
            return Math.floor((a + ovlLen) / dbpe);
        }
        return Math.max(0, size - seek());
    }

    /** Skips elements of the input. */
    public void skip(int n) {
        if (n <= 0) return;
        if (!isStream()) {
            seek(seek() + n);
            return;
        }
        // A stream skip reads and drops the bytes, stopping early at the end or when nothing
        // comes.
        long left = (long)Math.ceil(n * dbpe);
        byte[] tmp = new byte[(int)Math.min(left, BUFFER_SIZE)];
        while (left > 0) {
            int r = readFully(tmp, 0, (int)Math.min(left, tmp.length));
            if (r <= 0) break;
            left -= r;
        }
    }

    /** Sets the number of elements each read transfers (see {@link #setConsLength(int)}). */
    public void setXferLength(int n) {
        xferLength = Math.max(0, n);
    }

    /**
     * Sets the number of elements each read consumes; the rest of the elements read are read
     * again by the next read (overlapped reads). 0 consumes all.
     */
    public void setConsLength(int n) {
        consLength = Math.max(0, n);
    }

    /**
     * Tells how ready the file is for a transfer.
     * @param n elements per transfer
     * @return number of transfers that can be done without waiting (at least 1 at the end of an
     *         input, so that the end is seen), or 0
     */
    public int processReady(int n) {
        if (!isOpen) return Integer.MAX_VALUE;
        if (n <= 0) n = 1;
        if (isInput && !isOutput) {
            if (!isStream()) {
                double a = avail();
                // A file input reports at least 1, so a caller reads once more and sees the end
                // (-1).
                return (a <= 0) ? 1 : (int)Math.max(1, Math.min(a / n, Integer.MAX_VALUE));
            }
            double a = io.avail();
            if (a < 0) return 1;
            // A stream input counts the bytes it gave back as ready.
            return (int)Math.min((a + ovlLen) / (n * dbpe), Integer.MAX_VALUE);
        }
        // Outputs to files never have to wait.
        if (!isStream()) return Integer.MAX_VALUE;
        double a = io.avail();
        if (a < 0) return 1;
        return (int)Math.min(a / (n * dbpe), Integer.MAX_VALUE);
    }

    /**
     * Aligns the start of this input with another one, skipping elements of the one that starts
     * earlier.
     * @param other the other input (nothing is done when it is null or not open)
     * @param absc compare the starts on the abscissa (true) or as times (false)
     * @param strict fail (true) or only warn (false) when the element spacings differ
     */
    public void align(DataFile other, boolean absc, boolean strict) {
        if (other == null || !other.isOpen || !isOpen) return;
        double d = getDelta();
        if (d != other.getDelta()) {
            String msg = "Files " + getName() + " and " + other.getName() + " have different deltas";
            if (strict) throw new MidasException(msg);
            warn(msg);
        }
        if (d == 0) return;
        double s1 = absc ? getStart() : getTimeAt(0.0);
        double s2 = absc ? other.getStart() : other.getTimeAt(0.0);
        // A positive n means the other file starts later, so this one skips. For example, s1 10.0,
        // s2 10.5 and delta 0.1 skip 5 here.
        long n = Math.round((s2 - s1) / d);
        if (n > 0) skip((int)Math.min(n, Integer.MAX_VALUE));
        else if (n < 0) other.skip((int)Math.min(-n, Integer.MAX_VALUE));
    }

    // ======================== raw data I/O ========================

    private void checkWritable() {
        if (!isOutput) throw new MidasException("File " + getName() + " is not open for output");
    }

    /** Reads data bytes: first the unconsumed overlap bytes, then through the packet handler or resource. */
    private int rawRead(byte[] b, int off, int len) {
        int n = 0;
        // Bytes given back by unread() come first, and pos counts them like fresh data.
        if (ovlLen > 0) {
            int m = Math.min(len, ovlLen);
            System.arraycopy(ovl, 0, b, off, m);
            System.arraycopy(ovl, m, ovl, 0, ovlLen - m);
            ovlLen -= m;
            n = m;
            off += m;
            len -= m;
            if (len == 0) {
                pos += n;
                offset = pos;
                return n;
            }
        }
        int r = (pkh != null) ? pkh.read(this, b, off, len, 0L) : io.read(b, off, len);
        if (r > 0) {
            n += r;
        } else if (n == 0) {
            if (r == -2 && cmd != null) cmd.setState(7);
            return r;
        }
        pos += n;
        offset = pos;
        return n;
    }

    /** Reads until len bytes, the end, or (for a stream) the first partial transfer. */
    private int readFully(byte[] b, int off, int len) {
        int tot = 0;
        while (tot < len) {
            int r = rawRead(b, off + tot, len - tot);
            if (r <= 0) return (tot == 0) ? r : tot;
            tot += r;
            // A stream returns after its first transfer instead of waiting for the full length.
            if (isStream()) break;
        }
        return tot;
    }

    /** Gives back bytes read but not consumed. */
    private void unread(byte[] b, int off, int len) {
        if (len <= 0) return;
        // A file just steps back and seeks again. A stream keeps the bytes in front of any already
        // held, so they are read again in order.
        if (!isStream()) {
            pos -= len;
            offset = pos;
            seekIO();
            return;
        }
        byte[] n = new byte[ovlLen + len];
        System.arraycopy(b, off, n, 0, len);
        System.arraycopy(ovl, 0, n, len, ovlLen);
        ovl = n;
        ovlLen += len;
        pos -= len;
        offset = pos;
    }

    /** Updates the data size after data was written. */
    private void grow() {
        if (!headerLoaded) return;
        double ds = pos;
        // With packets, the resource position also counts packet header bytes, so the larger of
        // the two is used.
        if (pkh != null && io != null) ds = Math.max(pos, io.seek() - getDataStart());
        // The data size only grows here; it is cut only by setSize().
        if (ds > getDataSize()) {
            putHD(40, ds);
            computeSize();
        }
    }

    private int rawWrite(byte[] b, int off, int len) {
        int tot = 0;
        while (tot < len) {
            int r = (pkh != null) ? pkh.write(this, b, off + tot, len - tot, 0L) : io.write(b, off + tot, len - tot);
            if (r <= 0) break;
            tot += r;
        }
        if (tot > 0) {
            pos += tot;
            offset = pos;
            grow();
        }
        // -1 when a non-empty request wrote nothing.
        return (tot > 0) ? tot : (len == 0 ? 0 : -1);
    }

    /**
     * Reads data bytes at the current position (the header and packet headers are skipped).
     * @return bytes read, 0 when a stream has nothing yet, negative at the end
     */
    @Override
    public int read(byte[] b, int off, int len) {
        if (!isOpen) return -1;
        if (!isStream()) {
            // File reads stop at the data end, so keywords after the data are never read as data.
            double left = dataBytes() - pos;
            if (left <= 0) return -1;
            len = (int)Math.min(len, left);
        }
        return readFully(b, off, len);
    }

    /**
     * Writes data bytes at the current position.
     * @return bytes written
     */
    @Override
    public int write(byte[] b, int off, int len) {
        if (!isOpen) return 0;
        checkWritable();
        return rawWrite(b, off, len);
    }

    /** Writes data bytes from a native buffer address. */
    public int write(long addr, int off, int len) {
        return write(addr, off, len, true);
    }

    /**
     * Writes data bytes from a native buffer address.
     * @param usePacket pass the data through the packet handler (when there is one)
     */
    public int write(long addr, int off, int len, boolean usePacket) {
        if (!isOpen) return 0;
        checkWritable();
        // With usePacket false, the bytes go to the resource without packet headers.
        int r = (pkh != null && usePacket) ? pkh.write(this, null, off, len, addr) : io.write(addr, off, len);
        if (r > 0) {
            pos += r;
            offset = pos;
            grow();
        }
        return r;
    }

    // ======================== element I/O ========================

    /** Bytes of nf file elements. */
    private int bytesFor(int nf) {
        // Rounded up with a small tolerance; for example, dbpe 0.5 and 3 elements give 2 bytes.
        return (int)Math.ceil(nf * dbpe - 1e-9);
    }

    /** File elements matching n elements of the buffer. */
    private int fileElems(Data d, int n) {
        // Record files and 'H' buffers are counted by bytes, the others by scalars. For example, a
        // buffer of 2048 SF scalars against frames of 1024 is 2 file elements. Partial frames are
        // dropped.
        if (isRecordType() || d.type == 'H') return (int)Math.floor(n * (double)Math.abs(d.bpe) / dbpe + 1e-9);
        long scalars = (long)n * d.ape * d.spa;
        return (int)(scalars / Math.max(1, ape * spa));
    }

    /** Buffer elements matching nf file elements. */
    private int dataElems(Data d, int nf) {
        if (isRecordType() || d.type == 'H') return (int)Math.floor(nf * dbpe / Math.max(1, Math.abs(d.bpe)) + 1e-9);
        long scalars = (long)nf * ape * spa;
        return (int)(scalars / Math.max(1, d.ape * d.spa));
    }

    /**
     * Bytes can be used unconverted only with the same type, and either the same byte order or
     * single-byte or ASCII data. Record files qualify only as 'H'.
     */
    private boolean direct(Data d) {
        byte ft = getFormatType();
        if (d.type != ft) return false;
        if (isRecordType() && ft != 'H') return false;
        if (isBig(d.rep) == isBig(dataRep)) return true;
        return !isRecordType() && (bps <= 1 || ft == 'A');
    }

    /** @return a buffer for n elements in the format of the file */
    public Data getDataBuffer(int n) {
        return getDataBuffer(n, getFormatType());
    }

    /** @return a buffer for n elements in the mode of the file and the given type */
    public Data getDataBuffer(int n, byte type) {
        Data d = new Data();
        if (isRecordType()) {
            d.setFormat("NH");
            d.setRecLength(Math.max(1, getRecLength()));
        } else {
            d.setFormatMode(getFormatMode());
            d.setFormatType(type);
            if (ape > 1) d.setFrame(ape);
        }
        d.setSize(Math.max(0, n));
        return d;
    }

    /** Reads as many elements as the buffer holds. */
    public int read(Data d) {
        return read(d, d.size);
    }

    /**
     * Reads elements at the current position, converting them to the type and representation of
     * the buffer.
     * @param d the buffer
     * @param n number of elements (of the buffer) to read
     * @return elements read, 0 when a stream has nothing yet, negative at the end
     */
    public int read(Data d, int n) {
        if (!isOpen) return -1;
        n = Math.min(n, d.size);
        if (n <= 0) return 0;
        int nf = fileElems(d, n);
        if (nf <= 0) return 0;
        if (!isStream()) {
            double left = Math.floor((dataBytes() - pos) / dbpe + 1e-9);
            if (left <= 0) return -1;
            if (nf > left) nf = (int)left;
        }
        int nbytes = bytesFor(nf);
        // Data goes straight into the caller's buffer only when the buffer has room for it.
        boolean dir = direct(d) && d.buf != null && d.buf.length - d.boff >= nbytes;
        byte[] raw = dir ? d.buf : new byte[nbytes];
        int roff = dir ? d.boff : 0;
        int got = readFully(raw, roff, nbytes);
        if (got <= 0) return got;
        // Bytes of a partial element are given back, so the next read starts on an element
        // boundary.
        int k = (int)Math.floor(got / dbpe + 1e-9);
        int used = bytesFor(k);
        if (used < got) unread(raw, roff + used, got - used);
        if (k <= 0) return 0;
        // Overlapped reads consume only consLength elements and give the rest back. For example, k
        // 1024 with consLength 256 gives back 768 elements, so the next read starts 256 further
        // on.
        if (consLength > 0 && k > consLength) {
            int keep = bytesFor(consLength);
            unread(raw, roff + keep, bytesFor(k) - keep);
        }
        if (!dir) convertIn(raw, roff, d, k);
        // The count covers every element read, not just the consumed ones.
        return dataElems(d, k);
    }

    /** Reads as many elements as the buffer holds, starting at an element. */
    public int read(Data d, double start) {
        seek(start);
        return read(d, d.size);
    }

    /** Reads n elements starting at an element. */
    public int read(Data d, double start, int n) {
        seek(start);
        return read(d, n);
    }

    private void convertIn(byte[] raw, int roff, Data d, int nf) {
        if (isRecordType()) {
            int nb = bytesFor(nf);
            System.arraycopy(raw, roff, d.buf, d.boff, nb);
            if (isBig(d.rep) != isBig(dataRep)) swapRecords(d.buf, d.boff, nf);
        } else {
            convertScalars(raw, roff, getFormatType(), dataRep, d.buf, d.boff, d.type, d.rep, nf * ape * spa);
        }
    }

    /** Writes all elements of the buffer. */
    public int write(Data d) {
        return write(d, d.size);
    }

    /**
     * Writes elements at the current position, converting them from the type and
     * representation of the buffer.
     * @param d the buffer
     * @param n number of elements (of the buffer) to write
     * @return elements written
     */
    public int write(Data d, int n) {
        if (!isOpen) return 0;
        checkWritable();
        n = Math.min(n, d.size);
        if (n <= 0) return 0;
        int nf = fileElems(d, n);
        if (nf <= 0) return 0;
        int nbytes = bytesFor(nf);
        int w;
        // Direct writes go from the caller's buffer with no copy.
        if (direct(d) && d.buf.length - d.boff >= nbytes) {
            w = rawWrite(d.buf, d.boff, nbytes);
        } else {
            byte[] out = new byte[nbytes];
            if (isRecordType()) {
                // The copy is limited to what the buffer holds; the rest of the record stays zero.
                System.arraycopy(d.buf, d.boff, out, 0, Math.min(nbytes, d.buf.length - d.boff));
                if (isBig(d.rep) != isBig(dataRep)) swapRecords(out, 0, nf);
            } else {
                convertScalars(d.buf, d.boff, d.type, d.rep, out, 0, getFormatType(), dataRep, nf * ape * spa);
            }
            w = rawWrite(out, 0, nbytes);
        }
        if (w <= 0) return w;
        // The written bytes are turned back into buffer elements; a partial element is not
        // counted.
        return dataElems(d, (int)Math.floor(w / dbpe + 1e-9));
    }

    /** Writes n elements starting at an element. */
    public int write(Data d, double start, int n) {
        seek(start);
        return write(d, n);
    }

    /** Swaps the bytes of each scalar of nrec records between representations. */
    private void swapRecords(byte[] b, int off, int nrec) {
        int rl = getRecLength();
        for (int r = 0; r < nrec; r++) {
            for (SubRec s : recs) {
                char t = s.format.charAt(1);
                int w = Data.getBPS((byte)t);
                // Single-byte and ASCII subrecords need no swap. Subrecords running past the
                // buffer are skipped.
                if (w <= 1 || t == 'A') continue;
                int n = Data.getSPA((byte)s.format.charAt(0));
                int o = off + r * rl + s.offset;
                if (o + n * w > b.length) continue;
                swapBytes(b, o, n, w);
            }
        }
    }

    private static void swapBytes(byte[] b, int off, int n, int w) {
        for (int k = 0; k < n; k++) {
            int o = off + k * w;
            for (int i = 0, j = w - 1; i < j; i++, j--) {
                byte x = b[o+i];
                b[o+i] = b[o+j];
                b[o+j] = x;
            }
        }
    }

    private static boolean isInteger(byte t) {
        return t == 'X' || t == 'L' || t == 'I' || t == 'B';
    }

    /**
     * Converts n scalars from one type and representation to another. Integer results are
     * rounded and clipped to the range of their type.
     */
    static void convertScalars(byte[] s, int so, byte st, byte sr, byte[] d, int dof, byte dt, byte dr, int n) {
        int sb = Data.getBPS(st), db = Data.getBPS(dt);
        if (st == dt) {
            // Packed bit types round up to whole bytes; for example, 10 one-bit scalars take 2
            // bytes.
            int nb = (sb > 0) ? n * sb : (n * (-sb) + 7) / 8;
            // The copy is clipped to both arrays, so a short buffer copies less.
            nb = Math.min(nb, Math.min(s.length - so, d.length - dof));
            System.arraycopy(s, so, d, dof, nb);
            // Only multi-byte, non-ASCII types change with byte order.
            if (sb > 1 && st != 'A' && isBig(sr) != isBig(dr)) swapBytes(d, dof, nb / sb, sb);
            return;
        }
        if ("DFXLIB".indexOf(st) < 0 || "DFXLIB".indexOf(dt) < 0) {
            throw new MidasException("DataFile: can not convert data of type " + (char)st + " to type " + (char)dt);
        }
        ByteBuffer in = ByteBuffer.wrap(s).order(order(sr));
        ByteBuffer out = ByteBuffer.wrap(d).order(order(dr));
        for (int i = 0; i < n; i++) {
            int ip = so + i * sb, op = dof + i * db;
            if (isInteger(st) && isInteger(dt)) {
                long v;
                switch (st) {
                    case 'X': v = in.getLong(ip); break;
                    case 'L': v = in.getInt(ip); break;
                    case 'I': v = in.getShort(ip); break;
                    default:  v = in.get(ip); break;
                }
                switch (dt) {
                    case 'X': out.putLong(op, v); break;
                    case 'L': out.putInt(op, (int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v))); break;
                    case 'I': out.putShort(op, (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v))); break;
                    default:  out.put(op, (byte)Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, v))); break;
                }
            } else {
                double v;
                switch (st) {
                    case 'D': v = in.getDouble(ip); break;
                    case 'F': v = in.getFloat(ip); break;
                    case 'X': v = in.getLong(ip); break;
                    case 'L': v = in.getInt(ip); break;
                    case 'I': v = in.getShort(ip); break;
                    default:  v = in.get(ip); break;
                }
                switch (dt) {
                    case 'D': out.putDouble(op, v); break;
                    case 'F': out.putFloat(op, (float)v); break;
                    case 'X': out.putLong(op, (long)Math.rint(v)); break;
                    // rint rounds half to even before clipping; for example, 2.5 gives 2, 3.5
                    // gives 4, and 1e12 into L gives 2147483647.
                    case 'L': out.putInt(op, (int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.rint(v)))); break;
                    case 'I': out.putShort(op, (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.rint(v)))); break;
                    default:  out.put(op, (byte)Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, Math.rint(v)))); break;
                }
            }
        }
    }

    // ======================== element access ========================

    /** @return one element read at an index, or null when there is none */
    public Data getData(int index) {
        Data d = getDataBuffer(1);
        return (read(d, (double)index) > 0) ? d : null;
    }

    /** @return the element at an index: a Table for record files, else a Data buffer */
    public Object getData(double index) {
        if (isRecordType()) return getDataTable(index);
        // The index is cut to an int for non-record files.
        return getData((int)index);
    }

    /**
     * Writes one element at an index: a Table (see {@link #setData(double, Table)}), a Data
     * buffer, a number, a list of numbers or, for text files, a string.
     */
    public void setData(double index, Object value) {
        if (value instanceof Table) {
            setData(index, (Table)value);
            return;
        }
        if (value instanceof Data) {
            Data v = (Data)value;
            write(v, index, v.size);
            return;
        }
        Data d = getDataBuffer(1);
        if (getFormatType() == 'A') {
            byte[] s = Convert.o2s(value).getBytes(StandardCharsets.ISO_8859_1);
            // Text is cut or space-padded to one element's bytes.
            int nb = bytesFor(1);
            Arrays.fill(d.buf, d.boff, d.boff + nb, (byte)' ');
            System.arraycopy(s, 0, d.buf, d.boff, Math.min(nb, s.length));
        } else {
            double[] x = Keywords.numbersOf(value);
            int ns = ape * spa;
            // Numbers beyond one element's scalars are ignored, and missing ones keep the buffer's
            // values.
            for (int i = 0; i < x.length && i < ns; i++) d.setNumber(i, x[i]);
        }
        write(d, index, 1);
    }

    public double getNumberOfRows() {
        return size;
    }

    /**
     * Gets an element as a table: for record files one entry per subrecord (numbers for scalar
     * subrecords, text for ASCII ones, Data buffers for the rest), else VALUE.
     * @return the table, or null when there is no element at the index
     */
    public Table getDataTable(double index) {
        if (!isRecordType()) {
            Data v = getData((int)index);
            if (v == null) return null;
            Table t = new Table();
            t.put("VALUE", v);
            return t;
        }
        Data d = getDataBuffer(1);
        if (read(d, index) <= 0) return null;
        Table t = new Table();
        ByteBuffer bb = ByteBuffer.wrap(d.buf).order(order(d.rep));
        for (SubRec r : recs) {
            int o = d.boff + r.offset;
            int nb = r.bytes();
            // Subrecords that run past the read buffer are left out of the table.
            if (o + nb > d.buf.length) continue;
            char m = r.format.charAt(0), ty = r.format.charAt(1);
            int ns = Data.getSPA((byte)m);
            Object v;
            if (ty == 'A') {
                v = new String(d.buf, o, nb, StandardCharsets.ISO_8859_1).trim();
            } else if (ns == 1 && "DFXLIB".indexOf(ty) >= 0) {
                switch (ty) {
                    case 'D': v = bb.getDouble(o); break;
                    case 'F': v = (double)bb.getFloat(o); break;
                    case 'X': v = bb.getLong(o); break;
                    case 'L': v = bb.getInt(o); break;
                    case 'I': v = (int)bb.getShort(o); break;
                    default:  v = (int)d.buf[o]; break;
                }
            } else {
                Data x = new Data(r.format, 1);
                System.arraycopy(d.buf, o, x.buf, x.boff, Math.min(nb, x.buf.length - x.boff));
                v = x;
            }
            t.put(r.name, v);
        }
        return t;
    }

    /**
     * Writes an element from a table (see {@link #getDataTable(double)}); subrecords missing in
     * the table are written as zeros.
     * @return 1 when written
     */
    public int setData(double index, Table t) {
        if (!isRecordType()) {
            setData(index, t.get("VALUE"));
            return 1;
        }
        Data d = getDataBuffer(1);
        // The record is zeroed first, so subrecords missing from the table are written as zeros.
        Arrays.fill(d.buf, d.boff, d.boff + Math.max(0, getRecLength()), (byte)0);
        ByteBuffer bb = ByteBuffer.wrap(d.buf).order(order(d.rep));
        for (SubRec r : recs) {
            Object v = t.get(r.name);
            if (v == null) continue;
            int o = d.boff + r.offset;
            int nb = r.bytes();
            if (o + nb > d.buf.length) continue;
            char ty = r.format.charAt(1);
            if (ty == 'A') {
                byte[] s = Convert.o2s(v).getBytes(StandardCharsets.ISO_8859_1);
                Arrays.fill(d.buf, o, o + nb, (byte)' ');
                System.arraycopy(s, 0, d.buf, o, Math.min(nb, s.length));
                continue;
            }
            double[] x = Keywords.numbersOf(v);
            int w = Data.getBPS((byte)ty);
            int ns = Math.min(x.length, Data.getSPA((byte)r.format.charAt(0)));
            for (int i = 0; i < ns && w > 0; i++) {
                int p = o + i * w;
                switch (ty) {
                    case 'D': bb.putDouble(p, x[i]); break;
                    case 'F': bb.putFloat(p, (float)x[i]); break;
                    case 'X': bb.putLong(p, (long)Math.rint(x[i])); break;
                    case 'L': bb.putInt(p, (int)Math.rint(x[i])); break;
                    case 'I': bb.putShort(p, (short)Math.rint(x[i])); break;
                    default:  bb.put(p, (byte)Math.rint(x[i])); break;
                }
            }
        }
        return (write(d, index, 1) > 0) ? 1 : 0;
    }

    /** Sets one subrecord of an element. */
    public void setData(double index, String recordDef, Object data) {
        Table t = getDataTable(index);
        if (t == null) t = new Table();
        t.put(recordDef, data);
        setData(index, t);
    }

    /** Inserts an element (a Table or value) before an index, moving the rest up. */
    public void insertData(double index, Object data) {
        Table t = (data instanceof Table) ? (Table)data : null;
        // Streams, and indexes at or past the end, append at max(index, size) instead of moving
        // data.
        if (isStream() || index >= size) {
            if (t != null) setData(Math.max(index, size), t);
            else setData(Math.max(index, size), data);
            return;
        }
        // The whole tail is read into memory, then written back one element further after the new
        // one.
        int rest = (int)(size - index);
        Data tail = getDataBuffer(rest);
        int n = read(tail, index, rest);
        if (t != null) setData(index, t);
        else setData(index, data);
        if (n > 0) write(tail, index + 1, n);
    }

    public final void removeData(double index) {
        removeData(index, 1L);
    }

    /** Removes count elements at an index, moving the rest down. */
    public void removeData(double index, long count) {
        if (isStream() || index >= size || count <= 0) return;
        checkWritable();
        // The count is clipped to the elements after the index.
        count = (long)Math.min(count, size - index);
        int rest = (int)(size - index - count);
        if (rest > 0) {
            Data tail = getDataBuffer(rest);
            int n = read(tail, index + count, rest);
            if (n > 0) write(tail, index, n);
        }
        setSize(size - count);
    }

    public int getRecordDefCount() {
        return isRecordType() ? recs.size() : 0;
    }

    /** @return the record definitions: a table per subrecord, keyed by its name */
    public Table getRecordDefs() {
        Table t = new Table();
        for (int i = 0; i < getRecordDefCount(); i++) t.put(recs.get(i).name, getRecordDef(i));
        return t;
    }

    /**
     * Gets a record definition: NAME, FORMAT and OFFSET, and for components SYSTEM (the name of
     * the composition type) and UNITS (the units name).
     */
    public Table getRecordDef(int i) {
        if (i < 0 || i >= getRecordDefCount()) return null;
        SubRec r = recs.get(i);
        Table t = new Table();
        t.put("NAME", r.name);
        t.put("FORMAT", r.format);
        t.put("OFFSET", Integer.valueOf(r.offset));
        if (typeClass == 5) {
            String ct = (r.type >= 0 && r.type < Units.COMP_TYPE_INFO.length) ? Units.COMP_TYPE_INFO[r.type][1] : null;
            t.put("SYSTEM", (ct != null) ? ct : "UNDEFINED");
            t.put("UNITS", getUnitsVarName(r.units));
        }
        return t;
    }

    /**
     * Sets the record definitions from a table of tables with NAME, FORMAT and optional OFFSET
     * (and for type 5000 files SYSTEM (or TYPE) and UNITS, as names or numbers). A file that is
     * not a record file becomes type 3000.
     */
    public void setRecordDefs(Table defs) {
        if (!isRecordType()) setType(3000);
        recs.clear();
        putHL(300, 0);
        for (String key : defs.getKeys()) {
            Object o = defs.get(key);
            if (!(o instanceof Table)) continue;
            Table d = (Table)o;
            String name = d.getS("NAME", key);
            String form = d.getS("FORMAT", "SD");
            // Without OFFSET, the subrecord is appended after the ones before it.
            int off = d.containsKey("OFFSET") ? d.getL("OFFSET", -1) : -1;
            int type = 0, units = 0;
            if (typeClass == 5) {
                type = compTypeID(d.getS("SYSTEM", d.getS("TYPE", "0")));
                String u = d.getS("UNITS", "0");
                // Units may be a number or a name; an unknown name gives 0.
                units = StringUtil.isNumber(u) ? (int)Convert.s2d(u) : Math.max(0, getUnitsID(u));
            }
            addRec(name, form, off, type, units);
        }
        packRecs();
        updateInternals();
    }

    private static int compTypeID(String s) {
        if (s == null) return 0;
        s = s.trim();
        if (StringUtil.isNumber(s)) return (int)Convert.s2d(s);
        for (int i = 0; i < Units.COMP_TYPE_INFO.length; i++) {
            if (Units.COMP_TYPE_INFO[i][1] != null && Units.COMP_TYPE_INFO[i][1].equalsIgnoreCase(s)) return i;
        }
        // Unknown composition names give 0.
        return 0;
    }

    // ======================== sizes ========================

    @Override
    public double getSize() {
        return size;
    }

    /**
     * Limits a file opened for input to a section of its elements (frames of a 2000 file), from
     * index a up to but not including b, as the name "file(a:b)" asks; an end left out is the
     * start or end of the data.
     */
    public void setSection(String section) {
        // A section applies only to open inputs without packets that are not streams; otherwise
        // nothing changes.
        if (!isOpen || isOutput || pkh != null || isStream()) return;
        int c = section.indexOf(':');
        // Without ':', c is -1 and the text is the end, so "20" gives elements 0 to 20. "5:" runs
        // from 5 to the end.
        String sa = section.substring(0, Math.max(c, 0)).trim(), sb = section.substring(c + 1).trim();
        double a = (sa.length() > 0) ? Math.floor(Convert.s2d(sa)) : 0;
        double b = (sb.length() > 0) ? Math.floor(Convert.s2d(sb)) : size;
        a = Math.max(0, Math.min(a, size));
        b = Math.max(a, Math.min(b, size));
        // Start and data start both move by a elements, so the remaining elements keep their
        // abscissa. For example, SF with a = 10 moves 40 bytes.
        setStart(getStart() + a * getDelta());
        putHD(32, getDataStart() + a * dbpe);
        setSize(b - a);
        seekIO();
    }

    /** Sets the number of elements (and so the data size). */
    @Override
    public void setSize(double n) {
        size = Math.max(0, n);
        // The data size follows the element count; for example, 100 SF elements give 400 bytes.
        putHD(40, size * dbpe);
    }

    // ======================== plotting ========================

    public int getMode() {
        return spa;
    }

    public int getXFrame() {
        return (typeClass == 2) ? getFrameSize() : 1;
    }

    public int getYFrame() {
        return (typeClass == 2) ? (int)Math.min(size, Integer.MAX_VALUE) : 1;
    }

    /** Connects (&gt;0) or disconnects (&lt;0) a pipe reader. */
    public void connect(int mode) {
        if (io instanceof PipeResource) ((PipeResource)io).connect(mode);
    }

    public Layer getLayer() {
        return getLayer(0);
    }

    /**
     * Makes a layer to plot this file.
     * @param plotType the plot type (1 line, 2 raster, ...; 0 none given: a raster, or a line of a single frame)
     * @return the layer, or null when the type of file can not be plotted
     */
    public Layer getLayer(int plotType) {
        String t;
        switch (typeClass) {
            case 1: t = "1D"; break;
            // A type 2000 file plots as a line for plot types 1, 5 and 6, or for type 0 with at
            // most one frame.
            case 2: t = (plotType == 1 || plotType == 5 || plotType == 6 || (plotType == 0 && size <= 1)) ? "1D" : "2D"; break;
            case 3: case 5: t = "Multi"; break;
            default: return null;
        }
        try {
            // The layer class is found by name, for example "nxm.sys.libg.Layer2D".
            return (Layer)Class.forName("nxm.sys.libg.Layer" + t).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new MidasException("Could not make a Layer" + t + " for " + getName(), e);
        }
    }

    // ======================== units ========================

    /** @return the variable name of units, e.g. "TIME_S" */
    public static String getUnitsVarName(int units) {
        if (units >= 0 && units < Units.UNITS_INFO.length && Units.UNITS_INFO[units][0] != null) {
            return Units.UNITS_INFO[units][0];
        }
        return Integer.toString(units);
    }

    /** @return the descriptive name of units, e.g. "Time (sec)" */
    public static String getUnitsName(int units) {
        if (units >= 0 && units < Units.UNITS_INFO.length && Units.UNITS_INFO[units][1] != null) {
            String a = Units.UNITS_INFO[units][2];
            return Units.UNITS_INFO[units][1] + ((a != null) ? " (" + a + ")" : "");
        }
        return "Units " + units;
    }

    /** @return the short name of units, e.g. "sec", or "" */
    public static String getUnitsNameShort(int units) {
        if (units >= 0 && units < Units.UNITS_INFO.length && Units.UNITS_INFO[units][2] != null) {
            return Units.UNITS_INFO[units][2];
        }
        return "";
    }

    /**
     * Gets units from a name: a number, a variable name ("TIME_S"), an abbreviation ("TIME"), a
     * descriptive name ("Time") or a short name ("sec").
     * @return the units, or 0 (NONE) when not known
     */
    public static int getUnitsID(String name) {
        if (name == null) return 0;
        name = name.trim();
        if (name.length() == 0) return 0;
        // Lookup order: a number, the variable name, an abbreviation, then the descriptive name
        // (all ignoring case). Short names come last.
        if (StringUtil.isNumber(name)) return (int)Convert.s2d(name);
        for (int i = 0; i < Units.UNITS_INFO.length; i++) {
            if (name.equalsIgnoreCase(Units.UNITS_INFO[i][0])) return i;
        }
        for (Object[] a : Units.UNITS_ABBR) {
            if (name.equalsIgnoreCase((String)a[0])) return ((Integer)a[1]).intValue();
        }
        for (int i = 0; i < Units.UNITS_INFO.length; i++) {
            if (name.equalsIgnoreCase(Units.UNITS_INFO[i][1])) return i;
        }
        for (int i = 0; i < Units.UNITS_INFO.length; i++) {
            // Short names compare with case, since they may differ by case alone.
            if (name.equals(Units.UNITS_INFO[i][2])) return i;
        }
        return 0;
    }

    // ======================== listing ========================

    private void warn(String msg) {
        if (M != null) M.warning(msg);
        else Shell.warning(msg);
    }

    @Override
    public String toString() {
        return "Data Resource=" + ((io != null) ? io.getTypeString() : " ")
             + " Name=" + ((fn != null) ? fn.getBasename() : "")
             + " Type=" + getType() + " Format=" + getFormat();
    }

    @Override
    public String listHeader() {
        StringBuilder sb = new StringBuilder(640);
        sb.append("FileName    :  ").append(getURL()).append('\n');
        sb.append("Version     :  ").append(getVersion()).append("  Header=").append(Data.getRepName(headRep))
          .append("  Data=").append(Data.getRepName(dataRep)).append('\n');
        sb.append("Type        :  ").append(getType()).append('\n');
        sb.append("Format      :  ").append(getFormat()).append('\n');
        sb.append("Size        :  ").append(size).append('\n');
        sb.append("Data start  :  ").append(getDataStart()).append('\n');
        sb.append("Data size   :  ").append(getDataSize()).append('\n');
        if (getDetached() != 0) sb.append("Detached    :  ").append(getDetachName()).append('\n');
        if (getProtected()) sb.append("Protected   :  yes\n");
        sb.append("Time code   :  ").append(getTime().toString()).append('\n');
        if (pkh != null) sb.append("Packet      :  ").append(pkh.getConfiguration(this)).append('\n');
        sb.append("X start     :  ").append(getXStart()).append('\n');
        sb.append("X delta     :  ").append(getXDelta()).append('\n');
        sb.append("X units     :  ").append(getUnitsName(getXUnits())).append('\n');
        if (typeClass == 2) {
            sb.append("Frame size  :  ").append(getFrameSize()).append('\n');
            sb.append("Y start     :  ").append(getYStart()).append('\n');
            sb.append("Y delta     :  ").append(getYDelta()).append('\n');
            sb.append("Y units     :  ").append(getUnitsName(getYUnits())).append('\n');
        }
        if (isRecordType()) {
            sb.append("Rec length  :  ").append(getRecLength()).append('\n');
            if (typeClass == 5) sb.append("Ref frame   :  ").append(getReferenceFrame()).append('\n');
            for (SubRec r : recs) {
                sb.append((typeClass == 5) ? "Component   :  " : "Subrecord   :  ").append(StringUtil.padRight(r.name, 8))
                  .append(" Format=").append(r.format).append(" Offset=").append(r.offset);
                if (typeClass == 5) sb.append(" Units=").append(getUnitsVarName(r.units));
                sb.append('\n');
            }
        }
        sb.append("Keywords    :  ").append(keywords.getCount()).append('\n');
        return sb.toString();
    }

    @Override
    public String listKeywords() {
        return keywords.toString();
    }

    /**
     * Elements to list on one line of a width: one record or frame, else as many values (about
     * 12 characters for each number) as fit.
     */
    @Override
    public int listElementsPerLine(int width, String format, int listFlags) {
        if (isRecordType() || typeClass == 2) return 1;
        // Each number takes about 12 characters; for example, width 80 with CF (spa 2) gives 80/24
        // = 3.
        return Math.max(1, width / (12 * Math.max(1, spa)));
    }

    /** Lists elements from an index (each record as a table for record files). */
    @Override
    public String listElements(double index, int nelem, String format, int listFlags) {
        if (!isOpen || nelem <= 0) return null;
        if (isRecordType()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < nelem; i++) {
                Table t = getDataTable(index + i);
                if (t == null) break;
                sb.append(t.toString()).append('\n');
            }
            return (sb.length() > 0) ? sb.toString() : null;
        }
        // A given format's type letter picks the buffer type the values are converted to for
        // listing.
        byte type = (format != null && format.length() >= 2) ? (byte)format.charAt(1) : getFormatType();
        Data db = getDataBuffer(nelem, type);
        int n = read(db, index);
        if (n <= 0) return null;
        return db.toString(0, n, flagsToRadix(listFlags)) + "\n";
    }
}
