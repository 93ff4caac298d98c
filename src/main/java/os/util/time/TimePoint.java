/*
 * Holds an instant as milliseconds since the Java Date epoch and derives every other form from
 * that single long. Instances are made from the wall clock, a Date, another point or a value in a
 * TimeUnit, and the shifting methods return new points after converting the amount to
 * milliseconds. The named ahead and behind helpers go through ahead(long, TimeUnit), and behind
 * only negates the amount before doing so. Durations enter and leave as whole milliseconds.
 */
package os.util.time;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Immutable Time Point.
 * 
 * internal value has resolution of ms
 */
public class TimePoint 
{
	// ===============================================================
	// Private members
	// ===============================================================
	private final long value;

	// ===============================================================
	// constructors
	// ===============================================================
	public TimePoint()
	{
		this.value = System.currentTimeMillis();
	}

   /**
    * Copies the millisecond value, so the new point equals tp.
    */
   public TimePoint(TimePoint tp)
   {
      this.value = tp.getValue();
   }
   
   public TimePoint(long value)
   {
      this(value, TimeUnit.MILLISECONDS);
   }
   
   public TimePoint(long value, TimeUnit unit)
   {
      switch (unit)
      {
         // Sub-millisecond units are rounded to the nearest millisecond: 1,500,000 ns becomes 2
         // ms.
         case NANOSECONDS:  this.value = Math.round(value / 1000.0 / 1000); break;
         case MICROSECONDS: this.value= Math.round(value / 1000.0); break;
         case MILLISECONDS: this.value = value; break;
         case SECONDS:      this.value = value * 1000; break;
         // MIN, HOUR and DAY are counts of seconds, so the extra factor of 1000 turns them into
         // milliseconds.
         case MINUTES:      this.value = value * 1000 * MIN; break;
         case HOURS:        this.value = value * 1000 * HOUR; break;
         case DAYS:         this.value = value * 1000 * DAY; break;
         default: throw new IllegalStateException("Unknown TimeUnit value: " + unit);
      };
   }
   
   public TimePoint(Date date)
	{
		this.value = date.getTime();
	}

   public long getValue()
   {
      return this.value;
   }
   
	@Override
	public String toString()
	{
		// Formats through java.util.Date, which renders the instant in the default time zone.
		return getDate().toString();
	}

	public long getTime()
	{
		return value;
	}

	public Date getDate()
	{
		return new Date(value);
	}

	public Duration getInterval(TimePoint other)
	{
		// The difference is made non-negative, so the interval does not depend on which point is
		// earlier.
		long difference = value - other.getTime();
		
		if (difference < 0)
			difference = -difference;

		return new Duration(difference, TimeUnit.MILLISECONDS);
	}

	public TimePoint ahead(long value, TimeUnit unit) throws IllegalArgumentException
	{
		long delta = value;

		// Cases fall through without break: NANOSECONDS divides by 1000 twice, and DAYS multiplies
		// by 24, 60, 60 and 1000 in turn, so 2 DAYS adds 172,800,000 ms. Division truncates, so
		// 1,999,999 ns adds 1 ms, unlike the rounding constructor.
		switch (unit)
		{
			case NANOSECONDS: delta = delta / 1000;
			case MICROSECONDS: delta = delta / 1000;
			case MILLISECONDS:
				break;

			case DAYS:     delta = delta * 24;
			case HOURS:    delta = delta * 60;
			case MINUTES:  delta = delta * 60;
			case SECONDS:  delta = delta * 1000; break;

			default:
				throw new IllegalArgumentException(unit + ": illegal time unit for a time point");
		}

		return new TimePoint(this.value + delta);
	}

   public TimePoint aheadMs(long ms)
   {
      try
      {
         return ahead(ms, TimeUnit.MILLISECONDS);
      }
      catch (IllegalArgumentException e)
      {
         return new TimePoint(this.value);
      }
   }
   
   public TimePoint aheadSec(long sec)
   {
      try
      {
         return ahead(sec, TimeUnit.SECONDS);
      }
      catch (IllegalArgumentException e)
      {
         return new TimePoint(this.value);
      }
   }

   public TimePoint aheadMinutes(long minutes)
   {
      try
      {
         return ahead(minutes, TimeUnit.MINUTES);
      }
      catch (IllegalArgumentException e)
      {
         return new TimePoint(this.value);
      }
   }

   public TimePoint aheadHour(long hours)
   {
      try
      {
         return ahead(hours, TimeUnit.HOURS);
      }
      catch (IllegalArgumentException e)
      {
         return new TimePoint(this.value);
      }
   }

   public TimePoint aheadDay(long days)
   {
      try
      {
         return ahead(days, TimeUnit.DAYS);
      }
      catch (IllegalArgumentException e)
      {
         return new TimePoint(this.value);
      }
   }
   
   public TimePoint ahead(Duration d)
   {
      // Sub-millisecond parts of the Duration are dropped before the shift.
      return this.aheadMs(d.getMilliseconds());
   }
      
   public TimePoint behind(long value, TimeUnit unit) throws IllegalArgumentException
	{
		// The amount is negated before the unit conversion, so truncation of fine units goes
		// toward zero in both directions.
		return this.ahead(-value, unit);
	}

   public TimePoint behindMs(long ms)
   {
      try
      {
         return behind(ms, TimeUnit.MILLISECONDS);
      }
      catch (IllegalArgumentException e)
      {
         return new TimePoint(this.value);
      }
   }
   
   public TimePoint behindSec(long sec)
   {
      try
      {
         return behind(sec, TimeUnit.SECONDS);
      }
      catch (IllegalArgumentException e)
      {
         return new TimePoint(this.value);
      }
   }
   
   public TimePoint behindMinutes(long minutes)
   {
      try
      {
         return behind(minutes, TimeUnit.MINUTES);
      }
      catch (IllegalArgumentException e)
      {
         return new TimePoint(this.value);
      }
   }
   
   public TimePoint behindHour(long hours)
   {
      try
      {
         return behind(hours, TimeUnit.HOURS);
      }
      catch (IllegalArgumentException e)
      {
         return new TimePoint(this.value);
      }
   }
   
   public TimePoint behindDay(long days)
   {
      try
      {
         return behind(days, TimeUnit.DAYS);
      }
      catch (IllegalArgumentException e)
      {
         return new TimePoint(this.value);
      }
   }
   
   public TimePoint behind(Duration d)
   {
      return this.behindMs(d.getMilliseconds());
   }
   
   /**
    * Compares the values directly rather than subtracting them, so the result cannot overflow.
    */
   public int compareTo(TimePoint tp)
   {
      if (this.value == tp.value)
         return 0;
      
      if (this.value < tp.value)
         return -1;
      else
         return 1;
   }
   
   @Override
   public int hashCode()
   {
      int hash = 5;
      // Folds the high and low 32 bits of the millisecond value into the hash, matching equals,
      // which compares only value.
      hash = 37 * hash + (int) (this.value ^ (this.value >>> 32));
      return hash;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj == null)
      {
         return false;
      }
      if (getClass() != obj.getClass())
      {
         return false;
      }
      final TimePoint other = (TimePoint) obj;
      if (this.value != other.value)
      {
         return false;
      }
      return true;
   }
	
	// ===============================================================
	// other constants (in seconds)
	// ===============================================================
	private static final int MIN = 60;
	/**
	 * These are second counts used by the TimeUnit constructor; declaring them last has no effect,
	 * since constructors run only after class initialization.
	 */
	private static final int HOUR = 60 * MIN;
	private static final int DAY = 24 * HOUR;
}
