/*
 * Marks a service that needs no sign-in; Credentials.NoCredentials holds one shared instance.
 */
package com.norsalor.bridgegate.adapter.webservices;

/**
 * No sign-in.
 */
public class NoneCredentials extends Credentials
{
	private static final long serialVersionUID = 1L;
}
