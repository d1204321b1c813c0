/*
 * Holds the settings of one connect site (socket options, workflow account, group and name for
 * socket and file traffic, file delivery paths and flags) together with lists of stats, activity
 * and tracking records that are created lazily. The constructor calls init, which overwrites the
 * literal field defaults with site defaults read from BridgeGateController. The eod_char value is
 * kept as text and turned into three forms: a JSON-escaped one, a persistable one that rebuilds
 * characters from "ASCII n (...)" notation, and a displayable one that produces that notation.
 * Identity for equals, hashCode and compareTo rests on siteId alone.
 */
package com.norsalor.bridgegate.connect;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringEscapeUtils;
import org.joda.time.DateTime;

public class ConnectSite implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Sole key for equals, hashCode and compareTo; two sites that both still hold -1 compare as
	 * equal.
	 */
	protected long siteId = -1;
	protected String orgName;
	protected String branchName;
	/**
	 * These literal defaults are replaced in the constructor by init, so a new site takes its
	 * values from BridgeGateController rather than from here.
	 */
	protected String connectionType = "SOCKET";
	protected String username;
	protected String ip_address;
	protected String mac_address;
	protected String osType;
	protected String timezone;
	protected String status = "ACTIVE";
	protected String socket_port = "10000";
	protected Boolean socket_keep_alive = new Boolean(true);
	protected Boolean socket_synchronous = new Boolean(true);
	protected String eod_char = "CR";
	protected long timeout = 60;
	/**
	 * Read as seconds since the epoch: getServerStartTime multiplies it by 1000 before building a
	 * DateTime.
	 */
	protected long serverUpTime = 0;
	protected Date lastAccessed;
	protected Date createDate;
	/**
	 * Socket and file traffic each carry their own account, workflow group and workflow name,
	 * filled from separate controller defaults in init.
	 */
	protected String socketAccount = "connect";
	protected String socketWfGroup = "connect";
	protected String socketWfName = "processrequest";
	protected String url="https://gateway.example";
	/**
	 * The three record lists stay null until the matching add method creates an ArrayList;
	 * getStatsTime and getActivityTime read only the element at index 0, the first one added.
	 */
	protected List<ConnectSiteStats> connectSiteStats = null;
	protected List<ConnectActivity> connectActivity = null;
	protected List<ConnectSiteTracking> connectSiteTracking = null;
	protected String version = "";
	protected String publicKey = null;
	protected Boolean archiveFlag = new Boolean(true);
	protected String archiveLocation;
	protected Boolean deleteFlag = new Boolean(true);
	protected String downloadLocation;
	protected String fileDeliveryScheduleId;
	protected String sourceLocation;
	protected String sourceMask;
	protected String timeToExecute;
	protected String fileAccount = "connect";
	protected String fileWfGroup = "connect";
	protected String fileWfName = "processfile";
	/**
	 * Held in milliseconds; the default here is 30 seconds, or 30000.
	 */
	protected long  heartBeatInterval = TimeUnit.SECONDS.toMillis(30);

	public ConnectSite() {
		init();
	}
	
	
	/**
	 * Initializes this site instance with default values that are part of the BG configuration.
	 */
	public void init() {
		
		// The returned instance is discarded; the defaults below are read through static getters.
		BridgeGateController.getInstance();
		// Goes through setConnectionType, so the default is upper-cased, or becomes "NONE" if the
		// controller returns null.
		setConnectionType(BridgeGateController.getSiteDefaultConnectionType());
		setHeartBeatInterval(BridgeGateController.getSiteDefaultHeartBeatInterval());
		setEod_char(BridgeGateController.getSiteDefaultEodChar());
		setSocket_keep_alive(BridgeGateController.getSiteDefaultSocketKeepAlive());
		setSocket_port(BridgeGateController.getSiteDefaultSocketPort());
		setSocket_synchronous(BridgeGateController.getSiteDefaultSocketSynchronous());
		setTimeout(BridgeGateController.getSiteDefaultTimeout());
		setSocketAccount(BridgeGateController.getSiteDefaultSocketAccount());
		setSocketWfGroup(BridgeGateController.getSiteDefaultSocketWfGroup());
		setSocketWfName(BridgeGateController.getSiteDefaultSocketWorkflow());
		setUrl(BridgeGateController.getSiteDefaultURL());
		setStatus(BridgeGateController.getSiteDefaultStatus());
		setFileDeliveryScheduleId(BridgeGateController.getSiteDefaultFileDeliveryScheduleId());
		setTimeToExecute(BridgeGateController.getSiteDefaultTimeToExecute());
		setSourceLocation(BridgeGateController.getSiteDefaultSourceLocation());
		setSourceMask(BridgeGateController.getSiteDefaultSourceMask());
		setArchiveLocation(BridgeGateController.getSiteDefaultArchiveLocation());
		setDownloadLocation(BridgeGateController.getSiteDefaultDownloadLocation());
		setArchiveFlag(BridgeGateController.isSiteDefaultArchvieFlag());
		setDeleteFlag(BridgeGateController.isSiteDefaultDeleteFlag());
		setFileAccount(BridgeGateController.getSiteDefaultFileAccount());
		setFileWfGroup(BridgeGateController.getSiteDefaultFileWfGroup());
		setFileWfName(BridgeGateController.getSiteDefaulFileWorkflow());
	
	}
	
	public String getDownloadLocation() {
		return downloadLocation;
	}
	public void setDownloadLocation(String downloadLocation) {
		this.downloadLocation = downloadLocation;
	}
	public long getHeartBeatInterval() {
		return heartBeatInterval;
	}
	public void setHeartBeatInterval(long heartBeatInterval) {
		this.heartBeatInterval = heartBeatInterval;
	}
	public String getOrgName() {
		return orgName;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	public String getBranchName() {
		return branchName;
	}
	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}
	public String getConnectionType() {
		
		return connectionType;
	}
	/**
	 * Normalizes on write: null is stored as "NONE" and anything else is upper-cased, so "socket"
	 * becomes "SOCKET".
	 */
	public void setConnectionType(String connectionType) {
		if (connectionType == null) {
			this.connectionType = "NONE";
		} else {
			this.connectionType = connectionType.toUpperCase();
		}
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getIp_address() {
		return ip_address;
	}
	public void setIp_address(String ip_address) {
		this.ip_address = ip_address;
	}
	public String getMac_address() {
		return mac_address;
	}
	public void setMac_address(String mac_address) {
		this.mac_address = mac_address;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getSocket_port() {
		return socket_port;
	}
	public void setSocket_port(String socket_port) {
		this.socket_port = socket_port;
	}
	public String getEod_char() {
		return eod_char;
	}
	public void setEod_char(String eod_char) {
		this.eod_char = eod_char;
	}
	
	public long getSiteId() {
		return siteId;
	}
	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	
	public Date getLastAccessed() {
		return lastAccessed;
	}
	public void setLastAccessed(Date lastAccessed) {
		this.lastAccessed = lastAccessed;
	}
	
	public Date getCreateDate() {
		return createDate;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	public long getTimeout() {
		return timeout;
	}
	
	public Boolean isSocket_keep_alive() {
		return socket_keep_alive;
	}
	
	public Boolean isSocket_synchronous() {
		return socket_synchronous;
	}
	
	public void setSocket_keep_alive(Boolean socket_keep_alive) {
		this.socket_keep_alive = socket_keep_alive;
	}
	
	public void setSocket_synchronous(Boolean socket_synchronous) {
		this.socket_synchronous = socket_synchronous;
	}
	
	public long getServerUpTime() {
		return serverUpTime;
	}
	
	/**
	 * Converts serverUpTime from seconds to milliseconds since the epoch; a value of 90 gives the
	 * instant 90000 ms after the epoch, and the default 0 gives the epoch itself.
	 */
	public  DateTime getServerStartTime() {
		return new DateTime(getServerUpTime() * 1000);
	}

	public void setServerUpTime(long serverUpTime) {
		this.serverUpTime = serverUpTime;
	}
	
	public	String getSocketAccount() {
		return socketAccount;
	}

	public	void setSocketAccount(String _socketAccount) {
		this.socketAccount = _socketAccount;
	}
	
	
	public	String getSocketWfGroup() {
		return socketWfGroup;
	}

	public	void setSocketWfGroup(String _socketWfGroup) {
		this.socketWfGroup = _socketWfGroup;
	}
	
	
	public	String getSocketWfName() {
		return socketWfName;
	}

	public	void setSocketWfName(String _socketWfName) {
		this.socketWfName = _socketWfName;
	}


	public String getUrl() {
		return url;
	}


	public void setUrl(String url) {
		this.url = url;
	}

	public List<ConnectSiteStats> getConnectSiteStats() {
		return connectSiteStats;
	}


	public void setConnectSiteStats(List<ConnectSiteStats> connectSiteStats) {
		this.connectSiteStats = connectSiteStats;
	}

	public	List<ConnectSiteTracking> getConnectSiteTracking() {
		return connectSiteTracking;
	}

	public	void setConnectSiteTracking(List<ConnectSiteTracking> _connectSiteTracking) {
		this.connectSiteTracking = _connectSiteTracking;
	}
	
	/**
	 * Status is compared ignoring case, so "active" counts; a null status gives false.
	 */
	public boolean isActive() {
		boolean retVal = false;
		if ("ACTIVE".equalsIgnoreCase(this.getStatus())) {
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * Returns the time of the first activity record in a Calendar set to UTC. A null list gives
	 * null; an empty list makes get(0) throw, which is caught and printed, so the result is also
	 * null.
	 */
	public Calendar getActivityTime() {
		Calendar retVal = null;
		try {
			List<ConnectActivity> statsList = this.getConnectActivity();
			if (statsList != null) {
				
				ConnectActivity connectActivity = statsList.get(0);
				Calendar activityCal = Calendar.getInstance();
				// Setting the zone before setTime changes only how the calendar's fields read, not
				// the instant it holds.
				activityCal.setTimeZone(TimeZone.getTimeZone("UTC"));
				activityCal.setTime(connectActivity.getTime());
				retVal = activityCal;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Creates the list on first use, so callers may add to a site whose activity list is still
	 * null.
	 */
	public void addConnectActivity(ConnectActivity connectActivity) {
		if (this.getConnectActivity() == null) {
			this.setConnectActivity(new ArrayList<>());
		}
		this.getConnectActivity().add(connectActivity);
	}
	
	/**
	 * Same pattern as getActivityTime, but using the bgTimestamp of the first stats record; a null
	 * or empty list gives null.
	 */
	public Calendar getStatsTime() {
		Calendar retVal = null;
		try {
			List<ConnectSiteStats> statsList = this.getConnectSiteStats();
			if (statsList != null) {
				
				ConnectSiteStats stats = statsList.get(0);
				Calendar statsCal = Calendar.getInstance();
				statsCal.setTimeZone(TimeZone.getTimeZone("UTC"));
				statsCal.setTime(stats.getBgTimestamp());
				retVal = statsCal;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Like addConnectActivity, creates the stats list lazily; getStatsTime then reads the first
	 * record added.
	 */
	public void addConnectSiteStats(ConnectSiteStats stats) {
		if (this.getConnectSiteStats() == null) {
			this.setConnectSiteStats(new ArrayList<>());
		}
		this.getConnectSiteStats().add(stats);
	}
	
	public void addConnectSiteTracking(ConnectSiteTracking _tracking) {
		if (this.getConnectSiteTracking() == null) {
			this.setConnectSiteTracking(new ArrayList<ConnectSiteTracking>());
		}
		this.getConnectSiteTracking().add(_tracking);
	}

	public String getVersion() {
		return version;
	}


	public void setVersion(String _version) {
	
		this.version = _version;
	}



	/**
	 * Lists the scalar settings as space-separated name=value pairs; the record lists, publicKey,
	 * osType, timezone, lastAccessed and heartBeatInterval are left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("siteId=");
			sb.append(this.siteId);
			sb.append(" orgName=");
			sb.append(this.orgName);
			sb.append(" branchName=");
			sb.append(this.branchName);
			sb.append(" connectionType=");
			sb.append(this.connectionType);
			sb.append(" username=");
			sb.append(this.username);
			sb.append(" ip_address=");
			sb.append(this.ip_address);
			sb.append(" mac_address=");
			sb.append(this.mac_address);
			sb.append(" status=");
			sb.append(this.status);
			sb.append(" socket_port=");
			sb.append(this.socket_port);
			sb.append(" socket_keep_alive=");
			sb.append(this.socket_keep_alive);
			sb.append(" socket_synchronous=");
			sb.append(this.socket_synchronous);
			sb.append(" eod_char=");
			sb.append(this.eod_char);
			sb.append(" timeout=");
			sb.append(this.timeout);
			sb.append(" fileDeliveryScheduleId=");
			sb.append(this.fileDeliveryScheduleId);
			sb.append(" archiveFlag=");
			sb.append(this.archiveFlag);
			sb.append(" archiveLocation=");
			sb.append(this.archiveLocation);
			sb.append(" deleteFlag=");
			sb.append(this.deleteFlag);
			sb.append(" downloadLocation=");
			sb.append(this.downloadLocation);
			sb.append(" sourceLocation=");
			sb.append(this.sourceLocation);
			sb.append(" sourceMask=");
			sb.append(this.sourceMask);
			sb.append(" timeToExecute=");
			sb.append(this.timeToExecute);
			sb.append(" serverUpTime=");
			sb.append(this.serverUpTime);
			sb.append(" createDate=");
			sb.append(this.createDate);
			sb.append(" socket account=");
			sb.append(this.socketAccount);
			sb.append(" socket wfgroup=");
			sb.append(this.socketWfGroup);
			sb.append(" socket workflow=");
			sb.append(this.socketWfName);
			sb.append(" url=");
			sb.append(this.url);
			sb.append(" version=");
			sb.append(this.version);
			sb.append(" file account=");
			sb.append(this.fileAccount);
			sb.append(" file wfgroup=");
			sb.append(this.fileWfGroup);
			sb.append(" file workflow=");
			sb.append(this.fileWfName);
		} catch (Exception e) {
		}
		return sb.toString();
	}
	
	
	/**
	 * Turns raw carriage return and line feed characters into the words CR and LF, then lets
	 * Jackson escape the rest as a JSON string, so "\r\n" gives "CRLF" and a tab gives a backslash
	 * followed by t. A null eod_char gives an empty string, as does a serialization failure, which
	 * is logged.
	 */
	public String getJsonEOD() {
		try {
			String eodChar = this.getEod_char();
			ObjectMapper jsonMapper = new ObjectMapper();
			if (eodChar == null) {
				return "";
			} else {
				String value = jsonMapper.writeValueAsString(eodChar.replace("\r", "CR").replace("\n", "LF"));
				// Strips the enclosing double quotes that writeValueAsString adds around a string
				// value.
				return new String(value.substring(1, value.length()-1));			
			}
		} catch (JsonProcessingException ex) {
			Log.info(getClass(), "Could not retrieve EOD character for site", ex);
			return "";
		}
	}
	
	
	/**
	 * Rebuilds the real characters from the displayed notation. In the ASCII branch, the words CR
	 * and LF are first rewritten as "ASCII 13 ()" and "ASCII 10 ()", the text is split on "ASCII",
	 * and in each piece holding ")" the number outside the parentheses becomes a char; pieces
	 * without ")" are copied as they are. For example "CRASCII 9 (&#x0009)" splits into "", " 13
	 * ()" and " 9 (&#x0009)", giving char 13 then a tab, and the final replace turns char 13 back
	 * into "CR", so the result is "CR" followed by a tab.
	 */
	public String getPersistableEOD() {
		
		String retEODChar ="";
		
		try {
			String eodChar = this.getEod_char();
			if (eodChar !=null && eodChar.contains("ASCII")) {
				eodChar = GeneralUtil.replace(eodChar, "CR", "ASCII 13 ()");
				eodChar = GeneralUtil.replace(eodChar, "LF", "ASCII 10 ()");				
				String[] eodCharSplits = eodChar.split("ASCII");
				for (String anEod: eodCharSplits) {
					if (anEod.contains(")")) {
						String[] anEodSplits = anEod.split(" ");
						for (String anEodPart: anEodSplits) {
							if ((anEodPart.contains("(")) || (anEodPart.contains(")"))) {
								// Tokens with a parenthesis hold the entity or the "()" marker and
								// are skipped, so only the decimal code is used.
								continue;
							} else {
								String eodVal = anEodPart.trim();
								if (TextUtil.isPositiveIntegralNumeric(eodVal)) {
									int intVal = Integer.parseInt(eodVal);
									retEODChar = retEODChar+ (char) intVal;
								}
							}
						}
					} else {
						retEODChar = retEODChar+anEod;
					}
				}
			} else if (eodChar != null && eodChar.contains("\\u")) {
				retEODChar = StringEscapeUtils.unescapeJava(eodChar);
			} else if (eodChar != null && !eodChar.isEmpty()) {
				retEODChar = eodChar;
			} else if (eodChar == null || eodChar.isEmpty()) {
				// Null and empty both end up as null here; an exception anywhere above leaves
				// retEODChar as far as it was built.
				retEODChar = null;
			}

		} catch (Exception ex) {
		}

		// Raw carriage return and line feed characters are stored as the words CR and LF,
		// whichever branch produced them.
		retEODChar = GeneralUtil.replace(retEODChar, "\r", "CR");
		retEODChar = GeneralUtil.replace(retEODChar, "\n", "LF");
	
		return retEODChar;
	}
	
	
	/**
	 * Builds the text shown to users. The words CR and LF stay as they are, "#" is shown as "ASCII
	 * 35 (#)", and every other character is shown as its decimal code plus an HTML hex entity; for
	 * example a tab becomes "ASCII 9 (&#x0009)".
	 */
	public String getDisplayableEOD() {
		
		String retEODChar = "";	
		
		try {
			String eodChar = this.getEod_char();
			if (eodChar != null && !eodChar.isEmpty()) {
				// Raw CR and LF characters become words first so the pair check below keeps them
				// as text instead of printing their codes.
				eodChar = GeneralUtil.replace(eodChar, "\r","CR");
				eodChar = GeneralUtil.replace(eodChar, "\n", "LF");
				char[] eodCharArray = eodChar.toCharArray();
				for (int idx=0;idx<eodCharArray.length;idx++) {
					// CR and LF pairs are kept as text, everything else is shown by its code
					if ("C".equalsIgnoreCase(String.valueOf(eodCharArray[idx]))
							&& idx + 1 < eodCharArray.length
							&& "R".equalsIgnoreCase(String.valueOf(eodCharArray[idx+1]))) {
						retEODChar = retEODChar + String.valueOf(eodCharArray[idx]);
						retEODChar = retEODChar + String.valueOf(eodCharArray[idx+1]);
						// Skips the second letter of the pair; matching ignores case, so any "cr"
						// or "lf" in the text is also kept as letters.
						idx++;
					} else if ("L".equalsIgnoreCase(String.valueOf(eodCharArray[idx]))
							&& idx + 1 < eodCharArray.length
							&& "F".equalsIgnoreCase(String.valueOf(eodCharArray[idx+1]))) {
						retEODChar = retEODChar + String.valueOf(eodCharArray[idx]);
						retEODChar = retEODChar + String.valueOf(eodCharArray[idx+1]);	
						idx++;
					} else if ("#".equalsIgnoreCase(String.valueOf(eodCharArray[idx]))){
						retEODChar = retEODChar + "ASCII " + (int) eodCharArray[idx] + " (" + "#" + ")";
					} else {
						// Example: 'A' is code 65, hex "41", giving "ASCII 65 (&#x0041)".
						retEODChar = retEODChar + "ASCII " + (int) eodCharArray[idx] + " (" + toHtmlEntityHex(String.valueOf(Integer.toHexString(eodCharArray[idx]))) + ")";
					}
				}
			} else if (eodChar != null) {
				// Only an empty string reaches here and is returned unchanged; a null eod_char
				// leaves the initial empty string.
				retEODChar = eodChar;
			}
		} catch (Exception ex) {
		}
		
		retEODChar = GeneralUtil.replace(retEODChar, "\r","CR");
		retEODChar = GeneralUtil.replace(retEODChar, "\n", "LF");

		return retEODChar;
	}
	
	/**
	 * Pads a hex code to four digits behind "&#x", for example "a" becomes "&#x000A". Codes longer
	 * than four digits give an empty string.
	 */
	private String toHtmlEntityHex(String s) {
		// Within this class it is called only with a char's hex code, which never has more than
		// four digits.
		String retVal = "";
		if (s.length() == 1) {
			retVal ="&#x000"+s.toUpperCase();
		} else if (s.length() == 2) {
			retVal ="&#x00"+s.toUpperCase();
		} else if (s.length() == 3) {
			retVal ="&#x0"+s.toUpperCase();
		} else if (s.length() == 4) {
			retVal ="&#x"+s.toUpperCase();
		}
		
		return retVal;
	}
	
	public void setPublicKey(String key) {
		this.publicKey = key;
	}
	
	public String getPublicKey() {
		return this.publicKey;
	}

	public	Boolean getArchiveFlag() {
		return archiveFlag;
	}

	public	void setArchiveFlag(Boolean _archiveFlag) {
		this.archiveFlag = _archiveFlag;
	}
	public String getArchiveLocation() {
		return archiveLocation;
	}
	public void setArchiveLocation(String archiveLocation) {
		this.archiveLocation = archiveLocation;
	}
	public	Boolean getDeleteFlag() {
		return deleteFlag;
	}

	public	void setDeleteFlag(Boolean _deleteFlag) {
		this.deleteFlag = _deleteFlag;
	}


	public	String getFileDeliveryScheduleId() {
		return fileDeliveryScheduleId;
	}

	public	void setFileDeliveryScheduleId(String _fileDeliveryScheduleId) {
		this.fileDeliveryScheduleId = _fileDeliveryScheduleId;
	}
	public String getSourceLocation() {
		return sourceLocation;
	}
	public void setSourceLocation(String sourceLocation) {
		this.sourceLocation = sourceLocation;
	}
	public String getSourceMask() {
		return sourceMask;
	}
	public void setSourceMask(String sourceMask) {
		this.sourceMask = sourceMask;
	}

	public	String getTimeToExecute() {
		return timeToExecute;
	}

	public	void setTimeToExecute(String _timeToExecute) {
		this.timeToExecute = _timeToExecute;
	}


	public	String getFileAccount() {
		return fileAccount;
	}

	public	void setFileAccount(String _fileAccount) {
		this.fileAccount = _fileAccount;
	}
	
	
	public	String getFileWfGroup() {
		return fileWfGroup;
	}

	public	void setFileWfGroup(String _fileWfGroup) {
		this.fileWfGroup = _fileWfGroup;
	}
	
	
	public	String getFileWfName() {
		return fileWfName;
	}

	public	void setFileWfName(String _fileWfName) {
		this.fileWfName = _fileWfName;
	}
	

	public List<ConnectActivity> getConnectActivity() {
		return connectActivity;
	}


	public void setConnectActivity(List<ConnectActivity> connectActivity) {
		this.connectActivity = connectActivity;
	}


	public	String getOsType() {
		return osType;
	}

	public	void setOsType(String _osType) {
		this.osType = _osType;
	}

	
	public	String getTimezone() {
		return timezone;
	}

	public	void setTimezone(String _timezone) {
		this.timezone = _timezone;
	}

	/**
	 * Returns 0 when the other object is a ConnectSite with the same siteId and -1 in every other
	 * case, including a larger or smaller id, a different type or null.
	 */
	public int compareTo(Object o) {
		int result = -1;
		try {
			if (o instanceof ConnectSite) {
				if (this.getSiteId() == ((ConnectSite) o).getSiteId()) {
					// The 2 objects are indeed equal
					result = 0;
					return result;
				} else {
					// not equal
					return result;
				}
			} else {
				// not equal
				return result;
			}
		} catch (Throwable t) {
			result = -1;
		}
		return result;
	}
	
	/**
	 * Equal only to another ConnectSite with the same siteId; null or any other type gives false.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		if (obj != null) {
			try {
				if (obj instanceof ConnectSite) {
					if (this.getSiteId() == ((ConnectSite) obj).getSiteId()) {
						// The 2 objects are indeed equal
						result = true;
						return result;
					} else {
						// not equal
						return result;
					}
				} else {
					// not equal
					return result;
				}
			} catch (Throwable t) {
				result = false;
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * Consistent with equals: derived from siteId only.
	 */
	@Override
	public int hashCode() {
		long id = this.getSiteId();
		// Folds the high 32 bits into the low 32, the same result as Long.hashCode, so the unsaved
		// id -1 hashes to 0.
		return (int) (id ^ (id >>> 32));
	}
}
