/*
 * Fills an AccountQueueList with inbound and outbound queue counts, and for outbound also groups
 * the queued items themselves under an account/group/workflow key. Inbound data comes from the
 * scheduler's queued-workflow map, and outbound data comes from WorkFlowPersister, either for one
 * account or for all. Each increment call adds onto the state already held, so calling the same
 * one twice counts the same items twice; a fresh snapshot needs a new QueueManager.
 */
package com.norsalor.bridgegate.web4.schedule;

import com.norsalor.bridgegate.QueuedItem;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is used to manage the outbound and inbound queues
 */
public class QueueManager {

    private AccountQueueList accountQueueList = new AccountQueueList();
    /**
     * Maps "account/group/workflow" keys to lists of QueuedItem; getQueueMap hands out this live
     * map.
     */
    private HashMap queueMap = new HashMap();
    /**
     * Set independently of the AccountQueueList's own flag; replacing that list through
     * setAccountQueueList leaves this value as it was.
     */
    boolean hasQueuedFiles = false;

    public QueueManager() {

    }

    public AccountQueueList getAccountQueueList() {
        return accountQueueList;
    }

    public void setAccountQueueList(AccountQueueList accountQueueList) {
        this.accountQueueList = accountQueueList;
    }

    public void incrementOutboundQueue(Account account) throws Exception{

        if (account == null)
            return;

        ArrayList queueItemList = WorkFlowPersister.getInstance().getQueuedItemsForAccount(account);
        setOutboundAccountQueueList (queueItemList);
    }

    public void incrementOutboundQueue() throws Exception{

        ArrayList queueItemList = WorkFlowPersister.getInstance().getQueuedOutboundWorkflows();
        setOutboundAccountQueueList (queueItemList);
    }

    public void incrementInboundQueue(Account account) throws Exception{

            if(account==null)
                return;

            HashMap queuedWfMap = (HashMap) SystemManager.getSchedulerEJB().getQueuedWorkflowsMap();
            ArrayList queueWfList  = new ArrayList<Workflow>();

            Iterator itr = queuedWfMap.keySet().iterator();
            while(itr.hasNext()){

                String wfMapKey = (String)itr.next();
                Workflow wf = (Workflow) queuedWfMap.get(wfMapKey);

                // Only workflows whose account name equals the given account's are kept; the
                // account's name is the receiver of equals, so it must be non-null.
                if(wf!=null && account.getAccountName().equals(wf.getAccountName())){
                    queueWfList.add(wf);
                }
            }

        setInboundAccountQueueList(queueWfList);
    }

    public void incrementInboundQueue() throws Exception{

            HashMap queuedWfMap = (HashMap) SystemManager.getSchedulerEJB().getQueuedWorkflowsMap();

          // All queued workflows are passed, whatever their account.
          setInboundAccountQueueList(new ArrayList(queuedWfMap.values()));
    }


    public void setInboundAccountQueueList(ArrayList wfList) throws Exception{

        if(wfList==null || wfList.size()==0)
            return;

         for (int i = 0; i < wfList.size() ; i++) {

            int inboundQueueCnt=0;
            Workflow wf = (Workflow)wfList.get(i);

          // A null entry, or a workflow with no files remaining, leaves the count at 0 and is
          // skipped, so only workflows with files remaining reach the account tree.
          if(wf!=null)
              inboundQueueCnt = wf.getFilesRemaining();
          if (inboundQueueCnt > 0) {
              hasQueuedFiles = true;
              accountQueueList.addInboundQueuedItem(wf, inboundQueueCnt);
          }
          
        }


    }

    public void setOutboundAccountQueueList(ArrayList queuedItems) throws Exception{

        if(queuedItems==null || queuedItems.size()==0)
            return;

        for (int i = 0; i < queuedItems.size(); i++) {

            QueuedItem qi = (QueuedItem)queuedItems.get(i);

            String queueMapKey = "";
            String accountName = "";
            String wfGroupName = "";
            String wfName = "";

          if (qi!=null) {

              hasQueuedFiles = true;

              accountName=qi.getAccountName();
              wfGroupName=qi.getWfGroupName();
              wfName=qi.getWfName();
              // For account A, group G and workflow W the key is "A/G/W". Two items with that
              // triple end up in one list of two, and the tree's outbound total for them is 2.
              queueMapKey = accountName + "/" + wfGroupName + "/" + wfName;
              ArrayList queueList = null;

              if(queueMap.containsKey(queueMapKey)) {

                queueList = (ArrayList)queueMap.get(queueMapKey);
                queueList.add(qi);
                queueMap.put(queueMapKey, queueList);

              } else {
                queueList = new ArrayList();
                queueList.add(qi);
                queueMap.put(queueMapKey, queueList);
              }

              accountQueueList.addOutboundQueuedItem(qi);
          }
        }

    }

    public HashMap getQueueMap() {
        return queueMap;
    }

    public void setQueueMap(HashMap queueMap) {
        this.queueMap = queueMap;
    }

    public boolean getHasQueuedFiles() {
        return hasQueuedFiles;
    }
}
