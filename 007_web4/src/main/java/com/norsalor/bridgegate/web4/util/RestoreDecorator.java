/*
 * Renders the cells of a display-tag table of restore records. init runs first and stores the
 * request, the session locale and some page attributes. After that, each getter reads the current
 * RestoreProperties row and returns plain text or HTML markup. The checkbox cell follows the
 * loadSelectAll request parameter. The details cell looks up the backup's transaction details by
 * file name through the persister and packs them into a popup link.
 */
package com.norsalor.bridgegate.web4.util;

import com.norsalor.bridgegate.RestoreProperties;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.oam.BackUpStatus;
import com.norsalor.util.log.Log;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestUtils;

public class RestoreDecorator extends TableDecorator {
    private HttpServletRequest request;

    private Locale currentLocale = Locale.getDefault();
    private String imagesRoot = "";
    private String currentAccountId = "";
    private String currentUserId = "";
    private Map actionsMap = null;
    public String getStatus(){
        RestoreProperties restore = (RestoreProperties)getCurrentRowObject();
	// Any status that begins with the ERROR status text is reduced to the bare ERROR value, so
	// every error variant shows under one label.
	if (restore.getStatus().startsWith(BackUpStatus.ERROR.getStatus())) {
	    return BackUpStatus.ERROR.getStatus();
	}    
        return restore.getStatus();
    }

    public String getCheckbox() {
		StringBuffer retVal = new StringBuffer();
		try {
			// The parameter is read as a nullable Boolean, so an absent loadSelectAll leaves the
			// box unchecked. If binding fails, the exception is printed and the empty buffer gives
			// an empty cell.
			Boolean selectAllValue = ServletRequestUtils.getBooleanParameter(request,"loadSelectAll");
			if(null != selectAllValue && selectAllValue) {
				retVal.append("<input type=\"checkbox\" id=\"restoreIds\" checked=\"checked\" class=\"restoreIds\" name=\"restoreIds\" value=\""+buildCheckboxValue()+"\" onclick=\"showHideCloudLinks();\" />");
			} else {
				retVal.append("<input type=\"checkbox\" id=\"restoreIds\" class=\"restoreIds\" name=\"restoreIds\" value=\""+buildCheckboxValue()+"\" onclick=\"showHideCloudLinks();\" />");
			}
		} catch (ServletRequestBindingException e) {
			e.printStackTrace();
		}
		return retVal.toString();
	}
	
	/**
	 * The checkbox value is the row's id as text, so the submitted restoreIds parameters carry the
	 * ids of the ticked rows.
	 */
	public String buildCheckboxValue() {
		StringBuffer retVal = new StringBuffer();
		RestoreProperties restore = (RestoreProperties)getCurrentRowObject();
		retVal.append(restore.getId());
		return retVal.toString();
	}

    public String getDetails() {
        StringBuffer detailsSb = new StringBuffer();
        String dbPoolProperties = "";

        try {
            RestoreProperties restore = (RestoreProperties) getCurrentRowObject();
            BridgegatePersister persister = BridgegatePersister.getInstance();
            LinkedHashMap<String, String> backupDetails = persister.getBackupTransactionsDetailsByFileName(restore.getFileName());
            // Entries whose value is null are removed before formatting, so they never reach the
            // popup text.
            backupDetails.values().removeIf(Objects::isNull);
            dbPoolProperties = TextUtil.formatMapToString(backupDetails, false);
            // Percent signs are escaped before URL encoding, so each % is encoded twice: "5%"
            // becomes "5%25" and then "5%2525".
            dbPoolProperties = dbPoolProperties.replaceAll("%", "%25");
            dbPoolProperties = URLEncoder.encode(dbPoolProperties, "UTF-8");
            // getViewIndex makes the anchor id and the popup window name distinct per row. The
            // value parameter joins the localized title and the encoded details with a tilde.
            detailsSb.append("<a id=\"dbPoolProperties"+getViewIndex()+"\" onclick=\"popWindowCntrdWide('fragments/popup_itlists.jsp','field=dbPoolProperties"
                    +"&localeLang="+currentLocale.getLanguage()+"&localeCntry="+currentLocale.getCountry()
                    +"&value="+LocalizedText.getLocalizedString("RESTORE_TRANSACTION_HISTORY_DETAILS", currentLocale)
                    + "~" + dbPoolProperties + "','dbPoolProperties"+getViewIndex()
                    +"')\" href=\"javascript://nop/\" class=\"dbPoolProperties\">"+LocalizedText.getLocalizedString("DET", currentLocale)+"</a>");

        } catch(Exception ex) {
            // On any failure the partial markup is discarded, so the cell renders empty and no
            // half-built link is output.
            detailsSb= new StringBuffer();
            Log.debug(this.getClass(), " getDetails() error building details link for properties", ex);
        }
        return detailsSb.toString();
    }


    /**
     * With no current row this returns an empty string rather than null, and getFileLocation below
     * does the same.
     */
    public String getFileName() {

        return getCurrentRowObject() != null ? ((RestoreProperties) getCurrentRowObject()).getFileName() : "";
    }
    
    public String getFileDate() {
		Date date = (getCurrentRowObject() != null ? ((RestoreProperties) getCurrentRowObject()).getFileDate() : null);
		// A new formatter is made per call because SimpleDateFormat is not thread-safe; a null
		// date renders as an empty cell.
		DateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
		return date != null ? sdf.format(date) : "";
	}
    
    public String getFileLocation() {

        return getCurrentRowObject() != null ? ((RestoreProperties) getCurrentRowObject()).getFileLocation() : "";
    }
    


	/**
	 * Display tag calls init before the rows are rendered. The session locale stored here is what
	 * getDetails uses to localize its labels and popup parameters.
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
	        // The AID and ID request attributes are cast to String and become the current account
	        // and user ids.
	        currentAccountId = (String)request.getAttribute("AID");
	        currentUserId = (String)request.getAttribute("ID");
		}
		
		 // The menu action group is wrapped in a synchronized view only when the page context
		 // holds that attribute; otherwise actionsMap stays null.
		 if(context!=null && context.findAttribute("MNU_ACTN_GROUP")!=null){
				actionsMap = Collections.synchronizedMap((Map)context.findAttribute("MNU_ACTN_GROUP"));
		 }
		}

}
