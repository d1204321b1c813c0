package com.norsalor.bridgegate.web4.server.mvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.util.log.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

/**
 * Server manager controller: handles the file contents, configuration,
 * logging, workflow logging, database pool and JKS download requests for a server.
 */
public class ServerMgrController extends ExtMultiActionController {

    private Msger msger;




    private static String readLineByLine(String filePath) {
        StringBuilder contentBuilder = new StringBuilder();

        try (Stream<String> stream = Files.lines( Paths.get(filePath), StandardCharsets.UTF_8)) {
            stream.forEach(s -> contentBuilder.append(s).append("\n"));
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return contentBuilder.toString();
    }

    private static boolean isWithinFolder(String folder, String fileName) {
        Path base = Paths.get(folder).normalize();
        Path target = base.resolve(fileName).normalize();
        return target.startsWith(base) && !target.equals(base);
    }


  
    private SessionManager sessionMgr;
    private String configView;
    private String dbpoolView;
    private String log4jView;
    private String logworkflowView;
    private String fileContentsView;
    private String saveFileContentsView;
    private IServerService serverService;
    private WorkFlowMgrController wfMgrController;
    public ModelAndView fileContentsView(HttpServletRequest request, HttpServletResponse response)   throws Exception{

        User user = (User) sessionMgr.getUser(request);

        String fileName      = request.getParameter("data");
        String ipAddress      = request.getParameter("ipAddress");

        request.getParameter("SERVER_IDENT_DISPLAY");
        String ip = getIp(ipAddress);



        List<String> confFiles = Arrays.asList(
                "bridgegate.xml", "urlrewrite.xml", "log4j.xml", "server.xml"
        );

        //Default
        String path = File.separator + "conf" + File.separator;

        if (!confFiles.contains(fileName)) {
            path = File.separator + "bin" + File.separator;
        }

        if(fileName.equalsIgnoreCase("server.xml")){
            path = File.separator +"server"+ File.separator + "conf" + File.separator;
        }

        if (!isWithinFolder(path, fileName)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }

        response.setContentType("application/xml");
        String content = SystemManager.getFileEJB().getFile(ip, path + fileName,4,50000,true);

       //log4j.xml DTD external
        if(fileName.equalsIgnoreCase("log4j.xml")){
          content  = content.replaceAll("!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\"", "!DOCTYPE log4j:configuration SYSTEM \"http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/xml/doc-files/log4j.dtd\"");
        }

        Map<String, Object> model = new HashMap<>();
        model.put("fileContents", content);

        Response result = new Response(200, model);

        ObjectMapper mapper = new ObjectMapper();
        mapper.writeValue(response.getWriter(), result.getModel());

        return new ModelAndView(getFileContentsView(), model);
    }


    public ModelAndView saveFileContentsView(HttpServletRequest request, HttpServletResponse response, FileProperties form)   throws Exception{

        User _user                 = (User) sessionMgr.getUser(request);
        Account account            = new Account();
        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            account = (Account)_accounts.get(0);
        } else {
            account = new Account();
        }

        String serverIP      = (String)request.getAttribute("SERVER_IP");
        if(serverIP == null){
            serverIP = null!= request.getParameter("SERVER_IP") ?  request.getParameter("SERVER_IP") : request.getParameter("ipAddress");
        }

        Map model = new HashMap();
        if(StringUtils.isNotEmpty(serverIP)) {
          model = serverService.refreshConfiguration(LocaleContextHolder.getLocale(), serverIP);
        }

        String xmlContent    = request.getParameter("data");
        String fileName      = request.getParameter("fileName").trim();
        String ipAddress     = request.getParameter("ipAddress");
        String serverIdent   = request.getParameter("SERVER_IDENT_DISPLAY");


        String ip = getIp(ipAddress);
        model.put("ParsingError", null);

        if(fileName.toLowerCase().endsWith(".xml")) {
            try{
                DOM.parseXML(xmlContent);
            }catch (Exception exception){
                model.put("ParsingError", exception.getMessage());
                Response result = new Response(200,model);
                ObjectMapper mapper = new ObjectMapper();
                mapper.writeValue(response.getWriter(), result.getModel());

                return null;
            }

        }

        List<String> confFiles = Arrays.asList(
                "bridgegate.xml", "urlrewrite.xml", "log4j.xml", "server.xml"
        );

        //Default
        String path = File.separator + "conf" + File.separator;

        if (!confFiles.contains(fileName)) {
            path = File.separator + "bin" + File.separator;

        }

        if(fileName.equalsIgnoreCase("server.xml")){
            path = File.separator +"server"+ File.separator + "conf" + File.separator;
        }


        if (!isWithinFolder(path, fileName)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }

        SystemManager.getFileEJB().writeFileToServer(ip, xmlContent, path + fileName, 4);

        model = serverService.refreshConfiguration(LocaleContextHolder.getLocale(), serverIP);

      //Log this event.
        LogEventForServerConfig(_user, account, request, fileName, serverIdent,serverIP);


        msger.INFO( LocalizedText.getLocalizedString("SAVE_REFRESH_BG_XML_BTN",LocaleContextHolder.getLocale()), "Success. Bridgegate xml was saved ");


        getDownloadableFiles(request, response, model);  //Update list of available files.

        return new ModelAndView(configView, model);
    }


