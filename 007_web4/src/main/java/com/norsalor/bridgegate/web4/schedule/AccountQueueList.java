/*
 * Counts queued files per account, then per workflow group and workflow, by passing each add to a
 * WfGroupQueueList that in turn fills the WfQueueList and QueueList levels. Inbound workflows and
 * outbound queued items are added from outside. Lookups walk the same account/group/workflow path
 * and answer 0 wherever a level is absent. Counts only grow, because nothing here removes or
 * resets an entry.
 */
package com.norsalor.bridgegate.web4.schedule;

import com.norsalor.bridgegate.QueuedItem;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccountQueueList {

    /**
     * Keyed by the account name returned by the workflow or queued item; a null name is stored
     * under HashMap's null key like any other.
     */
    HashMap<String, WfGroupQueueList> accounts = new HashMap<String, WfGroupQueueList>();
    /**
     * Set on the first successful add and never cleared.
     */
    boolean hasQueuedFiles = false;

    public void addInboundQueuedItem(Workflow wf, int total) {
        if (wf == null) return;
        String accountName = wf.getAccountName();
        // The child level is created lazily, so an account appears only after something is queued
        // for it.
        WfGroupQueueList childList = accounts.get(accountName);
        if (childList == null) {
            childList = new WfGroupQueueList();
            accounts.put(accountName, childList);
        }

        hasQueuedFiles = true;
        childList.addInboundQueuedItem(wf, total);
    }

    public void addOutboundQueuedItem(QueuedItem qi) {
        if (qi == null) return;
        String accountName = qi.getAccountName();
        WfGroupQueueList childList = accounts.get(accountName);
        if (childList == null) {
            childList = new WfGroupQueueList();
            accounts.put(accountName, childList);
        }

        hasQueuedFiles = true;
        childList.addOutboundQueuedItem(qi);
    }

    public int getOutboundTotal(String accountName, String wfGroupName, String wfName) {
        WfGroupQueueList childList = accounts.get(accountName);
        if (childList == null) return 0;
        return childList.getOutboundTotal(wfGroupName, wfName);
    }

    /**
     * An unknown account gives 0. Adding the same workflow with totals 5 and 3 makes this return
     * 8.
     */
    public int getInboundTotal(String accountName, String wfGroupName, String wfName) {
        WfGroupQueueList childList = accounts.get(accountName);
        if (childList == null) return 0;
        return childList.getInboundTotal(wfGroupName, wfName);
    }

    public List<String>  getAccountNames() {
        ArrayList<String>  retVal = new ArrayList<String>();
        for (String name : accounts.keySet())
            retVal.add(name);
        return retVal;
    }

    public WfGroupQueueList getWfGroupQueueListForAccount(String accountName) {
        return accounts.get(accountName);
    }

    public String toString() {
        return LocalizedText.getLocalizedString("ACCOUNTS") + "(" + LocalizedText.getLocalizedString("ACCOUNTS_QUEUE_") +
                accounts.toString() + ", )";
    }

    public  boolean getHasQueuedFiles() {
        return hasQueuedFiles;
    }
}
