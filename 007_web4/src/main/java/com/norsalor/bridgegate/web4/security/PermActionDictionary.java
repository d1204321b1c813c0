/*
 * Builds lookup tables that map menu, tab and action ids to a two-element String array: element 0
 * is a path or id string, and element 1 is a label resolved through LocalizedText for the
 * instance's locale. The string constants act as both the ids and the map keys. Each of the four
 * getters assembles a fresh TreeMap from them on every call. The locale is instance state that
 * each getter reads while it runs, so setCurrentLocale, or a direct write to the public field, has
 * to come first for labels to appear in the wanted language. Entries without a label carry null in
 * element 1, and callers have to handle that.
 */
package com.norsalor.bridgegate.web4.security;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The locale is the only state this class holds. Each getter rebuilds its map, so a caller can
 * change a returned map or its arrays without affecting later calls. The cost is one LocalizedText
 * lookup for every labelled entry on every call.
 */
public class PermActionDictionary {

    /**
     * Passed to every LocalizedText.getLocalizedString call in the getters. It is read when a
     * getter runs, not when the instance is built, so maps fetched before a locale change keep
     * their old labels and must be fetched again. One instance therefore produces labels for one
     * locale at a time.
     */
    public Locale currentLocale;

    /* Internal Menu Item ids */

    public static final String BGROOT = "/bridgegate/";
    /**
     * Separator for building paths from the ids. BGROOT already starts and ends with it, which is
     * why getMainMenuItems can concatenate BGROOT + dashboard directly and get
     * "/bridgegate/dashboard" without adding a delimiter.
     */
    public static final String PATH_DELIMITER = "/";

    /* Top level menu items */
    public static final String bam = "bam";
    /**
     * Apart from the slash-separated connect/sites ids further down, each id constant holds a
     * value equal to its own name. The constant and its literal string are therefore
     * interchangeable as map keys, and changing a value changes the key every lookup must use.
     */
    public static final String bkgrdproc = "bkgrdproc";
    public static final String reports = "reports";
    public static final String clouddrive = "clouddrive";
    public static final String cloud = "cloud";
    public static final String branding = "branding";
    public static final String send = "send";
    public static final String viewsendlink = "viewsendlink";
    public static final String sharedlinks = "sharedlinks";
    public static final String cleanuptask = "cleanuptask";
    public static final String history = "history";
    public static final String createfolder = "createfolder";
    public static final String fetchlink = "fetchlink";
    public static final String sendpopup = "sendpopup";
    public static final String connectsites = "connectsites";
    public static final String step5 = "step5";
    public static final String step6 = "step6";
    public static final String connectmgmt = "connectmgmt";
    public static final String sites = "sites";
    public static final String ftpmgmt = "ftpmgmt";
    public static final String repomgmt = "repomgmt";
    public static final String conn = "conn";
    public static final String main = "main";
    public static final String notif = "notif";
    public static final String rules = "rules";
    public static final String charts = "charts";
    public static final String dashboard = "dashboard";
    public static final String ops = "ops";
    public static final String admin = "admin";
    public static final String rpts = "rpts";
    public static final String support = "support";
    public static final String txn = "txn";
    public static final String proc = "proc";
    public static final String schedadmin = "schedadmin";
    public static final String usracc = "usracc";
    public static final String servmgmt = "servmgmt";
    public static final String mig = "mig";
    public static final String contact = "contact";
    public static final String download = "download";
    public static final String addsubmit = "addsubmit";
    public static final String createsubmit = "createsubmit";
    public static final String restoresubmit = "restoresubmit";
    public static final String uploadsubmit = "uploadsubmit";
    public static final String restorekeystore = "restorekeystore";

    public static final String updates = "updates";
    public static final String docs = "docs";

    /* Tabs */

    public static final String home = "home";
    /**
     * Used only as a key in the tab map, where it carries TAB_REPORTS_DASHBOARD. It is a separate
     * key from home, which carries TAB_DASHBOARD, so both tabs coexist in the same TreeMap.
     */
    public static final String hom3 = "hom3";


