/*
 * Runs one SQL statement against a database and passes the result back to the workflow. Each
 * column of the rows becomes an SQL_<COLUMN> output, NUM_OF_ROWS holds the row or update count,
 * and rows can also be written to a delimited file. execute drives a run in order: setArguments
 * and convertLocalizedConstants fill and normalise the fields, verifyArguments checks them, then
 * the statement is built, executed and read, with cleanup in finally. The statement, result set,
 * connection and output stream are instance fields so stopPlugin can cancel and close them during
 * a run. getOutboundMapNames predicts the output names before any run by parsing the SQL text,
 * with a regular-expression fallback.
 */
package com.plugin;

import com.foundationdb.sql.StandardException;
import com.foundationdb.sql.parser.ResultColumn;
import com.foundationdb.sql.parser.ResultColumnList;
import com.foundationdb.sql.parser.ResultSetNode;
import com.foundationdb.sql.parser.SQLParser;
import com.foundationdb.sql.parser.StatementNode;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SessionBase;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.bridgegate.function.Function;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class GenericDatabasePlugin extends PluginBase
{
	private static final long serialVersionUID = 2L;

	private String outputFieldDelim; //e.g. "\r\n" (note CR/LF escaping)
	/**
	 * Record separator; empty or CRLF becomes "\r\n" in convertLocalizedConstants, and any other
	 * text is used as given.
	 */
	private String outputRecordDelim;
	/**
	 * Name of a predefined connection, or null when the combo held no real choice. Null also means
	 * execute opens the connection from JDBCURL and DRIVER and closes it itself.
	 */
	private String predefined;
	private String url; //JDBC URL
	private String username; //Username for database login
	private String password; //Password for database login
	private String driver; //Name of the JDBC database driver
	private String sql; //Text of the SQL query to run
	private String outputFileName; //The filename where to write the output
	/**
	 * A header is written only for the exact value "TRUE"; convertLocalizedConstants reduces
	 * anything else to "FALSE".
	 */
	private String outputWriteHeader;
	/**
	 * When true, execute builds a forward-only, read-only statement with the smallest fetch size
	 * chosen per driver.
	 */
	private boolean minFetchSize;
	/**
	 * Text parsed as an int for Statement.setFetchSize; empty or null leaves the driver's size
	 * unchanged.
	 */
	private String fetchSize;
	private String accountName = null; 
	/**
	 * Text written in place of SQL null values: the literal "NULL" by default, or the empty string
	 * for the EMPTY_STRING choice.
	 */
	private String convertNullTo;
	/**
	 * Choice value that setArguments maps to an empty replacement for nulls.
	 */
	public static final String convertNullToEmptyString = "EMPTY_STRING".intern();
	/**
	 * True exactly when OUTPUT_FILENAME is non-empty after session-variable expansion.
	 */
	private boolean writeToFile;
	
	
	/**
	 * Opened lazily by getOutputStream and closed either in execute's finally or in stopPlugin.
	 */
	private FileOutputStream outputStream = null;
	/**
	 * Kept as fields rather than locals so stopPlugin can cancel the statement and close these
	 * objects while execute is still running.
	 */
	private Statement stmt = null;
	private ResultSet rs = null;
	private Connection connection = null;
	
	/**
	 * When set, execute appends every output value except NUM_OF_ROWS to the status messages.
	 */
	private boolean debug = false;

	/**
	 * @return the outputFieldDelim
	 */
	public String getOutputFieldDelim()
	{
		return outputFieldDelim;
	}

	/**
	 * @param outputFieldDelim the outputFieldDelim to set
	 */
	public void setOutputFieldDelim(String outputFieldDelim)
	{
		this.outputFieldDelim = outputFieldDelim;
	}

	/**
	 * @return the outputRecordDelim
	 */
	public String getOutputRecordDelim()
	{
		return outputRecordDelim;
	}

	/**
	 * @param outputRecordDelim the outputRecordDelim to set
	 */
	void setOutputRecordDelim(String outputRecordDelim)
	{
		this.outputRecordDelim = outputRecordDelim;
	}

	public String getPredefined()
	{
		return predefined;
	}

	/**
	 * Expands session variables first, then treats an empty value or any combo placeholder,
	 * literal or localized, as no choice. For example "-- Select --" becomes null, so
	 * verifyArguments then demands JDBCURL and DRIVER.
	 */
	void setPredefined(String predefArg)
	{
		/* Zero arguments means no connection selected */
		predefined = wfSession.expandWithSessionVars("", predefArg);
		if (predefined != null && (predefined.length() == 0
				|| "-- Empty --".equals(predefined)
				|| "-- Select --".equals(predefined)
				|| LocalizedText.getLocalizedString("SELECT").equals(predefined)
				|| LocalizedText.getLocalizedString("EMPTY_COMBO").equals(predefined)))
			predefined = null;
	}

	/**
	 * @return the url
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * @param url the url to set
	 */
	void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * @return the username
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * @param username the username to set
	 */
	void setUsername(String username)
	{
		this.username = username;
	}

	/**
	 * @return the password
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * @param password the password to set
	 */
	void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * @return the driver
	 */
	public String getDriver()
	{
		return driver;
	}

	/**
	 * @param driver the driver to set
	 */
	void setDriver(String driver)
	{
		this.driver = driver;
	}

	/**
	 * @return the sql
	 */
	public String getSql()
	{
		return sql;
	}

	/**
	 * @param sql the sql to set
	 */
	void setSql(String sql)
	{
		this.sql = sql;
	}

	/**
	 * @return the outputFileName
	 */
	public String getOutputFileName()
	{
		return outputFileName;
	}

	/**
	 * @param outputFileName the outputFileName to set
	 */
	void setOutputFileName(String outputFileName)
	{
		this.outputFileName = outputFileName;
	}

	/**
	 * @return the outputWriteHeader
	 */
	public String getOutputWriteHeader()
	{
		return outputWriteHeader;
	}

	/**
	 * @param outputWriteHeader the outputWriteHeader to set
	 */
	public void setOutputWriteHeader(String outputWriteHeader)
	{
		this.outputWriteHeader = outputWriteHeader;
	}

	public boolean isMinFetchSize() { return minFetchSize; }

	void setMinFetchSize(boolean minArg) { this.minFetchSize = minArg; }

	public String getFetchSize() { return fetchSize; }

	void setFetchSize(String setFetchSize) { fetchSize = setFetchSize; } 

	public String getAccountName()
	{
		return accountName;
	}

	/**
	 * @param accountName the accountName to set
	 */
	public void setAccountName(String accountName)
	{
		this.accountName = accountName;
	}

	public String getConvertNullTo() { return convertNullTo; }

	void setConvertNullTo(String _convertNullTo) {
		convertNullTo = _convertNullTo;
	}

	public boolean isWriteToFile()
	{
		return writeToFile;
	}

	void setWriteToFile(boolean writeToFile)
	{
		this.writeToFile = writeToFile;
	}

	public String getPluginDescription()
	{
		// Returns an encoded localization key, not the text itself.
		return LocalizedText.encodeKey("ENCRYPT_GenericDatabasePlugin_DESCR");
	}
	
	//Clears CRLF values of all arguments except the delimiters
	void fixCRLF(HashMap<String,String> args) {
		// A value of "CRLF" or a real CR/LF pair is a delimiter choice. It is kept on keys ending
		// in DELIM and set to null on all others, e.g. USERNAME="CRLF" becomes null. Only existing
		// keys are replaced, so putting during keySet iteration does not change the map's
		// structure.
		for (String key : args.keySet()) {
			String val = args.get(key);
			if ("CRLF".equals(val) || "\r\n".equals(val)) {
				if (key.endsWith("DELIM"))
					continue;
				args.put(key, null);
			}
		}
	}
	
	/**
	 * Must run before convertLocalizedConstants and verifyArguments, which read the fields it
	 * fills. SQL is stored as given, while most other text arguments are expanded with session
	 * variables.
	 */
	public void setArguments(HashMap<String,String> args) {
		fixCRLF(args);
		setPredefined(args.get("PREDEFINED"));
		setUrl(wfSession.expandWithSessionVars("", args.get("JDBCURL")));
		setUsername(wfSession.expandWithSessionVars("", args.get("USERNAME")));
		setPassword(wfSession.expandWithSessionVars("", args.get("PASSWORD")));
		setDriver(wfSession.expandWithSessionVars("", args.get("DRIVER")));
		setSql(args.get("SQL"));
		String outFileName = wfSession.expandWithSessionVars("", args.get("OUTPUT_FILENAME"));
		// The path is normalised only when present, so a missing name stays null.
		setOutputFileName(outFileName != null ? FileUtil.makePathConsistant(outFileName) : outFileName);
		setOutputFieldDelim(wfSession.expandWithSessionVars("", args.get("OUTPUT_FIELD_DELIM")));
		setOutputRecordDelim(wfSession.expandWithSessionVars("", args.get("OUTPUT_RECORD_DELIM")));
		setOutputWriteHeader(wfSession.expandWithSessionVars("", args.get("OUTPUT_WRITE_HEADER")));
		setMinFetchSize("TRUE".equals(args.get("MIN_FETCHSIZE")));
		setFetchSize(wfSession.expandWithSessionVars("", args.get("SET_FETCHSIZE")));
		// Reads the field set by setOutputFileName a few lines up, so it must stay after that
		// call.
		setWriteToFile(outputFileName != null && outputFileName.length() > 0);
		String convert = wfSession.expandWithSessionVars("", args.get("CONVERT_NULL_TO"));
		// Empty or missing gives the literal text NULL, EMPTY_STRING gives "", and any other text
		// is used as is.
		setConvertNullTo(TextUtil.isNullOrEmpty(convert) ? "NULL" : convertNullToEmptyString.equals(convert) ? "" : convert);
		setDebug("TRUE".equals(args.get("DEBUG")));
		
		//Set the account name
		try {
			// Writes ACCOUNT back into the caller's map. When the session has no account, the
			// chained lookup throws NullPointerException and the entry is skipped.
			args.put("ACCOUNT", getWfSession().getAccount().getAccountName());
		}
		catch(NullPointerException npe) {
			Log.debug(getClass(), "No account info set. Ignoring.");
		}
	}
	
	/****************************
	 * START Plugin framework methods (overridden)
	 ****************************/
	public void expandInboundMapNames(HashMap<String,String> hm) {
		// Expands session variables in every value; SQL gets the call with the extra true flag,
		// all other keys the plain call. Replacing values of existing keys during entry-set
		// iteration leaves the map's structure unchanged.
		for (Map.Entry<String, String> entry : hm.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (key.equalsIgnoreCase("SQL"))
				value = wfSession.expandWithSessionVars("", value, true);
			else
				value = wfSession.expandWithSessionVars("", value);
			hm.put(key, value);
		}
	}
	
	public void convertLocalizedConstants()
	{
		// Turns the textual choices into the forms used later. The header test compares with
		// "TRUE", and the delimiters become real characters. For example, a field delimiter ""
		// becomes "TAB" and then "\t", and a record delimiter "CRLF" becomes "\r\n".
		if ("TRUE".equals(outputWriteHeader))
			outputWriteHeader = "TRUE";
		else
			outputWriteHeader = "FALSE";

		if (Strings.isNullOrEmpty(outputRecordDelim))
			outputRecordDelim = "CRLF";
		if (Strings.isNullOrEmpty(outputFieldDelim))
			outputFieldDelim = "TAB";

		if ("CRLF".equals(outputFieldDelim))
			outputFieldDelim = "\r\n";
		if ("TAB".equals(outputFieldDelim))
			outputFieldDelim = "\t";
		if ("CRLF".equals(outputRecordDelim))
			outputRecordDelim = "\r\n";
	}

	private void logArgumentValues()
	{
		// Lines are built only when debug logging is enabled for this class; the password is not
		// among them.
		if (Log.isDebug(getClass())) {
			Log.debug(getWfKey(), getClass(), "Values found");
			Log.debug(getWfKey(), getClass(), "---------------------");
			Log.debug(getWfKey(), getClass(), "PREDEFINED: " + predefined);
			Log.debug(getWfKey(), getClass(), "JDBCURL: " + url);
			Log.debug(getWfKey(), getClass(), "USERNAME: " + username);
			Log.debug(getWfKey(), getClass(), "DRIVER: " + driver);
			Log.debug(getWfKey(), getClass(), "SQL: " + sql);
			Log.debug(getWfKey(), getClass(), "OUTPUT_FILENAME: " + outputFileName);
			Log.debug(getWfKey(), getClass(), "OUTPUT_FIELD_DELIM: " + outputFieldDelim);
			Log.debug(getWfKey(), getClass(), "OUTPUT_RECORD_DELIM: " + outputRecordDelim);
			Log.debug(getWfKey(), getClass(), "OUTPUT_WRITE_HEADER: " + outputWriteHeader);
			Log.debug(getWfKey(), getClass(), "MIN_FETCHSIZE: " + minFetchSize);
			Log.debug(getWfKey(), getClass(), "SET_FETCHSIZE: " + fetchSize);
			Log.debug(getWfKey(), getClass(), "CONVERT_NULL_TO: " + convertNullTo);
			Log.debug(getWfKey(), getClass(), "DEBUG: " + debug);
		}
	}
	
	private void logStatusMessages()
	{
		// Appends the effective arguments to this workflow item's status, with null shown as empty
		// text and the password left out. It runs after a successful run and on both failure
		// paths.
		wfSession.appendStatusMessage("PREDEFINED: " + (predefined != null ? predefined : ""), wfItemId);
		wfSession.appendStatusMessage("JDBCURL: " + (url != null ? url : ""), wfItemId);
		wfSession.appendStatusMessage("USERNAME: " + (username != null ? username : ""), wfItemId);
		wfSession.appendStatusMessage("DRIVER: " + (driver != null ? driver : ""), wfItemId);
		wfSession.appendStatusMessage("SQL: " + (sql != null ? sql : ""), wfItemId);
		wfSession.appendStatusMessage("OUTPUT_FILENAME: " + (outputFileName != null ? outputFileName : ""), wfItemId);
		wfSession.appendStatusMessage("OUTPUT_FIELD_DELIM: " + (outputFieldDelim != null ? outputFieldDelim : ""), wfItemId);
		wfSession.appendStatusMessage("OUTPUT_RECORD_DELIM: " + (outputRecordDelim != null ? outputRecordDelim : ""), wfItemId);
		wfSession.appendStatusMessage("OUTPUT_WRITE_HEADER: " + (outputWriteHeader != null ? outputWriteHeader : ""), wfItemId);
		wfSession.appendStatusMessage("MIN_FETCHSIZE: " + minFetchSize, wfItemId);
		wfSession.appendStatusMessage("SET_FETCHSIZE: " + (fetchSize != null ? fetchSize : ""), wfItemId);
		wfSession.appendStatusMessage("CONVERT_NULL_TO: " + (convertNullTo), wfItemId);
		wfSession.appendStatusMessage("DEBUG: " + debug, wfItemId);
	}
	
	/**
	 * Without a predefined connection, both JDBCURL and DRIVER are required; with one they are not
	 * checked and accountName is read from the session instead. SQL is required in every case.
	 * Each missing name is appended to one message, e.g. missing URL and SQL gives the key
	 * followed by " JDBCURL SQL", and false is returned.
	 */
	public boolean verifyArguments()
	{
		//if connection is selected, ignore DB options. Only verify SQL
		StringBuilder errString = new StringBuilder(LocalizedText.encodeKey("ERR_GENERICDBPLUGIN_PARAMS"));
		boolean paramError = false;

		if (predefined == null || predefined.length() == 0) {
			if (url == null || url.length() == 0)
			{
				errString.append(" ").append("JDBCURL");
				paramError = true;
			}
			if (driver == null || driver.length() == 0)
			{
				errString.append(" ").append("DRIVER");
				paramError = true;
			}
		}
		else {
			if (getWfSession().getAccount() != null)
				accountName = getWfSession().getAccount().getAccountName();
		}
		if (sql == null || sql.length() == 0)
		{
			errString.append(" SQL");
			paramError = true;
		}
		if (paramError)
			appendErrorMessage(errString.toString());
		return !paramError;
	}
	
	public FileOutputStream getOutputStream() {
		// Opens the file on the first call when writeToFile is set, with validateFilePath creating
		// parent directories and the file, and returns the same stream on later calls. Returns
		// null when writeToFile is false or opening failed; failures are reported as error
		// messages, not thrown.
		if (writeToFile && outputStream == null)
			try
			{
				File file = new File(outputFileName);
				validateFilePath(file);
				outputStream = new FileOutputStream(file);
			}
				catch (Throwable e)
				{
					appendErrorMessage("Could not write to output file: " + outputFileName);
					Log.error(getWfKey(), getClass(), "Unable to write output file for " + "GenericDatabasePlugin", e);
					e.printStackTrace();
				}
		return outputStream;
		
	}

	/**
	 * Returns the outputs: SQL_<COLUMN> per column, holding the values of the last row read, plus
	 * NUM_OF_ROWS. Invalid arguments return an empty map before connecting. Failures after that
	 * are reported as error messages rather than thrown.
	 */
	public HashMap<String,String> execute(HashMap<String,String> args) throws BridgeGateException
	{
		HashMap<String,String> retVal = new HashMap<String,String>();
		// A random key lets concurrent runs register under distinct names with the session; the
		// same key removes the registration in finally.
		String stopKey = UUID.randomUUID().toString(); 
		setArguments(args);
		convertLocalizedConstants();

		Log.debug(getClass(), "<GenericDatabasePlugin> Version 4.0.090112");
		Log.debug(getClass(), "<GenericDatabasePlugin> Executing Plugin Logic");
		logArgumentValues();

		if (!verifyArguments()) {
			return retVal;
		}

		try {
			//Create the DB connection
			DBPool.createInstance();
			connection = DBPool.getConnection(args, wfSession);
			// The registration holds this instance while the statement runs and is removed in
			// finally.
			wfSession.addRunningPlugin("GenericDatabasePlugin-" + stopKey, this);
			try {
				// There are three ways to build the statement. A plain one is used when neither
				// MIN_FETCHSIZE nor SET_FETCHSIZE is given. MIN_FETCHSIZE gives a forward-only,
				// read-only statement with a minimal fetch size. SET_FETCHSIZE is applied on top
				// of either.
				if (minFetchSize || (fetchSize != null && fetchSize.length() > 0)) {
					int iFetchSize = 1;
					
					if (minFetchSize) {
						try {
							stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
							// Driver names containing MYSQL get Integer.MIN_VALUE, which that
							// driver takes as a request to stream rows one at a time; all other
							// drivers keep 1. If any of this throws, a plain statement is created
							// instead.
							if (connection.getMetaData() != null && connection.getMetaData().getDriverName() != null && connection.getMetaData().getDriverName().toUpperCase().contains("MYSQL"))
								iFetchSize = Integer.MIN_VALUE;
							else if (connection.getMetaData() != null && connection.getMetaData().getDriverName() != null && connection.getMetaData().getDriverName().toUpperCase().contains("JTDS"))
								iFetchSize = 1;
							stmt.setFetchSize(iFetchSize);
						}
						catch(Throwable th) {
							Log.info(getClass(), "Setting of MIN_FETCHSIZE not supported, using default Statement.");
							stmt = connection.createStatement();
						}
					}
					else
						stmt = connection.createStatement();
					
					if (fetchSize != null && fetchSize.length() > 0) {
						// The current size is saved first, so an unparseable value such as "abc"
						// raises NumberFormatException and the saved size is set back.
						iFetchSize = stmt.getFetchSize();
						try {
							int tmpFetchSize = Integer.parseInt(fetchSize);
							stmt.setFetchSize(tmpFetchSize);
						}
						catch(Throwable th) {
							Log.info(getClass(), "Setting of SET_FETCHSIZE failed.");
							stmt.setFetchSize(iFetchSize);
						}
					}
				}
				else stmt = connection.createStatement();
				
				//Run the query
				DBUtils.protectAgainstNoWhereClause(sql);
				// True means the statement produced a result set; otherwise its update count
				// becomes NUM_OF_ROWS.
				boolean select = stmt.execute(sql);
				int count = 0;
				if (select) {
					rs = stmt.getResultSet();
					//Extract the list of fields from the result
					List<String> fields = extractFieldsFromResultSet(rs);
	
					// With no columns no rows are read, so NUM_OF_ROWS stays 0.
					if (fields.isEmpty()) {
						appendErrorMessage("No fields were found from the result set");
					}
					else {
						appendStatusMessage("Columns returned: " + String.join(",", fields));
	
						// The header goes only to a file and only for the exact value TRUE left by
						// convertLocalizedConstants.
						if (writeToFile && "TRUE".equals(outputWriteHeader)) {
							//Write field names to output
							try
							{
								writeOutputRecord(fields, getOutputStream());
							}
							catch (Throwable e)
							{
								appendErrorMessage("Could not write field header to " + getOutputFileName() + ": " + e.getMessage());
								Log.debug(getClass(), e);
							}
						}
	
						//For each record in the result, write to destination set and/or file
						if (Log.isDebug(getClass())) {
							Log.debug(getWfKey(), getClass(),
									"ResultSet FETCHSIZE: "+rs.getFetchSize()+"\n"+
									"ResultSet Type: "+rs.getType()+"\n"+
									"Statement FETCHSIZE: "+stmt.getFetchSize()+"\n"+
									"ResultSet Warnings: "+rs.getWarnings()+"\n");
						}
						// Columns are read by the labels from extractFieldsFromResultSet. retVal
						// is overwritten for each row, so after the loop it holds the last row's
						// values.
						while (rs.next()) {
							List<String> list = new ArrayList<String>();
							for (String column : fields) {
								String value;
								try
								{
									value = rs.getString(column);
								}
								catch (SQLException e)
								{
									//If we have a zero date we just return
									//the zero date
									if (e.getMessage().contains("Cannot convert value '0000-00-00 00:00:00'"))
										value = "0000-00-00 00:00:00";
									else value = "";
								}
								// A SQL null becomes convertNullTo, e.g. the text NULL by default,
								// and the same value goes to both the file and SQL_<COLUMN>.
								value = Option.of(value).getOrElse(convertNullTo);
								list.add(value);
								// Label upper-cased with the prefix, e.g. "id" becomes SQL_ID.
								retVal.put(getColumnVar(column), value);
							}
	
							if (writeToFile)
								writeOutputRecord(list, getOutputStream());
	
							count++;
							// Progress is logged for record 1 and then every 200th, e.g. 200, 400,
							// 600.
							if (count==1  || count%200 == 0) {
								Log.debug(getWfKey(), getClass(), "Writing ResultSet record#[" + count + "] to file ");
							}
						}
					}
				}
				else {
					count = stmt.getUpdateCount();
				}
				retVal.put("NUM_OF_ROWS", Integer.toString(count));	
	
				// Limits the argument dump per workflow item. Below the maximum, the dump and
				// count are written. At exactly the maximum, one notice is written instead.
				// Because the counter then passes the maximum, later runs write neither.
				int messagesReportedCntr = wfSession.getStatusContainer(wfItemId).getSqlLogStatusMessageCntr();
				
				if (messagesReportedCntr < BridgeGateController.getMaxSqlErrors()) {
					logStatusMessages();
					wfSession.appendStatusMessage("NUM_OF_ROWS: " + Integer.toString(count), wfItemId);
					
					wfSession.getStatusContainer(wfItemId).incrementSqlLogStatusMessageCntr();
				} else if (messagesReportedCntr == BridgeGateController.getMaxSqlErrors()) {
		    		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("FRG_SQL_LOG_MAX_ERR_EXCEEDED"));
		    		dt.setNextPlaceHolder(BridgeGateController.getMaxSqlErrors()+"");
	        		wfSession.appendStatusMessage(dt.getText() + "", wfItemId);
	
	        		wfSession.getStatusContainer(wfItemId).incrementSqlLogStatusMessageCntr();
				}
			}
			catch (Throwable e) {
				// Failures while executing or reading rows are logged with their stack trace and
				// reported together with the effective arguments, with driver trace text stripped
				// from the message.
				logException(e);
				logStatusMessages();
				appendErrorMessage(GeneralUtil.removeMySQLTrace(e.getMessage()));
			}
			
		} 
		catch (InterruptedException iex) {
			// An interrupt cancels the statement if one was created; a failure to cancel is
			// ignored.
			try { 
				if (stmt != null)
					stmt.cancel(); 
			} 
			catch (Exception ex) {}
			Log.error(this.getClass(), " execute() interrupted " + iex.getMessage(), iex);
		} 
		catch (Throwable e) {
			logException(e);
			logStatusMessages();
			Log.debug(getClass(), e.getStackTrace());
			// With no predefined connection and no credentials, a connection hint is shown instead
			// of the raw error message.
			if (Strings.isNullOrEmpty(predefined) && Strings.isNullOrEmpty(username) && Strings.isNullOrEmpty(password))
				appendErrorMessage(LocalizedText.encodeKey("ERR_GENERICDBPLUGIN_CONNHINT"));
			else
				appendErrorMessage(GeneralUtil.removeMySQLTrace(e.getMessage()));
		} 
		finally {
			try {
				// Debug mode echoes every output value except NUM_OF_ROWS to the status; failures
				// here are ignored so cleanup continues.
				if (getDebug() && retVal != null) {
					for (String key : retVal.keySet()) {
						try {
							if (!"NUM_OF_ROWS".equalsIgnoreCase(key))
								wfSession.appendStatusMessage(key + ": " + retVal.get(key), wfItemId);
						}
						catch(Exception ex) {}
					}
				}
			}
			catch(Exception ex) {}
			//Close the connection
			try {
				wfSession.removeRunningPlugin("GenericDatabasePlugin-" + stopKey);
			}
				catch(Exception ex) {}
			// Result set and statement are passed to closeDBObjects after every run. The
			// connection is passed only when predefined is null, that is when it was opened from
			// JDBCURL and DRIVER.
			DBUtils.closeDBObjects(rs, stmt, null);
			if (predefined == null)
				DBUtils.closeDBObjects(null, null, connection);
	
			//Close the output stream
			try
			{
				if (writeToFile) {
					// If the stream was never opened, e.g. an empty result with no header,
					// getOutputStream opens it here, so an empty file is still left behind. A null
					// stream makes flush throw, and that is ignored.
					getOutputStream().flush();
					getOutputStream().close();
				}
			}
			catch(Exception ex) {};
		}
		return retVal;
	}
	
