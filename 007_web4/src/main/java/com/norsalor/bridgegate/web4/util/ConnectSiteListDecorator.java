/*
 * Renders the cells of a displaytag table of connect sites. displaytag calls init once with the
 * page context, then sets each row as the current row object and calls the getters named by the
 * columns; each getter casts that row and returns an HTML fragment. Most getters expect a
 * ConnectSite row, while getBytes, getMessages and getBgTimestamp expect ConnectSiteStats, so one
 * instance serves one kind of table. getAction emits a script variable holding the row's settings,
 * plus onclick links that hand that variable to the popup helpers. The noNull helpers turn missing
 * values into "NA" or a site default, and escapedNoNull also HTML-escapes them for display.
 */
package com.norsalor.bridgegate.web4.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.connect.ConnectSiteStats;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.util.HtmlUtils;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ConnectSiteListDecorator extends TableDecorator {

    private HttpServletRequest request;
    private SessionManager sessionManager;
    // Locale for the language and country fields in getAction. It starts as the JVM default and
    // init replaces it with the Spring locale of the request, so it stays fixed for the whole
    // render, while the other getters read LocaleContextHolder on each call.
    private Locale currentLocale = Locale.getDefault();
    // Shared by every row; it turns Java strings into quoted JavaScript literals and serializes
    // the per-row settings map.
    private final ObjectMapper jsonMapper = new ObjectMapper();

    public ConnectSiteListDecorator() {
        // With field-name quoting off, maps serialize as {id:"5"} rather than {"id":"5"}, which is
        // still a valid JavaScript object literal, and that is how the output is used.
        jsonMapper.configure(
                JsonGenerator.Feature.QUOTE_FIELD_NAMES, false);
    }

    // Serializes each argument to a JavaScript literal first: the URI, element id and title become
    // quoted strings with quotes and backslashes escaped, and the parameter map becomes an object
    // literal. It then delegates to the String overload. On a serialization error it returns an
    // alert call carrying the message instead of a popup call, so the link still renders.
    public String popupWindowCenteredJS(int width, int height, String uri,
                           Map<String,String> param, String elemId, String title) {
        try {
            return popupWindowCenteredJS(
                    width,
                    height,
                    jsonMapper.writeValueAsString(uri),
                    jsonMapper.writeValueAsString(param),
                    jsonMapper.writeValueAsString(elemId),
                    jsonMapper.writeValueAsString(title)
            );
        } catch (JsonProcessingException e) {
            e.printStackTrace();

            return "alert('Could not decode parameters for this item: " + e.getLocalizedMessage() + "')";
        }
    }

    // Pastes its string arguments into the popupCntrd3 call verbatim, so each must already be a
    // JavaScript expression: a quoted literal, an object literal, or a variable name, as getAction
    // passes for param. For example, width 550 and height 675 give popupCntrd3(550, 675, ...).
    public String popupWindowCenteredJS(int width, int height, String uri,
                                        String param, String elemId, String title) {
        return
            MessageFormat.format(
            "popupCntrd3({0, number, integer}, {1, number, integer}, {2}, {3}, {4}, {5})",
             width, height, uri, param, elemId, title
        );
    }

    // Builds the actions cell for a ConnectSite row, or an empty string when there is no row. The
    // script that defines element_<siteId> is appended first so that the edit link, which names
    // that variable, finds it when clicked.
    public String getAction(){
        StringBuffer retVal = new StringBuffer();
        if (this.getCurrentRowObject() != null) {
            ConnectSite cs = (ConnectSite) this.getCurrentRowObject();

            final String style =
                    "font-size:10px; text-align:left; whitespace:nowrap; " +
                    "margin-right:2px; margin-left:2px; " +
                    "font-family: Verdana, Arial, Helvetica, sans-serif;";

            // Each unset site field falls back to the matching BridgeGateController site default,
            // and fields without a default fall back to "NA", so the edit popup gets a value for
            // every key.
            ImmutableMap<String, String> element = ImmutableMap.<String, String>builder()
                    .put("id", String.valueOf(cs.getSiteId()))
                    .put("language", currentLocale.getLanguage())
                    .put("country", currentLocale.getCountry())
                    .put("orgName", noNull(cs.getOrgName()))
                    .put("branchName", noNull(cs.getBranchName()))
                    .put("username", noNull(cs.getUsername()))
                    .put("status", noNull(cs.getStatus()))
                    .put("socketAccount", noNull(cs.getSocketAccount(), BridgeGateController.getSiteDefaultSocketAccount()))
                    .put("socketWfGroup", noNull(cs.getSocketWfGroup(), BridgeGateController.getSiteDefaultSocketWfGroup()))
                    .put("socketWfName", noNull(cs.getSocketWfName(), BridgeGateController.getSiteDefaultSocketWorkflow()))
                    .put("socket_port", noNull(cs.getSocket_port(), BridgeGateController.getSiteDefaultSocketPort()))
                    .put("eod_char", noNull(cs.getDisplayableEOD(), BridgeGateController.getSiteDefaultEodChar()))
                    .put("timeout", noNull(Long.toString(cs.getTimeout()), Long.toString(BridgeGateController.getSiteDefaultTimeout())))
                    .put("socket_keep_alive", noNull(Boolean.toString(cs.isSocket_keep_alive()), Boolean.toString(BridgeGateController.getSiteDefaultSocketKeepAlive())))
                    .put("socket_synchronous", noNull(Boolean.toString(cs.isSocket_synchronous()), Boolean.toString(BridgeGateController.getSiteDefaultSocketSynchronous())))
                    .put("connectionType", noNull(cs.getConnectionType()))
                    .put("public_key", Option.of(cs.getPublicKey()).map(TextUtil.trimFromEnd("\n")).getOrElse("NA"))
                    .put("fileDeliveryScheduleId", noNull(cs.getFileDeliveryScheduleId(), BridgeGateController.getSiteDefaultFileDeliveryScheduleId()))
                    .put("timeToExecute", noNull(cs.getTimeToExecute(), BridgeGateController.getSiteDefaultTimeToExecute()))
                    .put("sourceLocation", noNull(cs.getSourceLocation(), BridgeGateController.getSiteDefaultSourceLocation()))
                    .put("sourceMask", noNull(cs.getSourceMask(), BridgeGateController.getSiteDefaultSourceMask()))
                    .put("archiveLocation", noNull(cs.getArchiveLocation(), BridgeGateController.getSiteDefaultArchiveLocation()))
                    .put("downloadLocation", noNull(cs.getDownloadLocation(), BridgeGateController.getSiteDefaultDownloadLocation()))
                    .put("archiveFlag", noNull(Boolean.toString(cs.getArchiveFlag()), Boolean.toString(BridgeGateController.isSiteDefaultArchvieFlag())))
                    .put("deleteFlag", noNull(Boolean.toString(cs.getDeleteFlag()), Boolean.toString(BridgeGateController.isSiteDefaultDeleteFlag())))
                    .put("fileAccount", noNull(cs.getFileAccount(), BridgeGateController.getSiteDefaultFileAccount()))
                    .put("fileWfGroup", noNull(cs.getFileWfGroup(), BridgeGateController.getSiteDefaultFileWfGroup()))
                    .put("fileWfName", noNull(cs.getFileWfName(), BridgeGateController.getSiteDefaulFileWorkflow()))
                    .build();

            // The variable name is built per site, so several rows on one page define separate
            // globals; site 42, for example, gives element_42.
            String elementName = "element_" + cs.getSiteId();

            try {
                // Replacing "</" with "<\/" stops a value containing "</script>" from ending the
                // script block early; JavaScript reads "<\/" as the same two characters.
                String html = "<script>var " + elementName + " = "
                        + jsonMapper.writeValueAsString(element).replace("</", "<\\/")
                        + "</script>";

                retVal.append(html);

                // The URI, title and label are serialized to literals here because this overload
                // inserts them as-is. elementName is left bare so the popup receives the object
                // defined above.
                String editJS = popupWindowCenteredJS(
                        550, 675,
                        jsonMapper.writeValueAsString("fragments/popup_connect_site_edit.jsp"),
                        elementName,
                        jsonMapper.writeValueAsString(LocalizedText.getLocalizedString("CONNECT_SITE_EDIT"
                                , LocaleContextHolder.getLocale())),
                        jsonMapper.writeValueAsString(LocalizedText.getLocalizedString("EDIT", LocaleContextHolder.getLocale()))
                );

                // The SSH call is HTML-escaped once here and used directly in its attribute below.
                // Its map carries the site id and the raw key, with "" when there is no key.
                String sshJS = HtmlUtils.htmlEscape(popupWindowCenteredJS(
                        384, 180, "fragments/popup_connect_site_ssh.jsp",
                        ImmutableMap.of("id",String.valueOf(cs.getSiteId()), "key", Option.of(cs.getPublicKey()).getOrElse("")),
                        LocalizedText.getLocalizedString("CONNECT_SITE_SSH"
                                , LocaleContextHolder.getLocale()),
                        LocalizedText.getLocalizedString("SSH", LocaleContextHolder.getLocale())));

                // Formatting the numeric id with %d keeps this call free of quotes, so it needs no
                // escaping inside the single-quoted onclick.
                String deleteJS = String.format("deleteSite(%d)", cs.getSiteId());

                // The onclick attribute is single-quoted and its content HTML-escaped, so the
                // double quotes from serialization reach the browser as entities and are decoded
                // back before the script runs.
                retVal.append("<div style=\"display: flex;\">")
                        .append("  <div><a href=\"#\" ")
                        .append("onclick='" + HtmlUtils.htmlEscape(editJS) + "' ")
                        .append("class=\"connectSiteEdit\">")
                        .append(LocalizedText.getLocalizedString("EDIT", LocaleContextHolder.getLocale()))
                        .append("</a></div>\n");

                retVal.append("<div>|</div>");
                retVal.append("<div>")
                        .append("<a href=\"#\" ").append("onclick='" + deleteJS + "' class=\"connectSiteReset\">")
                        .append(LocalizedText.getLocalizedString("DELETE", LocaleContextHolder.getLocale()))
                        .append("</a></div>");

                // The SSH link appears only for sites with a non-empty public key.
                if(cs.getPublicKey() != null && !cs.getPublicKey().isEmpty()) {
                    retVal.append("<div>|</div>");
                    retVal.append("<div><a href=\"#\" ")
                            .append("onclick='" + sshJS + "' class=\"connectSiteEdit\">")
                            .append(LocalizedText.getLocalizedString("SSH", LocaleContextHolder.getLocale()))
                            .append("</a></div></div>");
                }
            } catch (JsonProcessingException e) {
                // After a serialization failure the cell keeps whatever was appended before the
                // error, which may be nothing or only the script block.
                e.printStackTrace();
            }
        }
        return retVal.toString();
    }

    // Builds a link whose onclick calls activitylink with a query string covering the current day
    // in the JVM's default time zone: SITEID=<id>, startdate today at 00:00, enddate today at
    // 23:59. The pattern has no seconds, so the end time set to 23:59:59 prints as 23:59.
    public String getActivityLink(){
        StringBuffer retVal = new StringBuffer();
        if (this.getCurrentRowObject() != null) {

            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm");
            DateTime limitStartDT = new DateTime().withTimeAtStartOfDay();
            DateTime limitEndDT = new DateTime().withTime(23,59,59,59);
            
            ConnectSite cs = (ConnectSite) this.getCurrentRowObject();
            retVal.append("<a class=\"activity md-trigger\" "
                    + " data-modal=\"modal-activity-link\""
                    + " onclick=\"activitylink('");
            retVal.append( "SITEID="+ cs.getSiteId()+"&startdate="+dtf.print(limitStartDT)+"&enddate="+dtf.print(limitEndDT));
            retVal.append("'); \"  > ");
            retVal.append(LocalizedText.getLocalizedString("DET",LocaleContextHolder.getLocale()));
            retVal.append("</a>");
        }
        return retVal.toString();
    }

    // Works like getActivityLink, but the onclick calls statslink to open the statistics view for
    // the same current-day range.
    public String getStatsLink(){
        StringBuffer retVal = new StringBuffer();
        if (this.getCurrentRowObject() != null) {

            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm");
            DateTime limitStartDT = new DateTime().withTimeAtStartOfDay();
            DateTime limitEndDT = new DateTime().withTime(23,59,59,59);

            ConnectSite cs = (ConnectSite) this.getCurrentRowObject();
            retVal.append("<a class=\"stats md-trigger\" "
                    + " data-modal=\"modal-stats-link\""
                    + " onclick=\"statslink('");
            retVal.append( "SITEID="+ cs.getSiteId()+"&startdate="+dtf.print(limitStartDT)+"&enddate="+dtf.print(limitEndDT));
            retVal.append("'); \"  > ");
            retVal.append(LocalizedText.getLocalizedString("DET",LocaleContextHolder.getLocale()));
            retVal.append("</a>");
        }
        return retVal.toString();
    }

    // URL-encodes the value as UTF-8. If encoding throws anything it returns the input unchanged,
    // so a null input comes back as null.
    public String encodeString(String inVal){
        String retVal = inVal;

        try {
            retVal = URLEncoder.encode(inVal,"UTF-8");
        } catch (Throwable t) {
            // do nothing
        }
        return retVal;
    }

    // Returns the site id as text. Like the getters below it, this casts the current row without a
    // null check, so a ConnectSite row must be set.
    public String getSiteIdStr(){
        StringBuilder retVal = new StringBuilder();
        ConnectSite cs = (ConnectSite) this.getCurrentRowObject();
        retVal.append(noNull(cs.getSiteId()));
        return retVal.toString();
    }

    public long getSiteId(){
        ConnectSite cs = (ConnectSite) this.getCurrentRowObject();
        return cs.getSiteId();
    }

    // Returns the username HTML-escaped, or "NA" when missing, so markup characters in the name
    // display as text.
    public String getUsername(){
        String retVal = new String();
        ConnectSite cs = (ConnectSite) this.getCurrentRowObject();
        retVal = escapedNoNull(cs.getUsername());
        return retVal;
    }
    public String getOrgName(){
        String retVal = new String();
        ConnectSite cs = (ConnectSite) this.getCurrentRowObject();
        retVal = escapedNoNull(cs.getOrgName());
        return retVal;
    }
    public String getBranchName(){
        String retVal = new String();
        ConnectSite cs = (ConnectSite) this.getCurrentRowObject();
        retVal = escapedNoNull(cs.getBranchName());
        return retVal;
    }

    // Empty string when there is no row or no last-access time; otherwise the time is formatted by
    // DateUtil for the request locale.
    public String getLastAccessedStr(){
        String retVal = new String();
        ConnectSite cs = (ConnectSite) this.getCurrentRowObject();
        if(cs != null && cs.getLastAccessed() != null) {
            retVal = DateUtil.formatDateTime(cs.getLastAccessed(), LocaleContextHolder.getLocale());
        }
        return retVal;
    }

    public String getIp_address(){
        String retVal = new String();
        ConnectSite cs = (ConnectSite) this.getCurrentRowObject();
        retVal = escapedNoNull(cs.getIp_address());
        return retVal;
    }

    // A "both" site, compared case-insensitively, gets two tooltips, SOCKET and FILE, separated by
    // a bar. Any other value is upper-cased and shown alone; a missing value becomes NA, whose
    // tooltip reports that no protocol is configured.
    public String getConnectionType(){
        StringBuilder retVal = new StringBuilder();
        ConnectSite cs = (ConnectSite) this.getCurrentRowObject();
        if("both".equalsIgnoreCase(cs.getConnectionType())){
            retVal.append("<div style=\"white-space:nowrap;\">");
            retVal.append(buildConnectionType("SOCKET"));
            retVal.append("|");
            retVal.append(buildConnectionType("FILE"));
            retVal.append("</div>");
        }else{
            retVal.append("<div style=\"white-space:nowrap;\">");
            retVal.append(buildConnectionType(noNull(cs.getConnectionType()).toUpperCase()));
            retVal.append("</div>");
        }
        return retVal.toString();
    }

    // Shows the escaped connection type as the link text, followed by a span of details that
    // getConnectionInfo builds for the same type.
    public String buildConnectionType(String connectionType){
        StringBuilder retVal = new StringBuilder();

        retVal.append("<a href=\"javascript:void(0);\" class=\"tooltip\" >");

        retVal.append(escapedNoNull(connectionType));
        retVal.append("<span>");
        retVal.append(getConnectionInfo(connectionType));
        retVal.append("</span>");
        retVal.append("</a>");
        return retVal.toString();
    }

    // Picks the detail list by type, case-insensitively: socket lists host and socket settings,
    // file lists host and file-delivery settings, and anything else, including null, yields the
    // not-configured notice. Values are shown as stored on the site, without the controller
    // defaults getAction applies, each HTML-escaped and "NA" when missing.
    public String getConnectionInfo(String connectionType){
        StringBuilder retVal = new StringBuilder();
        ConnectSite cs = (ConnectSite) this.getCurrentRowObject();
        if("socket".equalsIgnoreCase(noNull(connectionType))) {
            //The connectionType option == socket
            retVal.append("<b>IP:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getIp_address()) + "<br />");
            retVal.append("<b>MAC:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getMac_address()) + "<br />");
            retVal.append("<b>Operating System:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getOsType()) + "<br />");
            retVal.append("<b>Time Zone:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getTimezone()) + "<br />");
            retVal.append("<b>Listening Port:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getSocket_port()) + "<br />");
            retVal.append("<b>End of Data Terminator:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getDisplayableEOD()) + "<br />");
            retVal.append("<b>Connection Timeout:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getTimeout()) + "<br />");
            retVal.append("<b>Keep Socket Open:</b>&nbsp;&nbsp;" + escapedNoNull(cs.isSocket_keep_alive()) + "<br />");
            retVal.append("<b>Synchronous Response:</b>&nbsp;&nbsp;" + escapedNoNull(cs.isSocket_synchronous()) + "<br />");
            retVal.append("<b>Account:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getSocketAccount()) + "<br />");
            retVal.append("<b>Group:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getSocketWfGroup()) + "<br />");
            retVal.append("<b>Workflow:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getSocketWfName()) + "<br />");
            retVal.append("<br /><b>Version:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getVersion()) + "<br />");
        }else if("file".equalsIgnoreCase(noNull(connectionType))) {
            retVal.append("<b>IP:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getIp_address()) + "<br />");
            retVal.append("<b>MAC:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getMac_address()) + "<br />");
            retVal.append("<b>Operating System:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getOsType()) + "<br />");
            retVal.append("<b>Time Zone:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getTimezone()) + "<br />");
            retVal.append("<b>File Delivery:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getFileDeliveryScheduleId()) + "<br />");
            retVal.append("<b>Time:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getTimeToExecute()) + "<br />");
            retVal.append("<b>Source Location:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getSourceLocation()) + "<br />");
            retVal.append("<b>Source Mask:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getSourceMask()) + "<br />");
            retVal.append("<b>Archive Location:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getArchiveLocation()) + "<br />");
            retVal.append("<b>Download Location:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getDownloadLocation()) + "<br />");
            retVal.append("<b>Archive Source:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getArchiveFlag()) + "<br />");
            retVal.append("<b>Delete Source:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getDeleteFlag()) + "<br />");
            retVal.append("<b>Account:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getFileAccount()) + "<br />");
            retVal.append("<b>Group:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getFileWfGroup()) + "<br />");
            retVal.append("<b>Workflow:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getFileWfName()) + "<br />");
            retVal.append("<br /><b>Version:</b>&nbsp;&nbsp;" + escapedNoNull(cs.getVersion()) + "<br />");
        }else{
            retVal.append("<br/><b>Protocol Not Configured.</b><br/>");
        }
        return  retVal.toString();
    }

    // Returns "NA" when there is no row or no status; otherwise the status is returned as stored.
    public String getStatus(){
        String retVal = new String();
        ConnectSite cs = (ConnectSite) this.getCurrentRowObject();
        retVal = (cs!=null && cs.getStatus() != null) ? cs.getStatus() : "NA";
        return retVal;
    }

    // Reports uptime only for a site with a positive server up-time value whose last access falls
    // after a cutoff of five heartbeat intervals before now. DateTime.minus(long) subtracts
    // milliseconds, so an interval of 60000 puts the cutoff five minutes back. Uptime runs from
    // the server start time to now and is formatted by DateUtil; every other case shows a red
    // OFFLINE.
    public String getServerUpTime(){
        ConnectSite cs = (ConnectSite) this.getCurrentRowObject();
        String retVal;
        if (cs != null &&  cs.getServerUpTime() > 0 ) {
            DateTime now = DateTime.now();

            // Joda treats a null instant as the current time, so a site with no last-access time
            // counts as recent here.
            DateTime last = new DateTime(cs.getLastAccessed());
            DateTime cutoff = now.minus(5L*BridgeGateController.getSiteDefaultHeartBeatInterval());

            if(last.isAfter(cutoff)) {
                Duration upTime = new Duration(cs.getServerStartTime(), now);

                retVal = DateUtil.formatTimeString(upTime,
                        LocaleContextHolder.getLocale(),
                        cs.getServerStartTime()
                );
            }else{
                retVal = "<span style=\"color:red;\">OFFLINE</span>";
            }
        } else {
            retVal = "<span style=\"color:red;\">OFFLINE</span>";
        }
        return retVal;
    }

    // Valid only for tables whose rows are ConnectSiteStats; a ConnectSite row makes the cast
    // throw ClassCastException. Returns "NA" when there is no row.
    public String getBytes(){
        String retVal = new String();
        ConnectSiteStats css = (ConnectSiteStats) this.getCurrentRowObject();
        retVal = (css!=null ? String.valueOf(css.getBytes()) : "NA");
        return retVal;
    }

    // Returns the message count of a ConnectSiteStats row as text, or "NA" when there is no row.
    public String getMessages(){
        String retVal = new String();
        ConnectSiteStats css = (ConnectSiteStats) this.getCurrentRowObject();
        retVal = (css!=null ? String.valueOf(css.getMessages()): "NA");
        return retVal;
    }

    // Empty string when there is no row or no timestamp; otherwise the timestamp is formatted for
    // the request locale.
    public String getBgTimestamp(){
        String retVal = new String();
        ConnectSiteStats css = (ConnectSiteStats) this.getCurrentRowObject();
        if(css != null && css.getBgTimestamp() != null) {
            retVal = DateUtil.formatDateTime(css.getBgTimestamp(), LocaleContextHolder.getLocale());
        }
        return retVal;
    }

    // Called by displaytag before rows are rendered. It captures the request and the current
    // thread's Spring locale, which getAction later reads through currentLocale.
    @Override
    public void init(PageContext context, Object decorated, TableModel tableModel) {
        sessionManager = new SessionManager();
        this.request = (HttpServletRequest) context.getRequest();
        currentLocale = LocaleContextHolder.getLocale();
    }

    // Missing values become "NA".
    private String noNull(Object inValue) {
        return noNull(inValue,"NA");
    }

    private String escapedNoNull(Object inValue) {
        return HtmlUtils.htmlEscape(noNull(inValue));
    }
    
    // Returns defaultStr when the value is null, prints as empty, or prints as "null" in any
    // letter case. For example, noNull("NULL", "x") gives "x" and noNull(0, "x") gives "0".
    private String noNull(Object inValue, String defaultStr) {
    	String retVal = defaultStr;
        if(inValue != null
                && !"null".equalsIgnoreCase(String.valueOf(inValue))
                && !String.valueOf(inValue).isEmpty()) {
            retVal = String.valueOf(inValue);
        }
        return retVal;
    }
}
