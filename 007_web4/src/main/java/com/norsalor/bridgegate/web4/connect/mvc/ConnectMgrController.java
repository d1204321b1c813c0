/*
 * Serves the connect-site screens: activity, tracking and statistics grids for one site, a site
 * listing, site deletion, and an SSH connection request relayed through the cluster. Each handler
 * reads its inputs from request attributes and calls setAccount first, which puts the account name
 * (and, for multi-account sessions, the account list) into the model. It then fetches site data
 * through the injected IConnectService. The grid handlers write the model straight to the response
 * as JSON and return null, so no view is rendered. sshConnect posts a request into a cluster
 * multimap and blocks on a future until a matching cluster event arrives or the timeout passes.
 */
package com.norsalor.bridgegate.web4.connect.mvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.SettableFuture;
import com.hazelcast.core.MultiMap;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cluster.EventHandler;
import com.norsalor.bridgegate.connect.ConnectActivity;
import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.connect.ConnectSiteStats;
import com.norsalor.bridgegate.connect.ConnectSiteTracking;
import com.norsalor.bridgegate.connect.SSHConnectData;
import com.norsalor.bridgegate.connect.SSHConnectRequest;
import com.norsalor.bridgegate.connect.SSHConnectResponse;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.events.ClusterEvent;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.connect.ActivityGridCell;
import com.norsalor.bridgegate.web4.connect.StatsGridCell;
import com.norsalor.bridgegate.web4.connect.svc.IConnectService;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.DateTime;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

@SuppressWarnings("rawtypes")
public class ConnectMgrController extends ExtMultiActionController {

  private IGroupService groupService;
  private SessionManager sessionMgr;
  private ListBoxInputUtil lbInputUtil;
  private IConnectService connectService;
  private Msger msger;
  private String activityView;
  /**
   * Used both as the view name for siteList and as the path suffix of the redirect that deleteSite
   * issues.
   */
  private String siteListView;
  private String deleteView;

  private String statsView;
  private String sshConnect;
  
