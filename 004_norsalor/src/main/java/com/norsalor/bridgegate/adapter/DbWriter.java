/*
 * Reads delimited database commands from a data collector and runs each against one JDBC
 * connection, tallying inserted, updated, deleted, unchanged and ignored rows and appending error
 * text to a caller-supplied list. The constructors fix the transaction mode: single-transaction
 * turns autocommit off, and stop-on-error ends the command loop at the first failure. execute
 * pulls commands until it gets null or an empty string, and execDbCommand routes each one to
 * executeSQL or executeStoredProcedure by its prefix. closeConnection is meant to follow execute,
 * to commit or roll back, restore autocommit and release the connection.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataCollectorProtector;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.threadqueue.IWorker;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This is a DB worker used by the Database Adapter to make DB updates.
 * 
 */

public class DbWriter implements IWorker {
    
    /**
     * The constructors store the caller's list reference, so every message from addError lands in
     * the caller's list.
     */
    private List errList;
    private final Map attribMap;
    private final DataCollectorProtector dcp;
    /**
     * When true, autocommit is off and closeConnection decides at the end whether the work is
     * committed or rolled back.
     */
    private boolean oneTrans = false;
    /**
     * In execute this ends the loop at the first failed command in any mode, but it leads to a
     * rollback only when oneTrans is also true.
     */
    private boolean stopOnErr = false;
    private Connection conn = null;
    /**
     * Totals are kept by executeSQL only; stored procedures never change them, and only a rollback
     * in closeConnection resets them.
     */
    private int insertCount, updateCount, deleteCount, unchangedCount, ignoredCount;

    @SuppressWarnings("rawtypes")
	public DbWriter(Connection commonConn, List errList, HashMap atts) {
        this(commonConn, errList, (Map) atts);
    }

