/*
 * Holds one row of a tracking grid: a transaction id, a message and a time in epoch milliseconds.
 */
package com.norsalor.bridgegate.web4.connect;

import java.sql.Timestamp;

public class TrackingGridCell {

	private String transID = "NA";
	private String message = "NA";
	private long time = 0;
	
	public TrackingGridCell(String _transID, String _message, Timestamp _time) {
		// _time must not be null. The "NA" defaults below are replaced even by null arguments.
		setTime(_time.getTime());
		setTransID(_transID);
		setMessage(_message);
	}

	public String getTransID() {
		return transID;
	}

	public void setTransID(String _transID) {
		this.transID = _transID;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String _message) {
		this.message = _message;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long _time) {
		this.time = _time;
	}
	
}
