/*
 * Serves the web layer's account, user, permission and trading-partner operations by pairing
 * checks of the caller's rights with calls to the AdminPersister, TradingPartnerPersister and
 * UserEventPersister singletons. Read methods pick what to load from the caller's rights:
 * ADMIN_RIGHTS sees everything, Account Admin sees the accounts it administers, and others see
 * only their own. They then add flags, user lists or addresses to the loaded Account or User
 * objects. Writes go through storeUser, which checks for clashing names or emails, persists the
 * user, seeds default trading partner info and creates FTP directories; createAccount and
 * modifyAccount build on it. Event logging, email sending and directory creation only log their
 * failures.
 */
package com.norsalor.bridgegate.web4.security.group.svc;

import com.google.common.base.Strings;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.Address;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.CloudFilePersister;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.GroupHelper;
import com.norsalor.email.Email;
import com.norsalor.email.EmailClient;
import com.norsalor.email.EmailResponse;
import com.norsalor.email.EmailWriter;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.collections.comparators.ComparableComparator;
import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.collections.comparators.ReverseComparator;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Holds no fields, so each method gets the persister singletons itself and keeps no state between
 * calls.
 */
public class GroupServiceImpl implements IGroupService
{

    /**
     * Builds the account list for a user-editing screen. The source list depends on the current
     * user's rights. When reqUsrId is given, each account is flagged if the requested user belongs
     * to it (usrAccountFlag) or has it as default (defAccountFlag). Any failure is wrapped as a
     * CommandExecutionException with the retrieval-error prefix, including a reqUsrId that
     * Integer.parseInt rejects.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<Account> getUsrAccountsList(User _currUser, String reqUsrId, String status, boolean restrict, Locale locale) throws CommandExecutionException
    {
        try
        {
            ArrayList<Account> newAccountsDim = new ArrayList<Account>();
            AdminPersister ap = AdminPersister.getInstance();
            ArrayList<Account> accounts = new ArrayList<Account>();
            // ADMIN_RIGHTS is tested first, so a user holding both rights takes the lookup with a
            // null user id rather than the per-user one.
            if (_currUser.hasRight("ADMIN_RIGHTS"))
            {
                accounts = ap.getAccounts(null, status);
            }
            else if (_currUser.hasRight("Account Admin"))
            {
                accounts = ap.getAccounts(_currUser.getId(), status);
                // With restrict set, an Account Admin keeps only those of their accounts for which
                // GroupHelper.isAccountAdmin reports admin rights.
                if (restrict)
                {
                    // The unfiltered list stays in tmpList, so every isAccountAdmin call receives
                    // the full list while accounts is rebuilt from the accounts that pass.
                    ArrayList<Account> tmpList = accounts;
                    accounts = new ArrayList<Account>();
                    GroupHelper grpHelper = new GroupHelper();
                    for (Account tmp : tmpList)
                    {
                        boolean isAccAdmin = grpHelper.isAccountAdmin(_currUser, tmpList, tmp.getAccountId(), LocaleContextHolder.getLocale());
                        if (isAccAdmin) accounts.add(tmp);
                    }
                }
            }
            else
            {
                accounts = ap.getAccounts(_currUser.getId(), status);
            }
            String accountId;
            Account accountSelect;
            // Flags are set on the loaded Account objects themselves, which are then added in the
            // same order to newAccountsDim. Without reqUsrId, the accounts are returned with no
            // flags set by this method.
            for (int i = 0; i < accounts.size(); i++)
            {
                accountSelect = accounts.get(i);
                accountId = accountSelect.getAccountId();
                // The requested user and that user's accounts with the same status are fetched
                // inside the outer loop, and the flags depend only on equal account ids. Example:
                // a requested user in accounts 3 and 5 with default 5 gives account 3
                // usrAccountFlag only and account 5 both flags.
                if (reqUsrId != null)
                {
                    User usr = ap.getUser(Integer.parseInt(reqUsrId));
                    String defAccId = usr.getDefaultAccount();
                    ArrayList usrAccs = ap.getAccounts(reqUsrId, status);
                    Account usrAccount;
                    for (int ii = 0; ii < usrAccs.size(); ii++)
                    {
                        usrAccount = (Account) usrAccs.get(ii);
                        String usrAccountId = usrAccount.getAccountId();
                        if (usrAccountId != null && usrAccountId.equals(accountId))
                        {
                            accountSelect.setUsrAccountFlag(true);
                        }
                        // The default-account test sits inside the inner loop, so it can only fire
                        // when the requested user has at least one account with the given status.
                        if (defAccId != null && defAccId.equals(accountId))
                        {
                            accountSelect.setDefAccountFlag(true);
                        }
                    }
                }
                newAccountsDim.add(accountSelect);
            }
            return newAccountsDim;
        }
        catch (Exception e)
        {
            // The persister's message is appended to the localized prefix, and the exception is
            // kept as the cause.
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ADMINPERSISTER_CALL_TO_RETRIEVE_ALL_ACC") + e.getMessage(), e);
        }
    }

    /**
     * Returns the accounts with the given status that the user may see: all of them under
     * ADMIN_RIGHTS, otherwise only those tied to the user's id. A null user skips both branches
     * and the method returns null, not an empty list.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<Account> getAccountsList(User _user, String status, Locale locale) throws CommandExecutionException
    {
        try
        {
            AdminPersister ap = AdminPersister.getInstance();
            ArrayList<Account> accounts = null;
            if (_user != null && _user.hasRight("ADMIN_RIGHTS"))
            {
                accounts = ap.getAccounts(null, status);
            }
            else if (_user != null)
            {
                accounts = ap.getAccounts(_user.getId(), status);
            }
            return accounts;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Errors whose message contains EXCEPTION_DB_CONN become a localized connection error
            // with no cause attached. All other errors get the retrieval-error prefix plus their
            // own message, with the exception as cause.
            if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1)
                throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_DB_CONN",locale));
            else
                throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ADMINPERSISTER_CALL_TO_RETRIEVE_ALL_ACC", locale) + e.getMessage(), e);
        }
    }

    /**
     * Loads accounts with the given status without a user id, flags the ones the given user
     * belongs to and the user's default account, and returns them ordered default first, then
     * member accounts, then by account name.
     */
    @SuppressWarnings(
        {
            "unchecked", "rawtypes"
        })
    @Override
    public ArrayList getSortUsrAccounts(User _user, String status, Locale locale) throws CommandExecutionException
    {
        try
        {
            AdminPersister ap = AdminPersister.getInstance();
            ArrayList<Account> newAccountsDim = new ArrayList<Account>();
            ArrayList accounts = ap.getAccounts(null, status);
            Account accountSelect;
            String accountId;
            for (int i = 0; i < accounts.size(); i++)
            {
                accountSelect = (Account) accounts.get(i);
                // With a null user id no flags are set, so both flag comparators see equal values
                // and the order comes from accountName alone.
                if (_user.getId() != null)
                {
                    accountId = accountSelect.getAccountId();
                    // The user is reloaded by id to read its default account; a non-numeric id
                    // fails parseInt and is wrapped like any other error.
                    User usr = ap.getUser(Integer.parseInt(_user.getId()));
                    String defAccId = usr.getDefaultAccount();
                    ArrayList usrAccs = ap.getAccounts(_user.getId(), status);
                    Account usrAccount;
                    for (int ii = 0; ii < usrAccs.size(); ii++)
                    {
                        usrAccount = (Account) usrAccs.get(ii);
                        String usrAccountId = usrAccount.getAccountId();
                        if (usrAccountId != null && usrAccountId.equals(accountId))
                        {
                            accountSelect.setUsrAccountFlag(true);
                        }
                        if (defAccId != null && defAccId.equals(accountId))
                        {
                            accountSelect.setDefAccountFlag(true);
                        }
                    }
                }
                newAccountsDim.add(accountSelect);
                // After each addition, the list so far is sorted with a three-level chain.
                // defAccountFlag and usrAccountFlag go through ReverseComparator, so true sorts
                // before false, and accountName then sorts ascending. Example: Beta (member),
                // Alpha (no flags) and Gamma (default and member) end up as Gamma, Beta, Alpha.
                ComparatorChain chain = new ComparatorChain();
                chain.addComparator(new BeanComparator("defAccountFlag", new ReverseComparator(new ComparableComparator())));
                chain.addComparator(new BeanComparator("usrAccountFlag", new ReverseComparator(new ComparableComparator())));
                chain.addComparator(new BeanComparator("accountName"));
                Collections.sort(newAccountsDim, chain);
            }
            return newAccountsDim;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("",locale) + e.getMessage(), e);
        }
    }

    /**
     * Returns accounts with their usersList filled in. A non-empty accounts argument is read as a
     * list of account id strings, and each id is loaded. A null or empty argument is replaced by
     * the accounts the user may see, loaded as Account objects.
     */
    @SuppressWarnings(
        {
            "unchecked", "rawtypes"
        })
    @Override
    public ArrayList getAccountsWithUsrsList(User _user, ArrayList accounts, String status, Locale locale) throws CommandExecutionException
    {
        try
        {
            AdminPersister ap = AdminPersister.getInstance();
            // fromSession decides how each element is read below: as a String id that is cast and
            // looked up, or as an Account used as is. A non-empty argument must therefore hold
            // only id strings.
            boolean fromSession = false;
            if (accounts != null && accounts.size() > 0)
            {
                fromSession = true;
            }
            if (!fromSession)
            {
                if (_user.hasRight("ADMIN_RIGHTS"))
                {
                    accounts = ap.getAccounts(null, status);
                }
                else
                {
                    accounts = ap.getAccounts(_user.getId(), status);
                }
            }
            ArrayList usersForAccount = new ArrayList();
            ArrayList returnList = new ArrayList();
            Iterator i = accounts.iterator();
            while (i.hasNext())
            {
                Account _account;
                if (fromSession)
                {
                    _account = ap.getAccount((String) i.next());
                }
                else
                {
                    _account = (Account) i.next();
                }
                // _user is replaced by what setAccountAdminForActiveAccount returns for this
                // account id. That returned user is what the next iteration passes in and what the
                // rights test just below reads.
                _user = ap.setAccountAdminForActiveAccount(_user, _account.getAccountId());
                // Admins and Account Admins get every user linked to the account, and other users
                // see only themselves. If the returned user is null, the account is still added,
                // but its usersList is not set here.
                if (_user != null && (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("Account Admin")))
                {
                    usersForAccount = ap.getUsersForAccount(_account.getAccountId());
                    _account.setUsersList(usersForAccount);
                }
                else if (_user != null)
                {
                    // A fresh single-entry list is made for each account, so no two accounts share
                    // one users list.
                    usersForAccount = new ArrayList();
                    usersForAccount.add(_user);
                    _account.setUsersList(usersForAccount);
                }
                // Each account is added in the order the iterator yields it, whatever branch ran.
                returnList.add(_account);
            }
            return returnList;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1)
                throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_DB_CONN",locale));
            else
                throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ADMINPERSISTER_CALL_TO_RETRIEVE_ALL_ACC", locale) + e.getMessage(), e);
        }
    }

    /**
     * Loads one account with its address and admin user, then attaches users according to the
     * caller's rights. A missing account and a refused view both raise the same MSG_NO_AUTH
     * validation error, so the caller sees the same message in either case.
     */
    @SuppressWarnings(
        {
            "unchecked", "rawtypes"
        })
    @Override
    public Account getSinAccWithDependants(User _user, String accountId, String status, Locale locale) throws CommandExecutionException, UserInputValidationException
    {
        Account _account;
        try
        {
            AdminPersister ap = AdminPersister.getInstance();
            ArrayList<User> usersForAccount = new ArrayList<User>();
            // The inner try turns any lookup failure into a UserInputValidationException instead
            // of a database error, including the explicit throw for a null account. That covers
            // failures of the address and admin-user lookups too.
            try
            {
                _account = ap.getAccount(accountId);
                if (_account == null) 
                    throw new Exception();
                else
                {
                    _account.setAccountAddress(ap.getAddress(_account.getAccountAddressId()));
                    _account.setAccountAdminUser(ap.getUser(_account.getAccountAdminUserId()));
                }
            }
            catch (Exception e)
            {
                Log.debug(this.getClass(), "Failed. Account " + accountId + " cannot be viewed due to being an invalid account for user level.");
                throw new UserInputValidationException(LocalizedText.getLocalizedString("MSG_NO_AUTH",locale));
            }
            // The assert takes effect only when the JVM runs with assertions enabled.
            assert _user != null;
            // Full view needs ADMIN_RIGHTS, or Account Admin together with canAdminAccount for
            // this id. Everyone else goes through GroupHelper.isAccViewable, checked against their
            // own account list.
            if (!_user.hasRight("ADMIN_RIGHTS") && !(_user.hasRight("Account Admin") && _user.canAdminAccount(accountId)))
            {
                GroupHelper grpHelper = new GroupHelper();
                if (grpHelper.isAccViewable(_user, _user.getAccounts(), accountId, locale))
                {
                    // A viewer without admin rights gets a single-entry users list holding
                    // themselves, with this account set as their active account.
                    _user.setActiveAccount(_account);
                    usersForAccount.add(_user);
                    _account.setUsersList(usersForAccount);
                }
                else
                {
                    Log.debug(this.getClass(), "Failed. Account " + accountId + " cannot be viewed due to being an invalid account for user level.");
                    throw new UserInputValidationException(LocalizedText.getLocalizedString("MSG_NO_AUTH",locale));
                }
            }
            else
            {
                // Each user linked to the account gets it as active account. The list stored on
                // the account is those same users with any user named adminoi removed.
                usersForAccount = ap.getUsersForAccount(accountId);
                ArrayList<User> newUsersForAcc = new ArrayList<User>();
                for (User anUsersForAccount : usersForAccount)
                {
                    anUsersForAccount.setActiveAccount(_account);
                    newUsersForAcc.add(anUsersForAccount);
                }
                _account.setUsersList(removeInternalUsers(usersForAccount));
            }
        }
        catch (UserInputValidationException e)
        {
            // Validation errors are caught before the generic handler, so they reach the caller as
            // a UserInputValidationException rebuilt with the same message instead of being
            // wrapped as a CommandExecutionException.
            throw new UserInputValidationException(e.getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1)
                throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_DB_CONN",locale));
            else
                throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ADMINPERSISTER_CALL_TO_RETRIEVE_ALL_ACC", locale) + e.getMessage(), e);
        }
        return _account;
    }

    /**
     * Loads a user by id. Any exception from the lookup is reported as a MSG_NO_AUTH validation
     * error, while a null result from the persister is returned unchanged.
     */
    @Override
    public User getSingleUsr(String userId, Locale locale) throws CommandExecutionException, UserInputValidationException
    {
        try
        {
            AdminPersister ap = AdminPersister.getInstance();
            try
            {
                User _user = ap.getUser(userId);
                return _user;
            }
            catch (Exception e)
            {
                Log.debug(this.getClass(), "Failed. UserId " + userId + " cannot be requested due to an invalid id.");
                throw new UserInputValidationException(LocalizedText.getLocalizedString("MSG_NO_AUTH",locale));
            }
        }
        catch (UserInputValidationException e)
        {
            throw new UserInputValidationException(e.getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_USER_GET_") + e.getMessage(), e);
        }
    }

    /**
     * Loads a user and attaches that user's accounts with the given status. A lookup failure, or a
     * null user making getId throw, is reported as a MSG_NO_AUTH validation error.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public User getSinUsrWithAccounts(String userId, String status, Locale locale) throws CommandExecutionException, UserInputValidationException
    {
        try
        {
            AdminPersister ap = AdminPersister.getInstance();
            try
            {
                User _user = ap.getUser(userId);
                ArrayList accounts = ap.getAccounts(_user.getId(), status);
                _user.setAccounts(accounts);
                return _user;
            }
            catch (Exception e)
            {
                Log.debug(this.getClass(), "Failed. UserId " + userId + " cannot be requested due to an invalid id.");
                throw new UserInputValidationException(LocalizedText.getLocalizedString("MSG_NO_AUTH",locale));
            }
        }
        catch (UserInputValidationException e)
        {
            throw new UserInputValidationException(e.getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_USER_GET_") + e.getMessage(), e);
        }
    }

    /**
     * Decides whether the user may open the account. After setAccountAdminForActiveAccount returns
     * the user for this account id, admins and Account Admins pass whenever the account exists.
     * Other users pass only if the id is among their ACTIVE accounts. A null user yields false.
     */
    @Override
    public boolean validateAccountAccess(User _user, String accountId, Locale locale) throws CommandExecutionException
    {
        try
        {
            AdminPersister ap = AdminPersister.getInstance();
            boolean isAuthorized = false;
            _user = ap.setAccountAdminForActiveAccount(_user, accountId);
            // A null accountId never takes this branch, even for admins, and so falls through to
            // the member-account loop.
            if (_user != null && accountId != null && (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("Account Admin")))
            {
                Account _account = ap.getAccount(accountId);
                if (_account != null) isAuthorized = true;
            }
            else if (_user != null)
            {
                // The status is fixed to ACTIVE here, so accounts with any other status never
                // authorize. The loop stops at the first matching id.
                Account[] _accounts = (Account[]) ap.getAccounts(_user.getId(), "ACTIVE").toArray(new Account[0]);
                for (int i = 0; i < _accounts.length; i++)
                {
                    assert accountId != null;
                    if (accountId.equals(_accounts[i].getAccountId()))
                    {
                        isAuthorized = true;
                        break;
                    }
                }
            }
            return isAuthorized;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1)
                throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_DB_CONN",locale));
            else
                throw new CommandExecutionException(LocalizedText.getLocalizedString("",locale) + e.getMessage(), e);
        }
    }

    /**
     * Returns the sorted, distinct trading partner ids of an account for the user. Holders of any
     * of the five listed rights get every partner record of the account, flattened from the nested
     * info lists. Others get only the records the persister links to their user id for that
     * account.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public ArrayList getAccTradingPartners(User _user, Account incomingAccount, String status, Locale locale) throws CommandExecutionException
    {
        try
        {
            TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
            AdminPersister ap = AdminPersister.getInstance();
            ArrayList<TradingPartnerInfo> accountTPIList = new ArrayList<TradingPartnerInfo>();
            ArrayList<String> uniqueTPList = new ArrayList<String>();
            // The rights test reads the user returned by setAccountAdminForActiveAccount for this
            // account id, not the argument as passed.
            _user = ap.setAccountAdminForActiveAccount(_user, incomingAccount.getAccountId());
            if (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("TRADING_PARTNER_RIGHTS") || _user.hasRight("TRADING_PARTNER_RIGHTS_VIEW_ONLY")
                || _user.hasRight("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY") || _user.hasRight("Account Admin"))
            {
                Account _account = tp.getTradingPartnerInfo(incomingAccount);
                ArrayList tps = _account.getTradingPartnerInfoList();
                for (int i = 0; i < tps.size(); i++)
                {
                    TradingPartnerInfo tradingPartner = (TradingPartnerInfo) tps.get(i);
                    ArrayList innerTPList = tradingPartner.getTradingPartnerInfoList();
                    accountTPIList.addAll(innerTPList);
                }
            }
            else
            {
                accountTPIList = tp.getTradingPartnerListForUserId(incomingAccount.getAccountId(), _user.getId());
            }
            // Null and empty ids are dropped, and each id is kept once in first-seen order, then
            // the list is sorted in natural String order. Example: B, A, B and an empty id become
            // A, B.
            Iterator itr = accountTPIList.iterator();
            while (itr.hasNext())
            {
                TradingPartnerInfo tpi = (TradingPartnerInfo) itr.next();
                String tpname = tpi.getTradingPartnerId();
                if (tpname != null && tpname.length() > 0 && !uniqueTPList.contains(tpname))
                {
                    uniqueTPList.add(tpname);
                }
            }
            Collections.sort(uniqueTPList);
            return uniqueTPList;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1)
                throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_DB_CONN",locale));
            else
                throw new CommandExecutionException(LocalizedText.getLocalizedString("",locale) + e.getMessage(), e);
        }
    }

    /**
     * Uses the same rights selection as getAccTradingPartners but returns the TradingPartnerInfo
     * records themselves, without removing duplicates or sorting. A null account from the
     * persister or null entries in its list are skipped.
     */
    @SuppressWarnings(
        {
            "rawtypes", "unchecked"
        })
    @Override
    public ArrayList getAccTPIList(User _user, Account incomingAccount, Locale locale) throws CommandExecutionException
    {
        ArrayList<TradingPartnerInfo> accountTPIList = new ArrayList<TradingPartnerInfo>();
        try
        {
            TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
            AdminPersister ap = AdminPersister.getInstance();
            _user = ap.setAccountAdminForActiveAccount(_user, incomingAccount.getAccountId());
            if (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("TRADING_PARTNER_RIGHTS") || _user.hasRight("TRADING_PARTNER_RIGHTS_VIEW_ONLY")
                || _user.hasRight("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY") || _user.hasRight("Account Admin"))
            {
                Account _account = tp.getTradingPartnerInfo(incomingAccount);
                if (_account != null)
                {
                    ArrayList tps = _account.getTradingPartnerInfoList();
                    for (int i = 0; i < tps.size(); i++)
                    {
                        TradingPartnerInfo tradingPartner = (TradingPartnerInfo) tps.get(i);
                        if (tradingPartner != null)
                        {
                            ArrayList innerTPList = tradingPartner.getTradingPartnerInfoList();
                            accountTPIList.addAll(innerTPList);
                        }
                    }
                }
            }
            else
            {
                accountTPIList = tp.getTradingPartnerListForUserId(incomingAccount.getAccountId(), _user.getId());
            }
        }
        catch (Exception e)
        {
            accountTPIList = new ArrayList<TradingPartnerInfo>();
            e.printStackTrace();
            if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1)
                throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_DB_CONN",locale));
            else
                throw new CommandExecutionException(LocalizedText.getLocalizedString("",locale) + e.getMessage(), e);
        }
        return accountTPIList;
    }

    /**
     * Returns the persister's list of maps of distinct trading partner keys and their searchable
     * setting for the account, looked up by the account's name.
     */
    @SuppressWarnings(
        {
            "rawtypes", "unchecked"
        })
    @Override
    public ArrayList getDistinctTradingPartnerKeysAndSearchableForAccountName(User _user, Account account, Locale locale) throws CommandExecutionException
    {
        ArrayList<HashMap> accountTPKList = new ArrayList<HashMap>();
        try
        {
            TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
            accountTPKList = (ArrayList) tp.getDistinctTradingPartnerKeysAndSeachableForAccountName(account.getAccountName());
        }
        catch (Exception e)
        {
            accountTPKList = new ArrayList<HashMap>();
            e.printStackTrace();
            if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1)
                throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_DB_CONN",locale));
            else
                throw new CommandExecutionException(LocalizedText.getLocalizedString("",locale) + e.getMessage(), e);
        }
        return accountTPKList;
    }

    /**
     * Deletes one key from every trading partner of the named account when the user has
     * ADMIN_RIGHTS or TRADING_PARTNER_RIGHTS, or is an Account Admin who can administer that
     * account. Without those rights nothing is deleted and false is returned.
     */
    @Override
    public boolean deleteKeyForAllTradingPartnersInAccount(User _user, String reqFieldKey, String accountName, Locale locale) throws CommandExecutionException
    {
        boolean success = false;
        try
        {
            TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
            // The account id is resolved from the name because canAdminAccount is given an id,
            // while the delete itself works by name.
            String accountId = tp.getAccountIdForAccountName(accountName);
            BridgegatePersister.getInstance();
            if (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("TRADING_PARTNER_RIGHTS") || (_user.hasRight("Account Admin") && _user.canAdminAccount(accountId)))
            {
                success = tp.deleteKeyForAllTradingPartnersInAccount(reqFieldKey, accountName);
            }
            return success;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
        }
    }

    /**
     * Maps account id to account name for the accounts the user may see, in the order the
     * persister returned them. A LinkedHashMap keeps that order for the screen that reads the map.
     */
    @SuppressWarnings(
        {
            "rawtypes", "unchecked"
        })
    @Override
    public LinkedHashMap getAccountsFilteredList(User _user, String status, Locale locale) throws CommandExecutionException
    {
        try
        {
            AdminPersister ap = AdminPersister.getInstance();
            ArrayList accounts = null;
            if (_user != null && _user.hasRight("ADMIN_RIGHTS"))
            {
                accounts = ap.getAccounts(null, status);
            }
            else if (_user != null)
            {
                accounts = ap.getAccounts(_user.getId(), status);
            }
            LinkedHashMap<String, String> filteredMap = new LinkedHashMap<String, String>();
            Iterator it = accounts.iterator();
            while (it.hasNext())
            {
                Account _account = (Account) it.next();
                // If an id repeats, put replaces the name but keeps the id at its first position.
                filteredMap.put(_account.getAccountId(), _account.getAccountName());
            }
            return filteredMap;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1)
                throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_DB_CONN",locale));
            else
                throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ADMINPERSISTER_CALL_TO_RETRIEVE_ALL_ACC", locale) + e.getMessage(), e);
        }
    }

    /**
     * Returns a new list without any user whose name equals adminoi, ignoring case, and leaves the
     * input list unchanged. A null user name is kept, because StringUtils.equalsIgnoreCase treats
     * null as unequal to a non-null string.
     */
    private ArrayList<User> removeInternalUsers(ArrayList<User> users)
    {
        ArrayList<User> retUsers = new ArrayList<User>();
        for (User _user : users)
        {
            if (!StringUtils.equalsIgnoreCase(_user.getUserName(), "adminoi"))
            {
                retUsers.add(_user);
            }
        }
        return retUsers;
    }

    /**
     * Shorthand for the four-argument form without filling in user permissions.
     */
    @Override
    public ArrayList<User> getAllUsersList(User _currUser, String orderBy, Locale locale) throws CommandExecutionException
    {
        return getAllUsersList(_currUser, orderBy, locale, false);
    }

    /**
     * Admins get the persister's web user list in the requested order. Other users get the union
     * of users across the accounts they administer, with duplicates removed through List.contains
     * and so through User.equals. Each user in that union is tagged with whether it is an account
     * admin. orderBy affects only the admin branch.
     */
    @SuppressWarnings(
        {
            "unchecked", "rawtypes"
        })
    @Override
    public ArrayList<User> getAllUsersList(User _currUser, String orderBy, Locale locale, boolean fillinUserPermissions) throws CommandExecutionException
    {
        try
        {
            AdminPersister ap = AdminPersister.getInstance();
            ArrayList<User> allUsers = new ArrayList<User>();
            if (_currUser.hasRight("ADMIN_RIGHTS"))
            {
                allUsers = ap.getUserListForWeb(orderBy, fillinUserPermissions);
            }
            else
            {
                ArrayList<String> userAdminAccounts = ap.getUserAccountsToAdmin(_currUser.getId());
                for (String accountId : userAdminAccounts)
                {
                    // The second argument is the negation of fillinUserPermissions, so asking to
                    // fill in permissions passes false here.
                    ArrayList<User> usersForAccount = ap.getUsersForAccount(accountId, !fillinUserPermissions);
                    for (User user : usersForAccount)
                    {
                        // The Account Admin right is set only on the first occurrence of each
                        // user, because later duplicates are skipped before reaching it.
                        if (!allUsers.contains(user))
                        {
                            user.setRight("Account Admin", ap.isUserAccountAdmin(user));
                            allUsers.add(user);
                        }
                    }
                }

            }
            // The adminoi filter applies to both branches.
            return removeInternalUsers(allUsers);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1)
                throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_DB_CONN",locale));
            else
                throw new CommandExecutionException(LocalizedText.getLocalizedString("",locale) + e.getMessage(), e);
        }
    }

    /**
     * Lists the accounts that have user events. Any failure is logged at debug level and an empty
     * list is returned instead of an exception.
     */
    @Override
    public List<Account> getAllAccountsWithUserEvents() throws CommandExecutionException
    {
        List<Account> userEventAccounts = new ArrayList<Account>();
        try
        {
            userEventAccounts = UserEventPersister.getInstance().getAccountsWithEvents();
        }
        catch (Exception e)
        {
            Log.debug(this.getClass(), e);
        }
        return userEventAccounts;
    }
    /**
     * Lists the users that have user events; failures are logged at debug level and an empty list
     * is returned.
     */
    @Override
    public List<User> getAllUserEventUsers() throws CommandExecutionException
    {
        List<User> userEventUsers = new ArrayList<User>();
        try
        {
            userEventUsers = UserEventPersister.getInstance().getUsersWithEvents();
        }
        catch (Exception e)
        {
            Log.debug(this.getClass(), e);
        }
        return userEventUsers;
    }
    /**
     * Returns group user names sorted without regard to case. When two names differ only in case,
     * the all-lowercase one comes first. Failures give an empty list.
     */
    @Override
    public List<String> getAllUserGrp() throws CommandExecutionException
    {
        List<String> userGrps = new ArrayList<String>();
        try
        {
            userGrps = AdminPersister.getInstance().getGroupUserNames();
            // Example: with o1 admin and o2 Admin, the lowercase forms are equal and o1 equals its
            // own lowercase form, so -1 is returned and admin sorts first. Apple against banana
            // compares apple with banana, so Apple comes first.
            Collections.sort(userGrps, new Comparator<String>() {
                public int compare(String o1, String o2) {
                    if(o1.toLowerCase().equals(o2.toLowerCase()))
                    {
                        if(o1.toLowerCase().equals(o1))
                            return -1;
                        else
                            return 1;
                    }
                    // ignore case
                    return o1.toLowerCase().compareTo(o2.toLowerCase());
                }
            });
        }
        catch (Exception e)
        {
            Log.debug(this.getClass(), e);
        }
        return userGrps;
    }
    /**
     * Lists the distinct user event types known to the persister; failures are logged and an empty
     * list is returned.
     */
    @Override
    public List<String> getAllUserEventTypes() throws CommandExecutionException
    {
        List<String> userEventTypes = new ArrayList<String>();
        try
        {
            userEventTypes = UserEventPersister.getInstance().getUserEventTypes();
        }
        catch (Exception e)
        {
            Log.debug(this.getClass(), e);
        }
        return userEventTypes;
    }
    /**
     * Splits the persister's permission map into seven named maps for the permissions screen:
     * PERMISSIONS, PROTOCOLS, FOLDER_PERMISSIONS and the DASHBOARD, OPERATIONS, ADMINISTRATION and
     * SUPPORT groups. Each map keeps the persister's order. restrict limits the result to rights
     * the current user holds.
     */
    @SuppressWarnings(
        {
            "unchecked", "rawtypes"
        })
    @Override
    public Map getPermissionsList(User _currUser, boolean restrict, Locale locale) throws CommandExecutionException
    {
        try
        {
            AdminPersister ap = AdminPersister.getInstance();
            Iterator i;
            LinkedHashMap entireMap = ap.getPermissionsMap();
            LinkedHashMap permMap = new LinkedHashMap();
            LinkedHashMap protMap = new LinkedHashMap();
            LinkedHashMap returnedMap = new LinkedHashMap();
            LinkedHashMap permMapFolder = new LinkedHashMap();
            LinkedHashMap permMapDashboard = new LinkedHashMap();
            LinkedHashMap permMapOperations = new LinkedHashMap();
            LinkedHashMap permMapAdministration = new LinkedHashMap();
            LinkedHashMap permMapSupport = new LinkedHashMap();
            for (i = entireMap.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry entry = (Map.Entry) i.next();
                // Restricted mode: rights the user lacks are skipped, and protocol rights go to
                // PROTOCOLS. Other rights are kept unless they are BAM, CloudDrive or Connect
                // rights whose BridgeGateController feature flag is off. Folder rights are not
                // separated here, so FOLDER_PERMISSIONS stays empty and folder rights can land in
                // PERMISSIONS.
                if (BooleanUtils.isTrue(restrict))
                {
                    if(_currUser.hasRight((String)entry.getKey()))
                    {
                        if(!User.isProtocol((String)entry.getKey()))
                        {
                            // Each clause reads as "not this kind, or this kind with its feature
                            // active". Example: a held BAM right with isBAMActive false is left
                            // out of every map, while the same right with the flag on goes to
                            // PERMISSIONS and any matching group.
                            if((!User.isBAM((String)entry.getKey()) || (User.isBAM((String)entry.getKey()) && BridgeGateController.isBAMActive)) &&
                                (!User.isCLOUDDRIVE((String)entry.getKey()) || (User.isCLOUDDRIVE((String)entry.getKey()) && BridgeGateController.isCloudDriveActive)) &&
                                    (!User.isCONNECT((String)entry.getKey()) || (User.isCONNECT((String)entry.getKey()) && BridgeGateController.isConnectActive)))
                            {
                                permMap.put(entry.getKey(), entry.getValue());
                                if(User.isDashboard((String)entry.getKey()))permMapDashboard.put(entry.getKey(), entry.getValue());
                                if(User.isOperation((String)entry.getKey()))permMapOperations.put(entry.getKey(), entry.getValue());
                                if(User.isAdministration((String)entry.getKey()))permMapAdministration.put(entry.getKey(), entry.getValue());
                                if(User.isSupport((String)entry.getKey()))permMapSupport.put(entry.getKey(), entry.getValue());
                            }
                        }
                        else
                        {
                            protMap.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
                else
                {
                    // Unrestricted mode: every non-protocol right is listed with no feature-flag
                    // gating, and folder rights go only to FOLDER_PERMISSIONS instead of
                    // PERMISSIONS. A right can still appear in several group maps if more than one
                    // User.is test matches it.
                    if(!User.isProtocol((String)entry.getKey()))
                    {
                        if(!User.isFolder((String)entry.getKey())) permMap.put(entry.getKey(), entry.getValue());
                        if(User.isDashboard((String)entry.getKey()))permMapDashboard.put(entry.getKey(), entry.getValue());
                        if(User.isOperation((String)entry.getKey()))permMapOperations.put(entry.getKey(), entry.getValue());
                        if(User.isAdministration((String)entry.getKey()))permMapAdministration.put(entry.getKey(), entry.getValue());
                        if(User.isSupport((String)entry.getKey()))permMapSupport.put(entry.getKey(), entry.getValue());
                        if(User.isFolder((String)entry.getKey()))permMapFolder.put(entry.getKey(), entry.getValue());
                    }
                    else
                    {
                        protMap.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            // The key strings are what callers read, so renaming any of them changes what the
            // screen receives.
            returnedMap.put("PERMISSIONS", permMap);
            returnedMap.put("PROTOCOLS", protMap);
            returnedMap.put("FOLDER_PERMISSIONS", permMapFolder);
            returnedMap.put("DASHBOARD_GROUP", permMapDashboard);
            returnedMap.put("OPERATIONS_GROUP", permMapOperations);
            returnedMap.put("ADMINISTRATION_GROUP", permMapAdministration);
            returnedMap.put("SUPPORT_GROUP", permMapSupport);
            return returnedMap;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1)
                throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_DB_CONN",locale));
            else
                throw new CommandExecutionException(LocalizedText.getLocalizedString("",locale) + e.getMessage(), e);
        }
    }

    /**
     * Deletes a user only when User.isDeletable, given the acting user and ALL, allows it.
     * Otherwise the ERR_MUST_DEL_ACC_BEFORE_DEL_USR validation error is raised and nothing is
     * deleted. Other failures are wrapped with the user's name in the message.
     */
    @Override
    public void deleteUserPermanent(User _user, User _currUser, Locale locale) throws CommandExecutionException, UserInputValidationException
    {
        AdminPersister ap = AdminPersister.getInstance();
        try
        {
            boolean isClean = _user.isDeletable(_currUser, "ALL");
            if (!isClean) throw new UserInputValidationException(LocalizedText.getLocalizedString("ERR_MUST_DEL_ACC_BEFORE_DEL_USR",locale));
            ap.deleteUser(_user);
        }
        catch (UserInputValidationException e)
        {
            throw new UserInputValidationException(e.getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_USER_DEL_",locale) + _user.getUserName() + e.getMessage(), e);
        }
    }

    /**
     * Updates a user that has an id and creates one that has none. First it checks that the email
     * (and, for new users, the user name) does not clash with another user. It then seeds default
     * trading partner info when asked and creates the user's FTP directories across the cluster.
     * For a new user, the returned object is the one createUser returns.
     */
    @Override
    public User storeUser(User _user, Locale locale) throws CommandExecutionException, UserInputValidationException
    {
        AdminPersister ap = AdminPersister.getInstance();
        TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
        // create stays true unless the default account already has a trading partner whose name
        // equals the default account name, ignoring case. It gates the seeding of default trading
        // partner info below. Example: default account Acme with partners ACME and Foo gives
        // create false.
        boolean create = true;
        ArrayList existingTPList = tp.getTradingPartnerNamesForAccountName(_user.getDefaultAccount());
        String tPrtnr;
        if (existingTPList != null)
        {
            for (int i = 0; i < existingTPList.size(); i++)
            {
                tPrtnr = (String) existingTPList.get(i);
                if (tPrtnr != null && tPrtnr.equalsIgnoreCase(_user.getDefaultAccount()))
                {
                    create = false;
                }
            }
        }
        // The createNewTP flag is read before persistence and put back at the end, because the
        // create branch replaces _user with the object createUser returns.
        boolean isCreateNewTP = _user.isCreateNewTP();
        if (_user.getId() != null && _user.getId().length() != 0)
        {
            try
            {
                User userEmailCheck = null;
                // A failing email lookup counts as no clash. Only another user id holding the same
                // email is an error, so a user who keeps their own email passes.
                try
                {
                    if(_user.getEmail() != null && !_user.getEmail().isEmpty())
                      userEmailCheck = ap.getUserWithoutPassword(_user.getEmail());
                }
                catch(Exception e)
                {

                }
                if(_user.getEmail() != null && !_user.getEmail().isEmpty() && userEmailCheck != null && !userEmailCheck.getId().equals(_user.getId()))
                {
                    // The message gets the email first and then the name of the user who already
                    // holds it.
                    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_USR_EMAIL_EXISTS",locale));
                    dt.setNextPlaceHolder(_user.getEmail());
                    dt.setNextPlaceHolder(userEmailCheck.getUserName());
                    throw new UserInputValidationException(dt.getText());
                }

                ap.modifyUser(_user);
                // In the update branch, default trading partner info is seeded only for the
                // default account id.
                if(create && isCreateNewTP)tp.setDefaultTradingPartnerInfo(_user.getDefaultAccountId(), _user.getUserName(), _user.getId());
            }
            catch (UserInputValidationException e)
            {
                throw new UserInputValidationException(e.getMessage());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_USER_MODIFY_") + e.getMessage(), e);
            }
        }
        else
        {
            try
            {
                User userCheck;
                boolean usedEmailCheck = false;
                userCheck = null;
                // The user name is checked first, and the email is looked up only when the name is
                // free. usedEmailCheck records which lookup found the clash, so the matching
                // message and placeholders are chosen. Lookup failures count as no clash.
                try
                {
                    userCheck = ap.getUserWithoutPassword(_user.getUserName());
                    if(userCheck == null && !_user.getEmail().isEmpty())
                    {
                        usedEmailCheck=true;
                        userCheck = ap.getUserWithoutPassword(_user.getEmail());
                    }
                }
                catch(Exception e)
                {

                }
                if(userCheck != null)
                {
                    // A name clash message gets only the requested name. An email clash message
                    // gets the email and the name of the user who already has it.
                    DynamicText dt =  new DynamicText(usedEmailCheck?LocalizedText.getLocalizedString("ERR_USR_EMAIL_EXISTS",locale):LocalizedText.getLocalizedString("ERR_USR_NM_EXISTS",locale));
                    if(usedEmailCheck)
                    {
                        dt.setNextPlaceHolder(_user.getEmail());
                        dt.setNextPlaceHolder(userCheck.getUserName());
                    }
                    else
                    {
                        dt.setNextPlaceHolder(_user.getUserName());
                    }
                    throw new UserInputValidationException(dt.getText());
                }
                _user = ap.createUser(_user);
                // For a new user, default trading partner info is seeded for every account
                // attached to the user, not only the default one, and only after createUser has
                // given the user an id.
                if(create && isCreateNewTP && _user.getAccounts() != null && _user.getAccounts().size() > 0)
                {
                    String accountId;
                    for(int i = 0; i < _user.getAccounts().size(); i++)
                    {
                        accountId = _user.getAccounts().get(i).getAccountId();
                        tp.setDefaultTradingPartnerInfo(accountId, _user.getUserName(), _user.getId());
                    }
                }
            }
            catch (UserInputValidationException e)
            {
                throw new UserInputValidationException(e.getMessage());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_USER_CREATE_", locale) + e.getMessage(), e);
            }
        }
        _user.setCreateNewTP(isCreateNewTP);
        // FTP directories are created only when a default account is set. Failures there are
        // logged and do not fail the store.
        if (_user.getDefaultAccount()!=null) createFTPDirAcrossCluster(_user);
        return _user;
    }

    /**
     * Creates each of the user's extra FTP/Cloud sub directories beneath fullUserRoot and refuses
     * any that would resolve outside it. Nothing is created when getFtpDirs is null. Any exception
     * is only logged at debug level, and it ends the loop, so later entries are not attempted.
     */
    private void createFTPSubDirs(User _user, String fullUserRoot)
    {
        try
        {
            if (_user.getFtpDirs() != null)
            {
                Log.debug(this.getClass()," createFTPSubDirs() FTP/Cloud sub dirs will be created under+ " + fullUserRoot );

                // Both paths are made absolute and normalized before comparing, so .. segments are
                // resolved. Example: root /ftp/u1 with entry ../u2 normalizes to /ftp/u2, which
                // does not start with /ftp/u1, and is skipped with a warning. Path.startsWith
                // compares whole name elements, so /ftp/u10 is not inside /ftp/u1 either.
                Path basePath = Paths.get(fullUserRoot).toAbsolutePath().normalize();
                for (String ftpDir: _user.getFtpDirs())
                {
                    Path subDir = Paths.get(fullUserRoot, ftpDir).toAbsolutePath().normalize();
                    if (!subDir.startsWith(basePath))
                    {
                        Log.warn(this.getClass()," createFTPSubDirs() FTP/Cloud sub dir " + ftpDir + " is outside of " + fullUserRoot + ", not created.");
                        continue;
                    }
                    // Files.createDirectories also creates missing parents and does not fail when
                    // the directory already exists. Example: entry in/new under /ftp/u1 creates
                    // /ftp/u1/in and /ftp/u1/in/new.
                    Files.createDirectories(subDir);
                }
            }
        }
        catch(Exception e)
        {
            Log.debug(this.getClass()," createFTPSubDirs() error creating ftp sub dirs." ,e );
        }
    }

    /**
     * Creates the user's FTP/Cloud root under the controller's ftpUserRoot and then its sub
     * directories. It returns the root path from Files.createDirectories, or null when no root was
     * created or creation failed. The start directory from getFtpStartDirectoryWithGroupSetting
     * must be non-empty, and CloudFilePersister.getUserRoot must give a non-empty root; otherwise
     * only a warning is logged.
     */
    private Path createFTPDir(User _user)
    {
        String userRoot;
        String ftpPathValue;
        Path res = null; 

        ftpPathValue = _user.getFtpStartDirectoryWithGroupSetting();
        if (!Strings.isNullOrEmpty(ftpPathValue))
        {
            try
            {
                userRoot = CloudFilePersister.getUserRoot(_user.getUserName());
                if (!Strings.isNullOrEmpty(userRoot))
                {   
                    // A start directory that is only a slash, after trimming and turning
                    // backslashes into slashes, skips creating the root. Sub directories then go
                    // under the user root plus the default account name. Example: a start
                    // directory of one backslash becomes / and takes the else branch.
                    if (!ftpPathValue.trim().replace("\\","/").equals("/"))
                    {
                        // When the user root equals the text null followed by the start directory,
                        // with a leading slash ensured, no root is created but sub directories are
                        // still attempted. Example: start directory in is compared as null/in,
                        // ignoring case.
                        if (userRoot.equalsIgnoreCase("null" + (ftpPathValue.startsWith("/")?ftpPathValue:"/"+ftpPathValue)))
                            res = null;
                        else
                        {
                            // Creation errors, including an existing file that is not a directory,
                            // are ignored and leave res null. The sub directory pass after it
                            // still runs under the same root.
                            try
                            {
                                res = Files.createDirectories(Paths.get(BridgeGateController.getInstance().ftpUserRoot, userRoot));
                            }
                            catch(FileAlreadyExistsException e)
                            {
                            }
                            catch (IOException e)
                            {
                            }
                        }
                        createFTPSubDirs(_user, (Paths.get(BridgeGateController.getInstance().ftpUserRoot, userRoot)).toFile().getAbsolutePath());
                    }
                    else
                    {
                        Log.debug(this.getClass()," createFTPDir() FTP/Cloud StartDirectoryWithGroupSetting = \"/\", not creating FTP/Cloud start dir.");
                        createFTPSubDirs(_user, (Paths.get(BridgeGateController.getInstance().ftpUserRoot, userRoot)).toFile().getAbsolutePath()+"/"+_user.getDefaultAccount());
                    }
                }
                else
                {
                    Log.warn(this.getClass()," createFTPDir() FTP/Cloud UserRoot is null or empty, no FTP/Cloud dirs will be created.");
                }
            }
            catch(Exception e)
            {
                Log.debug(this.getClass()," createFTPDir() error creating ftpDir." ,e );
            }
        }
        else
        {
            Log.warn(this.getClass()," createFTPDir() FTP/Cloud StartDirectoryWithGroupSetting is null or empty, no FTP/Cloud dirs will be created.");
        }
        return res;
    }

    /**
     * Asks SystemManager's system to create the user's FTP directory. Exceptions are logged at
     * debug level, and null is returned in that case.
     */
    private Path createFTPDirAcrossCluster(User _user)
    {
        Path p = null;
        try
        {
            p = SystemManager.getSystem().createFTPDir(_user);
        }
        catch(Exception e)
        {
            Log.debug(this.getClass()," createFTPDirAcrossCluster() error creating ftpDir." ,e );
        }
        return p;
    }

    /**
     * Turns the permission names chosen on the user form into the user's permission name list and
     * permission id list. The main names come first, followed in order by trading partner, server,
     * workflow, certificate and BAM names. Each name is looked up with getPermissionIdByName, and
     * its id is kept once if non-empty.
     */
    @SuppressWarnings("unchecked")
    @Override
    public User ExtractUserPermissions(User _user)
    {
        AdminPersister ap = AdminPersister.getInstance();
        ArrayList permissionsList = new ArrayList();
        ArrayList permissionsIdList = new ArrayList();
        String permissionName = "";
        String permissionId = "";
        String[] permissions = _user.getUsrPermissions();
        boolean hasTptemp = false;
        boolean hasMwtemp = false;
        boolean hasBAMtemp = false;
        boolean hasCerttemp = false;
        boolean hasServertemp = false;
        // The five marker names tptemp, mwtemp, bamtemp, certtemp and servertemp only set a flag
        // here. Like every other name, they are also added to the name list and looked up.
        for (int i = 0; i < (permissions).length; i++)
        {
            permissionName = permissions[i];
            if(permissionName.equals("tptemp"))
            {
                hasTptemp = true;
            }
            else
            {
                if( permissionName.equals("mwtemp"))
                {
                    hasMwtemp = true;
                }
                else
                {
                    if( permissionName.equals("bamtemp"))
                    {
                        hasBAMtemp = true;
                    }
                    else
                    {
                        if( permissionName.equals("certtemp"))
                        {
                            hasCerttemp = true;
                        }
                        else
                        {
                            if( permissionName.equals("servertemp"))
                            {
                                hasServertemp = true;
                            }
                        }
                    }
                }
            }
            permissionsList.add(permissionName);
            // A failed id lookup is printed and skipped, but the name stays in permissionsList.
            // Unlike permissionsIdList, that list can hold duplicates.
            try
            {
                permissionId = ap.getPermissionIdByName(permissionName);
                if (permissionId.length() > 0 && !permissionsIdList.contains(permissionId))
                {
                    permissionsIdList.add(permissionId);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        String[] tpPermissions = _user.getUsrTPPermissions();
        // When the tptemp marker was chosen but no trading partner rights were sent,
        // TRADING_PARTNER_RIGHTS alone is used. Example: main names [tptemp] with a null trading
        // partner array put tptemp and TRADING_PARTNER_RIGHTS in the name list.
        if(hasTptemp && tpPermissions == null)
        {
            String[] permission = new String[1];
            permission[0] = "TRADING_PARTNER_RIGHTS";
            tpPermissions = permission;
        }
        if (tpPermissions != null)
        {
            for (int i = 0; i < tpPermissions.length; i++)
            {
                permissionName = tpPermissions[i];
                permissionsList.add(permissionName);
                try
                {
                    permissionId = ap.getPermissionIdByName(permissionName);
                    if (permissionId.length() > 0 && !permissionsIdList.contains(permissionId))
                    {
                        permissionsIdList.add(permissionId);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        String[] serverPermissions = _user.getUsrServerPermissions();
        // Same fallback for servertemp, which defaults to SERVER_CONFIG_RIGHTS when no server
        // rights were sent.
        if(hasServertemp && serverPermissions == null)
        {
            String[] permission = new String[1];
            permission[0] = "SERVER_CONFIG_RIGHTS";
            serverPermissions = permission;
        }
        if (serverPermissions != null)
        {
            for (int i = 0; i < (serverPermissions).length; i++)
            {
                permissionName = serverPermissions[i];
                permissionsList.add(permissionName);
                try
                {
                    permissionId = ap.getPermissionIdByName(permissionName);
                    if (permissionId.length() > 0 && !permissionsIdList.contains(permissionId))
                    {
                        permissionsIdList.add(permissionId);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        String[] mwPermissions = _user.getUsrMWPermissions();
        // Same fallback for mwtemp, which defaults to MANAGE_WORKFLOW_RIGHTS.
        if(hasMwtemp && mwPermissions == null)
        {
            String[] permission = new String[1];
            permission[0] = "MANAGE_WORKFLOW_RIGHTS";
            mwPermissions = permission;
        }
        if (mwPermissions != null)
        {
            for (int i = 0; i < (mwPermissions).length; i++)
            {
                permissionName = mwPermissions[i];
                permissionsList.add(permissionName);
                try
                {
                    permissionId = ap.getPermissionIdByName(permissionName);
                    if (permissionId.length() > 0 && !permissionsIdList.contains(permissionId))
                    {
                        permissionsIdList.add(permissionId);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        String[] certPermissions = _user.getUsrCertPermissions();
        // Same fallback for certtemp, which defaults to CERT_MGR_RIGHTS.
        if(hasCerttemp && certPermissions == null)
        {
            String[] permission = new String[1];
            permission[0] = "CERT_MGR_RIGHTS";
            certPermissions = permission;
        }
        if (certPermissions != null)
        {
            for (int i = 0; i < (certPermissions).length; i++)
            {
                permissionName = certPermissions[i];
                permissionsList.add(permissionName);
                try
                {
                    permissionId = ap.getPermissionIdByName(permissionName);
                    if (permissionId.length() > 0 && !permissionsIdList.contains(permissionId))
                    {
                        permissionsIdList.add(permissionId);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        String[] bamPermissions = _user.getUsrBAMPermissions();
        // Same fallback for bamtemp, which defaults to BAM_RIGHTS.
        if(hasBAMtemp && bamPermissions == null)
        {
            String[] permission = new String[1];
            permission[0] = "BAM_RIGHTS";
            bamPermissions = permission;
        }
        if (bamPermissions != null)
        {
            for (int i = 0; i < (bamPermissions).length; i++)
            {
                permissionName = bamPermissions[i];
                permissionsList.add(permissionName);
                try
                {
                    permissionId = ap.getPermissionIdByName(permissionName);
                    if (permissionId.length() > 0 && !permissionsIdList.contains(permissionId))
                    {
                        permissionsIdList.add(permissionId);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Both lists replace whatever the user held before, and the same User object is returned.
        _user.setPermissionIds(permissionsIdList);
        _user.setUserPermissions(permissionsList);
        return _user;
    }

    /**
     * Loads each account id in accountsForUser and stores the resulting list on the user. The
     * first entry whose lookup succeeds sets the default account id, which defAcc replaces when
     * non-empty. The default account name is then read for that id. Example: ids 7 and 9 with
     * defAcc 9 give default id 9 and the name of account 9. Lookup errors are printed, not thrown.
     */
    @Override
    public User setAccountsForUser(User _user, String[] accountsForUser, String defAcc, Locale locale)
    {
        AdminPersister ap = AdminPersister.getInstance();
        ArrayList accountsForUserList = new ArrayList();
        String accountId = "";
        Account account = null;
        boolean firstAcc = true;
        for (int i = 0; i < accountsForUser.length; i++)
        {
            accountId = accountsForUser[i];
            try
            {
                account = ap.getAccount(accountId);
                // firstAcc is cleared only after getAccountId succeeds, so if the first lookup
                // throws or returns null, the next entry is tried as default.
                if (firstAcc)
                {
                    _user.setSinDefaultAccountId(account.getAccountId());
                    firstAcc = false;
                    if(defAcc != null && defAcc.length() > 0)
                    {
                        _user.setSinDefaultAccountId(defAcc);
                    }
                    _user.setDefaultAccount(ap.getAccount(_user.getSinDefaultAccountId()).getAccountName());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            accountsForUserList.add(account);
        }
        _user.setAccounts(accountsForUserList);
        return _user;
    }

    /**
     * Creates an account together with its admin user. It rejects an account name that already
     * exists, then resolves the admin by reloading an existing user by id or building a new one
     * from the form permissions. It then stores the user, inserts the address, creates the account
     * and its user link, and seeds default trading partner info when requested.
     */
    @Override
    public Account createAccount(Account _account, final boolean isExistUser, boolean isDefault, final Locale locale) throws CommandExecutionException, UserInputValidationException
    {
        try
        {
            AdminPersister ap = AdminPersister.getInstance();
            BridgegatePersister bg = BridgegatePersister.getInstance();
            boolean doesAccountExist = bg.doesAccountExist(_account.getAccountName());
            if (doesAccountExist)
            {
                DynamicText dt =  new DynamicText(LocalizedText.getLocalizedString("ERR_ACC_NM_EXISTS",locale));
                dt.setNextPlaceHolder(_account.getAccountName());
                throw new UserInputValidationException(dt.getText());
            }
            User _user = _account.getAccountAdminUser();
            // createNewTP is captured from the form user because _user is replaced below, and the
            // flag is put back before each storeUser.
            boolean isCreateNewTP = _user.isCreateNewTP();
            if (_user.getId() != null && _user.getId().length() > 0)
            {
                _user = getSingleUsr(_user.getId(),locale);
            }
            else
            {
                _user = ExtractUserPermissions(_account.getAccountAdminUser());
                // A newly created admin always gets this account as default, whatever isDefault
                // was passed.
                isDefault = true;
            }
            _user.setCreateNewTP(isCreateNewTP);
            // The first store gives the user an id, which the account needs as its admin user id
            // before ap.createAccount runs.
            _user = storeUser(_user, locale);
            Address _address = ap.insertAddress(_account.getAddress());
            _account.setAccountAdminUserId(_user.getId());
            _account.setAccountAddressId(_address.getId());
            _account = ap.createAccount(_account);
            // The account id exists only after ap.createAccount, so making it the default needs a
            // second storeUser. That second store goes through the update path because the user
            // now has an id.
            if (isDefault)
            {
                _user.setSinDefaultAccountId(_account.getAccountId());
                _user.setCreateNewTP(isCreateNewTP);
                _user = storeUser(_user, locale);
            }
            // The account-user link is created only after both the account and its admin are
            // stored.
            ap.createAccountUserLink(_account);
            TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
            _account.setAccountAdminUser(_user);
            if (_user.isCreateNewTP())
                tp.setDefaultTradingPartnerInfoForNewAccount(_account);
        }
        catch (UserInputValidationException e)
        {
            throw new UserInputValidationException(e.getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_SAVE_TO_DB", locale) + e.getMessage(), e);
        }
        return _account;
    }

    /**
     * Updates an existing account and can switch its admin user. With usrAccountFlag set, the
     * admin is an existing user looked up by id; otherwise a new admin user is created from the
     * form. The account must already exist by name, or ERR_ACC_NM_NO_EXIST is raised.
     */
    @Override
    public void modifyAccount(Account _account, Locale locale) throws CommandExecutionException, UserInputValidationException
    {
        try
        {
            boolean isExistingUser = _account != null ? _account.getUsrAccountFlag() : false;
            boolean isDefault = _account != null ? _account.getDefAccountFlag() : false;
            // The flags are read first because the admin user object is replaced later in both
            // branches.
            boolean isCreateNewTP = _account != null && _account.getAccountAdminUser() != null ? _account.getAccountAdminUser().isCreateNewTP() : false;

            User prevAccountAdminUser = null;

            AdminPersister ap = AdminPersister.getInstance();
            BridgegatePersister bg = BridgegatePersister.getInstance();

            // Clearing the id when the admin is not an existing user makes storeUser below take
            // its create path.
            if (!isExistingUser)
                _account.getAccountAdminUser().setId(null);
            User _user = _account.getAccountAdminUser();

            boolean doesAccountExist = bg.doesAccountExist(_account.getAccountName());
            if (!doesAccountExist)
            {
                DynamicText dt =  new DynamicText(LocalizedText.getLocalizedString("ERR_ACC_NM_NO_EXIST",locale));
                dt.setNextPlaceHolder(_account.getAccountName());
                throw new UserInputValidationException(dt.getText());
            }
            
            // When the chosen admin id differs from the stored admin id, the previous admin is
            // loaded so this account can be removed from that admin's administered accounts.
            // Lookup failures are only logged and leave prevAccountAdminUser null.
            try
            {
                String accountId = ap.getAccountIdForAccountName(_account.getAccountName());
                Account existingAccount = ap.getAccount(accountId);
                if (_user.getId() != null && !_user.getId().equals(existingAccount.getAccountAdminUserId()))
                    prevAccountAdminUser = ap.getUser(existingAccount.getAccountAdminUserId());
            }
            catch (Exception ex)
            {
                Log.debug(this.getClass(), " modifyAccount() error getting existing AccountAdmin", ex);
            }
            
            // Existing-admin path: the account and its address are updated with the looked-up user
            // as admin. No new account-user link or trading partner info is created here.
            if (isExistingUser && _user.getId() != null && _user.getId().length() > 0)
            {
                _account.setAccountAdminUser(ap.getUser(_user.getId()));
                _account.setAccountAdminUserId(_user.getId());
                _account.getAccountAdminUser().setCreateNewTP(isCreateNewTP);
                ap.modifyAccount(_account);
                ap.modifyAddress(_account.getAddress());
                if (prevAccountAdminUser != null)
                {
                    prevAccountAdminUser.setCreateNewTP(isCreateNewTP);
                    try
                    {
                        // The previous admin loses this account id from accountsToAdmin, and
                        // hasAccountToAdmin is recomputed. That user is stored only if the id was
                        // present, and errors here are logged without failing the modification.
                        ArrayList accountsToAdmin = prevAccountAdminUser.getAccountsToAdmin();
                        if (accountsToAdmin != null && accountsToAdmin.size() > 0 && accountsToAdmin.contains(_account.getAccountId()))
                        {
                            accountsToAdmin.remove(_account.getAccountId());
                            prevAccountAdminUser.setAccountsToAdmin(accountsToAdmin);
                            prevAccountAdminUser.setHasAccountToAdmin(accountsToAdmin != null && accountsToAdmin.size() > 0);
                            ap.modifyUser(prevAccountAdminUser);
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.debug(this.getClass(), " modifyAccount() error modifying previous AccountAdminUser", ex);
                    }
                }
            }
            else
            {
                // New-admin path, following createAccount: store the new user, update the account
                // and address, make this account the user's default with a second store, then link
                // and seed trading partner info.
                _user = ExtractUserPermissions(_account.getAccountAdminUser());
                isDefault = true;
                _user.setCreateNewTP(isCreateNewTP);
                _user = storeUser(_user, locale);
                _account.setAccountAdminUserId(_user.getId());
                ap.modifyAccount(_account);
                ap.modifyAddress(_account.getAddress());
                if (isDefault)
                {
                    _user.setSinDefaultAccountId(_account.getAccountId());
                    _user.setCreateNewTP(isCreateNewTP);
                    _user = storeUser(_user, locale);
                }
                ap.createAccountUserLink(_account);
                TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
                _account.setAccountAdminUser(_user);
                if (_user.isCreateNewTP())
                    tp.setDefaultTradingPartnerInfoForNewAccount(_account);
            }
        }
        catch (UserInputValidationException e)
        {
            throw new UserInputValidationException(e.getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
        }
    }

    /**
     * Loads an account by id and attaches the address found through its getAccountAddressId.
     */
    @Override
    public Account getActiveAccount(String accountId, Locale locale) throws CommandExecutionException
    {
        try
        {
            AdminPersister ap = AdminPersister.getInstance();
            Account _account = ap.getAccount(accountId);
            Address _address = ap.getAddress(_account.getAccountAddressId());
            _account.setAddress(_address);
            return _account;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1)
                throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_DB_CONN",locale));
            else
                throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_GET_BY_ID_OR_SET_ADDR", locale) + e.getMessage(), e);
        }
    }

    /**
     * Logs an event with no request and no extra variables, so client address placeholders read
     * UNKNOWN/UNKNOWN.
     */
    @Override
    public void logUserEvent(Account _account, String accOption, User _user, String eventType, Locale locale) throws CommandExecutionException
    {
        logUserEvent(_account, accOption, _user, eventType, null, locale);
    }

    /**
     * Adds the request for the client address, with no extra variables.
     */
    @Override
    public void logUserEvent(Account _account, String accOption, User _user, String eventType, HttpServletRequest request, Locale locale) throws CommandExecutionException
    {
        logUserEvent(_account, accOption, _user, eventType, request, locale, null);
    }


    /**
     * Records one user event with the account id (or null) and the user id, or -999 when the user
     * or its id is missing. For each recognised eventType, matched ignoring case, it also sets a
     * stored type code and a localized description whose placeholders are filled in order. An
     * unrecognised type is still logged with only the ids. Any failure, including a null
     * eventType, is logged at debug level and not thrown.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void logUserEvent(Account _account, String accOption, User _user, String eventType, HttpServletRequest request, Locale locale, ArrayList variables) throws CommandExecutionException
    {
        try
        {
            UserEvent userEvent = new UserEvent();
            userEvent.setAccountId(_account != null ? _account.getAccountId() : null);
            userEvent.setUserId((_user != null && _user.getId() != null) ? _user.getId() : "-999");
            if (eventType.equalsIgnoreCase("login_history"))
            {
                userEvent.setType("LOGIN_HISTORY_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_LOGGED_IN_UNDER_ACC",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                // The client is described as remote address and remote host joined by a slash, or
                // UNKNOWN/UNKNOWN without a request. The same pattern repeats in the other event
                // types.
                dt.setNextPlaceHolder((request != null) ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
                dt.setNextPlaceHolder((_account != null) ? _account.getAccountName() : "UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            if (eventType.equalsIgnoreCase("LOGOUT_HISTORY"))
            {
                userEvent.setType("LOGOUT_HISTORY_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_LOGGED_OUT_UNDER_ACC",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((request != null) ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
                dt.setNextPlaceHolder((_account != null) ? _account.getAccountName() : "UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            if (eventType.equalsIgnoreCase("USR_RESET_PASSWORD"))
            {
                userEvent.setType("USR_RESET_PASSWORD_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_RESET_PWD",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((request != null) ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            if (eventType.equalsIgnoreCase("BACKUP_NOW_HISTORY"))
            {
                userEvent.setType("BACKUP_NOW_HISTORY_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("FRG_BACKUP_NOW",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((request != null) ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            // USR_PERM_UPDATE needs a non-empty variables list. Element 0 lists the added change
            // and element 1 the removed one, each as [userType, userName, permissions]. A part
            // with fewer than two entries adds no line, and each produced line ends with a
            // newline. Example: variables [[Group, user1, READ]] give one added line and no
            // removed line.
            if (eventType.equalsIgnoreCase("USR_PERM_UPDATE") && variables != null && variables.size()>0)
            {
                userEvent.setType("USR_PERM_UPDATE_");
                StringBuilder sb = new StringBuilder();
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_PERM_ADDED_DESCRIPTION_",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((request != null) ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
                if(variables != null && variables.size() > 0)
                {   String userType;
                List<String> addedVar = (List<String>)variables.get(0);
                if(addedVar != null && addedVar.size() > 1)
                {
                    userType = "";
                    if(addedVar != null && addedVar.size() > 0)userType = addedVar.get(0);
                    dt.setNextPlaceHolder(userType);
                    String userName = "";
                    if(addedVar != null && addedVar.size() > 1)userName = addedVar.get(1);
                    dt.setNextPlaceHolder(userName);
                    String permissions = "";
                    if(addedVar != null && addedVar.size() > 2)permissions = addedVar.get(2);
                    dt.setNextPlaceHolder(permissions);
                    sb.append(dt.getText()).append("\n");
                }}

                // The removed message starts from its own DynamicText, so its placeholders are
                // filled from the start again.
                dt = new DynamicText(LocalizedText.getLocalizedString("USR_PERM_REMOVED_DESCRIPTION_",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((request != null) ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
                if(variables != null && variables.size() > 1)
                { String userType;
                List<String> removedVar = (List<String>)variables.get(1);
                if(removedVar != null && removedVar.size()>1)
                {
                    userType = "";
                    if(removedVar != null && removedVar.size() > 0) userType = removedVar.get(0);
                    dt.setNextPlaceHolder(userType);
                    String userName = "";
                    if(removedVar != null && removedVar.size() > 1)userName = removedVar.get(1);
                    dt.setNextPlaceHolder(userName);
                    String permissions = "";
                    if(removedVar != null && removedVar.size() > 2)permissions = removedVar.get(2);
                    dt.setNextPlaceHolder(permissions);
                    sb.append(dt.getText()).append("\n");
                }}
                userEvent.setDescription(sb.toString());
            }
            if (eventType.equalsIgnoreCase("LOGIN_FAILURE_HISTORY"))
            {
                userEvent.setType("LOGIN_FAILURE_HISTORY_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_FAILED_LOGIN_UNDER_ACC_FM_PORTAL",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((request != null) ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
                dt.setNextPlaceHolder((_account != null) ? _account.getAccountName() : "UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            if (eventType.equalsIgnoreCase("TRADING_PARTNER_ADDED_HISTORY"))
            {
                // Trading partner events take the partner name from variables element 0, or an
                // empty string, as the third placeholder, before the account name.
                userEvent.setType("TRADING_PARTNED_ADDED_HISTORY_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_ADDED_TRADING_PARTNER_UNDER_ACC",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((request != null) ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
                String tradingPartnerName = "";
                if(variables != null && variables.size() > 0){
                    tradingPartnerName = (String)variables.get(0);
                }
                dt.setNextPlaceHolder(tradingPartnerName);
                dt.setNextPlaceHolder((_account != null) ? _account.getAccountName() : "UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            if (eventType.equalsIgnoreCase("TRADING_PARTNER_DELETED_HISTORY"))
            {
                userEvent.setType("TRADING_PARTNED_DELETED_HISTORY_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_TRADING_PARTNER_UNDER_ACC",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((request != null) ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
                String tradingPartnerName = "";
                if(variables != null && variables.size() > 0){
                    tradingPartnerName = (String)variables.get(0);
                }
                dt.setNextPlaceHolder(tradingPartnerName);
                dt.setNextPlaceHolder((_account != null) ? _account.getAccountName() : "UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            if (eventType.equalsIgnoreCase("TRADING_PARTNER_MODIFIED_HISTORY"))
            {
                userEvent.setType("TRADING_PARTNED_MODIFIED_HISTORY_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_UNDER_ACC",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((request != null) ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
                String tradingPartnerName = "";
                if(variables != null && variables.size() > 0){
                    tradingPartnerName = (String)variables.get(0);
                }
                dt.setNextPlaceHolder(tradingPartnerName);
                dt.setNextPlaceHolder((_account != null) ? _account.getAccountName() : "UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            if (eventType.equalsIgnoreCase("TRADING_PARTNER_KEY_DELETED_HISTORY"))
            {
                // Key events fill the same four placeholders, with the key name from variables
                // element 0 in third place.
                userEvent.setType("TRADING_PARTNED_KEY_DELETED_HISTORY_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_TRADING_PARTNER_KEY_UNDER_ACC",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((request != null) ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
                String tradingPartnerKeyName = "";
                if(variables != null && variables.size() > 0){
                    tradingPartnerKeyName = (String)variables.get(0);
                }
                dt.setNextPlaceHolder(tradingPartnerKeyName);
                dt.setNextPlaceHolder((_account != null) ? _account.getAccountName() : "UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            if (eventType.equalsIgnoreCase("TRADING_PARTNER_KEY_MODIFIED_HISTORY"))
            {
                userEvent.setType("TRADING_PARTNED_KEY_MODIFIED_HISTORY_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((request != null) ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
                String tradingPartnerKeyName = "";
                if(variables != null && variables.size() > 0){
                    tradingPartnerKeyName = (String)variables.get(0);
                }
                dt.setNextPlaceHolder(tradingPartnerKeyName);
                dt.setNextPlaceHolder((_account != null) ? _account.getAccountName() : "UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            // The four account history events share the type ACCOUNT_HISTORY_ and differ only in
            // message. They carry the user and account names but no client address.
            if (eventType.equalsIgnoreCase("account_history"))
            {
                userEvent.setType("ACCOUNT_HISTORY_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_ACC_CREATED_BY",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((_account != null) ? _account.getAccountName() : "UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            if (eventType.equalsIgnoreCase("account_history-modified"))
            {
                userEvent.setType("ACCOUNT_HISTORY_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_ACC_MODIFIED_BY",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((_account != null) ? _account.getAccountName() : "UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            if (eventType.equalsIgnoreCase("account_history-deleted"))
            {
                userEvent.setType("ACCOUNT_HISTORY_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_ACC_DEL_BY", locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((_account != null) ? _account.getAccountName() : "UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            if (eventType.equalsIgnoreCase("account_history-reinstated"))
            {
                userEvent.setType("ACCOUNT_HISTORY_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_ACC_REINST_BY",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((_account != null) ? _account.getAccountName() : "UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            // Account key events follow the trading partner pattern and take their third
            // placeholder from variables element 0.
            if (eventType.equalsIgnoreCase("ACCOUNT_KEY_ADDED"))
            {
                userEvent.setType("ACCOUNT_KEY_ADDED_HISTORY_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_ADDED_ACCOUNT_KEY_UNDER_ACC",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((request != null) ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
                String tradingPartnerName = "";
                if(variables != null && variables.size() > 0){
                    tradingPartnerName = (String)variables.get(0);
                }
                dt.setNextPlaceHolder(tradingPartnerName);
                dt.setNextPlaceHolder((_account != null) ? _account.getAccountName() : "UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            if (eventType.equalsIgnoreCase("ACCOUNT_KEY_DELETED"))
            {
                userEvent.setType("ACCOUNT_KEY_DELETED_HISTORY_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_ACCOUNT_KEY_UNDER_ACC",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((request != null) ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
                String tradingPartnerName = "";
                if(variables != null && variables.size() > 0){
                    tradingPartnerName = (String)variables.get(0);
                }
                dt.setNextPlaceHolder(tradingPartnerName);
                dt.setNextPlaceHolder((_account != null) ? _account.getAccountName() : "UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            if (eventType.equalsIgnoreCase("ACCOUNT_KEY_MODIFIED"))
            {
                userEvent.setType("ACCOUNT_KEY_MODIFIED_HISTORY_");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_ACCOUNT_KEY_UNDER_ACC",locale));
                dt.setNextPlaceHolder((_user != null) ? _user.getUserName() : "UNKNOWN");
                dt.setNextPlaceHolder((request != null) ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN");
                String tradingPartnerName = "";
                if(variables != null && variables.size() > 0){
                    tradingPartnerName = (String)variables.get(0);
                }
                dt.setNextPlaceHolder(tradingPartnerName);
                dt.setNextPlaceHolder((_account != null) ? _account.getAccountName() : "UNKNOWN");
                userEvent.setDescription(dt.getText());
            }
            // The event is written once after all checks, whichever type matched.
            UserEventPersister.logEvent(userEvent);
        }
        catch (Exception e)
        {
            Log.debug(this.getClass(), "error logging userEvent", e);
        }
    }

    /**
     * Records a password reset for the given user and sends that user a notification email. When
     * the session has no user, the reset user stands in for the session user in the log line. The
     * event and the email each run in their own try, so a failed event log does not stop the
     * email, and no exception leaves this method.
     */
    @Override
    public void handleResetPasswordEvent(SessionManager sessionMgr, String viaMethodCalled, User _user, HttpServletRequest request) throws CommandExecutionException
    {
        try
        { 
            User _sessionUser = (User)sessionMgr.getUser(request);
            if(_sessionUser==null)_sessionUser=_user;
            String accOption = (String)sessionMgr.getAccountOption(request);
            ArrayList<Account> _accounts = (ArrayList<Account>)sessionMgr.getAccountRefs(request);
            String _userName = _user.getUserName();

            Log.debug(this.getClass(), "handleResetPasswordEvent() handled event for " + viaMethodCalled + " Logged-in User:" + _sessionUser.getUserName() + "  attemptingreset password for User:" + _userName);

            // log reset password event
            try
            {
                Account account = new Account();
                // The event carries the session's account only when exactly one account reference
                // is in the session; otherwise an empty Account is used.
                if(_accounts != null && _accounts.size() == 1)
                {
                    account = _accounts.get(0);
                }
                else
                {
                    account = new Account();
                }   logUserEvent(account, accOption, _user, "USR_RESET_PASSWORD", request, LocaleContextHolder.getLocale());
  
                Log.info(this.getClass(), "handleResetPasswordEvent() handled event for " + viaMethodCalled + " Reset Password. User " + _user.getUserName() + " password successfully reset! ");
            }
            catch(Exception e)
            {
                Log.info(this.getClass(), "handleResetPasswordEvent() unable to write Reset Password userevent entry. error: " + e.getMessage());
            }

            // send notification email to user
            try
            {
                // The email is sent only when the user has a non-null address.
                if(_user.getEmail()!=null)sendPasswordChangeEmail(_user.getEmail());
                Log.info(this.getClass(), "handleResetPasswordEvent() handled event for " + viaMethodCalled + " Reset Password email successfully sent to:" + _user.getEmail());
            }
            catch(Exception e)
            {
                Log.info(this.getClass(), "handleResetPasswordEvent() unable to send Reset Password email. error: " + e.getMessage());
            }
        }
        catch(Exception e)
        {
            Log.info(this.getClass(), "handleResetPasswordEvent() error: " + e.getMessage());
        }
    }

    /**
     * Creates a trading partner named newTPName in the account, recorded with the acting user's
     * name. This requires ADMIN_RIGHTS, TRADING_PARTNER_RIGHTS, or Account Admin with rights over
     * this account id. Without them, false is returned and nothing is created.
     */
    @Override
    public boolean createAccountTP(User _user, Account _account, String newTPName, Locale locale) throws CommandExecutionException
    {
        boolean success = false;
        try
        {
            TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
            String accountname = _account.getAccountName();
            BridgegatePersister.getInstance();
            if (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("TRADING_PARTNER_RIGHTS") || (_user.hasRight("Account Admin") && _user.canAdminAccount(_account.getAccountId())))
            {
                success = tp.createNewTradingPartner(newTPName, accountname, _user.getUserName());
            }
            return success;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
        }
    }

    /**
     * Adds a key, with its searchable and unique settings, to every trading partner of the account
     * under the same rights rule as createAccountTP. Without rights it returns false.
     */
    @Override
    public boolean createNewKeyForAllTradingPartnersInAccount(User _user, Account _account, String newKey, String searchable, String unique, Locale locale) throws CommandExecutionException
    {
        boolean success = false;
        try
        {
            TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
            String accountname = _account.getAccountName();
            BridgegatePersister.getInstance();
            if (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("TRADING_PARTNER_RIGHTS") || (_user.hasRight("Account Admin") && _user.canAdminAccount(_account.getAccountId())))
            {
                success = tp.createNewKeyForAllTradingPartnersInAccount(newKey, accountname, searchable, unique);
            }
            return success;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
        }
    }

    /**
     * Sets the value of one key on one trading partner of the named account and returns the
     * persister's result. Failures become a CommandExecutionException with the ERR_ACC_MODIFY
     * prefix.
     */
    @Override
    public boolean updateValueForSpecificTradingPartnerKey(String fieldKey, String newTPKeyVal, String tradingPartnerId, String accountName, Locale locale) throws CommandExecutionException
    {
        boolean success = false;
        try
        {
            TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
            BridgegatePersister.getInstance();
            success = tp.updateValueForSpecificTradingPartnerKey(fieldKey, newTPKeyVal, tradingPartnerId, accountName);
            return success;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
        }
    }

    /**
     * Changes the searchable setting of one key across the named account's trading partners and
     * returns the persister's result.
     */
    @Override
    public boolean updateTradingPartnerKeySearchableForAccountName(String fieldKey, String newSearchable, String accountName, Locale locale) throws CommandExecutionException
    {
        boolean success = false;
        try
        {
            TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
            BridgegatePersister.getInstance();
            success = tp.updateSearchableForTradingPartnerKeyInAccount(fieldKey, newSearchable, accountName);
            return success;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
        }
    }

    /**
     * Changes the unique setting of one key across the named account's trading partners and
     * returns the persister's result.
     */
    @Override
    public boolean updateTradingPartnerKeyUniqueForAccountName(String fieldKey, String newUnique, String accountName, Locale locale) throws CommandExecutionException
    {
        boolean success = false;
        try
        {
            TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
            BridgegatePersister.getInstance();
            success = tp.updateUniqueForTradingPartnerKeyInAccount(fieldKey, newUnique, accountName);
            return success;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
        }
    }

    /**
     * Returns the persister's string result for whether keyValue may be used for a unique key in
     * the account for the given trading partner.
     */
    @Override
    public String checkIfUniqueFieldForAccountAllowed(String key, String accountName, String keyValue, String tradingPartner, Locale locale) throws CommandExecutionException
    {
        String retVal = null;
        try
        {
            TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
            retVal = tp.checkIfUniqueFieldForAccountAllowed(key, accountName, keyValue, tradingPartner);
            return retVal;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
        }
    }

    /**
     * Renames key fieldKey to newTPKey for every trading partner of the account. The persister
     * receives the new name before the old one.
     */
    @Override
    public boolean updateTradingPartnerKeyForAccountName(String fieldKey, String newTPKey, String accountName, Locale locale) throws CommandExecutionException
    {
        boolean success = false;
        try
        {
            TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
            BridgegatePersister.getInstance();
            success = tp.renameKeyForAllTradingPartnersInAccount(newTPKey, fieldKey, accountName);
            return success;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
        }
    }

    /**
     * Deletes the selected trading partner by account name under the same rights rule. Without
     * rights it returns silently.
     */
    @Override
    public void deleteAccountTP(User _user, Account _account, String selectedTP, Locale locale) throws CommandExecutionException
    {
        try
        {
            TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
            BridgegatePersister.getInstance();
            if (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("TRADING_PARTNER_RIGHTS") || (_user.hasRight("Account Admin") && _user.canAdminAccount(_account.getAccountId())))
            {
                tp.deleteTradingPartner(selectedTP, _account.getAccountName());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
        }
    }

    /**
     * Renames selectedTP to newTPName under the same rights rule and returns false without rights.
     */
    @Override
    public boolean renameAccountTP(User _user, Account _account, String selectedTP, String newTPName, Locale locale) throws CommandExecutionException
    {
        boolean success = false;
        try
        {
            TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
            String accountname = _account.getAccountName();
            BridgegatePersister.getInstance();
            if (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("TRADING_PARTNER_RIGHTS") || (_user.hasRight("Account Admin") && _user.canAdminAccount(_account.getAccountId())))
            {
                success = tp.renameTradingPartner(newTPName, selectedTP, accountname);
            }
            return success;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
        }
    }

    /**
     * Only obtains the two persister instances; a failure doing so is wrapped with the
     * ERR_ACC_MODIFY prefix.
     */
    @Override
    public void modifyAccountTP(User _user, Account _account, String selectedTP, Locale locale) throws CommandExecutionException
    {
        try
        {
            TradingPartnerPersister.getInstance();
            BridgegatePersister.getInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_ACC_MODIFY", locale) + e.getMessage(), e);
        }
    }

    /**
     * Writes every permission for the user through the persister and wraps failures with the
     * EXCEPTION_USER_MODIFY_ prefix.
     */
    @SuppressWarnings(
        {
            "unchecked", "rawtypes"
        })
    @Override
    public void insertPermissions(User user) throws CommandExecutionException
    {
        try
        {
            AdminPersister ap = AdminPersister.getInstance();
            ap.insertAllPermissions(user);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_USER_MODIFY_") + e.getMessage(), e);
        }
    }

    /**
     * Links the user to every account through the persister and wraps failures the same way.
     */
    @SuppressWarnings(
        {
            "unchecked", "rawtypes"
        })
    @Override
    public void assignUserToAllAccounts(User user) throws CommandExecutionException
    {
        try
        {
            AdminPersister ap = AdminPersister.getInstance();
            ap.assignAllAccountsToUser(user);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_USER_MODIFY_") + e.getMessage(), e);
        }
    }

    /**
     * Sends a plain-text notice that the password changed, stamped with the current time. It uses
     * the email object from BridgeGateController.getBridgeGateSupportEmail with subject, body and
     * recipient set. Failures are logged, never thrown.
     */
    public void sendPasswordChangeEmail(String to)
    {
        try
        {
            Email emailModel = null;
            String subject = "BridgeGate Password Change Notification";
            StringBuilder body = new StringBuilder("");
            body.append("\r\nYour BridgeGate password was changed on \r\n");
            // The pattern gives month, day and four-digit year with a 12-hour clock and an AM/PM
            // marker, in the JVM's default time zone and locale.
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
            body.append(formatter.format(new Date()).toString());
            body.append("\r\n\r\nIf you did not change your password, please contact your BridgeGate Administrator. Please do not reply to this message.");
            emailModel = BridgeGateController.getBridgeGateSupportEmail();
            emailModel.setSubject(subject);
            emailModel.setBody(body.toString());
            emailModel.setMailTo(to);
            // SMTP authentication is switched on only when both the controller's user name and
            // password are non-empty; otherwise it is switched off explicitly.
            if (BridgeGateController.sysAdminUsername != null && BridgeGateController.sysAdminPassword != null && BridgeGateController.sysAdminPassword.length() > 0 && BridgeGateController.sysAdminUsername.length() > 0)
            {
                emailModel.setUsername(BridgeGateController.sysAdminUsername);
                emailModel.setPassword(BridgeGateController.sysAdminPassword);
                emailModel.setAuthRequired(true);
            }
            else
            {
                emailModel.setAuthRequired(false);
            }
            // SSL and TLS are only ever switched on here, so a false controller setting leaves the
            // email object's existing value.
            if (BridgeGateController.sysAdminSSL)
            {
                emailModel.setUseSsl(BridgeGateController.sysAdminSSL);
            }
            if (BridgeGateController.sysAdminTLS)
            {
                emailModel.setUseTls(BridgeGateController.sysAdminTLS);
            }
            EmailClient email = new EmailClient();
            EmailWriter emailOut = email.getWriter();
            emailOut.sendEmail(emailModel);
            EmailResponse emailResponse = emailOut.getResponse();
            // A response that is not a positive completion is logged as an error with the
            // recipient, mail server and reason. Exceptions are logged only when debug logging is
            // enabled.
            if (!emailResponse.isPositiveCompletion())
            {
                String errorMsg = LocalizedText.getLocalizedString("FRG_SENDING_MAIL_") + emailModel.getMailTo() + LocalizedText.getLocalizedString("FRG_SENDING_MAIL_SERVER")
                    + emailModel.getMailServer() + LocalizedText.getLocalizedString("_REASON_") + emailResponse.getMessage();
                Log.error(this.getClass(), errorMsg);
            }
            else
            {
                Log.debug(this.getClass(), "Email has been sent to:" + to + ", subject=" + subject);
            }
        }
        catch (Exception e)
        {
            if (Log.isDebug(this.getClass()))
            {
                Log.debug(this.getClass(), " sendPasswordChangeEmail()", e);
            }
        }
    }

    /**
     * Sends a test message to the given address with the same server settings as the password
     * email. The outcome is returned as a string starting with Failure: or Success:, or as an
     * empty string when an exception occurred.
     */
    @Override
    public String sendTestEmail(String to)
    {
        String result = "";
        try
        {
            Email emailModel = null;
            String subject = "BridgeGate User Email Test";
            StringBuilder body = new StringBuilder("");
            body.append("\r\nThis is a test of the user email address from the New / Edit User via the BridgeGate Portal. \r\n");
            body.append("\r\nPlease do not reply to this message.");
            emailModel = BridgeGateController.getBridgeGateSupportEmail();
            emailModel.setSubject(subject);
            emailModel.setBody(body.toString());
            emailModel.setMailTo(to);
            if (BridgeGateController.sysAdminUsername != null && BridgeGateController.sysAdminPassword != null && BridgeGateController.sysAdminPassword.length() > 0 && BridgeGateController.sysAdminUsername.length() > 0)
            {
                emailModel.setUsername(BridgeGateController.sysAdminUsername);
                emailModel.setPassword(BridgeGateController.sysAdminPassword);
                emailModel.setAuthRequired(true);
            }
            else
            {
                emailModel.setAuthRequired(false);
            }
            if (BridgeGateController.sysAdminSSL)
            {
                emailModel.setUseSsl(BridgeGateController.sysAdminSSL);
            }
            if (BridgeGateController.sysAdminTLS)
            {
                emailModel.setUseTls(BridgeGateController.sysAdminTLS);
            }
            EmailClient email = new EmailClient();
            EmailWriter emailOut = email.getWriter();
            emailOut.sendEmail(emailModel);
            EmailResponse emailResponse = emailOut.getResponse();
            if (!emailResponse.isPositiveCompletion())
            {
                // Unlike the password email, the failure text puts spaces between its parts and
                // passes the server message through LocalizedText.expandCoreSubString.
                String errorMsg = LocalizedText.getLocalizedString("FRG_SENDING_MAIL_") + " " + emailModel.getMailTo()+ LocalizedText.getLocalizedString("FRG_SENDING_MAIL_SERVER")
                    + " " + emailModel.getMailServer() + LocalizedText.getLocalizedString("_REASON_") + " " + LocalizedText.expandCoreSubString(emailResponse.getMessage());
                result = "Failure:" + errorMsg;
                Log.error(this.getClass(), errorMsg);
            }
            else
            {
                result = "Success:Email has been sent to:" + to + ", subject=" + subject;
                Log.debug(this.getClass(), result);
            }
        }
        catch (Exception e)
        {
            if (Log.isDebug(this.getClass()))
            {
                Log.debug(this.getClass(), " sendTestEmail()", e);
            }
        }
        return result;
    }

}
