package nxm.sys.lib;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An ordered vector of key/value pairs. Unlike a {@link Table} it keeps every entry in the order
 * added, may hold the same key more than once and is read by index as well as by key. Keys are
 * compared exactly.
 */
public class KeyVector<T> implements Serializable {
  private static final long serialVersionUID = 2011040100293L;

  /**
   * The two lists are parallel: entry i is keys[i] with values[i], so every change must touch both
   * at the same index to keep their sizes equal.
   */
  private final ArrayList<String> keys;
  private final ArrayList<T> values;

  public KeyVector() {
    this(10);
  }

  /** Creates an empty vector with room for capacity entries. */
  public KeyVector(int capacity) {
    keys = new ArrayList<String>(capacity);
    values = new ArrayList<T>(capacity);
  }

  public synchronized int size() {
    return keys.size();
  }

  /** The same as {@link #size()}. */
  public int getSize() {
    return size();
  }

  /** Appends an entry. */
  public synchronized void add(String key, T value) {
    keys.add(key);
    values.add(value);
  }

  /** Replaces the value of the first entry with the key, or appends an entry. */
  public synchronized void put(String key, T value) {
    // Only the first entry with the key is replaced; later duplicates keep their values.
    int i = findKey(key);
    if (i < 0) add(key, value);
    else values.set(i, value);
  }

  /** Sets the entry at index; the vector grows (with null entries) to reach it. */
  public synchronized void put(int index, String key, T value) {
    while (keys.size() <= index) add(null, null);
    set(index, key, value);
  }

  /** Replaces the entry at index. */
  public synchronized void set(int index, String key, T value) {
    keys.set(index, key);
    values.set(index, value);
  }

  /** Inserts an entry at index, moving the later ones up. */
  synchronized void insert(int index, String key, T value) {
    keys.add(index, key);
    values.add(index, value);
  }

  /** The value at index, or null outside the vector. */
  public synchronized T get(int index) {
    return (index >= 0 && index < values.size()) ? values.get(index) : null;
  }

  /** The value of the first entry with the key, or null. */
  public synchronized T get(String key) {
    // A missing key gives index -1 and so null, the same as a stored null value.
    return get(findKey(key));
  }

  /** The key at index, or null outside the vector. */
  public synchronized String getKey(int index) {
    return (index >= 0 && index < keys.size()) ? keys.get(index) : null;
  }

  public synchronized String[] getKeys() {
    return keys.toArray(new String[keys.size()]);
  }

  /** The keys as a comma separated list. */
  public String getKeyList() {
    return getKeyList(0, size());
  }

  /** The keys of the entries from index start up to (not including) end, comma separated. */
  public synchronized String getKeyList(int start, int end) {
    StringBuilder sb = new StringBuilder();
    // The range is clamped to the vector, so start below 0 or end past the size is allowed; a null
    // key is written as "null".
    for (int i = Math.max(0, start); i < Math.min(end, keys.size()); i++) {
      if (sb.length() > 0) sb.append(',');
      sb.append(keys.get(i));
    }
    return sb.toString();
  }

  /** The index of the first entry with the key, or -1. */
  public synchronized int findKey(String key) {
    // ArrayList.indexOf uses equals, so a null key finds the first entry with a null key, such as
    // those added when put(int,...) grows the vector.
    return keys.indexOf(key);
  }

  /** The same as {@link #findKey(String)}. */
  public int find(String key) {
    return findKey(key);
  }

  /** Changes the key of the first entry with the old key; returns false if there is none. */
  public synchronized boolean rename(String oldKey, String newKey) {
    int i = findKey(oldKey);
    if (i >= 0) keys.set(i, newKey);
    return i >= 0;
  }

  /** Removes the first entry with the key and returns its value, or null. */
  public synchronized T remove(String key) {
    int i = findKey(key);
    return (i < 0) ? null : remove(i);
  }

  /** Removes the entry at index and returns its value. */
  synchronized T remove(int index) {
    // An index outside the vector throws here, before the value list is touched.
    keys.remove(index);
    return values.remove(index);
  }

  public synchronized void clear() {
    keys.clear();
    values.clear();
  }

  /** A copy holding the same values. */
  public synchronized KeyVector<T> copy() {
    // Keys and values are shared with this vector, not copied.
    KeyVector<T> kv = new KeyVector<T>(keys.size());
    kv.keys.addAll(keys);
    kv.values.addAll(values);
    return kv;
  }

  /** A walk over a snapshot of the entries. */
  public Iterator iterator() {
    return new Iterator();
  }

  @Override
  public synchronized String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < keys.size(); i++) {
      if (i > 0) sb.append(',');
      sb.append(keys.get(i)).append('=').append(values.get(i));
    }
    return sb.append('}').toString();
  }

  /** A walk over a snapshot of the entries: call {@link #getNext()}, then read key and value. */
  public class Iterator {
    /** The current key and value, set by getNext. */
    public String key;
    public T value;
    private final String[] keys;
    private final Object[] values;
    private int index;

    Iterator() {
      // Both arrays are taken under the vector's lock so they have the same length and pair up;
      // later changes to the vector are not seen.
      synchronized (KeyVector.this) {
        keys = KeyVector.this.keys.toArray(new String[KeyVector.this.keys.size()]);
        values = KeyVector.this.values.toArray();
      }
    }

    /** Steps to the next entry; returns false (and clears key and value) at the end. */
    @SuppressWarnings("unchecked")
    public boolean getNext() {
      if (index >= keys.length) {
        key = null;
        value = null;
        return false;
      }
      key = keys[index];
      // The array holds only values added as T, so the cast holds.
      value = (T) values[index++];
      return true;
    }
  }
}
