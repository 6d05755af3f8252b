package nxm.sys.lib;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import nxm.sys.inc.InternalUseOnly;

/**
 * <P>
 * A generic in memory cache which stores Objects with String keys. A cache is
 * one of the types LRU (access ordered), SLRU (synchronized LRU), AUTO (HashMap
 * based) or SAUTO (ConcurrentHashMap based).
 *
 * <p>
 * The cache may have a maximum size and a maximum age. Every entry is also kept
 * in a weakly referenced victim cache, so a value dropped from the normal cache
 * may still be returned by get(). Pass false for the victimCache flag of the get
 * method to bypass the victim cache.
 *
 * <P>
 * The cache performance can be monitored via the getStats() call which returns
 * performance statistics on the cache (total puts, gets, hits, maxSize, maxAge,
 * cacheType, victim cache hits, etc...).
 */
public final class Cache {

    /**
     * Cache type names.
     */
    public static final String cacheTypeList = "LRU,SLRU,_RESERVED_SLOT3_,AUTO,SAUTO";
    /** Cache type - LRU cache that is not synchronized. */
    public static final int LRU = 1;
    /** Cache type - LRU Cache that is Thread Safe - this is slower type. */
    public static final int SLRU = 2;
    /** Reserved cache type value, handled as SLRU. */
    static final int OLD_SLRU_CONST_VALUE = 3;
    /** Cache type - HashMap based cache that is not synchronized. */
    public static final int AUTO = 4;
    /** Cache type - ConcurrentHashMap based cache. */
    public static final int SAUTO = 5;
    /** The minimum cache size. */
    public static final int MIN_SIZE = 1;
    /**
     * The max age of elements in the cache if no time expiration is to be done.
     */
    public static final double NO_AGE_LIMIT = 0;
    /**
     * Every put stores its entry both here and in vCache, as the same TimeStampedValue object.
     */
    private CacheType cache = null;
    private Map<String, TimeStampedValue> vCache = null;
    private int maxSize = MIN_SIZE;
    private double maxAge = NO_AGE_LIMIT;
    /**
     * Lookups made through peek add nothing to the get, hit or victim hit counters.
     */
    private long statsPut = 0;
    private long statsGet = 0;
    private long statsRemove = 0;
    private long statsClear = 0;
    private long statsHits = 0;
    private long statsVHits = 0;
    private long statsExp = 0;
    private long statsFull = 0;

    /**
     * Create a new SAUTO cache with the given cache size.
     *
     * @param maxSize
     *            The maximum cache size
     */
    public Cache(int maxSize) {
        this(SAUTO, maxSize, NO_AGE_LIMIT);
    }

    /**
     * Create a new cache with the given type and cache size.
     *
     * @param cacheType
     *            They type of cache to be used.
     * @param maxSize
     *            The maximum cache size
     */
    public Cache(String cacheType, int maxSize) {
        this(cacheType, maxSize, NO_AGE_LIMIT);
    }

    /**
     * Create a new cache with the given type and cache size.
     *
     * @param cacheType
     *            They type of cache to be used.
     * @param maxSize
     *            The maximum cache size
     */
    public Cache(int cacheType, int maxSize) {
        this(cacheType, maxSize, NO_AGE_LIMIT);
    }

    /**
     * Create a new cache with the given type name and parameters.
     * 
     * @param cacheType
     *            The type of the cache
     * @param maxSize
     *            Maximum allowed size of the cache
     * @param maxAge
     *            Oldest allowed age of an object in the cache
     */
    public Cache(String cacheType, int maxSize, double maxAge) {
        // The type number comes from the name's position in cacheTypeList, and getCacheTypeName
        // maps it back through the same list. The list order must therefore match the LRU to SAUTO
        // constants.
        this(Parser.find(cacheTypeList, cacheType, -1), maxSize, maxAge);
    }

