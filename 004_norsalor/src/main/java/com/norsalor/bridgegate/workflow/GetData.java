/*
 * Reads data for one workflow step by handing the item and its session to Transporter.getData,
 * then turns the dataFound flag into the item's status and a DATA_FOUND item variable. The adapter
 * is looked up first in the session's inbound adapter map under the item id. Otherwise it is built
 * once from adapterAttribMap through an InboundTemplate and cached in a transient field. The same
 * attribute map also feeds the encoding, synchronous-send and flag getters, and replacing the map
 * drops the cached adapter so the next lookup rebuilds it.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.Transporter;
import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Workflow step that reads data through the adapter its INBOUND attributes describe. The data
 * stream goes into the session's inbound map under this item's id.
 */
public class GetData extends WorkflowItem
{
	private static final long serialVersionUID = 1L;

	private HashMap adapterAttribMap = new HashMap();
	private ArrayList inboundFieldList = new ArrayList();
	private ArrayList outboundFieldList = new ArrayList();
	private boolean dataFound = false;
	private String runOnServer = "";
	private transient IAdapter adapter;

	public GetData()
	{
		setAction("GET_DATA");
		setType("GET_DATA");
	}

	@Override
	public WFSession execute(WFSession session)
	{
		setWfSession(session);
		setExecuted(true);
		setComplete(true);
		new Transporter().getData(session, this);
		// An ERROR status recorded during the transport call is kept. Otherwise the result is
		// SUCCESS when dataFound is true at this point and SUCCESS_NO_DATA when it is not.
		if (!STATUS_ERROR.equals(getStatus()))
			setStatus(dataFound ? STATUS_SUCCESS : STATUS_SUCCESS_NO_DATA);
		// Stored as the text "true" or "false" in this item's status container, where
		// WFSession.lookup finds it as ITEM.DATA_FOUND by item name or id.
		session.addWfItemVar(getId(), "DATA_FOUND", String.valueOf(dataFound));
		return session;
	}

	/** the adapter of this item in the session, made from the INBOUND attributes once */
	public IAdapter getAdapter(WFSession session)
	{
		if (session != null && session.getInboundAdapters().get(getId()) != null)
			return (IAdapter) session.getInboundAdapters().get(getId());
		if (adapter == null)
		{
			InboundTemplate it = new InboundTemplate();
			it.setAdapterAttributeMap(adapterAttribMap);
			adapter = it.getAdapter(session, getId(), getAccountName());
		}
		return adapter;
	}

	public IAdapter getAdapter() { return getAdapter(getWfSession()); }

	public boolean dataFound() { return dataFound; }
	public void setDataFound(boolean b) { dataFound = b; }
	public HashMap getAdapterAttribMap() { return adapterAttribMap; }
	public void setAdapterAttribMap(HashMap m) { adapterAttribMap = m; adapter = null; }
	public ArrayList getInboundFieldList() { return inboundFieldList; }
	public void setInboundFieldList(ArrayList l) { inboundFieldList = l; }
	public ArrayList getOutboundFieldList() { return outboundFieldList; }
	public void setOutboundFieldList(ArrayList l) { outboundFieldList = l; }
	public String getEncoding() { return (String) adapterAttribMap.get("ENCODING"); }
	public String getSyncSendDataId() { return (String) adapterAttribMap.get("SYNC_SEND_DATA_ID"); }
	public boolean isLeaveFile() { return "TRUE".equalsIgnoreCase((String) adapterAttribMap.get("LEAVE_FILE")); }
	public boolean isSendSynchronousResponse() { return "TRUE".equalsIgnoreCase((String) adapterAttribMap.get("SEND_SYNCHRONOUS_RESPONSE")); }
	public boolean isBAMConnectionMonitorEnabled() { return "TRUE".equalsIgnoreCase((String) adapterAttribMap.get("BAM_CONNECTION_MONITOR")); }
	public String getRunOnServer() { return runOnServer; }
	public void setRunOnServer(String s) { runOnServer = s; }

	/** the stored form of a localized run-on-server label */
	public String getRunOnServerCore(String label)
	{
		// A label equal to the current language's text for LBL_RUN_ON_PRIMARY is stored as the key
		// itself, so the stored value does not depend on the language; any other label is kept as
		// given.
		return LocalizedText.getLocalizedString("LBL_RUN_ON_PRIMARY").equals(label) ? "LBL_RUN_ON_PRIMARY" : label;
	}

	/** the file names the adapter read in this run */
	@Override
	public ArrayList getFileList()
	{
		try
		{
			IAdapter a = getAdapter(getWfSession());
			return a == null ? new ArrayList() : a.getFileList();
		}
		catch (Exception e)
		{
			return new ArrayList();
		}
	}

	@Override
	public boolean performedAction() { return executed && dataFound; }

	@Override
	public String getNameAndType() { return LocalizedText.getLocalizedString("GET_DATA") + ": " + getName(); }

	@Override
	public String getImagePath16() { return ImageUtil.imgInboundTemplate16; }

	@Override
	public boolean isDependent(String wfGroup, String wfName)
	{
		// Besides the inherited check, the item depends on a workflow when any attribute value
		// equals exactly group/name, for example Orders/Import.
		return super.isDependent(wfGroup, wfName) || adapterAttribMap.containsValue(wfGroup + "/" + wfName);
	}

	@Override
	public HashMap getTemplateAttribs()
	{
		HashMap map = super.getTemplateAttribs();
		map.put("RUN_ON_SERVER", runOnServer);
		return map;
	}

	@Override
	public Object clone()
	{
		// The clone gets its own map and lists holding the same entries, and no adapter, so it
		// builds its own on first use instead of sharing this one.
		GetData gd = (GetData) super.clone();
		gd.adapterAttribMap = new HashMap(adapterAttribMap);
		gd.inboundFieldList = new ArrayList(inboundFieldList);
		gd.outboundFieldList = new ArrayList(outboundFieldList);
		gd.adapter = null;
		return gd;
	}
}
