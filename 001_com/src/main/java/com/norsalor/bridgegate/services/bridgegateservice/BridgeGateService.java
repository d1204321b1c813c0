/*
 * Returns a text summary of its three workflow arguments, and converts a Calendar's epoch
 * milliseconds into whole days, optionally negated.
 */
package com.norsalor.bridgegate.services.bridgegateservice;

import java.util.Calendar;

public class BridgeGateService
{
   private static final long MS_PER_DAY = 1000 * 60 * 60 * 24;
   
   public BridgeGateService()
   {
   }

   public String processWorkflow (String account, String workflowGroup, String workflow) 
   {
      return "Account: " + account + ", Workflow Group: " + workflowGroup + ", Workflow: " + workflow;
   }

   public int clientTest1 (Calendar theDate, boolean negateAnswer) 
   {
      long theMS = theDate.getTimeInMillis();
      // Integer division truncates toward zero, so 129,600,000 ms (1.5 days) gives 1, and -1.5
      // days gives -1.
      int days = (int)(theMS / MS_PER_DAY);
      if (negateAnswer)
         days = 0 - days;
      return days;
   }
}
