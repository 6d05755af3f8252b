package nxm.sys.lib;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

import nxm.sys.inc.Filter;
import nxm.sys.inc.Keyable;
import nxm.sys.inc.Tablizable;

/**
 * An ordered table of named values, the common container for results, registries, pipes,
 * qualifiers and the like.
 * <p>
 * Keys are case-insensitive (kept in upper case) unless the CaseSensitive flag is set. A key
 * "A.B" reaches key B of the table (or, through {@link KeyObject}, of the object) stored under A;
 * when no such inner table exists the dotted key is an ordinary key, unless the AddRoot flag asks
 * for the inner table to be created.
 * <p>
 * A table may be chained to a previous table ({@link #setPrevious}); {@link #getRoot} is the last
 * table of that chain. A value that is itself one of the previous tables is a link: reads and
 * writes of that key go to the linked table, which is how GLOBAL names are shared.
 * <p>
 * The flags are a bit mask, named in {@link #flagsList} in bit order:
 * <ul>
 * <li>1 AutoReadPrev - a key not found here is looked up in the previous table (the default)
 * <li>2 AutoWritePrev - a put of a key that is not here but is found in the previous table goes there
 * <li>4 Add - new keys may still be added to a ReadOnly table
 * <li>8 ReadOnly - puts, removes and clears fail unless the call passes Force
 * <li>16 Force - per call: overrides ReadOnly
 * <li>32 AddRoot - a put of "A.B" creates the missing inner table A
 * <li>64 CaseSensitive - keys keep their case
 * <li>128 ExceptionOnNull - reading a missing key throws a MidasException
 * <li>256 DisableEscapeSequences - quoted strings of the text form use no backslash escapes
 * <li>512 OnlyDotIntoSubTables - dotted keys reach inner tables only, not other objects
 * <li>1024 CheckMalformed - parsing the text form throws on malformed text
 * </ul>
 * The mode chooses the key order: 1 Hashed (hash order), 2 Ordered (insertion order, the
 * default), 3 Sorted (key order).
 */
public class Table extends AbstractMap<String,Object> implements Keyable, Tablizable, Serializable {
  private static final long serialVersionUID = 2011040100291L;

  /** The flag names in bit order, for {@link #setFlags(String)} and {@link #getFlags()}. */
  public static final String flagsList = "AutoReadPrev,AutoWritePrev,Add,ReadOnly,Force,AddRoot,"
      + "CaseSensitive,ExceptionOnNull,DisableEscapeSequences,OnlyDotIntoSubTables,CheckMalformed";
  /** The mode names, numbered from 1. */
  public static final String modeList = "Hashed,Ordered,Sorted";

  /**
   * Each constant is 1 shifted left by its zero-based position in flagsList; keep the two in step.
   */
  public static final int AUTO_READ_PREV = 0x1;
  public static final int AUTO_WRITE_PREV = 0x2;
  public static final int ADD = 0x4;
  public static final int READ_ONLY = 0x8;
  public static final int FORCE = 0x10;
  public static final int ADD_ROOT = 0x20;
  public static final int CASE_SENSITIVE = 0x40;
  public static final int EXCEPTION_ON_NULL = 0x80;
  public static final int DISABLE_ESCAPES = 0x100;
  public static final int ONLY_DOT_INTO_SUBTABLES = 0x200;
  public static final int CHECK_MALFORMED = 0x400;

  /**
   * Modes are numbered by their position in modeList, counting from 1.
   */
  public static final int HASHED = 1;
  public static final int ORDERED = 2;
  public static final int SORTED = 3;

  /**
   * These defaults are shared by all tables and only apply to tables created after they change.
   */
  private static int defaultFlags = AUTO_READ_PREV;
  private static int defaultMode = ORDERED;

  private Map<String,Object> map;
  private int flags;
  private int mode;
  private Table previous;
  /**
   * Transient: a deserialized table has no listeners.
   */
  private transient List<Listener> listeners;

  /** Creates an empty table with the default mode and flags. */
  public Table() {
    this(0, defaultFlags);
  }

  /**
   * Creates an empty table.
   * @param mode  1 Hashed, 2 Ordered, 3 Sorted, 0 for the default mode
   * @param flags the flag bit mask
   */
  public Table(int mode, int flags) {
    // 0 and any other value out of range give the default mode.
    this.mode = (mode < HASHED || mode > SORTED) ? defaultMode : mode;
    this.flags = flags;
    this.map = newMap(this.mode, null);
  }

  /**
   * Creates a table from its text form, e.g. <code>{A=1,B="x, y",C={D=2}}</code>; the outer
   * braces may be left out.
   */
  public Table(String text) {
    this();
    parse(text);
  }

  /**
   * Creates a table from a table file: one KEY=VALUE entry a line, an inner table may span
   * lines from <code>KEY={</code> to <code>}</code>. Comments are removed as by
   * {@link TextFile#readProper()}.
   */
  public Table(TextFile file) {
    this(file, defaultFlags);
  }

