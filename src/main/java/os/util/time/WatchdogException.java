/*
 * Unchecked exception that Watchdog throws from reprieve when it has bitten or is stopped; it
 * carries the watchdog so that handlers can tell which one failed.
 */
package os.util.time;

public class WatchdogException extends IllegalStateException
{
   // ============================================================
   // Private members
   // ============================================================
   private final Watchdog dog;

   // ============================================================
   // Constructors
   // ============================================================
   public WatchdogException(String message, Watchdog dog)
   {
      super(message);
      // Stored as given without a null check.
      this.dog = dog;
   }

   // ============================================================
   // Public Methods
   // ============================================================
   public Watchdog getWatchdog()
   {
      return this.dog;
   }
}
