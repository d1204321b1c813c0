package com.norsarel.teradata.jdbc_3.ifjdbc_4;

import com.norsarel.teradata.ComUtil;
import com.norsarel.teradata.ConnectionOptions;
import com.norsarel.teradata.ErrorMessage;
import com.norsarel.teradata.TeraPreparedStatement;
import com.norsarel.teradata.TeraResultSetMetaData;
import com.norsarel.teradata.jdbc_4.GeneratedKeys;
import com.norsarel.teradata.jdbc_4.PreparedStatement;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * This class emulates the JDBC 4 PreparedStatement 
 * (Local).
 * <p>
 * <b>PUBLIC API NOTE:</b>: This is not a public class.  Any change made to this class or any other 
 * public API of the driver may not be exposed in future versions.
 * <p>
 * 
 */

public class TeraLocalPreparedStatement extends TeraPreparedStatement
{

	// instance fields
	protected PreparedStatement prepStmt;
	protected Log log;
	private LocalStatementParameters stmtParams;
	private int numOfBatchStmts = 0;

	/*
	 * PACKAGE METHODS
	 */

	/**
	 * TeraLocalPreparedStatement Constructor
	 * 
	 * Creates a new TeraLocalPreparedStatement object with the specified
	 * SQL query passed as an argument.
	 *
	 */
	TeraLocalPreparedStatement( TeraLocalConnection con,
		String sql, ConnectionOptions conOptions,
		int resultSetType,
		int resultSetConcurrency,
	    GeneratedKeys gKeys
		) throws SQLException
	{
	    super(con, sql, conOptions);
		//TODO: Binding other than text may be required here
		log = con.getTDSession().getLog();
		// The prepared statement is created before the parameter object because
		// LocalStatementParameters is built around it. Both come from the same session that
		// supplies the log.
		prepStmt = con.getTDSession().createPreparedStatement( 
		    sql, resultSetType, resultSetConcurrency, gKeys);
		stmtParams = new LocalStatementParameters(
		        sql, conOptions, prepStmt);
        stmtParams.setConnection(con);
		// The superclass holds the same parameter object that the execute methods build their SQL
		// from.
		super.setStatementParams(stmtParams);
		super.setParameterMarkerMetaData(prepStmt.getParameterMarkerMetaData());
	}

	/*
	 * PUBLIC METHODS
	 */

	/**
	 * Places expanded SQL into the internal buffer and sends it to TDSession.
	 *
	 * @return a ResultSet object.
	 */
	public ResultSet executeQuery() throws SQLException 
	{
		// Build request, execute and then check results. 
		
		// Build the request and put it into the buffer.
		String sql = stmtParams.buildStatement(prepStmt);
		
		// Execute
		prepStmt.executeQuery(sql);
		
		// Check results
		return internalGetResultSet(false, false);
	}

	/**
	 * This method should not be used with PreparedStatement and will thrown an exception if it is used.
	 */
	public ResultSet executeQuery(String s) throws SQLException 
	{
		// The SQL is fixed at construction, so this variant always throws instead of running its
		// argument.
		throw new SQLException("[NCR][Teradata JDBC Driver]:" +  ErrorMessage.messages.getString("INVALID_METHOD"));
	}


	/**
	 * Executes the SQL statement which has been set or inherited in PreparedStatement and returns an 
	 * Update Count.
	 *
	 * @return an Update Count.

	 */
	public int executeUpdate() throws SQLException 
	{
	
		// Build request, execute and then check results. 
		
		// Build the request and put it into the buffer.
		String sql = stmtParams.buildStatement(prepStmt);
		
		// Execute
		return prepStmt.executeUpdate(sql);
	}

	/**
	 * This is an invalid method for TeraPreparedStatement and will cause an exception
	 * if called.  */
	public int executeUpdate(String s) throws SQLException 
	{
		// Always throws, like executeQuery(String).
		throw new SQLException("[NCR][Teradata JDBC Driver]:" +  ErrorMessage.messages.getString("INVALID_METHOD"));
	}

