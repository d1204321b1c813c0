/*
 * Serves the group-management web pages and AJAX calls: listing and viewing accounts and users,
 * building the user edit form model, and switching the session's active account, SAML group or FTP
 * cloud user. Handlers read their inputs from request attributes and get the session user from the
 * SessionManager. They fetch data through IGroupService, AdminPersister and BridgegatePersister,
 * and return a ModelAndView whose view name comes from an injected property. Failed lookups or
 * authorization fall back to listAccounts with a MSG_PROBLEM session message, and listUsers hands
 * non-admins to viewUsrAndDependents. The locale comes from LocaleContextHolder, which
 * getAvailAccounts and setActiveAccount first set from the session locale.
 */
package com.norsalor.bridgegate.web4.security.group.mvc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.collections4.comparators.ComparableComparator;
import org.apache.commons.collections4.comparators.ComparatorChain;
import org.apache.commons.collections4.comparators.ReverseComparator;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

/**
 * The Class GroupMgrController.
 */
public class GroupMgrController extends ExtMultiActionController {

    /** The session mgr. */
    private SessionManager sessionMgr;

    /** The group service. */
    private IGroupService groupService;
    
    /**
     * Used only by referenceData to list the authentication services offered on the user form.
     */
    private IAuthService authService;

    /** The lb input util. */
    private ListBoxInputUtil lbInputUtil;

    /**
     * View name returned by listAccounts, which is also the fallback page for the view handlers.
     */
    private String listAccView;

    /**
     * View name returned by viewAccAndDependents.
     */
    private String showAccView;

    /**
     * View name returned by listUsers when the session user may see the whole list.
     */
    private String listUsrView;

    /**
     * View name returned by viewUsrAndDependents when the viewer is authorized.
     */
    private String showUsrView;
    
    /**
     * View name returned by testemail.
     */
    private String testemailView;

    /**
     * Receives the success or session-expired message written by setActiveAccount.
     */
    private Msger msger;

   
    /**
     * @param msger the msger to set
     */
    public void setMsger(Msger msger) {
	this.msger = msger;
    }

    /**
     * Gets the lb input util.
     *
     * @return the lb input util
     */
    public ListBoxInputUtil getLbInputUtil() {
	return lbInputUtil;
    }

