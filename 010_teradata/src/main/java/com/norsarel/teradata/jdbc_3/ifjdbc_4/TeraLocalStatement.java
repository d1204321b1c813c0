package com.norsarel.teradata.jdbc_3.ifjdbc_4;

import com.norsarel.teradata.ConnectionOptions;
import com.norsarel.teradata.TeraResultSetMetaData;
import com.norsarel.teradata.TeraStatement;
import com.norsarel.teradata.jdbc_3.util.jdbcVector;
import com.norsarel.teradata.jdbc_4.CreateProcedureStatement;
import com.norsarel.teradata.jdbc_4.GeneratedKeys;
import com.norsarel.teradata.jdbc_4.Statement;
import com.norsarel.teradata.jdbc_4.TDSession;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Local statement implementation.  It extends TeraStatement and delegates
 * to a concrete Statement object obtained from the TDSession.
 * <p>
 * <b>PUBLIC API NOTE:</b>: This is not a public class.  Any change made to this class or any other
 * public API of the driver may not be exposed in future versions.
 * <p>
 *
 */

public class TeraLocalStatement extends TeraStatement
{
    // instance fields
	private TDSession tdSession;
	/**
	 * Assigned in the constructor and replaced by executeBatch. While it is null, the accessors
	 * below fall back to superclass warnings and JDBC defaults.
	 */
	private Statement stmt = null;
	/**
	 * Holds the last boolean returned by execute or getMoreResults.
	 */
	private boolean resultSetReturned = false;
	private ConnectionOptions conOptions;

	/*
	 *  PACKAGE METHODS
	 */

	// Constructor
	TeraLocalStatement(TeraLocalConnection con,
        ConnectionOptions conOptions,
		int resultSetType, int resultSetConcurrency)
		throws SQLException {

	    // Set the superclass values
	    super(con, null, "0", conOptions, 0);
	    this.conOptions = conOptions;
		
	    // The session is kept because executeBatch later creates a fresh statement from it, and
	    // internalGetResultSet takes its log.
	    tdSession = con.getTDSession();
		
		// Set the concrete tdJDBC statement 
		setStatement(tdSession.createCreateProcedureStatement(resultSetType, resultSetConcurrency));
	}


	/*
	 * PUBLIC METHODS
	 */

	public ResultSet executeQuery(String sql, byte []reqBuffer) throws SQLException
	{
	    // Parsing happens before warnings are cleared, so a parse failure leaves earlier warnings
	    // visible.
	    sql = parseCreateProcedure(sql);
		clearWarnings();

		// Call executeQuery on the appropriate object based on whether the SQL is
		// a Teradata Create Procedure statement
		try {
            // The create-procedure path adds two flag bytes from the URL parameters. Print 1 gives
            // 'P' and anything else gives 'N'. Spl 4 gives 'N' and anything else gives 'Y'. For
            // print=1 and spl=0 the call sends 'P' and 'Y'.
            if (! isCreateProcedure()) {
                stmt.executeQuery(sql);
            }
            else {
               
                ((CreateProcedureStatement)stmt).executeQuery(
                    sql,
                    conOptions.getURLParams().getPrint() == PRINT
                        ? (byte)'P' : (byte)'N',
                    conOptions.getURLParams().getSpl() == NOSPL
                        ? (byte)'N' : (byte)'Y');
            }

			// Get any new warnings
			setWarnings (stmt.getWarnings());
        }
		catch (SQLException ex) {
		    //Rethrow without recording it as a warning
    	    throw ex;
		}
		
		// TODO: cleanup Statement reference to make all this mess go away
		setExecStmtId("1");
		// The ids are set only after a successful execute, because any SQLException above is
		// rethrown first.
		setStmtId("0");
		
		// Return the results
		return internalGetResultSet(false, false);
	}

    /**
     * Executes a query without requesting generated keys.
     *
     * @param sql the SQL statement to execute
     * @return the result set of the query
     */
	public ResultSet executeQuery(String sql) throws SQLException
	{
		// No generated keys requested
		stmt.setGeneratedKeys(null);
		// Generated keys are cleared first so that a request from an earlier call on the same stmt
		// does not apply to this one.
		return executeQuery(sql, new byte[0]);
	}


	public int executeUpdate(String sql) throws SQLException
	{
		stmt.setGeneratedKeys(null);
		// Clears keys the same way as executeQuery(String) before delegating.
		return executeUpdate(sql, new byte[0]);
	}
	
