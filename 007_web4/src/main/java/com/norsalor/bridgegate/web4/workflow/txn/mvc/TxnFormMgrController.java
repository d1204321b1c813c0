/*
 * Serves the transaction search and list screen: it builds the search parameters, fills the
 * drop-down data for the form, runs the list action and can bulk-change the status of the
 * transactions found. formBackingObject rebuilds or reuses a TxnSearchParams, and createBinder
 * copies the multi-valued request fields onto it. referenceData and listTxns then normalize the
 * same filters and store them in the session under TRANSACTION_SEARCH_PARAMS. listTxns sets a
 * session flag "listTxns" that the next referenceData call consumes, so its GET-time reset runs
 * only when no list action came just before. A status change flows changeTxnStatus →
 * getTransactionList → doChangeTxnStatus → logEventsExecutor, with queued-workflow reprocessing
 * paused for the whole run.
 */
package com.norsalor.bridgegate.web4.workflow.txn.mvc;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.web4.workflow.txn.TxnSearchParams;
import com.norsalor.bridgegate.web4.workflow.txn.svc.ITxnService;
import com.norsalor.bridgegate.web4.workflow.txn.svc.TxnServiceImpl;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;

/**
 * Transactional form for search and list transactions.
 */
public class TxnFormMgrController extends ExtAbstractMultiFormController {
	/**
	 * Source of the current user and the account references. changeTxnStatus creates a new
	 * SessionManager if none was injected.
	 */
	private SessionManager sessionMgr;
	private IAuthService authService;
	private IGroupService groupService;
	
	/**
	 * Search and workflow lookup service. getTransactionList falls back to a new TxnServiceImpl
	 * when this is null.
	 */
	private ITxnService txnService;
	private ListBoxInputUtil lbInputUtil;
	
	private String successView2;
	/**
	 * Supplies the workflow-group and workflow maps that referenceData puts in the model for the
	 * form's selectors.
	 */
	private WorkFlowMgrController wfMgrController;
	private IServerService serverService;

