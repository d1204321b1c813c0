/*
 * Runs workflows and lists their processed files, fills list boxes with workflow groups,
 * workflows, data depots and data fields, and switches single workflow items on or off. The run
 * and file-listing methods first resolve a target server: a non-empty "srvrSelect" request
 * parameter is saved in the session, the session value is read back, and the local server's
 * load-stats name is the fallback. The list-box methods set the thread's LocaleContextHolder
 * locale from the session first, because the service calls read that locale back. The service
 * results are flattened into string lists for ListBoxInputUtil to turn into maps. chngWfDtls edits
 * a Workflow kept in the session, saves it, logs user events, updates the archive and answers with
 * JSON.
 */
package com.norsalor.bridgegate.web4.workflow.mvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.DataDepotField;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.util.Response;
import com.norsalor.bridgegate.web4.workflow.svc.IWorkFlowService;
import com.norsalor.bridgegate.workflow.ErrorHandler;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Enumeration;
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

public class WorkFlowMgrController extends ExtMultiActionController  {

	/**
	 * Collaborators injected through the setters below: sessionMgr supplies the session user,
	 * locale, accounts and user name, wfService does the workflow work, and lbInputUtil builds the
	 * list-box maps.
	 */
	private SessionManager sessionMgr;
	private IWorkFlowService wfService;
	private ListBoxInputUtil lbInputUtil;
	/**
	 * Spring view names: stAloneFileView renders the processed-files model and chngWfsView the
	 * change-workflows model, both under the key "model".
	 */
	private String stAloneFileView;
	private String chngWfsView;
	private String chngWfDtlsView;
	
	private String getStAloneFileView() {
		return stAloneFileView;
	}
	
	public void setStAloneFileView(String stAloneFileView) {
		this.stAloneFileView = stAloneFileView;
	}
	
	
	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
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
	
	private String getChngWfsView() {
		return chngWfsView;
	}
	
	public void setChngWfsView(String chngWfsView) {
		this.chngWfsView = chngWfsView;
	}
	
	public String getChngWfDtlsView() {
		return chngWfDtlsView;
	}

	public void setChngWfDtlsView(String chngWfDtlsView) {
		this.chngWfDtlsView = chngWfDtlsView;
	}

	//return the transaction ids of the workflow execution, separated by '~'
	public String execWorkflowITem(HttpServletRequest request, String acc, String wfGroup, String wf, String oneOrAll) throws CommandExecutionException {
		User _sessionUser = (User) sessionMgr.getUser(request);
		// A non-empty srvrSelect parameter replaces the server remembered in the session;
		// getSession(true) creates the session if there is none yet.
		String selectedServerReqst = ServletRequestUtils.getStringParameter(request, "srvrSelect", "");

        if(selectedServerReqst!=null && !selectedServerReqst.isEmpty()){
            request.getSession(true).setAttribute("srvrSelect", selectedServerReqst);
        }

        // Reading back from the session lets a server chosen on an earlier request be reused when
        // this request names none.
        String selectedServer = (String)request.getSession(false).getAttribute("srvrSelect");

        // Falls back to the local server's name; selectedServer stays null if no load stats are
        // available.
        if(selectedServer==null||selectedServer.isEmpty()) {
        	ServerLoadStats myStats = BridgeGateController.getInstance().getLocalServerLoadStats();
        	if(myStats!=null) {
        		selectedServer = myStats.getName();
        	}
        }
        
		// oneOrAll is passed through unchanged, and the service's result map carries the
		// transaction ids under "TRANS_ID".
		Map wfmap = wfService.processWfItem(acc, wfGroup, wf, oneOrAll, LocaleContextHolder.getLocale(),selectedServer);
		// An Account holding only the name is enough to log the "process_wf" user event.
		Account _account = new Account();
		_account.setAccountName(acc);
		wfService.logUserEvent(_account, wf, _sessionUser, "process_wf",LocaleContextHolder.getLocale());
		Log.info(getClass(), "Success. User ["+_sessionUser.getUserName()+"] has successfully processed wf ["+wf+"]");
		List<String> arr = (List<String>) wfmap.get("TRANS_ID");
		
		try {
			//update workflow log level in the session
			ArrayList<Workflow> workflowLst = SystemManager.getSystem().getWFByName(acc, wfGroup, wf, null);
			// Only the first workflow matching account, group and name is used; its logging level
			// is stored in the session as a string, and lookup errors are logged without affecting
			// the returned ids.
			if(workflowLst != null && !workflowLst.isEmpty()){
				Workflow workflow = workflowLst.get(0);
				request.getSession().setAttribute("LOGGING_LEVEL", workflow.getLoggingLevel()+"");
			}
		}
		catch (Exception e) {
			Log.exception(this.getClass(), e);
		}
		
		// Ids are joined with '~', so ["T1","T2"] becomes "T1~T2"; a missing TRANS_ID list gives
		// an empty string.
		return arr==null? "":  TextUtil.join(arr, "~");
}