    public static final String search = "search";
    public static final String summary = "summary";
    public static final String exec = "exec";
    public static final String sched = "sched";
    public static final String sysscheds = "sysscheds";
    public static final String cal = "cal";
    public static final String queues = "queues";
    public static final String acc = "acc";
    public static final String usr = "usr";
    public static final String activity = "activity";
    public static final String stats = "stats";
    public static final String clstr = "clstr";
    public static final String tracking = "tracking";
    public static final String ssh = "ssh";

    public static final String wrkflw = "wrkflw";
    public static final String datacon = "datacon";
    public static final String mappgs = "mappgs";
    public static final String checkupdt = "checkupdt";
    public static final String svcpack = "svcpack";
    public static final String installhistory = "installhistory";

    public static final String bridgeGateClient = "bridgeGateClient";

    /* Action names */

    public static final String list = "list";
    /**
     * The action map does not always publish an action's own value as element 0. n3w maps to
     * "new", delete to "del", modifyvalue to "mod" and certform to "certmgr", so code that needs
     * the outward string has to read element 0 instead of reusing the constant.
     */
    public static final String view = "view";
    public static final String n3w = "n3w";
    public static final String edit = "edit";
    public static final String cpassword = "cpassword";

    public static final String tpsubmit = "tpsubmit";
    public static final String delete = "delete";
    public static final String chgaccadmin = "chgaccadmin";
    public static final String modifyvalue = "modifyvalue";


    public static final String downloadrqst = "downloadrqst";
    public static final String documentation = "documentation";
    public static final String resetpwd = "resetpwd";
    public static final String services = "services";


    public static final String upload = "upload";
    public static final String uploadcluster = "uploadcluster";
    public static final String reproc = "reproc";
    public static final String item = "item";
    public static final String kerberos = "kerberos";
    public static final String pdcadmin = "pdcadmin";
    public static final String restoretranhistory = "restoretranhistory";
    public static final String tpform = "tpform";
    public static final String certform = "certform";
    public static final String addcert = "addcert";
    public static final String createcert = "createcert";
    public static final String restore = "restore";
    public static final String accountkeyadmin = "accountkeyadmin";
    public static final String file = "file";
    public static final String files = "files";
    public static final String chngsvcstat = "chngsvcstat";
    public static final String lastruntime = "lastruntime";
    public static final String trigger = "trigger";
    public static final String chart = "chart";
    public static final String uploadzip = "uploadzip";
    public static final String log = "log";
    public static final String tree = "tree";


    public static final String wiz = "wiz";
    public static final String step0 = "step0";
    public static final String step1 = "step1";
    public static final String step2 = "step2";
    public static final String step3 = "step3";
    public static final String step4 = "step4";
    public static final String report = "report";
    public static final String resolve = "resolve";
    public static final String chngstat = "chngstat";

    public static final String authsvc = "authsvc";
    public static final String test = "test";
    public static final String saml = "saml";
    public static final String samlresponse = "samlresponse";

    public static final String install = "install";
    public static final String revert = "revert";

    public static final String config = "config";
    public static final String filecontents = "filecontents";
    public static final String savefilecontents = "savefilecontents";
    public static final String dbpool = "dbpool";

    public static final String log4j = "log4j";
    public static final String logworkflow = "logworkflow";

    public static final String save = "save";
    public static final String msgqueues = "msgqueues";
    public static final String mngworkflow = "mngworkflow";
    public static final String txnqueued = "txnqueued";
    public static final String scheduler = "scheduler";
    public static final String prtlexechistory = "prtlexechistory";
    public static final String actvtxn = "actvtxn";
    public static final String cancel = "cancel";
    public static final String dhl = "dhl";

