/*
 * String keys and values shared by the template wizard code: data-format type names for EDI and
 * HL7, the two EDI standard values X12 and EDIFACT, and map keys under which release, standard,
 * transaction, structure and JSON data are passed around. TYPE_EDI_STD and EDI_STD_KEY hold the
 * same text.
 */
package com.norsalor.bridgegate.importUtils;

public interface TemplateWizardConstants {

	public final static String TYPE_EDI_STD = "EDI_STD";
	public final static String EDI_STD_KEY = "EDI_STD";
	public final static String EDI_STD_X12 = "X12";
	public final static String EDI_STD_UN = "EDIFACT";
	public final static String HL7_RELEASE_KEY = "HL7_RELEASE";
	public final static String NCPDP_RELEASE_KEY = "NCPDP_RELEASE";
	public final static String NCPDP_STANDARD_KEY = "NCPDP_STANDARD";
	public final static String EDI_RELEASE_KEY = "EDI_RELEASE";
	public final static String EDI_TRX_KEY = "EDI_TRX";
		
	public static final String TYPE_HL7_STD = "HL7_STD".intern();
	public static final String HL7_STRUCT_KEY = "HL7_STRUCT_KEY".intern();
	public static final String HL7_RELEASE_UID = "HL7_RELEASE_UID".intern();
	public static final String JSON_DATA = "JSON_DATA";

}
