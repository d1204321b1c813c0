package com.norsalor.bridgegate;

import java.io.Serializable;
import java.util.Date;

/**
 * One transaction backup file as the restore page lists it: its id in the backup history, file name,
 * location, size and date, the day of the transactions it holds, its status and whether it can be restored.
 */
public class RestoreProperties implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Id of the entry in the backup history.
     */
    private long id;
    /**
     * fileSize is display text, not a number.
     */
    private String fileName, fileLocation, fileSize, status;
    /**
     * fileDate is the backup file's own date. transactionDate is the day of the transactions it
     * holds.
     */
    private Date fileDate, transactionDate;
    /**
     * Whether the restore page may offer this file for restoring. It is filled field by field
     * through the setters.
     */
    private boolean restore;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getFileName() { return fileName; }
    public void setFileName(String s) { fileName = s; }
    public String getFileLocation() { return fileLocation; }
    public void setFileLocation(String s) { fileLocation = s; }
    public String getFileSize() { return fileSize; }
    public void setFileSize(String s) { fileSize = s; }
    public String getStatus() { return status; }
    public void setStatus(String s) { status = s; }
    public Date getFileDate() { return fileDate; }
    public void setFileDate(Date d) { fileDate = d; }
    public Date getTransactionDate() { return transactionDate; }
    public void setTransactionDate(Date d) { transactionDate = d; }
    public boolean isRestore() { return restore; }
    public void setRestore(boolean b) { restore = b; }
}
