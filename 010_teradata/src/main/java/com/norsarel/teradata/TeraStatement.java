package com.norsarel.teradata;

import com.norsarel.teradata.jdbc_3.util.jdbcVector;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

/**
 * Implements the JDBC Statement interface.
 *
 * <p> This class extends java.lang.Object and implements the Statement
 * interface.
 */

public class TeraStatement implements Statement {
    /**
     * <code>com.norsarel.teradata.TeraConnection</code> used
     */
    protected TeraConnection con;
    /**
     * <code>com.norsarel.teradata.ComSvcs</code> used
     */
    ComSvcs ComObj;
    /**
     * The session id
     */
    private String SesId = new String("0");
    /**
     * <code>com.norsarel.teradata.TeraResultSet</code> used
     */
    protected TeraResultSet RS = null;

    /**
     * The string holding the statement id for the session.
     */
    protected String StmtId = new String("0");

    /**
     * Store the previous statement id, in case getUpdatecount is called
     * when there is no current statement (executequery call)
     */
    private String ExecStmtId = new String("0");

    /**
     * SQLWarning object
     */
    private SQLWarning SW = null;

    /**
     * Flag to signal query timeout
     */
    private int CancelRequest = 0;

    /**
     * Flag to signal statement format
     */
    private int StmtFormatFlag = 2;

    /**
     * Used to store the update count information for non-query statements
     */
    protected int UpdateCount = -2;

    /**
     * flag to indicate if the result holds parameter data
     */
    private boolean ParamResultSet = false;

    /**
     * Set to PrintProcedure to signal that the statement should
     * be printed during DDL
     */
    protected String PrintProcedure = "NOPROC";

    /**
     * Varibale to store the value to pass to the gateway for a DDL statement
     */
    protected String SPLProcedure = "NOPROC";

    /**
     * Value to pass on setPrint or use in setWithOptions
     */
    public static final int PRINT = 1;

    /**
     * Value to pass on setPrint or use in setWithOptions
     */
    public static final int NOPRINT = 2;

    /**
     * Value to pass on setSpl or use in setWithOptions
     */
    public static final int SPL = 3;

    /**
     * Value to pass on setSpl or use in setWithOptions
     */
    public static final int NOSPL = 4;

    /**
     * flag to indicate if the DDL statement is a call procedure
     */
    protected boolean isCallProcedure = false;


    protected boolean activeRequestFlag = false;
    protected boolean cancelRequestFlag = false;

    protected int requestStatus = 2;

    /**
     * Request start time.
     */
    protected long Time1, Time2;

    /**
     * The optional time out value set by the user
     */
    protected int StatementTimeOut = 0;

    /**
     * External request Id
     */
    protected int extReqId;

    /**
     * Response data returned by the gateway
     */
    protected jdbcVector CacheData;

    private jdbcVector BinCacheData;

    /**
     * Container for holding the data for executing a batch statement
     */
    private jdbcVector batchVect = new jdbcVector(50);

    /**
     * The initial capacity of container for holding the data for
     * executing a batch statement
     */
    private static final int batchVectSize = 50;

    /**
     * Batch command overall length, including semi-colons
     */
    private int batchLength;


    /**
     * The data info length passed with the request
     */
    protected int DataInfoLength;
    /**
     * The length of the using clause
     */
    protected int UsingLength;
    /**
     * The number of statements in the request
     */
    protected int numOfStmts;

    private boolean moreResults = false;

    protected boolean createProcedure = false;

    /**
     * The max. batch update command length in characters
     */
    private long maxBatchSize;

    private int iTemp1;

    /**
     * Connection options
     */
    private ConnectionOptions conOptions;

    /**
     * The stored parameters used in this statement for sending lob data
     */
    private StatementParameters stmtParams;


    private int maxFieldSize = 0;


    /**
     * Constructor
     */
    public TeraStatement(TeraConnection tc, ComSvcs tcc, String sesId,
                         ConnectionOptions ConOptions, int formatFlag) {

        con = tc;
        ComObj = tcc;
        SesId = sesId;
        conOptions = ConOptions;


        if (RS == null)
            RS = new TeraResultSet();

        StmtFormatFlag = formatFlag;
        RS.maxRows = 0;
        extReqId = 0;
        batchLength = 0;
        // The batch text limit is 1048076 characters, checked in addBatch.
        maxBatchSize = 1048076;
        // Each statement starts with the default fetch size from the URL parameters.
        conOptions.setFetchRows(conOptions.getURLParams().getDefaultFetchRows());


    }

    /**
     * The <code>executeQuery</code> method creates the request body and
     * sends it to the database,  it then waits for the
     * data to be returned. When the first buffer is returned with the data,
     * the request is processed and a result set is created.
     *
     * @param sql The SQL statement that will be executed
     * @return The ResultSet object that was created for the data.
     * @throws SQLException
     */
    public ResultSet executeQuery(String sql, byte[] params) throws SQLException {
        int stmtType = conOptions.getFetchRows();

        numOfStmts = 1;
        // execBody gives -1 when no result set exists, and then null is returned in place of a
        // ResultSet.
        int execType = execBody(sql, params, 1); // 1 stands for QueryCmd
        if (execType == -1)
            return null;
        else {
            RS.setParams(ComObj, this, SesId, StmtId, execType);
            return (ResultSet) RS;
        }
    }

    public final synchronized void setRequestStatus(int val) {
        requestStatus = val;
    }

    protected final synchronized int getRequestStatus() {
        return requestStatus;
    }

