package com.norsarel.teradata.jdbc_4;

import com.norsarel.teradata.jdbc_4.util.JDBCException;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A statement prepared once and run with rows of parameters: its requests carry the DataInfo and
 * data parcels of the ParameterProperties bound to it.
 */
public class PreparedStatement extends Statement {
    private final String sql;
    private ParameterProperties parameterProperties;

    public PreparedStatement(TDSession session, String sql, int type, int concurrency, GeneratedKeys generatedKeys) throws JDBCException {
        super(session, type, concurrency, generatedKeys);
        this.sql = sql;
    }

    public ParameterProperties getParameterProperties() { return parameterProperties; }
    public void setParameterProperties(ParameterProperties pp) { parameterProperties = pp; }

    /** Descriptions of the parameter markers; the server describes result columns only, so none. */
    public ArrayList getParameterMarkerMetaData() { return null; }

    /** The columns of the statement's result, from a prepare-only request. */
    public ResultSetMetaData getMetaData() throws SQLException {
        // Prepared once; later calls reuse the list that the first call stored.
        if (getMetaDataList() == null)
            prepareRequest(sql, 3, (byte) 80);
        // Still null if the prepare produced no list. Otherwise this is the first statement's
        // metadata, which is also null when the list is empty.
        return getMetaDataList() == null ? null : getMetaDataList().getFirstMetaData();
    }
}
