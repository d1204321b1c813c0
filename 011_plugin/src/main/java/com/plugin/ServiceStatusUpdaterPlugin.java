package com.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.plugin.Iplugin;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.workflow.Workflow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The ServiceStatusUpdaterPlugin enables and disables the service associated with 
 * the specified workflow.
 * 
 * <p><b>NOTE: This plugin may only update services running within the same
 * account as the workflow calling the plugin.</b>
 * 
 * The inbound arguments of the plugin are as follows:
 * 
 *  <dl>
 *  <dt>WORKFLOW_GROUP</dt>
 *  <dd>The group containing the workflow associated with the service to be modified.</dd>
 *  <dt>WORKFLOW</dt>
 *  <dd>The workflow associated with the service to be modified.</dd>
 *  <dt>STATUS</dt>
 *  <dd>The status to apply to the service.  Valid values are ENABLED and DISABLED.</dd>
 *  </dl>
 *  
 * The outbound arguments of the plugin are as follows:
 * <dl>
 *  <dt>RESULT</dt>
 *  <dd>The result of the operation.  This will contain either SUCCESS or FAILURE.</dd>
 * </dl>
 *  
 */
public class ServiceStatusUpdaterPlugin extends PluginBase implements Iplugin {

	private static final long serialVersionUID = 1L;
	
	private static final String WORKFLOW_GROUP = "WORKFLOW_GROUP".intern();
	private static final String WORKFLOW = "WORKFLOW".intern();
	private static final String STATUS = "STATUS".intern();
	private static final String ENABLED = "ENABLED".intern();
	private static final String DISABLED = "DISABLED".intern();
	
	private enum StatusEnum {
		ENABLED_STATUS,
		DISABLED_STATUS
	}
	
	/**
	 * Keys are the exact upper-case argument values, so lookups are case-sensitive.
	 */
	private static final Map<String, StatusEnum> validStatusArgs = new HashMap<String, StatusEnum>();
	static {
		validStatusArgs.put(ENABLED, StatusEnum.ENABLED_STATUS);
		validStatusArgs.put(DISABLED, StatusEnum.DISABLED_STATUS);
	}
	
	private static final String RESULT = "RESULT".intern();
	private static final String SUCCESS = "SUCCESS".intern();
	private static final String FAILURE = "FAILURE".intern();
	
	
	@SuppressWarnings("rawtypes")
	public HashMap execute(HashMap<String,String> args) throws BridgeGateException {
		
		String wfgName = args.get(WORKFLOW_GROUP);
		String wfName = args.get(WORKFLOW);
		String status = args.get(STATUS);
		HashMap<String,String> outbound = new HashMap<String,String>();
		// FAILURE is the default; only a full successful update overwrites it.
		outbound.put(RESULT, FAILURE);
		
		// All three arguments are checked before any lookup, so every problem is reported at once.
		if (verifyArguments(wfgName, wfName, status)) {
			
			if (updateWorkfowStatus(wfgName, wfName,status)) {
				outbound.put(RESULT, SUCCESS);
			}
		
		}
		
		return outbound;
	}



	/**
	 * Updates the workflow's status
	 * @param wfgName the workflow group name
	 * @param wfName the workflow name
	 * @param status the status to apply
	 * @return outcome of the update
	 */
	private boolean updateWorkfowStatus(String wfgName, String wfName,String status) {
	
		boolean success = false;
		
		// Non-null here because verifyArguments has already rejected unknown statuses.
		StatusEnum newStatus = validStatusArgs.get(status);
		BridgeGateController controller = BridgeGateController.getInstance();
		// The lookup uses the calling session's account, so only workflows in that account can be
		// found.
		Workflow workflow = controller.getWorkflowByName(wfSession.getAccount().getAccountName(),wfgName,wfName);
	
		if (workflow != null) {
			
			success = updateWorkflowServiceStatus(workflow, newStatus);
			
		} else {
			appendErrorMessage("The system could not find the workflow " + wfgName + "/" + wfName);
		}
	
		return success;
	}

	
	/**
	 * Updates the service associated with the workflow, if it exists. 
	 * @param workflow the workflow to modify
	 * @param newStatus the new status 
	 * 
	 * @return whether the workflow was updated 
	 */
	private boolean updateWorkflowServiceStatus(Workflow workflow, StatusEnum newStatus) {
		
		boolean success = false;
		
		Service svc = workflow.getService();
		if (svc != null) {
			success = updateServiceStatus(workflow, svc,newStatus);
		} else {
			appendErrorMessage("The system could not find a service for " + workflow.getWorkflowGroupName() + "/" + workflow.getName());
		}
		
		return success;
	}



