/*
 * Adds one console appender to the AS2 log4j logger when the session initializes this component.
 * The appender is named and looked up by that name, so repeated inits never duplicate console
 * output. PATTERN is also the layout FileLogger uses.
 */
package com.norsalor.as2.logging;

import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.Component;
import com.norsalor.as2.Session;

import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Writes the AS2 log (LogManager's logger) to the console.
 */
public class ConsoleLogger implements Component
{
	/**
	 * Date and time, the level left-aligned in five characters, the message, then a line break.
	 */
	static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss} %-5p %m%n";
	private Session session;
	private Map<String, String> parameters;

	public void init(Session session, Map<String, String> parameters) throws BridgeGateAS2Exception
	{
		this.session = session;
		this.parameters = parameters;
		Logger logger = Logger.getLogger("com.norsalor.as2");
		// The name check keeps a second init from adding a second console appender.
		if (logger.getAppender("as2-console") == null)
		{
			ConsoleAppender a = new ConsoleAppender(new PatternLayout(PATTERN));
			a.setName("as2-console");
			logger.addAppender(a);
		}
	}

	public String getName() { return "ConsoleLogger"; }
	public Map<String, String> getParameters() { return parameters; }
	public Session getSession() { return session; }
}
