/*
 * Saves an edited connect site submitted from a web form. The connection type is read from the raw
 * request. The stored site is then loaded by its numeric id, and the bound form is filled with
 * values the request cannot carry, plus the values of whichever tab was hidden for that type. The
 * merged site goes to the connect service for update. The outcome is reported as a localized info
 * message through Msger. Every path returns the same configured success view. Collaborators are
 * injected through the setters.
 */
package com.norsalor.bridgegate.web4.connect.mvc;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.connect.svc.IConnectService;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;

public class ConnectSiteFormController extends ExtAbstractMultiFormController
{
	private SessionManager sessionMgr;
	private IConnectService connectService;
	private ListBoxInputUtil lbInputUtil;
	private String successView;
	private Msger msger;
	
	public ModelAndView saveSite(HttpServletRequest request, HttpServletResponse response,
			ConnectSite siteForm, BindException errors) 
		throws CommandExecutionException, ServletRequestBindingException,
			BridgeGateException {
		
		boolean success = false;
		// Taken from the request parameters, not the bound field. If no usable parameter is
		// present, the type is the empty string.
		siteForm.setConnectionType(this.getConnectionType(request));
		
		String siteID = null;
		ConnectSite dbCopyOfSite = null;
		if (siteForm != null){
			// Only an id that passes TextUtil.isDigitsOnly is looked up. Otherwise dbCopyOfSite
			// stays null and the not-found message is shown.
			siteID = String.valueOf(siteForm.getSiteId());
			if (siteID != null && !siteID.isEmpty() && TextUtil.isDigitsOnly(siteID, 1)) {
				// String.valueOf never returns null, so the "NA" fallback is used only for an
				// empty username.
				String userName = String.valueOf(siteForm.getUsername());
				dbCopyOfSite = connectService.getConnectSite(siteID, (userName != null && !userName.isEmpty() ? userName : "NA"), false, new HashMap<>(), false, new HashMap<>());
			}
			
			//Found a matching site in db		
			if (dbCopyOfSite != null) {	
				
				//keys from the database for which corresponding value in request cannot be set
				siteForm.setCreateDate(dbCopyOfSite.getCreateDate());
				siteForm.setIp_address(dbCopyOfSite.getIp_address());
				siteForm.setMac_address(dbCopyOfSite.getMac_address());
				siteForm.setLastAccessed(dbCopyOfSite.getLastAccessed());
				siteForm.setServerUpTime(dbCopyOfSite.getServerUpTime());
				siteForm.setUrl(dbCopyOfSite.getUrl());
				siteForm.setUsername(dbCopyOfSite.getUsername());
				siteForm.setVersion(dbCopyOfSite.getVersion());
				// Keeps the submitted key only if it passes both filters, that is, it is neither
				// "NA" nor empty. Otherwise null is stored.
				siteForm.setPublicKey(Option.of(siteForm.getPublicKey())
						.filter(Functions.not(Functions.equal("NA")))
						.filter(Functions.not(Functions.isEmpty))
						.orNull());
				
				// if Archive flag is off, clear out destination archive path
				if (!siteForm.getArchiveFlag()) {
					// This runs before the SOCKET branch, which may restore the stored archive
					// location and flag.
					siteForm.setArchiveLocation(null);
				}
					
				// file connect tab is not visible, so have to set values from dbcopy
				if ("SOCKET".equals(siteForm.getConnectionType())) {
					siteForm.setFileAccount(dbCopyOfSite.getFileAccount());
					siteForm.setFileWfGroup(dbCopyOfSite.getFileWfGroup());
					siteForm.setFileWfName(dbCopyOfSite.getFileWfName());
					siteForm.setFileDeliveryScheduleId(dbCopyOfSite.getFileDeliveryScheduleId());
					siteForm.setTimeToExecute(dbCopyOfSite.getTimeToExecute());
					siteForm.setArchiveLocation(dbCopyOfSite.getArchiveLocation());
					siteForm.setDownloadLocation(dbCopyOfSite.getDownloadLocation());
					siteForm.setSourceLocation(dbCopyOfSite.getSourceLocation());
					siteForm.setSourceMask(dbCopyOfSite.getSourceMask());
					siteForm.setArchiveFlag(dbCopyOfSite.getArchiveFlag());
					siteForm.setDeleteFlag(dbCopyOfSite.getDeleteFlag());
				}
				
				 // Socket Connect Tab is not visible, so have to set values from DB copy
				if ("FILE".equals(siteForm.getConnectionType())) {
					siteForm.setSocketAccount(dbCopyOfSite.getSocketAccount());
					siteForm.setSocketWfGroup(dbCopyOfSite.getSocketWfGroup());
					siteForm.setSocketWfName(dbCopyOfSite.getSocketWfName());
					siteForm.setSocket_port(dbCopyOfSite.getSocket_port());
					siteForm.setSocket_keep_alive(dbCopyOfSite.isSocket_keep_alive());
					siteForm.setSocket_synchronous(dbCopyOfSite.isSocket_synchronous());
					siteForm.setEod_char(dbCopyOfSite.getEod_char());
					siteForm.setTimeout(dbCopyOfSite.getTimeout());
				}
				
				// Any exception from the update is printed and counted as a failure, not rethrown.
				try{
					success = connectService.updateConnectSite(siteForm);
				}
				catch (Exception ex)
				{
					success = false;
					ex.printStackTrace();
				}
			}
		}
		
		// Three messages can result: saved when the update succeeds, not saved when the site
		// exists but the update fails, and not found otherwise. Not found also covers an id that
		// is not all digits.
		if (success && dbCopyOfSite != null) {
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
					"_FRG_THE_CONNECT_SITE_SAVED_", LocaleContextHolder.getLocale()));
			dt.setNextPlaceHolder(siteID);
			this.msger.INFO(dt.getText(), null);
		}
		else {
			if (dbCopyOfSite != null && siteID != null) {
				DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
						"_FRG_THE_CONNECT_SITE_NOT_SAVED_", LocaleContextHolder.getLocale()));
				dt.setNextPlaceHolder(siteID != null ? siteID : "");
				this.msger.INFO(dt.getText(), null);
			}
			else {
				// The siteID placeholder becomes "" only when siteID is null.
				DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
						"_FRG_THE_CONNECT_SITE_NOT_FOUND_", LocaleContextHolder.getLocale()));
				dt.setNextPlaceHolder(siteID != null ? siteID : "");
				this.msger.INFO(dt.getText(), null);
			}
		}

		// Returned for success and failure alike. The bound errors are never consulted.
		return new ModelAndView(getSuccessView());			
	}

	public void afterPropertiesSet() throws Exception {
	}


	@Override
	protected ServletRequestDataBinder createBinder(HttpServletRequest request,
			Object command) throws Exception {
		// Returned as super.createBinder built it, with no extra editors or field rules.
		ServletRequestDataBinder binder = super.createBinder(request, command);
	    return binder;
	}

	/**
	 * Two parameter values give "BOTH" whatever they contain. A single value is matched
	 * case-insensitively, so "file" gives "FILE" and "socket" gives "SOCKET". Anything else,
	 * including a missing parameter or any exception, gives "".
	 */
	private String getConnectionType(HttpServletRequest request) {
		String retVal = "";
		try{
			if (request != null) {
				String[] connectionType = request.getParameterValues("connectionType");
				if (connectionType != null && connectionType.length == 2){
					retVal = "BOTH";
				}
				else if (connectionType != null && connectionType[0].equalsIgnoreCase("FILE")) {
					retVal = "FILE";
				}
				else if (connectionType != null && connectionType[0].equalsIgnoreCase("SOCKET")){
					retVal = "SOCKET";
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}


	protected Map<String,Object> referenceData(HttpServletRequest request, Object command, Errors errors)
			throws CommandExecutionException
	{
		Map<String,Object> model = new HashMap<String,Object> ();

		// Exposes the command object to the view under the key "command".
		model.put("command", command);
		return model;
	}

	protected Object formBackingObject(HttpServletRequest request) throws Exception
	{
		// A new ConnectSite for each request. Fields the request omits keep their defaults until
		// saveSite copies them from the database.
		ConnectSite site = new ConnectSite();
		return site;
	}

	@Override
	public String getSuccessView() {
		return successView;
	}

	@Override
	public void setSuccessView(String successView) {
		this.successView = successView;
	}

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}

	public Msger getMsger() {
		return msger;
	}

	public void setMsger(Msger msger) {
		this.msger = msger;
	}
	
	public IConnectService getConnectService() {
		return connectService;
	}

	public void setConnectService(IConnectService connectService) {
		this.connectService = connectService;
	}

}
