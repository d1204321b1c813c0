package com.norsalor.bridgegate.adapter.webservices;

/**
 * Sign-in with the account of the server running the workflow.
 */
public class BridgegateCredentials extends Credentials
{
	/**
	 * Has no fields; only its type tells the adapter how to sign in.
	 */
	private static final long serialVersionUID = 1L;
}
