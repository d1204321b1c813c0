/*
 * Serves a per-account, filterable list of data connections (PDCs) for a web form, backed by a
 * PDCParams command object. On each request createBinder copies the filter parameters onto the
 * command, and formBackingObject reuses the session copy for non-POST requests. referenceData or
 * getPdcList then resolves the account scope through handleAccountName and calls buildPDCList.
 * buildPDCList loads encoded connection strings per account, splits them with parseDataConnections
 * and keeps those that createPDCWrapper admits by rights, direction and adapter type. State is
 * shared through the session attributes PDC_PARAMS and HEADER_ACCOUNTNAME, and most failures are
 * logged and swallowed rather than thrown.
 */
package com.norsalor.bridgegate.web4.repository.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.repository.PDCParams;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.web4.workflow.svc.IWorkFlowService;
import com.norsalor.util.log.Log;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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
 * Manages the PDC (data connection) list form for the UI.
 * 
 */
public class PDCFormMgrController extends ExtAbstractMultiFormController {

	/** WorkFlow Service */
	private IWorkFlowService wfService;

	/** SessionManager */
	private SessionManager sessionMgr;

	/** ListBox Input Util */
	private ListBoxInputUtil lbInputUtil;

	/** Message handler */
	private Msger msger;

	private WorkFlowMgrController wfMgrController;
	
    private String savePdcView;

    /**
     * @return the savePdcView
     */
    public String getSavePdcView() {
        return savePdcView;
    }

    /**
     * @param savePdcView the savePdcView to set
     */
    public void setSavePdcView(String savePdcView) {
        this.savePdcView = savePdcView;
    }

    public void setMsger(Msger msger) {
		this.msger = msger;
	}

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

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

    public WorkFlowMgrController getWfMgrController()
    {
        return wfMgrController;
    }


    public void setWfMgrController(WorkFlowMgrController wfMgrController)
    {
        this.wfMgrController = wfMgrController;
    }

	public void afterPropertiesSet() throws Exception {

	}

	/**
	 * Overrides super.formBackingObject(request); non-POST requests reuse the
	 * PDC params stored in the session.
	 */
	protected Object formBackingObject(HttpServletRequest request) throws Exception {

		// A POST starts from an empty command so binding fills it fresh, while a GET reuses the
		// stored params so filters persist between page views.
		PDCParams command = new PDCParams();

		// On the first GET of a session nothing is stored yet, so the new empty params are used.
		if (!"POST".equals(request.getMethod()) && request.getSession().getAttribute("PDC_PARAMS") != null) {
			command = (PDCParams) request.getSession().getAttribute("PDC_PARAMS");
		}
		return command;
	}

	/**
	 * Overrides super.isFormSubmission(request); only POST requests count as
	 * form submissions.
	 */
	protected boolean isFormSubmission(HttpServletRequest request) {

		boolean retVal = false;
		// A GET is never processed as a submission, so it only redisplays the form built from the
		// session params.
		retVal = "POST".equals(request.getMethod());
		return retVal;
	}

