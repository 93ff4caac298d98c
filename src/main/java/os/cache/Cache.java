package os.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A thread-safe caching map implementation that supports time-based item
 * eviction.
 *
 * @param <K> the type of keys used as lookup for the cache
 * @param <V> the type of items being cached
 */
public class Cache<K, V extends Cacheable> {

    private final Map<K, CachedItem<V>> map;
    private long timeoutMs;
    private long lifetimeMs;

    /**
     * Creates the cache using the give constraints.
     *
     * @param capacity     the desired maximum number of items in the cache
     * @param timeoutMs    the timeout in milliseconds (time since last access)
     * @param lifetimeMs   the lifetime in milliseconds (time from creation)
     */
    public Cache(int capacity, long timeoutMs, long lifetimeMs) {
        // The synchronized wrapper guards single calls only; iteration over the map must hold the
        // map's lock, as findKey(), clear() and runEvictor() do.
        this.map = Collections.synchronizedMap(new CacheMap<>(capacity));
        this.timeoutMs = timeoutMs;
        this.lifetimeMs = lifetimeMs;

        // Register the cache if nothing is thrown ...
        CacheReaper.registerCache(this);
    }

    /**
     * Creates the cache using the give constraints.
     *
     * @param capacity     the desired maximum number of items in the cache
     * @param timeoutMs    the timeout in milliseconds (time since last access)
     */
    public Cache(int capacity, long timeoutMs) {
        // A lifetime of zero disables eviction by age since creation.
        this(capacity, timeoutMs, 0);
    }

    /**
     * Adjusts the timeout value for the time-based eviction in the Cache. Values equal
     * to or less than zero are rejected.
     *
     * @param timeoutMs the new timeout
     *
     * @throws IllegalArgumentException if the timeout is not greater than zero
     */
    public void adjustTimeout(long timeoutMs) {
        if (timeoutMs <= 0) {
            throw new IllegalArgumentException("Cache timeout adjustment must be greater than zero");
        }
        this.timeoutMs = timeoutMs;
    }

    /**
     * This is the same as {@code adjustTimeout()} but does not validate the value.
     * Any value equal to or less than zero effectively disables the eviction.
     *
     * @param timeoutMs the new timeout
     *
     * @see #adjustTimeout(long)
     * @see #getTimeout()
     */
    public void setTimeout(long timeoutMs) {
        // With zero or less, runEvictor() returns at once, so neither timeout nor lifetime
        // eviction runs.
        this.timeoutMs = timeoutMs;
    }

    /**
     * Reads the current timeout, uses in time-based eviction.
     *
     * @return the timeout in milliseconds
     *
     * @see #setTimeout(long)
     * @see #adjustTimeout(long)
     */
    public long getTimeout() {
        return timeoutMs;
    }

    /**
     * Adjusts the lifetime value for the time-based eviction in the Cache. Any value greater
     * than zero will activate eviction based on time since creation.
     *
     * @param lifetimeMs the new lifetime
     */
    public void adjustLifetime(long lifetimeMs) {
        // Zero is accepted here and turns lifetime eviction off.
        if (lifetimeMs < 0) {
            throw new IllegalArgumentException("Cache object lifetime must be greater than zero (or zero)");
        }
        this.lifetimeMs = lifetimeMs;
    }

    /**
     * This is the same as {@code adjustLifetime()} but does not validate the value.
     *
     * @param lifetime the new lifetime
     *
     * @see #adjustLifetime(long)
     * @see #getLifetime()
     */
    public void setLifetime(long lifetime) {
        // A negative value has the same effect as zero, since the evictor only checks lifetime
        // when it is above zero.
        this.lifetimeMs = lifetime;
    }

    /**
     * Reads the current lifetime uses in time-based eviction.
     *
     * @return the lifetime milliseconds
     *
     * @see #setLifetime(long)
     * @see #adjustLifetime(long)
     */
    public long getLifetime() {
        return lifetimeMs;
    }

    /**
     * Inserts the item into the cache.
     *
     * @param key the id of the item
     * @param value the object to be cached
     */
    public void put(K key, V value) {
        // Replacing an existing key drops the old item without calling its onEvict().
        CachedItem<V> item = new CachedItem<>(value);
        map.put(key, item);
    }

