package com.norsarel.teradata.jdbc_4;

import com.norsarel.teradata.TeraResultSetMetaData;
import com.norsarel.teradata.jdbc_4.ifsupport.EscapeUtil;
import com.norsarel.teradata.jdbc_4.ifsupport.LocalEscapeFunctions;
import com.norsarel.teradata.jdbc_4.ifsupport.Result;
import com.norsarel.teradata.jdbc_4.ifsupport.Results;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.statemachine.ActivityAnalyzer;
import com.norsarel.teradata.jdbc_4.statemachine.StatementAbortState;
import com.norsarel.teradata.jdbc_4.statemachine.StatementCancelState;
import com.norsarel.teradata.jdbc_4.statemachine.StatementController;
import com.norsarel.teradata.jdbc_4.util.ErrorAnalyzer;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.JDBCBatchUpdateException;
import com.norsarel.teradata.jdbc_4.util.JDBCException;
import com.norsarel.teradata.jdbc_4.util.Mutex;
import com.norsarel.teradata.jdbc_4.util.TaskInterrupter;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A statement that sends SQL requests over a TDSession. Each execution first closes the previous
 * results, then runs a StatementController under the session lock, with state kept in the inner
 * StatementState.
 */
public class Statement {
   private TDPacket lnkTDPacket;
   protected TDSession session;
   private boolean inTransaction;
   private Collection batch;
   private Results results;
   private ResultSet m_rsOutParams;
   private SQLWarning warning;
   /**
    * Zero for queryTimeout, maxRows and maxFieldSize means no limit. The fetch direction starts as
    * forward.
    */
   private int queryTimeout = 0, maxRows = 0, maxFieldSize = 0, resultSetType,
               resultSetConcurrency, fetchSize = 0, fetchDirection = java.sql.ResultSet.FETCH_FORWARD;
   private StatementState statementState;
   private TaskInterrupter taskInterrupter;
   private long statementStartTime;
   private Thread executingThread;

   private int currentRequestNumber = 0;
   private boolean abortLobTransfer = false;
   protected boolean escapeProcessing = true;
   private boolean m_bRequestClosed = false;

   private GeneratedKeys generatedKeys;

   /**
    *  Holds the MetaData objects for the multiple result sets.
    */
   private MetaDataList metaDataList;
   protected Log log;
   // set to true when the JVM calls the finalize() method
   private boolean m_isFinalized = false;

   public Statement(TDSession conn, int type, int con, GeneratedKeys generatedKeys) throws JDBCException {
      // only read-only concurrency is supported; downgrade with a warning
      if (con == java.sql.ResultSet.CONCUR_UPDATABLE) {
         con = java.sql.ResultSet.CONCUR_READ_ONLY;
         conn.addWarning(ErrorFactory.makeSQLWarning("TJ367"));
      }

      // See if the requested result set type is supported; if it is not supported, we'll generate a warning.
      if (type == java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE && !conn.isPositioningSupported()) {
         type = java.sql.ResultSet.TYPE_FORWARD_ONLY;
         conn.addWarning(ErrorFactory.makeSQLWarning("TJ368"));
      }

      /*
       TYPE_SCROLL_SENSITIVE is never supported. If the server supports positioning the result set
       is downgraded to TYPE_SCROLL_INSENSITIVE, otherwise to TYPE_FORWARD_ONLY; a warning is
       generated in both cases.
      */
      if (type == java.sql.ResultSet.TYPE_SCROLL_SENSITIVE) {
         if (conn.isPositioningSupported()) {
            type = java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE;
            conn.addWarning(ErrorFactory.makeSQLWarning("TJ369"));
         }
         else if (conn.isPositioningSupported() == false) {
            type = java.sql.ResultSet.TYPE_FORWARD_ONLY;
            conn.addWarning(ErrorFactory.makeSQLWarning("TJ370"));
         }
      }

      session = conn;
      log = session.getLog();

      batch = new ArrayList();
      results = new Results(log);

      this.resultSetType = type;
      this.resultSetConcurrency = con;
      this.generatedKeys = generatedKeys;

      // The fetch size starts from the session's value and may later be overridden through
      // setFetchSize.
      this.fetchSize = session.getFetchSize();

      statementState = new StatementState();

   }