	/**
	 * Overrides super.referenceData(request,object,errors).
	 */
	protected Map referenceData(HttpServletRequest request, Object object, Errors errors) throws CommandExecutionException {

		Map model = new HashMap();
		String header_accountName = null;
		String[] accnts = null;

		try {
			// Must run first: it puts ACCOUNT_NAME and, for users with zero or several accounts,
			// ACCNTS_LIST into the model; for a single-account user accnts stays null and
			// buildPDCList fetches by that one name.
			handleAccountName(request, (PDCParams) object, model);
			header_accountName = (String) model.get("ACCOUNT_NAME");
			accnts = (String[]) model.get("ACCNTS_LIST");

			// Not a POST request: the user is <b>not</b> submitting the form.
			if (!"POST".equals(request.getMethod()))
				buildPDCList(request, (PDCParams) object, header_accountName, accnts);

			// Saved so that the next GET, through formBackingObject, redisplays the same filters.
			request.getSession().setAttribute("PDC_PARAMS", object);

			/*******************************************************************
			 * ListBox Values from here on
			 ******************************************************************/

			// Get list of Accounts from the session manager as reference data.
			ArrayList _accounts = (ArrayList) sessionMgr.getAccountRefs(request);

			String formAccountName = ((PDCParams) object).getAccountOptions();

			// More than one account passes false to listDynAccsBox, and one or none passes true;
			// the currently chosen account is passed as the preselected name.
			if ( null != _accounts && _accounts.size() > 1 ) {
				model.put("ACCOUNTS", lbInputUtil.listDynAccsBox(formAccountName, _accounts, false));
			} else {
				model.put("ACCOUNTS", lbInputUtil.listDynAccsBox(formAccountName, _accounts, true));
			}

			/*-------------------------------------------------------
				|                 BEGIN:SETUP PDCADAPTERTYPES                |
				------------------------------------------------------- */
			Map<String, String> pdcAdapterTypes = PDCParams.getPdcAdapterTypes();

			// Produces a list of ADAPTERTYPES.
            model.put("PDCADAPTERTYPES", lbInputUtil.listDynPDCDirectionBox(null, pdcAdapterTypes));			
            
			/*
			 * =======================================================
			 * END:SETUP PDCADAPTERTYPES
			 * ======================================================
			 */
            
			/*-------------------------------------------------------
            |                 BEGIN:SETUP PDCDIRECTIONS                |
            ------------------------------------------------------- */
            Map<String, String> pdcDirections = PDCParams.getPdcDirections();

            // Produces a list of DIRECTIONS.
            model.put("PDCDIRECTIONS", lbInputUtil.listDynPDCDirectionBox(null, pdcDirections));
            
            /*
             * =======================================================
             * END:SETUP PDCDIRECTIONS
             * ======================================================
             */
            ((PDCParams)object).setActionReq("");
		} catch (Exception e) {
			// On failure the model is returned with only the keys put before the exception, and
			// actionReq is not reset because that call sits inside the try.
			Log.debug(this.getClass(), " referenceData Command Error", e);
		}
		return model;
	}

	/**
	 * Builds the list of PDCs that match the query parameters and sets it on the form.
	 * 
	 */
	public ModelAndView getPdcList(HttpServletRequest request, HttpServletResponse response, PDCParams form, BindException errors)
				throws CommandExecutionException, ServletRequestBindingException
	{
		try {
			// This map only collects handleAccountName's results; the returned ModelAndView
			// carries no model.
			Map model = new HashMap();
			
			handleAccountName(request, form, model);
			String accountName = (String)model.get("ACCOUNT_NAME");
			String[] accnts = (String[])model.get("ACCNTS_LIST");

			String mode = (String)request.getAttribute("MODE");
			// The mode comes from a request attribute, not a parameter; whether or not it is
			// removed first, the session entry ends up holding this form.
			if ( "CLEARFILTER".equals(mode) )
			    request.getSession().removeAttribute("PDC_PARAMS");
			
            request.getSession().setAttribute("PDC_PARAMS", form);
			
			// accountName is null only when handleAccountName failed before setting it; then no
			// list is built and the form keeps whatever list it had.
			if (accountName != null) {
				try {
					form.setAccountName(accountName);
				} catch (Exception e) {
					Log.debug(this.getClass(), " error setting accountName ", e);
				}

				buildPDCList(request, form, accountName, accnts);
			}
		} catch (Exception e) {
			Log.debug(this.getClass(), " listWfs Command Error", e);
			e.printStackTrace();
		}
		// The success view is returned even when building the list failed.
		return new ModelAndView(getSuccessView());
	}

