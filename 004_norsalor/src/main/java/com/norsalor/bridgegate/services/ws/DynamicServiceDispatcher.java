/*
 * Routes incoming SOAP requests for the single Axis2 service named DynamicService to one of two
 * generic operations, picking the target workflow from the request itself. findService always
 * looks up that one service; findOperation then splits the To address into an account name and a
 * service name. findServiceWorkflows gathers the enabled web-service workflows that match both
 * names. findOperationName narrows them by SOAPAction or by the body's first element, records the
 * chosen account, group and workflow on the MessageContext, and picks in-out or in-only from the
 * workflow's synchronous-response flag.
 */
package com.norsalor.bridgegate.services.ws;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.engine.AbstractDispatcher;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.util.Utils;

public class DynamicServiceDispatcher extends AbstractDispatcher {

	public static final String NAME = "DynamicServiceDispatcher";
	public static final String DYNAMIC_SERVICE_NAME = "DynamicService";
	/**
	 * Keys of MessageContext properties written only after a workflow match; they carry the
	 * account, workflow group name and workflow name to whatever handles the chosen operation.
	 */
	public static final String ACCT_CONTEXT_KEY = "BG_ACCOUNT";
	public static final String WF_GROUP_CONTEXT_KEY = "BG_WORKFLOW_GROUP";
	public static final String WORKFLOW_CONTEXT_KEY = "BG_WORKFLOW";
			
	/**
	 * Names of the two operations that DynamicService must define, since service.getOperation
	 * returns the AxisOperation found under one of them.
	 */
	private static final QName IN_ONLY_OP = new QName("dispatchWorkflowInOnly");
	private static final QName IN_OUT_OP = new QName("dispatchWorkflowInOut");
	
	@Override
	public AxisOperation findOperation(final AxisService service, final MessageContext messageContext) throws AxisFault {
		// Any other service is left for other dispatchers by returning null.
		if (! DYNAMIC_SERVICE_NAME.equals(service.getName())) {
			return null;
		}

		final EndpointReference toEPR = messageContext.getTo();		
		if (toEPR == null) {
			return null;
		}

		final String filePart = toEPR.getAddress();
		
		// The address is split relative to the service context path; values[0] serves as the
		// account name and values[1] as the service name, and a missing segment ends dispatch with
		// null.
		final String[] values = 
				Utils.parseRequestURLForServiceAndOperation(filePart,
				                                            messageContext.getConfigurationContext().getServiceContextPath());
		
		if (values.length < 2 || values[0] == null || values[1] == null)
			return null;
		
		final String accountName = values[0];
		final String bgServiceName = values[1];
		
		final QName operationName = findOperationName(accountName, bgServiceName, messageContext);		
		if (operationName == null)
			return null;

		return service.getOperation(operationName);
	}

	@Override
	public AxisService findService(final MessageContext messageContext) throws AxisFault {
		final ConfigurationContext configurationContext = messageContext.getConfigurationContext();
		final AxisConfiguration registry = configurationContext.getAxisConfiguration();
		return registry.getService(DYNAMIC_SERVICE_NAME);
	}

	@Override
	public void initDispatcher() {
		init(new HandlerDescription(NAME));
	}