    @SuppressWarnings("rawtypes")
	public DbWriter(Connection commonConn, List errList, Map atts) {
        this.errList = errList;
        this.attribMap = atts;
        this.dcp = null;
        this.oneTrans = false;
        this.stopOnErr = false;
        
        // Concatenating with "" turns a missing TRANSACTION_TYPE into the text "null", which
        // matches neither value and leaves both flags false.
        String transType = "" + this.attribMap.get("TRANSACTION_TYPE");
        if (transType.equals("SINGLE")) {
            this.oneTrans = true;
        }
        else if (transType.equals("SINGLE_NO_ERR")) {
            this.oneTrans = true;
            this.stopOnErr = true;
        }
        this.conn = commonConn;
        
        // A failure here is only printed, so the connection keeps whatever autocommit mode it
        // already had.
        try {
			// Autocommit only when not running as a single transaction
			this.conn.setAutoCommit(!oneTrans);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * This form takes both flags as given, never reads TRANSACTION_TYPE and leaves the
     * connection's autocommit alone; execute sets it only when it opens a connection itself.
     */
    @SuppressWarnings("rawtypes")
	public DbWriter(List errList, HashMap attribMap,
            DataCollectorProtector dcp, boolean oneTrans, boolean stopOnErr, Connection conn) {
        this.errList = errList;
        this.attribMap = attribMap;
        this.dcp = dcp;
        this.oneTrans = oneTrans;
        this.stopOnErr = stopOnErr;
        this.conn = conn;
    }

    /**
     * Returns null when DBPool reports the held connection invalid, so the next execute opens a
     * fresh one.
     */
    public Connection getConnection() {
        // If the connection was lost, set it to null so it gets recreated.
        if (!DBPool.isConnectionValid(this.conn)) {
            this.conn = null;
        }
        return this.conn;
    }
    
    public void clearConnection() {
        this.conn = null;
    }
    
    /**
     * Creates the list on first use, so callers never get null back.
     */
    public List getErrorList() {
        if (this.errList == null) this.errList = new ArrayList();
        return this.errList;
    }
    
    public void execute() {
        // Create a DB Connection for this thread
        try {
            // A connection is opened only when none is held, and dcp is told once it has been
            // obtained.
            if (this.conn == null) {
                // Initialize the DBPool in case it doesn't exist in the JVM
                DBPool.createInstance();
                this.conn = DBPool.getConnection(attribMap);
                conn.setAutoCommit(!oneTrans);
                dcp.notifyConnObtained();
            }
        }
        catch (Exception ex) {
            // If dcp reports that a connection was already obtained, the failure is dropped and
            // nothing is added to the error list.
            if (dcp.isConnObtained()) return;
            String exMsg = ex.getMessage();
            // A missing message, or one that is the literal text "null", is replaced by a
            // localized key.
            if (exMsg == null || exMsg.equals("null")) {
                exMsg = LocalizedText.encodeKey("ERR_SENDDATA_NOT_SET");
            }
            else {
                exMsg = GeneralUtil.removeMySQLTrace(exMsg);
            }
            addError(DBUtils.makeClearlyDBError(LocalizedText.encodeKey("ERR_SQL_CONN_") + exMsg,
                    (String) this.attribMap.get("DATABASE_TYPE")));
            return;
        }
        
        String cmdDelim = (String) this.attribMap.get("DELIMITER");
        if (cmdDelim == null || cmdDelim.length() == 0) {
            // With no DELIMITER attribute, commands are split on a control character followed by a
            // newline.
            cmdDelim = "" + '\u001E' + '\n';
        }
        try {
            while (true) {
                // Each call returns the text up to the next delimiter; a null or an empty command
                // ends the loop.
                Object nextObj = dcp.getNext(cmdDelim);
                if (nextObj == null) {
                    break;
                }
                String dbCommand = (String) nextObj;
                if (dbCommand.length() == 0) {
                    break;
                }
                
                boolean success = execDbCommand(dbCommand);
                // Without stop-on-error, a failed command is recorded by execDbCommand and the
                // loop goes on to the next one.
                if (stopOnErr && success == false) {
                    break;
                }
            }
        }
        catch (Exception ex) {
            // Any exception from reading or parsing the collector's data becomes one error entry
            // and stops the loop; errors already recorded by earlier commands remain in the list.
            String msg = "";
            if (ex.getMessage() != null && ex.getMessage().length() > 0) {
                msg = ex.getMessage();
            }
            addError(DBUtils.makeClearlyDBError(LocalizedText.encodeKey("ERR_READ_PARSE_DATA_") + msg,
                    (String) this.attribMap.get("DATABASE_TYPE")));
        }
    }
    
    public int getInsertCount()    {     return insertCount;    }
    public int getUpdateCount()    {     return updateCount;    }
    public int getDeleteCount()    {     return deleteCount;    }
    public int getUnchangedCount() {     return unchangedCount; }
    public int getIgnoredCount() {     return ignoredCount; }
    public void setIgnoredCount(int _ignoredCount) {    ignoredCount = _ignoredCount; }
    
    /**
     *  Close the Database Connection
     */
    public void closeConnection(boolean success) {
        // Returns at once when no connection is held, so a second call does nothing.
        if (this.conn == null) {
            return;
        }
        // A single transaction is rolled back only when stop-on-error is also set and success is
        // false; otherwise it is committed even if some commands failed. The counters are zeroed
        // after the rollback because none of the counted changes were kept.
        if (oneTrans && stopOnErr && success == false) {
            // Rollback the Transaction only if we are stopping on Errors.
            try {
                this.conn.rollback();
                insertCount = 0;
                updateCount = 0;
                deleteCount = 0;
                unchangedCount = 0;
                ignoredCount = 0;
                addError("<br>" +  LocalizedText.encodeKey("TRANS_ROLLBK"));
            }
            catch (SQLException ex) {
                addError(DBUtils.makeClearlyDBError(LocalizedText.encodeKey("ERR_SQL_ROLLBK_TRANS_") + ex,
                        (String) this.attribMap.get("DATABASE_TYPE")));
            }
        }
        else if (oneTrans) {
            // If single transaction and not stopping on Errors, then Commit
            try {
                this.conn.commit();
            }
            catch (SQLException ex) {
                addError(DBUtils.makeClearlyDBError(LocalizedText.encodeKey("ERR_SQL_COMMIT_") + ex,
                        (String) this.attribMap.get("DATABASE_TYPE")));
            }
        }
        
        // Autocommit is set back to true before the connection is closed.
        if (oneTrans) {
            // Set auto commit back to true
            try {
                this.conn.setAutoCommit(true);
            }
            catch (SQLException ex) {
                addError(DBUtils.makeClearlyDBError(LocalizedText.encodeKey("ERR_SQL_CLOSE_") + ex,
                        (String) this.attribMap.get("DATABASE_TYPE")));
            }
        }

    	try {
    		if (this.conn != null) {
        		this.conn.close();
        		// Clearing the field makes later closeConnection calls return early and makes
        		// execute open a new connection.
        		this.conn = null;
    		}
        }
        catch (SQLException ex) {
            addError(DBUtils.makeClearlyDBError(LocalizedText.encodeKey("ERR_SQL_CLOSE_") + ex,
                    (String) this.attribMap.get("DATABASE_TYPE")));
        }
    }
    
    /**
     * The prefix "STORED PROCEDURE" selects the procedure path. Catching Throwable turns any
     * failure, including runtime errors from token parsing, into an error entry and a false
     * result.
     */
    public boolean execDbCommand(String dbCommand) {
        boolean isStoredProc = dbCommand.startsWith("STORED PROCEDURE");
        
        try {
            if (isStoredProc) {
                executeStoredProcedure(dbCommand);
            }
            else {
                executeSQL(dbCommand);
            }
            return true;
        }
        catch (Throwable e) {
            String errMsg = (isStoredProc ?  LocalizedText.encodeKey("ERR_SQL_EXE_PROC_") : LocalizedText.encodeKey("ERR_SQL_STMT_"));
            addError(DBUtils.makeClearlyDBError(errMsg + dbCommand + ": "
                    + e, (String) this.attribMap.get("DATABASE_TYPE")));
            return false;
        }
    }

    /**
     * Reads the product name from connection metadata on each call; a null or closed connection,
     * or any SQLException, gives false.
     */
    private boolean isOracle() {

        boolean oracle = false;
        try {
			if (conn != null && !conn.isClosed()) {
		        DatabaseMetaData dbmd = this.conn.getMetaData();

				if (dbmd.getDatabaseProductName().toLowerCase().contains("oracle")) {
					oracle = true;
				}
			}
		} catch (SQLException e) {
			// Do nothing
		}

        return oracle;
    }

    /**
     * Any occurrence of "lob_loc" in the command text counts, wherever it appears.
     */
    private boolean isClobUpdate(String dbCommand) {

    	boolean clob = false;

    	if (dbCommand.contains("lob_loc")) {
    		clob = true;
    	}

    	return clob;
    }

    /**
     *  Execute a single SQL command, with an optional pre-select and an
     *  optional flipped statement used as a fallback.
     */
    private int executeSQL(String dbCommand) throws SQLException {
        // The result is the affected row count, 0 when the pre-select already finds a row, or 1
        // for a suppressed record.
        String query = dbCommand;
        String flipQuery = null;
        String selectQuery = null;
        int updtCnt;

        // A suppressed record is counted as ignored and never sent, and returning 1 lets callers
        // treat it as done.
        boolean isIgnored = query.contains("/*NULL RECORDS SUPPRESSED*/");

        if (isIgnored) {
            ignoredCount++;
            return 1;
        }

        // A DECLARE block is classified by whether it contains UPDATE or INSERT anywhere. One that
        // contains both is tallied as an insert, since that branch is tested first below, but it
        // can still take the empty-update fallback.
        boolean isUpdate =
            (query.startsWith("UPDATE")
                || (query.startsWith("DECLARE") && query.contains("UPDATE")));
        boolean isInsert = 
            (query.startsWith("INSERT")
                || (query.startsWith("DECLARE") && query.contains("INSERT")));
        boolean isDelete = query.startsWith("DELETE");
        
        // Layout: main SQL, optional " -- BG_PRESELECT_SQL " plus select, optional " --
        // FLIPPED_SQL " plus fallback. For "UPDATE t SET a=1 WHERE k=2 -- BG_PRESELECT_SQL SELECT
        // 1 FROM t WHERE a=1 AND k=2 -- FLIPPED_SQL INSERT INTO t VALUES(2,1)", query is the
        // UPDATE, the select sits between the markers and the INSERT is the fallback. The select
        // is cut to the flip marker, so the pre-select marker must come first, and a marker at
        // index 0 is ignored.
        int flipIdx = dbCommand.indexOf(" -- FLIPPED_SQL ");
        int selectIdx = dbCommand.indexOf(" -- BG_PRESELECT_SQL ");
        if (selectIdx > 0) {
            query = dbCommand.substring(0, selectIdx);
            if (flipIdx > 0) {
                selectQuery = dbCommand.substring(selectIdx + " -- BG_PRESELECT_SQL ".length(), flipIdx);
            }
            else {
                selectQuery = dbCommand.substring(selectIdx + " -- BG_PRESELECT_SQL ".length());
            }
        }
        if (flipIdx > 0) {
            if (selectIdx <= 0) {
                query = dbCommand.substring(0, flipIdx);
            }
            flipQuery = dbCommand.substring(flipIdx + " -- FLIPPED_SQL ".length());
        }
        
            // Its result is discarded, so it can stop the command only by throwing, and that
            // happens before any statement runs.
            DBUtils.protectAgainstNoWhereClause(query);

        // If this string ends in a semicolon, chop it off, except for LOB updates on Oracle.
            if (query.endsWith(";") && (!isClobUpdate(query) || !isOracle())) {
                query = query.substring(0, (query.length() - 1));
            }
            
            if (selectQuery != null && selectQuery.endsWith(";")) {
                selectQuery = selectQuery.substring(0, (selectQuery.length() - 1));
            }
        
        try {

            try (Statement stmt = this.conn.createStatement()) {

                // A row from the pre-select means the change is already present: the command
                // counts as unchanged and the main statement never runs. A select that throws is
                // ignored and the main statement runs.
                if (selectIdx > 0) {
                    try (ResultSet rs = stmt.executeQuery(selectQuery)) {
                        if (rs.next()) {
                            unchangedCount++;
                            return 0;
                        }
                    }
                    catch (SQLException selectEx) {
                        // A failing pre-select is ignored
                    }
                }
                
                try {
                    if (Log.isDebug(getClass())) {
                        Log.debug(getClass(), " executeSQL() query=" + query); 
                        Log.debug(getClass(), " executeSQL() conn.getClientInfo()=" + this.conn.getClientInfo()); 
                    }
                }
                catch (Exception debugEx) {
                    // Ignore errors while writing debug output
                }
                // An UPDATE that touches no rows runs the fallback through a recursive executeSQL,
                // which tallies its own counts, for example as an insert, while this call adds 0
                // to updateCount.
                updtCnt = stmt.executeUpdate(query);
                if (isUpdate && updtCnt == 0 && flipQuery != null) {
                    updtCnt = 0;
                    executeSQL(flipQuery);
                }

                if (isInsert) {
                    insertCount += updtCnt;
                }
                else if (isUpdate) {
                    updateCount += updtCnt;
                }
                else if (isDelete) {
                    deleteCount += updtCnt;
                }

                return updtCnt;

            }
        }
        catch (SQLException sqlEx) {
            // When the main statement throws and is an insert with a fallback, the fallback runs
            // instead. It counts only if it affects at least one row; otherwise its own exception
            // is dropped and the original one is rethrown.
            boolean resolved = false;
            int flipUpdtCnt = 0;
            if (isInsert && flipQuery != null) {
                DBUtils.protectAgainstNoWhereClause(flipQuery);
                try {
                    flipUpdtCnt = executeSQL(flipQuery);
                    if (flipUpdtCnt > 0) {
                        resolved = true;
                    }
                }
                catch (SQLException sqlEx2) {}
            }
            if (!resolved) {
                throw sqlEx;
            }
            return flipUpdtCnt;
        }
        
    }
    
    /**
     * Expects "STORED PROCEDURE,name,arg1,arg2"; the first token is skipped, the second is the
     * procedure name and the rest are bound in order as string parameters. "STORED
     * PROCEDURE,p,A,B" becomes "BEGIN p (?,?); END;" with 1=A and 2=B. StringTokenizer skips empty
     * tokens, so an empty argument gets no placeholder, and a comma inside a value splits it in
     * two. Fewer than two tokens throws NoSuchElementException.
     */
    private void executeStoredProcedure(String queryStr) throws SQLException {

        StringTokenizer tokenizer = new StringTokenizer(queryStr, ",");
    
        tokenizer.nextToken(); // Skip STORED PROCEDURE text
            String functionNameFromBG = tokenizer.nextToken();
        StringBuffer qs = new StringBuffer();
        
        // Nothing consumes tokens in this loop, so countTokens stays equal to the number of
        // arguments and each argument gets one placeholder.
        for ( int i = 0; i < tokenizer.countTokens(); i++) {
            qs.append("?,");
        }
        
        
        try {
            String sql = "";

            // Wrap the procedure call in a BEGIN ... END block
            if ( qs.length() > 0 )
                sql = "BEGIN " + functionNameFromBG + " (" +  qs.toString().substring(0, qs.length() -1) + "); END;";
            else
                sql = "BEGIN " + functionNameFromBG + "; END;"; 

            System.out.println("<DBAdapter> !!!!!!!!!!!!!! " + sql);        
            
            try (CallableStatement funcin = conn.prepareCall( sql )) {
                int count = 0;
                String token;

                while ( tokenizer.hasMoreTokens() ) {
                    token = tokenizer.nextToken();
                    
                    count++;

                    System.out.println("<DBAdapter> !!!!!!!!!!!!!! ?["+count+"]=" + token);          
                    funcin.setString(count, token);                
                }
                
                funcin.execute();
                        
            }
        }
         catch (SQLException sqle) {
            throw sqle;
        }
    }
    
    protected void addError(String errorString) {
        this.errList.add(errorString);
    }
    
    /**
     * nextToken returns the trimmed text from the current index up to the next delimiter and moves
     * past that delimiter. Once no delimiter remains, it returns the trimmed rest, or null when
     * onlyIfToken is set. For "a, b" with ',' it returns "a", then "b", then "" on every later
     * call; with onlyIfToken it returns "a", then null.
     */
    class Tokenize
            //  This class takes a string and parses it around a token.
    {
        StringBuffer 
            sb;
        int 
            index = 0;
        char 
            search;
        String
            startSearch,
            endSearch;
        boolean 
            returnOnlyIfToken = false;
    
        Tokenize(String text, char delimiter)
        {
            sb = new StringBuffer(text);
            search = delimiter;
        }
        
        Tokenize(String text, char delimiter, boolean onlyIfToken)
        {
            sb = new StringBuffer(text);
            search = delimiter;
            returnOnlyIfToken = onlyIfToken;
        }
        
        Tokenize(String text, String start, String end)
        {
            sb = new StringBuffer(text);
            startSearch = start;
            endSearch = end;
        }
        
        String nextToken()
        {
            for (int x = index; x < sb.length(); x++) {
                if (sb.charAt(x) == search) {
                    String s = sb.substring(index, x);
                    index = x + 1;
                    if (s != null) { 
                        return s.trim(); }
                    else {
                        return s;
                    }
                }
            }
            
            if (returnOnlyIfToken) {
                return null;
            }
            
            String s = sb.substring(index);
            index = sb.length();
            if (s != null) {
                return s.trim(); }
            else {
                return s;
            }                
        }
    
        /**
         * Later nextToken calls split on the new character, starting from the current index.
         */
        void changeToken(char token)
        {
            search = token;
        }
    
    }
}