	public int executeUpdate(String sql, byte[] reqBuffer) throws SQLException
	{
		int returnValue = 0;
		
		// Parse the SQL to see if it is a Teradata Create Procedure statement
		sql = parseCreateProcedure(sql);
		
		// Clear any previous warnings
		clearWarnings();

		
		// The catch rethrows unchanged, so warnings from a failed statement are never copied in
		// through setWarnings.
		try {
	        // Call executeUpdate on the appropriate object based on whether the
	        // SQL is a Teradata Create Procedure statement
            if (! isCreateProcedure()) {
                returnValue = stmt.executeUpdate(sql);
            }
            else {
                returnValue = ((CreateProcedureStatement)stmt).executeUpdate(
                        sql,
                        conOptions.getURLParams().getPrint() == PRINT
                            ? (byte)'P' : (byte)'N',
                        conOptions.getURLParams().getSpl() == NOSPL
                            ? (byte)'N' : (byte)'Y');
            }


	        // Get any new warnings
	        setWarnings(stmt.getWarnings());
	    }
		catch (SQLException ex) {
		    //See similar comment above
    	    throw ex;
		}


	    // TODO: handle error cases
	    StmtId = "1";
	    
	    // Return the results
	    return returnValue;

	}

	/**
	 * Closes current stmt
	 *
	 * @exception SQLException Thrown when there is a problem closing the
	 *                         statement.
	 */

	public void close() throws SQLException
	{
		// Close the current statement
		stmt.close();

		// Make sure the statement ends up in a state that will prevent re-use.
		cleanUp();
	}

	/**
	 * Gets the maximum field size
	 *
	 * @return maximum field size
	 */

	public int getMaxFieldSize() throws SQLException
	{
		return stmt.getMaxFieldSize();
	}

	/**
	 * Sets the maximum field size.
	 *
	 * @param max The new maximum field size
	 */
	public void setMaxFieldSize(int max) throws SQLException
	{
		stmt.setMaxFieldSize(max);
	}


	/**
	 * Get the maximum number of rows for a result set.
	 *
	 * @return maximum number of rows
	 */

	public int getMaxRows() throws SQLException
	{
		return stmt.getMaxRows();
	}


	/**
	 * Set the maximum number of rows for a result set.
	 *
	 * @param max new maximum number of rows
	 */

	public void setMaxRows(int max) throws SQLException
	{
		stmt.setMaxRows(max);
	}

	/**
	 * Get the query timeout.
	 *
	 */

	public int getQueryTimeout() throws SQLException
	{
		return stmt.getQueryTimeout();
	}

	/**
	 * Set the query timeout.
	 *
	 * @param seconds new query timeout
	 */
    public void setQueryTimeout(int seconds) throws SQLException
    {
		stmt.setQueryTimeout(seconds);
    }

	/**
	 * Set the escape processing.
	 *
	 * @param escape false turns escape processing off and true turns it on.
	 */

	public void setEscapeProcessing(boolean escape)
	{
		stmt.setEscapeProcessing(escape);
	}

	/**
	* Cancel implementation
	*
	* Uses Statement cancellation logic
	*/
	public void cancel() throws SQLException
	{
			stmt.cancel();
	}
    /**
	 * Gets the first warning reported by Teradata.
	 *
	 */

	public SQLWarning getWarnings() throws SQLException
	{
		// Reads from the underlying statement when one exists. The superclass list is used only
		// while stmt is null.
		if (stmt != null) 
		{
			return stmt.getWarnings();
		}
		else
		{
		    return super.getWarnings();   
		}
	}

	/**
	 * Clear all the warnings reported by Teradata.
	 *
	 */
	public void clearWarnings() throws SQLException
	{
		if (stmt != null) 
		{
			stmt.clearWarnings();
		}
		// Superclass warnings are cleared in every case, including when stmt is null.
		super.clearWarnings();

	}

	/**
	 * Execute the SQL the user entered in the Statement object created.
	 *
	 * @param sql the SQL statement to send to the TERADATA DBS
	 * @return true if there is an available result set and false if not.
	 *
	 */

	public boolean execute(String sql) throws SQLException
	{
		// No generated keys requested
		stmt.setGeneratedKeys(null);
		return execute(sql, new byte[0]);
	}

	public boolean execute(String sql, byte[] reqBuffer) throws SQLException
	{
		// Build the Teradata Create Procedure request statement
		sql = parseCreateProcedure(sql);

		// Clear any previous warnings
		clearWarnings();

		// If execute throws, resultSetReturned keeps its previous value.
		try {
	        // Call execute on the appropriate object based on whether the
	        // SQL is a Teradata Create Procedure statement
            if (! isCreateProcedure()) {
                resultSetReturned = stmt.execute(sql);
            }
            else {
                resultSetReturned = 
                    ((CreateProcedureStatement)stmt).execute(
                        sql,
                        conOptions.getURLParams().getPrint() == PRINT
                            ? (byte)'P' : (byte)'N',
                        conOptions.getURLParams().getSpl() == NOSPL
                            ? (byte)'N' : (byte)'Y');
            }

	        // Get any new warnings
	        setWarnings(stmt.getWarnings());
		}
		catch (SQLException ex) {
		    //Rethrow without recording it as a warning
	    	throw ex;
	    }

		// Reset the statement ids
		setExecStmtId("1");
		setStmtId("0");
		
	    // Return the results
	    return resultSetReturned;
	}