  /** Creates a table from a table file (see {@link #Table(TextFile)}) with the given flags. */
  public Table(TextFile file, int flags) {
    // ReadOnly is left out while the file is parsed so that the puts can succeed. The real flags
    // are set once parsing is done.
    this(0, flags & ~READ_ONLY);
    if (!file.open(BaseFile.INPUT)) throw new MidasException("Unable to open table file " + file.getURL());
    StringBuilder text = new StringBuilder();
    try {
      // Each line ends with ',', so lines become separate entries and "KEY={" with the lines after
      // it joins into one braced value.
      for (String line; (line = file.readProper()) != null; ) text.append(line).append(',');
    }
    finally {
      // The file is closed even when reading throws.
      file.close();
    }
    parse(text.toString());
    this.flags = flags;
  }

  private static Map<String,Object> newMap(int mode, Map<String,Object> from) {
    // Sorted order is by stored key, which is upper case unless CaseSensitive.
    Map<String,Object> m = (mode == HASHED) ? new HashMap<String,Object>()
        : (mode == SORTED) ? new TreeMap<String,Object>() : new LinkedHashMap<String,Object>();
    // putAll puts the copied entries into the order of the new map.
    if (from != null) m.putAll(from);
    return m;
  }

  private String norm(String key) {
    // Keys are upper-cased when stored. Turning CaseSensitive on later does not rewrite them, so a
    // stored "ABC" is then not found as "abc".
    return (flags & CASE_SENSITIVE) != 0 ? key : key.toUpperCase();
  }

  /** True if t is one of the tables behind this one, so a value t is a link to it. */
  private boolean isLink(Object t) {
    // Only a table in this table's previous chain is a link. Any other Table value is an ordinary
    // inner table.
    if (!(t instanceof Table)) return false;
    for (Table p = previous; p != null; p = p.previous)
      if (p == t) return true;
    return false;
  }

  private synchronized boolean hasOwn(String key) {
    return map.containsKey(norm(key));
  }

  /** Index of the first dot of a dotted key, or -1 when the key has no inner part. */
  private static int dot(String key) {
    int i = key.indexOf('.');
    // A dot first or last does not count, so ".A" and "A." are plain keys.
    return (i > 0 && i < key.length() - 1) ? i : -1;
  }

  /** The value of a key as {@link #getx(String)} gives it, or null where getx finds none. */
  private Object getxOrNull(String key) {
    try {
      // getx throws on a missing key under ExceptionOnNull; null lets the callers test for absence
      // instead.
      return getx(key);
    }
    catch (MidasException e) {
      return null;
    }
  }

  //---------------------------------------------------------------- raw access

  /**
   * Gets the value of a key without dotted key handling. Links are followed and, with
   * AutoReadPrev, a key not found here is read from the previous table.
   */
  public synchronized Object getx(String key) {
    if (key == null) return null;
    String k = norm(key);
    Object v = map.get(k);
    // Only an absent key falls back to the previous table; a key stored with a null value does
    // not. A value that is a link is read from the linked table.
    if (v == null && !map.containsKey(k)) {
      // The raw key is handed on, so the previous table normalizes it with its own flags.
      if ((flags & AUTO_READ_PREV) != 0 && previous != null) v = previous.getx(key);
    }
    else if (isLink(v)) v = ((Table) v).getx(key);
    // This also throws for a key that is present with a null value.
    if (v == null && (flags & EXCEPTION_ON_NULL) != 0) throw new MidasException("Key " + key + " not found in table");
    // Listeners get the normalized key; the first one that returns true stops the rest.
    if (listeners != null) for (Listener l : listeners) if (l.getAction(k, v)) break;
    return v;
  }

  /** Puts a value without dotted key handling (see {@link #putx(String, Object, int)}). */
  public Object putx(String key, Object value) {
    return putx(key, value, 0);
  }

  /**
   * Puts a value without dotted key handling. A linked key is written to its table and, with
   * AutoWritePrev, a key that is only found in the previous table is written there. The table
   * itself is not stored in itself (a GLOBAL link of the root table to itself).
   * @param flags per call flags: Force (16) overrides ReadOnly
   * @return the value stored
   */
  public synchronized Object putx(String key, Object value, int flags) {
    // Storing the table in itself would make it contain itself.
    if (value == this) return value;
    String k = norm(key);
    Object old = map.get(k);
    // A linked key is written through before any ReadOnly check here, so the linked table's own
    // flags decide.
    if (isLink(old)) return ((Table) old).putx(key, value, flags);
    // A key stored with a null value still counts as existing.
    boolean exists = old != null || map.containsKey(k);
    // Goes to the previous table only when the key is not here. The previous table's containsKey
    // also searches its own chain and dotted keys.
    if (!exists && (this.flags & AUTO_WRITE_PREV) != 0 && previous != null && previous.containsKey(key))
      return previous.putx(key, value, flags);
    checkWritable(key, exists, flags);
    map.put(k, value);
    if (listeners != null) for (Listener l : listeners) if (l.putAction(k, value)) break;
    return value;
  }

  private void checkWritable(String key, boolean exists, int callFlags) {
    // Without Force, a ReadOnly table never lets an existing key change. A new key is allowed only
    // when the table has Add.
    if ((flags & READ_ONLY) != 0 && (callFlags & FORCE) == 0 && (exists || (flags & ADD) == 0))
      throw new MidasException("Table is read-only, can not change key " + key);
  }

  //---------------------------------------------------------------- Map and Keyable

