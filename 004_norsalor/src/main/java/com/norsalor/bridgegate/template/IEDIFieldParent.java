/*
 * Declares what a parent node in a field tree exposes: its sequence, position, segment, area, loop
 * id, name and its own parent.
 */
package com.norsalor.bridgegate.template;

public interface IEDIFieldParent 
{
	//
	// public interface methods
	//
	public abstract String getSequence();
	public abstract String getPositionNumber();
	public abstract String getSegmentId();
	public abstract String getArea();
	public abstract String getLoopId();
	public abstract String getName();
	public abstract IEDIFieldParent getEDIParent();
	
}//end IEDIFieldParent
