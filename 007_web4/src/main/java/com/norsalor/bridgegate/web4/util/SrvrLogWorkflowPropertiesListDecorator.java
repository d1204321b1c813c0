/*
 * Turns the rows of a displaytag table on the log-workflow admin page into cell text and HTML.
 * Most rows are Maps, and the getters read named keys from them, returning "" when the row or the
 * key is absent. The action getters build a nowrap span that holds one bracketed, localized label
 * per level: the current level is plain text and every other level is a link to the logworkflow
 * servlet, with a query string produced by QueryCrypt.encrypt. init must run first, because it
 * stores the request and the session locale that those getters read.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Level;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

/**
 * TableDecorator for displayTag.
 */
public class SrvrLogWorkflowPropertiesListDecorator extends TableDecorator {

    /**
     * Set in init; each action getter reads SERVER_IP and the filter attributes from it and also
     * passes it to QueryCrypt.encrypt.
     */
    private HttpServletRequest request;
    /**
     * Stays at the JVM default until init replaces it with the session locale; every label lookup
     * through LocalizedText uses it.
     */
    private Locale currentLocale = Locale.getDefault();
    /**
     * Set in init to the request context path; the fields below are filled from the request
     * attributes AID and ID.
     */
    private String imagesRoot = "";
    private String currentAccountId = "";
    private String currentUserId = "";
    /**
     * Stays null unless the page exposes MNU_ACTN_GROUP; otherwise holds a synchronized wrapper
     * around that Map.
     */
    private Map actionsMap = null;
    /**
     * Logger levels offered as actions, in display order; each name becomes a label key such as
     * LOG4J_DEBUG and a newLogLevel value.
     */
    private String[] logLevels = new String[] {"debug","info","warn","error","fatal","off"};
    /**
     * Appender thresholds, which add "all" before the six logger levels, so the appender cell
     * shows seven entries.
     */
    private String[] thresholds = new String[] {"all","debug","info","warn","error","fatal","off"};

    public SrvrLogWorkflowPropertiesListDecorator() {
        super();
    }

    /**
     * @return appender name
     */
    public String getAppenderName() {
        // The row is cast to Map; a missing row or key yields "", so the action links are still
        // built, with an empty appender name.
        return (getCurrentRowObject() != null && ((Map)getCurrentRowObject()).get("AppenderSkeletonName") != null ? ((String)((Map)getCurrentRowObject()).get("AppenderSkeletonName")) : "");
    }

    /**
     * @return appender threshold
     */
    public String getAppenderThreshold() {
        return (getCurrentRowObject() != null && ((Map)getCurrentRowObject()).get("AppenderSkeletonThreshold") != null ? ((String)((Map)getCurrentRowObject()).get("AppenderSkeletonThreshold")) : "");
    }

    /**
     * @return links for changing the appender threshold
     */
    public String getAppenderActions() {
        StringBuffer retVal = new StringBuffer();
        try {
            // Attributes are read again on each call, so every row sees the same server and filter
            // values for the request.
            String serverIP = (String)request.getAttribute("SERVER_IP");
            
            String logNameFilter = (String)request.getAttribute("logNameFilter");
            String logNameFilterType = (String)request.getAttribute("logNameFilterType");
            String logParentFilter = (String)request.getAttribute("logParentFilter");
            
            String appenderSkeletonName = getAppenderName();
            String appenderSkeletonThreshold = getAppenderThreshold();
            String action = null;
            retVal.append("<span style='white-space: nowrap;'>");
            for (int cnt=0;cnt<thresholds.length;cnt++) {
                String curLevel = "LOG4J_" + thresholds[cnt];
                action = LocalizedText.getLocalizedString(curLevel.toUpperCase(), currentLocale);
                // Level.toLevel("warn").toString() is "WARN", so a row threshold of "warn" or
                // "WARN" shows that entry unlinked; an empty threshold matches no entry, and all
                // seven become links.
                if(appenderSkeletonThreshold.equalsIgnoreCase(Level.toLevel(thresholds[cnt]).toString())){
                    retVal.append("[" + action + "]&nbsp;"); // Current level, shown without a link
                } else {
                    // Plain parameter string before encryption; it repeats the current filter
                    // values, with null filters sent as empty values.
                    String eparams = "operation=changeAppenderLevel&appender=" + appenderSkeletonName +
                                    "&" + "SERVER_IP" + "=" + serverIP + "&newThreshold=" + thresholds[cnt] + 
                                    "&logNameFilter=" + (logNameFilter != null ? logNameFilter : "") + 
                                    "&logNameFilterType=" + (logNameFilterType != null ? logNameFilterType : "") +
                                    "&logParentFilter=" + (logParentFilter != null ? logParentFilter : "");
                    // The encrypted string is the whole query after "?", so the target servlet
                    // must decode it with QueryCrypt.
                    retVal.append("<a href=\"/bridgegate/admin/servmgmt/clstr/logworkflow?" + QueryCrypt.encrypt(request, eparams) + "\" >[" + action + "]</a>&nbsp;");
                }
            }
            retVal.append("</span>");
        } catch (Throwable th) {
            // Any Throwable, such as a failure inside encryption, is printed to stderr, and
            // whatever had been appended so far is returned.
            th.printStackTrace();
        }
        return retVal.toString();
    }

