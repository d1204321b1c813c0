/*
 * Holds one server user or user group, and sorts permission names into the groups used by the
 * permission pages. hasRight is the base check, and canUseCloud, canUseConnect, isFTPPermission,
 * canAdminAccount and isDeletable build on it. It looks at three sources: the explicit rights map,
 * the permissionNames list and the userPermissions list. canAdminAccount lets ADMIN_RIGHTS win
 * outright before it looks at the accounts assigned for administration. isDeletable combines these
 * checks for another user. copy gives the copy its own rights map but shares every other list and
 * array with the original.
 */
package com.norsalor.bridgegate.accountMgt;

import com.norsalor.bridgegate.services.auth.AuthService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A user (or a user group, type "group") of the server: sign-in data, the accounts it works in, its rights
 * (permission names, e.g. ADMIN_RIGHTS, "Account Admin"), its FTP settings and, while it fills the web forms,
 * the form-only values (confirm password, chosen permissions and accounts).
 */
public class User implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    /**
     * Protocol rights. isAdministration excludes names in this set.
     */
    private static final Set<String> PROTOCOLS = new HashSet<>(Arrays.asList("FTP_RIGHTS", "SECURE_FTP_RIGHTS", "SFTP_SSL_RIGHTS", "AS2_RIGHTS",
            "MQ_RIGHTS", "BG_HTTP_RIGHTS", "BG_WEBSVC_RIGHTS"));
    /**
     * Support rights. isAdministration excludes names in this set.
     */
    private static final Set<String> SUPPORT = new HashSet<>(Arrays.asList("CLIENT_DOWNLOAD_RIGHTS", "SERVER_LOG_CONFIGURATION_RIGHTS",
            "WORKFLOW_LOG_CONFIGURATION_RIGHTS", "KERBEROS_ADMINISTRATION_RIGHTS"));
    /**
     * Operation rights. Names here are neither administration nor dashboard rights.
     */
    private static final Set<String> OPERATIONS = new HashSet<>(Arrays.asList("TRANSACTION_RIGHTS", "TRANSACTION_SEARCH_RIGHTS",
            "TRANSACTION_SUMMARY_RIGHTS", "QUEUED_TRANSACTION_RIGHTS", "ACTIVE_TXN_RIGHTS", "EXECUTE_RIGHTS", "EXECUTE_HISTORY_RIGHTS",
            "SCHEDULE_RIGHTS", "SCHEDULE_CALENDAR_RIGHTS", "SCHEDULE_QUEUES_RIGHTS", "MESSAGE_QUEUES_RIGHTS", "PROCESS_RIGHTS", "SERVICES_RIGHTS",
            "ACTION_RIGHTS", "VIEW_RIGHTS", "UPDATE_DATA_RIGHTS", "MANAGE_WORKFLOW_RIGHTS", "MANAGE_WORKFLOW_RIGHTS_VIEW_ONLY"));

    /**
     * type starts as "user" and status as "ACTIVE", so a new object is an active, non-group user
     * until these are set.
     */
    private String id, userName, password, cpassword, opassword, email, type = "user", status = "ACTIVE", defaultAccount, defaultAccountId,
            sinDefaultAccountId, ftpStartDirectory, groupName, selGroupName, ipAddressAction, authType, samlResponse, selectedId;
    private int ftpQuota, pwdExpiry;
    private long groupId;
    /**
     * A new user starts with ftpQuotaUnlimited true and ftpQuota 0.
     */
    private boolean ftpQuotaUnlimited = true, addUserToFtpStartDir, passwordExpires, resetOnLogin, createNewTP, hasAccountToAdmin, loggedIn;
    /**
     * A Boolean object rather than a primitive, so it can also be null when the form has not set
     * it.
     */
    private Boolean confirm;
    private Date loginDate, pwdChangeDate;
    private Locale localePref;
    private Address address;
    /**
     * Transient, so it is null again after the user is deserialized.
     */
    private transient AuthService authService;
    private List<Account> accounts = new ArrayList<>();
    private Account activeAccount;
    /**
     * Raw lists. accountsToAdmin may hold Account objects or plain ids; canAdminAccount accepts
     * both.
     */
    private ArrayList accountsToAdmin = new ArrayList(), tradingPartners = new ArrayList(), permissionIds = new ArrayList();
    private List<String> permissionNames = new ArrayList<>(), ftpDirs = new ArrayList<>(), ftpDirsHolder, assignSites = new ArrayList<>();
    private List userPermissions = new ArrayList();
    /**
     * Explicit grants from setRight. A false entry here does not take away a right that is also
     * listed in permissionNames or userPermissions.
     */
    private HashMap<String, Boolean> rights = new HashMap<>();
    private String[] defaultAccountIds, usrAccounts, usrPermissions, usrBAMPermissions, usrCertPermissions, usrMWPermissions,
            usrServerPermissions, usrTPPermissions;

    // ---- permission groups (for the permission pages) ----

    public static boolean isProtocol(String p) { return PROTOCOLS.contains(p); }
    /**
     * The prefix tests return false for null rather than throwing.
     */
    public static boolean isFolder(String p) { return p != null && p.startsWith("FOLDER_"); }
    public static boolean isBAM(String p) { return p != null && p.startsWith("BAM_"); }
    public static boolean isCLOUDDRIVE(String p) { return p != null && p.startsWith("CLOUDDRIVE_"); }
    public static boolean isCONNECT(String p) { return p != null && p.startsWith("CONNECT_"); }
    /**
     * BAM_ names also count as dashboard rights, so "BAM_X" passes both isBAM and isDashboard.
     */
    public static boolean isDashboard(String p) { return p != null && (p.startsWith("DASHBOARD_") || isBAM(p)); }
    public static boolean isOperation(String p) { return OPERATIONS.contains(p); }
    public static boolean isSupport(String p) { return SUPPORT.contains(p); }

    /** Everything that is not a protocol, folder, dashboard, operation or support right administers the server. */
    public static boolean isAdministration(String p) {
        // Examples: "FOLDER_X" gives false, "ADMIN_RIGHTS" gives true, and null gives false.
        return p != null && !isProtocol(p) && !isFolder(p) && !isDashboard(p) && !isOperation(p) && !isSupport(p);
    }

    // ---- rights ----

    /** True when the right was granted (setRight) or is among the user's permission names. */
    public boolean hasRight(String right) {
        // Boolean.TRUE.equals makes a missing or false entry in rights fall through to the two
        // lists. The userPermissions list is checked as well as permissionNames.
        return Boolean.TRUE.equals(rights.get(right)) || permissionNames.contains(right) || userPermissions.contains(right);
    }

    public void setRight(String right, boolean granted) { rights.put(right, granted); }
    /**
     * Also accepts names chosen in the usrPermissions form array, which is skipped while it is
     * null.
     */
    public boolean hasPermission(String right) { return hasRight(right) || (usrPermissions != null && Arrays.asList(usrPermissions).contains(right)); }
    public boolean canUseCloud() { return hasRight("CLOUDDRIVE_RIGHTS") || hasRight("CLOUDDRIVE_ADMIN_RIGHTS"); }
    public boolean canUseConnect() { return hasRight("CONNECT_RIGHTS") || hasRight("CONNECT_ADMIN_RIGHTS"); }
    public boolean canUseBGWebSvc() { return hasRight("BG_WEBSVC_RIGHTS"); }
    /**
     * Any one of the three FTP protocol rights is enough.
     */
    public boolean isFTPPermission() { return hasRight("FTP_RIGHTS") || hasRight("SECURE_FTP_RIGHTS") || hasRight("SFTP_SSL_RIGHTS"); }

    /** A system administrator administers every account; an account administrator those assigned to it. */
    public boolean canAdminAccount(String accountId) {
        // A system administrator passes before the assigned accounts are examined.
        if (hasRight("ADMIN_RIGHTS")) return true;
        for (Object a : accountsToAdmin)
            if (a instanceof Account ? String.valueOf(((Account) a).getAccountId()).equals(accountId) : String.valueOf(a).equals(accountId)) return true;
        return false;
    }

    /** The built-in administrator cannot be removed. */
    public boolean isPermanent() { return "admin".equalsIgnoreCase(userName); }

    /** Whether the session user may delete this user: never itself or the built-in administrator. */
    public boolean isDeletable(User sessionUser, String scope) {
        // Refuses when there is no session user, when this is the built-in admin, or when both ids
        // are equal. If this user's id is null, the self check is skipped.
        if (sessionUser == null || isPermanent() || (id != null && id.equals(sessionUser.getId()))) return false;
        // A system administrator may delete anyone the first check lets through.
        if (sessionUser.hasRight("ADMIN_RIGHTS")) return true;
        // An "Account Admin" may delete only users without ADMIN_RIGHTS whose default account it
        // administers. A user with no default account id also qualifies.
        return sessionUser.hasRight("Account Admin") && !hasRight("ADMIN_RIGHTS") && (defaultAccountId == null || sessionUser.canAdminAccount(defaultAccountId));
    }

    /**
     * Any letter case of "group" marks a group.
     */
    public boolean isGroup() { return "group".equalsIgnoreCase(type); }
    /**
     * A null status counts as active, and so do "ACTIVE" and "A" in any letter case.
     */
    public boolean isActive() { return status == null || "ACTIVE".equalsIgnoreCase(status) || "A".equalsIgnoreCase(status); }

    /** The FTP start directory, followed by the user's name when users get their own folder. */
    public String getFtpStartDirectoryWithGroupSetting() {
        // A null or empty directory becomes "/", and backslashes become forward slashes. For
        // example, "C:\ftp" becomes "C:/ftp".
        String dir = ftpStartDirectory == null || ftpStartDirectory.isEmpty() ? "/" : ftpStartDirectory.replace('\\', '/');
        // The slash check avoids doubling it. For userName "bob", "/" gives "/bob" and "C:/ftp"
        // gives "C:/ftp/bob".
        if (addUserToFtpStartDir && userName != null) dir = (dir.endsWith("/") ? dir : dir + "/") + userName;
        return dir;
    }

    /** A separate copy of the user. */
    public User copy() {
        try {
            // Object.clone is shallow, so the copy shares accounts, permission lists, arrays and
            // the address with the original.
            User u = (User) clone();
            // Only the rights map is copied, so setRight on the copy leaves the original
            // unchanged.
            u.rights = new HashMap<>(rights);
            return u;
        } catch (CloneNotSupportedException e) {
            // Cannot happen while User implements Cloneable; the checked exception is only
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a fresh list of String.valueOf for each stored id, whatever type the ids were stored
     * as.
     */
    public Collection<String> permissionIds() {
        List<String> out = new ArrayList<>();
        for (Object o : permissionIds) out.add(String.valueOf(o));
        return out;
    }

    public ArrayList<String> getAccountNames() {
        ArrayList<String> out = new ArrayList<>();
        // accounts is never null, because the setter replaces null with an empty list.
        for (Account a : accounts) out.add(a.getAccountName());
        return out;
    }

    /**
     * Collects getAccountId of each account in list order, in whatever type that method returns.
     */
    public ArrayList getAccountIDs() {
        ArrayList out = new ArrayList();
        for (Account a : accounts) out.add(a.getAccountId());
        return out;
    }

    public String getId() { return id; }
    public void setId(String s) { id = s; }
    public String getUserName() { return userName; }
    public void setUserName(String s) { userName = s; }
    public String getPassword() { return password; }
    public void setPassword(String s) { password = s; }
    public String getCpassword() { return cpassword; }
    public void setCpassword(String s) { cpassword = s; }
    public String getOpassword() { return opassword; }
    public void setOpassword(String s) { opassword = s; }
    public String getEmail() { return email; }
    public void setEmail(String s) { email = s; }
    public String getType() { return type; }
    public void setType(String s) { type = s; }
    public String getStatus() { return status; }
    public void setStatus(String s) { status = s; }
    public String getDefaultAccount() { return defaultAccount; }
    public void setDefaultAccount(String s) { defaultAccount = s; }
    public String getDefaultAccountId() { return defaultAccountId; }
    public void setDefaultAccountId(String s) { defaultAccountId = s; }
    public String getSinDefaultAccountId() { return sinDefaultAccountId; }
    public void setSinDefaultAccountId(String s) { sinDefaultAccountId = s; }
    public String[] getDefaultAccountIds() { return defaultAccountIds; }
    public void setDefaultAccountIds(String[] s) { defaultAccountIds = s; }
    public String getFTPStartDirectory() { return ftpStartDirectory; }
    public void setFTPStartDirectory(String s) { ftpStartDirectory = s; }
    public long getGroupId() { return groupId; }
    public void setGroupId(long g) { groupId = g; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String s) { groupName = s; }
    public String getSelGroupName() { return selGroupName; }
    public void setSelGroupName(String s) { selGroupName = s; }
    public String getIpAddressAction() { return ipAddressAction; }
    public void setIpAddressAction(String s) { ipAddressAction = s; }
    public String getAuthType() { return authType; }
    public void setAuthType(String s) { authType = s; }
    public String getSamlResponse() { return samlResponse; }
    public void setSamlResponse(String s) { samlResponse = s; }
    public String getSelectedId() { return selectedId; }
    public void setSelectedId(String s) { selectedId = s; }
    public int getFtpQuota() { return ftpQuota; }
    public void setFtpQuota(int q) { ftpQuota = q; }
    public boolean isFtpQuotaUnlimited() { return ftpQuotaUnlimited; }
    public void setFtpQuotaUnlimited(boolean b) { ftpQuotaUnlimited = b; }
    public int getPwdExpiry() { return pwdExpiry; }
    public void setPwdExpiry(int d) { pwdExpiry = d; }
    public boolean isAddUserToFtpStartDir() { return addUserToFtpStartDir; }
    public void setAddUserToFtpStartDir(boolean b) { addUserToFtpStartDir = b; }
    public boolean isPasswordExpires() { return passwordExpires; }
    public void setPasswordExpires(boolean b) { passwordExpires = b; }
    public boolean isResetOnLogin() { return resetOnLogin; }
    public void setResetOnLogin(boolean b) { resetOnLogin = b; }
    public boolean isCreateNewTP() { return createNewTP; }
    public void setCreateNewTP(boolean b) { createNewTP = b; }
    public boolean hasAccountToAdmin() { return hasAccountToAdmin; }
    public void setHasAccountToAdmin(boolean b) { hasAccountToAdmin = b; }
    public boolean isLoggedIn() { return loggedIn; }
    public void setIsLoggedIn(boolean b) { loggedIn = b; }
    public Boolean isConfirm() { return confirm; }
    public void setConfirm(Boolean b) { confirm = b; }
    public Date getLoginDate() { return loginDate; }
    public void setLoginDate(Date d) { loginDate = d; }
    public Date getPwdChangeDate() { return pwdChangeDate; }
    public void setPwdChangeDate(Date d) { pwdChangeDate = d; }
    public Locale getLocalePref() { return localePref; }
    public void setLocalePref(Locale l) { localePref = l; }
    public Address getAddress() { return address; }
    public void setAddress(Address a) { address = a; }
    public AuthService getAuthService() { return authService; }
    public void setAuthService(AuthService a) { authService = a; }
    public List<Account> getAccounts() { return accounts; }
    /**
     * Null is stored as an empty list, so getAccountNames and getAccountIDs can loop without a
     * null check.
     */
    public void setAccounts(List<Account> l) { accounts = l == null ? new ArrayList<>() : l; }
    public Account getActiveAccount() { return activeAccount; }
    public void setActiveAccount(Account a) { activeAccount = a; }
    public ArrayList getAccountsToAdmin() { return accountsToAdmin; }
    /**
     * Null becomes an empty list, so canAdminAccount can always iterate it.
     */
    public void setAccountsToAdmin(ArrayList l) { accountsToAdmin = l == null ? new ArrayList() : l; }
    public ArrayList getTradingPartners() { return tradingPartners; }
    public void setTradingPartners(ArrayList l) { tradingPartners = l; }
    public ArrayList getPermissionIds() { return permissionIds; }
    public void setPermissionIds(ArrayList l) { permissionIds = l == null ? new ArrayList() : l; }
    public List<String> getPermissionNames() { return permissionNames; }
    public void setPermissionNames(List<String> l) { permissionNames = l == null ? new ArrayList<>() : l; }
    /**
     * Null becomes an empty list, so hasRight can always call contains on it.
     */
    public void setUserPermissions(List l) { userPermissions = l == null ? new ArrayList() : l; }
    public List<String> getFtpDirs() { return ftpDirs; }
    public void setFtpDirs(List<String> l) { ftpDirs = l; }
    public void setFftpDirsHolder(List<String> l) { ftpDirsHolder = l; }
    public List<String> getAssignSites() { return assignSites; }
    public void setAssignSites(List<String> l) { assignSites = l; }
    public String[] getUsrAccounts() { return usrAccounts; }
    public void setUsrAccounts(String[] s) { usrAccounts = s; }
    public String[] getUsrPermissions() { return usrPermissions; }
    public void setUsrPermissions(String[] s) { usrPermissions = s; }
    public String[] getUsrBAMPermissions() { return usrBAMPermissions; }
    public void setUsrBAMPermissions(String[] s) { usrBAMPermissions = s; }
    public String[] getUsrCertPermissions() { return usrCertPermissions; }
    public void setUsrCertPermissions(String[] s) { usrCertPermissions = s; }
    public String[] getUsrMWPermissions() { return usrMWPermissions; }
    public void setUsrMWPermissions(String[] s) { usrMWPermissions = s; }
    public String[] getUsrServerPermissions() { return usrServerPermissions; }
    public void setUsrServerPermissions(String[] s) { usrServerPermissions = s; }
    public String[] getUsrTPPermissions() { return usrTPPermissions; }
    public void setUsrTPPermissions(String[] s) { usrTPPermissions = s; }

    @Override
    public String toString() {
        // Returns null when no user name is set.
        return userName;
    }
}