  /** Gets a value; a dotted key reaches into inner tables and objects. */
  public Object get(String key) {
    if (key == null) return null;
    int i = dot(key);
    // A key stored with a dot in it wins over the dotted path: a literal "A.B" is read directly.
    if (i > 0 && !hasOwn(key)) {
      // Only the first part is resolved here and the rest recurses, so "A.B.C" finds A and then
      // "B.C" inside it.
      Object inner = getx(key.substring(0, i));
      String rest = key.substring(i + 1);
      if (inner instanceof Table) return ((Table) inner).get(rest);
      // Objects other than tables are reached through KeyObject unless OnlyDotIntoSubTables is
      // set.
      if (inner != null && (flags & ONLY_DOT_INTO_SUBTABLES) == 0) return KeyObject.getKey(inner, rest);
    }
    // Also reached when the inner part is missing or cannot be entered; the dotted key is then
    // read as a plain key.
    return getx(key);
  }

  @Override
  public Object get(Object key) {
    return (key == null) ? null : get(key.toString());
  }

  /** Gets a value, or def when the key is missing. */
  public Object get(String key, Object def) {
    Object v = get(key);
    return (v == null) ? def : v;
  }

  @Override
  public Object put(String key, Object value) {
    return put(key, value, 0, null);
  }

  /** Puts a value with per call flags (see {@link #put(String, Object, int, Object)}). */
  public Object put(String key, Object value, int flags) {
    return put(key, value, flags, null);
  }

  /** Puts a value; userdata is the reference used when a dotted key reaches an object. */
  public Object put(String key, Object value, Object userdata) {
    return put(key, value, 0, userdata);
  }

  /**
   * Puts a value. A dotted key "A.B" puts B into the inner table A, or sets B on the object A;
   * a missing A is created when AddRoot is in the table or call flags, otherwise the dotted key
   * is stored as it is.
   * @param flags    per call flags: Force (16), AddRoot (32)
   * @param userdata reference handed to {@link KeyObject#setKey} for objects
   * @return the value stored
   */
  public Object put(String key, Object value, int flags, Object userdata) {
    // A null or empty key is ignored and gives null.
    if (key == null || key.length() == 0) return null;
    int i = dot(key);
    if (i > 0 && !hasOwn(key)) {
      String root = key.substring(0, i);
      String rest = key.substring(i + 1);
      // getxOrNull means a missing first part does not throw under ExceptionOnNull.
      Object inner = getxOrNull(root);
      if (inner instanceof Table) return ((Table) inner).put(rest, value, flags, userdata);
      if (inner != null && (this.flags & ONLY_DOT_INTO_SUBTABLES) == 0) return KeyObject.setKey(inner, rest, value, userdata);
      // AddRoot may come from the table flags or from this call's flags.
      if (inner == null && ((this.flags | flags) & ADD_ROOT) != 0) {
        // The created table uses the default mode and flags, not this table's.
        Table t = new Table();
        putx(root, t, flags);
        // The call flags are passed on, so each missing level of "A.B.C" is created in turn.
        return t.put(rest, value, flags, userdata);
      }
    }
    // Without an inner table and without AddRoot, a dotted key is stored as a literal key.
    return putx(key, value, flags);
  }

  /** Keyable access, the same as {@link #get(String)}. */
  public Object getKey(String key) {
    return get(key);
  }

  /** Keyable access, the same as {@link #put(String, Object)}. */
  public Object setKey(String key, Object value) {
    return put(key, value);
  }

  /** A table is its own table form. */
  public Table toTable() {
    return this;
  }

  @Override
  public boolean containsKey(Object key) {
    if (key == null) return false;
    String s = key.toString();
    if (hasOwn(s)) return true;
    int i = dot(s);
    if (i > 0) {
      Object inner = getxOrNull(s.substring(0, i));
      // Unlike get, only inner Tables are searched here, never other objects.
      if (inner instanceof Table) return ((Table) inner).containsKey(s.substring(i + 1));
    }
    return (flags & AUTO_READ_PREV) != 0 && previous != null && previous.containsKey(s);
  }

  @Override
  public synchronized boolean containsValue(Object value) {
    // Only this table's own values are checked; links and previous tables are not searched.
    return map.containsValue(value);
  }

  @Override
  public Object remove(Object key) {
    return (key == null) ? null : remove(key.toString(), 0);
  }

  public Object remove(String key) {
    return remove(key, 0);
  }

  /**
   * Removes a key (a dotted key from its inner table, a linked key from its table).
   * @param flags per call flags: Force (16) overrides ReadOnly
   * @return the value removed
   */
  public Object remove(String key, int flags) {
    if (key == null) return null;
    String k = norm(key);
    int i = dot(key);
    synchronized (this) {
      // An own key or an undotted key is handled here. A dotted key that is not stored here goes
      // to its inner table below.
      if (map.containsKey(k) || i < 0) {
        Object old = map.get(k);
        // A linked key is removed from its table, and the link itself stays here.
        if (isLink(old)) return ((Table) old).remove(key, flags);
        // An absent key gives null without any ReadOnly check.
        if (!map.containsKey(k)) return null;
        // Passing true as exists means Add never allows a remove from a ReadOnly table.
        checkWritable(key, true, flags);
        return map.remove(k);
      }
    }
    // This runs after this table's lock is released, so the lock is not held while the inner table
    // is locked. Under ExceptionOnNull a missing first part throws here.
    Object inner = getx(key.substring(0, i));
    return (inner instanceof Table) ? ((Table) inner).remove(key.substring(i + 1), flags) : null;
  }

