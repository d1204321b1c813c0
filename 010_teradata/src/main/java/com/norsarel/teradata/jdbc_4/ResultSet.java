package com.norsarel.teradata.jdbc_4;

import com.norsarel.teradata.TeraResultSetMetaData;
import com.norsarel.teradata.jdbc_4.ifsupport.LobStatement;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.statemachine.StatementContinueState;
import com.norsarel.teradata.jdbc_4.statemachine.StatementController;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>Description: Abstract base class from which the implementation of the
 * many specialized ResultSet objects inherits. This class cannot be
 * instantiated directly but serves as the base class for subclasses which
 * implement one of the following:
 *  ForwardOnlyResultSet
 *  ScrollableResultSet
 *  UpdateableResultSet
 *
 *  Each of which inherit from this base class.
 *  
 * <br><br>ResultSet contains the data from a Teradata Database SQL statement.
 * It also manages the implementation's execution state. The namespace for
 * ResultSet columns is local to the scope of the ResultSet instance. Columns
 * are numbered from left to right beginning with 1. 
 * <br><br>
 * Result set objects are created through the call to createResultSet.
 *  @see StatementController
 *
 */

public abstract class ResultSet 
{
    //////////////// //////////////////////////
    //protected data members

    protected StatementController m_controller;
    protected int                 m_nCurrentRowNumber = 0;      // Current row number
    protected ResultSetRow        m_rowCurrent = null;          // Current row
    protected List                m_listFetchedRows = new ArrayList(); // List of rows currently being cached - empty if none
    protected int                 m_nFirstFetchedRowNumber = 1; // First row being cached

    
    protected Log log;
    
    //////////////////////////////////////////////////////////////
    //  private data members
    private int                 m_nActivityCount = 0;

    private int                 m_nFetchSize;
    private int                 m_nFetchDirection;
    private boolean             m_bMoreToFetch = false;    

    private TeraResultSetMetaData      m_rsmd = null;
    private boolean             m_bWasNull = false;

    private LinkedList          m_listLobStatements = new LinkedList();

    // Once the last row has been fetched, this holds the total number of
    // rows available; -1 until then
    private int                 m_nTotalAvailableRowCount = -1;

    private boolean             m_bResultSetClosed = false;

    /**
     * Create a result set based on the controller presented and the type of
     * cursor desired. An updatable concurrency gives an UpdateableResultSet,
     * a scrollable type gives a ScrollableResultSet, anything else a
     * forward only, read only result set.
     * @param statement Statement being processed; if null, the controller's statement is used
     * @param controller StatementController for the current processing
     * @param logger Logger instance for logging information
     * @return  a ResultSet
     */
    public static ResultSet createResultSet(Statement statement, StatementController controller, Log logger) {
    	// The CONCUR_UPDATABLE check runs first, so an updatable statement gets an
    	// UpdateableResultSet whatever its scroll type.
    	int resultSetType = -1;
    	
    	// if statement was not passed, use the one in the controller
    	if (statement == null && controller != null)
    		statement = controller.getStatement();
    	// With both the statement and the controller null, the result is a ForwardOnlyResultSet.
    	if (statement != null) {
    		if (statement.getResultSetConcurrency() == java.sql.ResultSet.CONCUR_UPDATABLE) {
    			return  new UpdateableResultSet(controller, logger);
    		} else {
    	    	resultSetType = statement.getResultSetType();
    	    	switch (resultSetType) {
				case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE:
	                case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE:
	                    return new ScrollableResultSet(controller, logger); //Scrollable, read-only
	                default:
                      //anything else is forward only
	    		}
    		} 
    	} 
    	//  Default is a simple forward scrolling r/o result set
    	return  new ForwardOnlyResultSet(controller, logger);
    }
    
    
    /**
     * Builds a default ResultSet associated with the statement
     * controller given.
     * @param controller StatementController 
     * @param logger  Log
     */
    protected ResultSet(StatementController controller, Log logger)
    {
		// The log must be non-null, because several methods call it without a check.
		this.log = logger;
        m_controller = controller;
        
        if (controller != null) {
            // The fetch size and direction are copied once here, so later changes to the statement
            // do not reach this result set.
            m_nFetchSize = m_controller.getStatement().getFetchSize();
            m_nFetchDirection = m_controller.getStatement().getFetchDirection();
        }
    }


    /**
     * Sets the total number of rows in the result set.
     * @param rc
     */
    public void setNumberOfRows(int rc)
    {
        // The activity count is the raw row count. getRowCount caps it by maxRows and by the total
        // once the last row has been fetched.
        m_nActivityCount = rc;
    }

