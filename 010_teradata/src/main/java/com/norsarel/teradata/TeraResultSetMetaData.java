package com.norsarel.teradata;

import com.norsarel.teradata.jdbc_4.ColumnProperties;
import com.norsarel.teradata.jdbc_4.TDSession;
import com.norsarel.teradata.jdbc_4.parcel.PrepInfoParcel;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The TeraResultSetMetaData class holds information about a ResultSet.
 * The class also contains data and methods for returning values to the
 * user based on the COMPAT_* session settings
 */
public class TeraResultSetMetaData implements ResultSetMetaData {

    private TDSession session;
    private PrepInfoParcel prepInfoParcel;
    private int activityType;

    /*******************************************************************************************************************
     * The columnProperties ArrayList contains the column descriptions for all columns
     * Entries in this array list should be accessed using ResultSetMetaData indexing (starting at 1)
     * ArrayList indexing starts at zero
     ******************************************************************************************************************/
    private ArrayList columnProperties = new ArrayList();

    /*******************************************************************************************************************
     * Constructor
     * param current session TDSession
     ******************************************************************************************************************/
    public TeraResultSetMetaData(TDSession session) {
        this.session = session;
    }

    /*******************************************************************************************************************
     * This method adds a new column description to the back of the columnProperties ArrayList
     * param newColumnProperties ColumnProperties
     ******************************************************************************************************************/
    public void addColumnProperties(ColumnProperties newColumnProperties) {
        columnProperties.add(newColumnProperties);
    }

    /********************************************************************************************************************
     * This method returns the column description located at the index of the columnProperties ArrayList.
     *
     * param column The index of the column description in the columnProperties ArrayList
     * return The column description located at the index index of the columnProperties ArrayList
     * throws JDBCException
     *******************************************************************************************************************/
    public ColumnProperties getColumnProperties(int column) throws JDBCException {
        // Column indexes are 1-based as in JDBC; 0, negative numbers or a value past the column
        // count are rejected with TJ127.
        if (column < 1 || column > columnProperties.size()) {
            throw ErrorFactory.makeDriverJDBCException("TJ127", Integer.toString(column));
        }
        // The columnProperties ArrayList is indexed starting at zero so the caller indexing for the column 
        // must be decremented to facilitate array indexing.
        return (ColumnProperties) columnProperties.get(column - 1);
    }

    /*******************************************************************************************************************
     * This method returns the prepare information parcel.
     * return The prepare information parcel.
     *******************************************************************************************************************/
    public PrepInfoParcel getPrepInfoParcel() {
        return prepInfoParcel;
    }

    /**
     * This method returns the activity type.
     *
     * @return The activity type.
     */

    public int getActivityType() {
        return activityType;
    }

    /**
     * This method sets the prepare information parcel.
     *
     * @param prepInfoParcel The prepare information parcel.
     */

    public void setPrepInfoParcel(PrepInfoParcel prepInfoParcel) {
        this.prepInfoParcel = prepInfoParcel;
    }

    /*******************************************************************************************************************
     * This method sets the activity type.
     * param activityType The activity type.
     *******************************************************************************************************************/
    public void setActivityType(int activityType) {
        this.activityType = activityType;
    }

    /**
     * This method returns the number of columns in the ResultSet.
     *
     * @return The number of columns in the ResultSet.
     */

    public int getColumnCount() {
        return columnProperties.size();
    }

    /*******************************************************************************************************************
     * This private method determines whether the value is supposed to picked up from the
     * column description or from the COMPAT_* session setting.
     * return - true - Use column description, false - use COMPAT_* value.
     *******************************************************************************************************************/
    private boolean shouldUseColumnProperties() {
        // Column descriptions are trusted only when the session supports statement info and
        // COMPAT_DBS is 0 or 1; otherwise the per-property COMPAT_* settings decide.
        return ((session.isStatementInfoSupported()
                && (session.getCompatDBS() == 0
                || session.getCompatDBS() == 1)));
    }

