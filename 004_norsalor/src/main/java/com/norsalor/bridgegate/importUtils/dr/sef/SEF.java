/*
 * Holds the header data of one parsed SEF definition and a reference to its ST segment. Apart from
 * trimming the document type and the standard name as they are set, it does no parsing.
 */
package com.norsalor.bridgegate.importUtils.dr.sef;

public class SEF {

	String documentType;
	String SEFVersion;
	String functionalGroupVersion;
	String responsibleAgency;
	String standard;
	String description;
	String transationSetNumber;
	Segment stSegment;
	int maxPosNo;

	
	public String getSEFVersion() {
		return SEFVersion;
	}

	public void setSEFVersion(String sEFVersion) {
		SEFVersion = sEFVersion;
	}

	public String getDocumentType() {
		return documentType;
	}

	/**
	 * Keeps only the text before the first "_", so "ABC_2" is stored as "ABC"; a name without "_"
	 * is stored unchanged.
	 */
	public void setDocumentType(String name) {
		if (name.indexOf("_")!=-1)
			this.documentType = name.substring(0, name.indexOf("_")); //Substring removes the suffix appended after "_"
		else this.documentType=name;
	}

	public String getFunctionalGroupVersion() {
		return functionalGroupVersion;
	}

	public void setFunctionalGroupVersion(String functionalGroupVersion) {
		this.functionalGroupVersion = functionalGroupVersion;
	}

	public String getResponsibleAgency() {
		return responsibleAgency;
	}

	public void setResponsibleAgency(String responsibleAgency) {
		this.responsibleAgency = responsibleAgency;
	}

	public String getStandard() {
		return standard;
	}

	/**
	 * Drops everything up to and including the first "-", so "A-B-C" is stored as "B-C" and "ABC"
	 * stays "ABC".
	 */
	public void setStandard(String standard) {
		if (standard.indexOf("-")!=-1)
			this.standard = standard.substring(standard.indexOf("-")+1); //Substring removes prefix from standard names
		else this.standard = standard;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTransationSetNumber() {
		return transationSetNumber;
	}

	public void setTransationSetNumber(String transationSetNumber) {
		this.transationSetNumber = transationSetNumber;
	}

	public Segment getStSegment() {
		return stSegment;
	}

	public void setStSegment(Segment stSegment) {
		this.stSegment = stSegment;
	}

}
