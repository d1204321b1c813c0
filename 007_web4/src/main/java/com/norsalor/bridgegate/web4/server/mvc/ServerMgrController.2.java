package com.norsalor.bridgegate.web4.server.mvc;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.core.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

public class ServerMgrController extends ExtMultiActionController
{
	private SessionManager sessionMgr;
	private String statsView;
	private String logView;
	private String chartView;
	private String configView;
	private String statsListView;

	private IServerService serverService;

	@SuppressWarnings("unchecked")
	public ModelAndView statsView(
						  final HttpServletRequest request,
						  final HttpServletResponse response) 
	  throws CommandExecutionException, InterruptedException
	{
		Map model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		final User user = (User)this.sessionMgr.getUser(request);

		String accountName = "";
		Account account = new Account();
		final ArrayList<Account> _accounts =  (ArrayList<Account>)sessionMgr.getAccountRefs(request);
		if (_accounts != null && _accounts.size() == 1) {
			accountName = ((Account)_accounts.get(0)).getAccountName();
			account = (Account)_accounts.get(0);
			
			
		}
		else {
			accountName = "ALL"; // Not bound to a single account.
			account = new Account();
		}
		
		// Handle restart or stop requests.
		String serverURL = (String)request.getAttribute("SERVER_URL");
		if (mode != null && mode.equals("RESTARTSERVER")) {
			initiateStartServer(user,accountName, account, serverURL, true);	  
		}
		if (mode != null && mode.equals("STOPSERVER")) {
			initiateStopServer(user,accountName, account, serverURL);	  
		  
		}


		
		

		// Cluster bind error warning.
		if (BridgeGateController.getClusterBindErrorWarning() != null && BridgeGateController.getClusterBindErrorWarning().length() > 0) {
			
			model.put("CLUSTER_BIND_WARNING", TextUtil.formatStrForTD(BridgeGateController.getClusterBindErrorWarning(), 550).replaceAll("<br>"," "));					
		}
		
		this.refreshSystemWarnings(request);
		
	    if(user.hasRight("ADMIN_RIGHTS")) {
	    	model.put("SHOW_ALL",true);
	    }
	    else model.put("SHOW_ALL",false);
	    
	    if(user.hasRight("ACTION_RIGHTS") || user.hasRight("ADMIN_RIGHTS")) {	    	
	    	model.put("SHOW_ACTION",true);
	    }
	    if(user.hasRight("ADMIN_RIGHTS") || user.hasRight("VIEW_RIGHTS")) {
	    	
	    	model.put("SHOW_VIEW",true);
	    }
	    if(user.hasRight("ADMIN_RIGHTS") || 
	       user.hasRight("CERT_MGR_RIGHTS") || 
	       user.hasRight("CERT_MGR_RIGHTS_VIEW") || 
	       user.hasRight("CERT_MGR_RIGHTS_DELETE") ||  
	       user.hasRight("CERT_MGR_RIGHTS_ADD") ||
	       user.hasRight("SERVER_CONFIG_RIGHTS") ||
	       user.hasRight("SERVER_CONFIG_RIGHTS_VIEW") ||
	       user.hasRight("SERVER_LOG_CONFIGURATION_RIGHTS") ||
	       user.hasRight("WORKFLOW_LOG_CONFIGURATION_RIGHTS") ||
	       user.hasRight("KERBEROS_ADMINISTRATION_RIGHTS") 
	       ) {
	    	model.put("SHOW_CONFIGURE",true);
	    }
	    else model.put("SHOW_CONFIGURE",false);   
	    
	    model.put("USER_RIGHTS", StringUtils.join(user.getPermissionNames(), ","));
		
		return new ModelAndView(getStatsView(), model);
	}
	
	
	@SuppressWarnings("unchecked")
	public ModelAndView statsListView(
						  final HttpServletRequest request,
						  final HttpServletResponse response) 
	  throws CommandExecutionException, InterruptedException
	{
		Map model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		final User user = (User)this.sessionMgr.getUser(request);

		String accountName = "";
		Account account = new Account();
		final ArrayList<Account> _accounts =  (ArrayList<Account>)sessionMgr.getAccountRefs(request);
		if (_accounts != null && _accounts.size() == 1) {
			accountName = ((Account)_accounts.get(0)).getAccountName();
			account = (Account)_accounts.get(0);
			
			
		}
		else {
			accountName = "ALL"; // Not bound to a single account.
			account = new Account();
		}
		
		// Handle restart or stop requests.
		String serverURL = (String)request.getAttribute("SERVER_URL");
		if (mode != null && mode.equals("RESTARTSERVER")) {
			initiateStartServer(user,accountName, account, serverURL, true);	  
		}
		else if (mode != null && mode.equals("STOPSERVER")) {
			initiateStopServer(user,accountName, account, serverURL);	  
		}


		
		// Plug standard stats from our stats service.
		model.putAll(this.serverService.getServerStats(LocaleContextHolder.getLocale()));
		

		// Cluster bind error warning.
		if (BridgeGateController.getClusterBindErrorWarning() != null && BridgeGateController.getClusterBindErrorWarning().length() > 0) {
			
			model.put("CLUSTER_BIND_WARNING", TextUtil.formatStrForTD(BridgeGateController.getClusterBindErrorWarning(), 550).replaceAll("<br>"," "));					
		}
		
		this.refreshSystemWarnings(request);
		
	    if(user.hasRight("ADMIN_RIGHTS")) {
	    	model.put("SHOW_ALL",true);
	    }
	    else model.put("SHOW_ALL",false);
	    
	    if(user.hasRight("ACTION_RIGHTS") || user.hasRight("ADMIN_RIGHTS")) {	    	
	    	model.put("SHOW_ACTION",true);
	    }
	    if(user.hasRight("ADMIN_RIGHTS") || user.hasRight("VIEW_RIGHTS")) {
	    	
	    	model.put("SHOW_VIEW",true);
	    }
	    if(user.hasRight("ADMIN_RIGHTS") || 
	       user.hasRight("CERT_MGR_RIGHTS") || 
	       user.hasRight("CERT_MGR_RIGHTS_VIEW") || 
	       user.hasRight("CERT_MGR_RIGHTS_DELETE") ||  
	       user.hasRight("CERT_MGR_RIGHTS_ADD") ||
	       user.hasRight("SERVER_CONFIG_RIGHTS") ||
	       user.hasRight("SERVER_CONFIG_RIGHTS_VIEW") ||
	       user.hasRight("SERVER_LOG_CONFIGURATION_RIGHTS") ||
	       user.hasRight("WORKFLOW_LOG_CONFIGURATION_RIGHTS") ||
	       user.hasRight("KERBEROS_ADMINISTRATION_RIGHTS") 
	       ) {
	    	model.put("SHOW_CONFIGURE",true);
	    }
	    else model.put("SHOW_CONFIGURE",false);   
	    
	    model.put("USER_RIGHTS", StringUtils.join(user.getPermissionNames(), ","));
		
		return new ModelAndView(getStatsListView(), model);
	}
	
	

