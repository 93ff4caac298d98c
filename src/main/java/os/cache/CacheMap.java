package os.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utility class that provides the LRU-like caching mechanism for cached objects.
 */
public class CacheMap<K, V extends CachedItem<? extends Cacheable>>
        extends LinkedHashMap<K, V> {

    private int maxItems;

    /**
     * @param maxItems the maximum number of items kept; zero or less means no limit
     */
    protected CacheMap(int maxItems) {
        // The initial table is about a third over capacity so it holds maxItems at a 0.75 load
        // factor; for example, 100 gives 134. The floor is 10, and the final true selects access
        // order for LRU.
        super(Math.abs(Math.max(Math.round(maxItems * 1.34f), 10)), 0.75f, true);
        this.maxItems = maxItems;
    }

    protected int getMaxItems() {
        return maxItems;
    }

    protected void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V put(K key, V value) {
        return super.put(key, value);
    }

    /**
     * Evicts the eldest item in the cache.
     * @param entry the eldest entry
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> entry) {
        boolean evicted = false;
        // The eldest entry is the least recently accessed one. A capacity of zero or less means no
        // size limit.
        if (maxItems > 0 && size() > maxItems) {
            // getItem() refreshes the timestamp, so an entry that rejects eviction stays for a new
            // timeout period. Any other exception thrown by onEvict() here reaches put().
            Cacheable c = entry.getValue().getItem();
            try {
                c.onEvict();
                evicted = true;
            } catch (CacheEvictionRejectionException e) {
                // Rejected: the eldest entry is kept, as the reaper keeps it.
            }
        }
        return evicted;
    }

}