   public ResultSet getResultSet() throws JDBCException {
      //if this is a call statement or a regular query statment then
      // retrive the first result in the chain.- otherwise null rs.
      if (results.getResultType() == 2 || results.getResultType() == 3)
         return results.getResult().getResultSet();
      else
         return null;
   }

   /**
    *  return object that supports local escape functions
    */
   public LocalEscapeFunctions getLocalEscapeFunctions() {
      return session;
   }

   /**
    *  Reinitializes the results with the given result set.
    */
   public void setResultSet(ResultSet rs) {
      // Earlier results are dropped so that the given result set becomes the only one.
      results.reinit();
      results.addResult(null, new Result(rs));
   }

   /**
    *  Return the GeneratedKeys
    */
   public GeneratedKeys getGeneratedKeys() {
      return generatedKeys;
   }

   /**
    *  Set the GeneratedKeys
    */
   public void setGeneratedKeys(GeneratedKeys generatedKeys) {
      this.generatedKeys = generatedKeys;
   }

   /**
    *  Whether or not to capture generated keys
    */
   public boolean returnGeneratedKeys() {
      // Capture is requested whenever a GeneratedKeys object is present, whatever that object
      // itself reports.
      return generatedKeys != null;
   }

   /**
    *  Add the passed in MetaData object to the MetaDataList class. This list is used to
    *  return the MetaData for MultiSet results.
    */
   public void addMetaData(TeraResultSetMetaData md) {
      // The list is created lazily. executeUpdate resets it before a generated-keys prepare;
      // otherwise entries build up over the statement's life.
      if (metaDataList == null) {
         metaDataList = new MetaDataList();
      }
      metaDataList.addMetaData(md);
   }

   /**
    *  return the metadata list for the result sets of this query.
    */
   public MetaDataList getMetaDataList() {
      return metaDataList;
   }

   /**
    * Returns the ResultSet to be populated with a call statement's output parameters
    */
   public ResultSet getOutParamResultSet() {
      return m_rsOutParams;
   }

   /**
    *  Sets the ResultSet to be populated with a call statement's output parameters.
    */
   public void setOutParamResultSet(ResultSet rsOutParamResultSet) {
      m_rsOutParams = rsOutParamResultSet;
   }

   public synchronized boolean execute(String sql) throws SQLException {
      // if escape processing is on then scan and remove escape sequences
      sql = EscapeUtil.nativeSQL(sql, escapeProcessing, getLocalEscapeFunctions());

      // The mode byte changes only when generated keys are wanted. The values are passed to the
      // controller as they stand.
      int mode = 66;
      // if we need teh generated keys then switch to another command
      if (generatedKeys != null && generatedKeys.returnGeneratedKeys()) {
         // The prepare request runs through executeStatement as well, so its results are reset by
         // the execution that follows.
         prepareRequest(sql, 3, (byte) 80);
         mode = 69;
      }
      executeStatement(new StatementController(this, session, sql), 3, (byte) mode);
      // True only when the first result has type 2, the result-set type tested in getMoreResults.
      return results.getResult(0).getType() == 2;
   }

   public synchronized ResultSet executeQuery(String sql) throws SQLException {
      // if escape processing is on then scan and remove escape sequences
      sql = EscapeUtil.nativeSQL(sql, escapeProcessing, getLocalEscapeFunctions());
      try {
         // Only executeQuery registers the statement with the session. The finally block
         // unregisters it even when the query throws.
         session.registerStatement(this);

         executeStatement(new StatementController(this, session, sql), 2, (byte) 66);

         return results.getResult().getResultSet();
      }
      finally {
         session.unregisterStatement(this);
      }
   }