	/**
	 * filesConcat holds '~'-separated keys, and a leading "WORKFLOW_FILES" prefix is stripped from
	 * each, so "WORKFLOW_FILESa.txt~b.txt" yields [a.txt, b.txt]. The server is then resolved and
	 * the ids are returned the same way as in execWorkflowITem.
	 */
	public String execWorkflowFiles(HttpServletRequest request,String filesConcat, String acc, String wfGroup, String wf) throws CommandExecutionException {
		User _sessionUser = (User) sessionMgr.getUser(request);
		ArrayList fileList = new ArrayList();
		String[] files = filesConcat.split("~");
		for(int i=0;i<files.length;i++){
			String ky = files[i];
			if(ky.startsWith("WORKFLOW_FILES"))
				fileList.add(ky.substring("WORKFLOW_FILES".length()));
			else
				fileList.add(ky);
		}
		// Same server resolution as in execWorkflowITem: request parameter, then session, then
		// local server name.
		String selectedServerReqst = ServletRequestUtils.getStringParameter(request, "srvrSelect", "");

        if(selectedServerReqst!=null && !selectedServerReqst.isEmpty()){
            request.getSession(true).setAttribute("srvrSelect", selectedServerReqst);
        }

        String selectedServer = (String)request.getSession(false).getAttribute("srvrSelect");

        if(selectedServer==null||selectedServer.isEmpty()) {
        	ServerLoadStats myStats = BridgeGateController.getInstance().getLocalServerLoadStats();
        	if(myStats!=null) {
        		selectedServer = myStats.getName();
        	}
        }
       
		// Only the selected files are processed, unlike processWfItem, which takes the oneOrAll
		// flag.
		Map wfmap = wfService.processSelectFiles(fileList,acc, wfGroup, wf,  LocaleContextHolder.getLocale(),selectedServer);
		Account _account = new Account();
		_account.setAccountName(acc);
		wfService.logUserEvent(_account, wf, _sessionUser, "process_wf",LocaleContextHolder.getLocale());
		Log.info(getClass(), "Success. User ["+_sessionUser.getUserName()+"] has successfully processed wf ["+wf+"]");
		List<String> arr = (List<String>) wfmap.get("TRANS_ID");
		return arr==null? "": TextUtil.join(arr, "~");
	}
	
