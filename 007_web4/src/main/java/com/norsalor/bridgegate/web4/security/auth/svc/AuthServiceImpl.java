/*
 * Authenticates console logins and manages authentication service records, with all storage going
 * through the AdminPersister singleton and no instance state. A login first looks the user up by
 * name. A known user is checked either against the local password store or through a provider
 * built by AuthProviderFactory for the user's assigned service. An unknown name is tried against
 * each configured service in turn, and a success there is mapped to a stored group account through
 * the user's group names. The record methods turn persister failures into localized
 * CommandExecutionException or UserInputValidationException, or into MsgCollector messages under
 * the model key STATUS.
 */
package com.norsalor.bridgegate.web4.security.auth.svc;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthProvider;
import com.norsalor.bridgegate.services.auth.AuthProviderException;
import com.norsalor.bridgegate.services.auth.AuthProviderFactory;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.services.auth.saml.SamlAuthProvider;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.LoginException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.handler.MsgCollector;
import com.norsalor.util.log.Log;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.AuthenticationException;

/**
 * Auth Services Impl <code>AuthServiceImpl.java</code>
 * 
 */
public class AuthServiceImpl implements IAuthService{

	/**
	 * Credentials are verified before the account status, so the inactive-account message is shown
	 * only after a successful credential check. The returned User is marked logged in. For a group
	 * login it is the group's record carrying the login name.
	 */
	public User authenticateUser(String userName, String password, Locale locale) throws LoginException, UserInputValidationException {
			try {
			User _user = null;
			try{
				// Any lookup failure is ignored and treated like an unknown user, which sends the
				// login down the group path.
				_user = AdminPersister.getInstance().getUserWithoutPassword(userName);
			}catch(Exception e){
				
			}
			
			//if user not found check for a group AuthService User
			if(_user == null){
				_user = authenticateGroupUser(userName, password, locale);
				//if still null, the user or the password is incorrect
				if(_user == null){
					throw new UserInputValidationException(LocalizedText.getLocalizedString("ERR_LOGIN_CRED_INVALID", locale));
				}
				
			}
			else{
				_user = authenticateStandardUser(userName, password, locale, _user);
				
			}
			String status = _user.getStatus();
			if (status.equals("INACTIVE")) {
				throw new UserInputValidationException(LocalizedText.getLocalizedString("FRG_ACC_WITH_LOGIN_", locale) + userName + LocalizedText.getLocalizedString("_FRG_HASNT_BEEN_ACTIVATE_OR_IS_INACTIVE", locale));
			}
			_user.setIsLoggedIn(true);
			return _user;
		} catch (UserInputValidationException e) {
			throw new UserInputValidationException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new LoginException(LocalizedText.getLocalizedString("EXCEPTION_LOGIN_DB_CONN", locale));
		}
	}

	/**
	 * Dispatches on the service assigned to the user record. An exact, case-sensitive match on
	 * BRIDGEGATE checks the password locally and returns the record loaded with that password.
	 * Every other type goes through a provider and keeps the passwordless record.
	 */
	private User authenticateStandardUser(String userName, String password, Locale locale, User _user) throws BridgeGateException, UserInputValidationException, AuthProviderException{
		
		AuthService authsvc = _user.getAuthService();
		Log.debug(getClass(), "User ["+_user.getUserName()+"] will be authenticated using ["+authsvc.getName()+"] Auhtentication Service");

		if ("BRIDGEGATE".equals(authsvc.getType())) {
			_user= authenticateBridgeGateUser(userName, password, locale);
		} else {
			_user = authenticateAuthServiceUser(userName, password, locale, _user);
			
		}
		return _user;
	}
		
	private User authenticateAuthServiceUser(String userName, String password, Locale locale, User _user) throws AuthProviderException, UserInputValidationException{
		AuthService authsvc = _user.getAuthService();

		// The provider is built from authsvc and is also handed authsvc explicitly before use.
		AuthProvider ap = getProviderForService(authsvc);
		ap.setAuthService(authsvc);
		boolean bIsAuthenticated = authenticateUserUsingProvider(userName, password, locale, ap);

		if (!bIsAuthenticated) {
			Log.error(AuthServiceImpl.class, "User [" + _user.getUserName() + "] FAILED to authenticate...");
			throw new UserInputValidationException(LocalizedText.getLocalizedString("ERR_LOGIN_CRED_INVALID", locale));
		}

		return _user;
	}

