package com.norsarel.teradata.jdbc_4;

/**
 * Who logs on: user name, password and the account charged (empty for the user's default).
 */
public class LogonInformation {
    /**
     * accountId starts as "", so getAccountId returns null only after setAccount(null).
     */
    private String userName, password, accountId = "";

    public LogonInformation(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getPassword() { return password; }
    public String getAccountId() { return accountId; }
    /**
     * The setter is named setAccount but pairs with getAccountId.
     */
    public void setAccount(String accountId) { this.accountId = accountId; }
}
