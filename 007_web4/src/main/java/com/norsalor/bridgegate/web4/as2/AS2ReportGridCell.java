/*
 * A flat, mutable holder for one row of an AS2 report grid, carrying the thirteen values of an FTP
 * report item: CRC, date, download count, name, real path, server, size, speed, success, IP and
 * port, user directory, user name and type. The item-based constructor reads each getter and
 * passes the values to the full-argument constructor, which stores them through the setters. Both
 * constructors set every field, so the empty-string and zero initial values never survive
 * construction, and a null from the item is stored as null.
 */
package com.norsalor.bridgegate.web4.as2;

import com.norsalor.bridgegate.clustering.ftp.FtpReportItem;

public class AS2ReportGridCell {
	/**
	 * Copies an FtpReportItem field for field. The argument order must match the full
	 * constructor's parameter order, because neighbouring parameters share the type String or long
	 * and a swap would still compile.
	 */
	public AS2ReportGridCell(final FtpReportItem item) {
		this(item.getCrc(), item.getDate(), item.getDownload_count(),
				item.getName(), item.getReal_path(), item.getServer(),
				item.getSize(), item.getSpeed(), item.getSuccess(),
				item.getThe_ip_port(), item.getUser_dir(), item.getUsername(),
				item.getType());
	}

	/**
	 * Takes every column as a separate argument. Date, download count, size and speed are longs;
	 * the rest are strings, stored through the setters without checks.
	 */
	public AS2ReportGridCell(String _crc, long _date, long _download_count,
			String _name, String _real_path, String _server, long _size,
			long _speed, String _success, String _the_ip_port,
			String _user_dir, String _username, String _type) {

		setCrc(_crc);
		setDate(_date);
		setDownload_count(_download_count);
		setName(_name);
		setReal_path(_real_path);
		setServer(_server);
		setSize(_size);
		setSpeed(_speed);
		setSuccess(_success);
		setThe_ip_port(_the_ip_port);
		setUser_dir(_user_dir);
		setUsername(_username);
		setType(_type);
	}

	private String crc = "";
	private long date = 0;
	private long download_count = 0;
	private String name = "";
	private String real_path = "";
	private String server = "";
	private long size = 0;
	private long speed = 0;
	private String success = "";
	private String the_ip_port = "";
	private String user_dir = "";
	private String username = "";
	private String type = "";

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

}
