package os.util.time;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimePointTest
{
   @Test
   public void movesAheadAndBehind()
   {
      TimePoint tp = new TimePoint(1000000L);
      assertEquals(1002000L, tp.aheadSec(2).getTime());
      assertEquals(940000L, tp.behindMinutes(1).getTime());
      assertEquals(1000000L + 3600000L, tp.aheadHour(1).getTime());
      assertEquals(1000000L - 86400000L, tp.behindDay(1).getTime());
      assertEquals(1000250L, tp.aheadMs(250).getTime());
      assertEquals(1001500L, tp.ahead(new Duration(1500, TimeUnit.MILLISECONDS)).getTime());
      assertEquals(995000L, tp.behind(Duration.SECOND.multiply(5)).getTime());
      // sub-millisecond units truncate
      assertEquals(1000002L, tp.ahead(2999999, TimeUnit.NANOSECONDS).getTime());
      assertEquals(999999L, tp.behind(1999, TimeUnit.MICROSECONDS).getTime());
      assertEquals(new TimePoint(2, TimeUnit.SECONDS), new TimePoint(1000L).aheadMs(1000));

      TimePoint later = tp.aheadSec(3);
      assertEquals(3000L, tp.getInterval(later).getMilliseconds());
      assertEquals(3000L, later.getInterval(tp).getMilliseconds());
      assertEquals(-1, tp.compareTo(later));
      assertEquals(1, later.compareTo(tp));
      assertEquals(0, later.compareTo(later.behindMs(0)));
   }
}
