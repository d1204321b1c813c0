/*
 * Renders the cells and per-row extras of a displaytag table whose rows are ConnectSite objects,
 * plus a few cells for rows of ConnectSiteStats. The table library calls init once. Then, for each
 * row, it calls the getters named after column properties and then finishRow, and each of these
 * reads the current row object and returns an HTML or script fragment. Row text goes through
 * escapeHtml, which turns null, "null" and empty into "NA" before escaping. getAction writes a
 * script variable holding the row as an object literal and wires popup links to it through
 * popupWindowCenteredJS, which encodes with the shared jsonMapper.
 */
package com.norsalor.bridgegate.web4.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.html.HtmlEscapers;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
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

public class CloudConnectSitesDecorator extends TableDecorator {

	/**
	 * Set by init from the page context and read only inside init.
	 */
	private HttpServletRequest request;
	private SessionManager sessionManager;
	/**
	 * Replaced by the request locale in init; getAction sends its language and country in the
	 * element map, while the other methods ask LocaleContextHolder on each call.
	 */
	private Locale currentLocale = Locale.getDefault();
	private User _user = null;
	/**
	 * Set from the ISCLOUD request attribute in init; when true, init swaps the path fields below
	 * to their cloud values.
	 */
	private boolean isCloud = false;
	/**
	 * Non-cloud defaults; in cloud mode init overwrites the first three and leaves createFolderUrl
	 * as it is.
	 */
	private String baseContext = "/bridgegate";
	private String cloudDriveCloudUrl = "/ops/clouddrive/cloud";
	private String fileListingUrl = "/ops/clouddrive/cloud";
	private String createFolderUrl = "/ops/clouddrive/cloud/createfolder";
	/**
	 * Becomes true in init only when the session's ORIG_URI ends with /history.
	 */
	private boolean isHistory = false;
	/**
	 * Shared by every encoding call in this class, so a map such as id=42 is written as {id:"42"},
	 * a JavaScript object literal rather than strict JSON.
	 */
	private final ObjectMapper jsonMapper = new ObjectMapper();
	
	public CloudConnectSitesDecorator() {
		// Runs before any write, so every map encoded later comes out with bare keys.
		jsonMapper.configure(JsonGenerator.Feature.QUOTE_FIELD_NAMES, false);	
	}
	
	/**
	 * Turns each argument into a JavaScript literal before formatting: uri, elemId and title
	 * become quoted strings with their quotes and backslashes escaped, and param becomes an object
	 * literal, e.g. uri a.jsp arrives as "a.jsp" with its quotes. If encoding fails, the returned
	 * script is an alert naming the error instead of a popup call.
	 */
	public String popupWindowCenteredJS(int width, int height, String uri, Map<String, String> param, String elemId, String title) {
		try {
			return popupWindowCenteredJS(width, height, 
					jsonMapper.writeValueAsString(uri), 
					jsonMapper.writeValueAsString(param), 
					jsonMapper.writeValueAsString(elemId),
					jsonMapper.writeValueAsString(title));
			
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			return "alert('Could not decode parameters for this item: "+ e.getLocalizedMessage()+"')";
		}
	}
	    
	/**
	 * Takes arguments that are already JavaScript expressions and pastes them in unchanged, so
	 * callers must encode strings themselves; getAction passes a bare variable name as param this
	 * way. Width and height use the integer number style, e.g. 550 and 675 give popupCntrd3(550,
	 * 675, ...).
	 */
	public String popupWindowCenteredJS(int width, int height, String uri, String param, String elemId, String title) {
		return MessageFormat.format("popupCntrd3({0, number, integer}, {1, number, integer}, {2}, {3}, {4}, {5})",
				width,
				height,
				uri,
				param,
				elemId,
				title);
	}
	
