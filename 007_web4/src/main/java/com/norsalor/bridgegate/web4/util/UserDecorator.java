/*
 * Renders user rows in a display-tag table. The cells are a localized role label built from the
 * user's rights and active account, a link to the user view page whose query string is encrypted
 * with the request, and the plain user name. init only stores the request, which getUserName needs
 * for the encryption.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Decorator for user rows; it reads the row objects and changes none of them.
 */
public class UserDecorator extends TableDecorator {

	private HttpServletRequest request;

	public UserDecorator() {
		super();
	}

	/**
	 * Labels stack, each followed by a space. A user with ADMIN_RIGHTS who is also admin of the
	 * active account gets the USER_ADMIN text and then the ACCOUNT_ADMIN text. Without an active
	 * account, the Account Admin right decides the account label instead. GENERAL_USR appears only
	 * when neither admin label applies.
	 */
	public String getRightsString() {

		StringBuffer sb = new StringBuffer();

		if (((User) getCurrentRowObject()).hasRight("ADMIN_RIGHTS")) {
			sb.append(LocalizedText.getLocalizedString("USER_ADMIN", LocaleContextHolder.getLocale()));
			sb.append(" ");
		}
		if(((User) getCurrentRowObject()).getActiveAccount() != null) {
			if(StringUtils.equals(((User) getCurrentRowObject()).getActiveAccount().getAccountAdminUserId(), ((User) getCurrentRowObject()).getId())) {
				sb.append(LocalizedText.getLocalizedString("ACCOUNT_ADMIN", LocaleContextHolder.getLocale()));
				sb.append(" ");
			}else {
				// only the admin of the active account is shown as account admin; the row's stored
				// rights are left as they are
				if(!((User) getCurrentRowObject()).hasRight("ADMIN_RIGHTS")) {
					sb.append(LocalizedText.getLocalizedString("GENERAL_USR", LocaleContextHolder.getLocale()));
					sb.append(" ");
				}
			}
		}else {
			if (((User) getCurrentRowObject()).hasRight("Account Admin")) {
				sb.append(LocalizedText.getLocalizedString("ACCOUNT_ADMIN", LocaleContextHolder.getLocale()));
				sb.append(" ");
			}else {
				if(!((User) getCurrentRowObject()).hasRight("ADMIN_RIGHTS") && !((User) getCurrentRowObject()).hasRight("Account Admin")) {
					sb.append(LocalizedText.getLocalizedString("GENERAL_USR", LocaleContextHolder.getLocale()));
					sb.append(" ");
				}
			}
		}

		return sb.toString();
	}
	

	public String getUserName() {

		String retVal = "";
		// Carries the user id and view mode; QueryCrypt.encrypt turns it into the link's query
		// string.
		String eparams  = "UID="+((User) getCurrentRowObject()).getId() + "&"+"MODE"+"="+ "view";
		String groupnote = "";
		String assignedGroupnote = "";
		if(null != getCurrentRowObject()) {
			User usr = (User) getCurrentRowObject();
			// A group-type user gets the (group) suffix and never the assigned-group suffix. The
			// group name is escaped because it goes into the link text.
			if(usr!=null && "group".equals(usr.getType()))
				groupnote = " (group)";
			else if(usr!=null && usr.getSelGroupName() != null)
				assignedGroupnote = " (Assigned Group: "+StringEscapeUtils.escapeHtml(usr.getSelGroupName())+" )";
		}
		retVal = "<a href=\"/bridgegate/admin/usracc/usr/view?"+QueryCrypt.encrypt(request, eparams)+"\">"
			   + StringEscapeUtils.escapeHtml(((User) getCurrentRowObject()).getUserName())+ groupnote + assignedGroupnote + "</a>";
		return retVal;
	}
	
	public String getUserNameString() {

		String retVal = "";
		// Returns the name unescaped, unlike the link text built in getUserName.
		retVal = ((User) getCurrentRowObject()).getUserName();
		return retVal;
	}

	@Override
    public void init(PageContext context, Object decorated, TableModel tableModel)
      {

      // Does not call the base init; it only keeps the request for QueryCrypt.
      this.request = (HttpServletRequest) context.getRequest();

      }

}