    /**
     * Create a new cache with the given parameters.
     *
     * @param cacheType
     *            They type of cache to be used.
     * @param maxSize
     *            The maximum cache size
     * @param maxAge
     *            The maximum age of older cache results
     */
    public Cache(int cacheType, int maxSize, double maxAge) {
        this(cacheType, maxSize, maxAge, null);
    }

    /**
     * Internal call to support the users vCache.
     *
     * @param vCache
     *            The users victim cache for this cache to use
     */
    @InternalUseOnly
    public Cache(final int cacheType, final int maxSize, final double maxAge,
            WeakHashMap<String, TimeStampedValue> vCache) {
        // A shared victim map may be passed in; null gives this cache a map of its own.
        if (vCache == null)
            vCache = new WeakHashMap<String, TimeStampedValue>();
        /*
         * LRU and AUTO caches use the victim cache as is, all other types get a
         * synchronized victim cache.
         */
        if (cacheType == LRU || cacheType == AUTO) {
            this.vCache = vCache;
        } else {
            // The wrapper locks each call, since SLRU and SAUTO caches may be used from several
            // threads.
            this.vCache = Collections.synchronizedMap(vCache);
        }

        // The map constructors read maxSize, which still holds MIN_SIZE here. Every map therefore
        // starts with capacity max(1, 16) + 1 = 17, whatever size was asked for.
        switch (cacheType) {
            case LRU: {
                cache = new LRU();
                break;
            }
            case SLRU: {
                cache = new SLRU();
                break;
            }
            case OLD_SLRU_CONST_VALUE: {
                cache = new SLRU();
                break;
            }
            case AUTO: {
                cache = new HashMapCache();
                break;
            }
            case SAUTO: {
                cache = new ConcurrentHashMapCache();
                break;
            }
            default: {
                // The reserved value 3 is accepted above, so only numbers outside 1 to 5 reach
                // this point.
                throw new MidasException("Cache: Invalid cache type '" + cacheType + "'.");
            }
        }
        // These calls must follow the map creation, because a changed limit calls
        // cache.cacheCleanup(). A maxSize of 1 equals the field default and skips that call, which
        // does nothing on an empty map anyway.
        setMaxSize(maxSize);
        setMaxAge(maxAge);
    }

    /**
     * Return the cache type identification number.
     *
     * @return The identification number of the cache type
     */
    public int getCacheType() {
        return (cache.cacheType());
    }

    /**
     * Return the cache type identification name.
     *
     * @return The name of the cache type
     */
    public String getCacheTypeName() {
        return (Parser.get(cacheTypeList, getCacheType()));
    }

    /**
     * Look up the given key in the victim cache without changing the cache or
     * its statistics.
     *
     * @param key
     *            Key of our cache entry
     * @return The object stored, else null if not found
     */
    public Object peek(final String key) {
        // Only the victim map is read. Because put stores every entry there, this finds values
        // already dropped from the normal cache, until the weak key is cleared.
        return (getFromVCache(key, true));
    }

    /**
     * Look up the given key without changing the access order or the
     * statistics of the cache.
     *
     * @param key
     *            Key of our cache entry
     * @param victimCache
     *            Look in the victim cache if true, else in the normal cache
     * @return The object stored, else null if not found
     */
    public Object peek(final String key, final boolean victimCache) {
        return (victimCache ? getFromVCache(key, true) : getFromCache(key, true));
    }

    /**
     * Return results from this cache for the given key. If the normal cache
     * search fails and the key is in the victim cache then the result from the
     * victim cache is returned.
     *
     * @param key
     *            Key of our cache entry
     * @return The object stored, else null if not found
     */
    public Object get(final String key) {
        // A miss in the normal cache, including an expired entry, falls back to the victim map,
        // which puts a live entry back into the normal cache.
        Object o = getFromCache(key, false);
        if (o != null)
            return (o);

        return (getFromVCache(key, false));
    }

