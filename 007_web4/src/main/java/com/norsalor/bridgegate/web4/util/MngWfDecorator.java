/*
 * Renders cells of a displaytag table whose rows are Workflow objects. displaytag calls init once
 * with the page context, then for each row calls the getter named by a column, which reads
 * getCurrentRowObject and returns text or HTML. init captures the request, the session locale and
 * the MNU_ACTN_GROUP map, and getWfAction depends on the request and map it stores. The plain
 * getters return an empty string instead of null. getWfAction builds enable/disable radios and a
 * status-change popup link, and also writes per-workflow entries into the HTTP session.
 */
package com.norsalor.bridgegate.web4.util;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.workflow.WfTreeBuilder;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.context.i18n.LocaleContextHolder;

public class MngWfDecorator extends TableDecorator {

	/**
	 * Set by init; getWfAction dereferences it through getSession, so init has to run before rows
	 * are rendered.
	 */
	private HttpServletRequest request = null;
	private Locale currentLocale = Locale.getDefault();
	private String currentAccountId = "";
	private String currentUserId = "";
	private Map actionsMap = null;

	public String getWfAccountName() {
		String retVal = "";
		if (this.getCurrentRowObject() != null && ((Workflow)this.getCurrentRowObject()).getWfGroup().getAccountName() != null) {
			retVal = ((Workflow)this.getCurrentRowObject()).getWfGroup().getAccountName();
		}
		return retVal;
	}

	public String getWfGroupName() {
		String retVal = "";
		if (this.getCurrentRowObject() != null && ((Workflow)this.getCurrentRowObject()).getWfGroup().getName() != null) {
			retVal = ((Workflow)this.getCurrentRowObject()).getWfGroup().getName();
		}
		return retVal;
	}

	public String getWorkflowName() {
		String retVal = "";
		if (this.getCurrentRowObject() != null && ((Workflow)this.getCurrentRowObject()).getName() != null) {
			retVal = ((Workflow)this.getCurrentRowObject()).getName();
		}
		return retVal;
	}

	public String getWfRevId() {
		String retVal = "";
		if (this.getCurrentRowObject() != null && ((Workflow)this.getCurrentRowObject()).getRevisionId() != null) {
			retVal = ((Workflow)this.getCurrentRowObject()).getRevisionId();
		}
		return retVal;
	}

	public String getWfLastModBy() {
		String retVal = "";
		if (this.getCurrentRowObject() != null && ((Workflow)this.getCurrentRowObject()).getLastModBy() != null) {
			retVal = ((Workflow)this.getCurrentRowObject()).getLastModBy();
		}
		return retVal;
	}

	public String getWfLastModDt() {
		String retVal = "";
		if (this.getCurrentRowObject() != null && ((Workflow)this.getCurrentRowObject()).getLastModDate() != null) {
			retVal = ((Workflow)this.getCurrentRowObject()).getLastModDate();
		}
		return retVal;
	}

	/**
	 * Returns "true" or "false" from isService, or an empty string when there is no current row.
	 */
	public String getWfIsSvc() {
		String retVal = "";
		if (this.getCurrentRowObject() != null) {
			retVal = String.valueOf(((Workflow)this.getCurrentRowObject()).isService());
		}
		return retVal;
	}

	public String getWfLockedBy() {
		String retVal = "";
		if (this.getCurrentRowObject() != null) {
			// Any value other than the exact text Unknown is shown as is; a null lock owner passes
			// this check and String.valueOf renders it as the text null.
			boolean wfIsLocked = !"Unknown".equals(((Workflow)this.getCurrentRowObject()).getLockedBy());
			if (wfIsLocked) {
				retVal = String.valueOf(((Workflow)this.getCurrentRowObject()).getLockedBy());
			}
		}
		return retVal;
	}

