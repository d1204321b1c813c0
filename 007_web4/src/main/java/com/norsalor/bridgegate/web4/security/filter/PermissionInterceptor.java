/*
 * Spring MVC interceptor that, before each handler runs, turns the current user's rights into four
 * sorted menu maps (main, sub, tab, action) built from the session locale's PermActionMapping,
 * then walks those maps to decide whether the request URI is allowed and to build navigation data.
 * Each mapping entry is a String array: element 2 is the key it is stored under once granted,
 * element 0 is a path segment, and element 1 is a second value carried into the menus. While
 * rights are granted, the first block that finds no homepage in the session sets one, and
 * postHandle redirects a session's first request to that homepage. A URI that no granted tab or
 * action covers gets an error message through the Msger and is sent to failureView. An allowed URI
 * stores the menus and the current menu URLs in the HTTP session.
 */
package com.norsalor.bridgegate.web4.security.filter;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.PermActionFactory;
import com.norsalor.bridgegate.web4.security.PermActionMapping;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.log.Log;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.ModelAndViewDefiningException;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Per-request data (the four rights maps, the filtered menus, the flags and the current items)
 * lives in local variables of preHandle. The fields are only written through the setters, so
 * concurrent requests handled by one configured instance do not share menu state.
 */
public class PermissionInterceptor extends HandlerInterceptorAdapter
{
    /**
     * Supplies the request's locale, user and homepage, and records the current URI. preHandle
     * uses it on its first lines, so it must be injected before any request arrives.
     */
    private SessionManager sessionMgr;
    /**
     * Separator that menu keys are split on to find each entry's parents. key_pattern is its
     * compiled form, and an underscore has no special regex meaning, so the split is on literal
     * underscores. Changing this value changes how every level of the walk pairs children with
     * parents.
     */
    private String key_separator = "_";
    private Pattern key_pattern = Pattern.compile(key_separator);
    private Pattern path_pattern = Pattern.compile("/");
    /**
     * Receives the localized "not authorized" message when preHandle denies a request.
     */
    private Msger msger;
    /**
     * View name wrapped in a ModelAndView and thrown from preHandle when a request is denied, so
     * this view is rendered instead of the handler.
     */
    private String failureView;

    public void setMsger(Msger msger) {
        this.msger = msger;
    }

    public SessionManager getSessionMgr() {
        return sessionMgr;
    }

    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    public String getFailureView() {
        return this.failureView;
    }

    public void setFailureView(String failureView) {
        this.failureView = failureView;
    }