	/**
	* builds the HTML action links (edit, delete, SSH) for the current row
	* @return String
	*/
	public String getAction(){
		StringBuffer retVal = new StringBuffer();
		
		// A null row yields an empty string.
		if (this.getCurrentRowObject() != null)
		{
			ConnectSite cs = (ConnectSite)this.getCurrentRowObject();			
			String style = "font-size:10px; text-align:left; whitespace:nowrap; margin-right:2px; margin-left:2px; font-family: Verdana, Arial, Helvetica, sans-serif;";
			
			// Each value goes through noNull, so a null, "null" or empty site value is replaced by
			// the matching site default from BridgeGateController or by "NA". This whole map is
			// what the edit link hands to its popup through the script variable.
			ImmutableMap<String, String> element = ImmutableMap.<String, String>builder()
					.put("id", String.valueOf(cs.getSiteId()))
					.put("language", currentLocale.getLanguage())
					.put("country", currentLocale.getCountry())
					.put("orgName", this.noNull(cs.getOrgName()))
					.put("branchName", this.noNull(cs.getBranchName()))
					.put("username", this.noNull(cs.getUsername()))
					.put("status", this.noNull(cs.getStatus()))
					.put("socketAccount", this.noNull(cs.getSocketAccount(), BridgeGateController.getSiteDefaultSocketAccount()))
					.put("socketWfGroup", this.noNull(cs.getSocketWfGroup(), BridgeGateController.getSiteDefaultSocketWfGroup()))
					.put("socketWfName", this.noNull(cs.getSocketWfName(), BridgeGateController.getSiteDefaultSocketWorkflow()))
					.put("socket_port", this.noNull(cs.getSocket_port(), BridgeGateController.getSiteDefaultSocketPort()))
					.put("eod_char", this.noNull(cs.getDisplayableEOD(), BridgeGateController.getSiteDefaultEodChar()))
					.put("timeout", this.noNull(Long.toString(cs.getTimeout()), Long.toString(BridgeGateController.getSiteDefaultTimeout())))
					.put("socket_keep_alive", this.noNull(Boolean.toString(cs.isSocket_keep_alive()), Boolean.toString(BridgeGateController.getSiteDefaultSocketKeepAlive())))
					.put("socket_synchronous", this.noNull(Boolean.toString(cs.isSocket_synchronous()), Boolean.toString(BridgeGateController.getSiteDefaultSocketSynchronous())))
					.put("connectionType", this.noNull(cs.getConnectionType()))
					.put("public_key", Option.of(cs.getPublicKey()).map(TextUtil.trimFromEnd("\n")).getOrElse("NA"))
					.put("fileDeliveryScheduleId", this.noNull(cs.getFileDeliveryScheduleId(), BridgeGateController.getSiteDefaultFileDeliveryScheduleId()))
					.put("timeToExecute", this.noNull(cs.getTimeToExecute(), BridgeGateController.getSiteDefaultTimeToExecute()))
					.put("sourceLocation", this.noNull(cs.getSourceLocation(), BridgeGateController.getSiteDefaultSourceLocation()))
					.put("sourceMask", this.noNull(cs.getSourceMask(), BridgeGateController.getSiteDefaultSourceMask()))
					.put("archiveLocation", this.noNull(cs.getArchiveLocation(), BridgeGateController.getSiteDefaultArchiveLocation()))
					.put("downloadLocation", this.noNull(cs.getDownloadLocation(), BridgeGateController.getSiteDefaultDownloadLocation()))
					.put("archiveFlag", this.noNull(Boolean.toString(cs.getArchiveFlag()), Boolean.toString(BridgeGateController.isSiteDefaultArchvieFlag())))
					.put("deleteFlag", this.noNull(Boolean.toString(cs.getDeleteFlag()), Boolean.toString(BridgeGateController.isSiteDefaultDeleteFlag())))
					.put("fileAccount", this.noNull(cs.getFileAccount(), BridgeGateController.getSiteDefaultFileAccount()))
					.put("fileWfGroup", this.noNull(cs.getFileWfGroup(), BridgeGateController.getSiteDefaultFileWfGroup()))
					.put("fileWfName", this.noNull(cs.getFileWfName(), BridgeGateController.getSiteDefaulFileWorkflow()))
					.build();
					
			// The name is unique per site id, e.g. element_42, so several rows can define their
			// variables on one page without overwriting each other.
			final String elementName = "element_" + cs.getSiteId();			
			try {
			
				// "</" is escaped so site data cannot close the script element
				final String html = "<script>var "+ elementName +" = " +
					jsonMapper.writeValueAsString(element).replace("</", "<\\/") +
					"</script>";
				retVal.append(html);
				
				// Uses the pre-encoded overload: the page path and both localized texts are
				// encoded here, while elementName is passed bare so the popup call receives the
				// script variable itself, e.g. popupCntrd3(550, 675,
				// "fragments/popup_connect_site_edit.jsp", element_42, ...).
				final String editJS = popupWindowCenteredJS(550, 675, 
						jsonMapper.writeValueAsString("fragments/popup_connect_site_edit.jsp"), 
						elementName,
						jsonMapper.writeValueAsString(LocalizedText.getLocalizedString("CONNECT_SITE_EDIT", LocaleContextHolder.getLocale())),
						jsonMapper.writeValueAsString(LocalizedText.getLocalizedString("EDIT", LocaleContextHolder.getLocale())));
				
				// Uses the encoding overload, so the id and the full public key travel as an
				// object literal such as {id:"42",key:...}; here getOrElse("") gives an empty key
				// where the element map uses "NA".
				final String sshJS =  popupWindowCenteredJS(384, 180, "fragments/popup_connect_site_ssh.jsp", 
						ImmutableMap.of(
								"id", String.valueOf(cs.getSiteId()),
								"key", Option.of(cs.getPublicKey()).getOrElse("")
								), 
						LocalizedText.getLocalizedString("CONNECT_SITE_SSH", LocaleContextHolder.getLocale()),
						LocalizedText.getLocalizedString("SSH", LocaleContextHolder.getLocale()));
				// The onclick attributes are single-quoted and the encoded script holds double
				// quotes, so escaping turns quotes, ampersands and angle brackets into entities,
				// and the browser decodes these back before it runs the handler.
				final String sshAttr = HtmlEscapers.htmlEscaper().escape(sshJS);
				// Built from the numeric id alone, e.g. deleteSite(42), so it is appended without
				// escaping.
				final String deleteJS = String.format("deleteSite(%d)", cs.getSiteId());
				
				retVal.append("<div style=\"display: flex;\">")
				.append("  <div><a href=\"#\" ").append("onclick='"+ HtmlEscapers.htmlEscaper().escape(editJS) + "' ").append("class=\"connectSiteEdit\">").append(LocalizedText.getLocalizedString("EDIT", LocaleContextHolder.getLocale())).append("</a></div>\n");
				
				retVal.append("<div>|</div>");
				
				retVal.append("<div>").append("<a href=\"#\" ").append("onclick='"+ deleteJS + "' class=\"connectSiteReset\">").append(LocalizedText.getLocalizedString("DELETE", LocaleContextHolder.getLocale())).append("</a></div>");
				
				// The SSH link appears only when the site has a non-empty public key.
				if (cs.getPublicKey() != null && !cs.getPublicKey().isEmpty()) {
					retVal.append("<div>|</div>");
					retVal.append("<div><a href=\"#\" ").append("onclick='"+ sshAttr + "' class=\"connectSiteEdit\">").append(LocalizedText.getLocalizedString("SSH", LocaleContextHolder.getLocale())).append("</a></div></div>");
				}
			} catch (JsonProcessingException e) {
				// Prints the trace and returns the text built so far, which may be just the script
				// element with no links.
				e.printStackTrace();
			}
		}

		return retVal.toString();
	}


