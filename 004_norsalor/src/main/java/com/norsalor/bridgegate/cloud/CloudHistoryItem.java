package com.norsalor.bridgegate.cloud;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of a cloud file's history: what was done (action, description), by whom, from which address and
 * over which protocol, when, and the transaction it started if any.
 */
public class CloudHistoryItem implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * transactionId stays null when the action started no transaction.
     */
    private String action, description, sourceUser, account, ipaddress, protocal, transactionId;
    private Date actionDate;

    public String getAction() { return action; }
    public void setAction(String s) { action = s; }
    public String getDescription() { return description; }
    public void setDescription(String s) { description = s; }
    public String getSourceUser() { return sourceUser; }
    public void setSourceUser(String s) { sourceUser = s; }
    /** The user who did it (the source user). */
    public String getUser() { return sourceUser; }
    /**
     * getUser and getActionUser both read sourceUser; there are no setters of their own, so both
     * are set through setSourceUser.
     */
    public String getActionUser() { return sourceUser; }
    public String getAccount() { return account; }
    public void setAccount(String s) { account = s; }
    public String getIpaddress() { return ipaddress; }
    public void setIpaddress(String s) { ipaddress = s; }
    public String getProtocal() { return protocal; }
    public void setProtocal(String s) { protocal = s; }
    public String getTransactionId() { return transactionId; }
    public void setTransactionId(String s) { transactionId = s; }
    public Date getActionDate() { return actionDate; }
    /**
     * The stored Date itself is handed in and out, so changing that object changes this entry.
     */
    public void setActionDate(Date d) { actionDate = d; }
}