	/**
	 * Builds the action cell: two radios sharing one name per workflow key so they form a single
	 * group, checked by state and disabled when locked or view only, then a link that opens the
	 * status-change popup unless the workflow is locked. Failures while touching the session or
	 * building markup are printed, and the cell is still closed with its div.
	 */
	public String getWfAction() {

		StringBuffer retVal = new StringBuffer();

		if (this.getCurrentRowObject() != null) {
			String wfKey = ((Workflow)this.getCurrentRowObject()).getWfKey();

			try {
				// Each row first drops any tree stored under WORKFLOW_TREE/<key> and stores the
				// row's Workflow under WORKFLOW_/<key>, so these session entries reflect the
				// latest render.
				request.getSession().removeAttribute("WORKFLOW_TREE" + "/" + wfKey);
				request.getSession().setAttribute("WORKFLOW_" + "/" + wfKey, this.getCurrentRowObject());

				String tree = (String)request.getSession().getAttribute("WORKFLOW_TREE");
				// The tree is built only when the session holds nothing under the bare
				// WORKFLOW_TREE name; the result is stored under the keyed name, and WfTreeBuilder
				// gets the same actionsMap that init found.
				if (tree == null) {
					WfTreeBuilder treeBuilder = new WfTreeBuilder(((Workflow)this.getCurrentRowObject()), request, true);
					treeBuilder.setActionsMap(actionsMap);
					tree = treeBuilder.populateWorkflowTree();
					request.getSession().setAttribute("WORKFLOW_TREE" + "/" + wfKey, tree);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			String eparams = null;
			try {
				eparams = "WFACTNM=" + ((Workflow)this.getCurrentRowObject()).getWfGroup().getAccountName() + "&" +
						"WFGNM" + "=" + ((Workflow)this.getCurrentRowObject()).getWfGroup().getName() + "&" +
						"WFNM" + "=" + ((Workflow)this.getCurrentRowObject()).getName() + "&" +
						"MODE" + "=" + "details";
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Only the exact state ENABLED checks the first radio; any other value, including
			// null, checks the second.
			boolean wfIsEnabled = "ENABLED".equals(((Workflow)this.getCurrentRowObject()).getWorkflowState());
			String rdoEnabledIsChecked = (wfIsEnabled ? " checked " : "");
			String rdoDisabledIsChecked = (wfIsEnabled ? "" : " checked ");

			String lockedBy = ((Workflow)this.getCurrentRowObject()).getLockedBy();
			// Null, empty, the text null and Unknown all count as not locked here, which is a
			// wider rule than getWfLockedBy, where only Unknown is excluded.
			boolean wfIsLocked = lockedBy != null && !"Unknown".equals(lockedBy) && !"null".equals(lockedBy) &&
					!"".equals(lockedBy);

			boolean mngWfkViewOnly = false;
			// actionsMap is only set in init when MNU_ACTN_GROUP is found; without it the radios
			// are read only. A missing "3_f_1_b" entry makes the radios read only.
			if (actionsMap == null || actionsMap.get("3_f_1_b") == null) {
				mngWfkViewOnly = true;
			}

			// Locking and view-only mode both disable the radios, but only locking disables the
			// link below.
			String rdoDisabled = wfIsLocked || mngWfkViewOnly ? " disabled " : "";

			// The key goes into double-quoted attributes, so HTML escaping alone covers the id,
			// name and value.
			String wfKeyAttr = escapeHtml(wfKey);
			// For the onclick handler the key is first escaped for a single-quoted JavaScript
			// string, then for HTML, because the browser decodes the attribute's entities before
			// running the script; an apostrophe in the key becomes \' and then \&#39;.
			String wfKeyScript = escapeHtml(escapeJs(wfKey));

			retVal.append("<div style=\"text-align:left; whitespace:nowrap; margin:0px; border:0px;\" nowrap=\"nowrap\">");
			try {
				retVal.append("<input type=\"radio\" id=\"wfisenable" + wfKeyAttr + "\" name=\"wfisenable" + wfKeyAttr+ "\" value=\"enable" + wfKeyAttr + "\"");
				retVal.append(rdoEnabledIsChecked);
				retVal.append(rdoDisabled);
				retVal.append("style=\"font-size:10px; text-align:left; whitespace:nowrap; font-family: Verdana, Arial, Helvetica, sans-serif;\">");
				// Radio labels use LocaleContextHolder's locale, while the popup parameters below
				// use the session locale captured in init.
				retVal.append(LocalizedText.getLocalizedString("ENABLEDWF", LocaleContextHolder.getLocale()));

				retVal.append("<br>");
				retVal.append("<input type=\"radio\" id=\"wfisenable" + wfKeyAttr + "\" name=\"wfisenable" + wfKeyAttr + "\" value=\"disable" + wfKeyAttr + "\"");
				retVal.append(rdoDisabledIsChecked);
				retVal.append(rdoDisabled);
				retVal.append("style=\"font-size:10px; text-align:left; whitespace:nowrap; font-family: Verdana, Arial, Helvetica, sans-serif;\">");
				retVal.append(LocalizedText.getLocalizedString("DISABLEDWF", LocaleContextHolder.getLocale()));

				retVal.append("<br>");
				retVal.append("<a id=\"wfdtlchgstat\" style=\"font-size:10px; text-align:left; whitespace:nowrap; font-family: Verdana, Arial, Helvetica, sans-serif;\" ");
				// A locked workflow gets a link with no href whose onclick returns false, so a
				// click does nothing.
				if (wfIsLocked) {
					retVal.append("disabled=\"true\" ");
					retVal.append("onclick=\"return false;\">");
					retVal.append(LocalizedText.getLocalizedString("LNK_WFITEMS_ENABLE_DISABLE", LocaleContextHolder.getLocale()));
					retVal.append("</a>");
				} else {
					// For key K and session locale en_US the first popup argument becomes
					// paramString=K~~en~US.
					retVal.append("onclick=\"popWindow('fragments/popup_wfdtlchgstat.jsp','paramString=" + wfKeyScript);
					retVal.append("~~" + this.currentLocale.getLanguage() + "~" + this.currentLocale.getCountry() + "','wfdtlchgstat','");
					retVal.append(LocalizedText.getLocalizedString("WFITEMS_DISABLE_ENABLE", LocaleContextHolder.getLocale()));
					retVal.append("')\" ");
					retVal.append("href=\"javascript://nop/\" ");
					retVal.append("class=\"wfdtlchgstat\">");
					retVal.append(LocalizedText.getLocalizedString("LNK_WFITEMS_ENABLE_DISABLE", LocaleContextHolder.getLocale()));
					retVal.append("</a>");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			retVal.append("</div>");
		}

		return retVal.toString();
	}

	/**
	 * Replaces the five HTML-special characters with entities and keeps every other character;
	 * null comes back as null. For example a"b<c becomes a&quot;b&lt;c.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					if (c == 0x2028 || c == 0x2029) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel) {

		super.init(context, decorated, tableModel);

		// Instead of passing the request as a parameter, we simply reach it from the context
		request = (HttpServletRequest) context.getRequest();
		// Without a request, the locale stays the JVM default and the account and user ids keep
		// their empty defaults.
		if (request != null) {
			SessionManager sm = new SessionManager();
			if (sm != null) {
				currentLocale = sm.getSessionLocale(request);
			}

			currentAccountId = (String) request.getAttribute("AID");
			currentUserId = (String) request.getAttribute("ID");
		}
		if (context != null && context.findAttribute("MNU_ACTN_GROUP") != null) {
			// findAttribute searches page, request, session and application scope in that order;
			// the synchronized wrapper is a view over the same map, not a copy.
			actionsMap = Collections.synchronizedMap((Map) context.findAttribute("MNU_ACTN_GROUP"));
		}
	}
}
