/*
 * Serves the transaction pages of the web console. It looks up a transaction's workflow, shows,
 * edits, uploads, downloads and reprocesses the item's archived files, and changes transaction and
 * item statuses. It also builds the monthly summaries, the transaction search list and the
 * queued-item views. Handlers take most inputs from request attributes and pass state to the next
 * request through the HTTP session, under keys such as "WORKFLOW_/" plus the transaction id,
 * "WORKFLOW_TREE/" plus the id, WORKFLOW_ITEM_MODEL, FILE_NAME and PREFIX. The expected order is
 * viewTxn, which loads and caches the workflow, then viewTxnItem, which selects and caches one
 * item, and only then the file handlers, which depend on those session entries. Each change to a
 * file or a status is recorded as a transaction comment and as a user event.
 */
package com.norsalor.bridgegate.web4.workflow.txn.mvc;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.TransactionComInfo;
import com.norsalor.bridgegate.TransactionStats;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBTable;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.ejb.workflow.IBridgeGateWorkFlow;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.threadqueue.WorkerGroup;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.multipart.MonitoredDiskFileItemFactory;
import com.norsalor.bridgegate.web4.multipart.UploadListener;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.bridgegate.web4.workflow.WfTreeBuilder;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.web4.workflow.txn.RemoveFromQueueWorker;
import com.norsalor.bridgegate.web4.workflow.txn.TxnSearchParams;
import com.norsalor.bridgegate.web4.workflow.txn.svc.ITxnService;
import com.norsalor.bridgegate.workflow.ElseItemList;
import com.norsalor.bridgegate.workflow.ErrorHandler;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.util.FileUtil;
import com.norsalor.util.FormatDescription;
import com.norsalor.util.FormatIdentification;
import com.norsalor.util.log.Log;
import com.opensymphony.util.XMLUtils;
import com.sun.syndication.io.XmlReader;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;
import org.w3c.dom.Document;

public class TxnMgrController extends ExtMultiActionController {
    /**
     * Supplies the current user and the accounts this session may see. Most handlers treat exactly
     * one account as a single-account session; none or several means "ALL".
     */
    private SessionManager sessionMgr;
    /**
     * View names returned by the handlers. Each is assigned only through its setter, and the
     * handlers read them through the getters.
     */
    private String errorView;
    private String viewTxnView;
    private String viewTxnItemView;
    private String dwnldTxnFileView;
    private String editTxnFileView;
    private String viewTxnFileView;
    private String reprocTxnView;
    private String upldTxnFileView;
    private String viewTxnSumryView;
    private String txnSumryListView;
    private ListBoxInputUtil lbInputUtil;
    private ITxnService txnService;
    private IScheduleService scheduleService;
    /**
     * Used by both summary handlers to build the map of workflow groups for the selected account
     * and group.
     */
    private WorkFlowMgrController wfMgrController;
    private String listTxnQueuedView;
    private Msger msger;
    private String txnSumryLinkView;
    private String txnListView;
    
    /**
     * Scratch value shared by getUnicodeEncoding(String) and traverseFiles. The first resets it,
     * traverseFiles stores the absolute path of the last matching archive file, and
     * getUnicodeEncoding then opens that path. It is an instance field, so it holds whatever the
     * most recent lookup on this controller left in it.
     */
    private String filePath="";

    public String getListTxnQueuedView() {
        return listTxnQueuedView;
    }

    public void setListTxnQueuedView(String listTxnQueuedView) {
        this.listTxnQueuedView = listTxnQueuedView;
    }

    public String getTxnListView() {
        return txnListView;
    }

    public void setTxnListView(String txnListView) {
        this.txnListView = txnListView;
    }

    public ITxnService getTxnService() {
        return txnService;
    }

    public void setTxnService(ITxnService txnService) {
        this.txnService = txnService;
    }

    public IScheduleService getScheduleService() {
        return scheduleService;
    }

