/*
 * Renders a display-tag table of service packs. For each ServicePack row it builds a status cell
 * and an action cell, and the action links depend on the pack's installed, latest and newer flags.
 * The download and revert links carry their parameters in a query string encrypted with the
 * current request. For that reason init must store the request and session locale before any
 * getter runs.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.support.ServicePack;
import com.norsalor.util.GeneralUtil;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

public class ServicePackUpdatesDecorator extends TableDecorator {

	private HttpServletRequest request;
	private Locale currentLocale = Locale.getDefault();
	private String imagesRoot = "";
	private String currentAccountId = "";
	private String currentUserId = "";
	private Map<String, String[]> actionsMap = null;
	

	
	/**
	 * The checks run in order. An installed pack gets only the label, even if it is also latest or
	 * newer. Latest takes precedence over newer, and every remaining row gets a revert link.
	 */
	public String getAction() {
		String retVal = "";

		ServicePack aServicePack = (ServicePack)getCurrentRowObject();
		if ((null!=aServicePack)&&aServicePack.getCurrentlyInstalled()) {
			retVal = "<span class=\"medGreenStatus\"><b>" + LocalizedText.getLocalizedString("CURR_INSTALLED", currentLocale) + "</b></span>";
		} else if ((aServicePack!=null)&&aServicePack.getLatest()) {
			// The latest pack offers release notes, then two download links that differ only in
			// MODE; each calls startDownloadProgress when clicked.
			retVal = "<a href=\"http://www.vendor.example/software/9.0/ReleaseNotes.pdf\" >" + LocalizedText.getLocalizedString("RELEASE_NOTES", currentLocale) + "</a>&nbsp;|&nbsp;";
			// FILE, SP_URL and MODE are joined into one query string and encrypted as a whole, for
			// example FILE=sp1&SP_URL=u&MODE=DOWNLOAD_AND_INSTALL.
			String eparams = "FILE="+aServicePack.getName()+"&"+"SP_URL"+"="+aServicePack.getSpURL()+"&"+"MODE"+"=DOWNLOAD_AND_INSTALL";
			retVal += ("<a onclick=\"startDownloadProgress();\" href=\"/bridgegate/support/updates/updates/download?" + QueryCrypt.encrypt(request, eparams) + "\" >" + LocalizedText.getLocalizedString("DOWNLOAD_AND_INSTALL",currentLocale) + "</a>&nbsp;|&nbsp;");
			eparams = "FILE="+aServicePack.getName()+"&"+"SP_URL"+"="+aServicePack.getSpURL()+"&"+"MODE"+"=DOWNLOAD_ONLY";
			retVal += ("<a onclick=\"startDownloadProgress();\" href=\"/bridgegate/support/updates/updates/download?" + QueryCrypt.encrypt(request, eparams) +  "\" >" + LocalizedText.getLocalizedString("DOWNLOAD_ONLY",currentLocale));
		} else if ((aServicePack!=null)&&aServicePack.getNewer()) {
			// A newer pack that is neither installed nor latest is installed through the revert
			// endpoint with MODE=INSTALL.
			String eparams = "FILE="+aServicePack.getName()+"&"+"MODE"+"=INSTALL";
			retVal = "<a href=\"/bridgegate/support/updates/updates/revert?" + QueryCrypt.encrypt(request, eparams) + "\" >" + LocalizedText.getLocalizedString("INSTALL",currentLocale) + "</a>";
		} else {
			// Packs that are not installed, latest or newer get MODE=REVERT on the same endpoint.
			String eparams = "FILE="+aServicePack.getName()+"&"+"MODE"+"=REVERT";
			retVal = "<a href=\"/bridgegate/support/updates/updates/revert?" + QueryCrypt.encrypt(request, eparams) +  "\" >" + LocalizedText.getLocalizedString("REVERT",currentLocale) + "</a>";
		}
		
		return retVal;
	}
	

	public String getCurrentlyInstalled() {
		String retVal = "";
		
		ServicePack aServicePack = (ServicePack)getCurrentRowObject();
		if ((null!=aServicePack)&&aServicePack.getCurrentlyInstalled()) {
			retVal = "<span class=\"medGreenStatus\"><b>" + LocalizedText.getLocalizedString("YES", currentLocale) + "</b></span>";
		} else if ((aServicePack!=null)&&aServicePack.getLatest()&&aServicePack.getNewer())   {
			retVal = "<span class=\"medRedError\"><b>" + LocalizedText.getLocalizedString("LATEST_SP_AVAIL", currentLocale) + "</b></span>";
		} else {
			retVal = LocalizedText.getLocalizedString("NO", currentLocale);
		}
		return retVal;
	}
	
	/**
	 * Returns an empty string when there is no current row.
	 */
	public String getName() {
		String retVal = "";
		
		ServicePack aServicePack = (ServicePack)getCurrentRowObject();
		if (null!=aServicePack) {
			retVal = aServicePack.getName();
		}
		return retVal;
	}
	

	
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
		
		// Option.of and GeneralUtil.safeCast are consumed as iterables here. The synchronized
		// wrapping happens inside their loops, so actionsMap is set only for a Map value that they
		// yield and otherwise stays null.
		for (PageContext ctx : Option.of(context)) {
			for (Map<?, ?> menuActionGroup : GeneralUtil.safeCast(ctx.findAttribute("MNU_ACTN_GROUP"), Map.class)) {
				actionsMap = Collections.synchronizedMap((Map<String, String[]>) menuActionGroup);
			}
		}
	}

}
