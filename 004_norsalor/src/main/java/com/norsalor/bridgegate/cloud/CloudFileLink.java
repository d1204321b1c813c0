/*
 * Carries one share link record as a serializable bean of plain getters and setters, with no logic
 * of its own. Beside fileID it repeats the file's name, directory and size, so a link can be
 * listed with those details from this object alone.
 */
package com.norsalor.bridgegate.cloud;

import java.io.Serializable;
import java.util.Date;

/**
 * A share link to a cloud drive file: the link id and text, the file it opens, who made it, and when.
 */
public class CloudFileLink implements Serializable {

    /**
     * An explicit serialVersionUID keeps serialized links readable by this class after changes
     * that serialization treats as compatible.
     */
    private static final long serialVersionUID = 1L;
    private String linkID, link, fileID, filename, directory, status, actionUser;
    private long size;
    private Date createTime;

    public String getLinkID() { return linkID; }
    public void setLinkID(String s) { linkID = s; }
    public String getLink() { return link; }
    public void setLink(String s) { link = s; }
    public String getFileID() { return fileID; }
    public void setFileID(String s) { fileID = s; }
    public String getFilename() { return filename; }
    public void setFilename(String s) { filename = s; }
    public String getDirectory() { return directory; }
    public void setDirectory(String s) { directory = s; }
    public String getStatus() { return status; }
    public void setStatus(String s) { status = s; }
    public String getActionUser() { return actionUser; }
    public void setActionUser(String s) { actionUser = s; }
    public long getSize() { return size; }
    public void setSize(long l) { size = l; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date d) { createTime = d; }
}
