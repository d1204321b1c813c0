/*
 * Decides, from the accounts held in the session, whether a user may administer or view a
 * requested account, by comparing account ids and each account's admin user id with the user's id.
 */
package com.norsalor.bridgegate.web4.security.group;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class GroupHelper 
{
	public boolean isAccountAdmin(User _currUser
									,List<Account> _sessAccounts
									,String reqAccId
									,Locale locale) 
	{
		boolean isAccAdmin = false;
			// There are three cases: a blank requested id passes if the user administers any
			// session account; otherwise a non-empty list must hold the requested account with the
			// user as its admin; with no session accounts, the requested id itself is compared
			// with the user's id.
			if(StringUtils.isBlank(reqAccId))
			{
				for (Account _account : _sessAccounts) {
					if (StringUtils.equals(_account.getAccountAdminUserId(), _currUser.getId()))
					{
						isAccAdmin = true;
						break;
					}
				}
			}
			else if(_sessAccounts != null && _sessAccounts.size() > 0)
			{
				for (Account tmp : _sessAccounts) 
				{
					if (StringUtils.equals(tmp.getAccountId(), reqAccId) && StringUtils.equals(tmp.getAccountAdminUserId(), _currUser.getId())) {
						isAccAdmin = true;
						break;
					}
				}
			}
			else
			{
				if (StringUtils.equals(reqAccId, _currUser.getId())) 
				{
					isAccAdmin = true;
					
				}
			}
		return isAccAdmin;			
	}
	
	public boolean isAccViewable(User _currUser,
			List<Account> _sessAccounts,
			String reqAccId,
			Locale locale) {
		boolean valid = false;
		// The user is not consulted; an account is viewable only when its id appears among the
		// session accounts, and StringUtils.equals lets two nulls match.
		for (Account tmp : _sessAccounts) {
			if (StringUtils.equals(tmp.getAccountId(), reqAccId)) {
				valid = true;
				break;
			}
		}
		return valid;
	}

}