    public int getNumberOfRows()
    {
        return m_nActivityCount;
    }

    /**
     * This method returns the value current number of rows in the result set.
     * It is affected by whether the last row has been fetched
     * and/or if a maxRows constraint is in effect.
     * @return int
     */
    protected int getRowCount()
    {
        // Retrieve the maximum number of rows allowed, if any.
        int nMaxRows = (m_controller == null) ? 0 : m_controller.getStatement().getMaxRows();

        // Compute usable row count; ie., minimum of fetched rows and maxRows.
        int nRowCount = (nMaxRows > 0) ? Math.min(nMaxRows, m_nActivityCount) : m_nActivityCount;

        // If the last row has been fetched, the largest value
        // possible is the total number of rows known to be available.
        if (m_nTotalAvailableRowCount >= 0)
            nRowCount = Math.min(nRowCount, m_nTotalAvailableRowCount);

        // With maxRows 100, an activity count of 500 and 80 rows actually available after the last
        // fetch, the result is 80.
        return nRowCount;
    }

    /**
     * * Be aware that columnIndex are one-based, but our internal arrays are zero based.
     * <P/>All accesses into the current row's values should result from a
     * call to this method.
     * It updates m_bWasNull
     * @param columnIndex int
     * @return Object the requested object
     */
    public Object getObject(int columnIndex)
    {
        // Since the rowCurrent is initially null, the value below will also
        // be null if no row has been fetched yet or the last external request
        // has hit the end of the result set.
        Object object   = (m_rowCurrent == null) ? null : m_rowCurrent.getValue(columnIndex - 1);  //zero-based index
        // A missing current row also counts as null here, so wasNull reports true after a move off
        // the ends of the result set.
        m_bWasNull      = (object == null);
        return object;
    }

    /**
     * This method is invoked when adding rows to the cached rowset.
     * <UL>
     * <LI>m_listFetchedRows is a List of the cached result set rows.  Each
     * entry of the List is a ResultSetRow object.
     * <LI>m_rowCurrent refers to an element/row in the above list and will
     * be the row that most getter methods will be referencing for their
     * column values.
     * </UL>
     *  
     * @param row 	ResultSetRow
     */
    public void addResultSetRow(ResultSetRow row)
    {
        m_listFetchedRows.add(row);

        // The row is appended after the current cached rows, so callers must add rows in
        // row-number order for goToRow's index arithmetic to hold.
        if (log.isDebugEnabled())
            log.debug("ResultSet.addResultSetRow added row with " + row.size() + " columns; m_listFetchedRows.size=" + m_listFetchedRows.size());
    }

    
    /////////////////////////////////////////////////////

    public boolean isMoreToFetch()
    {
        return m_bMoreToFetch;
    }


