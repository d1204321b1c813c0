/*
 * Answers a binary protocol over HTTP: the body holds modified-UTF-8 strings, longs and bytes, led
 * by an optional AUTH_DATA header and a command code, and service() buffers its reply and sends it
 * with an exact Content-Length. init() must run first, since it fills the executor maps that are
 * checked before the long chain of command branches. The branches handle logins and rights,
 * template transfer, trading-partner and account keys, data connections, depots, calendars and
 * update checks. Delimiters chosen per request sit in a ThreadLocal for the helpers, long replies
 * use MORE/DONE markers, and template locks and revisions live in shared preference nodes.
 */
package com.norsalor.bridgegate.web4.servlet;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.MapMaker;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.NetworkInfo;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.VersionInfo;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.cache.AccountCache;
import com.norsalor.bridgegate.cluster.Cluster;
import com.norsalor.bridgegate.clustering.BridgeGateLoadBalancePolicy;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.CustomCharPersister;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.DataDepotPersister;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.ejb.scheduler.IScheduler;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.EncodeableMessage;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.bridgegate.services.jms.JMSManager;
import com.norsalor.bridgegate.util.TemplateRevisionUtil;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.LoginException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.web4.servlet.gui.BGProxyCommandExecutor;
import com.norsalor.bridgegate.web4.servlet.gui.ClientAuthentication;
import com.norsalor.bridgegate.web4.servlet.gui.FileDownloadCommandExecutor;
import com.norsalor.bridgegate.web4.servlet.gui.GUICommandExecutor;
import com.norsalor.bridgegate.web4.servlet.gui.PrivateKeyAliasExecutor;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.charset.CustomCharMapping;
import com.norsalor.charset.MappingDetail;
import com.norsalor.oam.TemplateArchiveManager;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.Calendar;
import org.quartz.impl.calendar.AnnualCalendar;
import org.quartz.impl.calendar.HolidayCalendar;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * GUI Servlet handles GUI Commands.
 */
