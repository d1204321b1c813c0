/*
 * Holds the AuthService a provider is bound to, set by AuthProviderFactory, so subclasses read its
 * parameters through the protected field; the credential, existence and group lookups stay
 * abstract, and concrete subclasses must also supply the no-argument authenticate.
 */
package com.norsalor.bridgegate.services.auth;

import java.util.List;

public abstract class BaseAuthProvider implements AuthProvider {

	protected AuthService authService;

	@Override
	public void setAuthService(AuthService pAs) {
		this.authService = pAs;
	}

	@Override
	public AuthService getAuthService() {
		return this.authService;
	}

	@Override
	public abstract boolean authenticate(String userName, String password) throws AuthProviderException;

	@Override
	public abstract boolean doesExist(String userName) throws AuthProviderException;

	@Override
	public abstract List<String> getGroupNamesForUser(String userName) throws AuthProviderException;

}