  @Override
  public void clear() {
    clear(0);
  }

  /** Removes all keys; flags Force (16) overrides ReadOnly. */
  public synchronized void clear(int flags) {
    // An empty table may be cleared even when it is ReadOnly.
    if (!map.isEmpty()) checkWritable("*", true, flags);
    map.clear();
  }

  @Override
  public synchronized int size() {
    return map.size();
  }

  /** The number of keys in this table. */
  public int getSize() {
    return size();
  }

  @Override
  public synchronized boolean isEmpty() {
    return map.isEmpty();
  }

  /** A snapshot of the keys, so the table may change while it is walked. */
  @Override
  public synchronized Set<String> keySet() {
    // A copy: changes made through the returned set do not reach the table.
    return new LinkedHashSet<String>(map.keySet());
  }

  /** A snapshot of the values, so the table may change while it is walked. */
  @Override
  public synchronized Collection<Object> values() {
    return new ArrayList<Object>(map.values());
  }

  /** A snapshot of the entries, so the table may change while it is walked. */
  @Override
  public synchronized Set<Map.Entry<String,Object>> entrySet() {
    final List<Map.Entry<String,Object>> list = new ArrayList<Map.Entry<String,Object>>(map.size());
    // The entries are copies, so setValue on one does not write to the table.
    for (Map.Entry<String,Object> e : map.entrySet())
      list.add(new AbstractMap.SimpleEntry<String,Object>(e.getKey(), e.getValue()));
    return new AbstractSet<Map.Entry<String,Object>>() {
      public java.util.Iterator<Map.Entry<String,Object>> iterator() { return list.iterator(); }
      public int size() { return list.size(); }
    };
  }

  /** The keys, as a Hashtable gives them. */
  public Enumeration<String> keys() {
    return Collections.enumeration(keySet());
  }

  /** The keys of this table in table order. */
  public synchronized String[] getKeys() {
    // The keys come back in stored form, upper case unless CaseSensitive.
    return map.keySet().toArray(new String[map.size()]);
  }

  /** The keys whose values the filter accepts. */
  public synchronized String[] getKeys(Filter filter) {
    List<String> keys = new ArrayList<String>();
    // The filter sees each value, not its key.
    for (Map.Entry<String,Object> e : map.entrySet())
      if (filter.accept(e.getValue())) keys.add(e.getKey());
    return keys.toArray(new String[keys.size()]);
  }

  /** The keys as a comma separated list. */
  public String getKeyList() {
    return String.join(",", getKeys());
  }

  /** The keys whose values the filter accepts, as a comma separated list. */
  public String getKeyList(Filter filter) {
    return String.join(",", getKeys(filter));
  }

  /** A walk over a snapshot of the keys and values. */
  public Iterator iterator() {
    return new Iterator();
  }

  /** Identity, as tables may hold each other. */
  @Override
  public boolean equals(Object o) {
    // Identity and not contents, because comparing the contents of tables that hold each other
    // could recurse without end. hashCode matches this.
    return this == o;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(this);
  }

  //---------------------------------------------------------------- typed getters

  public String getS(String key) {
    return getS(key, null);
  }

  public String getS(String key, String def) {
    Object v = get(key);
    if (v == null) return def;
    // All typed getters go through get, so dotted keys, links and previous tables apply.
    return (v instanceof String) ? (String) v : Convert.o2s(v);
  }

  /** The same as {@link #getS(String)}. */
  public String getString(String key) {
    return getS(key);
  }

  /** Gets a value as a Data (a missing key gives null). */
  public Data getData(String key) {
    Object v = get(key);
    // A Data value is returned as it is; any other value is wrapped.
    if (v == null || v instanceof Data) return (Data) v;
    return new Data(v);
  }

  public Object getO(String key) {
    return get(key);
  }

  public double getD(String key) {
    return getD(key, 0.0);
  }

  public double getD(String key, double def) {
    Object v = get(key);
    return (v == null) ? def : Convert.o2d(v);
  }

  public float getF(String key) {
    return getF(key, 0.0F);
  }

  public float getF(String key, float def) {
    Object v = get(key);
    return (v == null) ? def : (float) Convert.o2d(v);
  }

  public int getL(String key) {
    return getL(key, 0);
  }

  public int getL(String key, int def) {
    Object v = get(key);
    return (v == null) ? def : Convert.o2l(v);
  }

  public short getI(String key) {
    Object v = get(key);
    // The cast keeps the low 16 bits, so 70000 gives 4464.
    return (v == null) ? 0 : (short) Convert.o2l(v);
  }

  public byte getB(String key) {
    Object v = get(key);
    // The cast keeps the low 8 bits, so 200 gives -56.
    return (v == null) ? 0 : (byte) Convert.o2l(v);
  }

  public long getX(String key) {
    Object v = get(key);
    return (v == null) ? 0L : Convert.o2x(v);
  }

  public boolean getState(String key) {
    return getState(key, false);
  }

  public boolean getState(String key, boolean def) {
    Object v = get(key);
    return (v == null) ? def : Convert.o2z(v);
  }

