/*
 * Serves the tracking-report page and its form submission. trackingReportView builds the same
 * "id::userName::account" portal key as the other dashboard controllers, from the session
 * manager's user, account option and account list. It registers that key with PortalUtil and
 * returns the configured view. tracksubmit does no processing of its own and answers with a
 * redirect to a fixed tracking-reports path.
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

public class TrackingReportsMgrController extends ExtMultiActionController {
	
	
	private String trackingReportView;
	private SessionManager sessionMgr;
	private WorkFlowMgrController wfMgrController;
	
	
	
	public String getTrackingReportView() {
		return trackingReportView;
	}

	public void setTrackingReportView(String trackingReportView) {
		this.trackingReportView = trackingReportView;
	}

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

	public void afterPropertiesSet() throws Exception {
		
	}
	
	public ModelAndView trackingReportView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException
	{
		Map model = new HashMap();
		// adding a flag for viewing page as active dash content
		model.put("dashActive", true);		
		
    	User _sessionUser = (User) (sessionMgr.getUser(request));
    	String accOpt = (String) sessionMgr.getAccountOption(request);
    	List<Account> sessionAccounts = (ArrayList<Account>)sessionMgr.getAccountRefs(request);
    	// The option survives only if it is exactly "ALL"; otherwise, when the session holds any
    	// accounts, the first account's name takes its place, and with none the option is left as
    	// read.
    	if(!StringUtils.equals(accOpt, "ALL") && sessionAccounts.size() > 0) {
    		accOpt = sessionAccounts.get(0).getAccountName();
    	}
    	// For example, id 5, name u1 and option "X" with first account acctA give "5::u1::acctA".
    	String userKey = _sessionUser.getId()+"::"+_sessionUser.getUserName()+"::"+accOpt;
    	
    	PortalUtil.setUser(request, userKey);
    	
		return new ModelAndView(trackingReportView, model);
	}
	
	public ModelAndView tracksubmit(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException
	{
		Map model = new HashMap();
		// The request contents are ignored. The "redirect:" prefix makes Spring send an HTTP
		// redirect to this path, and the empty model adds no query parameters to it.
		return new ModelAndView("redirect:/bridgegate/dashboard/treports", model);

	}
}
