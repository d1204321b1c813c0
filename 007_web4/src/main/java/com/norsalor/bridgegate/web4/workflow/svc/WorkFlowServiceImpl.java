/*
 * Serves the workflow web controller. It turns account, group and workflow names into models for
 * the views, and saves workflow and service changes. It reads and deletes the processed-execution
 * files a workflow engine keeps, records user events, looks up data depots, and keeps
 * template-archive and Preferences metadata for workflow XML. Listings go through
 * BridgeGateController or SystemManager and come back as maps keyed either by
 * account/group/workflow paths or by fixed view keys. File operations pick a workflow engine by
 * server name and fall back to the default one. Most failures are logged and rethrown as
 * CommandExecutionException with a localized message prefix, while the archive methods and the
 * account-based logUserEvent only log.
 */
package com.norsalor.bridgegate.web4.workflow.svc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.DataDepotField;
import com.norsalor.bridgegate.db.DataDepotPersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.ejb.workflow.IBridgeGateWorkFlow;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.oam.TemplateArchiveManager;
import com.norsalor.util.log.Log;
import com.opensymphony.util.XMLUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.w3c.dom.Document;

/**
 * Holds no fields, so each method works only from its arguments and the shared singletons it
 * calls, and nothing carries over between calls.
 */
public class WorkFlowServiceImpl implements IWorkFlowService {

	/* This class handles the services that are defined for the WorkFlow controller.
	 */
	
	//get all workflow group names for accounts
	public Map getWFGroupNamesByAcc(ArrayList<Account> _accounts, Locale locale) throws CommandExecutionException {
		
		// initialize model for return to the controller
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		
		// get the wfgroups for the specified accounts
		try {

			// Keys follow the order the accounts arrive in, which the LinkedHashMap keeps, and
			// each value is the group-name list the controller returns already sorted. A duplicate
			// account name replaces the earlier value but keeps its first position.
			for (Account acc : _accounts) {
				map.put(acc.getAccountName(), BridgeGateController.getInstance().getWfGroupNamesForAccountSorted(acc.getAccountName()));
			}
			
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			// A failure for any one account discards the whole map; the localized prefix is
			// followed by the raw exception message.
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_COM_GROUPS_GET_FROM_SYS_", locale) + e.getMessage(), e);
		}
		
		return map;	
	}
	
	
	//get all workflows for workflow groups
	public Map getWFsByWfgs(ArrayList<WorkflowGroup> wfgroups, Locale locale) throws CommandExecutionException {
		// Defaults to leaving disabled workflows out.
		return getWFsByWfgs(wfgroups, locale, true);
	}
	
	
	/**
	 * Builds a sorted map of workflows for the given groups, keyed by account/group/workflow so
	 * entries from different groups cannot collide and sort by account, then group, then name.
	 * excludeDisabled is handed to the controller's name lookup.
	 */
	public Map getWFsByWfgs(ArrayList<WorkflowGroup> wfgroups, Locale locale, boolean excludeDisabled) throws CommandExecutionException {
		// initialize model for return to the controller
		// We're using a TreeMap here because we need to sort the workflows as well.
		Map<String, Workflow> map = new TreeMap<String, Workflow>();
		
		try {
			for (WorkflowGroup wfgroup : wfgroups) {
				List<String> wfs = BridgeGateController.getInstance().getWorkflowNamesForWfGroup(wfgroup.getAccountName(), wfgroup.getName(), excludeDisabled);
				
				// sort this workflow list
				Collections.sort(wfs);
			
				for (String wf : wfs) {
					// Example: account acme, group inbound, workflow daily gives the key
					// acme/inbound/daily. String ordering is case-sensitive, so uppercase names
					// sort ahead of lowercase ones.
					String keyPat = wfgroup.getAccountName() + "/" + wfgroup.getName() + "/" + wf;
					// A failed lookup of any single workflow ends the whole call, unlike
					// getWFsByAcc, which skips such workflows.
					map.put(keyPat, BridgeGateController.getInstance().getWorkflowByName(wfgroup.getAccountName(), wfgroup.getName(), wf));
				}
				
			}
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_COM_GROUPS_GET_FROM_SYS_", locale) + e.getMessage(), e);
		}
		
		return map;
	}
	
	
	//get all workflows for accounts
	public Map getWFsByAcc(ArrayList<Account> _accounts, Locale locale) throws CommandExecutionException {
		
		// initialize model for return to the controller
		// We're using a TreeMap here because we need to sort the workflows as well.
		Map<String, Workflow> map = new TreeMap<String, Workflow>();
		try {			
			// for each account, get it's workflows and place them into one single map so that we can send it back to
			// the frontend in alphabetical order
			for (Account acc : _accounts) {

				// now get a list of the workflow groups that are in the account
				List<String> wfgroups = BridgeGateController.getInstance().getWfGroupNamesForAccountSorted(acc.getAccountName());
				
				// now we want the WFs for this specific wf group.
				for (String wfgroup : wfgroups) {
					
					// Passing false keeps disabled workflows in the listing.
					List<String> wfs = BridgeGateController.getInstance().getWorkflowNamesForWfGroup(acc.getAccountName(), wfgroup, false);
					
					// sort this workflow list
					Collections.sort(wfs);
					
					for (String wf : wfs) {
						String keyPat = acc.getAccountName() + "/" + wfgroup + "/" + wf;
						// A workflow whose lookup fails is left out, so the map can hold fewer
						// entries than names listed. Failures while listing groups or names still
						// abort through the outer catch.
						try {
						  map.put(keyPat, BridgeGateController.getInstance().getWorkflowByName(acc.getAccountName(), wfgroup, wf));
						}catch(Exception e){
							// swallow
						}
					}			
				}
			}
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_COM_GROUPS_GET_FROM_SYS_", locale) + e.getMessage(), e);
		}
		
		return map;				
	}
	
	
	public Map getSingleWfByNm(String accNm, String wfgNm, String wfNm, Locale locale) throws CommandExecutionException{
		
		// Wraps the single workflow under the key workflow; if the controller returns null, the
		// entry holds null rather than raising an error.
		Map<String, Workflow> map = new HashMap<String, Workflow>();
		
		try {
			Workflow _workflow =  BridgeGateController.getInstance().getWorkflowByName(accNm, wfgNm, wfNm);
			map.put("workflow", _workflow);
		}catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_GET_WF", locale) + e.getMessage(), e);
		}
		
