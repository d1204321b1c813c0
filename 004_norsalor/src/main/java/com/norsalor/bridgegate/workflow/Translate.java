/*
 * Translates the data stream that the session's inbound map holds under INBOUND_ID, by running a
 * Translator built from the session and this item. The item's result comes from the highest
 * priority status in its status container, with COMPLETE, PROCESSING and NOT_EXECUTED turned into
 * SUCCESS. Any exception from the translation is recorded as an error message and the ERROR
 * status. ENCODING and CUSTOM_CHAR_MAPPING travel with INBOUND_ID through setAttribs and
 * getTemplateAttribs.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.Translator;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.ImageUtil;

import java.util.HashMap;

/**
 * Workflow step that translates the data read by a GetData (INBOUND_ID) with the inbound template
 * its conditional templates choose, into the outbound templates of the workflow.
 */
public class Translate extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	private String inboundId;
	private String inboundEncoding;
	private String customCharMapping;

	public Translate()
	{
		setAction("TRANSLATE");
		setType("TRANSLATE");
	}

	@Override
	public void setAttribs(HashMap m)
	{
		super.setAttribs(m);
		inboundId = (String) m.get("INBOUND_ID");
		inboundEncoding = (String) m.get("ENCODING");
		customCharMapping = (String) m.get("CUSTOM_CHAR_MAPPING");
	}

	@Override
	public HashMap getTemplateAttribs()
	{
		HashMap m = super.getTemplateAttribs();
		// Unset fields are left out of the map, so a round trip through setAttribs keeps them
		// null.
		if (inboundId != null) m.put("INBOUND_ID", inboundId);
		if (inboundEncoding != null) m.put("ENCODING", inboundEncoding);
		if (customCharMapping != null) m.put("CUSTOM_CHAR_MAPPING", customCharMapping);
		return m;
	}

	public String getInboundId() { return inboundId; }
	public void setInboundId(String s) { inboundId = s; }
	public String getInboundEncoding() { return inboundEncoding; }
	public void setInboundEncoding(String s) { inboundEncoding = s; }
	public String getCustomCharMapping() { return customCharMapping; }
	public void setCustomCharMapping(String s) { customCharMapping = s; }

	/**
	 * Translates the inbound data stream of INBOUND_ID. Without data the step ends with
	 * SUCCESS_NO_DATA; translation errors land in the status container and the status.
	 */
	@Override
	public WFSession execute(WFSession session)
	{
		setWfSession(session);
		setExecuted(true);
		// Null when no GetData stored a stream under this id in the current session.
		DataStream ds = (DataStream) session.getInboundDataStreamMap().get(inboundId);
		if (ds == null)
		{
			appendStatusMessage(LocalizedText.encodeKey("MSG_NO_DATA_TO_TRANSLATE"));
			setStatus(STATUS_SUCCESS_NO_DATA);
			return session;
		}
		try
		{
			new Translator(session, this).translate(ds);
			setStatus(getHighestPriorityStatus());
			// Any other status, such as an ERROR set by the translation, is kept as it is.
			if (STATUS_COMPLETE.equals(getStatus()) || STATUS_PROCESSING.equals(getStatus()) || STATUS_NOT_EXECUTED.equals(getStatus()))
				setStatus(STATUS_SUCCESS);
		}
		catch (Exception e)
		{
			appendErrorMessage(LocalizedText.encodeKey("ERR_TRANSLATION") + " " + e.getMessage());
			setStatus(STATUS_ERROR);
		}
		return session;
	}

	@Override
	public String getNameAndType() { return LocalizedText.getLocalizedString("TRANSLATE") + ": " + getName(); }

	@Override
	public String getImagePath16() { return ImageUtil.imgTranslate16; }
}