    private void LogEventForServerConfig(User _user, Account account, HttpServletRequest request, String fileName, String serverIdent,  String serverIP) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(_user.getId());
        userEvent.setType("BRIDGEGATE_CONFIGURATION_UPDATE");

        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVER_CONFIG_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(_user != null ? _user.getUserName() : "UNKNOWN");
        if (request.getRemoteAddr().contains("127.0.0.1")) {
            dt.setNextPlaceHolder(serverIP+ "/" + serverIP);
        } else {
            dt.setNextPlaceHolder(request.getRemoteAddr()+ "/" + request.getRemoteHost());
        }
        dt.setNextPlaceHolder(fileName);
        dt.setNextPlaceHolder(serverIdent);
        userEvent.setDescription(dt.getText());

        UserEventPersister.logEvent(userEvent);
    }

    private Map<String, Object> getDownloadableFiles(HttpServletRequest request, HttpServletResponse response, Map<String, Object> model){
        List<FileProperties> fpList = new ArrayList<FileProperties>();
        try {
            String serverIP = (String) request.getAttribute("SERVER_IP");
            if(serverIP == null){
                serverIP = request.getParameter("SERVER_IP");
            }
            model.put("SERVER_IP", serverIP );
            Map<ServerLoadStats, List<FileProperties>> downloadableFilesMap = getDownloadableFilesMap(request, response, serverIP);
            if(downloadableFilesMap != null){
                Iterator itr1 = downloadableFilesMap.values().iterator();
                while(itr1.hasNext()){
                    fpList.addAll((List<FileProperties>)itr1.next() );
                }
            }

            model = fillinServerIdentificationForDisplay(serverIP, model);

        }
        catch(Exception err) {
            Log.debug(getClass()," getDownloadableFiles() error getting list:", err);
        }
        model.put("DOWNLOADABLEFILESLIST", fpList);
        return model;
    }


    public  ModelAndView getDBPoolProperties(HttpServletRequest request, HttpServletResponse response)throws CommandExecutionException{
        Map model = new HashMap();

        List<Properties>  dbpoolPropertiesList = new ArrayList<Properties>();
        try{
            //Remove the dsName from the pool and then reload list
            String reloadDS = request.getParameter("reloadDSName");
            if(null != reloadDS){
                serverService.removeDSFromPool(reloadDS);
            }
            Map<ServerLoadStats,List<Properties>> comboPooledDataSourcesMap = getComboPooledDataSourcePropertiesMap(request, response);
            if(comboPooledDataSourcesMap != null){
                Iterator itr1 =  comboPooledDataSourcesMap.keySet().iterator();
                while(itr1.hasNext()){
                    ServerLoadStats stats = (ServerLoadStats)itr1.next();
                    dbpoolPropertiesList.addAll( fillInDBPoolServer( stats, comboPooledDataSourcesMap.get(stats))  );
                }
            }
        }catch(Exception e){
            Log.debug(getClass()," getDBPoolProperties() exception: ", e);
        }
        model.put("DBPOOLPROPERTIESLIST", dbpoolPropertiesList);

        return new ModelAndView(dbpoolView, model);
    }

    public List<Properties> fillInDBPoolServer(ServerLoadStats stats, List<Properties> propsList){
        try {
            for (Properties props : propsList) {
                if(props!= null && stats!=null) {
                    props.put("SERVER", "" + stats.getName() + "(" + stats.getURL() + ")");
                }
            }
        }catch(Exception e){
            Log.debug(getClass()," fillInDBPoolServer() exception getting server from stats: ", e);
        }
        return propsList;
    }

    public ModelAndView getLog4jProperties(HttpServletRequest request, HttpServletResponse response)throws CommandExecutionException{
        Map model = new HashMap();
        User user = (User)sessionMgr.getUser(request);
        String accOption = (String)sessionMgr.getAccountOption(request);
        Account account = null;
        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            account = (Account) _accounts.get(0);
        }

        try{
            String serverIP = getInArg(request, "SERVER_IP");
            //Add account and user details
            Map<String, String> requestMap = new HashMap<String, String>();
            String accountId = ""; String accountName = "ALL";
            if (account != null && account.getAccountId() != null) {
                accountId = account.getAccountId();
                accountName = account.getAccountName();
            } else if (accOption != null && !"ALL".equalsIgnoreCase(accOption)) {
                accountId = accOption;   //Only the account id is chosen, look up the account name
                String tempAccountName = null;
                try {
                    AdminPersister ap = AdminPersister.getInstance();
                    tempAccountName = ap.getAccountNameForAccountId(accOption);
                } catch (Exception e) {
                    //Ignore - fall through
                }

                if (tempAccountName != null && !tempAccountName.isEmpty()) {
                    accountName = tempAccountName;
                }
            }

            requestMap.put("remoteAddr", request.getRemoteAddr());
            requestMap.put("remoteHost", request.getRemoteHost());
            requestMap.put("ACCOUNTID", accountId);
            requestMap.put("ACCOUNTNAME", accountName) ;
            requestMap.put("USERID", user.getId());
            requestMap.put("USERNAME", user.getUserName());
            requestMap.put("SERVER_IP",serverIP);

            //Work to do.
            requestMap.put("actionReq",  getInArg(request,"actionReq"));
            requestMap.put("actionSet",  getInArg(request,"actionSet"));
            requestMap.put("loggerLevelChng",  getInArg(request,"loggerLevelChng"));
            requestMap.put("targetOperation", getInArg(request,"operation"));
            requestMap.put("targetLogger",    getInArg(request,"logger"));
            requestMap.put("targetLogLevel",  getInArg(request,"newLogLevel"));
            requestMap.put("newThreshold", getInArg(request,"newThreshold"));
            requestMap.put("appender",     getInArg(request, "appender"));


             //Filters
            requestMap.put("logParentFilter",    getInArg(request,"logParentFilter"));
            requestMap.put("logNameFilterType",  getInArg(request,"logNameFilterType"));
            requestMap.put("logNameFilter",  getInArg(request,"logNameFilter"));
            //Don't allow filters to store -- Select -- value.
            if (requestMap.get("actionReq") != null && "filter".equalsIgnoreCase(requestMap.get("actionReq")) ) {
                if (requestMap.get("logParentFilter") == null || "-- Select --".equalsIgnoreCase(requestMap.get("logParentFilter"))) {
                    requestMap.put("logParentFilter", null);
                }
                if (requestMap.get("logNameFilterType") == null || "-- Select --".equalsIgnoreCase(requestMap.get("logNameFilterType"))) {
                    requestMap.put("logNameFilterType", null);
                }
            }

            //Locale for this call
            requestMap.put("localeContextHolderLocale", LocaleContextHolder.getLocale().toLanguageTag());

            Log.debug(getClass(),()-> "requestMap:\n\r" + requestMap);
            try{
              model.putAll(SystemManager.getSystem(serverIP).getLocalLog4jProperties(requestMap));
            }
            catch(Exception ex){
                Log.debug(getClass(),()-> " getLog4jProperties() error; ", ex);
            }

            //Add server identifier info
            model = fillinServerIdentificationForDisplay(serverIP, model);

            model.putAll(requestMap);
            for (Object key : model.keySet()) {
                request.setAttribute(String.valueOf(key), model.get(key));
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        boolean isAdmin = (user.hasRight("ADMIN_RIGHTS") || user.hasRight("SERVER_LOG_CONFIGURATION_RIGHTS"));
        if (isAdmin) {
            model.put("SERVER_LOG", true);
        } else {
            model.put("SERVER_LOG", false);
        }

        return new ModelAndView(log4jView, model);
    }


    private String getInArg(HttpServletRequest request, String key) {
        String value = (String) request.getAttribute(key);
        if(value == null || value.isEmpty()) {
            value = request.getParameter(key);
        }
        return value;
    }

    //logworkflow
    public  ModelAndView getLogWorkflowProperties(HttpServletRequest request, HttpServletResponse response)throws CommandExecutionException{
        Map model = new HashMap();

        User user = (User) sessionMgr.getUser(request);
        String accOption = (String) sessionMgr.getAccountOption(request);

        Account account = null;
        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            account = (Account) _accounts.get(0);
        }

        try{
            String serverIP = getInArg(request, "SERVER_IP");
            //Add account and user details
            Map<String, String> requestMap = new HashMap<>();
            String accountId = ""; String accountName = "ALL";
            if (account != null && account.getAccountId() != null) {
                accountId = account.getAccountId();
                accountName = account.getAccountName();
            } else if (accOption != null && !"ALL".equalsIgnoreCase(accOption)) {
                accountId = accOption;   //Only the account id is chosen, look up the account name
                String tempAccountName = null;
                try {
                    AdminPersister ap = AdminPersister.getInstance();
                    tempAccountName = ap.getAccountNameForAccountId(accOption);
                } catch (Exception e) {
                    //Ignore - fall through
                }

                if (tempAccountName != null && !tempAccountName.isEmpty()) {
                    accountName = tempAccountName;
                }
            }

            requestMap.put("remoteAddr", request.getRemoteAddr());
            requestMap.put("remoteHost", request.getRemoteHost());
            requestMap.put("ACCOUNTID", accountId);
            requestMap.put("ACCOUNTNAME", accountName);
            requestMap.put("USERID", user.getId());
            requestMap.put("USERNAME", user.getUserName());
            requestMap.put("SERVER_IP",serverIP);

            //Work to do if posting to self.
            requestMap.put("actionReq",  getInArg(request,"actionReq"));
            requestMap.put("actionSet",  getInArg(request,"actionSet"));
            requestMap.put("loggerLevelChng",  getInArg(request,"loggerLevelChng"));
            requestMap.put("targetOperation", getInArg(request,"operation"));
            requestMap.put("targetLogger",    getInArg(request,"logger"));
            requestMap.put("targetLogLevel",  getInArg(request,"newLogLevel"));

            requestMap.put("workflow",  getInArg(request, "WORKFLOW_"));

            Log.debug(getClass(),()-> "requestMap:\n\r" + requestMap);
            try{
              model.putAll(SystemManager.getSystem(serverIP).getLogWorkflowProperties(requestMap));
            }
            catch(Exception ex){
                Log.debug(getClass(),()-> " getLogWorkflowProperties() error; ", ex);
            }
            ArrayList<Account> _sessAccs = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
            model.put("ACCOUNTS", _sessAccs);

            //Get selected WfG or set default.
            String wfGroup = request.getParameter("wfgSelect");
            if(wfGroup == null) {
                wfGroup = (String) request.getSession().getAttribute("WORKFLOW_GROUP");
            }
            if(wfGroup == null) {
                wfGroup ="ALL";
            }
            if(wfGroup != null){
                String[] theSplit = wfGroup.split("/");
                if (theSplit != null && theSplit.length > 1) {
                    wfGroup = theSplit[1];
                }
            }


            //Get the WFGroups for account for this dropdown list
            Map wfGroupsForAccount = wfMgrController.getWfItemsSel(request, accountName, wfGroup , true, true);
            model.put("WORKFLOW_GROUPS", wfGroupsForAccount);



            //Add server identifier info
            model = fillinServerIdentificationForDisplay(serverIP, model);

            model.putAll(requestMap);
            for (Object key : model.keySet()) {
                request.setAttribute(String.valueOf(key), model.get(key));
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        boolean isAdmin = (user.hasRight("ADMIN_RIGHTS") || user.hasRight("WORKFLOW_LOG_CONFIGURATION_RIGHTS"));
        if (isAdmin) {
            model.put("WORKFLOW", true);
        } else {
            model.put("WORKFLOW", false);
        }

        return new ModelAndView(logworkflowView, model);
    }


    private boolean isLoggerInFilter(Logger logger, String logNameFilter, String logNameFilterType){
        boolean retVal = false;
        try {
            if (logNameFilter != null && !logNameFilter.isEmpty()) {
                if ("contains".equals(logNameFilterType) && logger.getName().contains(logNameFilter)) {
                    retVal = true;
                } else if ("endsWith".equals(logNameFilterType) && logger.getName().endsWith(logNameFilter)) {
                    retVal = true;
                } else if ("equals".equals(logNameFilterType) && logger.getName().equals(logNameFilter)) {
                    retVal = true;
                } else if ("startsWith".equals(logNameFilterType) && logger.getName().startsWith(logNameFilter)) {
                    retVal = true;
                }
            } else {
                retVal = true;
            }
        }catch(Exception e){e.printStackTrace();}
        return retVal;
    }
    private String certMgrView;

    public ModelAndView dwnldJks(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException, KeyStoreException, IOException {
        Map model = new HashMap();
        StringBuffer errors = new StringBuffer();

        String aliasName = null;
        try {
            aliasName = (String) request.getAttribute("FILE");
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("FILE", aliasName);

            String serverIp = sessionMgr.getServerIp(request);

            byte[] byteArr = SystemManager.getSystem(serverIp).downloadJksOnCluster(requestParams);

            if(byteArr != null && byteArr.length>0) {
                try {
                    response.setContentType("application/octet-stream");
                    response.setHeader("Content-Disposition", "attachment; filename=" + aliasName);
                    BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream());
                    out.write(byteArr);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    Log.error(getClass(), e.getMessage(), e);
                }
            } else {
                errors.append("Downloading JKS failed").append("<BR>");
            }

            if(errors!= null && errors.length() > 0) {
                request.getSession().setAttribute("MSG_PROBLEM", errors);
            }

            return new ModelAndView(configView, model);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return new ModelAndView(certMgrView, model);
    }


}