    protected final synchronized boolean setRequestActive() {
        if (activeRequestFlag)
            return false;
        else {
            activeRequestFlag = true;
            return true;
        }
    }

    protected final synchronized void setRequestInactive() {
        activeRequestFlag = false;
    }

    private final synchronized boolean requestActive() {
        if (requestStatus == 1)
            return true;
        else
            return false;
    }

    /**
     * The flag is set at most once until resetCancelRequest(). A second cancel returns false and
     * does nothing. Even the first returns true only when the request is in state 1 or 9.
     */
    protected final synchronized boolean setCancelRequest() {
        if (cancelRequestFlag)
            return false;
        else {
            cancelRequestFlag = true;
            if (requestStatus == 1 || requestStatus == 9)
                return true;
            else
                return false;
        }
    }

    protected final synchronized void resetCancelRequest() {
        cancelRequestFlag = false;
    }

    protected final synchronized boolean cancelRequestStatus() {
        return cancelRequestFlag;
    }

    /**
     * The <code>execBody</code> method creates the request body and
     * sends it to the database,  it then waits for the
     * data to be returned. Once it has the requested meta data,  it
     * passes control back to the next level.
     *
     * @param sql The SQL statement that will be executed
     * @throws SQLException
     */
    protected int execBody(String sql, byte[] params, int callId) throws SQLException {


        int execType;
        execType = executeStatement(callId, params, sql);
        // This is the getMoreResults path (sql null) reporting OKINFO. When element 1 is "1" the
        // previous statement is already finished on the gateway and need not be closed again.
        // Otherwise its id is kept in ExecStmtId so close() can still release it.
        if ((execType == 2) && (sql == null)) {
            // No update count, so set to -1 to indicate
            UpdateCount = -1;
            // check the return stmt flag to determine if statement can not have multiple statement results
            if (CacheData.elementAt(1).toString().compareTo("1") == 0) {
                ExecStmtId = "0";
            } else
                ExecStmtId = StmtId;
            StmtId = "0";        // Statement will need to be executed again
            return -2;
        }

        if (sql != null) {
            // With SQL, CacheData holds status at 0, statement id at 1, the multiple-result flag
            // at 2 and the update count at 3. In getMoreResults responses the update count is at 1
            // instead.
            StmtId = CacheData.elementAt(1).toString();
            UpdateCount = (new Integer(CacheData.elementAt(3).toString())).intValue();
        } else {
            UpdateCount = (new Integer(CacheData.elementAt(1).toString())).intValue();
            // A non-negative count means the next result is an update count, not a row set. -2
            // tells the caller no ResultSet follows.
            if (UpdateCount >= 0) // If the update count is greater or equal to 0, it means it's an update command
                return -2;
        }
        // Find out if the statement can have a multiple result set
        if (CacheData.elementAt(2).toString().compareTo("1") == 0) {
            return calculateRowSize(execType);
        } else {
            return -1;

        }

    }

