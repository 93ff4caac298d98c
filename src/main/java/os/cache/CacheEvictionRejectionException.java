package os.cache;

/**
 * This is thrown when a cache entry eviction is not allowed to proceed in
 * the {@link Cacheable#onEvict()} call-back. When this happens, the
 * object stays in the cache but the access timeout is reset so that it's
 * lifetime is extended.
 *
 * @see Cacheable#onEvict()
 */
public class CacheEvictionRejectionException extends RuntimeException {

    /**
     * Throw from Cacheable.onEvict() to keep the entry in the cache.
     */
    public CacheEvictionRejectionException() {
    }

    /**
     * @param message the detail message
     */
    public CacheEvictionRejectionException(String message) {
        super(message);
    }

}
