package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A protocol adapter class for returning a synchronous response to the client
 * that triggered the workflow.
 * 
 */
public class SynchronousResponseAdapter extends AdapterBase implements IAdapter
{
    private static final long serialVersionUID = 1L;

    /**
     * Set by the transaction servlet path; while false, both reading and writing report an error.
     */
    private boolean syncRespFromTrxSrvlt = false;

    /**
     * getAdapterType - SYNCRONOUS_RESPONSE
     * @return String
     */
    public String getAdapterType()
    {
        return "SYNCRONOUS_RESPONSE";
    }

    /**
     * closeDataCollector - no resources to free.
     * 
     * @param status
     */
    public void closeDataCollector(boolean status)
    {
    }

    /**
     *  getInboundLocalizedSessionVars - returns empty ArrayList since SynchronousResponseAdapter doesn't need any
     *    localized session var names
     * @return ArrayList
     */
    public ArrayList getInboundLocalizedSessionVars()
    {
        ArrayList list = new ArrayList();
        return list;
    }

    /**
     * getOutboundLocalizedSessionVars - returns empty ArrayList since SynchronousResponseAdapter doesn't need any
     *    localized session var names
     * @return ArrayList
     */
    public ArrayList getOutboundLocalizedSessionVars()
    {
        ArrayList list = new ArrayList();
        return list;
    }

    /**
     * getInboundCoreSessionVar - returns the varName that is passed
     *    SynchronousResponseAdapter doesn't need any core session var names
     * @param varName
     * @return String
     */
    public String getInboundCoreSessionVar(String varName)
    {
        String coreVal = varName;
        return coreVal;
    }

    /**
     * getOutboundCoreSessionVar - returns the varName that is passed since
     *   SynchronousResponseAdapter doesn't need any core session var names
     *   
     * @param varName
     * @return String 
     */
    public String getOutboundCoreSessionVar(String varName)
    {
        String coreVal = varName;
        return coreVal;
    }

    /**
     * getInboundLocalizedSessionVar
     * @param varName
     * @return String
     */
    public String getInboundLocalizedSessionVar(String varName)
    {
        String locVal = varName;
        return locVal;
    }

    /**
     * getOutboundLocalizedSessionVar
     * @param varName
     * @return String
     */
    public String getOutboundLocalizedSessionVar(String varName)
    {
        String locVal = varName;
        return locVal;
    }

    /**
     * getDefaultSessionVarValues - returns empty HashMap since SynchronousResponseAdapter doesn't need any default session vars
     * @return HashMap
     */
    public HashMap getDefaultSessionVarValues()
    {
        HashMap map = new HashMap();
        return map;
    }

    /**
     * getFileList - returns an empty ArrayList since SynchronousResponseAdapter doesn't need any File List 
     * 
     * @return ArrayList
     */
    public ArrayList getFileList() throws Exception
    {
        ArrayList fileList = new ArrayList();
        return fileList;
    }

    /**
     * initAdapterForRead - protected stub
     */
    protected void initAdapterForRead()
    {
    }

    /**
     * initAdapterForWrite - protected stub
     */
    protected void initAdapterForWrite()
    {
    }

    /**
     * readDataFromAdapter - reading is not supported; records an error and returns null
     * 
     * @return DataStream
     */
    public DataStream readDataFromAdapter() throws Exception
    {
        // Reading is never supported; the error is recorded against this item in the session and
        // null ends the read.
        wfSession.appendErrorMessage(LocalizedText.encodeKey("ERR_SYNC_SEND_ADAPTER_NOT_FOUND"), wfItemId);
        return null;
    }

    /**
     * writeDataToAdapter - records an error unless the response comes from the transaction servlet
     * @param ds
     * @return boolean
     * @throws Exception
     */
    public boolean writeDataToAdapter(DataStream ds) throws Exception
    {
        // Unless the flag is set, the write fails and records an error message.
        if (!syncRespFromTrxSrvlt)
        {
            wfSession.appendErrorMessage(LocalizedText.encodeKey("ERR_SYNC_GET_ADAPTER_NOT_FOUND"), wfItemId);
            return false;
        }

        // no-op
        return true;
    }

    /**
     * getInboundSpecificKeys
     *    
     * @return ArrayList - always empty
     */
    public ArrayList getInboundSpecificKeys()
    {
        ArrayList retVal = new ArrayList();
        return retVal;
    }

    /**
     * getOutboundSpecificKeys
     * @return ArrayList
     */
    public ArrayList getOutboundSpecificKeys()
    {
        ArrayList retVal = new ArrayList();
        return retVal;
    }

    /**
     * setSyncRespFromTrxSrvlt
     * @param syncRespFromTrxSrvlt
     */
    public void setSyncRespFromTrxSrvlt(boolean syncRespFromTrxSrvlt)
    {
        this.syncRespFromTrxSrvlt = syncRespFromTrxSrvlt;
    }

    /**
     * isSyncRespFromTrxSrvlt
     * @return boolean
     */
    public boolean isSyncRespFromTrxSrvlt()
    {
        return syncRespFromTrxSrvlt;
    }

    /**
     * transactional unit of work action - not supported
     * 
     * @return boolean - always false
     */
    public boolean commit()
    {
        return false;
    }

    /**
     * transactional action - rollback unit of work, not supported
     * 
     * @return boolean  - always false
     */
    public boolean rollback()
    {
        return false;
    }

    /**
     * transactional action - finalize unit of work, not supported
     * 
     * @return boolean  - always false
     */
    public boolean finalizeAction()
    {
        return false;
    }

    /**
     * getInboundArgumentNames
     * 
     * @return List
     */
    public List<AdapterArg> getInboundArgumentNames()
    {
        List<AdapterArg> inboundArgumentNames = new ArrayList<>();
        // Placeholder select with only empty choices and an empty default.
        inboundArgumentNames.add( new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_SEND_DATA"), 
                "SEND_DATA_TYPE", new String[]{""}, new String[]{""}, new String[]{""}, "",""));
        // Text inputs for EOD_TERMINATOR and TIMEOUT; their values are not read anywhere in this
        // class.
        inboundArgumentNames.add( new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_EOD_TERMINATOR"), 
                "EOD_TERMINATOR", new String[]{"EOD_TERMINATOR"}, new String[]{""}, "", ""));
        inboundArgumentNames.add( new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_TIMEOUT"), 
                "TIMEOUT", new String[]{"TIMEOUT"}, new String[]{""}, "", ""));
        
        return inboundArgumentNames;
    }

    public List<AdapterArg> getOutboundArgumentNames()
    {
        List<AdapterArg> outboundArgumentNames = new ArrayList<>();
        // Outbound offers only the empty SEND_DATA_TYPE select, without the terminator and timeout
        // fields.
        outboundArgumentNames.add( new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_SEND_DATA"), 
                "SEND_DATA_TYPE", new String[]{""}, new String[]{""}, new String[]{""}, "",""));
        
        return outboundArgumentNames;
    }
}
