/*
 * Checks that a new StopWatch counts from its construction.
 */
package os.util.time;

import static org.junit.Assert.*;

import org.junit.Test;

public class StopWatchTest
{
   @Test
   public void measuresElapsedTime() throws Exception
   {
      StopWatch sw = new StopWatch();
      Thread.sleep(50);
      long ms = sw.getMilliseconds();
      assertTrue(ms >= 50 && ms < 5000);
   }
}
