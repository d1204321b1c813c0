/*
 * Holds one cloud file's identity, location, size, status and flags together with its ordered list
 * of history items. Value equality and hashing both cover every field, including that list, so two
 * records match only when their histories hold equal items in the same order. The list grows
 * through `addCloudHistory`, and `hasActionOfType` scans it for an action name. The class is
 * `Serializable`, so its fields and the history list go with it when serialized.
 */
package com.norsalor.bridgegate.cloud;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * History of a cloud file and its actions.
 */

public class CloudFileHistory implements Serializable {

    /**
     * Starts at 1 and, for each field, multiplies by 3 and adds that field's hash; a null
     * reference adds 0. For example, an `account` of "a" (hash 97) gives 3 * 1 + 97 = 100 at the
     * first step. `createTime` and `status` are each folded in twice. Every field that `equals`
     * compares feeds this value.
     */
    @Override
    public int hashCode() {
        final int prime = 3;
        int result = 1;
        result = prime * result + ((account == null) ? 0 : account.hashCode());
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        result = prime * result + ((fileID == null) ? 0 : fileID.hashCode());
        result = prime * result + ((filename == null) ? 0 : filename.hashCode());
        result = prime * result + ((renameFrom == null) ? 0 : renameFrom.hashCode());
        result = prime * result + ((directory == null) ? 0 : directory.hashCode());
        result = prime * result + ((fullFileDirectory == null) ? 0 : fullFileDirectory.hashCode());
        result = prime * result + ((createTime == null) ? 0 : createTime.hashCode());
        result = prime * result + Long.valueOf(size).hashCode();
        result = prime * result + Boolean.valueOf(isDirectory).hashCode();
        result = prime * result + Boolean.valueOf(directoryIncludesUserRoot).hashCode();
        result = prime * result + historyItems.hashCode();
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        result = prime * result + ((createTime == null) ? 0 : createTime.hashCode());
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        return result;
    }


    /**
     * Requires the exact same class, so an instance of a subclass never equals an instance of this
     * class.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CloudFileHistory other = (CloudFileHistory) obj;
        // `historyItems` starts as an empty list, and no method in this class reassigns it.
        if (historyItems == null) {
            if (other.getCloudHistoryList() == null)
                return false;
        } else if (!historyItems.equals(other.getCloudHistoryList()))
            return false;
        // Guava's `Objects.equal` treats two nulls as equal and otherwise defers to `equals`, so
        // `Date` and `String` fields compare by value.
        return Objects.equal(this.account, other.getAccount()) &&
                Objects.equal(this.user, other.getUser()) &&
                Objects.equal(this.fileID, other.getFileID()) &&
                Objects.equal(this.filename, other.getFilename()) &&
                Objects.equal(this.renameFrom, other.getRenameFrom()) &&
                Objects.equal(this.directory, other.getDirectory()) &&
                Objects.equal(this.fullFileDirectory, other.getFullFileDirectory()) &&
                Objects.equal(this.createTime, other.getCreateTime()) &&
                this.size == other.getSize() &&
                this.isDirectory == other.isDirectory() &&
                Objects.equal(this.status, other.getStatus())
                && this.directoryIncludesUserRoot == other.isDirectoryIncludesUserRoot();
    }

    private static final long serialVersionUID = 1L;

    protected String account = null;

    protected String user = null;

    protected String fileID = null;

    protected String filename = null;

    protected String renameFrom = null;

    protected String directory = null;

    /**
     * Stored apart from `directory`; both take part in equality, hashing and `toString`.
     */
    private String fullFileDirectory = null;

    protected long size = 0;

    protected Date createTime = null;

    protected boolean isDirectory = false;

    protected String status = null;

    /**
     * Kept in insertion order; this order affects both `equals` and `hashCode`.
     */
    protected List<CloudHistoryItem> historyItems = new ArrayList<CloudHistoryItem>();

    private boolean directoryIncludesUserRoot = false;

    /**
     * Appends at the end with no duplicate check, and changes this object's hash once added.
     */
    public void addCloudHistory(CloudHistoryItem ci) {
        historyItems.add(ci);
    }

    /**
     * Returns the live list rather than a copy, so callers that change it also change this
     * object's equality and hash.
     */
    public List<CloudHistoryItem> getCloudHistoryList() {
        return historyItems;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getFileID() {
        return fileID;
    }

    public void setFileID(String fileID) {
        this.fileID = fileID;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getRenameFrom() {
        return renameFrom;
    }

    public void setRenameFrom(String renameFrom) {
        this.renameFrom = renameFrom;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setIsDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(
            String _status) {
        status = _status;
    }

    /**
     * @return the full directory of the file
     */
    public String getFullFileDirectory() {
        return fullFileDirectory;
    }

    public void setFullFileDirectory(String fullFileDirectory) {
        this.fullFileDirectory = fullFileDirectory;
    }

    public boolean isDirectoryIncludesUserRoot() {
        return directoryIncludesUserRoot;
    }

    public void setDirectoryIncludesUserRoot(boolean directoryIncludesUserRoot) {
        this.directoryIncludesUserRoot = directoryIncludesUserRoot;
    }

    /**
     * The history list is rendered through each item's own `toString`.
     */
    @Override
    public String toString() {
        return "CloudFileHistory{" +
                "account='" + account + '\'' +
                ", user='" + user + '\'' +
                ", fileID='" + fileID + '\'' +
                ", filename='" + filename + '\'' +
                ", renameFrom='" + renameFrom + '\'' +
                ", directory='" + directory + '\'' +
                ", fullFileDirectory='" + fullFileDirectory + '\'' +
                ", size=" + size +
                ", createTime=" + createTime +
                ", isDirectory=" + isDirectory +
                ", status='" + status + '\'' +
                ", historyItems=" + historyItems +
                ", directoryIncludesUserRoot=" + directoryIncludesUserRoot +
                '}';
    }

    /**
     * A null or empty action returns false without scanning. Otherwise each item's action is
     * compared by case-sensitive `equals`, stopping at the first match; items whose action is null
     * never match. For example, items with "upload" and then "rename" return true for "rename" on
     * the second item.
     */
    public boolean hasActionOfType(String action) {
        boolean found = false;
        if (action != null && !action.isEmpty()) {
            for (CloudHistoryItem item : getCloudHistoryList()) {
                if (action.equals(item.getAction())) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
}
