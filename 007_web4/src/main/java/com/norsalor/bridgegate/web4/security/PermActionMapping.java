/*
 * Builds four sorted lookup tables that describe a four-level menu of permissions: main menus,
 * sub-menus, tabs and actions. A caller creates the object with a locale and must call
 * createGlobalMaps to fill the tables. It then reads them through the getters. Until that call
 * every table is empty and getDic returns null. createGlobalMaps takes its labels from a
 * PermActionDictionary set to the stored locale and adds a position code to each entry. Each key
 * names a node followed by its ancestors, joined by underscores, so an entry's key tells which
 * parent entries it sits under.
 */
package com.norsalor.bridgegate.web4.security;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every value put into any of the four maps is a three-element array. The first two elements come
 * from the dictionary entry picked for that node, or are literals or null in a few rows. The third
 * is a position code. The code reverses the key's order and alternates kinds of marks by level: a
 * letter for a main menu, a number then that letter for a sub-menu, a letter then the sub-menu's
 * code for a tab, and a number then the tab's code for an action.
 */
public class PermActionMapping {
    
    /**
     * Main-menu entries keyed by one name: dashboard, ops, admin or support, with the
     * single-letter codes a, b, c and e. As a TreeMap it iterates in alphabetical key order, not
     * put order or code order, so admin comes before dashboard although admin's code is c and
     * dashboard's is a.
     */
    private Map<String, String[]> mainSortMnu = new TreeMap<>();
    /**
     * Sub-menu entries keyed as sub_main, for example bam_dashboard with code 1_a. The key's last
     * segment names the main-menu key the entry belongs to.
     */
    private Map<String, String[]> subSortMnu = new TreeMap<>();
    /**
     * Tab entries keyed as tab_sub_main, for example home_bam_dashboard with code a_1_a. One key,
     * hist_exec_prtl_proc_ops, carries an extra segment, so splitting tab keys on underscores does
     * not always give three parts.
     */
    private Map<String, String[]> tabSortMnu = new TreeMap<>();
    /**
     * Action entries keyed as action_tab_sub_main, such as view_notifications_bam_dashboard with
     * code 1_b_1_a. The key prefix is not always the dictionary name it reads; for example,
     * new_rules_bam_dashboard reads n3w. Several action keys have more than four segments.
     */
    private Map<String, String[]> actSortMnu = new TreeMap<>();

    /**
     * Dictionary that supplies the label pairs. It is null until createGlobalMaps or setDic
     * assigns it.
     */
    private PermActionDictionary dic;
    /**
     * Locale handed to the dictionary when createGlobalMaps runs. Changing it later does not touch
     * entries already built.
     */
    private Locale currentLocale;
    
    /**
     * Stores the locale only. The four maps stay empty and dic stays null until createGlobalMaps
     * is called.
     */
    public PermActionMapping(Locale loc) {
        this.currentLocale = loc;
    }
    
