package com.norsalor.bridgegate.importUtils.dr.edi;

/**
 * One code of an EDI data element's code list, with its description.
 */
public class CodeListEntry {

	private final String value;
	private final String description;

	public CodeListEntry(String value, String description) {
		this.value = value;
		this.description = description;
	}

	public String getValue() { return value; }
	public String getDescription() { return description; }

	@Override
	public String toString() {
		// Code and description joined by a space, for example "AB Sample". A null part prints as
		// null.
		return value + " " + description;
	}
}
