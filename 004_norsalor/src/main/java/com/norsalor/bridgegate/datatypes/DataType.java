/*
 * Base class for format handlers plus a registry of format codes. getDataType maps a code,
 * ignoring case, to a concrete handler and stores the code on it, and the is* predicates test that
 * stored code. Most output hooks default to empty strings or false, so each subclass supplies only
 * the output its format needs. Static tables, built during class initialization, translate format
 * and version codes to localized labels and back, returning the input unchanged when no mapping
 * exists. Unknown codes are logged to a shared collector and handled by the CSV class.
 */
package com.norsalor.bridgegate.datatypes;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.CollectionUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public abstract class DataType
	implements IDataType, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays empty until setDataType runs, so until then every is* check and the base
	 * appendDelimiter return false.
	 */
	private String dataTypeStr = "";
	
	/**
	 * getLocalizedDataTypes fills these maps while localizedDataTypeList is initialized, and Java
	 * runs static initializers in textual order, so these null initializers must stay above that
	 * declaration or they would wipe the built maps.
	 */
	private static HashMap<String, String> localizedToDataType = null;
	
	private static HashMap<String, String> dataTypesToLocalized = null;
	
	private static String[] localizedDataTypeList = getLocalizedDataTypes();
	
	/**
	 * Raw maps from localized version labels to version codes and back, so lookups cast their
	 * values to String; the same declaration-order rule applies relative to
	 * localizedDataTypeVersionList.
	 */
	private static HashMap localizedToDataTypeVersion = null;
	
	private static HashMap dataTypeVersionsToLocalized = null;
	
	private static String[] localizedDataTypeVersionList = getLocalizedDataTypeVersions();
	
	protected boolean processRecordRealTime = false;
	
	/**
	 * Nothing in this class assigns these two, so they stay null unless a subclass sets them.
	 */
	protected String fieldDelimiter;
	
	protected String recordDelimiter;
	
	protected String quoteChar = "\"";
	
	/**
	 * Shared by all instances; getDataType reports every unrecognized code here before falling
	 * back to the CSV handler.
	 */
	private static UnsupportedDataTypeCollector unsupportedDataTypeErrors = new UnsupportedDataTypeCollector();
	protected String wfItemId = null;
	
	@Override
	public void init(Loop l) {
	}

	@Override
	public void setProcessRecordRealTime(boolean bo) { 
		processRecordRealTime = false;
	}
	
	@Override
	public boolean processRecordRealTime() {
		return this.processRecordRealTime;
	}

	@Override
	public void init(Loop loop, StatusContainer sc) {
		// The StatusContainer is dropped, so a subclass that overrides only init(Loop) still runs
		// on this path.
		init(loop);
	}
	
	@Override
	public boolean isMergeSubLoop(Loop l) { return false; }
	
	@Override
	public String getQuoteChar()
	{
		return this.quoteChar;
	}
	/**
	 * The default hooks emit nothing, so a subclass overrides only the pieces its format writes.
	 */
	@Override
	public String flush(WFSession wfSession, IAdapter adapter, boolean appendDelimiter) { return ""; }
	
	@Override
	public String flush(WFSession wfSession, IAdapter adapter) { return ""; }
	
	@Override
	public String createLoop(String recordName, Field rootNode) { return ""; }
	
	@Override
	public String closeLoop(String recordName, Field rootNode) {  return ""; }
	
	@Override
	public String closeField(String recordName, Field l) { return ""; }
	
	@Override
	public String startRepeatingField(Field f) { return ""; }
	
	@Override
	public String closeRepeatingField(Field f) { return ""; }
	
	@Override
	public String getDataTypeString() { return this.dataTypeStr; }
	
	/**
	 * A null dt throws NullPointerException from intern. The code is stored in the case it was
	 * given and the literals in the is* checks are upper case, so setDataType("csv") leaves isCSV
	 * false.
	 */
	@Override
	public void setDataType(String dt) {
		// interned so the is* checks below can compare by identity
		this.dataTypeStr = dt.intern();
	}
	
	@Override
	public String processFields(Field f) { return ""; }
	@Override
	public boolean appendDelimiter() {
		// Unlike the is* checks, this comparison ignores case: "Delimited" and "csv" both give
		// true, and any other code gives false.
		if ((this.dataTypeStr.equalsIgnoreCase("DELIMITED")) || (this.dataTypeStr.equalsIgnoreCase("CSV")))
			return true;
		return false;
	}
	
	/**
	 * Both append hooks add the text unchanged; because they are separate methods, a subclass can
	 * override either one on its own.
	 */
	@Override
	public void append(StringBuffer sb, String newString) {
		sb.append(newString);
	}
	
	@Override
	public void appendDelimiter(StringBuffer sb, String newString) {
		sb.append(newString);
	}
	
	/**
	 * Builds both version maps and the label array once, using the array as the built flag; since
	 * this already runs during class initialization, later calls return the cached array. Each
	 * code, such as "231", is paired with the label for LBL_DATATYPE_VERSION_231.
	 */
	public static String[] getLocalizedDataTypeVersions() {
		if (localizedDataTypeVersionList == null) {
			localizedToDataTypeVersion = new HashMap();
			localizedToDataTypeVersion
					.put(LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_23"), "23");
			localizedToDataTypeVersion
					.put(LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_231"), "231");
			localizedToDataTypeVersion
					.put(LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_24"), "24");
			localizedToDataTypeVersion
					.put(LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_25"), "25");
			localizedToDataTypeVersion
					.put(LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_251"), "251");
			localizedToDataTypeVersion
					.put(LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_26"), "26");
			localizedToDataTypeVersion
					.put(LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_30"), "30");
			
			
			dataTypeVersionsToLocalized = new HashMap();
			dataTypeVersionsToLocalized.put("23", LocalizedText.getLocalizedString(
				"LBL_DATATYPE_VERSION_23"));
			dataTypeVersionsToLocalized.put("231", LocalizedText.getLocalizedString(
				"LBL_DATATYPE_VERSION_231"));
			dataTypeVersionsToLocalized.put("24", LocalizedText.getLocalizedString(
				"LBL_DATATYPE_VERSION_24"));
			dataTypeVersionsToLocalized.put("25", LocalizedText.getLocalizedString(
				"LBL_DATATYPE_VERSION_25"));
			dataTypeVersionsToLocalized.put("251", LocalizedText.getLocalizedString(
				"LBL_DATATYPE_VERSION_251"));
			dataTypeVersionsToLocalized.put("26", LocalizedText.getLocalizedString(
				"LBL_DATATYPE_VERSION_26"));
			dataTypeVersionsToLocalized.put("30", LocalizedText.getLocalizedString(
				"LBL_DATATYPE_VERSION_30"));
			
			
			// The returned labels follow the code order 23, 231, 24, 25, 251, 26, 30.
			localizedDataTypeVersionList = new String[] {
				LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_23"),
				LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_231"),
				LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_24"),
				LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_25"),
				LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_251"),
				LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_26"),
				LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_30") };
		}
		return localizedDataTypeVersionList;
	}
	
	/**
	 * Each format code is also its own localization key, and like the version tables these are
	 * built once during class initialization.
	 */
	public static String[] getLocalizedDataTypes() {
		if (localizedDataTypeList == null) {
			localizedToDataType = new HashMap();
			dataTypesToLocalized = new HashMap();
			
			// Twelve codes use the fixed-arity overload and XML comes through the varargs array,
			// thirteen in all. SDF and BYTEDELIMITED, which getDataType accepts, are not listed,
			// so they get no label and translate to themselves.
			List<String> dataTypes = ImmutableList.of("CSV", "DATABASE", "DELIMITED",
				"DELIM_FLD_ID", "EDI", "EXCEL", "FIXED_LENGTH",
				"HL7", "JSON", "MULIT_DELIMITED", "NVP",
				"SERVLET", new String[] { "XML" });
			for (String dataType : dataTypes) {
				// If two codes share a localized label, the later code overwrites the earlier one
				// in the reverse map.
				localizedToDataType.put(LocalizedText.getLocalizedString(dataType), dataType);
				dataTypesToLocalized.put(dataType, LocalizedText.getLocalizedString(dataType));
			}
			
			localizedDataTypeList = CollectionUtil.map(dataTypes, new Function<String, String>() {
				@Override
				public String apply(String input) {
					return LocalizedText.getLocalizedString(input);
				}
			}).toArray(new String[0]);
		}
		return localizedDataTypeList;
	}
	
	/**
	 * Returns the input when no label exists, so "SDF" gives "SDF", and a null type gives null.
	 */
	public static String getLocalizedTypeFromDataType(String type) {
		String str = dataTypesToLocalized.get(type);
		if (str == null)
			str = type;
		return str;
	}
	
	public static String getDataTypeFromLocalizedType(String type) {
		String str = localizedToDataType.get(type);
		if (str == null)
			str = type;
		return str;
	}
	
	public static String getLocalizedTypeFromDataTypeVersion(String type) {
		// Builds the version tables first if they are still missing, then looks up the code.
		if (dataTypeVersionsToLocalized == null)
			getLocalizedDataTypeVersions();
		String str = (String) dataTypeVersionsToLocalized.get(type);
		if (str == null)
			str = type;
		return str;
	}
	
	public static String getDataTypeVersionFromLocalizedType(String type) {
		if (localizedToDataTypeVersion == null)
			getLocalizedDataTypeVersions();
		String str = (String) localizedToDataTypeVersion.get(type);
		if (str == null)
			str = type;
		return str;
	}
	
	/**
	 * Matching ignores case, but setDataType stores the code exactly as given, so
	 * getDataType("xml") returns an XMLDataType whose isXML is false.
	 */
	public static IDataType getDataType(String type) {
		
		IDataType dataType = null;
		// A null code skips the chain and yields a CSV handler whose code is set to CSV.
		if (type == null) {
			dataType = new CSVDataType();
			dataType.setDataType("CSV");
			return dataType;
		}
		if (type.equalsIgnoreCase("CSV")) {
			dataType = new CSVDataType();
		} else if (type.equalsIgnoreCase("DATABASE")) {
			dataType = new DatabaseDataType();
		} else if (type.equalsIgnoreCase("SERVLET")) {
			dataType = new ServletDataType();
		} else if ((type.equalsIgnoreCase("FIXED_LENGTH")) || (type.equalsIgnoreCase("SDF"))) {
			dataType = new FixedLengthDataType();
		} else if (type.equalsIgnoreCase("EDI")) {
			dataType = new EDIDataType();
		} else if (type.equalsIgnoreCase("EXCEL")) {
			dataType = new ExcelDataType();
		} else if (type.equalsIgnoreCase("DELIMITED")) {
			dataType = new DelimitedDataType();
		} else if (type.equalsIgnoreCase("BYTEDELIMITED")) {
			dataType = new DelimitedDataType();
		} else if (type.equalsIgnoreCase("XML")) {
			dataType = new XMLDataType();
		} else if (type.equalsIgnoreCase("NVP")) {
			dataType = new NVPDataType();
		} else if (type.equalsIgnoreCase("DELIM_FLD_ID")) {
			dataType = new DelimFldIdDataType();
		} else if ((type.equalsIgnoreCase("HL7")) || (type.equalsIgnoreCase("MULIT_DELIMITED"))) {
			dataType = new MultiDelimitedDataType();
		} else if (type.equalsIgnoreCase("JSON")) {
			dataType = new JSONDataType();
		} else {
			// For example, "FOO" is logged and gets a CSVDataType that keeps "FOO" as its code, so
			// isCSV is false while that class still returns true from appendDelimiter.
			unsupportedDataTypeErrors.logError(type);
			dataType = new CSVDataType();
		}
		dataType.setDataType(type);
		return dataType;
	}
	
	@Override
	public boolean isNVP() {
		return this.dataTypeStr == "NVP";
	}
	
	@Override
	public boolean isCSV()
	{
		return this.dataTypeStr == "CSV";
	}
	
	@Override
	public boolean isDELIMITED()
	{
		return this.dataTypeStr == "DELIMITED";
	}
	
	@Override
	public boolean isMULTI_DELIMITED()
	{
		return this.dataTypeStr == "MULIT_DELIMITED";
	}
	
	@Override
	public boolean isEXCEL()
	{
		return this.dataTypeStr == "EXCEL";
	}
	
	@Override
	public boolean isEDI()
	{
		return this.dataTypeStr == "EDI";
	}
	
	@Override
	public boolean isFIXED_LENGTH()
	{
		// The interned "SDF" is the same object as the literal, so either spelling of the
		// comparison matches.
		return (this.dataTypeStr == "FIXED_LENGTH") || (this.dataTypeStr == "SDF".intern());
	}
	
	@Override
	public boolean isBYTE_DELIMITED()
	{
		return this.dataTypeStr == "BYTEDELIMITED";
	}
	
	@Override
	public boolean isDATABASE()
	{
		return this.dataTypeStr == "DATABASE";
	}
	
	@Override
	public boolean isSERVLET()
	{
		return this.dataTypeStr == "SERVLET";
	}
	
	@Override
	public boolean isXML()
	{
		return this.dataTypeStr == "XML";
	}
	
	@Override
	public boolean isSalesForce()
	{
		// getDataType has no branch for SALESFORCE, so the code arrives through the unknown-code
		// path as a logged CSVDataType that carries it.
		return this.dataTypeStr == "SALESFORCE";
	}
	
	@Override
	public boolean isNCPDP()
	{
		// True only for the DELIM_FLD_ID code, which getDataType maps to DelimFldIdDataType.
		return this.dataTypeStr == "DELIM_FLD_ID";
	}
	
	@Override
	public boolean isHL7()
	{
		return this.dataTypeStr == "HL7";
	}
	
	@Override
	public boolean isJSON() {
		// The base class returns false whatever code is stored, including JSON.
		return false;
	}
	
	@Override
	public String getWfItemId() { return this.wfItemId; }
	
	@Override
	public void setWfItemId(String wfItemId) { this.wfItemId = wfItemId; }
	
	/**
	 * The loop-based open and close hooks also emit nothing by default.
	 */
	@Override
	public String openLoop(Loop loop) { return ""; }
	

	@Override
	public String closeLoop(Loop loop) { return ""; }
	

	/**
	 * A handler is non-streaming unless a subclass overrides this.
	 */
	@Override
	public boolean isStreaming() { return false; }
}
