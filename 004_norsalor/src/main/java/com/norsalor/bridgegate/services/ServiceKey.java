/*
 * Names a service by the same four parts as a workflow key, reusing WorkflowKey's storage: the
 * service name lives in the inherited name and the containing workflow in the inherited workflow
 * name. writeData and readData only delegate, so the wire form is exactly WorkflowKey's.
 */
package com.norsalor.bridgegate.services;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.norsalor.bridgegate.workflow.WorkflowKey;

import java.io.IOException;

public class ServiceKey extends WorkflowKey implements DataSerializable {

	private static final long serialVersionUID = 1L;

	public ServiceKey() {
		super();
	}

	public ServiceKey(final String _accountName, final String _workflowGroup,
			final String _containingWorkflow, final String _serviceName) {
		// The service name goes in the fourth slot, the one WorkflowKey keeps as its name, which
		// getServiceName reads back.
		super(_accountName, _workflowGroup, _containingWorkflow, _serviceName);
	}

	public ServiceKey(final String keyString) {
		super(keyString);
	}

	public String getServiceName() {
		return this.getName();
	}

	public void setServiceName(final String _serviceName) {
		this.setName(_serviceName);
	}

	@Override
	public String getContainingWorkflow() {
		return this.getWorkflowName();
	}

	@Override
	public void setContainingWorkflow(final String _containingWorkflow) {
		this.setWorkflowName(_containingWorkflow);
	}

	/**
	 * This writes this object, which implements DataSerializable.
	 */
	@Override
	public void writeData(final ObjectDataOutput out) throws IOException {
		super.writeData(out);
	}

	/**
	 * This reads this object, which implements DataSerializable.
	 */
	@Override
	public void readData(final ObjectDataInput in) throws IOException {
		super.readData(in);
	}

}
