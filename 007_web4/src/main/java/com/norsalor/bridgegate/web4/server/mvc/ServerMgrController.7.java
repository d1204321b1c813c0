package com.norsalor.bridgegate.web4.server.mvc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.util.FormatDescription;
import com.norsalor.util.FormatIdentification;
import com.norsalor.util.log.Log;
import com.sun.syndication.io.XmlReader;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

public class ServerMgrController extends ExtMultiActionController {
	
	/**
	 * Session manager
	 */
	private SessionManager sessionMgr;
	
	/** 
	 * The configuration view
	 */
	private String configView;
	
	/** 
	 * Server Manager service
	 */
	private IServerService serverService;	
	
	private Msger msger;
	
	private String filePath = "";
	
	/**
	 * Fetch the times for all servers in cluster.
	 * @param request
	 * @param response
	 * @return
	 * @throws CommandExecutionException
	 */
	public String getServerClusterCurrentTimes(HttpServletRequest request,
								HttpServletResponse response)
				throws CommandExecutionException {
		String retVal = "";
		try {
			retVal = serverService.getServerClusterCurrentTimes();

		} catch (Exception ex) {
			if (Log.isDebug(this.getClass()))
				Log.debug(getClass(), "", ex);
		}
		if (retVal == null || retVal.isEmpty())
			retVal = "";
		return retVal;
		}
	
	/**
	 * Gets the default URL for a given database type
	 * 
	 * @param request
	 * @param databaseType
	 * @return
	 */
	public static String getDefaultURLForDatabaseType(HttpServletRequest request, String databaseType) throws CommandExecutionException	{
		String databaseTypeDefaultURL = null;
		try {
			HashMap dbs = BridgeGateController.getInstance().getDatabaseDrivers();
			if (databaseType != null && databaseType.trim().length() > 0) {
				HashMap attrMap = (HashMap)dbs.get(databaseType);
				databaseTypeDefaultURL = (String)attrMap.get("DEFAULT_URL");
			}
		} catch (Exception e) {
		}
		return databaseTypeDefaultURL != null ? databaseTypeDefaultURL : "";
	}
	
	/**
	 * Refresh Bridgegate configuration
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws CommandExecutionException
	 */
	public ModelAndView refreshBGCfg(HttpServletRequest request,
			HttpServletResponse response)
					throws CommandExecutionException {			
		User user = (User) sessionMgr.getUser(request);
		String serverIP = (String)request.getAttribute("SERVER_IP");
		if (serverIP == null) {
			serverIP = request.getParameter("SERVER_IP");
		}
    	Map model = serverService.refreshConfiguration(LocaleContextHolder.getLocale(), serverIP);
    	model.put("SERVER_IP", serverIP);
    	msger.INFO(LocalizedText.getLocalizedString("REFRESHED_BGXML", LocaleContextHolder
				.getLocale()), "Success. Bridgegate xml was refreshed ");
    	getDownloadableFiles(request, response, model);
		
		addServerConfigRights(request,model);
		return new ModelAndView(configView, model);
	}
	
	public void afterPropertiesSet() throws Exception {
		
	}
	
	/**
	 * return a boolean value of true or false for a valid wfKey
	 * 
	 * @param wfKey
	 * @return boolean
	 * @throws Exception
	 */
	private boolean isValid(String wfKey) throws Exception {
		boolean retVal = false;
		try {
			if ( wfKey != null && !wfKey.isEmpty() 
					&& !"SELECT".equals(wfKey)
					&& !"ALL".equals(wfKey)) {
				retVal = true;
			}
		} catch (Exception e) {
			
		}
		return retVal;
	}
	
