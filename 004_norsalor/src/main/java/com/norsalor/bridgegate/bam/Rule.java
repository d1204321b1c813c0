/*
 * Holds one monitoring rule as a bean of private fields with plain getters and setters, plus a few
 * values derived from them. The copy constructor walks Rule and each superclass by reflection, so
 * fields inherited from Schedule are copied along with those declared here. The cron part setters
 * write into the builder reached through the inherited getCronExprBuilder, not into cronExpr.
 */
package com.norsalor.bridgegate.bam;

import com.norsalor.bridgegate.scheduler.Schedule;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A business activity monitoring rule: which workflow it watches (monitor_*), what it looks for (rule_type)
 * and within which service levels (interval, warn_interval, in minutes), whom it notifies (e-mail addresses,
 * or a predefined connection, and the workflow to run, notify_*), how its events are shown (icon) and when
 * it is active (activation time, a recurrence cron expression and calendars, kept as a schedule). Also the
 * form object of the rule pages.
 */
public class Rule extends Schedule {

    private static final long serialVersionUID = 1L;
    /**
     * Shared, fixed-order list. getRuleTypeList returns a copy, so a caller that adds to or sorts
     * its list leaves this one and other callers' lists unchanged.
     */
    private static final List<String> RULE_TYPES = Arrays.asList("BAM_AS2_UNKNOWN_PARTNERSHIP", "BAM_AS2_SEND_MESSAGE_ERRORS",
            "BAM_AS2_RECEIVE_MESSAGE_ERRORS", "BAM_CONNECTION_MONITOR");
    /**
     * Works the same way as RULE_TYPES: getRuleIconList hands out copies and keeps this order for
     * every caller.
     */
    private static final List<String> RULE_ICONS = Arrays.asList("BAM_ICON_DEFAULT", "BAM_ICON_ERROR", "BAM_ICON_COMMS", "BAM_ICON_BROKEN_COMMS",
            "BAM_ICON_GETDATA", "BAM_ICON_PROCESSING", "BAM_ICON_TIMECOMPLY");

    private int id, interval, warn_interval, group_id;
    /**
     * status starts as "Active" and every other String field starts as null. The copy constructor
     * replaces all of them with the source's values.
     */
    private String as2_id, email, emailwarn, emailpdc, emailpdcwarn, subject, emailSubject, details, tradingPartner, status = "Active", icon,
            cronExpr, rule_type, rule_pdc, rule_pdc_warn, monitor_account, monitor_wf_group, monitor_workflow, notify_account, notify_wf_group,
            notify_workflow, transactionLinks, activationDateStr, activationTimeStr, currentPDCDetail, currentPDCWarnDetail, portalUserEventActionType;
    private boolean autoResolve, recurrence;
    private Timestamp activationTime, bgTimestamp;
    /**
     * Starts as an empty array, and setPdcNames turns null into an empty array, so callers of
     * getPdcNames can loop without a null check.
     */
    private String[] pdcNames = new String[0];

    public Rule() {
    }

