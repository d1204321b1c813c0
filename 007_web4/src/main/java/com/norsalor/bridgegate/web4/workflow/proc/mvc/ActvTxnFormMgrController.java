/*
 * Serves the active transactions screen as a Spring multi-form controller, with the command object
 * carried between requests in the session attribute ACTIVE_TRANSACTION_SEARCH_PARAMS. On non-POST
 * requests, formBackingObject reuses the stored search parameters, and referenceData builds the
 * account, workflow group, workflow and server lists and then queries the active transactions. On
 * POST, createBinder copies the selection and the requested action into the command, and
 * listActvTxns narrows the account and dispatches a stop request. Both stop paths choose workflows
 * through getTransactionList, mark each transaction user-cancelled with an appended audit comment,
 * and pass the collected rows and ids to doChangeActvTxnStatus. That method sends the cancel or
 * stop event, creates the thread stopper, persists the rows and logs user events.
 */
package com.norsalor.bridgegate.web4.workflow.proc.mvc;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.web4.workflow.proc.ActvTxnParams;
import com.norsalor.bridgegate.web4.workflow.proc.svc.IBGServicesService;
import com.norsalor.bridgegate.web4.workflow.svc.IWorkFlowService;
import com.norsalor.bridgegate.web4.workflow.txn.svc.ITxnService;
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;

public class ActvTxnFormMgrController extends ExtAbstractMultiFormController {
	private IBGServicesService bgservicesService;
	private ITxnService txnService;
	private IWorkFlowService wfService;
	private SessionManager sessionMgr;
	private ListBoxInputUtil lbInputUtil;
	private String listActvTxnView;
	/**
	 * Delegate that builds the workflow group and workflow lists for referenceData.
	 */
	private WorkFlowMgrController wfMgrController;
	private Msger msger;
	
	
	

