/*
 * Checks TimePoint shifts in seconds and minutes from a fixed millisecond time, the interval
 * between two points, and their ordering.
 */
package os.util.time;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimePointTest
{
   @Test
   public void movesAheadAndBehind()
   {
      TimePoint tp = new TimePoint(1000000L);
      assertEquals(1002000L, tp.aheadSec(2).getTime());
      assertEquals(940000L, tp.behindMinutes(1).getTime());

      TimePoint later = tp.aheadSec(3);
      // The interval is the same 3000 ms in either order, so getInterval carries no sign.
      assertEquals(3000L, tp.getInterval(later).getMilliseconds());
      assertEquals(3000L, later.getInterval(tp).getMilliseconds());
      assertEquals(-1, tp.compareTo(later));
      assertEquals(1, later.compareTo(tp));
      assertEquals(0, later.compareTo(later.behindMs(0)));
   }
}
