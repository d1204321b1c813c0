/*
 * Declares the service contract for account and user administration: listing, filtering and
 * storing accounts and users, permissions, user-event logging and lookups, password-reset and
 * test-email handling, and the trading partners of an account with their named keys. All but two
 * methods declare CommandExecutionException, and many also take a Locale. Several return raw
 * ArrayList or Map types, so callers must cast the elements themselves.
 */
package com.norsalor.bridgegate.web4.security.group.svc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Suppresses raw-type warnings for the several signatures that use an untyped ArrayList or Map.
 */
@SuppressWarnings("rawtypes")
public interface IGroupService {
	/**
	 * Returns an insertion-ordered map of strings, so callers that iterate it get entries in the
	 * order the implementation put them.
	 */
	LinkedHashMap<String, String> getAccountsFilteredList(User usr, String filter, Locale locale) throws CommandExecutionException;

	Account getActiveAccount(String accid, Locale locale) throws CommandExecutionException;

	boolean validateAccountAccess(User usr, String accid, Locale locale) throws CommandExecutionException;

	/**
	 * The two flags arrive unchanged from the caller, and the call can fail either on execution or
	 * on input validation.
	 */
	Account createAccount(Account tAccount, boolean allPerm, boolean newAcct, Locale locale) throws CommandExecutionException,
			UserInputValidationException;

	/**
	 * The three logUserEvent overloads differ only in their trailing parameters: the second adds
	 * the HttpServletRequest and the third adds a raw details list as well.
	 */
	void logUserEvent(Account tAccount, String ipaddress, User usr, String msg, Locale locale) throws CommandExecutionException;

	void logUserEvent(Account tAccount, String ipaddress, User usr, String msg, HttpServletRequest request, Locale locale)
			throws CommandExecutionException;

	void logUserEvent(Account tAccount, String ipaddress, User usr, String msg, HttpServletRequest request, Locale locale, ArrayList details)
			throws CommandExecutionException;

	/**
	 * Declares UserInputValidationException as well, so an invalid userID or filter can be
	 * rejected as input rather than as an execution failure.
	 */
	User getSinUsrWithAccounts(String userID, String accountFilter, Locale locale) throws CommandExecutionException, UserInputValidationException;

	ArrayList getSortUsrAccounts(User tmpUser, String accountFilter, Locale locale) throws CommandExecutionException;

	User storeUser(User tsuser, Locale locale) throws CommandExecutionException, UserInputValidationException;

	Account getSinAccWithDependants(User tuser, String accid, String userFilter, Locale locale) throws CommandExecutionException,
			UserInputValidationException;

	/**
	 * Takes no Locale and declares no checked exception, so it can be called outside a try block.
	 */
	User ExtractUserPermissions(User tuser);

	User getSingleUsr(String userID, Locale locale) throws CommandExecutionException, UserInputValidationException;

	void modifyAccount(Account tAccount, Locale locale) throws CommandExecutionException, UserInputValidationException;

	/**
	 * Takes a raw list argument alongside the user filter and returns a raw list, so element types
	 * are set by the implementation.
	 */
	ArrayList getAccountsWithUsrsList(User user, ArrayList dummyList, String userFilter, Locale locale) throws CommandExecutionException;

	/**
	 * Unlike its neighbours it declares no checked exception, and it returns a User built from the
	 * selected item strings and selectX.
	 */
	User setAccountsForUser(User user, String[] selItems, String selectX, Locale locale);

	void deleteUserPermanent(User user, User selUser, Locale locale) throws CommandExecutionException, UserInputValidationException;

	ArrayList<Account> getAccountsList(User user, String accountFilter, Locale locale) throws CommandExecutionException;

	ArrayList<User> getAllUsersList(User user, String userFilter, Locale locale) throws CommandExecutionException;

	/**
	 * Overload of the method above that adds an onlyactive flag; the three-argument form does not
	 * say which value it implies.
	 */
	ArrayList<User> getAllUsersList(User user, String userFilter, Locale locale, boolean onlyactive) throws CommandExecutionException;

	/**
	 * Returns a raw Map; the inAcctsCreate flag is passed through to the implementation.
	 */
	Map getPermissionsList(User user, boolean inAcctsCreate, Locale locale) throws CommandExecutionException;

	ArrayList<Account> getUsrAccountsList(User user, String userid, String filter, boolean create, Locale locale)
			throws CommandExecutionException;

	/**
	 * The event lookup methods here take neither a user nor a Locale.
	 */
	List<Account> getAllAccountsWithUserEvents() throws CommandExecutionException;

	List<User> getAllUserEventUsers() throws CommandExecutionException;

	List<String> getAllUserEventTypes() throws CommandExecutionException;

	List<String> getAllUserGrp() throws CommandExecutionException;
	
	void insertPermissions(User user) throws CommandExecutionException;

	void assignUserToAllAccounts(User user) throws CommandExecutionException;

	/**
	 * Needs the caller's SessionManager, a base URL and the current request in addition to the
	 * user.
	 */
	void handleResetPasswordEvent(SessionManager smgr, String baseUrl, User user, HttpServletRequest request) throws CommandExecutionException;

	String sendTestEmail(String emailAddress) throws CommandExecutionException;

	ArrayList getAccTradingPartners(User usr, Account acc, String filterSuffix, Locale locale) throws CommandExecutionException;

	ArrayList getAccTPIList(User usr, Account acc, Locale locale) throws CommandExecutionException;

	boolean createAccountTP(User usr, Account acc, String tpname, Locale locale) throws CommandExecutionException;

	/**
	 * The key's searchable setting is passed as a String, not a boolean, and the boolean result is
	 * left to the implementation to define.
	 */
	boolean createNewKeyForAllTradingPartnersInAccount(User user, Account acc, String keyName, String defaultValue, String searchable, Locale locale)
			throws CommandExecutionException;

	/**
	 * Returns a String result rather than a boolean, so callers must read the returned text.
	 */
	String checkIfUniqueFieldForAccountAllowed(String accountID, String accountField, String accountFieldValue, String password, Locale locale)
			throws CommandExecutionException;

	void deleteAccountTP(User user, Account account, String tpname, Locale locale) throws CommandExecutionException;

	void modifyAccountTP(User user, Account account, String tpname, Locale locale) throws CommandExecutionException;

	/**
	 * Takes the old and new trading partner names and reports the outcome as a boolean.
	 */
	boolean renameAccountTP(User user, Account account, String oldTPName, String newTPName, Locale locale) throws CommandExecutionException;

	boolean updateValueForSpecificTradingPartnerKey(String accountID, String tp, String keyName, String value, Locale locale)
			throws CommandExecutionException;

	boolean updateTradingPartnerKeyForAccountName(String accountID, String oldKeyName, String newKeyName, Locale locale) throws CommandExecutionException;

	boolean updateTradingPartnerKeySearchableForAccountName(String accountID, String keyName, String searchable, Locale locale)
			throws CommandExecutionException;

	boolean updateTradingPartnerKeyUniqueForAccountName(String accountID, String keyName, String searchable, Locale locale)
			throws CommandExecutionException;

	ArrayList getDistinctTradingPartnerKeysAndSearchableForAccountName(User tuser, Account acc, Locale locale) throws CommandExecutionException;

	boolean deleteKeyForAllTradingPartnersInAccount(User tuser, String accountID, String keyName, Locale locale)
			throws CommandExecutionException;

}
