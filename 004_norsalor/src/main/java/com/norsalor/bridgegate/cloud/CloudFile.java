package com.norsalor.bridgegate.cloud;

import java.io.Serializable;
import java.util.Date;

/**
 * A file kept in the cloud drive: its id, the account, directory and name it is stored under, who put it
 * there, its size, status and creation time.
 */
public class CloudFile implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * All strings are null and size is 0 until set.
     */
    private String fileID, account, directory, filename, user, status;
    private long size;
    /**
     * getCreateTime returns the stored Date itself, so changing that object changes this file's
     * time.
     */
    private Date createTime;

    public String getFileID() { return fileID; }
    public void setFileID(String s) { fileID = s; }
    public String getAccount() { return account; }
    public void setAccount(String s) { account = s; }
    public String getDirectory() { return directory; }
    public void setDirectory(String s) { directory = s; }
    public String getFilename() { return filename; }
    public void setFilename(String s) { filename = s; }
    public String getUser() { return user; }
    public void setUser(String s) { user = s; }
    public long getSize() { return size; }
    public void setSize(long l) { size = l; }
    public String getStatus() { return status; }
    public void setStatus(String s) { status = s; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date d) { createTime = d; }
}