    /**
     * Runs in three phases. First it grants menu entries right by right. Next it walks the granted
     * entries against the request URI to decide access and to fill the per-level filtered menus.
     * Finally it either throws to show failureView or stores the menus in the session and returns
     * true. It never returns false: denial is signalled only by the thrown
     * ModelAndViewDefiningException, which Spring's dispatcher renders in place of the handler.
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object object) throws Exception
    {
        // These maps are sorted by key, so the walk below visits entries in key order. Putting the
        // same key twice replaces the entry with the same array, which is why the many overlapping
        // right blocks can re-add entries without creating duplicates. They are synchronized
        // wrappers, so the walk locks each map while iterating it, as such wrappers require.
        Map<String, String[]> mainRightsMnu = Collections.synchronizedMap(new TreeMap<String, String[]>());
        Map<String, String[]> subRightsMnu = Collections.synchronizedMap(new TreeMap<String, String[]>());
        Map<String, String[]> tabRightsMnu = Collections.synchronizedMap(new TreeMap<String, String[]>());
        Map<String, String[]> actRightsMnu = Collections.synchronizedMap(new TreeMap<String, String[]>());
        // Never reassigned, so any call that gets past the authorization check returns true.
        boolean preHandleSuccessful = true;

        // The returned instance is discarded. The mapping used below comes from the static lookup
        // with the session locale, so the arrays can differ per language while the lookup names
        // used in this method stay fixed.
        PermActionFactory.getInstance();
        PermActionMapping pam = PermActionFactory.getLocalizedMapping(sessionMgr.getSessionLocale(request));

        // Lookup tables keyed by fixed names such as "dashboard" or "list_svcs_proc_ops". When an
        // entry is granted, its array is copied into the matching rights map under the array's
        // element 2.
        Map<String, String[]> mainSortMnu = pam.getMainSortMnu();
        Map<String, String[]> subSortMnu = pam.getSubSortMnu();
        Map<String, String[]> tabSortMnu = pam.getTabSortMnu();
        Map<String, String[]> actSortMnu = pam.getActSortMnu();

        // Requires a logged-in user on the session: the result is cast and dereferenced
        // immediately by every right check that follows.
        User _user = (User) sessionMgr.getUser(request);
        if (!_user.hasRight("ACCOUNT_DATA_RIGHTS") && _user.hasRight("ADMIN_RIGHTS")) {
        }

        if (!_user.hasRight("TEMPLATE_TRANSFER_RIGHTS") && _user.hasRight("TEMPLATE_TRANSFER_RIGHTS")) {
        }

        // Dashboard main item. Because && binds tighter than ||, chart-dashboard users get it only
        // while charts are active, while any BAM, BAM view-only or admin user gets it whatever
        // that switch says.
        if (_user.hasRight("DASHBOARD_RIGHTS") && BridgeGateController.isChartsActive
                || _user.hasRight("BAM_RIGHTS") || _user.hasRight("BAM_RIGHTS_VIEW_ONLY")
                || _user.hasRight("ADMIN_RIGHTS")) {

            mainRightsMnu.put(mainSortMnu.get("dashboard")[2], mainSortMnu.get("dashboard"));

            // The BAM sub-menu needs both a BAM or admin right and the BAM feature switch.
            // View-only users get every BAM tab and the view and resolve actions, but not the rule
            // edit and new actions, which are restricted to the full BAM right or admin.
            if ((_user.hasRight("BAM_RIGHTS") || _user.hasRight("BAM_RIGHTS_VIEW_ONLY")
                    || _user.hasRight("ADMIN_RIGHTS")) && BridgeGateController.isBAMActive) {

                subRightsMnu.put(subSortMnu.get("bam_dashboard")[2], subSortMnu.get("bam_dashboard"));

                tabRightsMnu.put(tabSortMnu.get("home_bam_dashboard")[2],
                        tabSortMnu.get("home_bam_dashboard"));
                tabRightsMnu.put(tabSortMnu.get("notifications_bam_dashboard")[2],
                        tabSortMnu.get("notifications_bam_dashboard"));
                actRightsMnu.put(actSortMnu.get("resolve_notifications_bam_dashboard")[2],
                        actSortMnu.get("resolve_notifications_bam_dashboard"));
                actRightsMnu.put(actSortMnu.get("view_notifications_bam_dashboard")[2],
                        actSortMnu.get("view_notifications_bam_dashboard"));

                tabRightsMnu.put(tabSortMnu.get("rules_bam_dashboard")[2],
                        tabSortMnu.get("rules_bam_dashboard"));
                actRightsMnu.put(actSortMnu.get("view_rules_bam_dashboard")[2],
                        actSortMnu.get("view_rules_bam_dashboard"));

                if (_user.hasRight("BAM_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {
                    actRightsMnu.put(actSortMnu.get("edit_rules_bam_dashboard")[2],
                            actSortMnu.get("edit_rules_bam_dashboard"));
                    actRightsMnu.put(actSortMnu.get("new_rules_bam_dashboard")[2],
                            actSortMnu.get("new_rules_bam_dashboard"));
                }

                tabRightsMnu.put(tabSortMnu.get("conn_bam_dashboard")[2],
                        tabSortMnu.get("conn_bam_dashboard"));
            }

            // Home dashboard sub-menu, tab and action, using the same chart rule as the outer
            // check.
            if (_user.hasRight("DASHBOARD_RIGHTS") && BridgeGateController.isChartsActive
                    || _user.hasRight("ADMIN_RIGHTS")) {

                subRightsMnu.put(subSortMnu.get("home_dashboard")[2], subSortMnu.get("home_dashboard"));
                tabRightsMnu.put(tabSortMnu.get("home_home_dashboard")[2],
                        tabSortMnu.get("home_home_dashboard"));
                actRightsMnu.put(actSortMnu.get("home_home_home_dashboard")[2],
                        actSortMnu.get("home_home_home_dashboard"));
            }

            // All homepage writes in this method are first-come, and this block runs before the
            // operations and transaction blocks. These extra conditions therefore stop the
            // dashboard from taking the homepage from a user who holds any of those rights. When
            // the condition holds, BAM is preferred over the chart dashboard.
            if (sessionMgr.getHomepage(request) == null && !_user.hasRight("TRANSACTION_RIGHTS")
                    && !_user.hasRight("TRANSACTION_SEARCH_RIGHTS")
                    && !_user.hasRight("TRANSACTION_SUMMARY_RIGHTS")
                    && !_user.hasRight("QUEUED_TRANSACTION_RIGHTS") && !_user.hasRight("ADMIN_RIGHTS")
                    && !_user.hasRight("ACTIVE_TXN_RIGHTS") && !_user.hasRight("EXECUTE_RIGHTS")
                    && !_user.hasRight("EXECUTE_HISTORY_RIGHTS")
                    && !_user.hasRight("SERVICES_RIGHTS")
                    && !_user.hasRight("MESSAGE_QUEUES_RIGHTS") && !_user.hasRight("ADMIN_RIGHTS")) {

                if (_user.hasRight("BAM_RIGHTS") || _user.hasRight("BAM_RIGHTS_VIEW_ONLY")
                        || _user.hasRight("ADMIN_RIGHTS")) {

                    // The homepage path is built from element 0 of the main, sub and tab entries,
                    // joined with slashes by buildHomeURI.
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("dashboard")[0],
                            subSortMnu.get("bam_dashboard")[0], tabSortMnu.get("home_bam_dashboard")[0]));
                } else if (_user.hasRight("DASHBOARD_RIGHTS") && BridgeGateController.isChartsActive
                        || _user.hasRight("ADMIN_RIGHTS")) {

                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("dashboard")[0],
                            subSortMnu.get("home_dashboard")[0], tabSortMnu.get("home_home_dashboard")[0]));
                }
            }
        }

        if (!_user.hasRight("DATA_CONNECTIONS_RIGHTS") && _user.hasRight("ADMIN_RIGHTS")) {
        }

        // Migration wizard: the admin main item, the migration sub-menu, its single wizard tab and
        // every step and report action are granted together, with no finer right checks.
        if (_user.hasRight("MIGRATION_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("mig_admin")[2], subSortMnu.get("mig_admin"));

            tabRightsMnu.put(tabSortMnu.get("wiz_mig_admin")[2], tabSortMnu.get("wiz_mig_admin"));
            actRightsMnu.put(actSortMnu.get("tree_wiz_mig_admin")[2],
                    actSortMnu.get("tree_wiz_mig_admin"));
            actRightsMnu.put(actSortMnu.get("step0_wiz_mig_admin")[2],
                    actSortMnu.get("step0_wiz_mig_admin"));
            actRightsMnu.put(actSortMnu.get("step1_wiz_mig_admin")[2],
                    actSortMnu.get("step1_wiz_mig_admin"));
            actRightsMnu.put(actSortMnu.get("step2_wiz_mig_admin")[2],
                    actSortMnu.get("step2_wiz_mig_admin"));
            actRightsMnu.put(actSortMnu.get("step3_wiz_mig_admin")[2],
                    actSortMnu.get("step3_wiz_mig_admin"));
            actRightsMnu.put(actSortMnu.get("step4_wiz_mig_admin")[2],
                    actSortMnu.get("step4_wiz_mig_admin"));
            actRightsMnu.put(actSortMnu.get("rpt_wiz_mig_admin")[2],
                    actSortMnu.get("rpt_wiz_mig_admin"));
            actRightsMnu.put(actSortMnu.get("step5_wiz_mig_admin")[2],
                    actSortMnu.get("step5_wiz_mig_admin"));
            actRightsMnu.put(actSortMnu.get("step6_wiz_mig_admin")[2],
                    actSortMnu.get("step6_wiz_mig_admin"));
        }

        // Processing sub-menu under operations, granted for any one of the process rights. Each
        // tab block below then checks its own right, so a user only receives the tabs and actions
        // for the rights they hold.
        if (_user.hasRight("ACTIVE_TXN_RIGHTS") || _user.hasRight("EXECUTE_RIGHTS")
                || _user.hasRight("EXECUTE_HISTORY_RIGHTS") || _user.hasRight("SERVICES_RIGHTS")
                || _user.hasRight("MESSAGE_QUEUES_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {

            mainRightsMnu.put(mainSortMnu.get("ops")[2], mainSortMnu.get("ops"));
            subRightsMnu.put(subSortMnu.get("proc_ops")[2], subSortMnu.get("proc_ops"));

            // SVCS
            if (_user.hasRight("SERVICES_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {

                tabRightsMnu.put(tabSortMnu.get("svcs_proc_ops")[2], tabSortMnu.get("svcs_proc_ops"));
                actRightsMnu.put(actSortMnu.get("list_svcs_proc_ops")[2],
                        actSortMnu.get("list_svcs_proc_ops"));
                actRightsMnu.put(actSortMnu.get("chngstat_svcs_proc_ops")[2],
                        actSortMnu.get("chngstat_svcs_proc_ops"));
                actRightsMnu.put(actSortMnu.get("chngsvcstat_svcs_proc_ops")[2],
                        actSortMnu.get("chngsvcstat_svcs_proc_ops"));
                actRightsMnu.put(actSortMnu.get("lastruntime_svcs_proc_ops")[2],
                        actSortMnu.get("lastruntime_svcs_proc_ops"));
            }

            // PTXN|ETXN|PUBLSH
            if (_user.hasRight("EXECUTE_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {
                tabRightsMnu.put(tabSortMnu.get("exec_proc_ops")[2], tabSortMnu.get("exec_proc_ops"));
                actRightsMnu.put(actSortMnu.get("trigger_exec_proc_ops")[2],
                        actSortMnu.get("trigger_exec_proc_ops"));
                actRightsMnu.put(actSortMnu.get("file_exec_proc_ops")[2],
                        actSortMnu.get("file_exec_proc_ops"));
                actRightsMnu.put(actSortMnu.get("files_exec_proc_ops")[2],
                        actSortMnu.get("files_exec_proc_ops"));
            }

            // EXECHIST
            if (_user.hasRight("EXECUTE_HISTORY_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {

                tabRightsMnu.put(tabSortMnu.get("hist_exec_prtl_proc_ops")[2],
                        tabSortMnu.get("hist_exec_prtl_proc_ops"));
                actRightsMnu.put(actSortMnu.get("chngstat_hist_exec_prtl_proc_ops")[2],
                        actSortMnu.get("chngstat_hist_exec_prtl_proc_ops"));
            }

            // ACTVTXN
            if (_user.hasRight("ACTIVE_TXN_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {

                tabRightsMnu.put(tabSortMnu.get("actvtxn_proc_ops")[2],
                        tabSortMnu.get("actvtxn_proc_ops"));
                actRightsMnu.put(actSortMnu.get("list_actvtxn_proc_ops")[2],
                        actSortMnu.get("list_actvtxn_proc_ops"));
            }

            // MSGQUEUES
            if (_user.hasRight("MESSAGE_QUEUES_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {

                tabRightsMnu.put(tabSortMnu.get("msgQue_proc_ops")[2],
                        tabSortMnu.get("msgQue_proc_ops"));
                actRightsMnu.put(actSortMnu.get("edit_msgQue_proc_ops")[2],
                        actSortMnu.get("edit_msgQue_proc_ops"));
                actRightsMnu.put(actSortMnu.get("delete_msgQue_proc_ops")[2],
                        actSortMnu.get("delete_msgQue_proc_ops"));
                actRightsMnu.put(actSortMnu.get("n3w_msgQue_proc_ops")[2],
                        actSortMnu.get("n3w_msgQue_proc_ops"));
            }

            // The homepage is chosen among the process tabs in this order: services, execute,
            // history, active transactions, message queues. Each step re-checks for a null
            // homepage, so only the first right held wins. Example: a user with EXECUTE_RIGHTS and
            // MESSAGE_QUEUES_RIGHTS gets the execute tab path, and the queue step then sees a
            // homepage and skips. Holders of a transaction right, and admins, skip this whole
            // block.
            if (sessionMgr.getHomepage(request) == null && !_user.hasRight("TRANSACTION_RIGHTS")
                    && !_user.hasRight("TRANSACTION_SEARCH_RIGHTS")
                    && !_user.hasRight("TRANSACTION_SUMMARY_RIGHTS")
                    && !_user.hasRight("QUEUED_TRANSACTION_RIGHTS")
                    && !_user.hasRight("ADMIN_RIGHTS")) {

                if ((_user.hasRight("SERVICES_RIGHTS") || _user.hasRight("ADMIN_RIGHTS"))
                        && sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request,
                            buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("proc_ops")[0],
                                    tabSortMnu.get("svcs_proc_ops")[0]));
                }

                if ((_user.hasRight("EXECUTE_RIGHTS") || _user.hasRight("ADMIN_RIGHTS"))
                        && sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request,
                            buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("proc_ops")[0],
                                    tabSortMnu.get("exec_proc_ops")[0]));
                }

                if ((_user.hasRight("EXECUTE_HISTORY_RIGHTS") || _user.hasRight("ADMIN_RIGHTS"))
                        && sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request,
                            buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("proc_ops")[0],
                                    tabSortMnu.get("hist_exec_prtl_proc_ops")[0]));
                }

                if ((_user.hasRight("ACTIVE_TXN_RIGHTS") || _user.hasRight("ADMIN_RIGHTS"))
                        && sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request,
                            buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("proc_ops")[0],
                                    tabSortMnu.get("actvtxn_proc_ops")[0]));
                }

                if ((_user.hasRight("MESSAGE_QUEUES_RIGHTS") || _user.hasRight("ADMIN_RIGHTS"))
                        && sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request,
                            buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("proc_ops")[0],
                                    tabSortMnu.get("msgQue_proc_ops")[0]));
                }
            }
        }

        // Transaction sub-menu under operations. The search and detail blocks test the same right,
        // and both point the homepage at the search tab, so the detail tab is never chosen as a
        // homepage.
        if (_user.hasRight("TRANSACTION_RIGHTS") || _user.hasRight("TRANSACTION_SEARCH_RIGHTS")
                || _user.hasRight("TRANSACTION_SUMMARY_RIGHTS")
                || _user.hasRight("QUEUED_TRANSACTION_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {

            mainRightsMnu.put(mainSortMnu.get("ops")[2], mainSortMnu.get("ops"));
            subRightsMnu.put(subSortMnu.get("txn_ops")[2], subSortMnu.get("txn_ops"));

            // ATXN
            if (_user.hasRight("TRANSACTION_SEARCH_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {

                tabRightsMnu.put(tabSortMnu.get("search_txn_ops")[2], tabSortMnu.get("search_txn_ops"));

                actRightsMnu.put(actSortMnu.get("list_search_txn_ops")[2],
                        actSortMnu.get("list_search_txn_ops"));

                // Search is checked before summary and queued, so a user with several transaction
                // rights gets the search tab as homepage, provided nothing earlier set one.
                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request,
                            buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("txn_ops")[0],
                                    tabSortMnu.get("search_txn_ops")[0]));
                }
            }

            // DTL
            if (_user.hasRight("TRANSACTION_SEARCH_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {

                tabRightsMnu.put(tabSortMnu.get("dtl_txn_ops")[2], tabSortMnu.get("dtl_txn_ops"));

                actRightsMnu.put(actSortMnu.get("view_dtl_txn_ops")[2],
                        actSortMnu.get("view_dtl_txn_ops"));
                actRightsMnu.put(actSortMnu.get("item_dtl_txn_ops")[2],
                        actSortMnu.get("item_dtl_txn_ops"));
                actRightsMnu.put(actSortMnu.get("edit_dtl_txn_ops")[2],
                        actSortMnu.get("edit_dtl_txn_ops"));
                actRightsMnu.put(actSortMnu.get("download_dtl_txn_ops")[2],
                        actSortMnu.get("download_dtl_txn_ops"));
                actRightsMnu.put(actSortMnu.get("upload_dtl_txn_ops")[2],
                        actSortMnu.get("upload_dtl_txn_ops"));
                actRightsMnu.put(actSortMnu.get("file_dtl_txn_ops")[2],
                        actSortMnu.get("file_dtl_txn_ops"));
                actRightsMnu.put(actSortMnu.get("reproc_dtl_txn_ops")[2],
                        actSortMnu.get("reproc_dtl_txn_ops"));

                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request,
                            buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("txn_ops")[0],
                                    tabSortMnu.get("search_txn_ops")[0]));
                }
            }

            // SUMM
            if (_user.hasRight("TRANSACTION_SUMMARY_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {

                tabRightsMnu.put(tabSortMnu.get("summary_txn_ops")[2], tabSortMnu.get("summary_txn_ops"));

                actRightsMnu.put(actSortMnu.get("link_summary_txn_ops")[2],
                        actSortMnu.get("link_summary_txn_ops"));
                actRightsMnu.put(actSortMnu.get("list_summary_txn_ops")[2],
                        actSortMnu.get("list_summary_txn_ops"));

                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request,
                            buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("txn_ops")[0],
                                    tabSortMnu.get("summary_txn_ops")[0]));
                }
            }

            // QUE
            if (_user.hasRight("QUEUED_TRANSACTION_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {

                // Only a tab is granted here, with no actions. Requests into this area can
                // therefore be authorized only by the tab-path rule in the walk: the URI must be
                // the tab path itself, followed by nothing but slashes or asterisks.
                tabRightsMnu.put(tabSortMnu.get("queued_txn_ops")[2], tabSortMnu.get("queued_txn_ops"));

                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request,
                            buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("txn_ops")[0],
                                    tabSortMnu.get("queued_txn_ops")[0]));
                }
            }
        }

        // Scheduling sub-menu. SCHEDULE_ADMIN_RIGHTS opens both the schedule and calendar tabs
        // along with their write actions. A plain schedule right gets only the list, view and tree
        // actions, and a plain calendar right gets only the calendar tab.
        if (_user.hasRight("SCHEDULE_RIGHTS") || _user.hasRight("SCHEDULE_CALENDAR_RIGHTS")
                || _user.hasRight("SCHEDULE_QUEUES_RIGHTS") || _user.hasRight("SCHEDULER_ADMIN_RIGHTS")
                || _user.hasRight("SCHEDULE_ADMIN_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {

            mainRightsMnu.put(mainSortMnu.get("ops")[2], mainSortMnu.get("ops"));
            subRightsMnu.put(subSortMnu.get("schedadmin_ops")[2],
                    subSortMnu.get("schedadmin_ops"));

            // SCH
            if (_user.hasRight("SCHEDULE_RIGHTS") || _user.hasRight("SCHEDULE_ADMIN_RIGHTS")
                    || _user.hasRight("ADMIN_RIGHTS")) {

                tabRightsMnu.put(tabSortMnu.get("sched_schedadmin_ops")[2],
                        tabSortMnu.get("sched_schedadmin_ops"));

                actRightsMnu.put(actSortMnu.get("list_sched_schedadmin_ops")[2],
                        actSortMnu.get("list_sched_schedadmin_ops"));
                actRightsMnu.put(actSortMnu.get("view_sched_schedadmin_ops")[2],
                        actSortMnu.get("view_sched_schedadmin_ops"));
                actRightsMnu.put(actSortMnu.get("tree_sched_schedadmin_ops")[2],
                        actSortMnu.get("tree_sched_schedadmin_ops"));

                // The list action is put again here with the same array, so the map still holds
                // one entry for it.
                if (_user.hasRight("SCHEDULE_ADMIN_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {

                    actRightsMnu.put(actSortMnu.get("n3w_sched_schedadmin_ops")[2],
                            actSortMnu.get("n3w_sched_schedadmin_ops"));
                    actRightsMnu.put(actSortMnu.get("list_sched_schedadmin_ops")[2],
                            actSortMnu.get("list_sched_schedadmin_ops"));
                    actRightsMnu.put(actSortMnu.get("edit_sched_schedadmin_ops")[2],
                            actSortMnu.get("edit_sched_schedadmin_ops"));
                    actRightsMnu.put(actSortMnu.get("delete_sched_schedadmin_ops")[2],
                            actSortMnu.get("delete_sched_schedadmin_ops"));
                    actRightsMnu.put(actSortMnu.get("chngstat_sched_schedadmin_ops")[2],
                            actSortMnu.get("chngstat_sched_schedadmin_ops"));
                }

                // Within scheduling, homepage precedence runs schedules, calendar, queues, then
                // scheduler. All of these come after any homepage already set by the dashboard,
                // process or transaction blocks.
                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request,
                            buildHomeURI(mainSortMnu.get("ops")[0],
                                    subSortMnu.get("schedadmin_ops")[0],
                                    tabSortMnu.get("sched_schedadmin_ops")[0]));
                }
            }

            // CAL
            if (_user.hasRight("SCHEDULE_CALENDAR_RIGHTS") || _user.hasRight("SCHEDULE_ADMIN_RIGHTS")
                    || _user.hasRight("ADMIN_RIGHTS")) {

                tabRightsMnu.put(tabSortMnu.get("cal_schedadmin_ops")[2],
                        tabSortMnu.get("cal_schedadmin_ops"));

                if (_user.hasRight("SCHEDULE_ADMIN_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {

                    actRightsMnu.put(actSortMnu.get("n3w_cal_schedadmin_ops")[2],
                            actSortMnu.get("n3w_cal_schedadmin_ops"));
                    actRightsMnu.put(actSortMnu.get("edit_cal_schedadmin_ops")[2],
                            actSortMnu.get("edit_cal_schedadmin_ops"));
                    actRightsMnu.put(actSortMnu.get("delete_cal_schedadmin_ops")[2],
                            actSortMnu.get("delete_cal_schedadmin_ops"));
                }

                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request,
                            buildHomeURI(mainSortMnu.get("ops")[0],
                                    subSortMnu.get("schedadmin_ops")[0],
                                    tabSortMnu.get("cal_schedadmin_ops")[0]));
                }
            }

            // QUE
            if (_user.hasRight("SCHEDULE_QUEUES_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {

                // Queue and scheduler tabs are granted without actions, so only the exact tab path
                // (plus trailing slashes or asterisks) is authorized for them.
                tabRightsMnu.put(tabSortMnu.get("queues_schedadmin_ops")[2],
                        tabSortMnu.get("queues_schedadmin_ops"));

                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request,
                            buildHomeURI(mainSortMnu.get("ops")[0],
                                    subSortMnu.get("schedadmin_ops")[0],
                                    tabSortMnu.get("queues_schedadmin_ops")[0]));
                }
            }

            // SCHEDULER
            if (_user.hasRight("SCHEDULER_ADMIN_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {

                tabRightsMnu.put(tabSortMnu.get("scheduler_schedadmin_ops")[2],
                        tabSortMnu.get("scheduler_schedadmin_ops"));

                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request,
                            buildHomeURI(mainSortMnu.get("ops")[0],
                                    subSortMnu.get("schedadmin_ops")[0],
                                    tabSortMnu.get("scheduler_schedadmin_ops")[0]));
                }
            }
        }

        // Cloud drive requires both a right and the feature switch. Every holder gets the cloud
        // tab and all of its actions. Only cloud drive admins and system admins also get the
        // branding tab and, if none is set yet, the homepage there.
        if ((_user.hasRight("CLOUDDRIVE_RIGHTS") || _user.hasRight("CLOUDDRIVE_ADMIN_RIGHTS")
                || _user.hasRight("ADMIN_RIGHTS")) && BridgeGateController.isCloudDriveActive) {

            mainRightsMnu.put(mainSortMnu.get("ops")[2], mainSortMnu.get("ops"));
            subRightsMnu.put(subSortMnu.get("clouddrive_ops")[2],
                    subSortMnu.get("clouddrive_ops"));

            tabRightsMnu.put(tabSortMnu.get("cloud_clouddrive_ops")[2],
                    tabSortMnu.get("cloud_clouddrive_ops"));

            actRightsMnu.put(actSortMnu.get("upload_cloud_clouddrive_ops")[2],
                    actSortMnu.get("upload_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("sharedlinks_cloud_clouddrive_ops")[2],
                    actSortMnu.get("sharedlinks_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("send_cloud_clouddrive_ops")[2],
                    actSortMnu.get("send_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("viewsendlink_cloud_clouddrive_ops")[2],
                    actSortMnu.get("viewsendlink_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("delete_cloud_clouddrive_ops")[2],
                    actSortMnu.get("delete_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("history_cloud_clouddrive_ops")[2],
                    actSortMnu.get("history_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("download_cloud_clouddrive_ops")[2],
                    actSortMnu.get("download_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("createfolder_cloud_clouddrive_ops")[2],
                    actSortMnu.get("createfolder_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("cleanuptask_cloud_clouddrive_ops")[2],
                    actSortMnu.get("cleanuptask_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("fetchlink_cloud_clouddrive_ops")[2],
                    actSortMnu.get("fetchlink_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("connectsites_cloud_clouddrive_ops")[2],
                    actSortMnu.get("connectsites_cloud_clouddrive_ops"));

            actRightsMnu.put(actSortMnu.get("activity_connectsites_cloud_clouddrive_ops")[2],
                    actSortMnu.get("activity_connectsites_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("stats_connectsites_cloud_clouddrive_ops")[2],
                    actSortMnu.get("stats_connectsites_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("log_connectsites_cloud_clouddrive_ops")[2],
                    actSortMnu.get("log_connectsites_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("tracking_connectsites_cloud_clouddrive_ops")[2],
                    actSortMnu.get("tracking_connectsites_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("stats_sites_connect_cloud_clouddrive_ops")[2],
                    actSortMnu.get("stats_sites_connect_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("log_sites_connect_cloud_clouddrive_ops")[2],
                    actSortMnu.get("log_sites_connect_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("tracking_sites_connect_cloud_clouddrive_ops")[2],
                    actSortMnu.get("tracking_sites_connect_cloud_clouddrive_ops"));

            if (_user.hasRight("CLOUDDRIVE_ADMIN_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {
                tabRightsMnu.put(tabSortMnu.get("branding_clouddrive_ops")[2],
                        tabSortMnu.get("branding_clouddrive_ops"));

                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request,
                            buildHomeURI(mainSortMnu.get("ops")[0],
                                    subSortMnu.get("clouddrive_ops")[0],
                                    tabSortMnu.get("branding_clouddrive_ops")[0]));
                }
            }
        }

        // Grants the account view action to admins. The two blocks that follow put the same main
        // and sub entries again and add nothing that this block has not already added.
        if (_user.hasRight("ADMIN_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("usracc_admin")[2], subSortMnu.get("usracc_admin"));

            actRightsMnu.put(actSortMnu.get("view_acc_usracc_admin")[2],
                    actSortMnu.get("view_acc_usracc_admin"));
        }

        // Tab level On|Off
        if (_user.hasRight("ADMIN_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("usracc_admin")[2], subSortMnu.get("usracc_admin"));
        }

        // Tab level On|Off
        if (_user.hasRight("ADMIN_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("usracc_admin")[2], subSortMnu.get("usracc_admin"));
        }

        // Full workflow management: the workflow tab plus the change-status, details and
        // change-details actions.
        if (_user.hasRight("MANAGE_WORKFLOW_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("ops")[2], mainSortMnu.get("ops"));
            subRightsMnu.put(subSortMnu.get("proc_ops")[2], subSortMnu.get("proc_ops"));
            tabRightsMnu.put(tabSortMnu.get("mngworkflow_proc_ops")[2],
                    tabSortMnu.get("mngworkflow_proc_ops"));
            actRightsMnu.put(actSortMnu.get("chngwfs_mngworkflow_proc_ops")[2],
                    actSortMnu.get("chngwfs_mngworkflow_proc_ops"));
            actRightsMnu.put(actSortMnu.get("details_mngworkflow_proc_ops")[2],
                    actSortMnu.get("details_mngworkflow_proc_ops"));
            actRightsMnu.put(actSortMnu.get("chngwfdtls_mngworkflow_proc_ops")[2],
                    actSortMnu.get("chngwfdtls_mngworkflow_proc_ops"));
        }

        // View-only workflow gets the same tab with only the details action. A user holding both
        // rights ends up with the union of the two sets, since puts simply merge.
        if (_user.hasRight("MANAGE_WORKFLOW_RIGHTS_VIEW_ONLY") || _user.hasRight("ADMIN_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("ops")[2], mainSortMnu.get("ops"));
            subRightsMnu.put(subSortMnu.get("proc_ops")[2], subSortMnu.get("proc_ops"));
            tabRightsMnu.put(tabSortMnu.get("mngworkflow_proc_ops")[2],
                    tabSortMnu.get("mngworkflow_proc_ops"));
            actRightsMnu.put(actSortMnu.get("details_mngworkflow_proc_ops")[2],
                    actSortMnu.get("details_mngworkflow_proc_ops"));
        }

        // Any trading-partner right grants the admin main item, even when isShowTPMgmt is off. The
        // repository sub, partner tab and submit action appear only when that switch is on. The
        // three right variants grant exactly the same tab and action.
        if (_user.hasRight("TRADING_PARTNER_RIGHTS")
                || _user.hasRight("TRADING_PARTNER_RIGHTS_VIEW_ONLY")
                || _user.hasRight("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY")
                || _user.hasRight("ADMIN_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));

            if (BridgeGateController.isShowTPMgmt) {
                subRightsMnu.put(subSortMnu.get("repo_admin")[2], subSortMnu.get("repo_admin"));

                if (_user.hasRight("TRADING_PARTNER_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {
                    tabRightsMnu.put(tabSortMnu.get("tp_repo_admin")[2],
                            tabSortMnu.get("tp_repo_admin"));
                    actRightsMnu.put(actSortMnu.get("tpsubmit_tp_repo_admin")[2],
                            actSortMnu.get("tpsubmit_tp_repo_admin"));
                }

                if (_user.hasRight("TRADING_PARTNER_RIGHTS_VIEW_ONLY")
                        || _user.hasRight("ADMIN_RIGHTS")) {
                    tabRightsMnu.put(tabSortMnu.get("tp_repo_admin")[2],
                            tabSortMnu.get("tp_repo_admin"));
                    actRightsMnu.put(actSortMnu.get("tpsubmit_tp_repo_admin")[2],
                            actSortMnu.get("tpsubmit_tp_repo_admin"));
                }

                if (_user.hasRight("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY")
                        || _user.hasRight("ADMIN_RIGHTS")) {
                    tabRightsMnu.put(tabSortMnu.get("tp_repo_admin")[2],
                            tabSortMnu.get("tp_repo_admin"));
                    actRightsMnu.put(actSortMnu.get("tpsubmit_tp_repo_admin")[2],
                            actSortMnu.get("tpsubmit_tp_repo_admin"));
                }
            }
        }

        // Account key administration tab with edit, delete, new and save actions, under the
        // repository sub-menu.
        if (_user.hasRight("ACCOUNT_DATA_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("repo_admin")[2], subSortMnu.get("repo_admin"));

            tabRightsMnu.put(tabSortMnu.get("accountkeyadmin_repo_admin")[2],
                    tabSortMnu.get("accountkeyadmin_repo_admin"));
            actRightsMnu.put(actSortMnu.get("edit_accountkeyadmin_repo_admin")[2],
                    actSortMnu.get("edit_accountkeyadmin_repo_admin"));
            actRightsMnu.put(actSortMnu.get("delete_accountkeyadmin_repo_admin")[2],
                    actSortMnu.get("delete_accountkeyadmin_repo_admin"));
            actRightsMnu.put(actSortMnu.get("new_accountkeyadmin_repo_admin")[2],
                    actSortMnu.get("new_accountkeyadmin_repo_admin"));
            actRightsMnu.put(actSortMnu.get("save_accountkeyadmin_repo_admin")[2],
                    actSortMnu.get("save_accountkeyadmin_repo_admin"));
        }

        // The pdc tab under the repository sub-menu, with edit and save actions, for
        // data-connection holders and admins.
        if (_user.hasRight("DATA_CONNECTIONS_RIGHTS") || _user.hasRight("ADMIN_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("repo_admin")[2], subSortMnu.get("repo_admin"));

            tabRightsMnu.put(tabSortMnu.get("pdc_repo_admin")[2], tabSortMnu.get("pdc_repo_admin"));
            actRightsMnu.put(actSortMnu.get("edit_pdc_repo_admin")[2],
                    actSortMnu.get("edit_pdc_repo_admin"));
            actRightsMnu.put(actSortMnu.get("save_pdc_repo_admin")[2],
                    actSortMnu.get("save_pdc_repo_admin"));
        }

        if (!_user.hasRight("UPDATE_DATA_RIGHTS") && _user.hasRight("ADMIN_RIGHTS")) {
        }

        // Every user gets the support download sub-menu and tab. The action differs: users with
        // neither the client-download right nor admin get the download-request action, and all
        // others get the client download action.
        if (!_user.hasRight("CLIENT_DOWNLOAD_RIGHTS") && !_user.hasRight("ADMIN_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("support")[2], mainSortMnu.get("support"));
            subRightsMnu.put(subSortMnu.get("download_support")[2],
                    subSortMnu.get("download_support"));
            tabRightsMnu.put(tabSortMnu.get("download_download_support")[2],
                    tabSortMnu.get("download_download_support"));
            actRightsMnu.put(actSortMnu.get("downloadrqst_download_download_support")[2],
                    actSortMnu.get("downloadrqst_download_download_support"));
        } else {
            mainRightsMnu.put(mainSortMnu.get("support")[2], mainSortMnu.get("support"));
            subRightsMnu.put(subSortMnu.get("download_support")[2],
                    subSortMnu.get("download_support"));
            tabRightsMnu.put(tabSortMnu.get("download_download_support")[2],
                    tabSortMnu.get("download_download_support"));
            actRightsMnu.put(
                    actSortMnu.get("bridgeGateClient_download_download_support")[2],
                    actSortMnu.get("bridgeGateClient_download_download_support"));
        }

        // Connect site management appears only while Connect is active, and then for Connect
        // admins and admins, with the full site action set.
        if (BridgeGateController.isConnectActive
                && (_user.hasRight("CONNECT_ADMIN_RIGHTS") || _user.hasRight("ADMIN_RIGHTS"))) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));

            subRightsMnu.put(subSortMnu.get("connectmgmt_admin")[2],
                    subSortMnu.get("connectmgmt_admin"));

            tabRightsMnu.put(tabSortMnu.get("sites_connectmgmt_admin")[2],
                    tabSortMnu.get("sites_connectmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("edit_sites_connectmgmt_admin")[2],
                    actSortMnu.get("edit_sites_connectmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("delete_sites_connectmgmt_admin")[2],
                    actSortMnu.get("delete_sites_connectmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("new_sites_connectmgmt_admin")[2],
                    actSortMnu.get("new_sites_connectmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("save_sites_connectmgmt_admin")[2],
                    actSortMnu.get("save_sites_connectmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("stats_sites_connectmgmt_admin")[2],
                    actSortMnu.get("stats_sites_connectmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("ssh_sites_connectmgmt_admin")[2],
                    actSortMnu.get("ssh_sites_connectmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("activity_sites_connectmgmt_admin")[2],
                    actSortMnu.get("activity_sites_connectmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("tracking_sites_connectmgmt_admin")[2],
                    actSortMnu.get("tracking_sites_connectmgmt_admin"));
        }

        // Holding any one of the rights tested in ServerMgePermissions opens the cluster tab with
        // every action listed in this block, whichever of those rights the user has.
        if (ServerMgePermissions(_user)) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));

            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));

            tabRightsMnu.put(tabSortMnu.get("clstr_servmgmt_admin")[2],
                    tabSortMnu.get("clstr_servmgmt_admin"));

            actRightsMnu.put(actSortMnu.get("certmgr_clstr_servmgmt_admin")[2],
                    actSortMnu.get("certmgr_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("delete_clstr_servmgmt_admin")[2],
                    actSortMnu.get("delete_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("download_clstr_servmgmt_admin")[2],
                    actSortMnu.get("download_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("addcert_clstr_servmgmt_admin")[2],
                    actSortMnu.get("addcert_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("addsubmit_clstr_servmgmt_admin")[2],
                    actSortMnu.get("addsubmit_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("createcert_clstr_servmgmt_admin")[2],
                    actSortMnu.get("createcert_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("createsubmit_clstr_servmgmt_admin")[2],
                    actSortMnu.get("createsubmit_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("restore_clstr_servmgmt_admin")[2],
                    actSortMnu.get("restore_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("restoresubmit_clstr_servmgmt_admin")[2],
                    actSortMnu.get("restoresubmit_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("uploadsubmit_clstr_servmgmt_admin")[2],
                    actSortMnu.get("uploadsubmit_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("restorekeystore_clstr_servmgmt_admin")[2],
                    actSortMnu.get("restorekeystore_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("upload_clstr_servmgmt_admin")[2],
                    actSortMnu.get("upload_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("config_clstr_servmgmt_admin")[2],
                    actSortMnu.get("config_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configchngstat_clstr_servmgmt_admin")[2],
                    actSortMnu.get("configchngstat_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configsave_clstr_servmgmt_admin")[2],
                    actSortMnu.get("configsave_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configdwnldFile_clstr_servmgmt_admin")[2],
                    actSortMnu.get("configdwnldFile_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configfilecontents_clstr_servmgmt_admin")[2],
                    actSortMnu.get("configfilecontents_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configsavefilecontents_clstr_servmgmt_admin")[2],
                    actSortMnu.get("configsavefilecontents_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("uploadzip_clstr_servmgmt_admin")[2],
                    actSortMnu.get("uploadzip_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("chart_clstr_servmgmt_admin")[2],
                    actSortMnu.get("chart_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("log_clstr_servmgmt_admin")[2],
                    actSortMnu.get("log_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("memchart_clstr_servmgmt_admin")[2],
                    actSortMnu.get("memchart_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("log4j_clstr_servmgmt_admin")[2],
                    actSortMnu.get("log4j_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("logworkflow_clstr_servmgmt_admin")[2],
                    actSortMnu.get("logworkflow_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("kerberos_clstr_servmgmt_admin")[2],
                    actSortMnu.get("kerberos_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("bkgrdproc_clstr_servmgmt_admin")[2],
                    actSortMnu.get("bkgrdproc_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("bkgrdproclist_clstr_servmgmt_admin")[2],
                    actSortMnu.get("bkgrdproclist_clstr_servmgmt_admin"));
        }

        // Database pool tab only, with no actions, so it is reachable only through its exact tab
        // path.
        if (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("SERVER_POOL_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));

            tabRightsMnu.put(tabSortMnu.get("dbpool_servmgmt_admin")[2],
                    tabSortMnu.get("dbpool_servmgmt_admin"));
        }

        // Restore tab under server management, with its single edit action.
        if (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("RESTORE_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));

            tabRightsMnu.put(tabSortMnu.get("restore_servmgmt_admin")[2],
                    tabSortMnu.get("restore_servmgmt_admin"));

            actRightsMnu.put(actSortMnu.get("edit_restore_servmgmt_admin")[2],
                    actSortMnu.get("edit_restore_servmgmt_admin"));
        }

        // System schedules tab with edit and change-status actions, for admins or holders of
        // SYSTEM_RIGHTS.
        if (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("SYSTEM_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));

            tabRightsMnu.put(tabSortMnu.get("sysscheds_servmgmt_admin")[2],
                    tabSortMnu.get("sysscheds_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("edit_sysscheds_servmgmt_admin")[2],
                    actSortMnu.get("edit_sysscheds_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("chngstat_sysscheds_servmgmt_admin")[2],
                    actSortMnu.get("chngstat_sysscheds_servmgmt_admin"));
        }

        // FTP statistics require the FTP switch and an FTP admin or admin right. The separate
        // features switch adds the config and chart actions and the SSH statistics tab.
        if (BridgeGateController.isShowFTPMgmt
                && (_user.hasRight("FTP_ADMIN_RIGHTS") || _user.hasRight("ADMIN_RIGHTS"))) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));

            tabRightsMnu.put(tabSortMnu.get("ftpstats_servmgmt_admin")[2],
                    tabSortMnu.get("ftpstats_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("view_ftpstats_servmgmt_admin")[2],
                    actSortMnu.get("view_ftpstats_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("list_ftpstats_servmgmt_admin")[2],
                    actSortMnu.get("list_ftpstats_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("report_ftpstats_servmgmt_admin")[2],
                    actSortMnu.get("report_ftpstats_servmgmt_admin"));

            if (BridgeGateController.isShowFTPMgmtFeatures) {
                actRightsMnu.put(actSortMnu.get("config_ftpstats_servmgmt_admin")[2],
                        actSortMnu.get("config_ftpstats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("chart_ftpstats_servmgmt_admin")[2],
                        actSortMnu.get("chart_ftpstats_servmgmt_admin"));

                tabRightsMnu.put(tabSortMnu.get("sshstats_servmgmt_admin")[2],
                        tabSortMnu.get("sshstats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("view_sshstats_servmgmt_admin")[2],
                        actSortMnu.get("view_sshstats_servmgmt_admin"));
            }
        }

        // AS2 statistics tab with view, list and report actions, gated by the AS2 switch and an
        // AS2 admin or admin right.
        if (BridgeGateController.isShowAS2Mgmt
                && (_user.hasRight("AS2_ADMIN_RIGHTS") || _user.hasRight("ADMIN_RIGHTS"))) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));

            tabRightsMnu.put(tabSortMnu.get("as2stats_servmgmt_admin")[2],
                    tabSortMnu.get("as2stats_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("view_as2stats_servmgmt_admin")[2],
                    actSortMnu.get("view_as2stats_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("list_as2stats_servmgmt_admin")[2],
                    actSortMnu.get("list_as2stats_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("report_as2stats_servmgmt_admin")[2],
                    actSortMnu.get("report_as2stats_servmgmt_admin"));

            if (BridgeGateController.isShowAS2MgmtFeatures) {
            }
        }

        // Only a sub, tab and action are added here, not a main item. The walk below reaches a sub
        // only through a granted main entry whose key matches the sub key's second segment. These
        // entries therefore stay hidden and authorize nothing unless that main item was granted by
        // another block. The right name "Account Admin" is tested exactly as written.
        if (BridgeGateController.isReportsActive && (_user.hasRight("Account Admin")
                || _user.hasRight("ADMIN_RIGHTS") || _user.hasRight("EXECUTE_RIGHTS"))) {

            subRightsMnu.put(subSortMnu.get("reports_dashboard")[2],
                    subSortMnu.get("reports_dashboard"));
            tabRightsMnu.put(tabSortMnu.get("hom3_reports_dashboard")[2],
                    tabSortMnu.get("hom3_reports_dashboard"));
            actRightsMnu.put(actSortMnu.get("hom3_hom3_reports_dashboard")[2],
                    actSortMnu.get("hom3_hom3_reports_dashboard"));
        }

        // Tracking reports follow the same rule as the reports block, gated by their own switch
        // instead of isReportsActive.
        if (BridgeGateController.isShowTrackingReports && (_user.hasRight("Account Admin")
                || _user.hasRight("ADMIN_RIGHTS") || _user.hasRight("EXECUTE_RIGHTS"))) {

            subRightsMnu.put(subSortMnu.get("treports_dashboard")[2],
                    subSortMnu.get("treports_dashboard"));
            tabRightsMnu.put(tabSortMnu.get("trackreport_treports_dashboard")[2],
                    tabSortMnu.get("trackreport_treports_dashboard"));
            actRightsMnu.put(actSortMnu.get("tracksubmit_trackreport_treports_dashboard")[2],
                    actSortMnu.get("tracksubmit_trackreport_treports_dashboard"));
        }

        // Account and user administration for account admins and admins, including the user write
        // actions and the user-interactions tab. The accounts tab becomes the homepage if no
        // earlier block claimed it.
        if (_user.hasRight("Account Admin") || _user.hasRight("ADMIN_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("usracc_admin")[2], subSortMnu.get("usracc_admin"));
            tabRightsMnu.put(tabSortMnu.get("acc_usracc_admin")[2],
                    tabSortMnu.get("acc_usracc_admin"));

            actRightsMnu.put(actSortMnu.get("list_acc_usracc_admin")[2],
                    actSortMnu.get("list_acc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("view_acc_usracc_admin")[2],
                    actSortMnu.get("view_acc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("edit_acc_usracc_admin")[2],
                    actSortMnu.get("edit_acc_usracc_admin"));

            tabRightsMnu.put(tabSortMnu.get("usr_usracc_admin")[2],
                    tabSortMnu.get("usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("list_usr_usracc_admin")[2],
                    actSortMnu.get("list_usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("view_usr_usracc_admin")[2],
                    actSortMnu.get("view_usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("n3w_usr_usracc_admin")[2],
                    actSortMnu.get("n3w_usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("edit_usr_usracc_admin")[2],
                    actSortMnu.get("edit_usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("delete_usr_usracc_admin")[2],
                    actSortMnu.get("delete_usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("contact_usr_usracc_admin")[2],
                    actSortMnu.get("contact_usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("testemail_usr_usracc_admin")[2],
                    actSortMnu.get("testemail_usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("cpassword_usr_usracc_admin")[2],
                    actSortMnu.get("cpassword_usr_usracc_admin"));

            tabRightsMnu.put(tabSortMnu.get("userinteractions_usracc_admin")[2],
                    tabSortMnu.get("userinteractions_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("list_userinteractions_usracc_admin")[2],
                    actSortMnu.get("list_userinteractions_usracc_admin"));

            if (sessionMgr.getHomepage(request) == null) {
                sessionMgr.setHomepage(request,
                        buildHomeURI(mainSortMnu.get("admin")[0], subSortMnu.get("usracc_admin")[0],
                                tabSortMnu.get("acc_usracc_admin")[0]));
            }
        }

        // The admin branch mostly repeats entries that the per-right blocks above already granted
        // to admins. Removing one of those blocks therefore does not take its entries away from
        // admins. It still follows the FTP, AS2, Connect and trading-partner switches, and adds
        // authentication-service entries and the support updates area, which no other block
        // grants.
        if (_user.hasRight("ADMIN_RIGHTS")) {
            actRightsMnu.put(actSortMnu.get("n3w_acc_usracc_admin")[2],
                    actSortMnu.get("n3w_acc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("delete_acc_usracc_admin")[2],
                    actSortMnu.get("delete_acc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("chgaccadmin_acc_usracc_admin")[2],
                    actSortMnu.get("chgaccadmin_acc_usracc_admin"));

            tabRightsMnu.put(tabSortMnu.get("authsvc_usracc_admin")[2],
                    tabSortMnu.get("authsvc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("list_authsvc_usracc_admin")[2],
                    actSortMnu.get("list_authsvc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("n3w_authsvc_usracc_admin")[2],
                    actSortMnu.get("n3w_authsvc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("edit_authsvc_usracc_admin")[2],
                    actSortMnu.get("edit_authsvc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("test_authsvc_usracc_admin")[2],
                    actSortMnu.get("test_authsvc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("delete_authsvc_usracc_admin")[2],
                    actSortMnu.get("delete_authsvc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("saml_authsvc_usracc_admin")[2],
                    actSortMnu.get("saml_authsvc_usracc_admin"));

            tabRightsMnu.put(tabSortMnu.get("userinteractions_usracc_admin")[2],
                    tabSortMnu.get("userinteractions_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("list_userinteractions_usracc_admin")[2],
                    actSortMnu.get("list_userinteractions_usracc_admin"));

            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));
            tabRightsMnu.put(tabSortMnu.get("clstr_servmgmt_admin")[2],
                    tabSortMnu.get("clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("chart_clstr_servmgmt_admin")[2],
                    actSortMnu.get("chart_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("uploadzip_clstr_servmgmt_admin")[2],
                    actSortMnu.get("uploadzip_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("log_clstr_servmgmt_admin")[2],
                    actSortMnu.get("log_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("memchart_clstr_servmgmt_admin")[2],
                    actSortMnu.get("memchart_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("certmgr_clstr_servmgmt_admin")[2],
                    actSortMnu.get("certmgr_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("addcert_clstr_servmgmt_admin")[2],
                    actSortMnu.get("addcert_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("createcert_clstr_servmgmt_admin")[2],
                    actSortMnu.get("createcert_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("delete_clstr_servmgmt_admin")[2],
                    actSortMnu.get("delete_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("download_clstr_servmgmt_admin")[2],
                    actSortMnu.get("download_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("addsubmit_clstr_servmgmt_admin")[2],
                    actSortMnu.get("addsubmit_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("createsubmit_clstr_servmgmt_admin")[2],
                    actSortMnu.get("createsubmit_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("restore_clstr_servmgmt_admin")[2],
                    actSortMnu.get("restore_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("restoresubmit_clstr_servmgmt_admin")[2],
                    actSortMnu.get("restoresubmit_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("uploadsubmit_clstr_servmgmt_admin")[2],
                    actSortMnu.get("uploadsubmit_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("upload_clstr_servmgmt_admin")[2],
                    actSortMnu.get("upload_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("restorekeystore_clstr_servmgmt_admin")[2],
                    actSortMnu.get("restorekeystore_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("log4j_clstr_servmgmt_admin")[2],
                    actSortMnu.get("log4j_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("logworkflow_clstr_servmgmt_admin")[2],
                    actSortMnu.get("logworkflow_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("kerberos_clstr_servmgmt_admin")[2],
                    actSortMnu.get("kerberos_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("bkgrdproc_clstr_servmgmt_admin")[2],
                    actSortMnu.get("bkgrdproc_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("bkgrdproclist_clstr_servmgmt_admin")[2],
                    actSortMnu.get("bkgrdproclist_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("config_clstr_servmgmt_admin")[2],
                    actSortMnu.get("config_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configchngstat_clstr_servmgmt_admin")[2],
                    actSortMnu.get("configchngstat_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configsave_clstr_servmgmt_admin")[2],
                    actSortMnu.get("configsave_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configdwnldFile_clstr_servmgmt_admin")[2],
                    actSortMnu.get("configdwnldFile_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configfilecontents_clstr_servmgmt_admin")[2],
                    actSortMnu.get("configfilecontents_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configsavefilecontents_clstr_servmgmt_admin")[2],
                    actSortMnu.get("configsavefilecontents_clstr_servmgmt_admin"));

            if (BridgeGateController.isShowFTPMgmt) {
                mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
                subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2],
                        subSortMnu.get("servmgmt_admin"));

                tabRightsMnu.put(tabSortMnu.get("ftpstats_servmgmt_admin")[2],
                        tabSortMnu.get("ftpstats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("view_ftpstats_servmgmt_admin")[2],
                        actSortMnu.get("view_ftpstats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("list_ftpstats_servmgmt_admin")[2],
                        actSortMnu.get("list_ftpstats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("report_ftpstats_servmgmt_admin")[2],
                        actSortMnu.get("report_ftpstats_servmgmt_admin"));

                if (BridgeGateController.isShowFTPMgmtFeatures) {
                    actRightsMnu.put(actSortMnu.get("config_ftpstats_servmgmt_admin")[2],
                            actSortMnu.get("config_ftpstats_servmgmt_admin"));
                    actRightsMnu.put(actSortMnu.get("chart_ftpstats_servmgmt_admin")[2],
                            actSortMnu.get("chart_ftpstats_servmgmt_admin"));

                    tabRightsMnu.put(tabSortMnu.get("sshstats_servmgmt_admin")[2],
                            tabSortMnu.get("sshstats_servmgmt_admin"));
                    actRightsMnu.put(actSortMnu.get("view_sshstats_servmgmt_admin")[2],
                            actSortMnu.get("view_sshstats_servmgmt_admin"));
                }
            }

            if (BridgeGateController.isShowAS2Mgmt) {
                mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
                subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2],
                        subSortMnu.get("servmgmt_admin"));

                tabRightsMnu.put(tabSortMnu.get("as2stats_servmgmt_admin")[2],
                        tabSortMnu.get("as2stats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("view_as2stats_servmgmt_admin")[2],
                        actSortMnu.get("view_as2stats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("list_as2stats_servmgmt_admin")[2],
                        actSortMnu.get("list_as2stats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("report_as2stats_servmgmt_admin")[2],
                        actSortMnu.get("report_as2stats_servmgmt_admin"));

                if (BridgeGateController.isShowAS2MgmtFeatures) {
                }
            }

            // Pool, system schedule and restore entries are put again for admins. They rely on the
            // admin main and server-management sub already granted in this branch.
            tabRightsMnu.put(tabSortMnu.get("dbpool_servmgmt_admin")[2],
                    tabSortMnu.get("dbpool_servmgmt_admin"));

            tabRightsMnu.put(tabSortMnu.get("sysscheds_servmgmt_admin")[2],
                    tabSortMnu.get("sysscheds_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("edit_sysscheds_servmgmt_admin")[2],
                    actSortMnu.get("edit_sysscheds_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("chngstat_sysscheds_servmgmt_admin")[2],
                    actSortMnu.get("chngstat_sysscheds_servmgmt_admin"));

            tabRightsMnu.put(tabSortMnu.get("restore_servmgmt_admin")[2],
                    tabSortMnu.get("restore_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("edit_restore_servmgmt_admin")[2],
                    actSortMnu.get("edit_restore_servmgmt_admin"));

            // The Connect sub-menu for admins is gated only by isConnectActive and carries a
            // smaller action set than the Connect block above. Because admins also pass that
            // earlier block, its extra actions are already present.
            if (BridgeGateController.isConnectActive) {
                subRightsMnu.put(subSortMnu.get("connectmgmt_admin")[2],
                        subSortMnu.get("connectmgmt_admin"));
                tabRightsMnu.put(tabSortMnu.get("sites_connectmgmt_admin")[2],
                        tabSortMnu.get("sites_connectmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("edit_sites_connectmgmt_admin")[2],
                        actSortMnu.get("edit_sites_connectmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("delete_sites_connectmgmt_admin")[2],
                        actSortMnu.get("delete_sites_connectmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("new_sites_connectmgmt_admin")[2],
                        actSortMnu.get("new_sites_connectmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("save_sites_connectmgmt_admin")[2],
                        actSortMnu.get("save_sites_connectmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("stats_sites_connectmgmt_admin")[2],
                        actSortMnu.get("stats_sites_connectmgmt_admin"));
            }

            // The repository sub is added for every admin, while the trading-partner tab inside it
            // still follows isShowTPMgmt.
            subRightsMnu.put(subSortMnu.get("repo_admin")[2], subSortMnu.get("repo_admin"));

            if (BridgeGateController.isShowTPMgmt) {
                tabRightsMnu.put(tabSortMnu.get("tp_repo_admin")[2],
                        tabSortMnu.get("tp_repo_admin"));
                actRightsMnu.put(actSortMnu.get("tpsubmit_tp_repo_admin")[2],
                        actSortMnu.get("tpsubmit_tp_repo_admin"));
            }

            tabRightsMnu.put(tabSortMnu.get("accountkeyadmin_repo_admin")[2],
                    tabSortMnu.get("accountkeyadmin_repo_admin"));
            actRightsMnu.put(actSortMnu.get("edit_accountkeyadmin_repo_admin")[2],
                    actSortMnu.get("edit_accountkeyadmin_repo_admin"));
            actRightsMnu.put(actSortMnu.get("delete_accountkeyadmin_repo_admin")[2],
                    actSortMnu.get("delete_accountkeyadmin_repo_admin"));
            actRightsMnu.put(actSortMnu.get("new_accountkeyadmin_repo_admin")[2],
                    actSortMnu.get("new_accountkeyadmin_repo_admin"));
            actRightsMnu.put(actSortMnu.get("save_accountkeyadmin_repo_admin")[2],
                    actSortMnu.get("save_accountkeyadmin_repo_admin"));

            tabRightsMnu.put(tabSortMnu.get("pdc_repo_admin")[2], tabSortMnu.get("pdc_repo_admin"));
            actRightsMnu.put(actSortMnu.get("edit_pdc_repo_admin")[2],
                    actSortMnu.get("edit_pdc_repo_admin"));
            actRightsMnu.put(actSortMnu.get("save_pdc_repo_admin")[2],
                    actSortMnu.get("save_pdc_repo_admin"));

            // The updates area of support is granted only here, so non-admin users never receive
            // it.
            mainRightsMnu.put(mainSortMnu.get("support")[2], mainSortMnu.get("support"));
            subRightsMnu.put(subSortMnu.get("updates_support")[2], subSortMnu.get("updates_support"));

            tabRightsMnu.put(tabSortMnu.get("updates_updates_support")[2],
                    tabSortMnu.get("updates_updates_support"));
            actRightsMnu.put(actSortMnu.get("install_updates_updates_support")[2],
                    actSortMnu.get("install_updates_updates_support"));
            actRightsMnu.put(actSortMnu.get("upload_updates_updates_support")[2],
                    actSortMnu.get("upload_updates_updates_support"));
            actRightsMnu.put(actSortMnu.get("uploadcluster_updates_updates_support")[2],
                    actSortMnu.get("uploadcluster_updates_updates_support"));
            actRightsMnu.put(actSortMnu.get("revert_updates_updates_support")[2],
                    actSortMnu.get("revert_updates_updates_support"));
            actRightsMnu.put(actSortMnu.get("download_updates_updates_support")[2],
                    actSortMnu.get("download_updates_updates_support"));
        } else {
            // Non-admin branch. Every other user, including account admins, gets the accounts and
            // users tabs with list and view actions. The test-email action is granted at the end
            // of this branch as well.
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("usracc_admin")[2], subSortMnu.get("usracc_admin"));
            tabRightsMnu.put(tabSortMnu.get("acc_usracc_admin")[2],
                    tabSortMnu.get("acc_usracc_admin"));

            actRightsMnu.put(actSortMnu.get("list_acc_usracc_admin")[2],
                    actSortMnu.get("list_acc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("view_acc_usracc_admin")[2],
                    actSortMnu.get("view_acc_usracc_admin"));

            tabRightsMnu.put(tabSortMnu.get("usr_usracc_admin")[2],
                    tabSortMnu.get("usr_usracc_admin"));

            actRightsMnu.put(actSortMnu.get("list_usr_usracc_admin")[2],
                    actSortMnu.get("list_usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("view_usr_usracc_admin")[2],
                    actSortMnu.get("view_usr_usracc_admin"));

            // Password reset is offered only to users allowed to change their password (or admins)
            if (!_user.hasRight("USER_CANNOT_CHANGE_PASSWORD")
                    || _user.hasRight("ADMIN_RIGHTS")) {

                actRightsMnu.put(actSortMnu.get("resetpwd_usr_usracc_admin")[2],
                        actSortMnu.get("resetpwd_usr_usracc_admin"));
            }

            actRightsMnu.put(actSortMnu.get("testemail_usr_usracc_admin")[2],
                    actSortMnu.get("testemail_usr_usracc_admin"));
        }

        // Contact support is granted to every user and is the last homepage fallback. A user with
        // no other rights therefore still gets a homepage that the walk below can authorize
        // through the tab-path rule.
        mainRightsMnu.put(mainSortMnu.get("support")[2], mainSortMnu.get("support"));
        subRightsMnu.put(subSortMnu.get("contact_support")[2], subSortMnu.get("contact_support"));
        tabRightsMnu.put(tabSortMnu.get("contact_contact_support")[2],
                tabSortMnu.get("contact_contact_support"));

        if (sessionMgr.getHomepage(request) == null) {
            sessionMgr.setHomepage(request,
                    buildHomeURI(mainSortMnu.get("support")[0], subSortMnu.get("contact_support")[0],
                            tabSortMnu.get("contact_contact_support")[0]));
        }

        // Left nav Menu Data source Start
        Map<String, String[]> subFilMnu = Collections
                .synchronizedMap(new TreeMap<String, String[]>());
        // Unlike the rights maps, the filtered maps (subFilMnu and tabFilMnu) receive only entries
        // under the main item the request falls in. Their element 0 is rewritten to the full path
        // joined from each level's segment.
        Map<String, String[]> tabFilMnu = Collections
                .synchronizedMap(new TreeMap<String, String[]>());

        // Set to true only by an action-path match or by the tab-path rule in the walk. A URI that
        // reaches only a main or sub path is denied.
        boolean isAuthorized = false;
        String reqAction = request.getRequestURI();
        // Each of these records the key at its level that the request lies under. A later match at
        // the same level overwrites an earlier one, so with several matches the last in key order
        // wins.
        String topMenuItem = "";
        String subMenuItem = "";
        String tabMenuItem = "";

        int cnt = 0;
        // Nested walk: for each granted main entry, it visits every sub whose key names that main,
        // every tab whose key names both, and every action whose key names all three. Paths are
        // built by joining element 0 of each level with slashes. Each map is locked for the
        // duration of its iteration.
        synchronized (mainRightsMnu) {
            for (Map.Entry<String, String[]> mainLevel : mainRightsMnu.entrySet()) {
                // Every level has its own catch that logs at debug and moves on. A malformed
                // entry, such as a key with too few segments or a short value array, therefore
                // drops out of the menu and authorizes nothing instead of failing the request.
                try {
                    cnt += 1;
                    // Becomes the main item's link: its own segment, then the first matching sub,
                    // then one tab. tabFirstMatch is reset per main entry, not per sub, so exactly
                    // one tab segment is appended, taken from the first matching tab under any of
                    // this main's subs.
                    StringBuffer mainUrl = new StringBuffer();
                    boolean subFirstMatch = false;
                    boolean tabFirstMatch = false;

                    // Main-Level
                    String key = mainLevel.getKey();
                    String[] values = mainLevel.getValue();
                    mainUrl.append(values[0]);

                    // A case-insensitive substring test, so the main segment may appear anywhere
                    // in the URI, not only at its start.
                    if (reqAction.toLowerCase().contains((values[0].toLowerCase()))) {
                        topMenuItem = key;
                    }

                    // Sub-Level
                    synchronized (subRightsMnu) {
                        for (Map.Entry<String, String[]> subLevel : subRightsMnu.entrySet()) {
                            try {
                                String tabValue = "";
                                String subValue = "";
                                String subKey = subLevel.getKey();
                                String[] subValues = subLevel.getValue();
                                // For keys shaped like the lookup names, "proc_ops" splits into
                                // ["proc","ops"]. Segment 0 is what tab and action keys must name
                                // as their sub, and segment 1 must equal the main key.
                                String[] keyMatch = key_pattern.split(subKey);

                                // the second key segment names the parent main item
                                if (keyMatch != null && keyMatch.length >= 2
                                        && StringUtils.equals(keyMatch[1], key)) {

                                    // Only the first sub in key order that has a segment extends
                                    // the main link, so clicking a main item leads into that sub.
                                    if (!subFirstMatch && subValues.length >= 1 && subValues[0] != null) {
                                        mainUrl.append("/").append(subValues[0]);
                                        subFirstMatch = true;
                                    }

                                    // subValue is reset per sub and holds "/" plus the sub's
                                    // segment, ready to be appended to the main segment.
                                    if (subValues.length >= 1 && subValues[0] != null) {
                                        subValue = "/" + subValues[0];
                                    }

                                    // A sub is current when the URI contains the main segment
                                    // followed by the sub path; it is then recorded and listed.
                                    // Otherwise it is still listed as long as the URI lies under
                                    // the main item. subFilMnu thus ends up holding the current
                                    // area's sibling subs and nothing from other main items.
                                    if (subValues.length >= 2
                                            && subValues[1] != null
                                            && reqAction.toLowerCase()
                                            .contains((values[0] + subValue.toLowerCase()))) {
                                        subMenuItem = subKey;
                                        subFilMnu.put(subKey,
                                                new String[]{values[0] + subValue, subValues[1]});
                                    } else if (subValues.length >= 2
                                            && subValues[1] != null
                                            && reqAction.toLowerCase()
                                            .contains((values[0].toLowerCase()))) {
                                        subFilMnu.put(subKey,
                                                new String[]{values[0] + subValue, subValues[1]});
                                    }

                                    // Tab-Level
                                    int tabCnt = 0;
                                    synchronized (tabRightsMnu) {
                                        for (Map.Entry<String, String[]> tabLevel : tabRightsMnu
                                                .entrySet()) {
                                            try {
                                                String tabKey = tabLevel.getKey();
                                                String[] tabValues = tabLevel.getValue();
                                                // For keys shaped like the lookup names,
                                                // "svcs_proc_ops" splits into ["svcs","proc","ops"].
                                                // It belongs to this sub when segment 2 equals the
                                                // main key "ops" and segment 1 equals the sub's
                                                // segment 0, "proc".
                                                String[] tabMatch = key_pattern.split(tabKey);

                                                if (subValues.length >= 1 && subValues[0] != null) {
                                                    subValue = "/" + subValues[0];
                                                }

                                                // tabValue is declared per sub and reassigned for
                                                // each tab tested, so by the time the action loop
                                                // runs it holds the current tab's "/" plus segment.
                                                if (tabValues.length >= 1 && tabValues[0] != null) {
                                                    tabValue = "/" + tabValues[0];
                                                }

                                                if (tabMatch != null && tabMatch.length >= 3
                                                        && StringUtils.equals(tabMatch[2], key)
                                                        && StringUtils.equals(tabMatch[1],
                                                        keyMatch[0])) {

                                                    // The first matching tab under this main completes
                                                    // the main link, for example main + "/proc" +
                                                    // "/svcs".
                                                    if (!tabFirstMatch && tabValues.length >= 1
                                                            && tabValues[0] != null) {
                                                        mainUrl.append("/").append(tabValues[0]);
                                                        tabFirstMatch = true;
                                                    }

                                                    // The tab is current when the URI contains the main,
                                                    // sub and tab path together.
                                                    if (tabValues.length >= 2
                                                            && tabValues[1] != null
                                                            && reqAction.toLowerCase().contains((values[0]
                                                            + subValue + tabValue.toLowerCase()))) {
                                                        tabMenuItem = tabKey;

                                                        tabFilMnu.put(tabKey, new String[]{
                                                                values[0] + subValue + tabValue,
                                                                tabValues[1]});
                                                    } else if (reqAction.toLowerCase()
                                                            .contains(("/ops/txn/dtl")) && tabKey
                                                            .equals(tabSortMnu.get("dtl_txn_ops")[2])) {
                                                        tabMenuItem = tabSortMnu
                                                                .get("search_txn_ops")[2];
                                                    }

                                                    // Every tab of the sub the URI is under is listed
                                                    // with its full path, whether or not it is the
                                                    // current tab.
                                                    if (tabValues.length >= 2
                                                            && tabValues[1] != null
                                                            && reqAction.toLowerCase().contains((values[0]
                                                            + subValue.toLowerCase()))) {
                                                        tabFilMnu.put(tabKey, new String[]{
                                                                values[0] + subValue + tabValue,
                                                                tabValues[1]});
                                                    }

                                                    // The first tab under each sub (tabCnt resets per
                                                    // sub) rewrites that sub's menu entry, so the sub's
                                                    // link leads straight to main/sub/tab instead of
                                                    // main/sub. This applies only while the URI lies
                                                    // under the main item.
                                                    if (tabCnt == 0 && tabValues.length >= 1
                                                            && tabValues[0] != null
                                                            && subValues.length >= 2
                                                            && subValues[1] != null
                                                            && reqAction.toLowerCase()
                                                            .contains(values[0].toLowerCase())) {
                                                        subFilMnu.put(subKey, new String[]{
                                                                values[0] + subValue + tabValue,
                                                                subValues[1]});
                                                        tabCnt += 1;
                                                    }

                                                    // Actions are matched against the request only here.
                                                    // An action key such as "list_svcs_proc_ops" splits
                                                    // into ["list","svcs","proc","ops"], and segments 3,
                                                    // 2 and 1 must name the main, the sub and the tab.
                                                    synchronized (actRightsMnu) {
                                                        // Action-Level
                                                        for (Map.Entry<String, String[]> actLevel : actRightsMnu
                                                                .entrySet()) {
                                                            try {
                                                                String actKey = actLevel.getKey();
                                                                String[] actValues = actLevel.getValue();
                                                                String[] actMatch = key_pattern
                                                                        .split(actKey);

                                                                if (actMatch != null
                                                                        && actMatch.length >= 4
                                                                        && StringUtils
                                                                        .equals(actMatch[3], key)
                                                                        && StringUtils.equals(actMatch[2],
                                                                        keyMatch[0])
                                                                        && StringUtils.equals(actMatch[1],
                                                                        tabMatch[0])) {
                                                                    String actValue = "";

                                                                    if (subValues.length >= 1
                                                                            && subValues[0] != null) {
                                                                        subValue = "/"
                                                                                + subValues[0];
                                                                    }

                                                                    if (tabValues.length >= 1
                                                                            && tabValues[0] != null) {
                                                                        tabValue = "/"
                                                                                + tabValues[0];
                                                                    }

                                                                    // actValue starts empty for each action, so an
                                                                    // action without a segment makes its path equal the
                                                                    // tab path.
                                                                    if (actValues.length >= 1
                                                                            && actValues[0] != null) {
                                                                        actValue = "/"
                                                                                + actValues[0];
                                                                    }

                                                                    // match
                                                                    if (isActionPath(reqAction.toLowerCase(), (values[0]
                                                                            + subValue + tabValue
                                                                            + actValue.toLowerCase()))) {
                                                                        isAuthorized = true;
                                                                    }
                                                                }
                                                            } catch (Exception ex) {
                                                                Log.debug(this.getClass(), " ", ex);
                                                            }
                                                        }
                                                    }

                                                    // Tab-path rule: when the URI contains the tab path,
                                                    // that path is removed and all slashes are stripped.
                                                    // An empty remainder, or one made only of asterisks,
                                                    // authorizes the request. Example: M/S/T/ leaves ""
                                                    // and passes, while M/S/T/edit leaves "edit" and can
                                                    // only be authorized by a granted action.
                                                    if (tabValues.length >= 2
                                                            && tabValues[1] != null
                                                            && reqAction.toLowerCase()
                                                            .contains((values[0] + subValue
                                                                    + tabValue.toLowerCase()))) {

                                                        String strippedAction = reqAction.replace((values[0]
                                                                + subValue + tabValue.toLowerCase()), "");
                                                        strippedAction = strippedAction.replaceAll("/", "");
                                                        if ((StringUtils.isEmpty(strippedAction) == true
                                                                || StringUtils.containsOnly(strippedAction, "*") == true)) {
                                                            isAuthorized = true;
                                                        } else {
                                                            continue;
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                Log.debug(this.getClass(), " ", ex);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                Log.debug(this.getClass(), " ", ex);
                            }
                        }
                    }

                    // Rewrites this main entry's element 0 to the built link while keeping element
                    // 1. Replacing the value of an existing key is not a structural change, so the
                    // ongoing iteration over this map is not disturbed.
                    mainRightsMnu.put(key, new String[]{mainUrl.toString(), values[1]});
                } catch (Exception ex) {
                    Log.debug(this.getClass(), " ", ex);
                }
            }
        }

        // Denied: the debug dump shows what was granted, and the error message uses the session
        // locale. Throwing ModelAndViewDefiningException makes the Spring dispatcher render
        // failureView instead of the handler. Neither the session menus nor the current URI are
        // updated for this request.
        if (!isAuthorized) {
            if (Log.isDebug(this.getClass())) {
                Log.debug(this.getClass(), "mainRightsMnu=" + mainRightsMnu);
                Log.debug(this.getClass(), "subFilMnu=" + subFilMnu);
                Log.debug(this.getClass(), "tabFilMnu=" + tabFilMnu);
                Log.debug(this.getClass(), "actRightsMnu=" + actRightsMnu);
            }

            msger.ERR(LocalizedText.getLocalizedString("MSG_NO_AUTH", sessionMgr.getSessionLocale(request)), "Failed. User not authorized for requested action.");
            String strRequestURI = request.getRequestURI();
            if (strRequestURI == null) {
                strRequestURI = "";
            }
            ModelAndView modelAndView = new ModelAndView(failureView);
            throw new ModelAndViewDefiningException(modelAndView);
        }

        // These replace what the previous request stored: the main map with rewritten links, the
        // filtered sub and tab maps, and the complete action map.
        request.getSession().setAttribute("MNU_MAIN_GROUP", mainRightsMnu);
        request.getSession().setAttribute("MNU_SUB_GROUP", subFilMnu);
        request.getSession().setAttribute("MNU_TAB_GROUP", tabFilMnu);
        request.getSession().setAttribute("MNU_ACTN_GROUP", actRightsMnu);

        String mainMenuUrl = "";
        String subMenuUrl = "";
        String tabMenuUrl = "";
        String actnMenuUrl = "";

        // Each level's URL is element 0 of its current item's entry, with the full joined path for
        // sub and tab. When the chosen key has no entry in its map, the level keeps the empty
        // string.
        if (topMenuItem != null && mainRightsMnu != null && mainRightsMnu.get(topMenuItem) != null) {
            mainMenuUrl = mainRightsMnu.get(topMenuItem)[0];
        }

        if (subMenuItem != null && subFilMnu != null && subFilMnu.get(subMenuItem) != null) {
            subMenuUrl = subFilMnu.get(subMenuItem)[0];
        }

        if (tabMenuItem != null && tabFilMnu != null && tabFilMnu.get(tabMenuItem) != null) {
            tabMenuUrl = tabFilMnu.get(tabMenuItem)[0];
        }

        request.getSession().setAttribute("MAIN_MENU_URL", mainMenuUrl);
        request.getSession().setAttribute("SUB_MENU_URL", subMenuUrl);
        request.getSession().setAttribute("TAB_MENU_URL", tabMenuUrl);
        request.getSession().setAttribute("ACT_MENU_URL", actnMenuUrl);

        // Recorded only for authorized requests, because denial throws before this point.
        sessionMgr.setCurrentURI(request, request.getRequestURI());
        return (preHandleSuccessful);
    }

    /**
     * True when the user holds any one of these ten rights. In preHandle, any of them opens the
     * whole cluster tab with all of its actions.
     */
    private boolean ServerMgePermissions(User _user) {
        return (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("SERVER_CLUSTER_RIGHTS")
                || _user.hasRight("SERVER_CONFIG_RIGHTS") || _user.hasRight("SERVER_CONFIG_RIGHTS_VIEW")
                || _user.hasRight("CERT_MGR_RIGHTS_ADD") || _user.hasRight("CERT_MGR_RIGHTS_DELETE")
                || _user.hasRight("CERT_MGR_RIGHTS_VIEW") || _user.hasRight("CERT_MGR_RIGHTS")
                || _user.hasRight("ACTION_RIGHTS") || _user.hasRight("VIEW_RIGHTS"));
    }