   /**
    *  Runs the given controller under the session lock, starting the query timer if needed.
    */
   protected void executeStatement(StatementController statementController, int returnMatrixExpected, byte mode) throws SQLException {
      // The order matters. initStatement, the timer, the session lock, session permission, the
      // abort check, then the run. The lock is always released and the state is always left
      // INACTIVE.
      log.debug("executeStatement() enter");

      // The statement may be reused, so go get ready
      initStatement();

      // Start a timer if a query timeout was specified
      if (queryTimeout > 0) {
         log.debug("executeStatement() non-zero queryTimeout - creating timeout thread with timer=" + queryTimeout);
         // The interrupter targets the calling thread, the same thread initStatement records as
         // the executing thread.
         taskInterrupter = new TaskInterrupter(Thread.currentThread(), this);
         session.setTimer(taskInterrupter, queryTimeout);
      }

      // Get the session lock so that other threads don't cause problems
      // while this Statement is coming to completion.
      try {
         session.acquireSessionLock();
      }
      catch (InterruptedException e) {
         log.debug("executeStatement() interrupted");
         // If the wait for the lock is interrupted, nothing is held yet, so this throw happens
         // outside the block that releases the lock.
         throw ErrorAnalyzer.analyzeInterrupt(getState(), e);
      }

      try {
         statementController.setResultTypeExpected(returnMatrixExpected);
         statementController.setMode(mode);

         // Get permission for the request to run.
         try {
            session.beforeExecuteStatement();
         }
         catch (InterruptedException e) {
            throw ErrorAnalyzer.analyzeInterrupt(getState(), e);
         }

         //Stuff may have happened while we were waiting; verify conditions permit
         // continuing with the request.
         checkAborted("prior to executing the statement request");

         try {
            // REQUEST_SENT is set before run(), so a cancel() arriving during the run sends an
            // ABORT request instead of interrupting the thread.
            changeStatementState(StatementState.REQUEST_SENT);
            statementController.run();
         }
         catch (JDBCException e) {
            log.info(e);
            try {
               // The session is still told the request ended, and is passed the error code of the
               // failure.
               session.afterExecuteStatement(e.getErrorCode());
            }
            catch (JDBCException ee) {
               log.info(ee);
               // The follow-up error is chained behind the original, so the caller sees the first
               // failure first.
               e.setNextException(ee); // Only report it after we report the earlier error
            }
            // The state returns to INACTIVE before the throw, so a failed statement can be
            // executed or closed again.
            changeStatementState(StatementState.INACTIVE);
            throw ErrorAnalyzer.analyzeError(e);
         }

         try {
            // Zero reports success to the session. The finally block leaves the state INACTIVE
            // even if this call throws.
            session.afterExecuteStatement(0);
         }
         finally {
            changeStatementState(StatementState.INACTIVE);
         }

      }
      finally {
         // We need to be sure that no exceptions prevent release of the session's MUTEX
         // so that other statements can be allowed to run.
         session.releaseSessionLock();
         log.debug("executeStatement() exit");
      }
   }

   /**
    *  Throws if the statement was aborted or timed out before the request was sent.
    */
   private void checkAborted(String when) throws JDBCException {
      // This records whether the lock was actually taken, so it is released only when it was held.
      boolean dolock = false;
      JDBCException ee = null;
      try {
         statementState.acquireStatementStateLock();
         dolock = true;
      } catch (InterruptedException e1) {
         log.debug("executeStatement() was interrupted " + when);
      }
      // If cancel() was called before we got here, we shouldn't submit the request.
      if (!statementState.isState(StatementState.ACTIVE)) {
         if (statementState.isState(StatementState.ABORTED)) {
            ee = ErrorFactory.makeDriverJDBCException("TJ057");
         }
         else if (statementState.isState(StatementState.TIMEOUT)) {
            ee = ErrorFactory.makeDriverJDBCException("TJ159", "StatementState.TIMEOUT " + when);
         }
      }
      if(dolock) statementState.releaseStatementStateLock();
      // The exception is thrown after the lock is released, so a failure here never leaves the
      // state lock held.
      if(ee != null) throw ee;
   }

