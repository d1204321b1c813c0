package com.norsarel.teradata.jdbc_4;

import com.norsarel.teradata.AuthMechanism;
import com.norsarel.teradata.TeraEncrypt;
import com.norsarel.teradata.URLParameters;
import com.norsarel.teradata.jdbc_4.ifsupport.LocalEscapeFunctions;
import com.norsarel.teradata.jdbc_4.io.NetworkFactoryRegistry;
import com.norsarel.teradata.jdbc_4.io.TDNetworkIOIF;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.io.TDPacketPool;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.parcel.AssignRspParcel;
import com.norsarel.teradata.jdbc_4.parcel.ConfigRspParcel;
import com.norsarel.teradata.jdbc_4.parcel.LogonSequenceNumberParcel;
import com.norsarel.teradata.jdbc_4.statemachine.LogoffController;
import com.norsarel.teradata.jdbc_4.statemachine.LogonController;
import com.norsarel.teradata.jdbc_4.util.CharSetNames;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.Errors;
import com.norsarel.teradata.jdbc_4.util.JDBCException;
import com.norsarel.teradata.jdbc_4.util.Mutex;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.ietf.jgss.Oid;

/**
 * Holds one logged-on database session: it runs the logon in its constructor, tracks the
 * transaction state and the statements it owns, and passes on the features the server reported at
 * logon.
 */
public class TDSession implements LocalEscapeFunctions {

    // Define mutually exclusive constants for transaction semantics
    public static final char ANSI_SEMANTICS = 'A';
    public static final char TD_SEMANTICS = 'T';
    public static final char DEFAULT_SEMANTICS = 'D';
    private TDPacketPool packetPool;        // Packet pool to limit object creation during open/close sess.
    private boolean bAutoCommit = true;
    private long requestNum = 1;

    private boolean connected = false;
    private LogonInformation logonInformation;
    private String machineName;                  // The machine name to use in the connect message.
    private boolean autoCommit = true;           // The requested autocommit mode for this session.
    private long authenticationNonce;
    private TDNetworkIOIF io;                    // The I/O interface to be used for communication.
    private boolean transactionInProgress;       // true if a transaction is in progress

    private Mutex sessionLock;
    private int lobToken = 0;

    // for Password encryption
    private boolean encryptPassword = false;        // To store if the user wants to encrypt the password
    private TeraEncrypt myEncrypt = null;           // Storage to facilitate password encryption

    private AuthMechanism authMethod;

    private Oid serverDefaultAuthMethodOid;
    private ArrayList serverAuthMechs=new ArrayList();
    private boolean SSOSupported=false;
    private boolean usingClientDefaultMech = false;

    private SQLWarning sqlWarning = null;

    private static CharSetNames charSetNames = new CharSetNames();

    // Static timer shared by all sessions for any TimerTasks
    private static Timer timer = new Timer(true);

    // Number of rows that the Driver will request to be returned at each CONTINUE request/response
    private int fetchSize;

    // The ConfigRsp parcel tells which features are supported by this server
    private ConfigRspParcel configRsp;

    private URLParameters urlParams;

    private boolean cleanUpStatementsStarted = false;
    // Keep track of statements that belong to this session
    private Vector statementList = null;

    private Log log;

    private AssignRspParcel assignRsp;
    // jdbc level settings
    private int transactionIsolationLevel = 0;

    private boolean UTF_CredentialSupported = false;

    private LogonSequenceNumberParcel logonSeqNumParcel = null;