    /**
     * @param tciMode QueryCmd = 1, UpdateCmd = 2, BatchCmd = 3, GetMoreResults = 4, QueryWithParams = 5
     * @param params  Optional binding params.
     * @param query   The sql query.
     * @return 1 for OK, 2 for OKINFO, 0 for others.
     * @throws SQLException
     */
    protected final int executeStatement(int tciMode, byte[] params, String query) throws SQLException {

        byte BinData[] = new byte[0]; // The string representation of the binary
        Time1 = (new Date()).getTime();
        if ((query != null) && (tciMode == 1 || tciMode == 5)) {

            query = parseCreateProcedure(query);
        }
        // Mode 4 (GetMoreResults) continues the current request. It must not close the statement,
        // reset warnings or take a new external request id, or the pending results would be lost.
        if (tciMode != 4) {
            // close the statement first
            close();
            // Set the metadata to not using
            ComObj.setMetaType(0);
            CancelRequest = 0;
            SW = null;
            // Get the ECI external request id
            extReqId = con.getExtStmtId();

            // Twenty blanks are appended to the SQL text before it is encoded. Only non-4 modes do
            // this, so a null query from getMoreResults never reaches this line.
            query += "                    ";

            // set the request state to send
            setRequestStatus(0);

        }

        String BinFlag;
        if (params.length > 0)
            BinFlag = "YES";
        else
            BinFlag = "NO";

        // Init the TCIResult structure
        CacheData = new jdbcVector();

        BinCacheData = new jdbcVector();


        String javaEnc = conOptions.getURLParams().getJavaEnCoding();

        try {
            byte reqName[] = "<STMT_EXECQUERY>".getBytes(javaEnc);
            byte reqName1[] = "<STMT_EXECUPDATE>".getBytes(javaEnc);
            byte reqName2[] = "<STMT_EXECBATCH>".getBytes(javaEnc);
            byte sesId[] = SesId.getBytes(javaEnc);
            byte stmtId[] = StmtId.getBytes(javaEnc);
            if (tciMode != 4) {
                BinData = query.getBytes(javaEnc);
            }
            // 0 means no limit was set, so send the default
            byte maxFieldSize2[] = String.valueOf(maxFieldSize == 0 ? 999999 : maxFieldSize).getBytes(javaEnc);
            byte printProcedure[] = PrintProcedure.getBytes(javaEnc);
            byte SPLProcedure1[] = SPLProcedure.getBytes(javaEnc);
            byte extReqId1[] = String.valueOf(extReqId).getBytes(javaEnc);
            byte tciMode1[] = String.valueOf(tciMode).getBytes(javaEnc);
            byte UsingLength1[] = String.valueOf(UsingLength).getBytes(javaEnc);
            byte DataInfoLength1[] = String.valueOf(DataInfoLength).getBytes(javaEnc);

            long x1 = System.currentTimeMillis();
            switch (tciMode) {
                case 1:
                case 5:
                    // Query modes send a literal "0" where update and batch modes send the current
                    // statement id.
                    byte BinFlag1[] = "0".getBytes(javaEnc);
                    ComObj.ExecCmd(ComUtil.MakePS(reqName, sesId, BinFlag1, BinData,
                            maxFieldSize2, printProcedure,
                            SPLProcedure1, extReqId1, tciMode1, UsingLength1, DataInfoLength1, params,
                            javaEnc), params, CacheData, BinCacheData, this);
                    break;

                case 2:
                    ComObj.ExecCmd(ComUtil.MakePS(reqName1, sesId, stmtId, BinData,
                            maxFieldSize2, printProcedure,
                            SPLProcedure1, extReqId1, tciMode1, UsingLength1, DataInfoLength1, params,
                            javaEnc), params, CacheData, BinCacheData, this);
                    break;

                case 3:
                    ComObj.ExecCmd(ComUtil.MakePS(reqName2, sesId, stmtId, BinData,
                            maxFieldSize2, printProcedure,
                            SPLProcedure1, extReqId1, tciMode1, UsingLength1, DataInfoLength1, params,
                            javaEnc), params, CacheData, BinCacheData, this);
                    break;
                case 4:
                    ComObj.ExecCmd(ComUtil.MakePS("<STMT_GETMORERESULTS>", SesId, StmtId), CacheData, BinCacheData);

                    break;
            }

        } catch (UnsupportedEncodingException e) {
            ComUtil.ThrowExcp(164, ErrorMessage.Format1(ErrorMessage.messages.getString("TJ212"), javaEnc));
        }

        ComObj.setTimeOut(0);

        int rc = 0;

        // Gateway status codes are fixed-width, space-padded tokens. "<OK>" and "<OKINFO>" must
        // match with their trailing blanks, or rc stays 0.
        if ((CacheData.elementAt(0).toString()).compareTo("<OK>      ") == 0) rc = 1;
        else if ((CacheData.elementAt(0).toString()).compareTo("<OKINFO>  ") == 0) rc = 2;
        else {
            // In batch mode (3) an error status is not thrown here. rc 0 goes back to
            // executeBatch, which builds a BatchUpdateException with every count set to -3.
            if (tciMode != 3)
                ComUtil.ThrowExcp((CacheData.elementAt(1).toString()));
        }

        if (rc == 2) {
            // Collect the warnings returned with the result
            if (SW == null) {
                // On OKINFO the warning text is always the last element of CacheData. It starts
                // the chain or is added to the existing one.
                SW = ComUtil.ParseWarnings(CacheData.elementAt(CacheData.size() - 1).toString());
            } else {
                SW.setNextWarning(ComUtil.ParseWarnings(CacheData.elementAt(CacheData.size() - 1).toString()));
            }
        }
        // Status 3 is set by cancel(), possibly from another thread while ExecCmd was blocked. The
        // statement is closed first so the caller sees a cancel error with no open gateway
        // statement left behind.
        if (getRequestStatus() == 3) {
            this.close();
            ComUtil.ThrowExcp(151, ErrorMessage.messages.getString("TJ057"));
        }
        return rc;
    }

    /**
     * Sends the LOB data requested by the gateway in chunks.
     *
     * @throws SQLException return the error if there was a problem.
     */
    protected final void getLobInsertData() throws SQLException {
        byte Content[];
        String StatusFlag;
        int chunkSize = 64000;

        while ((CacheData.elementAt(0).toString()).compareTo("<OK>      ") == 0
                && (CacheData.elementAt(2).toString()).compareTo("GetLobData") == 0) {

            String lobIdText = CacheData.elementAt(3).toString();
            Integer lobId;
            lobId = new Integer(lobIdText);

            String reqId = CacheData.elementAt(1).toString();

            // LOB data is sent in 64000-unit chunks while the gateway keeps answering OK with
            // GetLobData for the next LOB id.
            boolean sent = false;
            while ((StatusFlag = stmtParams.lobData(lobId.intValue(), chunkSize)) != "N") {

                if (getRequestStatus() == 3) {
                    // A pending cancel sends status "C" with the next chunk so the gateway can
                    // stop the transfer.
                    StatusFlag = "C";
                }
                Content = stmtParams.getLobData(lobId.intValue(), chunkSize);

                // no more data left
                if (Content.length == 0)
                    break;
                else {
                    ComObj.CallGatewayDirect(
                            ComUtil.MakePS("<STMT_SENDLOBDATA>", SesId, reqId, lobIdText, StatusFlag, Content), Content, CacheData, BinCacheData);
                    sent = true;

                    // An error reply to any chunk ends the transfer with that gateway error.
                    if ((CacheData.elementAt(0).toString()).compareTo("<ERR>     ") == 0) {
                        ComUtil.ThrowExcp(CacheData.elementAt(1).toString());
                    }
                }
            }
            // A LOB that is empty, or already all sent, is answered with status "N" and no data,
            // so that the gateway's reply takes the place of its request.
            if (!sent)
                ComObj.CallGatewayDirect(
                        ComUtil.MakePS("<STMT_SENDLOBDATA>", SesId, reqId, lobIdText, "N", new byte[0]), new byte[0], CacheData, BinCacheData);
        }
    }

