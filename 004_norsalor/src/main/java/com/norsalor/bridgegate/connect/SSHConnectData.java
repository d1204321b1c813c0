package com.norsalor.bridgegate.connect;

/**
 * What an SSH tunnel request to a connect site carries and its answer returns: the site, the host
 * and port of the tunnel, and how many seconds the requester waits.
 */
public class SSHConnectData implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private long site;
	private String host;
	private int port;
	/**
	 * The no-argument constructor starts with a 30 second wait. The full constructor takes the
	 * timeout exactly as given.
	 */
	private long timeout = 30;

	public SSHConnectData()
	{
	}

	public SSHConnectData(long site, String host, int port, long timeout)
	{
		this.site = site;
		this.host = host;
		this.port = port;
		this.timeout = timeout;
	}

	public long getSite() { return site; }
	public void setSite(long site) { this.site = site; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public long getTimeout() { return timeout; }
	public void setTimeout(long timeout) { this.timeout = timeout; }
}