    public void setScheduleService(IScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    /**
     * @return the error view
     */
    public String getErrorView() {
        return errorView;
    }

    /**
     * @param errorView to set
     */
    public void setErrorView(String errorView) {
        this.errorView = errorView;
    }

    /**
     * @return the view transaction view name
     */
    public String getViewTxnView() {
        return viewTxnView;
    }

    /**
     * @param viewTxnView the view transction view name to set
     */
    public void setViewTxnView(String viewTxnView) {
        this.viewTxnView = viewTxnView;
    }

    /**
     * @return the view transaction file view name
     */
    public String getViewTxnFileView() {
        return viewTxnFileView;
    }

    /**
     * @param viewTxnFileView the view transction file view name to set
     */
    public void setViewTxnFileView(String viewTxnFileView) {
        this.viewTxnFileView = viewTxnFileView;
    }

    /**
     * @return the edit transaction file view name
     */
    public String getEditTxnFileView() {
        return editTxnFileView;
    }

    /**
     * @param editTxnFileView the edit transction file view name to set
     */
    public void setEditTxnFileView(String editTxnFileView) {
        this.editTxnFileView = editTxnFileView;
    }

    /**
     * @return the download transaction file view name
     */
    public String getDwnldTxnFileView() {
        return dwnldTxnFileView;
    }

    /**
     * @param dwnldTxnFileView the download transction file view name to set
     */
    public void setDwnldTxnFileView(String dwnldTxnFileView) {
        this.dwnldTxnFileView = dwnldTxnFileView;
    }

    /**
     * @return the upload transaction file view name
     */
    public String getUpldTxnFileView() {
        return upldTxnFileView;
    }

    /**
     * @param upldTxnFileView the upload transction file view name to set
     */
    public void setUpldTxnFileView(String upldTxnFileView) {
        this.upldTxnFileView = upldTxnFileView;
    }

    /**
     * @return the reprocess transaction view name
     */
    public String getReprocTxnView() {
        return reprocTxnView;
    }

    /**
     * @param reprocTxnView the reprocess transction view name to set
     */
    public void setReprocTxnView(String reprocTxnView) {
        this.reprocTxnView = reprocTxnView;
    }

    /**
     * @return the viewTxnItemView
     */
    public String getViewTxnItemView() {
        return viewTxnItemView;
    }

    /**
     * @param viewTxnItemView the viewTxnItemView to set
     */
    public void setViewTxnItemView(String viewTxnItemView) {
        this.viewTxnItemView = viewTxnItemView;
    }

    /**
     * @return the viewTxnSumryView
     */
    public String getViewTxnSumryView() {
        return viewTxnSumryView;
    }

    /**
     * @param viewTxnSumryView the viewTxnSumryView to set
     */
    public void setViewTxnSumryView(String viewTxnSumryView) {
        this.viewTxnSumryView = viewTxnSumryView;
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

    public SessionManager getSessionMgr() {
        return sessionMgr;
    }

    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    /**
     * @param msger the msger to set
     */
    public void setMsger(Msger msger) {
        this.msger = msger;
    }

    /**
     * @return the msger
     */
    public Msger getMsger() {
        return msger;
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
     * Retrieve a transaction based on request attribute TRANS_ID.
     *
     * @param request <code>HttpServletRequest</code> request
     * @param response <code>HttpServletResponse</code> response
     * @return <code>ModelAndView</code> a view to view a transaction
     * @throws CommandExecutionException
     *
     */
    public ModelAndView viewTxn(HttpServletRequest request, HttpServletResponse response)
            throws CommandExecutionException{
        Map model = new HashMap();
        Workflow wf = null;  
        // The id comes from a request attribute, not a parameter. It is used for a lookup only
        // when it is non-empty and passes TextUtil.isNumeric; anything else takes the invalid-id
        // branch further down.
        String txnId = (String) request.getAttribute("TRANS_ID");
        User _user = (User) sessionMgr.getUser(request);
        String accountName = "";        
        Account _account = new Account();
        ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
        // With exactly one visible account the page is scoped to that account and ACCOUNT_MODEL
        // receives it. With none or several, the name shown is "ALL" and an empty Account is
        // stored instead.
        if (_accounts != null && _accounts.size() == 1) {
            accountName = _accounts.get(0).getAccountName();
            _account = _accounts.get(0);
        } else {
            accountName= "ALL";
            _account = new Account();
        }
        request.setAttribute("ACCOUNT_NAME", accountName);
        model.put("ACCOUNT_NAME", accountName);
        try {
            if (txnId != null && txnId.length() > 0 
                    && TextUtil.isNumeric(txnId)) {
                try {
                	// A workflow still held by ActiveThreads is preferred because it carries live
                	// item states. The service is asked only when none is active, and
                	// ActiveThreads is asked once more if the service returns null, so a workflow
                	// that has become active by then is still found.
                	Workflow awf = ActiveThreads.getInstance().getWorkflow(txnId);
                	if(awf!=null){
                		wf=awf;
                	}else{
                  wf = txnService.getWorkFlowByTxnId(txnId,LocaleContextHolder.getLocale());
                   	if(wf==null)
                		wf=ActiveThreads.getInstance().getWorkflow(txnId);
                	}
				} catch (CommandExecutionException cee) { 
                    // A service failure does not abort the page. An empty Workflow lets the view
                    // render, and MSG_PROBLEM in the session carries the error text.
                    wf = new Workflow(); 
                    request.getSession().setAttribute("MSG_PROBLEM", 
                            LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET", LocaleContextHolder.getLocale()));
				}
                // The cached tree is dropped first, so the lookup a few statements down always
                // misses and the tree is rebuilt from the workflow just loaded.
                request.getSession().removeAttribute("WORKFLOW_TREE/"+txnId);
                if (wf != null) {
                    if ((wf.getWfSession() != null) 
                            && (wf.getWfSession().getTransaction() != null)) {
                        model.put("transaction", wf.getWfSession().getTransaction());
                        request.getSession().setAttribute("transaction", wf.getWfSession().getTransaction());
                    }
                    // viewTxnItem, editTxnFile, viewTxnFile, upldTxnFile and getFileFromHistory
                    // read the workflow back from this session key. Changing the key here without
                    // changing it there leaves them without a workflow.
                    request.getSession().setAttribute("WORKFLOW_/"+txnId, wf);
                    String tree = (String) request.getSession().getAttribute("WORKFLOW_TREE/"+txnId);
                    if (tree == null) {
                        WfTreeBuilder treeBuilder = new WfTreeBuilder(wf,request);
                        tree = treeBuilder.populateWorkflowTree();
                        request.getSession().setAttribute("WORKFLOW_TREE/"+txnId, tree);
                    }
                    if (request.getSession().getAttribute("TRANSACTIONLINKSLIST") != null) {
                        model.put("TRANSACTIONLINKSLIST", request.getSession().getAttribute("TRANSACTIONLINKSLIST"));
                        request.getSession().setAttribute("TRANSACTIONLINKSLIST", request.getSession().getAttribute("TRANSACTIONLINKSLIST"));
                    }
                } else {
                    // When no workflow is found, every session entry for this id is cleared. A
                    // workflow, tree or link list left by an earlier request therefore cannot be
                    // shown next to the error message.
                    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET_DETAILED", LocaleContextHolder.getLocale()));
                    dt.setNextPlaceHolder((txnId != null ? txnId : "UNKNOWN"));
                    request.getSession().setAttribute("MSG_PROBLEM",dt.getText());
                    model.put("transaction", null);
                    request.getSession().setAttribute("transaction", null);
                    request.getSession().setAttribute("WORKFLOW_/"+txnId, null);
                    request.getSession().setAttribute("WORKFLOW_TREE/"+txnId, null);
                    model.put("TRANSACTIONLINKSLIST", null);
                    request.getSession().setAttribute("TRANSACTIONLINKSLIST", null);
                }
            } else {
            		String loggingLevel = null;
            		if(request.getSession().getAttribute("LOGGING_LEVEL")!=null){
            			loggingLevel = (String)request.getSession().getAttribute("LOGGING_LEVEL");
            		}
            		// The id was missing or not numeric, and the message depends on the session
            		// logging level. A non-empty level other than "0" or "1" selects
            		// ERR_TRANS_ID_NOT_VALID_LOGGING_LEVEL. An absent or empty level, "0" or "1"
            		// selects ERR_TRANS_ID_NOT_VALID.
            		if(loggingLevel!=null && !loggingLevel.isEmpty() && !"0".equals(loggingLevel) && !"1".equals(loggingLevel)){
            			request.getSession().setAttribute("MSG_PROBLEM",LocalizedText.getLocalizedString("ERR_TRANS_ID_NOT_VALID_LOGGING_LEVEL", LocaleContextHolder.getLocale()));
            		}else{
                request.getSession().setAttribute("MSG_PROBLEM",LocalizedText.getLocalizedString("ERR_TRANS_ID_NOT_VALID", LocaleContextHolder.getLocale()));
            }
            }
        } catch (Exception e) {
            request.getSession().setAttribute("MSG_PROBLEM", 
                    LocalizedText.getLocalizedString("ERR_PROC_REQ", LocaleContextHolder.getLocale()));
        }
        // The workflow goes into the model even when null or empty. Chart data is added only when
        // the workflow has at least one item.
        model.put("WORKFLOW_", wf);
        if(wf!=null){
            ArrayList list = wf.getItemList();
            if(list!=null && !list.isEmpty()){
                model.putAll(getChartCriteria(model,list,wf));
            }
        }
        request.getSession().setAttribute("TRANS_ID", txnId);
        // The file history is reset and WORKFLOW_ITEM_MODEL is removed, so no item is selected
        // after this page. viewTxnItem must run again before any file handler can find an item.
        request.getSession().setAttribute("WORKFLOW_FILE_HISTORY", new ArrayList());
        request.getSession().setAttribute("ACCOUNT_MODEL", _account);
        request.getSession().setAttribute("ACTIVE_USER_MODEL", _user);
        request.getSession().removeAttribute("WORKFLOW_ITEM_MODEL");
        return new ModelAndView(getViewTxnView(),model);
    }
    
    /*
     * Pie Chart - Get ProcessedTime Values if criteria is available.
     */
    protected Map<String,Object> getChartCriteria(Map<String,Object> model,ArrayList<WorkflowItem> wfItems,Workflow wf){
       // Asks the service for the processed times of the given items. Only a result with at least
       // one row turns on the PIE3D chart, with a fixed 300 by 200 portlet and the elapsed-time
       // flag set. The same map passed in is filled and returned, so a caller that puts the result
       // back into its own model only gains these additions.
       DBTable dbTable =txnService.getProcessedWFItemTimes(wfItems,wf);
       if(dbTable.getDbRows().size()>0){
           model.put("PIE3D", "PIE3D");
           LinkedHashMap<String, DBTable> dataMap = new  LinkedHashMap<String, DBTable>();
           dataMap.put("dbTable",dbTable);
           int portletWidth = 300;
           int portletHeight = 200;
           boolean txn_eltime = true;
           model.put("chartMetrics",dataMap);
           model.put("portletWidth",portletWidth );
           model.put("portletHeight",portletHeight);
           model.put("txn_eltime",txn_eltime);
       }
       return model;
    }
    
    /**
     * Download a transaction file based on request attributes FILE, DOWNLOADNAME.
     *
     * @param request <code>HttpServletRequest</code> request
     * @param response <code>HttpServletResponse</code> response
     * @return <code>ModelAndView</code> the download view on error, otherwise null
     * @throws CommandExecutionException
     *
     */
    public ModelAndView dwnldTxnFile(HttpServletRequest request, HttpServletResponse response)
            throws  CommandExecutionException{
        Map model = new HashMap();
        byte[] byteArr = null;
        StringBuffer errors = new StringBuffer();
        // Both names arrive URL-encoded in request attributes. They are decoded inside the try, so
        // a null or malformed value lands in the catch, where it is only logged.
        String inFileNameEncoded = (String) request.getAttribute("FILE");
        String inFileName = "";
        String downloadNameEncoded = (String)request.getAttribute("DOWNLOADNAME");
        String downloadName ="";
        try {
            inFileName = URLDecoder.decode(inFileNameEncoded, "UTF-8");
            WorkflowItem wfItem = (WorkflowItem) request.getSession().getAttribute("WORKFLOW_ITEM_MODEL");
            // The archive folder is built from the lower-cased account name, the lower-cased
            // workflow group name and the archive date string, each followed by "/". archivePath
            // then rejects a decoded name that would resolve outside that folder, such as
            // "../x.DAT". The bytes are read from history under prefix 2.
            String dtFmt = FileUtil.getArchiveDateString(wfItem.getWfSession().getArchiveDate());
            byteArr = SystemManager.getFileEJB().getFileAsBinaryFromHistory(archivePath(wfItem.getAccountName().toLowerCase() + "/"+
                    wfItem.getWorkflowGroupName().toLowerCase() + "/" +  
                    dtFmt + "/", 
                    inFileName), 2);
            // The download name is decoded only after the read succeeds. A failed read therefore
            // leaves it empty, and it falls back to the archive file name below.
            downloadName = URLDecoder.decode(downloadNameEncoded, "UTF-8");
        } catch (Exception e) {
            Log.error(getClass(),e.getMessage(),e);
        }
        
        if(downloadName==null || downloadName.isEmpty()){
            downloadName=inFileName;
        }

        // Only a non-empty array is streamed. A zero-length file gets the same "not available"
        // message as a missing one.
        if (byteArr != null && byteArr.length > 0) {
            try {
                response.setContentType("application/octet-stream");
                // keep quotes and line breaks out of the header value
                response.setHeader("Content-Disposition", 
                        "attachment; filename=\"" + downloadName.replaceAll("[\\r\\n\"]", "_") + "\"");
                BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream());
                out.write(byteArr);
                out.flush();
                out.close();
            } catch (IOException e) {
                 Log.error(getClass(),e.getMessage(),e);
            }
        } else {
            errors.append(LocalizedText.getLocalizedString("MSG_TRAN_DAT_ARCH_NAVAIL", LocaleContextHolder.getLocale())).append("<BR>");
        }
        if (errors.length() > 0) {
            request.getSession().setAttribute("MSG_PROBLEM", errors);
            return new ModelAndView(getDwnldTxnFileView(), model);
        }
        // In Spring MVC a null ModelAndView means the handler wrote the response itself, so
        // nothing is rendered after a successful download. On failure the download view shows
        // MSG_PROBLEM.
        return null;
    }


    /**
     * Edit the transaction file/status/comment based on request attribute MODE (FILE,
     * TRANS_ID and WORKFLOW_ITEM_ID). Available mode types are UPDTRANSSTAT,
     * COMMENT, UPDWFITEMSTAT, MODIFYFILE, if mode is blank then FILE edit
     * with options download and view.
     *
     * @param request <code>HttpServletRequest</code> request
     * @param response <code>HttpServletResponse</code> response
     * @return <code>ModelAndView</code> a view to view a transaction
     * @throws CommandExecutionException
     *
     */
    public ModelAndView editTxnFile(HttpServletRequest request, HttpServletResponse response)
            throws CommandExecutionException{
        Map model = new HashMap();
        // Every mode except the default file view returns the transaction view; only the default
        // branch switches to the edit view.
        String viewToReturn = getViewTxnView();
        StringBuffer errors = new StringBuffer();
        User user = (User) sessionMgr.getUser(request);    
        Account account =  new Account();   
        ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            account= _accounts.get(0);
        } else {
            account =  new Account();
        }
        String mode = (String) request.getAttribute("MODE");
        if ((mode != null) && mode.equals("COMMENT")) {
            // Unlike most handlers here, this branch reads TRANS_ID as a request parameter. It
            // takes the transaction from the workflow viewTxn cached under that id, so viewTxn
            // must have run for the same id in this session.
            String transId = request.getParameter("TRANS_ID");
            Workflow workflow = (Workflow) request.getSession().getAttribute("WORKFLOW_/"+transId);
            Transaction trans = workflow.getWfSession().getTransaction();
            String comment = request.getParameter("comments");
            try {
                // A non-empty comment becomes a 12-hour timestamp with AM/PM marker, a space, the
                // user name, "-> " and the text. It is appended to any existing comment after
                // "<br>". The transaction is persisted even when the new comment is empty, which
                // rewrites its current state unchanged.
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
                String dtStr = formatter.format(new Date()).toString();
                if ((comment != null) && (comment.length() > 0)) {
                    comment = dtStr + " " + 
                            user.getUserName() + 
                            "-> " + comment;
                    if ((trans.getComment() != null) && (trans.getComment().length() > 0)) {
                        comment = trans.getComment() + "<br>" + comment;
                    }
                    trans.setComment(comment);
                }
                WorkFlowPersister.getInstance().updateTransaction(trans);
            } catch (Exception e) {
                Log.error(getClass(),e.getMessage(),e);
                errors.append(LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET", LocaleContextHolder.getLocale())).append("<BR>");
            }
            // The user event is best effort. Any failure is swallowed, so a comment that was saved
            // stays saved and no error is shown for the logging step.
            try{
                UserEvent userEvent = new UserEvent();
                userEvent.setAccountId(account.getAccountId());
                userEvent.setUserId(user.getId());
                userEvent.setType("TRANSACTION_UPDATE_HISTORY_");
                // Placeholders are filled in order: user name, then transaction id. They must
                // match the order of the localized template.
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MODIFIED_LOGGED_COMMENT_FOR_TRANS_ID", LocaleContextHolder.getLocale()));
                dt.setNextPlaceHolder((user!=null ? user.getUserName() : "UNKNOWN"));
                dt.setNextPlaceHolder(trans.getTransactionId());
                userEvent.setDescription(dt.getText());
                UserEventPersister.logEvent(userEvent);
            }catch(Exception e){

            }
        } else if ((mode != null) && mode.equals("UPDTRANSSTAT")) {
            String existingStatus="";
            ArrayList queuedList=null;
            try {
                String transId = request.getParameter("TRANS_ID");
                Workflow workflow = (Workflow) request.getSession().getAttribute("WORKFLOW_/"+transId);
                Transaction trans = workflow.getWfSession().getTransaction();
                String status = request.getParameter("status");
                if(trans.getStatus()!=null){
                    existingStatus=trans.getStatus();
                }
                // Queued items are collected from the workflow's item list. Together with the
                // transaction's own status, they decide whether the queue must be paused.
                queuedList = workflow.getWfItemsByStatus(IWorkflowStatus.STATUS_QUEUED,workflow.getItemList());
                // While a transaction with queued items, or one that is itself queued, is being
                // changed, reprocessing of queued workflows is paused. The finally at the end of
                // this branch re-enables it on every exit, including requests where no pause was
                // made.
                if((queuedList!=null && !queuedList.isEmpty()) || existingStatus.equalsIgnoreCase(IWorkflowStatus.STATUS_QUEUED)){
                    WebUtil.stopReprocessingQueuedWorkflows();
                }
                String comment="";
                if((queuedList!=null && !queuedList.isEmpty()) || existingStatus.equalsIgnoreCase(IWorkflowStatus.STATUS_QUEUED)){
                    try{
                        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
                        String dtStr = formatter.format(new Date()).toString();
                        ArrayList queuedItemList = workflow.getWfItemsByStatus(IWorkflowStatus.STATUS_QUEUED,workflow.getItemList());
                        if(queuedItemList!=null && !queuedItemList.isEmpty()){
                          // Temporary archive files for the queued items are cleaned up once. Each
                          // queued item is then marked removed from the queue, with a dated
                          // message naming the user, and persisted on its own. A failure part way
                          // stops the loop and is only debug-logged, so earlier items keep their
                          // new status.
                          txnService.cleanupTempArchiveFiles(workflow, existingStatus, queuedItemList);
                            Iterator itr2 = queuedItemList.iterator();
                            while(itr2.hasNext()){
                                IWorkflowItem queuedItem = (IWorkflowItem) itr2.next();
                                queuedItem.setStatus(IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE);
                                queuedItem.appendStatusMessage(dtStr+": "+LocalizedText.getLocalizedString("MSG_QUEUE_REMOVED", LocaleContextHolder.getLocale()) + " - "+user.getUserName());
                                WorkFlowPersister.getInstance().updateWorkFlow(queuedItem);
                            }
                        }
                    }catch(Exception e){
                        
                        Log.debug(getClass(),e.getMessage());
                    }
                }
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
                    String dtStr = formatter.format(new Date()).toString();
                    // A comment is written only when a status is given and differs from the
                    // current one. It reads timestamp, user, "->", the changed-from fragment, the
                    // old status, the to fragment, the new status and "<br>". Any existing comment
                    // is kept in front after "<br>".
                    if ((status != null) && !trans.getStatus().equals(status)) {
                        if ((trans.getComment() != null) && (trans.getComment().length() > 0)) {
                            comment = trans.getComment() + "<br>"+dtStr +
                                " " + user.getUserName() + "->" +
                                LocalizedText.getLocalizedString("_FRG_STAT_CHANGED_FROM_", LocaleContextHolder.getLocale()) +
                            trans.getStatus() + 
                            LocalizedText.getLocalizedString("_FRG_TO_", LocaleContextHolder.getLocale()) + status + "<br>";
                        } else {
                            comment = dtStr + " " + 
                                    user.getUserName() + "->" +
                                LocalizedText.getLocalizedString("_FRG_STAT_CHANGED_FROM_", LocaleContextHolder.getLocale()) + 
                                trans.getStatus() + LocalizedText.getLocalizedString("_FRG_TO_", LocaleContextHolder.getLocale()) + status
                                    + "<br>";
                        }
                        // The same text goes into the comment and the status message, so both
                        // histories show the change identically. The status itself is replaced
                        // only after the text is built, so the text names the old status.
                        trans.setComment(comment);
                        trans.appendStatusMessage(comment);
                        trans.setStatus(status);
                    }
                    // Transaction and workflow are persisted even when no change was made. The
                    // workflow takes the status parameter as given.
                    WorkFlowPersister.getInstance().updateTransaction(trans);
                    workflow.setStatus(status);
                    WorkFlowPersister.getInstance().updateWorkFlow(workflow);
                } catch (Exception e) {
                    Log.error(getClass(),e.getMessage(),e);
                    errors.append(LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET", LocaleContextHolder.getLocale())).append("<BR>");
                }
                try{
                    // A user-cancelled status also sends a cancel event for the transaction. A
                    // failure while sending is only debug-logged and does not add to the errors
                    // shown.
                    if(IWorkflowStatus.STATUS_USER_CANCELLED.equals(status) ){
                    	 	try{
	                    	if(Log.isDebug(getClass())){
	                    		Log.debug(getClass(),"sending WorkflowCancelEvent for transaction Id="+transId);
	                    	}
                            SystemManager.sendWorkflowCancelEvent(trans.getTransactionId(),user.getUserName());
                    	 	}
                            catch(Exception e){
            	                Log.debug(getClass(),e.getMessage());
            	            }
                    }
                }catch (Exception e) {
                    Log.error(getClass(),e.getMessage(),e);
                    errors.append(LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET", LocaleContextHolder.getLocale())).append("<BR>");
                }
                try{
                    UserEvent userEvent = new UserEvent();
                    userEvent.setAccountId((account!=null ? account.getAccountId() : null));
                    userEvent.setUserId(user.getId());
                    userEvent.setType("TRANSACTION_UPDATE_HISTORY_");
                    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MODIFIED_TRANS_STAT_FOR_TRANS_ID_LOGGED", LocaleContextHolder.getLocale()));
                    dt.setNextPlaceHolder((user!=null ? user.getUserName() : "UNKNOWN"));
                    dt.setNextPlaceHolder(trans.getTransactionId());
                    userEvent.setDescription(dt.getText());
                    UserEventPersister.logEvent(userEvent);
                }catch(Exception e){
                    Log.debug(getClass(),e.getMessage());
                }
                // TRANS_ID is kept in the session so the transaction view rendered next refers to
                // the same transaction.
                request.getSession().setAttribute("TRANS_ID", (transId != null ? transId : ""));
                if (errors.length() > 0) {
                    request.getSession().setAttribute("MSG_PROBLEM", errors);
                }
            }catch (Exception e) {
                Log.debug(getClass(),e.getMessage());
            }finally{
                WebUtil.allowReprocessQueuedWorkflows();
            }
        } else if ((mode != null) && mode.equals("UPDWFITEMSTAT")) {
            String existingStatus="";
            ArrayList queuedList=null;
            try {
                String transId = request.getParameter("TRANS_ID");
                Workflow workflow = (Workflow) request.getSession().getAttribute("WORKFLOW_/"+transId);
                // The item is the one viewTxnItem stored as WORKFLOW_ITEM_MODEL, and the workflow
                // is the one cached under the TRANS_ID parameter.
                WorkflowItem wfItem = (WorkflowItem) request.getSession().getAttribute("WORKFLOW_ITEM_MODEL");
                Transaction trans = workflow.getWfSession().getTransaction();
                String status = request.getParameter("status");
                if(trans.getStatus()!=null){
                    existingStatus=trans.getStatus();
                }
                queuedList = workflow.getWfItemsByStatus(IWorkflowStatus.STATUS_QUEUED, workflow.getItemList());
                if((queuedList!=null && !queuedList.isEmpty()) || existingStatus.equalsIgnoreCase(IWorkflowStatus.STATUS_QUEUED)){
                    WebUtil.stopReprocessingQueuedWorkflows();
                }
                String comment="";
                SimpleDateFormat formatter = null;
                String dtStr = null;
                try{
                    formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
                    dtStr = formatter.format(new Date()).toString();
                }catch(Exception e){
                    Log.debug(getClass(),e);
                }
                try {
                    // The item changes only when a status is given and differs from the item's
                    // current one. Temporary archive files are cleaned only when exactly one item
                    // is queued.
                    if ((status != null) && !wfItem.getStatus().equals(status)){
                        if(queuedList!=null && queuedList.size()==1){
                           txnService.cleanupTempArchiveFiles(workflow, existingStatus, queuedList);
                        } 
                        wfItem.appendStatusMessage(dtStr+ " " + 
                                user.getUserName() + "->" + 
                                LocalizedText.getLocalizedString("_FRG_STAT_CHANGED_FROM_", LocaleContextHolder.getLocale()) +
                            trans.getStatus() + 
                            LocalizedText.getLocalizedString("_FRG_TO_", LocaleContextHolder.getLocale()) + status);
                        wfItem.setStatus(status);
                        WorkFlowPersister.getInstance().updateWorkFlow(wfItem);
                    }
                } catch (Exception e) {
                    Log.error(getClass(),e.getMessage(),e);
                    errors.append(LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET", LocaleContextHolder.getLocale())).append("<BR>");
                }
                ArrayList queuedItemList=null;
                try {
                    // The queued list is fetched again after the item update. The transaction and
                    // workflow take the new status only when no item is queued any more and the
                    // status differs from the transaction's.
                    queuedItemList = workflow.getWfItemsByStatus(IWorkflowStatus.STATUS_QUEUED, workflow.getItemList());
                    if((queuedItemList==null || queuedItemList.isEmpty()) && (status != null) && !trans.getStatus().equals(status)){
                        if ((trans.getComment() != null) && (trans.getComment().length() > 0)) {
                            comment = trans.getComment() + "<br>"+dtStr +
                                " " + user.getUserName() + "->" +
                                LocalizedText.getLocalizedString("_FRG_STAT_CHANGED_FROM_", LocaleContextHolder.getLocale()) +
                            trans.getStatus() + 
                            LocalizedText.getLocalizedString("_FRG_TO_", LocaleContextHolder.getLocale()) + status + "<br>";
                        } else {
                            comment = dtStr + " " + 
                                    user.getUserName() + "->" +
                                LocalizedText.getLocalizedString("_FRG_STAT_CHANGED_FROM_", LocaleContextHolder.getLocale()) + 
                                trans.getStatus() + 
                                LocalizedText.getLocalizedString("_FRG_TO_", LocaleContextHolder.getLocale()) + status
                                    + "<br>";
                        }
                        trans.setComment(comment);
                        trans.appendStatusMessage(comment);
                        trans.setStatus(status);
                        WorkFlowPersister.getInstance().updateTransaction(trans);
                        workflow.setStatus(status);
                        WorkFlowPersister.getInstance().updateWorkFlow(workflow);
                    }
                } catch (Exception e) {
                    Log.error(getClass(),e.getMessage(),e);
                    errors.append(LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET", LocaleContextHolder.getLocale())).append("<BR>");
                }
                try{
                    // The cancel event follows the same rule: it is sent only when the status is
                    // user-cancelled and no item is left in the queue.
                    if(IWorkflowStatus.STATUS_USER_CANCELLED.equals(status) && (queuedItemList==null || queuedItemList.isEmpty())){
                        try{
                         	if(Log.isDebug(getClass())){
                         		Log.debug(getClass(),"sending WorkflowCancelEvent for transaction Id="+transId);
                         	}
                            SystemManager.sendWorkflowCancelEvent(trans.getTransactionId(),user.getUserName());
                        }catch(Exception e){
        	                
        	            }
                    }
                }catch (Exception e) {
                    Log.error(getClass(),e.getMessage(),e);
                    errors.append(LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET", LocaleContextHolder.getLocale())).append("<BR>");
                }
                try{
                    UserEvent userEvent = new UserEvent();
                    userEvent.setAccountId(account.getAccountId());
                    userEvent.setUserId(user.getId());
                    userEvent.setType("TRANSACTION_UPDATE_HISTORY_");
                    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MODIFIED_TRANS_STAT_FOR_TRANS_ID", LocaleContextHolder.getLocale()));
                    dt.setNextPlaceHolder((user!=null ? user.getUserName() : "UNKNOWN"));
                    dt.setNextPlaceHolder(trans.getTransactionId());
                    userEvent.setDescription(dt.getText());
                    UserEventPersister.logEvent(userEvent);
                }catch(Exception e){}
                request.getSession().setAttribute("TRANS_ID", (transId != null ? transId : ""));
                if (errors.length() > 0) {
                    request.getSession().setAttribute("MSG_PROBLEM", errors);
                }
            }catch (Exception e) {
                Log.debug(getClass(),e.getMessage());
            }finally{
                WebUtil.allowReprocessQueuedWorkflows();
            }
        } else if ((mode != null) && mode.equals("MODIFYFILE")) {
            String file = request.getParameter("file");
            String originalFile = "";
            // The target name is the FILE_NAME that the default branch of this method left in the
            // session, passed through FileUtil.stripExtensions with ".bk". The item and workflow
            // also come from the session.
            String fileName = (String) request.getSession().getAttribute("FILE_NAME");
            fileName = FileUtil.stripExtensions(fileName, ".bk");
            String transId = (String) request.getSession().getAttribute("TRANS_ID");
            WorkflowItem wfItem = (WorkflowItem) request.getSession().getAttribute("WORKFLOW_ITEM_MODEL");
            Workflow wf = (Workflow)request.getSession().getAttribute("WORKFLOW_/"+transId);
            String prefixStr = (String) request.getSession().getAttribute("PREFIX"); 
            // Without a stored PREFIX the edited text is written under prefix 2, the prefix used
            // for all reads and backups in this branch.
            if (prefixStr == null) {
                prefixStr = "2";
            }
            int prefix = Integer.parseInt(prefixStr);
            // The edited text arrives in the "file" parameter. Both "<br>" and "<BR>" are turned
            // back into newlines before it is written.
            if (file != null) {
                file = TextUtil.replace(file, "<br>", "\n");
                file = TextUtil.replace(file, "<BR>", "\n");
            }
            String charsetName = "";
            try{
                // The change is first recorded as a dated "has modified file" comment and status
                // message on the transaction. A failure there only prints a stack trace and does
                // not stop the save.
                Transaction trans = wfItem.getWfSession().getTransaction();
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
                String dtStr = formatter.format(new Date()).toString();
                String comment = dtStr + " " + 
                        user.getUserName() + "->" +LocalizedText.getLocalizedString("_FRG_HAS_MODIFIED_FILE_", LocaleContextHolder.getLocale())+ fileName;
                if ((trans.getComment() != null) && (trans.getComment().length() > 0)) {
                    comment = trans.getComment() + "<br>" + comment;
                }
                trans.setComment(comment);
                trans.appendStatusMessage(comment);
                WorkFlowPersister.getInstance().updateTransaction(trans);
            }catch(Exception e){
                e.printStackTrace();
            }
            // The charset is the item's configured encoding for SendData and GetData items and
            // UTF-8 for any other item. Here it is used only to read the current file.
            if (wfItem instanceof SendData){
                SendData sendItem = (SendData) wfItem;
                charsetName = sendItem.getEncoding();
            }
            else if(wfItem instanceof GetData){
                GetData getItem = (GetData) wfItem;
                charsetName = getItem.getEncoding();
            }else{
                charsetName = "UTF-8";
            }
            try {
                if (fileName.endsWith(".DAT")) {
                    originalFile = SystemManager.getFileEJB().getFile(fileName, 
                            2, 
                            50000, 
                            charsetName);
                } else {
                    originalFile = SystemManager.getFileEJB().getFile(fileName, 
                            2, 
                            50000, 
                            charsetName);
                }
                // Backup before overwrite. The directory listing lets
                // FileUtil.getNextBackUpExtension pick a "bk" extension for this name, and the old
                // text is written under name plus that extension at prefix 2 on all servers. Only
                // then is the new text written under the original name at the stored prefix. If
                // the backup write throws, the new text is not written.
                String pathToFile = FileUtil.getPathFromFileName(fileName);
                String[] dirListing = SystemManager.getFileEJB().getDirectoryListing(pathToFile, 
                        2, 
                        "ALL_FILE_TYPES");
                String ext = FileUtil.getNextBackUpExtension(dirListing, fileName, "bk");
                SystemManager.getFileEJB().writeFileToAllServers(originalFile, 
                        fileName + ext, 
                        2);
                SystemManager.getFileEJB().writeFileToAllServers(file, 
                        fileName, 
                        prefix);
                // The file history row records the backup's bare file name, so history entries
                // point at the saved previous versions. Failures are ignored.
                try{
                    String comment="";
                    BridgegatePersister bp = BridgegatePersister.getInstance();
                    bp.saveFileHistory(user.getId(),wfItem.getWorkflowId(),FileUtil.getFileNameFromPath(fileName)+ext,comment);
                }catch(Exception e){
                         }
            } catch (BridgeGateException be) {
                // For a BridgeGateException, its expanded message is shown ahead of the generic
                // text; any other exception shows only the generic text.
                request.getSession().setAttribute("MSG_PROBLEM",
                        LocalizedText.expandCoreSubString(be.getMessage()) + " <br><br> " +
                        LocalizedText.getLocalizedString("ERR_TRAN_ERR_WHEN_MOD_FILE", LocaleContextHolder.getLocale()));
            } catch (Exception e) {
                request.getSession().setAttribute("MSG_PROBLEM", 
                        LocalizedText.getLocalizedString("ERR_TRAN_ERR_WHEN_MOD_FILE", LocaleContextHolder.getLocale()));
            }
            try{
                // The modification event is logged whether or not the save succeeded; failures are
                // ignored.
                logFileModificationHistoryEvent(request, account, user, fileName, transId, wfItem, wf);
            }catch (Exception e) {
                
            }
            // The stripped name is stored back, so a second save in a row targets the same base
            // file.
            request.getSession().setAttribute("FILE_NAME", fileName);
        } else {
            StringBuffer buf = new StringBuffer();
            String MODE = "text";
            String file = "";
            String serverName = "";
            String fileName = "";
            String prefix = "";
            HashMap fileStatsMap = new HashMap();
            // FILE and TRANS_ID are read from request attributes here, while the workflow and item
            // come from the session entries viewTxn and viewTxnItem left.
            String inFileName = (String) request.getAttribute("FILE");
            String transId = (String) request.getAttribute("TRANS_ID");
            WorkflowItem wfItem = (WorkflowItem) request.getSession().getAttribute("WORKFLOW_ITEM_MODEL");
            Workflow wf = (Workflow)request.getSession().getAttribute("WORKFLOW_/"+transId);
            String charsetName="";
            boolean tooLrg=false;
            // The view is logged before the file is read, so it is recorded even when reading
            // fails. viewTxnFile, by contrast, logs only after a successful read.
            logFileViewHistoryEvent(request, user, account, transId, wfItem, wf);
            try {
                String dtFmt = FileUtil.getArchiveDateString(wf.getWfSession().getArchiveDate());
                String unicodeEncoding = null;
                try{
                    // A UTF-16 encoding found by scanning the archive tree for this file name
                    // overrides the item's configured encoding. If the scan throws, the configured
                    // encoding or UTF-8 is used.
                    unicodeEncoding = getUnicodeEncoding(inFileName);
                }catch(Exception e){
                    Log.debug(getClass(),e.getMessage());
                }                
                if (wfItem instanceof SendData){
                    SendData sendItem = (SendData) wfItem;
                    charsetName = (unicodeEncoding!=null? unicodeEncoding : sendItem.getEncoding());
                }
                else if(wfItem instanceof GetData){
                    GetData getItem = (GetData) wfItem;
                    charsetName = (unicodeEncoding!=null? unicodeEncoding : getItem.getEncoding());
                }else{
                    charsetName = "UTF-8";
                }
                // The whole file is requested (limit -1) from the archive folder built as in
                // dwnldTxnFile, under prefix 2.
                fileStatsMap = SystemManager.getFileEJB().getFileWithStats(archivePath(wfItem.getAccountName().toLowerCase() + "/" + 
                        wfItem.getWorkflowGroupName().toLowerCase() + "/" +
                        dtFmt + "/",
                        inFileName), 2,-1,charsetName);
                // A binary file throws to skip the rest of the branch. The buffer stays empty, so
                // the session FILE becomes empty text, and BINARY_FILE_EXCEPTION_MSG tells the
                // view why.
                if(isBinaryFile(fileStatsMap,inFileName,request)){
                    String binaryExceptionMsg =  LocalizedText.getLocalizedString("BINARY_FILE_EXCEPTION_MSG", LocaleContextHolder.getLocale());
                    request.getSession().setAttribute("BINARY_FILE_EXCEPTION_MSG", binaryExceptionMsg);
                    throw new Exception(LocalizedText.getLocalizedString("BINARY_FILE_TYPE_EXCEPTION_LOG_MSG", LocaleContextHolder.getLocale()));
                }
                if (fileStatsMap != null) {
                    // The stats map supplies the text plus the server, archive-relative file name
                    // and prefix, which MODIFYFILE relies on later.
                    file = (String) fileStatsMap.get("FILE");
                    serverName = (String) fileStatsMap.get("SERVER_NAME");
                    fileName = (String) fileStatsMap.get("FILE_NAME");
                    prefix = (String) fileStatsMap.get("PREFIX");
                }
                boolean isXMLFile;
                // Text that DOM.parse accepts is treated as XML and later reformatted through
                // TextUtil.formatStringAsXML. Any parse error marks it as plain text.
                if(file != null){
                    try(Reader reader = new StringReader(file)) {
                       DOM.parse(reader);
                       isXMLFile = true;
                    } catch(Exception e) {
                       Log.debug(getClass(), MessageFormat.format("File {0} is not XML", file));
                       isXMLFile = false;
                    }
                }else{
                    isXMLFile = false;
                }
                if (file != null) {
                    buf = new StringBuffer(file);
                    int maxPostSize = BridgeGateController.getInstance().getMaxPostSize();
                    // The text length is compared with the controller's maximum post size, and -1
                    // turns the check off. Example: with a limit of 1000, a 1500-character file
                    // puts the too-large message in the buffer and sets tooLrg, so the session
                    // FILE is emptied and the message shown. A 1000-character file is kept,
                    // reformatted if XML.
                    if (maxPostSize>-1 && maxPostSize < (buf.length())) {
                         errors.append(LocalizedText.getLocalizedString("MSG_FILE_TOO_LARGE_TO_EDIT1", LocaleContextHolder.getLocale()));
						 errors.append(" ");
						 errors.append(LocalizedText.getLocalizedString("MSG_FILE_TOO_LARGE_TO_EDIT2", LocaleContextHolder.getLocale()));
						 errors.append("<BR>");
                         buf = new StringBuffer(errors);
                         tooLrg=true;
                    }else{
                        if(isXMLFile)  {
                            file = TextUtil.formatStringAsXML(file);
                            buf = new StringBuffer(file);
                        }
                        tooLrg=false;
                    }
                } 
            } catch (Exception e) {
                Log.warn(getClass(),e.getMessage());
            }
            // This FILE_NAME is replaced a few statements later by the stats map's FILE_NAME,
            // which is the name MODIFYFILE writes to.
            request.getSession().setAttribute("FILE_NAME", (inFileName != null? inFileName : ""));
            if(!tooLrg){
                request.getSession().setAttribute("FILE", (buf.length() > 0 ? buf.toString() : ""));
            }else{
                request.getSession().setAttribute("FILE", "");
                request.getSession().setAttribute("MSG_PROBLEM", errors);
            }
            request.getSession().setAttribute("TRANS_ID", (transId != null? transId : ""));
            request.getSession().setAttribute("MODE", MODE);
            // The prefix is stored as text and read back with Integer.parseInt by the MODIFYFILE
            // branch.
            request.getSession().setAttribute("PREFIX", prefix + "");
            request.getSession().setAttribute("SERVER_NAME", serverName);
            request.getSession().setAttribute("FILE_NAME", fileName);
            viewToReturn = getEditTxnFileView();
        }
        return new ModelAndView(viewToReturn,model);
    }
    
    private void logFileViewHistoryEvent(HttpServletRequest request,User user, Account account, String transId, 
            WorkflowItem wfItem,
            Workflow wf){
        // Records a FILE_VIEW_HISTORY event. Placeholders are filled in order: user name, remote
        // address "/" remote host, workflow name, item name, item workflow id and transaction id,
        // which must match the template's order.
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId((account!=null ? account.getAccountId() : null));
        userEvent.setUserId(user.getId());
        userEvent.setType("FILE_VIEW_HISTORY");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("FILE_VIEW_HISTORY_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder((user!=null ? user.getUserName() : "UNKNOWN"));
        dt.setNextPlaceHolder((request!=null ? request.getRemoteAddr()+"/"+ request.getRemoteHost() : "UNKNOWN/UNKNOWN"));
        dt.setNextPlaceHolder(wf.getName());
        dt.setNextPlaceHolder(wfItem.getName());
        dt.setNextPlaceHolder(wfItem.getWorkflowId());
        dt.setNextPlaceHolder(transId);
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }
    
    /**
     * Upload a transaction file based on request FILE, TRANS_ID
     * attributes.
     *
     * @param request <code>HttpServletRequest</code> request
     * @param response <code>HttpServletResponse</code> response
     * @return <code>ModelAndView</code> a view to view a transaction
     * @throws CommandExecutionException
     *
     */
    public ModelAndView upldTxnFile(HttpServletRequest request, HttpServletResponse response)
        throws  CommandExecutionException{
        StringBuffer errors = new StringBuffer();
        Account account = new Account();
        ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            account= _accounts.get(0);
        } else {
            account = new Account();
        }
        String fileUploadTmpDir ="";
        try{
            // The upload temporary directory is the file service's "tmp" path under prefix 2. Any
            // Throwable while resolving it is swallowed.
            fileUploadTmpDir = SystemManager.getFileEJB().prefixFile("tmp",2);
        }catch(Throwable t){
        }
        File tmpDir = new File(fileUploadTmpDir);
        String uploadFileName="";
        User user = (User) sessionMgr.getUser(request);
        byte[] originalFile = null;
        String fileName;
        String inFileName = (String) request.getAttribute("FILE");
        fileName = (String) request.getAttribute("FILE");
        // The name is passed through FileUtil.stripExtensions with ".bk" as in MODIFYFILE. It is
        // replaced by the stats map's FILE_NAME once the archive copy is looked up.
        fileName = FileUtil.stripExtensions(fileName, ".bk");
        String transId = (String) request.getAttribute("TRANS_ID");
        WorkflowItem wfItem = (WorkflowItem) request.getSession().getAttribute("WORKFLOW_ITEM_MODEL");
        Workflow wf = (Workflow)request.getSession().getAttribute("WORKFLOW_/"+transId);
        String serverName="";
        String prefixStr="";
        String fileContents=null;
        byte[] binFileContents = null;
        boolean isBinary = false;
        // Uploads are written under prefix 2 unless the stats map for the archived copy supplies
        // another prefix.
        int prefix = 2;
        HashMap fileStatsMap = new HashMap();
        String charsetName;
        // The charset is used only to decode a non-binary upload: the item's encoding for SendData
        // and GetData, otherwise UTF-8.
        if (wfItem instanceof SendData){
            SendData sendItem = (SendData) wfItem;
            charsetName = sendItem.getEncoding();
        }
        else if(wfItem instanceof GetData){
            GetData getItem = (GetData) wfItem;
            charsetName = getItem.getEncoding();
        }else{
                charsetName="UTF-8";
        }
        boolean fileCreated= true;
        // If the upload tmp directory does not exist, create it!
        if(!tmpDir.exists()){
            // If the directory cannot be created, the user sees an error and the system
            // administrator is e-mailed. The non-empty error buffer then skips the parsing step.
            fileCreated = tmpDir.mkdirs();
        }
        if(!fileCreated){
            errors.append(LocalizedText.getLocalizedString("ERR_FILE_UPLOAD_DIR_CREATE_ADMIN_NOTIFIED", LocaleContextHolder.getLocale())).append("<BR>");
            BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("FILE_UPLOAD_")+LocalizedText.getLocalizedString("ERR_FILE_UPLOAD_DIR_CREATE"),
                    LocalizedText.getLocalizedString("ERR_FILE_UPLOAD_DIR_NOT_CREATED"));
        }
        // Create a progress listener
        UploadListener listener = new UploadListener(request, 0);
        if(errors.length()==0) 
        {
            // Create a factory for disk-based file items
            if (ServletFileUpload.isMultipartContent(request)) {
                DiskFileItemFactory factory = new MonitoredDiskFileItemFactory(listener);
                factory.setRepository(tmpDir);
                // Create a new file upload handler
                ServletFileUpload upload = new ServletFileUpload(factory);
                try{ 
                    // Parse the request
                    List items = upload.parseRequest(request);
                    // Process the first uploaded file item
                    Iterator iter = items.iterator();
                    // Only the first non-form field is read; the break after it ignores further
                    // file fields.
                    while (iter.hasNext()) {
                        FileItem item = (FileItem) iter.next();
                        if (!item.isFormField()) {
                          try{
                              InputStream is = item.getInputStream();
                              DataInputStream dis = new DataInputStream(is);
                              try {
                                  // The buffer is sized to the item, then filled in chunks of 512
                                  // bytes for items of 512 bytes or more, and one byte per call
                                  // for smaller ones. The chunk shrinks to what remains. Example:
                                  // 1200 bytes are read as 512, 512 and 176 bytes. A 300-byte item
                                  // takes 300 single-byte reads. A zero-length item never enters
                                  // the loop and decodes to empty text.
                                  long length = item.getSize();
                                  final int MIN_SZ = 1;
                                  final int MAX_SZ = 512;
                                  byte[] buf = new byte[(int) length];
                                  int offset = 0;
                                  int read = length >= MAX_SZ ? MAX_SZ : MIN_SZ;
                                  int n = 0;
                                  while (offset < buf.length && (n = dis.read(buf, offset, read)) >= 0) {
                                      offset = offset + n;
                                      if (read > (buf.length - offset)) {
                                          read = (buf.length) - offset;
                                      }
                                  }
                                  // Any format FormatIdentification recognises in the item's bytes
                                  // counts as binary: those bytes are kept raw and later written
                                  // as-is. Otherwise they are decoded with the item's charset.
                                  if(isBinaryFile(item.get())){
                                      binFileContents = buf;
                                      isBinary = true;
                                  }
                                  else{
                                      fileContents = new String(buf,charsetName);
                                  }
                              }
                              catch (Exception e) {
                                  Log.error(getClass(),e.getMessage(),e);
                                  // A read failure leaves fileContents null. Unless binary content
                                  // was already set, this leads to the "upload missing" message.
                                  fileContents=null;
                              }
                              finally {
                                is.close();
                                dis.close();
                              }
                          }catch(Exception e){
                                Log.error(getClass(),e.getMessage(),e); 
                                errors.append(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_MISSING", LocaleContextHolder.getLocale())).append("<BR>");
                          }
                          break;
                        }
                    }
                } catch (FileUploadException e) {
                    Log.error(getClass(),e.getMessage(),e);
                    errors.append(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_UPLOAD_", LocaleContextHolder.getLocale())).append("<BR>");
                } catch (Exception e) {
                    Log.error(getClass(),e.getMessage(),e);
                    errors.append(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_UPLOAD_", LocaleContextHolder.getLocale())).append("<BR>");
                }
            }
        }
        if(errors.length()==0 && fileContents==null && binFileContents==null){
            errors.append(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_MISSING", LocaleContextHolder.getLocale())).append("<BR>");
        }
        // The archive date comes from the workflow cached under TRANS_ID. The stats lookup below
        // uses only metadata: server, archive-relative FILE_NAME and PREFIX, not the text.
        String dtFmt = FileUtil.getArchiveDateString(wf.getWfSession().getArchiveDate());
        try {
            fileStatsMap = SystemManager.getFileEJB().getFileWithStats(archivePath(wfItem.getAccountName().toLowerCase() + "/" + 
                wfItem.getWorkflowGroupName().toLowerCase() + "/" +
                dtFmt + "/",
                inFileName), 2,-1,charsetName);
            if (fileStatsMap != null) {
                serverName = (String) fileStatsMap.get("SERVER_NAME");
                fileName = (String) fileStatsMap.get("FILE_NAME");
                prefixStr = (String) fileStatsMap.get("PREFIX");
                if (prefixStr == null) {
                    prefixStr = "2";
                }
                prefix = Integer.parseInt(prefixStr);
            }            
        } catch (Exception e) {
            Log.error(getClass(),e.getMessage(),e);
            errors.append(LocalizedText.getLocalizedString("EXCEPTION_FILE_UPLOAD_MISSING", LocaleContextHolder.getLocale())).append("<BR>");
        }
        // On any error the temporary upload file is deleted. A message is added only when the
        // delete fails and a target file name is known.
        if(errors.length()>0){
            File file = new File(fileUploadTmpDir +"/"+ uploadFileName);
            boolean deleted = file.delete();
            if (!deleted && fileName!=null && fileName.length()>0) {
                    // File was not deleted
                errors.append(LocalizedText.getLocalizedString("_FRG_THE_FILE_UPLOAD_NOT_DELETED_", LocaleContextHolder.getLocale())).append("<BR>");
            }
        }
        listener.process();
        // The save runs only with no errors. It records a comment naming the uploaded and the
        // replaced file, reads the current file as bytes, and writes it as the next "bk" backup at
        // prefix 2. Then it writes the upload under the original name at the stored prefix, as
        // text or raw bytes according to the binary decision.
        if (errors.length() == 0) {
        try{
            Transaction trans = wfItem.getWfSession().getTransaction();
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
            String dtStr = formatter.format(new Date()).toString();
            String comment = dtStr + " " + 
                    user.getUserName() + "->" +LocalizedText.getLocalizedString("_FRG_HAS_UPLOADED_FILE_")+ uploadFileName +
                    LocalizedText.getLocalizedString("_FRG_HAS_UPLOADED_FILE_REPLACING_") + fileName;
            if ((trans.getComment() != null) && (trans.getComment().length() > 0)) {
                comment = trans.getComment() + "<br>" + comment;
            }
            trans.setComment(comment);
            trans.appendStatusMessage(comment);
            WorkFlowPersister.getInstance().updateTransaction(trans);
        }catch (Exception e) {
            Log.error(getClass(),e.getMessage(),e);
        }            
        try {
            originalFile = SystemManager.getFileEJB().getFileAsBinary(fileName, 2);                
            String pathToFile = FileUtil.getPathFromFileName(fileName);
            String[]  dirListing = SystemManager.getFileEJB().getDirectoryListing(pathToFile, 
                    2, 
                    "ALL_FILE_TYPES");
            String ext = FileUtil.getNextBackUpExtension(dirListing, 
                    fileName, 
                    "bk");
            SystemManager.getFileEJB().writeFileToAllServers(originalFile, 
                    fileName + ext, 
                    2);
            if(!isBinary){
                SystemManager.getFileEJB().writeFileToAllServers(fileContents, 
                    fileName, 
                    prefix);
            }else{
                SystemManager.getFileEJB().writeFileToAllServers(binFileContents, 
                        fileName, 
                        prefix);
            }
            try{
                String comment="";
                BridgegatePersister bp = BridgegatePersister.getInstance();
                bp.saveFileHistory(user.getId(),wfItem.getWorkflowId(),FileUtil.getFileNameFromPath(fileName)+ext,comment);
            }catch(Exception e){
                     }
        } catch (BridgeGateException e) {            
            Log.error(getClass(),e.getMessage(),e);
            errors.append(LocalizedText.getLocalizedString("ERR_TRAN_ERR_WHEN_MOD_FILE", LocaleContextHolder.getLocale())).append("<BR>");
        } catch (Exception e) {
            Log.error(getClass(),e.getMessage(),e);
            errors.append(LocalizedText.getLocalizedString("ERR_TRAN_ERR_WHEN_MOD_FILE", LocaleContextHolder.getLocale())).append("<BR>");
        }
        }
        try{
            // The modification event is logged whether or not the save succeeded; failures are
            // ignored.
            logFileModificationHistoryEvent(request, account, user, fileName, transId, wfItem, wf);
        }catch (Exception e) {
            
        }
        request.getSession().setAttribute("FILE_NAME", (inFileName != null ? inFileName : ""));
        request.getSession().setAttribute("TRANS_ID", (transId != null ? transId : ""));
        if (errors.length() > 0) {
            request.getSession().setAttribute("MSG_PROBLEM", errors);
        }
        // viewTxnItem refreshes the session item, file history and tree for the page the redirect
        // opens. Its own returned view is not used.
        this.viewTxnItem(request, response);
        listener.finish();
        request.getSession().removeAttribute("uploadInfo");
        // The redirect query carries the item's workflow id and the transaction id, encrypted with
        // QueryCrypt. The RedirectView is built with contextRelative false, so the path starts at
        // "/bridgegate/" as written.
        String paramStr = "WORKFLOW_ITEM_ID" + "=" + wfItem.getWorkflowId() + "&" + 
                "TRANS_ID" + "=" + transId;
        paramStr = QueryCrypt.getInstance().encrypt(request, paramStr);
        return new ModelAndView(new RedirectView("/"
                              + "bridgegate"
                              + "/" + this.getViewTxnItemView()+"?" +
                paramStr, false));
    }
    
    private void logFileModificationHistoryEvent(HttpServletRequest request, Account account, User user, String fileName, String transId, WorkflowItem wfItem,
            Workflow wf){
        fileName =fileName.substring(fileName.lastIndexOf("/")+1,fileName.length());
        UserEvent userEvent = new UserEvent();
        // Both callers pass an Account built earlier in their handler, never null. The event type
        // is FILE_MODIFICATION_HISTORY_, and placeholders follow the same order as the view event.
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("FILE_MODIFICATION_HISTORY_");
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("FILE_MODIFICATION_HISTORY_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder((user!=null ? user.getUserName() : "UNKNOWN"));
        dt.setNextPlaceHolder((request!=null ? request.getRemoteAddr()+"/"+ request.getRemoteHost() : "UNKNOWN/UNKNOWN"));
        dt.setNextPlaceHolder(wf.getName());
        dt.setNextPlaceHolder(wfItem.getName());
        dt.setNextPlaceHolder(wfItem.getWorkflowId());
        dt.setNextPlaceHolder(transId);
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }
    
    /**
     * View a transaction file based on request FILE, TRANS_ID attributes.
     *
     * @param request <code>HttpServletRequest</code> request
     * @param response <code>HttpServletResponse</code> response
     * @return <code>ModelAndView</code> a view to view a transaction
     * @throws CommandExecutionException
     *
     */
    public ModelAndView viewTxnFile(HttpServletRequest request, HttpServletResponse response)
            throws CommandExecutionException{
        Map model = new HashMap();
        StringBuffer errors = new StringBuffer();
        String MODE = "text";
        String file = "";
        String message="";
        String inFileName = (String) request.getAttribute("FILE");
        String transId = (String) request.getAttribute("TRANS_ID");
        // Files of 500000 characters or more are marked moreToView: they get the too-large message
        // and are not streamed as XML. The same number is the read limit passed in
        // getFileFromHistory.
        int maxFileLength = 500000;
        boolean moreToView = false;
        WorkflowItem wfItem = (WorkflowItem) request.getSession().getAttribute("WORKFLOW_ITEM_MODEL");
        Workflow wf = (Workflow)request.getSession().getAttribute("WORKFLOW_/"+transId);
        User user = (User) sessionMgr.getUser(request);   
        Account account = new Account();   
        ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            account= _accounts.get(0);
        } else {
            account = new Account();
        }
        try {
        	String unicodeEncoding = null;
        	try{
        		// Retrieval returns the detected UTF-16 encoding, or null, together with the text,
        		// or null.
        		Tuple2<String,String> fileAndUnicode = getFileFromHistory(request,response);
        		unicodeEncoding = fileAndUnicode.getFirst();
        		file = fileAndUnicode.getSecond();
        		// The view is logged only after a successful call.
        		logFileViewHistoryEvent(request, user, account, transId, wfItem, wf);//log only when the file was retrieved.
        	}catch(Exception e){
        		Log.debug(getClass(),e.getMessage());
        	}
        	
        	String charsetName;
            if (wfItem instanceof SendData){
                SendData sendItem = (SendData) wfItem;
                charsetName = (unicodeEncoding!=null? unicodeEncoding : sendItem.getEncoding());
            }
            else if(wfItem instanceof GetData){
                GetData getItem = (GetData) wfItem;
                charsetName = (unicodeEncoding!=null? unicodeEncoding :getItem.getEncoding());
            }else{
                charsetName = "UTF-8";
            }
            // The text "null" is treated like a missing file, matching the "null" this handler
            // stores in the session when no file is available.
            if (file != null  && !"null".equalsIgnoreCase(file)) {
                if (file.length() >= maxFileLength) {
                        moreToView = true;
                        message="<span class='error'>"+
                                LocalizedText.getLocalizedString("MSG_FILE_TOO_LARGE", LocaleContextHolder.getLocale())+
                                "</span>";
                }
                
            	WFSession wSessForDataType = null;
				String wfItemId = null;
				String dataType = null;
				
				// The data type is looked up first as the item's DATA_TYPE variable in the
				// workflow session, then as FILE_TYPE. If neither is set, the Translate whose
				// inbound id is this item is found, and its own session is checked for the same
				// two variables with the same item id. The workflow is set on the session first so
				// getWorkflow returns it for the translate lookup.
				Workflow wfForDataType = (Workflow) request.getSession().getAttribute("WORKFLOW_/" + transId);
				
				if (wfItem != null) {
					wfItemId = wfItem.getId();

					if (wfForDataType != null && wfForDataType.getWfSession() != null) {
						wSessForDataType = wfForDataType.getWfSession();
						wSessForDataType.setWorkflow(wfForDataType);
						dataType = (String) wSessForDataType.getWfItemVar(wfItemId, "DATA_TYPE");
						
						if (dataType == null || dataType.length() == 0) {
							dataType = (String) wSessForDataType.getWfItemVar(wfItemId, "FILE_TYPE");
						}

						if (dataType == null || dataType.length() == 0) {
							if (wSessForDataType.getWorkflow() != null) {
								wfForDataType = wSessForDataType.getWorkflow();
					
								Translate translate = wfForDataType.getTranslateByInboundId(wfForDataType, wfItemId);

								if (translate != null && translate.getWfSession() != null) {
									wSessForDataType = translate.getWfSession();
	
									dataType = (String) wSessForDataType.getWfItemVar(wfItemId, "DATA_TYPE");
									if (dataType == null || dataType.length() == 0) {
										dataType = (String) wSessForDataType.getWfItemVar(wfItemId, "FILE_TYPE");
									}
								}
							}
						}
					}
				}
				
				if (dataType != null && dataType.length() != 0) {
					if (dataType.length() > 0) {
						// Content starting with an HTML tag is written straight to the response as
						// text/html in the detected charset. MODE becomes HTML so the text
						// conversion below is skipped. Write errors are swallowed.
						if (file.startsWith("<HTML") || file.startsWith("<html")) {
                            MODE = "HTML";
	                        try {
	                            response.setContentType("text/html");
	                            response.setCharacterEncoding(charsetName);
	                            response.getWriter().print(file);
	                            response.getWriter().close();
	                        } catch (Exception e) {
	                        }
						} else if ("XML".equals(dataType) || (inFileName != null && (inFileName.endsWith("WS-IN.DAT") || inFileName.endsWith("WS-OUT.DAT")))) {
				    		boolean okXml = false;
							try {
								if (DOM.parseXML(file) != null && file.startsWith("<")) {
									okXml = true;
							    } else {
							    	MODE = "INVALIDXML";
							    }
							} catch (Exception e) {
								MODE = "INVALIDXML";
							}
							
							if (okXml) {
		                        if (!moreToView) {
		                            MODE = "XML";
		                            try {
		                                response.setContentType("text/xml");
		                                response.setCharacterEncoding(charsetName);
		                                response.getWriter().print(file);
		                                response.getWriter().close();
		                            } catch (Exception e) {
		                            }
		                        }
		                        else if (moreToView) {
		                            file="";
		                            MODE = "text";
		                        }
							}
                        } 
					}
				} else {
					// With no data type, the text is tried as XML. If parsing fails it is retried
					// from the first "<": "HDR01<a/>" becomes "<a/>", which parses and is
					// streamed. Large documents are pretty-printed into the text instead of
					// streamed. Text with no "<" makes substring throw, which is swallowed,
					// leaving text mode.
					Document doc = null;
					try {
						doc = XMLUtils.parse(file);
                        if (doc!=null && !moreToView) {
                            MODE = "XML";
                            response.setContentType("text/xml");
                            response.setCharacterEncoding(charsetName);
                            response.getWriter().print(file);
                            response.getWriter().close();
                        }
                        else if (doc!=null && moreToView) {
                            file = XMLUtils.print(doc);
                        }
					} catch (Exception e) {
                        //TRY TO DETERMINE IF THE FILE IS XML WITH A PREFIX -- this should get rid of any fields before the xml 
                        try {
                            String tmpFile = file.substring(file.indexOf("<"));
                            doc = XMLUtils.parse(tmpFile);
                            if (doc != null && !moreToView) {
                                MODE = "XML";
                                file = tmpFile;
                                response.setContentType("text/xml");
                                response.setCharacterEncoding(charsetName);
                                response.getWriter().print(file);
                                response.getWriter().close();
                            }
                            else if (doc!=null && moreToView) {
                                file = XMLUtils.print(doc);
                            }
                        } catch (Exception ex2) {
                    	
                        }
                    }
				}
				
				// MDN files have their angle brackets escaped so they display as text.
				if (inFileName!=null && (inFileName.toUpperCase().endsWith(".MDN-IN.DAT") || inFileName.toUpperCase().endsWith(".MDN-OUT.DAT"))) {
					file = TextUtil.replaceString(file,"<","&lt;");
					file = TextUtil.replaceString(file,">","&gt;");
				}

				if(!"XML".equals(MODE) && !"HTML".equals(MODE) && !"INVALIDXML".equals(MODE)) {
                    // "\r\n" is replaced first so a Windows line end gives one "<br>", not two.
                    // Lone "\n" and "\r" follow. Example: "a\r\nb\rc" becomes "a<br>b<br>c".
                    if(file.indexOf("\r\n")!=-1)
                        file=TextUtil.replaceString(file,"\r\n","<br>");
                    if(file.indexOf("\n")!=-1)
                        file=TextUtil.replaceString(file,"\n","<br>");
                    if(file.indexOf("\r")!=-1)
                        file=TextUtil.replaceString(file,"\r","<br>");
                    // A file isDisplayable refuses is dropped with a message, and the session then
                    // holds the text "null".
                    if(!isDisplayable(wfItem,inFileName)){
                        errors.append(LocalizedText.getLocalizedString("CANNOT_DISPLAY_FILE", LocaleContextHolder.getLocale())).append("<BR>");
                        file=null;
                    }
                    if (model.get("DATA_TYPE") != null) {
                        dataType = (String)model.get("DATA_TYPE");
                        if ("EXCEL".equals(dataType)) {
                            file=null;
                            errors.append(LocalizedText.getLocalizedString("CANNOT_DISPLAY_EXCEL_SPREADSHEETS", LocaleContextHolder.getLocale())).append("<BR>");
                        }
                    }
				} 
				else if ("INVALIDXML".equals(MODE) && file!=null && file.length()>0) {
					// Adjacent tags get a break marker, then breaks become newlines. "&" is
					// escaped before "<", ">" and quotes so the entities added afterwards are not
					// escaped twice. Newlines finally become "<br>", so the markup shows as text
					// line by line.
					file = file.replaceAll(">[#x20\t\n\r]*<","><br><");
					file=TextUtil.replaceString(file, "<br>", "\n");
		            file=TextUtil.replaceString(file, "<BR>", "\n");
		            file=TextUtil.replaceString(file, "&", "&amp;");
		            file=TextUtil.replaceString(file, "<", "&lt;");
		            file=TextUtil.replaceString(file, ">", "&gt;");
		            file=TextUtil.replaceString(file, "\"", "&quot;");
		            file=TextUtil.replaceString(file, "\n", "<br>");
				}
            }
            else {
                file = "null";
                errors.append(LocalizedText.getLocalizedString("MSG_TRAN_DAT_ARCH_NAVAIL", LocaleContextHolder.getLocale())).append("<BR>");
            }
        }catch(Exception e){
        	Log.debug(getClass(),e.getMessage());
        }
        request.getSession().setAttribute("FILE_NAME", (inFileName != null ? inFileName : ""));
        // The view reads its inputs from the session. Errors are appended to the size message
        // after "<BR>".
        request.getSession().setAttribute("FILE", (file != null ? file : "null"));
        request.getSession().setAttribute("TRANS_ID", (transId != null ? transId : ""));
        request.getSession().setAttribute("MESSAGE", message);
        request.getSession().setAttribute("MODE", MODE);
        if (errors.length() > 0) {
            request.getSession().setAttribute("MESSAGE", message + "<BR>" + errors.toString());
        }
        return new ModelAndView(getViewTxnFileView(), model);
    }

    /**
     * Reads the archived file named by the FILE attribute for the workflow and item cached in the
     * session. It stores ZIP_FILE_PATH from the stats, and returns the UTF-16 encoding found, or
     * null, together with the text, or null.
     */
    private Tuple2<String, String> getFileFromHistory(HttpServletRequest request,HttpServletResponse response) {
        String retFile=null;            
        String inFileName = (String) request.getAttribute("FILE");
        String transId = (String) request.getAttribute("TRANS_ID");
        String charsetName = "";
        int maxFileLength = 500000;
        WorkflowItem wfItem = null;
        Workflow wf = null;
        
        String unicodeEncoding = null;
        try{
        	wfItem = (WorkflowItem) request.getSession().getAttribute("WORKFLOW_ITEM_MODEL");
        	wf = (Workflow)request.getSession().getAttribute("WORKFLOW_/"+transId);
        	String dtFmt = FileUtil.getArchiveDateString(wf.getWfSession().getArchiveDate());
        	String filePath = archivePath(wfItem.getAccountName().toLowerCase() + "/" + wfItem.getWorkflowGroupName().toLowerCase() + "/" +dtFmt + "/", inFileName);
        	try{
        		// The encoding is probed on the local copy at prefix 2. Any failure leaves it
        		// null, so the item's configured encoding, or UTF-8, is used.
        		unicodeEncoding = getUnicodeEncoding(new File(FileUtil.prefixFile(filePath, 2)));
        	}catch(Exception e){
        		Log.debug(getClass(),e.getMessage());
        	}
        	
        	if (wfItem instanceof SendData){
        		SendData sendItem = (SendData) wfItem;
        		charsetName = (unicodeEncoding!=null? unicodeEncoding : sendItem.getEncoding());
        	}
        	else if(wfItem instanceof GetData){
        		GetData getItem = (GetData) wfItem;
        		charsetName = (unicodeEncoding!=null? unicodeEncoding :getItem.getEncoding());
        	}else{
        		charsetName = "UTF-8";
        	}
        	
        	// History reads are limited to 500000, the same threshold viewTxnFile uses for its
        	// too-large message.
        	Map<String,String> fileStatsMap = SystemManager.getFileEJB().getFileWithStatsFromHistory(filePath, 2,maxFileLength,charsetName);
        	if (fileStatsMap != null) {
        		retFile = fileStatsMap.get("FILE");
        		request.getSession().setAttribute("ZIP_FILE_PATH", fileStatsMap.get("ZIP_FILE_PATH"));
        	}

        	boolean isBinaryFile = isBinaryFile(fileStatsMap,inFileName,request);
        	Log.debug(getClass(),"isBinary(fileStatsMap,inFileName)["+isBinaryFile+"]");
        	// A binary file sets a session message and throws. The catch below only logs it, so
        	// the tuple is still returned with whatever text was read, and the timeout check is
        	// skipped.
        	if(isBinaryFile){
        		String binaryExceptionMsg =  LocalizedText.getLocalizedString("BINARY_FILE_EXCEPTION_MSG", LocaleContextHolder.getLocale());
        		request.getSession().setAttribute("BINARY_FILE_EXCEPTION_MSG", binaryExceptionMsg);
        		throw new Exception(LocalizedText.getLocalizedString("BINARY_FILE_TYPE_EXCEPTION_LOG_MSG", LocaleContextHolder.getLocale()));
        	}
        	// When no text came back and the service reported a non-empty TIMEOUT_EXCEPTION, a
        	// timeout message is left in the session for the view.
        	if (retFile == null && fileStatsMap!=null && fileStatsMap.get("TIMEOUT_EXCEPTION")!=null && !fileStatsMap.get("TIMEOUT_EXCEPTION").isEmpty()) {
        		String timeoutExceptionMsg = LocalizedText.getLocalizedString("TIMEOUT_EXCEPTION_MSG", LocaleContextHolder.getLocale());
        		request.getSession().setAttribute("TIMEOUT_EXCEPTION_MSG", timeoutExceptionMsg);
        	}
        }catch(Exception e){
        	Log.warn(getClass(), e.getMessage());
        }
        
    	return new Tuple2<>(unicodeEncoding,retFile);
	}

	/**
     * Reprocess/Resend a transaction file based on request MODE (TRANS_ID,
     * FILE) attributes.
     *
     * @param request <code>HttpServletRequest</code> request
     * @param response <code>HttpServletResponse</code> response
     * @return <code>ModelAndView</code> a view to view a transaction
     * @throws CommandExecutionException
     *
     */
    public ModelAndView reprocTxn(HttpServletRequest request, HttpServletResponse response)
            throws CommandExecutionException{
        StringBuffer errors = new StringBuffer();
        User user = (User) sessionMgr.getUser(request);   
        Account account = new Account();   
        // TRANS_ID is used only for the redirect query; viewTxn reads it from the request
        // attribute itself.
        String transId = (String)  request.getAttribute("TRANS_ID");
        ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            account= _accounts.get(0);
        } else {
            account = new Account();
        }
        String inFileNameEncoded = (String) request .getAttribute("FILE");
        String inFileName = "";
        Transaction trans = null;
        IBridgeGateWorkFlow bridgegateWorkFlow = null;
        WorkflowItem wfItem = (WorkflowItem) request.getSession().getAttribute("WORKFLOW_ITEM_MODEL");
        WFSession sess=null;
        String mode = (String) request.getAttribute("MODE");
        try {
        	// The file name is decoded and the transaction taken from the item cached by
        	// viewTxnItem. A failure anywhere in this block sets the resend error and leaves the
        	// later steps to run with what was obtained.
        	inFileName = URLDecoder.decode(inFileNameEncoded, "UTF-8");
            trans = wfItem.getWfSession().getTransaction();
            bridgegateWorkFlow = SystemManager.getBridgeGateWorkFlow();
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
            String dtStr = formatter.format(new Date()).toString();
            String comment="";
            // MODE "RESEND" records a resend comment. Any other mode, including none, records a
            // reprocessing comment and reprocesses below.
            if (mode != null && mode.equals("RESEND")) {
                comment = dtStr+" "+user.getUserName() + "->" +
                LocalizedText.getLocalizedString("_FRG_HAS_INITIATED_RESEND_", LocaleContextHolder.getLocale()) + 
                inFileName;
            } else {
                comment = dtStr+" "+
                        user.getUserName() + "->" +
                        LocalizedText.getLocalizedString("_FRG_HAS_INITIATED_REPROCESSING_OF_", LocaleContextHolder.getLocale()) + 
                        inFileName;        
            }
            trans.appendStatusMessage(comment);
        } catch (Exception e) {
            e.printStackTrace();                        
            request.getSession().setAttribute("MSG_PROBLEM",
                LocalizedText.getLocalizedString("ERR_FILE_RESEND_", LocaleContextHolder.getLocale()));
        }
        try {
            WorkFlowPersister.getInstance().updateTransaction(trans);
        } catch (Exception e) {
            e.printStackTrace();
            request.getSession().setAttribute("MSG_PROBLEM",
                LocalizedText.getLocalizedString("EXCEPTION_TRANS_INFO_UPDT", LocaleContextHolder.getLocale()));
        }
        if(bridgegateWorkFlow != null){
            try {
                // The workflow service is called with "RESEND" or "REPROCESS"; its returned
                // session is kept in sess.
                if (mode != null && mode.equals("RESEND")) {
                    sess = bridgegateWorkFlow.reprocessFile(wfItem,inFileName,"RESEND");
                } else {
                    sess = bridgegateWorkFlow.reprocessFile(wfItem,inFileName,"REPROCESS");
                }
            } catch (Exception e) {
                e.printStackTrace();
                request.getSession().setAttribute("MSG_PROBLEM",
                    LocalizedText.getLocalizedString("ERR_FILE_RESEND_", LocaleContextHolder.getLocale()));
            }finally{
                // The returned session's misc map is scanned for keys containing "ACTION-FAIL-".
                // When several match, the value of the last one the loop reaches becomes
                // MSG_PROBLEM.
                if(sess!=null && sess.getMiscHashMap()!=null){
                    String failMessage=null;
                    for (String key : sess.getMiscHashMap().keySet()){
                        if(key.contains("ACTION-FAIL-")){
                            failMessage = sess.getMiscHashMap().get(key);
                        }
                    }
                    if(failMessage!=null){
                        request.getSession().setAttribute("MSG_PROBLEM",failMessage);
                    }
                }
            }
        }
        // No session means no result is available, whether reprocessFile threw or the workflow
        // service was missing. The generic resend error is then shown.
        if(sess!=null) {
            request.getSession().setAttribute("WF_SESSION", sess);
        } else {
            request.getSession().setAttribute("MSG_PROBLEM",
                    LocalizedText.getLocalizedString("ERR_FILE_RESEND_", LocaleContextHolder.getLocale()));
        }
        try{
            UserEvent userEvent = new UserEvent();
            userEvent.setAccountId(account.getAccountId());
            userEvent.setUserId(user.getId());
            userEvent.setType("TRANSACTION_UPDATE_HISTORY_");
            // The event text differs by mode. Placeholders follow the order user name, file name,
            // transaction id.
            if (mode != null && mode.equals("RESEND")) {
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("RESENT_LOGGED", LocaleContextHolder.getLocale()));
                dt.setNextPlaceHolder((user!=null ? user.getUserName() : "UNKNOWN"));
                dt.setNextPlaceHolder(inFileName);
                dt.setNextPlaceHolder(trans.getTransactionId());
                userEvent.setDescription(dt.getText());
                UserEventPersister.logEvent(userEvent);
            }else{
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("REPROCESSED_LOGGED", LocaleContextHolder.getLocale()));
                dt.setNextPlaceHolder((user!=null ? user.getUserName() : "UNKNOWN"));
                dt.setNextPlaceHolder(inFileName);
                dt.setNextPlaceHolder(trans.getTransactionId());
                userEvent.setDescription(dt.getText());
                UserEventPersister.logEvent(userEvent);
            }
            UserEventPersister.logEvent(userEvent);
        }catch(Exception e){}
        request.getSession().setAttribute("FILE_NAME", (inFileName != null ? inFileName : ""));
        request.getSession().setAttribute("ACTION", "reprocess");
        if (errors.length() > 0) {
            request.getSession().setAttribute("MSG_PROBLEM", errors);
        }
        // viewTxn reloads the workflow and tree into the session, and its view is discarded.
        // Because it also removes WORKFLOW_ITEM_MODEL, the redirected item page selects the item
        // again from the ids in the query.
        this.viewTxn(request, response);
        String paramStr = "WORKFLOW_ITEM_ID" + "=" + wfItem.getWorkflowId() + "&" + 
               "TRANS_ID" + "=" + transId;
        paramStr = QueryCrypt.getInstance().encrypt(request, paramStr);
        return new ModelAndView(new RedirectView("/"
                      + "bridgegate"
                      + "/" + this.getViewTxnItemView()+"?" +paramStr, false));

    }


    /**
     * View a transaction item based on request TRANS_ID,
     * WORKFLOW_ITEM_ID attributes.
     *
     * @param request <code>HttpServletRequest</code> request
     * @param response <code>HttpServletResponse</code> response
     * @return <code>ModelAndView</code> a view to view a transaction item
     * @throws CommandExecutionException
     *
     */
    public ModelAndView viewTxnItem(HttpServletRequest request, HttpServletResponse response)
            throws CommandExecutionException{
        Map model = new HashMap();
        // The workflow starts as an empty Workflow so the model gets a non-null value when the id
        // is invalid.
        Workflow wf = new Workflow();
        WorkflowItem wfItem = null;
        String loggingLevel=null;
        ArrayList<HashMap<String,String>> files =  new ArrayList<HashMap<String,String>>();
        String txnId = (String) request.getAttribute("TRANS_ID");
        User _user = (User) sessionMgr.getUser(request);
        String accountName = "";        
        Account _account = new Account();
        ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            accountName = _accounts.get(0).getAccountName();
            _account = _accounts.get(0);
        } else {
            accountName= "ALL";
            _account = new Account();
        }
        request.setAttribute("ACCOUNT_NAME", accountName);
        model.put("ACCOUNT_NAME", accountName);
        try {
            if (txnId != null && txnId.length() > 0 
                    && TextUtil.isNumeric(txnId)) {
                // The workflow viewTxn cached for this id is used. It is reloaded only when the
                // selected item is still processing or queued.
                wf = (Workflow) request.getSession().getAttribute("WORKFLOW_/"+txnId);
	    		request.getSession().removeAttribute("WORKFLOW_TREE/"+txnId);
                if (wf != null) {
                    if ((wf.getWfSession() != null) 
                            && (wf.getWfSession().getTransaction() != null)) {
                        request.getSession().setAttribute("transaction", wf.getWfSession().getTransaction());
                    }
                    String wfItemId = (String) request.getAttribute("WORKFLOW_ITEM_ID");
                    String _id = (String) request.getAttribute("ID");
                    // The item is matched by workflow id when WORKFLOW_ITEM_ID is given and not
                    // the text "null", or when no ID attribute exists. Otherwise it is matched by
                    // ID. Example: WORKFLOW_ITEM_ID "null" with ID "7" searches for the item whose
                    // getId is "7".
                    if((wfItemId!=null && !"null".equalsIgnoreCase(wfItemId)) || _id==null){
                    	wfItem = (WorkflowItem) getWfItemByWorkFlowId(wfItemId, wf.getItemList());
                    }else{
                    	wfItem = (WorkflowItem) getWfItemById(_id, wf.getItemList());
                    }
                   
                   // Only a processing or queued item triggers a reload, from ActiveThreads first
                   // and the service second. The refreshed workflow replaces the cached one, its
                   // tree is dropped, and the item is looked up again in the new item list so the
                   // page shows current state.
                   if(wfItem!=null && (IWorkflowStatus.STATUS_PROCESSING.equalsIgnoreCase(wfItem.getStatus())
                    		|| IWorkflowStatus.STATUS_QUEUED.equalsIgnoreCase(wfItem.getStatus()) )){

                        try{
                        /*
                         * refresh the wf only when the wfItem is in "PROCESSING" or "QUEUED" state.
                         */
                            Workflow refreshedWf = ActiveThreads.getInstance().getWorkflow(txnId);
                            if(refreshedWf==null){
                                refreshedWf = txnService.getWorkFlowByTxnId(txnId,LocaleContextHolder.getLocale());
                            }
                            if(refreshedWf!=null){
                                request.getSession().setAttribute("WORKFLOW_/"+txnId, refreshedWf);
                                request.getSession().removeAttribute("WORKFLOW_TREE/"+txnId);
                                if((wfItemId!=null && !"null".equalsIgnoreCase(wfItemId)) || _id==null){
                                	wfItem = (WorkflowItem) getWfItemByWorkFlowId(wfItemId, refreshedWf.getItemList());
                                }else{
                                	wfItem = (WorkflowItem) getWfItemById(_id, refreshedWf.getItemList());
                                } 
                                wf=refreshedWf;
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        } 
                    }else if(wfItem!=null && IWorkflowStatus.STATUS_NOT_EXECUTED.equalsIgnoreCase(wfItem.getStatus())){
                    	request.getSession().setAttribute("MSG_WARN",
                    			LocalizedText.getLocalizedString("ERR_WFITEM_NOT_YET_EXECUTED", LocaleContextHolder.getLocale()));
                    }
                    try {
                    	/******************************************************************************************/
                    	/*** START: This section of code is used to get DataType for Get Data/Send Data items ***/
                    	/******************************************************************************************/
                    	if (wfItem instanceof GetData) {
                    		GetData getData = (GetData)wfItem;
                    		Translate translate = wf.getTranslateByInboundId(wf, getData.getId());
                    		
        					String dataType = null;
                    		if (translate != null) {
        						Map hm = translate.getWorkflowItemMap();
            					dataType = (String)hm.get("DATA_TYPE");
                    		}
            				
    						if (dataType != null) {
        						request.getSession().setAttribute("DATA_TYPE", dataType);
        					}
                    	}
                    	else if (wfItem instanceof SendData) {
                    		SendData sendData = (SendData)wfItem;
                    		StatusContainer sc = sendData.getStatusContainer();
                    		Map hm = sc.getWfItemVariables();
        					String dataType = (String)hm.get("DATA_TYPE");

                            if (dataType != null) {
            					request.getSession().setAttribute("DATA_TYPE", dataType);
            				}
                    	}
                    	else {
                    		Log.debug(getClass(), "Neither");
                    	}
                    	/********************************************************************************************/
                    	/*** END: This section of code is used to get DataType for Get Data/Send Data items *****/
                    	/********************************************************************************************/
                        try{
                            // File history is looked up by the WORKFLOW_ITEM_ID attribute. A
                            // service error leaves the list empty and sets MSG_PROBLEM.
                            files = txnService.getFileHistoryByWorkFlowId(wfItemId, LocaleContextHolder.getLocale());
                        }catch(CommandExecutionException cee){
							cee.printStackTrace();
                            request.getSession().setAttribute("MSG_PROBLEM", 
                                    LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET", LocaleContextHolder.getLocale()));
                        } 
                        request.getSession().setAttribute("WORKFLOW_ITEM_MODEL", wfItem);
                        request.getSession().setAttribute("WORKFLOW_FILE_HISTORY", files);
                    } catch (Exception e) {
                    	e.printStackTrace();
                        // On any other failure the workflow is replaced by an empty Workflow,
                        // which the end of this method caches under that workflow's transaction
                        // id.
                        wf = new Workflow();
                        request.getSession().setAttribute("MSG_PROBLEM", 
                                LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET", LocaleContextHolder.getLocale()));
                    }

                    // The tree was removed from the session earlier in this call, so it is rebuilt
                    // here every time.
                    String tree = (String) request.getSession().getAttribute("WORKFLOW_TREE/"+txnId);
                    if (tree == null) {
                        WfTreeBuilder treeBuilder = new WfTreeBuilder(wf,request);
                        tree = treeBuilder.populateWorkflowTree();
                        request.getSession().setAttribute("WORKFLOW_TREE/"+txnId, tree);
                    }
                } else {
                	// A numeric id with no cached workflow gets the logging-level-dependent
                	// message, like in viewTxn. An invalid id gets the plain one.
                	if(request.getSession().getAttribute("LOGGING_LEVEL")!=null){
                		loggingLevel = (String)request.getSession().getAttribute("LOGGING_LEVEL");
                	}
                	if(loggingLevel!=null && !loggingLevel.isEmpty() && !"0".equals(loggingLevel) && !"1".equals(loggingLevel)){
                		request.getSession().setAttribute("MSG_PROBLEM",LocalizedText.getLocalizedString("ERR_TRANS_ID_NOT_VALID_LOGGING_LEVEL", LocaleContextHolder.getLocale()));
                	}else{
                    request.getSession().setAttribute("MSG_PROBLEM",LocalizedText.getLocalizedString("ERR_TRANS_ID_NOT_VALID", LocaleContextHolder.getLocale()));
                }
                }
            } else {
                request.getSession().setAttribute("MSG_PROBLEM",LocalizedText.getLocalizedString("ERR_TRANS_ID_NOT_VALID", LocaleContextHolder.getLocale()));
            }
        } catch (Exception e) {
        	e.printStackTrace();
            request.getSession().setAttribute("MSG_PROBLEM", 
                    LocalizedText.getLocalizedString("ERR_PROC_REQ", LocaleContextHolder.getLocale()));
        }
        model.put("WORKFLOW_", wf);
        request.getSession().setAttribute("ACCOUNT_MODEL", _account);
        request.getSession().setAttribute("ACTIVE_USER_MODEL", _user);
        if(wf!=null){
	        // TRANS_ID and the workflow cache are keyed by the workflow's own transaction id, not
	        // the request attribute.
	        request.getSession().setAttribute("TRANS_ID", wf.getTransactionId());
	        request.getSession().setAttribute("WORKFLOW_/"+wf.getTransactionId(), wf);
        }
        // The logging level is stored back only when it was read from the session above.
        if(loggingLevel!=null){
        	request.getSession().setAttribute("LOGGING_LEVEL", loggingLevel);
        }
        if(wfItem!=null){
            request.getSession().setAttribute("WORKFLOW_ITEM_MODEL", wfItem);
        }
        // showPopUp is always "yes" in the item view model.
        model.put("showPopUp","yes");
        return new ModelAndView(getViewTxnItemView(),model);
    }


    /**
     * View the transaction summary based on request monthToView,
     * wfgSelect attributes.
     *
     * @param request <code>HttpServletRequest</code> request
     * @param response <code>HttpServletResponse</code> response
     * @return <code>ModelAndView</code> a view to view a transaction summary
     * @throws CommandExecutionException
     *
     */
    public ModelAndView viewTxnSumry(HttpServletRequest request, HttpServletResponse response)
            throws CommandExecutionException{
        Map model = new HashMap();
        String accountName = "";
        ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
        // The names array is filled only when the session sees more than one account. With a
        // single account the page uses that account's name and the array is not put in the model.
        String[] accnts = new String[_accounts.size()];
        if (_accounts.size() == 1) {
            accountName = _accounts.get(0).getAccountName();
        } else {
            accountName= "ALL";
            for (int i = 0; i < _accounts.size(); i++) {
                Account accnt = _accounts.get(i);
                accnts[i] = accnt.getAccountName();
            }
            model.put("ACCNTS_LIST", accnts);
        }
        request.setAttribute("ACCOUNT_NAME", accountName);
        model.put("ACCOUNT_NAME", accountName);
        // monthToView is taken from the parameter, then the request attribute. When MODE is SUBMIT
        // and the session holds one, the session value wins and is removed so it applies once.
        String monthToView = request.getParameter("monthToView");
        if ((monthToView == null) && (request.getAttribute("monthToView") != null)) {
            monthToView = (String) request.getAttribute("monthToView");
        }        
        if ((request.getSession().getAttribute("monthToView") != null) && 
            "SUBMIT".equals((String) request.getAttribute("MODE"))) {
            monthToView = (String) request.getSession().getAttribute("monthToView");
            request.getSession().removeAttribute("monthToView");
        }
        String wfGroup = request.getParameter("wfgSelect");
        Calendar c = Calendar.getInstance();
        Calendar cStart = Calendar.getInstance();
        Calendar cEnd = Calendar.getInstance();

        if (wfGroup == null) {
            wfGroup = (String) request.getSession().getAttribute("WORKFLOW_GROUP");
        }
        if (wfGroup == null) {
            wfGroup = "ALL";
        } 

        // A group given as "account/group" keeps only the group part: "acct/grp" becomes "grp".
        // "ALL" and plain names are unchanged.
        String[] theSplit = wfGroup.split("/");
        if (theSplit != null && theSplit.length > 1) {
            wfGroup = theSplit[1];
        }
        Map wfGroupsForAccount = wfMgrController.getWfItems(request, accountName, wfGroup, false);
        model.put("WORKFLOW_GROUPS", wfGroupsForAccount);
        int endOfMonth = 0;
        int startOfMonth = 0;
        // Any month value other than null or "CURRENT" selects the previous month. Calendar.add
        // clamps the day when stepping back, so a 31st moved into a 30-day month becomes the 30th.
        // The range then runs from that month's first to its last day.
        if ((monthToView != null) && !monthToView.equals("CURRENT")) {           
            request.getSession().removeAttribute("TRANSACTION_STATS_MAP");            
            request.getSession().removeAttribute("WORKFLOW_GROUP");
            c.add(Calendar.MONTH, -1);
            cStart.add(Calendar.MONTH, -1);
            cEnd.add(Calendar.MONTH, -1);
            startOfMonth = c.getActualMinimum(Calendar.DATE);
            endOfMonth = c.getActualMaximum(Calendar.DATE);
            cStart.set(Calendar.DATE, startOfMonth);
            cEnd.set(Calendar.DATE, endOfMonth);
            cStart.getTime();
            cEnd.getTime();
            model.put("monthToDisplay","PREVIOUS");
        } else {
            // The current month runs from its first day to now. Both branches clear the cached
            // stats and group in the session.
            request.getSession().removeAttribute("TRANSACTION_STATS_MAP");            
            request.getSession().removeAttribute("WORKFLOW_GROUP");
            startOfMonth = c.getActualMinimum(Calendar.DATE);
            cStart.set(Calendar.DATE, startOfMonth);
            cStart.getTime();
            cEnd.getTime();
            model.put("monthToDisplay","CURRENT");
        }
        HashMap wfGroupStatsMap = (HashMap)request.getSession().
            getAttribute("TRANSACTION_STATS_MAP");
        TransactionStats stats = null;
        if (stats == null) {
            stats = new TransactionStats();
        }
        // TRANSACTION_STATS is an empty list from this handler; viewTxnSumryList is the handler
        // here that queries the statistics.
        List txnStatsList = new ArrayList();
        model.put("TRANSACTION_STATS", txnStatsList);
        model.put("WORKFLOW_GROUP", wfGroup);
        // The link view is chosen only when the isTxnSumryLink parameter is present, so
        // viewTxnSumryLink gets the link view only if the request carries it.
        if (request.getParameter("isTxnSumryLink") != null) {
            return new ModelAndView(getTxnSumryLinkView(),model);
        } else {
            return new ModelAndView(getViewTxnSumryView(),model);
        }
    }
    
     /**
     * View the transaction summary list based on request monthToDisplay,
     * wfgSelect attributes.
     *
     * @param request <code>HttpServletRequest</code> request
     * @param response <code>HttpServletResponse</code> response
     * @return <code>ModelAndView</code> a view to view a transaction summary list
     * @throws CommandExecutionException
     *
     */
    public ModelAndView viewTxnSumryList(HttpServletRequest request, HttpServletResponse response)
            throws CommandExecutionException{
        Map model = new HashMap();
        String accountName = "";
        ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
        String[] accnts = new String[_accounts.size()];
        if (_accounts.size() == 1) {
            accountName = _accounts.get(0).getAccountName();
        } else {
            accountName= "ALL";
            for (int i = 0; i < _accounts.size(); i++) {
                Account accnt = _accounts.get(i);
                accnts[i] = accnt.getAccountName();
            }
            model.put("ACCNTS_LIST", accnts);
        }
        request.setAttribute("ACCOUNT_NAME", accountName);
        model.put("ACCOUNT_NAME", accountName);
        // monthToDisplay is taken from the parameter, then the request attribute. The same month
        // rules as viewTxnSumry apply.
        String monthToDisplay = request.getParameter("monthToDisplay");
        if ((monthToDisplay == null) && (request.getAttribute("monthToDisplay") != null)) {
            monthToDisplay = (String) request.getAttribute("monthToDisplay");
        }
        String wfGroup = request.getParameter("wfgSelect");
        Calendar c = Calendar.getInstance();
        Calendar cStart = Calendar.getInstance();
        Calendar cEnd = Calendar.getInstance();

        if (wfGroup == null) {
            wfGroup = (String) request.getSession().getAttribute("WORKFLOW_GROUP");
        }
        if (wfGroup == null) {
            wfGroup = "ALL";
        } 

        String[] theSplit = wfGroup.split("/");
        if (theSplit != null && theSplit.length > 1) {
            wfGroup = theSplit[1];
        }
        Map wfGroupsForAccount = wfMgrController.getWfItems(request, accountName, wfGroup, false);
        model.put("WORKFLOW_GROUPS", wfGroupsForAccount);
        int startOfMonth = 0;
        int endOfMonth = 0;
        Date startDate ;
        Date endDate;
        if ((monthToDisplay != null) && !monthToDisplay.equals("CURRENT")) {           
            request.getSession().removeAttribute("TRANSACTION_STATS_MAP");            
            request.getSession().removeAttribute("WORKFLOW_GROUP");
            c.add(Calendar.MONTH, -1);
            cStart.add(Calendar.MONTH, -1);
            cEnd.add(Calendar.MONTH, -1);
            startOfMonth = c.getActualMinimum(Calendar.DATE);
            endOfMonth = c.getActualMaximum(Calendar.DATE);
            cStart.set(Calendar.DATE, startOfMonth);
            cEnd.set(Calendar.DATE, endOfMonth);
            startDate = cStart.getTime();
            endDate = cEnd.getTime();
            // The chosen month is stored as monthToView, which viewTxnSumry reads back on a SUBMIT
            // request.
            request.getSession().setAttribute("monthToView", monthToDisplay);
        } else {
            request.getSession().removeAttribute("TRANSACTION_STATS_MAP");            
            request.getSession().removeAttribute("WORKFLOW_GROUP");
            startOfMonth = c.getActualMinimum(Calendar.DATE);
            cStart.set(Calendar.DATE, startOfMonth);
            startDate = cStart.getTime();
            endDate = cEnd.getTime();
            request.getSession().setAttribute("monthToView", monthToDisplay);
        }
        // Both branches above remove TRANSACTION_STATS_MAP, so on this path no cached map is found
        // and the statistics are queried afresh.
        HashMap wfGroupStatsMap = (HashMap)request.getSession().
            getAttribute("TRANSACTION_STATS_MAP");
        if (wfGroupStatsMap == null) {
            try {
                wfGroupStatsMap = new HashMap();
                // The query gets the single account name, or "ALL" plus the array of names. With
                // one account that array was left unfilled.
                TransactionStats stats = txnService.getTransactionsStatsBy(accountName, accnts, wfGroup, startDate, endDate, LocaleContextHolder.getLocale());
                wfGroupStatsMap.put(wfGroup, stats);
                request.getSession().setAttribute("TRANSACTION_STATS_MAP", wfGroupStatsMap);
            } catch (Exception e) {
                // On failure the session gets an empty map, but the local map lacks the group. The
                // next step therefore queries once more and falls back to empty stats if that also
                // fails.
                request.getSession().setAttribute("TRANSACTION_STATS_MAP", new HashMap());
            }
        }
        
        TransactionStats stats = null;
        // An empty group name yields empty stats without a query.
        if (wfGroup != null && wfGroup.length() > 0) {
            if (wfGroupStatsMap != null && !wfGroupStatsMap.containsKey(wfGroup)) {
                try {
                    stats = txnService.getTransactionsStatsBy(accountName, accnts, wfGroup, startDate, endDate, LocaleContextHolder.getLocale());
                } catch (Exception e) {
                    stats = new TransactionStats();
                }
                wfGroupStatsMap.put(wfGroup, stats);
            }
            stats = (TransactionStats) wfGroupStatsMap.get(wfGroup);
            request.getSession().setAttribute("TRANSACTION_STATS_MAP", wfGroupStatsMap);
            request.getSession().setAttribute("WORKFLOW_GROUP", wfGroup);
        } else {
            stats = new TransactionStats();
        }
        
        if (stats == null) {
            stats = new TransactionStats();
        }
        List txnStatsList = new ArrayList();
        // The list holds the same stats object 11 times; the view receives it both in the model
        // and in the session.
        for (int i = 0; i < 11 ; i++) {
            txnStatsList.add(stats);
        }
        model.put("TRANSACTION_STATS", txnStatsList);
        model.put("WORKFLOW_GROUP", wfGroup);
        request.getSession().setAttribute("TRANSACTION_STATS", txnStatsList);
        // Both branches return the summary list view, so the isTxnSumryLink parameter does not
        // change the view here.
        if (request.getParameter("isTxnSumryLink") != null) {
            return new ModelAndView(getTxnSumryListView(),model);
        } else {
            return new ModelAndView(getTxnSumryListView(),model);
        }
    }
    
    
    public void afterPropertiesSet() throws Exception {        
    }

    /**
     * Depth-first search by workflow id. Each item is compared directly; an ItemList is searched
     * through its items, then its else item itself, then the else item's list. The loop stops at
     * the first match, and a null id returns null. Example: for [A, L], where L's else list holds
     * B, a search for B checks A, then L's items, then L's else item, and finds B in the else
     * list.
     */
    public IWorkflowItem getWfItemByWorkFlowId(String wfItemId,ArrayList wfItems){
        IWorkflowItem retItem =null;
        if(wfItemId!=null){
            Iterator itr = wfItems.iterator();
            while(itr.hasNext()){
                IWorkflowItem item = (IWorkflowItem) itr.next();
                if(item.getWorkflowId()!=null && item.getWorkflowId().equals(wfItemId)){
                    retItem = item;
                }else{
                    if(item instanceof ItemList){
                        ItemList itemList = (ItemList) item;
                        retItem = getWfItemByWorkFlowId(wfItemId,itemList.getItemList());
                        if(retItem==null){
                        	ElseItemList elseItemList = itemList.getElseItem();
                        	if(elseItemList!=null){
                        		if(elseItemList.getWorkflowId().equals(wfItemId)){
                        			retItem = elseItemList;
                        		}else{
                        			retItem = getWfItemByWorkFlowId(wfItemId,itemList.getElseItemList());
                        		}
                        	}
                        }
                    }
                }
                if(retItem!=null){
                    break;
                }
            }
        }
        return retItem;
    }
    
    /**
     * Same search as getWfItemByWorkFlowId, but comparing getId.
     */
    public IWorkflowItem getWfItemById(String _id,ArrayList wfItems){
        IWorkflowItem retItem =null;
        if(_id!=null){
            Iterator itr = wfItems.iterator();
            while(itr.hasNext()){
                IWorkflowItem item = (IWorkflowItem) itr.next();
                if(item.getId()!=null && item.getId().equals(_id)){
                    retItem = item;
                }else{
                    if(item instanceof ItemList){
                        ItemList itemList = (ItemList) item;
                        retItem = getWfItemById(_id,itemList.getItemList());
                        if(retItem==null){
                        	ElseItemList elseItemList = itemList.getElseItem();
                        	if(elseItemList!=null){
                        		if(elseItemList.getId().equals(_id)){
                        			retItem = elseItemList;
                        		}else{
                        			retItem = getWfItemById(_id,itemList.getElseItemList());
                        		}
                        	}
                        }
                    }
                }
                if(retItem!=null){
                    break;
                }
            }
        }        
        return retItem;
    }
    
    /**
     * Decides whether an archived file may be shown as text, based on the item type, the file name
     * and the item's adapter attributes. Any item that is not SendData, GetData or ErrorHandler is
     * never displayable.
     */
    private boolean isDisplayable(WorkflowItem wfItem,String inFileName){
        boolean returnVal=false;
        String zipAttr=null;
        String encryptAttr=null;
        String origFileName=null;
        if (wfItem instanceof SendData){
            TransactionComInfo outBoundComInfo = wfItem.getTransComInfoByType(TransactionComInfo.OUT);
            Map<String,String> attribMap = outBoundComInfo.getAdapterAttributes();
            if(attribMap!=null){
                // The else-if chain records only the first attribute present in this order: ZIP, a
                // non-NONE ENCRYPTION_TYPE, CONNECTIONSTRING, FILENAME. A zipped item therefore
                // never gets origFileName.
                if(attribMap.get("ZIP")!=null){
                    zipAttr = attribMap.get("ZIP");    
                }else if(attribMap.get("ENCRYPTION_TYPE")!=null && !"NONE".equals(attribMap.get("ENCRYPTION_TYPE"))){
                    encryptAttr = attribMap.get("ENCRYPTION_TYPE");    
                }else if(attribMap.get("CONNECTIONSTRING")!=null){
                	 origFileName = attribMap.get("CONNECTIONSTRING");
                	 origFileName = origFileName.trim();
                	 
                }else if (attribMap.get("FILENAME") != null){
                	origFileName = attribMap.get("FILENAME");
                	origFileName = origFileName.trim();
                }
            }
            // For a send item the file shows when the name is longer than 15 characters, no ZIP is
            // set, and the name contains INBOUND.DAT or TRANSLATED.DAT or no encryption is set.
            // MDN files always show. A configured file name not ending in ".ZIP" also qualifies.
            // Example: with ZIP set, "X.INBOUND.DAT" fails all three tests.
            if(inFileName!=null && inFileName.length()>15 && (inFileName.toUpperCase().contains("INBOUND.DAT")
                    || inFileName.toUpperCase().contains("TRANSLATED.DAT") || encryptAttr==null) && zipAttr==null){
                returnVal=true;
            }else if(inFileName!=null && (inFileName.toUpperCase().endsWith(".MDN-IN.DAT") || inFileName.toUpperCase().endsWith(".MDN-OUT.DAT"))) {
                returnVal=true;
            }else if (origFileName != null && origFileName.length() > 4
					&& !origFileName.toUpperCase().substring(origFileName.length() - 4).equalsIgnoreCase(".ZIP")) {
				returnVal = true;
            }
        }else if(wfItem instanceof GetData){
            TransactionComInfo inBoundComInfo = wfItem.getTransComInfoByType(TransactionComInfo.IN);
            Map<String,String> attribMap = inBoundComInfo.getAdapterAttributes();
            if(attribMap!=null){
                if(attribMap.get("ZIP")!=null){
                    zipAttr = attribMap.get("ZIP");    
                }else if(attribMap.get("ENCRYPTION_TYPE")!=null && !"NONE".equals(attribMap.get("ENCRYPTION_TYPE"))){
                    encryptAttr = attribMap.get("ENCRYPTION_TYPE");    
                }else if(attribMap.get("CONNECTIONSTRING")!=null){
                	 origFileName = attribMap.get("CONNECTIONSTRING");
                	 origFileName = origFileName.trim();
                	 
                }else if (attribMap.get("FILENAME") != null){
                	origFileName = attribMap.get("FILENAME");
                	origFileName = origFileName.trim();
                }
            }
            // For a get item the name must be longer than 12 characters and contain ".INBOUND.",
            // with no ZIP and either a DEC.DAT name or no encryption. The MDN and configured-name
            // rules are the same as for send items.
            if(inFileName!=null  && inFileName.length()>12 && inFileName.toUpperCase().contains(".INBOUND.") 
                    && (inFileName.toUpperCase().contains("DEC.DAT") || encryptAttr==null) && zipAttr==null ){
                returnVal=true;
            }else if(inFileName!=null && (inFileName.toUpperCase().endsWith(".MDN-IN.DAT") || inFileName.toUpperCase().endsWith(".MDN-OUT.DAT"))) {
                returnVal=true;
            }else if (origFileName != null && origFileName.length() > 4
					&& !origFileName.toUpperCase().substring(origFileName.length() - 4).equalsIgnoreCase(".ZIP")) {
				returnVal = true;
            }
        }else if (wfItem instanceof ErrorHandler) {
            TransactionComInfo outBoundComInfo = wfItem.getTransComInfoByType(TransactionComInfo.OUT);
            Map<String,String> attribMap = outBoundComInfo.getAdapterAttributes();
            if(attribMap!=null){
                if(attribMap.get("ZIP")!=null){
                    zipAttr = attribMap.get("ZIP");    
                }else if(attribMap.get("ENCRYPTION_TYPE")!=null && !"NONE".equals(attribMap.get("ENCRYPTION_TYPE"))){
                    encryptAttr = attribMap.get("ENCRYPTION_TYPE");    
                }else if(attribMap.get("CONNECTIONSTRING")!=null){
               	 	origFileName = attribMap.get("CONNECTIONSTRING");
               	 	origFileName = origFileName.trim();
                	 
                }else if (attribMap.get("FILENAME") != null){
               	    origFileName = attribMap.get("FILENAME");
               		origFileName = origFileName.trim();
                }
            }
            
			// Error handler files need a name longer than 12 characters, no ZIP, and a DEC.DAT
			// name or no encryption. The configured-name rule also applies, but there is no MDN
			// rule for this type.
			if (inFileName != null && inFileName.length() > 12
					&& (inFileName.toUpperCase().contains("DEC.DAT") || encryptAttr == null) && zipAttr == null ) {
				returnVal = true;
			}else if (origFileName != null && origFileName.length() > 4
					&& !origFileName.toUpperCase().substring(origFileName.length() - 4).equalsIgnoreCase(".ZIP")) {
				returnVal = true;
			}
		}
        return returnVal;
    }
    
    
    public ModelAndView listTxnQueuedView(
            HttpServletRequest request,
            HttpServletResponse response) throws CommandExecutionException {
        // MODE defaults to INIT. Only FROMAJAX does any work; other modes render the configured
        // view with just MODE in the model.
        String mode = "INIT";
        if(request.getAttribute("MODE")!=null)
            mode = (String)request.getAttribute("MODE");
        Map model = new HashMap();
        if ("FROMAJAX".equals(mode)) {
            // Without an OPTION attribute the request lists the queues by data source and
            // destination.
            String queOption = "DATASRC_DEST";
            if(request.getAttribute("OPTION")!=null)
                queOption = (String)request.getAttribute("OPTION");
            ArrayList<Account> _sessAccs = (ArrayList) sessionMgr.getAccountRefs(request);
            if(StringUtils.equalsIgnoreCase(queOption,"DATASRC_DEST")){
                // The queue list result is cached in the session as QUEUE_MAP for the outbound and
                // bulk-removal options that follow.
                model.putAll(scheduleService.queManagerList(_sessAccs, LocaleContextHolder.getLocale()));
                request.getSession().setAttribute("QUEUE_MAP", model.get("QUEUE_MAP"));
            }else if(StringUtils.equalsIgnoreCase(queOption,"OUTBNDQUE")){
                // The outbound queue for one account/group/workflow key is built from the cached
                // QUEUE_MAP, which is then removed from the session.
                HashMap queueMap = (HashMap) request.getSession().getAttribute("QUEUE_MAP");
                String queueMapKey = (String)request.getAttribute("ACCOUNT_WFGROUP_WF_KEY");
                model.putAll(scheduleService.getOutboundQueueByWf(queueMapKey,queueMap, LocaleContextHolder.getLocale()));
                request.getSession().removeAttribute("QUEUE_MAP");
            }else if(StringUtils.equalsIgnoreCase(queOption,"QUEITEMREMVD")){
                // A single queued item is removed by transaction id and item workflow id, and the
                // cached map is dropped.
                User user = (User) sessionMgr.getUser(request);
                String transId = (String) request.getAttribute("TRANS_ID");
                String wfItemId = (String) request.getAttribute("WORKFLOW_ITEM_ID");
                model.putAll(scheduleService.removeQueuedItem(user, transId, wfItemId, LocaleContextHolder.getLocale()));
                request.getSession().removeAttribute("QUEUE_MAP");
            }else if(StringUtils.equalsIgnoreCase(queOption,"QUEDITEMSRMVD")){
                HashMap queueMap = (HashMap) request.getSession().getAttribute("QUEUE_MAP");
                User user = (User) sessionMgr.getUser(request);
                List<String> queuedTxns = new ArrayList<String>();
                Enumeration enumeration = request.getParameterNames();
                while(enumeration.hasMoreElements()){
                    String key = (String) enumeration.nextElement();
                    String value = request.getParameter(key);
                    // Every parameter whose name starts with "txnqueued" contributes its value as
                    // one key to remove. The keys keep the order the parameter enumeration
                    // returns.
                    if(key.startsWith("txnqueued")){
                        queuedTxns.add(value);
                    }
                }
                if(queuedTxns!=null && !queuedTxns.isEmpty()){
                	WorkerGroup removeFromQueue = null;
                	try {
                		// Reprocessing of queued workflows is paused for the whole removal and
                		// re-enabled in the finally below, even if a step throws.
                		WebUtil.stopReprocessingQueuedWorkflows();
                		// the first item is removed on this thread after the worker group has handled the rest
                		String firstKey = queuedTxns.remove(0);

                		if(queuedTxns!=null && !queuedTxns.isEmpty()){
                			BridgeGateController bgc = BridgeGateController.getInstance();
                			// The number of worker threads comes from the controller's
                			// maxRemoveFromQueueThreads.
                			removeFromQueue = new WorkerGroup(bgc.maxRemoveFromQueueThreads, "Remove From Queue");

                			// Start the worker threads and begin the queue run
                			removeFromQueue.start();

                			for (String key : queuedTxns) {
                				if (key != null && !key.isEmpty()) {
                					String[] txnqueued = new String[1];
                					txnqueued[0]=key;
                					// Each worker gets one key, the cached queue map and the same
                					// model map this request returns.
                					removeFromQueue.addWork(new RemoveFromQueueWorker(user, txnqueued, queueMap, LocaleContextHolder.getLocale(), model));
                				}
                			}

                			removeFromQueue.finishedAddingWork();
                			// No more work is added after this point, and the request blocks until
                			// every worker is done, before the held-back key is processed.
                			removeFromQueue.waitUntilFinished();
                		}

                		if(firstKey!=null && !firstKey.isEmpty()){
                			String txnqueued[] = new String[1] ;
                			txnqueued[0]=firstKey;
                			model.putAll(scheduleService.removeQueuedItems(user, txnqueued, queueMap, LocaleContextHolder.getLocale()));
                		}
					} catch (Exception ex) {
						// Errors are only debug-logged; the queue list is still rebuilt and
						// returned below.
						Log.debug(getClass(), ()->" Error removing Queued Items: " + ex.getMessage(), ex);
					} finally {
						if (removeFromQueue != null) {
							// The worker group is closed and reprocessing re-enabled on every exit
							// path.
							removeFromQueue.close();
						}
						WebUtil.allowReprocessQueuedWorkflows();
                	}

				}
                // After a bulk removal the queue list is rebuilt and cached again, and the option
                // switches back to DATASRC_DEST so the page shows the refreshed list.
                request.getSession().removeAttribute("QUEUE_MAP");
                model.putAll(scheduleService.queManagerList(_sessAccs, LocaleContextHolder.getLocale()));
                request.getSession().setAttribute("QUEUE_MAP", model.get("QUEUE_MAP"));
                queOption = "DATASRC_DEST";
            }
            model.put("queOption", queOption);
            model.put("accounts", _sessAccs);
        }
        model.put("MODE",mode);
        request.setAttribute("MODE",mode);
        String view = this.getListTxnQueuedView();
        // AJAX requests render the fixed fragment view "ops/txn/txnqueuedlist" instead of the
        // configured one. The model is exposed to the view under the single name "model".
        if("FROMAJAX".equals(mode)){
            view = "ops/txn/txnqueuedlist";
        }
        return new ModelAndView(view, "model", model);
     }

    /**
     * View Summary for transaction Link.
     * @param request <code>HttpServletRequest</code> request
     * @param response <code>HttpServletResponse</code> response
     * @return <code>ModelAndView</code> a view to view a transaction summary
     * @throws CommandExecutionException
     */
    public ModelAndView viewTxnSumryLink(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        // Delegates to viewTxnSumry, which picks the link view only when the isTxnSumryLink
        // parameter is present.
        return viewTxnSumry(request, response);
    }

    /**
     * @return the txnSumryLinkView
     */
    public String getTxnSumryLinkView() {
        return txnSumryLinkView;
    }

    /**
     * @param txnSumryLinkView the txnSumryLinkView to set
     */
    public void setTxnSumryLinkView(String txnSumryLinkView) {
        this.txnSumryLinkView = txnSumryLinkView;
    }

    

    /**
     * Checks whether the archived file is a binary file.
     */
    private boolean isBinaryFile(Map<String,String> fileStatsMap,String inFileName,HttpServletRequest request) throws Exception{
        // The previous binary message is cleared first, so it is shown only for the file checked
        // now.
        request.getSession().setAttribute("BINARY_FILE_EXCEPTION_MSG", null);
        String filePathUpToTmp = SystemManager.getFileEJB().prefixFile("tmp",2);
        String fileName = null;
        String filePathUpToArchive = "";
        if(fileStatsMap!=null){
        	fileName=fileStatsMap.get("FILE_NAME");
        }
        // The archive root is the tmp prefix cut after its last "/". Example: with tmp at
        // "/d/bg/tmp" the root is "/d/bg/". A stats FILE_NAME of "a/x.DAT" gives "/d/bg/a/x.DAT";
        // without stats the path is "/d/bg/tmp/" plus the requested name.
        filePathUpToArchive =  filePathUpToTmp.substring(0,filePathUpToTmp.lastIndexOf("/")+1);
        String filePathUpToTmpFile ="";
        if(fileName!=null){
            filePathUpToTmpFile =  filePathUpToArchive +fileName;
        }else{
            filePathUpToTmpFile =  filePathUpToTmp+"/"+inFileName;
        }
        File file =  new File(filePathUpToTmpFile);
        // FormatIdentification decides; no recognised format counts as text.
        FormatDescription fd = FormatIdentification.identify(file);
        if(fd!=null){
            return fd.isBinary();
        }
        return false;
    }
    
    private String archivePath(String folder, String name) throws IOException {
        // The check compares normalized paths, but the string returned is the plain folder plus
        // name. Example: folder "acct/grp/d/" and name "sub/a.DAT" resolve inside and return
        // "acct/grp/d/sub/a.DAT". "../b.DAT" resolves to "acct/grp/b.DAT", outside the folder, and
        // throws. An absolute name such as "/x" is rejected outright.
        Path base = Paths.get(folder).normalize();
        Path target = base.resolve(name).normalize();
        if (Paths.get(name).isAbsolute() || !target.startsWith(base)) {
            throw new IOException("File name is outside the archive folder: " + name);
        }
        return folder + name;
    }

    private boolean isBinaryFile(byte[] file){
        // Any format FormatIdentification recognises counts as binary here; an unrecognised array
        // is treated as text.
        FormatDescription fd = FormatIdentification.identify(file);
        if(fd!=null){
            return true;
        }
        return false;
    }    
   
    
    private String getUnicodeEncoding(String inFileName) throws Exception {
    	// The field is reset, then the whole archive tree under the tmp prefix's parent is walked
    	// for a file with exactly this name, and the last match is probed. With no match the empty
    	// path cannot be read, and callers catch the exception and fall back to the configured
    	// encoding.
    	filePath="";
    	String filePathUpToTmp = SystemManager.getFileEJB().prefixFile("tmp",2);
        String filePathUpToArchive = filePathUpToTmp.substring(0,filePathUpToTmp.lastIndexOf("/")+1);
        File dir = new File(filePathUpToArchive);
        traverseFiles(dir.listFiles(), inFileName);
        return getUnicodeEncoding(new File(filePath));
	}
    
    private String getUnicodeEncoding(File file) throws IOException{
    	XmlReader xr = null;
    	try{
    		xr = new XmlReader(file);
			String fileEncoding = xr.getEncoding();
			// All three UTF-16 variants collapse to "UTF-16". Any other encoding returns null,
			// meaning the item's configured encoding applies. The reader is closed in every case.
			if(fileEncoding.equals("UTF-16") || fileEncoding.equals("UTF-16BE") || fileEncoding.equals("UTF-16LE")){
				return "UTF-16";
			}else{
				return null;
			}
		}finally{
			if(xr!=null){
				xr.close();
			}
		}
    }
    
    private void traverseFiles(File[] files, String inFileName) {
    	// Recursive walk; each file whose name equals inFileName overwrites the field, so the last
    	// match in traversal order wins.
    	for (File file : files) {
    		if (file.isDirectory()) {
    			traverseFiles(file.listFiles(), inFileName);
    		} else if (file.isFile() && file.getName().equals(inFileName)) {
    			filePath = file.getAbsolutePath();
    		}
    	}
    }

    public ModelAndView txnsList(HttpServletRequest request, HttpServletResponse response)
    throws CommandExecutionException {
        // Start time for the elapsed-time debug line at the end, in milliseconds from the
        // nanosecond difference.
        long tm = System.nanoTime();
        TxnSearchParams command;
        // Search parameters persist in the session between requests. A fresh set starts with
        // initDateRange.
        if (request.getSession().getAttribute("TRANSACTION_SEARCH_PARAMS") != null) {
            command = (TxnSearchParams) request.getSession().getAttribute("TRANSACTION_SEARCH_PARAMS");
        } else {
            command = new TxnSearchParams();
            command.initDateRange();
        }

        Map model = new HashMap();
        String accountName = "";
        ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);

        String[] accnts = new String[_accounts.size()];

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

        request.setAttribute("ACCOUNT_NAME", accountName);
        model.put("ACCOUNT_NAME", accountName);

        String mode = (String) request.getAttribute("MODE");

        command.setAccountName(accountName);

        // CLEARFILTER removes the session copy and resets the date range on the object in hand.
        // That object is stored back at the end, so the other filters on it remain.
        if ("CLEARFILTER".equals(mode)) {
            request.getSession().removeAttribute("TRANSACTION_SEARCH_PARAMS");
            command.initDateRange();
        }

        String statusChgType = request.getParameter("statusChgType");
        String changeStat = request.getParameter("changeStat");
        String changeStatus = request.getParameter("changeStatus");

        // A status change is applied before searching, for all workflows or for the selected ones.
        if ((changeStat != null) && "changestat".equals(changeStat)) {
            command.setChangeStatus(changeStatus);
            command.setStatusChgType(statusChgType);
            TxnFormMgrController tfmc = new TxnFormMgrController();

            if ("ALL_WFS".equals(statusChgType)) {
                tfmc.changeTxnStatus(model, request, command, "ALL_WFS", LocaleContextHolder.getLocale());
            } else if ("SELECTED_WFS".equals(statusChgType)) {
                // The selected transactions are taken from the txnchgstat parameter only when none
                // are set yet. A POST with nothing selected explicitly sets none.
                if (command.getTransactionsForStatusChange() == null) {
                    String[] txnchgstat = request.getParameterValues("txnchgstat");

                    if ((txnchgstat != null) && (txnchgstat.length > 0)) {
                        command.setTransactionsForStatusChange(txnchgstat);
                    } else {
                        if ("POST".equals(request.getMethod())) {
                            command.setTransactionsForStatusChange(null);
                        }
                    }
                }

                tfmc.changeTxnStatus(model, request, command, "SELECTED_WFS", LocaleContextHolder.getLocale());
            }
        }

        // When a workflow account name and a search field are both set, the search runs on that
        // account instead of the session's.
        if ((command.getWfAccountName() != null) && (command.getWfAccountName().length() > 0) && 
            (command.getWfSrchField() != null) && (command.getWfSrchField().length() > 0)) {
            command.setAccountName(command.getWfAccountName());
        }

        // The selection is cleared after use so a later request does not apply the same status
        // change again.
        command.setTransactionsForStatusChange(null);

        try {
            String wfgroup = command.getWfGroup();
            // "ALL" for group or workflow name becomes null, meaning no filter. The raw workflow
            // name is still shown to the view.
            command.setWfGroup((((wfgroup != null) && !"ALL".equals(wfgroup)) ? wfgroup : null));
            String wfname = command.getWfName();
            request.setAttribute("WORKFLOW_ITEM_NAME", wfname);
            model.put("WORKFLOW_ITEM_NAME", wfname);
            command.setWfName((((wfname != null) && !"ALL".equals(wfname)) ? wfname : null));
            command.setSearchType(command.getSearchTypeForParams());
            // Each search starts at the first record. A quantity of zero or less becomes 50.
            command.setLowerLimit(0);

            int qty = command.getQty();
            command.setQty((qty > 0) ? qty : 50);
            model = txnService.getTransactionsBy(model, command, LocaleContextHolder.getLocale());
        } catch (Exception e) {
            // Any failure yields an empty result list, and TOTAL_RECORDS is then absent.
            model.put("TRANSACTION_SEARCH_LIST", new ArrayList());
        }

        command.setTransactions((ArrayList) model.get("TRANSACTION_SEARCH_LIST"));

        Long totalRecs = new Long(0);

        try {
            // A missing or non-numeric total makes Long throw NumberFormatException and counts as
            // 0. For example, "120" gives 120.
            totalRecs = new Long((String) model.get("TOTAL_RECORDS"));
        } catch (NumberFormatException nfe) {
            totalRecs = new Long(0);
        }

        command.setTotalRecordsFound(totalRecs);
        // The parameters, total and result list are stored for the next request and for the list
        // view.
        request.getSession().setAttribute("TRANSACTION_SEARCH_PARAMS", command);
        request.getSession().setAttribute("listTxns", "listTxns");
        request.getSession().setAttribute("TOTAL_RECORDS", command.getTotalRecordsFound());
        request.getSession().setAttribute("transactions", command.getTransactions());
        Log.debug(getClass(), ()->"txnsList() elapsed time "
        		+ DateUtil.formatTimeString((System.nanoTime()-tm)/1000000, Locale.getDefault()));
        return new ModelAndView(getTxnListView(), "model", model);
    }        


    /**
     * @return the txnSumryListView
     */
    public String getTxnSumryListView() {
        return txnSumryListView;
    }

    /**
     * @param _txnSumryListView the txnSumryListView to set
     */
    public void setTxnSumryListView(String _txnSumryListView) {
        this.txnSumryListView = _txnSumryListView;
    }
}
