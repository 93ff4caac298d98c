package os.util.time;

import static org.junit.Assert.*;

import org.junit.Test;

public class StopWatchTest
{
   @Test
   public void measuresElapsedTime() throws Exception
   {
      StopWatch sw = new StopWatch(61000);
      assertTrue(sw.toString().startsWith("1m 1s"));
      assertEquals(1, sw.getMinutes());
      assertEquals(61, sw.getSeconds());
      assertTrue(sw.sample().getMilliseconds() >= 61000);

      sw.reset();
      Thread.sleep(50);
      long ms = sw.getMilliseconds();
      assertTrue(ms >= 50 && ms < 5000);
      assertTrue(sw.getMicroseconds() >= 50000);
      assertTrue(sw.getNanoseconds() >= 50000000);
      assertEquals(2000000L, StopWatch.getNanos(2));
      assertEquals(1.5, StopWatch.getMillis(1500000), 0);
   }
}
