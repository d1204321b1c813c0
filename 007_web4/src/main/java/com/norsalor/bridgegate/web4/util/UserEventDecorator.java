/*
 * Formats user event rows for a display-tag table: account name, a localized description wrapped
 * in a tooltip, sent date, localized event type and user name. Text fields pass through noNull,
 * which maps null, empty and the literal text null to NA. getUser may take the name from the last
 * double-quoted text in the description instead of from the event's user.
 */
package com.norsalor.bridgegate.web4.util;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.displaytag.decorator.TableDecorator;
import org.springframework.context.i18n.LocaleContextHolder;

public class UserEventDecorator extends TableDecorator {

	private HttpServletRequest request;
	/**
	 * Fixed at construction to the JVM default. getSentDate formats with it, while the other
	 * getters use LocaleContextHolder.
	 */
	private Locale currentLocale = Locale.getDefault();
	private String imagesRoot = "";
	private String currentAccountId = "";
	private String currentUserId = "";
	private Map actionsMap = null;

	public UserEventDecorator() {
		super();
	}
	
	public String getAccount() {

		Account account = ((UserEvent) getCurrentRowObject()).getAccount();
		return (null != account && null != account.getAccountName() ? account.getAccountName() : "UNKNOWN");

	}
	
	public String getDescription() {

		StringBuilder retVal = new StringBuilder();
		UserEvent userEvent = (UserEvent) getCurrentRowObject();
		String descr = "NA";
		if(userEvent != null) {
			descr = noNull(((UserEvent) getCurrentRowObject()).getDescription());
		}
		// Core substrings are expanded before escaping and truncation, so the length limits apply
		// to the expanded text.
		descr = LocalizedText.expandCoreSubString(noNull(descr), LocaleContextHolder.getLocale());
		
		retVal.append("<a href=\"javascript:void(0);\" class=\"tooltip\" >");
		// The visible text is cut to its first 300 characters before escaping, so an entity is
		// never split. The full escaped text goes into the tooltip span.
		retVal.append(StringEscapeUtils.escapeHtml(noNull(descr).substring(0,((noNull(descr).length()>300)?300:noNull(descr).length()))));
		retVal.append("<span class=\"tooltiptext\">");
		retVal.append(TextUtil.formatStrForTD(StringEscapeUtils.escapeHtml(descr), 350));
		retVal.append("</span>");
		retVal.append("</a>");

		return retVal.toString();
	}

	public String getSentDate() {
		String retVal = "";
		String stTime = DateUtil.formatDateTimeSS(((UserEvent) getCurrentRowObject()).getSentDate(), currentLocale);
		// A null or empty formatted date yields an empty cell.
		if (stTime != null && stTime.length() > 0) {
			retVal = stTime;
		}
		return retVal;
	}
	
	public String getType() {

		String eventType = ((UserEvent) getCurrentRowObject()).getType();
		return LocalizedText.getLocalizedString(eventType, LocaleContextHolder.getLocale(), false);
	}
	
	public String getUser() {
		User user = ((UserEvent) getCurrentRowObject()).getUser();
		String descr = noNull(((UserEvent) getCurrentRowObject()).getDescription());
		Pattern pattern = Pattern.compile("\"([^\"]*)\"");
		Matcher matcher = pattern.matcher(descr);
		String matcherName = null;
		while (matcher.find()) {
			matcherName = matcher.group(1);
		}
		String userName = ((null != user && null != user.getUserName()) ? user.getUserName() : null);
		// Example: user name ops with quoted "ops1" keeps ops, since ops1 contains ops, while
		// quoted "x" replaces it with x. With no user, the quoted text is used, and only that text
		// is escaped. A user whose name is null gives UNKNOWN.
		if((null == user && null != matcherName) || ( null != userName && null != matcherName && !matcherName.contains(userName))) {
			userName = StringEscapeUtils.escapeHtml(matcherName);
		}
		return (userName != null ? userName : "UNKNOWN");
	}
	
	private String noNull(Object inValue){
		return noNull(inValue, "NA");
	}
	
	private String noNull(Object inValue, String defaultStr){
		String retVal = defaultStr;
		// The literal text null in any letter case counts as missing, as does an empty string;
		// both fall back to defaultStr.
		if( inValue != null && !"null".equalsIgnoreCase(String.valueOf(inValue)) && !String.valueOf(inValue).isEmpty())
			retVal   = String.valueOf(inValue);
		return retVal;		
	}
	
}
