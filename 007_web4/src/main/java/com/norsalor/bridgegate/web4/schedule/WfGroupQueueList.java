/*
 * Middle level of the count tree for one account: maps workflow group names to WfQueueList
 * children and forwards each add or lookup by workflow name. Entries are created on first add and
 * never removed.
 */
package com.norsalor.bridgegate.web4.schedule;

import com.norsalor.bridgegate.QueuedItem;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WfGroupQueueList {

    /**
     * Raw map from group name to WfQueueList; the casts on get rely on only WfQueueList values
     * being put.
     */
    HashMap wfGroups = new HashMap();
    boolean hasQueuedFiles = false;
    public WfGroupQueueList() {

    }

    public void addInboundQueuedItem(Workflow wf, int total) {
    if (wf == null)
      return;
    // Inbound adds key by the workflow's group name and pass on the workflow's name, while
    // outbound adds key by the queued item's group and workflow names.
    WfQueueList childList = (WfQueueList) wfGroups.get(wf.getWorkflowGroupName());
    if (childList == null) {
      childList = new WfQueueList();
      wfGroups.put(wf.getWorkflowGroupName(), childList);
    }

    hasQueuedFiles = true;
    childList.addInboundQueuedItem(wf.getName(), total);
  }

  public void addOutboundQueuedItem(QueuedItem qi) {

    if (qi == null)
      return;

    String wfGroupName = qi.getWfGroupName();
    WfQueueList childList = (WfQueueList) wfGroups.get(wfGroupName);
    if (childList == null) {
      childList = new WfQueueList();
      wfGroups.put(wfGroupName, childList);
    }

    hasQueuedFiles = true;
    childList.addOutboundQueuedItem(qi);
  }


  /**
   * An unknown group returns 0 without looking at the workflow name.
   */
  public int getOutboundTotal(String wfGroupName, String wfName) {
    WfQueueList childList = (WfQueueList) wfGroups.get(wfGroupName);
    if (childList == null)
      return 0;
    return childList.getOutboundTotal(wfName);
  }

  public int getInboundTotal(String wfGroupName, String wfName) {
    WfQueueList childList = (WfQueueList) wfGroups.get(wfGroupName);
    if (childList == null)
      return 0;
    return childList.getInboundTotal(wfName);
  }

  /**
   * Returns a new list in HashMap iteration order, which is unsorted and can change as groups are
   * added.
   */
  public ArrayList getWfGroupNames() {
    ArrayList retVal = new ArrayList();
    Iterator it = wfGroups.keySet().iterator();
    while (it.hasNext()) {
      retVal.add(it.next());
    }

    return retVal;
  }

  public WfQueueList getWfQueueListForWfGroup(String wfGroupName) {
    return (WfQueueList) wfGroups.get(wfGroupName);
  }

  public String toString() {
    return LocalizedText.getLocalizedString("COM_GROUPS") + "(" + LocalizedText.getLocalizedString("COM_GROUPS_QUEUE") +
        wfGroups.toString() + ", )";
  }

  public boolean getHasQueuedFiles() {
    return hasQueuedFiles;
  }

}