    /**
     * Return results from this cache for the given key.
     *
     * @param key
     *            Key of our cache entry
     * @param victimCache
     *            Get an expired victim from the victim cache if needed
     * @return The object stored, else null if not found
     */
    public Object get(final String key, final boolean victimCache) {
        Object o = getFromCache(key, false);
        // With victimCache false, an entry dropped for size is not returned, even while the victim
        // map still holds it.
        if (o == null && victimCache)
            o = getFromVCache(key, false);
        return (o);
    }

    /**
     * Removes the specified entry from the cache and from the victim cache.
     *
     * @param key
     *            The key of the object that is to be purged
     * @return The object removed from the cache
     */
    public Object remove(final String key) {
        // Lookups use peek, so a remove adds nothing to the get and hit counts. TOTAL_REMOVES
        // grows only when the normal cache held a live value.
        Object o = getFromCache(key, true);
        if (o == null)
            o = getFromVCache(key, true);
        else
            statsRemove++;

        cache.cacheRemove(key); // Always try to remove (stats done up above)
        vCache.remove(key); // Always try to remove these
        return (o);
    }

    /**
     * Clear this cache and its victim cache of any and all values.
     */
    public void clear() {
        vCache.clear();
        cache.cacheClear();
        statsClear++;
    }

    /**
     * Store the given key-value pair in the cache. If the key is already in the
     * cache then its value will be replaced with this value. If the cache is full
     * then an older entry will be dropped.
     *
     * @param key
     *            The key of the object
     * @param value
     *            The value of the object
     */
    public void put(final String key, final Object value) {
        // Both maps share one TimeStampedValue and so see the same put time. Putting an existing
        // key again restarts its age.
        TimeStampedValue t = new TimeStampedValue(value);
        vCache.put(key, t); // Must always put these in the victim cache
        cache.cachePut(key, t);
        statsPut++;
    }

    /**
     * Get a string with the statistics of this cache.
     *
     * @return The statistics of this cache
     */
    public String toString() {
        return ("Cache: " + getStats());
    }

    /**
     * Get statistics for this cache.
     *
     * @return Table containing statistics for this cache
     */
    public Table getStats() {
        Table t = new Table();
        t.put("TYPE", getCacheTypeName());
        t.put("MAX_SIZE", getMaxSize());
        t.put("MAX_AGE", getMaxAge());
        t.put("TOTAL_PUTS", statsPut);
        t.put("TOTAL_GETS", statsGet);
        t.put("TOTAL_REMOVES", statsRemove);
        t.put("TOTAL_CLEARS", statsClear);
        t.put("TOTAL_HITS", statsHits);
        t.put("TOTAL_CAPACITY_DROPS", statsFull);
        t.put("TOTAL_EXPIRATION_DROPS", statsExp);
        t.put("TOTAL_VICTIM_CACHE_HITS", statsVHits);
        return (t);
    }

    /**
     * Set the maximum size for this cache. If the cache currently holds more
     * entries than the new maximum size, items will be dropped from the cache
     * until the maximum size is acceptable.
     *
     * @param maxSize
     *            must be at least MIN_SIZE.
     */
    public synchronized void setMaxSize(int maxSize) {
        // A size below 1, such as 0 or -5, is raised to 1 with a warning instead of failing.
        if (maxSize < MIN_SIZE) {
            Shell.getSharedMidasContext()
                    .warning("Cache size of " + maxSize + " is too small using " + MIN_SIZE + ".");
            maxSize = MIN_SIZE;
        }
        // Cleanup runs only on a real change. Shrinking from 100 to 10 on an LRU or SLRU cache
        // holding 100 entries drops the 90 least recently used ones.
        if (this.maxSize != maxSize) {
            this.maxSize = maxSize;
            cache.cacheCleanup();
        }
    }

    /**
     * Get the maximum size for this cache.
     *
     * @return The maximum size this cache can hold at one time
     */
    public int getMaxSize() {
        return (maxSize);
    }

