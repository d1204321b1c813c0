/*
 * Holds a user name and password for HTTP basic sign-in; both are fixed at construction and may be
 * null, as nothing here checks them.
 */
package com.norsalor.bridgegate.adapter.webservices;

/**
 * HTTP basic sign-in: user name and password.
 */
public class BasicCredentials extends Credentials
{
	private static final long serialVersionUID = 1L;
	private final String username;
	private final String password;

	public BasicCredentials(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	public String getUsername() { return username; }
	public String getPassword() { return password; }
}
