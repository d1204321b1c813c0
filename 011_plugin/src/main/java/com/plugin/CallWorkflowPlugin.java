/*
 * Runs another workflow, chosen by group and name within the caller's account, as a child of the
 * current workflow session and passes its results back. execute builds a new WFSession that copies
 * the caller's test flags, account and workflow, merges in the caller's session values and links
 * the parent transaction. It then runs the workflow, copies each global variable item's value into
 * both sessions, and merges the child session back into the caller. The transaction id, the status
 * and the last global value found are returned.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Variable;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.workflow.VariableItem;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class CallWorkflowPlugin extends PluginBase {
    private static final long serialVersionUID = 1L;
    /**
     * Shared across calls; cleared at the start of each call.
     */
    HashMap retVal = new HashMap();

    public CallWorkflowPlugin() {
    }

    /**
     * Calls execute with only EVENT_TYPE set, and exits the JVM if execute returns without
     * throwing.
     */
    public static void main(String[] args){
        HashMap myArgs = new HashMap();
        myArgs.put("EVENT_TYPE","KILL_ALL_WORKFLOWS");
        try {
            CallWorkflowPlugin plugin = new CallWorkflowPlugin();
            plugin.execute(myArgs);
            System.exit(0);
        } catch (BridgeGateException e) {
            e.printStackTrace();
        }
    }

    @Override
	public String getPluginDescription() {
        return LocalizedText.getLocalizedString("CALLWORKFLOW_PLUGIN_DESCRIPTION");
    }


    @SuppressWarnings("deprecation")
	public HashMap execute(HashMap args) throws BridgeGateException {
        retVal.clear();
        String accountName = wfSession.getAccount().getAccountName();
        // Both names pass through session-variable expansion with an empty item id, while the
        // status messages below log the raw, unexpanded arguments.
        String wfGroupName = wfSession.expandWithSessionVars("", (String)args.get("WORKFLOW_GROUP"));
        String wfName = wfSession.expandWithSessionVars("", (String)args.get("WORKFLOW"));

        appendStatusMessage("ACCOUNT NAME: " + accountName);
        appendStatusMessage("WORKFLOW GROUP: " + (String)args.get("WORKFLOW_GROUP"));
        appendStatusMessage("WORKFLOW NAME: " + (String)args.get("WORKFLOW"));

        WFSession newWfSession = new WFSession();
        try {
            WorkflowGroup wfGroup = BridgeGateController.getInstance().getWfGroupByName(accountName, wfGroupName);
            Workflow wf = wfGroup.getWorkflowByName(wfName);
            newWfSession.setTestWorkflow(wfSession.isTestWorkflow());
            newWfSession.setTestDBAccess(wfSession.isTestDBAccess());
            newWfSession.mergeConcurrentWFSessionValues(this.wfSession);
            newWfSession.isRealTimeWorkflow = false;
            newWfSession.setAccount(wfSession.getAccount());
            newWfSession.setTransaction(null);
            newWfSession.setWorkflow(wfSession.getWorkflow());
            newWfSession.isRealTimeWorkflow = false;
            // The parent transaction id is read from the caller's transaction; if that is null,
            // the call throws and ends up as an error message.
            newWfSession.setParentTransactionId(wfSession.getTransaction().getTransactionId());
            newWfSession.setParentCallWorkflow(wfSession.getWorkflow());
            String id = newWfSession.getTransaction().getTransactionId();
            Log.debug(this.getClass(), "executing workflow " + wfGroupName + "-" + wfName);
            // The transaction id and status are read from the Workflow object after execute
            // returns.
            wf.execute(newWfSession);
            retVal.put("TRANSACTION_ID", wf.getTransactionId());
            retVal.put("CWF_STATUS", wf.getHighestPriorityStatus());
            //get all variables...
            ArrayList vars = wf.getWfItemsByAction("VARIABLE_ITEM", wf.getItemList());
            // RESULT defaults to empty and is overwritten by each global value found, so with
            // several globals it holds the last one in item order.
            retVal.put("RESULT", "");
            Object value = null;
            for(int i = 0; i < vars.size(); i++){
                VariableItem item = (VariableItem) vars.get(i);
                if (true == item.isGlobal()){
                    // The global value is preferred, with the ordinary workflow variable of the
                    // same name as the fallback; a name with neither is skipped.
                    value = newWfSession.getGlobalWfVariableValue(item.getName());
                    if (value == null){
                        value = newWfSession.getWfVariableValue(item.getName());
                    }
                    if (value != null) {
                        // The value is stored as a string session-only variable in both sessions,
                        // so the caller holds it even before the final merge.
                        wfSession.addSessionOnlyVariable(item.getName(), value.toString());
                        newWfSession.addSessionOnlyVariable(item.getName(), value.toString());
                        retVal.put("RESULT", value.toString());
                        // When oblp is set, the Variable of that name from the top parent call
                        // workflow's session, if present, is also placed in oblp's master variable
                        // map.
                        if (oblp != null) {
                            Variable variable = (Variable) wfSession.getTopParentCallWorkflow().getWfSession().getWorkflowVariableMap().get(item.getName());
                            if (variable != null) {
                                oblp.getMasterVariableMap().put(item.getName(), variable);
                            }
                        }
                    }
                }
            }
            // The child session's values are merged back into the caller only after every variable
            // has been copied, and only when no exception occurred.
            wfSession.mergeConcurrentWFSessionValues(newWfSession);
        }catch(Exception e){
            // Any failure, such as an unknown group or workflow name, is only recorded as an
            // error; retVal holds only what this call set before the failure.
            appendErrorMessage("Exception executing Workflow " + e.getMessage());
        }
        return retVal;
    }

    /**
     * Only the group and workflow names are declared as inputs; both are expanded against session
     * variables in execute.
     */
    public ArrayList getInboundArgumentNames() {
        ArrayList args = new ArrayList();
        args.add("WORKFLOW_GROUP");
        args.add("WORKFLOW");
        return args;
    }

    @Override
	public ArrayList getOutboundMapNames() {
        ArrayList args = new ArrayList();
        args.add("CWF_STATUS");
        args.add("TRANSACTION_ID");
        args.add("RESULT");
        return args;
    }

}