    /**
     * Sets the lb input util.
     *
     * @param lbInputUtil the new lb input util
     */
    public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
	this.lbInputUtil = lbInputUtil;
    }

    /**
     * Gets the list usr view.
     *
     * @return the list usr view
     */
    public String getListUsrView() {
	return listUsrView;
    }

    /**
     * Sets the list usr view.
     *
     * @param listUsrView the new list usr view
     */
    public void setListUsrView(String listUsrView) {
	this.listUsrView = listUsrView;
    }

    /**
     * Gets the show usr view.
     *
     * @return the show usr view
     */
    public String getShowUsrView() {
	return showUsrView;
    }

    /**
     * Sets the show usr view.
     *
     * @param showUsrView the new show usr view
     */
    public void setShowUsrView(String showUsrView) {
	this.showUsrView = showUsrView;
    }

    /**
     * Gets the list acc view.
     *
     * @return the list acc view
     */
    public String getListAccView() {
	return listAccView;
    }

    /**
     * Sets the list acc view.
     *
     * @param listAccView the new list acc view
     */
    public void setListAccView(String listAccView) {
	this.listAccView = listAccView;
    }

    /**
     * Gets the show acc view.
     *
     * @return the show acc view
     */
    public String getShowAccView() {
	return showAccView;
    }

    /**
     * Sets the show acc view.
     *
     * @param showAccView the new show acc view
     */
    public void setShowAccView(String showAccView) {
	this.showAccView = showAccView;
    }

    /**
     * Sets the session mgr.
     *
     * @param sessionMgr the new session mgr
     */
    public void setSessionMgr(SessionManager sessionMgr) {
	this.sessionMgr = sessionMgr;
    }

    /**
     * Gets the auth service.
     *
     * @return the auth service
     */
    public IAuthService getAuthService() {
        return authService;
    }

    /**
     * Sets the auth service.
     *
     * @param authService the new auth service
     */
    public void setAuthService(IAuthService authService) {
        this.authService = authService;
    }

    public IGroupService getGroupService() {
	return groupService;
    }

    public void setGroupService(IGroupService groupService) {
	this.groupService = groupService;
    }

	public void setTestemailView(String testemailView) {
		this.testemailView = testemailView;
	}

	public String getTestemailView() {
		return testemailView;
	}

	/**
	 * Lists the session user's accounts; the ACCOUNT_STATUS attribute, defaulting to ACTIVE, both
	 * preselects the status list box and filters the accounts. It is also the page returned when
	 * account or user detail handlers refuse a request.
	 */
	public ModelAndView listAccounts(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {

		User _sessionUser = (User)sessionMgr.getUser(request);
		String status = (String)request.getAttribute("ACCOUNT_STATUS");
		if(status == null)
			status = "ACTIVE";

		HashMap model = new HashMap();		
		model.put("accStatusLB", lbInputUtil.listAccountStatusBox(status));
		model.put("accList", groupService.getAccountsList(_sessionUser,status,LocaleContextHolder.getLocale()));

		return new ModelAndView(getListAccView(), "model", model);
	}

    @SuppressWarnings("unchecked")
    public ModelAndView listUsers(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {

	    User _sessionUser = (User) sessionMgr.getUser(request);
        String status = (String) request.getAttribute("ACCOUNT_STATUS");
        if (status == null)
	            status = "ACTIVE";
	
	    // The session user and type are always in the model, whether or not filters are applied.
	    HashMap<String, Object> model = new HashMap<>();
	    model.put("_user", _sessionUser);
	    model.put("type", _sessionUser.getType());
	    // Set only when at least one criterion would actually narrow the list; otherwise the full
	    // list is shown.
	    boolean filterUsers = false;
	    
        String userNameTxt = (String) request.getAttribute("userNameTxt");
        String userEmail = (String) request.getAttribute("userEmail");
        String userStatus = (String) request.getAttribute("userStatus");
        String userType = (String) request.getAttribute("userType");
        Map<String, String> filters = new HashMap<String, String>();

        String mode = (String) request.getAttribute("MODE");
        
        // CLEARFILTER ignores any filter attributes still on the request, so filterUsers stays
        // false and the full list is returned.
        if (mode != null && "CLEARFILTER".equals(mode)) {
            filters = new HashMap<String, String>();

        } else if (userNameTxt != null || userEmail != null || userStatus != null || userType != null ) {
            // A status or type of "ALL" counts as no filter. For example, name "", email null,
            // status "ALL" and type "ADMIN" enables filtering only through the type branch.
            if ((userNameTxt != null && !userNameTxt.isEmpty()) || (userEmail != null && !userEmail.isEmpty())) {
                filterUsers = true;
            } else if (userStatus != null && !userStatus.isEmpty() && !"ALL".equalsIgnoreCase(userStatus)) {
                filterUsers = true;
            } else if (userType != null && !userType.isEmpty() && !"ALL".equalsIgnoreCase(userType)) {
                filterUsers = true;
            }

        }

        if (filterUsers) {
            // The filter values are copied into the model so the form can redisplay what the user
            // entered.
            filters.put("userNameTxt", userNameTxt);
            filters.put("userEmail", userEmail);
            filters.put("userStatus", userStatus);
            filters.put("userType", userType);
            
            model.putAll(filters);  

            List<User> allUsers = new ArrayList<User>();
            
            // The full list is fetched once and the filtering below is done in memory.
            List<User> userList = groupService.getAllUsersList(_sessionUser, "userName",
                    LocaleContextHolder.getLocale(), true);
            
            // keepUser is reset at the end of each pass, and each later check is skipped once an
            // earlier one has rejected the user.
            boolean keepUser = true;
            
            for (User u : userList) {
                
                if (keepUser && userNameTxt != null && !userNameTxt.isEmpty()) {
                    // Matching uses String.contains, so it is case-sensitive: "adm" matches
                    // "sysadmin" but not "Admin".
                    if (!u.getUserName().contains(userNameTxt)) {
                        keepUser = false;
                    }
                }

                if (keepUser && userEmail != null && !userEmail.isEmpty()) {
                    // Users without an email are dropped whenever an email filter is given.
                    if (u.getEmail() == null || !u.getEmail().contains(userEmail)) {
                        keepUser = false;
                    }
                }

                if (keepUser && userStatus != null && !userStatus.isEmpty() && !"ALL".equalsIgnoreCase(userStatus)) {
                    // Status is compared case-insensitively against the whole status value, not as
                    // a substring.
                    if (!userStatus.equalsIgnoreCase(u.getStatus())) {
                        keepUser = false;
                    }
                }

                if (keepUser && userType != null && !userType.isEmpty() && !"ALL".equalsIgnoreCase(userType)) {
                    // The type must equal one of the localized role labels that getRightsString
                    // builds for the user, since List.contains compares whole elements.
                    if (!getRightsString(u).contains(userType)) {
                        keepUser = false;
                    }
                }

                if (keepUser) {
                    allUsers.add(u);
                }
                
                keepUser = true;
                
            }

            // Model an object with filtered values
            model.put("usrList", allUsers);

        } else {
            model.put("usrList", groupService.getAllUsersList(_sessionUser,"userName",LocaleContextHolder.getLocale(), true));
        }

        
        // if the logged in user is not a Bridgegate Admin or an Account Admin
               
        if (_sessionUser != null && !_sessionUser.hasRight("Account Admin") && !_sessionUser.hasRight("ADMIN_RIGHTS")) {
                // Users without Account Admin or ADMIN_RIGHTS see only their own detail page; the
                // list built above is discarded. UID and ACCOUNT_STATUS are set because
                // viewUsrAndDependents reads them from the request.
                request.setAttribute("UID",_sessionUser.getId());
                request.setAttribute("ACCOUNT_STATUS", "ACTIVE");
                return viewUsrAndDependents(request,response);
        }

	    return new ModelAndView(getListUsrView(), "model", model);
    }

    public ModelAndView viewAccAndDependents(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {

        User _sessionUser = (User)sessionMgr.getUser(request);
            // The session's account references are attached to the session user before the lookup,
            // so the service sees the accounts held in this session.
            ArrayList<Account> _sessAccs =  (ArrayList) sessionMgr.getAccountRefs(request);
            _sessionUser.setAccounts(_sessAccs);

        String accountId = (String)request.getAttribute("AID");
        String status = (String)request.getAttribute("ACCOUNT_STATUS");
        if(status == null)
            status = "ACTIVE";
        // When the AID attribute is missing or empty, no view is returned.
        if(accountId !=null && accountId.length()>0) {
        try {
            Account _account = groupService.getSinAccWithDependants(_sessionUser,accountId, status,LocaleContextHolder.getLocale());

            // A null account means the user may not see it; the exception is caught below and
            // turned into the account list with a message.
            if(_account ==null)
                        throw new UserInputValidationException(LocalizedText.getLocalizedString("MSG_NO_AUTH",LocaleContextHolder.getLocale()));

            Map model = new HashMap();
            model.put("_account", _account);
            model.put("usrList",_account.getUsersList());
            // The trading partners are loaded with the same status filter as the account and its
            // users.
            model.put("accTradingPartners", groupService.getAccTradingPartners(_sessionUser,_account, status,LocaleContextHolder.getLocale()));

            return new ModelAndView(getShowAccView(), "model", model);
            }catch (UserInputValidationException e) {
                Log.error(this.getClass(), "Failed. User not authorized for requested action.");
                request.getSession().setAttribute("MSG_PROBLEM", e.getMessage());
                ModelAndView mav = listAccounts(request,response);
                return mav;
            }
        }
        return null;
    }


    /**
     * Shows one user with accounts, permissions and form data. Access is granted when the viewer
     * is the requested user or holds ADMIN_RIGHTS or Account Admin. The model is built first, and
     * the isAuthorized check at the end decides whether it is shown or the account list is
     * returned instead. ACCOUNT_STATUS is passed on unchanged and may be null here.
     */
    public ModelAndView viewUsrAndDependents(HttpServletRequest request, HttpServletResponse response)
		    throws CommandExecutionException, BridgeGateException {
	
	    User _sessUser = (User) sessionMgr.getUser(request);

        String userId = (String)request.getAttribute("UID");
        String status = (String)request.getAttribute("ACCOUNT_STATUS");
        boolean isAuthorized = false;

        //Check if user has permission to view page based on user role

        if(_sessUser !=null && userId !=null &&
			    (userId.equals(_sessUser.getId()) || (_sessUser.hasRight("ADMIN_RIGHTS")) || (_sessUser.hasRight("Account Admin")))) {
	            isAuthorized = true;
        }

	    Map<String, Object> model = new HashMap<>();
        try {
		    // A null result is turned into the same validation exception as a failed
		    // authorization.
		    User _user = groupService.getSinUsrWithAccounts(userId, status,
				    LocaleContextHolder.getLocale());
		    if (_user == null)
			    throw new UserInputValidationException(LocalizedText.getLocalizedString("MSG_NO_AUTH",LocaleContextHolder.getLocale()));
		    String deleteFlag = null;
		    // "delete" when the session user may delete this user, "HIDE" for permanent users, and
		    // "DISABLED" otherwise; the view uses the flag for its delete control.
		    if(_user !=null && _sessUser != null && _user.isDeletable(_sessUser, "ALL"))
			    deleteFlag = "delete";
		    else if(_user != null && _user.isPermanent()) {
			    deleteFlag = "HIDE";
		    } else {
			    deleteFlag = "DISABLED";
		    }

            //get permissions and account lists
		    Map permMap = groupService.getPermissionsList(_sessUser, false, LocaleContextHolder.getLocale());

            model.put("accList", _user.getAccounts());
            model.put("allPermissions",permMap.get("PERMISSIONS"));
            model.put("allProtocols",permMap.get("PROTOCOLS"));
            model.put("folderPermissions",permMap.get("FOLDER_PERMISSIONS"));
            model.put("dashboardGroup",permMap.get("DASHBOARD_GROUP"));
            model.put("operationsGroup",permMap.get("OPERATIONS_GROUP"));
            model.put("administrationGroup",permMap.get("ADMINISTRATION_GROUP"));
            model.put("supportGroup",permMap.get("SUPPORT_GROUP"));
            model.put("_user", _user);
            model.put("type", _user.getType());
            model.put("deleteFlag", deleteFlag);

                // referenceData below puts its own sorted account list and permission groups under
                // the same keys, so its values are the ones the view receives.
                ArrayList<Account> accList = groupService.getUsrAccountsList(_sessUser,
                        _user.getId(), null,false,LocaleContextHolder.getLocale());
                model.put("accounts", accList);

            // referenceData also replaces the user's AuthService with an empty one and sets
            // several request attributes used by the form.
            model = referenceData(request, _user, model);
            // The instance is obtained before the static isConnectActive query; the returned value
            // is not kept.
            BridgeGateController.getInstance();
            // The flag is stored as the string "true" or "false".
            request.setAttribute("isConnectActive", String.valueOf(BridgeGateController.isConnectActive()));
            model.put("_sessionUser",_sessUser);
            request.setAttribute("_sessionUser",_sessUser);


        } catch (UserInputValidationException e) {
                // A missing or unauthorized user always ends in the account list fallback below,
                // whatever the role check found.
                isAuthorized = false;
            }

        //Return Account list if not Authorized
        if(!isAuthorized) {
                // The message is stored in the session because a different view is returned.
                Log.error(this.getClass(), "Failed. User not authorized for requested action.");
                request.getSession().setAttribute("MSG_PROBLEM",
				LocalizedText.getLocalizedString("MSG_NO_AUTH", LocaleContextHolder.getLocale()));
            return listAccounts(request,response);
        }
	
	    return new ModelAndView(getShowUsrView(), "model", model);
    }

    /**
     * Adds form reference data for editing or creating the user given as command, and returns the
     * same model map. Non-admin session users get a restricted account list when MODE is "new". In
     * "edit" mode accounts are resolved for the edited user, otherwise for the session user.
     * Admins always get an unrestricted list for the session user.
     */
    protected Map referenceData(HttpServletRequest request, User command, Map model)
		    throws CommandExecutionException {

	    String mode = (String) request.getAttribute("MODE");
        String type = (String)request.getAttribute("TYPE");
        String requestedUserId = (String)request.getAttribute("UID");
	    User _sessionUser = (User)sessionMgr.getUser(request);

        boolean aRestrict = false;

        //Set resctricted view
	ArrayList<Account> accList;
	
        if(_sessionUser !=null && !_sessionUser.hasRight("ADMIN_RIGHTS")) {
                aRestrict = (mode != null) ? mode.equals("new") : false;

                if(mode !=null && mode.equals("edit"))
			accList = groupService.getUsrAccountsList(command, requestedUserId, null, aRestrict,
					LocaleContextHolder.getLocale());
            else
			accList = groupService.getUsrAccountsList(_sessionUser, requestedUserId, null, aRestrict,
					LocaleContextHolder.getLocale());

        } else {
		accList = groupService.getUsrAccountsList(_sessionUser, requestedUserId, null, false,
				LocaleContextHolder.getLocale());
	    }

	    // Sort order: defAccountFlag descending, then usrAccountFlag descending, then accountName
	    // ascending. For example, of two non-default accounts, the one flagged as the user's comes
	    // first, and ties fall back to name order.
	    ComparatorChain chain = new ComparatorChain();
	    chain.addComparator(new BeanComparator("defAccountFlag", new ReverseComparator(new ComparableComparator())));
	    chain.addComparator(new BeanComparator("usrAccountFlag", new ReverseComparator(new ComparableComparator())));
	    chain.addComparator(new BeanComparator("accountName"));
	    Collections.sort(accList, chain);

        //get permissions list
	    Map permMap = groupService.getPermissionsList(_sessionUser, false, LocaleContextHolder.getLocale());

        // An empty map makes each permission group below resolve to null instead of failing.
        if(permMap == null)
		    permMap = new LinkedHashMap();

        //Get Authentication Service list
	    List<AuthService> authServiceList = authService.viewAuthServices(LocaleContextHolder.getLocale());
        String authServiceType = "";

        // The edited user's current auth service type is published before the service is replaced
        // with an empty AuthService. Reversing these steps would publish the blank object's type
        // instead.
        AuthService authAccessor = command.getAuthService();
        if(authAccessor != null)
            authServiceType = authAccessor.getType();
        request.setAttribute("authservicetype", authServiceType);
        authAccessor = new AuthService();
        command.setAuthService(authAccessor);

        String grpUser = (String) request.getAttribute("grpUser");
        try {
	    // If the group list box cannot be built, the error is printed and GRP_USERS is left unset.
	    LinkedHashMap<String, String> grpUsers = lbInputUtil.listUserEventTypeBox(grpUser, groupService.getAllUserGrp(),
			    false, true);
            request.setAttribute("GRP_USERS", grpUsers);
	    } catch (CommandExecutionException e) {
		e.printStackTrace();
	    }
        /*
         * If the edited user is an ADMIN, all sites are assigned.
         * Otherwise show the user's assigned sites and the
         * remaining ones as available.
         */
        if (command != null && command.hasRight("ADMIN_RIGHTS")) {
            // An admin user gets every site as assigned and none as available.
            model.put("availableSites", new ArrayList<ConnectSite>(1));
            model.put("assignedSites", getAvailableSiteList());    
        } else {
            // Otherwise the available list is all sites minus those already assigned, so the two
            // lists are disjoint.
            List<ConnectSite> assignedSites = getAssignedSiteList(command);
            model.put("assignedSites", assignedSites);    
            model.put("availableSites", getAvailableSiteList(assignedSites));
        }

	    model.put("accounts", accList);
        model.put("allPermissions",permMap.get("PERMISSIONS"));
        model.put("allProtocols",permMap.get("PROTOCOLS"));
        model.put("folderPermissions",permMap.get("FOLDER_PERMISSIONS"));
        model.put("dashboardGroup",permMap.get("DASHBOARD_GROUP"));
        model.put("operationsGroup",permMap.get("OPERATIONS_GROUP"));
        model.put("administrationGroup",permMap.get("ADMINISTRATION_GROUP"));
        model.put("supportGroup",permMap.get("SUPPORT_GROUP"));
        model.put("authServices", authServiceList);
        model.put("TYPE", type);
	    // Stored as the string "TRUE" or "FALSE" for the view.
	    model.put("isBGAdmin", String.valueOf(command.hasRight("ADMIN_RIGHTS")).toUpperCase());
        model.put("ftpDirs", command.getFtpDirs());


        return model;
    }

	/**
	 * Gets the avail accounts.
	 *
	 * @param request the request
	 * @param response the response
	 * @return the avail accounts
	 */
	public Map getAvailAccounts(HttpServletRequest request, HttpServletResponse response)
			throws CommandExecutionException {

        //Set session locale
        LocaleContextHolder.setLocale(sessionMgr.getSessionLocale(request));

        // Builds an ordered id-to-name map for the account selector. When the session option is a
        // specific account, that account comes first, then ALL, then the user's filtered active
        // accounts. When it is ALL, only the ALL entry comes before the session's accounts.
        User _user = (User)sessionMgr.getUser(request);
        List<Account> _sessAccounts =  (ArrayList) sessionMgr.getAccountRefs(request);
        Map<String, String> returnedMap = new LinkedHashMap<String, String>();

        if(sessionMgr != null && StringUtils.equals((String) sessionMgr.getAccountOption(request), "ALL")) {
            returnedMap.put("ALL", LocalizedText.getLocalizedString("ALL", LocaleContextHolder.getLocale()));
        } else {
            // The account option holds an account id whenever it is not "ALL".
            Account tmpAcc = groupService.getActiveAccount((String) sessionMgr.getAccountOption(request), LocaleContextHolder.getLocale());
            returnedMap.put(tmpAcc.getAccountId(), tmpAcc.getAccountName());
            returnedMap.put("ALL", LocalizedText.getLocalizedString("ALL", LocaleContextHolder.getLocale()));
            returnedMap.putAll(groupService.getAccountsFilteredList(_user,
                    "ACTIVE", LocaleContextHolder.getLocale()));
        }

        // Putting an id already in the LinkedHashMap updates its name but keeps its original
        // position, so the active account stays first.
        for (Account _account : _sessAccounts) {
            returnedMap.put(_account.getAccountId(), _account.getAccountName());
        }

	    /*
	     * The session's 'removeAll' option lets a caller have the 'ALL' wildcard item
	     * left out of the returned map.
	     */
	    Boolean removeAll = GeneralUtil.getOrElse(sessionMgr.getRemoveAllOption(request), Boolean.valueOf(false));
	    if (removeAll != null && removeAll && returnedMap.containsKey("ALL")) {
	        returnedMap.remove("ALL"); // Remove 'ALL' wildcard item if present
	    }

		return returnedMap;
	}

	/**
	 * Gets the usr permissions.
	 *
	 * @param request the request
	 * @param response the response
	 * @param userId the user id
	 * @return the usr permissions
	 */
	public Map getUsrPermissions(HttpServletRequest request, HttpServletResponse response,
			String userId) throws CommandExecutionException {

	    // Returns a user's permission and FTP settings for the form. A userId containing any
	    // letter is treated as a user name and resolved to an id: "42" is used directly, "grp42"
	    // is looked up by name.
	    Map map = new HashMap();
	    if (userId != null && userId.length() > 0) {
		    boolean isGroupName = userId.matches(".*[a-zA-Z]+.*");
		    if (isGroupName) {
			    User grpUsr = AdminPersister.getInstance().getUserByUserName(userId);
			    userId = grpUsr.getId();
		    }
		    User _user = null;
		    try {
			    _user = groupService.getSingleUsr(userId, LocaleContextHolder.getLocale());
		    } catch (UserInputValidationException e) {
			    e.printStackTrace();
		    }

		    // The auth service type is given as the service's id.
		    map.put("usrPermList", _user.getPermissionNames());
		    map.put("usrFtpPath", _user.getFTPStartDirectory());
            map.put("usrFtpQuota", _user.getFtpQuota());
		    map.put("usrFtpQuotaUnlimited", _user.isFtpQuotaUnlimited());
            map.put("usrAddUserToFtpStartDir", _user.isAddUserToFtpStartDir());
            map.put("authServiceType",_user.getAuthService().getId());

		    // Only for a name lookup are the user's accounts (status ALL) and default account
		    // added.
		    if (isGroupName) {
			    ArrayList<Account> accounts = AdminPersister.getInstance().getAccounts(_user.getId(),
					    "ALL");
			    map.put("usrAccounts1", lbInputUtil.listDynAccs(null, accounts));
			    map.put("defaultAccountName", _user.getDefaultAccount());
		    }
            // A non-blank selected group name tells the form to disable every permission checkbox.
            if (null != _user.getSelGroupName() && StringUtils.isNotBlank(_user.getSelGroupName())) {
                map.put("disableAllCheckBoxes", true);
            }
	    }

		return map;
	}

    /**
     * Switches the session to the user named by a SAML group, accepting only groups listed by the
     * SessionManager and returning null otherwise. The group user is found by name, reloaded by
     * id, and placed in a fresh session. Its default account then picks the session accounts: an
     * empty id gives all active accounts with option ALL. A known id gives that account alone,
     * with a warning if it is inactive for a non-admin or is deleted. A null id gives no accounts
     * and an empty option.
     */
    public String setActiveSamlGroup(HttpServletRequest request, HttpServletResponse response, String selectedSAML,
		     String  loggedInUserName)
                                throws CommandExecutionException {

    User _user = null;
    Account _account = null;
    String accOption = "";

    List<String> samlGroups = sessionMgr.getSAMLGroups();
    if (selectedSAML == null || samlGroups == null || !samlGroups.contains(selectedSAML)) {
        Log.error(this.getClass(), "Failed. User not authorized for requested action.");
        return null;
    }

    _user = AdminPersister.getInstance().getUserByUserName(selectedSAML);
    // The user found by name is reloaded by id to get the full record.
    _user = AdminPersister.getInstance().getUser(_user.getId());

    // The previous user is read before the session is cleared, because clearing discards it.
    User _prevUser = (User) sessionMgr.getUser(request);

    // Clear if session exists & create new one
    clearSession(request);
    createSession(request);

    // The user is stored first without accounts so the next read returns the session's own copy.
    sessionMgr.setUserSession(request,_user, null,null);

    _user = null;
    _user = (User)sessionMgr.getUser(request);
    List<Account> sessionAccounts = new ArrayList<Account>();
    String defaultAccId = null;
        // When no default account id is set, the single default account id is used.
        defaultAccId = _user.getDefaultAccountId();
        if (defaultAccId == null || defaultAccId.isEmpty()) {
            defaultAccId = _user.getSinDefaultAccountId();
        }

    // An empty id (length 0) selects every active account with option ALL.
    if(defaultAccId != null && defaultAccId.length()<1) {
        sessionAccounts =  groupService.getAccountsList(_user,"ACTIVE",LocaleContextHolder.getLocale());
        accOption = "ALL";
    } else if (defaultAccId != null) {
        _account = groupService.getActiveAccount(defaultAccId,LocaleContextHolder.getLocale());

        // An inactive account is still allowed for admins; a deleted one triggers the warning for
        // everyone. In both cases the account is still added to the session.
        if((!_user.hasRight("ADMIN_RIGHTS") &&
                "INACTIVE".equals(_account.getAccountStatus()))
                || "DELETED".equals(_account.getAccountStatus())) {
            request.getSession().setAttribute("MSG_PROBLEM", LocalizedText.getLocalizedString("MSG_ACC_DEF_INACTIVE",LocaleContextHolder.getLocale()));
            setRequestAttribute(request,_user);
        }

        sessionAccounts.add(_account);
        accOption = _account.getAccountId();
    } else {
            request.getSession().setAttribute("MSG_PROBLEM", LocalizedText.getLocalizedString("MSG_ACC_DEF_INACTIVE",LocaleContextHolder.getLocale()));
            setRequestAttribute(request,_user);
    }
	// The previous user's name is kept, so the session still shows the logged-in name rather than
	// the group user's.
	if (_prevUser != null)
	    _user.setUserName(_prevUser.getUserName());
    sessionMgr.setUserSession(request,_user, sessionAccounts,accOption);
    sessionMgr.setSelectedSAMLGroup(request, selectedSAML);

        return selectedSAML;
    }

    /**
     * Exceptions are logged at debug level and swallowed, so a missing session does not stop the
     * switch.
     */
    private void clearSession(HttpServletRequest request)  {
        try {
            sessionMgr.removeSession(request);
            sessionMgr.invalidateSession(request);
        } catch (Exception ex) {
            Log.debug(this.getClass(), "clearSession() exception : ", ex);
        }
    }

    /**
     * Also checks for the latest service pack; failures are logged and swallowed like
     * clearSession.
     */
    private void createSession(HttpServletRequest request) {
        try {
            sessionMgr.newSession(request);
            WebUtil.checkForLatestServicePack(request,sessionMgr);
        } catch (Exception ex) {
            Log.debug(this.getClass(), "clearSession() exception : ", ex);
        }
    }
    /**
     * Sets or clears the USER_ACCOUNT_EXCEPTION session message. It is cleared only when a
     * non-admin user has at least one active account.
     */
    private void setRequestAttribute(HttpServletRequest request,User _user) throws CommandExecutionException {
        ArrayList<Account> accList = null;
            if(!_user.hasRight("ADMIN_RIGHTS")) {
                    accList = groupService.getAccountsList(_user,"ACTIVE",LocaleContextHolder.getLocale());
            }
        int accSize = (accList != null) ? accList.size() : 0;

            if(accSize < 1)  {
                request.getSession().setAttribute("USER_ACCOUNT_EXCEPTION",
                        LocalizedText.getLocalizedString("ACTIVE_ACCOUNT_EXCEPTION",LocaleContextHolder.getLocale()));
           } else {
                request.getSession().setAttribute("USER_ACCOUNT_EXCEPTION",null);
            }
    }

	/**
	 * Sets the active account.
	 *
	 * @param request the request
	 * @param response the response
	 * @param accountId the account id
	 * @return the map
	 */
	public Map setActiveAccount(HttpServletRequest request, HttpServletResponse response, String accountId, Boolean deleteAll)
			throws CommandExecutionException {

	    // Makes accountId the session's active account, or all active accounts for "ALL", and
	    // reports the result through msger. It returns the updated selector map from
	    // getAvailAccounts, with ALL removed when deleteAll is true. When there is no session
	    // user, an empty map is returned and a session-expired message is sent.
	    Map returnMap = null;
	    User _user = (User)sessionMgr.getUser(request);

        LocaleContextHolder.setLocale(sessionMgr.getSessionLocale(request));

        List<Account> sessionAccounts = new ArrayList<Account>();

        Account _account = null;
        String accOption = null;

        if (StringUtils.equals("ALL",accountId)) {
            sessionAccounts =  groupService.getAccountsList(_user,"ACTIVE",LocaleContextHolder.getLocale());
            accOption = "ALL";
        } else {
            _account = groupService.getActiveAccount(accountId,LocaleContextHolder.getLocale());
            sessionAccounts.add(_account);

            accOption = _account.getAccountId();
        }

        // The raw accountId is stored as the option; it equals accOption in both branches.
        sessionMgr.setUserSession(request,_user, sessionAccounts,accountId);

        if (_user == null) {

            Log.error(GroupMgrController.class, "User failed to properly authenticate session.");
            msger.INFO(MessageFormat.format(LocalizedText.getLocalizedString("MSG_SESSION_EXPIRED",
                    LocaleContextHolder.getLocale()),
                    LocalizedText.getLocalizedString("ERR_SESSION_EXPIRED_OR_UNAUTHORIZED_TO_VIEW_RESOURCE",
                            LocaleContextHolder.getLocale())),
                    "Login required.");

            returnMap = new HashMap();

        } else {
               // The message names the account, or the localized ALL text when every account is
               // active.
               msger.INFO(MessageFormat.format(LocalizedText.getLocalizedString("USING_ACC",
                       LocaleContextHolder.getLocale()), StringUtils.equals(accOption, "ALL")
                        ? LocalizedText.getLocalizedString("ALL",LocaleContextHolder.getLocale())
                        : _account.getAccountName()),
                       "Success. User " + _user.getUserName() + " has successfully logged into "+accOption);

            returnMap = getAvailAccounts(request, response);

            if (null != deleteAll && deleteAll) {
                returnMap.remove("ALL");
            }

        }

        return returnMap;
	}

    /**
     * Sets the user whose FTP or cloud area is being browsed and returns a list box of candidate
     * users. A userId that resolves to a user replaces the current choice; a failed or empty
     * lookup keeps it. Candidates are the session user's visible users who can use cloud or have
     * FTP permission.
     */
    public Map setActiveFTPCloudUser(HttpServletRequest request, HttpServletResponse response, String userId)
    throws CommandExecutionException {

        User _sessionUser = (User)sessionMgr.getUser(request);
        User ftpCloudUser = sessionMgr.getFTPCloudUser(request);

        if (null != userId && !userId.isEmpty()) {
            try {
                try {
                    User selectedUser = AdminPersister.getInstance().getUser(userId);
                    if (selectedUser != null) {
                        ftpCloudUser = selectedUser;
                    }
                } catch (Exception e) {
                    // keep the current FTP cloud user
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        sessionMgr.setFTPCloudUser(request, ftpCloudUser);

        List<User> ftpCloudUsers = new ArrayList<User>(1);

        try {
            // A new GroupServiceImpl is used here in place of the injected field of the same name.
            IGroupService groupService = new GroupServiceImpl();
            List<User> _users = groupService.getAllUsersList(_sessionUser,"userName",LocaleContextHolder.getLocale(), true);
            if (_users != null) {
                for (int i=0; i<_users.size(); i++) {
                    User user = _users.get(i);
                    if (user.canUseCloud() || user.isFTPPermission()) {
                        ftpCloudUsers.add(user);
                    }
                }
            }
        } catch (CommandExecutionException e1) {
            e1.printStackTrace();
        }

        // The list box selection is the chosen user's id. With no chosen user, the session user
        // becomes the FTP cloud user and their user name is used as the selection.
        String sortby = sessionMgr.getFTPCloudUser(request) != null ? sessionMgr.getFTPCloudUser(request).getId() : null;
        if (sortby == null || sortby.isEmpty()) {
            sortby = _sessionUser.getUserName();
            sessionMgr.setFTPCloudUser(request, _sessionUser);
        }

        return lbInputUtil.listFTPCloudUserBox(sortby, ftpCloudUsers, true, false);
    }

    public String getActiveAccount(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException{
        // Returns "ALL" or the id of the first session account; if the option is not ALL and there
        // are no accounts, the stored option is returned unchanged.
        String accOpt = (String) sessionMgr.getAccountOption(request);
        List<Account> sessionAccounts = (ArrayList) sessionMgr.getAccountRefs(request);
        if (!StringUtils.equals(accOpt, "ALL") && sessionAccounts.size() > 0)
            accOpt =  sessionAccounts.get(0).getAccountId();
        return accOpt;
    }

    public List<String> getSAMLGroups(HttpServletRequest request, HttpServletResponse response) {
        return sessionMgr.getSAMLGroups();
    }

	public void afterPropertiesSet() throws Exception {
	}
    
    /**
     * Builds the localized role labels shown for a user and used by the listUsers type filter. An
     * admin gets USER_ADMIN. With an active account, ACCOUNT_ADMIN is added when the user is its
     * admin, or GENERAL_USR when the user is not an admin. For example, an admin who is also admin
     * of their active account gets both labels.
     */
    public List<String> getRightsString(User user) {
        
        List<String> list = new ArrayList<String>();
        
        if (user.hasRight("ADMIN_RIGHTS")) list.add(LocalizedText.getLocalizedString("USER_ADMIN"));
        
        if (user.getActiveAccount() != null) {
            if (StringUtils.equals(user.getActiveAccount().getAccountAdminUserId(), user.getId())) {
                list.add(LocalizedText.getLocalizedString("ACCOUNT_ADMIN"));
                
            } else if (!user.hasRight("ADMIN_RIGHTS")) {
                list.add(LocalizedText.getLocalizedString("GENERAL_USR"));
                
            } 
            
        } else if (user.hasRight("Account Admin")) {
            list.add(LocalizedText.getLocalizedString("ACCOUNT_ADMIN"));
        } else if (!user.hasRight("ADMIN_RIGHTS") && !user.hasRight("Account Admin")){
            list.add(LocalizedText.getLocalizedString("GENERAL_USR"));
        }
        
        return list; 
    }

	/**
	 * Sends a test email to the useremailtxt attribute and puts the result text into both the
	 * session and the model. Missing, invalid or failing input gives a result starting with
	 * "Failure:", and no email is sent for a missing or invalid address.
	 */
	public ModelAndView testemail(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		Map model = new HashMap();
		try {
			String result = "Failure";
			try {
				String useremailtxt = (String)request.getAttribute("useremailtxt");
				if(useremailtxt != null && (!useremailtxt.isEmpty()) ){
					if(!TextUtil.isValidEmail(useremailtxt)){
						result = "Failure:User Email appears invalid, no email sent.";
					}else {
						// The service's result string is passed to the view unchanged.
						result = groupService.sendTestEmail(useremailtxt);
					}
				}else {
					result = "Failure:User Email Address required, no email sent.";
				}
			} catch (Exception e) {
				result = "Failure:"+e.getMessage();
				Log.debug(this.getClass(), "testemail() error:" , e);
			}
			request.getSession().setAttribute("emailTest", result);
			model.put("emailTest",result);
		}
		catch (Exception e) {
			model.put("error",e.getMessage());
		}
		return new ModelAndView(getTestemailView(),"model",model);
	}

	/* Returns the status of the account with the given name, or an empty string if there is none */
	public String checkAccountNameExists(HttpServletRequest request, HttpServletResponse response, String accountName)
			throws CommandExecutionException {

		Log.debug(this.getClass(), "checkAccountNameExists() accountName: "+accountName);

		// An account counts as found only if it has a non-null id.
		Account account = AdminPersister.getInstance().getAccountByNameQuery(accountName);
		if(account != null && account.getAccountId() != null) {
			return account.getAccountStatus();
		}
		return "";
	}

	/**
	 * Site listing for ALL (admin) or for a specific user name.
	 */
	public List<ConnectSite> getAssignedSiteList(User _user) throws CommandExecutionException {
	    // Admin users are looked up as "ALL". Errors are printed and an empty list is returned,
	    // and a null result is also replaced by an empty list.
	    List<ConnectSite> siteListing = new ArrayList<ConnectSite>(1);
	    try {
	        String userName = (_user != null) ? _user.getUserName() : null;
	        if (_user.hasRight("ADMIN_RIGHTS")) {
	            userName = "ALL";
	        }
	        if (userName != null) {
	            siteListing = BridgegatePersister.getInstance().getSitesByUser(
	                    userName, false, false, null, true);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    if(siteListing == null)
	        siteListing = new ArrayList<ConnectSite>(1);

	        return siteListing;
	    
	}
	
    public List<ConnectSite> getAvailableSiteList() throws CommandExecutionException {
        // A null argument skips the filtering and returns every site.
        return getAvailableSiteList(null);
    }
	
	/**
	 * Returns all sites except those in alreadyAssignedSites, compared with ConnectSite.equals. A
	 * null or empty argument returns the persister's full list directly, and an error or null
	 * result gives an empty list.
	 */
	public List<ConnectSite> getAvailableSiteList(List<ConnectSite> alreadyAssignedSites) throws CommandExecutionException {
	    List<ConnectSite> siteListing = new ArrayList<ConnectSite>(1);
        try {
            List<ConnectSite> allSitesList = BridgegatePersister.getInstance().getSitesByUser(
                    "ALL", false, false, null, false);
            
            if ((alreadyAssignedSites != null) && (!alreadyAssignedSites.isEmpty())) {
                for (ConnectSite site : allSitesList) {
                    if (!alreadyAssignedSites.contains(site)) {
                        siteListing.add(site);
                    }
                }
            } else {
                siteListing = allSitesList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
            if(siteListing == null)
                siteListing = new ArrayList<ConnectSite>(1);

            return siteListing;
        }
}
