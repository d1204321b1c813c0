/*
 * Forwards messages to the log4j logger of the given class at debug, info, warn or error level,
 * looking the logger up on every call; exception turns a stack trace into text and logs it as an
 * error.
 */
package com.norsalor.ftp.server;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log {
	public static void debug(Class<?> clazz,Object message){
		Logger logger = Logger.getLogger(clazz);
		logger.debug(message);
	}

	/**
	 * Logs at INFO, the same level info uses.
	 */
	public static void println(Class<?> clazz,Object message){
		Logger logger = Logger.getLogger(clazz);
		logger.log(Level.INFO, message);
	}

	public static void info(Class<?> clazz,Object message){
		Logger logger = Logger.getLogger(clazz);
		logger.info(message);
	}

	public static void warn(Class<?> clazz,Object message){
		Logger logger = Logger.getLogger(clazz);
		logger.warn(message);
	}

	public static void error(Class<?> clazz,Object message){
		Logger logger = Logger.getLogger(clazz);
		logger.error(message);
	}

	public static void exception(Class<?> clazz,Exception e){
		StringWriter s = new StringWriter();
		e.printStackTrace(new PrintWriter(s));
		error(clazz, s.toString() + e.getMessage());
	}
}
