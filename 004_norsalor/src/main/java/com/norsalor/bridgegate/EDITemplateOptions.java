/*
 * Holds five EDI validation switches on top of the base template options and converts them to and
 * from a string map. The map constructor sets each switch only when its key's value equals "TRUE"
 * ignoring case, so a missing key or any other value turns that check off, although four of the
 * field defaults are true. getOptionsMap starts from the base class map and writes every switch
 * back as "TRUE" or "FALSE". A map it returns therefore rebuilds the same switch values when
 * passed to the map constructor.
 */
package com.norsalor.bridgegate;

import java.util.HashMap;

public class EDITemplateOptions extends TemplateOptions {

	/**
	 * These defaults (four checks on, suppression off) survive only through the no-argument and
	 * TemplateOptions constructors, because the map constructor overwrites all five.
	 */
	private boolean elementValidationEnabled = true;
	private boolean segmentValidationEnabled = true;
	private boolean functionalGroupValidationEnabled = true;
	private boolean transactionSetValidationEnabled = true;
	private boolean suppresEDIExcessElements = false;
	
	public EDITemplateOptions() {
	}
	

	public EDITemplateOptions(HashMap<String, String> options) {
		super(options);
		
		// The literal is the receiver, so a missing key (null from get) compares false instead of
		// throwing.
		if ("TRUE".equalsIgnoreCase(options.get("ELEMENT_VALIDATE_DATA")))
			setElementValidationEnabled(true);
		else 
			setElementValidationEnabled(false);
		
		if ("TRUE".equalsIgnoreCase(options.get("SEGMENT_VALIDATE_DATA")))
			setSegmentValidationEnabled(true);
		else 
			setSegmentValidationEnabled(false);
		
		if ("TRUE".equalsIgnoreCase(options.get("FUNCTIONAL_GROUP_VALIDATE_DATA")))
			setFunctionalGroupValidationEnabled(true);
		else 
			setFunctionalGroupValidationEnabled(false);
		
		if ("TRUE".equalsIgnoreCase(options.get("TRANSACTIONSET_VALIDATE_DATA")))
			setTransactionSetValidationEnabled(true);
		else 
			setTransactionSetValidationEnabled(false);
		
		// This flag is read here and getOptionsMap writes SUPPR_EDI_VALID_ELEM_TOO_MANY, so
		// it survives a map round trip.
		if ("TRUE".equalsIgnoreCase(options.get("SUPPR_EDI_VALID_ELEM_TOO_MANY")))
			setSuppresEDIExcessElements(true);
		else
			setSuppresEDIExcessElements(false);
		
	}

	/**
	 * Copies only base-class settings, and the five switches keep their field defaults. Overloads
	 * are chosen by static type, so an EDITemplateOptions passed through a TemplateOptions
	 * reference lands here and loses its own switches.
	 */
	public EDITemplateOptions(TemplateOptions options) {
		super(options);
	}
	
	/**
	 * Copies the base settings and then every one of the five switches.
	 */
	public EDITemplateOptions(EDITemplateOptions options) {
		super(options);
		
		this.setElementValidationEnabled(options.isElementValidationEnabled());
		this.setSegmentValidationEnabled(options.isSegmentValidationEnabled());
		this.setFunctionalGroupValidationEnabled(options.isFunctionalGroupValidationEnabled());
		this.setTransactionSetValidationEnabled(options.isTransactionSetValidationEnabled());
		this.setSuppresEDIExcessElements(options.isSuppresEDIExcessElements());
		
	}
	
	public boolean isElementValidationEnabled() {
		return elementValidationEnabled;
	}
	
	public void setElementValidationEnabled(boolean elementValidationEnabled) {
		this.elementValidationEnabled = elementValidationEnabled;
	}
	
	public boolean isSegmentValidationEnabled() {
		return segmentValidationEnabled;
	}
	
	public void setSegmentValidationEnabled(boolean segmentValidationEnabled) {
		this.segmentValidationEnabled = segmentValidationEnabled;
	}
	
	public boolean isFunctionalGroupValidationEnabled() {
		return functionalGroupValidationEnabled;
	}
	
	public void setFunctionalGroupValidationEnabled(boolean functionalGroupValidationEnabled) {
		this.functionalGroupValidationEnabled = functionalGroupValidationEnabled;
	}
	
	public boolean isTransactionSetValidationEnabled() {
		return transactionSetValidationEnabled;
	}
	
	public void setTransactionSetValidationEnabled(boolean transactionSetValidationEnabled) {
		this.transactionSetValidationEnabled = transactionSetValidationEnabled;
	}
	
	public void setSuppresEDIExcessElements(boolean suppresEDIExcessElements) {
		this.suppresEDIExcessElements = suppresEDIExcessElements;
	}
	
	public boolean isSuppresEDIExcessElements() {
		return this.suppresEDIExcessElements;
	}
	

	@Override
	public HashMap<String, String> getOptionsMap() {
		HashMap<String, String> options = new HashMap<String,String>();
		
		// Base entries go in first so the five puts below replace any base entry with the same
		// key.
		options.putAll(super.getOptionsMap());
		
		options.put("ELEMENT_VALIDATE_DATA", ((isElementValidationEnabled()) ? "TRUE" : "FALSE"));
		options.put("SEGMENT_VALIDATE_DATA", ((isSegmentValidationEnabled()) ? "TRUE" : "FALSE"));
		options.put("TRANSACTIONSET_VALIDATE_DATA", ((isTransactionSetValidationEnabled()) ? "TRUE" : "FALSE"));
		options.put("FUNCTIONAL_GROUP_VALIDATE_DATA", ((isFunctionalGroupValidationEnabled()) ? "TRUE" : "FALSE"));
		options.put("SUPPR_EDI_VALID_ELEM_TOO_MANY", ((isSuppresEDIExcessElements()) ? "TRUE" : "FALSE"));
		
		return options;
	}
}
