/*
 * Keeps login details and a map of named session attributes in static fields shared across the
 * process. It also builds sorted lists from those attributes: account names from a delimited
 * string, and data connection names or objects filtered by type and direction. setAttribute and
 * getAttribute read and write the shared map. The list builders read the DATA_CONNECTIONS and
 * ACCOUNTS_STRING_DELIMITED entries, which must be set first for them to return anything.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents the bridgegate session and the attributes that are contained in it. They are
 * referenced statically.
 */
public abstract class SessionBase {
    private static String lastLoginUserName;
    private static String lastLoginPassword;
    private static String lastLoginDisplayName;
    private static String lastLoginUserGroup;
    public static final String ACCOUNTS_STRING_DELIMITED = "ACCOUNTS_STRING_DELIMITED";
    public static final String DATA_CONNECTIONS = "DATA_CONNECTIONS";
    public static final String DATA_DEPOT = "DATA_DEPOT";
    public static final String LOGGED_IN_SERVER = "LOGGED_IN_SERVER";
    /**
     * Shared by every instance. getSessionValues and setSessionValues act on this static map even
     * though they are instance methods.
     */
    private static HashMap<String, Object> sessionValues = new HashMap<String, Object>();
    /**
     * Filled by getAccountsFromServer and reset to null by clearServerAccountCache.
     */
    public static List<String> serverAccountCache = null;

    public HashMap<String, Object> getSessionValues() {
        return sessionValues;
    }

    /**
     * Splits the attribute on the ASCII record separator, cuts each entry at its first unit
     * separator (char 31), lowercases it and drops blank entries. For example,
     * "Sales<US>x<RS>sales<RS>ops" gives ["ops", "sales"]. The result is also stored as
     * serverAccountCache. It returns an empty array, without touching the cache, when the
     * attribute is unset.
     */
    public static String[] getAccountsFromServer() {
        Set<String> removeDuplicates = new HashSet<String>();
        List<String> list = new ArrayList<String>();

        String accts = (String) getAttribute(ACCOUNTS_STRING_DELIMITED);
        if (accts == null) {
            return new String[0];
        }
        final String[] acctDirs = accts.split("\u001E");

        for (int i = 0; i < acctDirs.length; i++) {
            String acct = acctDirs[i];
            if (acct.trim().length() != 0) {
                if (acct.indexOf(31) != -1) {
                    acct = acct.substring(0, acct.indexOf(31)); // strip
                    removeDuplicates.add(acct.toLowerCase());
                } else {
                    removeDuplicates.add(acct.toLowerCase());
                }
            }
        }

        for (String thisAccount : removeDuplicates) {
            // This reserved account name is never offered.
            if (!thisAccount.equals("standard_template_library")) {
                list.add(thisAccount);
            }
        }
        // sort
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        serverAccountCache = list;
        return list.toArray(new String[0]);
    }

    public static Object getAttribute(String name) {
        return sessionValues.get(name);
    }

    public static String[] getMSMQDataConnections(String direction) {
        return getDataConnections("MSMQ", direction);
    }

    public static String[] getMQSeriesDataConnections(String direction) {
        return getDataConnections("MQ Series", direction);
    }

    /**
     * Collects distinct connection names as a sorted array for a combo box. When any name is
     * found, a localized SELECT prompt is put at index 0, so names {"b","A"} give [SELECT, "A",
     * "b"]. An empty result is a single localized EMPTY_COMBO entry instead. With direction "ALL",
     * only the type decides a match.
     */
    public static String[] getDataConnections(String type, String direction) {
        Set<String> removeDuplicates = new HashSet<String>();
        ArrayList<String> retVal = new ArrayList<String>();
        // The attribute must hold an ArrayList of DataConnection, or this cast fails. A missing
        // attribute is treated as no connections.
        ArrayList<DataConnection> connections = (ArrayList<DataConnection>) getAttribute(DATA_CONNECTIONS);
        if (connections == null) {
            connections = new ArrayList<DataConnection>();
        }
        for (int i = 0; i < connections.size(); i++) {
            DataConnection dc = connections.get(i);
            if ("ALL".equals(direction)) {
                if (dc.getType().equals(type)) {
                    removeDuplicates.add(dc.getName());
                }
            } else {
                // A connection with a null or empty direction matches every direction.
                if ((dc.getDirection() == null || dc.getDirection().length() == 0 || dc.getDirection().equals(direction))
                		&& dc.getType().equals("DATABASE")) {
                    removeDuplicates.add(dc.getName());
                }
            }
        }
        retVal.addAll(removeDuplicates);

        // sort
        Collections.sort(retVal, String.CASE_INSENSITIVE_ORDER);
        if (retVal.isEmpty()) {
            retVal.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
        } else if (retVal.size() >= 1) {
            retVal.add(0, LocalizedText.getLocalizedString("SELECT"));
        }
        return retVal.toArray(new String[0]);
    }