	private void initiateStartServer(final User user, final String currentOrg,  final Account account, String serverURL, final boolean isRestart) {
		
		// Parse out URL and port information
		if (serverURL != null && serverURL.equalsIgnoreCase("ALLSERVERS")) {
			
			// The current server is handled last.
			InetAddress curServer = SystemManager.getCluster().getSelf().getSocketAddress().getAddress();
			ServerLoadStats statsSelf = null;
			for(ServerLoadStats stats : SystemManager.getServerClusterStats()) {
				if (stats.isServer(curServer)) statsSelf = stats.copy();
				else { 
					if (isRestart) this.reStartServer(user,  currentOrg,  account, stats);
					else this.startServer(user,  currentOrg,  account, stats);	  
				}
			}
			if (statsSelf != null) {
				if (isRestart) this.reStartServer(user,  currentOrg,  account, statsSelf);
				else this.startServer(user,  currentOrg,  account, statsSelf);	  
			}
		}
		else if (serverURL != null) {
			
			try {
			 
				serverURL = URLDecoder.decode(serverURL,"UTF-8");
				URI uri = new URI("bridgegate://" + serverURL);
				InetSocketAddress addr = new InetSocketAddress(uri.getHost(),uri.getPort());
				
				// Get the server.
				for(Member m : Option.from(SystemManager.getCluster().getMember(addr))) {
					if (isRestart) this.reStartServer(user,  currentOrg,  account, SystemManager.getCluster().getServerLoadStats(m));
					else this.startServer(user,  currentOrg,  account, SystemManager.getCluster().getServerLoadStats(m));	  
				}

			} catch (URISyntaxException e) {
				Log.warn(this.getClass(),  "Could not retrieve URI for " + serverURL);
			} catch (UnsupportedEncodingException e) {
				Log.warn(this.getClass(),  "Could not decode server URL for " + serverURL);
			}
		}				
	}
	
