/*
 * Builds a fresh provider for one AuthService, choosing the class by the service's type and
 * binding the service to it before returning it. Only LDAP and SAML produce a provider; every
 * other type, a null type included, ends in an AuthProviderException.
 */
package com.norsalor.bridgegate.services.auth;

import com.norsalor.bridgegate.services.auth.saml.SamlAuthProvider;

public class AuthProviderFactory {

	/**
	 * Overwritten on each create call, so it holds only the last provider built.
	 */
	private AuthProvider authProvider;

	public AuthProvider create(AuthService as) throws AuthProviderException {
		if (as == null) {
			throw new AuthProviderException("AuthService not instantiated!");
		}

		if (AuthService.TYPE_LDAP.equals(as.getType())) {
			this.authProvider = new LdapAuthProvider();
		} else if (AuthService.TYPE_SAML.equals(as.getType())) {
			this.authProvider = new SamlAuthProvider();
		} else if (AuthService.TYPE_DB.equals(as.getType())) {
			throw new AuthProviderException("Not yet implemented!");
		} else if (AuthService.TYPE_FILE.equals(as.getType())) {
			throw new AuthProviderException("Not yet implemented!");
		} else {
			throw new AuthProviderException("Invalid AuthService provider type!");
		}

		authProvider.setAuthService(as);

		return authProvider;
	}
}
