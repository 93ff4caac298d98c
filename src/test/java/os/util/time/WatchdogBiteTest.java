/*
 * Drives Watchdog through its lifecycle. Reprieves within the timeout keep it from biting, and
 * silence lets it bite and stop. A bitten or stopped dog rejects reprieve with a WatchdogException
 * until it is started again. The second test runs the WatchdogTest program in a separate JVM and
 * types lines into it.
 */
package os.util.time;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class WatchdogBiteTest
{
   @Test(timeout = 20000)
   public void bitesAfterTimeoutUnlessReprieved() throws Exception
   {
      final CountDownLatch bite = new CountDownLatch(1);
      final Watchdog w = new Watchdog("rex", 1000);
      // The latch counts down only for events from this dog, so the await below returns on its
      // bite.
      w.addTimeoutListener(e -> { if (e.getSource() == w) bite.countDown(); });
      w.start();
      // 25 reprieves 100 ms apart span 2.5 s, well past the 1000 ms timeout, so only the reprieves
      // keep it quiet.
      for (int i = 0; i < 25; i++)
      {
         Thread.sleep(100);
         w.reprieve();
      }
      assertFalse(w.hasBitten());
      assertEquals(1, bite.getCount());

      assertTrue(bite.await(10, TimeUnit.SECONDS));
      assertTrue(w.hasBitten() && w.hasStopped());
      try
      {
         w.reprieve();
         fail("reprieve after a bite");
      }
      catch (WatchdogException ex)
      {
         assertSame(w, ex.getWatchdog());
         assertEquals("Watchdog 'rex' has bitten", ex.getMessage());
      }

      // a stopped dog stays quiet and refuses reprieve; start() revives it
      final AtomicInteger bites = new AtomicInteger();
      Watchdog s = new Watchdog("fido", 200);
      s.addTimeoutListener(e -> bites.incrementAndGet());
      s.start();
      s.stop();
      // Three times the 200 ms timeout passes with no bite after stop().
      Thread.sleep(600);
      assertEquals(0, bites.get());
      try
      {
         s.reprieve();
         fail("reprieve after stop");
      }
      catch (WatchdogException ex)
      {
         assertEquals("Watchdog 'fido' is stopped", ex.getMessage());
      }
      s.start();
      s.reprieve();
      assertFalse(s.hasStopped());
      s.stop();
   }

   /** Runs the WatchdogTest program as a user would, typing lines and then staying quiet. */
   @Test(timeout = 60000)
   public void programBitesOnlyWhenNoInput() throws Exception
   {
      // The class path is the location holding the compiled test classes, so the child JVM can
      // find WatchdogTest.
      String classes = new File(WatchdogTest.class.getProtectionDomain()
            .getCodeSource().getLocation().toURI()).getPath();
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
            WatchdogTest.class.getName()).redirectErrorStream(true).start();
      final StringBuffer out = new StringBuffer();
      final InputStream in = p.getInputStream();
      Thread reader = new Thread(() -> {
         try
         {
            for (int c; (c = in.read()) >= 0;)
               out.append((char)c);
         }
         catch (Exception e)
         {
         }
      });
      reader.start();
      try
      {
         // Lines are typed only once the program has printed its prompt.
         while (out.indexOf(">>> ") < 0)
            Thread.sleep(50);
         OutputStream typing = p.getOutputStream();
         long last = 0;
         for (int i = 0; i < 14; i++)
         {
            typing.write("hello\n".getBytes());
            typing.flush();
            last = System.nanoTime();
            Thread.sleep(500);
         }
         assertFalse(out.toString(), out.indexOf("watchdog bites") >= 0);

         while (out.indexOf("watchdog bites") < 0)
            Thread.sleep(20);
         // The bite must come at least about 4.9 s after the last line, so it was the quiet spell
         // that set it off.
         assertTrue(System.nanoTime() - last >= 4900000000L);
      }
      finally
      {
         // Killing the child ends its output, which lets the reader loop finish. The join is
         // bounded so the test cannot hang on it.
         p.destroyForcibly().waitFor();
         reader.join(5000);
      }
   }
}
