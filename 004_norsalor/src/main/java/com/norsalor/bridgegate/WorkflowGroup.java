package com.norsalor.bridgegate;

import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A named group of workflows (and their schedules) of an account, keyed by lower-case name.
 */
public class WorkflowGroup implements java.io.Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String accountName;
	private String root;
	private String versionNumber;
	private HashMap<String, Workflow> workFlowMap = new HashMap<String, Workflow>();
	private HashMap<String, Schedule> scheduleMap = new HashMap<String, Schedule>();

	public WorkflowGroup()
	{
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getAccountName() { return accountName; }
	public void setAccountName(String accountName) { this.accountName = accountName; }
	public String getRoot() { return root; }
	public void setRoot(String root) { this.root = root; }
	public String getVersionNumber() { return versionNumber; }
	public void setVersionNumber(String v) { versionNumber = v; }
	public HashMap<String, Workflow> getWorkFlowMap() { return workFlowMap; }

	/** sets the workflows and makes this their group */
	public void setWorkFlowMap(HashMap<String, Workflow> map)
	{
		// The map is kept, not copied, and each of its workflows is pointed back at this group. A
		// null map throws here.
		workFlowMap = map;
		for (Workflow wf : map.values())
			wf.setWfGroup(this);
	}

	/** the workflows, disabled ones and services included */
	public Map<String, Workflow> getFullWorkFlowMap() { return workFlowMap; }

	public HashMap<String, Schedule> getScheduleMap() { return scheduleMap; }
	/**
	 * Lookups lower-case the name, so entries must be stored under lower-case keys or they are
	 * never found.
	 */
	public Schedule getSchedule(String name) { return name == null ? null : scheduleMap.get(name.toLowerCase()); }

	public Workflow getWorkflowByName(String wfName) { return wfName == null ? null : workFlowMap.get(wfName.toLowerCase()); }
	public Workflow getWorkflow(String wfName) { return getWorkflowByName(wfName); }

	/** the workflow names in alphabetical order */
	public ArrayList<String> getWorkFlowsSorted()
	{
		ArrayList<String> list = new ArrayList<String>();
		for (Workflow wf : workFlowMap.values())
			list.add(wf.getName());
		// Names come from the workflows, not the map keys, and are sorted ignoring case.
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
		return list;
	}

	/** a group of the same name holding only the workflows that run as services */
	public WorkflowGroup getWorkFlowGroupServicesOnly()
	{
		// The new group has no schedules and no version number. It shares the workflow objects,
		// which still point to this group.
		WorkflowGroup g = new WorkflowGroup();
		g.setName(name);
		g.setAccountName(accountName);
		g.setRoot(root);
		for (Map.Entry<String, Workflow> e : workFlowMap.entrySet())
			if (e.getValue().isService())
				g.workFlowMap.put(e.getKey(), e.getValue());
		return g;
	}

	/** the folder the group's workflows keep their temporary data files in, made on first use */
	public String getWfGroupIOTemp()
	{
		// Runs on every call; mkdirs does nothing if the folder exists. Its result is not checked.
		File dir = new File(BridgeGateController.getInstance().getDataTempRootDir(), accountName + File.separator + name);
		dir.mkdirs();
		return dir.getPath();
	}

	/** a copy with maps and workflows of its own, holding the same schedules */
	@Override
	public Object clone()
	{
		try
		{
			// super.clone copies the scalar fields. Both maps are replaced below so changes to the
			// copy do not reach this group.
			WorkflowGroup g = (WorkflowGroup) super.clone();
			g.workFlowMap = new HashMap<String, Workflow>();
			for (Map.Entry<String, Workflow> e : workFlowMap.entrySet())
				g.workFlowMap.put(e.getKey(), (Workflow) e.getValue().clone());
			// A new map, but the same Schedule objects.
			g.scheduleMap = new HashMap<String, Schedule>(scheduleMap);
			return g;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() { return accountName + "/" + name; }
}
