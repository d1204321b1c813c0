/*
 * Groups child steps and runs them as one step. Its own evaluateConditions always passes, and
 * execute applies the inherited conditions itself to pick either the main item list or the items
 * of the optional ElseItemList. Each enabled child runs through its own WorkflowThread on the
 * shared session, and the list's status is the highest status reached by the children that ran.
 * Helper searches find the first GetData or SendData depth-first, and dependency checks and
 * updates cover both branches.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Workflow step that groups other steps: when its conditions pass, its items run in order;
 * otherwise the items of its else list run.
 */
public class ItemList extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	private ElseItemList elseItem;
	/**
	 * Read from ELSE_NAME; getElseName uses it only while no ElseItemList object is attached.
	 */
	private String elseName = "";

	public ItemList()
	{
		setAction("ITEM_LIST");
		setType("ITEM_LIST");
	}

	public ElseItemList getElseItem() { return elseItem; }
	public void setElseItemList(ElseItemList e) { elseItem = e; if (e != null) e.setParentItem(this); }
	public ArrayList<IWorkflowItem> getElseItemList() { return elseItem == null ? new ArrayList<IWorkflowItem>() : elseItem.getItemList(); }
	public String getElseVisualLocation() { return elseItem == null ? null : elseItem.getVisualLocation(); }
	public String getElseName() { return elseItem != null ? elseItem.getName() : elseName; }

	public void addItemToList(IWorkflowItem item)
	{
		item.setParentItem(this);
		itemList.add(item);
	}

	@Override
	public void setAttribs(HashMap m)
	{
		super.setAttribs(m);
		if (m.get("ELSE_NAME") != null)
			elseName = (String) m.get("ELSE_NAME");
	}

	@Override
	public boolean evaluateConditions(WFSession s)
	{
		// the list itself always runs: its conditions choose between the items and the else items
		return true;
	}

	/**
	 * Runs the items when the conditions pass, else the else items. A failing item is recorded in
	 * its own status; the list takes the highest status of what ran.
	 */
	@Override
	public WFSession execute(WFSession session)
	{
		setWfSession(session);
		setExecuted(true);
		// Uses the inherited check, since this class's own evaluateConditions always returns true.
		boolean pass = super.evaluateConditions(session);
		ArrayList<IWorkflowItem> items = pass ? itemList : getElseItemList();
		if (!pass)
			appendStatusMessage(LocalizedText.encodeKey("MSG_WFITEM_NOT_EXECUTED") + " (" + getName() + ")");
		if (!pass && elseItem != null)
			elseItem.setExecuted(true);
		// Starts at COMPLETE and only rises through higherStatus, so an empty branch leaves the
		// list COMPLETE.
		String result = STATUS_COMPLETE;
		for (IWorkflowItem item : items)
		{
			// Checked before each child, so children after a stop request are neither run nor
			// given a status.
			if (session.isStopWorkflow())
				break;
			if (!item.isEnabled())
			{
				item.setStatus(STATUS_COMPLETE);
				continue;
			}
			WorkflowThread wft = new WorkflowThread(session);
			wft.setWfItem(item);
			wft.execute();
			// A WorkflowItem reports its highest priority status, which can exceed its status
			// field; other implementations report getStatus.
			result = higherStatus(result, item instanceof WorkflowItem ? ((WorkflowItem) item).getHighestPriorityStatus() : item.getStatus());
		}
		if (!pass && elseItem != null)
			elseItem.setStatus(result);
		setStatus(result);
		return session;
	}

	public GetData getFirstGetData()
	{
		// Searches in list order and descends into nested lists where they stand, so an earlier
		// nested GetData wins over a later direct one; else branches are not searched.
		for (IWorkflowItem i : itemList)
		{
			if (i instanceof GetData)
				return (GetData) i;
			if (i instanceof ItemList && ((ItemList) i).getFirstGetData() != null)
				return ((ItemList) i).getFirstGetData();
		}
		return null;
	}

	public SendData getFirstSendData()
	{
		for (IWorkflowItem i : itemList)
		{
			if (i instanceof SendData)
				return (SendData) i;
			if (i instanceof ItemList && ((ItemList) i).getFirstSendData() != null)
				return ((ItemList) i).getFirstSendData();
		}
		return null;
	}

	@Override
	public boolean isDependent(String wfGroup, String wfName)
	{
		for (IWorkflowItem i : itemList)
			if (i instanceof WorkflowItem && ((WorkflowItem) i).isDependent(wfGroup, wfName))
				return true;
		for (IWorkflowItem i : getElseItemList())
			if (i instanceof WorkflowItem && ((WorkflowItem) i).isDependent(wfGroup, wfName))
				return true;
		return false;
	}

	@Override
	public boolean updateDependent(String wfGroup, String wfName, String newGroup, String newName)
	{
		boolean changed = false;
		// The instanceof test only guards the cast; the loop still visits every item, so all
		// dependents are updated, not just the first.
		for (IWorkflowItem i : itemList)
			changed |= i instanceof WorkflowItem && ((WorkflowItem) i).updateDependent(wfGroup, wfName, newGroup, newName);
		for (IWorkflowItem i : getElseItemList())
			changed |= i instanceof WorkflowItem && ((WorkflowItem) i).updateDependent(wfGroup, wfName, newGroup, newName);
		return changed;
	}

	@Override
	public Object clone()
	{
		ItemList il = (ItemList) super.clone();
		if (elseItem != null)
			il.setElseItemList((ElseItemList) elseItem.clone());
		return il;
	}

	@Override
	public String getNameAndType() { return LocalizedText.getLocalizedString("ITEM_LIST") + ": " + getName(); }
}
