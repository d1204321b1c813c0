package com.norsalor.as2.logging;

import org.apache.log4j.Logger;

/**
 * The AS2 server's log: messages go to the log4j logger "com.norsalor.as2" at the level's match.
 */
public class LogManager
{
	private static final LogManager INSTANCE = new LogManager();
	/**
	 * The same logger name ConsoleLogger and FileLogger attach their appenders to.
	 */
	private final Logger logger = Logger.getLogger("com.norsalor.as2");

	public static LogManager getLogManager() { return INSTANCE; }

	public void log(Level level, String msg)
	{
		logger.log(level.log4j, msg);
	}

	public void log(Throwable t, Level level)
	{
		// Logged under the throwable's own message, which may be null.
		logger.log(level.log4j, t.getMessage(), t);
	}
}
