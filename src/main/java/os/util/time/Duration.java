/*
 * Holds a signed span of time as a single nanosecond count and offers arithmetic, comparison,
 * conversion to larger units and human-readable formatting. Every operation derives its answer
 * from the nanos field, and add, multiply and subtract return a new Duration instead of changing
 * the receiver. Conversions to seconds and above first go through whole milliseconds and then
 * divide by fixed factors, truncating at each step. The static format methods split a nanosecond
 * count into week down to nanosecond parts and print the largest non-zero ones, limited by a
 * precision and an optional smallest unit.
 */
package os.util.time;

import java.util.concurrent.TimeUnit;

/**
 *
 * has a resolution of nanosecond accuracy with the following units:
 * <ul>
 * <li>1 ns</li>
 * <li>1 us == 1000 ns</li>
 * <li>1 ms == 1000 us == 10^6 ns</li>
 * <li>1 s == 1000 ms == 10^9 ns </li>
 * <li>1 minute == 60 s == 60000 ms == 60 * 10^9 ns == 6E10 ns</li>
 * <li>1 hour == 60 minutes == 60 * 6E10 ns == 3.6E12 ns</li>
 * <li>1 day == 24 hours == 24 * 3.6E12 ns == 8.64E13 ns</li>
 * <li>1 week == 7 days == 7 * 8.64E13 ns == 6.048E14 ns</li>
 * <li>1 month = 30 days = 30 * 8.64E13 ns = 2.592E15 ns </li>
 * </ul>
 */
public class Duration
{

   // ============================================================
   // Types
   // ============================================================
   public static enum Verbosity
   {
      SHORT, LONG
   }

   /**
    * Declared from finest to coarsest, so compareTo on two units orders them by size; format
    * relies on that order to skip units finer than its smallest argument.
    */
   public static enum Unit
   {
      NANOSECOND("ns", "ns", NS_VALUE),
      MICROSECOND("us", "us", US_VALUE),
      MILLISECOND("ms", "ms", MS_VALUE),
      SECOND("s", "seconds", SECOND_VALUE),
      MINUTE("m", "minutes", MINUTE_VALUE),
      HOUR("h", "hours", HOUR_VALUE),
      DAY("d", "days", DAY_VALUE),
      WEEK("w", "weeks", WEEK_VALUE),
      /**
       * MONTH uses the approximate 30-day value.
       */
      MONTH("m", "months", APPROX_MONTH_VALUE);
      private final String shortName;
      private final String longName;
      private final long nanos;
      private Unit(String shortName, String longName, long nanos)
      {
         this.shortName = shortName;
         this.longName = longName;
         this.nanos = nanos;
      }
      public String getShortName()
      {
         return shortName;
      }
      public String getLongName()
      {
         return longName;
      }
      /** 
       * returns short or long name of the unit with white space in front if long
       */
      public String getSuffix(Verbosity v)
      {
         // Short names are joined directly to the number, as in 5s, while long names get a leading
         // space, as in 5 seconds.
         if (v==Verbosity.SHORT)
         {
            return getShortName();
         }
         else
         {
            return " " + getLongName();
         }
      }
      public long getNanos()
      {
         return this.nanos;
      }
   }
   
   // ============================================================
   // Static Fields
   // ============================================================
   public static final long NS_VALUE = 1;
   /**
    * Each factor builds on the previous one, so all are exact nanosecond counts;
    * APPROX_MONTH_VALUE assumes 30-day months.
    */
   public static final long US_VALUE = 1000 * NS_VALUE;
   public static final long MS_VALUE = 1000 * US_VALUE;
   public static final long SECOND_VALUE = 1000 * MS_VALUE;
   public static final long MINUTE_VALUE = 60 * SECOND_VALUE;
   public static final long HOUR_VALUE = 60 * MINUTE_VALUE;
   public static final long DAY_VALUE = 24 * HOUR_VALUE;
   public static final long WEEK_VALUE = 7 * DAY_VALUE;
   public static final long APPROX_MONTH_VALUE = 30 * DAY_VALUE;

