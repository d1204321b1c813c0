/*
 * Adds a service name to an execution log record; getName and setName read and write only the
 * serviceName field declared here.
 */
package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.workflow.ExecuteWorkflowLog;

public class ServiceLog extends ExecuteWorkflowLog {

	private static final long serialVersionUID = 1L;

	private String serviceName;

	public String getName() {
		return this.serviceName;
	}

	public void setName(final String sn) {
		this.serviceName = sn;
	}
}
