/*
 * Outbound-routing condition built from an attribute map whose values are Strings. The constructor
 * reads the outbound id, name, template and validation flags, and re-points the template location
 * at the given account unless it is under STANDARD_TEMPLATE_LIBRARY. clone rebuilds from an empty
 * map, then applies cloneInto and copies each field. It also supplies the localized label lists
 * for the compare-from and compare-to choices.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.HashMap;

// Condition that maps an outbound based on conditional data.
 public class OutboundCondition extends Condition{
	
	private static final long serialVersionUID = 1L;
	/**
	 * The "" defaults hold only until the constructor assigns map values, which are null for
	 * absent keys.
	 */
	private String outboundId = "";
	private String outboundName = ""; 
	private String templateLocation = "";
	private String template = "";
	private boolean validateData;
	/**
	 * Read from the STOP_ON_FAILED_OUTBOUND key.
	 */
	private boolean stopTranslatingOnError;
	private boolean elementValidateData;
	private boolean segmentValidateData;
	private boolean transactionSetValidateData;
	private boolean functionalGroupValidateData;
	/**
	 * Read from the SUPPR_EDI_VALID_ELEM_TOO_MANY key.
	 */
	private boolean suppresEDIExcessElements;
	
	public OutboundCondition(HashMap attribs){
		this(null, attribs);
	}
	
	public OutboundCondition(String account, HashMap attribs) {
		super.setName((String)attribs.get("NAME"));
		outboundId = (String)attribs.get("OUTBOUND_ID");
		outboundName = (String)attribs.get("OUTBOUND_NAME");
		templateLocation = (String)attribs.get("TEMPLATE_LOCATION");
		// The account prefix is the text before the first "/". Example: account ACCT1 and location
		// OTHER/dir/t.xml give ACCT1/dir/t.xml, while a location without "/" or under
		// STANDARD_TEMPLATE_LIBRARY is kept.
		if(account != null
				&& (templateLocation != null && templateLocation.indexOf("/") > -1)){
			// point the template path at the given account unless it lives in the standard library
			String tempAccount = templateLocation.substring(0, templateLocation.indexOf("/")); 
			if(!"STANDARD_TEMPLATE_LIBRARY".equalsIgnoreCase(tempAccount)){
				templateLocation = account + templateLocation.substring(templateLocation.indexOf("/"));
				// Writes the rewritten path back into the caller's map, so the map passed in is
				// changed.
				attribs.put("TEMPLATE_LOCATION", templateLocation);
			}
		}
		template = (String)attribs.get("TEMPLATE");
		// Each flag is true only for the text TRUE in any case; a missing key or any other value
		// gives false.
		validateData = "TRUE".equalsIgnoreCase((String)attribs.get("VALIDATE_DATA"));
		elementValidateData = "TRUE".equalsIgnoreCase((String)attribs.get("ELEMENT_VALIDATE_DATA"));
		segmentValidateData = "TRUE".equalsIgnoreCase((String)attribs.get("SEGMENT_VALIDATE_DATA"));
		transactionSetValidateData = "TRUE".equalsIgnoreCase((String)attribs.get("TRANSACTIONSET_VALIDATE_DATA"));
		functionalGroupValidateData = "TRUE".equalsIgnoreCase((String)attribs.get("FUNCTIONAL_GROUP_VALIDATE_DATA"));
		
		stopTranslatingOnError = "TRUE".equalsIgnoreCase((String)attribs.get("STOP_ON_FAILED_OUTBOUND"));
		suppresEDIExcessElements= "TRUE".equalsIgnoreCase((String)attribs.get("SUPPR_EDI_VALID_ELEM_TOO_MANY"));
	}
	
	/**
	 * The empty map leaves every field null or false until it is overwritten below. A field added
	 * to this class must also be copied here, or clones will lose it.
	 */
	public Object clone(){
		OutboundCondition oc = new OutboundCondition(new HashMap());
		this.cloneInto(oc);
		oc.outboundName = this.outboundName;
		oc.templateLocation = this.templateLocation;
		oc.template = this.template;
		oc.setOutboundId(this.outboundId);
		oc.validateData = this.validateData;
		oc.elementValidateData = this.elementValidateData;
		oc.segmentValidateData = this.segmentValidateData;
		oc.transactionSetValidateData = this.transactionSetValidateData;
		oc.functionalGroupValidateData = this.functionalGroupValidateData;
		oc.stopTranslatingOnError = this.stopTranslatingOnError;
		oc.suppresEDIExcessElements = this.suppresEDIExcessElements;
		return oc;
	}
	
	/**
	 * Returns the outbound name, which is null when OUTBOUND_NAME was absent.
	 */
	public String toString(){
		return outboundName;
	}
	
	public String getOutboundId() {
		return outboundId;
	}

	public String getOutboundName() {
		return outboundName;
	}

	public void setOutboundId(String string) {
		outboundId = string;
	}

	public void setOutboundName(String string) {
		outboundName = string;
	}
	
	public String getTemplateLocation() {
		return templateLocation;
	}

	public void setTemplateLocation(String templateLocation) {
		this.templateLocation = templateLocation;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}
	
	public boolean isValidateData() {
		return validateData;
	}
	
	public void setValidateData(boolean validateData) {
		this.validateData = validateData;
	}

	public boolean isFunctionalGroupValidateData() {
		return functionalGroupValidateData;
	}
	
	public void setFunctionalGroupValidateData(boolean inBool) {
		this.functionalGroupValidateData = inBool;
	}
	public boolean isSegmentValidateData() {
		return segmentValidateData;
	}
	
	public void setSegmentValidateData(boolean inBool) {
		this.segmentValidateData = inBool;
	}
	
	public boolean isElementValidateData() {
		return elementValidateData;
	}
	
	public void setElementValidateData(boolean inBool) {
		this.elementValidateData = inBool;
	}
	
	public boolean isTransactionSetValidateData() {
		return transactionSetValidateData;
	}
	
	public void setTransactionSetValidateData(boolean inBool) {
		this.transactionSetValidateData = inBool;
	}
	
	public boolean isStopTranslatingOnError() {
		return stopTranslatingOnError;
	}

	public void setStopTranslatingOnError(boolean stopTranslatingOnError) {
		this.stopTranslatingOnError = stopTranslatingOnError;
	}
	// flag to suppress the EDI validation errors on maximum number of elements in a segment exceeded.
	public boolean isSuppresEDIExcessElements() {
		return suppresEDIExcessElements;
	}

	public void setSuppresEDIExcessElements(boolean suppresEDIExcessElements) {
		this.suppresEDIExcessElements = suppresEDIExcessElements;
	}

	/**
	 * Eight labels in a fixed order; the compare-to list inserts CONSTANT at index 4, so indexes
	 * 4–7 here match 5–8 there.
	 */
	public String[] getCompareFromTypes(){
		String[] retval = new String[8];
		retval[0] = LocalizedText.getLocalizedString("SESSION_DATA");
		retval[1] = LocalizedText.getLocalizedString("SYSTEM_DATA");
		retval[2] = LocalizedText.getLocalizedString("TRADING_PARTNER_KEYS");
		retval[3] = LocalizedText.getLocalizedString("ACCOUNT_KEYS");
		retval[4] = LocalizedText.getLocalizedString("SEG_VAL_ERR");
		retval[5] = LocalizedText.getLocalizedString("ELEM_VAL_ERR");
		retval[6] = LocalizedText.getLocalizedString("TRN_SET_VAL_ERR");
		retval[7] = LocalizedText.getLocalizedString("FNCT_GRP_VAL_ERR");
		
		return retval; 
	}
	
	public String[] getCompareToTypes(){
		String[] retval = new String[9]; 
		
	
		retval[0] = LocalizedText.getLocalizedString("SESSION_DATA");
		retval[1] = LocalizedText.getLocalizedString("SYSTEM_DATA");
		retval[2] = LocalizedText.getLocalizedString("TRADING_PARTNER_KEYS");
		retval[3] = LocalizedText.getLocalizedString("ACCOUNT_KEYS");
		retval[4] = LocalizedText.getLocalizedString("CONSTANT");
		retval[5] = LocalizedText.getLocalizedString("SEG_VAL_ERR");
		retval[6] = LocalizedText.getLocalizedString("ELEM_VAL_ERR");
		retval[7] = LocalizedText.getLocalizedString("TRN_SET_VAL_ERR");
		retval[8] = LocalizedText.getLocalizedString("FNCT_GRP_VAL_ERR");
		return retval;
	}
	
	/**
	 * Returns a string that shows this object is "mapped to" destination with destinationID
	 * @return
	 */
	public String getMappedToText(){
		// Example: outbound name Out1 and id 42 give "Out1 ID:42".
		return getOutboundName() + " ID:" + getOutboundId();
	}
	
}
