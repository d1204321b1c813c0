/*
 * Holds one node's server statistics, mostly as pre-formatted strings, along with lists of
 * connected users, report items and alternate addresses. Identity rests only on ipAddress: equals,
 * hashCode and compareTo ignore every counter, so two snapshots of the same address are equal.
 * Each list is created empty by its getter on first access. update pulls nearly every field from
 * another instance, and copy builds a fresh instance, runs update on it, then carries over the
 * active flag. Both share list objects by reference rather than duplicating them.
 */
package com.norsalor.bridgegate.clustering.ftp;

import com.google.common.base.Objects;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * FTP Stats 
 */
public class FtpStats implements Serializable, Comparable<FtpStats> {
	private static final long 	 serialVersionUID = 1L;

	/**
	 * Counters and times are stored as strings exactly as supplied; only serverStartTime is ever
	 * parsed, in getServerStartTimeAsLong.
	 */
	private String 				currentDownloadSpeed;
	private String 				currentUploadSpeed;
	private String 				downloadedFiles;
	private String 				failedLogins;
	private String 				lastLoginDateTime;
	private String 				ipAddress;
	private String 				port;
	private String 				lastLoginIP;
	private String 				lastLoginUser;
	private String 				localhost;
	private String 				loggedInUsers;
	private String 				serverStartTime;
	private String 				successfulLogins;
	private String 				totalLogins;
	private String 				totalServerBytesRcvd;
	private String 				totalServerBytesSent;
	private String 				totalServerBytesXfrd;
	private String 				uploadedFiles;
	private String 				version;
	private String				bgBuild;
	private String				bgVersion;
	private List<FtpUserStats>  ftpUsers;
	
	private List<String>		alternateIPAddresses;
	/**
	 * Copied by update but not part of equals, hashCode or compareTo.
	 */
	private String				ipAddressKey;
	private List<FtpReportItem> ftpUserReports;

	/**
	 * update does not copy this flag, so copy sets it separately.
	 */
	private boolean 			isActive = false; 
	
	/**
	 * Leaves ipAddress null, and equals and compareTo call methods on this instance's address, so
	 * it must be set before either is used.
	 */
	public FtpStats() {
		// Version and build are stamped from Version when the object is constructed and update
		// never overwrites them, so a copy takes the values current when copy runs, not the
		// source's.
		bgVersion=Version.getVersion();
		bgBuild=Version.getBuild();
	}
	
	/**
	 * Delegates with an empty port, so port is "" here but null after the no-argument constructor.
	 */
	public FtpStats(String _ipAddress) {
		this(_ipAddress, "");
	}
	
	public FtpStats(String _ipAddress, String _port) {
		ipAddress = _ipAddress;
		port = _port;
		bgVersion=Version.getVersion();
		bgBuild=Version.getBuild();
	}
	
	@Override
	public int compareTo(FtpStats obj) {
		int results = this.getIpAddress().compareTo(obj.getIpAddress());
		
		if (this.getIpAddress().compareTo(obj.getIpAddress())==0) {
			results = 0;
		}
		
		return results;
	}
	
	/**
	 * Accepts any FtpStats, subclasses included, and compares addresses with case-sensitive
	 * String.equals.
	 */
	@Override
	public boolean equals(Object object) {
		boolean results = false;
		if (object != null) {
			if (object instanceof FtpStats) {
				if (this.getIpAddress().equals(((FtpStats)object).getIpAddress())){
					results = true;
				}
			}
		}
		
		return results;
	}
	
	@Override
	public int hashCode() {
		// Hashes only the address, matching equals, so instances with the same address land in the
		// same hash bucket whatever their counters.
		return Objects.hashCode(this.getIpAddress());
	}
	

	/**
	 * Adds the address only if no equal entry is already present, so the list keeps
	 * first-insertion order without duplicates; a null is allowed once.
	 */
	public void addAlternateIPAddress(final String ip) {
		if (!this.getAlternateIPAddresses().contains(ip)) {
			this.getAlternateIPAddresses().add(ip);
		}
	}
	/**
	 * Returns the live list, so callers that add to it change this object directly.
	 */
	public List<String> getAlternateIPAddresses() {
		if (alternateIPAddresses == null) {
			alternateIPAddresses = new ArrayList<String>(1);
		}
		return alternateIPAddresses;
	}
	
