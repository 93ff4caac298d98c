/*
 * Exercises ClockPoint ordering, millisecond and Duration shifts, offsets from the current moment,
 * and conversion to wall time through TimePoint.
 */
package os.util.time;

import static org.junit.Assert.*;

import org.junit.Test;

public class ClockPointTest
{
   @Test
   public void ordersPointsAndMeasuresOffsets()
   {
      ClockPoint now = new ClockPoint();
      ClockPoint future = ClockPoint.future(60000);
      assertTrue(now.compareTo(future) < 0);
      assertTrue(future.compareTo(now) > 0);
      assertTrue(future.compareTo(ClockPoint.MAX) < 0);
      // Moving 1500 ms ahead and then back gives an equal point, so the two shifts undo each other
      // exactly.
      assertEquals(0, now.aheadMs(1500).behindMs(1500).compareTo(now));
      assertEquals(now.aheadMs(2000), now.ahead(Duration.SECOND.multiply(2)));
      assertEquals(now.behindMs(2000), now.behind(Duration.SECOND.multiply(2)));

      long ms = future.offsetMs();
      // Some time passes between future(60000) and offsetMs(), so the offset can only be somewhat
      // below 60000.
      assertTrue(ms > 50000 && ms < 60000);
      assertTrue(future.offset().isFuture());
      ClockPoint.Offset past = now.behindMs(5000).offset();
      assertFalse(past.isFuture());
      assertTrue(past.getMs() <= -5000);
      assertTrue(past.getNanos() <= 0);
      // Zero milliseconds with zero nanoseconds is not future. A single positive nanosecond is
      // enough to make it future.
      assertFalse(new ClockPoint.Offset(0, 0).isFuture());
      assertTrue(new ClockPoint.Offset(0, 1).isFuture());

      long wall = new TimePoint().aheadSec(60).getTime();
      // The 10-second tolerance absorbs the gap between reading the clock point and reading the
      // wall clock.
      assertTrue(Math.abs(future.toTimePoint().getTime() - wall) < 10000);
      assertTrue(ClockPoint.future(-60000).toTimePoint().getTime() < wall - 100000);
   }
}
