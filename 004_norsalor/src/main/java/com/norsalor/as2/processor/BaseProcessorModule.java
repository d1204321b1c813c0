package com.norsalor.as2.processor;

import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.Session;

import java.util.Map;

/**
 * What every module of the processor keeps: its session and the attributes of its config element.
 */
public abstract class BaseProcessorModule implements ProcessorModule
{
	private Session session;
	private Map<String, String> parameters;

	/**
	 * the parameters are kept as given, not copied; param reads them, so init must run first.
	 */
	public void init(Session session, Map<String, String> parameters) throws BridgeGateAS2Exception
	{
		this.session = session;
		this.parameters = parameters;
	}

	/**
	 * the simple class name, unless a module overrides it.
	 */
	public String getName() { return getClass().getSimpleName(); }
	public Map<String, String> getParameters() { return parameters; }
	public Session getSession() { return session; }

	/** the attribute of the config element, or the default */
	protected String param(String key, String def) { return parameters.getOrDefault(key, def); }
}
