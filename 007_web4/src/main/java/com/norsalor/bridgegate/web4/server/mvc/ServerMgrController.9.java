package com.norsalor.bridgegate.web4.server.mvc;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.util.CreateJKSData;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.oam.DatabaseBackupTransactionArchiver;
import com.norsalor.util.log.Log;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * Multi-action controller for the server management pages. Every view name is injected through its
 * setter, and each handler returns one of them with a model map.
 */
public class ServerMgrController extends ExtMultiActionController {
	private SessionManager sessionMgr;
	private String uploadZipView;
	private String fileContentsView;
	private String saveFileContentsView;
	private String sysSchedsView;
	private ListBoxInputUtil lbInputUtil;
	private IServerService serverService;
	private IGroupService groupService;
	private Msger msger;
	private String statsUploadZipView;
    private String restoreView;
    private String restoreListView;
    private String tpView;
    private String tpListView;
    private String certMgrView;
    private String certMgrListView;
	private String userInteractionsView;
	private String userInteractionsListView;
	private String addCertView;
	private String createCertView;
	private String deleteView;
	private String downloadView;
	private String uploadView;
	private String restoreKeystoreView;
	

	public ModelAndView sysSchedsView(HttpServletRequest request, HttpServletResponse response)
			throws CommandExecutionException {
		Map model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		User user = (User) sessionMgr.getUser(request);
		String accountName = "";
        Account account = new Account();
		ArrayList<Account> _accounts = (ArrayList)sessionMgr.getAccountRefs(request);
        // An Account is used only when exactly one account ref is in the session. Zero, several or
        // null refs fall back to "ALL" and a blank Account, which is then passed to event logging.
        if (_accounts != null && _accounts.size() == 1) {
            accountName = ((_accounts.get(0)).getAccountName());
            account =((_accounts.get(0)));
        } else {
            accountName = "ALL";
            account = new Account();
        }
        
        String accOption = (String)sessionMgr.getAccountOption(request);


		// Backup Now acts only on the two system schedule keys below, matched ignoring case. Any
		// other key does nothing and logs no event. A failing backup is only debug-logged, and the
		// page still renders.
		if ("BACKUPNOW".equalsIgnoreCase(mode)) {
			try { 
				String scheduleKey = (String)request.getAttribute("SCHED")	;
				if ("BridgeGateSystem/NONE/null/Database Backup Administrative Tables"
						.equalsIgnoreCase(scheduleKey)) {
					Scheduler.getInstance().runDBArchiver();
					// The user event is written only after the archiver call returns, so a backup
					// that throws leaves no history entry.
					logEvent(request, user, account, accOption);
				} else if ("BridgeGateSystem/NONE/null/Database Backup Transaction Tables"
						.equalsIgnoreCase(scheduleKey)) {
					 new DatabaseBackupTransactionArchiver()
							.initiateBackupManually();
					 logEvent(request, user, account, accOption);
				}
			} catch (Exception ex) { Log.debug(getClass(),
			"sysSchedsView() error running Backup Now:", ex);
			
			}
		}
		// The stats map is expected to hold an iterable under SERVER_STATS; the loop below casts
		// it without a check.
		model.putAll(serverService.getServerStats(LocaleContextHolder
				.getLocale()));
		String schedulerRunningHost = "<b>Scheduler Disabled</b>";
		// If more than one server reports a running scheduler, the last one in the list sets the
		// text. If none does, the "disabled" default stays.
		for (ServerLoadStats stats : (Iterable<ServerLoadStats>) model
				.get("SERVER_STATS")) {
			if (stats != null) {
				if (stats.isSchedulerRunning()) {
					schedulerRunningHost = "<b>Scheduler Running on:&nbsp;&nbsp;"
							+ LocalizedText.getLocalizedString("HOST_NAME",
									LocaleContextHolder.getLocale())
							+ "</b> "
							+ stats.getName()
							+ " ("
							+ stats.getURL()
							+ ")&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
							+ DateUtil.formatDateTime(new Date(),
									LocaleContextHolder.getLocale());
				}
			}
		}
		model.put("SCHEDULER_RUNNING_HOST", schedulerRunningHost);
		try {
			List<Schedule> activeSchedList = SystemManager.getSchedulerEJB()
					.getSystemSchedules();
			BridgeGateController.getInstance();
			List<Schedule> list = BridgegatePersister.getInstance().getSystemSchedules();
			List<Schedule> newList = new ArrayList<Schedule>();
			// Only persisted schedules that are also active in the scheduler are kept, in
			// persisted order, with next and last run times copied from the active entry.
			// Persisted schedules with no active match are dropped.
			for (Schedule sched : list) {
				for (Schedule activeSched : activeSchedList) {
					if (sched.getKeyString()
							.equals(activeSched.getKeyString())) {
						sched.setNextRunTime(activeSched.getNextRunTime());
						sched.setLastRunTime(activeSched.getLastRunTime());
						newList.add(sched);
						break;
					}
				}
			}
			// If loading schedules throws, SYSTEM_SCHEDULES is never put, so the view must handle
			// it being absent.
			model.put("SYSTEM_SCHEDULES", newList);
		} catch (Exception ex) {
			Log.debug(getClass(),
					"sysSchedsView() error getting system schedules error:", ex);
		}

		return new ModelAndView(getSysSchedsView(), model);
	}