public class GUIServlet extends MultiActionController {
  /**
   * Set through setAuthService. login and both group-user lookups call it directly, so it has to
   * be in place before any login or name-based command arrives.
   */
  private IAuthService authService;
	/**
	 * Controller singleton captured when the servlet object is built. Many branches read its
	 * public fields (paths, URLs, FTP and AS2 settings) straight off it at request time.
	 */
	BridgeGateController bc = BridgeGateController.getInstance();
    // Delimiters to use for data sent and received by the GUI Servlet: service() keeps its request's
    // (field, record, group) here, for the helpers below that run in that request
    private final ThreadLocal<String[]> delims = new ThreadLocal<String[]>();
  public static final String RESP_FAILURE = "_XO";
  public static final String RESP_SUCCESS = "_X1";
  public static final String RESP_SUCCESS_BUILD = "_X2";
  private static final String UNSECURED_PERM_ID = "8";
  private static final String SSL_PERM_ID = "9";
  private static final String SSH_PERM_ID = "12";
  private static final String TRADING_PARTNER_RIGHTS = "14";
  private static final String TRADING_PARTNER_RIGHTS_VIEW_ONLY = "22";
  private static final String MANAGE_WORKFLOW_RIGHTS = "23";
  private static final String MANAGE_WORKFLOW_RIGHTS_VIEW_ONLY = "24";
  private static final String TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY = "25";
  private static final String ACCOUNT_DATA_RIGHTS = "15";
  private static final String DATA_CONNECTIONS_RIGHTS = "16";
  private static final String TEMPLATE_TRANSFER_RIGHTS = "21";
  /**
   * Executors keyed by command code, filled once in init and only read afterwards. Guava's
   * MapMaker with concurrencyLevel(2) yields a concurrent map, so parallel requests can look up
   * codes without locking. These codes are reached only after the proxy-mode gate in service.
   */
  private Map<String, GUICommandExecutor> commandMap = new MapMaker().concurrencyLevel(2).makeMap();
  /**
   * Assigned in init. The _RSR, _RRH and _A branches dereference it, so service must not run
   * before init.
   */
  TemplateArchiveManager templateArchiveManager = null;
  /**
   * Proxy executors. They are looked up before the proxy-mode gate in service, so they answer
   * whether or not the server runs as a proxy.
   */
  private Map<String, GUICommandExecutor> bgProxyReqMap = new MapMaker().concurrencyLevel(2).makeMap();
  /**
   * In proxy mode these are the only codes outside bgProxyReqMap that get past the gate; every
   * other code gets the _XX reply.
   */
  List<String> bgProxyAllowed = ImmutableList.of("_Fbin", "_Abin", "_PING");
  /**
   * Static, so every request thread and servlet instance shares it. _PING allows a cluster rejoin
   * only when this value is more than 120 seconds old. Its finally block resets the value after
   * every _PING, so a rejoin needs 120 seconds in which no _PING arrived at all.
   */
  private static LocalDateTime lastPing = LocalDateTime.now();
  /**
   * Must run before the first request: it binds the archive manager and fills both executor maps.
   * The Kerberos file executors get File objects fetched now. The private-key executor gets
   * suppliers instead, so the keystore stream and password are obtained only when that executor
   * calls them, not here.
   */
  public void init() {
		templateArchiveManager = TemplateArchiveManager.getInstance();
		Log.info(this.getClass(), "GUI Servlet is ready.");
		
    // Initialize GUI Servlet delegated command execution map
		
	 	commandMap.put("_KRB_CONF", new FileDownloadCommandExecutor(BridgeGateController.getKerberosConfFile()));
    commandMap.put("_LOGIN_CONF", new FileDownloadCommandExecutor(BridgeGateController.getKerberosLoginFile()));
		commandMap.put("_PK_ALIAS", new PrivateKeyAliasExecutor(
		    () -> new FileInputStream(BridgeGateController.getInstance().getKeystore()),
        () -> BridgeGateController.getInstance().getKeystorePassword()));
		
		// Every proxy code maps to a separate instance of the same executor class. service passes
		// each one only the credentials and the streams, never hdrLst.
		bgProxyReqMap.put("_PRXY_ECHO", new BGProxyCommandExecutor());
		bgProxyReqMap.put("_PRXY_DEL", new BGProxyCommandExecutor());
    bgProxyReqMap.put("_PRXY_GET", new BGProxyCommandExecutor());
    bgProxyReqMap.put("_PRXY_AS2INBX", new BGProxyCommandExecutor());
    bgProxyReqMap.put("_PRXY_PUT", new BGProxyCommandExecutor());
    bgProxyReqMap.put("_PRXY_TEST", new BGProxyCommandExecutor());
    bgProxyReqMap.put("_PRXY_DELPEND", new BGProxyCommandExecutor());
	
  }
    /**
     * Handles one request: reads the optional AUTH_DATA header and the command code, picks the
     * delimiter set, runs the matching branch against the input stream, then sends everything the
     * branch wrote as one octet-stream body. Any exception that escapes a branch is swallowed by
     * the outer catch, and no bytes are written in that case.
     */
    public void service(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        // While the server is inactive the request is dropped before its input is read; nothing is
        // written, not even a content type.
        if (!BridgeGateController.isServerActive()) {
            return;

        }

        Iterator itr;
        ByteArrayOutputStream baos = null;
        DataInputStream in = null;
        DataOutputStream out = null;
        ServletOutputStream servletOut = null;
        try {
            in = new DataInputStream(req.getInputStream());
            // Set before any output, so the header is in place when the buffered bytes are written
            // at the end.
            resp.setContentType("application/octet-stream");

            // Replies are collected in memory first, so setContentLength can be given the exact
            // byte count before the servlet stream is opened.
            baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);

            out.flush();

            String hdrLst = "";
            // A missing or unreadable first string leaves hdrLst empty. The empty code matches no
            // branch, so outside proxy mode the reply body is empty; in proxy mode the gate below
            // sends the _XX reply.
            try {
                hdrLst = in.readUTF();
            } catch (Exception ue) {
            }

            String clientUsername = null;
            String clientPassword = null;
            String clientVersion = null;

            // Tilde delimiters stay in force unless the AUTH_DATA header carries a cv entry.
            String fldDelim = "~";
            String recDelim = "~~";
            String grpDelim = "~~~";

            // Header form is AUTH_DATA: followed by URL-encoded name=value pairs joined with &,
            // for example AUTH_DATA: un=u1&pwd=p1&cv=9.0.8. Only the un, pwd and cv keys are read
            // afterwards.
            if (hdrLst.startsWith("AUTH_DATA: ")) {
                HashMap<String, String> authEntryMap = new HashMap<String, String>();

                String headerVal = hdrLst.substring("AUTH_DATA: ".length());


                // The ampersand is escaped only for the regex. split drops trailing empty entries,
                // and the eqIdx test below skips any entry without '=' or starting with '='.
                String[] authEntries = headerVal.split("\\&");

                for (String authEntry : authEntries) {
                    int eqIdx = authEntry.indexOf("=");

                    if (eqIdx > 0) {
                        // Names and values are decoded only after splitting, so an encoded %26 or
                        // %3D inside a value does not break the pairs apart.
                        String key = URLDecoder.decode(authEntry.substring(0, eqIdx), "UTF-8");
                        String val = URLDecoder.decode(authEntry.substring(eqIdx + 1), "UTF-8");

                        authEntryMap.put(key, val);
                    }
                }

                clientUsername = authEntryMap.get("un");
                clientPassword = authEntryMap.get("pwd");
                clientVersion = authEntryMap.get("cv");

                // Only the presence of cv matters here. Any value, even an empty one from cv=,
                // switches to the ASCII unit, record and group separators 0x1F, 0x1E and 0x1D.
                if (clientVersion != null) {
                    // use new delimiter scheme
                    fldDelim = "\u001f";
                    recDelim = "\u001e";
                    grpDelim = "\u001d";
                }

                // read the raw header list

                hdrLst = in.readUTF();
            }
            // Stored per thread so the builder and parser helpers further down use the delimiters
            // chosen for this request. It is overwritten at the start of every request, so a
            // reused container thread does not pass a previous request's set to those helpers.
            delims.set(new String[] {fldDelim, recDelim, grpDelim});


            Log.debug(getClass(), "Request Received: " + hdrLst);
            Log.debug(getClass(), "Using Delimiters: " + fldDelim + " " + recDelim + " " + grpDelim);


            // Dispatch order matters: proxy executors first, then the proxy-mode refusal, then the
            // init-registered executors, then the literal codes below. In proxy mode, therefore,
            // the commandMap codes are refused as well.
            if (bgProxyReqMap.containsKey(hdrLst)) {
                GUICommandExecutor executor = bgProxyReqMap.get(hdrLst);

                // User name, password and version may all be null when the request had no
                // AUTH_DATA header.
                ClientAuthentication auth = new ClientAuthentication(clientUsername, clientPassword, clientVersion);

                executor.execute(auth, in, out);
            } else if (BridgeGateController.getInstance().isBGProxy && !bgProxyAllowed.contains(hdrLst)) {
                //client is trying to open a resource not available in proxy mode
                out.writeUTF("_XX");
                // Refusal in proxy mode: _XX twice, then a localized warning text with the
                // configured server URL filled into its placeholder.
                out.writeUTF("_XX");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_RESOURCE_NOT_AVAILABLE_USE_"));
                dt.setNextPlaceHolder(BridgeGateController.getInstance().serverUrl);


                out.writeUTF(dt.getText());
            } else if (commandMap.containsKey(hdrLst)) {
                GUICommandExecutor executor = commandMap.get(hdrLst);

                ClientAuthentication auth = new ClientAuthentication(clientUsername, clientPassword, clientVersion);

                executor.execute(auth, in, out);
            } else if (hdrLst.equals("_K")) {
                // _K reads nothing and always answers with the two strings _X4, _X4.
                out.writeUTF("_X4");
                out.writeUTF("_X4");
            } else if (hdrLst.equals("_X30")) {

                try {
                    // _X30 takes a user name without a password, and the second string is read
                    // only to consume it. The reply is the accounts string and _X1 for an active
                    // user, or _X0 twice otherwise, and the controller's client string follows in
                    // every case.
                    String key = in.readUTF();
                    in.readUTF();
                    // Returns null instead of throwing when the lookup fails, so lookup errors
                    // also land in the else branch.
                    User user = getUserWithoutPassword(key);

                    if (user != null && user.isActive()) {
                        String msg = createAccountsString(user);
                        out.writeUTF(msg);
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                        out.writeUTF("_X0");

                    }
                    out.writeUTF(BridgeGateController.client);

                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");


                    out.writeUTF(BridgeGateController.client);
                }

            } else if (hdrLst.equals("_K30")) {
                try {
                    // _K30 reads name, password and a third string it discards, and checks the
                    // password through login. On success the reply is the accounts string, _X1 and
                    // the client string, followed by one permission string.
                    String name = in.readUTF();
                    String pwd = in.readUTF();
                    in.readUTF();
                    User user = login(name, pwd, out);

                    if (user != null && user.isActive()) {
                        String msg = createAccountsString(user);
                        out.writeUTF(msg);
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                        out.writeUTF("_X0");
                        out.writeUTF("_X0");
                    }
                    out.writeUTF(BridgeGateController.client);


                    ArrayList perms = user.getPermissionIds();
                    boolean hasTradingPartnerRights = false;
                    boolean hasTradingPartnerViewRights = false;
                    boolean hasTradingPartnerModifyValueRights = false;
                    boolean hasManageWorkflowRights = false;
                    boolean hasManageWorkflowViewRights = false;
                    boolean hasAccountDataRights = false;
                    boolean hasDataConnectionRights = false;
                    boolean hasTemplateTransferRights = false;

                    // Each id is compared with literal strings equal to the rights constants
                    // declared above: 14 and 22 are TRADING_PARTNER_RIGHTS and its view-only form,
                    // 25 modify-value-only, 23 and 24 the manage-workflow pair, 15 account data,
                    // 16 data connections and 21 template transfer. A repeated id just sets the
                    // same flag again.
                    if (perms != null) {
                        for (Object perm : perms) {
                            if ("14".equals(perm)) {
                                hasTradingPartnerRights = true;
                            }
                            if ("22".equals(perm)) {
                                hasTradingPartnerViewRights = true;
                            }
                            if ("25".equals(perm)) {
                                hasTradingPartnerModifyValueRights = true;
                            }
                            if ("23".equals(perm)) {
                                hasManageWorkflowRights = true;
                            }
                            if ("24".equals(perm)) {
                                hasManageWorkflowViewRights = true;
                            }
                            if ("15".equals(perm)) {
                                hasAccountDataRights = true;
                            }
                            if ("16".equals(perm)) {
                                hasDataConnectionRights = true;
                            }

                            if ("21".equals(perm)) {
                                hasTemplateTransferRights = true;
                            }
                        }
                    }
                    // This permission string always uses 0x1F, whatever delimiters the client
                    // asked for. It holds eight TRUE/FALSE flags in a fixed order: trading
                    // partner, trading partner view, manage workflow, manage workflow view,
                    // account data, data connections, template transfer, trading partner
                    // modify-value. authorizeUser uses a different order, so each command's reply
                    // must be read by its own positions.
                    String fieldDelim = "\u001f";
                    out.writeUTF((hasTradingPartnerRights ? "TRUE" : "FALSE")
                            + fieldDelim
                            + (hasTradingPartnerViewRights ? "TRUE" : "FALSE")
                            + fieldDelim
                            + (hasManageWorkflowRights ? "TRUE" : "FALSE")
                            + fieldDelim
                            + (hasManageWorkflowViewRights ? "TRUE" : "FALSE")
                            + fieldDelim
                            + (hasAccountDataRights ? "TRUE" : "FALSE")
                            + fieldDelim
                            + (hasDataConnectionRights ? "TRUE" : "FALSE")
                            + fieldDelim
                            + (hasTemplateTransferRights ? "TRUE" : "FALSE")
                            + fieldDelim
                            + (hasTradingPartnerModifyValueRights ? "TRUE" : "FALSE"));
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                    out.writeUTF(BridgeGateController.client);
                }
                // returns the trading partners that are available to a user
            } else if (hdrLst.equals("_GET_TP_FOR_FTP")) {
                try {
                    // _GET_TP_FOR_FTP looks the user up by name alone. It replies with the
                    // trading-partner string from createTradingPartnersString and _X1, or with _X0
                    // twice for a missing or inactive user; no client string follows here.
                    String key = in.readUTF();
                    User user = getUserWithoutPassword(key);

                    if (user != null && user.isActive()) {
                        String msg = createTradingPartnersString(user);
                        out.writeUTF(msg);
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                        out.writeUTF("_X0");
                    }

                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");

                }
                // returns the server's bridgegate.xml
            } else if (hdrLst.equals("_BGXML")) {
                try {
                    // _BGXML sends the server's XML file under conf as one string. Lines are
                    // joined with a single space, so line breaks do not survive, and the text is
                    // not chunked.
                    String bgxmlFile = bc.getBridgeGateRootDir()
                            + File.separator + "conf" + File.separator
                            + "bridgegate.xml";
                    StringBuilder buf = new StringBuilder();
                    String str = "";
                    BufferedReader bufferedReader = new BufferedReader(new FileReader(bgxmlFile));
                    while ((str = bufferedReader.readLine()) != null) {

                        buf.append(str).append(" ");
                    }
                    bufferedReader.close();
                    out.writeUTF(buf.toString());
                    out.writeUTF("_X1");

                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");


                }
            } else if (hdrLst.equals("_X35")) {

                try {
                    // _X35 takes a user name and a client build and passes version 3.5 to
                    // authorizeUser. That method then treats the client as below 4.0: the
                    // permission string omits the data-depot flag, and no version or user name is
                    // appended.
                    String key = in.readUTF();
                    String myBuild = in.readUTF();
                    User user = getUserWithoutPassword(key);

                    authorizeUser(user, myBuild, out, "3.5");

                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    // A login database connection failure is recognised only by the
                    // EXCEPTION_LOGIN_DB_CONN text inside the message and is answered with _X5
                    // twice. Every other failure gives _X0 twice, and the client string follows
                    // either way.
                    if (e.getMessage().indexOf("EXCEPTION_LOGIN_DB_CONN") != -1) {
                        out.writeUTF("_X5");
                        out.writeUTF("_X5");
                    } else {

                        out.writeUTF("_X0");
                        out.writeUTF("_X0");
                    }
                    out.writeUTF(BridgeGateController.client);
                }


            } else if (hdrLst.equals("_K35")) {


                try {
                    // _K35 checks the password through login. When login returns null it has
                    // already written the four-string failure reply, so this branch adds nothing
                    // more.
                    String userId = in.readUTF();
                    String pwd = in.readUTF();
                    String myBuild = in.readUTF();
                    User user = login(userId, pwd, out);

                    if (user != null) {
                        authorizeUser(user, myBuild, out, "3.5");
                    }

                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    if (e.getMessage().indexOf("EXCEPTION_LOGIN_DB_CONN") != -1) {
                        out.writeUTF("_X5");
                        out.writeUTF("_X5");
                    } else {
                        out.writeUTF("_X0");
                        out.writeUTF("_X0");
                    }
                    out.writeUTF(BridgeGateController.client);
                }
            } else if (hdrLst.equals("_X40")
                    || hdrLst.equals("_X41")) {

                try {
                    // _X40 and _X41 look the user up by name and authorize with the server's own
                    // version. _X41 then appends the FTP settings as name=value strings: the start
                    // directory, the user type (only when the user is added to the start
                    // directory), FULL or RESTRICTED folder rights, and the FTP subdirectories.
                    String key = in.readUTF();
                    String myBuild = in.readUTF();
                    User user = getUserWithoutPassword(key);

                    authorizeUser(user, myBuild, out);
                    if (hdrLst.equals("_X41")) {
                        String ftpPath = user.getFtpStartDirectoryWithGroupSetting();
                        String type = user.isAddUserToFtpStartDir() ? user.getType() : "";
                        String userFolderPermission = (user.hasRight("FOLDER_FULL_RIGHTS"))
                                ? "FULL"
                                : "RESTRICTED";

                        out.writeUTF("ftpPath" + "=" + ftpPath);
                        out.writeUTF("type" + "=" + type);
                        out.writeUTF("fldrPerm" + "=" + userFolderPermission);
                        try {
                            StringBuilder strBldr = new StringBuilder();
                            // switch to newer delimiters
                            if (clientVersion != null) {
                                recDelim = "\u001e";
                                grpDelim = "\u001d";
                            }
                            // Each subdirectory is followed by the record delimiter, the last one
                            // included: directories a and b give ftpSubdirs=a, 0x1E, b, 0x1E.
                            for (String ftpDir : user.getFtpDirs()) {
                                strBldr.append(ftpDir);
                                strBldr.append(recDelim);
                            }
                            if (strBldr != null) {
                                out.writeUTF("ftpSubdirs" + "=" + strBldr.toString());
                            }
                        } catch (Exception e) {
                            Log.error(getClass(), e.getMessage(), e);

                        }
                    }
                } catch (Exception e) {

                    Log.error(getClass(), e.getMessage(), e);
                    if (e.getMessage().indexOf("EXCEPTION_LOGIN_DB_CONN") != -1) {
                        out.writeUTF("_X5");
                        out.writeUTF("_X5");
                    } else {
                        out.writeUTF("_X0");
                        out.writeUTF("_X0");
                    }
                    out.writeUTF(BridgeGateController.client);


                }


            } else if (hdrLst.equals("_K40")) {

                try {
                    // _K40 is the password login that goes through authorizeUser with the server
                    // version. When login returns null, its failure reply is already written, and
                    // the attempt is also recorded as a login-failure user event with the
                    // request's address.
                    String userId = in.readUTF();
                    String pwd = in.readUTF();
                    String myBuild = in.readUTF();
                    System.out.println("--->login");
                    User user = login(userId, pwd, out);
                    if (user != null) {
                        System.out.println("--->authorizeUser");
                        authorizeUser(user, myBuild, out);

                    } else {

                        // With no account and no file name, logUserEvent uses the action itself as
                        // the event type, and that type selects the failed-login text.
                        logUserEvent("LOGIN_FAILURE_HISTORY_", userId, null, null, null, req, null);

                    }

                } catch (Exception e) {
                    System.out.println("----------------");
                    System.out.println("message: " + e.getMessage());
                    System.out.println("cause message: " + e.getCause().getMessage());

                    System.out.println("----------------");


                    Log.error(getClass(), e.getMessage(), e);
                    if (e.getMessage().indexOf("EXCEPTION_LOGIN_DB_CONN") != -1) {
                        out.writeUTF("_X5");
                        out.writeUTF("_X5");
                    } else {
                        out.writeUTF("_X0");
                        out.writeUTF("_X0");
                    }
                    out.writeUTF(BridgeGateController.client);
                }
            } else if (hdrLst.equals("_SSO")) {

                try {
                    // _SSO reads the user id, discards the second string, then reads the build and
                    // a group name. The group value NONE, in any letter case, means no group.
                    String userId = in.readUTF();
                    in.readUTF();
                    String myBuild = in.readUTF();
                    String adGroup = in.readUTF();

                    System.out.println("--->login");
                    User user = null;
                    adGroup = adGroup.equalsIgnoreCase("NONE") ? null : adGroup;
                    if (null != adGroup) {
                        // With a group, the group's user record is used and renamed to the
                        // caller's id, so accounts and rights come from the group. Without a
                        // group, getUserWithoutPassword looks up the id's own record, with its
                        // group fallback.
                        user = getUserOrGroupWithoutPassword(adGroup);
                        user.setUserName(userId);
                    } else {
                        user = getUserWithoutPassword(userId);
                    }
                    if (user != null) {
                        System.out.println("--->authorizeUser");
                        authorizeUser(user, myBuild, out);

                    } else {

                        //event history logging
                        logUserEvent("LOGIN_FAILURE_HISTORY_", userId, null, null, null, req, null);

                    }

                } catch (Exception e) {
                    System.out.println("----------------");
                    System.out.println("message: " + e.getMessage());
                    System.out.println("cause message: " + e.getCause().getMessage());

                    System.out.println("----------------");


                    Log.error(getClass(), e.getMessage(), e);
                    if (e.getMessage().indexOf("EXCEPTION_LOGIN_DB_CONN") != -1) {
                        out.writeUTF("_X5");
                        out.writeUTF("_X5");
                    } else {


                        out.writeUTF("_X0");
                        out.writeUTF("_X0");
                    }
                    out.writeUTF(BridgeGateController.client);
                }
            } else if (hdrLst.equals("_SAVE_CUSTOM_CHAR_MAPPINGS")) {
                Log.debug(getClass(), " Saving custom char mappings");

                // Both strings are read outside the try, so a read failure skips the reply
                // entirely by way of the outer catch.
                String accountName = in.readUTF();
                String data = in.readUTF();

                Log.debug(getClass(), " acct: " + accountName);
                Log.debug(getClass(), " data: " + data);


                try {
                    ArrayList mappings = new ArrayList();

                    // The layout always uses the control separators. Mappings are separated by
                    // 0x1D, and records inside a mapping by 0x1E. The first record holds name,
                    // source charset and target charset split by 0x1F; each later record holds a
                    // source hex and a target hex split by 0x1F. For example, name 0x1F cs1 0x1F
                    // cs2 0x1E 41 0x1F 42 0x1D gives one mapping with a single pair, hex 41 to hex
                    // 42.
                    String[] groups = data.split("\u001d");
                    for (String group : groups) {
                        // split drops trailing empty strings, so only an empty group in the
                        // middle, from two 0x1D in a row, can reach here. Everything after that
                        // group is ignored.
                        if (group.length() == 0) {
                            // an empty group ends the data
                            break;
                        }

                        Log.debug(getClass(), " group: " + group);

                        CustomCharMapping ccm = new CustomCharMapping();

                        String[] recs = group.split("\u001e");

                        if (recs.length > 0) {
                            // parse the name and encodings
                            mappings.add(ccm);

                            String rec = recs[0];
                            String[] vals = rec.split("\u001f");

                            String name = null;
                            String srcEnc = null;
                            String destEnc = null;

                            if (vals.length > 0) {
                                name = vals[0];
                            }
                            if (vals.length > 1) {
                                srcEnc = vals[1];
                            }
                            if (vals.length > 2) {
                                destEnc = vals[2];
                            }

                            // Missing name or charset fields stay null. The mapping was already
                            // added to the list, so it is saved anyway.
                            ccm.setName(name);
                            ccm.setSrcCharset(srcEnc);
                            ccm.setDestCharset(destEnc);

                            Log.debug(getClass(), "    name: " + name);
                            Log.debug(getClass(), "    src enc: " + srcEnc);
                            Log.debug(getClass(), "    dest enc: " + destEnc);
                        }

                        if (recs.length > 1) {
                            Log.debug(getClass(), "    mappings found");

                            // add mappings
                            for (int j = 1; j < recs.length; j++) {
                                String rec = recs[j];
                                String vals[] = rec.split("\u001f");

                                byte[] srcBytes = null;
                                byte[] destBytes = null;

                                // A record with a single hex field leaves the target bytes null.
                                if (vals.length > 0) {
                                    srcBytes = GeneralUtil.getBytesFromHex(vals[0]);
                                }
                                if (vals.length > 1) {
                                    destBytes = GeneralUtil.getBytesFromHex(vals[1]);
                                }

                                ccm.addDetail(srcBytes, destBytes);
                            }
                        } else {
                            Log.debug(getClass(), "    NO mappings found");
                        }
                    }

                    // All parsed mappings for the account go to the persister in one call; _X1
                    // means that call returned.
                    CustomCharPersister db = CustomCharPersister.getInstance();
                    db.saveMappings(accountName, mappings);

                    out.writeUTF("_X1");
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);

                    out.writeUTF("_X0");

                }
            } else if (hdrLst.equals("_LOAD_CUSTOM_CHAR_MAPPINGS")) {
                String accountName = in.readUTF();

                try {
                    Log.debug(getClass(), " loading char mappings for " + accountName);

                    CustomCharPersister db = CustomCharPersister.getInstance();

                    // Writes the account's mappings in the same layout _SAVE_CUSTOM_CHAR_MAPPINGS
                    // parses, so a loaded string can be sent back unchanged. The extra trailing
                    // 0x1E after each record vanishes in the save side's split.
                    ArrayList mappings = (ArrayList) db.loadMappings(accountName, true);

                    Log.debug(getClass(), " total mappings found: " + mappings.size());

                    StringBuffer buf = new StringBuffer();

                    for (int i = 0; i < mappings.size(); i++) {
                        CustomCharMapping ccm = (CustomCharMapping) mappings.get(i);

                        String name = ccm.getName();
                        String srcEnc = ccm.getSrcCharset();
                        String destEnc = ccm.getDestCharset();

                        buf.append(name + "\u001f" + srcEnc + "\u001f" + destEnc + "\u001e");

                        MappingDetail[] details = ccm.getDetails();

                        // Null slots in the detail array are skipped, so only filled pairs are
                        // sent.
                        for (int j = 0; j < details.length; j++) {
                            if (details[j] != null) {
                                MappingDetail detail = details[j];

                                String srcBytes = GeneralUtil.getBytesInHex(detail.srcBytes);
                                String destBytes = GeneralUtil.getBytesInHex(detail.destBytes);

                                buf.append(srcBytes + "\u001f" + destBytes + "\u001e");
                            }
                        }
                        buf.append("\u001d");
                    }

                    Log.debug(getClass(), " data: " + buf.toString());

                    // The whole serialization goes out as one string, without MORE/DONE chunks.
                    out.writeUTF(buf.toString());
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);

                    out.writeUTF("_X0");

                }
            } else if (hdrLst.equals("_GET_ACCOUNT_ID")) {
                String accountName = in.readUTF();

                try {
                    // _GET_ACCOUNT_ID answers with the id string alone, or with _X0 if the lookup
                    // throws.
                    String accountId = TradingPartnerPersister.getInstance().getAccountIdForAccountName(accountName);
                    out.writeUTF(accountId);
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);

                    out.writeUTF("_X0");

                }
            } else if (hdrLst.equals("_GET_CACHE_FOR_ACCOUNT")) {
                String accountName = in.readUTF();

                try {
                    StringBuffer buffer = new StringBuffer();

                    // _GET_CACHE_FOR_ACCOUNT flattens the account cache. A Map value becomes MAP
                    // 0x1F key 0x1F, then key 0x1F value 0x1E for each of its entries and a
                    // closing 0x1D. A String value becomes STRING 0x1F key 0x1F value 0x1D. Values
                    // of any other type are left out.
                    AccountCache acctCache = BridgegatePersister.getInstance().getAccountCache(accountName);
                    HashMap cache = acctCache.getCache();
                    Log.debug(getClass(), " CACHE: " + cache);
                    Iterator iterator = cache.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();

                        Object value = cache.get(key);

                        if (value instanceof Map) {
                            buffer.append("MAP" + "\u001f" + key + "\u001f");

                            Map hm = (Map) value;
                            Iterator iterator2 = hm.keySet().iterator();
                            while (iterator2.hasNext()) {
                                // key and value are reused for the inner entries. The outer loop
                                // reads fresh ones on its next pass, so this does not disturb it.
                                key = (String) iterator2.next();

                                value = hm.get(key);

                                buffer.append(key + "\u001f" + value + "\u001e");
                            }
                            buffer.append("\u001d");
                        } else if (value instanceof String) {
                            buffer.append("STRING" + "\u001f" + key + "\u001f" + value + "\u001d");
                        }
                    }


                    //sub-divide the file into chunks of no more than 10K size
                    while (buffer.toString().length() > 10000) {
                        // The chunk rule shared by most chunked replies here: while more than
                        // 10000 characters remain, 9999 are cut off and sent followed by MORE; the
                        // rest goes out followed by DONE. For 25000 characters that is 9999 MORE,
                        // 9999 MORE, 5002 DONE. Pieces this small stay under writeUTF's 65535-byte
                        // limit even when every character needs three bytes in modified UTF-8.
                        String chunk = buffer.substring(0, 9999);
                        buffer.delete(0, 9999);
                        out.writeUTF(chunk);
                        out.writeUTF("MORE");
                    }
                    out.writeUTF(buffer.toString());
                    out.writeUTF("DONE");
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);

                    out.writeUTF("_X0");

                }
                // get trading partner infos for account using id list
            } else if (hdrLst.equals("_GET_TPI_FOR_ACCOUNT_BY_LIST")) {
                String accountId = in.readUTF();
                String str = in.readUTF();

                // _GET_TPI_FOR_ACCOUNT_BY_LIST reads an account id and a 0x1F-separated id list.
                // It sends one six-field record per trading-partner entry (field id, partner id,
                // account id, key, value, searchable), each closed by 0x1E and chunked as above.
                String idArr[] = str != null ? str.split("\u001f") : null;
                ArrayList<String> idList = idArr != null ? new ArrayList<String>(Arrays.asList(idArr))
                        : new ArrayList<String>(1);
                try {
                    StringBuffer buffer = new StringBuffer();
                    // A fresh session flagged as not a test workflow is passed to the lookup.
                    WFSession wfSession = new WFSession();
                    wfSession.setTestWorkflow(false);
                    TradingPartnerInfo tradingPartner = TradingPartnerPersister.getInstance().getTPIByIdList(accountId,
                            idList, wfSession);

                    String id = tradingPartner.getAccountFieldId();
                    String tp = tradingPartner.getTradingPartnerId();
                    String acctId = tradingPartner.getAccountId();
                    String key = tradingPartner.getFieldKey();
                    String value = tradingPartner.getFieldValue();
                    String search = tradingPartner.getSearchable();
                    ArrayList innerTPList = tradingPartner.getTradingPartnerInfoList();
                    // no inner list and no tp id: the entry belongs to the account itself
                    if (innerTPList.isEmpty() && (null == tp || tp.isEmpty())) {
                        // String concatenation turns a null field into the text null, so the
                        // client can receive that literal.
                        buffer.append(id + "\u001f" + tp + "\u001f" + acctId + "\u001f" + key + "\u001f" + value + "\u001f" + search + "\u001e");
                    }
                    for (int j = 0; j < innerTPList.size(); j++) {
                        TradingPartnerInfo innerTP = (TradingPartnerInfo) innerTPList.get(j);
                        id = innerTP.getAccountFieldId();
                        tp = innerTP.getTradingPartnerId();
                        acctId = innerTP.getAccountId();
                        key = innerTP.getFieldKey();
                        value = innerTP.getFieldValue();
                        search = innerTP.getSearchable();

                        buffer.append(id + "\u001f" + tp + "\u001f" + acctId + "\u001f" + key + "\u001f" + value + "\u001f" + search + "\u001e");
                    }

                    // sub-divide the file into chunks of no more than 10K size
                    while (buffer.toString().length() > 10000) {
                        String chunk = buffer.substring(0, 9999);
                        buffer.delete(0, 9999);
                        out.writeUTF(chunk);
                        out.writeUTF("MORE");
                    }
                    out.writeUTF(buffer.toString());
                    out.writeUTF("DONE");
                } catch (Exception e) {
                    // On failure nothing is written for this command. A message containing
                    // "trading", which the log text treats as a missing partner, is logged at info
                    // level; everything else is logged as an error.
                    if (e != null && e.getMessage().contains("trading")) {
                        Log.info(getClass(), "Exception thrown: Trading Partner not found exception " + e.getMessage());
                    } else {
                        Log.error(getClass(), e.getMessage(), e);
                    }
                }

            } else if (hdrLst.equals("_GET_TPIDS_FOR_ACCOUNT")) {
                String accountName = in.readUTF();
                String accountId = in.readUTF();
                // _GET_TPIDS_FOR_ACCOUNT builds an Account from the given name and id and passes
                // it to the persister. It then reads the Account's trading-partner entries,
                // followed by its account entries, and sends the same six-field records.
                Account account = new Account(accountName);
                account.setAccountId(accountId);

                try {
                    StringBuffer buffer = new StringBuffer();

                    TradingPartnerPersister.getInstance().getTradingPartnerInfo(account);

                    // A null partner list is replaced with a new one, so the account-level entries
                    // can still be appended.
                    ArrayList tps = account.getTradingPartnerInfoList();
                    if (tps == null) {
                        tps = new ArrayList();
                    }
                    tps.addAll(account.getAccountInfoList());


                    for (int i = 0; i < tps.size(); i++) {
                        TradingPartnerInfo tradingPartner = (TradingPartnerInfo) tps.get(i);

                        String id = tradingPartner.getAccountFieldId();
                        String tp = tradingPartner.getTradingPartnerId();
                        String acctId = tradingPartner.getAccountId();
                        String key = tradingPartner.getFieldKey();
                        String value = tradingPartner.getFieldValue();
                        String search = tradingPartner.getSearchable();
                        ArrayList innerTPList = tradingPartner.getTradingPartnerInfoList();
                        // no inner list and no tp id: the entry belongs to the account itself
                        if (innerTPList.isEmpty() && (null == tp || tp.isEmpty())) {
                            buffer.append(id + "\u001f" + tp + "\u001f" + acctId + "\u001f" + key + "\u001f" + value + "\u001f" + search + "\u001e");
                        }
                        for (int j = 0; j < innerTPList.size(); j++) {
                            TradingPartnerInfo innerTP = (TradingPartnerInfo) innerTPList.get(j);
                            id = innerTP.getAccountFieldId();
                            tp = innerTP.getTradingPartnerId();
                            acctId = innerTP.getAccountId();
                            key = innerTP.getFieldKey();
                            value = innerTP.getFieldValue();
                            search = innerTP.getSearchable();

                            buffer.append(id + "\u001f" + tp + "\u001f" + acctId + "\u001f" + key + "\u001f" + value + "\u001f" + search + "\u001e");
                        }
                    }


                    //sub-divide the file into chunks of no more than 10K size
                    while (buffer.toString().length() > 10000) {
                        String chunk = buffer.substring(0, 9999);
                        buffer.delete(0, 9999);
                        out.writeUTF(chunk);
                        out.writeUTF("MORE");
                    }
                    out.writeUTF(buffer.toString());
                    out.writeUTF("DONE");
                } catch (Exception e) {
                    // A failure here is only logged, and the client gets no strings for this
                    // command.
                    Log.error(getClass(), e.getMessage(), e);

                }
            } else if (hdrLst.equals("_DBPAR")) {
                try {
                    // _DBPAR and _ALST each send one map from the controller flattened by
                    // GeneralUtil.tokenize, or _X0 twice on failure.
                    out.writeUTF(GeneralUtil.tokenize(bc.getDBPoolAttributes()));
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_ALST")) {

                try {
                    out.writeUTF(GeneralUtil.tokenize(bc.getAdapterNameMap()));
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_FTPPAR")) {
                try {
                    // _FTPPAR sends four strings in this fixed order: proxy host, user root,
                    // server URL, proxy port.
                    out.writeUTF(bc.ftpProxyServerHostIP);
                    out.writeUTF(bc.ftpUserRoot);
                    out.writeUTF(bc.serverUrl);
                    out.writeUTF(bc.ftpProxyServerPort);
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_AS2PAR")) {
                try {
                    // _AS2PAR sends four strings in this fixed order: AS2 root, key-store path,
                    // key-store password, server URL.
                    out.writeUTF(bc.AS2Root);
                    out.writeUTF(bc.AS2PathToKeyStore);
                    out.writeUTF(bc.AS2KeyStorePass);
                    out.writeUTF(bc.serverUrl);
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_JMSPAR")) {
                try {
                    out.writeUTF(bc.JMS_URL);
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_ENCYLST")) {
                try {
                    // _ENCYLST writes one string per encryption entry: the key, the field
                    // delimiter, then its tokenized settings map. No count or end marker is
                    // written, so the list ends where the response body ends. _DBDVR and
                    // _COMPTYPES follow the same pattern for drivers and compression types.
                    itr = bc.getEncryptionMap().keySet().iterator();
                    while (itr.hasNext()) {
                        String key = ((String) itr.next());

                        HashMap mp = ((HashMap) bc.getEncryptionMap().get(key));

                        Log.debug(getClass(), " _ENCYLST=" + key + fldDelim + GeneralUtil.tokenize(mp));

                        out.writeUTF(key + fldDelim + GeneralUtil.tokenize(mp));
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("ENCODING")) {
                // no response is sent for this request
                //returns database drivers available on server
            } else if (hdrLst.equals("_DBDVR")) {
                try {
                    itr = bc.getDatabaseDrivers().keySet().iterator();
                    while (itr.hasNext()) {
                        String key = ((String) itr.next());

                        HashMap mp = ((HashMap) bc.getDatabaseDrivers().get(key));
                        out.writeUTF(key + fldDelim + GeneralUtil.tokenize(mp));
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_COMPTYPES")) {
                try {
                    itr = bc.getCompressionMap().keySet().iterator();
                    while (itr.hasNext()) {
                        String key = ((String) itr.next());

                        HashMap mp = ((HashMap) bc.getCompressionMap().get(key));

                        Log.debug(getClass(), " _COMPTYPES=" + key + fldDelim + GeneralUtil.tokenize(mp));

                        out.writeUTF(key + fldDelim + GeneralUtil.tokenize(mp));
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_80Update")) {
                Log.debug(getClass(), " Client updater request: process service pack update");
                // _80Update answers with one path:sha string per file under the update root, with
                // paths relative to that root and written with forward slashes, then _X1.
                File servicePackHome = new File(bc.getServerRootDir(), "webapps/update/update_root");
                try {
                    List<String> shas = getRecursiveSHA(servicePackHome).collect(Collectors.toList());
                    for (String sha : shas) {
                        Log.debug(getClass(), () -> "Sending sha information " + sha);
                        out.writeUTF(sha);
                    }
                    out.writeUTF("_X1");
                } catch (IOException e) {

                    // Only IOException is handled here, giving the client _X0 twice. Any other
                    // exception ends the request through the outer catch with no reply.
                    Log.warn(getClass(), "Could not send service pack information: :" + e.getMessage());
                    Log.debug(getClass(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }

            } else if (hdrLst.equals("_30Update")) {
                Log.debug(getClass(), " Client Updater Request was made");

                try {
                    // _30Update lists update files by modification day. A file is included when
                    // its yyMMdd value, read as an integer, is at least the client build. A build
                    // that does not parse becomes 1, and then every file qualifies.
                    String clientBuildNumber = in.readUTF();
                    int clientBuildNumberAsInt = 1;

                    // insure that the client build number is an integer
                    try {
                        clientBuildNumberAsInt = Integer.parseInt(clientBuildNumber);
                        Log.debug(getClass(), " Client Build Number was valid");
                    } catch (Exception ne) {
                        Log.info(getClass(), " Client Build Number was bad, resetting...");
                        clientBuildNumberAsInt = 1;
                    }

                    ArrayList updates = new ArrayList();
                    String serverRoot = bc.getServerRootDir();
                    String updateRootDir = serverRoot + "/webapps/update/update_root";

                    recurseUpdateDirectory(updateRootDir, updates, clientBuildNumberAsInt);

                    String retVal = "";

                    for (int i = 0; i < updates.size(); i++) {
                        String fileName = (String) updates.get(i);
                        // Each path is followed by an asterisk, so two files a and b give a*b*; no
                        // files gives an empty string.
                        retVal += fileName + "*";
                    }
                    out.writeUTF(retVal);
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                }
            } else if (hdrLst.equals("_C")) {//Returns values from autoupdate.html

                BufferedReader autoUpdateReader = null;
                try {
                    // _C reads the first two lines of the update page served by this same host.
                    // The request URI is cut from the request URL, leaving scheme, host and port,
                    // and the page path is appended.
                    String requestURI = req.getRequestURI();
                    String requestURL = req.getRequestURL().toString();

                    requestURL = requestURL.substring(0, requestURL.indexOf(requestURI));

                    URL url = new URL(requestURL + "/update/autoupdate.html");

                    Log.debug(getClass(), " Looking for autoupdate.html file here: " + url);

                    try {
                        autoUpdateReader = new BufferedReader(new InputStreamReader(url.openStream()));
                    } catch (ConnectException ce) {
                        // The last colon must lie past index 8, beyond the scheme's own colon even
                        // for https. For a base ending in host:8080, the :8080 is dropped. When
                        // the only colon is the scheme's, no retry is made, the reader stays null,
                        // the readLine below throws, and the catch sends the defaults.
                        if (requestURL.lastIndexOf(":") > 8) {
                            requestURL = requestURL.substring(0, requestURL.lastIndexOf(":"));


                            Log.debug(getClass(), " Second Attempt: Looking for autoupdate.html file here: " + requestURL + "/update/autoupdate.html");

                            url = new URL(requestURL + "/update/autoupdate.html");

                            autoUpdateReader = new BufferedReader(new InputStreamReader(url.openStream()));
                        }
                    }

                    // A missing first line gives build 1, and a missing second line gives 12. The
                    // catch sends the same two defaults when anything fails, so the client gets
                    // two strings either way.
                    String buildNumber = autoUpdateReader.readLine();
                    if (buildNumber != null) {
                        out.writeUTF(buildNumber);
                    } else {
                        out.writeUTF("1");
                    }

                    String permissions = autoUpdateReader.readLine();
                    if (permissions != null) {
                        out.writeUTF(permissions);
                    } else {
                        out.writeUTF("12");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("1");
                    out.writeUTF("12");
                } finally {
                    try {
                        // autoUpdateReader can still be null here; the exception that causes is
                        // ignored along with all other close failures.
                        autoUpdateReader.close();
                    } catch (Exception ignore) {
                    }
                }
            } else if (hdrLst.equals("_PU1")) {
                try {
                    // _PU1 sends the client string, then one query string describing this server.
                    // Client name, host name, MAC address, host address and language are
                    // URL-encoded; template count, workflow count and server version are appended
                    // as they are.
                    out.writeUTF(BridgeGateController.client);

                    String hostName = SystemManager.getLocalServer().getHostName();
                    String hostAddress = SystemManager.getLocalServer().getHostAddress();

                    String urlStr = ("client_name" + "=" +
                            URLEncoder.encode(BridgeGateController.client, "UTF-8"));

                    urlStr += ("&" + "host_name" + "=" + URLEncoder.encode(hostName, "UTF-8"));

                    urlStr += ("&" + "mac_address" + "=" + URLEncoder.encode(NetworkInfo.getMacAddress(), "UTF-8"));

                    urlStr += ("&" + "host_address" + "=" + URLEncoder.encode(hostAddress, "UTF-8"));

                    urlStr += ("&" + "language" + "=" + URLEncoder.encode(LocalizedText.getLanguageString(), "UTF-8"));

                    urlStr += ("&" + "templatecount" + "=" + BridgeGateController.getTemplatewCount());

                    urlStr += ("&" + "workflowcount" + "=" + BridgeGateController.getWorkflowCount());

                    urlStr += ("&" + "server_version" + "=" + Version.getVersionBuild());

                    out.writeUTF(urlStr);

                } catch (Exception e) {
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                    out.writeUTF(BridgeGateController.client);
                }
            } else if (hdrLst.equals("_PU2")) {
                try {
                    // _PU2 hands the received string to Ldtr.checkerrorlog and answers _X1 if that
                    // returns, _X0 if it throws.
                    String serverStr = in.readUTF();
                    Ldtr.checkerrorlog(serverStr);

                    out.writeUTF("_X1");
                } catch (Exception e) {
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_L")) {//return true or false if unsecured is check, return true or false if ssl is checked
                try {

                    // _L checks name and password and replies with six strings: a status; three
                    // TRUE/FALSE flags for the permission ids 8, 9 and 12, the values of
                    // UNSECURED_PERM_ID, SSL_PERM_ID and SSH_PERM_ID; the FTP start directory; and
                    // the user type or an empty string.
                    String name = in.readUTF();


                    String pwd = in.readUTF();
                    User user = login(name, pwd, out);

                    boolean hasUnsecured = false;
                    boolean hasSSL = false;
                    boolean hasSSH = false;

                    if (user != null) {
                        ArrayList perms = user.getPermissionIds();
                        if (perms != null) {
                            for (int i = 0; i < perms.size(); i++) {
                                String perm = (String) perms.get(i);
                                Log.debug(getClass(), " PERM:111 - " + perm);

                                if ("8".equals(perm)) {
                                    Log.debug(getClass(), " Assigning Unsecured rights");

                                    hasUnsecured = true;
                                }
                                if ("9".equals(perm)) {
                                    Log.debug(getClass(), " Assigning SSL rights");

                                    hasSSL = true;
                                }
                                if ("12".equals(perm)) {
                                    Log.debug(getClass(), " Assigning SSH rights");

                                    hasSSH = true;
                                }
                            }
                        }
                        out.writeUTF("_X1");
                        out.writeUTF(hasUnsecured ? "TRUE" : "FALSE");
                        out.writeUTF(hasSSL ? "TRUE" : "FALSE");
                        out.writeUTF(hasSSH ? "TRUE" : "FALSE");
                        out.writeUTF(user.getFtpStartDirectoryWithGroupSetting());
                        out.writeUTF(user.isAddUserToFtpStartDir() ? user.getType() : "");
                    } else {
                        out.writeUTF("_X0");
                        out.writeUTF("FALSE");
                        out.writeUTF("FALSE");
                        out.writeUTF("FALSE");
                        out.writeUTF("");
                        out.writeUTF("");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("FALSE");
                    out.writeUTF("FALSE");
                    out.writeUTF("FALSE");
                    out.writeUTF("");
                    out.writeUTF("");
                }
            } else if (hdrLst.equals("_MT")) {
                try {
                    // _MT records a lock: the lowercased file path becomes a key in the shared
                    // locks preference node, with the user name as its value. Nothing is written
                    // back, so the reply body is empty.
                    Preferences prefs = getUserPreference("/bridgegate/client/transfer/locks");

                    String fileToMark = in.readUTF();
                    String userName = in.readUTF();

                    Log.debug(getClass(), " Marking " + fileToMark.toLowerCase() + " as " + userName);

                    prefs.put(fileToMark.toLowerCase(), userName);
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                }
            } else if (hdrLst.equals("_UT")) {
                try {
                    Preferences prefs = getUserPreference("/bridgegate/client/transfer/locks");

                    String fileToMark = in.readUTF();
                    in.readUTF();

                    Log.debug(getClass(), " Unmarking " + fileToMark.toLowerCase() + " as null");

                    // _UT stores the text null instead of removing the key. Readers also use null
                    // as their default, so to them an unlocked file and a never-locked one look
                    // the same.
                    prefs.put(fileToMark.toLowerCase(), "null");
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                }
            } else if (hdrLst.equals("_Q0")) {
                try {
                    Preferences prefs = getUserPreference("/bridgegate/client/transfer/locks");

                    String subDirectory = in.readUTF();
                    String extension = in.readUTF();

                    // _Q0 lists one level of a subdirectory filtered by extension. With extension
                    // DIRECTORY only the names are sent, and the locks string stays empty.
                    // Otherwise every name ending with the extension, in any letter case, is
                    // paired with its lock owner, read under subdirectory/name in lower case. Both
                    // strings end with a record delimiter.
                    String[] files = FileUtil.getDirectoryListing(subDirectory, 1, extension);

                    String retVal = "";
                    String locks = "";

                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            String file = files[i];

                            if (extension != null && extension.equals("DIRECTORY")) {
                                retVal += file + recDelim;
                            } else if (file.toLowerCase().endsWith(extension.toLowerCase())) {
                                String name = file.substring(0, file.length());
                                retVal += name + recDelim;

                                String locker = prefs.get(subDirectory.toLowerCase() + "/" + name.toLowerCase(), "null");
                                locks += locker + recDelim;
                            }
                        }
                    }

                    out.writeUTF(retVal);
                    out.writeUTF(locks);
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                }
            } else if (hdrLst.equals("_Q1")) {
                try {
                    Preferences prefs = getUserPreference("/bridgegate/client/transfer/locks");

                    String accountName = in.readUTF();

                    String retVal = "";
                    String locks = "";

                    // _Q1 lists an account's subdirectories with their lock owners, looked up
                    // under account/dir.xml in lower case. With no listing, each string is a lone
                    // record delimiter. On error a fixed tilde-terminated message goes out as a
                    // single string.
                    String comGroups[] = FileUtil.getDirectoryListing(accountName, 1, "DIRECTORY");

                    if (comGroups != null) {
                        for (int i = 0; i < comGroups.length; i++) {
                            String file = comGroups[i];

                            retVal += file + recDelim;

                            String locker = prefs.get(accountName.toLowerCase() + "/" + file.toLowerCase() + ".xml", "null");
                            locks += locker + recDelim;
                        }
                    } else {
                        retVal = recDelim;
                        locks = recDelim;
                    }

                    out.writeUTF(retVal);
                    out.writeUTF(locks);
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);

                    out.writeUTF("User not authorized~~");
                }
            } else if (hdrLst.equals("_RSR")) {

                try {
                    String fileName = in.readUTF();
                    String revId = in.readUTF();

                    // _RSR and _RRH send an archived revision or a file's revision history through
                    // writeLargeText. On failure nothing is sent.
                    String fileData = templateArchiveManager.retrieveFileByRevisionId(fileName, revId);

                    Log.debug(getClass(), " _RSR FOUND: " + fileData);

                    writeLargeText(fileData, out);
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                }
            } else if (hdrLst.equals("_RRH")) {
                try {
                    String fileName = in.readUTF();

                    String fileData = templateArchiveManager.getRevisionHistoryForFile(fileName);

                    writeLargeText(fileData, out);
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                }
            } else if (hdrLst.equals("_W")) {
                // refuse to send files to old clients, client will get error from client command
                if (clientVersion == null) {
                    // Clients that sent no cv get _X0 and an encoded error key instead of the
                    // file.
                    out.writeUTF("_X0");
                    out.writeUTF(LocalizedText.encodeKey("ERR_OLD_CLIENT_TRANSFER"));
                } else {
                    try {
                        String fileData;
                        String fileName;
                        String userName = null;
                        String date = null;
                        String groupName = "NA";
                        boolean isAuth = false;
                        // Where the group name arrives depends on the client: a cv starting with
                        // 9.0.8 sends it before the file name, other clients send it after the
                        // reason. Every field after the file name is optional, and a failed read
                        // just leaves that field at its default.
                        if (clientVersion != null && clientVersion.startsWith("9.0.8")) {
                            groupName = in.readUTF();
                        }
                        fileName = in.readUTF();

                        String reason = null;
                        try {
                            userName = in.readUTF();
                        } catch (Exception ignore) {

                        }
                        try {
                            date = in.readUTF();
                        } catch (Exception ignore) {

                        }
                        try {
                            reason = in.readUTF();
                        } catch (Exception ignore) {


                        }
                        try {
                            if (!clientVersion.startsWith("9.0.8")) {
                                groupName = in.readUTF();
                            }
                        } catch (Exception ignore) {

                        }

                        //fix swapped strings here
                        try {
                            // When date holds UNKNOWN or IMPORTFORDIFF, the fields arrived one
                            // slot off and are rotated. A non-9.0.8 client makes five reads A, B,
                            // C, D, E into fileName, userName, date, reason, groupName. With C as
                            // the marker, the result is fileName E, userName A, date B, reason C,
                            // so the marker ends up in reason.
                            if ("UNKNOWN".equalsIgnoreCase(date)
                                    || "IMPORTFORDIFF".equalsIgnoreCase(date)) {
                                String correctFilename = groupName;
                                String correctUserName = fileName;
                                String correctDate = userName;
                                String correctReason = date;
                                fileName = correctFilename;
                                userName = correctUserName;
                                date = correctDate;
                                reason = correctReason;
                            }

                        } catch (Exception ignore) {


                        }


                        // The file is read through the file bean with 1 as second argument. A null
                        // result gives an empty string, DONE and no event. Otherwise the text is
                        // sent whole or chunked as in the other replies, and only then is isAuth
                        // set.
                        fileData = SystemManager.getFileEJB().getFile(fileName, 1);

                        if (fileData == null) {
                            out.writeUTF("");
                            out.writeUTF("DONE");
                        } else if (fileData.length() <= 10000) {
                            out.writeUTF(fileData);
                            out.writeUTF("DONE");
                            isAuth = true;
                        } else {
                            if (fileData != null) {
                                StringBuffer buffer = new StringBuffer(fileData);

                                //sub-divide the file into chunks of no more than 9999 size
                                while (buffer.toString().length() > 10000) {
                                    String chunk = buffer.substring(0, 9999);
                                    buffer.delete(0, 9999);
                                    out.writeUTF(chunk);
                                    out.writeUTF("MORE");
                                }

                                out.writeUTF(buffer.toString());
                                out.writeUTF("DONE");
                                isAuth = true;
                            }
                        }
                        if (isAuth) {
                            // account name from the template path
                            String acctName = null;
                            try {
                                // The account name comes from the path. Backslashes become
                                // slashes, .xml paths are lowercased, a leading slash is removed,
                                // and the rest is split on runs of slashes. With more than two
                                // parts, the first is the account, so \Acct\Grp\wf.xml yields
                                // acct.
                                String stdFileName = fileName.replace('\\', '/');
                                if (stdFileName.endsWith(".xml")) {
                                    stdFileName = stdFileName.toLowerCase();
                                    if (stdFileName.startsWith("/")) {
                                        stdFileName = stdFileName.substring(1);
                                    }

                                    String[] pathComps = stdFileName.split("\\/+");

                                    if (pathComps.length > 2) {

                                        acctName = pathComps[0];

                                    }
                                }
                            } catch (Exception ignore) {
                            }
                            // Downloads flagged IMPORTFORDIFF, which the rotation above places in
                            // reason, and downloads with no reason are not recorded as import
                            // events.
                            if (reason != null && !reason.equals("IMPORTFORDIFF")) {
                                try {
                                    // Preference node for the template: backslashes become
                                    // slashes, the fixed root node is prefixed, double slashes are
                                    // collapsed and the path is lowercased. acct\grp\wf.xml
                                    // therefore maps to the same node the upload branch _A
                                    // updates.
                                    String node = fileName;
                                    node = node.replace('\\', '/');
                                    if (node.startsWith("/")) {
                                        node = "/bridgegate" + node;
                                    } else {
                                        node = "/bridgegate/" + node;
                                    }

                                    node = replace(node, "//", "/");
                                    Preferences prefs = getUserPreference(node.toLowerCase());
                                    //event history logging
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    // group name of the entity the event refers to
                                    params.put("groupName", groupName);

                                    // Any failure while logging is ignored, so it cannot change
                                    // the reply already written.
                                    logUserEvent("USEREVENT_ACTION_IMPORT", userName, acctName, fileName, prefs, req, params);
                                } catch (Throwable ignoreTheThrowables) {
                                }
                            }
                        }
                    } catch (NullPointerException npe) {

                    } catch (Exception e) {
                        Log.error(getClass(), e.getMessage(), e);
                    }
                }
            } else if (hdrLst.equals("_Wbin")) {
                // refuse to send files to old clients, client will get error from client command
                if (clientVersion == null) {
                    out.writeUTF("_X0");
                    out.writeUTF(LocalizedText.encodeKey("ERR_OLD_CLIENT_TRANSFER"));
                } else {
                    try {

                        // _Wbin sends the file as raw bytes: its length as a long, the bytes, then
                        // the file name echoed back.
                        String fileName = in.readUTF();
                        byte[] fileData = SystemManager.getFileEJB().getFileAsBinary(fileName, 1);

                        out.writeLong(fileData.length);
                        out.write(fileData);
                        out.writeUTF(fileName);
                    } catch (Exception e) {
                        Log.error(getClass(), e.getMessage(), e);
                    }
                }
            } else if (hdrLst.equals("_A")) {
                // refuse to receive files from old clients, client will get error from client command
                if (clientVersion == null) {
                    out.writeUTF("_X0");
                    out.writeUTF(LocalizedText.encodeKey("ERR_OLD_CLIENT_TRANSFER"));
                } else {
                    // _A receives an uploaded template: data first, then the name. Longer data
                    // arrive as data, MORE, chunk, MORE, chunk, and so on, then the name. The
                    // reads part1, MORE, part2, wf.xml therefore give the data part1part2 and the
                    // name wf.xml.
                    String fileData = in.readUTF();
                    String fileName = in.readUTF();
                    String serverHasReturnedWarning = null;
                    String userName = null;
                    String date = null;
                    String exportAction = null;

                    // large exports arrive in chunks
                    if (fileName.equals("MORE")) {
                        while (fileName.equals("MORE")) {
                            String nextChunk = in.readUTF();
                            fileData += nextChunk;
                            fileName = in.readUTF();
                        }
                    }
                    try {
                        // The four trailing fields are optional. A read failure anywhere resets
                        // only the warning flag to null; fields read before the failure keep their
                        // values.
                        serverHasReturnedWarning = in.readUTF();
                        userName = in.readUTF();
                        date = in.readUTF();
                        exportAction = in.readUTF();

                    } catch (Exception e) {
                        serverHasReturnedWarning = null;
                    }

                    String serverRevisionId = "[not retrieved]";
                    String clientRevisionId = "[unknown]";
                    String node = "[not known]";
                    boolean receiveFile = true;


                    // Revision check: the client's revision is the first quoted value after the
                    // first REVISION_ID in the file text, so REVISION_ID="7" gives 7. The server's
                    // value comes from the template's preference node, with default 0.
                    if (fileData.indexOf("REVISION_ID") != -1) {
                        try {
                            String str = fileData
                                    .substring(fileData.indexOf("REVISION_ID")
                                            + "REVISION_ID".length());
                            str = str.substring(str.indexOf("\"") + 1);
                            clientRevisionId = str.substring(0, str
                                    .indexOf("\""));

                            node = fileName;

                            node = node.replace('\\', '/');
                            if (node.startsWith("/")) {
                                node = "/bridgegate" + node;
                            } else {
                                node = "/bridgegate/" + node;
                            }

                            node = replace(node, "//", "/");

                            Preferences prefs = getUserPreference(node
                                    .toLowerCase());
                            serverRevisionId = prefs.get("REVISION_ID", "0");

                            int srvId = Integer.parseInt(serverRevisionId);
                            int clntId = Integer.parseInt(clientRevisionId);

                            Log.debug(getClass(), " Checking revisionid srvId: "
                                    + srvId + " clntId : " + clntId
                                    + " for node: " + node);

                            // A client revision that is not above the server's is refused with _X2
                            // and the server revision, unless the client sends TRUE as the warning
                            // flag. Client 3 against server 5 first gets _X2 and 5, and the resend
                            // with TRUE is accepted. If either number fails to parse, the stack
                            // trace is printed and the file is accepted.
                            if (clntId <= srvId) {
                                if ("TRUE".equals(serverHasReturnedWarning)) {
                                    Log
                                            .debug(getClass(),
                                                    " Server has already warned user, overwriting now: "
                                                            + fileName);
                                } else {
                                    Log
                                            .debug(
                                                    getClass(),
                                                    " NOT accepting file, prompt user the overwrite: "
                                                            + fileName);

                                    out.writeUTF("_X2");
                                    out.writeUTF(serverRevisionId);
                                    receiveFile = false;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (receiveFile) {
                        Log.debug(getClass(), " Accepting file: " + fileName);

                        try {
                            String msg = BridgeGateController
                                    .getLicenseViolationMessage();

                            // A non-empty license-violation message blocks the save and is
                            // returned after _X0.
                            if (msg != null && msg.length() > 0) {
                                out.writeUTF("_X0");
                                out.writeUTF(msg);
                            } else {
                                String acctName = null;
                                String stdFileName = fileName.replace('\\', '/');
                                if (stdFileName.endsWith(".xml")) {
                                    stdFileName = stdFileName.toLowerCase();
                                    if (stdFileName.startsWith("/")) {
                                        stdFileName = stdFileName.substring(1);
                                    }
                                    String[] pathComps = stdFileName.split("\\/+");
                                    // The legacy-schedule test runs only for paths of exactly
                                    // three parts, account/group/file.xml. It parses the data into
                                    // a throwaway workflow group. A hit throws, and the catch
                                    // below sends _X0 and the encoded message.
                                    if (pathComps.length == 3) {
                                        acctName = pathComps[0];
                                        String wfGroup = pathComps[1];

                                        // test import to check for legacy schedules
                                        WorkflowGroup dummyWFGroup = new WorkflowGroup();
                                        dummyWFGroup.setAccountName(acctName);
                                        dummyWFGroup.setName(wfGroup);
                                        WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
                                        Workflow tempWF = wftm.readTemplate(fileData, dummyWFGroup);
                                        if (tempWF.hasLegacySchedules()) {
                                            EncodeableMessage encMsg = new EncodeableMessage("ERR_WF_CONTAINS_LEGACY_SCHEDS_SEND");
                                            encMsg.addArgument(fileName);
                                            throw new BridgeGateException(LocalizedText.encodeMessage(encMsg));
                                        }
                                    }
                                }
                                Log.debug(getClass(), "ArchiveTemplate: " + fileName + " : " + userName + " : " + clientRevisionId);
                                // Archive first, then write to every server, then _X1. The
                                // preference updates after this run once the reply is written, so
                                // a failure there does not change the reply.
                                templateArchiveManager.archiveTemplate(fileName, fileData, userName, clientRevisionId);
                                SystemManager.getFileEJB().writeFileToAllServers(fileData, fileName, 1);
                                out.writeUTF("_X1");

                                //revision id updates from server to client and logging
                                try {

                                    Preferences prefs = getUserPreference(node.toLowerCase());

                                    serverRevisionId = prefs.get("REVISION_ID", "?");

                                    // Concatenation with an empty string stores a null user name
                                    // or date as the text null.
                                    prefs.put("REVISION_ID", "" + clientRevisionId);
                                    prefs.put("USERNAME", "" + userName);
                                    prefs.put("DATE", "" + date);

                                    Log.debug(getClass(), " Updating revision id from: "
                                            + serverRevisionId + " to : "
                                            + clientRevisionId + " for node: "
                                            + node);

                                    //event history logging
                                    try {
                                        String action = "USEREVENT_ACTION_MODIFY";


                                        // Any export action other than USEREVENT_ACTION_MODIFY
                                        // marks the event as a new export.
                                        if (exportAction != null && !(action.equals(exportAction))) {
                                            action = "USEREVENT_ACTION_EXPORTNEW";
                                        }

                                        logUserEvent(action, userName, acctName, fileName, prefs, req, null);
                                    } catch (Throwable ignoreTheThrowables) {

                                    }
                                } catch (Exception e) {

                                    Log.info(getClass(), " Exception Updating revision id from: "
                                            + serverRevisionId + " to : "
                                            + clientRevisionId + " for node: "
                                            + node);
                                    e.printStackTrace();
                                    // When the preference update fails, the system administrator
                                    // gets an email. Its text says the preferences will be updated
                                    // at the next server restart.
                                    BridgeGateController.sendSysAdminErrorEmail("Error updating Java Registry on server for export file",
                                            "Hello,\r\n\r\nI attempted to update the Java Registry from " + serverRevisionId + " to : " + clientRevisionId + " for node: " + node + "\r\n\r\n" +
                                                    "I was unable to because of an exception.  This means that a file was exported to the server from a client, but the server was unable to update the Java Registry.  " +
                                                    "The Java Registry will be updated when the server is restarted.");

                                }
                            }
                        } catch (Exception e) {

                            // Reached on license, legacy-schedule, archive or write failures. The
                            // message string is sent only when the exception has one, so the
                            // client may get _X0 alone.
                            out.writeUTF("_X0");
                            if (e.getMessage() != null) {
                                out.writeUTF(e.getMessage());
                            }
                        }

                    }
                }
            } else if (hdrLst.equals("_Fbin")) {
                // _Fbin writes the rest of the request body to the path FileUtil.prefixFile
                // derives from the name, after checkDirectoryPath on it. It sends no reply and is
                // one of the codes served in proxy mode.
                String fileName = in.readUTF();

                String fullPath = FileUtil.prefixFile(fileName, 4);

                FileUtil.checkDirectoryPath(fullPath);

                FileUtil.writeToFile(in, fullPath);
            } else if (hdrLst.equals("_Abin")) {
                // refuse to receive files from old clients, client will get error from client command
                if (clientVersion == null) {
                    out.writeUTF("_X0");
                    out.writeUTF(LocalizedText.encodeKey("ERR_OLD_CLIENT_TRANSFER"));
                } else {
                    // _Abin expects a long length, exactly that many bytes, then the name. The
                    // length is cast to int, and readFully blocks until all the bytes arrive.
                    long fileLength = in.readLong();

                    byte[] data = new byte[(int) fileLength];
                    in.readFully(data);

                    String fileName = in.readUTF();

                    Log.debug(getClass(), " !!!!!!!!!!!!!Incoming fileName: " + fileName);

                    try {
                        // Binary uploads skip the revision check and archiving that _A performs
                        // and go straight to every server.
                        SystemManager.getFileEJB().writeFileToAllServers(data, fileName, 1);
                        out.writeUTF("_X1");
                    } catch (Exception e) {
                        out.writeUTF("_X0");
                    }
                }
            } else if (hdrLst.equals("_RE_WFS")) {
                try {
                    // _RE_WFS refreshes workflows on the system bean, then rebuilds the
                    // controller's group map; the local bc is the same singleton as the field.
                    // Failure sends _XO with the letter O, the value of RESP_FAILURE.
                    SystemManager.getSystem().refreshWorkflows();
                    BridgeGateController bc = BridgeGateController.getInstance();
                    bc.refreshWfGroupMap();
                    bc.loadWfGroupMap();
                    out.writeUTF("_X1");

                } catch (Exception e) {
                    out.writeUTF("_XO");
                }
            } else if (hdrLst.equals("_CHK_DISABLED_SVCS")) {
                try {
                    Log.debug(getClass(), "_CHK_DISABLED_SVCS:");
                    SystemManager.getSystem().checkDisabledServices();
                    out.writeUTF("_X1");

                } catch (Exception e) {
                    out.writeUTF("_XO");
                }
            } else if (hdrLst.equals("_CHK_DISABLED_SCHEDS")) {
                try {
                    Log.debug(getClass(), "_CHK_DISABLED_SCHEDS:");
                    SystemManager.getSystem().checkDisabledSchedules();
                    out.writeUTF("_X1");

                } catch (Exception e) {
                    out.writeUTF("_XO");
                }
            } else if (hdrLst.equals("_RE_SCHEDS")) {
                // _RE_SCHEDS attempts both refreshes even if the first fails. It answers _X1 only
                // when both returned, and _XO with the letter O otherwise.
                boolean success = true;
                try {
                    Log.debug(getClass(), "_RE_SCHEDS:");
                    try {
                        SystemManager.getSystem().refreshScheduler();
                    } catch (Exception ex) {
                        Log.error(getClass(), "_RE_SCHEDS SystemManager error: ", ex);
                        success = false;
                    }
                    try {
                        SystemManager.getSchedulerEJB().refreshSchedules();
                    } catch (Exception ex) {
                        Log.error(getClass(), "_RE_SCHEDS Scheduler error: ", ex);
                        success = false;
                    }
                } catch (Exception e) {
                    success = false;
                }
                if (success) {
                    out.writeUTF("_X1");
                } else {
                    out.writeUTF("_XO");
                }
            } else if (hdrLst.equals("_D")) {
                try {
                    // _D deletes the file on all servers, then derives the account name and
                    // preference node as _W does and records a delete event. The optional user and
                    // date reads may fail silently.
                    String fileName = in.readUTF();
                    String userName = null;
                    String date = null;
                    try {
                        userName = in.readUTF();
                        date = in.readUTF();
                    } catch (Exception ignore) {
                    }

                    SystemManager.getFileEJB().deleteFileFromAllServers(fileName, 1);

                    String acctName = null;
                    String stdFileName = fileName.replace('\\', '/');
                    if (stdFileName.endsWith(".xml")) {
                        stdFileName = stdFileName.toLowerCase();
                        if (stdFileName.startsWith("/")) {
                            stdFileName = stdFileName.substring(1);
                        }

                        String[] pathComps = stdFileName.split("\\/+");

                        if (pathComps.length > 2) {

                            acctName = pathComps[0];

                        }
                    }

                    try {
                        String node = fileName;

                        node = node.replace('\\', '/');
                        if (node.startsWith("/")) {
                            node = "/bridgegate" + node;
                        } else {
                            node = "/bridgegate/" + node;
                        }

                        node = replace(node, "//", "/");
                        Preferences prefs = getUserPreference(node.toLowerCase());
                        //event history logging
                        logUserEvent("USEREVENT_ACTION_DELETE", userName, acctName, fileName, prefs, req, null);
                    } catch (Throwable ignoreTheThrowables) {
                    }

                    out.writeUTF("_X1");
                } catch (Exception e) {
                    out.writeUTF("_X0");

                    Log.error(getClass(), e.getMessage(), e);
                }
            } else if (hdrLst.equals("_DUPE_BGSCKT")) {
                // _DUPE_BGSCKT and _DUPE_BGWEB report other workflows that already use the same
                // socket settings or web service; the details are in the helpers below.
                doCheckForDupeBGSocket(in, out, "");
            } else if (hdrLst.equals("_DUPE_BGWEB")) {
                doCheckForDupeBGWeb(in, out, "");
            } else if (hdrLst.equals("_ACC")) {
                try {
                    // _ACC writes an id and then a name for each account, with no count or
                    // terminator.
                    String ftpUserRoot = bc.ftpUserRoot;
                    AdminPersister db = AdminPersister.getInstance();
                    HashMap<String, String> accts = db.getAllAccounts();
                    Iterator it = accts.keySet().iterator();

                    while (it.hasNext()) {
                        String acctId = (String) it.next();
                        String acctName = accts.get(acctId);
                        System.out.println(" AccountId " + acctId + " Name="
                                + acctName);

                        out.writeUTF(acctId);
                        out.writeUTF(acctName);
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                }
            } else if (hdrLst.equals("_M")) {
                try {
                    String ftpUserRoot = bc.ftpUserRoot;
                    AdminPersister db = AdminPersister.getInstance();
                    HashMap accts = db.getAllActiveAccounts();
                    // _M starts with the fixed line '/ /tmp *', then sends two strings per active
                    // account: a group line and a directory line. For account A with users u1 and
                    // u2 and FTP root /ftp these are 'group AGroup admin u1 u2' and '/A /ftp/A
                    // +AGroup'.
                    out.writeUTF("/ /tmp *");

                    Iterator it = accts.keySet().iterator();
                    while (it.hasNext()) {
                        String acctName = (String) it.next();

                        ArrayList users = (ArrayList) accts.get(acctName);
                        String directories = "/" + acctName + " " + ftpUserRoot
                                + "/" + acctName + " +" + acctName + "Group";
                        String groupRights = "group " + acctName + "Group admin";

                        for (int i = 0; i < users.size(); i++) {
                            groupRights += (" " + users.get(i));
                        }


                        out.writeUTF(groupRights);
                        out.writeUTF(directories);
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                }
            } else if (hdrLst.equals("_U1")) {
                try {
                    // _U1 (trading-partner keys) and _U2 (account keys) send each key preceded by
                    // the field delimiter, so keys k1 and k2 with tilde delimiters give ~k1~k2.
                    // Strings over 10000 characters are chunked by the rule above.
                    String accountName = in.readUTF();
                    TradingPartnerPersister db = TradingPartnerPersister
                            .getInstance();
                    ArrayList keys = db
                            .getDistinctTradingPartnerKeysForAccountName(accountName);
                    String tradingKeys = "";

                    for (int i = 0; i < keys.size(); i++) {
                        tradingKeys += (fldDelim + keys.get(i));
                    }
                    if (tradingKeys.length() <= 10000) {
                        out.writeUTF(tradingKeys);
                        out.writeUTF("DONE");
                    } else {
                        StringBuffer buffer = new StringBuffer(tradingKeys);

                        //sub-divide the file into chunks of no more than 10K size
                        while (buffer.toString().length() > 10000) {
                            String chunk = buffer.substring(0,
                                    9999);
                            buffer.delete(0, 9999);
                            out.writeUTF(chunk);
                            out.writeUTF("MORE");
                        }

                        out.writeUTF(buffer.toString());
                        out.writeUTF("DONE");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");

                }
            } else if (hdrLst.equals("_U2")) {
                try {
                    String accountName = in.readUTF();
                    TradingPartnerPersister db = TradingPartnerPersister
                            .getInstance();
                    ArrayList keys = db
                            .getDistinctAccountKeysForAccountName(accountName);
                    String tradingKeys = "";

                    for (int i = 0; i < keys.size(); i++) {
                        tradingKeys += (fldDelim + keys.get(i));
                    }
                    if (tradingKeys.length() <= 10000) {
                        out.writeUTF(tradingKeys);
                        out.writeUTF("DONE");
                    } else {
                        StringBuffer buffer = new StringBuffer(tradingKeys);

                        //sub-divide the file into chunks of no more than 10K size
                        while (buffer.toString().length() > 10000) {
                            String chunk = buffer.substring(0,
                                    9999);
                            buffer.delete(0, 9999);
                            out.writeUTF(chunk);
                            out.writeUTF("MORE");
                        }

                        out.writeUTF(buffer.toString());
                        out.writeUTF("DONE");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_WFG_LIST")) {
                doWfGroupList(in, out, "");
            } else if (hdrLst.equals("_WFG_LIST_ALL")) {
                doWfGroupList(in, out, "ALL");
            } else if (hdrLst
                    .equals("_E")) {
                try {
                    // _E sends the account's trading-partner names in the same leading-delimiter
                    // form, chunked the same way.
                    String accountName = in.readUTF();

                    String tradingKeys = getTradingPartnerNamesForAccountName(accountName);

                    if (tradingKeys.length() <= 10000) {
                        out.writeUTF(tradingKeys);
                        out.writeUTF("DONE");
                    } else {
                        StringBuffer buffer = new StringBuffer(tradingKeys);

                        // sub-divide the file into chunks of no more than 10K
                        // size
                        while (buffer.toString().length() > 10000) {
                            String chunk = buffer.substring(0,
                                    9999);
                            buffer.delete(0, 9999);
                            out.writeUTF(chunk);
                            out.writeUTF("MORE");
                        }

                        out.writeUTF(buffer.toString());
                        out.writeUTF("DONE");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_J")) {

                try {
                    // _J and _J2 take a keys string, possibly split into MORE chunks ahead of the
                    // account name as in _A. They parse it into a map from partner to key/value
                    // list, then replace either the trading-partner keys (_J) or the account keys
                    // (_J2).
                    String accountKeys = in.readUTF();
                    String accountName = in.readUTF();

                    // the keys arrive in chunks until the account name follows
                    if (accountName.equals("MORE")) {
                        while (accountName.equals("MORE")) {
                            String chunk = in.readUTF();

                            accountKeys += chunk;

                            accountName = in.readUTF();
                        }
                    }

                    HashMap tradingPartnersForAccount = parseAccountKeys(accountKeys);

                    TradingPartnerPersister db = TradingPartnerPersister
                            .getInstance();
                    db.setTradingPartnerKeysForAccountName(
                            tradingPartnersForAccount, accountName);

                    out.writeUTF("_X1");
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");

                }
            } else if (hdrLst.equals("_J2")) {

                try {
                    String accountKeys = in.readUTF();
                    String accountName = in.readUTF();

                    // the keys arrive in chunks until the account name follows
                    if (accountName.equals("MORE")) {
                        while (accountName.equals("MORE")) {
                            String chunk = in.readUTF();

                            accountKeys += chunk;

                            accountName = in.readUTF();
                        }
                    }

                    HashMap tradingPartnersForAccount = parseAccountKeys(accountKeys);

                    TradingPartnerPersister db = TradingPartnerPersister
                            .getInstance();
                    db.setAccountKeysForAccountName(tradingPartnersForAccount, accountName);

                    out.writeUTF("_X1");
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");

                }
            } else if (hdrLst.equals("_H")) {
                try {
                    String accountName = in.readUTF();

                    // _H sends the account's data connections, in the delimiters matching the
                    // client version, split by writeChunked.
                    String dataConnections = createDataConnections(accountName, clientVersion);

                    writeChunked(out, dataConnections);
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");

                }
            } else if (hdrLst.equals("_AS2_PDC")) {
                try {
                    BridgegatePersister db = BridgegatePersister.getInstance();
                    // _AS2_PDC sends every account's AS2 data connections in whatever delimiters
                    // the persister's shared fields hold at that moment. In this class only
                    // createDataConnections sets those fields.
                    String dataConnections = db.getDataConnectionsForAllAccounts("AS2");

                    writeChunked(out, dataConnections);
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_H3")) {
                try {
                    // _H3 adds data connections. It reads with the chunk protocol of _A, then
                    // optional group and user names, which getUser turns into the User handed to
                    // the persister.
                    String dataConnectors = in.readUTF();
                    String accountName = in.readUTF();

                    // the data connections arrive in chunks until the account name follows
                    if (accountName.equals("MORE")) {
                        while (accountName.equals("MORE")) {
                            String chunk = in.readUTF();

                            dataConnectors += chunk;

                            accountName = in.readUTF();
                        }
                    }
                    String groupName = null;
                    String userName = null;

                    // optional fields
                    try {
                        groupName = in.readUTF();
                        userName = in.readUTF();
                    } catch (IOException ie) {
                    }

                    // getUser returns a blank User when the names are null, so the persister
                    // receives an object in every case.
                    User user = getUser(userName, groupName);
                    HashMap dc = parseDataConnections(dataConnectors, clientVersion);

                    BridgegatePersister db = BridgegatePersister.getInstance();
                    // Only the insert result decides the reply. The two cache clears that follow
                    // are attempted separately, and their failures are only logged.
                    boolean success = db.insertDataConnections(dc, accountName, clientVersion, user);

                    // now clear cache of predefined pools
                    try {
                        ISystem sysBean = SystemManager.getSystem();

                        try {
                            sysBean.clearPredefinedPools(accountName);
                        } catch (Exception e) {
                            Log.error(getClass(), e.getMessage(), e);
                        }
                        try {
                            sysBean.clearDataConnectionCache();
                        } catch (Exception e) {
                            Log.error(getClass(), e.getMessage(), e);
                        }
                    } catch (Exception nse) {
                        Log.error(getClass(), nse.getMessage(), nse);
                    }

                    if (success) {
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_H2")) {
                try {
                    // _H2 replaces the account's data connections. It reads like _H3, plus an
                    // optional event user name that falls back to the plain user name when it
                    // cannot be read.
                    String dataConnectors = in.readUTF();
                    String accountName = in.readUTF();

                    // the data connections arrive in chunks until the account name follows
                    if (accountName.equals("MORE")) {
                        while (accountName.equals("MORE")) {
                            String chunk = in.readUTF();

                            dataConnectors += chunk;

                            accountName = in.readUTF();
                        }
                    }

                    // optional fields
                    String groupName = null;

                    try {
                        groupName = in.readUTF();
                    } catch (IOException ie) {
                    }

                    String userName = null;
                    try {
                        userName = in.readUTF();
                    } catch (IOException ie) {
                    }

                    String eventuserName = null;
                    try {
                        eventuserName = in.readUTF();
                    } catch (IOException ie) {
                        eventuserName = userName; // fall back to the user name
                    }
                    User user = getUser(eventuserName, groupName);
                    HashMap dc = parseDataConnections(dataConnectors, clientVersion);
                    BridgegatePersister db = BridgegatePersister.getInstance();
                    boolean success = db.setDataConnectionsForAccount(dc, accountName, clientVersion, user);

                    // now clear cache of predefined pools
                    try {
                        ISystem sysBean = SystemManager.getSystem();

                        try {
                            sysBean.clearPredefinedPools(accountName);
                        } catch (Exception e) {
                            Log.error(getClass(), e.getMessage(), e);
                        }
                        try {
                            sysBean.clearDataConnectionCache();
                        } catch (Exception e) {
                            Log.error(getClass(), e.getMessage(), e);
                        }
                    } catch (Exception nse) {
                        Log.error(getClass(), nse.getMessage(), nse);
                    }

                    if (success) {
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_NTP")) {
                try {
                    // _NTP creates a partner, passing the plain user name to the persister. The
                    // event is recorded under the optional event user name, which stays null when
                    // absent.
                    String newPartner = in.readUTF();
                    String accountName = in.readUTF();
                    String groupName = in.readUTF();
                    String userName = null;
                    try {
                        userName = in.readUTF();
                    } catch (IOException ie) {
                    }

                    String eventuserName = null;
                    try {
                        eventuserName = in.readUTF();
                    } catch (IOException ie) {

                    }
                    TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                    boolean success = db.createNewTradingPartner(newPartner, accountName, userName);

                    if (success) {
                        // event history logging
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("TPINFO", newPartner);
                        params.put("groupName", groupName);

                        logUserEvent("TRADING_PARTNED_ADDED_HISTORY_", eventuserName, accountName, null, null, req, params);
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_MAK")) {
                try {
                    // reads key~value, account name, overwrite flag and searchable~unique
                    String accountKeyAndValue = in.readUTF();
                    String accountName = in.readUTF();
                    // Y is passed in case need to modify the value
                    String overWrite = in.readUTF();
                    String searchbleAndUnique = in.readUTF();
                    // getting accountId
                    int accountIdByName = AdminPersister.getAccountIdByName(accountName);

                    // The account id is looked up by name and passed as a string to the persister
                    // calls below.
                    TradingPartnerPersister tpPersister = TradingPartnerPersister.getInstance();
                    // Always split on a tilde, whatever delimiters the client chose. split drops
                    // trailing empties, so K1~ gives key K1 with an empty value, and a searchable
                    // string Y alone leaves unique at N.
                    String[] keyValues = accountKeyAndValue.split("~");
                    String accountKey = keyValues[0];
                    String fieldValue = "";
                    if (keyValues.length > 1) {
                        fieldValue = StringUtils.isNotBlank(keyValues[1]) ? keyValues[1] : "";
                    }

                    String[] searchbleAndUniques = searchbleAndUnique.split("~");
                    String searchable = searchbleAndUniques[0];
                    String unique = "N";
                    if (searchbleAndUniques.length > 1) {
                        unique = StringUtils.isNotBlank(searchbleAndUniques[1]) ? searchbleAndUniques[1] : "N";
                    }
                    // checking if accountField exists for response
                    TradingPartnerInfo info = tpPersister.getAccountKeysAndFields(String.valueOf(accountIdByName),
                            accountKey);
                    // An existing field counts as success unless overwrite is Y, in which case the
                    // update's result decides. A missing field is inserted without a partner.
                    boolean success = false;
                    if (null != info) {
                        success = true;
                        // so if accountkey exists, update the value for it
                        if (overWrite.equalsIgnoreCase("Y")) {
                            success = tpPersister.updateValuesForAccountAndFieldKey(accountKey, fieldValue,
                                    unique, searchable, accountName);
                        }
                    } else {
                        success = tpPersister.insertAccountKeyAndValueWithoutTp(String.valueOf(accountIdByName), accountKey,
                                fieldValue, searchable, unique);
                    }

                    if (success) {
                        // event history logging
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("TPINFO", accountKeyAndValue);

                        logUserEvent("TRADING_PARTNED_ADDED_HISTORY_", accountKeyAndValue, accountName,
                                null, null, req, params);
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_MTP")) {
                try {
                    logger.info("Testing, inserting new Trading Partner");
                    // _MTP creates or updates a partner together with its keys. logger is the
                    // commons-logging field inherited from Spring's controller base class.
                    String newPartner = in.readUTF();
                    String accountName = in.readUTF();
                    String userName = null;
                    try {
                        userName = in.readUTF();
                    } catch (IOException ie) {
                    }
                    // Y is passed in case need to modify the value
                    String overWrite = in.readUTF();
                    String fieldKeysAndSearcbles = null;
                    try {
                        // Optional key list: entries of key~searchable~unique~value joined with |,
                        // parsed by extractKeysAndSearchbles.
                        fieldKeysAndSearcbles = in.readUTF();
                    } catch (IOException ie) {

                    }
                    // getting accountId
                    int accountIdByName = AdminPersister.getAccountIdByName(accountName);
                    AdminPersister adPersister = AdminPersister.getInstance();
                    // The user is looked up only to pick the creator name for a new partner.
                    User userObj = adPersister.getUserByUserName(userName);
                    TradingPartnerPersister tpPersister = TradingPartnerPersister.getInstance();
                    ArrayList existingtpList = tpPersister.getTradingPartnerListForAccount(String.valueOf(accountIdByName));
                    boolean success = false;
                    // An existing partner gets its keys changed only when keys were sent and
                    // overwrite is Y. A new partner is created under the looked-up user name, or
                    // admin when that user is unknown, and then receives the keys.
                    if (CollectionUtils.isNotEmpty(existingtpList) && existingtpList.contains(newPartner)) {
                        success = true;
                        logger.info("_MTP(): tp : " + newPartner + " already exists, so updating keys");
                        // modify the keys
                        /** if empty, skip adding keys */
                        if (StringUtils.isNotBlank(fieldKeysAndSearcbles)) {
                            if (overWrite.equalsIgnoreCase("Y")) {

                                success = updateKeysAndSearcblesForTp(accountName, fieldKeysAndSearcbles, tpPersister,
                                        success, accountIdByName, newPartner);
                            }
                        }
                    } else {
                        logger.info("_MTP(): tp : " + newPartner + " not exists, so creating tp and updating keys");
                        String nUserName = (null != userObj) ? userObj.getUserName() : "admin";
                        success = tpPersister.createNewTradingPartner(newPartner, accountName, nUserName);
                        if (success) {
                            /** if empty, skip adding keys */
                            if (StringUtils.isNotBlank(fieldKeysAndSearcbles)) {
                                success = updateKeysAndSearcblesForTp(accountName, fieldKeysAndSearcbles, tpPersister,
                                        success, accountIdByName, newPartner);
                            }
                        }
                    }

                    if (success) {
                        // event history logging
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("TPINFO", newPartner);

                        logUserEvent("TRADING_PARTNED_ADDED_HISTORY_", userName, accountName,
                                null, null, req, params);
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }

            } else if (hdrLst.equals("_RTP")) {
                try {
                    // _RTP renames a partner and _DTP below deletes one. Each answers _X1 or _X0
                    // and, on success, records an event carrying the partner name (the old one for
                    // a rename) and the group.
                    String newPartner = in.readUTF();
                    String oldPartner = in.readUTF();
                    String accountName = in.readUTF();
                    String groupName = in.readUTF();
                    String userName = null;
                    try {
                        userName = in.readUTF();
                    } catch (IOException ie) {
                    }

                    TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                    boolean success = db.renameTradingPartner(newPartner, oldPartner, accountName);

                    if (success) {
                        // event history logging
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("TPINFO", oldPartner);
                        params.put("groupName", groupName);

                        logUserEvent("TRADING_PARTNED_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_DTP")) {
                try {
                    String partner = in.readUTF();
                    String accountName = in.readUTF();
                    String groupName = in.readUTF();

                    String userName = null;
                    try {
                        userName = in.readUTF();
                    } catch (IOException ie) {
                    }

                    TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                    boolean success = db.deleteTradingPartner(partner, accountName);

                    if (success) {
                        // event history logging
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("TPINFO", partner);
                        params.put("groupName", groupName);

                        logUserEvent("TRADING_PARTNED_DELETED_HISTORY_", userName, accountName, null, null, req, params);
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
              } else if (hdrLst.equals("_GTPS")) {
                  try {
                      String accountName = in.readUTF();
                      TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                      // _GTPS sends key, searchable and unique for each key, each value preceded
                      // by the field delimiter. Index 0 of the attribute list is searchable and
                      // index 1 is unique. Failures send _X0 without logging.
                      ArrayList keys = db.getDistinctTradingPartnerKeysAndSeachableForAccountName(accountName);
                      String retVal = "";
                      for (int i = 0; i < keys.size(); i++) {
                          HashMap hm = (HashMap) keys.get(i);
                          Iterator it = hm.keySet().iterator();
                          while (it.hasNext()) {
                              String key = (String) it.next();
                              // 0 -> Searchable, 1 - unique
                              List<String> attributeList = (List)hm.get(key);
                              String searchable = attributeList.get(0);
                              String unique = attributeList.get(1);
                              retVal += fldDelim + key + fldDelim + searchable + fldDelim + unique;
                          }
                      }
                      out.writeUTF(retVal);

                  } catch (Exception e) {
                      out.writeUTF("_X0");
                  }

              } else if (hdrLst.equals("_GAS")) {
                try {
                    String accountName = in.readUTF();
                    TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                    // _GAS sends delimiter, key, delimiter, value for each account key.
                    ArrayList keys = db.getAccountKeysAndValuesForAccountName(accountName);
                    String retVal = "";
                    for (int i = 0; i < keys.size(); i++) {
                        HashMap hm = (HashMap) keys.get(i);
                        Iterator it = hm.keySet().iterator();
                        while (it.hasNext()) {
                            String key = (String) it.next();
                            String value = (String)hm.get(key);
                            retVal += fldDelim + key + fldDelim + value;
                        }
                    }
                    out.writeUTF(retVal);

                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
              } else if (hdrLst
                    .equals("_USFA")) {
                try {
                    String key = in.readUTF();
                    String searchable = in.readUTF();
                    String accountName = in.readUTF();
                    String groupName = in.readUTF();
                    String userName = null;
                    try {
                        userName = in.readUTF();
                    } catch (IOException ie) {
                    }

                    TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                    // _USFA sets a key's searchable flag for the account and records a
                    // key-modified event on success.
                    boolean success = db.updateSearchableFieldForAccount(key, searchable, accountName);

                    if (success) {

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("TPINFO", key);
                        params.put("groupName", groupName);

                        logUserEvent("TRADING_PARTNED_KEY_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_UUFA")) {
                try {
                    String key = in.readUTF();
                    String unique = in.readUTF();
                    String accountName = in.readUTF();

                    String userName = null;
                    try {
                        userName = in.readUTF();
                    } catch (IOException ie) {
                    }

                    TradingPartnerPersister db = TradingPartnerPersister.getInstance();

                    // _UUFA and _UVKTP ask the persister first: a null answer means the change is
                    // allowed, and any other answer is the reason for refusal, which is sent after
                    // _X0.
                    String checkResult = db.checkIfUniqueFieldForAccountAllowed(key, accountName, null, null);
                    boolean success = false;
                    if (checkResult == null) {
                        success = db.updateUniqueFieldForAccount(key, unique, accountName);
                    }

                    if (success) {

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("TPINFO", key);

                        logUserEvent("TRADING_PARTNED_KEY_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                        out.writeUTF(checkResult);
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }

            } else if (hdrLst.equals("_UVFK")) {
                try {
                    String key = in.readUTF();
                    String value = in.readUTF();
                    String accountName = in.readUTF();
                    String groupName = in.readUTF();
                    String userName = null;
                    try {
                        userName = in.readUTF();
                    } catch (IOException ie) {
                    }

                    TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                    boolean success = db.updateValueForAccountKey(key, value, accountName);

                    if (success) {
                        // event history logging
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("AKINFO", key);
                        params.put("groupName", groupName);

                        logUserEvent("ACCOUNT_KEY_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst
                    .equals("_UVKTP")) {
                try {
                    String key = in.readUTF();
                    String value = in.readUTF();
                    String tp = in.readUTF();
                    String accountName = in.readUTF();
                    String userName = null;
                    try {
                        userName = in.readUTF();
                    } catch (IOException ie) {
                    }

                    TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                    String checkResult = db.checkIfUniqueFieldForAccountAllowed(key, accountName, value, tp);

                    boolean success = false;
                    if (checkResult == null) {
                        success = db.updateValueForSpecificTradingPartnerKey(key, value, tp, accountName);
                    }

                    if (success) {
                        // event history logging
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("TPINFO", key);

                        logUserEvent("TRADING_PARTNED_KEY_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                        out.writeUTF(checkResult);
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst
                    .equals("_UMVKTP")) {
                try {

                    // _UMVKTP discards the first string, then reads the partner, the account, an
                    // optional user and a 0x1F-separated list of key, value pairs. An empty list,
                    // a blank one or _X0 means no changes.
                    in.readUTF();
                    String newTp = in.readUTF();
                    String accountName = in.readUTF();
                    String userName = null;
                    try {
                        userName = in.readUTF();
                    } catch (IOException ie) {
                    }

                    String tradingKeys = in.readUTF();

                    if (tradingKeys == null || tradingKeys.trim().length() == 0
                            || tradingKeys.equals("_X0")) {
                        // nothing to update
                    } else {
                        ArrayList keys = new ArrayList();

                        TradingPartnerPersister db = TradingPartnerPersister
                                .getInstance();

                        // key/value pairs for the trading partner
                        StringTokenizer tokenizer = new StringTokenizer(
                                tradingKeys, "\u001f");
                        // StringTokenizer skips empty tokens, so adjacent separators count as one.
                        // Each pair that passes the uniqueness check is written and logged.
                        // Refused pairs are skipped silently, and the reply is _X1 regardless.
                        while (tokenizer.hasMoreTokens()) {
                            try {
                                String key = tokenizer.nextToken();
                                String value = tokenizer.nextToken();

                                String checkResult = db
                                        .checkIfUniqueFieldForAccountAllowed(
                                                key, accountName, value, newTp);

                                if (checkResult == null) {
                                    db.updateValueForSpecificTradingPartnerKey(
                                            key, value, newTp, accountName);

                                    // event history logging
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    params.put("TPINFO", key);

                                    logUserEvent("TRADING_PARTNED_KEY_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
                                }
                            } catch (NoSuchElementException nse) {
                                // no value for this key (leave old value alone)
                            }
                        }
                    }

                    out.writeUTF("_X1");
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_NK")) {
                try {
                    // _NK adds a key for every partner of the account and _NAK adds an account
                    // key; _RK and _RAK rename them; _DK and _DAK delete them. Each answers _X1 or
                    // _X0 and records an event on success.
                    String newKey = in.readUTF();
                    String accountName = in.readUTF();
                    String userName = null;
                    try {
                        userName = in.readUTF();
                    } catch (IOException ie) {
                    }

                    TradingPartnerPersister db = TradingPartnerPersister
                            .getInstance();
                    boolean success = db
                            .createNewKeyForAllTradingPartnersInAccount(newKey,
                                    accountName);

                    if (success) {
                        // added for history log
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("TPINFO", newKey);

                        logUserEvent("TRADING_PARTNED_KEY_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_NAK")) {
                try {
                    String newKey = in.readUTF();
                    String accountName = in.readUTF();
                    String groupName = in.readUTF();
                    String userName = null;
                    try {
                        userName = in.readUTF();
                    } catch (IOException ie) {
                    }

                    TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                    boolean success = db.createNewKeyForAccount(newKey, accountName);
                    if (success) {
                        // added for history log
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("AKINFO", newKey);
                        params.put("groupName", groupName);

                        logUserEvent("ACCOUNT_KEY_ADDED_HISTORY_", userName, accountName, null, null, req, params);
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_RK")) {
                try {
                    String newKey = in.readUTF();
                    String oldKey = in.readUTF();
                    String accountName = in.readUTF();
                    String userName = null;
                    try {
                        userName = in.readUTF();
                    } catch (IOException ie) {
                    }

                    TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                    boolean success = db.renameKeyForAllTradingPartnersInAccount(newKey, oldKey, accountName);

                    if (success) {
                        // added for history log
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("TPINFO", newKey);

                        logUserEvent("TRADING_PARTNED_KEY_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_RAK")) {
                try {
                    String newKey = in.readUTF();
                    String oldKey = in.readUTF();
                    String accountName = in.readUTF();
                    String userName = null;
                    try {
                        userName = in.readUTF();
                    } catch (IOException ie) {
                    }

                    TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                    boolean success = db.renameKeyForAccount(newKey, oldKey, accountName);

                    if (success) {
                        // added for history log
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("AKINFO", oldKey + " / " + newKey);

                        logUserEvent("ACCOUNT_KEY_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);

                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_DK")) {
                try {
                    String key = in.readUTF();
                    String accountName = in.readUTF();
                    String userName = null;
                    try {
                        userName = in.readUTF();
                    } catch (IOException ie) {
                    }

                    TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                    boolean success = db.deleteKeyForAllTradingPartnersInAccount(key, accountName);
                    if (success) {
                        // added for history log
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("TPINFO", key);

                        logUserEvent("TRADING_PARTNED_KEY_MODIFIED_HISTORY_", userName, accountName, null, null, req, params);
                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_DAK")) {
                try {
                    // _DAK clears the admin persister's account cache before reading its
                    // arguments.
                    AdminPersister.getInstance().clearAccountCache();
                    String key = in.readUTF();
                    String accountName = in.readUTF();
                    String groupName = in.readUTF();
                    String userName = null;
                    try {
                        userName = in.readUTF();
                    } catch (Exception ie) {
                    }

                    TradingPartnerPersister db = TradingPartnerPersister
                            .getInstance();
                    boolean success = db.deleteKeyForAccount(key, accountName);

                    if (success) {
                        // added for history log
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("AKINFO", key);
                        params.put("groupName", groupName);

                        logUserEvent("ACCOUNT_KEY_DELETED_HISTORY_", userName, accountName, null, null, req, params);

                        out.writeUTF("_X1");
                    } else {
                        out.writeUTF("_X0");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_RMQ")) {
                try {
                    String accountName = in.readUTF();

                    // _RMQ sends each queue as name 0x1F qualifier 0x1D, then _X1. Entries whose
                    // length is not two use QUEUE as their qualifier. Only BridgeGateException is
                    // handled; other exceptions end the request with no reply.
                    ArrayList queues = AdminPersister.getInstance().getJMSMessageQueues(accountName);
                    String retVal = "";

                    // for each queue return the (name, qualifier)
                    for (int i = 0; i < queues.size(); i++) {
                        String q[] = (String[]) queues.get(i);

                        if (q.length == 2) {
                            retVal += (q[0] + "\u001f" + q[1] + "\u001d");
                        } else
                        {
                            retVal += (q[0] + "\u001f" + "QUEUE" + "\u001d");
                        }
                    }
                    out.writeUTF(retVal);
                    out.writeUTF("_X1");
                } catch (BridgeGateException e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_GTPK")) {
                try {
                    String tp = in.readUTF();
                    String accountName = in.readUTF();

                    TradingPartnerPersister db = TradingPartnerPersister
                            .getInstance();
                    // _GTPK sends delimiter, key, delimiter, value for each key of one partner.
                    ArrayList keys = db.getKeysForSpecificTradingPartner(tp,
                            accountName);
                    String retVal = "";

                    for (int i = 0; i < keys.size(); i++) {
                        HashMap hm = (HashMap) keys.get(i);
                        Iterator it = hm.keySet().iterator();
                        while (it.hasNext()) {
                            String key = (String) it.next();
                            String value = (String) hm.get(key);

                            retVal += (fldDelim + key + fldDelim + value);
                        }
                    }
                    out.writeUTF(retVal);
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_LRID")) {
                try {
                    Log.debug(getClass(), " Loading revision ids");

                    // _LRID copies stored revision ids into the preference nodes that _A, _W, _D
                    // and the workflow listings read, lowercasing each node path. _X1 is sent even
                    // when no ids were returned.
                    Map<String, String> ids = TemplateRevisionUtil.loadRevisionIds();
                    if (ids != null) {
                        Log.debug(getClass(), " Revision ids returned: " + ids.size());

                        for (Map.Entry<String, String> entry : ids.entrySet()) {
                            String node = entry.getKey();
                            String revId = entry.getValue();

                            Preferences prefs = getUserPreference(node.toLowerCase());
                            prefs.put("REVISION_ID", revId);
                        }

                        Log.debug(getClass(), " Loading of revision ids complete");
                    } else {
                        Log.debug(getClass(), " NO REVISION IDS RETURNED");
                    }

                    out.writeUTF("_X1");
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_RDD")) {
                String acctName = in.readUTF();

                Log.debug(getClass(), " Retrieving Data Depot information for account "
                        + acctName);

                // _RDD sends the depot count, then each depot's toString chunked by the
                // 10000-character rule. There is no try here, so a persister exception ends the
                // request with no reply.
                List<DataDepot> depots = DataDepotPersister.getInstance().getDataDepots(acctName);
                if (depots != null) {
                    // first count the number of depots
                    out.writeUTF(Integer.toString(depots.size()));

                    for (int i = 0; i < depots.size(); i++) {
                        DataDepot dd = depots.get(i);

                        StringBuffer buffer = new StringBuffer(dd.toString());

                        // sub-divide the file into chunks of no more than 10K size
                        while (buffer.length() > 10000) {
                            String chunk = buffer.substring(0, 9999);
                            buffer.delete(0, 9999);
                            out.writeUTF(chunk);
                            out.writeUTF("MORE");
                        }
                        out.writeUTF(buffer.toString());
                        out.writeUTF("DONE");
                    }
                } else {
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_SDD")) {
                // _SDD reads the first part, then a marker; while the marker is not DONE, the next
                // string is appended. So a, MORE, b, DONE gives ab, and any marker other than DONE
                // counts as more.
                String ddDesc = in.readUTF();

                while (!in.readUTF().equals("DONE")) {
                    ddDesc += in.readUTF();
                }

                try {
                    // A parse failure sends _X0 alone; a save failure sends _X0 and the message.
                    // Other exceptions reach the outer catch.
                    DataDepot dd = DataDepot.parse(ddDesc);

                    DataDepotPersister.getInstance().saveDataDepot(dd);

                    out.writeUTF("_X1");
                } catch (ParseException e) {
                    Log.debug(getClass(), " Could not parse data depot");
                    out.writeUTF("_X0");
                } catch (BridgeGateException e) {
                    Log.debug(getClass(), " Could not save data depot");
                    out.writeUTF("_X0");
                    out.writeUTF(e.getMessage());
                }
            } else if (hdrLst.equals("_DDD")) {
                // _DDD reads the depot description the same way and deletes the depot. Both
                // failure kinds send only _X0.
                String ddDesc = in.readUTF();

                while (!in.readUTF().equals("DONE")) {
                    ddDesc += in.readUTF();
                }

                try {
                    DataDepot dd = DataDepot.parse(ddDesc);

                    DataDepotPersister.getInstance().deleteDataDepot(dd);

                    out.writeUTF("_X1");
                } catch (ParseException e) {
                    Log.debug(getClass(), " Could not parse data depot");
                    out.writeUTF("_X0");
                } catch (BridgeGateException e) {
                    Log.debug(getClass(), " Could not save data depot");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_LIST_SCHCAL")) {
                try {
                    String accountName = in.readUTF();
                    // _LIST_SCHCAL: null means the scheduler returned no calendar list and is
                    // answered with _X0 twice. Otherwise the name/description string goes out
                    // through writeChunked.
                    String schCalStr = createScheduleCalendarsString(accountName, clientVersion);
                    if (schCalStr == null) {
                        Log.debug(getClass(), " Could not access scheduler.");
                        out.writeUTF("_X0");
                        out.writeUTF("_X0");
                    } else {
                        writeChunked(out, schCalStr);
                    }
                } catch (Exception e) {
                    Log.debug(getClass(), " Could not access scheduler.", e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }

            } else if (hdrLst.equals("_GET_EX_CAL")) {
                try {
                    String accountName = in.readUTF();
                    String calendarName = in.readUTF();
                    // _GET_EX_CAL sends the excluded days of one calendar: holiday calendars as
                    // yyyy-MM-dd, annual ones as MM-dd, and other kinds as an empty string.
                    String calStr = createExclusionCalendarString(accountName, calendarName);
                    if (calStr == null) {
                        Log.debug(getClass(), " Could not access scheduler.");
                        out.writeUTF("_X0");
                        out.writeUTF("_X0");
                    } else {
                        writeChunked(out, calStr);
                    }
                } catch (Exception e) {
                    Log.debug(getClass(), " Could not access scheduler.", e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }

            } else if (hdrLst.equals("_BG_UPDATE_ROOT")) {
                try {
                    String clientVersionBuild = in.readUTF();
                    String myBuildNumber = clientVersionBuild.contains("-")
                            ? clientVersionBuild.substring(clientVersionBuild.indexOf("-") + 1)
                            : "1";

                    // _BG_UPDATE_ROOT compares the server version with the parsed client version,
                    // which is 0 when it cannot be parsed. When the server is newer, it answers
                    // _X1 only if no update is available for build 0. Build 0 is below any
                    // positive server build, so any file in the update root makes that check true.
                    // _X1 then means the update root is empty or the server build is not a
                    // positive integer.
                    float currentVersion = Version.getVersionInfo().toFloat();
                    float theClientVersion = Version.parse(clientVersionBuild).map(VersionInfo::toFloat).orElse(0.0f);

                    if (currentVersion > theClientVersion) {
                        if (!isSWTClientUpdateAvailable("0")) {
                            out.writeUTF("_X1");
                        } else {
                            out.writeUTF("_X0");
                        }
                    } else {
                        out.writeUTF("_X0");
                    }
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_BG_REMOTE_VER")) {
                try {
                    // _BG_REMOTE_VER and _BG_REMOTE_VER_BUILD send the controller's version string
                    // and its version-with-build string.
                    out.writeUTF(bc.getVersion());
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_BG_REMOTE_VER_BUILD")) {
                try {
                    out.writeUTF(bc.getVersionBuild());
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_BG_REFRESH_RTQ")) {
                try {
                    Log.debug(getClass(), "_BG_REFRESH_RTQ:");

                    // _BG_REFRESH_RTQ starts the real-time queue refresh and answers _X1 once that
                    // call returns.
                    JMSManager.getInstance().refreshRealTimeQueuesThreaded();

                    out.writeUTF("_X1");
                } catch (Exception e) {
                    Log.warn(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if ("_DL_UPDATER".equals(hdrLst)) {
                try {
                    Log.debug(getClass(), "_DL_UPDATER");

                    // _DL_UPDATER sends the updater jar as a long length followed by the bytes. An
                    // empty or null file sends nothing, and a failure sends length -1 followed by
                    // the message.
                    String fileName = "webapps/update/update_root/lib/updater.jar";

                    byte[] fileData = SystemManager.getFileEJB().getFileAsBinary(fileName, 3);
                    if (fileData != null && fileData.length > 0) {
                        out.writeLong(fileData.length);
                        out.write(fileData);
                    }
                } catch (Exception e) {
                    Log.warn(getClass(), e.getMessage(), e);

                    out.writeLong(-1);
                    out.writeUTF(e.getMessage());
                }
            } else if (hdrLst.equals("_EH_OBT_CHECK")) {
                try {
                    // _EH_OBT_CHECK answers _X2 with the list of named files that do not exist, or
                    // _X1 when all of them exist.
                    String ehObtList = in.readUTF();
                    String warnings = checkForEhObt(ehObtList);
                    if (warnings != null && !warnings.isEmpty()) {
                        // server has returned warning
                        out.writeUTF("_X2");
                        // send the warnings
                        out.writeUTF(warnings);
                    } else {
                        out.writeUTF("_X1");
                    }
                } catch (Exception e) {
                    try {
                        out.writeUTF("_X0");
                        out.writeUTF(LocalizedText.getLocalizedString("ERROR_") + e);
                    } catch (IOException ignore) {
                    }
                    Log.error(getClass(), e.getMessage(), e);
                }
            } else if (hdrLst.equals("_OSTYPE")) {
                try {
                    // _OSTYPE sends WIN or NIX, then _X1.
                    String osType = BridgeGateController.isWindows() ? "WIN" : "NIX";

                    StringBuilder buf = new StringBuilder(osType);
                    out.writeUTF(buf.toString());
                    out.writeUTF("_X1");
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_PING")) {
                boolean rejoinCluster = false;
                ServerLoadStats origStats = null;

                try {
                    // _PING reads a task word. For PING the reply is PONG and _X1 when the
                    // load-balance policy reports itself up, else _X0 twice. Any other word gets
                    // PONG and _X1 at once. REJOIN_CLUSTER also makes this server leave the
                    // cluster when allowed and when lastPing is old enough.
                    String tasks = in.readUTF();

                    StringBuilder buf = new StringBuilder("PONG");

                    if (!"PING".equalsIgnoreCase(tasks)) {
                        out.writeUTF(buf.toString());
                        out.writeUTF("_X1");
                    }
                    // protect against multiple requests

                    if ("REJOIN_CLUSTER".equalsIgnoreCase(tasks)
                            && (lastPing.plus(120, ChronoUnit.SECONDS).isBefore(LocalDateTime.now())
                            && BridgeGateController.getInstance().isAllowForceClusterRejoin)) {
                        // The stats are saved before leaving so the finally block can restore
                        // them; leaving and restoring both happen within this one request.
                        lastPing = LocalDateTime.now();
                        rejoinCluster = true;
                        origStats = SystemManager.getLocalServerStats();
                        SystemManager.leaveCluster();

                        Log.debug(getClass(), "_PING left cluster.");
                    }

                    if ("PING".equalsIgnoreCase(tasks)) {
                        if (BridgeGateLoadBalancePolicy.isBGLoadBalanceUp()) {
                            out.writeUTF(buf.toString());
                            out.writeUTF("_X1");
                        } else {
                            out.writeUTF("_X0");
                            out.writeUTF("_X0");
                        }
                    }
                } catch (Exception | Error e) {
                    // Errors are caught too, so a failure in the cluster calls still yields _X0
                    // twice.
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");

                    Log.debug(getClass(), " _PING " + e.getMessage());
                } finally {
                    try {
                        // rejoin the cluster if it was left above
                        if (rejoinCluster) {
                            // Restoring the saved stats through the cluster object is the rejoin.
                            // Without a cluster, only a debug line is written.
                            Cluster c = SystemManager.getCluster();
                            if (c != null) {
                                c.restoreServerStats(origStats);
                                Log.debug(getClass(), "_PING rejoined cluster.");
                            } else {
                                Log.debug(getClass(), "_PING unable to get cluster.");
                            }
                        }
                    } catch (Exception e) {
                        Log.debug(getClass(), "_PING rejoining cluster error: " + e.getMessage());
                    }
                    // Reset after every _PING, successful or not, which restarts the 120-second
                    // window.
                    lastPing = LocalDateTime.now();
                }
            }

            // Everything the branch wrote is copied to the response in one write, after the exact
            // length is set.
            out.flush();

            byte[] bytes = baos.toByteArray();

            resp.setContentLength(bytes.length);

            servletOut = resp.getOutputStream();
            servletOut.write(bytes);

            servletOut.close();
        } catch (Exception e) {
            // if we got an exception in the client, don't attempt to do anything
        } finally {

            // Each stream is closed in its own try, so one failing close does not skip the others.
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception i) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception i) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception i) {
                }
            }
            if (servletOut != null) {
                try {
                    servletOut.close();
                } catch (Exception i) {
                }
            }
        }
    }
	/*
	 * This method needs to return a boolean as to whether the add/update fails.
	 */
	private boolean updateKeysAndSearcblesForTp(String accountName, String fieldKeysAndSearchbles,
			TradingPartnerPersister tpPersister, boolean success,
			int accountId, String tpName) {
	
		// Applies the parsed key list to one partner. A key already among the partner's existing
		// keys is updated; any other key is inserted for that partner. Any failed call turns the
		// result false, but later keys are still processed, and the incoming success value is
		// returned when every call succeeds.
		List<Map<String,List<String>>> keys = extractKeysAndSearchbles(fieldKeysAndSearchbles);
		List<String> allExistingKeys = tpPersister.getAllDistinctAccountKeysForAccountName(accountName,tpName);
		
		for (Map<String,List<String>> keyMap : keys) {
			// Each map holds exactly one key, so its first entry is the whole entry.
			Map.Entry<String, List<String>> fieldkeyMap = keyMap.entrySet().iterator().next();
			String fieldkey = fieldkeyMap.getKey();
			List<String> attributesList = fieldkeyMap.getValue();
			// Padded columns arrive as null and become empty strings here, so K~Y gives searchable
			// Y with an empty unique flag and an empty value.
			String searchable =  StringUtils.isNotBlank(attributesList.get(0)) ? attributesList.get(0) : "";
			String unique =  StringUtils.isNotBlank(attributesList.get(1)) ? attributesList.get(1) : "";			
			String fieldValue =  StringUtils.isNotBlank(attributesList.get(2)) ? attributesList.get(2) : "";
			Boolean updateStatus = false;
			logger.info("updateKeysAndSearcblesForTp(): tp: " + tpName + ", existing keys: " + allExistingKeys.toString());
			if (allExistingKeys.contains(fieldkey.trim())) {
				logger.info("updateKeysAndSearcblesForTp(): updating key: " + fieldkey + " for tp: " + tpName);
				updateStatus = tpPersister.updateValuesForAccountAndFieldKeyAndTp(fieldkey, fieldValue, unique, searchable, accountName, tpName);
			} else {
				logger.info("updateKeysAndSearcblesForTp(): inserting key: " + fieldkey + " for tp: " + tpName);
				updateStatus = tpPersister.insertAccountKeyAndValueForTp(String.valueOf(accountId), fieldkey, fieldValue, searchable, unique, tpName);
			}
			
			if (!updateStatus) {
				success=false;
				logger.error("_MTP(): TP Field updates failed for fieldKey : " + fieldkey +" with fieldValue: " + fieldValue + " for Account :" + accountName);
			}
			
		}		
		return success;
		
	}
	/**
	 * Splits the list on |; StringTokenizer skips empty segments, so || adds nothing.
	 */
	private List<Map<String,List<String>>> extractKeysAndSearchbles(String fieldKeysAndSearchbles) {
		List<Map<String,List<String>>> keys = new ArrayList<>(); 
		StringTokenizer colTokenizer = new StringTokenizer(fieldKeysAndSearchbles,"|");
		while (colTokenizer.hasMoreTokens()) {
			String colData = colTokenizer.nextToken();
			prepareKeyValueMapList(colData,keys);
		}
		
		return keys;
	}
	private void prepareKeyValueMapList(String colData, List<Map<String, List<String>>> keys) {
		// Splits one entry on a literal tilde and pads or truncates it to four columns: key,
		// searchable, unique, value. K~Y~N~V~X drops X, and K~Y leaves the last two columns null.
		// Each entry becomes its own single-key map, so a repeated key is applied twice, in order.
		String[] data = colData.split(Pattern.quote("~"));
		String[] cols = Arrays.copyOf(data,4);
		try {
			String key = cols[0];
			String searchable = cols[1];
			Map<String, List<String>>  hm = new HashMap<>();
			List<String> attributeList = new ArrayList<>(2);
			attributeList.add(searchable);
			String unique = cols[2];
			attributeList.add(unique);
			String fieldValue = cols[3];
			attributeList.add(fieldValue);
			hm.put(key, attributeList);
			keys.add(hm);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Sends text whole, followed by DONE, when it has at most 10000 characters; otherwise uses the
     * 9999-character chunk rule. fileData must not be null.
     */
    private void writeLargeText(String fileData, DataOutputStream out) throws IOException{
    	
    	if(fileData.length()<=10000) {
    		out.writeUTF(fileData);
            out.writeUTF("DONE");
            Log.debug(getClass()," Sending whole");
    	} else {
    		
    		StringBuffer buffer= new StringBuffer(fileData);
            while(buffer.toString().length()>10000) {
            	String chunk = buffer.substring(0, 9999);
            	Log.debug(getClass()," Sending chunk");
            	buffer.delete(0, 9999);            	
            	out.writeUTF(chunk);
            	out.writeUTF("MORE"); 
            }            
            
            Log.debug(getClass()," Sending chunk");            
        	out.writeUTF(buffer.toString());
        	out.writeUTF("DONE");            
    	}
    	
    }
    /**
     * The same listing with every path accepted.
     */
    Stream<String> getRecursiveSHA( File root ) throws IOException {
    	return getRecursiveSHA(root, t -> true);
    }
    /**
     * Maps each path/sha pair from FileUtil.getSHAsForFileTree to relativePath:sha. The filter
     * sees the relative path before separators become forward slashes, so on Windows it sees
     * backslashes. A file root/lib/a.jar yields lib/a.jar:<sha>.
     */
    Stream<String> getRecursiveSHA( File root, Predicate<String> filter ) throws IOException {
    	
    	Path rootPath = root.toPath();
    	
    	return FileUtil.getSHAsForFileTree(rootPath)
        		.flatMap(tuple -> Stream.of( tuple.getFirst() )
        			.map( rootPath::relativize )
        			.map( Path::toString )
        			.filter( filter )
        			.map( pathStr -> pathStr.replace(File.separatorChar, '/') )
        			.map( str -> String.format("%s:%s",str,tuple.getSecond()) ));       
        
    }
    /**
     * Reads the socket list and replies _X2 with the warnings when other workflows clash, _X1 when
     * none do, and _X0 with a localized error on failure.
     */
    private void doCheckForDupeBGSocket(DataInputStream in, DataOutputStream out, String value) {

			try {
				String bgSocketList = in.readUTF();			
				String warnings = checkForDupeBGSocket(bgSocketList);
				if(warnings != null && !warnings.isEmpty()) {
					out.writeUTF("_X2");
					out.writeUTF(warnings);					
				} else {
					out.writeUTF("_X1");
				}
			} catch (Exception e) {
				try {
					out.writeUTF("_X0");
					out.writeUTF(LocalizedText.getLocalizedString("ERROR_") + e);
				} catch (IOException e1) {
	
				}
	
				Log.error(getClass(), e.getMessage(), e);
			}
	
    }
    /**
     * Web-service counterpart of doCheckForDupeBGSocket, with the same three replies.
     */
    private void doCheckForDupeBGWeb(DataInputStream in, DataOutputStream out, String value) {

			try {
				String bgWebSvcList = in.readUTF();			
				String warnings = checkForDupeBGWeb(bgWebSvcList);
				if(warnings != null && !warnings.isEmpty()) {
					out.writeUTF("_X2");
					out.writeUTF(warnings);					
				} else {
					out.writeUTF("_X1");
				}
			} catch (Exception e) {
				try {
					out.writeUTF("_X0");
					out.writeUTF(LocalizedText.getLocalizedString("ERROR_") + e);
				} catch (IOException e1) {
	
				}
	
				Log.error(getClass(), e.getMessage(), e);
			}
	
    }
	private String checkForDupeBGSocket(String bgSocketStr) {
		
		// Items are separated by ~~~, and each is path~port~pdcAccount~pdc. Trailing empty fields
		// vanish in split, so the example below gives empty PDC fields. Each dependent workflow
		// file adds account~group~name~~~, so /acct/grp/wf2.xml adds acct~grp~wf2~~~.
		StringBuilder retSB = new StringBuilder();
		if(bgSocketStr != null && !bgSocketStr.isEmpty()) {
			List<String> bgSocketList = new ArrayList<>();
			String[] splits = bgSocketStr.split("~~~");
			for (String split : splits) {
				if(split != null && !split.isEmpty()) {
					bgSocketList.add(split);
				}
			}
			
			if(!bgSocketList.isEmpty()) {
				for (String bgSocketItem : bgSocketList) {
					if(bgSocketItem != null && !bgSocketItem.isEmpty()) { //ex: /test/DemoAccount/xml4/wf1.xml~12346~~
						String[] bgSocketItemSplits = bgSocketItem.split("~");
						String remotePath = bgSocketItemSplits.length > 0 ? bgSocketItemSplits[0] : "";
						String bgSocketItemPortStr = bgSocketItemSplits.length > 1 ? bgSocketItemSplits[1] : "";
						String bgSocketPDCAccntStr = bgSocketItemSplits.length > 2 ? bgSocketItemSplits[2] : "";
						String bgSocketPDCStr = bgSocketItemSplits.length > 3 ? bgSocketItemSplits[3] : "";
						
						List<String> dependentFilesList = getAllDupeBGSocketFiles(remotePath, bgSocketItemPortStr, bgSocketPDCAccntStr, bgSocketPDCStr);
						if(dependentFilesList != null && !dependentFilesList.isEmpty()) {
							for (String filePath : dependentFilesList) {
								filePath = FileUtil.makePathConsistant(filePath);
								if (filePath.startsWith("/")) {
									filePath = filePath.substring(1);
								}
								String[] filePathSplits = filePath.split("/");
								// Paths with fewer than three parts after the leading slash are
								// skipped.
								if(filePathSplits.length > 2) {
									String accountName = filePathSplits.length > 2 ? filePathSplits[0] : "";
									String wfGroupName = filePathSplits.length > 2 ? filePathSplits[1] : "";
									String wfName = filePathSplits.length > 2 ? filePathSplits[2] : "";
									if(wfName != null && wfName.contains(".xml")) {
										// The .xml suffix is cut at its last occurrence.
										wfName = wfName.substring(0, wfName.lastIndexOf(".xml"));
									}
									retSB.append(accountName).append("~").append(wfGroupName);
									retSB.append("~").append(wfName).append("~~~");
								}
							
							}
						}
					
					}
				}
			}
		
		}
		
		return retSB.toString();
	
	}
	/**
	 * Finds other GET_DATA workflows using the socket adapter named in the lookup with the same
	 * non-empty port and PDC values. The account is the segment after /accounts/ in the path, so
	 * /x/accounts/Acct/Grp/wf.xml gives Acct, with group Grp and workflow wf. Any exception ends
	 * the search and returns what was found so far.
	 */
	private List<String> getAllDupeBGSocketFiles(String remotePath, String bgSocketItemPortStr, String bgSocketPDCAccntStr, String bgSocketPDCStr) {
	
		List<String> dependentFilesList = new ArrayList<>();
		try {
			if(bgSocketItemPortStr != null) {
				remotePath = FileUtil.makePathConsistant(remotePath);
				String tmpRemotepath = remotePath;
				String accountName = tmpRemotepath.substring(tmpRemotepath.indexOf("/accounts") + "/accounts".length() + 1);
				accountName = accountName.substring(0, accountName.indexOf("/"));
	
				if(accountName != null && !accountName.isEmpty()) {
					String[] remotePathSplits = remotePath.split("/");
					String wfGroupName = (remotePathSplits.length > 2) ? remotePathSplits[remotePathSplits.length-2] : "";
					String wfName = (remotePathSplits.length > 2) ? remotePathSplits[remotePathSplits.length-1] : "";
					wfName = wfName.substring(0, wfName.lastIndexOf(".xml"));
					String remoteXmlPath = FileUtil.makePathConsistant(File.separator + accountName.toLowerCase() + File.separator + wfGroupName.toLowerCase() + File.separator + wfName.toLowerCase() + ".xml");
	
					Map<String, String> adapterParams = new HashMap<>();
					if(bgSocketItemPortStr != null && !bgSocketItemPortStr.isEmpty()) {
						adapterParams.put("PORT", bgSocketItemPortStr);
					}
					
					if(bgSocketPDCAccntStr != null && !bgSocketPDCAccntStr.isEmpty()) {
						adapterParams.put("PDC_ACCOUNT", bgSocketPDCAccntStr);
					}
					if(bgSocketPDCStr != null && !bgSocketPDCStr.isEmpty()) {
						adapterParams.put("PREDEFINED", bgSocketPDCStr);
					}
					List<Workflow> bgSocketWfs = BridgeGateController.getInstance().getWorkFlowsByAdaptrAndParams("GET_DATA", "BridgeGateSocket", adapterParams, true, remoteXmlPath);
					for (Workflow wf : bgSocketWfs) {
						String wfXmlPath = FileUtil.makePathConsistant(File.separator + wf.getWfGroup().getAccountName().toLowerCase() + File.separator + wf.getWfGroup().getName().toLowerCase() + File.separator + wf.getName().toLowerCase() + ".xml");
						// The workflow being saved is matched by its lowercased path, compared
						// without regard to case, and left out.
						if(remoteXmlPath == null || wfXmlPath == null || !remoteXmlPath.equalsIgnoreCase(wfXmlPath)) {
							dependentFilesList.add(wfXmlPath);
						}
					}
						
				}
				
			}	
		} catch (Exception e) {
			//Silent
		}
		
		return dependentFilesList;
	}
	/**
	 * Items are path~connectString separated by ~~~. Each dependent file adds group~name~~~,
	 * without the account.
	 */
	private String checkForDupeBGWeb(String bgWebSvcsStr) {
		
		StringBuilder retSB = new StringBuilder();
		if(bgWebSvcsStr != null && !bgWebSvcsStr.isEmpty()) {
			List<String> bgWebSvcList = new ArrayList<>();
			String[] splits = bgWebSvcsStr.split("~~~");
			for (String split : splits) {
				if(split != null && !split.isEmpty()) {
					bgWebSvcList.add(split);
				}
			}
			
			if(!bgWebSvcList.isEmpty()) {
				for (String bgWebSvcItem : bgWebSvcList) {
					if(bgWebSvcItem != null && !bgWebSvcItem.isEmpty()) { //ex: /test/DemoAccount/xml4/wf1.xml~http://127.0.0.1:9080/BridgeGate/services/TestService/pollfortest//2modify/1^/1^/1^HttpGet^3^/test^1^1^12345^
						String[] bgWebSvcItemSplits = bgWebSvcItem.split("~");
						String remotePath = bgWebSvcItemSplits[0];
						String bgWebSvcItemConnectStr = bgWebSvcItemSplits.length > 1 ? bgWebSvcItemSplits[1] : "";
							
						List<String> dependentFilesList = getAllDupeServiceFiles(remotePath, bgWebSvcItemConnectStr );
						if(dependentFilesList != null && !dependentFilesList.isEmpty()) {
							for (String filePath : dependentFilesList) {
								String[] filePathSplits = filePath.split("/");
								String wfGroupName = (filePathSplits.length > 2) ? filePathSplits[filePathSplits.length-2] : "";
								String wfName = (filePathSplits.length > 2) ? filePathSplits[filePathSplits.length-1] : "";
								wfName = wfName.substring(0, wfName.lastIndexOf(".xml"));
								retSB.append(wfGroupName).append("~").append(wfName).append("~~~");
							}
						}
					
					}
				}
			}
		
		}
		
		return retSB.toString();
	
	}
	/**
	 * Searches every XML file in every group directory of the account for a GET_DATA inbound
	 * connection string ending with the same service name, skipping the file being saved. The
	 * service name is the part after the last slash of the URL-decoded connection string. Names
	 * starting with %ACCOUNT_DATA, %WF_DATA, %CWF_DATA or %TODAY end the search with an empty
	 * list.
	 */
	private List<String> getAllDupeServiceFiles(String remotePath, String bgWebSvcItemConnectStr) {
	
		List<String> dependentFilesList = new ArrayList<>();
		try {
			if(bgWebSvcItemConnectStr != null) {
				remotePath = FileUtil.makePathConsistant(remotePath);
				String tmpRemotepath = remotePath;
				String accountName = tmpRemotepath.substring(tmpRemotepath.indexOf("/accounts") + "/accounts".length() + 1);
				accountName = accountName.substring(0, accountName.indexOf("/"));
	
				if(accountName != null && !accountName.isEmpty()) {
					String[] remotePathSplits = remotePath.split("/");
					String wfGroupName = (remotePathSplits.length > 2) ? remotePathSplits[remotePathSplits.length-2] : "";
					String wfName = (remotePathSplits.length > 2) ? remotePathSplits[remotePathSplits.length-1] : "";
					wfName = wfName.substring(0, wfName.lastIndexOf(".xml"));
					bgWebSvcItemConnectStr = URLDecoder.decode((bgWebSvcItemConnectStr != null) ? bgWebSvcItemConnectStr : "", "UTF-8");
					String servicename = bgWebSvcItemConnectStr.substring(bgWebSvcItemConnectStr.lastIndexOf("/")+1);
					if(servicename == null || servicename.isEmpty() || servicename.startsWith("%ACCOUNT_DATA") || servicename.startsWith("%WF_DATA") || servicename.startsWith("%CWF_DATA") || servicename.startsWith("%TODAY")) {
						return dependentFilesList;
					}
							
					String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
					File acctRootDir = new File(accountRoot + "/" + accountName);
					// Stops with an empty list unless the account directory resolves strictly
					// inside the account root, so an account name such as ../x is not scanned.
					if (!isInsideDir(new File(accountRoot), acctRootDir)) {
						return dependentFilesList;
					}
					File[] workflowGroupDirs = acctRootDir.listFiles();
					if(workflowGroupDirs != null) {
						for (int i = 0; i < workflowGroupDirs.length; i++) {
							File workflowGroupDir = workflowGroupDirs[i];
							if(workflowGroupDir.isDirectory()) {
								File[] files = workflowGroupDir.listFiles();
								if(files != null) {
									for (int j = 0; j < files.length; j++) {
										boolean hasDependency = false;
										File file = files[j];
										String filePath = FileUtil.makePathConsistant(file.getAbsolutePath());
										if (filePath.toLowerCase().endsWith(".xml")) {
											String pathXMLName = file.getName().substring(0, file.getName().lastIndexOf(".xml")).toLowerCase();
											// The file being saved is recognised by its name
											// without .xml and by its group directory name.
											if(pathXMLName != null && pathXMLName.equals(wfName) && workflowGroupDir.getName().equals(wfGroupName)) {
												//Ignore the file to be saved.
											} else {
												hasDependency = doesServiceNameExistInXmlFile(filePath, servicename);
												if(hasDependency) {
													dependentFilesList.add(filePath);
												}
											}
										}
									}
								}
								
							}
							
						}
					}
										
				}
				
			}		
		} catch (Exception e) {
			//Silent
		}
		
		return dependentFilesList;
	}
	/**
	 * True only for a strict descendant, after both paths are canonicalised so that links and ..
	 * segments are resolved first. Base /r with /r/a gives true; /r itself gives false.
	 */
	private static boolean isInsideDir(File baseDir, File dir) throws IOException {
		Path basePath = baseDir.getCanonicalFile().toPath();
		Path dirPath = dir.getCanonicalFile().toPath();
		return dirPath.startsWith(basePath) && !dirPath.equals(basePath);
	}
	/**
	 * Returns the items whose file under FileUtil.prefixFile(item, 1) does not exist, each
	 * followed by ~~~. An empty string means all of them exist.
	 */
	private String checkForEhObt(String ehObtStr) {
		
		StringBuilder retSB = new StringBuilder();
		if(ehObtStr != null && !ehObtStr.isEmpty()) {
			List<String> ehOBTList = new ArrayList<>();
			String[] splits = ehObtStr.split("~~~");
			for (String split : splits) {
				if(split != null && !split.isEmpty()) {
					ehOBTList.add(split);
				}
			}
			
			if(!ehOBTList.isEmpty()) {
				for (String ehObt : ehOBTList) {
					if(ehObt != null && !ehObt.isEmpty()) {
						File ehObtFile = new File(FileUtil.prefixFile(ehObt, 1));
						if(!ehObtFile.exists()) {
							retSB.append(ehObt).append("~~~");
						}
					}
				}
			}
		
		}
		
		return retSB.toString();
	
	}
	/**
	 * Unlike the inline loops, this one cuts exact 10000-character pieces. 25000 characters go out
	 * as 10000 MORE, 10000 MORE, 5000 DONE, and exactly 20000 as 10000 MORE, 10000 DONE.
	 */
	private void writeChunked(DataOutputStream out, String dataString) throws IOException {
		int CHUNK_SIZE = 10000;
		if (dataString.length() <= CHUNK_SIZE) {
			out.writeUTF(dataString);
			out.writeUTF("DONE");
		} else {
			int nextCharPtr = 0;
			while (dataString.length() - nextCharPtr > CHUNK_SIZE) {
				String chunk = dataString.substring(nextCharPtr, nextCharPtr + 10000);
				nextCharPtr += CHUNK_SIZE;
				out.writeUTF(chunk);
				out.writeUTF("MORE");
			}

			out.writeUTF(dataString.substring(nextCharPtr));
			out.writeUTF("DONE");
		}	
	}
	/**
	 * Builds name, record delimiter, description, group delimiter for each calendar of the
	 * account. Returns null when the scheduler gives no list.
	 */
	private String createScheduleCalendarsString(String accountName, String clientVersion) throws Exception {
		String recDelim = delims.get()[1], grpDelim = delims.get()[2];
		IScheduler schedBean = SystemManager.getSchedulerEJB();
		List<ScheduleCalendar> schedCals = schedBean.getCalendars(accountName);
		if (schedCals == null) {
			return null;
		}
		
		// Cal name, Description
		StringBuilder strBldr = new StringBuilder();
		// When a client version is sent, the delimiters become the ASCII record separator (0x1E)
		// between name and description and the group separator (0x1D) after each calendar.
		if (clientVersion != null) {
			recDelim = "\u001e";
			grpDelim = "\u001d";
		}
		
		for (ScheduleCalendar schedCal : schedCals) {
			strBldr.append(schedCal.getCalendarName());
			strBldr.append(recDelim);
			strBldr.append(schedCal.getDescription());
			strBldr.append(grpDelim);
		}
		
		return strBldr.toString();
	}
	/**
	 * Picks the format by calendar class. A null or other calendar gives an empty string, never
	 * null.
	 */
	private String createExclusionCalendarString(String accountName, String calendarName) throws Exception {
		IScheduler schedBean = SystemManager.getSchedulerEJB();
		Calendar cal = schedBean.getCalendar(accountName, calendarName);
		if (cal instanceof HolidayCalendar) {
			return createHolidayCalString((HolidayCalendar)cal);
		}
		else if (cal instanceof AnnualCalendar) {
			return createAnnualCalString((AnnualCalendar)cal);
		}
		else {
			return "";
		}
	}
    /**
     * Each excluded date is formatted yyyy-MM-dd in the calendar's own time zone, or the JVM
     * default when it has none, and followed by the record delimiter.
     */
    private String createHolidayCalString(HolidayCalendar holidayCal)
            throws Exception {
        String recDelim = delims.get()[1];
        StringBuilder strBldr = new StringBuilder();
        TimeZone tz = holidayCal.getTimeZone();
        if (tz == null) {
            tz = TimeZone.getDefault();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(tz);
        Iterator iter = holidayCal.getExcludedDates().iterator();
        while (iter.hasNext()) {
            Date exDate = (Date) iter.next();
            strBldr.append(sdf.format(exDate));
            strBldr.append(recDelim);
        }
        return strBldr.toString();
    }
    /**
     * Each excluded day is written as MM-dd followed by the record delimiter, built directly from
     * the Calendar fields.
     */
    private String createAnnualCalString(AnnualCalendar annualCal)
            throws Exception {
        String recDelim = delims.get()[1];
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
            // MONTH is zero-based, so a value of 8 becomes 9 and is written as 09 after padding.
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
    /**
     * Builds record delimiter, partner, field delimiter, account name for each distinct partner. A
     * partner listed under several accounts keeps the account seen last. Output order follows
     * HashMap iteration and is unspecified, and a partner whose account lookup fails is left out.
     */
    private String createTradingPartnersString(User user) {
        String fldDelim = delims.get()[0], recDelim = delims.get()[1];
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
                // Keyed by partner id, so a later entry with the same id overwrites the earlier
                // account id.
                removeDups.put(tp.getTradingPartnerId(), tp.getAccountId());
            }
            Iterator it = removeDups.keySet().iterator();
            while (it.hasNext()) {
                try {
                    String tp = (String) it.next();
                    String strAccId = (String) removeDups.get(tp);
                    String strAccName = db.getAccount(strAccId).getAccountName();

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
    /**
     * Starts with the default account, when one is set, then lists each other ACTIVE account
     * followed by its comGroups entries. With tilde delimiters, default A plus active B with
     * groups g1 and g2 and inactive C gives ~~A~~B~g1~g2. The default account is listed without
     * groups, whatever its status.
     */
    private String createAccountsString(User user) {
        String fldDelim = delims.get()[0], recDelim = delims.get()[1];
        String retVal = "";
        List<Account> accounts = user.getAccounts();
        if ((user.getDefaultAccount() != null) && (user.getDefaultAccount().length() > 0)) {
            retVal += recDelim + user.getDefaultAccount();
        }

        Log.debug(this.getClass(), " accounts: " + accounts);
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            if (!account.getAccountName().equals(user.getDefaultAccount())) {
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
    /**
     * The persister's delimiters are shared fields on one instance, so they are set and read under
     * its lock. This keeps another call of this method from switching them between the assignment
     * and getDataConnectionsForAccount.
     */
    private String  createDataConnections(String accountName, String clientVersion) {
        String retVal = "";
        BridgegatePersister db = BridgegatePersister.getInstance();
        // use different delimeters for older client to work.
        synchronized (db) {
        if (clientVersion == null) { // old version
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
        }
        return retVal;
    }
    /**
     * Each name is preceded by the field delimiter, so the result starts with one.
     */
    private String getTradingPartnerNamesForAccountName(String accountName) {
        String fldDelim = delims.get()[0];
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
        // Build part of the server version, compared as an integer with client builds.
        return com.norsalor.bridgegate.Version.getBuild();
    } // end of getBGUpdateVersionNumber
    /**
     * Parses the connections sent by _H2 and _H3 into a map from name to data. Each connection
     * starts with the group delimiter; name and data split at the first 0x1E for clients with cv,
     * else at 0x1D. With cv, GS DB1 RS d1 GS DB2 RS d2 (GS = 0x1D, RS = 0x1E) gives DB1 to d1 and
     * DB2 to d2. The loop takes every group that has another after it; the last one is handled
     * after the loop.
     */
    private HashMap parseDataConnections(String dataConnections, String clientVersion) {
        String grpDelim = delims.get()[2];
        // each group holds a data connection name followed by its properties
        HashMap dcs = new HashMap();
        if ((dataConnections == null) || (dataConnections.length() == 0)) {
            return dcs;
        }

        String completeDataConnection = "";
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
    /**
     * Parses partner key sets into a map from partner to a list of single-entry key/value maps.
     * Each set starts with the group delimiter, and the partner name runs to the first record
     * delimiter. With tilde delimiters, ~~~TP1~~k1~~v1~~~TP2~~k2~~v2 gives TP1 with [k1=v1] and
     * TP2 with [k2=v2].
     */
    private HashMap parseAccountKeys(String tradingKeys) {
        String recDelim = delims.get()[1], grpDelim = delims.get()[2];
        // will return: tradingPartnerId -- > List of keys
        HashMap keys = new HashMap();
        if ((tradingKeys == null) || (tradingKeys.length() == 0)) {
            return keys;
        }

        String completeTPKeyValueSet = "";
        while ((tradingKeys.substring(grpDelim.length(), tradingKeys.length()))
                .indexOf(grpDelim) != -1) {
            tradingKeys = tradingKeys.substring(grpDelim.length(), tradingKeys
                    .length());
            completeTPKeyValueSet = tradingKeys.substring(0, tradingKeys
                    .indexOf(grpDelim));
            tradingKeys = tradingKeys
                    .substring(tradingKeys.indexOf(grpDelim));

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
    /**
     * Drops the partner name, then alternates key and value between record delimiters until none
     * is left, and the rest becomes the last value. With the two-character record delimiter ~~,
     * TP1~~k1~~v1~~k2~~v2 gives [k1=v1, k2=v2].
     */
    private ArrayList getKeyListFromString(String completeTPKeyValueSet) {
        String recDelim = delims.get()[1];
        ArrayList retVal = new ArrayList();

        // remove the tp name in the front.
        completeTPKeyValueSet = completeTPKeyValueSet
                .substring(completeTPKeyValueSet.indexOf(recDelim));

        while (true) {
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
    /**
     * Spring setter for the authentication service that login and the group lookups use.
     */
    public void setAuthService(IAuthService authService) {
        this.authService = authService;
    }
    // helper method for our other authentication methods
    private User login(String userName, String password, DataOutputStream out) throws IOException {
        // Returns the authenticated user. When the service returns null or throws a login or
        // input-validation exception, it writes the four-string failure reply (_X0 three times,
        // then the client string) and returns null. Other exceptions reach the caller.
        User user = null;
        try {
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
        // Local user first. When there is none, the auth service is asked for a group user of that
        // name, and that record is renamed to the requested name. Any exception gives null.
        try { // try to get the user from our local database
            AdminPersister db = AdminPersister.getInstance();
            User user = db.getUserWithoutPassword(userName);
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
            // Asks only the auth service for the group user; any exception gives null.
            User user = authService.getGroupUserWithoutPassword(userName);

            return user;
        } catch (Exception e) {
            return null;
        }
    }
    private Account getAccountByName(String accountName) {
        // Account by name from the admin persister, or null on any exception.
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
      // Passing the server's own version makes the client count as current. The update check can
      // then give _X2, and a version of 4.0 or later adds the data-depot flag and the trailing
      // version and user name.
      authorizeUser(user, myBuild, out, Version.getVersion());
    }
    /**
     * Writes the login reply. An active user gets the accounts string and _X1, or _X2 when the
     * client version equals the server's and an update exists. A missing or inactive user gets _X0
     * three times. The client string follows, then the 0x1F-separated flags: trading partner,
     * account data, data connections, data depot (4.0 and later only), template transfer, trading
     * partner view, manage workflow, manage workflow view, trading partner modify-value.
     */
    private void authorizeUser(User user, String myBuild, DataOutputStream out, String version) throws IOException {

        float currentVersion = Version.getVersionInfo().toFloat();
        // An unparsable version counts as 0.0, which is below 4.0.
        float clientVersion = Version.parse(version).map(VersionInfo::toFloat).orElse(0.0f);

        if (user == null || !user.isActive()) {
            System.out.println("-->simple failiure in auth user....");
            out.writeUTF("_X0");
            out.writeUTF("_X0");
            out.writeUTF("_X0");
        } else {
            out.writeUTF(createAccountsString(user));
            // Versions are compared as floats for exact equality, so the update is offered only to
            // a client reporting the same version.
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
                        // The data-depot flag comes from a named right, not a permission id, and
                        // is checked on each pass of the loop.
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

        // Both numbers are parsed as integers. When both are ######, they stay 0 and no update is
        // offered; an unparsable client build counts as 0, and an unparsable server build stays 0.
        // When the server is higher, the update root is created if missing and scanned. Any file
        // whose yyMMdd modification day is at least the client build makes the answer true, and
        // errors give false.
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

            // only open up the possibility of updating the client if the server is a newer build than the
            // client build.
            // so, if the client is newer than the server, we can bypass!
            if (serverBuildNumber > clientBuildNumber) {
                ArrayList updates = new ArrayList();
                String serverRoot = bc.getServerRootDir();
                String updateRootDir = serverRoot + "/webapps/update/update_root";

                File file = new File(updateRootDir);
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

        // The same comparison as isSWTClientUpdateAvailable, without the directory scan.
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
	/**
	 * Collects update files below strDir whose modification day, read as a yyMMdd integer, is at
	 * least clientBuildNumber, skipping Thumbs.db. A missing directory adds nothing.
	 */
	private void recurseUpdateDirectory(String strDir, ArrayList updates, int clientBuildNumber) {
		File dir = new File(strDir);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					recurseUpdateDirectory(file.getAbsolutePath(), updates, clientBuildNumber);
				} else {
					long timestamp = file.lastModified();
					Date date = new Date(timestamp);
					String strTimeStamp = new SimpleDateFormat("yyMMdd").format(date);
					int intTimeStamp = Integer.parseInt(strTimeStamp);
					if (intTimeStamp >= clientBuildNumber) {
						String fileName = file.getAbsolutePath();
						// The path is cut after update_root plus one separator, 11 + 1 = 12
						// characters, so .../update_root/lib/a.jar gives lib/a.jar.
						fileName = fileName.substring(fileName.indexOf("update_root") + 12);
						if (!fileName.endsWith("Thumbs.db")) {
							Log.debug(getClass(), " ----[Adding " + fileName + "]----");
							updates.add(fileName);
						}
					}
				}
			}
		}
	}
	// Entries are separated by \u001e, workflow groups by \u001d
	private void getFilesForWFGroup(String subDirectory, String prefix, StringBuffer retVal, StringBuffer locks, StringBuffer revisionIds, StringBuffer userNames, StringBuffer dates, String extType) throws RemoteException {
		// Appends the .xml and HTML files of one subdirectory to the five parallel buffers, each
		// entry preceded by 0x1E and its name by prefix, such as IBT/. ALL widens the listing to
		// ALL_FILE_TYPES before the same filter. Lock owners come from the shared locks node;
		// revision and user come from the file's own node, with defaults 0 and unknown. XML files
		// take DATE from that node, HTML files their modification time.
		String extension = ".xml";
		if ("ALL".equalsIgnoreCase(extType))
			extension = "ALL_FILE_TYPES";
		Preferences lockPrefs = getUserPreference("/bridgegate/client/transfer/locks");
		String[] files = FileUtil.getDirectoryListing(subDirectory, 1, extension);
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i];
				if (fileName.toLowerCase().endsWith(".xml") || FileUtil.isHTML(fileName)) {
					retVal.append("\u001e" + prefix + fileName);
					String locker = lockPrefs.get(subDirectory.toLowerCase() + "/" + fileName.toLowerCase(), "null");
					locks.append("\u001e" + locker);
					Preferences revisionPref = getUserPreference("/bridgegate/" + subDirectory.toLowerCase() + "/" + fileName.toLowerCase());
					revisionIds.append("\u001e" + revisionPref.get("REVISION_ID", "0"));
					userNames.append("\u001e" + revisionPref.get("USERNAME", "unknown"));
					if (fileName.toLowerCase().endsWith(".xml"))
						dates.append("\u001e" + revisionPref.get("DATE", "unknown"));
					else {
						String fullFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + subDirectory.toLowerCase() + File.separator + fileName.toLowerCase();
						dates.append("\u001e" + getFileLastModDate(fullFileName));
					}
				}
			}
		}
	}
	/**
	 * Preferences.node creates the node, and any missing ancestors, when absent, so reads on
	 * unknown paths return the given defaults instead of failing.
	 */
	private Preferences getUserPreference(String nodeStr) {
		Preferences revisionPref = Preferences.userRoot().node(nodeStr);
		return revisionPref;
	}
	/**
	 * Builds five parallel strings (names, locks, revision ids, user names, dates), with one
	 * 0x1D-terminated section per workflow group in sorted order. Each section starts with the
	 * group's own entry, then its sorted workflows as WF/ entries, then IBT/, OBT/ and SCH/ files
	 * from getFilesForWFGroup; every entry after the first is preceded by 0x1E. Without groups,
	 * each string is a lone 0x1D. On error, a single localized error string is sent.
	 */
	private void doWfGroupList(DataInputStream in, DataOutputStream out, String extType) {
		try {
			Preferences lockPrefs = getUserPreference("/bridgegate/client/transfer/locks");
			String accountName = in.readUTF();
			StringBuffer retVal = new StringBuffer();
			StringBuffer locks = new StringBuffer();
			StringBuffer revisionIds = new StringBuffer();
			StringBuffer userNames = new StringBuffer();
			StringBuffer dates = new StringBuffer();
			List wfGroups = BridgeGateController.getInstance().getWfGroupsByAccount(accountName);

			if (wfGroups != null) {
				Collections.sort(wfGroups);
				Iterator iter = wfGroups.iterator();
				while (iter.hasNext()) {
					WorkflowGroup wfGroup = (WorkflowGroup) iter.next();
					String wfGroupName = wfGroup.getName();
					retVal.append(wfGroupName);
					String locker = lockPrefs.get(accountName.toLowerCase() + "/" + wfGroupName.toLowerCase() + ".xml", "null");
					locks.append(locker);
					Preferences revisionPref = getUserPreference("/bridgegate/" + accountName.toLowerCase() + "/" + wfGroupName.toLowerCase() + ".xml");
					// The group entry's revision defaults to ?, while the entries below default to
					// 0.
					revisionIds.append(revisionPref.get("REVISION_ID", "?"));
					userNames.append(revisionPref.get("USERNAME", "unknown"));
					dates.append(revisionPref.get("DATE", "unknown"));

					String wfGroupDir = accountName + "/" + wfGroupName;
					Map wfMap;
					// An empty extType or .xml uses the workflow map; any other value, such as
					// ALL, uses the full map.
					if (extType != null && !extType.isEmpty() && !extType.equalsIgnoreCase(".xml")) {
						wfMap = wfGroup.getFullWorkFlowMap();
					} else {
						wfMap = wfGroup.getWorkFlowMap();
					}
					if (wfMap != null) {
						List wfNames = new ArrayList(wfMap.keySet());
						Collections.sort(wfNames);
						Iterator wfNamesIter = wfNames.iterator();
						while (wfNamesIter.hasNext()) {
							String wfName = (String) wfNamesIter.next();
							if (!FileUtil.isHTML(wfName)) {
								// HTML names already carry their extension, so .xml is added only
								// to other names.
								retVal.append("\u001e" + "WF/" + wfName + ".xml");
							} else {
								retVal.append("\u001e" + "WF/" + wfName);
							}
							String wfLocker = lockPrefs.get(wfGroupDir.toLowerCase() + "/" + wfName.toLowerCase() + ".xml", "null");
							locks.append("\u001e" + wfLocker);
							revisionPref = getUserPreference("/bridgegate/" + wfGroupDir.toLowerCase() + "/" + wfName.toLowerCase() + ".xml");
							revisionIds.append("\u001e" + revisionPref.get("REVISION_ID", "0"));
							userNames.append("\u001e" + revisionPref.get("USERNAME", "unknown"));
							if (!FileUtil.isHTML(wfName)) {
								dates.append("\u001e" + revisionPref.get("DATE", "unknown"));
							} else {
								String fullFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + wfGroupDir.toLowerCase() + File.separator + wfName.toLowerCase();
								dates.append("\u001e" + getFileLastModDate(fullFileName));
							}
						}
					}
					// Inbound templates, outbound templates and schedules are listed after the
					// workflows, in this order, with their own prefixes.
					getFilesForWFGroup(wfGroupDir + "/" + "inbound_templates", "IBT/", retVal, locks, revisionIds, userNames, dates, extType);
					getFilesForWFGroup(wfGroupDir + "/" + "outbound_templates", "OBT/", retVal, locks, revisionIds, userNames, dates, extType);
					getFilesForWFGroup(wfGroupDir + "/" + "schedules", "SCH/", retVal, locks, revisionIds, userNames, dates, extType);

					// Every string gets the same terminator, so positions stay aligned across the
					// five strings.
					retVal.append("\u001d");
					locks.append("\u001d");
					revisionIds.append("\u001d");
					userNames.append("\u001d");
					dates.append("\u001d");
				}
			} else {
				retVal.append("\u001d");
				locks.append("\u001d");
				revisionIds.append("\u001d");
				userNames.append("\u001d");
				dates.append("\u001d");
			}

			out.writeUTF(retVal.toString());
			out.writeUTF(locks.toString());
			out.writeUTF(revisionIds.toString());
			out.writeUTF(userNames.toString());
			out.writeUTF(dates.toString());

		} catch (Exception e) {
			Log.debug(getClass(), " WorkflowGroupList Command Error", e);
			try {
				out.writeUTF(LocalizedText.getLocalizedString("ERROR_") + e);
			} catch (IOException e1) { /* ignore */
			}
		}
	}
	/**
	 * Single-pass replacement of non-overlapping matches: a/b//c becomes a/b/c.
	 */
	private static String replace(String sIn, String sFind, String sReplace) {
		// Set up variables
		int iFindLength = sFind.length();
		StringBuffer sbNew = new StringBuffer();
		int iStart = 0;
		int iNext = 0;

		// Loop through source String
		while ((iNext = sIn.indexOf(sFind, iStart)) != -1) {
			// Append up to this position
			sbNew.append(sIn.substring(iStart, iNext) + sReplace);

			// Set up for next loop
			iStart = iNext + iFindLength;
		}

		// Append the remaining
		sbNew.append(sIn.substring(iStart));
		return sbNew.toString();
	}
	/**
	 * Formats the file's modification time as MMM dd, yyyy hh:mma. File.lastModified returns 0 for
	 * a missing file, so that case gives the epoch time; unknown appears only if formatting
	 * throws.
	 */
	private String getFileLastModDate(String fullFileName) {
		String result = "unknown";
		try {
			File file = new File(fullFileName);
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mma");
			result = sdf.format(new Date(file.lastModified()));
		} catch (Exception e) {/* use default */}
		return result;
	}
	/**
	 * Records one user event. The event type comes from the file path, checked for
	 * inbound_templates, outbound_templates, then schedules; any other file is a workflow
	 * template, and without a file the action is the type. Types without a text, such as
	 * USEREVENT_ACTION_DELETE without a file, record nothing. Transfer events read the revision
	 * from prefs, so prefs must not be null when fileName is set. Exceptions are printed and
	 * swallowed.
	 */
	public void logUserEvent(String action, String userName, String accountName, String fileName, Preferences prefs, HttpServletRequest request, HashMap params)
			throws CommandExecutionException {
		try {
			String eventType = "";
			if (fileName != null && fileName.contains("inbound_templates"))
				eventType = "INBOUND_TEMPLATE_TRANSFER_HISTORY_";
			else if (fileName != null && fileName.contains("outbound_templates"))
				eventType = "OUTBOUND_TEMPLATE_TRANSFER_HISTORY_";
			else if (fileName != null && fileName.contains("schedules"))
				eventType = "SCHEDULE_TRANSFER_HISTORY_";
			else if (fileName != null)
				eventType = "WORKFLOW_TEMPLATE_TRANSFER_HISTORY_";
			else
				eventType = action;
			boolean isXferType = false;
			DynamicText dt = null;
			if ("INBOUND_TEMPLATE_TRANSFER_HISTORY_".equals(eventType)) {
				isXferType = true;
				dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_INBOUND_TEMPLATE_XFER_HIST"));
			} else if ("OUTBOUND_TEMPLATE_TRANSFER_HISTORY_".equals(eventType)) {
				isXferType = true;
				dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_OUTBOUND_TEMPLATE_XFER_HIST"));
			} else if ("WORKFLOW_TEMPLATE_TRANSFER_HISTORY_".equals(eventType)) {
				isXferType = true;
				dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_WORKFLOW_TEMPLATE_XFER_HIST"));
			} else if ("SCHEDULE_TRANSFER_HISTORY_".equals(eventType)) {
				isXferType = true;
				dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_SCHEDULE_XFER_HIST"));
			} else if ("TRADING_PARTNED_ADDED_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_ADDED_TRADING_PARTNER_UNDER_ACC"));
			} else if ("TRADING_PARTNED_DELETED_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_TRADING_PARTNER_UNDER_ACC"));
			} else if ("TRADING_PARTNED_MODIFIED_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_UNDER_ACC"));
			} else if ("TRADING_PARTNED_KEY_DELETED_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_TRADING_PARTNER_KEY_UNDER_ACC"));
			} else if ("TRADING_PARTNED_KEY_MODIFIED_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC"));
			} else if ("ACCOUNT_KEY_ADDED_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_ADDED_ACCOUNT_KEY_UNDER_ACC"));
			} else if ("ACCOUNT_KEY_DELETED_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_ACCOUNT_KEY_UNDER_ACC"));
			} else if ("ACCOUNT_KEY_MODIFIED_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_ACCOUNT_KEY_UNDER_ACC"));
			} else if ("LOGIN_FAILURE_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_FAILED_LOGIN_UNDER_ACC_FM_WORKBENCH"));
			}

			if (dt != null) {
				// A group name other than NA makes getUser load that group's user record instead
				// of the named user.
				String groupName = "NA";
				if(null!=params && null!=params.get("groupName") && !((String)params.get("groupName")).equalsIgnoreCase("NA")) {
					groupName = (String)params.get("groupName");
				}
				User _user = getUser(userName, groupName);
				Account _account = new Account();
				// Without an account name, the first path part of an .xml file name with more than
				// two parts is used, as in _W.
				if (accountName != null) {
					_account.setAccountName(accountName);
				} else if (fileName != null) {
					String stdFileName = fileName.replace('\\', '/');
					if (stdFileName.endsWith(".xml")) {
						stdFileName = stdFileName.toLowerCase();
						if (stdFileName.startsWith("/"))
							stdFileName = stdFileName.substring(1);
						String[] pathComps = stdFileName.split("\\/+");
						if (pathComps.length > 2) {
							accountName = pathComps[0];
							_account.setAccountName(accountName);
						}
					}
				}

				String localizedAction = action;
				if (isXferType && localizedAction != null) {
					try {
						localizedAction = LocalizedText.getLocalizedString(action);
					} catch (Exception e) {
						localizedAction = action;
					}
				}
				UserEvent userEvent = new UserEvent(null, null, null, eventType, null, null, _user, _account);
				// Placeholders are filled in order, so their sequence must match the localized
				// text: for transfers, user, IP action, localized action, file and revision.
				dt.setNextPlaceHolder(_user.getUserName());
				if (isXferType) {
					dt.setNextPlaceHolder(_user.getIpAddressAction());
					dt.setNextPlaceHolder(localizedAction);
					dt.setNextPlaceHolder(fileName);
					dt.setNextPlaceHolder(prefs.get("REVISION_ID", "0"));
				} else {
					// Other events record the remote address and host joined by a slash, or
					// UNKNOWN/UNKNOWN without a request, then TPINFO or AKINFO, then the account
					// name.
					dt.setNextPlaceHolder(request != null ? (request.getRemoteAddr() + "/" + request.getRemoteHost()) : "UNKNOWN/UNKNOWN");
					String dtField2 = "";
					if (params != null && params.get("TPINFO") != null) {
						dtField2 = (String) params.get("TPINFO");
					} else if (params != null && params.get("AKINFO") != null) {
						dtField2 = (String) params.get("AKINFO");
					}
					dt.setNextPlaceHolder(dtField2);
					dt.setNextPlaceHolder(((_account != null) && (_account.getAccountName() != null)) ? _account.getAccountName() : "");
				}
				userEvent.setDescription(dt.getText());
				UserEventPersister.getInstance().logEvent(userEvent, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds the User recorded with an event from name@suffix: u1@host1 becomes user u1, with
	 * host1 stored through setIpAddressAction. A group other than NA loads the group's user
	 * record; otherwise the named user is looked up, and a blank User with the name is used when
	 * none is found. A null name gives a blank User.
	 */
	private User getUser(String userName, String groupName) {
		User _user = new User();
		String tempUsername = userName;
		if (tempUsername != null) {
			String[] userNameComps = tempUsername.split("@");
			if (userNameComps.length > 1)
				tempUsername = userNameComps[0];
			if(null!=groupName && !groupName.equalsIgnoreCase("NA")) {
				_user = AdminPersister.getInstance().getUserOrGroupUserWithoutPassword(groupName);
			} else if (tempUsername != null) {
				_user = getUserWithoutPassword(tempUsername);
				if (_user == null) {
					_user = new User();
					_user.setUserName(tempUsername);
				}
			}
			if (_user == null) {
				_user = new User();
				_user.setUserName(tempUsername);
			}
			if (userNameComps.length > 1) {
				_user.setIpAddressAction(userNameComps[1]);
			}
		}
		return _user;
	}
	/**
	 * Returns true when the file's WORKFLOW element has a WF_ITEM with ACTION GET_DATA whose
	 * INBOUND child carries a CONNECTIONSTRING ending with serviceName. It parses with StAX and
	 * walks the tree with Axiom. A missing file gives false, and any parsing or structure error is
	 * printed and also gives false.
	 */
	public static boolean doesServiceNameExistInXmlFile(String fileName, String serviceName) throws XMLStreamException, FileNotFoundException {
		boolean foundIt = false;
		try {
			File file = new File(fileName);
			if(file.exists()) {
				XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
				// External entities are switched off, so parsing a template does not pull in
				// content from outside the file.
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(new FileInputStream(file));
				try {
					StAXOMBuilder staxOMBuilder = new StAXOMBuilder(xmlStreamReader);
					OMElement doc = staxOMBuilder.getDocumentElement();
					QName outerQName = new QName("", "WORKFLOW");
					OMElement workflowElem = doc.getFirstChildWithName(outerQName);
					QName wfItemQName = new QName("", "WF_ITEM");
					Iterator wfItemElementsIter = workflowElem.getChildrenWithName(wfItemQName);
					while (wfItemElementsIter.hasNext()) {
						OMElement wfItemElem = (OMElement) wfItemElementsIter.next();
						QName actionQName = new QName("", "ACTION");
						OMAttribute actionAttrib = wfItemElem.getAttribute(actionQName);
						if ("GET_DATA".equals(actionAttrib.getAttributeValue())) {
							QName inboundQName = new QName("", "INBOUND");
							OMElement inboundElem = wfItemElem.getFirstChildWithName(inboundQName);
							if (inboundElem != null) {
								QName connectionStringQName = new QName("", "CONNECTIONSTRING");
								OMAttribute connectionStringAttrib = inboundElem.getAttribute(connectionStringQName);
								if (connectionStringAttrib != null && serviceName != null) {
									if (connectionStringAttrib.getAttributeValue().endsWith(serviceName)) {
										foundIt = true;
										break;
									}
								}
							}
						}
					}
				} finally {
						if (xmlStreamReader != null) {
							xmlStreamReader.close();
						}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return foundIt;
	}
} // end of GUIServlet
