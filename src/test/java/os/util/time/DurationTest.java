/*
 * Checks Duration formatting and its arithmetic, comparison and breakdown into units. Formatting
 * puts the largest unit first and skips zero units. A fixed sum D of one day, two hours, three
 * minutes and four seconds is used throughout.
 */
package os.util.time;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DurationTest
{
   /**
    * D is 86400 + 7200 + 180 + 4 = 93784 seconds, which is the millisecond value checked below.
    */
   private static final Duration D = new Duration(1, TimeUnit.DAYS)
         .add(new Duration(2, TimeUnit.HOURS)).add(Duration.MINUTE.multiply(3))
         .add(Duration.SECOND.multiply(4));

   @Test
   public void formatsLargestUnitsFirst()
   {
      Duration d = Duration.HOUR.add(Duration.SECOND.multiply(5));
      assertEquals("1h 5s", d.toString());
      // a skipped zero unit uses up a place
      assertEquals("1h", d.toString(2));
      assertEquals("1 hours 5 seconds", d.toString(Duration.Verbosity.LONG));
      // By default only three places are shown, so D's four seconds drop off.
      assertEquals("1d 2h 3m", D.toString());
      // Eight days are shown as one week and one day.
      assertEquals("1w 1d", Duration.DAY.multiply(8).toString());
      // 1250003000 ns splits into 1 s, 250 ms and 3 us.
      assertEquals("1s 250ms 3us", Duration.format(1250003000L, 3));
      // A negative length formats as the empty string.
      assertEquals("", Duration.format(-5, 3));
      // units below the smallest are dropped, the smallest rounded
      long nanos = Duration.MINUTE.add(Duration.SECOND.multiply(31)).getNanos();
      // With minutes as the smallest unit, 1 minute 31 seconds becomes 2m when the last flag is
      // true and 1m when it is false.
      assertEquals("2m", Duration.format(nanos, 3, Duration.Verbosity.SHORT, Duration.Unit.MINUTE, true));
      assertEquals("1m", Duration.format(nanos, 3, Duration.Verbosity.SHORT, Duration.Unit.MINUTE, false));
   }

   @Test
   public void arithmeticAndComparison()
   {
      assertEquals(93784000L, D.getMilliseconds());
      assertEquals(1, D.getDays());
      assertEquals(2, D.getFractionalHours());
      assertEquals(3, D.getFractionalMinutes());
      assertEquals(4, D.getFractionalSeconds());
      // 7384 s is 2 h 3 min 4 s, which is what remains of D after one day.
      assertTrue(D.subtract(Duration.DAY).equals(new Duration(7384, TimeUnit.SECONDS)));
      assertTrue(D.greaterThan(Duration.DAY) && Duration.DAY.lessThan(D));
      assertEquals(-1, Duration.HOUR.compareTo(D));
      assertEquals(0, Duration.MILLISECOND.multiply(3).add(Duration.MICRO).compareTo(3));
      // Both 2.5 s and an exact 2 s give 3 one-second ticks.
      assertEquals(3, new Duration(2500, TimeUnit.MILLISECONDS).getTicks(Duration.SECOND));
      assertEquals(3, new Duration(2, TimeUnit.SECONDS).getTicks(Duration.SECOND));
      // assertSame shows getLowestFactor returns the shared constant for the largest unit that
      // divides the duration evenly: HOUR for 2 h, SECOND for 90 s, MILLISECOND for 1500 ms.
      assertSame(Duration.HOUR, Duration.HOUR.multiply(2).getLowestFactor());
      assertSame(Duration.SECOND, new Duration(90, TimeUnit.SECONDS).getLowestFactor());
      assertSame(Duration.MILLISECOND, new Duration(1500, TimeUnit.MILLISECONDS).getLowestFactor());
   }
}
