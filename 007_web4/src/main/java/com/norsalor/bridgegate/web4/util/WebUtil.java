/*
 * Helpers for the web layer. They pull the host out of an endpoint URL and record audit events
 * when a schedule, service, monitoring rule, workflow or workflow item is switched. They also
 * pause and resume queued-workflow reprocessing in the QOS manager, tell cloud requests apart by
 * path, build a JSON string array and refresh the service pack notice held in the session. Events
 * flow from logUserEvent, which picks a localized template and fills its placeholders, into
 * saveUserEvent, which stores the text through the user event persister. The event and QOS helpers
 * log what they catch rather than throwing it.
 */
package com.norsalor.bridgegate.web4.util;

import com.google.common.base.Joiner;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.bam.Rule;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.services.QOSManager;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.support.ServicePack;
import com.norsalor.bridgegate.web4.support.svc.SupportServiceImpl;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class WebUtil
{

	/**
	 * Extract the Address from the endpoint Url.
	 */
	public String ExtractAddrFromUrl (String oUrl)
	{
		oUrl = oUrl.replaceFirst("http://", "");
		oUrl = oUrl.replaceFirst("https://", "");
		String[] ports = oUrl.split(":");
		// The length guard matters: ":" splits into an empty array, so the value is left as ":"
		// rather than indexed.
		if (ports.length > 0){
		    oUrl = ports[0];
		}

		String[] paths = oUrl.split("/");
		if (paths.length > 0){
			oUrl = paths[0];
		}
		return oUrl;
	}
	
	public static void logUserEvent ( Workflow workflow , 
									  IWorkflowItem wfItem , 
						              SessionManager sessionMgr,
						              HttpServletRequest request,
						              Locale locale,
						              Service service,
						              Schedule schedule
						            ) throws CommandExecutionException
	{
		// Same as the eight-argument form with no monitoring rule.
		logUserEvent(workflow, wfItem, sessionMgr, request, locale, service, schedule, null);
	}

	public static void logUserEvent ( Workflow workflow , 
									  IWorkflowItem wfItem , 
						              SessionManager sessionMgr,
						              HttpServletRequest request,
						              Locale locale,
						              Service service,
						              Schedule schedule,
						              Rule bamRule
						            ) throws CommandExecutionException
	{
		// The event is tied to an account only when the session holds exactly one account
		// reference; with none or several, the blank Account's id is recorded.
		User user = (User) sessionMgr.getUser(request);
		Account account = new Account();
		ArrayList<Account> _accounts = (ArrayList<Account>)sessionMgr.getAccountRefs(request);
		if (_accounts != null && _accounts.size() == 1){
			account = _accounts.get(0);
		}else{
			account = new Account();
		}
		
		try{
			DynamicText dt = null;
			// Branches are tested in order and only one runs: a schedule wins over a service, a
			// service over a rule, and a rule over a plain workflow change. Service events keep
			// this workflow prefix.
			String userEventType = "WORKFLOW_UPDATE_HISTORY_";
			// Generate the History Event to record this change.
			// 1. If schedule is not null, it means the Message is from the Schedule.
			if (schedule != null){
				userEventType = "SCHEDULE_UPDATE_HISTORY_";
	            if(!schedule.isEnabled()){
	            	dt = new DynamicText(LocalizedText.getLocalizedString("FRG_SCHED_DISABLED_EVENT", locale));
	            }else if(schedule.isEnabled()){
	            	dt = new DynamicText(LocalizedText.getLocalizedString("FRG_SCHED_ENABLED_EVENT", locale));
	            }	            
	            if (dt != null){
	                // Placeholders are filled by position, so their order must match the localized
	                // template: user, remote address and host, then schedule name and account
	                // name.
	                dt.setNextPlaceHolder(user.getUserName());
	                dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
					dt.setNextPlaceHolder(schedule.getName());
	                dt.setNextPlaceHolder(schedule.getAccountName());    
	            }            
			}else if (service != null){
	            if(!service.isEnabled()){
	            	dt = new DynamicText(LocalizedText.getLocalizedString("FRG_SVC_DISABLED", locale));
	            }else if(service.isEnabled()){
	            	dt = new DynamicText(LocalizedText.getLocalizedString("FRG_SVC_ENABLED", locale));
	            }	            
	            if(dt != null){
	                dt.setNextPlaceHolder(user.getUserName());
	                dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
					// workflow and its group must be non-null here; otherwise the exception is
					// caught below and nothing is saved.
					dt.setNextPlaceHolder(workflow.getWfGroup().getAccountName());
	                dt.setNextPlaceHolder(workflow.getWfGroup().getName());
	                dt.setNextPlaceHolder(workflow.getName());
	                dt.setNextPlaceHolder(service.getName());
	            }
			}else if (bamRule != null){
				userEventType = "BAM_RULE_UPDATE_HISTORY_";
				// Only these four action types, compared ignoring case, choose a template; any
				// other leaves dt null and no event is saved.
				if ("BAM_RULE_DISABLED".equalsIgnoreCase(bamRule.getPortalUserEventActionType())){
	            	dt = new DynamicText(LocalizedText.getLocalizedString("FRG_BAM_RULE_DISABLED", locale));
	            }else if ("BAM_RULE_ENABLED".equalsIgnoreCase(bamRule.getPortalUserEventActionType())){
	            	dt = new DynamicText(LocalizedText.getLocalizedString("FRG_BAM_RULE_ENABLED", locale));
	            }else if ("BAM_RULE_DELETED".equalsIgnoreCase(bamRule.getPortalUserEventActionType())){
	            	dt = new DynamicText(LocalizedText.getLocalizedString("FRG_BAM_RULE_DELETED", locale));
	            }else if ("BAM_RULE_MODIFIED".equalsIgnoreCase(bamRule.getPortalUserEventActionType())){
	            	dt = new DynamicText(LocalizedText.getLocalizedString("FRG_BAM_RULE_MODIFIED", locale));
	            }
				if(dt != null){
					dt.setNextPlaceHolder(user.getUserName());
					dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
					dt.setNextPlaceHolder(bamRule.getMonitor_account());
					dt.setNextPlaceHolder(bamRule.getMonitor_wf_group());
					dt.setNextPlaceHolder(bamRule.getMonitor_workflow());
					dt.setNextPlaceHolder(bamRule.getName());
				}				
			}else{
	            // With no item the workflow's own state is logged, and with an item the item's
	            // state. If workflow is null, no template is chosen and nothing is saved.
	            if(wfItem == null && workflow != null && !workflow.isEnabled()){
	            	dt = new DynamicText(LocalizedText.getLocalizedString("FRG_WF_DISABLED", locale));
	            }else if(wfItem == null && workflow != null && workflow.isEnabled()){
	            	dt = new DynamicText(LocalizedText.getLocalizedString("FRG_WF_ENABLED", locale));
	            }else if(workflow != null && wfItem != null && !wfItem.isEnabled()){
	            	dt = new DynamicText(LocalizedText.getLocalizedString("FRG_WFITEM_DISABLED", locale));
	            }else if(workflow != null && wfItem != null && wfItem.isEnabled()){
	            	dt = new DynamicText(LocalizedText.getLocalizedString("FRG_WFITEM_ENABLED", locale));
	            }
				if(dt != null)
				{
					dt.setNextPlaceHolder(user.getUserName());
					dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
					dt.setNextPlaceHolder(workflow.getWfGroup().getAccountName());
					dt.setNextPlaceHolder(workflow.getWfGroup().getName());
					dt.setNextPlaceHolder(workflow.getName());
				}				
			}
			if (dt != null){
				saveUserEvent (account.getAccountId(), user.getId(), userEventType, dt.getText());
			}
		}catch (Exception e){
			// Any failure while building the text, such as a null user, is logged only when debug
			// logging is on and is otherwise dropped.
			if (Log.isDebug(WebUtil.class)){
				Log.debug(WebUtil.class, " logUserEvent()", e);
			}	
		}
	}
	
	public static void saveUserEvent (	String accountId, 
										String userId, 
										String userEventType,
										String eventStr 
									 ){
		// Builds one event record and hands it to the persister singleton. A failure is logged at
		// debug level and not rethrown, so the caller's action goes on unaffected.
		try{
			UserEvent userEvent = new UserEvent();
			userEvent.setAccountId(accountId);
			userEvent.setUserId(userId);
			userEvent.setType(userEventType);
			userEvent.setDescription(eventStr);
			UserEventPersister.getInstance().logEvent(userEvent, false);
			
		}catch (Exception e)
		{
			if (Log.isDebug(WebUtil.class))
			{
				Log.debug(WebUtil.class, " logEvent()", e);
			}	
		}
	}
	
	/*
	 * Stop reprocessing queued workflows and wait until it has stopped
	 */
	public static void stopReprocessingQueuedWorkflows()
	{
		try
		{
			// Asks the QOS manager to stop, then polls every 100 ms until it no longer reports
			// reprocessing. There is no time limit, so the caller blocks for as long as
			// reprocessing runs.
			QOSManager.getInstance().stopReprocessingQueuedWorkflows();
			
			//wait till the reprocessing stops
			while (QOSManager.getInstance().isReprocessingQueuedWorkflows())
			{
				Thread.sleep(100);
			}
		}
		catch (Exception e)
		{
	    	//just log the exception and continue
			Log.debug(WebUtil.class, e.getMessage());
		}		
	}
	
	/*
	 * Allow reprocessing queued workflows
	 */
	public static void allowReprocessQueuedWorkflows()
	{
		try
		{
			// Clears the stop request, then polls every 100 ms, with no time limit, until the
			// manager no longer reports it. An interrupt during the sleep ends the wait through
			// the catch.
			QOSManager.getInstance().allowReprocessQueuedWorkflows();
			
			//wait till the stop request is cleared
			while (QOSManager.getInstance().isStopReprocessingQueuedWorkflows())
			{
				Thread.sleep(100);
			}
		}
		catch (Exception e)
		{
	    	//just log the exception and continue
			Log.debug(WebUtil.class, e.getMessage());
		}		
	}

	public static boolean isBGCloud(HttpServletRequest request)
	{
		boolean isCloud = false;
		try
		{
			// Matches by path prefix only, so "/cloudstore" also counts as cloud. Any exception
			// leaves the result false.
			isCloud = ((request.getRequestURI() != null) && (request.getRequestURI().startsWith("/cloud") || request.getRequestURI().startsWith("/auth_cloud")))?true:false;
		}
		catch (Exception e)
		{
			Log.debug(WebUtil.class, e.getMessage());
		}
		return isCloud;
	}
	
	public static String asJsonArray(Iterable<String> strings) {
		if (strings == null)
			return null;
		// Joining with "," and wrapping in quotes turns a and b into ["a","b"]. An empty iterable
		// gives "[]", and so does one holding a single empty string.
		String inner = Joiner.on("\",\"").join(strings);
		return (inner.isEmpty()) ? "[]" : "[\"" + inner + "\"]";
	}
	
	public static void checkForLatestServicePack(HttpServletRequest request, SessionManager sessionMgr)
	{
		if (!isBGCloud(request)){
			try{
				ServicePack latestServicePack = SupportServiceImpl.getLatestAvailableSP();

				// The pack is kept in the session only when it reports both latest and newer;
				// otherwise any stored notice is removed. A failure while fetching leaves the
				// session value as it was.
				if (latestServicePack != null && latestServicePack.getLatest() && latestServicePack.getNewer()){
					sessionMgr.setLatestServicePack(request, latestServicePack);
				}else{
					sessionMgr.removeLatestServicePack(request);
				}
			}catch (Exception ex){
				Log.info(WebUtil.class, "error checking latest service pack info: " + ex.getMessage());
			}
		}else{
			// Cloud requests never keep a service pack notice.
			sessionMgr.removeLatestServicePack(request);
		}
	}
	
}