	/**
	 * Returns the provider's verdict for credential-based providers. Any AuthProviderException
	 * becomes the same generic "authentication service unable" validation error, so callers cannot
	 * tell bad credentials from an unreachable service. authenticateGroupUser relies on this to
	 * move on to the next service.
	 */
	private boolean authenticateUserUsingProvider(String userName, String password, Locale locale, AuthProvider ap) throws AuthProviderException, UserInputValidationException{
		boolean bIsAuthenticated=false;
		try{
			if (ap instanceof SamlAuthProvider){
			SamlAuthProvider sp= (SamlAuthProvider) ap;
			sp.authenticate();
			}
			else{	
			bIsAuthenticated = ap.authenticate(userName, password);
			}
			Log.debug(getClass(), "bIsAuthenticated=" + bIsAuthenticated);
		}
		catch(AuthProviderException e){
			// A null cause or an AuthenticationException cause counts as a plain credential
			// failure. Any other cause is also logged with its stack trace as an unavailable
			// service.
			if((e.getCause() == null || e.getCause() instanceof AuthenticationException)){
				//fail
			}
			else{
				Log.debug(getClass(), "Authentication Service ["+ap.getAuthService().getName()+"] is not available at this time to validate your credentials! Please contact your system administrator.");
				Log.exception(AuthServiceImpl.class, e);
			}
			Log.error(AuthServiceImpl.class, e);
			throw new UserInputValidationException(LocalizedText.getLocalizedString("SORRY",locale) + " " + LocalizedText.getLocalizedString("MSG_AUTH_SVC_UNABLE",locale) + " " + LocalizedText.getLocalizedString("MSG_SEE_ADMIN_FOR_MORE",locale));
			
		}
		return bIsAuthenticated;
	}
	
	/**
	 * A new factory is created for each call, so providers are never shared between lookups.
	 */
	private AuthProvider getProviderForService(AuthService authsvc) throws AuthProviderException{
		AuthProviderFactory apf = new AuthProviderFactory();
		AuthProvider ap = apf.create(authsvc);
		return ap;
	}

	private User authenticateBridgeGateUser(String userName, String password, Locale locale) throws BridgeGateException, UserInputValidationException{
		
		// The persister matches name and password together, and a null result means either one is
		// wrong.
		User _user = AdminPersister.getInstance().getUser(userName, password);
		if (_user == null)
			throw new UserInputValidationException(LocalizedText.getLocalizedString("ERR_LOGIN_CRED_INVALID", locale));
		return _user;
	}
	
	/**
	 * Tries every configured service in the order the persister returns them. The first service
	 * that both accepts the credentials and yields a stored group account wins. A service that
	 * accepts the credentials but maps to no group lets the loop continue. Returns null when no
	 * service matches or the list is empty. Persister failures propagate as BridgeGateException.
	 */
	private User authenticateGroupUser(String userName, String password, Locale locale) throws BridgeGateException{
		User _user = null;
		List<AuthService> authServices = AdminPersister.getInstance().getAuthServices();
		
		for (AuthService service: authServices) {
			try {
				AuthProvider ap = getProviderForService(service);
				boolean bIsAuthenticated = authenticateUserUsingProvider(userName, password, locale, ap);
				//if authenticated
				if(bIsAuthenticated){
					_user = getGroupUserWithoutPassword(userName, ap);
					if(_user != null){
						// The shared group record takes the login name, so the session shows the
						// person rather than the group.
						_user.setUserName(userName);
						break;
					}	
				}
			} catch (UserInputValidationException e) {
				//Continue, not authenticated
			} catch (AuthProviderException e) {
				//Continue, not authenticated
			}
		}

		return _user;
	}

	//looks up the group user without checking a password
	public User getGroupUserWithoutPassword(String userName) throws BridgeGateException{
		User _user = null;
		List<AuthService> authServices = AdminPersister.getInstance().getAuthServices();
		
		for (AuthService service: authServices) {
			try {
				AuthProvider ap = getProviderForService(service);
				_user = getGroupUserWithoutPassword(userName, ap);
				//if null, try the next service
				if(_user != null){
					break;
				}
					
			} catch (AuthProviderException e) {
				//Continue with the next service
			}
		}

		return _user;
	}
	
	/**
	 * Walks the provider's group names in order and returns the first one with a stored group
	 * account for that provider's service. An empty group list gives null.
	 */
	private User getGroupUserWithoutPassword(String userName, AuthProvider ap) throws AuthProviderException, BridgeGateException{
		User _user = null;
		List<String> groups = ap.getGroupNamesForUser(userName);
		for (String group : groups) {
			_user = AdminPersister.getInstance().getGroupWithoutPassword(group, ap.getAuthService());
			if (_user != null) {
				break;
			}
		}
		return _user;
	}

	public User getUser(User _sessUser, Locale locale) throws LoginException {
		AdminPersister db = AdminPersister.getInstance();
		try {
			// Reloads by id, so the result reflects the stored state rather than the cached
			// session copy.
			User _user = db.getUser(_sessUser.getId());
			return _user;
		} catch (BridgeGateException e) {
			Log.error(getClass(), e);
			e.printStackTrace();
			throw new LoginException(LocalizedText.getLocalizedString("EXCEPTION_LOGIN_DB_CONN", locale));
		}
	}
	
