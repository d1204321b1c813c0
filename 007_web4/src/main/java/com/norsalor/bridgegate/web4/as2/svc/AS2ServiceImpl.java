/*
 * Builds the model for an AS2 statistics page from request parameters. getAS2Stats may first ask
 * one known AS2 server to clear its counters, then copies the filter parameters into the model. It
 * then asks uniqueAS2StatsByIpAddress for the display list. That method takes the cluster-wide
 * stats map, enriches each entry from the database, and merges entries that share a host name. It
 * then adds a liveness check, a message-list label, partner identifier lists and filtered totals
 * to each kept entry. The result is sorted by host name and server start time, so the order is
 * stable however the hash map iterates.
 */
package com.norsalor.bridgegate.web4.as2.svc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.clustering.as2.AS2MessageStats;
import com.norsalor.bridgegate.clustering.as2.AS2Stats;
import com.norsalor.bridgegate.clustering.as2.SenderReceiver;
import com.norsalor.bridgegate.connection.as2.AS2Connection;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.i18n.LocaleContextHolder;

public class AS2ServiceImpl implements IAS2Service {

    /**
     * Orders stats by host name, then by server start time ascending, so entries for the same host
     * appear oldest-start first.
     */
    private static class AS2StatsOrdering extends Ordering<AS2Stats> implements Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(AS2Stats left, AS2Stats right) {
            int nameSort = left.getLocalhost().compareTo(right.getLocalhost());
            if (nameSort == 0) {
                return Long.compare(left.getServerStartTime(), right.getServerStartTime());
            }
            else {
                return nameSort;
            }
        }
    }

    /**
     * Holds no per-call state, so one shared instance serves every request.
     */
    private static final AS2StatsOrdering as2statsSort = new AS2StatsOrdering();

    /**
     * Any exception is printed and the model is still returned, possibly without AS2_STATS, so the
     * caller always gets a map back.
     */
    public Map<String,Object> getAS2Stats(HttpServletRequest request, Map<String,Object> model, Msger msger) {

        try {
            // check the request parameters and act accordingly
            String clearStats = Option.of(request.getParameter("clearStats")).orNull();
            String as2StatsIP = Option.of(request.getParameter("as2StatsIP")).orNull();
            String as2StatsPort = Option.of(request.getParameter("as2StatsPort")).orNull();

            // The short-circuit order matters: null checks run before the lookup, and the remote
            // clear is only sent once the IP and port match a server in the cluster stats map. If
            // any step fails or the clear returns false, one error message is reported.
            if ("TRUE".equalsIgnoreCase(clearStats)) {
                if (as2StatsIP == null || as2StatsPort == null || !isKnownAS2Server(as2StatsIP, as2StatsPort) || !AS2Connection.clearStats(as2StatsIP, as2StatsPort)) {
                    msger.ERR("Could not clear remote AS2 server stats.", null);
                }
            }

            String mode = Option.of(request.getParameter("MODE")).orNull();
            String ajaxMode = Option.of(request.getParameter("ajaxMode")).orNull();
            String selectedDir = Option.of(request.getParameter("selectedDir")).orNull();
            // An empty parameter is treated as absent, so later filters see null as "no filter"
            // rather than matching an empty string.
            if (selectedDir != null && selectedDir.isEmpty()) {
                selectedDir = null;
            }
            String selectedStat = Option.of(request.getParameter("selectedStat")).orNull();
            if (selectedStat != null && selectedStat.isEmpty()) {
                selectedStat = null;
            }
            String ipaddressKey = Option.of(request.getParameter("IPADDRESS")).orNull();
            if (ipaddressKey != null && ipaddressKey.isEmpty()) {
                ipaddressKey = null;
            }
            Map<String, String> as2Ids = Maps.newHashMap();
            for (Enumeration<String> parameterNames = request.getParameterNames(); parameterNames.hasMoreElements(); ) {
                String paramName = parameterNames.nextElement();
                if (paramName.toUpperCase().startsWith("AS2_ID")) {
                    String paramValue = request.getParameter(paramName);
                    as2Ids.put(paramName, paramValue);
                    model.put(paramName,paramValue);
                }
            }
            model.put("as2Ids", as2Ids);
            // Unlike the other filters, the account name comes from the model already prepared by
            // the caller, not from the request.
            String accountName = Option.of((String)model.get("ACCOUNT_NAME")).orNull();
            if (accountName != null && accountName.isEmpty()) {
                accountName = null;
            }
            // Passed through unvalidated; the label step only honours it when it is an integer
            // below the configured limit.
            String limit = Option.of(request.getParameter("limit")).orNull();

            // display the stats
            try {
                // Only filters that were supplied are echoed back, so the view can tell "not set"
                // from "set".
                if (clearStats != null)
                    model.put("clearStats", clearStats);
                if (mode != null)
                    model.put("MODE", mode);
                if (ajaxMode != null)
                    model.put("ajaxMode", ajaxMode);
                if (selectedDir != null)
                    model.put("selectedDir", selectedDir);
                if (selectedStat != null)
                    model.put("selectedStat", selectedStat);
                if (ipaddressKey != null)
                    model.put("ipaddressKey", ipaddressKey);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // clearStats is passed on so the list reflects a clear that was just requested.
            model.put("AS2_STATS", uniqueAS2StatsByIpAddress(request,selectedDir,as2Ids,ipaddressKey,selectedStat,accountName,clearStats,limit));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * Works in two passes over a result map keyed by ipAddressKey. The first pass deduplicates and
     * enriches entries from the persister; the second pass decorates and filters each kept entry.
     * A failure on one entry is logged and skipped. A failure reading the cluster map yields an
     * empty list.
     */
    public List<AS2Stats> uniqueAS2StatsByIpAddress(HttpServletRequest request, String selectedDir, Map<String,String> selectedAS2IDs, String ipaddressKey, String selectedStat, String accountName, String clearStats, String limit) {
        Map<String,AS2Stats> uniqueAS2Stats = Maps.newHashMap();
        try {
            BridgegatePersister bp = BridgegatePersister.getInstance();
            Map<String, AS2Stats> as2statsMap = SystemManager.getAS2Stats().get();

            for (Map.Entry<String, AS2Stats> entry : as2statsMap.entrySet()) {
                try {
                    AS2Stats as2stats = entry.getValue();
                    String selectedAS2ID = "ALL";
                    // If several AS2_ID keys end with this IP, the last one seen wins, and HashMap
                    // iteration order decides which that is.
                    for (String selAS2ID : selectedAS2IDs.keySet()) {
                        if (selAS2ID != null && selAS2ID.toUpperCase().endsWith(as2stats.getIpAddress().toUpperCase())) {
                            selectedAS2ID = selectedAS2IDs.get(selAS2ID);
                        }
                    }
                    // The UI value ALL means no partner filter, so it becomes null before the
                    // database query.
                    if ("ALL".equalsIgnoreCase(selectedAS2ID)) {
                        selectedAS2ID = null;
                    }
                    // Skips an IP key that is already kept. When an IPADDRESS filter is set, only
                    // the entry with that key, ignoring case, can pass.
                    if (!uniqueAS2Stats.containsKey(as2stats.getIpAddressKey()) && (ipaddressKey == null || ipaddressKey.equalsIgnoreCase(as2stats.getIpAddressKey()))) {
                        boolean addIt = true;
                        try {
                            // Replaces the cluster entry with the persister's version, which
                            // carries message details filtered by partner, direction, account,
                            // limit and status.
                            as2stats = bp.getAS2ServerStats(as2stats, selectedAS2ID != null && !"ALL".equals(selectedAS2ID) ? selectedAS2ID : null, selectedDir, accountName, limit, selectedStat);
                            // If a kept entry already has the same host name, ignoring case, this
                            // entry is folded into it as an alternate IP and not added. One host
                            // reachable on several addresses therefore shows as a single row.
                            for (Map.Entry<String, AS2Stats> entry2 : uniqueAS2Stats.entrySet()) {
                                AS2Stats as2stats2 = entry2.getValue();
                                if (as2stats2.getLocalhost().equalsIgnoreCase(as2stats.getLocalhost())) {
                                    addIt = false;
                                    as2stats2.addAlternateIPAddress(as2stats.getIpAddress());
                                    SimpleDateFormat serverDate = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
                                }
                            }
                        } catch (Exception ex) {
                            // On a database failure the assignment above never happened, so the
                            // plain cluster entry is still added without message details.
                            Log.debug(getClass(), () -> " error getting as2Stats with messages from DB. ");
                        }
                        if (addIt) {
                            // Stores ALL rather than null, so the view always has a value to show
                            // as the current selection.
                            as2stats.setSelectedAS2ID(selectedAS2ID != null ? selectedAS2ID : "ALL");
                            uniqueAS2Stats.put(as2stats.getIpAddressKey(), as2stats);
                        }
                    }

                } catch (Exception ex) {
                    Log.debug(getClass(), () -> " error getting as2Stats from hazelcast. ");
                }
            }
            try {
                for (Map.Entry<String, AS2Stats> entry : uniqueAS2Stats.entrySet()) {
                    AS2Stats as2stats = entry.getValue();
                    // Recomputes the partner selection for each kept entry by the same suffix
                    // rule. It uses the entry's primary IP, so alternate IPs merged in above are
                    // not matched.
                    String selectedAS2ID = "ALL";
                    for (String selAS2ID : selectedAS2IDs.keySet()) {
                        if (selAS2ID != null && selAS2ID.toUpperCase().endsWith(as2stats.getIpAddress().toUpperCase())) {
                            selectedAS2ID = selectedAS2IDs.get(selAS2ID);
                        }
                    }
                    if ("ALL".equalsIgnoreCase(selectedAS2ID)) {
                        selectedAS2ID = null;
                    }

                    try {
                        // check to see if it's active
                        if (as2stats != null && as2stats.getIpAddress() != null && as2stats.getPort() != null && !"127.0.0.1".equalsIgnoreCase(as2stats.getIpAddress())) {
                            as2stats.setActive(isAS2Active(as2stats.getIpAddress(), as2stats.getPort()));
                        }
                        else {
                            Log.debug(getClass(), () -> " error checking as2 server active, as2stats Localhost or Port not available. ");
                        }

                        // The localized template's placeholders are filled in order: message
                        // limit, then status word, then direction word.
                        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("AS2_MSG_LIST_LABEL", LocaleContextHolder.getLocale()));
                        // The configured limit is the default. A request limit replaces it only
                        // when it is integral and smaller. If the configured limit were 100,
                        // limit=25 gives 25, while limit=500 and limit=abc both stay at 100.
                        String limitStr = "" + BridgeGateController.as2MgmtDetailsLimit; // default
                        if (limit != null && !limit.isEmpty()) {
                            BridgeGateController bg = BridgeGateController.getInstance();
                            int bgLimit = bg.as2MgmtDetailsLimit;
                            if (TextUtil.isIntegralNumeric(limit)) {
                                int portalLimit = Integer.parseInt(limit);
                                if (portalLimit < bgLimit) {
                                    limitStr = "" + portalLimit;
                                }
                            }
                        }
                        dt.setNextPlaceHolder(limitStr);
                        // Only a status containing SUCCESS gives "successful"; null or anything
                        // else gives "failures".
                        dt.setNextPlaceHolder((selectedStat == null || !selectedStat.contains("SUCCESS")) ? "failures" : "successful");
                        // Only IN, ignoring case, gives "incoming"; null or any other value gives
                        // "outgoing".
                        dt.setNextPlaceHolder((selectedDir == null || !(selectedDir.equalsIgnoreCase("IN"))) ? "outgoing" : "incoming");
                        as2stats.setMsgListLabel(dt.getText());

                    } catch (Exception ignore) {
                        Log.debug(getClass(), () -> " error pinging as2 server: " + ignore.getMessage());
                    }

                    try {
                        // Builds partner identifier lists from each message event's AS2Message
                        // data. That data is parsed as <br>-separated key=value lines.
                        Map<String, AS2MessageStats> mp = as2stats.getAS2MessageStats();
                        List<String> identsIn = Lists.newArrayList();
                        List<String> identsOut = Lists.newArrayList();
                        for (String key : mp.keySet()) {

                            try {
                                String as2MsgDetails = (String) mp.get(key).getEvent().getData("AS2Message");

                                Map<String, String> m = Maps.newHashMap();
                                List<String> list = new ArrayList<>(Arrays.asList(as2MsgDetails.split("<br>")));
                                for (String s : list) {
                                    try {
                                        // Lines without "=" are skipped. A value that itself
                                        // contains "=" keeps only the text up to its next "=",
                                        // because only the first two pieces are used.
                                        String[] splits = s.split("=");
                                        if (splits != null && splits.length > 1) {
                                            m.put(splits[0].trim(), splits[1].trim());
                                        }
                                    } catch (Exception ignore) {
                                        Log.debug(getClass(), () -> " error splitting as2MsgDetails: " + ignore.getMessage());
                                    }
                                }

                                String ident = "";
                                try {
                                    try {
                                        ident = m.get("AS2_RECEIVER_ID");
                                    } catch (Exception ignore) {
                                        Log.debug(getClass(), () -> " error getting rcvr as2 ident: " + ignore.getMessage());
                                    }
                                    // Receiver and sender IDs are both appended to both lists
                                    // together, so the two lists always hold the same identifiers
                                    // in the same order. Checking one list is enough to avoid
                                    // duplicates.
                                    if (ident != null && !ident.isEmpty()) {
                                        if (!identsIn.contains(ident)) {
                                            identsIn.add(ident);
                                            identsOut.add(ident);
                                        }
                                    }
                                    ident = "";
                                    try {
                                        ident = m.get("AS2_SENDER_ID");
                                    } catch (Exception ignore) {
                                        Log.debug(getClass(), () -> " error getting sndr as2 ident: " + ignore.getMessage());
                                    }
                                    if (ident != null && !ident.isEmpty()) {
                                        if (!identsOut.contains(ident)) {
                                            identsIn.add(ident);
                                            identsOut.add(ident);
                                        }
                                    }
                                } catch (Exception ignore) {
                                    Log.debug(getClass(), () -> " error building as2 idents lists: " + ignore.getMessage());
                                }
                            } catch (Exception ignore) {
                                Log.debug(getClass(), () -> " error pinging as2 server: " + ignore.getMessage());
                            }
                        }
                        as2stats.setAs2IdIn(identsIn);
                        as2stats.setAs2IdOut(identsOut);

                        // process data for selected filters on merged data
                        if (selectedAS2ID != null && !"ALL".equalsIgnoreCase(selectedAS2ID)) {
                            try {
                                List<SenderReceiver> totalsBySenderReceiver = as2stats.getTotalsBySenderReceiver();
                                if (totalsBySenderReceiver != null) {
                                    // sum all for selected AS2ID
                                    long rcvd = 0;
                                    long rcvdfailed = 0;
                                    long sent = 0;
                                    long sentfailed = 0;
                                    long sentbytes = 0;
                                    long rcvdbytes = 0;
                                    for (SenderReceiver sndrRcvr : totalsBySenderReceiver) {
                                        if (sndrRcvr != null && selectedAS2ID != null && (selectedAS2ID.equalsIgnoreCase(sndrRcvr.getSenderId()) || selectedAS2ID.equalsIgnoreCase(sndrRcvr.getReceiverId()))) {
                                            sent += sndrRcvr.getTotalMsgsSentSuccess().get();
                                            rcvd += sndrRcvr.getTotalMsgsRcvdSuccess().get();
                                            sentfailed += sndrRcvr.getTotalMsgsSentFail().get();
                                            rcvdfailed += sndrRcvr.getTotalMsgsRcvdFail().get();
                                            sentbytes += sndrRcvr.getTotalServerBytesSent().get();
                                            rcvdbytes += sndrRcvr.getTotalServerBytesRcvd().get();
                                        }
                                    }
                                    as2stats.setTotalMsgsSentSuccess("" + sent);
                                    as2stats.setTotalMsgsRcvdSuccess("" + rcvd);
                                    as2stats.setTotalMsgsSentFail("" + sentfailed);
                                    as2stats.setTotalMsgsRcvdFail("" + rcvdfailed);
                                    as2stats.setTotalMsgsSent("" + (sent + sentfailed));
                                    as2stats.setTotalMsgsRcvd("" + (rcvd + rcvdfailed));
                                    as2stats.setTotalServerBytesRcvd("" + rcvdbytes);
                                    as2stats.setTotalServerBytesSent("" + sentbytes);
                                }
                            } catch (Exception ignore) {
                                Log.debug(getClass(), () -> " error filtering stats counts: " + ignore.getMessage());
                            }
                        }
                        // END process data for selected filters on merged data

                        // process data for selected "CLEAR" option
                        if (as2stats != null) {
                            // Zeroes only the counters on this returned copy, for the server whose
                            // IP matches the as2StatsIP parameter, ignoring case.
                            if ("TRUE".equalsIgnoreCase(clearStats)) {
                                try {
                                    String as2StatsIP = Option.of(request.getParameter("as2StatsIP")).orNull();
                                    if (as2stats.getIpAddress().equalsIgnoreCase(as2StatsIP) && as2StatsIP != null) {
                                        as2stats.setTotalMsgsSentSuccess("0");
                                        as2stats.setTotalMsgsRcvdSuccess("0");
                                        as2stats.setTotalMsgsSentFail("0");
                                        as2stats.setTotalMsgsRcvdFail("0");
                                        as2stats.setTotalMsgsSent("0");
                                        as2stats.setTotalMsgsRcvd("0");
                                        as2stats.setTotalServerBytesRcvd("0");
                                        as2stats.setTotalServerBytesSent("0");
                                    }
                                } catch (Exception ignore) {
                                    Log.debug(getClass(), () -> " error clearing Stats: " + ignore.getMessage());
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.debug(getClass(), () -> " error getting unique as2Stats 1: " + ex.getMessage());
                    }
                }

            } catch (Exception ex) {
                Log.debug(getClass(), () -> " error getting unique as2Stats 2: " + ex.getMessage());
            }
        } catch (Exception ex) {
            Log.debug(getClass(), () -> " error getting unique as2Stats 3: " + ex.getMessage());
        }
        // sorted list of the unique AS2Stats values
        return as2statsSort.sortedCopy(uniqueAS2Stats.values());
    }

    /**
     * Matches the IP ignoring case and the port exactly as a string. A missing stats map means no
     * server is known. Exceptions from the stats lookup propagate to the caller, which treats them
     * as a failed clear.
     */
    private static boolean isKnownAS2Server(String ipAddress, String port) throws Exception {
        Map<String, AS2Stats> as2statsMap = SystemManager.getAS2Stats().get();
        if (as2statsMap == null) {
            return false;
        }
        for (AS2Stats as2stats : as2statsMap.values()) {
            if (as2stats != null && ipAddress.equalsIgnoreCase(as2stats.getIpAddress()) && port.equals(as2stats.getPort())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any exception from the ping is logged and reported as inactive, so a failed check never
     * breaks building the page.
     */
    private boolean isAS2Active(String serverHost, String serverPort) {
        boolean isAS2Active = false;
        try {
            try {
                isAS2Active = AS2Connection.ping(serverHost, serverPort);
            }
            catch (NumberFormatException nfe) {
                Log.debug(getClass(), () -> " isAS2Active error: " + nfe.getMessage());
            }
            catch (Exception e) {
                Log.debug(getClass(), () -> " isAS2Active error: " + e.getMessage());
            }

        } catch (Exception e) {
            Log.debug(getClass(), () -> " isAS2Active  error: " + e.getMessage());
        }
        return isAS2Active;
    }
}