	/**
	 * Passes a query-style string to activitylink, with a range from midnight today to 23:59 today
	 * in the yyyy/MM/dd HH:mm pattern; the dates are inserted without URL encoding.
	 */
	public String getActivityLink() 
	{
		StringBuffer retVal = new StringBuffer();

		if (this.getCurrentRowObject() != null)
		{
			DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm");
			DateTime limitStartDT = new DateTime().withTimeAtStartOfDay();
			limitStartDT.minusMonths(10);
			// withTime(23, 59, 59, 59) ends at 23:59:59.059, but the pattern stops at minutes, so
			// the text shows 23:59.
			DateTime limitEndDT = new DateTime().withTime(23, 59, 59, 59);			
			ConnectSite cs = (ConnectSite)this.getCurrentRowObject();		
			retVal.append("<a class=\"activity md-trigger\"  data-modal=\"modal-activity-link\" onclick=\"activitylink('");
			retVal
		    .append("SITEID=" + cs.getSiteId() + "&startdate=" + dtf.print(limitStartDT)+ "&enddate=" + dtf.print(limitEndDT));
			retVal.append( "'); \"  > ");
			retVal.append(LocalizedText.getLocalizedString("DET", LocaleContextHolder.getLocale()));
			retVal.append("</a>");
		
		}
		 return retVal.toString();
	}
	
