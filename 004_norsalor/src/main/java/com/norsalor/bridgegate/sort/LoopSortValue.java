package com.norsalor.bridgegate.sort;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One loop occurrence: its sort values plus the nested loops it holds, grouped by record type.
 */
public class LoopSortValue 
{
	//
	// class members
	//

	private int loopBegin = -1;
	private int loopEnd = -1;
	private int recEnd = -1;
	private String recType = "";

	// for each entry in the sortValueList there is a matching entry in the sortKeyList with the sort keys info
	private ArrayList sortKeyList = new ArrayList();
	/**
	 * Indexed in step with the key list; index n must hold the type that key n names, or the
	 * comparator's cast fails.
	 */
	private ArrayList sortValueList = new ArrayList();

	//a loopContainerList is a list of the loops that exist within this loop
	//i.e. a loop of POL1 can have POL2 or any other loop within it
	private ArrayList loopContainerList = new ArrayList();


	//
	// public class constructor
	//
	public LoopSortValue() 
	{
	}//end LoopSortValue

	//
	// public class constructor
	//
	public LoopSortValue( ArrayList keyList )
	{
		if( keyList != null )
			this.sortKeyList = keyList;
	}//end LoopSortValue

	//
	// public class constructor
	//
	public LoopSortValue( ArrayList keyList, String type )
	{
		if( ( keyList != null ) && ( type != null ))
		{
			this.sortKeyList = keyList;
			this.recType = type;
		}//end if
	}//end LoopSortValue

	//
	// public class methods
	//
	public ArrayList getValueList()
	{
		return this.sortValueList;
	}//end getValueList

	public ArrayList getContainerList()
	{
		return this.loopContainerList;
	}//end getContainerList

	/**
	 * Null is ignored. Each record type gets at most one container, created on first use with that
	 * value's key list.
	 */
	public void addSubLoopSortValue( LoopSortValue subLSV )
	{
		if( subLSV != null )
		{
			LoopContainer lc;
			for( int i=0 ; i < this.loopContainerList.size() ; i++ )
			{
				lc = (LoopContainer)this.loopContainerList.get( i );

				if( lc.getType().equals( subLSV.getRecordType() ) )
				{
					//found the correct container - add the subLSV list
					lc.getSubLoopList().add( subLSV );
					return;
				}//end if
			}//end for

			//correct LoopContainer doesn't exist so create one.  Then add new LSV
			LoopContainer newContainer = new LoopContainer( subLSV.getRecordType(), subLSV.getKeyList() );
			newContainer.getSubLoopList().add( subLSV );
			this.loopContainerList.add( newContainer );
		}//end if
	}//end addSubLoopSortValue

	/**
	 * Depth-first: children sort their own nested loops before this level is ordered.
	 */
	public void sort()
	{
		//process each container
		for( int i=0 ; i < this.loopContainerList.size() ; i++ )
		{
			LoopContainer curContainer = (LoopContainer)this.loopContainerList.get( i );
			
			//first sort any of the sub container loops
			ArrayList subLoops = curContainer.getSubLoopList();
			for( int j=0 ; j < subLoops.size() ; j++ )
			{
				( (LoopSortValue)subLoops.get( j ) ).sort();
			}//end for
			
			//sort the current container of loops
			LoopSortComparator lsc = new LoopSortComparator( curContainer.getKeyList() );
			// Collections.sort is stable, so values whose keys all tie keep their insertion order.
			Collections.sort( curContainer.getSubLoopList(), lsc );	
		}//end for
	}//end sort

	public void setKeyList( ArrayList keyList )
	{
		if( keyList != null )
			this.sortKeyList = keyList;
	}//end setKeyList

	public ArrayList getKeyList()
	{
		return this.sortKeyList;
	}//end getKeyList

	public void setRecordEnd( int end )
	{
		// Negative positions are ignored, so -1 stays the value meaning "not set".
		if( end >= 0 )
			this.recEnd = end;
	}//end setRecordEnd

	public int getRecordEnd()
	{
		return this.recEnd;
	}//end getRecordEnd

	public void setLoopBegin( int begin )
	{
		if( begin >= 0 )
			this.loopBegin = begin;
	}//end setLoopBegin

	public int getLoopBegin()
	{
		return this.loopBegin;
	}//end getLoopBegin

	public void setLoopEnd( int end )
	{
		if( end >= 0 )
			this.loopEnd = end;
	}//end setLoopEnd

	public int getLoopEnd()
	{
		return this.loopEnd;
	}//end getLoopEnd

	public void setRecordType( String type )
	{
		if( type != null )
			this.recType = type;
	}//end setRecordType

	public String getRecordType()
	{
		return this.recType;
	}//end getRecordType

	public LoopContainer getContainer( int index )
	{
		return (LoopContainer)this.loopContainerList.get( index );
	}//end getContainer

}//end LoopSortValue