    /**
     * @return logger name
     */
    public String getLoggerName() {
        return (getCurrentRowObject() != null && ((Map)getCurrentRowObject()).get("LoggerName") != null ? ((String)((Map)getCurrentRowObject()).get("LoggerName")) : "");
    }

    /**
     * @return effective level, else the logger level, else OFF
     */
    public String getLoggerEffectiveLevel() {
        // Both keys are read as null when absent, so that the fallback order below can apply.
        String loggerLevel = (getCurrentRowObject() != null && ((Map)getCurrentRowObject()).get("LoggerLevel") != null ? ((String)((Map)getCurrentRowObject()).get("LoggerLevel")) : null);
        String loggerEffectiveLevel = (getCurrentRowObject() != null && ((Map)getCurrentRowObject()).get("LoggerEffectiveLevel") != null ? ((String)((Map)getCurrentRowObject()).get("LoggerEffectiveLevel")) : null);
        // Example: LoggerLevel "WARN" with no LoggerEffectiveLevel gives "WARN"; with neither key
        // the result is "OFF", which marks the "off" entry in getLoggerActions as current.
        return (loggerEffectiveLevel != null ? loggerEffectiveLevel : (loggerLevel != null ? loggerLevel : "OFF"));
    }

    /**
     * @return custom logger key
     */
    public String getCustomLoggerKey() {
        return (getCurrentRowObject() != null && ((Map)getCurrentRowObject()).get("CustomLoggerKey") != null ? ((String)((Map)getCurrentRowObject()).get("CustomLoggerKey")) : "");
    }

    /**
     * @return custom logger level
     */
    public String getCustomLoggerLevel() {
        return (getCurrentRowObject() != null && ((Map)getCurrentRowObject()).get("CustomLoggerLevel") != null ? ((String)((Map)getCurrentRowObject()).get("CustomLoggerLevel")) : "");
    }

