/*
 * Reads, edits and writes a JNLP launch descriptor as a tree of element objects. On open, an input
 * file is read whole, parsed by the fast XML parser into a Table with upper-case keys, and
 * fromTable builds the information, security, update, resources and description objects from that
 * table; toXML walks the same objects back into text, and flush writes that text as UTF-8 from
 * byte 0 when the file is open for output. The spec version, packed as
 * major*1000000+minor*1000+patch and checked against SUPPORTED_VERSIONS in setVer, is passed to
 * every appendXML so that each element leaves out the tags and attributes its version does not
 * know. On the stream side the whole document counts as one element of size 1. NonEmptyList and
 * its iterator refuse any remove, clear or iterator removal that would empty the information list.
 */
package nxm.sys.lib;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import nxm.sys.inc.MidasReference;
import nxm.sys.inc.Tablizable;

/**
 * Utility class for loading/processing Java Network Launching Protocol files. The file is parsed into a tree of
 * JnlpElement objects on open and written back as XML on flush.
 */
public class JnlpFile extends XmlFile implements Tablizable {
    /**
     * encoded version for version 1.0+, see encodeVersion(int,int,int) for a definition
     */
    public static final int VERSION_1_0=encodeVersion(1,0,0);
    /**
     * encoded version for version 1.5+, see encodeVersion(int,int,int) for a definition
     */
    public static final int VERSION_1_5=encodeVersion(1,5,0);
    /**
     * encoded version for version 6.0+, see encodeVersion(int,int,int) for a definition
     */
    public static final int VERSION_6=encodeVersion(6,0,0);
    /**
     * encoded version for version 6.0.10+, see encodeVersion(int,int,int) for a definition
     */
    public static final int VERSION_6_0_10=encodeVersion(6,0,10);
    /**
     * encoded version for version 6.0.18+, see encodeVersion(int,int,int) for a definition
     */
    public static final int VERSION_6_0_18=encodeVersion(6,0,18);
    /**
     * encoded version for version 7.0+, see encodeVersion(int,int,int) for a definition
     */
    public static final int VERSION_7=encodeVersion(7,0,0);

    /**
     * string representation of VERSION_1_0
     */
    public static final String SPEC_1_0="1.0+";
    /**
     * string representation of VERSION_1_5
     */
    public static final String SPEC_1_5="1.5+";
    /**
     * string representation of VERSION_6
     */
    public static final String SPEC_6_0="6.0+";
    /**
     * string representation of VERSION_7
     */
    public static final String SPEC_7_0="7.0+";

    /**
     * all supported versions, sorted increasing (required for the binary search in setVer)
     */
    public static final int[] SUPPORTED_VERSIONS = new int[] {VERSION_1_0,VERSION_1_5,VERSION_6,VERSION_6_0_10,VERSION_6_0_18,VERSION_7};
    /**
     * the latest version, currently VERSION_7
     */
    public static final int VERSION_LATEST = VERSION_7;
    /**
     * the earliest version, currently VERSION_1_0
     */
    public static final int VERSION_COMPATIBLE = VERSION_1_0;

    // basics
    protected double seek;

    // fields for jnlp element
    protected Integer  ver;

    /**
     * ver holds the encoded spec version or null, and getVer reports VERSION_COMPATIBLE for null;
     * getSpec and setSpec derive their text from ver and do not read the spec field, although
     * hashCode and equals still include it.
     */
    protected String spec;
    /**
     * Written as the version attribute of the jnlp tag; unlike the spec version in ver, setVersion
     * does not check it against SUPPORTED_VERSIONS.
     */
    protected String version;
    /**
     * Stored only through setCodebase, which passes the value through FileUtil.terminatePath
     * first.
     */
    protected String codebase;
    /**
     * While this is null, getHref falls back to the base name of the file's own name; hashCode and
     * equals use the stored null, not that fallback.
     */
    protected String href;

    // application information (JNLP element)
    protected final NonEmptyList<JnlpInformation> jnlpInformation = new NonEmptyList<JnlpInformation>(new JnlpInformation("","",""));
    /**
     * Each flag becomes a child of the security element on output. fromTable only updates the two
     * flags when a SECURITY entry exists, so otherwise they keep their previous values.
     */
    protected boolean allPermissions;
    protected boolean clientPermissions;
    /**
     * When both check and policy are null, no update element is written. It is also left out for
     * any spec below 6.0, even when values are set.
     */
    protected JnlpUpdateCheck updateCheck;
    protected JnlpUpdatePolicy updatePolicy;
    /**
     * Written in list order by toXML; fromTable clears the list and refills it from the RESOURCES
     * tables.
     */
    protected final List<JnlpResources> jnlpResources = new LinkedList<JnlpResources>();

    // JNLP description (application, applet, etc.)
    protected JnlpDescElement jnlpDesc = new JnlpComponentDesc();

    /**
     * Enumeration for the <i>check</i> attribute of an <i>update</i> element.
     *
     * @see JnlpFile#setUpdateCheck(JnlpUpdateCheck)
     */
    public enum JnlpUpdateCheck {
        /**
         * run all the time
         */
            always,
        /**
         * run at intervals
         */
            timeout,
        /**
         * run in background thread
         */
            background;

        /**
         * Get the enum representation of a string, returns <code>null</code> for a <code>null</code> string
         *
         * @param str
         *            the string to get the enum representation for
         * @return the enum representation of the string, or <code>null</code> for <code>null</code> strings
         * @throws IllegalArgumentException
         *             for invalid enum names
         */
        public static JnlpUpdateCheck parse(String str) { return str==null ? null : valueOf(str); }
    }

    /**
     * Enumeration for the <i>policy</i> attribute of an <i>update</i> element.
     *
     * @see JnlpFile#setUpdatePolicy(JnlpUpdatePolicy)
     */
    public enum JnlpUpdatePolicy {
        /**
         * always download
         */
            always,
        /**
         * prompt for download before update
         */
            prompt_update,
        /**
         * prompt before run if update available
         */
            prompt_run;

        /**
         * Underscores become dashes on output. Example: prompt_update is written "prompt-update".
         * parse turns dashes back into underscores, so it accepts both forms.
         */
        @Override
        public String toString() { return super.name().replace('_','-');  }

        /**
         * Get the enum representation of a string, returns <code>null</code> for a <code>null</code> string
         *
         * @param str
         *            the string to get the enum representation for
         * @return the enum representation of the string, or <code>null</code> for <code>null</code> strings
         * @throws IllegalArgumentException
         *             for invalid enum names
         */
        public static JnlpUpdatePolicy parse(String str) { return str==null ? null : valueOf(str.replace('-','_')); }
    }

    /**
     * Enumeration for the <i>download</i> attribute of the <i>jar</i>, <i>ext-download</i>, etc. elements.
     *
     * @see JnlpFile.AbstractJnlpJar#setDownload(JnlpDownload)
     * @see JnlpFile.JnlpExtDownload#setDownload(JnlpDownload)
     */
    public enum JnlpDownload {
        /**
         * load all jars at startup
         */
            eager,

        /**
         * load jars on demand
         */
            lazy,

        /**
         * use a progress bar
         */
            progress;

        /**
         * Get the enum representation of a string, returns <code>null</code> for a <code>null</code> string
         *
         * @param str
         *            the string to get the enum representation for
         * @return the enum representation of the string, or <code>null</code> for <code>null</code> strings
         * @throws IllegalArgumentException
         *             for invalid enum names
         */
        public static JnlpDownload parse(String str) { return str==null ? null : valueOf(str); }
    }

    /**
     * Enumeration for the <i>kind</i> attribute for the <i>icon</i> element.
     *
     * @see JnlpIcon#setKind(JnlpIconKind)
     */
    public enum JnlpIconKind {
        /**
         * splash screen icon
         */
            splash;


        /**
         * Get the enum representation of a string, returns <code>null</code> for a <code>null</code> string
         *
         * @param str
         *            the string to get the enum representation for
         * @return the enum representation of the string, or <code>null</code> for <code>null</code> strings
         * @throws IllegalArgumentException
         *             for invalid enum names
         */
        public static JnlpIconKind parse(String str) { return str==null ? null : valueOf(str); }
    }

    /**
     * Enumeration for the <i>kind</i> attribute for the <i>description</i> element.
     *
     * @see DescribedJnlpElement#setDescription(String, JnlpDescriptionKind)
     */
    public enum JnlpDescriptionKind {
        /**
         * written as "one-line"
         */
            one_line,
        /**
         * written as "short"
         */
            brief,
        /**
         * written as "tooltip"
         */
            tooltip;

        /**
         * Maps brief to "short" and every other name by turning underscores into dashes, so
         * one_line prints as "one-line". JnlpAssociation and JnlpRelatedContent write this text as
         * the kind attribute.
         */
        @Override
        public String toString() {
            if(this==brief) return "short";

            return super.name().replace('_','-');
        }

        /**
         * Get the enum representation of a string, returns <code>null</code> for a <code>null</code> string
         *
         * @param str
         *            the string to get the enum representation for
         * @return the enum representation of the string, or <code>null</code> for <code>null</code> strings
         * @throws IllegalArgumentException
         *             for invalid enum names
         */
        public static JnlpDescriptionKind parse(String str) {
            // "short" is mapped back to brief here. Other values have their dashes turned back
            // into underscores, so "one-line" gives one_line.
            if("short".equals(str)) return brief;

            // valueOf is exact and case-sensitive, so "brief" and "one_line" are also accepted
            // here, while an unknown name such as "long" throws IllegalArgumentException.
            return str==null ? null : valueOf(str.replace('-','_'));
        }
    }

    /**
     * Leaves every field at its initializer: one information element with empty title, vendor and
     * homepage, no resources, no security flags, and a component-desc description.
     */
    public JnlpFile() {
    } // use all defaults

    /**
     * The cast on null selects the init(MidasReference,Object) overload, so no reference context
     * is passed.
     */
    public JnlpFile(String name) {
        this();
        init((MidasReference)null,name);
    }

    /**
     * Any reference that is not already a MidasReference is turned into one by Convert.ref2Midas
     * before init.
     */
    @Deprecated
    public JnlpFile(Object ref, Object name) {
        this();

        if(ref instanceof MidasReference) {
            init((MidasReference)ref,name);
        } else {
            init(Convert.ref2Midas(ref),name);
        }
    }

    public JnlpFile(MidasReference ref, Object name) {
        this();
        init(ref,name);
    }

    /*****************************************************************************
     ** BasicFileStream implementation
     ****************************************************************************/

    @Override
    public int seek(double offset) { seek = offset>=1.0 ? 1.0 : 0.0; return 0; }

    /**
     * Together with seek(double), which stores 1.0 for any offset of 1.0 or more and 0.0 for
     * everything else (negative offsets included), the document acts as a single element: getSize
     * reports 1, so avail is 1.0 at the start and 0.0 after a seek to the end. Example: seek(0.7)
     * stores 0.0, so avail returns 1.0.
     */
    @Override
    public double seek() { return seek; }

    @Override
    public double avail() { return getSize() - seek(); }

    @Override
    public double getSize() { return 1; }

    @Override
    public String getMimeType() { return "application/x-java-jnlp-file"; }

    /*****************************************************************************
     ** Object implementation
     *****************************************************************************/

