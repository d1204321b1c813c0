/*
 * Renders the enable or disable link for each workflow row in a displaytag services table. The
 * link's parameters are encrypted with the request stored by init. Its label is localized with the
 * current Spring locale.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Decorator for the services table; renders the enable/disable link per workflow.
 */
public class BGServicesDecorator extends TableDecorator {
private Locale currentLocale = Locale.getDefault();
private HttpServletRequest request;

	public  BGServicesDecorator() {
		//DO NOTHING
	}
	
	public String getAction() {
		// The && short-circuits, so a workflow that is not a service counts as disabled and
		// getService is never called.
		boolean enabled = ((Workflow) getCurrentRowObject()).isService() && ((Workflow) getCurrentRowObject()).getService().isEnabled();
		String text = "";
		if (enabled) {
			text = LocalizedText.getLocalizedString("DISABLE", currentLocale);
		} else {
			text = LocalizedText.getLocalizedString("ENABLE", currentLocale);
		}
		// MODE carries the target state, so an enabled row sends MODE=false under the DISABLE
		// label.
		String eparams = "AID=" + ((Workflow)getCurrentRowObject()).getWfGroup().getAccountName() 
		+ "&" + "WFGID" + "=" + ((Workflow)getCurrentRowObject()).getWfGroup().getName() 
		+ "&" + "WFID" + "=" + ((Workflow)getCurrentRowObject()).getName() 
		+ "&" + "MODE" + "=" + (!enabled);
		String retVal = "<a href=\"/bridgegate/ops/proc/services/chngstat?" + QueryCrypt.encrypt(request, eparams) + "\" >"+ text + "</a>";
		return retVal;
	}
	
	public void init(PageContext context, Object decorated, TableModel tableModel) {
		request = (HttpServletRequest) context.getRequest();
		// The locale comes from Spring's LocaleContextHolder rather than from the session.
		currentLocale = LocaleContextHolder.getLocale();
	}
}