  /** Gets an inner table; a value in the table text form is parsed. */
  public Table getTable(String key) {
    return getTable(key, false);
  }

  /**
   * Gets an inner table. A Table value is returned as it is and a string in the table text form
   * is parsed; any other value gives an error, or null when quiet is set.
   */
  public Table getTable(String key, boolean quiet) {
    Object v = get(key);
    if (v == null || v instanceof Table) return (Table) v;
    // The string is parsed anew on every call. The new table is not stored, so changes to it do
    // not reach this table.
    if (v instanceof String && ((String) v).trim().startsWith("{")) return new Table((String) v);
    if (quiet) return null;
    throw new MidasException("Value of " + key + " is not a table: " + v);
  }

  //---------------------------------------------------------------- flags, mode and chain

  public void setFlags(int flags) {
    this.flags = flags;
  }

  /** Sets the flags from names in {@link #flagsList}, e.g. "ReadOnly|Add" or "+Force|-Add". */
  public void setFlags(String spec) {
    // The spec is applied to the current flags, so "+Force" or "-Add" change only those bits.
    this.flags = Parser.mask(flagsList, spec, flags);
  }

  /** The flags as a '|' separated list of names. */
  public String getFlags() {
    return Parser.mask2s(flagsList, flags);
  }

  public static void setDefaultFlags(String spec) {
    defaultFlags = Parser.mask(flagsList, spec, defaultFlags);
  }

  public static String getDefaultFlags() {
    return Parser.mask2s(flagsList, defaultFlags);
  }

  public static int getDefaultFlagsInt() {
    return defaultFlags;
  }

  private static int findMode(String name) {
    int m = Parser.find(modeList, name, 0, 0, Parser.E_NONE);
    if (m < HASHED || m > SORTED) throw new MidasException("Unknown table mode " + name + ", use one of " + modeList);
    return m;
  }

  /** Sets the key order by name (Hashed, Ordered or Sorted); the keys are reordered. */
  public synchronized void setMode(String name) {
    mode = findMode(name);
    // The map is rebuilt in the new order. Keys keep their stored form.
    map = newMap(mode, map);
  }

  public String getModeName() {
    return Parser.get(modeList, mode);
  }

  /** Sets the mode of tables created from now on. */
  public static void setDefaultMode(String name) {
    defaultMode = findMode(name);
  }

  public static String getDefaultModeName() {
    return Parser.get(modeList, defaultMode);
  }

  /** The table behind this one, or null. */
  public Table getPrevious() {
    return previous;
  }

  public void setPrevious(Table previous) {
    this.previous = previous;
  }

  /** The last table of the previous chain, this table if it has none. */
  public Table getRoot() {
    Table t = this;
    while (t.previous != null) t = t.previous;
    return t;
  }

  /** Adds a listener told of every put and get of a key. */
  public synchronized void addListener(Listener listener) {
    // The list is created on first use.
    if (listeners == null) listeners = new ArrayList<Listener>();
    listeners.add(listener);
  }

  //---------------------------------------------------------------- whole table operations

  /** Puts the value unless the key is present; returns true if it was put. */
  public synchronized boolean addIfNotPresent(String key, Object value) {
    // containsKey also searches previous tables under AutoReadPrev, so a key found there is not
    // added here.
    if (containsKey(key)) return false;
    put(key, value);
    return true;
  }

  /** Puts each entry whose key is not present; returns true if any was put. */
  public synchronized boolean addIfNotPresent(Map<String,Object> values) {
    boolean added = false;
    for (Map.Entry<String,Object> e : values.entrySet())
      added |= addIfNotPresent(e.getKey(), e.getValue());
    return added;
  }

  /** A copy with the same mode, flags and previous table; inner tables are copied too. */
  public synchronized Table copy() {
    Table t = new Table(mode, flags);
    // The previous table is shared and not copied.
    t.previous = previous;
    for (Map.Entry<String,Object> e : map.entrySet()) {
      Object v = e.getValue();
      // Inner tables are copied deeply, links and all other values are shared. The copy writes
      // straight to the map, bypassing ReadOnly and listeners.
      t.map.put(e.getKey(), (v instanceof Table && !isLink(v)) ? ((Table) v).copy() : v);
    }
    return t;
  }

  /**
   * Puts every entry of the other table into this one (through put, so listeners are told). Where
   * both hold a table under the same key, a copy of this one's table is merged with the other's.
   */
  public void merge(Table other) {
    for (Map.Entry<String,Object> e : other.entrySet()) {
      Object mine = get(e.getKey());
      Object v = e.getValue();
      if (mine instanceof Table && v instanceof Table) {
        // The merge goes into a copy, so the inner table that was stored here, and anyone sharing
        // it, stays unchanged.
        Table t = ((Table) mine).copy();
        t.merge((Table) v);
        v = t;
      }
      // Goes through put, so dotted keys apply and a ReadOnly table throws.
      put(e.getKey(), v);
    }
  }

