/*
 * Each client gets its own thread and its own H2 connection, and a request is answered only after
 * it has run to the end. The SQL reaches H2 with only the rewrites made in execute(), so Teradata
 * SQL that H2 cannot parse fails with a mapped error code instead of running as it would on
 * Teradata.
 */
package com.norsarel.teradata.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the database server that the JDBC driver of 010_teradata (com.norsarel.teradata)
 * talks to, which cannot be had here. It speaks the driver's protocol as the driver's packets and
 * parcels define it (TDPacket: 32-byte header with kind, host character set, flags, session and
 * request numbers and body length; parcels: flavor, length, body) and hands the SQL of each request
 * to an embedded H2 database, whose users are the logons: a wrong password is refused by H2.
 * Teradata's session commands (BT, ET, ABORT, COMMIT WORK, DATABASE, SET SESSION ...) and its
 * transaction rules (ANSI or Teradata semantics, error codes) are mapped onto H2.
 */
public class TeradataServer implements AutoCloseable {
    // Parcel flavors (the driver's Parcel constants)
    static final int REQUEST = 1, RESP = 4, ABORT = 6, CANCEL = 7, SUCCESS = 8, FAILURE = 9, RECORD = 10,
            ENDSTATEMENT = 11, ENDREQUEST = 12, LOGON = 36, LOGOFF = 37, CONFIG = 42, CONFIGRESP = 43,
            INDICDATA = 68, DATAINFO = 71, OPTIONS = 85, PREPINFO = 86, CONNECT = 88, LSN = 89, ASSIGN = 100,
            ASSIGNRSP = 101, SESSINFO = 106, SESSOPT = 114, GTWCONFIG = 165, CLIENTCONFIG = 166;
    static final int HEADER = 32;
    /** Session character sets, by the code the driver puts in the packet header. */
    static final String[][] CHARSETS = {{"ASCII", "127", "US-ASCII"}, {"UTF8", "63", "UTF-8"}, {"UTF16", "62", "UTF-16BE"},
            {"EBCDIC", "64", "Cp037"}, {"LATIN1_0A", "1", "ISO-8859-1"}, {"LATIN1252_0A", "2", "windows-1252"}};

    private final String dbUrl;
    private final Connection admin;
    private ServerSocket server;
    private final AtomicInteger sessions = new AtomicInteger(1000), logons = new AtomicInteger();
    private final List<Socket> clients = new ArrayList<>();

    /** A database whose users are the keys of users, with the values as passwords. */
    public TeradataServer(Map<String, String> users) throws SQLException {
        dbUrl = "jdbc:h2:mem:teradata" + System.identityHashCode(this);
        admin = DriverManager.getConnection(dbUrl + ";DB_CLOSE_DELAY=-1", "DBC", java.util.UUID.randomUUID().toString());
        try (Statement s = admin.createStatement()) {
            for (Map.Entry<String, String> u : users.entrySet()) {
                s.execute("CREATE USER \"" + u.getKey().toUpperCase() + "\" PASSWORD '" + u.getValue().replace("'", "''") + "' ADMIN");
                s.execute("CREATE SCHEMA \"" + u.getKey().toUpperCase() + "\" AUTHORIZATION \"" + u.getKey().toUpperCase() + "\"");
            }
            // The data dictionary views that the driver's DatabaseMetaData reads.
            s.execute("CREATE SCHEMA DBC");
            // DBC.Databases and DBC.Tables have only the columns named here, and TableKind is only
            // 'T' or 'V'. Teradata's dictionary views carry many more columns and more kinds, such
            // as macros and procedures.
            s.execute("CREATE VIEW DBC.DATABASES AS SELECT SCHEMA_NAME AS DATABASENAME FROM INFORMATION_SCHEMA.SCHEMATA");
            for (String view : new String[] {"TABLES", "TABLESX"})
                s.execute("CREATE VIEW DBC." + view + " AS SELECT TABLE_SCHEMA AS DATABASENAME, TABLE_NAME AS TABLENAME,"
                        + " CASE WHEN TABLE_TYPE = 'VIEW' THEN 'V' ELSE 'T' END AS TABLEKIND, REMARKS AS COMMENTSTRING"
                        + " FROM INFORMATION_SCHEMA.TABLES");
        }
    }