   /**
    * Shared instances for each unit, used as divisors by the static getters and as the return
    * values of getLowestFactor.
    */
   public static final Duration NANO = new Duration(NS_VALUE);
   public static final Duration MICRO = new Duration(US_VALUE);
   public static final Duration MILLISECOND = new Duration(MS_VALUE);
   public static final Duration SECOND = new Duration(SECOND_VALUE);
   public static final Duration MINUTE = new Duration(MINUTE_VALUE);
   public static final Duration HOUR = new Duration(HOUR_VALUE);
   public static final Duration DAY = new Duration(DAY_VALUE);
   public static final Duration WEEK = new Duration(WEEK_VALUE);
   public static final Duration APPROX_MONTH = new Duration(APPROX_MONTH_VALUE);
   
   /**
    * Number of unit parts printed by the toString and format overloads that take no precision.
    */
   public static final int DEFAULT_PRECISION = 3;

   // ============================================================
   // Protected Fields
   // ============================================================
   /** nanoseconds */
   protected final long nanos;

   // ============================================================
   // Constructors
   // ============================================================
   public Duration(long nanos)
   {
      this.nanos = nanos;
   }
   
   /**
    * TimeUnit.convert saturates at Long.MAX_VALUE or Long.MIN_VALUE when the span does not fit in
    * nanoseconds.
    */
   public Duration(long value, TimeUnit unit)
   {
      this.nanos = TimeUnit.NANOSECONDS.convert(value, unit);
   }

   // ============================================================
   // Public Methods
   // ============================================================
   public long getNanos()
   {
      return this.nanos;
   }
   
   public long getMicroseconds()
   {
      return this.nanos / US_VALUE;
   }
   
   public long getMilliseconds()
   {
      return this.nanos / MS_VALUE;
   }

   /**
    * Converts with truncation, so 1,999,999 ns read as milliseconds gives 1.
    */
   public long getAs(TimeUnit unit)
   {
      return unit.convert(nanos, TimeUnit.NANOSECONDS);
   }
   
   public int getTicks(Duration unit)
   {
      // Integer division plus one: 2.5 s measured in 1 s units gives 2 + 1 = 3, and an exact 2 s
      // also gives 3; the long is then narrowed to int.
      long ticks = this.nanos / unit.getNanos() + 1;
      return (int)ticks;
   }

   public Duration add(Duration d)
   {
      long newd = this.getNanos() + d.getNanos();
      return new Duration(newd);
   }

   /**
    * The int factor is widened and the product is computed in long arithmetic; results beyond the
    * long range wrap.
    */
   public Duration multiply(int factor)
   {
      long newd = this.getNanos() * factor;
      return new Duration(newd);
   }
   
   public Duration subtract(Duration d)
   {
      long newd = this.getNanos() - d.getNanos();
      return new Duration(newd);
   }

   public int compareTo(Duration durr)
   {
      Long first = new Long(getNanos());
      Long second = new Long(durr.getNanos());

      return first.compareTo(second);
   }

   /**
    * Compares whole milliseconds, so sub-millisecond differences are ignored: 1,500,000 ns
    * compared with 1 returns 0.
    */
   public int compareTo(long ms)
   {
      Long first = new Long(getMilliseconds());
      Long second = new Long(ms);

      return first.compareTo(second);
   }

   /**
    * This overloads rather than overrides Object.equals, so a call through an Object reference
    * still uses identity.
    */
   public boolean equals(Duration other)
   {
      return this.getNanos() == other.getNanos();
   }

   public boolean equals(long otherNanos)
   {
      return this.nanos == otherNanos;
   }

   public boolean greaterThan(Duration other)
   {
      long first = getNanos();
      long second = other.getNanos();

      return first > second;
   }

   public boolean lessThan(Duration other)
   {
      long first = getNanos();
      long second = other.getNanos();

      return first < second;
   }
   
   
   // ============================================================
   // the following methods return the fractions left over from
   // seconds to weeks. 
   // ============================================================
   public int getFractionalSeconds()
   {
      // The cast binds before %, so the whole seconds are narrowed to int and then reduced: 125 s
      // gives 5.
      return (int)getSeconds() % 60;
   }

   public int getFractionalMinutes()
   {
      return (int)getMinutes() % 60;
   }

