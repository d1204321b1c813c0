package com.norsalor.bridgegate.adapter.webservices;

/**
 * How a web service adapter signs in to its service.
 */
public abstract class Credentials implements java.io.Serializable
{
	/**
	 * Credentials are serializable; each subclass keeps its own serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	/** the credentials of a service that needs no sign-in */
	public static final NoneCredentials NoCredentials = new NoneCredentials();
}
