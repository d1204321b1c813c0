package com.norsalor.bridgegate.connect;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * ConnectActivity is used to store entries for the connection activity log.
 * The level, source, message, and time properties correspond to similar
 * properties in a LogRecord. If the ConnectActivity refers to an activity log
 * entry with an assigned identifier, the ID property will be a valid
 * identifier; otherwise, the ID property will be -1.
 *
 */
public class ConnectActivity implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * -1 means no identifier has been assigned yet. The five-argument constructor leaves it at -1,
     * and only setID changes it.
     */
    private long ID = -1;
    /**
     * Stays -1 unless a site ID is set, either through the constructor or through setSiteID.
     */
    private long siteID = -1;
    /**
     * String fields start empty rather than null, but the setters accept null.
     */
    private String level = "";
    private String message = "";
    private String source = "";
    /**
     * Null until set, and a null time appears as time=null in the toString output.
     */
    private java.sql.Timestamp time = null;

    /**
     * Create an empty ConnectActivity instance.
     */
    public ConnectActivity() {
    }

    /**
     * Create a new ConnectActivity instance (specifically, used to indicate a
     * new activity log entry). Because the ID is not specified, it stays -1.
     *
     * @param _siteID site ID
     * @param _level java.util.logging.Level object as a string
     * @param _message String
     * @param _source String
     * @param _time java.sql.Timestamp
     */
    public ConnectActivity(long _siteID, String _level, String _message, String _source, java.sql.Timestamp _time) {
	setSiteID(_siteID);
	setLevel(_level);
	setMessage(_message);
	setSource(_source);
	setTime(_time);
    }

    /**
     * Return the site ID.
     *
     * @return Site ID
     */
    public long getSiteID() {
	return siteID;
    }

    /**
     * Set the site ID.
     *
     * @param _siteID site ID
     */
    public void setSiteID(long _siteID) {
	siteID = _siteID;
    }

    /**
     * Return the activity ID.
     *
     * @return Site Activity ID
     */
    public long getID() {
	return ID;
    }

    /**
     * Set the activity ID.
     *
     * @param _ID activity ID
     */
    public void setID(long _ID) {
	ID = _ID;
    }

    /**
     * Format ConnectActivity as a string for logging purposes.
     *
     * @return a string representation of ConnectActivity
     */
    public String toString() {
	StringBuilder sb = new StringBuilder();
	// StringBuilder.append accepts null and prints it as "null", so no field value makes this
	// method throw.
	try {
	    sb.append(" ID=");
	    sb.append(ID);
	    sb.append(" siteID=");
	    sb.append(siteID);
	    sb.append(" level=");
	    sb.append(level);
	    sb.append(" source=");
	    sb.append(source);
	    sb.append(" message=");
	    sb.append(message);
	    sb.append(" time=");
	    sb.append(time);
	} catch (Exception e) {
	}
	return (sb.toString());
    }

    public String getLevel() {
	return level;
    }

    public void setLevel(String _level) {
	level = _level;
    }

    public String getMessage() {
	return message;
    }

    public void setMessage(String _message) {
	message = _message;
    }

    public String getSource() {
	return (source);
    }

    public void setSource(String _source) {
	source = _source;
    }

    public Timestamp getTime() {
	return (time);
    }

    public void setTime(Timestamp _time) {
	time = _time;
    }
}