  private String trackingView;

  
  /**
   * Returns the activity entries of the site named by the SITEID attribute as JSON under
   * "gridObject", together with the filters used. Filtering is left to
   * connectService.getConnectSite, which gets the filter map here. trackingView makes the same
   * call with the activity and tracking arguments swapped.
   */
  public ModelAndView activityView(HttpServletRequest request, HttpServletResponse response) throws Exception, CommandExecutionException {
    Map<String, Object> model = new HashMap<String, Object>();
    List<ActivityGridCell> rows = new ArrayList<ActivityGridCell>();

    setAccount(request, model);
    try {
      List<ConnectActivity> connectActivity = null;
      String siteID = (String) request.getAttribute("SITEID");
      ConnectSite cs = null;

      String activityLevel = (String) request.getAttribute("activityLevel");
      String activitySource  = (String) request.getAttribute("activitySource");

      // Typed as String so that getOrElse resolves to a null String; an absent attribute becomes a
      // null map value rather than a missing key.
      String useNull = null;
      Map<String, String> activityFilters = new HashMap<String, String>();
      activityFilters.put("startdate", Option.of((String) request.getAttribute("startdate")).getOrElse(useNull));
      activityFilters.put("enddate", Option.of((String) request.getAttribute("enddate")).getOrElse(useNull));
      // "SELECT" in any case is treated like no selection and stored as null, the same as an
      // absent attribute.
      activityFilters.put("activityLevel", ((activityLevel == null || activityLevel.equalsIgnoreCase("SELECT")) ? useNull : activityLevel));
      activityFilters.put("activitySource", ((activitySource == null || activitySource.equalsIgnoreCase("SELECT")) ? useNull : activitySource));
      activityFilters.put("activityMessageFilter", Option.of((String) request.getAttribute("activityMessageFilter")).getOrElse(useNull));


      // Without SITEID, the grid stays empty but the filters and a null SITEID are still returned.
      if(siteID != null) {
        cs = connectService.getConnectSite(siteID, "NA", true, activityFilters, false, new HashMap<String, String>());
        if(cs != null && cs.getConnectActivity() != null) {
          connectActivity = cs.getConnectActivity();

          for (ConnectActivity activityEntry : connectActivity) {
            // Each returned activity becomes one grid cell in the order the service gives them; no
            // further filtering is done here.
            ActivityGridCell cell = new ActivityGridCell(activityEntry.getLevel(), activityEntry.getMessage(), activityEntry.getSource(), activityEntry.getTime());
            rows.add(cell);
          }
        }
      }

      model.put("SITEID", siteID);
      // Echoes the filters back, so the client can redisplay them; null values are written as JSON
      // nulls.
      model.putAll(activityFilters);
      model.put("gridObject", rows);

    } catch(Exception e)  {
      e.printStackTrace();
    }

    Response result = null;
    try {
      result = new Response(HttpServletResponse.SC_OK, model);
    } catch (Exception e) {
      // Only reached if building the Response throws; the client then gets a 500 whose model holds
      // just an "error" message.
      result = errorCondition(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not generate activity link").apply();
    }

    response.setContentType("application/json");
    response.setStatus(result.getResultCode());

    // Only the model map is serialized, not the Response wrapper. The null return tells Spring the
    // response has already been written.
    new ObjectMapper().writeValue(response.getWriter(), result.getModel());

    return null;
  }
  
  /**
   * Decides whether one activity entry matches the filter map. The entry's time must lie strictly
   * between the start and end limits. Level and source must equal the filter exactly
   * (case-sensitive), and the message must contain the message filter; a null or empty criterion
   * is skipped.
   */
  private boolean filterActivity(ConnectActivity activityEntry, Map<String, String> activityFilters) {
    boolean passFilter = false;
    
    try
    {
      if(activityEntry != null) {
        String startdate = activityFilters.get("startdate");
        String enddate = activityFilters.get("enddate");
        String activityLevel = activityFilters.get("activityLevel");
        String activitySource = activityFilters.get("activitySource");
        String activityMessageFilter = activityFilters.get("activityMessageFilter");
        
        //if we have no filters, we can immediately pass it
        if((startdate == null && startdate.isEmpty()) && (enddate == null && enddate.isEmpty()) && 
           (activityLevel == null && activityLevel.isEmpty()) && (activitySource == null && activitySource.isEmpty()) &&
           (activityMessageFilter == null && activityMessageFilter.isEmpty())) {
          passFilter = true;
        }
        //if we have filters, default the start and end date if they aren't defined
        else {
          // Start and end strings are parsed by DateUtil.convertDateTime with Locale.US, so any
          // default must use the same "yyyy/MM/dd HH:mm:ss" layout as the fallbacks below.
          DateTime activityDT = new DateTime(activityEntry.getTime());
          if(startdate == null && startdate.isEmpty()) {
            startdate = "1970/01/01 00:00:00";
          }
          if(enddate == null && enddate.isEmpty()) {
            // Fallback end is today's date formatted yyyy/MM/dd plus 23:59:59, so entries from
            // later today still fall inside the range.
            enddate = new DateTime().toString("yyyy/MM/dd")+" 23:59:59";
          }
          DateTime limitStartDT = new DateTime(DateUtil.convertDateTime(startdate, Locale.US));
          DateTime limitEndDT = new DateTime(DateUtil.convertDateTime(enddate, Locale.US));
          
          // Both bounds are exclusive: an entry stamped exactly at the start or end limit is
          // rejected.
          if(activityDT.isAfter(limitStartDT) && activityDT.isBefore(limitEndDT)) {
            if((activityLevel == null || activityLevel.isEmpty()) || activityEntry.getLevel().equals(activityLevel)) {
              if((activitySource == null || activitySource.isEmpty()) || activityEntry.getSource().equals(activitySource)) {
                if((activityMessageFilter == null || activityMessageFilter.isEmpty()) || activityEntry.getMessage().contains(activityMessageFilter)) {
                  passFilter = true;
                }
              }
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      // Any exception leaves passFilter false, so the entry is rejected rather than the request
      // failing.
      e.printStackTrace();
    }
    
    
    return passFilter;
  }
  
  /**
   * Returns the tracking rows of the site named by SITEID as JSON. It also returns a column list
   * and a per-column settings list for the client grid. The columns come from the keys of the
   * first tracking entry, or from the persister's table model when the site has none.
   */
  public ModelAndView trackingView(HttpServletRequest request, HttpServletResponse response) throws Exception, CommandExecutionException {
    Map<String, Object> model = new HashMap<String, Object>();
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

    setAccount(request, model);
    try {
      String siteID = (String) request.getAttribute("SITEID");      
      ConnectSite cs = null;
      
      String trackingField = (String) request.getAttribute("trackingField");
      
      String useNull = null;
      Map<String, String> trackingFilters = new HashMap<String, String>();
      trackingFilters.put("startdate", Option.of((String) request.getAttribute("startdate")).getOrElse(useNull));
      trackingFilters.put("enddate", Option.of((String) request.getAttribute("enddate")).getOrElse(useNull));
      trackingFilters.put("trackingField", ((trackingField == null || trackingField.equalsIgnoreCase("SELECT")) ? useNull : trackingField));
      trackingFilters.put("trackingMessageFilter", Option.of((String) request.getAttribute("trackingMessageFilter")).getOrElse(useNull));
      
      if(siteID != null) {
        // The tracking arguments are enabled here and the activity ones disabled: the reverse of
        // activityView.
        cs = connectService.getConnectSite(siteID, "NA", false, new HashMap<String, String>(), true, trackingFilters);
        if(cs != null && cs.getConnectSiteTracking() != null) {
          List<ConnectSiteTracking> connectTracking = cs.getConnectSiteTracking();
          
          int idx = 0;
          for (ConnectSiteTracking trackingEntry : connectTracking) {
              Map<String, Object> colModel = new HashMap<String, Object>();
              // Each row carries the literal "id" under "id", then the entry's table data.
              colModel.put("id", "id");
              colModel.putAll(trackingEntry.getTableData());
              // Put after putAll, so this numeric value from getTime() replaces any BG_TIMESTAMP
              // in the table data. It is a number so that the "number" sorttype set below orders
              // rows by time.
              colModel.put("BG_TIMESTAMP", trackingEntry.getBgTimestamp().getTime());
              rows.add(colModel);
          }
        }
      }

      model.put("SITEID", siteID);
      model.putAll(trackingFilters);
      model.put("gridObject", rows);
      
      // The column model is built only for a non-empty SITEID that passes
      // TextUtil.isDigitsOnly(siteID,0). Otherwise the JSON holds rows but no columnNames or
      // columnModel keys.
      if(siteID != null && !siteID.isEmpty() && TextUtil.isDigitsOnly(siteID,0)) {
        try {
          List<String> columnNameList = null;
          List<Map<String, Object>> columnModel = null;
          
          List<ConnectSiteTracking> trackingList = null;
          if(cs != null) {
            //so basically if we have selected an actual site and have tracking info coming back, then we are good
            trackingList = cs.getConnectSiteTracking();
          }
          //no tracking data here, so we need to get the DB table info for a column model
          if(trackingList == null || trackingList.isEmpty()) {
            // Falls back to the persister's model rows, so the grid still gets its columns when
            // the site has no tracking data yet.
            trackingList = BridgegatePersister.getInstance().getConnectSiteTrackingModel();
          }
          
          //the trackingList should have at least one entry or the columnModel is null (no current tracking integrations)
          if(trackingList != null && !trackingList.isEmpty()) {
            // Only the first entry is read; the loop breaks at once. Column order is the key order
            // of that entry's table-data map.
            for(ConnectSiteTracking tracking : trackingList) {
              if(columnNameList == null) {
                columnNameList = new ArrayList<String>(tracking.getTableData().size());
                columnNameList.addAll(tracking.getTableData().keySet());
              }
              break;
            }
          }
          
          if(columnNameList != null) {
            columnModel = new ArrayList<Map<String, Object>>(columnNameList.size());
            // "id" is placed first to match the "id" key written into every row; the
            // case-insensitive check below gives it the hidden key settings.
            columnNameList.add(0, "id");
            
            model.put("columnNames", columnNameList);
            
            //add the columns
            Map<String, Object> settings = null;
            for(String colName : columnNameList) {
              settings = new HashMap<String, Object>();
              settings.put("name", colName);
              settings.put("index", colName);
              settings.put("align", "center");
              // Example: BG_TIMESTAMP gets width 155, number sort and the bgTimestampFormatter
              // with newformat m/d/Y H:i:s. "id" becomes the hidden key at width 75, MESSAGE gets
              // 325 with text sort, and every other column gets 155 with text sort.
              if("BG_TIMESTAMP".equalsIgnoreCase(colName)) {
                settings.put("width", 155);
                settings.put("sorttype", "number");
                settings.put("datefmt", "d-M-Y");
                settings.put("formatter", "bgTimestampFormatter");
                settings.put("formatoptions", ImmutableMap.of("newformat", "m/d/Y H:i:s"));
              }
              else if("ID".equalsIgnoreCase(colName)) {
                settings.put("key", true);
                settings.put("width", 75);
                settings.put("sorttype", "number");
                settings.put("hidden", true);
              }
              else if("MESSAGE".equalsIgnoreCase(colName)) {
                settings.put("width", 325);
                settings.put("sorttype", "text");
              }
              else {
                settings.put("width", 155);
                settings.put("sorttype", "text");
              }
              columnModel.add(settings);
            }
            
            model.put("columnModel", columnModel);
          }
          else {
            // With no columns, the values are the string "[]", so the JSON carries the text "[]"
            // rather than an empty array.
            model.put("columnNames", "[]");
            model.put("columnModel", "[]");
          }
        }
        catch(Exception ex) {
          // Errors while building columns are only logged at debug level; the rows and filters
          // already in the model are still sent.
          String err = "An error occurred getting Tracking for site ["+siteID+"]: "+ex.getLocalizedMessage();
          Log.debug(this.getClass(), err, ex);
        }
      }
      
      
    } catch(Exception e)  {
      e.printStackTrace();
    }

    Response result = null;
    try {
      result = new Response(HttpServletResponse.SC_OK, model);
    } catch (Exception e) {
      result = errorCondition(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not generate tracking link").apply();
    }

    response.setContentType("application/json");
    response.setStatus(result.getResultCode());

    new ObjectMapper().writeValue(response.getWriter(), result.getModel());

    return null;
  }
  
  /**
   * Renders the site list view. For a session with exactly one account, the list is limited to
   * that account's users who may use connect. Otherwise sites are listed for the user chosen
   * through CONNECT_UID, or for "ALL".
   */
  public ModelAndView siteList(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
    Map<String, Object> model = new HashMap<String, Object>();
    setAccount(request, model);

    List<Account> _accounts = (ArrayList<Account>)getSessionMgr().getAccountRefs(request);
    // setAccount, called just before, loads the users list onto the single account returned by
    // getAccountRefs; that list restricts which users go into "connectUsers".
    setConnectUserList(request, (_accounts != null && _accounts.size() == 1 ? _accounts.get(0).getUsersList() : null));

    // null marks the single-account case, where the selected user decides the query; "ALL" is the
    // multi-account default.
    String userName = (_accounts != null && _accounts.size() == 1 ? null : "ALL");
    String userID = (request.getAttribute("CONNECT_UID") != null ? (String)request.getAttribute("CONNECT_UID") : null);

    if(userID != null) {
      // Reads the map that setConnectUserList put under "connectUsers", so that call must come
      // first. An ID absent from the map or mapped to an empty name keeps the default userName.
      String tmpUsername = (String)((LinkedHashMap)request.getAttribute("connectUsers")).get(userID);
      if(tmpUsername != null && !tmpUsername.isEmpty()) {
        userName = tmpUsername;
      }
    }

    List<ConnectSite> siteList = null;
    //we only want to go directly there if we are logged in as an individual and have no user selection
    if(("ALL".equalsIgnoreCase(userName) || userName == null) && (_accounts != null && _accounts.size() == 1)) {
      // Single account with no specific user: sites are fetched for the usernames of the account's
      // users that can use connect.
      siteList = connectService.getConnectSitesByUser(null, true, false, null, false, getUserArrayFromList(filterConnectUserList(_accounts.get(0).getUsersList())));
    }
    else {
      // A chosen username is passed as is; a null userName here becomes "ALL".
      siteList = connectService.getConnectSitesByUser((userName != null ? userName : "ALL"));
    }

    if(siteList == null) {
      // An empty list replaces null, so the view can always iterate "siteListing".
      siteList = new ArrayList<ConnectSite>(1);
    }

    model.put("siteListing", siteList);
    request.setAttribute("siteListing", siteList);

    return new ModelAndView(getSiteListView(), model);
  }

  /**
   * Collects usernames in list order; an empty list yields an empty array.
   */
  private String[] getUserArrayFromList(List<User> userList) {
    List<String> usernameList = new ArrayList<String>();
    for(User u : userList) {
      usernameList.add(u.getUserName());
    }
    return usernameList.toArray(new String[0]);
  }

  /**
   * Deletes the site in SITEID when it is non-empty and passes TextUtil.isDigitsOnly(siteID,1),
   * naming USER_NAME (or "NA") as the actor. It then queues a localized success or failure message
   * through msger and redirects to "/bridgegate/" plus siteListView. An invalid SITEID skips the
   * service call and yields the failure message.
   */
  public ModelAndView deleteSite(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
    boolean success = false;
    String siteID = (String) request.getAttribute("SITEID");
    if(siteID != null && !siteID.isEmpty() && TextUtil.isDigitsOnly(siteID,1)) {
      //delete the site
      String userName = (String) request.getAttribute("USER_NAME");
      success = connectService.deleteConnectSite(siteID, (userName != null && !userName.isEmpty() ? userName : "NA"));
    }

    if(!success) {
      msger.ERR(LocalizedText.getLocalizedString("_FRG_THE_CONNECT_SITE_NOT_DELETED_", LocaleContextHolder.getLocale()), null);
    }
    else {
      DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("_FRG_THE_CONNECT_SITE_DELETED_", LocaleContextHolder.getLocale()));
      // Fills the next placeholder of the localized success text with the site ID.
      dt.setNextPlaceHolder(siteID);
      msger.INFO(dt.getText(), null);
    }

    return new ModelAndView(new RedirectView("/bridgegate/"+getSiteListView()));
  }

  /**
   * Returns the statistics rows of the site in SITEID whose timestamp lies strictly between
   * startdate and enddate and whose protocol matches, with totals. A null protocol or "BOTH" (any
   * case) accepts every protocol; otherwise the match ignores case. Example: kept rows of 1000
   * bytes/3 messages and 500 bytes/2 messages give totals 1500 bytes and 5 messages, formatted by
   * TextUtil.
   */
  public ModelAndView statsView(HttpServletRequest request, HttpServletResponse response) throws Exception, CommandExecutionException {
    Map<String, Object> model = new HashMap<String, Object>();
    List<StatsGridCell> rows = new ArrayList<StatsGridCell>();
    List<ConnectSiteStats> siteStats = null;
    long totalBytes = 0;
    long totalMessages = 0;

    setAccount(request, model);
    try {
      String siteID = (String) request.getAttribute("SITEID");
      String startdate = (String) request.getAttribute("startdate");
      String enddate =  (String) request.getAttribute("enddate");
      String protocol = (String) request.getAttribute("protocol");

      if(siteID != null) {
        ConnectSite cs = connectService.getConnectSite(siteID, "NA", false, new HashMap<String, String>(), false, new HashMap<String, String>());
        if(cs != null && cs.getConnectSiteStats() != null) {
          siteStats = cs.getConnectSiteStats();

          // Date strings are parsed with Locale.US, like filterActivity. An exception here jumps
          // to the catch below, whose model then holds only what setAccount put in, because the
          // other keys are added after the loop.
          DateTime limitStartDT = new DateTime(DateUtil.convertDateTime(startdate, Locale.US));
          DateTime limitEndDT = new DateTime(DateUtil.convertDateTime(enddate, Locale.US));

          for (ConnectSiteStats statsEntry : siteStats) {
            DateTime statsDT = new DateTime(statsEntry.getBgTimestamp());

            if(statsDT.isAfter(limitStartDT) && statsDT.isBefore(limitEndDT) && ((protocol == null || protocol.equalsIgnoreCase("BOTH")) || protocol.equalsIgnoreCase(statsEntry.getProtocol()))) {

              totalBytes += statsEntry.getBytes();
              totalMessages += statsEntry.getMessages();

              StatsGridCell cell = new StatsGridCell(statsEntry.getBytes(), statsEntry.getMessages(), statsEntry.getBgTimestamp(), statsEntry.getProtocol());
              rows.add(cell);
            }
          }
        }
      }

      model.put("SITEID", siteID);
      model.put("startdate", startdate);
      model.put("enddate", enddate);
      model.put("protocol", protocol);
      model.put("totalMessages", TextUtil.formatNumber(totalMessages));
      String bytes = TextUtil.formatSizeString(totalBytes, false);
      // If TextUtil.formatSizeString returns null or empty, "0 B(s)" is shown instead.
      model.put("totalBytes", ((bytes != null && !bytes.isEmpty()) ? bytes : "0 B(s)"));
      model.put("gridObject", rows);
    } catch(Exception e)  {
      e.printStackTrace();
    }

    Response result = null;
    try {
      result = new Response(HttpServletResponse.SC_OK, model);
    } catch (Exception e) {
      result = errorCondition(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not generate link").apply();
    }

    response.setContentType("application/json");
    response.setStatus(result.getResultCode());

    new ObjectMapper().writeValue(response.getWriter(), result.getModel());

    return null;
  }
  /**
   * Reads an SSHConnectData JSON body, asks the cluster for a tunnel and returns its host and port
   * as JSON with 200. A response carrying an error gives 500 with that error. Exceptions map as
   * follows: IOException (unreadable body) gives 400; interruption, execution failure or timeout
   * gives 408; anything else gives 500.
   */
  public ModelAndView sshConnect(HttpServletRequest request, HttpServletResponse response) throws IOException {
    response.setContentType("application/json");
    Map<String, Object> model = new HashMap<String, Object>();
    ObjectMapper jsonMapper = new ObjectMapper();
    try {
      SSHConnectData data = jsonMapper.readValue(request.getInputStream(), SSHConnectData.class);

      SSHConnectResponse tunnel = requestConnection(data);

      if(tunnel.error == null) {
        model.put("host", tunnel.status.getHost());
        model.put("port", tunnel.status.getPort());
        response.setStatus(HttpServletResponse.SC_OK);
      } else {
        model.put("error", tunnel.error);
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    } catch(IOException e) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      model.put("error", "Invalid data sent in request: " + e.getMessage());
    } catch(InterruptedException | ExecutionException | TimeoutException e) {
      response.setStatus(HttpServletResponse.SC_REQUEST_TIMEOUT);
      model.put("error", "Request timed out");
    } catch(Exception e) {
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      model.put("error", e.getMessage());
    }

    // The same model that goes to the client is logged at debug level, host/port or error text
    // included.
    Log.debug(this.getClass(), jsonMapper.writeValueAsString(model));
    jsonMapper.writeValue(response.getWriter(), model);

    return null;
  }

  /**
   * Sends one SSH connect request to the cluster and blocks until the matching SSHConnectResponse
   * arrives. A random UUID ties the request to its reply. The request is stored in the
   * "CONNECT_SITE_REQUESTS" multimap under the site ID. Waiting is bounded by
   * connectInfo.getTimeout() seconds, and a TimeoutException reaches sshConnect.
   */
  private SSHConnectResponse requestConnection(SSHConnectData connectInfo) throws InterruptedException, ExecutionException, TimeoutException {
    SettableFuture<SSHConnectResponse> responsePromise = SettableFuture.create();
    SSHConnectRequest request = new SSHConnectRequest(UUID.randomUUID(), connectInfo);
    EventHandler handler = new SSHConnectionHandler(request.requestID, responsePromise);

    // The handler is registered before the request is posted, so a reply that arrives immediately
    // still reaches it.
    SystemManager.getCluster().addEventHandler(SSHConnectResponse.class, handler);

    MultiMap<Long, SSHConnectRequest> connectionRequests = SystemManager.getCluster().getMultimap("CONNECT_SITE_REQUESTS");
    // A multimap lets several pending requests for the same site coexist under one key.
    connectionRequests.put(connectInfo.getSite(), request);

    SSHConnectResponse response;
    try {
      response = responsePromise.get(connectInfo.getTimeout(), TimeUnit.SECONDS);
    } finally {
      // Removed in finally, so the handler is unregistered after success, timeout or interruption
      // alike.
      SystemManager.getCluster().removeEventHandler(SSHConnectResponse.class, handler);
    }

    return response;
  }

  /**
   * Receives every cluster SSHConnectResponse event while registered and completes its future only
   * for the one whose requestID equals its own. Concurrent requests can therefore share the event
   * type without taking each other's replies.
   */
  private class SSHConnectionHandler implements EventHandler {
    private final UUID id;
    private final SettableFuture<SSHConnectResponse> promise;

    public SSHConnectionHandler(UUID requestID, SettableFuture<SSHConnectResponse> response) {
      id = requestID;
      promise = response;
    }

    public void handle(ClusterEvent event) {
      if(event instanceof SSHConnectResponse) {
        SSHConnectResponse response = (SSHConnectResponse) event;

        if(response.requestID.equals(id)) {
          // A later event with the same ID has no effect, since a SettableFuture keeps only its
          // first value.
          promise.set(response);
        }
      }
    }
  }

  /**
   * Builds the response lazily: apply() creates a Response with the given status and a model
   * holding only "error".
   */
  private Function0<Response> errorCondition(final int statusCode, final String errorString) {
    return new Function0<Response>() {
      @Override
      public Response apply() {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("error", errorString);

        return new Response(statusCode, model);
      }
    };
  }

  public void afterPropertiesSet() throws Exception {
  }



  //***********************************************************************************************
  // private/protected methods
  //***********************************************************************************************
  private void setAccount(HttpServletRequest request, Map model) {
    String accountName = "";
    ArrayList<Account> _accounts = (ArrayList<Account>)getSessionMgr().getAccountRefs(request);
    String[] accnts = new String [_accounts.size()];
    if (_accounts != null && _accounts.size() == 1) {
      accountName = (_accounts.get(0)).getAccountName();
      // The name array is only needed in the multi-account branch, so it is dropped here and
      // ACCNTS_LIST is not set.
      accnts = null;
      try{
        AdminPersister ap = AdminPersister.getInstance();
        ArrayList<User> usersForAccount = new ArrayList<User>();
        usersForAccount=ap.getUsersForAccount((_accounts.get(0)).getAccountId());
        (_accounts.get(0)).setUsersList(usersForAccount);
      }
      catch(Exception ex){
        // A failed user load is only printed; the account name is still set, and the account keeps
        // whatever users list it had.
        ex.printStackTrace();
      }
    }
    else {
      accountName = "ALL";
      for (int i = 0; i < _accounts.size(); i++) {
        Account accnt = _accounts.get(i);
        accnts[i] = accnt.getAccountName();
      }

      model.put("ACCNTS_LIST", accnts);
    }
    request.setAttribute("ACCOUNT_NAME", accountName);
    model.put("ACCOUNT_NAME", accountName);
  }
  
  /**
   * Passing null means no account restriction: every visible user that can use connect is listed.
   */
  private void setConnectUserList(HttpServletRequest request) {
    setConnectUserList(request, null);
  }
  
  /**
   * Lists the users visible to the session user through GroupServiceImpl.getAllUsersList, called
   * with "userName" and the current locale. A user is kept when accountUserList is null or
   * contains it by ID, and when canUseConnect() is true. The kept users go under "connectUserList"
   * and, as list-box data built by lbInputUtil, under "connectUsers". siteList reads that value as
   * a LinkedHashMap.
   */
  private void setConnectUserList(HttpServletRequest request, List<User> accountUserList) {
    List<User> connectUsers = new ArrayList<User>(1);
    User _sessionUser = (User) this.getSessionMgr().getUser(request);
    try {
      IGroupService groupService = new GroupServiceImpl();
      List<User> _users = groupService.getAllUsersList(_sessionUser, "userName", LocaleContextHolder.getLocale(), true);
      if(_users != null) {
        for(int i=0; i<_users.size(); i++) {
          User user = _users.get(i);
          
          if(accountUserList == null || (accountUserList != null && listContainsUser(accountUserList, user))) {
            if(user.canUseConnect()) {
              connectUsers.add(user);
            }
          }
        }
      }
    }
    catch(CommandExecutionException e) {
      // On failure, the empty list is still stored, so the list box is built with no users.
      e.printStackTrace();
    }
    
    // The CONNECT_UID attribute, or null, is passed as the first argument to listUserBox.
    String sortby = (request.getAttribute("CONNECT_UID") != null ? (String)request.getAttribute("CONNECT_UID") : null);
    request.setAttribute("connectUsers", lbInputUtil.listUserBox(sortby, connectUsers, false, false));
    request.setAttribute("connectUserList", connectUsers);
  }

  /**
   * Matches by ID ignoring case. A null list or user gives false, and so does any exception during
   * the scan.
   */
  private boolean listContainsUser(List<User> userList, User user) {
    boolean containsUser = false;
    try
    {
      if(userList != null && user != null) {
        for(User u : userList) {
          if(user.getId().equalsIgnoreCase(u.getId())) {
            containsUser = true;
            break;
          }
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return containsUser;
  }

  /**
   * Keeps the users that can use connect, in their original order. A null list or an exception
   * yields an empty or partly filled list instead of an error.
   */
  private List<User> filterConnectUserList(List<User> userList) {
    List<User> connectUsers = new ArrayList<User>(1);

    try
    {
      if(userList != null) {
        for(User user : userList) {
          if(user.canUseConnect()) {
            connectUsers.add(user);
          }
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    return connectUsers;
  }

  /**
   * Must be injected before any handler runs: setAccount, siteList and setConnectUserList all read
   * it.
   */
  public SessionManager getSessionMgr() {
    return sessionMgr;
  }
  public void setSessionMgr(SessionManager sessionMgr) {
    this.sessionMgr = sessionMgr;
  }
  public ListBoxInputUtil getLbInputUtil() {
    return lbInputUtil;
  }
  /**
   * Required by setConnectUserList, which builds the "connectUsers" list box with it.
   */
  public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
    this.lbInputUtil = lbInputUtil;
  }

  public Msger getMsger() {
    return msger;
  }

  /**
   * deleteSite reports its outcome through this messenger before redirecting.
   */
  public void setMsger(Msger msger) {
    this.msger = msger;
  }

  public String getSiteListView() {
    return siteListView;
  }

  public void setSiteListView(String siteListView) {
    this.siteListView = siteListView;
  }

  public IConnectService getConnectService() {
    return connectService;
  }

  /**
   * Every grid handler, siteList and deleteSite go through this service.
   */
  public void setConnectService(IConnectService connectService) {
    this.connectService = connectService;
  }

  public IGroupService getGroupService() {
    return groupService;
  }

  public void setGroupService(IGroupService groupService) {
    this.groupService = groupService;
  }

  public String getActivityView() {
    return activityView;
  }

  public void setActivityView(String _activityView) {
    activityView = _activityView;
  }

  public String getDeleteView() {
    return deleteView;
  }

  public void setDeleteView(String deleteView) {
    this.deleteView = deleteView;
  }

  public String getStatsView() {
    return statsView;
  }

  public void setStatsView(String statsView) {
    this.statsView = statsView;
  }

  public String getSshConnect() {
    return sshConnect;
  }

  public void setSshConnect(String sshConnect) {
    this.sshConnect = sshConnect;
  }

  public String getTrackingView() {
    return trackingView;
  }

  public void setTrackingView(String trackingView) {
    this.trackingView = trackingView;
  }
}