    /* Produce / Order */
    public static final String prodcat = "prodcat";
    /**
     * Several of these ids go into the maps with a null label: prod, prodcat, prodsearch, ord,
     * supp, hist and the pur main entry. Any screen that renders them has to supply its own text
     * or skip them.
     */
    public static final String prod = "prod";
    public static final String ord = "ord";
    public static final String inv = "inv";
    public static final String display = "display";
    public static final String bom = "bom";
    public static final String form = "form";
    public static final String supp = "supp";
    public static final String hist = "hist";
    public static final String criteria = "criteria";
    public static final String pur = "pur";
    public static final String prodsearch = "prodsearch";
    public static final String cart = "cart";
    public static final String conf = "conf";
    public static final String summarylink = "summarylink";
    public static final String details = "details";
    public static final String chngwfs = "chngwfs";
    public static final String chngwfdtls = "chngwfdtls";
    public static final String testemail = "testemail";

    public static final String userinteractions = "userinteractions";
    /**
     * Unlike the other ids, these values contain slashes, so each one is a single multi-segment
     * key. TreeMap compares whole strings, so "connect/sites/log" sorts before "connectsites"
     * because '/' comes before 's', and it does not nest under any other entry.
     */
    public static final String connectsiteslog = "connect/sites/log";
    public static final String connectsitesstats = "connect/sites/stats";
    public static final String connectsitestracking = "connect/sites/tracking";

    /**
     * These three ids are keys only in the tab map, where each gets its own server statistics
     * label.
     */
    public static final String ftpstats = "ftpstats";
    public static final String sshstats = "sshstats";
    public static final String as2stats = "as2stats";


    /**
     * These ids land in three different maps: trackreport in the tab map, treports in the sub-menu
     * map and tracksubmit in the action map.
     */
    public static final String trackreport = "trackreport";
    public static final String treports = "treports";
    public static final String tracksubmit = "tracksubmit";

    /**
     * Returns the top-level menu map, six entries, each valued {BGROOT + id, label}. Element 0
     * here is an absolute path such as "/bridgegate/ops", not the bare id the other three maps
     * use. Because the map is a TreeMap, iteration runs alphabetically by key: admin, dashboard,
     * ops, pur, rpts, support. That is not the order in which the entries are put.
     */
    public Map<String, String[]> getMainMenuItems() {
        Map<String, String[]> m = new TreeMap<String, String[]>();
        m.put(dashboard, new String[]{BGROOT + dashboard, LocalizedText.getLocalizedString("MNU_DASHBOARD", currentLocale)});
        m.put(ops, new String[]{BGROOT + ops, LocalizedText.getLocalizedString("MNU_OPERATIONS", currentLocale)});
        m.put(admin, new String[]{BGROOT + admin, LocalizedText.getLocalizedString("MNU_ADMINISTRATION", currentLocale)});
        // rpts takes its label from the same MNU_SUPPORT key as support, so both entries show
        // identical text under different keys and paths.
        m.put(rpts, new String[]{BGROOT + rpts, LocalizedText.getLocalizedString("MNU_SUPPORT", currentLocale)});
        m.put(support, new String[]{BGROOT + support, LocalizedText.getLocalizedString("MNU_SUPPORT", currentLocale)});
        // pur gets a path but no label: element 1 is null, so a caller that renders menu text has
        // to check for it.
        m.put(pur, new String[]{BGROOT + pur, null});

        return m;

    }