    /**
     * Set the maximum age for this cache. Items older than the maximum age will
     * be dropped from the cache.
     *
     * @param age
     *            The maximum age an object can stay in the cache
     */
    public synchronized void setMaxAge(double age) {
        // A negative age becomes NO_AGE_LIMIT; zero already means no expiry.
        if (age < 0) {
            Shell.getSharedMidasContext().warning("Invalid maxAge of " + age + " for cache using NO_AGE_LIMIT.");
            age = NO_AGE_LIMIT;
        }
        if (this.maxAge != age) {
            this.maxAge = age;
            cache.cacheCleanup();
        }
    }

    /**
     * Get the maximum age for this cache.
     *
     * @return The maximum age an object can stay in the cache
     */
    public double getMaxAge() {
        return (maxAge);
    }

    /**
     * Find and return the stored object from the normal cache with the given key.
     *
     * @param key
     *            The key of the object
     * @param peek
     *            Do not update any run-time iterator data is set to true
     * @return The value of the object stored in the normal cache with the given
     *         key, null if not found
     */
    private Object getFromCache(final String key, final boolean peek) {
        // cachePeek leaves the LRU access order alone, while cacheGet marks the entry as most
        // recently used.
        TimeStampedValue t = (peek) ? cache.cachePeek(key) : cache.cacheGet(key);
        Object o = null;

        if (peek == false) {
            statsGet++;
        }
        // A hit is counted as soon as the entry is found, before the expiry check. TOTAL_HITS
        // therefore includes entries that are then dropped as expired.
        if (t != null) {
            if (peek == false) {
                statsHits++;
            }
            // Expired entries are removed even during a peek, and counted in
            // TOTAL_EXPIRATION_DROPS.
            if (t.isExpired()) { // Remove expired items from the normal cache
                cache.cacheRemove(key);
                statsExp++;
            } else {
                o = t.getValue();
            }
        }
        return (o);
    }

    /**
     * Find and return the stored object from the victim cache with the given key.
     * If the object is resurrected from the victim cache then put it in the cache
     * so that is will be quickly found like a normal cache hit.
     *
     * @param key
     *            The key of the object
     * @param peek
     *            Do not update any run-time iterator data is set to true
     * @return The value of the object stored in the victim cache with the given
     *         key, else null of not found
     */
    private Object getFromVCache(final String key, final boolean peek) {
        TimeStampedValue t = vCache.get(key);
        Object o = null;

        if (t != null) {
            // An expired victim is dropped from the victim map only. A peek neither re-inserts a
            // value nor counts a victim hit.
            if (t.isExpired()) {
                vCache.remove(key);
            } else {
                o = t.getValue();

                if (peek == false) {
                    // The original TimeStampedValue is reused, so the entry keeps its first put
                    // time and gets no fresh maxAge.
                    cache.cachePut(key, t); // Put into normal cache after a victim hit
                    statsVHits++;
                }
            }
        }
        return (o);
    }

    /**
     * Simply return the cache size.
     * 
     * @return Size of the cache
     */
    @InternalUseOnly
    synchronized int size() {
        // This counts the normal cache only, not the victim map.
        return (cache.size());
    }

    /**
     * Simply store the timestamp and value in this inner class - no real work is
     * done in this class.
     *
     */
    @InternalUseOnly
    public class TimeStampedValue {

        private final Object value;
        private final double time;

        /**
         * Basic constructor suitable for protected inner-classes.
         *
         * @param value
         *            The cache object being encapsulated
         */
        public TimeStampedValue(final Object value) {
            this(value, Time.current());
        }

        /**
         * Basic constructor suitable for protected inner-classes.
         *
         * @param value
         *            The cache object being encapsulated
         * @param time
         *            The time this object was added to the cache
         */
        public TimeStampedValue(final Object value, final double time) {
            this.value = value;
            this.time = time;
        }