/**
 * Logs the full stack trace at info level as one text block.
 */
private void logException(Throwable e) {
	StringWriter stack = new StringWriter();
	e.printStackTrace(new PrintWriter(stack));
	Log.info(getClass(), stack.toString());
}

	/**
	 * Used by writeOutputRecord so a null in any record, header names included, is written as
	 * convertNullTo. The field is read at call time, so the value from setArguments applies.
	 */
	private Function<String,String> convertNull = new Function<String, String>() {
		@Override
		@Nullable
		public String apply(@Nullable String field) {
			return field == null ? convertNullTo : field;
		}
	};

	/**
	 * Captures everything after the first whitespace-bordered "as" in a field expression, e.g.
	 * "count(*) as total" captures "total"; the lazy prefix makes the first "as" win.
	 */
	static final String asRegex = ".*?\\s+as\\s+(.*)\\s*";

	void writeOutputRecord(List<String> dbRecord, FileOutputStream out) {
		// Joins the values with outputFieldDelim and ends the record with outputRecordDelim. For
		// example, ["1", null] with the default settings gives "1\tNULL\r\n". Bytes use the
		// platform default charset, and write errors are logged rather than thrown.
		Iterable<String> values = FluentIterable.from(dbRecord)
				.transform(convertNull);
		String record = Joiner.on(outputFieldDelim)
				.join(values)
				.concat(outputRecordDelim);
		
		try
		{
			out.write(record.getBytes());
		}
		catch (IOException e)
		{
			Log.error(getWfKey(), getClass(), "Unable to write output file for " + "GenericDatabasePlugin", e);
			e.printStackTrace();
		}
	}
	
	void validateFilePath(File file)
		throws IOException
	{
		// Creates missing parent directories and an empty file before the stream is opened. A
		// failed mkdirs or an IOException is reported to the session as an error message rather
		// than thrown.
		try {
			File parentPath = file.getParentFile();
			
			if (parentPath != null && !parentPath.exists()) {
				if (!parentPath.mkdirs()) {
					wfSession.appendErrorMessage("Unable to create parent directories for OUTPUT_FILENAME", wfItemId);
				}
			}
			
			if (!file.exists()) {
				file.createNewFile();
			}

		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			wfSession.appendErrorMessage("Unable to validate OUTPUT_FILENAME, an exception occurred: " + ioe.getMessage()
					+ ".  Please check the server log and/or workbench log.", wfItemId);
		}
	}
	
	/**
	 * Will extract the field/column labels from the metadata of the result set.
	 * A column whose label cannot be read is returned as "---".
	 * @param rs
	 * @return
	 * @throws Exception
	 */
	private List<String> extractFieldsFromResultSet(ResultSet rs)
		throws Exception
	{
		List<String> retVal = new ArrayList<String>();
		int columnCount = rs.getMetaData().getColumnCount();
		
		// JDBC column indexes start at 1. Labels reflect aliases, so these names are the ones
		// execute passes to rs.getString.
		for (int i = 1; i <= columnCount; i++) {
			try {
				retVal.add(rs.getMetaData().getColumnLabel(i));
			}
			catch(Exception ex) {
				appendErrorMessage("Could not read column name for field " + i + ": " +
						ex.getMessage());
				Log.debug(getClass(), "Could not read column name for field " + i, ex);
				retVal.add("---");
			}
		}
		
		return retVal;
	}
	
	/**
	 * Retrieves the fields specified by the SELECT portion of the string.  
	 * Keep in mind that this does NOT do a wildcard match.  If a wildcard is provided,
	 * then it returns blank
	 * @param sql
	 * @return
	 */
	List<String> parseSQLString(String sql) {
		ArrayList<String> fieldNames = new ArrayList<String>();

		try
		{
			// Only text starting with select, ignoring case and leading spaces, is parsed;
			// anything else, e.g. an update, yields an empty list. Null SQL throws
			// NullPointerException on trim, which also yields an empty list.
			if (sql.trim().toLowerCase().startsWith("select")) {
				fieldNames = new ArrayList<String>(getColumnNamesFromSQL(sql));
			}
		}
		catch(NullPointerException npe) {
			Log.debug(getClass(), "<GenericDatabasePlugin>No SQL Defined!");
		}	
		
		return (fieldNames);
	}
	
	String getColumnVar(String columnName) {
		// Shared by execute and getOutboundMapNames, so predicted output names match the ones
		// filled at run time.
		return "SQL_" + columnName.toUpperCase();
	}
	
	public ArrayList<String> getOutboundMapNames(Plugin plugin) 
	{
		// Takes SQL from the plugin's inbound map, or SQL_FROM_VAR when SQL is empty, and maps
		// each parsed column to its SQL_ name. NUM_OF_ROWS is appended last even when plugin is
		// null or parsing throws.
		ArrayList<String> outboundMapNames = new ArrayList<String>();
		String sqlStr = "";
		try {
			if (plugin != null) {
				List<String> sqlColumns = new ArrayList<String>();
				sqlStr = plugin.getInboundArgMap().get("SQL");
				if (sqlStr == null || sqlStr.isEmpty()) {
					if (plugin.getInboundArgMap().get("SQL_FROM_VAR") != null)
						sqlStr = plugin.getInboundArgMap().get("SQL_FROM_VAR");
				}
				if (sqlStr != null && sqlStr.length() != 0)
					sqlColumns = parseSQLString(sqlStr);
				for (String column : sqlColumns)
					outboundMapNames.add(getColumnVar(column));
			}
		} catch (Exception e) {
			Log.info(getClass(), "Could not parse SQL string: " + sqlStr);
			Log.debug(getClass(), e);
		}
		outboundMapNames.add("NUM_OF_ROWS");
		return outboundMapNames;
	}	
		
	public ArrayList<String> getOutboundMapNames()
	{
		// With no plugin, only NUM_OF_ROWS is returned.
		return getOutboundMapNames(null);
	}
	
	
	public ArrayList<Object> getInboundArgumentNames()
	{
		// Plain names are free-text arguments, while PluginInboundArg entries carry a fixed list
		// of choices. The choices for PREDEFINED come from the session's database connections. The
		// empty delimiter choice is what convertLocalizedConstants turns into the defaults.
		ArrayList<Object> inboundArgumentNames = new ArrayList<Object>();
		
		inboundArgumentNames.add("SQL");
		inboundArgumentNames.add(new PluginInboundArg("PREDEFINED",
					SessionBase.getDatabaseDataConnections("ALL")));
		inboundArgumentNames.add("JDBCURL");
		inboundArgumentNames.add("USERNAME");
		inboundArgumentNames.add("PASSWORD");
		inboundArgumentNames.add("DRIVER");
		inboundArgumentNames.add("OUTPUT_FILENAME");
		inboundArgumentNames.add(new PluginInboundArg("OUTPUT_FIELD_DELIM",
				new String[] {"", "TAB", "CRLF"}));
		inboundArgumentNames.add(new PluginInboundArg("OUTPUT_RECORD_DELIM",
				new String[] {"", "CRLF"}));
		inboundArgumentNames.add(new PluginInboundArg("OUTPUT_WRITE_HEADER",
				new String[] {"TRUE", "FALSE"}));
		inboundArgumentNames.add(new PluginInboundArg("MIN_FETCHSIZE",
				new String[] {"TRUE", "FALSE"}));
		inboundArgumentNames.add("SET_FETCHSIZE");
		inboundArgumentNames.add(new PluginInboundArg("CONVERT_NULL_TO",
				new String[] {"NULL", convertNullToEmptyString}));
		inboundArgumentNames.add(new PluginInboundArg("DEBUG",
				new String[] {"FALSE", "TRUE"}));

		return inboundArgumentNames;
	}
	
	/**
	 * Gets the ordered list of column names from the SQL.
	 * If the column had an alias, then the alias name is returned. If not aliased, then the
	 * column name is returned if it can be determined.
	 * @param sql
	 * @return
	 */
	protected List<String> getColumnNamesFromSQL(String sql) {
		// The standardised text is parsed, and names are collected from every ResultSetNode found,
		// skipping duplicates and unnamed expressions. A parse failure falls back to the regex
		// path on the same standardised text.
		List<String> columnNames = new ArrayList<String>(1);
		SQLParser parser = new SQLParser();
		String standardized = standardizeSQL(sql);
		try {
			List<StatementNode> stmts = parser.parseStatements(standardized);
			for (StatementNode stmt : stmts) {
				StringWriter unused = new StringWriter();
				// Printed only to fill the parser context's printed-objects map, which is scanned
				// below; the printed text is discarded.
				stmt.treePrint(unused);
				Map printed = stmt.getParserContext().getPrintedObjectsMap();
				for (Object printedObj : printed.keySet()) {
					if (printedObj instanceof ResultSetNode) {
						ResultColumnList rcl = ((ResultSetNode)printedObj).getResultColumns();
						if (rcl != null) {
							for (int idx = 0; idx < rcl.size(); idx++) {
								ResultColumn rc = rcl.get(idx);
								if (rc.getName() != null) {
									if (!columnNames.contains(rc.getName()))
										columnNames.add(rc.getName());
								}
							}
						}
					}
				}
			}
		} catch (StandardException th) {
			//We could not parse the SQL. As a fall back, we check to see if we can get
			//the list of fields by using a regex
			columnNames = parseSQLStringUsingRegex(standardized);
		}
		
		return columnNames;
	}
	/**
	 * Rewrites the SQL so that the parser can handle it: a leading "select top n" becomes
	 * "select", every %...% section is replaced with the number 1 and NOLOCK hints
	 * are removed. Matching is case insensitive.
	 * 
	 * @param sql
	 * @return
	 */
	private String standardizeSQL(String sql) {
		// Applies the replacements in list order, each over the whole text. For example, "select
		// top 10 a from t with (NOLOCK)" becomes "select a from t ". The result is logged at info
		// level.
		String newSQL = sql;
		
		for (Tuple2<String, String> replacement : replacements()) {
			Pattern fix = Pattern.compile(replacement.getFirst(), Pattern.CASE_INSENSITIVE);
			Matcher m = fix.matcher(newSQL);
			newSQL = m.replaceAll(replacement.getSecond());
		}
		Log.info(getClass(), "Reparse SQL to " + newSQL);
		return newSQL;
	}
	
	private List<Tuple2<String, String>> replacements() {
		List<Tuple2<String, String>> replacements = new ArrayList<Tuple2<String,String>>();
		// Anchored at the start of the text, so only a leading top clause is rewritten.
		replacements.add(new Tuple2<String, String>("^select\\s+top\\s+\\d+", "select"));
		// A lazy match replaces each %...% pair separately, e.g. "where x = %A% and y = %B%"
		// becomes "where x = 1 and y = 1".
		replacements.add(new Tuple2<String, String>("%.+?%", "1"));
		// The longer form goes first so "with " is removed together with the hint rather than left
		// behind.
		replacements.add(new Tuple2<String, String>("with \\(NOLOCK\\)", ""));
		replacements.add(new Tuple2<String, String>("\\(NOLOCK\\)", ""));
		return replacements;
	}
	

	/**
	 * Case insensitive, so AS and As match as well.
	 */
	static final Pattern asPattern =  Pattern.compile(asRegex, Pattern.CASE_INSENSITIVE|Pattern.MULTILINE);

	
	
	/**
	 * Maps each field expression to its alias if it has one, otherwise to the expression
	 * itself, with non-word characters replaced by underscores and lower-cased.
	 * @param fields
	 * @return
	 */
	List<String> getFieldNames(Iterable<String> fields) {
		// Examples: "first_name AS fn" gives "fn", "t.Name" gives "t_name", and "count(*)" gives
		// "count___".
		return FluentIterable.from(fields)
				.transform(new Function<String, String>() {
					@Override public String apply(String field) {
						Matcher asMatcher = asPattern.matcher(field);
						String name = asMatcher.find() ? asMatcher.group(1) : field; 
						return name.replaceAll("\\W", "_").toLowerCase();
					}
				})
				.toList();
	}

	Iterable<String> getFieldsFromList(String fieldList) {
		// Entries are trimmed, e.g. "a, b as c" gives "a" and "b as c".
		return Splitter.on(",")
			.trimResults()
			.split(fieldList);
	}
	
	String getFieldList(String sql) {
		String fieldList = null;
		// Captures the text between the first select and the next from, each bordered by
		// whitespace, e.g. "select a, b as c from t" gives "a, b as c". Returns null when sql is
		// null or nothing matches.
		String fieldListRegex = "select\\s+(.*?)\\s+from\\s+";
		Pattern fieldListPattern = Pattern.compile(fieldListRegex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		if (sql != null) {
			Matcher fieldListMatcher = fieldListPattern.matcher(sql);
			if (fieldListMatcher.find())
				fieldList = fieldListMatcher.group(1);
		}
		return fieldList;
	}

	List<String> parseSQLStringUsingRegex(String sql) {
		// Fallback used when the parser rejects the SQL. A null field list makes the splitter
		// throw NullPointerException, which is caught here, so the result is then empty.
		List<String> fieldNames = new ArrayList<String>();

		try
		{
			if (sql.trim().toLowerCase().startsWith("select")) {
				//Take the list between SELECT and FROM and derive the names from its entries
				String fieldList = getFieldList(sql);
				Iterable<String> fields = getFieldsFromList(fieldList);
				fieldNames = getFieldNames(fields);
			}
		}
		catch(NullPointerException npe) {
			Log.debug(getClass(), "<GenericDatabasePlugin>No SQL Defined!");
		}	
		
		return (fieldNames);
	}
	
	public void stopPlugin()
	{
		// Can run while execute is still working. It cancels the running statement, then closes
		// the same objects as execute's finally, again leaving a predefined connection open. The
		// status, cancel and stream steps ignore their own failures so later steps still run.
		Log.info(getClass(), "<GenericDatabasePlugin> stopPlugin() called!");
		try {
			wfSession.appendStatusMessage(LocalizedText.encodeKey("PLUGIN_STOPPED_BY_USER"), wfItemId);
		}
		catch(Exception ex) {
		}
		try { 
			if (stmt != null)
				stmt.cancel(); 
		} 
		catch (Exception ex) {}
		
		DBUtils.closeDBObjects(rs, stmt, null);
		if (predefined == null)
			DBUtils.closeDBObjects(null, null, connection);

		//Close the output stream
		try
		{
			if (writeToFile) {
				getOutputStream().flush();
				getOutputStream().close();
			}
		}
		catch(Exception ex) {};
		

		Log.info(getClass(), "<GenericDatabasePlugin> stopPlugin() completed!");
	}

	public boolean getDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
}