    /**
     * Returns second-level menu ids, each mapped to {id, label}, so element 0 always equals the
     * key in this map. Ordering comes from the TreeMap, not from the put order. For example, the
     * cloud entries put last still iterate in key order: charts, clouddrive, connectmgmt, contact.
     */
    public Map<String, String[]> getSubMenuItems() {
        Map<String, String[]> m = new TreeMap<String, String[]>();

        m.put(bam, new String[]{bam, LocalizedText.getLocalizedString("MNU_BAM", currentLocale)});
        m.put(charts, new String[]{charts, LocalizedText.getLocalizedString("MNU_CHARTS", currentLocale)});
        m.put(reports, new String[]{reports, LocalizedText.getLocalizedString("MNU_DASHBOARD_REPORTS", currentLocale)});
        m.put(treports, new String[]{treports, LocalizedText.getLocalizedString("MNU_TRACKING_REPORTS", currentLocale)});
        m.put(txn, new String[]{txn, LocalizedText.getLocalizedString("TRANSACTION_MENU", currentLocale)});
        m.put(proc, new String[]{proc, LocalizedText.getLocalizedString("PROCESSING", currentLocale)});
        m.put(schedadmin, new String[]{schedadmin, LocalizedText.getLocalizedString("SCHEDULING", currentLocale)});
        m.put(usracc, new String[]{usracc, LocalizedText.getLocalizedString("MNU_ACCS_SLASH_USRS", currentLocale)});
        m.put(servmgmt, new String[]{servmgmt, LocalizedText.getLocalizedString("SERVER_MANAGMENT", currentLocale)});
        m.put(mig, new String[]{mig, LocalizedText.getLocalizedString("MIGRATION_UTIL_MENU", currentLocale)});
        m.put(contact, new String[]{contact, LocalizedText.getLocalizedString("MNU_CONTACT_SUPP", currentLocale)});
        m.put(download, new String[]{download, LocalizedText.getLocalizedString("HEADER_DOWNLOADS", currentLocale)});
        m.put(updates, new String[]{updates, LocalizedText.getLocalizedString("SOFTWARE_UPDATES_MENU", currentLocale)});
        m.put(docs, new String[]{docs, LocalizedText.getLocalizedString("MNU_DOC", currentLocale)});
        m.put(services, new String[]{services, LocalizedText.getLocalizedString("SERVICES", currentLocale)});
        // prodcat, ord and supp are added with null labels, the same pattern as pur in the main
        // menu.
        m.put(prodcat, new String[]{prodcat, null});
        m.put(ord, new String[]{ord, null});
        m.put(supp, new String[]{supp, null});

        /* Cloud Menu Names */
        m.put(clouddrive, new String[]{clouddrive, LocalizedText.getLocalizedString("MNU_CLOUD_DRIVE", currentLocale)});
        m.put(connectmgmt, new String[]{connectmgmt, LocalizedText.getLocalizedString("MNU_CONNECT_MANAGEMENT", currentLocale)});
        m.put(ftpmgmt, new String[]{ftpmgmt, LocalizedText.getLocalizedString("MNU_FTP_MANAGEMENT", currentLocale)});
        m.put(repomgmt, new String[]{repomgmt, LocalizedText.getLocalizedString("MNU_REPO_MANAGEMENT", currentLocale)});

        return m;
    }