        /**
         * Get the value in this class.
         *
         * @return The value of the cache object
         */
        private Object getValue() {
            return (value);
        }

        /**
         * Get the time stamp for this element.
         *
         * @return The time this object was in the cache
         */
        private double getTime() {
            return (time);
        }

        /**
         * See of this time stamped value has expired based on the maxAge value.
         *
         * @return True is the maximum age has been exceeded, false if not
         */
        private boolean isExpired() {
            // maxAge is read from the enclosing cache at each check, so a new maxAge also applies
            // to entries already stored. An entry with time 100 and maxAge 30 expires once the
            // current time passes 130; at exactly 130 it is still live.
            if (maxAge <= 0)
                return (false); // If maxAge is zero or less, no expiration
            return ((time + maxAge) < Time.current() ? true : false);
        }
    } // end of TimeStampedValue inner class

    /**
     * Internal LRU cache implementation object.
     *
     */
    @InternalUseOnly
    private class LRU extends LinkedHashMap<String, TimeStampedValue> implements CacheType {

        private static final long serialVersionUID = 2012012200311L;

        /**
         * Create a new LRU cache with this configuration: initial capacity =
         * max(maxSize, 16) + 1, load factor = 1.0, and accessOrder - set to true for
         * LRU access order.
         *
         */
        public LRU() {
            // With accessOrder true, iteration runs from least to most recently used.
            // removeEldestEntry and cacheCleanup depend on that order.
            super(Math.max(maxSize, 16) + 1, 1.0f, true);
        }

        /**
         * Return the cache type for this cache: LRU.
         *
         * @return The cache type LRU
         */
        public int cacheType() {
            return (LRU);
        }

        /**
         * Get the cache entry for the given key, updating the access order.
         *
         */
        @Override
        public TimeStampedValue cacheGet(String key) {
            // In access order, get moves the entry to the most recently used end.
            return (get(key));
        }

        /**
         * Remove the cache object from this LRU type cache (may also be called
         * internally by other routines for cleanup).
         *
         * @param key
         *            Key to the cache entry
         * @return The removed entry, or null if not found
         */
        @Override
        public TimeStampedValue cacheRemove(final String key) {
            return super.remove(key); // value or null
        }

        /**
         * Get a string representation of this cache class.
         *
         */
        public String toString() {
            return ("LRU");
        }

        /**
         * Clear this cache.
         */
        @Override
        public void cacheClear() {
            clear();
        }

        /**
         * Cache call to add an Object to this cache.
         * 
         * @param key
         *            Key of the object
         * @param t
         *            Object value
         */
        @Override
        public void cachePut(String key, TimeStampedValue t) {
            put(key, t);
        }

        /**
         * See what is in this cache without changing the normal access order.
         *
         * @param key
         *            The element key in the cache
         * @return The TimeStampValue for our key, null if not found
         */
        @Override
        public TimeStampedValue cachePeek(String key) {
            TimeStampedValue value = null;
            // The entry is found by iteration because get would move it to the most recently used
            // end. containsKey and iteration leave the order unchanged, at the cost of scanning up
            // to size() entries.
            if (containsKey(key) == true) {
                for (@SuppressWarnings("rawtypes")
                        Iterator it = entrySet().iterator(); (it.hasNext()) && (value == null);) {
                    @SuppressWarnings("unchecked")
                    Map.Entry<String, TimeStampedValue> t = (Map.Entry<String, TimeStampedValue>) it.next();
                    if (t.getKey().equals(key)) {
                        value = t.getValue();
                    }
                }
            }
            return value;
        }

