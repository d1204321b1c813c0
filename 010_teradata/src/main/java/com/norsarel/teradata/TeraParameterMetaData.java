/*
 * Answers ParameterMetaData questions by asking the TeraPreparedStatement that it holds for its
 * whole life. Every per-parameter getter goes through item(), so each one fails with
 * SQLFeatureNotSupportedException when the statement has no description for that parameter.
 * getParameterCount still works without a description. Unwrapping reaches only this object's own
 * types.
 */
package com.norsarel.teradata;

import com.norsarel.teradata.jdbc_4.parcel.FullContentMetadataItem;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The parameters of a prepared statement as the server described them (FullContentMetadataItem);
 * without a description only their number is known.
 */
public class TeraParameterMetaData implements ParameterMetaData {
    private final TeraPreparedStatement statement;

    public TeraParameterMetaData(TeraPreparedStatement statement) {
        this.statement = statement;
    }

    /**
     * Fetches the description of one parameter, numbered as the statement numbers them. A null
     * answer becomes an exception here, so no getter reads a field of null.
     */
    private FullContentMetadataItem item(int param) throws SQLException {
        FullContentMetadataItem item = statement.getParameterMarkerMetaData(param);
        if (item == null)
            throw new SQLFeatureNotSupportedException(com.norsarel.teradata.jdbc_4.util.Errors.DRIVER_ERROR + "the database did not describe parameter " + param);
        return item;
    }

    public int getParameterCount() throws SQLException {
        // Prefers the count from the server's description. Without one it falls back to the
        // statement's parsed parameters, and to 0 when the statement holds none, so the count is
        // available even when every other getter would throw.
        return statement.hasParameterMetaData() ? statement.getNumberOfParameters()
                : statement.stmtParams == null ? 0 : statement.stmtParams.getNumOfParams();
    }

    public int isNullable(int param) throws SQLException { return item(param).nullable; }
    public boolean isSigned(int param) throws SQLException {
        // Only the four integer types, DOUBLE and DECIMAL give true. Every other code gives false,
        // including NUMERIC, REAL and FLOAT.
        int t = item(param).jdbcType;
        return t == java.sql.Types.TINYINT || t == java.sql.Types.SMALLINT || t == java.sql.Types.INTEGER
                || t == java.sql.Types.BIGINT || t == java.sql.Types.DOUBLE || t == java.sql.Types.DECIMAL;
    }
    public int getPrecision(int param) throws SQLException { return item(param).precision; }
    public int getScale(int param) throws SQLException { return item(param).scale; }
    public int getParameterType(int param) throws SQLException { return item(param).jdbcType; }
    public String getParameterTypeName(int param) throws SQLException { return item(param).typeName; }
    public String getParameterClassName(int param) throws SQLException { return item(param).className; }

    public int getParameterMode(int param) throws SQLException {
        int mode = item(param).mode;
        // The raw mode code maps 2 to in-out and 4 to out. Any other code, 0 or 1 for instance, is
        // reported as plain in.
        return mode == 2 ? parameterModeInOut : mode == 4 ? parameterModeOut : parameterModeIn;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only types that this object already is can be unwrapped; it wraps nothing else.
        if (iface.isInstance(this)) return iface.cast(this);
        throw new SQLFeatureNotSupportedException("unwrap to " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
}