	@Override
	protected ServletRequestDataBinder createBinder(HttpServletRequest request, Object command)
				throws Exception {
		
	    // The filter values below are set on the command while the binder is created, after the
	    // superclass builds it.
	    ServletRequestDataBinder binder = super.createBinder(request, command);
		
	    String actionReq = request.getParameter("actionReq");
		String pdcDirection = request.getParameter("pdcDirection");
		String pdc = request.getParameter("PDC");
		
        // A non-empty parameter always wins; on a POST a missing one resets the field to "", "ALL"
        // or "" so an omitted filter does not keep the session value, e.g. a POST without
        // pdcDirection yields "ALL" and createPDCWrapper applies no direction filter; on a GET the
        // session values stay.
        if (null != actionReq && actionReq.length() > 0)
            ((PDCParams)command).setActionReq(actionReq);
        else if ("POST".equals(request.getMethod()))
            ((PDCParams)command).setActionReq("");
		if (null != pdcDirection && pdcDirection.length() > 0)
			((PDCParams)command).setPdcDirection(pdcDirection);
        else if ("POST".equals(request.getMethod()))
            ((PDCParams)command).setPdcDirection("ALL");
        if (null != pdc && pdc.length() > 0)
            ((PDCParams)command).setConnName(pdc);
        else if ("POST".equals(request.getMethod()))
            ((PDCParams)command).setConnName("");

		return binder;
	}

	public List parseDataConnections(String accountName, String dataConnections) {
		List connections = new ArrayList();
		while (true)
		{
			// Strips the leading group separator; an empty or null input throws here, outside the
			// try, so the exception reaches the caller.
			dataConnections = dataConnections.substring("\u001d".length());
			try {
				String completeDataConnection = "";
				String connectionName = "";
				String connectionData = "";
				if(dataConnections.indexOf("\u001d") != -1) {
					/* group separator + dataConnectionName + record separator + dataConnectionData */
					completeDataConnection = dataConnections.substring(0, dataConnections.indexOf("\u001d"));
					// The remainder keeps its leading separator so the strip at the top of the
					// next pass stays aligned.
					dataConnections = dataConnections.substring(dataConnections.indexOf("\u001d"));
	
					connectionName = completeDataConnection.substring(0, completeDataConnection.indexOf("\u001e"));
					connectionData = completeDataConnection.substring(completeDataConnection.indexOf("\u001e") + "\u001e".length());
					// Name and data are URL-decoded as UTF-8 before building the DataConnection.
					DataConnection dc = new DataConnection(URLDecoder.decode(connectionName,"UTF-8"),URLDecoder.decode(connectionData,"UTF-8"));
					connections.add(dc);
				} else {
					completeDataConnection = dataConnections;
	
					connectionName = completeDataConnection.substring(0, completeDataConnection.indexOf("\u001e"));
					connectionData = completeDataConnection.substring(completeDataConnection.indexOf("\u001e") + "\u001e".length());
				
					DataConnection dc = new DataConnection(URLDecoder.decode(connectionName,"UTF-8"),URLDecoder.decode(connectionData,"UTF-8"));
					connections.add(dc);
					// The last record ends the loop and returns everything collected.
					return connections;
				}
			} catch (Exception e) {
				Log.debug(this.getClass(), "Exception: "+e.getMessage(), e);
				// When more records remain the loop continues; the remainder was already advanced
				// past the failed record, so only that record is skipped.
				if (dataConnections.indexOf("\u001d") == -1)
					return connections;
			}
		}
	}

