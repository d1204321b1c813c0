/*
 * Renders a display-tag table of keystore restore files, one RestoreKeystoreProperties per row.
 * The getters return the size, the file name and a formatted date. The action cell is a required
 * radio button whose value is the file name. init must run first so that the request and locale
 * fields are set.
 */
package com.norsalor.bridgegate.web4.util;

import com.norsalor.bridgegate.RestoreKeystoreProperties;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.web.util.HtmlUtils;

public class RestoreKeystoreDecorator extends TableDecorator {
	
	private HttpServletRequest request;
	private Locale currentLocale = Locale.getDefault();
	private String imagesRoot = "";
	private String currentAccountId = "";
	private String currentUserId = "";
	private Map actionsMap = null; 
	
	
	public String getSize() {
		return (getCurrentRowObject() != null ? ((RestoreKeystoreProperties) getCurrentRowObject()).getSize() : "");
	}
	
	public String getFilename() {
		return (getCurrentRowObject() != null ? ((RestoreKeystoreProperties) getCurrentRowObject()).getFileName() : "");
	}
	
	/**
	 * Formats the date as space-separated year, month and day followed by 24-hour time. A new
	 * formatter is built on each call. With no row the method returns null, unlike the other
	 * getters, which return an empty string.
	 */
	public String getDate() {
		if(getCurrentRowObject() != null) {
			Date date=((RestoreKeystoreProperties) getCurrentRowObject()).getDate();
			SimpleDateFormat formatter=new SimpleDateFormat("yyyy MM dd HH:mm:ss");
			return formatter.format(date);
		} else {
			return null;
		}
	}
	
	
	/**
	 * The file name is HTML-escaped before it goes into the value attribute. All radios share the
	 * name restore, so only one row can be chosen, and required makes the browser insist on a
	 * choice.
	 */
	public String getAction() {
		String retVal = "";
		if(getCurrentRowObject() != null) {
			retVal = retVal.concat("<input type=\"radio\" id=\"restore\" class=\"restore\" name=\"restore\" value=\""+HtmlUtils.htmlEscape(buildRadioBtnValue())+"\" onclick=\"showHideCloudLinks();\" required/>");
		}
		return retVal;
	}
	
	public String buildRadioBtnValue() {
		StringBuffer retVal = new StringBuffer();
		RestoreKeystoreProperties restore = (RestoreKeystoreProperties)getCurrentRowObject();
		retVal.append(restore.getFileName());
		return retVal.toString();
	}
	
	/**
	 * Stores the request, the session locale, the context path, the account and user ids, and the
	 * menu action group when the context holds it.
	 */
	public void init(PageContext context, Object decorated, TableModel tableModel) {
		super.init(context, decorated, tableModel);
		this.request = (HttpServletRequest)context.getRequest();
		
		if(request!=null){
			SessionManager sm = new SessionManager();
			if(sm!=null && request!=null) {
	            currentLocale = sm.getSessionLocale(request);
	        }
	        imagesRoot = request.getContextPath();
	        currentAccountId = (String)request.getAttribute("AID");
	        currentUserId = (String)request.getAttribute("ID");
		}
		
		 if(context!=null && context.findAttribute("MNU_ACTN_GROUP")!=null){
				actionsMap = Collections.synchronizedMap((Map)context.findAttribute("MNU_ACTN_GROUP"));
		 }
		}
}