    // Constructor
    public TDSession(String machineName, LogonInformation logonInformation, URLParameters urlParams) throws SQLException {
        log = new Log(toString());
        log.setLogLevel(urlParams.getLogLevel());

        this.machineName = machineName;
        this.logonInformation = logonInformation;
        this.urlParams = urlParams;
        if (charSetNames.getMappedName(urlParams.getCharSet()) == null) {
            throw ErrorFactory.makeDriverJDBCException("TJ302", urlParams.getCharSet());
        }
        // 130000 is treated as "not set". In that case fetchSize stays 0.
        if (urlParams.getDefaultFetchRows() != 130000) {
            fetchSize = urlParams.getDefaultFetchRows();
        }
        packetPool = TDPacketPool.getInstance(log); // Obtain singleton instance of packet pool
        sessionLock = new Mutex("SessionLock", log);

        // This is set before the logon starts and cleared again if the logon throws, so a failed
        // construction never leaves the flag true.
        connected = true;
        //engage the state machine to do the logon sequence
        LogonController c;
        try {
            c = new LogonController(logonInformation, this);
            c.run();
        } catch (JDBCException e) {
            connected = false;
            // io is created lazily by getIO(), so it is null if the logon failed before any
            // connection was opened.
            if (io != null) {
                io.close();
            }
            throw e;
        }
        // set default database, if applicable
        if (urlParams.getDatabaseName() != null &&
                urlParams.getDatabaseName().length() > 0 &&
                !urlParams.getDatabaseName().equals("NO_DEF_DATABASE")) {
            String stmtStr = "DATABASE " + urlParams.getDatabaseName();
            // In ANSI mode the DATABASE request is followed by COMMIT WORK, so it does not leave a
            // transaction open.
            if (isAnsiMode()) {
                stmtStr += ";COMMIT WORK";
            }
            try {
                Statement.executeSessionCommand(this, stmtStr, false);
            } catch (SQLException e) {
                connected = false;
                io.close();
                throw e;
            }
        }
    } // end of constructor.

    /**
     * Logs off this session after closing all of its statements.
     *
     * @throws SQLException
     */
    public void close() throws SQLException {
        // A session that is already closed, or whose logon failed, does nothing here.
        if (connected) {
            // Make sure we close "all" the statements before doing the logoff
            cleanUpStatements();

            LogoffController c = new LogoffController(this);

            try {
                log.debug("TDSession.close: logoff waiting for session lock");
                acquireSessionLock();
                try {
                    log.debug("TDSession.close: acquired session lock, beginning logoff");
                    c.run();
                    io.close();
                    if (log.isDebugEnabled()) {
                        packetPool.getPoolStatistics();
                    }
                } finally {
                    releaseSessionLock();
                    log.debug("TDSession.close: logoff complete");
                }
            } catch (InterruptedException e) {
                log.debug("TDSession.close: logoff interrupted");
            } catch (SQLException e) {
                log.error("Exception", e);
                throw e;
            } finally {
                // The session counts as closed even if the logoff failed or was interrupted.
                connected = false;
            }
        }
    }   // end of close()

    /**
     * Return the URL parameters for this specific session
     *
     * @return the URL parameters
     */
    public URLParameters getURLParameters() {
        return urlParams;
    }


    // Returns this session as the local escape functions
    public LocalEscapeFunctions getLocalEscapeFunctions() {
        return this;
    }

    /**
     * Returns the logon sequence number of this session. If the server does not support the
     * LOGON_SEQUENCE_NUMBER_PARCEL, the empty string is returned.
     *
     * @return this session's logon sequence number.
     */
    public String getLogonSequenceNumber() {
        return (logonSeqNumParcel == null) ? "" : String.valueOf(logonSeqNumParcel.getLogonSequenceNumber());
    }

    public String getMachineName() {
        return machineName;
    }

    public TDNetworkIOIF getIO()
            throws JDBCException {

        int dbsPort = urlParams.getDbsPort();
        // The channel is created on first use only. Later calls return the same instance, and
        // dbsPort is read but ignored once io exists.
        if (io == null) {
            io = NetworkFactoryRegistry.getRegistry().getNetworkFactory().createTDNetworkIOIF(machineName, dbsPort, log);
        }

        return io;
    } // end of getIO()

    public TDPacket getPacket() {
        return packetPool.getTDPacket();
    }

    public TDPacket getPacket(int requestType) {
        return packetPool.getTDPacket(requestType);
    }

    public void returnPacket(TDPacket pkt) {
        packetPool.returnTDPacket(pkt);
    }

    /**
     * These delegate to io, so they need getIO() to have been called first, which the logon does.
     */
    public int getSessionNum() {
        return io.getSessionNum();
    }

