package com.norsarel.teradata.jdbc_4;

import com.norsarel.teradata.jdbc_4.util.JDBCException;

import java.sql.SQLException;

/**
 * A statement that may create a stored procedure: the request then also tells the server whether
 * to print the procedure's text ('P' or 'N') and to keep its SPL source ('Y' or 'N').
 */
public class CreateProcedureStatement extends Statement {
    /**
     * These are nonzero only while one of the three-argument execute methods is running.
     */
    private byte print, spl;

    public CreateProcedureStatement(TDSession session, int type, int concurrency) throws JDBCException {
        super(session, type, concurrency, null);
    }

    /** The procedure options of the running request, 0 when it creates none. */
    public byte getPrint() { return print; }
    public byte getSpl() { return spl; }

    public ResultSet executeQuery(String sql, byte print, byte spl) throws SQLException {
        // finally resets both options to 0 even when the request throws, so getPrint and getSpl
        // read 0 afterwards.
        try { this.print = print; this.spl = spl; return executeQuery(sql); } finally { this.print = this.spl = 0; }
    }

    public int executeUpdate(String sql, byte print, byte spl) throws SQLException {
        try { this.print = print; this.spl = spl; return executeUpdate(sql); } finally { this.print = this.spl = 0; }
    }

    public boolean execute(String sql, byte print, byte spl) throws SQLException {
        try { this.print = print; this.spl = spl; return execute(sql); } finally { this.print = this.spl = 0; }
    }
}