	/**
	 * Updates the status of the service
	 * @param workflow the workflow
	 * @param svc the associated service
	 * @param status the new status
	 * @return whether the service was updated
	 */
	private boolean updateServiceStatus(Workflow workflow, Service svc, ServiceStatusUpdaterPlugin.StatusEnum status) {
		
		boolean success = false;
		// During a workflow test the service is located but left unchanged, and the run still
		// counts as a success.
		if (wfSession.isTestWorkflow()) {
			appendStatusMessage("The ServiceStatusUpdaterPlugin was able to locate the associated service, but will not modify the status while testing the workflow.");
			success = true;
		} else {
			// The modification stamp is set before saving so it is persisted with the status
			// change.
			updateLastModified(workflow);
			svc.setEnabled(status==StatusEnum.ENABLED_STATUS);
			workflow.setService(svc);
			WorkFlowTemplateMaintenance maint = new WorkFlowTemplateMaintenance();
			String error = maint.saveWorkflow(workflow.getWfGroup(), workflow);
			try {
				// Reloading after the save makes the running system pick up the new service state.
				SystemManager.getSystem().refreshWorkflows();
			} catch (Exception e) {
				appendErrorMessage("A problem was encountered while refreshing workflows: " + e.getLocalizedMessage());
				success = false;
			}
			
			// This assignment replaces any failure set by the refresh above, so the result
			// reflects only the save.
			success = !"ERROR".equals(error);
			
			if (!success) {
				appendErrorMessage("An error occurred while trying to enable the service for the workflow " + workflow.getWorkflowGroupName() + "/" + workflow.getName());
			}
		}
		
		return success;
	}

	
	/**
	 * Updates the last modified date
	 * @param workflow the workflow to modify
	 */
	private void updateLastModified(Workflow workflow) {
		workflow.setLastModBy("ServiceStatusUpdaterPlugin");
        // Formats like "Jan 05, 2024 03:07PM" in the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mma");
        String lastModDate = sdf.format(new Date());
        workflow.setLastModDate( lastModDate );
        
	}

	
	/**
	 * Verifies that the arguments are valid. 
	 * @param wfg the workflow group
	 * @param wf the workflow
	 * @param status the status
	 * @return whether the arguments are valid
	 */
	private boolean verifyArguments(String wfg, String wf, String status) {
		
		boolean valid = true;
		
		if (wfg == null || wfg.isEmpty()) {
			appendErrorMessage("The workflow group specified for the ServiceStatusUpdaterPlugin is empty");
			valid = false;
		}
		
		if (wf == null || wf.isEmpty()) {
			appendErrorMessage("The workflow specified for the ServiceStatusUpdaterPlugin is empty");
			valid = false;
		}
		
		// A null status is rejected explicitly rather than relying on the map lookup.
		if (status == null || !validStatusArgs.containsKey(status)) {
			appendErrorMessage("The status specified for the ServiceStatusUpdaterPlugin may only be ENABLED or DISABLED.  Found [" + status + "]");
			valid = false;
		}
		
		return valid;
	}

	@SuppressWarnings("rawtypes")
	public ArrayList getInboundArgumentNames() {
		ArrayList args = new ArrayList();
		args.add(WORKFLOW_GROUP);
		args.add(WORKFLOW);
		// STATUS is declared with its two allowed values, unlike the free-text workflow arguments.
		args.add(new PluginInboundArg(STATUS,new String[] {ENABLED, DISABLED}));
		return args;
	}
	
	
		
	@SuppressWarnings("rawtypes")
	public ArrayList getOutboundMapNames(){
		ArrayList args = new ArrayList();
		args.add(RESULT);
		return args;
	}
	

	public String getPluginDescription(){
		StringBuilder description = new StringBuilder();
		
		description.append("The ServiceStatusUpdaterPlugin will enable or disable a service when run on the server\n");
		description.append("This plugin may only update services running within the same account as the \n");
		description.append("workflow calling the plugin.  ");
		description.append("Inbound arguments: \n");
		description.append("   " + WORKFLOW_GROUP + ":  The workflow group for the service\n");
		description.append("   " + WORKFLOW + ":   The workflow to enable/disable services\n");
		description.append("   " + STATUS + ":  Specifies whether to enable or disable the service.  Valid values are " + ENABLED + " and " + DISABLED + "\n");
		description.append("\n");
		description.append("Outbound arguments:\n");
		description.append("   " + RESULT + ":  This will contain either " + SUCCESS + " or " + FAILURE + ", indicating the success of the operation");
		
		return description.toString();
	}

	
}
