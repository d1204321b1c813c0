package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.TransactionLink;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.data.Tuple3;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.QOSWorker;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs workflows for the tools around the engine (debugger, SSH command, queue manager) and
 * resumes queued or incomplete runs from their persisted state.
 */
public class BridgeGateWFAPI
{
	/**
	 * One session per API object: every testTemplates call marks it a test session and runs in it,
	 * so test runs share it.
	 */
	private final WFSession wfSession = new WFSession();

	public WFSession getWfSession() { return wfSession; }

	/** runs the workflow in the session */
	public WFSession runWf(Workflow wf, WFSession session)
	{
		session.setWorkflow(wf);
		// The workflow and the session are linked both ways before execute, so the run can reach
		// either from the other.
		wf.setWfSession(session);
		wf.execute(session);
		return session;
	}

	/**
	 * Runs a copy of the account's workflow in the session, on this thread when wait is set,
	 * else on a thread of its own; the file given overrides what the first GetData reads.
	 */
	public WFSession runWf(String account, String group, String name, final WFSession session, boolean wait, FileProperties file)
			throws BridgeGateException
	{
		Workflow t = BridgeGateController.getInstance().getWorkflowByName(account, group, name);
		if (t == null)
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_WF_NOT_FOUND") + " " + account + "/" + group + "/" + name);
		// A copy runs, so run state never lands on the template the controller holds; the copy is
		// given the template's own group.
		final Workflow wf = (Workflow) t.clone();
		wf.setWfGroup(t.getWfGroup());
		if (file != null)
			session.setFileNameOverride(file);
		if (wait)
			return runWf(wf, session);
		// Returns at once; the caller follows the run only through the session it passed in, and
		// nothing the thread throws reaches the caller.
		new Thread(() -> runWf(wf, session), "BridgeGateWFAPI-" + name).start();
		return session;
	}

