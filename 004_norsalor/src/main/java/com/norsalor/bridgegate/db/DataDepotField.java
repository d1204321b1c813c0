/*
 * Holds one field of a data depot: its id, name and data type, with a Collator-based ordering by
 * field name. New fields take an id from UID.getUID(), while the copy constructor keeps the
 * source's id so that copies still match by id.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.util.UID;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

public class DataDepotField implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String id;
	private String fieldName;
	private String dataType;

	public static class CASE_INSENSITIVE_COMPARE implements Comparator<DataDepotField> {
		public int compare(DataDepotField a, DataDepotField b) {
			Collator c = Collator.getInstance();
			return  c.compare(a.getFieldName(), b.getFieldName());
		}				
	}

	public DataDepotField() {
		this.id =  UID.getUID();	
	}
	
	public DataDepotField(String fieldName, String dataType) {
		this.id = UID.getUID();
		this.fieldName = fieldName;
		this.dataType = dataType;
	}
	
	// Copy constructor, keeps the ID of the original field
	public DataDepotField(DataDepotField field) {
		// All three values of the source must be non-null, since new String(null) throws
		// NullPointerException.
		id = new String(field.getId());
		fieldName = new String(field.getFieldName());
		dataType = new String(field.getDataType());
	}
	

	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
}
