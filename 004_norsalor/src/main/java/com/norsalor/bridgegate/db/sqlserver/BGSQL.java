/*
 * SQL Server variant of the shared SQL builder. Table names are wrapped in square brackets, column
 * names go through quote, and column definitions turn VARCHAR and BLOB type names into TEXT. A
 * table rename calls sp_rename with bound parameters and rebuilds the indexes under the new name.
 * When the inherited column alter throws, alterTableModifyColumns moves the table to a temporary
 * name and recreates it with the merged column definitions.
 */
package com.norsalor.bridgegate.db.sqlserver;

import com.norsalor.bridgegate.db.DBColumn;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.bridgegate.util.UID;
import com.norsalor.util.log.Log;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class BGSQL extends com.norsalor.bridgegate.db.BGSQL
{
	public String INTEGER = "INTEGER".intern();
	public String FLOAT = "FLOAT".intern();
	public String DATE = "DATETIME".intern();
	public String TIME = "TIME".intern();
	public String ALPHA = "TEXT".intern();
	public String DOUBLE = "DOUBLE".intern();
	public String SMALLINT = "SMALLINT".intern();
	public String VARCHAR = "VARCHAR([])".intern();
	public String CHAR = "CHAR([])".intern();
	public String CURRENT_TIME = "NOW()";
	
	protected String getQuote()
	{
		return "\"";
	}
	
	protected String getColumnName(DBColumn col)
	{
		return quote(col.getName());
	}
	
	/**
	 * Square brackets delimit the name, so "orders" becomes "[orders]"; renameTable binds names in
	 * this form as well.
	 */
	protected String getTableName(String tableName)
	{
		return "[" + tableName + "]";
	}
	
	/**
	 * The type comes from the first source present: a non-blank type name, then the data type
	 * mapped through getSQLTypeNameFromBGType, then TEXT. A column notes with type name "VARCHAR"
	 * yields "notes TEXT". The column name is written unquoted.
	 */
	protected String getColumnDefinition(DBColumn column)
	{
		StringBuffer collDef = new StringBuffer();
		String dataType = null;

		if (column.getTypeName() != null && column.getTypeName().trim().length() > 0)
		{	
			dataType = column.getTypeName();
			// VARCHAR and BLOB are mapped to TEXT
			if (dataType != null && (dataType.equals("VARCHAR") || dataType.equals("BLOB"))) 
			{
				dataType = ALPHA;
			}	
		}
		else if (column.getDataType() != null)
		{
			dataType = getSQLTypeNameFromBGType(column.getDataType());
		}
		else
		{
			dataType = ALPHA;
		}
		
		
		collDef.append(column.getName());
		collDef.append(" ");
		collDef.append(dataType);

		return collDef.toString();
	}

	@Override
	protected String getAlterTableModifyColumnCmd(String tableName)
	{
		return "ALTER TABLE " + getTableName(tableName) + " ALTER COLUMN "; 
	}
	
	protected String getRenameTableCmd(String oldName, String newName)
	{
		StringBuffer sql = new StringBuffer("EXEC dbo.sp_rename ?, ?");
		return sql.toString();
	}

	
	/**
	 * Table and column are joined with a dot before quoting, so table t, column c and new name d
	 * give EXEC dbo.sp_rename, then quote("t.c"), a comma, quote("d") and ", 'COLUMN'".
	 */
	protected String getAlterTableRenameColumnCmd(String tableName, DBColumn col, String newName)
	{
		StringBuffer sql = new StringBuffer("EXEC dbo.sp_rename ");
		sql.append(quote(tableName + '.' + col.getName()));
		sql.append(",").append(quote(newName));
		sql.append(", 'COLUMN'");
		return sql.toString();
	}
	
	/**
	 * Each column's index is dropped before the rename and recreated under the new name
	 * afterwards, and the commit runs only if all of this succeeds. A failure is logged and
	 * rethrown, and the statement and connection are closed in every case.
	 */
	public void renameTable(String oldName, String newName) throws Exception
	{
		String sql = getRenameTableCmd(oldName, newName);
		Connection conn = null;
		CallableStatement stmt = null;
		try
		{
			DBColumn columns[] = getColumns(oldName);
			for (int i = 0; i < columns.length; i++)
			{
				dropIndex(oldName, columns[i]);
			}
			
			conn = DBPool.getConnection();
			stmt = conn.prepareCall(sql);
 			// Both parameters take the bracketed form, so renaming a to b binds "[a]" and "[b]";
 			// the statement text from getRenameTableCmd holds only the two placeholders.
 			stmt.setString(1, getTableName(oldName));
 			stmt.setString(2, getTableName(newName));
 			
 			Log.debug(this.getClass(), () -> sql);
			stmt.execute();
			
			createIndexes(newName, columns);
			commit(conn);
		}
		catch (Exception e)
		{
			Log.error(this.getClass(), "<BGSQL> Could not rename table "  + oldName + ":  " + e.getMessage());
			throw e;
		}
		finally
		{
			DBUtils.closeDBObjects(null, stmt, null);
			DBUtils.closeConnection(conn, false);
		}		
	}
	
	private DBColumn getColumn(String columnName, DBColumn[] columnList)
	{
		DBColumn col = null;
		boolean found = false;
		for (int i=0;!found && i < columnList.length;i++)
		{
			if (columnName.equalsIgnoreCase(columnList[i].getName()))
			{
				found = true;
				col = columnList[i];
			}
		}
		return col;
	}
	
	/**
	 * The result keeps the old table's length and column order. Each old column is looked up by
	 * getColumn, which compares names ignoring case and stops at the first match, and is replaced
	 * by that match. A modified column whose name matches no old column is not added.
	 */
	private DBColumn[] getNewColumns(DBColumn[] oldColumns, DBColumn[] modifiedColumns)
	{
		DBColumn col;
		DBColumn[] newColumns = new DBColumn[oldColumns.length];
		for (int i=0;i < oldColumns.length;i++)
		{
			col = getColumn(oldColumns[i].getName(), modifiedColumns);
			if (col != null)
			{
				newColumns[i] = col;
			}
			else
			{
				newColumns[i] = oldColumns[i];
			}
		}
		
		return newColumns;
	}
	
	/**
	 * A data type of ALPHA is cast to varchar and any other type goes through
	 * getSQLTypeNameFromBGType. The result is aliased back to the plain name, for example
	 * CAST(<quoted notes> AS varchar) AS N'notes'.
	 */
	private String getCastColumn(DBColumn col)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("CAST(");
		sb.append(getColumnName(col));
		sb.append(" AS ");
		
		if (col.getDataType().equals("ALPHA"))
		{
			sb.append("varchar");
		}
		else
		{
			sb.append(getSQLTypeNameFromBGType(col.getDataType()));
		}
		
		sb.append(") AS N'");
		sb.append(col.getName());
		sb.append("'");
		return sb.toString();
	}
	
	private String getSelectCast(DBColumn[] columns)
	{
		StringBuffer columnDefs = new StringBuffer();
		for (int i=0;i < columns.length;i++)
		{
			if (columnDefs.length() > 0) columnDefs.append(",");
			columnDefs.append(getCastColumn(columns[i]));
		}
		Log.debug(getClass(), columnDefs.toString());
		return columnDefs.toString();
	}
	
	private void copyTable(String oldTable, String newTable, DBColumn[] columns)
	{
		StringBuffer sql = new StringBuffer("SELECT ");
		sql.append(getSelectCast(columns));
		sql.append(" FROM ");
		sql.append(getTableName(oldTable));
		sql.append(" INTO ");
		sql.append(getTableName(newTable));
	}
	
	// Modify a table's column definitions, rebuilding the table if the direct alter fails
	protected void alterTableModifyColumns(String tableName, DBColumn[] columns) throws SQLException
	{
		try
		{
			super.alterTableModifyColumns(tableName, columns);
		}
		catch (SQLException sqle)
		{
			String tempTableName = tableName + UID.getUID();
			
			try
			{
				// The order matters here. The rename frees the original name for createTable, and
				// the temporary table's columns are read before that table is dropped. The
				// temporary name is the table name with UID.getUID appended.
				renameTable(tableName, tempTableName);
				DBColumn[] oldColumns = getColumns(tempTableName);
				DBColumn[] newColumns = getNewColumns(oldColumns, columns);
				
				createTable(tableName, newColumns);
				copyTable(tempTableName, tableName, newColumns);
				dropTable(tempTableName);
			}
			catch (SQLException e)
			{
				// SQLExceptions pass through unchanged. A NullPointerException is logged and
				// rethrown. Any other exception has its stack trace printed and is wrapped in a
				// SQLException.
				throw e;
			}
			catch (NullPointerException e)
			{
				Log.error(getClass(), "Problem modifying column: " + e.getMessage());
				throw e;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new SQLException(e);
			}
		}
	}
	
	protected void createIndex(String tableName, DBColumn col)
	{
		createIndex(tableName, col, false);
    }
	
	/**
	 * Single quotes are doubled, and newline, tab, backslash and percent get a backslash form, so
	 * "50% off" becomes "50\% off".
	 */
	public String escape(String sql) 
	{
		StringBuffer newsql = new StringBuffer();
		char[] sqlara = sql.toCharArray();
		for(char c: sqlara)
		{
			switch (c) 
			{
				case '\n':
					newsql.append("\\n");
					break;
				case '\t':
					newsql.append("\\t");
					break;
				case '\\':
					newsql.append("\\\\");
					break;
				case '\'':
					newsql.append("''");
					break;
				case '%':
					newsql.append("\\%");
					break;
				default:
					newsql.append(c);
			}
		}
		return newsql.toString();
	}
}
