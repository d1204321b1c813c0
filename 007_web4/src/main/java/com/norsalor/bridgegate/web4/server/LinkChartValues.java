/*
 * Holds one chart entry (a count with its communication group, name, account and host, plus an
 * optional transaction id and elapsed time) as plain strings, and builds a display key from them.
 */
package com.norsalor.bridgegate.web4.server;

public class LinkChartValues {
	private String						wfKey						= "";
	private String						transID						= "";
	private String						count						= "";
	private String						comGroup					= "";
	private String						comName						= "";
	private String						elapseTime					= "";
	private String						account						= "";
	private String						hostname					= "";
	
	/**
	 * Sets five of the fields; transID and elapseTime keep their empty-string defaults until their
	 * setters are called.
	 */
	public LinkChartValues(String _count, String _comGroup, String _comName, String _account, String _hostname)
	{
		count = _count;
		comGroup = _comGroup;
		comName = _comName;
		account = _account;
		hostname = _hostname;
	}
	
	public String getCount() {
		return count;
	}
	public void setCount(String count) {
		this.count = count;
	}
	public String getTransID() {
		return transID;
	}
	public void setTransID(String transID) {
		this.transID = transID;
	}
	public String getComGroup() {
		return comGroup;
	}
	public void setComGroup(String comGroup) {
		this.comGroup = comGroup;
	}
	public String getComName() {
		return comName;
	}
	public void setComName(String comName) {
		this.comName = comName;
	}
	public String getElapseTime() {
		return elapseTime;
	}
	public void setElapseTime(String elapseTime) {
		this.elapseTime = elapseTime;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getHostname() {
		return hostname;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	/**
	 * Builds the key on each call from the current fields. For account "acc1", comGroup "grp",
	 * comName "svc" and transID "42" it returns "acc1/grp/svc (42)". If any of the three path
	 * fields is null the path part is left out, so the same transID gives " (42)", and an empty
	 * transID adds nothing.
	 */
	public String getWfKey() {
		String retval = "";
		if (comGroup != null && comName != null && account != null)
		{
			retval = account+"/"+comGroup+"/"+comName;
		}
		if (transID != null && !transID.isEmpty())
			retval += " ("+transID+")";
		return retval;
	}
}
