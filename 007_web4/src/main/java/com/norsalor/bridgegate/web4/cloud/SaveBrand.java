/*
 * Command bean for the cloud branding editor: it holds the two header color pairs, a logo image
 * URL, a default message, a share-from email address, a URL, a logo upload and a flag for using
 * the portal user's email. CloudBrandController registers it as its command class, fills it from
 * stored branding in formBackingObject or from parsed request fields in saveBrand, and then passes
 * its values to the cloud service and the view model.
 */
package com.norsalor.bridgegate.web4.cloud;

import org.springframework.web.multipart.commons.CommonsMultipartFile;

public class SaveBrand {

    /**
     * Kept as given; the controller replaces a null or empty value with the default branding's URL
     * before saving.
     */
    protected String URL;
    /**
     * Holds either an /ext/cloud/ path for an uploaded logo or a default; the controller fills a
     * blank value from the default branding, then from an /images/cloud/ path, before saving.
     */
    protected String imageURL;
    protected String defaultMessage;
    /**
     * A blank value is replaced by the default branding's address before saving.
     */
    protected String shareFromEmail;
    protected String headerLeftFontColor;
    protected String headerLeftBGColor;
    protected String headerTopFontColor;
    protected String headerTopBGColor;
    protected CommonsMultipartFile logoFile;
    /**
     * Starts false; on save the controller sets it from whether the usePortalUserEmail field was
     * sent, then stores it as 1 or 0.
     */
    protected boolean usePortalUserEmail = false;

    public boolean isUsePortalUserEmail() {
        return usePortalUserEmail;
    }

    public void setUsePortalUserEmail(boolean usePortalUserEmail) {
        this.usePortalUserEmail = usePortalUserEmail;
    }
    public String getURL() {
        return URL;
    }
    public void setURL(String uRL) {
        URL = uRL;
    }
    public String getDefaultMessage() {
        return defaultMessage;
    }
    public void setDefaultMessage(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }
    public String getShareFromEmail() {
        return shareFromEmail;
    }
    public void setShareFromEmail(String shareFromEmail) {
        this.shareFromEmail = shareFromEmail;
    }
    public String getHeaderLeftFontColor() {
        return headerLeftFontColor;
    }
    public void setHeaderLeftFontColor(String headerLeftFontColor) {
        this.headerLeftFontColor = headerLeftFontColor;
    }
    public String getHeaderLeftBGColor() {
        return headerLeftBGColor;
    }
    public void setHeaderLeftBGColor(String headerLeftBGColor) {
        this.headerLeftBGColor = headerLeftBGColor;
    }
    public String getHeaderTopFontColor() {
        return headerTopFontColor;
    }
    public void setHeaderTopFontColor(String headerTopFontColor) {
        this.headerTopFontColor = headerTopFontColor;
    }
    public String getHeaderTopBGColor() {
        return headerTopBGColor;
    }
    public void setHeaderTopBGColor(String headerTopBGColor) {
        this.headerTopBGColor = headerTopBGColor;
    }
    public String getImageURL() {
        return imageURL;
    }
    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setLogoFile(CommonsMultipartFile file)
    {
        this.logoFile = file;
    }
    public CommonsMultipartFile getLogoFile()
    {
        return this.logoFile;
    }
}