	/**
	 * Same shape and same range as getActivityLink, but calls statslink and targets the stats
	 * modal; both links show the localized DET text.
	 */
	public String getStatsLink() 
	{
		StringBuffer retVal = new StringBuffer();

		if (this.getCurrentRowObject() != null)
		{
			DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm");
			DateTime limitStartDT = new DateTime().withTimeAtStartOfDay();
			DateTime limitEndDT = new DateTime().withTime(23, 59, 59, 59);			
			ConnectSite cs = (ConnectSite)this.getCurrentRowObject();		
			retVal.append("<a class=\"stats md-trigger\"  data-modal=\"modal-stats-link\" onclick=\"statslink('");
			retVal
		    .append("SITEID=" + cs.getSiteId() + "&startdate=" + dtf.print(limitStartDT)+ "&enddate=" + dtf.print(limitEndDT));
			retVal.append( "'); \"  > ");
			retVal.append(LocalizedText.getLocalizedString("DET", LocaleContextHolder.getLocale()));
			retVal.append("</a>");
		
		}
		 return retVal.toString();
	}
	
	/**
	 * Form-encodes the value as UTF-8, e.g. "a b&c" becomes "a+b%26c". Any throwable is swallowed,
	 * including the one URLEncoder throws for null, and the input is then returned unchanged, so
	 * null comes back as null.
	 */
	public String encodeString(final String inVal) 
	{
		String retVal = inVal;
		
		try 
		{
			retVal = URLEncoder.encode(inVal, "UTF-8");
		} 
		catch (Throwable e) 
		{ }
		
		return retVal;
	}
	
	/**
	 * Expects a non-null ConnectSite row. The image id carries the zero-based view index, e.g.
	 * arrowicondetails0 for the first shown row, and the id text follows a non-breaking space.
	 */
	public String getSiteIdStr()
	{		
		StringBuilder retVal = new StringBuilder();
		 
		ConnectSite cs = (ConnectSite) this.getCurrentRowObject();
		
		retVal.append("<img id=\"arrowicondetails" + (this.getViewIndex()) + "\" style=\"vertical-align:middle;\" src=\"/images/cloud/arrow-right.png\">");
		
		retVal.append("&nbsp;" + noNull(cs.getSiteId()));

		
		return retVal.toString();
	}
	
	/**
	 * Keys the toggle on the site id rather than the view index: for site 42 the link calls
	 * showHideDetails('details42', 'arrowicondetails42'), and the image it wraps has the id
	 * arrowicondetails42.
	 */
	public String getSiteIdStr2()
	{		
		StringBuilder retVal = new StringBuilder();

			ConnectSite cs = (ConnectSite)this.getCurrentRowObject();
			retVal.append("<a href=\"javascript:void(0);\" onclick=\"showHideDetails('details" + cs.getSiteId() + "', 'arrowicondetails" + cs.getSiteId() + "');\"><img id=\"arrowicondetails" + cs.getSiteId() + "\" src=\"/images/cloud/arrow-right.png\">");
			retVal.append("</a>");
			retVal.append("&nbsp;" + noNull(cs.getSiteId()));
		
		return retVal.toString();
	}
	
	/**
	 * Raw numeric id with no escaping; a null row throws.
	 */
	public long getSiteId()
	{		
			ConnectSite cs = (ConnectSite)this.getCurrentRowObject();
			return cs.getSiteId();
	}
	
	/**
	 * Escaped username, or "NA" when it is null, "null" or empty; the org, branch and IP getters
	 * below work the same way.
	 */
	public String getUsername()
	{
		String retVal = new String();
		ConnectSite cs = (ConnectSite)this.getCurrentRowObject();
		retVal = escapeHtml(cs.getUsername());
		return retVal;
	}