    protected final void getColumnMD(int fetchincrement) throws SQLException {
        // Metadata exists only when the first buffer is long enough. Mode 2 responses carry one
        // more leading element, so they need more than 6 entries rather than more than 5.
        if ((CacheData.size() > 5 && fetchincrement == 1) ||
                (CacheData.size() > 6 && fetchincrement == 2)) {        // check to see if there are any columns in the first buffer
            try {
                RS.ColumnCount = (new Integer(CacheData.elementAt(5).toString())).intValue(); // grab the column count
            } catch (NumberFormatException e) {
                ComUtil.ThrowExcp(152, ErrorMessage.messages.getString("TJ020"));
            }
            try {

                if (RS.ColJavaTypes != null)
                    RS.ColJavaTypes = null;
                RS.ColNames = new Vector<String>(RS.ColumnCount);
                RS.ColLabel = new Vector<String>(RS.ColumnCount);
                RS.ColTypes = new Vector<String>(RS.ColumnCount);
                RS.ColFormat = new Vector<String>(RS.ColumnCount);
                RS.ColPrec = new Vector<String>(RS.ColumnCount);
                RS.ColScale = new Vector<String>(RS.ColumnCount);
                RS.ColJavaTypes = null;
                RS.RSMD = null;
                // Each column takes six consecutive entries, starting at index 6. For ColumnCount
                // 2, i is 1 then 7, reading entries 6–11 for the first column and 12–17 for the
                // second.
                for (int i = 1; i <= RS.ColumnCount * 6; i += 6) {
                    RS.ColNames.addElement(CacheData.elementAt(5 + i).toString());
                    RS.ColLabel.addElement(CacheData.elementAt(6 + i).toString());
                    RS.ColTypes.addElement(CacheData.elementAt(7 + i).toString());
                    RS.ColFormat.addElement(CacheData.elementAt(8 + i).toString());
                    RS.ColPrec.addElement(CacheData.elementAt(9 + i).toString());
                    RS.ColScale.addElement(CacheData.elementAt(10 + i).toString());
                }
            } catch (Exception e) {
                System.out.println("Error " + e.toString());
                ComUtil.ThrowExcp(152, ErrorMessage.messages.getString("TJ021"));
            }
        }
    }

    /**
     * Reads the parameter flag and the column metadata from the first response,
     * then returns the number of rows to fetch at a time
     *
     * @return the number of rows that can be fetched at 1 time
     */
    protected final int calculateRowSize(int tciMode) throws SQLException {
        // The PARAM_DATA marker sits at index 4. It is looked for only if the response is long
        // enough, so a short response means an ordinary result set.
        if ((CacheData.size() > 4 && tciMode == 1) ||
                (CacheData.size() > 5 && tciMode == 2)) {
            if ((CacheData.elementAt(4).toString()).compareTo("PARAM_DATA") != 0) {
                ParamResultSet = false;
            } else {
                ParamResultSet = true;
            }
        } else {
            ParamResultSet = false;
        }


        getColumnMD(tciMode);

        // A fetch size of 1 is raised to 2. The returned value is the rows-per-fetch handed to the
        // result set.
        if (conOptions.getFetchRows() == 1)
            conOptions.setFetchRows(2);


        return conOptions.getFetchRows();
    }


    /**
     * Executes an SQL query without bound parameters.
     *
     * @param sql any SQL query
     * @return the ResultSet for the query, or null if none was produced
     * @throws SQLException if a database access error occurs
     */

    public ResultSet executeQuery(String sql) throws SQLException {

        return executeQuery(sql, new byte[0]);
    }

    /**
     * Executes an SQL INSERT, UPDATE or DELETE statement. In addition, this may also
     * return SQL statements that do not return data for example many DDL
     * statements such as CREATE or DROP.
     *
     * @param sql The SQL statement.
     * @return The update count, or 0 if none was returned.
     * @throws SQLException If a database access error occurs.
     */

    public int executeUpdate(String sql) throws SQLException {
        return executeUpdate(sql, new byte[0]);
    }

    public int executeUpdate(String sql, byte[] params) throws SQLException {

        int updateCount = 0;

        sql = parseCreateProcedure(sql);

        numOfStmts = 1;
        int rc = executeStatement(2, params, sql);
        // The statement id is taken even when no update count is flagged, so close() can release
        // it later.
        StmtId = CacheData.elementAt(1).toString();

        // Check the flag to see if the statement returned an update count..
        if ((CacheData.elementAt(2).toString()).compareTo("1") == 0) {
            if (CacheData.size() > 3) {
                try {
                    updateCount = (new Integer(CacheData.elementAt(3).toString())).intValue();
                    // Element 6 equal to 1 means the gateway has already finished the statement.
                    // The id is cleared so close() sends no STMT_CLOSE for it. An unparsable count
                    // gives 0, not an error.
                    if ((new Integer(CacheData.elementAt(6).toString())).intValue() == 1) {
                        StmtId = "0";
                    }
                } catch (NumberFormatException e) {
                    updateCount = 0;
                }
            }
        }
        return updateCount;
    }