	/**
	 * Translates the test data file (dataDir/dataFile) with the inbound template (a path
	 * account/group/inbound_templates/name.xml; null for an outbound template made of static
	 * values) into the outbound template of outFolder, through a workflow of a file GetData, a
	 * Translate and a file SendData writing dataDir/outFile. Returns the output, followed with
	 * showDetails by the status messages of the run.
	 */
	public String testTemplates(String account, String accountId, String wfGroup, String inTemplate, String outFolder, String outTemplate,
			String dataDir, String dataFile, String inEncoding, String outEncoding, boolean showDetails, com.norsalor.bridgegate.TemplateOptions inOpts,
			com.norsalor.bridgegate.TemplateOptions outOpts, String outFile) throws Exception
	{
		com.norsalor.bridgegate.WorkflowGroup g = new com.norsalor.bridgegate.WorkflowGroup();
		g.setAccountName(account);
		g.setName(wfGroup);
		Workflow wf = new Workflow();
		// The items refer to each other by these ids: Translate reads GetData "1", SendData "4"
		// takes Translate "2" as source, and "3" keys the outbound template.
		wf.setId("0");
		wf.setName("TEST_TEMPLATE");
		wf.setWfGroup(g);
		java.util.HashMap m = new java.util.HashMap();
		m.put("ID", "1");
		m.put("NAME", "TEST_INPUT");
		GetData gd = new GetData();
		gd.setAttribs(m);
		java.util.HashMap in = new java.util.HashMap();
		in.put("ADAPTER_TYPE", "FILE");
		in.put("FILE_LOCATION", dataDir);
		in.put("FILENAMEMASK", dataFile);
		in.put("LEAVE_FILE", "TRUE");
		in.put("ENCODING", inEncoding);
		gd.setAdapterAttribMap(in);
		java.util.HashMap t = new java.util.HashMap();
		t.put("ID", "2");
		t.put("NAME", "TEST_TRANSLATE");
		t.put("INBOUND_ID", "1");
		t.put("ENCODING", inEncoding);
		Translate tr = new Translate();
		tr.setAttribs(t);
		java.util.HashMap ct = new java.util.HashMap();
		if (inOpts != null)
			ct.putAll(inOpts.getOptionsMap());
		if (inTemplate != null)
		{
			// For "acct/grp/inbound_templates/po.xml" the location is "acct/grp/inbound_templates"
			// and the template "po.xml"; with no slash, -1 + 1 keeps the whole name and the
			// location is empty.
			int slash = inTemplate.lastIndexOf('/');
			ct.put("TEMPLATE_LOCATION", slash < 0 ? "" : inTemplate.substring(0, slash));
			ct.put("TEMPLATE", inTemplate.substring(slash + 1));
		}
		ct.put("DEFAULT", "TRUE");
		com.norsalor.bridgegate.ConditionalTemplate cond = new com.norsalor.bridgegate.ConditionalTemplate(account, ct);
		java.util.HashMap oc = new java.util.HashMap();
		if (outOpts != null)
			oc.putAll(outOpts.getOptionsMap());
		oc.put("OUTBOUND_ID", "3");
		oc.put("OUTBOUND_NAME", "TEST_OUTPUT");
		oc.put("TEMPLATE", outTemplate);
		oc.put("TEMPLATE_LOCATION", outFolder);
		ArrayList<com.norsalor.bridgegate.OutboundCondition> ocs = new ArrayList<com.norsalor.bridgegate.OutboundCondition>();
		ocs.add(new com.norsalor.bridgegate.OutboundCondition(account, oc));
		cond.setOutboundConditions(ocs);
		tr.getCondTemplateList().add(cond);
		// The outbound adapter map starts from the condition's entries (options, OUTBOUND_ID,
		// TEMPLATE, TEMPLATE_LOCATION) and then takes the file adapter settings.
		java.util.HashMap out = new java.util.HashMap(oc);
		out.put("ID", "3");
		out.put("ADAPTER_TYPE", "FILE");
		out.put("FILE_LOCATION", dataDir);
		out.put("FILENAME", outFile);
		out.put("ENCODING", outEncoding);
		com.norsalor.bridgegate.OutboundTemplate ot = new com.norsalor.bridgegate.OutboundTemplate(out);
		// Key "3" has to match the OUTBOUND_ID of the outbound condition and of the SendData.
		wf.getOutboundMap().put("3", ot);
		java.util.HashMap sm = new java.util.HashMap();
		sm.put("ID", "4");
		sm.put("NAME", "TEST_OUTPUT");
		sm.put("OUTBOUND_ID", "3");
		sm.put("SOURCE_WFITEM", "2");
		SendData sd = new SendData();
		sd.setAttribs(sm);
		sd.setOutboundTemplate(ot);
		// Items go in as read, translate, write, each with the workflow as parent.
		for (IWorkflowItem i : new IWorkflowItem[] { gd, tr, sd })
		{
			i.setParentItem(wf);
			wf.getItemList().add(i);
		}
		// a test run, as a debug session's: its events stay in this JVM
		wfSession.setTestWorkflow(true);
		// a run that sends nothing leaves no output: not the last run's
		java.io.File f = new java.io.File(dataDir, outFile);
		f.delete();
		runWf(wf, wfSession);
		StringBuilder sb = new StringBuilder();
		if (f.exists())
			sb.append(new String(java.nio.file.Files.readAllBytes(f.toPath()), outEncoding == null ? "UTF-8" : outEncoding));
		if (showDetails)
			for (WorkflowItem i : wf.getWorkFlowItemsSequential())
				sb.append('\n').append(i.getName()).append(": ").append(i.getStatusMessagesFormatted("; "));
		return sb.toString();
	}

	/** the test of an outbound template made of static values: no inbound template translates */
	public String testStaticTemplate(String account, String accountId, String wfGroup, String outFolder, String outTemplate, String dataDir,
			String dataFile, String inEncoding, String outEncoding, boolean showDetails, String outFile) throws Exception
	{
		return testTemplates(account, accountId, wfGroup, null, outFolder, outTemplate, dataDir, dataFile, inEncoding, outEncoding, showDetails, null, null,
				outFile);
	}