        /**
         * Fix cache to handle max values changing.
         * 
         */
        @Override
        public void cacheCleanup() {
            // The first pass drops expired entries and counts them as expiration drops. The second
            // pass trims the least recently used entries and counts them as removes.
            if (maxAge != NO_AGE_LIMIT || size() > maxSize) { // If wanting expiration or have to many elements, clean it up
                for (@SuppressWarnings("rawtypes")
                Iterator it = entrySet().iterator(); it.hasNext();) {
                    @SuppressWarnings("unchecked")
                    Map.Entry<String, TimeStampedValue> mEntry = (Map.Entry<String, TimeStampedValue>) it.next();
                    TimeStampedValue v = mEntry.getValue();
                    if (v.isExpired()) {
                        it.remove();
                        statsExp++;

                    }
                }
                // With 10 entries left and maxSize 4, the first 6 in access order are removed.
                int toRemove = size() - maxSize;
                if (toRemove > 0) { // Get rid of the oldest entries over the maximum size
                    for (Iterator<TimeStampedValue> it = values().iterator(); it.hasNext() && toRemove > 0;) {
                        it.next();
                        it.remove();
                        --toRemove;
                        statsRemove++;
                    }
                }
            }
        }

        /**
         * Called inside super routines as needed (do not call directly). Decides
         * whether the eldest entry is dropped, taking the maximum age into account
         * for LRU and SLRU caches.
         * 
         * @param Eldest
         *            element to remove in Map
         * @return True if removed, false if kept
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, TimeStampedValue> Eldest) {
            // LinkedHashMap calls this after each new key is inserted, and a true result drops the
            // eldest, least recently used entry. With no age limit and maxSize 3, the fourth
            // distinct key drops the eldest.
            boolean full = false;
            if (maxAge == NO_AGE_LIMIT)
                full = (size() > maxSize); // Primitive but fast no age limits...
            else if (Eldest.getValue().isExpired()) {
                // An expired eldest entry is counted as a capacity drop, not as an expiration
                // drop.
                full = true; // eldest entry has expired, time to remove
            } else if (size() <= maxSize) {
                full = false; // we still have room, no need to remove
            } else {
                // Entries are removed from the map directly here, and the LinkedHashMap contract
                // then requires a false result, which the flag below gives. If nothing had
                // expired, the eldest is dropped instead.
                full = true; // Eval entries in cache, this acts like a removeIf if needed.
                for (@SuppressWarnings("rawtypes")
                Iterator it = entrySet().iterator(); it.hasNext();) {
                    @SuppressWarnings("unchecked")
                    Map.Entry<String, TimeStampedValue> mEntry = (Map.Entry<String, TimeStampedValue>) it.next();
                    TimeStampedValue v = mEntry.getValue();
                    if (v.isExpired()) {
                        it.remove();
                        statsExp++;

                        full = false; // Expired entries were dropped, keep the eldest entry
                    }
                }
            }

            // At most the eldest entry is dropped here
            if (full)
                statsFull++;
            return (full);
        }
    }

    /**
     * Synchronized version of LRU cache.
     *
     */
    @InternalUseOnly
    private class SLRU extends LRU {

        private static final long serialVersionUID = 2012012300311L;

        private SLRU() {
            super();
        }

        /**
         * Return the cache type for this cache: SLRU.
         *
         * @return The cache type SLRU
         */
        public int cacheType() {
            return (SLRU);
        }

        /**
         * Get a string representation of this cache class.
         *
         */
        public String toString() {
            return ("SLRU");
        }

        /**
         * Each SLRU method locks the map itself. Monitors are reentrant, so removeEldestEntry,
         * called from inside the locked put, takes the same lock without blocking.
         */
        @Override
        public synchronized void cachePut(String key, TimeStampedValue value) {
            super.cachePut(key, value);
        }

        @Override
        public synchronized void cacheClear() {
            super.cacheClear();
        }

        @Override
        public synchronized void cacheCleanup() {
            super.cacheCleanup();
        }

        @Override
        public synchronized TimeStampedValue cacheGet(String key) {
            return super.cacheGet(key);
        }

        @Override
        public synchronized TimeStampedValue cacheRemove(String key) {
            return super.cacheRemove(key);
        }

