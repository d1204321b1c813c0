/*
 * Carries a request to stop all workflow processing for one transaction. The constructor stores
 * the transaction id, action id and user under string keys in the inherited event data, and the
 * getters read them back by those keys. isCancelled looks up a set of transaction ids stored
 * alongside them.
 */
package com.norsalor.bridgegate.events;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class WorkflowStopAllProcessingActionEvent extends WorkflowEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

    public WorkflowStopAllProcessingActionEvent(String transactionId, String stopAllWorkflowProcessingActionId, String user)
    {
        super(WorkflowEvent.STOP_ALL_WORKFLOW_PROCESSING, transactionId, new Date());

        setData("TRANS_ID", transactionId);
        setData("STOP_ALL_ID", stopAllWorkflowProcessingActionId);
        setData("USER", user);

       // As built here, the set holds only the constructing transaction id, and isCancelled reads
       // it back by this key.
       Set<String> txnIdSet = new HashSet<>();
       txnIdSet.add(transactionId);
       setData("TRANS_ID_SET", txnIdSet);
    }
    
    public String getStopAllWorkflowProcessingActionId()
    {
        return (String)getData("STOP_ALL_ID");
    }
    
    public String getTransactionId()
    {
        return (String)getData("TRANS_ID");
    }
    
    public String getUser()
    {
        return (String)getData("USER");
    }
    
    public boolean isCancelled(String txnId)
    {
       // If nothing is stored under the key, the result is false. For example, an event built with
       // "T1" gives isCancelled("T1") true and isCancelled("T2") false.
       return Optional.ofNullable(getData("TRANS_ID_SET"))
                .map(data -> (Set<String>)data)
                .map(set -> set.contains(txnId))
                .orElse(false);
    }
}
