/*
 * Checked error raised by providers and their factory; its cause matters, since AuthServiceImpl
 * logs full details only when the cause is neither missing nor a JNDI AuthenticationException.
 */
package com.norsalor.bridgegate.services.auth;

public final class AuthProviderException extends Exception {

	private static final long serialVersionUID = 6979609941245076851L;

	public AuthProviderException() {
	}

	public AuthProviderException(final String msg) {
		super(msg);
	}

	public AuthProviderException(final String msg, final Throwable cause) {
		super(msg, cause);
	}

	public AuthProviderException(final Throwable cause) {
		super(cause);
	}

}