	/**
	 * logs a user restart event
	 * 
	 * @param user
	 * @param account
	 * @param stats
	 */
	private void logRestartEvent(User user,
			Account account, ServerLoadStats stats) {
		try {
			UserEvent userEvent = new UserEvent();
			userEvent.setAccountId(account != null ? account.getAccountId() : null);
			userEvent.setUserId(user.getId());
			userEvent
					.setType("SERVER_MANAGEMENT_HISTORY_");
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
					"RESTART_LOG", LocaleContextHolder.getLocale()));
			dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
			dt.setNextPlaceHolder(account != null ? account.getAccountName() : "UNKNOWN");
			dt.setNextPlaceHolder(stats.getName());
			dt.setNextPlaceHolder(stats.getURL());
			userEvent.setDescription(dt.getText());
			UserEventPersister.logEvent(userEvent);
		} catch (Exception e) {
			
		}
	}

	/**
	 * logs a user start event
	 * 
	 * @param user
	 * @param account
	 * @param stats
	 */
	private void logStartEvent(User user,
			Account account, ServerLoadStats stats) {
		try {
			UserEvent userEvent = new UserEvent();
			userEvent.setAccountId(account != null ? account.getAccountId() : null);
			userEvent.setUserId(user.getId());
			userEvent
					.setType("SERVER_MANAGEMENT_HISTORY_");
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
					"START_LOG", LocaleContextHolder.getLocale()));
			dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
			dt.setNextPlaceHolder(account != null ? account.getAccountName() : "UNKNOWN");
			dt.setNextPlaceHolder(stats.getName());
			dt.setNextPlaceHolder(stats.getURL());
			userEvent.setDescription(dt.getText());
			UserEventPersister.logEvent(userEvent);
		} catch (Exception e) {
			
		}
	}

	/**
	 * logs a user stop event
	 * 
	 * @param user
	 * @param account
	 * @param stats
	 */
	private void logStopEvent(User user,
			Account account, ServerLoadStats stats) {
		try {
			UserEvent userEvent = new UserEvent();
			userEvent.setAccountId(account != null ? account.getAccountId() : null);
			userEvent.setUserId(user.getId());
			userEvent
					.setType("SERVER_MANAGEMENT_HISTORY_");
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
					"STOP_LOG", LocaleContextHolder.getLocale()));
			dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
			dt.setNextPlaceHolder(account != null ? account.getAccountName() : "UNKNOWN");
			dt.setNextPlaceHolder(stats.getName());
			dt.setNextPlaceHolder(stats.getURL());
			userEvent.setDescription(dt.getText());
			UserEventPersister.logEvent(userEvent);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Returns the files available for download, grouped by server
	 * @param request
	 * @param response
	 * @param serverIP
	 * @return
	 * @throws CommandExecutionException
	 */
	public Map<ServerLoadStats, List<FileProperties>> getDownloadableFilesMap(HttpServletRequest request,
							HttpServletResponse response, String serverIP) throws CommandExecutionException {
		Map<ServerLoadStats, List<FileProperties>> retMap = null;
		try {
			retMap = serverService.getDownloadableFilesMap(
					LocaleContextHolder.getLocale(), serverIP);
			
		} catch (Exception e) {
			Log.debug(getClass(), " getDownloadableFilesMap() ", e);
		}
		return retMap;
	}
	
	/**
	 * Returns the pooled data source properties, grouped by server
	 * @param request
	 * @param response
	 * @return
	 * @throws CommandExecutionException
	 */
	public Map<ServerLoadStats, List<Properties>> getComboPooledDataSourcePropertiesMap(HttpServletRequest request, HttpServletResponse response) 
			throws CommandExecutionException {
		Map<ServerLoadStats, List<Properties>> retMap = null;
		try {
			retMap = serverService.getComboPooledDataSourcePropertiesMap(
					LocaleContextHolder.getLocale());
			
		} catch (Exception e) {
			Log.debug(getClass(), " getComboPooledDataSourcePropertiesMap() ", e);
		}
		return retMap;
	}
	
	public void restartLog4j() {
	}
	
	/**
	 * checks to see if a file is binary
	 * 
	 * @param fileStatsMap
	 * @param inFileName
	 * @param request
	 * @return
	 */
	private boolean isBinaryFile(Map<String, String> fileStatsMap, String inFileName,
			HttpServletRequest request) throws Exception {
		
		boolean retVal = false;
		
		// Clear the BINARY_FILE_EXCEPTION_MSG
		request.getSession()
				.setAttribute("BINARY_FILE_EXCEPTION_MSG", null);

		String filePathUpToTmp = SystemManager.getFileEJB().prefixFile(
				"tmp", 2);
		String fileName = null;
		if (fileStatsMap != null) {
			fileName = fileStatsMap.get("FILE_NAME");
		}
		String filePathUpToArchive = filePathUpToTmp.substring(0,(filePathUpToTmp.lastIndexOf("/") + 1));
        String filePathUpToTmpFile = "";
        if (fileName != null) {
			filePathUpToTmpFile = (filePathUpToArchive + fileName);
        } else {
        	filePathUpToTmpFile = (filePathUpToTmp + "/" + inFileName);
        }
		File file = new File(filePathUpToTmpFile);
		FormatDescription fd = FormatIdentification.identify(file);
		if (fd != null) { // If null, it's not a binary file
			retVal = true;
		}
		
		return retVal;
	}
	
	/**
	 * return the unicode format of a file
	 * @param inFileName 
	 * 
	 * @return "UTF-16" for UTF-16 files, otherwise null
	 * @throws Exception
	 * 
	 */
	private String getUnicodeEncoding(String inFileName) throws Exception {
		
	    filePath = "";
		String filePathUpToTmp = SystemManager.getFileEJB().prefixFile(
				"tmp", 2);
		String filePathUpToArchive = filePathUpToTmp.substring(0,(filePathUpToTmp.lastIndexOf("/")+ 1));
		File dir = new File(filePathUpToArchive);
		
		traverseFiles(dir.listFiles(), inFileName);
		
		XmlReader xr = new XmlReader(new File(filePath));
		try {
			String fileEncoding = xr.getEncoding();
			if (fileEncoding.equals("UTF-16") || fileEncoding.equals("UTF-16BE") || fileEncoding.equals("UTF-16LE")) {
				return "UTF-16";
			}
		} finally {
			xr.close();
		}
		return null;
	}
	
	private void traverseFiles(final File[] files, String inFileName) {

		for (final File file : files) {

			if (file.isDirectory()) {
				traverseFiles(file.listFiles(), inFileName);
			} else if (file.isFile() && file.getName().equals(inFileName)) {
				filePath = file.getAbsolutePath();
			}

		}
	}
	
	/**
	 * Parse the dataConnections string and returns it as a list of DataConnection objects.
	 * The account name is ignored.
	 * 
	 * @param accountName
	 * @param dataConnections
	 * @return
	 */
	@Deprecated
	public List<DataConnection> parseDataConnections(String accountName, String dataConnections) {
		return parseDataConnections(dataConnections);
	}
	
	/**
	 * Parse the dataConnections string and returns it as a list of DataConnection objects
	 * 
	 * @param dataConnections
	 * @return
	 */
	public List<DataConnection> parseDataConnections(String dataConnections) {
		List<DataConnection> connections = new ArrayList<DataConnection>();
		while(true) {
			dataConnections = dataConnections.substring("\u001d".length());
			try {
				String completeDataConnection = "";
				if (dataConnections.indexOf("\u001d") != -1) {
					
					completeDataConnection = dataConnections.substring(0, dataConnections.indexOf("\u001d"));
					dataConnections = dataConnections.substring(dataConnections.indexOf("\u001d"));
					String connectionName = completeDataConnection.substring(0, completeDataConnection.indexOf("\u001e"));
					String connectionData = completeDataConnection.substring(completeDataConnection.indexOf("\u001e") + "\u001e".length());
					
					// Create a DataConnection object
					DataConnection dc = new DataConnection(URLDecoder.decode(connectionName,"UTF-8"),
							URLDecoder.decode(connectionData,"UTF-8"));
					connections.add(dc);
						
				} else {
					completeDataConnection = dataConnections;
					String connectionName = completeDataConnection.substring(0, completeDataConnection.indexOf("\u001e"));
					String connectionData = completeDataConnection.substring(completeDataConnection.indexOf("\u001e") + "\u001e".length());
					
					// Create a DataConnection object
					DataConnection dc = new DataConnection(URLDecoder.decode(connectionName,"UTF-8"),
							URLDecoder.decode(connectionData,"UTF-8"));
					connections.add(dc);
					break;
					
				}
			} catch (Exception e) {
				Log.debug(this.getClass(),"Exception: "+e.getMessage(),e);
			}
			
		}
		
		return connections;
	}
	
	/**
	 * Save Dataconnections to DB
	 * 
	 * @param request
	 * @param response
	 */
	public void saveDataConnection(HttpServletRequest request,
			HttpServletResponse response) {
		try {
			HashMap<String, String> props = null;
			PDCWrapper pdcw = null;
			//PDCList from the session (the list holds the pdc information for all poolAdapter/DataConnection)
			//PDC== pool adapter/Dataconnection
			//List of PDCWrapper
			List<PDCWrapper> pdcList = (ArrayList<PDCWrapper>) request.getSession().getAttribute("PDCLIST");
			String accountName = request.getParameter("accountName");
			String pdcDirection = request.getParameter("pdcDirection");
			String connName = request.getParameter("connName");
			
			//checks to see if the user has clicked on a different connection
			//compare the connName/direction/accountName
			//check the PDCList and get the PDCWrapper object for the current ConnName
			
			if (pdcList != null && !pdcList.isEmpty()) {
				
				pdcw = pdcList.get(0);
				
				if (pdcw == null || accountName == null || !accountName.equals(pdcw.getAccountName()) 
						|| pdcDirection==null || !pdcDirection.equals(pdcw.getDirection())
						|| connName==null || !connName.equals(pdcw.getConnName()) ) {
					//the connname/direction/accountName doesn't match the first pdcList entry
					List pds = null;
					String accountId = null;
					try {
						AdminPersister ap = AdminPersister.getInstance();
						accountId = ap.getAccountIdForAccountName(accountName);
					} catch (Exception e) {
						Log.debug(getClass()," error getting AccountId For AccountName ",e);
					}

					//using accountName/connName/direction retrieve information from DB (BGPersister)
					String pdc = BridgegatePersister.getInstance().getDataConnection(accountName,connName, pdcDirection);
					if( pdc !=null && !pdc.isEmpty()){
						try{
							//returns a list of data connections
							pds = parseDataConnections(accountName, pdc);
						} catch(Exception e){
							Log.debug(getClass()," error parsing DataConnections ",e);
						}
						//now retrieve out the data connection for this accountName/connName/direction
						//create a PDCWrapper instance and store it in the session list
						if(pds != null && pds.size()==1){
							//should only have 1 matching
							DataConnection dc = (DataConnection) pds.get(0);
							pdcw = new PDCWrapper( accountId, accountName, dc.getName(), dc.getDirection(), dc, dc.getType());
							if( pdcw != null ){
								User _sessionUser = (User) sessionMgr.getUser(request);
								pdcw.setActiveUser(_sessionUser);
								//add to the pdcList
								pdcList.add(pdcw);
							}
						}			
					}
					
				}

				//now get the props from the PDCWrapper (PDC==pool adapter/dataconnection item)
				props = (HashMap<String, String>) pdcw.getDataConnection().getProps().clone();
				
				if (props==null)
					props = new HashMap<String, String>();
			}
			
			//pdcKey = attribute key
			List<String> pdcAdapterKeyList = pdcw.getPDCAdapterKeyList();
			
			/*
			 * remove all keys that are not in the pdcAdapterKeyList; but still remain
			 * in the props being returned from the middleware(bridgegate server)
			 */
			try {
				for (Iterator<String> keyIterator = props.keySet().iterator(); keyIterator.hasNext();) {
					String key = keyIterator.next();
					if (pdcAdapterKeyList!=null && !pdcAdapterKeyList.contains(key))
						keyIterator.remove();
				}
			} catch (Exception e) {
				Log.debug(this.getClass(),
						"Exception: "+e.getMessage(),e);
			}
			
			//pdcKey = attribute key
			try{
				for(String pdcKey:pdcAdapterKeyList){
					String formValue = request.getParameter("arg_" + pdcKey);
					pdcw.setPDCProperty(props, pdcKey, formValue,request);
				}
			} catch (Exception e) {
				Log.debug(this.getClass(),
						"Exception: "+e.getMessage(),e);
			}
			
			try{
				//only need one pair for the connection name
				Map<String,String> connection = new HashMap<String,String>();
				String connectionname = URLEncoder.encode(pdcw.getDataConnection().getName(),"UTF-8")+ "%1D" + pdcw.getDataConnection().getDirection();
				connection.put(connectionname, URLEncoder.encode(props.toString(),"UTF-8"));
				User user = (User) sessionMgr.getUser(request);
				user.setIpAddressAction(request.getRemoteAddr() + "/" + request.getRemoteHost());
				BridgegatePersister.getInstance().updateDataConnectionForAccount(connection, accountName,null,user);
			} catch (Exception e) {
				Log.debug(this.getClass(),"Exception: "+e.getMessage(),e);
			}
			
			try{
				
				// Remove any cached connection pools associated with this account
				// since they will now be outdated	
				ISystem sysBean = SystemManager.getSystem();
				sysBean.clearPredefinedPools(accountName);				
				
				sysBean.clearDataConnectionCache();
				
			} catch(Exception e){
				Log.error(this.getClass(),e.getMessage(),e);
			}
			
		} catch (Exception ex) {

			Log.debug(this.getClass(),"Exception: "+ex.getMessage(),ex);

		}

	}
	
}