	/**
	 * Loads the data connections from the DB and sets the matching PDCs on the form.
	 * 
	 * @param request
	 * @param form
	 * @throws Exception
	 */
	protected void buildPDCList(HttpServletRequest request, PDCParams form, String accountName, String[] accnts) 	throws Exception {
		
		try {
			List pdcList = new ArrayList();
			Map<String, String> pdcAccountMap = new HashMap<String, String>();
			// A specific account name fetches only that account's connections; null or "ALL"
			// fetches for every name in accnts.
			if (null != accountName && !"ALL".equalsIgnoreCase(accountName))
				pdcAccountMap = BridgegatePersister.getInstance().getDataConnectionsByAcctName(accountName);
			else {
			    // With no name and no accnts the map stays empty and the form gets an empty list.
			    if (null != accnts)
			        pdcAccountMap = BridgegatePersister.getInstance().getDataConnectionsByAcctName(accnts);
			}

			if (null != pdcAccountMap) {
			
				// Keys are account names and values are the encoded connection strings parsed
				// below.
				Iterator<String> itr = pdcAccountMap.keySet().iterator();
				while (itr.hasNext()) {
					String pdcAccountName = itr.next();
	
					List pds = null;
					if (null != pdcAccountName) {
						User _sessionUser = (User) sessionMgr.getUser(request);
						String pdcAccountId = null;
						try {
    						AdminPersister ap = AdminPersister.getInstance();
    						// A lookup failure leaves the id null, which createPDCWrapper then
    						// passes to canAdminAccount.
    						pdcAccountId = ap.getAccountIdForAccountName(pdcAccountName);
						} catch(Exception e) {
						    Log.debug(this.getClass(), " error getting AccountId For AccountName ", e);
						}
						
						try {
						    // If parsing throws, pds stays null; the iterator call below then
						    // throws and the catch skips this account only.
						    pds = parseDataConnections(pdcAccountName,pdcAccountMap.get(pdcAccountName));
						} catch(Exception e) {
						    Log.debug(this.getClass(), " error parsing DataConnections ", e);
						}
						
						try {	
							for (Iterator<DataConnection> itr2 = pds.iterator(); itr2.hasNext();) {
							
								DataConnection dc = itr2.next();
								PDCWrapper pdcw = null;
	
								if (null != dc) {
									// A null wrapper means the connection was filtered out or the
									// filter check itself failed.
									pdcw = createPDCWrapper(form,_sessionUser,dc,accountName,pdcAccountName,pdcAccountId);
									if (null != pdcw) {
										pdcw.setActiveUser(_sessionUser);
										pdcList.add(pdcw);
									}
								}
							}
						} catch(Exception e) {
						    Log.debug(this.getClass(), " error building PDC list ", e);
						}
					}
				}
			}
			
			// An empty result sets an empty list rather than null.
			if (null == pdcList || pdcList.isEmpty())
				form.setPdcList(new ArrayList());
			else
				form.setPdcList(pdcList);
		}
		catch(Exception e){
			// A failure before setPdcList leaves the form's previous list in place.
			Log.debug(this.getClass(), " error getting PDC List ", e);			
		}
	}