    /**
     * Retrieves the object from the cache by key id, or {@code null} if
     * not found.
     *
     * @param key the id of the object
     *
     * @return the object, or {@code null}
     */
    public V get(K key) {
        // The map is access-ordered, so this get also moves the entry to most-recently-used.
        CachedItem<V> ci = map.get(key);
        // getItem() refreshes the last-access time, which pushes back timeout eviction.
        return ci == null ? null : ci.getItem();
    }

    /**
     * Searches the cache and returns the key id of the cached object,
     * or {@code null} if not found.
     *
     * @param value the object to search for in the map
     *
     * @return the id of the object
     */
    public K findKey(V value) {
        // Iterate the entries directly; a get() on the access-ordered map would reorder it mid-iteration
        synchronized (map) {
            for (Map.Entry<K, CachedItem<V>> entry : map.entrySet()) {
                CachedItem<V> ci = entry.getValue();
                // Throws NullPointerException if a null value was cached; only the first matching key
                // is returned.
                if (ci.peekItem().equals(value)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Removes the object from the cache by key id, or does nothing if
     * the key is not found. There is no eviction action against the
     * object.
     *
     * @param key the id of the object
     */
    public void remove(K key) {
        // The item's onEvict() is not called.
        map.remove(key);
    }

    /**
     * Retrieves the current size of the cache.
     *
     * @return the number of items currently in the cache
     */
    public int size() {
        return map.size();
    }

    /**
     * Checks to see if the key is present in the cache.
     *
     * @param key the key id to check
     *
     * @return whether or not the key is in the cache
     */
    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    /**
     * Clears the cache of all objects. Each object in the cache will
     * be evicted as a result.
     */
    public void clear() {
        // Holding the lock keeps puts and gets out between the forced eviction and the clear.
        synchronized (map) {
            // Do this the hard way so we can trigger event-handling
            runTheEvictor(true);
            // Entries whose onEvict() rejected eviction are removed here as well, despite the
            // rejection.
            map.clear();
        }
    }

    /**
     * Evicts stale entries in the cache.
     */
    protected void runEvictor() {
        // Lifetime eviction also depends on a positive timeout, since this check returns before it
        // is tested.
        if (timeoutMs <= 0) return;
        synchronized (map) {
            runTheEvictor(false);
        }
    }

    /**
     * Runs through the cache looking for eligible entries to evict.
     * Eviction is done as a two-step process so we don't get concurrent
     * modification exceptions. Allows optional force option to unceremoniously
     * evict everything in the cache.
     * <p>
     * Caller must hold lock for the map.
     *
     * @param force whether every entry is evicted regardless of its timestamps
     */
    private void runTheEvictor(boolean force) {
        Map<K, CachedItem<V>> deadEntries = new HashMap<>();
        Set<K> deadKeys = new HashSet<>();

        // Evictions are collected first because removing during this loop would throw
        // ConcurrentModificationException.
        for (Map.Entry<K, CachedItem<V>> item : map.entrySet()) {
            K key = item.getKey();
            CachedItem<V> cached = item.getValue();
            // Check access timeout
            if (force || cached.getElapsed() > timeoutMs) {
                deadEntries.put(key, cached);
                continue;
            }
            // Check lifetime timeout
            if (lifetimeMs > 0 && cached.getElapsedSinceCreation() > lifetimeMs) {
                deadEntries.put(key, cached);
            }
        }

        for (Map.Entry<K, CachedItem<V>> item : deadEntries.entrySet()) {
            K key = item.getKey();
            CachedItem<V> cached = item.getValue();
            // Try to evict and if successful, add to remove set
            try {
                cached.evictThis();
                deadKeys.add(key);
            }
            // Nothing happens if rejected; keep it in the cache
            // but update its last-access time to prevent another collection
            // from trying it immediately.
            catch (CacheEvictionRejectionException e) {
                // A rejected entry gets a full new timeout period before onEvict() is tried again
                // by timeout, though lifetime can still select it on the next pass.
                cached.updateLastAccess();
            }
            // Any other exception does not reject the eviction, and must not stop the sweep.
            catch (RuntimeException e) {
                deadKeys.add(key);
            }
        }

        // Only keys whose onEvict() rejected eviction are kept.
        for (K key : deadKeys) {
            map.remove(key);
        }

        deadEntries.clear();
        deadKeys.clear();
    }

}
