package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.ErrorTemplate;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Workflow step that runs only when an earlier step of the workflow failed: it sends a report of
 * the errors through its outbound template's adapter.
 */
public class ErrorHandler extends SendData
{
	private static final long serialVersionUID = 1L;

	private boolean disableErrorHandler = false;

	public ErrorHandler()
	{
		setAction("ERROR_HANDLER");
		setType("ERROR_HANDLER");
	}

	public void setDisableErrorHandler(boolean b) { disableErrorHandler = b; }
	public boolean isDisableErrorHandler() { return disableErrorHandler; }

	/**
	 * the error messages of the workflow's other items, one per line, item name first, collected
	 * by the handler's error template: each distinct message once, with its occurrences; the
	 * translation errors too when the outbound sets SEND_DATA_TRANS_ERROR
	 */
	public String getErrorReport(Workflow wf)
	{
		// With no adapter map an empty one is used, so a report is still built.
		ErrorTemplate et = new ErrorTemplate(getAdapterAttribMap() == null ? new HashMap() : getAdapterAttribMap());
		if (wf != null)
			for (Object o : wf.getWorkFlowItemsSequential())
			{
				WorkflowItem item = (WorkflowItem) o;
				// Skips the handler itself and the workflow, which can appear in its own
				// sequential list.
				if (item == this || item == wf)
					continue;
				for (Object msg : item.getStatusContainer().getProcessingErrorsIterable())
					et.addProcessingError(item.getName() + ": " + msg);
				for (Object msg : item.getStatusContainer().getCommunicationError())
					et.addProcessingError(item.getName() + ": " + msg);
				if (et.sendTranslationErrors())
					for (Object msg : item.getStatusContainer().getTranslationError())
						et.addTranslationError(item.getName() + ": " + msg);
			}
		StringBuilder sb = new StringBuilder();
		for (Object msg : et.getProcessingError())
			sb.append(msg).append(occurrences((String) et.getProcessingErrorMap().get(msg))).append('\n');
		for (Object msg : et.getTranslationError())
			sb.append(msg).append(occurrences((String) et.getTranslationErrorMap().get(msg))).append('\n');
		return sb.toString();
	}

	private static String occurrences(String count)
	{
		// The count arrives as text: "1" adds nothing, "3" gives " (3 occurrences )", and a
		// missing count prints as null.
		return "1".equals(count) ? "" : " (" + count + " occurrences )";
	}

	@Override
	public WFSession execute(WFSession session)
	{
		setWfSession(session);
		Workflow wf = session.getWorkflow();
		boolean failed = false;
		if (wf != null)
			for (Object o : wf.getWorkFlowItemsSequential())
				if (o != this && o != wf && (((WorkflowItem) o).hasErrors() || STATUS_ERROR.equals(((WorkflowItem) o).getStatus())))
					failed = true;
		// Disabled, or nothing failed: nothing is sent and the status is SUCCESS_NO_DATA.
		if (disableErrorHandler || !failed)
		{
			setExecuted(true);
			setStatus(STATUS_SUCCESS_NO_DATA);
			return session;
		}
		appendStatusMessage(LocalizedText.encodeKey("MSG_ERR_HANDLER_CALLED"));
		ArrayList<DataStream> list = new ArrayList<DataStream>();
		// The report is set as the data of the handler's outbound id before super.execute, which
		// sends what is stored there.
		list.add(new DataStream(new StringBuffer(getErrorReport(wf))));
		session.getTmpOutboundFileNames().put(getOutboundId(), list);
		// The template is put in the session's map only when both it and its id exist.
		if (getOutboundTemplate() != null && getOutboundId() != null)
			session.getOutboundMap().put(getOutboundId(), getOutboundTemplate());
		return super.execute(session);
	}

	@Override
	public String getNameAndType() { return LocalizedText.getLocalizedString("ERROR_HANDLER") + ": " + getName(); }
}
