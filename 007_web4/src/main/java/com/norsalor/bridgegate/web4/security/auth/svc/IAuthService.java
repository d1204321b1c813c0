/*
 * Declares the authentication operations the web controllers call: logging a user in, reloading
 * users, the list, load, save, modify, delete and test operations on authentication service
 * records, and group account lookup by user name.
 */
package com.norsalor.bridgegate.web4.security.auth.svc;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.LoginException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface IAuthService {
	public User authenticateUser(String userName, String password, Locale locale) throws LoginException, UserInputValidationException;

	public List<AuthService> viewAuthServices(Locale locale) throws CommandExecutionException;
	
	public AuthService setAuthService(String authId);
	
	public User getUser(User _sessUser, Locale locale) throws LoginException;
	
	/**
	 * In AuthServiceImpl this returns null on any failure instead of throwing.
	 */
	public User getUser(String userName, String password) throws LoginException;
	
	Map saveAuthService(AuthService _authService, Locale locale) throws CommandExecutionException, UserInputValidationException;
	
	Map modifyAuthService(AuthService _authService, Locale locale) throws CommandExecutionException, UserInputValidationException;
	
	public AuthService getAuthService(String id, Locale locale) throws CommandExecutionException;
	
	Map deleteAuthService(AuthService _authService, Locale locale) throws CommandExecutionException,UserInputValidationException;
	
	Map testAuthService(AuthService authsvc, Locale locale) throws CommandExecutionException;
	
	/**
	 * Finds a group account from the user's group names without checking a password.
	 */
	public User getGroupUserWithoutPassword(String userName);
	
}
