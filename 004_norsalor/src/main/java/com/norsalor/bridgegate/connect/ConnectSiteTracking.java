/*
 * Records that a site was seen at a bgTimestamp, optionally tied to a transaction id, with an
 * optional map of string key and value pairs in tableData. ConnectSite collects these through
 * addConnectSiteTracking.
 */
package com.norsalor.bridgegate.connect;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Map;

public class ConnectSiteTracking implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	
	private long siteID = -1;
	private Timestamp bgTimestamp = null;
	/**
	 * Set only by the three-argument constructor and never read within this class; toString prints
	 * only siteID and bgTimestamp.
	 */
	private long transId = -1;
	
	/**
	 * Stays null until setTableData is called.
	 */
	private Map<String, String> tableData = null;

	public ConnectSiteTracking() {
		
	}
	
	public ConnectSiteTracking(long _siteID, Timestamp _bgTimestamp, long _transId) {
		setSiteID(_siteID);
		setBgTimestamp(_bgTimestamp);
		this.transId = _transId;
	}
	
	public ConnectSiteTracking(long _siteID, Timestamp _bgTimestamp) {
		setSiteID(_siteID);
		setBgTimestamp(_bgTimestamp);
	}

	public Timestamp getBgTimestamp() {
		return bgTimestamp;
	}

	public	void setBgTimestamp(Timestamp bgTimestamp) {
		this.bgTimestamp = bgTimestamp;
	}
	
	public long getSiteID() {
		return siteID;
	}

	public void setSiteID(long siteID) {
		this.siteID = siteID;
	}


	
	public	Map<String, String> getTableData() {
		return tableData;
	}

	public	void setTableData(Map<String, String> _tableData) {
		this.tableData = _tableData;
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("SiteID=");
			sb.append(this.siteID);
			sb.append(" bgTimestamp=");
			sb.append(this.bgTimestamp);
		} catch (Exception e) {
		}
		return sb.toString();
	}
	
	
}