    /**
     * Returns tab ids mapped to {string, label}. Several keys, such as contact, download, updates,
     * services, ord and supp, also appear in the sub-menu map. Each call builds an independent
     * map, so the same key can carry different data per map without conflict.
     */
    public Map<String, String[]> getTabMenuItems() {

        Map<String, String[]> m = new TreeMap<String, String[]>();

        // hom3 and home are distinct keys with distinct label keys, so one does not replace the
        // other.
        m.put(hom3, new String[]{hom3, LocalizedText.getLocalizedString("TAB_REPORTS_DASHBOARD", currentLocale)});
        m.put(trackreport, new String[]{trackreport, LocalizedText.getLocalizedString("TAB_TRACKING_REPORTS", currentLocale)});
        m.put(main, new String[]{main, LocalizedText.getLocalizedString("TAB_BAM_MAIN", currentLocale)});
        m.put(conn, new String[]{conn, LocalizedText.getLocalizedString("TAB_BAM_CONN", currentLocale)});
        m.put(notif, new String[]{notif, LocalizedText.getLocalizedString("TAB_BAM_NOTIF", currentLocale)});
        m.put(rules, new String[]{rules, LocalizedText.getLocalizedString("TAB_BAM_RULES", currentLocale)});
        m.put(home, new String[]{home, LocalizedText.getLocalizedString("TAB_DASHBOARD", currentLocale)});
        m.put(search, new String[]{search, LocalizedText.getLocalizedString("SRCH", currentLocale)});
        m.put(summary, new String[]{summary, LocalizedText.getLocalizedString("MNU_SUMM", currentLocale)});
        m.put(exec, new String[]{exec, LocalizedText.getLocalizedString("EXECUTE_NOW", currentLocale)});
        m.put(sched, new String[]{sched, LocalizedText.getLocalizedString("MNU_SCHEDULES", currentLocale)});
        m.put(cal, new String[]{cal, LocalizedText.getLocalizedString("MNU_CALENDARS", currentLocale)});
        m.put(queues, new String[]{queues, LocalizedText.getLocalizedString("MNU_QUEUES", currentLocale)});
        m.put(acc, new String[]{acc, LocalizedText.getLocalizedString("MNU_ACCS", currentLocale)});
        m.put(usr, new String[]{usr, LocalizedText.getLocalizedString("MNU_USRS", currentLocale)});
        // stats and clstr both resolve SERVER_CLUSTER_MGMT_MENU, so the two tabs show the same
        // label while staying separate keys.
        m.put(stats, new String[]{stats, LocalizedText.getLocalizedString("SERVER_CLUSTER_MGMT_MENU", currentLocale)});
        m.put(clstr, new String[]{clstr, LocalizedText.getLocalizedString("SERVER_CLUSTER_MGMT_MENU", currentLocale)});
        m.put(wrkflw, new String[]{wrkflw, LocalizedText.getLocalizedString("LIC_WF", currentLocale)});
        m.put(datacon, new String[]{datacon, LocalizedText.getLocalizedString("MIGRATE_DATAFLO_CONN", currentLocale)});
        m.put(mappgs, new String[]{mappgs, LocalizedText.getLocalizedString("MIGRATE_CHAR_MAPPINGS", currentLocale)});

        m.put(checkupdt, new String[]{checkupdt, LocalizedText.getLocalizedString("CHECK_FOR_UPDATES", currentLocale)});
        m.put(svcpack, new String[]{svcpack, LocalizedText.getLocalizedString("UPLOAD_SRVC_PK_MENU", currentLocale)});
        m.put(contact, new String[]{contact, LocalizedText.getLocalizedString("MNU_CONTACT_SUPP", currentLocale)});
        m.put(download, new String[]{download, LocalizedText.getLocalizedString("HEADER_DOWNLOADS", currentLocale)});

        m.put(installhistory, new String[]{installhistory, LocalizedText.getLocalizedString("INSTALATION_HISTORY", currentLocale)});
        m.put(updates, new String[]{updates, LocalizedText.getLocalizedString("SOFTWARE_UPDATES_MENU", currentLocale)});
        m.put(services, new String[]{services, LocalizedText.getLocalizedString("SERVICES", currentLocale)});
        m.put(wiz, new String[]{wiz, LocalizedText.getLocalizedString("WIZARD", currentLocale)});

        m.put(authsvc, new String[]{authsvc, LocalizedText.getLocalizedString("AUTH_SVC_", currentLocale)});
        m.put(dbpool, new String[]{dbpool, LocalizedText.getLocalizedString("SERVER_DBPOOL", currentLocale)});
        m.put(msgqueues, new String[]{msgqueues, LocalizedText.getLocalizedString("MNU_MSGQUEUES", currentLocale)});
        m.put(mngworkflow, new String[]{mngworkflow, LocalizedText.getLocalizedString("MNU_MNGWRKFLW", currentLocale)});
        m.put(txnqueued, new String[]{txnqueued, LocalizedText.getLocalizedString("TXN_QUEUED", currentLocale)});
        m.put(scheduler, new String[]{scheduler, LocalizedText.getLocalizedString("TAB_SCHEDULER", currentLocale)});
        m.put(prtlexechistory, new String[]{prtlexechistory, LocalizedText.getLocalizedString("PRTLEXECHISTORY", currentLocale)});
        m.put(actvtxn, new String[]{actvtxn, LocalizedText.getLocalizedString("ACTVTXN", currentLocale)});

        // These product and order tabs have null labels, so a renderer must handle element 1 being
        // null.
        m.put(prod, new String[]{prod, null});
        m.put(ord, new String[]{ord, null});
        m.put(supp, new String[]{supp, null});
        m.put(prodsearch, new String[]{prodsearch, null});
        m.put(hist, new String[]{hist, null});


        m.put(pdcadmin, new String[]{pdcadmin, LocalizedText.getLocalizedString("SERVER_PDC_ADMIN", currentLocale)});
        m.put(accountkeyadmin, new String[]{accountkeyadmin, LocalizedText.getLocalizedString("SERVER_ACCOUNTKEY_ADMIN", currentLocale)});
        m.put(cloud, new String[]{cloud, LocalizedText.getLocalizedString("TAB_CLOUD", currentLocale)});
        m.put(branding, new String[]{branding, LocalizedText.getLocalizedString("TAB_CLOUD_BRANDING", currentLocale)});

        m.put(sites, new String[]{sites, LocalizedText.getLocalizedString("TAB_CONNECT_SITES", currentLocale)});
        m.put(sysscheds, new String[]{sysscheds, LocalizedText.getLocalizedString("MNU_BG_SYS_SCHEDULES", currentLocale)});
        m.put(restoretranhistory, new String[]{restoretranhistory, LocalizedText.getLocalizedString("RESTORE_TRANSACTION_HISTORY", currentLocale)});
        m.put(tpform, new String[]{tpform, LocalizedText.getLocalizedString("TP_FORM", currentLocale)});
        // Element 0 is the literal "certmgr", not the key's value, so
        // getTabMenuItems().get(certform)[0] returns "certmgr". The restore entry below uses the
        // literal "restore", which equals the constant's value, so that entry behaves like the
        // others.
        m.put(certform, new String[]{"certmgr", LocalizedText.getLocalizedString("TAB_CERT_MGR", currentLocale)});
        m.put(restore, new String[]{"restore", LocalizedText.getLocalizedString("RESTORE", currentLocale)});
        m.put(userinteractions, new String[]{userinteractions, LocalizedText.getLocalizedString("USER_INTERACTION_LBL", currentLocale)});
        // step5 and step6 get TP_LBL and AK_LBL here, while getActionMenuItems puts the same keys
        // with null labels. Which one a caller sees depends on which map it reads.
        m.put(step5, new String[]{step5, LocalizedText.getLocalizedString("TP_LBL", currentLocale)});
        m.put(step6, new String[]{step6, LocalizedText.getLocalizedString("AK_LBL", currentLocale)});

        m.put(ftpstats, new String[]{ftpstats, LocalizedText.getLocalizedString("TAB_FTP_SERVER_STATS", currentLocale)});
        m.put(sshstats, new String[]{sshstats, LocalizedText.getLocalizedString("TAB_SSH_SERVER_STATS", currentLocale)});
        m.put(as2stats, new String[]{as2stats, LocalizedText.getLocalizedString("TAB_AS2_SERVER_STATS", currentLocale)});

        return m;

    }

