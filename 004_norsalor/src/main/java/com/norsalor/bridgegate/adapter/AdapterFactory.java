package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes adapters from their ADAPTER_TYPE. Types without a class of the engine are looked up as
 * com.norsalor.bridgegate.adapter.&lt;type&gt;Adapter through the AdapterClassLoader.
 */
public class AdapterFactory
{
	/**
	 * A LinkedHashMap keeps this order for the type lists and the localized names shown to users.
	 */
	private static final Map<String, String> TYPES = new LinkedHashMap<String, String>();
	static
	{
		String p = "com.norsalor.bridgegate.adapter.";
		TYPES.put("FILE", p + "FileAdapter");
		TYPES.put("DATABASE", p + "DBAdapter");
		TYPES.put("HTTP", p + "HttpAdapter");
		TYPES.put("BridgeGateHTTP", p + "BridgeGateHTTPAdapter");
		TYPES.put("JMS", p + "JMSAdapter");
		TYPES.put("BridgeGateJMS", p + "BridgeGateJMSAdapter");
		TYPES.put("ActiveMQ", p + "ActiveMQAdapter");
		TYPES.put("MSMQ", p + "MSMQAdapter");
		TYPES.put("BridgeGateMSMQ", p + "BridgeGateMSMQAdapter");
		TYPES.put("BridgeGateMQSeries", p + "BridgeGateMQSeriesAdapter");
		TYPES.put("AS2", p + "AS2Adapter");
		TYPES.put("Web Service", p + "WebServiceAdapter");
		TYPES.put("BridgeGateWebService", p + "BridgeGateWebServiceAdapter");
		TYPES.put("SERVLET", p + "ServletAdapter");
		TYPES.put("SESSION DATA", p + "SessionDataAdapter");
		TYPES.put("Data Stream", p + "DataStreamAdapter");
		TYPES.put("Synchronous Response", p + "SynchronousResponseAdapter");
		TYPES.put("STREAM", p + "StreamAdapter");
		TYPES.put("FTP", p + "FTPAdapter");
		TYPES.put("FTP Over SSL", p + "FTPSAdapter");
		TYPES.put("SSH", p + "SSHAdapter");
		TYPES.put("EMAIL", p + "EmailAdapter");
		TYPES.put("SOCKET", p + "SocketAdapter");
		TYPES.put("BridgeGateSocket", p + "BridgeGateSocketAdapter");
		TYPES.put("BridgeGateUDP", p + "BridgeGateUDPAdapter");
		TYPES.put("Command Prompt", p + "CommandPromptAdapter");
		TYPES.put("MQ Series", p + "MQSeriesAdapter");
	}

	private AdapterFactory()
	{
	}

	/** a new adapter of the type, or null when the type has no adapter class */
	public static IAdapter getAdapter(String type)
	{
		if (type == null)
			return null;
		String cls = TYPES.get(type);
		try
		{
			// An unlisted type drops its spaces, so "My Type" is looked up as
			// com.norsalor.bridgegate.adapter.MyTypeAdapter.
			Class<?> c = new AdapterClassLoader().findClass(cls != null ? cls : "com.norsalor.bridgegate.adapter." + type.replace(" ", "") + "Adapter");
			return (IAdapter) c.getDeclaredConstructor().newInstance();
		}
		catch (Throwable e)
		{
			Log.debug(AdapterFactory.class, "no adapter for type " + type + ": " + e);
			return null;
		}
	}

	/**
	 * The adapter of the attributes' ADAPTER_TYPE, set up for the session and its item. The
	 * adapter works on a copy of the attributes, filled from its predefined data connection.
	 */
	public static IAdapter getAdapter(HashMap attribs, WFSession session, String itemId, String accountName)
	{
		if (attribs == null)
			return null;
		IAdapter a = getAdapter((String) attribs.get("ADAPTER_TYPE"));
		if (a == null)
			return null;
		// The adapter works on a copy, so adding ACCOUNT and predefined settings leaves the
		// caller's map unchanged.
		HashMap<String, Object> copy = new HashMap<String, Object>(attribs);
		if (accountName != null && copy.get("ACCOUNT") == null)
			copy.put("ACCOUNT", accountName);
		a.setAdapterAttributeMap(copy);
		// Without a session, the adapter still gets an empty one.
		a.setSession(session != null ? session : new WFSession());
		if (session != null && itemId != null && !itemId.isEmpty() && session.getWfItemById(itemId) != null)
			a.setWorkFlowItem(session.getWfItemById(itemId));
		Object pre = copy.get("PREDEFINED");
		// Predefined settings are loaded only when an account name is passed. DIRECTION may be
		// null here.
		if (a instanceof AdapterBase && pre != null && !"".equals(pre) && accountName != null)
		{
			try
			{
				((AdapterBase) a).initPredefinedSettings(String.valueOf(pre), (String) copy.get("DIRECTION"));
			}
			catch (Exception e)
			{
				// A failed load still returns the adapter, with only its own attributes.
				Log.debug(AdapterFactory.class, "predefined connection " + pre + " not loaded: " + e.getMessage());
			}
		}
		return a;
	}

	/** the attributes with the entries of their nested maps (advanced settings) added */
	public static HashMap<String, Object> getMergedMap(Map<String, ?> attribs)
	{
		HashMap<String, Object> merged = new HashMap<String, Object>();
		if (attribs == null)
			return merged;
		for (Object v : attribs.values())
			if (v instanceof Map)
				for (Object o : ((Map) v).entrySet())
					merged.put(String.valueOf(((Map.Entry) o).getKey()), ((Map.Entry) o).getValue());
		// Top-level keys are added last, so they win over nested ones. For example, {"A":"1",
		// "ADV":{"A":"2","B":"3"}} gives A=1, B=3, and ADV kept as its map.
		merged.putAll(attribs);
		return merged;
	}

	/** one adapter of each type that has an adapter class, by type */
	public static HashMap<String, IAdapter> getAdapterMap()
	{
		// Builds a new adapter of every type on each call. Types whose class cannot be loaded are
		// left out.
		HashMap<String, IAdapter> map = new LinkedHashMap<String, IAdapter>();
		for (String type : TYPES.keySet())
		{
			IAdapter a = getAdapter(type);
			if (a != null)
				map.put(type, a);
		}
		return map;
	}

	/** one adapter of each type that can serve as a listening service */
	public static ArrayList<IAdapter> getServiceAdapterList()
	{
		ArrayList<IAdapter> list = new ArrayList<IAdapter>();
		for (IAdapter a : getAdapterMap().values())
			if (a.isServiceSupported())
				list.add(a);
		return list;
	}

	public static boolean isInServiceAdapterList(IAdapter adapter)
	{
		if (adapter == null)
			return false;
		for (IAdapter a : getServiceAdapterList())
			if (a.getAdapterType().equals(adapter.getAdapterType()))
				return true;
		return false;
	}

	/** the adapter types, localized for display */
	public static String[] getLocalizedDataTypes()
	{
		List<String> list = new ArrayList<String>();
		for (String type : TYPES.keySet())
			list.add(LocalizedText.getLocalizedString(type));
		return list.toArray(new String[0]);
	}

	/** the adapter type of its localized name; unknown names are returned as given */
	public static String getDataTypeFromLocalizedType(String localized)
	{
		for (String type : TYPES.keySet())
			if (LocalizedText.getLocalizedString(type).equals(localized))
				return type;
		return localized;
	}
}
