package com.norsalor.bridgegate.web4.servlet;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.VersionInfo;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.web4.exception.LoginException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.util.log.Log;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import org.quartz.Calendar;
import org.quartz.impl.calendar.AnnualCalendar;
import org.quartz.impl.calendar.HolidayCalendar;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class GUIServlet extends MultiActionController {

    private IAuthService authService;
    BridgeGateController bc = BridgeGateController.getInstance();

    String fldDelim;
    String recDelim;
    String grpDelim;

    private String createHolidayCalString(HolidayCalendar holidayCal)
            throws Exception {
        StringBuilder strBldr = new StringBuilder();
        TimeZone tz = holidayCal.getTimeZone();
        if (tz == null) {
            tz = TimeZone.getDefault();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(tz);
        // The dates are formatted in the calendar's own time zone, or the JVM default when it has
        // none, so the day shown matches the day excluded.
        Iterator iter = holidayCal.getExcludedDates().iterator();
        while (iter.hasNext()) {
            Date exDate = (Date) iter.next();
            strBldr.append(sdf.format(exDate));
            strBldr.append(recDelim);
        }
        return strBldr.toString();
    }

    private String createAnnualCalString(AnnualCalendar annualCal)
            throws Exception {
        StringBuilder strBldr = new StringBuilder();
        TimeZone tz = annualCal.getTimeZone();
        if (tz == null) {
            tz = TimeZone.getDefault();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(tz);
        Iterator iter = annualCal.getDaysExcluded().iterator();
        while (iter.hasNext()) {
            java.util.Calendar exCal = (java.util.Calendar) iter.next();
            // Calendar months are zero-based, so 1 is added. Example: 5 March gives "03-05".
            int mo = exCal.get(java.util.Calendar.MONTH) + 1;
            int day = exCal.get(java.util.Calendar.DAY_OF_MONTH);
            // write as MM-dd
            if (mo < 10) {
                strBldr.append("0");
            }
            strBldr.append(mo);
            strBldr.append("-");
            if (day < 10) {
                strBldr.append("0");
            }
            strBldr.append(day);
            strBldr.append(recDelim);
        }
        return strBldr.toString();
    }

    private String createTradingPartnersString(User user) {
        String retVal = "";
        ArrayList tps = user.getTradingPartners();
        if (tps != null) {
            AdminPersister db = AdminPersister.getInstance();
            // we will store the TPs in a map to avoid dups
            // since some users may belong to the same accounts
            // and thus contain the same trading partner
            HashMap removeDups = new HashMap();
            for (int i = 0; i < tps.size(); i++) {
                TradingPartnerInfo tp = (TradingPartnerInfo) tps.get(i);
                removeDups.put(tp.getTradingPartnerId(), tp.getAccountId());
            }
            Iterator it = removeDups.keySet().iterator();
            while (it.hasNext()) {
                // An account that fails to load is logged and skipped, so the rest of the list is
                // still sent.
                try {
                    String tp = (String) it.next();
                    String strAccId = (String) removeDups.get(tp);
                    String strAccName = db.getAccount(strAccId).getAccountName();

                    // Each entry is recDelim, then the id, then fldDelim, then the account name,
                    // so a non-empty result starts with recDelim.
                    retVal += recDelim
                            + tp;
                    retVal += fldDelim
                            + strAccName;
                } catch (BridgeGateException e) {
                    Log.error(this.getClass(), e.getMessage(), e);
                }
            }
        }
        Log.debug(this.getClass(), " <createTradinPartnersString> " + retVal);
        return retVal;
    }

    private String createAccountsString(User user) {
        String retVal = "";
        List<Account> accounts = user.getAccounts();
        // The default account goes first, and without its com groups. It is left out of the loop
        // below by exact name match.
        if ((user.getDefaultAccount() != null) && (user.getDefaultAccount().length() > 0)) {
            retVal += recDelim + user.getDefaultAccount();
        }

        Log.debug(this.getClass(), " accounts: " + accounts);
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            if (!account.getAccountName().equals(user.getDefaultAccount())) {
                // Only accounts whose status is ACTIVE (in any case) are sent.
                if ((account.getAccountStatus().equalsIgnoreCase("ACTIVE"))) {
                    retVal += recDelim + account.getAccountName();
                    ArrayList comGroups = account.getComGroups();

                    if (comGroups != null) {
                        for (int j = 0; j < comGroups.size(); j++) {
                            String comGroup = (String) comGroups.get(j);
                            retVal += fldDelim + comGroup;
                        }
                    }
                } // end of if
            }
        }
        Log.debug(this.getClass(), " <createAccountsString> " + retVal);
        return retVal;
    }

    private String  createDataConnections(String accountName, String clientVersion) {
        String retVal = "";
        BridgegatePersister db = BridgegatePersister.getInstance();
        // use different delimeters for older client to work.
        if (clientVersion == null) { // old version
            // These delimiters are written into the persister's fields, so they shape its output
            // for whichever call runs next, not only this one. A null clientVersion selects the
            // tilde format.
            db.fldDelim = "~";
            db.recDelim = "~~";
            db.grpDelim = "~~~";
        }
        else {  // floating point client, use special delimmers
            db.fldDelim = "\u001f";
            db.recDelim = "\u001e";
            db.grpDelim = "\u001d";
        }

        retVal = db.getDataConnectionsForAccount(accountName);
        return retVal;
    }

    private String getTradingPartnerNamesForAccountName(String accountName) {
        String retVal = "";
        TradingPartnerPersister db = TradingPartnerPersister.getInstance();
        ArrayList names = db.getTradingPartnerNamesForAccountName(accountName);
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
            retVal += fldDelim + name;
        }
        Log.debug(this.getClass(), " <GUIServ> getTradingPartnerNamesForAccountName retVal: " + retVal);
        return retVal;
    }

    /**
     * Returns the build number of this server.
     *
     * @return the server build number
     */
    private String getBGUpdateVersionNumber() {
        return com.norsalor.bridgegate.Version.getBuild();
    } // end of getBGUpdateVersionNumber

    private HashMap parseDataConnections(String dataConnections, String clientVersion) {
        // each group holds a data connection name followed by its properties
        HashMap dcs = new HashMap();
        if ((dataConnections == null) || (dataConnections.length() == 0)) {
            return dcs;
        }

        String completeDataConnection = "";
        // The input is expected to start with grpDelim and to hold one group per leading grpDelim.
        // The loop goes on while another grpDelim follows the first one, so the last group is
        // handled after the loop. Example: with grpDelim "~~~", "~~~A~~~B" runs the body once for
        // A and then handles B below.
        while ((dataConnections.substring(grpDelim.length(), dataConnections.length()))
                .indexOf(grpDelim) != -1) {
            dataConnections = dataConnections.substring(grpDelim.length(), dataConnections.length());
            completeDataConnection = dataConnections
                    .substring(0, dataConnections.indexOf(grpDelim));
            dataConnections = dataConnections
                    .substring(dataConnections.indexOf(grpDelim));

            Log.debug(this.getClass(), " 1) completeDataConnection: " + completeDataConnection);

            String connectionName = "";
            String connectionData = "";
            char dcDelim = '\u001d';
            if (clientVersion != null)
                dcDelim = '\u001e';
            // If the group lacks dcDelim, indexOf returns -1 and substring throws.
            connectionName = completeDataConnection
                    .substring(0, completeDataConnection.indexOf(dcDelim));

            connectionData = completeDataConnection.substring(completeDataConnection
                    .indexOf(dcDelim) + 1);

            Log.debug(this.getClass(), " 1) connectionName: " + connectionName);
            Log.debug(this.getClass(), " 1) connectionData: " + connectionData);
            dcs.put(connectionName, connectionData);
        } // end of while

        // the last group, without its leading group delimiter
        completeDataConnection = dataConnections.substring(grpDelim.length());
        Log.debug(this.getClass(), " 2) completeDataConnection: " + completeDataConnection);

        String connectionName = "";
        String connectionData = "";
        char dcDelim = '\u001d';
        if (clientVersion != null)
            dcDelim = '\u001e';
        connectionName = completeDataConnection
                .substring(0, completeDataConnection.indexOf(dcDelim));

        connectionData = completeDataConnection.substring(completeDataConnection
                .indexOf(dcDelim) + 1);

        Log.debug(this.getClass(), " 2) connectionName: " + connectionName);
        Log.debug(this.getClass(), " 2) connectionData: " + connectionData);
        dcs.put(connectionName, connectionData);
        return dcs;
    }

    private HashMap parseAccountKeys(String tradingKeys) {
        // will return: tradingPartnerId -- > List of keys
        HashMap keys = new HashMap();
        if ((tradingKeys == null) || (tradingKeys.length() == 0)) {
            return keys;
        }

        String completeTPKeyValueSet = "";
        // Same group framing as parseDataConnections: each group starts with grpDelim, and the
        // final group is handled after the loop.
        while ((tradingKeys.substring(grpDelim.length(), tradingKeys.length()))
                .indexOf(grpDelim) != -1) {
            tradingKeys = tradingKeys.substring(grpDelim.length(), tradingKeys
                    .length());
            completeTPKeyValueSet = tradingKeys.substring(0, tradingKeys
                    .indexOf(grpDelim));
            tradingKeys = tradingKeys
                    .substring(tradingKeys.indexOf(grpDelim));

            // The trading partner id is everything before the first recDelim. A group with no
            // recDelim makes indexOf return -1, and substring throws
            // StringIndexOutOfBoundsException.
            String tp = completeTPKeyValueSet.substring(0,
                    completeTPKeyValueSet.indexOf(recDelim));
            ArrayList keyList = getKeyListFromString(completeTPKeyValueSet);
            keys.put(tp, keyList);
        } // end of while

        // the last group, without its leading group delimiter
        completeTPKeyValueSet = tradingKeys.substring(grpDelim.length());
        String tp = completeTPKeyValueSet.substring(0, completeTPKeyValueSet
                .indexOf(recDelim));
        ArrayList keyList = getKeyListFromString(completeTPKeyValueSet);
        keys.put(tp, keyList);

        return keys;
    }

    private ArrayList getKeyListFromString(String completeTPKeyValueSet) {
        ArrayList retVal = new ArrayList();

        // remove the tp name in the front.
        completeTPKeyValueSet = completeTPKeyValueSet
                .substring(completeTPKeyValueSet.indexOf(recDelim));

        while (true) {
            // Skips two characters, which equals recDelim only when recDelim is two characters
            // long (as with "~~"). With a one-character recDelim this also drops the first
            // character of the key.
            completeTPKeyValueSet = completeTPKeyValueSet.substring(2);
            String key = completeTPKeyValueSet.substring(0, completeTPKeyValueSet
                    .indexOf(recDelim));
            String value = "";
            completeTPKeyValueSet = completeTPKeyValueSet
                    .substring(completeTPKeyValueSet.indexOf(recDelim)
                            + 2);

            // see if we've gotten to the end of the string.
            if (completeTPKeyValueSet.indexOf(recDelim) == -1) {
                value = completeTPKeyValueSet;
                HashMap hm = new HashMap();
                hm.put(key, value);
                retVal.add(hm);
                return retVal;
            } else {
                value = completeTPKeyValueSet.substring(0,
                        completeTPKeyValueSet.indexOf(recDelim));
                HashMap hm = new HashMap();
                hm.put(key, value);
                retVal.add(hm);
                completeTPKeyValueSet = completeTPKeyValueSet
                        .substring(completeTPKeyValueSet.indexOf(recDelim));
            }
        } // end of while
    }

    public void setAuthService(IAuthService authService) {
        this.authService = authService;
    }

    // helper method for our other authentication methods
    private User login(String userName, String password, DataOutputStream out) throws IOException {
        User user = null;
        try {
            // A null user and the two login exceptions all write the same four failure records. A
            // caller must not write more after a null return.
            user = authService.authenticateUser(userName, password,null);
            if (user != null) {
                Log.debug(this.getClass(), "User [" + user.getUserName() + "] authenticated SUCCESSFULY...");
                return user;
            }
            else {
                out.writeUTF("_X0");
                out.writeUTF("_X0");
                out.writeUTF("_X0");
                out.writeUTF(BridgeGateController.client);
            }
            return null;

        } catch (LoginException oidE) {
            Log.error(this.getClass(), "User [" + userName + "] FAILED to authenticate...");
            out.writeUTF("_X0");
            out.writeUTF("_X0");
            out.writeUTF("_X0");
            out.writeUTF(BridgeGateController.client);
        } catch (UserInputValidationException oidE) {
            Log.error(this.getClass(), "User [" + userName + "] FAILED to authenticate...");
            out.writeUTF("_X0");
            out.writeUTF("_X0");
            out.writeUTF("_X0");
            out.writeUTF(BridgeGateController.client);
        }
        return user;
    }

    // helper method for our other authentication methods
    private User getUserWithoutPassword(String userName) {
        try { // try to get the user from our local database
            AdminPersister db = AdminPersister.getInstance();
            User user = db.getUserWithoutPassword(userName);
            // Local users are checked first. The group lookup is used only when no local user
            // exists, and its user is renamed to the requested name.
            if (user == null) { // not a local user, so ask the auth service for a group user
                user = authService.getGroupUserWithoutPassword(userName);
                if (user != null) { // group exist and we fetch the user
                    user.setUserName(userName);
                }
            }

            return user;
        } catch (Exception e) {
            return null;
        }
    }

    private User getUserOrGroupWithoutPassword(String userName) {
        try {
            AdminPersister.getInstance();
            User user = authService.getGroupUserWithoutPassword(userName);

            return user;
        } catch (Exception e) {
            return null;
        }
    }

    private Account getAccountByName(String accountName) {
        Account _account = null;
        try { // try to get the account from our local database
            AdminPersister db = AdminPersister.getInstance();
            _account = db.getAccountByName(accountName);

        } catch (Exception e) {
            _account = null;
        }
        return _account;
    }

    // helper method for our other authentication methods; uses the server's own version as the client version
    private void authorizeUser(User user, String myBuild, DataOutputStream out) throws IOException {
      authorizeUser(user, myBuild, out, Version.getVersion());
    }

    private void authorizeUser(User user, String myBuild, DataOutputStream out, String version) throws IOException {

        float currentVersion = Version.getVersionInfo().toFloat();
        // An unparsable or missing version becomes 0.0, which keeps the client below 4.0 and
        // leaves out the data depot field and the trailing records.
        float clientVersion = Version.parse(version).map(VersionInfo::toFloat).orElse(0.0f);

        // Handles a null or inactive user by sending three "_X0" records, the same failure shape
        // login() writes.
        if (user == null || !user.isActive()) {
            System.out.println("-->simple failiure in auth user....");
            out.writeUTF("_X0");
            out.writeUTF("_X0");
            out.writeUTF("_X0");
        } else {
            out.writeUTF(createAccountsString(user));
            // "_X2" (update available) is sent only when the client version equals this server's
            // version and update files newer than the client build exist. Any other active user
            // gets "_X1".
            if (clientVersion == currentVersion && isSWTClientUpdateAvailable(myBuild)) {
                out.writeUTF("_X2");
            } else {
                out.writeUTF("_X1");
            }
        }

        out.writeUTF(BridgeGateController.client);

        // user permission lookup
        boolean hasTradingPartnerRights = false;
        boolean hasTradingPartnerViewRights = false;
        boolean hasTradingPartnerModifyValueRights = false;
        boolean hasManageWorkflowRights = false;
        boolean hasManageWorkflowViewRights = false;
        boolean hasAccountDataRights = false;
        boolean hasDataConnectionRights = false;
        boolean hasDataDepotRights = false;
        boolean hasTemplateTransferRights = false;

        if (user != null) {
            ArrayList perms = user.getPermissionIds();
            if (perms != null) {
                for (int i = 0; i < perms.size(); i++) {
                    if ("14".equals(perms.get(i))) {
                        hasTradingPartnerRights = true;
                    }

                    if ("22".equals(perms.get(i))) {
                        hasTradingPartnerViewRights = true;
                    }

                    if ("25".equals(perms.get(i))) {
                        hasTradingPartnerModifyValueRights = true;
                    }

                    if ("23".equals(perms.get(i))) {
                        hasManageWorkflowRights = true;
                    }

                    if ("24".equals(perms.get(i))) {
                        hasManageWorkflowViewRights = true;
                    }

                    if ("16".equals(perms.get(i))) {
                        hasDataConnectionRights = true;
                    }

                    if ("15".equals(perms.get(i))) {
                        hasAccountDataRights = true;
                    }

                    //Floating Point Client
                    if (clientVersion >= 4.0) {
                        if (user.hasRight("DATA_DEPOT_RIGHTS")) {
                            hasDataDepotRights = true;
                        }
                    }

                    if ("21".equals(perms.get(i))) {
                        hasTemplateTransferRights = true;
                    }

                }
            }
        }
        StringBuffer permissions = new StringBuffer();

        permissions.append(hasTradingPartnerRights ? "TRUE" : "FALSE");
        permissions.append("\u001f");
        permissions.append(hasAccountDataRights ? "TRUE" : "FALSE");
        permissions.append("\u001f");
        permissions.append(hasDataConnectionRights ? "TRUE" : "FALSE");

        //Floating Point Client
        if (clientVersion >= 4.0) {
            permissions.append("\u001f");
            permissions.append(hasDataDepotRights ? "TRUE" : "FALSE");
        }

        permissions.append("\u001f");
        permissions.append(hasTemplateTransferRights ? "TRUE" : "FALSE");
        permissions.append("\u001f");
        permissions.append(hasTradingPartnerViewRights ? "TRUE" : "FALSE");
        permissions.append("\u001f");
        permissions.append(hasManageWorkflowRights ? "TRUE" : "FALSE");
        permissions.append("\u001f");
        permissions.append(hasManageWorkflowViewRights ? "TRUE" : "FALSE");
        permissions.append("\u001f");
        permissions.append(hasTradingPartnerModifyValueRights ? "TRUE" : "FALSE");

        out.writeUTF(permissions.toString());

        //Floating Point Client
        if (clientVersion >= 4.0) {
            // Send the new client Version
            out.writeUTF(Version.getVersion());
            out.writeUTF(user.getUserName());
        }

    }

    /**
     * Checks whether the server build is newer than the client's and the update directory holds files newer than
     * the client build.
     *
     * @param myLatestBuildNumber String - the most recent build number for client installed, of this particular client
     * @return true if an update is available for the client
     */
    private boolean isSWTClientUpdateAvailable(String myLatestBuildNumber) {

        boolean retVal = false;
        try {

            int clientBuildNumber = 0;
            int serverBuildNumber = 0;
            // get the server build number
            String bgCoreBuildNum = getBGUpdateVersionNumber();

            Log.debug(this.getClass(), " Client Build Number: " + myLatestBuildNumber);
            Log.debug(this.getClass(), " Server Build Number: " + bgCoreBuildNum);


            // The parse is skipped only when both build strings are the "######" placeholder. Both
            // numbers then stay 0, so no update is reported.
            if (!("######".equals(myLatestBuildNumber) &&
                    "######".equals(bgCoreBuildNum))) {

                try {
                    clientBuildNumber = Integer.parseInt(myLatestBuildNumber);
                } catch (Exception e) {
                    // an unparsable client build counts as 0
                    clientBuildNumber = 0;
                }
                try {
                    serverBuildNumber = Integer.parseInt(bgCoreBuildNum);
                } catch (Exception e) {
                    Log.error(this.getClass(), e.getMessage(), e);
                }

            }

            // only open up the possibility of updating the client if the server is a newer build than the
            // client build.
            // so, if the client is newer than the server, we can bypass!
            if (serverBuildNumber > clientBuildNumber) {
                ArrayList updates = new ArrayList();
                String serverRoot = bc.getServerRootDir();
                String updateRootDir = serverRoot + "/webapps/update/update_root";

                File file = new File(updateRootDir);
                // The directory is created if it is missing, and the scan still runs if creation
                // fails.
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        Log.warn(this.getClass(), "Could not create directory " + file.getAbsolutePath());
                    }
                }

                recurseUpdateDirectory(updateRootDir, updates, clientBuildNumber);

                if (updates.size() > 0) {
                    retVal = true;
                }

            } // end of if

        } catch (Exception e) { // if anything goes wrong, give the client as if not available, but log the error.
            Log.error(this.getClass(), e.getMessage(), e);
        }


        return retVal;
    } // end of isSWTClientUpdateAvailable


    /**
     * Checks whether the server build is newer than the client build.
     *
     * @param myLatestBuildNumber String - the most recent build number for client installed
     * @return true if the server build number is greater than the client build number
     */
    private boolean isServerNewer(String myLatestBuildNumber) {

        boolean retVal = false;
        try {

            int clientBuildNumber = 0;
            int serverBuildNumber = 0;
            // get the server build number
            String bgCoreBuildNum = getBGUpdateVersionNumber();

            Log.debug(this.getClass(), " Client Build Number: " + myLatestBuildNumber);
            Log.debug(this.getClass(), " Server Build Number: " + bgCoreBuildNum);

            if (!("######".equals(myLatestBuildNumber) &&
                    "######".equals(bgCoreBuildNum))) {

                try {
                    clientBuildNumber = Integer.parseInt(myLatestBuildNumber);
                } catch (Exception e) {
                    // an unparsable client build counts as 0
                    clientBuildNumber = 0;
                }
                try {
                    serverBuildNumber = Integer.parseInt(bgCoreBuildNum);
                } catch (Exception e) {
                    Log.error(this.getClass(), e.getMessage(), e);
                }

            }

            if (serverBuildNumber > clientBuildNumber) {
                retVal = true;
            } // end of if

        } catch (Exception e) { // if anything goes wrong, report the server as not newer, but log the error.
            Log.error(this.getClass(), e.getMessage(), e);
        }


        return retVal;
    } // end of isServerNewer

} // end of GUIServlet
