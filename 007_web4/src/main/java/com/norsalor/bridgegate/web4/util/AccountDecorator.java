package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.accountMgt.Account;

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

public class AccountDecorator extends TableDecorator {

	private HttpServletRequest request;

	/**
	 * <p>
	 * This method provides column data specific to Account id and provides
	 * account details link to account name column.
	 * </p>
	 * 
	 * @return String
	 */

	public String getAccountName() {

		String retVal = "";

		// The AID and MODE=view parameters appear in the link only in the form that
		// QueryCrypt.encrypt returns.
		String eparams = "AID=" + ((Account) this.getCurrentRowObject()).getAccountId() + "&" + "MODE" + "=view";
		QueryCrypt qc = QueryCrypt.getInstance();
		retVal = "<a href=\"/bridgegate/admin/usracc/acc/view?" + qc.encrypt(request, eparams) + "\">"
				+ HtmlUtils.htmlEscape(String.valueOf(((Account) this.getCurrentRowObject()).getAccountName())) + "</a>";

		return retVal;

	}
	
	/**
	 * Returns the name unescaped, unlike getAccountName. A caller must escape it before putting it
	 * in HTML.
	 */
	public String getAccountNameString(){
		String retVal = "";
		retVal = ((Account) this.getCurrentRowObject()).getAccountName();
		return retVal;
	}

	/**
	 * Interface method to init session state
	 * 
	 * @param context
	 * @param decorated
	 * @param model
	 */
	@Override
	public void init(PageContext context, Object decorated, TableModel model) {
		// Only the request is kept. getAccountName needs it for QueryCrypt, so init must run
		// before that column is rendered.
		request = (HttpServletRequest) context.getRequest();

	}

}
