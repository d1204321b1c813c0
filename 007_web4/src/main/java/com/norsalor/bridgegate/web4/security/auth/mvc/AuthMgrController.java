/*
 * Handles logout, the listing of authentication services and a check for a live session, using the
 * injected SessionManager, IGroupService and IAuthService and the view names set through its
 * setters. Logout reads the user and account data from the session, records a LOGOUT_HISTORY
 * event, clears and invalidates the session, then stores a localized logged-out message in a fresh
 * session before returning the success view.
 */
package com.norsalor.bridgegate.web4.security.auth.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

public class AuthMgrController extends ExtMultiActionController {

	private SessionManager sessionMgr;
    private IGroupService groupService;
    private String successView;
    private IAuthService authService;
	private String listAuthSvcsView;

	
	/**
	 * @return the authService
	 */
	public IAuthService getAuthService() {
		return authService;
	}

	/**
	 * @param authService the authService to set
	 */
	public void setAuthService(IAuthService authService) {
		this.authService = authService;
	}

	public String getListAuthSvcsView() {
		return listAuthSvcsView;
	}

	public void setListAuthSvcsView(String listAuthSvcsView) {
		this.listAuthSvcsView = listAuthSvcsView;
	}
	
	public String getSuccessView() {
		return successView;
	}

	public void setSuccessView(String successView) {
		this.successView = successView;
	}
	
	/**
	 * @return the groupService
	 */
	public IGroupService getGroupService() {
		return groupService;
	}

	/**
	 * @param groupService the groupService to set
	 */
	public void setGroupService(IGroupService groupService) {
		this.groupService = groupService;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
    	this.sessionMgr =  sessionMgr;
    }


    public void afterPropertiesSet() throws Exception {

    }

    /**
     * This method invalidates user session and display logout message after successful logout
     * It also logs a LOGOUT_HISTORY user event
     * @param request
     * @param response
     * @return ModelAndView
     */
    public ModelAndView logoutSubmission(HttpServletRequest request,HttpServletResponse response)
    {
        try
        {
        // getUserName casts the session user to User and dereferences it, so with no user in the
        // session this throws and the outer catch takes over.
        String userName = sessionMgr.getUserName(request);
        Log.debug(this.getClass(),"User logging out. User:"+userName);

        User user = (User)sessionMgr.getUser(request);
        String accOption = (String)sessionMgr.getAccountOption(request);
        Account account = new Account();
        ArrayList<Account> _accounts = (ArrayList<Account>)sessionMgr.getAccountRefs(request);
        // The event gets the session account only when exactly one account is held; with none or
        // several, an empty Account is logged instead.
        if(_accounts != null && _accounts.size() == 1)
            account =_accounts.get(0);
        else
            account = new Account();

	    // Add logout event to user history
        try{
            User tempUser = new User();
            tempUser.setUserName(userName);
            // Any failure while logging the event, Errors included, is caught and logged, so the
            // session is still cleared below.
            groupService.logUserEvent(account,accOption, user,"LOGOUT_HISTORY", request, LocaleContextHolder.getLocale());
            Log.info(this.getClass(), "Logged out. User " + user.getUserName()+" logged out from "+accOption);
        }
        catch(Throwable th){ Log.info(this.getClass(), "unable to write Logged out userevent entry. error: " + th.getMessage()); }

        sessionMgr.removeSession(request);
        sessionMgr.invalidateSession(request);
        // The session was just invalidated, so getSession(true) opens a new one, which carries the
        // logged-out message into the success view.
        request.getSession(true).setAttribute("MSG_INFORM",
                LocalizedText.getLocalizedString("LOGGED_OUT", LocaleContextHolder.getLocale()));

        }
        catch(Exception e)
        {
            Log.info(this.getClass(), "error during logout: " + e.getMessage());
            // On any other failure the current session, if one exists, is invalidated without
            // creating a new one; the success view is returned either way.
            HttpSession session = request.getSession(false);
            if(session != null)
                session.invalidate();
        }

        return new ModelAndView(getSuccessView());
    }
    
    
    public ModelAndView listAuthSvcs(HttpServletRequest request, HttpServletResponse response)
	throws CommandExecutionException {
    	Map model = new HashMap();
    	// The services are fetched for the current request locale and exposed to listAuthSvcsView
    	// under AUTH_SERVICES.
    	List authSvcs = authService.viewAuthServices(LocaleContextHolder.getLocale());
    	model.put("AUTH_SERVICES", authSvcs);
		return new ModelAndView(listAuthSvcsView,model);
	}
    
    public boolean verifyActiveSession(HttpServletRequest request,HttpServletResponse response)
	throws CommandExecutionException {
    	
    	boolean isValidSession = true;
    	// getSession(false) keeps the check from creating a session; a session counts as valid
    	// only if it exists and holds ACTIVE_USER_MODEL.
    	if(request.getSession(false) == null)
    	{
    		isValidSession = false;
    	}
    	else if((User)request.getSession(false).getAttribute("ACTIVE_USER_MODEL") == null)
    	{
    		isValidSession = false;
    	}

    	return isValidSession;
	}

}