    /**
     * Spring calls this after the handler returns and before the view renders, so it runs only for
     * requests that preHandle let through. The first such request of a session, while no
     * FIRST_TIME attribute exists yet, sets that flag and is redirected to the homepage chosen in
     * preHandle. Later requests pass through untouched.
     */
    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object object, ModelAndView modelAndView) throws Exception {
        // the first request of a session is redirected to the homepage
        if (request.getSession(true).getAttribute("FIRST_TIME") == null) {
            request.getSession(true).setAttribute("FIRST_TIME", false);
            response.sendRedirect(sessionMgr.getHomepage(request));
        }
    }

    @Override
    public void afterCompletion(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object object, Exception exception) throws Exception {

    }

    /**
     * Prefix test with a boundary: the action path must start the request path and be followed by
     * nothing, "/", ";" or ".". For the action "/a/list", the paths "/a/list", "/a/list/x",
     * "/a/list.do" and "/a/list;x" match, while "/a/listall" does not. A null on either side means
     * no match.
     */
    private boolean isActionPath(String requestPath, String actionPath) {
        if (requestPath == null || actionPath == null || !requestPath.startsWith(actionPath)) {
            return false;
        }
        if (requestPath.length() == actionPath.length()) {
            return true;
        }
        char next = requestPath.charAt(actionPath.length());
        return next == '/' || next == ';' || next == '.';
    }

    /**
     * Joins the segments with slashes and drops a null sub or tab; main is used as given. For
     * example, ("ops","txn","search") gives "ops/txn/search" and ("ops",null,"search") gives
     * "ops/search". Any leading slash must come from main itself.
     */
    private String buildHomeURI(String main, String sub, String tab){
        return main + (sub!=null?"/"+sub:"") + (tab!=null?"/"+tab:"");
    }

}