    public void setSessionNum(int sessionNum) {
        io.setSessionNum(sessionNum);
    }

    /**
     * The counter is incremented before it is returned, so the first number handed out is 2. The
     * long is narrowed to int, so values past Integer.MAX_VALUE wrap; for example, 2147483648 is
     * returned as -2147483648.
     */
    public synchronized int getRequestNum() {
        requestNum++;
        if (requestNum == -1) {
            requestNum = 0;
        }
        return (int)requestNum;
    }

    /**
     * Returns the last number issued without advancing the counter.
     */
    public synchronized int getCurrentRequestNum() {
        //this method does not increment the request number.
        return (int)requestNum;
    }

    //------------------------------------------------------------------------------
    /**
     * Returns whether the user wants autocommitted transactions.
     */
    public boolean getAutoCommit() {
        return bAutoCommit;
    }

    //------------------------------------------------------------------------------
    /**
     * Sets the autocommit mode of this session.
     *
     * @throws SQLException
     */
    public void setAutoCommit(boolean bAutoCommit) throws SQLException {
        // Do a commit of transaction, in case this method is called w/ a transaction open.
        if (urlParams.getConnectFunction() == 0) {
            commit();
        }
        this.bAutoCommit = bAutoCommit;
    } // end of setAutoCommit()

    /**
     * Commits the current transaction.
     *
     * @throws SQLException
     */
    public void commit() throws SQLException {
        // ANSI mode ends the transaction with COMMIT WORK, while Teradata mode uses ET. In both
        // cases transactionInProgress is cleared only if no exception escapes.
        if (isAnsiMode()) {
            Statement.executeSessionCommand(this, "COMMIT WORK", true);
        } else {
            // Error 3510 (no ET pending) is not thrown back to the user
            try {
                Statement.executeSessionCommand(this, "ET", true);
            } catch (JDBCException e) {
                // 3510 means no transaction was open, so committing with nothing pending is
                // silent.
                if (e.getErrorCode() != 3510)
                    throw e;
            }
        }

        transactionInProgress = false;
    } // end of commit()

    //------------------------------------------------------------------------------------------
    /**
     * returns true if this session is closed.
     *
     * @return true if this session is closed
     * @throws JDBCException
     */
    public boolean isClosed()
            throws JDBCException {
        // isClosed just checks the connected flag.
        return !connected;

    } // end of isClosed()

    //------------------------------------------------------------------------------------------
    public Statement createStatement(int resultSetType, int resultSetConcurrency)
            throws JDBCException {
        if (!connected) {
            throw ErrorFactory.makeDriverJDBCException("TJ188");
        }

        return new Statement(this, resultSetType, resultSetConcurrency, null);
    } // end of createStatement()

    //--------------------------------------------------------------------------------------------
    public CallableStatement createCallableStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        if (!connected) {
            throw ErrorFactory.makeDriverJDBCException("TJ188");
        }