   public void changeStatementState(int newState) {
      // An interrupted wait is ignored, and the state is set and the lock released anyway.
      try {
         statementState.acquireStatementStateLock();
      }
      catch (InterruptedException e) {
      }
      statementState.setState(newState);
      statementState.releaseStatementStateLock();
   }

   /**
    *  This will be the regular close - will be called directly by the application
    */
   public synchronized void close() throws SQLException {
      internalClose(false);
   }

   /**
    *  Called by the JVM when finalizing
    */
   protected void finalize() {
      try {
         // Any failure during finalization is swallowed, because nothing can be reported from the
         // finalizer thread.
         internalClose(true);
      }
      catch (Throwable t) {
         // ok to ignore this
      }
   }

   /**
    *  This method is called by both the close() method and the finalize() method so in order
    *  to differentiate between the two cases, the 'finalizing' flag is passed in.
    */
   public synchronized void internalClose(boolean finalizing) throws SQLException {
      // set the flag to true if we are really in the finalize() method
      if (finalizing)
         m_isFinalized = true;

      // A CREATED statement has nothing to release. This is why the close() inside initStatement
      // is harmless on the first execution.
      if (getState() == StatementState.CLOSED || getState() == StatementState.CREATED) {
         // Already closed or never executed
         return;
      }

      if (m_rsOutParams != null) {
         m_rsOutParams.close();
      }

      // Only results of type 2 hold result sets that need closing. Update counts are skipped.
      for (int i = 0; i < results.getResultsSize(); i++) {
         if (results.getResultType(i) == 2) {
            results.getResult(i).getResultSet().internalClose(finalizing);
         }
      }

      // perform the Statement.close() by actually sending a 'cancel' request to the server
      if (session.isLobSupported())
         closeRequest(finalizing);

      executingThread = null;

      warning = null;
      results.reinit();
      batch.clear();
      m_rsOutParams = null;
      // CLOSED is set last. Until then a second close sees an open state and repeats the cleanup.
      changeStatementState(StatementState.CLOSED);

   }

   /**
    *  Internal method used to send a 'cancel' request to the server during statement close.
    *  The 'finalizing' flag tells whether this is called from finalize().
    */
   public synchronized void closeRequest(boolean finalizing) throws SQLException {
      if (finalizing) {
         m_isFinalized = true;
      }

      if (log.isDebugEnabled())
         log.debug("Statement.closeRequest: upon entry m_bRequestClosed=" + m_bRequestClosed + ", this=" + this);

      // The request is cancelled at most once per execution. initStatement clears this flag for
      // the next request.
      if (m_bRequestClosed)
         return;
      // The flag is set before sending, so a cancel that fails or is interrupted is still not
      // retried by a later close or by finalize.
      m_bRequestClosed = true;
      if (log.isDebugEnabled())
         log.debug("Statement.closeRequest: now m_bRequestClosed=" + m_bRequestClosed + ", this=" + this);
      StatementController statementController = new StatementController(session);
      statementController.setStatement(this);
      try {
         log.debug("closeRequest() enter - requesting session lock");
         session.acquireSessionLock();
         statementController.setHistoricalState(new StatementCancelState(statementController));
         // The cancel targets the request number recorded for this statement, which initStatement
         // resets to zero.
         statementController.setCurrentRequestNumber(currentRequestNumber);

         log.debug("closeRequest() preparing to send cancel to the server");
         statementController.run();
      }
      catch (InterruptedException ie) {
         // If the wait for the lock is interrupted, no cancel is sent. The finally block still
         // calls releaseSessionLock.
         return;
      }
      finally {
         log.debug("closeRequest() exit - releasing the session lock");
         session.releaseSessionLock();
      }
   }