	/**
	 * Places expanded SQL into the internal buffer and executes it.
	 *
	 * @return true if the result is a result set.
	 */
	 
	 
	public boolean execute() throws SQLException 
	{
	
		// Build request, execute and then check results. 
		
		// Build the request and put it into the buffer.
		String sql = stmtParams.buildStatement(prepStmt);
		
		// Execute
		return prepStmt.execute(sql);
	}


	/**
	 * This method should not be used with PreparedStatement and will thrown an exception if it is used.
	 */
	public boolean execute(String s) throws SQLException 
	{
		throw new SQLException("[NCR][Teradata JDBC Driver]:" +  ErrorMessage.messages.getString("INVALID_METHOD"));
	}

	/**
	 * Get a result set and null if not available.
	 *
	 * @return a ResultSet object or null.
	 */
	public ResultSet getResultSet() throws SQLException 
	{
		return internalGetResultSet(true, false);

	}

	// Return a new result set or null for result sets that are not
    // created until required.
    private ResultSet internalGetResultSet(boolean currentResultSetOnly,
                                           boolean forceNoResultSet) 
	throws SQLException 
	{
		// The first flag makes a missing result come back as null. The second flag ignores any
		// result the statement has.
		com.norsarel.teradata.jdbc_4.ResultSet prepStmtRS = prepStmt.getResultSet();
		
		//No move more result sets from prepared statement
		if ( prepStmtRS == null || forceNoResultSet) {
			// Only getResultSet passes currentResultSetOnly and can see null. executeQuery and
			// getGeneratedKeys always get an empty result set instead.
			if (currentResultSetOnly)
				return null;
			else {
				//TODO Edge case if forceNoResultSet is true 
				
				prepStmtRS = com.norsarel.teradata.jdbc_4.ResultSet
                    .createResultSet(prepStmt,
                                     null,
                                     log);
				
                // The empty result set takes its metadata from the connection's session, not from
                // the prepared statement.
                prepStmtRS.setMetaData
					(new TeraResultSetMetaData(
					    ((TeraLocalConnection)con).getTDSession()));
				
			}
		}

		// Create a local result set that wraps the connection ResultSet. It will
		// be returned to the user.
		TeraLocalResultSet returnRS = new TeraLocalResultSet();

    	// Set the parent of the result set 
		returnRS.setTeraStatement(this);

		// Set the underlying com.norsarel.teradata.jdbc_4.ResultSet 
		returnRS.setResultSet(prepStmtRS);

		// A new wrapper is built on every call, with this statement as its parent.
		return returnRS;
	}

	/**
	 * Get the Update Count.
	 *
	 * @return the update count.
	 */
	public int getUpdateCount() throws SQLException 
	{
		return prepStmt.getUpdateCount();

	}

	/**
	 * Determine if there are more results.
	 *
	 * @return true if there are more results and FALSE if not.
	 */
	public boolean getMoreResults() throws SQLException 
	{
		return prepStmt.getMoreResults();
	}

	/**
	 * Get the Maximum number of rows.

	 *
	 * @return the maximum number of rows in a result set.
	 */
	public int getMaxRows() throws SQLException 
	{
		return prepStmt.getMaxRows();
	}

	/**
	 * Set the maximum number of rows that will be sent.
	 *
	 * @param maxRows the maximum number of rows in a result set.
	 */
	public void setMaxRows(int maxRows) throws SQLException 
	{
		
		prepStmt.setMaxRows(maxRows);
	}

	/**
	 * Close this statement and free linked resources.
	 */
	public void close() throws SQLException 
	{
		// The underlying statement closes first. If that throws, super.close() does not run.
		prepStmt.close();
		super.close();
	}

	/**
	 * Cancel a statement.
	 */
	public void cancel() throws SQLException 
	{
		prepStmt.cancel();
	}

	/**
	 * Get the JDBC Statement associated with this PreparedStatement connection 
	 */
	protected PreparedStatement getPreparedStatement()
	{
		return prepStmt;
	}

	/**
	  * Clears the buffer that holds the batch commands
	  *
	  * @throws SQLException if a database access error occurs.
	  */
	 public void clearBatch() throws SQLException
	 {
			stmtParams.clearBatchData();
			numOfBatchStmts = 0;
	 }

