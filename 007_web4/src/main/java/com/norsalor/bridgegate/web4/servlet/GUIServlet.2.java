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
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.EncodeableMessage;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.bridgegate.services.jms.JMSManager;
import com.norsalor.bridgegate.util.TemplateRevisionUtil;
import com.norsalor.bridgegate.web4.servlet.gui.ClientAuthentication;
import com.norsalor.bridgegate.web4.servlet.gui.GUICommandExecutor;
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
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class GUIServlet extends MultiActionController {

    BridgeGateController bc = BridgeGateController.getInstance();

    // Delimiters to use for data sent and received by the GUI Servlet
    String fldDelim;
    String recDelim;
    String grpDelim;

    private Map<String, GUICommandExecutor> commandMap = new MapMaker().concurrencyLevel(2).makeMap();
    TemplateArchiveManager templateArchiveManager = null;
    private Map<String, GUICommandExecutor> bgProxyReqMap = new MapMaker().concurrencyLevel(2).makeMap();
    List<String> bgProxyAllowed = ImmutableList.of("_Fbin", "_Abin", "_PING");

    private static LocalDateTime lastPing = LocalDateTime.now();

    public void service(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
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
            resp.setContentType("application/octet-stream");

            baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);

            out.flush();

            String hdrLst = "";
            try {
                hdrLst = in.readUTF();
            } catch (Exception ue) {
            }

            String clientUsername = null;
            String clientPassword = null;
            String clientVersion = null;

            fldDelim = "~";
            recDelim = "~~";
            grpDelim = "~~~";

            if (hdrLst.startsWith("AUTH_DATA: ")) {
                HashMap<String, String> authEntryMap = new HashMap<String, String>();

                String headerVal = hdrLst.substring("AUTH_DATA: ".length());


                String[] authEntries = headerVal.split("\\&");

                for (String authEntry : authEntries) {
                    int eqIdx = authEntry.indexOf("=");

                    if (eqIdx > 0) {
                        String key = URLDecoder.decode(authEntry.substring(0, eqIdx), "UTF-8");
                        String val = URLDecoder.decode(authEntry.substring(eqIdx + 1), "UTF-8");

                        authEntryMap.put(key, val);
                    }
                }

                clientUsername = authEntryMap.get("un");
                clientPassword = authEntryMap.get("pwd");
                clientVersion = authEntryMap.get("cv");

                if (clientVersion != null) {
                    // use new delimiter scheme
                    fldDelim = "\u001f";
                    recDelim = "\u001e";
                    grpDelim = "\u001d";
                }

                // read the raw header list

                hdrLst = in.readUTF();
            }


            Log.debug(getClass(), "Request Received: " + hdrLst);
            Log.debug(getClass(), "Using Delimiters: " + fldDelim + " " + recDelim + " " + grpDelim);


            if (bgProxyReqMap.containsKey(hdrLst)) {
                GUICommandExecutor executor = bgProxyReqMap.get(hdrLst);

                ClientAuthentication auth = new ClientAuthentication(clientUsername, clientPassword, clientVersion);

                executor.execute(auth, in, out);
            } else if (BridgeGateController.getInstance().isBGProxy && !bgProxyAllowed.contains(hdrLst)) {
                //client is trying to open a resource not available in proxy mode
                out.writeUTF("_XX");
                out.writeUTF("_XX");
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_RESOURCE_NOT_AVAILABLE_USE_"));
                dt.setNextPlaceHolder(BridgeGateController.getInstance().serverUrl);


                out.writeUTF(dt.getText());
            } else if (commandMap.containsKey(hdrLst)) {
                GUICommandExecutor executor = commandMap.get(hdrLst);

                ClientAuthentication auth = new ClientAuthentication(clientUsername, clientPassword, clientVersion);

                executor.execute(auth, in, out);
            } else if (hdrLst.equals("_K")) {
                out.writeUTF("_X4");
                out.writeUTF("_X4");
            } else if (hdrLst.equals("_X30")) {

                try {
                    String key = in.readUTF();
                    in.readUTF();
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
                    String key = in.readUTF();
                    String myBuild = in.readUTF();
                    User user = getUserWithoutPassword(key);

                    authorizeUser(user, myBuild, out, "3.5");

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


            } else if (hdrLst.equals("_K35")) {


                try {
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
                    String userId = in.readUTF();
                    String pwd = in.readUTF();
                    String myBuild = in.readUTF();
                    System.out.println("--->login");
                    User user = login(userId, pwd, out);
                    if (user != null) {
                        System.out.println("--->authorizeUser");
                        authorizeUser(user, myBuild, out);

                    } else {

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
                    String userId = in.readUTF();
                    in.readUTF();
                    String myBuild = in.readUTF();
                    String adGroup = in.readUTF();

                    System.out.println("--->login");
                    User user = null;
                    adGroup = adGroup.equalsIgnoreCase("NONE") ? null : adGroup;
                    if (null != adGroup) {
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

                String accountName = in.readUTF();
                String data = in.readUTF();

                Log.debug(getClass(), " acct: " + accountName);
                Log.debug(getClass(), " data: " + data);


                try {
                    ArrayList mappings = new ArrayList();

                    String[] groups = data.split("\u001d");
                    for (String group : groups) {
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

                    out.writeUTF(buf.toString());
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);

                    out.writeUTF("_X0");

                }
            } else if (hdrLst.equals("_GET_ACCOUNT_ID")) {
                String accountName = in.readUTF();

                try {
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

                String idArr[] = str != null ? str.split("\u001f") : null;
                ArrayList<String> idList = idArr != null ? new ArrayList<String>(Arrays.asList(idArr))
                        : new ArrayList<String>(1);
                try {
                    StringBuffer buffer = new StringBuffer();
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
                    if (e != null && e.getMessage().contains("trading")) {
                        Log.info(getClass(), "Exception thrown: Trading Partner not found exception " + e.getMessage());
                    } else {
                        Log.error(getClass(), e.getMessage(), e);
                    }
                }

            } else if (hdrLst.equals("_GET_TPIDS_FOR_ACCOUNT")) {
                String accountName = in.readUTF();
                String accountId = in.readUTF();
                Account account = new Account(accountName);
                account.setAccountId(accountId);

                try {
                    StringBuffer buffer = new StringBuffer();

                    TradingPartnerPersister.getInstance().getTradingPartnerInfo(account);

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
                    Log.error(getClass(), e.getMessage(), e);

                }
            } else if (hdrLst.equals("_DBPAR")) {
                try {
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
                File servicePackHome = new File(bc.getServerRootDir(), "webapps/update/update_root");
                try {
                    List<String> shas = getRecursiveSHA(servicePackHome).collect(Collectors.toList());
                    for (String sha : shas) {
                        Log.debug(getClass(), () -> "Sending sha information " + sha);
                        out.writeUTF(sha);
                    }
                    out.writeUTF("_X1");
                } catch (IOException e) {

                    Log.warn(getClass(), "Could not send service pack information: :" + e.getMessage());
                    Log.debug(getClass(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }

            } else if (hdrLst.equals("_30Update")) {
                Log.debug(getClass(), " Client Updater Request was made");

                try {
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
                        retVal += fileName + "*";
                    }
                    out.writeUTF(retVal);
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                }
            } else if (hdrLst.equals("_C")) {//Returns values from autoupdate.html

                BufferedReader autoUpdateReader = null;
                try {
                    String requestURI = req.getRequestURI();
                    String requestURL = req.getRequestURL().toString();

                    requestURL = requestURL.substring(0, requestURL.indexOf(requestURI));

                    URL url = new URL(requestURL + "/update/autoupdate.html");

                    Log.debug(getClass(), " Looking for autoupdate.html file here: " + url);

                    try {
                        autoUpdateReader = new BufferedReader(new InputStreamReader(url.openStream()));
                    } catch (ConnectException ce) {
                        if (requestURL.lastIndexOf(":") > 8) {
                            requestURL = requestURL.substring(0, requestURL.lastIndexOf(":"));


                            Log.debug(getClass(), " Second Attempt: Looking for autoupdate.html file here: " + requestURL + "/update/autoupdate.html");

                            url = new URL(requestURL + "/update/autoupdate.html");

                            autoUpdateReader = new BufferedReader(new InputStreamReader(url.openStream()));
                        }
                    }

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
                        autoUpdateReader.close();
                    } catch (Exception ignore) {
                    }
                }
            } else if (hdrLst.equals("_PU1")) {
                try {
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
                    String serverStr = in.readUTF();
                    Ldtr.checkerrorlog(serverStr);

                    out.writeUTF("_X1");
                } catch (Exception e) {
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_L")) {//return true or false if unsecured is check, return true or false if ssl is checked
                try {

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

                    prefs.put(fileToMark.toLowerCase(), "null");
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                }
            } else if (hdrLst.equals("_Q0")) {
                try {
                    Preferences prefs = getUserPreference("/bridgegate/client/transfer/locks");

                    String subDirectory = in.readUTF();
                    String extension = in.readUTF();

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
                            if (reason != null && !reason.equals("IMPORTFORDIFF")) {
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
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    // group name of the entity the event refers to
                                    params.put("groupName", groupName);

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
                                templateArchiveManager.archiveTemplate(fileName, fileData, userName, clientRevisionId);
                                SystemManager.getFileEJB().writeFileToAllServers(fileData, fileName, 1);
                                out.writeUTF("_X1");

                                //revision id updates from server to client and logging
                                try {

                                    Preferences prefs = getUserPreference(node.toLowerCase());

                                    serverRevisionId = prefs.get("REVISION_ID", "?");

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
                                    BridgeGateController.sendSysAdminErrorEmail("Error updating Java Registry on server for export file",
                                            "Hello,\r\n\r\nI attempted to update the Java Registry from " + serverRevisionId + " to : " + clientRevisionId + " for node: " + node + "\r\n\r\n" +
                                                    "I was unable to because of an exception.  This means that a file was exported to the server from a client, but the server was unable to update the Java Registry.  " +
                                                    "The Java Registry will be updated when the server is restarted.");

                                }
                            }
                        } catch (Exception e) {

                            out.writeUTF("_X0");
                            if (e.getMessage() != null) {
                                out.writeUTF(e.getMessage());
                            }
                        }

                    }
                }
            } else if (hdrLst.equals("_Fbin")) {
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
                    long fileLength = in.readLong();

                    byte[] data = new byte[(int) fileLength];
                    in.readFully(data);

                    String fileName = in.readUTF();

                    Log.debug(getClass(), " !!!!!!!!!!!!!Incoming fileName: " + fileName);

                    try {
                        SystemManager.getFileEJB().writeFileToAllServers(data, fileName, 1);
                        out.writeUTF("_X1");
                    } catch (Exception e) {
                        out.writeUTF("_X0");
                    }
                }
            } else if (hdrLst.equals("_RE_WFS")) {
                try {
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
                doCheckForDupeBGSocket(in, out, "");
            } else if (hdrLst.equals("_DUPE_BGWEB")) {
                doCheckForDupeBGWeb(in, out, "");
            } else if (hdrLst.equals("_ACC")) {
                try {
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
                    String dataConnections = db.getDataConnectionsForAllAccounts("AS2");

                    writeChunked(out, dataConnections);
                } catch (Exception e) {
                    Log.error(getClass(), e.getMessage(), e);
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");
                }
            } else if (hdrLst.equals("_H3")) {
                try {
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

                    User user = getUser(userName, groupName);
                    HashMap dc = parseDataConnections(dataConnectors, clientVersion);

                    BridgegatePersister db = BridgegatePersister.getInstance();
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

                    TradingPartnerPersister tpPersister = TradingPartnerPersister.getInstance();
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
                        fieldKeysAndSearcbles = in.readUTF();
                    } catch (IOException ie) {

                    }
                    // getting accountId
                    int accountIdByName = AdminPersister.getAccountIdByName(accountName);
                    AdminPersister adPersister = AdminPersister.getInstance();
                    User userObj = adPersister.getUserByUserName(userName);
                    TradingPartnerPersister tpPersister = TradingPartnerPersister.getInstance();
                    ArrayList existingtpList = tpPersister.getTradingPartnerListForAccount(String.valueOf(accountIdByName));
                    boolean success = false;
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
                String ddDesc = in.readUTF();

                while (!in.readUTF().equals("DONE")) {
                    ddDesc += in.readUTF();
                }

                try {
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
                    out.writeUTF("_X0");
                    out.writeUTF("_X0");

                    Log.debug(getClass(), " _PING " + e.getMessage());
                } finally {
                    try {
                        // rejoin the cluster if it was left above
                        if (rejoinCluster) {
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
                    lastPing = LocalDateTime.now();
                }
            }

            out.flush();

            byte[] bytes = baos.toByteArray();

            resp.setContentLength(bytes.length);

            servletOut = resp.getOutputStream();
            servletOut.write(bytes);

            servletOut.close();
        } catch (Exception e) {
            // if we got an exception in the client, don't attempt to do anything
        } finally {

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

}