  /**
   * Merges two tables into a new one. Keys of both keep their first table order; where both hold
   * a table under a key the two are merged, otherwise the value of the second table wins when
   * rightWins is set and that of the first table when not. A null table counts as empty.
   */
  public static Table merge(Table first, Table second, boolean rightWins) {
    // The first table is copied, so neither input is changed.
    Table out = (first == null) ? new Table() : first.copy();
    if (second == null) return out;
    for (Map.Entry<String,Object> e : second.entrySet()) {
      String key = e.getKey();
      Object mine = out.get(key);
      Object v = e.getValue();
      // A new key takes a copy of an inner table, so later changes to out do not reach second.
      // When both values are tables they merge. Otherwise first's value stays unless rightWins.
      if (mine == null && !out.containsKey(key)) out.put(key, (v instanceof Table) ? ((Table) v).copy() : v);
      else if (mine instanceof Table && v instanceof Table) out.put(key, merge((Table) mine, (Table) v, rightWins));
      else if (rightWins) out.put(key, v);
    }
    return out;
  }

  /** Reorders the entries by key, in reverse order if asked. */
  public synchronized void sortByKey(boolean reverse) {
    List<String> keys = new ArrayList<String>(map.keySet());
    // Natural String order is case-sensitive, but keys are already upper case unless
    // CaseSensitive.
    Collections.sort(keys);
    if (reverse) Collections.reverse(keys);
    // A Sorted table becomes Ordered, because a TreeMap would put its own order back and undo the
    // reversal.
    Map<String,Object> sorted = newMap(mode == SORTED ? ORDERED : mode, null);
    for (String k : keys) sorted.put(k, map.get(k));
    if (mode == SORTED) mode = ORDERED;
    map = sorted;
  }

  /** Prints one "KEY = value" line per entry. */
  public synchronized void dump(PrintStream out) {
    for (Map.Entry<String,Object> e : map.entrySet())
      out.println(e.getKey() + " = " + e.getValue());
  }

  //---------------------------------------------------------------- text forms

