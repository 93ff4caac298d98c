package os.cache;

/**
 * This class wraps an object stored in the internal cache map.
 * The class tracks the creation date of the cache entry as well
 * as the last time the object held by this cache entry
 * was requested.
 */
public class CachedItem<V extends Cacheable> {

    private final long created;
    private final V item;

    /**
     * This field is not volatile; it is written by readers and by the reaper under separate locks.
     */
    private long lastAccess;

    /**
     * Creates the cache entry and sets the creation time. The last-access
     * timestamp is set as well.
     *
     * @param item the object to cache
     */
    public CachedItem(V item) {
        this.item = item;
        this.created = System.currentTimeMillis();
        // A new entry starts with its last access equal to roughly its creation time.
        updateLastAccess();
    }

    /**
     * Updates the last-access time stamp and returns the Item.
     *
     * @return the cached object
     */
    public V getItem() {
        updateLastAccess();
        return item;
    }

    /**
     * Inspects the cached object without updating the last
     * access timestamp. Ideally, this shouldn't be used to interact with the
     * object other than to read it.
     *
     * @return the cached object
     */
    public V peekItem() {
        return item;
    }

    /**
     * Sets the last-access timestamp to the current time.
     */
    public final void updateLastAccess() {
        lastAccess = System.currentTimeMillis();
    }

    /**
     * Elapsed time in milliseconds since an object was requested. Used in
     * concert with the max-age time in the caching facility to determine
     * clearance for eviction.
     *
     * @return the amount of time elapsed in milliseconds
     */
    public long getElapsed() {
        // This uses wall-clock time, so a clock change shifts the result and can make it negative.
        return System.currentTimeMillis() - lastAccess;
    }

    /**
     * Elapsed time in milliseconds since the object was created by the
     * facility.
     *
     * @return the amount of time elapsed in milliseconds
     */
    public long getElapsedSinceCreation() {
        return System.currentTimeMillis() - created;
    }

    /**
     * Calls the onEvict() method for the cached object.
     */
    public void evictThis() {
        // An exception, including a rejection, passes to the caller.
        item.onEvict();
    }

}
