package com.norsarel.teradata.jdbc_3.ifjdbc_4;

import com.norsarel.teradata.ConnectionOptions;
import com.norsarel.teradata.TeraConnection;
import com.norsarel.teradata.URLParameters;
import com.norsarel.teradata.jdbc_4.GeneratedKeys;
import com.norsarel.teradata.jdbc_4.LogonInformation;
import com.norsarel.teradata.jdbc_4.TDSession;
import com.norsarel.teradata.jdbc_4.ifsupport.EscapeUtil;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Connection backed by a single local TDSession. Every statement it creates is bound to that
 * session.
 */
public class TeraLocalConnection extends TeraConnection{
    private TDSession tdSession;

    /**
     * Constructor: TeraLocalConnection() - Opens a local session to the
     * Teradata host.
     * 
     * @params URL, username, and password.
     * @precondition Connection must be able to be made to TD host to be TRUE
     */
    public TeraLocalConnection(String connection, String uid, String encoded_pwd, URLParameters URLparams)
            throws SQLException {

        super(URLparams.getPrint(), URLparams.getSpl(), 1, URLparams.getDebugStr(),URLparams.isDR63489Set());
        conOptions = new ConnectionOptions(URLparams);


        LogonInformation logonInfo = new LogonInformation(uid,encoded_pwd);

        // An account is sent with the logon only when the URL gives one other than the
        // NO_ACCOUNT_ID value.
        if (URLparams.getAccountId().compareTo("NO_ACCOUNT_ID") != 0)
            logonInfo.setAccount(URLparams.getAccountId());

        // If the session fails to open, the error code and message are recorded and the session is
        // closed before the same exception is rethrown. Other exception types propagate without
        // this handling.
        try {
           
            this.tdSession = new TDSession(connection, logonInfo, URLparams);


        } catch (JDBCException jdbcEx) {
            setCode(2);
            setErrMsg(jdbcEx.getMessage());
            close();
            throw jdbcEx;
        }

        setSessOpen(true);
        setCode(0);
        // These options are filled from the live session. Statements created later read them, for
        // example when the adjusted decimal scale is computed.
        conOptions.setTeraVersion(tdSession.getTeradataDatabaseVersion()); // Set
                                                                           // information
                                                                           // about
                                                                           // DBMS
                                                                           // version
                                                                           // on
                                                                           // conOptions.
        conOptions.setLobSupported(tdSession.isLobSupported());
        conOptions.setLargeDecimalAndBigIntSupported(tdSession.isLargeDecimalAndBigIntSupported());
    }

