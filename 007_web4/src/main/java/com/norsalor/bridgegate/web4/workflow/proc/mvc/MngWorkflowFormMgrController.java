package com.norsalor.bridgegate.web4.workflow.proc.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.web4.workflow.proc.MngWorkflowParams;
import com.norsalor.bridgegate.web4.workflow.svc.IWorkFlowService;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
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

public class MngWorkflowFormMgrController extends ExtAbstractMultiFormController {

	/** The service to manage workflows. */
	private IWorkFlowService wfService;

	private SessionManager sessionMgr;
	private ListBoxInputUtil lbInputUtil;
	private String listWfsView;
	private Msger msger;

	/** The workflow controller. */
	private WorkFlowMgrController wfMgrController;

	private String listWfDtlsView;
	private String chngWfsView;

	/**
	 * @param msger
	 *            the msger to set
	 */
	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	/**
	 * @return the listWfsView
	 */
	public String getListWfsView() {
		return listWfsView;
	}

	/**
	 * @param listWfsView
	 *            the listWfsView to set
	 */
	public void setListWfsView(String listWfsView) {
		this.listWfsView = listWfsView;
	}

	/**
	 * @return the sessionMgr
	 */
	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	/**
	 * @param sessionMgr
	 *            the sessionMgr to set
	 */
	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	/**
	 * @return the wfService
	 */
	public IWorkFlowService getWfService() {
		return wfService;
	}

	/**
	 * @param wfService
	 *            the wfService to set
	 */
	public void setWfService(IWorkFlowService wfService) {
		this.wfService = wfService;
	}

