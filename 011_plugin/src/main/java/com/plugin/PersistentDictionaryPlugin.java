package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.concurrent.DaemonThreadFactory;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Iplugin;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * This plugin allows for non-transactional dictionaries to be defined and
 * manipulated at the server level. Each of these is associated with an
 * inactivity timeout so that each timeout can be independently controlled.
 * Every call replaces the dictionary's timeout with the one given: if you have
 * a dictionary "FOO" and call with timeout "10" then call with timeout "2",
 * the timeout becomes 2 seconds. The reverse of this would change it to 10
 * seconds.
 * </p>
 */
public class PersistentDictionaryPlugin extends PluginBase implements Iplugin {

    private static final long serialVersionUID = 1L;

    // the in-memory cache of dictionaries (any key change must be thread safe),
    //  (each time we access this we replace the dictionary's key, which refreshes
    //  its lastAccessed data object so that the timeout checked by the
    //  PersistentDictionaryManager behaves logically)
    private static Map<DictionaryKey, Map<String, String>> dictionaryMap = Collections
            .synchronizedMap(new ConcurrentHashMap<DictionaryKey, Map<String, String>>(1));


    /**
     * Constructor that kicks off the thread that monitors the expiration
     * timestamp on the Dictionary keys.
     */
    public PersistentDictionaryPlugin() {

        // Ensure that the dictionary management thread is running.
        PersistentDictionaryManager.getInstance();
    }


    @Override
    public String getPluginDescription() {

        return LocalizedText.getLocalizedString("PERSISTENT_DICTIONARY_PLUGIN_DESC");
    }


    /**
     * Lookup or create a Map from the dictionary variable map. The lookup
     * matches on the dictionary name only; the timeout is only used when a new
     * dictionary is created.
     *
     * @param key     the dictionaryKey - the name to use in the map hashtable
     * @param timeout the timeout to use on this dictionary. (so that the thread
     *                can time out 1 at a time and allow differing timeouts for
     *                dictionaries).
     * @return the map to be used by this plugin for the given dictionary
     */

    private Map<String, String> getMap(String key, String timeout) {
        return getMap(key, timeout, true);
    }


    /**
     * Conditionally lookup or create a Map from the dictionary variable map.
     *
     * @param key         the dictionaryKey - the name to use in the map hashtable
     * @param timeout     the timeout to use on this dictionary. (so that the
     *                    thread can time out 1 at a time and allow differing
     *                    timeouts for dictionaries)
     * @param createIfNull boolean variable expressing whether or not the
     *                    dictionary should be created if it does not exist.
     * @return the map to be used by this plugin for the given dictionary
     */

    private Map<String, String> getMap(String key, String timeout, boolean createIfNull) {

        // Returns null when no dictionary has this name and createIfNull is false. Names are
        // compared exactly, so "foo" and "FOO" are separate dictionaries.
        Map<String, String> map = null;

        // iterate over each DictionaryKey, if the name part is equal, return it
        for (DictionaryKey aKey : dictionaryMap.keySet()) {
            // The scan does not stop at the first match. Because DictionaryKey equality uses only
            // the name, the map holds at most one key per name, so the match is unique.
            if (aKey != null && aKey.getDictionaryKey().equals(key)) {
                map = dictionaryMap.get(aKey);
            }
        }

        // create a new map if desired
        if (map == null && createIfNull) {
            map = new ConcurrentHashMap<String, String>();
            // The timeout is fixed only when the key is created here. Later calls change it
            // through updateDictionaryKey.
            Map<String, String> existing = dictionaryMap.putIfAbsent(new DictionaryKey(key, timeout), map);
            if (existing != null) {
                map = existing;
            }
            PersistentDictionaryManager.getInstance();
        }

        return map;
    }


