/*
 * Carries the form values for managing workflows: the chosen workflows, the workflow group, name
 * and status, the change type, the requested action and the account options. String getters return
 * an empty string for null, except getWorkflowStatus, which returns the raw field. As in
 * ActvTxnParams, the account name is derived from a slash-prefixed workflow group when it is read,
 * and the list of workflows to change is created on first access.
 */
package com.norsalor.bridgegate.web4.workflow.proc;

import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;
import java.util.List;

public class MngWorkflowParams
{
    private String accountName = null;
    private ArrayList<Workflow> workflows = new ArrayList<Workflow>();
    private String wfGroup = null;
    private String workflowName = null;
    private String workflowStatus = null;
    private String wfChgType = null;
    private String actionReq = null;
    private String accountOptions = null;

    /**
     * Stays null until getWorkflowsForChange is first called or a list is set; if null is set
     * later, the next get replaces it with a fresh empty list.
     */
    private List<Workflow> workflowsForChange = null;
    
    public MngWorkflowParams()
    {
    }

    public String getAccountName()
    {
        // Parses wfGroup first, so a value such as acct/grp stores acct as the account name before
        // it is returned; a group without a slash leaves the stored name as set.
        getWfGroupSplit();
        return accountName!=null ? accountName : "";
    }

    public String getAccountOptions()
    {
        return accountOptions!=null ? accountOptions : "";
    }
    
    public String getActionReq() 
    {
        return actionReq!=null ? actionReq : "";
    }

    public String getWfChgType() {
        return wfChgType!=null ? wfChgType : "";
    }

    public String getWfGroup()
    {
        return wfGroup!=null ? wfGroup : "";
    }

    public String getWorkflowName() {
        return workflowName!=null ? workflowName : "";
    }

    /**
     * Same parsing as in ActvTxnParams: acct/grp returns grp and sets accountName to acct, a group
     * with no slash is returned whole, and null gives an empty string.
     */
    public String getWfGroupSplit()
    {
        String retVal = wfGroup!=null ? wfGroup : "";
        String[] theSplit = retVal.split("/");
        if(theSplit!=null && theSplit.length>1)
        {
            setAccountName(theSplit[0]);
            retVal=theSplit[1];
        }
        return retVal!=null ? retVal : "";
    }

    public ArrayList<Workflow> getWorkflows() {
        return workflows;
    }

    public void setAccountName(String accountName)
    {
        this.accountName = accountName;
    }
    
    public void setAccountOptions(String accountOptions)
    {
        this.accountOptions = accountOptions;
    }
    


    public void setActionReq(String actionReq) 
    {
        this.actionReq = actionReq;
    }

    public void setWfChgType(String wfChgType) {
        this.wfChgType = wfChgType;
    }

    public void setWfGroup(String wfGroup) {
        this.wfGroup = wfGroup;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public void setWorkflows(ArrayList<Workflow> workflows) {
        this.workflows = workflows;
    }

    public void setWorkflowStatus(String workflowStatus) {
        this.workflowStatus = workflowStatus;
    }

    public String getWorkflowStatus() {

     return this.workflowStatus;

   }

    public List<Workflow> getWorkflowsForChange() 
    {
        // Callers can always add to the returned list; the list created here is kept, so later
        // calls return the same instance.
        if(workflowsForChange==null)
        {
            workflowsForChange=new ArrayList<Workflow>();
        }
       
        return workflowsForChange;
    }

    public void setWorkflowsForChange(List<Workflow> workflowsForChange) 
    {
        this.workflowsForChange = workflowsForChange;
    }
    
    
}
