/*
 * Stores the called workflow's group, name and id and a cluster flag, read from template
 * attributes and written back to them. execute finds the called workflow in the calling account
 * and puts a not-executed marker in the session's misc map under this item's name-and-type key. It
 * then runs CallWorkflowWorker and sets this item's status from the error flags or from the value
 * the worker left under that key.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.ImageUtil;

import java.util.HashMap;

/**
 * Workflow step that runs another workflow (WF_GROUP / WF_NAME of the same account) in a child
 * session, through CallWorkflowWorker.
 */
public class CallWorkflow extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	private String wfGroupName;
	private String wfName;
	private String calledWfId;
	private boolean distributeOnCluster = false;
	private transient Workflow calledWf;
	/**
	 * These three flags are read only after the worker returns: any one set forces STATUS_ERROR,
	 * whatever the session holds for this item.
	 */
	public boolean communicationErrors = false;
	public boolean translationErrors = false;
	public boolean validationErrors = false;

	public CallWorkflow()
	{
		setAction("CALL_WORKFLOW");
		setType("CALL_WORKFLOW");
	}

	@Override
	public void setAttribs(HashMap m)
	{
		super.setAttribs(m);
		// Absent keys keep the current values, unlike DISTRIBUTE_CALL below.
		if (m.get("WF_GROUP") != null) wfGroupName = String.valueOf(m.get("WF_GROUP"));
		if (m.get("WF_NAME") != null) wfName = String.valueOf(m.get("WF_NAME"));
		if (m.get("WF_ID") != null) calledWfId = String.valueOf(m.get("WF_ID"));
		// A missing key turns into the string "null", so a map without DISTRIBUTE_CALL clears the
		// flag; only TRUE in any case sets it.
		distributeOnCluster = "TRUE".equalsIgnoreCase(String.valueOf(m.get("DISTRIBUTE_CALL")));
	}

	@Override
	public HashMap getTemplateAttribs()
	{
		HashMap m = super.getTemplateAttribs();
		if (wfGroupName != null) m.put("WF_GROUP", wfGroupName);
		if (wfName != null) m.put("WF_NAME", wfName);
		if (calledWfId != null) m.put("WF_ID", calledWfId);
		// Always written, so a saved template holds TRUE or FALSE even if the attribute was never
		// given.
		m.put("DISTRIBUTE_CALL", distributeOnCluster ? "TRUE" : "FALSE");
		return m;
	}

	public String getWfGroupName() { return wfGroupName; }
	public void setWfGroupName(String s) { wfGroupName = s; }
	public String getWfName() { return wfName; }
	public void setWfName(String s) { wfName = s; }
	public boolean isDistributeOnCluster() { return distributeOnCluster; }
	public void setDistributeOnCluster(boolean b) { distributeOnCluster = b; }
	public Workflow getCalledWf() { return calledWf; }

	/** the workflow this item calls, looked up in the account of the calling workflow */
	public Workflow findCalledWorkflow(WFSession session)
	{
		// The item's own account wins; the session workflow's account is only a fallback, and a
		// null account still goes to the controller.
		String account = getAccountName();
		if (account == null && session != null && session.getWorkflow() != null)
			account = session.getWorkflow().getAccountName();
		return BridgeGateController.getInstance().getWorkflowByName(account, wfGroupName, wfName);
	}

	public boolean isCalledWorkflowBypassIncompleteWorkflowManager(WFSession session)
	{
		Workflow wf = findCalledWorkflow(session);
		return wf != null && wf.isBypassIncompleteWorkflowManager();
	}

	/**
	 * The child workflow of an earlier, incomplete run of this item: the called workflow holding
	 * the items that run left in this item's list, or null when it left none.
	 */
	public Workflow getIncompleteChildWorkflow(Workflow called)
	{
		// A non-empty item list is taken as the sign of an earlier run that left its items here.
		if (called == null || itemList.isEmpty())
			return null;
		Workflow wf = (Workflow) called.clone();
		wf.setItemList(itemList);
		wf.setWfSession(getWfSession());
		return wf;
	}

	@Override
	public WFSession execute(WFSession session)
	{
		setWfSession(session);
		setExecuted(true);
		Workflow wf = findCalledWorkflow(session);
		calledWf = wf;
		if (wf == null)
		{
			appendErrorMessage(LocalizedText.encodeKey("ERR_WF_NOT_FOUND") + " " + wfGroupName + "/" + wfName);
			setStatus(STATUS_ERROR);
			return session;
		}
		String remaining = session.getMiscHashMap().get("REMAINING_FILES");
		// The marker set before the run lets the status step tell a run that reported nothing from
		// one that did.
		session.putMiscHashMapValue(getNameAndType(), STATUS_NOT_EXECUTED);
		new CallWorkflowWorker(this, wf, session, null, remaining).execute();
		// the worker runs a copy of the workflow and hands its items back: they lead to the copy
		if (!itemList.isEmpty() && itemList.get(0) instanceof WorkflowItem && ((WorkflowItem) itemList.get(0)).getWorkflow() != null)
			calledWf = ((WorkflowItem) itemList.get(0)).getWorkflow();
		String st = session.getMiscHashMap().get(getNameAndType());
		// Error flags are checked first, then the worker's value. For example, a stored "ERROR"
		// gives ERROR, while a value still equal to the marker, or none, gives SUCCESS.
		if (communicationErrors || translationErrors || validationErrors)
			setStatus(STATUS_ERROR);
		else if (st != null && !STATUS_NOT_EXECUTED.equals(st))
			setStatus(st);
		else
			setStatus(STATUS_SUCCESS);
		return session;
	}

	@Override
	public boolean isDependent(String wfGroup, String name)
	{
		// Matching is exact and case-sensitive; a null group or name never matches.
		return wfGroup != null && wfGroup.equals(wfGroupName) && name != null && name.equals(wfName);
	}

	@Override
	public boolean updateDependent(String wfGroup, String name, String newGroup, String newName)
	{
		if (!isDependent(wfGroup, name))
			return false;
		wfGroupName = newGroup;
		wfName = newName;
		return true;
	}

	@Override
	public String getNameAndType() { return LocalizedText.getLocalizedString("CALL_WORKFLOW") + ": " + getName(); }

	@Override
	public String getImagePath16() { return ImageUtil.imgWorkflow16; }
}
