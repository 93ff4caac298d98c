package os.util.time;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fires a timeout event unless reprieved within the timeout.
 */
public class Watchdog implements Runnable
{
   // ============================================================
   // Private Fields
   // ============================================================
   // Copied on write, so listeners may be added or removed, even from a callback, while firing.
   private final List<TimeoutListener> listeners = 
                 new CopyOnWriteArrayList<TimeoutListener>();

   private final String name;
   private final long timeout;
   /**
    * Fields are read without the lock in hasBitten and hasStopped, hence volatile.
    */
   private volatile boolean stopped;
   private volatile boolean bitten;
   private long until;
   /**
    * The thread of the latest start(); a thread left from before a stop() ends without firing.
    */
   private Thread thread;

   // ============================================================
   // Constructors
   // ============================================================
   public Watchdog(String name, long timeout)
   {
      this.name = name;
      this.timeout = timeout;
      this.stopped = true;
      this.bitten = false;
   }

   // ============================================================
   // Public Methods
   // ============================================================
   public String getName()
   {
      return this.name;
   }

   public void addTimeoutListener(TimeoutListener l)
   {
      if (l != null)
      {
         listeners.add(l);
      }
   }

   public void removeTimeoutListener(TimeoutListener l)
   {
      if (l != null)
      {
         listeners.remove(l);
      }
   }

   private void fireTimeoutEvent()
   {
      TimeoutEvent event = new TimeoutEvent(this);
      for (TimeoutListener l : listeners)
      {
         l.timeoutOccured(event);
      }
   }

   public boolean hasBitten()
   {
      return this.bitten;
   }

   public boolean hasStopped()
   {
      return this.stopped;
   }

   /**
    * Does nothing while running. It can be called again after a bite or a stop, and each call
    * starts a fresh daemon thread.
    */
   public synchronized void start()
   {
      if (!stopped)
      {
         return;
      }
      stopped = false;
      bitten = false;
      // Must run after stopped and bitten are cleared, or it would throw.
      reprieve();
      Thread t = new Thread(this, name);
      thread = t;
      t.setDaemon(true);
      t.start();
   }

   /**
    * Pushes the deadline out to timeout ms from now. It throws once bitten or stopped, so callers
    * cannot keep a dead watchdog alive.
    */
   public synchronized void reprieve()
   {
      if (bitten)
      {
         throw hasBittenException();
      }
      if (stopped)
      {
         throw stoppedException();
      }
      until = System.currentTimeMillis() + timeout;
   }

   private WatchdogException hasBittenException()
   {
      return newWatchdogException(
              "Watchdog '" + getName() + "' has bitten");
   }

   private WatchdogException stoppedException()
   {
      return newWatchdogException(
              "Watchdog '" + getName() + "' is stopped");
   }

   private WatchdogException newWatchdogException(String message)
   {
      return new WatchdogException(message, this);
   }

   public synchronized void stop()
   {
      stopped = true;
      notifyAll();
   }

   @Override
   public synchronized void run()
   {
      long now;
      // wait releases the lock, so reprieve can move until and stop can wake the loop. The loop
      // then re-checks the new deadline.
      while (!stopped && thread == Thread.currentThread() && until > (now = System.currentTimeMillis()))
      {
         try
         {
            wait(until - now);
         }
         catch (InterruptedException e)
         {
            continue;
         }
      }
      // stopped, superseded by a later start() or no reprieve
      if (!stopped && thread == Thread.currentThread())
      {
         // Sets stopped and bitten before firing, so a listener may call start() again from within
         // the callback.
         stopped = true;
         bitten = true;
         fireTimeoutEvent();
      }
   }
}