    /**
     * Returns the matching connection objects in their stored order, duplicates included, with no
     * sorting and no placeholder entries. A null or empty direction on a connection matches any
     * requested direction.
     */
    public static List<DataConnection> getDataConnectionList(String type, String direction) {
    	List<DataConnection> removeDuplicates = new ArrayList<DataConnection>();
        List<DataConnection> retVal = new ArrayList<DataConnection>();
        ArrayList<DataConnection> connections = (ArrayList<DataConnection>) getAttribute(DATA_CONNECTIONS);
        if (connections == null) {
            connections = new ArrayList<DataConnection>();
        }
        for (int i = 0; i < connections.size(); i++) {
            DataConnection dc = connections.get(i);
            if ("ALL".equals(direction)) {
                if (dc.getType().equals(type)) {
                    removeDuplicates.add(dc); 
                }
            } else {
                if ((dc.getDirection() == null || dc.getDirection().length() == 0 || dc.getDirection().equals(direction)) && dc.getType().equals(type)) {
                    removeDuplicates.add(dc); 
                }
            }
        }
        retVal.addAll(removeDuplicates);

        return retVal;
    }
    
    
    public static String[] getDatabaseDataConnections(String direction) {
        return getDataConnections("DATABASE", direction);
    }


    public static String getLastLoginUserName() {

        return lastLoginUserName;
    }

    public static String getLastLoginPassword() {
        return lastLoginPassword;
    }

    public static String getLastLoginUserGroup() {
        return lastLoginUserGroup;
    }

    /**
     * Builds the cache on first use by calling getAccountsFromServer. After
     * clearServerAccountCache, the next call builds it again.
     */
    public static List<String> getServerAccountCache() {
        if (serverAccountCache == null) {
            serverAccountCache = new ArrayList<String>();
            String[] accts = getAccountsFromServer();
            if (accts != null) {
                for (String str : accts) {
                    serverAccountCache.add(str);
                }
            }
        }
        return serverAccountCache;
    }
    
    public static void clearServerAccountCache() { 
    	serverAccountCache = null;
    }

    /**
     * Prints every session attribute as "key: value" to standard output, then a divider line.
     */
    public static void printSessionValues() {
        for (Map.Entry<String, Object> entry : sessionValues.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            System.out.println(key + ": " + value);
        }
        System.out.println("----------------------------------");
    }

    public static void setAttribute(String key, Object value) {

        sessionValues.put(key, value);
    }

    public static void setLastLoginDisplayName(String lastLoginDisplayName) {
        SessionBase.lastLoginDisplayName = lastLoginDisplayName;
    }

    public static void setLastLoginUserName(String lastLoginUserName) {
        SessionBase.lastLoginUserName = lastLoginUserName;
    }

    public static void setLastLoginPassword(String lastLoginPassword) {
        SessionBase.lastLoginPassword = lastLoginPassword;
    }

    /**
     * Replaces the map seen by all code in the process, not just this instance.
     */
    public void setSessionValues(HashMap<String, Object> sessionValues) {
        SessionBase.sessionValues = sessionValues;
    }

    public static void setLastLoginUserGroup(String lastLoginUserGroup) {
        SessionBase.lastLoginUserGroup = lastLoginUserGroup;
    }

}
