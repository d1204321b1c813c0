/*
 * Holds one user activity entry as a serializable value: the ids of the event, user and account,
 * its type and description, the sent date, and optionally the loaded User and Account objects.
 */
package com.norsalor.bridgegate.accountMgt;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of the user activity log (bg_user_events): who did what (type, description), in which account,
 * and when.
 */
public class UserEvent implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The userId and accountId strings are the only link to the user and account when the object
     * fields below are left null.
     */
    private String id, userId, accountId, type, description;
    private Date sentDate;
    private User user;
    private Account account;

    public UserEvent() {
    }

    /**
     * Delegates with null user and account, so getUser and getAccount return null for events built
     * this way.
     */
    public UserEvent(String id, String userId, String accountId, String type, Date sentDate, String description) {
        this(id, userId, accountId, type, sentDate, description, null, null);
    }

    public UserEvent(String id, String userId, String accountId, String type, Date sentDate, String description, User user, Account account) {
        this.id = id;
        this.userId = userId;
        this.accountId = accountId;
        this.type = type;
        this.sentDate = sentDate;
        this.description = description;
        this.user = user;
        this.account = account;
    }

    /**
     * id and sentDate have no setters, so they keep their constructor values; the no-argument
     * constructor leaves them null.
     */
    public String getId() { return id; }
    public String getUserId() { return userId; }
    public void setUserId(String s) { userId = s; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String s) { accountId = s; }
    public String getType() { return type; }
    public void setType(String s) { type = s; }
    public String getDescription() { return description; }
    public void setDescription(String s) { description = s; }
    public Date getSentDate() { return sentDate; }
    public User getUser() { return user; }
    public Account getAccount() { return account; }
}