   public int getFractionalHours()
   {
      return (int)getHours() % 24;
   }

   public int getFractionalDays()
   {
      return (int)getDays() % 7;
   }
   
   public long getSeconds()
   {
      // Goes through whole milliseconds, and each larger unit below divides the previous one,
      // truncating at every step.
      return getMilliseconds()/1000;
   }

   public long getMinutes()
   {
      return getSeconds()/60;
   }
   
   public long getHours()
   {
      return getMinutes()/60;
   }
   
   public long getDays()
   {
      return getHours()/24;
   }
   
   public long getWeeks()
   {
      return getDays()/7;
   }

   @Override
   public String toString()
   {
      return format(nanos, DEFAULT_PRECISION, Verbosity.SHORT);
   }

   public String toString(int precision)
   {
      return format(nanos, precision, Verbosity.SHORT);
   }
   
   public String toString(Verbosity v)
   {
      return format(nanos, DEFAULT_PRECISION, v);
   }
   
   public String toString(int precision, Verbosity v)
   {
      return format(nanos, precision, v);
   }

   
   @Override
   public Duration clone()
   {
      // Returns the same instance, since nanos is final and the object cannot change.
      return this;
   }

   // ============================================================
   // convenience methods for handling raw long values to model time
   // ============================================================
   public static final long getSeconds(long nanos)
   {
      // Truncates toward zero, as do the other raw getters below.
      return nanos / SECOND.getNanos();
   }

   public static long getMinutes(long nanos)
   {
      return nanos / MINUTE.getNanos();
   }

   public static long getHours(long nanos)
   {
      return nanos / HOUR.getNanos();
   }

   public static long getDays(long nanos)
   {
      return nanos / DAY.getNanos();
   }

   public static long getWeeks(long nanos)
   {
      return nanos / WEEK.getNanos();
   }

   public static String toString(long nanos)
   {
      return "" + nanos;
   }

   public static String format(long nanos)
   {
      return format(nanos, DEFAULT_PRECISION);
   }
   
   public Duration getLowestFactor()
   {
      // Tries units from largest to smallest and returns the first one that the count reaches and
      // divides exactly: 7,200,000 ms gives HOUR, and 90,000 ms gives SECOND because 90,000 is not
      // a multiple of 60,000; 0 or anything under a second gives MILLISECOND.
      if (this.getMilliseconds() >= WEEK.getMilliseconds() &&
          this.getMilliseconds() % WEEK.getMilliseconds() == 0)
         return WEEK;
      
      if (this.getMilliseconds() >= DAY.getMilliseconds() &&
          this.getMilliseconds() % DAY.getMilliseconds() == 0)
         return DAY;
      
      if (this.getMilliseconds() >= HOUR.getMilliseconds() &&
          this.getMilliseconds() % HOUR.getMilliseconds() == 0)
         return HOUR;
      
      if (this.getMilliseconds() >= MINUTE.getMilliseconds() &&
          this.getMilliseconds() % MINUTE.getMilliseconds() == 0)
         return MINUTE;

      if (this.getMilliseconds() >= SECOND.getMilliseconds() &&
          this.getMilliseconds() % SECOND.getMilliseconds() == 0)
         return SECOND;

      return MILLISECOND;
   }

   public static String format(long nanos, int precision)
   {
      return format(nanos, precision, Verbosity.SHORT);
   }

   public static String format(long nanos, int precision, Verbosity v)
   {
      // Defaults to nanosecond as the smallest unit and to no rounding, so every unit may appear
      // up to the precision limit.
      return format(nanos, precision, v, Unit.NANOSECOND, false);
   }
   
