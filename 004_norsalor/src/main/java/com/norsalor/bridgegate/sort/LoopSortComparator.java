package com.norsalor.bridgegate.sort;

import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * Compares LoopSortValue objects key by key, using the value at the same index in each value list.
 */
public class LoopSortComparator implements Serializable, Comparator 
{
	//
	// class members
	//
	private static final long serialVersionUID = 1L;
	private ArrayList sortKeyList = new ArrayList();

	//
	// class constructor
	//
	public LoopSortComparator( ArrayList keyList )
	{
		if( keyList != null )
			 this.sortKeyList = keyList;
	}//end LoopSortComparator

	//
	// public class methods
	//
	public int compare( Object o1, Object o2 )
	{
		if( ( o1 instanceof LoopSortValue ) && ( o2 instanceof LoopSortValue ) )
		{
			int curKey = 0;
			// Sorting always starts at the first key; later keys only break ties.
			return this.sortByKey( o1, o2, curKey );
		}

		// Any other object type compares as equal rather than throwing.
		Log.debug( this.getClass(), "Invalid object passed to SortKeyComparator.compare" );
		return 0;
	}//end compare

	//
	// private class methods
	//
	private int sortByKey( Object o1, Object o2, int curKey )
	{
		if( ( o1 instanceof LoopSortValue ) && ( o2 instanceof LoopSortValue ) )
		{
			int result = 0;

			LoopSortValue lsv1 = (LoopSortValue) o1;
			LoopSortValue lsv2 = (LoopSortValue) o2;
			
			// Needs at least one key: an empty key list makes get(0) throw.
			SortKey key     = (SortKey)this.sortKeyList.get( curKey );
			int order       = key.getOrder();
			String dataType = key.getDataType();
	
			// An unrecognised data type leaves result at 0, so that key counts as a tie and the
			// next key decides.
			if( dataType.equals( "FLOAT" ) )
			{
				Float value1 = (Float)lsv1.getValueList().get( curKey );
				Float value2 = (Float)lsv2.getValueList().get( curKey );
	
				result = value1.compareTo( value2 );
			}
			else if( dataType.equals( "ALPHA" ) )
			{
				String value1 = (String)lsv1.getValueList().get( curKey );
				String value2 = (String)lsv2.getValueList().get( curKey );
	
				// String comparison is case-sensitive, so "Zed" sorts before "apple".
				result = value1.compareTo( value2 );
			}
			else if( dataType.equals( "INTEGER" ) )
			{
				Integer value1 = (Integer)lsv1.getValueList().get( curKey );
				Integer value2 = (Integer)lsv2.getValueList().get( curKey );
	
				result = value1.compareTo( value2 );
			}
			else if( dataType.equals( "DATE" ) )
			{
				Date value1 = (Date)lsv1.getValueList().get( curKey );
				Date value2 = (Date)lsv2.getValueList().get( curKey );
	
				result = value1.compareTo( value2 );
			}
			
			//continue sorting if necessary
			if( result == 0 )
			{
				// Example: with keys [INTEGER, ALPHA], values 5 and 5 tie, so ALPHA at index 1
				// decides.
				curKey++;
				if( curKey < this.sortKeyList.size() )
				{
					//the next key applies its own order
					return this.sortByKey( o1, o2, curKey );
				}//end if
				else
				{
					//don't change order of elements that are equal
					return 0;
				}//end else
			}//end if
			else
			{
				//reverse order to sort descending order
				return ( result * order );
			}//end else
		}//end if

		return 0;
	}//end sortByKey

}//end LoopSortComparator