    private void logEvent(HttpServletRequest request, User user, Account account, String accOption)
    throws CommandExecutionException {
    	groupService.logUserEvent(account, accOption, user, 
    			"BACKUP_NOW_HISTORY", request, LocaleContextHolder.getLocale());
    }

	/**
	 * The license expiry warning is shown in full once per session. Later calls pass null as the
	 * second argument, and the session flag records that it was printed.
	 */
	private void refreshSystemWarnings(HttpServletRequest request) {
		if (BridgeGateController.getInstance().isShowPortalErrors()) {
			for (String warning : SystemManager.getSystemWarnings()) {
				String println = warning;
				if (warning != null
						&& warning.startsWith("The BridgeGate Server license will expire in")) {
					if (sessionMgr.getPrintedLicenseWarning(request)) {
						println = null;
					} else {
						sessionMgr.setPrintedLicenseWarning(request, true);
					}
				}
				msger.WARN(TextUtil.formatStrForTD(warning, 550), println);
			}
		}
	}
	
	public ModelAndView userInteractionsView(
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Map model = new HashMap();
		try {
			
			String eventStartdate =   (String) request.getAttribute("eventStartdate");
			String eventEnddate   =   (String) request.getAttribute("eventEnddate");
			String submit   =   (String) request.getAttribute("submit");
			String clearFilter   =   (String) request.getAttribute("clearFilter");
			String eventUser   =   (String) request.getAttribute("eventUser");
			String eventType   =   (String) request.getAttribute("eventType");			
			String eventDescriptionFilter   =   (String) request.getAttribute("eventDescriptionFilter");			
			
			String mode = (String) request.getAttribute("MODE");
			
			// RESETFILTER discards every filter value, and the model below gets none of them, so
			// the form comes back empty.
			if("RESETFILTER".equals(mode)){
				eventStartdate = null;
				eventEnddate =   null;								
			    submit = null;
				clearFilter =  null;
				eventUser = null; 
				eventType =  null;
				eventDescriptionFilter = null;
			}
			
			User _sessionUser = (User) getSessionMgr().getUser(request);
			// This local service instance shadows the injected groupService field within this
			// method.
			IGroupService groupService = new GroupServiceImpl();
			// A failure filling either list box is printed and skipped, so the page still renders
			// without that attribute.
			try {
				request.setAttribute("USEREVENT_TYPES", lbInputUtil.listUserEventTypeBox(eventType,
						groupService.getAllUserEventTypes(),false,true));
			} catch (CommandExecutionException e) {
				e.printStackTrace(); }
			
			try {
				request.setAttribute("USEREVENT_USERS", lbInputUtil.listUserBox(eventUser,
						groupService.getAllUserEventUsers(),false,true));
			} catch (CommandExecutionException e) {
				e.printStackTrace(); 
			}
			
			// Filter values go back into the model only when not resetting, so the form keeps the
			// user's last input.
			if (!"RESETFILTER".equals(mode)) {
				model.put("eventStartdate",    eventStartdate);
				model.put("eventEnddate",      eventEnddate);
				model.put("submit",            submit);
				model.put("clearFilter",       clearFilter);
				model.put("eventUser",         eventUser);
				model.put("eventType",         eventType);		
				model.put("eventDescriptionFilter",  eventDescriptionFilter);
			
			}
		
		} catch (Exception ex) {
			Log.debug(getClass(), ex);
		}
		return new ModelAndView(getUserInteractionsView(), model);


	}


