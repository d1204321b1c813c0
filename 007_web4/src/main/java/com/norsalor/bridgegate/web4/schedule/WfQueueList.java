/*
 * Lowest grouping level: maps workflow names to QueueList counters, creating one on first add, and
 * reads totals back with 0 for an unknown name.
 */
package com.norsalor.bridgegate.web4.schedule;

import com.norsalor.bridgegate.QueuedItem;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WfQueueList {

    HashMap wfs = new HashMap();

    public WfQueueList() {

    }

  /**
   * Unlike the outbound add, this has no null check; a null name is stored under HashMap's null
   * key.
   */
  public void addInboundQueuedItem(String wfName, int total) {
    QueueList childList = (QueueList) wfs.get(wfName);
    if (childList == null) {
      childList = new QueueList();
      wfs.put(wfName, childList);
    }

    childList.addInboundQueuedItem(total);
  }

  public void addOutboundQueuedItem(QueuedItem qi) {

    if (qi == null)
      return;

    String wfName = qi.getWfName();
    QueueList childList = (QueueList) wfs.get(wfName);
    if (childList == null) {
      childList = new QueueList();
      wfs.put(wfName, childList);
    }

    // Each queued item adds exactly one to the outbound count, whatever its content.
    childList.addOutboundQueuedItem();
  }

  public int getOutboundTotal(String wfName) {
    QueueList childList = (QueueList) wfs.get(wfName);
    if (childList == null)
      return 0;
    return childList.getOutboundTotal();
  }

  public int getInboundTotal(String wfName) {
    QueueList childList = (QueueList) wfs.get(wfName);
    if (childList == null)
      return 0;
    return childList.getInboundTotal();
  }

  /**
   * Workflow names in HashMap iteration order, copied into a new list so callers can change it
   * without touching the map.
   */
  public ArrayList getWfNames() {

    ArrayList retVal = new ArrayList();
    Iterator it = wfs.keySet().iterator();
    while (it.hasNext()) {
      retVal.add(it.next());
    }

    return retVal;
  }

  public String toString() {
    return LocalizedText.getLocalizedString("COMS") + "(" + LocalizedText.getLocalizedString("COM_QUEUE_") + wfs.toString() +
        ", )";
  }
}
