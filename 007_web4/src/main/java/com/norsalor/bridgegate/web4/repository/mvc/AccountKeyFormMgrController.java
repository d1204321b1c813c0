package com.norsalor.bridgegate.web4.repository.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.repository.AccountKeyParams;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.web4.workflow.svc.IWorkFlowService;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for account key maintenance functions
 */
public class AccountKeyFormMgrController extends ExtAbstractMultiFormController {
	
	private IWorkFlowService wfService;
    private SessionManager sessionMgr;
	private ListBoxInputUtil lbInputUtil;
	private Msger msger;
	private WorkFlowMgrController wfMgrController;

    private String saveAccountKeyView;
    public String getSaveAccountKeyView() {
  		return saveAccountKeyView;
  	}

  	public void setSaveAccountKeyView(String saveAccountKeyView) {
  		this.saveAccountKeyView = saveAccountKeyView;
  	}
	
	/**
	 * Set the message handler
	 * @param msger
	 */
	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	/**
	 * Return the sessionMgr
	 * @return SessionManager
	 */
	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	/**
	 * Set the sessionMgr
	 * @param sessionMgr
	 */
	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}
	
	/**
	 * Return the wfService
	 * @return IWorkFlowService
	 */
	public IWorkFlowService getWfService() {
		return wfService;
	}

	/**
	 * Set the wfService
	 * @param wfService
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
	 * @param lbInputUtil the lbInputUtil to set
	 */
	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}
	
	

	/**
	 * @return the wfMgrController
	 */
	public WorkFlowMgrController getWfMgrController() {
		return wfMgrController;
	}

	/**
	 * @param wfMgrController the wfMgrController to set
	 */
	public void setWfMgrController(WorkFlowMgrController wfMgrController) {
		this.wfMgrController = wfMgrController;
	}



	/**
	 * Provide a callback method for parameter/fault initialization
	 */
	public void afterPropertiesSet() throws Exception {
	}
	
    /**
     * Provide a default formBackingObject
     * NOTE: In this case, we only expect a formBackingObject 
     * if we have a prior value in form already established in the session
     * and we are reentering this form (i.e. NOT a post from an actual form submission).
     */  
    protected Object formBackingObject(HttpServletRequest request) throws Exception {
    	// create command bean (use session saved params if available)
    	AccountKeyParams command = new AccountKeyParams();

    	// The saved session bean is reused only on GET requests, so a POST always binds onto a
    	// fresh bean and old values cannot carry over.
    	if (!("POST".equals(request.getMethod())) && request.getSession().getAttribute("ACCOUNTKEY_PARAMS") != null) {
    		command = (AccountKeyParams)request.getSession().getAttribute("ACCOUNTKEY_PARAMS");
    	} 
    	
    	return command;
	}

	/**
	 * Provide a method to determine if this request is a form submission
	 */
	protected boolean isFormSubmission(HttpServletRequest request) {
		boolean retVal = false; 
		// check for post submission
		
		retVal = "POST".equals(request.getMethod());
		
		return retVal; 
	}
	
	

	/**
	 * Provide a method to load References used for forms and JSPs
	 */
	protected Map referenceData(HttpServletRequest request, Object object, 
			Errors errors) 
		throws CommandExecutionException {
	
		Map model = new HashMap();
		try {
			// save the command object
			AccountKeyParams accountKeyParams = (AccountKeyParams)object;
			
			// determine available accounts for display
			handleAccountName(request, accountKeyParams, model);

			// obtain the account name
			String accountName = (String)model.get("ACCOUNT_NAME");

			// The list is rebuilt only on GET; a POST keeps whatever list the handler already
			// placed on the form.
			if (!("POST".equals(request.getMethod()))) {
				// list the account data for the account
				buildAccountDataList(request, accountKeyParams, accountName);
			}

			// save session parameters
			request.getSession().setAttribute("ACCOUNTKEY_PARAMS", object);

		} catch (Exception e) {
			// propagate error
			Log.debug(getClass(), " referenceData Command Error", e);
		}
		
		return model;
	}
	
	
	/**
	 * Method to handle the account key list form event
	 */
	public ModelAndView getAccountKeyList(HttpServletRequest request, 
			HttpServletResponse response, AccountKeyParams form, 
			BindException errors) 
	throws CommandExecutionException, ServletRequestBindingException {
		
		try {
			Map model = new HashMap();
			
			// determine available accounts for display
			handleAccountName(request, form, model);

			// obtain the account name
			String accountName = (String)model.get("ACCOUNT_NAME");

			String mode = (String)request.getAttribute("MODE");
			// Removing the attribute here is immediately overwritten by the store below, so in the
			// end the session holds the current form either way.
			if ("CLEARFILTER".equals(mode)) {
       			// remove the ACCOUNTKEY_PARAMS
       			request.getSession().removeAttribute("ACCOUNTKEY_PARAMS");
       		}

			// reset the session parameters
			request.getSession().setAttribute("ACCOUNTKEY_PARAMS", form);

			
			if (accountName!= null ) {
				// update the form with the account name
				try {
					form.setAccountName(accountName);
				} catch (Exception e) {
					// propagate the error
					Log.debug(getClass(), " error setting accountName ", e);
				}
				// list the account data for the account
				buildAccountDataList(request, form, accountName);
			}
		} catch (Exception e) {
			Log.debug(getClass(), " listWfs Command Error", e);
			e.printStackTrace();
		}	
		
		return new ModelAndView(this.getSuccessView());
	}

	
	
	 /**
     * Provide method for customized request parameter treatment
     */
    @Override
    protected ServletRequestDataBinder createBinder(HttpServletRequest request, Object command)
	throws Exception {
    	// create default binder
        ServletRequestDataBinder binder =  super.createBinder(request, command);
        
        // handle supplementary paramter actionReq
        String actionReq = request.getParameter("actionReq");
        // An explicit actionReq parameter always wins. Otherwise a POST clears it, so an action
        // saved in the session bean is not repeated.
        if ((actionReq != null) && (actionReq.length() > 0)) {
        	((AccountKeyParams)command).setActionReq(actionReq);
        }
        else if ("POST".equals(request.getMethod())) {
        	// always reset actionReq for POST actions
        	((AccountKeyParams)command).setActionReq("");
        }
        
        return binder;
    }
    
   

    /**
     * Build account data list
     */
    protected void buildAccountDataList(HttpServletRequest request, AccountKeyParams form,
    		String accountName) throws Exception {
    	
    	try {
    		// get the TradingPartnerPersister
    		TradingPartnerPersister db = TradingPartnerPersister.getInstance();
    		// get all account data
        	List<TradingPartnerInfo> allAccountData = db.getAllAccountData();
        	// accounts the user belongs to
        	ArrayList<Account> userAccounts = (ArrayList<Account>)sessionMgr.getAccountRefs(request);
        	// Built fresh each call, so an empty or missing result from the persister leaves an
        	// empty list rather than null.
        	List<TradingPartnerInfo> accountDataList = new ArrayList<TradingPartnerInfo>();
        	
        	if ((allAccountData != null)  && (!allAccountData.isEmpty())) {
        		// check which account data belongs to this account
        		for(TradingPartnerInfo accountData: allAccountData) {			

        			// "ALL" selects every record of the user's own accounts. Otherwise only records whose account name
        			// matches exactly are kept, compared by the equals method of
        			// TradingPartnerInfo.
        			if ((accountName.equals("ALL") && isUserAccount(userAccounts, accountData.getAccountName())) || (accountName.equals(accountData.getAccountName()))) {
        				// check to insure we don't have duplicates
        				if (!accountDataList.contains(accountData)) {
        					// add the account data to the list
        					accountDataList.add(accountData);
        				}
        			}
        		}// end for(TradingPartnerInfo)
        	}// end if((allAccountData != null)  && (!allAccountData.isEmpty()))

    		// set the accountDataList
    		form.setAccountDataList(accountDataList);
       		// The list is published on both the request and the session so that later requests can
       		// reach it without another lookup.
       		request.setAttribute("ACCOUNTDATALIST", form.getAccountDataList());
       		request.getSession().setAttribute("ACCOUNTDATALIST", form.getAccountDataList());
    	} catch (Exception e) {
    		// Failures are logged only, and the form keeps its previous list.
    		Log.debug(getClass(), " error getting AccountData List ", e);
    	}
    }//end buildAccountDataList(HttpServletRequest, AccountKeyParams, String)
    
    /**
     * Determine which accounts the user has rights to
     */
    protected void handleAccountName(HttpServletRequest request, AccountKeyParams form,
    		Map model)  throws Exception {
    	
    	try {
    		
    		String previousHeaderAccountName = (String)request.getSession().getAttribute("HEADER_ACCOUNTNAME");
    		
    		// determine which accounts have been specified for the user
    		ArrayList<Account> _accounts = (ArrayList<Account>)sessionMgr.getAccountRefs(request);
    		// Sized from the account list before the null check below, so a null account list
    		// throws here and the catch leaves the form unchanged.
    		String[] accnts = new String[_accounts.size()];
    		String accountName = "";

    		// initialize form values
    		if ((_accounts != null) && (_accounts.size() == 1)) {
    			// default to the account for this user
    			accountName = _accounts.get(0).getAccountName();
    		} else {
    			// multiple accounts exist - list all by default
    			accountName = "ALL";
    			for (int i=0; i<_accounts.size(); i++) {
    				Account accnt = _accounts.get(i);
    				accnts[i] = accnt.getAccountName();
    			}

    			model.put("ACCNTS_LIST", accnts);
    		}

    		// The header value is saved before any override, so on the next request
    		// justChangedViaHeader can compare against it.
    		request.getSession().setAttribute("HEADER_ACCOUNTNAME", accountName);
    		
    		// For example, if the previous header was "A" and it is now "ALL", the header has just
    		// changed, and the header choice beats the stale form field.
    		boolean justChangedViaHeader = ((previousHeaderAccountName != null) && (!previousHeaderAccountName.equals(accountName)));
    		// overlay account name with text field if available
    		// but only if header has not just been changed
    		String formAccountName = form.getAccountOptions();
    		// The form's choice is used only when it is one of the user's own accounts, so a user
    		// cannot select an account they do not belong to.
    		if (((accountName != null) && (formAccountName != null) && (!formAccountName.isEmpty()) &&
    				(!accountName.equals(formAccountName)) && (!justChangedViaHeader) &&
    				isUserAccount(_accounts, formAccountName))) {
    			accountName = formAccountName;
    			
    			// save this account name (only) to avoid changing 
    			// accountName just because it doesn't match the header name
    			accnts = new String[1];
    			accnts[0] = formAccountName;
    			model.put("ACCNTS_LIST", accnts);
    		}
    		
    		// place the accountName on the request to maintain account selection
    		request.setAttribute("ACCOUNT_NAME", accountName);
    		model.put("ACCOUNT_NAME", accountName);
    		// Both form fields are set to the account finally chosen, so the next request compares
    		// against this value.
    		form.setAccountOptions(accountName);
    		form.setAccountName(accountName);

    	} catch (Exception ex) {
    		Log.debug(getClass(), "Exception: " + ex.getMessage(), ex);
    	}
    }
    
    /**
     * Determine whether the named account is one of the passed accounts
     */
    private boolean isUserAccount(List<Account> accounts, String name) {
    	if (accounts != null) {
    		for (Account accnt : accounts) {
    			// The match is exact and case-sensitive; null entries in the list are skipped.
    			if ((accnt != null) && name.equals(accnt.getAccountName())) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
}
