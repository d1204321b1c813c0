/*
 * Renders appender rows and logger rows of log4j settings in DisplayTag tables, where each row is
 * a Map whose values are read as strings. init must run first, because it stores the request and
 * locale that the action builders read. The name, threshold, level and parent getters return map
 * values with empty-string defaults. The two action builders list every level as a bracketed label
 * and link each one except the current level to the log4j management path, passing the operation
 * and the request's filter attributes in the query. The logger builder compares against
 * getLoggerEffectiveLevel, so that method's fallback rules also decide which label is left
 * unlinked.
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

public class SrvrLog4jPropertiesListDecorator extends TableDecorator {
    private HttpServletRequest request;
    private Locale currentLocale = Locale.getDefault();
    private String imagesRoot = "";
    private String currentAccountId = "";
    private String currentUserId = "";
    private Map actionsMap = null;

    /**
     * Levels offered for loggers, in display order; each is also the suffix of a LOG4J_
     * localization key and the value sent as the new level.
     */
    private String[] logLevels = {"debug","info", "warn", "error", "fatal", "off"};
    /**
     * Appender thresholds are the logger levels with "all" placed in front.
     */
    private String[] thresholds = {"all", "debug","info", "warn", "error", "fatal", "off"};

    /**
     * Both appender getters read one map key and return an empty string when the row or the value
     * is missing.
     */
    public String getAppenderName() {
        return getCurrentRowObject()!= null && ((Map)this.getCurrentRowObject()).get("AppenderSkeletonName")!= null ?(String)((Map)this.getCurrentRowObject()).get("AppenderSkeletonName"):"";
    }

    public String getAppenderThreshold() {
        return getCurrentRowObject()!= null && ((Map)this.getCurrentRowObject()).get("AppenderSkeletonThreshold")!= null ?(String)((Map)this.getCurrentRowObject()).get("AppenderSkeletonThreshold"):"";
    }

    /**
     * Builds one nowrap span of threshold choices for the current appender row.
     */
    public String getAppenderActions() {
        StringBuffer retVal = new StringBuffer();
        try {
            // The server address and the three list filters come from request attributes and are
            // repeated in every link. A missing filter becomes an empty parameter, but a missing
            // server address is appended as the text "null".
            String serverIP = (String)request.getAttribute("SERVER_IP");
            String logNameFilter = (String)request.getAttribute("logNameFilter");
            String logNameFilterType = (String)request.getAttribute("logNameFilterType");
            String logParentFilter = (String)request.getAttribute("logParentFilter");

            String appenderSkeletonName = getCurrentRowObject()!= null && ((Map)this.getCurrentRowObject()).get("AppenderSkeletonName")!= null ?(String)((Map)this.getCurrentRowObject()).get("AppenderSkeletonName"):"";
            String appenderSkeletonThreshold = getCurrentRowObject()!= null && ((Map)this.getCurrentRowObject()).get("AppenderSkeletonThreshold")!= null ?(String)((Map)this.getCurrentRowObject()).get("AppenderSkeletonThreshold"):"";
            retVal.append("<span style='white-space: nowrap;'>");

                // For "warn", the label key is LOG4J_WARN and Level.toLevel gives WARN, so an
                // appender whose threshold is "Warn" gets a plain "[label]" while the other six
                // entries become links.
                for (int cnt = 0; cnt < thresholds.length; cnt++) {
                    String curLevel = "LOG4J_"+thresholds[cnt];
                    String action = LocalizedText.getLocalizedString(curLevel.toUpperCase(),this.currentLocale);
                    if (appenderSkeletonThreshold.equalsIgnoreCase(Level.toLevel(thresholds[cnt]).toString())) {
                        retVal.append("[" + action + "]&nbsp;");
                    } else {
                        String eparams = new StringBuilder().append("operation=").append("changeAppenderLevel").append("&appender=").append(appenderSkeletonName).append("&").append("SERVER_IP").append("=").append(serverIP).append("&newThreshold=").append(thresholds[cnt]).append("&logNameFilter=").append(logNameFilter != null ? logNameFilter : "").append("&logNameFilterType=").append(logNameFilterType != null ? logNameFilterType : "").append("&logParentFilter=").append(logParentFilter != null ? logParentFilter : "").toString();
                        // The parameter string, with the appender name and filters inserted as
                        // given, goes through QueryCrypt.encrypt with the request, and the result
                        // follows the '?' of the link.
                        retVal.append("<a href=\"" + "/bridgegate/admin/servmgmt/clstr/log4j" + "?" + QueryCrypt.encrypt(request,eparams) + "\" >[" + action + "]</a>&nbsp;");
                    }
                }

            retVal.append("</span>");

        } catch (Throwable th) {
            // On any Throwable the trace is printed and whatever was already appended is returned
            // as the cell content.
            th.printStackTrace();
        }
        return retVal.toString();
    }

    public String getLoggerName() {
        return getCurrentRowObject()!= null && ((Map)this.getCurrentRowObject()).get("LoggerName")!= null ?(String)((Map)this.getCurrentRowObject()).get("LoggerName"):"";
    }

    /**
     * Prefers LoggerEffectiveLevel, then LoggerLevel, and falls back to "OFF" when neither is set;
     * for example, a row with only LoggerLevel "INFO" returns "INFO".
     */
    public String getLoggerEffectiveLevel() {
        String loggerLevel = getCurrentRowObject()!= null && ((Map)this.getCurrentRowObject()).get("LoggerLevel")!= null ?(String)((Map)this.getCurrentRowObject()).get("LoggerLevel"):null;
        String loggerEffectiveLevel = getCurrentRowObject()!= null && ((Map)this.getCurrentRowObject()).get("LoggerEffectiveLevel")!= null ?(String)((Map)this.getCurrentRowObject()).get("LoggerEffectiveLevel"):null;

        return loggerEffectiveLevel != null ? loggerEffectiveLevel : loggerLevel != null ? loggerLevel : "OFF";
    }

    public String getLoggerParent() {
        return getCurrentRowObject()!= null && ((Map)this.getCurrentRowObject()).get("LoggerParent")!= null ?(String)((Map)this.getCurrentRowObject()).get("LoggerParent"):"";
    }

    /**
     * Builds the same kind of span as getAppenderActions, but it walks logLevels and sends the
     * changeLogLevel operation for the row's logger.
     */
    public String getLoggerActions() {
        StringBuffer retVal = new StringBuffer();
        try {
            String serverIP = (String)request.getAttribute("SERVER_IP");
            String logNameFilter = (String)request.getAttribute("logNameFilter");
            String logNameFilterType = (String)request.getAttribute("logNameFilterType");
            String logParentFilter = (String)request.getAttribute("logParentFilter");
            String loggerName = getCurrentRowObject()!= null && ((Map)this.getCurrentRowObject()).get("LoggerName")!= null ?(String)((Map)this.getCurrentRowObject()).get("LoggerName"):"";

            retVal.append("<span style='white-space: nowrap;'>");

                for (int cnt = 0; cnt < logLevels.length; cnt++) {
                    String curLevel = "LOG4J_"+logLevels[cnt];
                    String action = LocalizedText.getLocalizedString(curLevel.toUpperCase(),this.currentLocale);
                    // getLoggerEffectiveLevel is called again on each pass; a logger with no level
                    // values reports OFF, so only the "off" label stays unlinked.
                    if (getLoggerEffectiveLevel().equalsIgnoreCase(Level.toLevel(logLevels[cnt]).toString())) {
                        retVal.append("[" + action + "]&nbsp;");
                    } else {
                        String eparams = new StringBuilder().append("operation=").append("changeLogLevel").append("&logger=").append(loggerName).append("&").append("SERVER_IP").append("=").append(serverIP).append("&newLogLevel=").append(logLevels[cnt]).append("&logNameFilter=").append(logNameFilter != null ? logNameFilter : "").append("&logNameFilterType=").append(logNameFilterType != null ? logNameFilterType : "").append("&logParentFilter=").append(logParentFilter != null ? logParentFilter : "").toString();
                        retVal.append("<a href=\"" + "/bridgegate/admin/servmgmt/clstr/log4j" + "?" + QueryCrypt.encrypt(request,eparams) + "\" >[" + action + "]</a>&nbsp;");
                    }
                }

            retVal.append("</span>");

        } catch (Throwable th) {
            th.printStackTrace();
        }
        return retVal.toString();
    }

    /**
     * Stores the request, session locale and account and user attributes, and wraps any
     * MNU_ACTN_GROUP attribute found in any scope in a synchronized map; the action builders
     * depend on the request stored here.
     */
    @Override
    public void init(PageContext context, Object decorated, TableModel tableModel) {
        super.init(context, decorated, tableModel);

        request = (HttpServletRequest) context.getRequest();

        if (request != null) {
            // get the locale of the current session
            SessionManager sm = new SessionManager();
            if (sm != null) {
                this.currentLocale = sm.getSessionLocale(request);
            }
            this.imagesRoot = request.getContextPath();
            this.currentAccountId = (String)request.getAttribute("AID");
            this.currentUserId = (String)request.getAttribute("ID");
        }
        if (context != null && context.findAttribute("MNU_ACTN_GROUP")!=null)
         actionsMap = Collections.synchronizedMap((Map)context.findAttribute("MNU_ACTN_GROUP"));

    }

}