	/**
	 * Passes a null locale into authenticateUser. Every failure, bad credentials included, is
	 * logged at debug level and returned as null.
	 */
	public User getUser(String userName, String password) {
		User user = null;
		try {
			user = authenticateUser(userName, password, null);
		} catch (Exception e) {
			
			String err = "An error occurred getting User information for [" + userName + "]: " + e.getLocalizedMessage();
			Log.debug(getClass(), err, e);
		}
		return user;
	}

	/**
	 * Only loads the record by numeric id. A non-numeric or null id, or a lookup failure, is
	 * printed and null is returned.
	 */
	public AuthService setAuthService(String authId) {
		AdminPersister ap = AdminPersister.getInstance();
		Log.debug(getClass(), "selected AuthSvcId=" + authId);
		AuthService authsvc = null;
		try {
			authsvc = ap.getAuthService(Integer.parseInt(authId));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return authsvc;
	}

	public List<AuthService> viewAuthServices(Locale locale) throws CommandExecutionException {
		try {
			Log.debug(getClass(), "Starting ViewAuthServicesCommand...");
			AdminPersister ap = AdminPersister.getInstance();
			Log.debug(getClass(), "Retrieving all Auth Services...");
			List<AuthService> allAuthSvcs = ap.getAuthServices();
			Log.debug(getClass(), "Retrieved [" + allAuthSvcs.size() + "] Auth Services...");
			return allAuthSvcs;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_DB_OBTAIN_RESOURCES_", locale) + e.getMessage(), e);
		}
	}
	
	/**
	 * createAuthService returns the stored record, whose id may differ from the input's. A failure
	 * whose message contains EXCEPTION_DB_CONN is raised as CommandExecutionException, using the
	 * default-locale text. Any other failure becomes the localized save error.
	 */
	public Map saveAuthService(AuthService _authService, Locale locale) throws CommandExecutionException,
			UserInputValidationException {
		Map model = new HashMap();
		MsgCollector mc = new MsgCollector();
		Log.debug(getClass(), "Starting SaveAuthServiceCommand...");
		AuthService authsvc = _authService;
		try {
			AdminPersister db = AdminPersister.getInstance();
			Log.debug(getClass(), "Creating new AuthService --> " + authsvc.toString());
			authsvc = db.createAuthService(authsvc);
			Log.debug(getClass(), "Created new AuthService (corrected id) --> " + authsvc.toString());

		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1)
				throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_DB_CONN") + e.getMessage(), e);
			else {
				throw new UserInputValidationException(LocalizedText.getLocalizedString("ERR_AUTH_SVC_SAVE", locale));
			}
		}

		mc.addInfo(LocalizedText.getLocalizedString("AUTH_SVC_SAVED", locale), "authentication service saved");
		model.put("STATUS", mc);
		return model;
	}
	