	/**
	 * @return the lbInputUtil
	 */
	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}

	/**
	 * @param lbInputUtil
	 *            the lbInputUtil to set
	 */
	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}

	/**
	 * Method to handle the wf controller.
	 * 
	 * @return the wfMgrController
	 */
	public WorkFlowMgrController getWfMgrController() {
		return wfMgrController;
	}

	/**
	 * Method to set the wf controller.
	 * 
	 * @param wfMgrController
	 *            the wfMgrController to set
	 */
	public void setWfMgrController(WorkFlowMgrController wfMgrController) {
		this.wfMgrController = wfMgrController;
	}

	public void afterPropertiesSet() throws Exception {
	}

	/*
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#
	 * formBackingObject
	 * (javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {

		MngWorkflowParams command = new MngWorkflowParams();
		MngWorkflowParams last = (MngWorkflowParams) request.getSession().getAttribute("MNG_WORKFLOW_SEARCH_PARAMS");
		// On a GET the last search saved in the session is reused so the list keeps its filters
		// when revisited; a POST starts from a fresh command, bound from the request, that holds the
		// workflows listed last, whose states chngWfs changes.
		if (last != null && !"POST".equals(request.getMethod())) {
			command = last;
		} else if (last != null) {
			command.setWorkflows(last.getWorkflows());
		}
		return command;
	}

	/*
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#
	 * isFormSubmission
	 * (javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected boolean isFormSubmission(HttpServletRequest request) {
		boolean retVal = false;
		// Only POST is treated as a submission, so every GET goes through referenceData and shows
		// the form again.
		retVal = "POST".equals(request.getMethod());
		return retVal;
	}

	/*
	 * @see org.springframework.web.servlet.mvc.
	 * AbstractFormController#referenceData(javax
	 * .servlet.http.HttpServletRequest)
	 */
	@Override
	protected Map referenceData(HttpServletRequest request, Object object, Errors errors) throws CommandExecutionException {

		Map model = new HashMap();

		try {

			String accountName = "";
			ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
			// getAccountRefs is dereferenced here before the null check below, so that check never
			// protects against a null list.
			String[] accnts = new String[_accounts.size()];
			// If this user is only associated with a single Account, the
			// accountName will just be the name of that account.
			if (_accounts != null && _accounts.size() == 1) {
				accountName = _accounts.get(0).getAccountName();
			} else {
				accountName = "ALL";
				for (int i = 0; i < _accounts.size(); i++) {
					Account accnt = _accounts.get(i);
					accnts[i] = accnt.getAccountName();
				}
				model.put("ACCNTS_LIST", accnts);
			}
			String formAccountName = ((MngWorkflowParams) object).getAccountOptions();
			// The form's chosen account only replaces the default when it is one of the user's own
			// accounts, so a posted name cannot widen what is listed.
			if (accountName != null && formAccountName != null && !formAccountName.isEmpty() && !accountName.equals(formAccountName)
					&& isAccountOfUser(_accounts, formAccountName)) {
				accountName = formAccountName;
				accnts = new String[1];
				accnts[0] = formAccountName;
				model.put("ACCNTS_LIST", accnts);
			}

			// the account name that was assigned to the form.
			request.setAttribute("ACCOUNT_NAME", accountName);
			model.put("ACCOUNT_NAME", accountName);

			// Get all of the WF Groups for the Account requested.
			String wfGroup = null;
			// A group or name of a single character is ignored, so the one-letter placeholder
			// values fall back to no filter.
			if (object != null && ((MngWorkflowParams) object).getWfGroup() != null && ((MngWorkflowParams) object).getWfGroup().length() > 1) {
				wfGroup = ((MngWorkflowParams) object).getWfGroup();
			}

			Map wfGroupsForAccount = wfMgrController.getWfItems(request, accountName, wfGroup, false);
			model.put("WORKFLOW_GROUPS", wfGroupsForAccount);

			// Get all the WF Names for the ALL WF Group requested.
			Map wfsForWfg = null;
			String sortBy = null;
			if (object != null && ((MngWorkflowParams) object).getWorkflowName() != null && ((MngWorkflowParams) object).getWorkflowName().length() > 1) {
				sortBy = ((MngWorkflowParams) object).getWorkflowName();
			}
			wfsForWfg = wfMgrController.getWFsByWfgs(request, accountName, wfGroup, sortBy, false);
			model.put("WORKFLOW_NAMES", wfsForWfg);

			// Workflows are loaded here only on GET; on POST the handler methods reload them after
			// any state change.
			if (!"POST".equals(request.getMethod())) {

				// Seed the form with the resolved account and group.
				try {
					((MngWorkflowParams) object).setAccountName(accountName);
					((MngWorkflowParams) object).setWfGroup(wfGroup != null && !"ALL".equals(wfGroup) ? wfGroup : null);

				} catch (Exception e) {
					model.put("WORKFLOWS", new ArrayList<Workflow>());
				}

				// Load the workflows by name, group or account, whichever is
				// the most specific one given.
				try {
					String wfaccountname = ((MngWorkflowParams) object).getAccountName();
					String wfgroup = ((MngWorkflowParams) object).getWfGroup();
					String workflowName = ((MngWorkflowParams) object).getWorkflowName();
					String wfparts[] = workflowName == null ? new String[] { "" } : workflowName.split("\\/");
					// In a name of three or more parts the third part is the name, so "acct/group/name"
					// gives "name", while "a/b" gives its last part "b". A null workflowName counts
					// as no name filter.
					String wfName = wfparts.length < 3 ? wfparts[wfparts.length - 1] : wfparts[2];
					String filterBy = ((MngWorkflowParams) object).getWorkflowStatus();
					Map<String, ArrayList<Workflow>> wfsMap = new HashMap<String, ArrayList<Workflow>>();
					if ((MngWorkflowParams) object != null && (!wfName.isEmpty()) && !("ALL".equals(wfName))) {
						wfsMap = wfService.getWFByName(wfaccountname, wfgroup, wfName, filterBy, LocaleContextHolder.getLocale());
					} else if ((MngWorkflowParams) object != null && wfgroup != null && (!wfgroup.isEmpty())) {
						wfsMap = wfService.getWFsByWfg(wfaccountname, wfgroup, filterBy, LocaleContextHolder.getLocale());
					} else if ((MngWorkflowParams) object != null && (!wfaccountname.isEmpty())) {
						wfsMap = wfService.getWfsByAcct(wfaccountname, filterBy, LocaleContextHolder.getLocale());
					} else {
						wfsMap.put("workflowLst", new ArrayList<Workflow>());
					}
					model.put("WORKFLOWS", wfsMap.get("workflowLst"));
				} catch (Exception e) {
					e.printStackTrace();
					model.put("WORKFLOWS", new ArrayList<Workflow>());
				}
				((MngWorkflowParams) object).setWorkflows((ArrayList) model.get("WORKFLOWS"));

			}

			((MngWorkflowParams) object).setAccountOptions(formAccountName);
			// The command is stored after seeding so the next GET in formBackingObject restores
			// the same filters.
			request.getSession().setAttribute("MNG_WORKFLOW_SEARCH_PARAMS", object);

			// With several accounts the account box is built with its last flag false, and with
			// one account or none, with it true.
			if (_accounts != null && _accounts.size() > 1) {
				model.put("ACCOUNTS", lbInputUtil.listDynAccsBox(formAccountName, _accounts, false));
			} else {
				model.put("ACCOUNTS", lbInputUtil.listDynAccsBox(formAccountName, _accounts, true));
			}

			String status = ((MngWorkflowParams) object).getWorkflowStatus();

			// An empty status defaults to "WORKFLOW_ALL" so the status box always has a selection
			// and the form keeps that value.
			if (status == null || status.length() == 0) {
				status = "WORKFLOW_ALL";
			}

			model.put("wfStatusByLB", lbInputUtil.listWfsStatusBox(status));
			model.put("WORKFLOW_STATUS", status);
			((MngWorkflowParams) object).setWorkflowStatus((String) model.get("WORKFLOW_STATUS"));

		} catch (Exception e) {
			// All errors are swallowed so the page still renders with whatever model entries were
			// set before the failure.
			Log.debug(this.getClass(), " referenceData Command Error", e); // log
																			// error
			e.printStackTrace();
		}
		return (model);
	}

	/**
	 * Method to handle Listing Workflows
	 */
	public ModelAndView listWfs(HttpServletRequest request, HttpServletResponse response, MngWorkflowParams form, BindException errors)
			throws CommandExecutionException, ServletRequestBindingException {

		try {

			Map model = new HashMap();
			String accountName = "";
			ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
			String[] accnts = new String[_accounts.size()];
			// If this user is only associated with a single Account, the
			// accountName will just be the name of that account.
			if (_accounts != null && _accounts.size() == 1) {
				accountName = _accounts.get(0).getAccountName();
				// set the accnts list value to null.
				accnts = null;
			} else {
				accountName = "ALL";
				for (int i = 0; i < _accounts.size(); i++) {
					Account accnt = _accounts.get(i);
					accnts[i] = accnt.getAccountName();
				}
				model.put("ACCNTS_LIST", accnts);
			}

			// the account name that was assigned to the form.
			request.setAttribute("ACCOUNT_NAME", accountName);
			model.put("ACCOUNT_NAME", accountName);

			// The account choice is read straight from the request parameter and also stored as
			// accountOptions so the dropdown keeps its selection.
			String formAccountName = request.getParameter("accountOptions");
			form.setAccountOptions(formAccountName);
			if (accountName != null && formAccountName != null && !formAccountName.isEmpty() && !accountName.equals(formAccountName)
					&& isAccountOfUser(_accounts, formAccountName)) {
				accountName = formAccountName;
				accnts = new String[1];
				accnts[0] = formAccountName;
				model.put("ACCNTS_LIST", accnts);
			}
			form.setAccountName(accountName);

			// a CLEARFILTER mode drops the saved search params
			String mode = (String) request.getAttribute("MODE");
			form.setAccountName(accountName);
			if ("CLEARFILTER".equals(mode)) {
				// Removing the session entry is undone later in this method, which stores the form
				// again after reloading.
				request.getSession().removeAttribute("MNG_WORKFLOW_SEARCH_PARAMS");
			}

			// get the actionReq param
			// if the actionReq is equal to chngwfs then we need to update
			// the status of item(s).
			String actionReq = form.getActionReq();
			String wfChgType = form.getWfChgType();

			// Any state change is applied before the reload below, so the list shown reflects the
			// saved states.
			if (actionReq != null && "chngwfs".equals(actionReq)) {
				if (wfChgType != null && "ALL_WFS".equals(wfChgType)) {
					// Handle Change State of All Workflows in the workflows
					// list
					chngWfs(model, request, form, "ALL_WFS", LocaleContextHolder.getLocale());
				} else if (wfChgType != null && "SELECTED_WFS".equals(wfChgType)) {
					// Handle Change State of Selected WFs in the workflows
					// list
					chngWfs(model, request, form, "SELECTED_WFS", LocaleContextHolder.getLocale());
				}
			}

			// reload the workflows
			try {
				String wfaccountname = form.getAccountName();
				// Here a missing or "ALL" group becomes "", while listWfDtls uses null; the group
				// branch below relies on isEmpty.
				String wfgroup = form.getWfGroup() != null && !"ALL".equals(form.getWfGroup()) ? form.getWfGroup() : "";
				String workflowName = form.getWorkflowName();
				String wfparts[] = workflowName == null ? new String[] { "" } : workflowName.split("\\/");
				String wfName = wfparts.length < 3 ? wfparts[wfparts.length - 1] : wfparts[2];
				String filterBy = form.getWorkflowStatus();
				Map<String, ArrayList<Workflow>> wfsMap = new HashMap<String, ArrayList<Workflow>>();
				if (form != null && (!wfName.isEmpty()) && !("ALL".equals(wfName))) {
					wfsMap = wfService.getWFByName(wfaccountname, wfgroup, wfName, filterBy, LocaleContextHolder.getLocale());
				} else if (form != null && (!wfgroup.isEmpty())) {
					wfsMap = wfService.getWFsByWfg(wfaccountname, wfgroup, filterBy, LocaleContextHolder.getLocale());
				} else if (form != null && (!wfaccountname.isEmpty())) {
					wfsMap = wfService.getWfsByAcct(wfaccountname, filterBy, LocaleContextHolder.getLocale());
				} else {
					wfsMap.put("workflowLst", new ArrayList<Workflow>());
				}
				model.put("WORKFLOWS", wfsMap.get("workflowLst"));
			} catch (Exception e) {
				model.put("WORKFLOWS", new ArrayList<Workflow>());
			}

			form.setWorkflows((ArrayList<Workflow>) model.get("WORKFLOWS"));
			request.getSession().setAttribute("MNG_WORKFLOW_SEARCH_PARAMS", form);

			String status = form.getWorkflowStatus();

			if (status == null || status.length() == 0) {
				status = "WORKFLOW_ALL";
			}
			// static list of possible workflow status
			model.put("wfStatusByLB", lbInputUtil.listWfsStatusBox(status));
			model.put("WORKFLOW_STATUS", status);
			form.setWorkflowStatus(status);

		} catch (Exception e) {
			Log.debug(this.getClass(), " listWfs Command Error", e); // log error
			e.printStackTrace();
			if ("chngwfs".equals(form.getActionReq())) {
				throw new CommandExecutionException(e.getMessage(), e);
			}
		}

		// Other errors are logged and the success view is still returned.
		return (new ModelAndView(getSuccessView()));
	}

	/*
	 * Copies the action, change type and status request values onto the
	 * command.
	 */
	@Override
	protected ServletRequestDataBinder createBinder(HttpServletRequest request, Object command) throws Exception {
		ServletRequestDataBinder binder = super.createBinder(request, command);

		String actionReq = request.getParameter("actionReq");
		// A missing or empty parameter on POST resets the value to "", so an action from a
		// previous request kept in the session command is not repeated.
		if (actionReq != null && actionReq.length() > 0) {
			((MngWorkflowParams) command).setActionReq(actionReq);
		} else if ("POST".equals(request.getMethod())) {
			((MngWorkflowParams) command).setActionReq("");
		}

		String wfChgType = request.getParameter("wfChgType");
		if (wfChgType != null && wfChgType.length() > 0) {
			((MngWorkflowParams) command).setWfChgType(wfChgType);
		} else if ("POST".equals(request.getMethod())) {
			((MngWorkflowParams) command).setWfChgType("");
		}

		// The status comes from a request attribute, not a parameter, so it is set only by
		// server-side forwarding code.
		String mngWorkflowStatus = (String) request.getAttribute("WORKFLOW_STATUS");
		if (mngWorkflowStatus != null && mngWorkflowStatus.length() > 0) {
			((MngWorkflowParams) command).setWorkflowStatus(mngWorkflowStatus);
		}
		return binder;
	}

	/**
	 * Method to handle Listing Workflow details
	 */
	public ModelAndView listWfDtls(HttpServletRequest request, HttpServletResponse response, MngWorkflowParams form, BindException errors)
			throws CommandExecutionException, ServletRequestBindingException {

		try {

			Map model = new HashMap();
			String formAccountName = request.getParameter("accountOptions");
			// A detail link may pass "accountName" instead of "accountOptions"; accountOptions
			// wins when both are present.
			if (formAccountName == null && request.getParameter("accountName") != null) {
				formAccountName = request.getParameter("accountName");
			}

			String accountName = "";
			ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
			String[] accnts = new String[_accounts.size()];
			// If this user is only associated with a single Account, the
			// accountName will just be the name of that account.
			if (_accounts != null && _accounts.size() == 1) {
				accountName = _accounts.get(0).getAccountName();
				// set the accnts list value to null.
				accnts = null;
			} else {
				accountName = "ALL";
				for (int i = 0; i < _accounts.size(); i++) {
					Account accnt = _accounts.get(i);
					accnts[i] = accnt.getAccountName();
				}
				model.put("ACCNTS_LIST", accnts);
			}

			// the account name that was assigned to the form.
			request.setAttribute("ACCOUNT_NAME", accountName);
			model.put("ACCOUNT_NAME", accountName);

			form.setAccountOptions(formAccountName);
			// Unlike listWfs, an empty account name is not excluded here; it still has to match
			// one of the user's accounts.
			if (accountName != null && formAccountName != null && !accountName.equals(formAccountName)
					&& isAccountOfUser(_accounts, formAccountName)) {
				accountName = formAccountName;
				accnts = new String[1];
				accnts[0] = formAccountName;
				model.put("ACCNTS_LIST", accnts);
			}

			// a CLEARFILTER mode drops the saved search params
			String mode = (String) request.getAttribute("MODE");
			form.setAccountName(accountName);
			if ("CLEARFILTER".equals(mode)) {
				request.getSession().removeAttribute("MNG_WORKFLOW_SEARCH_PARAMS");
			}

			// get the actionReq param
			// if the actionReq is equal to chngwfs then we need to update
			// the status of item(s).
			String actionReq = form.getActionReq();
			String wfChgType = form.getWfChgType();

			if (actionReq != null && "chngwfs".equals(actionReq)) {
				if (wfChgType != null && "ALL_WFS".equals(wfChgType)) {
					// Handle Change State of All Workflows in the workflows
					// list
					chngWfs(model, request, form, "ALL_WFS", LocaleContextHolder.getLocale());
				} else if (wfChgType != null && "SELECTED_WFS".equals(wfChgType)) {
					// Handle Change State of Selected WFs in the workflows
					// list
					chngWfs(model, request, form, "SELECTED_WFS", LocaleContextHolder.getLocale());
				}
			}

			// reload the workflows
			try {
				String wfaccountname = form.getAccountName();
				String wfgroup = form.getWfGroup() != null && !"ALL".equals(form.getWfGroup()) ? form.getWfGroup() : null;
				String workflowName = form.getWorkflowName();
				String wfparts[] = workflowName == null ? new String[] { "" } : workflowName.split("\\/");
				String wfName = wfparts.length < 3 ? wfparts[wfparts.length - 1] : wfparts[2];
				String filterBy = form.getWorkflowStatus();
				Map<String, ArrayList<Workflow>> wfsMap = new HashMap<String, ArrayList<Workflow>>();
				if (form != null && (!wfName.isEmpty()) && !("ALL".equals(wfName))) {
					wfsMap = wfService.getWFByName(wfaccountname, wfgroup, wfName, filterBy, LocaleContextHolder.getLocale());
				} else if (form != null && wfgroup != null && (!wfgroup.isEmpty())) {
					wfsMap = wfService.getWFsByWfg(wfaccountname, wfgroup, filterBy, LocaleContextHolder.getLocale());
				} else if (form != null && (!wfaccountname.isEmpty())) {
					wfsMap = wfService.getWfsByAcct(wfaccountname, filterBy, LocaleContextHolder.getLocale());
				} else {
					wfsMap.put("workflowLst", new ArrayList<Workflow>());
				}
				model.put("WORKFLOWS", wfsMap.get("workflowLst"));
			} catch (Exception e) {
				model.put("WORKFLOWS", new ArrayList<Workflow>());
			}

			form.setWorkflows((ArrayList<Workflow>) model.get("WORKFLOWS"));
			request.getSession().setAttribute("MNG_WORKFLOW_SEARCH_PARAMS", form);

			String status = form.getWorkflowStatus();

			if (status == null || status.length() == 0) {
				status = "WORKFLOW_ALL";
			}
			// static list of possible workflow status
			model.put("wfStatusByLB", lbInputUtil.listWfsStatusBox(status));
			model.put("WORKFLOW_STATUS", status);
			form.setWorkflowStatus(status);

		} catch (Exception e) {
			Log.debug(this.getClass(), " listWfs Command Error", e); // log error
			e.printStackTrace();
			if ("chngwfs".equals(form.getActionReq())) {
				throw new CommandExecutionException(e.getMessage(), e);
			}
		}

		// Other errors are logged and the details view is still returned.
		return (new ModelAndView(getListWfDtlsView()));
	}

	/**
	 * Method to handle Updating Workflows Status Change
	 */
	public ModelAndView chngWfs(Map model, HttpServletRequest request, MngWorkflowParams form, String statusChgType,
			Locale locale) throws CommandExecutionException, ServletRequestBindingException {

		Map<String, String> wfstochg = new HashMap<String, String>();
		String wfChgType = request.getParameter("wfChgType");
		String wfStateChng = request.getParameter("wfStateChng");
		String selectOne = LocalizedText.getLocalizedString("OPTN_SELECT_ONE", LocaleContextHolder.getLocale());
		String enableAll = LocalizedText.getLocalizedString("OPTN_ENABLE_ALL", LocaleContextHolder.getLocale());
		// iterates over a list of all workflows from form object and sets
		// enableDisable attribute to true or false
		if ("SELECTED_WFS".equalsIgnoreCase(wfChgType)) {
			Enumeration params = request.getParameterNames();
			while (params.hasMoreElements()) {
				String key = (String) params.nextElement();
				String value = request.getParameter(key);
				String enableDisable = "enable";
				if (!key.isEmpty() && key.startsWith("wfisenable"))
				// if the workflow key starts with wfisenable

				{
					// The workflow's key is the text after "wfisenable" in the parameter name, so
					// "wfisenableacct/grp/wf1" maps to "acct/grp/wf1"; entries are keyed by it, so
					// workflows with the same name in other groups or accounts keep their own entry.
					String workflowName = key.substring("wfisenable".length());

					// Any value not starting with "disable" counts as "enable", including an empty
					// value.
					if (!value.isEmpty() && value.startsWith("disable")) {
						enableDisable = "disable";
					}
					if (workflowName != null && !workflowName.isEmpty() && enableDisable != null && !enableDisable.isEmpty()) {

						wfstochg.put(workflowName, enableDisable);

					}

				}
			}

			// This walks the workflows cached on the form from the previous listing, not a fresh
			// load, so only workflows shown on that page can be changed.
			for (Workflow workflow : form.getWorkflows()) {
				if (workflow != null && !workflow.getName().isEmpty()) {
					String enabledDisabled = ("ENABLED".equals(workflow.getWorkflowState()) ? "enable"
							: "disable");
					String wftochgEnabledDisabled = wfstochg.get(workflow.getWfKey());
					// Only workflows whose requested state differs from their current state are
					// queued, so resubmitting an unchanged page saves nothing.
					if (wftochgEnabledDisabled != null && !wftochgEnabledDisabled.equalsIgnoreCase(enabledDisabled)) {
						workflow.setEnabled((wftochgEnabledDisabled != null && "enable".equalsIgnoreCase(wftochgEnabledDisabled)) ? true
								: false);
						workflow.setWorkflowState((wftochgEnabledDisabled != null && "enable".equalsIgnoreCase(wftochgEnabledDisabled)) ? "ENABLED"
								: "DISABLED");
						workflow.setAllWorkflowItemsState(workflow.isEnabled());
						form.getWorkflowsForChange().add(workflow);
					}
				}
			}
		} else if ("ALL_WFS".equalsIgnoreCase(wfChgType)) {
			// When the dropdown still shows the localized "select one" text, nothing changes; any
			// other value except the localized "enable all" text disables every listed workflow.
			if (wfStateChng != null && !selectOne.equalsIgnoreCase(wfStateChng)) {
				for (Workflow workflow : form.getWorkflows()) {
					if (workflow != null && !workflow.getName().isEmpty()) {
						workflow.setEnabled(wfStateChng != null && enableAll.equalsIgnoreCase(wfStateChng) ? true : false);
						workflow.setWorkflowState(
								wfStateChng != null && enableAll.equalsIgnoreCase(wfStateChng) ? "ENABLED" : "DISABLED");
						workflow.setAllWorkflowItemsState(workflow.isEnabled());
						// The revision id is bumped only on the bulk path; selected changes are
						// saved without it.
						workflow.incrementRevisionId();
						form.getWorkflowsForChange().add(workflow);
					}
				}
			}
		}

		// Workflows are saved as one batch before any event is logged or archive updated, so a
		// failed save skips both of those steps for every item.
		if (form.getWorkflowsForChange().size() > 0) {
			wfService.saveWorkflowUpdates(form.getWorkflowsForChange(), false, LocaleContextHolder.getLocale(), false, true, true);

			// Go through the list of recently updated workflows and log the
			// user event for each item and
			// update the archive.
			Iterator itr = form.getWorkflowsForChange().iterator();
			while (itr.hasNext()) {
				Workflow wf = (Workflow) itr.next();
				// Logging and archiving failures are caught per workflow, so one failure does not
				// stop the rest; they are only logged at info level and the save itself is not
				// undone.
				try {
					// Log the user event
					wfService.logUserEvent(wf, null, sessionMgr, request, LocaleContextHolder.getLocale());
				} catch (Throwable th) {
					Log.info(this.getClass(), "Error logging user event for:" + wf);
				}
				try {
					String userName = sessionMgr.getUserName(request);
					wf.setLastModBy(userName);
					wfService.updateWorkflowArchive(wf);
				} catch (Throwable th) {
					Log.info(this.getClass(), "Error updating Workflow Archive for:" + wf);
				}
			}
		}
		return (new ModelAndView(getSuccessView()));
	}

	/**
	 * Tells whether the given account name is one of the user's accounts.
	 */
	private boolean isAccountOfUser(List<Account> accounts, String name) {
		// Null entries in the list are skipped and a null name never matches.
		if (accounts == null || name == null) {
			return false;
		}
		for (Account account : accounts) {
			if (account != null && name.equals(account.getAccountName())) {
				return true;
			}
		}
		return false;
	}

	public void setListWfDtlsView(String listWfDtlsView) {
		this.listWfDtlsView = listWfDtlsView;
	}

	public String getListWfDtlsView() {
		return listWfDtlsView;
	}

	public void setChngWfsView(String chngWfsView) {
		this.chngWfsView = chngWfsView;
	}

	public String getChngWfsView() {
		return chngWfsView;
	}
}
