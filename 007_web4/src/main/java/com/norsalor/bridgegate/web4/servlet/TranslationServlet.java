package com.norsalor.bridgegate.web4.servlet;

import com.google.common.collect.Lists;
import com.google.common.html.HtmlEscapers;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.util.RequestWrapper;
import com.norsalor.bridgegate.workflow.ExecuteWorkflow;
import com.norsalor.bridgegate.workflow.ExecuteWorkflowThread;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

/**
 * Servlet implementation for translation
 */
public class TranslationServlet  extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_ACCOUNT_NAME = "accountName";
    private static final String PARAM_WF_GROUP_NAME = "wfGroupName";
    private static final String PARAM_COM_GROUP_NAME = "comGroupName";
    private static final String PARAM_WF_NAME = "wfName";
    private static final String PARAM_COM_NAME = "commName";
    private static final String PARAM_DATA = "data";
    private static final String PARAM_ENCODING = "encoding";
    private static final String PARAM_SEND_DATA_NAME = "sendDataName";
    private static final String PARAM_DEBUG = "debug";
    private static final String PARAM_SHOWERRORS = "showErrors";
    private static final String PARAM_USERNAME = "username";
    private static final String PARAM_PASSWORD = "password";
    private static final String WF_TYPE = "wf";
    private static final String FORWARD_JSP = "forwardToJsp";
    private static final String REDIRECT_JSP = "redirect";
    private static final String COM_TYPE = "com";
    private static final String CONTENT_TYPE_HTML_FORM = "application/x-www-form-urlencoded";
    private static Logger logger = Logger.getLogger(TranslationServlet.class);

    private static final Function0<Workflow> createNewWorkflow = new Function0<Workflow>() {
        @Override
        public Workflow apply() {
            return new Workflow();
        }
    };

    /**
     * doGet does alomost same thing as doPost so we reroute to doPost
     *
     * @param req  HttpServletRequest
     * @param res  HttpServletResponse
     * @throws IOException - in case of I/O error
     */
    @Override
    public void doGet(HttpServletRequest req,
                      HttpServletResponse res) throws IOException {
        doPost(req, res);
    }


    /**
     * Handle HttpServletRequest for translation.  This will validate the URL
     *  parameters and then run the workflow with the parameters.
     *
     * @param req  HttpServletRequest
     * @param res HttpServletResponse
     * @throws IOException - in cas of I/O errors
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws
            IOException {

        RequestWrapper request = new RequestWrapper(req);

        
        // send text to the browser
        ServletOutputStream out = res.getOutputStream();

        // Get variables from request and validate
        HashMap varMap = validateParameters(request, res);
        String encoding = (String) varMap.get(PARAM_ENCODING);
        String debug = (String) varMap.get(PARAM_DEBUG);
        String type = (String) varMap.get(PARAM_TYPE);
        

        if (encoding != null && encoding.length() > 0) {
            res.setCharacterEncoding(encoding);
        } else {
            res.setCharacterEncoding("UTF-8");
        }

        // Print out requests if debug is turn on
        if ( (debug != null) && (debug.length() > 0)) {
            out.println(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_DEBUG") + "<br>");
            printParameters(request, res);
        }

        // Validation check- if no errors, proceed to process workflow
        if (!varMap.containsKey("VALIDATION_ERRORS")) {
            if (type != null && (COM_TYPE.equals(type) || WF_TYPE.equals(type))) {
                processWorkflow(varMap, request, res);
            }
        }
    }

    
    /**
     * 
     * Executes the workflow and analyze the execute results
     *
     * @param varMap variable map
     * @param request RequestWrapper
     * @param response http response
     * @throws IOException - in case of I/O errors
     */
    private void processWorkflow(HashMap varMap, RequestWrapper request, HttpServletResponse response) throws IOException {

        Log.debug(this.getClass(), "<TranslationServlet> Processing Workflow ...");
        StringBuffer errors = new StringBuffer();
        String returndata = "";
        String encoding = (String) varMap.get(PARAM_ENCODING);

        String accountName = (String) varMap.get(PARAM_ACCOUNT_NAME);
        if (accountName != null) {
            accountName = accountName.toLowerCase().trim();
        }

        String wfGroupName = (String) varMap.get(PARAM_WF_GROUP_NAME);
        String wfName = (String) varMap.get(PARAM_WF_NAME);
        String comGroupName = (String) varMap.get(PARAM_COM_GROUP_NAME);
        String comName = (String) varMap.get(PARAM_COM_NAME);

        if (wfGroupName == null) {
            wfGroupName = comGroupName;
        }

        if (wfName == null) {
            wfName = comName;
        }

        if (wfGroupName != null) {
            wfGroupName = wfGroupName.toLowerCase().trim();
        }

        if (wfName != null) {
            wfName = wfName.toLowerCase().trim();
        }

        String type = (String) varMap.get(PARAM_TYPE);

        if ( (type == null) || (!COM_TYPE.equals(type) && !WF_TYPE.equals(type))) {
            type = WF_TYPE;
        }

        Log.debug(this.getClass(), "executing - wfName: " + wfName);
        Log.debug(this.getClass(), "executing - wfGroupName: " + wfGroupName);
        Log.debug(this.getClass(), "executing - comGroupName: " + comGroupName);
        Log.debug(this.getClass(), "executing - comName: " + comName);

        String showErrors = (String) varMap.get(PARAM_SHOWERRORS);
        String userName = (String) varMap.get(PARAM_USERNAME);
        String password = (String) varMap.get(PARAM_PASSWORD);

        try {

            WFSession wfs = new WFSession();
            wfs.setEncoding(encoding);

            // add the parameters (minus type, account, wfgroup, wfname) into the Workflow session object
            Enumeration enumeration = request.getParameterNames();
            String key = "";

            while (enumeration.hasMoreElements()) {
                key = (String) (enumeration.nextElement());

                // if type, account, and wf or comm fields then do not add back to session
                //   else add all other fields into the session for future processing
                if (! key.equals(PARAM_TYPE) &&
                    ! key.equals(PARAM_ACCOUNT_NAME) &&
                    ! key.equals(PARAM_WF_GROUP_NAME) &&
                    ! key.equals(PARAM_COM_GROUP_NAME) &&
                    ! key.equals(PARAM_COM_NAME) &&
                    ! key.equals(PARAM_WF_NAME))
                     {
                    wfs.addSessionOnlyVariable(key, request.getParameter(key));
                }
            }

            String cnt = wfs.getSessionOnlyVariable("CALL_CNT");
            int iCnt = 1;

            if (cnt != null && cnt.length() > 0) {
                try {
                    iCnt = Integer.parseInt(cnt);
                    iCnt++;
                } catch (Exception e) {
                    // do nothing
                }
            }

            wfs.addSessionOnlyVariable("CALL_CNT", "" + iCnt);

            boolean errorBoolean = false;

            //  validate the username and password fields against the authorized users in BridgeGate if necessary
            if (BridgeGateController.getInstance().useTranslateServletLegacyAuthentication) {
                //  legacy, do not authenticate
                errorBoolean = false;
                Log.debug(this.getClass(), "useTranslateServletLegacyAuthentication detected 2");
            } else {
                Log.debug(this.getClass(), "Authenticating user");
                //  get the user for the user name and password passed in
                AdminPersister db = AdminPersister.getInstance();

                User user = db.getUser(userName, password);

                if (user == null) {
                    errors.append("<P>"). append(LocalizedText.getLocalizedString("ERR_LOGIN_ANDOR_PWRD_INVALID")).append("<P>");
                    errorBoolean = true;
                }
            }

            // validate that the account, workflow group and workflow exist
            if (accountName != null) {
                try {
                    if (AdminPersister.getInstance().getAccountByName(accountName) == null) {
                        errors.append("<P>").append(LocalizedText.getLocalizedString("ERR_FINDING_ACCOUNT")).append("<P>");
                        errorBoolean = true;
                    } else if (BridgeGateController.getInstance().getWorkflowNamesForWfGroup(accountName, wfGroupName) == null) {
                        errors.append("<P>").append(LocalizedText.getLocalizedString("ERR_FINDING_WFGRPT")).append("<P>");
                        errorBoolean = true;
                    } else if (BridgeGateController.getInstance().getWorkflowByName(accountName, wfGroupName, wfName) == null) {
                        errors.append("<P>").append(LocalizedText.getLocalizedString("ERR_FINDING_WF")).append("<P>");
                        errorBoolean = true;
                    }

                } catch (Exception e) {
                        errors.append("<P>").append(LocalizedText.getLocalizedString("ERR_ACC_WFGRP_WFNAME")).append("<P>");
                        errorBoolean = true;
                }
            }

            // execute the workflow if there is no error
            if (!errorBoolean) {
                Log.debug(this.getClass(), "Executing workflow");

                // Determine wfs session variable to use for gotten data
                wfs.addSessionOnlyVariable("SYNCH_RESP_TRX_SRVLT", "TRUE");

                // handle any incoming file-upload or posted file requests to process
                String contentType = request.getContentType();
                boolean isPost = "POST".equals(request.getMethod());
                if (ServletFileUpload.isMultipartContent(request)) {
                    handleFileUpload(request, accountName, wfGroupName, wfName, wfs);
                } else if (isPost && (contentType == null || !contentType.startsWith(CONTENT_TYPE_HTML_FORM))) {
                    handleDirectPostFile(request, accountName, wfGroupName, wfName, wfs);
                }
 
                // build key for the inbound workflow and ExecuteWorkflow thread to run it.
                WorkflowKey workflowKeyToRun = new WorkflowKey(accountName, wfGroupName, wfName,
                LocalizedText.getLocalizedString("TranslationServlet"));

                ExecuteWorkflow execWorkflow = new ExecuteWorkflow();
                execWorkflow.setWorkflowKey(workflowKeyToRun);
                execWorkflow.setEnabled(true); 
                wfs.setProcessOnlyOnceOverride(true);

                ExecuteWorkflowThread execWorkflowThread = new ExecuteWorkflowThread(execWorkflow,
                workflowKeyToRun, wfs, true);

                try {
                    Log.debug(this.getClass(), "ProcessWFItem executing workflow " +
                    wfGroupName + "-" + wfName);

                    // run as a not a separate thread so we wait for results
                    execWorkflowThread.run();
                } catch (Exception we) {
                Log.println(this.getClass(), "Exception in ProcessWFItem processing workflow" + we.getMessage());
                we.printStackTrace();
                }

                Workflow wf = GeneralUtil.getOrElse(execWorkflowThread.getFirstWorkflow(), createNewWorkflow);

                if (wf == null) {
                    wf = new Workflow();
                }

                // general (BridgeGate) processing errors
                ArrayList processingErrors = Lists.newArrayList(wf.getStatusContainer().getProcessingErrorsIterable());
                // Get possible translation errors
                ArrayList translationErrors = wf.getTranslationErrorMessages();

                if (processingErrors.size() > 0) {
                    errors.append("<P>").append(LocalizedText.getLocalizedString("BOX_ERRORS")).append("<P>").append("<ul>");
                    for (int i = 0; i < processingErrors.size(); i++) {
                        errors.append(LocalizedText.expandCoreSubString((String) processingErrors.get(i))).append( "<BR>");
                    }

                    errors.append("</ul>");
                }

                if (translationErrors.size() > 0) {
                    errors.append("<P>").append(LocalizedText.getLocalizedString("BOX_TRANSLATION_ERRORS")).append("<P>");

                    for (int i = 0; i < translationErrors.size(); i++) {
                        errors.append(LocalizedText.expandCoreSubString((String)translationErrors.get(i))).append("<BR>");
                    }

                    errors.append("</ul>");
                }

                // if synch comm_group, determine the correct workflow item to get data from and populate
                //   in the servlet response to the client
                WorkflowItem wfItem = getSendDataFromWf(varMap,wf);
                ArrayList fileList = null;

                if (wfItem != null) {
                    fileList = wfItem.getFileList();

                    if (fileList != null && fileList.size() > 0) {
                        for (int i = 0; i < fileList.size(); i++) {

                            // get the file from file system and write to output (return) stream
                            try {
                                String fileName = (String)fileList.get(i);
                                String dtFmt = FileUtil.getArchiveDateString(wf.getWfSession().getArchiveDate());
                                returndata += SystemManager.getFileEJB().getFile(accountName.toLowerCase() + "/" + wfGroupName.toLowerCase() + "/" + dtFmt + "/" +
                                fileName, 2);
                            } catch (Exception e) {
                                e.printStackTrace();
                                errors.append("<P>").append(LocalizedText.getLocalizedString("BOX_NO_OUTBOUND_DATA")).append("<P>" ).append(e.getMessage());
                            }
                        }
                    } else {
                        errors.append("<P>").append(LocalizedText.getLocalizedString("BOX_NO_OUTBOUND_DATA")).append("<P>");
                    }
                } else {
                    errors.append("<P>").append(LocalizedText.getLocalizedString("BOX_NO_OUTBOUND_DATA")).append("<P>");
                }

                if (!BridgeGateController.getInstance().useTranslateServletLegacyAuthentication) {
                    ArrayList statusMsg = wf.getStatusMessages();
                    if (statusMsg.size() > 0) {
                        errors.append("<P>").append(LocalizedText.getLocalizedString("BOX_TRANSLATION_STATUS")).append("<P>");
                        for (int i = 0; i < statusMsg.size(); i++) {
                            errors.append(LocalizedText.expandCoreSubString((String)statusMsg.get(i))).append("<BR>");
                        }
                        errors.append("</ul>");
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            errors.append("<P>").append(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_ERROR")).append("</P>");
            printParameters(request, response);
        }
        

        Log.debug(this.getClass(), "Workflow processing complete.");
        try {

            // handle based on forward to jsp, redirect, or default
            if (FORWARD_JSP.equals(type)) {
                String forwardJsp = (String)varMap.get(type);
                Log.debug(this.getClass(),"forwardJsp=" + forwardJsp);

                RequestDispatcher rd = request.getRequestDispatcher(forwardJsp);
                rd.forward(request, response);
            } else if (REDIRECT_JSP.equals(type)) {
                String redirect = (String) varMap.get(type);
                Log.debug(this.getClass(),"redirect=" + redirect);

                response.sendRedirect(redirect);
            } else {

                // send text to the browser
                ServletOutputStream out = response.getOutputStream();

                // Determine the correct ContentType based on the data being sent.
                if ( returndata != null && returndata.indexOf("<?xml") != -1) {
                    response.setContentType("text/xml");
                } else {
                    response.setContentType("text/html");
                }
                Log.info(this.getClass(), "showErrors: " + showErrors);

                // If there is no data or showErrors URLParameter was true, stream back the errors to the client.
                if (returndata != null && returndata.length() != 0 && ( (showErrors == null) || !showErrors.equalsIgnoreCase("TRUE"))) {
                    Log.info(this.getClass(), "Not returning errors/status in response");

                } else {
                    Log.info(this.getClass(), "Returning errors/status in response");

                    String errorString = LocalizedText.expandCoreSubString(errors.toString());

                    if (errorString.length() > 2) {
                        out.print(errorString);
                    }

                    // break character separating the errors/status from the returned data
                    out.print( (char) 29);
                }

                if (returndata == null) {
                    out.println("");
                } else {
                    out.print(returndata);
                }
            }
        } catch (Exception e) {
        }


        Log.debug(this.getClass(), "Complete");
    }


    private void handleFileUpload(RequestWrapper request, String accountName,
    String wfGroupName, String wfName, WFSession wfs) {
        try {
            String localFile = null;


            DiskFileItemFactory factory = new DiskFileItemFactory();
            Random r = new Random();
            int randInt = r.nextInt(1000000);
            Transaction t = new Transaction( "" + randInt, accountName, wfGroupName, wfName);
            factory.setRepository(new File(FileUtil.getComGroupIOTemp(t)));

            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);

            List items;

            try {
                // Parse the request
                items = upload.parseRequest(request);

                // write the first uploaded file (non form field) to a temp file
                FileItem item;
                Iterator iter = items.iterator();
                while (iter.hasNext()) {
                    item = (FileItem) iter.next();
                    if (!item.isFormField()) {
                        localFile = FileUtil.getComGroupIOTemp(t) + "/BridgeGateTranslateServlet" + randInt;
                        item.write(new File(localFile));
                        break;
                    }
                }
            } catch (FileUploadException e) {
                // ignore non-mime type encoding
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (localFile != null) {
                FileProperties fp = new FileProperties(localFile, "", new Date(),0);
                wfs.setFileNameOverride(fp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleDirectPostFile(RequestWrapper request, String accountName, String wfGroupName,String wfName, WFSession wfs) {
        try {

            // get input stream
            Random r = new Random();
            int randInt = r.nextInt(1000000);
            Transaction t = new Transaction("" + randInt, accountName, wfGroupName, wfName);
            String tempFilePath = FileUtil.getComGroupIOTemp(t) + "/BridgeGateTranslateServlet" + randInt;

            try (InputStream srvltIn = request.getInputStream();
                 OutputStream fileOut = new FileOutputStream(tempFilePath)) {

                byte[] buffer = new byte[32 * 1024]; // 32 KB buffer
                int bytesRead;

                while ((bytesRead = srvltIn.read(buffer)) != -1) {
                    fileOut.write(buffer, 0, bytesRead);
                }
            }

            FileProperties fp = new FileProperties(tempFilePath, "", new Date(), 0);
            wfs.setFileNameOverride(fp);

        } catch (Exception e) {
            logger.error(e);
        }
  
	}

    /**
     * Extracts a workflow item SEND_DATA that will contain received information for a synch comm group from a
     * workflow object passed in.  It does this by analyzing the workflow items for the requested send data name
     * or a completed SEND_DATA item with a SYNC_GET_DATA_ID that has sent its data.
     *
     * @param varMap HashMap of variables/values from the servlet request subnitted
     * @param wf Workflow object containing cached items already processed
     * @return Send data workflow item that will be used to populate byte
     * stream of data returned to client servlet request
     */
    public WorkflowItem getSendDataFromWf(HashMap varMap, Workflow wf) {
        ArrayList wfItemList = new ArrayList();
        WorkflowItem returnSendData = null;
        WorkflowItem wfItem = null;
        String sendDataName = (String) varMap.get(PARAM_SEND_DATA_NAME);

        if (sendDataName == null) {
            sendDataName = (String) varMap.get("outbound");
        }
        Log.debug(this.getClass(),"getSendDataFromWf) determine send data to use. varMap: " + varMap);
        Log.debug(this.getClass(),"  - sendDataName to use: " + (sendDataName != null ? sendDataName : ""));

        if (wf != null) {
            wfItemList = wf.getItemList();
        }

        String wfItemName = "";
        String action = "";
        for (Iterator iter = wfItemList.iterator(); iter.hasNext(); ) {

            wfItem = (WorkflowItem) iter.next();
            wfItemName = wfItem.getName();
            action = wfItem.getAction();

            if (wfItemName == null) {
                wfItemName = "";
            }

            // If item has child items, recurse
            if (wfItem.getItemList().size() > 0) {
                WorkflowItem ti = getSendDataFromWfRecursive(varMap, wfItem);
                if (ti != null) {
                    returnSendData = ti;
                }
                continue;
            } else if (! "SEND_DATA".equals(action)) {
                continue;
            }


            // As a default, get the first SEND_DATA item processed,
            // but if a SEND_DATA item has a syncGetDataID, is complete
            // and has sent its data, use that one.
            String sgdid = (String)wfItem.getStatusContainer().getWfItemVariable("SYNC_GET_DATA_ID");
            if (returnSendData == null) {
                returnSendData = wfItem;
            }

            // if a send data name was requested (i.e.- outbound variable in URL)
            // get that object
            if ( (sendDataName != null) && (sendDataName.length() > 0) &&
                sendDataName.equalsIgnoreCase(wfItem.getName())) {
                returnSendData = wfItem;
                break;
            }

            // if send data with a syncGetDataID that is complete, return that one
            if (sgdid != null && wfItem.isComplete() && ( (SendData) wfItem).isDataSent()) {
                returnSendData = wfItem;
                break;
            }

        }
        return returnSendData;
    }

    /**
     * Extracts a workflow item SEND_DATA that will contain received information for a synch comm
     * group from the child items of a workflow item passed in.  It does this by analyzing the child items for
     * the requested send data name or a completed SEND_DATA item with a SYNC_GET_DATA_ID that has sent its data.
     *
     * @param varMap HashMap of variables/values from the servlet request
     * @param parentWfItem WorkflowItem - that will be looked at for SEND_DATA
     * items
     * @return Send data workflow item that will be used to populate byte stream of data
     * returned to client servlet request
     */
    public WorkflowItem getSendDataFromWfRecursive(HashMap varMap,WorkflowItem parentWfItem) {
        ArrayList itemList = parentWfItem.getItemList();
        WorkflowItem returnSendData = null;
        WorkflowItem wfItem = null;
        String sendDataName = (String) varMap.get(PARAM_SEND_DATA_NAME);

        String action = "";
        for (int i = 0; i < itemList.size(); i++) {

            wfItem = (WorkflowItem) itemList.get(i);
            action = wfItem.getAction();

            // If item has child items, recurse
            if (wfItem.getItemList().size() > 0) {
                WorkflowItem found = getSendDataFromWfRecursive(varMap, wfItem);
                if (found != null) {
                    return found;
                }
            } else if ("SEND_DATA".equals(action)) {
                String sgdid = (String)wfItem.getStatusContainer().getWfItemVariable("SYNC_GET_DATA_ID");

                // if a send data name was requested (i.e.- outbound variable in URL)
                // get that object
                if ( (sendDataName != null) && (sendDataName.length() > 0) &&
                    sendDataName.equalsIgnoreCase(wfItem.getName())) {
                    returnSendData = wfItem;
                    return returnSendData;
                }

                // if send data with a syncGetDataID that is complete, return that one
                if (sgdid != null && wfItem.isComplete() && ( (SendData) wfItem).isDataSent()) {
                    returnSendData = wfItem;
                    return returnSendData;
                }
            }
        }

        return returnSendData;

    }

    /**
     * Prints out the parameter values present int he web request.
     *
     * @param request RequestWrapper
     * @param res HttpServletResponse
     * @throws IOException in case of I/O errors
     */
    private void printParameters(RequestWrapper request, HttpServletResponse res) throws IOException {
        Enumeration enumeration = request.getParameterNames();
        ServletOutputStream out = res.getOutputStream();
        String key = "";
        String value = "";
        StringBuffer outBuff = null;

        // Print out all parameter variables/values from req
        while (enumeration.hasMoreElements()) {
            key = (String) (enumeration.nextElement());
            value = request.getParameter(key);
            outBuff = new StringBuffer(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_PARAMETER"));
            outBuff.append(" ").append(escapeHtml(key)).append(" - ");
            outBuff.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVELET_VALUE"));
            outBuff.append(" ").append(escapeHtml(value)).append("<br>");
            out.println(outBuff.toString());
        }

    }

    private static String escapeHtml(String s) {
        return s == null ? null : HtmlEscapers.htmlEscaper().escape(s);
    }

    /**
     * validate the parameters from RequestWrapper.
     *
     * @param request RequestWrapper
     * @param res HttpServletResponse
     * @throws IOException in case of I/O errors
     * @return HashMap
     */
    private HashMap validateParameters(RequestWrapper request,
                                       HttpServletResponse res) throws
            IOException {

        // Buffer all the errors
        StringBuffer errorBuffer = new StringBuffer();
        HashMap<String, String> varMap = new HashMap<>();
        Enumeration paramEnum = request.getParameterNames();
        String type = null;
        String accountName = null;
        String wfGroupName = null;
        String wfName = null;
        String sendDataName = null;
        String data = null;
        String encoding = null;
        String debug = null;
        String showErrors = null;
        String username = null;
        String password = null;
        String comGroupName = null;
        String comName = null;

        // initialize showErrors if using legacy translate servlet functionality.
        if (BridgeGateController.getInstance().useTranslateServletLegacyAuthentication) {
            // if using legacy functionality, always show errors (don't offer option to suppress)
            showErrors = "TRUE";
            varMap.put(PARAM_SHOWERRORS, showErrors);
        }

        // Get all parameters and check their values
        while (paramEnum.hasMoreElements()) {
            String inParamName = (String) paramEnum.nextElement();
            String inParamVal = request.getParameter(inParamName);

            if (inParamName.equalsIgnoreCase(PARAM_TYPE)) {
                type = inParamVal;
                varMap.put(PARAM_TYPE, type);
            } else if (inParamName.equalsIgnoreCase(PARAM_ACCOUNT_NAME)) {
                accountName = inParamVal;
                varMap.put(PARAM_ACCOUNT_NAME, accountName);
            } else if (inParamName.equalsIgnoreCase(PARAM_WF_GROUP_NAME)) {
                wfGroupName = inParamVal;
                varMap.put(PARAM_WF_GROUP_NAME, wfGroupName);
            } else if (inParamName.equalsIgnoreCase(PARAM_WF_NAME)) {
                wfName = inParamVal;
                varMap.put(PARAM_WF_NAME, wfName);
            } else if (inParamName.equalsIgnoreCase(PARAM_COM_GROUP_NAME)) {
                comGroupName = inParamVal;
            } else if (inParamName.equalsIgnoreCase(PARAM_COM_NAME)) {
                comName = inParamVal;
            } else if (inParamName.equalsIgnoreCase("outbound")) {
                sendDataName = inParamVal;
            } else if (inParamName.equalsIgnoreCase(PARAM_SEND_DATA_NAME)) {
                sendDataName = inParamVal;
            } else if (inParamName.equalsIgnoreCase(PARAM_DATA)) {
                data = inParamVal;
                varMap.put(PARAM_DATA, data);
            } else if (inParamName.equalsIgnoreCase(PARAM_ENCODING)) {
                encoding = inParamVal;
                varMap.put(PARAM_ENCODING, encoding);
            } else if (inParamName.equalsIgnoreCase(PARAM_DEBUG)) {
                debug = inParamVal;
                varMap.put(PARAM_DEBUG, debug);
            } else if (inParamName.equalsIgnoreCase(PARAM_SHOWERRORS)) {
                showErrors = inParamVal;
                varMap.put(PARAM_SHOWERRORS, showErrors);
            } else if (inParamName.equalsIgnoreCase(PARAM_USERNAME)) {
                username = inParamVal;
                varMap.put(PARAM_USERNAME, username);
            } else if (inParamName.equalsIgnoreCase(PARAM_PASSWORD)) {
                password = inParamVal;
                varMap.put(PARAM_PASSWORD, password);
            }

        }

        if (wfGroupName == null) {
            varMap.put(PARAM_WF_GROUP_NAME, comGroupName);
        }

        if (wfName == null) {
            varMap.put(PARAM_WF_NAME, comName);
        }

        if ( (type == null) ||
            (!COM_TYPE.equals(type) && !WF_TYPE.equals(type))) {
            //default to wf
            varMap.put(PARAM_TYPE, WF_TYPE);
        }

        if (sendDataName != null) {
            varMap.put(PARAM_SEND_DATA_NAME, sendDataName);
        }

        Log.debug(this.getClass(), "validation check- wfName: " + wfName);
        Log.debug(this.getClass(), "validation check- wfGroupName: " + wfGroupName);
        Log.debug(this.getClass(), "validation check- comGroupName: " + comGroupName);
        Log.debug(this.getClass(), "validation check- comName: " + comName);
        Log.debug(this.getClass(), "validation check- sendDataName: " + sendDataName);
        Log.debug(this.getClass(), "validation check- showErrors: " + showErrors);


        // Check to see if required parameters are missing
        errorBuffer.append("<html><body>");

        if (accountName == null || accountName.length() == 0) {
            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_ACCOUNT")).append("<br><br>");
        }

        if ( (wfGroupName == null || wfGroupName.length() == 0) && (comGroupName == null || comGroupName.length() == 0)) {
            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_WF_GROUP")).append("<br><br>");
        }

        if ( (wfName == null || wfName.length() == 0) && (comName == null || comName.length() == 0)) {
            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_WF_NAME")).append("<br><br>");
        }

        if (!BridgeGateController.getInstance().useTranslateServletLegacyAuthentication) {
            Log.debug(this.getClass(), "Validating username/pass");
            if (username == null || username.length() == 0 || password == null || password.length() == 0) {
                errorBuffer.append(LocalizedText.getLocalizedString("ERR_USER_AND_PWRD_NULL")).append("<br><br>");
            }
        } else {
            Log.debug(this.getClass(), " Not Validating username/pass");
        }

        // Transform errors in the error buffer if errors exist
        if (errorBuffer.length() > 12) {
            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_PARAMETER"));
            errorBuffer.append(" ").append(PARAM_TYPE).append(" - ");
            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVELET_VALUE")).append(" ");

            if (type != null) {
                errorBuffer.append(escapeHtml(type)).append("<br>");
            } else {
                errorBuffer.append("none<br>");
            }

            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_PARAMETER"));
            errorBuffer.append(" *").append(PARAM_ACCOUNT_NAME).append(" - ");
            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVELET_VALUE")).append(" ");

            if (accountName != null) {
                errorBuffer.append(escapeHtml(accountName)).append("<br>");
            } else {
                errorBuffer.append("none<br>");
            }

            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_PARAMETER"));
            errorBuffer.append(" *").append(PARAM_WF_GROUP_NAME).append(" - ");
            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVELET_VALUE")).append(" ");

            if (wfGroupName != null) {
                errorBuffer.append(escapeHtml(wfGroupName)).append("<br>");
            } else {
                errorBuffer.append("none<br>");
            }

            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_PARAMETER"));
            errorBuffer.append(" *").append(PARAM_USERNAME).append(" - ");
            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVELET_VALUE")).append(" ");

            if (username != null) {
                errorBuffer.append(escapeHtml(username)).append("<br>");
            } else {
                errorBuffer.append("none<br>");
            }

            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_PARAMETER"));
            errorBuffer.append(" *").append(PARAM_PASSWORD).append(" - ");
            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVELET_VALUE")).append(" ");

            if (password != null) {
                errorBuffer.append(escapeHtml(password)).append("<br>");
            } else {
                errorBuffer.append("none<br>");
            }

            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_PARAMETER"));
            errorBuffer.append(" *").append(PARAM_WF_NAME).append(" - ");
            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVELET_VALUE")).append(" ");

            if (wfName != null) {
                errorBuffer.append(escapeHtml(wfName)).append("<br>");
            } else {
                errorBuffer.append("none<br>");
            }

            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_PARAMETER"));
            errorBuffer.append(" ").append(PARAM_SEND_DATA_NAME).append(" - ");
            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVELET_VALUE")).append(" ");

            if (sendDataName != null) {
                errorBuffer.append(escapeHtml(sendDataName)).append("<br>");
            } else {
                errorBuffer.append("none<br>");
            }

            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_PARAMETER"));
            errorBuffer.append(" ").append(PARAM_ENCODING).append(" - ");
            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVELET_VALUE")).append(" ");

            if (encoding != null) {
                errorBuffer.append(escapeHtml(encoding)).append("<br>");
            } else {
                errorBuffer.append("none<br>");
            }

            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_PARAMETER"));
            errorBuffer.append(" ").append(PARAM_DEBUG).append(" - ");
            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVELET_VALUE")).append(" ");

            if (debug != null) {
                errorBuffer.append(escapeHtml(debug)).append("<br>");
            } else {
                errorBuffer.append("none<br>");
            }

            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_PARAMETER"));
            errorBuffer.append(" ").append(PARAM_SHOWERRORS).append(" - ");
            errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVELET_VALUE")).append(" ");

            if (showErrors != null) {
                errorBuffer.append(escapeHtml(showErrors)).append("<br><br>");
            } else {
                errorBuffer.append("none<br><br>");
            }

            errorBuffer.append(LocalizedText.getLocalizedString("FRG_ACC_ITEMS")).append("*");
            errorBuffer.append(LocalizedText.getLocalizedString("FRG_ACC_ITEMS_END")).append("<br><br>");

            // send text to the browser
            ServletOutputStream out = res.getOutputStream();

            out.println(errorBuffer.toString());

            varMap.put("VALIDATION_ERRORS", "true");
        }

        return varMap;
    }

    /**
     * Returns the HTTP session for this request. If this request has a session, that
     * session is returned, otherwise a new session is created.
     *
     * @param request the current request
     * @return the session for this request
     */
    protected HttpSession getSession(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if (session == null) {
            session = request.getSession(true);
        }
        return session;
    }

}