	public String getOrgName()
	{
		String retVal = new String();
		ConnectSite cs = (ConnectSite)this.getCurrentRowObject();
		retVal = escapeHtml(cs.getOrgName());
		return retVal;
	}

	public String getBranchName()
	{
		String retVal = new String();
		ConnectSite cs = (ConnectSite)this.getCurrentRowObject();
		retVal = escapeHtml(cs.getBranchName());
		return retVal;
	}

	/**
	 * Gives an empty string, not "NA", when the row or its last-accessed time is null; otherwise
	 * DateUtil formats the time for the request locale.
	 */
	public String getLastAccessedStr()
	{
		String retVal = new String();
		ConnectSite cs = (ConnectSite)this.getCurrentRowObject();
		
		if (cs!=null && cs.getLastAccessed()!=null)
		{
			retVal = DateUtil.formatDateTime(cs.getLastAccessed(), LocaleContextHolder.getLocale());
		}
		return retVal;
	}

	public String getIp_address()
	{
		String retVal = new String();
		ConnectSite cs = (ConnectSite)this.getCurrentRowObject();
		retVal = escapeHtml(cs.getIp_address());
		return retVal;
	}
	
	public String getConnectionType()
	{
		StringBuilder retVal = new StringBuilder();
		ConnectSite cs = (ConnectSite)this.getCurrentRowObject();
		
		
		// "both" is matched case-insensitively and shows two entries, one for socket and one for
		// file. Any other value is upper-cased and shown alone. A null connection type is shown
		// as "NA".
		if ("both".equalsIgnoreCase(cs.getConnectionType()))
		{			
			retVal.append("<div style=\"white-space:nowrap;\">");
			retVal.append(this.buildConnectionType("SOCKET"));
			retVal.append("|");
			retVal.append(this.buildConnectionType("FILE"));
			retVal.append("</div>");
		}
		else
		{
			retVal.append("<div style=\"white-space:nowrap;\">");
			// The upper-cased text also goes to getConnectionInfo, which compares without regard
			// to case, so "Socket" and "SOCKET" take the same branch and a null type reaches the
			// fallback as "NA".
			retVal.append(this.buildConnectionType(noNull(cs.getConnectionType()).toUpperCase()));
			retVal.append("</div>");
		}		
		
		return retVal.toString();
	}
	
	/**
	 * The label is escaped here but the span body is not, because getConnectionInfo already
	 * escapes each value and its own markup must stay as tags; the span holds the tooltip text.
	 */
	public String buildConnectionType(String connectionType)
	{
		final StringBuilder retVal = new StringBuilder();
	
		retVal.append("<a href=\"javascript:void(0);\" class=\"tooltip\" >");
		retVal.append(escapeHtml(connectionType));
		retVal.append("<span>");
		retVal.append(getConnectionInfo(connectionType));		
		retVal.append("</span>");
		retVal.append("</a>");
			
		
		return retVal.toString();
	}
	