        return new CallableStatement(this, sql, resultSetType, resultSetConcurrency);
    } // end of createCallableStatement()

    //--------------------------------------------------------------------------------------------
    public PreparedStatement createPreparedStatement(String sql, int resultSetType, int resultSetConcurrency, GeneratedKeys generatedKeys)
            throws SQLException {
        if (!connected) {
            throw ErrorFactory.makeDriverJDBCException("TJ188");
        }

        return new PreparedStatement(this, sql, resultSetType, resultSetConcurrency, generatedKeys);
    } // end of createPreparedStatement()

    public CreateProcedureStatement createCreateProcedureStatement(int resultSetType, int resultSetConcurrency)
            throws JDBCException {
        if (!connected) {
            throw ErrorFactory.makeDriverJDBCException("TJ188");
        }
        return new CreateProcedureStatement(this, resultSetType, resultSetConcurrency);
    }

    /**
     * The nonce is incremented before it is returned, so the first value is 1. If it ever
     * overflows to a negative number, it restarts at 0 instead of going negative.
     */
    public long getAuthenticationNonce() {
        //we need to get the authentication nonce after each authentication.
        authenticationNonce++;
        if (authenticationNonce < 0) {
            authenticationNonce = 0;
        }
        return authenticationNonce;
    }

    //--------------------------------------------------------------------------------------------
    public void rollBack() throws SQLException {
        try {
            if (isAnsiMode()) {
                Statement.executeSessionCommand(this, "ROLLBACK WORK", true);
            } else {
                Statement.executeSessionCommand(this, "ABORT", true);
            }
        } catch (JDBCException e) {
            // 3514 is ignored like 3510 in commit, so a rollback with nothing to undo does not
            // fail.
            if (e.getErrorCode() != 3514)
                throw e;
        }
        transactionInProgress = false;
    }

    /**
     * In Teradata mode with autocommit off, a BT is sent before the first statement of each
     * transaction. transactionInProgress stops a second BT until a commit, a rollback or an
     * aborting error clears it.
     */
    public void beforeExecuteStatement() throws SQLException, InterruptedException {
        if (!isAnsiMode() && !bAutoCommit && !transactionInProgress) {
            Statement.executeSessionCommand(this, "BT", false);
            transactionInProgress = true;
        }
    }

    public void afterExecuteStatement(int errorCode) throws SQLException {
        // In ANSI mode with autocommit on, each statement is followed by COMMIT WORK.
        if (isAnsiMode() && bAutoCommit) {
            Statement.executeSessionCommand(this, "COMMIT WORK", false);
        } else if (!isAnsiMode() && !bAutoCommit) {
            // In Teradata mode, an error code of 2000 or more, or 751, is taken to mean the server
            // ended the transaction. Clearing the flag makes the next statement open a new one
            // with BT.
            if (errorCode >= Errors.DBMS_BASE_ERROR
                    || errorCode == Errors.CANCEL_ERROR) // a transaction is presumably aborted.
            {
                transactionInProgress = false;
            }
        }
    }

    public void setClosed() {
        connected = false;
    }

    /**
     * Acquires the exclusive session lock.
     *
     * @throws InterruptedException
     */
    public void acquireSessionLock() throws InterruptedException {
        sessionLock.acquire();
    }

    public void releaseSessionLock() {
        sessionLock.release();
    }

    /**
     * Schedules the task to run once after the given number of seconds.
     *
     * @param timerTask
     * @param timeoutSeconds
     */
    protected void setTimer(TimerTask timerTask, int timeoutSeconds) {
        // The timer runs on a single daemon thread shared by all sessions, so long tasks delay
        // each other and the timer never keeps the JVM alive. Seconds become milliseconds here;
        // for example, 30 becomes 30000.
        timer.schedule(timerTask, 1000 * timeoutSeconds);
    }

    /**
     * The configRsp getters are only valid after the logon has stored the config response through
     * setConfigResponse. Before that they throw NullPointerException.
     */
    public boolean isAphSupported() {
        return configRsp.getAPHSupport();
    }

    public boolean isLobSupported() {
        //LOB support can be disabled in the connect string
        return configRsp.getLOBSupport() && urlParams.isLobSupported();
    }

    public boolean isPositioningSupported() {
        return configRsp.getPositioningSupport();
    }

    public boolean areAPHResponsesSupported() {
        return configRsp.getAPHResponseSupport();
    }

    //------------------------------------------------------------------------------------------

    /**
     * Returns true if Generated Keys are supported.
     *
     * @return boolean
     */
    public boolean generatedKeysSupported() {
        return configRsp.getGeneratedKeysSupport();
    }

    /**
     * getLobToken - increments and returns the next LobToken
     */
    public Integer getLobToken() {
        //       currently the lobToken is an incrementing value per session.
        lobToken++;
        return new Integer(lobToken);
    }

    public void setEncryptPassword(boolean encrypt) {
        encryptPassword = encrypt;
    }

    public boolean getEncryptPassword() {
        return encryptPassword;
    }

    public void setTeraEncrypt(TeraEncrypt theEncrypt) {
        myEncrypt = theEncrypt;
    }

    public TeraEncrypt getTeraEncrypt() {
        return myEncrypt;
    }

    // Returns the IP address of the database server that this Connection is established to.
    public InetAddress getRemoteAddress() {
        return io.getRemoteAddress();
    }

    public int getRemotePort() {
        return io.getRemotePort();
    }

    // Returns the IP address of the client that this Connection is established from.
    public InetAddress getLocalAddress() {
        return io.getLocalAddress();
    }

    public int getLocalPort() {
        return io.getLocalPort();
    }

    public Log getLog() {
        return log;
    }

    public AuthMechanism getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(AuthMechanism a) {
        authMethod = a;
    }

    public boolean hasAuthMethod() {
        if (authMethod == null) {
            return false;
        }
        return true;
    }

    public boolean serverHasAuthMechs(){
        if(serverAuthMechs.size() > 0){
            return true;
        }
        return false;
    }
    public LogonInformation getLogonInformation() {
        return logonInformation;
    }


    public void setServerDefaultAuthMethodOid(Oid oid) {
        serverDefaultAuthMethodOid = oid;
    }

    public Oid getServerDefaultAuthMethodOid() {
        return serverDefaultAuthMethodOid;
    }

    public void addServerAuthMech(AuthMechanism a) {
        serverAuthMechs.add(a);
    }

    public ArrayList getServerAuthMechs() {
        return serverAuthMechs;
    }

   public void setSSOSupported(boolean b){
       SSOSupported = b;
   }

    public boolean getSSOSupported(){
        return SSOSupported;
    }

    public void setUsingClientDefaultMech(boolean b) {
       usingClientDefaultMech = b;
    }

    public boolean getUsingClientDefaultMech() {
       return usingClientDefaultMech;
    }


    public SQLWarning getWarnings() throws SQLException {
        return sqlWarning;
    }

    public void clearWarnings() throws SQLException {
        sqlWarning = null;
    }

    public synchronized void addWarning(SQLWarning warning) {

        // A new warning goes to the chain through setNextWarning, so earlier warnings are kept
        // until clearWarnings.
        if (sqlWarning == null) {
            sqlWarning = warning;
        } else {
            sqlWarning.setNextWarning(warning);
        }

    }

    /**
     * Returns true if ARRAY parcel is supported by server
     *
     * @return boolean
     */
    public boolean arraySupported() {
        return configRsp.getArraySupport();
    }

    /**
     * Returns true if OUT_PARAM_REF_PARCEL parcel is supported by server
     *
     * @return boolean
     */
    public boolean outParamArgSupported() {
        return configRsp.getOutParamArgSupport();
    }

    /**
     * Returns true if Large decimal types DECIMAL(18,x) to DECIMAL(38,x) and
     * BIGINT are supported
     *
     * @return boolean
     */
    public boolean isLargeDecimalAndBigIntSupported() {
        return configRsp.isLargeDecimalAndBigIntSupported();
    }

    /**
     * The maximum is 18 digits unless the server reports large decimal support, in which case it
     * is 38.
     */
    public byte getMaxDecimalPrecision() {
        byte ret = 18;
        if (configRsp.isLargeDecimalAndBigIntSupported()) {
            ret = 38;
        }
        return ret;
    }

    public boolean isAnsiMode() {
        // 'D' defers to the server's default semantics from the config response, so the answer
        // depends on the logon having completed.
        return ((getTransactionSemantics() == ANSI_SEMANTICS) || ((getTransactionSemantics() == DEFAULT_SEMANTICS) && (configRsp.getDefaultTransactionSemantics() == ANSI_SEMANTICS)));
    }

    public String getCharSet() {
        if (urlParams.getCharset_Xlate_Flag()) {
            return urlParams.getJavaEnCoding();
        }

        return charSetNames.getMappedName(urlParams.getCharSet());
    }

    public char getTransactionSemantics() {
        // Only the first character of the mode string counts. For example, "ANSI" gives 'A',
        // matching ANSI_SEMANTICS.
        return urlParams.getTransactMode().charAt(0);
    }

    public short getMaximumNumberOfSegments() {
        return configRsp.getMaximumNumberOfSegments();
    }

    public int getMaximumSegmentSize() {
        return configRsp.getMaximumSegmentSize();
    }

    public byte getTdSessionCharSetCode() throws JDBCException {
        return configRsp.getTDCharSetCodeFromName(urlParams.getCharSet());
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public int getCaseSensitive() {
        return urlParams.getCaseSensitive();
    }

    public int getCompatDBS() {
        return urlParams.getCompatDBS();
    }

    public int getCompatIsAutoInc() {
        return urlParams.getCompatIsAutoInc();
    }

    public int getCompatIsCurrency() {
        return urlParams.getCompatIsCurrency();
    }

    public int getCompatIsSigned() {
        return urlParams.getCompatIsSigned();
    }

    public int getCompatIsSearch() {
        return urlParams.getCompatIsSearch();
    }

    public String getCompatGetSchema() {
        return urlParams.getCompatGetSchema();
    }

    public String getCompatGetTable() {
        return urlParams.getCompatGetTable();
    }

    public String getlogmech() {
        return urlParams.getLogMech();
    }

    public String getlogdata() {
        return urlParams.getLogData();
    }

    public boolean getEncryptData() {
        return urlParams.getEncryptData();
    }

    public int getCompatIsReadOnly() {
        return urlParams.getCompatIsReadOnly();
    }

    public int getCompatIsWritable() {
        return urlParams.getCompatIsWritable();
    }

    public int getCompatIsDefWrit() {
        return urlParams.getCompatIsDefWrit();
    }

    public ConfigRspParcel getConfigResponse() {
        return configRsp;
    }

    public void setConfigResponse(ConfigRspParcel configRsp) {
        //the configRsp also gives us the charset code table needed by getTdSessionCharSetCode.
        this.configRsp = configRsp;
    }

    /**
     * Sets the logon sequence number parcel for this session using the supplied
     * parcel.
     *
     * @param logonSeqNumParcel
     */
    public void setLogonSequenceNumberParcel(LogonSequenceNumberParcel logonSeqNumParcel) {
        this.logonSeqNumParcel = logonSeqNumParcel;
    }

    public void setAssignRspParcel(AssignRspParcel assignRsp) {
        this.assignRsp = assignRsp;
    }

    public String getTeradataDatabaseVersion() {
        String dbVersion;
        if (configRsp.getTeradataDatabaseRelease() != null) {
            // Only the first three characters of the release are used, which needs the release
            // string to be at least that long. Without a release in the config response, the
            // assign response values are joined instead.
            dbVersion = configRsp.getTeradataDatabaseRelease().substring(0, 3) + configRsp.getTeradataDatabaseVersion();
        } else {
            dbVersion = assignRsp.getRelease() + assignRsp.getVersion();
        }
        return dbVersion;
    }

    /**
     * Sets the transaction isolation level, mapped to a level supported by the database.
     *
     * @param level
     * @throws SQLException
     */
    public void setTransactionIsolation(int level) throws JDBCException, SQLException {

        // check if level is valid int

        String value = null;
        // Only the four standard JDBC levels are accepted. Anything else, including
        // TRANSACTION_NONE, throws TJ396.
        switch (level) {
            case Connection.TRANSACTION_READ_COMMITTED:
            case Connection.TRANSACTION_READ_UNCOMMITTED:
            case Connection.TRANSACTION_REPEATABLE_READ:
            case Connection.TRANSACTION_SERIALIZABLE:
                int mappedLevel = getMappedTransactionLevel(level);
                switch (mappedLevel) {
                    case Connection.TRANSACTION_READ_UNCOMMITTED:
                        value = "RU";
                        break;
                    case Connection.TRANSACTION_READ_COMMITTED:
                        value = "RC";
                        break;
                    case Connection.TRANSACTION_REPEATABLE_READ:
                        value = "RR";
                        break;
                    case Connection.TRANSACTION_SERIALIZABLE:
                        value = "SR";
                        break;
                }
                // 0 means the level has not been set yet, so the server's default is assumed. If
                // the mapped level equals it, nothing is sent.
                if (transactionIsolationLevel == 0) {
                    transactionIsolationLevel = configRsp.getTransactionIsolationDefault();
                }
                if (mappedLevel == transactionIsolationLevel) {
                    return;
                } else {
                    String cmd = "SET SESSION CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL " + value;
                    if (isAnsiMode()) {
                        // In ANSI mode the SET is followed by COMMIT WORK, so it does not stay
                        // inside an open transaction.
                        cmd += ";COMMIT WORK";
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Sending: " + cmd);
                    }
                    Statement.executeSessionCommand(this, cmd, true);
                    // The cached level changes only after the command succeeds.
                    transactionIsolationLevel = mappedLevel;
                }
                break;
            default:
                throw ErrorFactory.makeDriverJDBCException("TJ396", level);
        }

    }

    /**
     * returns transactionIsolationlevel
     */
    public int getTransactionIsolation() {

        if (transactionIsolationLevel == 0) {
            transactionIsolationLevel = configRsp.getTransactionIsolationDefault();
        }

        return transactionIsolationLevel;
    }


    /**
     * The requested level is raised to the lowest level the server supports at or above it, using
     * the JDBC bit values 1, 2, 4 and 8. For example, asking for 2 when the server supports 12 (4
     * and 8) gives 4. If nothing below 8 matches, the result is SERIALIZABLE, and that includes a
     * request for 8 itself, which skips the loop.
     */
    private int getMappedTransactionLevel(int level) {

        // try to raise level
        int mappedLevel = level;

        int i = level;
        int supports = configRsp.getSupportedTransactionIsolationLevels();
        while (i < Connection.TRANSACTION_SERIALIZABLE) {
            if ((i & supports) != 0) {
                mappedLevel = i;
                break;
            }
            i *= 2; // next power of 2
        }
        // if no lower level is supported, assume serializable is supported
        if (i == Connection.TRANSACTION_SERIALIZABLE) {
            mappedLevel = Connection.TRANSACTION_SERIALIZABLE;
        }

        return mappedLevel;
    }

    public boolean registerStatement(Statement statement) {
        // Once cleanup has started, registration is refused and the caller gets false. The flag is
        // read outside the lock.
        if (cleanUpStatementsStarted)
            return false;

        synchronized (this) {
            if (statementList == null)
                statementList = new Vector();

            // A statement that is already registered is not added a second time.
            if (!statementList.contains(statement)) {
                statementList.addElement(statement);
            }
        }
        return true;
    }


    public void unregisterStatement(Statement statement) {
        // During cleanup the list is being enumerated and then discarded, so removals are skipped.
        if (cleanUpStatementsStarted)
            return;
        synchronized (this) {
            if (statementList == null)
                statementList = new Vector();

            statementList.removeElement(statement);
        }

    }

    // Clean up all statements associated with the session.
    public void cleanUpStatements() throws SQLException {
        synchronized (this) {
            // The flag is set first so that unregisterStatement calls made while statements close
            // do not change the Vector during enumeration.
            cleanUpStatementsStarted = true;
            if (statementList != null) {

                Enumeration s = statementList.elements();

                // Every statement is cancelled before any is closed, so nothing is still running
                // when the closing pass starts.
                while (s.hasMoreElements()) {
                    Statement statement = (Statement)s.nextElement();
                    statement.getState();
                    statement.cancel();
                }

                Enumeration st = statementList.elements();
                while (st.hasMoreElements()) {
                    Statement statement = (Statement)st.nextElement();
                    statement.close();
                }

                // The list is dropped after cleanup. Since the flag stays set, the session never
                // tracks statements again.
                statementList = null;
            }
        }
    }

    public boolean isCleanUpStatementsStarted() {
        return cleanUpStatementsStarted;
    }

    /**
     * Returns true if UTF16 Credential is supported
     *
     * @return boolean
     */
    public boolean isUTF_CredentialSupported() {
        return UTF_CredentialSupported;
    }

    public void setUTF_CredentialSupported(boolean supported) {
        this.UTF_CredentialSupported = supported;
    }

    // Returns true if Statement_Info parcel is supported by server
    public boolean isStatementInfoSupported() {
        return configRsp.isStatementInfoSupported() && urlParams.sipSupport();
    }
}
