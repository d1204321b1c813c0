/*
 * Builds each request into a pooled packet sized for the response, sends it, reads the reply back
 * into the same packet and walks its parcels in readResponse. Local variables there carry state
 * from one parcel to the next: the latest success sets the count and metadata, a PrepInfo turns
 * them into a result set that record parcels fill, and the end-statement parcel files the outcome
 * as a Result. Mode 80 sends no parameters and only gathers metadata. Abort and cancel states
 * reuse newRequestPacket and send with the request number remembered here.
 */
package com.norsarel.teradata.jdbc_4.statemachine;

import com.norsarel.teradata.TeraResultSetMetaData;
import com.norsarel.teradata.jdbc_4.ColumnProperties;
import com.norsarel.teradata.jdbc_4.CreateProcedureStatement;
import com.norsarel.teradata.jdbc_4.ParameterProperties;
import com.norsarel.teradata.jdbc_4.ParameterSet;
import com.norsarel.teradata.jdbc_4.PreparedStatement;
import com.norsarel.teradata.jdbc_4.ResultSet;
import com.norsarel.teradata.jdbc_4.ResultSetRow;
import com.norsarel.teradata.jdbc_4.Statement;
import com.norsarel.teradata.jdbc_4.TDSession;
import com.norsarel.teradata.jdbc_4.ifsupport.Result;
import com.norsarel.teradata.jdbc_4.io.TDPacket;
import com.norsarel.teradata.jdbc_4.parcel.DataInfoParcel;
import com.norsarel.teradata.jdbc_4.parcel.FailureParcel;
import com.norsarel.teradata.jdbc_4.parcel.IndicDataParcel;
import com.norsarel.teradata.jdbc_4.parcel.OptionsParcel;
import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.parcel.PrepInfoParcel;
import com.norsarel.teradata.jdbc_4.parcel.RecordParcel;
import com.norsarel.teradata.jdbc_4.parcel.RequestParcel;
import com.norsarel.teradata.jdbc_4.parcel.ResponseParcel;
import com.norsarel.teradata.jdbc_4.parcel.SuccessParcel;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.Errors;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.SQLWarning;
import java.util.ArrayList;

/**
 * Runs one request of a statement: sends the options (mode), the SQL, the DataInfo and one data
 * parcel per parameter set of a prepared statement, then reads the response. For each statement
 * of the request the server sends a success parcel (activity count and type) or a failure, for a
 * statement that returns rows a PrepInfo parcel describing the columns and a record parcel per row,
 * then an end-statement parcel; an end-request parcel ends the response. Each statement's outcome
 * becomes a Result of the Statement: a result set or an update count.
 * <p>A controller given a historical state (abort, cancel) runs that state instead.
 */
public class StatementController {
    /**
     * Capacity asked of the session's packet pool, because the reply is read back into the request
     * packet.
     */
    private static final int RESPONSE_PACKET_SIZE = 1048552;
    private Statement statement;
    private final TDSession session;
    private String sql;
    private int resultTypeExpected;
    /**
     * Default mode 69; mode 80 skips parameters and keeps only metadata.
     */
    private byte mode = 69;
    private boolean useKeepResponse = true;
    /**
     * When set, run executes this chain of states instead of sending a request.
     */
    private TDParcelState historicalState;
    /**
     * Kept so that abort and cancel states can address the request still in flight.
     */
    private int currentRequestNumber;

    public StatementController(Statement statement, TDSession session, String sql) {
        this.statement = statement;
        this.session = session;
        this.sql = sql;
    }

    public StatementController(TDSession session) {
        this.session = session;
    }

    public Statement getStatement() { return statement; }
    public void setStatement(Statement statement) { this.statement = statement; }
    public TDSession getSession() { return session; }
    public void setResultTypeExpected(int type) { resultTypeExpected = type; }
    public void setMode(byte mode) { this.mode = mode; }
    public void setUseKeepResponse(boolean keep) { useKeepResponse = keep; }
    public TDParcelState getHistoricalState() { return historicalState; }
    public void setHistoricalState(TDParcelState state) { historicalState = state; }
    public int getCurrentRequestNumber() { return currentRequestNumber; }
    public void setCurrentRequestNumber(int number) { currentRequestNumber = number; }

