package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.threadqueue.IWorker;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

/**
 * Runs one service cycle, either as a worker-group run or by draining the pending file listings
 * itself.
 */
public class ServiceWorker implements IWorker {

	private final ServiceThread serviceThread;

	public ServiceWorker(final ServiceThread _serviceThread) {
		this.serviceThread = _serviceThread;
	}

	@Override
	public void execute() {

		// With a worker group, the thread's own run does the work and no per-file loop or session
		// carry-over happens here.
		if ((this.serviceThread.getService()).hasWorkerGroup()) {
			Log.debug(getClass(), "ServiceThread hasWorkerGroup executing workflow " +  this.serviceThread.getServiceKey());
			this.serviceThread.run();
		} else {
			FileProperties fn = null;
			WFSession lastSession = null;
			try {
				// Disabled is checked before each fetch, so disabling stops the loop without
				// consuming another listing.
				while ((!this.serviceThread.isDisabled())
						&& ((fn = this.serviceThread.getNextFileListing()) != null)) {
					boolean doExecuteWorkflow = false;
					// If workflow starts with a non-FileAdapter, process workflow on each cycle. Otherwise,
					// process worfklow only if there is a new file.
					if (!this.serviceThread.isFirstGetDataFileAdapter()) {
						doExecuteWorkflow = true;
						Log.warn(getClass(),
								"ServiceThread workflow has Non-FileAdapter first GetData, ServiceKey=" + this.serviceThread.getServiceKey());
					} else if (this.serviceThread.fileExists(fn)
							&& (!this.serviceThread.isDisabled()) ) {
						// Make sure the file is still there. It is possible for many nodes to
						// be vying to execute the service at the same time. If the file is no
						// longer there, then another node has already executed the workflow.
						doExecuteWorkflow = true;
					}
					if (doExecuteWorkflow) {
						Log.debug(getClass(), "ServiceThread executing workflow, ServiceKey=" + this.serviceThread.getServiceKey());
						// Create a new session. If not the first time, take over connections
						// from last session. On first run, the connections will be null, but
						// will be cached once there is a Non-FileAdapter workflow processor.
						final WFSession wfSession = new WFSession();
						if (lastSession != null) {
							wfSession.setConnections(lastSession.getConnections());
							wfSession
									.setStopAllWorkflowProcessingAction(lastSession.isStopAllWorkflowProcessingAction());
							wfSession
									.setActvTxnStopAllWorkflowProcessing(lastSession.isActvTxnStopAllWorkflowProcessing());
						}
						lastSession = wfSession;
						wfSession.setFileNameOverride(fn);
						// Passed as text; the count is taken before the workflow runs on this
						// file.
						wfSession.addSessionOnlyVariable("REMAINING_FILES",
								this.serviceThread.getPendingFileCount() + "");
						this.serviceThread.executeDistributedWorkflow(wfSession);
						// A stop request ends the loop even when more files remain; the flag is
						// kept on the last session for the finally block.
						if (wfSession.isStopAllWorkflowProcessingAction()) {
							lastSession.setStopAllWorkflowProcessingAction(wfSession
									.isStopAllWorkflowProcessingAction());
							break;
						} else if (wfSession.isActvTxnStopAllWorkflowProcessing()) {
							lastSession.setActvTxnStopAllWorkflowProcessing(wfSession
									.isActvTxnStopAllWorkflowProcessing());
							break;
						}
					}
				}
			} finally {
				// Runs even if a workflow throws, so cached FTP connections are closed whenever at
				// least one session was created.
				if (lastSession != null) {
					// This session is going away, so close its cached connections.
					lastSession.closeCachedFTPConnections();

					// Close workerGroup if stop requested
					if (lastSession.isStopAllWorkflowProcessingAction()
							&& (this.serviceThread.getWorkerGroup() != null)) {
						this.serviceThread.closeWorkerGroup();
					}
				}
			}
		}
	}

}
