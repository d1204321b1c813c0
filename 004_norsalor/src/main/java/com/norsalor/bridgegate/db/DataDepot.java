/*
 * Describes a named data store: its id, account name, table name and an ordered list of
 * DataDepotField entries, and converts it to and from a flat text form. parse reads a
 * '|'-separated list of records. The first record carries the id, account name, name and field
 * count, and each later record carries one field's id, name and data type. toString writes the
 * same layout, so its output can be fed back to parse. The copy constructor gives a deep copy
 * whose fields keep their ids.
 */
package com.norsalor.bridgegate.db;

import java.io.Serializable;
import java.text.Collator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class DataDepot implements Serializable {

	private String id = null;
	private String name;       
	private String tableName;
	private String accountName;
	private ArrayList<DataDepotField> properties;
	
	private static final long serialVersionUID = -3862515538799147751L;	
	
	/**
	 * Orders depots by name with a Collator for the default locale, obtained afresh on each
	 * comparison.
	 */
	public static class CASE_INSENSITIVE_COMPARE implements Comparator<DataDepot> {
		public int compare(DataDepot a, DataDepot b) {
			Collator c = Collator.getInstance();
			return  c.compare(a.getName(), b.getName());
		}				
	}

	/**
	 * Used only by parse, which fills the values itself.
	 */
	private DataDepot() {};
	
	public DataDepot(String name) {
		this.name = name;
	}
	
	// Copy constructor
	public DataDepot(DataDepot copyFrom) {
		
		// Each string is copied only when it is non-null, so a null in the source stays null in
		// the copy.
		if (copyFrom.getName() != null) {
			name = new String(copyFrom.getName());
		}
		
		if (copyFrom.getAccountName() != null) {
			accountName = new String(copyFrom.getAccountName());	
		}
		
		if (copyFrom.getId() != null) {
			id = new String(copyFrom.getId());
		}
		
		if (copyFrom.getTableName() != null) {
			tableName = new String(copyFrom.getTableName());
		}

		// Fields are copied one by one through DataDepotField's copy constructor, so the new depot
		// owns its own field objects, but each keeps its original id; getFields() creates this
		// depot's empty list on first use.
		Iterator<DataDepotField> i = copyFrom.getFields().iterator();
		while (i.hasNext()) {
			DataDepotField origField = i.next();
			getFields().add(new DataDepotField(origField));
		}
	}
	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Creates the list lazily, so callers never get null and may add directly to the returned live
	 * list.
	 */
	public ArrayList<DataDepotField> getFields() {
		if (properties == null) {
			properties = new ArrayList<DataDepotField>();
		}
		return properties;
	}
	
	/**
	 * Returns the first field whose name equals the argument exactly (case-sensitive), or null
	 * when the name is null or nothing matches.
	 */
	public DataDepotField getFieldByName(String name) {
		DataDepotField retField = null;
		
		if (name != null) {
			Iterator<DataDepotField> i = getFields().iterator();
			boolean found = false;
			while (!found && i.hasNext()) {
				DataDepotField field = i.next();
				if (name.equals(field.getFieldName())) {
					found = true;
					retField = field;
				}
			}
		}
		return retField;
	}
	
	/**
	 * Same first-match linear search as getFieldByName, keyed on the field id instead of the name.
	 */
	public DataDepotField getFieldByID(String id) {
		DataDepotField retField = null;
		
		if (id != null) {
			Iterator<DataDepotField> i = getFields().iterator();
			boolean found = false;
			while (!found && i.hasNext()) {
				DataDepotField field = i.next();
				if (id.equals(field.getId())) {
					found = true;
					retField = field;
				}
			}
		}
		return retField;
	}
	

	public String getTableName() {
		return tableName;
	}
	
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	
	
	// The record delimiter is |.
	// The first record holds the id, account name, name and number of fields;
	// each following record holds one field's id, name and data type.
	
	public static DataDepot parse(String in) 
	throws ParseException { 
		
		DataDepot dd = new DataDepot();
		
		// Records are split on '|'; input with no record at all is rejected at once with a
		// ParseException at offset 0.
		StringTokenizer recordTokenizer = new StringTokenizer(in, "|");
		if (recordTokenizer.hasMoreTokens()) {
			try {
			
			String firstRecord = recordTokenizer.nextToken();   
			StringTokenizer fieldTokenizer = new StringTokenizer(firstRecord, "");
			// The literal text null is turned back into a null id, matching how toString writes a
			// null id through StringBuffer.append.
			dd.setId(fieldTokenizer.nextToken());
			if (dd.getId().equals("null")) {
				dd.setId(null);
			}
			dd.setAccountName(fieldTokenizer.nextToken());
			dd.setName(fieldTokenizer.nextToken());
			
			// The count in the first record decides how many more records are read. Fewer records
			// than announced, or a record with fewer than three values, makes nextToken throw
			// NoSuchElementException, which is reported as a ParseException carrying the whole
			// input. Records beyond the count are ignored.
			int numFields = Integer.parseInt(fieldTokenizer.nextToken());
			for (int i = 0; i < numFields; i++) {
				String fieldRecord = recordTokenizer.nextToken();
				// The new field first gets a fresh id from its constructor, which the stored id
				// then replaces.
				DataDepotField field = new DataDepotField();
				fieldTokenizer = new StringTokenizer(fieldRecord, "");
				field.setId(fieldTokenizer.nextToken());
				field.setFieldName(fieldTokenizer.nextToken());
				field.setDataType(fieldTokenizer.nextToken());
				dd.getFields().add(field);
			}
			} catch (NoSuchElementException e) {
				throw new ParseException(in, 0);
			}
		} else {
			throw new ParseException(in, 0);
		}
		return dd;
	}
	
	/**
	 * Writes the first record, then '|', then one record per field, each ended by '|'; a null id,
	 * account name or name is written as the text null.
	 */
	public String toString() {
		
		StringBuffer sb = new StringBuffer();
		sb.append(id).append("");
		sb.append(accountName).append("");
		sb.append(name).append("");
		sb.append(getFields().size()).append("|");
		
		Iterator<DataDepotField> it = getFields().iterator();
		while(it.hasNext()) {
			DataDepotField f = it.next();
			sb.append(f.getId()).append("");
			sb.append(f.getFieldName()).append("");
			sb.append(f.getDataType());
			sb.append("|");
		}
		
		return sb.toString();
		
	}
	
	/**
	 * Round-trip check that parses a description and reports whether toString reproduces it
	 * character for character; a parse failure prints its stack trace instead.
	 */
	public static void main(String[] args) {
		
		String ddDesc = "";
		
		DataDepot dd;
		try {
			dd = DataDepot.parse(ddDesc);
			String newDesc = dd.toString();
			if (newDesc.equals(ddDesc)) {
				System.out.println("IT WORKS!  " + newDesc);
			} else {
				System.err.println("There was a problem somewhere...");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	

}