    /**
     * @return customLoggerActions
     */
    public String getCustomLoggerActions() {
        // Builds level links for a custom workflow logger identified by CustomLoggerKey.
        StringBuffer retVal = new StringBuffer();
        try {
            String serverIP = (String)request.getAttribute("SERVER_IP");
            String customLoggerKey = getCustomLoggerKey();
            String customLoggerLevel = getCustomLoggerLevel();
            String action = null;
            retVal.append("<span style='white-space: nowrap;'>");
            for (int cnt=0;cnt<logLevels.length;cnt++) {
                String curLevel = "LOG4J_" + logLevels[cnt];
                action = LocalizedText.getLocalizedString(curLevel.toUpperCase(), currentLocale);
                // Compares Level objects by identity, which works because toLevel returns log4j's
                // shared constants; an empty or unknown custom level converts to DEBUG, so the
                // debug entry is then shown unlinked.
                if(Level.toLevel(customLoggerLevel) == Level.toLevel(logLevels[cnt])){
                    retVal.append("[" + action + "]&nbsp;"); // Current level, shown without a link
                } else {
                    // Unlike the logger and appender links, this one carries no filter parameters.
                    String eparams = "operation=changeWorkflowLoggerLevel&SERVER_IP=" + serverIP + "&logger=" + customLoggerKey + "&newLogLevel=" + logLevels[cnt];
                    retVal.append("<a href=\"/bridgegate/admin/servmgmt/clstr/logworkflow?" + QueryCrypt.encrypt(request, eparams) + "\" >[" + action + "]</a>&nbsp;");
                }
            }
            retVal.append("</span>");
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return retVal.toString();
    }

    /**
     * @return link for removing the custom logger
     */
    public String getCustomLoggerRemove() {
        // Produces a single REMOVE link for the row's custom logger key, with no level choice.
        StringBuffer retVal = new StringBuffer();
        try {
            String serverIP = (String)request.getAttribute("SERVER_IP");
            String customLoggerKey = getCustomLoggerKey();
            String action = null;
            retVal.append("<span style='white-space: nowrap;'>");
            // The label comes from the REMOVE key in the session locale.
            action = LocalizedText.getLocalizedString("REMOVE", currentLocale);
            String eparams = "operation=removeWorkflowLogger&SERVER_IP=" + serverIP + "&logger=" + customLoggerKey;
            retVal.append("<a href=\"/bridgegate/admin/servmgmt/clstr/logworkflow?" + QueryCrypt.encrypt(request, eparams) + "\" >[" + action + "]</a>&nbsp;");
            retVal.append("</span>");
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return retVal.toString();
    }

    /**
     * @return logger parent
     */
    public String getLoggerParent() {
        return (getCurrentRowObject() != null && ((Map)getCurrentRowObject()).get("LoggerParent") != null ? ((String)((Map)getCurrentRowObject()).get("LoggerParent")) : "");
    }

    /**
     * @return links for changing the logger level
     */
    public String getLoggerActions() {
        StringBuffer retVal = new StringBuffer();
        try {
            String serverIP = (String)request.getAttribute("SERVER_IP");
            
            String logNameFilter = (String)request.getAttribute("logNameFilter");
            String logNameFilterType = (String)request.getAttribute("logNameFilterType");
            String logParentFilter = (String)request.getAttribute("logParentFilter");
            
            // Same lookup as getLoggerName, done inline.
            String loggerName = (getCurrentRowObject() != null && ((Map)getCurrentRowObject()).get("LoggerName") != null ? ((String)((Map)getCurrentRowObject()).get("LoggerName")) : "");
            String action = null;
            retVal.append("<span style='white-space: nowrap;'>");
            for (int cnt=0;cnt<logLevels.length;cnt++) {
                String curLevel = "LOG4J_" + logLevels[cnt];
                action = LocalizedText.getLocalizedString(curLevel.toUpperCase(), currentLocale);
                // getLoggerEffectiveLevel is evaluated on each pass, and its fallback to "OFF"
                // guarantees exactly one entry matches when neither level key is present.
                if(getLoggerEffectiveLevel().equalsIgnoreCase(Level.toLevel(logLevels[cnt]).toString())){
                    retVal.append("[" + action + "]&nbsp;"); // Current level, shown without a link
                } else {
                    // The logger name and filter values go into the string unescaped before
                    // encryption.
                    String eparams = "operation=changeLogLevel&logger=" + loggerName +
                                    "&" + "SERVER_IP" + "=" + serverIP + "&newLogLevel=" + logLevels[cnt] +
                                    "&logNameFilter=" + (logNameFilter != null ? logNameFilter : "") + 
                                    "&logNameFilterType=" + (logNameFilterType != null ? logNameFilterType : "") +
                                    "&logParentFilter=" + (logParentFilter != null ? logParentFilter : "");
                    retVal.append("<a href=\"/bridgegate/admin/servmgmt/clstr/logworkflow?" + QueryCrypt.encrypt(request, eparams) + "\" >[" + action + "]</a>&nbsp;");
                }
            }
            retVal.append("</span>");
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return retVal.toString();
    }

    /**
     * @return real-time logging workflow key
     */
    public String getRealTimeLoggingKey() {
        // Rows in this table are Strings, not Maps, so the row itself is the workflow key; a null
        // row gives "".
        return (getCurrentRowObject() != null && (String)getCurrentRowObject() != null ? ((String)(getCurrentRowObject())) : "");
    }

    /**
     * @return link for reverting real-time workflow logging
     */
    public String getRealTimeLoggingRemove() {
        // Produces a single REVERT link for one real-time logging workflow.
        StringBuffer retVal = new StringBuffer();
        try {
            String serverIP = (String)request.getAttribute("SERVER_IP");
            String realTimeLoggingWorkflow = getRealTimeLoggingKey();
            String action = null;
            retVal.append("<span style='white-space: nowrap;'>");
            action = LocalizedText.getLocalizedString("REVERT", currentLocale);
            // The workflow key travels under the parameter name WORKFLOW_.
            String eparams = "operation=removeWorkflowLogDBRealTime&SERVER_IP=" + serverIP + "&" + "WORKFLOW_" + "=" + realTimeLoggingWorkflow;
            retVal.append("<a href=\"/bridgegate/admin/servmgmt/clstr/logworkflow?" + QueryCrypt.encrypt(request, eparams) + "\" >[" + action + "]</a>&nbsp;");
            retVal.append("</span>");
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return retVal.toString();
    }

    /**
     * @param pageContext the jsp page context used in current jsp page
     * @param decorated the decorated object
     * @param tableModel the table model
     */
    @Override
    public void init(PageContext pageContext, Object decorated, TableModel tableModel) {
        // The base decorator is initialized first, then the request-derived fields are filled.
        super.init(pageContext, decorated, tableModel);
        // Cached for the action getters, which run later for each row.
        request = (HttpServletRequest) pageContext.getRequest();

        // Get current locale
        if (request != null) {
            // A new SessionManager is created on each init and supplies the session's locale,
            // which replaces the default.
            SessionManager sm = new SessionManager();
            if (sm != null) {
                currentLocale = sm.getSessionLocale(request);
            }
            // Context path and the AID and ID attributes are copied only when a request exists.
            imagesRoot = request.getContextPath();
            currentAccountId = (String) request.getAttribute("AID");
            currentUserId = (String) request.getAttribute("ID");
        }

        //Attempt to get actionsMap
        if (pageContext != null && pageContext.findAttribute("MNU_ACTN_GROUP") != null) {
            actionsMap = Collections.synchronizedMap((Map) pageContext.findAttribute("MNU_ACTN_GROUP"));
        }
    }
}