    /**
     * Removes and clears the dictionary with the given name.
     *
     * @param key the dictionary name
     * @return true unless the dictionary map grew during the removal
     */
    private boolean removeMap(String key) {

        Map<String, String> map = null;
        // The size is taken before removal, so the result is false only if another thread added
        // more dictionaries than this call removed.
        int size = dictionaryMap.size();
        // iterate to prevent concurrent modification
        for (DictionaryKey aKey : dictionaryMap.keySet()) {
            if (aKey != null && aKey.getDictionaryKey().equals(key)) {
                // Removing through the key set of a synchronized ConcurrentHashMap does not throw
                // ConcurrentModificationException. The cleared map may still be held by a caller
                // that fetched it earlier.
                map = dictionaryMap.remove(aKey);
                if (map != null) {
                    map.clear();
                }
            }
        }
        return size >= dictionaryMap.size();
    }


    private void updateDictionaryKey(String key, String timeout) {
        // Synchronize on the dictionary map, as we're changing an object that
        // is key in a Concurrent HashMap
        try {
            Map<String, String> map = null;
            // iterate to prevent concurrent modification
            for (DictionaryKey aKey : dictionaryMap.keySet()) {
                if (aKey != null && aKey.getDictionaryKey().equals(key)) {
                    map = dictionaryMap.get(aKey);
                    synchronized (dictionaryMap) {
                        dictionaryMap.remove(aKey);
                        // The key is replaced, not changed in place, so lastAccessed restarts at
                        // now and the new timeout applies. Old and new keys are equal by name, so
                        // the entry is not duplicated.
                        dictionaryMap.put(new DictionaryKey(key, timeout), map);
                    }
                }
            }
        } catch (Exception ex) {
            Log.debug(this.getClass(), () -> "updateDictionaryKey() error: ", ex);
        }
    }