	/** the statuses of the persisted run's items, by id, onto the items of the master workflow */
	public static void setWFItemStatus(ArrayList<IWorkflowItem> masterItems, Workflow run)
	{
		// Matching is by id at every depth: each master item, and through the recursion each
		// child, is looked up in the run; master items the run lacks keep their own state.
		for (IWorkflowItem m : masterItems)
		{
			IWorkflowItem r = run.getWfItemById(m.getId());
			if (r != null)
			{
				m.setStatus(r.getStatus());
				m.setComplete(r.isComplete());
				m.setTransactionId(r.getTransactionId());
				if (m instanceof WorkflowItem)
					((WorkflowItem) m).setStatusContainer(r.getStatusContainer());
				// The sent flag moves only between two SendData items, so the resumed master keeps
				// which sends already happened.
				if (m instanceof SendData && r instanceof SendData)
					((SendData) m).setDataSent(((SendData) r).isDataSent());
			}
			setWFItemStatus(m.getItemList(), run);
		}
	}

	/** an item of the master workflow takes the state of the queued run's item of the same id */
	public void updateQOSItemDeep(IWorkflowItem masterItem, Workflow queued)
	{
		// The single item goes in a list of one to reuse the recursive copy, which covers its
		// children too.
		ArrayList<IWorkflowItem> one = new ArrayList<IWorkflowItem>();
		one.add(masterItem);
		setWFItemStatus(one, queued);
	}

	/** resumes the queued runs allocated to this server, one after the other */
	public void reprocessQueuedWorkflows()
	{
		try
		{
			WorkFlowPersister wfp = WorkFlowPersister.getInstance();
			WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
			// Every worker of this pass gets the same start time.
			long start = System.currentTimeMillis();
			List<String> ids = wfp.getQueuedWorkflowTransactionIds(0, SystemManager.getLocalServer().getHostAddress());
			if (ids != null)
				for (String id : ids)
					new QOSWorker(this, id, wfp, wftm, start).execute();
		}
		catch (Exception e)
		{
			// Any failure, in the lookup or in a worker, ends the pass with the remaining ids
			// untried; it is only logged at debug level, never rethrown.
			Log.debug(getClass(), "reprocessQueuedWorkflows() " + e.getMessage());
		}
	}

	/** resumes one queued run: the master workflow with the run's item states, in its session */
	public void reprocessQueuedWorkflow(String txnId, WorkFlowPersister wfp, WorkFlowTemplateMaintenance wftm, long startTime) throws Exception
	{
		Workflow queued = wfp.getWorkFlow(txnId);
		if (queued == null)
			return;
		// The master is loaded from its group by account, group and name, the names stored with
		// the queued run.
		Workflow master = wftm.loadWfFromWfGroup(queued.getAccountName(), queued.getWorkflowGroupName(), queued.getName());
		if (master == null)
		{
			// With no master, the queued run is marked as an error and not resumed.
			queued.setStatusToErrorForProcessingOrQueue(LocalizedText.encodeKey("ERR_WF_NOT_FOUND"));
			return;
		}
		// The run's workflow and transaction ids go to the master so the resumed run continues the
		// same transaction; item states are copied before the flag is set and execute starts.
		master.setWorkflowId(queued.getWorkflowId());
		master.setTransactionId(queued.getTransactionId());
		setWFItemStatus(master.getItemList(), queued);
		master.setReprocessingQueued(true);
		// Runs in the queued run's own session.
		master.execute(queued.getWfSession());
	}

	/** resumes a called workflow that did not complete, from its persisted item states */
	public Workflow reprocessIncompleteCalledWorkflow(Workflow run)
	{
		Workflow t = BridgeGateController.getInstance().getWorkflowByName(run.getAccountName(), run.getWorkflowGroupName(), run.getName());
		if (t == null)
		{
			// With no template, the run itself is marked as an error and returned unchanged.
			run.setStatusToErrorForProcessingOrQueue(LocalizedText.encodeKey("ERR_WF_NOT_FOUND"));
			return run;
		}
		// A copy of the controller's template, as in runWf; the caller gets this copy back.
		Workflow master = (Workflow) t.clone();
		master.setWfGroup(t.getWfGroup());
		master.setWorkflowId(run.getWorkflowId());
		master.setTransactionId(run.getTransactionId());
		setWFItemStatus(master.getItemList(), run);
		master.setReprocessingIncomplete(true);
		master.execute(run.getWfSession());
		return master;
	}