	public IBGServicesService getBgservicesService() {
		return bgservicesService;
	}
	public void setBgservicesService(IBGServicesService bgservicesService) {
		this.bgservicesService = bgservicesService;
	}
	public ITxnService getTxnService() {
		return txnService;
	}
	public void setTxnService(ITxnService txnService) {
		this.txnService = txnService;
	}
	public String getListActvTxnView() {
		return listActvTxnView;
	}
	public void setListActvTxnView(String listActvTxnView) {
		this.listActvTxnView = listActvTxnView;
	}
	public SessionManager getSessionMgr() {
		return sessionMgr;
	}
	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public IWorkFlowService getWfService() {
		return wfService;
	}
	public void setWfService(IWorkFlowService wfService) {
		this.wfService = wfService;
	}
	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}
	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}
	public WorkFlowMgrController getWfMgrController() {
		return wfMgrController;
	}
	public void setWfMgrController(WorkFlowMgrController wfMgrController) {
		this.wfMgrController = wfMgrController;
	}
	
	public void afterPropertiesSet() throws Exception {
	}

	/**
	 * A POST always gets a fresh command for the binder to fill. Any other method resumes the
	 * session's saved parameters, so the filters survive page reloads.
	 */
	protected Object formBackingObject(HttpServletRequest _request)
	throws Exception {
		ActvTxnParams command = new ActvTxnParams();		
		if (!"POST".equals(_request.getMethod()) && _request.getSession().getAttribute("ACTIVE_TRANSACTION_SEARCH_PARAMS") != null){
			command = (ActvTxnParams)_request.getSession().getAttribute("ACTIVE_TRANSACTION_SEARCH_PARAMS");
		}
		return command;
	}

	/**
	 * Only POST counts as a submission. Every other method takes the form-display path, which
	 * calls referenceData.
	 */
	protected boolean isFormSubmission(HttpServletRequest _request) {
		boolean retVal = false;
		
		retVal = "POST".equals(_request.getMethod());
		
		return retVal;
	}


	protected Map referenceData(HttpServletRequest _request, Object _obj,
			Errors _errors) throws CommandExecutionException {
		Map model = new HashMap();
		
		String accountName = "";
		
		// With exactly one account, that account's name is used. Otherwise the name becomes "ALL"
		// and ACCNTS_LIST holds every account name; for example, accounts A and B give "ALL" and
		// [A, B], and no accounts give "ALL" and an empty list.
		ArrayList<Account> _accounts = (ArrayList)sessionMgr.getAccountRefs(_request);		
		String accnts[] = new String[_accounts.size()];
		
		if (_accounts != null && _accounts.size() == 1){
			accountName = _accounts.get(0).getAccountName();
		}else{
			accountName = "ALL";
			for(int i=0; i< _accounts.size (); i++ ){
				Account accnt = _accounts.get (i);
				accnts[i] = accnt.getAccountName ();
			}
			model.put("ACCNTS_LIST", accnts);
		}
		
		String formAccountName = ((ActvTxnParams)_obj).getAccountOptions();
		// Narrows to the account chosen on the form only if it differs from the current name and
		// is one of the user's accounts. For example, choosing "B" with accounts A and B gives
		// accountName "B" and ACCNTS_LIST [B]; an unknown name is ignored.
		if(	accountName != null && formAccountName != null && !formAccountName.isEmpty() && !accountName.equals(formAccountName)
				&& isUserAccount(_accounts, formAccountName)){
			accountName = formAccountName;
			accnts = new String[1];
			accnts[0] = formAccountName;
			model.put("ACCNTS_LIST", accnts);
		}
		
		_request.setAttribute("ACCOUNT_NAME", accountName);
		model.put("ACCOUNT_NAME", accountName);
		
		//build the requested Workflow Items list.				
		String wfGroup = null;
		// A group value of one character or less is treated as no group, and the same length rule
		// applies to the workflow name and the server below.
		if(_obj != null && ((ActvTxnParams)_obj).getWfGroup()!= null && ((ActvTxnParams)_obj).getWfGroup().length() > 1){
			wfGroup = ((ActvTxnParams)_obj).getWfGroup();
		}
		Map wfGroupsForAccount = this.wfMgrController.getWfItems(_request, accountName, wfGroup, false);
		model.put("WORKFLOW_GROUPS", wfGroupsForAccount);
		//END build the requested Workflow Items list.
		
		
		//build the requested Workflow Item list.
		String wkflw = null;
		if(_obj != null && ((ActvTxnParams)_obj).getWfNameSplit() != null 
				&& ((ActvTxnParams)_obj).getWfNameSplit().length() > 1){
			wkflw = ((ActvTxnParams)_obj).getWfNameSplit();
		}
		// With a group, only that group's workflows for the account are listed. Otherwise
		// workflows are fetched without an account name.
		if(wfGroup != null && wfGroup.length() > 1){
			Map wokflowsForAccount = this.wfMgrController.getWFsByWfgs(_request, accountName, wfGroup, wkflw, false);
			model.put("WORKFLOWS", wokflowsForAccount);
		}else{
			Map wokflowsForAccount = this.wfMgrController.getWFsByAcc(_request, null, false);
			model.put("WORKFLOWS", wokflowsForAccount);
		}
		//END build the requested Workflow Items list.
		
		String server = null;
		if(_obj != null && ((ActvTxnParams)_obj).getSrvrSelect() != null
				&& ((ActvTxnParams)_obj).getSrvrSelect().length() > 1	){
			server = ((ActvTxnParams)_obj).getSrvrSelect();
		}
		
		// The query runs only on non-POST requests. "ALL" is turned into null so the service sees
		// no filter for that field.
		if (!"POST".equals(_request.getMethod())){
			try {
				((ActvTxnParams)_obj).setAccountName(accountName);
				((ActvTxnParams)_obj).setWfGroup(wfGroup == null || "ALL".equals(wfGroup) ? null : wfGroup);
				((ActvTxnParams)_obj).setSrvrSelect(server == null || "ALL".equals(server) ? null : server);
				// The returned map replaces model, so keys put earlier survive only if the service
				// returns a map that still holds them.
				model = this.txnService.getActiveTransactions(model,(ActvTxnParams)_obj,LocaleContextHolder.getLocale());
			} catch (Exception e) {
				// On any failure the page gets an empty transaction list, and WORKFLOWS is
				// overwritten with an empty list instead of the map built above.
				model.put("TRANSACTION_SEARCH_LIST", new ArrayList());
				model.put("WORKFLOWS", new ArrayList());
			}		
	
			((ActvTxnParams)_obj).setTransactions((ArrayList)model.get("TRANSACTION_SEARCH_LIST"));	
			_request.getSession().setAttribute("ACTIVE_TRANSACTION_SEARCH_PARAMS", _obj);
		}
		
		// Stored on every request, not just non-POST ones, so the next GET's formBackingObject
		// picks up this command.
		_request.getSession().setAttribute("ACTIVE_TRANSACTION_SEARCH_PARAMS", _obj);
		
		//To populate application's account accountLB list
		((ActvTxnParams)_obj).setAccountOptions(formAccountName);
		// The final flag is true only when the user has at most one account.
		if (_accounts != null && _accounts.size() > 1){
			model.put("ACCOUNTS", this.lbInputUtil.listDynAccsBox(formAccountName, _accounts, false));
		}else{
			//only one account that's active for user no HTML select needed
			model.put("ACCOUNTS", this.lbInputUtil.listDynAccsBox(formAccountName, _accounts, true));
		}
		
		//To populate server Input list
		HashMap<String, String> srvrMap = ((HashMap<String, String>)model.get("SERVERS"));
		// SERVERS is absent when the query did not run or did not supply it. The server box is
		// then built from no values, and the result is also kept in the session.
		if(srvrMap == null){
			srvrMap = new HashMap<String, String>();
		}
		model.put("SERVERS", this.lbInputUtil.listDynSrvrsBox(server, srvrMap.values(), false));
		//Put the dynamic selectList in the session
		_request.getSession().setAttribute("SERVERS", model.get("SERVERS"));
		
		// Copies the chart mode to the session; this is null when the model holds none.
		String chartMode = (String)model.get("ACTVTXN_CHART_MODE");
		_request.getSession().setAttribute("ACTVTXN_CHART_MODE", chartMode);
		
		return model;
	}

	/**
	 * Handles the active transactions list request: applies any requested stop
	 * action and stores the search parameters in the session.
	 * 
	 * @param _request
	 *            HttpServletRequest Request Object
	 * @param _response
	 *            HttpServletResponse Response Object
	 * @return ModelAndView Model and view Object
	 */
	public ModelAndView listActvTxns(HttpServletRequest _request,
			HttpServletResponse _response, ActvTxnParams _form,BindException _errors)
			throws CommandExecutionException, ServletRequestBindingException {
		Map model = new HashMap();
		
		
		String formAccountName = _request.getParameter("accountOptions");
		// MODE is read from request attributes, so it can only be set by earlier server-side
		// processing, not by a request parameter.
		String mode = (String) _request.getAttribute("MODE");
		
		// Resolves resetmode from an attribute or a parameter, defaulting to "", so the check
		// below treats either source alike.
		getSetKeyValues(_request,model,"resetmode","");
		
		// Clearing the filter drops the saved parameters and discards the bound command, so the
		// session is refilled below from an empty ActvTxnParams.
		if ("CLEARFILTER".equals(mode) ||
				"CLEARFILTER".equals((String)model.get("resetmode"))) {
			// Clear the Active Transaction Search parameters from Session
			_request.getSession().removeAttribute(
					"ACTIVE_TRANSACTION_SEARCH_PARAMS");
			_form = new ActvTxnParams();
			_request.removeAttribute("resetmode");
			model.remove("resetmode");
			formAccountName = null;
		}
		
		String accountName = "";
		
		// Same account resolution as referenceData, except that with a single account no
		// ACCNTS_LIST is published.
		ArrayList<Account> _accounts = (ArrayList)sessionMgr.getAccountRefs(_request);
		String accnts[] = new String[_accounts.size()];
				
		if (_accounts != null && _accounts.size() == 1){
			accountName = _accounts.get(0).getAccountName();
			accnts = null;
		}else{
			accountName = "ALL";
			for(int i=0; i< _accounts.size (); i++ ){
				Account accnt = _accounts.get (i);
				accnts[i] = accnt.getAccountName ();
			}
			model.put("ACCNTS_LIST", accnts);
		}
		
		// accountOptions comes from the raw request parameter, not the bound value, and is null
		// after a filter reset.
		_form.setAccountOptions(formAccountName);
		if(	accountName != null && formAccountName != null && !formAccountName.isEmpty() && !accountName.equals(formAccountName)
				&& isUserAccount(_accounts, formAccountName)){
			accountName = formAccountName;
			accnts = new String[1];
			accnts[0] = formAccountName;
			model.put("ACCNTS_LIST", accnts);
		}
		
		_form.setAccountName(accountName);
		
		_request.setAttribute("ACCOUNT_NAME", accountName);
		model.put("ACCOUNT_NAME", accountName);
		
		String actionReq = _form.getActionReq();
		String statusChgType = _form.getStatusChgType();
		// "stopwf" only cancels transactions, while "stopallproc" also stops their workflows. Any
		// other action or change type does nothing.
		if (actionReq != null) {
			if ("stopwf".equals(actionReq)) {
				if (statusChgType != null && "ALL_WFS".equals(statusChgType)) {
					this.changeActvTxnStatus(model, _request, _form, "ALL_WFS", LocaleContextHolder.getLocale());
				} else if (statusChgType != null && "SELECTED_WFS".equals(statusChgType)) {
					this.changeActvTxnStatus(model, _request, _form, "SELECTED_WFS", LocaleContextHolder.getLocale());
				}

			} else if ("stopallproc".equals(actionReq)) {
				if (statusChgType != null && "ALL_WFS".equals(statusChgType)) {
					this.actvTxnStopAllProc(model, _request, _form, "ALL_WFS", LocaleContextHolder.getLocale());
				} else if (statusChgType != null && "SELECTED_WFS".equals(statusChgType)) {
					this.actvTxnStopAllProc(model, _request, _form, "SELECTED_WFS", LocaleContextHolder.getLocale());
				}
			}
		}
		// The workflow name is exposed as received, before "ALL" is turned into null for the
		// group, name and server filters.
		try {
			String wfgroup = _form.getWfGroup();
			_form.setWfGroup(wfgroup == null || "ALL".equals(wfgroup) ? null : wfgroup);
			
			String wfname = _form.getWfName();
			_request.setAttribute("WORKFLOW_ITEM_NAME", wfname);
			model.put("WORKFLOW_ITEM_NAME", wfname);
			_form.setWfName(wfname == null || "ALL".equals(wfname) ? null : wfname);
			
			String server = _form.getSrvrSelect();
			_form.setSrvrSelect(server == null || "ALL".equals(server) ? null : server);
		} catch (Exception e) {
			model.put("TRANSACTION_SEARCH_LIST", new ArrayList());
			model.put("WORKFLOWS", new ArrayList());
		}

		

		// This handler never puts TRANSACTION_SEARCH_LIST itself. Unless the block above failed,
		// model.get returns null here, and that is what the command stores.
		_form.setTransactions((ArrayList)model.get("TRANSACTION_SEARCH_LIST"));
		_request.getSession().setAttribute("ACTIVE_TRANSACTION_SEARCH_PARAMS",
				_form);

		String chartMode = (String)model.get("ACTVTXN_CHART_MODE");
		_request.getSession().setAttribute("ACTVTXN_CHART_MODE", chartMode);
		// The local model is not handed to the view; only the request and session attributes set
		// above reach it.
		return new ModelAndView(this.getSuccessView());
	}

	/**
	 * Copies the selected transactions, the requested action, the refresh rate
	 * and the status change type from the request into the command.
	 */
	@Override
	protected ServletRequestDataBinder createBinder(HttpServletRequest request,
			Object command) throws Exception {
		// The values are set on the command when the binder is created, alongside the binding
		// Spring performs itself.
		ServletRequestDataBinder binder = super
				.createBinder(request, command);

		// wfpause carries the ids of the checked rows. On a POST with none checked, the selection
		// is reset to null; on other methods the existing selection is kept.
		String[] wfpause = request.getParameterValues("wfpause");

		if (wfpause != null && wfpause.length > 0) {
			((ActvTxnParams) command).setTransactionsForStatusChange(wfpause);
		}else{
			if ("POST".equals(request.getMethod())){
				((ActvTxnParams) command).setTransactionsForStatusChange(null);
			}
		}
		
		//Set ActionReq
		String actionReq = request.getParameter("actionReq");
		// A POST without actionReq resets it to "", so listActvTxns dispatches no stop action.
		if (actionReq != null && actionReq.length() > 0) {
			((ActvTxnParams) command).setActionReq(actionReq);
		}else{
			if ("POST".equals(request.getMethod())){
				((ActvTxnParams) command).setActionReq("");
			}
		}
		
		//Set refresh rate
		String refreshrate = request.getParameter("refreshrate");
		if (refreshrate != null && refreshrate.length() > 0) {
			((ActvTxnParams) command).setRefreshrate(refreshrate);
		}
				
		//Set status change type
		String statusChgType = (String)request.getAttribute("statusChgType");
		if (statusChgType != null && statusChgType.length() > 0) {
			((ActvTxnParams) command).setStatusChgType(statusChgType);
		}

		return binder;
	}

	/**
	 * Cancels the chosen active transactions and records the status change.
	 * 
	 * @param _request
	 *            HttpServletRequest Request Object
	 */
	protected void changeActvTxnStatus(Map model, HttpServletRequest _request,
				ActvTxnParams _form, String statusChgType, Locale _clientLocale) {
		// Collects localized error lines for every transaction that fails, and publishes them as
		// MSG_PROBLEM.
		StringBuffer errors = new StringBuffer();

		// get transaction list
		List<Workflow> transactionList = getTransactionList(_form,
				statusChgType, _clientLocale);

		User user = (User) this.sessionMgr.getUser(_request);
		
		// Setup the account
		Account account = new Account();		
		// Only a user with exactly one account gets that account; otherwise an empty Account is
		// passed on to event logging.
		ArrayList<Account> _accounts = (ArrayList)sessionMgr.getAccountRefs(_request);
		if (_accounts != null && _accounts.size() == 1){
			account = _accounts.get(0);
		}else{
			account = new Account();
		}
		
	
		// change the status on each transaction in the list
		WorkFlowPersister wfPersister = WorkFlowPersister.getInstance();

		// Holds one status row per changed transaction; the set keeps each transaction id once
		// even if it is selected twice.
		List<String[]> txnsToUpdate = new ArrayList<String[]>();
		HashSet<String> txnsToCancel = new HashSet<String>();

		try {
			Iterator<Workflow> itr = transactionList.iterator();
			while (itr.hasNext()) {
				Workflow workflow = itr.next();
				
				// Workflows without a session or transaction are skipped entirely and produce no
				// row and no cancel.
				if(workflow != null && workflow.getWfSession() != null 
						&& workflow.getWfSession().getTransaction() != null){
					Transaction trans = workflow.getWfSession().getTransaction();
					// The target status is always user-cancelled. The check below therefore skips
					// only transactions already in that state, and the cancel step further down
					// runs for every visited transaction.
					String status = IWorkflowStatus.STATUS_USER_CANCELLED;	
					String comment = "";
					
					
					try {
						// Produces a month/day/year timestamp on a 12-hour clock with an AM/PM
						// marker.
						SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
						String dtStr = formatter.format(new Date()).toString();
						// The audit line reads: timestamp, user name, "->", localized "changed
						// from", old status, localized "to", new status, then <br>. Any existing
						// comment is kept ahead of it, separated by <br>. A null current status
						// throws here and lands in the catch.
						if (status != null && !trans.getStatus().equals(status)) {
							if (trans.getComment() != null
									&& trans.getComment().length() > 0) {
								comment = trans.getComment()
										+ "<br>"
										+ dtStr 
										+ " "
										+ user.getUserName()
										+ "->"
										+ LocalizedText
												.getLocalizedString(
														"_FRG_STAT_CHANGED_FROM_",
														LocaleContextHolder.getLocale())
										+ " "
										+ trans.getStatus()
										+ LocalizedText.getLocalizedString(
												"_FRG_TO_",
												LocaleContextHolder.getLocale())
										+ " " + status + "<br>";
							} else {
								comment = dtStr 
										+ " "
										+ user.getUserName()
										+ "->"
										+ LocalizedText
												.getLocalizedString(
														"_FRG_STAT_CHANGED_FROM_",
														LocaleContextHolder.getLocale())
										+ " "
										+ trans.getStatus()
										+ LocalizedText.getLocalizedString(
												"_FRG_TO_",
												LocaleContextHolder.getLocale())
										+ " " + status + "<br>";
							}							
							// statusRow runs after these setters, so the row carries the new
							// comment, the new status and the updated status message.
							trans.setComment(comment);
							trans.appendStatusMessage(comment);
							trans.setStatus(status);							
							workflow.setStatus(status);
								
							txnsToUpdate.add(statusRow(trans, workflow, wfPersister));
						}
					} catch (Exception e) {
						// A failure is logged, and a localized error line is added; the loop then
						// goes on with the next workflow.
						Log.error(this.getClass(), e);
						errors.append(
								LocalizedText.getLocalizedString(
										"ERR_TRANS_INFO_GET",
										LocaleContextHolder.getLocale())).append(
								"<BR>");
					}			
				
					// if the transaction is currently running then it will get
					// stopped.
					if (IWorkflowStatus.STATUS_USER_CANCELLED.equals(status)) {
						// Already-cancelled transactions get no row, but their ids are still sent
						// for cancellation.
						txnsToCancel.add(trans.getTransactionId());
					}
					if (errors != null && errors.length() > 0) {
						_request.getSession().setAttribute("MSG_PROBLEM",
								errors);
					}
				}
			}
			try {
				// The overload without workflows takes the cancel-only branch of
				// doChangeActvTxnStatus.
				doChangeActvTxnStatus(txnsToUpdate, txnsToCancel, user, account);
			} catch (Exception e) {
				Log.debug(this.getClass(), e.getMessage());
			}
		} catch (Exception e) {
			// This also catches a null list from getTransactionList, in which case nothing is
			// cancelled and only a debug line is logged.
			Log.debug(this.getClass(), e.getMessage());
		}
	}

		private void doChangeActvTxnStatus(final List<String[]> txnsToUpdate,
				final HashSet<String> txnsToCancel, final User user, final Account account) {
			// Passes null, so no workflow stop event is sent.
			doChangeActvTxnStatus(txnsToUpdate, txnsToCancel, user, account, null);
		}

		/**
		 * Runs on the calling request thread. The event is sent first, then the stopper is created
		 * in a finally, so it is created even if sending fails. Persisting and user-event logging
		 * follow, each in its own try, so one failure does not block the later steps.
		 */
		private void doChangeActvTxnStatus(final List<String[]> txnsToUpdate,
				final HashSet<String> txnsToCancel, final User user, final Account account, final HashSet<String> wfsToStop) {
			try{
						Log.info(this.getClass(), " changeActvTxnStatusThread started.");					
						try {
							WorkFlowPersister wfPersister = WorkFlowPersister.getInstance(); 

								// Stop the chosen workflows, otherwise cancel the chosen transactions
								if(wfsToStop != null && !wfsToStop.isEmpty()){
									try{
										if(Log.isDebug(this.getClass())){
											Log.debug(this.getClass(), "sending ActvTxnStopAllWorkflowProcessingActionEvent for workflows=" + wfsToStop);
										}
										// The stop event carries both the transaction ids and the
										// workflow keys. The stopper in the finally gets the
										// workflow keys, whereas the cancel branch hands it
										// transaction ids.
										SystemManager.sendActvTxnStopAllWorkflowProcessingEvent(txnsToCancel, user.getUserName(), wfsToStop);
									}catch(Exception e){
										Log.debug(this.getClass(), e.getMessage());
									}finally{
										new ActiveThreads.ActiveThreadStopper(new ArrayList<String>(wfsToStop), user);
									}										
								}else if (txnsToCancel != null && !txnsToCancel.isEmpty()) {
									try{
										if(Log.isDebug(this.getClass())){
											Log.debug(this.getClass(), "sending WorkflowCancelEvent for transactions=" + txnsToCancel);
										}
										SystemManager.sendWorkflowCancelEvent(txnsToCancel, user.getUserName());											
									}catch(Exception e){
										Log.debug(this.getClass(), e.getMessage());
									}finally{
										new ActiveThreads.ActiveThreadStopper(new ArrayList<String>(txnsToCancel), user);
									}
								}
									
								// Rows are persisted before the user events are logged, and both
								// steps are skipped when no transaction changed status.
								if(txnsToUpdate != null && !txnsToUpdate.isEmpty()){
									try{
										wfPersister.updateStatusChgTransactions(txnsToUpdate);
									}catch(Exception e){
										Log.debug(this.getClass(), e.getMessage());
									}
								}
								
								if(txnsToUpdate != null && !txnsToUpdate.isEmpty()){
									try{
										UserEventPersister.logEvents(txnsToUpdate, user,account);
									}catch(Exception e){
										Log.debug(this.getClass(), e.getMessage());
									}
								}
								

						} catch (Exception e) {
							Log.debug(this.getClass(), e.getMessage());	
							//Don't need to do anything else here, just keep going...
						}

						Log.info(this.getClass(), " changeActvTxnStatusThread finished.");
			} catch (Exception e) {
				Log.debug(this.getClass(), e.getMessage());
			}
	}	
	
	

	/**
	 * Returns the workflows to act on, or an empty list when the change type is neither
	 * SELECTED_WFS nor ALL_WFS.
	 */
	private List<Workflow> getTransactionList(ActvTxnParams _form,
			String _statusChgType, Locale _clientLocale) {

		List<Workflow> transactionList = new ArrayList<Workflow>();
		try{		
			String[] txnIds = _form.getTransactionsForStatusChange();
			ArrayList<String> txnIdList = new ArrayList<String>();
			if(txnIds != null && txnIds.length > 0){			
				for (int idx = 0; idx < txnIds.length; idx ++){
					String transId = txnIds[idx];
					// Null and empty ids from the request are dropped.
					if(transId != null && transId.length() > 0 && transactionList != null){						
						txnIdList.add(transId);
					}
				}			
			}
			
			if (_statusChgType != null
					&& _statusChgType.equals("SELECTED_WFS")) {
				// Only workflows already held in the form's list can be chosen. For example, ids
				// [t2] against workflows t1, t2 and t3 give [t2], and an id not in the list is
				// ignored.
				ArrayList<Workflow> formTxnList = _form.getWorkflows ();
				
				if(formTxnList != null && txnIdList != null){
					Iterator itr = formTxnList.iterator();
					Workflow txn;
					while (itr.hasNext()) {
						txn = (Workflow) itr.next();					
	
						if(txnIdList.contains(txn.getTransactionId())){
							transactionList.add(txn);
						}
					}
				}								
			} else if (_statusChgType != null
					&& _statusChgType.equals("ALL_WFS")) {
				transactionList = null;
				//get the whole list
				transactionList = _form.getWorkflows ();
			}
		}catch(Exception e){
			Log.debug(this.getClass(), e.getMessage());
		}
		return transactionList;
	}
	
	
	public Msger getMsger() {
		return msger;
	}
	public void setMsger(Msger msger) {
		this.msger = msger;
	}
	
	
	
	
	
	
	
	
	/**
	 * Cancels the chosen active transactions and also stops processing of
	 * their workflows.
	 * 
	 * @param _request
	 *            HttpServletRequest Request Object
	 */
	protected void actvTxnStopAllProc(Map model, HttpServletRequest _request,
				ActvTxnParams _form, String statusChgType, Locale _clientLocale) {
		// Same flow as changeActvTxnStatus, but it also collects each workflow's key so that
		// doChangeActvTxnStatus takes its stop branch.
		StringBuffer errors = new StringBuffer();

		// get transaction list
		List<Workflow> transactionList = getTransactionList(_form,
				statusChgType, _clientLocale);

		User user = (User) this.sessionMgr.getUser(_request);
		
		// Setup the account
		Account account = new Account();		
		ArrayList<Account> _accounts = (ArrayList)sessionMgr.getAccountRefs(_request);
		if (_accounts != null && _accounts.size() == 1){
			account = _accounts.get(0);
		}else{
			account = new Account();
		}
		
	
		WorkFlowPersister wfPersister = WorkFlowPersister.getInstance();

		List<String[]> txnsToUpdate = new ArrayList<String[]>();
		HashSet<String> txnsToCancel = new HashSet<String>();
		HashSet<String> wfsToStop = new HashSet<String>();
		
		try {
			Iterator<Workflow> itr = transactionList.iterator();
			while (itr.hasNext()) {
				Workflow workflow = itr.next();
				
				if(workflow != null && workflow.getWfSession() != null 
						&& workflow.getWfSession().getTransaction() != null){
					Transaction trans = workflow.getWfSession().getTransaction();
					String status = IWorkflowStatus.STATUS_USER_CANCELLED;	
					String comment = "";
					
					
					try {
						SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
						String dtStr = formatter.format(new Date()).toString();
						if (status != null && !trans.getStatus().equals(status)) {
							if (trans.getComment() != null
									&& trans.getComment().length() > 0) {
								comment = trans.getComment()
										+ "<br>"
										+ dtStr 
										+ " "
										+ user.getUserName()
										+ "->"
										+ LocalizedText
												.getLocalizedString(
														"_FRG_STAT_CHANGED_FROM_",
														LocaleContextHolder.getLocale())
										+ " "
										+ trans.getStatus()
										+ LocalizedText.getLocalizedString(
												"_FRG_TO_",
												LocaleContextHolder.getLocale())
										+ " " + status + "<br>";
							} else {
								comment = dtStr 
										+ " "
										+ user.getUserName()
										+ "->"
										+ LocalizedText
												.getLocalizedString(
														"_FRG_STAT_CHANGED_FROM_",
														LocaleContextHolder.getLocale())
										+ " "
										+ trans.getStatus()
										+ LocalizedText.getLocalizedString(
												"_FRG_TO_",
												LocaleContextHolder.getLocale())
										+ " " + status + "<br>";
							}							
							trans.setComment(comment);
							trans.appendStatusMessage(comment);
							trans.setStatus(status);							
							workflow.setStatus(status);								
							txnsToUpdate.add(statusRow(trans, workflow, wfPersister));
						}
					} catch (Exception e) {
						Log.error(this.getClass(), e);
						errors.append(
								LocalizedText.getLocalizedString(
										"ERR_TRANS_INFO_GET",
										LocaleContextHolder.getLocale())).append(
								"<BR>");
					}			
				
					// if the transaction is currently running then it will get
					// stopped.
					if (IWorkflowStatus.STATUS_USER_CANCELLED.equals(status)) {
						// Keys and ids are added together, so wfsToStop is empty only when nothing
						// was selected. In that case neither branch of doChangeActvTxnStatus sends
						// an event.
						wfsToStop.add(workflow.getWfKey());
						txnsToCancel.add(trans.getTransactionId());
					}
					if (errors != null && errors.length() > 0) {
						_request.getSession().setAttribute("MSG_PROBLEM",
								errors);
					}
				}
			}
			try {
				doChangeActvTxnStatus(txnsToUpdate, txnsToCancel, user, account, wfsToStop);
			} catch (Exception e) {
				Log.debug(this.getClass(), e.getMessage());
			}
		} catch (Exception e) {
			Log.debug(this.getClass(), e.getMessage());
		}
	}
	
	/**
	 * Builds seven columns: transaction id, comment, transaction status, workflow id, workflow
	 * status, tokenized item variables ("" when there is no container or no variables), and status
	 * message. The same rows go to updateStatusChgTransactions and UserEventPersister.logEvents,
	 * so reordering them affects both.
	 */
	private String[] statusRow(Transaction trans, Workflow workflow, WorkFlowPersister wfPersister) {
		return new String[] {trans.getTransactionId(), 
					trans.getComment(),
					trans.getStatus(),
					workflow.getWorkflowId(),
					workflow.getStatus(),
					workflow.getStatusContainer() == null 
							|| workflow.getStatusContainer().getWfItemVariables()== null 
							? "" : wfPersister.tokenize(workflow.getStatusContainer().getWfItemVariables()),
					trans.getStatusMessage()};
	}
	
	/**
	 * Case-sensitive exact match on the account name. A null list or a null name gives false, and
	 * null entries are skipped.
	 */
	private boolean isUserAccount(final List<Account> accounts, final String name){
		if(accounts == null || name == null){
			return false;
		}
		for(Account accnt : accounts){
			if(accnt != null && name.equals(accnt.getAccountName())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A request attribute wins over a parameter, and a missing or empty value becomes the default.
	 * The result is written back to both the request attribute and the model, so later reads
	 * agree; for example, the parameter "CLEARFILTER" with no attribute stores "CLEARFILTER" in
	 * both.
	 */
	private void getSetKeyValues(final HttpServletRequest request,final Map model, final String key,
			final String defaultValue){
		String value = (String) request.getAttribute(key);
		if(value == null){
			value = request.getParameter(key);
		}
		if (value == null || value.isEmpty()){
			value = defaultValue;
		}		
		request.setAttribute(key, value);
		model.put(key, value);
	}

}
