/*
 * Holds the sub-loop entries of one record type that sit under a parent loop, together with the
 * sort key list used to order them; LoopSortValue creates one per record type and sorts its
 * sub-loop list in place.
 */
package com.norsalor.bridgegate.sort;

import java.util.ArrayList;

public class LoopContainer 
{
	//
	// class members
	//
	private String containerType = "";
	private ArrayList sortKeyList = new ArrayList();
	private ArrayList subLoopSortList = new ArrayList();

	//
	// public class methods
	//
	public LoopContainer( String type, ArrayList keyList )
	{
		// Type and key list are only taken as a pair, so if either is null both fields keep their
		// empty defaults.
		if( type != null && keyList != null )
		{
			this.containerType = type;
			this.sortKeyList   = keyList;
		}
	}

	public void setType( String type )
	{
		if( type != null )
			this.containerType = type;
	}//end setType

	public String getType()
	{
		return this.containerType;
	}//end getType

	public void setKeyList( ArrayList keyList )
	{
		if( keyList != null )
			this.sortKeyList = keyList;
	}//end setKeyList
	
	public ArrayList getKeyList()
	{
		return this.sortKeyList;
	}//end getKeyList
	
	/**
	 * Returns the live list, not a copy, so callers add entries and sort them directly in this
	 * container.
	 */
	public ArrayList getSubLoopList()
	{
		return this.subLoopSortList;
	}//end getSubLoopList
	
	public LoopSortValue getSubLoop( int index )
	{
		return (LoopSortValue)this.subLoopSortList.get( index );	
	}//end getSubLoop

	public int size()
	{
		return this.subLoopSortList.size();
	}//end size

}//end LoopContainer
