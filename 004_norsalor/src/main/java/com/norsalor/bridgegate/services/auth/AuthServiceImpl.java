/*
 * Logs a user in along one of two paths. If the admin store knows the name, that user's own
 * AuthService decides: BRIDGEGATE checks the password through the store, any other type asks a
 * provider built by AuthProviderFactory. Otherwise every configured service is tried in turn, and
 * the first that accepts the credentials and maps one of the user's groups to a stored group
 * record supplies the User. Either way an INACTIVE status is refused and the result is marked
 * logged in.
 */
package com.norsalor.bridgegate.services.auth;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.saml.SamlAuthProvider;
import com.norsalor.util.log.Log;

import java.util.List;
import java.util.Locale;

import javax.naming.AuthenticationException;

public class AuthServiceImpl implements IAuthService {

	@Override
	public User authenticateUser(final String userName, final String password, final Locale locale)
			throws Exception {
		User _user;
		try {
			_user = null;
			try {
				// Any lookup failure counts as an unknown user, which sends the login down the
				// group path.
				_user = AdminPersister.getInstance().getUserWithoutPassword(userName);
			} catch (final Exception e) {
				// User doesn't exist.
			}
			if (_user == null) {
				_user = authenticateGroupUser(userName, password, locale);
				if (_user == null) {
					throw new Exception(LocalizedText.getLocalizedString("ERR_LOGIN_CRED_INVALID", locale));
				}
			} else {
				// For a BRIDGEGATE service this returns the record fetched with the password,
				// replacing the one found above.
				_user = authenticateStandardUser(userName, password, locale, _user);
			}
			final String status = _user.getStatus();
			if (status.equals("INACTIVE")) {
				throw new Exception(LocalizedText.getLocalizedString("FRG_ACC_WITH_LOGIN_", locale) + userName
						+ LocalizedText.getLocalizedString("_FRG_HASNT_BEEN_ACTIVATE_OR_IS_INACTIVE", locale));
			}
			_user.setIsLoggedIn(true);
		} catch (final Exception e) {
			e.printStackTrace();
			// Exact class test: plain Exceptions carry localized messages and pass through
			// unchanged, while any subclass, such as BridgeGateException or a runtime exception,
			// is replaced by the connection-failure message.
			if (e.getClass() == Exception.class) {
				throw e;
			}
			throw new Exception(LocalizedText.getLocalizedString("EXCEPTION_LOGIN_DB_CONN", locale));
		}
		return _user;
	}

	private User authenticateStandardUser(final String userName, final String password, final Locale locale, User _user)
			throws BridgeGateException, Exception, AuthProviderException {

		AuthService authsvc = _user.getAuthService();
		Log.debug(getClass(), "User [" + _user.getUserName() + "] will be authenticated using [" + authsvc.getName() + "] Auhtentication Service");
		if(AuthService.TYPE_BG.equals(authsvc.getType())) {
			_user = authenticateBridgeGateUser(userName, password, locale);
		} else {
			_user = authenticateAuthServiceUser(userName, password, locale, _user);
		}
		return _user;
	}

	private User authenticateAuthServiceUser(final String userName, final String password, final Locale locale, User _user)
			throws AuthProviderException, Exception {
		AuthService authsvc = _user.getAuthService();
		AuthProvider ap = getProviderForService(authsvc);

		// A false result and a provider error both surface as plain Exceptions, so
		// authenticateUser passes either message on unchanged.
		boolean bIsAuthenticated = authenticateUserUsingProvider(userName, password, locale, ap);
		if (!bIsAuthenticated) {
			Log.error(AuthServiceImpl.class, "User [" + _user.getUserName() + "] FAILED to authenticate...");
			throw new Exception(LocalizedText.getLocalizedString("ERR_LOGIN_CRED_INVALID", locale));
		}
		return _user;
	}