    /**
     * Returns a wrapper only for connections the user may see and that pass the form's direction
     * and adapter-type filters, otherwise null.
     */
    protected PDCWrapper createPDCWrapper(PDCParams form, User _sessionUser, DataConnection dc, String accountName, String pdcAccountName, String pdcAccountId) 
            throws Exception {
        PDCWrapper pdcw = null;
        try {
            if (dc != null) {
                // No specific account name: only admins, or account admins of
                // the PDC's account, get the PDC
                if (null == accountName || "ALL".equalsIgnoreCase(accountName)) {
                    // Without a specific account, only users with ADMIN_RIGHTS, or with Account
                    // Admin rights who can administer this PDC's account id, see the PDC.
                    if (_sessionUser.hasRight("ADMIN_RIGHTS") || (_sessionUser.hasRight("Account Admin") && _sessionUser.canAdminAccount(pdcAccountId))) {
                        // A null or "ALL" filter matches every connection; e.g. a direction filter
                        // of "IN" keeps only connections whose getDirection() equals "IN" exactly.
                        if  (null == form.getPdcDirection() || "ALL".equals(form.getPdcDirection()) || form.getPdcDirection().equals(dc.getDirection())) {
                            if  (null == form.getPdcAdapterType() || "ALL".equals(form.getPdcAdapterType()) || form.getPdcAdapterType().equals(dc.getType())) {
                                pdcw = new PDCWrapper(pdcAccountId, pdcAccountName, dc.getName(), dc.getDirection(),dc,dc.getType());
                            }
                        }
                    }
                }
                else {
                    // A specific account name: only PDCs of that account
                    if (accountName.equals(pdcAccountName)) {
                        
                        // This branch checks no rights; the name comes from handleAccountName,
                        // which only takes a form choice found in the user's own account list.
                        if ((null == form.getPdcDirection()) || "ALL".equals(form.getPdcDirection()) 
                                || form.getPdcDirection().equals(dc.getDirection())) {
                            if ((null == form.getPdcAdapterType()) || "ALL".equals(form.getPdcAdapterType()) 
                                    || form.getPdcAdapterType().equals(dc.getType())) {
                                pdcw = new PDCWrapper(pdcAccountId, pdcAccountName, dc.getName(), dc.getDirection(),dc,dc.getType());
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {
            // Any exception, such as a null session user, yields null, so the PDC is left out.
            Log.debug(this.getClass(), " createPDCWrapper() Exception: " + ex.getMessage(), ex);
        }
        
        return pdcw;
    }

	protected void handleAccountName(HttpServletRequest request, PDCParams form, Map model) throws Exception {
	    try {
    		// Read before being overwritten below, so it can be compared with the newly resolved
    		// name.
    		String previousHeaderAccountName = (String) request.getSession().getAttribute("HEADER_ACCOUNTNAME");
    
    		// Get list of Accounts from the session manager.
    		ArrayList _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
    
    		// Build accnts Array... list of accountNames
    		String[] accnts = new String[_accounts.size()];
    
    		String accountName = "";
    		// One account resolves to its name with no ACCNTS_LIST; zero or several resolve to
    		// "ALL" with every name; a null list already threw at the array sizing above, and the
    		// catch leaves model, request and form unset.
    		if (null != _accounts && _accounts.size() == 1) {
    			Account accnt = (Account) _accounts.get(0);
    			accountName = accnt.getAccountName();
    		} else {
    			accountName = "ALL";
    
    			for (int i = 0; i < _accounts.size(); i++) {
    				Account accnt = (Account) _accounts.get(i);
    				accnts[i] = accnt.getAccountName();
    			}
    
    			model.put("ACCNTS_LIST", accnts);
    		}
    
    		// Save so can be grabbed later on when header linked from other pages.
    		request.getSession().setAttribute("HEADER_ACCOUNTNAME", accountName);
    
    		// True when the header value changed since the last request, e.g. from "A" to "ALL";
    		// then a stale form choice is ignored.
    		boolean justChangedViaHeader = (previousHeaderAccountName != null && !previousHeaderAccountName.equals(accountName));
    
    		String formAccountName = form.getAccountOptions();
    		// Example: accounts A and B with form choice "B" and an unchanged header gives
    		// accountName "B" and ACCNTS_LIST ["B"]; a choice not in the user's list is ignored.
    		if ((null != accountName) && (null != formAccountName) && !formAccountName.isEmpty() && !accountName.equals(formAccountName) && !justChangedViaHeader
    				&& isAccountInList(_accounts, formAccountName)) {
    			accountName = formAccountName;
    			accnts = new String[1];
    			accnts[0] = formAccountName;
    
    			model.put("ACCNTS_LIST", accnts);
    		}
    
    		// The resolved name goes to the request, the model and the form, and callers read it
    		// back from the model.
    		request.setAttribute("ACCOUNT_NAME", accountName);
    		model.put("ACCOUNT_NAME", accountName);
    
    		// Writing the resolved name back means the next request compares against it.
    		form.setAccountOptions(accountName);
    		form.setAccountName(accountName);
	    } catch(Exception ex) {
	        Log.debug(this.getClass(), "Exception: "+ex.getMessage(), ex);
	    }
	}

	/**
	 * Matches by account name only, skipping entries that are not Account objects; a null list or
	 * name never matches.
	 */
	private boolean isAccountInList(List accounts, String name) {
		if (null == accounts || null == name)
			return false;
		for (Object o : accounts) {
			if (o instanceof Account && name.equals(((Account) o).getAccountName()))
				return true;
		}
		return false;
	}

}
