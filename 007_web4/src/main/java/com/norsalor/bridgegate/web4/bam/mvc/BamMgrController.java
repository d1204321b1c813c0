/*
 * Spring multi-action controller behind the business-activity-monitoring pages: each public
 * handler fills a model map and returns it with a view name injected through a setter. Handlers
 * call the private helpers in a set order. Account info comes first, because its ACCOUNT_NAME
 * feeds the workflow-group lookup. Workflow info, any write action and the data query follow, and
 * refresh-rate info comes last. Scope comes from the session's account list: exactly one account
 * pins a page to it, and otherwise "ALL" admits any account the user holds. The rule-form helpers
 * read and update a Rule kept in the session under "_rule".
 */
package com.norsalor.bridgegate.web4.bam.mvc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.bam.ConnectionStats;
import com.norsalor.bridgegate.bam.EventHistory;
import com.norsalor.bridgegate.bam.Rule;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.bam.svc.IBamService;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * The session manager, services and workflow controller must be injected before any handler runs,
 * since each handler uses them directly.
 */
public class BamMgrController extends ExtMultiActionController {

	/**
	 * Logical view names, one per handler, set through the setters below; each handler returns its
	 * own.
	 */
	private String bamView;

	private String bamNotifView;

	private String bamResolveView;

	private String bamRulesView;

	private String bamRuleEditView;

	/**
	 * Supplies the current user and session account list that every handler uses for scoping.
	 */
	private SessionManager sessionMgr;

	/**
	 * Used only to build the workflow-group choices for the filter boxes.
	 */
	private WorkFlowMgrController wfMgrController;

	/**
	 * Source of connection stats, exceeded-socket flags, per-account workflow lists and data
	 * connections.
	 */
	private IBamService bamService;

	private String bamFormTreeView;

	private String bamConnView;

	/**
	 * Renders the misfire-instruction list boxes for getMisfireInsts.
	 */
	private ListBoxInputUtil lbInputUtil;

	/**
	 * Supplies an account's calendars when getWfsAndCals switches account.
	 */
	private IScheduleService scheduleService;

	/**
	 * Dashboard summary. It loads the event history, keeps rows in scope and buckets them by
	 * status: red for ALERT, yellow for WARN, green for anything else.
	 */
	public ModelAndView bamView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		Map model = new HashMap();
		User _user = (User) sessionMgr.getUser(request);
		// One session account pins the page to it; no accounts or several accounts give ALL, which
		// then matches any account the user owns.
		String accountName = "";
		ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
		if (_accounts != null && _accounts.size() == 1) {
			accountName = _accounts.get(0).getAccountName();
		} else {
			accountName = "ALL";
		}

		List<EventHistory> bamAlertsRed = new ArrayList<EventHistory>(1);
		List<EventHistory> bamAlertsYellow = new ArrayList<EventHistory>(1);
		List<EventHistory> bamAlertsGreen = new ArrayList<EventHistory>(1);

