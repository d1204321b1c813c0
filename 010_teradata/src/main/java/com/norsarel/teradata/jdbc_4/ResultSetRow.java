package com.norsarel.teradata.jdbc_4;

import java.util.ArrayList;

/**
 * Class that is an array of columns for a current row in a result set.
 */
public class ResultSetRow
{
	/**
	 * Values are zero-based, while ResultSet.getObject maps JDBC's one-based column indexes onto
	 * them.
	 */
	private ArrayList columnValues;

	public ResultSetRow()
	{
		columnValues = new ArrayList();
	}
	
	public void addValue(Object value)
	{
		columnValues.add(value);
	}
	
	public void setValue(int columnIndex, Object value)
	{
		// Only a column that already exists can be replaced. To add a new one, use addValue.
		columnValues.set(columnIndex, value);
	}
	
	public Object getValue(int columnIndex)
	{
		return columnValues.get(columnIndex);		
	}
	
	public int size()
	{
		return columnValues.size();
	}
}