        @Override
        public synchronized TimeStampedValue cachePeek(String key) {
            return super.cachePeek(key);
        }

        @Override
        protected synchronized boolean removeEldestEntry(Map.Entry<String, TimeStampedValue> Eldest) {
            return super.removeEldestEntry(Eldest);
        }
    }

    /**
     * Java HashMap cache version. When the cache is full an arbitrary entry other
     * than the newly added one is dropped.
     *
     */
    @InternalUseOnly
    private class HashMapCache extends HashMap<String, TimeStampedValue> implements CacheType {

        private static final long serialVersionUID = 2013100700350L;

        /**
         * Create a new HashMap cache with this configuration: initial capacity =
         * max(maxSize, 16) + 1 and load factor = 1.0.
         *
         */
        public HashMapCache() {
            // This map keeps no usage order, so a full cache drops an arbitrary entry rather than
            // the least recently used one.
            super(Math.max(maxSize, 16) + 1, 1.0f);
        }

        /**
         * Return the cache type for this cache: AUTO.
         *
         * @return The cache type AUTO
         */
        public int cacheType() {
            return (AUTO);
        }

        /**
         * Get a string representation of this cache class.
         *
         */
        public String toString() {
            return ("AUTO");
        }

        /*
         * Get and return the cached item for the given key.
         */
        public TimeStampedValue cacheGet(String key) {
            return get(key);
        }

        /*
         * Remove the cache and return the now removed object (if any exist).
         */
        public TimeStampedValue cacheRemove(final String key) {
            return super.remove(key); // value or null
        }

        /*
         * See what is in this cache without changing the normal access order.
         */
        public TimeStampedValue cachePeek(String key) {
            return get(key);
        }

        /*
         * Clear this entire cache of any and all elements.
         */
        public void cacheClear() {
            clear();
        }

        public void cachePut(String key, TimeStampedValue value) {
            put(key, value);
            // A put adds at most one key, so at most one other key is dropped, and the drop counts
            // as a remove, not a capacity drop. With maxSize at least 1, being over the limit
            // means at least two keys, and only one of the first two iterated can be the new key,
            // so the loop of 5 always finds a key to drop.
            if (size() > maxSize) {
                @SuppressWarnings("rawtypes")
                Iterator it = keySet().iterator();
                for (int count = 0; count < 5 && it.hasNext(); count++) { // try up to 5 keys for one other than the new key
                    String testKey = (String) it.next();
                    if (testKey.equals(key) == false) {
                        it.remove();
                        statsRemove++;
                        break;
                    }
                }
            }
        }

        /**
         * Fix cache to handle max values changing.
         * 
         */
        @Override
        public void cacheCleanup() {
            // Nothing is scanned when there is no age limit and the map is within maxSize.
            if (maxAge != NO_AGE_LIMIT || size() > maxSize) { // If wanting expiration or have to many elements, clean it up
                for (@SuppressWarnings("rawtypes")
                Iterator it = entrySet().iterator(); it.hasNext();) {
                    @SuppressWarnings("unchecked")
                    Map.Entry<String, TimeStampedValue> mEntry = (Map.Entry<String, TimeStampedValue>) it.next();
                    TimeStampedValue v = mEntry.getValue();
                    if (v.isExpired()) {
                        it.remove();
                    }
                }
                int toRemove = size() - maxSize;
                if (toRemove > 0) { // Get rid of any entries over the maximum size
                    for (@SuppressWarnings("rawtypes")
                    Iterator it = entrySet().iterator(); it.hasNext() && toRemove > 0; --toRemove) {
                        it.next();
                        it.remove();
                        statsRemove++;
                    }
                }
            }
        }
    }