	/**
	 * Reads the current row itself, so it works only while a row is being rendered. Both branches
	 * start with IP, MAC, operating system and time zone and end with the version, and only the
	 * middle lines differ. The labels are fixed English text, and any other type, including "NA",
	 * gives the not-configured note.
	 */
	public String getConnectionInfo(String connectionType)
	{
		final StringBuilder retVal = new StringBuilder();
		
		ConnectSite cs = (ConnectSite)this.getCurrentRowObject();
		
		if ("socket".equalsIgnoreCase(noNull(connectionType)))
		{
			retVal.append("<b>IP:</b>&nbsp;&nbsp;" + escapeHtml(cs.getIp_address()) + "<br />");
			retVal.append("<b>MAC:</b>&nbsp;&nbsp;" + escapeHtml(cs.getMac_address()) + "<br />");
			retVal.append("<b>Operating System:</b>&nbsp;&nbsp;" + escapeHtml(cs.getOsType()) + "<br />");
			retVal.append("<b>Time Zone:</b>&nbsp;&nbsp;" + escapeHtml(cs.getTimezone()) + "<br />");
			retVal.append("<b>Listening Port:</b>&nbsp;&nbsp;" + escapeHtml(cs.getSocket_port()) + "<br />");
			retVal.append("<b>End of Data Terminator:</b>&nbsp;&nbsp;" + escapeHtml(cs.getDisplayableEOD()) + "<br />");
			retVal.append("<b>Connection Timeout:</b>&nbsp;&nbsp;" + escapeHtml(cs.getTimeout()) + "<br />");
			retVal.append("<b>Keep Socket Open:</b>&nbsp;&nbsp;" + escapeHtml(cs.isSocket_keep_alive()) + "<br />");
			retVal.append("<b>Synchronous Response:</b>&nbsp;&nbsp;" + escapeHtml(cs.isSocket_synchronous()) + "<br />");
			retVal.append("<b>Account:</b>&nbsp;&nbsp;" + escapeHtml(cs.getSocketAccount()) + "<br />");
			retVal.append("<b>Group:</b>&nbsp;&nbsp;" + escapeHtml(cs.getSocketWfGroup()) + "<br />");
			retVal.append("<b>Workflow:</b>&nbsp;&nbsp;" + escapeHtml(cs.getSocketWfName()) + "<br />");
			retVal.append("<br /><b>Version:</b>&nbsp;&nbsp;" + escapeHtml(cs.getVersion()) + "<br />");
		}
		else if ("file".equalsIgnoreCase(noNull(connectionType)))
		{
			retVal.append("<b>IP:</b>&nbsp;&nbsp;" + escapeHtml(cs.getIp_address()) + "<br />");
			retVal.append("<b>MAC:</b>&nbsp;&nbsp;" + escapeHtml(cs.getMac_address()) + "<br />");
			retVal.append("<b>Operating System:</b>&nbsp;&nbsp;" + escapeHtml(cs.getOsType()) + "<br />");
			retVal.append("<b>Time Zone:</b>&nbsp;&nbsp;" + escapeHtml(cs.getTimezone()) + "<br />");
			retVal.append("<b>File Delivery:</b>&nbsp;&nbsp;" + escapeHtml(cs.getFileDeliveryScheduleId()) + "<br />");
			retVal.append("<b>Time:</b>&nbsp;&nbsp;" + escapeHtml(cs.getTimeToExecute()) + "<br />");
			retVal.append("<b>Source Location:</b>&nbsp;&nbsp;" + escapeHtml(cs.getSourceLocation()) + "<br />");
			retVal.append("<b>Source Mask:</b>&nbsp;&nbsp;" + escapeHtml(cs.getSourceMask()) + "<br />");
			retVal.append("<b>Archive Location:</b>&nbsp;&nbsp;" + escapeHtml(cs.getArchiveLocation()) + "<br />");
			retVal.append("<b>Download Location:</b>&nbsp;&nbsp;" + escapeHtml(cs.getDownloadLocation()) + "<br />");
			retVal.append("<b>Archive Source:</b>&nbsp;&nbsp;" + escapeHtml(cs.getArchiveFlag()) + "<br />");
			retVal.append("<b>Delete Source:</b>&nbsp;&nbsp;" + escapeHtml(cs.getDeleteFlag()) + "<br />");
			retVal.append("<b>Account:</b>&nbsp;&nbsp;" + escapeHtml(cs.getFileAccount()) + "<br />");
			retVal.append("<b>Group:</b>&nbsp;&nbsp;" + escapeHtml(cs.getFileWfGroup()) + "<br />");
			retVal.append("<b>Workflow:</b>&nbsp;&nbsp;" + escapeHtml(cs.getFileWfName()) + "<br />");
			retVal.append("<br /><b>Version:</b>&nbsp;&nbsp;" + escapeHtml(cs.getVersion()) + "<br />");
		}		
		else
		{
			retVal.append("<br/><b>Protocol Not Configured.</b><br/>");
		}


		return retVal.toString();
	}
	
	public String getStatus()
	{
		String retVal = new String();
		ConnectSite cs = (ConnectSite)this.getCurrentRowObject();
		// Unlike noNull, an empty status is escaped to an empty string rather than replaced by
		// "NA".
		retVal = (cs != null && cs.getStatus() != null) ? HtmlEscapers.htmlEscaper().escape(cs.getStatus()) : "NA";
		return retVal;
	}
	
