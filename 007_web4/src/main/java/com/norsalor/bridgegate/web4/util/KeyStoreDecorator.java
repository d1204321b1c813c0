/*
 * Supplies the cell values for a displaytag table of keystore entries, reading each value from the
 * current row object cast to KeyStoreProperties and falling back to an empty string or false when
 * no row is set. The table calls init first, which captures the request, the session locale,
 * request attributes such as the server IP and user permission, and the menu action map. getAction
 * relies on that state to choose between active Delete/Download links and plain labels.
 * getValidFromTo highlights the date range of expired or expiring entries.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.KeyStoreProperties;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.apache.commons.lang.StringUtils;

public class KeyStoreDecorator extends TableDecorator {
    private HttpServletRequest request;
    private Locale currentLocale = Locale.getDefault();
    private String imagesRoot = "";
    private String currentAccountId = "";
    private String currentUserId = "";
    private Map actionsMap = null;
    private String ipAddress = "";
    private String userperm = "";

    /**
     * Each row getter casts the current row to KeyStoreProperties, so a row of any other type
     * throws ClassCastException rather than falling back.
     */
    public String getKeyAlias() {
        return getCurrentRowObject() != null ?  ((KeyStoreProperties)getCurrentRowObject()).getKeyAlias() : "";
    }

    public String getType() {
        return getCurrentRowObject() != null ?  ((KeyStoreProperties)getCurrentRowObject()).getType() : "";
    }

    public String getPublicAlgorithm() {
        return getCurrentRowObject() != null ?  ((KeyStoreProperties)getCurrentRowObject()).getPublicAlgorithm() : "";
    }

    public boolean isPrivateKey() {
        return getCurrentRowObject() != null ?  ((KeyStoreProperties)getCurrentRowObject()).isPrivateKey() : false;
    }

    public boolean isTrustedCertificates() {
        return getCurrentRowObject() != null ?  ((KeyStoreProperties)getCurrentRowObject()).isTrustedCertificates() : false;
    }

    public String getSubjectDN() {
        return getCurrentRowObject() != null ?  ((KeyStoreProperties)getCurrentRowObject()).getSubjectDN() : "";
    }

    public String getIssuerDN() {
        return getCurrentRowObject() != null ?  ((KeyStoreProperties)getCurrentRowObject()).getIssuerDN() : "";
    }

    public String getCertificateSignatureAlgorithm() {
        return getCurrentRowObject() != null ?  ((KeyStoreProperties)getCurrentRowObject()).getCertificateSignatureAlgorithm() : "";
    }

    public String getValidFromTo() {
        String dateStr = getCurrentRowObject() != null ?  ((KeyStoreProperties)getCurrentRowObject()).getFromToString() : "";
        if(getCurrentRowObject() != null){
            // The expiry status is compared case-insensitively: "expired" gives white text on red,
            // "expiring" gives a yellow background, and an empty or other value returns the plain
            // date text.
            String expiration = ((KeyStoreProperties)getCurrentRowObject()).expiredOrExpiring();
            if(!StringUtils.isEmpty(expiration)){
                if(expiration.equalsIgnoreCase("expired")){
                    return "<span style='background-color:red;color: white;'>"+dateStr+"</span>";
                }else if (expiration.equalsIgnoreCase("expiring")){
                    return "<span style='background-color:#f6e015;'>"+dateStr+"</span>";
                }
            }
        }
        return dateStr;
    }

    public String getAction()
    {
        String retVal = "";
        boolean isButtonsEnabled = true;
        // A permission of "view" or "add", in any case, disables both actions; a null or empty
        // permission, or a value like "edit", keeps them enabled.
        if ( !StringUtils.isEmpty(userperm) && ( userperm.equalsIgnoreCase("view") || userperm.equalsIgnoreCase("add") ) ) {
            isButtonsEnabled = false;
        }

        String eparams = "FILE="+getKeyAlias()+"&"+
                "IPADDRESS"+"="+ipAddress;

        // Active links need all four conditions: an action map, a non-null entry under "8_a_2_c",
        // a current row and enabled buttons; otherwise plain labels keep the column's text the
        // same.
        if (actionsMap != null && actionsMap.get("8_a_2_c")!=null && getCurrentRowObject() != null && isButtonsEnabled){
            retVal = "<a href=\"/bridgegate/admin/servmgmt/clstr/del?"+QueryCrypt.encrypt(request, eparams)+"\" onClick=\"return confirmation('certForm','You are about to permanently delete the Certificate.','Click OK to Delete or Cancel to return to page.');\">Delete</a>&nbsp;&nbsp;&nbsp;";
            retVal = retVal.concat("<a href=\"/bridgegate/admin/servmgmt/clstr/download?" + QueryCrypt.encrypt(request, eparams) + "\" class='configActions' >Download</a>");
        }else{
            retVal = "<label>Delete</label>&nbsp;&nbsp;&nbsp;";
            retVal = retVal.concat("<label>Download</label>");
        }
        return retVal;
    }


    /**
     * Initialize the decorator. Should never be called directly by user code.
     *
     * @param pageContext current page context
     * @param decorated decorated object
     * @param tableModel current decorated table model
     */
    @Override
    public void init(PageContext pageContext, Object decorated, TableModel tableModel) {
        super.init(pageContext, decorated, tableModel);
        // The page request is cast to HttpServletRequest, which getAction later passes to
        // QueryCrypt.encrypt.
        this.request = (HttpServletRequest) pageContext.getRequest();
        if (this.request != null) {
            SessionManager sm = new SessionManager();
            if (sm != null)
                this.currentLocale = sm.getSessionLocale(this.request);
            this.imagesRoot = this.request.getContextPath();
            // A missing attribute sets these fields to null rather than keeping the "" default;
            // userperm is later guarded by StringUtils.isEmpty.
            this.currentAccountId = (String)this.request.getAttribute("AID");
            this.currentUserId = (String)this.request.getAttribute("ID");
            this.ipAddress = (String)this.request.getAttribute("SERVER_IP");
            this.userperm = (String) this.request.getAttribute("userperm");

        }
        if(pageContext != null){
            // findAttribute searches page, request, session and application scope in that order,
            // so the first scope holding MNU_ACTN_GROUP supplies the action map.
            if(pageContext.findAttribute("MNU_ACTN_GROUP") != null) {
                actionsMap = Collections.synchronizedMap((Map) pageContext.findAttribute("MNU_ACTN_GROUP"));
            }
        }
    }
}
