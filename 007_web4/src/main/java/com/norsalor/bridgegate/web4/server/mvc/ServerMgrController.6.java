package com.norsalor.bridgegate.web4.server.mvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.server.LinkChartValues;
import com.norsalor.bridgegate.web4.workflow.proc.ActvTxnParams;
import com.norsalor.bridgegate.web4.workflow.txn.svc.ITxnService;
import com.norsalor.bridgegate.web4.workflow.txn.svc.TxnServiceImpl;
import com.norsalor.util.log.Log;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

/**
 * Builds the server memory and transaction chart data and writes it as JSON straight to the
 * response. The mapped handler returns no view.
 */
public class ServerMgrController extends ExtMultiActionController {
    private IGroupService groupService;

    /**
     * Always returns null because the JSON is already written to the response. Errors gathered in
     * the filter checks produce a 500 with the model. Otherwise the reply is 200 with chart data
     * only. Exceptions in the main body are printed and swallowed, so a failed load still replies
     * 200 with whatever lists were built so far.
     */
    public ModelAndView memChartView(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, Object> model = new HashMap<String, Object>();
        User _sessionUser = (User) getSessionMgr().getUser(request);

        HashMap formData = new HashMap();
        Response result = null;
        StringBuffer errors = new StringBuffer();
        List<String> allserversstat = new ArrayList<String>();
        List<ServerLoadStats> activeClusterStats = new ArrayList<ServerLoadStats>();
        Map<String, Long> wfsMap = new HashMap<>();
        List<Map<String, String>> actvChartValuesList = new ArrayList<Map<String, String>>();
        Map<String, String> chartValueMap = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode linkChartValues = mapper.createArrayNode();

        // Each input is read from the request attribute first and from the parameter only when the
        // attribute is null. This lets a forwarding handler override what the client sent.
        String mode = (String) request.getAttribute("MODE");
        if (mode == null) {
            mode = request.getParameter("MODE");
        }
        model.put("MODE", mode);

        String updateMemChart = (String) request.getAttribute("CHART_UPDATE");
        if (updateMemChart == null) {
            updateMemChart = request.getParameter("CHART_UPDATE");
        }
        model.put("CHART_UPDATE", updateMemChart);

        getSetKeyValues(request, model, "ajaxmode", "CHART");
        getSetKeyValues(request, model, "chartrefreshrate", "0:3");
        getSetKeyValues(request, model, "chartstart", dateNowStr());
        // The default lasttick is derived from chartstart and the refresh rate, so it must be set
        // after both. An incoming lasttick parameter wins over the default.
        getSetKeyValues(request, model, "lasttick", getDefaultlastTick((String) model.get("chartstart"), (String) model.get("chartrefreshrate")));

        try {
            String serverIP = (String) request.getAttribute("SERVER_IP");
            if (serverIP == null) {
                serverIP = request.getParameter("SERVER_IP");
            }
            // An absent SERVER_IP falls back to the loopback address. Only the value ALLSERVERS,
            // matched case-insensitively, selects every active cluster member below.
            if (serverIP == null)
                serverIP = "127.0.0.1";
            model.put("SERVER_IP", serverIP);

            String serverURL = (String) request.getAttribute("SERVER_URL");
            if (serverURL == null) {
                serverURL = request.getParameter("SERVER_URL");
            }
            if (serverURL == null)
                serverURL = "127.0.0.1";
            model.put("SERVER_URL", serverURL);
            String chartWfsDateString = (String) request.getAttribute("CHART_WFS_DATE");
            if (chartWfsDateString == null)
                chartWfsDateString = request.getParameter("CHART_WFS_DATE");
            String startDateString = (String) request.getAttribute("START_DATE");
            if (startDateString == null)
                startDateString = request.getParameter("START_DATE");

            // The form sends minutes only. Appending ":00" to the start and ":59" to the end makes
            // the range cover both whole minutes. For example, "10:15" to "10:20" becomes 10:15:00
            // through 10:20:59.
            if (startDateString != null && startDateString.length() > 0) {
                startDateString = startDateString + ":00";
            }

            String endDateString = (String) request.getAttribute("END_DATE");
            if (endDateString == null)
                endDateString = request.getParameter("END_DATE");
            if (endDateString != null && endDateString.length() > 0) {
                endDateString = endDateString + ":59";
            }

            // These dates are parsed with Locale.US regardless of the user's locale, so the client
            // must send that layout.
            Date startDate = (startDateString != null && !startDateString.isEmpty() ? DateUtil.convertDateTime(startDateString, Locale.US) : null);
            Date endDate = (endDateString != null && !endDateString.isEmpty() ? DateUtil.convertDateTime(endDateString, Locale.US) : null);
            Date chartWfsStartDate = (chartWfsDateString != null && !chartWfsDateString.isEmpty() ? DateUtil.convertDateTime(chartWfsDateString, Locale.US) : null);

            // RESETFILTER drops both the parsed dates and the strings. The range then falls back
            // to the 24-hour default below, and the filter fields are not echoed back.
            if ("RESETFILTER".equals(mode)) {
                startDate = null;
                endDate = null;
                startDateString = null;
                endDateString = null;
            }

            // Validate form entry within itself
            if ((endDate != null) && (startDate != null) && startDate.after(endDate))
                errors.append("<br>" + LocalizedText.getLocalizedString("ERR_TIMESEQUENCE_ENTRY", LocaleContextHolder.getLocale()));

            // Default window: the last 24 hours
            if (startDate == null && endDate == null) {
                // The end is now and the start is exactly one calendar day earlier. This only
                // applies when neither bound was given. A single bound is left as is, with the
                // other one null.
                Calendar nowcal = Calendar.getInstance();
                Calendar yesterdaycal = (Calendar) nowcal.clone();
                yesterdaycal.add(Calendar.DATE, -1);

                startDate = yesterdaycal.getTime();
                endDate = nowcal.getTime();

            }
            if (startDate != null) {
                model.put("START_DT", startDate);
            }

            // Raw request parameters are copied into FORM_DATA only when validation failed, so the
            // form can be shown again. transactionStatusFromForm keeps all its values as an array,
            // and every other key keeps only its first value.
            if ((errors != null) && (errors.length() > 0)) {
                Enumeration enumeration = request.getParameterNames();
                while (enumeration.hasMoreElements()) {
                    String key = (String) enumeration.nextElement();
                    if (key.equals("transactionStatusFromForm")) {
                        String[] values = request.getParameterValues(key);
                        formData.put(key, values);
                    } else {
                        formData.put(key, request.getParameter(key));
                    }
                }
            }

            // Add filter form entries to model
            if (!"RESETFILTER".equals(mode)) {
                model.put("START_DATE", startDateString);
                model.put("END_DATE", endDateString);
            }

            // In chart_wfs mode the echoed CHART_WFS_DATE is the start date string, not the
            // CHART_WFS_DATE input.
            if ("chart_wfs".equalsIgnoreCase(mode))
                model.put("CHART_WFS_DATE", startDateString);

            // Model entries overwrite any copied parameters with the same name, because putAll
            // runs after the copy.
            formData.putAll(model);
            model.put("FORM_DATA", formData);

            HashMap<String, ArrayList<String>> serverStatsHM = new HashMap<String, ArrayList<String>>();
            HashMap<String, ArrayList<String>> serverWFStatsHM = new HashMap<String, ArrayList<String>>();

            // Historical path: stored stat records are read from the persister. REALTIME and
            // RESETFILTER instead read live data from the transaction service in the else branch.
            if (!"REALTIME".equalsIgnoreCase(mode) && !"RESETFILTER".equalsIgnoreCase(mode)) {
                if ("chart_wfs".equalsIgnoreCase(mode)) {
                    serverWFStatsHM = BridgegatePersister.getInstance().getServerStatWFCounts(serverIP, chartWfsStartDate);

                    if (serverWFStatsHM != null && !serverWFStatsHM.isEmpty()) {
                        for (String key : serverWFStatsHM.keySet()) {
                            List<String> al = serverWFStatsHM.get(key);

                            // Each workflow-count row must hold at least five values, because
                            // indexes 0 through 4 are read without a size check.
                            LinkChartValues lcv = new LinkChartValues(al.get(0), al.get(1), al.get(2), al.get(3), al.get(4));
                            ArrayNode arrayNode2 = mapper.createArrayNode();
                            arrayNode2.add(lcv.getWfKey());
                            arrayNode2.add(lcv.getCount());
                            linkChartValues.add(arrayNode2);
                        }
                    }
                } else {
                    List<ServerLoadStats> clusterStatsList = new ArrayList<ServerLoadStats>();
                    List<HashMap<String, ArrayList<String>>> allServerStatsMaps = new ArrayList<HashMap<String, ArrayList<String>>>();

                    // Only servers that are currently active get queried. Stored stats of members
                    // that have left the cluster are not charted.
                    if (serverIP != null && serverIP.equalsIgnoreCase("ALLSERVERS")) {
                        Iterable<ServerLoadStats> clusterStats = SystemManager.getActiveServerClusterStatsRealTime();
                        clusterStatsList = Lists.newArrayList(clusterStats);

                        for (ServerLoadStats stats : clusterStats) {
                            serverStatsHM = BridgegatePersister.getInstance().getServerStatRecords(stats.getIpAddress(), startDate, endDate);

                            allServerStatsMaps.add(serverStatsHM);

                        }

                    } else {
                        Iterable<ServerLoadStats> clusterStats = SystemManager.getActiveServerClusterStatsRealTime();

                        for (ServerLoadStats stats : clusterStats) {
                            if (serverIP != null && serverIP.equalsIgnoreCase(stats.getIpAddress())) {
                                clusterStatsList.add(stats);

                                // The break stops at the first matching member, so at most one map
                                // is collected for a single server. An unmatched IP leaves the
                                // list empty, which leads to the merge branch with no keys and an
                                // empty chart.
                                serverStatsHM = BridgegatePersister.getInstance().getServerStatRecords(serverIP, startDate, endDate);

                                allServerStatsMaps.add(serverStatsHM);
                                break;
                            }
                        }
                    }

                    // With one map, serverStatsHM is still the map from the loop, so it can be
                    // read directly. The multi-server branch instead merges the keys of all maps.
                    if (allServerStatsMaps.size() == 1) {
                        if (serverStatsHM != null && !serverStatsHM.isEmpty()) {
                            List<String> keys = new ArrayList<String>(serverStatsHM.keySet());
                            // Keys must be timestamps in the form yyyy-MM-dd HH:mm:ss. If one
                            // fails to parse, the sort is abandoned and the debug log is the only
                            // trace, so the points may come out unordered.
                            try {
                                //sort the keys list
                                Collections.sort(keys, new Comparator<String>() {
                                    @Override
                                    public int compare(String s1, String s2) {
                                        LocalDateTime ldt1 = LocalDateTime.parse(s1, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                        LocalDateTime ldt2 = LocalDateTime.parse(s2, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                        int cmpr = ldt1.compareTo(ldt2);
                                        return (cmpr);
                                    }
                                });
                            } catch (Exception e) {
                                Log.debug(getClass(), "Error sorting chart stats keys ", e);
                            }

                            // After the loop, lasttick holds the time of the last point, and the
                            // client sends that back as its cursor. Row layout used here: 0 time,
                            // 1 IP, 2 memory bytes, 5 total transactions.
                            for (String key : keys) {
                                chartValueMap = new HashMap<>();
                                List<String> al = serverStatsHM.get(key);

                                chartValueMap.put("time", al.get(0));

                                model.put("lasttick", al.get(0));
                                String hostname = getHostName(clusterStatsList, al.get(1));
                                // Bytes are converted to whole mebibytes by integer division. For
                                // example, 3,221,225,472 becomes 3072, and any remainder is
                                // dropped.
                                chartValueMap.put(hostname + "_MemoryUsed", String.valueOf(Long.valueOf(al.get(2)) / (1024 * 1024)));
                                chartValueMap.put(hostname + "_Total_Transactions", al.get(5));

                                actvChartValuesList.add(chartValueMap);

                            }
                        }
                    } else {
                        List<String> keys = new ArrayList<String>();

                        for (HashMap<String, ArrayList<String>> map : allServerStatsMaps) {
                            for (String key : new ArrayList<String>(map.keySet())) {
                                // contains on a list makes the merge quadratic in the number of
                                // timestamps. It is still needed to keep one point per time across
                                // servers.
                                if (!keys.contains(key))
                                    keys.add(key);
                            }
                        }

                        try {
                            //sort the keys list
                            Collections.sort(keys, new Comparator<String>() {
                                @Override
                                public int compare(String s1, String s2) {
                                    LocalDateTime ldt1 = LocalDateTime.parse(s1, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                    LocalDateTime ldt2 = LocalDateTime.parse(s2, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                    int cmpr = ldt1.compareTo(ldt2);
                                    return (cmpr);
                                }
                            });
                        } catch (Exception e) {
                            Log.debug(getClass(), "Error sorting chart stats keys ", e);
                        }

                        for (String key : keys) {
                            chartValueMap = new HashMap<>();

                            chartValueMap.put("time", key);

                            model.put("lasttick", key);
                            for (HashMap<String, ArrayList<String>> map : allServerStatsMaps) {
                                List<String> al = map.get(key);

                                // A server with no record at this timestamp just leaves its series
                                // out of the point, so the chart shows a gap rather than a zero.
                                if (al != null && al.size() > 0) {
                                    String hostname = getHostName(clusterStatsList, al.get(1));
                                    chartValueMap.put(hostname + "_MemoryUsed", String.valueOf(Long.valueOf(al.get(2)) / (1024 * 1024)));
                                    chartValueMap.put(hostname + "_Total_Transactions", al.get(5));
                                }
                            }

                            actvChartValuesList.add(chartValueMap);
                        }
                    }
                }
            } else { // REALTIME or RESETFILTER
                try {
                    // MODE is cleared on both the request and the model before the transaction
                    // service is called, so that call sees no mode.
                    request.setAttribute("MODE", "");
                    model.put("MODE", "");

                    ActvTxnParams form = new ActvTxnParams();
                    form.setWfGroup(null);
                    // The value ALLSERVERS, or an empty URL, means no server filter.
                    form.setSrvrSelect((serverURL != null && !serverURL.isEmpty() && !"ALLSERVERS".equalsIgnoreCase(serverURL)) ? serverURL : null);
                    model.put("ajaxmode", "CHART");

                    ITxnService txnService = new TxnServiceImpl();
                    // The service works on a copy, so its own entries never reach the main model.
                    // Only activeThreadsHistoricalStats is read back.
                    Map<String, Object> tempModel = new HashMap<String, Object>(model);

                    tempModel = txnService.getActiveTransactions(tempModel, form, LocaleContextHolder.getLocale());

                    List<Map<String, Object>> filteredActiveThreadsHistoricalStats = (List<Map<String, Object>>) tempModel.get("activeThreadsHistoricalStats");

                    if (filteredActiveThreadsHistoricalStats != null && !filteredActiveThreadsHistoricalStats.isEmpty()) {
                        // An incremental update sends only points newer than the client's
                        // lasttick, and skips duplicate timestamps. A lasttick that does not match
                        // dateTimeFormat throws, is caught by the outer handler, and ends with no
                        // new points.
                        if ("updateMemChart".equalsIgnoreCase(updateMemChart)) {
                            //get values based on lastTick
                            List<LocalDateTime> ticks = new ArrayList<>();
                            // The round trip through the system zone leaves the value unchanged.
                            // The comparison works on local times.
                            LocalDateTime lastTickDT = LocalDateTime.parse((String) model.get("lasttick"), dateTimeFormat).atZone(ZoneId.systemDefault()).toLocalDateTime();
                            for (Map<String, Object> mp : filteredActiveThreadsHistoricalStats) {
                                LocalDateTime statsDT = LocalDateTime.parse(String.valueOf(mp.get("time")), dateTimeFormat).atZone(ZoneId.systemDefault()).toLocalDateTime();

                                if (lastTickDT.compareTo(statsDT) < 0 && !ticks.contains(statsDT)) {
                                    ticks.add(statsDT);
                                    chartValueMap = new HashMap<>();

                                    for (String key : mp.keySet()) {
                                        if ("time".equalsIgnoreCase(key)) {
                                            chartValueMap.put(key, (String) mp.get(key));
                                            model.put("lasttick", (String) mp.get(key));
                                        } else if (key.endsWith("_Active")) {
                                            continue;
                                        } else if (key.endsWith("_memUsed")) {
                                            // The prefix before the first underscore is taken as
                                            // the host, so a host name that contains an underscore
                                            // is cut short.
                                            String[] splits = key.split("_");
                                            chartValueMap.put(splits[0] + "_MemoryUsed", String.valueOf(Long.valueOf((String) mp.get(key)) / (1024 * 1024)));
                                        } else if (key.endsWith("_Total")) {
                                            chartValueMap.put(key + "_Transactions", (String) mp.get(key));
                                        } else if (key.endsWith("_wfs")) {
                                            try {
                                                // wfsMap is rebuilt for every _wfs key, so only the
                                                // last stats entry processed survives. Its counts
                                                // are not summed across entries.
                                                wfsMap = new HashMap<>();
                                                Map<String, Long> wfCountsMap = (Map<String, Long>) mp.get(key);

                                                if (wfCountsMap != null && !wfCountsMap.isEmpty()) {
                                                    for (String wfKey : wfCountsMap.keySet()) {
                                                        if (wfsMap.keySet().contains(wfKey)) {
                                                            wfsMap.put(wfKey, wfCountsMap.get(wfKey) + wfsMap.get(wfKey));
                                                        } else {
                                                            wfsMap.put(wfKey, wfCountsMap.get(wfKey));
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    actvChartValuesList.add(chartValueMap);
                                }
                            }

                        } else {
                            // counter starts at 1, so size()-1 picks the second-to-last entry as
                            // the source of workflow counts. A list of one entry never fills
                            // wfsMap.
                            int counter = 1;
                            for (Map<String, Object> mp : filteredActiveThreadsHistoricalStats) {
                                chartValueMap = new HashMap<>();
                                for (String key : mp.keySet()) {
                                    if ("time".equalsIgnoreCase(key)) {
                                        chartValueMap.put(key, (String) mp.get(key));
                                        model.put("lasttick", (String) mp.get(key));
                                    } else if (key.endsWith("_Active")) {
                                        continue;
                                    } else if (key.endsWith("_memUsed")) {
                                        String[] splits = key.split("_");
                                        chartValueMap.put(splits[0] + "_MemoryUsed", String.valueOf(Long.valueOf((String) mp.get(key)) / (1024 * 1024)));
                                    } else if (key.endsWith("_Total")) {
                                        chartValueMap.put(key + "_Transactions", (String) mp.get(key));
                                    } else if (key.endsWith("_wfs")) {
                                        if (counter == (filteredActiveThreadsHistoricalStats.size() - 1)) {

                                            try {
                                                wfsMap = new HashMap<>();
                                                Map<String, Long> wfCountsMap = (Map<String, Long>) mp.get(key);

                                                if (wfCountsMap != null && !wfCountsMap.isEmpty()) {
                                                    for (String wfKey : wfCountsMap.keySet()) {
                                                        if (wfsMap.keySet().contains(wfKey)) {
                                                            wfsMap.put(wfKey, wfCountsMap.get(wfKey) + wfsMap.get(wfKey));
                                                        } else {
                                                            wfsMap.put(wfKey, wfCountsMap.get(wfKey));
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                actvChartValuesList.add(chartValueMap);
                                counter++;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                List<String> actvChartValues = new ArrayList<String>();

                if (actvChartValuesList != null && !actvChartValuesList.isEmpty()) {
                    for (Map<String, String> m : actvChartValuesList) {
                        for (String key : m.keySet()) {
                            if (!actvChartValues.contains(key))
                                actvChartValues.add(key);
                        }
                    }
                }

                // The session attributes carry the results to the JSON step below. They are also
                // overwritten on each call, so concurrent charts in one session share them.
                request.getSession().setAttribute("actvChartValuesList", actvChartValuesList);
                request.getSession().setAttribute("actvChartValues", actvChartValues);
                request.getSession().setAttribute("wfsChartList", wfsMap);
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ModelAndView mAndV = null;

        try {
            if (!Strings.isNullOrEmpty(errors.toString())) {
                model.put("error", errors.toString());
                result = new Response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, model);
            } else {

                // chart_wfs returns only the link pairs. Every other mode returns the series, the
                // series names, lasttick and the workflow pairs.
                Map chartModel = new HashMap<String, Object>();

                if ("chart_wfs".equalsIgnoreCase(mode)) {
                    chartModel.put("linkChartData", linkChartValues);
                } else {
                    chartModel.put("actvchartjson", request.getSession().getAttribute("actvChartValuesList"));
                    chartModel.put("actvchartvalues", request.getSession().getAttribute("actvChartValues"));
                    chartModel.put("lasttick", model.get("lasttick"));

                    ArrayNode wfsChartValues = mapper.createArrayNode();
                    wfsMap = (Map<String, Long>) request.getSession().getAttribute("wfsChartList");

                    // wfsMap is read back from the session. If the earlier session write failed,
                    // it can be null here, and the exception is caught and no body is written.
                    for (String key : wfsMap.keySet()) {
                        ArrayNode arrayNode2 = mapper.createArrayNode();
                        arrayNode2.add(key);
                        // Counts are sent as strings, while the link chart in chart_wfs mode sends
                        // them as they came from LinkChartValues.
                        arrayNode2.add(String.valueOf(wfsMap.get(key)));

                        wfsChartValues.add(arrayNode2);
                    }

                    chartModel.put("wfschartjson", wfsChartValues);
                }

                result = new Response(HttpServletResponse.SC_OK, chartModel);
            }

            response.setContentType("application/json");
            response.setStatus(result.getResultCode());

            // Write the model as JSON
            new ObjectMapper().writeValue(response.getWriter(), result.getModel());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mAndV;

    }

    private void logAccountKeyUserEvent(HttpServletRequest request, String type) {
        logAccountKeyUserEvent(request, type, null);
    }

    /**
     * Logs a user event for the account named by the ACCOUNT_NAME attribute. When no variables are
     * given, the account key becomes the only variable. Failures are logged and swallowed, so the
     * request is never interrupted.
     */
    private void logAccountKeyUserEvent(HttpServletRequest request, String type, ArrayList<String> variables) {
        try {
            String accountKey = (String) request.getAttribute("ACCOUNTKEY");
            String accountName = (String) request.getAttribute("ACCOUNT_NAME");

            User _sessionUser = (User) getSessionMgr().getUser(request);

            IGroupService groupService = new GroupServiceImpl();

            Account _account = groupService.getActiveAccount(AdminPersister.getInstance().getAccountIdForAccountName(accountName), LocaleContextHolder.getLocale());

            try {
                if (variables == null) {
                    variables = new ArrayList<>();
                    variables.add(accountKey);
                }
                groupService.logUserEvent(_account, null, _sessionUser, type, request, LocaleContextHolder.getLocale(), variables);
            } catch (Exception e) {
                Log.debug(getClass(), " logAccountKeyUserEvent Error logging user event for: accountKey=" + accountKey, e);
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.debug(getClass(), " logAccountKeyUserEvent Error logging user event", e);
            e.printStackTrace();
        }
    }

}
