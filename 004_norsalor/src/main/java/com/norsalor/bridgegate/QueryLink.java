/*
 * Describes one query link that compares a table column with either a literal value or a record
 * field mapping. setAttribs reads it from an attribute map keyed TABLE_NAME, FIELD_NAME, COMPARE,
 * RECORD_TYPE, MAPNAME, VALUE and QUOTE_DATA, getAttribs rebuilds such a map from the fields, and
 * toString renders the link as text.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.HashMap;

public class QueryLink {

	protected String            tableName      = null;
	protected String            fieldName      = null;
	protected String            comparator     = null;
	protected String            recordType     = null;
	protected String            mapName        = null;
	protected String            value          = null;      //use when you are looking for a *specific* value from the database
	protected boolean           quoteData      = false;  //do we surround with single quotes

	/**
	 * Created on the first getAttribs call and reused afterwards; it is never the map given to the
	 * constructor.
	 */
	protected HashMap attribs;


	/**
	 * Builds the link from the values stored in the attribute map.
	 */
	public QueryLink( HashMap attribMap )
	{
		setAttribs( attribMap );
	}

	public void setAttribs( HashMap attribMap )
	{
		// A missing key leaves its field null, clearing any earlier value.
		tableName = (String)attribMap.get( "TABLE_NAME" );
		fieldName = (String)attribMap.get( "FIELD_NAME" );
		comparator = (String)attribMap.get( "COMPARE" );
		recordType = (String)attribMap.get( "RECORD_TYPE" );
		mapName = (String)attribMap.get( "MAPNAME" );
		value = (String)attribMap.get( "VALUE" );
		// Only the exact upper-case string TRUE sets the flag; "true" or a Boolean object gives
		// false.
		quoteData = "TRUE".equals( attribMap.get( "QUOTE_DATA" ) );
	}

	public HashMap getAttribs()
	{
		// Every call rewrites the same map instance, so a map returned earlier changes along with
		// it.
		if( attribs == null ){ attribs = new HashMap(); }
		attribs.put( "TABLE_NAME", tableName );
		attribs.put( "FIELD_NAME", fieldName );
		attribs.put( "COMPARE", comparator );
		attribs.put( "RECORD_TYPE", recordType );
		attribs.put( "MAPNAME", mapName );
		attribs.put( "VALUE", value );
		attribs.put( "QUOTE_DATA", (quoteData ? "TRUE" : "FALSE") );
		return attribs;
	}

	public String getComparator() { return comparator; }

	public void setComparator( String comparator ) { this.comparator = comparator; }

	public String getMapName() { return mapName; }

	public void setMapName( String mapName ) { this.mapName = mapName; }

	public String getRecordType() { return recordType; }

	public void setRecordType( String recordType ) { this.recordType = recordType; }

	public String getTableName() { return tableName;  }

	public void setTableName( String table ) { this.tableName = table;}

	public String getValue() { return value;  }

	public void setValue( String value ) { this.value = value;  }
	public String getFieldName() {  return fieldName;   }

	public void setFieldName( String fieldName ) {  this.fieldName = fieldName;    }

	public boolean getQuoteData() {  return quoteData;    }

	public void setQuoteData( boolean b ) {  this.quoteData = b;    }


	@Override
	public String toString()
	{
		// A null comparator is replaced with = and stored in the field, so the link keeps it
		// afterwards.
		if( comparator == null ){ comparator = "="; }
		if( tableName == null || fieldName == null || comparator == null ){ return LocalizedText.getLocalizedString("INCOMPLETE_QUERY_LINK"); }
		if( value == null && recordType == null && mapName == null ){ return LocalizedText.getLocalizedString("INCOMPLETE_QUERY_LINK"); }
		// A non-blank value wins, e.g. ORDERS.ID = 5; a blank or null value falls through to the
		// record form, e.g. ORDERS.ID = HDR.OrderNo.
		if( value != null && value.trim().length() > 0 ){ return tableName + "." + fieldName + " " + comparator + " " + value; }
		//Else return the record mapping value
		return tableName + "." + fieldName + " " + comparator + " " + recordType + "." + mapName;
	}
}
