/*
 * Runs a stored-procedure call through the connection's local session. The constructor creates a
 * session callable statement plus a LocalStatementParameters and a TeraLocalResultSet bound to it.
 * Each execute method builds the SQL from the bound parameters, runs it on the session statement,
 * then loads the out-parameter result set and the out-parameter column mapping. Most other methods
 * forward to the session statement, and both batch methods throw.
 */
package com.norsarel.teradata.jdbc_3.ifjdbc_4;

import com.norsarel.teradata.ConnectionOptions;
import com.norsarel.teradata.ErrorMessage;
import com.norsarel.teradata.TeraCallableStatement;
import com.norsarel.teradata.TeraResultSetMetaData;
import com.norsarel.teradata.jdbc_4.CallableStatement;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;

public class TeraLocalCallableStatement extends TeraCallableStatement {
    /**
     * The session-level statement that execution, results, limits, warnings and fetch settings are
     * forwarded to; it is assigned once in initCallableStatement.
     */
    private CallableStatement tdCallableStmt;
    protected Log log;

    TeraLocalCallableStatement(TeraLocalConnection con, String peSql, ConnectionOptions connectionOptions, int rstype, int csType)
            throws SQLException {

        super(con, peSql, connectionOptions);
       log = con.getTDSession().getLog();
        // Sets tdCallableStmt, stmtParams and RS; the execute methods cast stmtParams to
        // LocalStatementParameters and RS to TeraLocalResultSet, so both must stay those local
        // types.
        initCallableStatement(con, peSql, rstype, csType);

    }

    private void initCallableStatement(TeraLocalConnection con, String peSql, int rstype, int csType)
            throws SQLException {

        // rstype and csType pass through unchanged to the session statement.
        tdCallableStmt = con.getTDSession().createCallableStatement(peSql, rstype, csType);

        RS = new TeraLocalResultSet();
        // create StatementParaemters object
        stmtParams = new LocalStatementParameters(peSql, getConnectionOptions(), tdCallableStmt);

        // stmtParams is built around tdCallableStmt, so the parameter sets and data info it
        // produces land in that statement's ParameterProperties.
        stmtParams.initOutputParameters();
        stmtParams.setCallableStatement(this);
        stmtParams.setConnection(con);
        super.setStatementParams(stmtParams);
        ((TeraLocalResultSet) RS).setTeraStatement(this);

        // Parameter metadata comes from the session statement, not from parsing peSql here.
        super.setParameterMarkerMetaData(tdCallableStmt.getParameterMarkerMetaData());
    }

    protected CallableStatement getTdCallableStmt() {
        return tdCallableStmt;
    }// helper method for post processing operations including conversion of
     // ParameterMetaData to ResultSet and setting parameter values.

    private void postProcessResults() throws SQLException {
        ((TeraLocalResultSet) RS).setResultSet(tdCallableStmt.getOutParamResultSet());
        ((LocalStatementParameters) stmtParams).setOutParams();
    }

    public ResultSet executeQuery() throws SQLException {
        // buildStatement marks out-only parameters or replaces out parameters, depending on
        // whether the connection supports out-parameter arguments. When parameters exist, it
        // checks that none is unset and adds the current values to tdCallableStmt before returning
        // the SQL.
        String peSql = ((LocalStatementParameters) stmtParams).buildStatement(tdCallableStmt);
        tdCallableStmt.executeQuery(peSql);
        // Must follow execution: RS takes the out-parameter result set, and setOutParams numbers
        // parameters of type 2 or 3 in order. For example, with parameters IN, OUT, INOUT,
        // parameter 2 maps to column 1 and parameter 3 to column 2.
        postProcessResults();
        // false makes a missing result set come back as an empty one instead of null.
        return internalGetResultSet(false);
    }

    public int executeUpdate() throws SQLException {
        String peSql = ((LocalStatementParameters) stmtParams).buildStatement(tdCallableStmt);
        int x = tdCallableStmt.executeUpdate(peSql);
        postProcessResults();
        return x;
    }