    /****
     * Indicates to the ResultSet if there are more rows on the server that
     * could potentially be fetched.
     * 
     * @param bMoreToFetch true if more rows can be retrieved, false otherwise.
     */
    public void setMoreToFetch(boolean bMoreToFetch)
    {
        // Set flag and print debugging message.
        m_bMoreToFetch = bMoreToFetch;
        if (log.isDebugEnabled())
            log.debug("ResultSet.setMoreToFetch m_bMoreToFetch=" + m_bMoreToFetch + " this=" + this);
    }

    
    /***
     * Used by methods in ResultSet to move to a particular row.  It will be called
     * to navigate a scrollable result set, or to move to the next row of a non-
     * scrollable one.<p>
     * The method determines whether or not the row is part of the cached rowset or
     * if the rowset must be re-fetched starting at that row number.  If the row
     * can just be read from the cached row set, the 'current row' object is
     * simply adjusted to point to that row.<p>
     * 
     * If the row needs to be fetched from the system, it behaves differently 
     * depending on whether the object is to be moved sequentially (next) or 
     * non-sequentially (scrollable cursor).
     * <br>Sequentially: empty the cached rowset, ask the
     * Controller to fetch from the last fetched row, and then adjust the current
     * row object to point to the requested row.<p>
     * 
     * Non-sequentially: the desired row number is set on the historical
     * StatementContinueState before the Controller is run.<p>
     * 
     * @param nAbsolute
     * @return boolean true if the row could be retrieved, false otherwise
     * @throws SQLException
     */
    protected boolean goToRow(int nAbsolute) throws SQLException {
    	// Stays true unless a row is reached, so an early return from the lock check or the range
    	// check reports no row.
    	boolean bInvalidRow = true;

    	// Ensure that the Statement doesn't have its resources freed while
    	// this method is in progress.
    	try {
    		// Acquire a lock on the Statement, if it is open, else return false.
    		if (m_controller != null) {
    			// When registration fails because the session has begun cleaning up its
    			// statements, the method returns false without moving the cursor.
    			if (!m_controller.getSession().registerStatement(m_controller.getStatement())) {
    				if (log.isDebugEnabled())
    					log.debug("ResultSet.goToRow: TDSession cleanup of Statements has already started");
    				return false;
    			} else {
    				if (log.isDebugEnabled())
    					log.debug("ResultSet.goToRow: TDSession cleanup of Statements has not started");
    			}
    		}

    		// The current row is dropped before the range check, so a move to either end leaves
    		// getObject returning null and getRow returning 0.
    		m_rowCurrent = null;
    		int nRowCount = getRowCount();

    		// The target is clamped to the range 0 to rowCount+1. With 10 usable rows, goToRow(-3)
    		// lands on 0 and goToRow(50) lands on 11, which are the before-first and after-last
    		// positions.
    		if (nAbsolute < 0 )
    			m_nCurrentRowNumber = 0;
    		else
    			if (nAbsolute > nRowCount+1)
    				m_nCurrentRowNumber  = nRowCount+1;
    			else
    				m_nCurrentRowNumber = nAbsolute;

    		boolean bBeforeFirstRow = (m_nCurrentRowNumber == 0);
    		boolean bAfterLastRow   = (m_nCurrentRowNumber == (nRowCount+1));
    		bInvalidRow     = (bBeforeFirstRow || bAfterLastRow);

    		if (log.isDebugEnabled())
    			log.debug("ResultSet.goToRow"
    					+" nAbsolute=" + nAbsolute
    					+" bBeforeFirstRow=" + bBeforeFirstRow
    					+" bAfterLastRow=" + bAfterLastRow
    					+" bInvalidRow=" + bInvalidRow
    					+" nRowCount=" + nRowCount);


    		if (bInvalidRow)
    			return false;


    		//  Compute the first row beyond the cached rowset.
    		int nBeyondFetchedRowNumber = m_nFirstFetchedRowNumber + m_listFetchedRows.size();
    		// The cache holds rows firstFetched through firstFetched+size-1. With firstFetched 21
    		// and 5 cached rows, rows 21 to 25 are served from memory and row 26 needs a fetch.
    		boolean bAlreadyFetched  = (m_nCurrentRowNumber >= m_nFirstFetchedRowNumber)
    		&& (m_nCurrentRowNumber <  nBeyondFetchedRowNumber);

    		if (log.isDebugEnabled())
    			log.debug("ResultSet.goToRow"
    					+" m_nCurrentRowNumber=" + m_nCurrentRowNumber
    					+" m_nFirstFetchedRowNumber=" + m_nFirstFetchedRowNumber
    					+" m_listFetchedRows.size=" + m_listFetchedRows.size()
    					+" nBeyondFetchRowNumber=" + nBeyondFetchedRowNumber
    					+" bAlreadyFetched=" + bAlreadyFetched);

    		//  If the row being pointed to is NOT already in the cache, then go fetch
    		//  the rows.
    		if (!bAlreadyFetched) {
    			// The cache is restarted at the target row, so the rows added by the controller
    			// run are indexed relative to it.
    			m_listFetchedRows.clear();
    			m_nFirstFetchedRowNumber = m_nCurrentRowNumber;


    			// The session lock is released in the finally below on every path, including after
    			// an interruption.
    			try {
    				//  lock this session until we fetch the row(s) we need
    				//  make sure we release the lock in the finally block
    				m_controller.getSession().acquireSessionLock();

    				//  If we need to get the next row, then fetch it.  No need to
    				//  tell controller of next record since it will figure that out
    				//  from the current statement state.
    				if (m_nCurrentRowNumber == nBeyondFetchedRowNumber) {
    					// The target is the row just past the cache, so the controller continues
    					// the fetch from its current position and no row position is sent.
    					log.debug("ResultSet.goToRow fetching sequentially");
    				} else {
    					//The state should be a StatementContinueState so set the next Row
    					StatementContinueState histState
    					= (StatementContinueState)m_controller.getHistoricalState();

    					// A non-sequential move needs the historical continue state to carry the
    					// row position. Without that state the move fails with an unchecked
    					// exception.
    					if (histState == null) {
    						throw new IllegalStateException ("Unable to send a ROWPOSITION parcel" +
    						" due to null historical state");
    					}

    					if (log.isDebugEnabled())
    						log.debug("ResultSet.goToRow sending a ROWPOSITION parcel for row " + m_nCurrentRowNumber);
    					// The historical state is cast without a type check. A state of another
    					// type fails here with a ClassCastException.
    					histState.setDesiredRowNumber(m_nCurrentRowNumber);
    				} //else

    				if (log.isDebugEnabled())
    					log.debug("ResultSet.goToRow: before m_controller.run: hist state="+ m_controller.getHistoricalState());

    				//  Set statement state to in-process while the fetch runs.
    				if (m_controller != null)
    					m_controller.getStatement().changeStatementState(2);

    				//  Continue the fetch after setting up controller
    				m_controller.run();
    				
    				if (log.isDebugEnabled())
    					log.debug("ResultSet.goToRow: after m_controller.run: hist state="+ m_controller.getHistoricalState());

    			} catch (InterruptedException e) {
    				//  An interruption of the fetch or the lock acquisition is reported to the caller.
    				Thread.currentThread().interrupt();
    				throw new SQLException("Interrupted while fetching rows", e);
    			} finally {
    				// The null checks here come after m_controller has already been dereferenced
    				// above, so they never change the outcome on this path.
    				if (m_controller != null) {
    					// Mark the statement as needing a fetch again, unless cleanup has begun.
    					if (!m_controller.getSession().isCleanUpStatementsStarted())
    						m_controller.getStatement().changeStatementState(1);
    				}
    				// This release runs even if the controller run throws, so the session is never
    				// left locked.
    				m_controller.getSession().releaseSessionLock();
    			}
    		}

    		//  Advance the current row object to be the object that was
    		//  just fetched.
    		m_rowCurrent = (ResultSetRow) m_listFetchedRows.get(m_nCurrentRowNumber - m_nFirstFetchedRowNumber);
    	} finally {
    		// Release the lock on the Statement, if necessary.
    		if (m_controller != null)
    			m_controller.getSession().unregisterStatement(m_controller.getStatement());
    	}

    	// The get above throws if the controller run added no row for the target position. An
    	// interruption is reported as an SQLException before the get is reached.
    	return true;
    }

