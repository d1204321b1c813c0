package com.norsalor.bridgegate.web4.workflow.proc;

import java.util.ArrayList;

/**
 * Holds one message queue row, or, through msgQueParamsList, all rows posted by the edit form.
 * String getters return "" for unset fields.
 */
public class MsgQueParams
{
    private String accountId = null;
    private String accountName = null;
    private String queueId = null;
    private String queueName = null;
    private String queueType = null;
    
    private ArrayList<MsgQueParams> msgQueParamsList=null;

    /**
     * @return the accountId
     */
    public String getAccountId()
    {
        return accountId!=null ? accountId : "";
    }

    /**
     * @return the accountName
     */
    public String getAccountName()
    {
        return accountName!=null ? accountName : "";
    }

    /**
     * @return the queueId
     */
    public String getQueueId()
    {
        return queueId!=null ? queueId : "";
    }

    /**
     * @return the queueName
     */
    public String getQueueName()
    {
        return queueName!=null ? queueName : "";
    }

    /**
     * @return the queueType
     */
    public String getQueueType()
    {
        return queueType!=null ? queueType : "";
    }

    /**
     * @param accountId the accountId to set
     */
    public void setAccountId(String accountId)
    {
        this.accountId = accountId;
    }

    /**
     * @param accountName the accountName to set
     */
    public void setAccountName(String accountName)
    {
        this.accountName = accountName;
    }

    /**
     * @param queueId the queueId to set
     */
    public void setQueueId(String queueId)
    {
        this.queueId = queueId;
    }

    /**
     * @param queueName the queueName to set
     */
    public void setQueueName(String queueName)
    {
        this.queueName = queueName;
    }

    /**
     * @param queueType the queueType to set
     */
    public void setQueueType(String queueType)
    {
        this.queueType = queueType;
    }

    /**
     * @return the msgQueParamsList
     */
    public ArrayList<MsgQueParams> getMsgQueParamsList()
    {
        // Stays null until a list is set; callers must check before iterating.
        return msgQueParamsList!=null ? msgQueParamsList : null;
    }

    /**
     * @param msgQueParamsList the msgQueParamsList to set
     */
    public void setMsgQueParamsList(ArrayList<MsgQueParams> msgQueParamsList)
    {
        this.msgQueParamsList = msgQueParamsList;
    }
    
    
}