	private void initiateStopServer(final User user, final String currentOrg,  final Account account, String serverURL) {
		
		// Parse out URL and port information
		if (serverURL != null && serverURL.equalsIgnoreCase("ALLSERVERS")) {
			
			// The current server is handled last.
			InetAddress curServer = SystemManager.getCluster().getSelf().getSocketAddress().getAddress();
			ServerLoadStats statsSelf = null;
			for(ServerLoadStats stats : SystemManager.getServerClusterStats()) {
				if (stats.isServer(curServer)) statsSelf = stats.copy();
				else { 
				   this.stopServer(user,  currentOrg,  account, stats);	
				}
			}
			if (statsSelf != null) {
				this.stopServer(user,  currentOrg,  account, statsSelf);				
			}
		}
		else if (serverURL != null) {
			
			try {
			 
				serverURL = URLDecoder.decode(serverURL,"UTF-8");
				URI uri = new URI("bridgegate://" + serverURL);
				InetSocketAddress addr = new InetSocketAddress(uri.getHost(),uri.getPort());
				
				// Get the server.
				for(Member m : Option.from(SystemManager.getCluster().getMember(addr))) {
					this.stopServer(user,  currentOrg,  account, SystemManager.getCluster().getServerLoadStats(m));
				}

			} catch (URISyntaxException e) {
				Log.warn(this.getClass(),  "Could not retrieve URI for " + serverURL);
			} catch (UnsupportedEncodingException e) {
				Log.warn(this.getClass(),  "Could not decode server URL for " + serverURL);
			}
		}				
	}
	
	private void stopServer(final User user, final String currentOrg, final Account account, final ServerLoadStats stats) {

		try {
		  this.logStopEvent(user, account, stats);
		} catch(Exception _ex) {
			
		}
		
		try {
			
		  for(final ISystem remote : SystemManager.getSystem(stats)) {
			  

			  // Run command line.
			  String stopCommand = "/bridgegate/bin/stopBG.bat";
			  if (GeneralUtil.isWindows == false) stopCommand = "systemctl stop bridgegate";
			  Log.info(this.getClass(), "Executing shutdown command: " + stopCommand);
			  remote.runLocalSystemCommand(stopCommand);

			  this.logStopEvent(user, account, stats);
		  }
		} catch(Exception _ex) {		
		}
	
	}

	private void reStartServer(final User user, final String currentOrg, final Account account, final ServerLoadStats stats) {

		try {
			this.logRestartEvent(user, account, stats);
		} catch(Exception _ex) {
			
		}
		
		try {
			
		  for(final ISystem remote : SystemManager.getSystem(stats)) {
			  

			  // Run command line.
			  String startCommand = "/bridgegate/bin/restartBG.bat";
			  if (GeneralUtil.isWindows == false) startCommand = "/bridgegate/bin/restartBG";
			  remote.runLocalSystemCommand(startCommand);

			  this.logRestartEvent(user, account, stats);
		  }
		} catch(Exception _ex) {		
		}
	
	}
	
	private void startServer(final User user, final String currentOrg, final Account account, final ServerLoadStats stats) {

		try {
		  this.logStartEvent(user, account, stats);
		} catch(Exception _ex) {
			
		}
		
		try {
			
		  for(final ISystem remote : SystemManager.getSystem(stats)) {
			  

			  // Run command line.
			  String startCommand = "/bridgegate/bin/startBG.bat";
			  if (GeneralUtil.isWindows == false) startCommand = "/bridgegate/bin/restartBG";
			  remote.runLocalSystemCommand(startCommand);

			  this.logStartEvent(user, account, stats);
		  }
		} catch(Exception _ex) {		
		}
	
	}
	
	
	