    @SuppressWarnings( "unchecked" ) @Override public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException {

        HashMap<String, String> retVal = new HashMap<String, String>();

        String dict = args.get("DICTIONARY");
        if (dict == null || dict.trim().length() == 0) {
            appendErrorMessage("DICTIONARY value must be specified");
            return retVal;
        }

        String action = args.get("ACTION");
        if (action == null || action.trim().length() == 0) {
            appendErrorMessage("ACTION value must be specified");
            return retVal;
        }

        String timeout = args.get("TIMEOUT");
        // An empty, non-numeric or non-positive timeout falls back to 30 seconds.
        // DictionaryKey.getTimeout relies on this to parse it as a long.
        if (timeout == null || timeout.trim().length() == 0 || !TextUtil.isPositiveIntegralNumeric(timeout.trim())) {
            timeout = "30";
        }

        boolean log = true;
        boolean loginit = true;
        // LOGGING values are matched exactly and are case sensitive. Anything else, including INFO
        // or absent, keeps full status logging. loginit is set here but never read.
        if ("ERROR ONLY".equals(args.get("LOGGING"))) {
            log = false;
            loginit = false;
        } else if ("INIT and ERROR".equals(args.get("LOGGING"))) {
            log = false;
            loginit = true;
        }

        // Log that we've requested an operation.
        try {
            if (log) {
                appendStatusMessage("Requested to perform ACTION " + action //
                        + " on DICTIONARY " + dict//
                        + " with TIMEOUT " + timeout //
                        + " KEY=" + args.get("KEY") //
                        + " and VALUE=" + args.get("VALUE"));
            }
        } catch (Exception ex) {
            Log.debug(this.getClass(), () -> " error appending status message", ex);
        }

        // This creates the dictionary if it is missing, even for CLOSE, so CLOSE on an unknown
        // name creates an entry and then removes it.
        Map<String, String> map = getMap(dict, timeout);

        // all actions affect the timeout of dictionaries.
        updateDictionaryKey(dict, timeout);

        // The action is read again from args rather than from the trimmed variable, so " GET"
        // passes validation but reaches the final else branch.
        if ("CLOSE".equals(args.get("ACTION"))) {
            Log.debug(getWfKey(), this.getClass(), "[" + getWfSession().getTransaction().getTransactionId() + "] Removing " + dict);
            boolean success = removeMap(dict);
            Log.debug(getWfKey(), this.getClass(), "[" + getWfSession().getTransaction().getTransactionId() + "] Removal of " + dict + (success ? " was successful" : " failed"));
            // After removal this normally returns null, giving DICTIONARY_SIZE 0. A concurrent
            // caller could recreate the dictionary in the meantime.
            map = getMap(dict, timeout, false);   // returns null once the dictionary is removed
            retVal.put("PREVIOUS_VALUE", "");
            retVal.put("DICTIONARY_SIZE", map == null ? "0" : "" + map.size());
        } else if ("GET".equals(args.get("ACTION"))) {
            String key = args.get("KEY");
            if (key == null || key.trim().length() == 0) {
                if (log) {
                    appendStatusMessage(dict + " KEY value not specified for GET Action.");
                }
                return retVal;
            }

            // all operations that access the list should update the last
            // modified date so that the dictionary will remain synchronized for
            // the specified duration

            Log.debug(getWfKey(), this.getClass(), "[" + getWfSession().getTransaction().getTransactionId() + "] Getting " + dict + "[" + key + "]");
            // map can be used without a null check because the getMap call above always creates
            // the dictionary. The expiry thread may still have dropped its entry from
            // dictionaryMap, leaving this map detached.
            String prev = map.get(key);
            if (prev == null) {
                // The key itself is returned only when the flag is TRUE (any case) and the key is
                // absent. ConcurrentHashMap never holds null values, so prev is null only when the
                // key is missing.
                if ("TRUE".equalsIgnoreCase(args.get("RETURN_KEY_WHEN_NOT_FOUND")) && !map.containsKey(key)) {
                    prev = key;
                } else {
                    prev = "";
                }
            }

            Log.debug(getWfKey(), this.getClass(), "[" + getWfSession().getTransaction().getTransactionId() + "] found " + dict + "[" + key + "][" + prev + "]");
            retVal.put("PREVIOUS_VALUE", prev);
            retVal.put("DICTIONARY_SIZE", "" + map.size());
        } else if ("PUT".equals(args.get("ACTION"))) {
            String key = args.get("KEY");
            if (key == null || key.trim().length() == 0) {
                if (log) {
                    appendStatusMessage(dict + " KEY value not specified for PUT Action.");
                }
                return retVal;
            }

            String value = args.get("VALUE");
            if (value == null || value.trim().length() == 0) {
                // Blank values, including whitespace only, are stored as "", because
                // ConcurrentHashMap rejects null values.
                value = "";
            }

            Log.debug(getWfKey(), this.getClass(), "[" + getWfSession().getTransaction().getTransactionId() + "] Putting " + dict + "[" + key + "][" + value + "]");
            String prev = map.put(key, value);
            // "" is reported both for a new key and for a key whose old value was "", so the two
            // cases cannot be told apart.
            if (prev == null) {
                prev = "";
            }

            retVal.put("PREVIOUS_VALUE", prev);
            retVal.put("DICTIONARY_SIZE", "" + map.size());
        } else if ("REMOVE".equals(args.get("ACTION"))) {
            String key = args.get("KEY");
            if (key == null || key.trim().length() == 0) {
                if (log) {
                    appendStatusMessage(dict + " KEY value not specified for Remove Action.");
                }
                return retVal;
            }

            // all operations that access the list should update the last
            // modified date so that the dictionary will remain synchronized for
            // the specified duration
            Log.debug(getWfKey(), this.getClass(), "[" + getWfSession().getTransaction().getTransactionId() + "] Removing " + dict + "[" + key + "]");
            String prev = map.remove(key);
            if (prev == null) {
                prev = "";
            }
            retVal.put("PREVIOUS_VALUE", prev);
            retVal.put("DICTIONARY_SIZE", "" + map.size());
        } else if ("REMOVE ALL".equals(args.get("ACTION"))) {
            Log.debug(getWfKey(), this.getClass(), "[" + getWfSession().getTransaction().getTransactionId() + "] Clearing the dictionary " + dict);
            map.clear();
            retVal.put("PREVIOUS_VALUE", "");
            // Size is reported as 0 without reading the map, even if another thread adds entries
            // after the clear.
            retVal.put("DICTIONARY_SIZE", "0");
        } else {
            appendErrorMessage("Unable to perform any actions, incomplete arguments provided. args=" + args);
        }

        // After our work, see how things are.
        try {
            // Passing createIfNull as false means this status check never recreates a dictionary
            // that CLOSE just removed.
            final Map<String, String> finalMap = getMap(dict, timeout, false);
            if (log) {
                appendStatusMessage("Requested action performed. Reported Out Values are DICTIONARY_SIZE=" + (retVal.get("DICTIONARY_SIZE") != null ? ("" + retVal.get("DICTIONARY_SIZE")) : "null") + " and PREVIOUS_VALUE=" + (retVal.get("PREVIOUS_VALUE") == null ? "null" : (retVal.get("PREVIOUS_VALUE").isEmpty() ? "\"\"" : ("" + retVal.get("PREVIOUS_VALUE")))) + ". Final state of " + dict + " is " + (finalMap != null ? ("size=" + finalMap.size()) : "null"));
            }
        } catch (Exception ex) {
            Log.debug(this.getClass(), () -> " error appending status message", ex);
        }

        return retVal;
    }