	/**
	 * Mirrors saveAuthService, including its error split and success message, but updates an
	 * existing record.
	 */
	public Map modifyAuthService(AuthService _authService, Locale locale) throws CommandExecutionException, UserInputValidationException{
		Map model = new HashMap();
		MsgCollector mc = new MsgCollector();
		Log.debug(getClass(), "Starting ModifyAuthServicesCommand...");
		AuthService authsvc = _authService;
		try {
			AdminPersister db = AdminPersister.getInstance();
			Log.debug(getClass(), "Updating AuthService --> " + authsvc.toString());
			authsvc = db.modifyAuthService(authsvc);
			Log.debug(getClass(), "Updated AuthService --> " + authsvc.toString());

		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1)
				throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_DB_CONN") + e.getMessage(), e);
			else {
				throw new UserInputValidationException(LocalizedText.getLocalizedString("ERR_AUTH_SVC_SAVE", locale));
			}
		}
		mc.addInfo(LocalizedText.getLocalizedString("AUTH_SVC_SAVED", locale), "authentication service saved");
		model.put("STATUS", mc);
		return model;
	}
	
	/**
	 * Only failures whose message carries the EXCEPTION_DB_CONN marker are raised. Others, such as
	 * a non-numeric id, are printed and null is returned.
	 */
	public AuthService getAuthService(String id, Locale locale) throws CommandExecutionException {
		Log.debug(getClass(), "Starting GetAuthServiceCommand...");
		AuthService authsvc = null;
		try {
			Log.debug(getClass(), "Getting AuthService with id = " + id);
			AdminPersister db = AdminPersister.getInstance();
			authsvc = db.getAuthService(Integer.parseInt(id));
			Log.debug(AuthServiceImpl.class, "Got AuthService --> " + authsvc.toString());
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1)
				throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_DB_CONN") + e.getMessage(), e);
		}
		return authsvc;
	}
	
	public Map deleteAuthService(AuthService _authService, Locale locale) throws CommandExecutionException,
			UserInputValidationException {
		boolean bDeleteSuccess = false;
		MsgCollector mc = new MsgCollector();
		Map models = new HashMap();

		// A service with users attached is refused before any delete. For example, a users count
		// of 3 fills that number into the ERR_ATTACHED_USRS pattern.
		if (_authService.getUsersCount() > 0) {
			throw new UserInputValidationException(MessageFormat.format(LocalizedText.getLocalizedString("ERR_ATTACHED_USRS", locale),
					_authService.getUsersCount()));
		}

		try {
			AdminPersister db = AdminPersister.getInstance();
			bDeleteSuccess = db.deleteAuthService(_authService);
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1)
				throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_DB_CONN") + e.getMessage(), e);
		}

		// A delete failure without the connection marker leaves bDeleteSuccess false, so it is
		// reported as an error message in the collector rather than thrown.
		if (bDeleteSuccess) {
			mc.addInfo(MessageFormat.format(LocalizedText.getLocalizedString("AUTH_SVC_DELETED", locale), _authService.getName()),
					"Succesfully deleted --> " + _authService.toString());
		} else {
			mc.addErr(MessageFormat.format(LocalizedText.getLocalizedString("ERR_DELETING_AUTH_SVC", locale), _authService.getName()),
					"Succesfully deleted --> " + _authService.toString());
		}
		models.put("STATUS", mc);
		return models;
	}
	
	/**
	 * SAML services return only the identity provider request URL under URL, with no MESSAGE or
	 * AUTHSVC_MODEL. Other types run a login with the stored test credentials and return a
	 * step-by-step text trail under MESSAGE plus the record under AUTHSVC_MODEL.
	 */
	public Map testAuthService(AuthService authsvc, Locale locale) throws CommandExecutionException {
		Map models = new HashMap();
		
		StringBuilder testTrail = new StringBuilder();
		boolean bIsAuthenticated = false;
		try {
			if (authsvc.getType().equalsIgnoreCase("SAML")){
				AuthProviderFactory apf = new AuthProviderFactory();
			    AuthProvider ap = apf.create(authsvc);
			    SamlAuthProvider provider =  (SamlAuthProvider) ap;
			    String url = provider.fetchRequestInfo();
			    models.put("URL", url);
			    return models;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		testTrail.append("Starting Authentication Service test...\n\n");
		try {
			// Each step appends its label first and SUCCESS after, so a step that throws leaves
			// its line open for the catch to finish with FAILIURE.
			testTrail.append("- Creating AuthProviderFactory...");
			AuthProviderFactory apf = new AuthProviderFactory();
			testTrail.append("SUCCESS\n");

			testTrail.append("- Creating AuthProvider...");
			AuthProvider ap = apf.create(authsvc);
			testTrail.append("SUCCESS\n");
			
			
			String prefix = authsvc.getParameters().get("LDAP_USER_PREFIX"); 
			String postfix = authsvc.getParameters().get("LDAP_USER_POSTFIX");
			
			String ldapUsername = authsvc.getParameters().get("LDAP_USER");
			String ldapPassword = authsvc.getParameters().get("LDAP_PASS");
			// The prefix and postfix appear only in the trail text, while authenticate receives
			// the bare LDAP_USER value. For example, prefix p_, user u and postfix _s display as
			// p_u_s.
			testTrail.append("- Authenticating using username=[" + prefix + ldapUsername + postfix + "], password=[**********]...");
			
			bIsAuthenticated = ap.authenticate(ldapUsername,ldapPassword);
			
			Log.debug(getClass(), "bIsAuthenticated=" + bIsAuthenticated);
			if (bIsAuthenticated) {
				testTrail.append("SUCCESS\n");
				testTrail.append("\nTest PASSED for [" + authsvc.getName() + "] !");
				models.put("MESSAGE", testTrail.toString());
			} else {
				testTrail.append("FAILIURE\n");
				testTrail.append("\nTest FAILED for [" + authsvc.getName() + "]! Incorrect username and/or password!");
				models.put("MESSAGE", testTrail.toString());
			}
		} catch (AuthProviderException e) {
			Log.exception(AuthServiceImpl.class, e);
			testTrail.append("FAILIURE\n");
			testTrail.append("\nTest FAILED for [" + authsvc.getName() + "]! (please see log file for entire stacktrace)\n");
			testTrail.append("- Message:\n");
			testTrail.append(e.getMessage());
			testTrail.append("\n- Cause:\n");
			testTrail.append(e.getCause());
			models.put("MESSAGE", testTrail.toString());
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1)
				throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_DB_CONN") + e.getMessage(), e);
		}
		models.put("AUTHSVC_MODEL", authsvc);
		return models;
	}


}