	public ModelAndView logView(
				final HttpServletRequest request,
				final HttpServletResponse response)
	throws CommandExecutionException, JsonGenerationException, JsonMappingException, IOException {
		
		final Map model = new HashMap();
		final User _user = (User)this.sessionMgr.getUser(request);

		
		
		String file = "";
		int linesBack = 0;
		
		String serverIP = (String)request.getAttribute("SERVER_IP");
		if (serverIP == null) serverIP = request.getParameter("SERVER_IP");
		
		String linesBackStr = (String)request.getAttribute("LOG_LINES_BACK");
		if (linesBackStr == null) linesBackStr = request.getParameter("LOG_LINES_BACK");
		
		String serverType = (String)request.getAttribute("SERVER_TYPE");
		if(serverType == null) {
			serverType = request.getParameter("SERVER_TYPE");
		}
		
		try {	
			if (linesBackStr != null)	linesBack = Integer.parseInt(linesBackStr);
			if(linesBackStr == null || linesBackStr.length()<0) linesBack = 50000;
				
			file = readFileContents("logs/server.log", linesBack, serverIP, serverType);
        	
			// Fill up from the rotated log if the current one is short.
			if(StringUtils.isNotBlank(file)){
				int fileCharcsSize = StringUtils.countMatches(file, "*");
				if(fileCharcsSize < linesBack){
					String file1 = readFileContents("logs/server.log.1", linesBack - fileCharcsSize, serverIP, serverType);
					
					if(StringUtils.isNotBlank(file1)){
						file = file1 + file;
					}
				}
			}
			
		} catch(Exception _ex) {
			_ex.printStackTrace();
			throw new CommandExecutionException("Exception getting server log " + _ex.getMessage(), _ex);
		}
		
		model.put("SERVER_TYPE", serverType);
		model.put("LOG_LINES_BACK",String.valueOf(linesBack));
		model.put("SERVER_IP", serverIP);
		model.put("LOG_MODEL", file);

		String mode = (String) request
		.getAttribute("ajaxmode");
		if (null == mode)
		{
			mode = request.getParameter("ajaxmode");
		}
		if (StringUtils.isNotEmpty(mode) && mode.equalsIgnoreCase("true"))
		{
			final Map model1 = new HashMap();
			model1.put("LOG_MODEL", file);
			response.setContentType("application/json");
			request.getSession().setAttribute("ajaxMode","true");
            final ObjectMapper mapper = new ObjectMapper();
            mapper.writeValue(response.getWriter(), model1);
            return null;
		}

		return new ModelAndView(getLogView(), model);
	}
	
	
	private String readFileContents(String fileName, int linesBack, String serverIP, String serverType) throws Exception{
		String file;
		
		if(serverType!= null && serverType.equals("WEBSERVER")){
			file = SystemManager.getFileEJB().locateFile(fileName, 4, linesBack, true, null);
		}else{
			file = SystemManager.getFileEJB().getFile(serverIP,fileName,4,linesBack,true);
		}
		return file;
		
	}
	
