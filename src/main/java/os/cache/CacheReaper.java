package os.cache;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Reaper timer used to trigger time-based cache evictions. Caches
 * register themself with the reaper but are tracked via weak reference
 * to avoid memory leaks if the cache is simply unregistered or de-scoped.
 */
public class CacheReaper extends TimerTask {

    /**
     * Thirty seconds, so timeout eviction can lag by up to that much beyond timeoutMs.
     */
    private static final long REAP_INTERVAL = 1000L * 30L;
    private static final CacheReaper instance = new CacheReaper();

    private final HashSet<WeakReference<Cache>> caches = new HashSet<>();

    /**
     * Creates and launches the singleton instance
     */
    private CacheReaper() {
        // A daemon timer does not keep the JVM alive.
        Timer timer = new Timer("Cache Reaper", true);
        timer.scheduleAtFixedRate(this, REAP_INTERVAL, REAP_INTERVAL);
    }

    /**
     * Registers a cache for time-based eviction.
     * 
     * @param cache a newly-created cache to maintain in the reaper
     */
    public static void registerCache(Cache cache) {
        instance.trackCache(cache);
    }

    /**
     * Adds the cache to the tracking list.
     * @param cache the cache to track
     */
    private void trackCache(Cache cache) {
        synchronized (caches) {
            caches.add(new WeakReference<>(cache));
        }
    }

    @Override
    public void run() {
        // Registration and the sweep share this lock, so a cache registered during a sweep waits
        // for the sweep to finish.
        synchronized (caches) {
            HashSet<WeakReference<Cache>> deadCaches = new HashSet<>();
            for (WeakReference<Cache> ref : caches) {
                Cache c = ref.get();
                // The cache has been collected, so its reference is dropped after the loop to
                // avoid a ConcurrentModificationException.
                if (c == null) {
                    deadCaches.add(ref);
                } else {
                    // This runs on the single timer thread, so a slow onEvict() delays every
                    // cache.
                    c.runEvictor();
                }
            }
            for (WeakReference<Cache> dead : deadCaches) {
                caches.remove(dead);
            }
        }

    }

}
