/*
 * Holds process-wide caches of JNDI contexts, JMS connections, sessions, destinations and senders,
 * each in a public static map keyed by a string, so any code in the program can store or look up
 * these objects without passing them around.
 */
package com.norsalor.bridgegate.adapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.naming.Context;

public class MQSeriesResourcePool {
	public static Map<String, Context> contextMap = Collections.synchronizedMap(new HashMap<String, Context>());
	public static Map<String, Connection> connectionMap = Collections.synchronizedMap(new HashMap<String, Connection>());
	public static Map<String, Session> sessionMap = Collections.synchronizedMap(new HashMap<String, Session>());
	public static Map<String, Destination> destinationMap = Collections.synchronizedMap(new HashMap<String, Destination>());
	/**
	 * These two are plain HashMaps without the synchronized wrapper used above, so concurrent
	 * access to them needs external locking.
	 */
	public static HashMap<String, QueueSender> qsenderMap = new HashMap<String, QueueSender>();
	public static HashMap<String, QueueSender> tsenderMap = new HashMap<String, QueueSender>();
}