   public static String format(long nanos, int precision, Verbosity v, Unit smallest, boolean rounded)
   {
      // The fractional double values are truncated back to long before the remainder is taken,
      // which gives whole microseconds and milliseconds within their next unit.
      double usD = nanos / 1000D;
      double msD = usD / 1000D;
      
      long ns   = nanos % 1000;
      long us   = ((long)usD) % 1000;
      long ms   = ((long)msD) % 1000;
      // Each component is the count in its unit reduced modulo the next larger unit; weeks are not
      // reduced, so months never appear. For a negative count every component is zero or negative,
      // so none is printed.
      long sec  = getSeconds(nanos) % 60;
      long min  = getMinutes(nanos) % 60;
      long hour = getHours(nanos) % 24;
      long day  = getDays(nanos) % 7;
      long week = getWeeks(nanos);
      
      // Rounding adds one to the chosen smallest unit when the next finer component is more than
      // half of it; only that unit's component changes.
      if (rounded)
      {
         switch (smallest)
         {
            case MONTH: break;
            case WEEK: if (day > 3) ++week; break;
            case DAY: if (hour > 12) ++day; break;
            case HOUR: if (min > 30) ++hour; break;
            case MINUTE: if (sec > 30) ++min; break;
            case SECOND: if (ms > 500) ++sec; break;
            case MILLISECOND: if (us > 500) ++ms; break;
            case MICROSECOND: if (ns > 500) ++us; break;
            case NANOSECOND: break;
            default: throw new IllegalStateException("Unknown Unit: " + smallest);
         }
      }

      StringBuilder sb = new StringBuilder(10);
      // Each unit position after the first printed one uses up a place whether or not it prints,
      // so precision counts adjacent units: 1 h 0 min 5 s with precision 2 prints 1h, because the
      // zero minutes take the second place.
      int remainingPlaces = precision;
      boolean started = false;

      // Weeks have no else branch because nothing can have started before them.
      if (week > 0 && smallest.compareTo(Unit.WEEK) <= 0)
      {
         sb.append(week).append(Unit.WEEK.getSuffix(v)).append(" ");
         --remainingPlaces;
         started = true;
      }
      // From here on, a zero or suppressed unit after output has begun still decrements
      // remainingPlaces, so output never reaches past precision consecutive units counted from the
      // first one printed.
      if (day > 0 && remainingPlaces > 0 && smallest.compareTo(Unit.DAY) <= 0)
      {
         sb.append(day).append(Unit.DAY.getSuffix(v)).append(" ");
         --remainingPlaces;
         started = true;
      }
      else if (started)
         --remainingPlaces;

      if (hour > 0 && remainingPlaces > 0 && smallest.compareTo(Unit.HOUR) <= 0)
      {
         sb.append(hour).append(Unit.HOUR.getSuffix(v)).append(" ");
         --remainingPlaces;
         started = true;
      }
      else if (started)
         --remainingPlaces;

      if (min > 0 && remainingPlaces > 0 && smallest.compareTo(Unit.MINUTE) <= 0)
      {
         sb.append(min).append(Unit.MINUTE.getSuffix(v)).append(" ");
         --remainingPlaces;
         started = true;
      }
      else if (started)
         --remainingPlaces;

      if (sec > 0 && remainingPlaces > 0 && smallest.compareTo(Unit.SECOND) <= 0)
      {
         sb.append(sec).append(Unit.SECOND.getSuffix(v)).append(" ");
         --remainingPlaces;
         started = true;
      }
      else if (started)
         --remainingPlaces;

      if (ms > 0 && remainingPlaces > 0 && smallest.compareTo(Unit.MILLISECOND) <= 0)
      {
         sb.append(ms).append(Unit.MILLISECOND.getSuffix(v)).append(" ");
         --remainingPlaces;
         started = true;
      }
      else if (started)
         --remainingPlaces;

      if (us > 0 && remainingPlaces > 0 && smallest.compareTo(Unit.MICROSECOND) <= 0)
      {
         sb.append(us).append(Unit.MICROSECOND.getSuffix(v)).append(" ");
         --remainingPlaces;
         started = true;
      }
      else if (started)
         --remainingPlaces;

      if (ns > 0 && remainingPlaces > 0 && smallest.compareTo(Unit.NANOSECOND) <= 0)
      {
         sb.append(ns).append(Unit.NANOSECOND.getSuffix(v)).append(" ");
         --remainingPlaces;
         started = true;
      }
      else if (started)
         --remainingPlaces;

      // Every part ends with a space, which trim removes from the last one; a zero count gives an
      // empty string.
      return sb.toString().trim();
   }

}