   public synchronized void prepareRequest(String sql, int returnMatrixExpected, byte mode) throws SQLException {
      StatementController statementController = new StatementController(this, session, sql);
      // We don't want to leave this request with an active response that needs
      // to be cleaned up.
      statementController.setUseKeepResponse(false);
      executeStatement(statementController, returnMatrixExpected, mode);
   }

   public synchronized int executeUpdate(String sql) throws SQLException {
      // if escape processing is on then scan and remove escape sequences
      sql = EscapeUtil.nativeSQL(sql, escapeProcessing, getLocalEscapeFunctions());

      // if we need teh generated keys then switch to another command
      if (generatedKeys != null && generatedKeys.returnGeneratedKeys()) {
         metaDataList = null;
         prepareRequest(sql, 3, (byte) 80);
         // now check to see if the statement sql has been verified to be a DML statement
         // or DDL statement that we support prior to any actual execution
         // the meta data list should only have a single statement
         if (!ActivityAnalyzer.update(getMetaDataList().getFirstMetaData().getActivityType()))
            throw ErrorFactory.makeDriverJDBCException("TJ389");
      }
      executeStatement(new StatementController(this, session, sql), 1, (byte) 69);
      return results.getResult().getUpDateCount();
   }

   // static utility method to be used if we want to submit a session level statement
   public static void executeSessionCommand(TDSession session, String sql, boolean acquireSessionLock) throws SQLException {
      // A separate statement is used so that the caller's statements and results are left
      // untouched.
      Statement utilityStatement = session.createStatement(java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
      if (acquireSessionLock) {
         try {
            // An interrupted lock wait is ignored and the command still runs. The finally block
            // still releases the lock when one was requested.
            session.acquireSessionLock();  // no exception handling - best attempt
         }
         catch (InterruptedException ie) {

         }
      }
      try {
         StatementController utilityController = new StatementController(utilityStatement, session, sql);
         utilityController.setMode((byte) 69);
         utilityController.setResultTypeExpected(1);
         utilityController.setUseKeepResponse(false);
         utilityController.run();
      }
      finally {
         if (acquireSessionLock)
            session.releaseSessionLock();
      }
   }

   public void addWarning(SQLWarning warning) {
      // Warnings form a chain: the first becomes the head, and later ones are passed to
      // setNextWarning on that head.
      if (this.warning == null) this.warning = warning;
      else {
         this.warning.setNextWarning(warning);
      }
   }

   public SQLWarning getWarnings() {
      return warning;
   }

   public void clearWarnings() {
      warning = null;
   }

   public int getMaxFieldSize() {
      return maxFieldSize;
   }

   public void setMaxFieldSize(int maxFieldSize) {
      // Negative values are stored as 0, which means no limit.
      if (maxFieldSize <= 0) {
         this.maxFieldSize = 0;
      }
      else {
         this.maxFieldSize = maxFieldSize;
      }
   }

   public int getMaxRows() {
      return maxRows;
   }

   public void setMaxRows(int max) {
      // Negative values are stored as 0, which means no limit.
      if (max <= 0) {
         this.maxRows = 0;
      }
      else {
         this.maxRows = max;
      }
   }

   public void setEscapeProcessing(boolean enable) {
      this.escapeProcessing = enable;
   }

   public int getQueryTimeout() {
      return queryTimeout;
   }

   /**
    *  This method will return true if the JVM calls the finalize() method
    */
   public boolean isFinalized() {
      return m_isFinalized;
   }

   public void setQueryTimeout(int seconds) {
      // The value is not checked. Zero disables the timer, and the timer is started only for
      // positive values.
      queryTimeout = seconds;
   }

   public void addBatch(String sql) {
      batch.add(sql);

   }

   public void clearBatch() {
      batch.clear();
   }

   public int[] executeBatch(String sql, int batchCount) throws SQLException {
      // if escape processing is on then scan and remove escape sequences
      sql = EscapeUtil.nativeSQL(sql, escapeProcessing, getLocalEscapeFunctions());
      try {
         StatementController statementController = new StatementController(this, session, sql);
         // We don't want to leave this request with an active response that needs
         // to be cleaned up.
         statementController.setUseKeepResponse(false);
         executeStatement(statementController, 5, (byte) 69);
      }
      catch (JDBCException e) {
         // The array has one entry for each batched statement, and every entry is marked
         // EXECUTE_FAILED, because a failed request gives no per-statement outcome.
         int[] bResults = new int[batchCount];

         // for all batches failed
         for (int i = 0; i < batchCount; i++)
            bResults[i] = java.sql.Statement.EXECUTE_FAILED;

         // throw BatchUpdateException
         throw new JDBCBatchUpdateException(e, bResults);
      }
      // check for errors in results
      checkResults();
      return results.getUpdateArray();
   }

   public int[] executeBatch() throws SQLException {
      // i counts the statements, and every one is followed by ';'. For example, "A" and "B" give
      // "A;B;" with a count of 2. An empty batch sends "" with a count of 0.
      int i = 0;
      StringBuffer batchBuffer = new StringBuffer();
      for (Iterator it = batch.iterator(); it.hasNext(); i++) {
         batchBuffer.append(it.next());
         batchBuffer.append(';');
      }
      // The batch list is emptied once its statements are collected, so they are sent only once.
      batch.clear();
      return executeBatch(batchBuffer.toString(), i);
   }

   public TDSession getConnection() {
      return session;
   }

   public int getResultSetConcurrency() {
      return resultSetConcurrency;
   }

   public int getResultSetType() {
      return resultSetType;
   }

   public int getFetchDirection() {
      return fetchDirection;
   }

   public void setFetchDirection(int fDirection) throws JDBCException {
      switch (fDirection) {
         case java.sql.ResultSet.FETCH_FORWARD:
         case java.sql.ResultSet.FETCH_REVERSE:
         case java.sql.ResultSet.FETCH_UNKNOWN:
            this.fetchDirection = fDirection;
            break;
         default:
            // Only the three JDBC fetch direction constants are accepted. Any other value raises
            // TJ322 and keeps the previous direction.
            throw ErrorFactory.makeDriverJDBCException("TJ322");
      }
   }

   public int getFetchSize() {
      return fetchSize;
   }

   public void setFetchSize(int fSize) {
      fetchSize = fSize;
   }

   /**
    *  Cancels the statement depending on its current state: a deferred LOB transfer is flagged
    *  to abort, a sent request gets an ABORT request, and an active statement is marked ABORTED
    *  and its executing thread interrupted.
    */
   public void cancel() {
      if (executingThread != null)
         log.debug("cancel() entered: executing thread is: " + executingThread.getName());
      else
         log.debug("cancel() entered but no active thread");
      log.debug("cancel() current statementState is: " + statementState.getState());

      log.debug("cancel() Thread cancelling the Statement: " + Thread.currentThread().getName());

      try {
         log.debug("cancel() trying to get statementStateLock");
         // An interrupted wait still goes ahead and cancels, and the lock is released at the end
         // either way.
         statementState.acquireStatementStateLock();
         log.debug("cancel() have statementStateLock");
      }
      catch (InterruptedException e) {
         // don't get lock but proceed to cancel anyway
      }

      int currentState = statementState.getState();
      switch (currentState) {

         // This flag is cleared again by initStatement at the start of the next execution.
         case StatementState.LOB_SENDING_DEFERRED:
            // Set a flag that is checked during the deferred fetch processing so
            // that it notices the request has been canceled.
            setAbortLobTransfer(true);
            log.debug("cancel() setting flag to abort deferred LOB transfer");
            break;
         case StatementState.REQUEST_SENT:
            try {
               // A request has been sent for the current Statement; send
               // an ABORT so that any un-read response will be ignored.

               log.debug("cancel() StatementState is REQUEST_SENT, preparing to send ABORT request to server");
               StatementController statementController = new StatementController(session);
               statementController.setStatement(this);
               statementController.setResultTypeExpected(4);
               statementController.setHistoricalState(new StatementAbortState(statementController));
               statementController.setCurrentRequestNumber(currentRequestNumber);
               // run() is called on the cancelling thread. It does not go through
               // executeStatement, so no session lock is taken here.
               statementController.run(); // Must be run in this thread
            }
            catch (SQLException e) {
               // Have to catch the error - we can't do anything with it
               log.error("Exception while attempting to cancel statement", e);
            }

            break;
         case StatementState.ACTIVE:

            // If there's an active Statement that should be stopped.
            log.debug("cancel() StatementState is ACTIVE - changing state to ABORTED");
            // ABORTED makes checkAborted throw TJ057 if the execution has not yet sent its
            // request. The interrupt wakes a thread blocked on a lock.
            statementState.setState(StatementState.ABORTED);
            if (executingThread != null) {
               log.debug("cancel() Interrupting executingThread: " + executingThread.getName());
               executingThread.interrupt();
            }

            break;
         default:
            // Any other state, including INACTIVE and CLOSED, has nothing to cancel.
            log.debug("cancel() no request to cancel: StatementState is: " + statementState.getState());

      }
      log.debug("cancel() releasing the StatementState lock");
      statementState.releaseStatementStateLock();
   }

   public void setCursorName(String name) {
      // NOP for now
   }

   /**
    *  Returns the update count of the current result, or -1 if there is no more result
    *  or the current result is not an update count.
    */
   public int getUpdateCount() throws SQLException {
      // Result types 1 and 3 carry an update count. Once no results remain, -1 is returned.
      if (results.moreResults() && (results.getResultType() == 1 || results.getResultType() == 3))
         //means the next result is an update count. return it.
         return results.getResult().getUpDateCount();
      else
         return -1;
   }

   /**
    *  Closes the current result set, if any, and advances to the next result.
    *  Returns true only if the next result is a result set.
    */
   public boolean getMoreResults() throws SQLException {
      //close the current resultset - can't call close because it resets the statement.
      //now check the results for another result set
      if (results.getResultType() == 2)
         results.getResult().getResultSet().close();
      // The results are advanced first. True is returned only if the new current result is a
      // result set, so an update count gives false.
      if (results.getMoreResults() && results.getResultType() == 2)
         return true;
      else
         return false;
   }

   public boolean isInTransaction() {
      return inTransaction;
   }

   public void setInTransaction(boolean it) {
      inTransaction = it;
   }

   /**
    *  Reinitializes the results array that stores and tracks this Statement's results.
    */
   public void initResults() {
      results.reinit();
   }

   public Results getResults() {
      return results;
   }

   /**
    *  Initialize some of the internal variables to help keep track of this Statement.
    */
   private void initStatement() throws SQLException {
      // This check comes before close(), so a closed session fails without touching this
      // statement's state.
      if (session.isClosed())
         throw ErrorFactory.makeDriverJDBCException("TJ188");
      log.debug("initStatement()");
      // JDBC 2 spec says only one active ResultSet is allowed per Statement
      // So close the previous result if it exists. Close() works properly
      // whether the result exists or not.
      close();

      // Start timer for queryTimeout so the time of execution can be measured
      statementStartTime = System.currentTimeMillis();

      statementState.setState(StatementState.ACTIVE);

      // Remember what thread this is on.
      executingThread = Thread.currentThread();

      // Clear all past results for the next request
      results.reinit();

      warning = null;

      m_rsOutParams = null;

      // Initializtion of local variables at start of request.
      currentRequestNumber = 0;
      abortLobTransfer = false;
      // Clearing this lets closeRequest send a cancel again for the new request.
      m_bRequestClosed = false;
   }

   public void acquireStatementStateLock() throws InterruptedException {
      statementState.acquireStatementStateLock();

   }

   public void releaseStatementStateLock() {
      statementState.releaseStatementStateLock();
   }

   public void setState(int newState) {
      statementState.setState(newState);
   }

   public int getState() {
      return statementState.getState();
   }

   public String toString() {
      return super.toString() + "(statecode=" + getState() + " sess=" + session + ")";
   }

   /**
    *  If there is a pending timer action, cancel it.
    */
   public void cancelTimer() {
      if (taskInterrupter != null) {
         taskInterrupter.cancel();
         taskInterrupter = null;
      }
   }

   /**
    *  Return the number of milliseconds still allowed for the running statement, or -1 if the query timer
    *  expired, otherwise 0 if the queryTimeout value is 0.
    */
   public int getRemainingTime() {
      long remainingMillis = 0;
      if (queryTimeout == 0) // 0 means no timeout
         return 0;
      long currentTimeMillis = System.currentTimeMillis();
      // 1000L keeps the multiplication in long. For example, a start of 1000 ms with a 30 s
      // timeout expires at 31000, and at 11000 ms there are 20000 ms left.
      long expdTimeMillis = statementStartTime + (queryTimeout * 1000L);
      if (expdTimeMillis > currentTimeMillis) {
         remainingMillis = expdTimeMillis - currentTimeMillis;
         // The result is capped so the cast to int cannot wrap.
         if (remainingMillis > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
         }
         return (int) remainingMillis;
      }
      else
         return -1;
   }

   /**
    * Checks if any of the server responses resulted in a query result.  If any of the
    * results are ResultSets, a JDBCBatchUpdateException is thrown.
    */
   protected void checkResults() throws JDBCBatchUpdateException {
      for (int i = 0; i < results.getResultsSize(); i++) {
         // One result set anywhere in the batch fails the whole batch, and the update counts
         // gathered so far are reported.
         if (results.getResultType(i) == 2)
            throw new JDBCBatchUpdateException(ErrorFactory.makeDriverJDBCException("TJ191"), results.getUpdateArray());
      }
   }

   public void setCurrentRequestNumber(int currentRequestNumber) {
      this.currentRequestNumber = currentRequestNumber;
   }

   public void setAbortLobTransfer(boolean abortLobTransfer) {
      this.abortLobTransfer = abortLobTransfer;
   }

   public boolean abortLobTransfer() {
      return abortLobTransfer;
   }

   /*=====================StatementState================================== */

   /*
    *  StatementState provides a single place where it is possible to keep track of the current
    *  condition of the statement. A new Statement is CREATED; it becomes ACTIVE when executed,
    *  REQUEST_SENT while the request runs, INACTIVE when finished and CLOSED when closed.
    *  Changes are guarded by the StatementStateLock.
    */
   public class StatementState {
      private int state = CREATED;

      /**
       * This mutex is separate from the object's monitor. The synchronized getters and setters do
       * not take it, so callers lock it around a check followed by a change.
       */
      private Mutex lock = new Mutex("StatementStateLock", log);

      public static final int CREATED = 0,
                              INACTIVE = 1,
                              ACTIVE = 2,
                              REQUEST_SENT = 3,
                              HAVE_RESULTS = 4,
                              CANCEL_SENT = 5,
                              CANCELLED = 6,
                              CLOSED = 7,
                              TIMEOUT = 8,
                              ABORT_TIMEOUT_SENT = 9,
                              ABORT_SENT = 10,
                              ABORTED = 11,
                              LOB_SENDING_DEFERRED = 12;

      StatementState() {
      }

      synchronized void setState(int s) {
         state = s;
         if (log.isDebugEnabled())
            log.debug("StatementState.setState enclosing instance=" + Statement.this);

      }

      synchronized int getState() {
         return state;
      }

      synchronized boolean isState(int tst) {
         return state == tst;
      }

      void acquireStatementStateLock() throws InterruptedException {
         lock.acquire();
      }
      void releaseStatementStateLock() {
         lock.release();
      }
   }
}