	/**
	 * Get the current result set.
	 *
	 * @return a ResultSet object or null if not available.
	 */

	public ResultSet getResultSet() throws SQLException
	{
		return internalGetResultSet(true,  false);
	}
	
	// Return a new result set or null for result sets that are not
	// created until required.
    private ResultSet internalGetResultSet(boolean currentResultSetOnly,
                                           boolean forceNoResultSet) 
	throws SQLException
	{
	    com.norsarel.teradata.jdbc_4.ResultSet stmtRS = stmt.getResultSet();
	    
	    //No more result sets from statement
	    if (stmtRS == null || forceNoResultSet) {
	        // getResultSet asks for the current result only and may get null. executeQuery and
	        // getGeneratedKeys get an empty result set instead, with metadata from the
	        // connection's session.
	        if (currentResultSetOnly)
	            return null;
	        else {
	            //TODO Edge case if forceNoResultSet is true  
	            stmtRS = com.norsarel.teradata.jdbc_4.ResultSet
	                .createResultSet(stmt,
	                                 null,
	                                 tdSession.getLog());
	            stmtRS.setMetaData
	                (new TeraResultSetMetaData(
	                        ((TeraLocalConnection)con).getTDSession()));
	        }
	    }

	    // Create a local result set that wraps the connection ResultSet. It will
	    // be returned to the user.
	    TeraLocalResultSet localRS = new TeraLocalResultSet();

	    // Set the parent of the result set 
	    localRS.setTeraStatement(this);

	    // Set the com.norsarel.teradata.jdbc_4.ResultSet 
	    localRS.setResultSet(stmtRS);

	    // Each call builds a new wrapper over the result set, with this statement as its parent.
	    return localRS;
	}

	/**
	 * Get the updated count.
	 *
	 * @return int, number of rows updated
	 */

	public int getUpdateCount() throws SQLException
	{
		// -1 is the JDBC value for "no update count".
		if (stmt == null) return -1;
		else return stmt.getUpdateCount();
	}

	/**
	 * Are there multiple results
	 *
	 * @return true if there are more results and false if not.
	 */

	public boolean getMoreResults() throws SQLException
	{

		if (stmt != null) 
		{
			// Stored so that resultSetReturned tracks the latest result, as execute does.
			resultSetReturned = stmt.getMoreResults();
			return resultSetReturned;
		}
		return false;
	}


	/**
	 * Set the fetch direction
	 *
	 * @param direction the direction of the fetch
	 */
	public void setFetchDirection( int direction) throws SQLException
	{
		if (stmt != null) 
		{
			stmt.setFetchDirection(direction);
		}

	}

	/**
	 * Get the fetch direction
	 *
	 * @return the direction of the fetch
	 */
	public int getFetchDirection() throws SQLException
	{
		if (stmt != null) 
		{
			return stmt.getFetchDirection();
		}
		else
		{
			// Defaults while stmt is null are forward fetch direction, fetch size 0, forward-only
			// type and read-only concurrency.
			return ResultSet.FETCH_FORWARD;	
		}
	}
	
	/**
	 * Set the fetch size
	 *
	 * @param rows an int with the number of rows
	 */
	public void setFetchSize(int rows) throws SQLException
	{
		if (stmt != null) 
		{
			stmt.setFetchSize(rows);
		}

	}
	