	/**
	 * WORKFLOW_GROUP may be "account/group". With exactly two parts the group becomes the second
	 * part, and the first part is the default for ACCOUNT_NAME, so "acme/daily" gives group
	 * "daily" and account "acme" unless ACCOUNT_NAME is sent.
	 */
	public ModelAndView getProcessedWfFiles(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException{
		
		String wfGroup = ServletRequestUtils.getStringParameter(request, "WORKFLOW_GROUP", "");
		String splitWfG[] = wfGroup.split("/");
		if(splitWfG.length==2)
			wfGroup=splitWfG[1];
		String accountName = ServletRequestUtils.getStringParameter(request, "ACCOUNT_NAME", splitWfG[0]);
		
		String selectedServerReqst = ServletRequestUtils.getStringParameter(request, "srvrSelect", "");

        if(selectedServerReqst!=null && !selectedServerReqst.isEmpty()){
            request.getSession(true).setAttribute("srvrSelect", selectedServerReqst);
        }

        String selectedServer = (String)request.getSession(false).getAttribute("srvrSelect");

        if(selectedServer==null||selectedServer.isEmpty()) {
        	ServerLoadStats myStats = BridgeGateController.getInstance().getLocalServerLoadStats();
        	if(myStats!=null) {
        		selectedServer = myStats.getName();
        	}
        }
       
		// WORKFLOW_ITEM_NAME may be a full "account/group/workflow~suffix" key like those built by
		// getEnabledWFsByWfgs. "acme/daily/wf1~A1" has three parts, so it becomes "wf1~A1", and
		// then the text from the last '~' on is cut, leaving "wf1".
		String wf = ServletRequestUtils.getStringParameter(request, "WORKFLOW_ITEM_NAME", "");
		String splitWf[] = wf.split("/");
		
		if(splitWf.length==3)
			wf =splitWf[2];
		if(StringUtils.isEmpty(accountName) && wfGroup.split("/").length==2)
			accountName = wfGroup.split("/")[0];
		if(wf.contains("~"))
			wf = wf.substring(0, wf.lastIndexOf("~"));
		
		Map<String, ArrayList<FileProperties>>  map = wfService.getExecutedFiles(accountName,wfGroup, wf, LocaleContextHolder.getLocale(),selectedServer);
		// The normalized key, e.g. "acme/daily/wf1", is kept in the session as LIST_WFKEY.
		String wfKey = accountName+"/"+wfGroup+"/"+wf;
		request.getSession().setAttribute("LIST_WFKEY", wfKey);
		
		// The map from the service, file properties grouped by key, is the view model.
		return new ModelAndView(getStAloneFileView(),"model",map);
	}
	
	/**
	 * Returns the workflow groups of the selected account (or of all session accounts) as list box entries.
	 * @param request
	 * @param selAcc
	 * @param sortby
	 * @param remAllOption
	 * @return
	 * @throws CommandExecutionException
	 */
	public Map<String, String> getWfItems(HttpServletRequest request, String selAcc, String sortby, boolean remAllOption) throws CommandExecutionException{
		return getWfItemsSel(request, selAcc, sortby, remAllOption, false);
	}
	
	/**
	 * An empty selAcc or "ALL" means every account referenced by the session; any other value
	 * becomes a single Account carrying only that name.
	 */
	public Map<String, String> getWfItemsSel(HttpServletRequest request, String selAcc, String sortby, boolean remAllOption, boolean addSelectOption) throws CommandExecutionException{
		// The locale must be set before the service call, which reads it back from
		// LocaleContextHolder.
		LocaleContextHolder.setLocale(sessionMgr.getSessionLocale(request));
		User _sessionUser = (User) sessionMgr.getUser(request);
		ArrayList<Account> _accounts = new ArrayList<Account>();
		if(!StringUtils.isEmpty(selAcc) && !StringUtils.equals(selAcc, "ALL")){
			Account acc = new Account();
			acc.setAccountName(selAcc);
			_accounts.add(acc);
		}
		else{
			_accounts = (ArrayList) sessionMgr.getAccountRefs(request);
		}

		Map<String, ArrayList> wfMap = wfService.getWFGroupNamesByAcc(_accounts, LocaleContextHolder.getLocale());
		
		ArrayList<String> mergedMapArr = new ArrayList<String>();
		// Each key is paired with each of its values, so key "acme" with ["daily","weekly"] gives
		// "acme/daily" and "acme/weekly"; a key with an empty list adds nothing.
		for(Map.Entry<String, ArrayList> entry:wfMap.entrySet()){
			String key = entry.getKey();
			ArrayList<String> values = entry.getValue();
			for(String str:values){
				mergedMapArr.add(key+"/"+str);
			}
		}
		return lbInputUtil.listDynWfGroupsBox(sortby, mergedMapArr, remAllOption, addSelectOption);	
	}
	
	public Map<String, String> getWFsByAcc(HttpServletRequest request, String sortby, boolean remAllOption) throws CommandExecutionException{
		return getWFsByAccSel(request, sortby, remAllOption, false);
	}
	
	/**
	 * Covers all accounts referenced by the session; only the keys of the service map reach the
	 * list box, and their values are ignored.
	 */
	public Map<String, String> getWFsByAccSel(HttpServletRequest request, String sortby, boolean remAllOption, boolean addSelectOption) throws CommandExecutionException{
		LocaleContextHolder.setLocale(sessionMgr.getSessionLocale(request));
		User _sessionUser = (User) sessionMgr.getUser(request);
		ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
		
		Map<String, ArrayList> wfsMap = wfService.getWFsByAcc(_accounts, LocaleContextHolder.getLocale());
		ArrayList<String> mergedMapArr = new ArrayList<String>();
		mergedMapArr.addAll(wfsMap.keySet());
		return lbInputUtil.listDynWfsBox(sortby, mergedMapArr, remAllOption, addSelectOption);
	}
	
	public Map<String, String> getWFsByWfgs(HttpServletRequest request,String accountName, String wfGroup, String sortby, boolean remAllOption) throws CommandExecutionException{
		return getWFsByWfgsSel(request, accountName, wfGroup, sortby, remAllOption, false);
	}

	/**
	 * Builds a one-element group list from the two parameters. It passes false where
	 * getEnabledWFsByWfgs passes true, and uses only the map keys.
	 */
	public Map<String, String> getWFsByWfgsSel(HttpServletRequest request,String accountName, String wfGroup, String sortby, boolean remAllOption, boolean addSelectOption) throws CommandExecutionException{
		LocaleContextHolder.setLocale(sessionMgr.getSessionLocale(request));
		WorkflowGroup wfg = new WorkflowGroup();
		wfg.setName(wfGroup);
		wfg.setAccountName(accountName);
		ArrayList<WorkflowGroup> wfgs = new ArrayList<WorkflowGroup>();
		wfgs.add(wfg);
		Map<String, ArrayList>  wfsMap = wfService.getWFsByWfgs(wfgs,  LocaleContextHolder.getLocale(),false);
		ArrayList<String> mergedMapArr = new ArrayList<String>();
		mergedMapArr.addAll(wfsMap.keySet());
		return lbInputUtil.listDynWfsBox(sortby, mergedMapArr, remAllOption, addSelectOption);
	}
	
	//gets enabled WorkFlows based on a particular WorkFlowGroup
	public Map<String, String> getEnabledWFsByWfgs(HttpServletRequest request,String accountName, String wfGroup, String sortby, boolean remAllOption) throws CommandExecutionException{
		LocaleContextHolder.setLocale(sessionMgr.getSessionLocale(request));
		WorkflowGroup wfg = new WorkflowGroup();
		wfg.setName(wfGroup);
		wfg.setAccountName(accountName);
		ArrayList<WorkflowGroup> wfgs = new ArrayList<WorkflowGroup>();
		wfgs.add(wfg);
		// With the flag true the values are Workflow objects, which the loop below inspects for an
		// adapter type.
		Map<String, Workflow>  wfsMap = wfService.getWFsByWfgs(wfgs,  LocaleContextHolder.getLocale(),true);
		

		boolean hideAllOption = remAllOption;
		boolean addSelectOption = false;

		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
		// addSelectOption is fixed at false, so the "ALL" entry, labelled by the ALL_WORKFLOWS
		// locale key, is added exactly when remAllOption is false.
		if (!hideAllOption && !addSelectOption){
			map.put("ALL", (String)lbInputUtil.localeKeys().get("ALL_WORKFLOWS"));
		}
		else if (addSelectOption) {
			map.put("SELECT", (String)lbInputUtil.localeKeys().get("SELECT"));
		}

		for(Iterator it = wfsMap.keySet().iterator(); it.hasNext();) {
			String name = (String)it.next(); 
			Workflow wf = wfsMap.get(name);
			String adapterType = "";
			// The adapter type comes from the workflow's first get-data item, but only when that
			// item is enabled and has an adapter with a type; otherwise the suffix stays empty.
			if(wf!=null && wf.getFirstGetData()!=null && wf.getFirstGetData().isEnabled() && wf.getFirstGetData().getAdapter()!=null&&wf.getFirstGetData().getAdapter().getAdapterType()!=null)
				adapterType = wf.getFirstGetData().getAdapter().getAdapterType();
    		// Keys are "name~adapterType" and labels are the third path part when the name has
    		// three parts, so "acme/daily/wf1" with type "A1" maps "acme/daily/wf1~A1" to "wf1";
    		// with no type the key ends in a bare '~'.
    		String splitName[] = name.split("/");
    		if(splitName.length==3)
    			map.put(name+"~"+adapterType, splitName[2]);
    		else
    			map.put(name+"~"+adapterType, name);
		}   	
	// The "ALL" entry is inserted first and kept in the map that sortMap receives.
	return lbInputUtil.sortMap(sortby,map,true);	
	}
	
	public void afterPropertiesSet() throws Exception {
		
	}
	
	/**
	 * Lists the data depots of the single account selAcc as list-box entries.
	 */
	public Map<String, String>getWfDataDepots(HttpServletRequest request, String selAcc,  String sortby, boolean remAllOption) throws CommandExecutionException{
		LocaleContextHolder.setLocale(sessionMgr.getSessionLocale(request));
		ArrayList<DataDepot> dataDepotsArr = wfService.getDataDepots(selAcc,LocaleContextHolder.getLocale());
		return lbInputUtil.listDynWfDataDepotsBox(sortby, dataDepotsArr,remAllOption);
	}
	
	/**
	 * The depot is looked up by account and name first, and its fields are then fetched from that
	 * depot object.
	 */
	public Map<String, String>getWfDataFields(HttpServletRequest request,String accountName,String dataDepotName, String sortby, boolean remAllOption) throws CommandExecutionException{
		LocaleContextHolder.setLocale(sessionMgr.getSessionLocale(request));
		DataDepot dataDepot = wfService.getDataDepot(accountName,dataDepotName,LocaleContextHolder.getLocale());
		ArrayList<DataDepotField> dataDepotFieldsArr = wfService.getDataDepotFields(dataDepot,LocaleContextHolder.getLocale());
		return lbInputUtil.listDynWfDataFieldsBox(sortby, dataDepotFieldsArr,remAllOption);
	}

	/**
	 * Shows the view for changing workflows.
	 * @param request
	 * @param response
	 * @return
	 * @throws CommandExecutionException
	 */
	public ModelAndView chngWfs(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException{
		// The group, account and workflow parameters are split the same way as in
		// getProcessedWfFiles, without the '~' trimming.
		String wfGroup = ServletRequestUtils.getStringParameter(request, "WORKFLOW_GROUP", "");
		String splitWfG[] = wfGroup.split("/");
		if(splitWfG.length==2)
			wfGroup=splitWfG[1];
		String accountName = ServletRequestUtils.getStringParameter(request, "ACCOUNT_NAME", splitWfG[0]);
		String wf = ServletRequestUtils.getStringParameter(request, "WORKFLOW_ITEM_NAME", "");
		String splitWf[] = wf.split("/");
		
		if(splitWf.length==3)
			wf =splitWf[2];
		if(StringUtils.isEmpty(accountName) && wfGroup.split("/").length==2)
			accountName = wfGroup.split("/")[0];
		// The view is given this empty map as its model.
		Map<String, ArrayList<FileProperties>>  map = new HashMap<String, ArrayList<FileProperties>>();
		List<String> wfstochg = new ArrayList<String>();
		//collect the names of the request parameters
		Enumeration params = request.getParameterNames(); 
		while(params.hasMoreElements()){
			String key = (String)params.nextElement();
			wfstochg.add(key);
		}
		return new ModelAndView(getChngWfsView(),"model",map);
	}
	
	/**
	 * Parameters named "wfisenable…/id" request a state for the item whose id follows the last
	 * '/'. A value starting with "disable" means disable, and anything else means enable. A
	 * WORKFLOWKEY parameter's value names the session attribute holding the Workflow to edit, and
	 * a missing attribute gives a new, empty Workflow.
	 */
	public ModelAndView chngWfDtls(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException{
		Workflow workflow = new Workflow();
		Map<String, String> wfstochg = new HashMap<String, String>();
		Enumeration params = request.getParameterNames(); 
		while(params.hasMoreElements()){
			String key = (String)params.nextElement();
			String value = request.getParameter(key);
			// Each parameter starts from "enable", so only values beginning with "disable" switch
			// an item off.
			String enableDisable = "enable";
			if(!key.isEmpty() && key.startsWith("wfisenable")){
				//wfisenableworkflow/61798
				String workflowItemId = key.substring(key.lastIndexOf("/")+1);
				if(!value.isEmpty() && value.startsWith("disable"))
					enableDisable = "disable";
				if(workflowItemId!=null&&!workflowItemId.isEmpty() && enableDisable!=null && !enableDisable.isEmpty())
					wfstochg.put(workflowItemId,enableDisable);
			}
			else if(!key.isEmpty() && key.startsWith("WORKFLOWKEY")){
				// If several WORKFLOWKEY parameters are sent, the last one enumerated decides
				// which workflow is edited.
				workflow = (Workflow) request.getSession().getAttribute(value);
				if(workflow==null)
					workflow = new Workflow();
			}
		}
		boolean changesToSave =false;
		ArrayList<Workflow> wfs = new ArrayList<Workflow>();
		ArrayList<IWorkflowItem> wfItems = new ArrayList<IWorkflowItem>();
		// A workflow with no items, such as the empty fallback, skips the loop, so nothing is
		// saved.
		if(workflow!=null && !workflow.getItemList().isEmpty()){
			Iterator itr = workflow.getWorkFlowItemsSequential().iterator();
			while(itr.hasNext()){
				IWorkflowItem wi = (IWorkflowItem) itr.next();
				if(wi!=null){
					String enabledDisabled = wi.isEnabled() ? "enable" : "disable";
					// Items with no requested state, or whose requested state already matches,
					// stay untouched and are not collected in wfItems.
					String wftochgEnabledDisabled = wfstochg.get(wi.getId());
					if(wftochgEnabledDisabled!=null && !wftochgEnabledDisabled.equalsIgnoreCase(enabledDisabled)){
						//wftochgEnabledDisabled is not null and equal to the opposite of enabledDisabled
						//set the workflow flag
						wi.setEnabled(wftochgEnabledDisabled!=null&&"enable".equalsIgnoreCase(wftochgEnabledDisabled));
						// For error handlers the disable flag is kept as the inverse of the new
						// enabled state.
						if(wi instanceof ErrorHandler)
							((ErrorHandler)wi).setDisableErrorHandler(!wi.isEnabled());
						wfItems.add(wi);
						changesToSave = true;
					}
				}
			}
		}
		//if there are workflow flag changes to save, save here
		if(changesToSave == true){
			// The revision is incremented once per save, however many items changed.
			workflow.incrementRevisionId();
			wfs.add(workflow);
			//save workflow item revision
			try{
				// If the save fails, the status is set to 500 and the method returns at once, so
				// no user events, archive update or JSON body follow.
				wfService.saveWorkflowUpdates(wfs, false, LocaleContextHolder.getLocale(),false,false,true);
			}catch(Exception ex){
				Log.info(getClass(), "Error saving Workflow updates for:"+workflow);
				Log.exception(getClass(), ex);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return null;
			}
	  		// log user events
			try{
				Iterator itr = wfItems.iterator();
				while(itr.hasNext()){
					IWorkflowItem wi = (IWorkflowItem) itr.next();
					wfService.logUserEvent(workflow, wi, sessionMgr, request, LocaleContextHolder.getLocale());
				}
			}catch(Throwable th){
				Log.info(getClass(), "Error logging user events for:"+workflow);
			}
			//update workfow archive
			try{
				// The session user's name is recorded as last modifier before the archive copy is
				// written; failures here do not change the response.
				String userName = sessionMgr.getUserName(request);
				workflow.setLastModBy(userName);
				wfService.updateWorkflowArchive( workflow);
			}catch(Throwable th){
				Log.info(getClass(), "Error updating Workflow Archive for:"+workflow);
			}
		}
		// This part also runs when nothing changed. With error empty, the Response is built with
		// SC_OK, and its model is written to the response as JSON.
		try{
			Map<String, Object> model = new HashMap<String, Object>();
			User _sessionUser = (User) getSessionMgr().getUser(request);
			Response result = null;
			String error = "";
			if (!Strings.isNullOrEmpty(error)) {
				model.put("error", error);
				result = new Response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,model);
			} else {
				result = new Response(HttpServletResponse.SC_OK,model);
			}
			response.setContentType("application/json");
			response.setStatus(result.getResultCode());
			new ObjectMapper().writeValue(response.getWriter(), result.getModel());
		}catch(Throwable th){
			Log.info(getClass(), "Error updating Workflow for:"+workflow);
		}
		// Returning null gives Spring no view to render, because the response body has already
		// been written or the error status set.
		return null;
	}
}
