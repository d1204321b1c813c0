package com.norsarel.teradata.jdbc_4;

import com.norsarel.teradata.jdbc_4.util.JDBCException;

/**
 * A prepared CALL of a stored procedure; the values of its OUT parameters come back as the
 * statement's out-parameter result set.
 */
public class CallableStatement extends PreparedStatement {
    public CallableStatement(TDSession session, String sql, int type, int concurrency) throws JDBCException {
        // No generated keys are requested for a CALL.
        super(session, sql, type, concurrency, null);
    }
}
