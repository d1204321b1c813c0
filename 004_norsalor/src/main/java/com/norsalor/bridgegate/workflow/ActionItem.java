/*
 * ActionItem is a workflow step that runs one action chosen by its action name: rolling back or
 * committing a source workflow item, closing all of the session's cached connections, or stopping
 * all workflow processing. execute finds the source item in the session, first by ID and then by
 * name. If that item never ran or produced no data, the step ends as success-no-data; otherwise it
 * runs the action and sets its own status to complete, success or error. The action name also
 * picks the icon paths. Static maps built once at class load translate between localized action
 * labels and action keys, and setAttribs and getTemplateAttribs move settings to and from an
 * attribute map.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.EncodeableMessage;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.ImageUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ActionItem extends WorkflowItem {
	
	private static final long serialVersionUID = 1L;
	private WorkflowItem wfItem=null;
	private boolean actionCompleted=false;
	private String actionName="";
	private String sourceWFItemName = "";
	private String sourceWFItemID = "";
	
	public static final int ROLLBACK = 1;
	public static final int COMMIT = 2;
	public static final int CLOSE_ALL = 3;
	public static final int CLOSE_ONE = 4;
	public static final int STOP_ALL_WORKFLOW_PROCESSING = 5;
	
	
	
	private static HashMap localizedToActionType=null;
	private static HashMap actionTypesToLocalized=null;
	
	/**
	 * Runs during class initialization after the two map fields above have been set to null, so
	 * the maps this call builds survive; placed above them, those null assignments would wipe the
	 * maps out.
	 */
	private static String[] localizedActionTypeList = getLocalizedActionTypes();

	public ActionItem(){
		setAction("ACTION");
		setType("ACTION");
	}

	/**
	 * Only the stop action gets its own icon; every other name, including unknown ones that map to
	 * -1, falls through to the plain action icon.
	 */
	public String getImagePath16() {
		String imageStr = ImageUtil.imgAction16;
		switch (getActionTypeByName(actionName))
		{
			case ROLLBACK:
				imageStr = ImageUtil.imgAction16;
				break;
			case COMMIT:
				imageStr = ImageUtil.imgAction16;
				break;
			case CLOSE_ALL:
				imageStr = ImageUtil.imgAction16;
				break;
			case CLOSE_ONE:
				imageStr = ImageUtil.imgAction16;
				break;
			case STOP_ALL_WORKFLOW_PROCESSING:
				imageStr = ImageUtil.imgStop16;
				break;
				
			default:
				imageStr = ImageUtil.imgAction16;
				break;
		}
		return imageStr;
	}
	
	public String getImagePath24x16() {
		String imageStr = ImageUtil.imgAction24x16;
		switch (getActionTypeByName(actionName))
		{
			case ROLLBACK:
				imageStr = ImageUtil.imgAction24x16;
				break;
			case COMMIT:
				imageStr = ImageUtil.imgAction24x16;
				break;
			case CLOSE_ALL:
				imageStr = ImageUtil.imgAction24x16;
				break;
			case CLOSE_ONE:
				imageStr = ImageUtil.imgAction24x16;
				break;
			case STOP_ALL_WORKFLOW_PROCESSING:
				imageStr = ImageUtil.imgStop24x16;
				break;
				
			default:
				imageStr = ImageUtil.imgAction24x16;
				break;
		}
		return imageStr;
	}

	public String getWithDescrImagePath16() {
		String imageStr = ImageUtil.imgActionWithDescr16;
		switch (getActionTypeByName(actionName))
		{
			case ROLLBACK:
				imageStr = ImageUtil.imgActionWithDescr16;
				break;
			case COMMIT:
				imageStr = ImageUtil.imgActionWithDescr16;
				break;
			case CLOSE_ALL:
				imageStr = ImageUtil.imgActionWithDescr16;
				break;
			case CLOSE_ONE:
				imageStr = ImageUtil.imgActionWithDescr16;
				break;
			case STOP_ALL_WORKFLOW_PROCESSING:
				imageStr = ImageUtil.imgStopWithDescr16;
				break;
				
			default:
				imageStr = ImageUtil.imgActionWithDescr16;
				break;
		}
		return imageStr;
	}
	
	public String getImagePath32() {
		String imageStr = ImageUtil.imgAction32;
		switch (getActionTypeByName(actionName))
		{
			case ROLLBACK:
				imageStr = ImageUtil.imgAction32;
				break;
			case COMMIT:
				imageStr = ImageUtil.imgAction32;
				break;
			case CLOSE_ALL:
				imageStr = ImageUtil.imgAction32;
				break;
			case CLOSE_ONE:
				imageStr = ImageUtil.imgAction32;
				break;
			case STOP_ALL_WORKFLOW_PROCESSING:
				imageStr = ImageUtil.imgStop32;
				break;
				
			default:
				imageStr = ImageUtil.imgAction32;
				break;
		}
		return imageStr;
	}
	

	/**
	 * Each run resets actionCompleted and marks the item executed and processing; whatever path is
	 * taken, the ACTION_TYPE variable is recorded and the same session is returned.
	 */
	public WFSession execute(WFSession newWfSession) {
		wfSession = newWfSession;
		setExecuted(true);
		actionCompleted=false;
		setStatus(WorkflowItem.STATUS_PROCESSING);
		boolean isErr = false;
		EncodeableMessage encMsg = null;

		// The failure message is chosen before any work so the catch block can report it; unknown
		// names get the undefined-action key.
		switch (getActionTypeByName(actionName))
		{
			case ROLLBACK:
				encMsg = new EncodeableMessage("MQ_ACTION_ITEM_UNSUCCESSFUL");
				break;
			case COMMIT:
				encMsg = new EncodeableMessage("MQ_ACTION_ITEM_UNSUCCESSFUL");
				break;
			case CLOSE_ALL:
				encMsg = new EncodeableMessage("ACTION_ITEM_UNSUCCESSFUL");
				break;
			case CLOSE_ONE:
				encMsg = new EncodeableMessage("ACTION_ITEM_UNSUCCESSFUL");
				break;
			case STOP_ALL_WORKFLOW_PROCESSING:
				encMsg = new EncodeableMessage("ACTION_ITEM_UNSUCCESSFUL");
				break;
			default:
				encMsg = new EncodeableMessage("ACTION_ITEM_UNDEFINED");
				break;
		}
		
		
		try {
			WorkflowItem wfTmpItem = null;
			// True for every name except the two session-wide actions, so unknown or empty names
			// also go through the source-item lookup.
			if (isWFItemActionType(actionName))
			{
				if (wfItem == null)
					{  // validate by ID first before name
					   // The ID lookup is only trusted when the returned item's ID matches
					   // exactly; otherwise the name lookup is used, and it runs only when no
					   // source item was already set.
					   wfTmpItem =  (WorkflowItem)wfSession.getWfItemById(getSourceWFItemID()); 
					   
					   if (wfTmpItem !=null && wfTmpItem.getId().equals(getSourceWFItemID())) wfItem = wfTmpItem;
					   else wfItem = (WorkflowItem)wfSession.getWfItemByName(getSourceWfItemName());
		    	}
			
			
		    	if (wfItem != null)
		    	{
		    		// The item's own name becomes the message argument only once a source item was
		    		// found.
		    		encMsg.addArgument(getName());
		    	}
				
				// A found item whose name differs from the stored source name is treated as a
				// failure, which the catch turns into STATUS_ERROR with the chosen message.
				if (wfItem !=null && !(wfItem.getName().equals(getSourceWfItemName())))
				{
					throw new Exception(LocalizedText.encodeMessage(encMsg));
				}
			}
			// validate for workflow reprocessing of incomplete runs with archive off
			if (isReprocessingIncompleteWithArchiveOff(wfItem) && 
					!wfItem.isGuarantyDelivery() &&
					!IWorkflowStatus.STATUS_QUEUED.equals(wfItem.getStatus()) &&
					!isReprocessingQueued())
			{
				wfItem.setStatus(WorkflowItem.STATUS_ERROR);
				wfItem.appendErrorMessage(LocalizedText.encodeKey("ERR_INCOMPLETE_WF_MGR_ARCHIVE_NO_DATA"));
			} 
			else if (isWFItemActionType(actionName) && (!wfItem.executed  || IWorkflowStatus.STATUS_SUCCESS_NO_DATA.equals(wfItem.getStatus()))) {
					setComplete(true);
					setStatus(IWorkflowStatus.STATUS_SUCCESS_NO_DATA);
				
			}
			else {
				switch (getActionTypeByName(actionName))
				{
					case ROLLBACK:
						isErr = wfItem.executeRollback();
						break;
					case COMMIT:
			    		isErr = wfItem.executeCommit();
						break;
					case CLOSE_ALL:
						isErr = wfSession.closeAllCachedConnections();
						break;
					case STOP_ALL_WORKFLOW_PROCESSING:
						isErr = handleStopAllWorkflowProcessing();
						break;
					default:
						isErr = true;
						break;
				}
				// Marked complete before isErr is checked, so a failed action still counts as
				// complete while its status becomes error.
				setComplete(true);

		    	if (isErr) {
		    		// The action methods return true on failure; throwing sends control to the
		    		// catch, which sets the error status and appends the message.
		    		throw new Exception(LocalizedText.encodeMessage(encMsg));
		    	}  else if (isWFItemActionType(actionName) || isErr) { 
		            setStatus(WorkflowItem.STATUS_COMPLETE);
		    	} else {
					setStatus(IWorkflowStatus.STATUS_SUCCESS);
		    	}
			}	
	    	
		} catch (Exception e) {
			setStatus(WorkflowItem.STATUS_ERROR);
			wfSession.appendStatusMessage(LocalizedText.encodeMessage(encMsg),getId());
		}  finally {
			// Runs on success, skip and error alike, so the session always holds this item's
			// ACTION_TYPE variable.
			wfSession.addWfItemVar(getId(), "ACTION_TYPE", getActionName());
		} 
		
		actionCompleted=true;
		return wfSession;
	}

	
	/**
	 * A failure while building the status message is only logged at debug level and does not stop
	 * the stop request; the session's result is returned as the error flag.
	 */
	private boolean handleStopAllWorkflowProcessing() {
		// add a dynamic localized status message, then stop processing
		try
		{
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WF_STOP_ALL_WORKFLOW_PROCESSING_ACTION_EXECUTED"));
			dt.setNextPlaceHolder("");
			wfSession.appendStatusMessage(dt.getText(),getId());
		}
		catch (Exception e)
		{
			Log.debug(getClass(), "handleStopAllWorkflowProcessing() error: ", e);
		}
		return wfSession.stopAllWorkflowProcessing(); 
	}

	public String getNameAndType() {
		return LocalizedText.getLocalizedString("ACTION") + ": " +
			getName();
	}

	/**
	 * idIn is not used; the list always has one entry, the localized ACTION_TYPE name.
	 */
	public ArrayList getSessionVarNames(String idIn) {
		ArrayList retList = new ArrayList();
        retList.add(LocalizedText.getLocalizedString("ACTION_TYPE"));
		return retList;
	}

	/**
	 * Maps the localized label back to the core name ACTION_TYPE; any other name is returned
	 * unchanged, as getLocalizedSessionVarName does in the other direction.
	 */
	public String getCoreSessionVarName(String varName) {
		String coreVal = varName;
		if (varName.equals(LocalizedText.getLocalizedString("ACTION_TYPE"))) {
			coreVal = "ACTION_TYPE";
		}
		return coreVal;
	}

	public String getLocalizedSessionVarName(String varName) {
		String locVal = varName;
		if (varName.equals("ACTION_TYPE")) {
			locVal = LocalizedText.getLocalizedString("ACTION_TYPE");
		}
		return locVal;
	}

	/**
	 * Booleans are stored as the strings TRUE and FALSE, and the action name goes under
	 * ACTION_TYPE, the key setAttribs reads back.
	 */
	public HashMap getTemplateAttribs() {
		HashMap attribMap = new HashMap();
		attribMap.put("NAME", getName());
		attribMap.put("ENABLED", isEnabled() ? "TRUE" : "FALSE");
		attribMap.put("ACTION", getAction());
		attribMap.put("ACTION_TYPE", getActionName());
		attribMap.put("ID", getId());
		attribMap.put("VLOC", getVisualLocation());
		attribMap.put("VLINK", getVisualLink());
		attribMap.put("SOURCE_WFITEM", getSourceWFItemID());
        attribMap.put("SOURCE_WFITEM_NAME", getSourceWfItemName());
        attribMap.put("LOG_WFITEM_DETAILS", isLogWfItemDetails() ? "TRUE" : "FALSE");       
		return attribMap;
	}

    public void setSourceWfItemName(String dataSource) {
        sourceWFItemName = dataSource;
    }

    public String getSourceWfItemName() {
        return sourceWFItemName;
    }

    public WorkflowItem getSourceWFItem() {
    		return wfItem;
    }

    public void setSourceWFItem(WorkflowItem wfItem) {
    		this.wfItem=wfItem;
    }
    
    
    public void setActionName(String actionName) {
    		this.actionName=actionName;
    }

    public String getActionName() {
    		return actionName;
    }
    

    public void setActionCompleted(boolean actionCompleted) {
    		this.actionCompleted= actionCompleted;
    }

    public boolean isActionCompleted() {
    		return this.actionCompleted;
    }

    
	
	
    /**
     * Keys missing from the map leave the matching fields null; shared attributes are then handled
     * by the superclass.
     */
    public void setAttribs(HashMap attribMap) {
		setSourceWFItemID((String)attribMap.get("SOURCE_WFITEM"));
        setSourceWfItemName((String)attribMap.get("SOURCE_WFITEM_NAME"));
        setActionName((String)attribMap.get("ACTION_TYPE"));
        super.setAttribs(attribMap);    	
    }
    

	public void setSourceWFItemID(String sourceWFItemID) {
		this.sourceWFItemID = sourceWFItemID;
	}

	public String getSourceWFItemID() {
		return sourceWFItemID;
	}	
	
    /**
     * True only when this step ended COMPLETE and its source item ended SUCCESS; a success-no-data
     * skip or an error gives false.
     */
    public boolean performedAction() 
    {
    	boolean performed = false;
    	if (wfItem != null &&
    			STATUS_COMPLETE.equals(status) &&
    			STATUS_SUCCESS.equals(wfItem.getStatus())
    		)
    	{
    		performed = true;
    	}
    	return performed;
    }
    
 

    /**
     * Exact, case-sensitive match on internal names, which differ from the ACTION_ keys in the
     * localized maps; for example "commit" or "ACTION_COMMIT" both give -1.
     */
    public int getActionTypeByName(String actionName)
    {
    	int actionType = -1;
    	
    	if ("Rollback".equals(actionName))
    	{
    		actionType =  ROLLBACK;
    	}
    	else if ("Commit".equals(actionName))
    	{
    		actionType =  COMMIT;
    	
    	}
    	else if ("CloseAllCachedConnections".equals(actionName))
    	{
    		actionType =  CLOSE_ALL;
    	}
    	else if ("CloseWFItemCachedConnection".equals(actionName))
    	{
    		actionType =  CLOSE_ONE;
   	}
    	else if ("Stop All Workflow Processing".equals(actionName))
    	{
    		actionType =  STOP_ALL_WORKFLOW_PROCESSING;
    	}
    	return actionType;
    }
    
    
    /**
     * The null check means the maps and list are built once; the list starts with a localized
     * SELECT entry followed by four action labels.
     */
    public static String[] getLocalizedActionTypes() 
	{		    		
    		if (localizedActionTypeList == null)
    		{
	    		localizedToActionType = new HashMap();

	    		localizedToActionType.put(LocalizedText.getLocalizedString("ACTION_ROLLBACK"), "ACTION_ROLLBACK");
	    		localizedToActionType.put(LocalizedText.getLocalizedString("ACTION_COMMIT"), "ACTION_COMMIT");
	    		localizedToActionType.put(LocalizedText.getLocalizedString("ACTION_CLOSE_ALL"), "ACTION_CLOSE_ALL");
	    		localizedToActionType.put(LocalizedText.getLocalizedString("ACTION_STOP_WORKFLOW_PROCESSING"), "ACTION_STOP_WORKFLOW_PROCESSING");
	
	    		actionTypesToLocalized = new HashMap();
	    		actionTypesToLocalized.put("ACTION_ROLLBACK", LocalizedText.getLocalizedString("ACTION_ROLLBACK"));
	    		actionTypesToLocalized.put("ACTION_COMMIT", LocalizedText.getLocalizedString("ACTION_COMMIT"));
	    		actionTypesToLocalized.put("ACTION_CLOSE_ALL", LocalizedText.getLocalizedString("ACTION_CLOSE_ALL"));
	    		actionTypesToLocalized.put("ACTION_STOP_WORKFLOW_PROCESSING", LocalizedText.getLocalizedString("ACTION_STOP_WORKFLOW_PROCESSING"));	    		
	
	    		localizedActionTypeList = new String[]{LocalizedText.getLocalizedString("SELECT"), 
	    				   LocalizedText.getLocalizedString("ACTION_ROLLBACK"),
	    				   LocalizedText.getLocalizedString("ACTION_COMMIT"),
	    				   LocalizedText.getLocalizedString("ACTION_CLOSE_ALL"),
	    				   LocalizedText.getLocalizedString("ACTION_STOP_WORKFLOW_PROCESSING")};
    		
    		}
    		return localizedActionTypeList;
	}

    
	/**
	 * A key with no localized label is returned unchanged; for example "Commit" is not a key here
	 * and comes back as "Commit".
	 */
	public static String getLocalizedTypeFromActionType(String type) 
	{
		String result = (String)actionTypesToLocalized.get(type);
		if (result == null) 
		{
			result = type;
		} 
		return result;
	}

	public static String getActionTypeFromLocalizedType(String type) 
	{
		String result = (String)localizedToActionType.get(type);
		if (result == null) 
		{
			result = type;
		} 
		return result;
	}

	/**
	 * Defaults to true, so null and unknown names count as source-item actions; only the two
	 * session-wide action names give false.
	 */
	public static boolean isWFItemActionType (String type) 
	{
		boolean retVal = true;
		if ("CloseAllCachedConnections".equals(type)
				 ||
			"Stop All Workflow Processing".equals(type))
		{
			retVal=false;
		}
		return retVal;
	}
	
	
}
