package os.util.time;

public class WatchdogTest implements TimeoutListener
{
   /**
    * Bites after 5000 ms without a reprieve.
    */
   Watchdog w = new Watchdog("cujo", 5000);

   private void execute() throws Exception
   {
      w.addTimeoutListener(this);
      w.start();

      while (true)
      {
         System.out.print(">>> ");
         // Each line of input reprieves the watchdog.
         // The program ends at end of input.
         if (System.in.read() < 0)
         {
            break;
         }
         w.reprieve();
      } 
   }

   public void timeoutOccured(TimeoutEvent event)
   {
      System.out.println("\n\n *** watchdog bites ***");
      // Restarts from inside the callback, which works because run has already set stopped.
      w.start();
   }

   public static void main(String[] args) throws Exception
   {
      new WatchdogTest().execute();
   }
}