    /**
     * A POJO class that defines the datatype used as the standard key to for
     * the dictionary map's in memory hash table.
     */
    private static class DictionaryKey implements Serializable {

        private static final long serialVersionUID = 1954672106385851035L;
        /**
         * The fields are transient, so a deserialized key has a null name and a null lastAccessed.
         */
        private transient String dictionaryKey = null;
        private transient String timeout = null;
        private transient LocalDateTime lastAccessed = LocalDateTime.now();


        /** Only constructor.
         *
         * @param _dictionaryKey
         * @param _timeout
         */
        public DictionaryKey(String _dictionaryKey, String _timeout) {

            setDictionaryKey(_dictionaryKey);
            setTimeout(_timeout);
        }

        @Override
        public boolean equals(Object o) {

            // only the dictionary name takes part in equality
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DictionaryKey that = (DictionaryKey) o;

            // Only the name takes part in equality, so keys with different timeouts replace one
            // another in dictionaryMap.
            if (getDictionaryKey() != null ? !getDictionaryKey().equals(that.getDictionaryKey()) : that.getDictionaryKey() != null)
                return false;

            return true;

        }

        @Override
        public int hashCode() {
            int result;
            result = (dictionaryKey != null ? dictionaryKey.hashCode() : 0);
            return result;
        }


        public boolean isExpired() {

            // determine if timeout has passed.
            boolean isExpired = false;
            // Example: lastAccessed 10:00:00 with timeout "30" expires once now passes 10:00:30. A
            // non-numeric timeout throws NumberFormatException here.
            LocalDateTime expireDT = getLastAccessed().plusSeconds(Long.valueOf(getTimeout()));
            if (expireDT.isBefore(LocalDateTime.now())) {
                isExpired = true;
            }

            return isExpired;
        }


        public String getDictionaryKey() {
            return dictionaryKey;
        }


        public LocalDateTime getLastAccessed() {
            return lastAccessed;
        }


        public String getTimeout() {
            // A null or empty timeout is stored back as "30" on first read.
            if (timeout == null || timeout.isEmpty()) {
                timeout = "30";
            }
            return timeout;
        }


        public void setDictionaryKey(String _dictionaryKey) {
            dictionaryKey = _dictionaryKey;
        }


        public void setLastAccessed(LocalDateTime _lastAccessed) {
            lastAccessed = _lastAccessed;
        }


        public void setTimeout(String _timeout) {
            timeout = _timeout;
        }
    }