	/**
	 * Returns "" when there are no alternates; otherwise returns the localized label, ": [ ", the
	 * alternates that differ from the primary address ignoring case, and " ]". A comma is written
	 * only once the text is longer than 16 characters: with a 12-character label the prefix is
	 * exactly 16, so the first address has no comma before it and later ones do.
	 */
	public String getDisplayableAlternateIPAddresses() {
		final StringBuilder sb = new StringBuilder();
		if (alternateIPAddresses!=null && !alternateIPAddresses.isEmpty()) {
			sb.append(LocalizedText.getLocalizedString("FTP_IP_ADDRESSES", LocaleContextHolder.getLocale()));
			sb.append(": [ ");
			for (final String ip : alternateIPAddresses) {
				// When the primary address is null, no alternate is written and the result is just
				// the label and empty brackets.
				if(getIpAddress() != null && !getIpAddress().equalsIgnoreCase(ip)){
				if (sb.length()>16) {
					sb.append(", ");
				}
				sb.append(ip);
			}
			}
			sb.append(" ]");
		}
		return sb.toString();
	}
	public void setAlternateIPAddresses(List<String> alternateIPAddresses) {
		this.alternateIPAddresses = alternateIPAddresses;
	}


	public String getBgBuild() {
		return bgBuild;
	}
	public void setBgBuild(final String bgBuild) {
		this.bgBuild = bgBuild;
	}
	public String getBgVersion() {
		return bgVersion;
	}
	public void setBgVersion(final String bgVersion) {
		this.bgVersion = bgVersion;
	}
	public String getCurrentDownloadSpeed() {
		return currentDownloadSpeed;
	}
	public void setCurrentDownloadSpeed(final String currentDownloadSpeed) {
		this.currentDownloadSpeed = currentDownloadSpeed;
	}
	public String getCurrentUploadSpeed() {
		return currentUploadSpeed;
	}
	public void setCurrentUploadSpeed(final String currentUploadSpeed) {
		this.currentUploadSpeed = currentUploadSpeed;
	}
	public String getDownloadedFiles() {
		return downloadedFiles;
	}
	public void setDownloadedFiles(String downloadedFiles) {
		this.downloadedFiles = downloadedFiles;
	}
	public String getFailedLogins() {
		return failedLogins;
	}
	public void setFailedLogins(final String failedLogins) {
		this.failedLogins = failedLogins;
	}

	/**
	 * Appends a new user entry every time it is called; repeated calls with the same values create
	 * separate entries.
	 */
	public void addFtpUsers(final String ip, final String lastCommand, final String name, final String number ) {
		getFtpUsers().add(new FtpUserStats(ip, lastCommand, name, number));
	}
	
	public List<FtpUserStats> getFtpUsers() {
		if (ftpUsers == null) {
			ftpUsers = new ArrayList<>(1);
		}
		return ftpUsers;
	}
	public void setFtpUsers(List<FtpUserStats> ftpUsers) {
		this.ftpUsers = ftpUsers;
	}

