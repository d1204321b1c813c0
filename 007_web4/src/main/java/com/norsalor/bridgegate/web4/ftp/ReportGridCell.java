package com.norsalor.bridgegate.web4.ftp;

import com.norsalor.bridgegate.clustering.ftp.FtpReportItem;

/**
 * Flat row of the FTP report grid, copied field by field from one FtpReportItem. Each field starts
 * at an empty string or zero, but the constructors overwrite every one, so a null from the source
 * item ends up stored here as null.
 */
public class ReportGridCell {
    
    private String crc = "";
    private long date = 0L;
    private long download_count = 0L;
    private String name = "";
    private String real_path = "";
    private String server = "";
    private long size = 0L;
    private long speed = 0L;
    private String success = "";
    private String the_ip_port = "";
    private String user_dir = "";
    private String username = "";
    private String type = "";

    /**
     * Throws NullPointerException when reportItem is null. The getters run in the same order as
     * the parameters of the full constructor, so changing the order of either list shifts values
     * into the wrong fields.
     */
    public ReportGridCell(FtpReportItem reportItem) {
        this(reportItem.getCrc(), reportItem.getDate(), reportItem.getDownload_count(), reportItem.getName(),
                reportItem.getReal_path(), reportItem.getServer(), reportItem.getSize(), reportItem.getSpeed(),
                reportItem.getSuccess(), reportItem.getThe_ip_port(), reportItem.getUser_dir(),
                reportItem.getUsername(), reportItem.getType());
    }

    /**
     * No validation or copying is done here; every argument goes through its setter as given,
     * including null strings and negative numbers.
     */
    public ReportGridCell(String _crc, long _date, long _download_count, String _name,
            String _real_path, String _server, long _size, long _speed, String _success,
            String _the_ip_port, String _user_dir, String _username, String _type) {
        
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

    /**
     * @return the crc
     */
    public String getCrc() {
        return crc;
    }

    /**
     * @param crc the crc to set
     */
    public void setCrc(String crc) {
        this.crc = crc;
    }

    /**
     * @return the date
     */
    public long getDate() {
        return date;
    }

    /**
     * @param date the date to set
     */
    public void setDate(long date) {
        this.date = date;
    }

    /**
     * @return the download_count
     */
    public long getDownload_count() {
        return download_count;
    }

    /**
     * @param download_count the download_count to set
     */
    public void setDownload_count(long download_count) {
        this.download_count = download_count;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the real_path
     */
    public String getReal_path() {
        return real_path;
    }

    /**
     * @param real_path the real_path to set
     */
    public void setReal_path(String real_path) {
        this.real_path = real_path;
    }

    /**
     * @return the server
     */
    public String getServer() {
        return server;
    }

    /**
     * @param server the server to set
     */
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * @return the size
     */
    public long getSize() {
        return size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * @return the speed
     */
    public long getSpeed() {
        return speed;
    }

    /**
     * @param speed the speed to set
     */
    public void setSpeed(long speed) {
        this.speed = speed;
    }

    /**
     * @return the success
     */
    public String getSuccess() {
        // For the report totals, only "TRUE" and "FALSE" (in any case) count as success or failure
        // of a download; any other value is left out of the download totals.
        return success;
    }

    /**
     * @param success the success to set
     */
    public void setSuccess(String success) {
        this.success = success;
    }

    /**
     * @return the the_ip_port
     */
    public String getThe_ip_port() {
        return the_ip_port;
    }

    /**
     * @param the_ip_port the the_ip_port to set
     */
    public void setThe_ip_port(String the_ip_port) {
        this.the_ip_port = the_ip_port;
    }

    /**
     * @return the user_dir
     */
    public String getUser_dir() {
        return user_dir;
    }

    /**
     * @param user_dir the user_dir to set
     */
    public void setUser_dir(String user_dir) {
        this.user_dir = user_dir;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the type
     */
    public String getType() {
        // The report matches "download" and "upload" without regard to case; other values still
        // give a grid row but add nothing to any total.
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }
}