  /** The text form, e.g. <code>{A=1,B="x, y",C={D=2}}</code>. */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // busy holds the tables on the current path, so a table that contains itself prints "{...}"
    // and does not recurse forever.
    append(sb, (flags & DISABLE_ESCAPES) == 0, new IdentityHashMap<Table,Boolean>());
    return sb.toString();
  }

  /** The text form with backslash escapes in quoted strings, whatever the flags. */
  public String getEscapedString() {
    StringBuilder sb = new StringBuilder();
    append(sb, true, new IdentityHashMap<Table,Boolean>());
    return sb.toString();
  }

  private synchronized void append(StringBuilder sb, boolean escape, Map<Table,Boolean> busy) {
    // A table met again inside itself is cut short here.
    if (busy.put(this, Boolean.TRUE) != null) {
      sb.append("{...}");
      return;
    }
    sb.append('{');
    boolean first = true;
    for (Map.Entry<String,Object> e : map.entrySet()) {
      if (!first) sb.append(',');
      first = false;
      sb.append(e.getKey()).append('=');
      Object v = e.getValue();
      // A null value prints nothing after the '=', giving "K=".
      if (v instanceof Table) ((Table) v).append(sb, escape, busy);
      else if (v != null) sb.append(quote((v instanceof String) ? (String) v : Convert.o2s(v), escape));
    }
    sb.append('}');
    // Removing the table on the way out means a table that appears twice side by side, and not
    // inside itself, is printed in full both times.
    busy.remove(this);
  }

  /** Quotes a value that would not read back as it is, also from a file where '!' starts a comment. */
  private static String quote(String s, boolean escape) {
    // Empty text and text with no leading or trailing white space that does not start with '{' may
    // stay unquoted; the reader trims unquoted values and would read '{' as a table.
    boolean plain = s.length() == 0 || (s.trim().length() == s.length() && s.charAt(0) != '{');
    int depth = 0;
    for (int i = 0; plain && i < s.length(); i++) {
      char c = s.charAt(i);
      // Any of these characters forces quotes, for example "x, y".
      plain = ",{}=\"!\n\r\t".indexOf(c) < 0;
      if (c == '(' || c == '[') depth++;
      else if ((c == ')' || c == ']') && depth > 0) depth--;
    }
    // An unclosed '(' or '[' forces quotes, because the reader would otherwise take the ',' and
    // '}' after it as part of the value.
    if (depth > 0) plain = false;
    if (plain) return s;
    StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Without escapes, quotes and backslashes inside are written raw.
      if (!escape) sb.append(c);
      else if (c == '"' || c == '\\') sb.append('\\').append(c);
      else if (c == '\n') sb.append("\\n");
      else if (c == '\r') sb.append("\\r");
      else if (c == '\t') sb.append("\\t");
      else sb.append(c);
    }
    return sb.append('"').toString();
  }

  private void parse(String text) {
    // The escape and strict settings are read from the flags at the time of parsing.
    new Reader(text, (flags & DISABLE_ESCAPES) == 0, (flags & CHECK_MALFORMED) != 0).readEntries(this, false);
  }

  /** Reads the table text form. */
  private static final class Reader {
    private final String s;
    private final boolean escapes;
    private final boolean strict;
    private int i;

    Reader(String s, boolean escapes, boolean strict) {
      this.s = s;
      this.escapes = escapes;
      this.strict = strict;
    }

    private MidasException malformed(String what) {
      return new MidasException("Malformed table (" + what + " at " + i + "): " + s);
    }

    /**
     * Everything up to ' ' counts as space, control characters too.
     */
    private void skipSpace() {
      while (i < s.length() && s.charAt(i) <= ' ') i++;
    }

    /** Reads KEY=VALUE entries into t up to the closing '}' (when braced) or the end. */
    void readEntries(Table t, boolean braced) {
      skipSpace();
      // The outer braces are optional.
      if (!braced && i < s.length() && s.charAt(i) == '{') {
        i++;
        braced = true;
      }
      while (true) {
        skipSpace();
        if (i >= s.length()) {
          // An unbraced text may just end. A braced text without its '}' is an error only in
          // strict mode.
          if (braced && strict) throw malformed("missing '}'");
          return;
        }
        char c = s.charAt(i);
        if (c == '}') {
          i++;
          return;
        }
        // Empty entries from ",," or a trailing ',' (which the file constructor appends) are
        // skipped.
        if (c == ',') {
          i++;
          continue;
        }
        // A key runs to the first '=', ',' or '}', so a key cannot contain those characters.
        int start = i;
        while (i < s.length() && "=,}".indexOf(s.charAt(i)) < 0) i++;
        String key = stripQuotes(s.substring(start, i).trim());
        // Outside strict mode, a key without '=' gets "".
        Object value = "";
        if (i < s.length() && s.charAt(i) == '=') {
          i++;
          value = readValue();
        }
        else if (strict) throw malformed("missing '=' after " + key);
        // A key like "X:NAME" stores NAME with its text value converted by Convert.o2o using the
        // character before ':'. Inner tables are stored as they are. Entries go through put, so
        // dotted keys apply.
        if (key.length() > 2 && key.charAt(1) == ':' && value instanceof String)
          t.put(key.substring(2), Convert.o2o((String) value, key.charAt(0), null));
        else if (key.length() > 0)
          t.put(key, value);
        else if (strict) throw malformed("missing key");
      }
    }

    private Object readValue() {
      skipSpace();
      if (i >= s.length()) return "";
      char c = s.charAt(i);
      if (c == '{') {
        i++;
        // An inner table gets default flags, but the escape and strict settings of this reader
        // still apply.
        Table sub = new Table();
        readEntries(sub, true);
        return sub;
      }
      if (c == '"') {
        StringBuilder sb = new StringBuilder();
        for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
          char d = s.charAt(i);
          if (d == '\\' && escapes && i + 1 < s.length()) {
            d = s.charAt(++i);
            // Only n, r and t are translated; any other escaped character stands for itself, so \"
            // gives " and \\ gives \.
            d = (d == 'n') ? '\n' : (d == 'r') ? '\r' : (d == 't') ? '\t' : d;
          }
          sb.append(d);
        }
        if (i >= s.length() && strict) throw malformed("missing closing quote");
        // Steps past the closing quote, or past the end when there is none.
        i++;
        skipSpace();
        // Outside strict mode, text after the closing quote is dropped up to the next ',' or '}'.
        if (strict && i < s.length() && ",}".indexOf(s.charAt(i)) < 0) throw malformed("text after quoted value");
        while (i < s.length() && ",}".indexOf(s.charAt(i)) < 0) i++;
        return sb.toString();
      }
      int start = i, depth = 0;
      boolean quoted = false;
      for (; i < s.length(); i++) {
        char d = s.charAt(i);
        // In an unquoted value, quote marks are kept but hide delimiters, so f("x,y") stays one
        // value. A '}' closes only a '{' opened inside the value, and an unmatched ')' or ']' is
        // ignored.
        if (d == '"') quoted = !quoted;
        else if (quoted) continue;
        else if (d == '(' || d == '[' || d == '{') depth++;
        else if ((d == ')' || d == ']') && depth > 0) depth--;
        else if (d == '}' && depth > 0) depth--;
        else if ((d == ',' || d == '}') && depth == 0) break;
      }
      // Unquoted values are trimmed, which is why quote() quotes text with outer white space.
      return s.substring(start, i).trim();
    }
  }

  private static String stripQuotes(String s) {
    // Only double quotes are removed here, unlike StringUtil.stripQuotes.
    return (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') ? s.substring(1, s.length() - 1) : s;
  }

  /** Writes the table file form (see {@link #Table(TextFile)}) to the file, opening and closing it. */
  public void toTextFile(TextFile file) {
    if (!file.open(BaseFile.OUTPUT)) throw new MidasException("Unable to open table file " + file.getURL());
    try {
      toTextFile(file, this, "");
    }
    finally {
      file.close();
    }
  }

  /** Writes the entries of a table to an open file, one a line, inner tables indented. */
  public static void toTextFile(TextFile file, Table table, String indent) {
    for (Map.Entry<String,Object> e : table.entrySet()) {
      Object v = e.getValue();
      // Links are not expanded, so a link to a previous table is not written out as a nested
      // block.
      if (v instanceof Table && !table.isLink(v)) {
        file.writeln(indent + e.getKey() + "={");
        toTextFile(file, (Table) v, indent + "  ");
        file.writeln(indent + "}");
      }
      else {
        String s = (v == null) ? "" : (v instanceof String) ? (String) v : Convert.o2s(v);
        // The escape setting comes from the flags of the table being written.
        file.writeln(indent + e.getKey() + "=" + quote(s, (table.flags & DISABLE_ESCAPES) == 0));
      }
    }
  }

  /**
   * The configuration file form: the plain entries as KEY=VALUE lines, then each inner table as a
   * "[PATH]" section (PATH dotted for deeper tables) followed by its plain entries.
   */
  public String[] toConfigFile() {
    List<String> lines = new ArrayList<String>();
    toConfigFile(lines, null);
    return lines.toArray(new String[lines.size()]);
  }

  private void toConfigFile(List<String> lines, String path) {
    List<Map.Entry<String,Object>> inner = new ArrayList<Map.Entry<String,Object>>();
    for (Map.Entry<String,Object> e : entrySet()) {
      Object v = e.getValue();
      // Plain entries are written before any section, because a line after a "[PATH]" header
      // belongs to that section. Values are not quoted in this form.
      if (v instanceof Table && !isLink(v)) inner.add(e);
      else lines.add(e.getKey() + "=" + ((v == null) ? "" : (v instanceof String) ? v : Convert.o2s(v)));
    }
    for (Map.Entry<String,Object> e : inner) {
      String p = (path == null) ? e.getKey() : path + "." + e.getKey();
      lines.add("[" + p + "]");
      ((Table) e.getValue()).toConfigFile(lines, p);
    }
  }

  /**
   * Reads the configuration file form (see {@link #toConfigFile()}); lines starting with '#' or
   * ';' are comments.
   * @param indexed     every section becomes a numbered entry (1, 2, ...) of a table under its
   *                    name, so a name may repeat
   * @param detectIndex only sections whose name repeats become numbered entries
   */
  public static Table fromConfigFile(String[] lines, boolean indexed, boolean detectIndex) {
    Map<String,Integer> count = new HashMap<String,Integer>();
    // A first pass counts section names, so a repeat is known before its first section is read.
    if (detectIndex) {
      for (String line : lines) {
        String name = sectionName(line);
        // Names are counted upper-cased, as sectionName returns them.
        if (name != null) count.put(name, count.containsKey(name) ? count.get(name) + 1 : 1);
      }
    }
    Table top = new Table();
    Table cur = top;
    for (String line : lines) {
      String t = line.trim();
      // Comments are recognized only at the start of a trimmed line.
      if (t.length() == 0 || t.charAt(0) == '#' || t.charAt(0) == ';') continue;
      String name = sectionName(t);
      if (name != null) {
        Table parent = top;
        // A dotted name such as [A.B] reaches the inner table B of A.
        String[] path = name.split("\\.");
        for (int p = 0; p < path.length; p++) {
          // quiet: a plain value under that name gives null and is replaced by a new table below.
          Table next = parent.getTable(path[p], true);
          boolean last = p == path.length - 1;
          // Only the last part is numbered. count is filled only with detectIndex, which is
          // checked before it.
          boolean numbered = last && (indexed || (detectIndex && count.get(name) > 1));
          if (next == null) {
            next = new Table();
            parent.putx(path[p], next);
          }
          if (numbered) {
            Table entry = new Table();
            // Numbered from the current size, so the first [X] becomes X.1 and the second X.2.
            next.putx(Integer.toString(next.size() + 1), entry);
            next = entry;
          }
          parent = next;
        }
        // The lines that follow go into this section until the next header.
        cur = parent;
      }
      else {
        int eq = t.indexOf('=');
        // A line without '=' becomes a key with "". Otherwise it is split at the first '=', so
        // values may contain '='.
        if (eq < 0) cur.putx(t, "");
        else cur.putx(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
      }
    }
    return top;
  }

  private static String sectionName(String line) {
    String t = line.trim();
    // Needs more than two characters, so "[]" is not a section and is stored as a key.
    return (t.length() > 2 && t.charAt(0) == '[' && t.charAt(t.length() - 1) == ']') ? t.substring(1, t.length() - 1).trim().toUpperCase() : null;
  }

  //---------------------------------------------------------------- inner types

  /**
   * A walk over a snapshot of the table: call {@link #getNext()} and read {@link #key} and
   * {@link #value}, or use hasNext()/next() which give the keys. The table may change meanwhile.
   */
  public class Iterator implements java.util.Iterator<String> {
    /** The current key and value, set by getNext. */
    public String key;
    public Object value;
    /** The number of entries and their values, in table order. */
    public int size;
    public Object[] values;
    private final String[] keys;
    private int index;

    Iterator() {
      // Keys and values are taken under the table lock, so the two arrays match index for index.
      synchronized (Table.this) {
        keys = map.keySet().toArray(new String[map.size()]);
        // Values are taken raw; links are not followed.
        values = map.values().toArray();
      }
      size = keys.length;
    }

    /** Steps to the next entry; returns false (and clears key and value) at the end. */
    public boolean getNext() {
      if (index >= size) {
        // Cleared at the end so that a stale entry is not read.
        key = null;
        value = null;
        return false;
      }
      key = keys[index];
      value = values[index++];
      return true;
    }

    public boolean hasNext() {
      return index < size;
    }

    /** Steps to the next entry and returns its key. */
    public String next() {
      if (!getNext()) throw new NoSuchElementException();
      return key;
    }

    public String getKey() {
      return key;
    }

    public Object getValue() {
      return value;
    }
  }

  /** Told of puts and gets of keys; returning true stops telling the listeners after it. */
  public interface Listener {
    public boolean putAction(String key, Object value);
    public boolean getAction(String key, Object value);
  }
}