    /**
     * Returns action ids mapped to {outward string, label}. This is the largest of the maps, and
     * most of its labels are null. Element 0 is usually the key itself, with the exceptions noted
     * at the action constants.
     */
    public Map<String, String[]> getActionMenuItems() {

        Map<String, String[]> m = new TreeMap<String, String[]>();

        // The key is mixed case, and TreeMap lookups use case-sensitive String comparison, so
        // get("bridgegateclient") finds nothing. Callers must pass the constant or its exact
        // spelling.
        m.put(bridgeGateClient, new String[]{bridgeGateClient, LocalizedText.getLocalizedString("MSG_BG_CLIENT_TEMPLATE_BLDR_DOWNLOAD", currentLocale)});
        m.put(downloadrqst, new String[]{downloadrqst, LocalizedText.getLocalizedString("MSG_BG_DOWNLOAD_REQ", currentLocale)});
        // documentation has no label, unlike the two download entries above it.
        m.put(documentation, new String[]{documentation, null});

        m.put(view, new String[]{view, LocalizedText.getLocalizedString("VIEW", currentLocale)});
        // A caller that looks up n3w gets "new" in element 0 together with the NEW label.
        m.put(n3w, new String[]{"new", LocalizedText.getLocalizedString("NEW", currentLocale)});
        m.put(edit, new String[]{edit, LocalizedText.getLocalizedString("EDIT", currentLocale)});
        m.put(kerberos, new String[]{kerberos, LocalizedText.getLocalizedString("KERBEROS", currentLocale)});
        // The action map labels pdcadmin with PDCADMIN, while the tab map labels the same key with
        // SERVER_PDC_ADMIN, so the text depends on the map that is read.
        m.put(pdcadmin, new String[]{pdcadmin, LocalizedText.getLocalizedString("PDCADMIN", currentLocale)});
        m.put(restoretranhistory, new String[]{"restoretranhistory", LocalizedText.getLocalizedString("RESTORE_TRANSACTION_HISTORY", currentLocale)});
        m.put(tpform, new String[]{"tpform", LocalizedText.getLocalizedString("TP_FORM", currentLocale)});
        m.put(certform, new String[]{"certmgr", LocalizedText.getLocalizedString("TAB_CERT_MGR", currentLocale)});
        m.put(restore, new String[]{"restore", LocalizedText.getLocalizedString("RESTORE", currentLocale)});
        m.put(accountkeyadmin, new String[]{"accountkeyadmin", LocalizedText.getLocalizedString("ACCOUNTKEYADMIN", currentLocale)});
        // Element 0 is shortened to "del" while the key stays "delete". Lookups must use the key,
        // and element 0 carries the shorter form.
        m.put(delete, new String[]{"del", LocalizedText.getLocalizedString("DELETE", currentLocale)});
        m.put(chgaccadmin, new String[]{chgaccadmin, LocalizedText.getLocalizedString("CHGACCADMIN", currentLocale)});

        // Same pattern as delete: key "modifyvalue", element 0 "mod".
        m.put(modifyvalue, new String[]{"mod", LocalizedText.getLocalizedString("MODIFYVALUE", currentLocale)});
        // The literal "resetpwd" equals the constant's value, so element 0 matches the key, and
        // the label is null.
        m.put(resetpwd, new String[]{"resetpwd", null});
        m.put(list, new String[]{list, null});
        m.put(download, new String[]{download, null});
        m.put(upload, new String[]{upload, null});
        m.put(uploadcluster, new String[]{uploadcluster, null});
        m.put(reproc, new String[]{reproc, null});
        m.put(item, new String[]{item, null});
        m.put(file, new String[]{file, null});
        m.put(files, new String[]{files, null});
        m.put(chngsvcstat, new String[]{chngsvcstat, null});
        m.put(lastruntime, new String[]{lastruntime, null});
        m.put(trigger, new String[]{trigger, null});
        // chart, uploadzip and log are the only entries in this run that carry labels. The
        // surrounding entries leave element 1 null.
        m.put(chart, new String[]{chart, LocalizedText.getLocalizedString("CHART", currentLocale)});
        m.put(uploadzip, new String[]{uploadzip, LocalizedText.getLocalizedString("UPLOADZIP", currentLocale)});
        m.put(log, new String[]{log, LocalizedText.getLocalizedString("LOG", currentLocale)});
        m.put(tree, new String[]{tree, null});

        // The wizard step ids step0 to step6 are added here without labels.
        m.put(step0, new String[]{step0, null});
        m.put(step1, new String[]{step1, null});
        m.put(step2, new String[]{step2, null});
        m.put(step3, new String[]{step3, null});
        m.put(step4, new String[]{step4, null});
        m.put(step5, new String[]{step5, null});
        m.put(step6, new String[]{step6, null});
        m.put(report, new String[]{report, null});
        m.put(resolve, new String[]{resolve, null});
        m.put(chngstat, new String[]{chngstat, null});

        m.put(addcert, new String[]{addcert, LocalizedText.getLocalizedString("ADD_CERT", currentLocale)});
        m.put(createcert, new String[]{createcert, LocalizedText.getLocalizedString("CREATE_CERT", currentLocale)});
        m.put(filecontents, new String[]{filecontents, null});
        m.put(savefilecontents, new String[]{savefilecontents, null});
        m.put(test, new String[]{test, null});

        m.put(saml, new String[]{saml, null});
        m.put(samlresponse, new String[]{samlresponse, null});
        m.put(install, new String[]{install, null});
        m.put(revert, new String[]{revert, null});

        m.put(save, new String[]{save, null});
        // search also exists in the tab map with the SRCH label. Here it has a null label, so a
        // renderer must not assume the tab map's text.
        m.put(search, new String[]{search, null});

        m.put(cancel, new String[]{cancel, null});
        m.put(display, new String[]{display, null});
        m.put(bom, new String[]{bom, null});
        m.put(send, new String[]{send, null});
        m.put(viewsendlink, new String[]{viewsendlink, null});
        m.put(sharedlinks, new String[]{sharedlinks, null});
        m.put(cleanuptask, new String[]{cleanuptask, null});
        m.put(sendpopup, new String[]{sendpopup, null});
        m.put(fetchlink, new String[]{fetchlink, null});
        m.put(connectsites, new String[]{connectsites, null});
        m.put(createfolder, new String[]{createfolder, null});
        m.put(history, new String[]{history, null});
        // upload and uploadcluster were already put earlier in this method. TreeMap.put replaces
        // the earlier value and leaves the size unchanged. Both arrays have the same contents, so
        // lookups return the same data either way.
        m.put(upload, new String[]{upload, null});
        m.put(uploadcluster, new String[]{uploadcluster, null});

        m.put(form, new String[]{form, null});
        m.put(contact, new String[]{contact, null});
        m.put(cart, new String[]{cart, null});
        m.put(hist, new String[]{hist, null});
        m.put(ord, new String[]{ord, null});
        m.put(conf, new String[]{conf, null});

        m.put(summarylink, new String[]{summarylink, null});
        m.put(details, new String[]{details, null});
        m.put(chngwfs, new String[]{chngwfs, null});
        m.put(chngwfdtls, new String[]{chngwfdtls, null});
        m.put(stats, new String[]{stats, null});
        m.put(clstr, new String[]{clstr, null});

        m.put(ssh, new String[]{ssh, null});
        m.put(activity, new String[]{activity, null});
        m.put(tracking, new String[]{tracking, null});

        m.put(testemail, new String[]{testemail, null});
        m.put(cpassword, new String[]{cpassword, null});

        // The slash-containing ids are added whole. A lookup has to pass the full
        // "connect/sites/log" string, because the map does not split keys on the delimiter.
        m.put(connectsiteslog, new String[]{connectsiteslog, null});
        m.put(connectsitesstats, new String[]{connectsitesstats, null});
        m.put(connectsitestracking, new String[]{connectsitestracking, null});

        m.put(config, new String[]{config, null});
        m.put(addsubmit, new String[]{addsubmit, null});
        m.put(createsubmit, new String[]{createsubmit, null});
        m.put(restoresubmit, new String[]{restoresubmit, null});
        m.put(uploadsubmit, new String[]{uploadsubmit, null});
        m.put(restorekeystore, new String[]{restorekeystore, null});

        m.put(log4j, new String[]{log4j, null});
        m.put(logworkflow, new String[]{logworkflow, null});

        // bkgrdproc appears only in this map, with a null label.
        m.put(bkgrdproc, new String[]{bkgrdproc, null});

        m.put(tpsubmit, new String[]{tpsubmit, null});

        m.put(tracksubmit, new String[]{tracksubmit, null});

        // The returned map is a new instance on every call, so changes a caller makes to it are
        // not seen by later calls to this method.
        return m;

    }

    /**
     * Has the same effect as writing the public field directly. Call it before any getter, because
     * the getters read the locale only while they run.
     */
    public void setCurrentLocale(Locale currentLocale) {
        this.currentLocale = currentLocale;
    }


}