    public void close() throws SQLException {
        // At most one STMT_CLOSE is sent: for the current id if set, otherwise for the id kept
        // from the previous execution.
        if (StmtId.compareTo("0") != 0) {
            ComObj.ExecCmd(ComUtil.MakePS("<STMT_CLOSE>", SesId, StmtId));
            StmtId = "0";
        } else {
            if (ExecStmtId.compareTo("0") != 0) {
                // close the previous statement on the gateway
                ComObj.ExecCmd(ComUtil.MakePS("<STMT_CLOSE>", SesId, ExecStmtId));
                ExecStmtId = "0";
            }
        }
        cleanUp();
    }

    /**
     * This resets local state only and sends nothing to the gateway. It also discards any pending
     * batch and the create-procedure flag.
     */
    protected final void cleanUp() throws SQLException {
        ExecStmtId = "0";
        StmtId = "0";
        if (RS != null) {

            RS.close();

        }
        SW = null;
        extReqId = 0;
        batchLength = 0;
        clearBatch();
        requestStatus = 2;
        createProcedure = false;
    }

    public int getMaxFieldSize() throws SQLException {
        return maxFieldSize;
    }

    public void setMaxFieldSize(int max) throws SQLException {
        // With no open statement the new limit is only stored, and is sent with the next
        // request.
        if (StmtId.compareTo("0") != 0) {
            ComObj.ExecCmd(ComUtil.MakePS("<STMT_SETMAXFIELDSIZE>", SesId, StmtId, String.valueOf((max == 0 ? 999999 : max))));
            if (ComObj.Code.compareTo("<OK>      ") == 0) {
                maxFieldSize = max;
            } else {
                ComUtil.println(ErrorMessage.messages.getString("TJ062"));
                ComUtil.ThrowExcp(ComObj.VRes.elementAt(1).toString());
            }
        } else {
            maxFieldSize = max;
        }
    }

    public int getMaxRows() throws SQLException {
        return RS.maxRows;
    }

    public void setMaxRows(int max) throws SQLException {
        RS.maxRows = max;
    }


    public void setEscapeProcessing(boolean enable) throws SQLException {
    }

    public int getQueryTimeout() throws SQLException {
        return StatementTimeOut;
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        StatementTimeOut = seconds;
    }

    public void cancel() throws SQLException {
        if (!setCancelRequest()) {
            return;
        }
        // In state 9 cancel only marks the request cancelled. executeStatement and the LOB loop
        // see state 3 and stop on their own.
        if (getRequestStatus() == 9) {
            setRequestStatus(3);
        } else {
            setRequestStatus(3);
            // In all other states the cancel goes over a separate connection to the same server,
            // naming the external request id. The working connection may be blocked in ExecCmd.
            ComSvcs cancelCom = new ComSvcs(con.getServerName(), con.getPortNumber());
            if (cancelCom.Code.compareTo("<OK>      ") == 0) {
                cancelCom.ExecCmd(ComUtil.MakePS("<STMT_CANCEL>", SesId, String.valueOf(extReqId)));
            }
            cancelCom.close();
            // The cancel flag is cleared only after a network cancel. In the state 9 branch it
            // stays set.
            resetCancelRequest();
        }
    }

    public SQLWarning getWarnings() throws SQLException {
        return SW;
    }

    protected void setWarnings(SQLWarning value) throws SQLException {
        SW = value;
    }

    public void clearWarnings() throws SQLException {
        SW = null;
    }

    public void setCursorName(String name) throws SQLException {
    }

    public boolean execute(String sql) throws SQLException {
        return execute(sql, new byte[0]);

    }

    // Executes an SQL statement that may return a result set or an update count

    public boolean execute(String sql, byte[] params) throws SQLException {
        int execType = execBody(sql, params, 5);

        if (execType == -1) {
            return false;
        } else {
            // Element 3 holds the update count. A non-negative count means an update ran and no
            // ResultSet is exposed.
            UpdateCount = (new Integer(CacheData.elementAt(3).toString())).intValue();
            if (UpdateCount >= 0) { // If the update count is greater or equal to 0, it means it's an update command
                return false;
            }

            RS.setParams(ComObj, this, SesId, StmtId, execType);
            return true;
        }
    }


    // Returns the result set of the query that was executed

    public ResultSet getResultSet() throws SQLException {
        // Null is returned both after an update count and when no statement is open.
        if (UpdateCount >= 0)
            return null;
        if (StmtId.compareTo("0") == 0)
            return null;
        return (ResultSet) RS;
    }

    public int getUpdateCount() throws SQLException {
        if (StmtId.compareTo("0") == 0)
            return -1;
        if (UpdateCount >= 0) {
            return UpdateCount;
        } else {
            return -1;
        }
    }

    /**
     * This asks the gateway for the count, and UpdateCount is -1 until the reply parses. A non-OK
     * reply throws the gateway's error text.
     */
    private int getNewUpdateCount() throws SQLException {
        UpdateCount = -1;

        if (StmtId.compareTo("0") == 0)
            return -1;
        ComObj.ExecCmd(ComUtil.MakePS("<STMT_GETUPDATECOUNT>", SesId, StmtId));

        if (ComObj.Code.compareTo("<OK>      ") == 0) {
            try {
                UpdateCount = (new Integer(ComObj.VRes.elementAt(1).toString())).intValue();
                if (UpdateCount < 0)
                    return -1;
                else
                    return UpdateCount;
            } catch (NumberFormatException e) {
                ComUtil.ThrowExcp(153, ErrorMessage.messages.getString("TJ059"));
                return 0;
            }
        } else {
            ComUtil.ThrowExcp(ComObj.VRes.elementAt(1).toString());
            return 0;
        }
    }

