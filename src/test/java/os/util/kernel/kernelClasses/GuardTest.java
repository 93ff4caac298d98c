/*
 * Checks Guard as the InvocationHandler behind a dynamic List proxy. Calls from an authorised
 * thread reach the ArrayList delegate; calls from another thread, or from any thread after lock(),
 * are refused. A refusal surfaces as UndeclaredThrowableException with an IllegalAccessException
 * cause, because List methods do not declare that checked exception.
 */
package os.util.kernel.kernelClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class GuardTest {

    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("call went through");
        }
        catch (UndeclaredThrowableException e) {
            assertTrue(e.getCause() instanceof IllegalAccessException);
        }
    }

    @Test(timeout = 10000)
    public void onlyAuthorisedThreadsCallThroughProxy() throws Exception {
        List<String> delegate = new ArrayList<String>();
        Guard guard = new Guard(delegate);
        final List<String> list = (List<String>) Proxy.newProxyInstance(
            List.class.getClassLoader(), new Class[]{List.class}, guard);
        guard.authorize(Thread.currentThread());

        list.add("a");
        assertEquals(1, list.size());
        assertEquals("a", delegate.get(0));

        final AtomicReference<Throwable> other = new AtomicReference<Throwable>();
        // Assertion failures on this thread are kept and rethrown after join, since JUnit sees
        // only failures on the test thread.
        Thread t = new Thread(() -> {
            try {
                assertRefused(() -> list.add("b"));
            }
            catch (Throwable e) {
                other.set(e);
            }
        });
        t.start();
        t.join();
        if (other.get() != null) throw new AssertionError(other.get());
        // Still one element: the refused add never reached the delegate.
        assertEquals(1, delegate.size());

        // After lock even the authorised thread is refused.
        guard.lock();
        assertRefused(() -> list.size());
    }
}
