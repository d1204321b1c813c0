package com.norsalor.bridgegate.cloud;

import java.io.Serializable;

/**
 * Class to hold the branding.
 */
public class Branding implements Serializable {

    /**
     * The serialVersionUID is fixed, so adding or removing fields will not by itself make older
     * serialized forms fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every string field defaults to null, and no getter replaces null with a default, so callers
     * must handle missing branding values.
     */
    protected String URL = null;

    protected String imageURL = null;
    
    protected String defaultMessage = null;

    protected String shareFromEmail = null;

    protected String headerLeftFontColor = null;

    protected String headerLeftBGColor = null;

    protected String headerTopFontColor = null;

    protected String headerTopBGColor = null;
    
    /**
     * This defaults to false, and nothing in this class links it to shareFromEmail. Whichever
     * sender takes priority is decided by the caller.
     */
    protected boolean usePortalUserEmail = false;


	/**
	 * The no-argument constructor leaves every field at its default. A freshly deserialized or
	 * newly built instance carries no branding until the setters are called.
	 */
	public Branding() {
		super();
	}

	public boolean isUsePortalUserEmail() {
		return usePortalUserEmail;
	}

	public void setUsePortalUserEmail(boolean usePortalUserEmail) {
		this.usePortalUserEmail = usePortalUserEmail;
	}

	/**
	 * @return the uRL
	 */
	public String getURL() {
		return URL;
	}

	/**
	 * @param uRL the uRL to set
	 */
	public void setURL(String uRL) {
		URL = uRL;
	}

	/**
	 * @return the defaultMessage
	 */
	public String getDefaultMessage() {
		return defaultMessage;
	}

	/**
	 * @param defaultMessage the defaultMessage to set
	 */
	public void setDefaultMessage(String defaultMessage) {
		this.defaultMessage = defaultMessage;
	}

	/**
	 * @return the shareFromEmail
	 */
	public String getShareFromEmail() {
		return shareFromEmail;
	}

	/**
	 * @param shareFromEmail the shareFromEmail to set
	 */
	public void setShareFromEmail(String shareFromEmail) {
		this.shareFromEmail = shareFromEmail;
	}

	/**
	 * @return the headerLeftFontColor
	 */
	public String getHeaderLeftFontColor() {
		return headerLeftFontColor;
	}

	/**
	 * @param headerLeftFontColor the headerLeftFontColor to set
	 */
	public void setHeaderLeftFontColor(String headerLeftFontColor) {
		this.headerLeftFontColor = headerLeftFontColor;
	}

	/**
	 * @return the headerLeftBGColor
	 */
	public String getHeaderLeftBGColor() {
		return headerLeftBGColor;
	}

	/**
	 * @param headerLeftBGColor the headerLeftBGColor to set
	 */
	public void setHeaderLeftBGColor(String headerLeftBGColor) {
		this.headerLeftBGColor = headerLeftBGColor;
	}

	/**
	 * @return the headerTopFontColor
	 */
	public String getHeaderTopFontColor() {
		return headerTopFontColor;
	}

	/**
	 * @param headerTopFontColor the headerTopFontColor to set
	 */
	public void setHeaderTopFontColor(String headerTopFontColor) {
		this.headerTopFontColor = headerTopFontColor;
	}

	/**
	 * @return the headerTopBGColor
	 */
	public String getHeaderTopBGColor() {
		return headerTopBGColor;
	}

	/**
	 * @param headerTopBGColor the headerTopBGColor to set
	 */
	public void setHeaderTopBGColor(String headerTopBGColor) {
		this.headerTopBGColor = headerTopBGColor;
	}

	/**
	 * @return the imageURL
	 */
	public String getImageURL() {
		return imageURL;
	}

	/**
	 * @param imageURL the imageURL to set
	 */
	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
}
