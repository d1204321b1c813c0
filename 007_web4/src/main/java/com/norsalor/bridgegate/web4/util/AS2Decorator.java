/*
 * Renders cells for a Displaytag table whose rows are AS2MessageStats objects, chiefly a details
 * link that opens a popup listing the message's fields. init reads the page request and takes the
 * session locale and user from SessionManager, and it must run before any row is rendered because
 * the link text and locale parameters come from currentLocale. getAction asks getDetailsLink for
 * the current row. getDetailsLink builds the popup call around the URL-encoded property string
 * from getRuleDetails. Each builder logs a failure at debug level and returns an empty string
 * instead of throwing.
 */
package com.norsalor.bridgegate.web4.util;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.as2.AS2MessageStats;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.log.Log;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.web.util.HtmlUtils;

/**
 * This class provides common functionality to Displaytag Table. This class is
 * be extended in specific purpose to provide specific functionality
 * 
 */

public class AS2Decorator extends TableDecorator {

  private HttpServletRequest request;
  /**
   * Holds the JVM default locale until init replaces it with the session locale.
   */
  private Locale currentLocale = java.util.Locale.getDefault();
   private User _user = null;
  
  /**
   * <p>This method provides the details link column for the current AS2 message.</p>
   * @return String
   */
  public String getAction() {
	  StringBuffer sb = new StringBuffer();
	  // The cast requires every row of the decorated list to be an AS2MessageStats; any other row
	  // type throws ClassCastException here, outside any catch.
	  AS2MessageStats currentRow = (AS2MessageStats) getCurrentRowObject();
	    
 	  sb.append(getDetailsLink(currentRow));

	  return sb.toString();
  }
  
  public String getDetailsLink(AS2MessageStats currentMsgStat) {
 		StringBuffer detailsSb = new StringBuffer();
 		String msgProperties = "";
 		
 		try {
 			// If getRuleDetails fails it returns an empty string, so the link is still built but
 			// the popup gets only the localized title before the '~' separator.
 			msgProperties = getRuleDetails(currentMsgStat);
 			// getViewIndex gives the row's index in the displayed page, so the anchor id and popup
 			// window name differ per row, e.g. msgDetails0 and msgDetails1.
 			detailsSb.append("<a id=\"msgDetails" + getViewIndex()+ "\" " +
 					" onclick=\"popWindowCntrdWide('fragments/popup_itlists.jsp','field=msgProperties&" +
 					"localeLang=" + currentLocale.getLanguage() + "&" +
 					"localeCntry=" + currentLocale.getCountry() + "&" +
 					"value=" + LocalizedText.getLocalizedString("AS2_MSG_DETAILS", currentLocale) + "~" + 
 					msgProperties + "','msgProperties" + getViewIndex() + "')\" " +
 					"href=\"javascript://nop/\" class=\"msgProperties\">" +
 			        "[" + LocalizedText.getLocalizedString("DET", currentLocale) + "]</a>");
 		} catch(Exception ex) {
 			// Discards any partly built markup, so a failure yields an empty cell rather than a
 			// half-written anchor.
 			detailsSb = new StringBuffer();
 			Log.debug(this.getClass(), " getDetailsLink() error building details link for properties", ex);
 		}
 		
 		return detailsSb.toString() ;
 	}

	public String getRuleDetails(AS2MessageStats currentMsgStat) {
		String msgProperties = "";
        
		try { 			
			Properties msgProps = new Properties();
             
			 // String.valueOf turns a null field into the text "null" rather than failing; the
			 // same holds for every field below.
			 String msgId = String.valueOf(currentMsgStat.getMessageID()); // messageID has "<" ... ">" in it?
			 msgId = msgId.replaceAll("<", "&lt;");
			 msgId = msgId.replaceAll(">", "&gt;");
             msgProps.put("Message ID", msgId);
             msgProps.put("Sender ID", HtmlUtils.htmlEscape(String.valueOf(currentMsgStat.getSndrID())));
             msgProps.put("Receiver ID", HtmlUtils.htmlEscape(String.valueOf(currentMsgStat.getRcvrID())));
             msgProps.put("Status", HtmlUtils.htmlEscape(String.valueOf(currentMsgStat.getStatusDsply())));
             // A null event throws NullPointerException, which the catch below turns into an empty
             // property string for the whole row.
             msgProps.put("Details", HtmlUtils.htmlEscape(String.valueOf(currentMsgStat.getEvent().getData("AS2Message"))));
             msgProps.put("Message Date Time", HtmlUtils.htmlEscape(String.valueOf(currentMsgStat.getMsgDateTime())));  

			 msgProperties = TextUtil.formatPropertiesToString(msgProps);
			 // escape percent signs before URL-encoding the properties
			 msgProperties = msgProperties.replaceAll("%", "%25");
			 // The percent replacement runs before encoding, so a '%' is encoded twice: '%'
			 // becomes '%25', then URLEncoder encodes that '%' again, giving '%2525'.
			 msgProperties = URLEncoder.encode(msgProperties, "UTF-8");
		 } catch(Exception ex) {
			 // Any failure, including a null event or an encoding error, leaves the popup with no
			 // properties.
			 msgProperties = "";
			 Log.debug(this.getClass(), " getDetails() error building details properties", ex);
		 }
		 
		 return msgProperties;	
     }
	
	/**
	 * Interface method to init session state
	 * @param context
	 * @param decorated
	 * @param model
	 */
	@Override
	public void init(PageContext context, Object decorated, TableModel model) {
		super.init(context, decorated, model);

		// The request must be stored before the SessionManager lookups, because both the locale
		// and the user are read from it.
		request= (HttpServletRequest)context.getRequest();
		if(request != null) {
              SessionManager sm = new SessionManager();
              if(sm != null) {
                  currentLocale = sm.getSessionLocale(request);
                  _user = (User)sm.getUser( request);
              }
		}
	}
}