	/**
	 * Goes through the getter so the list exists before the append; duplicates are kept.
	 */
	public void addFtpReportItem(FtpReportItem reportItem)
	{
		ftpUserReports = getFtpUserReports();
		ftpUserReports.add(reportItem);
	}
	public List<FtpReportItem> getFtpUserReports()
	{
		if (ftpUserReports == null) {
			ftpUserReports = new ArrayList<>(1);
		}
		return ftpUserReports;
	}
	public void setFtpUserReports(List<FtpReportItem> ftpUserReports) {
		this.ftpUserReports = ftpUserReports;
	}

	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String _ipAddress) {
		ipAddress = _ipAddress;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String _port) {
		port = _port;
	}
	
	public String getIpAddressKey() {
		return ipAddressKey;
	}
	public void setIpAddressKey(String _ipAddressKey) {
		ipAddressKey = _ipAddressKey;
	}
	public String getLastLoginDateTime() {
		return lastLoginDateTime;
	}
	public void setLastLoginDateTime(final String lastLoginDateTime) {
		this.lastLoginDateTime = lastLoginDateTime;
	}
	public String getLastLoginIP() {
		return lastLoginIP;
	}
	public void setLastLoginIP(String lastLoginIP) {
		this.lastLoginIP = lastLoginIP;
	}
	public String getLastLoginUser() {
		return lastLoginUser;
	}
	public void setLastLoginUser(String lastLoginUser) {
		this.lastLoginUser = lastLoginUser;
	}
	public String getLocalhost() {
		return localhost;
	}
	public void setLocalhost(String localhost) {
		this.localhost = localhost;
	}
	public String getLoggedInUsers() {
		return loggedInUsers;
	}
	public void setLoggedInUsers(String loggedInUsers) {
		this.loggedInUsers = loggedInUsers;
	}
	public String getServerStartTime() {
		return serverStartTime;
	}
	public void setServerStartTime(String serverStartTime) {
		this.serverStartTime = serverStartTime;
	}

	/**
	 * Parses serverStartTime with the "EEE MMM dd HH:mm:ss z yyyy" pattern in English and returns
	 * epoch milliseconds. A null or unparsable value makes the method return 0 instead of
	 * throwing.
	 */
	public Long getServerStartTimeAsLong() {
		Long retVal = 0L;
		try {
			// A new formatter is created on every call because SimpleDateFormat is not
			// thread-safe, so a local instance avoids sharing one between threads.
			DateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
			Date date = format.parse(serverStartTime);
			retVal=date.getTime();
			 
		}
		 catch (Exception ex) {
			 retVal = 0L;
			 Log.debug(FtpStats.class, " toString() exception " + ex);
		}
		return retVal;
	}

	public String getSuccessfulLogins() {
		return successfulLogins;
	}
	public void setSuccessfulLogins(final String successfulLogins) {
		this.successfulLogins = successfulLogins;
	}
	public String getTotalLogins() {
		return totalLogins;
	}
	public void setTotalLogins(String totalLogins) {
		this.totalLogins = totalLogins;
	}
	public String getTotalServerBytesRcvd() {
		return totalServerBytesRcvd;
	}
	public void setTotalServerBytesRcvd(final String totalServerBytesRcvd) {
		this.totalServerBytesRcvd = totalServerBytesRcvd;
	}
	public String getTotalServerBytesSent() {
		return totalServerBytesSent;
	}
	public void setTotalServerBytesSent(final String totalServerBytesSent) {
		this.totalServerBytesSent = totalServerBytesSent;
	}
	public String getTotalServerBytesXfrd() {
		return totalServerBytesXfrd;
	}
	public void setTotalServerBytesXfrd(final String totalServerBytesXfrd) {
		this.totalServerBytesXfrd = totalServerBytesXfrd;
	}
	public String getUploadedFiles() {
		return uploadedFiles;
	}
	public void setUploadedFiles(final String uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(final String version) {
		this.version = version;
	}
	
	/**
	 * The constructor sets address, port and the version stamps, then update fills in the rest;
	 * because update shares lists, appending to a list on the copy also changes the original.
	 */
	public FtpStats copy() {
		FtpStats copy = new FtpStats(this.ipAddress,this.port);
		copy.update(this);
		copy.setActive(this.isActive());
		return copy;
	}
	
	/**
	 * Overwrites the address and every statistic with the values from newSt, including nulls, but
	 * leaves port, the version stamps and the active flag unchanged.
	 */
	public void update(FtpStats newSt) {
		this.setLocalhost(newSt.getLocalhost());
		this.setIpAddress(newSt.getIpAddress());
		this.setCurrentDownloadSpeed(newSt.getCurrentDownloadSpeed());
		this.setCurrentUploadSpeed(newSt.getCurrentUploadSpeed());
		this.setLoggedInUsers(newSt.getLoggedInUsers());
		this.setDownloadedFiles(newSt.getDownloadedFiles());
		this.setFailedLogins(newSt.getFailedLogins());
		this.setLastLoginDateTime(newSt.getLastLoginDateTime());
		this.setLastLoginIP(newSt.getLastLoginIP());
		this.setLastLoginUser(newSt.getLastLoginUser());
		this.setSuccessfulLogins(newSt.getSuccessfulLogins());
		this.setTotalLogins(newSt.getTotalLogins());
		this.setTotalServerBytesRcvd(newSt.getTotalServerBytesRcvd());
		this.setTotalServerBytesSent(newSt.getTotalServerBytesSent());
		this.setTotalServerBytesXfrd(newSt.getTotalServerBytesXfrd());
		this.setUploadedFiles(newSt.getUploadedFiles());
		this.setServerStartTime(newSt.getServerStartTime());
		this.setVersion(newSt.getVersion());
		// The list getters on newSt create empty lists if it has none, so newSt itself may be
		// modified, and both objects then point to the same list instances.
		this.setFtpUsers(newSt.getFtpUsers());
		this.setIpAddressKey(newSt.getIpAddressKey());
		this.setAlternateIPAddresses(newSt.getAlternateIPAddresses());
		this.setFtpUserReports(newSt.getFtpUserReports());
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

}
