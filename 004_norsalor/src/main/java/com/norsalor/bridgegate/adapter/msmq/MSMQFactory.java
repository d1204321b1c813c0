package com.norsalor.bridgegate.adapter.msmq;

import java.util.ArrayList;
import java.util.List;

/**
 * The ways an MSMQ engine may reach the queue's host, tried in order: a DCOM server on the
 * session directly, then one reached through the host's network address.
 */
public class MSMQFactory
{
	private MSMQFactory()
	{
	}

	/**
	 * The list order is the order tried: direct first, then network. Each call builds new
	 * managers.
	 */
	public static List<MSMQSessionManager> getSessionManagers(MSMQEngineInfo info)
	{
		List<MSMQSessionManager> l = new ArrayList<MSMQSessionManager>();
		l.add(new MSMQDirectSessionManager(info));
		l.add(new MSMQNetworkSessionManager(info));
		return l;
	}
}