    public boolean execute() throws SQLException {
        String peSql = ((LocalStatementParameters) stmtParams).buildStatement(tdCallableStmt);
        boolean result = tdCallableStmt.execute(peSql);
        postProcessResults();
        return result;
    }

    public ResultSet getResultSet() throws SQLException {
        // true keeps the null return when the session statement has no result set.
        return internalGetResultSet(true);
    }

    private ResultSet internalGetResultSet(boolean isGetResultSet) throws SQLException {

        com.norsarel.teradata.jdbc_4.ResultSet tdrs = tdCallableStmt.getResultSet();
        if (tdrs == null) {
            if (isGetResultSet) {
                return null; //according to spec
            } else {
                // Return an empty result set carrying the statement's metadata
        	    tdrs= com.norsarel.teradata.jdbc_4.ResultSet.createResultSet(tdCallableStmt,null,log);
       

                // The empty result set is given metadata from the connection's session so callers
                // can still query it.
                tdrs.setMetaData(new TeraResultSetMetaData(((TeraLocalConnection) con).getTDSession()));
            }
        }
        // A fresh wrapper on each call, separate from RS, which holds the out-parameter values.
        TeraLocalResultSet trs = new TeraLocalResultSet();
        trs.setTeraStatement(this);
        trs.setResultSet(tdrs);
        return trs;
    }

    public int getUpdateCount() throws SQLException {
        return tdCallableStmt.getUpdateCount();
    }

    public boolean getMoreResults() throws SQLException {
        return tdCallableStmt.getMoreResults();
    }

    public int getMaxRows() throws SQLException {
        return tdCallableStmt.getMaxRows();
    }

    public void setMaxRows(int max) throws SQLException {
        tdCallableStmt.setMaxRows(max);
    }

    public void close() throws SQLException {
        tdCallableStmt.close();
    }

    public void cancel() throws SQLException {
        tdCallableStmt.cancel();
    }

    /**
     * Adding a set of parameters to this <code>CallableStatement</code>
     * object's batch of commands is not supported; always throws.
     * 
     * @throws SQLException
     *             always
     */
    public void addBatch() throws SQLException {
        // Thrown on every call, whatever parameters are set.
        throw new SQLException("[NCR][Teradata JDBC Driver]:" + ErrorMessage.messages.getString("TJ170"));
    }

    /**
     * CallableStatement.executeBatch() is not supported in local mode;
     * always throws.
     * 
     * @exception
     *            SQLException
     */
    public int[] executeBatch() throws SQLException {
        // Thrown on every call, so no batch is ever sent from this class.
        throw new SQLException("[NCR][Teradata JDBC Driver]:" + ErrorMessage.messages.getString("TJ224"));
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        return tdCallableStmt.getMetaData();
    }

    public int getMaxFieldSize() throws SQLException {
        return tdCallableStmt.getMaxFieldSize();
    }

    public void setMaxFieldSize(int max) throws SQLException {
        tdCallableStmt.setMaxFieldSize(max);
    }

    public int getQueryTimeout() {
        return tdCallableStmt.getQueryTimeout();
    }

    public void setQueryTimeout(int timeout) {
        tdCallableStmt.setQueryTimeout(timeout);
    }

    public SQLWarning getWarnings() throws SQLException {
        return tdCallableStmt.getWarnings();

    }

    public void clearWarnings() throws SQLException {
        tdCallableStmt.clearWarnings();
    }

    public void setFetchDirection(int direction) throws SQLException {
        tdCallableStmt.setFetchDirection(direction);
    }

    public int getFetchDirection() throws SQLException {
        return tdCallableStmt.getFetchDirection();
    }

    public void setFetchSize(int f) throws SQLException {
        tdCallableStmt.setFetchSize(f);
    }

    public int getFetchSize() throws SQLException {
        return tdCallableStmt.getFetchSize();
    }

    public int getResultSetConcurrency() {
        return tdCallableStmt.getResultSetConcurrency();
    }

    public int getResultSetType() {
        return tdCallableStmt.getResultSetType();
    }
}
