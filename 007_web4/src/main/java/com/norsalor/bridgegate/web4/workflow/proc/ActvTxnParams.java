/*
 * Holds the parameters of an active-transaction view as a mutable bean: the selected transactions
 * and workflows, the status filter, the workflow group and name, server choices, refresh and chart
 * timing strings, and the inputs of a status change. Most String getters turn a null field into an
 * empty string, while the list, map and array getters return the stored reference itself. The
 * workflow group may carry an account prefix before a slash. Reading the account name or the split
 * group parses that prefix and stores it in accountName, so unless the name is set directly it is
 * filled only when one of those getters runs.
 */
package com.norsalor.bridgegate.web4.workflow.proc;

import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Action params container.
 *
 */
public class ActvTxnParams
{
    private String accountName = null;
    /**
     * Starts as an empty list rather than null, so callers can add to it at once; setTransactions
     * replaces the reference, and a null passed there is returned as is.
     */
    private ArrayList<Transaction> transactions=new ArrayList<Transaction>();
    private ArrayList<Workflow> workflows=new ArrayList<Workflow>();
    /**
     * Defaults to a one-element filter holding only the processing status; the setter replaces the
     * whole array.
     */
    private String[] transactionStatus=
        {IWorkflowStatus.STATUS_PROCESSING};
    private String wfGroup = null;
    private String wfName = null;
    private HashMap<String,String>serverMap = new HashMap<String,String>();
    private String srvrSelect = null;
    /**
     * Kept as an unparsed string, and its getter returns it unchanged, null included, with no
     * empty-string fallback.
     */
    private String refreshrate="0:5";
    private String chartrefreshrate="0:3";
    private String chartstart=null;
    private String lasttick=null;
    private String statusChgType = null;
    private String[] transactionsForStatusChange = null;
    private String actionReq = null;
    private String accountOptions = null;
    
    public String getAccountName()
    {
        // Called for its side effect: getWfGroupSplit copies the text before the first slash of
        // wfGroup into accountName, so a group acct/grp makes this return acct even if no account
        // was set. A group without a slash leaves the stored name as it was.
        getWfGroupSplit();
        getWfNameSplit();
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


    public String getRefreshrate() 
    {
        return refreshrate;
    }

public HashMap<String, String> getServerMap() 
{
    return serverMap!=null ? serverMap : null;
}

public String getSrvrSelect() 
{
    return srvrSelect!=null ? srvrSelect : "";
}

    public String getStatusChgType() {
        return statusChgType!=null ? statusChgType : "";
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this object.
     */
    public ArrayList<Transaction> getTransactions() {
        return transactions;
    }
    public String[] getTransactionsForStatusChange() {
        return transactionsForStatusChange!=null ? transactionsForStatusChange : null;
    }
    public String[] getTransactionStatus() {
        return transactionStatus!=null ? transactionStatus : null;
    }
    public String getWfGroup()
    {
        return wfGroup!=null ? wfGroup : "";
    }
    /**
     * Splits wfGroup on every slash; with two or more pieces it stores the first as the account
     * name and returns the second, so acct/grp/x gives account acct and returns grp. A group with
     * no slash is returned whole and a null one as an empty string, and in both cases accountName
     * is not touched.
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
    public String getWfName() {
        return wfName!=null ? wfName : "";
    }
    /**
     * Returns the third slash-separated piece when there are at least three, so acct/grp/wf
     * returns wf, while a name with fewer pieces, such as grp/wf, comes back whole. Unlike
     * getWfGroupSplit it changes no field.
     */
    public String getWfNameSplit() {
        String retVal = wfName!=null ? wfName : "";
        String[] theSplit = retVal.split("/");
        if(theSplit!=null && theSplit.length > 2)
        {
            retVal=theSplit[2];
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
    public void setRefreshrate(String refreshrate) 
    {
        this.refreshrate = refreshrate;
        
    }

    public void setServerMap(HashMap<String, String> serverMap) 
    {
        this.serverMap = serverMap;
        
    }
    public void setSrvrSelect(String srvrSelect) 
    {
        this.srvrSelect = srvrSelect;   
    }

    public void setStatusChgType(String statusChgType) 
    {
        this.statusChgType = statusChgType;
    }
    public void setTransactions(ArrayList<Transaction> transactions) 
    {
        this.transactions = transactions;
    }
    public void setTransactionsForStatusChange(
            String[] transactionsForStatusChange) {
        this.transactionsForStatusChange = transactionsForStatusChange;
    }
    public void setTransactionStatus(String[] transactionStatus)
    {
        this.transactionStatus = transactionStatus;
    }
    public void setWfGroup(String wfGroup) {
        this.wfGroup = wfGroup;
    }
    public void setWfName(String wfName) {
        this.wfName = wfName;
    }
    public void setWorkflows(ArrayList<Workflow> workflows) {
        this.workflows = workflows;
    }

    public String getChartrefreshrate()
    {
        return chartrefreshrate;
    }

    public void setChartrefreshrate(String chartrefreshrate)
    {
        this.chartrefreshrate = chartrefreshrate;
    }

    public String getChartstart()
    {
        return chartstart;
    }

    public void setChartstart(String chartstart)
    {
        this.chartstart = chartstart;
    }

    public String getLasttick()
    {
        return lasttick;
    }

    public void setLasttick(String lasttick)
    {
        this.lasttick = lasttick;
    }
}