	public String getServerUpTime()
	{
		ConnectSite cs = (ConnectSite)this.getCurrentRowObject();
		String retVal = "";
						
		// An up time of zero or less counts as offline without looking at the last access.
		if (cs != null && cs.getServerUpTime() > 0)
		{						
			DateTime now = DateTime.now();
			// Joda treats a null instant as now, so a site with no last-access time passes the
			// cutoff test below.
			DateTime last = new DateTime(cs.getLastAccessed());
			// a site is online if it was seen within five heartbeat intervals
			DateTime cutoff = now.minus(BridgeGateController.getSiteDefaultHeartBeatInterval() * 5L);					
			if (last.isAfter(cutoff))
			{							
				// Uptime runs from the reported server start time to now, and DateUtil also
				// receives the start time for its formatting.
				final Duration upTime = new Duration(cs.getServerStartTime(), now);
				retVal = DateUtil.formatTimeString(upTime, LocaleContextHolder.getLocale(),
						cs.getServerStartTime()) ;
			}
			else
			{
				retVal = "<span style=\"color:red;\">OFFLINE</span>";
			}
		}
		else
		{
			retVal = "<span style=\"color:red;\">OFFLINE</span>";
		}

		return retVal;
	}
	
	/**
	 * This getter and the two after it expect ConnectSiteStats rows, while the other row getters
	 * expect ConnectSite; calling one on the other kind of row makes the cast throw
	 * ClassCastException.
	 */
	public String getBytes()
	{
		String retVal = new String();
		ConnectSiteStats css = (ConnectSiteStats)this.getCurrentRowObject();
		// A null row gives "NA"; a zero count prints "0".
		retVal = (css != null) ? String.valueOf(css.getBytes()) : "NA";
		return retVal;
	}
	
	public String getMessages()
	{
		String retVal = new String();
		ConnectSiteStats css = (ConnectSiteStats)this.getCurrentRowObject();
		retVal = (css != null) ? String.valueOf(css.getMessages()) : "NA";
		return retVal;
	}
	
	public String getBgTimestamp()
	{
		String retVal = new String();
		ConnectSiteStats css = (ConnectSiteStats)this.getCurrentRowObject();
		
		// A null row or timestamp gives an empty string.
		if (css != null && css.getBgTimestamp() != null)
		{
			retVal = DateUtil.formatDateTime(css.getBgTimestamp(), LocaleContextHolder.getLocale());
		}
		
		return retVal;
	}
	
