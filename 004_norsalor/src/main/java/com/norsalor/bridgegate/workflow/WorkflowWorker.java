package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.threadqueue.IWorker;
import com.norsalor.util.log.Log;

import java.util.Map;

/**
 * Runs one workflow per pending file, chaining state from each session into the next until the
 * files run out or a stop flag is raised.
 */
public class WorkflowWorker implements IWorker {

	private final WorkerThread workerThread;

	public WorkflowWorker(WorkerThread workerThread) {
		this.workerThread = workerThread;
	}

	@Override
	public void execute() {
		FileProperties fn = null;
		WFSession wfSession;
		WFSession lastSession = null;
		try {
			while ((fn = workerThread.getNextFileListing()) != null) {
				Log.debug(this.getClass(), "WorkerThread executing workflow " + workerThread.getWorkflowKey());

				// Pass the current FTP connections cache to the new session
				wfSession = new WFSession();
				// Reuses the previous session's cached FTP connections and stop flags so one
				// connection pool serves every file in this run.
				if (lastSession != null) {
					wfSession.setConnections(lastSession.getConnections());
					wfSession.setStopAllWorkflowProcessingAction(lastSession.isStopAllWorkflowProcessingAction());
					wfSession.setActvTxnStopAllWorkflowProcessing(lastSession.isActvTxnStopAllWorkflowProcessing());
				}

				// NEED TO COPY ANY MISCHASHMAP ENTRIES THAT COULD HAVE BEEN SET ON
				// STARTUP!!!!
				try {
					if (workerThread != null && workerThread.getInitialWFSession() != null
							&& workerThread.getInitialWFSession().getMiscHashMap() != null) {
						Map<String, String> initSessMiscMap = workerThread.getInitialWFSession().getMiscHashMap();
						// Copy the selected server from the initial session
						if (initSessMiscMap.get("selectedServer") != null
								&& !initSessMiscMap.get("selectedServer").isEmpty()) {
							// Only a non-empty selectedServer is copied; an empty value leaves the
							// new session without the key.
							wfSession.getMiscHashMap().put("selectedServer", initSessMiscMap.get("selectedServer"));
						}
					}
				} catch (Exception ex) {
					// Copy failures are only logged, so the file is still processed without the
					// startup entries.
					final Exception ex2 = ex;
					Log.debug(this.getClass(),
							() -> " execute() error calling workerThread.getInitialWFSession().getMiscHashMap(): ",
							ex2);
				}
				// END COPY

				lastSession = wfSession;
				wfSession.setFileNameOverride(fn);
				// REMAINING_FILES is read after this file was taken, so it counts the files still
				// waiting behind it.
				wfSession.addSessionOnlyVariable("REMAINING_FILES", workerThread.getPendingFileCount() + "");
				wfSession.getMiscHashMap().put("REMAINING_FILES", workerThread.getPendingFileCount() + "");

				workerThread.executeWorkflow(wfSession);
				// Break out of the loop on any workflow that encounters a StopAllWorkflowsEnd
				// or ActvTxnStopWorkflowGroupEnd
				if (wfSession.isStopAllWorkflowProcessingAction() == true) {
					// lastSession already refers to wfSession here, so the flag is kept for the
					// finally block, which reads it after the loop.
					lastSession.setStopAllWorkflowProcessingAction(wfSession.isStopAllWorkflowProcessingAction());
					break;
				} else if (wfSession.isActvTxnStopAllWorkflowProcessing() == true) {
					lastSession.setActvTxnStopAllWorkflowProcessing(wfSession.isActvTxnStopAllWorkflowProcessing());
					break;
				}
			}
		} finally {
			// Only the last session is closed, since every session in the loop shares its
			// connection cache.
			if (lastSession != null) {
				// Close any FTP connections still open
				lastSession.closeCachedFTPConnections();
				// A stop-all flag closes the whole worker group, not just this thread, so no other
				// thread in the group starts more workflows.
				if (lastSession.isStopAllWorkflowProcessingAction() == true
						&& workerThread instanceof ExecuteWorkflowThread
						&& ((ExecuteWorkflowThread) workerThread).getWorkerGroup() != null) {
					// StopAllWorkflowEnd node was encountered in this thread, close the
					// worker thread group to prevent any more threads from executing!
					((ExecuteWorkflowThread) workerThread).closeWorkerGroup();
				}
			}
		}
	}

}
