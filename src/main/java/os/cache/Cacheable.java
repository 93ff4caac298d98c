package os.cache;

/**
 * Interface to identify cached objects. Note that implementations must guarantee
 * the call-back to onEvict() has no side effects, does not interact with the cache
 * itself (which would present a deadlock) and--ideally--never throws any exception.
 * The consequences of throwing exceptions from onEvict() is explained in that method.
 *
 * @see CacheEvictionRejectionException
 */
public interface Cacheable {

    /**
     * Called by the cache to notify the caller that the object is being evicted
     * due to exceeding the allowed timeout. If this implementation throws the
     * {@link CacheEvictionRejectionException}, the object will not be evicted
     * and will stay in the cache. This is useful in cases where an object in
     * the cache is being used. The cache facilities will update the last-access
     * time for the object, but does <b>not</b> trigger a new call to the
     * <i>onEvict()</i> method for the object until its <i>next</i> timeout
     * period. Once normal operations cease, the eviction process may call
     * the implementation again.
     *
     * @see CacheEvictionRejectionException
     */
    void onEvict();

}