    /**
     * Method createStatement.
     * <p>
     * This method returns a new instance of TeraLocalStatement for this
     * connection. The other parameters are set to default values.
     * 
     * @return Statement
     * @exception SQLException
     */
    public Statement createStatement() throws SQLException {
    	return new TeraLocalStatement(this, conOptions, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Method prepareStatement.
     * <p>
     * This method returns a new prepared statement for the SQL string. The
     * other parameters are set to default values.
     * 
     * @return PreparedStatement
     * @exception SQLException
     */
    public PreparedStatement prepareStatement(String SQLString) throws SQLException {
    	/*
    	 * Calling the create statement with the parameters
    	 */
        return prepareStatement(SQLString, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Method prepareCall.
     * <p>
     * Returns a new instance of Callable Statement. The only parameter
     * CallableStatement takes is String.
     * 
     * @return CallableStatement
     * @exception SQLException
     */
    public CallableStatement prepareCall(String SQL) throws SQLException {
        return prepareCall(SQL, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Method setAutoCommit.
     * <p>
     * This method sets the auto commit property for a session.
     * 
     * @return void
     * @exception SQLException
     */
    public void setAutoCommit(boolean value) throws SQLException {
        tdSession.setAutoCommit(value);
    }

    public boolean getAutoCommit() throws SQLException {
        return tdSession.getAutoCommit();
    }

    public void commit() throws SQLException {
        tdSession.commit();
    }

    public void rollback() throws SQLException {
        tdSession.rollBack();
    }

    /**
     * Method close
     * <p>
     * Terminate the connection to the DataBase.
     * 
     * @return void
     * @exception SQLException
     */
    public void close() throws SQLException {
        // Calling close a second time does nothing, because the open flag is cleared before the
        // session is closed.
        if (getSessOpen()) {
            setSessOpen(false);
            if (tdSession != null) {
                tdSession.close();
                // Dropping the session makes isClosed report true from here on.
                tdSession = null;
            }
        }
    }

    public SQLWarning getWarnings() throws SQLException {
        return getTDSession().getWarnings();
    }

    public void clearWarnings() throws SQLException {
        getTDSession().clearWarnings();
    }

    /**
     * Method createStatement
     * <p>
     * Creates a statement with the given result set type and concurrency.
     * 
     * @return Statement
     * @exception SQLException
     */

    public Statement createStatement(int rstype, int csType) throws SQLException {
        return new TeraLocalStatement(this, conOptions, rstype, csType);
    }

    /**
     * Method prepareStatement.
     * <p>
     * Prepares a statement with the given result set type and concurrency.
     * 
     * @exception SQLException
     * 
     * @return PreparedStatement
     */

    public PreparedStatement prepareStatement(String inString, int rstype, int csType) throws SQLException {
        // A null or blank SQL string is rejected before the session is used. The literal text
        // "null" goes into the message for a null string.
        if (inString == null || (inString.trim().length() == 0)) {
            throw ErrorFactory.makeDriverJDBCException("TJ395", inString == null ? "null" : inString); 
        }
        
        // Escape clauses are rewritten using the session's local escape functions before the
        // statement is built.
        inString = EscapeUtil.nativeSQL(inString, tdSession.getLocalEscapeFunctions());
        return new TeraLocalPreparedStatement(this, inString, conOptions, rstype, csType, null);
    }

    /**
     * Method prepareCall.
     * <p>
     * Prepares a call with the given result set type and concurrency.
     * 
     * @exception SQLException
     * 
     * @return CallableStatement
     */
    public CallableStatement prepareCall(String inString, int rstype, int csType) throws SQLException {
        if (inString == null || (inString.trim().length() == 0)) {
            throw ErrorFactory.makeDriverJDBCException("TJ395", inString == null ? "null" : inString);
        }
        inString = EscapeUtil.nativeSQL(inString, tdSession.getLocalEscapeFunctions());
        return new TeraLocalCallableStatement(this, inString, conOptions, rstype, csType);
    }

    /**
     * Method to return the TDSession of this connection.
     */
    public TDSession getTDSession() {
        return tdSession;
    }

    public boolean isClosed() throws SQLException {
        
        // There is no session after close or after a failed logon, and both count as closed.
        if (tdSession == null) {
        	return true;
        } else {              
        	return tdSession.isClosed();
        }

    }
    
     /*
     * Gets remote IP address.
     */
    public InetAddress getRemoteAddress()
    {
        return tdSession.getRemoteAddress();
    }
    

    /*
     * Gets remote Port.
     */
    public int getRemotePort()
    {
        return tdSession.getRemotePort();
    }
    
    /*
     * Gets local IP address.
     */
    public InetAddress getLocalAddress()
    {
        return tdSession.getLocalAddress();
    }
    

    /*
     * Gets Local Port.
     */
    public int getLocalPort()
    {
        return tdSession.getLocalPort();
    }
    
    public int getTransactionIsolation() throws SQLException {
    	return tdSession.getTransactionIsolation();
    }

    public void setTransactionIsolation(int transIsolation) throws SQLException {
        tdSession.setTransactionIsolation(transIsolation);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException{
        // Only NO_GENERATED_KEYS falls back to a plain statement. Any other value is handed to
        // GeneratedKeys as given.
        if (autoGeneratedKeys == Statement.NO_GENERATED_KEYS) {
            return prepareStatement(sql);
        }         
        return preparedGenKeyStatement(sql, new GeneratedKeys(autoGeneratedKeys,tdSession));    
   }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException{                        
            return preparedGenKeyStatement(sql, new GeneratedKeys(columnIndexes,tdSession));
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) 
    throws SQLException
    {
            return preparedGenKeyStatement(sql, new GeneratedKeys(columnNames,tdSession));
    }

    /**
     * Method preparedGenKeyStatement.
     * <p>
     * Prepares a statement that returns generated keys.
     * 
     * @exception SQLException
     * 
     * @return PreparedStatement
     */
    private PreparedStatement preparedGenKeyStatement(String inString, GeneratedKeys keys) throws SQLException {
        // The same empty-SQL check as prepareStatement applies, because the generated-key
        // overloads reach here directly.
        if (inString == null || inString.trim().length() == 0) {
            throw ErrorFactory.makeDriverJDBCException("TJ395", inString == null ? "null" : inString);
        }
        inString = EscapeUtil.nativeSQL(inString, tdSession.getLocalEscapeFunctions());
        return new TeraLocalPreparedStatement(this, inString, conOptions, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY, keys);
     }
}
