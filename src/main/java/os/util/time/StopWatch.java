/*
 * Measures elapsed real time from a start reading of System.nanoTime, taken on construction and
 * again on each start or reset. Every getter reads the clock again and subtracts start, so two
 * getters called one after another see slightly different elapsed times.
 */
package os.util.time;

import java.util.concurrent.TimeUnit;

/** 
 * Use the following methods to measure the difference between two
 * timestamps in real time.
 * 
 * StopWatch sw = new StopWatch();
 *
 * // do something here
 *
 * System.out.println(sw.getNanoseconds());
 * 
 * 
 */
public class StopWatch 
{
   // ============================================================
   // Static Fields
   // ============================================================
	public static final long   MS_NANO_LONG    = 1000000;	
	public static final double MS_NANO_DOUBLE  = 1000000;
	public static final double SEC_NANO_DOUBLE = 1000000000;
	public static final double MIN_NANO_DOUBLE = 60000000000D;

   public static final long   U_NANO_LONG     = 1000;
   public static final double U_NANO_DOUBLE   = 1000;
	
   // ============================================================
   // Protected Fields
   // ============================================================
   /** start of the sample*/
	protected long start = -1;

   // ============================================================
   // Contructors
   // ============================================================
   public StopWatch()
	{
		start();
	}
	
   /**
    * Moves the start back by offset milliseconds, so the watch begins already showing that much
    * elapsed time.
    */
   public StopWatch(long offset)
   {
      this.start = System.nanoTime() - getNanos(offset);
   }

   // ============================================================
   // Public Methods
   // ============================================================
   public Duration sample()
	{
		long nanos = getNanoseconds();
		// getNanoseconds already counts nanoseconds, so this conversion keeps the value unchanged.
		return new Duration(nanos, TimeUnit.NANOSECONDS);
	}

   public static long getNanos(long ms)
   {
      return ms * MS_NANO_LONG;
   }
   
   public static double getMillis(long nanos)
   {
      return nanos / MS_NANO_DOUBLE;
   }
   
	/**
	 * Same effect as start; both take a new start reading.
	 */
	public void reset()
	{
		start = System.nanoTime();
	}
	
	public void start()
	{
		start = System.nanoTime();
	}

	public long getMinutes()
	{
		long nanos = System.nanoTime() - start;
		// Dividing by a double and then casting truncates toward zero: 90 s worth of nanoseconds
		// gives 1 minute.
		return (long)(nanos / MIN_NANO_DOUBLE);
	}
	
	public long getSeconds()
	{
		long nanos = System.nanoTime() - start;
		return (long)(nanos / SEC_NANO_DOUBLE);
	}
	
	public long getMilliseconds()
	{
		long nanos = System.nanoTime() - start;
		return (long)(nanos / MS_NANO_DOUBLE);
	}
	
	public long getMicroseconds()
	{
		long nanos = System.nanoTime() - start;
		return (long)(nanos / U_NANO_DOUBLE);
	}
	
	public long getNanoseconds()
	{
		return System.nanoTime() - start;
	}
	
	@Override
	public String toString()
	{
		// Prints at most three unit parts, for example 1,250,003,000 ns gives 1s 250ms 3us.
		return Duration.format(getNanoseconds(), 3);
	}
}
