package os.util.time;

import java.util.EventObject;

/**
 * Carries the Watchdog that timed out as its source.
 */
public class TimeoutEvent extends EventObject
{

   /**
    * Constructs a prototypical Event.
    *
    * @param source The object on which the Event initially occurred.
    * @throws IllegalArgumentException if source is null.
    */
   public TimeoutEvent(Object source)
   {
      super(source);
   }
}
