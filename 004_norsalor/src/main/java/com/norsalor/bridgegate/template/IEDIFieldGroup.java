package com.norsalor.bridgegate.template;

/**
 * A named group of fields with a reference number.
 */
public interface IEDIFieldGroup 
{
	//
	// public interface methods
	//
	public abstract String getReferenceNumber();
	public abstract String getName();

}//end IEDIFieldGroup
