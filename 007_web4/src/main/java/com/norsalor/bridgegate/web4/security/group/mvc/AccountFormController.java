/*
 * Serves the account form: formBackingObject builds a blank Account or loads the one named by the
 * AID request attribute, and referenceData fills the lists the form needs. The handlers switch the
 * session's working accounts, create an account, modify it, or delete and reinstate it. Every
 * handler reads the session user through sessionMgr and persists through groupService. Outcomes
 * are reported through msger, and most redirects carry their parameters encrypted by QueryCrypt.
 */
package com.norsalor.bridgegate.web4.security.group.mvc;

import com.google.common.base.Strings;
import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.Address;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;

public class AccountFormController
extends ExtAbstractMultiFormController 
{

	/**
	 * Supplies the session user and the session's account list, and stores a new account selection
	 * in setAccount.
	 */
	private SessionManager sessionMgr;
	private IAuthService authService;
	private IGroupService groupService;

	/**
	 * View used as the redirect target after saving with the localized SAVE_AND_ADDUSR button; it
	 * receives MODE=new.
	 */
	private String successView2;
	
	/**
	 * Given a localized message for the user plus an English detail text for each outcome.
	 */
	private Msger msger;
	
	public void setMsger(Msger msger) 
	{
		this.msger = msger;
	}
	
	public IAuthService getAuthService() 
	{
		return authService;
	}

	public void setAuthService(IAuthService authService) 
	{
		this.authService = authService;
	}

	public String getSuccessView2() {
		return successView2;
	}
	
	public void setSuccessView2(String successView2) {
		this.successView2 = successView2;
	}
	
	public void setSessionMgr(SessionManager sessionMgr) 
	{
		this.sessionMgr = sessionMgr;
	}
	public void setGroupService(IGroupService groupService) 
	{
		this.groupService = groupService;
	}

	public AccountFormController() 
	{
		super();
	}

	/**
	 * Returns at once without calling the superclass, so the inherited afterPropertiesSet does not
	 * run.
	 */
	@Override
	public void afterPropertiesSet() throws Exception
	{
		return;
	}
	
	@Override
	protected Object formBackingObject(HttpServletRequest request)
		throws Exception
	{
		// MODE and AID are read from request attributes, not parameters; a non-empty AID switches
		// the form from a new account to an existing one.
		String mode = (String) request.getAttribute("MODE");
		String accountId = (String) request.getAttribute("AID");

		User _sessionUser = (User) sessionMgr.getUser(request);
		Account command = new Account();
		command.setAccountAddress(new Address());
		// A new account starts with a blank address and an ACTIVE admin user whose FTP start
		// directory is "/"; the same user is used when a loaded account has no admin user.
		User _user = new User();
		_user.setAuthService(new AuthService());
		_user.setStatus("ACTIVE");
		if (_user.getFTPStartDirectory() == null || _user.getFTPStartDirectory().length() == 0) {
			String defValue =  "/";
			_user.setFTPStartDirectory(defValue);	
		}
		command.setAccountAdminUser(_user);

		if (accountId != null && accountId.length()>0) 
		{
			try
			{
				// Loads the account for the session user with the "ALL" argument; a null result is
				// treated as not authorized and goes to the catch below.
				command = groupService.getSinAccWithDependants(
						_sessionUser, 
						accountId, 
						"ALL", 
						LocaleContextHolder.getLocale());

				if (command == null) {
					throw new UserInputValidationException(
							LocalizedText.getLocalizedString("MSG_NO_AUTH", LocaleContextHolder.getLocale()));
				}
				if (command.getAccountAdminUser() == null)
				{
					command.setAccountAdminUser(_user);
				}

				command.setUsrAccountFlag(true);
				// In delete mode the loaded account's status is preset to DELETED, so the delete
				// form carries that status.
				if (mode.equals("delete")) {
					command.setAccountStatus("DELETED");
				}

				AdminPersister ap = AdminPersister.getInstance();
				// When users have this account as their default, ShowUsers is set and the list is
				// kept on the command, where deleteAccount moves those users to a new default.
				ArrayList<User> defaultAccUsersList = ap.getUsersWithDefaultAccount(command.getAccountId());
				if(null != defaultAccUsersList && defaultAccUsersList.size() > 0){
					request.setAttribute("ShowUsers", true);
					command.setDefaultAccUsersList(defaultAccUsersList);
					ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
					// The edited account is removed from the session account list first; ACCOUNTS
					// is published only when more than one other account remains.
					excludeCurrentAcct(command, _accounts);
					if (_accounts != null && _accounts.size()>1) {
						request.setAttribute("ACCOUNTS", _accounts);
					}
				}
			}

			catch (UserInputValidationException e)
			{
				// On an authorization failure the user is sent to the success view with AID=<id>
				// encrypted, and that ModelAndView is returned in place of an Account.
				msger.ERR(e.getMessage(), "Failed. User not authorized for requested action.");
				String paramStr = "AID=" + accountId;
				
				QueryCrypt.getInstance();
				return new ModelAndView(getSuccessView() + "?"
						+ QueryCrypt.encrypt(request, paramStr));
			}
		}	

		return command;
	}

	/**
	 * Removes only the first account whose id matches ignoring case, and changes the passed list
	 * in place.
	 */
	private void excludeCurrentAcct(Account command,ArrayList<Account> _accounts) {
		for (ListIterator<Account> accIter = _accounts.listIterator(); accIter.hasNext(); ) {
			if(accIter.next().getAccountId().equalsIgnoreCase(command.getAccountId())){
				accIter.remove();
				break;
			}
		}
	}

	@Override
	protected Map referenceData(HttpServletRequest request, Object object, Errors errors)
			throws CommandExecutionException
	{
		User _sessionUser = (User) sessionMgr.getUser(request);
		Account command = (Account) object;
		// The ACCOUNT_STATUS parameter filters the account list and defaults to ACTIVE; accStatus
		// returns it to the view.
		String status = request.getParameter("ACCOUNT_STATUS");
		String defaultAccId = _sessionUser.getSinDefaultAccountId();
		
			if (status == null ) 
			{
				status = "ACTIVE";
			}

			Map model = new HashMap();

			List<AuthService> authServiceList = 
				authService.viewAuthServices(
						LocaleContextHolder.getLocale());

			model.put("authServices", authServiceList);

			// Non-admins and users without a default account always get the status filter; when an
			// admin's list is fetched with null, accStatus still reports the requested status.
			if(defaultAccId!=null && _sessionUser.hasRight("ADMIN_RIGHTS"))
			{
				Account _account = 
						groupService.getActiveAccount(defaultAccId, LocaleContextHolder.getLocale());
				// If session user's default account is deleted or inactive get all acccounts based on blank status
				if(_account == null || "INACTIVE".equals(_account.getAccountStatus()) || "DELETED".equals(_account.getAccountStatus()))
					model.put("accounts", groupService.getAccountsList(_sessionUser, null, LocaleContextHolder.getLocale()));
				else
					model.put("accounts", groupService.getAccountsList(_sessionUser, status, LocaleContextHolder.getLocale()));
			}
			else
			{
				model.put("accounts", groupService.getAccountsList(_sessionUser, status, LocaleContextHolder.getLocale()));
			}

			String orderBy = "userName";

			// All users are listed in userName order.
			model.put("users", groupService.getAllUsersList(_sessionUser, orderBy, LocaleContextHolder.getLocale()));
			
			boolean restrict=true;
			
			// Non-admins get a restricted permissions map; its seven named parts are copied into
			// the model under their own keys.
			if(_sessionUser.hasRight("ADMIN_RIGHTS"))
			{
				restrict=false;
			}
			else
			{
				restrict=true;
			}
				
			Map permMap =groupService.getPermissionsList(_sessionUser,restrict,LocaleContextHolder.getLocale());
				model.put("allPermissions", permMap.get("PERMISSIONS"));
				model.put("allProtocols", permMap.get("PROTOCOLS"));
				model.put("folderPermissions", permMap.get("FOLDER_PERMISSIONS"));
				model.put("dashboardGroup", permMap.get("DASHBOARD_GROUP"));
				model.put("operationsGroup", permMap.get("OPERATIONS_GROUP"));
				model.put("administrationGroup", permMap.get("ADMINISTRATION_GROUP"));
				model.put("supportGroup", permMap.get("SUPPORT_GROUP"));
			
			model.put("_sessionUser", _sessionUser);
			model.put("accStatus", status);
			
			// ftpDirs comes from the command's admin user, so a new account shows the blank user's
			// directories.
			model.put("ftpDirs", command.getAccountAdminUser().getFtpDirs());
			
		return model;
	}

	/**
	 * ALL (any letter case) loads every ACTIVE account visible to the user; any other id loads
	 * that single active account. _account stays null for ALL, so the login_history event gets
	 * only the option string.
	 */
	public ModelAndView setAccount(HttpServletRequest request,HttpServletResponse response, 
			Account form,
			BindException errors)
			throws CommandExecutionException
	{
		User _sessionUser = (User) sessionMgr.getUser(request);
		String status = "ACTIVE";
		List <Account> sessionAccounts = new ArrayList();
		Account _account = null;
		String accOption ="";

		if (form.getAccountId().equalsIgnoreCase("ALL"))
		{
			sessionAccounts = groupService.getAccountsList(_sessionUser,status, LocaleContextHolder.getLocale()); 
			accOption=form.getAccountId();
		}
		else 
		{
			_account = groupService.getActiveAccount(form.getAccountId(), LocaleContextHolder.getLocale());
			
			sessionAccounts.add(_account);
			accOption=_account.getAccountId();
		}

		// Stores the chosen accounts and option in the session, replacing the previous selection.
		sessionMgr.setUserSession(request, _sessionUser, sessionAccounts, accOption);	
		
		groupService.logUserEvent(_account,accOption,_sessionUser,"login_history",LocaleContextHolder.getLocale());
		
		// The message shows the localized ALL text or the form's account name, not the name of the
		// loaded account.
		msger.INFO(
				MessageFormat.format(
						LocalizedText.getLocalizedString("USING_ACC" ,LocaleContextHolder.getLocale()), 
							StringUtils.equals(accOption, "ALL") ? 
							 LocalizedText.getLocalizedString("ALL", LocaleContextHolder.getLocale()) 
							 : form.getAccountName()),
				"Success. User " +  _sessionUser.getUserName() +
				" has successfully logged into " + accOption);
		
		
		return new ModelAndView(getSuccessView());
	}


	public ModelAndView createAccount(HttpServletRequest request,
			HttpServletResponse response, Account form,
			BindException errors)
			throws CommandExecutionException, ServletRequestBindingException,
			BridgeGateException
	{
		User _sessionUser = (User) sessionMgr.getUser(request);
		// SUBMIT falls back to the localized SAVE label; only a match with the localized
		// SAVE_AND_ADDUSR label changes the redirect below.
		String submit = ServletRequestUtils.getStringParameter(
				request, "SUBMIT", 
				LocalizedText.getLocalizedString("SAVE", LocaleContextHolder.getLocale()));
		Account _account = null;
		try
		{
			// Read before creation so that the flag can be copied onto each admin user updated
			// below; a form without an admin user gives false.
			boolean isCreateNewTP = form != null && form.getAccountAdminUser() != null ? form.getAccountAdminUser().isCreateNewTP() : false;
			_account =groupService.createAccount(form,
					form.getUsrAccountFlag(),
					form.getDefAccountFlag(),
					LocaleContextHolder.getLocale());
			
			groupService.logUserEvent(_account,null,_sessionUser,"account_history",LocaleContextHolder.getLocale());
            Log.debug(this.getClass(),"Attmpting to update admin users with access to the newly created account");
            //Update all admin users with access to new account
            ArrayList usersList = groupService.getAllUsersList(_sessionUser, "userName",LocaleContextHolder.getLocale());
            // Each listed user is reloaded by id, and only those with ADMIN_RIGHTS get the new
            // account appended and are stored again.
            for(int i=0; i<usersList.size();i++){
            	User _user = (User)usersList.get(i);
            	_user = groupService.getSingleUsr(_user.getId(), LocaleContextHolder.getLocale());
            	if(_user.hasRight("ADMIN_RIGHTS")){
            		List<Account> accList = _user.getAccounts();
            			accList.add(_account);
            		_user.setAccounts(accList);
            		_user.setCreateNewTP(isCreateNewTP);
            		_user = groupService.storeUser(_user,LocaleContextHolder.getLocale());
            		// After the append, a list of one or two accounts also triggers
            		// insertPermissions and assignUserToAllAccounts; an admin with one prior
            		// account reaches 2 and triggers both, one with five reaches 6 and does not.
            		if(accList.size()<= 2 && accList.size() >=1){
            			groupService.insertPermissions(_user);
            			groupService.assignUserToAllAccounts(_user);
            		}
            	}
            }
            Log.debug(this.getClass(),"Complete. Admin users account access successfully updated.");
		}
		
		catch (UserInputValidationException e)
		{
			// A validation failure re-renders the form with the message as a global error and
			// fresh reference data; no folder is made and no success message is sent.
			errors.reject(null,e.getMessage());
			ModelAndView mav = new ModelAndView();
			mav.setViewName(getFormView());
			mav.addAllObjects(referenceData(request,form,errors));
			mav.addAllObjects(errors.getModel());
			return mav;
		}

		// Reached only without an exception; folder errors are logged and do not change the
		// successful result.
		createFolderForAccount(_account);
		
		msger.INFO(LocalizedText.getLocalizedString("ACC_SAVED", LocaleContextHolder.getLocale()),
				"Success. Account " +  form.getAccountName() +
				" was successfully created. ");
		if(StringUtils.equals(LocalizedText.getLocalizedString("SAVE_AND_ADDUSR", LocaleContextHolder.getLocale()), submit))
		{
			String paramStr = "MODE=new";
			return new ModelAndView(getSuccessView2() + "?"
					+ QueryCrypt.encrypt(request, paramStr));
		}
		
			// The default redirect carries AID=<new id>, encrypted, so the success view receives
			// the new account's id.
			String paramStr = "AID=" + _account.getAccountId();
			QueryCrypt.getInstance();
			return new ModelAndView(getSuccessView() + "?"
					+ QueryCrypt.encrypt(request, paramStr));
		
	}

	/**
	 * Makes a directory named after the account under ftpUserRoot, and does nothing when the root
	 * is unset. Both paths are made absolute and normalized, so with root /data/ftp the name acme
	 * gives /data/ftp/acme, while ../etc gives /data/etc, fails startsWith and is only logged.
	 */
	private void createFolderForAccount(Account account) {
		String ftpUserRoot = BridgeGateController.getInstance().ftpUserRoot;
		if(!Strings.isNullOrEmpty(ftpUserRoot)){
			try {
				Path rootDir = Paths.get(ftpUserRoot).toAbsolutePath().normalize();
				Path accountDir = rootDir.resolve(account.getAccountName()).normalize();
				if (!accountDir.startsWith(rootDir)) {
					Log.info(this.getClass(),"Error creating directory "+account.getAccountName()+" inside "+ftpUserRoot);
					return;
				}
				// createDirectories also makes missing parents and does not fail when the
				// directory already exists.
				Files.createDirectories(accountDir);
			} catch (IOException e) {
				Log.info(this.getClass(),"Error creating directory "+account.getAccountName()+" inside "+ftpUserRoot);
				e.printStackTrace();
			}
		}

	}

	public ModelAndView modifyAccount(HttpServletRequest request, HttpServletResponse response, Account form, BindException errors)
			throws CommandExecutionException, ServletRequestBindingException {
        User _sessionUser = (User) sessionMgr.getUser(request);
        try {
            // When the request has parameters, every ftpDir* parameter except ftpDir0 replaces the
            // admin user's FTP directory list, in getParameterNames order; any exception here is
            // ignored and the bound list stays.
            Enumeration parameterNames = request.getParameterNames();
            if (parameterNames != null && parameterNames.hasMoreElements()) {
                List<String> ftpDirs = new ArrayList<String>();
                while (parameterNames.hasMoreElements()) {
                    String parameterName = (String) parameterNames.nextElement();
                    if (parameterName.startsWith("ftpDir") && !"ftpDir0".equalsIgnoreCase(parameterName)) {
                        ftpDirs.add(request.getParameter(parameterName));
                        continue;
                    }
                }
                form.getAccountAdminUser().setFtpDirs(ftpDirs);
            }
        } catch (Exception e) {
        }

		try {
			// Persists first; the success message and the account_history-modified event follow
			// only without a UserInputValidationException, which re-renders the form instead.
			groupService.modifyAccount(form, LocaleContextHolder.getLocale());
			msger.INFO(LocalizedText.getLocalizedString("ACC_SAVED", LocaleContextHolder.getLocale()),
					"Success. Account " + form.getAccountName() + " was successfully modified. ");
			 groupService.logUserEvent(form,null,
					 _sessionUser, 
					 "account_history-modified",
					 LocaleContextHolder.getLocale());
		} catch (UserInputValidationException e) {
			errors.reject(null, e.getMessage());
			ModelAndView mav = new ModelAndView();
			mav.setViewName(getFormView());
			mav.addAllObjects(referenceData(request, form, errors));
			mav.addAllObjects(errors.getModel());
			return mav;
		}
		// Redirects with the encrypted AID of the modified account.
		String paramStr = "AID=" + form.getAccountId();
		QueryCrypt.getInstance();
		return new ModelAndView(getSuccessView() + "?"
				+ QueryCrypt.encrypt(request, paramStr));
	}
	 

	public ModelAndView deleteAccount(HttpServletRequest request,HttpServletResponse response,
			Account form,BindException errors)
					throws CommandExecutionException,ServletRequestBindingException
	{
		// Handles both delete and reinstate: the MODE attribute only picks the message and history
		// event, while the stored status comes from the form.
		String mode = (String) request.getAttribute("MODE");
		User _sessionUser = (User) sessionMgr.getUser(request);
		try
		{
			// Each user who had this account as default is moved to getDefaultNewAccount before
			// the account itself is modified.
			List<User> defaultUsers = form.getDefaultAccUsersList();
			if(null != defaultUsers && defaultUsers.size() > 0){
				for(ListIterator<User> usrList = defaultUsers.listIterator();usrList.hasNext();){
					User usr = usrList.next();
					List<Account> userAccs = usr.getAccounts();
					boolean isAccountAlreadyMapped = false;
					for(Account acc: userAccs){
						// The new default is appended to the user's accounts only when no existing
						// account id matches it ignoring case, so it is never added twice.
						if(acc.getAccountId().equalsIgnoreCase(form.getDefaultNewAccount()))
							isAccountAlreadyMapped = true;
					}
					usr.setSinDefaultAccountId(form.getDefaultNewAccount());
					AdminPersister ap = AdminPersister.getInstance();
					if(!isAccountAlreadyMapped){
						Account newAccount = ap.getAccount(form.getDefaultNewAccount());
						userAccs.add(newAccount);
						usr.setAccounts(userAccs);
					}
					// The user is written directly through AdminPersister, not through
					// groupService.
					ap.modifyUser(usr);
				}
			}
			groupService.modifyAccount(form, LocaleContextHolder.getLocale());

			// Any MODE other than delete is reported as a reinstatement.
			if (mode.equals("delete")) {
				msger.INFO(LocalizedText.getLocalizedString("ACC_REMOVED", LocaleContextHolder.getLocale()),
						"Success. Account " +  form.getAccountName() +
						" was successfully deleted. ");
				groupService.logUserEvent(form,null,
						_sessionUser,
						"account_history-deleted",
						LocaleContextHolder.getLocale());
			}
			else {
				msger.INFO(LocalizedText.getLocalizedString("ACC_REINSTATED", LocaleContextHolder.getLocale()),
						"Success. Account " +  form.getAccountName() +
						" was successfully reinstated. ");
				groupService.logUserEvent(form,null,
						_sessionUser,
						"account_history-reinstated",
						LocaleContextHolder.getLocale());
			}
			
		}
		catch (UserInputValidationException e)
		{
			errors.reject(null,e.getMessage());
			ModelAndView mav = new ModelAndView();
			mav.setViewName(getFormView());
			mav.addAllObjects(referenceData(request,form,errors));
			mav.addAllObjects(errors.getModel());
			return mav;
		}

		// Unlike create and modify, this redirect has no AID parameter.
		return new ModelAndView(getSuccessView());	
	}

	@Override
	protected org.springframework.web.bind.ServletRequestDataBinder createBinder(HttpServletRequest request, Object command) throws Exception {
		ServletRequestDataBinder binder = super.createBinder(request, command);
		
		 // For POSTs whose command admin user lacks ADMIN_RIGHTS, the admin user's ftpDirs are
		 // rebuilt from the ftpDir* parameters other than ftpDir0 while the binder is created.
		 if("POST".equals(request.getMethod()) && !((Account) command).getAccountAdminUser().hasRight("ADMIN_RIGHTS"))
         {
         	Enumeration parameterNames = request.getParameterNames();
         	if(parameterNames != null && parameterNames.hasMoreElements())
         	{
         		List<String> assignedSites= new ArrayList<String>();
         		List<String> ftpDirs = new ArrayList<String> ();
         		while (parameterNames.hasMoreElements()) {
         			String parameterName = (String) parameterNames.nextElement();
         			if (parameterName.startsWith("assignedSite"))
         			{
         				String attrib = request.getParameter(parameterName);
         				String[] splits = attrib.split(" ");
         				if(TextUtil.isDigitsOnly(splits[0].trim(), 0))
         					assignedSites.add(splits[0].trim());
         			}
         			else if (parameterName.startsWith("ftpDir") && !"ftpDir0".equalsIgnoreCase(parameterName))
         			{
         				ftpDirs.add(request.getParameter(parameterName));
         			}
         		}
         		((Account) command).getAccountAdminUser().setFtpDirs(ftpDirs);
         	}
         }
         
		 // The binder is returned as the superclass made it; only the command was changed.
		 return binder;
	};	
	
}
