/*
 * Renders the action column of a displaytag table whose rows are AuthService objects. init stores
 * the request and the session locale, and getAction reads both for each row, so init must run
 * before getAction. Rows of type BRIDGEGATE get a placeholder with no links. Other rows get
 * delete, edit and test links, each with QueryCrypt-encrypted parameters.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

/**
 * Decorator for the authentication services table taglib
 */
public class AuthSvcDecorator extends TableDecorator {
	
	/**
	 * Set in init; each link passes it to QueryCrypt.encrypt.
	 */
	private HttpServletRequest request;
	/**
	 * Used only until init replaces it with the locale that SessionManager returns for the
	 * session.
	 */
	private Locale currentLocale = Locale.getDefault();
	
	public  AuthSvcDecorator() {
		//DO NOTHING
	}
	public String getAction() {
		
		StringBuffer sb = new StringBuffer();
		AuthService currentRow = (AuthService)getCurrentRowObject();
		// The check ignores case, so a type of "bridgegate" also gets the dashes.
		if (StringUtils.equalsIgnoreCase(((AuthService) getCurrentRowObject()).getType(), "BRIDGEGATE")) {
			sb.append("---&nbsp;&nbsp;---&nbsp;&nbsp;---");
		} else  {
				// Each link's query is ASID plus MODE, for example "ASID=7&MODE=delete", encrypted
				// as one string.
				String eparams = "ASID=" + ((AuthService)getCurrentRowObject()).getId() 
				+ "&" + "MODE" + "=" + "delete";
				sb.append("<a href=\"/bridgegate/admin/usracc/authsvc/del?" + QueryCrypt.encrypt(request, eparams) + "\" >"+LocalizedText.getLocalizedString("DELETE", currentLocale) + "</a>");
				sb.append("&nbsp;&nbsp;");
				eparams = "ASID=" + ((AuthService)getCurrentRowObject()).getId() 
				+ "&" + "MODE" + "=" + "edit";
				sb.append("<a href=\"/bridgegate/admin/usracc/authsvc/edit?" + QueryCrypt.encrypt(request, eparams) + "\" >"+LocalizedText.getLocalizedString("EDIT", currentLocale) + "</a>");
				sb.append("&nbsp;&nbsp;");
				// SAML services test through the saml path and all other types through the test
				// path; both send MODE=test.
				if (currentRow.getType().trim().equalsIgnoreCase(("SAML"))) {
					eparams = "ASID=" + ((AuthService)getCurrentRowObject()).getId() 
					+ "&" + "MODE" + "=" + "test";
					sb.append("<a href=\"/bridgegate/admin/usracc/authsvc/saml?" + QueryCrypt.encrypt(request, eparams) + "\" >"+LocalizedText.getLocalizedString("BTN_TEST", currentLocale) + "</a>");
				} else {
					eparams = "ASID=" + ((AuthService)getCurrentRowObject()).getId() 
					+ "&" + "MODE" + "=" + "test";
					sb.append("<a href=\"/bridgegate/admin/usracc/authsvc/test?" + QueryCrypt.encrypt(request, eparams) + "\" >"+LocalizedText.getLocalizedString("BTN_TEST", currentLocale) + "</a>");
				}
		}
		return sb.toString();
	}
	
	public void init(PageContext context, Object decorated, TableModel tableModel) {
		super.init(context, decorated, tableModel);
		// getAction later reads this stored request for encryption.
		request = (HttpServletRequest) context.getRequest();
		SessionManager sm = new SessionManager();
		currentLocale = sm.getSessionLocale(request);
	}
}