    /**
     * Fills all four maps in one pass, block by block for each main menu. Each row reads one entry
     * from the matching dictionary map and copies its elements 0 and 1 into a new array, with the
     * position code appended. If a dictionary map has no entry for a looked-up name, get returns
     * null and indexing it throws NullPointerException, leaving the maps partly filled. Calling
     * again puts the same keys, and TreeMap.put replaces the old arrays rather than adding
     * duplicates.
     */
    public void createGlobalMaps() 
    {
        // A new dictionary is built on every call, so one assigned earlier through setDic is
        // replaced and not used here.
        this.dic = new PermActionDictionary();
        // The locale is handed over before any of the dictionary's menu maps are read below.
        this.dic.setCurrentLocale(this.currentLocale);
        
        // Each dictionary map is read once and then indexed by short names. One name can feed many
        // rows; view, list, edit and delete are reused across many tabs.
        Map<String, String[]> mainMnu = this.dic.getMainMenuItems();
        Map<String, String[]> subMnu = this.dic.getSubMenuItems();
        Map<String, String[]> tabMnu = this.dic.getTabMenuItems();
        Map<String, String[]> actMnu = this.dic.getActionMenuItems();
        
        // main menu
        this.mainSortMnu.put("dashboard", new String[]{mainMnu.get("dashboard")[0], mainMnu.get("dashboard")[1], "a"});
        // main-1 - Dashboard
        this.subSortMnu.put("bam_dashboard", new String[]{subMnu.get("bam")[0], subMnu.get("bam")[1], "1_a"});
        // Tab keys prepend the tab name to the sub-menu key bam_dashboard. The code a_1_a puts tab
        // a under sub-menu 1 of main menu a.
        this.tabSortMnu.put("home_bam_dashboard", new String[]{tabMnu.get("main")[0], tabMnu.get("main")[1], "a_1_a"});
        this.tabSortMnu.put("notifications_bam_dashboard", new String[]{tabMnu.get("notif")[0], tabMnu.get("notif")[1], "b_1_a"});
        // Action codes grow by prefixing a number: 1_b_1_a is action 1 of tab b (notifications) in
        // sub-menu 1_a.
        this.actSortMnu.put("view_notifications_bam_dashboard", new String[]{actMnu.get("view")[0], actMnu.get("view")[1], "1_b_1_a"});
        this.actSortMnu.put("resolve_notifications_bam_dashboard", new String[]{actMnu.get("resolve")[0], actMnu.get("resolve")[1], "2_b_1_a"});
        this.tabSortMnu.put("rules_bam_dashboard", new String[]{tabMnu.get("rules")[0], tabMnu.get("rules")[1], "c_1_a"});
        this.actSortMnu.put("view_rules_bam_dashboard", new String[]{actMnu.get("view")[0], actMnu.get("view")[1], "1_c_1_a"});
        this.actSortMnu.put("edit_rules_bam_dashboard", new String[]{actMnu.get("edit")[0], actMnu.get("edit")[1], "2_c_1_a"});
        // The key prefix new differs from the dictionary name n3w it reads. Code 3_c_1_a makes it
        // the third action of the rules tab.
        this.actSortMnu.put("new_rules_bam_dashboard", new String[]{actMnu.get("n3w")[0], actMnu.get("n3w")[1], "3_c_1_a"});
        // A tab may have no action rows; conn_bam_dashboard stands alone at code d_1_a.
        this.tabSortMnu.put("conn_bam_dashboard", new String[]{tabMnu.get("conn")[0], tabMnu.get("conn")[1], "d_1_a"});
        // main-2 - Charts
        this.subSortMnu.put("home_dashboard", new String[]{subMnu.get("charts")[0], subMnu.get("charts")[1], "2_a"});
        // The charts sub-menu is keyed home_dashboard, so its tab key becomes home_home_dashboard
        // and reads the tab dictionary's home entry.
        this.tabSortMnu.put("home_home_dashboard", new String[]{tabMnu.get("home")[0], tabMnu.get("home")[1], "a_2_a"});
        // Both label slots are null and only the code 1_a_2_a is set, so any reader of elements 0
        // or 1 of this entry has to handle null.
        this.actSortMnu.put("home_home_home_dashboard", new String[]{null, null, "1_a_2_a"});
        // main-3 - Reports
        this.subSortMnu.put("reports_dashboard", new String[]{subMnu.get("reports")[0], subMnu.get("reports")[1], "3_a"});
        this.tabSortMnu.put("hom3_reports_dashboard", new String[]{tabMnu.get("hom3")[0], tabMnu.get("hom3")[1], "a_3_a"});
        // Like the charts tab's action, this entry has null labels and carries only the code
        // 1_a_3_a. The hom3 spelling is used in both the key and the dictionary lookup.
        this.actSortMnu.put("hom3_hom3_reports_dashboard", new String[]{null, null, "1_a_3_a"});
        // main-4 - Tracking Reports
        this.subSortMnu.put("treports_dashboard", new String[]{subMnu.get("treports")[0], subMnu.get("treports")[1], "4_a"});
        this.tabSortMnu.put("trackreport_treports_dashboard", new String[]{tabMnu.get("trackreport")[0], tabMnu.get("trackreport")[1], "a_4_a"});
        // tracksubmit is the only action of the trackreport tab, code 1_a_4_a, so the tracking
        // sub-menu is the fourth under main menu a.
        this.actSortMnu.put("tracksubmit_trackreport_treports_dashboard", new String[]{actMnu.get("tracksubmit")[0], actMnu.get("tracksubmit")[1], "1_a_4_a"});
        
        
        // main menu
        this.mainSortMnu.put("ops", new String[]{mainMnu.get("ops")[0], mainMnu.get("ops")[1], "b"});
        // main-1 - Processes
        this.subSortMnu.put("proc_ops", new String[]{subMnu.get("proc")[0], subMnu.get("proc")[1], "1_b"});
        // Main menu b begins here, and every code in the processes block ends in _1_b.
        this.tabSortMnu.put("actvtxn_proc_ops", new String[]{tabMnu.get("actvtxn")[0], tabMnu.get("actvtxn")[1], "a_1_b"});
        this.actSortMnu.put("list_actvtxn_proc_ops", new String[]{actMnu.get("list")[0], actMnu.get("list")[1], "1_a_1_b"});
        this.tabSortMnu.put("exec_proc_ops", new String[]{tabMnu.get("exec")[0], tabMnu.get("exec")[1], "b_1_b"});
        this.actSortMnu.put("trigger_exec_proc_ops", new String[]{actMnu.get("trigger")[0], actMnu.get("trigger")[1], "1_b_1_b"});
        // file and files read separate dictionary entries and are distinct actions, codes 2_b_1_b
        // and 3_b_1_b.
        this.actSortMnu.put("file_exec_proc_ops", new String[]{actMnu.get("file")[0], actMnu.get("file")[1], "2_b_1_b"});
        this.actSortMnu.put("files_exec_proc_ops", new String[]{actMnu.get("files")[0], actMnu.get("files")[1], "3_b_1_b"});
        // The key has an extra prtl segment between exec and proc, so it does not follow the plain
        // tab_sub_main form. Its code c_1_b still makes it tab c of sub-menu 1_b, and the action
        // key below extends this longer key.
        this.tabSortMnu.put("hist_exec_prtl_proc_ops", new String[]{tabMnu.get("prtlexechistory")[0], tabMnu.get("prtlexechistory")[1], "c_1_b"});
        this.actSortMnu.put("chngstat_hist_exec_prtl_proc_ops", new String[]{actMnu.get("chngstat")[0], actMnu.get("chngstat")[1], "1_c_1_b"});
        this.tabSortMnu.put("svcs_proc_ops", new String[]{tabMnu.get("services")[0], tabMnu.get("services")[1], "d_1_b"});
        // chngstat reads the same dictionary entry as the history tab's action above. Only the key
        // and the code keep the two apart.
        this.actSortMnu.put("chngstat_svcs_proc_ops", new String[]{actMnu.get("chngstat")[0], actMnu.get("chngstat")[1], "1_d_1_b"});
        this.actSortMnu.put("list_svcs_proc_ops", new String[]{actMnu.get("list")[0], actMnu.get("list")[1], "2_d_1_b"});
        this.actSortMnu.put("chngsvcstat_svcs_proc_ops", new String[]{actMnu.get("chngsvcstat")[0], actMnu.get("chngsvcstat")[1], "3_d_1_b"});
        this.actSortMnu.put("lastruntime_svcs_proc_ops", new String[]{actMnu.get("lastruntime")[0], actMnu.get("lastruntime")[1], "4_d_1_b"});
        // The key segment msgQue is mixed-case while the dictionary name is msgqueues. TreeMap
        // compares String keys case-sensitively, so lookups must spell msgQue exactly.
        this.tabSortMnu.put("msgQue_proc_ops", new String[]{tabMnu.get("msgqueues")[0], tabMnu.get("msgqueues")[1], "e_1_b"});
        this.actSortMnu.put("edit_msgQue_proc_ops", new String[]{actMnu.get("edit")[0], actMnu.get("edit")[1], "1_e_1_b"});
        this.actSortMnu.put("delete_msgQue_proc_ops", new String[]{actMnu.get("delete")[0], actMnu.get("delete")[1], "2_e_1_b"});
        // Here the key keeps the n3w spelling, unlike new_rules_bam_dashboard, so both new and n3w
        // occur as action-key prefixes.
        this.actSortMnu.put("n3w_msgQue_proc_ops", new String[]{actMnu.get("n3w")[0], actMnu.get("n3w")[1], "3_e_1_b"});
        this.tabSortMnu.put("mngworkflow_proc_ops", new String[]{tabMnu.get("mngworkflow")[0], tabMnu.get("mngworkflow")[1], "f_1_b"});
        this.actSortMnu.put("chngwfs_mngworkflow_proc_ops", new String[]{actMnu.get("chngwfs")[0], actMnu.get("chngwfs")[1], "1_f_1_b"});
        this.actSortMnu.put("details_mngworkflow_proc_ops", new String[]{actMnu.get("details")[0], actMnu.get("details")[1], "2_f_1_b"});
        // chngwfdtls is the third and last action of the workflow tab, code 3_f_1_b.
        this.actSortMnu.put("chngwfdtls_mngworkflow_proc_ops", new String[]{actMnu.get("chngwfdtls")[0], actMnu.get("chngwfdtls")[1], "3_f_1_b"});
        // main-2 - Transactions
        this.subSortMnu.put("txn_ops", new String[]{subMnu.get("txn")[0], subMnu.get("txn")[1], "2_b"});
        // The transactions sub-menu starts its tabs at a again, because tab letters restart in
        // each sub-menu.
        this.tabSortMnu.put("search_txn_ops", new String[]{tabMnu.get("search")[0], tabMnu.get("search")[1], "a_2_b"});
        this.actSortMnu.put("list_search_txn_ops", new String[]{actMnu.get("list")[0], actMnu.get("list")[1], "1_a_2_b"});
        // The first slot is the literal dtl instead of a dictionary lookup and the second is null,
        // so no tab-dictionary entry is read for this tab.
        this.tabSortMnu.put("dtl_txn_ops", new String[]{"dtl", null, "b_2_b"});
        this.actSortMnu.put("view_dtl_txn_ops", new String[]{actMnu.get("view")[0], actMnu.get("view")[1], "1_b_2_b"});
        this.actSortMnu.put("item_dtl_txn_ops", new String[]{actMnu.get("item")[0], actMnu.get("item")[1], "2_b_2_b"});
        this.actSortMnu.put("edit_dtl_txn_ops", new String[]{actMnu.get("edit")[0], actMnu.get("edit")[1], "3_b_2_b"});
        this.actSortMnu.put("download_dtl_txn_ops", new String[]{actMnu.get("download")[0], actMnu.get("download")[1], "4_b_2_b"});
        this.actSortMnu.put("upload_dtl_txn_ops", new String[]{actMnu.get("upload")[0], actMnu.get("upload")[1], "5_b_2_b"});
        this.actSortMnu.put("file_dtl_txn_ops", new String[]{actMnu.get("file")[0], actMnu.get("file")[1], "6_b_2_b"});
        // reproc closes the detail tab at action 7; numbering in this tab runs 1 to 7 with no
        // gaps.
        this.actSortMnu.put("reproc_dtl_txn_ops", new String[]{actMnu.get("reproc")[0], actMnu.get("reproc")[1], "7_b_2_b"});
        this.tabSortMnu.put("summary_txn_ops", new String[]{tabMnu.get("summary")[0], tabMnu.get("summary")[1], "c_2_b"});
        // The key prefix link reads the dictionary entry named summarylink.
        this.actSortMnu.put("link_summary_txn_ops", new String[]{actMnu.get("summarylink")[0], actMnu.get("summarylink")[1], "1_c_2_b"});
        this.actSortMnu.put("list_summary_txn_ops", new String[]{actMnu.get("list")[0], actMnu.get("list")[1], "2_c_2_b"});
        // The queued tab, d_2_b, closes sub-menu 2_b and has no actions beneath it.
        this.tabSortMnu.put("queued_txn_ops", new String[]{tabMnu.get("txnqueued")[0], tabMnu.get("txnqueued")[1], "d_2_b"});
        // main-3 - Schedules
        this.subSortMnu.put("schedadmin_ops", new String[]{subMnu.get("schedadmin")[0], subMnu.get("schedadmin")[1], "3_b"});
        this.tabSortMnu.put("sched_schedadmin_ops", new String[]{tabMnu.get("sched")[0], tabMnu.get("sched")[1], "a_3_b"});
        this.actSortMnu.put("list_sched_schedadmin_ops", new String[]{actMnu.get("list")[0], actMnu.get("list")[1], "1_a_3_b"});
        this.actSortMnu.put("view_sched_schedadmin_ops", new String[]{actMnu.get("view")[0], actMnu.get("view")[1], "2_a_3_b"});
        this.actSortMnu.put("n3w_sched_schedadmin_ops", new String[]{actMnu.get("n3w")[0], actMnu.get("n3w")[1], "3_a_3_b"});
        this.actSortMnu.put("edit_sched_schedadmin_ops", new String[]{actMnu.get("edit")[0], actMnu.get("edit")[1], "4_a_3_b"});
        this.actSortMnu.put("delete_sched_schedadmin_ops", new String[]{actMnu.get("delete")[0], actMnu.get("delete")[1], "5_a_3_b"});
        // tree reads its own dictionary entry; the migration wizard reuses the same entry at
        // 1_a_3_c.
        this.actSortMnu.put("tree_sched_schedadmin_ops", new String[]{actMnu.get("tree")[0], actMnu.get("tree")[1], "6_a_3_b"});
        this.actSortMnu.put("chngstat_sched_schedadmin_ops", new String[]{actMnu.get("chngstat")[0], actMnu.get("chngstat")[1], "7_a_3_b"});
        this.tabSortMnu.put("cal_schedadmin_ops", new String[]{tabMnu.get("cal")[0], tabMnu.get("cal")[1], "b_3_b"});
        this.actSortMnu.put("n3w_cal_schedadmin_ops", new String[]{actMnu.get("n3w")[0], actMnu.get("n3w")[1], "1_b_3_b"});
        this.actSortMnu.put("edit_cal_schedadmin_ops", new String[]{actMnu.get("edit")[0], actMnu.get("edit")[1], "2_b_3_b"});
        this.actSortMnu.put("delete_cal_schedadmin_ops", new String[]{actMnu.get("delete")[0], actMnu.get("delete")[1], "3_b_3_b"});
        this.tabSortMnu.put("queues_schedadmin_ops", new String[]{tabMnu.get("queues")[0], tabMnu.get("queues")[1], "c_3_b"});
        // The queues and scheduler tabs, c_3_b and d_3_b, have no action rows.
        this.tabSortMnu.put("scheduler_schedadmin_ops", new String[]{tabMnu.get("scheduler")[0], tabMnu.get("scheduler")[1], "d_3_b"});
        // main-4 - CloudDrive
        this.subSortMnu.put("clouddrive_ops", new String[]{subMnu.get("clouddrive")[0], subMnu.get("clouddrive")[1], "4_b"});
        this.tabSortMnu.put("cloud_clouddrive_ops", new String[]{tabMnu.get("cloud")[0], tabMnu.get("cloud")[1], "a_4_b"});
        // The branding tab b_4_b is put before the actions of tab a. Insertion order has no effect
        // because TreeMap orders by key, and the codes, not put order, record each entry's
        // position.
        this.tabSortMnu.put("branding_clouddrive_ops", new String[]{tabMnu.get("branding")[0], tabMnu.get("branding")[1], "b_4_b"});
        this.actSortMnu.put("send_cloud_clouddrive_ops", new String[]{actMnu.get("send")[0], actMnu.get("send")[1], "1_a_4_b"});
        this.actSortMnu.put("sharedlinks_cloud_clouddrive_ops", new String[]{actMnu.get("sharedlinks")[0], actMnu.get("sharedlinks")[1], "2_a_4_b"});
        this.actSortMnu.put("upload_cloud_clouddrive_ops", new String[]{actMnu.get("upload")[0], actMnu.get("upload")[1], "3_a_4_b"});
        this.actSortMnu.put("viewsendlink_cloud_clouddrive_ops", new String[]{actMnu.get("viewsendlink")[0], actMnu.get("send")[1], "4_a_4_b"});
        this.actSortMnu.put("delete_cloud_clouddrive_ops", new String[]{actMnu.get("delete")[0], actMnu.get("delete")[1], "5_a_4_b"});
        this.actSortMnu.put("history_cloud_clouddrive_ops", new String[]{actMnu.get("history")[0], actMnu.get("history")[1], "6_a_4_b"});
        this.actSortMnu.put("download_cloud_clouddrive_ops", new String[]{actMnu.get("download")[0], actMnu.get("download")[1], "7_a_4_b"});
        this.actSortMnu.put("createfolder_cloud_clouddrive_ops", new String[]{actMnu.get("createfolder")[0], actMnu.get("createfolder")[1], "8_a_4_b"});
        this.actSortMnu.put("cleanuptask_cloud_clouddrive_ops", new String[]{actMnu.get("cleanuptask")[0], actMnu.get("cleanuptask")[1], "9_a_4_b"});
        // Action numbers pass 9 without padding, giving 10_a_4_b. As plain strings, 10_a_4_b sorts
        // before 2_a_4_b because '1' is less than '2', so code ordering by these values that wants
        // 2 before 10 has to compare the leading number as a number.
        this.actSortMnu.put("sendpopup_cloud_clouddrive_ops", new String[]{actMnu.get("sendpopup")[0], actMnu.get("sendpopup")[1], "10_a_4_b"});
        this.actSortMnu.put("fetchlink_cloud_clouddrive_ops", new String[]{actMnu.get("fetchlink")[0], actMnu.get("fetchlink")[1], "11_a_4_b"});
        this.actSortMnu.put("connectsites_cloud_clouddrive_ops", new String[]{actMnu.get("connectsites")[0], actMnu.get("connectsites")[1], "12_a_4_b"});
        // The key extends the connectsites action's key, but the code 13_a_4_b makes it a sibling
        // action of tab a rather than a level below connectsites. Codes have no nested action
        // levels.
        this.actSortMnu.put("activity_connectsites_cloud_clouddrive_ops", new String[]{actMnu.get("activity")[0], actMnu.get("activity")[1], "13_a_4_b"});
        this.actSortMnu.put("stats_connectsites_cloud_clouddrive_ops", new String[]{actMnu.get("stats")[0], actMnu.get("stats")[1], "14_a_4_b"});
        this.actSortMnu.put("log_connectsites_cloud_clouddrive_ops", new String[]{actMnu.get("log")[0], actMnu.get("log")[1], "15_a_4_b"});
        this.actSortMnu.put("tracking_connectsites_cloud_clouddrive_ops", new String[]{actMnu.get("tracking")[0], actMnu.get("tracking")[1], "16_a_4_b"});
        // The dictionary name contains slashes, connect/sites/stats. The map key lists the same
        // words reversed and joined by underscores after the action name.
        this.actSortMnu.put("stats_sites_connect_cloud_clouddrive_ops", new String[]{actMnu.get("connect/sites/stats")[0], actMnu.get("connect/sites/stats")[1], "17_a_4_b"});
        this.actSortMnu.put("log_sites_connect_cloud_clouddrive_ops", new String[]{actMnu.get("connect/sites/log")[0], actMnu.get("connect/sites/log")[1], "18_a_4_b"});
        // Last cloud-drive action, code 19_a_4_b. The cloud tab holds 19 actions numbered without
        // gaps.
        this.actSortMnu.put("tracking_sites_connect_cloud_clouddrive_ops", new String[]{actMnu.get("connect/sites/tracking")[0], actMnu.get("connect/sites/tracking")[1], "19_a_4_b"});
        
        
        // main menu
        this.mainSortMnu.put("admin", new String[]{mainMnu.get("admin")[0], mainMnu.get("admin")[1], "c"});
        // main-1 - User Management
        this.subSortMnu.put("usracc_admin", new String[]{subMnu.get("usracc")[0], subMnu.get("usracc")[1], "1_c"});
        // Main menu c begins with sub-menu 1_c, and every code in this user block ends in _1_c.
        this.tabSortMnu.put("acc_usracc_admin", new String[]{tabMnu.get("acc")[0], tabMnu.get("acc")[1], "a_1_c"});
        this.actSortMnu.put("list_acc_usracc_admin", new String[]{actMnu.get("list")[0], actMnu.get("list")[1], "1_a_1_c"});
        this.actSortMnu.put("view_acc_usracc_admin", new String[]{actMnu.get("view")[0], actMnu.get("view")[1], "2_a_1_c"});
        this.actSortMnu.put("n3w_acc_usracc_admin", new String[]{actMnu.get("n3w")[0], actMnu.get("n3w")[1], "3_a_1_c"});
        this.actSortMnu.put("edit_acc_usracc_admin", new String[]{actMnu.get("edit")[0], actMnu.get("edit")[1], "4_a_1_c"});
        this.actSortMnu.put("delete_acc_usracc_admin", new String[]{actMnu.get("delete")[0], actMnu.get("delete")[1], "5_a_1_c"});
        this.actSortMnu.put("chgaccadmin_acc_usracc_admin", new String[]{actMnu.get("chgaccadmin")[0], actMnu.get("chgaccadmin")[1], "6_a_1_c"});
        this.tabSortMnu.put("usr_usracc_admin", new String[]{tabMnu.get("usr")[0], tabMnu.get("usr")[1], "b_1_c"});
        this.actSortMnu.put("list_usr_usracc_admin", new String[]{actMnu.get("list")[0], actMnu.get("list")[1], "1_b_1_c"});
        this.actSortMnu.put("view_usr_usracc_admin", new String[]{actMnu.get("view")[0], actMnu.get("view")[1], "2_b_1_c"});
        this.actSortMnu.put("n3w_usr_usracc_admin", new String[]{actMnu.get("n3w")[0], actMnu.get("n3w")[1], "3_b_1_c"});
        this.actSortMnu.put("edit_usr_usracc_admin", new String[]{actMnu.get("edit")[0], actMnu.get("edit")[1], "4_b_1_c"});
        this.actSortMnu.put("delete_usr_usracc_admin", new String[]{actMnu.get("delete")[0], actMnu.get("delete")[1], "5_b_1_c"});
        // resetpwd is action 6 of the users tab, b_1_c. The tab's actions run 1 to 10.
        this.actSortMnu.put("resetpwd_usr_usracc_admin", new String[]{actMnu.get("resetpwd")[0], actMnu.get("resetpwd")[1], "6_b_1_c"});
        this.actSortMnu.put("contact_usr_usracc_admin", new String[]{actMnu.get("contact")[0], actMnu.get("contact")[1], "7_b_1_c"});
        this.actSortMnu.put("hist_usr_usracc_admin", new String[]{actMnu.get("hist")[0], actMnu.get("hist")[1], "8_b_1_c"});
        this.actSortMnu.put("testemail_usr_usracc_admin", new String[]{actMnu.get("testemail")[0], actMnu.get("testemail")[1], "9_b_1_c"});
        // cpassword is action 10 of the users tab, continuing the unpadded numbering.
        this.actSortMnu.put("cpassword_usr_usracc_admin", new String[]{actMnu.get("cpassword")[0], actMnu.get("cpassword")[1], "10_b_1_c"});
        // Tab letters skip c: the authentication tab is d_1_c right after b_1_c, so letters give
        // positions that need not be contiguous.
        this.tabSortMnu.put("authsvc_usracc_admin", new String[]{tabMnu.get("authsvc")[0], tabMnu.get("authsvc")[1], "d_1_c"});
        this.actSortMnu.put("list_authsvc_usracc_admin", new String[]{actMnu.get("list")[0], actMnu.get("list")[1], "1_d_1_c"});
        this.actSortMnu.put("n3w_authsvc_usracc_admin", new String[]{actMnu.get("n3w")[0], actMnu.get("n3w")[1], "2_d_1_c"});
        this.actSortMnu.put("edit_authsvc_usracc_admin", new String[]{actMnu.get("edit")[0], actMnu.get("edit")[1], "3_d_1_c"});
        this.actSortMnu.put("test_authsvc_usracc_admin", new String[]{actMnu.get("test")[0], actMnu.get("test")[1], "4_d_1_c"});
        this.actSortMnu.put("delete_authsvc_usracc_admin", new String[]{actMnu.get("delete")[0], actMnu.get("delete")[1], "5_d_1_c"});
        this.actSortMnu.put("saml_authsvc_usracc_admin", new String[]{actMnu.get("saml")[0], actMnu.get("saml")[1], "6_d_1_c"});
        this.tabSortMnu.put("userinteractions_usracc_admin", new String[]{tabMnu.get("userinteractions")[0], tabMnu.get("userinteractions")[1], "e_1_c"});
        // list is the only action under the user-interactions tab, e_1_c.
        this.actSortMnu.put("list_userinteractions_usracc_admin", new String[]{actMnu.get("list")[0], actMnu.get("list")[1], "1_e_1_c"});
        // main-2 - System Management
        this.subSortMnu.put("servmgmt_admin", new String[]{subMnu.get("servmgmt")[0], subMnu.get("servmgmt")[1], "2_c"});
        // The cluster tab holds 27 actions, from 1_a_2_c to 27_a_2_c.
        this.tabSortMnu.put("clstr_servmgmt_admin", new String[]{tabMnu.get("clstr")[0], tabMnu.get("clstr")[1], "a_2_c"});
        this.actSortMnu.put("chart_clstr_servmgmt_admin", new String[]{actMnu.get("chart")[0], actMnu.get("chart")[1], "1_a_2_c"});
        this.actSortMnu.put("log_clstr_servmgmt_admin", new String[]{actMnu.get("log")[0], actMnu.get("log")[1], "2_a_2_c"});
        this.actSortMnu.put("uploadzip_clstr_servmgmt_admin", new String[]{actMnu.get("uploadzip")[0], actMnu.get("uploadzip")[1], "3_a_2_c"});
        // Slot 0 is the literal memchart and slot 1 copies the chart entry's second element, so
        // this action shares chart's second label.
        this.actSortMnu.put("memchart_clstr_servmgmt_admin", new String[]{"memchart", actMnu.get("chart")[1], "4_a_2_c"});
        // The key prefix certmgr reads the dictionary entry certform.
        this.actSortMnu.put("certmgr_clstr_servmgmt_admin", new String[]{actMnu.get("certform")[0], actMnu.get("certform")[1], "5_a_2_c"});
        this.actSortMnu.put("addcert_clstr_servmgmt_admin", new String[]{actMnu.get("addcert")[0], actMnu.get("addcert")[1], "6_a_2_c"});
        this.actSortMnu.put("createcert_clstr_servmgmt_admin", new String[]{actMnu.get("createcert")[0], actMnu.get("createcert")[1], "7_a_2_c"});
        this.actSortMnu.put("delete_clstr_servmgmt_admin", new String[]{actMnu.get("delete")[0], actMnu.get("delete")[1], "8_a_2_c"});
        this.actSortMnu.put("download_clstr_servmgmt_admin", new String[]{actMnu.get("download")[0], actMnu.get("download")[1], "9_a_2_c"});
        this.actSortMnu.put("addsubmit_clstr_servmgmt_admin", new String[]{actMnu.get("addsubmit")[0], actMnu.get("addsubmit")[1], "10_a_2_c"});
        this.actSortMnu.put("createsubmit_clstr_servmgmt_admin", new String[]{actMnu.get("createsubmit")[0], actMnu.get("createsubmit")[1], "11_a_2_c"});
        this.actSortMnu.put("restore_clstr_servmgmt_admin", new String[]{actMnu.get("restore")[0], actMnu.get("restore")[1], "12_a_2_c"});
        this.actSortMnu.put("restoresubmit_clstr_servmgmt_admin", new String[]{actMnu.get("restoresubmit")[0], actMnu.get("restoresubmit")[1], "13_a_2_c"});
        this.actSortMnu.put("upload_clstr_servmgmt_admin", new String[]{actMnu.get("upload")[0], actMnu.get("upload")[1], "14_a_2_c"});
        this.actSortMnu.put("restorekeystore_clstr_servmgmt_admin", new String[]{actMnu.get("restorekeystore")[0], actMnu.get("restorekeystore")[1], "15_a_2_c"});
        this.actSortMnu.put("log4j_clstr_servmgmt_admin", new String[]{actMnu.get("log4j")[0], actMnu.get("log4j")[1], "16_a_2_c"});
        this.actSortMnu.put("logworkflow_clstr_servmgmt_admin", new String[]{actMnu.get("logworkflow")[0], actMnu.get("logworkflow")[1], "17_a_2_c"});
        this.actSortMnu.put("kerberos_clstr_servmgmt_admin", new String[]{actMnu.get("kerberos")[0], actMnu.get("kerberos")[1], "18_a_2_c"});
        this.actSortMnu.put("bkgrdproc_clstr_servmgmt_admin", new String[]{actMnu.get("bkgrdproc")[0], actMnu.get("bkgrdproc")[1], "19_a_2_c"});
        // The key bkgrdproclist reads the shared list entry rather than an entry of its own.
        this.actSortMnu.put("bkgrdproclist_clstr_servmgmt_admin", new String[]{actMnu.get("list")[0], actMnu.get("list")[1], "20_a_2_c"});
        this.actSortMnu.put("config_clstr_servmgmt_admin", new String[]{actMnu.get("config")[0], actMnu.get("config")[1], "21_a_2_c"});
        this.actSortMnu.put("configchngstat_clstr_servmgmt_admin", new String[]{actMnu.get("chngstat")[0], actMnu.get("chngstat")[1], "22_a_2_c"});
        // configchngstat and configsave read the shared chngstat and save entries; only the config
        // prefix in the key tells them apart.
        this.actSortMnu.put("configsave_clstr_servmgmt_admin", new String[]{actMnu.get("save")[0], actMnu.get("save")[1], "23_a_2_c"});
        // Slot 0 is the literal configdownload and slot 1 comes from the save entry. The key
        // spells dwnldFile with a capital F, and keys match case-sensitively.
        this.actSortMnu.put("configdwnldFile_clstr_servmgmt_admin", new String[]{"configdownload", actMnu.get("save")[1], "24_a_2_c"});
        this.actSortMnu.put("configfilecontents_clstr_servmgmt_admin", new String[]{actMnu.get("filecontents")[0], actMnu.get("filecontents")[1], "25_a_2_c"});
        this.actSortMnu.put("configsavefilecontents_clstr_servmgmt_admin", new String[]{actMnu.get("savefilecontents")[0], actMnu.get("savefilecontents")[1], "26_a_2_c"});
        // uploadsubmit ends the cluster tab at action 27.
        this.actSortMnu.put("uploadsubmit_clstr_servmgmt_admin", new String[]{actMnu.get("uploadsubmit")[0], actMnu.get("uploadsubmit")[1], "27_a_2_c"});
        // The database-pool tab is c_2_c, with no tab b in this sub-menu, and it has no actions.
        this.tabSortMnu.put("dbpool_servmgmt_admin", new String[]{tabMnu.get("dbpool")[0], tabMnu.get("dbpool")[1], "c_2_c"});
        this.tabSortMnu.put("ftpstats_servmgmt_admin", new String[]{tabMnu.get("ftpstats")[0], tabMnu.get("ftpstats")[1], "d_2_c"});
        this.actSortMnu.put("view_ftpstats_servmgmt_admin", new String[]{actMnu.get("view")[0], actMnu.get("view")[1], "1_d_2_c"});
        this.actSortMnu.put("config_ftpstats_servmgmt_admin", new String[]{actMnu.get("config")[0], actMnu.get("config")[1], "2_d_2_c"});
        // report, chart and list reappear under the AS2 statistics tab with the same numbers, 3 to
        // 5.
        this.actSortMnu.put("report_ftpstats_servmgmt_admin", new String[]{actMnu.get("report")[0], actMnu.get("report")[1], "3_d_2_c"});
        this.actSortMnu.put("chart_ftpstats_servmgmt_admin", new String[]{actMnu.get("chart")[0], actMnu.get("chart")[1], "4_d_2_c"});
        this.actSortMnu.put("list_ftpstats_servmgmt_admin", new String[]{actMnu.get("list")[0], actMnu.get("list")[1], "5_d_2_c"});
        this.tabSortMnu.put("sshstats_servmgmt_admin", new String[]{tabMnu.get("sshstats")[0], tabMnu.get("sshstats")[1], "e_2_c"});
        this.actSortMnu.put("view_sshstats_servmgmt_admin", new String[]{actMnu.get("view")[0], actMnu.get("view")[1], "1_e_2_c"});
        this.tabSortMnu.put("as2stats_servmgmt_admin", new String[]{tabMnu.get("as2stats")[0], tabMnu.get("as2stats")[1], "f_2_c"});
        this.actSortMnu.put("view_as2stats_servmgmt_admin", new String[]{actMnu.get("view")[0], actMnu.get("view")[1], "1_f_2_c"});
        this.actSortMnu.put("config_as2stats_servmgmt_admin", new String[]{actMnu.get("config")[0], actMnu.get("config")[1], "2_f_2_c"});
        this.actSortMnu.put("report_as2stats_servmgmt_admin", new String[]{actMnu.get("report")[0], actMnu.get("report")[1], "3_f_2_c"});
        this.actSortMnu.put("chart_as2stats_servmgmt_admin", new String[]{actMnu.get("chart")[0], actMnu.get("chart")[1], "4_f_2_c"});
        this.actSortMnu.put("list_as2stats_servmgmt_admin", new String[]{actMnu.get("list")[0], actMnu.get("list")[1], "5_f_2_c"});
        // The system-schedules tab jumps from f to j; letters g to i are not used in sub-menu 2_c.
        this.tabSortMnu.put("sysscheds_servmgmt_admin", new String[]{tabMnu.get("sysscheds")[0], tabMnu.get("sysscheds")[1], "j_2_c"});
        this.actSortMnu.put("edit_sysscheds_servmgmt_admin", new String[]{actMnu.get("edit")[0], actMnu.get("edit")[1], "1_j_2_c"});
        this.actSortMnu.put("chngstat_sysscheds_servmgmt_admin", new String[]{actMnu.get("chngstat")[0], actMnu.get("chngstat")[1], "2_j_2_c"});
        // The key segment restore reads the dictionary name restoretranhistory. This tab key,
        // restore_servmgmt_admin, is distinct from the cluster action key
        // restore_clstr_servmgmt_admin.
        this.tabSortMnu.put("restore_servmgmt_admin", new String[]{tabMnu.get("restoretranhistory")[0], tabMnu.get("restoretranhistory")[1], "k_2_c"});
        // The action key prefix edit reads the restore entry, not edit.
        this.actSortMnu.put("edit_restore_servmgmt_admin", new String[]{actMnu.get("restore")[0], actMnu.get("restore")[1], "1_k_2_c"});
        // main-3 - Migration
        this.subSortMnu.put("mig_admin", new String[]{subMnu.get("mig")[0], subMnu.get("mig")[1], "3_c"});
        this.tabSortMnu.put("wiz_mig_admin", new String[]{tabMnu.get("wiz")[0], tabMnu.get("wiz")[1], "a_3_c"});
        this.actSortMnu.put("tree_wiz_mig_admin", new String[]{actMnu.get("tree")[0], actMnu.get("tree")[1], "1_a_3_c"});
        this.actSortMnu.put("step0_wiz_mig_admin", new String[]{actMnu.get("step0")[0], actMnu.get("step0")[1], "2_a_3_c"});
        this.actSortMnu.put("step1_wiz_mig_admin", new String[]{actMnu.get("step1")[0], actMnu.get("step1")[1], "3_a_3_c"});
        this.actSortMnu.put("step2_wiz_mig_admin", new String[]{actMnu.get("step2")[0], actMnu.get("step2")[1], "4_a_3_c"});
        this.actSortMnu.put("step3_wiz_mig_admin", new String[]{actMnu.get("step3")[0], actMnu.get("step3")[1], "5_a_3_c"});
        this.actSortMnu.put("step4_wiz_mig_admin", new String[]{actMnu.get("step4")[0], actMnu.get("step4")[1], "6_a_3_c"});
        // rpt reads the report entry and sits between step4 and step5. So step5 is action 8 and
        // step6 is action 9, not 6 and 7.
        this.actSortMnu.put("rpt_wiz_mig_admin", new String[]{actMnu.get("report")[0], actMnu.get("report")[1], "7_a_3_c"});
        this.actSortMnu.put("step5_wiz_mig_admin", new String[]{actMnu.get("step5")[0], actMnu.get("step5")[1], "8_a_3_c"});
        this.actSortMnu.put("step6_wiz_mig_admin", new String[]{actMnu.get("step6")[0], actMnu.get("step6")[1], "9_a_3_c"});
        // main-4 - Sites
        this.subSortMnu.put("connectmgmt_admin", new String[]{subMnu.get("connectmgmt")[0], subMnu.get("connectmgmt")[1], "4_c"});
        // Site tab codes end in _4_c. Several action names, such as stats, activity and tracking,
        // repeat ones under cloud drive, but here the keys end in connectmgmt_admin.
        this.tabSortMnu.put("sites_connectmgmt_admin", new String[]{tabMnu.get("sites")[0], tabMnu.get("sites")[1], "a_4_c"});
        this.actSortMnu.put("edit_sites_connectmgmt_admin", new String[]{actMnu.get("edit")[0], actMnu.get("edit")[1], "1_a_4_c"});
        this.actSortMnu.put("delete_sites_connectmgmt_admin", new String[]{actMnu.get("delete")[0], actMnu.get("delete")[1], "2_a_4_c"});
        // new prefix reading n3w, as in the rules tab.
        this.actSortMnu.put("new_sites_connectmgmt_admin", new String[]{actMnu.get("n3w")[0], actMnu.get("n3w")[1], "3_a_4_c"});
        this.actSortMnu.put("save_sites_connectmgmt_admin", new String[]{actMnu.get("save")[0], actMnu.get("save")[1], "4_a_4_c"});
        this.actSortMnu.put("stats_sites_connectmgmt_admin", new String[]{actMnu.get("stats")[0], actMnu.get("stats")[1], "5_a_4_c"});
        this.actSortMnu.put("ssh_sites_connectmgmt_admin", new String[]{actMnu.get("ssh")[0], actMnu.get("ssh")[1], "6_a_4_c"});
        this.actSortMnu.put("activity_sites_connectmgmt_admin", new String[]{actMnu.get("activity")[0], actMnu.get("activity")[1], "7_a_4_c"});
        this.actSortMnu.put("tracking_sites_connectmgmt_admin", new String[]{actMnu.get("tracking")[0], actMnu.get("tracking")[1], "8_a_4_c"});
        // main-5 - Repositories
        this.subSortMnu.put("repo_admin", new String[]{subMnu.get("repomgmt")[0], subMnu.get("repomgmt")[1], "5_c"});
        // The sub-menu just above is keyed repo_admin though it reads repomgmt, and this tab key
        // tp_repo_admin reads tpform. Tab keys in this block extend repo_admin so that they fall
        // under it by key.
        this.tabSortMnu.put("tp_repo_admin", new String[]{tabMnu.get("tpform")[0], tabMnu.get("tpform")[1], "a_5_c"});
        this.actSortMnu.put("tpsubmit_tp_repo_admin", new String[]{actMnu.get("tpsubmit")[0], actMnu.get("tpsubmit")[1], "1_a_5_c"});
        this.tabSortMnu.put("accountkeyadmin_repo_admin", new String[]{tabMnu.get("accountkeyadmin")[0], tabMnu.get("accountkeyadmin")[1], "b_5_c"});
        this.actSortMnu.put("edit_accountkeyadmin_repo_admin", new String[]{actMnu.get("edit")[0], actMnu.get("edit")[1], "1_b_5_c"});
        this.actSortMnu.put("delete_accountkeyadmin_repo_admin", new String[]{actMnu.get("delete")[0], actMnu.get("delete")[1], "2_b_5_c"});
        this.actSortMnu.put("new_accountkeyadmin_repo_admin", new String[]{actMnu.get("n3w")[0], actMnu.get("n3w")[1], "3_b_5_c"});
        this.actSortMnu.put("save_accountkeyadmin_repo_admin", new String[]{actMnu.get("save")[0], actMnu.get("save")[1], "4_b_5_c"});
        // pdc_repo_admin reads pdcadmin; its two actions follow at 1_c_5_c and 2_c_5_c.
        this.tabSortMnu.put("pdc_repo_admin", new String[]{tabMnu.get("pdcadmin")[0], tabMnu.get("pdcadmin")[1], "c_5_c"});
        this.actSortMnu.put("edit_pdc_repo_admin", new String[]{actMnu.get("edit")[0], actMnu.get("edit")[1], "1_c_5_c"});
        this.actSortMnu.put("save_pdc_repo_admin", new String[]{actMnu.get("save")[0], actMnu.get("save")[1], "2_c_5_c"});
        
        
        // main menu
        this.mainSortMnu.put("support", new String[]{mainMnu.get("support")[0], mainMnu.get("support")[1], "e"});
        // main-1 - Download
        this.subSortMnu.put("download_support", new String[]{subMnu.get("download")[0], subMnu.get("download")[1], "1_e"});
        // Main menu support takes letter e and no main menu uses d, so main codes are a, b, c and
        // e. This tab key repeats download because the tab and the sub-menu share that name.
        this.tabSortMnu.put("download_download_support", new String[]{tabMnu.get("download")[0], tabMnu.get("download")[1], "a_1_e"});
        // The action prefix keeps its mixed case exactly as in the dictionary name.
        this.actSortMnu.put("bridgeGateClient_download_download_support", new String[]{actMnu.get("bridgeGateClient")[0], actMnu.get("bridgeGateClient")[1], "1_a_1_e"});
        this.actSortMnu.put("downloadrqst_download_download_support", new String[]{actMnu.get("downloadrqst")[0], actMnu.get("downloadrqst")[1], "2_a_1_e"});
        // main-2 - Contact
        this.subSortMnu.put("contact_support", new String[]{subMnu.get("contact")[0], subMnu.get("contact")[1], "2_e"});
        this.tabSortMnu.put("contact_contact_support", new String[]{tabMnu.get("contact")[0], tabMnu.get("contact")[1], "a_2_e"});
        // main-3 - Updates
        this.subSortMnu.put("updates_support", new String[]{subMnu.get("updates")[0], subMnu.get("updates")[1], "3_e"});
        this.tabSortMnu.put("updates_updates_support", new String[]{tabMnu.get("updates")[0], tabMnu.get("updates")[1], "a_3_e"});
        this.actSortMnu.put("install_updates_updates_support", new String[]{actMnu.get("install")[0], actMnu.get("install")[1], "1_a_3_e"});
        this.actSortMnu.put("upload_updates_updates_support", new String[]{actMnu.get("upload")[0], actMnu.get("upload")[1], "2_a_3_e"});
        this.actSortMnu.put("revert_updates_updates_support", new String[]{actMnu.get("revert")[0], actMnu.get("revert")[1], "3_a_3_e"});
        this.actSortMnu.put("uploadcluster_updates_updates_support", new String[]{actMnu.get("uploadcluster")[0], actMnu.get("uploadcluster")[1], "4_a_3_e"});
        // Last entry put. The download action name occurs in several tabs, and only the full key
        // keeps them apart.
        this.actSortMnu.put("download_updates_updates_support", new String[]{actMnu.get("download")[0], actMnu.get("download")[1], "5_a_3_e"});
    }

