package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

/**
 * This thread runs periodically, refreshes the schedules
 * from the filesystem and checks for timed out threads.
 */
public class BGScheduleChecker extends Thread
{
   private boolean stopRequested;
   private final Scheduler scheduler;

   /**
    * Constructor used by BridgeGate.
    * 
    * @param _scheduler  the Scheduler instance that the checker works on
    */
   public BGScheduleChecker(Scheduler _scheduler)
   {
      super("BridgeGate Schedule Checker");
      scheduler = _scheduler;
   }

   /**
    * Requests that the thread clean itself up and exit
    */
   synchronized void requestStop()
   {
      if (stopRequested) { return; }
      stopRequested = true;
      interrupt();
   }

   /**
    * Used for checking if the thread needs to stop
    * 
    * @return true if the thread should clean up and stop, false otherwise
    */
   synchronized boolean isStopRequested()
   {
      return stopRequested;
   }

   /**
    * Executes the loop of checking for new schedules
    */
   @Override
   public void run()
   {
      // The stop flag is checked after the refresh, before sleeping and in the loop condition, so
      // a stop request ends the loop at the next check whichever step it arrives during.
      do
      {
         try
         {
            //check for new schedule files
            scheduler.refreshFromFileSystem(false);

            //stop early if requested
            if (isStopRequested()) { break; }
            
            //check for timed out threads
            scheduler.checkForTimedOutThreads();
         }
         catch(Throwable t)
         {
            // Any failure is logged and the loop keeps running, so one bad refresh never stops
            // scheduling.
            Log.error(getClass(), LocalizedText.encodeKey("PROCESS_SCHED_EXCEPTION_") + t.getMessage(), t);
         }
         finally
         {
            if (isStopRequested()) { break;}
            try
            {
               //sleep for a short while
               sleep(BridgeGateController.getInstance().getSchedulerSleepTime());
            }
            catch (InterruptedException ie)
            {
               //do nothing
            }
         }
      }
      while (!isStopRequested());

      Log.info(getClass(), LocalizedText.getLocalizedString("FRG_SCHED_SHUTDOWN"));
   }

}
