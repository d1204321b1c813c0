/*
 * Describes one database column (name, type category, size, digits, remarks, nullability) and
 * carries its value as a string and as an untyped object, plus an error flag. setDataType folds
 * java.sql.Types codes, given as an int or as a numeric string, into the categories INTEGER,
 * FLOAT, DATE or the fallback ALPHA. Equality, hashing and comparator order all depend on the name
 * alone.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.sql.Types;
import java.util.Comparator;

public class DBColumn implements Comparator, Serializable
{
	private static final long serialVersionUID = 1L;

	String name;
	String dataType;
	String typeName;
	String columnSize;
	String decimalDigits;
	String remarks;
	String isNullable;
	String data;
	/**
	 * Stays null unless set; nothing in this class fills it from metadata.
	 */
	String defaultValue = null;
	private Object untypeData;
	private boolean colError;
	
	public DBColumn() {
	}
	
	/**
	 * The name is assigned before setDataType so that method's debug log lines show it; dataType
	 * must be a numeric type code or null.
	 */
	public DBColumn(String name, String dataType, String typeName, String columnSize, String decimalDigits, String remarks, String nullable) {
		this.name = name;
		setDataType(dataType);
		this.typeName = typeName;
		this.columnSize = columnSize;
		this.decimalDigits = decimalDigits;
		this.remarks = remarks;
		this.isNullable = nullable;
			
	}
	
	/**
	 * Example: Types.NUMERIC gives FLOAT, Types.TIMESTAMP gives DATE, and any code not listed,
	 * such as Types.VARCHAR, keeps ALPHA.
	 */
	public void setDataType(int dt) {

		dataType = "ALPHA";
		
		Log.debug(getClass(), name + ") DataType IN: " + dt);
		
		switch(dt) {
		case Types.TINYINT:
			dataType = "INTEGER";
			break;
		case Types.BIGINT:
			dataType = "INTEGER";
			break;			
		case Types.NUMERIC:
			dataType = "FLOAT";
			break;			
		case Types.DECIMAL:
			dataType = "FLOAT";
			break;			
		case Types.INTEGER:
			dataType = "INTEGER";
			break;
		case Types.SMALLINT:
			dataType = "INTEGER";
			break;
		case Types.FLOAT:
			dataType = "FLOAT";
			break;
		case Types.REAL:
			dataType = "FLOAT";
			break;
		case Types.DOUBLE:
			dataType = "FLOAT";
			break;
		case Types.DATE:
			dataType = "DATE";
			break;
		case Types.TIME:
			dataType = "DATE";
			break;			
		case Types.TIMESTAMP:
			dataType = "DATE";
			break;			
				
		}		
		Log.debug(getClass(), name + ") DataType OUT: " + dataType);
	}
	
	public void setDataType(String dt) {
		// Set before parsing, so a null code leaves ALPHA and a non-numeric string leaves ALPHA
		// when Integer.parseInt throws NumberFormatException.
		dataType = "ALPHA";
		Log.debug(getClass(), name + ") DataType IN: " + dt);
		if(dt != null)
		{
			int intType = Integer.parseInt(dt);
			setDataType(intType);
		}
	}
	
	/**
	 * Orders columns alphabetically by name; any instance can serve as the comparator, and a null
	 * name on the first argument throws NullPointerException.
	 */
	public int compare(Object o1, Object o2)
	{
		DBColumn column1 = (DBColumn)o1;
		DBColumn column2 = (DBColumn)o2;
		
		return column1.getName().compareTo(column2.getName());
	}
	
	/**
	 * Compares by name only; null or other types are not equal, and hashCode uses the name to match.
	 */
	public boolean equals(Object o1)
	{
		if(!(o1 instanceof DBColumn))
			return false;
		DBColumn column1 = (DBColumn)o1;
		
		return column1.getName().equals(this.getName());
	}	

	public int hashCode()
	{
		// Uses the same field as equals so equal columns share a hash; a null name hashes to 0.
		return name == null ? 0 : name.hashCode();
	}

	/* Getters and Setters */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataType() {
		return dataType;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getColumnSize() {
		return columnSize;
	}

	public void setColumnSize(String columnSize) {
		this.columnSize = columnSize;
	}

	public String getDecimalDigits() {
		return decimalDigits;
	}

	public void setDecimalDigits(String decimalDigits) {
		this.decimalDigits = decimalDigits;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getNullable() {
		return isNullable;
	}

	public void setNullable(String nullable) {
		this.isNullable = nullable;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Object getUntypeData() {
		return untypeData;
	}

	public void setUntypeData(Object untypeData) {
		this.untypeData = untypeData;
	}


	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isColError() {
		return colError;
	}

	public void setColError(boolean colError) {
		this.colError = colError;
	}

}
