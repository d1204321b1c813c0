package com.norsalor.bridgegate.sort;

/**
 * Describes one sort criterion: the value's data type and the direction applied to its comparison.
 */
public class SortKey 
{
	//
	// class constants
	//
	static final int ASCENDING  =  1;
	/**
	 * Order multiplies the comparison result; -1 flips it for descending order.
	 */
	static final int DESCENDING = -1;

	//
	// class members
	//
	private String recType = "";
	private String mapName = "";
	private String dataType = "";
	private int order = SortKey.ASCENDING;


	//
	// public class constructor
	//
	public SortKey()
	{
	}//end SortKey

	public SortKey( String type )
	{
		if( type != null )
			this.recType = type;
	}//end SortKey
	
	//
	// public class constructor
	//
	public SortKey( String rType, String name, String dType, int ascDesc )
	{
		// All three strings must be non-null; otherwise every field keeps its default, ascending
		// included.
		if( ( rType != null ) && ( name != null ) && ( dType != null ) )
		{
			this.recType = rType;
			this.mapName = name;
			this.dataType = dType;
			this.order = ascDesc;
		}//end if
	}//end SortKey

	//
	// public class methods
	//
	public String getRecordType()
	{
		return this.recType;
	}//end getRecordType

	public void setRecordType( String rType )
	{
		if( rType != null )
			this.recType = rType;
	}//end setRecordType

	public String getMapName()
	{
		return this.mapName;
	}//end getMapName

	public void setMapName( String name )
	{
		if( name != null )
			this.mapName = name;
	}//end setMapName

	public String getDataType()
	{
		return this.dataType;
	}//end getDataType

	public void setDataType( String type )
	{
		if( type != null )
			this.dataType = type;
	}//end setDataType

	public int getOrder()
	{
		return this.order;
	}//end getOrder

	/**
	 * Not range checked; values other than 1 or -1 scale the result but keep its sign behaviour.
	 */
	public void setOrder( int ascDesc )
	{
		this.order = ascDesc;
	}//end setOrder

}//end SortKey
