/*
 * Renders cells of a displaytag table whose rows are PDCWrapper objects describing data
 * connections. init captures the request, the session locale, the context path and the
 * MNU_ACTN_GROUP map, and each getter then reads the current row. getAction builds an encrypted
 * edit URL. getDetails gathers the connection's properties, masks password keys, relabels keys
 * through fixAS2PDCKeyText and overrideText, and packs them into the parameters of a popup link.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.log.Log;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

public class PDCDecorator extends TableDecorator {

	private HttpServletRequest request = null;
	private Locale currentLocale = Locale.getDefault();
	private String imagesRoot = "";
	private String currentAccountId = "";
	private String currentUserId = "";
	private Map actionsMap = null;

	public String getAccountName() {
		String retVal = "";
		if (this.getCurrentRowObject() != null) {
			retVal = ((PDCWrapper)this.getCurrentRowObject()).getAccountName();
		}
		return retVal;
	}

	public String getName() {
		String retVal = "";
		if (this.getCurrentRowObject() != null) {
			 retVal = ((PDCWrapper)this.getCurrentRowObject()).getConnName();
		}
		return retVal;
	}

	/**
	 * The label is VIEW for three web service adapter type names and EDIT otherwise; the URL is
	 * the same in both cases.
	 */
	public String getAction() {
		String retVal = "";
		// For connection A B, account X and direction IN, the plain query is
		// PDC=A+B&ACCOUNT_NAME=X&pdcDirection=IN&actionReq=EDIT, and QueryCrypt.encrypt turns it
		// into the link's whole query string.
		if (this.getCurrentRowObject() != null) {
			// The connection name and account name are URL encoded; the direction goes in raw
			// before the whole string is encrypted.
			String eparams = "PDC" + "=" +
					this.encodeString(((PDCWrapper)this.getCurrentRowObject()).getConnName()) + "&" +
					"ACCOUNT_NAME" + "=" + this.encodeString(((PDCWrapper)this.getCurrentRowObject()).getAccountName()) + "&" +
					"pdcDirection" + "=" + ((PDCWrapper)this.getCurrentRowObject()).getDirection() + "&" +
					"actionReq" + "=" + "EDIT";
			if ("BridgeGate Web Service".equals(((PDCWrapper)this.getCurrentRowObject()).getAdapterType()) ||
					"BridgeGateWebService".equals(((PDCWrapper)this.getCurrentRowObject()).getAdapterType()) ||
					"Web Service".equals(((PDCWrapper)this.getCurrentRowObject()).getAdapterType())) {
				retVal = "<a href=\"" + "/bridgegate/admin/repomgmt/pdcadmin/edit?" + QueryCrypt.encrypt(this.request, eparams) + "\" >" +
						LocalizedText.getLocalizedString("VIEW", this.currentLocale) + "</a>&nbsp;&nbsp;";
			} else {
				retVal = "<a href=\"" + "/bridgegate/admin/repomgmt/pdcadmin/edit?" + QueryCrypt.encrypt(this.request, eparams) + "\" >" +
						LocalizedText.getLocalizedString("EDIT", this.currentLocale) + "</a>&nbsp;&nbsp;";
			}
		}
		return retVal;
	}

	/**
	 * Any exception, including a missing row, a null property map or a null value handed to
	 * Properties.put, discards the partial markup and returns an empty string after a debug log.
	 */
	public String getDetails() {
		StringBuffer detailsSb = new StringBuffer();
		String pdcProperties = "";
		try {
			List<String> pdcKeyList =
					((PDCWrapper)this.getCurrentRowObject()).getPDCAdapterKeyList();
			Map<String, String> paramsmap =
					((PDCWrapper)this.getCurrentRowObject()).getDataConnection().getProps();

			// With a null key list no properties are gathered, and the link is still built with an
			// empty list.
			if (pdcKeyList != null) {
				Properties pdcProps = new Properties();
				String displayKeyText = "";
				for (String pdcKey: pdcKeyList) {
					// don't show CB and RDO entries
					if (pdcKey.endsWith("_CB") || pdcKey.endsWith("_RDO")) {
						continue;
					}
					// AS2 connections hide their NAME and SENDER_AS2_IDENTIFIER entries in both
					// loops.
					if ("AS2".equalsIgnoreCase(((PDCWrapper)this.getCurrentRowObject()).getDataConnection().getType())) {
						if (pdcKey.equalsIgnoreCase("NAME") || pdcKey.equalsIgnoreCase("SENDER_AS2_IDENTIFIER")) {
							continue;
						}
					}

					// Any key containing password in any letter case is shown under its own label
					// with ten asterisks instead of its value.
					if (pdcKey != null && pdcKey.toLowerCase().contains("password")) {
						pdcProps.put(this.overrideText(pdcKey), "**********");
					} else {
						String defaultvalue = "";
						// A value missing from the connection's properties falls back to the
						// adapter argument's default, or to an empty string when the key has no
						// argument.
						if (((PDCWrapper)this.getCurrentRowObject()).getPDCArgumentForKey(pdcKey) != null) {
							defaultvalue = ((PDCWrapper)this.getCurrentRowObject()).getPDCArgumentForKey(pdcKey).getDefaultValue();
						}
						displayKeyText = fixAS2PDCKeyText(((PDCWrapper)this.getCurrentRowObject()).getDataConnection(), pdcKey);
						// Properties is keyed by display label, so two keys that map to the same
						// label keep only the later value.
						pdcProps.put(
								this.overrideText(displayKeyText),
								this.overrideText(paramsmap.get(pdcKey) != null ?
										paramsmap.get(pdcKey) : defaultvalue));
					}
				}
				// catch anything that wasn't in pdcKeyList
				for (String pdcKey: paramsmap.keySet()) {
					// Keys found only in the property map go through the AS2 filter and password
					// masking, but not the _CB/_RDO filter of the first loop.
					if (!pdcKeyList.contains(pdcKey)) {
						if ("AS2".equalsIgnoreCase(((PDCWrapper)this.getCurrentRowObject()).getDataConnection().getType())) {
							if (pdcKey.equalsIgnoreCase("NAME") || pdcKey.equalsIgnoreCase("SENDER_AS2_IDENTIFIER")) {
								continue;
							}
						}

						if (pdcKey != null && pdcKey.toLowerCase().contains("password")) {
							pdcProps.put(this.overrideText(pdcKey), "**********");
						} else {
							String defaultvalue = "";
							if (((PDCWrapper)this.getCurrentRowObject()).getPDCArgumentForKey(pdcKey) != null) {
								defaultvalue = ((PDCWrapper)this.getCurrentRowObject()).getPDCArgumentForKey(pdcKey).getDefaultValue();
							}
							displayKeyText = fixAS2PDCKeyText(((PDCWrapper)this.getCurrentRowObject()).getDataConnection(), pdcKey);
							pdcProps.put(this.overrideText(displayKeyText),
									this.overrideText(paramsmap.get(pdcKey) != null ?
											paramsmap.get(pdcKey) : defaultvalue));
						}
					}
				}

				pdcProperties = TextUtil.formatPropertiesToString(pdcProps, true);
				// Percent signs end up encoded twice: 50% becomes 50%25 here and 50%2525 after
				// URLEncoder, so one decode yields 50%25 and a second yields 50%.
				pdcProperties = pdcProperties.replaceAll("%", "%25");
				pdcProperties = URLEncoder.encode(pdcProperties, "UTF-8");
			}

			// getViewIndex makes the anchor id and the popup window name distinct per row; the
			// value parameter is the localized title, a tilde, then the encoded properties.
			detailsSb.append(
					"<a id=\"pdcProperties" + this.getViewIndex() +
					"\" " + "onclick=\"popWindowCntrdWide('fragments/popup_itlists.jsp','" +
					"field=pdcProperties" +
					"&localeLang=" + this.currentLocale.getLanguage() +
					"&localeCntry=" + this.currentLocale.getCountry() +
					"&value=" + LocalizedText.getLocalizedString("PDC_DETAILS", this.currentLocale) +
					"~" + pdcProperties +
					"','" + "pdcProperties" + this.getViewIndex() + "')\" " +
					"href=\"javascript://nop/\" " +
					"class=\"pdcProperties\">" +
					LocalizedText.getLocalizedString("DET", this.currentLocale) +
					"</a>");

		} catch (Exception ex) {
			detailsSb = new StringBuffer();
			Log.debug(this.getClass(), " getDetails() error building details link for properties", ex);
		}

		return detailsSb.toString();
	}

	/**
	 * IN maps to the source label and any other direction, including null, to the destination
	 * label; these lookups use the one-argument form rather than the session locale.
	 */
	public String getPdcDirection() {
		String retVal = "";
		if (this.getCurrentRowObject() != null) {
			if ("IN".equals(((PDCWrapper)this.getCurrentRowObject()).getDirection())) {
				retVal = LocalizedText.getLocalizedString("PDC_DATA_SRC_CONN");
			} else {
				retVal = LocalizedText.getLocalizedString("PDC_DATA_DEST_CONN");
			}
		}
		return retVal;
	}

	public String getAdapterType() {
		String retVal = "";
		if (this.getCurrentRowObject() != null) {
			retVal = ((PDCWrapper)this.getCurrentRowObject()).getAdapterType();
		}
		return retVal;
	}

	/**
	 * Class to add to the current row's &lt;tr&gt;
	 * @return the row class, currently always empty
	 */
	public String addRowClass() {
		String retVal = "";
		return retVal;
	}

	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel) {

		super.init(context, decorated, tableModel);

		// Instead of passing the request as a parameter, we simply reach it from the context
		request = (HttpServletRequest) context.getRequest();
		if (request != null) {
			SessionManager sm = new SessionManager();
			if (sm != null) {
				currentLocale = sm.getSessionLocale(request);
			}

			// Only the context path is kept here.
			imagesRoot = request.getContextPath();

			currentAccountId = (String) request.getAttribute("AID");
			currentUserId = (String) request.getAttribute("ID");
		}
		if (context != null && context.findAttribute("MNU_ACTN_GROUP") != null) {
			actionsMap = Collections.synchronizedMap((Map) context.findAttribute("MNU_ACTN_GROUP"));
		}
	}

	/**
	 * URL-encodes as UTF-8; on any Throwable, such as a null input, the input is returned
	 * unchanged.
	 */
	public String encodeString(String inVal) {
		String retVal = inVal;
		try {
			retVal = URLEncoder.encode(inVal, "UTF-8");
		} catch (Throwable t) {
			// ignore
		}
		return retVal;
	}

	// this implements a scheme to localize some PDC Keys prior to display.
	public String overrideText(String text) {
		// Matching is exact and case-sensitive, and any other text, including null, passes through
		// unchanged; getDetails applies this to both keys and values.
		String retVal = text;
		if ("DB_WRITE_THREADS".equals(text)) {
			retVal = LocalizedText.getLocalizedString("DB_WRITE_THREADS", this.currentLocale);
		} else if ("TRANSACTION_TYPE".equals(text)) {
			retVal = LocalizedText.getLocalizedString("TRANSACTION_TYPE", this.currentLocale);
		} else if ("SINGLE".equals(text)) {
			retVal = LocalizedText.getLocalizedString("LBL_COMMIT_NO_ERRORS", this.currentLocale);
		} else if ("SINGLE_NO_ERR".equals(text)) {
			retVal = LocalizedText.getLocalizedString("LBL_COMMIT_REGARLESS_OF_ERRORS", this.currentLocale);
		}
		return retVal;
	}

	// fixAS2PDCKeyText: relabels the AS2 id keys of AS2 connections for display,
	// depending on the connection's direction.
	public String fixAS2PDCKeyText(DataConnection dc, String pdcKeyText) {
		// overrideText leaves these AS2 key names unchanged, so the tests compare the key itself,
		// ignoring case. IN maps SENDER_AS2_ID to RECEIVER_AS2_ID and AS2_ID to SENDER_AS2_ID,
		// while OUT keeps SENDER_AS2_ID and maps AS2_ID to RECEIVER_AS2_ID. Results are upper
		// case, so as2_id on an IN connection becomes SENDER_AS2_ID; a null connection is caught
		// and the key is returned unchanged.
		String retVal = pdcKeyText;
		try {
			// IN cases
			if ("IN".equalsIgnoreCase(dc.getDirection()) && "AS2".equalsIgnoreCase(dc.getType()) &&
					("SENDER_AS2_ID".equalsIgnoreCase(this.overrideText(pdcKeyText)) || "AS2_ID".equalsIgnoreCase(this.overrideText(pdcKeyText)))) {
				if ("SENDER_AS2_ID".equalsIgnoreCase(this.overrideText(pdcKeyText))) {
					retVal = "RECEIVER_AS2_ID";
				} else if ("AS2_ID".equalsIgnoreCase(this.overrideText(pdcKeyText))) {
					retVal = "SENDER_AS2_ID";
				}
			// OUT cases
			} else if ("OUT".equalsIgnoreCase(dc.getDirection()) && "AS2".equalsIgnoreCase(dc.getType()) &&
						("SENDER_AS2_ID".equalsIgnoreCase(this.overrideText(pdcKeyText)) || "AS2_ID".equalsIgnoreCase(this.overrideText(pdcKeyText)))) {
				if ("SENDER_AS2_ID".equalsIgnoreCase(this.overrideText(pdcKeyText))) {
					retVal = "SENDER_AS2_ID";
				} else if ("AS2_ID".equalsIgnoreCase(this.overrideText(pdcKeyText))) {
					retVal = "RECEIVER_AS2_ID";
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}
}