		try {
			// All four filters are null here, and scoping is applied in memory below. If the load
			// fails, the outer catch leaves three empty lists.
			List<EventHistory> list = BridgegatePersister.getInstance().getBamEventHistory(null, null, null, null);
			Iterator<EventHistory> itr = list.iterator();
			while (itr.hasNext()) {
				// The per-row try keeps one bad row from emptying the whole dashboard; the row is
				// logged and skipped.
				try {
					EventHistory eventHist = itr.next();
					// Example: with ALL, a row for account B shows only if B is among the user's
					// accounts; with the single account A, only rows whose monitor account equals
					// A show.
					if (
							(("ALL".equals(accountName) && _user.getAccountNames().contains(eventHist.getRuleMonitorAccount())) 
									|| ( !"ALL".equals(accountName) && accountName.equals(eventHist.getRuleMonitorAccount())) 
						      ) ) {
							if ("WARN".equals(eventHist.getStatus())) {
								bamAlertsYellow.add(eventHist);
							} else if ("ALERT".equals(eventHist.getStatus())) {
								bamAlertsRed.add(eventHist);
							} else {
								bamAlertsGreen.add(eventHist);
							}
						}
					} catch (Exception ex) {
						Log.error(this.getClass(), " "+ ex.getMessage());
					    ex.printStackTrace();
					}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		model.put("bamAlertsRed", bamAlertsRed);
		model.put("bamAlertsYellow", bamAlertsYellow);
		model.put("bamAlertsGreen", bamAlertsGreen);

		// Counts go to the view as strings.
		model.put("bamAlertsRedSize", "" + bamAlertsRed.size());
		model.put("bamAlertsYellowSize", "" + bamAlertsYellow.size());
		model.put("bamAlertsGreenSize", "" + bamAlertsGreen.size());

		// false selects the dashboard refresh rate, not the connection monitor's.
		model = getRefreshRateInfo(model, request, response, false);

		return new ModelAndView(bamView, model);
	}

	/**
	 * Connection monitor page. It can clear stats, then buckets ConnectionStats by status. It can
	 * also hide duplicate warnings and warnings on ports that also have a compliant entry, and it
	 * lists sockets over their maximum.
	 */
	public ModelAndView bamConnView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {

		Map model = new HashMap();
		User _user = (User) sessionMgr.getUser(request);

		// Order matters: getAccountInfo sets ACCOUNT_NAME, which getWorkflowGroupInfo needs to
		// build its group list.
		model = getAccountInfo(model, request, response);
		String accountName = (String) model.get("ACCOUNT_NAME");

		model = getWorkflowGroupInfo(model, accountName, request, response);
		String workflowGroupName = (String) model.get("WORKFLOW_GROUP_NAME");

		model = getWorkflowInfo(model, request, response);
		String workflowName = (String) model.get("WORKFLOW_ITEM_NAME");

		String fromPage = request.getParameter("fromPage");
		String actionReq = request.getParameter("actionReq");
		String actionSet = request.getParameter("actionSet");
		String portKey = request.getParameter("portKey");

		// Clearing runs before the stats are read, so the page shows the cleared state.
		// CLEARALLSTATS passes the literal key ALL, and CLEARSTATS needs a portKey.
		if ( "CLEARALLSTATS".equals(actionSet) ) {
			bamService.clearConnectionStats("ALL");
		} else if ( "CLEARSTATS".equals(actionSet) && portKey != null ) {
			bamService.clearConnectionStats(portKey);
		}

		// Both hide options default on. Once the form posts back (fromPage present), an unticked
		// box sends no parameter and turns its option off. Example: on a first visit both are on;
		// after a submit with only hideCompliant ticked, hideDupe becomes null.
		String hideDupe = "hideDupe";
		if ( fromPage != null && request.getParameter("hideDupe") == null ) {
			hideDupe = null;
		}
		String hideCompliant = "hideCompliant";
		if ( fromPage != null && request.getParameter("hideCompliant") == null ) {
			hideCompliant = null;
		}

		model.put("hideDupe", hideDupe);
		model.put("hideCompliant", hideCompliant);

		String[] filterStatuses = null;
		// Filter precedence: the request parameter, then a request attribute (upper-cased) that
		// overrides it, then the parameter again on POST. Any ALL entry clears the filter.
		try {
			filterStatuses = request.getParameterValues("BAMFILTER");
			if (request.getAttribute("BAMFILTER") != null) {
				filterStatuses = new String[1];
				filterStatuses[0] = ((String) request.getAttribute("BAMFILTER")).toUpperCase();
			}
			if ("POST".equals(request.getMethod())) {
				filterStatuses = request.getParameterValues("BAMFILTER");
			}

			if (hasALLFilterStatus(filterStatuses)) {
				filterStatuses = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		List<ConnectionStats> bamAlertsRed = new ArrayList<ConnectionStats>(1);
		List<ConnectionStats> bamAlertsYellow = new ArrayList<ConnectionStats>(1);
		List<ConnectionStats> bamAlertsGreen = new ArrayList<ConnectionStats>(1);
		List<String> compliantPorts = new ArrayList<String>(1);

		try {
			List<ConnectionStats> connectionStatsList = bamService.getAllConnectionStats();
			Iterator<ConnectionStats> itr = connectionStatsList.iterator();
			while (itr.hasNext()) {
				try {
					ConnectionStats connectionStats = itr.next();
					// Same scope rule as bamView: ALL admits the user's accounts, and otherwise
					// only an exact account match is kept.
					if ( (accountName.equals("ALL") && _user.getAccountNames().contains(connectionStats.getAccount())) || accountName.equals(connectionStats.getAccount()) ) {
						if ("WARN".equals(connectionStats.getStatus())) {
							// With hideDupe on, a warning is kept only when it is on the primary;
							// with it off, every warning is kept. Alerts and compliant entries are
							// never dropped by this option.
							if ( hideDupe == null || ( "hideDupe".equalsIgnoreCase(hideDupe) && connectionStats.isOnPrimary() ) ) {
								bamAlertsYellow.add(connectionStats);
							}
						} else if ("ALERT".equals(connectionStats.getStatus())) {
							bamAlertsRed.add(connectionStats);
						} else {
							bamAlertsGreen.add(connectionStats);
							// Compliant ports are collected for the hideCompliant pass below.
							compliantPorts.add( connectionStats.getListeningPort() );
						}
					}
				} catch (Exception ex) {
					Log.error(this.getClass(), " "+ ex.getMessage());
					ex.printStackTrace();
				}
			}

			// Drops warnings whose listening port also appears among compliant entries. Example:
			// if port 5000 has both a WARN and a compliant entry, its warning goes; a WARN on 5001
			// alone stays. The pass is skipped when there are no compliant entries, since nothing
			// could match.
			if ( "hideCompliant".equalsIgnoreCase(hideCompliant) && bamAlertsGreen.size() > 0 ) {
				List<ConnectionStats> bamAlertsYellowTemp = new ArrayList<ConnectionStats>(1);
				Iterator<ConnectionStats> itr1 = bamAlertsYellow.iterator();
				while (itr1.hasNext()) {
					try {
						ConnectionStats connectionStats = itr1.next();
						if (!compliantPorts.contains(connectionStats.getListeningPort())) {
							 bamAlertsYellowTemp.add(connectionStats);
						}
					} catch (Exception ex) {
						Log.error(this.getClass(), " "+ ex.getMessage());
						ex.printStackTrace();
					}
				}
				bamAlertsYellow = bamAlertsYellowTemp;
			}

			// check for anything that is exceeding max...
			List<String> allSocketsExceedMax = bamService.getAllSocketsExceedMax(accountName);
			// Only entries ending in "true" count, and each contributes its text before the first
			// "~". Example: "portA~true" and "portB~true" give " (portA, portB) ". An entry ending
			// in "true" but holding no "~" throws in substring, and the per-entry catch logs and
			// skips it.
			StringBuffer socketsExceedMaxStr = new StringBuffer(1);
			Iterator<String> itr1 = allSocketsExceedMax.iterator();
			while (itr1.hasNext()) {
				try {
					String socketsExceedMax = itr1.next();
					if ( socketsExceedMax != null && socketsExceedMax.endsWith("true") ) {
						// The first name opens the bracket; each later one is preceded by a comma.
						if ( socketsExceedMaxStr.length() > 0 ) 
							socketsExceedMaxStr.append(", ");
						else
							socketsExceedMaxStr.append(" (");

						socketsExceedMaxStr.append( socketsExceedMax.substring(0, socketsExceedMax.indexOf("~")) );
					}
				} catch (Exception ex) {
					Log.error(this.getClass(), " "+ ex.getMessage());
					ex.printStackTrace();
				}
			}
			// The key is set only when some socket exceeded, so the view can test for its
			// presence.
			if ( socketsExceedMaxStr.length() > 0 ) {
				socketsExceedMaxStr.append(") ");
				model.put("socketsExceedMaxStr", socketsExceedMaxStr.toString());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		model.put("bamAlertsRed", bamAlertsRed);
		model.put("bamAlertsYellow", bamAlertsYellow);
		model.put("bamAlertsGreen", bamAlertsGreen);

		model.put("bamAlertsRedSize", "" + bamAlertsRed.size());
		model.put("bamAlertsYellowSize", "" + bamAlertsYellow.size());
		model.put("bamAlertsGreenSize", "" + bamAlertsGreen.size());
		// The total counts what is shown, after both hide passes.
		model.put("bamAlertsTotalSize", "" + (bamAlertsRed.size() + bamAlertsYellow.size() + bamAlertsGreen.size()));

		// true selects the connection-monitor refresh rate and its own session key.
		model = getRefreshRateInfo(model, request, response, true);

		return new ModelAndView(bamConnView, model);
	}

	/**
	 * Returns true as soon as an entry in compliants shares aWarning's listening port. Any
	 * throwable, such as a null list or a null port on a compliant entry, is swallowed and gives
	 * false.
	 */
	public boolean hasCompliant(List<ConnectionStats> compliants, ConnectionStats aWarning) {
		boolean retVal = false;
		try {
			Iterator<ConnectionStats> itr = compliants.iterator();
			while (itr.hasNext()) { 
				ConnectionStats aCompliant = itr.next();
				if (aCompliant.getListeningPort().equals(aWarning.getListeningPort())) {
					retVal = true;
					break;
				}
			}
		} catch (Throwable t) {
		}
		return retVal;
	}
	
	/**
	 * Notification history: reads the status filter, queries event history for the account, group
	 * and workflow, and stores the filter in the session for bamResolveView.
	 */
	public ModelAndView bamNotifView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		Map model = new HashMap();

		model = getAccountInfo(model, request, response);
		String accountName = (String) model.get("ACCOUNT_NAME");

		model = getWorkflowGroupInfo(model, accountName, request, response);
		String workflowGroupName = (String) model.get("WORKFLOW_GROUP_NAME");

		model = getWorkflowInfo(model, request, response);
		// This reads WORKFLOW_, the selection as chosen, where bamConnView and bamResolveView read
		// the bare WORKFLOW_ITEM_NAME.
		String workflowName = (String) model.get("WORKFLOW_");

		try {
			String[] filterStatuses = null;
			filterStatuses = request.getParameterValues("BAMFILTER");
			if (request.getAttribute("BAMFILTER") != null) {
				filterStatuses = new String[1];
				filterStatuses[0] = ((String) request.getAttribute("BAMFILTER")).toUpperCase();
			}
			if ("POST".equals(request.getMethod())) {
				filterStatuses = request.getParameterValues("BAMFILTER");
			}

			if (hasALLFilterStatus(filterStatuses)) {
				filterStatuses = null;
			}

			List<EventHistory> eventHistory = BridgegatePersister.getInstance().getBamEventHistory(filterStatuses, accountName, workflowGroupName, workflowName);
			model.put("eventHistory", eventHistory);
			// Stored even when null. Under the servlet API, a null value removes the attribute,
			// and bamResolveView then uses the filter from its own request.
			request.getSession().setAttribute("LASTBAMNOTIFFILTER", filterStatuses);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		model = getRefreshRateInfo(model, request, response, false);

		return new ModelAndView(bamNotifView, model);
	}

	/**
	 * Resolve page. Any posted resolution is applied before the query, so the list it loads
	 * already shows the event as resolved.
	 */
	public ModelAndView bamResolveView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		Map model = new HashMap();

		model = getAccountInfo(model, request, response);
		String accountName = (String) model.get("ACCOUNT_NAME");

		model = getWorkflowGroupInfo(model, accountName, request, response);
		String workflowGroupName = (String) model.get("WORKFLOW_GROUP_NAME");

		model = getWorkflowInfo(model, request, response);
		String workflowName = (String) model.get("WORKFLOW_ITEM_NAME");

		// Must run after the account helpers and before the history query.
		model = resolveEvent(model, request, response);

		try {
			String[] filterStatuses = null;
			filterStatuses = request.getParameterValues("BAMFILTER");
			if (request.getAttribute("BAMFILTER") != null) {
				filterStatuses = new String[1];
				filterStatuses[0] = ((String) request.getAttribute("BAMFILTER")).toUpperCase();
			}
			if ("POST".equals(request.getMethod())) {
				filterStatuses = request.getParameterValues("BAMFILTER");
			}

			if (hasALLFilterStatus(filterStatuses)) {
				filterStatuses = null;
			}

			// A filter saved by bamNotifView overrides the one just read from the request.
			if (request.getSession().getAttribute("LASTBAMNOTIFFILTER") != null) {
				filterStatuses = (String[]) request.getSession().getAttribute("LASTBAMNOTIFFILTER");
			}
			List<EventHistory> eventHistory = BridgegatePersister.getInstance().getBamEventHistory(filterStatuses, accountName, workflowGroupName, workflowName);

			// If the filter matches nothing, the query is rerun unfiltered and the saved filter is
			// dropped, so later visits go back to the request's filter.
			if (eventHistory == null || eventHistory.size() < 1) {
				filterStatuses = null;
				eventHistory = BridgegatePersister.getInstance().getBamEventHistory(filterStatuses, accountName, workflowGroupName, workflowName);

				request.getSession().removeAttribute("LASTBAMNOTIFFILTER");
			}

			model.put("eventHistory", eventHistory);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		model = getRefreshRateInfo(model, request, response, false);

		return new ModelAndView(bamResolveView, model);
	}

	/**
	 * Rule list page. It can first change the status of one rule and its group, then loads rules
	 * grouped and collapses each group into its first rule, which carries the workflows of all
	 * members.
	 */
	public ModelAndView bamRulesView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {

		Map<String, Object> model = new HashMap<String, Object>();
		ArrayList<Rule> rules = null;

		// Read from request attributes, not parameters, so only server-side code that sets them
		// before reaching here can trigger an action.
		String targetOperation = (String) request.getAttribute("operation");
		String bamRule = (String) request.getAttribute("rule");

		model = getAccountInfo(model, request, response);
		String accountName = (String) model.get("ACCOUNT_NAME");

		model = getWorkflowGroupInfo(model, accountName, request, response);
		String workflowGroupName = (String) model.get("WORKFLOW_GROUP_NAME");

		// deleteRule, disableRule and enableRule map to the statuses DELETE, InActive and Active;
		// any other operation changes nothing.
		if ("deleteRule".equals(targetOperation)) {
			model = saveRuleStatus(model, bamRule, "DELETE", request, response);

		} else if ("disableRule".equals(targetOperation)) {
			model = saveRuleStatus(model, bamRule, "InActive", request, response);

		} else if ("enableRule".equals(targetOperation)) {
			model = saveRuleStatus(model, bamRule, "Active", request, response);
		}


		// Stays empty if loading fails, so the view always gets a list.
		rules = new ArrayList<Rule>(1);
		try {
			List<ArrayList<Rule>> groupRuleList = null;
			try {
				String[] filterStatuses = null;
				filterStatuses = request.getParameterValues("BAMFILTER");
				if (request.getAttribute("BAMFILTER") != null) {
					filterStatuses = new String[1];
					filterStatuses[0] = ((String) request.getAttribute("BAMFILTER")).toUpperCase();
				}
				if ("POST".equals(request.getMethod())) {
					filterStatuses = request.getParameterValues("BAMFILTER");
				}

				if (hasALLFilterStatus(filterStatuses)) {
					filterStatuses = null;
				}

				model = getWorkflowInfo(model, request, response);
				String workflowName = (String) model.get("WORKFLOW_");

				// If this throws, groupRuleList stays null; the iterator call below then throws
				// into the outer catch, and rules stays empty.
				groupRuleList = BridgegatePersister.getInstance().getBamRulesGrouped(filterStatuses, accountName, workflowGroupName, workflowName);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			Iterator<ArrayList<Rule>> itr = groupRuleList.iterator();
			while (itr.hasNext()) {
				try {

					ArrayList<Rule> ruleList = itr.next();

					// The first rule stands for its group, and each member, itself included, adds
					// its workflow key unless it is one of the three AS2 types skipped below.
					// Example: a group of rules on W1 and W2 yields one rule listing both. An
					// empty group throws at get(0) and is logged and skipped.
					Rule currentRule = ruleList.get(0);
					Iterator<Rule> itr2 = ruleList.iterator();
					while (itr2.hasNext()) {
						try {
							Rule aRule = itr2.next();
							if (!"BAM_AS2_UNKNOWN_PARTNERSHIP".equals(aRule.getRule_type())
								&& !"BAM_AS2_SEND_MESSAGE_ERRORS".equals(aRule.getRule_type())
								&& !"BAM_AS2_RECEIVE_MESSAGE_ERRORS".equals(aRule.getRule_type())
								) {
							WorkflowKey wfKey = new WorkflowKey(aRule.getMonitor_account(), aRule.getMonitor_wf_group(),
									aRule.getMonitor_workflow());
							currentRule.addWorkflow(wfKey);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					rules.add(currentRule);

				} catch (Exception ex) {
					Log.error(this.getClass(), " "+ ex.getMessage());
				    ex.printStackTrace();
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		model.put("bamRules", rules);

		model = getRefreshRateInfo(model, request, response, false);

		return new ModelAndView(bamRulesView, model);
	}

	/**
	 * Re-renders the rule form tree with the session rule. When the AID parameter names another
	 * account, it first reloads that rule's available workflows and calendars for the new account.
	 */
	public ModelAndView getWfsAndCals(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		String accountName = request.getParameter("AID");
		Rule rule = (Rule)request.getSession().getAttribute("_rule");
		// rebuild the lists only when a different account was chosen
		if (!StringUtils.isEmpty(accountName) && !StringUtils.equalsIgnoreCase(rule.getMonitor_account(), accountName)) {
			// The available lists and their Tot counterparts are each filled from their own
			// service call, using the current locale.
			rule.setWfsAvailList(bamService.getWorkflowsForAccountSorted(accountName,  LocaleContextHolder.getLocale()));
			rule.setWfsAvailListTot(bamService.getWorkflowsForAccountSorted(accountName,  LocaleContextHolder.getLocale()));
			rule.setCalsAvailList(scheduleService.getCalendars(accountName, LocaleContextHolder.getLocale()));
			rule.setCalsAvailListTot(scheduleService.getCalendars(accountName, LocaleContextHolder.getLocale()));
			// The account is set after the lists are built, so the next call compares against the
			// new account.
			rule.setMonitor_account(accountName);
			
			request.getSession().setAttribute("_rule", rule);
			
		}

		
		Map model = new HashMap();
		model.put("command", rule);
		return new ModelAndView(getBamFormTreeView(), model);
	}
	
	/**
	 * Finds the outbound EMAIL data connection named pdcName for the session rule's monitor
	 * account, stores its details on the rule and returns them. It returns an empty string when
	 * there is no rule, no name, no match or any failure; if several connections share the name,
	 * the last one wins.
	 */
	public String getPDCDetails(HttpServletRequest request, HttpServletResponse response, String pdcName) throws CommandExecutionException {
		String retVal = "";
		Map model = new HashMap();
		try {
			Rule rule = (Rule)request.getSession().getAttribute("_rule");
			if (rule != null && !StringUtils.isEmpty(pdcName)) {
				ArrayList<Account> _sessAccs = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
				List<String> accntList = new ArrayList<String>();
				// Flattens the session accounts to names for the service call. A null account list
				// throws here, and the catch turns that into an empty result.
				for (Account accnt: _sessAccs) {
					accntList.add(accnt.getAccountName());
				}
				String[] accnts = accntList.toArray(new String[accntList.size()]);
				Map<?, ?> mp = bamService.getDataConnections(request, sessionMgr, rule.getMonitor_account(), accnts, "EMAIL", "OUT", LocaleContextHolder.getLocale());
				// The service result carries the connections under the key PDCWrappers.
				List<PDCWrapper> connections = (List)mp.get("PDCWrappers");
				for (PDCWrapper pdcw: connections) {
					if (pdcName.equals(pdcw.getConnName())) {
						rule.setCurrentPDCDetail(pdcw.getDetails());
						retVal = pdcw.getDetails();
					}
				}
			}
			model.put("command", rule);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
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

	public void setWfMgrController(WorkFlowMgrController wfMgrController) {
		this.wfMgrController = wfMgrController;
	}

	public String getBamView() {
		return bamView;
	}

	public void setBamView(String bamView) {
		this.bamView = bamView;
	}

	public String getBamNotifView() {
		return bamNotifView;
	}

	public void setBamNotifView(String bamNotifView) {
		this.bamNotifView = bamNotifView;
	}

	public String getBamRulesView() {
		return bamRulesView;
	}

	public void setBamRulesView(String bamRulesView) {
		this.bamRulesView = bamRulesView;
	}

	public String getBamFormTreeView() {
		return bamFormTreeView;
	}

	public void setBamFormTreeView(String bamFormTreeView) {
		this.bamFormTreeView = bamFormTreeView;
	}
	
	public IBamService getBamService() {
		return bamService;
	}

	public void setBamService(IBamService bamService) {
		this.bamService = bamService;
	}


	/**
	 * No checks are run after injection.
	 */
	public void afterPropertiesSet() throws Exception {

	}

	public String getBamResolveView() {
		return bamResolveView;
	}

	public void setBamResolveView(String bamResolveView) {
		this.bamResolveView = bamResolveView;
	}

	public String getBamRuleEditView() {
		return bamRuleEditView;
	}

	public void setBamRuleEditView(String bamRuleEditView) {
		this.bamRuleEditView = bamRuleEditView;
	}
	
	/**
	 * Puts ACCOUNT_NAME in both the request attributes and the model, and the session accounts
	 * under ACCOUNTS. Example: accounts [A] give A, while [A, B] or none give ALL.
	 */
	private Map getAccountInfo(Map model, HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		String accountName = "";
		ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
		if (_accounts != null && _accounts.size() == 1) {
			accountName = _accounts.get(0).getAccountName();
		} else {
			accountName = "ALL";
		}

		request.setAttribute("ACCOUNT_NAME", accountName);
		model.put("ACCOUNT_NAME", accountName);

		// get accounts
		ArrayList<Account> _sessAccs = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
		model.put("ACCOUNTS", _sessAccs);

		return model;
	}

	/**
	 * Resolves the workflow choice from the wfSortBy parameter, then the WORKFLOW_ attribute, then
	 * the WORKFLOW_ parameter; a missing value or SELECT becomes ALL. WORKFLOW_ keeps the raw
	 * choice, and WORKFLOW_ITEM_NAME gets only the workflow name that WorkflowKey parses from a
	 * value containing "/".
	 */
	private Map getWorkflowInfo(Map model, HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		String workflowName = request.getParameter("wfSortBy");
		if (workflowName == null) workflowName = (String) request.getAttribute("WORKFLOW_");
		if (workflowName == null) workflowName = ServletRequestUtils.getStringParameter(request, "WORKFLOW_", null);
		if ("SELECT".equals(workflowName) || workflowName == null) workflowName = "ALL";
		model.put("WORKFLOW_", workflowName);

		if (workflowName.contains("/")) {
			WorkflowKey wfKey = new WorkflowKey(workflowName);
			if (wfKey != null)
				workflowName = wfKey.getWorkflowName();
		}
		model.put("WORKFLOW_ITEM_NAME", workflowName);

		return model;
	}

	/**
	 * Resolves the workflow-group choice with the same fallback order as getWorkflowInfo, stores
	 * it raw and as a display name, and loads the account's group choices.
	 */
	private Map getWorkflowGroupInfo(Map model, String accountName, HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		// get workflow group name from sortby box...
		String wfGroup = request.getParameter("wfGroupSortBy");
		if (wfGroup == null) wfGroup = (String) request.getAttribute("WORKFLOW_GROUP");
		if (wfGroup == null) wfGroup = ServletRequestUtils.getStringParameter(request, "WORKFLOW_GROUP", null);
		if ("SELECT".equals(wfGroup) || wfGroup == null) wfGroup = "ALL";
		model.put("WORKFLOW_GROUP", wfGroup);
		// Example: "A/G1" is stored raw under WORKFLOW_GROUP and as G1 under WORKFLOW_GROUP_NAME,
		// and "A/G1/G2" also gives G1. ALL has no "/" and stays ALL.
		if (wfGroup != null) {
			String[] theSplit = wfGroup.split("/");
			if (theSplit != null && theSplit.length >  1) wfGroup = theSplit[1]; /* don't show the top level */
		}
		model.put("WORKFLOW_GROUP_NAME", wfGroup);

		// The stripped group name, not the raw one, is passed when building the choices.
		Map wfGroupsForAccount = wfMgrController.getWfItemsSel(request, accountName, wfGroup, true, true);
		model.put("WORKFLOW_GROUPS", wfGroupsForAccount);

		return model;
	}

	/**
	 * Keeps two independent rates, the connection monitor's and the dashboard's, chosen by
	 * doConnMon. Each has its own request parameter and session key.
	 */
	private Map getRefreshRateInfo(Map model, HttpServletRequest request, HttpServletResponse response, boolean doConnMon) throws CommandExecutionException {
		if ( doConnMon ) {
			// take the refresh rate from the request, else from the session, else the portal default; remember it in the session
			String connmon_refreshrate = request.getParameter("connmon_refreshrate");   
			// The session key is suffixed with the server's local host name, so each name the
			// server answers on keeps its own rate.
			String CONNMON_REFRESHRATE = "CONNMON_REFRESHRATE" + request.getLocalName();
			if (connmon_refreshrate == null || connmon_refreshrate.isEmpty()) {
				connmon_refreshrate = (String) request.getSession().getAttribute(CONNMON_REFRESHRATE);
			}
			if (connmon_refreshrate == null || connmon_refreshrate.isEmpty()) {
				connmon_refreshrate = BridgeGateController.BAMPortalRefreshRate;
			}
			model.put("connmon_refreshrate", connmon_refreshrate);
			request.getSession().setAttribute(CONNMON_REFRESHRATE, connmon_refreshrate);
		}
		else {
			// Same precedence as the connection monitor branch: request, then session, then portal
			// default, saved back to the session.
			String refreshrate = request.getParameter("refreshrate");
			String BAMREFRESHRATE = "BAMREFRESHRATE" + request.getLocalName();
			if (refreshrate == null || refreshrate.isEmpty()) {
				refreshrate = (String) request.getSession().getAttribute(BAMREFRESHRATE);
			}
			if (refreshrate == null || refreshrate.isEmpty()) {
				refreshrate = BridgeGateController.BAMPortalRefreshRate;
			}
			model.put("refreshrate", refreshrate);
			request.getSession().setAttribute(BAMREFRESHRATE, refreshrate);

		}
		return model;
	}

	/**
	 * True when any value is exactly ALL, matched with case. A null or empty array gives false.
	 * Example: {"WARN", "ALL"} gives true, and {"all"} gives false.
	 */
	private boolean hasALLFilterStatus(String[] values) {
		boolean retVal = false;
		if (values != null) {
			for (String value : values) {
				if ("ALL".equals(value)) {
					retVal = true;
					break;
				}
			}
		}
		return retVal;
	}

	/*
	 * resolve parameters will come on an http post, noop for get...
	 */
	private Map resolveEvent(Map model, HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		// Any failure is printed and the model comes back unchanged, so the page still renders.
		try {
			if ("POST".equals(request.getMethod())) {
				String resolvenote = null;
				if (request.getParameter("resolvenote") != null)
					resolvenote = request.getParameter("resolvenote");

				String eventId = null;
				if (request.getParameter("EVENT_ID") != null)
					eventId = request.getParameter("EVENT_ID");

				if (eventId != null) {
					// Only positive whole-number ids are acted on; anything else is ignored.
					if (TextUtil.isPositiveIntegralNumeric(eventId)) {
						EventHistory event = BridgegatePersister.getInstance().getBamEventById(Integer.parseInt(eventId));
						User user = (User) sessionMgr.getUser(request);
						// Events of accounts the user does not hold are left untouched.
						if (!user.getAccountNames().contains(event.getRuleMonitorAccount())) {
							return model;
						}
						// Sets the id, the note (null when absent), the resolving user's name and
						// the status RESOLVED before saving.
						event.setId(Integer.parseInt(eventId));
						event.setResolution_notes(resolvenote);
						event.setResolved_by(user.getUserName());
						event.setStatus("RESOLVED");

						try {
							// A failed save is only printed; the page then lists the event as
							// stored.
							BridgegatePersister.getInstance().resolveBamEvent(event);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return model;
	}

	/**
	 * Sets status on the rule with id bamRuleId, or on every rule of its group when group_id is
	 * positive. It saves them in one call and logs one user event per rule, and it returns the
	 * model unchanged whatever happens.
	 */
	private Map saveRuleStatus(Map model, String bamRuleId, String status, HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {

		try {
			ArrayList<Rule> rules = new ArrayList<Rule>(1);
			if (bamRuleId != null) {
				if (TextUtil.isPositiveIntegralNumeric(bamRuleId)) {
					Rule rule = BridgegatePersister.getInstance().getBamRuleById(Integer.parseInt(bamRuleId));
					User user = (User) sessionMgr.getUser(request);
					// a rule of the user's accounts, or one made for "ALL" of them (as this session has them)
					if (rule != null && !user.getAccountNames().contains(rule.getMonitor_account())
							&& !("ALL".equals(rule.getMonitor_account()) && "ALL".equals(model.get("ACCOUNT_NAME")))) {
						return model;
					}
					// If fetching the group fails, the list stays empty and nothing is saved.
					if (rule != null && rule.getGroup_id() > 0) {

						try {
							List<Rule> groupRuleList = BridgegatePersister.getInstance().getBamRulesByGroupId(rule.getGroup_id());
							Iterator<Rule> itr = groupRuleList.iterator();
							while (itr.hasNext()) {
								Rule aRule = itr.next();
								aRule.setStatus(status);
								rules.add(aRule);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else if (rule != null) {
						rules.add(rule);
						rule.setStatus(status);
					}
					if (rules != null && (!rules.isEmpty())) {
						BridgegatePersister.getInstance().saveBamRules(rules);
					}
					
					try {
						for (Rule r : rules) {
							// DELETE maps to deleted and Active to enabled, both ignoring case;
							// any other status, such as InActive, maps to disabled. A logging
							// failure ends the loop but does not undo the save above.
							r.setPortalUserEventActionType("DELETE".equalsIgnoreCase(r.getStatus())?"BAM_RULE_DELETED":
								"Active".equalsIgnoreCase(r.getStatus())?"BAM_RULE_ENABLED":"BAM_RULE_DISABLED");
								WebUtil.logUserEvent(null, null, sessionMgr, request, LocaleContextHolder.getLocale(), 
									null, null, r);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return model;
	}

	public String getBamConnView() {
		return bamConnView;
	}

	public void setBamConnView(String bamConnView) {
		this.bamConnView = bamConnView;
	}

	/**
	 * Builds both misfire list boxes with the session rule's localized current instruction
	 * preselected. It returns the cron list for ADVANCED (any case) and the simple list otherwise.
	 * Expects a Rule under _rule in the session; the map is only scratch space.
	 */
	public LinkedHashMap<String, String> getMisfireInsts(HttpServletRequest request, HttpServletResponse response, String unit) throws CommandExecutionException {
		Rule rule = (Rule)request.getSession().getAttribute("_rule");
		Map model = new HashMap();
		String sortby = rule.getMisfireInstructionLocalized(rule.getMisfireInstruction());
		model.put("schedMisfireCronByLB", lbInputUtil.listSchedMisfireBox(sortby, Rule.getMisfireCronItems()));
		model.put("schedMisfireSimpleByLB", lbInputUtil.listSchedMisfireBox(sortby, Rule.getMisfireSimpleItems()));
		if ("ADVANCED".equalsIgnoreCase(unit)) {
			model.put("schedMisfireByLB", model.get("schedMisfireCronByLB"));
		} else {
			model.put("schedMisfireByLB", model.get("schedMisfireSimpleByLB"));
		}
		model.put("command", rule);
		return (LinkedHashMap)model.get("schedMisfireByLB");
	}

	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}

	public IScheduleService getScheduleService() {
		return scheduleService;
	}

	public void setScheduleService(IScheduleService scheduleService) {
		this.scheduleService = scheduleService;
	}


}