	 /**
	  * Adds a statement to the internal buffer that holds a batch of commands.
	  *
	  * @throws SQLException if a database access error occurs.
	  */
	 public void addBatch() throws SQLException
	 {
	    // Make sure connection supports Teradata Array syntax
	    if ( ! ((TeraLocalConnection)getConnection()).getTDSession().arraySupported())
	    {
	        // This check runs before anything is queued, so a rejected call changes neither the
	        // batch data nor the count.
	        ComUtil.ThrowExcp(257,
	                          ErrorMessage.messages.getString("TJ170"));
	    }
	    
	    stmtParams.addBatchData(prepStmt);
	    // This count is passed to executeBatch as the number of statements in the batch.
	    numOfBatchStmts++;
	 }

	 
	/**
	  * Submits a batch of commands.
	  *
	  * @throws SQLException if a database access error occurs.
	  */
	 public int[] executeBatch() throws SQLException
	 {
		if ( !((TeraLocalConnection)getConnection()).getTDSession().arraySupported())
		{	
			// Array support is checked again at execution, with a different code and a message
			// that includes the Teradata version from the connection options.
			ComUtil.ThrowExcp(256,
				               ErrorMessage.Format1(ErrorMessage.messages.getString("TJ228"),
    		        		                         conOptions.getTeraVersion()));
   		}
	 
	     String sql = stmtParams.buildBatchStatement(prepStmt);
         // The batch SQL is built from the queued parameter sets, and numOfBatchStmts tells the
         // statement how many there are.
         try {
             return prepStmt.executeBatch(sql, numOfBatchStmts);
         } finally {
             numOfBatchStmts = 0;
         }
	 }
	
    /**
     * Returns the meta data for this prepared statement.
     *
     * @return A ResultSetMetaData object containing the meta data for
     * the prepared statement.
     *
     * @throws SQLException
     */
    public ResultSetMetaData getMetaData() throws SQLException
    {
        return prepStmt.getMetaData();
    }

    public int getMaxFieldSize() throws SQLException
    {
        return prepStmt.getMaxFieldSize();
    }
    
    public void setMaxFieldSize(int max) throws SQLException
    {
        prepStmt.setMaxFieldSize(max);
    }
    
    public int getQueryTimeout()
    {
        return prepStmt.getQueryTimeout();
    }
    
    public void setQueryTimeout(int seconds) 
    {
        prepStmt.setQueryTimeout(seconds);
    }
    
    public SQLWarning  getWarnings() throws SQLException
    {
        return prepStmt.getWarnings();
    }
    
    public void clearWarnings() throws SQLException
    {
        prepStmt.clearWarnings();
    }
    
    public void setFetchDirection(int direction) throws SQLException
    {
        prepStmt.setFetchDirection(direction);
    }
    
    public int getFetchDirection() throws SQLException
    {
        return prepStmt.getFetchDirection();
    }
    
    public void setFetchSize(int rows) throws SQLException
    {
        prepStmt.setFetchSize(rows);
    }
    
    public int getFetchSize() throws SQLException
    {
        return prepStmt.getFetchSize();
    }
    
    public int getResultSetConcurrency()
    {
        return prepStmt.getResultSetConcurrency();
    }

    public int getResultSetType()
    {
        return prepStmt.getResultSetType();
    }
    
    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        // Fails with TJ441 before looking at results when the connection does not support
        // generated keys.
        if (! prepStmt.getConnection().generatedKeysSupported()) {
            throw ErrorFactory.makeDriverJDBCException("TJ441");
        }
        // The existing result set is returned only when keys were requested and the current
        // results have type 3. Otherwise forceNoResultSet yields an empty result set, never null.
        if (prepStmt.returnGeneratedKeys()
            && prepStmt.getResults() != null
            && prepStmt.getResults().getResultType() 
                    == 3) {
            
            //Since there is already a result set do not force a new ResultSet
            //to be created
            return internalGetResultSet(false, false);
        }
        return internalGetResultSet(false, true);
    }
    
}