    /**
     * An inner class that monitors the persistent dictionaries, removes the
     * expired ones and shuts itself down once no dictionaries are left.
     */
    private static class PersistentDictionaryManager extends Thread {

        private AtomicLong initialDelay = new AtomicLong(5);
        private final AtomicInteger refreshRate = new AtomicInteger(30);
        private final ScheduledExecutorService scheduledExecutorService;

        /**
         * This is guarded by the synchronized getInstance. shutdown() clears it, so the next
         * plugin construction starts a new manager.
         */
        private static PersistentDictionaryManager instance = null;

        private boolean shutdown = false;


        /**
         * Creates the manager and its scheduler.
         */
        public PersistentDictionaryManager() {
            super("PersistentDictionaryManager");
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("PersistentDictionaryManager"));
        }


        /**
         * Get the singleton instance.
         *
         * @return The Singleton instance
         */
        public static synchronized PersistentDictionaryManager getInstance() {
            if (instance == null) {
                instance = new PersistentDictionaryManager();
                // The thread only schedules the sweep and then ends. The scheduled work runs on
                // the daemon executor.
                instance.start();

                return instance;
            }

            return instance;
        }

        @Override
        public void run() {

            // The first sweep runs 5 seconds after start, then every 30 seconds measured from the
            // end of the previous sweep.
            scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!shutdown) {

                            for (DictionaryKey dk : dictionaryMap.keySet()) {
                                if (dk.isExpired()) {
                                    // Expired dictionaries are removed but not cleared, so a map
                                    // still held by execute stays usable but detached from
                                    // dictionaryMap.
                                    dictionaryMap.remove(dk);
                                }
                            }

                            synchronized (PersistentDictionaryManager.class) {
                                if (dictionaryMap.isEmpty()) {
                                    // With no dictionaries left the manager stops. A new one starts
                                    // when a plugin is constructed again or a dictionary is created.
                                    shutdown();
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Log.error(PersistentDictionaryManager.class, " Exception occured while Updating ActiveThreads Stats " + t.getMessage(), t);
                    }
                }

            }, initialDelay.get(), refreshRate.get(), TimeUnit.SECONDS);
        }


        /**
         * Shutdown the dictionary manager.
         */
        public void shutdown() {

            try {
                this.shutdown = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if (PersistentDictionaryManager.instance != null
                        && PersistentDictionaryManager.instance.scheduledExecutorService != null) {
                    // This shuts down the current instance's executor, not necessarily this
                    // object's, if a newer instance exists.
                    PersistentDictionaryManager.instance.scheduledExecutorService.shutdownNow();
                }

                Log.info(PersistentDictionaryManager.class, "shutdown()");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                instance = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }


    @Override
    public ArrayList<String> getOutboundMapNames() {

        ArrayList<String> outboundMapNames = new ArrayList<String>();

        outboundMapNames.add("PREVIOUS_VALUE");
        outboundMapNames.add("DICTIONARY_SIZE");

        return outboundMapNames;
    }


    @SuppressWarnings( "rawtypes" ) @Override
    public ArrayList getInboundArgumentNames() {

        ArrayList inboundArgumentNames = new ArrayList();

        inboundArgumentNames.add("DICTIONARY");
        inboundArgumentNames.add(new PluginInboundArg("TIMEOUT", new String[] { "30" }));
        inboundArgumentNames.add(new PluginInboundArg("ACTION", new String[] { "CLOSE", "GET", "PUT", "REMOVE", "REMOVE ALL" }));
        inboundArgumentNames.add("KEY");
        inboundArgumentNames.add(new PluginInboundArg("RETURN_KEY_WHEN_NOT_FOUND", new String[] { "FALSE", "TRUE" }));
        inboundArgumentNames.add("VALUE");
        inboundArgumentNames.add(new PluginInboundArg("LOGGING", new String[] { "INFO", "INIT and ERROR", "ERROR ONLY" }));
        return inboundArgumentNames;
    }
}
