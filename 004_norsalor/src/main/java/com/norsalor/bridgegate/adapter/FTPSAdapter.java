package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.connection.FTPConnection;
import com.norsalor.bridgegate.connection.SSLFTPConnection;
import com.norsalor.bridgegate.connection.SSLSessionReuseFTPConnection;

/**
 * FTP Over SSL: the FTP adapter on connection.SSLFTPConnection (TLS on the control and data
 * channels; CONNECTION_STRATEGY IMPLICIT for implicit TLS, explicit otherwise), or on
 * SSLSessionReuseFTPConnection when SSL_SESSION_REUSE is TRUE (servers that require the data
 * channel to reuse the control channel's TLS session). The server's certificate is checked against
 * the JVM's trust store.
 */
public class FTPSAdapter extends FTPAdapter
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getAdapterType()
	{
		return "FTP Over SSL";
	}

	@Override
	protected FTPConnection newConnection()
	{
		// Read only when a connection is created. Because the cache key ignores it, changing it
		// does not affect a cached connection.
		return "TRUE".equalsIgnoreCase(attr("SSL_SESSION_REUSE")) ? new SSLSessionReuseFTPConnection() : new SSLFTPConnection();
	}
}
