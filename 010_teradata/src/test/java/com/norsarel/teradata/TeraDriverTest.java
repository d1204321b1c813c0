/*
 * Integration tests that start an in-process database server with one user account on a free port,
 * then drive the driver only through java.sql interfaces obtained from DriverManager. The server
 * and its URL are static: they are created once before all tests and closed after them, so every
 * test shares one server and creates a table of its own name. Each test opens its own connection
 * in try-with-resources. The tests cover DDL and DML with prepared statements, batches, metadata,
 * transactions, a refused logon, session cleanup after a failed logon, and server error codes.
 */
package com.norsarel.teradata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norsarel.teradata.standin.TeradataServer;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The driver, found by DriverManager from its URL, against the stand-in database server on
 * 127.0.0.1 (a free port).
 */
public class TeraDriverTest {
    /**
     * Shared by every test, set up in startServer and closed in stopServer.
     */
    private static TeradataServer server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TeradataServer(Collections.singletonMap("alice", "secret"));
        // start(0) asks for any free port and returns the one it bound, which becomes the DBS_PORT
        // parameter of the URL.
        url = "jdbc:teradata://127.0.0.1/DBS_PORT=" + server.start(0);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    /**
     * Each call opens a new session as the single account the server was given.
     */
    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(url, "alice", "secret");
    }

    @Test
    public void createsInsertsWithPreparedStatementAndQueries() throws SQLException {
        try (Connection con = connect(); Statement st = con.createStatement()) {
            // Confirms that DriverManager picked this driver for the URL, not some other
            // registered driver.
            assertTrue(DriverManager.getDriver(url) instanceof TeraDriver);
            // DDL reports an update count of 0.
            assertEquals(0, st.executeUpdate("CREATE TABLE orders (id INTEGER NOT NULL, item VARCHAR(20), price DECIMAL(8,2))"));
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO orders VALUES (?, ?, ?)")) {
                String[] items = {"tea", "coffee", null};
                for (int i = 0; i < items.length; i++) {
                    ps.setInt(1, i + 1);
                    ps.setString(2, items[i]);
                    // Each price is 2.5 times the id, so ids 1, 2 and 3 get 2.5, 5.0 and 7.5.
                    ps.setBigDecimal(3, new BigDecimal("2.5").multiply(BigDecimal.valueOf(i + 1)));
                    assertEquals(1, ps.executeUpdate());
                }
            }
            try (PreparedStatement ps = con.prepareStatement("SELECT id, item, price FROM orders WHERE id >= ? ORDER BY id")) {
                // id >= 2 selects rows 2 and 3, in id order.
                ps.setInt(1, 2);
                ResultSet rs = ps.executeQuery();
                ResultSetMetaData md = rs.getMetaData();
                assertEquals(3, md.getColumnCount());
                // The column name comes back upper-cased as ITEM, though the query wrote item.
                assertEquals("ITEM", md.getColumnName(2));
                assertTrue(rs.next());
                assertEquals(2, rs.getInt("id"));
                assertEquals("coffee", rs.getString(2));
                // Row 2 comes back with the column's scale of 2, and BigDecimal.equals compares
                // scale as well as value, so the expected value must be written as 5.00.
                assertEquals(new BigDecimal("5.00"), rs.getBigDecimal(3));
                assertTrue(rs.next());
                assertEquals(3, rs.getInt(1));
                // Row 3 was inserted with a null item; getString returns null, and wasNull
                // confirms that it was SQL NULL.
                assertEquals(null, rs.getString(2));
                assertTrue(rs.wasNull());
                assertFalse(rs.next());
            }
            // Only the prices 5.0 and 7.5 exceed 4, so rows 2 and 3 are deleted and row 1 remains.
            assertEquals(2, st.executeUpdate("DELETE FROM orders WHERE price > 4"));
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO orders VALUES (4, ?, NULL)")) {
                // a stream whose single read and available() give only its first part
                ps.setAsciiStream(1, new SequenceInputStream(new ByteArrayInputStream("tea".getBytes()), new ByteArrayInputStream("pot".getBytes())), 6);
                // The declared length of 6 covers both 3-byte parts, so the driver must keep
                // reading after the first part ends.
                assertEquals(1, ps.executeUpdate());
            }
            ResultSet rs = st.executeQuery("SELECT item FROM orders WHERE id = 4");
            assertTrue(rs.next());
            // The stored value joins both parts of the stream.
            assertEquals("teapot", rs.getString(1));
        }
    }

    @Test
    public void batchInsertsEveryRow() throws SQLException {
        try (Connection con = connect(); Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE visits (visited DATE, hits BIGINT)");
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO visits VALUES (?, ?)")) {
                for (int i = 1; i <= 3; i++) {
                    ps.setDate(1, java.sql.Date.valueOf("2024-05-0" + i));
                    // hits is 10^10 times i, which is beyond int range, so setLong must carry all
                    // 64 bits.
                    ps.setLong(2, 10000000000L * i);
                    ps.addBatch();
                }
                // executeBatch returns one update count per added row.
                assertEquals(3, ps.executeBatch().length);
            }
            st.addBatch("INSERT INTO visits VALUES (DATE '2024-06-01', 1)");
            // Each Statement batch holds one row, which also checks that the statement can be
            // reused after a batch.
            assertEquals(1, st.executeBatch().length);
            st.addBatch("INSERT INTO visits VALUES (DATE '2024-06-02', 2)");
            assertEquals(1, st.executeBatch().length);
            // hits < 3 matches only the two single-row batches, with values 1 and 2, because the
            // prepared rows start at 10^10.
            ResultSet added = st.executeQuery("SELECT COUNT(*) FROM visits WHERE hits < 3");
            assertTrue(added.next());
            assertEquals(2, added.getInt(1));
            // Values above 1.5e10 leave the rows holding 2e10 and 3e10, ordered by date; the first
            // must be the second prepared row.
            ResultSet rs = st.executeQuery("SELECT visited, hits FROM visits WHERE hits > 15000000000 ORDER BY visited");
            assertTrue(rs.next());
            assertEquals(java.sql.Date.valueOf("2024-05-02"), rs.getDate(1));
            assertEquals(20000000000L, rs.getLong(2));
            assertTrue(rs.next());
            // The third prepared row is only counted here; its values are not checked.
            assertFalse(rs.next());
        }
    }

    @Test
    public void readsDatabaseMetaData() throws SQLException {
        try (Connection con = connect(); Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE parts (id INTEGER, name VARCHAR(30), weight DECIMAL(9,3))");
            DatabaseMetaData md = con.getMetaData();
            // The user name comes back upper-cased.
            assertEquals("ALICE", md.getUserName());
            // getURL reports only the scheme prefix, without the host or port.
            assertEquals("jdbc:teradata", md.getURL());
            assertTrue(md.storesUpperCaseIdentifiers());
            ResultSet types = md.getTableTypes();
            assertTrue(types.next());
            assertEquals("TABLE", types.getString("TABLE_TYPE"));
            // The schema and table patterns are given upper-cased, matching how identifiers are
            // stored.
            ResultSet tables = md.getTables(null, "ALICE", "PARTS", null);
            assertTrue(tables.next());
            assertEquals("PARTS", tables.getString("TABLE_NAME"));
            ResultSet columns = md.getColumns(null, "ALICE", "PARTS", null);
            // Columns come back in definition order: id, name, weight.
            assertTrue(columns.next());
            assertEquals("ID", columns.getString("COLUMN_NAME"));
            assertEquals(java.sql.Types.INTEGER, columns.getInt("DATA_TYPE"));
            assertTrue(columns.next());
            assertEquals(java.sql.Types.VARCHAR, columns.getInt("DATA_TYPE"));
            assertEquals(30, columns.getInt("COLUMN_SIZE"));
            assertTrue(columns.next());
            assertEquals(java.sql.Types.DECIMAL, columns.getInt("DATA_TYPE"));
            // For DECIMAL(9,3), COLUMN_SIZE holds the precision 9 and DECIMAL_DIGITS holds the
            // scale 3.
            assertEquals(9, columns.getInt("COLUMN_SIZE"));
            assertEquals(3, columns.getInt("DECIMAL_DIGITS"));
            assertFalse(columns.next());
            // The pattern %E matches names ending in E; only NAME qualifies, because ID ends in D
            // and WEIGHT ends in T.
            columns = md.getColumns(null, "ALICE", "PARTS", "%E");
            assertTrue(columns.next());
            assertEquals("NAME", columns.getString("COLUMN_NAME"));
            assertFalse(columns.next());
        }
    }

    @Test
    public void rollbackUndoesTheTransaction() throws SQLException {
        try (Connection con = connect(); Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE moves (id INTEGER)");
            // With auto-commit off, the insert of 1 stays pending until rollback discards it,
            // while the insert of 2 is committed.
            con.setAutoCommit(false);
            st.executeUpdate("INSERT INTO moves VALUES (1)");
            con.rollback();
            st.executeUpdate("INSERT INTO moves VALUES (2)");
            con.commit();
            con.setAutoCommit(true);
            // Only id 2 may survive.
            ResultSet rs = st.executeQuery("SELECT id FROM moves");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
            assertFalse(rs.next());
        }
    }

    @Test
    public void wrongPasswordIsRefused() {
        // The server's logon count is read before and after, to show that the refused attempt did
        // not raise it.
        int before = server.getLogonCount();
        try {
            // close() runs only if the logon wrongly succeeds, so no session outlives the fail
            // call.
            DriverManager.getConnection(url, "alice", "wrong").close();
            fail("logon with a wrong password succeeded");
        } catch (SQLException e) {
            assertEquals(8017, e.getErrorCode());
        }
        assertEquals(before, server.getLogonCount());
    }

    @Test
    public void unknownDefaultDatabaseClosesTheSession() throws Exception {
        try (Connection con = connect(); Statement st = con.createStatement()) {
            // Counting the server's sessions shows whether the failed logon leaves one behind.
            String count = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
            ResultSet rs = st.executeQuery(count);
            assertTrue(rs.next());
            long before = rs.getLong(1), after = -1;
            try {
                // Adds a second URL parameter, separated from DBS_PORT by a comma, naming a
                // default database that does not exist.
                DriverManager.getConnection(url + ",DATABASE=no_such_db", "alice", "secret").close();
                fail("logon with a missing default database succeeded");
            } catch (SQLException e) {
                // the server ends its session once the driver closes the connection
            }
            // Ending the session may lag behind the exception, so the count is polled up to 100
            // times, 20 ms apart (about two seconds). Because after starts at -1, the loop always
            // queries at least once.
            for (int i = 0; i < 100 && after != before; i++) {
                Thread.sleep(20);
                rs = st.executeQuery(count);
                assertTrue(rs.next());
                after = rs.getLong(1);
            }
            // If the count never returned to its earlier value, the loop ran out and the test
            // fails here.
            assertEquals(before, after);
        }
    }

    @Test
    public void databaseErrorsReachTheApplication() throws SQLException {
        try (Connection con = connect(); Statement st = con.createStatement()) {
            // The server's error for a missing table must reach the caller as an SQLException that
            // keeps its code.
            st.executeQuery("SELECT * FROM no_such_table");
            fail("query of a missing table succeeded");
        } catch (SQLException e) {
            assertEquals(3807, e.getErrorCode());
        }
    }
}