    /**
     * Returns this ResultSet's metadata.
     * @return TeraResultSetMetaData
     */
    public TeraResultSetMetaData getMetaData()
    {
    	return m_rsmd;
    }

    /**
     * Sets the ResultSetMetaData.
     * @param rsmd MetaData for this ResultSet
     */
    public void setMetaData(TeraResultSetMetaData rsmd)
    {
        m_rsmd = rsmd;
    }

    /**
     * Returns the controller that is associated with this object
     * @return StatementController
     */
    public StatementController getStatementController()
    {
        return m_controller;
    }

    /**
     * This method will close the ResultSet, and the statement's request
     * once all of the statement's result sets are closed.
     */
    public void close() throws SQLException
    {
        internalClose(false);
    }

    /**
     * Finalization closes with finalizing set to true, and that flag is passed on to closeRequest.
     */
    protected void finalize()
    {
        try {
            // Any exception here is swallowed, because a finalizer cannot usefully report one.
            internalClose(true);
        } catch (Throwable e) {
            // Nothing can be done about a failure during garbage collection.
        }
    }

    /**
     * This function will actually implement closing. It is also called
     * from our finalize method.
     */
    public void internalClose(boolean finalizing) throws SQLException
    {
    	//  Lock on either the statement (if there is one), or on this
    	synchronized (m_controller != null ? m_controller.getStatement() : (Object) this)
    	{
    		if (log.isDebugEnabled())
    			log.debug("ResultSet.close: upon entry m_bResultSetClosed="+m_bResultSetClosed+", this="+this);

    		// Return immediately if the result set has been previously closed.
    		if (m_bResultSetClosed)
    			return;

    		// Indicate that the result set has been closed.
    		m_bResultSetClosed = true;

    		// The closed flag is set before the LOB statements are closed, so a reentrant or
    		// concurrent close returns early instead of repeating the work.
    		log.debug("Closing open LOB statements");

    		// Close the LOB Statement objects associated with this result set...
    		while ( ! m_listLobStatements.isEmpty() ) {
    			// Each LOB statement is removed before it is closed, so one failing close is
    			// logged and does not stop the rest.
    			LobStatement stmt = (LobStatement)m_listLobStatements.removeFirst();
    			try {
    				stmt.close();
    			} catch (Exception e) {
    				log.info(e);
    			}
    		}

    		//  If all of the result sets from the statement are closed, we need to let the
    		//  statement know so it can close the request.
    		if (m_controller != null) {
    			// The statement's request is closed only after its last open result set closes.
    			boolean areAllResultSetsClosed = m_controller.getStatement().getResults().areAllResultSetsClosed();

    			if (log.isDebugEnabled())
    				log.debug("ResultSet.close: areAllResultSetsClosed=" +areAllResultSetsClosed+", this="+this);

    			if (areAllResultSetsClosed)
    				m_controller.getStatement().closeRequest(finalizing);
    		}
    	}
    }


