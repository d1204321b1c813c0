/*
 * Carries one report entry as a serializable value object: text fields for checksum, name, paths,
 * server, outcome, endpoint, user directory, user name and type, and long fields for date,
 * download count, size and speed. The constructor sets all thirteen fields through their setters,
 * and toString renders them as one line of key=value pairs in declaration order.
 */
package com.norsalor.bridgegate.clustering.ftp;

import com.norsalor.util.log.Log;

import java.io.Serializable;

/**
 * FTP Item Report Stats
 */
public class FtpReportItem implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The empty-string and zero defaults last only until the constructor runs, because it
	 * overwrites every field; a null argument is stored as null and replaces the empty default.
	 */
	private String 	crc = "";
	private long 	date = 0L;
	private long 	download_count = 0L;
	private String 	name = "";
	private String 	real_path = "";
	private String 	server = "";
	private long 	size = 0L;
	private long 	speed = 0L;
	private String 	success = "";
	private String 	the_ip_port = "";
	private String 	user_dir = "";
	private String 	username = "";
	private String 	type = "";
	

    /**
     * Takes arguments in the same order as the fields and applies no checks, so any string,
     * including null or empty, and any long, including negative, is kept as given.
     */
    public FtpReportItem(				String _crc,
										long _date, 
										long _download_count,
										String _name, 
										String _real_path, 
										String _server,
										long _size, 
										long _speed,
										String _success,
										String _the_ip_port, 
										String _user_dir,
										String _username,
										String _type)
    {
    	this.setCrc(_crc);
    	this.setDate(_date);
    	this.setDownload_count(_download_count);
    	this.setName(_name);
    	this.setReal_path(_real_path);
    	this.setServer(_server);
    	this.setSize(_size);
    	this.setSpeed(_speed);
    	this.setSuccess(_success);
    	this.setThe_ip_port(_the_ip_port);
    	this.setUser_dir(_user_dir);
    	this.setUsername(_username);
    	this.setType(_type);
    }       

	public String getCrc() {
		return crc;
	}

	public void setCrc(String crc) {
		this.crc = crc;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getDownload_count() {
		return download_count;
	}

	public void setDownload_count(long download_count) {
		this.download_count = download_count;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReal_path() {
		return real_path;
	}

	public void setReal_path(String real_path) {
		this.real_path = real_path;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSpeed() {
		return speed;
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	public String getSuccess() {
		return success;
	}

	public void setSuccess(String success) {
		this.success = success;
	}

	public String getThe_ip_port() {
		return the_ip_port;
	}

	public void setThe_ip_port(String the_ip_port) {
		this.the_ip_port = the_ip_port;
	}

	public String getUser_dir() {
		return user_dir;
	}

	public void setUser_dir(String user_dir) {
		this.user_dir = user_dir;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	@Override
	public String toString(){

		// Builds text such as " crc=ab12 date=0 download_count=3 name=f.txt ..." with a leading
		// space before every key; StringBuilder prints a null string field as "null".
		StringBuilder sb = new StringBuilder();
		
		// If an Exception is raised while appending, it is logged at debug level and whatever text
		// was built up to that point is still returned.
		try{
			
			sb.append(" crc=");
			sb.append(this.crc);
			
			sb.append(" date=");
			sb.append(this.date);
			
			sb.append(" download_count=");
			sb.append(this.download_count);

			sb.append(" name=");
			sb.append(this.name);

			sb.append(" real_path=");
			sb.append(this.real_path);

			sb.append(" server=");
			sb.append(this.server);

			sb.append(" size=");
			sb.append(this.size);

			sb.append(" speed=");
			sb.append(this.speed);

			sb.append(" success=");
			sb.append(this.success);

			sb.append(" the_ip_port=");
			sb.append(this.the_ip_port);

			sb.append(" user_dir=");
			sb.append(this.user_dir);

			sb.append(" username=");
			sb.append(this.username);

			sb.append(" type=");
			sb.append(this.type);


		}
		 catch (Exception ex) {
			 Log.debug(FtpReportItem.class, " toString() exception " + ex);
		 }
		return sb.toString();
	}


}