	public TxnFormMgrController() {
		super();
	}

	
	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}
	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}
	
	public IServerService getServerService() {
		return serverService;
	}
	public void setServerService(IServerService serverService) {
		this.serverService = serverService;
	}
	
	public ITxnService getTxnService() {
		return txnService;
	}
	public void setTxnService(ITxnService txnService) {
		this.txnService = txnService;
	}
	
	public IAuthService getAuthService() {
		return authService;
	}
	public void setAuthService(IAuthService authService) {
		this.authService = authService;
	}
	
	public String getSuccessView2() {
		return successView2;
	}
	public void setSuccessView2(String successView2) {
		this.successView2 = successView2;
	}

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}
	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}
	
	public IGroupService getGroupService() {
		return groupService;
	}
	public void setGroupService(IGroupService groupService) {
		this.groupService = groupService;
	}
	
	public WorkFlowMgrController getWfMgrController() {
		return wfMgrController;
	}
	public void setWfMgrController(WorkFlowMgrController wfMgrController) {
		this.wfMgrController = wfMgrController;
	}
	

	public void afterPropertiesSet() throws Exception {
	}
	
	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		TxnSearchParams command = new TxnSearchParams();
		String mode = (String) request.getAttribute("MODE");		
		String reqUri = (String) request.getSession().getAttribute("ORIG_URI");
		String prevReqUri = (String) request.getSession().getAttribute("PREV_URI");
		
		if(null==mode && reqUri==null) {
			return command;
		}

		if (!"POST".equals(request.getMethod()) && (reqUri == null || !reqUri.equals(prevReqUri)))
		{
			if (request.getSession().getAttribute("listTxns") != null) {
			}
		}
		
		// Coming from the summary page, or asking for the last 500 or a cleared filter, removes
		// the saved search before the GET reuse below. The fresh command with its reset date range
		// is then what survives.
		if ("/bridgegate/ops/txn/summary".equals(prevReqUri)
				|| "LAST500".equals(mode)
				|| "CLEARFILTER".equals(mode)) {
			request.getSession().removeAttribute("TRANSACTION_SEARCH_PARAMS");
			command.initDateRange();
		}

		// Only GETs reuse the saved search; a POST is always bound onto a new object, so submitted
		// fields never mix with stale session values.
		if (!"POST".equals(request.getMethod()))
		{
			if (request.getSession().getAttribute("TRANSACTION_SEARCH_PARAMS") != null)
			{
				command = (TxnSearchParams) request.getSession().getAttribute("TRANSACTION_SEARCH_PARAMS");
			}
		}
		
		// A link search starts from a new object filled from request attributes (account, workflow
		// group, transaction id range). This discards any reused or reset command from the steps
		// above.
		if ("txnLinksSrch".equals(mode))
		{
			command = new TxnSearchParams();
			command.setAccountName((String)request.getAttribute("WFACCNT"));
			command.setWfGroup((String)request.getAttribute("WFGROUP"));
			command.setTransactionIdRngFm((String)request.getAttribute("TXNRNGFM"));
			command.setTransactionIdRngTo((String)request.getAttribute("TXNRNGTO"));
		}
		
		// Count rule: an ORIG_URI ending in txn/search in any case, e.g. "/x/TXN/Search", turns
		// the total-count query on. A command already skipping the count gets its date range
		// reset. Any other URI, when values are not retained, resets the range and turns
		// count-skipping on.
		if(reqUri!=null && reqUri.toLowerCase().endsWith("txn/search"))
		{
			command.setSkipTotalCountQuery(false);
		}
		else if(command.isSkipTotalCountQuery())
		{
			command.initDateRange();
		}

		else if(reqUri!=null && !reqUri.toLowerCase().endsWith("txn/search") && !command.isRetainValues())
		{
			command.initDateRange();
			command.setSkipTotalCountQuery(true);
		}
		return command;
	}

	/**
	 * Only POST is treated as a submission, so a GET with query parameters always renders the form
	 * instead of running onSubmit-style handling.
	 */
	@Override
	protected boolean isFormSubmission(HttpServletRequest request)
	{
		boolean retVal = false;
		retVal = "POST".equals(request.getMethod());
    	return retVal;
	}

	/**
	 * Builds the model for the form. Account scope is the single account's name, or "ALL" when the
	 * user has zero or several accounts, in which case their names also go into ACCNTS_LIST. Group
	 * and workflow selections are taken from the command only when longer than one character.
	 */
	protected Map referenceData(HttpServletRequest request, Object object, Errors errors)
			throws CommandExecutionException
	{
		Map model = new HashMap();
		
		String accountName = "";
		ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
		
		String accnts[] = new String[_accounts.size()];
		if (_accounts != null && _accounts.size() == 1)
		{
			accountName = (_accounts.get(0)).getAccountName();
		}
		else
		{
			accountName = "ALL";
			for (int i = 0; i < _accounts.size(); i++)
			{
				Account accnt = _accounts.get(i);
				accnts[i] = accnt.getAccountName();
			}

			model.put("ACCNTS_LIST", accnts);
		}
		
		request.setAttribute("ACCOUNT_NAME", accountName);
		model.put("ACCOUNT_NAME", accountName);
		
		String formAccountName = request.getParameter("accountName");
		// The command's account name wins over the request parameter only when it has at least two
		// characters; a one-letter value such as "A" is ignored.
		if (object != null && ((TxnSearchParams) object).getAccountName() != null &&
				((TxnSearchParams) object).getAccountName().length() > 1)
		{
			formAccountName = ((TxnSearchParams) object).getAccountName();
		}
	
		String wfGroup = null;
		if (object != null && ((TxnSearchParams) object).getWfGroup() != null &&
				((TxnSearchParams) object).getWfGroup().length() > 1)
		{
			wfGroup = ((TxnSearchParams) object).getWfGroup();
		}
		
		if (accountName != null && formAccountName != null &&
				! accountName.equals(formAccountName))
		{
		}
		
		// The group map is built for the resolved account scope ("ALL" or the single account),
		// with the currently chosen group passed along.
		Map wfGroupsForAccount = wfMgrController.getWfItems(request, accountName, wfGroup, false);
		model.put("WORKFLOW_GROUPS", wfGroupsForAccount);
		
		String wkflw = null;
		if (object != null && ((TxnSearchParams) object).getWfNameSplit() != null &&
				((TxnSearchParams) object).getWfNameSplit().length() > 1)
		{
			wkflw = ((TxnSearchParams) object).getWfNameSplit();
		}
		
		// With a group chosen, workflows are limited to that group and the chosen workflow.
		// Otherwise workflows are fetched with a null account, i.e. not narrowed by group.
		if (wfGroup != null && wfGroup.length() > 1)
		{
			Map wokflowsForAccount = wfMgrController.getWFsByWfgs(request, accountName, wfGroup, wkflw, false);
			model.put("WORKFLOWS", wokflowsForAccount);
		}
		else
		{
			Map wokflowsForAccount = wfMgrController.getWFsByAcc(request, null, false);														
			model.put("WORKFLOWS", wokflowsForAccount);
		}
		
		// The flag set by listTxns is consumed here and removed, so exactly one following render
		// skips the reset below and keeps the values listTxns prepared.
		boolean notListTxns = true;
		if (request.getSession().getAttribute("listTxns") != null) {
			notListTxns = false;
			request.getSession().removeAttribute("listTxns");
		}
		
		// Plain GET render: same normalization as listTxns. The account becomes the session scope,
		// or wfAccountName when both it and wfSrchField are non-empty. "ALL" group and name become
		// null, paging restarts at 0, and any failure leaves an empty result list in the model.
		if (!"POST".equals(request.getMethod()) && notListTxns) {
			try {
				((TxnSearchParams) object).setAccountName(accountName);
							
				if (((TxnSearchParams) object).getWfAccountName() != null &&
						((TxnSearchParams) object).getWfAccountName().length() > 0 &&
						((TxnSearchParams) object).getWfSrchField() != null &&
						((TxnSearchParams) object).getWfSrchField().length() > 0) {
					((TxnSearchParams) object).setAccountName(((TxnSearchParams) object).getWfAccountName());
				}
			
				((TxnSearchParams) object).setWfGroup(wfGroup != null && !"ALL".equals(wfGroup) ? wfGroup : null);
			
				// The raw name is exposed before "ALL" is mapped to null, so the view still shows
				// "ALL" as the selection.
				String wfname = ((TxnSearchParams) object).getWfName();
				request.setAttribute("WORKFLOW_ITEM_NAME", wfname);
				model.put("WORKFLOW_ITEM_NAME", wfname);
			
				((TxnSearchParams) object).setWfName(wfname != null && !"ALL".equals(wfname) ? wfname : null);
				((TxnSearchParams) object).setSearchType(((TxnSearchParams) object).getSearchTypeForParams());
			
				((TxnSearchParams) object).setLowerLimit(0);
			
				// A non-positive page size falls back to 50: qty 0 or -1 gives 50, qty 100 stays
				// 100.
				int qty = ((TxnSearchParams) object).getQty();
				((TxnSearchParams) object).setQty(qty > 0 ? qty : 50);
			} catch (Exception e) {
				model.put("TRANSACTION_SEARCH_LIST", new ArrayList());									
			}
		
			request.getSession().setAttribute("TRANSACTION_SEARCH_PARAMS", object);
		}
		
		// Stored for every request type, so the next GET in formBackingObject picks up these exact
		// parameters.
		request.getSession().setAttribute("TRANSACTION_SEARCH_PARAMS", object);
	
		request.getSession().setAttribute("TOTAL_RECORDS", (((TxnSearchParams) object).getTotalRecordsFound()));

		// Direction, host and id-type boxes come from static maps on TxnSearchParams, not from the
		// current command.
		Map<String, String> dataDirections = TxnSearchParams.getDataConnections();
		model.put("DATADIRECTIONS", lbInputUtil.listDynPDCDirectionBox(null, dataDirections));

		Map<String, String> hostAddesses = TxnSearchParams.getHostAddresses();
		model.put("HOSTADDRESSES", lbInputUtil.listDynHostNamesBox(null, hostAddesses, false));
		
		Map<String, String> as2IdTypes = TxnSearchParams.getIdTypes();
		model.put("SRCHIDTYPES", lbInputUtil.listDynAS2IDTypeBox(null, as2IdTypes));
		
		String accOption = (String)sessionMgr.getAccountOption(request);
		model.put("ACCOUNTS", lbInputUtil.listDynAccsBox(null, _accounts, true));
		
		return model;
	}
	
	/**
	 * List action for the form. It resolves the account scope like referenceData and honours
	 * CLEARFILTER. It always enables the total-count query and applies a bulk status change when
	 * requested. It then normalizes the filters and saves them with the listTxns flag before
	 * returning the success view.
	 */
	public ModelAndView listTxns(HttpServletRequest request, HttpServletResponse response,
			TxnSearchParams form, BindException errors) 
			throws CommandExecutionException, ServletRequestBindingException 
	{
		long tm = System.nanoTime();
		
		Map model = new HashMap();
		
		String accountName = "";
	
		ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
				
		String accnts[] = new String[_accounts.size()];
		if (_accounts != null && _accounts.size() == 1)
		{
			accountName = (_accounts.get(0)).getAccountName();
		}
		else
		{
			accountName = "ALL";
			for (int i = 0; i < _accounts.size(); i++)
			{
				Account accnt = _accounts.get(i);
				accnts[i] = accnt.getAccountName();
			}
			
			model.put("ACCNTS_LIST", accnts);
		}
		
		request.setAttribute("ACCOUNT_NAME", accountName);
		model.put("ACCOUNT_NAME", accountName);
	
		String mode = (String) request.getAttribute("MODE");
		
		// The session account is set before any status change, so changeTxnStatus searches within
		// the user's own scope. The wfAccountName override at 382 applies only afterwards.
		form.setAccountName(accountName);
		
		if ("CLEARFILTER".equals(mode))
		{
			request.getSession().removeAttribute("TRANSACTION_SEARCH_PARAMS");
			form.initDateRange();
		}
		
		form.setSkipTotalCountQuery(false);
		
		String statusChgType = form.getStatusChgType();
		
		// A status change needs changeStat=changestat and a statusChgType of ALL_WFS or
		// SELECTED_WFS; any other type does nothing here.
		String changeStat = request.getParameter("changeStat");
		if (changeStat != null && "changestat".equals(changeStat))
		{			
			if (statusChgType != null && "ALL_WFS".equals(statusChgType))
			{
				changeTxnStatus(model, request, form, "ALL_WFS", LocaleContextHolder.getLocale());
			}
			else if (statusChgType != null && "SELECTED_WFS".equals(statusChgType))
			{
				changeTxnStatus(model, request, form, "SELECTED_WFS", LocaleContextHolder.getLocale());
			}			
		}
		
		if (form.getWfAccountName() != null && form.getWfAccountName().length() > 0
				&& form.getWfSrchField() != null && form.getWfSrchField().length() > 0) {
				form.setAccountName(form.getWfAccountName());
		}
		
		try {
			String wfgroup = form.getWfGroup();
			form.setWfGroup(wfgroup != null && !"ALL".equals(wfgroup) ? wfgroup : null);
		
			String wfname = form.getWfName();
			request.setAttribute("WORKFLOW_ITEM_NAME", wfname);
			model.put("WORKFLOW_ITEM_NAME", wfname);
		
			form.setWfName(wfname != null && !"ALL".equals(wfname) ? wfname : null);
			form.setSearchType(form.getSearchTypeForParams());
		
			form.setLowerLimit(0);
		
			int qty = form.getQty();
			form.setQty(qty > 0 ? qty : 50);
		} catch (Exception e) {
			model.put("TRANSACTION_SEARCH_LIST", new ArrayList());									
		}
		
		// TOTAL_RECORDS is not put into this model here, so a missing or null value gives
		// NumberFormatException from Long.valueOf and falls back to 0.
		Long totalRecs = 0L;
		try {
			totalRecs = Long.valueOf((String) model.get("TOTAL_RECORDS"));
		} catch (NumberFormatException nfe) {
			totalRecs = 0L;
		}
					
		// The saved parameters plus the listTxns flag make the following referenceData keep them
		// instead of re-normalizing.
		request.getSession().setAttribute("TRANSACTION_SEARCH_PARAMS", form);
		request.getSession().setAttribute("listTxns", "listTxns");
		
		// nanoTime difference divided by 1,000,000 gives milliseconds; 250,000,000 ns is logged as
		// 250 ms.
		Log.debug(this.getClass(), () -> "txnsList() elapsed time " +
				DateUtil.formatTimeString((((System.nanoTime()) - tm) / 1000000),  Locale.getDefault()));

		return new ModelAndView(getSuccessView());
	}
	
	@Override
	protected ServletRequestDataBinder createBinder(HttpServletRequest request, Object command) throws Exception {
		// Handles multi-select and select fields explicitly. When a value is sent it is copied
		// onto the command; when it is absent on a POST the field is cleared, to null or "ALL". A
		// POST with no TRANSACTION_STATUSES checked therefore drops the status filter, while a GET
		// keeps whatever the command already had.
		ServletRequestDataBinder binder = super.createBinder(request, command);
		
		String[] paramValues = request.getParameterValues( "TRANSACTION_STATUSES" );
		if (paramValues != null && paramValues.length > 0)
		{
			((TxnSearchParams) command).setTransactionStatus(paramValues);
		}
		else if ("POST".equals(request.getMethod()))
		{
			((TxnSearchParams) command).setTransactionStatus(null);
		}
		
		String[] txnchgstat = request.getParameterValues( "txnchgstat" );
		if (txnchgstat != null && txnchgstat.length > 0)
		{
			((TxnSearchParams) command).setTransactionsForStatusChange(txnchgstat);
		}
		else if ("POST".equals(request.getMethod()))
		{
			((TxnSearchParams) command).setTransactionsForStatusChange(null);
		}
		
		String dataDirection = request.getParameter("dataDirection");
		if (dataDirection != null && dataDirection.length() > 0)
		{
			((TxnSearchParams) command).setDataDirection(dataDirection);
		}
		else if ("POST".equals(request.getMethod()))
		{
			((TxnSearchParams) command).setDataDirection("ALL");
		}
		
		String srchidType = request.getParameter("srchidType");
		if (srchidType != null && srchidType.length() > 0)
		{
			((TxnSearchParams) command).setSrchidType(srchidType);
		}
		else if ("POST".equals(request.getMethod()))
		{
			((TxnSearchParams) command).setSrchidType("ALL");
		}

		return binder;
	}

	/**
	 * For each transaction found, resolves its workflow from the transaction, then from the
	 * service, then from the active threads, ignoring lookup errors. Transactions whose workflow,
	 * session or inner transaction is missing are skipped. Update rows and cancel ids are
	 * collected first and persisted in one batch after the loop.
	 */
	protected void changeTxnStatus(Map model, HttpServletRequest request, 
			TxnSearchParams form, String statusChgType, Locale locale) {
		
		Log.info(this.getClass(), " changeTxnStatus() started.");
		StringBuffer errors = new StringBuffer();
		List<Transaction> transactionList = getTransactionList(model, request, 
				form, statusChgType, locale, true);
		if (sessionMgr == null) {
			sessionMgr = new SessionManager();
		}

		User user = (User) sessionMgr.getUser(request);
		Account account = new Account();
		ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
		if (_accounts != null && _accounts.size() == 1) {
			account = (_accounts.get(0));
		} else {
			account = new Account();
		}

		WorkFlowPersister wfPersister = WorkFlowPersister.getInstance();
		boolean sendCancelEvent = false;
		String existingStatus = "";
		ArrayList queuedList = null;
		List<String[]> txnsToUpdate = new ArrayList
				<String[]>();
		List<String[]> queuedToUpdate = new ArrayList
				<String[]>();
		HashSet<String> txnsToCancel = new HashSet
				<String>();
		
		try {
			Iterator<Transaction> itr = transactionList.iterator();
				while (itr.hasNext()) {
					Transaction txn = itr.next();
				
					String transId = txn.getTransactionId();
					Workflow workflow = (Workflow)txn.getWorkflowItem();
							
					if (workflow == null) {
						try {
							workflow = txnService.getWorkFlowByTxnId(transId, locale);
							if (workflow == null) {
								workflow = ActiveThreads.getInstance().getWorkflow(transId);
							}
						} catch (Throwable nfe) {
						}
					}

					if (workflow != null && workflow.getWfSession() != null && workflow.getWfSession().getTransaction() != null) 
					{
						Transaction trans = workflow.getWfSession().getTransaction();
			
						String status = form.getChangeStatus();
		
						if (trans.getStatus() != null) {
							existingStatus = trans.getStatus();
						}
					
						// Queued work on this workflow pauses queued-workflow reprocessing while
						// items are changed. The finally at 659 re-allows it whatever happens.
						queuedList = workflow.getWfItemsByStatus(IWorkflowStatus.STATUS_QUEUED, 
								workflow.getItemList());
						if ( 
								(queuedList != null && !queuedList.isEmpty())
								|| existingStatus.equalsIgnoreCase(IWorkflowStatus.STATUS_QUEUED)
						) {
							WebUtil.stopReprocessingQueuedWorkflows();
						}
					
						String comment = "";
						sendCancelEvent = false;
						// A PROCESSING transaction only gets a cancel event. A queued one has its
						// queued items marked REMOVED_FROM_QUEUE, with a timestamped note naming
						// the user, after temp archive files for them are cleaned up.
						if ( existingStatus.equalsIgnoreCase(IWorkflowStatus.STATUS_PROCESSING) ) {
							sendCancelEvent = true;
						}
						else if ( 
							(queuedList!=null && !queuedList.isEmpty())
							|| existingStatus.equalsIgnoreCase(IWorkflowStatus.STATUS_QUEUED)
						) {
							try {
								// Pattern gives month/day/year with a 12-hour clock and AM/PM
								// marker, used as the prefix of each appended message.
								SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
								String dtStr = formatter.format(new Date()).toString();

								ArrayList queuedItemList = workflow.getWfItemsByStatus(IWorkflowStatus.STATUS_QUEUED, 
								workflow.getItemList());
							
								if ( queuedItemList!=null && !queuedItemList.isEmpty()) {
									txnService.cleanupTempArchiveFilesExecutor(workflow, existingStatus, queuedItemList);
								
									Iterator itr2 = queuedItemList.iterator();
									while (itr2.hasNext()) {
										IWorkflowItem queuedItem = (IWorkflowItem)itr2.next();
										queuedItem.setStatus(IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE);
											queuedItem.appendStatusMessage(dtStr 
												+ 	": " + LocalizedText.getLocalizedString("MSG_QUEUE_REMOVED", 
													LocaleContextHolder.getLocale()) + " - " + user.getUserName());

										// Queued-item row: workflow id, new status, tokenized item
										// status messages, and tokenized workflow variables; an
										// absent container gives "" in that slot.
										String[] arr = new String[4];
										arr[0] = queuedItem.getWorkflowId();
										arr[1] = queuedItem.getStatus();
										if (queuedItem.getStatusContainer() != null
												&& queuedItem.getStatusContainer().getStatusMessagesEncodedIterable() != null) {
											arr[2] = wfPersister.tokenize(queuedItem.getStatusContainer().getStatusMessagesEncodedIterable());
										} else {
											arr[2] = "";
										}
										if (workflow.getStatusContainer() != null
												&& workflow.getStatusContainer().getWfItemVariables() != null) {
											arr[3] = wfPersister.tokenize(workflow.getStatusContainer().getWfItemVariables());
										} else {
											arr[3] = "";
										}
										queuedToUpdate.add(arr);
									}
								}
							} catch (Exception e) {
								Log.debug(this.getClass(), e.getMessage());
							}							
						}

						try {
							SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
							String dtStr = formatter.format(new Date()).toString();
								// Only a non-null target status that differs from the current one
								// is applied. The audit line (time, user, localized "changed
								// from", old, "to", new, "<br>") is appended after any existing
								// comment with a "<br>" separator.
								if (status != null && !(trans.getStatus().equals(status))) {
								if (trans.getComment() != null && trans.getComment().length() > 0) {
									comment = trans.getComment() + "<br>" + dtStr + " " + user.getUserName() + "->"
										+ LocalizedText.getLocalizedString("_FRG_STAT_CHANGED_FROM_", 
												LocaleContextHolder.getLocale()) + " " + trans.getStatus() 
										+ 	LocalizedText.getLocalizedString("_FRG_TO_", 
												LocaleContextHolder.getLocale()) + " " + status + "<br>";
								} else {
									comment = dtStr + " " + user.getUserName() + "->"
										+ LocalizedText.getLocalizedString("_FRG_STAT_CHANGED_FROM_", 
												LocaleContextHolder.getLocale())+ " " + trans.getStatus() 
										+ 	LocalizedText.getLocalizedString("_FRG_TO_", 
												LocaleContextHolder.getLocale()) + " " + status + "<br>";
								}
								
								trans.setComment(comment);
								trans.appendStatusMessage(comment);
								trans.setStatus(status);
								workflow.setStatus(status);
								
								// Transaction row: transaction id, comment, new transaction
								// status, workflow id, workflow status, tokenized workflow
								// variables or "", status message.
								String[] arr = new String[7];
								arr[0] = trans.getTransactionId();
								arr[1] = trans.getComment();
								arr[2] = trans.getStatus();
								arr[3] = workflow.getWorkflowId();
								arr[4] = workflow.getStatus();
								if (workflow.getStatusContainer() != null
										&& workflow.getStatusContainer().getWfItemVariables() != null) {
									arr[5] = wfPersister.tokenize(workflow.getStatusContainer().getWfItemVariables());
								} else {
									arr[5] = "";
								}
								arr[6] = trans.getStatusMessage();
								txnsToUpdate.add(arr);
								
							}
							
						} catch (Exception e) {
								Log.debug(this.getClass(), e);
								errors.append(LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET", 
											LocaleContextHolder.getLocale()))
							.append("<BR>");
						}
						
						// The HashSet keeps each transaction id once even if it qualifies both as
						// processing and as user-cancelled.
						if ( sendCancelEvent || IWorkflowStatus.STATUS_USER_CANCELLED.equals(status)) { 
							txnsToCancel.add(trans.getTransactionId());
						}
						
						// The same error buffer is stored under MSG_PROBLEM, so later errors
						// appear in the one session message.
						if (errors != null && errors.length() > 0) {
							request.getSession().setAttribute("MSG_PROBLEM", errors);
						}
					}
					
					
				}
					
				try {
					// A false result means a database update failed; the localized update error is
					// then added to the session message.
					if (!doChangeTxnStatus(txnsToUpdate, queuedToUpdate, txnsToCancel, user, account)) {
						errors.append(LocalizedText.getLocalizedString("EXCEPTION_TRANS_INFO_UPDT", 
								LocaleContextHolder.getLocale())).append("<BR>");
						request.getSession().setAttribute("MSG_PROBLEM", errors);
					}
					
				} catch (Exception e) {
					Log.debug(this.getClass(), e.getMessage());
				}	
			} catch (Exception e) {
				Log.debug(this.getClass(), e.getMessage());
			} finally {
				WebUtil.allowReprocessQueuedWorkflows();
			}
		
		Log.info(this.getClass(), " changeTxnStatus() finished.");
	}
	
	/**
	 * Order matters: cancel events go out first, then the transaction rows and the queued-item
	 * rows are written. User events are logged only if neither write threw. Empty or null
	 * collections skip their step, so an empty run returns true.
	 */
	private boolean doChangeTxnStatus(List<String[]> txnsToUpdate, 
			List<String[]> queuedToUpdate, HashSet<String> txnsToCancel, 
			User user, Account account) {
		// false when a status change could not be stored; its user events are then not logged
		boolean saved = true;
			
		try {
			Log.info(this.getClass(), " doChangeTxnStatus started.");
				
			try {
				WorkFlowPersister wfPersister = WorkFlowPersister.getInstance();
					
				if (txnsToCancel != null && !txnsToCancel.isEmpty()) {
					try {
						Log.debug(this.getClass(), () -> "sending WorkflowCancelEvent for transactions=" + txnsToCancel);
						SystemManager.sendWorkflowCancelEvent(txnsToCancel, user.getUserName());
					} catch (Exception e) {
						Log.debug(this.getClass(), () -> e.getMessage());
					} finally {
						// The stopper is built in finally, so it is constructed with a copy of the
						// ids and the user even when sending the cancel event failed.
						ActiveThreads.ActiveThreadStopper stopper = 
							new ActiveThreads.ActiveThreadStopper(new ArrayList
								(txnsToCancel), user);
					}					
				}					

				if (txnsToUpdate != null && !txnsToUpdate.isEmpty()) {					
					try {
						wfPersister.updateStatusChgTransactions(txnsToUpdate);
					} catch (Exception e) {
						Log.error(this.getClass(), e.getMessage(), e);
						saved = false;
					}
				}
					
				if (queuedToUpdate != null && !queuedToUpdate.isEmpty()) {
					try {
						wfPersister.updateStatusChgQueuedItems(queuedToUpdate);
					} catch (Exception e) {
						Log.error(this.getClass(), e.getMessage(), e);
						saved = false;
					}
				}
					
				if (saved) {
					logEventsExecutor(txnsToUpdate, user, account);
				}
					
			} catch (Exception se) {
				Log.debug(this.getClass(), () -> se.getMessage());
			}

			Log.info(this.getClass(), " doChangeTxnStatus finished.");
		} catch (Exception ae) {
			Log.debug(this.getClass(), () -> ae.getMessage());
		}
		return saved;
	}	
	
	/**
	 * Logs the status-change user events on a new single-thread executor created per call, so the
	 * request thread returns without waiting. The task shuts down its own executor after logging
	 * and forces shutdownNow in finally, so the thread does not outlive this one job. Logging
	 * failures are only written to the debug log.
	 */
	public void logEventsExecutor(List<String[]> txnsToUpdate, 
			User user, Account account) {
		try {
			if (txnsToUpdate != null && !txnsToUpdate.isEmpty()) {
				ExecutorService executor = Executors.newSingleThreadExecutor();
				executor.submit(() -> {
					try {
						try {
							UserEventPersister.logEvents(txnsToUpdate, user, account);
						} catch (Exception e) {
							Log.debug(this.getClass(), e.getMessage());
						}

						executor.shutdown();
						executor.awaitTermination(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Log.debug(this.getClass(), () -> "logEventsExecutor() error: " + e.getMessage(), e);
					} finally {
						if(!executor.isTerminated()){
							Log.debug(this.getClass(), () -> "logEventsExecutor() executor is not terminated().");
						}
						
						executor.shutdownNow();
						Log.debug(this.getClass(), () -> "logEventsExecutor() calling executor shutdownNow().");
					}
				});
			}
		} catch (Exception e) {
			Log.debug(this.getClass(), () -> e.getMessage());
		}
	}

	/**
	 * Fetches the transactions to change, always passing limitForChgStatus from the caller (true
	 * from changeTxnStatus). Any failure, or a statusChgType other than the two handled, yields an
	 * empty list, which makes the status change a no-op.
	 */
	private List<Transaction> getTransactionList(Map model, HttpServletRequest request
			, TxnSearchParams form, String statusChgType, Locale locale
			, boolean limitForChgStatus) {
		
		List<Transaction> transactionList = new ArrayList<>();
		try {
			
			if (txnService == null) {
				txnService = new TxnServiceImpl();
			}

			// Selected mode switches the search to TXNLIST; the ids ticked in txnchgstat reach the
			// form through createBinder.
			if (statusChgType != null && statusChgType.equals("SELECTED_WFS")) {
				try {
					form.setSearchType("TXNLIST");

					model = txnService.getTransactionsBy(model, form
							, LocaleContextHolder.getLocale()
							, limitForChgStatus);
					
				} catch (Exception e) {
				}
			}
			
			else if (statusChgType != null && statusChgType.equals("ALL_WFS")) {
				// All mode repeats listTxns' normalization but sets qty to 0 instead of the
				// default 50, with paging restarting at 0.
				try {
					
					String wfgroup = form.getWfGroup();
					form.setWfGroup(wfgroup != null && !"ALL".equals(wfgroup) ? wfgroup : null);
	
					String wfname = form.getWfName();
					request.setAttribute("WORKFLOW_ITEM_NAME", wfname);
					model.put("WORKFLOW_ITEM_NAME", wfname);
	
					form.setWfName(wfname != null && !"ALL".equals(wfname) ? wfname : null);
	
					form.setSearchType(form.getSearchTypeForParams());
					
					form.setLowerLimit(0);
					form.setQty(0);
					
					model = txnService.getTransactionsBy(model, form
							, LocaleContextHolder.getLocale()
							, limitForChgStatus);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// The service returns the model map, and the transactions are read from its
			// TRANSACTION_SEARCH_LIST entry.
			if (model.get("TRANSACTION_SEARCH_LIST") != null) {
				transactionList = (ArrayList) model.get("TRANSACTION_SEARCH_LIST");
			}	

		} catch (Exception e) {
			Log.debug(this.getClass(), e.getMessage());
		}		
		
		return transactionList;
	}
}