		return map;
	}	
	
	public Map getWfsByAcct(String accNm, String filterBy, Locale locale) throws CommandExecutionException{
		Map map = new TreeMap();
		try {
			// Filtering by filterBy is done inside SystemManager. The list goes under workflowLst,
			// the same key the two methods below use.
			ArrayList<Workflow> workflowLst =  SystemManager.getSystem().getWfsByAcct(accNm,filterBy);
			map.put("workflowLst", workflowLst);
		}catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_GET_WF", locale) + e.getMessage(), e);
		}	
		
		return map;
	}	
	
	public Map getWFsByWfg(String accNm, String wfgNm,  String filterBy, Locale locale) throws CommandExecutionException{
		Map map = new HashMap();
		try {
			ArrayList<Workflow> workflowLst =  SystemManager.getSystem().getWFsByWfg(accNm,wfgNm,filterBy);
			map.put("workflowLst", workflowLst);
		}catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_GET_WF", locale) + e.getMessage(), e);
		}	
		
		return map;
	}
	
	public Map getWFByName(String accNm, String wfgNm, String wfNm, String filterBy, Locale locale) throws CommandExecutionException{
		Map map = new HashMap();
		try {
			ArrayList<Workflow> workflowLst =  SystemManager.getSystem().getWFByName(accNm,wfgNm,wfNm,filterBy);
			map.put("workflowLst", workflowLst);
		}catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_GET_WF", locale) + e.getMessage(), e);
		}	
		
		return map;
	}	
	
	/**
	 * Plain enable/disable path: isMngWorkflow is false, so each workflow's service is set to
	 * wfSvcStatus before saving.
	 */
	public Map saveWorkflowUpdates(List<Workflow> wfs, boolean wfSvcStatus, Locale locale){
		return saveWorkflowUpdates(wfs, wfSvcStatus, locale,false,false);
	}
	
	public Map saveWorkflowUpdates(List<Workflow> wfs, boolean wfSvcStatus, Locale locale, boolean wfItemStatus, boolean isUpdateItem){
		// Forwards with wfItemStatus, the update flag and isMngWorkflow all set to false.
		return saveWorkflowUpdates(wfs,wfSvcStatus,locale,false,false,false);
	}
	
	/**
	 * Saves each workflow in one of two modes. With isMngWorkflow false, the service is switched
	 * to wfSvcStatus, the workflow is saved, and the group map is reloaded after every save. With
	 * it true, the workflow is saved as edited, its group is evicted from the cache, and the map
	 * is refreshed once after the loop. The returned map's error entry holds only the last
	 * workflow's outcome, or a fixed code set after the loop.
	 */
	public Map saveWorkflowUpdates(List<Workflow> wfs, boolean wfSvcStatus, Locale locale, boolean wfItemStatus, boolean isUpdateItems, boolean isMngWorkflow)  {
		
		Map map = new HashMap();
		// Overwritten per workflow, so an earlier save's message is lost when a later one follows;
		// an empty list leaves it empty.
		String error = "";
		boolean wfCannotBeEnable = false;
		WorkFlowTemplateMaintenance maint = new WorkFlowTemplateMaintenance();
		Service svc = new Service();
		BridgeGateController bc = BridgeGateController.getInstance();
		
		for (Workflow wf : wfs) {	
			// A null entry fails this test in either mode and lands in the else branch, where it
			// sets error to ERROR.
			if (!isMngWorkflow && wf != null) {	
				if (wf.getService() != null) {
					svc = wf.getService();
				} else {
					// A workflow without a service gets a fresh Service, which the setService call
					// below attaches to it.
					svc = new Service();
				}
				//this part of updates call to enable or disable the wfs & their services
				svc.setEnabled(wfSvcStatus);
				// Enabling is refused while the workflow or its first GetData step is disabled.
				// Example: wfSvcStatus true, workflow enabled, first GetData disabled gives a
				// service saved as disabled and the result error_cannot_enable. getFirstGetData is
				// reached only when a service exists, through short-circuit evaluation.
				if (wfSvcStatus && wf.getService() != null && (!wf.isEnabled() || !wf.getFirstGetData().isEnabled())) {
					svc = wf.getService();
					svc.setEnabled(false);
					wfCannotBeEnable = true;
				}
			    wf.setService(svc);
				error = maint.saveWorkflow(wf.getWfGroup(), wf);
				// Reloads the controller's group map after each save so later lookups in the loop
				// see this workflow's saved service state.
				bc.loadWfGroupMap();
			} else {
				if (wf != null) {
					//this part of updates call to update workflows details 
					if (wf.getService() != null && (!wf.isEnabled() ||!wf.getFirstGetData().isEnabled())) {
						svc = wf.getService();
						svc.setEnabled(false);
					}
					error = maint.saveWorkflow(wf.getWfGroup(), wf);
					    // Evicts the cached group under its lowercase account/group key, e.g. Acme
					    // and Inbound give acme/inbound. The single refreshWfGroupMap call after
					    // the loop follows these evictions.
					    bc.getWfGroupMap().remove(wf.getWfGroup().getAccountName().toLowerCase() + "/" + wf.getWfGroup().getName().toLowerCase());
				} else {
				   // A null workflow does not stop the loop; only the error text records it, and a
				   // later save can overwrite it.
				   error = "ERROR";
				}
			}
		}
		if (isMngWorkflow){
			bc.refreshWfGroupMap();
		} else {
			// This code replaces any per-workflow message, including ERROR, once any workflow had
			// its enabling refused.
			if (wfCannotBeEnable==true) {
				error = "error_cannot_enable";
			}
		}
		map.put("error", error);
		return map;
	}
	
	
	
	public Map getExecutedFiles(String accountName, String wfGroup, String wfName, Locale locale, String selectedServer) throws CommandExecutionException{
		
		HashMap model = new HashMap();

		try {
		
			IBridgeGateWorkFlow iwf = null;
			// A named server is tried first; a blank name, or a lookup that yields null, falls
			// back to the default workflow engine. The same selection opens each file method
			// below.
			if ( selectedServer != null && !selectedServer.isEmpty() ) {
				iwf = SystemManager.getBridgeGateWorkFlow(selectedServer);
			}
			if ( iwf == null  ) {
				iwf = SystemManager.getBridgeGateWorkFlow();
			}
			// The fresh WFSession carries no server name here, unlike deleteProcExecFile. The
			// model echoes the requested names and server back for the view.
			ArrayList fileList = iwf.getFileListingForWorkflow (accountName, wfGroup, wfName, new WFSession());
			model.put("WORKFLOW_FILE_HISTORY", fileList);
			model.put("ACCOUNT_NAME", accountName);
			model.put("WORKFLOW_GROUP", wfGroup);
			model.put("WORKFLOW_ITEM_NAME", wfName);
			model.put("srvrSelect", selectedServer);
		} catch(Exception e) {
			Log.exception(this.getClass(), e);
			throw new CommandExecutionException(LocalizedText.getLocalizedString ("EXCEPTION_WF_PROCESS_") + e.getMessage (),e);
		}
		
		return model;
	}
	
	
	public Map deleteProcExecFile(String accountName, String wfGroup, String wfName, String files, Locale locale, String selectedServer) throws CommandExecutionException{
		
		HashMap model = new HashMap();

		try{		

			IBridgeGateWorkFlow iwf = null;
			if (selectedServer != null && !selectedServer.isEmpty()) {
				iwf = SystemManager.getBridgeGateWorkFlow(selectedServer);
			}
			if ( iwf == null ) {
				iwf = SystemManager.getBridgeGateWorkFlow();
			}
			
			//Pass the selected server along in the WFSession object
			WFSession wfSession = new WFSession();
			// The server name is copied into the session's misc map only when one was given.
			if (selectedServer != null && !selectedServer.isEmpty()) {
				wfSession.getMiscHashMap ().put("selectedServer", selectedServer);
			}
			
			String file = iwf.deleteProcExecFile(accountName, wfGroup, wfName, files, wfSession);
			
			StringBuffer errors = new StringBuffer();
			StringBuffer buf = new StringBuffer();
			String MODE = "text";
			boolean tooLrg = false;

			try {			
				if (file != null ) {
					buf = new StringBuffer(file);

					int maxPostSize = BridgeGateController.getInstance().getMaxPostSize();
					
					// A maxPostSize below zero, such as -1, means no limit and the content passes
					// through untouched. Example: with a limit of 1000 and 1500 characters
					// returned, FILE becomes the two localized too-large messages followed by <BR>
					// instead of the content.
					if ( maxPostSize > -1 ) {

						if ( maxPostSize < buf.length() ) {
							errors.append( LocalizedText.getLocalizedString("MSG_FILE_TOO_LARGE_TO_EDIT1", LocaleContextHolder.getLocale()) );
							errors.append( " " );							
							errors.append( LocalizedText.getLocalizedString("MSG_FILE_TOO_LARGE_TO_EDIT2", LocaleContextHolder.getLocale()) );
							errors.append( "<BR>" );	
							
							buf = new StringBuffer( errors );
							tooLrg = true;
						}
					}
					else {
						tooLrg = false;
					}
				}
			}
			catch ( Exception e ) {
				// A failure while checking size is only logged; FILE then holds whatever buf had
				// at that point.
				Log.warn (this.getClass(), e.getMessage() );
			}

			// Trimmed before storing; MODE is always text for this method.
			model.put( "FILE" , buf.toString().trim() );
			model.put( "MODE", MODE);		
			
		}catch(Exception e) {
			Log.exception(this.getClass(), e);
			throw new CommandExecutionException(LocalizedText.getLocalizedString ("EXCEPTION_WF_PROCESS_") + e.getMessage (),e);
		}
		
		return model;
	}
	
	
	/**
	 * Fetches one processed file and prepares it for display. Content that parses as XML and is
	 * not at the size cap is written straight to the response as text/xml in UTF-8, and the writer
	 * is closed. Otherwise the text is HTML-escaped with line breaks turned into <br> and returned
	 * in the model under FILE, with MODE. A null file, or the literal string null, gives an empty
	 * FILE.
	 */
	public Map getProcExecFile(String accountName, String wfGroup, String wfName, String fileName, String filePath, Locale locale, HttpServletResponse response, String selectedServer) throws CommandExecutionException{
		
		HashMap model = new HashMap();
		
		try {
			IBridgeGateWorkFlow iwf = null;
			if ((selectedServer != null) && (!selectedServer.isEmpty()))
			{
				iwf = SystemManager.getBridgeGateWorkFlow(selectedServer);
			}
			if (iwf == null) {
				iwf = SystemManager.getBridgeGateWorkFlow();
			}
			// Get the file specified from the WF into the buffer
			String file = iwf.getProcExecFile (accountName, wfGroup, wfName, fileName, filePath, new WFSession());
			// Stored early but replaced by the processed content once rendering finishes.
			model.put("FILE", file);
			// Create the output buffer
			StringBuffer errors = new StringBuffer();
			String MODE = "text";
			
			try {
				// The maximum number of bytes to use in the textarea. This is to prevent 
				// using too much server memory.
				int maxFileLength = 500000;
				
				if (file != null && !"null".equalsIgnoreCase(file)) {			
					boolean moreToView = false;
					
					// Set only on an exact match: a 500000-character string sets it, while 499999
					// characters leave it false.
					if (file.length() == maxFileLength){
						moreToView = true;
					}
					String charsetName = "UTF-8";
					String dataType = null;

					//if xml or html, then render as xml or html
					//if text or no file type has been set, then it could be text or xml
					//if html or xml, then attempt to display as html or xml, otherwise render as text
					//	if xml or html is too big, then show "file too big to display in browser"
					//		then render as text if under textarea max
					if (dataType == null || dataType.length() == 0) {
						Document doc = null;
						try {
							// A successful parse with moreToView false sends the raw text as the
							// response body. With moreToView true, the document is reprinted into
							// file, and since MODE stays text it falls through to the escaped text
							// path.
							doc = XMLUtils.parse (file);
							if (doc != null && !moreToView){
								MODE = "XML";
								response.setContentType ("text/xml");
								response.setCharacterEncoding (charsetName);
								response.getWriter().print (file);
								response.getWriter().close();
							}
							else if (doc != null && moreToView) {
								file = XMLUtils.print(doc);
							}
						}catch (Exception e) {
							//check for any preceding data for regular xml
							try {
								// Retries from the first < to skip leading non-XML text, so LOG 12
								// followed by <a/> parses as <a/>. With no < at all, indexOf gives
								// -1, substring throws, and the empty catch leaves file and MODE
								// unchanged.
								String tmpFile = file.substring(file.indexOf ("<"));
								doc = XMLUtils.parse(tmpFile);
								if (doc != null && !moreToView){
									MODE = "XML";
									file = tmpFile;
									response.setContentType ("text/xml");
									response.setCharacterEncoding (charsetName);
									response.getWriter().print (file);
									response.getWriter().close();
								}
								else if (doc != null && moreToView) {
									file = XMLUtils.print(doc);
								}
							}
							catch (Exception e2) {
							}
						}
					}
					else if (dataType.length() > 0) {
						if ( file.startsWith ("<HTML" ) || file.startsWith ("<html")) {
							MODE = "HTML";
							try{
								response.setContentType ("text/html");
								response.setCharacterEncoding ( charsetName );
								response.getWriter().print ( file );
								response.getWriter().close();
							}catch(Exception e){}
						}
						else if ("XML".equals(dataType)) {
							boolean okXml = false;
							try{
								if ( DOM.parseXML( file ) != null && file.startsWith("<") ) {
									okXml = true;
								}
								else {
									MODE = "INVALIDXML";
								}
							}catch(Exception ee) {} 
							if ( okXml ) {
								if ( !moreToView ) {
									MODE = "XML";
									try {
										response.setContentType ("text/xml");
										response.setCharacterEncoding (charsetName);
										response.getWriter().print (file);
										response.getWriter().close();
									}catch(Exception e) {} 
								}//not more text 
								else if ( moreToView ) {
									file = "";
									MODE = "text";
								}//if more text
							}//if start file with <	
						}//file type = XML
					}//file type is good			
	
					// When MODE is XML the body has already gone to the response, so file is kept
					// as it is; only text content is escaped below.
					if ("XML".equals(MODE) || "HTML".equals(MODE) || "INVALIDXML".equals(MODE)){
						if ( "INVALIDXML".equals(MODE) && file != null && file.length() > 0 ) {
							file = file.replaceAll(">[#x20\t\n\r]*<", ">" + "<br>" + "<");
							file = TextUtil.replaceString( file, "<br>", "\n" );
							file = TextUtil.replaceString( file, "<BR>", "\n" );
							file = TextUtil.replaceString( file, "&", "&amp;" );
							file = TextUtil.replaceString( file, "<", "&lt;");
							file = TextUtil.replaceString( file, ">", "&gt;");							
							file = TextUtil.replaceString( file, "\"", "&quot;");
							file = TextUtil.replaceString( file, "\n", "<br>");
						}
					}
					else {
						// The ampersand is escaped first so the entities added by the following
						// replacements are not escaped a second time.
						file = TextUtil.replaceString( file, "&", "&amp;" );
						file = TextUtil.replaceString( file, "<", "&lt;");
						file = TextUtil.replaceString( file, ">", "&gt;");
						file = TextUtil.replaceString( file, "\"", "&quot;");
						// CRLF pairs are replaced before lone LF and CR so each line break becomes
						// a single <br>; e.g. a<b then CRLF then c becomes a&lt;b<br>c.
						if ( file.indexOf("\r\n") != -1 ) {
							file = TextUtil.replaceString( file, "\r\n", "<br>" );
						}
						if ( file.indexOf("\n") != -1 ) {
							file = TextUtil.replaceString( file, "\n", "<br>" );
						}
						if ( file.indexOf("\r") != -1 ) {
							file = TextUtil.replaceString( file, "\r", "<br>" );
						}
						if( model.get("DATA_TYPE")!=null ) {
							dataType = (String) model.get("DATA_TYPE");
							if( "EXCEL".equals(dataType) ) {
								file = null;
								errors.append(LocalizedText.getLocalizedString("CANNOT_DISPLAY_EXCEL_SPREADSHEETS", LocaleContextHolder.getLocale())).append("<BR>");
							}
						} 
					}
				}//file length ok 

				else{
					file = "";
					errors.append (LocalizedText.getLocalizedString("MSG_TRAN_DAT_ARCH_NAVAIL", LocaleContextHolder.getLocale())).append("<BR>");
				}
			}
			catch (Exception e) {
				// Rendering errors are only logged; FILE and MODE still go into the model with
				// their values at that point.
				Log.warn(this.getClass(), e.getMessage());
			}

			// Overwrites the raw content stored earlier.
			model.put( "FILE" , file );
			model.put( "MODE", MODE );
			
		} catch(Exception e) {
			Log.exception(this.getClass(), e);
			throw new CommandExecutionException(LocalizedText.getLocalizedString ("EXCEPTION_WF_PROCESS_") + e.getMessage (),e);
		}
		
		return model;
	}
	
	
	public Map<String, Workflow> processSelectFiles(ArrayList fileList, String accountName, String wfGroup, String wfName, Locale locale, String selectedServer) throws CommandExecutionException{
		HashMap model = new HashMap();
		
		try {
		
			IBridgeGateWorkFlow iwf = null;
			if (selectedServer != null && !selectedServer.isEmpty()) {
				iwf = SystemManager.getBridgeGateWorkFlow(selectedServer);
			}
			if (iwf == null) {
				iwf = SystemManager.getBridgeGateWorkFlow();
			}
			// The server name goes into the model before the engine call, so the engine receives
			// it in the map it is given. Entries in the engine's result replace same-named entries
			// here.
			model.put("selectedServer", selectedServer);
			model.putAll(iwf.processSelectFiles(fileList, accountName, wfGroup, wfName, model));
		
		} catch(Exception e) {
			Log.exception(this.getClass(), e);
			throw new CommandExecutionException(LocalizedText.getLocalizedString ("EXCEPTION_WF_PROCESS_") + e.getMessage (),e);
		}
		
		return model;
	}

	
	public Map<String, Workflow> processWfItem(String accountName, String wfGroup, String wfName, String oneOrAll, Locale locale, String selectedServer) throws CommandExecutionException{
		HashMap model = new HashMap();
		
		try {
			IBridgeGateWorkFlow iwf = null;
		    if (selectedServer != null && !selectedServer.isEmpty()) {
			   iwf = SystemManager.getBridgeGateWorkFlow(selectedServer);
		    }
		    if (iwf == null) {
			   iwf = SystemManager.getBridgeGateWorkFlow();
		     }
		    // Same server handling as processSelectFiles; oneOrAll is passed through unchanged.
		    model.put("selectedServer", selectedServer);
		    model.putAll(iwf.processWfItem(accountName,wfGroup,wfName,oneOrAll,model));
		} catch(Exception e) {
		   Log.exception(this.getClass(), e);
		   throw new CommandExecutionException(LocalizedText.getLocalizedString ("EXCEPTION_WF_PROCESS_") + e.getMessage (),e);
	   }
		return model;
	}
	
	
	/**
	 * Exceptions are logged here and not rethrown, even though the signature declares
	 * CommandExecutionException.
	 */
	public void logUserEvent(Account _account, String wfName, User _user, String eventType, Locale locale) throws CommandExecutionException{
		try{			
			UserEvent userEvent = new UserEvent();
			
			//if accountID is blank, use the account name they provided to get the ID 
			if(StringUtils.isBlank(_account.getAccountId()) && !StringUtils.isBlank(_account.getAccountName())) {
				// Looks the account up by name when its ID is blank and writes the ID back into
				// the caller's Account object. If no account is found, the ID stays blank.
				Account acc = AdminPersister.getInstance().getAccountByName(_account.getAccountName());
				if (null != acc) {
					_account.setAccountId(acc.getAccountId());
				}
			}
			
			userEvent.setAccountId(_account.getAccountId());
			userEvent.setUserId(_user.getId()); 
			
			// Only the process_wf event type, matched in any case, sets a type and description.
			// Any other eventType logs an event carrying just the account and user IDs.
			if(eventType.equalsIgnoreCase("process_wf")){
				// start the message
				userEvent.setType("MANUAL_COMMUNICATION_PROCESSING_HISTORY_");
				
				DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_WF_PROCESSED", locale));
				// Placeholders are filled in order: workflow name first, then user name.
				dt.setNextPlaceHolder(wfName);
				dt.setNextPlaceHolder(_user.getUserName());
				
				userEvent.setDescription(dt.getText());
			} 
			UserEventPersister.logEvent(userEvent);
		} catch(Exception e){
			Log.exception(this.getClass(),e);
		}
	}
	
	
	public void logUserEvent(Workflow workflow, IWorkflowItem wfItem, SessionManager sessionMgr, HttpServletRequest request, Locale locale) throws CommandExecutionException{
		logUserEvent(workflow, wfItem, sessionMgr, request, locale, null, null);
	}
	
	
	
	public void logUserEvent(Workflow workflow, IWorkflowItem wfItem, SessionManager sessionMgr, HttpServletRequest request, Locale locale, Service service, Schedule schedule) throws CommandExecutionException {
		// Delegates entirely to WebUtil; the shorter overload passes null for service and
		// schedule.
		WebUtil.logUserEvent(workflow,wfItem,sessionMgr, request, locale, service, schedule);
	}	
	
	
	public ArrayList<DataDepot> getDataDepots(String accountName, Locale locale) throws CommandExecutionException{
		
		ArrayList<DataDepot> dataDepotList = new ArrayList<DataDepot>();
		
		try {
			dataDepotList = (ArrayList<DataDepot>) DataDepotPersister.getInstance().getDataDepots(accountName);
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_COM_GROUPS_GET_FROM_SYS_", locale) + e.getMessage(), e);
		}
		
		return dataDepotList;
	}
	
	
	public DataDepot getDataDepot(String accountName, String dataDepotName, Locale locale) throws CommandExecutionException{
		DataDepot dataDepot = new DataDepot(dataDepotName);
		
		try {
			// Replaces the placeholder built from the name, so a null from the persister is
			// returned as null.
			dataDepot = DataDepotPersister.getInstance().getDataDepotByName(accountName, dataDepotName);
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_COM_GROUPS_GET_FROM_SYS_", locale) + e.getMessage(), e);
		}
		
		return dataDepot;
	}
	
	
	
	public ArrayList<DataDepotField> getDataDepotFields(DataDepot dataDepot, Locale locale) throws CommandExecutionException{
		
		ArrayList<DataDepotField> dataDepotFields = new ArrayList<DataDepotField>();
		
		try {
			// Fields are looked up by the depot's account name and name, so only those two
			// properties of dataDepot need to be set.
			dataDepotFields = (ArrayList<DataDepotField>) DataDepotPersister.getInstance().getDataDepotFields(dataDepot.getAccountName(),dataDepot.getName());
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_COM_GROUPS_GET_FROM_SYS_", locale) + e.getMessage(), e);
		}
		
		return dataDepotFields;
	}
	
	/**
	 * Archives a workflow's current template XML and records its revision, author and time. The
	 * file path under the account root becomes a Preferences node. The XML is archived, passed to
	 * writeFileToAllServers and recorded in that node, and then workflows are refreshed and
	 * disabled services and schedules are checked. Each archive step logs its own failure and
	 * moves on, but a failing refresh step ends the method through the outer catch; nothing is
	 * thrown to the caller.
	 */
	public void updateWorkflowArchive(Workflow wf){
		try{
			// Gives month abbreviation, day, year and 12-hour time with an AM/PM marker, in the
			// default locale.
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
			String date = dateFormat.format(new Date());
			String node = "[not known]";

			String workflowName = wf.getWfGroup().getAccountName()
					+ File.separator + wf.getWfGroup().getName() + File.separator
					+ wf.getName() + ".xml";
			String fileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + workflowName;
			String fileDataStr = null;
			String userName = wf.getLastModBy();
			String clientRevisionId = wf.getRevisionId();
			// The revision ID must be numeric, or NumberFormatException skips the whole method
			// through the outer catch. The value one lower appears only in log text until the
			// stored revision replaces it.
			long revId = Long.parseLong(clientRevisionId);
			String serverRevisionId = String.valueOf(revId - 1);
			
			if (fileName != null) {
				node = fileName;
				// Backslashes become slashes and doubled slashes collapse, giving the same node
				// text retrieveWorkflowArchiveInfo builds. For example, data\acme//inbound becomes
				// data/acme/inbound.
				node = node.replace('\\', '/');
				node = replace(node, "//", "/");
			}

			try {
				WorkFlowTemplateMaintenance maint = new WorkFlowTemplateMaintenance();
				fileDataStr = maint.getTemplateXML(wf.getWfGroup(), wf);
				Log.debug(this.getClass(), " Getting raw workflow xml file: " + 
				node );
			} catch (Exception e) {
				Log.info(this.getClass(), " Exception Getting raw workflow xml file: " + 
						node);
			}

			// Without XML, the archive, the server copy and the preference update are skipped, but
			// the refresh steps still run.
			if (fileDataStr != null) {
				// Write out a copy of the file to the master template
				// archive.
				try {
					TemplateArchiveManager tam = new TemplateArchiveManager();
					tam.archiveTemplate(node, fileDataStr, userName, clientRevisionId);
					Log.debug(this.getClass(), " Updating revision id from: " + serverRevisionId +
							" to : " + clientRevisionId	+ " for node: " + node);
				} catch (Exception e) {
					Log.info(this.getClass(), " Exception Updating template archive revision id from: " + serverRevisionId +
							" to : " + clientRevisionId	+ " for node: " + node);
				}

				// Write the required workflow file to all server so it is
				// immediately available.
				try {
					SystemManager.getFileEJB().writeFileToAllServers(
							fileDataStr, workflowName, 1);
					Log.debug(this.getClass(), "Writing file to all servers " + workflowName);
				} catch (Exception e) {
					Log.info(this.getClass(), " Exception Writing file to all servers: " + workflowName);
				}

				// Now write the user/date/revision to the preferences
				try {
					// Nodes are rooted under /bridgegate and lowercased, so paths differing only
					// in case share one node.
					if (node.startsWith("/")) {
						node = "/bridgegate" + node;
					} else {
						node = "/bridgegate" + "/" + node;
					}

					Preferences prefs = Preferences.systemRoot().node(
							node.toLowerCase());
					// The previously stored revision, or ? when none exists, replaces the computed
					// value in the log message.
					serverRevisionId = prefs.get("REVISION_ID", "?");
					prefs.put("REVISION_ID", "" + clientRevisionId);
					prefs.put("USERNAME", "" + userName);
					prefs.put("DATE", "" + date);
					Log.debug(this.getClass(), " Updating revision id from: " + serverRevisionId +
							" to : " + clientRevisionId + " for node: " + node);					
				} catch (Exception e) {
					Log.info(this.getClass(), " Exception Updating revision id from: " + serverRevisionId +
							" to : " + clientRevisionId + " for node: " + node); 
				}
			}
			try{
			// Each refresh step rethrows as CommandExecutionException, which the outer catch turns
			// into an info log, so one failure skips the checks after it.
			SystemManager.getSystem().refreshWorkflows();
			} catch (Exception e) {
				e.printStackTrace();
				throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_REFRESH_WORKFLOWS"));
			}				
			try{
			SystemManager.getSystem().checkDisabledServices();
			} catch (Exception e) {
				e.printStackTrace();
				throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_CHECKING_DISABLED_SVCS"));
			}				
			try{
			SystemManager.getSystem().checkDisabledSchedules();
			} catch (Exception e) {
				e.printStackTrace();
				throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_CHECKING_DISABLED_SCHEDS"));
			}			
		}catch(Throwable th){
			Log.info(this.getClass(), " Exception Updating workflow archive for:" + 
					wf);
		}
		
	}
	
	/**
	 * Replaces each non-overlapping occurrence of sFind in one left-to-right pass. Example: a///b
	 * with // gives a//b, because the first match consumes two slashes and the third is copied as
	 * is.
	 */
	private static String replace (String sIn, String sFind, String sReplace) {
		int iFindLength = sFind.length();
		StringBuffer    sbNew     = new StringBuffer ();
		int    iStart    = 0;
		int    iNext     = 0;

		while ( (iNext = sIn.indexOf(sFind, iStart)) != -1 ) {
		  sbNew.append (sIn.substring(iStart, iNext) + sReplace);
		  iStart    = iNext + iFindLength;
		}

		sbNew.append (sIn.substring(iStart));
		return sbNew.toString();
	}
		
	/**
	 * Fills each workflow's revision, last modifier, modification date and lock holder from system
	 * Preferences, using the same node derivation as updateWorkflowArchive. The lock node is keyed
	 * by the workflow's relative path, built with the platform separator and not lowercased.
	 */
	public void retrieveWorkflowArchiveInfo(List<Workflow> wfList){
		
		try{
			//Get list of workflow locks
			Preferences lockPrefs = Preferences.systemRoot().node("/bridgegate/client/transfer/locks");
			for(Workflow wf : wfList){
				
				String lastModDate = "Unknown";
				String node = "[not known]";
				
				String workflowName = wf.getWfGroup().getAccountName()
						+ File.separator + wf.getWfGroup().getName() + File.separator
						+ wf.getName() + ".xml";
				String fileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + workflowName;
				String lastModBy = "Unknown";
				String lockedBy = "";
				String clientRevisionId = "";
				
				if (fileName != null) {
					node = fileName;
					node = node.replace('\\', '/');
					node = replace(node, "//", "/");
				}

					try {
						// Read the user/date/revision from the preferences
						if (node.startsWith("/")) {
							node = "/bridgegate" + node;
						} else {
							node = "/bridgegate" + "/" + node;
						}
	
						Preferences prefs = Preferences.systemRoot().node(
								node.toLowerCase());
						// Defaults are the workflow's own revision ID, and Unknown for user, lock
						// holder and date, when a key is missing.
						clientRevisionId = prefs.get("REVISION_ID", wf.getRevisionId());
						lastModBy = prefs.get("USERNAME", "Unknown");
						lockedBy = lockPrefs.get(workflowName, "Unknown");
						lastModDate = prefs.get("DATE", "Unknown");
					} catch (Exception e) {
						Log.info(this.getClass(), " Exception getting workflow archive info");
					}
					// Values not read before a failure keep their initial settings: an empty
					// revision and lock holder, and Unknown for user and date.
					wf.setRevisionId(clientRevisionId);
					wf.setLastModBy(lastModBy);
					wf.setLastModDate(lastModDate);
					wf.setLockedBy(lockedBy);
				
			}
		}catch(Throwable th){
			Log.info(this.getClass(), " Exception getting workflow archive info");
		}
	}

}
