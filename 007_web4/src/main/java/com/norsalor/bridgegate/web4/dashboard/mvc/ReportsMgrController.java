/*
 * Serves the reports page the same way the dashboard page is served. It reads the user, account
 * option and accounts from the injected session manager and builds an "id::userName::account" key.
 * It registers that key with PortalUtil for this request and returns the view held in reportsView.
 * The session manager and reportsView must be set through their setters before a request is
 * handled.
 */
package com.norsalor.bridgegate.web4.dashboard.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.light.portal.core.PortalUtil;
import org.springframework.web.servlet.ModelAndView;

public class ReportsMgrController extends ExtMultiActionController {
	
	
	private String reportsView;
	private SessionManager sessionMgr;
	private WorkFlowMgrController wfMgrController;
	
	
	
	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}
	
	public WorkFlowMgrController getWfMgrController() {
		return wfMgrController;
	}

	public void setWfMgrController(
			WorkFlowMgrController wfMgrController) {
		this.wfMgrController = wfMgrController;
	}
	
	public String getReportsView() {
		return reportsView;
	}

	public void setReportsView(String dashboardView) {
		this.reportsView = dashboardView;
	}
	
	/**
	 * this method registers the session user with the portal and displays the reports screen.
	 */

	
	public ModelAndView reportsView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException
	{
		Map model = new HashMap();
		// adding a flag for viewing page as active dash content
		model.put("dashActive", true);		
		
    	User _sessionUser = (User) (sessionMgr.getUser(request));
    	String accOpt = (String) sessionMgr.getAccountOption(request);
    	List<Account> sessionAccounts = (ArrayList<Account>)sessionMgr.getAccountRefs(request);
    	// Any option other than exactly "ALL" is replaced by the first account's name when the
    	// session holds at least one account; otherwise the option passes through unchanged.
    	if(!StringUtils.equals(accOpt, "ALL") && sessionAccounts.size() > 0) {
    		accOpt = sessionAccounts.get(0).getAccountName();
    	}
    	// For example, id 7, name u1 and option "ALL" give "7::u1::ALL", and option "X" with first
    	// account acctA gives "7::u1::acctA".
    	String userKey = _sessionUser.getId()+"::"+_sessionUser.getUserName()+"::"+accOpt;
    	
    	PortalUtil.setUser(request, userKey);
    	
		// The model holds only the dashActive flag; the user key reaches the portal through the
		// request, not through the model.
		return new ModelAndView(reportsView, model);
	}
	
	public void afterPropertiesSet() throws Exception {
		
	}
	
}
