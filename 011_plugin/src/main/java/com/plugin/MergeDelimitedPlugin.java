/*
 * Looks up one record of a delimited text file by the value of its key columns and returns chosen
 * columns of that record as VALUE_1 to VALUE_n. execute reads and checks the arguments into
 * instance fields, then getValueFromFile reads the file once into MergeRecord objects and searches
 * that list. The list is held in the workflow session under a key built from the path and read
 * settings. MergeRecord builds its key and values from the plugin's field delimiter, column lists
 * and trim flag as they stand when it is constructed, and compares using the plugin's ignorecase
 * flag at search time, so those fields must be set before reading.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataHandlerBase;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.charset.OI_CharsetProvider;
import com.norsalor.util.DataFormatUtil;
import com.norsalor.util.EncodingUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

public class MergeDelimitedPlugin extends PluginBase
{
	
	private  static final long serialVersionUID = 1L;

	private String inFilePath;
	private String recordDelimiter = "CRLF";
	private String fieldDelimiter = ",";
	private String searchValue = "";
	private String encoding;
	private boolean maintainFileIndex = false;
	private boolean cacheFile = true;
	/**
	 * Zero-based indexes of the columns joined, in order, into each record's key.
	 */
	private int[] columns;
	/**
	 * Zero-based indexes of the columns returned, in order, as VALUE_1, VALUE_2 and so on.
	 */
	private int[] returnValuesColumns;
	private boolean trim = true;
	private boolean ignorecase = true;
	private boolean beyoundRecord = false;

	/**
	 * Result map, cleared at the start of each execute and returned as the same object, so a
	 * caller holding an earlier result sees it change.
	 */
	private HashMap retValues = new HashMap();

	/**
	 * This is used for testing on the command line.
	 *
	 * @param args
	 */
	public static void main (String args[]) {
		HashMap myArgs = new HashMap();
		myArgs.put("FILE_PATH", "c:\\test\\qdata2.txt");
		myArgs.put("RECORD_DELIMITER", "CRLF");
		myArgs.put("FIELD_DELIMITER", ",");
		myArgs.put("RETURN_VALUES", "2,3,6");
		myArgs.put("SEARCH_COLUMNS", "1");
		myArgs.put("SEARCH_VALUE", "408019  ");
		myArgs.put("ENCODING", "OI-Shift_JIS");
		try {
			// Runs one lookup with fixed arguments and exits, so the process ends even if the
			// plugin left other threads running.
			MergeDelimitedPlugin plugin = new MergeDelimitedPlugin();
			plugin.execute(myArgs);
		}
		catch (BridgeGateException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	/**
	 * getPluginDescription Returns a description of this plugin that is
	 * displayed in the GUI
	 *
	 * @return String
	 */
	public String getPluginDescription()
	{
		return LocalizedText.getLocalizedString("MERGE_DELIMITED_DESCRIPTION");
	}

	public HashMap execute(HashMap args) throws BridgeGateException
	{
		// returnValuesColumns is only parsed further down, so here it still holds the previous
		// call's list: the result starts with one empty VALUE_n per return column of that call,
		// and stays empty on the first call.
		retValues.clear();

		if ((returnValuesColumns != null) && (returnValuesColumns.length > 0)) {
			for (int ix = 0; ix < returnValuesColumns.length; ix++) {
				retValues.put("VALUE_" + (ix + 1), "");
			}
		}

		// Just in case WFSession is not set
		if (getWfSession() == null) {
			setWfSession(new WFSession());
		}

		inFilePath = (String)args.get("FILE_PATH");
		if ((inFilePath == null) || (inFilePath.length() == 0)) {
			appendErrorMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("FILE_NAME_REQUIRED"));
			return retValues;
		}

		String rcLng = (String)args.get("RECORD_DELIMITER");
		// Any non-null value replaces the current delimiter, the empty string included.
		if ((rcLng != null) && (rcLng.length() >= 0)) {
			recordDelimiter = rcLng;
		}

		fieldDelimiter = (String)args.get("FIELD_DELIMITER");
		if ((fieldDelimiter == null) || (fieldDelimiter.length() == 0)) {
			fieldDelimiter = ",";
		}

		String idx = (String)args.get("MAINTAIN_FILE_INDEX");
		if ((idx != null) && (idx.equalsIgnoreCase("TRUE") || "TRUE".equals(LocalizedText.getGUIKey(idx)))) {
			maintainFileIndex = true;
		}
		else {
			maintainFileIndex = false;
		}

		idx = (String)args.get("CACHE_FILE");
		// Caching is on when the argument is absent, empty or TRUE, and then the file index
		// setting is turned off whatever MAINTAIN_FILE_INDEX said.
		if ((idx == null) || (idx.length() == 0) || (idx.equalsIgnoreCase("TRUE") || "TRUE".equals(LocalizedText.getGUIKey(idx)))) {
			cacheFile = true;
			maintainFileIndex = false;
		}
		else {
			cacheFile = false;
		}

		String tm = (String)args.get("TRIM");
		// TRUE counts either as text or as a localized word whose GUI key is TRUE; absence also
		// means true, any other value false.
		if ((tm == null) || (tm.length() == 0) || (tm.equalsIgnoreCase("TRUE") || "TRUE".equals(LocalizedText.getGUIKey(tm)))) {
			trim = true;
		}
		else {
			trim = false;
		}

		tm = (String)args.get("IGNORECASE");
		if ((tm == null) || (tm.length() == 0) || (tm.equalsIgnoreCase("TRUE") || "TRUE".equals(LocalizedText.getGUIKey(tm)))) {
			ignorecase = true;
		}
		else {
			ignorecase = false;
		}

		encoding = (String)args.get("ENCODING");
		if ((encoding != null) && (encoding.length() != 0)) {
			try {
				// The argument may be a localized display name, so it is turned back into its key;
				// DEFAULT_ENCODING stands for the controller's default.
				encoding = LocalizedText.getGUIKey(encoding);
				if ("DEFAULT_ENCODING".equals(encoding)) {
					encoding = BridgeGateController.getDefaultEncoding();
				}
				// Both a null charset and an exception from the lookup end the call with
				// INVALID_ENCODING.
				Charset cs = OI_CharsetProvider.forName(encoding);
				if (cs == null) {
					appendErrorMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("INVALID_ENCODING") + " " + encoding);
					return retValues;
				}
			}
			catch (Exception e) {
				appendErrorMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("INVALID_ENCODING") + " " + encoding);
				return retValues;
			}
		}
		else {
			// Without an ENCODING argument the session's encoding is used.
			encoding = getWfSession().getEncoding();
		}

		String columnstr = "";
		String returnValueStr = "";
		// A missing SEARCH_COLUMNS or RETURN_VALUES makes split fail on null, which lands in the
		// catch below.
		try {
			columnstr = (String)args.get("SEARCH_COLUMNS");
			columns = parseColumnString(columnstr);
			returnValueStr = (String)args.get("RETURN_VALUES");
			returnValuesColumns = parseColumnString(returnValueStr);
		}
		catch (Exception e) {
			appendErrorMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("ERROR_DELIMITER_PARAM"));
			return retValues;
		}
		searchValue = (String)args.get("SEARCH_VALUE");
		if (searchValue == null) {
			appendStatusMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("NO_SEARCH_VALUE"));
			searchValue = "";
		}
		// Turns a padded value such as "408019  " into "408019" before it is compared with record
		// keys.
		if (trim) {
			searchValue = searchValue.trim();
		}

		// The session variable marks that settings for this path were logged, so each file's
		// settings are logged once per session however often the plugin runs.
		if (getWfSession().getSessionOnlyVariable("MergeDelimitedPlugin-" + inFilePath) == null) { // Log the settings only once per file
			getWfSession().addSessionOnlyVariable("MergeDelimitedPlugin-" + inFilePath, new String("0"));
			appendStatusMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("FIRST_SEARCH_VALUE") + " = " + searchValue);
			appendStatusMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("FILE_LOCATION") + inFilePath);
			appendStatusMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("RECORD_DELIMITER") + ": " + recordDelimiter);
			appendStatusMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("FIELD_DELIMITER") + ": " + fieldDelimiter);
			appendStatusMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("TRIM") + ": " + LocalizedText.encodeKey(new Boolean(trim).toString().toUpperCase()));
			appendStatusMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("IGNORECASE") + ": " + LocalizedText.encodeKey(new Boolean(ignorecase).toString().toUpperCase()));
			appendStatusMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("ENCODING") + ": " + LocalizedText.encodeKey(encoding));
			appendStatusMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("SEARCH_COLUMN") + " " + columnstr);
			appendStatusMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("RETURN_VALUES") + " " + returnValueStr);
		}
		retValues = getValueFromFile();

		return retValues;
	}

	private String getCacheKey() {
		// ignorecase is left out because it is applied when comparing, not when records are built;
		// a change to any of the other settings yields a new key and a fresh read of the file.
		return inFilePath + "\n" + recordDelimiter + "\n" + fieldDelimiter + "\n" + encoding + "\n" + trim
				+ "\n" + Arrays.toString(columns) + "\n" + Arrays.toString(returnValuesColumns);
	}

	private ArrayList getCacheFileList() {
		// Null means the file has not yet been read under the current settings.
		if (getWfSession().getPluginSessionData(getCacheKey()) != null) {
			return (ArrayList)getWfSession().getPluginSessionData(getCacheKey());
		}
		else {
			return null;
		}
	}

	public HashMap getValueFromFile()
	{
		try {

			// Records are cached per file path and read settings in the plugin session data, so the
			// file is read at most once per session and settings, and later calls only search the cached list.
			if (getCacheFileList() == null) {
				
				ArrayList cacheFileList = new ArrayList();
				String rec = "";
				BufferedInputStream bis = null;
				try {
					bis = new BufferedInputStream(new FileInputStream(inFilePath));
					DataHandlerBase dhb = new DataHandlerBase(bis, encoding, null);
					// getNextString returns null at end of input, which ends the loop.
					while (true) {
						rec = dhb.getNextString(recordDelimiter);
						if (rec == null) {
							break;
						}
						// A record lacking a key or return column throws here, which stops the
						// read at that record.
						cacheFileList.add(new MergeRecord(rec));
					}
				}
		
				catch (BridgeGateException bg) {
					// MergeRecord's out-of-range error arrives here; its message names the column
					// and the record's field count.
					appendErrorMessage("MergeDelimitedPlugin:" + bg.getMessage());
					return retValues;
				}
				catch (NullPointerException nul) {
					// Reported only when LASTMERGEFILENAME is set in the plugin session data;
					// otherwise the call returns without a message.
					if (getWfSession().getPluginSessionData("LASTMERGEFILENAME") != null) {
						appendErrorMessage("MergeDelimitedPlugin:" + LocalizedText.getLocalizedString("MERGE_ERROR_CANT_READ"));
					}
					return retValues;
				}
				catch (Exception ge) {
					appendErrorMessage("MergeDelimitedPlugin:" + LocalizedText.getLocalizedString("MERGE_ERROR_CANT_READ") + " : " + ge.getMessage());
					return retValues;
				}
				finally {
					if (bis != null)
						bis.close();
					// This runs even when reading failed, so whatever was read, possibly nothing,
					// is stored under the key and the file is not read again in this session.
					getWfSession().addPluginSessionData(getCacheKey(), cacheFileList);
				}
			}
			
			String str = "";
			// With caching off the file is still read and stored above, but no search runs, so the
			// result keeps the empty values set in execute.
			if (cacheFile) { 
		
				int ix = 0;
				MergeRecord value = null;
				ix = 0;
				// Linear scan in file order; the first matching record wins and later matches are
				// ignored.
				Iterator itr = getCacheFileList().iterator();
				while (itr.hasNext()) {
					value = (MergeRecord)itr.next();
					// searchValue acts as a regular expression that must match the whole key, so
					// "4080.9" also matches "408019".
					if (value.equals(searchValue)) {
						break;
					}
					else {
						value = null;
					}
				}
				String vlu = "";
				// ix is the position in the return column list, so VALUE_1 takes the first
				// returned column, not file column 1; with no match every value is the empty
				// string.
				for (ix = 0; ix < returnValuesColumns.length; ix++) {

					if (value == null) {
						vlu = "";
					}
						else {
						vlu = value.getValue(ix);
					}
					retValues.put("VALUE_" + (ix + 1), vlu);
				}		
			}
		}
		catch (NullPointerException nul) {
			appendErrorMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("MERGE_ERROR"));
		}
		catch (Exception e) {
			appendErrorMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("MERGE_ERROR") + " " + e.getMessage());
		}
		return retValues;
	}

	public ArrayList getOutboundMapNames(Plugin plugin)
	{
		// One name is offered when nothing is configured or no plugin is given.
		int returnValues = 1;

		try {
			if (plugin != null) {
				String columnstr = plugin.getInboundArgMap().get("RETURN_VALUES");
				if ((columnstr != null) && (columnstr.length() != 0)) {
					// Only the count matters: "2,3,6" gives three entries and names VALUE_1 to
					// VALUE_3.
					int[] rtn = parseColumnString(columnstr);
					returnValues = rtn.length;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		ArrayList outboundMapNames = new ArrayList();
		for (int i = 1; i <= returnValues; i++) {
			outboundMapNames.add("VALUE_" + i);
		}
		return outboundMapNames;
	}

	public ArrayList getOutboundMapNames()
	{
		return getOutboundMapNames(null);
	}

	public ArrayList getInboundArgumentNames()
	{
		ArrayList inboundArgumentNames = new ArrayList();
		// Choices shown for the TRIM and IGNORECASE arguments.
		String[] tf = {LocalizedText.getLocalizedString("TRUE"), LocalizedText.getLocalizedString("FALSE")};
		inboundArgumentNames.add("FILE_PATH");
		inboundArgumentNames.add("RECORD_DELIMITER");
		inboundArgumentNames.add("FIELD_DELIMITER");
		inboundArgumentNames.add("SEARCH_COLUMNS");
		inboundArgumentNames.add("SEARCH_VALUE");
		inboundArgumentNames.add("RETURN_VALUES");
		inboundArgumentNames.add(new PluginInboundArg("TRIM", tf));
		inboundArgumentNames.add(new PluginInboundArg("IGNORECASE", tf));
		inboundArgumentNames.add(new PluginInboundArg("ENCODING", EncodingUtil.getInEncodings()));
		return inboundArgumentNames;
	}

	public ArrayList validateInboundParam(HashMap args)
	{
		// Collects every message instead of stopping at the first problem, and sets the plugin's
		// fields as it parses.
		ArrayList list = new ArrayList();
		inFilePath = (String)args.get("FILE_PATH");
		if ((inFilePath == null) || (inFilePath.length() == 0)) {
			list.add(LocalizedText.encodeKey("FILE_NAME_REQUIRED"));
		}
		try {
			String columnstr = (String)args.get("SEARCH_COLUMNS");
			columns = parseColumnString(columnstr);
			String rV = (String)args.get("RETURN_VALUES");
			returnValuesColumns = parseColumnString(rV);
		}
		catch (Exception e) {
			list.add(e.getMessage());
		}
		String rcDel = (String)args.get("RECORD_DELIMITER");
		// Unlike execute, an empty value keeps the current delimiter.
		if ((rcDel != null) && (rcDel.length() > 0)) {
			recordDelimiter = rcDel;
		}
		encoding = (String)args.get("ENCODING");
		if ((encoding != null) && (encoding.length() > 0)) {
			encoding = LocalizedText.getGUIKey(encoding);
			if ("DEFAULT_ENCODING".equals(encoding)) {
				encoding = BridgeGateController.getDefaultEncoding();
			}
			// Here a null charset is reported; an exception from the lookup is not caught.
			if (OI_CharsetProvider.forName(encoding) == null) {
				list.add(LocalizedText.encodeKey("INVALID_ENCODING") + " " + encoding);
			}
		}
		return list;
	}

	/**
	 * Turns a comma list of 1-based column numbers into 0-based indexes: "2,3,6" becomes [1,2,5].
	 * An entry that does not parse is reported and skipped, but the array keeps one slot per
	 * entry, so trailing unfilled slots stay 0, which is column 1: "2,x,6" becomes [1,5,0]. A null
	 * string throws NullPointerException from split.
	 */
	public int[] parseColumnString(String str) throws BridgeGateException
	{
		String rValues[] = str.split(",");
		int ix = 0;
		int[] list = new int[rValues.length];
		int listIx = 0;
		while (ix < rValues.length) {
			if (rValues[ix] == null) {
				ix++;
				continue;
			}
			try {
				// Columns are configured as 1..n; indexes start at 0.
				list[listIx] = Integer.parseInt(rValues[ix].trim()) - 1;
				ix++;
				listIx++;
			}
			catch (Exception e) {
				ix++;
				appendErrorMessage("MergeDelimitedPlugin:" + LocalizedText.encodeKey("ERROR_DELIMITER_PARAM"));
			}
		}
		return list;
	}

	/**
	 * Inner class, so each record reads the enclosing plugin's settings: delimiter, columns and
	 * trim when built, ignorecase when compared.
	 */
	class MergeRecord implements Serializable {

       private  static final long serialVersionUID = 1L;

    	/**
    	 * Converted values of the search columns joined in order with no separator, so with two
    	 * search columns the search value must cover both.
    	 */
    	String key = "";
		ArrayList valueList = new ArrayList();
		
		/**
		 * Builds a record with only a key and no values; the flag is not read.
		 */
		public MergeRecord(String ky, boolean tf) {
			this.key = ky;
		}

		public MergeRecord(String str) throws Exception {
			// The field delimiter is quoted, so delimiters such as "|" or "." split as they read,
			// and the limit keeps empty fields at the end of the record.
			String[] values = str.split(Pattern.quote(fieldDelimiter), -1);
			StringBuffer sb = new StringBuffer();
			for (int ix = 0; ix < columns.length; ix++) {
				
				// Columns are checked against this record's own field count, so one short line
				// fails the read; the message shows the 1-based column and the count.
				if (columns[ix] >= values.length) {
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MERGE_COLUMN_OUTSIDE_RANGE"));
					dt.setNextPlaceHolder("" + (columns[ix] + 1));
					dt.setNextPlaceHolder("" + values.length);
					throw new BridgeGateException(dt.getText());
				}
				if (values[columns[ix]] != null) {
					sb.append(DataFormatUtil.unCSV(values[columns[ix]], trim, true));
				}
			}
			key = sb.toString();
			for (int ix = 0; ix < returnValuesColumns.length; ix++) {
				if (returnValuesColumns[ix] >= values.length) {
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MERGE_COLUMN_OUTSIDE_RANGE"));
					dt.setNextPlaceHolder("" + (returnValuesColumns[ix] + 1));
					dt.setNextPlaceHolder("" + values.length);
					throw new BridgeGateException(dt.getText());
				}
				if (values[returnValuesColumns[ix]] == null) {
					valueList.add("");
				}
				else {
					valueList.add(DataFormatUtil.unCSV(values[returnValuesColumns[ix]], trim, true));
				}
			}
		}

		public String getKey() {
			return key;
		}

		/** 
		 * 
		 * @param index
		 * @return data at position index.
		 * 
		*/
		public String getValue(int index) {
			// index counts return columns from 0; an index outside that list makes ArrayList.get
			// throw IndexOutOfBoundsException.
			return (String)valueList.get(index);
		}
		
		/**
		 * This method is used to compare the key of this record with any other String.
		 * 
		 * @param compWith - The search string, used as a regular expression.
		 * @return boolean  - True if the key matches the search string, or, when ignoring case, equals it ignoring case
		 * 
		 */
		public boolean equals(String compWith) {
			// Overloads rather than overrides Object.equals, so it runs only when called with a
			// String argument.
			boolean returnValue = false;
			if (ignorecase) {
				// The case-insensitive literal comparison lets a search value with regex
				// characters still match as plain text: "A+B" matches the key "a+b".
				returnValue = (this.key.matches(compWith) || this.key.equalsIgnoreCase(compWith));
			}
			else {
				returnValue = this.key.matches(compWith);
			}

			return returnValue;
		}

		public String toString() {
			return key;
		}
	}

}
