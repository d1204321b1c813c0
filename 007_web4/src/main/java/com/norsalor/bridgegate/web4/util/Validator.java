/*
 * Static checks on form input for users, addresses, accounts, message queues and authentication
 * services. Each returns a list of error messages that is empty when the input passes. Most
 * methods take the caller's list and append to it, creating one when it is null, so several checks
 * can add to one result. Name-clash checks ask the admin or Bridgegate persister singletons. When
 * such a check fails with an exception, the trace is printed, support is notified through the
 * controller and an error message is added instead of throwing. No method stops at the first
 * problem, so one bad value can produce several messages.
 */
package com.norsalor.bridgegate.web4.util;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.Address;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.FileUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Validator
{

	/**
	 * Runs every user check and appends a message for each one that fails. A null list or user is
	 * replaced by a new empty one, so a null user is checked against a blank User's default
	 * values.
	 */
	public static ArrayList validateUserForAccountCreation(ArrayList errors,
			User user, String currentUserName, String confirmPassword) {

		if (errors == null) {
			errors = new ArrayList();
		}

		if (user == null) {
			user = new User();
		}

		String userName = user.getUserName();
		String password = user.getPassword();

		// check if a different user with the same name already exists
		try {
			AdminPersister bg = AdminPersister.getInstance();

			User userCheck = null;
			// A failed lookup is treated the same as no user found, so only a non-null result can
			// raise the duplicate error.
			try {
				userCheck = bg.getUserWithoutPassword(userName);
			} catch (Exception e) {
				//ignore as user does not exists
			}

			// A match is allowed when it is the user being edited: with currentUserName "bob",
			// saving as "bob" passes, while renaming to an existing "ann" fails.
			if (userCheck != null && !userName.equals(currentUserName))
				errors.add(LocalizedText
						.getLocalizedString("LOGIN_")
						+ userName + LocalizedText
						.getLocalizedString("_ERR_ALREADY_EXISTS"));

		} catch (Exception e) {
			// Any other failure in the duplicate check adds a generic message and alerts support,
			// and validation then continues with the remaining checks.
			errors.add(LocalizedText
					.getLocalizedString("EXCEPTION_USER_MODIFIED"));
			e.printStackTrace();
			BridgeGateController
					.notifyBridgeGateSupport("BridgeGate Portal Exception",
							e.getMessage());

		}

		// check for Inconsistency in User names and Passwords :
		if (userName != null && password != null && !userName.equals("")
				&& !password.equals(""))
		{
			// check 1. User Name length should be: 4 - 90 chars long
			if (userName.length() <= 90 && userName.length() >= 4)
			{
				// check 2. password length should be: 8 - 20 chars long
				if (password.length() > 20 || password.length() < 8)
				{
					// The password length is checked only once the login is 4 to 90 characters
					// inclusive. So a 3-character login with a 5-character password reports just
					// the login error.
					errors.add(LocalizedText
							.getLocalizedString("ERR_PWRD_LENGTH_OUT_OF_BOUNDS"));
				}
			}
			else
			{
				errors.add(LocalizedText
						.getLocalizedString("ERR_LOGIN_LENGTH_OUT_OF_BOUNDS"));
			}

		}
		else
		{
			// Reached when either value is null or empty, in which case neither length check runs.
			errors.add(LocalizedText
					.getLocalizedString("ERR_LOGIN_AND_PWRD_NULL"));
		}

		// check 3 : user name should be only alphanumeric and certain
		// special characters
		if (userName != null && !TextUtil.isAllowed(userName))
		{
			errors
					.add(LocalizedText
							.getLocalizedString("ERR_LOGIN_AND_PWRD_ONLY_ALLOWED_ALPHNUM_CHARS"));
		}

		// check 4: check if the confirmation password matches the new password
		if (!"NOT_REQUIRED".equals(confirmPassword)
				&& (confirmPassword == null || !confirmPassword.equals(password)))
		{
			// The literal NOT_REQUIRED skips this check. Otherwise a null confirmation always
			// fails, even when the password is null too.
			errors
					.add(LocalizedText
							.getLocalizedString("ERR_PWRD_AND_CONF_PWRD_MISMATCH"));
		}

		// check 5: check if the FTP starting directory contains invalid characters
		String ftpStartDir = user.getFTPStartDirectory();
		// A null start directory is accepted; only a present one goes through
		// FileUtil.validateDirName.
		if (ftpStartDir != null &&
		    !FileUtil.validateDirName(ftpStartDir))
		{
			errors
					.add(LocalizedText
							.getLocalizedString("ERR_FTP_START_DIR_INVALID_CHARS"));
		}
		
		//Verify the FTP Quota
		int ftpQuota = user.getFtpQuota();
		// The int quota is turned into text before the numeric test, so a negative value such as
		// -5 is tested as "-5" under TextUtil's rule.
		if (!TextUtil.isPositiveIntegralNumeric(""+ftpQuota))
		{
			errors
			.add(LocalizedText
					.getLocalizedString("ERR_FTP_QUOTA_INVALID"));
		}

		return errors;
	}

	/**
	 * Runs the account-creation checks into a new list, then requires at least one account. The
	 * errors argument is replaced, so callers must use the returned list. The user must be
	 * non-null here, because getAccounts is called on it directly.
	 */
	public static ArrayList validateUser(ArrayList errors, User user,
			String currentUserName, String confirmPassword) {
		errors = validateUserForAccountCreation(new ArrayList(), user,
				currentUserName, confirmPassword);

		List accountsForUser = user.getAccounts();
		if (accountsForUser == null || accountsForUser.size() < 1)
			errors
					.add(LocalizedText
							.getLocalizedString("ERR_USER_SEL_ATLEAST_ONE_ACC"));

		return errors;
	}

	/**
	 * Every contact field is optional: null or empty values pass. Only a non-empty phone or fax is
	 * tested, failing when stripNonNumerical returns null, and only a non-empty email goes to
	 * isValidEmail.
	 */
	public static ArrayList validateAddress(ArrayList errors, Address address)
	{
		if (errors == null)
		{
			errors = new ArrayList();
		}

		if (address == null)
		{
			address = new Address();
		}

		String dayPhone = address.getDayPhone();
		String evPhone = address.getEveningPhone();
		String fax = address.getFaxPhone();
		String email = address.getEmail();

		// Validation for Phone Number and FAX fields

		if (dayPhone != null && dayPhone.length() > 0
				&& TextUtil.stripNonNumerical(dayPhone) == null)
			errors.add(LocalizedText.getLocalizedString("ERR_DAY_PHONE"));

		if (evPhone != null && evPhone.length() > 0
				&& TextUtil.stripNonNumerical(evPhone) == null)
			errors.add(LocalizedText.getLocalizedString("ERR_EV_PHONE"));

		if (fax != null && fax.length() > 0
				&& TextUtil.stripNonNumerical(fax) == null)
			errors.add(LocalizedText.getLocalizedString("ERR_FAX"));

		if (email != null && email.length() > 0 && !TextUtil.isValidEmail(email))
			errors.add(LocalizedText.getLocalizedString("ERR_EMAIL"));

		return errors;
	}

	/**
	 * accountFromRequest carries the entered name. account is the stored one being edited and is
	 * used only to let its current name pass the duplicate check. Null arguments are replaced by
	 * blank Accounts.
	 */
	public static ArrayList validateAccount(ArrayList errors,
			Account accountFromRequest, Account account)
	{
		if (errors == null)
		{
			errors = new ArrayList();
		}

		if (accountFromRequest == null)
		{
			accountFromRequest = new Account();
		}
		
		if (account == null)
		{
			account = new Account();
		}	

		String accountName = accountFromRequest.getAccountName();

		// check 1: accountName is null
		if (accountName == null)
		{
			errors.add(LocalizedText
					.getLocalizedString("ERR_ACC_NM_LOGIN_AND_PWRD_NULL"));
		}
		else
		{
			// check 2. Account name length should be: 2 - 50 chars long
			if (accountName.length() > 50 || accountName.length() < 2)
			{
				// Bounds are inclusive: names of 2 and 50 characters pass, while 1 and 51 fail.
				errors.add(LocalizedText
						.getLocalizedString("ERR_ACC_NM_LENGTH_BETWEEN_2_AND_50_CHARS"));
			}
		}

		// check 3 : account name should be only alphanumeric and certain special characters
		if (!TextUtil.isAllowed(accountName))
		{
			errors
					.add(LocalizedText
							.getLocalizedString("ERR_ACC_NM_ONLY_ALLOWED_ALPHANUM_CHARS"));
		}

		// check 4: check if an account with the same name exists 
		try
		{
			BridgegatePersister bg = BridgegatePersister.getInstance();

			boolean doesAccountExist = bg.doesAccountExist(accountName);

			// An existing name is an error unless it equals the edited account's current name, so
			// saving an account under its own name passes.
			if (doesAccountExist && !accountName.equals(account.getAccountName()))
			{
				errors
						.add(LocalizedText
								.getLocalizedString("FRG_ACC_NM_ENTERED_")
								+ accountName
								+ LocalizedText
										.getLocalizedString("_ERR_ALREADY_EXISTS"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			BridgeGateController
					.notifyBridgeGateSupport("BridgeGate Portal Exception",
							e.getMessage());
			// A failed lookup adds the same already-exists message, so the form is rejected
			// whenever existence cannot be checked.
			errors.add(LocalizedText
					.getLocalizedString("FRG_ACC_NM_ENTERED_") + accountName
					+ LocalizedText.getLocalizedString("_ERR_ALREADY_EXISTS"));
		}

		return errors;
	}

	/**
	 * Checks a message queue name; the type is passed only to the existence lookup. A null name
	 * adds one error but still reaches the persister calls below.
	 */
	public static ArrayList validateMsgQue(ArrayList errors, String messageQueueType,
											String messageQueue, Account account)
	{
		if (errors == null)
		{
			errors = new ArrayList();
		}		
		
		if (account == null)
		{
			account = new Account();
		}
			
		String accountId = account.getAccountId();
		
		if (messageQueue == null)
		{
			errors.add(LocalizedText.getLocalizedString("ERR_ACC_MQUE_NULL"));
		}	
		else
		{
			// These tests are independent, so one name can collect several messages. For example,
			// a name over 200 characters that ends in a slash gets both.
			if (messageQueue.length() > 200)
			{
				errors.add(LocalizedText.getLocalizedString("ERR_ACC_MQUE_LENGTH_GRTR_200_CHARS"));
			}		
			if (messageQueue.length() == 0)
			{
				errors.add(LocalizedText.getLocalizedString("ERR_ACC_MQUE_BLANK"));
			}
			if (!FileUtil.validateQueueName(messageQueue))
			{
				errors.add(LocalizedText.getLocalizedString("ERR_ACC_MQUE_INVALID_CHARS"));
			}
			// Only the bare name is rejected, ignoring case; "BRIDGEGATE" fails, while a longer
			// name starting with it passes this test.
			if (messageQueue.equalsIgnoreCase("bridgegate"))
			{
				errors.add(LocalizedText.getLocalizedString("ERR_ACC_MQUE_NEEDS_MORE_THAN_BG"));
			}
		
			if (messageQueue.endsWith("/"))
			{
				errors.add(LocalizedText.getLocalizedString("ERR_ACC_MQUE_ENDS_WITH_SLASH"));
			}
		}
		
		//check if msg que already exists in the configuration
		try
		{
			AdminPersister ap = AdminPersister.getInstance();

			// Both persister checks run even when the format checks above have already failed.
			boolean doesMsgQueExist = ap.doesJMSMessageQueueExist(messageQueue, messageQueueType);

			if (doesMsgQueExist)
			{
				errors.add(LocalizedText.getLocalizedString("FRG_ACC_MSGQUE_ENTERED_")
						 + messageQueue
						 + LocalizedText.getLocalizedString("_ERR_ALREADY_EXISTS"));
			}

			//check if the queue name is well formed
			boolean isMsgQueWellFormed = ap.isJMSMessageQueueWellFormed(messageQueue);
			if (!isMsgQueWellFormed)
			{
				errors.add(LocalizedText.getLocalizedString("FRG_ACC_MSGQUE_ENTERED_IS_NOT_WELL_FORMED"));
			}
	
		}
		catch (Exception e)
		{
			e.printStackTrace();
			BridgeGateController.notifyBridgeGateSupport("BridgeGate Portal Exception", e.getMessage());
			// Any failure in either persister call is reported as the name already existing, after
			// support is notified.
			errors.add(LocalizedText.getLocalizedString("FRG_ACC_MSGQUE_ENTERED_") + messageQueue
					+ LocalizedText.getLocalizedString("_ERR_ALREADY_EXISTS"));
		}
		
		return errors;
	}
	
	/**
	 * Validate the values for an AuthService object entered in the request.
	 * @param authsvc The AuthService object after loading in data from the request.
	 * @return A list of validation error messages.
	 */
	public static ArrayList<String> validateAuthService(AuthService authsvc)
	{
		// Messages here are fixed English strings, not localized text. authsvc and its parameter
		// table must be non-null, since both are read directly.
		ArrayList<String> errors = new ArrayList<String>();

		Hashtable<String,String> params = authsvc.getParameters();
		
		if(authsvc.getName() == null || authsvc.getName().trim().length() == 0)
			errors.add("Service Name is required.");
		
		// Only the exact, case-sensitive type LDAP is accepted; null or any other type gets the
		// not-selected message.
		if(authsvc.getType() == null || !"LDAP".equals(authsvc.getType()))
			errors.add("Service Type is not selected.");
		
		// Every LDAP and SAML parameter below is required whatever the others hold, and a value of
		// only whitespace counts as missing.
		if(params.get("LDAP_HOST") == null || params.get("LDAP_HOST").trim().length() == 0)
			errors.add("LDAP Host is required.");
		
		if(params.get("LDAP_BASE_DN") == null || params.get("LDAP_BASE_DN").trim().length() == 0)
			errors.add("LDAP Base DN is required.");
		
		if(params.get("LDAP_UID_ATTRIBUTE") == null || params.get("LDAP_UID_ATTRIBUTE").trim().length() == 0)
			errors.add("LDAP UID Attribute is required.");
		
		if(params.get("LDAP_USER") == null || params.get("LDAP_USER").trim().length() == 0)
			errors.add("LDAP User is required.");
		
		if(params.get("LDAP_PASS") == null || params.get("LDAP_PASS").trim().length() == 0)
			errors.add("LDAP Password is required.");
		
		if(params.get("SAML_URL") == null || params.get("SAML_URL").trim().length() == 0)
			errors.add("SAML Consumer URL is required.");
		
		if(params.get("ISSUER_ID") == null || params.get("ISSUER_ID").trim().length() == 0)
			errors.add("SAML Issuer ID is required.");
		
		if(params.get("CERT") == null || params.get("CERT").trim().length() == 0)
			errors.add("SAML Certificate is required.");
		
		if(params.get("GROUP") == null || params.get("GROUP").trim().length() == 0)
			errors.add("SAML Group is required.");
		
		if(params.get("DESTINATION") == null || params.get("DESTINATION").trim().length() == 0)
			errors.add("SAML Destination is required.");
		
		return errors;
	}
}