	/**
	 * Get the fetch size
	 *
	 * @return the number of rows to fetch
	 */
	public int getFetchSize() throws SQLException
	{
		if (stmt != null) 
		{
			return stmt.getFetchSize();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Get the result set type
	 *
	 */
	public int getResultSetType() throws SQLException
	{
		if (stmt != null) 
		{
			return stmt.getResultSetType();
		}
		else
		{
			return ResultSet.TYPE_FORWARD_ONLY;
		}
		
	}

	/**
	 * Get the result set concurrency
	 *
	 */

	public int getResultSetConcurrency() throws SQLException 
	{
		if (stmt != null) 
		{
			return stmt.getResultSetConcurrency();
		}
		else
		{
			return ResultSet.CONCUR_READ_ONLY;
		}
	}
	
	public int[] executeBatch() throws SQLException 
    {
        // No generated keys requested
        stmt.setGeneratedKeys(null);
	    // Keys are cleared on the current stmt, which executeBatch(byte[]) then replaces with a
	    // new one.
	    return executeBatch(new byte[0]);
    }
	
    public int[] executeBatch(byte[] reqBuffer) throws SQLException 
    {
        // Collect the batched SQL
        jdbcVector theBatchVector = getBatchVector();
        int ndx=0;
        // The initial capacity is getBatchLength()+1, and StringBuffer grows if the joined text is
        // longer.
        StringBuffer batchStmt = new StringBuffer(getBatchLength()+1);
        
        // Concatenate all the batched SQL commands
        for (ndx=0;ndx < theBatchVector.size();ndx++)
        {
            // No separator is inserted between entries.
            batchStmt.append((String)theBatchVector.elementAt(ndx));            
        }
        // The batch is emptied once collected, so its statements are sent only once.
        clearBatch();
        
        // Warnings are cleared on the old statement before it is replaced.
        clearWarnings();
        
        // Execute the batch on a new forward-only, read-only statement
        setStatement(tdSession.createCreateProcedureStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));

        // From here on stmt refers to the new forward-only, read-only statement. The batch size
        // sent is the number of queued entries, so three entries give 3.
        int[] alu = stmt.executeBatch(batchStmt.toString(), ndx);
        setExecStmtId("1");
        setStmtId("0");
        
        return alu;
    }

    /**
     * Assign the underlying Statement reference for this local statement
     * @param stmt
     */
    protected void setStatement(Statement stmt) {
        this.stmt = stmt;
    }
    
    /**
     * Get the underlying Statement which this local statement wraps
     * @return the underlying Statement
     */
    protected Statement getStatement() {
        return stmt;
    }

    /**
     * Delegates to the superclass parsing of create procedure statements
     *  
     */
    @Override
    protected String parseCreateProcedure(String sql) throws SQLException {
        return super.parseCreateProcedure(sql);
    }
    
    public int executeUpdate(String sql, int autoGeneratedKeys)
    throws SQLException 
    {
        // NO_GENERATED_KEYS takes the plain path, which clears any keys request. Other values are
        // wrapped in GeneratedKeys built for stmt's connection.
        if (autoGeneratedKeys ==
                java.sql.Statement.NO_GENERATED_KEYS)
        {
            // should be no bitmap so invoke non-
            // generated keys variation
            return executeUpdate(sql);
        }
        stmt.setGeneratedKeys(
                new GeneratedKeys(autoGeneratedKeys, stmt.getConnection()));
        return executeUpdate(sql, new byte[0]);
    }

    /**
     * The column indexes or names are passed to GeneratedKeys as given. The execute variants below
     * follow the same pattern.
     */
    public int executeUpdate(String sql, int[] columnIndexes) 
    throws SQLException 
    {
        stmt.setGeneratedKeys(
                new GeneratedKeys(columnIndexes, stmt.getConnection()));
        return executeUpdate(sql, new byte[0]);
    }

    public int executeUpdate(String sql, String[] columnNames)
    throws SQLException
    {
        stmt.setGeneratedKeys(new GeneratedKeys(columnNames, stmt.getConnection()));
        return executeUpdate(sql, new byte[0]);
    }

    public boolean execute(String sql, int autoGeneratedKeys) 
    throws SQLException 
    {
        if (autoGeneratedKeys ==
                java.sql.Statement.NO_GENERATED_KEYS)
        {
            // should be no bitmap so invoke non-
            // generated keys variation
            return execute(sql);
        }

        stmt.setGeneratedKeys(
                new GeneratedKeys(autoGeneratedKeys, stmt.getConnection()));
        return execute(sql, new byte[0]);
    }

    public boolean execute(String sql, int[] columnIndexes) 
    throws SQLException 
    {
        stmt.setGeneratedKeys(
                new GeneratedKeys(columnIndexes, stmt.getConnection()));
        return execute(sql, new byte[0]);
    }

    public boolean execute(String sql, String[] columnNames) 
    throws SQLException 
    {
        stmt.setGeneratedKeys(new GeneratedKeys(columnNames, stmt.getConnection()));
        return execute(sql, new byte[0]);
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        // Fails with TJ441 when the connection does not support generated keys.
        if (! stmt.getConnection().generatedKeysSupported()) {
            throw ErrorFactory.makeDriverJDBCException("TJ441");
        }
        // The existing result set is returned only when keys were requested and the results have
        // type 3. Otherwise an empty result set is forced, never null.
        if (stmt.returnGeneratedKeys()
            && stmt.getResults() != null
            && stmt.getResults().getResultType() 
                    == 3) {
            
            //Since there is already a result set do not force a new ResultSet
            //to be created
            return internalGetResultSet(false, false);
        }
        return internalGetResultSet(false, true);
    }

}