	private QName findOperationName(final String accountName, 
									final String serviceName,
									final MessageContext  messageContext) {
		
		final List<Workflow> serviceWorkflows = findServiceWorkflows(accountName, serviceName);
		
		// Matching runs in three stages, each only if the one before found nothing: a lone
		// candidate with a GetData, then SOAPAction equality, then the qualified name of the
		// body's first element.
		if (serviceWorkflows.size() == 0)
			return null;
		
		Workflow matchingWorkflow = null;
		// With exactly one candidate, neither the SOAPAction nor the body is checked.
		if (serviceWorkflows.size() == 1) {
			final Workflow wf = serviceWorkflows.get(0);
			if (wf.getFirstGetData() != null) {
				matchingWorkflow = wf;
			}
		}
		final String soapAction = messageContext.getSoapAction();
		final boolean hasSOAPAction = soapAction != null && soapAction.length() > 0;
		if (matchingWorkflow == null && hasSOAPAction) {
			for (final Workflow wf : serviceWorkflows) {
				final GetData gd = wf.getFirstGetData();
				if (gd == null) {
					continue;
				}
				final HashMap bgWebSvcAttrs = gd.getAdapterAttribMap();
				if (bgWebSvcAttrs == null) {
					continue;
				}
				if (soapAction.equals(bgWebSvcAttrs.get("SOAP_ACTION"))) {
					matchingWorkflow = wf;
					break;
				}
			}
		}
		
		final OMElement bodyFirstChild = messageContext.getEnvelope().getBody().getFirstElement();
		if (matchingWorkflow == null && bodyFirstChild != null) {
			for (final Workflow wf : serviceWorkflows) {
				final GetData gd = wf.getFirstGetData();
				if (gd == null) {
					continue;
				}
				final HashMap bgWebSvcAttrs = gd.getAdapterAttribMap();
				if (bgWebSvcAttrs == null) {
					continue;
				}
				final String wfRqstName = (String) bgWebSvcAttrs.get("REQUEST_ELEMENT_NAME");
				if (wfRqstName == null || wfRqstName.length() == 0) {
					continue;
				}
				String wfNamespaceURI = (String) bgWebSvcAttrs.get("TARGET_NAMESPACE");
				// A missing or empty TARGET_NAMESPACE becomes "", so an unqualified body element
				// such as <order/> matches a REQUEST_ELEMENT_NAME of "order".
				if (wfNamespaceURI == null || wfNamespaceURI.length() == 0) {
					wfNamespaceURI = "";
				}				
				final QName wfRqstQName = new QName(wfNamespaceURI,wfRqstName);
				if (wfRqstQName.equals(bodyFirstChild.getQName())) {
					matchingWorkflow = wf;
					break;
				}
			}
		} 
		
		if (matchingWorkflow == null)
			return null;
		
		// set context properties
		messageContext.setProperty(ACCT_CONTEXT_KEY, accountName);
		messageContext.setProperty(WF_GROUP_CONTEXT_KEY, matchingWorkflow.getWfGroup().getName());
		messageContext.setProperty(WORKFLOW_CONTEXT_KEY, matchingWorkflow.getName());
		
		final boolean synchResp = matchingWorkflow.getFirstGetData().isSendSynchronousResponse();
		return synchResp ? IN_OUT_OP : IN_ONLY_OP;
				
	}
	
	/**
	 * Never returns null; an empty list means no enabled BridgeGateWebService belongs to the
	 * account with a first GetData whose SERVICE_NAME attribute equals serviceName. accountName
	 * must be non-null because equals is called on it.
	 */
	static List<Workflow> findServiceWorkflows(final String accountName, final String serviceName) {
		// Find the services
		final List<Workflow> workflowsForSvc = new LinkedList<Workflow>();
		final BridgeGateController bc = BridgeGateController.getInstance();
		final ArrayList<String> realTimeList = new ArrayList<String>(1);
		realTimeList.add("BridgeGateWebService");
		final ArrayList<Service> rtServiceList = bc.getServicesByTypes(realTimeList);
		if (rtServiceList == null) {
			return workflowsForSvc;
		}
		for (final Service svc : rtServiceList) {
			if (!svc.isEnabled()) {
				continue;
			}
			if (!accountName.equals(svc.getAccountName())) {
				continue;
			}
			final Workflow wf = getWorkflowForService(svc);
			if (wf == null) {
				continue;	
			}
			final GetData gd = wf.getFirstGetData();
			if (gd == null) {
				continue;
			}
			final HashMap bgWebSvcAttrs = gd.getAdapterAttribMap();
			if (bgWebSvcAttrs == null) {
				continue;
			}
			if (! serviceName.equals(bgWebSvcAttrs.get("SERVICE_NAME"))) {
				continue;				
			}
			
			workflowsForSvc.add(wf);
		
		}			
		return workflowsForSvc;		
	}
	
	private static Workflow getWorkflowForService(final Service svc) {
		// All three names are required to resolve the group by account and then the workflow by
		// name; any missing name or unknown group gives null, which the caller skips.
		if (svc.getAccountName() == null || svc.getWFGroup() == null || svc.getContainingWorkflow() == null) {
			return null;
		}
		final WorkflowGroup wfGroup = BridgeGateController.getInstance().getWfGroupByName(svc.getAccountName(), svc.getWFGroup());
		if (wfGroup == null) {
			return null;
		}
		final Workflow wf = wfGroup.getWorkflowByName(svc.getContainingWorkflow());
		return wf;
	}
}