    public boolean getMoreResults() throws SQLException {
        // Any negative execBody result (-1 no result set, -2 update count) ends with false.
        int execType = execBody(null, new byte[0], 4);
        if (execType < 0) {
            return false;
        } else {
            RS.setParams(ComObj, this, SesId, StmtId, execType);
            return true;
        }

    }

    protected boolean isParamResultSet() {
        return ParamResultSet;
    }

    // this is a helper function that determines if the SQL statement is a
    // create procedure statement. if it is a create procedure, then parse
    // the temp file name out of the SQL string and grab the procedure from
    // that file. THe SQL string is then set the the procedure text so that
    // we can pass the procedure as an SQL query.
    protected String parseCreateProcedure(String sql) throws SQLException {

        int spaceIndex;    // poition to look for file name
        int equalIndex;    // poition to look for file name

        int offset = "REPLACE".length();
        // The statement is treated as CREATE/REPLACE PROCEDURE only when the keyword PROCEDURE
        // follows, ignoring case.
        if (((sql.trim().regionMatches(true, 0, "CREATE", 0, "CREATE".length())) ||
                (sql.trim().regionMatches(true, 0, "REPLACE", 0, "REPLACE".length())))  //look for create or replace
                && (sql.substring(offset).trim().regionMatches(true, 0, "PROCEDURE", 0, "PROCEDURE".length()))    //look for procedure
                ){
            createProcedure = true;
            spaceIndex = sql.indexOf("PROCEDURE");
            if (spaceIndex < 0)
                spaceIndex = sql.indexOf("procedure");
            // This skips past "PROCEDURE" and one separator, then past the procedure name, to see
            // whether a FROM clause follows.
            spaceIndex += "PROCEDURE".length() + 1;
            spaceIndex += endOfWordIndex(sql.substring(spaceIndex));

            if (sql.substring(spaceIndex).trim().regionMatches(true, 0, "FROM", 0, "FROM".length())) {
                String fileName;    // Temp string used in parsing
                // The file name is whatever follows the first '=' after the name. The SQL is
                // replaced by that file's contents.
                equalIndex = spaceIndex + sql.substring(spaceIndex).indexOf('=') + 1;
                // this is a create procedure from file statement
                fileName = sql.substring(equalIndex).trim();
                setWithOptions();
                sql = readSPL(fileName).trim();


            } else {
                // spaceIndex is the position for of the procedure name
                setWithOptions();
            }
        } else {
            // not a create procedure statement
            createProcedure = false;
            // isCallProcedure applies to one statement only. It is cleared once PrintProcedure has
            // been set to CALL.
            if (isCallProcedure) {
                PrintProcedure = "CALL";
                isCallProcedure = false;
            } else {
                PrintProcedure = "NOPROC";
            }
            SPLProcedure = "NOPROC";

        }
        return sql;

    }

    /**
     * Reads the procedure source from the file named in the statement.
     *
     * @return <code>String</code> with the spl source string
     * @throws SQLException -   if there was a problem reading the spl file
     */

    private String readSPL(String filename)
            throws SQLException {
        Reader bufread = null;
        // Any WITH clause after the file name is cut off. A match at index 0 is not treated as a
        // clause.
        int endFileIndex = filename.indexOf("WITH");
        char carray[] = new char[0];

        if (endFileIndex < 0)
            endFileIndex = filename.indexOf("with");


        if (endFileIndex > 0)
            filename = filename.substring(0, endFileIndex);
        else
            filename = filename.substring(0, filename.length());


        // take out ending ;
        if (filename.charAt(filename.length() - 1) == ';') {
            filename = filename.substring(0, filename.length() - 1);
        }

        try {
            FileInputStream in = new FileInputStream(filename.trim());
            bufread = new BufferedReader(new InputStreamReader(in));
            // The buffer is sized from available() with one extra slot, which is set to char 0 and
            // becomes part of the returned string. The caller trims the result.
            int Length = in.available();

            carray = new char[Length + 1];
            bufread.read(carray, 0, Length);
            carray[Length] = 0;

        } catch (FileNotFoundException e) {
            ComUtil.ThrowExcp(155, ErrorMessage.messages.getString("TJ179") + e);
        } catch (IOException e) {
            ComUtil.ThrowExcp(155, ErrorMessage.messages.getString("TJ179") + e);
        } finally {
            try {
                if (bufread != null) {
                    bufread.close();
                }
            } catch (IOException e) {
            }

        }
        return new String(carray);
    }

    /**
     * PRINT and NOSPL are the only values tested. Any other print setting gives NOPRINT, and any
     * other SPL setting gives SPL.
     */
    private void setWithOptions() {
        if (conOptions.getURLParams().getPrint() == PRINT)
            PrintProcedure = "PRINT";
        else
            PrintProcedure = "NOPRINT";

        if (conOptions.getURLParams().getSpl() == NOSPL)
            SPLProcedure = "NOSPL";
        else
            SPLProcedure = "SPL";
    }

    /**
     * This skips leading non-letters, then scans to the first blank, tab, newline or '(' and
     * returns the index just past it. For "  foo(x" it returns 6. An empty string throws.
     */
    protected final int endOfWordIndex(String sql) {
        int endPos = 0;
        char curChar;
        char stopChar = ' ';
        int sLength = sql.length();

        // find first letter
        do {
            curChar = sql.charAt(endPos++);
        } while (((curChar < 97) || (curChar > 122)) &&
                ((curChar < 65) || (curChar > 90)) && (endPos < sLength)
                );    // look for a-z or A-Z
        // continue until space is found
        do {
            stopChar = sql.charAt(endPos++);
        } while (((stopChar != ' ') && (stopChar != '\t') && (stopChar != '\n') && (stopChar != '(')) && (endPos < sLength));

        return endPos;
    }