    /**
     * Returns the live field, not a copy, so a caller's put or remove changes what every later
     * caller sees. The map is empty before createGlobalMaps.
     */
    public Map<String, String[]> getMainSortMnu() {
        return mainSortMnu;
    }

    /**
     * The same live-map rule as getMainSortMnu applies; keys have the form sub_main.
     */
    public Map<String, String[]> getSubSortMnu() {
        return subSortMnu;
    }

    /**
     * Live tab map keyed as tab_sub_main, empty before createGlobalMaps.
     */
    public Map<String, String[]> getTabSortMnu() {
        return tabSortMnu;
    }

    /**
     * Live action map. Its arrays are shared too, so changing an element alters the stored entry.
     */
    public Map<String, String[]> getActSortMnu() {
        return actSortMnu;
    }

    /**
     * Null until createGlobalMaps or setDic has run.
     */
    public PermActionDictionary getDic() {
        return dic;
    }

    /**
     * The assignment lasts only until the next createGlobalMaps, which builds its own dictionary.
     * The maps are not rebuilt here.
     */
    public void setDic(PermActionDictionary dic) {
        this.dic = dic;
    }

    /**
     * The locale from the constructor or from the last setCurrentLocale.
     */
    public Locale getCurrentLocale() {
        return currentLocale;
    }

    /**
     * Changes only the stored locale; the maps keep their earlier labels. Calling createGlobalMaps
     * again then replaces the entries that have matching keys.
     */
    public void setCurrentLocale(Locale currentLocale) {
        this.currentLocale = currentLocale;
    }
    
}
