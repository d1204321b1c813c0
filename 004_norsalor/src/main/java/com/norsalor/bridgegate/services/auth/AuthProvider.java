/*
 * Contract for an authentication back end bound to one AuthService: it checks credentials, tells
 * whether a user exists and lists a user's group names, each able to fail with
 * AuthProviderException.
 */
package com.norsalor.bridgegate.services.auth;

import java.util.List;

public interface AuthProvider {

	public void setAuthService(AuthService as);
	public AuthService getAuthService();

	public boolean authenticate(String userName, String password) throws AuthProviderException;
	public boolean authenticate() throws AuthProviderException;

	public boolean doesExist(String userName) throws AuthProviderException;
	public List<String> getGroupNamesForUser(String userName) throws AuthProviderException;
}
