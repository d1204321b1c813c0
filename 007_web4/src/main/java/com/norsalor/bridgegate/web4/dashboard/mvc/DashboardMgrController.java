/*
 * Serves the dashboard page. It reads the signed-in user, the account option and the account list
 * from the injected session manager, and folds them into one portal user key. It registers that
 * key with PortalUtil for the request and returns the configured dashboard view. Both setters must
 * be called before a request arrives, because connectDashboard uses sessionMgr and dashboardView
 * without checks.
 */
package com.norsalor.bridgegate.web4.dashboard.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.light.portal.core.PortalUtil;
import org.springframework.web.servlet.ModelAndView;

public class DashboardMgrController extends ExtMultiActionController {

	private String dashboardView;
	private SessionManager sessionMgr;
	


	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}
	public String getDashboardView() {
		return dashboardView;
	}

	public void setDashboardView(String dashboardView) {
		this.dashboardView = dashboardView;
	}




	/**
	 * this method registers the session user with the portal and displays the dashboard.
	 */

	public ModelAndView connectDashboard(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException
	{
		Map model = new HashMap();
		// adding a flag for viewing page as active dash content
		model.put("dashActive", true);		
		
    	User _sessionUser = (User) (sessionMgr.getUser(request));
    	String accOpt = (String) sessionMgr.getAccountOption(request);
    	List<Account> sessionAccounts = (ArrayList<Account>)sessionMgr.getAccountRefs(request);
    	// The option is kept only when it equals "ALL" exactly (case-sensitive, null-safe);
    	// otherwise the first session account's name replaces it. With an empty list the option is
    	// kept as read.
    	if(!StringUtils.equals(accOpt, "ALL") && sessionAccounts.size() > 0) {
    		accOpt = sessionAccounts.get(0).getAccountName();
    	}
    	// The key joins user id, user name and account part with "::". For example, id 42, name u1
    	// and option ALL give "42::u1::ALL", while option X with accounts [acctA, acctB] gives
    	// "42::u1::acctA".
    	String userKey = _sessionUser.getId()+"::"+_sessionUser.getUserName()+"::"+accOpt;
    	
    	PortalUtil.setUser(request, userKey);
    	
		return new ModelAndView(dashboardView, model);
	}

	public void afterPropertiesSet() throws Exception {
		
	}

	
}