    @Override
    public int hashCode() {
        // Mixes the inherited hash with the same fields that equals compares plus the seek
        // position, using the usual multiplier of 31, 1231/1237 for booleans and 0 for null
        // references.
        int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((allPermissions) ? 1231:1237);
        result = prime * result + ((clientPermissions) ? 1231:1237);
        result = prime * result + ((codebase==null) ? 0:codebase.hashCode());
        result = prime * result + ((href==null) ? 0:href.hashCode());
        result = prime * result + ((jnlpDesc==null) ? 0:jnlpDesc.hashCode());
        result = prime * result + ((jnlpInformation==null) ? 0:jnlpInformation.hashCode());
        result = prime * result + ((jnlpResources==null) ? 0:jnlpResources.hashCode());
        long temp;
        // The double's bits are folded into an int by xoring the high and low 32-bit halves.
        temp = Double.doubleToLongBits(seek);
        result = prime * result + (int)(temp ^ (temp>>>32));
        result = prime * result + ((spec==null) ? 0:spec.hashCode());
        result = prime * result + ((updateCheck==null) ? 0:updateCheck.hashCode());
        result = prime * result + ((updatePolicy==null) ? 0:updatePolicy.hashCode());
        result = prime * result + ((ver==null) ? 0:ver.hashCode());
        result = prime * result + ((version==null) ? 0:version.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if(this==obj)
            return true;
        if(getClass()!=obj.getClass())
            return false;

        JnlpFile other = (JnlpFile)obj;

        // Both sides are opened first so that readFile has filled their fields from the files
        // before any field is compared.
        open(); other.open();

        if(allPermissions!=other.allPermissions)
            return false;
        if(clientPermissions!=other.clientPermissions)
            return false;

        if(codebase==null) { if(other.codebase!=null) return false; } else if(!codebase.equals(other.codebase)) return false;
        if(href==null) { if(other.href!=null) return false; } else if(!href.equals(other.href)) return false;
        if(jnlpDesc==null) { if(other.jnlpDesc!=null) return false; } else if(!jnlpDesc.equals(other.jnlpDesc)) return false;
        if(jnlpInformation==null) { if(other.jnlpInformation!=null) return false; } else if(!jnlpInformation.equals(other.jnlpInformation)) return false;
        if(jnlpResources==null) { if(other.jnlpResources!=null) return false; } else if(!jnlpResources.equals(other.jnlpResources)) return false;
        if(Double.doubleToLongBits(seek)!=Double.doubleToLongBits(other.seek))
            return false;

        if(spec==null) { if(other.spec!=null) return false; } else if(!spec.equals(other.spec)) return false;
        // Enum constants are singletons, so comparing references is enough for update check and
        // policy.
        if(updateCheck!=other.updateCheck)
            return false;
        if(updatePolicy!=other.updatePolicy)
            return false;
        if(ver==null) { if(other.ver!=null) return false; } else if(!ver.equals(other.ver)) return false;
        if(version==null) { if(other.version!=null) return false; } else if(!version.equals(other.version)) return false;

        return true;
    }

    /**
     * Any flags value other than 1 falls back to the field-by-field equals.
     */
    @Override
    public boolean equals(Object obj, int flags) {
        // 1 requests a binary comparison of the underlying files
        if(flags==1)
            return equalsBinary(obj);

        return equals(obj);
    }

    /**
     * JnlpFile specific. Compares the underlying files on disk byte-wise.
     */
    public boolean equalsBinary(Object obj) {
        // Same instance is equal at once; null is never equal.
        if(this==obj) return true;
        if(obj==null) return false;

        boolean result = false;

        // Only objects of exactly the same runtime class are compared. Each side's file name is
        // wrapped in a new BaseFile, and the two are compared through equalsBF.
        if(obj.getClass()==this.getClass()) {
            BaseFile file1 = new BaseFile(M,getFileName());
            BaseFile file2 = new BaseFile(M,((JnlpFile)obj).getFileName());

            // This assigns the inherited flags field, not a local variable, and that value is then
            // passed to equalsBF.
            flags=3;

            return file1.equalsBF(file2,flags);
        }

        // Reached only for objects of a different class, so the result stays false.
        return result;
    }

    @Override
    public String toString() { return "JnlpFile : " + getURL(); }

    @Override
    public boolean open() {
        // Parsing only happens when the base open succeeds; an input file is read and turned into
        // element objects before setInternals runs. The method returns the isOpen state rather
        // than the value of super.open.
        if(super.open()) {
            if(isInput) readFile();

            setInternals();
        }

        return isOpen;
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * An update rewrites the whole document through flush; there is no partial write.
     */
    @Override
    public void update() {
        flush();
    }

    @Override
    public void flush() {
        // Does nothing unless the file is both open and open for output. The document is rebuilt
        // from the element objects by toXML and encoded as UTF-8, the encoding named in the XML
        // declaration toXML writes.
        if(isOutput && isOpen) {
            byte[] mData = toXML().toString().getBytes(Charset.forName("UTF-8"));

            // super.seek is needed because this class's seek(double) only records 0.0 or 1.0 in a
            // field; the base stream itself must be positioned at byte 0 so the new text is
            // written from the start.
            super.seek(0.0);
            super.write(mData,0,mData.length);
        }
    }

    @Override
    public String listHeader() {
        // The header is a single line naming the file by its URL.
        StringBuilder b = new StringBuilder(256);

        b.append("JnlpFile    : ").append(getURL()).append("\n");

        return b.toString();
    }

    @Override
    public String listElements(double offset,int count,String prefix,int widthMax) {
        // Offset, count, prefix and width are ignored; the listing is the full XML document, which
        // is why listElementsPerLine reports one element per line.
        return "\n" + toXML();
    }

    @Override
    public int listElementsPerLine(int width,String prefix,int widthMax) {
        return 1;
    }

    /*****************************************************************************
     ** XMl output and helpers
     ****************************************************************************/

    /**
     * Emit this as an XML string.
     *
     * @see #appendOpenTag(java.lang.StringBuilder, java.lang.String, java.lang.String, java.lang.Object...)
     * @see #appendOpenCloseTag(java.lang.StringBuilder, java.lang.String, java.lang.String, java.lang.Object...)
     * @see #appendElement(java.lang.StringBuilder, java.lang.String, java.lang.Object, java.lang.String)
     * @return this as an XML
     */
    public CharSequence toXML() {
        // Every element below writes itself for this one spec version v, so changing the spec
        // changes which elements and attributes appear; an unset spec gives v = VERSION_COMPATIBLE
        // and the 1.0 form.
        int v = getVer();

        StringBuilder b = new StringBuilder(4096);

        b.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

        // Attributes are passed as name/value pairs. The spec text comes from getSpec, so a stored
        // 6.0.18 is written as "6.0+", and href falls back to the file's base name when none was
        // set.
        appendOpenTag(b,"","jnlp",
                      "spec",getSpec(),
                      "version",getVersion(),
                      "codebase",getCodebase(),
                      "href",getHref()
                     );

        // Information elements are written in list order, each with the same spec version v.
        for(JnlpFile.JnlpInformation info : getInformation()) info.appendXML(b,v);


        // the <security/> element 
        if(isAllPermissions()||isClientPermissions()) {
            // Each flag adds its own child, so both may appear together inside one security
            // element.
            b.append("  <security>\n");
            if(isAllPermissions()) b.append("    <all-permissions/>\n");
            if(isClientPermissions()) b.append("    <j2ee-application-client-permissions/>\n");
            b.append("  </security>\n");
        }

        // the <update/> element
        if(v>=VERSION_6 && (getUpdateCheck()!=null || getUpdatePolicy()!=null)) {
            // The enums are passed as values; JnlpUpdatePolicy.toString turns prompt_update into
            // "prompt-update".
            appendOpenCloseTag(b,"  ","update","check",getUpdateCheck(),"policy",getUpdatePolicy());
        }


        // the <resources/> elements
        for(JnlpFile.JnlpResources res : getResources()) res.appendXML(b,v);


        // the <..-desc/> element
        getDesc().appendXML(b,v);


        // Closes the root after the description element, so the output order is information,
        // security, update, resources and then the single description element.
        b.append("</jnlp>\n");

        return b;
    }

    /**
     * Read entire file from the start and return as byte array
     *
     * @return the file's content
     */
    protected byte[] readAll() {
        // Reads the whole stream into a growing buffer and trims the result to the bytes actually
        // read.
        int rc;

        // This calls this class's seek, which only sets the seek field to 0.0.
        seek(0.0);

        // The buffer starts at 32 KiB (0x8000). Whenever fewer than 4 KiB (0x1000) stay free, it
        // grows by another 32 KiB. Example: after 29,000 bytes only 3,768 are free, so the buffer
        // becomes 65,536 bytes and 36,536 are free for the next read.
        byte[] buf = new byte[0x8000];
        int offset = 0;
        int len = buf.length;

        rc = super.read(buf,offset,len);

        // A negative return from the base read ends the loop; a return of zero keeps it going with
        // the same offset.
        while(rc>=0) {
            offset += rc;
            len = buf.length - offset;
            if(len<0x1000) {
                buf = Arrays.copyOf(buf,buf.length+0x8000);
                len = buf.length - offset;
            }

            rc = super.read(buf,offset,len);
        }

        // Trims to exactly offset bytes, so an empty file gives a zero-length array.
        buf = Arrays.copyOf(buf,offset);

        return buf;
    }


    /*****************************************************************************
     ** XmlFileStreams: parse incoming XML-ish streams (files) ...
     ****************************************************************************/

    /**
     * Read entire file from the start and parses accordingly.
     */
    protected void readFile() {
        // Uses the same read and grow loop as readAll, then turns the bytes into text for the fast
        // XML parser.
        int rc;

        seek(0.0);

        byte[] buf = new byte[0x8000];
        int offset = 0;
        int len = buf.length;

        rc = super.read(buf,offset,len);

        while(rc>=0) {
            offset += rc;
            len = buf.length - offset;
            if(len<0x1000) {
                buf = Arrays.copyOf(buf,buf.length+0x8000);
                len = buf.length - offset;
            }

            rc = super.read(buf,offset,len);
        }

        // Only the first offset bytes are decoded. With no charset argument, this String
        // constructor uses the platform default charset.
        String s = new String(buf,0,offset);

        // The handler collects the parsed tags and attributes into a Table. fromTable then looks
        // up upper-case keys such as SPEC, INFORMATION and RESOURCES in it.
        XmlFile.XmlToTableHandler handler = new XmlFile.XmlToTableHandler("#","#CDATA#",0,true,5);

        parseXmlFast(s,handler);
        Table t = handler.getTable();

        fromTable(t);
    }


    /*****************************************************************************
     ** Tablizable interface implementation
     ****************************************************************************/

    @Override
    public Table toTable() {
        // like readFile above, the XML output is parsed back into a Table
        XmlFile.XmlToTableHandler handler = new XmlFile.XmlToTableHandler("#","#CDATA#",0,true,5);

        // Going through the generated text gives the same key layout that readFile hands to
        // fromTable, so toTable and fromTable can be used as a pair.
        parseXmlFast(toXML().toString(),handler);

        return handler.getTable();
    }

    /**
     * Utility class to load table attribute into internal java objects
     *
     * @param t
     */
    public void fromTable(Table t) {
        // setting basic representations
        if(t.containsKey("SPEC")) setSpec(t.getS("SPEC"));
        // Each top-level attribute is only overwritten when present, so a missing one keeps its
        // previous value. SPEC, read just above, goes through setSpec and throws for a version
        // outside SUPPORTED_VERSIONS.
        if(t.containsKey("VERSION")) setVersion(t.getS("VERSION"));
        if(t.containsKey("CODEBASE")) setCodebase(t.getS("CODEBASE"));
        if(t.containsKey("HREF")) setHref(t.getS("HREF"));

        // the <information/> element.
        getInformation().clear(null);
        // The clear(null) above left one null placeholder, since a NonEmptyList refuses to become
        // empty. Each INFORMATION table is appended after it in the order getTables finds them.
        for(Table info : getTables(t,"INFORMATION")) {
            getInformation().add(new JnlpFile.JnlpInformation(info));
        }
        // Drops the placeholder. When no INFORMATION table was found, the placeholder is the only
        // element, so remove calls clear() and throws UnsupportedOperationException.
        getInformation().remove(null);

        // the <security/> ...
        if(t.containsKey("SECURITY")) {
            // Only the presence of the child tags counts; their content is not read.
            Table secu = t.getTable("SECURITY");
            setAllPermissions(secu.containsKey("ALL-PERMISSIONS"));
            setClientPermissions((secu.containsKey("J2EE-APPLICATION-CLIENT-PERMISSIONS")));
        }

        // the <update/> ...
        if(t.containsKey("UPDATE")) {
            // CHECK and POLICY go through the enums' parse methods: a missing attribute becomes
            // null and an unknown name throws IllegalArgumentException.
            Table upd = t.getTable("UPDATE");
            setUpdateCheck(upd.getS("CHECK"));
            setUpdatePolicy(upd.getS("POLICY"));
        }

        // the <resources/> ...
        getResources().clear();
        // The clear above discards earlier resources, so the list afterwards holds only what this
        // table describes.
        for(Table res : getTables(t,"RESOURCES")) {
            getResources().add(new JnlpFile.JnlpResources(res));
        }

        // the <..-desc/> ..., the last one found wins
        if(t.containsKey("APPLICATION-DESC")) setDesc(new JnlpFile.JnlpApplicationDesc(t.getTable("APPLICATION-DESC")));
        // When no description key is present at all, jnlpDesc keeps whatever it held before, which
        // for a new file is a component-desc.
        if(t.containsKey("APPLET-DESC")) setDesc(new JnlpFile.JnlpAppletDesc(t.getTable("APPLET-DESC")));
        if(t.containsKey("COMPONENT-DESC")) setDesc(new JnlpFile.JnlpComponentDesc(t.getTable("COMPONENT-DESC")));
        if(t.containsKey("INSTALLER-DESC")) setDesc(new JnlpFile.JnlpInstallerDesc(t.getTable("INSTALLER-DESC")));
    }


    /*****************************************************************************
     ** Getters and Setters
     ****************************************************************************/

    public final String getSpec() { return ver2spec(getVer()); }

    /**
     * spec2ver promotes 6.0 to 6.0.18 before setVer validates. Example: "6.0+" becomes 6000018,
     * which is in SUPPORTED_VERSIONS, and getSpec then reports "6.0+" again because ver2spec drops
     * the patch; "8.0+" gives 8000000 and setVer throws IllegalArgumentException.
     */
    public final void setSpec(String spec) { setVer(spec2ver(spec,true)); }

    /**
     * An unset version reads as VERSION_COMPATIBLE, 1000000, so toXML writes spec "1.0+" and the
     * 1.0 form of every element.
     */
    public int getVer() { return ver==null ? VERSION_COMPATIBLE : ver; }

    public void setVer(Integer ver) {
        // null clears the version, so getVer falls back to VERSION_COMPATIBLE.
        if(ver==null) {
            this.ver = null;
        } else {
            // binarySearch needs SUPPORTED_VERSIONS sorted ascending. A negative result means the
            // exact encoded value is absent, so 6.0.5 (6000005) is rejected although it lies
            // between listed values.
            if(java.util.Arrays.binarySearch(SUPPORTED_VERSIONS,ver)<0) throw new IllegalArgumentException(
                "Spec version " + ver2string(ver) + " (or " + ver2spec(ver) + ") is not supported");

            this.ver = ver;
        }
    }

    /**
     * This must be an application's version !
     */
    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    public String getCodebase() { return codebase; }

    public void setCodebase(String codebase) { this.codebase = FileUtil.terminatePath(codebase); }

    /**
     * Falls back to the base name of this file's own name when no href was set.
     */
    public String getHref() { return href != null ? href : getName().getBasename(); }

    public void setHref(String href) { this.href = href; }

    /**
     * Returns the live list, so changes made through it appear in the next toXML.
     */
    public NonEmptyList<JnlpFile.JnlpInformation> getInformation() { return jnlpInformation; }

    /**
     * Convenience method.
     *
     * @return the first, default element of all information elements.
     */
    public JnlpFile.JnlpInformation getInfo() { return getInformation().get(0); }

    /**
     * The live resources list; toXML writes its entries in list order.
     */
    public List<JnlpFile.JnlpResources> getResources() { return jnlpResources; }

    public boolean isAllPermissions() { return allPermissions; }

    public void setAllPermissions(boolean allPermissions) { this.allPermissions = allPermissions; }

    public boolean isClientPermissions() { return clientPermissions; }

    public void setClientPermissions(boolean clientPermissions) { this.clientPermissions = clientPermissions; }

    public JnlpFile.JnlpUpdateCheck getUpdateCheck() { return updateCheck; }

    public void setUpdateCheck(JnlpFile.JnlpUpdateCheck updateCheck) { this.updateCheck = updateCheck; }

    /**
     * Parses a name such as "timeout" into the enum; null clears the check and an unknown name
     * throws IllegalArgumentException.
     */
    public final void setUpdateCheck(String updateCheck) { setUpdateCheck(JnlpUpdateCheck.parse(updateCheck)); }

    public JnlpFile.JnlpUpdatePolicy getUpdatePolicy() { return updatePolicy; }

    public void setUpdatePolicy(JnlpFile.JnlpUpdatePolicy updatePolicy) { this.updatePolicy = updatePolicy; }

    /**
     * Accepts both "prompt-update" and "prompt_update", because parse turns dashes into
     * underscores.
     */
    public final void setUpdatePolicy(String updatePolicy) { setUpdatePolicy(JnlpUpdatePolicy.parse(updatePolicy)); }

    public JnlpDescElement getDesc() { return jnlpDesc; }

    /**
     * Replaces the single description element that toXML writes last.
     */
    public void setDesc(JnlpDescElement desc) { jnlpDesc = desc; }

    /**
     * Return the sub-table stored under key, or a new table holding the key's text as CDATA if it is no table
     *
     * @param xml
     * the xml table containing all data for reference
     * @param key
     * the key to look for
     * @return the sub-table
     */
    private static Table _getTable(Table xml,String key) {
        // When getTable gives null for the key, the key's text value is wrapped in a new table
        // under #CDATA#, the same key readers such as JnlpInformation use for element text.
        Table t = xml.getTable(key);

        if(t==null) {
            t = new Table();
            t.put("#CDATA#",xml.getS(key));
        }

        return t;
    }

    /**
     * Return a list of sub-table with matching keys in the xml table.
     *
     * @param xml
     * the xml table containing all data for reference
     * @param key
     * the key to look for.
     * @return the list of sub-tables
     */
    private static List<Table> getTables(Table xml,String key) {
        // Collects the entry under key itself, then key#0, key#1 and so on, stopping at the first
        // missing index. Example: with ICON, ICON#0 and ICON#1 present the list holds three
        // tables, while a missing ICON#1 would also leave out ICON#2.
        List<Table> list = new LinkedList<Table>();

        // i++ yields 0 here and leaves i at 1, so the next probe built in the loop is key#1.
        int i = 0; String mk = key + "#" + (i++);

        // The bare key is added first, so it comes before the numbered entries in the result.
        if(xml.containsKey(key)) list.add(_getTable(xml,key));

        // a list of all tag values
        while(xml.containsKey(mk)) {
            list.add(_getTable(xml,mk));

            mk = key + "#" + (i++);
        }

        return list;
    }

    /**
     * Get a list of strings with matching keys in the xml table.
     * 
     * @param xml
     *        the xml table containing all data for reference
     * @param key
     *        the key to look for.
     * @return the list of strings
     */
    private static List<String> getStrings(Table xml,String key) {
        // Uses the same key scan as getTables but collects the text values; JnlpApplicationDesc
        // uses it for repeated argument elements.
        List<String> list = new LinkedList<String>();

        int i = 0; String mk = key + "#" + (i++);

        if(xml.containsKey(key)) list.add(xml.getS(key));

        // a list of all tag values
        while(xml.containsKey(mk)) {
            list.add(xml.getS(mk));

            mk = key + "#" + (i++);
        }

        return list;
    }


    /**
     * Convenience method, translates an internal integer representation x.yyy.zzz to a spec string in the form x.y+
     */
    private String ver2spec(int ver) {
        // Example: 6000018 gives major 6 and minor (6000 % 1000) = 0, so "6.0+". The patch is
        // dropped, so 6.0.10 and 6.0.18 both read "6.0+".
        int major = ver / 1000000;
        int minor = (ver / 1000) % 1000;

        return "" + major + "." + minor + "+";
    }

    /**
     * Convenience method, translates an internal integer representation x.yyy.zzz to a version string in the form x.y.z
     */
    private String ver2string(int ver) {
        // Example: 6000018 gives "6.0.18" and 1005000 gives "1.5.0".
        int major = ver / 1000000;
        int minor = (ver / 1000) % 1000;
        int patch = ver % 1000;

        return "" + major + "." + minor + "." + patch;
    }

    /**
     * Convenience method, spec string is in the form x.y with an optional trailing +. If promote6xx is set, 6.0 is
     * promoted to 6.0.18.
     */
    private int spec2ver(String spec,boolean promote6xx) {
        // Only one trailing + is stripped. A null spec throws NullPointerException here.
        if(spec.endsWith("+")) spec = spec.substring(0,spec.length() - 1);

        // Splits at the first dot, so "1.5" gives major 1 and minor 5. A spec without a dot makes
        // substring throw, and "6.0.10" fails in parseInt on "0.10".
        int split = spec.indexOf('.');
        int major = Integer.parseInt(spec.substring(0,split));
        int minor = Integer.parseInt(spec.substring(split + 1));

        // A spec always encodes with patch 0; for example "1.5" becomes 1005000.
        int ver = encodeVersion(major,minor,0);

        // Only an exact 6.0 is promoted. As a result the 6.0.18-only output, such as
        // progress-class and the progress download value, is written for a "6.0+" spec.
        if(promote6xx && ver==VERSION_6) ver = VERSION_6_0_18;

        return ver;
    }

    /**
     * Convenience method, encodes/packs the version to an internal int: major * 1000000 + minor * 1000 + patch.
     *
     * @param major
     * @param minor
     * @param patch
     * @return the encoded version
     */
    private static int encodeVersion(int major,int minor,int patch) {
        // Accepted ranges are a major of at least 1 and a minor and patch from 0 to 1000. Example:
        // (6,0,18) gives 6*1000000 + 0*1000 + 18 = 6000018.
        if(major<=0)
            throw new IllegalArgumentException("Unexpected major version: " + major);

        if(minor<0 || minor>1000)
            throw new IllegalArgumentException("Unexpected minor version: " + minor);

        if(patch<0 || patch>1000)
            throw new IllegalArgumentException("Unexpected update version: " + patch);

        return major * 1000000 + minor * 1000 + patch;
    }


    /**
     * Super-class of all JNLP elements.
     */
    public abstract static class JnlpElement {
        /**
         * The package-private constructor means only classes in this package can extend
         * JnlpElement.
         */
        JnlpElement() {}


        /**
         * Each element writes its tags into b for spec version v and returns the same b, so calls
         * can be chained; each element itself decides which tags and attributes v allows.
         */
        public abstract StringBuilder appendXML(StringBuilder b,int ver);

        /**
         * Return the XML representation of this object for the latest version. Use {@link #appendXML(java.lang.StringBuilder,
         * int)} to get the XML string representation for other versions.
         *
         * @see #VERSION_LATEST
         */
        @Override
        public String toString() { return appendXML(new StringBuilder(),VERSION_LATEST).toString(); }
    }

    /**
     * An extension of JnlpElement with href, version and size - check JnlpJar, JnlpIcon, etc.
     */
    public abstract static class JnlpElement2 extends JnlpElement {
        /**
         * url - required
         */
        private String href;

        /**
         * version - optional
         */
        private String version;

        /**
         * size in bytes - optional
         */
        private Integer size;


        /**
         * href is required, so a null argument throws NullPointerException through setHref.
         */
        JnlpElement2(String href) { setHref(href); }

        /**
         * setVersion is overridable, and JnlpIcon's override rejects null, so an icon built from a
         * table without VERSION throws here. A table without HREF always throws.
         */
        JnlpElement2(Table t) {
            setHref(t.getS("HREF")); setVersion(t.getS("VERSION"));
            // downcast long -> integer
            if(t.containsKey("SIZE")) setSize(t.getL("SIZE"));
        }

        /**
         * The source of this resource.
         *
         * @return the href
         */
        public final String getHref() { return href; }

        /**
         * The source of this resource.
         *
         * @param href
         */
        public final void setHref(String href) {
            if(href==null) throw new NullPointerException("HREF can not be null.");
            this.href = href;
        }

        public String getVersion() { return version; }

        public void setVersion(String version) { this.version = version; }

        protected Integer getSize() { return size; }

        protected void setSize(Integer size) { this.size = size; }

        /**
         * Narrows any Number to int with intValue, so a Long beyond int range wraps; null clears
         * the size.
         */
        protected void setSize(Number size) { this.size = size==null ? null : size.intValue(); }
    }

    /**
     * Super-class for elements carrying a description and an icon (association, related-content).
     */
    public abstract static class DescribedJnlpElement extends JnlpElement {
        private String description;

        private JnlpDescriptionKind descriptionKind;

        private JnlpIcon icon;


        DescribedJnlpElement() {}

        /**
         * When a DESCRIPTION.#CDATA# key exists, the text comes from it and the kind from
         * DESCRIPTION.KIND; otherwise the DESCRIPTION value itself is used and the kind stays
         * null.
         */
        DescribedJnlpElement(Table t) {
            if(t.containsKey("DESCRIPTION")) {
                // An unknown KIND value throws IllegalArgumentException through
                // JnlpDescriptionKind.parse.
                if(t.containsKey("DESCRIPTION.#CDATA#")) setDescription(t.getS("DESCRIPTION.#CDATA#"),t.getS("DESCRIPTION.KIND"));
                else setDescription(t.getS("DESCRIPTION"));
            }
            // A single ICON table becomes this element's icon; repeated icons are not read here.
            if(t.containsKey("ICON")) setIcon(new JnlpIcon(t.getTable("ICON")));
        }

        /****************************************************************************
         ** Getters and Setters
         ***************************************************************************/

        public String getDescription() { return description; }

        public void setDescription(String description) { this.description = description; }

        public void setDescription(String description,JnlpDescriptionKind descriptionKind) {
            this.description = description;
            this.descriptionKind = descriptionKind;
        }

        public JnlpDescriptionKind getDescriptionKind() { return descriptionKind; }

        public void setDescriptionKind(JnlpDescriptionKind descriptionKind) { this.descriptionKind = descriptionKind; }

        /**
         * String form of the two-argument setter; "short" maps to brief and null leaves the kind
         * null.
         */
        public final void setDescription(String description,String descriptionKind) {
            setDescription(description,JnlpDescriptionKind.parse(descriptionKind));
        }

        public final void setDescriptionKind(String descriptionKind) {
            setDescriptionKind(JnlpDescriptionKind.parse(descriptionKind));
        }

        public JnlpIcon getIcon() { return icon; }

        public void setIcon(JnlpIcon icon) { this.icon = icon; }
    }

    /**
     * Super-class for application's, applet's, component's and installer's description.
     */
    public abstract static class JnlpDescElement extends JnlpElement {
        /**
         * Main class - if applicable.
         */
        private String mainClass;

        /**
         * Progress class - only written for version 6.0.18 and later.
         */
        private String progressClass;

        /**
         * XML tag name of this element.
         */
        private final String tag;


        /**
         * tag is fixed at construction; it is the element name appendXML writes and one of the
         * fields equals compares.
         */
        JnlpDescElement(String tag) { this.tag = tag; }

        /**
         * MAIN-CLASS and PROGRESS-CLASS may both be absent and then stay null, unless a subclass
         * setter rejects null, as JnlpAppletDesc does for the main class.
         */
        JnlpDescElement(String tag,Table t) {
            this(tag);
            setMainClass(t.getS("MAIN-CLASS"));
            setProgressClass(t.getS("PROGRESS-CLASS"));
        }


        @Override
        public StringBuilder appendXML(StringBuilder b,int v) {
            // progress-class is only written from spec 6.0.18; for lower specs the value stays
            // stored but is left out. component-desc and installer-desc use this path, which
            // writes no child elements.
            if(v>=VERSION_6_0_18) return appendOpenCloseTag(b,"  ",tag,"main-class",getMainClass(),"progress-class",
                                          getProgressClass());

            return appendOpenCloseTag(b,"  ",tag,"main-class",getMainClass());
        }

        /****************************************************************************
         ** Getters and Setters
         ***************************************************************************/

        public String getMainClass() { return mainClass; }

        protected void setMainClass(String mainClass) { this.mainClass = mainClass; }
        public String getProgressClass() { return progressClass; }

        protected void setProgressClass(String progressClass) { this.progressClass = progressClass; }

        /**
         * Uses the same three fields that equals compares.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mainClass==null) ? 0:mainClass.hashCode());
            result = prime * result + ((progressClass==null) ? 0:progressClass.hashCode());
            result = prime * result + ((tag==null) ? 0:tag.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if(this==obj)
                return true;
            if(obj==null)
                return false;
            // Comparing getClass keeps descriptions of different subclasses apart even when their
            // fields match.
            if(getClass()!=obj.getClass())
                return false;

            JnlpFile.JnlpDescElement other = (JnlpFile.JnlpDescElement)obj;

            if(mainClass==null) { if(other.mainClass!=null) return false; } else if(!mainClass.equals(other.mainClass)) return false;

            if(progressClass==null) { if(other.progressClass!=null) return false; } else if(!progressClass.equals(other.progressClass))
                return false;

            if(tag==null) { if(other.tag!=null) return false; } else if(!tag.equals(other.tag)) return false;

            return true;
        }
    }

    /**
     * The 'application-desc' element.
     */
    public static final class JnlpApplicationDesc extends JnlpDescElement {
        /**
         * Program's arguments. Not restricted in number.
         */
        private final List<String> arguments = new LinkedList<String>();


        public JnlpApplicationDesc() {
            super("application-desc");
        }

        /**
         * Each ARGUMENT value, whether stored once or as ARGUMENT#n, is added in the order
         * getStrings finds it.
         */
        JnlpApplicationDesc(Table t) {
            super("application-desc",t);

            for(String arg : getStrings(t,"ARGUMENT")) getArguments().add(arg);
        }


        @Override
        public StringBuilder appendXML(StringBuilder b,int v) {
            // The same version rule as the base class, but written as an open tag so the argument
            // children can follow before the closing tag.
            if(v>=VERSION_6_0_18) appendOpenTag(b,"    ","application-desc","main-class",getMainClass(),"progress-class",
                                                getProgressClass());
            else appendOpenTag(b,"    ","application-desc","main-class",getMainClass());

            // add all arguments, we're not checking for malicious or bad stuff here ...
            for(String arg : getArguments()) b.append("      <argument>").append(arg).append("</argument>\n");

            b.append("    </application-desc>\n");

            return b;
        }

        /****************************************************************************
         ** Getters and Setters
         ***************************************************************************/

        @Override
        public void setMainClass(String mainClass) { super.setMainClass(mainClass); }

        /**
         * These overrides widen the protected base setters to public without changing what they
         * do.
         */
        @Override
        public void setProgressClass(String progressClass) { super.setProgressClass(progressClass); }

        public List<String> getArguments() { return arguments; }
    }

    /**
     * The 'applet-desc' element.
     */
    public static final class JnlpAppletDesc extends JnlpDescElement {
        /**
         * Applet's document base.
         */
        private String documentBase;

        /**
         * Applet's name.
         */
        private String name;

        /**
         * Applet's size - width and height.
         */
        private int width;
        private int height;

        /**
         * Applet's parameter table. Not restricted in number.
         */
        private final Map<String,String> params = new LinkedHashMap<String,String>();

        /**
         * super reads MAIN-CLASS through this class's setMainClass, so a table without it throws
         * NullPointerException; NAME is required the same way. WIDTH and HEIGHT are optional here
         * but must be positive when present.
         */
        JnlpAppletDesc(Table t) {
            super("applet-desc",t);

            setDocumentBase(t.getS("DOCUMENT-BASE"));
            setName(t.getS("NAME"));
            if(t.containsKey("WIDTH")) setWidth(t.getL("WIDTH"));
            if(t.containsKey("HEIGHT")) setHeight(t.getL("HEIGHT"));

            // Each PARAM becomes one map entry. A repeated NAME keeps the later VALUE, and the
            // LinkedHashMap keeps the first insertion order for output.
            for(Table ti : getTables(t,"PARAM")) getParams().put(ti.getS("NAME"),ti.getS("VALUE"));
        }

        /**
         * All four values pass through their setters: a null class or name throws
         * NullPointerException, and a size of zero or less throws IllegalArgumentException.
         */
        public JnlpAppletDesc(String mainClass,String name,int width,int height) {
            super("applet-desc");

            setMainClass(mainClass); setName(name); setWidth(width); setHeight(height);
        }


        @Override
        public StringBuilder appendXML(StringBuilder b,int v) {
            // The attribute is written as documentbase, without a dash; progress-class is added
            // only from spec 6.0.18.
            if(v>=VERSION_6_0_18) appendOpenTag(b,"    ","applet-desc","documentbase",getDocumentBase(),"main-class",getMainClass(),"progress-class",
                                                getProgressClass(),"name",getName(),"width",getWidth(),"height",getHeight());
            else appendOpenTag(b,"    ","applet-desc","documentbase",getDocumentBase(),"main-class",getMainClass(),"name",getName(),"width",getWidth(),
                             "height",getHeight());

            // one <param/> per entry
            for(Map.Entry<String,String> p : getParams().entrySet()) {
                appendOpenCloseTag(b,"      ","param","name",p.getKey(),"value",p.getValue());
            }

            b.append("    </applet-desc>\n");

            return b;
        }

        /****************************************************************************
         ** Getters and Setters
         ***************************************************************************/

        @Override
        public void setProgressClass(String progressClass) { super.setProgressClass(progressClass); }

        public String getDocumentBase() { return documentBase; }

        public void setDocumentBase(String documentBase) { this.documentBase = documentBase; }

        @Override
        public void setMainClass(String mainClass) {
            // unlike application description, mainClass can not be null for applet descriptions
            if(mainClass==null) throw new NullPointerException("Main class can not be null.");

            super.setMainClass(mainClass);
        }

        public String getName() { return name; }

        public void setName(String name) {
            if(name==null) throw new NullPointerException("Name can not be null.");

            this.name = name;
        }

        public int getWidth() { return width; }

        public void setWidth(int width) {
            // Zero is rejected too. An applet built from a table without WIDTH keeps the field's
            // default 0, because this setter is then not called.
            if(width<=0) throw new IllegalArgumentException("Width can not be " + width);

            this.width = width;
        }

        public int getHeight() { return height; }

        public void setHeight(int height) {
            if(height<=0) throw new IllegalArgumentException("Height can not be " + height);

            this.height = height;
        }

        /**
         * The live parameter map; entries added here are written as param elements in insertion
         * order.
         */
        public Map<String,String> getParams() { return params; }
    }

    /**
     * The 'installer-desc' element.
     */
    public static final class JnlpInstallerDesc extends JnlpDescElement {

        public JnlpInstallerDesc() {
            super("installer-desc");
        }

        JnlpInstallerDesc(Table t) {
            super("installer-desc",t);
        }
    }


    /**
     * The description element of a new JnlpFile; it writes through the base appendXML with no
     * child elements.
     */
    public static final class JnlpComponentDesc extends JnlpDescElement {

        public JnlpComponentDesc() {
            super("component-desc");
        }

        JnlpComponentDesc(Table t) {
            super("component-desc",t);
        }

        /**
         * Makes the progress class settable from outside the package.
         */
        @Override
        public void setProgressClass(String progressClass) { super.setProgressClass(progressClass); }
    }


    /**
     * The 'information' element.
     */
    public static final class JnlpInformation extends JnlpElement {
        /**
         * On which os can this resource run ...
         */
        private String os;

        /**
         * On which architecture can this resource run ...
         */
        private String arch;

        /**
         * On which platform can this resource run?
         */
        private String platform;

        /**
         * JRE locales supported by this resource
         */
        private String locale;

        /**
         * Application's title, for display
         */
        private String title;

        /**
         * Application's vendor, for display
         */
        private String vendor;

        /**
         * Application's homepage
         */
        private String homepage;

        /**
         * Application's descriptions
         */
        private String description;
        /**
         * There is one field per description kind. appendXML writes them in the fixed order plain,
         * one-line, short, tooltip, whatever order they were read in.
         */
        private String descriptionOneLine;
        private String descriptionShort;
        private String descriptionTooltip;

        /**
         * Application's icons
         */
        private final List<JnlpIcon> icons = new LinkedList<JnlpIcon>();


        /**
         * Written as an offline-allowed child when true.
         */
        private boolean offlineAllowed;

        /**
         * Null means no online attribute is given; it is only set when a shortcut element was
         * read.
         */
        private Boolean shortcutOnline;

        /**
         * Written as the install attribute only for spec 7.0 and later.
         */
        private Boolean shortcutInstall;

        /**
         * Desktop and menu decide whether a shortcut element is written at all; online and install
         * alone are not enough.
         */
        private boolean shortcutDesktop;

        private boolean shortcutMenu;

        /**
         * The submenu attribute of the menu child.
         */
        private String shortcutSubMenu;

        private final List<JnlpAssociation> associations = new LinkedList<JnlpAssociation>();

        private final List<JnlpRelatedContent> relatedContent = new LinkedList<JnlpRelatedContent>();



        /**
         * Title, vendor and homepage are required; each setter throws NullPointerException on
         * null.
         */
        public JnlpInformation(String title,
                               String vendor,
                               String homepage) {
            // title, vendor and homepage are mandatory
            setTitle(title); setVendor(vendor); setHomepage(homepage);
        }

        /* read from table */
        JnlpInformation(Table t) {
            // The homepage comes from the HREF attribute of the homepage child, so an information
            // element without one fails in setHomepage. The other attributes below may be absent.
            this(t.getS("TITLE"),t.getS("VENDOR"),t.getS("HOMEPAGE.HREF"));
            setOS(t.getS("OS")); setArch(t.getS("ARCH")); setPlatform(t.getS("PLATFORM"));
            setLocale(t.getS("LOCALE"));

            // Resets every optional value first, so a missing tag leaves its field empty.
            setDescription(null); setDescriptionShort(null); setDescriptionOneLine(null); setDescriptionTooltip(null);
            setOfflineAllowed(t.containsKey("OFFLINE-ALLOWED"));
            // shortcuts stay unset unless a <shortcut/> element exists
            setShortcutOnline(null); setShortcutDesktop(false); setShortcutMenu(false); setShortcutSubMenu(null);

            // Each description table is sorted by its KIND attribute: no kind means the plain
            // description, an unknown kind is ignored, and a later description of the same kind
            // replaces an earlier one. Plain-text descriptions were wrapped by _getTable, so their
            // text sits under #CDATA#.
            for(Table dr : getTables(t,"DESCRIPTION")) {
                String kind = dr.getS("KIND",null);
                String desc = dr.getS("#CDATA#","");

                if(kind==null) setDescription(desc);
                else if(kind.equals("short")) setDescriptionShort(desc);
                else if(kind.equals("one-line")) setDescriptionOneLine(desc);
                else if(kind.equals("tooltip")) setDescriptionTooltip(desc);
            }

            // the shortcut element
            Table s = t.getTable("SHORTCUT");
            // ONLINE and INSTALL are read as states and may stay null, while DESKTOP and MENU
            // count by presence alone. Without a shortcut element, shortcutInstall keeps its null
            // default.
            if(s!=null) {
                setShortcutOnline(s.getState("ONLINE"));
                setShortcutInstall(s.getState("INSTALL"));
                setShortcutDesktop(s.containsKey("DESKTOP"));
                setShortcutMenu(s.containsKey("MENU"));
                setShortcutSubMenu(s.getS("MENU.SUBMENU"));
            }

            // The lists are filled only from the table's ICON, ASSOCIATION and RELATED-CONTENT
            // entries, each in the order getTables finds them.
            getIcons().clear();
            for(Table i : getTables(t,"ICON")) getIcons().add(new JnlpIcon(i));

            getAssociations().clear();
            for(Table i : getTables(t,"ASSOCIATION")) getAssociations().add(new JnlpAssociation(i));

            getRelatedContent().clear();
            for(Table i : getTables(t,"RELATED-CONTENT")) getRelatedContent().add(new JnlpRelatedContent(i));
        }


        @Override
        public StringBuilder appendXML(StringBuilder b,int v) {
            // Before spec 1.5 the information element is written without os, arch, platform or
            // locale, and the shortcut, association and related-content children are left out
            // further down.
            if(v>=VERSION_1_5) appendOpenTag(b,"  ","information","os",getOS(),"arch",getArch(),"platform",getPlatform(),"locale",
                                          getLocale());
            else appendOpenTag(b,"  ","information");

            appendElement(b,"    <title>",getTitle(),"</title>\n");
            appendElement(b,"    <vendor>",getVendor(),"</vendor>\n");
            // The homepage is written as an href attribute in single quotes.
            appendElement(b,"    <homepage href='",getHomepage(),"'/>\n");

            appendElement(b,"    <description>",getDescription(),"</description>\n");
            appendElement(b,"    <description kind='one-line'>",getDescriptionOneLine(),"</description>\n");
            appendElement(b,"    <description kind='short'>",getDescriptionShort(),"</description>\n");
            appendElement(b,"    <description kind='tooltip'>",getDescriptionTooltip(),"</description>\n");

            for(JnlpIcon icon : getIcons()) icon.appendXML(b,v);


            // the <offline-allowed/>
            if(isOfflineAllowed()) b.append("    <offline-allowed/>\n");

            if(v>=VERSION_1_5) {
                // the <shortcut/> tag ...
                if(isShortcutDesktop() || isShortcutMenu()) {
                    // install is only known from spec 7.0, so below that null is passed instead of
                    // the stored value.
                    Boolean menuInstall = v>=VERSION_7 ? getShortcutInstall() : null;
                    appendOpenTag(b,"    ","shortcut","online",getShortcutOnline(),"install",menuInstall);

                    if(isShortcutDesktop()) {
                        // Desktop and menu are children of the one shortcut element, so either or
                        // both may appear.
                        appendOpenCloseTag(b,"      ","desktop");
                    }
                    if(isShortcutMenu()) {
                        appendOpenCloseTag(b,"      ","menu","submenu",getShortcutSubMenu());
                    }

                    b.append("    </shortcut>\n");
                }

                // Associations and related content are written in list order, each with the same
                // v.
                for(JnlpAssociation asoc : getAssociations()) {
                    asoc.appendXML(b,v);
                }

                // the <related-content/>s
                for(JnlpRelatedContent related : getRelatedContent()) {
                    related.appendXML(b,v);
                }
            }

            b.append("  </information>\n");

            return b;
        }

        /****************************************************************************
         ** Getters and Setters
         ***************************************************************************/

        public String getOS() { return os; }

        public void setOS(String os) { this.os = os; }

        public String getArch() { return arch; }

        public void setArch(String arch) { this.arch = arch; }

        public String getPlatform() { return platform; }

        public void setPlatform(String platform) { this.platform = platform; }

        public String getLocale() { return locale; }

        public void setLocale(String locale) { this.locale = locale; }

        public String getTitle() { return title; }

        public void setTitle(String title) {
            if(title==null) throw new NullPointerException("Title can not be null.");
            this.title = title;
        }

        public String getVendor() { return vendor; }

        public void setVendor(String vendor) {
            if(vendor==null) throw new NullPointerException("Vendor can not be null.");
            this.vendor = vendor;
        }

        public String getHomepage() { return homepage; }

        public void setHomepage(String homepage) {
            if(homepage==null) throw new NullPointerException("Homepage can not be null.");
            this.homepage = homepage;
        }


        public String getDescription() { return description; }

        public void setDescription(String description) { this.description = description; }

        public void setDescriptionOneLine(String description) { descriptionOneLine = description; }

        public String getDescriptionOneLine() { return descriptionOneLine; }

        public void setDescriptionShort(String description) { descriptionShort = description; }

        public String getDescriptionShort() { return descriptionShort; }

        public void setDescriptionTooltip(String description) { descriptionTooltip = description; }

        public String getDescriptionTooltip() { return descriptionTooltip; }

        public List<JnlpIcon> getIcons() { return icons; }

        public List<JnlpAssociation> getAssociations() { return associations; }

        public List<JnlpRelatedContent> getRelatedContent() { return relatedContent; }

        public boolean isOfflineAllowed() { return offlineAllowed; }

        public void setOfflineAllowed(boolean offlineAllowed) { this.offlineAllowed = offlineAllowed; }

        /**
         * This getter unboxes shortcutOnline, so it throws NullPointerException while no online
         * state is set; getShortcutOnline returns the nullable value instead.
         */
        public boolean isShortcutOnline() { return shortcutOnline; }

        /**
         * The boolean and Boolean overloads write the same field; a null literal resolves to the
         * Boolean one.
         */
        public void setShortcutOnline(boolean shortcutOnline) { this.shortcutOnline = shortcutOnline; }

        public boolean isShortcutDesktop() { return shortcutDesktop; }

        public void setShortcutDesktop(boolean shortcutDesktop) { this.shortcutDesktop = shortcutDesktop; }

        public boolean isShortcutMenu() { return shortcutMenu; }

        public void setShortcutMenu(boolean shortcutMenu) { this.shortcutMenu = shortcutMenu; }

        public String getShortcutSubMenu() { return shortcutSubMenu; }

        public void setShortcutSubMenu(String shortcutSubMenu) { this.shortcutSubMenu = shortcutSubMenu; }

        public Boolean getShortcutOnline() { return shortcutOnline; }

        public void setShortcutOnline(Boolean shortcutOnline) { this.shortcutOnline = shortcutOnline; }

        public Boolean getShortcutInstall() { return shortcutInstall; }

        public void setShortcutInstall(Boolean shortcutInstall) { this.shortcutInstall = shortcutInstall; }

        /**
         * Covers every field that equals checks. The list hashes depend on the element order as
         * well as the elements.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((arch==null) ? 0:arch.hashCode());
            result = prime * result + ((associations==null) ? 0:associations.hashCode());
            result = prime * result + ((description==null) ? 0:description.hashCode());
            result = prime * result + ((descriptionOneLine==null) ? 0:descriptionOneLine.hashCode());
            result = prime * result + ((descriptionShort==null) ? 0:descriptionShort.hashCode());
            result = prime * result + ((descriptionTooltip==null) ? 0:descriptionTooltip.hashCode());
            result = prime * result + ((homepage==null) ? 0:homepage.hashCode());
            result = prime * result + ((icons==null) ? 0:icons.hashCode());
            result = prime * result + ((locale==null) ? 0:locale.hashCode());
            result = prime * result + ((offlineAllowed) ? 1231:1237);
            result = prime * result + ((os==null) ? 0:os.hashCode());
            result = prime * result + ((platform==null) ? 0:platform.hashCode());
            result = prime * result + ((relatedContent==null) ? 0:relatedContent.hashCode());
            result = prime * result + ((shortcutDesktop) ? 1231:1237);
            result = prime * result + ((shortcutMenu) ? 1231:1237);
            result = prime * result + ((shortcutOnline==null) ? 0:shortcutOnline.hashCode());
            result = prime * result + ((shortcutInstall==null) ? 0:shortcutInstall.hashCode());
            result = prime * result + ((shortcutSubMenu==null) ? 0:shortcutSubMenu.hashCode());
            result = prime * result + ((title==null) ? 0:title.hashCode());
            result = prime * result + ((vendor==null) ? 0:vendor.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if(this==obj)
                return true;
            if(obj==null)
                return false;
            if(getClass()!=obj.getClass())
                return false;

            JnlpFile.JnlpInformation other = (JnlpFile.JnlpInformation)obj;

            // Lists are compared with List.equals, so icons, associations and related content must
            // match element by element and in the same order.
            if(arch==null) { if(other.arch!=null) return false; } else if(!arch.equals(other.arch)) return false;
            if(associations==null) { if(other.associations!=null) return false; } else if(!associations.equals(other.associations))
                return false;

            if(description==null) { if(other.description!=null) return false; } else if(!description.equals(other.description))
                return false;

            if(descriptionOneLine==null) { if(other.descriptionOneLine!=null) return false; } else if(!descriptionOneLine.equals(other.descriptionOneLine))
                return false;

            if(descriptionShort==null) { if(other.descriptionShort!=null) return false; } else if(!descriptionShort.equals(other.descriptionShort))
                return false;

            if(descriptionTooltip==null) { if(other.descriptionTooltip!=null) return false; } else if(!descriptionTooltip.equals(other.descriptionTooltip))
                return false;

            if(homepage==null) { if(other.homepage!=null) return false; } else if(!homepage.equals(other.homepage)) return false;
            if(icons==null) { if(other.icons!=null) return false; } else if(!icons.equals(other.icons)) return false;
            if(locale==null) { if(other.locale!=null) return false; } else if(!locale.equals(other.locale)) return false;
            if(offlineAllowed!=other.offlineAllowed)
                return false;
            if(os==null) { if(other.os!=null) return false; } else if(!os.equals(other.os)) return false;
            if(platform==null) { if(other.platform!=null) return false; } else if(!platform.equals(other.platform)) return false;

            if(relatedContent==null) { if(other.relatedContent!=null) return false; } else if(!relatedContent.equals(other.relatedContent))
                return false;

            if(shortcutDesktop!=other.shortcutDesktop)
                return false;
            if(shortcutMenu!=other.shortcutMenu)
                return false;
            if(shortcutOnline==null) { if(other.shortcutOnline!=null) return false; } else if(!shortcutOnline.equals(other.shortcutOnline))
                return false;

            if(shortcutInstall==null) { if(other.shortcutInstall!=null) return false; } else if(!shortcutInstall.equals(other.shortcutInstall))
                return false;

            if(shortcutSubMenu==null) { if(other.shortcutSubMenu!=null) return false; } else if(!shortcutSubMenu.equals(other.shortcutSubMenu))
                return false;

            if(title==null) { if(other.title!=null) return false; } else if(!title.equals(other.title)) return false;
            if(vendor==null) { if(other.vendor!=null) return false; } else if(!vendor.equals(other.vendor)) return false;

            return true;
        }
    }

    /**
     * The 'icon' element.
     */
    public static final class JnlpIcon extends JnlpElement2 {
        /**
         * Icon width in pixels
         */
        private Integer width;

        /**
         * Icon height in pixels
         */
        private Integer height;

        /**
         * Icon kind: splash
         * 
         * @see JnlpIconKind
         */
        private JnlpIconKind kind;

        /**
         * Icon color depth in bits
         */
        private Integer depth;

        /**
         * @param defaultHref
         *            icon's url
         * @param defaultVersion
         *            icon's version, must not be null
         */
        public JnlpIcon(String defaultHref,String defaultVersion) {
            // This class's setVersion rejects null, so both href and version are required for an
            // icon.
            super(defaultHref); setVersion(defaultVersion);
        }

        /**
         * super reads HREF, VERSION and SIZE. KIND is parsed through JnlpIconKind, where anything
         * other than splash throws IllegalArgumentException.
         */
        JnlpIcon(Table t) {
            super(t); setKind(t.getS("KIND"));

            // Width, height and depth are only set when present and stay null otherwise.
            if(t.containsKey("WIDTH")) setWidth(t.getL("WIDTH"));
            if(t.containsKey("HEIGHT")) setHeight(t.getL("HEIGHT"));
            if(t.containsKey("DEPTH")) setDepth(t.getL("DEPTH"));
        }


        @Override
        public StringBuilder appendXML(StringBuilder b,int v) {
            // Icons are written with an eight-space indent and with the same attributes for every
            // spec version.
            return appendOpenCloseTag(b,"        ","icon","href",getHref(),"version",getVersion(),"width",getWidth(),"height",getHeight(),
                                      "kind",getKind(),"depth",getDepth(),"size",getSize());
        }

        @Override
        public void setVersion(String version) {
            // Called from the JnlpElement2 table constructor as well, so this rule also applies
            // while an icon is read from a table.
            if(version==null) throw new NullPointerException("Version can not be null.");
            super.setVersion(version);
        }

        /**
         * Widens the protected size accessors to public.
         */
        @Override
        public Integer getSize() { return super.getSize(); }

        @Override
        public void setSize(Integer size) { super.setSize(size); }

        public Integer getWidth() { return width; }

        public void setWidth(Integer width) { this.width = width; }

        public Integer getHeight() { return height; }

        public void setHeight(Integer height) { this.height = height; }

        public JnlpIconKind getKind() { return kind; }

        public void setKind(JnlpIconKind kind) { this.kind = kind; }

        public void setKind(String kind) { setKind(JnlpIconKind.parse(kind)); }

        public Integer getDepth() { return depth; }

        public void setDepth(Integer depth) { this.depth = depth; }
    }

    /**
     * The 'resources' element, optionally restricted to an os, architecture or locale.
     */
    public static final class JnlpResources extends JnlpElement {
        /**
         * On which OS can this resource run?
         */
        private String os;

        /**
         * On which system architecture can this resource run?
         */
        private String arch;

        /**
         * For which JRE locales is this resource fit
         */
        private String locale;

        /**
         * The JNLP jre versions.
         */
        private final List<AbstractJnlpJ2SE> java = new LinkedList<AbstractJnlpJ2SE>();

        /**
         * The jars etc of a JnlpResources.
         */
        private final List<AbstractJnlpJar> jars = new LinkedList<AbstractJnlpJar>();

        /**
         * The JNLP extensions.
         */
        private final List<JnlpExtension> extensions = new LinkedList<JnlpExtension>();

        /**
         * A map, where all top-level system properties can be placed.
         */
        private final Map<String,String> properties = new LinkedHashMap<String,String>();

        /**
         * A list of all packages this JnlpResources contains
         */
        private final List<JnlpPackage> packages = new LinkedList<JnlpPackage>();


        public JnlpResources() {
        }

        JnlpResources(Table t) {
            // Resource restrictions; any of os, arch and locale may be null.
            setOS(t.getS("OS")); setArch(t.getS("ARCH")); setLocale(t.getS("LOCALE"));

            // All JAVA entries are added before all J2SE entries, so their relative order in the
            // file is not kept. Every JAR table becomes a JnlpJar.
            for(Table j : getTables(t,"JAVA")) getJava().add(new JnlpJava(j));
            for(Table j : getTables(t,"J2SE")) getJava().add(new JnlpJ2SE(j));
            for(Table j : getTables(t,"JAR")) getJars().add(new JnlpJar(j));
            for(Table e : getTables(t,"EXTENSION")) getExtensions().add(new JnlpExtension(e));
            for(Table p : getTables(t,"PACKAGE")) getPackages().add(new JnlpPackage(p));
            // A repeated property NAME keeps the last VALUE, in the order of first insertion.
            for(Table p : getTables(t,"PROPERTY")) {
                String key = p.getS("NAME"); String val = p.getS("VALUE");

                getProperties().put(key,val);
            }
        }


        @Override
        public StringBuilder appendXML(StringBuilder b,int v) {
            // Children are written grouped by kind in this order: java and j2se, jars, extensions,
            // packages, properties.
            appendOpenTag(b,"  ","resources","os",getOS(),"arch",getArch(),"locale",getLocale());

            // all Java elements
            for(AbstractJnlpJ2SE j2se : getJava()) { j2se.appendXML(b,v); }

            // all jar elements
            for(AbstractJnlpJar jar : getJars()) jar.appendXML(b,v);

            // all extension elements
            for(JnlpExtension ext : getExtensions()) ext.appendXML(b,v);

            // all packages
            for(JnlpPackage jnlpPack : getPackages()) jnlpPack.appendXML(b,v);

            // all properties
            for(Map.Entry<String,String> p : properties.entrySet()) {
                appendOpenCloseTag(b,"    ","property","name",p.getKey(),"value",p.getValue());
            }

            b.append("  </resources>\n");

            return b;
        }

        /****************************************************************************
         ** Getters and Setters
         ***************************************************************************/

        /**
         * Get the target OS of this whole resource
         *
         * @return the os
         */
        public String getOS() { return os; }

        public void setOS(String os) { this.os = os; }

        public String getArch() { return arch; }

        public void setArch(String arch) { this.arch = arch; }

        public String getLocale() { return locale; }

        public void setLocale(String locale) { this.locale = locale; }

        public List<AbstractJnlpJar> getJars() { return jars; }

        public List<AbstractJnlpJ2SE> getJava() { return java; }

        public List<JnlpExtension> getExtensions() { return extensions; }

        public Map<String,String> getProperties() { return properties; }

        public List<JnlpPackage> getPackages() { return packages; }

        @Override
        public int hashCode() {
            // Same fields as equals; jars are hashed through AbstractJnlpJar.hashCode, which
            // leaves out href.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((arch==null) ? 0:arch.hashCode());
            result = prime * result + ((extensions==null) ? 0:extensions.hashCode());
            result = prime * result + ((jars==null) ? 0:jars.hashCode());
            result = prime * result + ((java==null) ? 0:java.hashCode());
            result = prime * result + ((locale==null) ? 0:locale.hashCode());
            result = prime * result + ((os==null) ? 0:os.hashCode());
            result = prime * result + ((packages==null) ? 0:packages.hashCode());
            result = prime * result + ((properties==null) ? 0:properties.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if(this==obj)
                return true;
            if(obj==null)
                return false;
            if(getClass()!=obj.getClass())
                return false;

            JnlpFile.JnlpResources other = (JnlpFile.JnlpResources)obj;

            if(arch==null) { if(other.arch!=null) return false; } else if(!arch.equals(other.arch)) return false;
            if(extensions==null) { if(other.extensions!=null) return false; } else if(!extensions.equals(other.extensions)) return false;

            if(jars==null) { if(other.jars!=null) return false; } else if(!jars.equals(other.jars)) return false;
            if(java==null) { if(other.java!=null) return false; } else if(!java.equals(other.java)) return false;
            if(locale==null) { if(other.locale!=null) return false; } else if(!locale.equals(other.locale)) return false;
            if(os==null) { if(other.os!=null) return false; } else if(!os.equals(other.os)) return false;
            if(packages==null) { if(other.packages!=null) return false; } else if(!packages.equals(other.packages)) return false;

            if(properties==null) { if(other.properties!=null) return false; } else if(!properties.equals(other.properties)) return false;

            return true;
        }
    }

    /**
     * Base of the 'j2se' and 'java' elements.
     */
    public static class AbstractJnlpJ2SE extends JnlpElement {
        /**
         * The element's tag
         */
        private final String tag;

        /**
         * The jre's version - optional
         */
        private String version;

        /**
         * Download-link of the jre - optional
         */
        private String href;

        /**
         * vm args/properties
         */
        private String initialHeapSize;

        /**
         * Heap sizes and vm-args are kept as strings and written as attributes unchanged.
         */
        private String maxHeapSize;

        private String vmArgs;

        /**
         * The resources section tied to this JNLP jre decl.
         */
        private JnlpResources resources;


        /**
         * Leaves version, href, heap sizes and nested resources null.
         */
        AbstractJnlpJ2SE(String tag) { this.tag = tag; }

        /**
         * Sets a fixed download href alongside the version and heap sizes; vm-args stays null.
         */
        AbstractJnlpJ2SE(String tag,
                         String version,
                         String initialHeapSize,
                         String maxHeapSize) {
            this.tag = tag; setVersion(version); setHref("http://java.sun.com/products/autodl/j2se");
            setInitialHeapSize(initialHeapSize); setMaxHeapSize(maxHeapSize);
        }

        /**
         * A nested RESOURCES table becomes a JnlpResources that is written inside this element.
         */
        AbstractJnlpJ2SE(String tag,Table t) {
            this(tag); setVersion(t.getS("VERSION")); setHref(t.getS("HREF"));

            setInitialHeapSize(t.getS("INITIAL-HEAP-SIZE")); setMaxHeapSize(t.getS("MAX-HEAP-SIZE"));
            setVMArgs(t.getS("VM-ARGS"));
            if(t.containsKey("RESOURCES")) setResources(new JnlpResources(t.getTable("RESOURCES")));
        }


        @Override
        public StringBuilder appendXML(StringBuilder b,int v) {
            // before version 6 only the j2se tag is known
            String tagOut = v<VERSION_6 && !tag.equals("j2se") ? "j2se" : tag;

            // tagOut is used for the closing tag below as well, so both ends match. Example: a
            // java element written for spec 1.5 opens and closes as j2se.
            appendOpenTag(b,"    ",tagOut,"version",getVersion(),"href",getHref(),"initial-heap-size",getInitialHeapSize(),
                          "max-heap-size",getMaxHeapSize(),"vm-args",getVMArgs());

            // Nested resources keep their own two-space indent when written inside this element.
            if(getResources()!=null) {
                getResources().appendXML(b,v);
            }

            b.append("    </").append(tagOut).append(">\n");

            return b;
        }

        /****************************************************************************
         ** Getters and Setters
         ***************************************************************************/

        public String getVersion() { return version; }

        public void setVersion(String version) { this.version = version; }

        public String getHref() { return href; }

        public void setHref(String href) { this.href = href; }

        public String getInitialHeapSize() { return initialHeapSize; }

        public void setInitialHeapSize(String initialHeapSize) { this.initialHeapSize = initialHeapSize; }

        public String getMaxHeapSize() { return maxHeapSize; }

        public void setMaxHeapSize(String maxHeapSize) { this.maxHeapSize = maxHeapSize; }

        public String getVMArgs() { return vmArgs; }

        public void setVMArgs(String vmArgs) { this.vmArgs = vmArgs; }

        public JnlpResources getResources() { return resources; }

        public void setResources(JnlpResources resources) { this.resources = resources; }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((href==null) ? 0:href.hashCode());
            result = prime * result + ((initialHeapSize==null) ? 0:initialHeapSize.hashCode());
            result = prime * result + ((maxHeapSize==null) ? 0:maxHeapSize.hashCode());
            result = prime * result + ((resources==null) ? 0:resources.hashCode());
            result = prime * result + ((tag==null) ? 0:tag.hashCode());
            result = prime * result + ((version==null) ? 0:version.hashCode());
            result = prime * result + ((vmArgs==null) ? 0:vmArgs.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if(this==obj)
                return true;
            if(obj==null)
                return false;
            if(getClass()!=obj.getClass())
                return false;

            JnlpFile.AbstractJnlpJ2SE other = (JnlpFile.AbstractJnlpJ2SE)obj;

            if(href==null) { if(other.href!=null) return false; } else if(!href.equals(other.href)) return false;
            if(initialHeapSize==null) { if(other.initialHeapSize!=null) return false; } else if(!initialHeapSize.equals(other.initialHeapSize))
                return false;

            if(maxHeapSize==null) { if(other.maxHeapSize!=null) return false; } else if(!maxHeapSize.equals(other.maxHeapSize))
                return false;

            if(resources==null) { if(other.resources!=null) return false; } else if(!resources.equals(other.resources)) return false;
            if(tag==null) { if(other.tag!=null) return false; } else if(!tag.equals(other.tag)) return false;
            if(version==null) { if(other.version!=null) return false; } else if(!version.equals(other.version)) return false;
            if(vmArgs==null) { if(other.vmArgs!=null) return false; } else if(!vmArgs.equals(other.vmArgs)) return false;

            return true;
        }
    }

    /**
     * The 'java' element.
     */
    public static final class JnlpJava extends AbstractJnlpJ2SE {
        /**
         * Written as j2se when the spec is below 6.0; see the base class appendXML.
         */
        public JnlpJava() { super("java"); }

        JnlpJava(Table t) {
            super("java",t);
        }

        public JnlpJava(String version,
                        String initialHeapSize,
                        String maxHeapSize) {
            super("java",version,initialHeapSize,maxHeapSize);
        }
    }

    /**
     * The 'j2se' element.
     */
    public static final class JnlpJ2SE extends AbstractJnlpJ2SE {
        public JnlpJ2SE() { super("j2se"); }

        JnlpJ2SE(Table t) {
            super("j2se",t);
        }

        public JnlpJ2SE(String version,
                        String initialHeapSize,
                        String maxHeapSize) {
            super("j2se",version,initialHeapSize,maxHeapSize);
        }
    }

    /**
     * The 'jar', 'nativelib' elements.
     */
    public abstract static class AbstractJnlpJar extends JnlpElement2 {
        /**
         * The element's tag: jar, nativelib
         */
        private final String tag;

        /**
         * Main jar - optional.
         */
        private Boolean main;

        /**
         * When to download/cache this jar/file
         *
         * @see JnlpDownload
         */
        private JnlpDownload download;

        /**
         * The jar elements part.
         */
        private String part;


        /**
         * href is required through JnlpElement2; main, download and part start as null.
         */
        protected AbstractJnlpJar(String tag,String href) { super(href); this.tag = tag; }

        /**
         * MAIN is read as a state; PART and DOWNLOAD only when present, and an unknown DOWNLOAD
         * name throws IllegalArgumentException.
         */
        AbstractJnlpJar(String tag,Table t) {
            super(t); this.tag = tag;

            if(t.containsKey("MAIN")) setMain(t.getState("MAIN"));
            if(t.containsKey("PART")) setPart(t.getS("PART"));
            if(t.containsKey("DOWNLOAD")) setDownload(t.getS("DOWNLOAD"));
        }

        @Override
        public StringBuilder appendXML(StringBuilder b,int v) {
            // d is a local copy, so writing for a lower spec does not change the stored download
            // value.
            JnlpDownload d = getDownload();

            // progress is only known since 6.0.18
            if(d==JnlpDownload.progress && v<VERSION_6_0_18)
                d = null;

            // Example: a jar with download progress written for spec 6.0 (6000000) gets no
            // download attribute, while for 6.0.18 (6000018) it gets download progress.
            return appendOpenCloseTag(b,"    ",tag,"href",getHref(),"version",getVersion(),"main",isMain(),"download",d,"size",
                                      getSize(),"part",getPart());
        }

        @Override
        public Integer getSize() { return super.getSize(); }

        @Override
        public void setSize(Integer size) { super.setSize(size); }

        /****************************************************************************
         ** Getters and Setters
         ***************************************************************************/

        protected Boolean isMain() { return main; }

        protected void setMain(Boolean main) { this.main = main; }

        public JnlpDownload getDownload() { return download; }

        public void setDownload(JnlpDownload download) { this.download = download; }

        public final void setDownload(String download) {
            setDownload(JnlpDownload.parse(download));
        }

        public String getPart() { return part; }

        public void setPart(String part) { this.part = part; }

        @Override
        public int hashCode() {
            // Leaves out href, version and size. equals also checks href, which still gives equal
            // objects equal hashes.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((download==null) ? 0:download.hashCode());
            result = prime * result + ((main==null) ? 0:main.hashCode());
            result = prime * result + ((part==null) ? 0:part.hashCode());
            result = prime * result + ((tag==null) ? 0:tag.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if(this==obj)
                return true;
            if(obj==null)
                return false;
            if(getClass()!=obj.getClass())
                return false;

            JnlpFile.AbstractJnlpJar other = (JnlpFile.AbstractJnlpJar)obj;

            // getHref never returns null because setHref rejects null, so no null guard is needed
            // here; version and size are not compared.
            if(!getHref().equals(other.getHref())) return false;

            if(download!=other.download)
                return false;
            if(main==null) { if(other.main!=null) return false; } else if(!main.equals(other.main)) return false;
            if(part==null) { if(other.part!=null) return false; } else if(!part.equals(other.part)) return false;
            if(tag==null) { if(other.tag!=null) return false; } else if(!tag.equals(other.tag)) return false;

            return true;
        }
    }


    /**
     * The 'jar' element.
     */
    public static final class JnlpJar extends AbstractJnlpJar {
        public JnlpJar(String href) { super("jar",href); }

        JnlpJar(Table t) {
            super("jar",t);
        }

        /**
         * Only jar exposes the main flag publicly; nativelib keeps it protected.
         */
        @Override
        public Boolean isMain() { return super.isMain(); }

        @Override
        public void setMain(Boolean main) { super.setMain(main); }
    }

    /**
     * The 'nativelib' element.
     */
    public static final class JnlpNativeLib extends AbstractJnlpJar {
        public JnlpNativeLib(String href) { super("nativelib",href); }

        JnlpNativeLib(Table t) {
            super("nativelib",t);
        }
    }


    /**
     * The 'extension' element.
     */
    public static final class JnlpExtension extends JnlpElement2 {
        /**
         * The ext-download elements
         */
        private final List<JnlpExtDownload> extDownload = new LinkedList<JnlpExtDownload>();

        /**
         * Name - optional
         */
        private String name;


        /**
         * @param href
         *            extension's url
         */
        public JnlpExtension(String href) {
            // href is required; name and ext-download children are optional.
            super(href);
        }

        /**
         * NAME is optional. Each EXT-DOWNLOAD child becomes a JnlpExtDownload in the order
         * getTables finds it.
         */
        JnlpExtension(Table t) {
            super(t); setName(t.getS("NAME"));

            for(Table i : getTables(t,"EXT-DOWNLOAD")) getExtDownload().add(new JnlpExtDownload(i));
        }


        @Override
        public StringBuilder appendXML(StringBuilder b,int v) {
            // Attributes are written as version, name and href, followed by the ext-download
            // children.
            appendOpenTag(b,"        ","extension","version",getVersion(),"name",getName(),"href",getHref());

            for(JnlpExtDownload download : getExtDownload()) {
                download.appendXML(b,v);
            }

            b.append("        ").append("</extension>\n");

            return b;
        }

        /****************************************************************************
         ** Getters and Setters
         ***************************************************************************/

        public String getName() { return name; }

        public void setName(String name) { this.name = name; }

        public List<JnlpExtDownload> getExtDownload() { return extDownload; }

        @Override
        public int hashCode() {
            // Only extDownload and name take part; the href and version from JnlpElement2 play no
            // part in hashCode or equals.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((extDownload==null) ? 0:extDownload.hashCode());
            result = prime * result + ((name==null) ? 0:name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if(this==obj)
                return true;
            if(obj==null)
                return false;
            if(getClass()!=obj.getClass())
                return false;

            JnlpFile.JnlpExtension other = (JnlpFile.JnlpExtension)obj;

            if(extDownload==null) { if(other.extDownload!=null) return false; } else if(!extDownload.equals(other.extDownload))
                return false;

            if(name==null) { if(other.name!=null) return false; } else if(!name.equals(other.name)) return false;

            return true;
        }
    }


    /**
     * The 'ext-download' element.
     */
    public static final class JnlpExtDownload extends JnlpElement {
        /**
         * ext-part - required
         */
        private String extPart;

        /**
         * When to download this part
         *
         * @see JnlpDownload
         */
        private JnlpDownload download;

        /**
         * The part of the application this extension part belongs to.
         */
        private String part;


        /**
         * ext-part is required; download and part are optional.
         */
        public JnlpExtDownload(String extPart) {
            setExtPart(extPart);
        }

        /**
         * A table without EXT-PART throws NullPointerException, and an unknown DOWNLOAD name
         * throws IllegalArgumentException.
         */
        JnlpExtDownload(Table t) {
            setExtPart(t.getS("EXT-PART"));
            setDownload(t.getS("DOWNLOAD"));
            setPart(t.getS("PART"));
        }


        @Override
        public StringBuilder appendXML(StringBuilder b,int v) {
            // Unlike AbstractJnlpJar, a progress download is written here whatever the spec
            // version.
            return appendOpenCloseTag(b,"          ","ext-download",
                                      "ext-part",getExtPart(),
                                      "download",getDownload(),
                                      "part",getPart()
                                     );
        }

        /****************************************************************************
         ** Getters and Setters
         ***************************************************************************/

        public String getExtPart() { return extPart; }

        public void setExtPart(String extPart) {
            if(extPart==null) throw new NullPointerException("ext-part can not be null");
            this.extPart = extPart;
        }

        public JnlpDownload getDownload() { return download; }

        public void setDownload(JnlpDownload download) { this.download = download; }

        public final void setDownload(String download) {
            setDownload(JnlpDownload.parse(download));
        }

        public String getPart() { return part; }

        public void setPart(String part) { this.part = part; }
    }


    /**
     * The 'package' element.
     */
    public static final class JnlpPackage extends JnlpElement {
        /**
         * Name - required
         */
        private String name;

        /**
         * Part - required
         */
        private String part;

        /**
         * Recursive - optional
         */
        private Boolean recursive;


        /**
         * Name and part are required; recursive stays null unless it is set.
         */
        public JnlpPackage(String name,String part) {
            setName(name); setPart(part);
        }

        JnlpPackage(Table t) {
            setName(t.getS("NAME")); setPart(t.getS("PART"));
            // RECURSIVE is read as a state only when present.
            if(t.containsKey("RECURSIVE")) setRecursive(t.getState("RECURSIVE"));
        }

        @Override
        public StringBuilder appendXML(StringBuilder b,int v) {
            return appendOpenCloseTag(b,"    ","package",
                                      "name",getName(),
                                      "part",getPart(),
                                      "recursive",isRecursive());
        }

        /****************************************************************************
         ** Getters and Setters
         ***************************************************************************/

        public String getName() { return name; }

        public void setName(String name) {
            if(name==null) throw new NullPointerException("Name can not be null");
            this.name = name;
        }

        public String getPart() { return part; }

        public void setPart(String part) {
            if(part==null) throw new NullPointerException("Part can not be null");
            this.part = part;
        }

        public Boolean isRecursive() { return recursive; }

        public void setRecursive(Boolean recursive) { this.recursive = recursive; }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name==null) ? 0:name.hashCode());
            result = prime * result + ((part==null) ? 0:part.hashCode());
            result = prime * result + ((recursive==null) ? 0:recursive.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if(this==obj)
                return true;
            if(obj==null)
                return false;
            if(getClass()!=obj.getClass())
                return false;

            JnlpFile.JnlpPackage other = (JnlpFile.JnlpPackage)obj;

            if(name==null) { if(other.name!=null) return false; } else if(!name.equals(other.name)) return false;
            if(part==null) { if(other.part!=null) return false; } else if(!part.equals(other.part)) return false;

            if(recursive==null) { if(other.recursive!=null) return false; } else if(!recursive.equals(other.recursive)) return false;

            return true;
        }
    }


    /**
     * The 'association' element.
     */
    public static final class JnlpAssociation extends DescribedJnlpElement {
        /**
         * Holds the file extensions. getExt joins them with spaces and setExt splits a
         * space-separated string back into them.
         */
        private final NonEmptyList<String> extensions;

        private String mimeType;

        /**
         * The varargs are copied into a new NonEmptyList, so passing no extensions at all throws
         * IllegalArgumentException.
         */
        public JnlpAssociation(String mimeType,String... exts) {
            this.extensions = new NonEmptyList<String>(Arrays.asList(exts));

            setMimeType(mimeType);
        }

        /**
         * The given list is stored as it is, not copied, so later changes to it show here.
         */
        public JnlpAssociation(String mimeType,NonEmptyList<String> exts) {
            this.extensions = exts;

            setMimeType(mimeType);
        }

        JnlpAssociation(Table t) {
            super(t);
            // Starts with one null placeholder, which setExt below overwrites at index 0; a single
            // null is allowed because only an empty collection is rejected.
            this.extensions = new NonEmptyList<String>(Arrays.asList((String)null));

            setMimeType(t.getS("MIME-TYPE"));
            // EXTENSIONS is required: a missing value makes setExt fail when it calls toString.
            setExt(t.getS("EXTENSIONS"));

            if(t.containsKey("ICON")) setIcon(new JnlpFile.JnlpIcon(t.getTable("ICON")));
        }


        @Override
        public StringBuilder appendXML(StringBuilder b,int v) {
            // The kind text comes from JnlpDescriptionKind.toString, so brief is written as
            // kind='short'.
            String kind = getDescriptionKind()==null ? "" : " kind='" + getDescriptionKind() + "'";

            appendOpenTag(b,"    ","association","extensions",getExt(),"mime-type",getMimeType());
            appendElement(b,"      <description" + kind + ">",getDescription(),"</description>");
            if(getIcon()!=null) getIcon().appendXML(b,v);

            b.append("    </association>\n");

            return b;
        }

        /****************************************************************************
         ** Getters and Setters
         ***************************************************************************/

        public CharSequence getExt() {
            // Example: [jnlp, xml] gives "jnlp xml".
            StringBuilder b = new StringBuilder();

            b.append(extensions.get(0));
            for(int i = 1;i<extensions.size();i++) {
                b.append(' ').append(extensions.get(i));
            }

            return b;
        }

        public void setExt(CharSequence t) {
            // Splits on single spaces, so "a  b" yields an empty middle entry.
            String[] exts = t.toString().split(" ");
            // Keeps only the first slot, since the list may not become empty, then overwrites it
            // and appends the rest. Example: [x] with "jnlp xml" becomes [jnlp, xml].
            if(extensions.size()>0) {
                extensions.subList(1,extensions.size()).clear();
            }

            extensions.set(0,exts[0]);

            for(int i = 1;i<exts.length;i++) {
                extensions.add(exts[i]);
            }
        }

        public NonEmptyList<String> getExtensions() { return extensions; }

        public String getMimeType() { return mimeType; }

        public void setMimeType(String mimeType) {
            if(mimeType==null) throw new NullPointerException("mime-type can not be null");
            this.mimeType = mimeType;
        }
    }


    /**
     * The 'related-content' element.
     */
    public static final class JnlpRelatedContent extends DescribedJnlpElement {
        private String href;

        private String title;



        /**
         * href is required; title, description and icon are optional.
         */
        public JnlpRelatedContent(String href) {
            setHref(href);
        }

        JnlpRelatedContent(Table t) {
            super(t);

            setHref(t.getS("HREF"));
            setTitle(t.getS("TITLE"));
        }


        @Override
        public StringBuilder appendXML(StringBuilder b,int v) {
            // Same kind attribute rule as JnlpAssociation: brief becomes kind='short', and no kind
            // means no attribute.
            String kind = getDescriptionKind()==null ? "" : " kind='" + getDescriptionKind() + "'";

            appendOpenTag(b,"    ","related-content","href",getHref());
            appendElement(b,"      <title>",getTitle(),"</title>");
            appendElement(b,"      <description" + kind + ">",getDescription(),"</description>");

            if(getIcon()!=null) getIcon().appendXML(b,v);

            b.append("    </related-content>\n");

            return b;
        }

        /****************************************************************************
         ** Getters and Setters
         ***************************************************************************/

        public final String getHref() { return href; }

        /**
         * The source of this resource.
         *
         * @param href
         */
        public final void setHref(String href) {
            if(href==null) throw new NullPointerException("HREF can not be null.");
            this.href = href;
        }

        public String getTitle() { return title; }

        public void setTitle(String title) { this.title = title; }
    }


    /****************************************************************************
     ** HELPERS
     ***************************************************************************/

    /**
     * A list that can not become empty.
     */
    public static final class NonEmptyList<E> implements List<E> {

        /**
         * Every List operation delegates to this LinkedList; only the removing operations and the
         * iterator's remove add checks against emptying it.
         */
        private final LinkedList<E> list = new LinkedList<E>();


        /**
         * Create a list containing one element
         *
         * @param e
         */
        public NonEmptyList(E e) {
            // A null element is accepted; fromTable and JnlpAssociation use it as a placeholder.
            add(e);
        }

        /**
         * Create a list containing elements from c
         *
         * @param c
         */
        public NonEmptyList(Collection<E> c) {
            // Rejects an empty source. The elements are copied into the internal list.
            if(c.isEmpty()) throw new IllegalArgumentException("Can not create an empty NonEmptyList.");

            addAll(c);
        }


        /**
         * @see LinkedList#add(java.lang.Object)
         */
        public boolean add(E e) { return list.add(e); }

        /**
         * @see LinkedList#add(int, java.lang.Object)
         */
        public void add(int index,E element) { list.add(index,element); }

        /**
         * @see LinkedList#contains(java.lang.Object)
         */
        public boolean contains(Object o) { return list.contains(o); }

        /**
         * @see LinkedList#containsAll(java.util.Collection)
         */
        public boolean containsAll(Collection<?> c) { return list.containsAll(c); }

        /**
         * @see LinkedList#equals(java.lang.Object)
         */
        public boolean equals(Object o) { return list.equals(o); }

        /**
         * @see LinkedList#get(int)
         */
        public E get(int index) { return list.get(index); }

        /**
         * @see LinkedList#hashCode()
         */
        public int hashCode() { return list.hashCode(); }

        /**
         * @see LinkedList#indexOf(java.lang.Object)
         */
        public int indexOf(Object o) { return list.indexOf(o); }

        /**
         * @return always false
         */
        public boolean isEmpty() { return false; }

        /**
         * @see LinkedList#lastIndexOf(java.lang.Object)
         */
        public int lastIndexOf(Object o) { return list.lastIndexOf(o); }

        /**
         * @see LinkedList#set(int, java.lang.Object)
         */
        public E set(int index,E element) { return list.set(index,element); }

        /**
         * @see LinkedList#size()
         */
        public int size() { return list.size(); }

        /**
         * @see LinkedList#subList(int, int)
         */
        public List<E> subList(int fromIndex,int toIndex) { return list.subList(fromIndex,toIndex); }

        /**
         * @see LinkedList#toArray()
         */
        public Object[] toArray() { return list.toArray(); }

        /**
         * @see LinkedList#toString()
         */
        public String toString() { return list.toString(); }

        /**
         * Iterators are wrapped in ListIter so that removal through them is checked as well.
         */
        public Iterator<E> iterator() { return new ListIter<E>(this,list.listIterator(0)); }

        public ListIterator<E> listIterator() { return new ListIter<E>(this,list.listIterator(0)); }


        public ListIterator<E> listIterator(int index) { return new ListIter<E>(this,list.listIterator(index)); }

        /**
         * @see LinkedList#addAll(java.util.Collection)
         */
        public boolean addAll(Collection<? extends E> c) { return list.addAll(c); }

        /**
         * @see LinkedList#addAll(int, java.util.Collection)
         */
        public boolean addAll(int index,Collection<? extends E> c) { return list.addAll(index,c); }

        /**
         * Not supported for this List, always throws.
         */
        public void clear() {
            throw new UnsupportedOperationException("Can not remove all elements from a NonEmptyList");
        }

        /**
         * Removes all elements and adds the given one.
         * 
         * @param e
         */
        public void clear(E e) {
            // Empties the backing list directly and then adds e, so afterwards the list is exactly
            // [e].
            list.clear(); add(e);
        }

        /**
         * Throws if the last element would be removed.
         *
         * @see LinkedList#remove(int)
         */
        public E remove(int index) {
            // Removing the only element goes through clear(), which throws instead.
            if(size()==1 && index==0) { clear(); }

            return list.remove(index);
        }

        /**
         * Throws if the last element would be removed.
         *
         * @see LinkedList#remove(java.lang.Object)
         */
        public boolean remove(Object o) {
            // The same rule by value: removing the sole element, even a null placeholder, throws.
            if(size()==1 && contains(o)) { clear(); }

            return list.remove(o);
        }

        /**
         * Throws if all elements would be removed.
         *
         * @see LinkedList#removeAll(java.util.Collection)
         */
        public boolean removeAll(Collection<?> c) {
            // When c has fewer elements than the list, the removal proceeds without the count
            // check below.
            if(c.size()<size()) return list.removeAll(c);

            // Counts the elements of c that the list contains. If the count reaches the list size,
            // clear() throws. Example: list [a, b] with c = [a, b] counts 2, so it throws.
            int retain = 0;
            for(Object e : c) {
                if(contains(e)) retain++;
            }

            if(retain==size()) { clear(); }

            return list.removeAll(c);
        }

        /**
         * @see LinkedList#retainAll(java.util.Collection)
         */
        public boolean retainAll(Collection<?> c) {
            // An empty c would retain nothing, so it throws at once.
            if(c.isEmpty()) { clear(); }

            // Counts list elements found in c. Zero means retainAll would empty the list, so
            // clear() throws. Example: [a, b] with c = [c] counts 0.
            int retain = 0;
            for(E e : this) {
                if(c.contains(e)) retain++;
            }

            if(retain==0) { clear(); }

            return list.retainAll(c);
        }

        /**
         * @see LinkedList#toArray(Object[])
         */
        public <T> T[] toArray(T[] a) { return list.toArray(a); }
    }

    /**
     * Iterator that refuses to remove the last element of a NonEmptyList.
     */
    private static class ListIter<E> implements ListIterator<E> {
        private final NonEmptyList<E> list;
        private final ListIterator<E> iter;


        /**
         * h is the owning list, used for the size check; i is the LinkedList iterator that does
         * the work.
         */
        ListIter(NonEmptyList<E> h,ListIterator<E> i) { list = h; iter = i; }


        /**
         * Adding through the iterator can't empty the list, so it needs no check.
         */
        public void add(E e) { iter.add(e); }

        public boolean hasNext() { return iter.hasNext(); }

        public boolean hasPrevious() { return iter.hasPrevious(); }

        public E next() { return iter.next(); }

        public int nextIndex() { return iter.nextIndex(); }

        public E previous() { return iter.previous(); }

        public int previousIndex() { return iter.previousIndex(); }

        public void set(E e) { iter.set(e); }

        public void remove() {
            // Refuses when only one element is left; otherwise the backing iterator removes the
            // element it last returned.
            if(list.size()==1) throw new UnsupportedOperationException("Can not remove all elements from a NonEmptyList");

            iter.remove();
        }
    }
}
