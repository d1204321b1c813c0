package com.norsalor.as2.inet;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.connection.GUIServletConnection;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Requests of the AS2 server and the synchronizers to the portal's GUI servlet.
 */
public class PortalConnection
{
	private PortalConnection()
	{
	}

	/** a request to the portal of this server (serverUrl/portal/gui) */
	public static ArrayList<String> sendRequest(String code, ArrayList<?> params) throws IOException
	{
		// Built from serverUrl on every call; a serverUrl ending in "/" gives a "//" in the path.
		return sendRequest(BridgeGateController.getInstance().serverUrl + "/portal/gui", code, params);
	}

	public static ArrayList<String> sendRequest(String portalUrl, String code, ArrayList<?> params) throws IOException
	{
		// The request carries no user credentials.
		return GUIServletConnection.sendAnonymousRequest(portalUrl, code, params);
	}
}