    /**
     * Java ConcurrentHashMap cache version. When the cache is full an arbitrary
     * entry other than the newly added one is dropped.
     *
     */
    @InternalUseOnly
    private class ConcurrentHashMapCache extends ConcurrentHashMap<String, TimeStampedValue>
            implements CacheType {

        private static final long serialVersionUID = 2013100700350L;

        /**
         * Create a new ConcurrentHashMap cache with this configuration: initial
         * capacity = max(maxSize, 16) + 1 and load factor = 1.0.
         *
         */
        public ConcurrentHashMapCache() {
            super(Math.max(maxSize, 16) + 1, 1.0f);
        }

        /**
         * Return the cache type for this cache: SAUTO.
         *
         * @return The cache type SAUTO
         */
        public int cacheType() {
            return (SAUTO);
        }

        /**
         * Get a string representation of this cache class.
         *
         */
        public String toString() {
            return ("SAUTO");
        }

        public TimeStampedValue cacheGet(String key) {
            return get(key);
        }

        /*
         * Remove the cache and return the now removed object (if any exist).
         */
        public TimeStampedValue cacheRemove(final String key) {
            return super.remove(key); // value or null
        }

        /*
         * See what is in this cache without changing the normal access order.
         */
        public TimeStampedValue cachePeek(String key) {
            return get(key);
        }

        /*
         * Clear this entire cache of any and all elements.
         */
        public void cacheClear() {
            clear();
        }

        public void cachePut(String key, TimeStampedValue value) {
            put(key, value);
            // This follows the HashMapCache rule: each put drops at most one arbitrary key other
            // than the new one. The keySet iterator removes that key from the map itself.
            if (size() > maxSize) {
                @SuppressWarnings("rawtypes")
                Iterator it = keySet().iterator();
                for (int count = 0; count < 5 && it.hasNext(); count++) { // try up to 5 keys for one other than the new key
                    String testKey = (String) it.next();
                    if (testKey.equals(key) == false) {
                        it.remove();
                        statsRemove++;
                        break;
                    }
                }
            }
        }

        /**
         * Fix cache to handle max values changing.
         * 
         */
        @Override
        public void cacheCleanup() {
            // Nothing is scanned when there is no age limit and the map is within maxSize.
            if (maxAge != NO_AGE_LIMIT || size() > maxSize) { // If wanting expiration or have to many elements, clean it up
                for (@SuppressWarnings("rawtypes")
                Iterator it = entrySet().iterator(); it.hasNext();) {
                    @SuppressWarnings("unchecked")
                    Map.Entry<String, TimeStampedValue> mEntry = (Map.Entry<String, TimeStampedValue>) it.next();
                    TimeStampedValue v = mEntry.getValue();
                    if (v.isExpired()) {
                        it.remove();
                    }
                }

                int toRemove = size() - maxSize;
                if (toRemove > 0) { // Get rid of any entries over the maximum size
                    for (@SuppressWarnings("rawtypes")
                    Iterator it = entrySet().iterator(); it.hasNext() && toRemove > 0; --toRemove) {
                        it.next();
                        it.remove();
                        statsRemove++;
                    }
                }
            }
        }
    }

    /**
     * Common interface of the different cache implementations, which do not
     * share a single parent class.
     *
     */
    private interface CacheType {

        /**
         * Returns the cache type number of this object.
         *
         */
        public int cacheType();

        /**
         * Performs the peek operation needed by this cache.
         *
         */
        public TimeStampedValue cachePeek(final String key);

        /**
         * Performs the get operation needed by this cache.
         *
         */
        public TimeStampedValue cacheGet(final String key);

        /**
         * Performs the put operation needed by this cache.
         *
         */
        public void cachePut(final String key, final TimeStampedValue value);

        /**
         * Performs the remove operation needed by this cache object.
         *
         */
        public TimeStampedValue cacheRemove(final String key);

        /*
         * Performs the clear operation needed by this cache.
         */
        public void cacheClear();

        /*
         * Performs any fix-up operations that are needed by this cache.
         */
        public void cacheCleanup();

        /**
         * Simple size function - will not do any performance checks.
         * 
         */
        @InternalUseOnly
        public int size();
    }
}
