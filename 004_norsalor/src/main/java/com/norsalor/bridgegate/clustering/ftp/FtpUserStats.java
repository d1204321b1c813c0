/*
 * Holds one user entry: an address, last command, name and number set in the constructor and
 * changeable through setters, plus a list of report items. That list is created empty on first
 * access through its getter, and addFtpReportItem appends to it without removing duplicates.
 */
package com.norsalor.bridgegate.clustering.ftp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Helps map FTP Users
 */
public class FtpUserStats implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String ip;
	private String lastCommand;
	private String name;
	private String number;
	private List<FtpReportItem> ftpUserReports;
	
	public FtpUserStats(final String _ip, final String _lastCommand, final String _name, final String _number) {
		ip = _ip;
		lastCommand = _lastCommand;
		name = _name;
		number = _number;
	}
	
	public void addFtpReportItem(FtpReportItem reportItem)
	{
		ftpUserReports = getFtpUserReports();
		ftpUserReports.add(reportItem);
	}
	/**
	 * Returns the live list, so items added by callers show up in this object, and any other
	 * holder of the same list sees them too.
	 */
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
	public String getIP() {
		return ip;
	}
	public void setIP(String ip) {
		this.ip = ip;
	}
	public String getLastCommand() {
		return lastCommand;
	}
	public void setLastCommand(final String lastCommand) {
		this.lastCommand = lastCommand;
	}
	public String getName() {
		return name;
	}
	public void setName(final String name) {
		this.name = name;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}

}
