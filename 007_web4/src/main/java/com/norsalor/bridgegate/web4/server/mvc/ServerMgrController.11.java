package com.norsalor.bridgegate.web4.server.mvc;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.CreateJKSData;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.util.log.Log;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;

public class ServerMgrController extends ExtMultiActionController {

	private SessionManager sessionMgr;

	private IGroupService groupService;

	private Msger msger;

	private String tpView;

	private String createCertView;

	/**
	 * Records a failed certificate add. The file name placeholder is filled only when the name is
	 * not blank, so the localized text then gets one fewer argument.
	 */
	private void addLogEventFailed(User user, Account account, HttpServletRequest request, File upFile) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("ADD_CERTIFICATES_LOG");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ADD_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
		// The user's id is read before this line, so a null user throws there and the "UNKNOWN"
		// fallback is never reached. The same applies in every log helper below.
		dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
		if(StringUtils.isNotBlank(upFile.getName())){
			dt.setNextPlaceHolder(upFile.getName());
		}
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	/**
	 * Creates a JKS on the cluster that the session's server IP points to. On IOException it logs
	 * the failure and returns the create form; on success it redirects to the certificate manager.
	 */
	public ModelAndView createSubmit(HttpServletRequest request, HttpServletResponse response, CreateJKSData data) throws Exception {
		Map model = new HashMap();
		User _user = (User) sessionMgr.getUser(request);
		Account account = new Account();
		ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
		// The account is used only when the session holds exactly one account reference. Otherwise
		// events are logged against an empty Account.
		if(_accounts!= null && _accounts.size()==1){
			account = _accounts.get(0);
		} else{
			account = new Account();
		}	
		// The store is written to the new file path that the form supplied.
		data.setFileLocation(data.getNewFilePath());
		try {
			String serverIp = sessionMgr.getServerIp(request);
			SystemManager.getSystem(serverIp).createJksOnCluster(data);
			createLogEvent(_user, account, request, data);
			// fetchServerIp fills the model on both paths so the next view has the server IP.
			fetchServerIp(request, model);
		} catch (IOException e) {
			msger.ERR("JKS creation failed", e.getLocalizedMessage());
			createLogEventFailed(_user, account, request, data);
			fetchServerIp(request, model);
			return new ModelAndView(createCertView, model);
		}
		return new ModelAndView("redirect:/bridgegate/admin/servmgmt/clstr/certmgr", model);
	}

