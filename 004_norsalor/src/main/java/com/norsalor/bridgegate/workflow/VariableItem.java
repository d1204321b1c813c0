/*
 * Sets workflow variables one after another. Each VALUE is expanded with the session's variables
 * and processed by its Variable, and the result is stored as an item variable under the variable's
 * name. A global item also writes each result as a session-only variable of this session and, when
 * different, of the top calling workflow's session, so called workflows and their callers share
 * it. The first failure ends the loop with ERROR, and variables set before it stay set.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.Variable;
import com.norsalor.bridgegate.VariableList;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.ImageUtil;

import java.util.ArrayList;

/**
 * Workflow step that sets variables: each variable's VALUE, expanded with the session variables,
 * is processed into the variable, whose value then becomes the session variable of its name
 * (for the whole session when the item is global).
 */
public class VariableItem extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	private VariableList variableList = new VariableList();
	private boolean global = false;

	public VariableItem()
	{
		setAction("VARIABLE_ITEM");
		setType("VARIABLE_ITEM");
	}

	public VariableList getVariableList() { return variableList; }
	public void setVariableList(VariableList l) { variableList = l; }
	public boolean isGlobal() { return global; }
	public void setIsGlobal(boolean b) { global = b; }

	@Override
	public WFSession execute(WFSession session)
	{
		setWfSession(session);
		setExecuted(true);
		try
		{
			for (Variable v : variableList)
			{
				// For example, a VALUE of %ORDER_NO%-A with ORDER_NO set to 42 expands to 42-A.
				String value = session.expandWithSessionVars(getId(), (String) v.getAttribMap().get("VALUE"));
				v.process(value, value, getStatusContainer(), null);
				// A null value stays null, and addWfItemVar then skips it rather than storing the
				// text null.
				String result = v.getValue() == null ? null : String.valueOf(v.getValue());
				session.addWfItemVar(getId(), v.getName(), result);
				if (global)
				{
					// global values are shared with the top calling workflow's session
					session.addSessionOnlyVariable(v.getName(), result);
					Workflow top = session.getTopParentCallWorkflow();
					// Skipped when the top workflow has no session or when its session is this
					// same one, which already got the value above.
					if (top != null && top.getWfSession() != null && top.getWfSession() != session)
						top.getWfSession().addSessionOnlyVariable(v.getName(), result);
				}
			}
			setStatus(STATUS_SUCCESS);
		}
		catch (Exception e)
		{
			appendErrorMessage(LocalizedText.encodeKey("ERR_VARIABLE_ITEM") + " " + e.getMessage());
			setStatus(STATUS_ERROR);
		}
		return session;
	}

	@Override
	public ArrayList getSessionVarNames(String id)
	{
		ArrayList l = new ArrayList();
		for (Variable v : variableList)
			l.add(v.getName());
		return l;
	}

	@Override
	public boolean isDependent(String wfGroup, String wfName)
	{
		// Matches group/name anywhere in the text of the whole attribute map, keys and values
		// alike.
		for (Variable v : variableList)
			if (String.valueOf(v.getAttribMap()).contains(wfGroup + "/" + wfName))
				return true;
		return false;
	}

	@Override
	public Object clone()
	{
		VariableItem vi = (VariableItem) super.clone();
		vi.variableList = (VariableList) variableList.clone();
		return vi;
	}

	@Override
	public String getNameAndType() { return LocalizedText.getLocalizedString("VARIABLE_ITEM") + ": " + getName(); }

	@Override
	public String getImagePath16() { return ImageUtil.imgVariable16; }
}