    /** Listens on 127.0.0.1:port (0 for a free port) and returns the port. */
    public int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "teradata-standin");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Number of successful logons so far. */
    public int getLogonCount() {
        return logons.get();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                synchronized (clients) { clients.add(s); }
                Thread t = new Thread(() -> new Session(s).run(), "teradata-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public void close() throws IOException, SQLException {
        server.close();
        synchronized (clients) {
            for (Socket s : clients) s.close();
        }
        try (Statement s = admin.createStatement()) {
            s.execute("SHUTDOWN");
        }
    }

    /** java -cp ... com.norsarel.teradata.standin.TeradataServer PORT USER:PASSWORD... */
    public static void main(String[] args) throws Exception {
        Map<String, String> users = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++)
            users.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        TeradataServer server = new TeradataServer(users);
        System.out.println("Teradata stand-in listening on 127.0.0.1:" + server.start(Integer.parseInt(args[0])));
        Thread.currentThread().join();
    }

    /** A parcel received: flavor and body. */
    static class Parcel {
        final int flavor;
        final ByteBuffer body;

        Parcel(int flavor, ByteBuffer body) {
            this.flavor = flavor;
            this.body = body;
        }

        String text(Charset cs) {
            byte[] b = new byte[body.getShort() & 0xFFFF];
            body.get(b);
            return new String(b, cs);
        }
    }

    /** The parcels of a response being built. */
    static class Reply {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Reply parcel(int flavor, Body body) {
            byte[] b = body.toByteArray();
            int length = 4 + b.length;
            if (length > 0xFFFF) {      // alternate header: flavor with the top bit, reserved, 4-byte length
                length += 4;
                body(new Body().i16(flavor | 0x8000).i16(0).i32(length));
            } else {
                body(new Body().i16(flavor).i16(length));
            }
            out.write(b, 0, b.length);
            return this;
        }

        private void body(Body header) {
            byte[] h = header.toByteArray();
            out.write(h, 0, h.length);
        }
    }

    static class Body extends ByteArrayOutputStream {
        Body i8(int v) { write(v); return this; }
        Body i16(int v) { return i8(v >> 8).i8(v); }
        Body i32(int v) { return i16(v >> 16).i16(v); }
        Body i64(long v) { return i32((int) (v >> 32)).i32((int) v); }
        Body raw(byte[] b) { write(b, 0, b.length); return this; }
        Body bytes(byte[] b) { return i16(b.length).raw(b); }
        Body text(String s, Charset cs) { return bytes((s == null ? "" : s).getBytes(cs)); }
    }

    /** HELP TABLE "database"."table": the table's columns, as the data dictionary lists them. */
    static final java.util.regex.Pattern HELP_TABLE = java.util.regex.Pattern.compile(
            "(?i)HELP\\s+TABLE\\s+(?:\"((?:[^\"]|\"\")*)\"|(\\w+))\\s*\\.\\s*(?:\"((?:[^\"]|\"\")*)\"|(\\w+))");
    /**
     * Format, Title, the ranges, UpperCase, Char Type, IdCol Type and UDT Name are always null
     * here, Table/View? is always 'T', and the first column is named COLUMN_NAME. Teradata's HELP
     * TABLE names that column "Column Name" and fills in each column's display format.
     */
    static final String HELP_TABLE_SQL = "SELECT COLUMN_NAME, CASE DATA_TYPE WHEN 'INTEGER' THEN 'I' WHEN 'SMALLINT' THEN 'I2'"
            + " WHEN 'TINYINT' THEN 'I1' WHEN 'BOOLEAN' THEN 'I1' WHEN 'BIGINT' THEN 'I8' WHEN 'DOUBLE PRECISION' THEN 'F'"
            + " WHEN 'REAL' THEN 'F' WHEN 'NUMERIC' THEN 'D' WHEN 'DECIMAL' THEN 'D' WHEN 'CHARACTER' THEN 'CF'"
            + " WHEN 'DATE' THEN 'DA' WHEN 'TIME' THEN 'AT' WHEN 'TIMESTAMP' THEN 'TS' WHEN 'BINARY' THEN 'BF'"
            + " WHEN 'BINARY VARYING' THEN 'BV' WHEN 'BINARY LARGE OBJECT' THEN 'BO' WHEN 'CHARACTER LARGE OBJECT' THEN 'CO'"
            + " ELSE 'CV' END AS \"Type\", REMARKS AS \"Comment\", CASE IS_NULLABLE WHEN 'YES' THEN 'Y' ELSE 'N' END AS \"Nullable\","
            + " CAST(NULL AS VARCHAR(30)) AS \"Format\", CAST(NULL AS VARCHAR(60)) AS \"Title\","
            + " COALESCE(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION) AS \"Max Length\", NUMERIC_PRECISION AS \"Decimal Total Digits\","
            + " NUMERIC_SCALE AS \"Decimal Fractional Digits\", CAST(NULL AS VARCHAR(30)) AS \"Range Low\","
            + " CAST(NULL AS VARCHAR(30)) AS \"Range High\", CAST(NULL AS CHAR(1)) AS \"UpperCase\", 'T' AS \"Table/View?\","
            + " COLUMN_DEFAULT AS \"Default value\", CAST(NULL AS CHAR(1)) AS \"Char Type\", CAST(NULL AS CHAR(1)) AS \"IdCol Type\","
            + " CAST(NULL AS VARCHAR(30)) AS \"UDT Name\""
            + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION";

    /** One client connection: logon, then requests until log-off. */
    class Session {
        private final Socket socket;
        private int sessionNumber;
        private Charset charset = Charset.forName("US-ASCII");
        private Connection db;
        private char semantics = 'T';
        private boolean inTransaction, loggedOff;

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                DataInputStream din = new DataInputStream(in);
                while (true) {
                    byte[] header = new byte[HEADER];
                    din.readFully(header);
                    ByteBuffer h = ByteBuffer.wrap(header);
                    byte[] body = new byte[h.getInt(24)];
                    din.readFully(body);
                    for (String[] c : CHARSETS)
                        if (Integer.parseInt(c[1]) == (header[3] & 0xFF)) charset = Charset.forName(c[2]);
                    Reply reply = handle(header[1], parcels(body));
                    if (reply == null) continue;
                    h.putInt(8, sessionNumber);
                    h.put(4, (byte) 0);
                    h.putInt(24, reply.out.size());
                    out.write(header);
                    reply.out.writeTo(out);
                    out.flush();
                    if (loggedOff) return;
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                try {
                    if (db != null) db.close();
                } catch (SQLException e) {
                    // nothing left to do with it
                }
            }
        }

        List<Parcel> parcels(byte[] body) {
            List<Parcel> list = new ArrayList<>();
            ByteBuffer b = ByteBuffer.wrap(body);
            while (b.remaining() >= 4) {
                int start = b.position();
                int flavor = b.getShort() & 0xFFFF;
                int length = b.getShort() & 0xFFFF;
                if ((flavor & 0x8000) != 0) {
                    flavor &= 0x7FFF;
                    length = b.getInt();
                }
                ByteBuffer p = ByteBuffer.wrap(body, b.position(), start + length - b.position()).slice();
                list.add(new Parcel(flavor, p));
                b.position(start + length);
            }
            return list;
        }

        Reply handle(int kind, List<Parcel> parcels) {
            Reply reply = new Reply();
            Parcel first = parcels.isEmpty() ? null : parcels.get(0);
            if (first == null) return reply.parcel(ENDREQUEST, new Body());
            switch (first.flavor) {
                case CLIENTCONFIG:
                    return reply.parcel(CONFIGRESP, config()).parcel(GTWCONFIG, new Body().i8(1));
                case ASSIGN:
                    sessionNumber = sessions.incrementAndGet();
                    // The release and version strings are fixed here, whereas a real server
                    // reports its own.
                    return reply.parcel(ASSIGNRSP, new Body().text("V2R06.02.00.00", charset).text("06.02.00.00", charset))
                            .parcel(CONFIGRESP, config());
                case LOGON:
                    return logon(parcels, reply);
                case LOGOFF:
                    closeDb();
                    loggedOff = true;
                    return reply.parcel(SUCCESS, success(0, 0, 6)).parcel(ENDREQUEST, new Body());
                case ABORT:
                case CANCEL:
                    return null;     // requests are answered whole, so there is nothing left to drop
                default:
                    return request(parcels, reply);
            }
        }

        Body config() {
            Map<String, String> v = new LinkedHashMap<>();
            v.put("release", "V2R06.02.00.00");
            v.put("version", "06.02.00.00");
            v.put("semantics", "T");
            v.put("isolation.default", String.valueOf(Connection.TRANSACTION_SERIALIZABLE));
            // All four JDBC isolation levels are advertised here, while Teradata itself offers
            // only read uncommitted and serializable.
            v.put("isolation.supported", String.valueOf(Connection.TRANSACTION_READ_UNCOMMITTED | Connection.TRANSACTION_READ_COMMITTED
                    | Connection.TRANSACTION_REPEATABLE_READ | Connection.TRANSACTION_SERIALIZABLE));
            v.put("array", "true");
            v.put("dbms", "Teradata stand-in (H2)");
            v.put("identifier.quote", "\"");
            v.put("special.chars", "#$");
            v.put("null.collation", "1");
            v.put("identifier.case", "0");
            v.put("identifier.quoted.case", "2");
            v.put("transaction.capability", "2");
            v.put("sql.extended", "true");
            v.put("max.column.name", "30");
            v.put("max.table.name", "30");
            v.put("max.user.name", "30");
            v.put("max.schema.name", "30");
            v.put("max.statement", "1048500");
            v.put("max.columns.table", "2048");
            for (String[] c : CHARSETS) v.put("charset." + c[0], c[1]);
            Body b = new Body().i16(v.size());
            Charset utf8 = Charset.forName("UTF-8");
            for (Map.Entry<String, String> e : v.entrySet()) b.text(e.getKey(), utf8).text(e.getValue(), utf8);
            return b;
        }

        Reply logon(List<Parcel> parcels, Reply reply) {
            Parcel logon = parcels.get(0);
            String user = logon.text(charset), password = logon.text(charset);
            for (Parcel p : parcels)
                if (p.flavor == SESSOPT) semantics = (char) p.body.get();
            try {
                db = DriverManager.getConnection(dbUrl, user, password);
                db.setAutoCommit(true);
                try (Statement s = db.createStatement()) {
                    s.execute("SET SCHEMA \"" + user.toUpperCase() + "\"");
                }
                logons.incrementAndGet();
                return reply.parcel(SUCCESS, success(0, 0, 6)).parcel(LSN, new Body().i64(sessionNumber)).parcel(ENDREQUEST, new Body());
            } catch (SQLException e) {
                db = null;
                return reply.parcel(FAILURE, failure(0, 8017, "The UserId, Password or Account is invalid.")).parcel(ENDREQUEST, new Body());
            }
        }

        void closeDb() {
            try {
                if (db != null) db.close();
            } catch (SQLException e) {
                // closing anyway
            }
            db = null;
        }

        Body success(int statementNo, int count, int activity) {
            return new Body().i16(statementNo).i32(count).i16(activity).i16(0).text("", charset);
        }

        Body failure(int statementNo, int code, String message) {
            return new Body().i16(statementNo).i16(code).text(message, charset);
        }

        /** A request: its statements run one by one; the first failure ends it. */
        Reply request(List<Parcel> parcels, Reply reply) {
            int mode = 'E';
            String sql = "";
            int[] types = new int[0];
            int[] lengths = new int[0];
            List<ByteBuffer> rows = new ArrayList<>();
            for (Parcel p : parcels) {
                if (p.flavor == OPTIONS) mode = p.body.get();
                else if (p.flavor == REQUEST) sql = p.text(charset);
                else if (p.flavor == DATAINFO) {
                    int n = p.body.getShort() & 0xFFFF;
                    types = new int[n];
                    lengths = new int[n];
                    for (int i = 0; i < n; i++) {
                        types[i] = p.body.getShort() & 0xFFFF;
                        lengths[i] = p.body.getInt();
                    }
                } else if (p.flavor == INDICDATA) rows.add(p.body);
            }
            if (db == null)
                return reply.parcel(FAILURE, failure(0, 8018, "The session is not logged on.")).parcel(ENDREQUEST, new Body());
            List<String> statements = split(sql);
            int statementNo = 0;
            try {
                // Outside BT the H2 connection stays in autocommit in Teradata mode, so each
                // statement of a multi-statement request commits on its own, and a later failure
                // leaves the earlier statements in place. Teradata runs such a request as one
                // implicit transaction that succeeds or fails as a whole.
                for (String statement : statements) {
                    statementNo++;
                    if (!rows.isEmpty() && statements.size() == 1) {
                        for (ByteBuffer row : rows)
                            execute(statement, mode, types, lengths, row, statementNo++, reply);
                    } else {
                        execute(statement, mode, types, lengths, null, statementNo, reply);
                    }
                }
                if (semantics == 'T' && !inTransaction && !db.getAutoCommit()) db.commit();
            } catch (SQLException e) {
                // In ANSI mode any error here rolls back the whole open transaction. Teradata
                // rolls back only the failing request for an ordinary error, and the whole
                // transaction only on a failure such as a deadlock.
                abortTransaction();
                int code = teradataCode(e);
                reply.parcel(FAILURE, failure(statementNo, code, e.getMessage()));
            }
            return reply.parcel(ENDREQUEST, new Body());
        }

        void abortTransaction() {
            try {
                if (!db.getAutoCommit()) db.rollback();
                if (semantics == 'T') db.setAutoCommit(true);
            } catch (SQLException e) {
                // the connection is gone
            }
            inTransaction = false;
        }

        /** One statement, with one row of parameters or none. */
        void execute(String sql, int mode, int[] types, int[] lengths, ByteBuffer row, int statementNo, Reply reply) throws SQLException {
            String word = sql.trim().split("\\s+")[0].toUpperCase();
            String command = sql.trim().toUpperCase().replaceAll("\\s+", " ");
            // Session and transaction commands of Teradata SQL
            if (command.equals("BT") || command.equals("BEGIN TRANSACTION")) {
                // A BT inside an open transaction is refused here. Teradata nests BT and ET and
                // commits only at the outermost ET.
                if (inTransaction) throw new SQLException("Only an ET or null statement is legal after a DDL Statement.", "25000", 3932);
                db.setAutoCommit(false);
                inTransaction = true;
                ok(reply, statementNo, 0, 6);
                return;
            }
            if (command.equals("ET") || command.equals("END TRANSACTION")) {
                if (!inTransaction) throw new SQLException("Too many END TRANSACTION statements.", "25000", 3510);
                db.commit();
                db.setAutoCommit(true);
                inTransaction = false;
                ok(reply, statementNo, 0, 6);
                return;
            }
            if (command.equals("ABORT") || command.equals("ROLLBACK") || command.equals("ROLLBACK WORK")) {
                if (semantics == 'T' && !inTransaction) throw new SQLException("No transaction to abort.", "25000", 3514);
                db.rollback();
                abortTransaction();
                ok(reply, statementNo, 0, 6);
                return;
            }
            if (command.equals("COMMIT") || command.equals("COMMIT WORK")) {
                db.commit();
                ok(reply, statementNo, 0, 6);
                return;
            }
            if (word.equals("DATABASE")) {
                try (Statement s = db.createStatement()) {
                    s.execute("SET SCHEMA \"" + sql.trim().substring(8).trim().toUpperCase() + "\"");
                }
                ok(reply, statementNo, 0, 6);
                return;
            }
            if (command.startsWith("SET SESSION CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL ")) {
                String level = command.substring(command.lastIndexOf(' ') + 1);
                // Only the last word selects the level, and only RU, RC and RR are told apart, so
                // a spelled-out READ UNCOMMITTED becomes serializable here. Teradata accepts only
                // read uncommitted (RU) and serializable (SR) in this statement, either spelled
                // out or abbreviated.
                db.setTransactionIsolation(level.equals("RU") ? Connection.TRANSACTION_READ_UNCOMMITTED
                        : level.equals("RC") ? Connection.TRANSACTION_READ_COMMITTED
                        : level.equals("RR") ? Connection.TRANSACTION_REPEATABLE_READ : Connection.TRANSACTION_SERIALIZABLE);
                ok(reply, statementNo, 0, 6);
                return;
            }
            java.util.regex.Matcher help = HELP_TABLE.matcher(sql.trim());
            if (help.matches()) {
                sql = HELP_TABLE_SQL;
                row = null;
            }
            if (semantics == 'A' && db.getAutoCommit()) db.setAutoCommit(false);
            sql = sql.replaceAll("(?i)\\(\\s*TITLE\\s+'([^']*)'\\s*\\)", " AS \"$1\"");
            // SEL, INS, UPD and DEL are classified here, but the statement text goes to H2
            // unchanged. H2 does not parse these Teradata abbreviations, so such statements fail
            // instead of running as on Teradata.
            int activity = word.equals("SELECT") || word.equals("SEL") ? 1 : word.equals("INSERT") || word.equals("INS") ? 2
                    : word.equals("UPDATE") || word.equals("UPD") ? 3 : word.equals("DELETE") || word.equals("DEL") ? 4
                    : word.equals("CREATE") || word.equals("DROP") || word.equals("ALTER") ? 5 : 6;
            try (PreparedStatement ps = db.prepareStatement(sql)) {
                if (row != null) bind(ps, types, lengths, row);
                if (help.matches()) {
                    ps.setString(1, help.group(1) != null ? help.group(1).replace("\"\"", "\"") : help.group(2).toUpperCase());
                    ps.setString(2, help.group(3) != null ? help.group(3).replace("\"\"", "\"") : help.group(4).toUpperCase());
                }
                if (mode == 'P') {
                    ResultSetMetaData md = ps.getMetaData();
                    reply.parcel(SUCCESS, success(statementNo, 0, activity));
                    if (md != null) reply.parcel(PREPINFO, prepInfo(md));
                    reply.parcel(ENDSTATEMENT, new Body());
                } else if (ps.execute()) {
                    try (ResultSet rs = ps.getResultSet()) {
                        ResultSetMetaData md = rs.getMetaData();
                        List<Body> records = new ArrayList<>();
                        while (rs.next()) records.add(record(rs, md));
                        reply.parcel(SUCCESS, success(statementNo, records.size(), activity)).parcel(PREPINFO, prepInfo(md));
                        for (Body r : records) reply.parcel(RECORD, r);
                        reply.parcel(ENDSTATEMENT, new Body());
                    }
                } else {
                    ok(reply, statementNo, Math.max(ps.getUpdateCount(), 0), activity);
                }
            }
        }

        void ok(Reply reply, int statementNo, int count, int activity) {
            reply.parcel(SUCCESS, success(statementNo, count, activity)).parcel(ENDSTATEMENT, new Body());
        }

        /** The values of one data parcel, laid out as its DataInfo says. */
        void bind(PreparedStatement ps, int[] types, int[] lengths, ByteBuffer row) throws SQLException {
            int n = types.length;
            byte[] nulls = new byte[(n + 7) / 8];
            row.get(nulls);
            java.sql.ParameterMetaData pmd = ps.getParameterMetaData();
            for (int i = 0; i < n; i++) {
                boolean isNull = (nulls[i / 8] & (0x80 >> (i % 8))) != 0;
                Object v;
                switch (types[i] & ~1) {
                    case 448: case 456: v = new String(take(row, row.getShort() & 0xFFFF), charset); break;
                    case 452: v = new String(take(row, lengths[i]), charset); break;
                    case 688: v = take(row, row.getShort() & 0xFFFF); break;
                    case 692: v = take(row, lengths[i]); break;
                    case 756: v = row.get(); break;
                    case 500: v = row.getShort(); break;
                    case 496: v = row.getInt(); break;
                    case 600: v = row.getLong(); break;
                    case 480: v = row.getDouble(); break;
                    case 484: {
                        int precision = (lengths[i] >> 8) & 0xFF, scale = lengths[i] & 0xFF;
                        v = new BigDecimal(new BigInteger(take(row, decimalSize(precision))), scale);
                        break;
                    }
                    case 748: case 752: v = date(row.getInt()); break;
                    default: throw new SQLException("Data type " + types[i] + " of parameter " + (i + 1) + " is not supported.", "HY004", 3532);
                }
                if (isNull) {
                    ps.setNull(i + 1, pmd.getParameterType(i + 1));
                } else if (v instanceof Integer && pmd.getParameterType(i + 1) == Types.DATE) {
                    ps.setDate(i + 1, date((Integer) v));     // a DATE is sent as its integer form
                } else {
                    ps.setObject(i + 1, v);
                }
            }
        }

        byte[] take(ByteBuffer b, int n) {
            byte[] v = new byte[n];
            b.get(v);
            return v;
        }

        java.sql.Date date(int d) {
            return java.sql.Date.valueOf(String.format("%04d-%02d-%02d", d / 10000 + 1900, d / 100 % 100, d % 100));
        }

        int decimalSize(int precision) {
            return precision <= 2 ? 1 : precision <= 4 ? 2 : precision <= 9 ? 4 : precision <= 18 ? 8 : 16;
        }

        /** The type code (nullable form) of a column. */
        int tdType(ResultSetMetaData md, int c) throws SQLException {
            switch (md.getColumnType(c)) {
                case Types.INTEGER: return 497;
                case Types.SMALLINT: return 501;
                case Types.TINYINT: case Types.BOOLEAN: case Types.BIT: return 757;
                case Types.BIGINT: return 601;
                case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return 481;
                case Types.DECIMAL: case Types.NUMERIC: return 485;
                case Types.DATE: return 749;
                case Types.TIME: case Types.TIME_WITH_TIMEZONE: return 761;
                case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return 765;
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return 689;
                default: return 449;
            }
        }

        Body prepInfo(ResultSetMetaData md) throws SQLException {
            Body b = new Body().i16(md.getColumnCount());
            for (int c = 1; c <= md.getColumnCount(); c++) {
                int type = tdType(md, c);
                int precision = Math.min(md.getPrecision(c), 38), scale = md.getScale(c);
                int length = type == 485 ? decimalSize(precision) : Math.min(md.getPrecision(c), 64000);
                b.i16(type).i32(length).i16(precision).i16(scale).i8(md.isNullable(c) == ResultSetMetaData.columnNoNulls ? 0 : 1)
                        .text(md.getColumnName(c), charset).text(md.getColumnLabel(c), charset)
                        .text(md.getTableName(c), charset).text(md.getSchemaName(c), charset);
            }
            return b;
        }

        /** A row in indicator mode: null bits, then each column as its type code says. */
        Body record(ResultSet rs, ResultSetMetaData md) throws SQLException {
            int n = md.getColumnCount();
            byte[] nulls = new byte[(n + 7) / 8];
            Body values = new Body();
            for (int c = 1; c <= n; c++) {
                Object v = rs.getObject(c);
                boolean isNull = v == null;
                if (isNull) nulls[(c - 1) / 8] |= (byte) (0x80 >> ((c - 1) % 8));
                switch (tdType(md, c)) {
                    case 497: values.i32(isNull ? 0 : rs.getInt(c)); break;
                    case 501: values.i16(isNull ? 0 : rs.getShort(c)); break;
                    case 757: values.i8(isNull ? 0 : rs.getByte(c)); break;
                    case 601: values.i64(isNull ? 0 : rs.getLong(c)); break;
                    case 481: values.i64(Double.doubleToLongBits(isNull ? 0 : rs.getDouble(c))); break;
                    case 485: {
                        int size = decimalSize(Math.min(md.getPrecision(c), 38));
                        BigInteger u = isNull ? BigInteger.ZERO : rs.getBigDecimal(c).setScale(md.getScale(c), BigDecimal.ROUND_HALF_UP).unscaledValue();
                        byte[] b = u.toByteArray(), out = new byte[size];
                        for (int i = 0; i < size; i++) out[size - 1 - i] = i < b.length ? b[b.length - 1 - i] : (byte) (u.signum() < 0 ? -1 : 0);
                        values.raw(out);
                        break;
                    }
                    case 749: {
                        java.time.LocalDate d = isNull ? null : rs.getDate(c).toLocalDate();
                        values.i32(isNull ? 0 : (d.getYear() - 1900) * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth());
                        break;
                    }
                    case 761: values.text(isNull ? "" : rs.getTime(c).toString(), charset); break;
                    case 765: values.text(isNull ? "" : rs.getTimestamp(c).toString(), charset); break;
                    case 689: values.bytes(isNull ? new byte[0] : rs.getBytes(c)); break;
                    default: values.text(isNull ? "" : rs.getString(c), charset);
                }
            }
            return new Body().raw(nulls).raw(values.toByteArray());
        }

        /** The statements of a request, split at the semicolons outside quotes. */
        List<String> split(String sql) {
            List<String> list = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            char quote = 0;
            for (char c : sql.toCharArray()) {
                if (quote != 0) {
                    if (c == quote) quote = 0;
                } else if (c == '\'' || c == '"') {
                    quote = c;
                } else if (c == ';') {
                    if (cur.toString().trim().length() > 0) list.add(cur.toString().trim());
                    cur.setLength(0);
                    continue;
                }
                cur.append(c);
            }
            if (cur.toString().trim().length() > 0) list.add(cur.toString().trim());
            return list;
        }

        /** Teradata's error code for what H2 reported. */
        int teradataCode(SQLException e) {
            if (e.getErrorCode() >= 2000 && e.getErrorCode() < 10000) return e.getErrorCode();
            switch (e.getErrorCode()) {
                case 42101: return 3803;           // table already exists
                case 42102: case 42104: return 3807; // object does not exist
                case 42122: return 5628;           // column not found
                case 42000: case 42001: return 3706; // syntax error
                case 23505: return 2801;           // duplicate unique prime key
                case 23502: return 3604;           // cannot place a null value in a NOT NULL field
                case 22018: return 3535;           // a character string failed conversion to a numeric value
                case 90008: return 3536;           // invalid value
                default: return 3610;              // internal error
            }
        }
    }
}
