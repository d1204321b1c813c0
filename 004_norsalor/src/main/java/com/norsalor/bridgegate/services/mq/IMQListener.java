/*
 * Listener contract that keeps the services whose workflows run when a message arrives. It adds
 * and removes those services, shuts the listener down, and releases a finished worker.
 */
package com.norsalor.bridgegate.services.mq;

import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.threadqueue.IWorker;

import java.util.List;

public interface IMQListener {
    List<Service> getWorkflowsToExecute();

    void setWorkflowsToExecute(List<Service> workflowsToExecute);

    void addWorkflowToExecute(Service svc);

    void removeWorkflowToExecute(Service svc);

    void destroy();

    void removeFinishedWorker(IWorker worker);
}
