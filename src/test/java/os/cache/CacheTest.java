/*
 * Checks Cache through its public calls: eviction of the least recently used entry at capacity,
 * entries that refuse eviction by throwing CacheEvictionRejectionException from onEvict, a findKey
 * that holds off a put from another thread, the time-based sweep run through runEvictor, and
 * clear. Each Item adds its name to the shared evicted list whenever onEvict is called. Each test
 * can therefore check which items were asked to leave and, separately, which keys are still
 * present.
 */
package os.cache;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class CacheTest {

    /**
     * Written from whichever thread calls onEvict and read by the test thread, so a thread-safe
     * list is used; JUnit makes a new test instance per method, so the list starts empty in each
     * test.
     */
    private final List<String> evicted = new CopyOnWriteArrayList<>();

    private class Item implements Cacheable {
        final String name;
        final boolean reject;

        Item(String name, boolean reject) {
            this.name = name;
            this.reject = reject;
        }

        @Override
        public void onEvict() {
            // The name is recorded before deciding whether to refuse, so a refused eviction still
            // shows up in evicted.
            evicted.add(name);
            if (reject) {
                throw new CacheEvictionRejectionException(name);
            }
        }
    }

    @Test(timeout = 10000)
    public void capacityEvictsLeastRecentlyUsed() {
        // With capacity 2, reading "a" leaves "b" as the least recently used entry, so the put of
        // "c" is expected to evict "b" and keep two entries.
        Cache<String, Item> cache = new Cache<>(2, 60000);
        cache.put("a", new Item("a", false));
        cache.put("b", new Item("b", false));
        assertEquals("a", cache.get("a").name);
        cache.put("c", new Item("c", false));
        assertEquals(List.of("b"), evicted);
        assertTrue(cache.containsKey("a") && cache.containsKey("c"));
        assertFalse(cache.containsKey("b"));
        assertEquals(2, cache.size());
    }

    @Test(timeout = 10000)
    public void putKeepsEldestThatRejectsEviction() {
        // Capacity 1: putting "b" asks "busy" to leave, it throws, and both keys are expected to
        // remain, one more than the capacity.
        Cache<String, Item> cache = new Cache<>(1, 60000);
        cache.put("busy", new Item("busy", true));
        cache.put("b", new Item("b", false));
        assertEquals(List.of("busy"), evicted);
        assertTrue(cache.containsKey("busy") && cache.containsKey("b"));
    }

    @Test(timeout = 10000)
    public void findKeyHoldsOffConcurrentPut() throws Exception {
        Cache<String, Item> cache = new Cache<>(10, 60000);
        // The putter is started from inside the overridden equals of "a", that is, while findKey
        // is comparing entries. It waits up to 200 ms, and the put is expected to stay blocked
        // until findKey returns. equals answers false, so the search goes on and finds "b".
        Thread putter = new Thread(() -> cache.put("c", new Item("c", false)));
        cache.put("a", new Item("a", false) {
            @Override
            public boolean equals(Object o) {
                // another thread puts while findKey() is iterating
                putter.start();
                try {
                    putter.join(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return false;
            }
        });
        Item b = new Item("b", false);
        cache.put("b", b);
        assertEquals("b", cache.findKey(b));
        // Waits without a limit for the held-off put, which can only finish after findKey has
        // released the cache; all three keys are then present.
        putter.join();
        assertEquals(3, cache.size());
    }

    @Test(timeout = 20000)
    public void reaperEvictsByTimeoutAndLifetime() throws Exception {
        // With a 200 ms timeout and a 600 ms sleep, "old" has been idle three timeouts, while
        // "fresh" was just added, so one sweep removes only "old".
        Cache<String, Item> byTimeout = new Cache<>(10, 200);
        byTimeout.put("old", new Item("old", false));
        Thread.sleep(600);
        byTimeout.put("fresh", new Item("fresh", false));
        byTimeout.runEvictor();
        assertEquals(List.of("old"), evicted);
        assertTrue(byTimeout.containsKey("fresh"));

        evicted.clear();
        // The third argument sets a 500 ms lifetime. The 1200 ms sleep exceeds it while the 60 s
        // timeout is far off, so only the lifetime can account for "aged" going despite the get
        // just before the sweep.
        Cache<String, Item> byLifetime = new Cache<>(10, 60000, 500);
        byLifetime.put("aged", new Item("aged", false));
        Thread.sleep(1200);
        byLifetime.get("aged"); // access does not extend the lifetime
        byLifetime.put("young", new Item("young", false));
        byLifetime.runEvictor();
        assertEquals(List.of("aged"), evicted);
        assertFalse(byLifetime.containsKey("aged"));
        assertTrue(byLifetime.containsKey("young"));
    }

    @Test(timeout = 20000)
    public void rejectedEvictionKeepsItemForAnotherTimeout() throws Exception {
        Cache<String, Item> cache = new Cache<>(10, 200);
        // "busy" idles past the 200 ms timeout and refuses on the first sweep; the immediate
        // second sweep must not ask it again, so evicted keeps exactly one name.
        cache.put("busy", new Item("busy", true));
        Thread.sleep(600);
        cache.runEvictor();
        assertEquals(List.of("busy"), evicted);
        assertTrue(cache.containsKey("busy"));
        cache.runEvictor(); // last access was reset, so it is not tried again at once
        assertEquals(1, evicted.size());
    }

    @Test(timeout = 10000)
    public void sweepGoesOnPastOnEvictThatThrows() throws Exception {
        // A 1 ms timeout and a 50 ms sleep make all three entries due. "failing" records itself
        // and then throws IllegalStateException, and the sweep is expected to carry on to every
        // entry and still leave the cache empty.
        Cache<String, Item> cache = new Cache<>(10, 1);
        cache.put("a", new Item("a", false));
        cache.put("failing", new Item("failing", false) {
            @Override
            public void onEvict() {
                super.onEvict();
                throw new IllegalStateException("failing");
            }
        });
        cache.put("z", new Item("z", false));
        Thread.sleep(50);
        cache.runEvictor(); // as the reaper's timer thread does
        assertEquals(3, evicted.size());
        assertEquals(0, cache.size());
    }

    @Test(timeout = 10000)
    public void clearEvictsEverything() {
        Cache<String, Item> cache = new Cache<>(10, 60000);
        cache.put("a", new Item("a", false));
        cache.put("busy", new Item("busy", true));
        // Unlike put and the sweep, clear is expected to empty the cache even though "busy"
        // refuses; containsAll is used because the order of the calls is not checked.
        cache.clear();
        assertEquals(2, evicted.size());
        assertTrue(evicted.containsAll(List.of("a", "busy")));
        assertEquals(0, cache.size());
    }

}
