/*
 * Mutable record of one SSH file operation or workflow-run request, passed to SSHThreadQueue for
 * background handling. The static builder sets action, user, home directory and remote address
 * through private setters, so those four are fixed at creation. Public chained setters then add
 * the file name, path, rename source, account, handle and name map. submit hands the event to
 * SSHThreadQueue.addToQueue, which reads its action immediately and reads the other fields when
 * the queued task runs.
 */
package com.norsalor.ftp.ssh.server.postprocess;

import java.util.Map;

public class SSHProcessEvent {
    /**
     * Populate every field before calling this, since the scheduled handlers read the path, user,
     * home directory, address and rename source from this object.
     */
    public static void submit (SSHProcessEvent e) {
        SSHThreadQueue.addToQueue(e);
    }
    
    /**
     * Only way to create an event, because the constructor is private; the action must be
     * non-null, as SSHThreadQueue.addToQueue calls equals on it.
     */
    public static SSHProcessEvent builder (ACTION action, String username,String homeDir, String remoteIP) {
       SSHProcessEvent event  =new SSHProcessEvent()
       .setAction(action).setUserName(username).setHomeDirectory(homeDir).setIpAddress(remoteIP);
       return event;
    }
    
    public SSHProcessEvent setHandle(byte[] handle) {
        this.handle = handle;
        return this;
    }
    
    private SSHProcessEvent setAction (ACTION action) {
        this.action =action;
        return this;
    }
    
    public byte[] getHandle() {
        return handle;
    }

    public String getAccountName() {
        return accountName;
    }

    public SSHProcessEvent setAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    /**
     * Each value selects one handler and priority in SSHThreadQueue.addToQueue: four cloud history
     * loggers, and RUN_WF for the real-time processor.
     */
    public static enum ACTION {UPLOAD, DOWNLOAD, RENAME, DELETE, RUN_WF};
    
    private SSHProcessEvent() {};
    
    private String fileName;
    
    public SSHProcessEvent setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    private ACTION action;
    private String filePath;
    private String userName;
    private String homeDirectory;
    private String ipAddress;
    /**
     * Source path of a rename, used only by the rename history logger together with filePath as
     * the destination.
     */
    private String renamedFrom;
    private String accountName;
    private byte[] handle;
    private Map<String,String> fileNameMap;
    
    public ACTION getAction() {
        return action;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUserName() {
        return userName;
    }

    public String getHomeDirectory() {
        return homeDirectory;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getRenamedFrom() {
        return renamedFrom;
    }

    public Map<String, String> getFileNameMap() {
        return fileNameMap;
    }

    public SSHProcessEvent setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }
    
    private SSHProcessEvent setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    private SSHProcessEvent setHomeDirectory(String homeDirectory) {
        this.homeDirectory = homeDirectory;
        return this;
    }

    private SSHProcessEvent setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public SSHProcessEvent setRenamedFrom(String renamedFrom) {
        this.renamedFrom = renamedFrom;
        return this;
    }

    public SSHProcessEvent setFileNameMap(Map<String, String> fileNameMap) {
        this.fileNameMap = fileNameMap;
        return this;
    }

}