    public void run() throws JDBCException {
        // Each action returns the next state, and null ends the chain.
        if (historicalState != null) {
            for (TDParcelState state = historicalState; state != null; )
                state = state.action();
            return;
        }
        // The request number comes from the session and is also handed to the statement.
        currentRequestNumber = session.getRequestNum();
        statement.setCurrentRequestNumber(currentRequestNumber);
        TDPacket packet = newRequestPacket(currentRequestNumber);
        try {
            // Parcels go in this order: options, SQL text, DataInfo and data, then the response
            // parcel.
            OptionsParcel options = new OptionsParcel(mode, session.getLog());
            if (statement instanceof CreateProcedureStatement)
                options.setProcedureOptions(((CreateProcedureStatement) statement).getPrint(), ((CreateProcedureStatement) statement).getSpl());
            packet.addParcel(options);
            packet.addParcel(new RequestParcel(sql, session.getCharSet(), session.getLog()));
            addParameters(packet);
            packet.addParcel(new ResponseParcel(session.getCharSet(), session.getLog()));
            send(packet);
            // The packet is cleared and reused for the reply, so the request bytes are gone after
            // send.
            packet.clear();
            packet.getBuffer().readStream(session.getIO(), session.getTeraEncrypt());
            packet.initParcelFactory(session.getCharSet());
            readResponse(packet);
        } finally {
            // The packet returns to the session even when sending, reading or the response throws.
            session.returnPacket(packet);
        }
    }

    /** A packet for a message of request number requestNumber of this session. */
    public TDPacket newRequestPacket(int requestNumber) {
        // Builds a kind 4 header for the session and the given request number; the caller hands
        // the packet back with returnPacket, as run and the cancel state do.
        TDPacket packet = session.getPacket(RESPONSE_PACKET_SIZE);
        packet.clear();
        packet.newLanHeader();
        packet.setLANKind((byte) 4);
        packet.setSessionNumber(session.getSessionNum());
        packet.setRequestNumber(requestNumber);
        return packet;
    }

    public void send(TDPacket packet) throws JDBCException {
        packet.toStream().writeStream(session.getIO(), session.getTeraEncrypt());
    }

    /**
     * The DataInfo and the rows of parameters bound to a prepared statement. They are used up: the
     * next request, or batch, sets its own layout.
     */
    private void addParameters(TDPacket packet) throws JDBCException {
        // Plain statements and mode 80 send no parameters.
        if (!(statement instanceof PreparedStatement) || mode == 80)
            return;
        ParameterProperties props = ((PreparedStatement) statement).getParameterProperties();
        // With no bound sets the SQL goes alone.
        if (props == null || props.getParameterSets().isEmpty())
            return;
        int n = props.getNumberOfParams();
        int[] types = new int[n];
        long[] lengths = new long[n];
        // Parameter indexes are 1-based while the arrays are 0-based.
        for (int i = 1; i <= n; i++) {
            types[i - 1] = props.getDataInfoType(i);
            lengths[i - 1] = props.getDataInfoLength(i);
        }
        packet.addParcel(new DataInfoParcel(types, lengths, session.getLog()));
        ArrayList sets = props.getParameterSets();
        // One indicator data parcel per set, so a batch of three sets sends three data parcels
        // behind a single DataInfo.
        for (int i = 0; i < sets.size(); i++) {
            ParameterSet set = (ParameterSet) sets.get(i);
            IndicDataParcel data = new IndicDataParcel(0, session.getCharSet(), session.getLog());
            data.setNullIndicatorBits(set.getNullIndicatorBits());
            data.setParameters(set.getPreparedParameters());
            packet.addParcel(data);
        }
        // Parameters are cleared as soon as they are in the packet, before sending, so a later run
        // sends none unless new ones are bound.
        props.clear();
    }

    private void readResponse(TDPacket packet) throws JDBCException {
        // Failures are chained and thrown only after the last parcel, so the results of statements
        // that succeeded are already filed on the statement.
        JDBCException failure = null;
        TeraResultSetMetaData md = null;
        ResultSet rs = null;
        int count = 0;
        for (Parcel p; (p = packet.nextParcel()) != null; ) {
            switch (p.getFlavor()) {
                case Parcel.PCLSUCCESS:
                    SuccessParcel success = (SuccessParcel) p;
                    // The count is kept for the PrepInfo that may follow, which uses it as the
                    // number of rows, or else for the update count.
                    count = success.getActivityCount();
                    md = new TeraResultSetMetaData(session);
                    md.setActivityType(success.getActivityType());
                    // Reset so that records are never added to the previous statement's result
                    // set.
                    rs = null;
                    if (mode == 80)
                        statement.addMetaData(md);
                    if (success.getWarningCode() != 0)
                        statement.addWarning(new SQLWarning(success.getWarningMsg(), Errors.getSQLState(success.getWarningCode()), success.getWarningCode()));
                    break;
                case Parcel.PCLPREPINFO:
                    PrepInfoParcel info = (PrepInfoParcel) p;
                    md.setPrepInfoParcel(info);
                    for (int i = 0; i < info.getColumnCount(); i++)
                        md.addColumnProperties(ColumnProperties.fromPrepInfo(info.getColumn(i)));
                    // In mode 80 the metadata was already added at the success, and no result set
                    // is made.
                    if (mode != 80) {
                        statement.addMetaData(md);
                        rs = ResultSet.createResultSet(statement, this, session.getLog());
                        rs.setMetaData(md);
                        rs.setNumberOfRows(count);
                    }
                    break;
                case Parcel.PCLRECORD:
                    // A record with no open result set, as in mode 80, ends reading with TJ305.
                    if (rs == null)
                        throw ErrorFactory.makeDriverJDBCException("TJ305", "record without column description");
                    rs.addResultSetRow(decode(((RecordParcel) p).getData(), md.getPrepInfoParcel()));
                    break;
                case Parcel.PCLENDSTATEMENT:
                    // A statement with rows becomes a result set; otherwise, outside mode 80, its
                    // activity count becomes an update count. Example: an UPDATE of 5 rows gives a
                    // success with count 5 and then an end-statement, which files Result(5).
                    if (rs != null) {
                        rs.lastRowFetched();
                        statement.getResults().addResult(md, new Result(rs));
                    } else if (mode != 80 && md != null) {
                        statement.getResults().addResult(md, new Result(count));
                    }
                    rs = null;
                    break;
                case Parcel.PCLFAILURE:
                case Parcel.PCLERROR:
                    FailureParcel f = (FailureParcel) p;
                    JDBCException e = new JDBCException(Errors.DBMS_ERROR + f.getMsg(), Errors.getSQLState(f.getCode()), f.getCode());
                    // The first failure is the one thrown; later ones hang off it through
                    // setNextException.
                    if (failure == null) failure = e;
                    else failure.setNextException(e);
                    break;
                case Parcel.PCLENDREQUEST:
                    break;
                default:
                    // Any other flavor ends reading with TJ305 naming it.
                    throw ErrorFactory.makeDriverJDBCException("TJ305", Integer.toString(p.getFlavor()));
            }
        }
        if (failure != null)
            throw failure;
    }