	private void createLogEvent(User user, Account account, HttpServletRequest request, CreateJKSData data) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("CREATE_CERTIFICATES_LOG");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("CREATE_CERT_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());

		dt.setNextPlaceHolder(data.getKeyAlias());
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	private void createLogEventFailed(User user, Account account, HttpServletRequest request, CreateJKSData data) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("CREATE_CERTIFICATES_LOG");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("CREATE_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());

		dt.setNextPlaceHolder(data.getKeyAlias());
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	private void restoreLogEvent(User user, Account account, HttpServletRequest request, String fileName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("RESTORE_CERTIFICATES_LOG");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("RESTORE_CERT_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());

		dt.setNextPlaceHolder(fileName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	private void restoreLogEventFailed(User user, Account account, HttpServletRequest request, String fileName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("RESTORE_CERTIFICATES_LOG");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("RESTORE_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());

		dt.setNextPlaceHolder(fileName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	private void uploadLogEvent(User user, Account account, HttpServletRequest request, String fileName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("UPLOAD_CERTIFICATES_LOG");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("UPLOAD_CERT_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
		dt.setNextPlaceHolder(fileName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	private void uploadLogEventFailed(User user, Account account, HttpServletRequest request, File upFile) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("UPLOAD_CERTIFICATES_LOG");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("UPLOAD_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
		// Same blank-name rule as the add-failure log, so the placeholder count changes with the
		// file name.
		if(StringUtils.isNotBlank(upFile.getName())){
			dt.setNextPlaceHolder(upFile.getName());
		}
		
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}

	public ModelAndView tpView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException{
		Map model = new HashMap();
		User _sessionUser = (User) sessionMgr.getUser(request);
		Account _account = null;
		ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
		if(_accounts!= null && _accounts.size()==1){
			_account = _accounts.get(0);
		} else{
			_account = new Account();
		}		
		ArrayList<TradingPartnerInfo> accountTPIList = null;
		ArrayList<String> accTradingPartners = new ArrayList<String>();
		accTradingPartners = groupService.getAccTradingPartners(_sessionUser, _account, "", LocaleContextHolder.getLocale());
		String actionMode = ServletRequestUtils.getStringParameter(request, "actionMode", "");
		String selecteditem = ServletRequestUtils.getStringParameter(request, "selecteditem", null);
		if(null != selecteditem){
			// Strips single quotes from the selected item before it is used as a lookup id and
			// echoed back into the model.
			selecteditem = selecteditem.replaceAll("'","");
		}
		String selectedtab = ServletRequestUtils.getStringParameter(request, "selectedtab", null);
		//Restore to last used tab from session, if present.
		HttpSession sess = request.getSession(false);
		// A tab stored in the session wins over the selectedtab request parameter.
		// getSession(false) avoids creating a session just to read it.
		if(sess!=null && sess.getAttribute("selectedtab") != null) {
			selectedtab = (String) sess.getAttribute("selectedtab");
		}

		TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
		if(StringUtils.isNotBlank(selecteditem)){
			accountTPIList = tp.getTradingPartnerListById(selecteditem.trim());
		}else if(CollectionUtils.isNotEmpty(accTradingPartners)){
			accountTPIList = tp.getTradingPartnerListById(accTradingPartners.get(0));
		}else{
			accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());
		}
		// When partners exist and the TPKEYS tab is open or a deletetp action is in progress, this
		// overrides any selected item and always shows the first partner, even if selecteditem was
		// given.
		if(CollectionUtils.isNotEmpty(accTradingPartners) && StringUtils.isNotBlank(selectedtab) && (selectedtab.equalsIgnoreCase("TPKEYS") || actionMode.equalsIgnoreCase("deletetp") )){
			accountTPIList = tp.getTradingPartnerListById(accTradingPartners.get(0));
		}
		ArrayList<TradingPartnerInfo> tpList = new ArrayList<TradingPartnerInfo>();
		// accountTPIList is null if every branch above returned null, and then this size check
		// throws.
		if (accountTPIList.size()>0){
			String accountId = _account.getAccountId();
			// Keeps only partners whose account id matches the session account, ignoring case.
			// With several or no account refs the account is a fresh Account, so its id, and what
			// p.getAccountId() returns, decide what survives; the cast assumes Collectors.toList()
			// yields an ArrayList.
			accountTPIList = (ArrayList<TradingPartnerInfo>) accountTPIList.stream().filter(p -> p.getAccountId().equalsIgnoreCase(accountId)).collect(Collectors.toList());
			// Deduplicates by field key, keeping the first occurrence. The key list is rebuilt on
			// every pass, so for n items this costs about n squared comparisons, e.g. 100 items
			// cost roughly 5,000 key checks.
			for(TradingPartnerInfo tpItem : accountTPIList){
				List<String> fieldKeys = tpList.stream().map(TradingPartnerInfo::getFieldKey).collect(Collectors.toList());
				if(!fieldKeys.contains(tpItem.getFieldKey())){
					tpList.add(tpItem);
				}
			}
		}
		
		if(!CollectionUtils.isEmpty(tpList)){
			Comparator<TradingPartnerInfo> c = (s1, s2) -> s1.getFieldKey().compareTo(s2.getFieldKey());
			tpList.sort(c);
		}
		ArrayList<TradingPartnerInfo> distTPKeys = new ArrayList<TradingPartnerInfo>();
		List<HashMap<String, List<String>>> distinctTradingPartnerKeysAndSearchableForAccountName = Lists.newArrayList();
		try {
			String accntId = _account.getAccountId();
			distinctTradingPartnerKeysAndSearchableForAccountName = groupService.getDistinctTradingPartnerKeysAndSearchableForAccountName(
					_sessionUser, _account, LocaleContextHolder.getLocale());
			for (Map<String, List<String>> mp : distinctTradingPartnerKeysAndSearchableForAccountName) {

				for (String key : mp.keySet()) {
					try {
						List<String> l = mp.get(key);
						// Each map value must hold at least two flags, "Y" or anything else, for
						// key and searchable. A shorter list throws here, and that entry is
						// skipped with a debug log while the others are kept.
						TradingPartnerInfo tpi = new TradingPartnerInfo(accntId, key, "", "", "Y".equalsIgnoreCase(l
								.get(0)), "Y".equalsIgnoreCase(l.get(1)));
						if(tpi != null){
							distTPKeys.add(tpi);
						}
					} catch (Exception ex) {
						Log.debug(this.getClass(), " error getting distinctTradingPartnerKeysAndSearchableForAccountName: "+ex.getMessage());
					}

				}
			}
		}catch(Exception e) {
			distTPKeys = new ArrayList<TradingPartnerInfo>();
		}
		
		model.put("TRADE_PARTNER_KEYS", distTPKeys);
		model.put("TRADE_PARTNER_VALS", tpList);
		model.put("TRADE_PARTNER",accTradingPartners);
		model.put("accTradingPartners", accTradingPartners);

		// With no selected tab the view falls back to the CREATENEWTP tab from tabNamesMap.
		if(StringUtils.isNotBlank(selectedtab)){
			model.put("selectedtab", selectedtab);
		}else{
			model.put("selectedtab", tabNamesMap.get("CREATENEWTP"));
		}
		
		if(StringUtils.isNotBlank(selecteditem)){
			model.put("selecteditem", selecteditem);
		}else{
			model.put("selecteditem", "NA");
		}
		
		addUserRights(request, model);

		return new ModelAndView(tpView,model);
	}
	
	/**
	 * The checks run in order and the first matching right wins, so an admin is never reported as
	 * view only. A user with none of these rights gets no userperm entry.
	 */
	private void addUserRights(HttpServletRequest request, Map model) {
		User _user = (User) sessionMgr.getUser(request);
		if (null != _user ) {
			if(_user.hasRight("ADMIN_RIGHTS")) {
				model.put("userperm", "admin");
			} else if (_user.hasRight("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY")) {
				model.put("userperm", "modifyValue");     			
			} else if (_user.hasRight("TRADING_PARTNER_RIGHTS_VIEW_ONLY")) {
				model.put("userperm", "viewOnly");
			} else if (_user.hasRight("TRADING_PARTNER_RIGHTS")) {
				model.put("userperm", "modify");
			} 
		}
	}
	
	private void addCertUserRights(HttpServletRequest request, Map model) {
		User _user = (User) sessionMgr.getUser(request);
		if (null != _user ) {
			if(_user.hasRight("ADMIN_RIGHTS")) {
				model.put("userperm", "admin");
			} else if (_user.hasRight("CERT_MGR_RIGHTS")) {
				model.put("userperm", "modify");     			
			} else if (_user.hasRight("CERT_MGR_RIGHTS_ADD")) {
				model.put("userperm", "add");
			} else if (_user.hasRight("CERT_MGR_RIGHTS_DELETE")) {
				model.put("userperm", "delete");
			} else if (_user.hasRight("CERT_MGR_RIGHTS_VIEW")) {
				model.put("userperm", "view");
			}
		}
	}
	
	private void addServerConfigRights(HttpServletRequest request, Map model) {
		User _user = (User) sessionMgr.getUser(request);
		if (null != _user ) {
			if(_user.hasRight("ADMIN_RIGHTS")) {
				model.put("userperm", "admin");
			} else if (_user.hasRight("SERVER_CONFIG_RIGHTS")) {
				model.put("userperm", "modify");     			
			} else if (_user.hasRight("SERVER_CONFIG_RIGHTS_VIEW")) {
				model.put("userperm", "view");
			} 
		}
	}

	public ModelAndView tpSubmit(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException{
		Map model = new HashMap();
		String accountName ="";
		Account account = new Account();
		ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
		if(_accounts!= null && _accounts.size()==1){
			accountName = _accounts.get(0).getAccountName();
			account = _accounts.get(0);
		} else{
			accountName = "ALL";
			account = new Account();
		}
		try {
			String ajaxmode = ServletRequestUtils.getStringParameter(request, "ajaxmode", null);
			// This ajax call only stores the chosen tab in the session and replies with an empty
			// JSON model and status 200. Returning null means no view is rendered after the body
			// has been written.
			if ("ajaxSetSelectedtab".equalsIgnoreCase(ajaxmode)) {
				try{
					String selectedtab = ServletRequestUtils.getStringParameter(request, "selectedtab", null);
					if (null != selectedtab && !selectedtab.isEmpty()) {
						// getSession(true) creates a session if needed so the tab can be kept for
						// the next tpView call.
						HttpSession sess = request.getSession(true);
						if(sess != null){
							sess.setAttribute("selectedtab", selectedtab);
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				try {
					Response result = null;
					result = new Response(200, model);
					response.setContentType("application/json");
					response.setStatus(result.getResultCode());
					ObjectMapper objectMapper = new ObjectMapper();
					objectMapper.writeValue(response.getWriter(), result.getModel());					    					
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				return null;
			}   	
		} catch(Exception ex){
			ex.printStackTrace();
		}
		
		
		String actionMode = ServletRequestUtils.getStringParameter(request, "mode", null);
		
		// With no mode the form is shown again with an empty model and nothing is changed.
		if (StringUtils.isBlank(actionMode)) {
			return new ModelAndView(tpView,model); 
		}
		
		if (actionMode.equalsIgnoreCase("getFieldsAndValuesForTp")){
			String selTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
			if(StringUtils.isNotBlank(selTp)){
				model.put("selecteditem", selTp);
			}
			model.put("selectedtab", "TPValues"); 
			model.put("actionMode", "getFieldsAndValuesForTp");
			return new ModelAndView("redirect:/bridgegate/admin/repomgmt/tpform",model);
		}

		// Every handler is called with the same mode, and each one acts only on the mode values it
		// recognises, so a single request runs at most the matching branches.
		createOrEditTP(request, account, actionMode, model);
		
		createOrEditTPKey(request, account, actionMode);
		editTPKeyAndValue(request, account, actionMode);
		
		// usrInput is read both as the existing key and as the new partner name. When it is
		// present it sets selecteditem and takes precedence over selectedTp.
		String existingTpKey = ServletRequestUtils.getStringParameter(request, "usrInput", null);
		if(StringUtils.isNotBlank(existingTpKey)){
			model.put("selectedOption", existingTpKey);
			model.put("selecteditem", existingTpKey);
		}else{
			String selTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
			if(StringUtils.isNotBlank(selTp)){
				model.put("selecteditem", selTp);
			}

			String selTradingPrtnr = ServletRequestUtils.getStringParameter(request, "usrInput", null);
			if (actionMode.equalsIgnoreCase("createnewtp")) {
				model.put("selecteditem", selTradingPrtnr);
			}
		}
		
		// The tab name comes from the upper-cased mode. A mode missing from tabNamesMap puts null
		// in the model.
		model.put("selectedtab", tabNamesMap.get(actionMode.toUpperCase())); 		
		
		return new ModelAndView("redirect:/bridgegate/admin/repomgmt/tpform",model);
	}
	
	private void createOrEditTP(HttpServletRequest request, Account account, String actionMode, Map model) throws CommandExecutionException {
		Account _account = null;
		String accountId = account.getAccountId();
		// newTP and selTradingPrtnr both come from the same usrInput parameter, so they always
		// hold the same value.
		String newTP = ServletRequestUtils.getStringParameter(request, "usrInput", null);
		String selTradingPrtnr = ServletRequestUtils.getStringParameter(request, "usrInput", null);
		ArrayList<TradingPartnerInfo> selectedTPIs = new ArrayList<TradingPartnerInfo>();
		ArrayList<String> selTP = new ArrayList<String>();
		User _sessionUser = (User) sessionMgr.getUser(request);
		try {
			// If the account lookup fails, the error is printed and _account stays null, and the
			// handlers below then receive that null.
			_account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (actionMode.equalsIgnoreCase("createnewtp")) {
			createTP(request, _account, newTP, selTradingPrtnr, selectedTPIs, selTP, _sessionUser);
			String selecteditem = ServletRequestUtils.getStringParameter(request, "selecteditem", null);
			request.setAttribute("selecteditem", newTP);
		}
		
		if (actionMode.equalsIgnoreCase("renametp")) {
			renameTp(request, _account, newTP, selTradingPrtnr, _sessionUser);
		}
		
		if (actionMode.equalsIgnoreCase("copytp")) {
			createTPfromCopy(request, _account, newTP, selTradingPrtnr, selectedTPIs, selTP, _sessionUser);
		}

		if (actionMode.equalsIgnoreCase("deletetp")) {
			String selectedTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
			deleteTp(request, _account, selectedTp, _sessionUser, accountId);
		}
		model.put("actionMode",actionMode);
	}
	


	/**
	 * First creates the new partner, then copies every key and value of the selected partner into
	 * it under the same account name. The order matters because the values are written to newTP,
	 * which the first step creates.
	 */
	private void createTPfromCopy(HttpServletRequest request, Account _account, String newTP, String selTradingPrtnr,
			ArrayList<TradingPartnerInfo> selectedTPIs, ArrayList<String> selTP, User _sessionUser) {
		createTP(request, _account, newTP, selTradingPrtnr, selectedTPIs, selTP, _sessionUser);
		TradingPartnerPersister db = TradingPartnerPersister.getInstance();
		String selectedTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
		ArrayList keys = db.getKeysForSpecificTradingPartner(selectedTp, _account.getAccountName());
		// Each entry is expected to be a map from key to value. Every pair in it is written as a
		// separate update.
		for(int i=0;i<keys.size();i++){
			HashMap hm = (HashMap)keys.get(i);
			Iterator it = hm.keySet().iterator();
			while(it.hasNext()){
				String key = (String)it.next();
				String value = (String)hm.get(key);
				db.updateValueForSpecificTradingPartnerKey(key, value, newTP, _account.getAccountName());
			}
		}
	}
}
