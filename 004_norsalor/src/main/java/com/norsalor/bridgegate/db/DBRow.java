/*
 * Holds one row as an ordered list of DBColumn values along with a transaction id, row number and
 * error flag, and offers getters that parse a column's string data by position. A failed parse is
 * logged and rethrown rather than replaced with a default.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class DBRow  implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String txnId;
	private boolean rowError;
	private int rowNum;
	/**
	 * Created lazily by getColumns; the typed getters read this field directly, so columns must be
	 * set or fetched through getColumns before they are called.
	 */
	private ArrayList<DBColumn> columns;
	
	public DBRow() {

	}
	
	public ArrayList<DBColumn> getColumns() {
		if(columns == null) {
			columns = new ArrayList<DBColumn>();
		}
		
		return columns;
	}
	public void setColumns(ArrayList<DBColumn> columns) {
		this.columns = columns;
	}
	
	/**
	 * Positions are 0-based list indexes; an out-of-range position throws
	 * IndexOutOfBoundsException.
	 */
	public String getString(int pos) {	
		DBColumn col = columns.get(pos);
		return col.getData();
	}

	public int getInteger(int pos) throws NumberFormatException {
		// Never returned, since every failure is rethrown.
		int value = -1;
		DBColumn col = columns.get(pos);
		
		try {
			// Integer.parseInt rejects null with NumberFormatException, so null data reaches the
			// second catch and logs "Value [null]".
			value = Integer.parseInt(col.getData());
		}
		catch(NullPointerException npe)
		{
			Log.error(DBRow.class, "<DBRow> getInteger: No value for position " + pos);
			throw npe;
		}
		catch(NumberFormatException nfe)
		{
			Log.error(DBRow.class, "<DBRow> getInteger: " + " Value [" + col.getData() + "] is not an integer");
			throw nfe;
		}
		
		return 	value;
	}
	
	public float getFloat(int pos) throws NumberFormatException {	
		float value = 0;
		DBColumn col = columns.get(pos);
		
		try {
			// Parses with Float's string rules, so "1.5" gives 1.5f and "abc" throws
			// NumberFormatException after logging.
			value = new Float(col.getData()).floatValue();
		}
		catch(NullPointerException npe)
		{
			Log.error(DBRow.class, "<DBRow> getFloat: No value for position " + pos);
			throw npe;
		}
		catch(NumberFormatException nfe)
		{
			Log.error(DBRow.class, "<DBRow> getFloat: " + " Value [" + col.getData() + "] is not a number");	
			throw nfe;
		}
		
		return 	value;
	}

	public Date getDate(int pos) throws ParseException {
		Date value = null;
		DBColumn col = columns.get(pos);
		
		try {
			// Uses the default locale's date-time format, so the stored string must match that
			// format to parse.
			DateFormat df = DateFormat.getDateTimeInstance();
			value = df.parse(col.getData());
		}
		catch(NullPointerException npe)
		{
			Log.error(DBRow.class, "<DBRow> getFloat: No value for position " + pos);
			throw npe;
		}
		catch(ParseException pe)
		{
			Log.error(DBRow.class, "<DBRow> getInteger: " + " Value [" + col.getData() + "] is not a date");	
			throw pe;
		}
		
		return 	value;
	}	
	
	public Object getObject(int pos) {	
		return null;
	}
	
	public String getTxnId() {
		return txnId;
	}
	
	public void setTxnId(String txnId) {
		this.txnId = txnId;
	}

	public boolean isRowError() {
		return rowError;
	}

	public void setRowError(boolean rowError) {
		this.rowError = rowError;
	}

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

}