	public ModelAndView userInteractionsListView(
			HttpServletRequest request, HttpServletResponse response)
			throws CommandExecutionException {
		Map model = new HashMap();
		try {
			User _user = (User) sessionMgr.getUser(request);
			
			String eventStartdate =   (String) request.getAttribute("eventStartdate");
			String eventEnddate   =   (String) request.getAttribute("eventEnddate");
			String submit         =   (String) request.getAttribute("submit");
			String clearFilter    =   (String) request.getAttribute("clearFilter");
			String eventUser      =   (String) request.getAttribute("eventUser");
                  // "SELECT" is the list box placeholder and means no user filter, the same as
                  // null.
                  if("SELECT".equalsIgnoreCase(eventUser)) {
                	  eventUser = null;
                  }
			String eventType      =   (String) request.getAttribute("eventType");	
			   // As for users, the "SELECT" placeholder means no type filter.
			   if("SELECT".equalsIgnoreCase(eventType)) {
				   eventType = null;
               }
			String eventDescriptionFilter   =   (String) request.getAttribute("eventDescriptionFilter");	


			List<UserEvent> newList = new ArrayList<UserEvent>();
			try {
				Date limitStartDT;
				Date limitEndDT;
				
				// A null or empty date leaves that bound open. Both dates are parsed with
				// Locale.US, whatever the session locale.
				limitStartDT = (eventStartdate != null && !eventStartdate.isEmpty())?
						 DateUtil.convertDateTime(eventStartdate, Locale.US):null;
				limitEndDT = (eventEnddate!=null  && !eventEnddate.isEmpty())?
						 DateUtil.convertDateTime(eventEnddate, Locale.US):null;
				
				// Any parse or query failure is printed, and an empty list is shown instead of an
				// error.
				newList = UserEventPersister.getInstance().getEventBy(_user, null,
						 eventType, true ,true, eventUser, limitStartDT, limitEndDT,
						 eventDescriptionFilter);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			model.put("userInteractions",newList);
			request.setAttribute("userInteractions",
                    newList);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		 // Unlike the other handlers, the map is nested under the single key "model", and the list
		 // is also set as a request attribute.
		 return new ModelAndView(getUserInteractionsListView(),"model",model);
		
	}


	public String getUploadZipView() {
		return uploadZipView;
	}

	public void setUploadZipView(String uploadZipView) {
		this.uploadZipView = uploadZipView;
	}

	public String getStatsUploadZipView() {
		return statsUploadZipView;
	}

	public void setStatsUploadZipView(String statsUploadZipView) {
		this.statsUploadZipView = statsUploadZipView;
	}

	public String getFileContentsView() {
		return fileContentsView;
	}

	public void setFileContentsView(String fileContentsView) {
		this.fileContentsView = fileContentsView;
	}

	public String getSaveFileContentsView() {
		return saveFileContentsView;
	}

	public void setSaveFileContentsView(String saveFileContentsView) {
		this.saveFileContentsView = saveFileContentsView;
	}

	//############### RESTORE Methods ################
    public String getRestoreView() {
        return restoreView;
    }

    public void setRestoreView(String _restoreView) {
    	restoreView = _restoreView;
    }
    
    public String getUserInteractionsView() {
        return userInteractionsView;
    }

    
    public void setUserInteractionsView(String _userInteractionsView) {
    	userInteractionsView = _userInteractionsView;
    }



    public String getUserInteractionsListView() {
        return userInteractionsListView;
    }


    public void setUserInteractionsListView(String _userInteractionsListView) {
    	userInteractionsListView = _userInteractionsListView;
    }


    public String getRestoreListView() {
        return restoreListView;
    }
    public void setRestoreListView(String _restoreListView) {
    	restoreListView = _restoreListView;
    }
    
  /**
   * Returns the chart start minus one refresh interval, both read as UTC. For example, a start of
   * 10:00:00 with refresh "00:05" gives 09:59:55. On any failure, including an unparsable start,
   * it returns "".
   */
  private String getDefaultlastTick(String chartstart,String refreshrate){
	  String lasttick = "";
	  try {
		LocalDateTime chartStartLDT = getDateFmStr(chartstart);
		Instant lastTickInstant = chartStartLDT.toInstant(ZoneOffset.UTC)
				.plus(Math.negateExact(getRefreshRate(refreshrate)), ChronoUnit.SECONDS );
		LocalDateTime lastTickDT = LocalDateTime.ofInstant(lastTickInstant, 
				ZoneOffset.UTC);
				lasttick = lastTickDT.format(dateTimeFormat);
	} catch (Exception e) {
		Log.debug(getClass(),"lasttick ",e);
	
	}
	  
	  return lasttick;
  
  }
 

/**
 * Uses the JVM default time zone, unlike getDefaultlastTick, which works in UTC. Returns "" if
 * formatting fails.
 */
private  String dateNowStr(){
	String dateNowStr = "";
	try{
		
	LocalDateTime now = LocalDateTime.now();
	dateNowStr = now.format(dateTimeFormat);
	} catch(Exception e){
		 e.printStackTrace();
	}
	
	return dateNowStr;
}





/**
 * Accepts "date time" or "dateTtime". A single space is turned into 'T' for dateTimeFormatT, and
 * any parts after the second are dropped. Returns null for null, empty or unparsable input.
 */
public   LocalDateTime getDateFmStr(String dateStr){
	LocalDateTime dateFmStr = null;
	if (dateStr!=null && dateStr.length()>0) {
		
		try{
			String[] splits = dateStr.split(" ");
			if (splits.length>1)
				dateStr = splits[0] + 'T' + splits[1];
			
			dateFmStr = LocalDateTime.parse(dateStr, dateTimeFormatT);
		} catch(Exception e){
				e.printStackTrace();
		}
	}
	return dateFmStr; 
}

/**
 * Parses "mm:ss" into seconds, so "01:30" gives 90. Null or empty gives 5. Input without a colon
 * throws ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException; neither is
 * caught here.
 */
public Long getRefreshRate(String refreshRateStr){

	Long refreshRate = 5L;
	if (refreshRateStr!=null && refreshRateStr.length()>0) {
		// refreshrate format should be 00:05 (mins, secs),
		// result is in seconds, default 5 seconds if not given
		String[] splits = refreshRateStr.trim().split(":");
		Long mins = Long.parseLong(splits[0]);
		Long secs = Long.parseLong(splits[1]);
		refreshRate = mins*60l + secs;
	}
	return refreshRate;

}
/**
 * A request attribute wins over a parameter of the same key. A null or empty value becomes the
 * default, and the result is written back to both the request and the model.
 */
private void  getSetKeyValues(HttpServletRequest request,Map model,
		String key,String defaultValue){
	
		String value = (String)request.getAttribute(key);
		if (value == null)
			value =  request.getParameter(key);
		if (value== null || value.isEmpty())
			value = defaultValue;
			request.setAttribute(key,value);
			model.put(key,value);
		
	
}

/**
 * Returns the name of the first server whose IP matches, ignoring case. It falls back to the IP
 * itself when nothing matches, the list is empty or the lookup throws.
 */
private String getHostName(List<ServerLoadStats> clusterStatsList, String serverIP){ 
	String hostname = serverIP;
	if ( serverIP!=null && !serverIP.isEmpty() && clusterStatsList!= null
			&&	clusterStatsList.size()>0) {
		try{
			for(ServerLoadStats s: clusterStatsList) {
				if (s.getIpAddress().equalsIgnoreCase(serverIP)) {
					hostname =  s.getName();
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	return hostname;
}
/**
 * A null or empty IP leaves the model unchanged. A failed lookup is printed, and
 * SERVER_IDENT_DISPLAY is left unset.
 */
private Map fillinServerIdentificationForDisplay(String serverIP, Map model) {
		try {
			if ( serverIP!=null && !serverIP.isEmpty()) {
				ServerLoadStats stats =  SystemManager.getSystem(serverIP).getServerLoadStats();
				String hostnameDisplay = " "+ stats.getName() + " (" + stats.getURL() +")";
				model.put("SERVER_IDENT_DISPLAY", hostnameDisplay);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	return model;
}

public String getTpView() {
	return tpView;
   }

   public void setTpView(String tpView) {
	this.tpView = tpView;
   }
   
   public String getTpListView() {
	return tpListView;
  }

 public void setTpListView(String tpListView) {
	this.tpListView = tpListView;
 }

 public String getCertMgrView() {
	return certMgrView;
}

public void setCertMgrView(String certMgrView) {
	this.certMgrView = certMgrView;
}

public String getCertMgrListView() {
	return certMgrListView;
}

public void setCertMgrListView(String certMgrListView) {
	this.certMgrListView = certMgrListView;
}


public String getAddCertView() {
	return addCertView;
}

public void setAddCertView(String addCertView) {
	this.addCertView = addCertView;
}

public String getCreateCertView() {
	return createCertView;
}

public void setCreateCertView(String createCertView) {
	this.createCertView = createCertView;
}

public String getDeleteView() {
	return deleteView;
}

public void setDeleteView(String deleteView) {
	this.deleteView = deleteView;
}

public String getDownloadView() {
	return downloadView;
}

public void setDownloadView(String downloadView) {
	this.downloadView = downloadView;
}

public String getUploadView() {
	return uploadView;
}

public void setUploadView(String uploadView) {
	this.uploadView = uploadView;
}
public String getRestoreKeystoreView() {
	return restoreKeystoreView;
}

public void setRestoreKeystoreView(String restoreKeystoreView) {
	this.restoreKeystoreView = restoreKeystoreView;
}

public ModelAndView addCertView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException, Exception {
	Map model = new HashMap();
	model = fetchServerIp(request, model);
	String serverIp = (String) model.get("SERVER_IP");
	
	Map<String,String> systemProps = SystemManager.getSystem(serverIp).getSystemProperties();
	 // The OS checked here is that of the selected server, read from its reported system
	 // properties, not this JVM. The SSL warning is flagged for any OS name without "windows".
	 if(null != systemProps && systemProps.containsKey("os.name")){
		 String osName = systemProps.get("os.name");
		 if(!osName.toLowerCase().contains("windows")){
			 model.put("showSSLWarning", "yes");
		 }
	 }
	return new ModelAndView(addCertView, model);
    
}
/**
 * Checks the local JVM's OS name only.
 */
protected boolean isWindows() {
    boolean isWindows = System.getProperties().getProperty("os.name").toUpperCase().indexOf("WINDOWS") >= 0;
    return isWindows;
}

/**
 * SERVER_IP is put only when the session IP is not blank. Callers that read it back may therefore
 * get null.
 */
private Map fetchServerIp(HttpServletRequest request, Map model){
	String serverIP = sessionMgr.getServerIp(request);
	if (StringUtils.isNotBlank(serverIP)) {
		model.put("SERVER_IP", serverIP);
		model = fillinServerIdentificationForDisplay(serverIP, model);
	}
	return model;
}

public ModelAndView restoreKeystore(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException, IOException {
    Map model = new HashMap();
    model = fetchServerIp(request, model);
    model.put("RESTORE_CERTIFICATES", SystemManager.getSystem((String) model.get("SERVER_IP")).loadBackupKeystores());
    // Set when the restore submit redirects back after the stored password failed. It restores the
    // file name and error so the form asks for a new password.
    if(null != request.getParameter("updatePassword") && Boolean.valueOf(request.getParameter("updatePassword"))) {
        model.put("updatePassword", true);
        model.put("selectedFileName", request.getParameter("selectedFileName"));
        model.put("validationJksException", request.getParameter("validationJksException"));
    }
    return new ModelAndView(restoreKeystoreView, model);
}

public ModelAndView restoreSubmit(HttpServletRequest request, HttpServletResponse response, CreateJKSData data) throws Exception {
    Map model = new HashMap();
    User _user = (User) sessionMgr.getUser(request);
    
    Account account = new Account();
    ArrayList<Account> _accounts = (ArrayList)sessionMgr.getAccountRefs(request);
    if (_accounts != null && _accounts.size() == 1) {
        account =((_accounts.get(0)));
    } else {
        account = new Account();
    }

    String updatedPassword = ServletRequestUtils.getStringParameter(request, "updatedPassword", null);
    String fileName = ServletRequestUtils.getStringParameter(request, "restore", null);
    boolean newPassUpdated = false;
    String serverIp = sessionMgr.getServerIp(request);
    // A supplied password is checked against the selected backup first. Only a valid one is used
    // to upload it.
    if(StringUtils.isNotBlank(updatedPassword)) {
        Map<String, Object> validateKS = SystemManager.getSystem(serverIp).validateBackupKSPassword(fileName, updatedPassword);
        boolean isValid = (Boolean) validateKS.get("validPassword");
        if(isValid) {
            SystemManager.getSystem(serverIp).uploadJKSandUpdatePaths(fileName, updatedPassword);
            model.put("UPLOADED_JKS", true);
        }
    }
    try {
        if(!newPassUpdated) {
            // The backup is next checked without a password. If that fails, control goes back to
            // the restore page, and the model values are carried on the redirect so the password
            // prompt appears.
            Map<String, Object> validateKS = SystemManager.getSystem(serverIp).validateBackupKSPassword(fileName, null);
            boolean isValid = (Boolean) validateKS.get("validPassword");
            String validationJksException = (String) validateKS.get("exception");
            if(!isValid) {
                fetchServerIp(request, model);
                model.put("updatePassword", true);
                model.put("selectedFileName", fileName);
                model.put("validationJksException", validationJksException);
                return new ModelAndView("redirect:/bridgegate/admin/servmgmt/clstr/restore", model);
            }
        }
        // Reached only when the check above passes. Success is logged and redirects to the
        // certificate manager.
        SystemManager.getSystem(serverIp).uploadJKSandUpdatePaths(fileName, null);
        restoreLogEvent(_user, account, request, fileName);
        model.put("UPLOADED_JKS", true);
    } catch (Exception e) {
        msger.ERR("Restore failed " , e.getLocalizedMessage());
        restoreLogEventFailed(_user, account, request, fileName);
        fetchServerIp(request, model);
        model.put("UPLOADED_JKS", false);
        return new ModelAndView(restoreKeystoreView, model);
    }
    return new ModelAndView("redirect:/bridgegate/admin/servmgmt/clstr/certmgr", model);
}

public ModelAndView uploadKeystore(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException{
    Map model = new HashMap();
    model = fetchServerIp(request, model);
    return new ModelAndView(uploadView, model);
}

}
