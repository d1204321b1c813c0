/*
 * Oracle variant of the shared SQL builder. Its public fields hold Oracle column type names, with
 * a "[]" marker in the VARCHAR2 and CHAR forms. Its methods supply the table rename statement,
 * index creation with a false flag, and escaping of text for SQL literals.
 */
package com.norsalor.bridgegate.db.oracle;

import com.norsalor.bridgegate.db.DBColumn;

public class BGSQL extends com.norsalor.bridgegate.db.BGSQL
{
	public String INTEGER = "INT".intern();
	public String FLOAT = "REAL".intern();
	public String DATE = "TIMESTAMP".intern();
	public String ALPHA = "CLOB".intern();
	public String DOUBLE = "FLOAT".intern();
	public String VARCHAR = "VARCHAR2([])".intern();
	public String CHAR = "CHAR([])".intern();
	public String CURRENT_TIME = "SYSDATE";

	protected String QUOTE = "'";

	protected BGSQL()
	{

	}

	protected String getRenameTableCmd(String oldName, String newName)
	{
		StringBuffer sql = new StringBuffer("ALTER TABLE ");
		sql.append(oldName);
		sql.append(" RENAME TO ");
		sql.append(newName);
		return sql.toString();
	}

	protected void createIndex(String tableName, DBColumn col)
	{
		createIndex(tableName, col, false);
	}

	/**
	 * Works one character at a time: a single quote is doubled, and newline, tab, backslash and
	 * percent are written with a backslash, so "it's 5%" becomes "it''s 5\%".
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
