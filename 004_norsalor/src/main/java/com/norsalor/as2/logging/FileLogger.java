/*
 * Adds a file appender to the AS2 log4j logger for the file named by the filename parameter, after
 * expanding it through AS2Util.format. The parent folders are created first, and the appender is
 * named after the absolute path. Loggers for different files each get their own appender, while
 * repeated inits for the same file add nothing.
 */
package com.norsalor.as2.logging;

import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.Component;
import com.norsalor.as2.Session;
import com.norsalor.as2.util.AS2Util;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Writes the AS2 log (LogManager's logger) to the file named by filename, whose $date.FORMAT$
 * parts take the date the server started.
 */
public class FileLogger implements Component
{
	private Session session;
	private Map<String, String> parameters;

	public void init(Session session, Map<String, String> parameters) throws BridgeGateAS2Exception
	{
		this.session = session;
		this.parameters = parameters;
		File f = new File(AS2Util.format(parameters.get("filename"), null, null));
		// Creates missing parent folders so FileAppender can open the file; the result of mkdirs
		// is not checked.
		f.getAbsoluteFile().getParentFile().mkdirs();
		Logger logger = Logger.getLogger("com.norsalor.as2");
		// Two relative names that resolve to the same absolute path share one appender.
		String name = "as2-file-" + f.getAbsolutePath();
		if (logger.getAppender(name) == null)
		{
			try
			{
				// Append mode keeps the file's existing content across restarts.
				FileAppender a = new FileAppender(new PatternLayout(ConsoleLogger.PATTERN), f.getPath(), true);
				a.setName(name);
				logger.addAppender(a);
			}
			catch (IOException e)
			{
				throw new BridgeGateAS2Exception("Unable to open log file " + f, e);
			}
		}
	}

	public String getName() { return "FileLogger[" + parameters.get("filename") + "]"; }
	public Map<String, String> getParameters() { return parameters; }
	public Session getSession() { return session; }
}
