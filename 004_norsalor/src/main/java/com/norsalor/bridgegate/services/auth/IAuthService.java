/*
 * Login contract: authenticateUser returns the logged-in User or throws with a localized message,
 * and getGroupUserWithoutPassword maps a name to a group-backed User without checking a password.
 */
package com.norsalor.bridgegate.services.auth;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.User;

import java.util.Locale;

public interface IAuthService {

	User authenticateUser(String userName, String password, Locale locale) throws Exception;

	User getGroupUserWithoutPassword(String userName) throws BridgeGateException;

}