    public int getSpl() {
        return conOptions.getURLParams().getSpl();
    }

    public void setSpl(int spl) throws SQLException {
        switch (spl) {
            case TeraStatement.SPL:
            case TeraStatement.NOSPL:
                conOptions.getURLParams().setSpl(spl);
                break;
            default:
                ComUtil.println(ErrorMessage.messages.getString("TJ180"));
                ComUtil.ThrowExcp(301, ErrorMessage.Format1(ErrorMessage.messages.getString("TJ180"), spl));
        }
    }

    public int getPrint() {
        return conOptions.getURLParams().getPrint();
    }

    public void setPrint(int print) throws SQLException {
        switch (print) {
            case TeraStatement.PRINT:
            case TeraStatement.NOPRINT:
                conOptions.getURLParams().setPrint(print);
                break;
            default:
                ComUtil.println(ErrorMessage.messages.getString("TJ180"));
                ComUtil.ThrowExcp(301, ErrorMessage.Format1(ErrorMessage.messages.getString("TJ180"), print));
        }

    }

    /**
     * This counts statements split by ';', ignoring semicolons inside single quotes, where a quote
     * preceded by a backslash does not end the literal. "a;b" and "a;b;" both count 2. An empty
     * string throws.
     */
    private final int parseStmts(String parseStr) {
        int numStmts = 0, startIndex = 0, semiI = 0, quoteIStart = -1, quoteIEnd = -1, quoteEnd;

        parseStr = parseStr.trim();
        while ((semiI = parseStr.indexOf(";", startIndex)) != -1) {

            if (semiI > quoteIStart) {
                if ((quoteIStart = parseStr.indexOf("'", startIndex)) != -1) {
                    quoteEnd = quoteIStart + 1;
                    while ((quoteIEnd = parseStr.indexOf("'", quoteEnd)) != -1) {
                        if (parseStr.charAt(quoteIEnd - 1) == '\\') {
                            quoteEnd = quoteIEnd + 1;
                        } else
                            break;
                    }
                }
            }

            if ((semiI > quoteIStart) && (semiI < quoteIEnd)) {
                startIndex = quoteIEnd + 1;
                quoteIEnd = -1;
                continue;
            }

            numStmts++;
            startIndex = semiI + 1;
        }

        if (parseStr.charAt(parseStr.length() - 1) != ';') {
            numStmts++;
        }

        return numStmts;
    }

    public void setFetchDirection(int direction) throws SQLException {
    }

    public int getFetchDirection() throws SQLException {
        return ResultSet.FETCH_FORWARD;
    }

    /**
     * A positive size is used as given and 0 restores the URL default. A negative size leaves the
     * setting unchanged.
     */
    public void setFetchSize(int fetchSize) throws SQLException {
        if (fetchSize > 0)
            conOptions.setFetchRows(fetchSize);
        else {
            if (fetchSize == 0)
                conOptions.setFetchRows(conOptions.getURLParams().getDefaultFetchRows());
        }
    }

    public int getFetchSize() throws SQLException {
        return conOptions.getFetchRows();
    }