	private static boolean isDataStream(IWorkflowItem i)
	{
		// The adapter type must equal "Data Stream" exactly, case included; a send with no
		// outbound template is never a Data Stream.
		return i instanceof SendData && ((SendData) i).getOutboundTemplate() != null
				&& "Data Stream".equals(((SendData) i).getOutboundTemplate().getAdapterAttributeMap().get("ADAPTER_TYPE"));
	}

	/**
	 * Whether the master workflow sends through a Data Stream adapter, whether it archives, and
	 * (send each relation, no sub-workflow links in the run, Data Stream calling a workflow).
	 */
	public static Tuple3<Boolean, Boolean, Tuple3<Boolean, Boolean, Boolean>> hasDataStreamAdapter(Workflow master, Workflow run)
	{
		// Each flag is ORed over all Data Stream sends: one send is enough to set it.
		boolean ds = false, sendEach = false, callsWf = false;
		for (WorkflowItem i : master.getWorkFlowItemsSequential())
			if (isDataStream(i))
			{
				ds = true;
				sendEach |= ((SendData) i).isSendEachRelation();
				callsWf |= "TRUE".equals(((SendData) i).getOutboundTemplate().getAdapterAttributeMap().get("USE_CALL_WF_FOR_DATASTREAM"));
			}
		// No links when the session, the transaction or the link list is missing, or the list is
		// empty.
		boolean noLinks = run.getWfSession() == null || run.getWfSession().getTransaction() == null
				|| run.getWfSession().getTransaction().getTransactionLinksByType(TransactionLink.SUBWORKFLOW) == null
				|| run.getWfSession().getTransaction().getTransactionLinksByType(TransactionLink.SUBWORKFLOW).isEmpty();
		// A Data Stream send with USE_CALL_WF_FOR_DATASTREAM "TRUE" in a run already linked to a
		// sub-workflow gives (true, archive, (sendEach, false, true)).
		return new Tuple3<Boolean, Boolean, Tuple3<Boolean, Boolean, Boolean>>(ds, master.archiveTransactionData(),
				new Tuple3<Boolean, Boolean, Boolean>(sendEach, callsWf && noLinks, callsWf));
	}

	/**
	 * Error status, with the messages appended as error messages.
	 */
	public static void setDataStreamIncompletesToError(Workflow run, boolean includeQueued, String msg, String callWorkflowMsg)
	{
		setDataStreamIncompletesToStatus(run, includeQueued, msg, callWorkflowMsg, IWorkflowStatus.STATUS_ERROR, true);
	}

	/**
	 * Sets the Data Stream sends and the workflows they call that are still processing (or
	 * queued) to the status given, with the messages given; with asError as errors.
	 */
	public static void setDataStreamIncompletesToStatus(Workflow run, boolean includeQueued, String msg, String callWorkflowMsg, String status,
			boolean asError)
	{
		for (WorkflowItem i : run.getWorkFlowItemsSequential())
		{
			// && binds before ||: open means processing, or queued when includeQueued is set.
			boolean open = IWorkflowStatus.STATUS_PROCESSING.equals(i.getStatus()) || includeQueued && IWorkflowStatus.STATUS_QUEUED.equals(i.getStatus());
			String m = i instanceof CallWorkflow ? callWorkflowMsg : isDataStream(i) ? msg : null;
			// Only CallWorkflow items and Data Stream sends change; CallWorkflow items get
			// callWorkflowMsg, the sends get msg.
			if (!open || (!(i instanceof CallWorkflow) && !isDataStream(i)))
				continue;
			i.setStatus(status);
			// A null message changes the status only.
			if (m != null)
			{
				if (asError)
					i.appendErrorMessage(m);
				else
					i.appendStatusMessage(m);
			}
		}
		// The run itself follows the same open rule, without a message.
		if (IWorkflowStatus.STATUS_PROCESSING.equals(run.getStatus()) || includeQueued && IWorkflowStatus.STATUS_QUEUED.equals(run.getStatus()))
			run.setStatus(status);
	}
}
