/*
 * Handles the pages that run workflows on demand and that switch services on and off. processData
 * reads the posted form, keeps the chosen workflow and server in the session, and then deletes
 * files, shows one file, runs the workflow or lists the transactions of a finished run. Deletions
 * and rejected runs redirect to the list-exec view with an encrypted query string; listExecData
 * builds that page's selection lists from request attributes. chngStatus, chngPEHStatus and
 * changeSvcStat each set a workflow's enabled flag through the workflow service, log and archive
 * the change, and ask other servers over JMS to refresh real-time queues. lastRunTime and
 * changeSvcStat answer AJAX calls by writing a JSON string to the response themselves and
 * returning null.
 */
package com.norsalor.bridgegate.web4.workflow.proc.mvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.ServiceLog;
import com.norsalor.bridgegate.services.jms.JMSManager;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.web4.workflow.proc.svc.IBGServicesService;
import com.norsalor.bridgegate.web4.workflow.svc.IWorkFlowService;
import com.norsalor.bridgegate.web4.workflow.txn.TxnSearchParams;
import com.norsalor.bridgegate.web4.workflow.txn.svc.ITxnService;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class BGServicesMgrController extends ExtMultiActionController {

    /**
     * Used by listPrtlExecHist, delMsgQue, servicesList and lastRunTime for service listings,
     * message-queue deletion and service history.
     */
    private IBGServicesService bgservicesService;
    private ITxnService txnService;
    /**
     * Workflow service: looks up workflows by account, group and name, saves enabled flags, logs
     * user events, archives changes and lists, shows or deletes executed files.
     */
    private IWorkFlowService wfService;
    private SessionManager sessionMgr;
    private ListBoxInputUtil lbInputUtil;
    /**
     * Used to list workflow groups and enabled workflows for the selection boxes and to run a
     * whole workflow or a set of its files.
     */
    private WorkFlowMgrController wfMgrController;
    private IScheduleService scheduleService;
    /**
     * Logical view names set through the setters below; the ones used in redirects are prefixed
     * with "/bridgegate/", and the others are rendered directly.
     */
    private String viewTxnDtlView;
    private String listTxnsView;
    private String listExecView;
    private String listExecViewFile;
    private String listServicesView;
    private String listPrtlExecHistView;
    private String delMsgQueView;
    private String servicesListView;
    /**
     * Queues the INFO and ERR messages that processData and the status changers show to the user.
     */
    private Msger msger;

    public void setMsger(Msger msger){
        this.msger = msger;
    }

    public ITxnService getTxnService() {
        return txnService;
    }

    public void setTxnService(ITxnService txnService) {
        this.txnService = txnService;
    }

    public String getListTxnsView() {
        return listTxnsView;
    }

    public void setListTxnsView(String listTxnsView) {
        this.listTxnsView = listTxnsView;
    }

    public String getDelMsgQueView() {
        return delMsgQueView;
    }

    public void setDelMsgQueView(String delMsgQueView) {
        this.delMsgQueView = delMsgQueView;
    }

    /**
	 * @return the viewTxnDtlView
	 */
	public String getViewTxnDtlView() {
		return viewTxnDtlView;
	}

	/**
	 * @param viewTxnDtlView the viewTxnDtlView to set
	 */
	public void setViewTxnDtlView(String viewTxnDtlView) {
		this.viewTxnDtlView = viewTxnDtlView;
	}

	public IScheduleService getScheduleService() {
        return scheduleService;
    }

    public void setScheduleService(IScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    public String getListExecView() {
        return listExecView;
    }

    public void setListExecView(String listExecView) {
        this.listExecView = listExecView;
    }

    public String getListExecViewFile() {
		return listExecViewFile;
	}

	public void setListExecViewFile(String listExecViewFile) {
		this.listExecViewFile = listExecViewFile;
	}

	public WorkFlowMgrController getWfMgrController() {
        return wfMgrController;
    }

    public void setWfMgrController(WorkFlowMgrController wfMgrController) {
        this.wfMgrController = wfMgrController;
    }

    public IBGServicesService getBgservicesService() {
        return bgservicesService;
    }

    public void setBgservicesService(IBGServicesService bgservicesService) {
        this.bgservicesService = bgservicesService;
    }

    public String getListServicesView() {
        return listServicesView;
    }

    public void setListServicesView(String listServicesView) {
        this.listServicesView = listServicesView;
    }

    public String getListPrtlExecHistView() {
        return listPrtlExecHistView;
    }

    public void setListPrtlExecHistView(String listPrtlExecHistView) {
        this.listPrtlExecHistView = listPrtlExecHistView;
    }

    public String getServicesListView() {
        return servicesListView;
    }

    public void setServicesListView(String servicesListView) {
        this.servicesListView = servicesListView;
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


    /**
     * Serves the workflow-execution form and picks one of four paths in order: delete files
     * (deleteFiles), show one file (request attribute viewFile), show the results of a finished
     * run (iswfProcgood), or check the input and run the workflow. Every path either returns at
     * once or replaces mAndV, and the session attributes it writes are read back by later
     * requests.
     */
    @SuppressWarnings("unchecked")
    public ModelAndView processData(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        ModelAndView mAndV = new ModelAndView(new RedirectView("/bridgegate/" + getListExecView(), false));
        Map model = new HashMap();
        // iswfProcgood only arrives on the request that follows a successful run, because the run
        // path's redirect adds it as a query parameter.
        boolean isDone = ServletRequestUtils.getBooleanParameter(request, "iswfProcgood", false);
        boolean isSelectFiles = ServletRequestUtils.getBooleanParameter(request, "processFiles", false);
        boolean isDeleteFiles = ServletRequestUtils.getBooleanParameter(request, "deleteFiles", false);
        boolean isViewFile = Boolean.getBoolean((String) request.getAttribute("viewFile"));
        // View mode is turned on here when the request attribute viewFile is the text "true" in
        // any letter case.
        String viewFile = (String) request.getAttribute("viewFile");
        if ("true".equalsIgnoreCase(viewFile)) {
        	isViewFile = true;
        }
		// Spring returns an empty array when no WORKFLOW_FILES are posted, so fileList is never
		// null here.
		String[] fileList = ServletRequestUtils.getStringParameters(request, "WORKFLOW_FILES");
		String fileConcat = null;
		// Selected files are joined with "~", e.g. ["a.txt", "b.txt"] gives "a.txt~b.txt".
		// fileConcat stays null when neither processFiles nor deleteFiles is set, and is "" when
		// one is set but nothing was chosen.
		if (isSelectFiles || isDeleteFiles) {			
			fileConcat = "";
			for (int i=0; i<fileList.length; i++) {
				if (i == 0) {
					fileConcat = fileList[i];
				} else {
					fileConcat = fileConcat + "~" + fileList[i];
				}
			}
		}
        String accOption = (String) sessionMgr.getAccountOption(request);
        String allOrOne = ServletRequestUtils.getStringParameter(request, "ALL_OR_ONE", "");
        String wfGroup = ServletRequestUtils.getStringParameter(request, "WORKFLOW_GROUP", "");
        // WORKFLOW_GROUP has the form account/group, e.g. "acct1/grpA", so index 0 is the account
        // and index 1 is the group.
        String splitWfGroup[] = wfGroup.split("/");
        String wf = ServletRequestUtils.getStringParameter(request, "WORKFLOW_ITEM_NAME", "");
        // wfOrig keeps the posted text, suffix included, for the session, while wf has everything
        // from the last "~" removed: "acct1/grpA/wf1~3" becomes "acct1/grpA/wf1".
        String wfOrig = "" + wf;
        if (wf.contains("~")) {
            wf = wf.substring(0, wf.lastIndexOf("~"));
        }
        // A posted server choice is kept in the session, so later requests without srvrSelect
        // still target the same server.
        String selectedServerReqst = ServletRequestUtils.getStringParameter(request, "srvrSelect", "");
        if (selectedServerReqst !=null && !selectedServerReqst.isEmpty() )
        {
            request.getSession(true).setAttribute("srvrSelect", selectedServerReqst);
        }
        String selectedServer = (String) request.getSession(false).getAttribute("srvrSelect");
        // With no choice stored, the local server's name is used; selectedServer stays null if no
        // local load stats exist.
        if (selectedServer ==null || selectedServer.isEmpty())
        {
            ServerLoadStats myStats = BridgeGateController.getInstance().getLocalServerLoadStats();
            if (myStats != null)
            selectedServer = myStats.getName();
        }
        String accountName = "";
        // When the session's account option is ALL the account comes from its own field; otherwise
        // it is the first part of the group path.
        if (StringUtils.equalsIgnoreCase(accOption, "ALL")) {
            accountName = ServletRequestUtils.getStringParameter(request, "ACCOUNT_NAME", "");
        } else {
            accountName = splitWfGroup[0];
        }
        // files uploaded on the page wait where the workflow's first get data reads them, and run as if selected there
        if (isSelectFiles && ServletFileUpload.isMultipartContent(request)) {
            // The names of the saved uploads replace any files ticked in the list, so only the
            // uploaded files are run.
            fileList = saveUploadedFiles(request, accountName, wfGroup, wf);
            fileConcat = StringUtils.join(fileList, "~");
        }

        // Delete path: the service removes the "~"-joined files and returns a map whose FILE entry
        // is used as the detail of the user message.
        if (isDeleteFiles) {
        	String wfgName = "";
        	String wfName = "";
        	// Group and workflow names are taken from the paths only when both are present, e.g.
        	// "acct1/grpA" gives "grpA" and "acct1/grpA/wf1" gives "wf1". Otherwise empty names go
        	// to the service. The session keys end with the account option, so each option
        	// remembers its own selection.
        	if (!StringUtils.isBlank(wfGroup) && !StringUtils.isBlank(wf)) {
				request.getSession(true).setAttribute("EXEC_WF_GROUP" + accOption, wfGroup);
				request.getSession(true).setAttribute("EXEC_WF_ITEM"  + accOption, wfOrig);
				wfgName = wfGroup.split("/")[1];
				wfName = wf.split("/")[2];
			}
            Map<String, String> map = wfService.deleteProcExecFile(accountName, wfgName, wfName, fileConcat, LocaleContextHolder.getLocale(), selectedServer);
            model.putAll(map);
            String deleteFileString = map.get("FILE");
            User _sessionUser = (User) sessionMgr.getUser(request);
            msger.INFO(MessageFormat.format(LocalizedText.getLocalizedString("MSG_DELETED_FILES", LocaleContextHolder.getLocale()), wf, _sessionUser.getUserName()), deleteFileString);
            // MODE=svcfile makes listExecData list the executed files of this workflow when the
            // list page loads again.
            String paramStr = "AID="+accountName+"&"+"WFGID"+"="+wfGroup+"&"+"WFID"+"="+wf+"&"+"MODE"+"="+"svcfile";
            QueryCrypt queryCrypt = QueryCrypt.getInstance();
    		mAndV = new ModelAndView(new RedirectView("/bridgegate/" + getListExecView() + "?" + queryCrypt.encrypt(request, paramStr), false));
        } else {
	        // View-file path: every input here comes from request attributes rather than
	        // parameters, and the service is also given the response.
	        if (isViewFile) {
	        	String fileName = (String) request.getAttribute("FILE_NAME");
	        	String filePath = (String) request.getAttribute("FILE_PATH");
	        	String accName = (String) request.getAttribute("ACCOUNT_NAME");
	        	String wfgName = (String) request.getAttribute("WORKFLOW_GROUP");
	        	String wfName = (String) request.getAttribute("WORKFLOW_ITEM_NAME");
				Map<String, ArrayList<FileProperties>> map = wfService.getProcExecFile(accName, wfgName, wfName, fileName, filePath, LocaleContextHolder.getLocale(), response, selectedServer);
				model.putAll(map);
				String file = (String) model.get("FILE");
				String MODE = (String) model.get("MODE");
				// The folder and file name are joined with a backslash and then passed through
				// FileUtil.makePathConsistant; the session keeps that path, the FILE text and the
				// MODE the service returned.
				String fileConsistent = FileUtil.makePathConsistant(filePath+"\\"+fileName);
				request.getSession().setAttribute("FILE_NAME", fileConsistent != null ? fileConsistent : "");
				request.getSession().setAttribute("FILE", file != null ? file : "");
				request.getSession().setAttribute("MODE", MODE);
                return new ModelAndView(getListExecViewFile(), model);
	        } else {
	            if (!StringUtils.isBlank(wfGroup) && !StringUtils.isBlank(wf)) {
					request.getSession(true).setAttribute("EXEC_WF_GROUP" + accOption, wfGroup);
					request.getSession(true).setAttribute("EXEC_WF_ITEM"  + accOption, wfOrig);
				}
				// Second request after a run: the account and workflow are read again from
				// parameters, because the redirect sent the bare workflow name and the account as
				// query parameters.
				if (isDone) {
					User _sessionUser = (User) sessionMgr.getUser(request);
					request.getSession().removeAttribute("WORKFLOWS_FROM_REQUEST");
					String txn = ServletRequestUtils.getStringParameter(request, "TRANS_ID", null);
					wf = ServletRequestUtils.getStringParameter(request, "WORKFLOW_ITEM_NAME", "");
					accountName = ServletRequestUtils.getStringParameter(request, "ACCOUNT_NAME", "");
					msger.INFO(MessageFormat.format(LocalizedText.getLocalizedString("MSG_WF_PROCESSED", LocaleContextHolder.getLocale()), wf, _sessionUser.getUserName()),  "Successfully processed wf");
					// TRANS_ID holds "~"-joined ids: "T1" has one part and goes straight to the
					// transaction detail page, while "T1~T2" has two parts and builds the list
					// below.
					String[] txns = txn.split("~");

					// If only one transaction then put in view transaction detail page.
					if (txns.length < 2) {
						 String paramStr = "TRANS_ID="+txn;
					     QueryCrypt queryCrypt = QueryCrypt.getInstance();
					     return new ModelAndView(new RedirectView("/bridgegate/" + getViewTxnDtlView() + "?" + queryCrypt.encrypt(request, paramStr), false));
					}

					List<Transaction> txnList = new ArrayList<Transaction>();
					// Each id is looked up on its own with an ID search limited to the account;
					// only the first match is kept, and ids with no match are left out of the
					// list.
					for (String id : txns) {
					   TxnSearchParams tsp = new TxnSearchParams();
					   tsp.setSearchType("ID");
					   tsp.setTransactionId(id);
					   tsp.setAccountName(accountName);
					   Map map = txnService.getTransactionsBy(new HashMap(), tsp, LocaleContextHolder.getLocale());

					   List<Transaction> tempTxnList = (ArrayList<Transaction>) map.get("TRANSACTION_SEARCH_LIST");

					   if (tempTxnList != null && !tempTxnList.isEmpty()) {
						   txnList.add(tempTxnList.get(0));
					   }
					}

					model.put("TRANSACTION_SEARCH_LIST", txnList);
					return new ModelAndView(listTxnsView, model);	
				} else {
					boolean valid = true;
					// Running a workflow needs account, group, workflow and ALL_OR_ONE; running
					// files instead needs at least one file, whether selected or uploaded.
					if (!isSelectFiles && (StringUtils.isEmpty(accountName) || StringUtils.isEmpty(wfGroup) || StringUtils.isEmpty(wf) || StringUtils.isEmpty(allOrOne))) {
						msger.ERR(LocalizedText.getLocalizedString("ERR_ENTER_REQ_FLDS", LocaleContextHolder.getLocale()), "Error. Missing required fields");
						valid = false;
					} else if (isSelectFiles && fileList != null && fileList.length < 1) {
						msger.ERR(LocalizedText.getLocalizedString("ERR_ENTER_REQ_FLDS", LocaleContextHolder.getLocale()), "Error. Invalid number of selected files chosen");
						valid = false;
					}
					// The session flag records whether this input passed the check; the
					// finished-run path removes it again.
					request.getSession().setAttribute("WORKFLOWS_FROM_REQUEST", valid);
					if (valid) {
						// run the workflow (for its selected files), then show its transactions
						String wfgName = wfGroup.split("/")[1], wfName = wf.split("/")[2];
						// The RedirectView exposes these entries as query parameters, so the next
						// request arrives with iswfProcgood=true and takes the finished-run path
						// above.
						Map done = new HashMap();
						done.put("iswfProcgood", "true");
						// The value returned by the exec call is kept as TRANS_ID and is later
						// split on "~" into transaction ids.
						done.put("TRANS_ID", isSelectFiles ? wfMgrController.execWorkflowFiles(request, fileConcat, accountName, wfgName, wfName)
								: wfMgrController.execWorkflowITem(request, accountName, wfgName, wfName, allOrOne));
						done.put("ACCOUNT_NAME", accountName);
						done.put("WORKFLOW_ITEM_NAME", wfName);
						return new ModelAndView(new RedirectView("/bridgegate/ops/proc/exec/file", false), done);
					}
					// Invalid input returns to the form with everything entered, the joined file
					// list included, so the page can fill the fields again.
					String paramStr = "AID="+accountName+"&"+"WFGID"+"="+wfGroup+"&"+"WFID"+"="+wf 
					+"&"+"MODE"+"="+allOrOne +"&"+"WORKFLOW_FILES"+"="+fileConcat;
					QueryCrypt queryCrypt = QueryCrypt.getInstance();
					mAndV = new ModelAndView(new RedirectView("/bridgegate/" + getListExecView()+"?"+queryCrypt.encrypt(request, paramStr), false));
				}
	        }
        }    
		return mAndV;
    }

    /** Writes the files of a multipart request to the folder of the workflow's first get data (FILE_LOCATION, or CONNECTIONSTRING); their names. */
    private String[] saveUploadedFiles(HttpServletRequest request, String accountName, String wfGroup, String wf) throws CommandExecutionException {
        List<String> names = new ArrayList<String>();
        try {
            // The workflow is found from the account, the group part (index 1) and the name part
            // (index 2) of the posted paths.
            Workflow workflow = (Workflow) wfService.getSingleWfByNm(accountName, wfGroup.split("/")[1], wf.split("/")[2], LocaleContextHolder.getLocale()).get("workflow");
            Map attrs = workflow.getFirstGetData().getAdapterAttribMap();
            // Uploads go into the workflow's first get-data adapter folder: FILE_LOCATION when
            // that attribute is set, otherwise CONNECTIONSTRING.
            File dir = new File(String.valueOf(attrs.get("FILE_LOCATION") != null ? attrs.get("FILE_LOCATION") : attrs.get("CONNECTIONSTRING")));
            // Parsing reads the multipart body; only file parts with a size above zero are
            // written, and plain form fields are skipped.
            for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
                if (!item.isFormField() && item.getSize() > 0) {
                    // File.getName keeps only the last part of the name the client sent, so
                    // "C:\\in\\a.txt" is stored as "a.txt" inside the folder.
                    String name = new File(item.getName()).getName();
                    item.write(new File(dir, name));
                    names.add(name);
                }
            }
        } catch (Exception e) {
            // Any failure, in the lookup, the parse or a write, becomes a
            // CommandExecutionException; files already written before it remain in the folder.
            throw new CommandExecutionException(e.getMessage(), e);
        }
        return names.toArray(new String[0]);
    }

    /**
     * Builds the execution form: either the workflow groups of the session account or the account
     * list, plus the workflows of the chosen group. In svcfile mode it also lists the files
     * already executed for the chosen workflow. The model goes to the view under the single key
     * "model".
     */
    @SuppressWarnings("unchecked")
    public ModelAndView listExecData(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        Map model = new HashMap();
        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        String accOption = (String) sessionMgr.getAccountOption(request);

        // When the account option is anything other than ALL, the groups come from the session's
        // account with WFGID preselected; with ALL, the account list box is built with AID
        // preselected.
        if (!StringUtils.equalsIgnoreCase(accOption, "ALL")) {
            LinkedHashMap wfGroupsForAccount = (LinkedHashMap) wfMgrController.getWfItems(request, null, (String) request.getAttribute("WFGID"), true);
            model.put("WORKFLOW_GROUPS", wfGroupsForAccount);
        } else {
            model.put("ACCOUNTS", lbInputUtil.listDynAccsBox((String) request.getAttribute("AID"), _accounts, true));
        }
        // Workflows are listed only when WFGID splits into exactly two parts, e.g. "acct1/grpA"; a
        // missing WFGID becomes the text "null", which has one part, so no list is built.
        String[] wfgSelected = String.valueOf(request.getAttribute("WFGID")).split("/");
        if (wfgSelected.length == 2) {
            model.put("WORKFLOWS", wfMgrController.getEnabledWFsByWfgs(request, wfgSelected[0], wfgSelected[1], (String) request.getAttribute("WFID"), true));
        }
        model.put("ACCOUNT_NAME", request.getAttribute("AID"));
        model.put("WORKFLOW_GROUP", request.getAttribute("WFGID"));
        model.put("WORKFLOW_ITEM_NAME", request.getAttribute("WFID"));
        model.put("ALL_OR_ONE", request.getAttribute("MODE"));
        model.put("WORKFLOW_FILES", request.getAttribute("WORKFLOW_FILES"));
        // The server selection follows the same rule as in processData: a posted choice is stored
        // in the session, and the local server is the fallback.
        String selectedServerReqst = ServletRequestUtils.getStringParameter(request, "srvrSelect", "");
        if (selectedServerReqst !=null && !selectedServerReqst.isEmpty() )
        {
            request.getSession(true).setAttribute("srvrSelect", selectedServerReqst);
        }
        String selectedServer = (String) request.getSession(false).getAttribute("srvrSelect");
        if (selectedServer ==null || selectedServer.isEmpty())
        {
            ServerLoadStats myStats = BridgeGateController.getInstance().getLocalServerLoadStats();
            if (myStats != null)
            selectedServer = myStats.getName();
        }

        model.put("accOption", accOption);
        String mode = (String) request.getAttribute("MODE");
        if (mode != null && "svcfile".equals(mode)) {
            String wfGroup = (String) request.getAttribute("WFGID");
            String accountName = (String) request.getAttribute("AID");
            String wf = (String) request.getAttribute("WFID");
            // Full paths are cut down to bare names: WFGID "acct1/grpA" gives "grpA", and WFID
            // "acct1/grpA/wf1~2" gives "wf1~2" and then "wf1". Shorter values are used as they
            // are.
            String[] wfgroupSplit = wfGroup.split("/");
            if (wfgroupSplit.length > 1) {
				wfGroup = wfgroupSplit[1];
			}
            String[] wfSplit = wf.split("/");
            if (wfSplit.length > 2) {
				wf = wfSplit[2];
			}
            String wfOrig = "" + wf;
            if (wf.contains("~")) {
            	wf = wf.substring(0, wf.lastIndexOf("~"));
            }
            Map<String, ArrayList<FileProperties>> map = wfService.getExecutedFiles(accountName, wfGroup, wf, LocaleContextHolder.getLocale(), selectedServer);
            // LIST_WFKEY in the session names the listed workflow as account/group/workflow, e.g.
            // "acct1/grpA/wf1".
            String wfKey = accountName+"/"+wfGroup+"/"+wf;
            request.getSession().setAttribute("LIST_WFKEY", wfKey);            
            model.putAll(map);
            // Unlike processData, the session here keeps the bare group name and the bare workflow
            // name with its "~" suffix, and the model shows the bare names in place of the paths
            // set above.
            if (!StringUtils.isBlank(wfGroup) && !StringUtils.isBlank(wf)) {
				request.getSession(true).setAttribute("EXEC_WF_GROUP" + accOption, wfGroup);
				request.getSession(true).setAttribute("EXEC_WF_ITEM"  + accOption, wfOrig);
				model.put("WORKFLOW_GROUP", wfGroup);
		        model.put("WORKFLOW_ITEM_NAME", wf);
			}
        }
        return new ModelAndView(getListExecView(),"model", model);
    }

    /**
     * Shows the services page with only its view options: grouping defaults to ACCOUNTS and
     * restriction to ADAPTERS, and no service data is loaded here.
     */
    public ModelAndView listServices(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        Map model = new HashMap();
        String groupBy = (String) request.getAttribute("GROUP_BY"),
                restrictBy = (String) request.getAttribute("RESTRICT_BY"),uiState = (String) request.getAttribute("UISTATE");
        if (StringUtils.isEmpty(groupBy)) {
            groupBy = "ACCOUNTS";
        }
        if (StringUtils.isEmpty(restrictBy)) {
            restrictBy = "ADAPTERS";
        }
        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        model.put("RESTRICT_BY", lbInputUtil.listSvcViewsBox(restrictBy));
        model.put("restrictKey", restrictBy);
        model.put("groupKey", groupBy);
        model.put("UISTATE", uiState);
        return new ModelAndView(getListServicesView(),"model", model);
    }

    /**
     * Enables or disables one service, where MODE "true" in any letter case means enable and
     * anything else disables. Afterwards it either shows the services list with a problem message
     * or redirects back to it with the user's grouping and UI state.
     */
    @SuppressWarnings("unchecked")
    public ModelAndView chngStatus(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        Map model = new HashMap();
        ArrayList<Workflow> wfs = new ArrayList<Workflow>();
        String accountName = (String) request.getAttribute("AID");
        String wfGroupNm = (String) request.getAttribute("WFGID");
        String wfNm = (String) request.getAttribute("WFID");
        String serviceStatus =  (String) request.getAttribute("MODE");

        model = wfService.getSingleWfByNm(accountName,wfGroupNm,wfNm, LocaleContextHolder.getLocale());
        // The lookup result is added even when the map holds no workflow, so the list always has
        // one entry.
        wfs.add((Workflow) model.get("workflow"));

        if (wfs.size() > 0) {
            // The save result replaces the model; its "error" entry decides the outcome below.
            model = wfService.saveWorkflowUpdates(wfs, Boolean.valueOf(serviceStatus), LocaleContextHolder.getLocale());

            // Event logging and archiving each have their own try block, so a failure in one is
            // only logged and the other, like the rest of the method, still runs.
            Iterator itr = wfs.iterator();
			while (itr.hasNext()) {
				Workflow wf = (Workflow)itr.next();
				try {
					wfService.logUserEvent(wf, null, sessionMgr, request, LocaleContextHolder.getLocale(), wf.getService(), null);
				}
				catch( Throwable th ) {
					Log.info(getClass(), "Error logging user event for:" + wf );
				}
				try {
					String userName = sessionMgr.getUserName(request);
					wf.setLastModBy(userName);
					wfService.updateWorkflowArchive(wf);
				}
				catch( Throwable th ) {
					Log.info(getClass(), "Error updating Workflow Archive for:" + wf);
				}
			}
        }
        
        //Notify other server to refresh real time queues
        try{
        	// The JMS refresh runs whatever the save result was, and a failure here is only logged
        	// as a warning.
        	JMSManager.getInstance().refreshRealTimeQueuesThreaded();
        } catch (Exception e){
        	Log.warn(this.getClass(), e.getMessage(), e);
		}
        
        // Only an error value of "ERROR" or "error_cannot_enable", ignoring case, counts as a
        // failure here; any other error text continues as a success.
        if (!StringUtils.isEmpty((String) model.get("error")) && ("ERROR".equalsIgnoreCase((String) model.get("error")) || "error_cannot_enable".equalsIgnoreCase((String) model.get("error")))) {
            Log.error(BGServicesMgrController.class, model.get("error"));
            if ("error_cannot_enable".equalsIgnoreCase((String) model.get("error"))) {
                request.getSession().setAttribute("MSG_PROBLEM", LocalizedText.getLocalizedString("ERR_OCC_DUR_CNG_SVC_STAT_CANNOT_ENABLE", LocaleContextHolder.getLocale()));
            } else {
                request.getSession().setAttribute("MSG_PROBLEM", LocalizedText.getLocalizedString("ERR_OCC_DUR_CNG_SVC_STAT", LocaleContextHolder.getLocale()));
            }
            // After a failure the services page is rendered directly rather than through a
            // redirect, with the reason left in the session under MSG_PROBLEM.
            return listServices(request, response);
        }
        if (Boolean.valueOf(serviceStatus)) {
            msger.INFO(MessageFormat.format(LocalizedText.getLocalizedString("SVC_ENABLED", LocaleContextHolder.getLocale()), accountName+"/"+wfGroupNm+"/"+wfNm), "Success. Service "+accountName+"/"+wfGroupNm+"/"+wfNm+" was successfully enabled ");
        } else {
            msger.INFO(MessageFormat.format(LocalizedText.getLocalizedString("SVC_DISABLED", LocaleContextHolder.getLocale()), accountName+"/"+wfGroupNm+"/"+wfNm), "Success. Service "+accountName+"/"+wfGroupNm+"/"+wfNm+" was successfully disabled ");
        }

        //redirect back to the services list, keeping the ui state
        String paramStr = "GROUP_BY" +"=" + (String) request.getAttribute("GROUP_BY") + "&" +
        "RESTRICT_BY" +"=" + (String) request.getAttribute("RESTRICT_BY")+ "&" +
        "UISTATE" +"=" + (String) request.getAttribute("UISTATE");

        // The redirect carries the grouping, restriction and UI state in an encrypted query
        // string; an attribute that was not set appears as the text "null".
        QueryCrypt queryCrypt = QueryCrypt.getInstance();
		return new ModelAndView(new RedirectView("/bridgegate/" + listServicesView + "?" + queryCrypt.encrypt(request, paramStr), false));
    }

    /**
     * Shows the partial-execution history page. Grouping defaults to WORKFLOW_GROUPS and
     * restriction to WORKFLOWS, and data is loaded only when MODE is exactly "AJAX"
     * (case-sensitive), so the first load shows only the view options.
     */
    public ModelAndView listPrtlExecHist(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        Map model = new HashMap();
        String groupBy = (String) request.getAttribute("GROUP_BY"),
                restrictBy = (String) request.getAttribute("RESTRICT_BY"),uiState = (String) request.getAttribute("UISTATE"),mode = (String) request.getAttribute("MODE");
        if (StringUtils.isEmpty(groupBy)) {
            groupBy = "WORKFLOW_GROUPS";
        }
        if (StringUtils.isEmpty(restrictBy)) {
            restrictBy = "WORKFLOWS";
        }
        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        if (mode != null && mode.equals("AJAX")) {
            if (StringUtils.equalsIgnoreCase("WORKFLOWS", restrictBy)) {
                // With the WORKFLOWS restriction the adapters are grouped by views; otherwise the
                // plain adapter list is fetched, in both cases for the session's accounts.
                model = bgservicesService.getPrtlExecAdaptersByViews(_accounts, LocaleContextHolder.getLocale());
            } else {
                model = bgservicesService.getPrtlExecAdapters(_accounts, LocaleContextHolder.getLocale());
            }
        }

        model.put("RESTRICT_BY", lbInputUtil.listSvcViewsBox(restrictBy));
        model.put("restrictKey", restrictBy);
        model.put("groupKey", groupBy);
        model.put("UISTATE", uiState);
        model.put("MODE", mode);
        return new ModelAndView(getListPrtlExecHistView(),"model", model);
    }

    /**
     * Same flow as chngStatus, except that any non-empty error value counts as a failure. On
     * failure and on success alike it returns to the services list, not to the history page.
     */
    @SuppressWarnings("unchecked")
    public ModelAndView chngPEHStatus(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        Map model = new HashMap();
        ArrayList<Workflow> wfs = new ArrayList<Workflow>();
        String accountName = (String) request.getAttribute("AID");
        String wfGroupNm = (String) request.getAttribute("WFGID");
        String wfNm = (String) request.getAttribute("WFID");
        String serviceStatus =  (String) request.getAttribute("MODE");

        model = wfService.getSingleWfByNm(accountName,wfGroupNm,wfNm, LocaleContextHolder.getLocale());
        wfs.add((Workflow) model.get("workflow"));

        if (wfs.size() > 0) {
            model = wfService.saveWorkflowUpdates(wfs, Boolean.valueOf(serviceStatus), LocaleContextHolder.getLocale());

            Iterator itr = wfs.iterator();
			while (itr.hasNext()) {
				Workflow wf = (Workflow)itr.next();
				try {
					wfService.logUserEvent(wf, null, sessionMgr, request, LocaleContextHolder.getLocale(), wf.getService(), null);
				}
				catch( Throwable th ) {
					Log.info(getClass(), "Error logging user event for:" + wf );
				}
				try {
					String userName = sessionMgr.getUserName(request);
					wf.setLastModBy(userName);
					wfService.updateWorkflowArchive(wf);
				}
				catch( Throwable th ) {
					Log.info(getClass(), "Error updating Workflow Archive for:" + wf);
				}
			}
        }
        
        //Notify other server to refresh real time queues
        try{
        	JMSManager.getInstance().refreshRealTimeQueuesThreaded();
        } catch (Exception e){
        	Log.warn(this.getClass(), e.getMessage(), e);
		}
        
        if (!StringUtils.isEmpty((String) model.get("error"))) {
            Log.error(BGServicesMgrController.class, model.get("error"));
            if ("error_cannot_enable".equalsIgnoreCase((String) model.get("error"))) {
                request.getSession().setAttribute("MSG_PROBLEM", LocalizedText.getLocalizedString("ERR_OCC_DUR_CNG_SVC_STAT_CANNOT_ENABLE", LocaleContextHolder.getLocale()));
            } else {
                request.getSession().setAttribute("MSG_PROBLEM", LocalizedText.getLocalizedString("ERR_OCC_DUR_CNG_SVC_STAT", LocaleContextHolder.getLocale()));
            }
            return listServices(request, response);
        }
        if (Boolean.valueOf(serviceStatus)) {
            msger.INFO(MessageFormat.format(LocalizedText.getLocalizedString("SVC_ENABLED", LocaleContextHolder.getLocale()), accountName+"/"+wfGroupNm+"/"+wfNm), "Success. Service "+accountName+"/"+wfGroupNm+"/"+wfNm+" was successfully enabled ");
        } else {
            msger.INFO(MessageFormat.format(LocalizedText.getLocalizedString("SVC_DISABLED", LocaleContextHolder.getLocale()), accountName+"/"+wfGroupNm+"/"+wfNm), "Success. Service "+accountName+"/"+wfGroupNm+"/"+wfNm+" was successfully disabled ");
        }

        //redirect back to the services list, keeping the ui state
        String paramStr = "GROUP_BY" +"=" + (String) request.getAttribute("GROUP_BY") + "&" +
        "RESTRICT_BY" +"=" + (String) request.getAttribute("RESTRICT_BY")+ "&" +
        "UISTATE" +"=" + (String) request.getAttribute("UISTATE");

        QueryCrypt queryCrypt = QueryCrypt.getInstance();
		return new ModelAndView(new RedirectView("/bridgegate/" + listServicesView + "?" + queryCrypt.encrypt(request, paramStr), false));
    }


    /**
     * Empty; it makes no checks on the injected services or view names.
     */
    public void afterPropertiesSet() throws Exception {
    }

    /**
     * Passes the queue id, account id and mode to the service as a map, along with the session
     * user and accounts. Any exception is printed and the redirect to the delete-queue view
     * follows in every case.
     */
    @SuppressWarnings("unchecked")
    public ModelAndView delMsgQue(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        Map model = new HashMap();
        String msgQueId = (String) request.getAttribute("QID");
        model.put("QID", msgQueId);
        String accountId = (String) request.getAttribute("AID");
        model.put("AID", accountId);
        String mode = (String) request.getAttribute("MODE");
        model.put("MODE", mode);
        User user = (User) sessionMgr.getUser(request);
        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);

        try {
            model = bgservicesService.delMsgQueue(model, user, _accounts, LocaleContextHolder.getLocale());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ModelAndView(new RedirectView("/bridgegate/" + getDelMsgQueView(), false));
    }

    /**
     * Renders the services list with its adapter data for the session's accounts, using the same
     * defaults as listServices. An exception is printed and the view still renders with whatever
     * the model held at that point.
     */
    public ModelAndView servicesList(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {        
        Map model = new HashMap();
        try {
            String groupBy = (String) request.getAttribute("GROUP_BY"),
                    restrictBy = (String) request.getAttribute("RESTRICT_BY"),
                    uiState = (String) request.getAttribute("UISTATE");
            if (StringUtils.isEmpty(groupBy)) {
                groupBy = "ACCOUNTS";
            }
            if (StringUtils.isEmpty(restrictBy)) {
                restrictBy = "ADAPTERS";
            }
            ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
            if (StringUtils.equalsIgnoreCase("WORKFLOWS", restrictBy)) {
                model = bgservicesService.getServicesAdaptersByViews(_accounts, LocaleContextHolder.getLocale());
            } else {
                model = bgservicesService.getServicesAdapters(_accounts, LocaleContextHolder.getLocale());
            }
            model.put("RESTRICT_BY", lbInputUtil.listSvcViewsBox(restrictBy));
            model.put("restrictKey", restrictBy);
            model.put("groupKey", groupBy);
            model.put("UISTATE", uiState);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return new ModelAndView(getServicesListView(),"model", model);
    }


    /**
     * AJAX handler that writes the last run time of a service as a JSON string, or the localized
     * NO_SERVICE_LOG text when none is found, and returns null once the body is written.
     */
    @SuppressWarnings("unchecked")
    public String lastRunTime(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        StringBuilder sb = new StringBuilder();
        String lastRunTime = null;
        Locale locale = LocaleContextHolder.getLocale();

        try {
            // paramString has the form account~group~workflow~x~language~country[~forceWebExec],
            // e.g. "acct1~grpA~wf1~x~en~US~true"; part 3 is not read. With fewer than six parts
            // the index goes out of range, the exception is caught, and NO_SERVICE_LOG is written.
            String parameterz = request.getParameter("paramString");
            String[] strArr = parameterz.split("~");
            String accountName = strArr[0];
            String wfGroupNm = strArr[1];
            String wfNm = strArr[2];
            //locale sent by the page
            String localeLang = strArr[4];
            String localeCntry = strArr[5];
            Locale pageLocale = new Locale(localeLang, localeCntry);
            // This sets the page's locale on the current thread, so the date below is formatted in
            // it; the fallback message uses the locale captured before this change.
            LocaleContextHolder.setLocale(pageLocale);
            boolean forceWebExecName = false;
            if(strArr.length > 6){
                String forceWebExec = strArr[6];
                if("true".equalsIgnoreCase(forceWebExec)){
                    forceWebExecName = true;
                }
            }

            if(accountName!=null && wfGroupNm!=null && wfNm != null){
				Map model = wfService.getSingleWfByNm(accountName, wfGroupNm, wfNm, LocaleContextHolder.getLocale());
				if(model != null){
					// The history lookup replaces the model; its workflow entry carries the
					// service whose logs are read.
					model = bgservicesService.getServiceHistoryLog((Workflow) model.get("workflow"), LocaleContextHolder.getLocale(), forceWebExecName);
                    if(model != null && !model.isEmpty()) {
                        Workflow wf = (Workflow) model.get("workflow");
                        if(wf != null && wf.getService() != null){
                            List<ServiceLog> serviceLogs = wf.getService().getSvcLogs();
                            if(serviceLogs != null && serviceLogs.isEmpty() == false){
                                // The timestamp of the first log entry is taken as the last run
                                // and formatted with seconds.
                                Date lastRunTimeDt = serviceLogs.get(0).getDateTimestamp();
                                lastRunTime = DateUtil.formatDateTimeSS(lastRunTimeDt, LocaleContextHolder.getLocale());
                            }
                        }
                    }
            }
        }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if(lastRunTime != null){
            sb.append(lastRunTime);
        }else{
            sb.append(LocalizedText.getLocalizedString("NO_SERVICE_LOG", locale));
        }
        try{
            Map<String, Object> model = new HashMap<String, Object>();

            model.put("lastRunTime", sb.toString());
            Response result = null;
            result = new Response (HttpServletResponse.SC_OK, model);
            response.setContentType("text/plain");
            response.setStatus(result.getResultCode());
            // ObjectMapper writes the text as a quoted JSON string under text/plain; the Response
            // object only supplies the status code 200.
            new ObjectMapper().writeValue(response.getWriter(), sb.toString());
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * AJAX handler that changes a service's enabled flag from request parameters and writes a JSON
     * string of "~"-joined parts: replacement HTML, message and error. appendToSB writes a missing
     * part as "null", so success gives "html~msg~null" and failure gives "null~null~<span…>", with
     * status 500.
     */
    @SuppressWarnings("unchecked")
    public String changeSvcStat(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        StringBuilder sb = new StringBuilder();
        ArrayList<Workflow> wfs = new ArrayList<Workflow>();

        String restrictBy =  request.getParameter("RESTRICT_BY");
        String groupBy =  request.getParameter("GROUP_BY");

        String accountName = request.getParameter("AID");
        String wfGroupNm = request.getParameter("WFGID");
        String wfNm = request.getParameter("WFID");
        String serviceStatus =  request.getParameter("MODE");
        String elemId = request.getParameter("ROWID");

        // Same save, event logging, archiving and JMS refresh as chngStatus, but every input here
        // comes from request parameters rather than attributes.
        Map<String, Object> model = wfService.getSingleWfByNm(accountName,wfGroupNm,wfNm, LocaleContextHolder.getLocale());
        wfs.add((Workflow) model.get("workflow"));

        if (wfs.size() > 0) {
            model = wfService.saveWorkflowUpdates(wfs, Boolean.valueOf(serviceStatus), LocaleContextHolder.getLocale());

            Iterator itr = wfs.iterator();
            while (itr.hasNext()) {
                Workflow wf = (Workflow)itr.next();
                try {
                    wfService.logUserEvent(wf, null, sessionMgr, request, LocaleContextHolder.getLocale(), wf.getService(), null);
                }
                catch( Throwable th ) {
                    Log.info(getClass(), "Error logging user event for:" + wf );
                }
                try {
                    String userName = sessionMgr.getUserName(request);
                    wf.setLastModBy(userName);
                    wfService.updateWorkflowArchive(wf);
                }
                catch( Throwable th ) {
                    Log.info(getClass(), "Error updating Workflow Archive for:" + wf);
                }
            }
        }
        boolean errorFlag = false;
        //Notify other server to refresh real time queues
        try{
            JMSManager.getInstance().refreshRealTimeQueuesThreaded();
        } catch (Exception e){
            Log.warn(this.getClass(), e.getMessage(), e);
        }

        // As in chngStatus, only "ERROR" or "error_cannot_enable" counts as a failure; the error
        // is wrapped in an errtext span, and errorFlag stops the success HTML from being built.
        if (!StringUtils.isEmpty((String) model.get("error")) && ("ERROR".equalsIgnoreCase((String) model.get("error")) || "error_cannot_enable".equalsIgnoreCase((String) model.get("error")))) {
            Log.error(BGServicesMgrController.class, model.get("error"));
            if ("error_cannot_enable".equalsIgnoreCase((String) model.get("error"))) {
                model.put("ajaxError", "<span align='center' class='errtext'>"+LocalizedText.getLocalizedString("ERR_OCC_DUR_CNG_SVC_STAT_CANNOT_ENABLE", LocaleContextHolder.getLocale())+"</span>");
            } else {
                model.put("ajaxError", "<span align='center' class='errtext'>"+LocalizedText.getLocalizedString("ERR_OCC_DUR_CNG_SVC_STAT", LocaleContextHolder.getLocale())+"</span>");
            }
            errorFlag = true;
        }

        if(!errorFlag){
            // These parameters go into the replacement control so that the next click addresses
            // the same row and workflow.
            String paramStr = "RESTRICT_BY=" + restrictBy  + "&" +
                    "GROUP_BY" +"=" + groupBy + "&" +
                    "AID" + "=" + accountName + "&" +
                    "WFGID" +"=" + wfGroupNm + "&" +
                    "WFID" + "=" + wfNm + "&" +
                    "ROWID" + "=" + elemId;

            String serviceInfo = accountName + "/" + wfGroupNm + "/" +wfNm;
            DynamicText dt = null;
            if (Boolean.valueOf(serviceStatus)) {
                dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_ENABLED_AJAXMSG", LocaleContextHolder.getLocale()));
            } else {
                dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_DISABLED_AJAXMSG", LocaleContextHolder.getLocale()));
            }
            // The service path is HTML-escaped into the template, and the finished message is then
            // Java-escaped.
            dt.setNextPlaceHolder(StringEscapeUtils.escapeHtml(serviceInfo));
            String ajaxMsg = StringEscapeUtils.escapeJava(dt.getText());
            model.put("ajaxMsg", ajaxMsg);
            // MODE is reversed for the next click: after enabling, the new control carries
            // MODE=false to disable, and after disabling it carries MODE=true.
            if (Boolean.valueOf(serviceStatus)) {
                paramStr += "&"+"MODE"+"=false";
                dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_ENABLED_AJAXHTML", LocaleContextHolder.getLocale()));
            } else {
                paramStr += "&"+"MODE"+"=true";
                dt = new DynamicText(LocalizedText.getLocalizedString("SERVICE_DISABLED_AJAXHTML", LocaleContextHolder.getLocale()));
            }
            // The parameter string and row id are placed in single quotes after being escaped for
            // script and HTML, so a quote or "<" inside them cannot end the literal or the
            // attribute.
            dt.setNextPlaceHolder("'" + toHtmlScriptLiteral(paramStr) + "'");
            dt.setNextPlaceHolder("'" + toHtmlScriptLiteral(elemId) + "'");
            String ajaxHtml = StringEscapeUtils.escapeJava(dt.getText());
            model.put("ajaxHtml", ajaxHtml);
        }

        try{
            sb = appendToSB(sb,model.get("ajaxHtml"));
            sb = appendToSB(sb,model.get("ajaxMsg"));
            sb = appendToSB(sb,model.get("ajaxError"));
            Map<String, Object> modelToReturn = new HashMap<String, Object>();
            modelToReturn.put("changeSvcStat", sb.toString());
            Response result = null;
            // A 500 status marks the failure; if building the Response throws, errorCondition
            // supplies a 500 with a localized message instead.
            try { if(!errorFlag){result = new Response (HttpServletResponse.SC_OK, modelToReturn);} else {result = new Response (HttpServletResponse.SC_INTERNAL_SERVER_ERROR, modelToReturn);}   }
            catch (Exception e) { result = errorCondition(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,LocalizedText.getLocalizedString("ERR_OCC_DUR_CNG_SVC_STAT", LocaleContextHolder.getLocale())).apply(); }
            response.setContentType("text/html");
            response.setStatus(result.getResultCode());
            // As in lastRunTime, the joined text itself, not the Response model, is written as a
            // JSON string.
            new ObjectMapper().writeValue(response.getWriter(), sb.toString());
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Escapes for JavaScript first and HTML second, in reverse of how a browser reads an attribute
     * value (HTML entities first, then script), so the original value comes back inside a quoted
     * script string in markup.
     */
    private String toHtmlScriptLiteral(String value) {
        return StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(value));
    }

    /**
     * Joins pieces with "~" and no leading separator: "" with "a" gives "a", then "b" gives "a~b",
     * and null gives "a~b~null" because null becomes the text "null". Only an empty string is
     * skipped, and a null builder is replaced by a new one.
     */
    private StringBuilder appendToSB(StringBuilder sb, Object appendString) {
        if (sb==null) sb = new StringBuilder();
        if (appendString == null) appendString = "null";
        String stringToAppend = String.valueOf(appendString);

        if(stringToAppend.length() > 0){
            if(sb.length() > 0 ){
                sb.append("~");
            }
            sb.append(appendString);
        }
        return sb;
    }

    /**
     * Returns a deferred builder: apply creates a Response with the given status and a model
     * holding only the "error" text.
     */
    private Function0<Response> errorCondition(final int statusCode, final String errorString) {
        return new Function0<Response>() {
            public Response apply() {
                Map<String,Object> model = new HashMap<String,Object>();
                model.put("error", errorString);
                return new Response (statusCode, model);
            }
        };
    }

}