    /** A copy of the rule, field by field (the rule pages edit copies of the stored rules). */
    public Rule(Rule r) {
        // The copy is shallow. The pdcNames array and the Timestamps are shared with the source,
        // so changing an element or a Timestamp's time shows in both rules. Reassigning a field
        // through a setter affects only the copy.
        try {
            // The walk starts at Rule.class, not r.getClass(), so fields declared only in a
            // subclass of Rule are not copied. It stops before Object, which has no instance
            // fields.
            for (Class<?> c = Rule.class; c != Object.class; c = c.getSuperclass())
                for (java.lang.reflect.Field f : c.getDeclaredFields())
                    if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(this, f.get(r));
                    }
        } catch (IllegalAccessException e) {
            // The checked exception is rethrown unchecked, so the constructor declares no throws
            // clause. A failure stops the copy part way, and the half-built object is never
            // returned.
            throw new IllegalStateException(e);
        }
    }

    /** The workflow groups the rule monitors and notifies. */
    public List<String> getWfGroups() {
        List<String> l = new ArrayList<>();
        // Keeps the monitor group before the notify group and skips null, empty and repeated
        // names. For example, monitor "ops" with notify "ops" gives ["ops"], and monitor "" with
        // notify "billing" gives ["billing"]. contains is case-sensitive, so "Ops" and "ops" both
        // stay.
        for (String g : new String[] {monitor_wf_group, notify_wf_group}) if (g != null && !g.isEmpty() && !l.contains(g)) l.add(g);
        return l;
    }

    /** The rule types the rule pages offer (a new list each call). */
    public static List<String> getRuleTypeList() { return new ArrayList<>(RULE_TYPES); }

    /** The icons the rule pages offer (a new list each call). */
    public static List<String> getRuleIconList() { return new ArrayList<>(RULE_ICONS); }

    /** Activation date and time as yyyy-MM-dd HH:mm:ss, empty when the rule is always active. */
    public String getActivationDateTimeStr() {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe. It
        // formats in the JVM's default time zone and drops the Timestamp's fraction of a second.
        return activationTime == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(activationTime);
    }

    // the recurrence as cron fields (rule form)
    public void setSeconds(String s) { getCronExprBuilder().setSeconds(s); }
    /**
     * This setter and its neighbours forward one cron field each to the builder and leave cronExpr
     * untouched, so getCronExpr does not show what they set.
     */
    public void setMinutes(String s) { getCronExprBuilder().setMinutes(s); }
    public void setHours(String s) { getCronExprBuilder().setHours(s); }
    public void setDayOfMonth(String s) { getCronExprBuilder().setDayOfMonth(s); }
    public void setMonth(String s) { getCronExprBuilder().setMonth(s); }
    public void setDayOfWeek(String s) { getCronExprBuilder().setDayOfWeek(s); }
    public void setYear(String s) { getCronExprBuilder().setYear(s); }

    public int getId() { return id; }
    public void setId(int i) { id = i; }
    public int getInterval() { return interval; }
    public void setInterval(int i) { interval = i; }
    public int getWarn_interval() { return warn_interval; }
    public void setWarn_interval(int i) { warn_interval = i; }
    public int getGroup_id() { return group_id; }
    public void setGroup_id(int i) { group_id = i; }
    public String getAs2_id() { return as2_id; }
    public void setAs2_id(String s) { as2_id = s; }
    public String getEmail() { return email; }
    public void setEmail(String s) { email = s; }
    public String getEmailwarn() { return emailwarn; }
    public void setEmailwarn(String s) { emailwarn = s; }
    public String getEmailpdc() { return emailpdc; }
    public void setEmailpdc(String s) { emailpdc = s; }
    public String getEmailpdcwarn() { return emailpdcwarn; }
    public void setEmailpdcwarn(String s) { emailpdcwarn = s; }
    public String getSubject() { return subject; }
    public void setSubject(String s) { subject = s; }
    /**
     * Falls back to subject only when emailSubject is null. An empty emailSubject is returned as
     * "" and is not replaced.
     */
    public String getEmailSubject() { return emailSubject != null ? emailSubject : subject; }
    public void setEmailSubject(String s) { emailSubject = s; }
    public String getDetails() { return details; }
    public void setDetails(String s) { details = s; }
    public String getTradingPartner() { return tradingPartner; }
    public void setTradingPartner(String s) { tradingPartner = s; }
    public String getStatus() { return status; }
    public void setStatus(String s) { status = s; }
    public String getIcon() { return icon; }
    public void setIcon(String s) { icon = s; }
    public String getCronExpr() { return cronExpr; }
    public void setCronExpr(String s) { cronExpr = s; }
    public String getRule_type() { return rule_type; }
    public void setRule_type(String s) { rule_type = s; }
    public String getRule_pdc() { return rule_pdc; }
    public void setRule_pdc(String s) { rule_pdc = s; }
    public String getRule_pdc_warn() { return rule_pdc_warn; }
    public void setRule_pdc_warn(String s) { rule_pdc_warn = s; }
    public String getMonitor_account() { return monitor_account; }
    public void setMonitor_account(String s) { monitor_account = s; }
    public String getMonitor_wf_group() { return monitor_wf_group; }
    public void setMonitor_wf_group(String s) { monitor_wf_group = s; }
    public String getMonitor_workflow() { return monitor_workflow; }
    public void setMonitor_workflow(String s) { monitor_workflow = s; }
    public String getNotify_account() { return notify_account; }
    public void setNotify_account(String s) { notify_account = s; }
    public String getNotify_wf_group() { return notify_wf_group; }
    public void setNotify_wf_group(String s) { notify_wf_group = s; }
    public String getNotify_workflow() { return notify_workflow; }
    public void setNotify_workflow(String s) { notify_workflow = s; }
    public String getTransactionLinks() { return transactionLinks; }
    public void setTransactionLinks(String s) { transactionLinks = s; }
    public String getActivationDateStr() { return activationDateStr; }
    public void setActivationDateStr(String s) { activationDateStr = s; }
    public String getActivationTimeStr() { return activationTimeStr; }
    public void setActivationTimeStr(String s) { activationTimeStr = s; }
    public String getCurrentPDCDetail() { return currentPDCDetail; }
    public void setCurrentPDCDetail(String s) { currentPDCDetail = s; }
    public String getCurrentPDCWarnDetail() { return currentPDCWarnDetail; }
    public void setCurrentPDCWarnDetail(String s) { currentPDCWarnDetail = s; }
    public String getPortalUserEventActionType() { return portalUserEventActionType; }
    public void setPortalUserEventActionType(String s) { portalUserEventActionType = s; }
    public boolean isAutoResolve() { return autoResolve; }
    public void setAutoResolve(boolean b) { autoResolve = b; }
    public boolean isRecurrence() { return recurrence; }
    public void setRecurrence(boolean b) { recurrence = b; }
    public Timestamp getActivationTime() { return activationTime; }
    public void setActivationTime(Timestamp t) { activationTime = t; }
    public Timestamp getBgTimestamp() { return bgTimestamp; }
    public void setBgTimestamp(Timestamp t) { bgTimestamp = t; }
    public String[] getPdcNames() { return pdcNames; }
    /**
     * null becomes an empty array. A non-null array is stored as given, not copied, so later
     * changes the caller makes to its elements show in this rule.
     */
    public void setPdcNames(String[] names) { pdcNames = names == null ? new String[0] : names; }
}
