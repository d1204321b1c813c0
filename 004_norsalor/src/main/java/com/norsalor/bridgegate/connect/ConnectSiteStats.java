/*
 * Holds one traffic sample for a site: byte and message counts for a protocol, stamped with
 * bgTimestamp. ConnectSite keeps a list of these, and its getStatsTime reads the bgTimestamp of
 * the first one added.
 */
package com.norsalor.bridgegate.connect;

import java.io.Serializable;
import java.sql.Timestamp;

public class ConnectSiteStats implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * ID stays -1 until setID is called; the five-argument constructor sets every other field but
	 * not this one.
	 */
	private long ID = -1;
	private long siteID = -1;
	private long bytes = 0;
	private long messages = 0;
	/**
	 * Null until set; ConnectSite.getStatsTime passes it to Calendar.setTime, so a null here
	 * throws there, is caught, and yields a null time.
	 */
	private Timestamp bgTimestamp = null;
	private String protocol = "";
	
	
	public ConnectSiteStats() {
		// empty no-arg constructor
	}

	public ConnectSiteStats(long _siteID, long _bytes, long _messages, Timestamp _bgTimestamp, String _protocol) {
		setSiteID(_siteID);
		setBytes(_bytes);
		setMessages(_messages);
		setBgTimestamp(_bgTimestamp);
		setProtocol(_protocol);
	}

	public long getBytes() {
		return bytes;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	public long getMessages() {
		return messages;
	}

	public void setMessages(long messages) {
		this.messages = messages;
	}

	public long getSiteID() {
		return siteID;
	}

	public void setSiteID(long siteID) {
		this.siteID = siteID;
	}

	public	long getID() {
		return ID;
	}

	public	void setID(long _ID) {
		this.ID = _ID;
	}


	public Timestamp getBgTimestamp() {
		return bgTimestamp;
	}

	public	void setBgTimestamp(Timestamp bgTimestamp) {
		this.bgTimestamp = bgTimestamp;
	}
	
	
	
	/**
	 * Output starts with a space and leaves out ID and siteID.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(" protocol=");
			sb.append(this.protocol);
			sb.append(" bytes=");
			sb.append(this.bytes);
			sb.append(" messages=");
			sb.append(this.messages);
			sb.append(" bgTimestamp=");
			sb.append(this.bgTimestamp);
		} catch (Exception e) {
		}
		return sb.toString();
	}

	public	String getProtocol() {
		return protocol;
	}

	public	void setProtocol(String _protocol) {
		this.protocol = _protocol;
	}
	
}
