/*
 * Holds one row of an activity grid: a level, a message, a source and a time in epoch
 * milliseconds.
 */
package com.norsalor.bridgegate.web4.connect;

import java.sql.Timestamp;

public class ActivityGridCell {
	private String level = "NA";
	private String message = "NA";
	private String source = "NA";	
	private long time = 0;
	
	public ActivityGridCell(String _level, String _message, String _source, Timestamp _time) {
		// _time must not be null, or this throws NullPointerException. getTime gives milliseconds
		// since the epoch.
		setTime(_time.getTime());
		// The "NA" defaults are always overwritten here, even by null arguments.
		setLevel(_level);
		setMessage(_message);
		setSource(_source);
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String _level) {
		this.level = _level;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String _message) {
		this.message = _message;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String _source) {
		this.source = _source;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long _time) {
		this.time = _time;
	}
	
}
