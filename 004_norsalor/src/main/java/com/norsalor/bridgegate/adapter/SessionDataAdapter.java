package com.norsalor.bridgegate.adapter;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.Translate;

import java.util.ArrayList;
import java.util.HashMap;

public class SessionDataAdapter
    extends AdapterBase
{
    private static final long serialVersionUID = 1L;

    /**
     * getAdapterType
     * @return String
     */
    public String getAdapterType()
    {
        // The type string is compared as written, including its spelling.
        return "SESION_DATA";
    }

    /**
     * readDataFromAdapter - Called to read session data from the session into the data stream.
     * Appropriate attributes are expected to be correct in the attributeMap.
     * @return DataStream
     * @throws Exception
     */
    public DataStream readDataFromAdapter()
        throws Exception
    {
        StringBuffer sb = new StringBuffer();
        String wfItemId = (String) attributeMap.get("WF_ITEM_ID");
        String wfItem = (String) attributeMap.get("WF_ITEM");
        String outbound = (String) attributeMap.get("OUTBOUND_CONDITION");
        String sourceMapName = (String) attributeMap.get("FIELD_NAME");
        //Get the data from the session
        Object sessionData = wfSession.expandWithSessionVars(wfItemId, sourceMapName);
        // If the name did not expand, look it up as a variable of the referenced workflow item
        // and set HAS_MORE_DATA to FALSE to break the inner processing loop
        if (sessionData == null || sessionData.toString().equals(sourceMapName))
        {
            IWorkflowItem item = wfSession.getWfItemById(wfItemId);
            // If the referenced item is not found, the stream is returned empty and no flags are
            // set.
            if (item != null)
            {
                // Stored as an item variable and set on the adapter, so both the session and this
                // adapter stop after one read.
                wfSession.addWfItemVar(getWorkFlowItem().getId(), "HAS_MORE_DATA", "FALSE");
                setHasMoreData(false);
                Field tempField = null;
                // Only Translate items get a Field carrying the outbound condition; other items
                // are looked up with a null Field.
                if (item instanceof Translate)
                {
                    tempField = new Field();
                    tempField.setOutboundName(outbound);
                    tempField.setWfItemId(wfItemId);
                }
                sessionData = wfSession.getWfItemVar(wfItemId, sourceMapName, tempField);
                // An empty string counts as no data, the same as null.
                if (sessionData == null || Strings.isNullOrEmpty(sessionData.toString()))
                {
                    wfSession.addWfItemVar(getWorkFlowItem().getId(), "DATA_FOUND", "FALSE");
                    return null;
                }
                else
                {
                    // The value found here is appended to sb and returned in the stream.
                    sb.append(sessionData.toString());
                    wfSession.addWfItemVar(getWorkFlowItem().getId(), "DATA_FOUND", "TRUE");
                    // DATA_SIZE is the character count, e.g. "abc" gives "3".
                    wfSession.addWfItemVar(getWorkFlowItem().getId(), "DATA_SIZE", "" + sb.length());
                }
            }
        }
        else
        {
            wfSession.addWfItemVar(getWorkFlowItem().getId(), "HAS_MORE_DATA", "FALSE");
            setHasMoreData(false);
            sb.append(sessionData.toString());
            wfSession.addWfItemVar(getWorkFlowItem().getId(), "DATA_FOUND", "TRUE");
            wfSession.addWfItemVar(getWorkFlowItem().getId(), "DATA_SIZE", "" + sb.length());
        }
        // The stream copies the buffer when it is made, so it is made after the value is appended.
        return new DataStream(sb);
    }

    /**
     * writeDataToAdapter - not supported.
     * @param ds
     * @return boolean - always false
     * @throws Exception
     */
    public boolean writeDataToAdapter(DataStream ds)
        throws Exception
    {
        return false;
    }

    /**
     * closeDataCollector - no resources to close.
     * @param status
     */
    public void closeDataCollector(boolean status)
    {
    }

    /**
     * getInboundSpecificKeys
     * @return ArrayList - always null
     */
    public ArrayList<String> getInboundSpecificKeys()
    {
        // Returns null, not an empty list, unlike the outbound variant.
        return null;
    }

    /**
     * getOutboundSpecificKeys
     * @return ArrayList
     */
    public ArrayList<String> getOutboundSpecificKeys()
    {
        return Lists.newArrayList();
    }

    /**
     * getDefaultSessionVarValues
     * @return HashMap - always empty
     */
    public HashMap getDefaultSessionVarValues()
    {
        return Maps.newHashMap();
    }

    /**
     * getOutboundLocalizedSessionVars
     * @return ArrayList
     */
    public ArrayList<String> getOutboundLocalizedSessionVars()
    {
        return Lists.newArrayList();
    }

    /**
     * getInboundLocalizedSessionVars
     * @return ArrayList
     */
    public ArrayList<String> getInboundLocalizedSessionVars()
    {
        return Lists.newArrayList();
    }

    /**
     * getInboundCoreSessionVar
     * @param varName
     * @return String
     */
    public String getInboundCoreSessionVar(String varName)
    {
        return varName;
    }

    /**
     * getOutboundCoreSessionVar
     * @param varName
     * @return String
     */
    public String getOutboundCoreSessionVar(String varName)
    {
        return varName;
    }

    /**
     * getInboundLocalizedSessionVar
     * @param varName
     * @return String
     */
    public String getInboundLocalizedSessionVar(String varName)
    {
        return varName;
    }

    /**
     * getOutboundLocalizedSessionVar
     * @param varName
     * @return String
     */
    public String getOutboundLocalizedSessionVar(String varName)
    {
        return varName;
    }

    /**
     * transactional unit of work action - not supported
     *
     * @return boolean  - always false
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
}