    public int getResultSetConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int getResultSetType() throws SQLException {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public void addBatch(String sql) throws SQLException {
        // Every batch entry ends with ';' so the entries can be joined directly. Empty or blank
        // SQL throws StringIndexOutOfBoundsException.
        StringBuffer stmt = new StringBuffer(sql.trim());
        if (stmt.charAt((stmt.length() - 1)) != ';') {
            stmt = stmt.append(";");
        }

        batchLength += stmt.length();
        // maxBatchSize counts characters including the added semicolons. The rejected statement's
        // length is taken back out, so the batch stays usable.
        if (batchLength > maxBatchSize) {
            batchLength -= stmt.length();
            ComUtil.ThrowExcp(161, ErrorMessage.messages.getString("TJ202"));
        }

        try {
            batchVect.addElement(stmt.toString());
        } catch (Exception e) {
            ComUtil.ThrowExcp(160, ErrorMessage.messages.getString("TJ201"));
        }
    }

    public void clearBatch() throws SQLException {
        batchVect.removeAllElements();
        batchLength = 0;
    }

    public int[] executeBatch() throws SQLException {
        return executeBatch(new byte[0]);
    }

    public int[] executeBatch(byte[] params) throws SQLException {
        int[] b = new int[batchVect.size()];
        String batchCmd = new String();
        // Entries are joined in insertion order, so result counts line up with addBatch calls.
        StringBuffer bc = new StringBuffer(batchLength + 1);
        for (int i = 0; i < batchVect.size(); i++) {
            bc.append((String) batchVect.elementAt(i));
        }
        numOfStmts = batchVect.size();
        int rc = executeStatement(3, params, bc.toString());
        if ((rc == 1) || (rc == 2)) {
            StmtId = CacheData.elementAt(1).toString();
            // process the results
            if (CacheData.size() > 2) {
                int i, j;
                int k = 0;
                try {
                    // Per-statement counts start at CacheData index 2 and stop two entries before
                    // the end. The entry after the last count gives the number of results, and the
                    // final entry is the statement-finished flag.
                    for (i = 0, j = 2; i < b.length && j < CacheData.size() - 2; i++, j++) {
                        b[i] = (new Integer(CacheData.elementAt(j).toString())).intValue();
                    }
                    k = i - 1;
                    int l = j - 1;
                    // -2 indicates a failed batch command
                    for (i = 0; i < b.length; i++) {
                        // A count of -2 marks a failed statement. The whole array is still
                        // returned inside the exception.
                        if (b[i] == -2) {
                            throw new BatchUpdateException("[NCR][Teradata JDBC Driver]:" + ErrorMessage.messages.getString("TJ191"), "HY000", 756, b);
                        }
                    }
                    // Checking for number of result set equal to number of queries in batch command
                    if ((new Integer(CacheData.elementAt(l + 1).toString())).intValue() != b.length) {
                        throw new BatchUpdateException("[NCR][Teradata JDBC Driver]:" + ErrorMessage.messages.getString("TJ192"), "HY000", 757, b);
                    }

                } catch (NumberFormatException e) {
                    // An unparsable count marks one entry as -3. Entries not yet filled stay 0.
                    b[k] = -3;
                    throw new BatchUpdateException("[NCR][Teradata JDBC Driver]:NumberFormatException", "HY000", 758, b);
                }
                try {
                    // A final flag of 1 means the gateway already finished the batch statement, so
                    // close() will not send STMT_CLOSE for it.
                    if ((new Integer(CacheData.elementAt(CacheData.size() - 1).toString())).intValue() == 1) {
                        StmtId = "0";
                    }
                } catch (NumberFormatException e) {
                }
            }
        } else if (rc == 0) {
            // On a gateway error every statement is reported as -3.
            for (int i = 0; i < b.length; i++) {
                b[i] = -3;
            }
            // Gateway error "HY090 302" is the batch-size limit. It gets the same message addBatch
            // uses for its local limit.
            if ((CacheData.elementAt(1).toString()).startsWith("HY090 302")) {
                throw new BatchUpdateException("[NCR][Teradata JDBC Driver]:" + ErrorMessage.messages.getString("TJ202"), "HY000", 761, b);
            } else {
                throw new BatchUpdateException("[NCR][Teradata JDBC Driver]:" + CacheData.elementAt(1).toString(), "HY000", 759, b);
            }
        }

        return b;
    }

    public Connection getConnection() throws SQLException {
        return (Connection) con;
    }

    protected jdbcVector getBatchVector() {
        return batchVect;
    }

    protected int getBatchLength() {
        return batchLength;
    }

    protected boolean isCreateProcedure() {
        return createProcedure;
    }

    protected void setExecStmtId(String set) {
        ExecStmtId = set;
    }

    protected void setStmtId(String stmtId) {
        this.StmtId = stmtId;
    }

    protected String getExecStmtId() {
        return ExecStmtId;
    }

    protected String getStmtId() {
        return StmtId;
    }

    protected void setRS(TeraResultSet value) {
        RS = value;
    }

    public void setConnectionOptions(ConnectionOptions conOptions) {
        this.conOptions = conOptions;
    }

    public ConnectionOptions getConnectionOptions() {
        return conOptions;
    }

    protected void setStatementParams(StatementParameters sp) {
        stmtParams = sp;
    }


    //Methods specific to JAVA 1.4

    public int getResultSetHoldability() throws SQLException {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public boolean getMoreResults(int current) throws SQLException {
        ComUtil.ThrowExcp(167, ErrorMessage.Format2(ErrorMessage.messages.getString("TJ215"), "TeraStatement", "getMoreResults"));
        throw new SQLException();
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        ComUtil.ThrowExcp(168, ErrorMessage.Format2(ErrorMessage.messages.getString("TJ215"), "TeraStatement", "getGeneratedKeys"));
        return null;
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        ComUtil.ThrowExcp(169, ErrorMessage.Format2(ErrorMessage.messages.getString("TJ215"), "TeraStatement", "executeUpdate"));
        return 2;
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        ComUtil.ThrowExcp(170, ErrorMessage.Format2(ErrorMessage.messages.getString("TJ215"), "TeraStatement", "executeUpdate"));
        throw new SQLException();
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        ComUtil.ThrowExcp(171, ErrorMessage.Format2(ErrorMessage.messages.getString("TJ215"), "TeraStatement", "executeUpdate"));
        throw new SQLException();
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        ComUtil.ThrowExcp(172, ErrorMessage.Format2(ErrorMessage.messages.getString("TJ215"), "TeraStatement", "execute"));
        throw new SQLException();
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        ComUtil.ThrowExcp(173, ErrorMessage.Format2(ErrorMessage.messages.getString("TJ215"), "TeraStatement", "execute"));
        throw new SQLException();
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        ComUtil.ThrowExcp(174, ErrorMessage.Format2(ErrorMessage.messages.getString("TJ215"), "TeraStatement", "execute"));
        throw new SQLException();
    }

    //Methods specific to JDBC 4

    private boolean poolable, closeOnCompletion;

    /** A statement counts as closed once its connection is. */
    public boolean isClosed() throws SQLException {
        return con.isClosed();
    }

    public void setPoolable(boolean poolable) {
        this.poolable = poolable;
    }

    public boolean isPoolable() {
        return poolable;
    }

    public void closeOnCompletion() {
        closeOnCompletion = true;
    }

    public boolean isCloseOnCompletion() {
        return closeOnCompletion;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new java.sql.SQLFeatureNotSupportedException("unwrap to " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
