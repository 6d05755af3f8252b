package nxm.sys.lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keywords of a data file.
 * <p>
 * A data file has two sets of keywords:
 * <ul>
 * <li>the <b>main</b> header keywords, short text pairs kept inside the 512-byte header, packed
 *     as <code>NAME=VALUE</code> strings each ending in a zero byte (at most {@link #MAIN_SIZE}
 *     bytes in all);</li>
 * <li>the <b>extended</b> header keywords, typed values of any length kept in the extended
 *     header block of the file.</li>
 * </ul>
 * Names are matched without regard to case. A name may carry a type prefix, e.g.
 * <code>"D:FREQ"</code>, which converts the value to that type (D,F,X,L,I,B numeric, A or S
 * text, T table text) when it is stored or fetched. A name like <code>"POS.X"</code> belongs to
 * the scope <code>POS</code> (see {@link #setScope(String)}); the units of a keyword are kept
 * under <code>NAME.UNITS</code>.
 * <p>
 * <b>Extended header layout</b> ({@link #buf}, {@link #size}), one record per keyword, each
 * record a multiple of 8 bytes, numbers in the header representation of the file:
 * <pre>
 *   0  4  L  total length of this record (lkey)
 *   4  2  I  length of everything but the value (lext)
 *   6  1  B  length of the name (ltag)
 *   7  1  A  type of the value (D,F,X,L,I,B,A or T)
 *   8  .     value bytes
 *   .  .     name bytes, then zero padding to the record length
 * </pre>
 */
public class Keywords {

    /** Names of the flags, see {@link #setFlags(String)}. */
    public static final String flagsList = "Text,Typed";
    /** Flag: {@link #getAll(String,boolean)} gives the values as text. */
    public static final int TEXT = 0x1;
    /** Flag: {@link #getAll(String,boolean)} gives the names with their type prefix. */
    public static final int TYPED = 0x2;

    /** Number of header bytes available to the main keywords. */
    public static final int MAIN_SIZE = 92;

    /** The packed extended header, valid up to {@link #size} after {@link #pack(byte)}. */
    public byte[] buf = new byte[0];
    /** Number of bytes of the packed extended header. */
    public int size = 0;

    /**
     * main keeps the main header keywords in packing order; ext keeps the extended ones in record
     * order.
     */
    private final List<Key> main = new ArrayList<Key>();
    private final List<Key> ext = new ArrayList<Key>();
    private String scope = "";
    private int flags = 0;

    /** One keyword: a name, a value and the type of the value. */
    public static class Key implements Map.Entry<String,Object> {
        /** The name (without type prefix) */
        public String name;
        /** The value: a String, a Data buffer or another object kept as text */
        public Object value;
        /** The type code of the value (D,F,X,L,I,B,A,T) */
        public char type;

        public Key(String name, Object value, char type) {
            this.name = name;
            this.value = value;
            this.type = type;
        }

        public String getKey() { return name; }
        public Object getValue() { return value; }
        public Object setValue(Object v) {
            Object old = value;
            // A Number is kept as a one-element Data of its own type, e.g. an Integer 5 becomes
            // Data of type L; the type is then taken from the new value.
            if (v instanceof Number) v = convertTo(v, typeOf(v));
            value = v;
            type = typeOf(v);
            return old;
        }
        public char getType() { return type; }

        Key copy() {
            // Data is copied so the copy can be changed on its own; other values are shared.
            Object v = (value instanceof Data) ? ((Data)value).copy() : value;
            return new Key(name, v, type);
        }

        public String toString() {
            return name + "=" + valueString(value);
        }
    }

    /**
     * Walks through a list of keywords. Either use {@link #hasNext()} and {@link #next()}, or
     * call {@link #getNext()} and read the public fields of the iterator.
     */
    public class Iterator implements java.util.Iterator<Key> {
        private final List<Key> list;
        private int index = 0;
        /** Name of the current keyword (same as {@link #name}) */
        public String key;
        /** Name of the current keyword */
        public String name;
        /** Value of the current keyword */
        public Object value;
        /** Type of the current keyword */
        public char type;

        Iterator(List<Key> list) {
            this.list = list;
        }

        public boolean hasNext() {
            return index < list.size();
        }

        public Key next() {
            if (!hasNext()) throw new java.util.NoSuchElementException();
            Key k = list.get(index++);
            key = name = k.name;
            value = k.value;
            type = k.type;
            return k;
        }

        /** Moves to the next keyword; returns false (and leaves the fields) when there is none. */
        public boolean getNext() {
            // At the end the public fields still hold the last keyword.
            if (!hasNext()) return false;
            next();
            return true;
        }

        public String getKey() { return key; }
        public String getName() { return name; }
        public Object getValue() { return value; }

        public String toString() {
            return (key == null) ? "" : key + "=" + valueString(value);
        }
    }

    public Keywords() {
    }

    /** @return a deep copy of these keywords (scope and flags included) */
    public Keywords copy() {
        Keywords k = new Keywords();
        for (Key e : main) k.main.add(e.copy());
        for (Key e : ext) k.ext.add(e.copy());
        k.scope = scope;
        k.flags = flags;
        // The packed bytes are cloned too, so pack or unpack on one set leaves the other's buffer
        // alone.
        k.buf = buf.clone();
        k.size = size;
        return k;
    }

    // ======================== flags and scope ========================

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    /** Sets the flags from their names, e.g. "TEXT|TYPED" (see {@link #flagsList}). */
    public void setFlags(String s) {
        flags = Parser.mask(flagsList, s, 0);
    }

    public String getScope() {
        return scope;
    }

    /**
     * Sets the scope used by {@link #get}, {@link #put}, {@link #delete} and {@link #iterator()}:
     * "MAIN" (main header), "EXT" (extended header), "ALL" or "" (extended, then main), or a
     * keyword prefix such as "POS" (the extended keywords named "POS.*", addressed without the
     * prefix).
     * @return 1 when the scope was set, 0 when no keyword has the given prefix
     */
    public int setScope(String s) {
        // The scope is trimmed and upper-cased, so "pos " and "POS" are the same scope.
        s = (s == null) ? "" : s.trim().toUpperCase();
        if (s.length() == 0 || s.equals("MAIN") || s.equals("EXT") || s.equals("ALL")) {
            scope = s;
            return 1;
        }
        String p = s + ".";
        // A prefix is accepted only when some extended keyword already starts with it and a dot;
        // otherwise the scope is left as it was.
        for (Key k : ext) {
            if (k.name.toUpperCase().startsWith(p)) {
                scope = s;
                return 1;
            }
        }
        return 0;
    }

    private boolean isPrefixScope() {
        return scope.length() > 0 && !scope.equals("MAIN") && !scope.equals("EXT") && !scope.equals("ALL");
    }

    /** Full extended name for a name given in the current scope. */
    private String scoped(String name) {
        // Only prefix scopes change the name, e.g. scope POS turns "X" into "POS.X".
        return isPrefixScope() ? scope + "." + name : name;
    }

    // ======================== main keywords ========================

    private static int indexOf(List<Key> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            // Names are matched without regard to case; the first match wins.
            if (list.get(i).name.equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    /** @return the value of a main header keyword, or null */
    public String getMain(String name) {
        int i = indexOf(main, stripType(name));
        return (i < 0) ? null : Convert.o2s(main.get(i).value);
    }

    /** Stores a main header keyword, warning when it does not fit. */
    public boolean putMain(String name, String value) {
        return putMain(name, value, true);
    }

    /**
     * Stores (or replaces) a main header keyword.
     * @param name the name
     * @param value the value (null deletes the keyword)
     * @param warn warn when the keyword does not fit into the main header
     * @return true when stored
     */
    public boolean putMain(String name, String value, boolean warn) {
        name = stripType(name);
        if (value == null) {
            deleteMain(name);
            return true;
        }
        int i = indexOf(main, name);
        // Each main keyword takes its name and value plus 2 bytes for '=' and the closing zero
        // byte, e.g. A=12 takes 1+2+2 = 5 bytes.
        int len = mainLength() + name.length() + value.length() + 2;
        // When replacing, the old entry's bytes are freed first, so a same-size replacement in a
        // full header still fits.
        if (i >= 0) len -= main.get(i).name.length() + Convert.o2s(main.get(i).value).length() + 2;
        if (len > MAIN_SIZE) {
            if (warn) Shell.warning("Main header keyword " + name + " does not fit into the "
                                    + MAIN_SIZE + " bytes of the main header, not stored");
            return false;
        }
        if (i >= 0) main.get(i).value = value;
        else main.add(new Key(name, value, 'A'));
        return true;
    }

    /** Deletes a main header keyword; returns true when it was there. */
    public boolean deleteMain(String name) {
        int i = indexOf(main, stripType(name));
        if (i < 0) return false;
        main.remove(i);
        return true;
    }

    private int mainLength() {
        int n = 0;
        for (Key k : main) n += k.name.length() + Convert.o2s(k.value).length() + 2;
        return n;
    }

    /** Packs the main keywords as zero terminated NAME=VALUE strings. */
    byte[] packMain() {
        StringBuilder sb = new StringBuilder(MAIN_SIZE);
        for (Key k : main) {
            String s = k.name + "=" + Convert.o2s(k.value);
            // Packing stops at the first keyword that does not fit, and no later keyword is
            // packed; ISO-8859-1 gives one byte per character, so character counts are byte
            // counts.
            if (sb.length() + s.length() + 1 > MAIN_SIZE) break;
            sb.append(s).append('\0');
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Replaces the main keywords with those packed in b[off..off+len). */
    void unpackMain(byte[] b, int off, int len) {
        main.clear();
        // At most MAIN_SIZE bytes are read and never past the end of b; a negative count becomes
        // 0.
        len = Math.max(0, Math.min(len, Math.min(MAIN_SIZE, b.length - off)));
        String s = new String(b, off, len, StandardCharsets.ISO_8859_1);
        // Zero bytes end each NAME=VALUE item; empty items from the padding are skipped.
        for (String item : s.split("\0")) {
            item = item.trim();
            if (item.length() == 0) continue;
            int j = item.indexOf('=');
            // An item with no '=' or with an empty name is dropped.
            if (j <= 0) continue;
            main.add(new Key(item.substring(0, j).trim(), item.substring(j+1), 'A'));
        }
    }

    // ======================== extended keywords ========================

    /** Splits a type prefix ("D:NAME") off a name; returns the type or 0. */
    private static char typeOfName(String name) {
        // The prefix is one character and a colon followed by at least one more character, so "D:"
        // alone is a name; any letter counts, and convertTo leaves the value unchanged for an
        // unknown one.
        if (name != null && name.length() > 2 && name.charAt(1) == ':') {
            return Character.toUpperCase(name.charAt(0));
        }
        return 0;
    }

    private static String stripType(String name) {
        return (typeOfName(name) != 0) ? name.substring(2) : name;
    }

    /** The type code of a value. */
    static char typeOf(Object v) {
        if (v instanceof Data) {
            char t = (char)((Data)v).type;
            // Data of any type outside these codes is listed as text.
            return "DFXLIBA".indexOf(t) >= 0 ? t : 'A';
        }
        // Java number classes map to header types: Double D, Float F, Long X, Integer L, Short I,
        // Byte B.
        if (v instanceof Double) return 'D';
        if (v instanceof Float) return 'F';
        if (v instanceof Long) return 'X';
        if (v instanceof Integer) return 'L';
        if (v instanceof Short) return 'I';
        if (v instanceof Byte) return 'B';
        if (v instanceof Table) return 'T';
        return 'A';
    }

    /** Value as text, a list of numbers for numeric Data. */
    static String valueString(Object v) {
        if (v == null) return "";
        if (v instanceof Data) {
            Data d = (Data)v;
            if (d.type == 'A') return d.toString().trim();
            // Every element is listed; the count is getSize() times getAPE() times getSPA().
            int n = d.getSize() * d.getAPE() * d.getSPA();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < n; i++) {
                if (i > 0) sb.append(',');
                Number x = d.getNumber(i);
                sb.append(x == null ? "" : x.toString());
            }
            return sb.toString();
        }
        if (v instanceof Time) return ((Time)v).toString(12);
        return v.toString();
    }

    /** Numbers held by a value (Data, Number, Time, Boolean or a text list "1,2,3"). */
    static double[] numbersOf(Object v) {
        if (v instanceof Data && ((Data)v).type != 'A') {
            Data d = (Data)v;
            int n = d.getSize() * d.getAPE() * d.getSPA();
            double[] r = new double[n];
            for (int i = 0; i < n; i++) r[i] = d.getNumber(i).doubleValue();
            return r;
        }
        if (v instanceof Number) return new double[] { ((Number)v).doubleValue() };
        if (v instanceof Time) return new double[] { ((Time)v).getSec() };
        if (v instanceof Boolean) return new double[] { ((Boolean)v) ? 1 : 0 };
        String s = valueString(v).trim();
        // Enclosing parentheses are dropped, so "(1, 2.5)" gives {1.0, 2.5}; empty text gives no
        // numbers.
        if (s.startsWith("(") && s.endsWith(")")) s = s.substring(1, s.length()-1);
        if (s.length() == 0) return new double[0];
        String[] items = s.split(",");
        double[] r = new double[items.length];
        for (int i = 0; i < items.length; i++) {
            String t = items[i].trim();
            try {
                r[i] = Double.parseDouble(t);
            } catch (NumberFormatException e) {
                // An item Double cannot parse is handed to Convert.o2d.
                r[i] = Convert.o2d(t);
            }
        }
        return r;
    }

    /** Converts a value to the given type code. */
    static Object convertTo(Object v, char t) {
        switch (t) {
            case 'A': case 'S':
                return valueString(v);
            case 'T':
                return (v instanceof Table) ? v : valueString(v);
            case 'D': case 'F': case 'X': case 'L': case 'I': case 'B': {
                // Data already of the wanted type is returned itself, not copied.
                if (v instanceof Data && ((Data)v).type == t) return v;
                double[] x = numbersOf(v);
                // One element per number, e.g. "1,2,3" with type L gives a Data of 3 integers.
                Data d = new Data("S" + t, x.length);
                for (int i = 0; i < x.length; i++) {
                    double y = x[i];
                    // Integer types are rounded half to even: 2.5 becomes 2, 3.5 becomes 4.
                    if (t != 'D' && t != 'F') y = Math.rint(y);
                    d.setNumber(i, y);
                }
                return d;
            }
            default:
                return v;
        }
    }

    /** Stores a value in the extended list, replacing an existing keyword unless add is set. */
    private void store(String name, Object value, boolean add) {
        char t = typeOfName(name);
        name = scoped(stripType(name));
        // The prefix conversion comes first; the lines below then turn Boolean and Time into text
        // and any remaining Number into a one-element Data, so no bare Number is stored.
        if (t != 0) value = convertTo(value, t);
        if (value instanceof Boolean) value = ((Boolean)value) ? "TRUE" : "FALSE";
        else if (value instanceof Time) value = ((Time)value).toString(12);
        else if (value instanceof Number) value = convertTo(value, typeOf(value));
        char type = typeOf(value);
        // In the MAIN scope the value goes to the main header as text; add has no effect there,
        // and a keyword that does not fit is only warned about.
        if (scope.equals("MAIN")) {
            putMain(name, valueString(value), true);
            return;
        }
        // add skips the search, so a second keyword of the same name is appended and find still
        // returns the first.
        int i = add ? -1 : indexOf(ext, name);
        if (i >= 0) {
            Key k = ext.get(i);
            k.value = value;
            k.type = type;
        } else {
            ext.add(new Key(name, value, type));
        }
    }

    /**
     * Stores (or replaces) a keyword in the current scope.
     * @param name the name, optionally with a type prefix such as "D:"
     * @param value the value
     */
    public void put(String name, Object value) {
        store(name, value, false);
    }

    /** Stores a text keyword, replacing an existing one. */
    public void put(String name, String value) {
        store(name, value, false);
    }

    /** Stores all entries of the map (names may carry type prefixes). */
    public void putAll(Map<String,Object> map) {
        for (Map.Entry<String,Object> e : map.entrySet()) store(e.getKey(), e.getValue(), false);
    }

    /** Appends a keyword, even when one of the same name exists. */
    public void add(String name, Object value) {
        store(name, value, true);
    }

    /** Appends a text keyword, even when one of the same name exists. */
    public void add(String name, String value) {
        store(name, value, true);
    }

    /**
     * Finds a keyword in the current scope (extended keywords first, then main keywords when the
     * scope is "" or "ALL").
     * @return the keyword, or null
     */
    public Key find(String name) {
        name = stripType(name);
        if (scope.equals("MAIN")) {
            int i = indexOf(main, name);
            return (i < 0) ? null : main.get(i);
        }
        // Extended keywords are searched first, so an extended keyword hides a main keyword of the
        // same name.
        int i = indexOf(ext, scoped(name));
        if (i >= 0) return ext.get(i);
        // EXT and prefix scopes never fall back to the main keywords.
        if (scope.length() == 0 || scope.equals("ALL")) {
            i = indexOf(main, name);
            if (i >= 0) return main.get(i);
        }
        return null;
    }

    /**
     * Gets a keyword value in the current scope. A type prefix on the name converts the value.
     * @return the value, or null when there is no such keyword
     */
    public Object get(String name) {
        Key k = find(name);
        if (k == null) return null;
        char t = typeOfName(name);
        // The conversion applies to the returned value only; the stored keyword keeps its type.
        return (t != 0) ? convertTo(k.value, t) : k.value;
    }

    /** Gets a keyword as a number, or def when it is missing or not a number. */
    public double getD(String name, double def) {
        Object v = get(name);
        if (v == null) return def;
        double[] x;
        try {
            // A RuntimeException while reading the numbers gives def; for several numbers only the
            // first is used.
            x = numbersOf(v);
        } catch (RuntimeException e) {
            return def;
        }
        return (x.length > 0) ? x[0] : def;
    }

    /** Gets a keyword as a number, or def (which may be null) when it is missing. */
    public Double getD(String name, Double def) {
        // find is asked first so a missing keyword gives def; a keyword holding NaN also gives
        // def.
        if (find(name) == null) return def;
        double d = getD(name, Double.NaN);
        return Double.isNaN(d) ? def : Double.valueOf(d);
    }

    /** Gets a keyword as an integer, or def when it is missing or not a number. */
    public int getL(String name, int def) {
        double d = getD(name, Double.NaN);
        // Rounded half to even; values outside the int range are clamped by the cast.
        return Double.isNaN(d) ? def : (int)Math.rint(d);
    }

    /**
     * Gets the units of a keyword, kept as NAME.UNITS (or NAME.UNIT) either as a units number or
     * as a units name (see {@link DataFile#getUnitsID(String)}).
     * @return the units, or def when none are given
     */
    public int getUnitsFor(String name, int def) {
        name = stripType(name);
        // NAME.UNITS is tried before NAME.UNIT.
        Object u = get(name + ".UNITS");
        if (u == null) u = get(name + ".UNIT");
        if (u == null) return def;
        if (u instanceof Number || (u instanceof Data && ((Data)u).type != 'A')) {
            double[] x = numbersOf(u);
            // A numeric units value is truncated, so 1.9 gives 1.
            return (x.length > 0) ? (int)x[0] : def;
        }
        String s = valueString(u).trim();
        if (StringUtil.isNumber(s)) return (int)Convert.s2d(s);
        int id = DataFile.getUnitsID(s);
        // An id of 0 counts as an unknown name unless the text is "NONE".
        return (id == 0 && !s.equalsIgnoreCase("NONE")) ? def : id;
    }

    /** Deletes a keyword in the current scope; returns true when it was there. */
    public boolean delete(String name) {
        name = stripType(name);
        if (scope.equals("MAIN")) return deleteMain(name);
        int i = indexOf(ext, scoped(name));
        if (i < 0) return false;
        ext.remove(i);
        return true;
    }

    /** Removes all extended keywords (the main header keywords are kept). */
    public void clear() {
        // buf and size still hold the last packed or unpacked bytes until the next pack or unpack.
        ext.clear();
    }

    /** @return the number of extended keywords */
    public int getCount() {
        return ext.size();
    }

    /** Gets an extended keyword regardless of the scope (for the data file itself). */
    Object getExt(String name) {
        int i = indexOf(ext, name);
        return (i < 0) ? null : ext.get(i).value;
    }

    /** Stores (or replaces) an extended keyword regardless of the scope. */
    void putExt(String name, Object value) {
        String s = scope;
        // The scope is cleared so the name is neither prefixed nor sent to the main header;
        // finally puts it back even when store throws.
        scope = "";
        try {
            store(name, value, false);
        } finally {
            scope = s;
        }
    }

    /** Deletes an extended keyword regardless of the scope. */
    boolean deleteExt(String name) {
        int i = indexOf(ext, name);
        if (i < 0) return false;
        ext.remove(i);
        return true;
    }

    /**
     * Copies the keywords of another set into this one, replacing those of the same name. The
     * main keywords named in skip (comma separated) are left out.
     */
    void merge(Keywords other, String skip) {
        // Commas around the list and around each name make only whole names match, e.g. skip "FO"
        // does not leave out FOO.
        String sk = "," + ((skip == null) ? "" : skip.toUpperCase()) + ",";
        for (Key k : other.main) {
            if (sk.indexOf("," + k.name.toUpperCase() + ",") >= 0) continue;
            // No warning here: a main keyword that does not fit is left out.
            putMain(k.name, Convert.o2s(k.value), false);
        }
        for (Key k : other.ext) {
            int i = indexOf(ext, k.name);
            // Copies keep this set from sharing Data buffers with other; a replaced keyword takes
            // the name as spelled in other.
            if (i >= 0) ext.set(i, k.copy());
            else ext.add(k.copy());
        }
    }

    // ======================== listing ========================

    /** Entries of a scope: MAIN, EXT, ALL or a prefix (names then given without the prefix). */
    private List<Key> entries(String sc, boolean recurse) {
        sc = (sc == null) ? "" : sc.trim().toUpperCase();
        List<Key> out = new ArrayList<Key>();
        if (sc.equals("MAIN")) {
            // MAIN, EXT and ALL give the stored Key objects, so changing them changes these
            // keywords; a prefix scope gives new keys sharing only the value.
            out.addAll(main);
        } else if (sc.equals("EXT")) {
            out.addAll(ext);
        } else if (sc.length() == 0 || sc.equals("ALL")) {
            // ALL lists main before extended, the reverse of the search order in find.
            out.addAll(main);
            out.addAll(ext);
        } else {
            String p = sc + ".";
            for (Key k : ext) {
                if (!k.name.toUpperCase().startsWith(p)) continue;
                String rel = k.name.substring(p.length());
                // Without recurse, scope POS gives POS.X but not POS.A.B.
                if (!recurse && rel.indexOf('.') >= 0) continue;
                out.add(new Key(rel, k.value, k.type));
            }
        }
        return out;
    }

    /**
     * Gets the keywords of a scope ("MAIN", "EXT", "ALL" or a keyword prefix). For a prefix,
     * recurse includes the keywords of nested prefixes too. The {@link #TEXT} and {@link #TYPED}
     * flags change the values to text and the names to typed names.
     */
    public List<Key> getAll(String sc, boolean recurse) {
        List<Key> list = entries(sc, recurse);
        // With no flags the list from entries is returned as it is.
        if ((flags & (TEXT|TYPED)) == 0) return list;
        List<Key> out = new ArrayList<Key>(list.size());
        for (Key k : list) {
            // e.g. D:FREQ for a keyword FREQ of type D.
            String n = ((flags & TYPED) != 0) ? k.type + ":" + k.name : k.name;
            Object v = ((flags & TEXT) != 0) ? valueString(k.value) : k.value;
            out.add(new Key(n, v, k.type));
        }
        return out;
    }

    /** @return an iterator over the keywords of the current scope ("" gives the extended ones) */
    public Iterator iterator() {
        // An empty scope walks the extended keywords only, while find with an empty scope also
        // looks at the main ones.
        String sc = scope.length() == 0 ? "EXT" : scope;
        // The list is built now, so keywords added or removed later are not seen.
        return new Iterator(entries(sc, true));
    }

    /**
     * Formats one keyword for listing.
     * @param o the keyword
     * @param sc the scope it was taken from (shown for prefix scopes)
     * @param width width the name is padded to
     * @param max maximum number of value characters shown
     */
    public static String list(Map.Entry o, String sc, int width, int max) {
        String name = String.valueOf(o.getKey());
        if (sc != null && sc.length() > 0 && !sc.equalsIgnoreCase("MAIN") && !sc.equalsIgnoreCase("EXT")
                && !sc.equalsIgnoreCase("ALL")) {
            name = sc.toUpperCase() + "." + name;
        }
        String v = valueString(o.getValue());
        // Long values are cut to max characters in all, e.g. max 10 and 15 characters gives 7
        // characters and "...".
        if (max > 3 && v.length() > max) v = v.substring(0, max-3) + "...";
        StringBuilder sb = new StringBuilder(width + v.length() + 8);
        sb.append(name);
        while (sb.length() < width) sb.append(' ');
        // Only Key entries of a type other than A show their type code.
        if (o instanceof Key && ((Key)o).type != 'A') sb.append(' ').append(((Key)o).type).append(" = ");
        else sb.append("   = ");
        sb.append(v);
        return sb.toString();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // MAIN and EXT are passed so no prefix is put in front of the names.
        for (Key k : main) sb.append(list(k, "MAIN", 24, 512)).append('\n');
        for (Key k : ext) sb.append(list(k, "EXT", 24, 512)).append('\n');
        return sb.toString();
    }

    /**
     * Makes a table of all keywords (main, then extended).
     * @param flat keep dotted names as one key (true) or nest them as tables (false)
     */
    public Table makeTable(boolean flat) {
        Table t = new Table();
        List<Key> all = new ArrayList<Key>(main);
        all.addAll(ext);
        for (Key k : all) {
            // With flat, or a name without dots, the keyword is one entry, e.g. "POS.X" stays a
            // single key.
            if (flat || k.name.indexOf('.') < 0) {
                t.putx(k.name, k.value);
                continue;
            }
            // A part that already holds a value (e.g. POS.X beside POS.X.UNITS) keeps it, and the
            // rest of the name is then stored as one key of the table above.
            String[] parts = k.name.split("\\.");
            Table cur = t;
            int i = 0;
            for (; i < parts.length - 1; i++) {
                Object o = cur.getx(parts[i]);
                if (o == null) {
                    Table sub = new Table();
                    cur.putx(parts[i], sub);
                    o = sub;
                }
                if (!(o instanceof Table)) break;
                cur = (Table)o;
            }
            StringBuilder rest = new StringBuilder(parts[i]);
            for (int j = i + 1; j < parts.length; j++) rest.append('.').append(parts[j]);
            Object old = cur.getx(rest.toString());
            // If POS.X.UNITS came before POS.X, the value of POS.X goes into the X table under
            // VALUE, so the result depends on keyword order.
            if (old instanceof Table && !(k.value instanceof Table)) ((Table)old).putx("VALUE", k.value);
            else cur.putx(rest.toString(), k.value);
        }
        return t;
    }

    // ======================== text files ========================

    /**
     * Loads keywords from a text file of NAME=VALUE lines (names may carry type prefixes).
     * Lines after "[MAIN]" go to the main header, lines after "[EXT]" (the default) to the
     * extended header; lines starting with '!' or '#' are comments.
     */
    public void load(TextFile tf) {
        load(tf, false);
    }

    /** Like {@link #load(TextFile)}, but every keyword goes to the extended header. */
    public void loadExt(TextFile tf) {
        load(tf, true);
    }

    private void load(TextFile tf, boolean extOnly) {
        boolean inMain = false;
        String line;
        while ((line = tf.read()) != null) {
            line = line.trim();
            // Blank lines and lines starting with ! or # are skipped; section names are matched
            // without regard to case.
            if (line.length() == 0 || line.startsWith("!") || line.startsWith("#")) continue;
            if (line.equalsIgnoreCase("[MAIN]")) { inMain = true; continue; }
            if (line.equalsIgnoreCase("[EXT]")) { inMain = false; continue; }
            int j = line.indexOf('=');
            // A line with no '=' or with an empty name is ignored.
            if (j <= 0) continue;
            String name = line.substring(0, j).trim();
            String value = line.substring(j+1).trim();
            // Quotes are removed only when they enclose the whole value, which keeps leading and
            // trailing spaces that trim would drop.
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length()-1);
            }
            if (inMain && !extOnly) putMain(name, value, true);
            else {
                String s = scope;
                // Names in the file are full extended names, so the current scope must not be
                // applied; it is restored afterwards.
                scope = "";
                store(name, value, false);
                scope = s;
            }
        }
    }

    /** Writes all keywords to a text file in the form read by {@link #load(TextFile)}. */
    public void dump(TextFile tf) {
        tf.writeln("[MAIN]");
        for (Key k : main) tf.writeln(k.name + "=" + valueString(k.value));
        tf.writeln("[EXT]");
        for (Key k : ext) {
            String v = valueString(k.value);
            // Text with leading or trailing spaces is quoted since load trims values.
            if (k.type == 'A' && !v.equals(v.trim())) v = "\"" + v + "\"";
            // Writing the type prefix lets load restore the type of each value.
            tf.writeln(k.type + ":" + k.name + "=" + v);
        }
    }

    // ======================== binary extended header ========================

    private static ByteOrder order(byte rep) {
        // 'I' gives big endian, every other code little endian.
        return (rep == 'I') ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }

    /** Value bytes of a keyword in the given representation. */
    private static byte[] valueBytes(Key k, byte rep) {
        // Text and table values, and any value not held in Data, are written as their text.
        if (k.type == 'A' || k.type == 'T' || !(k.value instanceof Data)) {
            return valueString(k.value).getBytes(StandardCharsets.ISO_8859_1);
        }
        Data d = (Data)k.value;
        int n = d.getSize() * d.getAPE() * d.getSPA();
        // Data.getBPS gives the bytes per element, so the buffer holds exactly n elements.
        ByteBuffer bb = ByteBuffer.allocate(n * Data.getBPS(d.type)).order(order(rep));
        for (int i = 0; i < n; i++) {
            Number x = d.getNumber(i);
            switch (d.type) {
                case 'D': bb.putDouble(x.doubleValue()); break;
                case 'F': bb.putFloat(x.floatValue()); break;
                case 'X': bb.putLong(x.longValue()); break;
                case 'L': bb.putInt(x.intValue()); break;
                case 'I': bb.putShort(x.shortValue()); break;
                default:  bb.put(x.byteValue()); break;
            }
        }
        return bb.array();
    }

    /**
     * Packs the extended keywords into {@link #buf} and {@link #size}.
     * @param rep the representation of the numbers ('I' big endian, 'E' little endian)
     * @return the number of bytes packed
     */
    public int pack(byte rep) {
        int total = 0;
        List<byte[]> vals = new ArrayList<byte[]>(ext.size());
        for (Key k : ext) {
            byte[] v = valueBytes(k, rep);
            vals.add(v);
            // The name length is kept in one byte, so at most 255 name bytes are written;
            // ISO-8859-1 makes length() equal the byte count used below.
            int nl = Math.min(255, k.name.length());
            // Each record is rounded up to 8 bytes, e.g. one double and name FREQ: 8+8+4 = 20
            // gives 24; this sum must equal lkey below or the buffer is too small.
            total += (8 + v.length + nl + 7) & ~7;
        }
        ByteBuffer bb = ByteBuffer.allocate(total).order(order(rep));
        for (int i = 0; i < ext.size(); i++) {
            Key k = ext.get(i);
            byte[] v = vals.get(i);
            byte[] nb = k.name.getBytes(StandardCharsets.ISO_8859_1);
            int nl = Math.min(255, nb.length);
            int lkey = (8 + v.length + nl + 7) & ~7;
            int start = bb.position();
            bb.putInt(lkey);
            // lext counts header, name and padding, 24 - 8 = 16 in the example above; it is at
            // most 8+255+7, so it fits in 2 bytes.
            bb.putShort((short)(lkey - v.length));
            bb.put((byte)nl);
            bb.put((byte)(k.type == 'T' ? 'T' : k.type));
            bb.put(v);
            bb.put(nb, 0, nl);
            // Skips the padding, which ByteBuffer.allocate has already filled with zeros.
            bb.position(start + lkey);
        }
        buf = bb.array();
        size = total;
        return size;
    }

    /**
     * Replaces the extended keywords with those packed in b[off..off+len).
     * @param rep the representation of the numbers
     */
    public void unpack(byte[] b, int off, int len, byte rep) {
        ext.clear();
        // Clamped to the bytes present in b; a negative length becomes 0.
        len = Math.max(0, Math.min(len, b.length - off));
        // A wrapped buffer keeps positions relative to the whole array, so positions here are
        // indices into b and end is off + len.
        ByteBuffer bb = ByteBuffer.wrap(b, off, len).order(order(rep));
        int end = off + len;
        // A record needs its 8 header bytes before they can be read.
        while (bb.position() + 8 <= end) {
            int start = bb.position();
            int lkey = bb.getInt();
            int lext = bb.getShort() & 0xFFFF;
            int ltag = bb.get() & 0xFF;
            char type = (char)bb.get();
            // Stops at the first record whose lengths do not fit inside itself or the block;
            // records read so far are kept.
            if (lkey < 8 || start + lkey > end || lext < 8 || lext > lkey) break;
            int lval = lkey - lext;
            int vpos = start + 8;
            // The name lies after the value, in at most lext - 8 bytes; trim drops the zero
            // padding.
            String name = new String(b, vpos + lval, Math.min(ltag, lkey - 8 - lval), StandardCharsets.ISO_8859_1).trim();
            Object value;
            int bps = Data.getBPS((byte)type);
            if ("DFXLIB".indexOf(type) >= 0 && bps > 0) {
                // Bytes beyond a whole number of elements are ignored.
                int n = lval / bps;
                Data d = new Data("S" + type, n);
                ByteBuffer vb = ByteBuffer.wrap(b, vpos, lval).order(order(rep));
                for (int i = 0; i < n; i++) {
                    switch (type) {
                        case 'D': d.setNumber(i, vb.getDouble()); break;
                        case 'F': d.setNumber(i, vb.getFloat()); break;
                        case 'X': d.setNumber(i, vb.getLong()); break;
                        case 'L': d.setNumber(i, vb.getInt()); break;
                        case 'I': d.setNumber(i, vb.getShort()); break;
                        default:  d.setNumber(i, vb.get()); break;
                    }
                }
                value = d;
            } else {
                value = new String(b, vpos, lval, StandardCharsets.ISO_8859_1);
                // Any type other than a numeric one or T is kept as text of type A.
                if (type != 'T') type = 'A';
            }
            ext.add(new Key(name, value, type));
            bb.position(start + lkey);
        }
        // buf becomes a copy of the block just read, exactly len bytes long.
        buf = new byte[len];
        System.arraycopy(b, off, buf, 0, len);
        size = len;
    }
}