	public ModelAndView chartView(
			final HttpServletRequest request,
			final HttpServletResponse response)
			throws CommandExecutionException {

		final Map model = new HashMap();
		final HashMap formData = new HashMap();
		final StringBuffer errors = new StringBuffer();

		final String mode = (String) request.getAttribute("MODE");

		final User _user = (User)this.sessionMgr.getUser(request);
		
		

		String serverIP = (String)request.getAttribute("SERVER_IP");
		if(serverIP == null) {
			serverIP =(String)request.getParameter("SERVER_IP");
		}
		model.put("SERVER_IP", serverIP);
		
		String serverURL = (String)request.getAttribute("SERVER_URL");
		if(serverURL == null) {
			serverURL = (String)request.getParameter("SERVER_URL");
		}
		if(serverURL == null) {
		  serverURL = "127.0.0.1";	
		}
		model.put("SERVER_URL", serverURL);
		
		
		String startDateString = (String) request.getAttribute("START_DATE");
		if (startDateString == null)
			startDateString = (String) request.getParameter("START_DATE");
		String endDateString = (String) request.getAttribute("END_DATE");
		if (endDateString == null)
			endDateString = (String) request.getParameter("END_DATE");

		String startTimeString = (String) request.getAttribute("START_TIME");
		if (startTimeString == null)
			startTimeString = (String) request.getParameter("START_TIME");
		String endTimeString = (String) request.getAttribute("END_TIME");
		if (endTimeString == null)
			endTimeString = (String) request.getParameter("END_TIME");

		

		// Put in model.
		if (startDateString != null && startDateString.length() > 0)
			model.put("START_DATE", startDateString);
		if (endDateString != null && endDateString.length() > 0)
			model.put("END_DATE", endDateString);
		if (startTimeString != null && startTimeString.length() > 0)
			model.put("START_TIME", startTimeString);
		if (endTimeString != null && endTimeString.length() > 0)
			model.put("END_TIME", endTimeString);

		// Validate start and end times.
		if (startTimeString != null
				&& startTimeString.length() > 0
				&& (!TextUtil.isIntegralNumeric(startTimeString.substring(0,
						startTimeString.indexOf(":")))
						|| !TextUtil.isIntegralNumeric(startTimeString
								.substring(startTimeString.indexOf(":") + 1))
						|| Integer.parseInt(startTimeString.substring(0,
								startTimeString.indexOf(":"))) > 23 || Integer
						.parseInt(startTimeString.substring(startTimeString
								.indexOf(":") + 1)) > 59))
			errors.append("<br>"
					+ LocalizedText.getLocalizedString("ERR_STARTTIME_ENTRY",
							LocaleContextHolder.getLocale()));

		if (endTimeString != null
				&& endTimeString.length() > 0
				&& (!TextUtil.isIntegralNumeric(endTimeString.substring(0,
						endTimeString.indexOf(":")))
						|| !TextUtil.isIntegralNumeric(endTimeString
								.substring(endTimeString.indexOf(":") + 1))
						|| Integer.parseInt(endTimeString.substring(0,
								endTimeString.indexOf(":"))) > 23 || Integer
						.parseInt(endTimeString.substring(endTimeString
								.indexOf(":") + 1)) > 59))
			errors.append("<br>"
					+ LocalizedText.getLocalizedString("ERR_ENDTIME_ENTRY",
							LocaleContextHolder.getLocale()));

		if (startTimeString!=null && startTimeString.length() >= 1)
			startTimeString = startTimeString + ":00";
		else
			startTimeString = "00:00:00";

		if (endTimeString!=null && endTimeString.length() >= 1)
			endTimeString = endTimeString + ":59";
			else
				endTimeString = "23:59:59";
		
		Date startDate = GeneralUtil.parseDateyyyyMMdd(startDateString, startTimeString);
		Date endDate = GeneralUtil.parseDateyyyyMMdd(endDateString, endTimeString);
		
		

		// Validate date order.
		if (endDate!=null && startDate!=null && startDate.after(endDate))
			errors.append("<br>"
					+ LocalizedText.getLocalizedString("ERR_TIMESEQUENCE_ENTRY",
							LocaleContextHolder.getLocale()));
		
		// Default to the last day.
		if(startDate == null && endDate == null){
			Calendar nowcal = Calendar.getInstance();
			final Calendar yesterdaycal = (Calendar) nowcal.clone();
			yesterdaycal.add(Calendar.DATE,-1); 
			
			startDate = yesterdaycal.getTime();
			endDate = nowcal.getTime();
		}
		
		if (startDate != null)
			model.put("START_DT", startDate);
		
		

		// Take the form data we already have, and put it in a form headed for
		// the next page.
		if (errors != null && errors.length() > 0) {
			final Enumeration enumeration = request.getParameterNames();
			while (enumeration.hasMoreElements()) {
				final String key = (String) enumeration.nextElement();
				if (key.equals("transactionStatusFromForm")) {
					String[] values = ((String[]) request.getParameterValues(key));
					formData.put(key, values);
				} else {
					formData.put(key, request.getParameter(key));
				}
			}
		}
		
		// And now put the active model in too, in case we need any values.
		formData.putAll(model);

		model.put("FORM_DATA", formData);

		
		// If we are in validation mode - ensure we have warning messages.
		if (errors != null && errors.length() > 0) request.getSession().setAttribute("MSG_PROBLEM", errors);
		
		// initialise view to return
		String viewToReturn = this.getChartView();
		request.getSession().setAttribute("ACTIVE_USER_MODEL", _user);

		return new ModelAndView(viewToReturn, model);
	}
	
	
	
	public ModelAndView getServerConfig(
			final HttpServletRequest request,
			final HttpServletResponse response)
			throws CommandExecutionException {

		final Map model = new HashMap();
				
		getDownloadableFiles(request, response, model);
		addServerConfigRights(request, model);
		
		return new ModelAndView(configView, model);
	}


	// Extracts the IP from a "host(ip:port)" string.
	private String getIp(String hostAndIp){
		String ip = hostAndIp;
		try{
			String hostName="";
			String[] ipArray = null;
			if(StringUtils.isNotBlank(hostAndIp) && hostAndIp.contains("(")){
				int indexOf = hostAndIp.indexOf("(");
				int lastIndexOf = hostAndIp.lastIndexOf(")");
				hostName = hostAndIp.substring(indexOf+1, lastIndexOf);
				ipArray = hostName.split(":");
				ip = ipArray[0];
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ip;
	}

}