    /**
     * The values of a record: after the null bits, each column as its type gives it. Text and
     * byte strings, time and timestamp carry a 2-byte length; numbers are big-endian; DECIMAL is
     * the unscaled value in the column's length; DATE is (year-1900)*10000+month*100+day.
     */
    private ResultSetRow decode(byte[] data, PrepInfoParcel info) throws JDBCException {
        ResultSetRow row = new ResultSetRow();
        int n = info.getColumnCount();
        ByteBuffer b = ByteBuffer.wrap(data);
        // Values start after the null bits: 8 columns take one byte, 9 take two, since (9+7)/8 =
        // 2.
        b.position((n + 7) / 8);
        try {
            for (int i = 0; i < n; i++) {
                PrepInfoParcel.Column c = info.getColumn(i);
                // Bit 7 of byte 0 is column 0; column 9 is bit 6 of byte 1.
                boolean isNull = (data[i / 8] & (1 << (7 - i % 8))) != 0;
                Object v;
                // Clearing bit 0 folds each even type code and the odd one after it into one case,
                // so 449 is handled as 448.
                switch (c.tdType & ~1) {
                    case 448: case 452: case 456: case 760: case 764: {
                        // The value bytes are read even for a null column, which keeps the buffer
                        // aligned with the next column.
                        byte[] s = new byte[b.getShort() & 0xFFFF];
                        b.get(s);
                        String text = new String(s, session.getCharSet());
                        v = isNull ? null : (c.tdType & ~1) == 760 ? (Object) java.sql.Time.valueOf(text)
                                : (c.tdType & ~1) == 764 ? (Object) java.sql.Timestamp.valueOf(text) : text;
                        break;
                    }
                    case 688: case 692: {
                        byte[] s = new byte[b.getShort() & 0xFFFF];
                        b.get(s);
                        v = s;
                        break;
                    }
                    case 756: v = Byte.valueOf(b.get()); break;
                    case 500: v = Short.valueOf(b.getShort()); break;
                    case 496: v = Integer.valueOf(b.getInt()); break;
                    case 600: v = Long.valueOf(b.getLong()); break;
                    case 480: v = Double.valueOf(b.getDouble()); break;
                    case 484: {
                        byte[] s = new byte[c.length];
                        b.get(s);
                        // Example: length 4 with bytes 00 00 04 D2 and scale 2 gives the unscaled
                        // 1234, that is 12.34.
                        v = new BigDecimal(new BigInteger(s), c.scale);
                        break;
                    }
                    case 748: case 752: {
                        int d = b.getInt();
                        // Year is d/10000 plus 1900, month d/100%100 and day d%100, so any value
                        // below 10000 lands in year 1900.
                        v = isNull ? null : java.sql.Date.valueOf(String.format("%04d-%02d-%02d", d / 10000 + 1900, d / 100 % 100, d % 100));
                        break;
                    }
                    default:
                        throw ErrorFactory.makeDriverJDBCException("TJ305", "column type " + c.tdType);
                }
                // A null column is stored as null whatever was decoded for it.
                row.addValue(isNull ? null : v);
            }
        } catch (UnsupportedEncodingException e) {
            // An unsupported session character set name surfaces as an I/O TJ305.
            throw ErrorFactory.makeIoJDBCException("TJ305", "record text", null, e, session.getLog());
        }
        return row;
    }
}