	private boolean authenticateUserUsingProvider(final String userName, final String password, final Locale locale, AuthProvider ap) throws AuthProviderException, Exception {
		boolean bIsAuthenticated = false;
		try {
			if (ap instanceof SamlAuthProvider) {
				new SamlAuthProvider().authenticate();
			} else {
				bIsAuthenticated = ap.authenticate(userName, password);
			}
			Log.debug(this.getClass(), "bIsAuthenticated=" + bIsAuthenticated);
			return bIsAuthenticated;
		} catch (AuthProviderException e) {
			// Only errors whose cause exists and is not a JNDI AuthenticationException get the
			// extra diagnostic log; every provider error is still logged once below.
			if ((e.getCause() == null)
					|| (e.getCause() instanceof AuthenticationException)) {
			} else {
				Log.debug(this.getClass(),"Authentication Service [" + ap.getAuthService().getName() + "] is not available at this time to validate your credentials! Please contact your system administrator.");
				Log.exception(AuthServiceImpl.class, e);
			}
			Log.error(AuthServiceImpl.class, e);
			// Hide what went wrong while keeping the end-user informed and without exposing information that might reveal system internals.
			throw new Exception(LocalizedText.getLocalizedString("SORRY", locale) + " "
								+ LocalizedText.getLocalizedString("MSG_AUTH_SVC_UNABLE", locale) + " "
								+ LocalizedText.getLocalizedString("MSG_SEE_ADMIN_FOR_MORE", locale));
		}
	}

	private AuthProvider getProviderForService(AuthService authsvc) throws AuthProviderException {
		// A new factory per call, so each lookup gets its own provider instance.
		AuthProviderFactory apf = new AuthProviderFactory();
		AuthProvider ap = apf.create(authsvc);
		return ap;
	}

	private User authenticateBridgeGateUser(final String userName, final String password, final Locale locale)
			throws BridgeGateException, Exception {
		User _user;
		// Fetches with the password; a null result is turned into the invalid-credentials message.
		_user = AdminPersister.getInstance().getUser(userName, password);
		if (_user == null) {
			throw new Exception(LocalizedText.getLocalizedString("ERR_LOGIN_CRED_INVALID", locale));
		}
		return _user;
	}

	private User authenticateGroupUser(final String userName, final String password, final Locale locale)
			throws BridgeGateException {
		User _user;
		_user = null;
		// Services are tried in the order the persister returns them, and a failing one is
		// skipped. Example: with two LDAP services, if the first rejects the password and the
		// second accepts it and lists groups [ops, dev] of which only dev is stored, the result is
		// the dev record.
		List<AuthService> authServices = AdminPersister.getInstance().getAuthServices();
		for (AuthService service : authServices) {
			try {
				AuthProvider ap =  getProviderForService(service);

				boolean bIsAuthenticated = authenticateUserUsingProvider(userName, password, locale, ap);
				if (!bIsAuthenticated) {
					continue;
				}

				_user = getGroupUserWithoutPassword(userName, ap);
				if (_user == null) {
					continue;
				}
				// The group record stands in for the user, so it takes the login name.
				_user.setUserName(userName);
				break; // something was found
			} catch (AuthProviderException e) {
				continue;
			} catch (Exception e) {
				continue;
			}
		}
		return _user;
	}

	@Override
	public User getGroupUserWithoutPassword(final String userName) throws BridgeGateException {
		User _user = null;
		List<AuthService> authServices = AdminPersister.getInstance().getAuthServices();
		for (AuthService service : authServices) {
			try {
				AuthProvider ap =  getProviderForService(service);
				_user = getGroupUserWithoutPassword(userName, ap);
				if (_user == null) {
					continue;
				}
				break; // something was found
			} catch (AuthProviderException e) {
				continue;
			}
		}
		return _user;
	}

	private User getGroupUserWithoutPassword(final String userName, AuthProvider ap) throws AuthProviderException, BridgeGateException {
		User _user;
		_user = null;
		// Groups are tried in the provider's order and the first one stored for this service wins;
		// an empty list yields null.
		List<String> groups = ap.getGroupNamesForUser(userName);
		for (String group : groups) {
			_user = AdminPersister.getInstance().getGroupWithoutPassword(group, ap.getAuthService());
			if (_user != null) {
				break; // something was found
			}
		}
		return _user;
	}

}