    /**
     * This method will get if the last value field read using one of the get()
     * methods was SQL NULL
     * @return boolean; true if value is SQL NULL; false if not
     */
    public boolean wasNull()
    {
        return m_bWasNull;
    }

    public void addLobStatement(LobStatement stmt)
    {
        m_listLobStatements.add(stmt);
    }

    public void removeLobStatement(LobStatement stmt)
    {
        m_listLobStatements.remove(stmt);
    }

    /////////////////////////////////////////////////////
    
    public abstract boolean absolute(int row) throws SQLException;

    public abstract void afterLast() throws SQLException;

    public abstract void beforeFirst() throws SQLException;

    public abstract boolean first() throws SQLException;

    public int getFetchDirection()
    {
        return m_nFetchDirection;
    }

    public int getFetchSize()
    {
        return m_nFetchSize;
    }

    public int getRow()
    {
    	// if m_rowCurrent is not initialized yet
    	if (m_rowCurrent == null)
    		return 0;
    	
        // Positions 0 and rowCount+1 always leave the current row null, so this returns 0 at
        // either end.
        return m_nCurrentRowNumber;
    }

    public abstract int getType() throws SQLException;

    public boolean isAfterLast() throws SQLException
    {
        // Both this and isLast recompute the row count, whose value can shrink once the last row
        // has been fetched.
        return (m_nCurrentRowNumber > getRowCount());
    }

    public boolean isBeforeFirst()
    {
        return (m_nCurrentRowNumber == 0);
    }

    public boolean isFirst()
    {
        return (m_nCurrentRowNumber == 1);
    }

    public boolean isLast() throws SQLException
    {
        return (m_nCurrentRowNumber == getRowCount());
    }

    public abstract boolean last() throws SQLException;

    public boolean next() throws SQLException
    {
        // From the after-last position, the target is clamped back to rowCount+1, so repeated
        // calls keep returning false.
        return goToRow(m_nCurrentRowNumber + 1);
    }

    public abstract boolean previous() throws SQLException;

    public void refreshRow() throws SQLException
    {
    }

    public abstract boolean relative(int rows) throws SQLException;

    public void setFetchDirection(int direction) throws SQLException
    {
        //  Don't allow the setting of the direction to anything other than forward
        //  on a forward only cursor
        if (getType() == java.sql.ResultSet.TYPE_FORWARD_ONLY && direction != java.sql.ResultSet.FETCH_FORWARD) {
            // Forward-only result sets accept only FETCH_FORWARD.
            throw ErrorFactory.makeDriverJDBCException("TJ320");
        }

        m_nFetchDirection = direction;
    }

    public void setFetchSize(int rows) throws SQLException
    {
        int maxRows = (m_controller == null) ? 0 : m_controller.getStatement().getMaxRows();

        // The size has to be non-negative and not more than the max rows, if set
        if (rows < 0 || (maxRows > 0 && rows > maxRows)) {
            // With maxRows 50, a fetch size of 60 is rejected, while 0 is always accepted.
            throw ErrorFactory.makeDriverJDBCException("TJ321", rows);
        }

        this.m_nFetchSize = rows;
    }

    /**
     * Called when there are no more rows to fetch; records the total
     * number of rows available.
     */
    public void lastRowFetched()
    {
        // This must be called after the final rows are added. With firstFetched 21 and 5 cached
        // rows, the total is 25.
        m_nTotalAvailableRowCount = m_nFirstFetchedRowNumber + m_listFetchedRows.size() - 1;

        if (log.isDebugEnabled())
            log.debug("ResultSet.lastRowFetched m_nTotalAvailableRowcount=" + m_nTotalAvailableRowCount);
    }

    public boolean isClosed() {
    	return m_bResultSetClosed;
    }
}
