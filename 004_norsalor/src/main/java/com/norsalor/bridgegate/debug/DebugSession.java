/*
 * Holds one debugging session for a workflow. testWorkflow first makes sure the data archive
 * directory exists, then creates a new workflow API, flags its session for test database access
 * and test workflow mode, and runs the given workflow. updateWorkflowBreakPoints copies
 * breakpoints onto the workflow stored at construction.
 */
package com.norsalor.bridgegate.debug;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.TestingSession;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.workflow.BridgeGateWFAPI;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.File;

public class DebugSession extends Thread {

   protected String id = null;
   protected Workflow workflow = null;
   protected String user = "";
   /**
    * Static, so every testWorkflow call on any session overwrites it with the most recent API
    * instance.
    */
   static BridgeGateWFAPI bgwfapi = null;
   protected WFSession wfSession = null;
   protected TestingSession testingSession = null;

   public DebugSession(String id, Workflow wf) {
      super();
      this.workflow = wf;
      this.id = id;
   }

   public static void init() {

   }

   /**
    * Call workflow engine to test the workflow.
    * 
    * @param wf
    */
   public void testWorkflow(Workflow wf) {
      BridgeGateController bgc = BridgeGateController.getInstance();

      try {
         File dataArchive = new File(bgc.getDataArchiveRootDir());
         // mkdirs also creates any missing parent directories.
         if (!dataArchive.exists())
            dataArchive.mkdirs();
      } catch (Throwable e1) {
         // Failing to create the data archive directory must not stop the
         // test run.
      }

      try {
         BridgeGateWFAPI api = new BridgeGateWFAPI();
         bgwfapi = api;
         wfSession = api.getWfSession();
         // Both test flags are set before runWf, so the whole run uses test settings.
         wfSession.setTestDBAccess(true);
         wfSession.setTestWorkflow(true);

         Account account = null;
         // No account is attached; the session receives null.
         wfSession.setAccount(account);
         wfSession.setTestingSession(testingSession);
         api.runWf(wf, wfSession);
      } catch (Exception e) {
         // Exceptions from the test run are deliberately swallowed.
      } catch (Throwable t) {
         // Only non-Exception throwables, such as Errors, reach the caller.
         throw t;
      }
   }

   /**
    * Update the workflow's breakpoints
    * 
    * @param wf
    */
   public void updateWorkflowBreakPoints(Workflow wf) {
      try {
         // Breakpoints from wf are applied to the workflow given to the constructor; any exception
         // is ignored.
         workflow.updateBreakPoints(wf);
      } catch (Exception e) {
      }
   }
}