    /*******************************************************************************************************************
     * This method determines whether the designated column is automatically numbered.
     * param column The index of the column (ResultSetMetaData based column indexing - starts at 1)
     * return Whether the designated column is automatically numbered.
     * throws SQLException
     ******************************************************************************************************************/
    public boolean isAutoIncrement(int column) throws SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        if (shouldUseColumnProperties()) {
            return (columnType.isAutoIncrement());
        } else {
            // In the COMPAT path a setting of 0 means there is no usable value and causes TJ372; 1
            // means true and any other nonzero value means false.
            if (session.getCompatDBS() == 0 || session.getCompatIsAutoInc() == 0)
                throw ErrorFactory.makeDriverJDBCException("TJ372", "COMPAT_ISAUTOINC");
            else
                return (session.getCompatIsAutoInc() == 1);
        }

    }

    /*******************************************************************************************************************
     * This method determines whether a column's case matters.
     * param column The index of the column being queried. (ResultSetMetaData based column indexing - starts at 1)
     * return Whether a column's case matters.
     * throws java.sql.SQLException
     ******************************************************************************************************************/
    public boolean isCaseSensitive(int column) throws java.sql.SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        // The value -1 is a marker meaning no column-level extended info was captured for this
        // column.
        byte caseS = columnType.getColumnExtInfo();

        if (caseS == (byte) -1) {
            /*******************************************************************************************************
             *  This block will execute if no column level extended info
             *  was available when the ColumnProperties object was constructed.
             *  The session setting is used instead.
             *******************************************************************************************************/
            if (session.getCaseSensitive() == 0)
                throw ErrorFactory.makeDriverJDBCException("TJ050");
            else
                return (session.getCaseSensitive() == 1);
        } else {
            /*******************************************************************************************************
             *  This block will execute if column level extended info was
             *  available when the ColumnProperties object was constructed.
             *  The lowest bit of the extended info tells whether the column is case specific;
             *  a non-default session setting is rejected.
             *******************************************************************************************************/
            if (session.getCaseSensitive() == 0)
                return (((byte) (caseS & 1)) == (byte) 1);
            else
                throw ErrorFactory.makeDriverJDBCException("TJ364");
        }

    }

    /*******************************************************************************************************************
     *This method returns a value indicating whether a column can be used in the
     * where clause of a select statement.
     *
     * @param column The index of the column being queried (ResultSetMetaData based column indexing - starts at 1)
     * @return A value indicating whether a column can be used in the
     * where clause of a select statement.
     * @throws java.sql.SQLException
     ******************************************************************************************************************/
    public boolean isSearchable(int column) throws SQLException {
        ColumnProperties columnType = getColumnProperties(column);

        if (shouldUseColumnProperties())
            return columnType.isSearchable();
        else {
            // The same rules apply as in isAutoIncrement: a COMPAT value of 0 is an error, 1 gives
            // true and any other value gives false.
            if (session.getCompatDBS() == 0 || session.getCompatIsSearch() == 0)
                throw ErrorFactory.makeDriverJDBCException("TJ372", "COMPAT_ISSEARCH");
            else
                return (session.getCompatIsSearch() == 1);
        }
    }

    /*******************************************************************************************************************
     * This method determines whether the designated column is a cash value.
     *
     * @param column The index of the column (ResultSetMetaData based column indexing - starts at 1)
     * @return whether the designated column is a cash value
     * @throws java.sql.SQLException
     ******************************************************************************************************************/
    public boolean isCurrency(int column) throws SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        if (shouldUseColumnProperties())
            return columnType.isCurrency();
        else {
            if (session.getCompatDBS() == 0 || session.getCompatIsCurrency() == 0)
                throw ErrorFactory.makeDriverJDBCException("TJ372", "COMPAT_ISCURRENCY");
            else
                return (session.getCompatIsCurrency() == 1);
        }

    }

    /*******************************************************************************************************************
     * This method returns a value indicating whether a column can contain null.
     *
     * @param column (ResultSetMetaData based column indexing - starts at 1)
     * @return A value indicating whether a column can contain null.
     * @throws java.sql.SQLException
     ******************************************************************************************************************/
    public int isNullable(int column) throws SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        // Nullability always comes from the column description, no matter what the COMPAT settings
        // are.
        return columnType.getNullable();
    }

    /*******************************************************************************************************************
     * This method determines whether values in the designated column contain signed numbers.
     *
     * @param column The index of the column
     * @return Whether values in the designated column contain signed numbers.
     * @throws java.sql.SQLException
     ******************************************************************************************************************/
    public boolean isSigned(int column) throws SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        if (shouldUseColumnProperties())
            return columnType.isSigned();
        else {
            // A COMPAT_DBS of 0 can only reach this branch when statement info is unsupported, and
            // it is then rejected along with an unset COMPAT_ISSIGNED.
            if ((session.getCompatDBS() == 0 || session.getCompatIsSigned() == 0))
                throw ErrorFactory.makeDriverJDBCException("TJ372", "COMPAT_ISSIGNED");
            else
                return (session.getCompatIsSigned() == 1);
        }
    }

    /*******************************************************************************************************************
     * This method returns the normal maximum width of a column in characters.
     *
     * @param column (ResultSetMetaData based column indexing - starts at 1)
     * @return The normal maximum width of a column in characters.
     * @throws java.sql.SQLException
     ******************************************************************************************************************/
    public int getColumnDisplaySize(int column) throws SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        // Display size, label, name, precision, scale and types are never taken from COMPAT
        // settings.
        return columnType.getColumnDisplaySize();
    }

    /*******************************************************************************************************************
     * This method returns a column's suggested title for use in printing and displays.
     *
     * @param column (ResultSetMetaData based column indexing - starts at 1)
     * @return A column's suggested title for use in printing and displays.
     * @throws java.sql.SQLException
     ******************************************************************************************************************/
    public String getColumnLabel(int column) throws SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        return columnType.getColumnLabel();
    }

    /*******************************************************************************************************************
     * This method returns the designated column's name.
     *
     * @param column (ResultSetMetaData based column indexing - starts at 1)
     * @return The designated column's name.
     * @throws java.sql.SQLException
     ******************************************************************************************************************/
    public String getColumnName(int column) throws SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        return columnType.getColumnName();
    }

    /*******************************************************************************************************************
     * This method returns the designated column's table's schema.
     *
     * @param column The index of the column(ResultSetMetaData based column indexing - starts at 1)
     * @return The designated column's table's schema.
     * @throws java.sql.SQLException
     ******************************************************************************************************************/
    public String getSchemaName(int column) throws SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        if (shouldUseColumnProperties())
            return columnType.getSchemaName();
        else {
            // NO_DEF_SCHEMA, in any case, is treated like a missing setting, so a fixed schema
            // name is returned only when one is actually configured.
            if (session.getCompatDBS() == 0 || session.getCompatGetSchema() == null
                    || (session.getCompatGetSchema().equalsIgnoreCase("NO_DEF_SCHEMA")))
                throw ErrorFactory.makeDriverJDBCException("TJ372", "COMPAT_GETSCHEMA");
            else
                return session.getCompatGetSchema();
        }
    }

    /*******************************************************************************************************************
     * This method returns the designated column's number of decimal digits.
     *
     * @param column (ResultSetMetaData based column indexing - starts at 1)
     * @return The designated column's precision.
     * @throws java.sql.SQLException
     ******************************************************************************************************************/
    public int getPrecision(int column) throws java.sql.SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        return columnType.getPrecision();
    }

    /******************************************************************************************************************
     * This method returns a column's number of digits to the right of the decimal point.
     *
     * @param column (ResultSetMetaData based column indexing - starts at 1)
     * @return A column's number of digits to the right of the decimal point.
     * @throws java.sql.SQLException
     ******************************************************************************************************************/
    public int getScale(int column) throws java.sql.SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        return columnType.getScale();
    }

    /******************************************************************************************************************
     * This method returns the designated column's table name.
     *
     * @param column (ResultSetMetaData based column indexing - starts at 1)
     * @return The designated column's table name.
     * @throws java.sql.SQLException
     ******************************************************************************************************************/
    public String getTableName(int column) throws java.sql.SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        if (shouldUseColumnProperties())
            return columnType.getTableName();
        else {
            // NO_DEF_TABLE, matched without regard to case, works the same way as NO_DEF_SCHEMA:
            // it causes TJ372 instead of being returned as a table name.
            if (session.getCompatDBS() == 0 || session.getCompatGetTable() == null
                    || (session.getCompatGetTable().equalsIgnoreCase("NO_DEF_TABLE")))
                throw ErrorFactory.makeDriverJDBCException("TJ372", "COMPAT_GETTABLE");
            else
                return session.getCompatGetTable();
        }
    }

    /*******************************************************************************************************************
     * This method returns the designated column's table's catalog name. This name is always empty.
     * Please see the TeraDatabaseMetaData.getCatalogs() method for more Teradata specific
     * "Catalog" information.
     *
     * @param column (ResultSetMetaData based column indexing - starts at 1)
     * @return An empty string, as Teradata Database doesn't have catalogs.
     * @throws java.sql.SQLException
     ******************************************************************************************************************/
    public String getCatalogName(int column) throws java.sql.SQLException {
        // The column index is not validated here, so an out-of-range column still returns an empty
        // string instead of TJ127.
        return "";
    }

    /*******************************************************************************************************************
     * This method retrieves the designated column's SQL type.
     *
     * @param column (ResultSetMetaData based column indexing - starts at 1)
     * @return The designated column's SQL type.
     * @throws JDBCException
     ******************************************************************************************************************/
    public int getColumnType(int column) throws JDBCException {
        ColumnProperties columnType = getColumnProperties(column);
        return columnType.getColumnType();
    }

    /*******************************************************************************************************************
     * This method retrieves the designated column's database-specific type name.
     *
     * @param column (ResultSetMetaData based column indexing - starts at 1)
     * @return The designated column's database-specific type name.
     * @throws java.sql.SQLException
     ******************************************************************************************************************/
    public String getColumnTypeName(int column) throws java.sql.SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        return columnType.getColumnTypeName();
    }

    /*******************************************************************************************************************
     * This method indicates whether the designated column is definitely not writable.
     *
     * @param column (ResultSetMetaData based column indexing - starts at 1)
     * @return Whether the designated column is definitely not writable.
     * @throws java.sql.SQLException
     ******************************************************************************************************************/
    public boolean isReadOnly(int column) throws java.sql.SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        if (shouldUseColumnProperties())
            return columnType.isReadOnly();
        else {
            // Read-only, writable and definitely-writable are each checked on their own COMPAT
            // setting, so they can give results that disagree with each other.
            if (session.getCompatDBS() == 0 || session.getCompatIsReadOnly() == 0)
                throw ErrorFactory.makeDriverJDBCException("TJ372", "COMPAT_ISREADONLY");
            else
                return (session.getCompatIsReadOnly() == 1);
        }
    }

    /**
     * This method indicates whether it is possible for a write on the designated column to succeed.
     *
     * @param column (ResultSetMetaData based column indexing - starts at 1)
     * @return Whether it is possible for a write on the designated column to succeed.
     * @throws java.sql.SQLException
     */
    public boolean isWritable(int column) throws java.sql.SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        if (shouldUseColumnProperties())
            return columnType.isWritable();
        else {
            if (session.getCompatDBS() == 0 || session.getCompatIsWritable() == 0)
                throw ErrorFactory.makeDriverJDBCException("TJ372", "COMPAT_ISWRITABLE");
            else
                return (session.getCompatIsWritable() == 1);
        }
    }

    /**
     * This method indicates whether a write on the designated column will definitely succeed.
     *
     * @param column (ResultSetMetaData based column indexing - starts at 1)
     * @return Whether a write on the designated column will definitely succeed.
     * @throws java.sql.SQLException
     */
    public boolean isDefinitelyWritable(int column) throws java.sql.SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        if (shouldUseColumnProperties())
            return columnType.isDefinitelyWritable();
        else {
            if (session.getCompatDBS() == 0 || session.getCompatIsDefWrit() == 0)
                throw ErrorFactory.makeDriverJDBCException("TJ372", "COMPAT_ISDEFWRIT");
            else
                return (session.getCompatIsDefWrit() == 1);
        }
    }

    /**
     * This method returns the Java class name that corresponds to the designated column.
     *
     * @param column (ResultSetMetaData based column indexing - starts at 1)
     * @return The fully qualified name of the class in the Java programming language.
     * @throws java.sql.SQLException
     */
    public String getColumnClassName(int column) throws java.sql.SQLException {
        ColumnProperties columnType = getColumnProperties(column);
        return columnType.getColumnClassName();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) return iface.cast(this);
        throw new java.sql.SQLFeatureNotSupportedException("unwrap to " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
