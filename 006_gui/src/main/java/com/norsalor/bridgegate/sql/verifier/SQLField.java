package com.norsalor.bridgegate.sql.verifier;

/**
 * One item of a SELECT list: its table qualifier (if any), the column expression and, for a
 * CAST, the type it is cast to.
 */
public class SQLField {
	final String tableName, column, columnType;

	SQLField(String tableName, String column, String columnType) {
		this.tableName = tableName;
		this.column = column;
		this.columnType = columnType;
	}

	public String getTableName() {
		return tableName;
	}

	public String getColumn() {
		return column;
	}

	public String getColumnType() {
		return columnType;
	}

	public String toString() {
		return (tableName != null ? tableName + "." : "") + column + (columnType != null ? " [" + columnType + "]" : "");
	}
}