	/**
	 * Runs before any row is rendered and sets the fields the getters read. ISCLOUD must be a
	 * String attribute; parseBoolean returns true only for "true" in any case, and any other value
	 * keeps the non-cloud paths.
	 */
	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel) {
		this.sessionManager = new SessionManager();
		this.request = ((HttpServletRequest) context.getRequest());
		currentLocale = LocaleContextHolder.getLocale();

		if (request != null && request.getAttribute("ISCLOUD") != null) 
		{
			isCloud = Boolean.parseBoolean((String)request.getAttribute("ISCLOUD"));
		}
			
		if (isCloud) 
		{
			baseContext = "/cloud";
			cloudDriveCloudUrl = "";
			fileListingUrl = "/fileListing";
		}
		
		if (request != null) 
		{
			// getSession() creates a session when the request has none; history mode is set only
			// when ORIG_URI ends with /history.
			String reqUri = (String)request.getSession().getAttribute("ORIG_URI");
			if (reqUri != null && reqUri.endsWith("/history")) {
				isHistory = true;
			}
		}
	}
	
	
	private String noNull(final Object inValue) {
		return noNull(inValue, "NA");
	}

	/**
	 * Guava's HTML escaper replaces ampersand, angle brackets and both quote kinds; noNull runs
	 * first, so null comes out as "NA".
	 */
	private String escapeHtml(final Object inValue) {
		return HtmlEscapers.htmlEscaper().escape(noNull(inValue));
	}



	// null, the text "null" and empty values all fall back to the default
	private String noNull(final Object inValue, final String defaultStr) {
		String retVal = defaultStr;

		// For example, Boolean false gives "false" and Long 0 gives "0", while the text "NULL"
		// gives the default because the check ignores case.
		if ((inValue != null) && !"null".equalsIgnoreCase(String.valueOf(inValue)) && !String.valueOf(inValue).isEmpty()) {
			retVal = String.valueOf(inValue);
		}

		return retVal;
	}
	
	/**
	 * Called from finishRow for each row. The tab container id uses the one-based view index, e.g.
	 * tabs1 for the first row, and it holds the activity, stats and log items in that order.
	 */
	private String getDetails() {
		StringBuilder retVal = new StringBuilder();
		final ConnectSite cs = (ConnectSite)this.getCurrentRowObject();

		
		retVal.append("<div id=\"tabs"+(this.getViewIndex()+1)+"\" class=\"finishrowtab\" >");
		
		retVal.append("<ul>");
				
		retVal.append(getSiteActivityLink());
		retVal.append(getSiteStatsLink());		
		retVal.append(getLogLink());
	
		retVal.append("</ul>");
		
		retVal.append("</div>");
		
		return retVal.toString();
	}
	
	  public String finishRow() 
	  {
		  String retVal = "";
		  
		  // Displaytag appends this after each row's cells: a hidden row whose id is parrow plus
		  // the one-based view index, with an empty first cell and a cell spanning six columns
		  // that holds the tabs.
		  retVal = "<tr id=\"parrow"+(this.getViewIndex()+1)+"\" style=\"display:none;\" class=\"finishrow\"><td></td><td colSpan=\"6\"  class=\"finishrow\">"+getDetails()+"</td></tr>";
		  
		  return retVal;
	  }
	  
	
	//View Connect Site Activity
	public String getSiteActivityLink() 
	{
		StringBuffer retVal = new StringBuffer();

		if (this.getCurrentRowObject() != null)
		{
			DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm");
			DateTime limitStartDT = new DateTime().withTimeAtStartOfDay();
		
			DateTime limitEndDT = new DateTime().withTime(23, 59, 59, 59);			
			ConnectSite cs = (ConnectSite)this.getCurrentRowObject();				
			// A relative link to the tracking page carrying the site id and today's range as raw
			// formatted dates; the label is fixed English text.
			retVal.append("<li><a href=\"connectsites/tracking?");
			retVal
		    .append("SITEID=" + cs.getSiteId() + "&startdate=" + dtf.print(limitStartDT)+ "&enddate=" + dtf.print(limitEndDT));
			retVal.append( "\"  >Activity");
			retVal.append("</a></li>");
		
		}
		 return retVal.toString();
	}
	
	
	
	//View Connect Site Stats 
	public String getSiteStatsLink() 
	{
		StringBuffer retVal = new StringBuffer();
		

		if (this.getCurrentRowObject() != null)
		{
			DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm");
			DateTime limitStartDT = new DateTime().withTimeAtStartOfDay();
			DateTime limitEndDT = new DateTime().withTime(23, 59, 59, 59);			
			ConnectSite cs = (ConnectSite)this.getCurrentRowObject();		
			// Same query as the activity link, aimed at the stats page.
			retVal.append("<li><a href=\"connectsites/stats?");
			retVal
		    .append("SITEID=" + cs.getSiteId() + "&startdate=" + dtf.print(limitStartDT)+ "&enddate=" + dtf.print(limitEndDT));
			retVal.append( "\"  >Site Stats");
			retVal.append("</a></li>");
		
		}
		 return retVal.toString();
	}
	
	//View Connect Site Log History
	public String getLogLink() 
	{
		StringBuffer retVal = new StringBuffer();
		

		if (this.getCurrentRowObject() != null)
		{
			DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm");
			DateTime limitStartDT = new DateTime().withTimeAtStartOfDay();
			DateTime limitEndDT = new DateTime().withTime(23, 59, 59, 59);			
			ConnectSite cs = (ConnectSite)this.getCurrentRowObject();		
			// Same query again, aimed at the log page.
			retVal.append("<li><a href=\"connectsites/log?");			
			retVal
		    .append("SITEID=" + cs.getSiteId() + "&startdate=" + dtf.print(limitStartDT)+ "&enddate=" + dtf.print(limitEndDT));
			retVal.append( "\"  >Log History");
			retVal.append("</a></li>");
		
		}
		 return retVal.toString();
	}

}
