/*
 * Represents instants on the monotonic System.nanoTime clock as immutable nanosecond values,
 * independent of wall-clock time. Points are made from the current reading, or by shifting it or
 * another point by milliseconds or a Duration, which is converted to nanoseconds with FACTOR.
 * Offsets relative to the moment of the call come back as whole milliseconds or as a millisecond
 * and nanosecond Offset pair. toTimePoint maps a point onto the wall clock by applying that offset
 * to the current TimePoint.
 */
package os.util.time;

import os.util.Fmt;

/**
 *
 *
 */
public class ClockPoint implements Comparable<ClockPoint>
{
   // ============================================================
   // Static Fields
   // ============================================================
   public static final ClockPoint EPOCH = new ClockPoint(0);
   public static final ClockPoint MAX = new ClockPoint(Long.MAX_VALUE);
   /**
    * Nanoseconds per millisecond; every millisecond argument is multiplied by it and every offset
    * divided by it.
    */
   public static final int FACTOR = 1000000;
   
   // ============================================================
   // Private Fields
   // ============================================================
   private final long value;

   // ============================================================
   // Constructors
   // ============================================================
   public ClockPoint()
   {
      this.value = System.nanoTime();
   }

   /**
    * Takes a raw nanosecond value for the constants and the shifting methods; it is only
    * comparable with other values from System.nanoTime.
    */
   private ClockPoint(long value)
   {
      this.value = value;
   }

   // ============================================================
   // Inner Classes
   // ============================================================
   public static class Offset
   {
      private final long ms;
      private final int nanos;
      
      public Offset(long ms, int nanos)
      {
         this.ms = ms;
         this.nanos = nanos;
      }
      
      /**
       * True only when the offset is strictly positive: ms decides unless it is zero, and then the
       * sign of nanos decides, so 0 ms and 0 ns is not future.
       */
      public boolean isFuture()
      {
         if (ms > 0)
            return true;
         
         if (ms < 0)
            return false;
         
         if (nanos > 0)
            return true;
         
         return false;
      }
      
      public long getMs()
      {
         return ms;
      }
      
      public int getNanos()
      {
         return nanos;
      }
      
      @Override
      public String toString()
      {
         // nanos is always below FACTOR in magnitude, so frac is the fraction of a millisecond,
         // with the same sign as ms.
         double frac = (double) nanos / FACTOR;
         return Fmt.doubleToString(ms + frac, 3) + "ms";
      }
   }
   
   // ============================================================
   // Public Methods
   // ============================================================
   public long getValue()
   {
      return value;
   }
   
   public long offsetMs()
   {
      long offset = value - System.nanoTime();
      // Integer division truncates toward zero, so 1.9 ms ahead gives 1 and 1.9 ms behind gives
      // -1.
      return offset / FACTOR;     
   }

   public Offset offset()
   {
      long totalNanos = value - System.nanoTime();
      long ms = totalNanos / FACTOR;
      // The remainder keeps the sign of totalNanos: -2,500,000 ns gives ms -2 and nanos -500000,
      // so both parts share one sign.
      int nanos = (int)(totalNanos % FACTOR);
      return new Offset(ms, nanos);
   }
   
   public static ClockPoint future(long ms)
   {
      long nanos = ms * FACTOR;
      return new ClockPoint(System.nanoTime() + nanos);
   }

   public static ClockPoint future(Duration d)
   {
      long nanos = d.getMilliseconds() * FACTOR;
      return new ClockPoint(System.nanoTime() + nanos);
   }

   public ClockPoint aheadMs(long value)
   {
      long nanos = value * FACTOR;
      return new ClockPoint(this.value + nanos);
   }

   public ClockPoint ahead(Duration d)
   {
      return aheadMs(d.getMilliseconds());
   }

   public ClockPoint behindMs(long value)
   {
      long nanos = value * FACTOR;
      return new ClockPoint(this.value - nanos);
   }

   public ClockPoint behind(Duration d)
   {
      return behindMs(d.getMilliseconds());
   }

   /**
    * Compares the raw values directly instead of subtracting them, so the result cannot overflow
    * an int.
    */
   public int compareTo(ClockPoint cp)
   {
      if (this.value == cp.value)
      {
         return 0;
      }
      else if (this.value < cp.value)
      {
         return -1;
      }
      else
      {
         return +1;
      }
   }
   
   public TimePoint toTimePoint()
   {
      TimePoint now = new TimePoint();
      long offsetMs = this.offsetMs();
      
      // Positive offsets move forward from now and negative ones move backward by their magnitude;
      // the result has millisecond resolution because offsetMs truncates.
      if (offsetMs >= 0)
         return now.aheadMs(offsetMs);
      else
         return now.behindMs(Math.abs(offsetMs));
   }

   @Override
   public int hashCode()
   {
      int hash = 7;
      hash = 59 * hash + (int)(this.value ^ (this.value >>> 32));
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
      final ClockPoint other = (ClockPoint)obj;
      if (this.value != other.value)
      {
         return false;
      }
      return true;
   }
}
