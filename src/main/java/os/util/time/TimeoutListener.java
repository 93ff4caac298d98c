/*
 * Receives timeout notifications; Watchdog calls timeoutOccured on its own thread when it bites.
 */
package os.util.time;

import java.util.EventListener;

public interface TimeoutListener extends EventListener
{
   public void timeoutOccured(TimeoutEvent event);
}
